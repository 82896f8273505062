/*
 * Builds the Swing page shared by import and export: a read-only path field filled from a Browse
 * dialog, select-all, deselect-all and action buttons, and a table inside a scroll pane.
 * bPanelType picks the mode and steers the dialog title, overwrite warning, prompt text, help
 * topic and whether validateFile creates the file. It must therefore be set before setLayout first
 * builds the page. Components are created lazily by private getters, once each. The constructor
 * also expands the per-device header templates into numbered column tables in InitHeader.
 */
package com.ibm.rdm.tools.impexp;

import com.ibm.rdm.dbaccess.bean.DbAccessResultBean;
import com.ibm.rdm.tools.ToolsPanelBase;
import com.ibm.rdm.tools.impexp.nls.ImpexpNLS;
import com.tivoli.twg.guilibs.TWGFileDialog;
import com.tivoli.twg.guilibs.TWGFileValidator;
import com.tivoli.twg.guilibs.WindowAttributes;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.log.TWGRas;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ImportExportMainPanel extends ToolsPanelBase implements ActionListener,
		TWGFileValidator, ImportExportConst {

	/* <-----1.Initialize all fields --> */

	public static boolean bInitialized = false;

	protected boolean bPanelType; // true: Import; false: Export

	// The tfFileName
	// stores the current
	// selected file path

	protected int rowCount;

	protected ImpexpNLS importBundle;

	protected javax.swing.JButton pbDeselectAll;

	protected javax.swing.JButton pbSelectAll;

	protected javax.swing.JButton pbAction;

	protected javax.swing.JButton pbBrowse;

	protected javax.swing.JLabel lbFilePrompt;

	protected javax.swing.JPanel paContentPage;

	protected javax.swing.JScrollPane spImportList;

	protected javax.swing.JTable sptImportTable;

	/**
	 * Full path shown to the user; the field is not editable, so actionPerformed is the only code
	 * here that writes it.
	 */
	protected javax.swing.JTextField tfFileName;

	protected ServiceNode sn;
	
	private javax.swing.table.AbstractTableModel importTableModel;

	/**
	 * Fired when the user clicks on the Browse button. A file browse dialog will popup, and user will select a file
	 */
	public void actionPerformed(ActionEvent e) {
		String title = null;
		String s = e.getActionCommand();

		// The title is resolved for every command, even ones passed on to the superclass, so
		// importBundle must already be loaded.
		if (bPanelType) {

			title = importBundle.getMessage("TITLE_FILEBROWSE_IMPORT");

		} else {

			title = importBundle.getMessage("TITLE_FILEBROWSE_EXPORT");

		}

		if (s.equals("Browse")) {

			// A new dialog is built on each click, owned by the containing frame, with this panel
			// checking the chosen file through validateFile.
			TWGFileDialog tfdlg = new TWGFileDialog(containingFrame, title,
					1);

			tfdlg.setFileValidator(this);

			tfdlg.setInitialFileFilter("*.txt");
			
			tfdlg.setFileFilterChangeable(true);

			tfdlg
					.setInitialFileSource(0);

			tfdlg.setLocationChangeable(false);

			tfdlg.setFilenameEditable(true);

			// Import mode hides the warning for an existing file; export mode shows it, and
			// validateFile may create the file in that mode.
			if (bPanelType) {

				tfdlg.showExistsWarning(false);

			} else {

				tfdlg.showExistsWarning(true);

			}

			tfdlg.setVisible(true);

			// A null file or directory is treated as no selection, so the field keeps its previous
			// path.
			if (tfdlg.getFile() == null || tfdlg.getDirectory() == null) {
				
				return;
			} else {

				String directory = tfdlg.getDirectory();

				// Adds a trailing separator only when missing, so a directory of /data becomes
				// /data/ and then /data/list.txt, while /data/ is kept as is.
				if (!directory.endsWith(File.separatorChar + "")) {

					directory = directory + File.separatorChar;

				}

				String fileName = directory + tfdlg.getFile();

				tfFileName.setText(fileName);

			}

		} else {

			// Commands other than Browse go to the base panel's handler.
			super.actionPerformed(e);

		}
	}

	/**
	 * Gets the tfFilename attribute.
	 */
	private final javax.swing.JTextField gettfFilename() {

		// Created on first call only; later calls return the same field.
		if (tfFileName == null) {

			try {

				tfFileName = new javax.swing.JTextField();

				tfFileName.setName("tfFileName");

				// Read-only, so the path can only come from the Browse dialog.
				tfFileName.setEditable(false);

			} catch (java.lang.Throwable e) {

				handleException(e);

			}

		}

		return tfFileName;

	}

	/**
	 * Gets the contentPage attribute.
	 */
	private final javax.swing.JPanel getContentPage() {

		// Built once; setLayout calls this, and any later call returns the existing panel
		// unchanged, so text fixed by bPanelType at first build is not refreshed.
		if (paContentPage == null) {

			try {

				paContentPage = new javax.swing.JPanel();

				paContentPage.setName("ContentPage");

				paContentPage.setLayout(new java.awt.GridBagLayout());

				WindowAttributes wa = GetWindowAttributes();

				paContentPage.setBackground(wa
						.getAppearanceColor(2));

				// Grid: row 0 holds the prompt across columns 0-2, row 1 the path field across
				// columns 0-2 with Browse in column 3, row 2 the select-all, deselect-all and
				// action buttons in columns 0, 1 and 2, and row 3 the scroll pane across all four
				// columns.
				GridBagConstraints constraintsJLabel1 = new GridBagConstraints();

				constraintsJLabel1.gridx = 0;

				constraintsJLabel1.gridy = 0;

				constraintsJLabel1.gridwidth = 3;

				constraintsJLabel1.anchor = GridBagConstraints.NORTHWEST;

				constraintsJLabel1.insets = new Insets(10, 10, 5, 10);

				// Calling getContentPage here does not recurse further, because paContentPage was
				// assigned above and the null check now fails.
				getContentPage().add(getFileNameLabel(), constraintsJLabel1);

				GridBagConstraints constraintsTextField1 = new GridBagConstraints();

				constraintsTextField1.gridx = 0;

				constraintsTextField1.gridy = 1;

				constraintsTextField1.gridwidth = 3;

				// weightx 1.0 gives the path field all extra width, which pushes Browse to the
				// right edge.
				constraintsTextField1.weightx = 1.0;

				constraintsTextField1.fill = java.awt.GridBagConstraints.HORIZONTAL;

				constraintsTextField1.anchor = GridBagConstraints.SOUTHWEST;

				constraintsTextField1.insets = new Insets(0, 10, 5, 10);

				getContentPage().add(gettfFilename(), constraintsTextField1);

				GridBagConstraints constraintsSelectButton = new GridBagConstraints();

				constraintsSelectButton.gridx = 3;

				constraintsSelectButton.gridy = 1;

				constraintsSelectButton.anchor = GridBagConstraints.NORTHEAST;

				constraintsSelectButton.insets = new Insets(0, 0, 0, 10);

				getContentPage().add(getpbBrowse(), constraintsSelectButton);

				GridBagConstraints constraintsDownGrade = new GridBagConstraints();

				constraintsDownGrade.gridx = 0;

				constraintsDownGrade.gridy = 2;

				constraintsDownGrade.anchor = GridBagConstraints.NORTHWEST;

				constraintsDownGrade.insets = new Insets(10, 10, 0, 5);

				getContentPage().add(getpbSelectAll(), constraintsDownGrade);

				GridBagConstraints constraintsDowngradeBtn = new GridBagConstraints();

				constraintsDowngradeBtn.gridx = 1;

				constraintsDowngradeBtn.gridy = 2;

				constraintsDowngradeBtn.anchor = GridBagConstraints.NORTHWEST;

				constraintsDowngradeBtn.insets = new Insets(10, 5, 0, 5);

				getContentPage().add(getpbDeselectAll(), constraintsDowngradeBtn);

				GridBagConstraints constraintsGoToLaunchpadBtn = new GridBagConstraints();

				constraintsGoToLaunchpadBtn.gridx = 2;

				constraintsGoToLaunchpadBtn.gridy = 2;

				constraintsGoToLaunchpadBtn.anchor = GridBagConstraints.NORTHWEST;

				constraintsGoToLaunchpadBtn.insets = new Insets(10, 5, 0, 5);

				getContentPage().add(getpbAction(), constraintsGoToLaunchpadBtn);

				GridBagConstraints constraintsJScrollPane1 = new GridBagConstraints();

				constraintsJScrollPane1.gridx = 0;

				constraintsJScrollPane1.gridy = 3;

				constraintsJScrollPane1.fill = java.awt.GridBagConstraints.BOTH;

				// weighty 1.0 gives the scroll pane all extra height, so the rows above keep their
				// preferred height at the top.
				constraintsJScrollPane1.weighty = 1.0D;

				constraintsJScrollPane1.gridwidth = 4;

				constraintsJScrollPane1.gridheight = 1;

				constraintsJScrollPane1.insets = new Insets(5, 10, 10, 10);

				getContentPage().add(getJScrollPane1(), constraintsJScrollPane1);

			} catch (java.lang.Throwable e) {

				handleException(e);

			}

		}

		return paContentPage;

	}

	/**
	 * Gets the jScrollPane1 attribute.
	 */
	private final JScrollPane getJScrollPane1()

	{

		if (spImportList == null)

		{

			try

			{

				spImportList = new JScrollPane();

				spImportList.setName("JScrollPane1");

				spImportList.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

				spImportList.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

				// spImportList must be assigned before this call: getScrollPaneTable calls
				// getJScrollPane1 again to install the table header, and that nested call has to
				// return this pane rather than build a second one.
				getJScrollPane1().setViewportView(getScrollPaneTable());

			} catch (java.lang.Throwable e)

			{

				handleException(e);

			}

		}

		return spImportList;

	}

	private final javax.swing.JButton getpbBrowse() {

		if (pbBrowse == null) {

			try {

				pbBrowse = new javax.swing.JButton();

				pbBrowse.setName("pbBrowse");

				pbBrowse.setText(importBundle.getMessage("BUTTON_BROWSE"));

				// The mnemonic is the first character of the localized label, so that message must
				// not be empty.
				pbBrowse.setMnemonic(importBundle.getMessage("BUTTON_BROWSE").charAt(0));

				// actionPerformed matches this exact command string to open the file dialog;
				// changing one requires changing the other.
				pbBrowse.setActionCommand("Browse");

				// Same 97 by 25 size as the other three buttons.
				pbBrowse.setPreferredSize(new java.awt.Dimension(97, 25));

				pbBrowse.setMinimumSize(new java.awt.Dimension(97, 25));

				pbBrowse.addActionListener(this);

			} catch (java.lang.Throwable e) {

				handleException(e);

			}

		}

		return pbBrowse;

	}

	/*
	 * <-----3.Get all components of the window -->
	 */

	private final javax.swing.JLabel getFileNameLabel() {

		if (lbFilePrompt == null) {

			try {

				lbFilePrompt = new javax.swing.JLabel();

				lbFilePrompt.setName("JLabel1");

				// Text is chosen from bPanelType once, at creation; a later setPanelType leaves it
				// unchanged.
				if (bPanelType) {

					lbFilePrompt.setText(importBundle.getMessage("LABEL_IMPORT_FILE"));

				} else {

					lbFilePrompt.setText(importBundle.getMessage("LABEL_EXPORT_FILE"));

				}

			} catch (java.lang.Throwable e) {

				handleException(e);

			}

		}

		return lbFilePrompt;

	}

	private final javax.swing.JButton getpbDeselectAll() {

		if (pbDeselectAll == null) {

			try {

				pbDeselectAll = new javax.swing.JButton();

				pbDeselectAll.setName("pbDeselectAll");

				pbDeselectAll.setText(importBundle.getMessage("BUTTON_DESELECT_ALL"));

				pbDeselectAll.setMnemonic(importBundle.getMessage("BUTTON_DESELECT_ALL").charAt(0));

				pbDeselectAll.setPreferredSize(new java.awt.Dimension(97, 25));

				pbDeselectAll.setMinimumSize(new java.awt.Dimension(97, 25));

				// Starts disabled; this class never enables it.
				pbDeselectAll.setEnabled(false);

			} catch (java.lang.Throwable e) {

				handleException(e);

			}

		}

		return pbDeselectAll;

	}

	private final javax.swing.JButton getpbSelectAll() {

		if (pbSelectAll == null) {

			try {

				pbSelectAll = new javax.swing.JButton();

				pbSelectAll.setName("pbSelectAll");

				pbSelectAll.setText(importBundle.getMessage("BUTTON_SELECT_ALL"));

				pbSelectAll.setMnemonic(importBundle.getMessage("BUTTON_SELECT_ALL").charAt(0));

				pbSelectAll.setPreferredSize(new java.awt.Dimension(97, 25));

				pbSelectAll.setMinimumSize(new java.awt.Dimension(97, 25));

				pbSelectAll.setEnabled(false);

			} catch (java.lang.Throwable e) {

				handleException(e);

			}

		}

		return pbSelectAll;

	}

	private final javax.swing.JButton getpbAction() {

		// Created with no text, action command or listener; the field is protected, so a subclass
		// can supply them.
		if (pbAction == null) {

			try {

				pbAction = new javax.swing.JButton();

				pbAction.setName("pbAction");

				pbAction.setPreferredSize(new java.awt.Dimension(97, 25));

				pbAction.setMinimumSize(new java.awt.Dimension(97, 25));

				pbAction.setEnabled(false);

			} catch (java.lang.Throwable e) {

				handleException(e);

			}

		}

		return pbAction;

	}

	/**
	 * Gets the table shown in the scroll pane.
	 */
	private final JTable getScrollPaneTable()

	{

		if (sptImportTable == null)

		{

			try

			{

				sptImportTable = new javax.swing.JTable();

				sptImportTable.setName("ScrollPaneTable");

				// sptImportTable is already set, so if getJScrollPane1 builds the pane now and
				// asks for the table, it gets this same table back and shows its header as the
				// pane's column header.
				getJScrollPane1().setColumnHeaderView(sptImportTable.getTableHeader());

				sptImportTable.setBounds(0, 0, 200, 200);

			} catch (java.lang.Throwable e)

			{

				handleException(e);

			}

		}

		return sptImportTable;

	}

	/**
	 * Sets the panel type (true: import, false: export).
	 */
	protected void setPanelType(boolean b) {

		// Call before setLayout builds the page: the prompt and help topic read this flag only
		// then, while the dialog title, warning and file creation read it on every use.
		bPanelType = b;

	}

	protected boolean getPanelType() {

		return bPanelType;

	}

	/*
	 * <-----4.Handle the exception during creating the object --->
	 */

	private final void handleException(Throwable e) {

	}

	/*
	 * <-----6.Process request failed -->
	 */

	public void dbRequestFailed(int nRequestReference) {

	}

	/*
	 * <-----5.set Layout of the window---->
	 */

	public boolean setLayout() {

		// If the base layout fails, stop before building the page or registering help.
		if (!super.setLayout())

		{

			return false;

		}

		// Only the first call constructs the components; later calls return the existing page.
		paContentPage = getContentPage();

		// The help topic follows the panel type at the time of layout.
		if (bPanelType) {
			containingFrame.getHelpContext().addHelp(getHelpButtonComponent(), "ImportExport.PanelImport");
		} else {
			containingFrame.getHelpContext().addHelp(getHelpButtonComponent(), "ImportExport.PanelExport");
		}

		return true;

	}

	/*
	 * <-----6.Process request succeed -->
	 */

	public void haveDbResults(DbAccessResultBean croResults) {

	}

	/**
	 * @return always true; the file is accepted as given.
	 */
	/*
	 * <-----7. The file browser picker dialog box -->
	 */
	public boolean validateFile(Object o, String startDir, String fileName) {

		if (TWGRas.isTraceEnabled(4294967296L)) {

			TWGRas.debug(4294967296L, "ImportExportMainPanel.validateFile() "
					+ "directoryName=" + startDir);

			TWGRas.debug(4294967296L, "ImportExportMainPanel.validateFile() "
					+ "filename=" + fileName);

		}

		// The path is startDir, the platform separator, then fileName; for example /data with
		// out.txt gives /data/out.txt.
		File ft = new File(startDir + File.separator + fileName);

		try {

			// when exporting, create the file with the user specified name
			// if the file doesn't exist
			if (!ft.exists() && !bPanelType) {

				// createNewFile makes an empty file; a failure goes to handleException and the
				// selection is still accepted.
				ft.createNewFile();

			}

		} catch (IOException e1) {

			handleException(e1);

		}

		// The selection is always accepted
		return true;

	}

	/**
	 * ImportExportMainPanel constructor comment.
	 */
	public ImportExportMainPanel() {

		// initFields clears importBundle, so the bundle has to be loaded after it and before
		// anything builds labels.
		initFields();

		// The cast requires the bundle class found under this name to be an ImpexpNLS; otherwise a
		// ClassCastException ends construction.
		importBundle = ((ImpexpNLS)ResourceBundle.getBundle("com.ibm.rdm.tools.impexp.nls.ImpexpNLS"));

		// The numbered header tables are refilled on every construction.
		InitHeader(); // initialize here

	}

	/**
	 * ImportExportMainPanel InitHeader(). Initialize the header
	 */

	public void InitHeader()

	{

		// Cleared right before the test, so the block below runs on every call; the static flag
		// ends true only after a call completes.
		bInitialized = false;

		if (bInitialized == false)

		{

			// Each block expands a base header table of N rows for K device instances: row
			// idx*N+Idx gets base row Idx with "." and idx appended to both columns. For example,
			// with N = 3, instance 2 and base row 1, the entry lands in row 7 as name.2. Each
			// target needs at least K*N rows of two entries, or an ArrayIndexOutOfBoundsException
			// stops the method before bInitialized is set.
			int RDMHeaderIdx = 0;

			// NICHeader
			for (int idx = 0; idx < 8; idx++) {

				// K is 8 here, so NIC names get suffixes .0 to .7.
				for (int Idx = 0; Idx < ImportExportConst.NICHeader.length; Idx++) {

					RDMHeaderIdx = idx * ImportExportConst.NICHeader.length + Idx;

					RDMNICHeader[RDMHeaderIdx][0] = NICHeader[Idx][0] + "." + idx;

					RDMNICHeader[RDMHeaderIdx][1] = NICHeader[Idx][1] + "." + idx;

				}

			}

			// BiosHeader
			for (int idx = 0; idx < 5; idx++) {

				// Five BIOS instances, suffixes .0 to .4.
				for (int Idx = 0; Idx < ImportExportConst.BiosHeader.length; Idx++) {

					RDMHeaderIdx = idx * ImportExportConst.BiosHeader.length + Idx;

					RDMBiosHeader[RDMHeaderIdx][0] = BiosHeader[Idx][0] + "." + idx;

					RDMBiosHeader[RDMHeaderIdx][1] = BiosHeader[Idx][1] + "." + idx;

				}

			}

			// FirmwareHeader
			for (int idx = 0; idx < 8; idx++) {

				for (int Idx = 0; Idx < ImportExportConst.FirmwareHeader.length; Idx++) {

					RDMHeaderIdx = idx * ImportExportConst.FirmwareHeader.length + Idx;

					RDMFirmwareHeader[RDMHeaderIdx][0] = FirmwareHeader[Idx][0] + "." + idx;

					RDMFirmwareHeader[RDMHeaderIdx][1] = FirmwareHeader[Idx][1] + "." + idx;

				}

			}

			// CPUHeader
			for (int idx = 0; idx < 32; idx++) {

				// 32 CPU instances, so RDMCPUHeader needs 32 times CPUHeader.length rows.
				for (int Idx = 0; Idx < ImportExportConst.CPUHeader.length; Idx++) {

					RDMHeaderIdx = idx * ImportExportConst.CPUHeader.length + Idx;

					RDMCPUHeader[RDMHeaderIdx][0] = CPUHeader[Idx][0] + "." + idx;

					RDMCPUHeader[RDMHeaderIdx][1] = CPUHeader[Idx][1] + "." + idx;

				}

			}

			// StorageHeader
			for (int idx = 0; idx < 32; idx++) {

				for (int Idx = 0; Idx < ImportExportConst.StorageHeader.length; Idx++) {

					RDMHeaderIdx = idx * ImportExportConst.StorageHeader.length + Idx;

					RDMStorageHeader[RDMHeaderIdx][0] = StorageHeader[Idx][0] + "." + idx;

					RDMStorageHeader[RDMHeaderIdx][1] = StorageHeader[Idx][1] + "." + idx;

				}

			}

			// PCIHeader
			for (int idx = 0; idx < 16; idx++) {

				for (int Idx = 0; Idx < ImportExportConst.PCIHeader.length; Idx++) {

					RDMHeaderIdx = idx * ImportExportConst.PCIHeader.length + Idx;

					RDMPCIHeader[RDMHeaderIdx][0] = PCIHeader[Idx][0] + "." + idx;

					RDMPCIHeader[RDMHeaderIdx][1] = PCIHeader[Idx][1] + "." + idx;

				}

			}

			// NetHeader
			for (int idx = 0; idx < 8; idx++) {

				for (int Idx = 0; Idx < ImportExportConst.NetHeader.length; Idx++) {

					RDMHeaderIdx = idx * ImportExportConst.NetHeader.length + Idx;

					RDMNetHeader[RDMHeaderIdx][0] = NetHeader[Idx][0] + "." + idx;

					RDMNetHeader[RDMHeaderIdx][1] = NetHeader[Idx][1] + "." + idx;

				}

			}

			// RaidCtrlHeader
			for (int idx = 0; idx < 5; idx++) {

				for (int Idx = 0; Idx < ImportExportConst.RaidCtrlHeader.length; Idx++) {

					RDMHeaderIdx = idx * ImportExportConst.RaidCtrlHeader.length + Idx;

					RDMRaidCtrlHeader[RDMHeaderIdx][0] = RaidCtrlHeader[Idx][0] + "." + idx;

					RDMRaidCtrlHeader[RDMHeaderIdx][1] = RaidCtrlHeader[Idx][1] + "." + idx;

				}

			}

			// RaidDiskHeader
			for (int idx = 0; idx < 32; idx++) {

				for (int Idx = 0; Idx < ImportExportConst.RaidDiskHeader.length; Idx++) {

					RDMHeaderIdx = idx * ImportExportConst.RaidDiskHeader.length + Idx;

					RDMRaidDiskHeader[RDMHeaderIdx][0] = RaidDiskHeader[Idx][0] + "." + idx;

					RDMRaidDiskHeader[RDMHeaderIdx][1] = RaidDiskHeader[Idx][1] + "." + idx;

				}

			}

			// RaidLogicalDriveHeader
			for (int idx = 0; idx < 32; idx++) {

				for (int Idx = 0; Idx < ImportExportConst.RaidLogicalDriveHeader.length; Idx++) {

					RDMHeaderIdx = idx * ImportExportConst.RaidLogicalDriveHeader.length + Idx;

					RDMRaidLogicalDriveHeader[RDMHeaderIdx][0] = RaidLogicalDriveHeader[Idx][0]
							+ "." + idx;

					RDMRaidLogicalDriveHeader[RDMHeaderIdx][1] = RaidLogicalDriveHeader[Idx][1]
							+ "." + idx;

				}

			}

			// UmsUserHeader
			for (int idx = 0; idx < 1; idx++) {

				// With a single instance, the row index equals Idx and every name ends in .0.
				for (int Idx = 0; Idx < ImportExportConst.UmsUserHeader.length; Idx++) {

					RDMHeaderIdx = idx * ImportExportConst.UmsUserHeader.length + Idx;

					RDMUmsUserHeader[RDMHeaderIdx][0] = UmsUserHeader[Idx][0] + "." + idx;

					RDMUmsUserHeader[RDMHeaderIdx][1] = UmsUserHeader[Idx][1] + "." + idx;

				}

			}

			// UmsPersonHeader
			for (int idx = 0; idx < 1; idx++) {

				for (int Idx = 0; Idx < ImportExportConst.UmsPersonHeader.length; Idx++) {

					RDMHeaderIdx = idx * ImportExportConst.UmsPersonHeader.length + Idx;

					RDMUmsPersonHeader[RDMHeaderIdx][0] = UmsPersonHeader[Idx][0] + "." + idx;

					RDMUmsPersonHeader[RDMHeaderIdx][1] = UmsPersonHeader[Idx][1] + "." + idx;

				}

			}

			// InfoHeader
			for (int idx = 0; idx < 20; idx++) {

				for (int Idx = 0; Idx < ImportExportConst.InfoHeader.length; Idx++) {

					RDMHeaderIdx = idx * ImportExportConst.InfoHeader.length + Idx;

					RDMInfoHeader[RDMHeaderIdx][0] = InfoHeader[Idx][0] + "." + idx;

					RDMInfoHeader[RDMHeaderIdx][1] = InfoHeader[Idx][1] + "." + idx;

				}

			}

			// FibreHeader
			for (int idx = 0; idx < 17; idx++) {

				// The source is FibreAdapterHeader, filling RDMFibreHeader for 17 instances, .0 to
				// .16.
				for (int Idx = 0; Idx < ImportExportConst.FibreAdapterHeader.length; Idx++) {

					RDMHeaderIdx = idx * ImportExportConst.FibreAdapterHeader.length + Idx;

					RDMFibreHeader[RDMHeaderIdx][0] = FibreAdapterHeader[Idx][0] + "." + idx;

					RDMFibreHeader[RDMHeaderIdx][1] = FibreAdapterHeader[Idx][1] + "." + idx;

				}

			}

			// Reached only after every table is filled without an exception.
			bInitialized = true;

		}

	}

	private final void initFields()

	{

		// Defaults to import mode until setPanelType changes it.
		bPanelType = true;

		rowCount = 0;

		// Null here; the constructor loads the bundle right after this method returns.
		importBundle = null;

		// Nulling each component makes its lazy getter build it on first use.
		pbDeselectAll = null;

		pbSelectAll = null;

		pbAction = null;

		pbBrowse = null;

		lbFilePrompt = null;

		paContentPage = null;

		spImportList = null;

		sptImportTable = null;

		tfFileName = null;

		sn = null;

		importTableModel = null;

	}

}
