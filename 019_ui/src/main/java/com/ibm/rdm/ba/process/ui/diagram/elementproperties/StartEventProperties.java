/*
 * Start-event shape: default and hover icons plus message and timer trigger icons, each with a
 * hover version stored under the trigger name with _HOVER appended, all found in the plugin
 * bundle.
 */
package com.ibm.rdm.ba.process.ui.diagram.elementproperties;

public class StartEventProperties extends EventProperties {

	public StartEventProperties() {
		super(ProcessPropertiesUtil.lookup("icons/dgm/process_start.svg"), ProcessPropertiesUtil.lookup("icons/dgm/process_start-hov.svg")); //$NON-NLS-1$ //$NON-NLS-2$
		imageMap.put(MESSAGE_TRIGGER, ProcessPropertiesUtil.lookup("icons/dgm/process_start_mssge.svg")); //$NON-NLS-1$
		imageMap.put(TIMER_TRIGGER, ProcessPropertiesUtil.lookup("icons/dgm/process_start_timer.svg")); //$NON-NLS-1$
		imageMap.put("MESSAGE_TRIGGER_HOVER", ProcessPropertiesUtil.lookup("icons/dgm/process_start_mssge-hov.svg")); //$NON-NLS-1$ //$NON-NLS-2$
		imageMap.put("TIMER_TRIGGER_HOVER", ProcessPropertiesUtil.lookup("icons/dgm/process_start_timer-hov.svg")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
