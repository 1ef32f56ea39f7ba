/*
 * Runs the timeline view on a real SWT shell over a ProfilerModel loaded from the sample trace.
 * Input is synthetic mouse events sent to the view, and assertions read back the draw2d figures
 * and the model's time window, selection and open editor. Each UI action runs through ui(...) and
 * is followed by settle() before the state is checked. openTimeline and close bracket every test,
 * and close also disposes the shell and closes any editors a test opened.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans;

import static com.brarovia.tad.tools.qml.profiler.ui.internal.TestUtil.MS;
import static com.brarovia.tad.tools.qml.profiler.ui.internal.TestUtil.settle;
import static com.brarovia.tad.tools.qml.profiler.ui.internal.TestUtil.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData.DetailType;
import com.brarovia.tad.tools.qml.profiler.ProfilerTraceSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.TestUtil;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeItemModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanTypeId;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.AbstractPreviewFigure;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.DragAndDropFigure;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.TreeItemFigure;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The timeline control on a shell, driven with the mouse as a user drives it.
 */
public class SpanViewTest {

    private Shell shell;
    private ProfilerModel model;
    private ProfilerSpanView view;

    @Before
    public void openTimeline() throws Exception {
        TestUtil.project("demo", "assets/main.qml", "", "assets/720x720/main.qml", "Item {\n    width: 5\n}\n");
        ui(() -> {
            shell = new Shell(Display.getDefault());
            shell.setLayout(new FillLayout());
            shell.setSize(1000, 500);
            model = new ProfilerModel();
            model.setProjectName("demo");
            view = new ProfilerSpanView(shell, model);
            shell.open();
            ProfilerTraceSpan trace = TestUtil.sampleTrace();
            // This zero-length painting span carries the UIA selector as JSON, which later makes a
            // double-click open the 720x720 copy of main.qml.
            TestUtil.span(trace, DetailType.Painting, 12 * MS, 0, "", 0, "{\"uiaSelector\":\"720x720\"}");
            model.initializeFromTraceTree(trace);
            return null;
        });
        settle();
    }

    @After
    public void close() {
        ui(() -> {
            shell.dispose();
            // closeAllEditors(false) closes without saving. Its boolean result is returned only
            // because ui(...) takes a value-returning lambda.
            return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
        });
    }

    /**
     * Only direct children of the view's root figure are scanned. With visibleOnly true, hidden
     * figures are skipped.
     */
    private List<IFigure> children(Class<?> type, boolean visibleOnly) {
        List<IFigure> result = new ArrayList<IFigure>();
        for (Object child : view.figure.getChildren()) {
            if (type.isInstance(child) && (!visibleOnly || ((IFigure) child).isVisible())) {
                result.add((IFigure) child);
            }
        }
        return result;
    }

    private Rectangle bounds(Class<?> type) {
        // Hidden figures count here too. The first match's bounds are copied so that later layout
        // changes cannot alter the returned rectangle.
        return children(type, false).get(0).getBounds().getCopy();
    }

    /**
     * The visible span figures whose top is at y.
     */
    private int spansInRowAt(int y) {
        int count = 0;
        for (IFigure span : children(SpanFigure.class, true)) {
            // Rows are told apart by the exact top coordinate, so a span counts only if its y
            // equals the row's y.
            count += span.getBounds().y == y ? 1 : 0;
        }
        return count;
    }

    private void mouse(int type, int x, int y, int stateMask, int count) {
        ui(() -> {
            Event event = new Event();
            event.x = x;
            event.y = y;
            // Button 1 is set for presses, releases and double-clicks, and button 0 for moves and
            // the wheel. The count field serves as the click count or wheel amount.
            event.button = type == SWT.MouseMove || type == SWT.MouseWheel ? 0 : 1;
            event.stateMask = stateMask;
            event.count = count;
            // The event goes straight to the view's listeners, bypassing the OS event queue.
            view.notifyListeners(type, event);
            return null;
        });
        settle();
    }

    @Test
    public void rowsAndSpansFollowTheTree() {
        // rows: frame rendering, image loading, QML engine; the collapsed engine row (third, y 61)
        // carries the spans of every type below it
        assertEquals(3, (int) ui(() -> children(TreeItemFigure.class, true).size()));
        // All six engine-thread spans appear on the collapsed engine row.
        assertEquals(6, (int) ui(() -> spansInRowAt(61)));

        ui(() -> {
            TreeItemModel engine = model.getTypeTreeModel().getItemModels().stream().filter(
                    i -> i.getCustomData() == model.getData().getType(ProfilerSpanTypeId.QML_ENGINE_THREAD))
                    .findFirst().get();
            // Expanding the engine item should add its descendant rows and move its spans down
            // onto them.
            engine.setExpanded(true);
            return null;
        });
        settle();

        // Expanding turns three visible rows into seven.
        assertEquals(7, (int) ui(() -> children(TreeItemFigure.class, true).size()));
        assertEquals(0, (int) ui(() -> spansInRowAt(61)));
        // The binding row holds three spans, matching the three bindings in the sample trace.
        assertEquals(3, (int) ui(() -> spansInRowAt(121))); // the binding row
    }

