/*
 * Stores one outcome of a task, either a result or an exception, and marks it done under a lock so
 * only the first completion takes effect. Continuations are queued in a CallbackQueue and drained
 * after completion, either by the completing call or by addContinuation once done is set.
 */
package tasks.impl;

import com.google.android.gms.common.internal.Preconditions;

/**
 * A task that is completed by setting a result or an exception.
 *
 * @param <TResult> The result type of the Task.
 */
final class CompletableTask<TResult> extends Task<TResult> {
    private final Object lock = new Object();
    private final CallbackQueue<TResult> dispatcher = new CallbackQueue<>();
    private boolean done;
    private TResult result;
    private Exception exception;

    private final void checkNotDone() {
        Preconditions.checkState(!this.done, "Task is already complete");
    }

    /**
     * Runs the continuation once the task is complete, at once when it already is.
     */
    public final void addContinuation(Continuation<TResult> continuation) {
        // Queueing before the done check means a continuation added during completion is still
        // drained by one of the two dispatch calls.
        dispatcher.add(continuation);
        synchronized (lock) {
            if (!done) {
                return;
            }
        }
        dispatcher.dispatch(this);
    }

    public final void setException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (lock) {
            // Throws on a second completion, where the try variants return false instead.
            checkNotDone();
            done = true;
            this.exception = exception;
        }
        // Dispatch runs outside the lock, so continuations never execute while it is held.
        dispatcher.dispatch(this);
    }

    public final void setResult(TResult result) {
        synchronized (lock) {
            checkNotDone();
            done = true;
            this.result = result;
        }
        dispatcher.dispatch(this);
    }

    public final boolean trySetException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (lock) {
            if (done) {
                return false;
            }
            done = true;
            this.exception = exception;
        }
        dispatcher.dispatch(this);
        return true;
    }

    public final boolean trySetResult(TResult result) {
        synchronized (lock) {
            if (done) {
                return false;
            }
            done = true;
            this.result = result;
        }
        dispatcher.dispatch(this);
        return true;
    }
}
