package com.ibm.rdm.fronting.server.services.counters.internal;

/**
 * Wrapper class for key identifying a {@link ICounter}.
 * 
 */
public class CounterKey
implements Comparable
{
    
    /**
     * Null or empty parts are replaced by "???", so ("", n, f) and (null, n, f) are equal keys.
     */
    private static final String Default = "???";
    public static final String DefaultGroup = Default;
    public static final String DefaultName = Default;
    public static final String DefaultFacet = Default;
    
    private String group;
    private String name;
    private String facet;
	/** Precomputed hash code. */
	private int hashCode;

    /**
     * Creates a new instance using the given counter's values as keys.
     * 
     * @param counter the counter to access keys from
     */
    public CounterKey(ICounter counter)
    {
        this(counter.getGroup(), counter.getName(), counter.getFacet());
    }
    
    /**
     * Creates a new instance with given values as keys.
     * 
     * @param group name of the group of the counter
     * @param name name of the counter
     * @param facet name of the facet of the counter
     */
    public CounterKey(String group, String name, String facet)
    {
        this.group = isValidParameter(group) ? group : DefaultGroup;
        this.name = isValidParameter(name) ? name : DefaultName;
        this.facet = isValidParameter(facet) ? facet : DefaultFacet;
		// Cached once because the fields never change after construction.
		this.hashCode = this.computeHashCode();
    }

    public int compareTo(Object object)
    {
    	// Throws ClassCastException for non-CounterKey arguments. Ordering is group, then name,
    	// then facet, consistent with equals.
    	CounterKey that = (CounterKey) object;
        int rc = this.group.compareTo(that.getGroup());
        if (rc != 0)
        {
            return rc;
        }
        
        rc = this.name.compareTo(that.getName());
        if (rc != 0)
        {
            return rc;
        }
        
        rc = this.facet.compareTo(that.getFacet());
        if (rc != 0)
        {
            return rc;
        }
        
        return 0;
    }
    
    /** Computes this' hash code based on {@link #group}, {@link #facet}, and {@link #name}. */
    private int computeHashCode()
    {
		// The plain sum is order-insensitive, so keys with swapped parts collide. It stays
		// consistent with equals, which is all the hash maps require.
		int hashCode = this.name.hashCode() + this.group.hashCode() + this.facet.hashCode();
		return hashCode * 31;
    }
    
    public boolean equals(Object object)
    {
        if (object == this)
        {
            return true;
        }
        if (!(object instanceof CounterKey))
        {
            return false;
        }
        CounterKey that = (CounterKey)object;
        return that.getGroup().equals(this.getGroup()) &&
            that.getName().equals(this.getName()) &&
            that.getFacet().equals(this.getFacet());
    }

    public String getFacet()
    {
        return this.facet;
    }
    
    public String getGroup()
    {
        return this.group;
    }
    
    public String getName()
    {
        return this.name;
    }
    
	public int hashCode()
	{
		return this.hashCode;
	}
	
	/** Returns true if the given parameter is not null nor empty. */
	private boolean isValidParameter(String parameter)
	{
		if (parameter == null || parameter.length() == 0)
		{
			return false;
		}
		return true;
	}
	
}
