/*
 * Marker interface with no methods; DEFAULT is an empty anonymous instance.
 */
package com.ibm.rdm.ui.base.facade;

public interface SetImageTooltipJobFacade {
    
    public static final SetImageTooltipJobFacade DEFAULT = new SetImageTooltipJobFacade() {
        
    };

}
