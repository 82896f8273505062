/*
 * Adds or removes a remote-artifact link of a given type.
 */
package com.ibm.rdm.integration.calm.ui;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;

import java.net.URI;

public interface ICalmLinksModel {

	public void addLink(URI remoteURI, String label, OSLCLinkType linkType);
	public void removeLink(URI remoteURI, OSLCLinkType linkType);	
}
