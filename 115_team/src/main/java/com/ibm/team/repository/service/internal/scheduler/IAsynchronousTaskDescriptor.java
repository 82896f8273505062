package com.ibm.team.repository.service.internal.scheduler;

import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.service.IAsynchronousTask;

/**
 * An asynchronous task contributed to the "asynchronousTask" extension point: its task id, the
 * cluster environments it runs in and its extension service.
 */
public interface IAsynchronousTaskDescriptor {

    /**
     * Where a task runs: always, only when the server is in a cluster, or only when it is not.
     */
    enum ClusterEnvironmentPolicy {
        /**
         * The policy used when the descriptor's attribute is missing or blank.
         */
        ALWAYS,
        ONLY_IN_CLUSTER,
        ONLY_NOT_IN_CLUSTER
    }

    String getTaskIdAttribute();

    ClusterEnvironmentPolicy getClusterEnvironmentPolicy();

    /**
     * May be null when the element declares no extension service.
     */
    IExtensionServiceElementDescriptor<IAsynchronousTask> getExtensionServiceElementDescriptor();
}
