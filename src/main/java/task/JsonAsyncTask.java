/*
 * Base AsyncTask for JSON work; when a task finishes, it tells one TaskListener, which TaskQueue
 * uses to start the next task.
 */
package task;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public abstract class JsonAsyncTask extends AsyncTask<Object, Void, String> {

    public interface TaskListener {
        void onTaskComplete(JsonAsyncTask task);
    }

    // Supplies and stores the JSON object a task compares against.
    public interface JsonSource {
        JSONObject getJson();
        void setJson(JSONObject json);
    }

    protected final JsonSource source;
    private TaskListener listener;

    public JsonAsyncTask(JsonSource source) {
        this.source = source;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String result) {
        // This runs on the main thread after doInBackground; subclasses that override it must call
        // super, or the listener never learns the task has finished.
        if (listener != null) {
            listener.onTaskComplete(this);
        }
    }

    public void executeOn(ThreadPoolExecutor executor) {
        executeOnExecutor(executor);
    }
}
