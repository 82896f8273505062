package com.ibm.rdm.app.config.ui.controls;

/**
 * Listener used for events on configuration fields
 *
 */
public interface IConfigurationListener 
{
	/**
	 * Triggered when the state of the field has been changed
	 * @param cfgControl
	 */
	void handleEvent(IConfigurationControl<?> cfgControl);
}
