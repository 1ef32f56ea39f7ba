/*
 * Builds a launch configuration tab that, when ProfilerUIPlugin.CSPROFILER_ENABLE is on, shows the
 * debug port read from the QML JavaScript debug preferences, a button that opens that preference
 * page, and a checkbox deciding whether profiling starts during launch. The checkbox state lives
 * in the profileFromStart field: initializeFrom loads it from a launch configuration attribute
 * (defaulting to true), performApply writes it back, and setDefaults resets it to true. The
 * private update method copies that field and the current port into the widgets. It returns early
 * while the flag is off or before createControl has built the widgets, so the lifecycle methods
 * can arrive in any order. With the flag off the tab shows only a notice and neither reads nor
 * writes the attribute.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.launchtab;

import com.qnx.tools.ide.qde.ui.launch.QDEAbstractToolLaunchTab;
import com.brarovia.tad.tools.qml.javascript.debug.internal.QmlJsDebugPlugin;
import com.brarovia.tad.tools.qml.profiler.ui.internal.ProfilerUIPlugin;
import com.brarovia.tad.tools.qml.profiler.ui.internal.nls.Messages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * This tab shows additional options for the profiler.
 *
 */
@SuppressWarnings("restriction")
public class ProfilerLaunchTab extends QDEAbstractToolLaunchTab {

	private Button profileFromStartCheckbox;
	/**
	 * Starts true so controls built before any configuration is loaded show the box checked;
	 * initializeFrom and setDefaults overwrite it.
	 */
	private boolean profileFromStart = true;
	/**
	 * Holds the disabled notice when the flag is off, otherwise the port text that update
	 * rewrites.
	 */
	private Label messageLabel;

	public ProfilerLaunchTab() {
		init(Messages.ProfilerLaunchTab_QML_Profile,
				ProfilerUIPlugin.getImageDescriptor(ProfilerUIPlugin.IMAGE_PROFILER));
		setHelpContextId("com.brarovia.tad.tools.qml.help.profiler_launch_tab"); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		// The scrolled wrapper lets the content scroll when the dialog is small; expanding in both
		// directions makes root fill the visible area.
		ScrolledComposite sc = new ScrolledComposite(parent, SWT.H_SCROLL
				| SWT.V_SCROLL);

		Composite root = new Composite(sc, SWT.NONE);

		GridLayout rootLayout = new GridLayout();
		rootLayout.numColumns = 1;
		rootLayout.marginLeft = 3;
		rootLayout.marginTop = 5;
		root.setLayout(rootLayout);

		sc.setContent(root);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);

