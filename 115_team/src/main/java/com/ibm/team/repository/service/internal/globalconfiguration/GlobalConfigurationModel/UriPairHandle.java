package com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel;

import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.repository.service.globalconfiguration.model.IUriPairHandle;

/**
 * A representation of the model object '<em><b>UriPairHandle</b></em>'.
 * @generated
 */
public interface UriPairHandle extends SimpleItemHandle, IUriPairHandle {
} // UriPairHandle
