/*
 * Holds the identity that counters share, which is group, name and facet, plus the time of the
 * last update, and leaves reset to subclasses. The constructor calls reset after setting the
 * identity, so a subclass reset runs before that subclass's own field initializers and must not
 * depend on them.
 */
package com.ibm.rdm.fronting.server.services.counters.internal;

/**
 * Abstract base class for counter implementations.
 * 
 */
public abstract class AbstractCounterImpl
implements ICounter
{
    private String group;
    private String name;
    private String facet;
    /**
     * Milliseconds from System.currentTimeMillis; stays 0 until setLastUpdate is first called.
     */
    private long lastUpdate;
    
    /** Creates abstract counter with empty initial values. */
    public AbstractCounterImpl()
    {
        // Null identity values; CounterKey maps null or empty parts to "???".
        this(null, null, null);
    }
    
    /** Creates abstract counter with the given initial values. */
    public AbstractCounterImpl(String group, String name, String facet)
    {
        setGroup(group);
        setName(name);
        setFacet(facet);
        reset();
    }
    
    public String getGroup()
    {
        return group;
    }
    
    public void setGroup(String newGroup)
    {
        this.group = newGroup;
    }
            
    public String getName()
    {
        return name;
    }
    
    public void setName(String newName)
    {
        this.name = newName;
    }
    
    public String getFacet()
    {
        return facet;
    }
    
    public void setFacet(String newFacet)
    {
        this.facet = newFacet;
    }
        
    public abstract void reset();
    
    public long getLastUpdate()
    {
        return lastUpdate;
    }
    
    /**
     * Stamps the current wall-clock time in milliseconds.
     */
    protected void setLastUpdate()
    {
        this.lastUpdate = System.currentTimeMillis();
    }
    
    public String toString()
    {
        // Prefixes Object.toString, e.g. "Foo@1b6d3586 (last updated: 0)" for a counter never
        // updated.
        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (last updated: ");
        result.append(getLastUpdate());
        result.append(')');
        return result.toString();
    }
        
}
