package com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeItemModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanType;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.AbstractMouseSupport;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.AbstractPreviewFigure;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.AbstractThreePaneFigure;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.ColorUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.TreeItemFigure;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * This is the figure used to display the three pane layout containing:
 * <ul>
 * <li>The tree items should be at the left</li>
 * <li>the data (i.e.: spans or counter values) should be at the right</li>
 * <li>a 'preview' (to show the whole canvas and allow changing the visible part)</li>
 * </ul>
 *
 */
class MainFigure extends AbstractThreePaneFigure
{
    /**
     * The height of a tree item row (in points).
     */
    public static final int TREE_ITEM_HIGHT = 20;

    /**
     * The minimum gap that must exist between spans for them to be considered individually
     * at this point.
     */
    final static int SPAN_GAP = 1;
    
    /**
     * The minimum size of a span (in points).
     */
    final static int SPAN_MIN_SIZE = 1;
    
    /**
     * The border for a selected span while painting it.
     */
    final static int SELECTED_SPAN_BORDER = 2;
    
    /**
     * The x border for a selected span while looking for its bounds.
     */
    final static int SELECTED_SPAN_BORDER_X = 1;
    
    /**
     * The y border for a selected span while looking for its bounds.
     */
    final static int SELECTED_SPAN_BORDER_Y = 1;
    
    /**
     * The gap for spans to be grouped is one pixel. To put it differently, when we have
     * a gap bigger than 1 pixel, the spans will not be joined at all and we should paint
     * all spans individually (occurs when zoomed too much and we have a gap in the timeline 
     * bigger than 1 pixel).
     */
    final static int MINIMAL_SPAN_WIDTH = 1;
    
    /**
     * Minimal gap needed between spans for the span not to be grouped when 
     * zoom level is high.
     */
    final static int MINIMAL_VISIBLE_SPAN_GAP = 1;
    
    /**
     * Minimal visible span width. Prevents to be put together with the following span
     * in case they are too small but not too close to be grouped together.
     */
    final static int MINIMAL_VISIBLE_SPAN_WIDTH = 2;
    
    /**
     * This is a class that gathers the information we have on items.  
     * It should have an associated TreeItemModel together with info 
     * on spans that belong to it (note that it's mutable).
     */
    private class ItemFigures extends AbstractThreePaneFigure.AbstractItemFigures
    {
        /**
         * The list of span figures.
         */
        private final ArrayList<SpanFigure> spanFigures = new ArrayList<SpanFigure>();
        
        /**
         * List of span figures that are visible.
         */
        private final ArrayList<SpanFigure> visibleSpanFigures = new ArrayList<SpanFigure>();
        
        /**
         * Create with a TreeItemModel.
         * @param itemModel A TreeItemModel (MUST be a TypeTreeModel).
         */
        public ItemFigures(TreeItemModel itemModel)
        {
        	super(itemModel);
        }
        
        /**
         * Add a SpanFigure item.
         * @param spanFigure The SpanFigure to be added.
         */
        public void addSpanFigure(SpanFigure spanFigure)
        {
            spanFigures.add(spanFigure);
        }
        
        /**
         * A little bit of polymorphism: we know this guy contains a ProfilerSpanType, so get it from itemModel.
         * @return The ProfilerSpanType (which is the same as TypeTreeModel returns)
         */
        public ProfilerSpanType type()
        {
            // Throws ClassCastException if the item's custom data is not a ProfilerSpanType.
            return (ProfilerSpanType)itemModel.getCustomData();
        }
    }
    
    /**
     * Creates the figure.
     * @param parent The parent composite.
     * @param model The model (containing either a project or thread model).
     */
    MainFigure(Composite parent, ProfilerModel model)
    {
        // Rows come from the type tree model, each TREE_ITEM_HIGHT points high.
        super(parent, model, model.getTypeTreeModel(), TREE_ITEM_HIGHT);
    }
    
    /**
     * @return the selected span figure (if one is selected). 
     */
    private SpanFigure getSelectedSpanFigure(){
        // Only called after paintSelection has checked that neither index is -1. Item indexes
        // follow the order of allItemsList, and span indexes count only the figures that
        // addItemFigures kept for that item.
        ItemFigures itemInfo = (ItemFigures)allItemsList.get(model.getTypeTreeModel().getSelectedItemIndex());
        return itemInfo.spanFigures.get(model.getSelectedSpanIndex());
    }
    
