/*
 * Checks that the widget content provider always serves the app's private "artwork" file. The file
 * is written and then read back through a content URI on the provider's authority. It is then
 * overwritten and read through a different path, and each read must return the latest bytes.
 */
package com.valrezo.iTunes.Android.Sync.Dark;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher reads the widget's artwork through the provider's authority; whatever the path,
 * it gets the app's private "artwork" file.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    /**
     * Opens the URI through the application's content resolver, so the request reaches whichever
     * provider is registered for that authority, and decodes all bytes as UTF-8.
     */
    private static String read(Application app, Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesTheArtworkFileUnderItsAuthority() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Mode 0 is private mode, which replaces the file rather than appending; the second read
        // depends on this to see only "second artwork".
        try (FileOutputStream out = app.openFileOutput("artwork", 0)) {
            out.write("first artwork".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("first artwork", read(app, Uri.parse("content://iTunes.Sync.Android.WidgetProvider/one")));

        try (FileOutputStream out = app.openFileOutput("artwork", 0)) {
            out.write("second artwork".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("second artwork", read(app, Uri.parse("content://iTunes.Sync.Android.WidgetProvider/two")));
    }
}
