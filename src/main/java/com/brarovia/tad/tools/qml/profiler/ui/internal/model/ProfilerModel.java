package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

import com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures.JQDeclarativeTraceData.DetailType;
import com.brarovia.tad.tools.qml.profiler.ProfilerTraceSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.ProfilerUIPlugin;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerData;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerEvent;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanType;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanTypeId;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;

/**
 * The model an editor and its views share: the trace data, the type tree shown as rows, the call
 * stack, the visible time window and the selected span. It fires "data", "timeWindow",
 * "selectedSpanIndex", "traverseMode" and "showIdle".
 */
public class ProfilerModel extends AbstractModel {

	public static final double ZOOM_IN_FACTOR = 0.8;
	public static final double ZOOM_OUT_FACTOR = 1.25;
	/**
	 * The smallest time window zooming in reaches, in nanoseconds.
	 */
	public static final long MIN_TIME_WINDOW_SIZE = 1000;

	private final TreeModel typeTreeModel = new TreeModel();
	private final CallStackModel callStackModel;
	private ProfilerData data = new ProfilerData();
	private String projectName = ""; //$NON-NLS-1$
	private String uiaSelector;
	private long timeWindowBegin = 0;
	private long timeWindowSize = 0;
	/**
	 * Index into the selected row's spans sorted by start, or -1.
	 */
	private int selectedSpanIndex = -1;
	private boolean selectingSpan = false;
	private TraverseMode traverseMode = TraverseMode.BY_TIMESTAMP;
	private boolean showIdle = false;

