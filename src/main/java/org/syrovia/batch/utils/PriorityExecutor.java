/*
 * Thread pool that runs queued work by priority. newTaskFor wraps each submit() call in a
 * PriorityTask, taking the priority from Important.getImportance() or using 0. The
 * PriorityBlockingQueue orders those tasks through PriorityTaskComparator. Core and maximum sizes
 * are equal and core threads time out, so the pool grows to its size under load and falls to no
 * threads when idle.
 */
package org.syrovia.batch.utils;

import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityExecutor extends ThreadPoolExecutor {
	/**
	 * Read once when the class loads: a 4-core device gets 5 threads.
	 */
	public static int MAX_THREADS = RyRuntime.getNumCores() + 1;

	/**
	 * Orders queued tasks by their priority.
	 */
	private static class PriorityTaskComparator implements Comparator<Runnable> {
		@Override
		public int compare(Runnable runnable, Runnable runnable2) {
			// Every queued element must be a PriorityTask, as submit() produces; a plain Runnable
			// passed to execute() fails this cast.
			return ((PriorityTask) runnable).compareTo((PriorityTask) runnable2);
		}
	}

	public PriorityExecutor() {
		// Idle threads end after 60 seconds. 11 is only the queue's initial capacity; the queue
		// grows as needed. The queue is unbounded, so the pool never grows past its core size:
		// that is the thread count.
		super(MAX_THREADS, MAX_THREADS, 60, TimeUnit.SECONDS, new PriorityBlockingQueue <Runnable>(11, new PriorityTaskComparator()));
		// Without this the core threads, which here are all the threads, would never time out.
		allowCoreThreadTimeOut(true);
	}

	public PriorityExecutor(ThreadFactory threadFactory) {
		this(threadFactory, MAX_THREADS);
	}

	/**
	 * Same setup with a caller-chosen thread count and thread factory.
	 */
	public PriorityExecutor(ThreadFactory threadFactory, int maxThreads) {
		super(maxThreads, maxThreads, 60, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(11, new PriorityTaskComparator()), threadFactory);
		allowCoreThreadTimeOut(true);
	}

	public PriorityExecutor(RejectedExecutionHandler handler) {
		super(MAX_THREADS, MAX_THREADS, 60, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(11, new PriorityTaskComparator()), handler);
		allowCoreThreadTimeOut(true);
	}

	public PriorityExecutor(ThreadFactory threadFactory, RejectedExecutionHandler handler) {
		super(MAX_THREADS, MAX_THREADS, 60, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(11, new PriorityTaskComparator()), threadFactory, handler);
		allowCoreThreadTimeOut(true);
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
		if (callable instanceof Important) {
			return new PriorityTask<T>(((Important) callable).getImportance(), callable);
		} else {
			return new PriorityTask<T>(0, callable);
		}
	}

	@Override
	public <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
		if (runnable instanceof Important) {
			return new PriorityTask<T>(((Important) runnable).getImportance(), runnable, value);
		} else {
			return new PriorityTask<T>(0, runnable, value);
		}
	}

	/**
	 * Future carrying a priority. Tasks that do not implement {@link PriorityExecutor.Important}
	 * get priority 0; higher priorities come first in the queue.
	 */
	private static final class PriorityTask<T> extends FutureTask<T> implements Comparable<PriorityTask<T>> {
		private final int priority;

		public PriorityTask(int priority, Callable<T> tCallable) {
			super(tCallable);
			this.priority = priority;
		}

		public PriorityTask(int priority, Runnable runnable, T result) {
			super(runnable, result);
			this.priority = priority;
		}

		@Override
		public int compareTo(PriorityTask<T> another) {
			// Example: this 5 against another 2 gives diff -3, so -1 and this task is taken first;
			// equal priorities give 0.
			final long diff = another.priority - this.priority;
			return 0 == diff ? 0 : 0 > diff ? -1 : 1;
		}
	}

	/**
	 * Implemented by a Callable or Runnable that wants a priority other than 0.
	 */
	public interface Important {
		public int getImportance();
	}
}
