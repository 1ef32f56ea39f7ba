package com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * draw2d's tooltip helper for the spans, placed by absolute display position.
 */
public class ToolTipHelper extends org.eclipse.draw2d.ToolTipHelper {

    public ToolTipHelper(Composite parent) {
        super(parent);
    }

    public Control getControl() {
        return control;
    }

    public void hideIfShowing() {
        if (isShowing()) {
            hide();
        }
    }
}
