package com.ibm.rdm.template.rs;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.PageImplementorBase;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TaskDataManager;
import com.ibm.rdm.template.base.TaskWizardBase;
import com.ibm.rdm.template.taskcommon.TaskNotebookBase;
import com.ibm.rdm.uicontrols.LimitedInputBoundedTextField;
import com.ibm.rdm.uicontrols.NumericTextField;
import com.tivoli.twg.console.TWGConsoleColor;
import com.tivoli.twg.guilibs.WindowAttributes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * This class implements the Lun configuration panel which appears in both
 * the RS Task wizard and the RS Task notebook.
 */
public class RsLunPanel extends PageImplementorBase
                        implements TaskCommonConstants,RsTemplateConstants, ActionListener
{

    /**
     * waAttributes and tmTableModel are static, so all instances share them. Each initPage
     * replaces waAttributes for every panel.
     */
    public static WindowAttributes waAttributes;
    /** The Table Model for Table Panel */
    protected static DefaultTableModel tmTableModel;
    protected JTable tbTable;
    // Class Variables
    protected boolean        bUseWizard;
    protected RsDialogLun    dlgRsLuns;

    protected TaskDataManager     taskDataManager;
    protected TaskNotebookBase    notebookParent;
    protected TaskWizardBase      wizardParent;
    protected RsTemplateManager   tm;                      // Template Manager

    private javax.swing.JTextArea taDescription;
    private javax.swing.JPanel paTable;
    private javax.swing.JButton pbDelete;
    private javax.swing.JButton pbCreate;
    private javax.swing.JCheckBox ckPanelBoot;
    private int                   selRow;               // store the selected row
    private AbstractTableModel    lunTableModel;

    private ArrayList             arrlLunTableData;     // ArrayList of the Lun info
    private JScrollPane           scrollPane;

    private RDMResourceBundle     nlsBundle;            // Resource Bundle for
                                                        // this panel

    private String                sParamSelectHelp;     // Specific Helpfile names
    private String                sParamCreateEditHelp;

    private RsTaskLunPanelInfo    newLunInfo;

    private String                sStorageServerValue;  // storage server

    private javax.swing.JComboBox  comboBoxServer;
    private javax.swing.JComboBox  comboBoxRaid;
    private NumericTextField                 txNField;
    private NumericTextField                 txSField;
    private LimitedInputBoundedTextField               txField;
    private Hashtable             serverHashtable;
    private RsXmlStorage[]        rsxmlstorage;
    private boolean               bdialogflag;
    private boolean               beditDelete;


    public void initPage()
    {
        // Colors are read again in setColors. This copy is kept in the shared static field.
        waAttributes = GetWindowAttributes();
        initComponents();
        prepareAndSetupTable();
        setupColumnText();
        setupText();
        setMnemonicsAndAccelerators();
        setFonts();
        setColors();
    }


    /**
     * Setup the Table.
     * This causes the table to be painted.
     */
    protected void prepareAndSetupTable()
    {
        // Create the Table and place it within a JScrollPane.
        tbTable    = new JTable();
        scrollPane = new JScrollPane( tbTable );

        // paTable uses BorderLayout, set in initComponents, so the scroll pane fills the table
        // area.
        paTable.add( scrollPane, BorderLayout.CENTER );

        // Configure the table.
        tbTable.setRowHeight( 22 );
        tbTable.setRowSelectionAllowed( true );

        // Setup the table's Model.  This is where the
        // table content is retrieved from.
        lunTableModel    = loadLunTableData();

        tbTable.setModel( lunTableModel );
        // Users may reorder columns in the view, but the editor and header setup uses view indices
        // 0..4.
        tbTable.getTableHeader().setReorderingAllowed( true );

        // Enable the Delete button whenever the table gains focus.
        tbTable.addFocusListener(new FocusListener() {
            // Delete becomes available whenever the table gets focus, even if no row is selected.
            // The delete handler then returns early when nothing is selected.
            public final void focusGained(FocusEvent evt) {
                pbDelete.setEnabled(true);
            }
            public final void focusLost(FocusEvent evt) {
            }
        });

        // Configure the Column Widths.
        TableColumnModel tcmColumnModel = tbTable.getColumnModel();
        // All five columns start at the same preferred width.
        tcmColumnModel.getColumn( 0 ).setPreferredWidth( 200 );
        tcmColumnModel.getColumn( 1 ).setPreferredWidth( 200 );
        tcmColumnModel.getColumn( 2 ).setPreferredWidth( 200 );
        tcmColumnModel.getColumn( 3 ).setPreferredWidth( 200 );
        tcmColumnModel.getColumn( 4 ).setPreferredWidth( 200 );
        initLunPrefixColumn(lunTableModel);
        initStorageServerColumn(lunTableModel);
        initRAIDLevelColumn(lunTableModel);
        initLunPanelSizeColumn(lunTableModel);
        initUnitOfSizeColumn(lunTableModel);

        // An empty list is shown with a placeholder model; drop its dummy row.
        if ( arrlLunTableData.isEmpty())
        {
            ((DefaultTableModel) lunTableModel).removeRow(0);
        }
    }
    /**
     * A null or empty prefix passes, because the loop never runs.
     */
    private final boolean checkLunPrefixAlphaNumeric(String temp)
    {
        // check if all the characters are letters or digits.
        if (temp!=null)
        {
            char[] chs = temp.toCharArray();
            for (int i = 0; i < temp.length(); i++)
            {
                if (!Character.isLetterOrDigit(chs[i])  )
                    return false;
            }
        }
        return true;

    }

    public AbstractTableModel loadLunTableData()
    {
        if (arrlLunTableData == null)
            arrlLunTableData = new ArrayList();

        // When a new lun is created or a lun is deleted, the lun table data
        // is not reloaded from tm.arrlTaskLunInfo, since that is not updated
        // until updateDataObject is called.
        if (!bdialogflag && !beditDelete)
        {
            try
            {
                // The list is cleared and rebuilt on every reload, so rows loaded earlier are
                // never duplicated.
                arrlLunTableData.clear();

                for (int i = 0; i < tm.arrlTaskLunInfo.size(); i++)
                {
                    RsTaskLunDbInfo dbInfo = (RsTaskLunDbInfo) tm.arrlTaskLunInfo.get(i);

                    String lunPrefix = dbInfo.getLunPrefix();
                    String storagServ = dbInfo.getStorageServer();
                    String raidLevel = dbInfo.getRaidLevel();
                    String size = Integer.toString(dbInfo.getSize());
                    String qualifier = dbInfo.getSizeQualifier();

                    RsTaskLunPanelInfo panellunInfo = new RsTaskLunPanelInfo(lunPrefix, storagServ,
                                                        raidLevel, size, qualifier);
                    // now we must plug in the RAID vector
                    Vector raidServerVector = getRAIDVec(storagServ);
                    panellunInfo.setRAIDVector(raidServerVector);
                    arrlLunTableData.add(panellunInfo);
                }
            }
            catch (UnsupportedOperationException e)
            {
                RdmDebug.debug("UnsupportedOperationException in loadLunTableData:"+e.getMessage());
            }

            String boottemp = tm.rsDataManager.getStringParameterValue(nlsBundle.getMessage("RS_1ST_BOOTABLE_Parm_Name"));
            // Only "1" and "0" change the checkbox. Any other value leaves the state it already
            // had, which is checked after initComponents.
            if (boottemp.equals("1"))
                ckPanelBoot.setSelected(true);
            else if (boottemp.equals("0"))
                ckPanelBoot.setSelected(false);
        }

        // JTable needs five columns for the editor and renderer setup on columns 0..4. An empty
        // list therefore gets a five-column placeholder model with one dummy row, and callers
        // remove that row after the setup.
        if (arrlLunTableData.isEmpty())
        {
            DefaultTableModel tempDef = new DefaultTableModel();
            Object[][] rowData = { { "0,0", "0,1", "0,2", "0,3", "0,4" }  };

            Object[] columnNames = { "Col 0", "Col 1", "Col 2", "Col 3", "Col 4" };
            tempDef.setDataVector(rowData,columnNames);
            return tempDef;
        }

        // Built on the panel's own list, so later changes to arrlLunTableData show up without
        // building a new model.
        return new RsLunPanelTableModel(this);

    }

    /**
     * Force a redisplay of the content in the selection table.
     * This causes a refetch of the data from the lun table data ArrayList.
     */
    protected void redisplaySelectionTable()
    {
        // The selection is captured before setModel replaces the model and clears it.
        int[] rows = tbTable.getSelectedRows();
        beditDelete = true;

        // Refreshes the storage server list before reloading, so the server combo and the RAID
        // choices of a newly picked server reflect servers added or removed since the last display.
        rsxmlstorage = RsStatic.getRsXmlStorage(tm);
        // Create the Table Model
        lunTableModel = loadLunTableData();

        // Assign the Model to the Table
        tbTable.setModel( lunTableModel );

        // Create the editors and renderers for specific columns.
        initLunPrefixColumn(lunTableModel);
        initStorageServerColumn(lunTableModel);
        initRAIDLevelColumn(lunTableModel);
        initLunPanelSizeColumn(lunTableModel);
        initUnitOfSizeColumn(lunTableModel);
        // Same placeholder rule as in prepareAndSetupTable: an empty list leaves one dummy row to
        // remove.
        if (arrlLunTableData.isEmpty())
        {
             ((DefaultTableModel) lunTableModel).removeRow(0);
        }
        // Setup the column text.
        setupColumnText();

        // Reselects the range from the first to the last row that was selected. Rows in between
        // are included even if they were not selected before.
        if (rows.length != 0)
            tbTable.addRowSelectionInterval(rows[0],rows[rows.length-1]);

    }

    /**
     * Setup the Storage Server editor in column 1.
     * @param tblModel    The table model (unused)
     */
    private final void initStorageServerColumn(AbstractTableModel tblModel)
    {
        TableColumn tcTblColumn = tbTable.getColumnModel().getColumn( 1 );

        // Create the combo menu of the storage servers.
        comboBoxServer = new javax.swing.JComboBox();
        // Only servers with a non-null name are added. If rsxmlstorage is null, the combo stays
        // empty.
        loadStorageServerCombo(comboBoxServer);
        // The actionPerformed Method of this panel handles the selection.
        comboBoxServer.addActionListener(this);

        // Set the cell editor.
        tcTblColumn.setCellEditor( new DefaultCellEditor( comboBoxServer ));

        // Set the renderer.
        // Note: This ALSO sets the tool tip text.
        DefaultTableCellRenderer rndCellRenderer = new RsLunCellRenderer();
        rndCellRenderer.setToolTipText( nlsBundle.getMessage("RDM_LunPanelStorageServerToolTip" ));
        tcTblColumn.setCellRenderer( rndCellRenderer );

    }

    /**
     * Listener method that handles when an item in the JComboBox is selected.
     * @param event ActionEvent from the combo box.
     */
    public void actionPerformed( ActionEvent event )
    {
        Object source = event.getSource();
        if ( source instanceof javax.swing.JComboBox )
        {
            javax.swing.JComboBox combo = ( javax.swing.JComboBox ) event.getSource();
            if ( combo.equals(comboBoxServer) )
            {
                String strSelection = (String)combo.getSelectedItem();
            }
        }
    }


    private final void loadStorageServerCombo( javax.swing.JComboBox combo )
    {
        if (rsxmlstorage != null)
        {
            for (int i=0; i<rsxmlstorage.length; i++)
            {
            String tmp = "";
            tmp = rsxmlstorage[i].getName();
            if (tmp != null)
                combo.addItem(tmp);
            }
        }
    }


    private final void initRAIDLevelColumn(AbstractTableModel tblModel)
    {
        TableColumn tcTblColumn = tbTable.getColumnModel().getColumn( 2 );

        // The RAID editor rebuilds its items from the row's RAID vector.
        tcTblColumn.setCellEditor( new RaidEditor(this));

    // Set the renderer.
    // Note: This ALSO sets the tool tip text.
        DefaultTableCellRenderer rndCellRenderer = new RsLunCellRenderer();
        rndCellRenderer.setToolTipText( nlsBundle.getMessage("RDM_LunPanelRAIDlevelToolTip" ));
        tcTblColumn.setCellRenderer( rndCellRenderer );

    }


    private final Vector getRAIDVec( String strtemp1 )
    {
        Vector vect = new Vector();
        if (rsxmlstorage != null)
        {
            for (int i=0; i<rsxmlstorage.length; i++)
            {
                String tmp = "";
                tmp = rsxmlstorage[i].getName();
                if (tmp != null)
                {
                    // The server name matches without regard to case, and the first match wins.
                    int diff=tmp.compareToIgnoreCase(strtemp1);
                    if (diff==0)
                    {
                        String[] rlvl = rsxmlstorage[i].getRaidLevels();
                        for (int j=0; j< rlvl.length; j++)
                        {
                            vect.add(rlvl[j]);
                        }
                        return vect;
                    }
                }
            }
        }
        return vect;
    }

    private final void initLunPanelSizeColumn(AbstractTableModel tblModel)
    {
        TableColumn tcTblColumn = tbTable.getColumnModel().getColumn( 3 );

        // Each column setup creates a new editor and overwrites the field. The model's focus
        // requests then go to the newest editor.
        txSField = new NumericTextField(6,true);

        tcTblColumn.setCellEditor( new DefaultCellEditor( txSField ));

        // Set the renderer.
        // Note: This ALSO sets the tool tip text.
        DefaultTableCellRenderer rndCellRenderer = new RsLunCellRenderer();
        rndCellRenderer.setToolTipText( nlsBundle.getMessage("RDM_LunPanelSizeToolTip" ) );
        tcTblColumn.setCellRenderer( rndCellRenderer );
    }

    private final void initUnitOfSizeColumn(AbstractTableModel tblModel)
    {
        TableColumn tcTblColumn = tbTable.getColumnModel().getColumn( 4 );
        JComboBox combo = new JComboBox();

        loadUnitOfSizeCombo(combo);
        tcTblColumn.setCellEditor( new DefaultCellEditor( combo ));

        // Set the renderer.
        // Note: This ALSO sets the tool tip text.
        DefaultTableCellRenderer rndCellRenderer = new RsLunCellRenderer();
        rndCellRenderer.setToolTipText( nlsBundle.getMessage("RDM_LunPanelUnitofSizeToolTip"));
        tcTblColumn.setCellRenderer( rndCellRenderer );

    }

    /**
     * Setup the Lun Prefix editor in column 0.
     * @param tblModel    The table model (unused)
     */
    private final void initLunPrefixColumn(AbstractTableModel tblModel)
    {
        TableColumn tcTblColumn = tbTable.getColumnModel().getColumn( 0 );

        txField = new LimitedInputBoundedTextField(null,
        "\"`~!@#$%^&*()=+{}|[]\\:';<>?/.,",null,
        10,
        10,
        true,false);

        tcTblColumn.setCellEditor( new DefaultCellEditor( txField ));

        DefaultTableCellRenderer rndCellRenderer = new RsLunCellRenderer();
        rndCellRenderer.setToolTipText( nlsBundle.getMessage("RDM_LunPanelLunPrefixToolTip" ));
        tcTblColumn.setCellRenderer( rndCellRenderer );

    }



    private final void loadUnitOfSizeCombo( javax.swing.JComboBox combo )
    {
        combo.addItem(nlsBundle.getMessage("RDM_RsDialogLun_MB"));
        combo.addItem(nlsBundle.getMessage("RDM_RsDialogLun_GB"));
        combo.addItem(nlsBundle.getMessage("RDM_RsDialogLun_TB"));
    }


    /**
     * Setup the text for every column used in the table.
     * This is primarily for Translations
     */
    private final void setupColumnText()
    {
        // Setup the Title
        tbTable.getColumnModel().getColumn( 0 ).setHeaderValue( nlsBundle.getMessage( "RDM_RsTableLun_lbLUNName" ));
        tbTable.getColumnModel().getColumn( 1 ).setHeaderValue( nlsBundle.getMessage( "RDM_RsTableLun_lbStorageServer" ));
        tbTable.getColumnModel().getColumn( 2 ).setHeaderValue( nlsBundle.getMessage( "RDM_RsTableLun_lbRAIDLevel" ));
        tbTable.getColumnModel().getColumn( 3 ).setHeaderValue( nlsBundle.getMessage( "RDM_RsDialogLun_lbSize" ));
        tbTable.getColumnModel().getColumn( 4 ).setHeaderValue( nlsBundle.getMessage( "RDM_RsTableLun_lbUnitofSize" ));
    }
    /**
     * Set the button, description and checkbox text.
     */
    private final void setupText()
    {
        // Make sure we set the text for the Create and Delete buttons.
        pbCreate.setText( nlsBundle.getMessage("RDM_pbCreate" ));
        pbDelete.setText( nlsBundle.getMessage("RDM_pbDelete" ));
        // Delete starts disabled and is enabled only by table focus.
        pbDelete.setEnabled(false);
        taDescription.setText( nlsBundle.getMessage("RDM_LunPanelDescription"));
        ckPanelBoot.setText (nlsBundle.getMessage("RDM_LunPanel_FirstBootCheckbox"));
    }

    /**
     * Set the mnemonics and keyboard accelerators
     */
    private final void setMnemonicsAndAccelerators()
    {
        // Setup the Mnemonics for the buttons
        pbCreate.setMnemonic(nlsBundle.getMessage("RDM_pbCreate_HK").charAt(0));
        pbDelete.setMnemonic(nlsBundle.getMessage("RDM_pbDelete_HK").charAt(0));
        ckPanelBoot.setMnemonic(nlsBundle.getMessage("RDM_LunPanel_FirstBootCheckbox_HK").charAt(0));

    }

    /**
     * Set the fonts for the components and table
     */
    private final void setFonts()
    {
        Font        fontBtn             = new Font( "Dialog", Font.BOLD, 12 );
        taDescription.setFont(fontBtn);

        // Fonts for the table
        Font baseFont = new Font( "Dialog", Font.PLAIN, 12);

        tbTable.setFont( baseFont );
        tbTable.getTableHeader().setFont( baseFont);
        pbCreate.setFont(baseFont);
        pbDelete.setFont(baseFont);
        ckPanelBoot.setFont(baseFont);

    }

    /**
     * Set the colors for the components and text
     */
    private final void setColors()
    {
        // Be sure to get the colors to use.
        WindowAttributes waAttrs            = GetWindowAttributes();
        // Without window attributes, the default colors are kept.
        if ( waAttrs == null )
            return;

        Color ctForeground      = waAttrs.getAppearanceColor( 3 );
        Color ctBackground      = waAttrs.getAppearanceColor( 2 );
        waAttrs.getAppearanceColor( 5 );

        TWGConsoleColor ctButton      = TWGConsoleColor.getButtonColor();      // get the button background color
        TWGConsoleColor ctControl     = TWGConsoleColor.getControlColor();     // get the table background color
        TWGConsoleColor ctControlText = TWGConsoleColor.getControlTextColor(); // get the table foreground color
        // Make sure to paint the panel appropriately.
        setBackground( ctBackground );

        taDescription.setBackground( ctBackground );
        taDescription.setForeground( ctForeground );

        paTable.setBackground(ctBackground);
        paTable.setForeground(ctForeground);


        tbTable.setBackground(ctControl);
        tbTable.setForeground(ctControlText);

        tbTable.getTableHeader().setBackground(ctControl);
        tbTable.getTableHeader().setForeground(ctControlText);

        scrollPane.getViewport().setBackground(ctControl);

        pbCreate.setBackground(ctButton);
        pbCreate.setForeground(ctControlText);

        pbDelete.setBackground(ctButton);
        pbDelete.setForeground(ctControlText);

    }



    /**
     * Commits any open cell edit through the model's setValueAt, so typed text is not lost when
     * the user clicks elsewhere or the data is saved.
     */
    private final void stopEditing(){
        if (tbTable.isEditing()){
            int i = tbTable.getEditingRow();
            int j = tbTable.getEditingColumn();

            // The editor is looked up for the cell being edited, so the column's own editor type
            // is used (text field, combo or RaidEditor).
            TableCellEditor cellEditor = tbTable.getCellEditor(i, j);
            cellEditor.stopCellEditing();
        }
    }



    private final void initComponents()
    {
        java.awt.GridBagConstraints gridBagConstraints;

        taDescription = new javax.swing.JTextArea();
        pbCreate = new javax.swing.JButton();
        pbDelete = new javax.swing.JButton();
        paTable = new javax.swing.JPanel();
        ckPanelBoot = new JCheckBox();
        setLayout(new java.awt.GridBagLayout());

        // The panel's minimum size is 395 by 125.
        setPreferredSize(new java.awt.Dimension(395, 125));
        setMinimumSize(new java.awt.Dimension(395, 125));
        taDescription.setWrapStyleWord(true);
        taDescription.setLineWrap(true);
        taDescription.setEditable(false);
        taDescription.setFont(new java.awt.Font("Default", 0, 12));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        add(taDescription, gridBagConstraints);

        pbCreate.setPreferredSize(new java.awt.Dimension(87,25));
        pbCreate.setMaximumSize(new java.awt.Dimension(87,25));
        pbCreate.setMinimumSize(new java.awt.Dimension(87,25));
        pbCreate.addActionListener(new java.awt.event.ActionListener()
        {
            public final void actionPerformed(java.awt.event.ActionEvent evt)
            {
                pbCreateActionPerformed(evt);
            }
        }
        );

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 0);
        add(pbCreate, gridBagConstraints);

        pbDelete.setPreferredSize(new java.awt.Dimension(87,25));
        pbDelete.setMaximumSize(new java.awt.Dimension(87,25));
        pbDelete.setMinimumSize(new java.awt.Dimension(87,25));
        pbDelete.addActionListener(new java.awt.event.ActionListener()
        {
            public final void actionPerformed(java.awt.event.ActionEvent evt)
            {
                pbDeleteActionPerformed(evt);
            }
        }
        );

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        add(pbDelete, gridBagConstraints);

        paTable.setLayout(new BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        // Only the table area takes extra space when the panel is resized.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        add(paTable, gridBagConstraints);

        ckPanelBoot.addActionListener(new java.awt.event.ActionListener() {
            public final void actionPerformed(java.awt.event.ActionEvent evt) {
                ckPanelBootActionPerformed(evt);
            }
        });
        // The boot checkbox starts checked. loadLunTableData may then clear it from the stored
        // parameter.
        ckPanelBoot.setSelected(true);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 0);
        add(ckPanelBoot, gridBagConstraints);
    }


    private final void pbDeleteActionPerformed(java.awt.event.ActionEvent evt)
    {
        int[] selectedRows = tbTable.getSelectedRows();
        if ( selectedRows.length == 0 )
            return;

        if (arrlLunTableData.isEmpty())
            return;

        // Entries are removed from the last selected index to the first, so earlier indices do
        // not shift before they are removed. This works for any selection, contiguous or not.
        for (int i=selectedRows.length-1; i >= 0; i--)
        {
            arrlLunTableData.remove(selectedRows[i]);
        }

        // Notify the table that it's rows have been deleted.
        ((AbstractTableModel)tbTable.getModel())
                                                              .fireTableRowsDeleted(selectedRows[0],
                                                                selectedRows[selectedRows.length-1]);
        // The redisplay keeps the shortened in-panel list instead of reloading the rows from
        // tm.arrlTaskLunInfo.
        redisplaySelectionTable();
        // Focus gain on the table is what enables Delete again, so it stays disabled until the
        // user goes back to the table.
        pbDelete.setEnabled(false); // after deleted a row, disable it immediately.
    }


    private final void pbCreateActionPerformed(java.awt.event.ActionEvent evt)
    {
        // The open edit is committed before the dialog adds a row and the table model is replaced.
        stopEditing();  // clicking the [Create] button, if its cell editor is not stop editing at the moment,
                        // any input data in the cell editor will by passed.

        newLunInfo = createLunInfoDialog();
        if ( newLunInfo != null )
        {
            // A cancelled or failed dialog returns null, but the table is still redisplayed.
            arrlLunTableData.add(newLunInfo);
        }
        redisplaySelectionTable();
    }



    private final void ckPanelBootActionPerformed(java.awt.event.ActionEvent evt) {
        // Clicking the checkbox commits any open table edit.
        stopEditing();
    }





    private final RsTaskLunPanelInfo createLunInfoDialog()
    {

    dlgRsLuns=new RsDialogLun(containingFrame,true,notebookParent);
    // When the dialog reports an XML error, it is never shown and no row is added.
    if (dlgRsLuns.wasErrorXML())
    {
        dlgRsLuns.setVisible(false);
        return null;
    }
    else
    {
        dlgRsLuns.setVisible(true);

        // check to see if the dialog was dismissed normally or not
        if (dlgRsLuns.wasCanceled())
            return null;
        // Set only after a confirmed dialog, so later reloads keep the newly added row in the
        // in-panel list.
        bdialogflag = true;
        return dlgRsLuns.getTaskLunPanelInfo();
    }

    }

    /**
     * Returns 0 for null, empty or non-numeric text, and for values outside the int range.
     */
    private final int convertStrtoint(String temp)
    {
        int a =0;
        try
        {
            a = Integer.parseInt(temp);
        }
        catch(NumberFormatException e)
        {
        }
        return a;
    }

    public String getLunBoot()
    {
        // Returns "1" when checked and "0" when not, the same values loadLunTableData reads back.
        if (ckPanelBoot.isSelected())
            return String.valueOf(1);
        else
            return String.valueOf(0);


    }


    /**
     * Check whether a storage server used by a lun no longer exists.
     * @return true if a lun refers to a storage server that was deleted.
     */
    private final boolean checkStorageDeleted()
    {
        // Starts as true, so when rsxmlstorage is null or empty and there is at least one LUN, the
        // method reports a deleted server.
        boolean notFound = true;

        rsxmlstorage = RsStatic.getRsXmlStorage(tm);

        // An empty LUN list never counts as referring to a deleted server.
        if (!arrlLunTableData.isEmpty())
        {
            for (int i=0; i< arrlLunTableData.size(); i++)
            {
                notFound = true;
                RsTaskLunPanelInfo lun = (RsTaskLunPanelInfo)arrlLunTableData.get(i);
                String storagename = lun.getStorageServer();

                // With no storage servers known, the inner match is skipped and notFound stays
                // true for every LUN.
                if (rsxmlstorage!=null && rsxmlstorage.length !=0)
                {
                    boolean found = false;
                    for (int j=0; j < rsxmlstorage.length; j++)
                    {
                        String tmp =rsxmlstorage[j].getName();
                        // A LUN with a null server name never matches, so it counts as pointing to
                        // a deleted server.
                        if (tmp !=null && storagename != null)
                        {
                            int diff = tmp.compareToIgnoreCase(storagename);
                            if (diff==0)
                            {
                                notFound=false;
                                found=true;
                                break;
                            }
                        }
                    }
                    // Stops at the first LUN whose server is missing, redisplaying first so the
                    // table uses the refreshed server list.
                    if (!found)
                    {
                        redisplaySelectionTable();
                        return true;
                    }
                }
            }
            if (notFound)  redisplaySelectionTable();
            return notFound;
        }

        return false;
    }


    /**
     * Double every apostrophe in the lun prefixes.
     */
    private final void checkApostrophe()
    {
        for (int i=0; i< arrlLunTableData.size(); i++)
        {
            String temp ="";
            RsTaskLunPanelInfo lun = (RsTaskLunPanelInfo)arrlLunTableData.get(i);
            temp = lun.getLUNPrefix();
            temp.trim();
            int pos =-1;
            String rplct="";
            int endIndex = temp.length();
            // Each pass copies the text up to the apostrophe plus a doubled apostrophe, then
            // continues after it. For example, "a'b'c" becomes "a''b''c".
            while ((pos=temp.indexOf("'")) != -1)
            {
                endIndex = temp.length();
                rplct = rplct.concat(temp.substring(0,pos).concat("''"));
                temp = temp.substring(pos+1, endIndex);
            }
            temp = rplct.concat(temp);
            lun.setLUNPrefix(temp);
        }
    }


    /**
     * isValidationOK
     * @return an error message for an INVALID status, or null if the validation is sufficient.
     */
    public Object isValidationOK()
    {
        RdmDebug.entry( "RsLunPanel.isValidationOK()" );
        String strMessage = null;

        stopEditing();


        // Only task instances must define at least one LUN. Other uses of the panel may be saved
        // with an empty table.
        if (taskDataManager.isTaskInstance() && arrlLunTableData.isEmpty())
            return tm.nlsBundle.getMessage("RDM_RSNoLundefined");

        if (checkStorageDeleted())
        {
            return tm.nlsBundle.getMessage("RDM_RSNoDeleteNetworkStorageServerError");
        }

        // Runs only after both checks pass, so the prefixes are changed only when validation
        // succeeds.
        checkApostrophe();

        RdmDebug.exit("RsLunPanel.isValidationOK()");
        return strMessage;
    }


    /**
     * Update the Data Object.
     * @return  True means the update succeeded; false otherwise.
     */
    public boolean updateDataObject()
    {
        stopEditing();
        if (tm.arrlTaskLunInfo == null)
            tm.arrlTaskLunInfo = new ArrayList();
        // The template manager's list is rebuilt entirely from the panel rows, so rows deleted in
        // the panel are dropped from it.
        tm.arrlTaskLunInfo.clear();
        tm.rsDataManager.setParameterValue(nlsBundle.getMessage("RS_TASKTYPE_Parm_Name"),Integer.toString(6));
        for (int i=0; i<arrlLunTableData.size();i++)
        {
            RsTaskLunPanelInfo lunpanel = (RsTaskLunPanelInfo)arrlLunTableData.get(i);
                RsTaskLunDbInfo newLun = new RsTaskLunDbInfo();
                newLun.setLunPrefix(lunpanel.getLUNPrefix());
            newLun.setRaidLevel(lunpanel.getRAIDLevel());
            newLun.setStorageServer(lunpanel.getStorageServer());
            // A size that does not parse as an int is stored as 0.
            newLun.setSize(convertStrtoint(lunpanel.getLUNSize()));
            newLun.setSizeQualifier(lunpanel.getUnitofSize());
            tm.arrlTaskLunInfo.add(newLun);
        }
        // The first-bootable parameter is written after the LUN list, using "1" or "0" from
        // getLunBoot.
        tm.rsDataManager.setParameterValue(nlsBundle.getMessage("RS_1ST_BOOTABLE_Parm_Name"),getLunBoot());

        return true;
    }


    private final void initFields()
    {
        // Initialize WizardBase parent information.
        bUseWizard     = false;
        taskDataManager   = null;

        // Initialize class variables.
        selRow          = -1;                               // selected row is nothing

        // Initialize blank things.
        arrlLunTableData   = null;
        nlsBundle       = null;

        sParamSelectHelp     = null;
        sParamCreateEditHelp = null;

        newLunInfo     = null;

        // Starts as "Any" before any server is chosen.
        sStorageServerValue  = "Any";      // any storage server
        serverHashtable      = new Hashtable();
        bdialogflag          = false;
        beditDelete          = false;

    }







    /**
     * LunPanelTableModel - a class which extends AbstractTableModel
     * and implements the getColumnCount, getRowCount, and getValueAt
     * methods to reference the "data" managed in this class.
     */
 public static class RsLunPanelTableModel extends AbstractTableModel
    {
    RsTaskLunPanelInfo tLunInfo;
    final RsLunPanel lunPanel;

        public RsLunPanelTableModel(RsLunPanel panel)
    {


    lunPanel = panel;
    }
        public int getColumnCount()
        {
            return( 5 );
        }

        public int getRowCount()
        {
        // The row count follows the panel's list, so it changes as soon as entries are added or
        // removed there.
        return (lunPanel.arrlLunTableData.size());

        }

        public Object getValueAt( int row, int column )
        {
            // Note: You can assume for the purposes of this method
            // that row is a valid row and column is a valid column
            // based on any processing done from getColumnCount and
            // getRowCount in this class.

        tLunInfo = (RsTaskLunPanelInfo)lunPanel.arrlLunTableData.get(row);
        switch(column)
        {
            case 0: { return(tLunInfo.getLUNPrefix());}
            case 1: { return(tLunInfo.getStorageServer());}
            case 2: { return(tLunInfo.getRAIDLevel());}
            case 3: { return(tLunInfo.getLUNSize());}
            case 4: { return(tLunInfo.getUnitofSize());}

            // Columns other than 0..4 return the row index, but getColumnCount limits the table to
            // five columns.
            default: return (new Integer(row));
        }

        }
    public Vector getRaidVector(int row)
    {
    tLunInfo = (RsTaskLunPanelInfo)lunPanel.arrlLunTableData.get(row);
    return (tLunInfo.getRAIDVector());
    }
    public boolean isCellEditable(int row, int column)
    {
        // force all cells to be editable
        return true;
    }

    public   void setValueAt(Object value, int row, int column)
    {
        // A negative row leaves tLunInfo holding the row from the previous access.
        if (row>=0)
        tLunInfo = (RsTaskLunPanelInfo)lunPanel.arrlLunTableData.get(row);
    // have to initialize here, to jump out when user make same selection
    // ie, no change.
    boolean needfocus=false;
    boolean needfocusprefix = false;
        switch(column)
        {
            case 0:
                    // This check compares references, so it returns early only when the editor
                    // returns the same String instance already stored.
                    if ((String)value == tLunInfo.getLUNPrefix())
                    {
                        return;
                    }

                    // Prefixes longer than 10 characters are rejected. The model stays unchanged
                    // and focus goes back to the prefix editor.
                    if (((String)value).length() > 10)
                     {
                         // fail to update model
                         JOptionPane.showMessageDialog( null,
                           lunPanel.nlsBundle.getMessage("RDM_RSValidateErrorLunPrefix"),
                           lunPanel.nlsBundle.getMessage("RDM_MESSAGE_VALIDATION_ERROR"), JOptionPane.ERROR_MESSAGE);
                    // This flag is set just before return, so the focus request below is not
                    // reached on this path.
                    needfocusprefix = true;
                         return;
                     }
                     tLunInfo.setLUNPrefix ((String)value);
                         break;
        // need to check the raidlevel
            case 1:
                    if ((String)value == tLunInfo.getStorageServer())
                    {
                        return;
                    }
                    if ((String)value == null || ((String)value).length() ==0)
                     {
                        tLunInfo.setStorageServer("");
                     }
                     else
                     {
                        String str = (String)value ;
                      tLunInfo.setStorageServer(str);
                        // The RAID choices are replaced only when the new server offers a
                        // different set. In that case the RAID level resets to that server's first
                        // level.
                        if (!(tLunInfo.getRAIDVector()).equals(lunPanel.getRAIDVec(str)))
                        {
                            tLunInfo.setRAIDVector(lunPanel.getRAIDVec(str));
                            // default value, 1st one
                            tLunInfo.setRAIDLevel((String)lunPanel.getRAIDVec(str).elementAt(0));
                            // Column 2 holds the RAID level. It is repainted here because it
                            // changed as a side effect of the server edit.
                            fireTableCellUpdated(row,column+1);
                        }
                     }
                         break;
            case 2:
                    if ((String)value == tLunInfo.getRAIDLevel())
                        return;
                         if ((String)value == null || ((String)value).length() ==0)
                     {
                        tLunInfo.setRAIDLevel("");
                     }
                    else
                        tLunInfo.setRAIDLevel((String)value);
                         break;
            case 3:
                    if ((String)value == tLunInfo.getLUNSize() )
                    return ;
            // An empty size is rejected with a message, and the old size is kept.
            if (((String)value).length() == 0)
                {
                    JOptionPane.showMessageDialog( null,
                          lunPanel.nlsBundle.getMessage("RDM_RSValidateErrorNoSize"),
                          lunPanel.nlsBundle.getMessage("RDM_MESSAGE_VALIDATION_ERROR"), JOptionPane.ERROR_MESSAGE);
                    needfocus = true;
                    return;
                }
                    tLunInfo.setLUNSize((String)value);
                        break;
            case 4:
            if ((String)value == tLunInfo.getUnitofSize() )
                    return ;
                    tLunInfo.setUnitofSize((String)value);
                    break;
        }

        // Focus goes back to the size editor after an empty size is rejected.
        if (needfocus)
        {
            lunPanel.txSField.requestFocus();
        }
        if (needfocusprefix)
        {
            lunPanel.txField.requestFocus();
        }
        // Repaints only the edited cell. A server change also repainted the RAID cell above.
        fireTableCellUpdated(row,column);
    }

    }

    /**
    * A combo box cell editor for the RAID level column.
    */
    public static class RaidEditor
        extends JComboBox
        implements TableCellEditor
    {

        protected EventListenerList    listenerList;
        protected ChangeEvent          changeEvent;
     final RsLunPanel lunPanel;

        /**
         * Create a new instance of the cell editor.
         */
        public RaidEditor(RsLunPanel panel)
        {
            super();
            lunPanel = panel;
             initFields();
           // Placeholder items. getTableCellEditorComponent replaces them with the row's RAID
           // levels before each edit.
           addItem("Item 1");
           addItem("Item 2");
            addActionListener( new java.awt.event.ActionListener() {
            public final void actionPerformed( java.awt.event.ActionEvent evt )
                    {

                            // Any selection ends the edit at once, so choosing a level commits it
                            // without pressing Enter.
                            fireEditingStopped();

                    }
            });
        }

        public void addCellEditorListener( CellEditorListener l )
        {
            listenerList.add( CellEditorListener.class,l );
        }
        public void removeCellEditorListener( CellEditorListener l )
        {
            listenerList.remove( CellEditorListener.class,l );
        }

       protected void fireEditingStopped() {
           // Guaranteed to return a non-null array
           Object[] listeners = listenerList.getListenerList();
           // Notify the listeners that are interested in this event
           for (int i = 0; i < listeners.length; i++) {
           // EventListenerList stores class and listener in pairs, so the listener follows its
           // class at i+1.
           if (listeners[i] == CellEditorListener.class) {
           ((CellEditorListener)listeners[i+1]).editingStopped(changeEvent);
           }
           }
    }

        protected void fireEditingCanceled() {
           // Guaranteed to return a non-null array
           Object[] listeners = listenerList.getListenerList();
           // Notify the listeners that are interested in this event
           for (int i = 0; i < listeners.length; i++) {
           if (listeners[i] == CellEditorListener.class) {
           ((CellEditorListener)listeners[i+1]).editingCanceled(changeEvent);
           }
           }
        }

        public void cancelCellEditing(){
        fireEditingCanceled();
        }
        public boolean stopCellEditing(){
        fireEditingStopped();
            return( true );
        }
        public boolean isCellEditable( EventObject event )
        {return( true );}
        public boolean shouldSelectCell( EventObject event )
        {return( true );}

        public Object getCellEditorValue()
        {
            // With no selection, the first item is used. If the combo is empty, that value is
            // null.
            if ( getSelectedIndex() >= 0 )
                return getSelectedItem();
            return getItemAt( 0 );
        }

        public Component getTableCellEditorComponent( JTable table, Object value,
                                                      boolean isSelected, int row, int column )
        {
            // Rebuild the combo.
            String raidVal   = (String)( ( RsLunPanelTableModel )table.getModel()).getValueAt( row, column );
            // The storage server is read from the column just left of the RAID column.
            String servVal   = (String)( ( RsLunPanelTableModel )table.getModel()).getValueAt( row, column-1 );
            System.out.println("raidVal = " + raidVal + "servVal = " + servVal);
            Vector tempVec = ( ( RsLunPanelTableModel )table.getModel()).getRaidVector(row);
            // The items are rebuilt from this row's vector on every edit, because different
            // servers offer different RAID levels.
            removeAllItems();
        for (int i=0; i< tempVec.size();i++)
        addItem(tempVec.elementAt(i));
            return( this );
        }


    private final void initFields()
    {
        // Setup the event listener
    listenerList = new EventListenerList();
    // One ChangeEvent with this editor as its source is reused for every notification.
    changeEvent =  new ChangeEvent(this);
    }



    }


    /**
     * Public Constructor.
     * This panel is for use with the Wizard.
     * It presets the class variables.
     *
     * @param wizardParent  The wizard which owns this panel.
     */
    public RsLunPanel( TaskWizardBase wizardParent )
    {
        // Call the super (PageImplementorBase), which pre-initializes the
        // data, but does NOT populate the GUI.
        super( wizardParent.taskTemplateManager );

        // Prefill out local variables.
        initFields();

        // Initialize TaskWizardBase parent information.
        bUseWizard       = true;
        // The wizard constructor does not set rsxmlstorage here, so initPage uses whatever
        // PageImplementorBase provides.
        tm = (RsTemplateManager)wizardParent.taskTemplateManager;
        nlsBundle          = tm.nlsBundle;
        this.wizardParent = wizardParent;
        taskDataManager     = this.wizardParent.getTaskDataManager();

        // Initialize the panel.
        initPage();
    }

    /**
     * Public Constructor.
     * This panel is for use with the Notebook.
     * It presets the class variables.
     *
     * @param notebookParent    The notebook which owns this panel.
     */
    public RsLunPanel( TaskNotebookBase notebookParent )
    {
        // Call the super (PageImplementorBase), which pre-initializes the
        // data, but does NOT populate the GUI.
        super( notebookParent.getTaskTemplateManager() );

        // Prefill out local variables.
        initFields();

        // Setup the parent controller object.
        tm = (RsTemplateManager)notebookParent.getTaskTemplateManager();
        nlsBundle          = tm.nlsBundle;

        // Initialize TaskNotebookBase parent information.
        bUseWizard       = false;
        this.notebookParent = notebookParent;
        taskDataManager     = this.notebookParent.getTaskDataManager();

        // Initialize this panel's common items.
        pbHelpReference  = notebookParent.getHelpButtonComponent();
        sHelpKeyword     = "Rs.LunPanel";
        // Servers are loaded before initPage, so the first table load can fill in each row's RAID
        // vector.
        rsxmlstorage     = RsStatic.getRsXmlStorage(tm);



        // Initialize the panel.
        initPage();
    }

    /**
     * Public Constructor.
     * This panel is for use with the Notebook, with specific help file names.
     *
     * @param notebookParent            The notebook which owns this panel.
     * @param helpTitle                 Not used.
     * @param paramSelectHelpName       The name of the helpfile for the selection table.
     * @param paramCreateEditHelpName   The name of the helpfile for create/edit.
     */
    public RsLunPanel( TaskNotebookBase            notebookParent,
                                                       String helpTitle,
                                                       String paramSelectHelpName,
                                                       String paramCreateEditHelpName )
    {
        // Call the super (PageImplementorBase), which pre-initializes the
        // data, but does NOT populate the GUI.
        super( notebookParent.getTaskTemplateManager() );

        // Prefill out local variables.
        initFields();

        // Setup the parent controller object.
        tm = (RsTemplateManager)notebookParent.getTaskTemplateManager();
        nlsBundle           = tm.nlsBundle;

        // Initialize TaskNotebookBase parent information.
        bUseWizard        = false;
        this.notebookParent  = notebookParent;

        sParamSelectHelp     = paramSelectHelpName;
        sParamCreateEditHelp = paramCreateEditHelpName;

        // Initialize this panel's specific items.
        taskDataManager     = this.notebookParent.getTaskDataManager();
        pbHelpReference  = notebookParent.getHelpButtonComponent();
        sHelpKeyword     = "Rs.LunPanel";
        // Servers are loaded before initPage, so the first table load can fill in each row's RAID
        // vector.
        rsxmlstorage     = RsStatic.getRsXmlStorage(tm);


        // Initialize the panel.
        initPage();
    }

}
