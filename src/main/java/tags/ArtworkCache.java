/*
 * Holds only a constant lookup table indexed by position, so the order of the entries must not
 * change: position is the genre number. An atom value past the last entry would throw
 * ArrayIndexOutOfBoundsException, so callers must check it against genres.length first.
 */
package tags;

/**
 * Genre names for the MP4 'gnre' atom. That atom holds the ID3v1 genre number plus one, and
 * Mp4TagReader indexes genres with the atom's value as read, so entry 0 stands for "no genre" and
 * entry n is ID3v1 genre n - 1 (the 80 ID3v1 genres followed by the Winamp extensions).
 */
public class ArtworkCache {
    /**
     * The length is 127: one leading entry plus ID3v1 numbers 0 to 125. For example, an atom value
     * of 1 gives "Blues" (ID3v1 0), 18 gives "Rock" (ID3v1 17), 81 gives "Folk" (ID3v1 80) and 126
     * gives "Dance Hall" (ID3v1 125).
     */
    public static final String[] genres = {
            "",
            "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop",
            "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock",
            "Techno", "Industrial", "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack",
            "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance",
            "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
            "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop",
            "Instrumental Rock", "Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic",
            "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta",
            "Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret",
            "New Wave", "Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi", "Tribal",
            "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock",
            // Winamp extensions, ID3v1 numbers 80 to 125
            "Folk", "Folk-Rock", "National Folk", "Swing", "Fast Fusion", "Bebob", "Latin",
            "Revival", "Celtic", "Bluegrass", "Avantgarde", "Gothic Rock", "Progressive Rock",
            "Psychedelic Rock", "Symphonic Rock", "Slow Rock", "Big Band", "Chorus",
            "Easy Listening", "Acoustic", "Humour", "Speech", "Chanson", "Opera", "Chamber Music",
            "Sonata", "Symphony", "Booty Bass", "Primus", "Porn Groove", "Satire", "Slow Jam",
            "Club", "Tango", "Samba", "Folklore", "Ballad", "Power Ballad", "Rhythmic Soul",
            "Freestyle", "Duet", "Punk Rock", "Drum Solo", "A capella", "Euro-House", "Dance Hall"
    };
}
