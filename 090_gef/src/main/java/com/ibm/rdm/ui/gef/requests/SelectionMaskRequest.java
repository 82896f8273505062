/*
 * Carries an integer mask under the REQ_SET_SELECTION_MASK type. Its two queries test separate
 * bits, so a mask of 3 reports both active and inactive, and 0 reports neither.
 */
package com.ibm.rdm.ui.gef.requests;

import org.eclipse.gef.Request;

public class SelectionMaskRequest extends Request {

	int selectionMask;

	public SelectionMaskRequest(int mask) {
		super(ExRequestConstants.REQ_SET_SELECTION_MASK);
		selectionMask = mask;
	}
	
	private int getSelectionMask() {
		return selectionMask;
	}
	
	public boolean isSetActive(){
		
		if( (getSelectionMask() & 1) > 0)
			return true;
		
		return false;
	}
	public boolean isSetInactive(){
		
		if( (getSelectionMask() & 2) > 0)
			return true;
		
		return false;
	}

}
