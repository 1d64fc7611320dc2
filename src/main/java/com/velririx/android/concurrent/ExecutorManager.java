/*
 * Process-wide single-thread executor: every task submitted through the shared instance runs one
 * at a time, in submission order, on the same background thread.
 */
package com.velririx.android.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ExecutorManager {
	private ExecutorManager(){}
	private static final Object LOCK = new Object();
	private static ExecutorManager instance;
	private ExecutorService executorservice = Executors.newSingleThreadExecutor();	
    public static ExecutorManager getInstance(){
        // Lazy creation under a lock, so concurrent first callers share one instance and therefore
        // one executor.
        synchronized(LOCK) {
            if(instance == null)
                instance = new ExecutorManager();
        }
        return instance;
    }
    public <T> Future<T> submit(Callable<T> callable){
        return executorservice.submit(callable);     
    }
    public Future<?> submit(Runnable runnable) {
    	return executorservice.submit(runnable);
	}	
}
