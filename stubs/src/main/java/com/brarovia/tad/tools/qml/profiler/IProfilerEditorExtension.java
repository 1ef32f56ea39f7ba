/*
 * Stand-in for the profiler core's editor hook (host side, not in any registry). Implementations
 * are contributed on the extension point com.brarovia.tad.tools.qml.profiler.editorExtensions and
 * are called by ProfilerLaunchDelegate for each profiling session.
 */
package com.brarovia.tad.tools.qml.profiler;

public interface IProfilerEditorExtension {

    String EXTENSION_POINT_ID = "com.brarovia.tad.tools.qml.profiler.editorExtensions"; //$NON-NLS-1$

    void createEditor(String projectName, String targetName, String hostName,
            ProfilerDebugTraceConnector connector, int launchNo, boolean profileFromStart);
}