    @Test
    public void wheelZoomsAndDragScrolls() {
        long max = model.getMaxTimestamp();
        Rectangle items = ui(() -> bounds(DragAndDropFigure.class));
        // The pointer sits in the middle of the items area, so zooming around it should keep the
        // window centred.
        int x = items.x + items.width / 2;

        mouse(SWT.MouseWheel, x, 100, 0, 3);
        // This wheel event, with count 3, is expected to shrink the window once, to max ×
        // ZOOM_IN_FACTOR.
        assertEquals(Math.round(max * ProfilerModel.ZOOM_IN_FACTOR), model.getTimeWindowSize());
        // the time under the pointer stays: half of what the window lost lies before it
        assertEquals((max - model.getTimeWindowSize()) / 2, model.getTimeWindowBegin(), MS);

        long begin = model.getTimeWindowBegin();
        // One screen point of the items area spans nsPerPoint nanoseconds of the current window,
        // which converts a pixel drag into time.
        double nsPerPoint = (double) model.getTimeWindowSize() / items.width;
        mouse(SWT.MouseDown, x, 300, 0, 1);
        mouse(SWT.MouseMove, x - 20, 300, SWT.BUTTON1, 0);
        mouse(SWT.MouseUp, x - 20, 300, SWT.BUTTON1, 1);
        // Dragging the content 20 points left moves the window 20 points' worth of time later,
        // with a tolerance of one point.
        assertEquals(begin + 20 * nsPerPoint, model.getTimeWindowBegin(), nsPerPoint);
    }

    @Test
    public void previewClickOutsideTheThumbCentresTheWindowAndTheThumbDragsLeft() {
        ui(() -> {
            // A 32 ms window starting at 0 leaves the thumb at the left edge, so a click at the
            // preview's centre lands outside it.
            model.setTimeWindow(0, 32 * MS);
            return null;
        });
        settle();
        Rectangle preview = ui(() -> bounds(AbstractPreviewFigure.class));
        int x = preview.x + preview.width / 2;
        int y = preview.y + preview.height / 2;

        mouse(SWT.MouseDown, x, y, 0, 1);
        mouse(SWT.MouseUp, x, y, 0, 1);

        // A preview point covers the whole trace's time divided by the preview width, so this is
        // the tolerance for positions set in the preview.
        double nsPerPoint = (double) model.getMaxTimestamp() / preview.width;
        long begin = model.getTimeWindowBegin();
        // Centring the 32 ms window puts its start 16 ms before the trace midpoint.
        assertEquals(model.getMaxTimestamp() / 2 - 16 * MS, begin, nsPerPoint);

        // the thumb is now centred under the pointer: press inside it and drag it to the left
        mouse(SWT.MouseDown, x, y, 0, 1);
        mouse(SWT.MouseMove, x - 10, y, SWT.BUTTON1, 0);
        mouse(SWT.MouseUp, x - 10, y, SWT.BUTTON1, 1);
        // Unlike dragging the timeline content, dragging the thumb 10 points left moves the window
        // start 10 preview points earlier.
        assertEquals(begin - 10 * nsPerPoint, model.getTimeWindowBegin(), nsPerPoint);
    }

    @Test
    public void pressOnASpanSelectsItAndDoubleClickOpensItsSource() {
        // the first binding span of the engine row: 92-96 ms, after the signal handler at 90 ms
        Rectangle span = ui(() -> {
            for (IFigure figure : children(SpanFigure.class, true)) {
                if (((SpanFigure) figure).getSpan().getDetailedEventType() == DetailType.Binding) {
                    return figure.getBounds().getCopy();
                }
            }
            return null;
        });
        // The press lands at the span's horizontal centre, 5 points below its top, so it hits the
        // span and not the row's edge.
        mouse(SWT.MouseDown, span.x + span.width / 2, span.y + 5, 0, 1);
        mouse(SWT.MouseUp, span.x + span.width / 2, span.y + 5, 0, 1);

        assertTrue(model.getSelectedSpanIndex() >= 0);
        // The span lies on the collapsed engine row, so selecting it selects the engine thread
        // type in the type tree.
        assertEquals(model.getData().getType(ProfilerSpanTypeId.QML_ENGINE_THREAD),
                model.getTypeTreeModel().getSelectedItemCustomData());

        // The double-click carries count 2 and should open the span's source file in a text
        // editor.
        mouse(SWT.MouseDoubleClick, span.x + span.width / 2, span.y + 5, 0, 2);
        IEditorPart editor = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .getActiveEditor());
        assertTrue(editor instanceof ITextEditor);
        // the selector's folder comes first
        assertEquals("assets/720x720/main.qml",
                ((IFileEditorInput) editor.getEditorInput()).getFile().getProjectRelativePath().toString());
        // line 2 starts after "Item {\n"
        ITextEditor text = (ITextEditor) editor;
        String document = ui(() -> text.getDocumentProvider().getDocument(text.getEditorInput()).get());
        assertEquals(document, 7, (int) ui(() -> ((ITextSelection) text.getSelectionProvider()
                .getSelection()).getOffset()));
    }
}
