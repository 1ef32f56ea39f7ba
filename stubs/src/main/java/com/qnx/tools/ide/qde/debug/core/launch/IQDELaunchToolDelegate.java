/*
 * Stand-in for the IDE vendor's launch tool hook (not in any registry): a tool that joins a
 * launch once the application runs.
 */
package com.qnx.tools.ide.qde.debug.core.launch;

import com.qnx.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public interface IQDELaunchToolDelegate {
    void launch(ILaunchConfiguration configuration, QDELaunchSessionType sessionType, ILaunch launch,
            IProgressMonitor monitor) throws CoreException;
}
