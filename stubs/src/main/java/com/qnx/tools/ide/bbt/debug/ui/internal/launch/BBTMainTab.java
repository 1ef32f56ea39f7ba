/*
 * Stand-in for the IDE vendor's device launch Main tab (not in any registry): the project, the
 * device host and the recording the stand-in device replays.
 */
package com.qnx.tools.ide.bbt.debug.ui.internal.launch;

import com.qnx.tools.bbt.core.targets.ITarget;
import com.qnx.tools.bbt.core.targets.ITargetProviderRegistry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class BBTMainTab extends AbstractLaunchConfigurationTab {

    public static final String ATTR_PROJECT_NAME = "com.qnx.tools.ide.bbt.launch.projectName"; //$NON-NLS-1$
    public static final String ATTR_TARGET_HOST = "com.qnx.tools.ide.bbt.launch.targetHost"; //$NON-NLS-1$
    public static final String ATTR_RECORDING = "com.qnx.tools.ide.bbt.launch.recording"; //$NON-NLS-1$

    private Text project;
    private Text host;
    private Text recording;

    /**
     * The first device host the target registry lists.
     */
    public static String getDefaultHost() {
        List<ITarget> targets = getTargets();
        return targets.isEmpty() ? "" : targets.get(0).getHostname(); //$NON-NLS-1$
    }

    private static List<ITarget> getTargets() {
        List<ITarget> targets = new ArrayList<ITarget>();
        ITargetProviderRegistry.INSTANCE.getProvider().getTargets(targets, null);
        return targets;
    }

    @Override
    public void createControl(Composite parent) {
        Composite root = new Composite(parent, SWT.NONE);
        root.setLayout(new GridLayout(2, false));
        project = createField(root, "Project:"); //$NON-NLS-1$
        host = createField(root, "Device host:"); //$NON-NLS-1$
        recording = createField(root, "Recording (stand-in device):"); //$NON-NLS-1$
        setControl(root);
    }

    private Text createField(Composite root, String label) {
        new Label(root, SWT.NONE).setText(label);
        Text text = new Text(root, SWT.BORDER);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        text.addModifyListener(e -> updateLaunchConfigurationDialog());
        return text;
    }

    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
        configuration.setAttribute(ATTR_TARGET_HOST, getDefaultHost());
    }

    @Override
    public void initializeFrom(ILaunchConfiguration configuration) {
        try {
            project.setText(configuration.getAttribute(ATTR_PROJECT_NAME, "")); //$NON-NLS-1$
            host.setText(configuration.getAttribute(ATTR_TARGET_HOST, getDefaultHost()));
            recording.setText(configuration.getAttribute(ATTR_RECORDING, "")); //$NON-NLS-1$
        } catch (CoreException e) {
            setErrorMessage(e.getMessage());
        }
    }

    @Override
    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
        configuration.setAttribute(ATTR_PROJECT_NAME, project.getText().trim());
        configuration.setAttribute(ATTR_TARGET_HOST, host.getText().trim());
        configuration.setAttribute(ATTR_RECORDING, recording.getText().trim());
    }

    /**
     * Refuses a device host that the target registry does not list.
     */
    @Override
    public boolean isValid(ILaunchConfiguration configuration) {
        String hostname = host.getText().trim();
        for (ITarget target : getTargets()) {
            if (target.getHostname().equals(hostname)) {
                setErrorMessage(null);
                return true;
            }
        }
        setErrorMessage("The target registry lists no device host '" + hostname + "'."); //$NON-NLS-1$ //$NON-NLS-2$
        return false;
    }

    @Override
    public String getName() {
        return "Main"; //$NON-NLS-1$
    }
}
