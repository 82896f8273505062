package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorHandle;

/**
 * A representation of the model object '<em><b>ContributorHandle</b></em>'.
 * @generated
 */
public interface ContributorHandle extends AuditableHandle, IContributorHandle {
} // ContributorHandle
