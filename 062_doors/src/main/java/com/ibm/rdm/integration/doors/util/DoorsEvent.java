/*
 * Resource event that carries a DOORS association. The constructor passes the URL, an empty
 * string, the type and the project name to the parent, then stores the association.
 */
package com.ibm.rdm.integration.doors.util;

import com.ibm.rdm.integration.doors.DoorsAssociation;
import com.ibm.rdm.repository.client.listener.ResourceEvent;

import java.net.URL;

public class DoorsEvent extends ResourceEvent {
	


	public DoorsEvent(DoorsAssociation assoc, URL rrcURL,  String projectName, int type) {
		super(rrcURL, "", type, projectName);
		setAssoc(assoc); 
	} 
	
	private DoorsAssociation assoc;
 
	/**
	 * Event type codes for adding or removing an association, given as the constructor's type
	 * argument.
	 */
	public static final int ADD_ASSOCIATION = 5;	
	public static final int REMOVE_ASSOCIATION = 6;

	
	public void setAssoc(DoorsAssociation assoc) {
		this.assoc = assoc;
	}

	public DoorsAssociation getAssoc() {
		return assoc;
	}
	
}
