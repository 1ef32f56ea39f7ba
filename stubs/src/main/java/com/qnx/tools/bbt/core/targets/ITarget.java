/*
 * Stand-in for the IDE vendor's device target (not in any registry).
 */
package com.qnx.tools.bbt.core.targets;

public interface ITarget {
    String getHostname();

    TargetConnectionStatus getConnectionStatus();
}
