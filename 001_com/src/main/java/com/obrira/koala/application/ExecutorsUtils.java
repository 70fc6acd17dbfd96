/*
 * Process-wide singleton wrapping a cached thread pool: execute hands each runnable to the pool,
 * which reuses idle threads and creates new ones without a fixed limit.
 */
package com.obrira.koala.application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorsUtils {
	private ExecutorService executorService = Executors.newCachedThreadPool();
	public static ExecutorsUtils getInstance() {
		return SingleHolder.INSTANCE;
	}
	public void execute(final Runnable runnable) {
		executorService.execute(runnable);
	}
	private ExecutorsUtils() {
	}
	private static final class SingleHolder {
		private static final ExecutorsUtils INSTANCE = new ExecutorsUtils();
	}
}
