package com.sydedex.mapapi;

import android.os.Handler;

/**
 * 这是一个定时任务的封装。
 * 它设法让任务在一指定时间片内执行指定次数。
 *
 */
abstract class TimedTask {

	protected int duration, interval;

	Handler handler = null;
	int elapsed = 0;
	boolean running = false;

	private Runnable tickRunnable = new TickRunnable(this);

	/**
	 * 构造一个定时任务。
	 * 
	 * @param duration
	 *            任务总时间，ms
	 * @param interval
	 *            任务一次执行间隔，ms
	 */
	public TimedTask(int duration, int interval) {
		this.duration = duration;
		this.interval = interval;
	}

	/**
	 * 开始任务。
	 */
	public final void start() {
		// A second start while running keeps the elapsed time and handler and just posts another
		// tick.
		if (!running) {
			// The Handler binds to the calling thread's Looper, so start must be called on a
			// thread that has one.
			handler = new Handler();
			running = true;
			elapsed = 0;
		}
		postTick();
	}

	/**
	 * 结束任务。
	 */
	public final void stop() {
		running = false;
		// Running the tick directly with running false removes pending ticks, clears the handler
		// and calls onStop. A task not started, or already stopped, has no handler and is left.
		if (handler != null)
			tickRunnable.run();
	}

	/**
	 * 返回本任务是否运行中。
	 * 
	 * @return true 运行中，false 完成或未开始
	 */
	public final boolean isRunning() {
		return running;
	}

	protected final void postTick() {
		handler.post(tickRunnable);
	}

	/**
	 * 执行时间片中的任务。
	 * 这个任务应该控制在较少的执行时间内，以便不阻塞消息线程。
	 */
	protected abstract void onTick();

	/**
	 * 当任务停止时被调用。
	 */
	protected abstract void onStop();
}
