/*
 * Supplies the end-event shape: plain and hover SVG icons found in the plugin bundle, plus a
 * message-trigger icon and its hover version keyed by trigger name.
 */
package com.ibm.rdm.ba.process.ui.diagram.elementproperties;

public class EndEventProperties extends EventProperties {

	public EndEventProperties() {
		super(ProcessPropertiesUtil.lookup("icons/dgm/process_end.svg"), ProcessPropertiesUtil.lookup("icons/dgm/process_end-hov.svg")); //$NON-NLS-1$ //$NON-NLS-2$
		imageMap.put(MESSAGE_TRIGGER, ProcessPropertiesUtil.lookup("icons/dgm/process_end_mssge.svg")); //$NON-NLS-1$
		imageMap.put("MESSAGE_TRIGGER_HOVER", ProcessPropertiesUtil.lookup("icons/dgm/process_end_mssge-hov.svg")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
