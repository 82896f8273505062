/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): a URL mapping of a server
 * rename, source URI to target URI; derived when it was worked out from other mappings.
 */
package com.ibm.team.jfs.app.util.jpimapping;

import java.io.Serializable;

public class URIPair implements Serializable {

	private static final long serialVersionUID = 1L;

	public String sourceUri;
	public String targetUri;
	public boolean derived;

	public URIPair(String sourceUri, String targetUri) {
		this(sourceUri, targetUri, false);
	}

	public URIPair(String sourceUri, String targetUri, boolean derived) {
		this.sourceUri = sourceUri;
		this.targetUri = targetUri;
		this.derived = derived;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof URIPair)) {
			return false;
		}
		URIPair other = (URIPair) obj;
		return derived == other.derived && equal(sourceUri, other.sourceUri) && equal(targetUri, other.targetUri);
	}

	@Override
	public int hashCode() {
		return (sourceUri == null ? 0 : sourceUri.hashCode()) * 31 + (targetUri == null ? 0 : targetUri.hashCode());
	}

	@Override
	public String toString() {
		return sourceUri + " -> " + targetUri + (derived ? " (derived)" : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
