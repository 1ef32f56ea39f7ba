/*
 * Stand-in for the IDE vendor's kinds of launch session (not in any registry).
 */
package com.qnx.tools.ide.qde.debug.internal.core.dsf;

public enum QDELaunchSessionType {
    RUN, DEBUG
}
