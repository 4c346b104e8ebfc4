/*
 * Runnable that hands a task's result to the held success listener under the holder's lock, and
 * does nothing once that listener is null.
 */
package tasks;

final class SuccessNotifier implements Runnable
{
	final private Task task;
	final private SuccessListenerHolder listenerHolder;

	SuccessNotifier(SuccessListenerHolder listenerHolder, Task task)
	{
		this.listenerHolder = listenerHolder;
		this.task = task;
	}

	@Override
	public final void run()
	{
		synchronized(this.listenerHolder.lock)
		{
			if(this.listenerHolder.listener == null)
			{
				return;
			}
			OnSuccessListener onSuccessListener = this.listenerHolder.listener;
			onSuccessListener.onSuccess(this.task.getResult());
		}
	}
}
