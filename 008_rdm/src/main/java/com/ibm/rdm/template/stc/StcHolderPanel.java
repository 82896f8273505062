package com.ibm.rdm.template.stc;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.dbaccess.bean.DbAccessResultBean;
import com.ibm.rdm.template.base.JobConfiguration;
import com.ibm.rdm.template.base.PanelBase;
import com.ibm.rdm.template.base.RDMIpcConstants;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TaskTemplateManager;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.datacommon.TaskGeneralInfo;
import com.ibm.rdm.template.datacommon.TaskParamInfo;
import com.tivoli.twg.console.TWGConsoleColor;
import com.tivoli.twg.guilibs.WindowAttributes;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;

public class StcHolderPanel extends PanelBase implements StcConstants, TaskCommonConstants, RDMIpcConstants  
{
	/**
	 * Window attributes (fonts, colors, etc) obtained from RDM
	 */
	public static WindowAttributes waAttributes;

	/**
	 * List of client machine objects - each object encapsulates the state of data
	 * about a selected machine
	 */
	protected ArrayList listClientMachines;

	/**
	 * Array of StcPanels.
	 */
	private StcPanel[] arrStcPanels;
	
	/**
	 * Notebook grid list describing all grids
	 */
	private NotebookGridList notebookGridList;

	/**
	 * Grid column list
	 */
	private GridColumnList gridColumnList;

	/**
	 * TableModel that corresponds to a single notebook grid
	 */
	private BaseTableModel stcTableModel;

	/**
	 * object handle to a StcPanel
	 */
	private StcPanel stcPanel;

	/**
	 * Current StcPanel (one notebook grid as chosen by tab) selected 
	 * by current focus
	 */
	private StcPanel paCurrentStc;

	/**
	 * Last point clicked in a table header
	 */
	Point point;

	/**
	 * View index of the last right-clicked column header
	 */
	int iLastSelectedColNum;

	/**
	 * Repository that gathers all input data for System Targeting Contoller 
	 */
	private InputRepository inputRepository;

	/**
	 * Repository that handles all requests for saving STC data
	 */
	protected OutputRepository outputRepository;

	/**
	 * Master column in the master grid
	 */
	private Column columnReference;

	/**
	 * Class to that contains all logic to execute the System Targeting Controller 
	 */
	protected StcManager stcManager;

	/**
	 * long - toid 
	 */
	protected long lToid;

	/**
	 * Array of client machines without required data
	 */
	private ClientMachine [] arrFailedClients;

	/**
	 * array of long - list of moids that correspond to selected clients 
	 */
	protected long [] arrMoids;
	
	/**
	 * boolean - mode indicator - if TRUE - GUI mode
	 */
	protected boolean bShowUI;

	/**
	 * object ref to TaskGeneralInfo
	 */
	private TaskGeneralInfo taskGeneralInfo;

	/**
	 * flag used in system Disqualification - from taskGeneral table - if 1, run only on configured systems
	 */
	private int iRunOnlyOnConfiguredSystems;
	
	/**
	 * boolean - TRUE when no unrecoverable errors occur - used only when running in background mode
	 */
	protected boolean bContinue;

	/**
	 * Dialog that displays all unexpected errors - should only be displayed in GUI mode
	 */
	protected DialogSTCErrors dlgStcErrors;
	
	/**
	 * Collection of StcHolderPanelListeners
	 */
	private ArrayList stcListeners;

	// GUI objects
	private JCheckBox ckExecute;
	private JButton pbHelp;
	private JButton pbOK;
	private JTabbedPane tpStc;
	private JButton pbImportSettings;
	private JButton pbCancel;
	
	/**
	 * Add a listener to this StcHolderPanel. This is completed by creators of this object to 
	 * listen to selected states in the execution.
	 * @param listener
	 */
	public void addListener(StcHolderPanelListener listener) {
		stcListeners.add( listener );
	}
	
	//------------------------------------------------------------------------
	// setResourceBundle
	//------------------------------------------------------------------------
	/**
	 * Initialize the Resource bundle in StcEnvironment with the STC NLS bundle.
	 */
	private final void setResourceBundle()
	{
		RdmDebug.entry("StcHolderPanel.setResourceBundle()");
	    RDMResourceBundle rb = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.base.nls.BaseNLS");
		if ("com.ibm.rdm.template.stc.nls.StcNLS" != null)
		{
		    rb = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.stc.nls.StcNLS");
		}

		StcEnvironment.instance().setStcResourceBundle(rb);
		RdmDebug.exit("StcHolderPanel.setResourceBundle()");
	}


	//------------------------------------------------------------------------
	// getRunOnlyOnConfiguredFlag
	//------------------------------------------------------------------------
	/**
	 * Get the flag for system Disqualification from the taskGeneral table
	 */
	private final void getRunOnlyOnConfiguredFlag ()
	{
		RdmDebug.entry("StcHolderPanel.getRunOnlyOnConfiguredFlag()");
		String sql = "SELECT toid, templateId, taskDescription, bSkipSTCGrid, taskIgnoreQFailure, bRunOnConfiguredSystems, LastUpdate, ClientFailQDialogSetting, builtIn FROM taskGeneral WHERE toid = %1";
		sql = RdmUtil.sqlSubstituteSubstring (sql, "%1", String.valueOf(lToid));
		TemplateManager templateManager = StcEnvironment.instance().getTemplateManager ();
		ArrayList arrayList = templateManager.queryDb (sql, TaskGeneralInfo.class.getName());
		if (arrayList != null && arrayList.size () > 0)
		{
			// If no row is found, the flag keeps its initial value of 0.
			iRunOnlyOnConfiguredSystems = ((TaskGeneralInfo) arrayList.get (0)).getRunOnConfiguredSystems ();
		}
		else RdmDebug.debug ("No TaskGeneralInfo from database for this toid." + lToid);

		RdmDebug.debug ("Run only on configured systems is set to " + iRunOnlyOnConfiguredSystems);
		RdmDebug.exit("StcHolderPanel.getRunOnlyOnConfiguredFlag()");
	}

	//------------------------------------------------------------------------
	// isTaskValid
	//------------------------------------------------------------------------
	/**
	 * Check for the validity of this task instance and remember its general info.
	 * @return boolean indicating valid task if true
	 */
	public boolean isTaskValid ()
	{
		RdmDebug.entry("StcHolderPanel.isTaskValid()");
		String sql = "SELECT toid, templateId, taskDescription, bSkipSTCGrid, taskIgnoreQFailure, bRunOnConfiguredSystems, LastUpdate, ClientFailQDialogSetting, builtIn FROM taskGeneral WHERE toid = %1";
		sql = RdmUtil.sqlSubstituteSubstring (sql, "%1", String.valueOf(lToid));
		TemplateManager templateManager = StcEnvironment.instance().getTemplateManager ();
		List arrayList  = templateManager.queryDb (sql, TaskGeneralInfo.class.getName());
		if (arrayList != null && arrayList.size () > 0)
		{
			// The first row for this toid is kept as the task's general info. An empty result
			// makes the task invalid.
			taskGeneralInfo = (TaskGeneralInfo) arrayList.get (0);
			RdmDebug.exit("StcHolderPanel.isTaskValid()");
			return true;
		}
		RdmDebug.exit("StcHolderPanel.isTaskValid()");
		return false;
	}

	//------------------------------------------------------------------------
	// buttonActionPerformed
	//------------------------------------------------------------------------
	/**
	 * Handler for all JButton messages
	 */
	public void buttonActionPerformed(ActionEvent e)
	{
		RdmDebug.entry("StcHolderPanel.buttonActionPerformed()");
		int index = tpStc.getSelectedIndex();
		StcPanel paSource = arrStcPanels[index];
		JTable tableRef = paSource.getTbReference();
		JTable tableStc = paSource.getTbStc();
		RefTableModel refTableModel = (RefTableModel)paSource.getTbReference().getModel();
		StcTableModel stcTableModel = (StcTableModel)paSource.getTbStc().getModel();
		// After any button action, both tables of the selected tab are refreshed, including when
		// the frame has just been disposed.
		if (e.getSource() == pbOK)
		{
			if (ckExecute.isSelected() )
                        {
                                okButtonPushedWithExecuteTaskChecked ();
                        }
                        else
                        {
                        okButtonPushed ();
                        }
		}
		if (e.getSource() == pbCancel)
		{
			cancelButtonPushed ();
		}
	
		if (e.getSource () == pbImportSettings)
		{
			importButtonPushed ();
		}
		// Now update both tables
		refTableModel.fireTableDataChanged();
		stcTableModel.fireTableDataChanged();
		tableRef.repaint ();
		tableStc.repaint ();

	}

	//------------------------------------------------------------------------
	// closeEditingSoDataWontBeLostWhenButtonClicked
	//------------------------------------------------------------------------
	/**
	 * This method is used to let the editor have a value based on any editing in process
	 */
	final void closeEditingSoDataWontBeLostWhenButtonClicked ()
	{
		RdmDebug.entry("StcHolderPanel.closeEditingSoDataWontBeLostWhenButtonClicked()");
		int index = tpStc.getSelectedIndex();
		StcPanel paSource = arrStcPanels[index];
		// Edits are committed on every panel, not just the visible one. This way a value typed on
		// another tab is kept when saving.
		for (int i=0; i<arrStcPanels.length; i++)
		{
			StcPanel panel = arrStcPanels[i];
			JTable tableRef = panel.getTbReference();
			JTable tableStc = panel.getTbStc();

			if (tableRef.isEditing () )
			{
				int row = tableRef.getEditingRow ();
				int col = tableRef.getEditingColumn ();
				TableCellEditor tableCellEditor = tableRef.getCellEditor (row, col);
				tableCellEditor.stopCellEditing();
			}
			if (tableStc.isEditing () )
			{
				int row = tableStc.getEditingRow ();
				int col = tableStc.getEditingColumn ();
				TableCellEditor tableCellEditor = tableStc.getCellEditor (row, col);
				tableCellEditor.stopCellEditing();
			}
		}
		RdmDebug.exit("StcHolderPanel.closeEditingSoDataWontBeLostWhenButtonClicked()");
	}

