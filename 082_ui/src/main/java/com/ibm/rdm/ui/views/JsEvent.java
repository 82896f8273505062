package com.ibm.rdm.ui.views;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.eclipse.emf.common.util.URI;

/**
* Handles javascript events sent to the java/rcp layer from the javascript layer
* via the browser's status bar.
* 
* Javascript event format (key/value pairs):<br>
* "&lt;prefix&gt;name=value[&amp;name=value...]"
*/
class JsEvent {

	public static final String JSEVENT_EVENT_TYPE = "eventType";

	public static final String JSEVENT_CLEAR_EVENT_CACHE = "clearEventCache";
	
	private HashMap<String, String> map = new HashMap<String, String>();
	
	public JsEvent(String jsEventPrefix, String statusText) {
		// Drops the prefix; the caller must have checked it with isJsEvent first.
		String parseStr = statusText.substring(jsEventPrefix.length(), statusText.length());
		
		StringTokenizer st = new StringTokenizer(parseStr, "&");
		while (st.hasMoreTokens()) {
			String nameVal = st.nextToken();
			// A pair without a value maps the name to an empty string; text
			// after a second "=" is ignored.
			StringTokenizer st2 = new StringTokenizer(nameVal, "=");
			// Names and values are URI-decoded, so "&" and "=" inside them must be percent-encoded
			// by the sender.
			String name = URI.decode(st2.nextToken());
			String val  = st2.hasMoreTokens() ? URI.decode(st2.nextToken()) : "";
			// When a name repeats, the last value wins.
			map.put(name, val);
		}
	}
	
	/**
	 * Determine if a status message is an event generated from JavaScript. Events begin 
	 * with the given prefix.
	 * 
	 * @param jsEventPrefix Javascript event prefix string.
	 * @param statusText Browser status line string.
	 * @return True if the status message is an event from JavaScript.
	 */
	public static boolean isJsEvent(String jsEventPrefix, String statusText) {
		return statusText.startsWith(jsEventPrefix);
	}
	
	public String getEventType() {
		return map.get(JSEVENT_EVENT_TYPE);
	}
	
	public String getValue(String name) {
		return map.get(name);
	}
}
