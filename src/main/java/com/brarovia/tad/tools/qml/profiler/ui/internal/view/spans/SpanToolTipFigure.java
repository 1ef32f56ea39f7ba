package com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.nls.Messages;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.FontUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.SimpleToolTipFigure;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.MathUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.StringUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.TimeUtils;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Font;

/**
 * This class is used to show the span tooltips in the timeline.
 *
 */
class SpanToolTipFigure extends Figure 
{
    /**
     * The label indicating the type of the span.
     */
    private final Label typeLabel;
    /**
     * The label with 'Duration '
     */
    private final Label durationLabel;
    /**
     * The label with 'Timestamp'
     */
    private final Label timestampLabel;
    /**
     * The label with the span duration.
     */
    private final Label durationValueLabel;
    /**
     * The label with the timestamp of the span.
     */
    private final Label timestampValueLabel;
    /**
     * The optional description of the type of the span.
     */
    private Label typeExtraInfoLabel;
    /**
     * The horizontal space offset between columns
     */
    private static int X_PADDING = 10;
    
    /**
     * Initializes with the parent figure (to get its font) and the span information.
     * @param parent The parent figure (for getting the font). 
     * @param span The span with the information we want to show.
     * @param ts_precision The precision used to format the duration.
     */
    SpanToolTipFigure(IFigure parent, ProfilerSpan span, TimeUtils.TimestampPrecision ts_precision)
    {
        setFont(parent.getFont());
        // Set internal layout
        this.setLayoutManager(new XYLayout());
        // Set type label
        Font fontBold = FontUtils.getBoldFont(getFont());
        // The type name sits in bold on the first row, at y = 0.
        typeLabel = new Label(span.getType().getStaticType().getName());
        typeLabel.setFont(fontBold);
        // Duration string
        this.durationLabel = new Label(Messages.SpanToolTipFigure_Duration);
        this.durationLabel.setFont(getFont());
        this.durationValueLabel = new Label(TimeUtils.getDurationAsString(span.getDuration(),ts_precision));
        this.durationValueLabel.setFont(getFont());
        // Timestamp string
        this.timestampLabel = new Label(Messages.SpanToolTipFigure_Timestamp);
        this.timestampLabel.setFont(getFont());
        this.timestampValueLabel = new Label(TimeUtils.getTimestampAsString(span.getStartTimestamp()));
        this.timestampValueLabel.setFont(getFont());
        // Row height and offset of the value column
        int yOffset = this.durationLabel.getPreferredSize().height;
        // The value column starts after the wider caption plus 10. Example: captions 60 and 72
        // wide put the values at x = 82.
        int xOffset = Math.max(durationLabel.getPreferredSize().width, 
									timestampLabel.getPreferredSize().width) + X_PADDING;
        // Add labels to internal layout
        Rectangle constrains = new Rectangle(SimpleToolTipFigure.BORDER_PADDING,
                        0,typeLabel.getPreferredSize().width + SimpleToolTipFigure.BORDER_PADDING,
                        typeLabel.getPreferredSize().height);
        this.add(typeLabel, constrains);
        constrains = new Rectangle(new Point(SimpleToolTipFigure.BORDER_PADDING, yOffset), 
				durationLabel.getPreferredSize());
        this.add(durationLabel, constrains);
        constrains = new Rectangle(xOffset, 
				yOffset, 
				durationValueLabel.getPreferredSize().width + SimpleToolTipFigure.BORDER_PADDING, 
				durationValueLabel.getPreferredSize().height);
        this.add(durationValueLabel, constrains);
        constrains = new Rectangle(new Point(SimpleToolTipFigure.BORDER_PADDING, (yOffset+yOffset)), 
				timestampLabel.getPreferredSize());
        this.add(timestampLabel, constrains);
        constrains = new Rectangle(xOffset, 
				(yOffset+yOffset), 
				timestampValueLabel.getPreferredSize().width + SimpleToolTipFigure.BORDER_PADDING, 
				timestampValueLabel.getPreferredSize().height);
        this.add(timestampValueLabel, constrains);
        
        // Show details (if they exist for the type)
        String details = StringUtils.getCodeForToolTip(span.getType().getDescription());
        int detailsHeight = 0;
        int detailsWidth = 0;
        // The details label is added only for a non-empty description. Otherwise detailsWidth and
        // detailsHeight stay 0 and do not change the size.
        if (!details.isEmpty()){
            // If extra information exists, use it later (to define size, etc).
            this.typeExtraInfoLabel = new Label(details);
            this.typeExtraInfoLabel.setFont(getFont());
            constrains = new Rectangle(new Point(SimpleToolTipFigure.BORDER_PADDING, 
					(yOffset + yOffset + yOffset)), 
            		typeExtraInfoLabel.getPreferredSize());
            this.add(typeExtraInfoLabel, constrains);
            detailsWidth = typeExtraInfoLabel.getPreferredSize().width + SimpleToolTipFigure.BORDER_PADDING;
            detailsHeight = typeExtraInfoLabel.getPreferredSize().height;
        }
        // Define main figure size
        int maxLabelsWidth = xOffset + Math.max(durationValueLabel.getPreferredSize().width, 
												timestampValueLabel.getPreferredSize().width);
        // The widest of the value column's end, the details and the type label sets the width.
        int maxWidth =  MathUtils.max(maxLabelsWidth, detailsWidth, typeLabel.getPreferredSize().width);
        // Padding is added on both sides of the width, and the height covers three rows, the
        // details and the bottom padding. Example: rows 15 high with no details give 45 +
        // BORDER_PADDING.
        this.setPreferredSize(maxWidth + (2 * SimpleToolTipFigure.BORDER_PADDING), 
					(yOffset + yOffset + yOffset + detailsHeight + SimpleToolTipFigure.BORDER_PADDING));
    }
}
