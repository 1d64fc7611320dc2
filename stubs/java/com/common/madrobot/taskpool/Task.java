// Stand-in for the MAdRobot task pool's com.common.madrobot.taskpool.Task (the fork this app uses): a
// unit of work run by a TaskPoolManager.
package com.common.madrobot.taskpool;

import java.util.concurrent.Callable;

public interface Task<T> extends Callable<T> {
	/** Runs on the worker thread before call(); an exception skips call() and goes to postExecute. */
	void preExecute() throws Exception;

	/** Runs on the main thread after call(), with its result or the error; never for a cancelled task. */
	void postExecute(T result, Throwable error);

	/** Told when the pool cancels this task. */
	void cancel();

	/** Whether this task and the given one do the same work; the pool runs such tasks once at a time. */
	boolean compareWith(Task<T> task);
}
