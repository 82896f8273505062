/*
 * Defines the keys that identify custom GEF request types, each an Object whose value is a
 * descriptive string, so requests built in different places can be matched against one shared
 * instance. The request classes here pass REQ_SET_SELECTION_MASK and REQ_FILE_DROP to their
 * superclass constructors.
 */
package com.ibm.rdm.ui.gef.requests;

public interface ExRequestConstants {
	static public final Object REQ_RESIZE_TABLECELL_ROW_COLUMN = "Targetted row and column"; //$NON-NLS-1$
	
	static public final Object REQ_DIRECT_TYPE = "Type character"; //$NON-NLS-1$
	/**
	 * Named as a data key rather than a request type, unlike the REQ_ constants around it.
	 */
	static public final Object DATA_CHARACTER = "data:Character"; //$NON-NLS-1$

    static public final Object REQ_BRING_FORWARD= "bring forward"; //$NON-NLS-1$
    static public final Object REQ_BRING_TO_FRONT= "bring to front"; //$NON-NLS-1$
    static public final Object REQ_SEND_BACKWARD= "send backward"; //$NON-NLS-1$
    static public final Object REQ_SEND_TO_BACK= "send to back"; //$NON-NLS-1$
    
    static public final Object REQ_FILE_DROP = "drop a file";
    
    static public final Object REQ_PROMPTED_CREATE = "prompted create child";
    
    static public final Object REQ_ABOUT_TO_SELECT = "show selected";
    static public final Object REQ_DEEMPHASIZE_SELECTION = "hide selected";
    static public final Object REQ_RESTORING_SELECTION = "restore selection";
    static public final Object REQ_SET_SELECTION_MASK = "set selection mask";
    
    static public final Object REQ_HIGHLIGHT = "highlight";
}
