/*
 * Stand-in for the IDE vendor's device launch Upload tab (not in any registry). The stand-in
 * device takes no uploads, so the tab only says so.
 */
package com.qnx.tools.ide.bbt.debug.ui.internal.launch;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class BBTUploadTab extends AbstractLaunchConfigurationTab {

    @Override
    public void createControl(Composite parent) {
        Label label = new Label(parent, SWT.WRAP);
        label.setText("The stand-in device needs no files uploaded."); //$NON-NLS-1$
        setControl(label);
    }

    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
    }

    @Override
    public void initializeFrom(ILaunchConfiguration configuration) {
    }

    @Override
    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
    }

    @Override
    public String getName() {
        return "Upload"; //$NON-NLS-1$
    }
}
