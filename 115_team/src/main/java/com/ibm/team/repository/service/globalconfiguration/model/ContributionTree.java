/*
 * Represents the root of a contribution tree: its own component and configuration URIs, an etag
 * and a mutability flag, all set once in the constructor, plus a growable list of child pairs
 * returned directly by getChildren. Without equals or hashCode overrides, two trees are equal only
 * when they are the same object.
 */
package com.ibm.team.repository.service.globalconfiguration.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * An implementation of the {@link IContributionTree}. It has a set of {@link IContributionUriPair} children.
 * 
 */
public class ContributionTree implements IContributionTree
{

    private ArrayList<IContributionUriPair> children = new ArrayList<IContributionUriPair>();

    private String              componentURI;

    private String              configurationURI;

    private String              etag;

    /**
     * Package-private and not final, so code in this package can change it after construction.
     */
    boolean                     isMutable;

    public ContributionTree(String componentURI, String configurationURI, String etag, boolean isMutable)
    {
        super();
        this.componentURI = componentURI;
        this.configurationURI = configurationURI;
        this.etag = etag;
        this.isMutable = isMutable;
    }
    public List<IContributionUriPair> getChildren()
    {
        return children;
    }

    public String getEtag()
    {
        return etag;
    }

    public boolean isMutable()
    {
        return isMutable;
    }

    public String getConfigurationURI()
    {
        return configurationURI;
    }

    public String getComponentURI()
    {
        return componentURI;
    }

}
