package tasks;

import com.google.android.gms.tasks.Task;

/**
 * Listener called when a {@link Task} is completed.
 */
interface OnCompleteListener<TResult> {
    /**
     * Called when the Task completes.
     */
    void onComplete(Task<TResult> task);
}
