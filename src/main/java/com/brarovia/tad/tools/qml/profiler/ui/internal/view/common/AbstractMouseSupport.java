package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;

/**
 * Mouse and motion listener whose methods do nothing; subclasses override what they need.
 */
public abstract class AbstractMouseSupport implements MouseListener, MouseMotionListener {

	public AbstractMouseSupport() {
	}

	/**
	 * Registers itself on the figure for mouse and motion events.
	 */
	public AbstractMouseSupport(IFigure figure) {
		figure.addMouseListener(this);
		figure.addMouseMotionListener(this);
	}

	@Override
	public void mousePressed(MouseEvent me) {
	}

	@Override
	public void mouseReleased(MouseEvent me) {
	}

	@Override
	public void mouseDoubleClicked(MouseEvent me) {
	}

	@Override
	public void mouseDragged(MouseEvent me) {
	}

	@Override
	public void mouseEntered(MouseEvent me) {
	}

	@Override
	public void mouseExited(MouseEvent me) {
	}

	@Override
	public void mouseHover(MouseEvent me) {
	}

	@Override
	public void mouseMoved(MouseEvent me) {
	}
}
