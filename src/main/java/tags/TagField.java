/*
 * Keys of the map that Mp4TagReader.readTags fills, one per recognized tag.
 */
package tags;

/**
 * Enumeration describing the tag fields read from media files.
 */
public enum TagField {
    Album,
    Artist,
    AlbumArtist,
    Year,
    Title,
    Genre,
    Track,
    Disk,
    Compilation
}
