package com.brarovia.tad.tools.qml.profiler.ui.internal.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base of the models: named property changes are fired to the listeners registered for that name.
 */
public abstract class AbstractModel {

	/**
	 * Ready before any subclass constructor runs, so constructors may fire.
	 */
	protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}
}
