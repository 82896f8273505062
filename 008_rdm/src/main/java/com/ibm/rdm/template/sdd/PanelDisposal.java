/*
 * Presents the disposal settings as two radio-button groups, one choosing a scrub method from four
 * fixed codes or a custom overwrite count and one choosing all drives or a numbered drive, with a
 * short text field for each custom choice. The constructor takes the SddDataManager from the
 * owning notebook and then runs initPage, which builds the widgets, loads the ScrubMethod,
 * OverwriteNumber and ScrubDrive parameters into them, and applies localized text, mnemonics,
 * fonts and colors. isValidationOK checks the two text fields, and updateDataObject writes the
 * selections back under the same three parameter names.
 */
package com.ibm.rdm.template.sdd;

import com.ibm.rdm.template.base.PageImplementorBase;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.uicontrols.LimitedInputBoundedTextField;
import com.tivoli.twg.console.TWGConsoleColor;
import com.tivoli.twg.guilibs.WindowAttributes;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

public class PanelDisposal extends PageImplementorBase implements SddTemplateConstants
{
	private boolean bUseWizard;
	private RDMResourceBundle nlsBundle;
	private SddDataManager sddDataManager;
	private String sHelpFile;

	/**
	 * Last scrub drive value read in initPageData or built in updateDataObject: either "ALL" or
	 * the drive number text.
	 */
	private String sScrubDrive;
	/**
	 * Last scrub method code: one of "/L:1" to "/L:4" for the fixed choices, or "/W:" when a
	 * custom count is used; initPageData treats any other value as the custom case.
	 */
	private String sScrubMethod;

	private javax.swing.JTextArea taDescription;
	/**
	 * Holds the five method radio buttons so that selecting one deselects the others.
	 */
	private javax.swing.ButtonGroup bgDisposalAlgorithm;
	private com.ibm.rdm.uicontrols.LimitedInputBoundedTextField tfNumberOfOverwrites;
	private javax.swing.JRadioButton rbSpecificDrive;
	private javax.swing.JRadioButton rbNumberOfOverwrites;
	private javax.swing.JRadioButton rbSecure;
	private javax.swing.JRadioButton rbAllDrives;
	private javax.swing.JRadioButton rbUltraSecure;
	private javax.swing.JRadioButton rbStandard;
	private com.ibm.rdm.uicontrols.LimitedInputBoundedTextField tfSpecificDrive;
	private javax.swing.JLabel lbDrivesToOverwrite;
	private javax.swing.JRadioButton rbQuick;
	/**
	 * Holds rbAllDrives and rbSpecificDrive; this exclusivity is what lets the specific-drive
	 * listener disable its field when all drives is picked.
	 */
	private javax.swing.ButtonGroup bgDrivesToOverwrite;
	private javax.swing.JLabel lbDisposalAlgorithm;

	public 	void initPage()
	{
		// Fetched first because setupText, setMnemonicsAndAccelerators and isValidationOK all read
		// messages from it.
		nlsBundle = containingFrame.getRdmResourceBundle();

		// The widgets must exist before the limits below are set and before initPageData selects
		// buttons, since until then the fields are null.
		initComponents();
		// Both fields are given a maximum length of 2 and the ten digits as their valid
		// characters.
		tfNumberOfOverwrites.setMaxLength(2);
		tfNumberOfOverwrites.setValid("0123456789");
		tfSpecificDrive.setMaxLength(2);
		tfSpecificDrive.setValid("0123456789");

		// Runs after initComponents so that the stored values override the default selections made
		// there (Quick and all drives).
		initPageData();
		setupText();
		setMnemonicsAndAccelerators();
		setFonts();
		setColors();
	}

