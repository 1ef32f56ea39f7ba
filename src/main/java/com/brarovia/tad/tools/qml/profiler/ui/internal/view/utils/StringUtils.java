package com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils;

public class StringUtils {

	public static final String EOL = "\n"; //$NON-NLS-1$

	/**
	 * Lines of code shown in a tooltip at the most.
	 */
	private static final int TOOLTIP_MAX_LINES = 10;

	private StringUtils() {
		throw new AssertionError();
	}

	/**
	 * Turns "\r\n" and lone "\r" line ends into "\n".
	 */
	public static String translateEndLines(String text) {
		return text.replace("\r\n", EOL).replace('\r', '\n'); //$NON-NLS-1$
	}

	/**
	 * The first line, trimmed; null for null.
	 */
	public static String getFirstLineFromRawString(String text) {
		if (text == null) {
			return null;
		}
		return translateEndLines(text).split(EOL, -1)[0].trim();
	}

	/**
	 * Code as a tooltip shows it: tabs as four spaces, no trailing blanks, at most
	 * TOOLTIP_MAX_LINES lines ("..." marks the cut). Never null.
	 */
	public static String getCodeForToolTip(String code) {
		if (code == null) {
			return ""; //$NON-NLS-1$
		}
		String[] lines = translateEndLines(code).replace("\t", "    ").split(EOL); //$NON-NLS-1$ //$NON-NLS-2$
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < lines.length && i < TOOLTIP_MAX_LINES; i++) {
			if (i > 0) {
				result.append(EOL);
			}
			result.append(lines[i].replaceAll("\\s+$", "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (lines.length > TOOLTIP_MAX_LINES) {
			result.append(EOL).append("..."); //$NON-NLS-1$
		}
		return result.toString().trim();
	}
}
