/*
 * Holds one node of a contribution tree: a fixed pair of component URI and configuration URI, and
 * an ordered, growable list of child pairs that callers fill through getChildren. Equality and
 * hashing cover both URIs and the whole child list, so two pairs match only when their subtrees
 * match too.
 */
package com.ibm.team.repository.service.globalconfiguration.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of the {@link IContributionUriPair}. This has an ordered list of child {@link IContributionUriPair}.
 * 
 */
public class ContributionPair implements IContributionUriPair
{

    private String              componentUri;

    private String              configurationUri;

    /**
     * Created empty and never replaced; getChildren hands out this same list, so anything callers
     * add changes this pair's equals and hashCode results.
     */
    private ArrayList<IContributionUriPair> children = new ArrayList<IContributionUriPair>();

    public ContributionPair(String componentUri, String configurationUri)
    {
        super();
        this.componentUri = componentUri;
        this.configurationUri = configurationUri;
    }

    public String getComponentURI()
    {
        return componentUri;
    }

    public String getConfigurationURI()
    {
        return configurationUri;
    }

    public List<IContributionUriPair> getChildren()
    {
        return children;
    }

    /**
     * Folds children, componentUri and configurationUri with prime 31: with an empty child list
     * (hash 1) and both URIs null it gives 31*1+1=32, then 31*32=992, then 31*992=30752.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((children == null) ? 0 : children.hashCode());
        result = prime * result + ((componentUri == null) ? 0 : componentUri.hashCode());
        result = prime * result + ((configurationUri == null) ? 0 : configurationUri.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class check, so an instance of a subclass or of another IContributionUriPair
        // implementation is never equal to this pair.
        if (getClass() != obj.getClass())
            return false;
        ContributionPair other = (ContributionPair) obj;
        if (children == null)
        {
            if (other.children != null)
                return false;
        }
        else if (!children.equals(other.children))
            return false;
        if (componentUri == null)
        {
            if (other.componentUri != null)
                return false;
        }
        else if (!componentUri.equals(other.componentUri))
            return false;
        if (configurationUri == null)
        {
            if (other.configurationUri != null)
                return false;
        }
        else if (!configurationUri.equals(other.configurationUri))
            return false;
        return true;
    }

    

}