    /**
     * Paints the selection (called during 'paint', we should only paint the
     * rectangle around the same).
     * 
     * @see org.eclipse.draw2d.Figure#paint(org.eclipse.draw2d.Graphics)
     */
    protected void paintSelection(Graphics graphics)
    {
        // Either index at -1 means there is no selection, and the lookups below would fail with
        // it.
        if(model.getTypeTreeModel().getSelectedItemIndex() == TreeModel.NO_SELECTION || model.getSelectedSpanIndex() == -1)
        {
            return; //nothing selected!
        }
        try
        {
            // State is pushed before any early return, so the finally block always has a state to
            // pop.
            graphics.pushState();
            SpanFigure spanFigure = getSelectedSpanFigure();
            // The visible window ends at begin + size. A selected span outside it, or whose figure
            // is hidden, has no up-to-date bounds to outline.
            if (!spanFigure.isVisible() || !spanFigure.getSpan().belongToTimeWindow(model.getTimeWindowBegin(),model.getTimeWindowBegin()+model.getTimeWindowSize()))
            {
                return;
            }
            
            // Work on a copy so that shrinking the outline does not resize the span figure itself.
            Rectangle border = spanFigure.getBounds().getCopy();
            
            //pretty ugly, but... it seems to paint the border out of the figure.
            border.width = border.width > SELECTED_SPAN_BORDER_X ? border.width-SELECTED_SPAN_BORDER_X : border.width;
            
            // The SpanFigure.ROUND corner makes the outline follow the span's rounded shape.
            graphics.drawRoundRectangle(border, SpanFigure.ROUND, SpanFigure.ROUND);
        }finally
        {
            graphics.popState();
        }
    }
    
    /**
     * @return The label width in points that will be used for the representation.
     */
    protected int getMaximWidthForTreeItemLabels()
    {
        int max = 0;
        for (AbstractItemFigures abstractItemInfo : allItemsList){
            ItemFigures item = (ItemFigures)abstractItemInfo;
            // The cast relies on allItemsList holding only ItemFigures, as addTreeItems builds it.
            if (item.itemModel.getParent() != null && item.itemModel.isVisible() && !item.type().isDynamic()){ //in this case we don't consider the root (no label is shown), hidden or dynamic items
            	if ( item.treeItemFigure.getPrefferedWidth() > max )
            	{
            	    max = item.treeItemFigure.getPrefferedWidth();
            	}
            }
        }
        return max;
    }
    
    /**
     * Creates the tree items as figures (but doesn't add the figures,
     * just prepares the model for adding the figures when needed).
     */
    protected void addTreeItems()
    {
        // Clearing first makes repeated calls rebuild the list. Index i here equals the item's
        // index in getItemModels(), which selection and SpanMouseListener rely on.
        allItemsList.clear();
        for (TreeItemModel itemModel : model.getTypeTreeModel().getItemModels()){
            allItemsList.add(new ItemFigures(itemModel));
        }
    }
    
    /**
     * Sets up the tree items (creates figures, etc).
     */
    protected void addTreeItemFigures()
    {
        //now, set up the figures
        for (AbstractItemFigures abstractItemInfo : allItemsList){
            final ItemFigures itemInfo = (ItemFigures)abstractItemInfo;
            
            TreeItemFigure treeItemFigure = new TreeItemFigure(this, itemInfo.itemModel);
            
            // Same cast as ItemFigures.type(); the custom data must be a ProfilerSpanType.
            final ProfilerSpanType type = (ProfilerSpanType) itemInfo.itemModel.getCustomData();
            treeItemFigure.setToolTip(new TypeToolTipFigure(treeItemFigure, type));
            treeItemFigure.setMouseActions(new AbstractMouseSupport(){
				@Override
				public void mouseDoubleClicked(MouseEvent me) {
					try{
						FileUtils.openSpanLocation(model.getProjectName(), model.getUiaSelector(), type.getEvent());
					} finally{
						// The event is consumed even if opening the location throws, so it never
						// reaches other listeners.
						me.consume();
					}
				}
			});
            treeItemFigure.setVisible(false); //by default, start as invisible
            // Placed at the origin with its preferred size; the final position comes later, during
            // layout.
            add(treeItemFigure, new Rectangle(new Point(0,0), treeItemFigure.getPreferredSize()));
            // Stored so getMaximWidthForTreeItemLabels can read its preferred width.
            itemInfo.treeItemFigure = treeItemFigure;
        }
    }
    
    /**
     * Set up the preview figure (lower left corner of the three pane layout).
     * @return The preview figure.
     */
    protected AbstractPreviewFigure getPreviewFigure()
    {
        return new PreviewFigure(this, model);
    }
    
