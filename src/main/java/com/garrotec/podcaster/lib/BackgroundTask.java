/*
 * Runs a Runnable off the main thread and reports its start and finish to an optional listener on
 * the main thread. run posts to the main looper, which calls onTaskStarting and hands the task to
 * execute. execute queues it on one shared single-thread executor, so tasks run one at a time in
 * submission order. notifyCompleted then posts onTaskCompleted back through the same main-thread
 * handler.
 */
package com.garrotec.podcaster.lib;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundTask
{
    public final static String TAG = "BackgroundTask";

    /**
     * Created lazily by execute, which runs only on the main looper, so it is created from one
     * thread.
     */
    private static ExecutorService _executor;

    private static void execute(final Runnable task, final Handler callbackHandle, final TaskListener listener)
    {
        if (_executor == null) {
            _executor = Executors.newSingleThreadExecutor();
        }

        // The Thread is never started; the executor calls its run on its own worker thread. If the
        // task throws, the completion callback is not posted.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                task.run();
                notifyCompleted(callbackHandle, listener);
            }
        });

        _executor.execute(worker);
    }

    private static void notifyCompleted(Handler handler, final TaskListener listener) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onTaskCompleted();
                }
            });
        }
    }

    public static void run(Runnable task) {
        run(task, null);
    }

    public static void run(final Runnable task, final TaskListener listener) {
        if (task == null) {
            Log.e(TAG, "Ignoring invalid task.");
        }
        else {
            final Handler handle = new Handler(Looper.getMainLooper());
            handle.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onTaskStarting();
                    }
                    execute(task, handle, listener);
                }
            });
        }
    }

    public interface TaskListener
    {
        public void onTaskStarting();
        public void onTaskCompleted();
    }
}
