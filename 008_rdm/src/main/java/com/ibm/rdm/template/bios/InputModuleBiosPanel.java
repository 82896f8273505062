/*
 * Swing panel for a BIOS image input module: the user picks an image type, browses to a source
 * directory and presses import, and the panel then fills in product type, level, flash executable
 * and parameters. Each step runs either locally through BiosInputMod or on the server by sending a
 * synchronous Command to "RDMSystemEngine", chosen by the inherited bResultFromLocal flag.
 * performDisketteReadingProcess reads the volume name, queryDisketteType and evaluateDisketteTypes
 * classify the volume, and afterImportPanelView finds the executable.
 * validateBeforeCreatingImageOk then builds the file list and the database insert string.
 * beforeProcessingFollowingVolume handles each further volume of a multi-volume set, including the
 * prompts for missing CMOS files, using the source path, label, product, level and CMOS flags kept
 * in fields.
 */
package com.ibm.rdm.template.bios;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.RdmUtilForLinux;
import com.ibm.rdm.base.RdmReturnStr;
import com.ibm.rdm.template.base.RDMGuiConstants;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.tim.ImageEntry;
import com.ibm.rdm.tim.TimImageCreationDescription;
import com.ibm.rdm.tim.timinput.IMFileSystem;
import com.ibm.rdm.tim.timinput.InputModConstants;
import com.ibm.rdm.tim.timinput.InputModuleBasePanel;
import com.tivoli.twg.console.TWGConsoleColor;
import com.tivoli.twg.guilibs.TWGDirectoryChooser;
import com.tivoli.twg.guilibs.WindowAttributes;
import com.tivoli.twg.libs.Command;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listens to its own import and browse buttons, list selections and tab changes.
 * setTemplateManager (or initPanelInEditMode) must create biosInputMod, and initPanelLayout must
 * create the components, before any handler runs, because almost every method dereferences them.
 */
