package com.ibm.team.repository.service.mapping.internal;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

import com.ibm.team.jfs.app.util.urlmapping.ServerRenameApplicationStatus.MappingEventStatus;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Is told when a server rename starts (with the ids of the mapping events applied) and when it
 * has finished. Test handlers are told after all others.
 */
public interface IServerRenameCallbackHandler {

    void renameStarted(List<String> mappingEventIds) throws TeamRepositoryException;

    void renameFinished() throws TeamRepositoryException;

    /**
     * Handlers answering true are told after all the others.
     */
    boolean isTestHandler() throws TeamRepositoryException;

    /**
     * The processing of a mapping event went on: its status and how far it is (percent).
     */
    void updateRenameStatus(String mappingEventId, IStatus status, int percentComplete, MappingEventStatus.STATE state)
            throws TeamRepositoryException;

    /**
     * The status of a mapping event changed; how far it is stays as it was.
     */
    void updateRenameStatusWithoutPercentComplete(String mappingEventId, IStatus status, MappingEventStatus.STATE state)
            throws TeamRepositoryException;
}
