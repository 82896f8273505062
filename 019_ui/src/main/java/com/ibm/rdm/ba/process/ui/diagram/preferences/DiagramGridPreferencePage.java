/*
 * Grid preference page pointed at the process UI plug-in's preference store, with layout and
 * defaults coming from the base page.
 */
package com.ibm.rdm.ba.process.ui.diagram.preferences;

import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.ba.ui.diagram.preferences.GridPreferencePage;

public class DiagramGridPreferencePage extends GridPreferencePage {
	
	 public DiagramGridPreferencePage() {
		    super();
		    setPreferenceStore(ProcessUIPlugin.getInstance().getPreferenceStore());
		 }
}
