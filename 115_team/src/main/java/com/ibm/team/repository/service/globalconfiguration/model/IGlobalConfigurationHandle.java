package com.ibm.team.repository.service.globalconfiguration.model;

import com.ibm.team.repository.common.ISimpleItemHandle;

public interface IGlobalConfigurationHandle extends ISimpleItemHandle, IContributionUriPairHandle {
}
