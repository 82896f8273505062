package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>JPIMappingHandle</b></em>'.
 * @generated
 */
public interface JPIMappingHandle extends SimpleItemHandle {
} // JPIMappingHandle
