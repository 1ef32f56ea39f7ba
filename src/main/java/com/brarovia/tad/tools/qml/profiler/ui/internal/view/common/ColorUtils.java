/*
 * Caches SWT colors by RGB value in one shared instance and builds them from HSV inputs, so
 * repeated requests for the same index or selection shade return the same Color object. Every
 * getter ends in makeColour, which checks and fills the cache under the lock. The instance
 * registers with NativeResourceManager when constructed, and dispose frees every cached color and
 * empties the cache.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import com.brarovia.tad.tools.qml.profiler.ui.internal.editor.NativeResourceManager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Class for main color manipulation utils
 *
 */
public class ColorUtils  implements NativeResourceManager.Disposable {

	/**
	 * Created when the class loads, which is also when it registers for disposal.
	 */
	private static final ColorUtils instance = new ColorUtils();

	public static ColorUtils getInstance() {
		return instance;
	}

	private final Map<RGB, Color> colorCache;
	private final Object lock;

	private static final int SELECTION_COLOR_OFFSET = 40;

	private ColorUtils() {
		colorCache = new HashMap<RGB, Color>();
		lock = new Object();
		NativeResourceManager.getInstance().addDisposeListener(this);
	}

	/**
	 * Colour bar values against a range
	 *
	 * @param value
	 *            : the value
	 * @param max
	 *            : the maximum of the range
	 * @return Color of bar value
	 */
	private static Color getColor(long value, long max) {
		// The ratio of value to max raises saturation from 50, e.g. value 1 and max 2 give n 0.5
		// and saturation 100 on the 0-256 scale.
		double n = value * 1.0 / max;
		return convertHsvToRgb(150, ((int) (n * 100.0)) + 50, 255);
	}

	private static Color convertHsvToRgb(int colorH, int colorS, int colorV) {
		// Inputs are on a 0-256 scale and become fractions here, and the hue fraction times six
		// picks one of six sectors. Example getColor(3): hue 30, saturation 100 and value 200 give
		// h 0.117, sector 0 and f 0.703, so r 199, g 176, b 121.
		final double h = colorH / 256.0;
		final double s = colorS / 256.0;
		final double v = colorV / 256.0;
		double r, g, b;

		if (s == 0) {
			b = v;
			g = v;
			r = v;
		} else {
			final int i = (int) Math.floor(h * 6);
			final double f = (h * 6) - i;
			final double p = v * (1 - s);
			final double q = v * (1 - (s * f));
			final double t = v * (1 - (s * (1 - f)));

			switch (i) {
			case 0:
				b = p;
				g = t;
				r = v;
				break;

			case 1:
				b = p;
				g = v;
				r = q;
				break;

			case 2:
				b = t;
				g = v;
				r = p;
				break;

			case 3:
				b = v;
				g = q;
				r = p;
				break;

			case 4:
				b = v;
				g = p;
				r = t;
				break;

			case 5:
				b = q;
				g = p;
				r = v;
				break;

			default:
				r = 0;
				g = 0;
				b = 0;
				assert (false);
				break;
			}
		}

		return ColorUtils.getInstance().makeColour((int) (r * 255), (int) (g * 255), (int) (b * 255));
	}

	/**
	 * @return selection color
	 */
	public static Color getSelectionColor() {
		return ColorUtils
				.getInstance()
				.makeColour(ColorConstants.lightGray.getRed() + SELECTION_COLOR_OFFSET,
						ColorConstants.lightGray.getGreen() + SELECTION_COLOR_OFFSET,
						ColorConstants.lightGray.getBlue() + SELECTION_COLOR_OFFSET);
	}

	/**
	 * @return color
	 */
	public static Color getColor(int number) {
		// Hue repeats every 25.5 steps of number; a negative number gives a negative sector, which
		// falls to the default branch and yields black.
		return convertHsvToRgb((number * 10) % 255, 100, 200);
	}

	public static Color getBorderColor(int number) {
		return convertHsvToRgb((number * 10) % 255, 100, 150);
	}

	/**
	 * Keyed by RGB value, so equal components share one Color that stays owned by the cache until
	 * dispose.
	 */
	private Color makeColour(int r, int g, int b) {
		synchronized (lock) {
			RGB rgb = new RGB(r, g, b);
			if (colorCache.containsKey(rgb)) {
				return colorCache.get(rgb);
			}
			Color color = new Color(null, r, g, b);
			colorCache.put(rgb, color);
			return color;
		}
	}

	/* (non-Javadoc)
	 * @see com.brarovia.tad.tools.qml.profiler.ui.internal.editor.NativeResourceManager.Disposable#dispose()
	 */
	@Override
	public void dispose() {
		synchronized (lock) {
			for (Color color : colorCache.values()) {
				color.dispose();
			}
			colorCache.clear();
		}
	}
}
