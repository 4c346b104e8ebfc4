/*
 * Handler that can hold messages back: while paused, messages that shouldQueue accepts are copied
 * into a queue instead of processed, and resume sends them again in arrival order. Subclasses
 * supply processMessage and may override shouldQueue to drop some messages during a pause.
 */
package com.talradex.helpers;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.util.Vector;

public abstract class QueuedHandler extends Handler {

	final Vector<Message> queue = new Vector<Message>();
	protected Activity activity;

	protected abstract void processMessage(Message message);
	private boolean paused;

	public final void pause(){
		this.paused = true;
	}

	public final void resume(){
		this.paused = false;
		// The flag is cleared first so resent messages reach processMessage rather than the queue
		// again; they run after resume returns, once the looper reaches them.
		while(this.queue.size() > 0){
			Message message = this.queue.elementAt(0);
			this.queue.removeElementAt(0);
			sendMessage(message);

		}
	}

	public void attach(Activity activity){
		this.activity = activity;
	}

	protected boolean shouldQueue(Message message){
		return true;
	}

	@Override
	public final void handleMessage(Message message){
		if(paused){
			if(this.shouldQueue(message)){
				// A copy is kept because the looper recycles the original Message once
				// handleMessage returns.
				Message clone = new Message();
				clone.copyFrom(message);
				queue.add(clone);
			}
		}else{
			processMessage(message);
		}
	}
}