public class InputModuleBiosPanel extends InputModuleBasePanel
        implements ActionListener, ListSelectionListener, ChangeListener, RDMGuiConstants {

    /**
     * Does the local file work (volume names, flash executables, file lists, SQL text) and also
     * holds the version, machine type and error code received from the server so later steps can
     * read them in both modes.
     */
    protected BiosInputMod biosInputMod;
    protected IMFileSystem imFileSystem;

    protected String sSourceFileExtension;
    protected String sExeFile;
    protected String sExeParms;
    protected String sExeName;
    protected String sProductType;
    protected String sVolumeLabel;
    /**
     * Read from tfBiosPath when import is pressed; every later local or server step of the same
     * import and of following volumes uses this value.
     */
    protected String sSourcePath;

    protected char cDriveLetter;
    protected boolean bDriveLetterRequired;

    protected String sBiosLevel;

    protected JComboBox cbBiosTypeSelection;

    protected JButton pbImport;

    protected JLabel lbImageType;
    protected JLabel lbProductType;
    protected JTextField tfProductType;
    protected JLabel lbLevel;
    protected JTextField tfLevel;

    protected String[] arrsBiosType;

    /**
     * When true, actionImport only disables the import button and returns without reading the
     * source.
     */
    protected boolean bReadDiskettePressed;

    /**
     * Set by enableOEMDisketteProcess when values are to be typed by hand; makes
     * validateBeforeCreatingImageOk check them with setParameters, and is cleared once the
     * database string is built.
     */
    protected boolean bOtherBios;
    /**
     * Set for diskette type 3 or when the user says the CMOS files are on another volume;
     * validateBeforeCreatingImageOk reports it to the main panel and then clears it.
     */
    protected boolean bMultiVolumeBiosDisks;
    /**
     * Count taken from biosInputMod for a multi-volume set and counted down by
     * isMultiVolumeDisketteSet as each matching volume is seen.
     */
    protected int iNumberOfVolume;
    protected JTextArea taInstructions;
    protected JButton pbBrowseDir;

    protected JTextField tfBiosPath;
    protected JLabel lbBiosPath;
    /**
     * File list the server returned for the browsed directory; in server mode it stands in for a
     * readable path and is handed to biosInputMod before building file lists.
     */
    protected ArrayList arrlSourceFiles;
    /**
     * Volume name found by the last successful read; it is the input to the diskette type query.
     */
    protected String sVolumeName;
    /**
     * True while the user has chosen to enter values by hand; actionImport then skips the type
     * query and resets it afterwards.
     */
    private boolean bManual;
    /**
     * Key for the next BiosImage row, taken from the template manager locally or from the server
     * reply; set to 0 once no later volume needs to compose the statement again.
     */
    private long lNextKeyNumber;
    private boolean bFoundCmos;
    private boolean bAlreadyPromptedWithCMOS;
    /**
     * True for image types 1 and 2 (set in validateBeforeCreatingImageOk); only then are CMOS
     * files checked and prompted for.
     */
    private boolean bBiosNormal;

    /**
     * Action command strings that actionPerformed compares against to route button clicks.
     */
    protected static final String sImport = "ReadDisk";
    protected static final String sBrowseDir = "BrowseDir";

    /**
     * Must be called before the panel is used: it stores the template manager that is both the
     * database access object and the command-complete listener for every server Command, and
     * creates a fresh BiosInputMod bound to it and to this panel.
     */
    public void setTemplateManager(TemplateManager objectToGetDBAccess) {
        Assert.assertNotNull(objectToGetDBAccess);
        this.objectToGetDBAccess = objectToGetDBAccess;
        RdmDebug.debug("InputModuleCmosPanel in setContainingObject");
        biosInputMod = new BiosInputMod();
        Assert.assertNotNull(biosInputMod);
        biosInputMod.setInit(objectToGetDBAccess, this);
    }

    /**
     * Shows an existing image read only. The image is loaded by the inherited iIMImageId, the
     * combo box shows its stored type (type n is index n-1) and is locked, and import and browse
     * are hidden so no new source can be read. The stored BIOS level is sent to the server as the
     * lookup key and the reply is shown as the level, or "NA" when the server gives nothing;
     * product type and level stay untouched if the stored level is null. Executable name and
     * parameters stay editable with a document listener to track changes.
     */
    public void initPanelInEditMode() {
        if (biosInputMod == null) {
            biosInputMod = new BiosInputMod();
            Assert.assertNotNull(biosInputMod);
            biosInputMod.setInit(objectToGetDBAccess, this);
        }
        DBGetBiosImage dbBiosImage = biosInputMod.getImageInfoFromDB(iIMImageId);
        pbImport.setVisible(false);
        cbBiosTypeSelection.setSelectedIndex(getImageType() - 1);
        cbBiosTypeSelection.setEnabled(false);
        String sVersion = null;
        String sMachineType = dbBiosImage.getBiosLevel();
        if (sMachineType != null) {
            tfProductType.setText(dbBiosImage.getBiosProductType());
            tfProductType.setEditable(false);
            sVersion = null;
            sVersion = getVersionOnServer(16757L, sMachineType);
            if (sVersion != null) {
                tfLevel.setText(sVersion);
            } else {
                tfLevel.setText("NA");
            }
            tfLevel.setEditable(false);
        }
        tfExeName.setEditable(true);
        tfExeName.setText(getExeNameString());
        tfExeParms.setEditable(true);
        tfExeParms.setText(getExeParmsString());
        pbBrowseDir.setVisible(false);
        tfBiosPath.setText("");
        tfBiosPath.setEditable(false);
        setExeDocumentListener();
    }

    /**
     * The order matters: components are created first, then laid out, then coloured, and mnemonics
     * and focus order come last because they link components that must already exist.
     */
    public void initPanelLayout() {
        bDataChanged = false;
        RdmDebug.entry("InputModuleBiosPanel in initPanel");
        initTextArea();
        initLabels();
        initTextField();
        initButton();
        initComboBox();
        initPanelView();
        setBaseColors();
        setPanelColors();
        setMnemonicsAndAccelerators();
        timMainPanel.setHelpContext("SystemFirmwareFlash.InputModulePanelGeneral");
    }

    /**
     * Instruction text wraps at word boundaries and is read only; its colours are set later by
     * setPanelColors.
     */
    protected void initTextArea() {
        taInstructions = new JTextArea();
        taInstructions.setWrapStyleWord(true);
        taInstructions.setLineWrap(true);
        taInstructions.setEditable(false);
        Font f = new Font("Dialog", Font.BOLD, 12);
        taInstructions.setFont(f);
        taInstructions.setText((String) rdmResourceBundle.getMessage("IM_BIOS_INSTRUCTIONS"));
    }

    /**
     * Must run after the init methods, since every component it touches is created there. The
     * instruction area takes two window appearance colours, labels take the panel colours and both
     * buttons take the console button colours.
     */
    protected void setPanelColors() {
        TWGConsoleColor tcBtn = TWGConsoleColor.getButtonColor();
        TWGConsoleColor tcBtnFore = TWGConsoleColor.getControlTextColor();
        TWGConsoleColor tcBkg = TWGConsoleColor.getControlColor();
        WindowAttributes windowAttributes = timMainPanel.getWindowAttributes();
        Color col = null;
        Color colorForeground = null;
        col = windowAttributes.getAppearanceColor(2);
        colorForeground = windowAttributes.getAppearanceColor(3);
        RdmDebug.debug("setting the taInstruction text to: " + colorForeground);
        taInstructions.setBackground(col);
        taInstructions.setForeground(colorForeground);
        lbExeName.setBackground(getColorPanelBackground());
        lbExeName.setForeground(getColorPanelText());
        lbExeParms.setBackground(getColorPanelBackground());
        lbExeParms.setForeground(getColorPanelText());
        lbLevel.setBackground(getColorPanelBackground());
        lbLevel.setForeground(getColorPanelText());
        lbProductType.setBackground(getColorPanelBackground());
        lbProductType.setForeground(getColorPanelText());
        lbImageType.setBackground(getColorPanelBackground());
        lbImageType.setForeground(getColorPanelText());
        pbImport.setBackground(tcBtn);
        pbImport.setForeground(tcBtnFore);
        pbBrowseDir.setBackground(tcBtn);
        pbBrowseDir.setForeground(tcBtnFore);
        lbBiosPath.setBackground(getColorPanelBackground());
        lbBiosPath.setForeground(getColorPanelText());
    }

    /**
     * Image types are 1-based while combo indexes are 0-based, so type 3 selects index 2. A stored
     * type of 0 means none is chosen yet: index 0 is selected and type 1 recorded. The listener is
     * added after the initial selection so that selecting the starting item does not clear any
     * fields. With an empty type array no items and no listener are added.
     */
    protected void initComboBox() {
        RdmDebug.debug("InputModuleBiosPanel: in initComboBox");
        cbBiosTypeSelection = new JComboBox();
        RdmDebug.debug("after new JComboBox");
        Assert.assertNotNull(cbBiosTypeSelection);
        RdmDebug.debug("for loop: " + arrsBiosType.length);
        if (arrsBiosType.length != 0) {
            for (int i = 0; i < arrsBiosType.length; i++) {
                RdmDebug.debug("for loop: " + arrsBiosType.length);
                RdmDebug.debug("for loop: " + arrsBiosType[i]);
                cbBiosTypeSelection.addItem(arrsBiosType[i]);
            }

            int iImageType = getImageType();

            if (iImageType == 0) {
                cbBiosTypeSelection.setSelectedIndex(iImageType);
                setImageType(1);
            } else {
                cbBiosTypeSelection.setSelectedIndex(iImageType - 1);
            }
            cbBiosTypeSelection.addActionListener(new java.awt.event.ActionListener() {
                public final void actionPerformed(java.awt.event.ActionEvent e) {
                    JComboBox source = (JComboBox) e.getSource();
                    String selectedString = (String) source.getSelectedItem();
                    RdmDebug.debug("action performed inner function: " + selectedString);
                    // A new type makes earlier product, level and executable values stale, so they
                    // are cleared and the import must be repeated.
                    setImageType(source.getSelectedIndex() + 1);
                    clearProductTypeAndLevel();
                    clearExeNameAndParms();
                }
            });
        }
    }

    /**
     * Marks the panel dirty when either field differs from the values stored at setup; the compare
     * ignores case, so changing only letter case does not count. This method never clears the
     * dirty flag.
     */
    public void receiveOffsetLastChange(int offset) {
        offsetLastChange = offset;
        RdmDebug.debug("receiveOffsetLastChange " + offsetLastChange);
        String tfExeNameString = tfExeName.getText();
        if (sExeNameSet.compareToIgnoreCase(tfExeNameString) != 0) {
            bDataChanged = true;
            setDataHasChanged(bDataChanged);
        }
        String tfExeParmsString = tfExeParms.getText();
        if (sExeParmsSet.compareToIgnoreCase(tfExeParmsString) != 0) {
            bDataChanged = true;
            setDataHasChanged(bDataChanged);
        }
    }

    /**
     * Appends to arrlFilePaths rather than replacing it, creating the list on first use. Each file
     * becomes an ImageEntry holding the file path and the source directory, both with normalized
     * separators, plus the local/server flag at the time of the call.
     */
    public void setSourceFilePaths(ArrayList arrlFiles) {
        if (arrlFilePaths == null) {
            arrlFilePaths = new ArrayList();
        }
        String sTempSourcePath = fixPathSeparator(sSourcePath);
        boolean bLocations = bResultFromLocal;
        for (int i = 0; i < arrlFiles.size(); i++) {
            String sFilePath = fixPathSeparator((String) arrlFiles.get(i));
            RdmDebug.debug("ArrayList Item in setSourcePaths sFilePath: " + sFilePath);
            arrlFilePaths.add(new ImageEntry(sFilePath, sTempSourcePath, bLocations));
        }
        boolean bEmpty = arrlFilePaths.isEmpty();
        RdmDebug.debug("is ArrayListEmpty ?" + bEmpty);
    }

    /**
     * Product type and level fields get a fixed 40 by 21 size so the layout keeps them narrow; the
     * path field is read only because it is filled only by the directory chooser.
     */
    protected void initTextField() {
        tfProductType = new JTextField();
        tfProductType.setPreferredSize(new Dimension(40, 21));
        tfProductType.setMinimumSize(new Dimension(40, 21));
        tfLevel = new JTextField();
        tfLevel.setPreferredSize(new Dimension(40, 21));
        tfLevel.setMinimumSize(new Dimension(40, 21));
        tfExeName = new JTextField();
        tfExeName.setEnabled(true);
        tfExeParms = new JTextField();
        tfExeParms.setEnabled(true);
        tfBiosPath = new JTextField();
        tfBiosPath.setEditable(false);
    }

    protected void initLabels() {
        lbImageType = new JLabel();
        lbImageType.setText((String) rdmResourceBundle.getMessage("IM_IMAGETYPE_LABEL"));
        lbProductType = new JLabel();
        RdmDebug.debug("HOAI **** IM_BIOS_PRODUCT_TYPE string is "
                + (String) rdmResourceBundle.getMessage("IM_BIOS_PRODUCT_TYPE"));
        lbProductType.setText((String) rdmResourceBundle.getMessage("IM_BIOS_PRODUCT_TYPE"));
        lbLevel = new JLabel();
        RdmDebug.debug(
                "HOAI **** IM_BIOS_LEVEL string is " + (String) rdmResourceBundle.getMessage("IM_BIOS_LEVEL"));
        lbLevel.setText((String) rdmResourceBundle.getMessage("IM_BIOS_LEVEL"));
        lbExeName = new JLabel();
        lbExeName.setText((String) rdmResourceBundle.getMessage("EXECUTABLE_NAME"));
        lbExeParms = new JLabel();
        lbExeParms.setText((String) rdmResourceBundle.getMessage("EXECUTABLE_PARAMETERS"));
        lbBiosPath = new JLabel();
        lbBiosPath.setText((String) rdmResourceBundle.getMessage("IM_BIOS_PATH"));
    }

    /**
     * Import starts disabled and is enabled by actionDirectory once a directory has been chosen.
     * Both buttons send their action commands to actionPerformed.
     */
    protected void initButton() {
        Dimension dBtnBrowse = new Dimension(87, 21);
        pbImport = new JButton((String) rdmResourceBundle.getMessage("IM_BTN_IMPORT"));
        Assert.assertNotNull(pbImport);
        pbImport.setActionCommand(sImport);
        pbImport.addActionListener(this);
        pbImport.setEnabled(false);

        pbBrowseDir = new JButton((String) rdmResourceBundle.getMessage("IM_BTN_BROWSE"));
        pbBrowseDir.setPreferredSize(dBtnBrowse);
        pbBrowseDir.setActionCommand(sBrowseDir);
        pbBrowseDir.addActionListener(this);
    }

    protected void initPanelView() {
        // ******************************************************
        // * Set up the layout of the panel *
        // ******************************************************
        setLayout(new GridBagLayout());

        // ******************************************************
        // * Layout for the instructions text area *
        // ******************************************************
        GridBagConstraints gridY0 = new GridBagConstraints();
        gridY0.gridx = 0;
        gridY0.gridy = 0;
        gridY0.gridwidth = 3;
        gridY0.fill = GridBagConstraints.BOTH;
        gridY0.insets = new Insets(10, 10, 10, 10);
        gridY0.anchor = GridBagConstraints.NORTHWEST;
        add(taInstructions, gridY0);

        // Rows run top to bottom from 0 to 13, one component per row, except row 4 where the
        // browse button sits in column 2 beside the path field.
        GridBagConstraints gridY1_5 = new GridBagConstraints();
        gridY1_5.gridx = 0;
        gridY1_5.gridy = 1;
        gridY1_5.insets = new Insets(0, 10, 5, 0);
        gridY1_5.anchor = GridBagConstraints.NORTHWEST;
        add(lbImageType, gridY1_5);

        GridBagConstraints gridY2 = new GridBagConstraints();
        gridY2.gridx = 0;
        gridY2.gridy = 2;
        gridY2.gridwidth = 2;
        gridY2.anchor = GridBagConstraints.NORTHWEST;
        gridY2.weightx = 1.0;
        gridY2.insets = new Insets(0, 10, 5, 10);
        add(cbBiosTypeSelection, gridY2);

        GridBagConstraints gridY2_5 = new GridBagConstraints();
        gridY2_5.gridx = 0;
        gridY2_5.gridy = 3;
        gridY2_5.anchor = GridBagConstraints.NORTHWEST;
        gridY2_5.weightx = 1.0;
        gridY2_5.insets = new Insets(0, 10, 5, 10);
        add(lbBiosPath, gridY2_5);

        GridBagConstraints gridY3 = new GridBagConstraints();
        gridY3.gridx = 0;
        gridY3.gridy = 4;
        gridY3.anchor = GridBagConstraints.NORTHWEST;
        gridY3.fill = GridBagConstraints.HORIZONTAL;
        gridY3.gridwidth = 1;
        gridY3.weightx = 1.0;
        gridY3.insets = new Insets(0, 10, 5, 10);
        add(tfBiosPath, gridY3);

        GridBagConstraints gridY3_5 = new GridBagConstraints();
        gridY3_5.gridx = 2;
        gridY3_5.gridy = 4;
        gridY3_5.anchor = GridBagConstraints.NORTHWEST;
        gridY3_5.fill = GridBagConstraints.HORIZONTAL;
        gridY3_5.insets = new Insets(0, 10, 5, 10);
        add(pbBrowseDir, gridY3_5);

        GridBagConstraints gridY3_7 = new GridBagConstraints();
        gridY3_7.gridx = 0;
        gridY3_7.gridy = 5;
        gridY3_7.anchor = GridBagConstraints.NORTHWEST;
        gridY3_7.insets = new Insets(0, 10, 5, 10);
        add(pbImport, gridY3_7);

        GridBagConstraints gridYLabel4 = new GridBagConstraints();
        gridYLabel4.gridx = 0;
        gridYLabel4.gridy = 6;
        gridYLabel4.anchor = GridBagConstraints.NORTHWEST;
        gridYLabel4.insets = new Insets(0, 10, 5, 10);
        add(lbProductType, gridYLabel4);

        GridBagConstraints gridY4 = new GridBagConstraints();
        gridY4.gridx = 0;
        gridY4.gridy = 7;
        gridY4.anchor = GridBagConstraints.NORTHWEST;
        gridY4.insets = new Insets(0, 10, 5, 10);
        add(tfProductType, gridY4);

        GridBagConstraints gridYLabel5 = new GridBagConstraints();
        gridYLabel5.gridx = 0;
        gridYLabel5.gridy = 8;
        gridYLabel5.anchor = GridBagConstraints.NORTHWEST;
        gridYLabel5.insets = new Insets(0, 10, 5, 10);
        add(lbLevel, gridYLabel5);

        GridBagConstraints gridY5 = new GridBagConstraints();
        gridY5.gridx = 0;
        gridY5.gridy = 9;
        gridY5.anchor = GridBagConstraints.NORTHWEST;
        gridY5.insets = new Insets(0, 10, 5, 10);
        add(tfLevel, gridY5);

        GridBagConstraints gridYLabel6 = new GridBagConstraints();
        gridYLabel6.gridx = 0;
        gridYLabel6.gridy = 10;
        gridYLabel6.anchor = GridBagConstraints.NORTHWEST;
        gridYLabel6.insets = new Insets(0, 10, 5, 10);
        add(lbExeName, gridYLabel6);

        GridBagConstraints gridY6 = new GridBagConstraints();
        gridY6.gridx = 0;
        gridY6.gridy = 11;
        gridY6.anchor = GridBagConstraints.NORTHWEST;
        gridY6.fill = GridBagConstraints.HORIZONTAL;
        gridY6.gridwidth = 2;
        gridY6.insets = new Insets(0, 10, 5, 10);
        add(tfExeName, gridY6);

        GridBagConstraints gridYLabel7 = new GridBagConstraints();
        gridYLabel7.gridx = 0;
        gridYLabel7.gridy = 12;
        gridYLabel7.anchor = GridBagConstraints.NORTHWEST;
        gridYLabel7.insets = new Insets(5, 10, 5, 10);
        add(lbExeParms, gridYLabel7);

        // The parameter field is the only component with vertical weight, so it takes any extra
        // height and keeps the rows above packed at the top.
        GridBagConstraints gridY7 = new GridBagConstraints();
        gridY7.gridx = 0;
        gridY7.gridy = 13;
        gridY7.anchor = GridBagConstraints.NORTHWEST;
        gridY7.fill = GridBagConstraints.HORIZONTAL;
        gridY7.gridwidth = 2;
        gridY7.weightx = 1.0;
        gridY7.weighty = 1.0;
        gridY7.insets = new Insets(0, 10, 5, 10);
        add(tfExeParms, gridY7);
    }

    /**
     * Finds the flash executable locally or asks the server for it; the executable name field is
     * locked only when one was found. The create button is enabled in both cases, so a failed
     * search still leaves the user able to type a name.
     */
    public void afterImportPanelView() {
        RdmDebug.entry("AfterImportPanelView()");
        RdmDebug.debug("calling getExecutableName()");
        if (bResultFromLocal) {
            if (getExecutableName()) {
                tfExeName.setEditable(false);
            }
        } else {
            if (doGetExecutableNameOnServer(16749L, new BiosGetFiles())) {
                tfExeName.setEditable(false);
            }
        }
        timMainPanel.enableCreateNewButton();
        RdmDebug.exit("AfterImportPanelView()");
    }

    /**
     * Search order is: lcreflsh.bat first; otherwise image type 2 looks for an EC flash file and
     * every other type for another flash file. A missing file shows a type-specific message,
     * clears product and level and returns false. With no source path nothing changes and the
     * result is true.
     */
    public boolean getExecutableName() {
        boolean bFlashH8 = true;
        boolean bFoundBat = false;
        RdmDebug.debug("sSourcePath: " + sSourcePath);
        if (sSourcePath != null) {
            bFoundBat = biosInputMod.findLcReflsh(sSourcePath);
            RdmDebug.debug("call to findLcReflsh returned: " + bFoundBat);
            if (!bFoundBat) {
                String sExeName;
                if (getImageType() == 2) {
                    bFlashH8 = false;
                    sExeName = biosInputMod.findEC_Flash(sSourcePath);
                } else {
                    sExeName = biosInputMod.findOtherFlash(sSourcePath);
                }
                if (sExeName == null && bFlashH8) {
                    displayErrorMessage("IM_BIOS_FILES_NOT_FOUND", "IM_ERROR");
                    clearProductTypeAndLevel();
                    return false;
                } else if (sExeName == null && !bFlashH8) {
                    displayErrorMessage("IM_BIOS_H8_FILES_NOT_FOUND", "IM_ERROR");
                    clearProductTypeAndLevel();
                    return false;
                } else {
                    RdmDebug.debug("bFoundBat should be false : " + bFoundBat);
                    RdmDebug.debug("set tfExeName to : " + sExeName);
                    tfExeName.setText(sExeName);
                    tfExeParms.setText(findDefaultParam(sExeName));
                }
            } else {
                RdmDebug.debug("bFoundBat should be true : " + bFoundBat);
                RdmDebug.debug("set tfExeName to : " + sExeFile);
                // The batch file takes no parameters, so the parameter field is emptied and
                // locked.
                tfExeName.setText("lcreflsh.bat");
                tfExeParms.setText("");
                tfExeParms.setEditable(false);
                RdmDebug.debug("after setText, tfExeName.getText(): = " + tfExeName.getText());
                RdmDebug.debug("done in setExecutableName()");
                this.repaint(5);
            }
        }
        return true;
    }

    /**
     * Parameters default to "/U /R". Only flash2.exe (any letter case) with image type 3 gets "/U
     * /E": for example "FLASH2.EXE" with type 3 gives "/U /E", while the same file with type 1
     * gives "/U /R".
     */
    private final String findDefaultParam(String sExeFile) {
        String sDefaultParm = "/U /R";
        if (sExeFile != null && sExeFile.length() > 0 && sExeFile.compareToIgnoreCase("flash2.exe") == 0
                && getImageType() == 3) {
            sDefaultParm = "/U /E";
        }
        return sDefaultParm;
    }

    public void clearProductTypeAndLevel() {
        tfProductType.setText("");
        tfLevel.setText("");
    }

    public String getProductType() {
        return tfProductType.getText();
    }

    public String getLevel() {
        return tfLevel.getText();
    }

    /**
     * Keeps the field and sProductType in step; setBiosDatabaseString and the server calls read
     * the field value, while getProductType reads the text field.
     */
    public void setProductType(String text) {
        tfProductType.setText(text);
        sProductType = text;
    }

    /**
     * Returns false at once unless product type and volume label are non-empty and a level is set.
     * Locally, the SQL is composed only when the next BiosImage key is positive; in server mode
     * the statement comes from doGetExecutableNameOnServer. For normal BIOS types the CMOS state
     * is then settled, and the result is true whenever a statement exists, which is also handed to
     * the base panel and marks the data changed.
     */
    private final boolean setBiosDatabaseString() {

        boolean bReturn = false;
        RdmDebug.debug("ProductType = " + sProductType);
        RdmDebug.debug("VolumneLabel = " + sVolumeLabel);
        RdmDebug.debug("BiosVersion = " + sBiosLevel);
        if (sProductType == null || sProductType.length() <= 0 || sVolumeLabel == null || sVolumeLabel.length() <= 0
                || sBiosLevel == null) {
            return bReturn;
        }
        if (bResultFromLocal) {
            lNextKeyNumber = objectToGetDBAccess.getNextTableKey("BiosImage");
            if (lNextKeyNumber > 0L) {
                sDatabaseStatement = biosInputMod.composeSQLString(sProductType, sVolumeLabel, sBiosLevel, lNextKeyNumber);
                bFoundCmos = biosInputMod.isBCmosFile();
            }
        }

        if (sDatabaseStatement != null) {
            if (bBiosNormal) {
                // The key is kept only on the Yes branch below, where a later volume holds the
                // CMOS files and beforeProcessingFollowingVolume composes the statement again with
                // that key; otherwise it is set to 0.
                if (bFoundCmos) {
                    lNextKeyNumber = 0;
                } else {
                    if (!bMultiVolumeBiosDisks) {
                        bAlreadyPromptedWithCMOS = true;
                        // Answering No means carrying on without CMOS files and treating them as
                        // handled; Yes turns the image into a multi-volume set and tells the main
                        // panel that the next volume holds only CMOS files.
                        if (displayYESNOErrorMessage("IM_BIOS_CMOS_EXE_NOT_FND", "WARNING") != JOptionPane.YES_OPTION) {
                            lNextKeyNumber = 0;
                            bFoundCmos = true;
                        } else {
                            bMultiVolumeBiosDisks = true;
                            timMainPanel.nextVolumeIsCMOSOnly();
                        }
                    }
                }
            }
            bReturn = true;
            setDataHasChanged(true);
            setHasDatabaseString(true);
            setDatabaseString(sDatabaseStatement);
        } else {
            RdmDebug.debug("Bios Input Module failed to get database string Need to error out.");
        }
        return bReturn;
    }

    /**
     * Each mnemonic is the first character of its resource string, so an empty string there would
     * throw. Focus then cycles through combo box, path, browse, import, executable name and
     * parameters, and back to the combo box.
     */
    protected void setMnemonicsAndAccelerators() {
        lbLevel.setDisplayedMnemonic(((String) rdmResourceBundle.getMessage("IM_BIOS_LEVEL_HK")).charAt(0));
        lbLevel.setLabelFor(tfLevel);
        lbProductType.setDisplayedMnemonic(((String) rdmResourceBundle.getMessage("IM_BIOS_PRODUCT_TYPE_HK")).charAt(0));
        lbProductType.setLabelFor(tfProductType);
        lbImageType.setDisplayedMnemonic(((String) rdmResourceBundle.getMessage("IM_IMAGETYPE_LABEL_HK")).charAt(0));
        lbImageType.setLabelFor(cbBiosTypeSelection);
        pbImport.setMnemonic(((String) rdmResourceBundle.getMessage("IM_BTN_IMPORT_HK")).charAt(0));
        lbExeParms.setDisplayedMnemonic(((String) rdmResourceBundle.getMessage("EXECUTABLE_PARAMETERS_HK")).charAt(0));
        lbExeParms.setLabelFor(tfExeParms);
        lbExeName.setDisplayedMnemonic(((String) rdmResourceBundle.getMessage("EXECUTABLE_NAME_HK")).charAt(0));
        lbExeName.setLabelFor(tfExeName);
        pbBrowseDir.setMnemonic(((String) rdmResourceBundle.getMessage("IM_BTN_BROWSE_HK")).charAt(0));
        cbBiosTypeSelection.setNextFocusableComponent(tfBiosPath);
        tfBiosPath.setNextFocusableComponent(pbBrowseDir);
        pbBrowseDir.setNextFocusableComponent(pbImport);
        pbImport.setNextFocusableComponent(tfExeName);
        tfExeName.setNextFocusableComponent(tfExeParms);
        tfExeParms.setNextFocusableComponent(cbBiosTypeSelection);
    }

    public void setBiosLevel(String biosLevel) {
        sBiosLevel = biosLevel;
    }

    public void setVolumeLabel(String volumeLabel) {
        sVolumeLabel = volumeLabel;
    }

    public String getVolumeLabel() {
        return sVolumeLabel;
    }

    /**
     * Routes the two button commands; any other command is ignored.
     */
    public void actionPerformed(ActionEvent e) {
        RdmDebug.debug("InputModuleBiosPanel.actionPerformed " + e.getActionCommand());
        String actionPerformed = e.getActionCommand();
        if (actionPerformed.equals(InputModuleBiosPanel.sImport)) {
            actionImport();
        } else if (actionPerformed.equals(InputModuleBiosPanel.sBrowseDir)) {
            actionDirectory();
        }
    }

    /**
     * In local mode the path is checked and its volume name read directly. In server mode the path
     * counts as valid only if the last browse returned files, and the volume name comes from the
     * server. An empty name is mapped from the stored error code to a message key; with no such
     * key and a valid path the user is asked whether to go on. Returns true and records
     * sVolumeName on success, or true after switching to manual entry.
     */
    public boolean performDisketteReadingProcess() {
        boolean bLocations = bResultFromLocal;
        RdmDebug.debug(new Date().toString() + " aDriveIsGood");
        sSourcePath = tfBiosPath.getText();
        String sFindEdition = null;
        boolean bPathIsValid = false;

        bLocations = bResultFromLocal;
        if (bLocations) {
            bPathIsValid = biosInputMod.pathIsGood(sSourcePath);
            sFindEdition = biosInputMod.getVolumeName(sSourcePath);
        } else {
            if (arrlSourceFiles != null && !arrlSourceFiles.isEmpty()) {
                biosInputMod.setDisktteFiles(arrlSourceFiles);
                bPathIsValid = true;
            }
            sFindEdition = getVolumeNameOnServer(16747L, sSourcePath);
        }

        if (sFindEdition == null || sFindEdition.length() == 0) {
            String sMsg = getErrorMessageString(biosInputMod.getErrorReturned());
            RdmDebug.debug("sMsg is " + sMsg);
            if (sMsg == null && bPathIsValid) {
                // Answering No switches to manual entry: bManual makes actionImport skip the type
                // query, and enableOEMDisketteProcess unlocks the fields. Answering Yes disables
                // import and create, then falls through to the failure return.
                if (displayYESNOErrorMessage("IM_BIOS_ERROR_READING_DISKDRIVE", "IM_ERROR") != JOptionPane.YES_OPTION) {
                    bManual = true;
                    return enableOEMDisketteProcess();
                } else {
                    pbImport.setEnabled(false);
                    timMainPanel.disableCreateNewButton();
                }
            } else if (sMsg != null) {
                displayErrorMessage(sMsg, "IM_ERROR");
            } else if (!bPathIsValid) {
                displayErrorMessage("IM_BIOS_ERROR_SOURCE_NOT_READABLE", "IM_ERROR");
            }
            clearProductTypeAndLevel();
            clearExeNameAndParms();
            return false;
        } else {
            sVolumeName = sFindEdition;
        }
        return true;
    }

    /**
     * Always asks the server, even in local mode; 99 means no reply, and actionImport turns 99
     * into type 1.
     */
    private final int queryDisketteType() {
        int iDisketteFormat = 99;
        Integer returnType = null;
        returnType = doQueryDisketteTypeOnServer(16748L);
        if (returnType != null) {
            iDisketteFormat = returnType.intValue();
        }

        return iDisketteFormat;
    }

    /**
     * Acts on the type code from the server. 1 and 6 offer manual entry, 2 reports that the image
     * already exists, 3 records a multi-volume set and then continues as 4, and 4 and 7 fill level
     * and product from the values doQueryDisketteTypeOnServer stored in biosInputMod. Any other
     * code returns false without a message.
     */
    private final boolean evaluateDisketteTypes(int iDisketteFormat) {
        int iImageTypeSet = getImageType();
        RdmDebug.debug("evaluateDisketteTypes iDisketteFormat= " + iDisketteFormat);
        String sTempName = sVolumeName;
        switch (iDisketteFormat) {

        case 1:
            if (displayYESNOErrorMessage("IM_BIOS_OEM_LABEL", "IM_ERROR") == JOptionPane.YES_OPTION) {
                return enableOEMDisketteProcess();
            }
            clearProductTypeAndLevel();
            clearExeNameAndParms();
            restoreToOriginal();
            return false;

        case 2:
            displayErrorMessage("IM_BIOS_DISKETTE_ALREADY_EXISTS", "IM_ERROR");
            clearProductTypeAndLevel();
            RdmDebug.debug("Bios already in system...");
            return false;

        case 3:
            bMultiVolumeBiosDisks = true;
            iNumberOfVolume = biosInputMod.getNumberOfVolumes();
            // falls through to case 4

        case 4:
            // The label is set before afterImportPanelView, so the server executable lookup sends
            // this volume's label.
            setVolumeLabel(sTempName);
            String sVersion = biosInputMod.getVersion();
            RdmDebug.debug("in IMImportDlg :" + sVersion);
            if (sVersion == null || sVersion.length() <= 0) {
                displayErrorMessage("IM_BIOS_DISKETTE_NOT_VALID", "IM_ERROR");
                clearProductTypeAndLevel();
                clearExeNameAndParms();
                return false;
            }
            tfLevel.setText(sVersion);
            setBiosLevel(sVersion);
            tfLevel.setEditable(false);
            String sMachineType = biosInputMod.getMachineType();
            RdmDebug.debug("in IMImportDlg :" + sMachineType);
            if (sMachineType == null || sMachineType.length() <= 0) {
                displayErrorMessage("IM_BIOS_DISKETTE_NOT_VALID", "IM_ERROR");
                clearProductTypeAndLevel();
                clearExeNameAndParms();
                return false;
            }
            tfProductType.setText(sMachineType);
            setProductType(sMachineType);
            tfProductType.setEditable(false);
            tfExeName.setEditable(true);
            afterImportPanelView();
            return true;

        case 6:
            if (displayYESNOErrorMessage("IM_BIOS_DEFINITION_ERR_YESNO", "IM_ERROR") == JOptionPane.YES_OPTION) {
                return enableOEMDisketteProcess();
            }
            clearProductTypeAndLevel();
            clearExeNameAndParms();
            restoreToOriginal();
            return false;

        case 7:
            String cbuVersion = biosInputMod.getVersion();
            RdmDebug.debug("in IMImportDlg :" + cbuVersion);
            if (cbuVersion == null || cbuVersion.length() <= 0) {
                displayErrorMessage("IM_BIOS_DISKETTE_NOT_VALID", "IM_ERROR");
                clearProductTypeAndLevel();
                clearExeNameAndParms();
                return false;
            }
            tfLevel.setText(cbuVersion);
            setBiosLevel(cbuVersion);
            tfLevel.setEditable(false);
            String cbusMachineType = biosInputMod.getMachineType();
            if (cbusMachineType == null || cbusMachineType.length() <= 0) {
                displayErrorMessage("IM_BIOS_DISKETTE_NOT_VALID", "IM_ERROR");
                clearProductTypeAndLevel();
                clearExeNameAndParms();
                return false;
            }
            tfProductType.setText(cbusMachineType);
            setProductType(cbusMachineType);
            tfProductType.setEditable(false);
            tfExeName.setEditable(true);
            afterImportPanelView();
            // In this case the label is recorded after afterImportPanelView, so
            // doGetExecutableNameOnServer sends whatever label was set before.
            setVolumeLabel(sTempName);
            return true;
        default:
            return false;
        }
    }

    private final void setBiosType(boolean biosNormal) {
        bBiosNormal = biosNormal;
    }

    public void clearExeNameAndParms() {
        tfExeName.setText("");
        tfExeParms.setText("");
    }

    /**
     * Returns the fields to their locked, empty state and disables create; it runs before every
     * browse and whenever the user declines manual entry.
     */
    private final void restoreToOriginal() {
        clearExeNameAndParms();
        tfProductType.setText("");
        lbProductType.setEnabled(false);
        tfProductType.setEditable(false);
        lbLevel.setEnabled(false);
        tfLevel.setText("");
        tfLevel.setEditable(false);
        tfExeName.setEnabled(false);
        tfExeParms.setEnabled(false);
        timMainPanel.disableCreateNewButton();
    }

    /**
     * Reads the source and, unless the user chose manual entry, classifies it. On any failure
     * import is re-enabled so the user can try again; bManual is reset only after a successful
     * read.
     */
    public void actionImport() {
        int iDisketteFormat = 99;
        if (bReadDiskettePressed) {
            pbImport.setEnabled(false);
            return;
        }
        if (!performDisketteReadingProcess()) {
            bReadDiskettePressed = false;
            pbImport.setEnabled(true);
            return;
        } else {
            if (!bManual) {
                iDisketteFormat = queryDisketteType();
                if (iDisketteFormat == 99) {
                    iDisketteFormat = 1;
                }
                if (!evaluateDisketteTypes(iDisketteFormat)) {
                    bReadDiskettePressed = false;
                    pbImport.setEnabled(true);
                    return;
                }
            }
            bManual = false;
        }
    }

    public void itemStateChanged(ItemEvent e) {
        RdmDebug.debug("InputModuleBiosPanel.itemStateChanged " + e.getItem());
        if (e.getItem() == this.cbBiosTypeSelection) {
            imageBiosTypeItemStateChanged(e);
            return;
        }
    }

    /**
     * Passes the combo box index to setImageType as it stands.
     */
    protected void imageBiosTypeItemStateChanged(ItemEvent e) {
        int iIndex = cbBiosTypeSelection.getSelectedIndex();
        setImageType(iIndex);
        String selectedString = (String) cbBiosTypeSelection.getSelectedItem();
        RdmDebug.debug("selected Item: " + selectedString);
    }

    /**
     * Resets the panel, then opens a directory chooser that starts at the root on systems using
     * '/' as separator and at drive c otherwise. A chosen path is normalized, shown and enables
     * import. Locally nothing else happens here; in server mode the server lists the BIOS files
     * and import stays enabled only when that list is non-empty. A cancelled chooser changes
     * nothing further.
     */
    public void actionDirectory() {
        restoreToOriginal();
        TWGDirectoryChooser df = null;

        df = new TWGDirectoryChooser(getFrame(), (String) rdmResourceBundle.getMessage("IM_TWGDIRDIALOG_TITLE"));
        setDirectoryDialogSourceLocalOrServer(df);

        if (File.separatorChar == '/') {
            df.setInitialDrive(File.separatorChar);
        } else {
            df.setInitialDrive('c');
        }
        df.setLocationChangeable(true);
        df.setVisible(true);

        getSourceLocalOrServer(df);

        String sPath = df.getDirectory();
        if (sPath != null) {
            sPath = RdmUtilForLinux.correctFileSeparatorFromPath(sPath);
            RdmDebug.debug("actionDirectory: path is " + sPath);
            tfBiosPath.setText(sPath);
            pbImport.setEnabled(true);
            BiosGetFiles getBiosFiles = new BiosGetFiles();
            getBiosFiles.setRelativePath(sPath);
            getBiosFiles.setSourcePath(sPath);
            if (!bResultFromLocal) {
                arrlSourceFiles = sendGetBiosFilesCommand(16746L, getBiosFiles);
                if (IMFileSystem.assertNotNull(arrlSourceFiles) && !arrlSourceFiles.isEmpty()) {
                    tfBiosPath.setText(sPath);
                    pbImport.setEnabled(true);
                } else {
                    pbImport.setEnabled(false);
                }
                return;
            }
        } else {
            RdmDebug.debug("Directory is not selected");
        }
    }

    /**
     * Acts only once the selection has settled, disabling create so the user must go through
     * import again.
     */
    public void valueChanged(ListSelectionEvent lse) {
        if (!lse.getValueIsAdjusting()) {
            RdmDebug.debug("valueChanged Called");
            timMainPanel.disableCreateNewButton();
        }
    }

    // this main method is for testing purposes
    public static void main(String[] args) {
        JFrame frame;

        try {
            frame = new JFrame();
            // The constructor only sets fields and never calls initPanelLayout, so this frame
            // shows an empty panel.
            InputModuleBiosPanel testPanel = new InputModuleBiosPanel();
            frame.setContentPane(testPanel);
            frame.addWindowListener(new WindowAdapter() {
                public final void windowClosing(WindowEvent e) {
                    System.exit(0);
                }
            });
            frame.pack();
            frame.setVisible(true);
        } catch (Throwable t) {
            RdmDebug.error("Exception occurred in main() of javax.swing.JPanel");
            t.printStackTrace(System.out);
        }
    }

    /**
     * Image types 1 and 2 are treated as normal BIOS, which turns on the CMOS checks. Manually
     * entered values must pass setParameters first. The file list is then built locally, or in
     * server mode only when the browse returned files. A multi-volume set is reported to the main
     * panel even when the database string failed, and the flag is cleared either way.
     */
    public boolean validateBeforeCreatingImageOk() {
        boolean bReturn = false;
        int iImageTypeSet = getImageType();
        if (iImageTypeSet == 1 || iImageTypeSet == 2) {
            setBiosType(true);
        }
        if (bOtherBios) {
            if (!setParameters()) {
                return false;
            }
        }

        if (bResultFromLocal) {
            setSourceFilePaths(biosInputMod.biosFileList(sSourcePath));
        } else {
            if (arrlSourceFiles != null && !arrlSourceFiles.isEmpty()) {
                biosInputMod.setDisktteFiles(arrlSourceFiles);
                setSourceFilePaths(biosInputMod.biosFileList(sSourcePath));
            }
        }

        if (setBiosDatabaseString()) {
            bOtherBios = false;
            bReturn = true;
        }
        if (bMultiVolumeBiosDisks) {
            timMainPanel.inputIsMultiVolume();
            bMultiVolumeBiosDisks = false;
        }
        return bReturn;
    }

    /**
     * Tab 0 and tab 1 each get their own help context; any other tab leaves the help context
     * unchanged.
     */
    public void stateChanged(ChangeEvent e) {
        JTabbedPane pane = (JTabbedPane) e.getSource();
        int iSelected = pane.getSelectedIndex();
        RdmDebug.debug("State change detected. Tab selected: " + iSelected);
        switch (iSelected) {
        case 0:
            timMainPanel.setHelpContext("SystemFirmwareFlash.InputModulePanelGeneral");
            break;
        case 1:
            timMainPanel.setHelpContext("SystemFirmwareFlash.InputModulePanelSetup");
            break;
        }
    }

    /**
     * Opens manual entry: product, level and executable name become editable, while parameters are
     * cleared and disabled. bOtherBios makes validateBeforeCreatingImageOk check the typed values.
     * The result is always true.
     */
    private final boolean enableOEMDisketteProcess() {
        lbProductType.setEnabled(true);
        tfProductType.setEditable(true);
        lbLevel.setEnabled(true);
        tfLevel.setEnabled(true);
        tfLevel.setEditable(true);
        tfExeName.setEnabled(true);
        tfExeName.setEditable(true);
        tfExeParms.setText("");
        tfExeParms.disable();
        bOtherBios = true;
        timMainPanel.enableCreateNewButton();
        return true;
    }

    /**
     * Checks the typed values in order (product, level, executable) and stops at the first failure
     * with a message. The executable must be lcreflsh.bat, in any letter case, and must exist in
     * the browsed directory; its CMOS file is then looked up there. The label is built from the
     * product: "123" with level "05" becomes "123x05!", "1234" becomes "123405!", and a product of
     * five or more characters is checked as typed. It must not already be in the database.
     */
    private final boolean setParameters() {
        String sNewProduct;
        String sNewLevel;
        String sLevel;
        String sNewVolume;
        Long lNewBiosLevel;

        RdmDebug.debug(new Date().toString() + " getVolumeName");
        RdmDebug.debug(tfProductType.getText());

        if (tfProductType.getText() != null && tfProductType.getText().length() > 0) {
            setProductType(tfProductType.getText());
        } else {
            displayErrorMessage("IM_BIOS_PRODUCT_NOT_VALID", "IM_ERROR");
            tfProductType.setText("");
            return false;
        }
        RdmDebug.debug(tfLevel.getText());
        if (tfLevel.getText() != null && tfLevel.getText().length() > 0) {
            lNewBiosLevel = new Long(0);
            if (isTxtValid(tfLevel.getText())) {
                setBiosLevel(tfLevel.getText());
            } else {
                displayErrorMessage("IM_BIOS_LEVEL_NOT_VALID", "IM_ERROR");
                return false;
            }
        } else {
            displayErrorMessage("IM_BIOS_LEVEL_FIELD_EMPTY", "IM_ERROR");
            tfLevel.setText("");
            return false;
        }
        RdmDebug.debug("set tfExeName to : " + tfExeName.getText());
        if (tfExeName.getText() == null || tfExeName.getText().length() <= 0) {
            displayErrorMessage("IM_BIOS_EXENAME_NOT_VALID", "IM_ERROR");
            return false;
        }
        if (tfExeName.getText().compareToIgnoreCase("lcreflsh.bat") != 0) {
            displayErrorMessage("IM_BIOS_LCFLASH_NOT_VALID", "IM_ERROR");
            return false;
        }
        String sPath = RdmUtil.appendBackSlash(tfBiosPath.getText());
        if (!IMFileSystem.isFile(sPath + tfExeName.getText())) {
            displayErrorMessage("IM_BIOS_LCFLASH_NOT_FOUND_POS", "IM_ERROR");
            return false;
        } else {
            biosInputMod.fndPOSCMOSFile(sPath);
        }
        sNewLevel = "";
        sLevel = tfLevel.getText();
        sNewProduct = tfProductType.getText();
        if (sNewProduct.length() < 5) {
            int iCount = sNewProduct.length();
            for (int i = iCount; i < 4; i++) {
                sNewProduct += 'x';
            }
            sNewLevel = sNewProduct + sLevel;
            sNewVolume = sNewLevel + '!';
            sNewProduct = sNewVolume;
        }
        if (!biosInputMod.isBiosInDB(sNewProduct)) {
            setVolumeLabel(sNewProduct);
            bManual = true;
            return true;
        }
        displayErrorMessage("IM_BIOS_DISKETTE_ALREADY_EXISTS", "IM_ERROR");
        clearProductTypeAndLevel();
        return false;
    }

    // the result is decided by the last character of the trimmed level
    private final boolean isTxtValid(String sLevel) {
        String sTxt = sLevel.trim();
        boolean bValid = false;
        if (sTxt.length() <= 2) {
            sTxt.toLowerCase();
            for (int i = 0; i < sTxt.length(); i++) {
                if (Character.isDigit(sTxt.charAt(i))) {
                    bValid = true;
                } else if (sTxt.charAt(i) < 'g') {
                    bValid = true;
                } else {
                    bValid = false;
                }
            }
        }
        return bValid;
    }

    /**
     * Only on non-Linux systems: drive a: must carry the same label, compared ignoring case. While
     * volumes remain the count drops by one and the set stays multi-volume; at zero the flag is
     * cleared. Returns true whenever the label matches.
     */
    public boolean isMultiVolumeDisketteSet() {

        boolean bRet = false;
        if (!biosInputMod.isLinux()) {
            if (biosInputMod.getVolumeName("a:\\").compareToIgnoreCase(getVolumeLabel()) == 0) {
                if (iNumberOfVolume > 0) {
                    bMultiVolumeBiosDisks = true;
                    iNumberOfVolume--;
                } else {
                    bMultiVolumeBiosDisks = false;
                    iNumberOfVolume = 0;
                }
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Prepares one further volume of a multi-volume set. Earlier file paths and input locations
     * are dropped first, and the volume must carry the same label as the first one. When the CMOS
     * files are still missing for a normal BIOS, they are looked for on this volume and the user
     * is prompted when they are absent. Returns null on success, or an RdmReturnStr describing the
     * failure.
     */
    public RdmReturnStr beforeProcessingFollowingVolume(TimImageCreationDescription timIcd) {

        arrlFilePaths.clear();
        timIcd.zeroInputLocation();
        boolean bNeedToGrapInitialCmos = false;

        if (!nextVolumeReady(sSourcePath)) {
            RdmReturnStr timrReturn = new RdmReturnStr();
            timrReturn = makeErrReturnString("IM_BIOS_2ND_VOLUME_VALIDATION_FAILED");
            return timrReturn;
        }
        if (bResultFromLocal) {
            ArrayList arrlFilesRecursive = new ArrayList();
            arrlFilesRecursive = IMFileSystem.listAllFilesRecursive(sSourcePath, false);
            biosInputMod.setDisktteFiles(arrlFilesRecursive);
            biosInputMod.setSourcePath(sSourcePath);
            ArrayList arrlTemp = new ArrayList();
            arrlTemp = biosInputMod.biosFileList(sSourcePath);
            if (!bFoundCmos && bBiosNormal) {
                // Finding the CMOS executable here means the SQL can be composed now, using the
                // key kept by setBiosDatabaseString.
                if (biosInputMod.findOtherCMosExe(biosInputMod.biosFileList(sSourcePath))) {
                    sDatabaseStatement = biosInputMod.composeSQLString(sProductType, sVolumeLabel, sBiosLevel, lNextKeyNumber);
                    if (sDatabaseStatement != null) {
                        timIcd.setSTemplateDBInsert(sDatabaseStatement);
                        bFoundCmos = true;
                        // When the main panel expects a CMOS-only volume, only the CMOS file is
                        // taken from it; a null list fails this volume.
                        if (timMainPanel.getNextVolumeIsCMOSOnly()) {
                            arrlTemp = biosInputMod.getCmosFile(sSourcePath);
                            if (arrlTemp == null) {
                                RdmReturnStr timrReturn = new RdmReturnStr();
                                timrReturn = makeErrReturnString("IM_BIOS_2ND_VOLUME_VALIDATION_FAILED");
                                return timrReturn;
                            }
                        }
                    }
                } else {
                    // On a second prompt, No aborts with an error; Yes accepts going on without
                    // CMOS.
                    if (bAlreadyPromptedWithCMOS) {
                        if (displayYESNOErrorMessage("IM_BIOS_IGNORE_CMOS_NOT_FND",
                                "WARNING") != JOptionPane.YES_OPTION) {
                            RdmReturnStr timrReturn2 = new RdmReturnStr();
                            timrReturn2 = makeErrReturnString("IM_BIOS_CMOS_EXE_STILL_MISSING");
                            return timrReturn2;
                        } else {
                            bAlreadyPromptedWithCMOS = true;
                            bFoundCmos = true;
                            bNeedToGrapInitialCmos = true;
                        }
                    } else {
                        // On the first prompt, No accepts going on without CMOS, while Yes asks
                        // the main panel for another CMOS-only volume.
                        if (displayYESNOErrorMessage("IM_BIOS_CMOS_EXE_NOT_FND", "WARNING") != JOptionPane.YES_OPTION) {
                            bAlreadyPromptedWithCMOS = true;
                            bFoundCmos = true;
                            bNeedToGrapInitialCmos = false;
                        } else {
                            timMainPanel.nextVolumeIsCMOSOnly();
                            bAlreadyPromptedWithCMOS = true;
                        }
                    }
                }
            }

            if (arrlTemp != null) {
                setSourceFilePaths(arrlTemp);
            }
        } else {
            // Server mode repeats the same CMOS logic on the list the server returns for this
            // volume.
            sSourcePath = fixPathSeparator(sSourcePath);

            BiosGetFiles getBiosFiles = new BiosGetFiles();
            getBiosFiles.setRelativePath(sSourcePath);
            getBiosFiles.setSourcePath(sSourcePath);
            RdmDebug.debug("In " + "beforeProcessingFollowingVolume" + "... " + "SourcPath =" + sSourcePath);

            arrlSourceFiles = sendGetBiosFilesCommand(16746L, getBiosFiles);
            if (arrlSourceFiles != null && !arrlSourceFiles.isEmpty()) {
                biosInputMod.setDisktteFiles(arrlSourceFiles);
                ArrayList arrlTmpSourcePaths = biosInputMod.biosFileList(sSourcePath);
                if (!bFoundCmos && bBiosNormal) {
                    if (biosInputMod.findOtherCMosExe(arrlTmpSourcePaths)) {
                        sDatabaseStatement = biosInputMod.composeSQLString(sProductType, sVolumeLabel, sBiosLevel, lNextKeyNumber);
                        if (sDatabaseStatement != null) {
                            timIcd.setSTemplateDBInsert(sDatabaseStatement);
                            bFoundCmos = true;
                            if (timMainPanel.getNextVolumeIsCMOSOnly()) {
                                arrlTmpSourcePaths = biosInputMod.getCmosFile(sSourcePath);
                                if (arrlTmpSourcePaths == null) {
                                    RdmReturnStr timrReturn = new RdmReturnStr();
                                    timrReturn = makeErrReturnString("IM_BIOS_2ND_VOLUME_VALIDATION_FAILED");
                                    return timrReturn;
                                }
                            }
                        }
                    } else {
                        if (bAlreadyPromptedWithCMOS) {
                            if (displayYESNOErrorMessage("IM_BIOS_IGNORE_CMOS_NOT_FND",
                                    "WARNING") != JOptionPane.YES_OPTION) {
                                // we don't have a volumn with CMOS files... so return
                                RdmReturnStr timrReturn2 = new RdmReturnStr();
                                // Built by hand instead of with makeErrReturnString, so this
                                // branch returns code 12293 rather than 12291.
                                timrReturn2.str = rdmResourceBundle.getMessage("IM_BIOS_CMOS_EXE_STILL_MISSING");
                                timrReturn2.lReturn = 12293L;
                                timrReturn2.bReturn = false;
                                return timrReturn2;
                            } else {
                                bAlreadyPromptedWithCMOS = true;
                                bFoundCmos = true;
                                bNeedToGrapInitialCmos = true;
                            }
                        } else {
                            if (displayYESNOErrorMessage("IM_BIOS_CMOS_EXE_NOT_FND",
                                    "WARNING") != JOptionPane.YES_OPTION) {
                                bAlreadyPromptedWithCMOS = true;
                                bFoundCmos = true;
                                // Unlike the local branch, declining here also sets
                                // bNeedToGrapInitialCmos.
                                bNeedToGrapInitialCmos = true;
                            } else {
                                timMainPanel.nextVolumeIsCMOSOnly();
                                bAlreadyPromptedWithCMOS = true;
                            }
                        }
                    }
                }

                if (arrlTmpSourcePaths != null) {
                    setSourceFilePaths(arrlTmpSourcePaths);
                }
            } else {
                RdmDebug.debug("In " + "beforeProcessingFollowingVolume" + "... " + "arrlSourceFiles = null");
                // With no server file list the whole source path becomes the single entry.
                arrlFilePaths.add(new ImageEntry(sSourcePath, sSourcePath, bResultFromLocal));
            }
        }
        // && binds before ||, so this reads (bFoundCmos && bAlreadyPromptedWithCMOS) ||
        // bNeedToGrapInitialCmos.
        if (bFoundCmos && bAlreadyPromptedWithCMOS || bNeedToGrapInitialCmos == true) {
            timMainPanel.setNextCMOSVolumeDone();
            timIcd.setInputMultiVolumneIsCMOSOnly();
            timIcd.setMoveONWithoutCMOS();
        } else {
            if (timMainPanel.getNextVolumeIsCMOSOnly()) {
                // only the CMOS files are wanted from this volume
                timIcd.setInputMultiVolumneIsCMOSOnly();
            }
        }

        timIcd.addInputLocation(new ImageEntry(sSourcePath, sSourcePath, bResultFromLocal));
        return null;
    }

    /**
     * True only when the volume at the path carries the stored label, compared ignoring case; an
     * empty or missing name gives false.
     */
    public boolean nextVolumeReady(String sPath) {
        boolean bReturn = false;
        String sName = null;
        if (bResultFromLocal) {
            sName = biosInputMod.getVolumeName(sPath);
        } else {
            sName = getVolumeNameOnServer(16747L, fixPathSeparator(sPath));
        }
        if (sName != null && sName.length() > 0) {
            RdmDebug.debug("In nextvolumeReady() ---- sName = " + sName);
            RdmDebug.debug("In nextvolumeReady() ---- sVolumeLabel = " + sVolumeLabel);
            if (sName.compareToIgnoreCase(sVolumeLabel) == 0) {
                bReturn = true;
            }
        }
        return bReturn;
    }

    /**
     * Sends the request synchronously, waits four seconds, then reads output 0. The result is null
     * on a read error or interruption, and an empty list when the reply holds no object.
     */
    protected ArrayList sendGetBiosFilesCommand(long lCmdId, BiosGetFiles myBios) {
        Command command = null;
        ArrayList arrlFiles = null;
        command = new Command(lCmdId);
        command.SetDestinationAddress("RDMSystemEngine");
        command.setCommandCompleteListener(objectToGetDBAccess);
        if (myBios != null) {
            try {
                command.AddObjectAsInputParm(myBios);
            } catch (NotSerializableException e) {
                RdmDebug.error("--" + " NotSerializableException: " + e.getMessage());
            }
        }

        objectToGetDBAccess.syncSend(command);
        myBios = null;
        arrlFiles = new ArrayList();
        try {
            Thread.sleep(4000L);
            myBios = (BiosGetFiles) command.GetObjectFromOutputParm(0);
            if (myBios != null) {
                arrlFiles = myBios.getBiosFiles();
            }

        } catch (ObjectStreamException e) {
            arrlFiles = null;
            RdmDebug.error("InputModuleBiosPanel.sendGetWciFilesCommand - " + "GetObjectFromOutputParm "
                    + "ObjectStreamException " + e.toString());
        } catch (ClassNotFoundException e1) {
            arrlFiles = null;
            RdmDebug.error("InputModuleBiosPanel.sendGetWciFilesCommand - " + "GetObjectFromOutputParm " + " "
                    + "ClassNotFoundException" + e1.toString());
        } catch (InterruptedException e3) {
            arrlFiles = null;
            RdmDebug.error("InputModuleBiosPanel.sendGetWciFilesCommand - " + "GetObjectFromOutputParm " + " "
                    + "InterruptedException" + e3.toString());
        }

        return arrlFiles;

    }

    /**
     * Sends the device string and returns output 0 of the reply, or null if it cannot be read.
     */
    protected String getLinuxFloppyDriveLetterCommand(long lCmdId, String sFloppy) {
        Command command = null;
        String sDriveLetter = null;

        command = new Command(lCmdId);
        command.SetDestinationAddress("RDMSystemEngine");
        command.setCommandCompleteListener(objectToGetDBAccess);
        if (sFloppy != null) {
            try {
                command.AddObjectAsInputParm(sFloppy);
            } catch (NotSerializableException e) {
                RdmDebug.error("--" + " NotSerializableException: " + e.getMessage());
            }
        }

        objectToGetDBAccess.syncSend(command);

        try {
            sDriveLetter = (String) command.GetObjectFromOutputParm(0);
        } catch (ObjectStreamException e) {
            RdmDebug.error("InputModuleBiosPanel.getLinuxFloppyDriveLetterCommand - " + "GetObjectFromOutputParm "
                    + "ObjectStreamException " + e.toString());
        } catch (ClassNotFoundException e1) {
            RdmDebug.error("InputModuleBiosPanel.getLinuxFloppyDriveLetterCommand - " + "GetObjectFromOutputParm " + " "
                    + "ClassNotFoundException" + e1.toString());
        }
        return sDriveLetter;
    }

    /**
     * Returns output 0 as the volume name. When no volume name is stored yet, output 1 is also
     * read as an integer error code and kept in biosInputMod for getErrorMessageString.
     */
    private final String getVolumeNameOnServer(long cmdId, String sDrivePath) {
        Command command = null;
        String sReturnedName = null;
        command = new Command(cmdId);
        command.SetDestinationAddress("RDMSystemEngine");
        command.setCommandCompleteListener(objectToGetDBAccess);
        if (sDrivePath != null) {
            try {
                command.AddObjectAsInputParm(sDrivePath);
            } catch (NotSerializableException e) {
                RdmDebug.error("--" + " NotSerializableException: " + e.getMessage());
            }
        }

        objectToGetDBAccess.syncSend(command);

        try {
            sReturnedName = (String) command.GetObjectFromOutputParm(0);
            if (sVolumeName == "" || sVolumeName == null) {
                int iErrorReturn = ((Integer) command.GetObjectFromOutputParm(1)).intValue();
                RdmDebug.debug("iErrorReturn is " + iErrorReturn);
                biosInputMod.setErrorReturned(iErrorReturn);
            }
        } catch (ObjectStreamException e) {
            RdmDebug.error(
                    "InputModuleBiosPanel.getVolumeNameOnServer - " + "GetObjectFromOutputParm " + "ObjectStreamException "
                            + e.toString());
        } catch (ClassNotFoundException e1) {
            RdmDebug.error("InputModuleBiosPanel.getVolumeNameOnServer - " + "GetObjectFromOutputParm " + " "
                    + "ClassNotFoundException" + e1.toString());
        }

        return sReturnedName;
    }

    /**
     * Sends the stored volume name. The reply carries the type code in output 0, the version in
     * output 1 and the machine type in output 2; the last two go into biosInputMod, where
     * evaluateDisketteTypes reads them. Returns null if the reply cannot be read.
     */
    private final Integer doQueryDisketteTypeOnServer(long cmdId) {
        String sPath = sVolumeName;
        Command command = null;
        Integer intReturn = null;
        command = new Command(cmdId);
        command.SetDestinationAddress("RDMSystemEngine");
        command.setCommandCompleteListener(objectToGetDBAccess);

        if (sVolumeName != null) {
            try {
                command.AddObjectAsInputParm(sVolumeName);
            } catch (NotSerializableException e) {
                RdmDebug.error("--" + " NotSerializableException: " + e.getMessage());
            }
        }

        objectToGetDBAccess.syncSend(command);

        try {
            intReturn = (Integer) command.GetObjectFromOutputParm(0);
            String sVersion = (String) command.GetObjectFromOutputParm(1);
            String sReturn = (String) command.GetObjectFromOutputParm(2);

            RdmDebug.debug("!!! in doQueryDisketteTypeOnServer intReturn= " + intReturn.toString() + "/n sVersion = "
                    + sVersion + " sReturn = " + sReturn);

            biosInputMod.setVersion(sVersion);
            biosInputMod.setMachineType(sReturn);
        } catch (ObjectStreamException e) {
            RdmDebug.error(
                    "InputModuleBiosPanel.getVolumeNameOnServer - " + "GetObjectFromOutputParm " + "ObjectStreamException "
                            + e.toString());
        } catch (ClassNotFoundException e1) {
            RdmDebug.error("InputModuleBiosPanel.getVolumeNameOnServer - " + "GetObjectFromOutputParm " + " "
                    + "ClassNotFoundException" + e1.toString());
        }
        return intReturn;
    }

    /**
     * Sends the current path, image type, level, label and product. The reply fills the executable
     * fields and supplies the database statement, the CMOS flag and the next key. The CMOS flag
     * and key are copied even when no executable was found, and the reply's error string is used
     * as a resource key for the message.
     */
    private final boolean doGetExecutableNameOnServer(long cmdId, BiosGetFiles biosGetFiles) {
        Command command = null;
        boolean bReturn = false;
        command = new Command(cmdId);
        command.SetDestinationAddress("RDMSystemEngine");
        command.setCommandCompleteListener(objectToGetDBAccess);
        if (biosGetFiles != null) {
            biosGetFiles.setRelativePath(sSourcePath);
            biosGetFiles.setSourcePath(sSourcePath);
            biosGetFiles.setIImageTypeSet(getImageType());
            biosGetFiles.setLlBiosLevel(sBiosLevel);
            biosGetFiles.setSVolumeLabel(sVolumeLabel);
            biosGetFiles.setSProductType(sProductType);

            try {
                command.AddObjectAsInputParm(biosGetFiles);
            } catch (NotSerializableException e) {
                RdmDebug.error("--" + " NotSerializableException: " + e.getMessage());
            }
        }

        objectToGetDBAccess.syncSend(command);
        biosGetFiles = null;

        try {
            biosGetFiles = (BiosGetFiles) command.GetObjectFromOutputParm(0);
            if (biosGetFiles != null) {
                if (setExeEnviroment(biosGetFiles)) {
                    sDatabaseStatement = biosGetFiles.getSDatabaseStatement();
                    bReturn = true;
                } else {
                    displayErrorMessage(biosGetFiles.getSErrorString(), "IM_ERROR");
                    clearProductTypeAndLevel();
                }
                bFoundCmos = biosGetFiles.bCMOSFound;
                lNextKeyNumber = biosGetFiles.lNextID;
            } else {
                displayErrorMessage("IM_BIOS_FILES_NOT_FOUND", "IM_ERROR");
                clearProductTypeAndLevel();
            }

        } catch (ObjectStreamException e) {
            RdmDebug.error("InputModuleBiosPanel.doGetExecutableNameOnServer - " + "GetObjectFromOutputParm "
                    + "ObjectStreamException " + e.toString());
        } catch (ClassNotFoundException e1) {
            RdmDebug.error("InputModuleBiosPanel.doGetExecutableNameOnServer - " + "GetObjectFromOutputParm " + " "
                    + "ClassNotFoundException" + e1.toString());
        }

        return bReturn;
    }

    /**
     * Server-side counterpart of getExecutableName without dialogs: lcreflsh.bat wins, otherwise
     * the reply's executable name is used. When there is no name, product and level are cleared
     * and the result is false.
     */
    private final boolean setExeEnviroment(BiosGetFiles biosGetFiles) {
        boolean bFlashH8 = true;
        boolean bFoundBat = false;
        boolean bReturn = false;

        bFoundBat = biosGetFiles.isBFoundbat();

        if (bFoundBat) {
            RdmDebug.debug("bFoundBat should be true : " + bFoundBat);
            RdmDebug.debug("set tfExeName to : " + sExeFile);
            tfExeName.setText("lcreflsh.bat");
            tfExeParms.setText("");
            tfExeParms.setEditable(false);
            RdmDebug.debug("after setText, tfExeName.getText(): = " + tfExeName.getText());
            RdmDebug.debug("done in setExecutableName()");
            this.repaint(5);
            bReturn = true;
        } else {
            if (getImageType() == 2) {
                bFlashH8 = false;
            }
            String sExeName = biosGetFiles.getSExeName();
            if (sExeName == null && bFlashH8) {
                clearProductTypeAndLevel();
            } else if (sExeName == null && !bFlashH8) {
                clearProductTypeAndLevel();
            } else {
                RdmDebug.debug("bFoundBat should be false : " + bFoundBat);
                RdmDebug.debug("set tfExeName to : " + sExeName);
                tfExeName.setText(sExeName);
                tfExeParms.setText(findDefaultParam(sExeName));
                bReturn = true;
            }
        }

        return bReturn;
    }

    /**
     * Maps the codes 118, 119 and 120 to message keys; any other code gives null, which
     * performDisketteReadingProcess treats as no specific error.
     */
    private final String getErrorMessageString(int iErrorReason) {

        String sErrorString = null;
        switch (iErrorReason) {

        case 119:
            sErrorString = "BIOS_ERR_CANNT_RETRV_LETTER_IN_MTOOLS_CONF";
            break;
        case 118:
            sErrorString = "BIOS_ERR_CANNT_FIND_MOUNTING_DEVICE";
            break;
        case 120:
            sErrorString = "BIOS_ERR_CANNT_UMOUNT";
            break;
        }
        return sErrorString;
    }

    /**
     * Both arguments are resource keys and are looked up before being shown in a modal error
     * dialog.
     */
    private final void displayErrorMessage(String sKey, String title) {
        JOptionPane.showMessageDialog(getFrame(), rdmResourceBundle.getMessage(sKey), rdmResourceBundle.getMessage(title),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Returns the JOptionPane option the user chose; callers compare it with YES_OPTION, so
     * closing the dialog counts as No.
     */
    private final int displayYESNOErrorMessage(String sKey, String title) {
        int INo = JOptionPane.showConfirmDialog(getFrame(), rdmResourceBundle.getMessage(sKey),
                rdmResourceBundle.getMessage(title), JOptionPane.YES_NO_OPTION);
        return INo;
    }

    /**
     * Returns null if either argument is null. Short names are padded with 'x' to four characters
     * before the level and '!' are added: "12" with "05" gives "12xx05!", and "12345" with "05"
     * gives "1234505!".
     */
    private final String paddingVolumeName(String sName, String sLevel) {

        String sVolume = null;

        if (sName == null || sLevel == null) {
            return sVolume;
        }

        int iCount = 0;
        if (sName.length() < 5) {
            iCount = sName.length();
            for (int i = iCount; i < 4; i++) {
                sName += 'x';
            }
            sVolume = sName + sLevel;
            sVolume += '!';
        } else {
            sVolume = sName + sLevel;
            sVolume += '!';
        }
        return sVolume;
    }

    /**
     * Sends the name as the lookup key, waits one second, and returns output 0 of the reply; on
     * any read error the result is null.
     */
    private final String getVersionOnServer(long cmdId, String sName) {
        Command command = null;
        String sVersion = null;
        command = new Command(cmdId);
        command.SetDestinationAddress("RDMSystemEngine");
        command.setCommandCompleteListener(objectToGetDBAccess);

        if (sName != null) {
            try {
                command.AddObjectAsInputParm(sName);
            } catch (NotSerializableException e) {
                RdmDebug.error("--" + " NotSerializableException: " + e.getMessage());
            }
        }

        objectToGetDBAccess.syncSend(command);

        try {
            Thread.sleep(1000L);
            sVersion = (String) command.GetObjectFromOutputParm(0);
        } catch (ObjectStreamException e) {
            RdmDebug.error(
                    "InputModuleBiosPanel.getVersionOnServer - " + "GetObjectFromOutputParm " + "ObjectStreamException "
                            + e.toString());
        } catch (ClassNotFoundException e1) {
            RdmDebug.error("InputModuleBiosPanel.getVersionOnServer - " + "GetObjectFromOutputParm " + " "
                    + "ClassNotFoundException" + e1.toString());
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        return sVersion;
    }

    /**
     * Wraps the looked-up message in a failure result with code 12291 and bReturn false.
     */
    private final RdmReturnStr makeErrReturnString(String sMessage) {
        RdmReturnStr timrReturn = new RdmReturnStr();
        timrReturn.str = rdmResourceBundle.getMessage(sMessage);
        timrReturn.lReturn = 12291L;
        timrReturn.bReturn = false;
        return timrReturn;
    }

    public String getBasePathFromBasePanel() {
        return getBaseFromRdmSystemValues();
    }

    /**
     * The BIOS type names set here become the combo box items in initComboBox; the buttons stay
     * null until initButton runs.
     */
    private final void initFields() {
        bDriveLetterRequired = false;
        pbImport = null;

        arrsBiosType = InputModConstants.BIOS_TYPES;
        bReadDiskettePressed = false;
        bOtherBios = false;
        bMultiVolumeBiosDisks = false;
        iNumberOfVolume = 0;
        pbBrowseDir = null;
        arrlSourceFiles = new ArrayList();
        lNextKeyNumber = 0;
        bFoundCmos = false;
        bAlreadyPromptedWithCMOS = false;
        bBiosNormal = false;
    }

    /**
     * Sets only the fields; components are created later by initPanelLayout, and biosInputMod by
     * setTemplateManager.
     */
    public InputModuleBiosPanel() {
        initFields();
        sSourcePath = null;
    }
}
