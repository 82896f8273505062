/*
 * Holds a link's URI with its alternative text and compares instances by both values, so equal
 * links collapse to one entry in hash-based sets.
 */
package com.ibm.rdm.ba.ui.diagram.dnd;

import org.eclipse.emf.common.util.URI;

/**
 *  Class to encapsulate link URI and alternative text
 */
public class LinkData {
    private URI uri;
    private String alt;

    public LinkData(URI uri, String alt) {
        this.uri = uri;
        this.alt = alt;
    }

    public LinkData(URI uri) {
        // Defaults the text to the URI's last segment; a null uri fails here.
        this(uri, uri.lastSegment());
    }

    public URI getURI() {
        return uri;
    }

    public String getAlternative() {
        return alt;
    }
    
    public int hashCode() {
		// Hashes the URI first, then the text, matching equals for equal pairs.
		if (getURI() != null)
			return getURI().hashCode();
		
		if (getAlternative() != null)
			return getAlternative().hashCode();
		
		return super.hashCode();
	}    

	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (!(obj instanceof LinkData))
			return false;

		LinkData o = (LinkData) obj;
		return (getURI() == null ? o.getURI() == null : getURI().equals(o.getURI())) && 
				(getAlternative() == null ? o.getAlternative() == null : getAlternative().equals(o.getAlternative())); 
	}
}
