package com.ibm.rdm.template.wni;

import com.ibm.rdm.template.base.TaskWizardBase;
import com.ibm.rdm.template.taskcommon.PanelGeneral;
import com.ibm.rdm.template.wincommon.PanelTCPIP;

import javax.swing.JOptionPane;

/**
 * This class is for windows image wizard
 */
public class WniWizard extends TaskWizardBase implements WniTemplateConstants
{
	public WniTemplateManager wniTemplate;  // reference to the template manager
	private PanelGeneral paGeneral;
	private WniPanelImage paImageOS;
	private WniPanelImage paImageNonOS;
	private PanelPartition paPartition;
	private PanelPersonal paPersonal;
	private PanelLicensing paLicensing;
	private PanelRegional paRegional;
	private PanelNetworkEnvironment paNetworkEnvironment;
	private PanelNetworkProtocol paNetworkProtocol;
	private PanelTCPIP paTCPIP;
	private WniDataManager wniDataManager;
/**
 * Creates and instantiates a WniDataManager
 */
public boolean prepareTemplateDataInfo()
{
	// bTaskInstance must be set before this runs, which only the two-argument constructor does.
	wniDataManager = new WniDataManager(wniTemplate,bTaskInstance);
	// The base wizard reads task data through taskDataManager, so it must point at the same
	// manager.
	taskDataManager = wniDataManager;

	if (wniDataManager.prepareWniDataInfo() == true)
	{
		return (true);
	}
	else
	{
		// error prompt the user and allow the user to exit the wizard
		JOptionPane.showMessageDialog(this,"WniDataManager prepareWniDataInfo failed","db query failed",JOptionPane.ERROR_MESSAGE);           
		return (false);
	}
}
/**
 * Returns the windows image template manager
 */
public WniTemplateManager getWniTemplateManager(){
	return wniTemplate;
}
/**
 * Returns the windows image data manager
 */
public WniDataManager getWniDataManager(){
	return wniDataManager;
}
/**
 * Creates the panels, adds them to the wizard and sets up the page data.
 */
public void startWizard() {

	createPanelsAndSetNames();
	// Panels must be added to the deck before sequences refer to them by name.
	addPanelsToTheWizard();
	buildPanelSequence();

	//-------------------------------------------------------------------------
	// This panel will be responsible for setting up all the page data.
	//-------------------------------------------------------------------------
	paGeneral.setupPageData();
}

/**
 * This method will create instances of all panels and set the
 * names to be used by the card layout
 */
public void createPanelsAndSetNames()
{		
	paGeneral = new PanelGeneral(this,"Wni.PanelGeneral");
	paGeneral.setName("PanelGeneral");

	// The second argument chooses the image kind: 1 for the OS image panel, 2 for the non-OS image
	// panel.
	paImageOS = new WniPanelImage(this,1);
	paImageOS.setName("PanelImageOS");

	paImageNonOS = new WniPanelImage(this,2);
	paImageNonOS.setName("PanelImageNonOS");

	paPartition = new PanelPartition(this);
	paPartition.setName("PanelPartition");

	paPersonal = new PanelPersonal(this);
	paPersonal.setName("PanelPersonal");

	paLicensing = new PanelLicensing(this);
	paLicensing.setName("PanelLicensing");

	paRegional = new PanelRegional(this);
	paRegional.setName("PanelRegional");

	paNetworkEnvironment = new PanelNetworkEnvironment(this);
	paNetworkEnvironment.setName("PanelNetworkEnvironment");

	paNetworkProtocol = new PanelNetworkProtocol(this);
	paNetworkProtocol.setName("PanelNetworkProtocol");
							         	                    
	paTCPIP = new PanelTCPIP(this);
	paTCPIP.setName("PanelTCPIP");           

}

/**
 * This method will add all panels to the card layout.  This will be used to layer the pages and
 * support the use of the next and previous buttons to move through the wizard.
 */
public void addPanelsToTheWizard()
{
	getDeckHoldingPanel().add(paGeneral,paGeneral.getName());
	// Add order does not set navigation; the partition panel is added second but reached after
	// both image panels.
	getDeckHoldingPanel().add(paPartition, paPartition.getName());
	getDeckHoldingPanel().add(paImageOS,paImageOS.getName());
	getDeckHoldingPanel().add(paImageNonOS, paImageNonOS.getName());
	getDeckHoldingPanel().add(paPersonal, paPersonal.getName());
	getDeckHoldingPanel().add(paLicensing, paLicensing.getName());
	getDeckHoldingPanel().add(paRegional, paRegional.getName());
	getDeckHoldingPanel().add(paNetworkEnvironment, paNetworkEnvironment.getName());	
	getDeckHoldingPanel().add(paNetworkProtocol, paNetworkProtocol.getName());
	getDeckHoldingPanel().add(paTCPIP, paTCPIP.getName());

}

/**
 * This will build all sequences for the pages in the wizard.
 */
public void buildPanelSequence()
{   
	//sets the first page
	buildFirstDeckSequence(paGeneral.getName());

	//A -> B sequence
	buildDeckSequence(paImageOS.getName(), paGeneral.getName());
	buildDeckSequence(paImageNonOS.getName(), paImageOS.getName());
	buildDeckSequence(paPartition.getName(), paImageNonOS.getName());
	buildDeckSequence(paPersonal.getName(), paPartition.getName());
	buildDeckSequence(paLicensing.getName(), paPersonal.getName());
	buildDeckSequence(paRegional.getName(), paLicensing.getName());
	buildDeckSequence(paNetworkEnvironment.getName(), paRegional.getName());
	buildDeckSequence(paNetworkProtocol.getName(), paNetworkEnvironment.getName());
	buildDeckSequence(paTCPIP.getName(), paNetworkProtocol.getName());
}

/**
 * Initialize object fields that are only changed one time.
 */
private final void initializeFields()
{
	wniDataManager = null;
}
/**
 * Wni Image Wizard Constructor
 */
public WniWizard(WniTemplateManager wniTemplate)
{
	super(wniTemplate);
	initializeFields();
	this.wniTemplate = wniTemplate;
}
/**
 * Wni Image Wizard Constructor
 */
public WniWizard(WniTemplateManager wniTemplate,boolean bTaskInstance)
{
	super(wniTemplate);
	initializeFields();
	this.wniTemplate = wniTemplate;
	// The one-argument constructor leaves bTaskInstance at the base class value.
	this.bTaskInstance = bTaskInstance;
}
}
