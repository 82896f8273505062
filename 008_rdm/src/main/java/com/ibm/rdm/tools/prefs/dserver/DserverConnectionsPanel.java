/*
 * Swing preference page that edits one Dserver table row: its name, IP address, subnet mask, HTTP
 * port and enabled flag, with Add and Delete buttons underneath. The constructor sets the color
 * helper and then calls setupPanel, whose builder methods create the field components that
 * displaySettings fills from a row and updateSettings copies back into one. displaySettings also
 * records the row as dserverCurrent, which isValidationOK and the delete action read, so a row
 * must be displayed before either runs. A master row keeps its IP editable but cannot be deleted
 * or disabled; any other row has its IP locked, and its enable checkbox works only when the
 * versions match.
 */
package com.ibm.rdm.tools.prefs.dserver;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.RdmVersion;
import com.ibm.rdm.template.base.PageImplementorBase;
import com.ibm.rdm.template.base.RDMConstants;
import com.ibm.rdm.uicontrols.IPAddressTextField;
import com.ibm.rdm.uicontrols.LayoutTools;
import com.ibm.rdm.uicontrols.NumericTextField;
import com.ibm.rdm.uicontrols.RdmColor;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Connections panel for Dserver.
 *
 */
public class DserverConnectionsPanel extends PageImplementorBase implements DserverConstants, ActionListener {
    protected JPanel         jpDetails;
    protected JButton        jbuttonAddServer;
    protected JButton        jbuttonDeleteServer;
    protected JTextField     tfDserverName;
    protected JLabel         lbDserverIp;
    protected IPAddressTextField     ipDserverIp;
    protected IPAddressTextField     ipSubnetMask;
    protected NumericTextField       ntfHttpPort;
    protected JCheckBox      ckDserverEnabled;
    /**
     * Supplies mainPanel, used for storeSettings and for the multicast MTFTP port during
     * validation, and performs deleteDserver.
     */
    protected DserverDataManager     dataManager;

    /**
     * Row most recently passed to displaySettings; it stays null until that first call.
     */
    protected DserverTableRow dserverCurrent;
    /**
     * Read by every builder for the panel background, so it must be assigned before setupPanel
     * runs.
     */
    protected RdmColor rdmColor;
    
    /*
     * Setup the panel.
     */
    private final void setupPanel(){

        GridBagLayout       gridbag =   new GridBagLayout();
        GridBagConstraints  gc =        new GridBagConstraints();
        gc.insets = new Insets(4,4,4,4);
        
        // set the layout for the panel
        this.setLayout(gridbag);
        this.setBackground(rdmColor.getColorPanelBackground());
        gc.gridx=0;
        gc.gridy=0;
        // The details panel spans five columns in row 0; its weighty of 3 against the button row's
        // 0 gives all extra vertical space to the details.
        gc.gridwidth = 5;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.weightx=1.0f;
        gc.weighty=3.0f;
    	// This call also creates the text fields and checkbox that the display, update and
    	// validation methods use later.
    	jpDetails = createContentPanel();
    	jpDetails.setBackground(rdmColor.getColorPanelBackground());    	    
    	add(jpDetails, gc);
        gc.gridy=1;
        // Add the button panel below the details
        gc.anchor = GridBagConstraints.SOUTHEAST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weighty=0;
        add(createButtonPanel(),gc);        
    }

	/*
	 * Create the content panel for the dserver titles and the dserver details
	 */
    private final JPanel createContentPanel() {
    	JPanel cp = new JPanel(new GridBagLayout());
    	cp.setBackground(rdmColor.getColorPanelBackground());
        GridBagConstraints gc   = new GridBagConstraints();
        gc.insets = new Insets(4,4,4,4);
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx=1.0f;
        gc.gridx=0;
        gc.gridy=0;
        gc.gridwidth = 1;
        // Identification fields go in column 0 and the enabled checkbox sits beside them in column
        // 1.
        cp.add(createSysInfoPanel(), gc);
        gc.gridx=1;
        gc.gridy=0;
        gc.gridwidth = 1;
        cp.add(createServerEnabledPanel(), gc);
    	return cp;    	
    }

    /*
     * Create the server enabled panel
     */
    private final JPanel createServerEnabledPanel(){
        JPanel  jpServerEnabled = new JPanel(new GridBagLayout());
        jpServerEnabled.setBackground(rdmColor.getColorPanelBackground());
        GridBagConstraints gc   = new GridBagConstraints();
        gc.insets = new Insets(4,4,4,4);
        gc.anchor = GridBagConstraints.NORTH;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx=1.0f;
        gc.weighty=.5f;
        gc.gridx=0;
        gc.gridy=0;
        gc.gridwidth = 1;
        // Starts unchecked; displaySettings sets the real state. The mnemonic is the first
        // character of the localized mnemonic message.
        this.ckDserverEnabled = new JCheckBox(nlsBundle.getMessage("Connections_ckDserverEnabled"), false);
        this.ckDserverEnabled.setBackground(rdmColor.getColorPanelBackground());
        ckDserverEnabled.setMnemonic(nlsBundle.getMessage("Connections_ckDserverEnabled_Mnemonic").charAt(0));
        jpServerEnabled.add(ckDserverEnabled, gc);
        return(jpServerEnabled);
    } 

