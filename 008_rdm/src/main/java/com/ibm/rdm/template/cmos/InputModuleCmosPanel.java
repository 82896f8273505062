/*
 * Shows a panel for creating a CMOS image: the user picks a known BIOS type from a list filled
 * from the database, chooses a source file, and gets an executable name and parameters built from
 * both. setTemplateManager must be called first, because it creates the CmosInputMod helper that
 * every later lookup goes through. initPanelLayout then builds the components, applies text and
 * colors, and fills the list, cancelling the input module when no BIOS images exist. Browsing to a
 * file or leaving a filled-in source field runs setExeAndParms and enables the Create New button.
 * validateBeforeCreatingImageOk prepares the database statement before creation, and edit mode
 * hides the source controls and locks the list to the stored type.
 */
package com.ibm.rdm.template.cmos;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.RDMGuiConstants;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.tim.ImageEntry;
import com.ibm.rdm.tim.timinput.InputModuleBasePanel;
import com.tivoli.twg.console.TWGConsoleColor;
import com.tivoli.twg.guilibs.TWGFileDialog;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * As a ChangeListener it reacts to tab changes of a JTabbedPane in stateChanged, where it switches
 * the help context to match the selected tab.
 */
public class InputModuleCmosPanel extends InputModuleBasePanel implements ChangeListener, RDMGuiConstants
{
    /**
     * Null until setTemplateManager runs, so every method that reads the list, the executable or
     * the parameters depends on that call having happened first.
     */
    protected CmosInputMod cmosInputMod;
    protected ArrayList arrlOSType;
    protected Long      lOSType;
    protected Long      lLang;
    protected String    sMachineType;
    protected String    sOSType;
    /**
     * Holds the BIOS names shown in lsKnownBios; each initScrollingList call replaces it with a
     * new model, and edit mode clears it and refills it with one entry.
     */
    protected DefaultListModel biosListModel;

    /**
     * Basic initialization
     */
    public void setTemplateManager(TemplateManager objectToGetDBAccess)
    {
        // A null template manager is rejected before it is stored or passed on to the helper.
        Assert.assertNotNull(objectToGetDBAccess);

        this.objectToGetDBAccess = objectToGetDBAccess;

        RdmDebug.debug("InputModuleCmosPanel in setContainingObject");

        // Each call replaces any earlier helper, and the new one receives the same template
        // manager before any query is made through it.
        cmosInputMod = new CmosInputMod();
        cmosInputMod.setInit(objectToGetDBAccess);

    }

    /**
     * Inputmodule specific initialization
     */
    public void initPanelLayout()
    {
        // Components must exist before text, mnemonics and the focus chain are applied, since
        // those steps dereference the fields that initComponents assigns.
        initComponents();
        initTextArea();
        setupText();
        setMnemonicsAndAccelerators();

        // initializeControls already shows a message and cancels the input module when the list is
        // empty, so on failure cancelInputModule is reached both there and in the else branch
        // here.
        if (initializeControls())
        {
            setBaseColors();
            setPanelColors();
            // set help context
            timMainPanel.setHelpContext("Cmos.InputModulePanelGeneral");
            checkAndSetConsoleIsRemote();
        }
        else
        {
            timMainPanel.cancelInputModule();
        }
    }

    /**
     * Set panel accent colors
     */
    protected void setPanelColors()
    {
            /* Buttons */
            TWGConsoleColor bgColor = TWGConsoleColor.getButtonColor();
            // Only the Browse button gets these button colors; the labels below take the panel
            // background and text colors.
            TWGConsoleColor fgColor = TWGConsoleColor.getControlTextColor();

            TWGConsoleColor.getControlColor();

            lbSourcePathLabel.setBackground(getColorPanelBackground());
            lbSourcePathLabel.setForeground(getColorPanelText());

            lbExeName.setBackground(getColorPanelBackground());
            lbExeName.setForeground(getColorPanelText());

            lbExeParms.setBackground(getColorPanelBackground());
            lbExeParms.setForeground(getColorPanelText());


            lbKnownBios.setBackground(getColorPanelBackground());
            lbKnownBios.setForeground(getColorPanelText());

            pbBrowse.setBackground(bgColor);
            pbBrowse.setForeground(fgColor);
    }

