/*
 * Runs JsonAsyncTasks one after another in enqueue order. enqueue makes the queue each task's
 * listener and starts the task only when none is running. onTaskComplete clears current and starts
 * the next pending task.
 */
package task;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskQueue implements JsonAsyncTask.TaskListener {

    private final ArrayDeque<JsonAsyncTask> pending = new ArrayDeque<>();

    private JsonAsyncTask current = null;

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    /**
     * With one core thread and a maximum of one, tasks on this executor cannot overlap.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, queue);

    private void runNext() {
        current = pending.poll();
        if (current != null) {
            current.executeOn(executor);
        }
    }

    @Override
    public void onTaskComplete(JsonAsyncTask task) {
        current = null;
        runNext();
    }

    public void enqueue(JsonAsyncTask task) {
        task.setListener(this);
        pending.add(task);

        if (current == null) {
            runNext();
        }
    }
}
