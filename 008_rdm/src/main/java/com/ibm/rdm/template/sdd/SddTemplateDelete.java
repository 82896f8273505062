/*
 * Deletes the template through the superclass, then removes its four built-in tasks, whose names
 * come from the NLS bundle. Each task id is "ibm|rdm|" plus the parent path, a "|" and the
 * built-in name.
 */
package com.ibm.rdm.template.sdd;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TemplateDelete;
import com.tivoli.twg.engine.TWGTask;

import java.util.ResourceBundle;

public class SddTemplateDelete extends TemplateDelete implements SddTemplateConstants {

	RDMResourceBundle nlsBundle;
	public SddTemplateDelete() {
		super();
		init();
	}
	
	private final void init() {
		nlsBundle = (RDMResourceBundle)ResourceBundle.getBundle(TEMPLATE_BUNDLE);
	}
	
	public void deleteTemplate(String sTemplateParentPath, int iTemplateIdNum, String sPropFile) {
		RdmDebug.entry("SddTemplateDelete.deleteTemplate()");
		String sBuiltInTaskName = "";
		super.deleteTemplate(sTemplateParentPath, iTemplateIdNum, sPropFile);
		String sTaskID = "ibm|rdm|"+ sTemplateParentPath;
		// Cases 1 to 4 pick the quick, standard, secure and ultra-secure names in turn.
		for (int i = 1; i <= 4; i++) {
			switch(i) {
				case 1:sBuiltInTaskName = nlsBundle.getMessage("SDD_Quick_BuiltIn_tfTaskName");
					break;  
				case 2:sBuiltInTaskName = nlsBundle.getMessage("SDD_Standard_BuiltIn_tfTaskName");
					break;
				case 3:sBuiltInTaskName = nlsBundle.getMessage("SDD_Secure_BuiltIn_tfTaskName");
					break;  
				case 4:sBuiltInTaskName = nlsBundle.getMessage("SDD_UltraSecure_BuiltIn_tfTaskName");
					break;  
			}
				TWGTask twgTaskToid = TWGTask.getTask(sTaskID+"|"+sBuiltInTaskName);
				// A task lookup that returns null is skipped, so only built-ins that are found get
				// deleted.
				if(twgTaskToid != null)	TWGTask.deleteTask(twgTaskToid);
		}
		RdmDebug.exit("SddTemplateDelete.deleteTemplate()");
	}
}
