/*
 * Immutable editor input describing one profiling session: project, target, host, connector,
 * launch number and the profile-from-start flag. Two inputs are equal when project name, host name
 * and launch number match, so the workbench reuses an open editor for the same launch instead of
 * opening another. The input is never persisted and never reported as existing.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.editor;

import com.brarovia.tad.tools.qml.profiler.ProfilerDebugTraceConnector;
import com.brarovia.tad.tools.qml.profiler.ui.internal.ProfilerUIPlugin;
import com.brarovia.tad.tools.qml.profiler.ui.internal.nls.Messages;

import java.util.Objects;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public final class ProfilerEditorInput implements IEditorInput {

    private final String projectName;
    private final String targetName;
    private final String targetDeviceHostName;
    private final ProfilerDebugTraceConnector connector;
    private final int launchNo;
    private final boolean profileFromStart;

    public ProfilerEditorInput(final String projectName,
            final String targetName,
            final String targetDeviceHostName,
            final ProfilerDebugTraceConnector connector,
            final int launchNo,
            final boolean profileFromStart) {
        this.projectName = projectName;
        this.targetName = targetName;
        this.targetDeviceHostName = targetDeviceHostName;
        this.launchNo = launchNo;
        this.profileFromStart = profileFromStart;

        // A null host name is rejected because equals dereferences it; the error helper logs the
        // message and throws, so no instance is returned.
        if (this.targetDeviceHostName == null ) {
            throw ProfilerUIPlugin.error(Messages.ProfilerEditorInput_Null_Targed);
        }
        this.connector = connector;
    }

    public String getTargetDeviceHostName() {
        return this.targetDeviceHostName;
    }

    public String getProjectName() {
        // Null becomes the placeholder, so equals and hashCode treat any two inputs without a
        // project as having the same project.
        if (this.projectName == null) {
            return "<undefined>";
        }
        return this.projectName;
    }

    public ProfilerDebugTraceConnector getConnector() {
        return this.connector;
    }

    public int getLaunchNo() {
        return this.launchNo;
    }

    @SuppressWarnings("rawtypes")
    @Override public Object getAdapter(final Class adapter) {
        return null;
    }

    /**
     * Returning false keeps the input out of the workbench's list of recently opened editors.
     */
    @Override public boolean exists() {
        return false;
    }

    @Override public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (this.getClass() != obj.getClass())
            return false;
        final ProfilerEditorInput other = (ProfilerEditorInput) obj;
        // Target name, connector and profile-from-start are not compared, so an input for launch 3
        // of the same project on the same host matches an open editor for launch 3 even with a
        // different connector.
        if (this.getProjectName().equals(other.getProjectName()) &&
                this.targetDeviceHostName.equals(other.getTargetDeviceHostName()) &&
                this.launchNo == other.getLaunchNo()) {
            return true;
        }
        return false;
    }

    @Override public int hashCode() {
        // Hashes the same three values that equals compares, using the placeholder for a missing
        // project, so equal inputs always share a hash code.
        return Objects.hash(this.getProjectName(), this.targetDeviceHostName, this.launchNo);
    }

    @Override public ImageDescriptor getImageDescriptor() {
        return ProfilerUIPlugin.getImageDescriptor(ProfilerUIPlugin.IMAGE_PROFILER);
    }

    @Override public String getName() {
        // The message pattern receives project name, target name and launch number, in that order,
        // taken from the raw fields.
        return String.format(Messages.ProfilerEditorInput_Project_On_Targed,
                this.projectName, this.targetName, this.launchNo);
    }

    /**
     * Null tells the workbench this editor is not restored after a restart.
     */
    @Override public IPersistableElement getPersistable() {
        return null;
    }

    @Override public String getToolTipText() {
        return "";
    }

    public boolean isProfileFromStart() {
        return this.profileFromStart;
    }
}
