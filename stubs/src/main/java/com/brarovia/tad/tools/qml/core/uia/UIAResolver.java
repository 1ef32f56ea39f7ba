/*
 * Stand-in for the QML tooling's UI-adaptation resolver (host side, not in any registry). It maps
 * asset:// URLs to files under the project's assets/ folder, looking in the selectors' folders
 * first.
 */
package com.brarovia.tad.tools.qml.core.uia;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public class UIAResolver {

    private final IContainer assets;

    public UIAResolver(IContainer assets) {
        this.assets = assets;
    }

    /**
     * One selector for each name given, separated by commas or white space; names of folders
     * that are not under assets/ are left out.
     */
    public List<Selector> findSelectors(String[] messages) {
        List<Selector> selectors = new ArrayList<Selector>();
        for (String message : messages) {
            for (String name : message.split("[,\\s]+")) { //$NON-NLS-1$
                if (!name.isEmpty() && assets.getFolder(new org.eclipse.core.runtime.Path(name)).exists()) {
                    selectors.add(new Selector(name));
                }
            }
        }
        return selectors;
    }

    /**
     * The path below assets/ of a file-system location inside the assets folder. A relative path
     * is taken as relative to assets/ already. Null for a location outside the folder.
     */
    public IPath getPathRelativeToAssetsContainerRoot(IPath path) {
        if (!path.isAbsolute()) {
            return path;
        }
        IPath root = assets.getLocation();
        if (root == null || !root.isPrefixOf(path)) {
            return null;
        }
        return path.makeRelativeTo(root);
    }

    /**
     * The asset an asset:///a/b.png URL names: assets/SELECTOR/a/b.png for the first selector
     * that has it, else assets/a/b.png; null when neither exists.
     */
    public IAsset getAsset(URI url, Selector[] selectors) {
        String path = url.getPath();
        if (path == null) {
            return null;
        }
        List<String> candidates = new ArrayList<String>();
        for (Selector selector : selectors) {
            candidates.add(selector.getFolder() + "/" + path); //$NON-NLS-1$
        }
        candidates.add(path);
        for (String candidate : candidates) {
            final IResource file = assets.findMember(candidate);
            if (file != null && file.getType() == IResource.FILE) {
                return () -> file.getLocation();
            }
        }
        return null;
    }
}
