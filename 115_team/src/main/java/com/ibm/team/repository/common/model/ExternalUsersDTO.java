package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>ExternalUsersDTO</b></em>'.
 * @generated
 */
public interface ExternalUsersDTO extends Helper {
} // ExternalUsersDTO
