/*
 * Builds a tooltip for one profiler span type: a bold type name on top, then four rows pairing a
 * caption with the type's min, median, mean and max duration, then an optional details line taken
 * from the type's description. All children are placed at absolute positions. A running vertical
 * offset steps down one row height per line. A shared value column starts just right of the widest
 * caption. The preferred size is computed from the same measurements, so the tooltip fits its
 * content.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanType;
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

class TypeToolTipFigure extends Figure {

	/**
	 * Each statistic has a caption label and a value label; captions sit in the left column and
	 * values in the column at the computed offset.
	 */
	private final Label typeLabel;
	private final Label minLabel;
	private final Label minValueLabel;
	private final Label maxLabel;
	private final Label maxValueLabel;
	private final Label meanLabel;
	private final Label meanValueLabel;
	private final Label medianLabel;
	private final Label medianValueLabel;
	/**
	 * Not final because it is only created when the description yields non-empty text; otherwise
	 * it stays null.
	 */
	private Label detailsLabel;

	/**
	 * Horizontal gap between the widest caption and the value column.
	 */
	private static int X_PADDING = 10;

	TypeToolTipFigure(IFigure parent, ProfilerSpanType type)
	{
		// The font must be set first, because the bold font and every label below derive from
		// getFont().
		setFont(parent.getFont());

	    // With XYLayout nothing is arranged automatically, so every child below is added with an
	    // explicit rectangle.
	    setLayoutManager(new XYLayout());

	    Font fontBold = FontUtils.getBoldFont(getFont());

	    typeLabel = new Label(type.getStaticType().getName());
	    typeLabel.setFont(fontBold);

	    minLabel = new Label(Messages.TreeItemToolTipFigure_Min);
	    minLabel.setFont(getFont());
	    // Each value string is built from the duration together with the type's span count.
	    minValueLabel = new Label(TimeUtils.getSummaryDurationAsString(type.getMinDuration(), type.getSpanCount()));
	    minValueLabel.setFont(getFont());

	    medianLabel = new Label(Messages.TreeItemToolTipFigure_Median);
	    medianLabel.setFont(getFont());
	    medianValueLabel = new Label(TimeUtils.getSummaryDurationAsString(type.getMedianDuration(), type.getSpanCount()));
	    medianValueLabel.setFont(getFont());

	    meanLabel = new Label(Messages.TreeItemToolTipFigure_Mean);
	    meanLabel.setFont(getFont());
	    meanValueLabel = new Label(TimeUtils.getSummaryDurationAsString(type.getMeanDuration(), type.getSpanCount()));
	    meanValueLabel.setFont(getFont());

	    maxLabel = new Label(Messages.TreeItemToolTipFigure_Max);
	    maxLabel.setFont(getFont());
	    maxValueLabel = new Label(TimeUtils.getSummaryDurationAsString(type.getMaxDuration(), type.getSpanCount()));
	    maxValueLabel.setFont(getFont());

	    // The min caption's height is used as the uniform row step for every following row,
	    // including the offset below the type name.
	    int hight = minLabel.getPreferredSize().height;
	    // Value column start; for example, caption widths 30, 28, 35 and 40 with a padding of 10
	    // give an offset of 50.
	    int xOffset = (MathUtils.max(minLabel.getPreferredSize().width,
	    		                     maxLabel.getPreferredSize().width,
	    		                     meanLabel.getPreferredSize().width,
	    		                     medianLabel.getPreferredSize().width) + X_PADDING);

	    // The type name occupies the first row at y 0, with its width widened by the border
	    // padding.
	    Rectangle constrains = new Rectangle(SimpleToolTipFigure.BORDER_PADDING,
	                                         0,
	                                         typeLabel.getPreferredSize().width + SimpleToolTipFigure.BORDER_PADDING,
	                                         typeLabel.getPreferredSize().height);
	    add(typeLabel, constrains);

	    // Statistic rows start one row height below the top.
	    int yOffset = hight;

	    constrains = new Rectangle(new Point(SimpleToolTipFigure.BORDER_PADDING, yOffset), minLabel.getPreferredSize());
	    add(minLabel, constrains);
	    constrains = new Rectangle(xOffset,
	    		                   yOffset,
	    		                   minValueLabel.getPreferredSize().width + SimpleToolTipFigure.BORDER_PADDING,
	    		                   minValueLabel.getPreferredSize().height);
	    add(minValueLabel, constrains);

	    yOffset += hight;

	    constrains = new Rectangle(new Point(SimpleToolTipFigure.BORDER_PADDING, yOffset), medianLabel.getPreferredSize());
	    add(medianLabel, constrains);
	    constrains = new Rectangle(xOffset,
                                   yOffset,
                                   medianValueLabel.getPreferredSize().width + SimpleToolTipFigure.BORDER_PADDING,
                                   medianValueLabel.getPreferredSize().height);
	    add(medianValueLabel, constrains);

	    yOffset += hight;

	    constrains = new Rectangle(new Point(SimpleToolTipFigure.BORDER_PADDING, yOffset),
	    		                   meanLabel.getPreferredSize());
	    add(meanLabel, constrains);
	    constrains = new Rectangle(xOffset,
                                   yOffset,
                                   meanValueLabel.getPreferredSize().width + SimpleToolTipFigure.BORDER_PADDING,
                                   meanValueLabel.getPreferredSize().height);
	    add(meanValueLabel, constrains);

	    yOffset += hight;

	    constrains = new Rectangle(new Point(SimpleToolTipFigure.BORDER_PADDING, yOffset), maxLabel.getPreferredSize());
	    add(maxLabel, constrains);
	    constrains = new Rectangle(xOffset,
                                   yOffset,
                                   maxValueLabel.getPreferredSize().width + SimpleToolTipFigure.BORDER_PADDING,
                                   maxValueLabel.getPreferredSize().height);
	    add(maxValueLabel, constrains);

	    // After the max row, yOffset equals five row heights (the type row plus four statistics),
	    // which is where details go.
	    yOffset += hight;

	    String details = StringUtils.getCodeForToolTip(type.getDescription());

	    int detailsHeight = 0;
	    int detailsWidth = 0;
	    // An empty details string adds no label and leaves detailsWidth and detailsHeight at 0, so
	    // it does not affect the size.
	    if (!details.isEmpty()) {
	        detailsLabel = new Label(details);
	        detailsLabel.setFont(getFont());
	        constrains = new Rectangle(new Point(SimpleToolTipFigure.BORDER_PADDING, yOffset),
	        		                   detailsLabel.getPreferredSize());
	        add(detailsLabel, constrains);

	        detailsWidth = detailsLabel.getPreferredSize().width + SimpleToolTipFigure.BORDER_PADDING;
	        detailsHeight = detailsLabel.getPreferredSize().height;
	    }

	    // Widest extent: the type name, each value's right edge (offset plus its width) or the
	    // padded details width.
	    int maxWidth = MathUtils.max(typeLabel.getPreferredSize().width,
	    		                xOffset + minValueLabel.getPreferredSize().width,
	    		                xOffset + maxValueLabel.getPreferredSize().width,
	    		                xOffset + meanValueLabel.getPreferredSize().width,
	    		                xOffset + medianValueLabel.getPreferredSize().width,
	    		                detailsWidth);

	    // Border padding is added on both sides horizontally but only once vertically; for
	    // example, a row height of 15 and no details give a height of 75 plus the padding.
	    setPreferredSize(maxWidth + 2 * SimpleToolTipFigure.BORDER_PADDING,
	    		         yOffset + detailsHeight + SimpleToolTipFigure.BORDER_PADDING);
	}
}
