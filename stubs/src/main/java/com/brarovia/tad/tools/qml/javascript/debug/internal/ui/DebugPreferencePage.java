/*
 * Stand-in for the QML JavaScript debugger's preference page (host side, not in any registry):
 * it edits the debug port.
 */
package com.brarovia.tad.tools.qml.javascript.debug.internal.ui;

import com.brarovia.tad.tools.qml.javascript.debug.internal.QmlJsDebugPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class DebugPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    public DebugPreferencePage() {
        super(GRID);
        setPreferenceStore(QmlJsDebugPlugin.getCorePreferenceStore());
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected void createFieldEditors() {
        IntegerFieldEditor port = new IntegerFieldEditor(QmlJsDebugPlugin.PREF_DEBUG_PORT, "Debug port:", //$NON-NLS-1$
                getFieldEditorParent());
        port.setValidRange(1, 65535);
        addField(port);
    }
}
