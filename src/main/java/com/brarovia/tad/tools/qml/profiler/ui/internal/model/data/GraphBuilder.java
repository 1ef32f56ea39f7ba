/*
 * Builds graphs for ProfilerData; the FPS graph gets one point per 1000*1000*1000 nanosecond step
 * from zero while below the maximum timestamp, its values counting 1 to 60 and wrapping.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model.data;

import com.brarovia.tad.tools.qml.profiler.ui.internal.nls.Messages;

/**
 * The class to build graph
 */
class GraphBuilder {

    ProfilerData data;

    GraphBuilder(ProfilerData data) {
        this.data = data;
    }

    Graph buildFpsGraph() {
        final Graph fps = new Graph(Messages.GraphBuilder_FPS, 1000 * 1000 * 1000);
        int v = 0;
        for (long i = 0; i < data.getMaxTimestamp(); i += (1000 * 1000 * 1000)) {
            v++;
            if (v > 60) {
                v = 1;
            }
            fps.addPoint(v);
        }
        return fps;
    }

}
