/*
 * Draws one row of a tree: a square expansion mark followed by a clickable label, placed with
 * XYLayout. Clicking the mark flips the model's expanded flag, and clicking the label calls select
 * on the model; what follows from either is up to TreeItemModel. The mark's side equals the
 * label's preferred height, and setSize re-anchors the label so it fills the width left after the
 * mark.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeItemModel;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

public class TreeItemFigure extends Figure {
	private final Clickable expandMarkFigure;
	private final Clickable labelFigure;
	private final int prefferedWidth;
	private final TreeItemModel itemModel;

	private class ExpansionMarkFigure extends Clickable {
		TreeItemModel item;

		/**
		 * The toggle listener is added only if the item has children when the figure is built.
		 */
		ExpansionMarkFigure(int width, int height, final TreeItemModel _item) {
			super();
			item = _item;
			setSize(new Dimension(width, height));
			if (item.hasChildrens()) {
				addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent event) {
						item.setExpanded(!item.isExpanded());

					}
				});
			}
		}

		@Override
		public void paintFigure(Graphics graphics) {
			// Items without children draw nothing, leaving an empty square before the label.
			if (!item.hasChildrens()) {
				return;
			}
			final Rectangle r = getBounds();
			final int parts = 3;
			// Bounds are split into thirds. Expanded, a 12x12 mark at the origin gives a filled
			// black right-angled triangle at (8,4), (8,8), (4,8); collapsed, it gives a gray
			// outline triangle at (4,4), (4,9), (6,6) pointing right.
			int wSegment = r.width / parts;
			int hSegment = r.height / parts;
			if (item.isExpanded()) {
				int aX = r.x + 2 * wSegment;
				int aY = r.y + hSegment;

				int bX = r.x + 2 * wSegment;
				int bY = r.y + 2 * hSegment;

				int cX = r.x + wSegment;
				int cY = r.y + 2 * hSegment;

				final int[] points = { aX, aY, bX, bY, cX, cY };
				try {
					// pushState here and popState in finally restore the caller's colors after
					// painting.
					graphics.pushState();

					graphics.drawLine(aX, aY, bX, bY);
					graphics.drawLine(bX, bY, cX, cY);
					graphics.drawLine(cX, cY, aX, aY);

					graphics.setBackgroundColor(ColorConstants.black);
					graphics.fillPolygon(points);
				} finally {
					graphics.popState();
				}
			} else {
				int aX = r.x + wSegment;
				int aY = r.y + hSegment;

				int bX = r.x + wSegment;
				int bY = r.y + hSegment + (int) (hSegment * Math.sqrt(2));

				int cX = r.x + wSegment + (int) (wSegment * Math.sqrt(1.0 / 2.0));
				int cY = r.y + r.height / 2;

				try {
					graphics.pushState();
					
					graphics.setForegroundColor(ColorConstants.gray);
					graphics.drawLine(aX, aY, bX, bY);
					graphics.drawLine(bX, bY, cX, cY);
					graphics.drawLine(cX, cY, aX, aY);

				} finally {
					graphics.popState();
				}
			}
		}
	}

	public TreeItemFigure(IFigure parent, TreeItemModel _itemModel) {
		super();
		itemModel = _itemModel;
		setFont(parent.getFont());
		setLayoutManager(new XYLayout());

		Label label = new Label(itemModel.getName());
		label.setFont(getFont());
		label.setLabelAlignment(PositionConstants.LEFT);
		label.setRequestFocusEnabled(false);
		labelFigure = new Clickable(label);

		int height = label.getPreferredSize().height;
		int width = height;

		expandMarkFigure = new ExpansionMarkFigure(width, height, itemModel);
		expandMarkFigure.setRequestFocusEnabled(false);
		add(expandMarkFigure, new Rectangle(0, 0, width, height));
		add(labelFigure, new Rectangle(width, 0, width + label.getPreferredSize().width, height));
		prefferedWidth = width + label.getPreferredSize().width;

		labelFigure.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				itemModel.select();
			}
		});
	}

	@Override
	public void setSize(int w, int h) {
		int expandSize = expandMarkFigure.getSize().width;
		// The label starts after the mark and takes the rest of the width, e.g. w 200 with a
		// 16-pixel mark leaves 184.
		setConstraint(labelFigure, new Rectangle(expandSize, 0, w - expandSize, h));
		super.setSize(w, h);
	}

	public int getPrefferedWidth() {
		return prefferedWidth;
	}

	@Override
	public String toString() {
		return new StringBuilder("TreeItemFigure[model=").append(itemModel).append(", prefferedWidth")
				.append(prefferedWidth).append("]").toString();
	}

	public void setMouseActions(AbstractMouseSupport mouseSupport) {
		// Only the label gets these listeners; the mark is not wired to the mouse support.
		labelFigure.addMouseListener(mouseSupport);
		labelFigure.addMouseMotionListener(mouseSupport);
	}
}
