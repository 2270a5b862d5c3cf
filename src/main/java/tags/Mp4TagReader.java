/*
 * Scans an MP4 file's atoms in one forward pass and fills a map from TagField to values. For each
 * atom it reads a 4-byte big-endian size and a 4-character type. Containers in c_array are entered
 * by leaving the pointer at their first child, data atoms in d_array are parsed by their index,
 * and every other atom is skipped whole. Anything thrown inside readTags is logged, and the map
 * filled so far is returned.
 */
package tags;

import app.velvetec.AppLogger;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Binary file reader used to extract iTunes tags of a given MP4 file.
 */
public class Mp4TagReader {
    /**
     * Extract all known iTunes tags from .mp4 / .m4a file.
     *
     * @param filePath .mp4 / .m4a file
     * @return Map containing all extracted tags.
     */
    public static HashMap<TagField, Object> readTags(String filePath) {
        // A container is entered wherever it appears, not only under its usual parent, since the
        // scan tracks no path.
        String[] containers = { "moov", "udta", "meta", "ilst" };
        String[] data_atoms = {
                "\u00a9alb", "\u00a9art", "aart", "\u00a9day", "\u00a9nam", "\u00a9gen",
                "gnre", "trkn", "disk", "cpil"
        };
        ArrayList<String> c_array = new ArrayList<String>(Arrays.asList(containers));
        ArrayList<String> d_array = new ArrayList<String>(Arrays.asList(data_atoms));
        HashMap<TagField, Object> values = new HashMap<TagField, Object>();

        // open file as a binary reader
        long file_length;
        String cmpnt;
        try {
            File f = new File(filePath);
            if (f.exists() == false)
                return values;

            RandomAccessFile mp4file = new RandomAccessFile(filePath, "r");
            file_length = mp4file.length();

            while (mp4file.getFilePointer() < file_length) {
                long block_size = readUnsignedInt(mp4file);
                cmpnt = readAtomType(mp4file);
                // Lower-casing lets a type such as aART match the lower-case entries in
                // data_atoms; the © character is unaffected.
                cmpnt = cmpnt.toLowerCase();
                // A zero size ends the scan, since skipping size - 8 would move the pointer
                // backwards.
                if (block_size == 0)
                    break;

                // Other atom types are skipped by block_size - 8, their size minus the 8 header
                // bytes already read, so a 100-byte atom skips 92.
                if (c_array.contains(cmpnt)) {
                    // descend into the container; 'meta' has 4 extra header bytes
                    if (cmpnt.equals("meta"))
                        mp4file.seek(mp4file.getFilePointer() + 4);

                } else if (d_array.contains(cmpnt)) {
                    // this atom is a data atom we need to check out
                    long dbs = readUnsignedInt(mp4file);
                    // These 12 bytes plus the 4-byte size just read form a 16-byte inner header,
                    // which is why payloads are dbs - 16 long; for example, dbs = 29 leaves 13
                    // bytes of text.
                    mp4file.seek(mp4file.getFilePointer() + 12);

                    String n;
                    switch (d_array.indexOf(cmpnt)) {
                        case 0: // album
                            n = readText(mp4file, dbs - 16);
                            values.put(TagField.Album, n);
                            break;

                        case 1: // artist
                            n = readText(mp4file, dbs - 16);
                            values.put(TagField.Artist, n);
                            break;

                        case 2: // album artist
                            n = readText(mp4file, dbs - 16);
                            values.put(TagField.AlbumArtist, n);
                            break;

                        case 3: // year
                            String nst = readText(mp4file, dbs - 16);
                            // When the text is longer than four characters only its first four are
                            // parsed, so "2019-05-01" gives 2019; non-numeric text throws and ends
                            // the scan through the outer catch.
                            if (nst.length() > 0) {
                                if (nst.length() > 4) {
                                    int new_year = Integer.valueOf(nst.substring(0, 4));
                                    values.put(TagField.Year, new_year);
                                } else {
                                    int new_year = Integer.valueOf(nst);
                                    values.put(TagField.Year, new_year);
                                }
                            }
                            break;

                        case 4: // title
                            n = readText(mp4file, dbs - 16);
                            values.put(TagField.Title, n);
                            break;

                        case 5: // genre //© gen
                            n = readText(mp4file, dbs - 16);
                            values.put(TagField.Genre, n);
                            break;

                        case 6: // genre //gnre
                            int gi = readUnsignedShort(mp4file);
                            // A code outside ArtworkCache.genres stores no genre.
                            if (gi >= 0 && gi < ArtworkCache.genres.length)
                                values.put(TagField.Genre, ArtworkCache.genres[gi]);
                            break;

                        case 7: // track number
                            // The four shorts are read and only the middle two are kept; track 3
                            // of 12 is stored as 12 * 1000 + 3 = 12003.
                            readUnsignedShort(mp4file);
                            int track_number = readUnsignedShort(mp4file);
                            int track_total = readUnsignedShort(mp4file);
                            readUnsignedShort(mp4file);
                            values.put(TagField.Track,
                                       (track_total * 1000) + track_number); // total kept in the thousands
                            break;

                        case 8: // disk number
                            readUnsignedShort(mp4file);
                            int disk_number = readUnsignedShort(mp4file);
                            int disk_total = readUnsignedShort(mp4file);

                            // a 24-byte atom carries one more field
                            if (dbs == 24)
                                readUnsignedShort(mp4file);

                            // A payload of 8 bytes (dbs = 24) has a fourth short, read above; disk
                            // number 0 stores nothing, and disk 1 of 2 becomes 2001.
                            if (disk_number > 0)
                                values.put(TagField.Disk, (disk_total * 1000) + disk_number);
                            break;

                        case 9: // compilation
                            // Any nonzero payload byte counts as a compilation.
                            boolean compilation = readBoolean(mp4file);
                            values.put(TagField.Compilation, compilation);
                            break;
                    }
                } else
                    mp4file.seek(mp4file.getFilePointer() + block_size - 8);
            }

            mp4file.close();
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }

        return values;
    }

