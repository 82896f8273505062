package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>OAuthConsumerRegistrationHandle</b></em>'.
 * @generated
 */
public interface OAuthConsumerRegistrationHandle extends SimpleItemHandle {
} // OAuthConsumerRegistrationHandle
