package com.ibm.rdm.template.sdd;

import com.ibm.rdm.template.taskcommon.PanelSetup;

public class SddPanelSetup extends PanelSetup implements SddTemplateConstants
{
	private PanelDisposal paDisposal;

	public SddPanelSetup(SddNotebook notebookParent)
	{
		super(notebookParent);
	}

	/**
	 * Method to set up panels for Setup tab.
	 */
	public void createPanels()
	{
		createAndAddDisposalPanel();
	}
	
	/**
	 * Method to create and add Disposal panel to Setup tab.
	 */
	private final void createAndAddDisposalPanel()
	{
		// The cast assumes this Setup tab always belongs to an SddNotebook, which is true of the
		// only constructor.
		paDisposal = new PanelDisposal((SddNotebook)notebookParent);
		addPanels(nlsBundle.getMessage("SDD_Disposal_liDisposal"), "PanelDisposal", paDisposal);
	}
}
