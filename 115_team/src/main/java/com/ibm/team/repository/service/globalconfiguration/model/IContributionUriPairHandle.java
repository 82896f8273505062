package com.ibm.team.repository.service.globalconfiguration.model;

/**
 * A reference to a &lt;component URI, configuration URI&gt; pair of a global configuration's
 * contribution tree (the stored pairs are items: see {@link IUriPairHandle} and
 * {@link IGlobalConfigurationHandle}).
 */
public interface IContributionUriPairHandle {
}
