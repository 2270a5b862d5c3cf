/*
 * Turns payload into a string on a worker thread. On completion it passes that string and
 * timestamp to d on each plugin whose o() value is in keys.
 */
package task;

import java.util.HashSet;

import org.json.JSONObject;

import x6.n_2;

public class PluginEventTask extends BaseJsonTask {

    public PluginEventTask(JsonAsyncTask.JsonSource source, HashSet<String> keys, JSONObject payload, long timestamp) {
        super(source, keys, payload, timestamp);
    }

    private void notifyPlugins(String payload) {
        z6.c_2 instance = z6.c_2.e();
        // A null from z6.c_2.e() skips all plugins, but the listener still fires.
        if (instance != null) {
            for (n_2 plugin: instance.c()) {
                if (keys.contains(plugin.o())) {
                    plugin.p().d(payload, timestamp);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(String payload) {
        notifyPlugins(payload);

        super.onPostExecute(payload);
    }

    @Override
    protected String doInBackground(Object... objects) {
        return payload.toString();
    }
}
