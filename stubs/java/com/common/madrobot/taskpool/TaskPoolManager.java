// Stand-in for the MAdRobot task pool's com.common.madrobot.taskpool.TaskPoolManager (the fork this
// app uses): runs Tasks on worker threads.
package com.common.madrobot.taskpool;

public interface TaskPoolManager {
	/**
	 * Queues the task; false (and nothing queued) when the pool is shut down or a task that
	 * compareWith it is still pending (queued, running, or its postExecute not yet run).
	 */
	<T> boolean submit(Task<T> task);

	/** Cancels the pending tasks that compareWith the given one; their postExecute is never run. */
	<T> void cancelTasks(Task<T> task);

	/** Cancels every pending task, interrupting running ones if mayInterrupt. */
	void cancelAllTasks(boolean mayInterrupt);

	/** Takes no more tasks; those already queued still run. */
	void shutdown();

	boolean isShutdown();
}
