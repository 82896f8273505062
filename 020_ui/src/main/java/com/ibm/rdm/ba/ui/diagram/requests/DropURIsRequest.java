/*
 * Carries a set of dropped link data together with a drop location, typed with the drop-URIs
 * request constant so edit parts can recognize it.
 */
package com.ibm.rdm.ba.ui.diagram.requests;

import com.ibm.rdm.ba.ui.diagram.dnd.LinkData;

import java.util.Set;

import org.eclipse.gef.requests.DropRequest;
import org.eclipse.gef.requests.LocationRequest;

public class DropURIsRequest extends LocationRequest implements DropRequest {
	private Set<LinkData> links;
	public DropURIsRequest(Set<LinkData> links){
		super(RequestConstants.REQ_DROP_URIS);
		this.links = links;
	}

	public Set<LinkData> getLinks(){
		return links;
	}
}
