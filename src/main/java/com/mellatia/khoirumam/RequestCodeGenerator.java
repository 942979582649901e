package com.mellatia.khoirumam;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so PendingIntents never match an older one.
 */
public final class RequestCodeGenerator {

	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodeGenerator() {
	}

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
