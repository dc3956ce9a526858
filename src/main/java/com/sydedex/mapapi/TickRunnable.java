/*
 * Runs one tick of a TimedTask on the task's handler. elapsed first grows by interval, and once it
 * passes duration (-1 means no limit) the task stops and onStop runs. Otherwise, while
 * GlobalStore.issIsRuning() is true, the next tick is queued, onTick runs, and the thread sleeps
 * out the rest of the interval.
 */
package com.sydedex.mapapi;

final class TickRunnable implements Runnable {

	private TimedTask task;

	TickRunnable(TimedTask timerTask) {
		task = timerTask;
	}

	public final void run() {
		task.elapsed += task.interval;

		// With duration 100 and interval 30, ticks run at elapsed 30, 60 and 90; at 120 the task
		// stops.
		if (task.duration != -1 && task.elapsed > task.duration) {
			task.running = false;
		}

		if (!task.isRunning()) {
			// stop
			task.handler.removeCallbacks(this);
			task.handler = null;
			task.onStop();
		} else {
			if (GlobalStore.issIsRuning()) {
				// work
				long before = System.currentTimeMillis();
				task.postTick();

				task.onTick();
				long after = System.currentTimeMillis();

				// maintain task interval
				if (after - before < task.interval) {
					try {
						Thread.sleep(task.interval - (after - before));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