	public void initPageData()
	{
		// enable/disable controls based on initial values
		tfNumberOfOverwrites.setEnabled(false);
		// Each known code selects its radio button and leaves the count field disabled, e.g.
		// "/L:3" selects rbSecure; any other string falls to the custom branch, which enables the
		// count field and shows OverwriteNumber in it.
		sScrubMethod = sddDataManager.getParameterValue("ScrubMethod");
		if (sScrubMethod.equals("/L:1")) {
			rbQuick.setSelected(true);
		} else if (sScrubMethod.equals("/L:3")) {
			rbSecure.setSelected(true);
		} else if (sScrubMethod.equals("/L:2")) {
			rbStandard.setSelected(true);
		} else if (sScrubMethod.equals("/L:4")) {
			rbUltraSecure.setSelected(true);
		} else {
			tfNumberOfOverwrites.setEnabled(true);
			rbNumberOfOverwrites.setSelected(true);
			tfNumberOfOverwrites.setText(sddDataManager.getParameterValue("OverwriteNumber"));	
		}
		tfSpecificDrive.setEnabled(false);
		sScrubDrive = sddDataManager.getParameterValue("ScrubDrive");
		// Only the exact string "ALL" selects all drives; anything else is taken as a drive number
		// and copied into the enabled drive field, e.g. "2" selects rbSpecificDrive with text 2.
		if (sScrubDrive.equals("ALL")) {
			rbAllDrives.setSelected(true);
		} else {
			tfSpecificDrive.setEnabled(true);
			rbSpecificDrive.setSelected(true);
			tfSpecificDrive.setText(sScrubDrive);
		}
	}

	/**
	 * Returns null when the page is acceptable, otherwise the localized error message after moving
	 * focus to the offending field; the count is checked before the drive, so only the first
	 * problem is reported.
	 */
	public Object isValidationOK()
	{
		Object oReturn = null;
		Object oStatus = null;
		Integer iValue = null;

		if (rbNumberOfOverwrites.isSelected())
		{
			try {
				// new Integer throws NumberFormatException for blank or non-numeric text, which
				// the catch turns into the same error as a too-small value.
				iValue = new Integer(tfNumberOfOverwrites.getText());
			} catch (Exception e) {
				tfNumberOfOverwrites.requestFocus();				
				String s = nlsBundle.getMessage("SDD_Disposal_Overwrites_Error");
				oStatus = s;
				return oStatus;
			}
			// A custom count must be at least 2: "0" or "1" fail, "2" or "07" pass.
			if (iValue.intValue() < 2) {
				tfNumberOfOverwrites.requestFocus();
				String s = nlsBundle.getMessage("SDD_Disposal_Overwrites_Error");
				oStatus = s;
				return oStatus;
			}
		}

		// Checked only when a specific drive is chosen; with all drives selected the field content
		// is ignored.
		if (rbSpecificDrive.isSelected()) {
			try {
				iValue = new Integer(tfSpecificDrive.getText());
			} catch (Exception e) {
				tfSpecificDrive.requestFocus();				
				String s = nlsBundle.getMessage("SDD_Disposal_Drive_Error");
				oStatus = s;
				return oStatus;
			}
			// Drive numbers start at 1, so "0" or "00" is rejected while "1" passes.
			if ( iValue.intValue() < 1) {
				tfSpecificDrive.requestFocus();
				String s = nlsBundle.getMessage("SDD_Disposal_Drive_Error");
				oStatus = s;
				return oStatus;
			}
		}

		// null signals success to the caller.
		return null;
	}

	/////////////////////////////////////////////
	//
	//  Stores values from the panel into the task data manager
	//
	/////////////////////////////////////////////
	public boolean updateDataObject()
	{
		String sNumberOfOverwrites = null;
		System.out.println("rlcmlc 44 updateDataObj");

		// Reverses the mapping in initPageData; the custom branch stores "/W:" and takes the count
		// from its text field, while the fixed choices leave sNumberOfOverwrites null.
		if (rbQuick.isSelected())
			sScrubMethod = "/L:1";
		else if (rbSecure.isSelected())
			sScrubMethod = "/L:3";
		else if (rbStandard.isSelected())
			sScrubMethod = "/L:2";
		else if (rbUltraSecure.isSelected())
			sScrubMethod = "/L:4";
		else {
			sScrubMethod = "/W:";
			sNumberOfOverwrites = tfNumberOfOverwrites.getText();
		}

		// The drive text is stored as typed; this method does no checks of its own, and the
		// numeric rules live only in isValidationOK.
		if (rbAllDrives.isSelected())
			sScrubDrive = "ALL";
		else
			sScrubDrive = tfSpecificDrive.getText();
		System.out.println("rlcml updateDataObj setting sScrubMethod = " + sScrubMethod);
		sddDataManager.setParameterValue("ScrubMethod", sScrubMethod);
		System.out.println("rlcml updateDataObj set sNumberOfOverwrites = " + sNumberOfOverwrites);
		// Written on every call, so picking a fixed method stores null for OverwriteNumber.
		sddDataManager.setParameterValue("OverwriteNumber", sNumberOfOverwrites);
		
		System.out.println("rlcml updateDataObj set sScrubDrive = " + sScrubDrive);
		sddDataManager.setParameterValue("ScrubDrive", sScrubDrive);

		// Always reports success.
		return true;
	}