    private final JPanel createSysInfoPanel(){
    	JPanel jp = new JPanel(new GridBagLayout());
        this.ipDserverIp = new IPAddressTextField();
        this.ipSubnetMask= new IPAddressTextField();
        this.tfDserverName= new JTextField();
        this.ntfHttpPort = new NumericTextField(5, true);

        jp.setBorder(BorderFactory.createTitledBorder(nlsBundle.getMessage("Connections_ServerIdentification")));
        jp.setBackground(rdmColor.getColorPanelBackground());
        // Create and place the labels
        JLabel lbDserverName = new JLabel(nlsBundle.getMessage("Connections_lbDserverName"));
        // Kept as a field rather than a local because displaySettings changes its tooltip
        // depending on whether the row is the master.
        this.lbDserverIp   = new JLabel(nlsBundle.getMessage("Connections_lbIP"));
        JLabel lbSubnetMask = new JLabel(nlsBundle.getMessage("Connections_lbSubnetMask"));
        JLabel lbHttpPort = new JLabel(nlsBundle.getMessage("Connections_lbHttpPort"));

        lbDserverName.setDisplayedMnemonic(nlsBundle.getMessage("Connections_lbDserverName_Mnemonic").charAt(0));
        lbDserverIp.setDisplayedMnemonic(nlsBundle.getMessage("Connections_lbIP_Mnemonic").charAt(0));
        lbSubnetMask.setDisplayedMnemonic(nlsBundle.getMessage("Connections_lbSubnetMask_Mnemonic").charAt(0));
        lbHttpPort.setDisplayedMnemonic(nlsBundle.getMessage("Connections_lbHttpPort_Mnemonic").charAt(0));

        
        // Labels and components are paired by index, so both arrays must keep the same order.
        LayoutTools.addLabelComponentRows(
                new JLabel[]{lbDserverName, lbDserverIp, lbSubnetMask, lbHttpPort},
                new JComponent[]{tfDserverName, ipDserverIp, ipSubnetMask, ntfHttpPort},
                jp);
        return jp;
    }
    
    /*
     * Create the set of buttons that will be in the dialog
     */
    private final JPanel createButtonPanel(){

        JPanel p=   new JPanel();
        jbuttonAddServer= new JButton(nlsBundle.getMessage("Connections_pbAdd"));
        jbuttonAddServer.setMnemonic(nlsBundle.getMessage("Connections_pbAdd_Mnemonic").charAt(0));
        // These action command strings are the ones actionPerformed matches.
        jbuttonAddServer.setActionCommand("pbAdd");
        jbuttonAddServer.addActionListener(this);
        
        jbuttonDeleteServer= new JButton(nlsBundle.getMessage("Connections_pbDelete"));
        jbuttonDeleteServer.setMnemonic(nlsBundle.getMessage("Connections_pbDelete_Mnemonic").charAt(0));
        jbuttonDeleteServer.setActionCommand("pbDelete");
        jbuttonDeleteServer.addActionListener(this);
        // Delete stays disabled until displaySettings shows a non-master row.
        jbuttonDeleteServer.setEnabled(false);       
                
        p.setLayout(new FlowLayout(FlowLayout.RIGHT));
        p.add(jbuttonAddServer);
        p.add(jbuttonDeleteServer);
        p.setBackground(rdmColor.getColorPanelBackground());
        return(p);
    }

    /**
     * Inverse of displaySettings: writes the current field values into the given row. The enable
     * checkbox is stored inverted, as the disabled flag.
     */
    protected void updateSettings(DserverTableRow dserver){
        dserver.setName(tfDserverName.getText());
        dserver.setIp(ipDserverIp.getText());

        dserver.setSubnetMask(ipSubnetMask.getText());
        dserver.setHttpPortNumber(ntfHttpPort.getLong());
        dserver.setServerDisabled(!ckDserverEnabled.isSelected());
    }


    protected void displaySettings(DserverTableRow dserver) {
        this.dserverCurrent = dserver;
        // Re-enables the details, which setupPageData turns off.
        LayoutTools.setEnabled(jpDetails, true);
        tfDserverName.setText(dserver.getName());
        ipDserverIp.setText(dserver.getIp());
        ipSubnetMask.setText(dserver.getSubnetMask());
        ntfHttpPort.setLong(dserver.getHttpPortNumber());
        ckDserverEnabled.setSelected(!dserver.getServerDisabled());

        // The master row cannot be deleted or disabled, but its IP stays editable and both
        // tooltips are cleared.
        if (dserver.getIsMaster()) {
   			jbuttonDeleteServer.setEnabled(false);
			ckDserverEnabled.setEnabled(false);
			ckDserverEnabled.setToolTipText(null);
			LayoutTools.setEnabled(ipDserverIp, true);
			lbDserverIp.setToolTipText(null);
        }else{
        	jbuttonDeleteServer.setEnabled(true);
        	// IP for this dserver can not be changed
			LayoutTools.setEnabled(ipDserverIp, false);
			lbDserverIp.setToolTipText(nlsBundle.getMessage("Connections_tipConfigureRDS"));
			// Setup the enabled checkbox
			if (dserver.getVersionMatch()) {
				ckDserverEnabled.setEnabled(true);
				ckDserverEnabled.setToolTipText(null);
			}else{
				ckDserverEnabled.setEnabled(false);
				//Show message
				String tip=    nlsBundle.getMessage("Connections_tipVersionMismatch");
				String remoteVersion = RdmUtil.translateVersionToMarketString(new RdmVersion(dserver.getVersion()));
				String currentVersion = RdmUtil.translateVersionToMarketString(RDMConstants.rdmVersionThisCodebase);
				tip = RdmUtil.substituteSubstring(tip, "%remoteversion%",remoteVersion);
				tip = RdmUtil.substituteSubstring(tip, "%currentversion%",currentVersion);
				ckDserverEnabled.setToolTipText(tip);
			}
        }
    }
    