	//------------------------------------------------------------------------
	// cancelButtonPushed
	//------------------------------------------------------------------------
	/**
	 * Cancel the current UI action without saving any changes, after the user
	 * confirms.
	 */
	public void cancelButtonPushed ()
	{
		RdmDebug.entry("StcHolderPanel.cancelButtonPushed()");
		RDMResourceBundle rb = StcEnvironment.instance().getStcResourceBundle();
		String sMsg = rb.getMessage("StcCancelMessage");
		String title = rb.getMessage("StcTitle");
	
		int iResult = JOptionPane.showConfirmDialog(getRDMFrame(),sMsg, title, JOptionPane.YES_NO_OPTION,JOptionPane.INFORMATION_MESSAGE);

		// Only a confirmed cancel closes the errors dialog, hides the panel and disposes the
		// frame. Nothing is saved.
		if (iResult == JOptionPane.YES_OPTION)
		{
			dismissErrorDialog ();
			setVisible (false);
			((JFrame)getTopLevelAncestor()).dispose ();
		}
		RdmDebug.exit("StcHolderPanel.cancelButtonPushed()");
	}

	//------------------------------------------------------------------------
	// clearCellsSelection
	//------------------------------------------------------------------------
	/**
	 * Removes selection of any cells selected in a table.
	 */
	public void clearCellsSelection (String sTable)
	{
		RdmDebug.entry("StcHolderPanel.clearCellsSelection(sTable)");
		JTable table = null;
		// Any name other than the exact "RefTable" literal selects the STC table.
		if (sTable == "RefTable")
		{
			table = paCurrentStc.getTbReference ();
		}
		else
		{
			table = paCurrentStc.getTbStc ();
		}
		if (table.getSelectedRow ()!=-1)
		{
			table.clearSelection ();
			table.repaint ();
		}
		RdmDebug.exit("StcHolderPanel.clearCellsSelection(sTable)");
	}

	//------------------------------------------------------------------------
	// clearCellsSelection
	//------------------------------------------------------------------------
	/**
	 * Removes selection of any cells selected in a table.
	 */
	public void clearCellsSelection (JTable table)
	{
		RdmDebug.entry("StcHolderPanel.clearCellsSelection(table)");
		if (table.getSelectedRow ()!=-1)
		{
			table.clearSelection ();
			table.repaint ();
		}
		RdmDebug.exit("StcHolderPanel.clearCellsSelection(sTable)");
	}

	//------------------------------------------------------------------------
	// createDataGrouping
	//------------------------------------------------------------------------
	/**
	 * Keep the current panel in sync with the selected tab and repaint the
	 * changed region (and the row above it) whenever an STC table model changes.
	 */
	public void createDataGrouping ()
	{
		RdmDebug.entry("StcHolderPanel.createDataGrouping()");
		tpStc.addChangeListener (new ChangeListener()
		{
			public final void stateChanged (ChangeEvent event)
			{
				setPaCurrentStc ();
			}
		});

		if (arrStcPanels != null && arrStcPanels.length > 0)
		{
			paCurrentStc = arrStcPanels[0];
		}
		Color gridColor = UIManager.getColor ("Table.gridColor"); 

		for (int i=0; i<arrStcPanels.length; i++)
		{
			final JTable table = arrStcPanels[i].getTbStc ();
			BaseTableModel tableModel = 
				(BaseTableModel)arrStcPanels[i].getTbStc ().getModel ();
			tableModel.addTableModelListener (new TableModelListener()
			{
				public final void tableChanged (TableModelEvent event)
				{
					// The repaint starts one row above the changed row, covering two rows, except
					// when the change is at row 0. For example, a change in row 4 repaints rows 3
					// and 4, while a change in row 0 repaints row 0 only.
					int firstRow = event.getFirstRow ();
					int height = 1;
					if (firstRow != 0)
					{
						firstRow -= 1;
						height += 1;
					}
					// The column is taken from the event. This is the model column index, which
					// may be ALL_COLUMNS for whole-row events.
					table.repaint (firstRow, event.getColumn (), 1, height);
				}
			});
		}
		RdmDebug.exit("StcHolderPanel.createDataGrouping()");
	}

	//------------------------------------------------------------------------
	// createPopupMenu
	//------------------------------------------------------------------------
	/**
	 * Add popup menu in STC table 
	 */
	public void createPopupMenu ()
	{
		RdmDebug.entry("StcHolderPanel.createPopupMenu()");
		tpStc.addChangeListener (new ChangeListener()
		{
			public final void stateChanged (ChangeEvent event)
			{
				setPaCurrentStc ();
			}
		});
		if (arrStcPanels != null && arrStcPanels.length > 0)
		{
			paCurrentStc = arrStcPanels[0];
		}
		// Popup menu for the STC column headers
		final JPopupMenu menuInSTCTable = new JPopupMenu();
		RDMResourceBundle rb = StcEnvironment.instance().getStcResourceBundle();
		JMenuItem miSort = new JMenuItem(rb.getMessage("Stc_miSort"));

		miSort.addActionListener (new ActionListener()
		{
			public final void actionPerformed (ActionEvent e)
			{
				menuActionPerformed (e);
			}
		});
		menuInSTCTable.add (miSort);
		menuInSTCTable.addSeparator ();
		JMenuItem miSetRefCol 
			= new JMenuItem(rb.getMessage("Stc_miSetRefCol"));

		miSetRefCol.addActionListener (new ActionListener()
		{
			public final void actionPerformed (ActionEvent e)
			{
				menuActionPerformed (e);
			}
		});

		menuInSTCTable.add (miSetRefCol);

		// When right-click at STC column header, show popup menu
		// for sorting and setting reference column.
		for (int i = 0; i < arrStcPanels.length; i++)
		{
			final JTable tbStc = arrStcPanels[i].getTbStc ();
			final JTableHeader tableHeader = tbStc.getTableHeader ();
			tableHeader.addMouseListener(new MouseAdapter()
			{
				public final void mouseClicked(MouseEvent event)
				{
					if (SwingUtilities.isRightMouseButton(event))
					{
						closeEditingSoDataWontBeLostWhenButtonClicked ();
						StcTableModel tableModel = 
							(StcTableModel)tbStc.getModel ();
						// The view index is remembered so that menuActionPerformed knows which
						// column the sort or set-reference command applies to.
						iLastSelectedColNum = 
							(tableHeader.columnAtPoint (event.getPoint ()));
						RdmDebug.debug ("Column to sort is "+iLastSelectedColNum); // debug	
						tableHeader.repaint ();

						RdmDebug.debug ("In createPopupMenu(), headerListener"); // debug
						menuInSTCTable.show(tableHeader, event.getX (), event.getY ());
					}
					// Every header click, with either button, records its point.
					point = event.getPoint ();
				}
			});
		}

		// When right-click on editable STC table cells, show popup menu
		// for entering data.
		final JPopupMenu menuInSTC = new JPopupMenu ();
		JMenuItem miEnterData 
			= new JMenuItem(rb.getMessage("Stc_miEnterData"));

		miEnterData.addActionListener(new ActionListener() 
		{
			public final void actionPerformed(ActionEvent event)
			{
				menuActionPerformed (event);
			}
		});
		menuInSTC.add(miEnterData);

		for (int i = 0; i < arrStcPanels.length; i++)
		{
			final JTable tbStc = arrStcPanels[i].getTbStc ();
			tbStc.addMouseListener(new MouseAdapter()
			{
				public final void mouseClicked(MouseEvent event)
				{
					if (SwingUtilities.isLeftMouseButton(event))
					{
						clearCellsSelection ("RefTable");
						closeEditingSoDataWontBeLostWhenButtonClicked ();
					}
					else if (SwingUtilities.isRightMouseButton(event))
					{
						clearCellsSelection ("RefTable");
						closeEditingSoDataWontBeLostWhenButtonClicked ();
						// The column comes from the current selection, not the click point. The
						// menu is shown only for one selected column that is editable and is not a
						// combo box.
						int col = tbStc.getSelectedColumn ();
						int modelCol = tbStc.convertColumnIndexToModel (col);
						StcTableModel tableModel = 
							(StcTableModel)tbStc.getModel ();
						Column column = (tableModel.getColumns ())[modelCol];
						boolean isReadOnly = column.isReadOnly ();
						Control control = column.getControl ();
						boolean isCombobox = false;
						if (control instanceof ComboBoxControl)
						{
							isCombobox = true;
						}
						if (isReadOnly || isCombobox
							|| tbStc.getSelectedColumnCount () != 1)
						{
						}
						else
						{
							menuInSTC.show (tbStc, event.getX (), event.getY ());
						}
					}
				}
			});
		}
		RdmDebug.entry("StcHolderPanel.createPopupMenu()");
	}

