/*
 * Builds a toolbar with back and forward history buttons and binds them to the editor's
 * CallStackModel. A click asks the model to move to the previous or next entry. On every
 * call-stack property change a listener re-reads hasPrevious and hasNext to enable or disable each
 * button. The editor's model must already exist when the constructor runs, since the call-stack
 * model is fetched there.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.editor;

import com.brarovia.tad.tools.qml.profiler.ui.internal.ProfilerUIPlugin;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.CallStackModel;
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

class EventsToolbar extends AbstractToolbar {
    @SuppressWarnings("unused")
    private final ProfilerEditor editor;
    private final CallStackModel model;

    private final ToolItem itemNext;
    private final ToolItem itemPrevious;

    EventsToolbar(final Composite toolbarComposite, final ProfilerEditor _editor) {
        this.editor = _editor;
        // The editor must already hold its model; this call-stack model is the one both buttons
        // drive and the listener below watches.
        this.model = this.editor.getModel().getCallStackModel();

        this.toolbar = new ToolBar(toolbarComposite, SWT.WRAP | SWT.RIGHT | SWT.FLAT);
        this.toolbar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));

        // A leading separator divides these items from whatever the containing composite places
        // before this toolbar.
        new ToolItem(this.toolbar, SWT.SEPARATOR);

        this.itemPrevious = new ToolItem(this.toolbar, SWT.PUSH);
        this.itemPrevious.setImage(ProfilerUIPlugin.getImage(ProfilerUIPlugin.IMAGE_TOOLBAR_HISTORY_BACK));
        this.itemPrevious.setToolTipText(Messages.EventsToolbar_history_move_back);
        // Both history buttons start disabled and become enabled only through the call-stack
        // listener below, so they stay off until the first change arrives.
        this.itemPrevious.setEnabled(false);
        this.itemPrevious.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                EventsToolbar.this.model.moveToPrevious();
            }
        });

        this.itemNext = new ToolItem(this.toolbar, SWT.PUSH);
        this.itemNext.setImage(ProfilerUIPlugin.getImage(ProfilerUIPlugin.IMAGE_TOOLBAR_HISTORY_FORWARD));
        this.itemNext.setToolTipText(Messages.EventsToolbar_history_move_forward);
        this.itemNext.setEnabled(false);
        this.itemNext.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                EventsToolbar.this.model.moveToNext();
            }
        });

        // The listener is never removed, so it can outlive the toolbar; the isDisposed checks stop
        // setEnabled from raising an SWT exception on a disposed item.
        this.model.addPropertyChangeListener(CallStackModel.PROP_CALL_STACK, new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                if (!EventsToolbar.this.itemPrevious.isDisposed()) {
                    EventsToolbar.this.itemPrevious.setEnabled(EventsToolbar.this.model.hasPrevious());
                }
                if (!EventsToolbar.this.itemNext.isDisposed()) {
                    EventsToolbar.this.itemNext.setEnabled(EventsToolbar.this.model.hasNext());
                }
            }
        });

    }
}
