/*
 * Helpers for tests that must run work on the SWT UI thread, wait for UI state, and build inputs
 * such as a fixed trace tree, workspace projects with files, temp files and widget searches. ui()
 * carries everything else: settle() and waitFor() both go through it, so event dispatch and
 * conditions always run on the Display's thread while the calling test thread blocks.
 * sampleTrace() builds its tree through span(), which relies on the ProfilerTraceSpan constructor
 * attaching each span to its parent. All trace times are in nanoseconds, and MS converts from
 * milliseconds.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal;

import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData.DetailType;
import com.brarovia.tad.tools.qml.profiler.ProfilerTraceSpan;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Helpers of the tests: running on the UI thread, waiting, and the inputs the tests build.
 */
public final class TestUtil {

    /**
     * One millisecond in nanoseconds, the unit of ProfilerTraceSpan times; for example, 16 * MS is
     * 16,000,000 ns.
     */
    public static final long MS = 1000000L;

    private TestUtil() {
    }

    /**
     * Runs the code on the UI thread and returns its result; its exceptions are thrown here.
     */
    public static <T> T ui(final Callable<T> code) {
        // syncExec takes a Runnable, which can neither return a value nor throw a checked
        // exception, so the result and any throwable are carried out through these holders and
        // handled on the calling thread after syncExec returns.
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    result.set(code.call());
                } catch (Throwable t) {
                    error.set(t);
                }
            }
        });
        // Unchecked throwables are rethrown unchanged so JUnit reports the original type; a
        // checked one, such as an Exception from Callable.call, is wrapped because ui() declares
        // none.
        if (error.get() instanceof RuntimeException) {
            throw (RuntimeException) error.get();
        }
        if (error.get() instanceof Error) {
            throw (Error) error.get();
        }
        if (error.get() != null) {
            throw new RuntimeException(error.get());
        }
        return result.get();
    }

    /**
     * Runs the UI work that is pending (layout, paint, queued events).
     */
    public static void settle() {
        // readAndDispatch returns false once no event is waiting, so the loop ends when the queue
        // is empty. It must be called on the UI thread, which is why it goes through ui().
        ui(() -> {
            while (Display.getDefault().readAndDispatch()) {
                // run the pending work
            }
            return null;
        });
    }

    /**
     * Waits up to ten seconds for the condition, checked on the UI thread.
     */
    public static void waitFor(Callable<Boolean> condition) throws InterruptedException {
        // The deadline is checked only after a false result, so the condition is always evaluated
        // at least once. With the 50 ms sleep, it is tried about 200 times before the
        // AssertionError. A condition that throws stops the wait at once, through ui().
        long end = System.currentTimeMillis() + 10000;
        while (!ui(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            // The sleep runs on the test thread, so the UI thread stays free to process the events
            // the condition waits on.
            Thread.sleep(50);
        }
    }

    public static ProfilerTraceSpan span(ProfilerTraceSpan parent, DetailType type, long start, long duration,
            String location, int line, String details) {
        // The constructor adds the new span to the parent's children, so callers keep the return
        // value only when they hang children on it. A null parent gives a detached root.
        ProfilerTraceSpan span = new ProfilerTraceSpan(type, parent);
        span.setStartTimeNs(start);
        span.setDurationNs(duration);
        span.setLocationData(location);
        span.setLocationLine(line);
        span.setDetailData(details);
        return span;
    }

    /**
     * A trace of the project "demo": an idle span first, two frames, a signal handler calling a
     * binding twice, a binding of another file, and a component creation with its compilation.
     */
    public static ProfilerTraceSpan sampleTrace() {
        // The root is an Invalid span with zero start and duration, the same shape
        // ProfilerDebugTraceConnector.getSpans returns. Children lie inside their parents: the
        // signal spans 100 to 120 ms and holds bindings at 102 to 106 and 110 to 116 ms, and
        // creation spans 300 to 330 ms and holds compilation at 305 to 315 ms. The two bindings
        // differ only in time.
        ProfilerTraceSpan root = new ProfilerTraceSpan(DetailType.Invalid);
        span(root, DetailType.Painting, 0, 5 * MS, "", 0, "{\"type\":\"idle\"}");
        span(root, DetailType.Painting, 10 * MS, 16 * MS, "", 0, "{\"type\":\"frame\"}");
        span(root, DetailType.Painting, 40 * MS, 16 * MS, "", 0, "{\"type\":\"frame\"}");
        ProfilerTraceSpan signal = span(root, DetailType.HandlingSignal, 100 * MS, 20 * MS, "asset:///main.qml", 3,
                "clicked():doIt()");
        span(signal, DetailType.Binding, 102 * MS, 4 * MS, "asset:///main.qml", 2,
                "(function $width() { return 5 })");
        span(signal, DetailType.Binding, 110 * MS, 6 * MS, "asset:///main.qml", 2,
                "(function $width() { return 5 })");
        span(root, DetailType.Binding, 200 * MS, 2 * MS, "asset:///Other.qml", 1, "(function $text() { return 1 })");
        ProfilerTraceSpan creating = span(root, DetailType.Creating, 300 * MS, 30 * MS, "", 0, "asset:///main.qml");
        span(creating, DetailType.Compiling, 305 * MS, 10 * MS, "", 0, "asset:///main.qml");
        return root;
    }

    /**
     * An open workspace project with the given files (path, text pairs).
     */
    public static IProject project(String name, String... files) throws CoreException {
        // getProject returns a handle whether or not the project exists, so an existing project is
        // reused and a repeated call overwrites the same files. The files arguments are taken in
        // pairs, so an odd count fails on files[i + 1].
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (!project.exists()) {
            project.create(null);
        }
        project.open(null);
        for (int i = 0; i < files.length; i += 2) {
            IFile file = project.getFile(files[i]);
            createFolders(file.getParent());
            byte[] bytes = files[i + 1].getBytes(StandardCharsets.UTF_8);
            if (file.exists()) {
                file.setContents(new ByteArrayInputStream(bytes), true, false, null);
            } else {
                file.create(new ByteArrayInputStream(bytes), true, null);
            }
        }
        return project;
    }

    private static void createFolders(IContainer container) throws CoreException {
        // The recursion creates the outermost missing folder first, because a folder cannot be
        // created under a missing parent. It stops at the project, which is not an IFolder.
        if (container instanceof IFolder && !container.exists()) {
            createFolders(container.getParent());
            ((IFolder) container).create(true, true, null);
        }
    }

    /**
     * The control and its descendants that are of the type.
     */
    public static <T> List<T> find(Control control, Class<T> type) {
        // The search is depth-first: the control itself comes before its children, and the
        // children come in getChildren order.
        List<T> found = new ArrayList<T>();
        if (type.isInstance(control)) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    public static File tempFile(String suffix, String text) throws IOException {
        // createTempFile adds a unique part between the prefix and the suffix, so repeated calls
        // never share a file. The text is written as UTF-8.
        File file = File.createTempFile("qmlprofiler", suffix);
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
