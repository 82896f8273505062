package com.ibm.rdm.integration.calm;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;

import java.net.URL;

/**
 * Pairs a URL with a link type so the pair can serve as a key in maps and sets.
 */
public class URLLinkTypePair {

	private URL url;
	private OSLCLinkType linkType;
	
	public URLLinkTypePair(URL url,OSLCLinkType linkType){
		this.url = url;
		this.linkType = linkType;
	}

	public URL getUrl() {
		return url;
	}

	public OSLCLinkType getLinkType() {
		return linkType;
	}

	/**
	 * Two pairs are equal only when their URLs and their link types are both equal.
	 */
	public boolean equals(Object other) {
		boolean equal = false;

		if (other instanceof URLLinkTypePair) {
			URLLinkTypePair o = (URLLinkTypePair)other;
			equal = this.getUrl().equals(o.getUrl()) && this.getLinkType().equals(o.getLinkType());
		
		}

		return equal;
	}	
	
	/**
	 * Hashes the URL's string form joined with the link type's name.
	 */
	public int hashCode() {
		return (this.getUrl().toString()+this.getLinkType().toString()).hashCode();
	}
	
}
