/*
 * Paints the preview strip: one thin RowFigure for each type-tree item, stacked under the preview
 * scale. The overridden hooks fill allItemsList with one ItemFigures per tree item in tree order,
 * give each of them a hidden RowFigure, and take those figures out again. updateItemFigures places
 * and shows the rows that fall in the tree's visible range, one line each. Each row paints its
 * type's spans along the whole trace with the preview scale and a color picked by its row index.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeItemModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanType;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.AbstractPreviewFigure;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.ColorUtils;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * The preview under the timeline: for each row shown in the tree, that row's spans over the whole
 * trace.
 */
class PreviewFigure extends AbstractPreviewFigure {

    /**
     * The height of a preview row (in points).
     */
    static final int PREVIEW_ITEM_HEIGHT = 4;

    /**
     * One row of the preview.
     */
    private class RowFigure extends Figure {
        private final TreeItemModel itemModel;
        /**
         * This is the item's position in allItemsList, so a row's color follows the tree order and
         * not the line it is drawn on.
         */
        private final int itemIndex;

        RowFigure(TreeItemModel itemModel, int itemIndex) {
            this.itemModel = itemModel;
            this.itemIndex = itemIndex;
        }

        @Override
        protected void paintFigure(Graphics graphics) {
            Rectangle r = getBounds();
            // The scale turns timestamps into pixels, with the time stamp measured from the row's
            // left edge.
            double scale = getPreviewScale();
            // Starting at MIN_VALUE means the first span is always painted.
            int lastX = Integer.MIN_VALUE;
            for (ProfilerSpan span : ((ProfilerSpanType) itemModel.getCustomData()).getSpansSortedByStart()) {
                // With a scale of 0.0001, a span starting at 2,000,000 lands 200 pixels in; a
                // 5,000-long span scales to 0.5, floors to 0 and is widened to 1 pixel.
                int x = r.x + (int) Math.floor(span.getStartTimestamp() * scale);
                int width = Math.max(1, (int) Math.floor(span.getDuration() * scale));
                // Spans that fall on points already painted are skipped.
                if (x + width <= lastX) {
                    continue;
                }
                // Types on the default color scheme take their row's palette color; all others are
                // light gray.
                graphics.setBackgroundColor(span.getType().getDefaultColorScheme() ? ColorUtils.getColor(itemIndex)
                        : ColorConstants.lightGray);
                graphics.fillRectangle(x, r.y, width, r.height);
                lastX = x + width;
            }
        }
    }

    private class ItemFigures extends AbstractItemFigures {
        /**
         * Set by addItemFigures; it stays null until that has run.
         */
        private RowFigure rowFigure;

        ItemFigures(TreeItemModel itemModel) {
            super(itemModel);
        }
    }

    PreviewFigure(MainFigure parent, ProfilerModel model) {
        super(parent, model, model.getTypeTreeModel(), PREVIEW_ITEM_HEIGHT);
    }

    @Override
    protected void addTreeItems() {
        for (TreeItemModel itemModel : treeModel.getItemModels()) {
            allItemsList.add(new ItemFigures(itemModel));
        }
    }

    @Override
    protected void addItemFigures() {
        for (int i = 0; i < allItemsList.size(); i++) {
            ItemFigures item = (ItemFigures) allItemsList.get(i);
            // The index i is kept as the row index that picks the row's color.
            item.rowFigure = new RowFigure(item.itemModel, i);
            item.rowFigure.setVisible(false);
            // A new row starts hidden with empty bounds until updateItemFigures gives it a place.
            add(item.rowFigure, new Rectangle(0, 0, 0, 0));
        }
    }

    @Override
    protected void removeItemFigures() {
        for (AbstractItemFigures item : allItemsList) {
            // Removes each RowFigure that addItemFigures added, so both must run over the same
            // list.
            remove(((ItemFigures) item).rowFigure);
        }
    }

    /**
     * Rows follow the tree's visible range; an expanded row shows no spans, as in the timeline.
     */
    @Override
    protected void updateItemFigures() {
        // line counts the rows already placed; visibleIndex counts the visible tree items, which
        // are what the tree's visible range counts.
        int line = 0;
        int visibleIndex = 0;
        for (AbstractItemFigures abstractItem : allItemsList) {
            ItemFigures item = (ItemFigures) abstractItem;
            boolean shown = item.itemModel.isVisible() && visibleIndex >= treeModel.getVisibleIndexBegin()
                    && visibleIndex < treeModel.getVisibleIndexEnd();
            if (shown) {
                setConstraint(item.rowFigure, new Rectangle(0, PREVIEW_GAP + PREVIEW_SCALE_HIGHT + line * PREVIEW_ITEM_HEIGHT,
                        getSize().width, PREVIEW_ITEM_HEIGHT));
                line++;
            }
            // An expanded row still takes its line but is not painted.
            item.rowFigure.setVisible(shown && !item.itemModel.isExpanded());
            // Hidden items do not advance the index, so they take up none of the visible range.
            if (item.itemModel.isVisible()) {
                visibleIndex++;
            }
        }
    }
}
