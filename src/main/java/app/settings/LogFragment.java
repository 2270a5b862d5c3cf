/*
 * Shows a saved log file and the current sync status in a scrolling text view. onCreateView looks
 * up the views, and onResume sets the status text and reads the file on a background thread
 * through loadLog. loadLog hands the text to showLog on the UI thread, where showLog sets it and
 * posts a scroll to the bottom.
 */
package app.settings;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.ExternalFiles;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ThreadRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Log viewer.
 */
public class LogFragment extends Fragment {

  // status view
  TextView statusView = null;
  ScrollView scrollView = null;

  // text view for showing the logs
  TextView logView = null;

  /**
   * Update the log display and keep it auto scrolled to the bottom.
   */
  private void showLog(String msg) {
    // Touches views, so it must run on the UI thread; loadLog reaches it only through
    // ThreadRunner.runOnUiThread.
    logView.setText(msg);
    scrollToBottom();
  }

  private void loadLog(final Activity activity) {
    try {
      // load previous log
      File oldFile = ExternalFiles.getFolder(activity, "syncr");
      // If the file is absent, nothing is posted and the view keeps its current text.
      if (FileUtils.exists(oldFile)) {
        InputStream fInputStream;
        fInputStream = FileUtils.openInputStream(oldFile);
        final String myTracks = readStream(fInputStream);
        // The stream is closed only after a successful read; if anything before this throws, the
        // catch below handles it instead.
        fInputStream.close();
        ThreadRunner.runOnUiThread(() -> {
          showLog(myTracks);
        });
      }
    } catch (Exception ex) {
      // Any failure is logged twice, through ErrorLogger and through Logger, and the view is left
      // unchanged.
      ErrorLogger.logException(ex);
      Logger.logError(ex);
    }
  }

  /**
   * Reads the whole stream as UTF-8, one char at a time. Because read() returns UTF-16 units,
   * surrogate pairs are appended in order and stay intact. On OutOfMemoryError it returns the text
   * read so far, and an IOException is rethrown unchecked. The caller closes the stream.
   */
  public static String readStream(InputStream is) {

    StringBuilder sb = new StringBuilder(512);
    try {
      Reader r = new InputStreamReader(is, "UTF-8");
      int c;
      while ((c = r.read()) != -1) {
        sb.append((char) c);
      }
    } catch (java.lang.OutOfMemoryError E) {
      // stop loading and keep what has been read so far
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return sb.toString();
  }

  /**
   * Scrolls the log view to its bottom.
   */
  private void scrollToBottom() {

    // Posted so the scroll runs after work already queued on the UI thread, giving layout a chance
    // to count the new text in logView's bottom.
    scrollView.post(new Runnable() {
      @Override
      public void run() {

        scrollView.smoothScrollTo(0, logView.getBottom());
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    try {
      Activity activity = getActivity();
      View v = inflater.inflate(LayoutIds.resIdT, null);
      logView = (TextView) v.findViewById(ViewIds.viewIdLowerZThird);
      ISyncrApp.applyBoldFont(activity, logView);

      scrollView = (ScrollView) v.findViewById(ViewIds.viewIdLowerDThird);
      statusView = (TextView) v.findViewById(ViewIds.viewIdAThird);
      ISyncrApp.applyRegularFont(activity, logView);
      return v;
    } catch (Exception ex) {
    }
    // On any exception the fragment gets no view, and the view fields stay null.
    return null;
  }

  @Override
  public void onResume() {
    super.onResume();
    final Activity activity = getActivity();
    // The status is set right away on the UI thread, while the file read is moved to a background
    // thread.
    statusView.setText(SyncSettings.getSyncStatus(activity));

    ThreadRunner.runInBackground(() -> {
      loadLog(activity);
    });


    ISyncrApp.logMessage("WiFiLog");
  }
}
