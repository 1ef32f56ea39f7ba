package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.TimeUtils;

import org.eclipse.draw2d.Label;

/**
 * Picks the step of a time scale: the smallest of 1, 2 and 5 times a power of ten nanoseconds
 * at which the labels, drawn at every second tick, do not overlap.
 */
public class TimescaleGenerator {

	private static final long[] MANTISSAS = { 1, 2, 5 };

	private final Label widthMeasureLabel;
	private final int labelOffset;

	public TimescaleGenerator(Label widthMeasureLabel, int labelOffset) {
		this.widthMeasureLabel = widthMeasureLabel;
		this.labelOffset = labelOffset;
	}

	/**
	 * The step in nanoseconds, or 0 when no scale can be drawn.
	 */
	public long getScaleStepAsTime(int widthPoints, long begin, long size, double pointsPerNs) {
		if (widthPoints <= 0 || size <= 0 || !(pointsPerNs > 0) || Double.isInfinite(pointsPerNs)) {
			return 0;
		}
		for (long power = 1; power > 0 && power <= size * 10; power *= 10) {
			for (long mantissa : MANTISSAS) {
				long step = mantissa * power;
				widthMeasureLabel.setText(TimeUtils.getScaleTimestampAsString(begin + size, step));
				int labelWidth = widthMeasureLabel.getPreferredSize().width + 2 * labelOffset;
				if (2 * step * pointsPerNs >= labelWidth) {
					return step;
				}
			}
		}
		return 0;
	}
}
