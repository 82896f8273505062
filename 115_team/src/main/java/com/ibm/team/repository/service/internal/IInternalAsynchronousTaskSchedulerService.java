/*
 * Declares a single call that runs a component's task, named by component and task id, with its
 * parameters, transaction outcome flags and contributor details.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import org.eclipse.emf.ecore.EObject;
public interface IInternalAsynchronousTaskSchedulerService {

    void executeTaskNow(String componentId, String taskId, EObject[] parameters, boolean success, boolean wasReadOnly, String contributorId, UUID contributorHandle, UUID contributorRecordHandle, UUID[] contributorIdentities) throws TeamRepositoryException;
}
