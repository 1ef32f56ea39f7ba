/*
 * Holds the flat list of rows behind a tree view, the selected row and the window of rows
 * currently shown, and reports changes through the inherited propertyChangeSupport. Selecting an
 * expanded row is refused, and itemsChanged drops a selection that has since become expanded or
 * hidden. The view stores its window with setVisible, which fires no event. scrollToLine and
 * showSelectedLine move the window start and fire PROP_VISIBLE_INDEX_BEGIN. showSelectedLine
 * expands every ancestor of a row before scrolling to it.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TreeModel extends AbstractModel {

	public static final String PROP_SELECTED_ITEM_INDEX = "selectedItemIndex";
	public static final String PROP_VISIBLE_INDEX_BEGIN = "visibleIndexBegin";
	public static final String PROP_ITEMS = "items";

	private final ArrayList<TreeItemModel> items;
	private int visibleIndexBegin = 0;
	private int visibleIndexEnd = 0;
	private int visibleSize = 0;
	private double visibleLines = 0.0;
	public static final int NO_SELECTION = -1;
	private int selectedItemIndex = NO_SELECTION;

	public TreeModel() {
		super();
		items = new ArrayList<>();
	}

	/**
	 * Read-only view over the live list, so rows added later show through it.
	 */
	public List<TreeItemModel> getItemModels() {
		return Collections.unmodifiableList(items);
	}

	public void addItemModel(TreeItemModel itemModel) {
		items.add(itemModel);
	}

	/**
	 * Resets rows, selection and window without firing any property change.
	 */
	public void clear() {
		items.clear();
		selectedItemIndex = NO_SELECTION;
		visibleIndexBegin = 0;
		visibleIndexEnd = 0;
		visibleSize = 0;
		visibleLines = 0;
	}

	public int getSelectedItemIndex() {
		return selectedItemIndex;
	}

	public Object getSelectedItemCustomData() {
		if (selectedItemIndex == NO_SELECTION) {
			return null;
		}
		return items.get(selectedItemIndex).getCustomData();
	}

	public TreeItemModel getSelectedItemModel() {
		if (selectedItemIndex == NO_SELECTION) {
			return null;
		}
		return items.get(selectedItemIndex);
	}

	public void setSelectedItemIndex(int newValue) {
		assert newValue >= NO_SELECTION;
		assert newValue < items.size();

		if (newValue == selectedItemIndex) {
			return;
		}
		// do not allow to select expanded node
		if (newValue != NO_SELECTION && items.get(newValue).isExpanded()) {
			// Example: with nothing selected, asking for an expanded row turns back into
			// NO_SELECTION. The fire below then passes -1 and -1, which PropertyChangeSupport
			// ignores because the values are equal.
			newValue = NO_SELECTION;
		}
		int oldValue = selectedItemIndex;
		selectedItemIndex = newValue;

		propertyChangeSupport.firePropertyChange(PROP_SELECTED_ITEM_INDEX, oldValue, newValue);
	}

	/**
	 * Called within the package after rows change. It re-checks the selection before announcing
	 * PROP_ITEMS, so listeners get the cleared-selection event first. The items event always fires
	 * because its old value is null.
	 */
	void itemsChanged() {
		// if item has changed hierarchy, then reset its selection
		if (selectedItemIndex != NO_SELECTION && items.get(selectedItemIndex).isExpanded()) {
			setSelectedItemIndex(NO_SELECTION);
		}
		if (selectedItemIndex != NO_SELECTION && !items.get(selectedItemIndex).isVisible()) {
			setSelectedItemIndex(NO_SELECTION);
		}

		propertyChangeSupport.firePropertyChange(PROP_ITEMS, null, items);
	}

	public int getVisibleIndexBegin() {
		return visibleIndexBegin;
	}

	/**
	 * Stores the view's window as given and fires no event. scrollToSelectedLine treats end as
	 * exclusive, and visibleLines is not checked.
	 */
	public void setVisible(int visibleIndexBegin, int visibleIndexEnd, int visibleSize, double visibleLines) {
		if (visibleIndexBegin < 0 || visibleIndexEnd < 0 || visibleSize < 0) {
			throw new IllegalArgumentException("Index could not be negative");
		}
		this.visibleIndexBegin = visibleIndexBegin;
		this.visibleIndexEnd = visibleIndexEnd;
		this.visibleSize = visibleSize;
		this.visibleLines = visibleLines;
	}

	private void setVisibleIndexBegin(int newValue) {
		assert newValue >= 0;

		int oldValue = visibleIndexBegin;
		visibleIndexBegin = newValue;

		propertyChangeSupport.firePropertyChange(PROP_VISIBLE_INDEX_BEGIN, oldValue, newValue);
	}

	public int getVisibleIndexEnd() {
		return visibleIndexEnd;
	}

	public int getVisibleSize() {
		return visibleSize;
	}

	public double getVisibleLines() {
		return visibleLines;
	}

	/**
	 * Fires only when the start really moves. The index is not bounded by the row count.
	 */
	public void scrollToLine(int index) {
		if (visibleIndexBegin == index) {
			return;
		}
		setVisibleIndexBegin(index);
	}

	private void scrollToSelectedLine(int index) {
		if (index == NO_SELECTION || index >= visibleIndexBegin && index < visibleIndexEnd) {
			// already visible, do nothing
			return;
		}
		// A row above the window becomes its first row.
		if (index < visibleIndexBegin) {
			scrollToLine(index);
		} else {
			// A row below the window shifts it until the row is the last one (end is exclusive):
			// begin 10, end 30, index 35 gives begin 16.
			scrollToLine(visibleIndexBegin + (index - visibleIndexEnd) + 1);
		}
	}

	public void showSelectedLine(int index) {
		if (index == NO_SELECTION) {
			return;
		}
		// reveal selected item: expand its ancestors, not the row itself
		List<TreeItemModel> modelList = new ArrayList<>();
		// Walking up the parents and inserting each at the front orders the ancestors from the top
		// level down to the direct parent.
		TreeItemModel itemModel = items.get(index);
		while (itemModel.getParent() != null) {
			itemModel = itemModel.getParent();
			modelList.add(0, itemModel);
		}
		for (TreeItemModel item : modelList) {
			if (!item.isExpanded()) {
				item.setExpanded(true);
			}
		}
		// adjust visible range and update
		scrollToSelectedLine(index);
	}
}
