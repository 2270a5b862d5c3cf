/*
 * The app is started under Robolectric as a person would start it, then its window is drawn to a
 * PNG and the visible texts are printed. Native graphics mode and the fixed screen qualifiers give
 * the drawing real pixels at a known size.
 */
package com.valrezo.iSyncr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric as a person would: the Application, then ActivityMain with its
 * first page. Writes a PNG of the window to target/start.png and prints the texts on screen.
 * Run by README's start command; not part of the test suite (no Test suffix).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Work posted during start-up runs first, so the window is laid out and its texts are set
        // before drawing.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // The bitmap has the decor view's laid-out size, which follows from the
        // w411dp-h891dp-xxhdpi qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The start.png system property can override the output path; the default is relative to
        // the working directory, and its target folder must already exist for the stream to open.
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png.getAbsolutePath());
        System.out.println("Texts on screen:");
        printTexts(root);
    }

    /**
     * The view tree is walked depth first; an invisible or gone view is skipped together with all
     * of its children, and empty texts are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
