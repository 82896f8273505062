package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IConfigurationAwareItemHandle;

/**
 * A representation of the model object '<em><b>ConfigurationAwareAuditableHandle</b></em>'.
 * @generated
 */
public interface ConfigurationAwareAuditableHandle extends AuditableHandle, IConfigurationAwareItemHandle {
} // ConfigurationAwareAuditableHandle
