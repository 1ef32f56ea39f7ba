/*
 * Stand-in for the IDE vendor's target connection states (not in any registry).
 */
package com.qnx.tools.bbt.core.targets;

public enum TargetConnectionStatus {
    CONNECTED, DISCONNECTED
}
