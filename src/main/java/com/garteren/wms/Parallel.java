package com.garteren.wms;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs work on several threads. Every pool limits its own number of threads and its caller works
 * through the queue while it waits, so nested calls cannot starve each other. The threads come
 * from a shared cache and are reused.
 */
public class Parallel {

	public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

	private static final ExecutorService threads = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "parallel");
			t.setDaemon(true);
			return t;
		}
	});

	public static interface ForBody {
		void run(int currentIndex);
	}

	/**
	 * Runs body for every index from (inclusive) to to (exclusive), split into one task per
	 * thread, and returns when all are done.
	 */
	public static void For(int from, int to, ForBody body) {
		For(from, to, CPU_COUNT, CPU_COUNT, body);
	}

	/**
	 * Runs body for every index from (inclusive) to to (exclusive), split into numTasks ranges
	 * run by up to numThreads threads, and returns when all are done.
	 */
	public static void For(int from, int to, int numTasks, int numThreads, final ForBody body) {
		final int n = to - from;
		if (n <= 0)
			return;
		numTasks = Math.max(1, Math.min(numTasks, n));
		Pool pool = new Pool(numTasks, numThreads);
		for (int t = 0; t < numTasks; t++) {
			final int start = from + (int) ((long) n * t / numTasks);
			final int end = from + (int) ((long) n * (t + 1) / numTasks);
			pool.execute(new Runnable() {
				@Override
				public void run() {
					for (int i = start; i < end; i++)
						body.run(i);
				}
			});
		}
		pool.waitFor();
	}

	/**
	 * Runs the executed tasks on up to as many threads as expected tasks or cores, the thread
	 * calling waitFor being one of them.
	 */
	public static class Pool {
		private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
		private final int maxWorkers;
		private int workers = 0;
		private int pending = 0;
		private RuntimeException failure = null;

		public Pool(int expectedTasks) {
			this(expectedTasks, CPU_COUNT);
		}

		private Pool(int expectedTasks, int numThreads) {
			maxWorkers = Math.max(0, Math.min(expectedTasks, numThreads) - 1);
		}

		public void execute(Runnable task) {
			synchronized (this) {
				queue.add(task);
				pending++;
				notifyAll();
				if (workers >= maxWorkers)
					return;
				workers++;
			}
			threads.execute(new Runnable() {
				@Override
				public void run() {
					for (Runnable task = next(true); task != null; task = next(true))
						runTask(task);
				}
			});
		}

		/**
		 * The next queued task; a worker that finds none ends.
		 */
		private synchronized Runnable next(boolean worker) {
			if (!queue.isEmpty())
				return queue.removeFirst();
			if (worker)
				workers--;
			return null;
		}

		private void runTask(Runnable task) {
			try {
				task.run();
			} catch (RuntimeException e) {
				synchronized (this) {
					if (failure == null)
						failure = e;
				}
			} finally {
				synchronized (this) {
					pending--;
					notifyAll();
				}
			}
		}

		/**
		 * Returns when every executed task is done; rethrows the first exception a task threw.
		 */
		public void waitFor() {
			boolean interrupted = false;
			while (true) {
				Runnable task = next(false);
				if (task != null) {
					runTask(task);
					continue;
				}
				synchronized (this) {
					if (pending == 0)
						break;
					if (queue.isEmpty()) {
						try {
							wait();
						} catch (InterruptedException e) {
							interrupted = true;
						}
					}
				}
			}
			if (interrupted)
				Thread.currentThread().interrupt();
			if (failure != null)
				throw failure;
		}
	}
}
