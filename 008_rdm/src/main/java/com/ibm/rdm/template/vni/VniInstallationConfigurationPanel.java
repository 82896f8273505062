/*
 * Builds a wizard page where the user picks an installation method (http, ftp or nfs), names the
 * server and directory holding the installation source, and may give a port and credentials. The
 * constructor loads six saved parameters from vniDataManager into the init fields and calls
 * buildPanel. It then enables or disables the port and credential widgets for the selected method,
 * and itemStateChanged redoes that when the combo changes. isValidationOK checks the inputs in a
 * fixed order and returns the first localized error message, or null when all pass.
 * updateDataObject writes the values back under the same parameter keys.
 */
package com.ibm.rdm.template.vni;

import com.ibm.rdm.InvalidIpException;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.template.base.ParamValidator;
import com.ibm.rdm.uicontrols.LimitedInputBoundedPasswordField;
import com.ibm.rdm.uicontrols.NumericTextField;
import com.ibm.rdm.uicontrols.TitledBorder2;
import com.tivoli.twg.log.TWGRas;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Implements ItemListener only to react to the method combo box, on which it registers itself in
 * buildMethodPanel.
 */
public class VniInstallationConfigurationPanel extends VniBasePanel implements ItemListener {

	/**
	 * These three strings are the combo items; http and ftp turn the port and credential widgets
	 * on, and any other value turns them off.
	 */
	public static final String							HTTP_METHOD = "http";
	public static final String							FTP_METHOD = "ftp";
	public static final String							NFS_METHOD = "nfs";
	
	private JComboBox									methodJComboBox;
	private JTextField									serverNameJTextField;
	private JTextField									vmwareDirectoryJTextField;
	private NumericTextField							serverPortNumericTextField;
	private JTextField									userNameJTextField;
	private LimitedInputBoundedPasswordField			passwordLIBPF;
	private LimitedInputBoundedPasswordField			passwordConfirmLIBPF;
	
	/**
	 * Set to true at the end of buildMainPartOfThePanel and back to false by resetFields.
	 */
	private boolean										pageFinishedBeingBuilt;
	
	private final int									PORT_WIDTH = 50;
	private final int									WIDTH_OF_METHOD_JCOMBOBOX = 90;
	
	/**
	 * These four labels are kept as fields, unlike the server name and directory labels, because
	 * enableFieldsBasedOnMethodValue greys them out together with their inputs.
	 */
	private JLabel										serverPortJLabel;
	private JLabel										userNameJLabel;
	private JLabel										passwordJLabel;
	private JLabel										passwordConfirmJLabel;
	
	/**
	 * Values read from vniDataManager in the constructor; the builders seed the widgets from them,
	 * and isValidationOK compares the server name against initServerName. Any may be null, which
	 * the builders turn into empty text.
	 */
	private String										initMethod;
	private String										initServerName;
	private String										initVMwareDirectory;
	private String										initServerPort;
	private String										initUserName;
	private String										initPassword;
	

	/**
	 * Stacks the three sub-panels in one column: the method row, the source location box and the
	 * credentials box, each box with a localized TitledBorder2. The init fields must already be
	 * loaded, since the builders read them.
	 */
	protected JPanel buildMainPartOfThePanel() {

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());
		mainPanel.setBackground(tm.panelBackgroundColor);
		
		JPanel methodPanel = buildMethodPanel();
		
		JPanel sourceFileInfoPanel = buildInstallationSourceFileInfoPanel();
		sourceFileInfoPanel.setBorder(new TitledBorder2(tm.nlsBundle.getMessage("VNI_Installation_Configuration_Installation_Source_File_Location_Title_Border"), tm.generalTextFont, tm.textColor, tm.textDisabledColor, tm.enabledBorder, tm.disabledBorder, sourceFileInfoPanel));
		
		JPanel serverInfoPanel = buildInstallationServerInfoPanel();
		serverInfoPanel.setBorder(new TitledBorder2(tm.nlsBundle.getMessage("VNI_Installation_Configuration_Installation_Source_Server_Authentication_Title_Border"), tm.generalTextFont, tm.textColor, tm.textDisabledColor, tm.enabledBorder, tm.disabledBorder, serverInfoPanel));

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = 1;
		// Starting at -1 lets every placement begin with an increment, so the first cell is (0,0).
		gridBagConstraints.gridx = -1;
		gridBagConstraints.gridy = -1;

