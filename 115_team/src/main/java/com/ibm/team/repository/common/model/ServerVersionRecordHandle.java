package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>ServerVersionRecordHandle</b></em>'.
 * @generated
 */
public interface ServerVersionRecordHandle extends SimpleItemHandle {
} // ServerVersionRecordHandle
