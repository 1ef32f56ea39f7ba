/*
 * Exercises ProfilerModel without the workbench. It covers save and load round trips through
 * temporary .qmltrace files, zooming and clamping of the time window, stepping between one type's
 * spans in two orders, the tree model's reveal and idle-row visibility, and the call-stack
 * history. Most tests start from liveModel, the sample trace under project "demo". rowOf and
 * widthBinding walk fixed child indices, so they depend on the shape of TestUtil.sampleTrace.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

import static com.brarovia.tad.tools.qml.profiler.ui.internal.TestUtil.MS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData.DetailType;
import com.brarovia.tad.tools.qml.profiler.ProfilerTraceSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.TestUtil;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerData;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanType;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanTypeId;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/**
 * ProfilerModel as the editor and the views drive it.
 */
public class ProfilerModelTest {

    private static ProfilerModel liveModel() {
        ProfilerModel model = new ProfilerModel();
        model.setProjectName("demo");
        model.initializeFromTraceTree(TestUtil.sampleTrace());
        return model;
    }

    private static int rowOf(ProfilerModel model, ProfilerSpanType type) {
        List<TreeItemModel> items = model.getTypeTreeModel().getItemModels();
        for (int i = 0; i < items.size(); i++) {
            // The comparison is by identity, so the row must hold the very type object from the
            // model's data.
            if (items.get(i).getCustomData() == type) {
                return i;
            }
        }
        throw new AssertionError("no row for " + type);
    }

    private static ProfilerSpanType widthBinding(ProfilerData data) {
        // The first child of the second child under BINDING. This depends on the order of types
        // built from the sample trace.
        return data.getType(ProfilerSpanTypeId.BINDING).getChildren().get(1).getChildren().get(0);
    }

    private static ProfilerModel load(File file) throws Exception {
        ProfilerModel model = new ProfilerModel();
        // The file is loaded with the default display passed in.
        model.loadFromFileInBackground(file.getPath(), new NullProgressMonitor(), Display.getDefault());
        return model;
    }

    @Test
    public void loadsATraceFileAndFiresDataOnTheDisplayThread() throws Exception {
        ProfilerModel live = new ProfilerModel();
        live.setProjectName("demo");
        ProfilerTraceSpan trace = TestUtil.sampleTrace();
        // the application reports its UI-adaptation selector in a frame message
        TestUtil.span(trace, DetailType.Painting, 12 * MS, 0, "", 0, "{\"uiaSelector\":\"720x720\"}");
        live.initializeFromTraceTree(trace);
        File file = TestUtil.tempFile(".qmltrace", "");
        live.saveToFile(file.getPath(), new NullProgressMonitor());
        final List<Thread> dataThreads = new ArrayList<Thread>();
        ProfilerModel model = new ProfilerModel();
        // Records the thread of each "data" change event.
        model.addPropertyChangeListener("data", evt -> dataThreads.add(Thread.currentThread()));

        model.loadFromFileInBackground(file.getPath(), new NullProgressMonitor(), Display.getDefault());

        // Exactly one data event fires, and it fires on the display's thread.
        assertEquals(List.of(Display.getDefault().getThread()), dataThreads);
        assertEquals("demo", model.getProjectName());
        assertEquals("720x720", model.getUiaSelector());
        assertEquals(live.getData().getSpans().size(), model.getData().getSpans().size());
        assertEquals(live.getTypeTreeModel().getItemModels().size(), model.getTypeTreeModel().getItemModels().size());
        // A freshly loaded model's window covers the whole trace, from 0 to the maximum timestamp.
        assertEquals(0, model.getTimeWindowBegin());
        assertEquals(model.getMaxTimestamp(), model.getTimeWindowSize());
    }

    @Test
    public void rejectedFileLeavesTheModelEmpty() throws Exception {
        ProfilerModel model = new ProfilerModel();
        try {
            model.loadFromFileInBackground(TestUtil.tempFile(".qmltrace", "not a trace").getPath(),
                    new NullProgressMonitor(), Display.getDefault());
            fail();
        } catch (ProfilerDataReader.FileFormatException e) {
            assertTrue(model.getData().isEmpty());
        }
    }