	public ProfilerModel() {
		// Another row drops the selected span, unless selectSpan is choosing both.
		typeTreeModel.addPropertyChangeListener(TreeModel.PROP_SELECTED_ITEM_INDEX, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (!selectingSpan) {
					setSelectedSpanIndex(-1);
				}
			}
		});
		// The call stack model reads the tree model in its constructor.
		callStackModel = new CallStackModel(this);
		buildRows();
	}

	public TreeModel getTypeTreeModel() {
		return typeTreeModel;
	}

	public CallStackModel getCallStackModel() {
		return callStackModel;
	}

	/**
	 * Never null: an empty ProfilerData stands for no data.
	 */
	public ProfilerData getData() {
		return data;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName == null ? "" : projectName; //$NON-NLS-1$
	}

	public String getUiaSelector() {
		return uiaSelector;
	}

	/**
	 * Shows a live trace (its first idle span stripped). Null clears the data, or in dummy-data
	 * mode shows a generated trace.
	 */
	public void initializeFromTraceTree(ProfilerTraceSpan root) {
		ProfilerTraceSpan tree = root;
		if (tree == null && ProfilerUIPlugin.CSPROFILER_DUMMY_DATA) {
			tree = createDummyTrace();
		}
		setData(tree == null ? new ProfilerData() : new ProfilerData(tree, true, projectName, uiaSelector));
	}

	/**
	 * Reads a trace file on the calling thread, then shows it on the display's thread. A file the
	 * reader rejects throws and leaves the model as it was.
	 */
	public void loadFromFileInBackground(String path, IProgressMonitor monitor, Display display) throws Exception {
		final ProfilerDataReader reader = new ProfilerDataReader(path, monitor);
		final ProfilerData newData = new ProfilerData(reader.getRootSpan(), false, reader.getProjectName(),
				reader.getUiaSelector());
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				projectName = reader.getProjectName();
				uiaSelector = reader.getUiaSelector();
				setData(newData);
			}
		});
	}

	public void saveToFile(String filename, IProgressMonitor monitor) throws Exception {
		new ProfilerDataWriter(projectName, uiaSelector, data, monitor).saveTimeWindowToFile(filename, 0,
				data.getMaxTimestamp(), monitor);
	}

	/**
	 * Writes only the spans that overlap the current time window.
	 */
	public void saveTimeWindowToFile(String filename, IProgressMonitor monitor) throws Exception {
		new ProfilerDataWriter(projectName, uiaSelector, data, monitor).saveTimeWindowToFile(filename,
				timeWindowBegin, timeWindowSize, monitor);
	}

	private void setData(ProfilerData newData) {
		typeTreeModel.setSelectedItemIndex(TreeModel.NO_SELECTION);
		data = newData;
		if (data.getUiaSelector() != null) {
			uiaSelector = data.getUiaSelector();
		}
		buildRows();
		timeWindowBegin = 0;
		timeWindowSize = data.getMaxTimestamp();
		propertyChangeSupport.firePropertyChange("data", null, data); //$NON-NLS-1$
		propertyChangeSupport.firePropertyChange("timeWindow", null, null); //$NON-NLS-1$
	}

	/**
	 * One row per span type, depth first from the root.
	 */
	private void buildRows() {
		typeTreeModel.clear();
		addRows(data.getType(ProfilerSpanTypeId.ROOT), null);
	}

	private void addRows(ProfilerSpanType type, TreeItemModel parent) {
		TreeItemModel item = new TreeItemModel(typeTreeModel, type, parent);
		item.setHidden(type == data.getType(ProfilerSpanTypeId.IDLE) && !showIdle);
		typeTreeModel.addItemModel(item);
		for (ProfilerSpanType child : type.getChildren()) {
			addRows(child, item);
		}
	}

	// Time window

	public long getTimeWindowBegin() {
		return timeWindowBegin;
	}

	public long getTimeWindowSize() {
		return timeWindowSize;
	}

	public long getMaxTimestamp() {
		return data.getMaxTimestamp();
	}

	public void setTimeWindowBegin(long begin) {
		setTimeWindow(begin, timeWindowSize);
	}

	public void setTimeWindowSize(long size) {
		setTimeWindow(timeWindowBegin, size);
	}

	public void setTimeWindow(long begin, long size) {
		timeWindowBegin = begin;
		timeWindowSize = size;
		propertyChangeSupport.firePropertyChange("timeWindow", null, null); //$NON-NLS-1$
	}

	/**
	 * False for a factor below 1 once the window is at its smallest, and for a factor above 1 once
	 * it shows the whole trace.
	 */
	public boolean canZoom(double factor) {
		if (factor < 1.0) {
			return timeWindowSize > MIN_TIME_WINDOW_SIZE;
		}
		return timeWindowSize < getMaxTimestamp();
	}

	/**
	 * Scales the window by the factor and keeps timePoint at the same relative place in it, within
	 * [0, max].
	 */
	public void zoom(double factor, long timePoint) {
		long size = Math.max(MIN_TIME_WINDOW_SIZE, Math.min(getMaxTimestamp(), Math.round(timeWindowSize * factor)));
		double ratio = timeWindowSize == 0 ? 0.5 : (double) (timePoint - timeWindowBegin) / timeWindowSize;
		setTimeWindow(clampBegin(timePoint - Math.round(ratio * size), size), size);
	}

	private long clampBegin(long begin, long size) {
		return Math.max(0, Math.min(begin, getMaxTimestamp() - size));
	}

	// Span selection

	public int getSelectedSpanIndex() {
		return selectedSpanIndex;
	}

	private void setSelectedSpanIndex(int index) {
		int oldValue = selectedSpanIndex;
		selectedSpanIndex = index;
		propertyChangeSupport.firePropertyChange("selectedSpanIndex", oldValue, index); //$NON-NLS-1$
	}

	/**
	 * Selects the row at itemIndex of the type tree and the span at spanIndex of that row's spans
	 * sorted by start.
	 */
	public void selectSpan(int itemIndex, int spanIndex) {
		selectingSpan = true;
		try {
			typeTreeModel.setSelectedItemIndex(itemIndex);
		} finally {
			selectingSpan = false;
		}
		setSelectedSpanIndex(typeTreeModel.getSelectedItemIndex() == itemIndex ? spanIndex : -1);
	}

	public boolean hasNextSpan() {
		return getNeighbourSpanIndex(1) != -1;
	}

	public boolean hasPreviousSpan() {
		return getNeighbourSpanIndex(-1) != -1;
	}

	public void moveToNextSpan() {
		moveToSpan(getNeighbourSpanIndex(1));
	}

	public void moveToPreviousSpan() {
		moveToSpan(getNeighbourSpanIndex(-1));
	}

	/**
	 * Selects the span and, when it lies outside the window, centres the window on it.
	 */
	private void moveToSpan(int index) {
		if (index == -1) {
			return;
		}
		ProfilerSpan span = getSelectedRowSpans().get(index);
		if (!span.belongToTimeWindow(timeWindowBegin, timeWindowBegin + timeWindowSize)) {
			long centre = span.getStartTimestamp() + span.getDuration() / 2;
			setTimeWindowBegin(clampBegin(centre - timeWindowSize / 2, timeWindowSize));
		}
		setSelectedSpanIndex(index);
	}

	private List<ProfilerSpan> getSelectedRowSpans() {
		Object type = typeTreeModel.getSelectedItemCustomData();
		return type == null ? null : ((ProfilerSpanType) type).getSpansSortedByStart();
	}

	/**
	 * The index of the span step places away from the selected one in the traverse order, or -1.
	 */
	private int getNeighbourSpanIndex(int step) {
		List<ProfilerSpan> spans = getSelectedRowSpans();
		if (spans == null || selectedSpanIndex < 0 || selectedSpanIndex >= spans.size()) {
			return -1;
		}
		if (traverseMode == TraverseMode.BY_TIMESTAMP) {
			int index = selectedSpanIndex + step;
			return index >= 0 && index < spans.size() ? index : -1;
		}
		List<ProfilerSpan> byDuration = new ArrayList<>(spans);
		Collections.sort(byDuration, ProfilerSpan.DURATION_COMPARATOR);
		int index = byDuration.indexOf(spans.get(selectedSpanIndex)) + step;
		return index >= 0 && index < byDuration.size() ? spans.indexOf(byDuration.get(index)) : -1;
	}

	public void setTraverseMode(TraverseMode traverseMode) {
		TraverseMode oldValue = this.traverseMode;
		this.traverseMode = traverseMode;
		propertyChangeSupport.firePropertyChange("traverseMode", oldValue, traverseMode); //$NON-NLS-1$
	}

	public boolean getShowIdle() {
		return showIdle;
	}

	/**
	 * Shows or hides the row of idle spans.
	 */
	public void setShowIdle(boolean showIdle) {
		boolean oldValue = this.showIdle;
		this.showIdle = showIdle;
		ProfilerSpanType idle = data.getType(ProfilerSpanTypeId.IDLE);
		for (TreeItemModel item : typeTreeModel.getItemModels()) {
			if (item.getCustomData() == idle) {
				item.setHidden(!showIdle);
			}
		}
		typeTreeModel.itemsChanged();
		propertyChangeSupport.firePropertyChange("showIdle", oldValue, showIdle); //$NON-NLS-1$
	}

	/**
	 * Reveals and selects the row of the event's type.
	 */
	public void selectEvent(ProfilerEvent event) {
		List<TreeItemModel> items = typeTreeModel.getItemModels();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getCustomData() == event.getType()) {
				typeTreeModel.showSelectedLine(i);
				typeTreeModel.setSelectedItemIndex(i);
				return;
			}
		}
	}

	/**
	 * Five seconds of frames, idle time, bindings, signal handlers and component creation, for
	 * trying the views without a device.
	 */
	private static ProfilerTraceSpan createDummyTrace() {
		final long ms = 1000000L;
		ProfilerTraceSpan root = new ProfilerTraceSpan(DetailType.Invalid);
		for (long t = 0; t < 5000 * ms; t += 100 * ms) {
			addDummySpan(root, DetailType.Painting, t, 40 * ms, "", 0, "{\"type\":\"frame\"}"); //$NON-NLS-1$ //$NON-NLS-2$
			addDummySpan(root, DetailType.Painting, t + 40 * ms, 60 * ms, "", 0, "{\"type\":\"idle\"}"); //$NON-NLS-1$ //$NON-NLS-2$
			addDummySpan(root, DetailType.SceneGraphRendererFrame, t + 5 * ms, 20 * ms, "", 0, ""); //$NON-NLS-1$ //$NON-NLS-2$
			ProfilerTraceSpan signal = addDummySpan(root, DetailType.HandlingSignal, t + 50 * ms, 10 * ms + t / 1000,
					"asset:///main.qml", 30, "clicked():console.log(\"clicked\")"); //$NON-NLS-1$ //$NON-NLS-2$
			addDummySpan(signal, DetailType.Binding, t + 52 * ms, 3 * ms, "asset:///main.qml", 12, //$NON-NLS-1$
					"(function $width() { return parent.width / 2 })"); //$NON-NLS-1$
			addDummySpan(root, DetailType.Binding, t + 70 * ms, 2 * ms + t / 2000, "asset:///Button.qml", 8, //$NON-NLS-1$
					"(function $text() { return \"OK\" })"); //$NON-NLS-1$
		}
		ProfilerTraceSpan creating = addDummySpan(root, DetailType.Creating, 10 * ms, 30 * ms, "", 0, //$NON-NLS-1$
				"asset:///main.qml"); //$NON-NLS-1$
		addDummySpan(creating, DetailType.Compiling, 12 * ms, 8 * ms, "", 0, "asset:///Button.qml"); //$NON-NLS-1$ //$NON-NLS-2$
		return root;
	}

	private static ProfilerTraceSpan addDummySpan(ProfilerTraceSpan parent, DetailType type, long start,
			long duration, String location, int line, String details) {
		ProfilerTraceSpan span = new ProfilerTraceSpan(type, parent);
		span.setStartTimeNs(start);
		span.setDurationNs(duration);
		span.setLocationData(location);
		span.setLocationLine(line);
		span.setDetailData(details);
		return span;
	}
}