    /**
     * Utility to show the span figures for a given item.
     * @param itemInfo The item which has the span figures.
     * @param y The y position where the span figures should be.
     * @param visible False is passed when hiding.
     */
    private void updateSpanFiguresForItem(ItemFigures itemInfo, int y, boolean visible)
    {
        //Hide ones we had added...
        for(SpanFigure spanFigure:itemInfo.visibleSpanFigures)
        {
            // Spans shown in an earlier layout are hidden first, so spans that have left the
            // window or row disappear.
            spanFigure.setVisible(false);
        }
        itemInfo.visibleSpanFigures.clear();
        if (!visible)
        {
            return; //the spans for this item are not even visible
        }
        int lastVisibleX = 0;
        ProfilerSpanType itemType = (ProfilerSpanType) itemInfo.itemModel.getCustomData();

        // These indexes go straight into spanFigures, so they must use the same order and
        // filtering that addItemFigures used to build that list.
        List<Integer> indexes = itemType.getSpansForWindow(model.getTimeWindowBegin(), model.getTimeWindowSize());
        for (int i : indexes)
        {
            SpanFigure spanFigure = itemInfo.spanFigures.get(i);
            long startTime = spanFigure.getSpan().getStartTimestamp();
            long length = spanFigure.getSpan().getDuration();
            // if span begins before visible window
            if (startTime < model.getTimeWindowBegin())
            {
                // Clip the part before the window. Example: window begins at 10,000 and the span
                // starts at 4,000 with length 9,000, giving length 3,000 starting at 10,000.
                length = length - (model.getTimeWindowBegin() - startTime);
                startTime = model.getTimeWindowBegin();
            }
            // if span ends after visible window
            if (startTime + length > model.getTimeWindowBegin () + model.getTimeWindowSize())
            {
                // Clip the part after the window. Example: window 10,000 to 20,000 and the span
                // starts at 18,000 with length 5,000, giving length 2,000.
                length = length - ((startTime + length) - (model.getTimeWindowBegin() + model.getTimeWindowSize()));
            }
            
            // Clipped lengths of 1000 or less are raised to 1000, so very short spans still get
            // some extent.
            if (length <= 1000)
                length = 1000;

            int spanXPos = nanoSecondsToPositionPoints(startTime - model.getTimeWindowBegin());
            int width = nanoSecondsToDimensionPoints(length);
            // A width that rounds down to 0 becomes 1, so every span covers at least one pixel.
            if (width <= 0)
                width = 1;
            int locX = paintXOffset + spanXPos;    
            // Together with the height TREE_ITEM_HIGHT - 2 (18 of 20), this leaves a one-pixel gap
            // above and below within the row.
            int locY = y + 1;
            
            // handle too much items issue
            if (lastVisibleX == locX || lastVisibleX + 1 == locX )
                if (width > MINIMAL_VISIBLE_SPAN_WIDTH)
                {
                    // A span that starts at or one pixel after the last visible span's end, and is
                    // wider than 2, is moved right by one pixel and narrowed by one. Example: the
                    // previous span ends at 40 and this one is at 40 with width 6, so it becomes
                    // 41 with width 5.
                    locX = locX + 1;
                    width = width - 1;
                }
            
            // handle rounded corners
            if( width < SpanFigure.ROUND)
                spanFigure.setCornerDimensions(new Dimension(width, width));
            else
                spanFigure.setCornerDimensions(new Dimension(SpanFigure.ROUND, SpanFigure.ROUND));
   
            // set span constraints
            Rectangle constrains = new Rectangle(locX, locY, width, TREE_ITEM_HIGHT - 2); // -2 To avoid overlapping spans
            // The corner size is capped at the width, so narrow spans stay within their bounds.
            setConstraint(spanFigure, constrains);
            
            // make only visible spans
            if ( ((lastVisibleX == 0) || (locX - lastVisibleX >= 1)) || (width > MINIMAL_VISIBLE_SPAN_WIDTH) )
            {
                // A span is shown if it is the first one, starts at least one pixel past the last
                // visible end, or is wider than 2. Other spans are positioned but stay hidden.
                spanFigure.setVisible(true);
                itemInfo.visibleSpanFigures.add(spanFigure);
                lastVisibleX = locX + width;
            }
        }        
    }
    
    /**
     * Updates item figures (called during layout to update the figures sizes -- at this point the
     * dimensions of the canvas are no longer null).
     */
    protected void updateItemFigures()
    {
        // The first row band (0 to 19) gets no spans. Rows inside the visible range start at y =
        // 20 and advance by one row height each.
        int y = TREE_ITEM_HIGHT;
        // visibleIndex counts only visible items and is compared with the visible index range. The
        // end of that range is inclusive, hence the + 1.
        int visibleIndex = 0;
        for (int i = 0; i < allItemsList.size(); i++)
        {
            AbstractItemFigures abstractItem = allItemsList.get(i);
            ItemFigures item = (ItemFigures) abstractItem;
            if (item.itemModel.isVisible() && (visibleIndex >= model.getTypeTreeModel().getVisibleIndexBegin()) && 
                visibleIndex < (model.getTypeTreeModel().getVisibleIndexEnd() + 1))
            {
                // An expanded item's row shows no spans. While it is collapsed, its row also
                // carries the spans of its descendant types.
                boolean visible = !item.itemModel.isExpanded();
                updateSpanFiguresForItem(item, y, visible);
                y += TREE_ITEM_HIGHT;
            } else
            {
                // Items that are hidden or outside the range are still called with false, so
                // figures they showed before get hidden.
                updateSpanFiguresForItem(item, y, false);
            }
            if (item.itemModel.isVisible()) 
                visibleIndex++;
        }
    }

