/*
 * Draws a profiler timeline as one draw2d figure with absolute XY layout and three panes: tree
 * labels and a vertical scroll bar on the left, time-scaled item figures on the right below a
 * time-scale row, and a preview strip along the bottom. Property listeners on the profiler and
 * tree models drive it: new data rebuilds every child figure through updateData, tree changes
 * rerun the full updateScene layout, and time-window or span-selection changes refresh only the
 * item figures. updateScene computes pane sizes first, because label, scroll bar, background, item
 * and preview placement all read paintXOffset and paintPreviewHight. Subclasses supply the items,
 * their figures, the preview and the selection painting, while drags, cursor moves and wheel
 * events convert pixels to nanoseconds through getScale.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeItemModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.nls.Messages;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans.ToolTipHelper;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.TimeUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ScrollBar;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractThreePaneFigure extends Figure {
    public static final int SCALE_LABEL_HIGHT = 20;
    public static final int TREE_ITEM_SHIFT = 10;
    /**
     * Tree rows start directly below the scale label row, so the first row's top edge equals the
     * scale row height.
     */
    public static final int TREE_ITEM_Y_OFFSET = AbstractThreePaneFigure.SCALE_LABEL_HIGHT;
    public static final int SCALE_LABEL_OFFSET = 3;
    public static final int CURSOR_LABEL_X_OFFSET = 20;
    public static final int PREVIEW_MOUSE_SCROLL_FACTOR = 10;
    protected ProfilerModel model;
    protected TreeModel treeModel;
    /**
     * Ordered like the tree model's item indices: positions in this list are compared directly
     * with treeModel.getSelectedItemIndex().
     */
    protected final ArrayList<AbstractItemFigures> allItemsList;

    /**
     * Pairs one tree item model with its label figure. treeItemFigure stays null until the
     * subclass's addTreeItemFigures sets it, and removeTreeItemLabelFigures resets it to null.
     */
    protected abstract class AbstractItemFigures {
        public final TreeItemModel itemModel;
        public TreeItemFigure treeItemFigure = null;

        public AbstractItemFigures(TreeItemModel item) {
            itemModel = item;
        }
    }

    /**
     * While true, updateScene and updateSceneFiguresOnly return at once, so model events fired
     * inside updateSize cause no layout of their own.
     */
    private boolean ignoreUpdate = false;
    /**
     * Width in pixels of the whole left pane, including the scroll bar strip; item pixel positions
     * and the time scale are measured from this x.
     */
    protected int paintXOffset = 0; // left side for tree
    // the right size is start of the item box

    private int paintPreviewHight = 0; // bottom size
    /**
     * Pixel height of one tree row; it sets the row pitch for labels, row separators and the
     * cursor and selection highlights.
     */
    private final int treeItemHeight;
    private AbstractPreviewFigure previewFigure;
    protected final DragAndDropFigure figuresBackground;
    private ScrollBar scrollBarFigure;
    private final Label labelElapsedTime;
    /**
     * Never added as a child. It only measures the pixel width of text, both for the cursor label
     * here and inside the timescale generator.
     */
    private final Label labelWidthUtil;
    private final TimescaleGenerator mTimescaleGenerator;
    /**
     * Null means no cursor is drawn. It is set from the background figure's mousePosition events.
     */
    private Point cursorPosition;
    /**
     * Pixel y of the selected tree row's top edge, or -1 when the selected row is not placed on
     * screen; rewritten by updateTreeItemLabelFigures.
     */
    private int selectedItemY;
    private ToolTipHelper toolTipHelper;

    protected AbstractThreePaneFigure(Composite parent, ProfilerModel model, TreeModel treeModel, int treeItemHeight) {
        toolTipHelper = new ToolTipHelper(parent);
        allItemsList = new ArrayList<AbstractItemFigures>();

        setFont(parent.getFont());

        setLayoutManager(new XYLayout());
        labelElapsedTime = new Label("");
        labelElapsedTime.setFont(getFont());
        labelElapsedTime.setLabelAlignment(PositionConstants.LEFT);
        add(labelElapsedTime);
        labelWidthUtil = new Label("");
        labelWidthUtil.setFont(getFont());
        this.model = model;
        this.treeModel = treeModel;
        this.treeItemHeight = treeItemHeight;
        // The generator shares labelWidthUtil so that it can size scale steps from the measured
        // width of label text.
        mTimescaleGenerator = new TimescaleGenerator(labelWidthUtil, SCALE_LABEL_OFFSET);

        PropertyChangeListener updateSceneListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateScene();
            }
        };
        PropertyChangeListener updateSceneFiguresOnlyListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateSceneFiguresOnly();
            }
        };
        this.treeModel.addPropertyChangeListener(TreeModel.PROP_ITEMS, updateSceneListener);
        this.treeModel.addPropertyChangeListener(TreeModel.PROP_VISIBLE_INDEX_BEGIN, updateSceneListener);
        // A data change replaces every item and figure, so it needs the full rebuild in updateData
        // rather than a layout pass.
        this.model.addPropertyChangeListener("data", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateData();
            }
        });
        this.model.addPropertyChangeListener("timeWindow", updateSceneFiguresOnlyListener);
        this.treeModel.addPropertyChangeListener(TreeModel.PROP_SELECTED_ITEM_INDEX, updateSceneListener);
        this.model.addPropertyChangeListener("selectedSpanIndex", updateSceneFiguresOnlyListener);
        // getPreviewFigure runs here, inside this constructor, before any subclass field
        // initializers have run.
        addScrollBarFigure();
        addPreviewFigure();
        figuresBackground = new DragAndDropFigure(model);
        add(figuresBackground, new Rectangle(0, 0, 0, 0));
        // A drag reports a pixel delta, which is turned into a shift of the time window's start.
        figuresBackground.addPropertyChangeListener("dragPosition", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                setTimeWindowBeginInPoints(((Integer) evt.getNewValue()).intValue());
            }
        });
        figuresBackground.addPropertyChangeListener("mousePosition", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                changeCursorPosition((Point) evt.getNewValue());
            }
        });
    }

    public ToolTipHelper getToolTipHelper() {
        return toolTipHelper;
    }

    private void changeCursorPosition(Point newPosition) {
        // With no data there is no time axis to label, so the cursor is cleared and no repaint is
        // requested.
        if (model.getData().isEmpty()) {
            cursorPosition = null;
            return;
        }
        cursorPosition = newPosition;
        repaint();
    }

    /**
     * Pixels per nanosecond in the item pane. Example: width 1000, paintXOffset 200 and a window
     * of 400,000 ns give 800 / 400,000 = 0.002.
     */
    private double getScale() {
        double scale = ((double) (getSize().width - paintXOffset) / model.getTimeWindowSize());
        assert scale > 0.0;
        return scale;
    }

    /**
     * Subtracts the shift, so dragging right moves the window toward earlier times. Example: at a
     * scale of 0.002, a 100-pixel drag moves the start back by 50,000 ns. The result is clamped to
     * 0 and to maxTimestamp minus the window size. The model is written only when the value
     * changes, which avoids an event that changes nothing.
     */
    private void setTimeWindowBeginInPoints(int points) {
        long nanosec = (long) (points / getScale());
        long oldTimeWindowBegin = model.getTimeWindowBegin();
        long timeWindowBegin = oldTimeWindowBegin - nanosec;

        if (timeWindowBegin < 0) {
            timeWindowBegin = 0;
        }
        if (timeWindowBegin + model.getTimeWindowSize() > model.getMaxTimestamp()) {
            timeWindowBegin = model.getMaxTimestamp() - model.getTimeWindowSize();
        }
        if (oldTimeWindowBegin != timeWindowBegin) {
            model.setTimeWindowBegin(timeWindowBegin);
        }
    }

    public void updateData() {
        // Old figures are removed before allItemsList is cleared, because
        // removeTreeItemLabelFigures walks that list to find them.
        removeItemFigures();
        removeTreeItemLabelFigures();
        allItemsList.clear();
        addTreeItems();
        addTreeItemFigures();
        addItemFigures();
        // Removing and re-adding the preview makes it the last child again, so it is painted above
        // the item figures that were just added.
        remove(previewFigure);
        add(previewFigure, new Rectangle(0, 0, 0, 0));
        labelElapsedTime.setText(String.format(Messages.ProfilerFigure_Time, TimeUtils
                .getTimestampAsStringWithPrecision(model.getMaxTimestamp(), TimeUtils.TimestampPrecision.SEC)));
        updateScene();
    }

    // external call should be AFTER changing the dimension.
    public void updateSize() {
        // Converts the item pane width into nanoseconds at the current scale, then caps the result
        // at the time left between the window start and the last timestamp, so the window never
        // runs past the data.
        try {
            ignoreUpdate = true;

            long newTimeWindowSize = pointsToNanoseconds(getSize().width - paintXOffset);
            if (newTimeWindowSize > model.getMaxTimestamp() - model.getTimeWindowBegin()) {
                newTimeWindowSize = model.getMaxTimestamp() - model.getTimeWindowBegin();
            }
            model.setTimeWindowSize(newTimeWindowSize);
        } finally {
            ignoreUpdate = false;
        }

        // A single full layout runs after ignoreUpdate is cleared, replacing the updates that the
        // suppressed model events would have caused.
        updateScene();
        previewFigure.updateSize();
    }

    public void paintFigure(Graphics graphics) {
        Rectangle r = getBounds();
        // yMax is the top edge of the preview strip, where the tree and item panes end.
        int yMax = r.height - paintPreviewHight;

        try {
            graphics.pushState();

            // Fills the item pane white: right of the tree pane, below the scale row, above the
            // preview.
            int points[] = {
                    paintXOffset, AbstractThreePaneFigure.TREE_ITEM_Y_OFFSET,
                    r.width, AbstractThreePaneFigure.TREE_ITEM_Y_OFFSET,
                    r.width, yMax,
                    paintXOffset, yMax };
            graphics.setBackgroundColor(ColorConstants.white);
            graphics.fillPolygon(points);

            graphics.setBackgroundColor(ColorConstants.black);
            graphics.setLineWidth(1);
            graphics.setLineStyle(SWT.LINE_SOLID);
            graphics.setForegroundColor(ColorConstants.lightGray);
            // horizontal line below the scale labels
            graphics.drawLine(0, AbstractThreePaneFigure.TREE_ITEM_Y_OFFSET, r.width,
                    AbstractThreePaneFigure.TREE_ITEM_Y_OFFSET);

            // vertical line between tree and items
            graphics.drawLine(paintXOffset, 0, paintXOffset, yMax);

            graphics.setForegroundColor(ColorConstants.white);
            graphics.setLineWidth(2);
            // Draws white 2-pixel separators across the tree pane only, one at the bottom of each
            // row, starting below the first row.
            for (int i = AbstractThreePaneFigure.TREE_ITEM_Y_OFFSET + treeItemHeight; i <= yMax; i += treeItemHeight) {
                graphics.drawLine(0, i, paintXOffset, i);
            }
        } finally {
            graphics.popState();
        }
        // Both highlights are painted after popState, each with its own saved state, and before
        // the child figures, so the labels and items show on top of them.
        paintLineSelection(graphics);
        paintCursorLineSelection(graphics);
    }

    /**
     * draw2d paints the border after the children, so the time scale, the subclass selection and
     * the cursor time label all appear above the item figures.
     */
    public void paintBorder(Graphics graphics) {
        try {
            graphics.pushState();

            graphics.setLineWidth(1);
            graphics.setLineStyle(SWT.LINE_SOLID);

            paintTimescale(graphics);
            // selectedItemY is -1 whenever the selected row is not laid out, so subclasses can
            // rely on it being a real row position.
            if (selectedItemY != -1) {
                paintSelection(graphics);
            }
            paintCursorTimeSelection(graphics);
        } finally {
            graphics.popState();
        }
    }

    protected abstract void paintSelection(Graphics graphics);

    private void paintLineSelection(Graphics graphics) // requires selectedItemY to be set (done in
    // updateTreeItemLabelFigures)
    {
        // Fills the whole width of the selected row, tree pane included, with the selection color.
        if (treeModel.getSelectedItemIndex() == TreeModel.NO_SELECTION) {
            return;
        }
        if (selectedItemY == -1) {
            return;
        }
        Rectangle r = getBounds();
        try {
            graphics.pushState();

            graphics.setLineStyle(SWT.LINE_DOT);
            graphics.setBackgroundColor(ColorUtils.getSelectionColor());
            graphics.fillRectangle(0, selectedItemY, r.width, treeItemHeight);
        } finally {
            graphics.popState();
        }
    }

    private void paintTimescale(Graphics graphics) {
        Rectangle r = getBounds();
        int yMax = r.height - paintPreviewHight;
        // This clip is set outside the push and pop below, so it stays in force until the popState
        // in paintBorder. Scale lines and labels therefore cannot spill into the tree pane or the
        // preview.
        graphics.clipRect(new Rectangle(paintXOffset, 0, r.width - paintXOffset, yMax));

        long timeStep = mTimescaleGenerator.getScaleStepAsTime(r.width - paintXOffset, model.getTimeWindowBegin(),
                model.getTimeWindowSize(), getScale());

        try {
            graphics.pushState();

            if (timeStep != 0) {
                // Starts at the last step multiple at or before the window start. Example: begin
                // 2,500 and step 1,000 give timestamp 2,000 with j = 2, which lies left of the
                // pane and is clipped; 3,000 (j = 3) is skipped, and 4,000 is drawn with a label.
                long timestamp = model.getTimeWindowBegin() / timeStep * timeStep;
                long j = model.getTimeWindowBegin() / timeStep;
                while (timestamp <= model.getTimeWindowBegin() + model.getTimeWindowSize()) {
                    int x = nanoSecondsToPositionPoints(timestamp - model.getTimeWindowBegin()) + paintXOffset;

                    // Only every other step gets a line and a label. Because j counts absolute
                    // multiples of the step, labelled times stay fixed while the window scrolls.
                    if (j % 2 == 0) {
                        graphics.setLineStyle(SWT.LINE_DOT);
                        graphics.setForegroundColor(ColorConstants.lightGray);
                        graphics.drawLine(x, 0, x, yMax);

                        String str = TimeUtils.getScaleTimestampAsString(timestamp, timeStep);
                        graphics.setForegroundColor(ColorConstants.black);
                        graphics.drawString(str, x + AbstractThreePaneFigure.SCALE_LABEL_OFFSET, 0);
                    }
                    timestamp += timeStep;
                    j++;
                }
            }
        } finally {
            graphics.popState();
        }
    }

    private void paintCursorTimeSelection(Graphics graphics) {
        if ((cursorPosition != null) && (cursorPosition.x != -1)) {
            try {
                graphics.pushState();

                Rectangle r = getBounds();
                int yMax = r.height - paintPreviewHight;
                graphics.setLineStyle(SWT.LINE_DOT);
                graphics.setForegroundColor(ColorConstants.gray);
                graphics.setLineWidth(1);
                graphics.drawLine(cursorPosition.x, 0, cursorPosition.x, yMax);

                // A cursor over the tree pane is clamped to the pane's left edge, so it shows the
                // window start time.
                int adjustedCursorPosition = cursorPosition.x - paintXOffset;
                if (adjustedCursorPosition < 0) {
                    adjustedCursorPosition = 0;
                }
                long timestamp = model.getTimeWindowBegin() + pointsToNanoseconds(adjustedCursorPosition);
                String str = TimeUtils.getCursorTimestampAsString(timestamp, model.getTimeWindowSize());
                graphics.setForegroundColor(ColorConstants.black);
                int x = cursorPosition.x + CURSOR_LABEL_X_OFFSET;

                labelWidthUtil.setText(str);
                // The label sits 20 pixels right of the cursor line. If its measured width would
                // run past the figure's right edge, it flips to end 20 pixels left of the line.
                if (labelWidthUtil.getPreferredSize().width + x > r.width) {
                    x = cursorPosition.x - CURSOR_LABEL_X_OFFSET - labelWidthUtil.getPreferredSize().width;
                }
                graphics.drawString(str, x, cursorPosition.y);
            } finally {
                graphics.popState();
            }
        }
    }

    private void paintCursorLineSelection(Graphics graphics) {
        if ((cursorPosition != null) && (cursorPosition.x != -1)) {
            Rectangle r = getBounds();

            // No row is highlighted while the cursor is in the scale row.
            if (cursorPosition.y - r.y <= AbstractThreePaneFigure.TREE_ITEM_Y_OFFSET) {
                return;
            }

            try {
                graphics.pushState();

                graphics.setLineStyle(SWT.LINE_DOT);
                graphics.setBackgroundColor(ColorUtils.getSelectionColor());
                // Integer division picks the row under the cursor. Example: with rows 18 pixels
                // high and the cursor 60 pixels below the top, (60 - 20) / 18 = 2, so the band
                // starts at 20 + 36 = 56.
                int line = (cursorPosition.y - r.y - AbstractThreePaneFigure.TREE_ITEM_Y_OFFSET) / treeItemHeight;
                graphics.fillRectangle(0, AbstractThreePaneFigure.TREE_ITEM_Y_OFFSET + line * treeItemHeight, r.width,
                        treeItemHeight);
            } finally {
                graphics.popState();
            }
        }
    }

    protected abstract int getMaximWidthForTreeItemLabels();

    /**
     * Sizes the panes and the visible row range in one pass. The caller must have filled
     * treeItemFigure for every visible item that has a parent, because its preferred width is read
     * here.
     */
    private void updateVisibleTreeItemList() {
        int minPaintXOffset = labelElapsedTime.getPreferredSize().width;
        int maxPaintXOffset = getMaximWidthForTreeItemLabels();
        // Example: widest labels of 200 pixels allow at most 300 before the scroll bar is added.
        maxPaintXOffset += maxPaintXOffset / 2; // 50% in addition

        int visibleSize = 0; // lines count
        int visibleIndexBegin = treeModel.getVisibleIndexBegin();
        int visibleIndexEnd = treeModel.getVisibleIndexEnd();
        paintXOffset = minPaintXOffset;
        int newOffset;

        for (AbstractItemFigures itemInfo : allItemsList) {
            // Items without a parent are neither measured nor counted as rows. Each indentation
            // level adds TREE_ITEM_SHIFT pixels to an item's required width.
            if (null != itemInfo.itemModel.getParent() && itemInfo.itemModel.isVisible()) {
                // check maximum size of all items
                newOffset = (itemInfo.itemModel.getLevel() - 1) * TREE_ITEM_SHIFT + itemInfo.treeItemFigure.getPrefferedWidth();
                if (paintXOffset < newOffset) {
                    paintXOffset = newOffset;
                }
                visibleSize++;
            }
        }

        if (paintXOffset > maxPaintXOffset) {
            paintXOffset = maxPaintXOffset;
        }
        if (paintXOffset < minPaintXOffset) {
            paintXOffset = minPaintXOffset;
        }
        // Adds room for the scroll bar after clamping, so the scroll bar strip is never squeezed
        // by the label width limit.
        paintXOffset += (int) ((1.5) * scrollBarFigure.getPreferredSize().width); // scroll bar

        if (visibleSize == 0) {
            paintPreviewHight = 0;
            visibleIndexEnd = 0;
        }

        // update visible index begin/end
        Rectangle bounds = getBounds();
        // Subtracts the scale row plus fixed gaps for the scroll bar: 5 + 10 + 10 pixels. Example:
        // a height of 400 leaves 355.
        int availableHight = bounds.height - TREE_ITEM_Y_OFFSET - 5 - // VScrollGap
                TREE_ITEM_SHIFT - // ScrollbarTopGap
                TREE_ITEM_SHIFT; // ScrollbarBottomGap

        // Each tree row also needs one preview row, so both heights share the space. Example: 355
        // / (18 + 7) = 14.2 lines.
        double lines = availableHight <= 0 ? 0 : (double) availableHight / (treeItemHeight + previewFigure.getPreviewItemHeight());

        if (lines > visibleSize) // full box is visible
        {
            visibleIndexBegin = 0;
            visibleIndexEnd = visibleSize;
        } else {
            // ceil counts a partly visible last row. Example: begin 5 and 14.2 lines give end 20,
            // capped at the visible item count.
            visibleIndexEnd = visibleIndexBegin + (int) Math.ceil(lines);
            if (visibleIndexEnd >= visibleSize) {
                visibleIndexEnd = visibleSize;
            }
        }
        treeModel.setVisible(visibleIndexBegin, visibleIndexEnd, visibleSize, lines);
        int linesHight = lines > visibleSize ? visibleSize : (int) Math.ceil(lines);

        // The preview grows with the number of rows shown: two 10-pixel gaps, 6 more pixels and a
        // 1-pixel border around the rows. Example: 15 rows of 7 pixels give 10 + 105 + 10 + 7 =
        // 132.
        paintPreviewHight = TREE_ITEM_SHIFT + linesHight * previewFigure.getPreviewItemHeight() + TREE_ITEM_SHIFT + 6 + 1; // +borderSize
    }

    public void handleMouseScroll(MouseEvent event) {
        int x = event.x < 0 ? 0 : event.x;
        int y = event.y < 0 ? 0 : event.y;
        int factor = 3; // make it less wholly
        // Integer division by 3 means wheel counts of 1 or 2 do nothing, and a count of 3 acts as
        // one step.
        int count = event.count / factor;

        // Over the tree pane the wheel scrolls rows, with a positive count moving toward earlier
        // rows. Otherwise it zooms either the item pane or the preview, depending on height.
        if ((x <= paintXOffset && y < getSize().height - paintPreviewHight)) {
            if (scrollBarFigure.isVisible()) {
                scrollBarFigure.setValue(scrollBarFigure.getValue() + -1 * count);
            }
        } else {
            if (y < getSize().height - paintPreviewHight) {
                zoomOnPoint(x, count);
            } else {
                previewFigure.zoomOnPoint(x, count);
            }
        }
    }

    private void zoomOnPoint(int x, int count) {
        double factor = count > 0 ? ProfilerModel.ZOOM_IN_FACTOR : ProfilerModel.ZOOM_OUT_FACTOR;
        // The time under the pointer is the zoom anchor. Zoom steps repeat |count| times and stop
        // early once the model refuses a further zoom.
        long timePoint = model.getTimeWindowBegin() + pointsToNanoseconds(x - paintXOffset);

        for (int i = 0; i < Math.abs(count) && model.canZoom(factor); i++) {
            model.zoom(factor, timePoint);
        }
    }

    private void updateElapsedTimeLabel() {
        Rectangle labelConstrains = new Rectangle(0, 0, paintXOffset, TREE_ITEM_Y_OFFSET);
        setConstraint(labelElapsedTime, labelConstrains);
    }

    private void updateTreeItemLabelFigures() {
        updateElapsedTimeLabel();

        int y = TREE_ITEM_Y_OFFSET;
        int visibleIndex = 0;

        selectedItemY = -1;
        for (int i = 0; i < allItemsList.size(); i++) {
            AbstractItemFigures item = allItemsList.get(i);
            // The range check includes visibleIndexEnd itself, so one row beyond the half-open
            // range used by scrollToSelectedLine is laid out. visibleIndex advances only for
            // visible items, whether or not they were placed.
            if (item.itemModel.isVisible() && visibleIndex >= treeModel.getVisibleIndexBegin()
                    && visibleIndex < treeModel.getVisibleIndexEnd() + 1) {
                int x = (item.itemModel.getLevel() - 1) * TREE_ITEM_SHIFT;
                // Labels stop at the scroll bar strip, which takes the right side of the tree
                // pane.
                int width = paintXOffset - scrollBarFigure.getPreferredSize().width;
                Rectangle constrains = new Rectangle(x, y, width - x, treeItemHeight);

                item.treeItemFigure.setSize(width - x, treeItemHeight);
                setConstraint(item.treeItemFigure, constrains);
                item.treeItemFigure.setVisible(true);
                // Records the selected row's pixel y only when it is actually placed; every other
                // case leaves it at -1.
                if (i == treeModel.getSelectedItemIndex()) {
                    selectedItemY = y;
                }
                y += treeItemHeight;
            } else {
                item.treeItemFigure.setVisible(false);
            }
            if (item.itemModel.isVisible()) {
                visibleIndex++;
            }
        }
    }

    /**
     * Maps the selected list index to its position among visible items. Example: items 0 to 4 with
     * item 1 hidden and item 3 selected return 2. It returns -1 when nothing is selected or the
     * selected item is hidden.
     */
    private int getSelectedLineIndex() {
        int visibleIndex = 0;

        for (int i = 0; i < allItemsList.size(); i++) {
            AbstractItemFigures item = allItemsList.get(i);
            if (item.itemModel.isVisible()) {
                if (i == treeModel.getSelectedItemIndex()) {
                    return visibleIndex;
                }
                visibleIndex++;
            }
        }
        return -1;
    }

    public void scrollToSelectedLine() {
        int index = getSelectedLineIndex();
        if (index == -1) {
            return;
        }
        // Already within the row range [begin, end), so no scrolling is needed.
        if (index >= treeModel.getVisibleIndexBegin() && index < treeModel.getVisibleIndexEnd()) {
            return;
        }
        treeModel.scrollToLine(index);
    }

    protected abstract void addTreeItemFigures();

    private void addScrollBarFigure() {
        scrollBarFigure = new ScrollBar();
        scrollBarFigure.setHorizontal(false);
        scrollBarFigure.setMinimum(0);

        scrollBarFigure.setValue(treeModel.getVisibleIndexBegin());
        scrollBarFigure.setExtent(treeModel.getVisibleIndexEnd() - treeModel.getVisibleIndexBegin());
        scrollBarFigure.setStepIncrement(1);
        scrollBarFigure.setEnabled(true);

        scrollBarFigure.getRangeModel().addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent event) {
                // Only value changes move the tree; extent or maximum changes made by
                // updateScrollBarFigure are ignored.
                if (event.getPropertyName().equals("value")) {
                    treeModel.scrollToLine(((Integer) event.getNewValue()).intValue());
                }
            }
        });
        add(scrollBarFigure, new Rectangle(0, 0, 0, 0));
    }

    private void addPreviewFigure() {
        if (previewFigure != null) {
            remove(previewFigure);
        }
        previewFigure = getPreviewFigure();
        add(previewFigure, new Rectangle(0, 0, 0, 0));
    }

    protected abstract AbstractPreviewFigure getPreviewFigure();

    private void updateScrollBarFigure() {
        if (scrollBarFigure == null) {
            addScrollBarFigure();
        }
        // Hidden when there are no rows or when every row fits in the visible lines.
        if ((treeModel.getVisibleSize() == 0) || (treeModel.getVisibleSize() < treeModel.getVisibleLines())) {
            scrollBarFigure.setVisible(false);
            return;
        }
        // setValue fires the range-model listener, which calls treeModel.scrollToLine. Comparing
        // first avoids that call when the position already matches.
        if (scrollBarFigure.getValue() != treeModel.getVisibleIndexBegin()) {
            scrollBarFigure.setValue(treeModel.getVisibleIndexBegin());
        }
        scrollBarFigure.setVisible(true);
        scrollBarFigure.setMaximum(treeModel.getVisibleSize());
        // The thumb and the page step cover only whole visible lines, so a partly shown last row
        // does not count.
        scrollBarFigure.setExtent((int) Math.floor(treeModel.getVisibleLines()));
        scrollBarFigure.setPageIncrement((int) Math.floor(treeModel.getVisibleLines()));
        int width = scrollBarFigure.getPreferredSize().width;

        Rectangle r = getBounds();
        int hight = r.height - paintPreviewHight - TREE_ITEM_Y_OFFSET;
        // The scroll bar fills the right strip of the tree pane, from below the scale row down to
        // the top of the preview.
        Rectangle constrains = new Rectangle(paintXOffset - width, TREE_ITEM_Y_OFFSET, width, hight);
        setConstraint(scrollBarFigure, constrains);
    }

    private void removeTreeItemLabelFigures() {
        for (AbstractItemFigures itemInfo : allItemsList) {
            // Only figures that are currently children of this figure are removed, and their
            // references are cleared so a later pass cannot remove them twice.
            if ((itemInfo.treeItemFigure != null) && (itemInfo.treeItemFigure.getParent() == this)) {
                remove(itemInfo.treeItemFigure);
                itemInfo.treeItemFigure = null;
            }
        }
    }

    protected abstract void addTreeItems();

    protected int nanoSecondsToPositionPoints(long nanoSeconds) {
        // Rounds down to whole pixels. Example: 50,000 ns at 0.002 pixels per ns gives 100.
        return (int) Math.floor(nanoSeconds * getScale());
    }

    protected int nanoSecondsToDimensionPoints(long nanoSeconds) {
        return (int) Math.floor(nanoSeconds * getScale());
    }

    protected long pointsToNanoseconds(int points) {
        // Inverse of the conversions above; it truncates toward zero, so 101 pixels at 0.002 give
        // 50,500 ns.
        return (long) (points / getScale());
    }

    protected abstract void updateItemFigures();

    protected abstract void addItemFigures();

    protected abstract void removeItemFigures();

    protected void updateScene() {
        // The order matters: pane sizes and the row range come first, labels then fix
        // selectedItemY, and the scroll bar, background, items and preview are all placed from
        // those sizes.
        if (ignoreUpdate) {
            return;
        }
        updateVisibleTreeItemList();
        updateTreeItemLabelFigures();
        updateScrollBarFigure();
        updateFiguresBackground();
        updateItemFigures();
        updatePreview();
        repaint();

    }

    /**
     * For time-window and span-selection changes the pane layout stays the same, so only the item
     * figures are refreshed.
     */
    private void updateSceneFiguresOnly() {
        if (ignoreUpdate) {
            return;
        }
        updateItemFigures();
        repaint();
    }

    private void updatePreview() {
        // Sized from the parent figure rather than this one, and pinned to the parent's bottom
        // edge at the height computed for the preview.
        Dimension parentDimension = getParent().getSize();
        previewFigure.setSize(parentDimension.width, paintPreviewHight);
        previewFigure.setPreferredSize(parentDimension.width, paintPreviewHight);
        Rectangle constrains = new Rectangle(new Point(0, parentDimension.height - paintPreviewHight), previewFigure
                .getSize());
        setConstraint(previewFigure, constrains);

    }

    private void updateFiguresBackground() {
        Dimension parentDimension = getParent().getSize();
        // The drag and mouse-tracking surface covers exactly the item pane: right of the tree pane
        // and above the preview.
        Dimension dragDimension = new Dimension(parentDimension.width - paintXOffset, parentDimension.height
                - paintPreviewHight);
        figuresBackground.setSize(dragDimension);
        Rectangle constrains = new Rectangle(new Point(paintXOffset, 0), figuresBackground.getSize());
        setConstraint(figuresBackground, constrains);
    }

}
