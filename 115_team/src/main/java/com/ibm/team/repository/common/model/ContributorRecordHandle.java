package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorRecordHandle;

/**
 * A representation of the model object '<em><b>ContributorRecordHandle</b></em>'.
 * @generated
 */
public interface ContributorRecordHandle extends AuditableHandle, IContributorRecordHandle {
} // ContributorRecordHandle
