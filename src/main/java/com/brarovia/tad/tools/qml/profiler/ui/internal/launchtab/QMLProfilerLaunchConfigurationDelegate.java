package com.brarovia.tad.tools.qml.profiler.ui.internal.launchtab;

import com.qnx.tools.ide.bbt.debug.ui.internal.launch.BBTDSFLaunchConfigurationDelegate;
import com.qnx.tools.ide.qde.debug.core.launch.IQDELaunchToolDelegate;
import com.qnx.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;
import com.brarovia.tad.tools.qml.profiler.ProfilerLaunchDelegate;

/**
 * Ensures that the Profiler launch group properly gets initialized and ready for use and supports the profiler.
 *
 */
@SuppressWarnings("restriction")
public class QMLProfilerLaunchConfigurationDelegate extends BBTDSFLaunchConfigurationDelegate {

	/**
	 * Adds a profiler tool delegate if none was supplied.
	 */
	@Override
	protected void setToolDelegates(Iterable<? extends IQDELaunchToolDelegate> delegates) {
		// Checked after the superclass stores the delegates, so a ProfilerLaunchDelegate that was
		// supplied is not added a second time.
		super.setToolDelegates(delegates);
		boolean profilerFound = false;
		for (IQDELaunchToolDelegate del : fToolDelegates) {
			if (del instanceof ProfilerLaunchDelegate) {
				profilerFound = true;
				break;
			}
		}
		if (!profilerFound) {
			fToolDelegates.add(new ProfilerLaunchDelegate());
		}
	}

	@Override
	protected QDELaunchSessionType getSessionType(String mode) {
		// Every mode, debug included, runs as a RUN session.
		return QDELaunchSessionType.RUN;
	}
}
