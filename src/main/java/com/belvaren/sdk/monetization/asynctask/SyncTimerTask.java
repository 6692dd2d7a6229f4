/*
 * Timer task that, on each tick, has its AsyncHttpTaskManager process all stored HTTP tasks using
 * the context it was given.
 */
package com.belvaren.sdk.monetization.asynctask;

import android.content.Context;

import java.util.TimerTask;

/**
 * Timer task that processes all pending http tasks.
 */
final class SyncTimerTask extends TimerTask {

	final AsyncHttpTaskManager manager;
	private final Context context;

	SyncTimerTask(AsyncHttpTaskManager _manager, Context _context) {
		manager = _manager;
		context = _context;
	}

	@Override
	public final void run() {
		// Runs on the Timer's background thread.
		manager.processAllHttpTasks(context);
	}

}
