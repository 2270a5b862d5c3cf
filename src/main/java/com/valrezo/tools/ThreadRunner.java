/*
 * Sends Runnables to pooled looper threads, three single-thread executors or the main looper. A
 * background task takes an idle HandlerThread from a stack, or starts a new one. It runs there,
 * and the worker pushes itself back only after the task returns. Concurrent tasks therefore get
 * separate threads, and the pool grows to the peak number of tasks running at once and never
 * shrinks. The executors and scheduler are built at class load with daemon threads; the
 * main-thread Handler is built on first use.
 */
package com.valrezo.tools;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs work off or on the main thread. Background work shares one growing pool of looper threads,
 * so a task may register callbacks (a MediaController's, say) that its thread delivers once the
 * task has returned; runSerial keeps its tasks in order on a single thread; runLowPriority uses a
 * single minimum-priority thread; runDelayed waits on a scheduler thread and then runs there. The
 * many background names stand for one operation.
 */
public class ThreadRunner {

    /** A background task handed to execute or submit. */
    public interface Task extends Runnable {
    }

    /**
     * Every access is synchronized on the deque; push and poll both work at its head, so the most
     * recently freed worker is reused first.
     */
    private static final ArrayDeque<Handler> idleWorkers = new ArrayDeque<>();
    private static final ExecutorService serial = Executors.newSingleThreadExecutor(factory("serial", Thread.NORM_PRIORITY));
    private static final ExecutorService lowPriority = Executors.newSingleThreadExecutor(factory("low", Thread.MIN_PRIORITY));
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(factory("delayed", Thread.NORM_PRIORITY));
    private static Handler mainHandler;

    private static ThreadFactory factory(final String name, final int priority) {
        return r -> {
            Thread t = new Thread(r, "ThreadRunner-" + name);
            t.setDaemon(true);
            t.setPriority(priority);
            return t;
        };
    }

    // ---- background

    /** On an idle worker, or a new one; a worker whose task threw has ended and is not reused. */
    public static void runInBackground(Runnable r) {
        Handler worker;
        synchronized (idleWorkers) {
            // Polled under the lock so two callers never take the same idle worker.
            worker = idleWorkers.poll();
        }
        if (worker == null) {
            HandlerThread thread = new HandlerThread("ThreadRunner-worker");
            thread.setDaemon(true);
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        final Handler self = worker;
        // post returns false when the worker's looper has quit; the task is then retried on
        // another worker.
        if (!worker.post(() -> {
            // If r throws, the push below is skipped and the exception escapes the looper, so that
            // thread is never offered again.
            r.run();
            synchronized (idleWorkers) {
                // Pushed only after the task returns, so callbacks the task registered on this
                // looper arrive later while the worker is idle or running its next task.
                idleWorkers.push(self);
            }
        }))
            runInBackground(r); // that worker's looper has quit
    }

    public static void runAsync(Runnable r) {
        runInBackground(r);
    }

    public static void execute(Runnable r) {
        runInBackground(r);
    }

    public static void run(Runnable r) {
        runInBackground(r);
    }

    public static void runOnWorker(Runnable r) {
        runInBackground(r);
    }

    public static void submit(Task task) {
        runInBackground(task);
    }

    /** Like runInBackground, but an exception of the task is only logged. */
    public static void executeSafely(final Runnable r) {
        runInBackground(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                // Swallowing the error lets the wrapper return normally, so the worker goes back
                // on the idle stack.
                Logger.logException(t);
            }
        });
    }

    public static void runSerial(Runnable r) {
        // One thread runs these in submission order, so a long task delays every later one.
        serial.execute(r);
    }

    public static void runLowPriority(Runnable r) {
        lowPriority.execute(r);
    }

    /** Runs the task on a background thread after the delay in milliseconds. */
    public static void runDelayed(Runnable r, long delayMs) {
        // The scheduler has one thread, so a slow delayed task holds back other delayed tasks that
        // fall due.
        scheduler.schedule(r, delayMs, TimeUnit.MILLISECONDS);
    }

    // ---- main thread

    /** Queues the task on the main thread, also when called from it. */
    public static void post(Runnable r) {
        synchronized (ThreadRunner.class) {
            if (mainHandler == null)
                mainHandler = new Handler(Looper.getMainLooper());
        }
        // Even on the main thread the task runs only after the current message has finished.
        mainHandler.post(r);
    }

    public static void postToUiThread(Runnable r) {
        post(r);
    }

    /** Runs the task at once when called on the main thread, otherwise queues it there. */
    public static void runOnUiThread(Runnable r) {
        // Comparing loopers tells whether this is the main thread; there the task runs before this
        // method returns.
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            post(r);
    }

    public static void runOnUi(Runnable r) {
        runOnUiThread(r);
    }
}
