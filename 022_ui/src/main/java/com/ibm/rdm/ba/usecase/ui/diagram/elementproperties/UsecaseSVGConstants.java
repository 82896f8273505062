package com.ibm.rdm.ba.usecase.ui.diagram.elementproperties;

/**
 * Image map keys shared by the actor and use case properties.
 */
public interface UsecaseSVGConstants {
	
	//use case and actor icons
	String REUSE	= "REUSE";
	String REUSE_CREATE	= "REUSE_CREATE";
	String REUSE_BROKEN = "REUSE_BROKEN";
}
