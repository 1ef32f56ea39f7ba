/*
 * Shows the timeline as an SWT canvas that draws MainFigure through a draw2d LightweightSystem.
 * Resizes, mouse-wheel events and changes of the type tree's selected item are passed on to the
 * figure.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * The timeline control: a canvas showing MainFigure through draw2d.
 */
public class ProfilerSpanView extends Canvas {

    /**
     * The field has package access, so other classes in this package can reach the figure.
     */
    final MainFigure figure;

    public ProfilerSpanView(Composite parent, ProfilerModel model) {
        super(parent, SWT.DOUBLE_BUFFERED);
        // The LightweightSystem hooks itself to this canvas and paints and dispatches events for
        // its contents figure.
        LightweightSystem lightweightSystem = new LightweightSystem(this);
        figure = new MainFigure(this, model);
        lightweightSystem.setContents(figure);

        // The figure takes the canvas' size first; updateSize must come after that.
        addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                Rectangle area = getClientArea();
                figure.setSize(area.width, area.height);
                figure.updateSize();
            }
        });
        addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseScrolled(MouseEvent e) {
                // The figure gets the raw SWT wheel event and decides for itself what to do with
                // it.
                figure.handleMouseScroll(e);
            }
        });
        model.getTypeTreeModel().addPropertyChangeListener(TreeModel.PROP_SELECTED_ITEM_INDEX,
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        // Whenever the selected type changes, the timeline scrolls to show that
                        // type's line.
                        figure.scrollToSelectedLine();
                    }
                });
    }
}
