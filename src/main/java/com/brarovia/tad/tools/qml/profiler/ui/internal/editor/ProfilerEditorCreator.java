/*
 * Answers the profiler extension's request for an editor by opening a profiler editor for the
 * given launch on the UI thread. The arguments are wrapped in a ProfilerEditorInput and handed to
 * the workbench under the plug-in's editor id.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.editor;

import com.brarovia.tad.tools.qml.profiler.IProfilerEditorExtension;
import com.brarovia.tad.tools.qml.profiler.ProfilerDebugTraceConnector;
import com.brarovia.tad.tools.qml.profiler.ui.internal.ProfilerUIPlugin;

import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class ProfilerEditorCreator implements IProfilerEditorExtension {

    @Override
    public void createEditor(final String projectName,
            final String targetName,
            final String hostName,
            final ProfilerDebugTraceConnector connector,
            final int launchNo,
            final boolean profile_from_start ) {
        // asyncExec queues the work on the display thread and returns at once, so createEditor may
        // be called from any thread and the editor opens later.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    final ProfilerEditorInput editor_input = new ProfilerEditorInput( projectName, targetName, hostName,
                            connector, launchNo, profile_from_start );
                    // Uses the active workbench window's active page at the moment the queued task
                    // runs, not when createEditor was called.
                    IDE.openEditor( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
                            editor_input, ProfilerUIPlugin.ID_EDITOR );
                } catch (final PartInitException e) {
                    // The failure is logged and rethrown on the UI thread, not to createEditor's
                    // caller, which has already returned.
                    throw ProfilerUIPlugin.error(e);
                }
            }
        });
    }
}
