package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerEvent;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * @noextend This class is not intended to be subclassed by clients.
 *
 * A model that manages the internal callstack for the traversal of a type tree.
 */
public final class CallStackModel extends AbstractModel {

	/**
	 * Call stack property name
	 */
	static public final String PROP_CALL_STACK = "callStack";

	private final ProfilerModel model;
	private final List<ProfilerEvent> callStack;
	/**
	 * Index of the selected entry in callStack, or -1 when the stack is empty.
	 */
	private int position;
	private boolean firedSelectionChange = false;

	/**
	 * Constructs a new CallStackModel
	 */
	CallStackModel(final ProfilerModel model) {
		this.model = model;
		this.callStack = new ArrayList<ProfilerEvent>();
		clear();

		/**
		 * Listen to the changes to the selected item in the Type Tree
		 */
		model.getTypeTreeModel().addPropertyChangeListener(
				TreeModel.PROP_SELECTED_ITEM_INDEX, new PropertyChangeListener() {

					@Override
					public void propertyChange(PropertyChangeEvent evt) {

						// Ignores selection changes raised while selectEvent runs, so this model's
						// own navigation does not collapse the stack to a single entry.
						if (firedSelectionChange) {
							return;
						}

						Object data = model.getTypeTreeModel().getSelectedItemCustomData();

						if (data == null) {
							clear();
							return;
						}

						// Custom data of a selected item must be a ProfilerSpanType; anything else
						// throws ClassCastException.
						ProfilerEvent event = ((ProfilerSpanType) data).getEvent();

						if (event == null) {
							clear();
							return;
						}

						// Unlike userSelectedNewCallStackEvent, this neither fires PROP_CALL_STACK
						// nor selects the event again.
						selectNewCallStackEvent(event);
					}
				});
	}

	/**
	 * Check if more callstack information is available following the currently selected stack item
	 * provided by this model.
	 *
	 * @return <code>true</code> only when more stack information is available, otherwise
	 *         <code>false</code>.
	 */
	public boolean hasNext() {
		if (position == -1) {
			return false;
		}
		if (position < callStack.size() - 1) {
			return true;
		}
		return false;
	}

	/**
	 * Check if more callstack information is available to the left of the currently selected stack
	 * item provided by this model.
	 *
	 * @return <code>true</code> only when more stack information is available, otherwise
	 *         <code>false</code>.
	 */
	public boolean hasPrevious() {
		if (position == -1) {
			return false;
		}
		if (position > 0) {
			return true;
		}
		return false;
	}

	private void selectNewCallStackEvent(ProfilerEvent event) {
		callStack.clear();
		callStack.add(event);
		position = 0;
	}

	/**
	 * When the user selects an event from the Type Tree the callstack is reset to have just this
	 * event.
	 *
	 * @param event event that the user selected.
	 */
	public void userSelectedNewCallStackEvent(ProfilerEvent event) {
		selectNewCallStackEvent(event);
		selectEvent(event);
	}

	private void selectEvent(final ProfilerEvent event) {
		try {
			firedSelectionChange = true;
			model.selectEvent(event);
			// Fired on every selection, even when the stack is unchanged. The old and new values
			// differ, so PropertyChangeSupport does not suppress it.
			propertyChangeSupport.firePropertyChange(PROP_CALL_STACK, false, true);
		} finally {
			// Reset in finally so an exception from model.selectEvent cannot leave the listener
			// muted.
			firedSelectionChange = false;
		}
	}

	/**
	 * Add a new event on the call stack such that it is the caller of the current event and select
	 * it.
	 */
	public void selectCaller(final ProfilerEvent event) {
		// At the head, the caller is inserted in front and position stays 0, now pointing at it.
		// Example: [B] with caller A gives [A, B].
		if (position == 0) {
			callStack.add(0, event);
		} else {
			// If the entry to the left is already this caller, this just steps onto it. Otherwise
			// everything to the left is dropped and the new head is replaced. Example: [X, Y, C]
			// at position 2 with caller A gives [A, C] at position 0.
			position--;
			if (event != callStack.get(position)) {
				adjustStackHead();
				callStack.set(0, event);
				position = 0;
			}
		}
		selectEvent(event);
	}

	/**
	 * Add a new event on the call stack such that it is the callee of the current event and select
	 * it.
	 */
	public void selectCallee(final ProfilerEvent event) {
		// Entries right of the selection are dropped first, so the callee becomes the new tail and
		// position points at it. With an empty stack (position -1), the callee becomes the only
		// entry at 0.
		adjustStackTail();
		callStack.add(event);
		position++;
		selectEvent(event);
	}

	/**
	 * Remove all elements to the right of the current selection
	 */
	private void adjustStackTail() {
		// The size check ends the loop when position is -1, which would otherwise never satisfy
		// the condition on an empty list.
		while (callStack.size() != 0 && position < callStack.size() - 1) {
			callStack.remove(callStack.size() - 1);
		}
	}

	/**
	 * Remove all elements to the left of the current selection.
	 */
	private void adjustStackHead() {
		while (callStack.size() != 0 && position != 0) {
			callStack.remove(0);
			position--;
		}
	}

	/**
	 * Remove all items from the stack
	 */
	private void clear() {
		callStack.clear();
		// -1 makes both hasNext and hasPrevious return false.
		position = -1;
		propertyChangeSupport.firePropertyChange(PROP_CALL_STACK, false, true);
	}

	/**
	 * Select the stack element to the right of the currently selected element.
	 * <p>
	 * Does nothing if no call stack element is available to the right of the current selection
	 * (see {@link #hasNext()}).
	 * </p>
	 */
	public void moveToNext() {
		if (!hasNext()) {
			return;
		}
		position++;
		selectEvent(callStack.get(position));
	}

	/**
	 * Select the stack element to the left of the currently selected element.
	 * <p>
	 * Does nothing if no call stack element is available to the left of the current selection
	 * (see {@link #hasPrevious()}).
	 * </p>
	 */
	public void moveToPrevious() {
		if (!hasPrevious()) {
			return;
		}
		position--;
		selectEvent(callStack.get(position));
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder stack = new StringBuilder();
		for (ProfilerEvent event : callStack) {
			stack.append(String.format("\"%s:%s\";", event.getLocationData(),
					event.getLocationLine()));
		}
		return String.format("CallStackModel[position=%d, callStack.size=%d stack=%s]", position,
				callStack.size(), stack.toString());
	}
}
