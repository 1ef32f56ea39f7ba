package com.brarovia.tad.tools.qml.profiler.ui.internal.model.data;

/**
 * Keys of the fixed span types every ProfilerData has.
 */
public enum ProfilerSpanTypeId {
    ROOT,
    FRAME_RENDERING_THREAD,
    FRAME_RENDERING,
    IDLE,
    IMAGE_LOADING,
    QML_ENGINE_THREAD,
    COMPILING,
    CREATING,
    BINDING,
    HANDLING_SIGNAL
}
