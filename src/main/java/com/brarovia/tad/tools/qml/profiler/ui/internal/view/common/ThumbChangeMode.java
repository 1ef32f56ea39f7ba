package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

/**
 * What dragging the preview thumb does.
 */
public enum ThumbChangeMode {
	MOVE,
	RESIZE_LEFT,
	RESIZE_RIGHT
}
