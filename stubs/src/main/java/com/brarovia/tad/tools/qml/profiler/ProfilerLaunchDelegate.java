/*
 * Stand-in for the profiler core's launch tool (host side, not in any registry). At launch it
 * opens a session with the stand-in device, replaying the recording named on the Main tab, and
 * hands it to every IProfilerEditorExtension contributed on the editorExtensions point.
 */
package com.brarovia.tad.tools.qml.profiler;

import com.qnx.tools.ide.bbt.debug.ui.internal.launch.BBTMainTab;
import com.qnx.tools.ide.qde.debug.core.launch.IQDELaunchToolDelegate;
import com.qnx.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public class ProfilerLaunchDelegate implements IQDELaunchToolDelegate {

    public static final String ATTR_PROFILE_FROM_START = "com.brarovia.tad.tools.qml.profiler.profileFromStart"; //$NON-NLS-1$

    private static final AtomicInteger LAUNCHES = new AtomicInteger();

    @Override
    public void launch(ILaunchConfiguration configuration, QDELaunchSessionType sessionType, ILaunch launch,
            IProgressMonitor monitor) throws CoreException {
        String projectName = configuration.getAttribute(BBTMainTab.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
        String host = configuration.getAttribute(BBTMainTab.ATTR_TARGET_HOST, BBTMainTab.getDefaultHost());
        String recording = configuration.getAttribute(BBTMainTab.ATTR_RECORDING, ""); //$NON-NLS-1$
        boolean profileFromStart = configuration.getAttribute(ATTR_PROFILE_FROM_START, true);
        ProfilerDebugTraceConnector connector = new ProfilerDebugTraceConnector(host, recording);
        int launchNo = LAUNCHES.incrementAndGet();
        for (IConfigurationElement element : Platform.getExtensionRegistry()
                .getConfigurationElementsFor(IProfilerEditorExtension.EXTENSION_POINT_ID)) {
            IProfilerEditorExtension extension = (IProfilerEditorExtension) element.createExecutableExtension("class"); //$NON-NLS-1$
            extension.createEditor(projectName, host, host, connector, launchNo, profileFromStart);
        }
    }
}
