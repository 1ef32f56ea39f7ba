package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

/**
 * Layout constants shared by the tooltip figures.
 */
public final class SimpleToolTipFigure {
	/**
	 * Space between a tooltip's edge and its text, in points.
	 */
	public static final int BORDER_PADDING = 5;

	private SimpleToolTipFigure() {
	}
}
