/*
 * Shows the trace's events in one table, with the callers and callees of the current event in two
 * tables below it, and keeps all three in step with the model. The table listeners never change
 * the tables themselves; they pass the choice to the call-stack model, and the model's property
 * changes bring it back. A "data" change refills the events table and then re-shows the current
 * event. A call-stack change or a new timeline type selection only re-shows it. The current event
 * is worked out again from the type tree each time, and each table row carries its ProfilerEvent
 * or ProfilerData.Call as item data.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.events;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.CallStackModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerData;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerEvent;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanType;
import com.brarovia.tad.tools.qml.profiler.ui.internal.nls.Messages;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.StringUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.TimeUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The Events tab: every event of the trace above, the callers and callees of the current event
 * below. Choosing an event starts a new call stack with it; double-clicking a caller or callee
 * steps to it. The current event is the one of the type selected in the timeline.
 */
public class ProfilerEventsView {

    private final ProfilerModel model;
    private final SashForm root;
    /**
     * Each row's data is the ProfilerEvent it shows; showCurrentEvent finds the selected row by
     * that data.
     */
    private final Table eventsTable;
    /**
     * Row data here and in calleesTable is a ProfilerData.Call, which the double-click listeners
     * read.
     */
    private final Table callersTable;
    private final Table calleesTable;

