/*
 * Connections preference page bound to the process UI plug-in's store that shows only the
 * visibility option and changes one inherited default.
 */
package com.ibm.rdm.ba.process.ui.diagram.preferences;

import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.ba.ui.diagram.preferences.BAConnectionsPreferencePage;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;

public class DiagramConnectionsPreferencePage extends BAConnectionsPreferencePage{
	
	
	 public DiagramConnectionsPreferencePage() {
		    super();
		    setPreferenceStore(ProcessUIPlugin.getInstance().getPreferenceStore());
		 }
	 
	    /**
	     * Replaces the inherited field editors with the visibility option alone.
	     */
	    protected void addFieldEditors(Composite parent) {
	    	addVisibilityOption(parent);
	    }
	    
	    public static void initDefaults(IPreferenceStore store) {
			// Base defaults go first so the line style default of 1 set next replaces theirs.
			BAConnectionsPreferencePage.initDefaults(store);
	    	
	    	//set default values for this page
	    	store.setDefault("Connectors.lineStyle", 1);
		}
}
