package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

/**
 * A representation of the model object '<em><b>ConfigurationHandle</b></em>'.
 * @generated
 */
public interface ConfigurationHandle extends SimpleItemHandle, IConfigurationHandle {
} // ConfigurationHandle
