/*
 * Runs a QML profiling session in an Eclipse editor, either live against a target device through a
 * ProfilerDebugTraceConnector or from a trace file given as a URI input. init picks the mode and,
 * when live, registers a connector status listener and starts a one-second status timer;
 * createPartControl then builds a toolbar row and tabbed views that share one ProfilerModel. The
 * start toggle drives the connector while a second timer on the same single-thread scheduler shows
 * elapsed time. The listener turns status changes into button state, a progress job and finally
 * model data, and dispose stops the timers, connector and scheduler.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.editor;

import com.qnx.tools.bbt.core.targets.ITarget;
import com.qnx.tools.bbt.core.targets.ITargetProvider;
import com.qnx.tools.bbt.core.targets.ITargetProviderRegistry;
import com.qnx.tools.bbt.core.targets.TargetConnectionStatus;
import com.brarovia.tad.tools.qml.profiler.ProfilerDebugTraceConnector;
import com.brarovia.tad.tools.qml.profiler.ProfilerDebugTraceConnector.SubscriberStatus;
import com.brarovia.tad.tools.qml.profiler.ProfilerTraceSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.ErrorCodes;
import com.brarovia.tad.tools.qml.profiler.ui.internal.Log;
import com.brarovia.tad.tools.qml.profiler.ui.internal.ProfilerUIPlugin;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.nls.Messages;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.events.ProfilerEventsView;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.graphs.ProfilerGraphView;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans.ProfilerSpanView;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.StringUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.TimeUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.help.IContextProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * The Editor for TimeLine view
 *
 */
public class ProfilerEditor extends EditorPart implements IContextProvider {

    /**
     * This initialization method is called right after the constructor
     */
    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // Site and input are stored first. The input is also kept in a field because
        // createPartControl, initViews, showSaveDialog and updateTooltip all branch on its
        // concrete type.
        setSite(site);
        setInput(input);
        this.input = input;

        // The model is created here, before createPartControl, because the toolbar listeners and
        // every view built there are handed this same instance.
        model = new ProfilerModel();
        setPartName(input.getName());
        setTitleImage(ProfilerUIPlugin.getImage(ProfilerUIPlugin.IMAGE_PROFILER));
        setTitleToolTip(input.getToolTipText());

