/*
 * Builds and drives a Swing setup panel for creating or editing a deployment image. The user picks
 * an image type (the switches label the type ids OS, service pack, wallpaper, SDA, application and
 * SMA), chooses a source through browse dialogs, and gets executable name and parameter fields
 * filled per type. setTemplateManager must run before initPanelLayout, because the combo boxes are
 * filled from the lookup object it creates. determineView shows and hides component groups for the
 * chosen type; browse actions and focus loss on the source field fill the other fields.
 * validateBeforeCreatingImageOk checks the fields and composes the database statement, and the
 * post-work methods write a launcher batch file or copy a hive file to the server.
 */
package com.ibm.rdm.template.wni;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.RdmUtilForLinux;
import com.ibm.rdm.base.RdmReturnInt;
import com.ibm.rdm.base.RdmReturnStr;
import com.ibm.rdm.base.SendFileNotifyCompleteReceiver;
import com.ibm.rdm.base.SendFileViaServiceNode;
import com.ibm.rdm.template.base.RDMGuiConstants;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskUtil;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.tim.FileListBuilder;
import com.ibm.rdm.tim.ImageEntry;
import com.ibm.rdm.tim.ImageProgressCancelReceiver;
import com.ibm.rdm.tim.TimImage;
import com.ibm.rdm.tim.timinput.DeviceDrvInputMod;
import com.ibm.rdm.tim.timinput.DeviceDrvrUtilsInputMod;
import com.ibm.rdm.tim.timinput.IMFileSystem;
import com.ibm.rdm.tim.timinput.InputModConstants;
import com.ibm.rdm.tim.timinput.InputModuleBasePanel;
import com.ibm.rdm.uicontrols.LimitedInputBoundedTextField;
import com.tivoli.twg.console.TWGConsoleColor;
import com.tivoli.twg.guilibs.TWGDirectoryChooser;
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
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The panel is its own listener for both buttons, routing them by action command in
 * actionPerformed, while the combo boxes use anonymous listeners. It also registers itself as the
 * completion receiver for file sends, so notifyAfterSendFiles sets the flag that
 * makeACopyOfHivesftFile polls.
 */
