/*
 * Declares one boolean check, named for whether a configuration is associated with an execution
 * record, taking an include-archived flag and a project area, on top of ITestArtifactCommon.
 */
package com.ibm.rqm.execution.common.service;

import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface ITestExecutionRecordService extends ITestArtifactCommon
{
    boolean isConfigAssociatedWithExecRecord(IItemHandle configId, boolean includeArchived, IProjectAreaHandle projectArea) 
    	throws TeamRepositoryException;
}
