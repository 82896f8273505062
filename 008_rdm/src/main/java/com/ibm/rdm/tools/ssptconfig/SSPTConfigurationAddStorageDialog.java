/*
 * A modal Swing dialog collects a storage system's name, two IP addresses, user, password and
 * type, either for a new entry or to edit an existing table row. Each constructor sets the row and
 * the edit flag before setupDialog runs, because building the form and buttons reads both.
 * Document listeners on the first IP field, and on the name field when adding, turn OK on only
 * while the name is non-blank and the first IP has text. On OK, doOKButton runs the data manager's
 * checks in a fixed order and reports the first failure; if all pass, it adds or replaces the row
 * and hides the dialog.
 */
package com.ibm.rdm.tools.ssptconfig;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.uicontrols.LayoutTools;
import com.ibm.rdm.uicontrols.LimitedInputBoundedPasswordField;
import com.ibm.rdm.uicontrols.LimitedInputBoundedTextField;
import com.ibm.rdm.uicontrols.RdmColor;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SSPTConfigurationAddStorageDialog
	extends JDialog
	implements SSPTConfigurationConstants, ActionListener
{

	protected LimitedInputBoundedTextField tfName;
	protected SSPTConfigurationIPAddressTextField ipIP1;
	protected SSPTConfigurationIPAddressTextField ipIP2;
	protected LimitedInputBoundedTextField tfUser;
	protected LimitedInputBoundedPasswordField tfPassword;
	/**
	 * Filled with the supported type names in sorted order; on OK the chosen name is mapped back
	 * to a model string.
	 */
	protected JComboBox cbType;

	private JButton pbOK;
	private JButton pbCancel;
	
	protected SSPTConfigurationDataManager dataManager;
	protected RdmColor rdmColor;
	
	/**
	 * The row being edited, or null when adding; it is passed to the name and IP checks, and on
	 * edit it is deleted so the new row can take its index.
	 */
	private SSPTConfigurationStorageTableRow cstr;
	private boolean edit;

	//Construct the layout
	private final void setupDialog()
	{
		// Description to setup GridBag Layout
		GridBagLayout layout = new GridBagLayout();
		// One constraints object is reused: the button panel changes only gridy, fill and weighty,
		// so it keeps gridx 0, gridwidth 5, weightx 1 and the 4-pixel insets.
		GridBagConstraints constraints = new GridBagConstraints();

		Container container = getContentPane();
		container.setLayout(layout);
		container.setBackground(rdmColor.getColorMarqueeBackground());

		// Closing the window disposes it, while Cancel and a successful OK only hide it.
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// Constraints to add System Info Panel
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 5;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1;
		// Weight 3 against the button row's 0 gives all spare height to the info panel.
		constraints.weighty = 3;
		constraints.insets = new Insets(4,4,4,4);
		container.add(createSysInfoPanel(), constraints);

		// Constraints to add Button Panel
		constraints.gridy = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weighty = 0;
		container.add(createButtonPanel(), constraints);
		// Must follow both panel builders, since the listeners read tfName and ipIP1 and switch
		// pbOK; edit-mode text set earlier fires no listener, so OK keeps its enabled state.
		addOKCheck();
	}
	private final void addOKCheck()
	{
		// In edit mode the name is prefilled and disabled, so only the IP parts need watching;
		// changes to the second IP never affect OK.
		if(edit == false)
		{
			tfName.getDocument().addDocumentListener(newDocumentListener());
		}
		ipIP1.ivjtfPart1.getDocument().addDocumentListener(newDocumentListener());
		ipIP1.ivjtfPart2.getDocument().addDocumentListener(newDocumentListener());
		ipIP1.ivjtfPart3.getDocument().addDocumentListener(newDocumentListener());
		ipIP1.ivjtfPart4.getDocument().addDocumentListener(newDocumentListener());
	}

	// Add System Info Panel
	private final JPanel createSysInfoPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(rdmColor.getColorPanelBackground());

		//Construct components
		tfName = new LimitedInputBoundedTextField();
		tfName.setMaxLength(255);
		ipIP1 = new SSPTConfigurationIPAddressTextField();
		ipIP2 = new SSPTConfigurationIPAddressTextField();
		tfUser = new LimitedInputBoundedTextField();
		tfUser.setMaxLength(255);
		tfPassword = new LimitedInputBoundedPasswordField();
		tfPassword.setMaxLength(255);
		String[] types = dataManager.getSupportedStorageSystemTypes();
		Arrays.sort(types);
		cbType = new JComboBox(types);


		// Edit mode copies the row into the fields; the combo selection is found by asking the
		// data manager which type the row's model belongs to.
		if(edit)
		{
			tfName.setText(cstr.getName());
			tfName.setEnabled(false);
			ipIP1.setText(cstr.getIp1());
			ipIP2.setText(cstr.getIp2());
			tfUser.setText(cstr.getUser());
			tfPassword.setText(cstr.getPassword());
			String storageModel = cstr.getModel();
			String type = dataManager.getStorageSystemType(storageModel);
			cbType.setSelectedItem(type);
		}

		// Border to System Info Panel
		panel.setBorder(BorderFactory.createTitledBorder(nlsBundle.getMessage("Storage_tbNewStorageInfo")));

		//Construct components
		JLabel lName = new JLabel(nlsBundle.getMessage("SSPT_AddName"));
		JLabel lIP1 = new JLabel(nlsBundle.getMessage("SSPT_AddIP1"));
		JLabel lIP2 = new JLabel(nlsBundle.getMessage("SSPT_AddIP2"));
		JLabel lUser = new JLabel(nlsBundle.getMessage("SSPT_AddUser"));
		JLabel lPassword = new JLabel(nlsBundle.getMessage("SSPT_AddPassword"));
		JLabel lType = new JLabel(nlsBundle.getMessage("SSPT_AddType"));

		// Mnemonics to labels

		lName.setDisplayedMnemonic(nlsBundle.getMessage("SSPT_AddName_Mnemonic").charAt(0));
		lIP1.setDisplayedMnemonic(nlsBundle.getMessage("SSPT_AddIP1_Mnemonic").charAt(0));
		lIP2.setDisplayedMnemonic(nlsBundle.getMessage("SSPT_AddIP2_Mnemonic").charAt(0));
		lUser.setDisplayedMnemonic(nlsBundle.getMessage("SSPT_AddUser_Mnemonic").charAt(0));
		lPassword.setDisplayedMnemonic(nlsBundle.getMessage("SSPT_AddPassword_Mnemonic").charAt(0));
		lType.setDisplayedMnemonic(nlsBundle.getMessage("SSPT_AddType_Mnemonic").charAt(0));

		// Description Tools for adding components in this panel
		LayoutTools.addLabelComponentRows( new JLabel[] {lName, lIP1, lIP2, lUser, lPassword, lType},
			new JComponent[] {tfName, ipIP1, ipIP2, tfUser, tfPassword, cbType}, panel);

		return panel;
	}

	//Construct Button panel
	public JPanel createButtonPanel()
	{
		pbOK = new JButton(nlsBundle.getMessage("RDM_pbOK"));
		pbOK.setMnemonic(nlsBundle.getMessage("RDMmn_pbOK").charAt(0));
		pbOK.addActionListener(this);
		pbOK.setActionCommand("pbOK");
		pbOK.setPreferredSize(new Dimension(87, 25));
		pbOK.setMinimumSize(new Dimension(87, 25));
		// A new entry starts with OK off until the listeners see a name and a first IP; an edit
		// starts with it on.
		if(edit == false)
		{
			pbOK.setEnabled(false);
		}

		pbCancel = new JButton(nlsBundle.getMessage("RDM_pbCancel"));
		pbCancel.setMnemonic(nlsBundle.getMessage("RDMmn_pbCancel").charAt(0));
		pbCancel.addActionListener(this);
		pbCancel.setActionCommand("pbCancel");
		pbCancel.setPreferredSize(new Dimension(87, 25));
		pbCancel.setMinimumSize(new Dimension(87, 25));

		JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		p.add(pbOK);
		p.add(pbCancel);
		p.setBackground(rdmColor.getColorMarqueeBackground());

		return p;
	}

	/**
	* This method is the communications bus for all actions
	*
	* @param event - the action event passed to processing.
	*
	*/
	public void actionPerformed(ActionEvent event)
	{
		String command = event.getActionCommand();
		// These strings match the action commands set in createButtonPanel.
		if(command.equals("pbOK"))
		{
			doOKButton();
		}
		else if(command.equals("pbCancel"))
		{
			doCancelButton();
		}
		else
		{
			// Any other command is only logged.
			RdmDebug.debug("" + new StringBuffer("Unhandled Action:").append(command));
		}
	}

	protected void doOKButton()
	{
		String name = tfName.getText();
		String ip1 = ipIP1.getText();
		String ip2 = ipIP2.getText();
		String user = tfUser.getText();
		String password = new String(tfPassword.getPassword());
		String type = (String)cbType.getSelectedItem();
		// An IP field with no text entered is stored as an empty string rather than its getText
		// value.
		if(ipIP1.textEntered()==false)
			ip1="";
		if(ipIP2.textEntered()==false)
			ip2="";
		String model = dataManager.getStorageSystemModel(type);
		// A blank model means the chosen type has none; a null model would throw here.
		if(model.trim().equals(""))
		{
			JOptionPane.showMessageDialog(this, nlsBundle.getMessage("Add_msgStorageInvalidType"), nlsBundle.getMessage("Add_titleInvalid"), JOptionPane.ERROR_MESSAGE);
		}
		else if(dataManager.validateName(name)==false)
		{
			JOptionPane.showMessageDialog(this, nlsBundle.getMessage("Add_msgStorageInvalidAnyName"), nlsBundle.getMessage("Add_titleInvalid"), JOptionPane.ERROR_MESSAGE);
		}
		else if(dataManager.validateNameIP(name, ip1)==false)
		{
			JOptionPane.showMessageDialog(this, nlsBundle.getMessage("Add_msgStorageInvalid"), nlsBundle.getMessage("Add_titleInvalid"), JOptionPane.ERROR_MESSAGE);
		}
		else if(dataManager.validateChars(user, password)==false)
		{
			JOptionPane.showMessageDialog(this, nlsBundle.getMessage("Add_msgStorageInvalidChars"), nlsBundle.getMessage("Add_titleInvalid"), JOptionPane.ERROR_MESSAGE);
		}
		else if(dataManager.validateStorageName(name, cstr)==false)
		{
			JOptionPane.showMessageDialog(this, nlsBundle.getMessage("Add_msgStorageInvalidName"), nlsBundle.getMessage("Add_titleInvalid"), JOptionPane.ERROR_MESSAGE);
		}
		else if(dataManager.validateStorageIP(ip1, ip2, cstr)==false)
		{
			JOptionPane.showMessageDialog(this, nlsBundle.getMessage("Add_msgStorageInvalidIP"), nlsBundle.getMessage("Add_titleInvalid"), JOptionPane.ERROR_MESSAGE);
		}
		else
		{
			// This local shadows the field; this.cstr still refers to the original row.
			SSPTConfigurationStorageTableRow cstr = new SSPTConfigurationStorageTableRow(name, ip1, ip2, user, password, model);
			if(edit)
			{
				// The old row's position is taken from deleteStorage and reused, so an edited row
				// keeps its place in the list.
				int index = dataManager.deleteStorage(this.cstr);
				dataManager.addStorage(cstr, index);
			}
			else
			{
				dataManager.addStorage(cstr);
			}

			// Hides the dialog the same way Cancel does.
			doCancelButton();
		}


	}

	protected void doCancelButton()
	{
		// Only hides the dialog, so the instance and its field values remain.
		this.setVisible(false);
	}

    /**
     * Each call makes a new listener; all three callbacks apply the same test, so any insert,
     * removal or attribute change re-evaluates OK.
     */
    private final DocumentListener newDocumentListener(){
	return new DocumentListener() {
			public final void changedUpdate(DocumentEvent e){
				// For example, a name of only spaces trims to "" and disables OK whatever the IP
				// holds.
				if(tfName.getText().trim().equals("")==false && ipIP1.textEntered()==true)
				{
					pbOK.setEnabled(true);
				}
				else
				{
					pbOK.setEnabled(false);
				}
		    }
			public final void insertUpdate(DocumentEvent e){
				if(tfName.getText().trim().equals("")==false && ipIP1.textEntered()==true)
				{
					pbOK.setEnabled(true);
				}
				else
				{
					pbOK.setEnabled(false);
				}
			}
			public final void removeUpdate(DocumentEvent e){
				if(tfName.getText().trim().equals("")==false && ipIP1.textEntered()==true)
				{
					pbOK.setEnabled(true);
				}
				else
				{
					pbOK.setEnabled(false);
				}
			}
		};
	}

	private final void clearEditFlag()
	{
		edit = false;
	}
	public SSPTConfigurationAddStorageDialog(SSPTConfigurationDataManager dataManager)
	{
		// Modal, owned by the data manager's template manager window.
		super(dataManager.templateManager, true);
		// The constructor sets the edit flag before setupDialog because the panel builders branch
		// on it.
		clearEditFlag();
		this.dataManager = dataManager;
		this.setLocationRelativeTo(this.dataManager.mainPanel.storagePanel);
		cstr = null;
		edit = false;
		// Colors come from the main console's window attributes and must exist before setupDialog
		// uses them.
		rdmColor = new RdmColor(dataManager.templateManager.getTaskActivator().getMainConsole().getWindowAttributes());
		setupDialog();
		setTitle(nlsBundle.getMessage("Add_Storage"));
		// Fixed size of 300 by 270 pixels for both add and edit.
		setSize(300,270);
		setBackground(rdmColor.getColorMarqueeBackground());
	}

	public SSPTConfigurationAddStorageDialog(SSPTConfigurationDataManager dataManager, SSPTConfigurationStorageTableRow cstr)
	{
		super(dataManager.templateManager, true);
		clearEditFlag();
		this.dataManager = dataManager;
		this.setLocationRelativeTo(this.dataManager.mainPanel.storagePanel);
		this.cstr = cstr;
		// Marks edit mode, which disables the name field, enables OK at once and makes OK replace
		// the given row.
		edit = true;
		rdmColor = new RdmColor(dataManager.templateManager.getTaskActivator().getMainConsole().getWindowAttributes());
		setupDialog();
		setTitle(nlsBundle.getMessage("Edit_Storage"));
		setSize(300,270);
		setBackground(rdmColor.getColorMarqueeBackground());
	}
}
