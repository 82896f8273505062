package com.ibm.rdm.ui.views;

public interface IJsEventListener {
	
	/**
	 * Abstraction for handling events from the embedded browser controls.
	 * 
	 * @param jsEvent The {@link JsEvent} generated from javascript.
	 */
	public void handleJsEvent(JsEvent jsEvent);
}
