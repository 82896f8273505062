package com.ibm.rdm.template.cmos;

import com.ibm.rdm.template.taskcommon.PanelAdvanced;
import com.ibm.rdm.template.taskcommon.PanelCommandList;
import com.ibm.rdm.template.taskcommon.PanelTaskFolder;
import com.ibm.rdm.template.taskcommon.PanelUserParam;

/**
 * class CmosPanelAdvanced - this is the advanced panel for the CMOS task.
 */
public class CmosPanelAdvanced extends PanelAdvanced implements CmosTemplateConstants
{
  // ==================================================================
  // PRIVATE INSTANCE FIELDS - these fields cannot be seen outside this object
  // ==================================================================

  /** Panels available on the CMOS advanced panel. */
  private PanelCommandList paCommandList;
  /**
   * The user parameter panel uses its own help key plus two dialog keys, one for the dialog and
   * one for entering a parameter.
   */
  private PanelUserParam paUserParameters;
  private PanelTaskFolder paTaskFolder;
  /** Counter for numbering user parameters. */
  private int iNextIdKeyName;


  // ==================================================================
  // PUBLIC METHODS - called from other objects
  // ==================================================================

  /**
   * Called by the PanelAdvanced constructor to create the panels displayed
   * when the user clicks on each item in the left list.
   */
  public void createPanels()
  {
    // create panels and add them to the list
    createAndAddCommandListPanel();
    // Panels are added in this order, which is the order of the items in the left list.
    createAndAddUserParamPanel();
    createAndAddTaskFolderPanel();

  } // createPanels

  /**
   * Method that is used to create the command list panel and add it to the panel collection.
   */
  public void createAndAddCommandListPanel()
  {
    // create and add PanelCommandList panel
    this.paCommandList = new PanelCommandList(this.notebookParent, "Cmos.PanelCommandList");
    // The key "CommandListPanel" identifies this panel in the panel collection; the visible label
    // comes from the message bundle.
    this.addPanels(nlsBundle.getMessage("RDM_Advanced_liCommandList"), "CommandListPanel", this.paCommandList);
  }

  /**
   * Method that is used to create the user parameters panel and add it to the panel collection.
   */
  public void createAndAddUserParamPanel()
  {
    // create and add PanelUserParam panel
    this.paUserParameters = new PanelUserParam( this.notebookParent, "Cmos.PanelUserParam", "Cmos.DialogUserParam", "Cmos.DialogUserParamEnter" );
    this.addPanels(nlsBundle.getMessage("RDM_Advanced_liUserParameters"), "UserParameterPanel", this.paUserParameters);
  }

  /**
   * Method that is used to create the task folder panel and add it to the panel collection.
   */
  public void createAndAddTaskFolderPanel()
  {
    // create and add PanelTaskFolder panel
    this.paTaskFolder = new PanelTaskFolder(this.notebookParent, "Cmos.PanelTaskFolder");
    this.addPanels(nlsBundle.getMessage("RDM_Advanced_liTaskFolder"), "TaskFolderPanel", this.paTaskFolder);
  }

  // ==================================================================
  // CONSTRUCTORS
  // ==================================================================

  public CmosPanelAdvanced(CmosNotebook notebookParent)
  {
    // The base constructor calls createPanels, so fields set in this constructor after super would
    // not yet be set while the panels are built.
    super(notebookParent);
  }
} // class CmosPanel advanced
