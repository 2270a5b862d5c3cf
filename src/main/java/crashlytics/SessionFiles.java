/*
 * Groups the File handles of one native crash session and its session-end fields;
 * EmptySessionFiles returns null for each.
 */
package crashlytics;

import i5.f0_2;

import java.io.File;

/**
 * Collection consisting of File objects representing a native crash.
 */
public interface SessionFiles {
    File getMetadataFile();
    File getMinidumpFile();
    File getBinaryImagesFile();
    File getSessionFile();
    File getDeviceFile();
    File getOsFile();
    f0_2.a_2 getSessionEndFields();
}
