package com.ibm.team.repository.service.globalconfiguration.model;

import com.ibm.team.repository.common.ISimpleItemHandle;

public interface IUriPairHandle extends ISimpleItemHandle, IContributionUriPairHandle {
}
