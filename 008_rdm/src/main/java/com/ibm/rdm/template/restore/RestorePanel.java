/*
 * Swing panel that edits four restore-task settings as short switch strings: action /S or /R,
 * master boot record /Y or /N, boot partition /Y or /N, and boot partition file /A, /B, /O, /N, or
 * /I when the boot partition is off. Each constructor fills the selected* strings, from
 * restoreDataManager or from its arguments, and buildMainPartOfThePanel turns them into initial
 * button states. itemStateChanged keeps at least one checkbox ticked and enables the image choices
 * only with the boot partition. The getters read the widgets back into switch strings, which
 * updateDataObject stores under the four keys the first constructor reads.
 */
package com.ibm.rdm.template.restore;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class RestorePanel extends RestoreBasePanel implements ItemListener {

	// Declare instance variables for text fields and other components.
	private JRadioButton saveRadioButton;
	private JRadioButton restoreRadioButton;
	private JCheckBox mbrCheckbox;
	private JCheckBox bootPartitionCheckbox;
	private JRadioButton aImageRadioButton;
	private JRadioButton bImageRadioButton;
	private JRadioButton oldImageRadioButton;
	private JRadioButton newImageRadioButton;
	/**
	 * Initial values as switch strings; they are read only while building the panel, so later
	 * clicks change the widgets, not these fields.
	 */
	private String selectedAction;
	private String selectedMBR;
	private String selectedBootPart;
	private String selectedBootPartFile;

	/**
	 * Creates the components and sets the default selections.
	 */
	private final void initComponents() {
		// Creates every widget first; buildMainPartOfThePanel, itemStateChanged and the getters
		// all dereference these fields and assume they are non-null.
		saveRadioButton = new JRadioButton();
		restoreRadioButton = new JRadioButton();
		mbrCheckbox = new JCheckBox();
		bootPartitionCheckbox = new JCheckBox();
		aImageRadioButton = new JRadioButton();
		bImageRadioButton = new JRadioButton();
		oldImageRadioButton = new JRadioButton();
		newImageRadioButton = new JRadioButton();
		// Set defaults
		selectedAction = "/S";
		// Both constructors overwrite these defaults right after initComponents returns.
		selectedMBR = "/Y";
		selectedBootPart = "/Y";
		selectedBootPartFile = "/A";
	}

	/**
	 * Constructor - used when this panel is created as a standalone panel
	 */
	RestorePanel(boolean readOnly, String panelName,
			RestoreTemplateManager manager) {
		// Uses the Restore_Options title and description keys, whereas the argument constructor
		// uses Restore_Title and Restore_Description.
		super(readOnly, panelName, manager, "Restore_Options_Title",
				"Restore_Options_Description");

		initComponents();

		sHelpKeyword = "Restore.PanelOperations";
		// Initialize fields with data, if any, passed in.
		selectedAction = tm.restoreDataManager
				.getStringParameterValue("Action");
		// Values come from restoreDataManager under the same keys updateDataObject writes, so the
		// panel reopens with the stored choices; each must be a non-null string because
		// buildMainPartOfThePanel calls equals on it.
		selectedMBR = tm.restoreDataManager
				.getStringParameterValue("MasterBootRecord");
		selectedBootPart = tm.restoreDataManager
				.getStringParameterValue("BootPartition");
		selectedBootPartFile = tm.restoreDataManager
				.getStringParameterValue("BootPartitionFile");

		// Called last so the selected* strings are already set when the panel is built.
		buildPanel();
	}

	/**
	 * Constructor used when just an instance of the panel is needed.
	 */
	RestorePanel(boolean readOnly, String panelName,
			RestoreTemplateManager manager, String saveRestoreAction,
			String mbr, String bootPartition, String bootPartFile) {

		super(readOnly, panelName, manager, "Restore_Title",
				"Restore_Description");

		initComponents();
		// Initialize fields with data, if any, passed in.
		sHelpKeyword = "Restore.PanelOperations";
		// Arguments are taken as-is and must use the same switch codes, such as "/R", "/N", "/Y"
		// or "/O"; an unrecognized file code leaves no image button selected.
		selectedAction = saveRestoreAction;
		selectedMBR = mbr;
		selectedBootPart = bootPartition;
		selectedBootPartFile = bootPartFile;

		buildPanel();
	}

	/*
	 * Creates the GUI for the panel.
	 */
	protected JPanel buildMainPartOfThePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		panel.setBackground(tm.panelBackgroundColor);
		JPanel pImage = new JPanel();
		GridBagLayout gblImagePanel = new GridBagLayout();
		pImage.setLayout(gblImagePanel);
		ButtonGroup bg = new ButtonGroup();
		ButtonGroup bgAction = new ButtonGroup();
		ButtonGroup bgImage = new ButtonGroup();

		// For all locales
		saveRadioButton.setText(tm.nlsBundle
				.getMessage("Restore_Operations_Save_RadioButton"));
		// The mnemonic is the first character of the localized mnemonic message, so each
		// *_Mnemonic message must be non-empty or toCharArray()[0] throws
		// ArrayIndexOutOfBoundsException.
		saveRadioButton
				.setMnemonic(tm.nlsBundle.getMessage(
						"Restore_Operations_Save_RadioButton_Mnemonic")
						.toCharArray()[0]);
		saveRadioButton.setFont(tm.generalTextFont);
		saveRadioButton.setBackground(tm.panelBackgroundColor);
		saveRadioButton.setForeground(tm.textColor);
		// Only the two action buttons and the two checkboxes get this listener; the four image
		// buttons have none, so an image choice is only picked up when the getters read it.
		saveRadioButton.addItemListener(this);

		restoreRadioButton.setText(tm.nlsBundle
				.getMessage("Restore_Operations_Restore_RadioButton"));
		restoreRadioButton.setFont(tm.generalTextFont);
		restoreRadioButton.setBackground(tm.panelBackgroundColor);
		restoreRadioButton.setForeground(tm.textColor);
		restoreRadioButton.setMnemonic(tm.nlsBundle.getMessage(
				"Restore_Operations_Restore_RadioButton_Mnemonic")
				.toCharArray()[0]);
		restoreRadioButton.addItemListener(this);

		mbrCheckbox.setText(tm.nlsBundle
				.getMessage("Restore_Options_MBR_Checkbox"));
		mbrCheckbox.setMnemonic(tm.nlsBundle.getMessage(
				"Restore_Options_MBR_Checkbox_Mnemonic").toCharArray()[0]);
		mbrCheckbox.setFont(tm.generalTextFont);
		mbrCheckbox.setBackground(tm.panelBackgroundColor);
		mbrCheckbox.setForeground(tm.textColor);
		mbrCheckbox.addItemListener(this);

		bootPartitionCheckbox.setText(tm.nlsBundle
				.getMessage("Restore_Options_BootPart_Checkbox"));
		bootPartitionCheckbox.setMnemonic(tm.nlsBundle.getMessage(
				"Restore_Options_BootPart_Checkbox_Mnemonic").toCharArray()[0]);
		bootPartitionCheckbox.setFont(tm.generalTextFont);
		bootPartitionCheckbox.setBackground(tm.panelBackgroundColor);
		bootPartitionCheckbox.setForeground(tm.textColor);
		bootPartitionCheckbox.addItemListener(this);

		aImageRadioButton.setText(tm.nlsBundle
				.getMessage("Restore_Options_A_Image_RadioButton"));
		aImageRadioButton.setFont(tm.generalTextFont);
		aImageRadioButton.setBackground(tm.panelBackgroundColor);
		aImageRadioButton.setForeground(tm.textColor);
		aImageRadioButton.setMnemonic(tm.nlsBundle.getMessage(
				"Restore_Options_A_Image_RadioButton_Mnemonic").toCharArray()[0]);

		bImageRadioButton.setText(tm.nlsBundle
				.getMessage("Restore_Options_B_Image_RadioButton"));
		bImageRadioButton.setMnemonic(tm.nlsBundle.getMessage(
				"Restore_Options_B_Image_RadioButton_Mnemonic").toCharArray()[0]);
		bImageRadioButton.setFont(tm.generalTextFont);
		bImageRadioButton.setBackground(tm.panelBackgroundColor);
		bImageRadioButton.setForeground(tm.textColor);

		oldImageRadioButton.setText(tm.nlsBundle
				.getMessage("Restore_Options_Old_Image_RadioButton"));
		oldImageRadioButton
				.setMnemonic(tm.nlsBundle.getMessage(
						"Restore_Options_Old_Image_RadioButton_Mnemonic")
						.toCharArray()[0]);
		oldImageRadioButton.setFont(tm.generalTextFont);
		oldImageRadioButton.setBackground(tm.panelBackgroundColor);
		oldImageRadioButton.setForeground(tm.textColor);

		newImageRadioButton.setText(tm.nlsBundle
				.getMessage("Restore_Options_New_Image_RadioButton"));
		newImageRadioButton
				.setMnemonic(tm.nlsBundle.getMessage(
						"Restore_Options_New_Image_RadioButton_Mnemonic")
						.toCharArray()[0]);
		newImageRadioButton.setFont(tm.generalTextFont);
		newImageRadioButton.setBackground(tm.panelBackgroundColor);
		newImageRadioButton.setForeground(tm.textColor);

		// Initiate the UI default settings.
		if (selectedAction.equals("/S"))
			saveRadioButton.setSelected(true);
		else
			restoreRadioButton.setSelected(true);

		// Any action other than "/S" selects restore, and an MBR value other than "/Y" leaves the
		// box unticked.
		if (selectedMBR.equals("/Y"))
			mbrCheckbox.setSelected(true);

		// Image choices are enabled only when the boot partition is "/Y", matching what
		// itemStateChanged does for later clicks.
		if (selectedBootPart.equals("/Y")) {
			bootPartitionCheckbox.setSelected(true);
			aImageRadioButton.setEnabled(true);
			bImageRadioButton.setEnabled(true);
			oldImageRadioButton.setEnabled(true);
			newImageRadioButton.setEnabled(true);
		} else {
			aImageRadioButton.setEnabled(false);
			bImageRadioButton.setEnabled(false);
			oldImageRadioButton.setEnabled(false);
			newImageRadioButton.setEnabled(false);
		}
		// With an unrecognized code, say "/I", no image button is selected; if the boot partition
		// is then ticked, getImageFile falls through to "/N".
		if (selectedBootPartFile.equals("/A"))
			aImageRadioButton.setSelected(true);
		else if (selectedBootPartFile.equals("/B"))
			bImageRadioButton.setSelected(true);
		else if (selectedBootPartFile.equals("/O"))
			oldImageRadioButton.setSelected(true);
		else if (selectedBootPartFile.equals("/N"))
			newImageRadioButton.setSelected(true);

		// Add all the radio buttons to the panel.
		GridBagConstraints gbc = new GridBagConstraints();
		// One constraints object is reused and changed row by row; GridBagLayout copies the
		// constraints on each add, so later edits do not move components already added.
		gbc.anchor = GridBagConstraints.NORTHWEST; // insure left alignment
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 100;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridy = 0;
		gbc.weighty = 0;

		// Outer grid: rows 0 and 1 hold the action buttons, rows 2 and 3 the checkboxes, and row 4
		// the image group.
		panel.add(saveRadioButton, gbc);
		gbc.gridy = 1;
		gbc.weighty = 0;
		panel.add(restoreRadioButton, gbc);
		bgAction.add(saveRadioButton);
		bgAction.add(restoreRadioButton);

		gbc.gridy = 2;
		gbc.weighty = 0;
		panel.add(mbrCheckbox, gbc);
		gbc.gridy = 3;
		gbc.weighty = 0;
		panel.add(bootPartitionCheckbox, gbc);

		bgImage.add(aImageRadioButton);
		bgImage.add(bImageRadioButton);
		bgImage.add(oldImageRadioButton);
		bgImage.add(newImageRadioButton);

		// The 10-pixel left inset indents the image buttons inside their bordered group.
		gbc.insets.left = 10;
		gbc.gridy = 0;
		gbc.weighty = 0;
		gblImagePanel.setConstraints(aImageRadioButton, gbc);
		pImage.add(aImageRadioButton);
		gbc.gridy = 1;
		gbc.weighty = 0;
		gblImagePanel.setConstraints(bImageRadioButton, gbc);
		pImage.add(bImageRadioButton);
		gbc.gridy = 2;
		gbc.weighty = 0;
		gblImagePanel.setConstraints(oldImageRadioButton, gbc);
		pImage.add(oldImageRadioButton);
		gbc.gridy = 3;
		// Weight 100 on the last row gives it the spare height, so the four buttons stay packed at
		// the top.
		gbc.weighty = 100;
		gblImagePanel.setConstraints(newImageRadioButton, gbc);
		pImage.add(newImageRadioButton);
		bgImage.add(aImageRadioButton);
		bgImage.add(bImageRadioButton);
		bgImage.add(oldImageRadioButton);
		bgImage.add(newImageRadioButton);
		gbc.gridy = 4;
		gbc.weighty = 100;
		gbc.weightx = 100;

		gbc.insets.left = 10;
		TitledBorder bTSingle = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), 
				tm.nlsBundle.getMessage("Restore_Options_Partition_Groupbox"));
		bTSingle.setTitleJustification(TitledBorder.DEFAULT_JUSTIFICATION);
		bTSingle.setTitlePosition(TitledBorder.TOP);
		pImage.setBorder(bTSingle);
		pImage.setBackground(tm.panelBackgroundColor);


		panel.add(pImage, gbc);

		return panel;
	}

	/*
	 * Called when an item is selected. There is special processing performed
	 * for the 'Restore MBR' field. It is illegal to have both the mbrCheckbox
	 * and the bootPartitionCheckbox fields unselected. So, if they try to
	 * unselect bootPartitionCheckbox while mbrCheckbox is unselected, select
	 * mbrCheckbox. If they try to unselect mbrCheckbox while
	 * bootPartitionCheckbox is already unselected, select bootPartitionCheckbox.
	 */
	public void itemStateChanged(ItemEvent event) {
		// Rule: the MBR and boot partition boxes may not both be unticked. Trace with MBR
		// unticked: the user unticks boot partition, so this branch ticks MBR and disables the
		// image buttons; setSelected fires a nested event for MBR, which finds it ticked and does
		// nothing. The MBR branch is the mirror case, and its nested boot partition event enables
		// the image buttons a second time.
		boolean enabled = true;
		ItemSelectable anItem = event.getItemSelectable();
		if (anItem == (ItemSelectable) bootPartitionCheckbox) {
			if (bootPartitionCheckbox.isSelected()) {
				enabled = true;
			} else {
				enabled = false;
				if (!mbrCheckbox.isSelected()) {
					mbrCheckbox.setSelected(true);
					repaint();
				}
			}
			aImageRadioButton.setEnabled(enabled);
			bImageRadioButton.setEnabled(enabled);
			oldImageRadioButton.setEnabled(enabled);
			newImageRadioButton.setEnabled(enabled);
		}

		else if (anItem == (ItemSelectable) mbrCheckbox) {
			// Ticking MBR, or unticking it while the boot partition stays ticked, needs no change.
			if (mbrCheckbox.isSelected() == false) {
				if (bootPartitionCheckbox.isSelected() == false) {
					// MBR is N and BP is N. Set BP to Y.
					bootPartitionCheckbox.setSelected(true);
					aImageRadioButton.setEnabled(true);
					bImageRadioButton.setEnabled(true);
					oldImageRadioButton.setEnabled(true);
					newImageRadioButton.setEnabled(true);
					repaint();
				}
			}
		}

	}

	/**
	 * Anything but save reads as "/R"; the two buttons share a ButtonGroup, so at most one is
	 * selected.
	 */
	public String getAction() {
		String actionChoice = new String();

		if (saveRadioButton.isSelected())
			actionChoice = "/S";
		else
			actionChoice = "/R";

		return actionChoice;
	}

	public String getMBR() {
		String MBRChoice = new String();

		if (mbrCheckbox.isSelected())
			MBRChoice = "/Y";
		else
			MBRChoice = "/N";

		return MBRChoice;
	}

	public String getBootPart() {
		String bootPartChoice = new String();

		if (bootPartitionCheckbox.isSelected())
			bootPartChoice = "/Y";
		else
			bootPartChoice = "/N";

		return bootPartChoice;
	}

	/**
	 * When the boot partition is unticked the result is "/I" whichever image button is selected;
	 * when it is ticked and neither A, B nor old is selected, the final else gives "/N".
	 */
	public String getImageFile() {
		String imageChoice = new String();

		if (bootPartitionCheckbox.isSelected()) {
			if (aImageRadioButton.isSelected())
				imageChoice = "/A";
			else if (bImageRadioButton.isSelected())
				imageChoice = "/B";
			else if (oldImageRadioButton.isSelected())
				imageChoice = "/O";
			else
				imageChoice = "/N";
		} else
			imageChoice = "/I";

		return imageChoice;
	}

	/**
	 * Writes all four values under the keys the first constructor reads; it never rejects input
	 * and always returns true.
	 */
	public boolean updateDataObject() {
		tm.restoreDataManager.setParameterValue("Action", this.getAction());
		tm.restoreDataManager.setParameterValue("MasterBootRecord", this
				.getMBR());
		tm.restoreDataManager.setParameterValue("BootPartition", this
				.getBootPart());
		tm.restoreDataManager.setParameterValue("BootPartitionFile", this
				.getImageFile());

		return true;
	}

}