    /**
     * Set text for controls
     */
    protected void setupText()
    {
        // These overwrite the placeholder texts that initComponents gives the labels and the
        // button.
        lbKnownBios.setText(rdmResourceBundle.getMessage("IM_KNOWN_BIOS"));
        lbSourcePathLabel.setText(rdmResourceBundle.getMessage("IM_CMOS_SOURCE"));
        pbBrowse.setText(rdmResourceBundle.getMessage("IM_BTN_BROWSE"));
        lbExeParms.setText(rdmResourceBundle.getMessage("EXECUTABLE_PARAMETERS"));
        lbExeName.setText(rdmResourceBundle.getMessage("EXECUTABLE_NAME"));

        // The source field starts empty, which both validateBeforeCreatingImageOk and
        // focusLostSourceInfo treat as not yet filled in.
        tfSourceInfo.setText("");
    }

    /**
     * Set mnemonics for buttons etc.
     */
    protected void setMnemonicsAndAccelerators()
    {
        // Each mnemonic is the first character of a resource string, so an empty string for any of
        // these keys makes charAt(0) throw StringIndexOutOfBoundsException. The label points at
        // the scroll pane rather than at the list itself.
        lbKnownBios.setDisplayedMnemonic(rdmResourceBundle.getMessage("IM_KNOWN_BIOS_HK").charAt(0));
        lbKnownBios.setLabelFor(spScrollPane);

        lbSourcePathLabel.setDisplayedMnemonic(rdmResourceBundle.getMessage("IM_CMOS_SOURCE_HK").charAt(0));
        lbSourcePathLabel.setLabelFor(tfSourceInfo);

        pbBrowse.setMnemonic(rdmResourceBundle.getMessage("IM_BTN_BROWSE_HK").charAt(0));

        lbExeParms.setDisplayedMnemonic(rdmResourceBundle.getMessage("EXECUTABLE_PARAMETERS_HK").charAt(0));
        lbExeParms.setLabelFor(tfExeParms);

        lbExeName.setDisplayedMnemonic(rdmResourceBundle.getMessage("EXECUTABLE_NAME_HK").charAt(0));
        lbExeName.setLabelFor(tfExeName);

        // The explicit focus order cycles from the list to the source field, Browse, the
        // executable name and the parameters, and then back to the list.
        lsKnownBios.setNextFocusableComponent(tfSourceInfo);
        tfSourceInfo.setNextFocusableComponent(pbBrowse);
        pbBrowse.setNextFocusableComponent(tfExeName);
        tfExeName.setNextFocusableComponent(tfExeParms);
        tfExeParms.setNextFocusableComponent(lsKnownBios);
    }

	// Edit mode: hide the source controls and show only the stored image type
	public void initPanelInEditMode()
	{
		tfSourceInfo.setVisible(false);
		pbBrowse.setVisible(false);
		lbSourcePathLabel.setVisible(false);
		// Called before iIMImageId is read; the next line maps that id to the type name shown as
		// the only list entry.
		this.getImageType();
		String sImgType = cmosInputMod.getImgTypeStrFromImgTypeID(iIMImageId);
		// biosListModel must already exist from initScrollingList, otherwise clear() throws
		// NullPointerException.
		biosListModel.clear();
		biosListModel.addElement(sImgType);
		lsKnownBios.setModel(biosListModel);
		lsKnownBios.setEnabled(false);  // don't allow the user to change the image type
		// Executable name and parameters are filled from stored values and stay editable, and the
		// document listener is attached only after both setText calls.
		tfExeName.setText(getExeNameString());
		tfExeName.setEditable(true);
		tfExeParms.setEditable(true);
		tfExeParms.setText(getExeParmsString());

		setExeDocumentListener();

	}

