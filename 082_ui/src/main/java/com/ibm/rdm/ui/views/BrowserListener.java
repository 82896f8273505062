/*
 * Turns browser status text that starts with a prefix into JsEvent objects and passes each one to
 * a listener.
 */
package com.ibm.rdm.ui.views;

import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;

class BrowserListener implements StatusTextListener {

	private String lastCachedEvent = ""; //$NON-NLS-1$
	private String jsEventPrefix;
	private IJsEventListener jsEventListener;

	public BrowserListener(String jsEventPrefix, IJsEventListener jsEventListener) {
		this.jsEventPrefix = jsEventPrefix;
		this.jsEventListener = jsEventListener;
	}
	
	public void changed(StatusTextEvent event) {
		String statusText = event.text; 

		if (!JsEvent.isJsEvent(jsEventPrefix, statusText)) return;
		// A text equal to the last delivered one is dropped as a repeat. A clearEventCache event
		// resets the cache to empty, so the next event gets through even if its text matches the
		// previous one.
		if ((lastCachedEvent != null) && lastCachedEvent.equals(statusText)) return;
		
		JsEvent jsEvent = new JsEvent(jsEventPrefix, statusText);

		if (jsEvent.getEventType().equals( JsEvent.JSEVENT_CLEAR_EVENT_CACHE))
			lastCachedEvent = "";
		else
			lastCachedEvent  = statusText;
		
		jsEventListener.handleJsEvent(jsEvent);
			
	}
}
