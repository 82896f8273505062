package com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel;

import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.repository.service.globalconfiguration.model.IGlobalConfigurationHandle;

/**
 * A representation of the model object '<em><b>GlobalConfigurationHandle</b></em>'.
 * @generated
 */
public interface GlobalConfigurationHandle extends SimpleItemHandle, IGlobalConfigurationHandle {
} // GlobalConfigurationHandle
