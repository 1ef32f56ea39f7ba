/*
 * Drives the profiler editor through the workbench UI. Each test opens a trace through the IDE's
 * file-store editor opening or through ProfilerEditorCreator, waits for the background load, and
 * then inspects the model or the SWT widgets. Widgets are found by the header text of a table's
 * first column or by a tool item's tooltip, and widget and workbench access is wrapped in
 * TestUtil.ui, which hands back the lambda's result. closeAll runs after every test, and
 * LaunchTest reuses it, so no editor or dialog carries over into the next test.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.editor;

import static com.brarovia.tad.tools.qml.profiler.ui.internal.TestUtil.ui;
import static com.brarovia.tad.tools.qml.profiler.ui.internal.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarovia.tad.tools.qml.profiler.ProfilerDebugTraceConnector;
import com.brarovia.tad.tools.qml.profiler.ui.internal.TestUtil;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerEvent;
import com.brarovia.tad.tools.qml.profiler.ui.internal.nls.Messages;

import java.io.File;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.EditorPart;
import org.junit.After;
import org.junit.Test;

/**
 * The profiler editor in the workbench.
 */
public class EditorTest {

    /**
     * Reads the active page again on each call instead of caching it, so it follows the workbench
     * state at the moment of the call.
     */
    private static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /**
     * Opens the file the way File > Open File... does.
     */
    static ProfilerEditor open(File file) {
        // Opening through an EFS file store means the file does not have to be in the workspace.
        // The cast throws ClassCastException if the editor chosen for a .qmltrace file is not a
        // ProfilerEditor.
        return ui(() -> (ProfilerEditor) IDE.openEditorOnFileStore(page(), EFS.getStore(file.toURI())));
    }

    static File sampleFile() throws Exception {
        // The project name "demo" is written into the file so that opensASavedTrace can check that
        // it survives the reload. The empty temp file is then written by saveToFile.
        ProfilerModel model = new ProfilerModel();
        model.setProjectName("demo");
        model.initializeFromTraceTree(TestUtil.sampleTrace());
        File file = TestUtil.tempFile(".qmltrace", "");
        model.saveToFile(file.getPath(), new NullProgressMonitor());
        return file;
    }

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void closeEditorsAndDialogs() {
        closeAll();
    }

