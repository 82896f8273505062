/*
 * Shows a modal dialog for entering a subnet IP address and mask and choosing the Dserver it
 * belongs to, then builds a DserverSubnetsTableRow from them. The constructor used decides where
 * the row goes. With a subnets dialog, lDserverId is -1, the combo box lists every Dserver name,
 * and the row is handed to that subnets dialog. With a Dserver id, the combo box holds only that
 * Dserver's name, is disabled, and the row is added straight to the data manager. Both
 * constructors set lDserverId, subnetsDialog and rdmColor before setupDialog, because
 * createSysInfoPanel and the button panel read them.
 */
package com.ibm.rdm.tools.prefs.dserver;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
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
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The Add Subnet dialog. The new subnet goes either to a subnets dialog or directly to a given Dserver.
 */
public class DserverAddSubnetDialog extends JDialog implements DserverConstants, ActionListener {
	//--- Controls
	protected IPAddressTextField			ipIp;
	protected IPAddressTextField			ipSubnetMask;
	protected JComboBox						cbDserver;
	protected DserverDataManager			dataManager;
	private DserverSubnetsDialog			subnetsDialog;
	/**
	 * A value of -1 means there is no fixed Dserver: the user picks one and the new subnet goes to
	 * subnetsDialog. Any other value is the Dserver whose name is shown and which receives the
	 * subnet directly.
	 */
	private long							lDserverId;
	//--- Colors
	protected RdmColor						rdmColor;
	
