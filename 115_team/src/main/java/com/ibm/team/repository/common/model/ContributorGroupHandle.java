package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>ContributorGroupHandle</b></em>'.
 * @generated
 */
public interface ContributorGroupHandle extends AuditableHandle {
} // ContributorGroupHandle
