package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanType;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a TreeModel, standing for one ProfilerSpanType (its custom data). The root row has
 * level 0 and is never shown; its children have level 1.
 */
public class TreeItemModel {

	private final TreeModel treeModel;
	private final ProfilerSpanType type;
	private final TreeItemModel parent;
	private final List<TreeItemModel> children = new ArrayList<>();
	private final int level;
	private boolean expanded;
	private boolean hidden = false;

	TreeItemModel(TreeModel treeModel, ProfilerSpanType type, TreeItemModel parent) {
		this.treeModel = treeModel;
		this.type = type;
		this.parent = parent;
		this.level = parent == null ? 0 : parent.level + 1;
		// The root starts expanded, every other row collapsed.
		this.expanded = parent == null;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	public TreeItemModel getParent() {
		return parent;
	}

	public Object getCustomData() {
		return type;
	}

	public String getName() {
		return type.getName();
	}

	public int getLevel() {
		return level;
	}

	public boolean hasChildrens() {
		return !children.isEmpty();
	}

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * A row without children has nothing to expand and stays collapsed.
	 */
	public void setExpanded(boolean expanded) {
		if (!hasChildrens()) {
			return;
		}
		this.expanded = expanded;
		treeModel.itemsChanged();
	}

	/**
	 * Sets the flag without telling the tree; the caller fires the change.
	 */
	void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * False for the root, for a hidden row and for a row with a collapsed ancestor.
	 */
	public boolean isVisible() {
		if (parent == null || hidden) {
			return false;
		}
		for (TreeItemModel item = parent; item != null; item = item.parent) {
			if (!item.expanded) {
				return false;
			}
		}
		return true;
	}

	public void select() {
		treeModel.setSelectedItemIndex(treeModel.getItemModels().indexOf(this));
	}

	@Override
	public String toString() {
		return String.format("TreeItemModel[name=%s, level=%d, expanded=%s]", getName(), level, expanded); //$NON-NLS-1$
	}
}