public class InputModuleWNIPanel extends InputModuleBasePanel
	implements
		ActionListener,
		ItemListener,
		FocusListener,
		ChangeListener,
		RDMGuiConstants,
		SendFileNotifyCompleteReceiver, ImageProgressCancelReceiver {


	/** Name of the JButton's command used to identify event sources. */
	protected static final String sBrowse = "Browse";
	/**
	 * Action command of the application file-browse button. actionPerformed compares commands with
	 * equals, so this string and sBrowse must stay different or one button would open the other's
	 * dialog.
	 */
	protected static final String sFileBrowse = "FileBrowse";


	/** Relative path used when creating image on the server. */
	protected String sRelativePath;

	/**
	 * Display name of the selected language. The language combo listener, langItemStateChanged and
	 * OS validation all write it, and it is passed to the verification object as the OS language
	 * text.
	 */
	protected String sLanguageString;


	/**
	 * Service pack number entry. addServicePackTextField limits it to two characters from 0 to 9
	 * and starts it at "0". setSPExeAndParms copies its text into sServicePackVersion.
	 */
	protected LimitedInputBoundedTextField tfServicePackSelect;

	/** Instructions on how to use this module */
	protected JTextArea taInstructions;

	/** WNI specific code */
	protected WNI_InputMod wniInputMod;

	/**
	 * Image type chooser. Its selected string is turned into an image type id through
	 * getIDfromHashMap with selector 1, and almost every per-type decision in the panel starts
	 * from that id.
	 */
	protected JComboBox cbImageTypeSelect;
	protected JLabel lbOSSelect;
	protected JLabel lbLangSelectType;
	protected JComboBox cbLanguageSelect;
	protected JComboBox cbOSSelect;
	/**
	 * The service pack OS label and combo occupy the same grid cells as lbOSSelect and cbOSSelect
	 * (column 0, rows 3 and 4). The view builders hide one pair whenever they show the other, so
	 * only one pair appears at a time.
	 */
	protected JLabel lbSPOsSelect;
	protected JComboBox cbSPOSSelect;
	protected JLabel lbImageType;
	protected JLabel lbServicePack;

	protected JButton pbBrowse;
	protected JButton pbFileBrowse;

	/**
	 * Lists returned by wniInputMod for the four combo boxes. Their entries are added to the
	 * combos in list order, so index 0 of each combo is the first database row.
	 */
	protected ArrayList arrlImageType;
	protected ArrayList arrlOSType;
	protected ArrayList arrlOSSPType;
	protected ArrayList arrlLang;

	/** Operating System ID associated with the Operating System specified by the user */
	protected int iOSType;

	/**
	 * Boxed copies of the OS type id and language id. setOsType and setWNILanguage keep them in
	 * step with the int values, and composeSQLString receives them. lLang stays null until a
	 * language has been set.
	 */
	protected Long lOSType;
	protected Long lLang;


	/**
	 * Stays 0 until setServicePackNumber runs, because it is an int field. getOutputMultiVol
	 * treats 0 as "no service pack".
	 */
	protected int iServicePackNumber;
	protected String sServicePackVersion;

	protected String sOSType;
	protected String sLang;

	protected boolean bServicePack;
	protected boolean bBitmapImage;

	/** Label with helpful information about using parms */
	protected JLabel lbExeParmHelpfulText;
	/**
	 * Application source directory. actionFileBrowse sets it from the source field, and
	 * createDirectoryDialogApp sets it from the chosen directory. createFileDialogApp takes its
	 * first character as the drive, and getTextFieldValuesApp strips it from the chosen path.
	 */
	protected String sAppSource;
	/**
	 * Set to false by initFields and to true by the notifyAfterSendFiles callback, which may come
	 * from the send thread. makeACopyOfHivesftFile polls it. initFields is the only code here that
	 * writes false.
	 */
	protected boolean bTransferringFiles;
	/**
	 * Language id mirrored by setWNILanguage. sendCommandToServer sends it to the server as an
	 * Integer input parameter.
	 */
	protected int iLangDir;
	/**
	 * Records bResultFromLocal after a successful OS browse, so callers can later tell where the
	 * chosen OS source lives.
	 */
	protected boolean bServerSrcIsSelectedOnConsole;

	/**
	 * Must run before initPanelLayout, because initComboBox and the populate methods read from
	 * wniInputMod. Each call replaces wniInputMod with a fresh instance initialised against the
	 * given manager.
	 */
	public void setTemplateManager(TemplateManager objectToGetDBAccess) {

		Assert.assertNotNull(objectToGetDBAccess);
		this.objectToGetDBAccess = objectToGetDBAccess;
		RdmDebug.debug("InputModuleWNIPanel in setContainingObject");
		wniInputMod = new WNI_InputMod();
		wniInputMod.setInit(objectToGetDBAccess);
	}


	/**
	 * The only place that updates both the int and the Long OS id, so the combo listeners and
	 * validation all go through it. For example, an input of 3 gives iOSType 3 and lOSType 3L.
	 */
	public void setOsType(int iOSTypein) {
		iOSType = iOSTypein;

		/** convert the int iOSTypein to a Long  */
		Integer iTemp = new Integer(iOSTypein);
		lOSType = new Long(iTemp.longValue());
		RdmDebug.debug("setting OsTypein: " + iOSTypein);
		RdmDebug.debug("database will be updated to: " + lOSType);
	}

	public void setOsTypeString(String sOSTypein) {
		sOSType = sOSTypein;
	}

	public String getOsTypeString() {
		return sOSType;
	}

	public int getOsType() {
		return iOSType;
	}


	public String getServicePackVersion() {
		return sServicePackVersion;
	}

	public void setServicePackVersion(String sSPVersion) {
		sServicePackVersion = sSPVersion;
	}

	public int getServicePackNumber() {
		return iServicePackNumber;
	}

	/**
	 * Matching is exact. "1" through "4" map to the same number, and any other text, such as "01",
	 * " 2" or "5", gives -1. A null argument throws NullPointerException, because compareTo is
	 * called on it.
	 */
	public void setServicePackNumber(String sSPNumin)
	{
		if (sSPNumin.compareTo("1") == 0)
			iServicePackNumber = 1;
		else if (sSPNumin.compareTo("2") == 0)
			iServicePackNumber = 2;
		else if (sSPNumin.compareTo("3") == 0)
			iServicePackNumber = 3;
		else if (sSPNumin.compareTo("4") == 0)
			iServicePackNumber = 4;
		else
			iServicePackNumber = -1;
	}


	/**
	 * The order matters. initTextField must create the service pack field and initComboBox must
	 * create the OS, service pack and language combos and the language label before initPanelView
	 * adds them to the grid and the colour and mnemonic setters use them. determineView runs last
	 * and reapplies visibility, colours and focus order for the selected type.
	 */
	public void initPanelLayout() {

		RdmDebug.debug("InputModuleWNIPanel in initPanel");

		initButton();

		initLabels();

		initTextArea();

		initTextField();

		initComboBox();

		// Must follow initComboBox, because addOSComboBox and addLangComboBox create cbOSSelect,
		// cbSPOSSelect, cbLanguageSelect and lbLangSelectType, which this layout step adds.
		initPanelView();

		// Set help context id
		timMainPanel.setHelpContext("Wni.InputModulePanelGeneral");       //$NON-NLS-1$
		// These calls style the panel for the OS layout first. determineView then rebuilds
		// colours, mnemonics and focus order for whatever type is actually selected.
		setBaseColors();
		setPanelColors();
		setOsComponentColors();
		setOsMnemonicsAndAccelerators();

		checkAndSetConsoleIsRemote();

		determineView();

	}

	/**
	 * Sets up the panel for an existing image. It creates wniInputMod if setTemplateManager was
	 * never called, selects and locks the stored image type, hides the source path, and shows that
	 * type's fields read-only, apart from the executable name and parameters, which are reloaded
	 * from the stored image and stay editable.
	 */
	public void initPanelInEditMode()
	{

		if (wniInputMod == null)
		{
			wniInputMod = new WNI_InputMod();
			Assert.assertNotNull(wniInputMod);
			wniInputMod.setInit(objectToGetDBAccess);
			// These calls load the lookup tables so that getImgTypeStrFromImgTypeID and the other
			// id-to-string methods can translate the stored ids.
			wniInputMod.getImageTypeFromDB();
			wniInputMod.getOsTypeFromDB();

		}

		// return what type of Image is the active image.
		int iValue = getImageType();
		String sValue;
		sValue = wniInputMod.getImgTypeStrFromImgTypeID(iValue);
		// Selecting an item programmatically fires the combo's action listener. That listener only
		// acts when the id differs from getImageType, so reselecting the stored type changes
		// nothing.
		cbImageTypeSelect.setSelectedItem(sValue);

		// the image type can't be changed while editing
		cbImageTypeSelect.setEnabled(false);

		lbSourcePathLabel.setVisible(false);

		switch (iValue) {
		case 1: // OS
		{
			RdmDebug.debug("OS");
			/** Collect the Db values associated with this image (operating system, language, etc) */

			DBGetWniImage getWniImageDB =
				wniInputMod.getImageInfoFromDB(iIMImageId);
			// Refreshes the supported-OS lookup before getOSTypeStrFromOSTypeID translates the
			// stored OS id.
			wniInputMod.getDB_ONSupportedOS();

			// Setup for a windows image.

			tfSourceInfo.setVisible(false);
			pbBrowse.setVisible(false);
			pbFileBrowse.setVisible(false);
			tfServicePackSelect.setVisible(false);
			lbServicePack.setVisible(false);
			lbSPOsSelect.setVisible(false);
			cbSPOSSelect.setVisible(false);


			// The stored OS and language ids are turned into display strings and selected. If a
			// string is not in a non-editable combo, setSelectedItem leaves the current selection
			// in place.
			int iOSTypeValue = getWniImageDB.getOsType();
			String sOSTypeValue = wniInputMod.getOSTypeStrFromOSTypeID(iOSTypeValue);

			cbOSSelect.setVisible(true);
			cbOSSelect.setSelectedItem(sOSTypeValue);
			cbOSSelect.setEnabled(false);

			int iLang = getWniImageDB.getOsLang();
			String sLangValue = wniInputMod.getOSLangStrFromOSLangID(iLang);
			cbLanguageSelect.setVisible(true);
			cbLanguageSelect.setSelectedItem(sLangValue);
			cbLanguageSelect.setEnabled(false);

			tfExeName.setText(getExeNameString());
			tfExeName.setEditable(true);
			tfExeParms.setEditable(true);
			tfExeParms.setText(getExeParmsString());

			break;
		}
		case 2: // OS Service Pack
		{
			DBGetWniImage getWniImageDB = wniInputMod.getImageInfoFromDB(iIMImageId);
			// Loads the service pack lookup so that getSPTypeStrFromOSTypeID can translate the
			// stored OS id.
			wniInputMod.getDB_FromWniSupportedSP();

			// Setup for a windows service pack.
			RdmDebug.debug("in SP");

			tfSourceInfo.setVisible(false);
			pbBrowse.setVisible(false);
			pbFileBrowse.setVisible(false);
			cbLanguageSelect.setVisible(false);
			lbOSSelect.setVisible(false);
			cbOSSelect.setEnabled(false);
			lbSPOsSelect.setVisible(true);

			String sSPTypeValue = wniInputMod.getSPTypeStrFromOSTypeID(getWniImageDB.getOsType());
			cbSPOSSelect.setVisible(true);
			cbSPOSSelect.setSelectedItem(sSPTypeValue);
			cbSPOSSelect.setEnabled(false);

			lbServicePack.setVisible(true);
			tfServicePackSelect.setVisible(true);
			// Shows the stored service pack version as read-only text, because the version is part
			// of what identifies the image.
			tfServicePackSelect.setText(getWniImageDB.getSpVersion());

			tfServicePackSelect.setEditable(false);
			tfExeName.setText(getExeNameString());
			tfExeName.setEditable(true);
			tfExeParms.setEditable(true);
			tfExeParms.setText(getExeParmsString());

			break;
		}
		// The wallpaper branch also hides the executable fields and then falls into the SDA/SMA
		// branch. That branch repeats the hiding, writes the stored exe texts and never makes the
		// fields visible again, so they stay hidden for wallpaper.
		case 4: // Wallpaper
			RdmDebug.debug("Wallpaper in edit");
			tfSourceInfo.setVisible(false);
			pbBrowse.setVisible(false);
			pbFileBrowse.setVisible(false);
			tfServicePackSelect.setVisible(false);
			lbServicePack.setVisible(false);
			lbOSSelect.setVisible(false);
			cbOSSelect.setVisible(false);
			lbSPOsSelect.setVisible(false);
			cbSPOSSelect.setVisible(false);
			lbLangSelectType.setVisible(false);
			cbLanguageSelect.setVisible(false);
			tfExeName.setVisible(false);
			tfExeParms.setVisible(false);

			// falls through
		case 5: // SDA
		case 7: // SMA
			RdmDebug.debug("SDA");
			RdmDebug.debug("SMA");

			tfSourceInfo.setVisible(false);
			pbBrowse.setVisible(false);
			pbFileBrowse.setVisible(false);
			tfServicePackSelect.setVisible(false);
			lbServicePack.setVisible(false);
			lbOSSelect.setVisible(false);
			cbOSSelect.setVisible(false);
			lbSPOsSelect.setVisible(false);
			cbSPOSSelect.setVisible(false);
			lbLangSelectType.setVisible(false);
			cbLanguageSelect.setVisible(false);
			tfExeName.setText(getExeNameString());
			tfExeName.setEditable(true);
			tfExeParms.setEditable(true);
			tfExeParms.setText(getExeParmsString());
			break;
		// Application images get the same treatment as SDA and SMA: every OS, language, service
		// pack and source control is hidden, and only the executable fields are reloaded.
		case 6: // Application
			RdmDebug.debug("App");
			tfSourceInfo.setVisible(false);
			pbBrowse.setVisible(false);
			pbFileBrowse.setVisible(false);
			tfServicePackSelect.setVisible(false);
			lbServicePack.setVisible(false);
			lbOSSelect.setVisible(false);
			cbOSSelect.setVisible(false);
			lbSPOsSelect.setVisible(false);
			cbSPOSSelect.setVisible(false);
			lbLangSelectType.setVisible(false);
			cbLanguageSelect.setVisible(false);
			tfExeName.setText(getExeNameString());
			tfExeName.setEditable(true);
			tfExeParms.setEditable(true);
			tfExeParms.setText(getExeParmsString());
			break;
		default :

			break;
		}

		this.setExeDocumentListener();

	}

	/**
	 * Fills the image type combo from the database and selects the entry for the current image
	 * type, where 0 means none yet and picks the first entry. It then adds the type listener,
	 * builds the OS and language combos and stores the selected entry's id back as the image type.
	 * If the list is empty it only logs an error, and the OS and language combos are never
	 * created.
	 */
	protected void initComboBox() {
		RdmDebug.debug("InputModuleWNIPanel.initComboBox()");
		bBitmapImage = false;
		bServicePack = false;


		arrlLang = new ArrayList();
		arrlImageType = new ArrayList();
		cbImageTypeSelect = new JComboBox();

		cbImageTypeSelect.setVisible(true);
		arrlImageType = new ArrayList();
		arrlImageType = wniInputMod.getImageTypeFromDB();

		Assert.assertNotNull(cbImageTypeSelect);

		if (arrlImageType.size() > 0) {
			for (int i = 0; i < arrlImageType.size(); i++) {
				cbImageTypeSelect.addItem(arrlImageType.get(i));
			}
			/** Set the drop down menu selection based on the image type in the database  */
			int iValue = getImageType();
			// Id 0 means no image type is set yet, so the first entry is used. Any other id is
			// translated to its display string and selected by value.
			if (iValue == 0) {
				cbImageTypeSelect.setSelectedIndex(iValue);
			} else {
				String sValue =
					wniInputMod.getImgTypeStrFromImgTypeID(iValue);
				cbImageTypeSelect.setSelectedItem(sValue);
			}

			/** Image Type Combo Box -- it contains a list of the supported image types */
			cbImageTypeSelect.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					JComboBox jcTemp = (JComboBox) e.getSource();
					String tempStr = (String) jcTemp.getSelectedItem();
					int iTemp = wniInputMod.getIDfromHashMap(tempStr, 1);
					if (getImageType() != iTemp) {
						setImageType(iTemp);
						determineView();
						clearTextFields();
					}
				}
			});

			/** Setup the OS and Language combo boxes */
			addOSComboBox();
			addLangComboBox();

			// The first entry is treated as the OS type, so the OS and language selectors are
			// shown when index 0 is selected.
			if (cbImageTypeSelect.getSelectedIndex() == 0) // OS
			{
				enableOSComboBoxView();
				enableLangComboBoxView();
			}

			/** Get the string associated with Image Type from the combo box. */
			String sSelectedItem = (String) cbImageTypeSelect.getSelectedItem();

			// use the sSelectedItem as an index into the image type hash.
			RdmDebug.debug("string associated with ImageType: " + sSelectedItem);
			// Stores the id of whatever ended up selected. If the stored type's string was missing
			// from the combo, the first added entry stays selected and its id replaces the stored
			// id.
			setImageType(wniInputMod.getIDfromHashMap(sSelectedItem, 1));
			RdmDebug.debug(
				"initization of imagetype: " + getImageType());

		} else {
			RdmDebug.error(
				"InputModuleWNIPanel.initComboBox(): An error occurred.  The ImageType couldn't be retrieved from Database");
		}
	}

	/**
	 * The panel registers itself as the focus listener of the source field, so leaving a non-empty
	 * field runs setCreateNewInfo and fills the executable fields.
	 */
	protected void initTextField() {

		tfSourceInfo = new JTextField();
		tfSourceInfo.addFocusListener(this);
		tfSourceInfo.setEnabled(true);

		tfExeName = new JTextField();
		tfExeName.setEnabled(true);

		tfExeParms = new JTextField();
		tfExeParms.setEnabled(true);

		addServicePackTextField();

	}


	/** Builds the View when an OS is processed  */

	public void buildOSView() {
		enableOSComboBoxView();
		disableSPOSComboBoxView();
		enableLangComboBoxView();
		enableSourceTextFieldView();
		disableServicePackTextFieldView();
		disableAppFileBrowseView();


		setOsComponentColors();
		setOsMnemonicsAndAccelerators();

	}



	/**
	 * Swaps the OS selector for the service pack OS selector, shows the service pack number field
	 * and the source row, and hides the language and application controls. The service pack
	 * mnemonic setter enables the executable fields.
	 */
	public void buildSPView() {
		bServicePack = true;
		enableSPOSComboBoxView();
		disableOSComboBoxView();
		enableServicePackTextFieldView();
		enableSourceTextFieldView();
		disableLangComboBoxView();
		disableAppFileBrowseView();

		setSPComponentColors();
		setSPMnemonicsAndAccelerators();
	}




	/**
	 * Builds View when Bitmaps are processed (Backgrounds, wallpaper etc)
	 */
	public void buildWallpaperView() {
		bBitmapImage = true;

		enableSourceTextFieldView();
		disableOSComboBoxView();
		disableSPOSComboBoxView();
		disableServicePackTextFieldView();
		disableLangComboBoxView();
		disableAppFileBrowseView();

		setWallpaperComponentColors();
		setWallpaperMnemonicsAndAccelerators();
	}

	/**
	 * All applications (install.exe, install.msi)  fall under this view.
	 */
	public void buildApplicationView() {
		enableSourceTextFieldView();
		disableSPOSComboBoxView();
		disableOSComboBoxView();
		disableServicePackTextFieldView();
		disableLangComboBoxView();
		enableAppFileBrowseView();

		setApplicationComponentColors();
		setApplicationMnemonicsAndAccelerators();
	}

	/**
	 * Shows only the type and source row controls. The SDA mnemonic setter enables the executable
	 * fields that populateSDAExeAndParms fills.
	 */
	public void buildSDAView() {
		enableSourceTextFieldView();

		disableOSComboBoxView();
		disableSPOSComboBoxView();
		disableServicePackTextFieldView();
		disableLangComboBoxView();
		disableAppFileBrowseView();

		setSDAComponentColors();
		setSDAMnemonicsAndAccelerators();
	}

	/**
	 * Shows only the type and source row controls, like the SDA view, with the executable fields
	 * enabled for populateSMAExeAndParms.
	 */
	public void buildSMAView() {
		enableSourceTextFieldView();
		disableOSComboBoxView();
		disableSPOSComboBoxView();
		disableServicePackTextFieldView();
		disableLangComboBoxView();
		disableAppFileBrowseView();

		setSMAComponentColors();
		setSMAMnemonicsAndAccelerators();
	}


	protected void setPanelColors() {

		lbImageType.setBackground(getColorPanelBackground());
		lbImageType.setForeground(getColorPanelText());


	}

	/**
	 * Labels get the panel background and text colours, while the browse button gets the console
	 * button and control text colours.
	 */
	protected void setOsComponentColors() {

		TWGConsoleColor buttonColour;
		TWGConsoleColor textColour;

		buttonColour = TWGConsoleColor.getButtonColor();
		textColour = TWGConsoleColor.getControlTextColor();
		TWGConsoleColor.getControlColor();

		lbOSSelect.setBackground(getColorPanelBackground());
		lbOSSelect.setForeground(getColorPanelText());

		lbLangSelectType.setBackground(getColorPanelBackground());
		lbLangSelectType.setForeground(getColorPanelText());

		lbSourcePathLabel.setBackground(getColorPanelBackground());
		lbSourcePathLabel.setForeground(getColorPanelText());

		lbExeName.setBackground(getColorPanelBackground());
		lbExeName.setForeground(getColorPanelText());

		lbExeParms.setBackground(getColorPanelBackground());
		lbExeParms.setForeground(getColorPanelText());

		pbBrowse.setBackground(buttonColour);
		pbBrowse.setForeground(textColour);              // set control text color


	}

	/**
	 * Each mnemonic is the first character of a localised hot-key string, so an empty resource
	 * string would make charAt(0) throw. The focus chain runs from the image type combo through
	 * OS, language, source and browse and then back to the image type combo, and the executable
	 * fields are disabled because setOSExeAndParms fills them.
	 */
	protected void setOsMnemonicsAndAccelerators() {

		// Set the mnemonics for the labels in this panel
		lbImageType.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("IM_IMAGETYPE_LABEL_HK")               //$NON-NLS-1$
				.charAt(0));
		lbImageType.setLabelFor(cbImageTypeSelect);

		lbOSSelect.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("IM_OS_SELECT_LABEL_HK")               //$NON-NLS-1$
				.charAt(0));

		lbOSSelect.setLabelFor(cbOSSelect);

		lbLangSelectType.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("IM_OS_LANG_SELECT_LABEL_HK")          //$NON-NLS-1$
				.charAt(0));

		lbLangSelectType.setLabelFor(cbLanguageSelect);

		lbSourcePathLabel.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("IM_SOURCE_ENTER_LABEL_HK2")           //$NON-NLS-1$
				.charAt(0));

		lbSourcePathLabel.setLabelFor(tfSourceInfo);
		pbBrowse.setMnemonic(
			rdmResourceBundle
				.getMessage("IM_BTN_BROWSE_HK")                    //$NON-NLS-1$
				.charAt(0));


		cbImageTypeSelect.setNextFocusableComponent(cbOSSelect);
		cbOSSelect.setNextFocusableComponent(cbLanguageSelect);
		cbLanguageSelect.setNextFocusableComponent(tfSourceInfo);
		tfSourceInfo.setNextFocusableComponent(pbBrowse);
		pbBrowse.setNextFocusableComponent(cbImageTypeSelect);

		tfExeName.setEnabled(false);
		tfExeParms.setEnabled(false);

	}


	protected void setSPComponentColors() {

		TWGConsoleColor buttonColour;
		TWGConsoleColor textColour;

		buttonColour = TWGConsoleColor.getButtonColor();
		textColour = TWGConsoleColor.getControlTextColor();
		TWGConsoleColor.getControlColor();

		lbSPOsSelect.setBackground(getColorPanelBackground());
		lbSPOsSelect.setForeground(getColorPanelText());


		lbServicePack.setBackground(getColorPanelBackground());
		lbServicePack.setForeground(getColorPanelText());

		lbSourcePathLabel.setBackground(getColorPanelBackground());
		lbSourcePathLabel.setForeground(getColorPanelText());

		lbExeName.setBackground(getColorPanelBackground());
		lbExeName.setForeground(getColorPanelText());

		lbExeParms.setBackground(getColorPanelBackground());
		lbExeParms.setForeground(getColorPanelText());

		pbBrowse.setBackground(buttonColour);
		pbBrowse.setForeground(textColour);              // set control text color


	}

	/**
	 * Sets mnemonics for the service pack controls and the executable fields, enables those fields
	 * and sets a focus cycle: type, service pack OS, service pack number, source, browse, exe
	 * name, parameters, and back to type.
	 */
	protected void setSPMnemonicsAndAccelerators() {
		// Set the mnemonics for the labels in this panel
		lbImageType.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("IM_IMAGETYPE_LABEL_HK")               //$NON-NLS-1$
				.charAt(0));
		lbImageType.setLabelFor(cbImageTypeSelect);



		lbSPOsSelect.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("IM_OS_SELECT_LABEL_HK")               //$NON-NLS-1$
				.charAt(0));

		lbSPOsSelect.setLabelFor(cbSPOSSelect);

		lbServicePack.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("IM_SERVICEPACK_LABEL_HK")             //$NON-NLS-1$
				.charAt(0));
		lbServicePack.setLabelFor(tfServicePackSelect);



		lbSourcePathLabel.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("IM_SOURCE_ENTER_LABEL_HK2")            //$NON-NLS-1$
				.charAt(0));

		lbSourcePathLabel.setLabelFor(tfSourceInfo);
		pbBrowse.setMnemonic(
			rdmResourceBundle
				.getMessage("IM_BTN_BROWSE_HK")                    //$NON-NLS-1$
				.charAt(0));

		lbExeParms.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("EXECUTABLE_PARAMETERS_HK")               //$NON-NLS-1$
				.charAt(0));

		lbExeParms.setLabelFor(tfExeParms);

		lbExeName.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("EXECUTABLE_NAME_HK")               //$NON-NLS-1$
				.charAt(0));

		lbExeName.setLabelFor(tfExeName);

		enableExeNameExeParmTextFields();

		cbImageTypeSelect.setNextFocusableComponent(cbSPOSSelect);
		cbSPOSSelect.setNextFocusableComponent(tfServicePackSelect);
		tfServicePackSelect.setNextFocusableComponent(tfSourceInfo);
		tfSourceInfo.setNextFocusableComponent(pbBrowse);
		pbBrowse.setNextFocusableComponent(tfExeName);
		tfExeName.setNextFocusableComponent(tfExeParms);
		tfExeParms.setNextFocusableComponent(cbImageTypeSelect);

	}

	protected void setWallpaperComponentColors() {

		TWGConsoleColor buttonColour;
		TWGConsoleColor textColour;

		buttonColour = TWGConsoleColor.getButtonColor();
		textColour = TWGConsoleColor.getControlTextColor();
		TWGConsoleColor.getControlColor();

		lbSourcePathLabel.setBackground(getColorPanelBackground());
		lbSourcePathLabel.setForeground(getColorPanelText());

		pbBrowse.setBackground(buttonColour);
		pbBrowse.setForeground(textColour);              // set control text color


	}

	/**
	 * The focus chain skips the executable fields, which are disabled here because the wallpaper
	 * file name is stored in the parameters field instead.
	 */
	protected void setWallpaperMnemonicsAndAccelerators() {

		// Set the mnemonics for the labels in this panel
		lbImageType.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("IM_IMAGETYPE_LABEL_HK")               //$NON-NLS-1$
				.charAt(0));
		lbImageType.setLabelFor(cbImageTypeSelect);

		lbSourcePathLabel.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("IM_SOURCE_ENTER_LABEL_HK2")            //$NON-NLS-1$
				.charAt(0));

		lbSourcePathLabel.setLabelFor(tfSourceInfo);
		pbBrowse.setMnemonic(
			rdmResourceBundle
				.getMessage("IM_BTN_BROWSE_HK")                    //$NON-NLS-1$
				.charAt(0));

		tfExeName.setEnabled(false);
		tfExeParms.setEnabled(false);

		cbImageTypeSelect.setNextFocusableComponent(tfSourceInfo);
		tfSourceInfo.setNextFocusableComponent(pbBrowse);
		pbBrowse.setNextFocusableComponent(cbImageTypeSelect);

	}

	protected void setSDAComponentColors() {

		TWGConsoleColor buttonColour;
		TWGConsoleColor textColour;

		buttonColour = TWGConsoleColor.getButtonColor();
		textColour = TWGConsoleColor.getControlTextColor();
		TWGConsoleColor.getControlColor();

		lbSourcePathLabel.setBackground(getColorPanelBackground());
		lbSourcePathLabel.setForeground(getColorPanelText());

		pbBrowse.setBackground(buttonColour);
		pbBrowse.setForeground(textColour);              // set control text color


	}

	/**
	 * Sets the same focus cycle as the SMA and application views: type, source, browse, exe name,
	 * parameters, and back to type. The source label uses a different hot-key resource from the
	 * other views.
	 */
	protected void setSDAMnemonicsAndAccelerators() {
		// Set the mnemonics for the labels in this panel
		lbImageType.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("IM_IMAGETYPE_LABEL_HK")               //$NON-NLS-1$
				.charAt(0));
		lbImageType.setLabelFor(cbImageTypeSelect);

		lbSourcePathLabel.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("IM_SOURCE_ENTER_LABEL_HK")           //$NON-NLS-1$
				.charAt(0));

		lbSourcePathLabel.setLabelFor(tfSourceInfo);
		pbBrowse.setMnemonic(
			rdmResourceBundle
				.getMessage("IM_BTN_BROWSE_HK")                    //$NON-NLS-1$
				.charAt(0));

		lbExeParms.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("EXECUTABLE_PARAMETERS_HK")               //$NON-NLS-1$
				.charAt(0));
		lbExeParms.setLabelFor(tfExeParms);

		lbExeName.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("EXECUTABLE_NAME_HK")               //$NON-NLS-1$
				.charAt(0));
		lbExeName.setLabelFor(tfExeName);

		enableExeNameExeParmTextFields();

		// Set the focus order for this panel
		cbImageTypeSelect.setNextFocusableComponent(tfSourceInfo);
		tfSourceInfo.setNextFocusableComponent(pbBrowse);
		pbBrowse.setNextFocusableComponent(tfExeName);
		tfExeName.setNextFocusableComponent(tfExeParms);
		tfExeParms.setNextFocusableComponent(cbImageTypeSelect);

	}

	protected void setSMAComponentColors() {

		TWGConsoleColor buttonColour;
		TWGConsoleColor textColour;

		buttonColour = TWGConsoleColor.getButtonColor();
		textColour = TWGConsoleColor.getControlTextColor();
		TWGConsoleColor.getControlColor();

		lbSourcePathLabel.setBackground(getColorPanelBackground());
		lbSourcePathLabel.setForeground(getColorPanelText());

		pbBrowse.setBackground(buttonColour);
		pbBrowse.setForeground(textColour);              // set control text color


	}

	protected void setSMAMnemonicsAndAccelerators() {

		// Set the mnemonics for the labels in this panel
		lbImageType.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("IM_IMAGETYPE_LABEL_HK")               //$NON-NLS-1$
				.charAt(0));
		lbImageType.setLabelFor(cbImageTypeSelect);

		lbSourcePathLabel.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("IM_SOURCE_ENTER_LABEL_HK2")            //$NON-NLS-1$
				.charAt(0));

		lbSourcePathLabel.setLabelFor(tfSourceInfo);
		pbBrowse.setMnemonic(
			rdmResourceBundle
				.getMessage("IM_BTN_BROWSE_HK")                    //$NON-NLS-1$
				.charAt(0));

		lbExeParms.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("EXECUTABLE_PARAMETERS_HK")               //$NON-NLS-1$
				.charAt(0));
		lbExeParms.setLabelFor(tfExeParms);

		lbExeName.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("EXECUTABLE_NAME_HK")               //$NON-NLS-1$
				.charAt(0));
		lbExeName.setLabelFor(tfExeName);

		enableExeNameExeParmTextFields();

		// Set the focus order for this panel
		cbImageTypeSelect.setNextFocusableComponent(tfSourceInfo);
		tfSourceInfo.setNextFocusableComponent(pbBrowse);
		pbBrowse.setNextFocusableComponent(tfExeName);
		tfExeName.setNextFocusableComponent(tfExeParms);
		tfExeParms.setNextFocusableComponent(cbImageTypeSelect);

	}

	protected void setApplicationComponentColors() {

		TWGConsoleColor buttonColour;
		TWGConsoleColor textColour;

		buttonColour = TWGConsoleColor.getButtonColor();
		textColour = TWGConsoleColor.getControlTextColor();
		TWGConsoleColor.getControlColor();

		lbSourcePathLabel.setBackground(getColorPanelBackground());
		lbSourcePathLabel.setForeground(getColorPanelText());

		pbBrowse.setBackground(buttonColour);
		pbBrowse.setForeground(textColour);              // set control text color
		pbFileBrowse.setBackground(buttonColour);
		pbFileBrowse.setForeground(textColour);              // set control text color

	}

	/**
	 * The file browse button is placed in the focus chain between the executable name and the
	 * parameters, matching its grid position next to the name field.
	 */
	protected void setApplicationMnemonicsAndAccelerators() {


		// Set the mnemonics for the labels in this panel
		lbImageType.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("IM_IMAGETYPE_LABEL_HK")               //$NON-NLS-1$
				.charAt(0));
		lbImageType.setLabelFor(cbImageTypeSelect);

		lbSourcePathLabel.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("IM_SOURCE_ENTER_LABEL_HK2")            //$NON-NLS-1$
				.charAt(0));

		lbSourcePathLabel.setLabelFor(tfSourceInfo);
		pbBrowse.setMnemonic(
			rdmResourceBundle
				.getMessage("IM_BTN_BROWSE_HK")                    //$NON-NLS-1$
				.charAt(0));

		pbFileBrowse.setMnemonic(
			rdmResourceBundle
				.getMessage("IM_BTN_FILE_BROWSE")                    //$NON-NLS-1$
				.charAt(0));

		lbExeParms.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("EXECUTABLE_PARAMETERS_HK")               //$NON-NLS-1$
				.charAt(0));
		lbExeParms.setLabelFor(tfExeParms);

		lbExeName.setDisplayedMnemonic(
			rdmResourceBundle
				.getMessage("EXECUTABLE_NAME_HK")               //$NON-NLS-1$
				.charAt(0));
		lbExeName.setLabelFor(tfExeName);

		enableExeNameExeParmTextFields();

		// Set the focus order for this panel
		cbImageTypeSelect.setNextFocusableComponent(tfSourceInfo);
		tfSourceInfo.setNextFocusableComponent(pbBrowse);
		pbBrowse.setNextFocusableComponent(tfExeName);
		tfExeName.setNextFocusableComponent(pbFileBrowse);
		pbFileBrowse.setNextFocusableComponent(tfExeParms);
		tfExeParms.setNextFocusableComponent(cbImageTypeSelect);

	}

	/**
	 * sets the Language ID from within the input module and updates the local variable lLang
	 * @param iLanguagein  Language ID accepted
	 */

	public void setWNILanguage(int iLanguagein) {
		setLanguage(iLanguagein);

		setLangDir(iLanguagein);

		RdmDebug.debug("setting iLanguage: " + iLanguage);

		/** convert the int iLanguagein to a Long  */
		Integer iTemp = new Integer(iLanguagein);
		lLang = new Long(iTemp.longValue());

		RdmDebug.debug("setting Langin: " + iLanguagein);
		RdmDebug.debug("database will be updated to: " + lLang);

	}

	private final void setLangDir(int iLangDirin) {
		iLangDir = iLangDirin;
	}

	private final int getLangDir() {
		return iLangDir;
	}

	/**
	 * Reads the selected display string, turns it into an id with selector 1, stores that as the
	 * image type and builds the matching view. An id with no case, such as 3 or the id returned
	 * for an unknown string, only logs an error and leaves the components as they were.
	 */
	public void determineView() {
		String tempStr = (String) cbImageTypeSelect.getSelectedItem();
		RdmDebug.debug("calling wniInputMod.getIDfromHashMap()");
		RdmDebug.debug("selected Item: " + tempStr);
		int iTempValue = wniInputMod.getIDfromHashMap(tempStr, 1);

		setImageType(iTempValue);

		RdmDebug.debug(
			"Constants iValue = " + iImageType);
		switch (iTempValue) {

		case 1 :

			// Set up the View for a Operating System.
			RdmDebug.debug("OS");

			buildOSView();
			break;

		case 2 :
			RdmDebug.debug("SP");

			// Set up the view for Service packs
			buildSPView();
			break;

		case 4 :
			RdmDebug.debug("Wallpaper determineView()");
			// Set up the view  bitmap
			buildWallpaperView();
			break;

		case 5 :
			RdmDebug.debug("SDA");
			buildSDAView();
			break;
		case 6: //Application
			RdmDebug.debug("App");
			buildApplicationView();
			break;

		case 7 :
			RdmDebug.debug("SMA");
			buildSMAView();
			break;

		default :

			// Error
			RdmDebug.error(
				"InputModuleWNIPanel.determineView(): Error, unknown image type");

			break;
		}
	}

	/**
	 * Both buttons get an 87 by 21 preferred size and this panel as their action listener. The
	 * file browse button starts hidden and only buildApplicationView shows it.
	 */
	void initButton() {
		Dimension preferredSize = new Dimension(87, 21);

		// create the browse JButton
		pbBrowse =
			new JButton(
				rdmResourceBundle.getMessage(
					"IM_BTN_BROWSE"));

		pbBrowse.setVisible(true);
		pbBrowse.setPreferredSize(preferredSize);
		pbBrowse.setActionCommand(sBrowse);
		pbBrowse.addActionListener(this);

		// create the file browse JButton
		pbFileBrowse =
			new JButton(
				rdmResourceBundle.getMessage(
					"IM_BTN_FILE_BROWSE"));

		pbFileBrowse.setVisible(false);
		pbFileBrowse.setPreferredSize(preferredSize);
		pbFileBrowse.setActionCommand(sFileBrowse);
		pbFileBrowse.addActionListener(this);

	}

	/**
	 * The service pack OS label reuses the OS label text and starts hidden, as does the parameter
	 * hint label. The language label is created later in addLangComboBox.
	 */
	protected void initLabels() {
		// create Label objects and associated text

		// Select an Image Type

		lbImageType =
			new JLabel(
				rdmResourceBundle.getMessage(
					"IM_IMAGETYPE_LABEL"));
		lbImageType.setVisible(true);

		// Operating System to install
		lbOSSelect =
			new JLabel(
				rdmResourceBundle.getMessage(
					"IM_OS_SELECT_LABEL"));
		lbOSSelect.setVisible(true);

		lbSPOsSelect =
			new JLabel(
				rdmResourceBundle.getMessage(
					"IM_OS_SELECT_LABEL"));

		lbSPOsSelect.setVisible(false);
		// Enter path to source installation material

		lbSourcePathLabel =
			new JLabel(
				rdmResourceBundle.getMessage(
					"IM_SOURCE_ENTER_LABEL"));
		lbSourcePathLabel.setVisible(true);

		lbExeName =
			new JLabel(
				rdmResourceBundle.getMessage(
					"IM_EXENAME_LABEL"));
		lbExeName.setVisible(true);

		lbExeParms =
			new JLabel(
				rdmResourceBundle.getMessage(
					"IM_EXEPARM_LABEL"));
		lbExeParms.setVisible(true);

		lbExeParmHelpfulText =
			new JLabel(
				rdmResourceBundle.getMessage(
					"IM_EXEPARM_HELPFUL_LABEL"));
		lbExeParmHelpfulText.setVisible(false);

	}

	/** Instructions are created here. */

	protected void initTextArea() {
		// create text area for instructions
		taInstructions = new JTextArea();
		taInstructions.setWrapStyleWord(true);
		taInstructions.setLineWrap(true);
		taInstructions.setEditable(false);
		taInstructions.setFont(new Font("Dialog", Font.BOLD, 12));
		taInstructions.setText(
			rdmResourceBundle.getMessage(
				"IM_WNI_INSTRUCTIONS"));
		taInstructions.setBackground(getColorPanelBackground());
		taInstructions.setForeground(getColorPanelText());
	}

	/**
	 * Defines layout of panel.  Adds the different components to the panel
	 * with the GridBagLayout.
	 */

	protected void initPanelView() {
		this.setLayout(new GridBagLayout());

		// add the instruction text area
		GridBagConstraints gbcInstUID = new GridBagConstraints();
		gbcInstUID.gridx = 0;
		gbcInstUID.gridy = 0;
		gbcInstUID.gridwidth = 3;
		gbcInstUID.fill = GridBagConstraints.BOTH;
		gbcInstUID.insets = new Insets(10, 10, 10, 10);
		gbcInstUID.anchor = GridBagConstraints.NORTHWEST;
		this.add(taInstructions, gbcInstUID);

		// add Image Type label
		GridBagConstraints gbcImageTypeLabel = new GridBagConstraints();
		gbcImageTypeLabel.gridx = 0;
		gbcImageTypeLabel.gridy = 1;
		gbcImageTypeLabel.insets = new Insets(0, 10, 5, 0);
		gbcImageTypeLabel.anchor = GridBagConstraints.NORTHWEST;
		this.add(lbImageType, gbcImageTypeLabel);

		// add ImageType Select combo box
		GridBagConstraints gbcImageTypeSelect = new GridBagConstraints();
		gbcImageTypeSelect.gridx = 0;
		gbcImageTypeSelect.gridy = 2;
		gbcImageTypeSelect.gridwidth = 2;
		gbcImageTypeSelect.anchor = GridBagConstraints.NORTHWEST;
		gbcImageTypeSelect.weightx = 1.0;
		gbcImageTypeSelect.insets = new Insets(0, 10, 5, 10);
		this.add(cbImageTypeSelect, gbcImageTypeSelect);

		// add OSSelect label
		GridBagConstraints gbcOSSelectLabel = new GridBagConstraints();
		gbcOSSelectLabel.gridx = 0;
		gbcOSSelectLabel.gridy = 3;
		gbcOSSelectLabel.insets = new Insets(5, 10, 5, 10);
		gbcOSSelectLabel.anchor = GridBagConstraints.NORTHWEST;
		this.add(lbOSSelect, gbcOSSelectLabel);

		// add OSSelect combo box
		GridBagConstraints gbcOSSelect = new GridBagConstraints();
		gbcOSSelect.gridx = 0;
		gbcOSSelect.gridy = 4;
		gbcOSSelect.anchor = GridBagConstraints.NORTHWEST;
		gbcOSSelect.weightx = 1.0;
		gbcOSSelect.insets = new Insets(0, 10, 5, 10);
		this.add(cbOSSelect, gbcOSSelect);

		// label for LangSelect
		GridBagConstraints gbcLangSelectLabel = new GridBagConstraints();
		gbcLangSelectLabel.gridx = 1;
		gbcLangSelectLabel.gridy = 3;
		gbcLangSelectLabel.insets = new Insets(5, 10, 5, 10);
		gbcLangSelectLabel.anchor = GridBagConstraints.NORTHWEST;
		this.add(lbLangSelectType, gbcLangSelectLabel);

		// add Language combo box
		GridBagConstraints gbcLangSelect = new GridBagConstraints();
		gbcLangSelect.gridx = 1;
		gbcLangSelect.gridy = 4;
		gbcLangSelect.anchor = GridBagConstraints.NORTHWEST;
		gbcLangSelect.weightx = 1.0;
		gbcLangSelect.insets = new Insets(0, 10, 5, 10);
		this.add(cbLanguageSelect, gbcLangSelect);

		// Added at this point so the service pack controls take rows 3 to 6 in column 0,
		// overlapping the OS selector.
		addServicePackNonVisibleComponentsView();

		// add source path label
		GridBagConstraints gbcSourcePathLabel = new GridBagConstraints();
		gbcSourcePathLabel.gridx = 0;
		gbcSourcePathLabel.gridy = 7;
		gbcSourcePathLabel.anchor = GridBagConstraints.NORTHWEST;
		gbcSourcePathLabel.insets = new Insets(5, 10, 0, 10);
		this.add(lbSourcePathLabel, gbcSourcePathLabel);

		// add source path text field
		GridBagConstraints gbcSourcePathUID = new GridBagConstraints();
		gbcSourcePathUID.gridx = 0;
		gbcSourcePathUID.gridy = 8;
		gbcSourcePathUID.anchor = GridBagConstraints.NORTHWEST;
		gbcSourcePathUID.fill = GridBagConstraints.HORIZONTAL;
		gbcSourcePathUID.gridwidth = 2;
		gbcSourcePathUID.insets = new Insets(5, 10, 5, 0);
		this.add(tfSourceInfo, gbcSourcePathUID);

		// add browse button
		GridBagConstraints gbcBrowsePathUID = new GridBagConstraints();
		gbcBrowsePathUID.gridx = 2;
		gbcBrowsePathUID.gridy = 8;
		gbcBrowsePathUID.anchor = GridBagConstraints.NORTHWEST;
		gbcBrowsePathUID.fill = GridBagConstraints.HORIZONTAL;
		gbcBrowsePathUID.insets = new Insets(5, 10, 5, 10);
		this.add(pbBrowse, gbcBrowsePathUID);

		// add ExeName label
		GridBagConstraints gbcExeNameLabel = new GridBagConstraints();
		gbcExeNameLabel.gridx = 0;
		gbcExeNameLabel.gridy = 9;
		gbcExeNameLabel.anchor = GridBagConstraints.NORTHWEST;
		gbcExeNameLabel.insets = new Insets(5, 10, 5, 10);
		this.add(lbExeName, gbcExeNameLabel);

		// add text field for ExeName
		GridBagConstraints gbcExeNameLUID = new GridBagConstraints();
		gbcExeNameLUID.gridx = 0;
		gbcExeNameLUID.gridy = 10;
		gbcExeNameLUID.fill = GridBagConstraints.HORIZONTAL;
		gbcExeNameLUID.anchor = GridBagConstraints.NORTHWEST;
		gbcExeNameLUID.gridwidth = 2;
		gbcExeNameLUID.insets = new Insets(0, 10, 5, 10);
		this.add(tfExeName, gbcExeNameLUID);

		// Adds the file browse button at column 2 of row 10, beside the exe name field, and the
		// hint label at row 13.
		addAppFileBrowse();

		// add ExeParms label
		GridBagConstraints gbcExeParmLabel = new GridBagConstraints();
		gbcExeParmLabel.gridx = 0;
		gbcExeParmLabel.gridy = 11;
		gbcExeParmLabel.anchor = GridBagConstraints.NORTHWEST;
		gbcExeParmLabel.insets = new Insets(5, 10, 5, 10);
		this.add(lbExeParms, gbcExeParmLabel);

		// add text field for ExeParms
		GridBagConstraints gbcExeParmTF = new GridBagConstraints();
		gbcExeParmTF.gridx = 0;
		gbcExeParmTF.gridy = 12;
		gbcExeParmTF.anchor = GridBagConstraints.NORTHWEST;
		gbcExeParmTF.fill = GridBagConstraints.HORIZONTAL;
		gbcExeParmTF.gridwidth = 2;
		gbcExeParmTF.insets = new Insets(0, 10, 5, 10);
		gbcExeParmTF.weighty = 1.0;
		this.add(tfExeParms, gbcExeParmTF);

	}

	public void addAppFileBrowse() {

		// add file browse button
		GridBagConstraints gbcFileBrowseUID = new GridBagConstraints();
		gbcFileBrowseUID.gridx = 2;
		gbcFileBrowseUID.gridy = 10;
		gbcFileBrowseUID.anchor = GridBagConstraints.NORTHWEST;
		gbcFileBrowseUID.fill = GridBagConstraints.HORIZONTAL;
		gbcFileBrowseUID.insets = new Insets(0, 10, 5, 10);
		this.add(pbFileBrowse, gbcFileBrowseUID);

		// add helpful text label
		GridBagConstraints gbcAppExeHelpfulLabel = new GridBagConstraints();
		gbcAppExeHelpfulLabel.gridx = 0;
		gbcAppExeHelpfulLabel.gridy = 13;
		gbcAppExeHelpfulLabel.anchor = GridBagConstraints.NORTHWEST;
		gbcAppExeHelpfulLabel.fill = GridBagConstraints.HORIZONTAL;
		gbcAppExeHelpfulLabel.gridwidth = 2;
		gbcAppExeHelpfulLabel.insets = new Insets(0, 10, 5, 10);
		gbcAppExeHelpfulLabel.weighty = 1.0;
		this.add(lbExeParmHelpfulText, gbcAppExeHelpfulLabel);

	}

	/**
	 * Only the two button commands are handled, and any other command is logged and ignored. Combo
	 * box changes do not arrive here, because they have their own listeners.
	 */
	public void actionPerformed(ActionEvent e) {
		RdmDebug.debug(
			"InputModuleWNIPanel.actionPerformed " + e.getActionCommand());
		if (e.getActionCommand().equals(sBrowse)) {
			actionBrowse();
		} else if (e.getActionCommand().equals(sFileBrowse)) {
			actionFileBrowse();
		}
	}

	public void afterImageSelection() {
	}

	/**
	 * Handle events from the JComboBoxes.
	 */
	public void itemStateChanged(ItemEvent e) {

		RdmDebug.debug(
			"InputModuleWNIPanel.itemStateChanged " + e.getItem());
		if (e.getItem() == cbImageTypeSelect) {
			imageTypeItemStateChanged(e);
		} else if (e.getItem() == cbLanguageSelect) {
			langItemStateChanged(e);
		} else if (e.getItem() == cbOSSelect) {
			osTypeItemStateChanged(e);
		} else if (e.getItem() == cbSPOSSelect) {
			spOSTypeItemStateChanged(e);
		}
	}

	/**
	 * Stores the id of the selected type without rebuilding the view or clearing fields, unlike
	 * the combo's action listener.
	 */
	protected void imageTypeItemStateChanged(ItemEvent e) {

		cbImageTypeSelect.getSelectedIndex();

		String sTemp = (String) cbImageTypeSelect.getSelectedItem();
		
		RdmDebug.debug("selected Item: " + sTemp);
		// use the sTemp as an index into the image type hash.
		setImageType(wniInputMod.getIDfromHashMap(sTemp, 1));
	}

	/**
	 * Languages are loaded for sOSType. During initComboBox this holds the first service pack OS
	 * string, because populateSPComboBox runs first inside addOSComboBox. The first language is
	 * selected and its id stored before the listener is added, so the startup selection does not
	 * go through the listener.
	 */
	public void addLangComboBox() {

		cbLanguageSelect = new JComboBox();
		cbLanguageSelect.setVisible(true);

		arrlLang = wniInputMod.getOSLangFromDB(sOSType);

		Assert.assertNotNull(cbLanguageSelect);

		RdmDebug.debug(
			"for loop: "
				+ arrlLang.size());
		// With an empty list nothing is selected, and lLang and the language string stay at their
		// earlier values, which are null on first setup.
		if (arrlLang.isEmpty() != true) {
			for (int i = 0; i < arrlLang.size(); i++) {
				RdmDebug.debug(
					"for loop: "
						+ arrlLang.size());
				RdmDebug.debug(
					"for loop: "
						+ arrlLang.get(i));
				cbLanguageSelect.addItem(arrlLang.get(i));
			}
			cbLanguageSelect.setSelectedIndex(0);

			String temp = (String) cbLanguageSelect.getSelectedItem();

			RdmDebug.debug(
				"Language initialized to: " + temp);

			setLanguageString(temp);

			int itemp2 = wniInputMod.getIDfromHashMap(temp, 2);

			setWNILanguage(itemp2);

			RdmDebug.debug(
				"Lang Select = " + itemp2);
		} else {

			RdmDebug.error(
				"Error in obtaining language from Database: "
					+ arrlLang);
		}

		// Each user choice updates both the display name and the language ids through selector 2.
		cbLanguageSelect.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {

				JComboBox jcTemp = (JComboBox) e.getSource();

				String tempStr = (String) jcTemp.getSelectedItem();

				RdmDebug.debug("action performed inner function: "+tempStr);
				setLanguageString(tempStr);
				
				int iTemp = wniInputMod.getIDfromHashMap(tempStr, 2);
				setWNILanguage(iTemp);

			}

		});

		lbLangSelectType = new JLabel(rdmResourceBundle.getMessage("IM_OS_LANG_SELECT_LABEL"));
		lbLangSelectType.setVisible(true);

	}

	/**
	 * The service pack label and combo reuse the OS cells (0,3) and (0,4), so the view builders
	 * must hide one pair whenever they show the other. The number field has a fixed 63 by 22
	 * preferred and minimum size so GridBagLayout does not collapse it.
	 */
	public void addServicePackNonVisibleComponentsView() {

		// add SP OSSelect label
		GridBagConstraints gbcOSSelectLabel2 = new GridBagConstraints();
		gbcOSSelectLabel2.gridx = 0;
		gbcOSSelectLabel2.gridy = 3;
		gbcOSSelectLabel2.insets = new Insets(5, 10, 5, 10);
		gbcOSSelectLabel2.anchor = GridBagConstraints.NORTHWEST;
		this.add(lbSPOsSelect, gbcOSSelectLabel2);

		// add SP OSSelect combo box
		GridBagConstraints gbcOSSelect2 = new GridBagConstraints();
		gbcOSSelect2.gridx = 0;
		gbcOSSelect2.gridy = 4;
		gbcOSSelect2.anchor = GridBagConstraints.NORTHWEST;
		gbcOSSelect2.weightx = 1.0;
		gbcOSSelect2.insets = new Insets(0, 10, 5, 10);
		this.add(cbSPOSSelect, gbcOSSelect2);

		// add service pack label
		GridBagConstraints gbcSvcPkLabel2 = new GridBagConstraints();
		gbcSvcPkLabel2.gridx = 0;
		gbcSvcPkLabel2.gridy = 5;
		gbcSvcPkLabel2.anchor = GridBagConstraints.NORTHWEST;

		gbcSvcPkLabel2.insets = new Insets(5, 10, 5, 10);

		this.add(lbServicePack, gbcSvcPkLabel2);

		// add service pack text field
		tfServicePackSelect.setPreferredSize(new Dimension(63, 22));

		tfServicePackSelect.setMinimumSize(new Dimension(63, 22));

		GridBagConstraints gbcServicePackTextField = new GridBagConstraints();
		gbcServicePackTextField.gridx = 0;
		gbcServicePackTextField.gridy = 6;
		gbcServicePackTextField.gridwidth = 1;
		gbcServicePackTextField.anchor = GridBagConstraints.NORTHWEST;
		gbcServicePackTextField.insets = new Insets(0, 10, 5, 10);
		this.add(tfServicePackSelect, gbcServicePackTextField);

	}

	public void enableLangComboBoxView() {
		lbLangSelectType.setVisible(true);
		cbLanguageSelect.setVisible(true);
	}

	public void disableLangComboBoxView() {

		lbLangSelectType.setVisible(false);
		cbLanguageSelect.setVisible(false);
	}

	/**
	 * The service pack list is filled before the OS list, and each fill ends with setOsType for
	 * its first entry. With both lists non-empty, iOSType therefore ends as the first OS entry's
	 * id under selector 0, while sOSType holds the first service pack OS string.
	 */
	public void addOSComboBox() {

		cbOSSelect = new JComboBox();
		cbOSSelect.setVisible(true);

		cbSPOSSelect = new JComboBox();
		cbSPOSSelect.setVisible(false);

		populateSPComboBox();
		populateOSComboBox();

	}

	/**
	 * Refreshes the supported-OS lookup, fills the combo, selects the first entry and stores its
	 * id with selector 0. The listener is attached afterwards. It updates only the ids, not
	 * sOSType.
	 */
	public void populateOSComboBox() {

		wniInputMod.getDB_ONSupportedOS();
		arrlOSType = new ArrayList();

		arrlOSType = wniInputMod.getOsTypeFromDB();

		Assert.assertNotNull(arrlOSType);
		Assert.assertNotNull(cbOSSelect);

		RdmDebug.debug(
			"for loop: "
				+ arrlOSType.size());
		if (arrlOSType.isEmpty() != true) {
			for (int i = 0; i < arrlOSType.size(); i++) {
				RdmDebug.debug(
					"for loop: "
						+ arrlOSType.size());
				RdmDebug.debug(
					"for loop: "
						+ arrlOSType.get(i));
				cbOSSelect.addItem(arrlOSType.get(i));
			}

			cbOSSelect.setSelectedIndex(0);

			String tempStr = (String) cbOSSelect.getSelectedItem();

			// use the selected item as an index into the OS type hash
			setOsType(wniInputMod.getIDfromHashMap(tempStr, 0));
			RdmDebug.debug(
				"OS Select = " + lOSType);

		} else {
			RdmDebug.debug(
				"in addOSComboBox have empty: " + arrlOSType);
		}

		// Add a listener to process once a combo box item is selected
		cbOSSelect.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {

				JComboBox jcTemp = (JComboBox) e.getSource();

				String tempStr = (String) jcTemp.getSelectedItem();

				RdmDebug.debug("action performed inner function: "+tempStr);
				int iTemp = wniInputMod.getIDfromHashMap(tempStr, 0);
				setOsType(iTemp);

			}

		});

	}

	/**
	 * Same steps as the OS fill but with selector 4. It also stores the first entry's string in
	 * sOSType, which addLangComboBox and validateSPVersionString read.
	 */
	public void populateSPComboBox() {

		wniInputMod.getDB_FromWniSupportedSP();
		arrlOSSPType = new ArrayList();

		arrlOSSPType = wniInputMod.getSPTypeFromDB();

		Assert.assertNotNull(arrlOSSPType);
		Assert.assertNotNull(cbSPOSSelect);

		RdmDebug.debug(
			"for loop: "
				+ arrlOSSPType.size());
		if (arrlOSSPType.isEmpty() != true) {
			for (int i = 0; i < arrlOSSPType.size(); i++) {
				RdmDebug.debug(
					"for loop: "
						+ arrlOSSPType.size());
				RdmDebug.debug(
					"for loop: "
						+ arrlOSSPType.get(i));
				cbSPOSSelect.addItem(arrlOSSPType.get(i));
			}

			cbSPOSSelect.setSelectedIndex(0);

			String tempStr = (String) cbSPOSSelect.getSelectedItem();
			setOsTypeString(tempStr);

			// use the selected item as an index into the SP OS type hash
			setOsType(wniInputMod.getIDfromHashMap(tempStr, 4));
			RdmDebug.debug(
				"OS Select = " + lOSType);

		} else {
			RdmDebug.debug(
				"in addOSComboBox have empty: " + arrlOSType);
		}

		// Add a listener to process once a combo box item is selected
		cbSPOSSelect.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {

				JComboBox jcTemp = (JComboBox) e.getSource();

				String tempStr = (String) jcTemp.getSelectedItem();

				RdmDebug.debug("action performed inner function: "+tempStr);
				int iTemp = wniInputMod.getIDfromHashMap(tempStr, 4);
				setOsType(iTemp);

			}

		});

	}

	public void enableOSComboBoxView() {
		lbOSSelect.setVisible(true);
		cbOSSelect.setVisible(true);
	}

	public void disableOSComboBoxView() {
		bBitmapImage = false;

		lbOSSelect.setVisible(false);
		cbOSSelect.setVisible(false);
	}

	public void enableAppFileBrowseView() {
		pbFileBrowse.setVisible(true);
		lbExeParmHelpfulText.setVisible(true);

	}

	public void disableAppFileBrowseView() {

		pbFileBrowse.setVisible(false);
		lbExeParmHelpfulText.setVisible(false);
	}

	public void enableSPOSComboBoxView() {
		lbSPOsSelect.setVisible(true);
		cbSPOSSelect.setVisible(true);

	}

	public void disableSPOSComboBoxView() {

		lbSPOsSelect.setVisible(false);
		cbSPOSSelect.setVisible(false);

	}

	public void enableExeNameExeParmTextFields() {

		tfExeName.setEnabled(true);
		tfExeParms.setEnabled(true);

	}

	/**
	 * Creates the service pack label and text field and initializes the service pack version.
	 */
	public void addServicePackTextField() {

		lbServicePack = new JLabel();
		lbServicePack.setVisible(false);
		lbServicePack.setText(rdmResourceBundle.getMessage("IM_SERVICEPACK_LABEL"));

		tfServicePackSelect = new LimitedInputBoundedTextField();
		tfServicePackSelect.setVisible(false);
		tfServicePackSelect.setText("0");
		setServicePackVersion("0");

		Assert.assertNotNull(tfServicePackSelect);

		// set the number of characters that the text field can accept.
		tfServicePackSelect.setMaxLength(2);

		tfServicePackSelect.setValid("0123456789");

	}

	public void enableServicePackTextFieldView() {
		lbServicePack.setVisible(true);
		tfServicePackSelect.setVisible(true);
	}

	public void disableServicePackTextFieldView() {
		lbServicePack.setVisible(false);
		tfServicePackSelect.setVisible(false);
	}

	public void disableSourceTextFieldView() {
		lbSourcePathLabel.setVisible(false);
		tfSourceInfo.setVisible(false);
		pbBrowse.setVisible(false);

	}

	public void enableSourceTextFieldView() {
		lbSourcePathLabel.setVisible(true);
		tfSourceInfo.setVisible(true);
		pbBrowse.setVisible(true);

	}

	/**
	 * Each call appends one entry for a known image type to arrlFilePaths without clearing it, and
	 * an unknown type returns the list unchanged. The entry pairs the path to copy with the path
	 * it gets in the repository, each normalised by fixPathSeparator.
	 */
	public ArrayList getSourceFilePaths() {
		// If arraylist has not been instantiated at this stage then instantiate memory

		if (arrlFilePaths == null) {
			arrlFilePaths = new ArrayList();
		}

		ImageEntry currEntry = null;

		// get what type of image this is

		int iTypeCheck = getImageType();
		RdmDebug.debug(
			"In getSourceFilePaths, the ImageType is " + iTypeCheck);

		switch (getImageType()) {

		case 1 :

			RdmDebug.debug("OS");
			String sSourcePathOut = tfSourceInfo.getText();

			RdmDebug.debug(
				"The Source Path: " + sSourcePathOut);

			String tempStr = (String) cbOSSelect.getSelectedItem();
			int itemp2 = wniInputMod.getIDfromHashMap(tempStr, 0);

			// The relative path is computed from the source text and the OS id under selector 0,
			// with the server flag false and agent id 0. It is stored with setRelativePath and
			// used as both paths of the entry.
			String sRelativePath =
				wniInputMod.getRelativePath(
					/* server */
					false,
					/** iCorrespondingAgentID */
					0,
					sSourcePathOut,
					itemp2);
			sRelativePath = fixPathSeparator(sRelativePath);

			setRelativePath(sRelativePath);

			String tempRdmPath = fixPathSeparator(sRelativePath);
			RdmDebug.debug(
				"The Relative Path: " + sRelativePath);

			// source path, relative path, result from local source path
			currEntry = new ImageEntry(tempRdmPath, sRelativePath, bResultFromLocal);
			arrlFilePaths.add(currEntry);
			break;

		case 2 :

			RdmDebug.debug("in SP");
			sSourcePathOut = tfSourceInfo.getText();

			tempStr = (String) cbSPOSSelect.getSelectedItem();
			itemp2 = wniInputMod.getIDfromHashMap(tempStr, 4);

			sRelativePath =
				wniInputMod.getSPRelativePath(
					/* server */
					false,
					/** iCorrespondingAgentID */
					4,
					sSourcePathOut,
					itemp2);

			String fixedSourcePath = fixPathSeparator(sSourcePathOut);
			String fixedSPRelativePath = fixPathSeparator(sRelativePath);

			// only the part of the source path before the last separator is sent
			String sPathSeparator = getPathSeparator();
			if (sPathSeparator != null) {
				// Keeps only the part of the source path before the last separator; for example,
				// "/cd/sp/i386" with separator "/" becomes "/cd/sp". A source without the
				// separator gives lastIndexOf -1 and makes substring throw.
				fixedSourcePath = fixedSourcePath.substring(0, fixedSourcePath.lastIndexOf(sPathSeparator));
			}

			RdmDebug.debug(
				"In sp ... " + "Source Path: " + fixedSourcePath);
			RdmDebug.debug(
				"The Relative Path: " + fixedSPRelativePath);

			// Add an entry relating the source path with the repository path
			currEntry = new ImageEntry(fixedSourcePath, fixedSPRelativePath, bResultFromLocal);
			arrlFilePaths.add(currEntry);

			break;

		case 4 : // Wallpaper
		case 5 : // SDA
		case 7 : // SMA

			RdmDebug.debug("Wallpaper getSourceFilePaths()");
			RdmDebug.debug("SDA");

			RdmDebug.debug("SMA");

			String sTemp1 = fixPathSeparator(tfSourceInfo.getText());

			// Wallpaper, SDA and SMA entries carry only the normalised source path, using the
			// single-path ImageEntry constructor.
			currEntry = new ImageEntry(sTemp1, bResultFromLocal);
			arrlFilePaths.add(currEntry);

			break;

		case 6 : // Application
			RdmDebug.debug("App");
			sTemp1 = fixPathSeparator(tfSourceInfo.getText());
			// Application entries use the normalised source directory as both the source and the
			// relative path.
			currEntry = new ImageEntry(sTemp1, sTemp1, bResultFromLocal);
			arrlFilePaths.add(currEntry);

			if (arrlFilePaths.isEmpty() == true) {
				RdmDebug.debug("arrlFilePath in getSourceFilePath is emtpy");
			}

			break;
		default :
			RdmDebug.debug(
				"actionBrowse doesn't handle this type: " + iTypeCheck);
			break;

		}
		return arrlFilePaths;
	}

	/**
	 * Handles ItemEvents for langComboBox
	 */
	protected void langItemStateChanged(ItemEvent e) {

		int iTemp = cbLanguageSelect.getSelectedIndex();

		sLang = (String) cbLanguageSelect.getSelectedItem();
		setLanguageString(sLang);
		RdmDebug.debug("selected Item: " + sLang);

		iTemp = wniInputMod.getIDfromHashMap(sLang, 2);
		RdmDebug.debug(
			"returned from Giai: "
				+ iLanguage);

		setWNILanguage(iTemp);

	}

	/**
	 * Handles ItemEvents for cbOsComboBox
	 */
	protected void osTypeItemStateChanged(ItemEvent e) {

		int iTemp = cbOSSelect.getSelectedIndex();

		sOSType = (String) cbOSSelect.getSelectedItem();

		RdmDebug.debug("selected Item: " + sOSType);
		iTemp = wniInputMod.getIDfromHashMap(sOSType, 0);
		RdmDebug.debug(
			"returned from Giai: " + iTemp);

		setOsType(iTemp);

	}
	/**
	 * Handles ItemEvents for cbSPOsComboBox
	 */
	protected void spOSTypeItemStateChanged(ItemEvent e) {

		int iTemp = cbSPOSSelect.getSelectedIndex();

		sOSType = (String) cbSPOSSelect.getSelectedItem();

		RdmDebug.debug("selected Item: " + sOSType);
		iTemp = wniInputMod.getIDfromHashMap(sOSType, 4);
		RdmDebug.debug(
			"returned from Giai: " + iTemp);
		setOsType(iTemp);

	}

	/** setOSExeAndParms */
	public boolean setOSExeAndParms() {

		boolean bReturn = true;

		String sExeFile, sExeParms;

		sExeFile =
			wniInputMod.getKnownExecutable(cbOSSelect.getSelectedIndex() + 1);
		RdmDebug.debug(
			"wniInputMod returned as exeFile: " + sExeFile);
		if (sExeFile == null) {
			RdmDebug.debug(
				"We didn't located a exe or error");
			bReturn = false;
		} else {
			tfExeName.setText(sExeFile);
		}

		sExeParms =
			wniInputMod.getSetupArgument(cbOSSelect.getSelectedIndex() + 1);
		RdmDebug.debug(
			"wniInputMod returned as exeFile: " + sExeParms);
		if (tfExeParms == null) {
			RdmDebug.debug(
				"We didn't locate the parms or error");
			bReturn = false;
		} else {
			tfExeParms.setText(sExeParms);
		}

		return bReturn;
	}

	/** setSPExeAndParms */
	public boolean setSPExeAndParms(String sReturnedSourcePath, int iIDofOsType) {

		boolean bReturn = true;

		String sExeFile, sExeParms;

		// Get ServicePack Revision Number from text field
		String sTempServicePack = tfServicePackSelect.getText();

		setServicePackVersion(sTempServicePack);
		setWNILanguage(1);

		RdmDebug.debug(
			"ServicePack set to: "
				+ tfServicePackSelect.getText());

		sExeFile = wniInputMod.getSPSetupTagFileFrDB(iIDofOsType);
		RdmDebug.debug(
			"wniInputMod returned as exeFile: " + sExeFile);
		if (sExeFile == null) {
			bReturn = false;
			RdmDebug.debug(
				"We didn't located a exe or error");
		} else {

			sExeFile =
				sReturnedSourcePath + File.separator + sExeFile;
			tfExeName.setText(sExeFile);

		}

		sExeParms = wniInputMod.getSPArgumntFrDB(iIDofOsType);
		RdmDebug.debug(
			"wniInputMod returned as exeFile: " + sExeParms);
		if (tfExeParms == null) {
			bReturn = false;
			RdmDebug.debug(
				"We didn't located a exe or error");
		} else {

			tfExeParms.setText(sExeParms);

		}
		return bReturn;
	}

	/**
	 * Implementation of the FocusListener interface. 
	 *
	 */

	public void focusGained(FocusEvent e) {

		RdmDebug.debug(
			"focusGained listening: " + e.getSource());
	}

	/**
	 * An empty source field asks for focus back so the user stays in it. Any non-empty text fills
	 * the executable fields for the current type, and this happens on every focus loss, including
	 * when the user moves to the browse button.
	 */
	public void focusLost(FocusEvent e) {

		RdmDebug.debug(
			"what source is listening: " + e.getSource());
		RdmDebug.debug(
			"about to focusLost :" + tfSourceInfo.getText());

		if (tfSourceInfo.getText().equals("")) {
			if (tfSourceInfo.isRequestFocusEnabled() == true)
				tfSourceInfo.requestFocus();
		} else {
			// populate ExeName and ExeParms fields for the current image type.
			setCreateNewInfo();

		}
	}

	/** 
	 * Called when the source field loses focus; populates the ExeName and ExeParm text fields
	 * according to the image type.
	 *
	 */
	public void setCreateNewInfo() {

		getImageTypeSelected();

		int iValue = getImageType();

		switch (iValue) {

		case 1 :
			RdmDebug.debug("OS");

			// Any relative path must be set prior to calling createNew
			setRelativePath();

			boolean bReturnOK = setOSExeAndParms();
			if (bReturnOK) {

				setDataHasChanged(true);

				timMainPanel.enableCreateNewButton();
			} else {
				// return a error
				JOptionPane.showMessageDialog(
					this.getFrame(),
					   rdmResourceBundle.getMessage(
						   "IM_OS_PARMSEXE_ERROR"));                     //$NON-NLS-1$

				RdmDebug.entryExit(
						   rdmResourceBundle.getMessage(
						   "IM_OS_PARMSEXE_ERROR"));                     //$NON-NLS-1$

			}

			break;

		case 2 :

			String sReturnedPath = tfSourceInfo.getText();
			String sSelectedItem = (String)cbSPOSSelect.getSelectedItem();
			
			
			int	itemp2 = wniInputMod.getIDfromHashMap(sSelectedItem, 4);
			 String sSPRelativePath = wniInputMod.getSPRelativePath(false, 4, sReturnedPath, itemp2);
			 // Removes the service pack relative part from the typed source, and the result is
			 // used as the directory prefix of the setup executable.
			 sReturnedPath = WNI_InputMod.stripRelativePath(sSPRelativePath, tfSourceInfo.getText());

			RdmDebug.debug("in SP");

			bReturnOK = setSPExeAndParms(sReturnedPath, itemp2);
			if (bReturnOK == true) {
				setDataHasChanged(true);
				timMainPanel.enableCreateNewButton();
			} else {
				JOptionPane.showMessageDialog(
					this.getFrame(),
					"couldn't set the exe or parm values must be an error");
				RdmDebug.error("couldn't set the exe or parm");

			}

			break;

		case 4 :
			RdmDebug.debug("Wallpaper setCreateNewInfo");

			disableExeAndParms();
			String tempStr = tfSourceInfo.getText();

			// File.getName keeps only the last path element, so with separator "/" the path
			// "/img/back.bmp" gives "back.bmp" in the parameters field.
			File temp = new File(tempStr);

			tempStr = temp.getName();

			tfExeParms.setText(tempStr);

			timMainPanel.enableCreateNewButton();
			break;

		case 6 :
			timMainPanel.enableCreateNewButton();
			break;

		case 5 :
			RdmDebug.debug("SDA");
			populateSDAExeAndParms();

			timMainPanel.enableCreateNewButton();
			break;

		case 7 :
			RdmDebug.debug("SMA");
			populateSMAExeAndParms();

			timMainPanel.enableCreateNewButton();
			break;

		default :
			// error condition unknown image type
			RdmDebug.debug(
				"image type isn't defined: " + iImageType);
			break;

		}

	}

	/**
	 * Composes the WNI database statement from the OS type, language and service pack version.
	 */
	public void setWNIDatabaseStatement() {

		RdmDebug.debug(
			"OperatingSystem = " + lOSType);
		RdmDebug.debug(
			"Language = " + lLang);
		RdmDebug.debug(
			"ServicePackVersion = " + sServicePackVersion);
		RdmDebug.debug("");

		/** Convert the executable name to backslashes */

		String sTemp;
		sTemp = tfExeName.getText();
		sTemp = sTemp.replace('/', '\\');
		tfExeName.setText(sTemp);

		sDatabaseStatement =
			wniInputMod.composeSQLString(
				lOSType,
				lLang,
				sServicePackVersion);
		RdmDebug.debug(
			"WNI SetDatabaseString composeSQLString returned: "
				+ sDatabaseStatement);

		if (sDatabaseStatement != null) {

			setHasDatabaseString(true);
			setDatabaseString(sDatabaseStatement);

		} else {

			RdmDebug.debug(
				"WNI Input Module failed to get database string Need to error out.");

		}
	}

	/**
	 * Offers four image file filters. On a chosen file the source holds the full path, the file is
	 * marked to be copied uncompressed, the exe fields are cleared and disabled, and the
	 * parameters field receives the bare file name.
	 */
	public void createFileDialogBitmap() {
		TWGFileDialog tempFileDialog;

		tempFileDialog =
			new TWGFileDialog(
				this.getFrame(),
				rdmResourceBundle.getMessage("IM_BROWSE_BITMAP_DIALOG_TITLE"), 1);

		tempFileDialog.setInitialFileFilter(rdmResourceBundle.getMessage("IM_BMP_FILE_FILTER"));
		tempFileDialog.addFileFilter(rdmResourceBundle.getMessage("IM_JPG_FILE_FILTER"));
		tempFileDialog.addFileFilter(rdmResourceBundle.getMessage("IM_JPG_LCASE_FILE_FILTER"));

		tempFileDialog.addFileFilter(rdmResourceBundle.getMessage("IM_BMP_LCASE_FILE_FILTER"));

		setFileDialogVisible(tempFileDialog);

		boolean bValid = getTextFieldValues(tempFileDialog);

		if (bValid == true) {
			setCopyFileUncompressed(true);

			setDataHasChanged(true);

			// wallpapers don't use the exe name and exe parms fields
			disableExeAndParms();

			String sTempStr = tempFileDialog.getFile();

			// use the ExeParms field to store the Bitmap name.
			tfExeParms.setText(sTempStr);

			timMainPanel.enableCreateNewButton();

		}

	}

	/**
	 * Clears and disables both executable fields. Any view that needs them must re-enable them,
	 * which the mnemonic setters do through enableExeNameExeParmTextFields.
	 */
	public void disableExeAndParms() {
		tfExeName.setEnabled(false);
		tfExeName.setText("");
		tfExeParms.setEnabled(false);
		tfExeParms.setText("");
	}

	public void clearTextFields() {
		tfExeName.setText("");
		tfExeParms.setText("");
		tfSourceInfo.setText("");

	}

	/**
	 * The start drive is the separator itself when the platform separator is '/', and 'c'
	 * otherwise. After a valid choice the source is marked as not uncompressed and the exe and
	 * parameters are looked up. The console/server source flag is recorded only when that lookup
	 * succeeds.
	 */
	public void createFileDialogOS() {
		TWGFileDialog tempFileDialog;
		tempFileDialog =
			new TWGFileDialog(
				this.getFrame(),
				rdmResourceBundle.getMessage("IM_BROWSE_OS_DIALOG_TITLE"), 1);

		tempFileDialog.setInitialFilename("winnt");

		if (java.io.File.separatorChar == '/') {
			tempFileDialog.setInitialDrive(java.io.File.separatorChar);
		} else {
			tempFileDialog.setInitialDrive('c');
		}

		tempFileDialog.setInitialFileFilter(rdmResourceBundle.getMessage("IM_EXE_FILE_FILTER"));

		tempFileDialog.addFileFilter(rdmResourceBundle.getMessage("IM_EXE_LCASE_FILE_FILTER"));

		setFileDialogVisible(tempFileDialog);

		boolean bValid = getTextFieldValuesOS(tempFileDialog);

		if (bValid == true) {
			setCopyFileUncompressed(false);

			boolean bReturnOK = setOSExeAndParms();
			if (bReturnOK) {

				setDataHasChanged(true);

				timMainPanel.enableCreateNewButton();
				setBServerSrcIsSelectedOnConsole(bResultFromLocal);
			} else {
				// return a error
				JOptionPane.showMessageDialog(
					   this.getFrame(),
					   rdmResourceBundle.getMessage(
						   "IM_OS_PARMSEXE_ERROR"));                     //$NON-NLS-1$

				RdmDebug.entryExit(
				   rdmResourceBundle.getMessage(
					   "IM_OS_PARMSEXE_ERROR"));                     //$NON-NLS-1$

			}

		}

	}

	/**
	 * Continues only when getTextFieldValuesSP returned a non-empty relative path. It returns ""
	 * when the chosen file is not update.exe and null when only a directory or nothing was chosen.
	 */
	public void createFileDialogSP() {
		TWGFileDialog tempFileDialog;
		tempFileDialog =
			new TWGFileDialog(
				this.getFrame(),
				rdmResourceBundle.getMessage("IM_BROWSE_SP_DIALOG_TITLE"), 1);

		tempFileDialog.setInitialFilename("update");

		tempFileDialog.setInitialFileFilter(rdmResourceBundle.getMessage("IM_EXE_FILE_FILTER"));

		tempFileDialog.addFileFilter(rdmResourceBundle.getMessage("IM_EXE_LCASE_FILE_FILTER"));

		RdmDebug.debug(
			"what is the filtervalue: "
				+ rdmResourceBundle.getMessage("IM_EXE_FILE_FILTER"));

		setFileDialogVisible(tempFileDialog);

		String sTemp = getTextFieldValuesSP(tempFileDialog);

		if (sTemp != "" && sTemp != null) {

			setCopyFileUncompressed(false);

			String tempStr = (String) cbSPOSSelect.getSelectedItem();
			int iTemp = wniInputMod.getIDfromHashMap(tempStr, 4);

			boolean bOK = setSPExeAndParms(sTemp, iTemp);
			if (bOK == true) {

				setDataHasChanged(true);
				timMainPanel.enableCreateNewButton();

			} else {
				JOptionPane.showMessageDialog(
					this.getFrame(),
					"error in setSPExeAndParms function");

			}

		}

	}

	public void createFileDialogSDA() {
		TWGFileDialog tempFileDialog;
		tempFileDialog =
			new TWGFileDialog(
				this.getFrame(),
				rdmResourceBundle.getMessage("IM_BROWSE_SDA_DIALOG_TITLE"), 1);

		tempFileDialog.setInitialFileFilter(rdmResourceBundle.getMessage("IM_EXE_FILE_FILTER"));

		tempFileDialog.addFileFilter(rdmResourceBundle.getMessage("IM_EXE_LCASE_FILE_FILTER"));

		RdmDebug.debug(
			"what is the filtervalue: "
				+ rdmResourceBundle.getMessage("IM_EXE_FILE_FILTER"));

		setFileDialogVisible(tempFileDialog);

		boolean bValid = getTextFieldValues(tempFileDialog);

		if (bValid == true) {
			setCopyFileUncompressed(true);
			setDataHasChanged(true);

			populateSDAExeAndParms();
			timMainPanel.enableCreateNewButton();

		}

	}

	/**
	 * The executable is always sdainst.exe. The parameters are the bare file name from
	 * parseFileNameOnly, or, when that returns null, the text after the last separator:
	 * "/pk/drv.exe" gives "drv.exe", and a path with no separator gives the whole string because
	 * lastIndexOf -1 plus 1 is 0.
	 */
	public void populateSDAExeAndParms() {
		tfExeName.setText("sdainst.exe");

		String tempStr = fixPathSeparator(tfSourceInfo.getText());
		String sTemp2 = DeviceDrvInputMod.parseFileNameOnly(tempStr);
		if (sTemp2 == null)
			sTemp2 =
				tempStr.substring(tempStr.lastIndexOf(this.getPathSeparator()) + 1, tempStr.length());
		tfExeParms.setText(sTemp2);

	}

	/**
	 * Uses the first character of sAppSource as the initial drive and the text after the first
	 * separator as the initial directory, so "C:\apps\tool" gives drive 'C' and directory
	 * "apps\tool". The location is locked so the user stays inside that source, and the validator
	 * receives the original path. The dialog is shown directly, so the file source is set here
	 * from bResultFromLocal instead of through setFileDialogVisible.
	 */
	public void createFileDialogApp() {
		TWGFileDialog tempFileDialog;

		tempFileDialog =
			new TWGFileDialog(
				this.getFrame(),
				rdmResourceBundle.getMessage("IM_BROWSE_APP_DIALOG_TITLE"), 1);

		tempFileDialog.setFileFilterChangeable(false);

		// sAppSource is set from the source field before this dialog opens. An empty or unset value makes charAt(0) or
		// indexOf fail here, which is why actionFileBrowse checks the source field first.
		char tmpChar = sAppSource.charAt(0);
		tempFileDialog.setInitialDrive(tmpChar);

		RdmDebug.debug("Setting the initial drive to:" + tmpChar);
		// 0 = console local source, 1 = server source
		if (bResultFromLocal == true) {
			tempFileDialog.setInitialFileSource(0);
		} else {
			tempFileDialog.setInitialFileSource(1);
		}
		
		tempFileDialog.setLocationChangeable(false);

		String sSourcePathOut;
		String tmpStrings = sAppSource.substring(sAppSource.indexOf(File.separator) + 1, sAppSource.length());
		InputModTWgValidateFile inmodTwgValidateFile = new InputModTWgValidateFile();
		inmodTwgValidateFile.setOriginalPath(sAppSource);
		tempFileDialog.setFileValidator(inmodTwgValidateFile);
		
		// the drive part has been removed
		sSourcePathOut = fixPathSeparator(tmpStrings);
		
		tempFileDialog.setInitialDirectory(sSourcePathOut);
		RdmDebug.debug("Setting the initial directory to:" + sSourcePathOut);

		tempFileDialog.setFileFilterChangeable(true);

		tempFileDialog.setVisible(true);

		boolean bValid = getTextFieldValuesApp(tempFileDialog);

		if (bValid == true) {
			setCopyFileUncompressed(false);
			setDataHasChanged(true);
			timMainPanel.enableCreateNewButton();
		}
	}
	
	/**
	 * On a chosen directory, '/' is replaced by the platform separator, and the path goes into
	 * both the source field and sAppSource, so the next file browse starts there. Cancelling,
	 * which gives a null directory, changes nothing.
	 */
	public void createDirectoryDialogApp() {
		TWGDirectoryChooser tempDirChooser ;
			tempDirChooser = new TWGDirectoryChooser(this.getFrame(), rdmResourceBundle.getMessage("IM_BROWSE_DIRDIALOG_APP_TITLE"));

		setDirectoryDialogSourceLocalOrServer(tempDirChooser);

		/** Allow console to change directories on remote server. */
		tempDirChooser.setLocationChangeable(true);

		tempDirChooser.setVisible(true);

		getSourceLocalOrServer(tempDirChooser);
		if (tempDirChooser.getDirectory() != null) {
			String sNewDirectoryPath = tempDirChooser.getDirectory();
			sNewDirectoryPath = sNewDirectoryPath.replace('/', File.separatorChar);
			
			RdmDebug.debug(sNewDirectoryPath);
		
			tfSourceInfo.setText(sNewDirectoryPath);
			sAppSource = sNewDirectoryPath;
			setCopyFileUncompressed(false);
			setDataHasChanged(true);
		}
	}

	public void populateAppExeAndParms() {

	}

	/**
	 * SMA files go through the SMA filters, are marked to be copied uncompressed and then get
	 * their fixed executable and parameters.
	 */
	public void createFileDialogSMA() {
		TWGFileDialog tempFileDialog;
		tempFileDialog =
			new TWGFileDialog(
				this.getFrame(),
				rdmResourceBundle.getMessage("IM_BROWSE_SMA_DIALOG_TITLE"), 1);

		tempFileDialog.setInitialFileFilter(rdmResourceBundle.getMessage("IM_SMA_FILE_FILTER"));

		tempFileDialog.addFileFilter(rdmResourceBundle.getMessage("IM_SMA_LCASE_FILE_FILTER"));

		RdmDebug.debug(
			"what is the filtervalue: "
				+ rdmResourceBundle.getMessage("IM_SMA_FILE_FILTER"));

		setFileDialogVisible(tempFileDialog);

		boolean bValid = getTextFieldValues(tempFileDialog);

		if (bValid == true) {
			setCopyFileUncompressed(true);
			populateSMAExeAndParms();

			setDataHasChanged(true);

			timMainPanel.enableCreateNewButton();

		}

	}

	/**
	 * The executable is always smabat.exe, and the parameters are "/a /n " followed by the bare
	 * file name, derived as in the SDA case: a file named "job" gives "/a /n job".
	 */
	public void populateSMAExeAndParms() {

		tfExeName.setText("smabat.exe");

		String tempStr = fixPathSeparator(tfSourceInfo.getText());
		String sTemp2 = DeviceDrvInputMod.parseFileNameOnly(tempStr);
		if (sTemp2 == null)
			sTemp2 =
				tempStr.substring(tempStr.lastIndexOf(this.getPathSeparator()) + 1, tempStr.length());
		tfExeParms.setText("/a /n " + sTemp2);

	}

	/**
	 * Applies the local/remote source settings to the dialog and shows it.
	 */
	public void setFileDialogVisible(TWGFileDialog tempFileDialog) {
		setFileDialogSourceLocalOrServer(tempFileDialog);

		tempFileDialog.setFileFilterChangeable(true);
		tempFileDialog.setVisible(true);
	}

	/**
	 * Reads the OS source directory from the dialog; the selected file must be winnt.exe.
	 */
	public boolean getTextFieldValuesOS(TWGFileDialog tempFileDialog) {

		boolean bParsedDirector = false;

		getSourceLocalOrServer(tempFileDialog);
		String fullPath = "";
		String fileName = "";

		if (tempFileDialog.getFile() != null) {

			fullPath = tempFileDialog.getDirectory();

			fullPath = fullPath.replace('/', File.separatorChar);
			RdmDebug.debug(fullPath);

			fileName = tempFileDialog.getFile();
			RdmDebug.debug(fileName);

			if (fileName != null && fileName.length() > 0) {
				if (fileName.toLowerCase().indexOf("winnt.exe") >= 0) {
					if (fullPath.charAt(fullPath.length() - 1) == File.separatorChar) {
						tfSourceInfo.setText(fullPath);
					} else {
						RdmDebug.entryExit(
								rdmResourceBundle.getMessage(
								"calling addItemToList("
									+ fullPath
									+ File.separatorChar
									+ tempFileDialog.getFile()
									+ ')'));
						tfSourceInfo.setText(fullPath);
					}
					bParsedDirector = true;
				}
			} else if (fullPath != null && fullPath.toLowerCase().indexOf("winnt.exe") >= 0) {
				// cut off the file part of the path.
				String tempStr = fullPath.substring(0, fullPath.lastIndexOf(File.separator));

				tfSourceInfo.setText(tempStr);
				bParsedDirector = true;
			}

			if (bParsedDirector == false) {
				JOptionPane.showMessageDialog(
					   this.getFrame(),
					   rdmResourceBundle.getMessage(
						   "IM_OS_WINNTEXE_ERROR"));

				RdmDebug.entryExit(
					   rdmResourceBundle.getMessage(
						   "IM_OS_WINNTEXE_ERROR"));
				return false;
			}
			
		} else if (tempFileDialog.getDirectory() != null) {
			tfSourceInfo.setText(tempFileDialog.getDirectory());
		} else {
			return false;
		}
		setRelativePath();

		return true;

	}

	/**
	 * The service pack executable must be named update.exe, ignoring case, or "" is returned. A
	 * match sets the source to the directory and returns the service pack relative path stripped
	 * from it. A directory alone is written to the source field but returns null.
	 */
	public String getTextFieldValuesSP(TWGFileDialog tempFileDialog) {

		String sTempRelPath = null;
		String sExeFileName = null;
		String sFullPath = "";

		getSourceLocalOrServer(tempFileDialog);

		if (tempFileDialog.getFile() != null) {
			sFullPath = tempFileDialog.getDirectory();

			sFullPath = sFullPath.replace('/', File.separatorChar);
			RdmDebug.debug(sFullPath);

			sExeFileName = tempFileDialog.getFile();
			RdmDebug.debug(sExeFileName);

			String tempStr = (String)cbSPOSSelect.getSelectedItem();
			int iTemp = wniInputMod.getIDfromHashMap(tempStr, 4);

			if (sExeFileName != null && sExeFileName.length() > 0) {
				if (!sExeFileName.equalsIgnoreCase("update.exe")) {
					return "";
				}

				tfSourceInfo.setText(sFullPath);

				String sReturnedSPRelativePath = wniInputMod.getSPRelativePath(false, 4, sFullPath, iTemp);
				sTempRelPath = WNI_InputMod.stripRelativePath(sReturnedSPRelativePath, sFullPath);

			} else if (sFullPath != null && sFullPath.toLowerCase().indexOf("update.exe") >= 0) {
				// cut off the file part of the path.
				String tempStr3 = sFullPath.substring(0, sFullPath.lastIndexOf(File.separator));

				tfSourceInfo.setText(tempStr3);

				String sReturnedSPRelativePath =
					wniInputMod.getSPRelativePath(false, 4, tempStr3, iTemp);
				sTempRelPath = WNI_InputMod.stripRelativePath(sReturnedSPRelativePath, tempStr3);
			}

		} else if (tempFileDialog.getDirectory() != null) {
			tfSourceInfo.setText(tempFileDialog.getDirectory());
		}

		return sTempRelPath;

	}

	/**
	 * Makes the executable name relative to sAppSource. A trailing separator is dropped from the
	 * chosen directory before stripRelativePath runs. A null result leaves just the file name, and
	 * any other result is joined to the file with File.separator. Returns false when no file was
	 * chosen.
	 */
	public boolean getTextFieldValuesApp(TWGFileDialog tempFileDialog) {
		boolean bOK = true;
		
		getSourceLocalOrServer(tempFileDialog);

		String sTempStr = tempFileDialog.getFile();

		if (sTempStr != null) {

			String sFullPath = tempFileDialog.getDirectory();

			sFullPath = sFullPath.replace('/', File.separatorChar);
			RdmDebug.debug(sFullPath);
			RdmDebug.debug(sTempStr);

			// check for a trailing separator
			if ((sFullPath.charAt(sFullPath.length() - 1)) == File.separatorChar) {
				RdmDebug.debug("if getTextFieldValues: " + sFullPath + tempFileDialog.getFile());
				// The chosen directory ends with a separator, which is dropped before the
				// application source directory is stripped.
				String sPathSubstring = WNI_InputMod.stripRelativePath(sAppSource, sFullPath.substring(0, sFullPath.length() - 1));
				RdmDebug.debug("The sPath is: " + sPathSubstring);
				if (sPathSubstring == null)
					tfExeName.setText(tempFileDialog.getFile());
				else
					tfExeName.setText(sPathSubstring + File.separator + tempFileDialog.getFile());
			} else {
				RdmDebug.debug("else getTextFieldValues: " + sFullPath + File.separatorChar + tempFileDialog.getFile());

				RdmDebug.debug("sAppSource : " + sAppSource);

				String sPathSubstring = WNI_InputMod.stripRelativePath(sAppSource, sFullPath);
				RdmDebug.debug("The sPath is: " + sPathSubstring);
				if (sPathSubstring == null)
					tfExeName.setText(tempFileDialog.getFile());
				else
					tfExeName.setText(sPathSubstring + File.separator + tempFileDialog.getFile());

			}

		} else {
			bOK = false;
		}

		return bOK;

	}

	/**
	 * Puts the directory and file chosen in the dialog into the source field.
	 * @return true if a file was chosen
	 */
	public boolean getTextFieldValues(TWGFileDialog tempFileDialog) {
		getSourceLocalOrServer(tempFileDialog);

		if (tempFileDialog.getFile() != null) {

			String sFullPath = tempFileDialog.getDirectory();

			RdmDebug.debug(sFullPath);
			String fileName = tempFileDialog.getFile();
			RdmDebug.debug(fileName);

			String sPathSeparator = getPathSeparator();
			String sFixedPath = fixPathSeparator(sFullPath);

			// check for a trailing separator
			if (sFixedPath.endsWith(sPathSeparator)) {
				RdmDebug.debug("if getTextFieldValues: " + sFixedPath + fileName);
				tfSourceInfo.setText(sFixedPath + fileName);
			} else {
				tfSourceInfo.setText(sFixedPath + sPathSeparator + fileName);
			}

			return true;
		}

		return false;

	}

	/**
	 * The source must name a directory before the file dialog opens. After separator correction, a
	 * non-Linux path needs at least three characters, such as "C:\", and a Linux path at least
	 * one, such as "/". Shorter or empty text shows an error.
	 */
	public void actionFileBrowse() {
		String tempStr = tfSourceInfo.getText();
		RdmDebug.debug(
			"Value of sSourcePath: " + tempStr);

		String tmpStr = RdmUtilForLinux.correctFileSeparatorFromPath(tempStr);

		if (tmpStr != null && tmpStr.length() != 0) {
			if ((RdmUtilForLinux.isLinuxPath(tmpStr) == false && tmpStr.length() >= 3)
				|| (RdmUtilForLinux.isLinuxPath(tmpStr) == true && tmpStr.length() >= 1)) {

				sAppSource = tmpStr;
				createFileDialogApp();

			} else {
				JOptionPane.showMessageDialog(
					   this.getFrame(),
					   rdmResourceBundle.getMessage(
						   "IM_APP_EXE_ERROR"));

			}
		} else {
			JOptionPane.showMessageDialog(
				   this.getFrame(),
				   rdmResourceBundle.getMessage(
					   "IM_APP_EXE_ERROR"));

		}
	}


	/**
	 * Action listener for the browse button.
	 * Opens the dialog matching the current image type.
	 */
	public void actionBrowse() {
		int iTypeCheck = getImageType();

		switch (iTypeCheck) {

		case 1 :
			RdmDebug.debug("OS");
			createFileDialogOS();
			break;

		case 2 :
			RdmDebug.debug("SP");
			createFileDialogSP();
			break;

		case 4 :
			RdmDebug.debug("Wallpaper actionBrowse()");
			createFileDialogBitmap();
			break;

		case 5 :
			RdmDebug.debug("SDA");
			createFileDialogSDA();
			break;

		case 6 :
			RdmDebug.debug("App");
			createDirectoryDialogApp();
			break;
			
		case 7 :
			RdmDebug.debug("SMA");
			createFileDialogSMA();
			break;

		default :
			RdmDebug.debug(
				"actionBrowse doesn't handle this type: " + iImageType);
			break;

		}
	}

	/**
	 * This method sends our SQL statement to our local database.
	 *
	 * @return  Returns true if the database operation was successful.
	 */
	public boolean updateSQLStatement(String sqlStatement) {
		int iReturn = objectToGetDBAccess.updateDb(sqlStatement);
		if (iReturn == 16385)
			return (true);

		else {
			return (false);
		}

	}

	public boolean dataHasChanged() {
		return (bDataChanged);
	}

	/**
	 * Returns the text before the first occurrence of DIRECTOR_MAIN_WIN32. If the marker is
	 * missing, indexOf gives -1 and substring throws. The index and length are only computed for
	 * the debug log, and null input returns "".
	 */
	public String parseDirectorSourcePath(String sSourcePathIn) {

		String sSourcePathOut = "";
		int iIndex, iLength;

		if (sSourcePathIn != null) {

			sSourcePathOut =
				sSourcePathIn.substring(
					0,
					sSourcePathIn.indexOf(InputModConstants.DIRECTOR_MAIN_WIN32));

			RdmDebug.debug(
				"the sSourcePathOut: "
					+ sSourcePathOut);

			iIndex = sSourcePathOut.lastIndexOf(File.separatorChar, 0);

			iLength = sSourcePathOut.length();

			RdmDebug.debug(
				"iIndex: " + iIndex + "iLength: " + iLength);

		} else {
			sSourcePathOut = "";
		}

		return (sSourcePathOut);
	}

	/**
	 * Gives the same result as parseDirectorSourcePath without the extra logging.
	 */
	public String separateFilenameFromPath(String sSourcePathIn) {
		String sSourcePathOut = "";

		if (sSourcePathIn != null) {

			sSourcePathOut =
				sSourcePathIn.substring(
					0,
					sSourcePathIn.indexOf(InputModConstants.DIRECTOR_MAIN_WIN32));

			RdmDebug.debug(
				"the sSourcePathOut: "
					+ sSourcePathOut);

		} else {
			sSourcePathOut = "";
		}
		return sSourcePathOut;
	}

	/**
	 * Translates the current combo text to an id with selector 1 without storing it, unlike
	 * determineView.
	 */
	public int getImageTypeSelected() {

		int iTemp = cbImageTypeSelect.getSelectedIndex();

		String sTemp = (String) cbImageTypeSelect.getSelectedItem();
		RdmDebug.debug("from getImageType selected Item: " + sTemp);
		// use the sTemp as an index into the image type hash

		iTemp = wniInputMod.getIDfromHashMap(sTemp, 1);

		return iTemp;

	}

	protected void setLanguageString(String languageString) {
		sLanguageString = languageString;
	}

	/**
	 * @return Returns a String containing the selected language.
	 */
	public String getLanguageString() {
		return sLanguageString;
	}

	protected void setRelativePath(String relativepath) {
		sRelativePath = relativepath;
	}

	/**
	 * Recomputes the relative path from the source text and the selected OS id under selector 0,
	 * with the server flag false and agent id 0, the same call that getSourceFilePaths uses.
	 */
	protected void setRelativePath() {


		String sSourcePathOut = tfSourceInfo.getText();

		RdmDebug.debug(
			"The Source Path: " + sSourcePathOut);

		String tempStr = (String) cbOSSelect.getSelectedItem();
		int itemp2 = wniInputMod.getIDfromHashMap(tempStr, 0);
		setRelativePath(
			wniInputMod.getRelativePath(
				/* server */
				false,
				/** iCorrespondingAgentID */
				0,
				sSourcePathOut,
				itemp2));

	}
	
	public String getRelativePath() {
		return sRelativePath;
	}

	/**
	 * Checks the service pack version against the selected operating system.
	 *
	 * @return true if the version string is verified
	 */
	public boolean validateSPVersionString(String strVersion) {

		boolean bReturnOK = true;

		String strTemp =
							this.getServicePackVersion();
		String strOSTemp = this.getOsTypeString();

		if (strOSTemp.compareTo("Windows 2000") == 0) {
			if (strTemp.compareTo("1") != 0
				&& (strTemp.compareTo("2") != 0
					&& strTemp.compareTo("3") != 0))
				bReturnOK = false;
		}
		if (strOSTemp.compareTo("Windows XP") == 0) {
			if (strTemp.compareTo("1") != 0)
				bReturnOK = false;
		}
		if (strOSTemp.compareTo(".Net") == 0) {

			bReturnOK = false;
		}

		return bReturnOK;
	}

	/**
	 * Returns true and tries to move focus to the field when its text is null or empty, and false
	 * otherwise. Focus moves only when the field allows focus requests.
	 */
	public boolean isExeNameBlank() {
		boolean bReturnStatus = true;

		String tempStr = tfExeName.getText();
		if (tempStr == null) {
			if (tfExeName.isRequestFocusEnabled() == true)
				tfExeName.requestFocus();

		} else if (tempStr == "") {
			if (tfExeName.isRequestFocusEnabled() == true)
				tfExeName.requestFocus();

		} else if (tempStr.length() == 0) {
			if (tfExeName.isRequestFocusEnabled() == true)
				tfExeName.requestFocus();

		} else
			bReturnStatus = false;

		return bReturnStatus;
	}

	public boolean isExeParmsBlank() {
		boolean bReturnStatus = true;
		String tempStr;

		tempStr = tfExeParms.getText();
		if (tempStr == null) {
			if (tfExeParms.isRequestFocusEnabled() == true)
				tfExeParms.requestFocus();
		} else if (tempStr == "") {
			if (tfExeParms.isRequestFocusEnabled() == true)
				tfExeParms.requestFocus();
		} else if (tempStr.length() == 0) {
			if (tfExeParms.isRequestFocusEnabled() == true)
				tfExeParms.requestFocus();
		} else
			bReturnStatus = false;

		return bReturnStatus;

	}

	public boolean isSourceInfoBlank() {
		boolean bReturnStatus = true;
		String tempStr;

		tempStr = tfSourceInfo.getText();
		if (tempStr == null) {
			if (tfSourceInfo.isRequestFocusEnabled() == true)
				tfSourceInfo.requestFocus();

		} else if (tempStr == "") {
			if (tfSourceInfo.isRequestFocusEnabled() == true)
				tfSourceInfo.requestFocus();

		} else if (tempStr.length() == 0) {
			if (tfSourceInfo.isRequestFocusEnabled() == true)
				tfSourceInfo.requestFocus();

		} else
			bReturnStatus = false;

		return bReturnStatus;

	}
	/**
	 * Validates the image info before the image is created.
	 * Displays a warning message and moves the focus to the appropriate text field
	 * @return true if these values verify
	 */
	public boolean validateBeforeCreatingImageOk() {
		boolean bReturnStatus = true;

		int iTemp = getImageTypeSelected();

		switch (iTemp) {

		case 1 :
			// is Source Info OK?
			if (isSourceInfoBlank() == false) {

				// ask the server whether the operating system/language combination is valid
				WniOsImageVerification objVerifyOs = new WniOsImageVerification();

				// The verification object gets the OS id, the numeric and the text language, the
				// relative source path, the tag file for this OS, the language text for the
				// selected language id and the product. The numeric language comes from lLang, so
				// a language must already be set.
				objVerifyOs.setOsType(getOsType());
				objVerifyOs.setOsLang(lLang.intValue());
				objVerifyOs.setSrcPath(fixPathSeparator(getRelativePath()));
				objVerifyOs.setOsLang(getLanguageString());
				String tagFile = wniInputMod.getValidationTagFileDB(getOsType());

				objVerifyOs.setTagFile(tagFile);

				String sTemp2 = (String) cbLanguageSelect.getSelectedItem();
				setLanguageString(sTemp2);

				int iTemp2 = wniInputMod.getIDfromHashMap(sTemp2, 2);
				String sTemp3 = wniInputMod.getLangTextStringFrDB(iTemp2);
				objVerifyOs.setProductLang(sTemp3);
			

				String strproduct = wniInputMod.getProduct();

				objVerifyOs.setProduct(strproduct);
				
				
				RDMResourceBundle objResourceBundle = null;

				// The NLS key is optional, so a missing bundle is ignored and the verification
				// goes ahead without it.
				try  {
						objResourceBundle = (RDMResourceBundle) ResourceBundle.getBundle("com.ibm.rdm.template.wni.nls.WniNLS");
						objVerifyOs.setOsLangNlsKey(objResourceBundle.getMessage("WNI_NLSKey_OSLang_FR"));

					}
				catch (MissingResourceException missingresourceexception) {
					// the NLS key is optional
				}
				
				// The product file is read only when the source is on the console, where the panel
				// can reach it.
				if (bResultFromLocal == true)
					objVerifyOs.readProductFile();

				// Sends the check to the server as message 16720 and replaces the local object
				// with the reply. The reply decides whether the OS, the language or both are
				// invalid.
				objVerifyOs =
					sendVerifyOsCommand(16720L, objVerifyOs);

				String strFrLangMsg = null;

	
				if (objVerifyOs.getOsIsValid() == false && objVerifyOs.getOsLangIsValid() == false) {
					strFrLangMsg = rdmResourceBundle.getMessage("IM_OS_VALIDATE_LANG_OS");                //$NON-NLS-1$
				} else if (objVerifyOs.getOsIsValid() == false) {
					strFrLangMsg = rdmResourceBundle.getMessage("IM_OS_VALIDATE_OS");                //$NON-NLS-1$
				} else if (objVerifyOs.getOsLangIsValid() == false) {
					strFrLangMsg = rdmResourceBundle.getMessage("IM_OS_VALIDATE_LANG");                //$NON-NLS-1$
				}

				// With no suggested OS, any failure clears the fields, disables the create button
				// and returns false. With a suggestion the user may accept it, which switches the
				// OS id to the suggested name's id under selector 0, or decline it, which clears
				// the fields the same way.
				if (strFrLangMsg != null) {
					if (objVerifyOs.getNewOSString() == null) {
						JOptionPane.showMessageDialog(this.getFrame(), strFrLangMsg);
						clearTextFields();
						timMainPanel.disableCreateNewButton();
						return false;
					} else {
						// offer to switch to the operating system the server detected
						String strFrTemp = RdmUtil.substituteSubstring(rdmResourceBundle.getMessage("IM_OS_VALIDATE_DIFF_OS"), "%1", objVerifyOs.getNewOSString());
						
						int iDialogChoice = JOptionPane.showConfirmDialog(this.getFrame(), strFrTemp, rdmResourceBundle.getMessage("IM_OS_VALIDATE_DIFF_OS_TITLE"), JOptionPane.YES_NO_OPTION);
						if (iDialogChoice == JOptionPane.NO_OPTION) {
							
							clearTextFields();
							timMainPanel.disableCreateNewButton();
							return false;
						} else {
							sTemp2 = objVerifyOs.getNewOSString();
							iTemp2 = wniInputMod.getIDfromHashMap(sTemp2, 0);
							setOsType(iTemp2);
						}
					}

				}
				// is Exe Name OK?
				if (isExeNameBlank() == false) {

					// is Exe Parms OK?
					if (isExeParmsBlank() == true)

						bReturnStatus = false;

				} else
					bReturnStatus = false;

				if (bReturnStatus == true) {
					setWNIDatabaseStatement();
					bDataChanged = true;

				}

			} else
				bReturnStatus = false;

			break;
		// Check Service Pack Fields
		case 2 :

			RdmDebug.debug("SP");
			// The result is not used, so a blank source only moves focus. The service pack check
			// depends on the exe name and parameters alone.
			isSourceInfoBlank();

			// is Exe Name OK?
			if (isExeNameBlank() == false) {

				// is Exe Parms OK?
				if (isExeParmsBlank() == true)

					bReturnStatus = false;

			} else
				bReturnStatus = false;

			if (bReturnStatus == true) {
				setWNIDatabaseStatement();
				bDataChanged = true;

			}

			break;

		case 4 :
			RdmDebug.debug("Wallpaper validateBeforeCreatingImageOk()");
			if (isSourceInfoBlank() == true) {
				bReturnStatus = false;
				RdmDebug.debug("isSourceinfoBlank is true. bReturnOk set: " +
					bReturnStatus);
			} else if (wniInputMod.isWallpaper(tfSourceInfo.getText()) == false) {
				bReturnStatus = false;
				RdmDebug.debug("wniInputMod.isWallpaper is false. bReturnOk set: " +
					bReturnStatus);

			} else if (bResultFromLocal == true) {
				if (IMFileSystem.isFile(tfSourceInfo.getText()) == false) {
					bReturnStatus = false;
				}
			} else { //if file doesn't exist on server bReturnOk = false 
				if (!doesFileExistRemote(tfSourceInfo.getText()))
					bReturnStatus = false;
			}
			break;

		case 5 :
			RdmDebug.debug("SDA");
			if (isSourceInfoBlank() == true) {
				bReturnStatus = false;
			}
			break;
		case 6 : //Application
			RdmDebug.debug("App");
			if (isSourceInfoBlank() == true) {
				bReturnStatus = false;
			} else {
				if (isExeNameBlank() == true)
					bReturnStatus = false;
			}
			
			break;

		case 7 : // SMA

			RdmDebug.debug("SMA");
			if (isSourceInfoBlank() == true) {
				bReturnStatus = false;
			} else if (wniInputMod.isSMAImage(tfSourceInfo.getText()) == false) {
				bReturnStatus = false;
				clearTextFields();
			} else if (bResultFromLocal == true) { // if file doesn't exist bReturnOk = false
				if (IMFileSystem.isFile(tfSourceInfo.getText()) == false) {
					bReturnStatus = false;
					clearTextFields();
				}
			} else {
				if (!doesFileExistRemote(tfSourceInfo.getText())) {
					bReturnStatus = false;
					clearTextFields();
				}
			}

			break;
		default :
			RdmDebug.debug("validate wni, no default value");
			break;
		}
		return bReturnStatus;
	}
	/**
	 * State change listener for tab selection.  Sets the help context for the console appropriately.
	*/
	public void stateChanged(ChangeEvent ce) {
		JTabbedPane tpTimTabbedPane = (JTabbedPane) ce.getSource();

		int iSelectedIndex = tpTimTabbedPane.getSelectedIndex();
		RdmDebug.debug(
			"State change detected. Tab selected: " + iSelectedIndex);
		switch (iSelectedIndex) {
			case 0 : // general tab
				timMainPanel.setHelpContext("Wni.InputModulePanelGeneral");       //$NON-NLS-1$
				break;
			case 1 : // input module tab
				timMainPanel.setHelpContext("Wni.InputModulePanelSetup");       //$NON-NLS-1$
				break;
			default :
				break;
		}
	}

	/**
	 * Sends the verification object to the system engine synchronously and reads the reply from
	 * output parameter 0. If the object cannot be serialised the command goes without it, and a
	 * failed read returns null, because the parameter is cleared before the read.
	 */
	protected WniOsImageVerification sendVerifyOsCommand(
		long lMessageID,
		WniOsImageVerification objIMVerify) {
		// Determine if the Operating System and Language combinations are supported

		Command cmdVerifyOs = null;
		cmdVerifyOs = new Command(lMessageID);

		cmdVerifyOs.SetDestinationAddress("RDMSystemEngine");

		cmdVerifyOs.setCommandCompleteListener(objectToGetDBAccess);
		if (objIMVerify != null) {
			try {
				cmdVerifyOs.AddObjectAsInputParm(objIMVerify);
			} catch (NotSerializableException exception) {
				RdmDebug.error(
					"-- NotSerializableException: " + exception.getMessage());
			}
		}

		//Send Command to RDMSystemEngine
		objectToGetDBAccess.syncSend(cmdVerifyOs);

		objIMVerify = null;

		try {
			objIMVerify =
				(WniOsImageVerification) cmdVerifyOs.GetObjectFromOutputParm(0);
		} catch (ObjectStreamException e) {
			RdmDebug.error(
				"InputModuleWNIPanel.sendVerifyOsCommand " +
					"- GetObjectFromOutputParm " +
					"ObjectStreamException " +
					e.toString());
		} catch (ClassNotFoundException e) {
			RdmDebug.error(
				"InputModuleWNIPanel.sendVerifyOsCommand " +
					"- GetObjectFromOutputParm  " +
					"ClassNotFoundException" +
					e.toString());
		}

		return objIMVerify;
	}	
	/**
	 * Asks the system engine, with message 16727, whether the path exists on the server, and
	 * returns the Boolean from output parameter 0.
	 */
	protected boolean doesFileExistRemote(String sFileNamePath) {

		Command cmdFileExists = null;
		cmdFileExists = new Command(16727L);

		cmdFileExists.SetDestinationAddress("RDMSystemEngine");

		cmdFileExists.setCommandCompleteListener(objectToGetDBAccess);

		try {
			cmdFileExists.AddObjectAsInputParm(sFileNamePath);
		} catch (NotSerializableException exception) {
			RdmDebug.error(
				"-- NotSerializableException: "
					+ sFileNamePath
					+ ' '
					+ exception.getMessage());
		}

		//Send Command to RDMSystemEngine
		objectToGetDBAccess.syncSend(cmdFileExists);

		Boolean bIsDir = null;

		try {
			bIsDir = (Boolean) cmdFileExists.GetObjectFromOutputParm(0);
		} catch (ObjectStreamException ose) {
			RdmDebug.error(
				"InputModuleWNIPanel.doesFileExistRemote "
					+ "- GetObjectFromOutputParm "
					+ "ObjectStreamException "
					+ ose.toString());
		} catch (ClassNotFoundException cnfe) {
			RdmDebug.error(
				"InputModuleWNIPanel.doesFileExistRemote "
					+ "- GetObjectFromOutputParm  "
					+ "ClassNotFoundException"
					+ cnfe.toString());
		}

		return bIsDir.booleanValue();
	}	
	
	/**
	 * Creates the image launcher on the server for application and service pack images.
	 * @return always null
	 */
	public RdmReturnStr postInputModuleEditWork(String TeStagingPath) {
		if (getImageType() == 6 || getImageType() == 2) {
			createImageLauncherOnServer(TeStagingPath);
		}
		return null;
	}

	/**
	 * Application and service pack images get a launcher. OS images get the hive file copied from
	 * the console when the source is local, or fetched on the server with message 16723 otherwise;
	 * on success message 16722 sends the destination and language id. The return value is always
	 * null, even when the copy fails.
	 */
	public RdmReturnStr postInputModuleWork(String sDestinationPath, long lIMImageID) {

		boolean bSuccess = true;
		if (getImageType() == 6 || getImageType() == 2) {
			createImageLauncherOnServer(sDestinationPath);
		}

		if (getImageType() == 1) {
			String sTmpStr4 = fixPathSeparator(tfSourceInfo.getText());
			if (bResultFromLocal == true) {
				bSuccess = makeACopyOfHivesftFile(sTmpStr4);
					
				if (bSuccess == true) {
					sendCommandToServer(16722L, sDestinationPath, "");
				}
			} else { //not from local
				bSuccess = getHiveFileFromServer(16723L, sDestinationPath, sTmpStr4);

				if (bSuccess == true) {
					sendCommandToServer(16722L, sDestinationPath, "");
				}
			}
		}
		return null;
	}

	/** Tells whether a hive has to be made for the given type */
	private final boolean needToMakeHive(int iType) {
		boolean bNeedHive = false;
		switch (iType) {
			case 13 :
			case 14 :
			case 15 :
			case 16 :
				break;

			default :
				bNeedHive = true;
				break;
		}
		return bNeedHive;
	}
	
	/**
	 * Looks for the hive file by its lower-case name, then in upper case ("HIVESFT.INF"), then by
	 * a case-insensitive search for Linux paths, and returns false if none exists. After starting
	 * the transfer with message 16721, it checks the completion flag every 800 ms up to 10 times,
	 * about 8 seconds, and returns the flag's value.
	 */
	public boolean makeACopyOfHivesftFile(String sSourcePathOut) {

		String sFileNameWithPath = RdmUtil.appendBackSlash(sSourcePathOut) + "hivesft.inf";

		if (IMFileSystem.isFile(sFileNameWithPath) == false) {
			sFileNameWithPath = RdmUtil.appendBackSlash(sSourcePathOut) + "hivesft.inf".toUpperCase();
			if (IMFileSystem.isFile(sFileNameWithPath) == false) {
				DeviceDrvrUtilsInputMod InputModobj = new DeviceDrvrUtilsInputMod();
				/* check for the file name with Linux case sensitivity */
				sFileNameWithPath = InputModobj.bldLinuxCaseSensivtivePath("hivesft.inf", sSourcePathOut);
				if (IMFileSystem.isFile(sFileNameWithPath) == false) {
					String debugStr = "Error! makeACopyOfHivesftFile : File not found";
					RdmDebug.debug(debugStr + sFileNameWithPath);
					return false;
				}
			}
		}

		RdmDebug.debug("makeACopyOfHivesftFile : " + sSourcePathOut);
		ArrayList arrFileEntries = new ArrayList();
		arrFileEntries = getConvertedPathToImageEntry(sFileNameWithPath, sSourcePathOut);

		boolean ret = transferFilesFromRemoteConsoleToServer(sSourcePathOut, arrFileEntries, 16721L);

		boolean bOK = false;
		int i = 0;

		if (ret) {
			do {
				try {
					Thread.sleep(800);
					bOK = bTransferringFiles;
					i++;
				} catch (InterruptedException ignore) {
				}
			}
			while (bOK == false && i < 10); // wait until the transfer is done, at most 10 tries
		}
		return bOK;
	}
	

	/**
	 * Wraps one file in an entry marked as being on the console, with the exclude path as the
	 * prefix to drop from its repository path.
	 */
	public ArrayList getConvertedPathToImageEntry(String sFileNameWithPath, String sExcludePath) 
	{
		ArrayList arrlEntries = new ArrayList();
		
		ImageEntry imgEntry;
				
		imgEntry = new ImageEntry(sFileNameWithPath, sExcludePath, true);//is on console
		arrlEntries.add(imgEntry);

		boolean bNameisEmpty = arrlEntries.isEmpty();

		RdmDebug.debug ("is ArrayListEmpty " + bNameisEmpty);
		return arrlEntries;

	}
	/**
	 * Sends only the entries that are on the console, and returns false if there are none. It asks
	 * the system engine for the service node name with lMsgId, builds the file list for each root
	 * and adds the sizes from roots whose builder returned 12288. It then starts a background
	 * sending thread and returns true before the transfer ends, so callers must wait for
	 * notifyAfterSendFiles.
	 */
	public boolean transferFilesFromRemoteConsoleToServer(String sExcludePath, ArrayList fileList, long lMsgId) {

		String sServiceNode = null;
		boolean bOK = false;

		ArrayList listOfConsoleFileNameWithPath = new ArrayList();
		
		for (ImageEntry refObjIE : (ArrayList<ImageEntry>) fileList) {
			if (refObjIE.getFileOnConsole()) {
				listOfConsoleFileNameWithPath.add(refObjIE);
			}
		}
		
		if (listOfConsoleFileNameWithPath.size() == 0)
		{
			return bOK;
		}

		Command cmdObjRequest = new Command(lMsgId);
		cmdObjRequest.SetDestinationAddress("RDMSystemEngine");
		objectToGetDBAccess.syncSend(cmdObjRequest);

		try {
			// The 500 ms pause comes between the synchronous send and reading the reply. An
			// interrupted pause or a failed read returns false before any file is sent.
			Thread.sleep(500);
			sServiceNode = (String) cmdObjRequest.GetObjectFromOutputParm(0);
			if (sServiceNode != null) {
				RdmDebug.debug("ServiceNode = " + sServiceNode);
			}
		} catch (ObjectStreamException e) {
			RdmDebug.debug("TransferFilesFromRemoteConsoleToServer - GetObjectFromOutputParm ObjectStreamException " + e.toString());
			return bOK;
		} catch (ClassNotFoundException e) {
			RdmDebug.debug("TransferFilesFromRemoteConsoleToServer - GetObjectFromOutputParm  ClassNotFoundException" + e.toString());
			return bOK;
		}
		catch (InterruptedException e) {
			return bOK;
		}
		ArrayList arrFileList = new ArrayList(); //file names, also directories
		FileListBuilder objTreeBuilder = new FileListBuilder();
		RdmReturnInt rri;
		int iIndex = 0, iOutputHowManyTotalEvicted = 0;
					
		//obtain the corresponding file name with path and build an array list
		for (ImageEntry refObjImgEntryTemp : (ArrayList<ImageEntry>) listOfConsoleFileNameWithPath) 
		{
			objTreeBuilder.setTreeRoot(refObjImgEntryTemp.getEntryFilePath());
			objTreeBuilder.setExcludeString(sExcludePath);
						
			rri = objTreeBuilder.buildTreeList();

			if (rri.lReturn == 12288L) {
				iIndex += rri.iRtn; //add how many files to the counter
				iOutputHowManyTotalEvicted += objTreeBuilder.getTotalKSelected(); //add how many K bytes to the counter
				arrFileList.addAll(objTreeBuilder.getListOfFilesInTree());
			}
		}

		getLocation();

		SendFileViaServiceNode sendFileObj = new SendFileViaServiceNode();
			
		sendFileObj.setDestServiceNodeName(sServiceNode);
		sendFileObj.setSendFileNotifyCompleteReceiver(this);
		sendFileObj.setTotalKSelected(iOutputHowManyTotalEvicted);
		sendFileObj.setArrayOfFilesToTransfer(arrFileList);

		Thread finalConnThread = new Thread(sendFileObj, "sendFileViaServiceNode");
		finalConnThread.start();

		bOK = true;

		return bOK;
	}

	/**
	 * Receives notification that the sendFileViaServiceNode has completed
	 *
	 */
	public void notifyAfterSendFiles() {
		RdmDebug.debug("about to notify");
		bTransferringFiles = true;
		RdmDebug.debug("In notifyAfterSendFiles()... who calls this ?");

	}
	/**
	 * Builds the launcher batch text from lines separated by CRLF: a start log line, the install
	 * command and a done log line. For an application named Editor with exe "bin\setup.exe" and
	 * parameters "/q", the command reads: start /WAIT "Installing Application Editor"
	 * "bin\setup.exe" /q. A service pack runs c:\sp\ followed by the exe and parameters. The file
	 * is created under "ImagePath", and a failure shows an IPC failure, timeout or generic error.
	 */
	public void createImageLauncherOnServer(String sDestinationPath)
	{
		RdmDebug.entry("InputModuleWNIPanel.createImageLauncherOnServer()");
		String sWaitString = null;
		String sStatusString = null;

		// First get the image data such as name, id, type, etc. from the console
		TimImage timImgLauncher = timMainPanel.getTimImageData();
		
		// Second get the exe name and parameters
		String sExeName = tfExeName.getText();
		if ( sExeName == null){
			timImgLauncher.getExeName();
		} else if (sExeName.indexOf('/') >= 0) {
			sExeName = RdmUtil.pathStringToWindows(sExeName); 	
		}
	    String sParameters = tfExeParms.getText();
		// A null parameters text falls back to the parameters stored in the image data.
		if ( sParameters == null){
			sParameters = timImgLauncher.getExeParms();
		}		
		// Third compute the launcher file name on the server
		String sBatchFileName = TaskUtil.getImageLauncherFileName(sDestinationPath);
		// Next build the launcher batch contents; messages are displayed in the remote console log
		if (timImgLauncher.getImageType() == 6) {
			sStatusString  = "c:\\RDAGENT /L \"Installing application " + timImgLauncher.getExternalName() + '"';
			sWaitString  = sStatusString  + "\r\n";
			sWaitString += "start /WAIT \"Installing Application " + timImgLauncher.getExternalName() + "\" \"" + sExeName + "\" " + sParameters;
			sStatusString  = sWaitString + "\r\n";
			sStatusString += "c:\\RDAGENT /L \"Installation of application " + timImgLauncher.getExternalName() + " is done\"";  
		} else if (timImgLauncher.getImageType() == 2) {
			sStatusString  = "c:\\RDAGENT /L \"Installing service pack " + timImgLauncher.getExternalName() + '"';
			sWaitString  = sStatusString  + "\r\n";
			sWaitString += "c:\\sp\\" + sExeName + ' ' + sParameters;
			sStatusString  = sWaitString + "\r\n";
			sStatusString += "c:\\RDAGENT /L \"Service pack installation is done\"";  
		}
		boolean success = objectToGetDBAccess.createFileOnServer("ImagePath", sBatchFileName, sStatusString, false);
	
		String s = null;
		if (success) {
			RdmDebug.exit("InputModuleWNIPanel.createImageLauncherOnServer(OK)");
			return;
		} else {
		    if (objectToGetDBAccess.isIpcCommandFail())
		    {
		        s = rdmResourceBundle.getMessage("RDM_jopTIM_Fail") + rdmResourceBundle.getMessage("RDM_errIpcCommand_FailUnknown");
		    }
		    else if (objectToGetDBAccess.isIpcCommandTimeout())
		    {
		        s = rdmResourceBundle.getMessage("RDM_jopTIM_Fail") + rdmResourceBundle.getMessage("RDM_errIpcCommand_Timeout");
		    }
		    else
		    {
				s = rdmResourceBundle.getMessage("RDM_jopTIM_Fail") +
				    rdmResourceBundle.getMessage("RDM_jopTIM_Fail_Image_Launcher");
		    }
		JOptionPane.showMessageDialog(
		        this, s,
				rdmResourceBundle.getMessage("RDM_jopTIM_Title") + " for the image " + timImgLauncher.getExternalName(), 
				JOptionPane.ERROR_MESSAGE);
		}
		RdmDebug.exit("InputModuleWNIPanel.createImageLauncherOnServer(fail)");

	}
	
