/*
 * Hands out SWT cursors for draw2d figures, caching standard cursors by their SWT style constant
 * in one shared instance so each style is created once. changeCursor looks up the cached cursor
 * and sets it on the figure only when it differs from the current one. Cached cursors are freed
 * and the cache cleared when NativeResourceManager calls dispose.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import com.brarovia.tad.tools.qml.profiler.ui.internal.editor.NativeResourceManager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.Figure;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class CursorUtils  implements NativeResourceManager.Disposable {

	private static final CursorUtils instance = new CursorUtils();

	public static CursorUtils getInstance() {
		return instance;
	}

	private final Map<Integer, Cursor> cursorCache;
	private final Object lock;

	private CursorUtils(){
		cursorCache = new HashMap<Integer, Cursor>();
		lock = new Object();
		NativeResourceManager.getInstance().addDisposeListener(this);
	}

	public static Cursor getTransparentCursor() {
		// Must run on the UI thread, since getCurrent returns null elsewhere. Each call builds a
		// new cursor that is not cached, so the caller owns it. The 16x16 one-bit image is all
		// pixel 0, which is marked transparent, so the cursor draws nothing.
		Display display = Display.getCurrent();
		Color white = display.getSystemColor(SWT.COLOR_WHITE);
		Color black = display.getSystemColor(SWT.COLOR_BLACK);
		PaletteData palette = new PaletteData(new RGB[] { white.getRGB(), black.getRGB() });
		ImageData sourceData = new ImageData(16, 16, 1, palette);
		sourceData.transparentPixel = 0;
		return new Cursor(display, sourceData, 0, 0);
	}

	/**
	 * Change cursor to some other
	 */
	public static void changeCursor(Figure figure, int cursor) {
		Cursor newCursor = getInstance().getCursor(figure, cursor);
		Cursor prevCursor = figure.getCursor();

		// Identity comparison works because cached cursors are shared, and it avoids resetting a
		// cursor that has not changed.
		if (prevCursor == newCursor) {
			return;
		}
		figure.setCursor(newCursor);
	}

	private Cursor getCursor(Figure figure, int type) {
		synchronized (lock) {
			if (cursorCache.containsKey(type)) {
				return cursorCache.get(type);
			}
			Cursor cursor = new Cursor(Display.getCurrent(), type);
			cursorCache.put(type, cursor);
			return cursor;
		}
	}

	/* (non-Javadoc)
	 * @see com.brarovia.tad.tools.qml.profiler.ui.internal.editor.NativeResourceManager.Disposable#dispose()
	 */
	@Override
	public void dispose() {
		synchronized (lock) {
			for (Cursor cursor : cursorCache.values()) {
				cursor.dispose();
			}
			cursorCache.clear();
		}
	}
}
