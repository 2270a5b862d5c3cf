/*
 * Holds what the plugin tasks share: target keys, a JSON payload and a timestamp.
 */
package task;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class BaseJsonTask extends JsonAsyncTask {

    protected final HashSet<String> keys;
    protected final JSONObject payload;
    protected final long timestamp;

    public BaseJsonTask(JsonAsyncTask.JsonSource source, HashSet<String> keys, JSONObject payload, long timestamp) {
        super(source);

        // The copy keeps later changes to the caller's set away from this task.
        this.keys = new HashSet<>(keys);
        this.payload = payload;
        this.timestamp = timestamp;
    }
}
