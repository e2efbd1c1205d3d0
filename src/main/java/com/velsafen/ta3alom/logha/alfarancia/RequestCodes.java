package com.velsafen.ta3alom.logha.alfarancia;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents, a new one on every call. */
final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return lastCode.incrementAndGet();
	}
}
