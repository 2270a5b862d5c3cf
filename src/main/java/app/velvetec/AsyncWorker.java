/*
 * Runs tasks one at a time on a single background thread at minimum priority, which the
 * constructor starts. Callers hand tasks to enqueue, and the loop takes them in arrival order and
 * passes each to the subclass's process method.
 */
package app.velvetec;

import com.valrezo.tools.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AsyncWorker<T> {
    private final BlockingQueue<T> taskQueue = new LinkedBlockingQueue<>();
    private Thread workerThread;
    private boolean stopped = false;

    public AsyncWorker() {
        workerThread = new Thread(this::runLoop);
        workerThread.start();
    }

    private void runLoop() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        while (!stopped) {
            try {
                // take blocks until a task is available, so the thread waits instead of spinning
                // while the queue is empty.
                T task = taskQueue.take();

                process(task);
            } catch (InterruptedException e) {
                // Ignore
            } catch (Exception e) {
                // An exception from process is logged, and the loop goes on to the next task.
                Logger.logException(e);
            }
        }
    }

    protected abstract void process(T task);

    public void enqueue(T object) {
        try {
            taskQueue.put(object);
        } catch (InterruptedException e) {
            Logger.logException(e);
        }
    }
}
