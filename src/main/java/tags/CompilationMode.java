/*
 * Enumerates three compilation modes as plain constants with no fields or methods.
 */
package tags;

public enum CompilationMode {
    ArtistForAll,
    AlbumArtistForAll,
    AlbumArtistForCompilations
}
