// Stand-in for the MAdRobot task pool's com.common.madrobot.taskpool.TaskPoolManagerImpl (the fork
// this app uses): a fixed pool of 2 worker threads taking tasks in submit order; preExecute and call
// run on a worker, postExecute on the main looper. A task counts as pending (so it can be
// cancelled, and an equal one is refused) until its postExecute is due.
package com.common.madrobot.taskpool;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class TaskPoolManagerImpl implements TaskPoolManager {
	private static final int POOL_SIZE = 2;
	private static TaskPoolManagerImpl pool;

	private final ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "TaskPool");
			thread.setDaemon(true);
			return thread;
		}
	});
	/** Tasks queued, running or awaiting postExecute, not cancelled. */
	private final List<Job<?>> jobs = new ArrayList<Job<?>>();

	/** The shared pool; a new one once the last was shut down. */
	public static synchronized TaskPoolManager getTaskPool() {
		if (pool == null || pool.isShutdown()) {
			pool = new TaskPoolManagerImpl();
		}
		return pool;
	}

	public synchronized <T> boolean submit(Task<T> task) {
		if (executor.isShutdown() || find(task) != null) {
			return false;
		}
		Job<T> job = new Job<T>(task);
		jobs.add(job);
		job.future = executor.submit(job);
		return true;
	}

	public synchronized <T> void cancelTasks(Task<T> task) {
		Job<?> job;
		while ((job = find(task)) != null) {
			jobs.remove(job);
			job.cancel(false);
		}
	}

	public synchronized void cancelAllTasks(boolean mayInterrupt) {
		for (Iterator<Job<?>> it = jobs.iterator(); it.hasNext();) {
			Job<?> job = it.next();
			it.remove();
			job.cancel(mayInterrupt);
		}
	}

	public synchronized void shutdown() {
		executor.shutdown();
	}

	public synchronized boolean isShutdown() {
		return executor.isShutdown();
	}

	@SuppressWarnings("unchecked")
	private <T> Job<?> find(Task<T> task) {
		for (Job<?> job : jobs) {
			if (task.compareWith((Task<T>) job.task)) {
				return job;
			}
		}
		return null;
	}

	private synchronized void done(Job<?> job) {
		jobs.remove(job);
	}

	private class Job<T> implements Runnable {
		final Task<T> task;
		Future<?> future;
		volatile boolean cancelled;

		Job(Task<T> task) {
			this.task = task;
		}

		void cancel(boolean mayInterrupt) {
			cancelled = true;
			future.cancel(mayInterrupt);
			task.cancel();
		}

		public void run() {
			T result = null;
			Throwable error = null;
			try {
				task.preExecute();
				result = task.call();
			} catch (Throwable t) {
				error = t;
			}
			final T r = result;
			final Throwable e = error;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					done(Job.this);
					if (!cancelled) {
						task.postExecute(r, e);
					}
				}
			});
		}
	}
}
