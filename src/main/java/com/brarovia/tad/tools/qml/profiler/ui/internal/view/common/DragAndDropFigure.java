package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.geometry.Point;

/**
 * The background of the item area. Dragging fires "dragPosition" with the horizontal move in
 * points since the last event; moving fires "mousePosition" with the pointer, null once it leaves.
 * Figures on top of it pass their mouse events to getMouseSupport().
 */
public class DragAndDropFigure extends Figure {

	private final AbstractMouseSupport mouseSupport;
	private Point dragLocation;

	public DragAndDropFigure(ProfilerModel model) {
		mouseSupport = new AbstractMouseSupport(this) {
			@Override
			public void mousePressed(MouseEvent me) {
				dragLocation = me.getLocation();
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				dragLocation = null;
			}

			@Override
			public void mouseDragged(MouseEvent me) {
				Point location = me.getLocation();
				if (dragLocation != null && location.x != dragLocation.x) {
					int delta = location.x - dragLocation.x;
					dragLocation = location;
					firePropertyChange("dragPosition", null, Integer.valueOf(delta)); //$NON-NLS-1$
				}
				firePropertyChange("mousePosition", null, location); //$NON-NLS-1$
			}

			@Override
			public void mouseMoved(MouseEvent me) {
				firePropertyChange("mousePosition", null, me.getLocation()); //$NON-NLS-1$
			}

			@Override
			public void mouseExited(MouseEvent me) {
				firePropertyChange("mousePosition", null, null); //$NON-NLS-1$
			}
		};
	}

	public AbstractMouseSupport getMouseSupport() {
		return mouseSupport;
	}
}
