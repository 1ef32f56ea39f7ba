/*
 * Pins both behaviours of initializeFromTraceTree(null), one test for each value of
 * ProfilerUIPlugin.CSPROFILER_DUMMY_DATA. The assumptions skip the test that does not match the
 * current setting instead of failing it, so each run checks exactly one of them.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assume.assumeTrue;

import com.brarovia.tad.tools.qml.profiler.ui.internal.ProfilerUIPlugin;
import com.brarovia.tad.tools.qml.profiler.ui.internal.TestUtil;

import org.junit.Test;

/**
 * Clearing the model, with and without -Dcsprofiler.dummy.data=true (ide.sh test runs both).
 */
public class DummyDataTest {

    @Test
    public void nullTreeClearsTheData() {
        assumeFalse(ProfilerUIPlugin.CSPROFILER_DUMMY_DATA);
        ProfilerModel model = new ProfilerModel();
        // Real data is loaded first so that clearing it can be observed.
        model.initializeFromTraceTree(TestUtil.sampleTrace());

        model.initializeFromTraceTree(null);

        assertTrue(model.getData().isEmpty());
        assertEquals(0, model.getTimeWindowSize());
    }

    @Test
    public void nullTreeGivesDummyDataWithAnFpsGraph() {
        assumeTrue(ProfilerUIPlugin.CSPROFILER_DUMMY_DATA);
        ProfilerModel model = new ProfilerModel();

        model.initializeFromTraceTree(null);

        // With the flag set, null produces dummy data made of one graph with five points.
        assertFalse(model.getData().isEmpty());
        assertEquals(1, model.getData().getGraphs().size());
        assertEquals(5, model.getData().getGraphs().get(0).getPoints().size());
    }
}
