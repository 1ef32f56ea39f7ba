package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

/**
 * The order in which previous/next walk the spans of the selected row.
 */
public enum TraverseMode {
	BY_TIMESTAMP,
	BY_DURATION
}
