/*
 * Builds and drives a Swing panel that lets the user tick exportable tasks in a sortable,
 * template-filtered table, name an export and pick a destination, and then start the export. The
 * constructor loads tasks and template titles through RDMDataManager, fills the shared row-item
 * list and the two template maps, and then builds the widgets in a fixed order. OK calls
 * startExport, which validates the name and path, fills imexDataHolder, opens a progress dialog
 * and registers a uniquely named ExportTaskProgressReceiver before sending the start command.
 * Server commands, or local copy callbacks through ConsoleCopyProgressThread, then update
 * progress, report errors and duplicates, and finish or cancel the export.
 */
package com.ibm.rdm.tools.taskimex;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.RdmUtilForLinux;
import com.ibm.rdm.base.CopyObserver;
import com.ibm.rdm.base.SimpleProgressDlg;
import com.ibm.rdm.template.base.RDMConstants;
import com.ibm.rdm.template.base.RDMDataManager;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.base.TemplateUtilImplementor;
import com.ibm.rdm.template.datacommon.RdmTaskInfo;
import com.ibm.rdm.template.taskcommon.CellRendererColumnSortTable;
import com.ibm.rdm.template.taskcommon.CheckBoxRendererFiltered;
import com.ibm.rdm.template.taskcommon.CheckBoxTable;
import com.ibm.rdm.template.taskcommon.CheckBoxTableControl;
import com.ibm.rdm.template.taskcommon.ColumnHeaderClicks;
import com.ibm.rdm.template.taskcommon.ColumnSorted;
import com.ibm.rdm.template.taskcommon.TableRowItemInfo;
import com.ibm.rdm.tim.FileListBuilder;
import com.ibm.rdm.tools.taskimex.nls.TaskimexNLS;
import com.tivoli.twg.console.TWGConsoleColor;
import com.tivoli.twg.guilibs.TWGDirectoryChooser;
import com.tivoli.twg.guilibs.WindowAttributes;
import com.tivoli.twg.libs.BadServiceNodeImplException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;
import com.tivoli.twg.log.TWGRas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

/**
 * Export-tasks page shown inside a TemplateManager frame; most of its state (row items, template
 * maps, sort settings, console flags) is shared between the table handlers, the button handlers
 * and the progress receivers.
 */
