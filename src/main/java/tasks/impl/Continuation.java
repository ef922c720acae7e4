package tasks.impl;

/**
 * Called by CallbackQueue once a task is complete.
 *
 * @param <TResult> The result type of the Task.
 */
interface Continuation<TResult> {
    void onComplete(Task<TResult> task);
}
