/*
 * Stand-in for the IDE vendor's device launch delegate (not in any registry). Running the
 * application is left to the tool delegates: the stand-in device only exists as the profiling
 * session that ProfilerLaunchDelegate opens.
 */
package com.qnx.tools.ide.bbt.debug.ui.internal.launch;

import com.qnx.tools.ide.qde.debug.core.launch.IQDELaunchToolDelegate;
import com.qnx.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;

public class BBTDSFLaunchConfigurationDelegate implements ILaunchConfigurationDelegate {

    protected Collection<IQDELaunchToolDelegate> fToolDelegates = new ArrayList<IQDELaunchToolDelegate>();

    protected void setToolDelegates(Iterable<? extends IQDELaunchToolDelegate> delegates) {
        fToolDelegates = new ArrayList<IQDELaunchToolDelegate>();
        for (IQDELaunchToolDelegate delegate : delegates) {
            fToolDelegates.add(delegate);
        }
    }

    protected QDELaunchSessionType getSessionType(String mode) {
        return ILaunchManager.DEBUG_MODE.equals(mode) ? QDELaunchSessionType.DEBUG : QDELaunchSessionType.RUN;
    }

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
            throws CoreException {
        // Emptying the list here leaves the loop no tool delegate to run, so launch starts
        // nothing, unlike ILaunchConfigurationDelegate's contract, under which launch launches the
        // configuration.
        setToolDelegates(Collections.<IQDELaunchToolDelegate>emptyList());
        QDELaunchSessionType sessionType = getSessionType(mode);
        for (IQDELaunchToolDelegate delegate : fToolDelegates) {
            delegate.launch(configuration, sessionType, launch, monitor);
        }
    }
}