    public ProfilerEventsView(Composite parent, ProfilerModel model) {
        this.model = model;
        final CallStackModel callStackModel = model.getCallStackModel();

        root = new SashForm(parent, SWT.VERTICAL);
        // Four columns; createTable makes the first one 250 pixels wide and the others 120.
        eventsTable = createTable(root, Messages.ProfilerEventsView_Event, Messages.ProfilerEventsView_Kind,
                Messages.ProfilerEventsView_Location, Messages.ProfilerEventsView_Details);
        SashForm calls = new SashForm(root, SWT.HORIZONTAL);
        callersTable = createTable(calls, Messages.ProfilerEventsView_Callers, Messages.ProfilerEventsView_Calls,
                Messages.ProfilerEventsView_Total_Time);
        calleesTable = createTable(calls, Messages.ProfilerEventsView_Callees, Messages.ProfilerEventsView_Calls,
                Messages.ProfilerEventsView_Total_Time);

        eventsTable.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event e) {
                ProfilerEvent event = (ProfilerEvent) e.item.getData();
                // Clicking the row that is already current does nothing, so the call stack built
                // from it is kept and not started over.
                if (event != getCurrentEvent()) {
                    callStackModel.userSelectedNewCallStackEvent(event);
                }
            }
        });
        // SWT sends DefaultSelection on a double-click or Enter; this steps the call stack to the
        // caller of the chosen call.
        callersTable.addListener(SWT.DefaultSelection, new Listener() {
            @Override
            public void handleEvent(Event e) {
                callStackModel.selectCaller(((ProfilerData.Call) e.item.getData()).getCaller());
            }
        });
        calleesTable.addListener(SWT.DefaultSelection, new Listener() {
            @Override
            public void handleEvent(Event e) {
                callStackModel.selectCallee(((ProfilerData.Call) e.item.getData()).getCallee());
            }
        });

        // One listener serves both the call stack and the timeline selection, since either can
        // change which event is current.
        PropertyChangeListener currentEventListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                showCurrentEvent();
            }
        };
        model.addPropertyChangeListener("data", new PropertyChangeListener() { //$NON-NLS-1$
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // The refill has to come first: showCurrentEvent matches rows by their data, and
                // until the refill the rows would still hold events of the old data.
                fillEvents();
                showCurrentEvent();
            }
        });
        callStackModel.addPropertyChangeListener(CallStackModel.PROP_CALL_STACK, currentEventListener);
        model.getTypeTreeModel().addPropertyChangeListener(TreeModel.PROP_SELECTED_ITEM_INDEX, currentEventListener);
        // Only the events table is filled here; no row is selected and the callers and callees
        // tables stay empty until one of the listeners fires.
        fillEvents();
    }

    public Composite getRootComposite() {
        return root;
    }

    private static Table createTable(Composite parent, String... columns) {
        // SINGLE allows one selected row, and FULL_SELECTION highlights the whole row, not just
        // its first cell.
        Table table = new Table(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        for (int i = 0; i < columns.length; i++) {
            TableColumn tableColumn = new TableColumn(table, SWT.LEFT);
            tableColumn.setText(columns[i]);
            tableColumn.setWidth(i == 0 ? 250 : 120);
        }
        return table;
    }

    /**
     * The event of the type selected in the timeline, or null.
     */
    private ProfilerEvent getCurrentEvent() {
        // The selected item's custom data is cast to ProfilerSpanType; when no item is selected,
        // getCurrentEvent returns null.
        Object type = model.getTypeTreeModel().getSelectedItemCustomData();
        return type == null ? null : ((ProfilerSpanType) type).getEvent();
    }

    private void fillEvents() {
        // Model events can arrive after the widgets are disposed; this check makes the refill do
        // nothing in that case.
        if (root.isDisposed()) {
            return;
        }
        eventsTable.removeAll();
        for (ProfilerEvent event : model.getData().getEvents()) {
            // Events whose spans were all dropped have no type and are not shown.
            if (event.getType() != null) {
                TableItem item = new TableItem(eventsTable, SWT.NONE);
                item.setText(new String[] { event.getType().getName(), event.getType().getStaticType().getName(),
                        String.format("%s:%d", event.getLocationData(), event.getLocationLine()), //$NON-NLS-1$
                        StringUtils.getFirstLineFromRawString(event.getDetailData()) });
                item.setData(event);
            }
        }
    }

    private void showCurrentEvent() {
        if (root.isDisposed()) {
            return;
        }
        ProfilerEvent current = getCurrentEvent();
        // Deselecting first means no row stays selected when the current event is null or has no
        // row of its own.
        eventsTable.deselectAll();
        for (TableItem item : eventsTable.getItems()) {
            // Rows are matched by identity with the event object, not by equals.
            if (item.getData() == current) {
                eventsTable.setSelection(item);
                eventsTable.showSelection();
            }
        }
        // Both call tables are cleared on every call and refilled only when there is a current
        // event.
        callersTable.removeAll();
        calleesTable.removeAll();
        if (current != null) {
            // The lists are copied because fillCalls sorts the list it is given in place; the copy
            // leaves the model's own lists in their order.
            fillCalls(callersTable, new ArrayList<ProfilerData.Call>(model.getData().getCallersFor(current)), true);
            fillCalls(calleesTable, new ArrayList<ProfilerData.Call>(model.getData().getCalleesFor(current)), false);
        }
    }

    /**
     * One row per call, the longest total time first.
     */
    private static void fillCalls(Table table, List<ProfilerData.Call> calls, boolean callers) {
        Collections.sort(calls, new Comparator<ProfilerData.Call>() {
            @Override
            public int compare(ProfilerData.Call c1, ProfilerData.Call c2) {
                // c2 comes before c1, so the order is descending: total times 5, 20 and 10 come
                // out as 20, 10, 5.
                return Long.compare(c2.getTotalTime(), c1.getTotalTime());
            }
        });
        for (ProfilerData.Call call : calls) {
            // The callers table names the calling event of each call, the callees table the called
            // one.
            ProfilerEvent event = callers ? call.getCaller() : call.getCallee();
            TableItem item = new TableItem(table, SWT.NONE);
            // An event with no type gets an empty name. The total is shown at microsecond
            // precision, e.g. 1,234,567 ns becomes "1.235 ms".
            item.setText(new String[] { event.getType() == null ? "" : event.getType().getName(), //$NON-NLS-1$
                    Integer.toString(call.getCalls()),
                    TimeUtils.getDurationAsString(call.getTotalTime(), TimeUtils.TimestampPrecision.USEC) });
            // Each row keeps the whole Call, so a double-click can reach either end of it.
            item.setData(call);
        }
    }
}
