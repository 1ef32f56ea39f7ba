/*
 * Checks how ProfilerData turns a raw ProfilerTraceSpan tree into a type hierarchy, spans and
 * statistics. Types are grouped by thread, and QML types are further grouped by file, with one
 * child type per distinct binding, signal or file. The tests also cover dropping spans that cannot
 * be placed, the optional removal of the leading idle span, caller/callee bookkeeping with
 * duration statistics, and resolving asset URLs through the UIA selector folder.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model.data;

import static com.brarovia.tad.tools.qml.profiler.ui.internal.TestUtil.MS;
import static com.brarovia.tad.tools.qml.profiler.ui.internal.TestUtil.span;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData.DetailType;
import com.brarovia.tad.tools.qml.profiler.ProfilerTraceSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.TestUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Translating a raw trace tree into ProfilerData.
 */
public class TranslatorTest {

    /**
     * Turns a list of types into their display names so whole child lists can be compared in one
     * assertion.
     */
    private static List<String> names(List<ProfilerSpanType> types) {
        List<String> names = new ArrayList<String>();
        for (ProfilerSpanType type : types) {
            names.add(type.getName());
        }
        return names;
    }

    @Test
    public void typesArePerThreadAndPerFileGroup() {
        ProfilerData data = new ProfilerData(TestUtil.sampleTrace(), true, "demo", "");

        assertEquals(2, data.getType(ProfilerSpanTypeId.FRAME_RENDERING).getSpanCount());
        ProfilerSpanType engine = data.getType(ProfilerSpanTypeId.QML_ENGINE_THREAD);
        // every QML span reaches its thread's type: signal, 3 bindings, creating, compiling
        assertEquals(6, engine.getSpanCount());
        // Under BINDING the children are per-file groups, expected in this order. The test below
        // relies on main.qml being at index 1.
        assertEquals(List.of("Other.qml", "main.qml"), names(data.getType(ProfilerSpanTypeId.BINDING).getChildren()));
        ProfilerSpanType bindingGroup = data.getType(ProfilerSpanTypeId.BINDING).getChildren().get(1);
        ProfilerSpanType binding = bindingGroup.getChildren().get(0);
        // The binding type's name comes from the function text: the name after "$" followed by the
        // body. For example, "(function $y() { return 2 })" becomes "y:  { return 2 }".
        assertEquals("width:  { return 5 }", binding.getName());
        assertEquals(2, binding.getSpanCount());
        // However deep a binding type sits, its static type is the top-level BINDING type.
        assertEquals(data.getType(ProfilerSpanTypeId.BINDING), binding.getStaticType());
        assertEquals(List.of("onClicked: doIt()"),
                names(data.getType(ProfilerSpanTypeId.HANDLING_SIGNAL).getChildren().get(0).getChildren()));
        assertEquals(List.of("main.qml"), names(data.getType(ProfilerSpanTypeId.CREATING).getChildren()));
        assertEquals(List.of("main.qml"), names(data.getType(ProfilerSpanTypeId.COMPILING).getChildren()));
    }

    @Test
    public void firstIdleSpanIsStrippedOnlyWhenAsked() {
        ProfilerData live = new ProfilerData(TestUtil.sampleTrace(), true, "demo", "");
        // With stripping on, the idle count is zero, and the timeline is shifted so the first
        // remaining span starts at 0.
        assertEquals(0, live.getType(ProfilerSpanTypeId.IDLE).getSpanCount());
        // the offset is taken from the first span left, the frame at 10 ms
        assertEquals(0, live.getSpans().get(0).getStartTimestamp());
        assertEquals(320 * MS, live.getMaxTimestamp());

        ProfilerData file = new ProfilerData(TestUtil.sampleTrace(), false, "demo", "");
        // Without stripping, the idle span is kept and counted under IDLE.
        assertEquals(1, file.getType(ProfilerSpanTypeId.IDLE).getSpanCount());
        // idle spans stop at their own type: the thread holds the two frames only
        assertEquals(2, file.getType(ProfilerSpanTypeId.FRAME_RENDERING_THREAD).getSpanCount());
    }

    @Test
    public void skippedSpansLeaveTheirChildrenAsRoots() {
        ProfilerTraceSpan root = new ProfilerTraceSpan(DetailType.Invalid);
        // The pixmap span is not kept, but its binding child is expected to survive as a root.
        ProfilerTraceSpan pixmap = span(root, DetailType.PixmapLoadingFinished, 0, 10 * MS, "a.png", 0, "");
        span(pixmap, DetailType.Binding, 1 * MS, 0, "asset:///main.qml", 4, "(function $x() { return 1 })");
        // An Invalid span is skipped the same way, so its compiling child becomes a root.
        ProfilerTraceSpan invalid = span(root, DetailType.Invalid, 20 * MS, 5 * MS, "", 0, "");
        span(invalid, DetailType.Compiling, 21 * MS, 2 * MS, "", 0, "asset:///A.qml");
        // a binding without location is dropped with its subtree
        ProfilerTraceSpan noLocation = span(root, DetailType.Binding, 30 * MS, 1 * MS, "", 0, "x");
        span(noLocation, DetailType.Compiling, 30 * MS, 1 * MS, "", 0, "asset:///B.qml");

        ProfilerData data = new ProfilerData(root, false, "demo", "");

        // Two spans remain, the binding and the compiling from A.qml. Both are roots because their
        // parents were skipped.
        assertEquals(2, data.getSpans().size());
        assertEquals(2, data.getRootSpans().size());
        ProfilerSpan binding = data.getRootSpans().get(0);
        assertNull(binding.getParent());
        // a zero duration is raised to 1 ms
        assertEquals(1 * MS, binding.getDuration());
        assertEquals(List.of("A.qml"), names(data.getType(ProfilerSpanTypeId.COMPILING).getChildren()));
    }

