/*
 * Stand-in for the IDE vendor's device launch Arguments tab (not in any registry): the
 * application's arguments, kept in the configuration.
 */
package com.qnx.tools.ide.bbt.debug.ui.internal.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Composite;

public class BBTArgumentsTab extends AbstractLaunchConfigurationTab {

    public static final String ATTR_ARGUMENTS = "com.qnx.tools.ide.bbt.launch.arguments"; //$NON-NLS-1$

    private Text arguments;

    @Override
    public void createControl(Composite parent) {
        arguments = new Text(parent, SWT.MULTI | SWT.BORDER | SWT.WRAP);
        arguments.addModifyListener(e -> updateLaunchConfigurationDialog());
        setControl(arguments);
    }

    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
    }

    @Override
    public void initializeFrom(ILaunchConfiguration configuration) {
        try {
            arguments.setText(configuration.getAttribute(ATTR_ARGUMENTS, "")); //$NON-NLS-1$
        } catch (CoreException e) {
            setErrorMessage(e.getMessage());
        }
    }

    @Override
    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
        configuration.setAttribute(ATTR_ARGUMENTS, arguments.getText());
    }

    @Override
    public String getName() {
        return "Arguments"; //$NON-NLS-1$
    }
}
