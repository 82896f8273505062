package com.ibm.rdm.ba.ui.diagram.util;

/**
 * View type names used by the diagram UI.
 */
public interface IBaseUIConstants {
	
    /**
     * View type of the label view showing an element's name.
     */
    public final static String VIEW_TYPE__NAME = "Name";
    public final static String VIEW_TYPE__SHAPE_COMPARTMENT = "Shape Compartment";	

}
