/*
 * Describes one host type by an index, a name and a flag for whether ADT is enabled, and matches
 * it against text. The one-argument constructor leaves the name null until setName is called. Both
 * matching methods read that name, so they throw NullPointerException while it is still null.
 */
package com.ibm.rdm.sspt.storage;

import com.ibm.rdm.sspt.log.SSPTLogFactory;

import org.apache.commons.logging.Log;

public class HostType {
    
    private static final Log log = SSPTLogFactory.getLog(HostType.class.getName());

    private int index;
    private String name;
    private boolean adtEnabled;
    
    /**
     * This takes a String, so it overloads Object.equals rather than overriding it. It compares
     * the name ignoring case, so a name of "Linux" equals "LINUX".
     */
    public boolean equals(String theName){
        return (name.equalsIgnoreCase(theName));
    }
    
    /**
     * Returns true only when every identifier occurs somewhere in the name, and stops at the first
     * one missing. The substring test is case-sensitive. For the name "Linux ADT", {"Linux","ADT"}
     * gives true and {"linux"} gives false. An empty array gives true.
     */
    public boolean matchNameIdentifyers(String[] identifyers){
        log.trace("matchNameIdentifyers - enter");
        String nextIdentifyer;
        boolean res = true;
        for(int i=0;i<identifyers.length;i++)
        {
            nextIdentifyer = identifyers[i];
            if(name.indexOf(nextIdentifyer) < 0)
            {
                log.debug("matchNameIdentifyers - identifyer " + i + ": " + nextIdentifyer + " is not found in name: " + name);
                res = false;
                break;
            }
            else
            {
                log.debug("matchNameIdentifyers - identifyer " + i + ": " + nextIdentifyer + " is found in name: " + name);                
            }
        }
        log.trace("matchAll - exit, returning " + res);
        return res;
    }

    /**
     * @return true if adt enabled
     */
    public boolean isAdtEnabled() {
        return adtEnabled;
    }

    /**
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * @param aenabled The adtEnabled to set.
     */
    public void setAdtEnabled(boolean aenabled) {
        adtEnabled = aenabled;
    }

    /**
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Creates a new HostType object.
     * 
     * @param index host type index
     */
    public HostType(int index) {
        log.trace("HostType - index=" + index);
        this.index = index;
    }

    public HostType(int index, String name, boolean adtEnabled) {
        log.trace("HostType - index=" + index + ",  name=" + name + ",  adtEnabled=" + adtEnabled);
        this.index = index;
        this.name = name;
        this.adtEnabled = adtEnabled;
    }
}