	/**
	 * Method to set up localized text strings in this panel.
	 */
	private final void setupText()
	{
		taDescription.setText(nlsBundle.getMessage("SDD_Disposal_taDescription"));
		lbDisposalAlgorithm.setText(nlsBundle.getMessage("SDD_Disposal_lbDisposalAlgorithm"));
		rbQuick.setText(nlsBundle.getMessage("SDD_Disposal_rbQuick"));
		rbStandard.setText(nlsBundle.getMessage("SDD_Disposal_rbStandard"));
		rbSecure.setText(nlsBundle.getMessage("SDD_Disposal_rbSecure"));
		rbUltraSecure.setText(nlsBundle.getMessage("SDD_Disposal_rbUltraSecure"));
		rbNumberOfOverwrites.setText(nlsBundle.getMessage("SDD_Disposal_rbNumberOfOverwrites"));
		lbDrivesToOverwrite.setText(nlsBundle.getMessage("SDD_Disposal_lbDrivesToOverwrite"));
		rbAllDrives.setText(nlsBundle.getMessage("SDD_Disposal_rbAllDrives"));
		rbSpecificDrive.setText(nlsBundle.getMessage("SDD_Disposal_rbSpecificDrive"));
	}

	/**
	 * Method to set up Mnemonics and Accelerators in this panel.
	 */
	private final void setMnemonicsAndAccelerators()
	{
		// Each mnemonic is the first character of its _HK message, so each of these messages must
		// be non-empty or charAt(0) throws StringIndexOutOfBoundsException.
		rbQuick.setMnemonic(nlsBundle.getMessage("SDD_Disposal_rbQuick_HK").charAt(0));
		rbStandard.setMnemonic(nlsBundle.getMessage("SDD_Disposal_rbStandard_HK").charAt(0));
		rbSecure.setMnemonic(nlsBundle.getMessage("SDD_Disposal_rbSecure_HK").charAt(0));
		rbUltraSecure.setMnemonic(nlsBundle.getMessage("SDD_Disposal_rbUltraSecure_HK").charAt(0));
		rbNumberOfOverwrites.setMnemonic(nlsBundle.getMessage("SDD_Disposal_rbNumberOfOverwrites_HK").charAt(0));
		rbAllDrives.setMnemonic(nlsBundle.getMessage("SDD_Disposal_rbAllDrives_HK").charAt(0));
		rbSpecificDrive.setMnemonic(nlsBundle.getMessage("SDD_Disposal_rbSpecificDrive_HK").charAt(0));
	}

    /**
     * Method to set up fonts in this panel
     */
    private final void setFonts()
    {
		Font titleFont, windowFont;
        // Description in bold Dialog 12, the other labels and radios in plain Dialog 12; the two
        // text fields keep their own fonts.
        titleFont = new Font("Dialog",Font.BOLD,12);
        windowFont = new Font("Dialog",Font.PLAIN,12);
        taDescription.setFont(titleFont);
        lbDisposalAlgorithm.setFont(windowFont);
        rbQuick.setFont(windowFont);
        rbStandard.setFont(windowFont);
        rbSecure.setFont(windowFont);
        rbUltraSecure.setFont(windowFont);
        rbNumberOfOverwrites.setFont(windowFont);
        lbDrivesToOverwrite.setFont(windowFont);
        rbAllDrives.setFont(windowFont);
        rbSpecificDrive.setFont(windowFont);
    }