    @Test
    public void savesTheTimeWindowOnly() throws Exception {
        ProfilerModel model = liveModel();
        // relative to the first frame: the signal handler runs 90-110 ms, its bindings 92-96 and 100-106 ms
        model.setTimeWindow(95 * MS, 10 * MS);
        File file = TestUtil.tempFile(".qmltrace", "");
        model.saveTimeWindowToFile(file.getPath(), new NullProgressMonitor());

        ProfilerData window = load(file).getData();

        // All 3 overlapping spans are saved. The handler keeps its full 20 ms and both children,
        // so spans are kept whole rather than cut at the window edges.
        assertEquals(3, window.getSpans().size());
        assertEquals(20 * MS, window.getSpans().get(0).getDuration());
        assertEquals(2, window.getSpans().get(0).getChildren().size());
    }

    @Test
    public void zoomKeepsThePointAndStaysInTheTrace() {
        ProfilerModel model = liveModel();
        long max = model.getMaxTimestamp();
        // At full view there is nothing to zoom out to.
        assertFalse(model.canZoom(ProfilerModel.ZOOM_OUT_FACTOR));
        assertTrue(model.canZoom(ProfilerModel.ZOOM_IN_FACTOR));

        model.zoom(ProfilerModel.ZOOM_IN_FACTOR, 100 * MS);
        // Zooming in leaves a window 0.8 times the maximum.
        assertEquals(Math.round(max * 0.8), model.getTimeWindowSize());
        // 100 ms was at 100/320 of the window and stays there
        assertEquals(100 * MS - Math.round(100.0 / 320 * model.getTimeWindowSize()), model.getTimeWindowBegin());

        // Puts a window of 1000 * 1000 at the very end of the trace, then zooms out around max.
        // The window's end stays clamped at max.
        model.setTimeWindow(max - 1000 * 1000, 1000 * 1000);
        model.zoom(ProfilerModel.ZOOM_OUT_FACTOR, max);
        assertEquals(max, model.getTimeWindowBegin() + model.getTimeWindowSize());

        model.setTimeWindow(0, max);
        // Zooming in at 160 ms repeats until canZoom refuses. The size stops at
        // MIN_TIME_WINDOW_SIZE and 160 ms stays inside the window.
        while (model.canZoom(ProfilerModel.ZOOM_IN_FACTOR)) {
            model.zoom(ProfilerModel.ZOOM_IN_FACTOR, 160 * MS);
        }
        assertEquals(ProfilerModel.MIN_TIME_WINDOW_SIZE, model.getTimeWindowSize());
        assertTrue(model.getTimeWindowBegin() <= 160 * MS);
        assertTrue(160 * MS <= model.getTimeWindowBegin() + model.getTimeWindowSize());
    }

    @Test
    public void nextAndPreviousSpanByTimestampAndByDuration() {
        ProfilerModel model = liveModel();
        int row = rowOf(model, widthBinding(model.getData())); // spans of 4 ms then 6 ms
        // The 0-10 ms window holds neither width span.
        model.setTimeWindow(0, 10 * MS);

        // By timestamp, span 0 is the first, so it has no previous span.
        model.selectSpan(row, 0);
        assertFalse(model.hasPreviousSpan());
        assertTrue(model.hasNextSpan());
        model.moveToNextSpan();
        assertEquals(1, model.getSelectedSpanIndex());
        assertFalse(model.hasNextSpan());
        // the window moved to the span, centred on it
        assertEquals(98 * MS, model.getTimeWindowBegin());

        // In duration order the 6 ms span, index 1, comes first, so moving next reaches index 0,
        // the 4 ms span, and stops there.
        model.setTraverseMode(TraverseMode.BY_DURATION);
        assertFalse(model.hasPreviousSpan()); // the longest comes first
        model.moveToNextSpan();
        assertEquals(0, model.getSelectedSpanIndex());
        assertFalse(model.hasNextSpan());

        // Choosing another row clears the span selection to -1.
        model.getTypeTreeModel().setSelectedItemIndex(row - 1);
        assertEquals(-1, model.getSelectedSpanIndex());
        assertFalse(model.hasNextSpan());
    }

