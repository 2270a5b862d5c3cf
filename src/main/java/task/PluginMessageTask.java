/*
 * Passes payload to m on plugins whose o() value is in keys, but only when c7.c_2.v(payload,
 * source.getJson()) is false; in that case source is also given payload.
 */
package task;

import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONObject;

import x6.n_2;

public class PluginMessageTask extends BaseJsonTask {

    public PluginMessageTask(JsonAsyncTask.JsonSource source, HashSet<String> keys, JSONObject payload, long timestamp) {
        super(source, keys, payload, timestamp);
    }

    private void notifyPlugins(String payload) {
        z6.c_2 instance = z6.c_2.e();
        if (instance != null) {
            for (n_2 plugin: instance.c()) {
                if (keys.contains(plugin.o())) {
                    plugin.p().m(payload, timestamp);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(String payload) {
        // A null result skips the plugins, yet super still runs so the queue moves on.
        if (!TextUtils.isEmpty(payload)) {
            notifyPlugins(payload);
        }

        super.onPostExecute(payload);
    }

    @Override
    protected String doInBackground(Object... objects) {
        // When this check is true, null is returned and source keeps its JSON; otherwise setJson
        // runs here on the worker thread.
        if (c7.c_2.v(payload, source.getJson())) {
            return null;
        } else {
            source.setJson(payload);
            return payload.toString();
        }
    }
}
