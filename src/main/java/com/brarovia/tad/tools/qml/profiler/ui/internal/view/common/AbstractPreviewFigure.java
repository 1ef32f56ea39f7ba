package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeItemModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.TimeUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;

/**
 * Base preview strip: a scale along the top, a block of rows below it and a thumb marking the
 * model's time window. Subclasses supply the rows through the four abstract item methods, and
 * dragging, clicking or zooming on the strip writes back to the model's time window.
 */
public abstract class AbstractPreviewFigure extends Figure {
	/**
	 * Per-item holder kept in allItemsList. Subclasses extend it to attach their figures to one
	 * tree item.
	 */
	protected class AbstractItemFigures {
		public final TreeItemModel itemModel;

		public AbstractItemFigures(final TreeItemModel itemModel) {
			this.itemModel = itemModel;
		}
	}

	public static final int PREVIEW_BORDER = 5;
	public static final int PREVIEW_OFFSET = 5;
	public static final int SCALE_LABEL_OFFSET = 3;

	public static final int PREVIEW_SCALE_HIGHT = 10;
	/**
	 * Vertical offset from the top of the bounds to the scale line and to the top of the thumb.
	 */
	public static final int PREVIEW_GAP = 6;

	public static final int ROUND_HANDLE = 2;
	public static final int ROUND_THUMB = 5;
	public static final int CURSOR_LABEL_X_OFFSET = 20;

	/**
	 * Width of the resize handles. The same value sets the hit zone in the mouse handlers and the
	 * painted handle width, so the two stay aligned.
	 */
	public static final int RESIZE_MARGIN_WIDTH = 4;
	public static final int MIN_THUMB_SIZE = 8;
	public static final int RESIZE_INNER_GAP = 3;
	public static final int RESIZE_TOP_GAP = 12;
	public static final int RESIZE_BOTTOM_GAP = 8;

	// ------------------------------------------------------------------
	// Fields
	// ------------------------------------------------------------------
	private Point location;
	private ThumbChangeMode mode = ThumbChangeMode.MOVE;

	protected final ProfilerModel model;
	protected final TreeModel treeModel;
	protected final ArrayList<AbstractItemFigures> allItemsList = new ArrayList<>();

	private final AbstractMouseSupport mouseSupport;
	private final Label labelPreviewWidthUtil;
	private final TimescaleGenerator mTimescaleGenerator;

	private int paintPreviewHight = 0;
	private int previewItemHeight;

	private Point cursorPosition;

	// ------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------
	protected abstract void addTreeItems();

	protected abstract void addItemFigures();

	protected abstract void removeItemFigures();

	protected abstract void updateItemFigures();

	public int getPreviewItemHeight() {
		return previewItemHeight;
	}

	public AbstractMouseSupport getMouseSupport() {
		return mouseSupport;
	}

