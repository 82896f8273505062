/*
 * Export panel built on the shared import/export main panel. setLayout relabels the action button
 * as Export and hides the select buttons. actionPerformed routes button commands to handlers. The
 * Export handler runs an RDMProcessExport on its own thread and, when that window closes, flags
 * failed rows using the error numbers in rdmExportTable. The same error numbers drive the red or
 * blue cell colouring in TextRenderer.
 */
package com.ibm.rdm.tools.impexp;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.tools.impexp.nls.ImpexpNLS;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Export panel
 */

public class RDMExportClientsMainPanel extends ImportExportMainPanel {
  public boolean bImport;
  protected ImportExportTable rdmExportTable; // export table *
  protected String strFileName; // File Name that will be exported to *

  private AbstractTableModel exportTableModel;
  private ImpexpNLS exportBundle;

  /**
   * This mothod is used for the handling Action Events
   */
  public void actionPerformed(ActionEvent event) {
    // The superclass sees every event first; commands not matched below are ignored here.
    super.actionPerformed(event);
    String sCommandName = event.getActionCommand();

    if (sCommandName.equals("Export")) {
      doExportButton();
    } else if (sCommandName.equals("OK")) {
      doOKButton();
    } else if (sCommandName.equals("Cancel")) {
      doCancelButton();
    } else if (sCommandName.equals("Help")) {
      doHelpButton();
    } else if (sCommandName.equals("Browse")) {
      doBrowseButton();
    }

  }

  /**
   * The Export Button Handler
   */
  private final void doExportButton() {
    sn = containingFrame.GetLocalServiceNode();
    RDMProcessExport rdmpExport = new RDMProcessExport(this);
    // doExportDone is called from both windowClosing and windowClosed, so it can run twice; it
    // only rewrites the same error text, so a second run changes nothing.
    rdmpExport.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        doExportDone();
      }

      public void windowClosed(WindowEvent e) {
        doExportDone();
      }

      /**
       * Marks the rows that failed with an error status
       */
      public final void doExportDone() {

        pbBrowse.setEnabled(false);
        pbAction.setEnabled(false);
        // rowCount bounds the loop, so it must not exceed the size of rdmExportTable's status
        // list, or getErrNum throws. Any row with a nonzero error number gets the error text in
        // its status entry and in column 3 of the table.
        for (int i = 0; i < rowCount; i++) {
          if (rdmExportTable.getErrNum(i) != 0) {
            RdmDebug.debug(new StringBuffer("Changing the status at row ").append(i).toString());
            String strError = new String("ERROR during import");

            rdmExportTable.setStatusList(i, strError);
            sptImportTable.setValueAt(strError, i, 3);
          }
        }

      } // doExportDone*

    });

    // The export runs off the event thread. While it runs, only OK stays enabled.
    Thread t = new Thread(rdmpExport, "Progress Bar");
    t.start();
    pbDeselectAll.setEnabled(false);
    pbSelectAll.setEnabled(false);
    pbBrowse.setEnabled(false);
    pbAction.setEnabled(false);
    EnableOkButton(true);

  }

  /**
   * The OK button Handler
   */
  protected void doOKButton() {

    // The cast assumes the panel sits inside a JFrame; any other top-level ancestor throws
    // ClassCastException.
    setVisible(false);
    ((JFrame) getTopLevelAncestor()).dispose();

  }

  /**
   * the Cancel button Handler
   */
  protected void doCancelButton() {
    // The help registration is removed before the frame closes, so it does not outlive the panel.
    containingFrame.getHelpContext().removeHelp(getHelpButtonComponent());
    doOKButton();

  }

  /**
   * the Help button Handler
   */
  protected void doHelpButton() {
    doOKButton();
  }

  private final void handleException(Throwable exception) {

  }

  public Container createFrameContents()
  {

    containingFrame.setTitle(importBundle.getMessage("TITLE_FRAME_EXPORT"));
    setLayout();

    setVisible(true);
    return this;

  }

  public boolean setLayout() {
    super.setLayout();
    paContentPage.setName(importBundle.getMessage("TITLE_PAGE_EXPORT_RDM"));
    pbAction.setText(exportBundle.getMessage("BUTTON_EXPORT"));
    pbAction.setMnemonic(exportBundle.getMessage("BUTTON_EXPORT").charAt(0));

    pbSelectAll.disable();
    pbSelectAll.setVisible(false);
    pbDeselectAll.disable();
    pbDeselectAll.setVisible(false);
    pbAction.setActionCommand("Export");
    pbAction.addActionListener(this);
    // pbAction is removed and then added again so it takes these constraints: column 0, row 2,
    // anchored north-west.
    paContentPage.remove(pbAction);

    GridBagConstraints gridBagCon = new GridBagConstraints();

    gridBagCon.gridx = 0;
    gridBagCon.gridy = 2;
    gridBagCon.anchor = GridBagConstraints.NORTHWEST;
    gridBagCon.insets = new java.awt.Insets(10, 10, 0, 5);

    paContentPage.add(pbAction, gridBagCon);

    jtabbedPane.add(paContentPage);

    return true;
  } // setLayout



  public void doBrowseButton() {
    strFileName = tfFileName.getText();

    pbSelectAll.setEnabled(true);
    pbDeselectAll.setEnabled(true);
    // Export is offered only once a non-empty file name has been entered. OK is disabled until the
    // export starts.
    if (!strFileName.equals(""))
      pbAction.setEnabled(true);
    pbBrowse.setEnabled(true);
    EnableOkButton(false);

  }

  static class TextRenderer extends JLabel implements TableCellRenderer {
      final RDMExportClientsMainPanel panel;

    public TextRenderer(RDMExportClientsMainPanel panel) {
      this.panel = panel;

    }

    /**
     * Colours the cell blue for rows without error and red otherwise.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {

      // The view row index is used directly as the status-list index, so table rows must stay in
      // the same order as rdmExportTable.
      if (panel.rdmExportTable.getErrNum(row) == 0)
       
        setForeground(Color.blue);
      else
        setForeground(Color.red);

      setText((String) value); // set the contents
      return this;
    }

  }

  public RDMExportClientsMainPanel() {
    super();
    // initFields sets exportBundle to null, so it must run before exportBundle is given the
    // inherited importBundle on the next line.
    initFields();
    exportBundle = importBundle;
    setPanelType(false);



  }

  private final void initFields() {
    bImport = false;
    strFileName = null;
    exportTableModel = null;
    exportBundle = null;
  }
}
