package com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats times given in nanoseconds.
 */
public class TimeUtils {

	/**
	 * The smallest unit a text shows.
	 */
	public enum TimestampPrecision {
		SEC(9), MSEC(6), USEC(3), NSEC(0);

		private final int exponent;

		TimestampPrecision(int exponent) {
			this.exponent = exponent;
		}
	}

	private static final String[] UNITS = { "ns", "\u00b5s", "ms", "s" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private TimeUtils() {
		throw new AssertionError();
	}

	/**
	 * Seconds down to the precision, e.g. "2.500 s" for MSEC.
	 */
	public static String getTimestampAsStringWithPrecision(long timestamp, TimestampPrecision precision) {
		return format(timestamp, 9, 9 - precision.exponent);
	}

	public static String getTimestampAsString(long timestamp) {
		return getTimestampAsStringWithPrecision(timestamp, TimestampPrecision.USEC);
	}

	/**
	 * In the largest unit the duration reaches, but no smaller than the precision, e.g.
	 * "1.235 ms" for 1,234,567 ns at USEC.
	 */
	public static String getDurationAsString(long duration, TimestampPrecision precision) {
		int exponent = 9;
		while (exponent > precision.exponent && Math.abs(duration) < pow10(exponent)) {
			exponent -= 3;
		}
		return format(duration, exponent, exponent - precision.exponent);
	}

	/**
	 * A scale label: seconds with as many decimals as the step between labels needs.
	 */
	public static String getScaleTimestampAsString(long timestamp, long timeStep) {
		return format(timestamp, 9, decimalsFor(timeStep));
	}

	public static String getPreviewTimestampAsString(long timestamp, long scaleTimeStep) {
		return getScaleTimestampAsString(timestamp, scaleTimeStep);
	}

	/**
	 * The time under the pointer, to about a thousandth of the window.
	 */
	public static String getCursorTimestampAsString(long timestamp, long windowSize) {
		return format(timestamp, 9, decimalsFor(windowSize / 1000));
	}

	/**
	 * A statistic of a type's spans; "-" when there are none.
	 */
	public static String getSummaryDurationAsString(long duration, int count) {
		if (count == 0) {
			return "-"; //$NON-NLS-1$
		}
		return getDurationAsString(duration, TimestampPrecision.USEC);
	}

	private static int decimalsFor(long resolution) {
		int decimals = 9;
		while (decimals > 0 && resolution >= pow10(10 - decimals)) {
			decimals--;
		}
		return decimals;
	}

	private static long pow10(int exponent) {
		long result = 1;
		for (int i = 0; i < exponent; i++) {
			result *= 10;
		}
		return result;
	}

	/**
	 * value / 10^exponent with the decimals, followed by the unit of the exponent.
	 */
	private static String format(long value, int exponent, int decimals) {
		String number = BigDecimal.valueOf(value, exponent)
				.setScale(decimals, RoundingMode.HALF_UP).toPlainString();
		return number + " " + UNITS[exponent / 3]; //$NON-NLS-1$
	}
}
