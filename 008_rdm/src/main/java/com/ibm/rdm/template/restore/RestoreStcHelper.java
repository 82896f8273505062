/*
 * Converts the four restore parameters between the switch codes the panel stores and the localized
 * texts shown for each client, using ids 2002 action, 2003 master boot record, 2004 boot partition
 * and 2005 boot partition file. updateClientMachineAttributes maps texts back to codes, and
 * computeDerivedValues maps codes to texts, marking unknown codes with the *Bad messages.
 * postProcessNgl localizes each grid's name and sets help ids for the general and user parameter
 * grids.
 */
package com.ibm.rdm.template.restore;

import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.stc.AbstractStcHelper;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ClientMachineAttribute;
import com.ibm.rdm.template.stc.GridColumnList;
import com.ibm.rdm.template.stc.NotebookGridList;

import java.io.Serializable;
import java.util.ResourceBundle;

public class RestoreStcHelper extends AbstractStcHelper implements
		Serializable, TaskCommonConstants, RestoreTemplateConstants {
	/**
	 * RestoreStcHelper()
	 * 
	 */
	public RestoreStcHelper() {
		super();
	}

	/**
	 * updateClientMachineAttributes
	 * 
	 * updates the clientMachineAttributes array following a create task instance
	 * 
	 */
	public ClientMachineAttribute[] updateClientMachineAttributes(
			ClientMachineAttribute[] clientMachineAttributes) {

		// The RestoreNLS bundle must be an RDMResourceBundle or this cast throws
		// ClassCastException; it is looked up for the default locale.
		RDMResourceBundle restoreNlsBundle = (RDMResourceBundle) ResourceBundle
				.getBundle("com.ibm.rdm.template.restore.nls.RestoreNLS");

		String sTmp = new String();

		// Attributes are changed in place and the same array is returned; a value that matches
		// none of the messages is left unchanged.
		for (int i = 0; i < clientMachineAttributes.length; i++) {

			ClientMachineAttribute attrib = clientMachineAttributes[i];

			// Each case falls through to the conversions of the cases below it.
			switch (attrib.getParmId()) {

			case 2002: // action

				sTmp = attrib.getValue();

				// A value must equal the localized message exactly; for example the
				// RestoreActionSave text becomes "/S".
				if (sTmp.equals(restoreNlsBundle
						.getMessage("RestoreActionSave")))
					attrib.setValue("/S");
				else if (sTmp.equals(restoreNlsBundle
						.getMessage("RestoreActionRestore")))
					attrib.setValue("/R");

			case 2003: // master boot record
				sTmp = attrib.getValue();

				if (sTmp.equals(restoreNlsBundle
						.getMessage("RestoreYes")))
					attrib.setValue("/Y");
				else if (sTmp.equals(restoreNlsBundle
						.getMessage("RestoreNo")))
					attrib.setValue("/N");

			case 2004: // boot partition
				sTmp = attrib.getValue();

				if (sTmp.equals(restoreNlsBundle
						.getMessage("RestoreYes")))
					attrib.setValue("/Y");
				else if (sTmp.equals(restoreNlsBundle
						.getMessage("RestoreNo")))
					attrib.setValue("/N");

			case 2005: // boot partition file
				sTmp = attrib.getValue();
				// The not-applicable text maps to "/I", the code getImageFile writes when the boot
				// partition is off.
				if( sTmp.equals(restoreNlsBundle.getMessage("RestoreBootPartFileA")))
					attrib.setValue("/A");
				else if( sTmp.equals(restoreNlsBundle.getMessage("RestoreBootPartFileB"))) 
					attrib.setValue("/B");
				else if( sTmp.equals(restoreNlsBundle.getMessage("RestoreBootPartFileOld"))) 
					attrib.setValue("/O");
				else if( sTmp.equals(restoreNlsBundle.getMessage("RestoreBootPartFileNew"))) 
					attrib.setValue("/N");
				else if( sTmp.equals(restoreNlsBundle.getMessage("RestoreBootPartFileNA"))) 
					attrib.setValue("/I");

				break;

			default:
				break;
			}
		}
		return clientMachineAttributes;
	}

	/**
	 * postProcessNgl()
	 * 
	 * This method will be called when the NotebookGridList object for this task
	 * template has been initialized. This is the point where you can change the
	 * names and help IDs names that are transferred to the STC.
	 * 
	 */
	public void postProcessNgl(NotebookGridList ngl) {

		// Translate the grid names and set the help IDs.
		RDMResourceBundle restoreNlsBundle = (RDMResourceBundle) ResourceBundle
				.getBundle("com.ibm.rdm.template.restore.nls.RestoreNLS");

		// Each grid's name key doubles as the message key for its display name; only GENERAL and
		// USER_PARAMETERS are given a help id here.
		int i = ngl.getNumGrids();
		for (int n = 0; n < i; n++) {
			GridColumnList gcl = ngl.getGridColumnList(n);
			String ucName = gcl.getNameKey();
			gcl.setName(restoreNlsBundle.getMessage(ucName));
			if (ucName.equals("GENERAL"))
				gcl.setHelp("Restore.StcPanelGeneral");
			else if (ucName.equals("USER_PARAMETERS"))
				gcl.setHelp("Restore.StcPanelUserParam");
		}
	}
	
	/**
	 * computeDerivedValues
	 * 
	 * Updates the clientMachines array following a create task instance.
	 */
	public void computeDerivedValues(ClientMachine[] cm) {
		
		RDMResourceBundle restoreNlsBundle = (RDMResourceBundle) ResourceBundle
				.getBundle("com.ibm.rdm.template.restore.nls.RestoreNLS");
		
		String sTmp = new String();

		if (cm.length > 0) {
			for (int i = 0; i < cm.length; i++) {

				ClientMachine theClient = cm[i];
				// Each parameter read in this loop must be non-null, since equals is called on it.
				sTmp = theClient.getParameter(2002);
				
				if( sTmp.equals("/S"))			//RestoreActionSave
					theClient.putParameter(2002, restoreNlsBundle.getMessage("RestoreActionSave"));
				else if (sTmp.equals("/R"))		//RestoreActionRestore
					theClient.putParameter(2002, restoreNlsBundle.getMessage("RestoreActionRestore"));
				else 
					theClient.putParameter(2002, restoreNlsBundle.getMessage("RestoreActionBad"));
				
				sTmp = theClient.getParameter(2003);
				if (sTmp.equals("/Y"))
					theClient.putParameter(2003, restoreNlsBundle.getMessage("RestoreYes"));
				else if (sTmp.equals("/N"))
					theClient.putParameter(2003, restoreNlsBundle.getMessage("RestoreNo"));
				else 
					theClient.putParameter(2003, restoreNlsBundle.getMessage("RestoreBad"));
				
				sTmp = theClient.getParameter(2004);
				// Unlike the MBR, any boot partition value other than "/Y", even an invalid one,
				// shows as RestoreNo rather than a Bad text.
				if (sTmp.equals("/Y"))
					theClient.putParameter(2004, restoreNlsBundle.getMessage("RestoreYes"));
				else {
					// With the boot partition off, the file is forced to the not-applicable text
					// and continue skips its translation; for example 2004 "/N" with 2005 "/A"
					// shows RestoreNo and RestoreBootPartFileNA.
					theClient.putParameter(2004, restoreNlsBundle.getMessage("RestoreNo"));
					theClient.putParameter(2005, restoreNlsBundle.getMessage("RestoreBootPartFileNA"));
					continue;
				}
				
				sTmp = theClient.getParameter(2005);
				// "/I" is accepted here too, and anything else shows RestoreBootPartFileBad.
				if (sTmp.equals("/A"))
					theClient.putParameter(2005, restoreNlsBundle.getMessage("RestoreBootPartFileA"));
				else if (sTmp.equals("/B"))
					theClient.putParameter(2005, restoreNlsBundle.getMessage("RestoreBootPartFileB"));
				else if (sTmp.equals("/O"))
					theClient.putParameter(2005, restoreNlsBundle.getMessage("RestoreBootPartFileOld"));
				else if (sTmp.equals("/N"))
					theClient.putParameter(2005, restoreNlsBundle.getMessage("RestoreBootPartFileNew"));
				else if (sTmp.equals("/I"))
					theClient.putParameter(2005, restoreNlsBundle.getMessage("RestoreBootPartFileNA"));
				else 
					theClient.putParameter(2005, restoreNlsBundle.getMessage("RestoreBootPartFileBad"));

				
			}
		}
	}
}
