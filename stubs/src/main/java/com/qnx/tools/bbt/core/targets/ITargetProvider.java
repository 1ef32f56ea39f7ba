/*
 * Stand-in for the IDE vendor's target provider (not in any registry).
 */
package com.qnx.tools.bbt.core.targets;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ITargetProvider {
    /**
     * Adds the known targets to the list.
     */
    void getTargets(List<ITarget> targets, IProgressMonitor monitor);
}
