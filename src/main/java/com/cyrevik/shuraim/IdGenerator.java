package com.cyrevik.shuraim;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {

	/**
	 * Starts at 1000, so the first id handed out is 1001.
	 */
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	/**
	 * A new id on each call, unique within the process.
	 */
	public static int next() {
		return lastId.incrementAndGet();
	}
}