    /*
     * Checks the source field before the image is created and, if it is
     * filled in, prepares the database statement for the selected bios.
     */
    public boolean validateBeforeCreatingImageOk()
    {

        // An empty source blocks creation only while the field can take focus. If it cannot, the
        // method falls through and returns true without preparing anything.
        if (tfSourceInfo.getText().equals(""))
        {
            if (tfSourceInfo.isRequestFocusEnabled())
            {
                tfSourceInfo.requestFocus();
                return false;
            }
        }

        else
        {
			// getSelectedValue returns null when nothing is selected, so this relies on the
			// selection that initScrollingList sets. Params are prepared from the BIOS name, and
			// setCmosDatabaseStatement then composes the statement through the same helper.
			cmosInputMod.prepareParams(lsKnownBios.getSelectedValue().toString());
            setCmosDatabaseStatement();
        }
        return true;
    }

    protected void initTextArea()
    {
        // Bold 12-point Dialog font and the panel colors make the read-only instructions look like
        // part of the panel background.
        taInstructions.setFont(new Font("Dialog", Font.BOLD, 12));
        taInstructions.setText(rdmResourceBundle.getMessage("IM_CMOS_INSTRUCTIONS"));
        taInstructions.setBackground(getColorPanelBackground());
        taInstructions.setForeground(getColorPanelText());
    }

    protected boolean initScrollingList()
    {
        //    	 make call to CmosInputMod
        //       to fill in the list from the db
        ArrayList alTmp = new ArrayList();
        // An empty result returns false before the list gets a model; initializeControls turns
        // that into an error message and cancels the input module.
        alTmp = cmosInputMod.listBiosImgFromDB();
        // The model is created before the empty check, so biosListModel is non-null even when no
        // images are found.
        biosListModel = new DefaultListModel();

        if (alTmp.isEmpty())
        {
            return false;
        }

        int nMax = alTmp.size();

        for( int nIt = 0; nIt < nMax; ++nIt )
        {
            biosListModel.addElement(alTmp.get(nIt));
        }
        lsKnownBios.setModel(biosListModel);
        // Preselecting the first entry gives setExeAndParms and validateBeforeCreatingImageOk a
        // selected value to read.
        lsKnownBios.setSelectedIndex(0);
        return true;
    }

    public void setCmosDatabaseStatement()
    {
        sDatabaseStatement = cmosInputMod.composeCMOSdBString(true);
        RdmDebug.debug("Cmos SetDatabaseString composeSQLString returned: " + sDatabaseStatement);
        // When composeCMOSdBString returns null, the database-string flag and value are left
        // untouched and the failure is only logged.
        if (sDatabaseStatement != null)
        {
            setHasDatabaseString(true);
            setDatabaseString(sDatabaseStatement);
        }
        else
        {
            RdmDebug.debug("Cmos Input Module failed to get database string " + "Need to error out.");
        }
    }

    /* initializeControls
     *
     * Initialize Dialog boxes and controls for CMOS Input module
     *
     * Return "false" if initializing controls was unsuccessful,
     * "true" if initializing controls succeeded.
     */

    protected boolean initializeControls()
    {
        //    fill in the bios list box with the list of
        //    available bios images
        //   make call to CmosInputMod
        //   to fill in the list from the db

        if (!initScrollingList())
        {
			JOptionPane.showMessageDialog(getFrame(), rdmResourceBundle.getMessage("IM_CMOS_NO_BIOS_IMAGES"));
			timMainPanel.cancelInputModule();
			return false;
		}
		// setImageType receives the fixed value 1 on every successful initialization.
		setCmosLanguage(0);             // Do this because we don't
                                                // have a UI for language
        setImageType(1);
        return true;
    }

    protected void setExeAndParms()
    {
        // The selected BIOS name is turned into an id, and that id keys both the executable file
        // name and the parameter template read from the database. substituteString then combines
        // the template with the current source path text.
        int iImgTypeId = cmosInputMod.getBiosID(lsKnownBios.getSelectedValue().toString());
        tfExeName.setText(cmosInputMod.getCMOS_FileFrDB(iImgTypeId));
        String sParms = cmosInputMod.getCMOSParmFrDB(iImgTypeId);
        // The path is read as typed. setCreateNewInfo calls this without an empty check, so an
        // empty string can reach substituteString from there.
        String sFileNm = tfSourceInfo.getText();
        sParms = cmosInputMod.substituteString(sParms, sFileNm);
        tfExeParms.setText(sParms);
    }

