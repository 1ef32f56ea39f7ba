/*
 * Plug-in activator that publishes itself as a static singleton between start and stop; Log,
 * editors and toolbars reach it through getDefault. It defines editor ids, bundle-relative
 * resource paths and two system-property switches. Images and image descriptors are resolved
 * through the plug-in's ImageRegistry and cached there by path. The error helpers write an ERROR
 * status to the plug-in log and then throw. On stop the shared font, cursor and color caches are
 * disposed before the singleton is cleared.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal;

import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.ColorUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.CursorUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.FontUtils;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ProfilerUIPlugin extends AbstractUIPlugin {
    public static final String ID_PLUGIN = "com.brarovia.tad.tools.qml.profiler.ui";
    public static final String ID_EDITOR = "com.brarovia.tad.tools.qml.profiler.ui.internal.editor.ProfilerEditor";

    /**
     * Icon paths are relative to this bundle and double as ImageRegistry keys, so each path is
     * loaded from the bundle at most once.
     */
    public static final String IMAGE_PROFILER = "icons/profiler.png";

    public static final String IMAGE_TOOLBAR_START = "icons/start.png";
    public static final String IMAGE_TOOLBAR_START_RUNNING = "icons/start_running.png";
    public static final String IMAGE_TOOLBAR_SAVE = "icons/save.png";
    public static final String IMAGE_TOOLBAR_SAVE_TIME_WINDOW = "icons/save_timewindow.png";
    public static final String IMAGE_TOOLBAR_MODE = "icons/mode.png";
    public static final String IMAGE_TOOLBAR_SHOW_IDLE = "icons/idle.png";
    public static final String IMAGE_TOOLBAR_PREVIOUS = "icons/previous.png";
    public static final String IMAGE_TOOLBAR_NEXT = "icons/next.png";

    public static final String IMAGE_TOOLBAR_HISTORY_FORWARD = "icons/history_forward.png";
    public static final String IMAGE_TOOLBAR_HISTORY_BACK = "icons/history_back.png";
    public static final String IMAGE_TOOLBAR_ZOOM_IN = "icons/zoom_in.png";
    public static final String IMAGE_TOOLBAR_ZOOM_OUT = "icons/zoom_out.png";

    public static final String PROFILER_XSD = "schema/profiler.xsd";

    public static final String FILE_EXTENSION = "qmltrace";

    /**
     * Absent property gives true; parseBoolean accepts only "true" in any case, so
     * -Dcsprofiler.enable=yes turns profiling off.
     */
    public static final boolean CSPROFILER_ENABLE =
            Boolean.parseBoolean(System.getProperty("csprofiler.enable", "true"));
    /**
     * Boolean.getBoolean reads the system property of that name, so this stays false unless
     * csprofiler.dummy.data is set to "true".
     */
    public static final boolean CSPROFILER_DUMMY_DATA =
            Boolean.getBoolean("csprofiler.dummy.data");

    /**
     * Non-null only between start and stop; Log tests this for null to choose between the Eclipse
     * log and stderr.
     */
    private static ProfilerUIPlugin plugin;

    @Override
    public void start(final BundleContext context) throws Exception {
        super.start(context);
        // Assigned after super.start, so getDefault never exposes a half-started plug-in, and
        // before the info call, so that message reaches the Eclipse log rather than stderr.
        ProfilerUIPlugin.plugin = this;
        Log.info("Cascades Profiler plugin started. Profiling enabled: %s", CSPROFILER_ENABLE);
    }

    @Override
    public void stop(final BundleContext context) throws Exception {
        // The shared font, cursor and color caches are disposed while the plug-in is still
        // registered, then the singleton is cleared, and only then is the bundle stopped.
        FontUtils.getInstance().dispose();
        CursorUtils.getInstance().dispose();
        ColorUtils.getInstance().dispose();
        ProfilerUIPlugin.plugin = null;
        super.stop(context);
    }

    public static ProfilerUIPlugin getDefault() {
        return ProfilerUIPlugin.plugin;
    }

    /**
     * Checks the registry first; on a miss it loads the descriptor from this bundle, throws if the
     * file is absent, and stores it so later calls skip the bundle lookup. It dereferences
     * getDefault, so it requires a started plug-in.
     */
    public static ImageDescriptor getImageDescriptor(final String iconPath) {
        final ImageRegistry imageRegistry = getDefault().getImageRegistry();
        ImageDescriptor imageDescriptor = imageRegistry.getDescriptor(iconPath);
        if (imageDescriptor == null) {
            imageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin(ProfilerUIPlugin.ID_PLUGIN, iconPath);
            if (imageDescriptor == null) {
                throw new RuntimeException("Image not found: " + iconPath);
            }
            imageRegistry.put(iconPath, imageDescriptor);
        }
        return imageDescriptor;
    }

    /**
     * None of the three overloads returns normally: each ends in the throw below. The
     * RuntimeException return type lets callers write throw ProfilerUIPlugin.error(...), so the
     * compiler treats that branch as finished.
     */
    public static RuntimeException error(final String errorMessage) {
        return error(errorMessage, null);
    }

    public static RuntimeException error(final Throwable throwable) {
        return error(null, throwable);
    }

    public static RuntimeException error(final String errorMessage, final Throwable throwable) {
        String message = errorMessage;
        // Without a message the throwable's own message is used; if both are null the status and
        // the exception carry a null message.
        if (message == null && throwable != null) {
            message = throwable.getMessage();
        }
        // Logged before throwing, so the status reaches the plug-in log even when a caller catches
        // and ignores the exception.
        getDefault().getLog().log(new Status(Status.ERROR, ID_PLUGIN, message, throwable));
        throw new RuntimeException(message, throwable);
    }


    /**
     * Returns the registry-held Image rather than a descriptor. failOnError decides whether a
     * missing file throws or yields null; a cached hit returns without touching the bundle.
     */
    private static Image getImageCore(final String iconPath, final boolean failOnError) {
        final ImageRegistry imageRegistry = getDefault().getImageRegistry();
        Image image = imageRegistry.get(iconPath);
        if (image == null) {
            ImageDescriptor imageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin(ID_PLUGIN, iconPath);
            if (imageDescriptor == null) {
                if (failOnError) {
                    throw new RuntimeException("Image not found: " + iconPath);
                } else {
                    return null;
                }
            }
            imageRegistry.put(iconPath, imageDescriptor);
            // Reading back through the registry makes it create the Image from the descriptor and
            // keep ownership of it, so callers must not dispose the result.
            image = imageRegistry.get(iconPath);
        }
        return image;
    }

    /**
     * Uses the throwing mode, so a missing icon fails immediately instead of returning null to the
     * toolbar code.
     */
    public static Image getImage(final String iconPath) {
        return getImageCore(iconPath, true);
    }
}