    public void actionPerformed(ActionEvent ae) {
        String command = ae.getActionCommand();
        if (command.equals("pbAdd")) {
            doAddButton();
        }else if (command.equals("pbDelete")){
            doDeleteButton();
        }else{
            // Any other command is only logged and changes nothing.
            RdmDebug.debug("DserverConnectionsPanel - Unhandled action:"+ae.getActionCommand());
        }
    }


    protected void doAddButton(){
        	// The add dialog opens only when the main panel's storeSettings returns true, so
        	// current edits are stored before a server is added.
        	if (dataManager.mainPanel.storeSettings()){
	            DserverAddDserverDialog dialog = new DserverAddDserverDialog(dataManager);
	            dialog.setLocationRelativeTo(this);
	            dialog.show();
    	}
    }

    protected void doDeleteButton(){
        int result = JOptionPane.showConfirmDialog(this,
                nlsBundle.getMessage("Connections_lbConfirmDelete"),
                nlsBundle.getMessage("Connections_lbConfirm"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        // Only an explicit Yes deletes; No or closing the dialog leaves dserverCurrent untouched.
        if (result == JOptionPane.YES_OPTION){
        	dataManager.deleteDserver(dserverCurrent); 
        }
    }

    /**
     * Setup the panel
     */
    public void setupPageData() {
        // Showing a blank row clears every field; the next two lines then override the enabling
        // that displaySettings applied, leaving the page inert until a real row is shown.
        this.displaySettings(new DserverTableRow());
        LayoutTools.setEnabled(jpDetails, false);
        jbuttonDeleteServer.setEnabled(false);
    }
    
    /*
     * Checks the HTTP port range and that the port number is not the same as the port for mtftp
     */
    public Object isValidationOK()
    {
    	// Returns null when valid, otherwise the first failing message. Checks run in order:
    	// master port range 1024–65535, then a clash with the MTFTP port, then non-master range
    	// 80–65535. For example, a master on 8080 with MTFTP on 8080 passes the first check and
    	// fails the second; a master on port 80 fails the first, while a non-master on 80 passes.
    	String message = null;
    	if (dserverCurrent.getIsMaster() && outOfRangeCheck(ntfHttpPort.getLong(), 1024, 65535))
    	{
    		message = nlsBundle.getMessage("Invalid_msgMasterHttpPort");
    	}else if (dataManager.mainPanel.multicastPanel.ntfMtftpPort.getLong() == ntfHttpPort.getLong())
    	{
    		message = nlsBundle.getMessage("Invalid_msgSamePorts");
    	}else if (!dserverCurrent.getIsMaster() && outOfRangeCheck(ntfHttpPort.getLong(), 80, 65535))
    	{
    		message = nlsBundle.getMessage("Invalid_msgRemoteHttpPort");
    	}
    	return message;	
    }
    
    public boolean outOfRangeCheck(long value, long min, long max)
    {
    	boolean outOfRange = false;
    	// Both bounds are inclusive: with max 65535, the value 65535 gives false and 65536 gives
    	// true.
    	if (value < min || value > max)
    	{
    		outOfRange = true;
    	}
    	return outOfRange;
    }
    
    /**
     * Compares the row's stored IP and port with what the fields now hold; either difference makes
     * the change restartable. For example, an equal IP with a stored port of 80 against a field
     * value of 8080 returns true.
     */
    public boolean isRestartableChange(DserverTableRow dserver) {
    	boolean restartableChange = false;
    	if (!dserver.getIp().equals(this.ipDserverIp.getText()))
    	{
    		restartableChange = true;
    	}else if (dserver.getHttpPortNumber() != this.ntfHttpPort.getLong())
    	{
    		restartableChange = true;
    	}
    	return restartableChange;
    }
	/**
	 * This is the main constructor. 
	 */
	public DserverConnectionsPanel(DserverDataManager dm) {
		super(dm.templateManager);
		this.dataManager=dm;
		// Built before setupPanel because every panel builder reads its background color.
		this.rdmColor  = new RdmColor(containingFrame.getTaskActivator().getMainConsole().getWindowAttributes());
		setupPanel();
	}	
    
}