    // Sets the language used for the image
    public void setCmosLanguage(int iLang)
    {
        // Delegates to the base class's setLanguage.
        setLanguage(iLang);
    }

    /**
     * Get source file path
     */
    public ArrayList getSourceFilePaths()
    {
        // The list is created on first use, and each call appends one more entry, so calling this
        // twice adds the same path twice.
        if (arrlFilePaths == null)
        {
            arrlFilePaths = new ArrayList();
        }
		// The typed path goes through fixPathSeparator and is paired with bResultFromLocal in the
		// ImageEntry.
		String filepath = fixPathSeparator(tfSourceInfo.getText()); 
        arrlFilePaths.add(new ImageEntry(filepath, bResultFromLocal));
        return arrlFilePaths;
    }

    public void setCreateNewInfo()
    {
	    tfSourceInfo.getText();
        // Does the same refresh as a focus loss on a filled-in source field: it recomputes the
        // executable and parameters, marks the data changed and enables Create New.
        setExeAndParms();
        setDataHasChanged(true);
        timMainPanel.enableCreateNewButton();
    }

    /* Handle plugin specific tab processing
     * The tab index starts at zero
     */
    public void stateChanged(ChangeEvent e)
    {
        // The cast assumes the listener sits on a JTabbedPane; any other event source throws
        // ClassCastException.
        JTabbedPane tabPane = (JTabbedPane)e.getSource();
        int tindex = tabPane.getSelectedIndex();

        RdmDebug.debug("State change detected. Tab selected: " + tindex);

        // Only indices 0 and 1 change the help context; any other tab leaves the current one in
        // place.
        switch( tindex )
        {
            case 0:
            {
                timMainPanel.setHelpContext("Cmos.InputModulePanelGeneral");
            }
            break;
            case 1:
            {
                timMainPanel.setHelpContext("Cmos.InputModulePanelSetup");
            }
            break;
        }
    }

    /** Common Browse source file dialog
     */
    private final void browseFile(java.awt.event.ActionEvent event)
    {
        /*  DIsplay Dialog box for selecting source file
         */

        TWGFileDialog objBrowseDialog = new TWGFileDialog(getFrame(),
                                                          rdmResourceBundle.getMessage("IM_BROWSE_CMOS_DIALOG_TITLE"),
                                                          1);

        // The upper-case filter is applied first and the lower-case one is offered as an
        // alternative, because setFileFilterChangeable lets the user switch between them.
        objBrowseDialog.setInitialFileFilter(rdmResourceBundle.getMessage("IM_CMOS_FILE_FILTER"));
        objBrowseDialog.addFileFilter(rdmResourceBundle.getMessage("IM_CMOS_LCASE_FILE_FILTER"));

        // The dialog is told whether to browse locally or on the server before it is shown, and
        // the chosen location is read back after setVisible returns.
        setFileDialogSourceLocalOrServer(objBrowseDialog);
        objBrowseDialog.setFileFilterChangeable(true);

        objBrowseDialog.setVisible(true);

        getSourceLocalOrServer(objBrowseDialog);

        // There are three outcomes: a file was chosen, only a directory was returned, or nothing
        // was chosen. Only the last returns without marking the data changed.
        if (objBrowseDialog.getFile() != null)
        {
            // Forward slashes become the platform separator, and a separator is added only when
            // the directory lacks a trailing one. On Windows, directory C:/img/ with file a.bin
            // and directory C:/img with a.bin both give C:\img\a.bin.
            String dir = objBrowseDialog.getDirectory().replace('/', File.separatorChar);
            RdmDebug.debug(dir);
            RdmDebug.debug(objBrowseDialog.getFile());
            if (dir.charAt(dir.length() -1) == File.separatorChar)
            {
                RdmDebug.debug("if getTextFieldValues: " + dir + objBrowseDialog.getFile());
                tfSourceInfo.setText(dir + objBrowseDialog.getFile());
            }
            else
            {
                RdmDebug.debug("else getTextFieldValues: " +dir + File.separatorChar + objBrowseDialog.getFile());
                tfSourceInfo.setText(dir + File.separatorChar + objBrowseDialog.getFile());
            }
        }
        else if (objBrowseDialog.getDirectory() != null )
        {
            tfSourceInfo.setText(objBrowseDialog.getDirectory());
        }
		else
		{
			return;
		}

        // Any chosen file or directory marks the copy as uncompressed and the data as changed,
        // even before the empty test below.
        setCopyFileUncompressed(true);
        setDataHasChanged(true);

        if( tfSourceInfo.getText().equals("") )
            return;

        // Executable and parameters are recomputed only for a non-empty path, because
        // setExeAndParms builds them from the source text.
        setExeAndParms();

		timMainPanel.enableCreateNewButton();

    }


