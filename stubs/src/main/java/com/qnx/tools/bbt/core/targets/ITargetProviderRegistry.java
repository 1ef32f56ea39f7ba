/*
 * Stand-in for the IDE vendor's target registry (not in any registry): one provider that lists
 * the device hosts named by the setting (system property) device.hosts, comma-separated,
 * "localhost" by default.
 */
package com.qnx.tools.bbt.core.targets;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ITargetProviderRegistry {

    ITargetProviderRegistry INSTANCE = () -> new ITargetProvider() {
        @Override
        public void getTargets(List<ITarget> targets, IProgressMonitor monitor) {
            for (String host : System.getProperty("device.hosts", "localhost").split(",")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                final String hostname = host.trim();
                targets.add(new ITarget() {
                    @Override
                    public String getHostname() {
                        return hostname;
                    }

                    @Override
                    public TargetConnectionStatus getConnectionStatus() {
                        return TargetConnectionStatus.CONNECTED;
                    }
                });
            }
        }
    };

    ITargetProvider getProvider();
}
