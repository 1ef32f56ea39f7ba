/*
 * Assembles the tab set for the profiler launch dialog, placing ProfilerLaunchTab between the
 * arguments and environment tabs, and seeds new configurations with a platform value and the
 * append-environment flag before the tabs add their own defaults.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.launchtab;

import com.qnx.tools.ide.bbt.debug.ui.internal.launch.BBTArgumentsTab;
import com.qnx.tools.ide.bbt.debug.ui.internal.launch.BBTEnvironmentTab;
import com.qnx.tools.ide.bbt.debug.ui.internal.launch.BBTMainTab;
import com.qnx.tools.ide.bbt.debug.ui.internal.launch.BBTSourceLookupTab;
import com.qnx.tools.ide.bbt.debug.ui.internal.launch.BBTUploadTab;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * A tab group that includes the profiler specific launch tab.
 *
 */
public class QMLProfilerLaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup {

	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {

		ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] {
				new BBTMainTab(), new BBTArgumentsTab(), new ProfilerLaunchTab(),
				new BBTEnvironmentTab(), new BBTUploadTab(), new BBTSourceLookupTab(),
				new CommonTab() };
		// The base tab group keeps this array and forwards setDefaults, initializeFrom and
		// performApply to each tab in array order.
		setTabs(tabs);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup#setDefaults(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// These two attributes are set before super.setDefaults, which runs each tab's
		// setDefaults, so any tab writing the same keys would overwrite these values.
		configuration.setAttribute("org.eclipse.cdt.launch.PLATFFORM", "qnxbbt"); //$NON-NLS-1$ //$NON-NLS-2$
		configuration.setAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES, true);
		super.setDefaults(configuration);
	}
}
