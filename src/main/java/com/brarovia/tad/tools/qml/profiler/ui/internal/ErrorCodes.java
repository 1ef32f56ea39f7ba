/*
 * Four constants naming error kinds for profiler save, profiler load, resource opening and lost
 * connections.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal;

public enum ErrorCodes {
    PROFILER_SAVE,
    PROFILER_LOAD,
    RESOURCE_OPEN,
    CONNECTION_LOST;
}
