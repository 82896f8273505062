/*
 * Pairs two DOORS resource names taken from a duplicate record, each string wrapped in its own
 * DoorsResourceName.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

public class Duplicate
{
    private DoorsResourceName name;
    /**
     * Holds the resource that name is a duplicate of; DuplicateParser passes the isDuplicateOf
     * target here.
     */
    private DoorsResourceName duplicates;
    
    public Duplicate(String name, String duplicates) {
        this.name = new DoorsResourceName(name);
        this.duplicates = new DoorsResourceName(duplicates);
    }
    
    public DoorsResourceName getName() {
        return name;
    }
    
    public DoorsResourceName getDuplicates() {
        return duplicates;
    }
}
