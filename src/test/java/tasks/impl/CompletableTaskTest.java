/*
 * Checks that a CompletableTask completes only once: a second setResult throws, and the try forms
 * return false. It also checks that a continuation runs on completion, or at once when the task is
 * already complete.
 */
package tasks.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A CompletableTask completes once.
 */
public class CompletableTaskTest {

    @Test
    public void aSecondCompletionThrowsAndTheTryFormsAnswerFalse() {
        CompletableTask<String> task = new CompletableTask<>();
        task.setResult("first");

        assertThrows(IllegalStateException.class, () -> task.setResult("second"));
        assertFalse(task.trySetResult("third"));
        assertFalse(task.trySetException(new Exception()));
    }

    @Test
    public void aContinuationRunsOnceWhenTheTaskCompletesOrAtOnceWhenItIsComplete() {
        CompletableTask<String> task = new CompletableTask<>();
        List<Task<String>> completed = new ArrayList<>();
        // A continuation registered before completion must not run yet. The one added after
        // setResult runs at once, so the list ends up holding the task twice.
        task.addContinuation(completed::add);
        assertEquals(0, completed.size());

        task.setResult("done");
        task.addContinuation(completed::add);
        assertEquals(Arrays.asList(task, task), completed);
    }
}
