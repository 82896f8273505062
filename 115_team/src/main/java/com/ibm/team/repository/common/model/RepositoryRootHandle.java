package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>RepositoryRootHandle</b></em>'.
 * @generated
 */
public interface RepositoryRootHandle extends AuditableHandle {
} // RepositoryRootHandle
