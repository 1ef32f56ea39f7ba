/*
 * Builds the span toolbar of the profiler editor and binds each button to the shared ProfilerModel
 * in both directions. Clicks call into the model: save the time window through the editor, toggle
 * idle display, switch traversal between timestamp and duration order, step to the previous or
 * next span, and zoom about the window centre. Property-change listeners on the model and on its
 * type tree model then refresh the buttons. Navigation follows hasPreviousSpan and hasNextSpan,
 * zoom follows canZoom, the idle check follows getShowIdle, and save, idle and mode follow whether
 * any data is loaded. The editor's model must exist when the constructor runs.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.editor;

import com.brarovia.tad.tools.qml.profiler.ui.internal.ProfilerUIPlugin;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TraverseMode;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.nls.Messages;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

class SpansToolbar extends AbstractToolbar {
    private final ProfilerEditor editor;
    private final ProfilerModel model;

    private final ToolItem itemSaveTimewindow;
    private final ToolItem itemMode;
    private final ToolItem itemShowIdle;
    private final ToolItem itemPrevious;
    private final ToolItem itemNext;
    private final ToolItem itemZoomIn;
    private final ToolItem itemZoomOut;

    SpansToolbar(final Composite toolbarComposite, final ProfilerEditor _editor) {
        this.editor = _editor;
        // Fetched once; every click handler and listener below works on this model instance.
        this.model = this.editor.getModel();

        this.toolbar = new ToolBar(toolbarComposite, SWT.WRAP | SWT.RIGHT | SWT.FLAT);
        this.toolbar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

        // Save-window, idle and mode start enabled by default and change only when the data
        // listener at the bottom runs.
        this.itemSaveTimewindow = new ToolItem(this.toolbar, SWT.PUSH);
        this.itemSaveTimewindow.setImage(ProfilerUIPlugin.getImage(ProfilerUIPlugin.IMAGE_TOOLBAR_SAVE_TIME_WINDOW));
        this.itemSaveTimewindow.setToolTipText(Messages.ProfilerEditor_Tooltip_Save_Window_As);
        this.itemSaveTimewindow.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                SpansToolbar.this.editor.doSaveTimeWindowAs();
            }
        });

        new ToolItem(this.toolbar, SWT.SEPARATOR);

        // A CHECK item keeps its own pressed state; the click passes that state to the model, and
        // the showIdle listener copies the model's value back, so the button also reflects changes
        // made elsewhere.
        this.itemShowIdle = new ToolItem(this.toolbar, SWT.CHECK);
        this.itemShowIdle.setImage(ProfilerUIPlugin.getImage(ProfilerUIPlugin.IMAGE_TOOLBAR_SHOW_IDLE));
        this.itemShowIdle.setToolTipText(Messages.SpansToolbar_showIdle);
        this.itemShowIdle.addListener(SWT.Selection, new Listener() {
            @Override public void handleEvent(final Event event) {
                final ToolItem bt = (ToolItem) event.widget;
                SpansToolbar.this.model.setShowIdle(bt.getSelection());
            }
        });

        this.itemMode = new ToolItem(this.toolbar, SWT.CHECK);
        this.itemMode.setImage(ProfilerUIPlugin.getImage(ProfilerUIPlugin.IMAGE_TOOLBAR_MODE));
        this.itemMode.setToolTipText(Messages.ProfilerEditor_Tooltip_Mode);
        this.itemMode.addListener(SWT.Selection, new Listener() {
            @Override public void handleEvent(final Event event) {
                final ToolItem bt = (ToolItem) event.widget;
                // Pressed selects BY_DURATION and released selects BY_TIMESTAMP.
                if (bt.getSelection()) {
                    SpansToolbar.this.model.setTraverseMode(TraverseMode.BY_DURATION);
                } else {
                    SpansToolbar.this.model.setTraverseMode(TraverseMode.BY_TIMESTAMP);
                }
            }
        });

        new ToolItem(this.toolbar, SWT.SEPARATOR);

        this.itemPrevious = new ToolItem(this.toolbar, SWT.PUSH);
        this.itemPrevious.setImage(ProfilerUIPlugin.getImage(ProfilerUIPlugin.IMAGE_TOOLBAR_PREVIOUS));
        this.itemPrevious.setToolTipText(Messages.ProfilerEditor_Tooltip_Move_To_Previous);
        // Both navigation buttons start disabled and are enabled only by the selection and
        // traverse-mode listeners below.
        this.itemPrevious.setEnabled(false);
        this.itemPrevious.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                SpansToolbar.this.model.moveToPreviousSpan();
            }
        });

        this.itemNext = new ToolItem(this.toolbar, SWT.PUSH);
        this.itemNext.setImage(ProfilerUIPlugin.getImage(ProfilerUIPlugin.IMAGE_TOOLBAR_NEXT));
        this.itemNext.setToolTipText(Messages.ProfilerEditor_Tooltip_Move_To_Next);
        this.itemNext.setEnabled(false);
        this.itemNext.addListener(SWT.Selection, new Listener() {
            @Override public void handleEvent(final Event event) {
                SpansToolbar.this.model.moveToNextSpan();
            }
        });

        new ToolItem(this.toolbar, SWT.SEPARATOR);

        this.itemZoomIn = new ToolItem(this.toolbar, SWT.PUSH);
        this.itemZoomIn.setImage(ProfilerUIPlugin.getImage(ProfilerUIPlugin.IMAGE_TOOLBAR_ZOOM_IN));
        this.itemZoomIn.setToolTipText(Messages.ProfilerEditor_Tooltip_Zoom_In);
        this.itemZoomIn.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                // Zooms about the window centre: with begin 1000 and size 500 the point is 1000 +
                // 250 = 1250; integer division drops the half unit when the size is odd.
                final long timePoint = SpansToolbar.this.model.getTimeWindowBegin() +
                        SpansToolbar.this.model.getTimeWindowSize() / 2;
                SpansToolbar.this.model.zoom(ProfilerModel.ZOOM_IN_FACTOR, timePoint);
            }
        });

        this.itemZoomOut = new ToolItem(this.toolbar, SWT.PUSH);
        this.itemZoomOut.setImage(ProfilerUIPlugin.getImage(ProfilerUIPlugin.IMAGE_TOOLBAR_ZOOM_OUT));
        this.itemZoomOut.setToolTipText(Messages.ProfilerEditor_Tooltip_Zoom_Out);
        this.itemZoomOut.addListener(SWT.Selection, new Listener() {
            @Override public void handleEvent(final Event event) {
                // zoom out from center
                final long timePoint = SpansToolbar.this.model.getTimeWindowBegin() +
                        SpansToolbar.this.model.getTimeWindowSize() / 2;
                // The same centre as zoom-in is used with the out factor; the timeWindow listener
                // asks canZoom with this same factor to decide whether the button is enabled.
                SpansToolbar.this.model.zoom(ProfilerModel.ZOOM_OUT_FACTOR, timePoint);
            }
        });

        // Shared by two sources, the model's span selection and the type tree's selected item, so
        // a change in either re-reads both navigation flags.
        final PropertyChangeListener selectionListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                SpansToolbar.this.itemPrevious.setEnabled(SpansToolbar.this.model.hasPreviousSpan());
                SpansToolbar.this.itemNext.setEnabled(SpansToolbar.this.model.hasNextSpan());
            }
        };

        // Property names are plain strings and must match exactly what the model fires, or the
        // listener never runs.
        this.model.addPropertyChangeListener("selectedSpanIndex", selectionListener);
        this.model.getTypeTreeModel().addPropertyChangeListener(TreeModel.PROP_SELECTED_ITEM_INDEX, selectionListener);
        // The zoom buttons get no initial setEnabled, so they stay enabled until the first
        // timeWindow change asks canZoom with each factor.
        this.model.addPropertyChangeListener("timeWindow", new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                if (!SpansToolbar.this.itemZoomIn.isDisposed()) {
                    SpansToolbar.this.itemZoomIn.setEnabled(SpansToolbar.this.model.canZoom(ProfilerModel.ZOOM_IN_FACTOR));
                }
                if (!SpansToolbar.this.itemZoomOut.isDisposed()) {
                    SpansToolbar.this.itemZoomOut.setEnabled(SpansToolbar.this.model.canZoom(ProfilerModel.ZOOM_OUT_FACTOR));
                }
            }
        });

        // Navigation enablement is recomputed when the traversal order changes as well as when the
        // selection changes.
        this.model.addPropertyChangeListener("traverseMode", new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                if (!SpansToolbar.this.itemPrevious.isDisposed()) {
                    SpansToolbar.this.itemPrevious.setEnabled(SpansToolbar.this.model.hasPreviousSpan());
                }
                if (!SpansToolbar.this.itemNext.isDisposed()) {
                    SpansToolbar.this.itemNext.setEnabled(SpansToolbar.this.model.hasNextSpan());
                }
            }
        });

        this.model.addPropertyChangeListener("showIdle", new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                // Only the check state is set; a programmatic setSelection sends no Selection
                // event, so this does not call setShowIdle again.
                SpansToolbar.this.itemShowIdle.setSelection(SpansToolbar.this.model.getShowIdle());
            }
        });

        this.model.addPropertyChangeListener("data", new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                // getData must return a collection, not null; an empty one disables save, idle and
                // mode together, and any loaded data enables all three.
                final boolean hasData = !SpansToolbar.this.model.getData().isEmpty();
                SpansToolbar.this.itemSaveTimewindow.setEnabled(hasData);
                SpansToolbar.this.itemMode.setEnabled(hasData);
                SpansToolbar.this.itemShowIdle.setEnabled(hasData);
            }
        });
    }
}
