package com.ibm.rdm.ui.explorer.dialogs;

/**
 * Listener attached to controls in the EditAttributesDialog
 */
public interface IAttributeCheckListener {
	
	
	/**
	 * The attribute corresponding to a label has been checked
	 */
	public void checked(AttributeLabel label);
	 /**
	  * label is unchecked
	  */
	public void unchecked(AttributeLabel label);
}
