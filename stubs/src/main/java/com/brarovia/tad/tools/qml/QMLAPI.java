/*
 * Stand-in for the QML tooling's entry point (host side, not in any registry). It hands out one
 * file indexer per project; the indexer only knows the project's assets/ folder.
 */
package com.brarovia.tad.tools.qml;

import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.core.model.IFileIndexerSnapshot;
import com.brarovia.tad.tools.qml.core.uia.UIAResolver;

import org.eclipse.core.resources.IProject;

public final class QMLAPI {

    public static final class FileIndexerManager {
        public IFileIndexer getProjectIndexer(final IProject project) {
            final UIAResolver resolver = new UIAResolver(project.getFolder("assets")); //$NON-NLS-1$
            final IFileIndexerSnapshot snapshot = () -> resolver;
            return () -> snapshot;
        }
    }

    private static final FileIndexerManager MANAGER = new FileIndexerManager();

    private QMLAPI() {
    }

    public static FileIndexerManager getFileIndexerManager() {
        return MANAGER;
    }
}
