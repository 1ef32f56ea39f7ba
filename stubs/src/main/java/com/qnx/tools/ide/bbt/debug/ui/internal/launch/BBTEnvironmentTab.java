/*
 * Stand-in for the IDE vendor's device launch Environment tab (not in any registry): the
 * platform's environment tab.
 */
package com.qnx.tools.ide.bbt.debug.ui.internal.launch;

import org.eclipse.debug.ui.EnvironmentTab;

public class BBTEnvironmentTab extends EnvironmentTab {
}
