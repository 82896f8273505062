/*
 * Swing panel that imports client records from a file into a checkbox table and then runs the
 * import. Browse parses the named file with the LCCM or RDM parser, chosen by the bLCCM flag fixed
 * at construction. It keeps the resulting ImportExportTable and row count and rebuilds the table
 * model over them. Import starts an LCCMProcessImport or RDMProcessImport on its own thread and,
 * when that window closes, writes each row's error number back as status text. The table model,
 * the renderer and the window listeners all read the same rdmImportTable, so Browse must succeed
 * before Select all, Deselect all or Import have rows to work on.
 */
package com.ibm.rdm.tools.impexp;

import com.ibm.rdm.dbaccess.bean.DbAccessResultBean;
import com.ibm.rdm.tools.impexp.nls.ImpexpNLS;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class RDMImportClientsMainPanel extends ImportExportMainPanel {
	private JProgressBar progressBar;
	private JFrame progressFrame;
	private JPanel paProgressBar;
	private JLabel lbProgress;
	/**
	 * Created by createTableContent after a successful Browse; while it is still null, Select all
	 * and Deselect all change nothing.
	 */
	private AbstractTableModel importTableModel;
	protected ImportExportTable rdmImportTable;
	/**
	 * True for LCCM mode: it picks the parser, the import process and the tab title.
	 */
	protected boolean bLCCM;
	protected ArrayList systemList;

	public void actionPerformed(ActionEvent event) {
		// The superclass handles the event first; the Deselect all, Select all and Import command
		// strings are the ones setLayout assigns to those buttons.
		super.actionPerformed(event);

		String actionCmd = event.getActionCommand();
		if (actionCmd.equals("Deselect all")) {
			if (importTableModel != null) {
				sptImportTable.selectAll();
				// Sets the column 0 flag of each of the rowCount rows to false in the shared
				// table, so getValueAt reports every row unchecked.
				for (int i = 0; i < rowCount; i++) {
					rdmImportTable.setStatusList(i, new Boolean(false));
					sptImportTable.editCellAt(i, 0);
				}
				return;
			}
		} else if (actionCmd.equals("Select all")) {
			if (importTableModel != null) {
				sptImportTable.selectAll();
				// Same as Deselect all but with true, so every row is marked for import.
				for (int i = 0; i < rowCount; i++) {
					rdmImportTable.setStatusList(i, new Boolean(true));
					sptImportTable.editCellAt(i, 0);
				}
				return;
			}
		} else if (actionCmd.equals("Import")) {
			// bLCCM was fixed in the constructor, so the mode that parsed the file in Browse is
			// also the mode that runs the import.
			if (bLCCM)
				doLCCMImportButton();
			else
				doRDMImportButton();
		} else if (actionCmd.equals("OK")) {
			doOKButton();
		} else if (actionCmd.equals("Cancel")) {
			doCancelButton();
		} else if (actionCmd.equals("Help")) {
			doHelpButton();
		} else if (actionCmd.equals("Browse")) {
			doBrowseButton();
		}
	}

	// Runs the LCCM import in a separate thread; the status column is refreshed when its window closes.
	private final void doLCCMImportButton() {
		sn = containingFrame.GetLocalServiceNode();
		LCCMProcessImport lccmpi = new LCCMProcessImport(this);

		// Both windowClosing and windowClosed call doImportDone, so it may run twice; each run
		// writes the same status values, so a second run changes nothing.
		lccmpi.addWindowListener(new WindowAdapter() {
			public final void windowClosing(WindowEvent e) {
				doImportDone();
			}

			public final void windowClosed(WindowEvent windowEvent) {
				doImportDone();
			}

			public final void doImportDone() {
				pbBrowse.setEnabled(false);
				pbAction.setEnabled(false);
				for (int i = 0; i < rowCount; i++) {
					// Only rows with a nonzero error number are rewritten; rows that imported with
					// 0 keep the status text they already had.
					if (rdmImportTable.getErrNum(i) != 0) {
						String errStr = new String("ERROR during import");
						rdmImportTable.setStatusList(i, errStr);
						sptImportTable.setValueAt(errStr, i, 3);
					}
				}
				sptImportTable.setColumnSelectionAllowed(false);
				sptImportTable.repaint();
			}

		});
		// The process runs on its own thread, off the event thread; the selection and file buttons
		// are disabled at once and OK is enabled, so the rows cannot change while the import runs.
		new Thread(lccmpi, "Progress Bar").start();
		pbDeselectAll.setEnabled(false);
		pbSelectAll.setEnabled(false);
		pbAction.setEnabled(false);
		pbBrowse.setEnabled(false);
		this.EnableOkButton(true);
	}

	private final void doRDMImportButton() {
		sn = containingFrame.GetLocalServiceNode();
		RDMProcessImport rdmpi = new RDMProcessImport(this);

		rdmpi.addWindowListener(new WindowAdapter() {
			public final void windowClosing(WindowEvent e) {
				doImportDone();
			}

			public final void windowClosed(WindowEvent windowEvent) {
				doImportDone();
			}

			public final void doImportDone() {
				final String Ok = new String("OK");
				String errStr = null;

				pbBrowse.setEnabled(false);
				pbAction.setEnabled(false);
				for (int i = 0; i < rowCount; i++) {
					// Maps each row's error number to status text, for example 3 gives the UUID or
					// MAC message and any number outside 0 to 3 gives an empty string; unlike the
					// LCCM path, every row is overwritten.
					switch (rdmImportTable.getErrNum(i)) {
						case 0 :
							errStr = new String(Ok);
							break;
						case 1 :
							errStr = new String("Error: Creating object");
							break;
						case 2 :
							errStr = new String("Error: Updating inventory");
							break;
						case 3 :
							errStr = new String("Error: No valid UUID or Mac Address");
							break;
						default :
							errStr = new String("");
							break;
					}
					rdmImportTable.setStatusList(i, errStr);
					sptImportTable.setValueAt(errStr, i, 3);
				}
				sptImportTable.setColumnSelectionAllowed(false);
				sptImportTable.repaint();
			}

		});
		// pbBrowse is not disabled here; doImportDone disables it when the process window closes.
		new Thread(rdmpi, "Progress Bar").start();
		pbDeselectAll.setEnabled(false);
		pbSelectAll.setEnabled(false);
		pbAction.setEnabled(false);
		this.EnableOkButton(true);
	}

	protected void doOKButton() {
		this.setVisible(false);
		((JFrame)this.getTopLevelAncestor()).dispose();
	}

	protected void doCancelButton() {
		// Cancel also removes the help button from the frame's help context before the frame is
		// disposed; OK and Help only hide the panel and dispose the frame.
		containingFrame.getHelpContext().removeHelp(getHelpButtonComponent());
		this.setVisible(false);
		((JFrame)this.getTopLevelAncestor()).dispose();
	}

	protected void doHelpButton() {
		this.setVisible(false);
		((JFrame)this.getTopLevelAncestor()).dispose();
	}

	public void createTableContent() {
		importTableModel = new AbstractTableModel() {
			// Four localized headers; their order must match the column cases in getValueAt, and
			// status is column 3, the index the import listeners write to.
			String columnNames[];

			{
				columnNames = new String[] {
					importBundle.getMessage("HEADER_IMPORT_LIST"), importBundle.getMessage("HEADER_SYSTEM_NAME"), importBundle.getMessage("HEADER_MAC_ADDRESS"), importBundle.getMessage("HEADER_STATUS")
				};
			}

			public final int getColumnCount() {
				return columnNames.length;
			}

			public final int getRowCount() {
				return rowCount;
			}

			public final String getColumnName(int col) {
				return columnNames[col];
			}

			public final Object getValueAt(int row, int col) {
				switch (col) {
					case 0 :
						// Column 0 holds the row's check flag, which setValueAt updates when the
						// user ticks the box.
						return rdmImportTable.getValidFlag(row);
					case 1 :
						return rdmImportTable.getSystemNameValue(row);
					case 2 :
						return rdmImportTable.getMacValue(row);
					case 3 :
						return rdmImportTable.getErrStr(row);
				}
				return null;
			}

			// The class is taken from row 0, so a null cell in row 0 fails here; an empty table
			// (rowCount 0) uses the default column class.
			public final Class getColumnClass(int c) {
				if (rowCount == 0)
					return super.getColumnClass(c);
				return getValueAt(0, c).getClass();
			}

			public final boolean isCellEditable(int row, int col) {
				// Only column 0 is editable, and only while the Import button is enabled, so the
				// checkboxes lock once an import starts.
				if (pbAction.isEnabled()) {
					if (col == 0) {
						return true;
					} else
						return false;
				}
				return false;
			}

			public final void setValueAt(Object value, int row, int col) {
				// Accepts only a Boolean written over a Boolean flag; any other value, such as a
				// status string passed for column 3, leaves the model unchanged, so the shown
				// status comes from getErrStr.
				if (rdmImportTable.getValidFlag(row) instanceof Boolean
					&& value instanceof Boolean) {
					rdmImportTable.setStatusList(row, (Boolean) value);
					fireTableCellUpdated(row, col);
				}
			}
		};
		sptImportTable.setModel(importTableModel);
		sptImportTable.setShowVerticalLines(false);
		//disable table header reordering
		sptImportTable.getTableHeader().setReorderingAllowed(false);

		TableColumnModel importColumnModel = sptImportTable.getColumnModel();
		// Column 0 is a narrow, fixed-width checkbox column.
		importColumnModel.getColumn(0).setPreferredWidth(30);
		importColumnModel.getColumn(0).setResizable(false);
		// The renderer is registered for the class of column 1, which is the class of row 0's
		// system name, or the default column class when the table is empty; cells of that class
		// are drawn blue or red by error number.
		sptImportTable.setDefaultRenderer(sptImportTable.getColumnClass(1), new TextRenderer(this));
	}

	private final void handleException(Throwable exception) {
	}

	public Container createFrameContents() {
		containingFrame.setTitle(importBundle.getMessage("TITLE_FRAME_IMPORT"));
		setLayout();
		this.setVisible(true);
		return (this);
	}

	public boolean setLayout() { 
		// The superclass layout runs first; the tabbed pane, content page and buttons used below
		// come from the superclass.
		super.setLayout();
		if (bLCCM) {
			jtabbedPane.addTab(importBundle.getMessage("TITLE_PAGE_LCCM"), paContentPage);
		} else {
			jtabbedPane.addTab(importBundle.getMessage("TITLE_PAGE_IMPORT_RDM"), paContentPage);
		}

		pbAction.setText(importBundle.getMessage("BUTTON_IMPORT"));
		// The mnemonic is the first character of the localized Import label.
		pbAction.setMnemonic(importBundle.getMessage("BUTTON_IMPORT").charAt(0));

	    pbDeselectAll.setActionCommand("Deselect all");
		pbDeselectAll.addActionListener(this);
		pbSelectAll.setActionCommand("Select all");
		pbSelectAll.addActionListener(this);
		pbAction.setActionCommand("Import");
		pbAction.addActionListener(this);
		
		return true;
	}
	
	public void dbRequestFailed(int requestID){

	}

	public void haveDbResults(DbAccessResultBean theBean){

	}

	//-------------------------------------------------------------------------------------
	// Dialog button actions
	//-------------------------------------------------------------------------------------
	public void doBrowseButton() {
		if (bLCCM) {
			LCCMImportParse lccmi = new LCCMImportParse();
			// The LCCM parser reports failure only as false, and the panel returns without a
			// message, keeping the previous table and buttons.
			if (!lccmi.parseInputFile(tfFileName.getText()))
				return;

			//copy lccm import stuff to RDM table
			this.rdmImportTable = lccmi.lccmImportTable;
			this.rowCount = rdmImportTable.rowCount;
		} else {
			RDMImportParse rdmi = new RDMImportParse();
			int errNum = rdmi.parseInputFile(tfFileName.getText());
			if (errNum != 0) {
				// Parser codes start at 0 for success, so a failure code is shifted by one to form
				// the message key; for example an empty file returns 2 and shows LABEL_ERROR3.
				JOptionPane.showMessageDialog(null, importBundle.getMessage("LABEL_ERROR" + String.valueOf(errNum + 1)), "RDM Import", JOptionPane.ERROR_MESSAGE);
				return;
			}
			this.rdmImportTable = rdmi.rdmImportTable;
			this.rowCount = rdmImportTable.rowCount;
		}
		// The model is rebuilt on every successful Browse, replacing the previous rows; the four
		// action buttons are enabled and OK stays disabled until an import starts.
		createTableContent();
		pbSelectAll.setEnabled(true);
		pbDeselectAll.setEnabled(true);
		pbAction.setEnabled(true);
		pbBrowse.setEnabled(true);
		this.EnableOkButton(false);
	}

	//------------------------------------------------------------
	//-- PRIVATE METHODS
	//--
	private final void initFields() {
		this.progressBar = null;
		this.progressFrame = null;
		this.paProgressBar = null;
		this.lbProgress = null;
		this.importTableModel = null;
		this.rdmImportTable = null;
		this.bLCCM = false;
		this.systemList = null;
	}

	//------------------------------------------------------------
	//-- PUBLIC METHODS
	//--
	public RDMImportClientsMainPanel(boolean bLCCM) {
		initFields();

		// importBundle must be set before setLayout or createTableContent run, since both read
		// their labels from it.
		importBundle = (ImpexpNLS)ResourceBundle.getBundle("com.ibm.rdm.tools.impexp.nls.ImpexpNLS");
		this.bLCCM = bLCCM;
		this.setPanelType(true);
	}

	static class TextRenderer extends JLabel implements TableCellRenderer {
		final RDMImportClientsMainPanel owner;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			// The color comes from the row's error number, not from the cell value: 0 draws blue
			// text and anything else red; the value itself is cast to String.
			if (owner.rdmImportTable.getErrNum(row) == 0) {
				setForeground(Color.blue);
			} else {
				setForeground(Color.red);
			}

			setText((String) value);
			return this;
		}

		public TextRenderer(RDMImportClientsMainPanel owner) {
			this.owner = owner;
		}
	}

}
