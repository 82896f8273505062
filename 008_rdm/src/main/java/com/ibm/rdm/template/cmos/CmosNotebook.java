package com.ibm.rdm.template.cmos;

import com.ibm.rdm.template.taskcommon.PanelGeneral;
import com.ibm.rdm.template.taskcommon.TaskNotebookBase;

import javax.swing.JOptionPane;

/**
 * class CmosNotebook  - the Cmos task notebook class.
 */
public class CmosNotebook extends TaskNotebookBase implements CmosTemplateConstants
{
  // ==================================================================
  // PRIVATE INSTANCE FIELDS - these fields cannot be seen outside this object
  // ==================================================================

  /** Instance of parent notebook. */
  private CmosNotebook notebookParent = null;
  /** Panel setup Field. */
  private CmosPanelSetup paSetup;
  /** Panel advanced Field. */
  private CmosPanelAdvanced paAdvanced;

  // ==================================================================
  // PUBLIC METHODS - called from other objects
  // ==================================================================

  /**
   * Method that is used to prepare all of the data that the template needs to build
   * its notebook. Some of this data will get filled into the text fields on the pages.
   * Some of it will get used to restore hashtables in case the user wants to put stuff
   * in them.
   *
   * @return boolean - vlaue that indicates success (true) or failure (false) in preparing data.
   */
  public boolean prepareTemplateDataInfo()
  {
    // instantiate a task data manager
    this.taskDataManager = new CmosDataManager((CmosTemplateManager)taskTemplateManager, this.bTaskInstance);

    // get data by preparing CmosDataManager object
    if (!((CmosDataManager)this.taskDataManager).prepareCmosDataInfo())
    {
        // Failure is shown to the user, and returning false tells the caller not to build the
        // notebook.
        JOptionPane.showMessageDialog(this,
            "CmosDataManager prepareCmosDataInfo failed",
            "db query failed",
            JOptionPane.ERROR_MESSAGE);
        return false;
    }

    // if you made it this far, you are OK
    return true;
  } // prepareTemplateDataInfo


  /**
   * Called after initialization of notebook.
   */
  public void startNotebook()
  {
        // create a general panel - always name sTemplateNamePanelGeneral
        paGeneral = new PanelGeneral(this, "Cmos.PanelGeneral");
        // Tab order is General, Setup, Advanced; the setup and advanced panels read the data
        // manager made in prepareTemplateDataInfo.
        jtabbedPane.addTab( nlsBundle.getMessage("RDM_General_TabName"), paGeneral);

        paSetup = new CmosPanelSetup(this);
        jtabbedPane.addTab( nlsBundle.getMessage("RDM_Setup_TabName"), paSetup);

        paAdvanced = new CmosPanelAdvanced(this);
        jtabbedPane.addTab( nlsBundle.getMessage("RDM_Advanced_TabName"), paAdvanced);

        // Only the general page is filled here; the other panels build their own pages.
        paGeneral.setupPageData();
  } // startNotebook


  // ==================================================================
  // CONSTRUCTORS
  // ==================================================================

  /**
   * Default constructor for CmosNotebook. Does required stuff.
   */
  public CmosNotebook()
  {
    // required first call
    super();
  }

  /**
   * Constructor for CmosNotebook. Does required stuff.
   */
  public CmosNotebook(CmosTemplateManager cmosTemplateManager)
  {
    // required first call
    super(cmosTemplateManager);
  }

  /**
   * CmosNotebook constructor.
   * @param cmosTemplateManager Instance of CmosTemplateManager.
   * @param bTaskInstance Boolean value that indicates if this is a task or template.
   */
  public CmosNotebook(CmosTemplateManager cmosTemplateManager, boolean bTaskInstance)
  {
    // required first call
    super(cmosTemplateManager);

    // remeber stuff
    this.bTaskInstance = bTaskInstance;
  }
  
} // class CmosNotebook
