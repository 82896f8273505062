package com.ibm.rdm.template.wci;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.RdmReturnStr;
import com.ibm.rdm.template.base.RDMGuiConstants;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.tim.ImageEntry;
import com.ibm.rdm.tim.timinput.InputModConstants;
import com.ibm.rdm.tim.timinput.InputModuleBasePanel;
import com.ibm.rdm.tim.timinput.ParseKeyValuePairFile;
import com.ibm.rdm.uicontrols.LimitedInputBoundedTextField;
import com.tivoli.twg.console.TWGConsoleColor;
import com.tivoli.twg.guilibs.TWGFileDialog;
import com.tivoli.twg.libs.Command;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class InputModuleWCIPanel extends InputModuleBasePanel
	implements ChangeListener, RDMGuiConstants, WciTemplateConstants
{

	/**
	 * Sets the TemplateManager object and creates the WCI input module.
	 */
	public void setTemplateManager(TemplateManager tmObject)
	{
		Assert.assertNotNull(tmObject);
		objectToGetDBAccess = tmObject;

		RdmDebug.debug("InputModuleWCIPanel in setContainingObject");
		wciInputMod = new WCI_InputMod();
		wciInputMod.setInit(objectToGetDBAccess);
	}

	/** Initialize panel layout.
	 */
	public void initPanelLayout()
	{
		bInEditMode = false;

		// The order matters. initComponents creates cbOsType, which initializeControls fills
		// through initComboBox, and initTextField adds tfMachineType, which initializeControls
		// creates.
		initComponents();
		initializeControls();
		initTextField();

		setupText();

		setBaseColors();
		setPanelColors();
		setMnemonicsAndAccelerators();
		setImageType(1);

		timMainPanel.setHelpContext("Wci.InputModulePanelGeneral");

		checkAndSetConsoleIsRemote();

		// The constructor sets bInitializing through initState. Clearing it only here means the
		// combo box events raised while the controls are built are ignored.
		bInitializing = false;
	}

	/** Sets source pathname.
	 */
	protected void setSourceString(String s)
	{
		sSourceString =s;
	}

	/** Gets source pathname.
	 */
	public String getSourceString()
	{
		return sSourceString;
	}

	/**
	 * Initializes WCI image panel in edit mode.
	 */
	public void initPanelInEditMode()
	{
		bInEditMode = true;
		// This flag mutes itemSysprepTypeChanged while the stored sysprep type is loaded into the
		// combo box. It is cleared again at the end of this method.
		bInitializing = true;

		if(wciInputMod == null)
		{
			wciInputMod = new WCI_InputMod();
			Assert.assertNotNull(wciInputMod);
			wciInputMod.setInit(objectToGetDBAccess);
		}
		DBGetWCIImage dbWciImg =wciInputMod.getImageInfoFromDB(iIMImageId);
		// The supported OS data is loaded before the OS type list is read from it, as in
		// initComboBox.
		wciInputMod.getDB_ONSupportedOS();
		arrlOSType = wciInputMod.getOsTypeFromDB();
		// use the osid to get the OS type str

		String sOsType =wciInputMod.getOSTypeStrFromOSTypeID(dbWciImg.getOSID());
		// The OS type cannot be changed once the image exists; only the machine type stays
		// editable.
		cbOsType.setSelectedItem(sOsType);
		cbOsType.setEditable(false);
		cbOsType.setEnabled(false);

		// setting sysptype
		int iSysprep =dbWciImg.getSysprepType();
		// The field keeps the raw database value, while the combo box below shows Factory Defaults
		// for every value other than 1.
		lSysprepType = new Long(dbWciImg.getSysprepType());
		if (iSysprep == 1)
		{
			String sValue = rdmResourceBundle.getMessage("IM_SYSPREPTYPE_ITEM_RESEAL");
			cbSysprepType.setSelectedItem(sValue);
		}
		else
		{// default
			String sValue = rdmResourceBundle.getMessage("IM_SYSPREPTYPE_ITEM_FACTORY");
			cbSysprepType.setSelectedItem(sValue);
		}

		// Enable SysprepType combo box only if this
		// image belongs to a task
		if (wciInputMod.doesImageBelongToTask(iIMImageId))
		{
			cbSysprepType.setEnabled(true);
		} else {
			cbSysprepType.setEnabled(false);
		}

		// setting machine type info
		tfMachineType.setText(dbWciImg.getMachineType());
		// The value saved here is what machineTypeInfoChanged restores when the user clears the
		// field, and it is the baseline for detecting a change.
		setMachineType(dbWciImg.getMachineType());
		tfMachineType.setEditable(true);

		// hide source info
		lbSourceInfo.setVisible(false);
		tfSourceInfo.setVisible(false);
		// The source controls are hidden in edit mode because the image source is already fixed.
		pbBrowse.setVisible(false);

		tfExeName.setVisible(false);
		tfExeParms.setText(getExeParmsString());
		tfExeParms.setEditable(false);

		bInitializing = false;
	}

	/**
	 * Lay out the panel.
	 */
	protected void layoutInEditMode()
	{
		setLayout(new GridBagLayout());

		taInstructions.setWrapStyleWord(true);
		taInstructions.setLineWrap(true);
		taInstructions.setEditable(false);
		GridBagConstraints taInstructionsGridBagConstraints = new GridBagConstraints();
		taInstructionsGridBagConstraints.gridx = 0;
		taInstructionsGridBagConstraints.gridy = 0;
		taInstructionsGridBagConstraints.gridwidth = 2;
		taInstructionsGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		taInstructionsGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		taInstructionsGridBagConstraints.insets = new Insets(10, 10, 5, 10);
		add(taInstructions, taInstructionsGridBagConstraints);

		lbOsType.setText("lbOsType");
		GridBagConstraints lbOsTypeGridBagConstraints = new GridBagConstraints();
		lbOsTypeGridBagConstraints.gridx = 0;
		lbOsTypeGridBagConstraints.gridy = 1;
		lbOsTypeGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		lbOsTypeGridBagConstraints.insets = new Insets(5, 10, 0, 10);
		add(lbOsType, lbOsTypeGridBagConstraints);

		GridBagConstraints cbOsTypeGridBagConstraints = new GridBagConstraints();
		cbOsTypeGridBagConstraints.gridx = 0;
		cbOsTypeGridBagConstraints.gridy = 2;
		cbOsTypeGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		cbOsTypeGridBagConstraints.insets = new Insets(5, 10, 5, 10);
		add(cbOsType, cbOsTypeGridBagConstraints);

		lbMachineType.setText("lbMachineType");
		GridBagConstraints lbMachineTypeGridBagConstraints = new GridBagConstraints();
		lbMachineTypeGridBagConstraints.gridx = 0;
		lbMachineTypeGridBagConstraints.gridy = 5;
		lbMachineTypeGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		lbMachineTypeGridBagConstraints.insets = new Insets(5, 10, 0, 10);
		add(lbMachineType, lbMachineTypeGridBagConstraints);

		GridBagConstraints tfMachineTypeGridBagConstraints = new GridBagConstraints();
		tfMachineTypeGridBagConstraints.gridx = 0;
		tfMachineTypeGridBagConstraints.gridy = 6;
		tfMachineTypeGridBagConstraints.weightx = 1.0;
		tfMachineTypeGridBagConstraints.weighty = 1.0;
		tfMachineTypeGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		tfMachineTypeGridBagConstraints.insets = new Insets(5, 10, 5, 10);
		add(tfMachineType, tfMachineTypeGridBagConstraints);
	} // layoutInEditMode

	/**
	 * Sets the text used for labels and fields.
	 */
	protected void setupText()
	{
		taInstructions.setFont(new Font("Dialog", 1, 12));
		taInstructions.setText(rdmResourceBundle.getMessage("IM_WCI_INSTRUCTIONS"));

		lbMachineType.setText(rdmResourceBundle.getMessage("IM_PRODUCT_TYPE"));
		lbOsType.setText(rdmResourceBundle.getMessage("IM_OS_SELECT_LABEL"));
		lbSysprepType.setText(rdmResourceBundle.getMessage("IM_SYSPREPTYPE_LABEL"));

		lbSourceInfo.setText(rdmResourceBundle.getMessage("PROVIDE_SOURCE"));
		pbBrowse.setText(rdmResourceBundle.getMessage("IM_BTN_BROWSE"));

		lbExeParms.setText(rdmResourceBundle.getMessage("IM_WCI_CLONENAME"));

		tfSourceInfo.setText("");
		tfMachineType.setText("");
		tfExeParms.setText("");
	}

	/**
	 * Sets the mnemonics and the focus traversal order.
	 */
	protected void setMnemonicsAndAccelerators()
	{
		lbSysprepType.setDisplayedMnemonic(
			rdmResourceBundle.getMessage("IM_SYSPREPTYPE_LABEL_HK").charAt(0));
		lbSysprepType.setLabelFor(cbSysprepType);
		lbMachineType.setDisplayedMnemonic(
			rdmResourceBundle.getMessage("IM_PRODUCT_TYPE_HK").charAt(0));
		lbMachineType.setLabelFor(tfMachineType);
		lbOsType.setDisplayedMnemonic(
			rdmResourceBundle.getMessage("IM_OS_SELECT_LABEL_HK").charAt(0));
		lbOsType.setLabelFor(cbOsType);
		lbSourceInfo.setDisplayedMnemonic(
			rdmResourceBundle.getMessage("PROVIDE_SOURCE_HK").charAt(0));
		lbSourceInfo.setLabelFor(tfSourceInfo);
		pbBrowse.setMnemonic(rdmResourceBundle.getMessage("IM_BTN_BROWSE_HK").charAt(0));

		// change the focus traversal layout
		cbOsType.setNextFocusableComponent(tfMachineType);
		tfMachineType.setNextFocusableComponent(tfSourceInfo);
		tfSourceInfo.setNextFocusableComponent(pbBrowse);
		pbBrowse.setNextFocusableComponent(cbOsType);
	}

	/**
	 * Sets the machine type string.
	 */
	public void setMachineType(String MachineType)
	{
		sMachineType = MachineType;
	}

	/** Gets the machine type string.
	 */
	public String getMachineType()
	{
		return sMachineType;
	}

	/** Gets the image entries for the files of the selected WCI source,
	 * read locally or from the server.
	 */
	public ArrayList getSourceFilePaths()
	{
		String sSourceName;
		String sSourcePath;

		if (arrlFilePaths == null)
		{
		   arrlFilePaths = new ArrayList();
		}

		// The same list object is returned on every call, so a list returned by an earlier call is
		// emptied and refilled here.
		if(!arrlFilePaths.isEmpty())
		{
		   arrlFilePaths.clear();
		}

		RdmDebug.debug("In getSourceFilePaths:");
		// This throws if the source field is empty, because the last character is read below.
		sSourcePath =fixPathSeparator(tfSourceInfo.getText());

		RdmDebug.debug("sSourcePath = " + sSourcePath);
		sSourceName = getExeParms();
		char c = getPathSeparator().charAt(0);

		// Folder and file name are joined with exactly one separator. For example, "C:\img" and
		// "x.pqi" give "C:\img\x.pqi", and so does "C:\img\" with "x.pqi".
		if (sSourcePath.charAt(sSourcePath.length()-1) == c)
		{
			RdmDebug.debug("if getSourceFilePaths: " + sSourcePath + sSourceName);
			sSourcePath += sSourceName;
		}
		else
		{
			RdmDebug.debug("else getSourceFilePaths: " + sSourcePath + c + sSourceName);
			sSourcePath += (c + sSourceName);
		}
		RdmDebug.debug("sSourcePath: "+sSourcePath);

		// The directory is everything before the last separator. In the example above that is
		// "C:\img", which also becomes the relative path of each ImageEntry.
		String sDirectory  = new String(sSourcePath.substring(0, sSourcePath.lastIndexOf(c)));
		ArrayList lwcifiles = null;

		// bResultFromLocal reflects where the user browsed: the local console or the server.
		// Server sources are listed by sending a command instead of reading the disk.
		if (bResultFromLocal)
		{
			lwcifiles = wciInputMod.getWCIFiles(sSourcePath);
		}
		else
		{
			// send the get files command here.

			long lCmdId = 16725L;
			WciGetFiles getwcifiles = new WciGetFiles();
			getwcifiles.setRelativePath(sDirectory);
			getwcifiles.setSourcePath(sSourcePath);
			lwcifiles = sendGetWciFilesCommand( lCmdId, getwcifiles );
		}
		String wcifile;
		String sRelativePath =fixPathSeparator(sDirectory);


		for (int i = 0; i < lwcifiles.size(); i++)
		{
			wcifile = fixPathSeparator((String) lwcifiles.get(i));

			RdmDebug.debug("ArrayList Item: " + lwcifiles.get(i).toString());
			RdmDebug.debug("Relativepath: " + sRelativePath);
			arrlFilePaths.add(new ImageEntry(wcifile, sRelativePath, bResultFromLocal));
		}// for

		boolean bIsEmpty = arrlFilePaths.isEmpty();

		RdmDebug.debug("arrlFilePaths is empty: " + bIsEmpty);
		return arrlFilePaths;
	} // getSourceFilePaths




	/**
	 * Sends the get WCI files command to the server for processing.
	 * Note: The dbObject parameter is optional (ie null).
	 */
	protected ArrayList /* Strings */ sendGetWciFilesCommand(
		long lCmdId,
		WciGetFiles dbObject)
	{
		Command cmd;
		Object param = null;
		cmd = new Command(lCmdId);
		cmd.SetDestinationAddress("RDMSystemEngine");
		cmd.setCommandCompleteListener(objectToGetDBAccess);
		// A null dbObject sends the command without an input parameter. If serialization fails,
		// the error is only logged and the command is still sent.
		if (dbObject != null)
		{
			try
			{
				cmd.AddObjectAsInputParm(dbObject);
			}
			catch (NotSerializableException e)
			{
				RdmDebug.error("-- NotSerializableException: " + e.getMessage());
			}
		}
		objectToGetDBAccess.syncSend(cmd);
		WciGetFiles strTmp = null;
		try
    {
      strTmp = (WciGetFiles) cmd.GetObjectFromOutputParm(0);
    }
    catch (ObjectStreamException e)
    {
			RdmDebug.error("InputModuleWCIPanel.sendGetWciFilesCommand - GetObjectFromOutputParm ObjectStreamException " + e.toString());
    }
    catch (ClassNotFoundException e)
    {
			RdmDebug.error("InputModuleWCIPanel.sendGetWciFilesCommand - GetObjectFromOutputParm  ClassNotFoundException" + e.toString());
    }
		return strTmp.getWciFiles();
	}// sendGetWCIFilesCommand

	/** Sets database statement used to update/create the DB record for this image.
	 */
	public void setWCIDatabaseStatement()
	{

		RdmDebug.debug("OperatingSystem = " + lOSType);
		RdmDebug.debug("Language = " + lLang);
		RdmDebug.debug("MachineType = " + sMachineType);
		RdmDebug.debug("SysprepType = " + lSysprepType );
		RdmDebug.debug("");

		String machineType = getMachineType();

		// Null Long fields are passed through as they are. A null result leaves the database
		// string flag untouched.
		sDatabaseStatement = wciInputMod.composeSQLString(lOSType, lLang, machineType, lSysprepType);

		RdmDebug.debug("WCI SetDatabaseString composeSQLString returned: " + sDatabaseStatement);

		if (sDatabaseStatement != null)
		{
			setHasDatabaseString(true);
			setDatabaseString(sDatabaseStatement);
		} else
		{
			RdmDebug.error("InputModuleWCIPanel.setWCIDatabaseStatement ");
			RdmDebug.error("error msg: WciInputModule failed to get database string.");
		}
	} // setWCIDatabaseStatement

	protected void initTextField()
	{
		// The preferred and minimum sizes are equal, so the field does not shrink below 63 by 21
		// when the panel is narrowed.
		tfMachineType.setPreferredSize(new Dimension(63, 21));
		tfMachineType.setMinimumSize(new Dimension(63, 21));

		GridBagConstraints tfMachineTypeGridBagConstraints = new GridBagConstraints();
		tfMachineTypeGridBagConstraints.gridx = 0;
		tfMachineTypeGridBagConstraints.gridy = 6;
		tfMachineTypeGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		tfMachineTypeGridBagConstraints.insets = new Insets(5, 10, 5, 10);
		add(tfMachineType, tfMachineTypeGridBagConstraints);
	}

	/**
	 * Creates and lays out the input controls of the panel.
	 */
	protected void initializeControls()
	{
		// This uses wciInputMod, so setTemplateManager must have run before initPanelLayout.
		initComboBox();

		tfMachineType = new LimitedInputBoundedTextField();
		// The machine type accepts at most 4 characters, limited to ASCII letters and digits by
		// setValid below.
		tfMachineType.setMaxLength(4);
		tfMachineType.setValid("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" + "0123456789");

		tfSourceInfo = new JTextField();

		tfExeName = new JTextField();

		tfExeParms = new JTextField();
		tfExeName.setText("");
		lbExeParms = new JLabel();

		lbExeParms.setText("lbExeParms");
		GridBagConstraints lbExeParmsGridBagConstraints = new GridBagConstraints();
		lbExeParmsGridBagConstraints.gridx = 0;
		lbExeParmsGridBagConstraints.gridy = 9;
		lbExeParmsGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		lbExeParmsGridBagConstraints.insets = new Insets(5, 10, 0, 10);
		add(lbExeParms, lbExeParmsGridBagConstraints);

		tfExeParms.setEditable(false);
		tfExeParms.setPreferredSize(new Dimension(124, 25));
		tfExeParms.setMinimumSize(new Dimension(124, 25));

		GridBagConstraints tfExeParmsGridBagConstraints = new GridBagConstraints();
		tfExeParmsGridBagConstraints.gridx = 0;
		tfExeParmsGridBagConstraints.gridy = 10;
		tfExeParmsGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		tfExeParmsGridBagConstraints.weightx = 1.0;
		tfExeParmsGridBagConstraints.weighty = 1.0;
		tfExeParmsGridBagConstraints.insets = new Insets(5, 10, 10, 10);
		add(tfExeParms, tfExeParmsGridBagConstraints);
		tfExeParms.setText("");

		tfSourceInfo.setPreferredSize(new Dimension(63, 21));
		tfSourceInfo.setMinimumSize(new Dimension(63, 21));

		GridBagConstraints tfSourceInfoGridBagConstraints = new GridBagConstraints();
		tfSourceInfoGridBagConstraints.gridx = 0;
		tfSourceInfoGridBagConstraints.gridy = 8;
		tfSourceInfoGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		tfSourceInfoGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		tfSourceInfoGridBagConstraints.insets = new Insets(5, 10, 5, 5);
		add(tfSourceInfo, tfSourceInfoGridBagConstraints);

		lbSysprepType = new JLabel();

		GridBagConstraints lbSysprepTypeConstraints = new GridBagConstraints();
		lbSysprepTypeConstraints.gridx = 0;
		lbSysprepTypeConstraints.gridy = 3;
		lbSysprepTypeConstraints.fill = GridBagConstraints.HORIZONTAL;
		lbSysprepTypeConstraints.anchor = GridBagConstraints.NORTHWEST;
		lbSysprepTypeConstraints.insets = new Insets(5, 10, 5, 5);
		add(lbSysprepType, lbSysprepTypeConstraints);

		cbSysprepType = new JComboBox();

		cbSysprepType.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent evt)
			{
				itemSysprepTypeChanged(evt);
			}
		});

		GridBagConstraints cbSysprepTypeConstraints = new GridBagConstraints();
		cbSysprepType.setPreferredSize(new Dimension(125, 21));
		cbSysprepType.setMaximumSize(new Dimension(125, 21));
		cbSysprepType.setMinimumSize(new Dimension(125, 21));
		cbSysprepTypeConstraints.gridx = 0;
		cbSysprepTypeConstraints.gridy = 4;
		cbSysprepTypeConstraints.anchor = GridBagConstraints.NORTHWEST;
		cbSysprepTypeConstraints.insets = new Insets(5, 10, 5, 5);
		add(cbSysprepType, cbSysprepTypeConstraints);
		cbSysprepType.addItem(rdmResourceBundle.getMessage("IM_SYSPREPTYPE_ITEM_RESEAL"));
		cbSysprepType.addItem(rdmResourceBundle.getMessage("IM_SYSPREPTYPE_ITEM_FACTORY"));
	} // initializeControls

	/** Initializes combo box.
	 */
	protected void initComboBox()
	{
		arrlOSType =new ArrayList();
		wciInputMod.getDB_ONSupportedOS();
		arrlOSType = wciInputMod.getOsTypeFromDB();

		Assert.assertNotNull(arrlOSType);
		if (!arrlOSType.isEmpty())
		{
			for (int i = 0; i < arrlOSType.size(); i++)
			{
				cbOsType.addItem(arrlOSType.get(i));
			}
			// Selecting index 0 also fires itemOsTypeChanged through the listener added in
			// initComponents. The OS id is then set a second time below with the same value.
			cbOsType.setSelectedIndex(0);

			String sOSName = (String) cbOsType.getSelectedItem();
			int iInpt = 0; // 0 = get OSType id
			int iOsId = wciInputMod.getIDfromHashMap(sOSName, iInpt);

			setOsType(iOsId);
		}
		// The language id always starts at 0.
		setWCILanguage(0);
	}

	/**
	 * Set the colors of the panel components.
	 */
	protected void setPanelColors()
	{
		TWGConsoleColor.getControlColor();
		TWGConsoleColor.getControlTextColor();

		taInstructions.setBackground(getColorPanelBackground());
		taInstructions.setForeground(getColorPanelText());
		lbMachineType.setBackground(getColorPanelBackground());
		lbMachineType.setForeground(getColorPanelText());
		lbOsType.setBackground(getColorPanelBackground());
		lbOsType.setForeground(getColorPanelText());
		lbSourceInfo.setBackground(getColorPanelBackground());
		lbSourceInfo.setForeground(getColorPanelText());
	}

	/** Sets the OS language variable.
	 */
	public void setWCILanguage(int iLangID)
	{
		setLanguage(iLangID);
		Integer integ = new Integer(iLangID);
		lLang = new Long(integ.longValue());
	}

	/** Sets the OS type variable based on the ID passed in.
	 */
	public void setOsType(int iOSTypeID)
	{
		Integer integ = new Integer(iOSTypeID);
		lOSType = new Long(integ.longValue());
		RdmDebug.debug("setting OsTypein: " + iOSTypeID);
		RdmDebug.debug("database will be updated to: " + lOSType);
	}

	/** Sets the Sysprep type variable based on the ID passed in.
	 */
	public void setSysprepType(int iSysprepTypeID)
	{
		Integer integ = new Integer(iSysprepTypeID);
		lSysprepType = new Long(integ.longValue());
		RdmDebug.debug("setting SysprepTypein: " + iSysprepTypeID);
		RdmDebug.debug("database will be updated to: " + lSysprepType);
	}


	public int getFileOrDir()
	{
		return JFileChooser.FILES_AND_DIRECTORIES;
	}

	private final void initComponents()
	{
		taInstructions = new JTextArea();
		lbOsType = new JLabel();
		cbOsType = new JComboBox();
		lbSourceInfo = new JLabel();
		pbBrowse = new JButton();
		lbMachineType = new JLabel();

		setLayout(new GridBagLayout());

		taInstructions.setWrapStyleWord(true);
		taInstructions.setLineWrap(true);
		taInstructions.setEditable(false);
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();

		gridBagConstraints1.gridwidth = 2;
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints1.insets = new Insets(10, 10, 5, 10);
		add(taInstructions, gridBagConstraints1);

		lbOsType.setText("lbOsType");
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();

		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 1;
		gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints2.insets = new Insets(5, 10, 0, 10);
		add(lbOsType, gridBagConstraints2);

		cbOsType.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent evt)
			{
				itemOsTypeChanged(evt);
			}
		});

		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();

		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridy = 2;
		gridBagConstraints3.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints3.insets = new Insets(5, 10, 5, 10);
		add(cbOsType, gridBagConstraints3);

		lbSourceInfo.setText("lbSoureInfo");
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();

		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = 7;
		gridBagConstraints4.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints4.insets = new Insets(5, 10, 0, 10);
		add(lbSourceInfo, gridBagConstraints4);

		pbBrowse.setText("pbBrowse");
		pbBrowse.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent evt)
			{
				browseFile(evt);
			}
		});

		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();

		gridBagConstraints5.gridx = 1;
		gridBagConstraints5.gridy = 8;
		gridBagConstraints5.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints5.insets = new Insets(5, 0, 10, 10);
		add(pbBrowse, gridBagConstraints5);

		lbMachineType.setText("lbMachineType");
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();

		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.gridy = 5;
		gridBagConstraints6.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints6.insets = new Insets(5, 10, 0, 10);
		add(lbMachineType, gridBagConstraints6);


	}

	/**
	 * Event listener for button Browse.
	 */
	private final void browseFile(ActionEvent evt)
	{
		// Variables declaration
		String sFile = null;
		String sDirectory = null;
		String sSourcePathWCI = null;
		// End of variables declaration
		TWGFileDialog twgfd = new TWGFileDialog(
			getFrame(),
			rdmResourceBundle.getMessage("IM_BROWSE_DONORIMPORT_DIALOG_TITLE"),
			1);

		setFileDialogSourceLocalOrServer(twgfd);

		// Set the initial file filter.
		twgfd.setInitialFileFilter(rdmResourceBundle.getMessage("IM_PQI_FILE_FILTER"));
		// Add the lower case file filter.
		twgfd.addFileFilter(rdmResourceBundle.getMessage("IM_PQI_LCASE_FILE_FILTER"));
		twgfd.setFileFilterChangeable(true);
		twgfd.setVisible(true);

		// Determine if the user searched for image Source on Local or Server.
		getSourceLocalOrServer(twgfd);

		if (twgfd.getFile() != null)
		{
			// The dialog may report the directory with '/' separators; these are converted to the
			// local separator before the paths are joined.
			sDirectory = twgfd.getDirectory().replace('/', File.separatorChar);
			RdmDebug.debug(sDirectory);
			sFile = twgfd.getFile();
			RdmDebug.debug(sFile);

			// This uses the same single-separator rule as getSourceFilePaths, with File.separator
			// here.
			if (sDirectory.charAt(sDirectory.length() -1) ==
				File.separatorChar)
			{
				RdmDebug.debug("if getTextFieldValues: " + sDirectory + sFile);
				sSourcePathWCI = sDirectory + sFile;
			}
			else
			{
				RdmDebug.debug("else getTextFieldValues: " + sDirectory + File.separator + sFile);
				sSourcePathWCI = sDirectory + File.separator + sFile;
			}
			// The source field holds only the directory. The file name goes to the exe parameters
			// and the full path to sSourceString, which setCreateNewInfo checks.
			tfSourceInfo.setText(sDirectory);
			setExeParms(sFile);
			tfExeParms.setText(sFile);
			setSourceString(sSourcePathWCI);
			setCreateNewInfo();
		}
		else if (twgfd.getDirectory() != null)
		{
			RdmDebug.debug("InputModuleWCIPanel.browseFile() Cancel was chosen or another undetectable error happened.");
		}
	}

	/** If the MachineType field is blank, use the value saved in sMachineType
	 * (this occurs when the user has tried to edit their image folder and has
	 * deleted the field contents); otherwise process the updated information.
	 * @return boolean false if field was blank and true if there was information in the
	 * field.
	 */
	private final boolean machineTypeInfoChanged()
	{
		boolean bRC = true; // assume field has information in it

		if (isMachineTypeBlank())
		{

			// if MachineType field is blank then use the value saved
			// in sMachineType (this occurs when the user
			// has tried to edit their image folder and has deleted the field contents)
			tfMachineType.setText(getMachineType());
			// The saved value has been restored into the field, and false tells
			// validateOtherUserEditableFieldsDuringEditMode to report the blank field.
			bRC = false; // field was blank
		}
		else
		{
			// process updated information
			String sNewMachineType = tfMachineType.getText();
			// The comparison ignores case, so changing only the letter case (for example "ab12" to
			// "AB12") asks nothing and updates nothing.
			if (getMachineType().compareToIgnoreCase(sNewMachineType) != 0)
			{
				if (JOptionPane.showConfirmDialog(
					getFrame(),
					rdmResourceBundle.getMessage("IM_WCI_CONFIRM_MACH_TYPE_CHANGE"),
					rdmResourceBundle.getMessage("IM_WCI_ImageProperty_Title"),
					JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION)
				{
					setMachineType(sNewMachineType);
					setDataHasChanged(true);

					// The database is updated as soon as the user confirms, separately from the
					// image save. %1 is replaced by the new machine type and %2 by the image id.
					String updateString = RdmUtil.sqlSubstituteSubstring(
						InputModConstants.UPDATE_MACHINETYPE_IN_DONORIMAGE,
						"%1",
						sNewMachineType);
					updateString = RdmUtil.sqlSubstituteSubstring(
						updateString,
						"%2",
						iIMImageId);
					if (updateString != null)
					{
						objectToGetDBAccess.updateDb(updateString);
					}

				}
			}
		}
		return bRC;

	}

	@Override
	public RdmReturnStr validateOtherUserEditableFieldsDuringEditMode()
	{
		RdmReturnStr rReturnStr = new RdmReturnStr();
		// make sure MachineType field is not blank
		if (!machineTypeInfoChanged())
		{
			rReturnStr.bReturn = false;
			rReturnStr.str = rdmResourceBundle.getMessage("IM_MACHINETYPE_CANNOT_BBLANK");
			// The caller receives this code together with the blank machine type message.
			rReturnStr.lReturn = 12292L;
		} else
		{
			rReturnStr.bReturn = true;
		}
		return rReturnStr;
	}

	private final void focusLostSourceInfo(FocusEvent evt)
	{
		checkAndSetConsoleIsRemote();
		setSourceString(tfSourceInfo.getText());
		setCreateNewInfo();
	}

	/** Updates the sysprep type from the combo box and, if the machine type and
	 * source are set and the source is a WCI file, enables creating the new image.
	 */
	public void setCreateNewInfo()
	{
		// The sysprep type is recomputed from the combo box on every call: Reseal maps to 1 and
		// anything else maps to 2.
		int iOSIdx = cbOsType.getSelectedIndex();
		String sSrcPath = getSourceString();
		String sValue = (String) cbSysprepType.getSelectedItem();
		if (sValue.compareToIgnoreCase(rdmResourceBundle.getMessage("IM_SYSPREPTYPE_ITEM_RESEAL")) == 0)
		{
			lSysprepType = new Long(1);
		}
		else
		{// default
			lSysprepType = new Long(2);
		}

		if (isMachineTypeBlank())
		{
			// The Create New button cannot be enabled yet. The listener enables it once the user
			// types a machine type.
			setMachineTypeDocumentListener(); // so can enable New Image button
		}
		else
		{

			if (!isSourceInfoBlank())
			{
				// check SourcePath
				if(wciInputMod.isWCIFile(sSrcPath))
				{
					// The field is filled from getExeParms first and then replaced with the WCI
					// main file name.
					tfExeParms.setText(getExeParms());
					setExeParms(wciInputMod.getWCIMainFile());
					tfExeParms.setText(wciInputMod.getWCIMainFile());

					setMachineType(tfMachineType.getText());
					setDataHasChanged(true);
					repaint(5);
					timMainPanel.enableCreateNewButton();
				}
			}
		}
	} // setCreateNewInfo

	/** Sets the source path.
	 */
	public void setSourceInfoPath(String sSrcPath)
	{
		RdmDebug.debug(sSrcPath);
		File WCI_file = null;
		String sTempPath;
		sTempPath= sSrcPath;
		RdmDebug.debug("setSourceInfoPath: From sSrcPath <" + sTempPath);
		// Trailing separators are removed before the name is taken. For example, "C:\img\x.pqi"
		// becomes "C:\img\" by dropping the final name "x.pqi".
		sTempPath= ParseKeyValuePairFile.stripOffExtraCharsEnd(sTempPath, File.separator);
		WCI_file = new File(sTempPath);
		// keep only the directory part of the path
		sTempPath=sTempPath.substring(0,sTempPath.length() - WCI_file.getName().length());
		tfSourceInfo.setText(sTempPath);
	}

	/**
	* Determines if the MachineType information field is blank.  Handles null, "" or 0 length.
	*/
	public boolean isMachineTypeBlank()
	{
		// As a side effect, focus moves to the empty field so the user can correct it.
		boolean bRC = true;

			String sMachineType = tfMachineType.getText();
			if (sMachineType == null)
			{
				if (tfMachineType.isRequestFocusEnabled())
				{
					tfMachineType.requestFocus();
				}
			}
			else if (sMachineType.equals(""))
			{
				if (tfMachineType.isRequestFocusEnabled())
				{
					tfMachineType.requestFocus();
				}
			}
			else if (sMachineType.length() == 0)
			{
				if (tfMachineType.isRequestFocusEnabled())
				{
					tfMachineType.requestFocus();
				}
			}
			else
			{
				bRC = false; // field has data
			}

		return (bRC);
	} // isMachineTypeBlank


	/** Determines if the Source information field is blank.  Handles null, "" or 0
	* length.
	*/
	public boolean isSourceInfoBlank()
	{
		boolean bRC = true;

		String sSourceInfo = tfSourceInfo.getText();
		if (sSourceInfo == null)
		{
			if (tfSourceInfo.isRequestFocusEnabled())
			{
				tfSourceInfo.requestFocus();
			}
		}
		else if (sSourceInfo.equals(""))
		{
			if (tfSourceInfo.isRequestFocusEnabled())
			{
				tfSourceInfo.requestFocus();
			}
		}
		else if (sSourceInfo.length() == 0)
		{
			if (tfSourceInfo.isRequestFocusEnabled())
			{
				tfSourceInfo.requestFocus();
			}
		}
		else
		{
			bRC = false; // field has data
		}

		return (bRC);
	} // isSourceInfoBlank

	/** Registers a document listener in the MachineType field. This is needed so the
	* the we'll know if the user has modified the field since the last time it's
	* contents were checked.
	*/
	public void setMachineTypeDocumentListener()
	{
		// Each call adds another listener to the document. With several registered,
		// fieldHasChanged runs once per listener for each edit.
		flMachineTypeNameListener = new FieldListener();
		flMachineTypeNameListener.setIMFrame(this);
		tfMachineType.getDocument().addDocumentListener(flMachineTypeNameListener);
	}


	/** Invoked when the user changes information in the MachineType field.
	*/
	protected void fieldHasChanged()
	{
		timMainPanel.enableCreateNewButton();
	}

	/** Checks if the required information for the WCI image has a valid value.
	 * Specifically, MachineType and Source Path fields and the sysprep type.
	 * If one is not valid, the user is notified and
	 * given an appropriate message to correct the situation.
	 */
	public boolean validateBeforeCreatingImageOk()
	{
		boolean bRC = false;
		
		// In edit mode the sysprep/OS combination is checked first, so that message comes before
		// any blank field message.
		if(bInEditMode && isSysprepTypeValid() == false)
		{
			JOptionPane.showMessageDialog(getFrame(),
				rdmResourceBundle.getMessage("IM_MACHINETYPE_SYSPREPTYPE_INVALID"));
				return (bRC);
		}
		
		if (isMachineTypeBlank())
		{
			JOptionPane.showMessageDialog(getFrame(),
				rdmResourceBundle.getMessage("IM_MACHINETYPE_WCIBLANK"));
			setMachineTypeDocumentListener(); // so can enable New Image button
		}
		else if (isSourceInfoBlank() && (bInEditMode == false))
		{
			JOptionPane.showMessageDialog(getFrame(),
				rdmResourceBundle.getMessage("IM_SOURCEFILE_WCIBLANK"));
			timMainPanel.enableCreateNewButton();
		}
		else
		{
			if (isSysprepTypeValid() == false)
			{
				JOptionPane.showMessageDialog(getFrame(),
					rdmResourceBundle.getMessage("IM_MACHINETYPE_SYSPREPTYPE_INVALID"));
				return (bRC);
			}

			// data field is not blank
			setMachineType(tfMachineType.getText());
			setDataHasChanged(true);
			// WCI images are always marked as not copied uncompressed.
			setCopyFileUncompressed(false);
			// If composeSQLString returns null, only an error is logged, yet this method still
			// returns true.
			setWCIDatabaseStatement();
			bRC = true;
		}

		return (bRC);
	}

	/**
	 * Returns true if we have a possible valid sysprep and ostype combination, false otherwise.
	 */
	public boolean isSysprepTypeValid()
	{
		// OS type ids of 3 or less cannot be combined with sysprep type 2 (Factory Defaults).
		// Every other pairing is accepted, including all pairings with Reseal (1).
		if(lOSType <= 3 && lSysprepType == 2)
		{
			return (false);
		}
		else
		{
			return (true);
		}
	}

	/** Listens for the user changing an OS type (as in from Win to Linux).
	 */
	private final void itemOsTypeChanged(ActionEvent evt)
	{
		// The selected item text is looked up with selector 0, which returns the OS type id later
		// used to compose the database statement.
		JComboBox cbSelected = (JComboBox) evt.getSource();

		String Objectname = (String) cbSelected.getSelectedItem();

		int iInpt = 0;

		// Implied parm: iInpt = 0, so get ostype id
		int iOsId = wciInputMod.getIDfromHashMap(Objectname, iInpt);
		setOsType(iOsId);
	}

	/** Listens for the user changing a Sysprep type (reseal vs factory defaults).
	 */
	private final void itemSysprepTypeChanged(ActionEvent evt)
	{
		// Ignore events fired while the panel is being initialized
		if (bInitializing)
		{
			return;
		}

		JComboBox cbSelected = (JComboBox) evt.getSource();

		int iOSTypeIdx = cbSelected.getSelectedIndex();
		String Objectname = (String) cbSelected.getSelectedItem();
		int iSysprepTypeId = 0;

		// Only an exact, case-sensitive match with the Factory Defaults text maps to 2; any other
		// item maps to 1 (Reseal). setCreateNewInfo applies the same mapping but compares ignoring
		// case.
		if (Objectname.compareTo(rdmResourceBundle.getMessage("IM_SYSPREPTYPE_ITEM_FACTORY")) == 0)
		{
			iSysprepTypeId = 2;
		} else
		{
			iSysprepTypeId = 1;
		}

		// The new type is stored in the field and in the database before the combination is
		// validated below.
		setSysprepType(iSysprepTypeId);
		wciInputMod.updateSysprepType(iSysprepTypeId, iIMImageId);
		setDataHasChanged(true);

		// revert the selection if the new combination is not valid
		if (bInEditMode && validateBeforeCreatingImageOk() == false)
		{
			int iSysprepTypeIdNew, iNewSelectedIdx;
			switch (iOSTypeIdx)
			{
				case 0: // "Reseal" selected
				{
					iSysprepTypeIdNew = 2; // Factory Default
					iNewSelectedIdx = 1;
					break;
				}
				case 1: // "Factory Defaults" selected
				{
					iSysprepTypeIdNew = 1; // Reseal
					iNewSelectedIdx = 0;
					break;
				}
				default:
				{
					iSysprepTypeIdNew = 1; // Reseal
					iNewSelectedIdx = 0;
					break;
				}
			}

			setSysprepType(iSysprepTypeIdNew);
			wciInputMod.updateSysprepType(iSysprepTypeIdNew, iIMImageId);
			setDataHasChanged(true);
			// Changing the selection here fires this listener again with the reverted item.
			cbSelected.setSelectedIndex(iNewSelectedIdx);
		}
		} // itemSysprepTypeChanged

	/**
	 * Called when the selected tab changes; updates the help context.
	 */
	public void stateChanged(ChangeEvent e)
	{
	   int selectedTabIndex = ((JTabbedPane)e.getSource()).getSelectedIndex();

	   RdmDebug.debug("State change detected. Tab selected: " + selectedTabIndex);

	   // Tab indexes other than 0 and 1 leave the current help context unchanged.
	   switch(selectedTabIndex)
	   {
	   	 case 0:
	   	 	timMainPanel.setHelpContext("Wci.InputModulePanelGeneral");
	   	 	break;

	   	 case 1:
	   	 	timMainPanel.setHelpContext("Wci.InputModulePanelSetup");
	   	 	break;
	   }
	}

	/**
	 * Initialize (default) state for class's instance variables.
	 */
	private final void initState()
	{
		bInitializing = true; // true => in initing state
		bInEditMode = false;
	}

	public InputModuleWCIPanel()
	{
		super();

		initState();
	}

	protected LimitedInputBoundedTextField tfMachineType;
	// source string is used for checking for a valid wci file
	protected String sSourceString;

	// user customizable fields
	protected WCI_InputMod wciInputMod;

	protected java.util.ArrayList arrlOSType;
	protected Long lOSType;
	protected Long lLang;
	protected Long lSysprepType;
	protected String sMachineType;
	protected String sOSType;
	protected String sStripLeadingSubstring;
	protected boolean bRemoveLeadingSubstring;
	protected FieldListener flMachineTypeNameListener;
	private boolean bInitializing;
	private boolean bInEditMode;

	private JTextArea taInstructions;
	private JLabel lbMachineType;
	private JComboBox cbOsType;

	private JLabel lbSourceInfo;

	private JLabel lbOsType;
	private JButton pbBrowse;

	private JLabel lbSysprepType;
	private JComboBox cbSysprepType;

	/**
	 * This forwards every kind of document change to the panel. setIMFrame must be called before
	 * the listener is registered, or the assertions fail on the first edit.
	 */
	class FieldListener implements DocumentListener
	{
		InputModuleWCIPanel imFrame;

		public void setIMFrame(InputModuleWCIPanel imFrame)
		{
			this.imFrame = imFrame;
		}

		public void insertUpdate(DocumentEvent e)
		{
			Assert.assertNotNull(imFrame);
			imFrame.fieldHasChanged();
		}

		public void removeUpdate(DocumentEvent e)
		{
			Assert.assertNotNull(imFrame);
			imFrame.fieldHasChanged();
		}

		public void changedUpdate(DocumentEvent e)
		{
			Assert.assertNotNull(imFrame);
			imFrame.fieldHasChanged();
		}

	} // FieldListener

	
} // INPUTMODULEWCIPANEL
