package tasks.impl;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Used internally to manage completed task callbacks.
 *
 * @param <TResult>
 *            The result type of the Task.
 */
final class CallbackQueue<TResult> {
    private final Object lock = new Object();
    private Queue<Continuation<TResult>> pending;
    private boolean running;

    /**
     * Queues the continuation for the next dispatch; the queue is made on first use.
     */
    public final void add(Continuation<TResult> continuation) {
        synchronized (lock) {
            if (pending == null) {
                pending = new ArrayDeque<>();
            }
            pending.add(continuation);
        }
    }

    /**
     * Runs queued continuations one at a time. Only one thread drains at once, and with nothing
     * added yet nothing runs.
     */
    public final void dispatch(Task<TResult> task) {
        synchronized (lock) {
            if (pending == null || running) {
                return;
            }
            running = true;
        }

        while (true) {
            final Continuation<TResult> continuation;

            synchronized (lock) {
                continuation = pending.poll();
                if (continuation == null) {
                    running = false;
                    return;
                }
            }
            // Called outside the lock so other threads are not blocked meanwhile; nested dispatch
            // calls return at once because running is set.
            continuation.onComplete(task);
        }
    }
}
