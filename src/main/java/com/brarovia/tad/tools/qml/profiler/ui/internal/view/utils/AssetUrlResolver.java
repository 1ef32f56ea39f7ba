package com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils;

import com.brarovia.tad.tools.qml.QMLAPI;
import com.brarovia.tad.tools.qml.core.model.IFileIndexer;
import com.brarovia.tad.tools.qml.core.uia.IAsset;
import com.brarovia.tad.tools.qml.core.uia.Selector;
import com.brarovia.tad.tools.qml.core.uia.UIAResolver;
import com.brarovia.tad.tools.qml.profiler.ui.internal.Log;

import java.net.URI;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Resolves asset URLs against one UIAResolver, using a selector set that is fixed at construction.
 */
public class AssetUrlResolver {

	private final UIAResolver resolver;
	private final Selector[] selectors;

	public AssetUrlResolver(UIAResolver resolver, List<Selector> selectors)
	{
        this.resolver = resolver;
		// The list is copied once into the array form getAsset takes. Later changes to the
		// caller's list have no effect.
		this.selectors = selectors.toArray(new Selector[0]);
	}

	/**
	 * Resolve the specified asset URL to a path string relative to the project assets container
	 * @param asset relative or asset:// URL
	 * @return the relative path, or the URL path if it could not be resolved
	 */
    public String resolveURLToRelativePathString(URI asset) {

		// No scheme means a relative URL, which is taken to be relative to the assets folder.
		if (asset.getScheme() == null) {

			// This is a relative URL, resolve it under the assumption that it references the assets folder.

			IPath path = resolver.getPathRelativeToAssetsContainerRoot(new Path(asset.getPath()));
			return path != null ? path.toOSString() : asset.getPath();

		} else {

			IAsset file = resolver.getAsset(asset, selectors);

			// An untranslatable URL yields its plain path, so callers cannot tell it from a
			// resolved one by type.
			if (file == null) {

				// URL could not be translated to an asset - return the path as passed in

				return asset.getPath();
			} else {

				return resolver.getPathRelativeToAssetsContainerRoot(file.getLocation()).toOSString();
			}
		}
	}

	/**
	 * Return a AssetUrlResolver that may be used to resolve URLs to assets in the specified project using the specified UIA selector (message).
	 * @param project
	 * @param uiaSelector
	 * @return Null if no AssetUrlResolver could be retruned from the UIA selector (message).
	 */
	public static AssetUrlResolver getAssetUrlResolver(IProject project, String uiaSelector)
	{
		// A null result is expected by callers; resolveLocationToRelativePathFromURL then returns
		// the location unchanged.
		if (uiaSelector == null || uiaSelector.isEmpty()) {
			return null;
		}

		if (project == null) {
			return null;
		}

		IFileIndexer indexer = QMLAPI.getFileIndexerManager().getProjectIndexer(project);
		UIAResolver resolver = indexer.getSnapshot().getUIAResolver();
		List<Selector> selectors = resolver.findSelectors(new String[] { uiaSelector });

		// A null or empty selector list means the message could not be parsed; a warning is logged
		// and no resolver is made.
		if (selectors != null && selectors.size() > 0) {

            return new AssetUrlResolver(resolver, selectors);
		}

        Log.warning("Could not parse UIA Selector message %s", uiaSelector); //$NON-NLS-1$

		return null;
	}
}
