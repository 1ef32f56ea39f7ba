/*
 * Static helpers for reading a long as an unsigned number and for the largest of several ints.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils;

import java.math.BigInteger;

public class MathUtils {

	private static final BigInteger TWO_TO_64 = BigInteger.ONE.shiftLeft(64);

	private MathUtils() {
		throw new AssertionError();
	}

	/**
	 * The 64 bits of value read as an unsigned number.
	 */
	public static BigInteger ulongFromLong(long value) {
		BigInteger result = BigInteger.valueOf(value);
		// For example, -1 becomes 2^64 - 1.
		return value < 0 ? result.add(TWO_TO_64) : result;
	}

	public static int max(int... values) {
		// With no values given, the result stays Integer.MIN_VALUE.
		int result = Integer.MIN_VALUE;
		for (int value : values) {
			result = Math.max(result, value);
		}
		return result;
	}
}
