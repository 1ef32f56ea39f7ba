/*
 * Stand-in for the IDE vendor's source lookup of device launches (not in any registry): the
 * director whose source containers the Source tab edits. The stand-in device runs no debugger,
 * so nothing asks it for source and it has no participants.
 */
package com.qnx.tools.ide.bbt.debug.ui.internal.launch;

import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;

public class BBTSourceLookupDirector extends AbstractSourceLookupDirector {

    @Override
    public void initializeParticipants() {
    }
}
