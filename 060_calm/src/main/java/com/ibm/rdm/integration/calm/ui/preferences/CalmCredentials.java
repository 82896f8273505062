/*
 * Holds a username, password, link type and disconnected flag; only the flag can change after
 * construction. equals compares all four fields, treating two nulls as equal. hashCode uses only
 * username and password, so objects that are equal share a hash.
 */
package com.ibm.rdm.integration.calm.ui.preferences;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;

public class CalmCredentials {

	/**
	 * Shared instance with empty strings and a null link type; setDisconnected on it changes it
	 * for every holder.
	 */
	public static final CalmCredentials EMPTY_CREDENTIALS = new CalmCredentials("", "", null);
	
	private String username;
	private String password;
	private boolean disconnected;
	private OSLCLinkType linkType;

	public CalmCredentials(String username, String password, OSLCLinkType linkType, boolean disconnected) {
		this.username = username;
		this.password = password;
		this.linkType = linkType;
		this.disconnected = disconnected;
	}

	public CalmCredentials(String username, String password, OSLCLinkType linkType) {
		this(username, password, linkType, false);
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isDisconnected() {
		return disconnected;
	}

	public void setDisconnected(boolean disconnected) {
		this.disconnected = disconnected;
	}

	public OSLCLinkType getLinkType() {
		return linkType;
	}

	@Override
	public boolean equals(Object obj) {
		boolean retVal = false;
		if (obj instanceof CalmCredentials) {
			CalmCredentials o = (CalmCredentials) obj;

			// A null username equals only another null; a null and a non-null value are unequal.
			boolean user = (getUsername() != null && getUsername().equals(o.getUsername()))
					|| (getUsername() == null && o.getUsername() == null);
			boolean pass = (getPassword() != null && getPassword().equals(o.getPassword()))
					|| (getPassword() == null && o.getPassword() == null);
			boolean linkType = (getLinkType() != null && getLinkType().equals(o.getLinkType()))
					|| (getLinkType() == null && o.getLinkType() == null);

			retVal = user && pass && linkType && isDisconnected() == o.isDisconnected();
		}
		return retVal;
	}

	@Override
	public int hashCode() {
		// Example: username "a" and password "b" hash to 97 and 98, so the result is the hash of
		// the string "97:98".
		return String.valueOf(getUsername().hashCode() + ":" + getPassword().hashCode()).hashCode(); //$NON-NLS-1$
	}
}
