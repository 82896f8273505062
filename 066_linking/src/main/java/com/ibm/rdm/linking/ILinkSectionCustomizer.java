package com.ibm.rdm.linking;

/**
 * 
 * An interface that allows part implementations to indicate hints about the link sidebar display to RDM
 *
 */
public interface ILinkSectionCustomizer {
	
    /**
     * @return - a boolean indicating if RDM
     * should add an incoming links section to the Links Sidebar
     */
    public boolean displayIncomingLinks();  

}
