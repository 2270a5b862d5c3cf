/*
 * Configures Logger with an anonymous Config whose log file is the one getLogFile names. It then
 * checks three things: the header from writeHeader comes before later messages, an exception is
 * logged with its class and message, and debug lines are dropped when isVerbose is false.
 */
package com.valrezo.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @After
    public void tearDown() {
        // Resets the logger with a null config so that no later test writes into this test's file.
        Logger.init(null, false);
    }

    @Test
    public void linesGoAfterTheHeaderIntoTheFileGetLogFileReturns() throws IOException {
        final Context context = RuntimeEnvironment.getApplication();
        final File file = Logger.getLogFile(context);
        // Logger calls back into writeHeader, createLogFile, reportError, getTag and isVerbose;
        // errors passed to reportError are ignored here.
        Logger.init(new Logger.Config() {
            @Override
            public void writeHeader() {
                Logger.info("header line");
            }

            @Override
            public LogFile createLogFile() {
                try {
                    return new LogFile(context, file, true);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void reportError(Throwable error) {
            }

            @Override
            public String getTag() {
                return "test";
            }

            @Override
            public boolean isVerbose() {
                return false;
            }
        }, false);

        Logger.log("first message");
        Logger.debug("hidden debug line");
        Logger.logException(new IllegalStateException("broken state"));

        // The file is read right after logging, so the lines must already be in the file when the
        // logging calls return.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.indexOf("header line") >= 0);
        assertTrue(text.indexOf("header line") < text.indexOf("first message"));
        assertTrue(text.contains("IllegalStateException: broken state"));
        assertFalse(text.contains("hidden debug line"));
    }
}
