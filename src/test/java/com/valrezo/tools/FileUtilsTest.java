/*
 * Checks FileUtils.copyData and renamePath in a temporary folder, each with one success case and
 * one missing-source case. Both are called with null as their first argument.
 */
package com.valrezo.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    /**
     * TemporaryFolder creates a fresh root before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 into a file at the top of the temporary root, replacing any file
     * already there.
     */
    private File write(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static byte[] bytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void copyDataCopiesBytesIntoNewFolderAndFailsWithoutSource() throws IOException {
        File from = write("a.xml", "<library/>");
        // The target's syncr/sub folders don't exist yet, so the copy must create them.
        File to = new File(tmp.getRoot(), "syncr/sub/b.xml");

        assertTrue(FileUtils.copyData(null, from.getPath(), to.getPath()));
        assertArrayEquals(bytes(from), bytes(to));
        // A copy leaves its source in place.
        assertTrue(from.exists());

        // A missing source returns false and leaves the earlier copy untouched.
        assertFalse(FileUtils.copyData(null, new File(tmp.getRoot(), "missing").getPath(), to.getPath()));
        assertArrayEquals(bytes(from), bytes(to));
    }

    @Test
    public void renamePathMovesBytesOverTargetAndFailsWithoutSource() throws IOException {
        File from = write("files.xml.tmp", "new content");
        File to = write("files.xml", "old");

        // The rename succeeds over an existing target and replaces its old bytes, and the source
        // name is gone afterwards.
        assertTrue(FileUtils.renamePath(null, from, to));
        assertFalse(from.exists());
        assertArrayEquals("new content".getBytes(StandardCharsets.UTF_8), bytes(to));

        // Repeating the rename now finds no source, so it fails and the target keeps the moved
        // content.
        assertFalse(FileUtils.renamePath(null, from, to));
        assertArrayEquals("new content".getBytes(StandardCharsets.UTF_8), bytes(to));
    }
}
