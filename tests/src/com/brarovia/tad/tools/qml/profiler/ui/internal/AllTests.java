package com.brarovia.tad.tools.qml.profiler.ui.internal;

import com.brarovia.tad.tools.qml.profiler.ui.internal.editor.EditorTest;
import com.brarovia.tad.tools.qml.profiler.ui.internal.launchtab.LaunchTest;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.DummyDataTest;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModelTest;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ReaderWriterTest;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.TranslatorTest;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans.SpanViewTest;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the tests once the workbench is up (org.eclipse.ui.startup), prints
 * "tests: N passed, N failed" and ends the IDE with a non-zero status on any failure. In
 * dummy-data mode only the tests of that mode run.
 */
public class AllTests implements IStartup {

    @Override
    public void earlyStartup() {
        int status = 1;
        try {
            Class<?>[] classes = ProfilerUIPlugin.CSPROFILER_DUMMY_DATA ? new Class<?>[] { DummyDataTest.class }
                    : new Class<?>[] { TranslatorTest.class, ReaderWriterTest.class, ProfilerModelTest.class,
                            DummyDataTest.class, SpanViewTest.class, EditorTest.class, LaunchTest.class };
            Result result = new JUnitCore().run(classes);
            for (Failure failure : result.getFailures()) {
                System.out.println("FAILED " + failure.getTestHeader());
                System.out.println(failure.getTrace());
            }
            int failed = result.getFailureCount();
            System.out.println();
            System.out.println("tests: " + (result.getRunCount() - failed - result.getAssumptionFailureCount()) + " passed, "
                    + failed + " failed");
            status = failed == 0 ? 0 : 1;
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        } finally {
            System.out.flush();
            // Halted on the UI thread: halting while the UI thread waits inside Xlib can deadlock the
            // JVM's exit.
            final int exitStatus = status;
            Display.getDefault().syncExec(() -> Runtime.getRuntime().halt(exitStatus));
        }
    }
}
