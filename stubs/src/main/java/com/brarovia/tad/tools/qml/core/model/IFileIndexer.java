/*
 * Stand-in for the QML tooling's project file indexer (host side, not in any registry).
 */
package com.brarovia.tad.tools.qml.core.model;

public interface IFileIndexer {
    IFileIndexerSnapshot getSnapshot();
}