    @Test
    public void revealingARowExpandsItsAncestorsAndScrollsItIntoTheWindow() {
        TreeModel tree = new TreeModel();
        TreeItemModel row = null;
        for (int i = 0; i < 6; i++) { // a chain: each row is the child of the one before
            // Each new row takes the previous row as its parent.
            row = new TreeItemModel(tree, null, row);
            tree.addItemModel(row);
        }
        tree.setVisible(0, 2, 5, 2.0);

        tree.showSelectedLine(4);
        tree.setSelectedItemIndex(4);

        assertEquals(4, tree.getSelectedItemIndex());
        // Revealing row 4 expands rows 0-3 so that row 4 becomes visible, while row 4 itself stays
        // collapsed.
        assertTrue(tree.getItemModels().get(4).isVisible());
        assertFalse(tree.getItemModels().get(4).isExpanded());
        // the window of two lines now ends after the row
        assertEquals(3, tree.getVisibleIndexBegin());
    }

    @Test
    public void showIdleShowsTheIdleRow() {
        ProfilerModel model = new ProfilerModel();
        model.initializeFromTraceTree(TestUtil.sampleTrace());
        TreeItemModel idle = model.getTypeTreeModel().getItemModels()
                .get(rowOf(model, model.getData().getType(ProfilerSpanTypeId.IDLE)));
        // Expanding the parent is not enough to show the idle row while showIdle is off.
        idle.getParent().setExpanded(true);
        assertFalse(idle.isVisible());

        // Toggling showIdle shows the idle row and then hides it again.
        model.setShowIdle(true);
        assertTrue(idle.isVisible());
        model.setShowIdle(false);
        assertFalse(idle.isVisible());
    }

    @Test
    public void callStackHistoryFollowsCallersAndCallees() {
        ProfilerModel model = liveModel();
        CallStackModel stack = model.getCallStackModel();
        ProfilerSpanType binding = widthBinding(model.getData());
        // The first grandchild under HANDLING_SIGNAL, the handler that calls the width binding.
        ProfilerSpanType signal = model.getData().getType(ProfilerSpanTypeId.HANDLING_SIGNAL).getChildren().get(0)
                .getChildren().get(0);

        // A new call-stack event selects its type's row and reveals it, starting with an empty
        // history.
        stack.userSelectedNewCallStackEvent(binding.getEvent());
        assertSame(binding, model.getTypeTreeModel().getSelectedItemCustomData());
        assertTrue(model.getTypeTreeModel().getSelectedItemModel().isVisible());
        assertFalse(stack.hasPrevious() || stack.hasNext());

        // Moving to the caller leaves the binding as the next step.
        stack.selectCaller(signal.getEvent());
        assertSame(signal, model.getTypeTreeModel().getSelectedItemCustomData());
        assertTrue(stack.hasNext());
        assertFalse(stack.hasPrevious());

        stack.moveToNext();
        assertSame(binding, model.getTypeTreeModel().getSelectedItemCustomData());
        assertTrue(stack.hasPrevious());
        stack.moveToPrevious();
        // After stepping back, choosing the callee replaces the forward step, so only a previous
        // step remains.
        stack.selectCallee(binding.getEvent());
        assertSame(binding, model.getTypeTreeModel().getSelectedItemCustomData());
        assertTrue(stack.hasPrevious());
        assertFalse(stack.hasNext());

        // choosing a row in the tree starts a new stack
        model.getTypeTreeModel().setSelectedItemIndex(rowOf(model, signal));
        assertFalse(stack.hasPrevious() || stack.hasNext());
    }
}
