package tasks.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * Job 14: a CompletableTask completes once.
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
}
