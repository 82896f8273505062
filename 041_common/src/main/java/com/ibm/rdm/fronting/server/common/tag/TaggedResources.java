package com.ibm.rdm.fronting.server.common.tag;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of tagged resources. It has no setter: the list is created on first access in
 * getTaggedResource, and callers change it through the returned list.
 */
public class TaggedResources {

    protected List<TaggedResource> taggedResource;

    /**
     * Gets the value of the taggedResource property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside this object.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TaggedResource }
     */
    public List<TaggedResource> getTaggedResource() {
        // Created lazily, so this never returns null and callers can add to it directly.
        if ( taggedResource == null ) {
            taggedResource = new ArrayList<TaggedResource>();
        }
        return this.taggedResource;
    }

}
