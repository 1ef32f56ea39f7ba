/*
 * Process-wide counter of open editors that calls every registered Disposable once the count falls
 * to zero or below. The count only balances when each createEditor call is matched by one
 * disposeEditor call. All state is guarded by a single private lock object.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.editor;

import java.util.LinkedList;
import java.util.List;

public class NativeResourceManager {

    public interface Disposable {
        void dispose();
    }

    private static final NativeResourceManager instance = new NativeResourceManager();

    public static NativeResourceManager getInstance() {
        return instance;
    }

    private int nEditors = 0;
    private final List<Disposable> listeners = new LinkedList<Disposable>();
    private final Object lock = new Object();

    private NativeResourceManager() {
    }

    public void addDisposeListener(final Disposable listener) {
        synchronized (this.lock) {
            this.listeners.add(listener);
        }
    }

    public void removeDisposeListener(final Disposable listener) {
        synchronized (this.lock) {
            this.listeners.remove(listener);
        }
    }

    public void createEditor() {
        synchronized (this.lock) {
            this.nEditors++;
        }
    }

    public void disposeEditor() {
        synchronized (this.lock) {
            this.nEditors--;
            // Fires on any decrement that reaches zero or lower: after two creates and two
            // disposes, the second dispose calls the listeners. The list is not cleared, so a
            // later create/dispose round calls the same listeners again.
            if (this.nEditors <= 0) {
                for (final Disposable disposable : this.listeners) {
                    disposable.dispose();
                }
            }
        }
    }
}
