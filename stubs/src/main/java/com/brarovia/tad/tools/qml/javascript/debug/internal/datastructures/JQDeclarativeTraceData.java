/*
 * Stand-in for the QML tooling's declarative trace data (host side, not in any registry). Only
 * the nested DetailType is used: the kinds of range a QML engine reports. Their names are stored
 * in trace files.
 */
package com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures;

public class JQDeclarativeTraceData {

    public enum DetailType {
        Painting,
        Compiling,
        Creating,
        Binding,
        HandlingSignal,
        PixmapSizeKnown,
        PixmapReferenceCountChanged,
        PixmapCacheCountChanged,
        PixmapLoadingFinished,
        PixmapLoadingError,
        PixmapLoadingStarted,
        SceneGraphRendererFrame,
        SceneGraphAdaptationLayerFrame,
        SceneGraphContextFrame,
        SceneGraphRenderLoopFrame,
        SceneGraphTexturePrepare,
        SceneGraphTextureDeletion,
        SceneGraphPolishAndSync,
        SceneGraphWindowsRenderShow,
        SceneGraphWindowsAnimations,
        SceneGraphWindowsPolishFrame,
        Invalid
    }
}
