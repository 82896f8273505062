/*
 * Builds a notebook page that lists the prompts chosen for a scan template in a read-only
 * two-column table, with a language chooser, Select and Remove buttons and a numeric prompt
 * timeout field. The constructor takes the scan data manager from the notebook and then runs
 * initPage, which creates the controls, fills the language list, builds a table model from the
 * prompt parameters that are both available and selected, and then applies text, mnemonics, fonts
 * and colors. The table model reads its rows straight from arrlPromptTableData, which is rebuilt
 * in place, so that list and the displayed rows must stay in step. Remove clears a prompt's
 * selected flag in the data manager and deletes its row, while Select opens a prompts dialog and
 * rebuilds the table afterwards. The timeout text is loaded from the PromptTimeout parameter and
 * written back by updateDataObject.
 */
package com.ibm.rdm.template.scan;

import com.ibm.rdm.template.base.PageImplementorBase;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskDataManager;
import com.ibm.rdm.template.datacommon.TemplateParamComparator;
import com.ibm.rdm.template.datacommon.TemplateParamInfo;
import com.ibm.rdm.template.taskcommon.TaskNotebookBase;
import com.ibm.rdm.uicontrols.NumericTextField;
import com.tivoli.twg.console.TWGConsoleColor;
import com.tivoli.twg.guilibs.WindowAttributes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class PanelPrompts extends PageImplementorBase implements ScanTemplateConstants
{

    /**
     * Static, so every instance shares one value; each call to initPage overwrites it, and
     * setColors reads it.
     */
    public static WindowAttributes waAttributes;
    protected DefaultTableModel tmTableModel;
    protected JTable tbTable;

    protected DialogPrompts dlgPrompts;
    protected ScanPanelSetup scanPanelSetup;
    protected TaskNotebookBase notebookParent;
    protected TaskDataManager taskDataManager;

    private AbstractTableModel promptTableModel;
    private ArrayList arrlScanPromptAndLang;
    private ArrayList arrlAvailPromptParam;
    /**
     * Sorted rows of the current table; the anonymous model built in loadPromptTableData reads
     * this field on every call, so it is cleared and refilled in place rather than replaced.
     */
    ArrayList arrlPromptTableData;
    private boolean bUseWizard;
    private int iSelectedLangId;
    private JScrollPane scrollPane;
    private RDMResourceBundle nlsBundle;
    private ScanDataManager scanDataManager;

    private JComboBox cbPromptLanguage;
    private JLabel lbLanguage;
    private JLabel lbTimeOut;
    private JPanel paTable;
    private JButton pbRemove;
    private JButton pbSelect;
    private JTextArea taDescription;
    private NumericTextField tfTimeOut;

    public void setParent (ScanPanelSetup sp)
    {
        scanPanelSetup = sp;
    }

    @Override
    public void initPage ()
    {
        // Load the nlsProperties
        nlsBundle = containingFrame.getRdmResourceBundle ();
        // Must be set before setColors runs at the end of this method.
        waAttributes = GetWindowAttributes ();

        // The order matters: components must exist before the combo box, table and text are
        // filled, and the table needs a model with two columns before setupColumnText names its
        // headers.
        initComponents ();
        loadLanguageComboBox ();
        setupTable ();
        loadPromptTableData ();

        initPageData ();

        setupColumnText ();
        setupText ();
        setMnemonicsAndAccelerators ();
        setFonts ();
        setColors ();
    }

    public void initPageData ()
    {

        // Replaces the default "20" set in initComponents with the stored parameter value.
        tfTimeOut.setText (scanDataManager
                .getParameterValue ("PromptTimeout"));

    }

    private final void loadLanguageComboBox ()
    {
        // Items are added in list order, so combo box index i matches entry i of the scan language
        // list.
        ArrayList arrlPrompts = scanDataManager.getScanLanguages ();
        int totalSize = arrlPrompts.size ();
        String translatedValue;
        for (int i = 0; i < totalSize; i++)
        {
            // add the translated language name to the combo box
            String langNlsKey = ((ScanLangInfo) arrlPrompts.get (i))
                    .getLangNlsKey ();
            // Shows the translated name, not the key, so the combo box holds display strings only.
            translatedValue = nlsBundle.getMessage (langNlsKey);
            cbPromptLanguage.addItem (translatedValue);

        }
    }

    @Override
    public Object isValidationOK ()
    {

        // Performs no checks for this page and always returns null.
        return null;
    }

    @Override
    public boolean updateDataObject ()
    {

        // Stores the field text as entered; this method always returns true.
        scanDataManager.setParameterValue ("PromptTimeout", tfTimeOut
                .getText ());

        return true;
    }

    private final void setupTable ()
    {
        tbTable = new JTable ();
        scrollPane = new JScrollPane (tbTable);
        paTable.add (scrollPane, BorderLayout.CENTER);
        // A fixed height of 19 pixels for every row, independent of the font set later in
        // setFonts.
        tbTable.setRowHeight (19);
        tbTable.setRowSelectionAllowed (false);

        // When no prompt is selected this returns a placeholder model with one blank row and two
        // blank columns, which still lets the two column widths below be set.
        promptTableModel = loadPromptTableData ();
        tbTable.setModel (promptTableModel);
        tbTable.getTableHeader ().setReorderingAllowed (true);

        TableColumnModel columnModel = tbTable.getColumnModel ();
        TableColumn column;
        column = columnModel.getColumn (0);
        column.setPreferredWidth (200);
        column = columnModel.getColumn (1);
        column.setPreferredWidth (200);

        // Removing the blank placeholder row leaves an empty table that still keeps its two
        // columns for the headers.
        if (arrlPromptTableData.isEmpty ())
        {
            ((DefaultTableModel) promptTableModel).removeRow (0);
        }

    }

    public AbstractTableModel loadPromptTableData ()
    {

        // Refreshes the available-for-use flags before the list is read, so the filter below sees
        // current values.
        scanDataManager.doSetAvailableForUseToPromptParamArrayList ();
        arrlAvailPromptParam = scanDataManager.getPromptParamArrayList ();

        // The list is created once and later only cleared, keeping the same instance that earlier
        // models read from.
        if (arrlPromptTableData == null)
        {
            arrlPromptTableData = new ArrayList ();
        }
        else
        {
            arrlPromptTableData.clear ();
        }
        // Trim down the list to the selected prompts
        for (int i = 0; i < arrlAvailPromptParam.size (); i++)
        {
            TemplateParamInfo tInfo = (TemplateParamInfo) arrlAvailPromptParam
                    .get (i);

            // A parameter is shown only when it is both available for use and selected; for
            // example, a selected prompt that is not available is left out.
            if (tInfo.isAvailableForUse ())
            {
                if (tInfo.isParamSelected ())
                {
                    arrlPromptTableData.add (tInfo);
                }
            }
        }

        // A model with one blank row is returned instead of an empty model so the caller still
        // gets two columns to size and label.
        if (arrlPromptTableData.isEmpty ())
        {
            DefaultTableModel emptyTableModel = new DefaultTableModel ();
            emptyTableModel.setDataVector (new Object[][]
            { { " ", " " } }, new Object[]
            { " ", " " });

            return emptyTableModel;
        }

        // The selected entries are copied to an array, sorted with TemplateParamComparator(1),
        // then copied back into the same list so its order becomes the row order.
        TemplateParamInfo[] paramInfoArray = new TemplateParamInfo[arrlPromptTableData
                .size ()];
        arrlPromptTableData.toArray (paramInfoArray);

        Arrays.sort (paramInfoArray, 0, paramInfoArray.length,
                new TemplateParamComparator (1));

        arrlPromptTableData.clear ();
        for (int i = 0; i < paramInfoArray.length; i++)
        {
            arrlPromptTableData.add (paramInfoArray[i]);
        }

        // Read-only view over arrlPromptTableData: row r is entry r of that list, column 0 shows
        // the parameter name and column 1 its description.
        AbstractTableModel atm = new AbstractTableModel ()
        {
            TemplateParamInfo templateInfo;

            public final int getColumnCount ()
            {
                return 2;
            }

            public final int getRowCount ()
            {
                return arrlPromptTableData.size ();
            }

            public final Object getValueAt (int row, int column)
            {
                templateInfo = (TemplateParamInfo) arrlPromptTableData.get (row);

                if (column == 0)
                {
                    return templateInfo.getParmName ();
                }
                else if (column == 1)
                {
                    return templateInfo.getDescription ();
                }
                else
                {
                    // Any column other than 0 or 1 yields the row index as an Integer;
                    // getColumnCount limits the table to two columns.
                    return new Integer (row);
                }
            }

            public final boolean isCellEditable (int row, int column)
            {
                return false;
            }
        };
        return atm;
    }

    // Reloads the prompt table data and sets a new Table Model.
    protected void redisplaySelectionTable ()
    {
        // Set the new model into the table.
        promptTableModel = loadPromptTableData ();
        // Setting a new model rebuilds the table's column model, which drops the header text set
        // earlier.
        tbTable.setModel (promptTableModel);

        // Do this again to reset the headers after this new model
        setupColumnText ();
        // Here the empty model is the DefaultTableModel placeholder, so the cast holds only in
        // this branch.
        if (arrlPromptTableData.isEmpty ())
        {
            // remove the placeholder row of the empty model
            ((DefaultTableModel) promptTableModel).removeRow (0);
        }
    }

    private final void handlePromptsDialogDisplay ()
    {

        // The dialog gets the notebook so it can reach the same task data that this page reads.
        dlgPrompts = new DialogPrompts (containingFrame, true, notebookParent);
        dlgPrompts.setVisible (true);
        // Rebuilds the table from the data manager's current prompt flags once setVisible returns.
        redisplaySelectionTable ();

    }

    private final void setupColumnText ()
    {
        // Assumes the current model has at least two columns; both the placeholder and the prompt
        // model provide exactly two.
        tbTable.getColumnModel ().getColumn (0).setHeaderValue (
                nlsBundle.getMessage ("SCAN_PanelPrompts_cnName"));
        tbTable.getColumnModel ().getColumn (1).setHeaderValue (
                nlsBundle.getMessage ("SCAN_PanelPrompts_cnPrompt"));

    }

    private final void setupText ()
    {
        taDescription.setText (nlsBundle
                .getMessage ("SCAN_PanelPrompts_taDescription"));

        pbSelect.setText (nlsBundle.getMessage ("RDM_pbSelect"));
        pbRemove.setText (nlsBundle.getMessage ("RDM_pbRemove"));

        lbLanguage.setText (nlsBundle.getMessage ("SCAN_PanelPrompts_lbLanguage"));
        lbTimeOut.setText (nlsBundle.getMessage ("SCAN_PanelPrompts_lbTimeOut"));

    }

    private final void setMnemonicsAndAccelerators ()
    {
        // Initialize the mnemonics & Focus Accelerators
        lbLanguage.setDisplayedMnemonic (nlsBundle.getMessage (
                "SCAN_PanelPrompts_lbLanguage_HK").charAt (0));
        lbLanguage.setLabelFor (cbPromptLanguage);

        pbSelect.setMnemonic (nlsBundle.getMessage ("RDM_pbSelect_HK")
                .charAt (0));
        pbRemove.setMnemonic (nlsBundle.getMessage ("RDM_pbRemove_HK")
                .charAt (0));

        // The timeout label and the timeout field use the same hotkey message, so they share one
        // character.
        lbTimeOut.setDisplayedMnemonic (nlsBundle.getMessage (
                "SCAN_PanelPrompts_lbTimeOut_HK").charAt (0));
        tfTimeOut.setFocusAccelerator (nlsBundle.getMessage (
                "SCAN_PanelPrompts_lbTimeOut_HK").charAt (0));

        lbLanguage.setLabelFor (cbPromptLanguage);

    }

    private final void setFonts ()
    {
        // set the fonts of the controls
        Font boldDialog12Font = new Font ("Dialog", Font.BOLD, 12);
        Font dialog12Font = new Font ("Dialog", Font.PLAIN, 12);

        taDescription.setFont (boldDialog12Font);
        tbTable.setFont (dialog12Font);
        tbTable.getTableHeader ().setFont (dialog12Font);
        lbTimeOut.setFont (dialog12Font);
        tfTimeOut.setFont (dialog12Font);
        lbLanguage.setFont (dialog12Font);
        cbPromptLanguage.setFont (dialog12Font);
        pbSelect.setFont (dialog12Font);
        pbRemove.setFont (dialog12Font);

    }

    private final void setColors ()
    {
        // Label foreground and background come from window appearance colors 3 and 2; the panel,
        // description area and timeout label use them.
        Color labelForegroundColor = waAttributes
                .getAppearanceColor (3);
        Color labelBackgroundColor = waAttributes
                .getAppearanceColor (2);
        TWGConsoleColor buttonBackgroundColor = TWGConsoleColor.getButtonColor ();
        TWGConsoleColor tableBackgroundColor = TWGConsoleColor.getControlColor ();
        TWGConsoleColor tableForegroundColor = TWGConsoleColor
                .getControlTextColor ();

        // Set the content colors
        this.setForeground (labelForegroundColor);
        this.setBackground (labelBackgroundColor);

        taDescription.setForeground (labelForegroundColor);
        taDescription.setBackground (labelBackgroundColor);

        pbSelect.setBackground (buttonBackgroundColor);
        pbSelect.setForeground (tableForegroundColor);
        pbRemove.setBackground (buttonBackgroundColor);
        pbRemove.setForeground (tableForegroundColor);

        tbTable.setBackground (tableBackgroundColor);
        tbTable.setForeground (tableForegroundColor);
        tbTable.getTableHeader ().setBackground (tableBackgroundColor);
        tbTable.getTableHeader ().setForeground (tableForegroundColor);
        // Matches the viewport to the table so the area below the last row has the table color,
        // not the panel color.
        scrollPane.getViewport ().setBackground (tbTable.getBackground ());
        lbTimeOut.setForeground (labelForegroundColor);
        lbTimeOut.setBackground (labelBackgroundColor);

    }

    /**
     * Creates new panel PanelPrompts
     */
    public PanelPrompts (TaskNotebookBase tnb_)
    {
        // The base class is built from the notebook's template manager before any field here is
        // set.
        super(tnb_.getTaskTemplateManager()); 
        // Resets fields to their defaults; it must run before scanDataManager is assigned below,
        // since it sets that field to null.
        this_ ();

        notebookParent = tnb_;
        scanDataManager = (ScanDataManager) tnb_.getTaskDataManager ();
        pbHelpReference = tnb_.getHelpButtonComponent ();
        sHelpKeyword = "Scan.PanelPrompts";

        // Must come last, because initPage reads scanDataManager and containingFrame.
        initPage (); // calls initComponents
    }

    // <editor-fold defaultstate="collapsed"
    // desc=" Generated Code
    // ">//GEN-BEGIN:initComponents
    private final void initComponents ()
    {
        paTable = new JPanel ();
        pbSelect = new JButton ();
        lbLanguage = new JLabel ();
        lbTimeOut = new JLabel ();
        cbPromptLanguage = new JComboBox ();
        taDescription = new JTextArea ();
        pbRemove = new JButton ();
        tfTimeOut = new NumericTextField ();

        // Set up the GridBagLayout on this panel
        setLayout (new GridBagLayout ());
        setMinimumSize (new Dimension (395, 125));

        setAutoscrolls (true);
        paTable.setLayout (new BorderLayout ());
        paTable.setBackground (new Color (193, 193, 193));
        paTable.setPreferredSize (new Dimension (390, 120));
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints ();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints1.weightx = 1.0;
        // Only the table panel has a vertical weight, so it takes all extra height when the page
        // grows.
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new Insets (0, 10, 0, 10);
        add (paTable, gridBagConstraints1);

        // Placeholder text; setupText replaces it with the translated label.
        pbSelect.setText ("pbSelect");
        pbSelect.setPreferredSize (new Dimension (87, 25));
        pbSelect.setMaximumSize (new Dimension (87, 25));
        pbSelect.setMinimumSize (new Dimension (87, 25));
        pbSelect.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                pbSelectActionPerformed (evt);
            }
        });

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints ();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 3;
        gridBagConstraints2.insets = new Insets (0, 10, 5, 0);
        gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
        add (pbSelect, gridBagConstraints2);

        lbLanguage.setText ("lbLanguage");
        lbLanguage.setPreferredSize (new Dimension (250, 15));
        lbLanguage.setMinimumSize (new Dimension (250, 15));
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints ();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 1;
        gridBagConstraints3.gridwidth = 2;
        gridBagConstraints3.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints3.weightx = 1.0;
        gridBagConstraints3.insets = new Insets (0, 10, 5, 10);
        add (lbLanguage, gridBagConstraints3);

        lbTimeOut.setText ("lbTimeOut");
        lbTimeOut.setPreferredSize (new Dimension (250, 15));
        lbTimeOut.setMinimumSize (new Dimension (250, 15));
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints ();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 5;
        gridBagConstraints4.gridwidth = 2;
        gridBagConstraints4.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints4.insets = new Insets (10, 10, 0, 0);
        add (lbTimeOut, gridBagConstraints4);

        cbPromptLanguage.setPreferredSize (new Dimension (250, 19));
        cbPromptLanguage.setMinimumSize (new Dimension (250, 19));
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints ();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 2;
        gridBagConstraints5.gridwidth = 2;
        gridBagConstraints5.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints5.weightx = 1.0;
        gridBagConstraints5.insets = new Insets (0, 10, 10, 10);
        add (cbPromptLanguage, gridBagConstraints5);

        taDescription.setWrapStyleWord (true);
        taDescription.setLineWrap (true);
        taDescription.setEditable (false);
        taDescription.setFont (new Font ("Dialog", Font.PLAIN, 12));
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints ();
        gridBagConstraints6.gridx = 0;
        gridBagConstraints6.gridy = 0;
        gridBagConstraints6.gridwidth = 2;
        gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
        // The description spans both grid columns and fills horizontally so its wrapped text uses
        // the full page width.
        gridBagConstraints6.insets = new Insets (10, 10, 10, 10);
        add (taDescription, gridBagConstraints6);

        pbRemove.setText ("pbRemove");
        pbRemove.setPreferredSize (new Dimension (87, 25));
        pbRemove.setMaximumSize (new Dimension (87, 25));
        pbRemove.setMinimumSize (new Dimension (87, 25));
        pbRemove.addActionListener (new java.awt.event.ActionListener ()
        {
            public void actionPerformed (java.awt.event.ActionEvent evt)
            {
                pbRemoveActionPerformed (evt);
            }
        });

        GridBagConstraints gridBagConstraints7 = new GridBagConstraints ();
        gridBagConstraints7.gridx = 1;
        gridBagConstraints7.gridy = 3;
        gridBagConstraints7.insets = new Insets (0, 5, 5, 0);
        gridBagConstraints7.anchor = GridBagConstraints.NORTHWEST;
        // A horizontal weight of 1 in column 1 pushes spare width to the right of Remove, keeping
        // both buttons at the left.
        gridBagConstraints7.weightx = 1.0;
        add (pbRemove, gridBagConstraints7);

        tfTimeOut.setBorder (new BevelBorder (BevelBorder.LOWERED));
        // Default shown until initPageData loads the stored PromptTimeout value.
        tfTimeOut.setText ("20");
        tfTimeOut.setPreferredSize (new Dimension (40, 21));
        tfTimeOut.setMinimumSize (new Dimension (40, 21));

        GridBagConstraints gridBagConstraints8 = new GridBagConstraints ();
        gridBagConstraints8.gridx = 0;
        gridBagConstraints8.gridy = 6;
        gridBagConstraints8.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints8.insets = new Insets (5, 10, 10, 0);
        add (tfTimeOut, gridBagConstraints8);

    }

    // </editor-fold>//GEN-END:initComponents

    private final void pbRemoveActionPerformed (ActionEvent evt)
    {
        int iSelectedRow = tbTable.getSelectedRow ();
        TemplateParamInfo ScanPrompt;

        // getSelectedRow returns -1 when no row is selected, so nothing is removed.
        if (iSelectedRow == -1)
        {
            return;
        }

        if (arrlPromptTableData.isEmpty ())
        {
            return;
        }
        // get the ID of the scan prompt
        ScanPrompt = (TemplateParamInfo) arrlPromptTableData.get (iSelectedRow);

        // find id in hashtable and set to false
        scanDataManager.setPromptParamHashtableValue (ScanPrompt.getParmId (),
                false);
        // remove prompt from temp table data
        arrlPromptTableData.remove (iSelectedRow);
        // notify table
        AbstractTableModel tableModel = (AbstractTableModel) tbTable.getModel ();
        // The list entry is removed before the event is fired so the table reads the shifted rows;
        // removing row 1 of 3 moves the former row 2 to index 1.
        tableModel.fireTableRowsDeleted (iSelectedRow, iSelectedRow);
    }

    private final void pbSelectActionPerformed (ActionEvent evt)
    {
        // Opens the dialog and then rebuilds the table from the updated prompt data.
        handlePromptsDialogDisplay ();
    }

    private final void tfTimeOutFocusLost (FocusEvent evt)//GEN-FIRST:event_tfTimeOutFocusLost
    {//GEN-HEADEREND:event_tfTimeOutFocusLost

    }//GEN-LAST:event_tfTimeOutFocusLost

    private final void pbAddMouseClicked (MouseEvent evt)
    {//GEN-FIRST:event_pbAddMouseClicked

    }//GEN-LAST:event_pbAddMouseClicked

    private final void this_ ()
    {
        taskDataManager = null;
        arrlScanPromptAndLang = null;
        arrlAvailPromptParam = null;
        arrlPromptTableData = null;
        bUseWizard = false;
        // Language id starts at 1.
        iSelectedLangId = 1;
        scanDataManager = null;

    }

}