public class PanelExportTasks extends PanelExportImportBase implements
		RDMConstants {

    public static final String prefix = "ibm|rdm|";

    /**
     * Column count for the task table (name, template type, description); it sizes the
     * CheckBoxTable and drives the header loop in createCheckBoxTable.
     */
    private static int NUM_OF_TABLE_COLUMNS = 3;
    
    /**
     * Table whose model rows are rebuilt from arrlTableRowItemInfoObjects on every filter change,
     * select-all or select-none.
     */
    protected CheckBoxTable tbCheckBoxTable;
	/**
	 * Holds the most recently created row item; createArrayList overwrites it once per task.
	 */
	protected TableRowItemInfo tableRowItemInfoObject;

	/**
	 * The order matters: initComponents creates every widget the later steps touch, and the row
	 * list must be stored before createCheckBoxTable, which reads the field as well as its
	 * argument. setAllItemsUnchecked runs last so that every row item starts unchecked and pbOK
	 * stays disabled until toggleButtonState finds a name, a path and a checked row.
	 */
	private final void initPage() {
		initComponents();
		tfExportPath.setEditable(true);
		pbOK.setEnabled(false);
		sizeCancelButton();
		// createCheckBoxTable passes the field itself to the column renderer and sets table rows
		// on it, so the field must be assigned first.
		setArrlTableRowItemInfoObjects(createArrayList());
		createCheckBoxTable(getArrlTableRowItemInfoObjects());
		loadTemplateComboBox();
		setupText();
		setMnemonicsAndAccelerators();
		setFonts();
		setColors();
		containingFrame.getHelpContext().addHelp(pbHelp,
				"ImportExport.PanelExportTasks");
		// Every typed space and every mouse click on the table re-derives bTaskSelected from the
		// checkbox controls, which keeps pbOK in step with the table.
		tableKeyAdapter = new TableKeyAdapter(this);
		tableMouseAdapter = new TableMouseAdapter(this);
		tbCheckBoxTable.addKeyListener(tableKeyAdapter);
		tbCheckBoxTable.addMouseListener(tableMouseAdapter);
		addListenerToTextFields();
		addWindowListener();
		setAllItemsUnchecked();		
	}

	/**
	 * Clears only the checked flag of each row item; the table row index each item holds is left
	 * unchanged.
	 */
	private final void setAllItemsUnchecked() {

		for (int i = 0; i < arrlTableRowItemInfoObjects.size(); i++) {
			((TableRowItemInfo) (arrlTableRowItemInfoObjects.get(i)))
					.setChecked(false);
		}

	}


	/**
	 * pbCancel gets no size in initComponents, so this gives it the same 87x25 size that pbOK and
	 * pbHelp receive there.
	 */
	private final void sizeCancelButton() {
		pbCancel.setPreferredSize(new Dimension(87, 25));
		pbCancel.setMaximumSize(new Dimension(87, 25));
		pbCancel.setMinimumSize(new Dimension(87, 25));
	}

	/**
	 * Converts each RdmTaskInfo in arrlTasks into a TableRowItemInfo carrying the task id,
	 * template id, template title, name, description and the task's selected flag. The title comes
	 * from a linear search of arrlTemplateUtilObjs for a matching template id, and each template
	 * id seen is also recorded in hmTemplIdToName.
	 */
	private final ArrayList createArrayList() {
		RdmTaskInfo rdmTaskInfo = null;
		TemplateUtilImplementor tuiTemplateUtilImplObj = null;
		int iTaskId = 0;
		int iTemplateId = 0;
		String sType = "";
		String sTaskName = "";
		String sTaskDescription = "";
		ArrayList arrlTableData = new ArrayList();
		for (Iterator iter = arrlTasks.iterator(); iter.hasNext();) {
			rdmTaskInfo = (RdmTaskInfo) iter.next();
			iTemplateId = rdmTaskInfo.getTemplateId();
			// Get the template title for display
			if ((arrlTemplateUtilObjs.size() == 0)
					|| (arrlTemplateUtilObjs == null))
				; // Try to keep going despite the lack of template information.
			else {
				for (Iterator iterTemplatesObjs = arrlTemplateUtilObjs
						.iterator(); iterTemplatesObjs.hasNext();) {
					tuiTemplateUtilImplObj = (TemplateUtilImplementor) iterTemplatesObjs
							.next();
					// The first template object whose id matches supplies the title; the break
					// stops the search there.
					if (tuiTemplateUtilImplObj.getTemplateId() == iTemplateId) {
						sType = tuiTemplateUtilImplObj.getResourceBundle()
								.getMessage("TemplateTitle");
						break;
					}
				}
			}
			sTaskName = rdmTaskInfo.getTaskName();
			sTaskDescription = rdmTaskInfo.getTaskDescription();
			// The task id stored in the row item is the toid narrowed to int.
			iTaskId = (int) rdmTaskInfo.getToid();
			boolean bChecked = rdmTaskInfo.isTaskSelected();
			tableRowItemInfoObject = new TableRowItemInfo(iTaskId, iTemplateId,
					sType, sTaskName, sTaskDescription, bChecked);
			arrlTableData.add(tableRowItemInfoObject);
			// Map the template id to its title for cross template selection.
			Integer iTemplateKey = new Integer(iTemplateId);
			// Repeated tasks of one template simply overwrite the same key with the same title.
			hmTemplIdToName.put(iTemplateKey, sType);
		}
		return arrlTableData;
	}

	private final void setArrlTableRowItemInfoObjects(ArrayList al) {
		arrlTableRowItemInfoObjects = al;
	}

    /**
     * Builds the task table from the row items in al: one header button per column, a filtered
     * checkbox renderer for column 0, one model row per item, and an initial ascending sort on
     * column 0. Each item's table row is set to its model index so that later sorts and key
     * handling can find the item that is shown in a given row.
     */
    protected void createCheckBoxTable(ArrayList al) {

        ArrayList<JButton> columnHeaders = new ArrayList<JButton>();
		
		String[] saColumnNames = {
				nlsBundle.getMessage("CN_TASK_NAME"),
				nlsBundle.getMessage("CN_TEMPLATE_TYPE"),
				nlsBundle.getMessage("CN_TASK_DESCRIPTION") };
		

        // The table is created from the item list and the column count, and its model is emptied
        // of its base row further down before the real rows are added.
        tbCheckBoxTable = new CheckBoxTable(al, NUM_OF_TABLE_COLUMNS);
		
		// Keeps the custom header renderers and header buttons in place when sortTableRows calls
		// fireTableStructureChanged; with automatic column creation those columns would be rebuilt
		// from the model and the headers lost.
		tbCheckBoxTable.setAutoCreateColumnsFromModel(false);

		// Header clicks are routed back into this panel's sortTableRows through the
		// MyColumnHeaderClicks forwarder.
		MyColumnHeaderClicks myColumnHeaderClicks = new MyColumnHeaderClicks(this);
		tbCheckBoxTable.getTableHeader().addMouseListener(myColumnHeaderClicks);
		
		for (int i = 0; i < NUM_OF_TABLE_COLUMNS; i++) {
		    ImageIcon ii;
            // Column 0 gets the ascending icon because the table is first sorted on column 0
            // ascending at the end of this method; the other columns show the unsorted icon.
            if (i == 0) {
                ii = new ImageIcon("/com/ibm/rdm/template/base/Ascending.jpg");
                // Place a button with the column name and the ascending icon
                columnHeaders.add(i, new JButton(saColumnNames[0], ii));
            } else {
                ii = new ImageIcon("/com/ibm/rdm/template/base/UnsortedBlank.jpg");
                columnHeaders.add(i, new JButton(saColumnNames[i], ii));
            }
		    columnHeaders.get(i).setPreferredSize(new Dimension(87,20));
		    columnHeaders.get(i).setVerticalTextPosition(SwingConstants.CENTER);
		    columnHeaders.get(i).setHorizontalTextPosition(SwingConstants.LEFT);
		    // The header value is a JButton, so each column uses CellRendererColumnSortTable to
		    // draw it instead of the default text header.
		    tbCheckBoxTable.getColumnModel().getColumn(i).setHeaderRenderer(new CellRendererColumnSortTable());
	        tbCheckBoxTable.getColumnModel().getColumn(i).setHeaderValue(columnHeaders.get(i));

		}
				
        tbCheckBoxTable.getTableHeader().revalidate();
		
		CheckBoxRendererFiltered cbrf = new CheckBoxRendererFiltered(
				arrlTableRowItemInfoObjects);
		tbCheckBoxTable.getColumnModel().getColumn(0).setCellRenderer(cbrf);
		tmTableModel = tbCheckBoxTable.getTableModel();
		// Clear template model of base row
		tmTableModel.removeRow(0);

		// Row i of the model is built from item i, and setTableRow(i) records that index on the
		// item taken from the field; when called from initPage, al and the field are the same
		// list.
		for (int i = 0; i < al.size(); i++) {
			TableRowItemInfo taskRowItem = (TableRowItemInfo) arrlTableRowItemInfoObjects
					.get(i);
			String sName = ((TableRowItemInfo)al.get(i)).getName();
			boolean bChecked = ((TableRowItemInfo)al.get(i)).getChecked();
			CheckBoxTableControl cbItem = new CheckBoxTableControl(
					sName, bChecked);
			String sValue = ((TableRowItemInfo)al.get(i)).getValue();
			String sDescription = ((TableRowItemInfo)al.get(i))
					.getDescription();

			// Column 0 holds a CheckBoxTableControl (name plus checked state); columns 1 and 2
			// hold the template title and the description.
			tmTableModel.addRow(new Object[] { cbItem, sValue,
					sDescription});
			taskRowItem.setTableRow(i);
		}

		spTableScrollPane = new JScrollPane(tbCheckBoxTable);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		paTable.add(spTableScrollPane, gridBagConstraints);
		// Single selection is what TableKeyAdapter relies on when it maps the selected row back to
		// one item.
		tbCheckBoxTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Enables the space-key handling in TableKeyAdapter, which ignores keys until the table
		// exists.
		bTableLoaded = true;
		// Sorting here also sets iSortColumn to 0 and bSortAscending to true, which
		// reloadTaskTable reuses on every later rebuild.
		sortTableRows((DefaultTableModel)tbCheckBoxTable.getModel(),0,true);		
		paTable.validate();
	}

	/**
	 * Fills the template filter: a first "all" entry mapped to id 0, followed by every title
	 * collected in arrlAllTemplates by createNameToIdAndIdToNameMapping.
	 */
	private final void loadTemplateComboBox() {
		String sEntryName = nlsBundle.getMessage("CB_TEMPLATE_ALL");
		// Template id 0 stands for all templates
		hmTemplNameToId.put(sEntryName, new Integer(0));
		// Adding the first item to an empty JComboBox makes it the selection and fires an action
		// event; bTemplateComboBoxLoaded is still false at that point, so
		// cbTemplateSelectionActionPerformed does not reload the table while the box is being
		// filled.
		cbTemplateSelection.addItem(sEntryName);
		String sTemplateTitle;
		// Load all of the template titles into the combo box.
		for (Iterator iTitles = arrlAllTemplates.iterator(); iTitles.hasNext();) {
			sTemplateTitle = (String) iTitles.next();
			cbTemplateSelection.addItem(sTemplateTitle);
		}
		bTemplateComboBoxLoaded = true;
	}

	/**
	 * Replaces the placeholder texts set in initComponents with localized messages, including the
	 * frame title.
	 */
	private final void setupText() {
		// Text setting block
		containingFrame.setTitle(nlsBundle
				.getMessage("TITLE_EXPORT_TASKS"));
		taDescription.setText(nlsBundle
				.getMessage("TA_EXPORT_TASKS"));
		lbTemplateSelection.setText(nlsBundle
				.getMessage("LB_TEMPLATE_SELECTION"));
		pbSelectAll.setText(nlsBundle
				.getMessage("PB_SELECT_ALL"));
		pbSelectNone.setText(nlsBundle
				.getMessage("PB_SELECT_NONE"));
		lbExportName.setText(nlsBundle
				.getMessage("LB_EXPORT_NAME"));
		lbExportPath.setText(nlsBundle
				.getMessage("LB_EXPORT_PATH"));
		pbBrowse.setText(nlsBundle
				.getMessage("PB_BROWSE"));
		pbOK.setText(nlsBundle.getMessage("PB_OK"));
		pbCancel.setText(nlsBundle
				.getMessage("PB_CANCEL"));
		pbHelp.setText(nlsBundle
				.getMessage("PB_HELP"));
	}

	/**
	 * Each mnemonic is the first character of its localized message; an empty message would make
	 * charAt(0) throw StringIndexOutOfBoundsException.
	 */
	private final void setMnemonicsAndAccelerators() {
		pbSelectAll.setMnemonic(nlsBundle
				.getMessage("PB_SELECT_ALL_HK").charAt(0));
		pbSelectNone.setMnemonic(nlsBundle
				.getMessage("PB_SELECT_NONE_HK").charAt(0));
		lbExportName.setDisplayedMnemonic(nlsBundle
				.getMessage("LB_EXPORT_NAME_HK").charAt(0));
		// The label and the field share one mnemonic: the label shows it and the field takes focus
		// on it.
		tfExportName.setFocusAccelerator(nlsBundle
				.getMessage("LB_EXPORT_NAME_HK").charAt(0));
		lbTemplateSelection.setDisplayedMnemonic(nlsBundle
				.getMessage("LB_TEMPLATE_SELECTION_HK").charAt(0));
		// Links the label to the combo box so that the label's mnemonic moves focus into the combo
		// box.
		lbTemplateSelection.setLabelFor(cbTemplateSelection);
		lbExportPath.setDisplayedMnemonic(nlsBundle
				.getMessage("LB_EXPORT_PATH_HK").charAt(0));
		tfExportPath.setFocusAccelerator(nlsBundle
				.getMessage("LB_EXPORT_PATH_HK").charAt(0));
		pbBrowse.setMnemonic(nlsBundle.getMessage("PB_BROWSE_HK")
				.charAt(0));
		pbOK.setMnemonic(nlsBundle.getMessage("PB_OK_HK").charAt(0));
		pbCancel.setMnemonic(nlsBundle.getMessage("PB_CANCEL_HK")
				.charAt(0));
		pbHelp
				.setMnemonic(nlsBundle.getMessage("PB_HELP_HK").charAt(0));
	}

	/**
	 * Bold only for the description text; every other label and button uses the plain 12-point
	 * dialog font.
	 */
	private final void setFonts() {
		Font fontBold = new Font("Dialog", Font.BOLD, 12);
		Font fontPlain = new Font("Dialog", Font.PLAIN, 12);
		taDescription.setFont(fontBold);
		lbTemplateSelection.setFont(fontPlain);
		pbSelectAll.setFont(fontPlain);
		pbSelectNone.setFont(fontPlain);
		lbExportName.setFont(fontPlain);
		lbExportPath.setFont(fontPlain);
		pbBrowse.setFont(fontPlain);
		pbOK.setFont(fontPlain);
		pbCancel.setFont(fontPlain);
		pbHelp.setFont(fontPlain);
	}

	/**
	 * Takes the main foreground, the table/panel background and the window background from the
	 * console's window attributes by index, and uses the console control colors for the buttons;
	 * the combo box background is fixed to white.
	 */
	private final void setColors() {
        WindowAttributes winAttrs = containingFrame.getTaskActivator().getMainConsole().getWindowAttributes();
		// No window attributes available, keep the default colors
		if (winAttrs == null)
			return;
		Color objMainBgColor;
		Color objMainFgColor;
		Color objTableBgColor;
		TWGConsoleColor twgBtnClr;
		TWGConsoleColor twgBtnTxtClr;
		// Get colors from the console window attributes
		objMainFgColor = (Color) winAttrs.getAppearanceColor(3);
		objTableBgColor = (Color) winAttrs.getAppearanceColor(2);
		objMainBgColor = (Color) winAttrs.getAppearanceColor(7);
		// Set appropriate fg and bg colors for UI elements.
		twgBtnClr = TWGConsoleColor.getControlColor();
		twgBtnTxtClr = TWGConsoleColor.getControlTextColor();
		setBackground(objMainBgColor); // Sets overall window background
		paHolder.setBackground(objTableBgColor); // Sets UI tasks area
										// background
		taDescription.setBackground(objTableBgColor);
		taDescription.setForeground(objMainFgColor);
		lbTemplateSelection.setBackground(objTableBgColor);
		lbTemplateSelection.setForeground(objMainFgColor);
		cbTemplateSelection.setBackground(Color.white);
		cbTemplateSelection.setForeground(twgBtnTxtClr);
		pbSelectAll.setBackground(twgBtnClr);
		pbSelectAll.setForeground(twgBtnTxtClr);
		pbSelectNone.setBackground(twgBtnClr);
		pbSelectNone.setForeground(twgBtnTxtClr);
		lbExportName.setBackground(objTableBgColor);
		lbExportName.setForeground(objMainFgColor);
		tfExportName.setForeground(objMainFgColor);
		lbExportPath.setBackground(objTableBgColor);
		lbExportPath.setForeground(objMainFgColor);
		pbBrowse.setBackground(twgBtnClr);
		pbBrowse.setForeground(twgBtnTxtClr);
		pbOK.setBackground(twgBtnClr);
		pbOK.setForeground(twgBtnTxtClr);
		pbCancel.setBackground(twgBtnClr);
		pbCancel.setForeground(twgBtnTxtClr);
		pbHelp.setBackground(twgBtnClr);
		pbHelp.setForeground(twgBtnTxtClr);
	}

	/**
	 * docListener is built in initFields, so that method must run before this one.
	 */
	private final void addListenerToTextFields() {
		// Add onto each of the text fields an event so that the ok
		// button will be enabled when there is text in both.
		tfExportName.getDocument().addDocumentListener(docListener);
		tfExportPath.getDocument().addDocumentListener(docListener);
	}

	/**
	 * Loads the template objects first because createNameToIdAndIdToNameMapping searches
	 * arrlTemplateUtilObjs for titles. It then fetches the tasks, excluding built-in non-editable
	 * ones, builds the template maps from that raw list, names the entries through
	 * ImportExportUtil, and keeps only entries that are not templates.
	 */
	private final void getAllRdmTasks() {
		arrlTemplateUtilObjs = rdmDataManager.getAllTemplateUtilObjFromDb();
		RdmTaskInfo taskInfo = null;
		ArrayList arrlDatabaseLst = new ArrayList();
		int iTemplateID = 0;
		arrlDatabaseLst = (ArrayList) rdmDataManager
				.getAllRdmTasksFromDatabaseExcludingBuiltInNoEdit();
		createNameToIdAndIdToNameMapping(arrlDatabaseLst);
		ImportExportUtil ceimpi = new ImportExportUtil();
		arrlTasks  = ceimpi
				.setNamesOfTasksOrTemplates(arrlDatabaseLst,false);
		// Keep only the tasks, not the templates
		ArrayList arrlTaskInfosCopyTemp = new ArrayList();
		for (Iterator iter = arrlTasks.iterator(); iter.hasNext();) {
			taskInfo = (RdmTaskInfo) iter.next();
			iTemplateID = taskInfo.getTemplateId();
			if (!taskInfo.isTemplate()) {
				arrlTaskInfosCopyTemp.add(taskInfo);
			}
		}
		// The list returned by setNamesOfTasksOrTemplates is cleared and refilled in place with
		// the non-template entries, so arrlTasks keeps the same list object.
		arrlTasks.clear();
		arrlTasks.addAll(arrlTaskInfosCopyTemp);
	}

	/**
	 * @param arrlTasks the tasks whose templates are mapped
	 */
	private final void createNameToIdAndIdToNameMapping(ArrayList arrlTasks) {
		String sTemplateTitle = "";
		int currentTemplateId = 0;
		Integer iTemplateKey = new Integer(0);
		for (Iterator temp = arrlTasks.iterator(); temp.hasNext();) {
			RdmTaskInfo taskInfo = (RdmTaskInfo) temp.next();
			int taskTemplateId = taskInfo.getTemplateId();
			if (taskTemplateId != currentTemplateId) {
				// Do not include unknown templates.
				if (taskTemplateId != 4) {
					currentTemplateId = taskTemplateId;
					for (Iterator iterTemplatesObjs = arrlTemplateUtilObjs
							.iterator(); iterTemplatesObjs.hasNext();) {
						TemplateUtilImplementor tuiTemplateUtilImplObj = (TemplateUtilImplementor) iterTemplatesObjs
								.next();
						if (tuiTemplateUtilImplObj.getTemplateId() == currentTemplateId) {
							sTemplateTitle = tuiTemplateUtilImplObj
									.getResourceBundle().getMessage(
											"TemplateTitle");
							iTemplateKey = new Integer(currentTemplateId);
							hmTemplNameToId.put(sTemplateTitle, iTemplateKey);
							hmTemplIdToName.put(iTemplateKey, sTemplateTitle);
							// Add the template to the list of templates to be
							// put in the
							// combo box for selecting templates for viewing.
							arrlAllTemplates.add(sTemplateTitle);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Runs when OK is pressed. It collects every RdmTaskInfo whose name matches a checked row
	 * item, validates the export name, and, when either path-validation flag is set, checks the
	 * destination. It then fills imexDataHolder, shows the progress dialog, creates and registers
	 * a feedback service node, and sends the start command; each failed check shows a message and
	 * returns before any state is changed.
	 */
	public void startExport() {
		ArrayList arrlExportList = new ArrayList();
		TableRowItemInfo taskRowItem = null;
		int iTaskRowCount = getArrlTableRowItemInfoObjects().size();
		for (int i = 0; i < iTaskRowCount; i++) {
			taskRowItem = (TableRowItemInfo) (getArrlTableRowItemInfoObjects().get(i));
			if (taskRowItem.getChecked()) {
				String taskName = taskRowItem.getName();
				for (Iterator it = arrlTasks .iterator(); it.hasNext();) {
					RdmTaskInfo taskInfo = (RdmTaskInfo)it.next();
					// Matching is by task name, so one checked row exports every task in arrlTasks
					// that has that name.
					if (taskName.equals(taskInfo.getTaskName())) {
						arrlExportList.add(taskInfo);
					}
				}
			}
		}
		// If nothing matched, all tasks are exported.
		ArrayList arrlTasksToExport = arrlTasks;
		if (arrlExportList.size() != 0) {
			arrlTasksToExport = arrlExportList;
		}
		validator = new ImportExportValidator();
		// The export name is always validated, whatever the console flags say.
		boolean bValid = validator.validateMSFileName(tfExportName.getText());
		if (!bValid) {
			RdmDebug.debug("Validate export name " + tfExportName.getText());
			JOptionPane.showMessageDialog(containingFrame,nlsBundle.getMessage("ErrorInvalidExportnameMsg"));
			return;
		}
		String sExportName = tfExportName.getText();
		String sExportPath = tfExportPath.getText();
		// Both flags start true in initFields; pbBrowseActionPerformed clears them when the chosen
		// directory comes from source location 1, which skips every path check below.
		if (bRemoteConsole || bValidateLocalPath) {
			RdmDebug.debug("In remote console check.");
			// Do not allow export to the root of a floppy drive
			if (RdmUtil.isFloppyDisk(sExportPath)) {
				JOptionPane.showMessageDialog(containingFrame,
						nlsBundle.getMessage("RDMIE042E"),nlsBundle
								.getMessage("ErrorTitle"),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			boolean bPathIsValid = validator.doesPathExist(sExportPath);
			if (!bPathIsValid) {
				RdmDebug.debug("Export path does not exist, therefore no need to check for final export directory since that is export path\\export name.");
				JOptionPane.showMessageDialog(containingFrame,nlsBundle.getMessage("PathNotExist"),nlsBundle
						.getMessage("ErrorTitle"),
								JOptionPane.ERROR_MESSAGE);
				return;
			}
			RdmDebug.debug("Local path exists.");
			boolean bIsWindowsLocalPath = false;
			// Any path that RdmUtilForLinux does not recognise as a Linux path is handled as a
			// local Windows path.
			boolean bIsLinuxPath = RdmUtilForLinux.isLinuxPath(sExportPath);
			if (!bIsLinuxPath) {
				RdmDebug.debug("Valid WINDOWS path - local.");
				bIsWindowsLocalPath = true;
			}
			if (bIsWindowsLocalPath) {
				// Handle a bare drive such as "E:"
				if (!validator.isAbsolutePath(sExportPath)) {
					// A bare drive such as "E:" is made usable by appending a separator and then
					// normalising it; any other relative Windows path is rejected as not existing.
					if (sExportPath.length() == 2
							&& sExportPath.charAt(1) == ':') {
						// If path given is "E:" then
						RdmDebug.debug("Not an absolute windows path, the length of the dir is 2, and second char is a colon.");
						sExportPath += File.separator;
						// correct it if made bad from the "E:"<existing
						// separator> + <separator>
						sExportPath = RdmUtilForLinux.correctFileSeparatorFromPath(sExportPath);
					} else {
						RdmDebug.debug("Not an absolute windows path, the length is NOT 2, and second char is NOT a colon.");
						JOptionPane.showMessageDialog(containingFrame,nlsBundle.getMessage("PathNotExist"),nlsBundle
								.getMessage("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
			}
			// Example: path "C:\exports" and name "set1" give "C:\exports\set1" when the separator
			// is a backslash; handleDirOverwrite later deletes this directory in the
			// remote-console case.
			sFinalExportDirectory = sExportPath + File.separator + sExportName;
			// Check if the destination file and directory combined already
			// exist. Popup dialog to ask if they overwrite.
			if (validator.doesPathExist(sFinalExportDirectory)) {
				RdmDebug.debug("Export path with export name is "
						+ sFinalExportDirectory);
				RdmDebug.debug(sFinalExportDirectory + " already exists.  Need to show msg box.");
				// After the duplicate dialog, the export stops and the buttons come back if the
				// panel was hidden or bChange is set; otherwise it carries on and exports into the
				// existing directory name.
				showDuplicateFileMsgBox(tfExportName,true);
				if (!isVisible() || bChange) {
					enableAllButtons();
					return;
				}
			}
		}
		imexDataHolder.addListOfRdmTaskInfos(arrlTasksToExport);
		imexDataHolder.setFileName(sExportName);
		imexDataHolder.setDestinationDir(sExportPath);
		imexDataHolder.setTaskExport(true);
		// The remote-console flag on the holder is only ever set to true here, never cleared.
		if (bRemoteConsole){
			imexDataHolder.setRemoteConsole(true);			
		}
		// Indicate that an export has started.
		bExportStarted = true;
		Point pt = containingFrame.getLocation();
		progressDlg = new SimpleProgressDlg(containingFrame,pt,nlsBundle
				.getMessage("ExportTaskProgress"),nlsBundle
				.getMessage("PrepareFileCopy"), nlsBundle
				.getMessage("ExportTaskProgressSuccessful"),
				GetWindowAttributes());
		// The dialog sits 30 pixels right of and below the frame's corner; cancel stays disabled
		// until a progress report of at least 1 percent enables it.
		progressDlg.setLocation(pt.x + 30, pt.y + 30);
		progressDlg.setCancelReceiver(this);
		progressDlg.disableCancel();
		progressDlg.show();
		// Help stays usable; the other buttons stay disabled until the export ends or the
		// duplicate check restores them.
		disableAllButtonsExclHelp();
		// Appending the current time in milliseconds gives each export its own service node name,
		// and the data holder carries that name so that replies can be addressed back to this
		// panel.
		sServiceNodeProgress = "ExportProgress"
				+ String.valueOf(System.currentTimeMillis());
		imexDataHolder.setServiceNodeForFeedback(sServiceNodeProgress);
		// Constructor failures are only logged; the receiver field then stays null and the check
		// below handles it.
		try {
			exportTaskProgressReceiver = new ExportTaskProgressReceiver(this, this,
					sServiceNodeProgress);
		} catch (BadServiceNodeImplException e) {
			RdmDebug.error(e.getMessage());
		} catch (ServiceNodeClosedException e) {
			RdmDebug.error(e.getMessage());
		} catch (ServiceNodeException e) {
			RdmDebug.error(e.getMessage());
		}
		// If the constructor threw, the receiver is still null here and is treated as a creation failure.
		if (exportTaskProgressReceiver == null || !exportTaskProgressReceiver.Create()) {
			RdmDebug.debug("problem creating Service Node "
					+ sServiceNodeProgress);
			JOptionPane.showMessageDialog(containingFrame,nlsBundle.getMessage("ServiceNodeCreationErr"),nlsBundle
					.getMessage("ErrorTitle"),JOptionPane.ERROR_MESSAGE);
			// On failure the progress dialog, the panel and its frame are all closed, so this
			// panel cannot be reused afterwards.
			progressDlg.setVisible(false);
			setVisible(false);
			((JFrame) this.getTopLevelAncestor()).dispose();
			return;
		}
		// The receiver is registered with the base class and also given this panel, so its command
		// handlers can update the progress dialog.
		setServiceNode(exportTaskProgressReceiver);
		exportTaskProgressReceiver.setExportTasksProgress(this);
		// When the base-class check returns true the frame is disposed, and the start command is
		// still sent after that.
		if (subclassVerfiyOnClose()){
			((JFrame) this.getTopLevelAncestor()).dispose();
		}
		sendCommandToServer(16731L,1);
	}

	/*
	 * Create the gui and set the content of the ui features. 
	 */
    private final void initComponents() {
        GridBagConstraints gridBagConstraints;

        paHolder = new JPanel();
        taDescription = new JTextArea();
        lbTemplateSelection = new JLabel();
        cbTemplateSelection = new JComboBox();
        pbSelectAll = new JButton();
        pbSelectNone = new JButton();
        lbExportName = new JLabel();
        tfExportName = new JTextField();
        lbExportPath = new JLabel();
        tfExportPath = new JTextField();
        pbBrowse = new JButton();
        paTable = new JPanel();
        pbOK = new JButton();
        pbCancel = new JButton();
        pbHelp = new JButton();

        setLayout(new GridBagLayout());

        setPreferredSize(new Dimension(590, 440));
        setMinimumSize(new Dimension(590, 440));
        setMaximumSize(new Dimension(0, 0));
        paHolder.setLayout(new GridBagLayout());

        paHolder.setBorder(new BevelBorder(BevelBorder.RAISED));
        taDescription.setWrapStyleWord(true);
        taDescription.setLineWrap(true);
        taDescription.setEditable(false);
        taDescription.setFont(new Font("Dialog", Font.PLAIN, 12));
        taDescription.setText("taDescription");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        paHolder.add(taDescription, gridBagConstraints);

        lbTemplateSelection.setText("lbTemplateSelection");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        paHolder.add(lbTemplateSelection, gridBagConstraints);

        cbTemplateSelection.setPreferredSize(new Dimension(200, 21));
        cbTemplateSelection.setMinimumSize(new Dimension(200, 21));
        cbTemplateSelection.setMaximumSize(new Dimension(0, 0));
        // The combo box listener fires during loadTemplateComboBox as well, which is why its
        // handler checks bTemplateComboBoxLoaded.
        cbTemplateSelection.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                cbTemplateSelectionActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // Only the combo box takes the spare width in row 2, which keeps both select buttons
        // against the right edge.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 10, 5, 0);
        paHolder.add(cbTemplateSelection, gridBagConstraints);

        pbSelectAll.setText("pbSelectAll");
        pbSelectAll.setPreferredSize(new Dimension(107, 25));
        pbSelectAll.setMaximumSize(new Dimension(107, 25));
        pbSelectAll.setMinimumSize(new Dimension(107, 25));
        pbSelectAll.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                pbSelectAllActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new Insets(5, 10, 5, 0);
        paHolder.add(pbSelectAll, gridBagConstraints);

        pbSelectNone.setText("pbSelectNone");
        pbSelectNone.setPreferredSize(new Dimension(107, 25));
        pbSelectNone.setMaximumSize(new Dimension(107, 25));
        pbSelectNone.setMinimumSize(new Dimension(107, 25));
        pbSelectNone.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                pbSelectNoneActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 10);
        paHolder.add(pbSelectNone, gridBagConstraints);

        lbExportName.setText("lbExportName");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        paHolder.add(lbExportName, gridBagConstraints);

        tfExportName.setPreferredSize(new Dimension(200, 21));
        tfExportName.setMaximumSize(new Dimension(200, 21));
        tfExportName.setMinimumSize(new Dimension(200, 21));
        tfExportName.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                tfExportNameActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 10, 0, 10);
        paHolder.add(tfExportName, gridBagConstraints);

        lbExportPath.setText("lbExportPath");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        paHolder.add(lbExportPath, gridBagConstraints);

        tfExportPath.setPreferredSize(new Dimension(200, 21));
        tfExportPath.setMaximumSize(new Dimension(200, 21));
        tfExportPath.setMinimumSize(new Dimension(200, 21));
        tfExportPath.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                tfExportPathActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 10, 10, 0);
        paHolder.add(tfExportPath, gridBagConstraints);

        pbBrowse.setText("pbBrowse");
        pbBrowse.setPreferredSize(new Dimension(107, 25));
        pbBrowse.setMaximumSize(new Dimension(107, 25));
        pbBrowse.setMinimumSize(new Dimension(107, 25));
        pbBrowse.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                pbBrowseActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 10, 10);
        paHolder.add(pbBrowse, gridBagConstraints);

        paTable.setLayout(new GridBagLayout());

        paTable.setBackground(new Color(255, 255, 255));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // weighty 1.0 gives the table panel all the spare vertical space in paHolder when the
        // window grows.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        paHolder.add(paTable, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        add(paHolder, gridBagConstraints);

        pbOK.setText("pbOK");
        pbOK.setPreferredSize(new Dimension(87, 25));
        pbOK.setMaximumSize(new Dimension(87, 25));
        pbOK.setMinimumSize(new Dimension(87, 25));
        pbOK.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                pbOKActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
        // weightx 1.0 on OK, together with the SOUTHEAST anchors, pushes OK, Cancel and Help to
        // the bottom-right corner.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 10, 0);
        add(pbOK, gridBagConstraints);

        pbCancel.setText("pbCancel");
        pbCancel.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                pbCancelActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
        gridBagConstraints.insets = new Insets(0, 5, 10, 0);
        add(pbCancel, gridBagConstraints);

        pbHelp.setText("pbHelp");
        pbHelp.setPreferredSize(new Dimension(87, 25));
        pbHelp.setMaximumSize(new Dimension(87, 25));
        pbHelp.setMinimumSize(new Dimension(87, 25));
        pbHelp.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                pbHelpActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
        gridBagConstraints.insets = new Insets(0, 5, 10, 10);
        add(pbHelp, gridBagConstraints);
    }

	/**
	 * Creates the data manager with the frame, loads the tasks, and returns false when no
	 * exportable task remains, which makes the constructor throw NoUIDataException.
	 */
	private final boolean preparePanelDataInfo() {
		// Get Template DataManager Interface before going on
		rdmDataManager = new RDMDataManager(containingFrame);
		getAllRdmTasks();
		boolean bReturnCode = true;
		if (arrlTasks == null || arrlTasks.size() <= 0) {
			bReturnCode = false; // Display message and leave
		}
		return bReturnCode;
	}

	private final ArrayList getArrlTableRowItemInfoObjects() {
		return arrlTableRowItemInfoObjects;
	}

	/**
	 * Sorts the model rows in place and then remaps each displayed item's table row. temp keeps
	 * the row order from before the sort, and refRows maps each row to its new index. Example:
	 * rows [B, A] with item B at row 0 and item A at row 1; after an ascending sort the data is
	 * [A, B], so item B (temp[0] = B) moves to row 1 and item A to row 0. Items marked as not
	 * displayed keep that mark.
	 */
	public void sortTableRows(DefaultTableModel myModel, int COLUMN_CLICKED,
			boolean bColumnoNameSortStatus) {
		iSortColumn = COLUMN_CLICKED;
		bSortAscending = bColumnoNameSortStatus;
		Vector data = myModel.getDataVector();
		Vector temp[] = new Vector[data.size()];
		data.toArray(temp);
		// The comparator is given the clicked column and the direction, and the model's data
		// vector is reordered directly without copying it.
		Collections.sort(data, new ColumnSorted(COLUMN_CLICKED, bColumnoNameSortStatus ));
		// Create a temporary Hashtable to store references
		Hashtable refRows = new Hashtable();
		for (int i = 0; i < data.size(); i++) {
			refRows.put(data.elementAt(i), new Integer(i));
		}
		// Loop through the AL and replace the table row number with value from the hash table.
		for (Iterator iter1 = arrlTableRowItemInfoObjects.iterator(); iter1
				.hasNext();) {
			TableRowItemInfo bucket = (TableRowItemInfo) iter1.next();
			// Do not add not displayed buckets back into the table row.
			if (bucket.getTableRow() == bucket.NOT_DISPLAYED_IN_TABLE)
				continue;
			bucket.setTableRow((Integer) refRows.get(temp[bucket.getTableRow()]));
		}
		// Because automatic column creation is off, the structure event redraws the rows while
		// keeping the custom header buttons and renderers.
		myModel.fireTableStructureChanged();
	}

	
    /**
     * Forwards header-click sorting to the panel's sortTableRows; it is static and holds the panel
     * explicitly.
     */
    private static class MyColumnHeaderClicks extends ColumnHeaderClicks {
		
		final PanelExportTasks panel;

		@Override
        public void sortTableRows(DefaultTableModel myModel, int COLUMN_CLICKED,
		        boolean bColumnoNameSortStatus) {
		    panel.sortTableRows(myModel, COLUMN_CLICKED, bColumnoNameSortStatus);
		}
		
		private MyColumnHeaderClicks(final PanelExportTasks panel) {
			this.panel = panel;
		}
	}
    
	/**
	 * @param cstrTypeName title of the template to show, or the "all" entry
	 * @param al the table row items
	 */
	private final void reloadTaskTable(String cstrTypeName, ArrayList al) {
		// Remove the old template rows
		for (int iRowCount = tbCheckBoxTable.getRowCount(); iRowCount > 0; iRowCount--) {
			tmTableModel.removeRow(iRowCount - 1);
		}
		// For all of the rows added we are going to name them in order. This
		// will be used to name and order the rows of the model. The check list
		// addresses the model and it has to be consistent.
		int iCheckListCount = 0;
		clearRowValues();
		Integer iTemplateKey = (Integer) hmTemplNameToId.get(cstrTypeName);
		// Should never be null but lets check it.
		if (iTemplateKey != null) {
			int iTemplateType = iTemplateKey.intValue();
			String sName = "";
			String sValue = "";
			String sDescription = "";
			boolean bChecked = false;
			CheckBoxTableControl cbItem;
			for (Iterator iTasks = al.iterator(); iTasks.hasNext();) {
				TableRowItemInfo taskRowItem = (TableRowItemInfo) iTasks.next();
				// Template id 0 stands for all templates
				if ((taskRowItem.getType() == iTemplateType)
						|| (iTemplateType == 0)) {
					sName = taskRowItem.getName();
					bChecked = taskRowItem.getChecked();
					cbItem = new CheckBoxTableControl(sName, bChecked);
					sValue = taskRowItem.getValue();
					sDescription = taskRowItem.getDescription();
					tmTableModel.addRow(new Object[] { cbItem, sValue,
							sDescription});
					// The counter only advances for rows that are added, so the row numbers stay
					// contiguous in the model.
					taskRowItem.setTableRow(iCheckListCount++);
				}
			}
		}
		// Resorting after the rebuild keeps the user's chosen column and direction across filter
		// changes and select-all or select-none.
		sortTableRows(tmTableModel,iSortColumn,bSortAscending);		
		paTable.validate();
	}

	private final void cbTemplateSelectionActionPerformed(ActionEvent evt) {
		// Do not do any processing if combo box is not fully loaded.
		if (!bTemplateComboBoxLoaded)
			return;
		// The title at the selected index is looked up in hmTemplNameToId by reloadTaskTable; the
		// "all" entry maps to 0.
		reloadTaskTable((String) cbTemplateSelection.getItemAt(cbTemplateSelection.getSelectedIndex()),
				getArrlTableRowItemInfoObjects());
	}

	/**
	 * Checks only the items currently shown in the table, so tasks hidden by the template filter
	 * keep their state, and then rebuilds the table so the checkbox controls show the new states.
	 */
	private final void pbSelectAllActionPerformed(ActionEvent evt) {
		TableRowItemInfo aTask;
		// Set everything that is displayed to checked
		ArrayList al = getArrlTableRowItemInfoObjects();
		for (int iOuter = 0; iOuter < al.size(); iOuter++) {
			aTask = (TableRowItemInfo) al.get(iOuter);
			if (aTask.getTableRow() != TableRowItemInfo.NOT_DISPLAYED_IN_TABLE) {
				aTask.setChecked(true);
			}
		}
		reloadTaskTable((String) cbTemplateSelection.getItemAt(cbTemplateSelection.getSelectedIndex()),al);
		// The flag is set directly, without scanning the table, before the OK button state is
		// recomputed.
		bTaskSelected = true;
		toggleButtonState();
	}

	/**
	 * Same pattern as select-all: unchecks only the items that are shown, rebuilds the table, and
	 * clears bTaskSelected so OK becomes disabled.
	 */
	private final void pbSelectNoneActionPerformed(ActionEvent evt) {
		TableRowItemInfo aTask;
		// Set everything that is displayed to unchecked
		ArrayList al = getArrlTableRowItemInfoObjects();
		for (int iOuter = 0; iOuter < al.size(); iOuter++) {
			aTask = (TableRowItemInfo) al.get(iOuter);
			if (aTask.getTableRow() != TableRowItemInfo.NOT_DISPLAYED_IN_TABLE) {
				aTask.setChecked(false);
			}
		}
		reloadTaskTable((String) cbTemplateSelection.getItemAt(cbTemplateSelection.getSelectedIndex()),al);
		bTaskSelected = false;
		toggleButtonState();
	}

	/**
	 * Marks every item as not displayed; reloadTaskTable then gives row numbers only to the items
	 * it adds back.
	 */
	private final void clearRowValues() {
		// Clear the row values
		ArrayList al = getArrlTableRowItemInfoObjects();
		for (int iBuckets = 0; iBuckets < al.size(); iBuckets++) {
			TableRowItemInfo rowItem = (TableRowItemInfo)al.get(iBuckets);
			rowItem.setTableRow(TableRowItemInfo.NOT_DISPLAYED_IN_TABLE);
		}
	}

	private final void tfExportNameActionPerformed(ActionEvent evt) {
	}

	private final void tfExportPathActionPerformed(ActionEvent evt) {
	}

	/**
	 * Opens the directory chooser and copies the chosen directory into tfExportPath, with '/'
	 * replaced by the platform separator (for example "C:/exports" becomes "C:\exports" on
	 * Windows). A cancelled chooser returns null and leaves the field unchanged.
	 */
	private final void pbBrowseActionPerformed(ActionEvent evt) {
		String sDirDialogTitle = nlsBundle
				.getMessage("TITLE_SELECT_LOCATION");
		TWGDirectoryChooser twgdc = new TWGDirectoryChooser(containingFrame,
				sDirDialogTitle);
		twgdc.setInitialSourceLocation(0);
		twgdc.setVisible(true);
		String strName = twgdc.getDirectory();
		if (strName != null) {
		    strName = strName.replace('/',
					      File.separatorChar);
		    tfExportPath.setText(strName);
		    // A directory chosen on the console side needs no remote validation
		    if (twgdc.getSourceLocation() == 1) {
		        // Once cleared, the two validation flags are only set to true again by initFields,
		        // so they stay off for later exports from this panel.
		        bRemoteConsole = false;
		        bValidateLocalPath = false;
		    }
		    return;
		}
	}

	private final void pbHelpActionPerformed(ActionEvent evt) {
	}

	/**
	 * Tells the frame the page was cancelled, then hides the panel and disposes the frame that
	 * contains it.
	 */
	private final void pbCancelActionPerformed(ActionEvent evt) {
		containingFrame.consoleCancel();
		setVisible(false);
		((JFrame) this.getTopLevelAncestor()).dispose();
	}

	private final void pbOKActionPerformed(ActionEvent evt) {
		startExport();
	}

	/**
	 * Enables OK only when both text fields have at least one character and bTaskSelected is true;
	 * it runs on every document change and after each table or select-button action.
	 */
	private final void toggleButtonState() {
		int iExportNameLen = tfExportName.getDocument().getLength();
		int iExportPathLen = tfExportPath.getDocument().getLength();
		boolean bEnableOkButton = false;
		// Both fields must have some text and one task must have been
		// selected in order to enable button.
		if ((iExportNameLen > 0) && (iExportPathLen > 0) && bTaskSelected) {
			bEnableOkButton = true;
		}
		pbOK.setEnabled(bEnableOkButton);
	}

	/**
	 * Help is left enabled so help can still be used while an export is running.
	 */
	private final void disableAllButtonsExclHelp() {
		pbOK.setEnabled(false);
		pbCancel.setEnabled(false);
		pbBrowse.setEnabled(false);
		pbSelectAll.setEnabled(false);
		pbSelectNone.setEnabled(false);
	}

	
	private final void enableAllButtons() {
		pbOK.setEnabled(true);
		pbCancel.setEnabled(true);
		pbBrowse.setEnabled(true);
		pbSelectAll.setEnabled(true);
		pbSelectNone.setEnabled(true);
	}
	
	/** Called when the cancel button is pressed when the progress
	 * dialog is brought up.
	 */
	public void cancelProgress() {
	    
		if (!bRemoteConsole) {
			// A response from the server will return once it has processed the cancel command
			// After that the cancelComplete() method is called.
			sendCommandToExportServer(16732L, true);
		} else {
            if (observer != null) {
                observer.setStop(true);
                cancelComplete();
            }
		}
	}

	
	/**
	 * Supplies the export name field to the base-class dialog; the copy thread and the receiver
	 * use this one-argument form.
	 */
	public void showDuplicateFileMsgBox(boolean bChange) {
		super.showDuplicateFileMsgBox(tfExportName,bChange);
	}

	/**
	 * Starts the local copy after the server has sent the file list held in
	 * importExportDataHolderToProcessFromServer. It compares the free space at the destination
	 * with the total file size, and copies through ImportExportUtil.doExport with a new
	 * ConsoleCopyProgressThread observer; when space is short it reports the RDMIE008E message
	 * through that observer and copies nothing.
	 */
	private final void startCopy() {
		// The observer is stored in the field so that cancelProgress can stop this copy later.
		observer = new ConsoleCopyProgressThread(this);
		observer.setImportExportType(2);
		/*
		 * First check to make sure that there is sufficient disk space
		 * available for this export
		 */
		if (ImportExportUtil.isEnoughDiskSpace(ImportExportUtil.getDiskSpaceAvailable(
				importExportDataHolderToProcessFromServer.getDestinationDir(),
				false, containingFrame, true), importExportDataHolderToProcessFromServer
				.getTotalFileSize())) {			
			ImportExportUtil.doExport(2, importExportDataHolderToProcessFromServer,observer, containingFrame);
		} else {
			String strMsg = nlsBundle.getMessage("RDMIE008E");
			observer.copyFailed(strMsg);
			RdmDebug.error("ERROR" + strMsg);
		}
	}

	
	/**
	 * Disables the action buttons. In the remote-console case it deletes sFinalExportDirectory
	 * (built in startExport) locally; otherwise it sends the overwrite command to the export
	 * server without waiting for a reply.
	 */
	protected void handleDirOverwrite() {
		disableAllButtonsExclHelp();
		if (!bRemoteConsole) {
			// A response from the server will return once it has processed the
			// command.
			sendCommandToExportServer(16740L, false);
		} else {
			RdmUtil.deleteTree(sFinalExportDirectory);
		}
	}

	
	/**
	 * @param cmd command code to send
	 * @param bSycly true to send synchronously, false to send asynchronously
	 */
	private final void sendCommandToExportServer(final long cmd,final boolean bSycly) {
		Command c = new Command(cmd);
		String sDestination = "TEH"
				+ imexDataHolder.getServiceNodeForFeedback();
		c.SetDestinationAddress(sDestination);
		try {
			if (bSycly) {
                exportTaskProgressReceiver.SendCommand(c);
            } else {
                exportTaskProgressReceiver.SendAsynchCommand(c);
            }
		} catch (InterruptedException e) {
			RdmDebug.error("error sending command to service node " + sDestination, e);
		} catch (ServiceNodeClosedException e) {
			RdmDebug.error("error sending command to service node "
					+ sDestination, e);
		} catch (ServiceNodeException e) {
			RdmDebug.error("error sending command to service node "
					+ sDestination, e);
		}
	}

	/**
	 * Scans the model's column 0 controls and stops at the first checked one, so the OK state
	 * follows what the table's checkboxes show rather than the row items' flags.
	 */
	public void tbCheckBoxTablePropertyChange() {
		bTaskSelected = false;
		// Start loop through each row, grab the value for the checkbox and
		// toggle
		// the button variable
		Vector data = tbCheckBoxTable.getTableModel().getDataVector();
		Enumeration e = data.elements();
		while (e.hasMoreElements()) {
			Vector row = (Vector) e.nextElement();
			CheckBoxTableControl control = (CheckBoxTableControl) row.get(0);
			if (control.getCheckedState()) {
				bTaskSelected = true;
				break;
			}
		}
		toggleButtonState();
	}

	

/**
 * Local-copy observer that turns the copy's progress callbacks into the same panel updates that
 * ExportTaskProgressReceiver makes for server commands. It reaches the panel through outer, set by
 * the constructor.
 */
class ConsoleCopyProgressThread extends BaseCopyProgressThread {
	
	public ConsoleCopyProgressThread(PanelExportTasks panel) {		
		super(true);
		outer = panel;
	}
	
	public void sendProgressOrMessage(int percent, int cmd, String msg) {
		switch (cmd) {
		case 8240: // progress
			outer.setPercentProgress(percent);			
			// Cancel is enabled only after the first reported percent, and the message then
			// switches to the copy-in-progress text.
			if (percent >= 1){
				outer.progressDlg.enableCancel();
			    outer.progressDlg.getTaMessageDescription().setText(nlsBundle.getMessage("FileCopyInProgress"));
			}
			break;
		case 8241: // completion
			outer.setPercentProgress(percent);
			outer.exportImportComplete();
			break;
		case 8248: // failure
			outer.setErrorMsg(msg);
			break;
		case 8259: // cancel
			outer.cancelComplete();
			break;
		case 8273: // new progress message
			outer.displayMessage(outer.sErrorMsg);
			break;
		case 8249: // duplicate file names
			outer.showDuplicateFileMsgBox(true);
			break;			
		case 8250: // failure
			outer.setErrorMsg(msg);
			break;						
		default:
			break;
		}
	}

    /**
     * Set by the constructor; every callback uses it to reach the panel.
     */
    PanelExportTasks outer;
	
}

/**
 * Service node that receives feedback commands for one export. Each handled command, except
 * cancel, first reads an ImportExportDataHolder from input parameter 0; if that fails, the error
 * is logged and the command has no effect. Unknown codes are logged and given a return code.
 * startExport sets both owner and panelExportTasks to the same panel.
 */
static class ExportTaskProgressReceiver extends ServiceNode 
{
	final PanelExportTasks owner;

	
	PanelExportTasks panelExportTasks;

	void setExportTasksProgress(PanelExportTasks pep) {
		panelExportTasks = pep;
	}

	/**
	 * Always returns true, whether or not the command was recognised.
	 */
	public boolean CommandReceived(Command cmd) {
		String sSaveExceptionInfo = "Export Error";
		ImportExportDataHolder imexDataHolderForProgress = null;

		// Entry and exit are traced only when that trace level is enabled, so the message strings
		// are not built otherwise.
		if (TWGRas.isTraceEnabled(4294967296L))
			TWGRas.entry(4294967296L, "ExportTaskProgressReceiver.CommandReceived()" + (int) cmd.CommandCode());
		RdmDebug.debug("ExportTaskProgressReceiver CommandCode " + cmd.CommandCode());
		switch ((int) cmd.CommandCode()) {
      	case 8240: { // progress
			try {
				imexDataHolderForProgress = (ImportExportDataHolder)cmd.GetObjectFromInputParm(0);
			} catch (ObjectStreamException e) {
				RdmDebug.error( "ObjectStreamException " + e.getMessage());
			} catch (ClassNotFoundException e) {
				RdmDebug.error( "ClassNotFoundException" + e.getMessage());
			}
			if (imexDataHolderForProgress != null) {
				RdmDebug.debug("about to call ExportProgress");
				int percentDone = imexDataHolderForProgress.getIPercentDone();
				panelExportTasks.setPercentProgress(percentDone);
				// As in the local copy thread, cancel is enabled only after the first reported
				// percent.
				if (percentDone >= 1){
					panelExportTasks.progressDlg.enableCancel();
					panelExportTasks.progressDlg.getTaMessageDescription().setText(owner.nlsBundle.getMessage("FileCopyInProgress"));
				}				
			}
			break;
		}

		case 8266: {
			// Receive a file list and begin copying
			try {
				imexDataHolderForProgress = (ImportExportDataHolder)cmd.GetObjectFromInputParm(0);
			} catch (ObjectStreamException e) {
				RdmDebug.error( "ObjectStreamException " + e.getMessage());
			} catch (ClassNotFoundException e) {
				RdmDebug.error( "ClassNotFoundException" + e.getMessage());
			}
			if (imexDataHolderForProgress != null) {
				// The holder must be stored on the panel before startCopy runs, because startCopy
				// reads the destination and total size from it.
				panelExportTasks.importExportDataHolderToProcessFromServer = imexDataHolderForProgress;
				panelExportTasks.startCopy();
			}
			break;
		}

		case 8259: { // cancel
			panelExportTasks.cancelComplete();
			break;
		}

		case 8241: { // completion
			try {
				imexDataHolderForProgress = (ImportExportDataHolder) cmd.GetObjectFromInputParm(0);
			} catch (ObjectStreamException e) {
				RdmDebug.error( "ObjectStreamException " + e.getMessage());
			} catch (ClassNotFoundException e) {
				RdmDebug.error( "ClassNotFoundException" + e.getMessage());
			}
			if (imexDataHolderForProgress != null) {
				panelExportTasks.setPercentProgress(imexDataHolderForProgress.getIPercentDone());
				panelExportTasks.exportImportComplete();
			}
			break;
		}
           
        case 8249: { // duplicate file names
			try {
				imexDataHolderForProgress = (ImportExportDataHolder)cmd.GetObjectFromInputParm(0);
			} catch (ObjectStreamException e) {
				RdmDebug.error( "ObjectStreamException " + e.getMessage());
			} catch (ClassNotFoundException e) {
				RdmDebug.error( "ClassNotFoundException" + e.getMessage());
			}
			if (imexDataHolderForProgress != null) {
				String sErrorMsg = imexDataHolderForProgress.getErrorMsg();
				// The duplicate dialog is shown with false here; the buttons come back only when
				// the base class's bChange flag is set afterwards.
				panelExportTasks.showDuplicateFileMsgBox(false);
				if (owner.bChange){
					panelExportTasks.enableAllButtons();        				
				}			    
			}
			break;
		}

		case 8248: { // failure
			try {
				imexDataHolderForProgress = (ImportExportDataHolder) cmd.GetObjectFromInputParm(0);
			} catch (ObjectStreamException e) {
				RdmDebug.error( "ObjectStreamException " + e.getMessage());
			} catch (ClassNotFoundException e) {
				RdmDebug.error( "ClassNotFoundException" + e.getMessage());
			}
			if (imexDataHolderForProgress != null) {
				String sErrorMsg = imexDataHolderForProgress.getErrorMsg();
				panelExportTasks.setErrorMsg(sErrorMsg);
			}
			break;
		}
		case 8250: { // failure
			try {
				imexDataHolderForProgress = (ImportExportDataHolder)cmd.GetObjectFromInputParm(0);
			} catch (ObjectStreamException e) {
				RdmDebug.error( "ObjectStreamException " + e.getMessage());
			} catch (ClassNotFoundException e) {
				RdmDebug.error( "ClassNotFoundException" + e.getMessage());
			}
			if (imexDataHolderForProgress != null) {
				String sErrorMsg = imexDataHolderForProgress.getErrorMsg();
				panelExportTasks.setErrorMsg(sErrorMsg);
			}
			break;
		}
		case 8273: { // new progress message
			try {
				imexDataHolderForProgress = (ImportExportDataHolder)cmd.GetObjectFromInputParm(0);
			} catch (ObjectStreamException e) {
				RdmDebug.error( "ObjectStreamException " + e.getMessage());
			} catch (ClassNotFoundException e) {
				RdmDebug.error( "ClassNotFoundException" + e.getMessage());
			}
			if (imexDataHolderForProgress != null) {
				String ErrorMsg = imexDataHolderForProgress.getErrorMsg();
				panelExportTasks.displayMessage(ErrorMsg);
			}
			break;
		}
		// Unrecognised codes are traced as errors and receive a return code; processing continues
		// to the exit trace.
		default: {
			TWGRas.error(4294967296L, "RDMServiceNode.CommandReceived() unknown command:" + (int) cmd.CommandCode());
			cmd.SetReturnCode(8195L);
		}

		}

		if (TWGRas.isTraceEnabled(4294967296L))
			TWGRas.exit(4294967296L,"RDMServiceNode.CommandReceived()");
		return true;
	}

	/**
	 * This constructor sets only owner, so panelExportTasks stays null until
	 * setExportTasksProgress is called.
	 */
	ExportTaskProgressReceiver(final PanelExportTasks owner) throws BadServiceNodeImplException, ServiceNodeClosedException, ServiceNodeException {
		this.owner = owner;
    }

	/**
	 * Registers the node under the given unique name and binds both panel references; startExport
	 * passes the same panel for both.
	 */
	public ExportTaskProgressReceiver(final PanelExportTasks owner,PanelExportTasks pep, String ServiceNodeName)
	    throws BadServiceNodeImplException, ServiceNodeClosedException, ServiceNodeException {
		super(ServiceNodeName);
		this.owner = owner;
		panelExportTasks = pep;
		if (TWGRas.isTraceEnabled(4294967296L))
			TWGRas.entryExit(4294967296L, "ExportTaskProgressReceiver.ExportTaskProgressReceiver()");
	}
	
	
}

/**
 * On a typed space after the table is built, it finds the row item mapped to the selected table
 * row through its table-row index and then recomputes the OK state from the checkbox controls.
 */
class TableKeyAdapter extends KeyAdapter {

	 KeyEvent keyEvt;
	 int iKeyCode;
	
	final PanelExportTasks panel;

	public void keyTyped(KeyEvent evt) {
	    
		keyEvt = evt;
		char cKey = keyEvt.getKeyChar();
		// Only the space character is handled; other keys and keys pressed before the table loads
		// are ignored.
		if ((cKey == ' ') && panel.bTableLoaded) {
			ArrayList al = panel.getArrlTableRowItemInfoObjects();
			int iSelectedTableRow = panel.tbCheckBoxTable.getSelectedRow();
			if (iSelectedTableRow > -1) {
				for (int i = 0; i < al.size(); i++) {
					TableRowItemInfo bucket = (TableRowItemInfo) al.get(i);
					if (bucket.getTableRow() == iSelectedTableRow) {
						if (bucket.getChecked()) {
							bucket.setChecked(true);
						} else {
							bucket.setChecked(false);
						}
						break;
					}
				}
			}
			panel.tbCheckBoxTablePropertyChange();
		}
	}
	
	TableKeyAdapter(PanelExportTasks pep) {
		panel = pep;
	}
}

/**
 * Any click on the table recomputes bTaskSelected and the OK button state from the checkbox
 * controls.
 */
class TableMouseAdapter extends MouseAdapter {

	 MouseEvent mouseEvt;
	 
	final PanelExportTasks panel;
	
	public void mouseClicked(MouseEvent evt) {
		mouseEvt = evt;
		panel.tbCheckBoxTablePropertyChange();
	}
	
    TableMouseAdapter(PanelExportTasks pep) {
        panel = pep;
    }
}
	
    public static final char DIRECTOR_SEPARATOR = '|';    
    public static final char separator = DIRECTOR_SEPARATOR;
    
    private javax.swing.JLabel lbTemplateSelection;
    private javax.swing.JLabel lbExportName;
    private javax.swing.JLabel lbExportPath;
    private javax.swing.JButton pbBrowse;
    private javax.swing.JButton pbHelp;
    private javax.swing.JButton pbCancel;
    private javax.swing.JButton pbOK;
    private javax.swing.JButton pbSelectAll;
    private javax.swing.JButton pbSelectNone;
    private javax.swing.JComboBox cbTemplateSelection;
    private javax.swing.JPanel paTable;
    private javax.swing.JTextArea taDescription;
    private javax.swing.JPanel paHolder;
    private javax.swing.JTextField tfExportName;
    private javax.swing.JTextField tfExportPath;

    /**
     * Created in initFields and attached to both text fields, so any edit of the name or path
     * re-evaluates the OK button.
     */
    DocumentListener docListener;
    private JScrollPane spTableScrollPane;

    /**
     * One row item per exportable task; each holds its checked state and its current model row, or
     * the not-displayed mark when the filter hides it.
     */
    private ArrayList arrlTableRowItemInfoObjects;

    /**
     * Exportable tasks only; templates are removed in getAllRdmTasks, and startExport picks the
     * tasks to export from this list.
     */
    private ArrayList arrlTasks;

    private ArrayList arrlTemplateUtilObjs;
    // Holds all template titles for the template selection combo box
    private ArrayList arrlAllTemplates;

    private boolean bTaskSelected;

    private boolean bTemplateComboBoxLoaded;

    private boolean bTableLoaded;

    private boolean bSortAscending;

    /**
     * Starts true; cancelProgress and handleDirOverwrite choose the local path for true and the
     * server command path for false.
     */
    private boolean bRemoteConsole;
    private String sFinalExportDirectory;
    private boolean bExportStarted;

    private ExportTaskProgressReceiver exportTaskProgressReceiver;

    private CopyObserver observer;
    
    // This hash table pair relates template types and template names to one another
    private HashMap hmTemplNameToId;

    private HashMap hmTemplIdToName;

    private ImportExportValidator validator;

    private TableKeyAdapter tableKeyAdapter;
    
    private TableMouseAdapter tableMouseAdapter;

    private boolean bBuildingFileList;

    private boolean bCancelNotAllowed;

    private FileListBuilder fileListBuilder;

    /**
     * Model of tbCheckBoxTable, obtained in createCheckBoxTable; reloadTaskTable removes and adds
     * rows through it.
     */
    private DefaultTableModel tmTableModel;

    /**
     * Together with bRemoteConsole, decides whether startExport checks the destination path;
     * pbBrowseActionPerformed can clear it.
     */
    private boolean bValidateLocalPath;

    /**
     * Column of the last sort, reused by reloadTaskTable so the filtered table keeps the same
     * order.
     */
    private int iSortColumn;

    /**
     * Holder received with the server's file-list command and read by startCopy.
     */
    private ImportExportDataHolder importExportDataHolderToProcessFromServer;

    /**
     * initFields must run first because the later steps fill its collections and maps.
     * containingFrame and the message bundle are set before data loading, because the data manager
     * and the error messages need them. With no exportable tasks the constructor throws
     * NoUIDataException before initPage, so no widgets are built.
     */
    public PanelExportTasks(TemplateManager tmInstance)
	    throws NoUIDataException {
		super (tmInstance);
		initFields();
        this.containingFrame = tmInstance;
        // The bundle is cast to TaskimexNLS, so the named bundle must load as that class or the
        // cast fails.
        nlsBundle = (TaskimexNLS) ResourceBundle.getBundle("com.ibm.rdm.tools.taskimex.nls.TaskimexNLS");
        boolean bDataExists = preparePanelDataInfo();
		if (!bDataExists) {
			throw new NoUIDataException(nlsBundle.getMessage("TITLE_EXPORT_TASKS"),
                    nlsBundle.getMessage("NO_TASKS_TO_SELECT"));
		}
		initPage();
	}
	
	/*
	 * Initializes the field defaults.
	 */
	private void initFields() {
	    arrlAllTemplates = new ArrayList();
	    arrlTasks = new ArrayList();
	    arrlTemplateUtilObjs = new ArrayList();
	    bBuildingFileList = false;
	    bCancelNotAllowed = false;
	    bExportStarted = false;
	    bRemoteConsole = true;
	    bSortAscending = true;
	    bTableLoaded = false;
	    bTaskSelected = false;
	    bTemplateComboBoxLoaded = false;
	    bValidateLocalPath = true;
	    observer = null;
	    exportTaskProgressReceiver = null;
	    fileListBuilder = null;
	    hmTemplNameToId = new HashMap();
	    hmTemplIdToName = new HashMap();
	    importExportDataHolderToProcessFromServer = null;
	    validator = null;
	    iSortColumn = 0;
		// Enable/Disable button listener
		docListener = new DocumentListener() {
			public final void changedUpdate(DocumentEvent e) {
				toggleButtonState();
			}

			public final void insertUpdate(DocumentEvent e) {
				toggleButtonState();
			}

			public final void removeUpdate(DocumentEvent e) {
				toggleButtonState();
			}
		};

	}
				
}
