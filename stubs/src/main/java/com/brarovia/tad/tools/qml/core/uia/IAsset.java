/*
 * Stand-in for an asset file found by the QML tooling (host side, not in any registry).
 */
package com.brarovia.tad.tools.qml.core.uia;

import org.eclipse.core.runtime.IPath;

public interface IAsset {
    /**
     * The file's location in the file system.
     */
    IPath getLocation();
}
