package com.ibm.rdm.template.cmos;

import com.ibm.rdm.template.taskcommon.PanelSetup;

/**
 * class CmosPanelSetup - this creates the second tab of the CMOS Notebook.
 */
public class CmosPanelSetup extends PanelSetup implements CmosTemplateConstants
{
  // ==================================================================
  // PRIVATE INSTANCE FIELDS - these fields cannot be seen outside this object
  // ==================================================================

  /** Panels available on the CMOS setup panel. */
  private CmosPanelImage paImage;
  private CmosPassword paPassword;

  /** CmosDataManager that holds data on the CMOS task. */
  private CmosDataManager dataManager;

  // ==================================================================
  // PUBLIC METHODS - called from other objects
  // ==================================================================

  /**
   * Called by the PanelSetup constructor to create the panels displayed when
   * the user clicks each of the items in the left list.
   */
    public void createPanels()
    {
      // get a reference to an instance of CmosDataManager
      this.dataManager = (CmosDataManager)this.notebookParent.getTaskDataManager();

      // create panel for images
      createAndAddImagePanel();

      // create and add PanelPassword panel
      createAndAddPasswordPanel();

    } // createPanels

    /**
     * This method creates the CmosPanelImage and adds it to the list of panels that are
     * navigated through when looking at the pages of the notebook.
     */
    protected void createAndAddImagePanel()
    {
      // create panel for images
        paImage = new CmosPanelImage((CmosNotebook)notebookParent);
        // The image panel needs the notebook's data manager, so prepareTemplateDataInfo must have
        // run first.
        this.addPanels(this.nlsBundle.getMessage("RDM_Setup_liImages"), "ImagesPage", paImage);
    } // createAndAddImagePanel

    /** Creates the password panel and adds it to the panel collection. */

     protected void createAndAddPasswordPanel()
    {
	// create and add PanelPassword panel
	this.paPassword = new CmosPassword((CmosNotebook)notebookParent);
	// The label uses a CMOS-specific message key, unlike the shared "RDM_" keys.
	this.addPanels(this.nlsBundle.getMessage("CMOS_Setup_liPassword"), "PasswordPage", this.paPassword);
     }


  // ==================================================================
  // CONSTRUCTORS
  // ==================================================================

  public CmosPanelSetup(CmosNotebook aNotebookParent)
  {
     super(aNotebookParent);

     // The base constructor already ran createPanels, so any use of notebookParent during that
     // call saw the value the base class set.
     this.notebookParent = aNotebookParent;	// reuse the upcasted parent pointer to the nb (!)
  }
} // class CmosPanel setup
