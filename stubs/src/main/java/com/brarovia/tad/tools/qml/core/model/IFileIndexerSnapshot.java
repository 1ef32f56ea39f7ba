/*
 * Stand-in for a snapshot of the QML tooling's project index (host side, not in any registry).
 */
package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.uia.UIAResolver;

public interface IFileIndexerSnapshot {
    UIAResolver getUIAResolver();
}
