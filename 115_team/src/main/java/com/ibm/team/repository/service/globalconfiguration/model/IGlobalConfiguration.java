package com.ibm.team.repository.service.globalconfiguration.model;

import com.ibm.team.repository.common.ISimpleItem;

import java.util.List;
public interface IGlobalConfiguration extends ISimpleItem, IGlobalConfigurationHandle, IContributionTree {

    String getComponentURI();

    String getConfigurationURI();

    String getEtag();

    boolean isMutable();

    List getChildren();
}
