/*
 * Runs one continuation step: it feeds the finished task's result to the continuation and routes
 * any thrown failure or cancellation to the ContinueTask. Otherwise it chains the returned task,
 * so that task's outcome completes the ContinueTask.
 */
package tasks;

import java.util.concurrent.CancellationException;

final class ContinuationRunner implements Runnable
{
	private final ContinueTask continueTask;
	private final Task completedTask;

	ContinuationRunner(ContinueTask task, Task completedTask)
	{
		this.continueTask = task;
		this.completedTask = completedTask;
	}

	@Override
	public final void run()
	{
		Task task;
		try
		{
			task = this.continueTask.continuation.then(this.completedTask.getResult());
		}
		catch(TaskException taskException)
		{
			// A TaskException with an Exception cause reports that cause, so the original failure
			// is passed on instead of the wrapper.
			if(taskException.getCause() instanceof Exception)
			{
				this.continueTask.onFailure((Exception)taskException.getCause());
				return;
			}
			this.continueTask.onFailure(taskException);
			return;
		}
		catch(CancellationException cancellationException)
		{
			this.continueTask.onCanceled();
			return;
		}
		catch(Exception exception)
		{
			this.continueTask.onFailure(exception);
			return;
		}
		// A null result counts as a failure, since there is no task to listen to.
		if(task == null)
		{
			this.continueTask.onFailure(new NullPointerException("Continuation returned null"));
			return;
		}

		// The DIRECT executor delivers the returned task's outcome straight to ContinueTask, which
		// copies it into the completion source.
		task.addOnSuccessListener(TaskExecutors.DIRECT, this.continueTask);
		task.addOnFailureListener(TaskExecutors.DIRECT, this.continueTask);
		task.addOnCanceledListener(TaskExecutors.DIRECT, this.continueTask);
	}
}
