/*
 * Shows a modal dialog that asks for a Dserver name, IP address and subnet mask, and on OK passes
 * them to the shared DserverDataManager. The constructor takes the owner window and the template
 * manager from the data manager and builds an RdmColor from the main console's window attributes.
 * It then calls setupDialog, which places the entry panel above the button row; the colors must
 * exist before that call because both panels read them. OK and Cancel are routed through
 * actionPerformed by their action commands. OK asks the data manager to validate the three
 * strings. If they pass, it adds the Dserver and hides the dialog; otherwise it shows an error and
 * the dialog stays open.
 */
package com.ibm.rdm.tools.prefs.dserver;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.uicontrols.IPAddressTextField;
import com.ibm.rdm.uicontrols.LayoutTools;
import com.ibm.rdm.uicontrols.RdmColor;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The Add Dserver dialog.
 */
public class DserverAddDserverDialog extends JDialog implements DserverConstants, ActionListener {
	private DserverConnectionsPanel			dserverConnPanel;
	//--- Controls
	protected IPAddressTextField			ipDserverIp;
	protected IPAddressTextField			ipSubnetMask;
	protected JTextField					tfDserverName;
	/**
	 * This is the shared data manager. It supplies the owner window, the server list the dialog is
	 * positioned against, and the validate and add operations.
	 */
	protected DserverDataManager			dataManager;
	//--- Colors
	protected RdmColor						rdmColor;
	
	// ============================================================================================
	private final void setupDialog() {
		GridBagLayout			gridbag			= new GridBagLayout();
		GridBagConstraints		c				= new GridBagConstraints();
		Container				contentPane		= getContentPane();
		
		contentPane.setLayout(gridbag);
		// Closing the window disposes the dialog, while the OK and Cancel buttons only hide it
		// with setVisible(false).
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		contentPane.setBackground(rdmColor.getColorMarqueeBackground());
		
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 5;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		// The entry panel gets vertical weight 3 and the button row gets 0, so all extra height
		// goes to the entry fields and the buttons keep their natural height.
		c.weighty = 3;
		c.insets = new Insets(4, 4, 4, 4);
		
		contentPane.add(createSysInfoPanel(), c);
		
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weighty = 0;
		
		contentPane.add(createButtonPanel(), c);
	}
	// ============================================================================================
	private final JPanel createSysInfoPanel() {
		JPanel			panel		= new JPanel(new GridBagLayout());
		
		ipDserverIp = new IPAddressTextField();
		ipSubnetMask = new IPAddressTextField();
		
		tfDserverName = new JTextField();

		panel.setBorder(BorderFactory.createTitledBorder(nlsBundle.getMessage("Connections_ServerIdentification")));

		JLabel labelDserverName = new JLabel(nlsBundle.getMessage("Connections_lbDserverName"));
		JLabel labelIP = new JLabel(nlsBundle.getMessage("Connections_lbIP"));
		JLabel labelSubnetMask = new JLabel(nlsBundle.getMessage("Connections_lbSubnetMask"));
		
		labelDserverName.setDisplayedMnemonic(nlsBundle.getMessage("Connections_lbDserverName_Mnemonic").charAt(0));
		labelIP.setDisplayedMnemonic(nlsBundle.getMessage("Connections_lbIP_Mnemonic").charAt(0));
		labelSubnetMask.setDisplayedMnemonic(nlsBundle.getMessage("Connections_lbSubnetMask_Mnemonic").charAt(0));

		JLabel[] labels = { labelDserverName, labelIP, labelSubnetMask };
		// Components follow the same order as the labels, so each row pairs a label with its
		// field: name, then IP, then subnet mask.
		JComponent[] components = { tfDserverName, ipDserverIp, ipSubnetMask };
		LayoutTools.addLabelComponentRows(labels, components, panel);

		panel.setBackground(rdmColor.getColorPanelBackground());
		return panel;
	}
	// ============================================================================================
	public					JPanel			createButtonPanel()	{
		JButton button1 = new JButton(nlsBundle.getMessage("RDM_pbOK"));
		button1.setMnemonic(nlsBundle.getMessage("RDMmn_pbOK").charAt(0));
		button1.addActionListener(this);
		button1.setActionCommand("pbOK");
		// Setting both preferred and minimum sizes gives OK and Cancel the same 87 by 25 pixel
		// size, whatever the length of their localized text.
		button1.setPreferredSize(new Dimension(87, 25));
		button1.setMinimumSize(new Dimension(87, 25));
		// ----------
		JButton button2 = new JButton(nlsBundle.getMessage("RDM_pbCancel"));
		button2.setMnemonic(nlsBundle.getMessage("RDMmn_pbCancel").charAt(0));
		button2.addActionListener(this);
		button2.setActionCommand("pbCancel");
		button2.setPreferredSize(new Dimension(87, 25));
		button2.setMinimumSize(new Dimension(87, 25));

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(button1);
		buttonPanel.add(button2);
		buttonPanel.setBackground(rdmColor.getColorMarqueeBackground());
		return buttonPanel;
	}
	// ============================================================================================
	public void						actionPerformed(ActionEvent e) { 
		// Parse out the action
		String arg = e.getActionCommand();

		// Dispatch uses the action command strings set in createButtonPanel; any other command is
		// only logged.
		if (arg.equals("pbOK")) 
			doOKButton();
		else if (arg.equals("pbCancel")) 
			doCancelButton();
		else {
			RdmDebug.debug("Unhandled Action:" + arg);
		}
	}
	// ============================================================================================
	protected void					doOKButton() {
		String sDserverName = tfDserverName.getText();
		String sDserverIP = ipDserverIp.getText();  
		String sSubnetMask = ipSubnetMask.getText();

		// Validation and storage are both left to the data manager, and the entered text is passed
		// unchanged. On failure the dialog stays visible so the user can correct the fields.
		if (dataManager.validateDserver(sDserverName, sDserverIP, sSubnetMask)) {
			dataManager.addDserver(sDserverName, sDserverIP, sSubnetMask);
			setVisible(false);
		} else {
			JOptionPane.showMessageDialog(
				this,
				DserverConstants.nlsBundle.getMessage("Add_msgDserverInvalid"),
				DserverConstants.nlsBundle.getMessage("Add_titleInvalid"),
				JOptionPane.ERROR_MESSAGE);
		}
	}
	// ============================================================================================
	protected void					doCancelButton() {
		setVisible(false);
	}
	// ============================================================================================
	protected void        			removeHelpContext() {}
	// ============================================================================================
	public							DserverAddDserverDialog(DserverDataManager dataManager) {
		// Passing true makes the dialog modal, so showing it blocks input to the owner until it is
		// hidden.
		super(dataManager.templateManager, true);
		this.dataManager = dataManager;
		setLocationRelativeTo(this.dataManager.mainPanel.jlistServers);
		// rdmColor must be created before setupDialog, since setupDialog and both panel builders
		// read it.
		rdmColor = new RdmColor(dataManager.templateManager.getTaskActivator().getMainConsole().getWindowAttributes());
		setBackground(rdmColor.getColorMarqueeBackground());
		setupDialog();
		setTitle(DserverConstants.nlsBundle.getMessage("Add_Dserver"));
		setSize(350,200);
	}
}