    @Test
    public void callersCalleesAndStatistics() {
        ProfilerData data = new ProfilerData(TestUtil.sampleTrace(), true, "demo", "");
        // The signal handler type is the first child of the first HANDLING_SIGNAL group. The
        // binding is the first type in the main.qml group, index 1 under BINDING.
        ProfilerSpanType signal = data.getType(ProfilerSpanTypeId.HANDLING_SIGNAL).getChildren().get(0).getChildren().get(0);
        ProfilerSpanType binding = data.getType(ProfilerSpanTypeId.BINDING).getChildren().get(1).getChildren().get(0);

        assertEquals(1, data.getCalleesFor(signal.getEvent()).size());
        ProfilerData.Call call = data.getCalleesFor(signal.getEvent()).iterator().next();
        assertEquals(binding.getEvent(), call.getCallee());
        // The signal handler called the same binding twice, so both calls collapse into one Call
        // entry. Its total time, 4 + 6 = 10 ms, is the sum of the callee's durations.
        assertEquals(2, call.getCalls());
        assertEquals(10 * MS, call.getTotalTime());
        // Caller and callee views share the same Call objects, so the binding's callers equal the
        // signal's callees.
        assertEquals(data.getCallersFor(binding.getEvent()), data.getCalleesFor(signal.getEvent()));
        assertTrue(data.getCallersFor(signal.getEvent()).isEmpty());
        assertTrue(signal.getEvent().getCallees().contains(binding.getEvent()));

        // binding durations 4 and 6 ms
        assertEquals(4 * MS, binding.getMinDuration());
        assertEquals(6 * MS, binding.getMaxDuration());
        assertEquals(5 * MS, binding.getMeanDuration());
        assertEquals(5 * MS, binding.getMedianDuration());
        // the thread type counts 4, 6, 2, 20, 30 and 10 ms: median of the sorted middle pair
        ProfilerSpanType engine = data.getType(ProfilerSpanTypeId.QML_ENGINE_THREAD);
        // Sorted, the durations are 2, 4, 6, 10, 20, 30 ms, and the median is (6 + 10) / 2 = 8 ms.
        assertEquals(8 * MS, engine.getMedianDuration());
        // relative to the first frame the bindings run 92-96 and 100-106 ms; windows include their ends
        assertEquals(List.of(0), binding.getSpansForWindow(96 * MS, 3 * MS));
        // The window 97 to 99 ms falls between the first binding's end at 96 and the second's
        // start at 100, so nothing matches.
        assertEquals(List.of(), binding.getSpansForWindow(97 * MS, 2 * MS));
    }

    @Test
    public void assetUrlsResolveThroughTheUiaSelector() throws Exception {
        // The project holds main.qml both at the asset root and under the 720x720 selector folder,
        // so resolution can be told apart by the path.
        TestUtil.project("demo", "assets/main.qml", "a\nb\n", "assets/720x720/main.qml", "a\nb\n");
        ProfilerTraceSpan root = new ProfilerTraceSpan(DetailType.Invalid);
        span(root, DetailType.Binding, 0, MS, "asset:///main.qml", 2, "(function $y() { return 2 })");
        span(root, DetailType.Creating, MS, MS, "", 0, "asset:///main.qml");

        // The same tree is translated twice: once without a selector and once with "720x720".
        ProfilerData plain = new ProfilerData(root, false, "demo", "");
        ProfilerData selected = new ProfilerData(root, false, "demo", "720x720");

        // Without a selector the asset URL is kept as written, followed by ":2" for the line and
        // the binding name.
        assertEquals("asset:///main.qml:2\ny:  { return 2 }",
                plain.getType(ProfilerSpanTypeId.BINDING).getChildren().get(0).getChildren().get(0).getDescription());
        // With the selector, the URL resolves to the project path inside the selector's folder.
        assertEquals("assets/720x720/main.qml:2\ny:  { return 2 }",
                selected.getType(ProfilerSpanTypeId.BINDING).getChildren().get(0).getChildren().get(0).getDescription());
        assertEquals("assets/720x720/main.qml",
                selected.getType(ProfilerSpanTypeId.CREATING).getChildren().get(0).getDescription());
    }
}
