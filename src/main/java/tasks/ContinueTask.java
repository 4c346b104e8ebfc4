/*
 * Bridges a finished task to the task a continuation produces. onComplete schedules a
 * ContinuationRunner on the given executor, and the listener callbacks copy the chained task's
 * success, failure or cancellation into the completion source.
 */
package tasks;

import java.util.concurrent.Executor;

final class ContinueTask<TResult, TContinuationResult> implements OnCanceledListener, OnFailureListener, OnSuccessListener<TContinuationResult>, OnCompleteListener<TResult>
{
	private final TaskCompletionSource<TContinuationResult> completionSource;
	private final Executor executor;
	/**
	 * Package-visible so ContinuationRunner can call it with the earlier task's result.
	 */
	final Continuation<TResult, TContinuationResult> continuation;

	public ContinueTask(Executor executor, Continuation<TResult, TContinuationResult> continuation, TaskCompletionSource<TContinuationResult> source)
	{
		this.executor = executor;
		this.continuation = continuation;
		this.completionSource = source;
	}

	@Override
	public final void onComplete(Task<TResult> task)
	{
		this.executor.execute(new ContinuationRunner(this, task));
	}

	@Override
	public final void onCanceled()
	{
		this.completionSource.cancel();
	}

	@Override
	public final void onFailure(Exception exception)
	{
		this.completionSource.setException(exception);
	}

	@Override
	public final void onSuccess(TContinuationResult result)
	{
		this.completionSource.setResult(result);
	}
}