        // A ProfilerEditorInput means a live session, and the target, connector and start flag are
        // taken from it. An IURIEditorInput means a trace file, which initViews loads later; that
        // branch sets none of these fields, so target and traceConnector stay null. Any other
        // input type is refused.
        if (input instanceof ProfilerEditorInput) {
            ProfilerEditorInput peInput = (ProfilerEditorInput) input;
            // May be null when no registered target has this host name; the timers then skip the
            // device check.
            target = getProfilerTarget(peInput.getTargetDeviceHostName());
            traceConnector = peInput.getConnector();
            // From here on the listener may call into the editor before createPartControl has
            // built the toolbar, which is why setStartProfilingButtonEnabled checks for a null
            // button.
            traceConnector.addPropertyChangeListener(new ProfilerConnectorStatusChangeListener());
            profileFromStart = peInput.isProfileFromStart();

            // Only live sessions get the status timer; file inputs never schedule anything on the
            // scheduler.
            startTargetStatusTimer();
        } else if (!(input instanceof IURIEditorInput)) {
            throw new PartInitException("ProfilerEditor works with ProfilerEditorInput or IURIEditorInput only: " + //$NON-NLS-1$
                    input);
        }
    }

    /**
     * This is a callback that will allow us to create the viewer and initialize
     * it.
     */
    @Override
    public void createPartControl(Composite parent) {

        // Each createEditor call here is paired with disposeEditor when the parent composite is
        // disposed.
        NativeResourceManager.getInstance().createEditor();
        parent.addDisposeListener(new DisposeListener() {

            public void widgetDisposed(DisposeEvent event) {
                NativeResourceManager.getInstance().disposeEditor();
            }
        });

        GridLayout rootLayout = new GridLayout();
        rootLayout.numColumns = 1;
        parent.setLayout(rootLayout);
        // The toolbar must exist before the tabs, because the tab listener, checkProfileFromStart
        // and the model's data listener all use its items.
        createToolbar(parent);

        tabFolder = new TabFolder(parent, SWT.NONE);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.grabExcessVerticalSpace = true;
        data.grabExcessHorizontalSpace = true;

        tabFolder.setLayoutData(data);
        // Tab index 0 is the timeline and 1 the events view; any other index, the graph tab, hides
        // both view-specific toolbars. The relayout of the toolbar's grandparent, which is parent
        // here, lets the row shrink or grow to fit.
        tabFolder.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                // Show|hide the toolbars button depending on current selection
                spansToolbar.setVisible(ProfilerEditor.this.tabFolder.getSelectionIndex() == 0);
                eventsToolbar.setVisible(ProfilerEditor.this.tabFolder.getSelectionIndex() == 1);

                commonToolbar.getParent().getParent().layout();

                TabItem item = ProfilerEditor.this.tabFolder.getItem(ProfilerEditor.this.tabFolder.getSelectionIndex());
                // Only the timeline and events tabs store their root composite as item data. The
                // graph tab stores none, so selecting it stops here without moving focus.
                Object data = item.getData();
                if (data == null)
                    return;

                final Composite c = (Composite) data;
                c.setFocus();
            }
        });

        {
            TabItem item = new TabItem(tabFolder, SWT.NONE);
            item.setText(Messages.ProfilerEditor_TimelineTabTitle);
            timelineRoot = new Composite(tabFolder, SWT.NONE);
            item.setData(timelineRoot);
            createSpanView(timelineRoot);
            item.setControl(timelineRoot);
        }

        {
            TabItem item = new TabItem(tabFolder, SWT.NONE);
            item.setText(Messages.ProfilerEditor_EventsTabTitle);
            eventsRoot = createEventsView(tabFolder);
            item.setData(eventsRoot);
            item.setControl(eventsRoot);
        }

        // The graph tab, like the dummy data button in createToolbar, only appears when this
        // plugin flag is set.
        if (ProfilerUIPlugin.CSPROFILER_DUMMY_DATA) {
            TabItem item = new TabItem(tabFolder, SWT.NONE);
            item.setText(Messages.ProfilerEditor_Graphs);
            graphRoot = new Composite(tabFolder, SWT.NONE);
            createGraphView(graphRoot);
            item.setControl(graphRoot);
        }

        // initViews needs the model and views in place, and for file inputs it starts the load job
        // that fills them.
        initViews();

        tabFolder.pack();

        // Runs last so the start button exists. In live mode this may enable the button and, for a
        // profile-from-start input, press it right away.
        checkProfileFromStart();
    }

    ProfilerModel getModel() {
        return model;
    }

    // Helpers

    private ITarget getProfilerTarget(String hostname) {
        // Returns the first target in the provider's list whose host name equals the given one, or
        // null when none matches.
        ITargetProvider provider = ITargetProviderRegistry.INSTANCE.getProvider();
        List<ITarget> targets = new ArrayList<ITarget>();
        provider.getTargets(targets, null);
        for (ITarget target : targets) {
            if (target.getHostname().equals(hostname)) {
                return target;
            }
        }
        return null;
    }

    private void startTargetStatusTimer() {
        // Ticks every second after a one second delay on the scheduler thread, not the UI thread,
        // so all widget changes go through updateToolbarStartButtonAsync. While the device or the
        // subscriber server stays down, each tick disables the button again.
        targetStatusHandle = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Check device offline; a host that no registered target has is not checked
                if (target != null && target.getConnectionStatus() != TargetConnectionStatus.CONNECTED)
                    updateToolbarStartButtonAsync(-1, true);

                // Check network offline
                if (traceConnector != null)
                    if (!isSubscriberServiceServerConnected()) {
                        // A connector whose subscriber service, or that service's server, is null
                        // counts as offline. The elapsed timer is stopped as well so its count
                        // does not keep rising.
                        updateToolbarStartButtonAsync(-1, true);
                        stopElapsedTimer();
                    }
            }

            private boolean isSubscriberServiceServerConnected() {
                if (traceConnector.getSubscriberService() != null) {
                    if (traceConnector.getSubscriberService().getServer() != null)
                        return true;
                }
                return false;
            }
        }, /*initialDelay*/1, /*delay*/1, TimeUnit.SECONDS);
    }

    /**
     * Synchronized with stopElapsedTimer so the UI thread and the status timer thread do not set
     * and clear the handle at the same time.
     */
    private synchronized void startElapsedTimer() {
        // initialize
        updateToolbarStartButtonAsync(0, false);

        // Each start creates a new Runnable, so the count begins again at 0. The label reads 0 at
        // once, then 1 after one second, 2 after two, and so on.
        profilingElapsedTimerHandle = scheduler.scheduleAtFixedRate(new Runnable() {
            private int seconds = 0;
            public void run() {
                // Ticks that start after stopElapsedTimer has cleared the handle do nothing, so
                // they do not overwrite the emptied label.
                if (profilingElapsedTimerHandle != null) {
                    seconds++;
                    // Check device offline
                    if (target != null && target.getConnectionStatus() != TargetConnectionStatus.CONNECTED)
                        updateToolbarStartButtonAsync(-1, true);
                    else
                        updateToolbarStartButtonAsync(seconds, false);
                }
            }
        }, /*initialDelay*/1, /*delay*/1, TimeUnit.SECONDS);
    }

    private synchronized void stopElapsedTimer() {
        // Once the handle is null, repeated calls do nothing. Only the first call clears the
        // elapsed label, by passing -1, and it does not disable the button.
        if (profilingElapsedTimerHandle != null) {
            profilingElapsedTimerHandle.cancel(true);
            profilingElapsedTimerHandle = null;
            updateToolbarStartButtonAsync(-1, false);
        }
    }

    /**
     * A seconds value of -1 means no time, and the label is emptied. For 5 seconds, TimeUtils
     * receives 5 * 1000000000 = 5000000000, and the long literal keeps that product from
     * overflowing int. isError also restores the start image and disables the button; without it
     * the enabled state is left alone.
     */
    private void updateToolbarStartButtonAsync(final int seconds, final boolean isError) {
        // Prepare data
        final String text = (seconds == -1) ? "" : //$NON-NLS-1$
                String.format(Messages.ProfilerEditor_Elapsed_Time,
                        TimeUtils.getTimestampAsStringWithPrecision(
                                seconds * 1000000000l,
                                TimeUtils.TimestampPrecision.SEC));

        // The text is built on the calling thread and applied later on the UI thread. By then the
        // editor may have been closed, hence the disposed checks.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (toolbarStartProfiling.isDisposed() || commonToolbar.isDisposed())
                    return;
                toolbarStartProfiling.setText(text);
                commonToolbar.getParent().getParent().layout();

                if (isError) {
                    toolbarStartProfiling.setImage(ProfilerUIPlugin.getImage(ProfilerUIPlugin.IMAGE_TOOLBAR_START));
                    toolbarStartProfiling.setEnabled(false);
                }
            }
        });
    }

    /**
     * Enables the start button only when a connector exists and its subscriber is Connected;
     * otherwise the button is disabled and unselected.
     */
    private void checkProfileFromStart() {
        if (traceConnector == null ||
            traceConnector.getSubscriberStatus() != SubscriberStatus.Connected) {
            setStartProfilingButtonEnabled(false);
            return;
        }

        setStartProfilingButtonEnabled(true);
        // profileFromStart is cleared before the button is pressed, so a later reconnect does not
        // start profiling on its own again.
        if (profileFromStart) {
            profileFromStart = false;
            pushStartProfilingButton();
        }
    }

    private Composite createEventsView(Composite parent) {
        ProfilerEventsView view = new ProfilerEventsView(parent, model);
        return view.getRootComposite();
    }

    /**
     * The row has three columns: the common toolbar, then the spans and events toolbars, whose
     * visibility the tab listener switches.
     */
    private void createToolbar(Composite parent) {
        Composite toolbarComposite = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 3;
        toolbarComposite.setLayout(gridLayout);

        // Main toolbar
        commonToolbar = new ToolBar(toolbarComposite, SWT.RIGHT | SWT.FLAT | SWT.WRAP);
        commonToolbar.setLayoutData(
                new GridData(SWT.LEFT, SWT.CENTER, false, false, /*hspan*/1, /*vspan*/1));

        // A CHECK item acts as a toggle, and its selection state decides between start and stop.
        // It starts disabled and is enabled only through setStartProfilingButtonEnabled.
        toolbarStartProfiling = new ToolItem(commonToolbar, SWT.CHECK);
        toolbarStartProfiling.setImage(ProfilerUIPlugin.getImage(ProfilerUIPlugin.IMAGE_TOOLBAR_START));
        toolbarStartProfiling.setToolTipText(Messages.ProfilerEditor_Tooltip_Start);
        toolbarStartProfiling.setEnabled(false);
        toolbarStartProfiling.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                ToolItem bt = (ToolItem) event.widget;
                if (bt.getSelection())
                    startProfiling();
                else
                    stopProfiling();
            }
        });

        toolbarSave = new ToolItem(commonToolbar, SWT.PUSH);
        toolbarSave.setImage(ProfilerUIPlugin.getImage(ProfilerUIPlugin.IMAGE_TOOLBAR_SAVE));
        toolbarSave.setToolTipText(Messages.ProfilerEditor_Tooltip_Save_As);
        toolbarSave.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                doSaveAs();
            }
        });
        // On each data change from the model, Save is enabled when the data is non-empty and
        // disabled when it is empty.
        model.addPropertyChangeListener("data", //$NON-NLS-1$
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        toolbarSave.setEnabled(!model.getData().isEmpty());
                    }
                });

        if (ProfilerUIPlugin.CSPROFILER_DUMMY_DATA) {
            new ToolItem(commonToolbar, SWT.SEPARATOR);
            ToolItem itemDummy = new ToolItem(commonToolbar, SWT.PUSH);
            itemDummy.setText("DummyData"); //$NON-NLS-1$
            itemDummy.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // Passes null, the same call that resetTimeLineModel makes.
                    model.initializeFromTraceTree(null);
                }
            });
        }

        // Created after the common toolbar, so these take the second and third grid columns.
        spansToolbar = new SpansToolbar(toolbarComposite, this);
        eventsToolbar = new EventsToolbar(toolbarComposite, this);

        toolbarComposite.pack();
    }

    /**
     * The span view fills all the space in the one-column grid of its tab composite.
     */
    private void createSpanView(Composite parent) {
        GridLayout rootLayout = new GridLayout();
        rootLayout.numColumns = 1;
        parent.setLayout(rootLayout);

        ProfilerSpanView timelineView = new ProfilerSpanView(parent, model);
        GridData canvasGridData = new GridData();
        canvasGridData.grabExcessVerticalSpace = true;
        canvasGridData.grabExcessHorizontalSpace = true;
        canvasGridData.verticalAlignment = GridData.FILL;
        canvasGridData.horizontalAlignment = GridData.FILL;
        timelineView.setLayoutData(canvasGridData);

        timelineView.setFocus();
    }

    /**
     * Same layout as createSpanView, applied to the graph view.
     */
    private void createGraphView(Composite parent) {
        GridLayout rootLayout = new GridLayout();
        rootLayout.numColumns = 1;
        parent.setLayout(rootLayout);

        ProfilerGraphView graphView = new ProfilerGraphView(parent, model);
        GridData canvasGridData = new GridData();
        canvasGridData.grabExcessVerticalSpace = true;
        canvasGridData.grabExcessHorizontalSpace = true;
        canvasGridData.verticalAlignment = GridData.FILL;
        canvasGridData.horizontalAlignment = GridData.FILL;
        graphView.setLayoutData(canvasGridData);

        graphView.setFocus();
    }

    /**
     * Hands the work to the UI thread so the listener can call it from whatever thread delivers
     * connector events. On disconnect the button is disabled and unselected and the elapsed timer
     * stopped; on connect, checkProfileFromStart decides the button state.
     */
    private void onTargetConnectedChangedAsync(final boolean connected) {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    checkProfileFromStart();
                } else {
                    setStartProfilingButtonEnabled(false);
                    stopElapsedTimer();
                }
            }
        });
    }

    /**
     * Every call also clears the selection, so the toggle shows as not pressed after any enable or
     * disable. The null check covers calls that arrive before createPartControl has created the
     * item.
     */
    private void setStartProfilingButtonEnabled(boolean enable) {
        if (toolbarStartProfiling == null || toolbarStartProfiling.isDisposed())
            return;
        toolbarStartProfiling.setEnabled(enable);
        toolbarStartProfiling.setSelection(false);
    }

    /**
     * SWT sends no Selection event for setSelection, so startProfiling is called directly after
     * the toggle is pressed in code.
     */
    private void pushStartProfilingButton() {
        if (toolbarStartProfiling == null || toolbarStartProfiling.isDisposed())
            return;
        toolbarStartProfiling.setSelection(true);
        startProfiling();
    }

    /**
     * Shows the error to the user and logs it, with the CONNECTION_LOST ordinal as the status
     * code.
     */
    private void reportLostConnection(Exception e) {
        IStatus status = new Status(IStatus.ERROR, "com.brarovia.tad.tools.qml.profiler", //$NON-NLS-1$
                ErrorCodes.CONNECTION_LOST.ordinal(),
                Messages.ProfilerEditor_Connection_has_been_lost, e);
        StatusManager.getManager().handle(status, StatusManager.SHOW | StatusManager.LOG);
    }

    /**
     * The model is reset before the connector is asked to start, so the views are empty while the
     * new session collects. A false result is treated like an I/O failure: the button is disabled,
     * the error is reported and the elapsed timer is never started.
     */
    private void startProfiling() {
        toolbarStartProfiling.setImage(
                ProfilerUIPlugin.getImage(ProfilerUIPlugin.IMAGE_TOOLBAR_START_RUNNING));

        resetTimeLineModel();
        try {
            if (!this.traceConnector.startProfiling())
                throw new IOException("Unknown subscriber");

            startElapsedTimer();
        } catch (IOException e) {
            // Disable controls
            toolbarStartProfiling.setEnabled(false);
            reportLostConnection(e);
        }
    }

    /**
     * The elapsed timer is stopped on both paths. On failure the button is also disabled and the
     * lost connection is reported.
     */
    private void stopProfiling() {
        toolbarStartProfiling.setImage(ProfilerUIPlugin.getImage(ProfilerUIPlugin.IMAGE_TOOLBAR_START));
        try {
            if (!this.traceConnector.stopProfiling())
                throw new IOException("Unknown subscriber");

            stopElapsedTimer();
        } catch (IOException e) {
            // Disable controls
            toolbarStartProfiling.setEnabled(false);
            stopElapsedTimer();
            reportLostConnection(e);
        }
    }

    private void resetTimeLineModel() {
        model.initializeFromTraceTree(null);
    }

    // This method should be called from UI thread
    private void initViews() {
        // Live inputs only need the project name. File inputs are read by a background job, so the
        // UI thread is not blocked while the file loads.
        if (input instanceof ProfilerEditorInput) {
            ProfilerEditorInput input = (ProfilerEditorInput) this.input;
            model.setProjectName(input.getProjectName());
        } else if (input instanceof IURIEditorInput) {
            IURIEditorInput input = (IURIEditorInput) this.input;

            // The display is passed to the model along with the monitor. Cancellation returns
            // CANCEL_STATUS. Any other exception is shown and logged here with the file path and
            // the PROFILER_LOAD code, and then CANCEL_STATUS is returned.
            final Job loadJob = new Job(Messages.ProfilerEditor_Profiling + getPartName()) {
                @Override
                public IStatus run(IProgressMonitor monitor) {
                    try {
                        monitor.beginTask(Messages.ProfilerEditor_Loading_data_from_file, 100);
                        model.loadFromFileInBackground(input.getURI().getPath(),
                                monitor, Display.getDefault());
                        // The project name is known only now that the file is read.
                        Display.getDefault().asyncExec(new Runnable() {
                            @Override
                            public void run() {
                                updateTooltip();
                            }
                        });

                        return Status.OK_STATUS;
                    } catch (OperationCanceledException e) {
                        return Status.CANCEL_STATUS;
                    } catch (Exception e) {
                        IStatus status = new Status(IStatus.ERROR, "com.brarovia.tad.tools.qml.profiler", //$NON-NLS-1$
                                ErrorCodes.PROFILER_LOAD.ordinal(),
                                String.format(Messages.ProfilerEditor_Could_not_load,
                                        input.getURI().getPath()),
                                e);
                        StatusManager.getManager().handle(status, StatusManager.SHOW | StatusManager.LOG);
                        return Status.CANCEL_STATUS;
                    } finally {
                        // Runs on every path, including cancel and failure, so the monitor is
                        // always closed.
                        monitor.done();
                    }
                }
            };
            loadJob.schedule();
        }

        // This runs right after the load job is scheduled; the job updates the tooltip again once
        // the file is read.
        updateTooltip();
    }

    /**
     * Callable from any thread; the model is changed only on the UI thread.
     */
    public void setTracesAsync(final ProfilerTraceSpan profilerTraceSpanTree) {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                model.initializeFromTraceTree(profilerTraceSpanTree);
            }
        });
    }

    /**
     * The editor is never dirty, so doSave is never needed; data is written only through doSaveAs
     * and doSaveTimeWindowAs.
     */
    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public void dispose() {
        // Both timers are canceled, the connector is disposed and the scheduler thread ended before
        // the part is disposed.
        if (targetStatusHandle != null)
            targetStatusHandle.cancel(true);

        if (profilingElapsedTimerHandle != null)
            profilingElapsedTimerHandle.cancel(true);

        if (traceConnector != null)
            traceConnector.dispose();

        // shutdownNow interrupts any tick still running and ends the one scheduler thread, after
        // which no new timer can be scheduled on it.
        scheduler.shutdownNow();
        super.dispose();
    }

    @Override
    public void setFocus() {
        // Focus goes to the timeline composite whichever tab is selected.
        timelineRoot.setFocus();
    }

    @Override
    public boolean isSaveAsAllowed() {
        // Allow always
        return true;
    }

    @Override
    public void doSave(IProgressMonitor monitor) {}

    /**
     * Returns the path to write, or null when the input type is neither kind, the dialog is
     * cancelled, or the user declines to overwrite. A live session suggests
     * projectName_on_hostName, so project app on host dev1 gives app_on_dev1; a file input
     * suggests its own name.
     */
    private String showSaveDialog(String label) {
        String filename;
        if (this.input instanceof ProfilerEditorInput) {
            ProfilerEditorInput input = (ProfilerEditorInput) this.input;
            filename = String.format("%s_on_%s", //$NON-NLS-1$
                    input.getProjectName(), input.getTargetDeviceHostName());
        } else if (this.input instanceof IURIEditorInput) {
            IURIEditorInput input = (IURIEditorInput) this.input;
            filename = input.getName();
        } else return null;

        // The dialog is parented to the active workbench window's shell, so this runs on the UI
        // thread.
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        FileDialog fd = new FileDialog(shell, SWT.SAVE);

        fd.setText(label);

        // Build filename
        fd.setFileName(filename);

        // Add list of file filters
        String [] filterExt = {"*.qmltrace", "*.*"}; //$NON-NLS-1$ //$NON-NLS-2$
        fd.setFilterExtensions(filterExt);

        String selectedFilename = fd.open();
        if (selectedFilename == null)
            return null;

        // Add extension if missing
        if (fd.getFilterIndex() == 0) {
            String ext = ".qmltrace"; //$NON-NLS-1$
            if (!selectedFilename.endsWith(ext))
                selectedFilename = selectedFilename + ext;
        }

        // Check if file exist
        File f = new File(selectedFilename);
        // Declining the overwrite question returns null, so the caller writes nothing.
        if (f.exists()) {
            boolean result = MessageDialog.openQuestion(shell,
                    String.format(Messages.ProfilerEditor_File_Already_Exists, selectedFilename),
                    Messages.ProfilerEditor_Do_you_want_overwrite);
            if (!result)
                return null;
        }
        return selectedFilename;
    }

    /**
     * The path is chosen on the UI thread and the write runs in a Job. Failures are shown and
     * logged with the PROFILER_SAVE code and the chosen path; cancellation returns CANCEL_STATUS.
     */
    public void doSaveAs() {
        final String selected = showSaveDialog(Messages.ProfilerEditor_Save_As);
        if (selected == null)
            return;

        Job saveJob = new Job(Messages.ProfilerEditor_Profiling + getPartName()) {
            @Override
            public IStatus run(IProgressMonitor monitor) {
                try {
                    monitor.beginTask(Messages.ProfilerEditor_Saving_data_to_file, 100);
                    model.saveToFile(selected, monitor);
                    return Status.OK_STATUS;
                } catch (OperationCanceledException e) {
                    return Status.CANCEL_STATUS;
                } catch (Exception e) {
                    IStatus status = new Status(IStatus.ERROR, "com.brarovia.tad.tools.qml.profiler", //$NON-NLS-1$
                            ErrorCodes.PROFILER_SAVE.ordinal(),
                            String.format(Messages.ProfilerEditor_Could_not_save, selected), e);
                    StatusManager.getManager().handle(status, StatusManager.SHOW | StatusManager.LOG);
                    return Status.CANCEL_STATUS;
                } finally {
                    monitor.done();
                }
            }
        };
        saveJob.schedule();
    }

    /**
     * Same flow as doSaveAs, but the model writes only its time window, through
     * saveTimeWindowToFile.
     */
    public void doSaveTimeWindowAs() {
        final String selected = showSaveDialog(Messages.ProfilerEditor_Save_Time_Window_Title);
        if (selected == null)
            return;

        Job saveJob = new Job(Messages.ProfilerEditor_Profiling + getPartName()) {
            @Override
            public IStatus run(IProgressMonitor monitor) {
                try {
                    monitor.beginTask(Messages.ProfilerEditor_Saving_data_to_file, 100);
                    model.saveTimeWindowToFile(selected, monitor);
                    return Status.OK_STATUS;
                } catch (OperationCanceledException e) {
                    return Status.CANCEL_STATUS;
                } catch (Exception e) {
                    IStatus status = new Status(IStatus.ERROR, "com.brarovia.tad.tools.qml.profiler", //$NON-NLS-1$
                            ErrorCodes.PROFILER_SAVE.ordinal(),
                            String.format(Messages.ProfilerEditor_Could_not_save, selected), e);
                    StatusManager.getManager().handle(status, StatusManager.SHOW | StatusManager.LOG);
                    return Status.CANCEL_STATUS;
                } finally {
                    monitor.done();
                }
            }
        };
        saveJob.schedule();
    }

    /**
     * Only file inputs get a new tooltip, in which a non-empty project name goes on its own line
     * before the input's tooltip. For example, project Demo gives Demo, then EOL, then the input
     * tooltip. Live inputs keep the tooltip set in init.
     */
    private void updateTooltip() {
        String tooltip = input.getToolTipText();

        if (input instanceof IURIEditorInput) {
            String projectName = model.getProjectName();
            if (!projectName.equals(""))  //$NON-NLS-1$
                tooltip = projectName + StringUtils.EOL + tooltip;
            setTitleToolTip(tooltip);
        }
    }

    @Override
    public IContext getContext(Object target) {
        // F1 help for this editor resolves to this fixed context id, whatever target is passed.
        return HelpSystem.getContext("com.brarovia.tad.tools.qml.help.profiler_editor"); //$NON-NLS-1$
    }

    @Override
    public int getContextChangeMask() {
        // NONE: the help context does not change with selection.
        return NONE;
    }

    @Override
    public String getSearchExpression(Object target) {
        return null;
    }

    /**
     * One thread serves both the status timer and the elapsed timer, so their ticks run one after
     * another, never at the same time.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Non-null only while an elapsed count is running; stopElapsedTimer clears it.
     */
    private ScheduledFuture<?> profilingElapsedTimerHandle = null;
    /**
     * Set only for live sessions, and cancelled in dispose.
     */
    private ScheduledFuture<?> targetStatusHandle = null;

    private IEditorInput input;
    private ITarget target;
    private TabFolder tabFolder;

    private Composite timelineRoot;
    /**
     * Created only when the dummy data flag is set.
     */
    private Composite graphRoot;
    private Composite eventsRoot;

    private ToolBar commonToolbar;
    private ToolItem toolbarStartProfiling;
    private ToolItem toolbarSave;

    private SpansToolbar spansToolbar;
    private EventsToolbar eventsToolbar;

    private ProfilerDebugTraceConnector traceConnector;
    /**
     * Read and cleared by checkProfileFromStart, so it starts at most one session.
     */
    private boolean profileFromStart;
    private ProfilerModel model;

    // ================================================================================================

    /***
     * ProfilerConnectorStatusChangeListener is responsible for handling notifications about profiler connection status
     * changes. On 'Collecting' status it runs a background task for collecting data during 'profiling_duration_ms'. When
     * the collecting stage is ended, event_code 'DeclarativeServerSubscriber'-'CollectingComplete' is sent and
     * 'propertyChange()' method is invoked again. Then, the background task is canceled and the collected data are
     * displayed (done job flow).
     *
     * The 'canceled by user' job flow is the similar to the done job flow with the difference that the collecting
     * process is finished manually by user actions in UI thread: this.stopProfiling()
     */
    class ProfilerConnectorStatusChangeListener implements PropertyChangeListener {
        /**
         * The progress job of the current collection, or null. A new Collecting status or
         * CollectingComplete cancels it.
         */
        private Job collectingJob;

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // Only this property is handled. The status itself is read from the connector, not
            // from the event's values.
            if (!"DeclarativeServerSubscriber".equals(evt.getPropertyName())) //$NON-NLS-1$
                return;

            SubscriberStatus sstat = traceConnector.getSubscriberStatus();
            switch (sstat) {
            case Disconnected:
                Log.info("Disconnected."); //$NON-NLS-1$
                onTargetConnectedChangedAsync(false);
                break;

            case Connected:
                Log.info("Connected."); //$NON-NLS-1$
                onTargetConnectedChangedAsync(true);
                break;

            case Collecting:
                // A job from an earlier collection is cancelled first, so only the newest
                // collection keeps a progress job.
                if (collectingJob != null) {
                    collectingJob.cancel();
                    collectingJob = null;
                }

                final int profiling_duration_ms = traceConnector.getProfilingDurationMs();
                Log.info("Collecting profiling data (duration: %d ms)", profiling_duration_ms); //$NON-NLS-1$
                // With a duration of zero or less no progress job is started, and
                // CollectingComplete is handled the same either way.
                if (profiling_duration_ms > 0) {
                    collectingJob = new Job(Messages.ProfilerEditor_Profiling + getPartName()) {
                        @Override
                        public IStatus run(IProgressMonitor monitor) {
                            try {
                                // The total work is the duration in milliseconds, and each poll
                                // reports the milliseconds gained since the last one. Offsets 0,
                                // 400 and 900 report 0, then 400, then 500.
                                monitor.beginTask(Messages.ProfilerEditor_Collecting_Data, profiling_duration_ms);
                                int recent_tm_offset = 0;
                                while (true) {
                                    // The job loops until cancelled. If the user cancels it while
                                    // the subscriber is still Collecting, the connector is told to
                                    // finish. When CollectingComplete cancelled it, the status has
                                    // already moved on and nothing is sent.
                                    if (monitor.isCanceled()) {
                                        if (traceConnector
                                                .getSubscriberStatus() == SubscriberStatus.Collecting) {
                                            Log.getLogger().fine(
                                                    "Spans collecting canceled by user."); //$NON-NLS-1$
                                            traceConnector.finishDataCollecting();
                                        }
                                        return Status.CANCEL_STATUS;
                                    }
                                    int tm_offset = traceConnector.getRecentlyReceivedTraceMessageTimeOffsetMs();
                                    monitor.worked(tm_offset - recent_tm_offset);
                                    monitor.subTask(String.format(
                                            Messages.ProfilerEditor_Collected, tm_offset,
                                            profiling_duration_ms));
                                    recent_tm_offset = tm_offset;
                                    try {
                                        // Polls twice a second; an interrupt ends the job as
                                        // cancelled.
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        return Status.CANCEL_STATUS;
                                    }
                                }
                            } finally {
                                monitor.done();
                            }
                        }
                    };
                    collectingJob.schedule();
                }
                break;

            case CollectingComplete:
                Log.info("Collecting completed."); //$NON-NLS-1$
                if (collectingJob != null) {
                    collectingJob.cancel();
                    collectingJob = null;
                }
                // The spans go to the model on the UI thread and the elapsed timer stops. The
                // toggle then gets its start image back and is unselected, as a user Stop would
                // leave it, except that the connector is not called.
                setTracesAsync(traceConnector.getSpans());
                // The collection has ended: the button is left as Stop leaves it.
                stopElapsedTimer();
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (toolbarStartProfiling.isDisposed())
                            return;
                        toolbarStartProfiling.setImage(ProfilerUIPlugin.getImage(ProfilerUIPlugin.IMAGE_TOOLBAR_START));
                        toolbarStartProfiling.setSelection(false);
                    }
                });
                break;

            default:
                break;
            }
        }
    }
}
