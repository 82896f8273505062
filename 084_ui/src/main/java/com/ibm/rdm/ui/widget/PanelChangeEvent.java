package com.ibm.rdm.ui.widget;

/**
 * An object representing a change in a panel.
 * 
 *
 */
public class PanelChangeEvent {

	private boolean isComplete = false;
	
	/**
	 * Constructor for PanelChangeEvent.
	 * 
	 * @param isComplete boolean
	 */
	public PanelChangeEvent(boolean isComplete) {
		this.isComplete = isComplete;
	}
	
	/**
	 * Return true if the panel indicates it is complete.
	 * 
	 * @return boolean
	 */
	public boolean isComplete() {
		return isComplete;
	}
	
}
