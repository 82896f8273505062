package com.ibm.rdm.fronting.server.common.tag;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of tags, as read from or written to a tags RDF document.
 */
public class Tags {

    protected List<Tag> tag;

    /**
     * Gets the value of the tag property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside this object.
     */
    public List<Tag> getTag() {
        // Created on first access, so getTag never returns null and callers can add tags straight
        // to the returned list.
        if ( tag == null ) {
            tag = new ArrayList<Tag>();
        }
        return this.tag;
    }

}