	/**
	 * Changes to "items" or "visibleIndexBegin" on the tree and to "timeWindow" on the model only
	 * relayout and repaint. Changes to "data" rebuild every item figure.
	 */
	public AbstractPreviewFigure(IFigure parent, ProfilerModel model,
			TreeModel treeModel, int previewItemHeight) {
		setFont(parent.getFont());
		setLayoutManager(new XYLayout());

		// Init utility label
		labelPreviewWidthUtil = new Label("");
		labelPreviewWidthUtil.setFont(FontUtils.getPreviewScaleFont(getFont()));

		// Init time generator for preview scale
		mTimescaleGenerator = new TimescaleGenerator(labelPreviewWidthUtil,
				SCALE_LABEL_OFFSET);

		this.model = model;
		this.treeModel = treeModel;
		this.previewItemHeight = previewItemHeight;

		PropertyChangeListener updateSceneListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateScene();
			}
		};
		treeModel.addPropertyChangeListener(TreeModel.PROP_ITEMS,
				updateSceneListener);
		treeModel.addPropertyChangeListener(
				TreeModel.PROP_VISIBLE_INDEX_BEGIN, updateSceneListener);
		model.addPropertyChangeListener("data",
				new PropertyChangeListener() {

					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						updateData();
					}
				});
		PropertyChangeListener updateSceneSpansListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateScene();
			}
		};
		model.addPropertyChangeListener("timeWindow",
				updateSceneSpansListener);

		mouseSupport = new AbstractMouseSupport(this) {

			@Override
			public void mouseDragged(MouseEvent me) {
				// Change cursor position
				changeCursorPosition(me.getLocation());
				try {
					// A null location means no press started the drag, or it was already released.
					if (location == null) {
						return;
					}
					Point newLocation = me.getLocation();
					if (newLocation == null) {
						return;
					}
					Dimension offset = newLocation.getDifference(location);
					if (offset.width == 0) {
						return;
					}

					// Target rectangle location in device coordinates
					Rectangle bounds = getThumbBounds();
					// Each case moves the anchor only when the step is applied. A rejected resize
					// step therefore leaves the anchor in place, and the next offset is measured
					// from it.
					switch (mode) {
					case MOVE:
						// Move
						bounds = bounds.getCopy().translate(offset.width, 0);
						setTimeWindowBeginInPoints(offset.width);
						location = newLocation; // Update location

						break;
					case RESIZE_LEFT:
						// Resize to the left
						bounds = bounds.getCopy();
						bounds.translate(offset.width, 0).resize(-1 * offset.width, 0);
						if (bounds.width > MIN_THUMB_SIZE && bounds.x >= 0) {
							changeTimeWindowSizeInPoints(-1 * offset.width,
									PositionConstants.LEFT);
							location = newLocation; // Update location
						}
						break;
					case RESIZE_RIGHT:
						// Resize to the right
						bounds = bounds.getCopy();
						bounds.resize(offset.width, 0);
						if (bounds.width > MIN_THUMB_SIZE
								&& bounds.x + bounds.width < AbstractPreviewFigure.this.getParent()
										.getSize().width) {
							changeTimeWindowSizeInPoints(offset.width,
									PositionConstants.RIGHT);
							location = newLocation; // Update location
						}
						break;
					default:
						assert false : "Unknown mode";
					}
				} finally {
					// Consumed in finally so an early return still consumes the event.
					me.consume();
				}
			}

			@Override
			public void mousePressed(MouseEvent me) {

				// Update the current cursor location
				location = me.getLocation();
				Rectangle rectangle = getThumbBounds();

				// Define a location for the thumb
				if (location.x >= rectangle.x
						&& location.x <= rectangle.x + rectangle.width) {
					int y = Math.abs(location.y - rectangle.y);
					boolean yIsInResize = (y >= RESIZE_TOP_GAP && y <= rectangle.height
							- RESIZE_BOTTOM_GAP);
					if (Math.abs(location.x - rectangle.x) < RESIZE_MARGIN_WIDTH
							&& yIsInResize) {
						// Resize - left
						mode = ThumbChangeMode.RESIZE_LEFT;
						CursorUtils.changeCursor(AbstractPreviewFigure.this,
								SWT.CURSOR_SIZEW);
					} else if (Math.abs(location.x
							- (rectangle.x + rectangle.width)) < RESIZE_MARGIN_WIDTH
							&& yIsInResize) {
						// Resize - right
						mode = ThumbChangeMode.RESIZE_RIGHT;
						CursorUtils.changeCursor(AbstractPreviewFigure.this,
								SWT.CURSOR_SIZEW);
					} else {
						// Move
						mode = ThumbChangeMode.MOVE;
						CursorUtils.changeCursor(AbstractPreviewFigure.this,
								SWT.CURSOR_HAND);
					}
				} else {
					// If click outside the thumb, centre the time window on it
					setTimeWindowCentreInPoints(location.x);
				}
				me.consume();
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				try {
					if (location == null) {
						return;
					}
					// Null location to state
					location = null;
					CursorUtils.changeCursor(AbstractPreviewFigure.this,
							SWT.CURSOR_ARROW);
				} finally {
					me.consume();
				}
			}

			@Override
			public void mouseExited(MouseEvent me) {
				changeCursorPosition(null);
				me.consume();
			}

			@Override
			public void mouseMoved(MouseEvent me) {
				Point cursorPosition = me.getLocation();
				Rectangle rectangle = getThumbBounds();

				if (cursorPosition.x >= rectangle.x
						&& cursorPosition.x <= rectangle.x + rectangle.width) {
					int y = Math.abs(cursorPosition.y - rectangle.y);
					boolean yIsInResize = (y >= RESIZE_TOP_GAP && y <= rectangle.height
							- RESIZE_BOTTOM_GAP);
					if (Math.abs(cursorPosition.x - rectangle.x) < RESIZE_MARGIN_WIDTH
							&& yIsInResize) {
						// Resize - left
						CursorUtils.changeCursor(AbstractPreviewFigure.this,
								SWT.CURSOR_HAND);
					} else if (Math.abs(cursorPosition.x
							- (rectangle.x + rectangle.width)) < RESIZE_MARGIN_WIDTH
							&& yIsInResize) {
						// Resize - right
						CursorUtils.changeCursor(AbstractPreviewFigure.this,
								SWT.CURSOR_HAND);
					} else {
						// Default
						CursorUtils.changeCursor(AbstractPreviewFigure.this,
								SWT.CURSOR_ARROW);
					}
				} else {
					CursorUtils.changeCursor(AbstractPreviewFigure.this,
							SWT.CURSOR_ARROW);
				}

				// Change cursor position
				changeCursorPosition(cursorPosition);
				me.consume();
			}
		};
	}

	/**
	 * Get preview scale.
	 * 
	 * @return preview scale
	 */
	protected double getPreviewScale() {
		double previewScale = (double) getSize().width / model.getMaxTimestamp();
		assert previewScale > 0.0;
		return previewScale;
	}

	/**
	 * Update data. Run when Data changed.
	 */
	public void updateData() {
		// Remove figures for Item
		removeItemFigures();
		// Clean list with all Items
		allItemsList.clear();
		// Add all items
		addTreeItems();
		// Add item figures
		addItemFigures();
		// Update preview and tree
		updateScene();
	}

	/**
	 * Update {@link ProfilerModel} time window position within points.
	 * 
	 * @param deltaPoints
	 *            amount of points for move.
	 */
	private void setTimeWindowBeginInPoints(int deltaPoints) {
		// Change start window position
		long nanosec = (long) (deltaPoints / getPreviewScale());
		long oldTimeWindowBegin = model.getTimeWindowBegin();
		long timeWindowBegin = oldTimeWindowBegin + nanosec;

		// Check min value and set 0 if necessary
		if (timeWindowBegin < 0) {
			timeWindowBegin = 0;
		}

		// Check max value
		if (timeWindowBegin + model.getTimeWindowSize() > model
				.getMaxTimestamp()) {
			timeWindowBegin = model.getMaxTimestamp()
					- model.getTimeWindowSize();
		}

		// Set new value
		if (oldTimeWindowBegin != timeWindowBegin) {
			model.setTimeWindowBegin(timeWindowBegin);
		}
	}

	private void setTimeWindowCentreInPoints(int location) {
		// Change start window position
		long nanosec = (long) (location / getPreviewScale());
		assert nanosec >= 0;
		long oldTimeWindowBegin = model.getTimeWindowBegin();
		// Set window start and window centre in the <<point>>, so subtract window
		// size/2.
		long timeWindowBegin = nanosec - model.getTimeWindowSize() / 2;

		// Check min value and set 0 if necessary
		if (timeWindowBegin < 0) {
			timeWindowBegin = 0;
		}

		// Check max value
		if (timeWindowBegin + model.getTimeWindowSize() > model
				.getMaxTimestamp()) {
			timeWindowBegin = model.getMaxTimestamp()
					- model.getTimeWindowSize();
		}

		// Set new value
		if (oldTimeWindowBegin != timeWindowBegin) {
			model.setTimeWindowBegin(timeWindowBegin);
		}
	}

	/**
	 * Update {@link ProfilerModel} time window size within points.
	 * 
	 * @param deltaPoints
	 *            amount of points for resize.
	 * @param resizeFromPoint
	 *            resize window from point. Possible values:
	 *            PositionConstants.LEFT, PositionConstants.RIGHT.
	 */
	private void changeTimeWindowSizeInPoints(int deltaPoints,
			int resizeFromPoint) {
		long oldTimeWindowBegin = model.getTimeWindowBegin();
		long timeWindowBegin = oldTimeWindowBegin;
		long oldTimeWindowSize = model.getTimeWindowSize();
		long timeWindowSize = oldTimeWindowSize;

		// Calculate new window size and if resize left - also start position.
		long nanosec = (long) (deltaPoints / getPreviewScale());
		timeWindowSize += nanosec;
		// Growing from the left keeps the right end fixed by moving begin back by the same amount
		// it grows.
		if (resizeFromPoint == PositionConstants.LEFT) {
			timeWindowBegin += -1 * nanosec;
			if (timeWindowBegin < 0) {
				// Grow only by what lies before the window, so the right end stays.
				timeWindowSize += timeWindowBegin;
				timeWindowBegin = 0;
			}
		}

		// Check max value
		if (timeWindowSize > model.getMaxTimestamp()) {
			timeWindowSize = model.getMaxTimestamp();
			timeWindowBegin = 0;
		}

		// Set new window
		if (oldTimeWindowBegin != timeWindowBegin
				|| oldTimeWindowSize != timeWindowSize) {
			model.setTimeWindow(timeWindowBegin, timeWindowSize);
		}
	}

	/**
	 * Position of cursors relative to preview figure.
	 * 
	 * @param newPosition
	 *            new position in device coordinates.
	 */
	private void changeCursorPosition(Point newPosition) {
		// Do nothing if model position not defined
		if (model.getData().isEmpty()) {
			cursorPosition = null;
			return;
		}
		cursorPosition = newPosition;
		repaint();
	}

	/**
	 * Paint preview figure background.
	 */
	@Override
	public void paintFigure(Graphics graphics) {
		// Nothing is drawn while the tree has no visible rows. paintBorder follows the same rule.
		if (treeModel.getVisibleSize() == 0) {
			return;
		}

		Rectangle r = getBounds();
		try {
			// backup
			graphics.pushState();

			// Fill background
			int[] points = new int[8];
			points[0] = r.x;
			points[1] = r.y;

			points[2] = r.x + r.width;
			points[3] = r.y;

			points[4] = r.x + r.width;
			// The background covers only paintPreviewHight, not the full bounds height.
			points[5] = r.y + paintPreviewHight;

			points[6] = r.x;
			points[7] = r.y + paintPreviewHight;
			graphics.fillPolygon(points);

			// Fill thumb
			graphics.setBackgroundColor(ColorConstants.white);
			graphics.fillRectangle(getThumbBounds());
		} finally {
			// restore
			graphics.popState();
		}
	}

	/**
	 * Paint preview thumb and scale.
	 */
	@Override
	public void paintBorder(Graphics graphics) {
		if (treeModel.getVisibleSize() == 0) {
			return;
		}
		try {
			// backup
			graphics.pushState();
			// Paint preview scale
			paintPreviewTimescale(graphics);
			// Paint thumb
			paintThumbBorder(graphics);
			// Paint cursor line
			paintCursorTimeSelection(graphics);
		} finally {
			// restore
			graphics.popState();
		}
	}

	/**
	 * Paint thumb border
	 * 
	 * @param graphics
	 */
	private void paintThumbBorder(Graphics graphics) {
		// Get thumb bounds
		Rectangle r = getThumbBounds();
		try {
			// backup
			graphics.pushState();

			Rectangle leftHandle = new Rectangle(r.x, r.y + RESIZE_TOP_GAP,
					RESIZE_MARGIN_WIDTH, r.height - RESIZE_TOP_GAP
							- RESIZE_BOTTOM_GAP);
			Rectangle rightHandle = new Rectangle(r.x + r.width
					- RESIZE_MARGIN_WIDTH, r.y + RESIZE_TOP_GAP,
					RESIZE_MARGIN_WIDTH, r.height - RESIZE_TOP_GAP
							- RESIZE_BOTTOM_GAP);

			// Draw left handle
			graphics.setBackgroundColor(ColorConstants.lightGray);
			graphics.fillRoundRectangle(leftHandle, ROUND_HANDLE, ROUND_HANDLE);

			// Draw right handle
			graphics.fillRoundRectangle(rightHandle, ROUND_HANDLE, ROUND_HANDLE);

			// Draw thumb border
			graphics.setLineWidth(1);
			graphics.setLineStyle(SWT.LINE_SOLID);
			graphics.setForegroundColor(ColorConstants.black);
			graphics.drawRoundRectangle(r, ROUND_THUMB, ROUND_THUMB);

			// Draw left handle border
			graphics.drawRoundRectangle(leftHandle, ROUND_HANDLE, ROUND_HANDLE);

			// Draw right handle border
			graphics.drawRoundRectangle(rightHandle, ROUND_HANDLE, ROUND_HANDLE);

			// Draw left handle separator line
			graphics.drawLine(r.x + ROUND_HANDLE, r.y + RESIZE_TOP_GAP
					+ RESIZE_INNER_GAP, r.x + ROUND_HANDLE, r.y + r.height
					- RESIZE_BOTTOM_GAP - RESIZE_INNER_GAP);

			// Draw right handle separator line
			graphics.drawLine(r.x + r.width - ROUND_HANDLE, r.y
					+ RESIZE_TOP_GAP + RESIZE_INNER_GAP, r.x + r.width
					- ROUND_HANDLE, r.y + r.height - RESIZE_BOTTOM_GAP
					- RESIZE_INNER_GAP);
		} finally {
			// restore
			graphics.popState();
		}
	}

	/**
	 * Get {@link ProfilerModel} time window in device coordinates.
	 * 
	 * @return time window in device coordinates.
	 */
	private Rectangle getThumbBounds() {
		Rectangle bounds = getBounds();
		Rectangle r = bounds.getCopy();
		r.x += nanoSecondsToPreviewPositionPoints(model.getTimeWindowBegin());
		r.y += PREVIEW_GAP;
		r.width = nanoSecondsToPreviewPositionPoints(model.getTimeWindowSize());
		// Capped one point below the full width, so the right border of the thumb stays inside the
		// bounds.
		if (r.width >= bounds.width) {
			// Correct position if end of preview more that profiler model size.
			r.width = bounds.width - 1;
		}
		// A window too short to grab is widened to MIN_THUMB_SIZE. It is shifted left when that
		// would run past the point of the max timestamp.
		if (r.width < MIN_THUMB_SIZE) {
			// Correct position if window size to small. But check the window
			// position for the end of the profiler model.
			r.width = MIN_THUMB_SIZE;
			if (nanoSecondsToPreviewPositionPoints(model.getMaxTimestamp()) < r.x
					+ r.width) {
				r.x = nanoSecondsToPreviewPositionPoints(model
						.getMaxTimestamp()) - MIN_THUMB_SIZE;
			}
		}
		r.height = paintPreviewHight;
		return r;
	}

	/**
	 * Convert nanoseconds to points on preview figure device
	 * representation.
	 * 
	 * @param nanoSeconds
	 *            time in nanoseconds.
	 * @return position in points.
	 */
	private int nanoSecondsToPreviewPositionPoints(long nanoSeconds) {
		// Floor keeps a point from rounding past the time it stands for.
		return (int) Math.floor(nanoSeconds * getPreviewScale());
	}

	/**
	 * Convert points (relative to the preview figure) to nanoseconds.
	 * 
	 * @param points
	 *            position on the figure.
	 * @return time in nanoseconds.
	 */
	private long previewPointsToNanoseconds(int points) {
		return (long) (points / getPreviewScale());
	}

	/**
	 * Paint the time scale and line for the preview figure.
	 * 
	 * @param graphics
	 */
	private void paintPreviewTimescale(Graphics graphics) {
		try {
			// backup
			graphics.pushState();

			graphics.setLineWidth(1);
			graphics.setLineStyle(SWT.LINE_SOLID);
			Rectangle r = getBounds();
			int y = r.y + PREVIEW_GAP;
			graphics.setFont(FontUtils.getPreviewScaleFont(getFont()));
			long timestamp = 0;
			long scaleTimeStep = mTimescaleGenerator.getScaleStepAsTime(
					r.width, 0, model.getMaxTimestamp(), getPreviewScale());
			int j = 0;

			// A zero step would never advance timestamp, so the loop is skipped entirely.
			if (scaleTimeStep != 0) {
				while (timestamp <= model.getMaxTimestamp()) {
					int x = nanoSecondsToPreviewPositionPoints(timestamp);
					// Drawing scale lines and tags
					if (j % 2 == 0) {
						graphics.setForegroundColor(ColorConstants.lightGray);
						graphics.drawLine(r.x + x, y, r.x + x, y
								+ PREVIEW_SCALE_HIGHT);
						String str = TimeUtils.getPreviewTimestampAsString(
								timestamp, scaleTimeStep);

						// Drawing the label
						graphics.setForegroundColor(ColorConstants.black);
						graphics.drawString(str, r.x + x + SCALE_LABEL_OFFSET,
								y);
					} else {
						graphics.setForegroundColor(ColorConstants.lightGray);
						graphics.drawLine(r.x + x, y, r.x + x, y
								+ PREVIEW_SCALE_HIGHT / 2);
					}
					timestamp += scaleTimeStep;
					j++;
				}

			}
			graphics.setForegroundColor(ColorConstants.lightGray);
			graphics.drawLine(r.x, y, r.x + r.width, y);
		} finally {
			// restore
			graphics.popState();
		}
	}

	/**
	 * Paint a vertical line on the preview figure in the location of the mouse
	 * pointer and the approximate time mark.
	 */
	private void paintCursorTimeSelection(Graphics graphics) {
		// Do not paint line if position is null
		if (cursorPosition != null) {
			try {
				// backup
				graphics.pushState();

				Rectangle r = getBounds();
				graphics.setLineStyle(SWT.LINE_DOT);
				graphics.setForegroundColor(ColorConstants.gray);
				graphics.setLineWidth(1);
				graphics.drawLine(cursorPosition.x, r.y + PREVIEW_GAP,
						cursorPosition.x, r.y + r.height);

				// A negative x is clamped to 0 so the shown time is never negative.
				long timestamp = previewPointsToNanoseconds(cursorPosition.x < 0 ? 0
						: cursorPosition.x);

				String str = TimeUtils.getCursorTimestampAsString(timestamp,
						model.getTimeWindowSize());
				graphics.setForegroundColor(ColorConstants.black);
				graphics.setFont(FontUtils.getPreviewScaleFont(getFont()));
				// Minimal position of cursor label
				int x = cursorPosition.x + CURSOR_LABEL_X_OFFSET;

				// Update text to get actual preferred size
				labelPreviewWidthUtil.setText(str);
				// Whether to step back to the left
				if ((labelPreviewWidthUtil.getPreferredSize().width + x + RESIZE_MARGIN_WIDTH) > r.width) {
					x = cursorPosition.x - CURSOR_LABEL_X_OFFSET
							- labelPreviewWidthUtil.getPreferredSize().width;
				}

				graphics.drawString(str, x, cursorPosition.y);
			} finally {
				// restore
				graphics.popState();
			}
		}
	}

	/**
	 * Update required height.
	 */
	private void updateVisibleTreeItemList() {
		// Fractional visible lines round up so a partly shown row counts, but never above the row
		// count. With 4.3 lines, 10 rows and item height 6, that is 5 lines and 10 + 30 + 10 = 50
		// points.
		int lines = treeModel.getVisibleLines() > treeModel.getVisibleSize() ? treeModel
				.getVisibleSize() : (int) Math.ceil(treeModel.getVisibleLines());
		paintPreviewHight = PREVIEW_SCALE_HIGHT + lines
				* previewItemHeight + PREVIEW_SCALE_HIGHT;
	}

	/**
	 * Zoom in model, when scrolling mouse.
	 * 
	 * @param x
	 *            point for zoom relative to the preview figure.
	 * @param wheelRotation
	 *            amount of scrolls.
	 */
	public void zoomOnPoint(int x, int wheelRotation) {
		// Positive wheel rotation zooms in, negative zooms out.
		double zoomFactor = wheelRotation > 0 ? ProfilerModel.ZOOM_IN_FACTOR
				: ProfilerModel.ZOOM_OUT_FACTOR;
		long timePoint = previewPointsToNanoseconds(x);
		// Point position for zoom
		if (timePoint < model.getTimeWindowBegin()
				|| timePoint > model.getTimeWindowBegin()
						+ model.getTimeWindowSize()) {
			timePoint = model.getTimeWindowBegin()
					+ model.getTimeWindowSize() / 2;
		}
		// One zoom step per wheel notch, stopping early once the model refuses further zoom.
		for (int i = 0; i < Math.abs(wheelRotation)
				&& model.canZoom(zoomFactor); i++) {
			model.zoom(zoomFactor, timePoint);
		}
	}

	/**
	 * Update actual size. In this implementation, update scene.
	 */
	public void updateSize() {
		updateScene();
	}

	/**
	 * Update scene. Run when data or window changed.
	 */
	private void updateScene() {
		// Height is recomputed before the item figures update, since they are laid out with it.
		updateVisibleTreeItemList();
		updateItemFigures();
		repaint();
	}
}
