/*
 * Tree node for a DOORS module that records its parent, name, description and uri; modules sort by
 * name, and the uri is turned into a display form once and then cached.
 */
package com.ibm.rdm.integration.doors;

public class DoorsModule implements Comparable<DoorsModule> {
	public DoorsModule parent;
	public String name;
	public String uri;
	public String ct;
	public String formattedUri;
	public String description = "";
	public boolean isExpanded = false;
	
	public DoorsModule(DoorsModule parent,
			String name,
			String ct,
			String uri,
			String description) {
		this.parent = parent;
		this.name = name;
		this.uri = uri;
		this.ct = ct;
		this.description = description;	
	}

	public String getFormattedURI() {
		if (formattedUri == null) {
			// Example: ".../hierarchy/a%3Ab" becomes "a:b"; without "hierarchy/", indexOf gives
			// -1, so the cut starts at index 9.
			formattedUri = uri.substring(uri.indexOf("hierarchy/")+10);
			formattedUri = formattedUri.replace("%3A", ":");
		}
		
		return formattedUri;
	}
	
	public int compareTo(DoorsModule o) {
		// Names must be non-null; the comparison is case-sensitive.
		return this.name.compareTo(o.name);
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}
	
}