	/**
	 * Method to set up colors in this panel
	 */
	private final void setColors()
	{
		// Without window attributes the page keeps its default colors.
		WindowAttributes windWA = GetWindowAttributes();
		if (windWA == null)
		{
			return;
		}
		// Colors are looked up by index from the window attributes; only the window foreground and
		// background are applied below.
		Color windowForeground = windWA.getAppearanceColor(3);
		Color windowBackground = windWA.getAppearanceColor(2);
		Color windowSelectForeground = windWA.getAppearanceColor(6);
		Color windowSelectBackground = windWA.getAppearanceColor(5);
		Color buttonColor = TWGConsoleColor.getButtonColor();
		Color controlColor = TWGConsoleColor.getControlColor();
		Color controlTextColor = TWGConsoleColor.getControlTextColor();

		// The page and every label and radio button share the window background so they blend
		// together; the text fields are left as they are.
		setBackground(windowBackground);
		taDescription.setBackground(windowBackground);
        taDescription.setForeground(windowForeground);
        lbDisposalAlgorithm.setBackground(windowBackground);
        lbDisposalAlgorithm.setForeground(windowForeground);
        rbQuick.setBackground(windowBackground);
        rbQuick.setForeground(windowForeground);
        rbStandard.setBackground(windowBackground);
        rbStandard.setForeground(windowForeground);
        rbSecure.setBackground(windowBackground);
        rbSecure.setForeground(windowForeground);
        rbUltraSecure.setBackground(windowBackground);
        rbUltraSecure.setForeground(windowForeground);
        rbNumberOfOverwrites.setBackground(windowBackground);
        rbNumberOfOverwrites.setForeground(windowForeground);
        lbDrivesToOverwrite.setBackground(windowBackground);
        lbDrivesToOverwrite.setForeground(windowForeground);
        rbAllDrives.setBackground(windowBackground);
        rbAllDrives.setForeground(windowForeground);
        rbSpecificDrive.setBackground(windowBackground);
        rbSpecificDrive.setForeground(windowForeground);
	}