/**
 * Sends a command with no parameters synchronously, pauses 500 ms and returns the command so the
 * caller can read its output parameters.
 */
public com.tivoli.twg.libs.Command sendCommandToServer(long lCommandID) {
	
    Command cmdResponse = null;

    cmdResponse = new Command(lCommandID);

    cmdResponse.SetDestinationAddress("RDMSystemEngine");
    objectToGetDBAccess.syncSend(cmdResponse);

    try {
    	Thread.sleep(500);
    }
    catch (InterruptedException Ie) {
    	//squelch
    }
	return cmdResponse;
}

/**
 * Sends the destination path and then the language id as input parameters, in that order, pauses
 * 500 ms and returns the command.
 */
public com.tivoli.twg.libs.Command sendCommandToServer(long lCommandID, String sDestinationPath, String sSetupFile) {

    int iLangIdRealValue = getLangDir();
	Integer iLangId = new Integer(iLangIdRealValue);
    
    Command cmdResponse = null;
    
    cmdResponse = new Command(lCommandID);

    cmdResponse.SetDestinationAddress("RDMSystemEngine");

    objectToGetDBAccess.setCommandInputParameter(cmdResponse, sDestinationPath);
    objectToGetDBAccess.setCommandInputParameter(cmdResponse, iLangId);

    objectToGetDBAccess.syncSend(cmdResponse);
    
    try {
	Thread.sleep(500);
    }
    catch (InterruptedException Ie) {
    	//squelch
    }
	return cmdResponse;
}

	/**
	 * Sends the destination, the OS type id and the hive path in that order, then reads an Integer
	 * status from output parameter 0. Status 8194 gives false. An interruption or a failed read
	 * leaves the result true.
	 */
	private final boolean getHiveFileFromServer(long lCommandID, String sDestinationPath, String sHiveFilePath) 
{
		boolean bSuccess = true;

	    int iTemp;
	       
	    Integer lDirId = new Integer (getOsType());
	    
	    Command cmdResponse = null;
	    
	    cmdResponse = new Command(lCommandID);

	    cmdResponse.SetDestinationAddress("RDMSystemEngine");
	    objectToGetDBAccess.setCommandInputParameter (cmdResponse, sDestinationPath);
	    objectToGetDBAccess.setCommandInputParameter (cmdResponse, lDirId);
	    objectToGetDBAccess.setCommandInputParameter (cmdResponse, sHiveFilePath);
		objectToGetDBAccess.syncSend(cmdResponse);

	    try {
		Thread.sleep(300);
		Integer intVal = (Integer)cmdResponse.GetObjectFromOutputParm(0);
		iTemp = intVal.intValue();
		switch (iTemp) {

		case 8194: // file not found
		    RdmDebug.debug("File not found or copy file failed.");
		    bSuccess = false;
		    break;
		default:
		    break;
		}

	    }
	    catch (InterruptedException Ie) {
	    } catch (ObjectStreamException ose) {
	    } catch (ClassNotFoundException cnfe) {
	    }

	return bSuccess;
}
	
	/**
	 * Only tells the user to wait. The running work is not cancelled.
	 */
	public void imageProgressClosePressed() {

		JOptionPane.showMessageDialog(
			this.getFrame(),
			rdmResourceBundle.getMessage("DRIVER_PLEASEWAIT_CANCEL"));
	}

	public void stopProcessingComplete() {
	}
	
	public boolean serverSrcIsSelectedOnConsole() {
		return bServerSrcIsSelectedOnConsole;
	}
	
	public void setBServerSrcIsSelectedOnConsole(boolean bServerSrcIsSelectedOnConsole) {
		this.bServerSrcIsSelectedOnConsole = bServerSrcIsSelectedOnConsole;
	}
	

	/**
	 * @return true if an OS type is set and the service pack number is 0
	 */
	public boolean getOutputMultiVol() {

		if ((iOSType != 0) && (iServicePackNumber == 0)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses decimal thousands, 2 * 1000 = 2000 MB, not 2048.
	 */
	public long getOutputVolMaxSizeMegs() {
		return 2 * 1000;
	}


	/**
	 * Resets the transfer flag, the language id and the server-source flag. The constructor calls
	 * this after super.
	 */
	private final void initFields()
	{
		bTransferringFiles = false;
		iLangDir = 0;
		bServerSrcIsSelectedOnConsole = false;
	}
	
	/**
	 * The constructor builds no components. setTemplateManager and then initPanelLayout must run
	 * before the panel is used.
	 */
	public InputModuleWNIPanel() {
		super();
		initFields();
	}
}
