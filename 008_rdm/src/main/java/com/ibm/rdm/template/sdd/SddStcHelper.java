/*
 * Translates the scrub method parameter between its internal switch form and the form shown for
 * each client, and sets up panel labels and help for this task's client view. A ValueMapper keyed
 * on the scrub method parameter is created empty in the constructor and filled only when setToid
 * runs. So setToid must come before computeDerivedValues or updateClientMachineAttributes can map
 * anything. computeDerivedValues rewrites each client's stored method with the mapper's external
 * name, and updateClientMachineAttributes maps attributes back to internal form. postProcessNgl
 * names each grid from the NLS bundle and attaches help.
 */
package com.ibm.rdm.template.sdd;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.stc.AbstractStcHelper;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ClientMachineAttribute;
import com.ibm.rdm.template.stc.Column;
import com.ibm.rdm.template.stc.GridColumnList;
import com.ibm.rdm.template.stc.NotebookGridList;
import com.ibm.rdm.template.stc.SqlExecutorException;
import com.ibm.rdm.template.stc.StcConstants;
import com.ibm.rdm.template.stc.TextFieldControl;
import com.ibm.rdm.template.stc.ValueMapper;

import java.io.Serializable;
import java.util.ResourceBundle;

public class SddStcHelper extends AbstractStcHelper implements Serializable, TaskCommonConstants, SddTemplateConstants, StcConstants {

	/**
	 * Filled by createValueMapperForScrub; the four level switches map to themselves, so only the
	 * overwrite entry changes a value.
	 */
	private ValueMapper valMapperSddScrubMethod;
	
	//*************************************************************************************************
	//  setToid
	//*************************************************************************************************
	public void setToid(long lToid) {
		super.setToid(lToid);
		// The mappings depend on the overwrite count stored for this task, so they are built from
		// the given task id.
		createValueMapperForScrub(lToid);
	}
	
	//*************************************************************************************************
	//  createValueMapperForScrub
	//*************************************************************************************************
	private final void createValueMapperForScrub(long lToid) {
		try {
			// Appends the stored overwrite count to "/W:", so a count of 3 gives "/W:3". Because
			// this read comes first, an SqlExecutorException here means no mapping is added at
			// all.
			String sOverwriteWithOverwriteNum = SCRUB_WITH_OVERWRITE.concat(getTaskValueForParameter(lToid, SDD_OVERWRITE_NUM_PARAMID));
			valMapperSddScrubMethod.addMapping(SCRUB_QUICK, SCRUB_QUICK);
			valMapperSddScrubMethod.addMapping(SCRUB_STANDARD, SCRUB_STANDARD);
			valMapperSddScrubMethod.addMapping(SCRUB_SECURE, SCRUB_SECURE);
			valMapperSddScrubMethod.addMapping(SCRUB_ULTRA_SECURE, SCRUB_ULTRA_SECURE);
			valMapperSddScrubMethod.addMapping(SCRUB_WITH_OVERWRITE, sOverwriteWithOverwriteNum);
		}
		catch (SqlExecutorException ex) {
			RdmDebug.error(ex);
		}
	}

	//*************************************************************************************************
	//  getNotebookGridList
	//*************************************************************************************************
	public NotebookGridList getNotebookGridList() {
		NotebookGridList nblNGL = new NotebookGridList();
		String sNameKey;
		Column colScrubMethod;
		GridColumnList lstGeneralGCL;
		// Build General panel	
		sNameKey = "GENERAL";
		lstGeneralGCL = new GridColumnList();
		lstGeneralGCL.setNameKey(sNameKey);
		// The scrub method is shown as a read-only text field under parameter id 1001.
		colScrubMethod = new Column(SDD_SCRUB_METHOD_PARAMID, SDD_SCRUB_METHOD_PARAMNAME);
		colScrubMethod.setControl(new TextFieldControl());
		colScrubMethod.setReadOnly(true);
		lstGeneralGCL.addColumn(colScrubMethod);
		return nblNGL;	
	}
	
	//*************************************************************************************************
	//  computeDerivedValues
	//*************************************************************************************************
	public void computeDerivedValues(ClientMachine[] clMachines) {
		ClientMachine clMachine;
		String sExternalScrubMenthod;
		String sInternalScrubMethod;
		for (int i = 0; i < clMachines.length; i++) {
			clMachine = clMachines[i];
			sInternalScrubMethod = clMachine.getParameter(SDD_SCRUB_METHOD_PARAMID);
			sExternalScrubMenthod = valMapperSddScrubMethod.getExternalName(sInternalScrubMethod);
			if (sInternalScrubMethod != null) {
				sExternalScrubMenthod = valMapperSddScrubMethod.getExternalName(sInternalScrubMethod);
			}
			// Writes back to the same parameter, so after this call the client holds the display
			// form instead of the switch.
			clMachine.putParameter(SDD_SCRUB_METHOD_PARAMID, sExternalScrubMenthod);			
		}
	}
	
	//*************************************************************************************************
	//  updateClientMachineAttributes
	//*************************************************************************************************
	public ClientMachineAttribute[] updateClientMachineAttributes(ClientMachineAttribute[] cmAttr) {
		for (int i = 0; i < cmAttr.length; i++) {
			// Each element is replaced in place, so the returned array is the one passed in.
			cmAttr[i] = valMapperSddScrubMethod.getInternalName(cmAttr[i]);
		}
		return cmAttr;
	}
	
	//*************************************************************************************************
	//  postProcessNgl
	//*************************************************************************************************
	public void postProcessNgl(NotebookGridList nglNgl) {
		// The bundle is loaded again on each call.
		RDMResourceBundle rdmrbRb = (RDMResourceBundle)ResourceBundle.getBundle(TEMPLATE_BUNDLE);
		GridColumnList gclGridColumnList;
		String sNameKey;
		int iNumGrids = nglNgl.getNumGrids();
		for (int i = 0; i < iNumGrids; i++) { 
			gclGridColumnList = nglNgl.getGridColumnList(i);
			sNameKey = gclGridColumnList.getNameKey();
			// A grid's name key is also its NLS message key; only GENERAL and USER_PARAMETERS get
			// a help panel here.
			gclGridColumnList.setName(rdmrbRb.getMessage(sNameKey));
			if (sNameKey.equals("GENERAL")) {
				gclGridColumnList.setHelp(HELP_STC_PANEL_GENERAL);				
			} else if (sNameKey.equals("USER_PARAMETERS")) {
				gclGridColumnList.setHelp(HELP_STC_PANEL_USER_PARAM);								
			}
		}	
	}
	
	//*************************************************************************************************
	//  init
	//*************************************************************************************************
	private final void init() {
		// Starts empty; setToid adds the mappings later.
		valMapperSddScrubMethod= new ValueMapper(SDD_SCRUB_METHOD_PARAMID);
	}
	
	//*************************************************************************************************
	//  SddStcHelper
	//*************************************************************************************************
	public SddStcHelper () {		
		super();
		init();
		RdmDebug.debug("In SddStcHelper");
	}

}
