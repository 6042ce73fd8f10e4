/*
 * Runs Parallel.For and Parallel.Pool nested three levels deep, counts each index of 20 × 50 × 30
 * once, and requires that an exception in a loop body reaches the caller of For.
 */
package com.garteren.wms;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.Test;

public class ParallelTest {

	/**
	 * The timeout makes a deadlock of nested waits fail the test after 20 seconds instead of
	 * hanging it.
	 */
	@Test(timeout = 20000)
	public void nestedForsAndPoolsRunEveryIndexOnce() {
		final AtomicIntegerArray runs = new AtomicIntegerArray(20 * 50 * 30);
		Parallel.For(0, 20, 20, 4, new Parallel.ForBody() {
			@Override
			public void run(final int i) {
				final Parallel.Pool pool = new Parallel.Pool(50);
				Parallel.For(0, 50, new Parallel.ForBody() {
					@Override
					public void run(final int j) {
						pool.execute(new Runnable() {
							@Override
							public void run() {
								Parallel.For(0, 30, new Parallel.ForBody() {
									@Override
									public void run(int k) {
										// (i × 50 + j) × 30 + k is unique per triple, e.g. i 1, j
										// 2, k 3 gives 1563.
										runs.incrementAndGet((i * 50 + j) * 30 + k);
									}
								});
							}
						});
					}
				});
				// Waiting here keeps the outer body running until its pool's tasks end, so every
				// count is final before the check below.
				pool.waitFor();
			}
		});
		for (int i = 0; i < runs.length(); i++)
			assertEquals("index " + i, 1, runs.get(i));
	}

	@Test(expected = IllegalStateException.class)
	public void aFailingTaskFailsTheWait() {
		Parallel.For(0, 100, new Parallel.ForBody() {
			@Override
			public void run(int i) {
				if (i == 57)
					throw new IllegalStateException();
			}
		});
	}
}
