package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorDetailsHandle;

/**
 * A representation of the model object '<em><b>ContributorDetailsHandle</b></em>'.
 * @generated
 */
public interface ContributorDetailsHandle extends AuditableHandle, IContributorDetailsHandle {
} // ContributorDetailsHandle
