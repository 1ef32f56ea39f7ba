package com.brarovia.tad.tools.qml.profiler.ui.internal.editor;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Base of the editor's tab-specific toolbars; a subclass creates the toolbar with GridData.
 */
abstract class AbstractToolbar {
    protected ToolBar toolbar;

    /**
     * A hidden toolbar also gives up its space; the caller lays out the parent again.
     */
    void setVisible(final boolean visible) {
        this.toolbar.setVisible(visible);
        ((GridData) this.toolbar.getLayoutData()).exclude = !visible;
    }
}
