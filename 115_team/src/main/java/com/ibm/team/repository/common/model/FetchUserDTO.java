package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>FetchUserDTO</b></em>'.
 * @generated
 */
public interface FetchUserDTO extends Helper {
} // FetchUserDTO
