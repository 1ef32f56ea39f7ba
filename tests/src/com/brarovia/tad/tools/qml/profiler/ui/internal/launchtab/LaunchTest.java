/*
 * Runs the QML profiler launch configuration type end to end. configuration builds a working copy
 * for project "demo" on host "localhost" with a fresh temporary recording file, and launch saves
 * and runs it in run mode, then waits for the profiler editor that the launch opened. The tests
 * follow collection through the editor's span count and through the Start tool item's text,
 * selection and enabled state, covering profiling from start, starting by button, an unlisted host
 * and an unreadable recording. The last test builds ProfilerLaunchTab in a throwaway shell and
 * checks that its checkbox is written back to ATTR_PROFILE_FROM_START.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.launchtab;

import static com.brarovia.tad.tools.qml.profiler.ui.internal.TestUtil.ui;
import static com.brarovia.tad.tools.qml.profiler.ui.internal.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarovia.tad.tools.qml.profiler.ProfilerDebugTraceConnector.SubscriberStatus;
import com.brarovia.tad.tools.qml.profiler.ProfilerLaunchDelegate;
import com.brarovia.tad.tools.qml.profiler.ui.internal.TestUtil;
import com.brarovia.tad.tools.qml.profiler.ui.internal.editor.EditorTest;
import com.brarovia.tad.tools.qml.profiler.ui.internal.editor.ProfilerEditorInput;
import com.brarovia.tad.tools.qml.profiler.ui.internal.nls.Messages;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.TimeUtils;
import com.qnx.tools.ide.bbt.debug.ui.internal.launch.BBTMainTab;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;
import org.junit.After;
import org.junit.Test;

/**
 * Launching a QML profiler configuration against the stand-in device, and the profiler tab.
 */
public class LaunchTest {

    /**
     * Three lines give three spans, which is why the launch tests wait for a span count of 3. The
     * indented binding line's 22000000 and 4000000 fall inside the handler's 20000000 plus
     * 10000000.
     */
    private static final String RECORDING = "# a frame, then a signal handler calling a binding\n"
            + "Painting|0|16000000||0|{\"type\":\"frame\"}\n"
            + "HandlingSignal|20000000|10000000|asset:///main.qml|3|clicked():doIt()\n"
            + "  Binding|22000000|4000000|asset:///main.qml|2|(function $width() { return 5 })\n";

    private static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    private static ILaunchConfigurationWorkingCopy configuration(String name) throws Exception {
        ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
        ILaunchConfigurationWorkingCopy copy = manager
                .getLaunchConfigurationType("com.brarovia.tad.tools.qml.profiler.ui.launchConfigurationType")
                .newInstance(null, name);
        copy.setAttribute(BBTMainTab.ATTR_PROJECT_NAME, "demo");
        copy.setAttribute(BBTMainTab.ATTR_TARGET_HOST, "localhost");
        // Each call writes its own temporary recording file.
        copy.setAttribute(BBTMainTab.ATTR_RECORDING, TestUtil.tempFile(".rec", RECORDING).getPath());
        return copy;
    }

