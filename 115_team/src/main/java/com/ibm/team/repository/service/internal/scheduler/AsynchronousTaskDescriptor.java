/*
 * Reads an "asynchronousTask" configuration element into a task descriptor. The task id and
 * cluster policy are read from attributes each time they are asked for. An "extensionService"
 * child handed to processChild becomes the task's service descriptor; other children go to the
 * superclass.
 */
package com.ibm.team.repository.service.internal.scheduler;

import org.eclipse.core.runtime.IConfigurationElement;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.service.IAsynchronousTask;

/**
 * An "asynchronousTask" element: attribute "taskId", optional attribute "clusterEnvironmentPolicy"
 * (a {@link IAsynchronousTaskDescriptor.ClusterEnvironmentPolicy} name, ALWAYS when absent) and
 * the task's extension service.
 */
public class AsynchronousTaskDescriptor extends AbstractElementDescriptor implements IAsynchronousTaskDescriptor {

    private static final String NAME = "asynchronousTask"; //$NON-NLS-1$

    private IExtensionServiceElementDescriptor<IAsynchronousTask> extensionServiceElementDescriptor;

    public AsynchronousTaskDescriptor(IConfigurationElement element) {
        super(element, NAME);
    }

    public String getTaskIdAttribute() {
        return getAttribute("taskId"); //$NON-NLS-1$
    }

    public ClusterEnvironmentPolicy getClusterEnvironmentPolicy() {
        String policy = getAttribute("clusterEnvironmentPolicy"); //$NON-NLS-1$
        // A missing or blank attribute means the task runs in every environment.
        if (policy == null || policy.trim().length() == 0) {
            return ClusterEnvironmentPolicy.ALWAYS;
        }
        // valueOf matches names exactly, so "ONLY_IN_CLUSTER" works but "only_in_cluster" throws
        // IllegalArgumentException.
        return ClusterEnvironmentPolicy.valueOf(policy.trim());
    }

    @Override
    protected void processChild(IConfigurationElement child) {
        // The child name is matched ignoring case, and a later such child replaces an earlier one.
        if (child.getName().equalsIgnoreCase("extensionService")) { //$NON-NLS-1$
            extensionServiceElementDescriptor = new ExtensionServiceElementDescriptor<IAsynchronousTask>(child, IAsynchronousTask.class);
        } else {
            super.processChild(child);
        }
    }

    /**
     * Stays null until an "extensionService" child has been processed.
     */
    public IExtensionServiceElementDescriptor<IAsynchronousTask> getExtensionServiceElementDescriptor() {
        return extensionServiceElementDescriptor;
    }
}
