/*
 * Stand-in for a UI-adaptation selector of the QML tooling (host side, not in any registry): it
 * names a folder under the project's assets/ folder that overrides files of the same path.
 */
package com.brarovia.tad.tools.qml.core.uia;

public final class Selector {

    private final String folder;

    public Selector(String folder) {
        this.folder = folder;
    }

    public String getFolder() {
        return folder;
    }

    @Override
    public String toString() {
        return folder;
    }
}
