package com.ibm.team.repository.service.globalconfiguration.model;

import java.util.List;

/**
 * Defines the base interface for <component URI, configuration URI> pairs This interface does not contain any info about the
 * equals and hash codes, implementations should be equal if getComponentUri and getConfiguration returns the same value.
 */
public interface IContributionUriPair extends IContributionUriPairHandle
{
    /**
     * Together with getConfigurationURI, this is the value implementations should compare for
     * equality.
     */
    String getComponentURI();

    String getConfigurationURI();

    /**
     * Gives list of child <component Uri, configuration Uri> pair.
     */
    List<IContributionUriPair> getChildren();
}
