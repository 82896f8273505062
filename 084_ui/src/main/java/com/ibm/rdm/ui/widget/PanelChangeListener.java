package com.ibm.rdm.ui.widget;

/**
 * Listener interface for panel changed events.
 *
 */
public interface PanelChangeListener {
	
	/**
	 * Listen for changes in the panel state.
	 * 
	 * @param e PanelChangeEvent
	 */
	public void panelChanged(PanelChangeEvent e);

}