	private final void initComponents()//GEN-BEGIN:initComponents
		{
		// Lays out a single column with GridBagLayout: row 0 description, 1 method label, 2 to 6
		// method radios, 7 count field, 8 drive label, 9 and 10 drive radios, 11 drive field.
		// Placeholder texts set here are replaced by setupText.
		bgDisposalAlgorithm = new ButtonGroup();
		bgDrivesToOverwrite = new ButtonGroup();
		taDescription = new JTextArea();
		lbDisposalAlgorithm = new JLabel();
		rbQuick = new JRadioButton();
		rbStandard = new JRadioButton();
		rbSecure = new JRadioButton();
		rbUltraSecure = new JRadioButton();
		rbNumberOfOverwrites = new JRadioButton();
		rbAllDrives = new JRadioButton();
		rbSpecificDrive = new JRadioButton();
		lbDrivesToOverwrite = new JLabel();
		tfNumberOfOverwrites = new LimitedInputBoundedTextField();
		tfSpecificDrive = new LimitedInputBoundedTextField();
		
		setLayout(new GridBagLayout());
		setPreferredSize(new Dimension(230, 302));
		setMinimumSize(new Dimension(230, 302));
		
		// Read-only text area with word wrapping, so the description flows over several lines
		// within the page width.
		taDescription.setWrapStyleWord(true);
		taDescription.setLineWrap(true);
		taDescription.setEditable(false);
		taDescription.setFont(new Font("Dialog", 0, 12));
		taDescription.setText("taDescription");
		GridBagConstraints constraint;
		
		constraint = new GridBagConstraints();
		constraint.gridx = 0;
		constraint.gridy = 0;
		constraint.fill = GridBagConstraints.HORIZONTAL;
		constraint.anchor = GridBagConstraints.NORTHWEST;
		constraint.insets = new Insets(10, 10, 10, 10);
		add(taDescription,constraint);
		
		lbDisposalAlgorithm.setText("lbDisposalAlgorithm");
		constraint = new GridBagConstraints();
		constraint.gridx = 0;
		constraint.gridy = 1;
		constraint.fill = GridBagConstraints.HORIZONTAL;
		constraint.anchor = GridBagConstraints.NORTHWEST;
		constraint.insets = new Insets(0, 10, 5, 10);
		add(lbDisposalAlgorithm,constraint);
		
		// Default selection, overridden by initPageData.
		rbQuick.setSelected(true);
		rbQuick.setText("rbQuick");
		bgDisposalAlgorithm.add(rbQuick);
		constraint = new GridBagConstraints();
		constraint.gridx = 0;
		constraint.gridy = 2;
		constraint.fill = GridBagConstraints.HORIZONTAL;
		constraint.anchor = GridBagConstraints.NORTHWEST;
		constraint.insets = new Insets(0, 10, 0, 10);
		add(rbQuick,constraint);
		
		rbStandard.setText("rbStandard");
		bgDisposalAlgorithm.add(rbStandard);
		constraint = new GridBagConstraints();
		constraint.gridx = 0;
		constraint.gridy = 3;
		constraint.fill = GridBagConstraints.HORIZONTAL;
		constraint.anchor = GridBagConstraints.NORTHWEST;
		constraint.insets = new Insets(0, 10, 0, 10);
		add(rbStandard,constraint);
		
		rbSecure.setText("rbSecure");
		bgDisposalAlgorithm.add(rbSecure);
		constraint = new GridBagConstraints();
		constraint.gridx = 0;
		constraint.gridy = 4;
		constraint.fill = GridBagConstraints.HORIZONTAL;
		constraint.anchor = GridBagConstraints.NORTHWEST;
		constraint.insets = new Insets(0, 10, 0, 10);
		add(rbSecure,constraint);
		
		rbUltraSecure.setText("rbUltraSecure");
		bgDisposalAlgorithm.add(rbUltraSecure);
		rbUltraSecure.setMaximumSize(new Dimension(0, 0));
		constraint = new GridBagConstraints();
		constraint.gridx = 0;
		constraint.gridy = 5;
		constraint.fill = GridBagConstraints.HORIZONTAL;
		constraint.anchor = GridBagConstraints.NORTHWEST;
		constraint.insets = new Insets(0, 10, 0, 10);
		add(rbUltraSecure,constraint);
		
		rbNumberOfOverwrites.setText("rbNumberOfOverwrites");
		bgDisposalAlgorithm.add(rbNumberOfOverwrites);
		// A ButtonGroup fires item events on both the newly selected and the deselected button, so
		// this listener also sees deselection when another method is picked.
		rbNumberOfOverwrites.addItemListener(new ItemListener() {
			public final void itemStateChanged(ItemEvent evt)//GEN-FOLLOWS:rbNumberOfOverwrites
				{
				rbNumberOfOverwritesItemStateChanged(evt);
			}//GEN-END:rbNumberOfOverwrites
			
		});
		constraint = new GridBagConstraints();
		constraint.gridx = 0;
		constraint.gridy = 6;
		constraint.fill = GridBagConstraints.HORIZONTAL;
		constraint.anchor = GridBagConstraints.NORTHWEST;
		constraint.insets = new Insets(0, 10, 5, 10);
		add(rbNumberOfOverwrites,constraint);
		
		// Default drive choice, overridden by initPageData.
		rbAllDrives.setSelected(true);
		rbAllDrives.setText("rbAllDrives");
		bgDrivesToOverwrite.add(rbAllDrives);
		constraint = new GridBagConstraints();
		constraint.gridx = 0;
		constraint.gridy = 9;
		constraint.fill = GridBagConstraints.HORIZONTAL;
		constraint.anchor = GridBagConstraints.NORTHWEST;
		constraint.insets = new Insets(0, 10, 0, 10);
		add(rbAllDrives,constraint);
		
		rbSpecificDrive.setText("rbSpecificDrive");
		bgDrivesToOverwrite.add(rbSpecificDrive);
		rbSpecificDrive.addItemListener(new ItemListener() {
			public final void itemStateChanged(ItemEvent evt)//GEN-FOLLOWS:rbSpecificDrive
				{
				rbSpecificDriveItemStateChanged(evt);
			}//GEN-END:rbSpecificDrive
			
		});
		constraint = new GridBagConstraints();
		constraint.gridx = 0;
		constraint.gridy = 10;
		constraint.fill = GridBagConstraints.HORIZONTAL;
		constraint.anchor = GridBagConstraints.NORTHWEST;
		constraint.insets = new Insets(0, 10, 0, 10);
		add(rbSpecificDrive,constraint);
		
		lbDrivesToOverwrite.setText("lbDrivesToOverwrite");
		constraint = new GridBagConstraints();
		constraint.gridx = 0;
		constraint.gridy = 8;
		constraint.fill = GridBagConstraints.HORIZONTAL;
		constraint.anchor = GridBagConstraints.NORTHWEST;
		constraint.insets = new Insets(0, 10, 5, 10);
		add(lbDrivesToOverwrite,constraint);
		
		tfNumberOfOverwrites.setText("limitedInputBoundedTextField1");
		tfNumberOfOverwrites.setPreferredSize(new Dimension(25, 21));
		tfNumberOfOverwrites.setMinimumSize(new Dimension(25, 21));
		constraint = new GridBagConstraints();
		constraint.gridx = 0;
		constraint.gridy = 7;
		constraint.anchor = GridBagConstraints.NORTHWEST;
		// A left inset of 27 instead of 10 indents the field under its radio button.
		constraint.insets = new Insets(0, 27, 10, 10);
		add(tfNumberOfOverwrites,constraint);
		
		tfSpecificDrive.setText("limitedInputBoundedTextField2");
		tfSpecificDrive.setPreferredSize(new Dimension(25, 21));
		tfSpecificDrive.setMinimumSize(new Dimension(25, 21));
		constraint = new GridBagConstraints();
		constraint.gridx = 0;
		constraint.gridy = 11;
		constraint.anchor = GridBagConstraints.NORTHWEST;
		// Only this last cell takes extra weight, so spare space gathers around it and the other
		// rows stay packed at the top-left.
		constraint.weightx = 1.0;
		constraint.weighty = 1.0;
		constraint.insets = new Insets(0, 27, 10, 10);
		add(tfSpecificDrive,constraint);
		
		}//GEN-END:initComponents
	