    private static String readAtomType(RandomAccessFile mp4file) {
        try {
            byte[] abuf = new byte[4];
            mp4file.read(abuf);
            // ISO-8859-1 maps each byte to one char, so the 4 bytes give 4 characters and the ©
            // entries in data_atoms can match.
            return new String(abuf, "ISO-8859-1");
        } catch (Exception ex) {
            AppLogger.logException(ex);
            return "";
        }
    }

    private static boolean readBoolean(RandomAccessFile mp4file) {
        int c = 0;
        try {
            c = mp4file.read();
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }

        return (c != 0);
    }

    private static int readUnsignedShort(RandomAccessFile mp4file) {
        int value = 0;
        int c;
        for (int i = 0; i < 2; i++) {
            try {
                c = mp4file.read();
                // The bytes combine big-endian: 0x01 then 0x02 gives 1 * 256 + 2 = 258.
                value = (value * 256) + c;
            } catch (Exception ex) {
                AppLogger.logException(ex);
                return -1;
            }
        }
        return value;
    }

    private static long readUnsignedInt(RandomAccessFile mp4file) {
        long value = 0;
        long c;
        for (int i = 0; i < 4; i++) {
            try {
                c = mp4file.read();
                // The same big-endian build over four bytes, kept in a long so sizes up to 2^32 -
                // 1 stay positive.
                value = (value * 256) + c;
            } catch (Exception ex) {
                AppLogger.logException(ex);
                return -1;
            }
        }
        return value;
    }

    private static String readText(RandomAccessFile mp4file, long text_len) {
        try {
            long remaining = mp4file.length() - mp4file.getFilePointer();
            // A negative length, or one that runs past the end of the file, gives an empty string
            // instead of allocating the buffer.
            if (text_len < 0 || text_len > remaining)
                return "";
            byte[] mbuff = new byte[(int) text_len];
            mp4file.read(mbuff);
            return new String(mbuff, "UTF-8");
        } catch (Exception ex) {
            AppLogger.logException(ex);
            return "";
        }
    }
}