	// ============================================================================================
	private final void setupDialog() {
		GridBagLayout			gridbag			= new GridBagLayout();
		GridBagConstraints		c				= new GridBagConstraints();
		Container				contentPane		= getContentPane();
		
		contentPane.setLayout(gridbag);
		contentPane.setBackground(rdmColor.getColorMarqueeBackground());
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 5;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		// The info panel takes all extra height (weight 3 against 0), while the button row only
		// stretches horizontally.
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

		panel.setBackground(rdmColor.getColorPanelBackground());
		
		ipIp = new IPAddressTextField();
		ipSubnetMask = new IPAddressTextField();
		
		// For example, with lDserverId 5 the combo box holds the single name returned by
		// lookupDserverName(5), preselected and disabled so that no other Dserver can be picked.
		if (lDserverId != -1) {
			String[] names = { dataManager.lookupDserverName(lDserverId) };
			
			cbDserver = new JComboBox(names);
			cbDserver.setSelectedIndex(0);
			cbDserver.setEnabled(false);
		} else {
			// In free-choice mode every Dserver name from the data manager is offered, and the
			// combo box keeps its default selection.
			String[] mtxall = dataManager.getDserverNames();
			
			cbDserver = new JComboBox(mtxall);
		}

		panel.setBorder(BorderFactory.createTitledBorder(DserverConstants.nlsBundle.getMessage("Subnets_tbNewSubnetInfo")));

		JLabel labelDserverName = new JLabel(DserverConstants.nlsBundle.getMessage("Connections_lbDserverName"));
		JLabel labelIP = new JLabel(DserverConstants.nlsBundle.getMessage("Connections_lbIP"));
		JLabel labelSubnetMask = new JLabel(DserverConstants.nlsBundle.getMessage("Connections_lbSubnetMask"));
		
		labelDserverName.setDisplayedMnemonic(DserverConstants.nlsBundle.getMessage("Connections_lbDserverName_Mnemonic").charAt(0));
		labelIP.setDisplayedMnemonic(DserverConstants.nlsBundle.getMessage("Connections_lbIP_Mnemonic").charAt(0));
		labelSubnetMask.setDisplayedMnemonic(DserverConstants.nlsBundle.getMessage("Connections_lbSubnetMask_Mnemonic").charAt(0));

		// Labels and components are matched by position; here the Dserver chooser comes last,
		// after IP and mask.
		JLabel[] labels = { labelIP, labelSubnetMask, labelDserverName };
		JComponent[] components = { ipIp, ipSubnetMask, cbDserver };
		LayoutTools.addLabelComponentRows(labels,components,panel);

		return panel;
	}
	// ============================================================================================
	public					JPanel			createButtonPanel()	{
		JButton button1 = new JButton(DserverConstants.nlsBundle.getMessage("RDM_pbOK"));
		button1.setMnemonic(DserverConstants.nlsBundle.getMessage("RDMmn_pbOK").charAt(0));
		button1.addActionListener(this);
		button1.setActionCommand("pbOK");
		// Fixed preferred and minimum sizes keep both buttons at 87 by 25 pixels.
		button1.setPreferredSize(new Dimension(87, 25));
		button1.setMinimumSize(new Dimension(87, 25));
		// ----------
		JButton button2 = new JButton(DserverConstants.nlsBundle.getMessage("RDM_pbCancel"));
		button2.setMnemonic(DserverConstants.nlsBundle.getMessage("RDMmn_pbCancel").charAt(0));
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

		// Commands are matched against the strings set in createButtonPanel; any unknown command
		// is only logged.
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
		String	sServerName		= (String)cbDserver.getSelectedItem();
		String	sIp				= ipIp.getText();
		String  sSubnetMask		= ipSubnetMask.getText();
		// The Dserver id is looked up from the selected name. In the fixed case it is therefore
		// resolved again from the displayed name rather than copied from lDserverId.
		long	serverIndex		= dataManager.getDserverId(sServerName);
		boolean	fOk				= true;

		// Any exception from the mask check marks the input invalid. Only the mask format is
		// checked in this method; the IP text is not.
		try {
			RdmUtil.verifyFormatSubnetMaskString(sSubnetMask);
		} catch (Exception e) {
			RdmDebug.debug("Format Exception: " + e.toString());
			fOk = false;
		}
		
		if (fOk) {
			DserverSubnetsTableRow	subnet	= new DserverSubnetsTableRow(serverIndex, sIp, sSubnetMask);

			// A fixed Dserver id stores the row through the data manager immediately. Otherwise
			// the row goes to the subnets dialog passed to the constructor.
			if (lDserverId != -1) {
				dataManager.addSubnet(subnet);
			} else {
				subnetsDialog.addSubnet(subnet);
			}

			// After a successful add, the dialog is hidden through the same method Cancel uses. On
			// failure it stays open behind an error message.
			doCancelButton();
		} else {
			JOptionPane.showMessageDialog(
					this,
					DserverConstants.nlsBundle.getMessage("Add_msgSubnetInvalid"),
					DserverConstants.nlsBundle.getMessage("Add_titleInvalid"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
	// ============================================================================================
	protected void				doCancelButton() {
		setVisible(false);
	}
	// ============================================================================================
	public						DserverAddSubnetDialog(DserverDataManager dataManager, DserverSubnetsDialog subnetsDialog) {
		super(dataManager.templateManager, true);

		this.dataManager = dataManager;
		setLocationRelativeTo(this.dataManager.mainPanel.jlistServers);
		// Setting -1 selects free-choice mode. These fields must be assigned before setupDialog,
		// which reads them while building the combo box.
		this.lDserverId = -1;
		this.subnetsDialog = subnetsDialog;
		
		rdmColor = new RdmColor(dataManager.templateManager.getTaskActivator().getMainConsole().getWindowAttributes());
		
		setupDialog();
		setTitle(DserverConstants.nlsBundle.getMessage("Add_Subnet"));
		setSize(300,200);
	}
	// ============================================================================================
	public						DserverAddSubnetDialog(DserverDataManager dataManager, long lDserverId) {
		super(dataManager.templateManager, true);
		this.dataManager = dataManager;
		setLocationRelativeTo(this.dataManager.mainPanel.jlistServers);
		this.lDserverId = lDserverId;
		this.subnetsDialog = null;

		rdmColor = new RdmColor(dataManager.templateManager.getTaskActivator().getMainConsole().getWindowAttributes());
		
		setupDialog();
		setTitle(DserverConstants.nlsBundle.getMessage("Add_Subnet"));
		setSize(300,200);
		// Unlike the other constructor, this one also paints the dialog itself with the marquee
		// background after building it.
		setBackground(rdmColor.getColorMarqueeBackground());
	}
}
