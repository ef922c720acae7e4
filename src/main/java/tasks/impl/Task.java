package tasks.impl;

/**
 * A result that becomes available later; CompletableTask is the kind that is completed by hand.
 *
 * @param <TResult> The result type of the Task.
 */
public abstract class Task<TResult> {}