	//------------------------------------------------------------------------
	// createPopupMenuForRefTable
	//------------------------------------------------------------------------
	/**
	 * Add popup menu in reference data table 
	 */
	public void createPopupMenuForRefTable ()
	{
		RdmDebug.entry("StcHolderPanel.createPopupMenuForRefTable()");
		tpStc.addChangeListener (new ChangeListener()
		{
			public final void stateChanged (ChangeEvent event)
			{
				setPaCurrentStc ();
			}
		});
		if (arrStcPanels != null && arrStcPanels.length > 0)
		{
			paCurrentStc = (StcPanel)arrStcPanels[0];
		}

		// for the panels of reference table.
		final JPopupMenu menuInSTCToAddRem 
			= new JPopupMenu ();

		final JPopupMenu menuInSTCGroupRem 
			= new JPopupMenu ();
		
		RDMResourceBundle rb = StcEnvironment.instance().getStcResourceBundle();
		JMenuItem miSort = new JMenuItem(rb.getMessage("Stc_miSort"));

		miSort.addActionListener (new ActionListener()
		{
			public final void actionPerformed (ActionEvent e)
			{
				menuActionPerformedForRef (e);
			}
		});

		menuInSTCGroupRem.add (miSort);
		menuInSTCGroupRem.addSeparator ();

		JMenu menuSetRefCol 
			= new JMenu(rb.getMessage("Stc_miOtherRefCol"));

		// The submenu offers every STC column name except the current reference column. A name
		// that appears in several grids is listed once per grid.
		String [] refList = getRefColList();
		for (int i=0; i<refList.length; i++)
		{
			JMenuItem miSetRefCol = new JMenuItem(refList[i]);
			miSetRefCol.addActionListener (new ActionListener()
			{
				public final void actionPerformed (ActionEvent e)
				{
					menuActionPerformedForRef (e);
				}
			});
			menuSetRefCol.add (miSetRefCol);
		}
		menuInSTCGroupRem.add (menuSetRefCol);

		JMenuItem miRemSystem 
			= new JMenuItem(rb.getMessage("Stc_miRemoveSystem"));
		miRemSystem.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				menuActionPerformedForRef(e);
			}
		});
		JMenuItem miUnconfigureSystem 
			= new JMenuItem(rb.getMessage("Stc_miUnconfigureSystem"));
		miUnconfigureSystem.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				menuActionPerformedForRef(e);
			}
		});

		menuInSTCToAddRem.add(miRemSystem);
		menuInSTCToAddRem.add(miUnconfigureSystem);
		// This method runs again whenever the reference column changes. Each call builds new menus
		// and adds another set of header and table mouse listeners.
		for (int i = 0; i < arrStcPanels.length; i ++)
		{
			final JTable tableRef = arrStcPanels[i].getTbReference ();
			RefTableModel tableModel = (RefTableModel)tableRef.getModel ();
			// This checks only the first view column of each reference table. The "enter data"
			// item is added once, for the first panel whose reference column is editable and not a
			// combo box.
			int modelCol = tableRef.convertColumnIndexToModel (0);
			Column column = (tableModel.getColumns ())[modelCol];
			boolean isReadOnly = column.isReadOnly ();
			Control control = column.getControl ();
			boolean isCombobox = false;
			if (control instanceof ComboBoxControl)
				isCombobox = true;
			if (!isReadOnly && !isCombobox)
			{
				JMenuItem miEnterColumnData 
					= new JMenuItem(rb.getMessage("Stc_miEnterData"));
				miEnterColumnData.addActionListener(new ActionListener() 
				{
					public final void actionPerformed(ActionEvent event)
					{
						menuActionPerformedForRef (event);
					}
				});
				menuInSTCToAddRem.add (miEnterColumnData);
				break;
			}
		}

		// When right-click reference column header, show popup menu
		// for sorting and choosing another reference column.
		for (int i = 0; i < arrStcPanels.length; i++)
		{
			final JTable tableRef = arrStcPanels[i].getTbReference ();
			final JTableHeader tableHeader = tableRef.getTableHeader ();
			tableHeader.addMouseListener(new MouseAdapter()
			{
				public final void mouseClicked(MouseEvent event)
				{
					if (SwingUtilities.isRightMouseButton(event))
					{
						closeEditingSoDataWontBeLostWhenButtonClicked ();
						RefTableModel tableModel 
							= (RefTableModel)tableRef.getModel ();
						iLastSelectedColNum 
							= tableHeader.columnAtPoint (event.getPoint ());
						tableHeader.repaint ();
						menuInSTCGroupRem.show (
							tableHeader, event.getX (), event.getY ());
					}
					point = event.getPoint ();
				}
			});
		}
		
		// When right-click on reference column cells, pop up
		// one menu with items for editing, removing,  unconfiguring system.
		for (int i = 0; i < arrStcPanels.length; i ++)
		{
				final JTable tableRef = arrStcPanels[i].getTbReference ();
				tableRef.addMouseListener(new MouseAdapter() 
				{
					public final void mouseClicked(MouseEvent e)
					{
						if (SwingUtilities.isRightMouseButton(e))
						{
							// Select the clicked cell unless the click falls
							// within the current row selection.
							int row = tableRef.rowAtPoint (e.getPoint ());
							int col = tableRef.columnAtPoint (e.getPoint ());

							if (tableRef.getSelectedRow () != -1)
							{
								boolean found = false;
								int [] selectedRows = tableRef.getSelectedRows ();
								for (int i=0; i<selectedRows.length; i++)
								{
									if (selectedRows[i] == row)
									{
										found = true;
										break;
									}
								}
								if (!found)
								{
									tableRef.clearSelection ();
									tableRef.changeSelection (
										row, col, false, false);
									tableRef.repaint ();
								}
							}
							else
							{
								tableRef.changeSelection (
									row, col, false, false);
								tableRef.repaint ();
							}
						menuInSTCToAddRem.show(
								tableRef, e.getX (), e.getY());
						}
						// Any click in the reference table clears the selection in the STC table
						// and commits any pending edit. This keeps selections in the two tables
						// from mixing.
						if (SwingUtilities.isLeftMouseButton(e) 
										|| SwingUtilities.isRightMouseButton(e))
						{
							String sTable = "StcTable";
							Point point = e.getPoint ();
							clearCellsSelection (sTable);
							closeEditingSoDataWontBeLostWhenButtonClicked ();
						}
					}
				});
		}
		RdmDebug.exit("StcHolderPanel.createPopupMenuForRefTable()");
	}

	//------------------------------------------------------------------------
	// createStcUI
	//------------------------------------------------------------------------
	/**
	 * Generate STC UI from data
	 * @param tabbedPane the JTabbedPane ref used to hold all UI panels
	 */
	public void createStcUI (JTabbedPane tabbedPane)
	{
		RdmDebug.entry("StcHolderPanel.createStcUI()"); 
		Collection collStc = new ArrayList ();  
		RdmDebug.debug ("The size of ngl is :"+notebookGridList.getNumGrids());
		for (int i=0; i<notebookGridList.getNumGrids(); i++)
		{
			GridColumnList gcl = notebookGridList.getGridColumnList (i);
			if (gcl.getNumColumns () == 0 )
			{
				continue;
			}
			RdmDebug.debug ("Creating panel: " + gcl.getName ());
			StcPanel stcPaPanel 
				= new StcPanel (gcl.getName (), listClientMachines, gcl, this);
			collStc.add (stcPaPanel);
			tabbedPane.addTab (stcPaPanel.getPanelName (), stcPaPanel);
		}
		// arrStcPanels holds only the grids that have columns, in the same order as the tabs. That
		// is why the selected tab index can be used directly as an index into this array.
		arrStcPanels = new StcPanel[collStc.size ()];
		collStc.toArray (arrStcPanels);
		// call in this way because when changing reference column, need add menu for
		// all the StcPanels.
		setReferenceColumn (columnReference);
		// Each of these three methods adds its own ChangeListener to tpStc. Each also resets
		// paCurrentStc to the first panel.
		createPopupMenu ();
		createPopupMenuForRefTable ();
		createDataGrouping ();
		RdmDebug.exit("StcHolderPanel.createStcUI()");
	}

	//------------------------------------------------------------------------
	// removeSystemSelected
	//------------------------------------------------------------------------
	/**
	 * Remove the selected systems from STC. Also 
	 * removing the tables' rows and refreshing
	 * the StcPanels at the same time.
	 */
	public ArrayList removeSystemSelected ()
	{
		RdmDebug.entry("StcHolderPanel.removeSystemSelected()");
		int index = tpStc.getSelectedIndex();
		StcPanel src = arrStcPanels[index];
		JTable tableRef = src.getTbReference();
		final JTable tableStc = src.getTbStc();
		// Things happened on this selected panel.
		// 1. Add the Client MO onto listMO for unconfigure.
		// 2. remove the associated rows from the current tablemodels.
		// 3. Refresh the tables of all panels.
		// The following structure is for unconfigure.
		ArrayList listMO = new ArrayList();
		RefTableModel refTableModel = (RefTableModel)tableRef.getModel();
		StcTableModel stcTableModel = (StcTableModel)tableStc.getModel();
		// Rows are removed from the highest index to the lowest, so earlier deletions do not shift
		// the indices still to be removed. For example, with rows 1 and 3 selected, row 3 is
		// removed before row 1.
		int [] selectedRows = tableRef.getSelectedRows();
		// remove rows in reverse order
		RdmDebug.debug ("Num selected rows : " + selectedRows.length);
		for (int rowNum = selectedRows.length - 1; rowNum >= 0; rowNum --)
		{
			// The moid is read before deleteRow removes the row. The moid is collected even when
			// deleteRow returns false.
			long client_MO = refTableModel.getClientMachineMoid(selectedRows[rowNum]);
			listMO.add(new Long(client_MO));
			if (refTableModel.deleteRow(selectedRows[rowNum]))
			{
				tableRef.tableChanged (new TableModelEvent(refTableModel, selectedRows[rowNum], selectedRows[rowNum], TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
			}
		}	
		// STC rows are deleted using the STC table's own selection, which is taken separately from
		// the reference table's selection.
		int [] selectedStcRows = tableStc.getSelectedRows();
		// remove rows in reverse order
		for (int rowNum = selectedStcRows.length -1; rowNum >= 0; rowNum --)
		{
			if (stcTableModel.deleteRow(selectedStcRows[rowNum]))
			{
				tableStc.tableChanged (new TableModelEvent(stcTableModel, selectedStcRows[rowNum], selectedStcRows[rowNum], TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
			}
		}	
		// Update all tablemodels
		for (int i=0; i<arrStcPanels.length ; i++)
		{
			StcPanel panel = arrStcPanels[i];
			JTable table1 = panel.getTbReference();
			JTable table2 = panel.getTbStc();
			table1.revalidate();
			table1.repaint();
			table2.revalidate();
			table2.repaint();
		}
		RdmDebug.exit("StcHolderPanel.removeSystemSelected()");
		// The returned moids are in reverse selection order. unconfigureSystemSelected uses them
		// to delete stored data.
		return listMO;
	}

	//------------------------------------------------------------------------
	// unconfigureSystemSelected
	//------------------------------------------------------------------------
	/**
	 * Unconfigure the selected client machines from this task and delete their
	 * data for this task.
	 */
	public void unconfigureSystemSelected ()
	{
		RdmDebug.entry("StcHolderPanel.unconfigureSystemSelected()");
		ArrayList listMO = removeSystemSelected();
		long [] toBeUnconfiguredMO = new long[listMO.size()];
		for (int i=0; i<listMO.size(); i++)
		{
			toBeUnconfiguredMO[i] = ((Long)listMO.get(i)).longValue();
		}
		try
		{
			// The stored data for these machines is deleted. If the job configuration then has no
			// clients left, executing is disabled and unchecked.
			outputRepository.deleteClientMachineData(lToid, toBeUnconfiguredMO);
			if (stcManager.getJobConfiguration().getClientMachines().size() == 0)
			{
				ckExecute.setEnabled(false);
				ckExecute.setSelected(false);
			}
		}
		catch (SqlExecutorException sqe)
		{
			RdmDebug.error(sqe.getMessage());
		}
		RdmDebug.exit("StcHolderPanel.unConfigureSystemSelected()");
	}	

	//------------------------------------------------------------------------
	// enterDataForSelectedRows
	//------------------------------------------------------------------------
	/**
	 * Enter data for the selected rows (single or multiple) in the selected
	 * column of either the reference table or the STC table.
	 * @param isFromReferenceTable boolean - true if action is taking place in the reference 
	 */
	public void enterDataForSelectedRows (boolean isFromReferenceTable)
	{
		RdmDebug.entry("StcHolderPanel.enterDataForSelectedRows()");
		JFrame frame = getRDMFrame();
		// The dialog is modal, so setVisible blocks until the user closes it. Only then is the
		// entered value read.
		DialogCommonData dialog = new DialogCommonData (frame, true);
		dialog.setVisible (true);	

		int index = tpStc.getSelectedIndex();
		StcPanel paSource = arrStcPanels[index];
		int [] selectedRows = null;
		JTable table = null;
		RefTableModel refTableModel = null;
		StcTableModel stcTableModel = null;
		if (isFromReferenceTable)
		{
			table = paSource.getTbReference();
			refTableModel = (RefTableModel)table.getModel();
   		 	selectedRows = table.getSelectedRows();
		}
		else
		{
			table = paSource.getTbStc();
			stcTableModel = (StcTableModel)table.getModel();
   		 	selectedRows = table.getSelectedRows();
		}
		// One value from the dialog is written to the selected column in every selected row.
		int selectedCol = table.getSelectedColumn();
		if (selectedRows != null && selectedRows.length > 0)
		{
		RdmDebug.debug ("Num selected rows : " + selectedRows.length);
		for (int rowNum = 0; rowNum < selectedRows.length; rowNum ++)
		{
			table.setValueAt(dialog.getDataEntered (), selectedRows[rowNum], 
							selectedCol);
			table.repaint();
			table.revalidate();
		}
		}
		for (int i=0; i<arrStcPanels.length ; i++)
		{
			StcPanel panel = arrStcPanels[i];
			JTable table1 = panel.getTbReference();
			JTable table2 = panel.getTbStc();
			table1.revalidate();
			table1.repaint();
			table2.revalidate();
			table2.repaint();
		}
		RdmDebug.exit("StcHolderPanel.enterDataForSelectedRows()");
	}

	//------------------------------------------------------------------------
	// <getClientMachines> 
	//------------------------------------------------------------------------
	/**
	 * Obtain the ArrayList of all client machines - may not all see UI interface
	 * @return ArrayList the array of ClientMachines
	 */
	public ArrayList getClientMachines ()
	{
		RdmDebug.entryExit ("StcHolderPanel.getClientMachines()");
		return listClientMachines;
	}

	//------------------------------------------------------------------------
	// <getNotebookGridList> 
	//------------------------------------------------------------------------
	/**
	 * Obtain the notebook grid list
	 * @return NotebookGridList  	
	 */
	public NotebookGridList getNotebookGridList ()
	{
		RdmDebug.entryExit("StcHolderPanel.getNotebookGridList()");
		return notebookGridList;
	}

	//------------------------------------------------------------------------
	// getPanel 
	//------------------------------------------------------------------------
	/**
	 * Obtain the StcPanel object in which all data is held
	 * @return StcPanel ref to stc panel 
	 */
	public StcPanel getPanel ()
	{
		RdmDebug.entryExit("StcHolderPanel.getPanel()");
		return stcPanel;
	}

	//------------------------------------------------------------------------
	// <getRefColList> 
	//------------------------------------------------------------------------
	/**
	 * Collect the column names of all STC tables, excluding the current
	 * reference column.
	 * @return String[] - array of column names
	 */
	public String [] getRefColList ()
	{
		RdmDebug.entry("StcHolderPanel.getRefColList()");
		// The current reference column's name is left out of the list.
		String currentRefColName = columnReference.getColumnName ();
		String [] sArray = null;
		Collection bArray = new ArrayList ();
		StcTableModel bTableModel = null;
		for (int i=0; i<arrStcPanels.length; i++)
		{
			bTableModel = (StcTableModel)arrStcPanels[i].getTbStc().
								getModel();
			for (int j=0; j<bTableModel.getColumnCount (); j++)
			{
				 String columnName = bTableModel.getColumnName (j);
				 if (!columnName.equals (currentRefColName))
				 {
				 	bArray.add (columnName);
				 }
			}
		}
		sArray = new String [bArray.size ()];
		bArray.toArray (sArray);
		RdmDebug.exit("StcHolderPanel.getRefColList()");
		return sArray;
	}

	/**
	 * Handle uncaught exceptions
	 * @param t Throwable - error object
	 */
	//------------------------------------------------------------------------
	// <handleException> 
	//------------------------------------------------------------------------
	private final void handleException (Throwable t)
	{
		RdmDebug.entry("StcHolderPanel.handleException()");
		RdmDebug.error("--------- UNCAUGHT EXCEPTION ---------");
		t.printStackTrace(System.out);
		RdmDebug.exit("StcHolderPanel.handleException()");
	}
	
	//------------------------------------------------------------------------
	// importButtonPushed 
	//------------------------------------------------------------------------
	/**
	 * Imports a file via the user's selecting a specific file. The file must be 
	 * readable and formatted in an acceptable manner.
	 */
	public void importButtonPushed()
	{
		RdmDebug.entry("StcHolderPanel.importButtonPushed()");
		boolean uniqueReference = true;
		int iParmId = columnReference.getParmId();
		String refColName = columnReference.getColumnName();
		Hashtable hashUniqueReference = new Hashtable ();
		// The reference column must have a unique value on every machine, because the import
		// matches file rows to machines by that value. Machines without a value are skipped, and
		// the first duplicate stops the import.
		for (int i = 0; i < listClientMachines.size(); i ++)
		{
			ClientMachine client = (ClientMachine)listClientMachines.get(i);
			String valueOfReference = (client.getParameter (iParmId));
			String sName = (client.getSystemName ()); 
			RDMResourceBundle rb = StcEnvironment.instance().getStcResourceBundle();
			if (valueOfReference == null)
			{
				String sMsg = rb.getMessage("StcNoRefColValue");
				RdmDebug.debug(sName + sMsg);
				continue;
			}
			if (!hashUniqueReference.containsKey (valueOfReference))
			{
				hashUniqueReference.put (valueOfReference, client);
			}
			else
			{
				String sMsg = rb.getMessage("StcNonUniqueRefColMsg");
				String title = rb.getMessage("StcTitle");
    			JOptionPane.showMessageDialog(getRDMFrame(), sMsg, title, JOptionPane.ERROR_MESSAGE);
				uniqueReference = false;
				break;
			}
		}
		if (uniqueReference)
		{
			OpenFileChooser fileChooser = new OpenFileChooser(getRDMFrame());
			// start returns true only when a file was chosen. The chosen file is deleted after it
			// has been read successfully.
			if (fileChooser.start(columnReference))
			{
				try
				{
					// Parm ids are fetched for this task so that imported columns can be mapped to
					// parameters.
					ColumnResult [] listParmIds = inputRepository.getParmIdsFromParmNamesByToid(lToid);
					FileImportReader reader = new FileImportReader(getRDMFrame(), listClientMachines, refColName, hashUniqueReference);
					reader.readClientInformation(fileChooser.getFileChosen(), listParmIds, notebookGridList);
					fileChooser.deleteFile();
				}
				catch (IOException ioe)
				{
					RDMResourceBundle rb = StcEnvironment.instance().getStcResourceBundle();
					String sMsg = rb.getMessage("StcUnrecoverableErr");
					String title = rb.getMessage("StcTitle");
   					JOptionPane.showMessageDialog(getRDMFrame(), sMsg, title, JOptionPane.ERROR_MESSAGE);
				}
				catch (SqlExecutorException sqe)
				{
					RDMResourceBundle rb = StcEnvironment.instance().getStcResourceBundle();
					String sMsg = rb.getMessage("StcUnrecoverableErr");
					String title = rb.getMessage("StcTitle");
    				JOptionPane.showMessageDialog(getRDMFrame(), sMsg, title, JOptionPane.ERROR_MESSAGE);
				}
			}
			RdmDebug.exit("StcHolderPanel.importButtonPushed()");
		}
	}

	//------------------------------------------------------------------------
	// initializePanel 
	//------------------------------------------------------------------------
	/**
	 * Load the grid definitions, build the UI components and enable the import
	 * button if any column is editable.
	 */
	public void initializePanel ()
	{
		RdmDebug.entry("StcHolderPanel.initializePanel()");
		try
		{
			// The grid list loaded from the repository is the base layer. Stored column positions
			// are applied to it before the helper grids are merged in.
			notebookGridList = inputRepository.getNotebookGridList(lToid);
			setColumnPositionsBeforeDisplay();
			List listHelpers = stcManager.getListHelpers();
			Iterator iter = listHelpers.iterator();
			
			while(iter.hasNext())
			{
				StcHelper helper = (StcHelper)iter.next();
				NotebookGridList extraNgl = helper.getNotebookGridList();
				// Each helper first merges its own grids and then post-processes the combined
				// list. A later helper therefore sees the grids added by earlier ones.
				notebookGridList.merge(extraNgl);
				helper.postProcessNgl(notebookGridList);
			}
			
			// update column position, col_order , column sequence etc
			notebookGridList.adjustColumnPositions();
			int iPid = notebookGridList.getRefColumnParmId();
			// The reference column is looked up by the parm id stored for the grid list. If an SQL
			// error occurs earlier, columnReference stays unset and later uses of it fail.
			columnReference = notebookGridList.findColumnByParmId(iPid);
		}
		catch (SqlExecutorException ex)
		{
			RdmDebug.debug("Exception was : " + ex.getMessage());
		}

		// The components must exist before listeners, text, fonts and colors are applied, and
		// before createStcUI adds tabs to tpStc.
		initComponents ();
		tpStc.addChangeListener
		(
		 	new javax.swing.event.ChangeListener() 
			{
				public final void stateChanged(javax.swing.event.ChangeEvent evt) 
				{
					tpStateChanged(evt);
				}
			}
		 );
		setupText ();
		setMnemonicsAndAccelerators ();
		setFonts ();
		setColors ();
		setColorsOfTabs ();
		// createStcUI builds the tab panels, which the popup menus and the tab-change listeners
		// then index by tab position.
		createStcUI (tpStc); 
		boolean isAllRows = true;
		// The import button is enabled when any column in any grid is editable, and disabled when
		// every column is read-only. If there are no grids at all, the button keeps its default
		// state.
		for (int i=0; i<notebookGridList.getNumGrids(); i++)
		{
			GridColumnList gcl = notebookGridList.getGridColumnList (i);
			int numCols = gcl.getNumColumns ();
			for (int j=0; j<numCols; j++)
			{
				Column column = gcl.getColumn (j);
				if (!column.isReadOnly ())
				{
					isAllRows = false;
					break;
				}
			}
			if (!isAllRows)
			{
				pbImportSettings.setEnabled (true);
				break;
			}
			else
			{
				pbImportSettings.setEnabled (false);
			}
		}
	
		RdmDebug.exit("StcHolderPanel.initializePanel()");
	}


	//------------------------------------------------------------------------
	// menuActionPerformed
	//------------------------------------------------------------------------
	/**
	 * Handle the STC table popup menu items: sort, set reference column and
	 * enter data.
	 */
	public void menuActionPerformed(ActionEvent e)
	{		
		RdmDebug.entry("StcHolderPanel.menuActionPerformed()");
		JMenuItem source = (JMenuItem) e.getSource();
		int index = tpStc.getSelectedIndex();
		StcPanel paSource = arrStcPanels[index];
		JTable tableRef = paSource.getTbReference();
		RefTableModel refTableModel = (RefTableModel)tableRef.getModel();
		JTable tableStc = paSource.getTbStc();
		StcTableModel stcTableModel = (StcTableModel)tableStc.getModel();
		// iLastSelectedColNum is a view index set by the last right-click on a header. It is
		// converted to a model index before the model's columns array is used.
		final int modelCol = tableStc.convertColumnIndexToModel 
						(iLastSelectedColNum);
			RdmDebug.debug ("In menuActionPerformed, col = "+iLastSelectedColNum);
		RDMResourceBundle rb = StcEnvironment.instance().getStcResourceBundle();

		if (source.getText ()==rb.getMessage("Stc_miSort"))
		{
			// Sorting reorders the shared client list. Since every table model reads from that
			// list, all panels change order, and both tables are refreshed.
			Collections.sort(listClientMachines, 
					 new BaseTableModel.ColumnComparator(
					 (stcTableModel.getColumns ())[modelCol], true));
			tableStc.tableChanged(new TableModelEvent(tableStc.getModel ()));
			tableRef.repaint ();
			tableStc.repaint ();
		}
		else if (source.getText ()==rb.getMessage("Stc_miSetRefCol"))
		{
			setReferenceColumn ((stcTableModel.getColumns ())[modelCol]);
			// After a new reference column is chosen, the reference menus are rebuilt so that the
			// "other reference column" list leaves out the new one.
			createPopupMenuForRefTable ();
		}
		else if (source.getText ()==rb.getMessage("Stc_miEnterData"))
		{
			boolean isFromReference = false;
			enterDataForSelectedRows (isFromReference);
		}
		RdmDebug.exit("StcHolderPanel.menuActionPerformed()");
	}


	//------------------------------------------------------------------------
	// menuActionPerformedForRef
	//------------------------------------------------------------------------
	/**
	 * Handle the reference table popup menu items: sort, remove or unconfigure
	 * systems, enter data and choose another reference column.
	 */
	public void menuActionPerformedForRef(ActionEvent e)
	{		
		RdmDebug.entry("StcHolderPanel.menuActionPerformedForRef()");
		JMenuItem source = (JMenuItem) e.getSource();
		int index = tpStc.getSelectedIndex();
		StcPanel paSource = arrStcPanels[index];
		final JTable tableRef = paSource.getTbReference();
		RefTableModel refTableModel = (RefTableModel)tableRef.getModel ();
		RdmDebug.debug ("In menuActionPerformedForRef, col = "+iLastSelectedColNum);
		
		RDMResourceBundle rb = StcEnvironment.instance().getStcResourceBundle();
		if (source.getText () == rb.getMessage("Stc_miSort"))
		{
			// The reference table sorts on its model column 0, which is the reference column,
			// always in ascending order because the flag is true.
			Collections.sort(listClientMachines,
				new BaseTableModel.ColumnComparator(
				(refTableModel.getColumns ())[0], true));
			tableRef.tableChanged(new TableModelEvent(tableRef.getModel ()));
			tableRef.repaint ();
		}
		else if (source.getText () == rb.getMessage("Stc_miRemoveSystem"))
		{
			removeSystemSelected();
		}
		else if (source.getText () == rb.getMessage("Stc_miUnconfigureSystem"))
		{
			unconfigureSystemSelected();
		}
		else if (source.getText () == rb.getMessage("Stc_miEnterData"))
		{
			boolean isFromReference = true;
			enterDataForSelectedRows (isFromReference);
		}
		else
		{
			// The chosen menu text is matched against the list of candidate reference columns. The
			// first panel whose STC model has that column supplies the new reference column.
			String columnName = null;
			String [] refList = getRefColList();
			for (int i=0; i<refList.length; i++)
			{
				if (source.getText () == refList [i])
				{
					columnName = refList[i];
				}
			}
			StcTableModel bTableModel = null;
			for (int i=0; i<arrStcPanels.length; i++)
			{
				bTableModel = (StcTableModel)
					arrStcPanels[i].getTbStc().getModel();
				int colNum = 
					bTableModel.getColumn (columnName);
				// getColumn returns -1 when this panel's model has no column with that name.
				if (colNum != -1) 
				{
					setReferenceColumn ((bTableModel.getColumns ())[colNum]);
					createPopupMenuForRefTable ();
					break;
				}
			}
		}
	}

	//------------------------------------------------------------------------
	// postProcessNgl
	//------------------------------------------------------------------------
	/**
	 * Perform any post processing of STC data - this method should be overridden by dependent classes
	 */
	public void postProcessNgl ()
	{
	}
	

	//------------------------------------------------------------------------
	// <setNotebookGridList> 
	//------------------------------------------------------------------------
	/**
	 * Set the notebook grid list object
	 * @param ngl notebookGrid list
	 */
	public void setNotebookGridList (NotebookGridList ngl)
	{
		RdmDebug.entryExit("StcHolderPanel.setNotebookGridList()");
		notebookGridList = ngl;
	}
	

	//------------------------------------------------------------------------
	// <setPaCurrentStc> 
	//------------------------------------------------------------------------
	/**
	 * Listener for determining the focus of the execution as based on the StcPanel selected
	 */	
	public void setPaCurrentStc ()
	{
		RdmDebug.entry("StcHolderPanel.setPaCurrentStc()");

		final int tabbedPaneIndex = tpStc.getSelectedIndex ();
		paCurrentStc = (StcPanel)arrStcPanels[tabbedPaneIndex];
		RdmDebug.debug ("Index: "+tabbedPaneIndex+" Focus = "
			+paCurrentStc.getPanelName ()); // debug
		RdmDebug.exit("StcHolderPanel.setPaCurrentStc");
	}
	
	//------------------------------------------------------------------------
	// <setPanel> 
	//------------------------------------------------------------------------
	/**
	 * Set StcPanel for this GUI. The stcPanel is a panel designed specifically for the presentation of STC data.
	 * @param panel
	 */
	public void setPanel (StcPanel panel)
	{
		RdmDebug.entryExit("StcHolderPanel.setPanel()");
		stcPanel = panel;
	}
	

	//------------------------------------------------------------------------
	// <setReferenceColumn> 
	//------------------------------------------------------------------------
	/**
	 * Set reference column from popup menu in tables
	 */
	public void setReferenceColumn (Column newReferenceColumn)
	{
		RdmDebug.entry("StcHolderPanel.setReferenceColumn()");
		for (int i=0; i<arrStcPanels.length ; i++)
		{
			arrStcPanels[i].setRefColumn (newReferenceColumn);
		}
		columnReference = newReferenceColumn;
		RdmDebug.exit("StcHolderPanel.setReferenceColumn()");
	}
	
	//------------------------------------------------------------------------
	/**
	 * Callback for database failure
	 * @param reason reason code for failure
	 */
	public void dbRequestFailed (int reason)
	{}

	/**
	 * Callback for database results 
	 * @param dbResults
	 */
	public void haveDbResults (DbAccessResultBean dbResults)
	{}
	
	//------------------------------------------------------------------------
	// createFrameContents
	//------------------------------------------------------------------------
	public Container createFrameContents()
	{
		RdmDebug.entry("StcHolderPanel.createFrameContents()");
		TaskTemplateManager ttm = (TaskTemplateManager)StcEnvironment.instance().getTemplateManager();
		String tm = ttm.getTaskName ();
		//Set title info
		StcEnvironment.instance().getTemplateManager().setTitle(StcEnvironment.instance().getStcResourceBundle().getMessage("StcTitle") + ": " + tm);
		//initialize the help context
		containingFrame.setHelpContext(this, containingFrame.getHelpString());
		containingFrame.setHelpContext(getHelpButton(), containingFrame.getHelpString());
		setVisible (true);
		RdmDebug.exit("StcHolderPanel.createFrameContents()");
		return this;
	}

	/**
	 * Sets icon to the image for the Task Template
	 */
	protected void setIcon()
	{
		RdmDebug.entry("StcHolderPanel.setIcon()");
	    ImageIcon icon = new ImageIcon(getClass()
											 .getResource("/com/ibm/rdm/template/base/TaskInstance.gif"));
	    containingFrame.setIconImage(icon.getImage());
		RdmDebug.exit("StcHolderPanel.setIcon()");
	}

	//------------------------------------------------------------------------
	// okButtonPushedWithExecuteTaskChecked
	//------------------------------------------------------------------------
	/**
	 * Handle the UI with respect to saving data, then launch the scheduler
	 */
	public void okButtonPushedWithExecuteTaskChecked ()
	{
		RdmDebug.entry("StcHolderPanel.okButtonPushedWithExecuteTaskChecked()");
		closeEditingSoDataWontBeLostWhenButtonClicked();

		RDMResourceBundle rb = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.base.nls.BaseNLS"); 

		try
		{
			JobConfiguration jobConfiguration = stcManager.getJobConfiguration();

			// Before going any further, save a backup copy of all client machine
			// attributes so we can restore the ones in a consistent state if the
			// validation fails and users elected not to ignore system disqualification
			//
			Hashtable hashBackupClientMachine = new Hashtable();
			ArrayList listBackupClientMachineAttributes = new ArrayList();
			ArrayList listClientMachines = jobConfiguration.getClientMachines();
			Iterator itr = listClientMachines.iterator();

			while (itr.hasNext())
			{	
				ClientMachine clientMachine = (ClientMachine)itr.next();

				// Each machine is keyed by its moid so that a restored attribute can find its
				// owning machine again through the attribute's own moid.
				hashBackupClientMachine.put(new Long(clientMachine.getMoid()), clientMachine);

				ClientMachineAttribute[] arrBackupClientMachineAttributes = clientMachine.getClientParameters();
				for (int i=0; i<arrBackupClientMachineAttributes.length; i++)
				{	
					// Copies are taken before validation because handleValidation runs
					// doValidation on these same ClientMachine objects. If validation fails, the
					// copies restore each parameter value to what it was before validation ran.
					listBackupClientMachineAttributes.add(arrBackupClientMachineAttributes[i].makeCopy());
				}
			}

			// Validation fails only when the user is shown the error dialog. In that case nothing
			// is saved, the frame stays open, and the user can correct the data and press OK
			// again.
			boolean isValid = handleValidation();

			if (isValid == false)
			{
				// Each backed-up attribute is written back through putParameter with its parm id
				// and value. Parameters that did not exist before validation are not removed.
				itr = listBackupClientMachineAttributes.iterator();
				while (itr.hasNext())
				{
					ClientMachineAttribute clientMachineAttribute = (ClientMachineAttribute)itr.next();

					ClientMachine clientMachine = (ClientMachine)hashBackupClientMachine.get(new Long(clientMachineAttribute.getMoid()));

					// An attribute whose moid no longer matches a machine in the job configuration
					// is skipped.
					if (clientMachine != null)
					{
						clientMachine.putParameter(clientMachineAttribute.getParmId(), clientMachineAttribute.getValue());
					}
				}
				return;
			}

			// The order matters here. Client attributes are pushed into the job configuration,
			// then the data is saved, then the column layout is stored. Only after that is the
			// scheduler launched and the UI disposed.
			stcManager.updateClientAttributes(jobConfiguration);
			stcManager.saveData();
			updateColumnInfoInDb ();
			TaskTemplateManager templateManager = (TaskTemplateManager) StcEnvironment.instance().getTemplateManager();
			templateManager.launchScheduler();
			// disposeStcUI checks for a missing top-level frame, unlike the plain dispose in
			// okButtonPushed.
			disposeStcUI();
		}
		catch (StcFatalException e)
		{
			RdmDebug.error (e.toString());
		}

		RdmDebug.exit("StcHolderPanel.okButtonPushedWithExecuteTaskChecked()");
	}

	//------------------------------------------------------------------------
	// okButtonPushed
	//------------------------------------------------------------------------
	/**
	 * Handle the UI with respect to saving data
	 */
	public void okButtonPushed()
	{
		RdmDebug.entry("StcHolderPanel.okButtonPushed()");
		closeEditingSoDataWontBeLostWhenButtonClicked();

		RDMResourceBundle rb = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.base.nls.BaseNLS"); 

		try
		{
			JobConfiguration jobConfiguration = stcManager.getJobConfiguration();

			// Before going any further, save a backup copy of all client machine
			// attributes so we can restore the ones in a consistent state if the
			// validation fails and users elected not to ignore system disqualification
			//
			Hashtable hashBackupClientMachine = new Hashtable();
			ArrayList listBackupClientMachineAttributes = new ArrayList();
			ArrayList listClientMachines = jobConfiguration.getClientMachines();
			Iterator itr = listClientMachines.iterator();

			while (itr.hasNext())
			{	
				ClientMachine clientMachine = (ClientMachine)itr.next();

				// This uses the same backup-and-restore scheme as
				// okButtonPushedWithExecuteTaskChecked. It keeps the attribute values as they were
				// before validation when the user must correct errors.
				hashBackupClientMachine.put(new Long(clientMachine.getMoid()), clientMachine);

				ClientMachineAttribute[] arrBackupClientMachineAttributes = clientMachine.getClientParameters();
				for (int i=0; i<arrBackupClientMachineAttributes.length; i++)
				{	
					listBackupClientMachineAttributes.add(arrBackupClientMachineAttributes[i].makeCopy());
				}
			}

			boolean isValid = handleValidation();

			if (isValid == false)
			{
				itr = listBackupClientMachineAttributes.iterator();
				while (itr.hasNext())
				{
					ClientMachineAttribute clientMachineAttribute = (ClientMachineAttribute)itr.next();

					ClientMachine clientMachine = (ClientMachine)hashBackupClientMachine.get(new Long(clientMachineAttribute.getMoid()));

					if (clientMachine != null)
					{
						clientMachine.putParameter(clientMachineAttribute.getParmId(), clientMachineAttribute.getValue());
					}
				}
				return;
			}

			// Data is saved before listeners are told, so each savingValidSTCData callback sees
			// the stored state for lToid.
			stcManager.updateClientAttributes(jobConfiguration);
			stcManager.saveData();
			updateColumnInfoInDb ();
			
			int listenerCount = stcListeners.size();
			
			// Each listener runs in its own try block, so an exception in one listener is logged
			// and does not stop later listeners or the closing of the frame.
			for ( int i = 0; i < listenerCount; i++ ) {
				try
				{
					((StcHolderPanelListener)stcListeners.get( i )).savingValidSTCData(lToid);
				}
				catch ( Exception ignored )
				{
					RdmDebug.error( ignored );
				}
			}

			((JFrame)getTopLevelAncestor()).dispose ();
		}
		catch (StcFatalException e)
		{
			RdmDebug.error (e.toString());
		}

		RdmDebug.exit("StcHolderPanel.okButtonPushed()");
	}

	/**
	 * Handle any invalid target system configuration errors if these errors occur 
	 * @return boolean false if disqualified systems with errors were reported to the user
	 */
	protected boolean handleValidation() throws StcFatalException {
		RdmDebug.entry("StcHolderPanel.handleValidation()");
		// isValid starts out true. It turns false only when the errors dialog is actually shown.
		boolean isValid = false;
		boolean errorsExist = false;
		isValid = true;

		// Any dialog from an earlier OK attempt is closed first, so that at most one errors dialog
		// is open.
		dismissErrorDialog(); // Get rid of the dialog if it's present
		
		JobConfiguration jobConfiguration = stcManager.getJobConfiguration();
		stcManager.doValidation(jobConfiguration);
		ArrayList listClientMachines = jobConfiguration.getClientMachines();
							
		Iterator itr = listClientMachines.iterator();
		// This loop only detects whether any machine has errors. It stops at the first one.
		while (itr.hasNext())
		{
			ClientMachine clientMachine = (ClientMachine)itr.next();
			if (clientMachine.getErrorObjects().size() != 0)
			{
				errorsExist = true;
				break;
			}
		}
								
		int systemDisqualification = stcManager.getIgnoreSystemDisqualification ();

		ArrayList listQualifiedClientMachines = new ArrayList();
		// The errors dialog is shown only in GUI mode, only when the disqualification setting
		// returned by the manager is 0, and only when some machine has errors. In background mode
		// this method always returns true.
		if (errorsExist && bShowUI && systemDisqualification == 0)
		{
			itr = listClientMachines.iterator();
			while (itr.hasNext())
			{
				ClientMachine clientMachine = (ClientMachine)itr.next();

				// This takes a machine-level status parameter. A machine is listed only when that
				// value equals "0", ignoring case, and the machine carries error objects. If the
				// parameter is missing, compareToIgnoreCase is called on null.
				String value = clientMachine.getParameter(2000003);
				int systemQualificationStatus = value.compareToIgnoreCase(String.valueOf (0));

				if (systemQualificationStatus == 0)
				{
					if (clientMachine.getErrorObjects().size() != 0)
					{
						listQualifiedClientMachines.add(clientMachine);
					}
				}
			}

			// If errors exist but no machine has the matching status, validation passes and saving
			// continues.
			if (listQualifiedClientMachines.size() != 0)
			{
				JFrame frame = getRDMFrame();
				// The final argument is false. This panel is passed in as the owner, and the
				// dialog is kept in dlgStcErrors so that dismissErrorDialog can close it later.
				dlgStcErrors = new DialogSTCErrors(frame, this, listQualifiedClientMachines, false);
				dlgStcErrors.setVisible (true);
				isValid = false;
			}
		}
		RdmDebug.exit("StcHolderPanel.handleValidation()");
		return isValid;
	}
	
	//------------------------------------------------------------------------
	// initializeStcManager
	//------------------------------------------------------------------------
	/**
	 * Initialize the StcManager object and associated data
	 * @param config - the configuration of clients for this task
	 * @throws StcFatalException if no clients are configured for the task
	 */
	public void initializeStcManager (JobConfiguration config) throws StcFatalException
	{
		RdmDebug.entry("StcHolderPanel.initializeStcManager()");
		stcManager = new StcManager (lToid, config, bShowUI);
		RDMResourceBundle rb = StcEnvironment.instance().getStcResourceBundle();
		inputRepository = stcManager.getInputRepository();
		outputRepository = stcManager.getOutputRepository();
        // Information already retrieved for the configuration - in Task Template
		listClientMachines = config.getClientMachines();
		//Return if no clients to process
		String sMsg = rb.getMessage("RDM_StcNoConfiguredClientsForTask");
		// A configuration with no clients is fatal, so the constructor cannot finish.
		if (listClientMachines.size() == 0)
		{
			throw new StcFatalException(sMsg);
		}
		try
		{
			// Report an invalid task
			List listT = inputRepository.getTaskGeneralInfoByToid( lToid );
			// A missing task row is only reported to the user and does not stop processing. SQL
			// errors here are ignored.
			if (listT != null && listT.size() > 0)
			{
				TaskGeneralInfo info = (TaskGeneralInfo) listT.get (0);
			}
			else
			{
				sMsg = rb.getMessage("RDM_StcInvalidTask");
				String title = rb.getMessage("StcTitle");
				JOptionPane.showMessageDialog(getRDMFrame(), sMsg, title, JOptionPane.ERROR_MESSAGE);
			}
		}
		catch (SqlExecutorException sqe)
		{
			// Failure to read the task info is ignored here
		}
		RdmDebug.exit("StcHolderPanel.initializeStcManager()");
	}
	/**
	 * Dispose the enclosing frame, if any. This method can be overridden if the
	 * holder panel is placed in a different container.
	 */
	public void disposeStcUI () {
		RdmDebug.entry("StcHolderPanel.disposeStcUI()");
		// This is a no-op when the panel is not inside a frame.
		if ((JFrame)getTopLevelAncestor() != null)
		{
			((JFrame)getTopLevelAncestor()).dispose ();
		}
		RdmDebug.exit("StcHolderPanel.disposeStcUI()");
	}

	/**
	 * Launch the UI landscape and wait for user interaction. This is where all GUI
	 * activity will take place.
	 */
	public void launchGrid()
	{
		RdmDebug.entry("StcHolderPanel.launchGrid()");
		initializePanel ();
		RdmDebug.entry("StcHolderPanel.launchGrid()");
	}

	/**
	 * Obtain the stcManager
	 * @return StcManager - stcManager object
	 */
	public StcManager getStcManager()
	{
		RdmDebug.entryExit("StcHolderPanel.getStcManager()");
		return stcManager;
	}
	 
	/**
	 * Obtail the array of machines IDs for this task
	 * @return long [] - array of machine IDs
	 */
	public long [] getMoids ()
	{
		RdmDebug.entryExit("StcHolderPanel.getMoids()");
		return arrMoids;
	}
	
	/**
	 * Indicates if an error condition has occurred that indicates that this execution should stop.
	 * @return boolean TRUE if no error to stop processing
	 */
	public boolean isContinue()
	{
		RdmDebug.entryExit("StcHolderPanel.isContinue()");
		return bContinue;
	}

	/**
	 * Hide and dispose the error dialog if it is currently present.
	 */
	public void dismissErrorDialog ()
	{
		RdmDebug.entry("StcHolderPanel.dismissErrorDialog()");
		// The dialog reference is cleared so a later call does nothing.
		if (dlgStcErrors != null)
		{
			dlgStcErrors.setVisible (false);
			dlgStcErrors.dispose ();
			dlgStcErrors = null;
		}	
		RdmDebug.exit("StcHolderPanel.dismissErrorDialog()");
	}
	
	private final TaskParamInfo [] getAllColumnPositions ()
	{
		RdmDebug.entry("StcHolderPanel.getAllColumnPositions()");
		try
		{
			TaskParamInfo [] taskParamArray = inputRepository.getTaskParamInfo(lToid);
			Hashtable hashParmId = new Hashtable();
      		int iLen = taskParamArray.length;
      		for(int i=0;i<iLen;i++)
			{
				TaskParamInfo taskParamInfo=taskParamArray[i];       
				int ParmId = taskParamInfo.getParmId();

				Integer iInteger = new Integer(ParmId);
				// Set to 0. If not found in GUI, 0 is returned. 
				taskParamInfo.setTaskColumnNumber (0);
				hashParmId.put(iInteger, taskParamInfo);
			}
           	int scrolledColumnPosition = 0;
			for (int j=0; j<arrStcPanels.length; j++)
			{
				JTable table = arrStcPanels[j].getTbStc ();
				StcTableModel tableModel = 
								(StcTableModel)table.getModel ();
    			int colCount = table.getColumnCount ();
				Column [] columns = tableModel.getColumns ();
				for (int k=0; k<columns.length; k++)
				{
					int parmId = columns[k].getParmId ();
					Integer key = new Integer(parmId);

					TaskParamInfo taskParamInfo = (TaskParamInfo)hashParmId.get(key);
					if (taskParamInfo != null)
					{
						// Stored positions are 1-based view indices. For example, view column 2 is
						// stored as 3. A view index of -1, meaning the column is hidden, leaves
						// the position at 0.
						int coli = table.convertColumnIndexToView (k);
						// col == -1 means the column can not be found in the JTable
						if (coli >= 0)
						{
							taskParamInfo.setTaskColumnNumber (coli+1);
							scrolledColumnPosition ++;
						}
					}
				}
			}	// for 
			RdmDebug.exit("StcHolderPanel.getAllColumnPositions()");
			return taskParamArray;
		} 
			catch (SqlExecutorException sqe) 
			{
				RdmDebug.error (sqe.sMsg);
			}
			return new TaskParamInfo [0];
	}

	//----getAllColumnPositionsForTaskImage
	private final TaskImageResult [] getAllColumnPositionsForTaskImage ()
	{
		RdmDebug.entry("StcHolderPanel.getAllColumnPositions()");
		try
		{
			TaskImageResult [] taskImageArray = inputRepository.getTaskImageInfoByToid(lToid);
			Hashtable hashParmId = new Hashtable();
      		int iLen = taskImageArray.length;
			for(int i=0;i<iLen;i++)
			{
				TaskImageResult taskImageInfo=taskImageArray[i];       
				int ParmId = taskImageInfo.getParmId();

				Integer iInteger = new Integer(ParmId);
				// Set to 0. If not found in GUI, 0 is returned. 
				taskImageInfo.setTaskColPos (0);
				hashParmId.put(iInteger, taskImageInfo);
			}
           	int scrolledColumnPosition = 0;
			for (int j=0; j<arrStcPanels.length; j++)
			{
				JTable table = arrStcPanels[j].getTbStc ();
				StcTableModel tableModel = 
								(StcTableModel)table.getModel ();
    			int colCount = table.getColumnCount ();
				Column [] columns = tableModel.getColumns ();
				for (int k=0; k<columns.length; k++)
				{
					int parmId = columns[k].getParmId ();
					Integer key = new Integer(parmId);

					TaskImageResult taskImageInfo = (TaskImageResult)hashParmId.get(key);
					if (taskImageInfo != null)
					{
						int coli = table.convertColumnIndexToView (k);
						// col == -1 means the column can not be found in the JTable
						if (coli >= 0)
						{
							taskImageInfo.setTaskColPos (coli+1);
							scrolledColumnPosition ++;
						}
					}
				}
			}	// for 
			RdmDebug.exit("StcHolderPanel.getAllColumnPositions()");
			return taskImageArray;
		} 
			catch (SqlExecutorException sqe) 
			{
				RdmDebug.error (sqe.sMsg);
			}
			return new TaskImageResult [0];
	}
		
	//-------------------------setColumnPositionsBeforeDisplay--------------
	//Apply any stored column positions to the notebook grid list
	private final void setColumnPositionsBeforeDisplay()
	{
		try
		{
			ColumnPosition [] arrHold = inputRepository.getColumnPositions(lToid);
			for(int i=0;i<arrHold.length;i++)
			{
				// Positions are stored by parm id and applied before helper grids are merged.
				notebookGridList.setColumnPositionByParmId(arrHold[i].getParmId(),arrHold[i].getPosition());
			}	
		}
		catch(SqlExecutorException sqe)
		{
			RdmDebug.error (sqe.sMsg);
		}
	}
	//------------------------------------------------------------------------
	// updateColumnInfoInDb
	//------------------------------------------------------------------------
	/**
	 * Update the table properties
	 */
	private final void updateColumnInfoInDb ()
	{
		int iParmId = columnReference.getParmId();
		TaskParamInfo[] taskParamInfoArray = getAllColumnPositions();

		// Task Image info
		TaskImageResult[] taskImageInfoArray = getAllColumnPositionsForTaskImage();
			
		try
		{
			// The reference column, the parameter positions and the image positions are written in
			// that order. All three positions were computed from the current view before any
			// write.
			outputRepository.updateReferenceColumnByTask(lToid, iParmId);
									
			outputRepository.updateColumnPositionInTaskParameterByTask(lToid, taskParamInfoArray);
			// image parameters
			outputRepository.updateColumnPositionInTaskImageByTask(lToid, taskImageInfoArray);
		}
		catch (SqlExecutorException sqe)
		{	
			RdmDebug.error (sqe.sMsg);
		}
	}

	/**
	 * Create a new frame carrying the icon of the containing frame, for use as dialog parent
	 * @return JFrame 
	 */
	protected JFrame getRDMFrame()
	{
		// A new, invisible frame is used as the parent for dialogs. When the containing frame has
		// an icon, it is copied to the new frame.
		JFrame frame = new JFrame();
		Image iconImage = containingFrame.getIconImage();
		if (iconImage != null)
		{
			frame.setIconImage(iconImage);
		}
		else
		{
			frame = new JFrame();
		}
		return frame;
	}
	
	//------------------------------------------------------------------------
	// getHelpButton 
	//------------------------------------------------------------------------
	/**
	 * Obtain the help button associated with the buttons in this panel
	 * @return JButton the help button
	 */
	public JButton getHelpButton ()
	{
		RdmDebug.entryExit("StcHolderPanel.getHelpButton()");
		return pbHelp;
	}
	
	//------------------------------------------------------------------------
	// getExecuteCheckBox 
	//------------------------------------------------------------------------
	/**
	 * Obtain the JCheckBox associated with executing tasks after STC
	 * @return JCheckBox the check box
	 */
	public JCheckBox getExecuteCheckBox ()
	{
		RdmDebug.entryExit("StcHolderPanel.getExecuteCheckBox()");
		return ckExecute;
	}
	
	//------------------------------------------------------------------------
	// setupText
	//------------------------------------------------------------------------
	/**
	 * Setup the text for all panel labels and buttons.
	 */
	private final void setupText ()
	{
		RDMResourceBundle rb = StcEnvironment.instance().getStcResourceBundle();
		pbOK.setText(rb.getMessage("StcOKButton"));
		pbCancel.setText(rb.getMessage("StcCancelButton"));
		pbHelp.setText(rb.getMessage("StcHelpButton"));
		pbImportSettings.setText(rb.getMessage("StcImportButton"));
		ckExecute.setText(rb.getMessage("StcExecuteCheckBox"));
	}
	
	//------------------------------------------------------------------------
	// setMnemonicsAndAccelerators
	//------------------------------------------------------------------------
	/**
	 * Setup the mnemonics and accelerators for both labels and buttons for keyboard convenience
	 */
	private final void setMnemonicsAndAccelerators () 
	{
		RDMResourceBundle rb = StcEnvironment.instance().getStcResourceBundle();
		String mnOK = rb.getMessage("StcOKButton_HK");
		String mnCancel = rb.getMessage("StcCancelButton_HK");
		String mnHelp = rb.getMessage("StcHelpButton_HK");
		String mnImport = rb.getMessage("StcImportButton_HK");
		String mnExecute = rb.getMessage("StcExecuteCheckBox_HK");
		// Each mnemonic is the first character of its message, so an empty message throws an
		// exception.
		pbOK.setMnemonic(mnOK.charAt(0));
		pbCancel.setMnemonic (mnCancel.charAt (0));
		pbHelp.setMnemonic (mnHelp.charAt (0));
		pbImportSettings.setMnemonic (mnImport.charAt (0));
		ckExecute.setMnemonic (mnExecute.charAt (0));
	}

	//------------------------------------------------------------------------
	// setFonts
	//------------------------------------------------------------------------
	/**
	 * Setup the fonts for both labels and buttons in this panel
	 */
	private final void setFonts()
	{
		int size = 12;
		int style = Font.PLAIN;
		Font font = new Font ("Dialog", style, size);
		pbOK.setFont (font);
		pbCancel.setFont (font);
		pbHelp.setFont (font);
		pbImportSettings.setFont (font);
		ckExecute.setFont (font);
	}

	//------------------------------------------------------------------------
	// tpStateChanged
	//------------------------------------------------------------------------
	/**
	 * Change the tab pane based on the grid that has been selected 
	 * via mouse click.
	 */
	private final void tpStateChanged(javax.swing.event.ChangeEvent evt) 
	{
		setColorsOfTabs ();
		// Help for the help button is replaced with the help of the grid whose name matches the
		// selected tab title.
		int i = tpStc.getSelectedIndex();
		String tabTitle = tpStc.getTitleAt(i);
		
		//update the help context
		containingFrame.getHelpContext().removeHelp(getHelpButton ());

		int numGrids = notebookGridList.getNumGrids();
		for(int j = 0; j < numGrids; j++)
		{
			GridColumnList gcl = notebookGridList.getGridColumnList (j);
			String helpTabTitle = gcl.getName();
			if(helpTabTitle.equals(tabTitle))
			{
				String helpTxt = gcl.getHelp();	
				containingFrame.getHelpContext().addHelp(getHelpButton (), helpTxt);
			}
		
		}  	
	}

	//------------------------------------------------------------------------
	// setColorsOfTabs
	//------------------------------------------------------------------------
	/**
	 * Setup the colors for the grid tab panes
	 */
	protected void setColorsOfTabs() {
        WindowAttributes   winAttr = containingFrame.getTaskActivator().getMainConsole().getWindowAttributes();

		// Without window attributes, the tabs keep their default colors.
		if (winAttr == null) return;
		Color activeTextColor = (Color) winAttr.getAppearanceColor( 3 );
		Color activeBackColor = (Color) winAttr.getAppearanceColor( 2 );
		Color inactiveTextColor = (Color) winAttr.getAppearanceColor( 6 );
		Color inactiveBackColor = (Color) winAttr.getAppearanceColor( 5 );
		TWGConsoleColor panelBkColor = TWGConsoleColor.getControlColor();
		TWGConsoleColor panelTextColor = TWGConsoleColor.getControlTextColor();
		int t = tpStc.getTabCount();
		int s = tpStc.getSelectedIndex();
		// The selected tab gets the active colors, and every other tab gets the console control
		// colors.
		for (int i =0; i < t; i++) {
			if (i != s) {
				tpStc.setBackgroundAt( i, panelBkColor );
				tpStc.setForegroundAt( i, panelTextColor );
			}
			else {
				tpStc.setBackgroundAt( i, activeBackColor );
				tpStc.setForegroundAt( i, activeTextColor );
			}
		}
		tpStc.revalidate();
		tpStc.repaint();
	}

	//------------------------------------------------------------------------
	// setColors
	//------------------------------------------------------------------------
	/**
	 * Setup the W2k colors used for both labels and buttons in this panel
	 */
	 private final void setColors ()
	 {
		WindowAttributes waAttributes = GetWindowAttributes ();
		if (waAttributes == null) {
			return;
		}
		Color linkColor = (Color) waAttributes.getAppearanceColor( 3 );
		Color inactiveBackColor = (Color) waAttributes.getAppearanceColor( 2 );
		TWGConsoleColor btnColor = TWGConsoleColor.getButtonColor();
		TWGConsoleColor btnColorHtml = TWGConsoleColor.getControlColor();
		Color backgroundColor = (Color) waAttributes.getAppearanceColor( 7 );
		TWGConsoleColor foreColor = TWGConsoleColor.getControlTextColor();
		
		this.setBackground( backgroundColor );
		tpStc.setBackground(backgroundColor);
		
		pbOK.setBackground( btnColor );
		pbOK.setForeground( foreColor );
		pbCancel.setBackground( btnColor );
		pbCancel.setForeground( foreColor );
		pbHelp.setBackground( btnColor );
		pbHelp.setForeground( foreColor );
		pbImportSettings.setBackground( btnColor );
		pbImportSettings.setForeground( foreColor );
		ckExecute.setBackground( backgroundColor );
		ckExecute.setForeground( linkColor );
	}		

	//------------------------------------------------------------------------
	// initComponents
	//------------------------------------------------------------------------
	/**
	 * Initialize components in the grid presentation
	 * 
	 */
	private final void initComponents()//GEN-BEGIN:initComponents
	{
		pbOK = new JButton();
		pbCancel = new JButton();
		pbHelp = new JButton();
		pbImportSettings = new JButton();
		ckExecute = new JCheckBox();
		tpStc = new JTabbedPane();
		
		setLayout (new GridBagLayout());
		setPreferredSize (new Dimension(640, 480));
		setMinimumSize (new Dimension(640, 480));
		pbOK.setText("pbOK");
		pbOK.setPreferredSize (new Dimension(87, 25));
		pbOK.setMinimumSize (new Dimension(87, 25));
		pbOK.addActionListener (new ActionListener() {
			public final void actionPerformed (ActionEvent e) {
				pbOKActionPerformed (e);
			}
		});
		
		GridBagConstraints gridBagConstraints0;
		gridBagConstraints0 = new GridBagConstraints();
		gridBagConstraints0.gridx = 1;
		gridBagConstraints0.gridy = 2;
		gridBagConstraints0.insets = new Insets (0, 0, 10, 10);
		add (pbOK, gridBagConstraints0);
		
		pbCancel.setText("pbCancel");
		pbCancel.addActionListener (new ActionListener() {
			public final void actionPerformed (ActionEvent e) {
				pbCancelActionPerformed (e);
			}
		});
		
		GridBagConstraints gridBagConstraints1;
		gridBagConstraints1 = (GridBagConstraints) new GridBagConstraints();
		gridBagConstraints1.gridx = 2;
		gridBagConstraints1.gridy = 2;
		gridBagConstraints1.insets = new Insets (0, 0, 10, 10);
		add (pbCancel, gridBagConstraints1);
		
		pbHelp.setText ("pbHelp");
		pbHelp.setPreferredSize (new Dimension(87, 25));
		pbHelp.setMinimumSize (new Dimension(87, 25));
		
		GridBagConstraints gridBagConstraints2;
		gridBagConstraints2 = (GridBagConstraints) new GridBagConstraints();
		gridBagConstraints2.gridx = 3;
		gridBagConstraints2.gridy = 2;
		gridBagConstraints2.insets = new Insets (0, 0, 10, 10);
		add (pbHelp, gridBagConstraints2);
		
		pbImportSettings.setText ("pbImportSettings");
		pbImportSettings.addActionListener (new ActionListener() {
			public final void actionPerformed (ActionEvent e) {
				pbImportSettingsActionPerformed (e);
			}
		});
		
		GridBagConstraints gridBagConstraints3;
		gridBagConstraints3 = (GridBagConstraints) new GridBagConstraints();
		gridBagConstraints3.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints3.insets = new Insets (10, 10, 0, 0);
		add (pbImportSettings, gridBagConstraints3);
		
		ckExecute.setText ("ckExecute");
		ckExecute.addActionListener (new ActionListener() {
			public final void actionPerformed (ActionEvent e) {
				ckExecuteActionPerformed (e);
			}
		});
		
		GridBagConstraints gridBagConstraints4;
		gridBagConstraints4 = (GridBagConstraints) new GridBagConstraints();
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = 2;
		gridBagConstraints4.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints4.weightx = 1.0;
		gridBagConstraints4.insets = new Insets (0, 10, 10, 10);
		add (ckExecute, gridBagConstraints4);
		
		GridBagConstraints gridBagConstraints5;
		gridBagConstraints5 = (GridBagConstraints) new GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridy = 1;
		gridBagConstraints5.gridwidth = 4;
		gridBagConstraints5.fill = GridBagConstraints.BOTH;
		gridBagConstraints5.insets = new Insets (10, 10, 10, 10);
		gridBagConstraints5.weightx = 1.0;
		gridBagConstraints5.weighty = 1.0;
		add (tpStc, gridBagConstraints5);
	}
	//GEN-END:initComponents
	
	private final void ckExecuteActionPerformed (ActionEvent e) {
		this.buttonActionPerformed (e);
	}
	
	private final void pbImportSettingsActionPerformed (ActionEvent e) {
		this.buttonActionPerformed (e);
	}
	
	private final void pbCancelActionPerformed (ActionEvent e) {
		this.buttonActionPerformed (e);
	}
	
	private final void pbOKActionPerformed (ActionEvent e) {//GEN-FIRST:event_pbOKActionPerformed
		this.buttonActionPerformed (e);
	}//GEN-LAST:event_pbOKActionPerformed
	
	/**
	 * 
	 * This method is designated to initialize any field state for StcHolderPanel. There is only one 
	 * such method.
	 *
	 */
	private final void initFields () {
		listClientMachines = new ArrayList ();
		paCurrentStc = null;
		iRunOnlyOnConfiguredSystems = 0;
		bContinue = true;
		dlgStcErrors = null;
	}
	
	/**
	 * Constructor for putting up the GUI - this is used for System Targeting Controller
	 * All information required to run this program is contained within the JobConfiguration object
	 * @param lToid - the task object
	 * @param config - the configuration of clients for the specified task
	 * @param bShowUI - indicates whether the UI landscape is to be presented or not
	 * @throws StcFatalException if the task is not valid or has no configured clients
	 */

	public StcHolderPanel ( long lToid, JobConfiguration config, boolean bShowUI ) throws StcFatalException
	{
		// initFields must run first because it resets the list, the flags and the dialog reference
		// that the later steps rely on.
		initFields ();
		RdmDebug.entry("StcHolderPanel.StcHolderPanel()");
		TemplateManager templateManager = StcEnvironment.instance().getTemplateManager();
		if (templateManager != null)
		{
			// The containing frame, window attributes and icon are set up only when a template
			// manager exists. Without one, containingFrame stays unset, and methods that use it,
			// such as getRDMFrame and setColorsOfTabs, depend on a caller having set it.
			setContainingFrame(templateManager);
			waAttributes = GetWindowAttributes();
			setIcon();
		}

		// Initialize the globals
		this.lToid = lToid;
		this.bShowUI = bShowUI;

		ArrayList listClientMachines = config.getClientMachines();
		// arrMoids holds the moids in the same order as the configuration's client list. For
		// example, three machines give an array of length 3.
		arrMoids = new long [listClientMachines.size()];
		for(int i=0; i<listClientMachines.size(); i++)
		{
			ClientMachine cm = (ClientMachine) listClientMachines.get(i);
			arrMoids[i] = cm.getMoid();
		}
		
		// The listener list must exist before any caller can use addListener. It is created here
		// and not in initFields, so the protected constructor leaves it null.
		stcListeners = new ArrayList();
		
		//Initialize common resource bundles
		setResourceBundle();

		// A toid with no taskGeneral row stops construction before the StcManager is built.
		if (!isTaskValid ())
		{
			throw new StcFatalException ("Not a valid task");
		}
		
		// This throws StcFatalException when the configuration has no client machines.
		initializeStcManager (config);

		List listHelpers = stcManager.getListHelpers();

		ClientMachine []arrOfMachines=new ClientMachine[listClientMachines.size()];
		listClientMachines.toArray(arrOfMachines);
		
		Iterator iter = listHelpers.iterator();

		// Helpers compute derived values on the same ClientMachine objects held by the
		// configuration. They run once here, before any UI exists.
		while ((iter!=null)&&(iter.hasNext()))
		{
			StcHelper helper = (StcHelper)iter.next();
			helper.computeDerivedValues(arrOfMachines);
		}

		RdmDebug.exit("StcHolderPanel.StcHolderPanel()");
	}

	/*
	 * Protected default constructor for subclasses.
	 */
	protected StcHolderPanel ()
	{
		// Subclasses get only the reset fields. The listener list, manager and repositories stay
		// null until the subclass sets them up.
		initFields ();
	}
}