		// With the flag off only this notice is created, so profileFromStartCheckbox stays null
		// and update returns at its null guard.
		if (!ProfilerUIPlugin.CSPROFILER_ENABLE) {
			this.messageLabel = new Label(root, SWT.WRAP);
			this.messageLabel.pack();
			this.messageLabel.setText(Messages.ProfilerLaunchTab_Cascades_Profiler_is_disabled);
		} else {
			Group group = new Group(root, SWT.SHADOW_ETCHED_IN);

			GridData gridData = new GridData();
			gridData.horizontalAlignment = GridData.FILL;
			gridData.grabExcessHorizontalSpace = true;
			gridData.grabExcessVerticalSpace = false;
			gridData.verticalAlignment = GridData.FILL;
			group.setLayoutData(gridData);
			group.setText(Messages.ProfilerLaunchTab_Global_Settings);

			GridLayout groupRootLayout = new GridLayout();
			// Two columns put the port label and the Edit button side by side in the first row,
			// and the note label wraps into the next row.
			groupRootLayout.numColumns = 2;
			groupRootLayout.marginLeft = 3;
			groupRootLayout.marginTop = 5;
			group.setLayout(groupRootLayout);

			this.messageLabel = new Label(group, SWT.WRAP);

			gridData = new GridData();
			gridData.horizontalAlignment = GridData.FILL;
			gridData.verticalIndent = 5;
			gridData.grabExcessHorizontalSpace = true;
			gridData.grabExcessVerticalSpace = false;
			gridData.verticalAlignment = GridData.CENTER;
			messageLabel.setLayoutData(gridData);
			messageLabel.pack();

			Button openButton = new Button(group, SWT.PUSH);
			// Place the button at the end of its cell.
			gridData = new GridData();
			gridData.horizontalAlignment = GridData.END;
			gridData.grabExcessHorizontalSpace = false;
			gridData.grabExcessVerticalSpace = false;

			// Override it to be centered in its cell
			// horizontally and vertically
			gridData.horizontalAlignment = GridData.CENTER;
			gridData.verticalAlignment = GridData.CENTER;

			openButton.setLayoutData(gridData);
			openButton.setText(Messages.ProfilerLaunchTab_Edit);
			openButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Opens the JavaScript debug preference page by its id; calling update after
					// the dialog closes re-reads the port so an edited value shows at once.
					PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
							getShell(),
							"com.brarovia.tad.tools.qml.javascript.debug.internal.ui.debug.pref.page", null, null); //$NON-NLS-1$
					dialog.open();
					update();
				}
			});

			openButton.pack();

			Label noteLabel = new Label(group, SWT.WRAP);

			gridData = new GridData();
			gridData.horizontalAlignment = GridData.FILL;
			gridData.verticalIndent = 5;
			gridData.grabExcessHorizontalSpace = true;
			gridData.grabExcessVerticalSpace = false;
			gridData.verticalAlignment = GridData.CENTER;

			noteLabel.setText(Messages.ProfilerLaunchTab_Profiler_port_note);
			noteLabel.setLayoutData(gridData);
			noteLabel.pack();

			// The checkbox is parented to root, so it sits below the settings group rather than
			// inside it.
			profileFromStartCheckbox = new Button(root, SWT.CHECK);
			profileFromStartCheckbox.setText(Messages.ProfilerLaunchTab_Start_during_launch);
			profileFromStartCheckbox.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// The field, not the widget, is what performApply reads;
					// updateLaunchConfigurationDialog then asks the dialog to refresh its state so
					// the change can be applied.
					profileFromStart = profileFromStartCheckbox.getSelection();
					update();
					updateLaunchConfigurationDialog();
				}
			});

			// get default options
			update();

			profileFromStartCheckbox.pack();

			group.pack();
		}

		// Packing sizes root and the scrolled wrapper to their preferred sizes before sc is handed
		// to the dialog as this tab's control.
		root.pack();
		sc.pack();
		setControl(sc);
	}

	private void update() {

		if (!ProfilerUIPlugin.CSPROFILER_ENABLE) {
			return;
		}

		// Guards against initializeFrom or setDefaults being called before createControl has made
		// the widgets.
		if (messageLabel == null || profileFromStartCheckbox == null) {
			return;
		}

		// The port is read fresh from the debug plugin's preference store each time, so this tab
		// keeps no copy; a stored 8000 becomes the port argument of the
		// ProfilerLaunchTab_Profiler_port_is format string.
		int port = QmlJsDebugPlugin.getCorePreferenceStore().getInt(
				"com.brarovia.tad.tools.qml.javascript.debug.debug_port"); //$NON-NLS-1$

		messageLabel.setText(
				String.format(Messages.ProfilerLaunchTab_Profiler_port_is, port));

		profileFromStartCheckbox.setSelection(profileFromStart);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTab#initializeFrom(org.eclipse.debug.core.ILaunchConfiguration)
	 */
	@Override
	public void initializeFrom(ILaunchConfiguration config) {

		if (!ProfilerUIPlugin.CSPROFILER_ENABLE) {
			return;
		}

		try {
			// A missing attribute yields true, and a CoreException also falls back to true, so a
			// value from a previously shown configuration never lingers.
			profileFromStart = config.getAttribute(
					"com.brarovia.tad.tools.qml.profiler.profileFromStart", true); //$NON-NLS-1$
		} catch (CoreException e) {
			profileFromStart = true;
		}
		update();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTab#performApply(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	@Override
	public void performApply(ILaunchConfigurationWorkingCopy config) {

		if (!ProfilerUIPlugin.CSPROFILER_ENABLE) {
			return;
		}

		// Only this one attribute is written; the flag check above leaves the configuration
		// untouched when the profiler is disabled.
		config.setAttribute("com.brarovia.tad.tools.qml.profiler.profileFromStart", //$NON-NLS-1$
				profileFromStart);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTab#setDefaults(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		// Only the field is reset; the working copy gets no attribute here, so it stays absent
		// until performApply, and initializeFrom reads an absent attribute as true.
		profileFromStart = true;
		update();
	}
}
