package com.ibm.rdm.ba.infra.ui.requests;

/**
 * The request types of the diagrams: those of GEF and the diagram runtime's own.
 */
public interface RequestConstants extends org.eclipse.gef.RequestConstants {

	/**
	 * The type of requests creating a child element (and its view) in a container: GEF's create
	 * type.
	 */
	String REQ_CREATE_CHILD = org.eclipse.gef.RequestConstants.REQ_CREATE;

}
