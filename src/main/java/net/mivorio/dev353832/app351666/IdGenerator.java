/*
 * An atomic counter gives callers on any thread distinct values from 1 upward, until the int
 * wraps.
 */
package net.mivorio.dev353832.app351666;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new int on every call, used as PendingIntent request codes.
 */
public final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator()
	{
	}

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
