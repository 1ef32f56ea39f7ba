/*
 * Derives bold and two-thirds-size variants of existing SWT fonts and caches each by its source
 * font in one shared instance, so repeated requests return the same derived Font. Each variant has
 * its own map, both guarded by one lock. When NativeResourceManager calls dispose, all derived
 * fonts are freed and both maps cleared, while source fonts are not disposed here.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import com.brarovia.tad.tools.qml.profiler.ui.internal.editor.NativeResourceManager;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

/**
 * Class for font manipulations
 *
 */

public class FontUtils  implements NativeResourceManager.Disposable {

	private static final FontUtils instance = new FontUtils();

	public static FontUtils getInstance() {
		return instance;
	}

	private final HashMap<Font, Font> boldFontCache;
	private final HashMap<Font, Font> previewFontCache;
	private final Object lock;

	private FontUtils() {
		boldFontCache = new HashMap<Font, Font>();
		previewFontCache = new  HashMap<Font, Font>();
		lock = new Object();
		NativeResourceManager.getInstance().addDisposeListener(this);
	}

	/**
	 * Function for making a Bold Font
	 *
	 * @param font
	 *            regular font
	 * @return bold font
	 */
	public static Font getBoldFont(Font font) {
		return getInstance().makeBoldFont(font);
	}

	/**
	 * Function for making a Font with scaled size
	 *
	 * @param font
	 *            regular font
	 * @return preview font
	 */
	public static Font getPreviewScaleFont(Font font) {
		return getInstance().makePreviewScaleFont(font);
	}

	private Font makePreviewScaleFont(Font font) {
		synchronized (lock) {
			// The source Font is the key, so each request with the same source gets back the same
			// scaled font.
			if (previewFontCache.containsKey(font)) {
				return previewFontCache.get(font);
			}
			FontData[] fontData = font.getFontData();
			for (int i = 0; i < fontData.length; i++) {
				int prevFontHeight = fontData[i].getHeight();
				// Integer division rounds down: height 10 becomes 6, and height 9 also becomes 6.
				fontData[i].setHeight(prevFontHeight * 2 / 3);
			}
			Font scaledFont = new Font(null, fontData);

			previewFontCache.put(font, scaledFont);
			return scaledFont;
		}
	}

	private Font makeBoldFont(Font font) {
		synchronized (lock) {
			if (boldFontCache.containsKey(font)) {
				return boldFontCache.get(font);
			}
			FontData fontData[] = font.getFontData();
			for (int i = 0; i < fontData.length; i++) {
				// setStyle replaces the whole style, so an italic source yields plain bold rather
				// than bold italic.
				fontData[i].setStyle(SWT.BOLD);
			}
			Font boldFont = new Font(null, fontData);
			boldFontCache.put(font, boldFont);
			return boldFont;
		}
	}

	/* (non-Javadoc)
	 * @see com.brarovia.tad.tools.qml.profiler.ui.internal.editor.NativeResourceManager.Disposable#dispose()
	 */
	@Override
	public void dispose() {
		synchronized (lock) {
			for (Font font : boldFontCache.values()) {
				font.dispose();
			}
			// Clearing after disposing keeps later calls from returning fonts that are already
			// disposed.
			boldFontCache.clear();

			for (Font font : previewFontCache.values()) {
				font.dispose();
			}
			previewFontCache.clear();
		}
	}
}
