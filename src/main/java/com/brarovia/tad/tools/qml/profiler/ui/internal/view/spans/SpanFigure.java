package com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.AbstractMouseSupport;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.TimeUtils;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

/**
 * Represents a visual span in the canvas (the color is based on the
 * type of the span).
 *
 */
class SpanFigure extends RoundedRectangle
{
	/**
	 * Round radius for span
	 */
	public static final int ROUND = 5;
	
    /**
     * This is the span associated with this figure.
     */
    private final ProfilerSpan span;
    
    /**
     * This is the tooltip to be shown while hovering this span.
     */
    private final SpanToolTipFigure tooltip;
    
    /**
     * Initializes with the parent, span, colors and tooltip helper.
     * @param parent The parent figure (used to get the font).
     * @param span The span for which we have the visual representation.
     * @param background The color for the background.
     * @param border The color for the border.
     * @param toolTipHelper The helper to hide/show tooltips.
     */
    SpanFigure(IFigure parent, ProfilerSpan span, Color background, Color border,
    		final ToolTipHelper toolTipHelper)
    {
        // Default corner size. MainFigure overrides it with the width whenever a span is narrower
        // than ROUND.
        setCornerDimensions(new Dimension(ROUND,ROUND));
        setFont(parent.getFont());
        this.span = span;
        // Microsecond precision applies only to the tooltip's duration text; the timestamp is
        // formatted without it.
        TimeUtils.TimestampPrecision ts_precision = TimeUtils.TimestampPrecision.USEC;
        setBackgroundColor(background);
        setForegroundColor(border);
        // The tooltip is built once, when the figure is created, not on each hover, so it shows
        // the span's values at creation time.
        this.tooltip = new SpanToolTipFigure(parent, span, ts_precision);
        new AbstractMouseSupport(this)
        {
            public void mouseHover(MouseEvent me)
            {
                Control control = toolTipHelper.getControl();
                // The event position is converted to display coordinates through the control,
                // because the tooltip is placed by absolute screen position.
                org.eclipse.swt.graphics.Point absolute = control.toDisplay(new org.eclipse.swt.graphics.Point(me.x, me.y));
                toolTipHelper.displayToolTipNear(SpanFigure.this, SpanFigure.this.tooltip, absolute.x, absolute.y);
            }
            
            public void mouseExited(MouseEvent me)
            {
                // Leaving the span hides any tooltip that is showing, not only this span's.
                toolTipHelper.hideIfShowing();
            }
        };
    }
    
    /**
     * @return The profiler span represented by a vision structure
     */
    ProfilerSpan getSpan()
    {
        return span;
    }
    
    /**
     * @return the string representation of this item.
     */
    public String toString()
    {
        return new StringBuilder("SpanFigure[span=").append(span).append("]").toString();
    }
}
