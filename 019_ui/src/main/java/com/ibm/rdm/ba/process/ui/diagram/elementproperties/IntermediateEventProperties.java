/*
 * Intermediate-event shape with fixed default and hover icons; the message, timer and link icons
 * and their hover versions come from the caller, so this one class serves both receive and send
 * events.
 */
package com.ibm.rdm.ba.process.ui.diagram.elementproperties;

import java.net.URL;

public class IntermediateEventProperties extends EventProperties {

	public IntermediateEventProperties(URL messageURL, URL messageHoverURL, URL timerURL,URL timerHoverURL, URL linkURL, URL linkHoverURL) {
		super(ProcessPropertiesUtil.lookup("icons/dgm/process_intmdte.svg"), ProcessPropertiesUtil.lookup("icons/dgm/process_intmdte-hov.svg")); //$NON-NLS-1$ //$NON-NLS-2$
		
		imageMap.put(MESSAGE_TRIGGER, messageURL);
		imageMap.put(TIMER_TRIGGER, timerURL);
		imageMap.put(LINK_TRIGGER, linkURL);
		imageMap.put("MESSAGE_TRIGGER_HOVER", messageHoverURL); //$NON-NLS-1$
		imageMap.put("TIMER_TRIGGER_HOVER", timerHoverURL); //$NON-NLS-1$
		imageMap.put("LINK_TRIGGER_HOVER", linkHoverURL); //$NON-NLS-1$
		
	}
}
