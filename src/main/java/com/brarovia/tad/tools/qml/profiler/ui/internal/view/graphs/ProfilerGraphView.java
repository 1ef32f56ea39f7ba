/*
 * Paints every graph in the model's data as a line chart in its own horizontal band, one above the
 * other, on a double-buffered canvas. The painting is redone whenever the model's "data" property
 * changes. Each band gets an equal share of the height and holds a label, a gray baseline and a
 * blue polyline. The polyline is scaled so that the largest point reaches just under the label.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.graphs;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.Graph;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Draws the graphs of the model's data one above the other, each scaled to its band.
 */
public class ProfilerGraphView extends Canvas {

    /**
     * The gap in pixels kept around each band's content and at the left and right edges.
     */
    private static final int MARGIN = 5;

    private final ProfilerModel model;

    public ProfilerGraphView(Composite parent, ProfilerModel model) {
        super(parent, SWT.DOUBLE_BUFFERED);
        this.model = model;
        addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                paintGraphs(e.gc);
            }
        });
        model.addPropertyChangeListener("data", new PropertyChangeListener() { //$NON-NLS-1$
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // A data change can come after the canvas is disposed, and redraw must not be
                // called then.
                if (!isDisposed()) {
                    redraw();
                }
            }
        });
    }

    private void paintGraphs(GC gc) {
        List<Graph> graphs = model.getData().getGraphs();
        Rectangle area = getClientArea();
        // Nothing is drawn when there are no graphs or when the width leaves no room between the
        // two margins.
        if (graphs.isEmpty() || area.width <= 2 * MARGIN) {
            return;
        }
        // This is integer division: a height of 100 shared by 3 graphs gives bands of 33 pixels,
        // and the last pixel stays empty.
        int bandHeight = area.height / graphs.size();
        int textHeight = gc.getFontMetrics().getHeight();
        for (int g = 0; g < graphs.size(); g++) {
            Graph graph = graphs.get(g);
            int top = g * bandHeight + MARGIN;
            int bottom = (g + 1) * bandHeight - MARGIN;
            gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
            gc.drawString(graph.getName(), MARGIN, top, true);
            gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
            gc.drawLine(MARGIN, bottom, area.width - MARGIN, bottom);

            List<Integer> points = graph.getPoints();
            // Starting at 1 keeps the divisor in yScale above zero when every point is 0.
            int maxValue = 1;
            for (int value : points) {
                maxValue = Math.max(maxValue, value);
            }
            // The points spread over the width between the margins; a graph with a single point
            // gets a step of 0 and sits at the left margin.
            double xStep = points.size() > 1 ? (double) (area.width - 2 * MARGIN) / (points.size() - 1) : 0;
            // The label's height is left out so the peak stays below the name. For example, top 5,
            // bottom 95 and a 15-pixel font give 75 pixels, and with a largest value of 150 the
            // scale is 0.5.
            double yScale = (double) Math.max(1, bottom - top - textHeight) / maxValue;
            int[] polyline = new int[2 * points.size()];
            for (int i = 0; i < points.size(); i++) {
                polyline[2 * i] = MARGIN + (int) Math.round(i * xStep);
                // Screen y grows downward, so a value is drawn as a distance up from the baseline.
                polyline[2 * i + 1] = bottom - (int) Math.round(points.get(i) * yScale);
            }
            gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
            gc.drawPolyline(polyline);
        }
    }
}
