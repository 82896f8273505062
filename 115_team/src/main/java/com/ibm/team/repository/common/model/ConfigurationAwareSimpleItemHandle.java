package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IConfigurationAwareItemHandle;

/**
 * A representation of the model object '<em><b>ConfigurationAwareSimpleItemHandle</b></em>'.
 * @generated
 */
public interface ConfigurationAwareSimpleItemHandle extends SimpleItemHandle, IConfigurationAwareItemHandle {
} // ConfigurationAwareSimpleItemHandle