    private final void focusLostSourceInfo(FocusEvent event)
    {
        // The remote-console check runs on every focus loss, before the empty test.
        checkAndSetConsoleIsRemote();
        // While the field accepts focus, an empty value pulls focus back into it, so the user
        // cannot tab away without entering a source.
        if (tfSourceInfo.getText().equals(""))
        {
            if (tfSourceInfo.isRequestFocusEnabled())
            {
                tfSourceInfo.requestFocus();
                return;
            }
        }
        else
        {
            tfSourceInfo.getText();
            setExeAndParms();
            setDataHasChanged(true);
            timMainPanel.enableCreateNewButton();
        }
    }

    private final void listValueChanged(javax.swing.event.ListSelectionEvent event)
    {
    }



   /**
    * Builds the panel's components and layout.
    */
  private final void initComponents()
  {
    // All widgets are created here, so every method that touches them must run after
    // initComponents.
    taInstructions = new JTextArea();
    lbKnownBios = new JLabel();
    tfSourceInfo = new JTextField();
    lbSourcePathLabel = new JLabel();
    pbBrowse = new JButton();
    spScrollPane = new JScrollPane();
    lsKnownBios = new JList();
    lbExeName = new JLabel();
    tfExeName = new JTextField();
    lbExeParms = new JLabel();
    tfExeParms = new JTextField();

    // Grid rows from top to bottom: instructions 0, list label 1, list 2-3, source label 4, source
    // field and Browse 5, executable label 6 and field 7, parameters label 8 and field 9.
    setLayout(new GridBagLayout());

    taInstructions.setWrapStyleWord(true);
    taInstructions.setLineWrap(true);
    taInstructions.setEditable(false);
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridwidth = 3;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(10, 10, 5, 10);
    constraints.anchor = GridBagConstraints.NORTHWEST;
    add(taInstructions, constraints);

    // Placeholder text that setupText replaces with the localized string.
    lbSourcePathLabel.setText("lbSoureInfo");
    GridBagConstraints constraints1 = new GridBagConstraints();
    constraints1.gridx = 0;
    constraints1.gridy = 4;
    constraints1.anchor = GridBagConstraints.NORTHWEST;
    constraints1.insets = new Insets(5, 10, 0, 10);
    add(lbSourcePathLabel, constraints1);
    pbBrowse.setText("pbBrowse");
    // The anonymous listener only forwards the click to browseFile, which has the dialog and path
    // logic.
    pbBrowse.addActionListener(new ActionListener()
    {
	    public final void actionPerformed(ActionEvent event)
	    {
	      browseFile(event);
	    }
    });

    pbBrowse.setPreferredSize(new Dimension(100, 21));
    GridBagConstraints constraints2 = new GridBagConstraints();
    constraints2.gridx = 2;
    constraints2.gridy = 5;
    constraints2.anchor = GridBagConstraints.NORTHWEST;
    constraints2.insets = new Insets(4, 0, 10, 10);
    add(pbBrowse, constraints2);

    GridBagConstraints constraints3 = new GridBagConstraints();
    constraints3.gridx = 0;
    constraints3.gridy = 5;
    constraints3.gridwidth = 2;
    constraints3.fill = GridBagConstraints.HORIZONTAL;
    constraints3.insets = new Insets(5, 10, 5, 10);
    constraints3.anchor = GridBagConstraints.NORTHWEST;
    add(tfSourceInfo, constraints3);
    // The equal preferred and minimum sizes keep the list at 360x80 instead of collapsing when the
    // grid gets too little room.
    spScrollPane.setPreferredSize(new Dimension(360, 80));
    spScrollPane.setMinimumSize(new Dimension(360, 80));
    lsKnownBios.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    lsKnownBios.addListSelectionListener(new ListSelectionListener()
    {
	    public final void valueChanged(ListSelectionEvent event)
	    {
	      listValueChanged(event);
	    }
    });

    // The list is shown inside the scroll pane, so the scroll pane is the component placed in the
    // grid.
    spScrollPane.setViewportView(lsKnownBios);

    GridBagConstraints constraints4 = new GridBagConstraints();
    constraints4.gridx = 0;
    constraints4.gridy = 2;
    constraints4.gridwidth = 2;
    constraints4.gridheight = 2;
    constraints4.anchor = GridBagConstraints.NORTHWEST;
    constraints4.insets = new Insets(5, 10, 5, 10);
    add(spScrollPane, constraints4);

    lbKnownBios.setText("lbKnownBios");
    GridBagConstraints constraints5 = new GridBagConstraints();
    constraints5.gridx = 0;
    constraints5.gridy = 1;
    constraints5.anchor = GridBagConstraints.NORTHWEST;
    constraints5.insets = new Insets(5, 10, 0, 10);
    add(lbKnownBios, constraints5);

    lbExeName.setText("lbExeName");
    GridBagConstraints constraints6 = new GridBagConstraints();
    constraints6.gridx = 0;
    constraints6.gridy = 6;
    constraints6.gridwidth = 2;
    constraints6.insets = new Insets(5, 10, 0, 10);
    constraints6.anchor = GridBagConstraints.NORTHWEST;
    add(lbExeName, constraints6);

    GridBagConstraints constraints7 = new GridBagConstraints();
    constraints7.gridx = 0;
    constraints7.gridy = 7;
    constraints7.gridwidth = 2;
    constraints7.fill = GridBagConstraints.HORIZONTAL;
    constraints7.insets = new Insets(5, 10, 5, 10);
    constraints7.anchor = GridBagConstraints.NORTHWEST;
    add(tfExeName, constraints7);

    lbExeParms.setText("lbExeParms");
    GridBagConstraints constraints8 = new GridBagConstraints();
    constraints8.gridx = 0;
    constraints8.gridy = 8;
    constraints8.gridwidth = 2;
    constraints8.insets = new Insets(5, 10, 0, 10);
    constraints8.anchor = GridBagConstraints.NORTHWEST;
    add(lbExeParms, constraints8);

    GridBagConstraints constraints9 = new GridBagConstraints();
    constraints9.gridx = 0;
    constraints9.gridy = 9;
    constraints9.gridwidth = 2;
    constraints9.fill = GridBagConstraints.HORIZONTAL;
    constraints9.insets = new Insets(5, 10, 5, 10);
    constraints9.anchor = GridBagConstraints.NORTHWEST;
    // Only the parameters field has weights, so it takes all extra width and height and keeps the
    // rows above packed toward the top left.
    constraints9.weightx = 1.0;
    constraints9.weighty = 1.0;
    add(tfExeParms, constraints9);

  }

   /** Instructions text
    */
  private JTextArea taInstructions;

  /** Bios Type scrolling list label
   */
  private JLabel lbKnownBios;

  /** Source Directory/File location label
   */
  private JLabel lbSourcePathLabel;

  /** Scroll pane for known bios type list
   */
  private JScrollPane spScrollPane;

  /** List box for bios images
   */
  private JList lsKnownBios;

  /** Browse button to pick input file
   */
  private JButton pbBrowse;
}