		gridBagConstraints.gridx++;
		gridBagConstraints.gridy++;
		gridBagConstraints.insets = new Insets(0, 0, 15, 0); // TLBR
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0;
		// resize grids horizontally - the preferred height is used
		mainPanel.add(methodPanel, gridBagConstraints);
		
		gridBagConstraints.gridy++;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0); // TLBR
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0;
		// resize grids in both horizontally and vertically
		mainPanel.add(sourceFileInfoPanel, gridBagConstraints);
		
		gridBagConstraints.gridy++;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		// The 25-pixel top inset separates the credentials box from the source box. With weighty
		// 1.0 here and 0 on the rows above, all spare height goes to this last cell, and fill
		// HORIZONTAL with a NORTHWEST anchor keeps the box at its preferred height at the top of
		// that cell.
		gridBagConstraints.insets = new Insets(25, 0, 5, 0); // TLBR
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		// allocate any extra space into this grid cell
		mainPanel.add(serverInfoPanel, gridBagConstraints);
		
		pageFinishedBeingBuilt = true;
		return mainPanel;
	}
	
	
	/**
	 * Builds the one-row panel holding the method label and the combo box.
	 */
	private final JPanel buildMethodPanel() {
		
		if (TWGRas.isTraceRDM)
			RdmDebug.entry("VniInstallationConfigurationPanel.buildMethodPanel()");

		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		p.setBackground(tm.panelBackgroundColor);
		
		JLabel methodJLabel = new JLabel(tm.nlsBundle.getMessage("VNI_Installation_Configuration_Method")); 
		methodJLabel.setFont(tm.generalTextFont);
		methodJLabel.setBackground(tm.panelBackgroundColor);
		methodJLabel.setForeground(tm.textColor);
		// The mnemonic is the first character of a localized string, so that string must not be
		// empty or toCharArray()[0] throws ArrayIndexOutOfBoundsException; the same holds for
		// every mnemonic and focus accelerator below.
		methodJLabel.setDisplayedMnemonic(tm.nlsBundle.getMessage("VNI_Installation_Configuration_Method_Mnemonic").toCharArray()[0]);

		methodJComboBox = new JComboBox();
		methodJComboBox.setFont(tm.generalTextFont);
		methodJComboBox.setBackground(tm.textInputAreaBackgroundColor);
		methodJComboBox.setForeground(tm.textColor);
		// Width is fixed at 90 while the combo keeps its own preferred height.
		methodJComboBox.setPreferredSize(new Dimension(WIDTH_OF_METHOD_JCOMBOBOX, methodJComboBox.getPreferredSize().height));

		methodJComboBox.addItem(HTTP_METHOD);
		methodJComboBox.addItem(FTP_METHOD);
		methodJComboBox.addItem(NFS_METHOD);
		// The selection is made before the listener is added, so it fires no itemStateChanged. The
		// constructor instead calls enableFieldsBasedOnMethodValue once the whole page exists, and
		// it has to wait that long because that method touches widgets made by the other two
		// builders.
		methodJComboBox.setSelectedItem(initMethod);
		methodJComboBox.addItemListener(this);
		
		methodJLabel.setLabelFor(methodJComboBox);

		// add the components to the panel
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridx = -1;
		gridBagConstraints.gridy = -1;

		gridBagConstraints.gridx++;
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(0, 5, 0, 15); // TLBR
		p.add(methodJLabel, gridBagConstraints);
	
		gridBagConstraints.gridx++;
		// fill NONE keeps the combo at its 90-pixel preferred width. weightx 1.0 gives this cell
		// the spare width, to the right of a 300-pixel inset.
		gridBagConstraints.insets = new Insets(0, 0, 0, 300); // TLBR
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		p.add(methodJComboBox, gridBagConstraints);
		
		if (TWGRas.isTraceRDM)
			RdmDebug.exit(new StringBuffer("VniInstallationConfigurationPanel.buildMethodPanel(), value returned = '").append(p).append('\'').toString());

		return p;
	}
	

	/**
	 * Builds the source location box, with server name, directory and port as label and field rows
	 * in a two-column grid.
	 */
	private final JPanel buildInstallationSourceFileInfoPanel() {
		
		if (TWGRas.isTraceRDM)
			RdmDebug.entry("VniInstallationConfigurationPanel.buildInstallationSourceFileInfoPanel()");

		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		p.setBackground(tm.panelBackgroundColor);
		
		JLabel serverNameJLabel = new JLabel(tm.nlsBundle.getMessage("VNI_Installation_Configuration_Server_Name")); 
		serverNameJLabel.setFont(tm.generalTextFont);
		serverNameJLabel.setBackground(tm.panelBackgroundColor);
		serverNameJLabel.setForeground(tm.textColor);
		serverNameJLabel.setDisplayedMnemonic(tm.nlsBundle.getMessage("VNI_Installation_Configuration_Server_Name_Mnemonic").toCharArray()[0]);

		// A null initial value becomes empty text, here and in every other text field.
		serverNameJTextField = new JTextField(initServerName == null ? "" : initServerName);
		serverNameJTextField.setBackground(tm.textInputAreaBackgroundColor);
		serverNameJTextField.setForeground(tm.textColor);
		serverNameJTextField.setFont(tm.generalTextFont);
		serverNameJTextField.setFocusAccelerator(tm.nlsBundle.getMessage("VNI_Installation_Configuration_Server_Name_Mnemonic").toCharArray()[0]);
		serverNameJTextField.setToolTipText(tm.nlsBundle.getMessage("VNI_Installation_Configuration_Server_Name_Tool_Tip_Text"));	
		
		JLabel vmwareDirectoryJLabel = new JLabel(tm.nlsBundle.getMessage("VNI_Installation_Configuration_VMware_Directory")); 
		vmwareDirectoryJLabel.setFont(tm.generalTextFont);
		vmwareDirectoryJLabel.setBackground(tm.panelBackgroundColor);
		vmwareDirectoryJLabel.setForeground(tm.textColor);
		vmwareDirectoryJLabel.setDisplayedMnemonic(tm.nlsBundle.getMessage("VNI_Installation_Configuration_VMware_Directory_Mnemonic").toCharArray()[0]);

		vmwareDirectoryJTextField = new JTextField(initVMwareDirectory == null ? "" : initVMwareDirectory);
		vmwareDirectoryJTextField.setBackground(tm.textInputAreaBackgroundColor);
		vmwareDirectoryJTextField.setForeground(tm.textColor);
		vmwareDirectoryJTextField.setFont(tm.generalTextFont);
		vmwareDirectoryJTextField.setFocusAccelerator(tm.nlsBundle.getMessage("VNI_Installation_Configuration_VMware_Directory_Mnemonic").toCharArray()[0]);
		vmwareDirectoryJTextField.setToolTipText(tm.nlsBundle.getMessage("VNI_Installation_Configuration_VMware_Directory_Tool_Tip_Text"));	
		
		serverPortJLabel = new JLabel(tm.nlsBundle.getMessage("VNI_Installation_Configuration_Server_Port")); 
		serverPortJLabel.setFont(tm.generalTextFont);
		serverPortJLabel.setBackground(tm.panelBackgroundColor);
		serverPortJLabel.setForeground(tm.textColor);
		serverPortJLabel.setDisplayedMnemonic(tm.nlsBundle.getMessage("VNI_Installation_Configuration_Server_Port_Mnemonic").toCharArray()[0]);
		
		// The port field is capped at 5 characters and takes no decimal point. The longest entry,
		// such as 99999, still parses and is then rejected by the 0xFFFF (65535) limit in
		// validate_Server_Port.
		serverPortNumericTextField = new NumericTextField(4);
		serverPortNumericTextField.setText(initServerPort == null ? "" : initServerPort);
		serverPortNumericTextField.setBackground(tm.textInputAreaBackgroundColor);
		serverPortNumericTextField.setForeground(tm.textColor);
		serverPortNumericTextField.setFont(tm.generalTextFont);
		serverPortNumericTextField.setMaxLength(5);
		serverPortNumericTextField.setFocusAccelerator(tm.nlsBundle.getMessage("VNI_Installation_Configuration_Server_Port_Mnemonic").toCharArray()[0]);
		serverPortNumericTextField.setAcceptDecimalPoint(false);
		
		// add the components to the panel
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridx = -1;
		gridBagConstraints.gridy = -1;

		gridBagConstraints.gridx++;
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 0.0;
		gridBagConstraints.insets = new Insets(0, 5, 0, 5); // TLBR
		p.add(serverNameJLabel, gridBagConstraints);
	
		gridBagConstraints.gridx++;
		gridBagConstraints.insets = new Insets(0, 0, 0, 5); // TLBR
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.0;
		p.add(serverNameJTextField, gridBagConstraints);

		
		// Each new row resets gridx to 0 and moves gridy down by one.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 0.0;
		gridBagConstraints.insets = new Insets(5, 5, 0, 5); // TLBR
		p.add(vmwareDirectoryJLabel, gridBagConstraints);
	
		gridBagConstraints.gridx++;
		gridBagConstraints.insets = new Insets(5, 0, 0, 5); // TLBR
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.0;
		p.add(vmwareDirectoryJTextField, gridBagConstraints);

		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 0.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5); // TLBR
		p.add(serverPortJLabel, gridBagConstraints);
	
		gridBagConstraints.gridx++;
		gridBagConstraints.insets = new Insets(5, 0, 5, 5); // TLBR
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		// fill NONE keeps the short port field at its preferred width instead of stretching it
		// across the column. weighty 1.0 on this last row sends spare height below the rows.
		gridBagConstraints.fill = GridBagConstraints.NONE;
		p.add(serverPortNumericTextField, gridBagConstraints);
		
		if (TWGRas.isTraceRDM)
			RdmDebug.exit(new StringBuffer("VniInstallationConfigurationPanel.buildInstallationSourceFileInfoPanel(), value returned = '").append(p).append('\'').toString());

		return p;
	}
	

	/**
	 * Builds the credentials box with user name, password and confirmation rows, laid out like the
	 * source box.
	 */
	private final JPanel buildInstallationServerInfoPanel() {
		
		if (TWGRas.isTraceRDM)
			RdmDebug.entry("VniInstallationConfigurationPanel.buildInstallationServerInfoPanel()");

		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		p.setBackground(tm.panelBackgroundColor);
		
		userNameJLabel = new JLabel(tm.nlsBundle.getMessage("VNI_Installation_Configuration_User_Name")); 
		userNameJLabel.setFont(tm.generalTextFont);
		userNameJLabel.setBackground(tm.panelBackgroundColor);
		userNameJLabel.setForeground(tm.textColor);
		userNameJLabel.setDisplayedMnemonic(tm.nlsBundle.getMessage("VNI_Installation_Configuration_User_Name_Mnemonic").toCharArray()[0]);

		userNameJTextField = new JTextField(initUserName == null ? "" : initUserName);
		userNameJTextField.setBackground(tm.textInputAreaBackgroundColor);
		userNameJTextField.setForeground(tm.textColor);
		userNameJTextField.setFont(tm.generalTextFont);
		userNameJTextField.setFocusAccelerator(tm.nlsBundle.getMessage("VNI_Installation_Configuration_User_Name_Mnemonic").toCharArray()[0]);
		userNameJTextField.setToolTipText(tm.nlsBundle.getMessage("VNI_Installation_Configuration_User_Name_Tool_Tip_Text"));	
		
		passwordJLabel = new JLabel(tm.nlsBundle.getMessage("VNI_Installation_Configuration_Password")); 
		passwordJLabel.setFont(tm.generalTextFont);
		passwordJLabel.setBackground(tm.panelBackgroundColor);
		passwordJLabel.setForeground(tm.textColor);
		passwordJLabel.setDisplayedMnemonic(tm.nlsBundle.getMessage("VNI_Installation_Configuration_Password_Mnemonic").toCharArray()[0]);

		passwordLIBPF = new LimitedInputBoundedPasswordField();
		passwordLIBPF.setText(initPassword == null ? "" : initPassword);
		passwordLIBPF.setBackground(tm.textInputAreaBackgroundColor);
		passwordLIBPF.setForeground(tm.textColor);
		passwordLIBPF.setFont(tm.generalTextFont);
		passwordLIBPF.setFocusAccelerator(tm.nlsBundle.getMessage("VNI_Installation_Configuration_Password_Mnemonic").toCharArray()[0]);
		passwordLIBPF.setToolTipText(tm.nlsBundle.getMessage("VNI_Installation_Configuration_Password_Tool_Tip_Text"));	
		
		passwordConfirmJLabel = new JLabel(tm.nlsBundle.getMessage("VNI_Installation_Configuration_Password_Confirm")); 
		passwordConfirmJLabel.setFont(tm.generalTextFont);
		passwordConfirmJLabel.setBackground(tm.panelBackgroundColor);
		passwordConfirmJLabel.setForeground(tm.textColor);
		passwordConfirmJLabel.setDisplayedMnemonic(tm.nlsBundle.getMessage("VNI_Installation_Configuration_Password_Confirm_Mnemonic").toCharArray()[0]);

		passwordConfirmLIBPF = new LimitedInputBoundedPasswordField();
		// Both password fields start with the same saved password, so a page reopened with a
		// stored password passes the confirmation check without retyping.
		passwordConfirmLIBPF.setText(initPassword == null ? "" : initPassword);
		passwordConfirmLIBPF.setBackground(tm.textInputAreaBackgroundColor);
		passwordConfirmLIBPF.setForeground(tm.textColor);
		passwordConfirmLIBPF.setFont(tm.generalTextFont);
		passwordConfirmLIBPF.setFocusAccelerator(tm.nlsBundle.getMessage("VNI_Installation_Configuration_Password_Confirm_Mnemonic").toCharArray()[0]);
		passwordConfirmLIBPF.setToolTipText(tm.nlsBundle.getMessage("VNI_Installation_Configuration_Password_Confirm_Tool_Tip_Text"));	
		
		// add the components to the panel
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridx = -1;
		gridBagConstraints.gridy = -1;

		gridBagConstraints.gridx++;
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 0.0;
		gridBagConstraints.insets = new Insets(0, 5, 0, 5); // TLBR
		p.add(userNameJLabel, gridBagConstraints);
	
		gridBagConstraints.gridx++;
		gridBagConstraints.insets = new Insets(0, 0, 0, 5); // TLBR
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.0;
		p.add(userNameJTextField, gridBagConstraints);

		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 0.0;
		gridBagConstraints.insets = new Insets(10, 5, 0, 5); // TLBR
		p.add(passwordJLabel, gridBagConstraints);
	
		gridBagConstraints.gridx++;
		gridBagConstraints.insets = new Insets(10, 0, 0, 5); // TLBR
		gridBagConstraints.weightx = 1.0;
		p.add(passwordLIBPF, gridBagConstraints);

		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 0.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5); // TLBR
		p.add(passwordConfirmJLabel, gridBagConstraints);
	
		gridBagConstraints.gridx++;
		gridBagConstraints.insets = new Insets(5, 0, 5, 5); // TLBR
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		p.add(passwordConfirmLIBPF, gridBagConstraints);
		
		if (TWGRas.isTraceRDM)
			RdmDebug.exit(new StringBuffer("VniInstallationConfigurationPanel.buildInstallationServerInfoPanel(), value returned = '").append(p).append('\'').toString());

		return p;
	}
	

    /**
     * Enables the port and credential widgets and their labels for http or ftp and disables them
     * for anything else, such as nfs. This matters beyond looks: disabled fields make the getters
     * return null and make isValidationOK skip their checks. value must not be null, since
     * compareTo is called on it.
     */
    private final void enableFieldsBasedOnMethodValue(String value) {
        
        boolean b = false;
        
        if (value.compareTo(HTTP_METHOD)==0 || value.compareTo(FTP_METHOD)==0)
        	b = true;
        
        serverPortJLabel.setEnabled(b);
		serverPortNumericTextField.setEnabled(b);
        
		userNameJLabel.setEnabled(b);
		userNameJTextField.setEnabled(b);
        
        passwordJLabel.setEnabled(b);
		passwordLIBPF.setEnabled(b);
        
        passwordConfirmJLabel.setEnabled(b);
		passwordConfirmLIBPF.setEnabled(b);
    }
    
    
	/**
	 * A JComboBox fires one event for the deselected item and one for the newly selected item.
	 * Both calls read the current selection, so the second only sets the same state again.
	 */
	public void itemStateChanged(ItemEvent ie) {
        if (ie.getItemSelectable() == methodJComboBox) {
            enableFieldsBasedOnMethodValue(getInstallationMethod());
        }
    }
	
	
	/**
	 * The cast holds because only the three String constants are ever added to the combo.
	 */
	public String getInstallationMethod() {
		return (String)methodJComboBox.getSelectedItem();
	}
	
	
	public String getServerName() {
		return serverNameJTextField.getText();
	}
	
	
	/**
	 * The result always begins with a slash: "vmware" becomes "/vmware", "/vmware" is unchanged,
	 * and an empty field becomes "/".
	 */
	public String getVMwareDirectory() {
		String s = vmwareDirectoryJTextField.getText();
		if (s == null)
			s = "/";
		else if (!s.startsWith("/"))
			s = new StringBuffer("/").append(s).toString();
		return s;
	}
	
	
	/**
	 * Returns null instead of the text when the field is disabled, meaning the method is neither
	 * http nor ftp. The same rule holds for the user name and both password getters below.
	 */
	public String getServerPort() {
		return serverPortNumericTextField.isEnabled()? serverPortNumericTextField.getText() : null;
	}
	

	public String getUserName() {
		return userNameJTextField.isEnabled()? userNameJTextField.getText() : null;
	}
	

	public String getPassword() {
		// The password field gives a char array, which is turned into a String here.
		return passwordLIBPF.isEnabled()? new String(passwordLIBPF.getPassword()) : null;
	}
	
	
	public String getPasswordConfirm() {
		return passwordConfirmLIBPF.isEnabled()? new String(passwordConfirmLIBPF.getPassword()) : null;
	}
	
	
	/**
	 * Accepts s when RdmUtil.ipStringToIntArray parses it as an IP address without throwing
	 * InvalidIpException; otherwise ParamValidator.validate_Fully_Qualified_TCPIP_Domain_Name
	 * decides. The parsed array is discarded, and only the absence of an exception counts.
	 */
	public static boolean validate_Server_Name(final String s) {
		
		if (TWGRas.isTraceRDM)
			RdmDebug.entry(new StringBuffer("VniInstallationConfigurationPanel.validate_Server_Name(String), s = '").append(s).append('\'').toString());

		boolean b = true;
		
		// Accept either a numeric IP address or a fully qualified domain name
		
		// Test if the host name is entered as an IP address
		boolean b2;
		try {
			RdmUtil.ipStringToIntArray(s);
			b2 = true;
		}
		catch (InvalidIpException iie) {
			b2 = false;
		}

		if (!b2)
			if (!ParamValidator.validate_Fully_Qualified_TCPIP_Domain_Name(s))
				b = false;
		
		if (TWGRas.isTraceRDM)
			RdmDebug.exit(new StringBuffer("VniInstallationConfigurationPanel.validate_Server_Name(String), value returned = '").append(b).append('\'').toString());
				
		return b;
	}
	
	
	/**
	 * Valid only when non-empty, at most 256 characters long and starting with "/"; for example
	 * "/" passes and "images" fails. isValidationOK passes it the result of getVMwareDirectory,
	 * which has already added the slash.
	 */
	public static boolean validate_VMware_Directory(final String s) {

		if (TWGRas.isTraceRDM)
			RdmDebug.entry(new StringBuffer("VniInstallationConfigurationPanel.validate_VMware_Directory(String), s = '").append(s).append('\'').toString());

		boolean b = true;
		if (s==null || s.length()==0)
			b = false;
		else if (s.length()>256)
			b = false;
		else if (!s.startsWith("/"))
			b = false;
		
		if (TWGRas.isTraceRDM)
			RdmDebug.exit(new StringBuffer("VniInstallationConfigurationPanel.validate_VMware_Directory(String), value returned = '").append(b).append('\'').toString());
				
		return b;
	}

	
	/**
	 * Null or empty counts as valid, so the port is optional. Otherwise the text must parse as an
	 * int in 0..65535: "8080" passes, "70000" fails on range and "80a" fails with
	 * NumberFormatException.
	 */
	public static boolean validate_Server_Port(final String s) {

		if (TWGRas.isTraceRDM)
			RdmDebug.entry(new StringBuffer("VniInstallationConfigurationPanel.validate_Server_Port(String), s = '").append(s).append('\'').toString());

		boolean b = true;
		
		if (s==null || s.length()==0)
			;
		else {
			try {
				int port = Integer.parseInt(s);
				if (port<0 || port>0xFFFF)
					b = false;
			}
			catch (NumberFormatException nfe) {
				b = false;
			}
		}
		
		if (TWGRas.isTraceRDM)
			RdmDebug.exit(new StringBuffer("VniInstallationConfigurationPanel.validate_Server_Port(String), value returned = '").append(b).append('\'').toString());

		return b;
	}
	
	
	/**
	 * Null or empty is valid; otherwise the name may have at most 64 characters, so 65 fails.
	 * Whether a user name is required at all is decided in isValidationOK, not here.
	 */
	public static boolean validate_Username(final String s) {

		boolean b = true;
		
		if (s==null || s.length()==0)
			;
		else if (s.length()>64)
			b = false;
		return b;
	}
	
	
	/**
	 * Uses the same rule as validate_Username: null or empty passes, and more than 64 characters
	 * fails.
	 */
	public static boolean validate_Password(final String s) {

		boolean b = true;
		
		if (s==null || s.length()==0)
			;
		else if (s.length()>64)
			b = false;
		return b;
	}
	
	
	/**
	 * Returns null when every check passes, otherwise the localized message of the first check
	 * that fails, since each later step runs only while returnValue is still null. The order is
	 * server name, directory, port, user name and password pairing, user name length, then
	 * password length and confirmation.
	 */
	public Object isValidationOK() {
		
		if (TWGRas.isTraceRDM)
			RdmDebug.entry("VniInstallationConfigurationPanel.isValidationOK()");

        String returnValue = null;
        
        if (!validate_Server_Name(getServerName())) {
        	// an invalid value is only reported for a task instance or when it differs from the initial value
        	if (tm.vniDataManager.isTaskInstance() || !getServerName().equals(initServerName == null ? "" : initServerName))
        		returnValue = tm.nlsBundle.getMessage("VNI_Installation_Configuration_Server_Name_Invalid");
        }
        
        // Checks the slash-prefixed directory from getVMwareDirectory, so a missing leading slash
        // alone never fails here.
        if (returnValue==null && !validate_VMware_Directory(getVMwareDirectory()))
        	if (tm.vniDataManager.isTaskInstance() || (getVMwareDirectory().compareTo(initServerName)!=0))
        		returnValue = tm.nlsBundle.getMessage("VNI_Installation_Configuration_VMware_Directory_Invalid");

        if (returnValue==null) {
	        // The port is checked only while its field is enabled, that is for http or ftp.
	        if (serverPortNumericTextField.isEnabled() && !validate_Server_Port(getServerPort()))
	        	returnValue = tm.nlsBundle.getMessage("VNI_Installation_Configuration_Server_Port_Invalid");
        }
        
        if (returnValue==null) {
    		if (userNameJTextField.isEnabled()) {
    			// Emptiness is worked out once so that the ftp rule and the pairing rule below
    			// share it.
    			boolean isUserNameNullOrEmpty = false, isPasswordNullOrEmpty = false;
    			if (getUserName()==null || getUserName().length()==0)
    				isUserNameNullOrEmpty = true;
    			if (getPassword()==null || getPassword().length()==0)
    				isPasswordNullOrEmpty = true;
	            // ftp needs both values, so ftp with an empty user name or password fails here
	            // before the pairing rule is reached.
	            if (getInstallationMethod().compareTo(FTP_METHOD)==0) {
	                if (isUserNameNullOrEmpty || isPasswordNullOrEmpty)
			        	returnValue = tm.nlsBundle.getMessage("VNI_Installation_Configuration_FTP_User_Name_Password_Invalid");
	            }
                // whatever the method, if either of the username or password is not null/empty but the other is *then* we should throw an error
                if (returnValue==null) {
                	if ((!isUserNameNullOrEmpty && isPasswordNullOrEmpty) || (isUserNameNullOrEmpty && !isPasswordNullOrEmpty))
			        	returnValue = tm.nlsBundle.getMessage("VNI_Installation_Configuration_User_Name_Password_Invalid");
                }
    		}
    			
			// Reached only when the pairing rules passed, so the user name and password are now
			// both empty or both set.
			if (returnValue==null && userNameJTextField.isEnabled()) {
		        if (!validate_Username(getUserName()))
		        	returnValue = tm.nlsBundle.getMessage("VNI_Installation_Configuration_User_Name_Invalid");
		        else {
		            if (validate_Password(getPassword())) {
		                // The confirmation must equal the password exactly; for example "abc"
		                // against "abC" fails. When neither field was typed into, both are empty
		                // strings and they match.
		                if (getPasswordConfirm()==null || getPasswordConfirm().compareTo(getPassword())!=0)
		                	returnValue = tm.nlsBundle.getMessage("VNI_Installation_Configuration_Password_Does_Not_Match_Confirm");
		            }
		            else
	                	returnValue = tm.nlsBundle.getMessage("VNI_Installation_Configuration_Password_Invalid");
		
		            // Both password fields are cleared only after a password length or
		            // confirmation failure, so the user must retype both. User name errors and the
		            // pairing errors above leave the fields as typed.
		            if (returnValue != null) {
		            	passwordLIBPF.setText("");		// remove any text from the password field
		            	passwordConfirmLIBPF.setText("");		// remove any text from the password confirmation field
		            }
		        }
			}
        }

		if (TWGRas.isTraceRDM)
			RdmDebug.exit(new StringBuffer("VniInstallationConfigurationPanel.isValidationOK(), value returned = '").append(returnValue).append('\'').toString());

		return returnValue;
	}
	

	/**
	 * Writes six values under the same keys the constructor reads, so the page reopens with what
	 * was saved; the confirmation is not stored. For a method other than http or ftp, the port,
	 * user name and password are written as null. Always returns true.
	 */
	public boolean updateDataObject() {
		
		if (TWGRas.isTraceRDM)
			RdmDebug.entry("VniInstallationConfigurationPanel.updateDataObject()");

		tm.vniDataManager.setParameterValue("InstMethod", getInstallationMethod());
		tm.vniDataManager.setParameterValue("ServerName", getServerName());
		tm.vniDataManager.setParameterValue("VMwareDirectory", getVMwareDirectory());
		tm.vniDataManager.setParameterValue("ServerPort", getServerPort());
		tm.vniDataManager.setParameterValue("InstUserName", getUserName());
		tm.vniDataManager.setParameterValue("InstPassword", getPassword());
		
		if (TWGRas.isTraceRDM)
			RdmDebug.exit("VniInstallationConfigurationPanel.updateDataObject(), value returned = 'true'");

		return true;
	}
	

	/**
	 * Drops every widget reference and initial value and clears pageFinishedBeingBuilt. The
	 * constructor calls it before loading the init values.
	 */
	private final void resetFields() {
		
		methodJComboBox = null;
		serverNameJTextField = null;
		vmwareDirectoryJTextField = null;
		serverPortNumericTextField = null;
		userNameJTextField = null;
		passwordLIBPF = null;
		passwordConfirmLIBPF = null;
		
		pageFinishedBeingBuilt = false;
		
        serverPortJLabel = null;
        userNameJLabel = null;
        passwordJLabel = null;
        passwordConfirmJLabel = null;
    
        initMethod = initServerName = initVMwareDirectory = initServerPort = initUserName = initPassword = null;
	}
	
	
	// constructor (from superclass)
	//	 isRadioButtonVersion, nextPanelId, templateContext
	VniInstallationConfigurationPanel(boolean isRadioButtonVersion, String nextPanelId, VniTemplateManager templateContext) {

		super(	isRadioButtonVersion,
				nextPanelId,
				templateContext,
				"VNI_Installation_Configuration_Title",
				"VNI_Installation_Configuration_Description",
				"Vni.InstallationConfigurationPanel");
		
		resetFields();
		
		// The init fields must be set before any builder runs, because the builders seed their
		// widgets from them.
		initMethod  = tm.vniDataManager.getStringParameterValue("InstMethod");
		initServerName  = tm.vniDataManager.getStringParameterValue("ServerName");
		initVMwareDirectory  = tm.vniDataManager.getStringParameterValue("VMwareDirectory");
		initServerPort  = tm.vniDataManager.getStringParameterValue("ServerPort");
		initUserName = tm.vniDataManager.getStringParameterValue("InstUserName");
		initPassword  = tm.vniDataManager.getStringParameterValue("InstPassword");
		
		buildPanel();
		// Sets the first enabled state for the loaded method, because the combo's initial
		// selection was made before its listener was attached.
		enableFieldsBasedOnMethodValue(getInstallationMethod());

	}
	
	
}
