/*
 * Builds and runs the Swing wizard for a Wci task. prepareTemplateDataInfo creates the
 * WciDataManager from the template manager and the bTaskInstance flag and installs it as the base
 * class's taskDataManager, showing an error dialog if preparing its data fails. startWizard then
 * creates and names eight panels, adds each one to the deck under its name, and chains them into
 * one linear page order.
 */
package com.ibm.rdm.template.wci;

import com.ibm.rdm.template.base.TaskWizardBase;
import com.ibm.rdm.template.taskcommon.PanelGeneral;
import com.ibm.rdm.template.wincommon.PanelTCPIP;

import javax.swing.JOptionPane;

public class WciWizard extends TaskWizardBase implements WciTemplateConstants
{
	public WciTemplateManager  templateManager;
	private PanelGeneral paGeneral;
	private PanelLicensing paLicensing;
	private PanelNetworkEnvironment paNetworkEnvironment;
	private PanelNetworkProtocol paNetworkProtocol;
	private PanelPersonal paPersonal;
	private PanelRegional paRegional;
	private PanelTCPIP paTCPIP;
	private WciDataManager  wciDataManager;
	private WciPanelImage paImage;
	
	/**
	 * Returns false on failure, but the new data manager stays installed in taskDataManager either
	 * way.
	 */
	public boolean prepareTemplateDataInfo() {
		wciDataManager = new WciDataManager(this.templateManager, bTaskInstance);
		this.taskDataManager = wciDataManager; 
		boolean bSuccess = wciDataManager.prepareWciDataInfo();
		if( bSuccess )  {
			return true;
		}
		else  {
			JOptionPane.showMessageDialog(null, "WciDataManager prepareWciDataInfo failed", "db query failed", JOptionPane.ERROR_MESSAGE);	
			return false;
		}
    }

	/**
	* get this Wizard templateManager
	*/
	public  WciTemplateManager getwciTemplateManager() {
		return this.templateManager;
	}

	/**
	 * Null until prepareTemplateDataInfo has run, since both constructors clear it through
	 * initFields.
	 */
	public WciDataManager getWciDataManager()
	{		
		return wciDataManager;
	}
	
	/**
	 * The three steps must run in this order, because the deck and the sequence both look panels
	 * up by the names set in the first step.
	 */
	public void startWizard() {
		// create all the panels and set their names
    	createPanelsAndSetNames();	
		// add all the panels to the deckHoldingPanel
    	addPanelsToDeck();	
		// build a deck sequence from the panels.
    	buildDeckSequence();	
	}
	
	/** 
	 *	 private method that builds and names all the panels.
	 */
	private final void createPanelsAndSetNames() {
	  	paGeneral = new PanelGeneral(this, "Wci.PanelGeneral");
	  	paGeneral.setName("PanelGeneral");
	  	paImage = new  WciPanelImage(this);
	  	paImage.setName("PanelImage");
	  	paPersonal = new PanelPersonal(this);
	  	paPersonal.setName("PanelPersonal");
	  	paLicensing = new PanelLicensing(this);
	  	paLicensing.setName("PanelLicensing");
	  	paRegional = new PanelRegional(this);
	  	paRegional.setName("PanelRegional");
	  	paNetworkEnvironment =  new PanelNetworkEnvironment(this);
	  	paNetworkEnvironment.setName("PanelNetworkEnvironment");
	  	paNetworkProtocol = new PanelNetworkProtocol(this);
	  	paNetworkProtocol.setName("PanelNetworkProtocol");
	  	paTCPIP = new PanelTCPIP(this);
	  	paTCPIP.setName("PanelTCPIP");	
	  	// Runs only after every panel has been built, so the general panel's page data is set up
	  	// last.
	  	this.paGeneral.setupPageData();
	}
	
	/** 
	 *	 private method that adds all the panels to the deck holding panel.
	 */
	private final void addPanelsToDeck() {
	  	getDeckHoldingPanel().add(paGeneral, paGeneral.getName());
	  	getDeckHoldingPanel().add(paImage, paImage.getName());
	  	getDeckHoldingPanel().add(paPersonal, paPersonal.getName());
	  	getDeckHoldingPanel().add(paLicensing, paLicensing.getName());
	  	getDeckHoldingPanel().add(paRegional, paRegional.getName());
	  	getDeckHoldingPanel().add(paNetworkEnvironment, paNetworkEnvironment.getName());
	  	getDeckHoldingPanel().add(paNetworkProtocol, paNetworkProtocol.getName());
	  	getDeckHoldingPanel().add(paTCPIP, paTCPIP.getName());
	}

	/**
	 * private method that builds the deck sequence for required panels.
	 */
	private final void buildDeckSequence()	{
	  	//required
		this.buildFirstDeckSequence(paGeneral.getName());
		// Each call links a panel to the one before it, giving the order General, Image, Personal,
		// Licensing, Regional, NetworkEnvironment, NetworkProtocol, TCPIP.
		this.buildDeckSequence(paImage.getName(),paGeneral.getName());
		this.buildDeckSequence(paPersonal.getName(),paImage.getName());
		this.buildDeckSequence(paLicensing.getName(), paPersonal.getName());
		this.buildDeckSequence(paRegional.getName(),paLicensing.getName());
		this.buildDeckSequence(paNetworkEnvironment.getName(), paRegional.getName());
		this.buildDeckSequence(paNetworkProtocol.getName(), paNetworkEnvironment.getName());
		this.buildDeckSequence(paTCPIP.getName(),paNetworkProtocol.getName());
	}
	
	
	private final void initFields() {
		wciDataManager = null;
	}
	
	
	/**
	 * Constructor for the WciWizard class.
	 * @param templateManager The TemplateManager
	 */
	public WciWizard(WciTemplateManager templateManager)	{
		super(templateManager);
		this.initFields();
		this.templateManager = templateManager;
	}
	
	/**
	 * Unlike the one-argument constructor, this sets bTaskInstance, which prepareTemplateDataInfo
	 * passes on to WciDataManager. The other constructor leaves it at whatever the base class
	 * sets.
	 */
	public WciWizard(WciTemplateManager templateManager, boolean bTaskInstance) {
		super(templateManager);
		this.initFields();
		this.templateManager = templateManager;
		this.bTaskInstance = bTaskInstance;
	}
}
