/*
 * Stand-in for the QML JavaScript debugger plug-in (host side, not in any registry): its core
 * preferences, which hold the debug port.
 */
package com.brarovia.tad.tools.qml.javascript.debug.internal;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public final class QmlJsDebugPlugin {

    public static final String ID_PLUGIN = "com.brarovia.tad.tools.qml.javascript.debug"; //$NON-NLS-1$
    public static final String PREF_DEBUG_PORT = ID_PLUGIN + ".debug_port"; //$NON-NLS-1$
    public static final int DEFAULT_DEBUG_PORT = 8000;

    private static IPreferenceStore store;

    private QmlJsDebugPlugin() {
    }

    public static synchronized IPreferenceStore getCorePreferenceStore() {
        if (store == null) {
            store = new ScopedPreferenceStore(InstanceScope.INSTANCE, ID_PLUGIN);
            store.setDefault(PREF_DEBUG_PORT, DEFAULT_DEBUG_PORT);
        }
        return store;
    }
}
