/*
 * Wraps a DoorsResourceName as one item of a directory listing, handing equality, hashing,
 * ordering and text form to that name so entries sort and deduplicate by name.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

public class DirectoryEntry implements Comparable<DirectoryEntry> {

	private DoorsResourceName resourceName;
	
	public DirectoryEntry(DoorsResourceName resourceName) {
		// Rejecting null here lets equals, hashCode, compareTo and toString use the name without
		// null checks.
		if(resourceName == null) throw new IllegalArgumentException(Messages.getString("DirectoryEntry.ResourceNameCannotBeNull")); //$NON-NLS-1$
		this.resourceName = resourceName;
	}
	
	public DoorsResourceName getResourceName() {
		return resourceName;
	}
	
	public String toString() {
		return resourceName.toString();
	}
	
	public boolean equals(Object o) {
		if(o instanceof DirectoryEntry) {
			return resourceName.equals(((DirectoryEntry)o).getResourceName());
		} else {
			return false;
		}
	}
	
	public int hashCode() {
		return resourceName.hashCode();
	}

	@Override
	public int compareTo(DirectoryEntry e) {
		return this.resourceName.compareTo(e.getResourceName());
	}
}