    /**
     * Closes every editor and every dialog left open.
     */
    public static void closeAll() {
        ui(() -> {
            // The workbench window's own shell is kept, and every other shell, such as the load
            // error dialog, is closed.
            for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells()) {
                if (shell != PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()) {
                    shell.close();
                }
            }
            // Passing false closes the editors without a save prompt that would block the test.
            // The boolean is returned only because ui needs a value.
            return page().closeAllEditors(false);
        });
    }

    private static Table table(String firstColumn) {
        for (Table table : TestUtil.find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Table.class)) {
            // Tables without columns are skipped so that getColumn(0) cannot throw. The first
            // matching table in TestUtil.find order wins.
            if (table.getColumnCount() > 0 && table.getColumn(0).getText().equals(firstColumn)) {
                return table;
            }
        }
        // Fails the test with the missing header in the message instead of returning null.
        throw new AssertionError("no table " + firstColumn);
    }

    /**
     * The item with that tooltip in the active editor's toolbars.
     */
    public static ToolItem toolItem(String toolTip) {
        for (ToolBar bar : TestUtil.find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ToolBar.class)) {
            for (ToolItem item : bar.getItems()) {
                // Only visible toolbars count, so an item with the same tooltip in a hidden
                // toolbar is passed over.
                if (bar.isVisible() && toolTip.equals(item.getToolTipText())) {
                    return item;
                }
            }
        }
        throw new AssertionError("no tool item " + toolTip);
    }

    public static int spanCount(EditorPart editor) {
        // The cast assumes the part is a ProfilerEditor.
        return ui(() -> ((ProfilerEditor) editor).getModel().getData().getSpans().size());
    }

    private static void choose(Table table, int eventType, TableItem item) {
        Event event = new Event();
        event.item = item;
        // notifyListeners only runs the listeners with an event that carries just the item. It
        // does not change the table's own selection.
        table.notifyListeners(eventType, event);
    }

    private static boolean loadJobRunning() {
        // find(null) returns every job. A job whose name starts with the editor's profiling
        // message counts as a load still in progress.
        for (Job job : Job.getJobManager().find(null)) {
            if (job.getName().startsWith(Messages.ProfilerEditor_Profiling)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void opensASavedTrace() throws Exception {
        ProfilerEditor editor = open(sampleFile());

        // Loading runs in the background, so the test waits for data before asserting. 8 is the
        // span count of the sample trace after the save and reload.
        waitFor(() -> !editor.getModel().getData().isEmpty());
        assertEquals(8, editor.getModel().getData().getSpans().size());
        assertEquals("demo", editor.getModel().getProjectName());
    }

    @Test
    public void fileThatIsNoTraceLeavesTheEditorEmpty() throws Exception {
        ProfilerEditor editor = open(TestUtil.tempFile(".qmltrace", "no trace here"));

        // A bad file never produces data, so there is nothing to wait for except the load job
        // ending.
        waitFor(() -> !loadJobRunning());
        assertTrue(editor.getModel().getData().isEmpty());
        // the "could not load" error is shown
        waitFor(() -> PlatformUI.getWorkbench().getDisplay().getShells().length > 1);
    }

    @Test
    public void eventsTabStepsThroughCallersAndCallees() throws Exception {
        ProfilerEditor editor = open(sampleFile());
        waitFor(() -> !editor.getModel().getData().isEmpty());
        ui(() -> {
            TabFolder tabs = TestUtil.find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    TabFolder.class).get(0);
            tabs.setSelection(1);
            // setSelection alone sends no Selection event, so one is sent by hand to make the
            // editor react to the switch to the second tab.
            tabs.notifyListeners(SWT.Selection, new Event());
            return null;
        });
        // The toolbar items are looked up only after this, once the tab switch has been processed.
        TestUtil.settle();
        ToolItem back = ui(() -> toolItem(Messages.EventsToolbar_history_move_back));
        ToolItem forward = ui(() -> toolItem(Messages.EventsToolbar_history_move_forward));

        ui(() -> {
            Table events = table(Messages.ProfilerEventsView_Event);
            for (TableItem item : events.getItems()) {
                // Sends a Selection event for each event row whose first column starts with
                // "width".
                if (item.getText(0).startsWith("width")) {
                    choose(events, SWT.Selection, item);
                }
            }
            Table callers = table(Messages.ProfilerEventsView_Callers);
            // The selected binding has exactly one caller, the signal handler, whose second column
            // must read "2".
            assertEquals(1, callers.getItemCount());
            assertEquals("onClicked: doIt()", callers.getItem(0).getText(0));
            assertEquals("2", callers.getItem(0).getText(1));
            // DefaultSelection on the caller row moves the view to that caller and records the
            // step in the history.
            choose(callers, SWT.DefaultSelection, callers.getItem(0));
            return null;
        });
        TestUtil.settle();

        // After moving to the caller, the binding lies ahead in the history, so forward is enabled
        // and back is not. The call-stack model's string is the failure message.
        assertTrue(editor.getModel().getCallStackModel().toString(), ui(() -> forward.isEnabled()));
        assertFalse(ui(() -> back.isEnabled()));
        // The events table's selection now holds the caller row, and that row's data is its
        // ProfilerEvent.
        ProfilerEvent signal = ui(() -> (ProfilerEvent) table(Messages.ProfilerEventsView_Event).getSelection()[0]
                .getData());
        assertEquals("onClicked: doIt()", signal.getType().getName());

        ui(() -> {
            Table callees = table(Messages.ProfilerEventsView_Callees);
            choose(callees, SWT.DefaultSelection, callees.getItem(0));
            return null;
        });
        // Stepping on to a callee from the caller adds a step behind, so back becomes enabled.
        assertTrue(ui(() -> back.isEnabled()));
        assertTrue(editor.getModel().getCallStackModel().hasPrevious());
    }

    @Test
    public void editorCreatorOpensAnEditorForTheSession() throws Exception {
        ProfilerDebugTraceConnector connector = new ProfilerDebugTraceConnector("localhost", "");

        // The expected title "demo on dev (7)" shows how the first, second and fifth arguments
        // make up the editor title.
        new ProfilerEditorCreator().createEditor("demo", "dev", "localhost", connector, 7, false);

        waitFor(() -> page().getActiveEditor() instanceof ProfilerEditor);
        IEditorPart editor = ui(() -> page().getActiveEditor());
        assertEquals("demo on dev (7)", editor.getTitle());
        // The Start button is not pressed after creation.
        assertFalse(ui(() -> toolItem(Messages.ProfilerEditor_Tooltip_Start).getSelection()));
    }
}
