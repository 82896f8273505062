package com.ibm.team.repository.service.globalconfiguration.model;

import java.util.List;

public interface IContributionTree extends IContributionUriPair
{
    List<IContributionUriPair> getChildren();
    
    /**
     * Version tag of the cached configuration, used to detect stale copies.
     */
    String getEtag();  
    
    /**
     * Checks if this {@link IContributionTree} is mutable.
     */
    boolean isMutable();
}