    /**
     * Launches the configuration and returns the profiler editor the launch opened.
     */
    private static EditorPart launch(boolean profileFromStart, String name) throws Exception {
        ILaunchConfigurationWorkingCopy copy = configuration(name);
        copy.setAttribute(ProfilerLaunchDelegate.ATTR_PROFILE_FROM_START, profileFromStart);
        ILaunchConfiguration configuration = copy.doSave();
        // doSave returns the stored configuration, and only that is launched.
        configuration.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());
        // The editor may not be active yet when launch returns, so the test polls until the active
        // editor has a ProfilerEditorInput.
        waitFor(() -> page().getActiveEditor() != null
                && page().getActiveEditor().getEditorInput() instanceof ProfilerEditorInput);
        return (EditorPart) ui(() -> page().getActiveEditor());
    }

    @After
    public void closeEditors() {
        // Reuses the editor tests' cleanup, which also closes dialogs.
        EditorTest.closeAll();
    }

    @Test
    public void launchWithProfileFromStartCollectsTheRecording() throws Exception {
        EditorPart editor = launch(true, "from-start");

        waitFor(() -> EditorTest.spanCount(editor) == 3);
        // The prefix "demo on localhost (" is 4+4+9+2 = 19 characters. Only the prefix is compared
        // because the number after it varies.
        assertEquals("demo on localhost (", editor.getTitle().substring(0, 19));
        // The collection ended by itself: the elapsed time is cleared and the button released.
        waitFor(() -> {
            ToolItem start = EditorTest.toolItem(Messages.ProfilerEditor_Tooltip_Start);
            // Collection that finished on its own leaves the button with empty text, not pressed,
            // and still enabled for another run.
            return start.getText().isEmpty() && !start.getSelection() && start.getEnabled();
        });
    }

    @Test
    public void hostThatNoTargetListsStillCountsTheElapsedTime() throws Exception {
        ILaunchConfigurationWorkingCopy copy = configuration("unlisted");
        copy.setAttribute(BBTMainTab.ATTR_TARGET_HOST, "unlisted");
        copy.setAttribute(BBTMainTab.ATTR_RECORDING,
                TestUtil.tempFile(".rec", "Painting|2000000000|16000000||0|{\"type\":\"frame\"}\n").getPath());
        copy.doSave().launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());

        // The expected button text is the elapsed-time message for 1000000000 formatted at second
        // precision.
        String oneSecond = String.format(Messages.ProfilerEditor_Elapsed_Time,
                TimeUtils.getTimestampAsStringWithPrecision(1000000000L, TimeUtils.TimestampPrecision.SEC));
        // Passes only once the Start item shows exactly that one-second text.
        waitFor(() -> page().getActiveEditor() != null
                && EditorTest.toolItem(Messages.ProfilerEditor_Tooltip_Start).getText().equals(oneSecond));
    }

    @Test
    public void withoutProfileFromStartTheStartButtonStartsCollecting() throws Exception {
        EditorPart editor = launch(false, "by-button");
        // A fixed pause gives the connector time to connect. No spans may arrive before Start is
        // pressed.
        Thread.sleep(500);
        ProfilerEditorInput input = (ProfilerEditorInput) editor.getEditorInput();
        assertEquals(SubscriberStatus.Connected, input.getConnector().getSubscriberStatus());
        assertEquals(0, EditorTest.spanCount(editor));

        ui(() -> {
            ToolItem start = EditorTest.toolItem(Messages.ProfilerEditor_Tooltip_Start);
            assertTrue(start.isEnabled());
            start.setSelection(true);
            // As with the tab switch, setSelection sends no event, so the Selection event is sent
            // by hand to start collecting.
            start.notifyListeners(SWT.Selection, new Event());
            return null;
        });

        waitFor(() -> EditorTest.spanCount(editor) == 3);
        // Once all three spans are in, the connector reports that collecting is complete.
        assertEquals(SubscriberStatus.CollectingComplete, input.getConnector().getSubscriberStatus());
    }

    @Test
    public void unreadableRecordingDisablesTheStartButton() throws Exception {
        ILaunchConfigurationWorkingCopy copy = configuration("lost");
        // A recording path that cannot be read.
        copy.setAttribute(BBTMainTab.ATTR_RECORDING, "/nonexistent/recording");
        copy.doSave().launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());

        // The test waits until the Start item is disabled, then checks that no spans were
        // collected.
        waitFor(() -> page().getActiveEditor() != null && !EditorTest.toolItem(Messages.ProfilerEditor_Tooltip_Start)
                .getEnabled());
        assertEquals(0, EditorTest.spanCount((EditorPart) ui(() -> page().getActiveEditor())));
    }

    @Test
    public void profilerTabStoresProfileFromStart() throws Exception {
        ILaunchConfigurationWorkingCopy copy = configuration("tab");
        copy.setAttribute(ProfilerLaunchDelegate.ATTR_PROFILE_FROM_START, false);

        boolean stored = ui(() -> {
            // The tab gets its own shell, which the finally block disposes even when an assertion
            // fails.
            Shell shell = new Shell(Display.getDefault());
            try {
                ProfilerLaunchTab tab = new ProfilerLaunchTab();
                tab.createControl(shell);
                tab.initializeFrom(copy);
                Button checkbox = TestUtil.find(shell, Button.class).stream()
                        .filter(b -> (b.getStyle() & SWT.CHECK) != 0).findFirst().get();
                assertFalse(checkbox.getSelection());
                // Some label must show the port message formatted with 8000.
                assertTrue(TestUtil.find(shell, org.eclipse.swt.widgets.Label.class).stream()
                        .anyMatch(l -> l.getText().equals(String.format(Messages.ProfilerLaunchTab_Profiler_port_is, 8000))));
                checkbox.setSelection(true);
                checkbox.notifyListeners(SWT.Selection, new Event());
                // performApply writes the checkbox state into the copy. The default false means a
                // missing attribute fails the assertion.
                tab.performApply(copy);
                return copy.getAttribute(ProfilerLaunchDelegate.ATTR_PROFILE_FROM_START, false);
            } finally {
                shell.dispose();
            }
        });

        assertTrue(stored);
    }
}