	private final void rbSpecificDriveItemStateChanged(ItemEvent evt)//GEN-FIRST:event_rbSpecificDriveItemStateChanged
		{//GEN-HEADEREND:event_rbSpecificDriveItemStateChanged
			
			// Enables the drive field and makes it editable only while its radio is selected; runs
			// on both select and deselect events.
			if (rbSpecificDrive.isSelected()) {
				tfSpecificDrive.setEditable(true);
				tfSpecificDrive.setEnabled(true);				
			} else {
				tfSpecificDrive.setEditable(false);
				tfSpecificDrive.setEnabled(false);
			}
	}//GEN-LAST:event_rbSpecificDriveItemStateChanged
		
	private final void rbNumberOfOverwritesItemStateChanged(ItemEvent evt)//GEN-FIRST:event_rbNumberOfOverwritesItemStateChanged
		{//GEN-HEADEREND:event_rbNumberOfOverwritesItemStateChanged
			
			// Same toggle for the count field; setSelected on rbNumberOfOverwrites in initPageData
			// fires this as well.
			if (rbNumberOfOverwrites.isSelected()) {
				tfNumberOfOverwrites.setEditable(true);
				tfNumberOfOverwrites.setEnabled(true);
			} else {
				tfNumberOfOverwrites.setEditable(false);
				tfNumberOfOverwrites.setEnabled(false);
			}
	}//GEN-LAST:event_rbNumberOfOverwritesItemStateChanged
		
	
	/**
	 * Initialize data fields with default values.
	 */
	private final void initFields()
	{
		// Resets state before the constructor assigns the data manager; sddDataManager stays null
		// until then.
		bUseWizard = false;
		sddDataManager = null;
		sHelpFile = "Sdd.PanelDisposal";
		sScrubDrive = null;
		sScrubMethod = null;
	}
	
	/**
	 * Creates a new instance of PanelDisposal.
	 *
	 * @param   notebookParent  The <code>SddNotebook</code> object that contains the notebook this
	 *			panel will reside on.
	 */
	public PanelDisposal(SddNotebook notebookParent)
	{
		super(notebookParent.getTaskTemplateManager());
		
		initFields();
		
		// Must be assigned before initPage, because initPageData reads the three parameters
		// through it.
		sddDataManager = (SddDataManager)notebookParent.getTaskDataManager();
		
		// 'pbHelpReference' is the Help Button on the Notebook panel.
		this.pbHelpReference = notebookParent.getHelpButtonComponent();
		this.sHelpKeyword = "Sdd.PanelDisposal";
		// Builds and fills the whole page at once, so the notebook's data manager must already
		// hold loaded data.
		initPage();
	}
}
