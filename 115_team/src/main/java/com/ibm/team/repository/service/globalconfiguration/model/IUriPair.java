package com.ibm.team.repository.service.globalconfiguration.model;

import com.ibm.team.repository.common.ISimpleItem;

import java.util.List;
public interface IUriPair extends ISimpleItem, IUriPairHandle, IContributionUriPair {

    String getComponentURI();

    String getConfigurationURI();

    List getChildren();
}
