package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>MappingEventHandle</b></em>'.
 * @generated
 */
public interface MappingEventHandle extends SimpleItemHandle {
} // MappingEventHandle
