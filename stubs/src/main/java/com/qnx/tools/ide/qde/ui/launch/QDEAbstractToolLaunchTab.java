/*
 * Stand-in for the IDE vendor's base of launch tabs that belong to a tool (not in any registry):
 * a launch configuration tab with the name and image given to init().
 */
package com.qnx.tools.ide.qde.ui.launch;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public abstract class QDEAbstractToolLaunchTab extends AbstractLaunchConfigurationTab {

    private String name;
    private Image image;

    protected void init(String name, ImageDescriptor imageDescriptor) {
        this.name = name;
        this.image = imageDescriptor == null ? null : imageDescriptor.createImage();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Image getImage() {
        return image;
    }

    @Override
    public void dispose() {
        if (image != null) {
            image.dispose();
        }
        super.dispose();
    }
}
