/*
 * Stand-in for the IDE vendor's device launch Source tab (not in any registry): the platform's
 * source lookup tab.
 */
package com.qnx.tools.ide.bbt.debug.ui.internal.launch;

import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;

public class BBTSourceLookupTab extends SourceLookupTab {
}