    /**
     * Called only the first time we have a model: add items to this figure so that it can update
     * all as needed (we'll create the structure of the figures and children without any layout
     * at this point).
     */
    protected void addItemFigures()
    {
        // itemIndex counts every item, matching its index in allItemsList. It picks the colour and
        // is what SpanMouseListener reports.
        int itemIndex = 0;
        for (AbstractItemFigures abstractItemInfo : allItemsList){
            ItemFigures itemInfo = (ItemFigures)abstractItemInfo;
            int spanIndex = 0;
            for (ProfilerSpan span : itemInfo.type().getSpansSortedByStart())
            {
                // Only spans of this item's type or a descendant type are kept. Skipped spans take
                // no spanIndex, so indexes stay dense over spanFigures.
                if (!itemInfo.type().hasDescent(span.getType()) && (itemInfo.type() != span.getType()))
                {
                    continue;
                }
                
                Color background = span.getType().getDefaultColorScheme() ? 
                    ColorUtils.getColor(itemIndex) : 
                        ColorConstants.lightGray;
                
                Color border = span.getType().getDefaultColorScheme() ? 
                    ColorUtils.getBorderColor(itemIndex) : 
                        ColorConstants.gray;

                SpanFigure spanFigure = new SpanFigure(this, span, background, border, getToolTipHelper());
                
                // The span listener comes first. Events are also passed to the background's mouse
                // support, so background handling still works over a span.
                spanFigure.addMouseListener(new SpanMouseListener(itemIndex, spanIndex));
                spanFigure.addMouseListener(figuresBackground.getMouseSupport());
                spanFigure.addMouseMotionListener(figuresBackground.getMouseSupport());

                // Added hidden with empty bounds; updateSpanFiguresForItem sets the real position
                // and visibility.
                spanFigure.setVisible(false);
                Rectangle rect = new Rectangle(0,0,0,0);
                add(spanFigure, rect); //we'll fix the size on layout...
                itemInfo.addSpanFigure(spanFigure);
                spanIndex++;
            }
            itemIndex++;
        }
    }
    
    /**
     * Listens to mouse events on a span figure (selects it on press, opens its location on double click).
     */
    private class SpanMouseListener implements MouseListener
    {
        /**
         * The index of the item being clicked.
         */
        private final int itemIndex;
        
        /**
         * The index of the span clicked within the item at itemIndex
         */
        private final int spanIndex;

        /**
         * Creates with the itemIndex clicked and the spanIndex in the item at itemIndex.
         * @param itemIndex The index of the item.
         * @param spanIndex The index of the span.
         */
        public SpanMouseListener(int itemIndex, int spanIndex)
        {
            this.itemIndex = itemIndex;
            this.spanIndex = spanIndex;
        }

        /**
         * Open source view when double click
         */
        public void mouseDoubleClicked(MouseEvent me)
        {
        	
        	// The indexes are fixed when the listener is created. They stay valid only until
        	// removeItemFigures and addItemFigures rebuild the figures.
        	ItemFigures itemInfo = (ItemFigures)allItemsList.get(itemIndex);
        	ProfilerSpan span = itemInfo.spanFigures.get(spanIndex).getSpan();
        	FileUtils.openSpanLocation(model.getProjectName(), model.getUiaSelector(), span.getSpanData());
        }

        public void mousePressed(MouseEvent me)
        {
            // The model stores the pair of indexes, and getSelectedSpanFigure reads it back when
            // painting the selection.
            model.selectSpan(itemIndex, spanIndex);
        }

        public void mouseReleased(MouseEvent me)
        {
            //ignore (we're only listening to press)
        }
    }

    /**
     * Remove all item figures as a preparation to add them again.
     */
    protected void removeItemFigures()
    {
        for (AbstractItemFigures abstractItemInfo : allItemsList){
            ItemFigures itemInfo = (ItemFigures)abstractItemInfo;
            for(IFigure figure:itemInfo.spanFigures){
                // Only span figures are removed; tree item figures and allItemsList stay as they
                // are.
                remove(figure);
            }
            itemInfo.spanFigures.clear();
        }
    }
}
