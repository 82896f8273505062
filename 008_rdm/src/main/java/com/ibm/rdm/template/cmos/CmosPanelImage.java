package com.ibm.rdm.template.cmos;

import com.ibm.rdm.template.taskcommon.PanelImage;

/**
  *  CmosPanel Image is a "center-helper" to the button panel in PanelImage.java
  */

public class CmosPanelImage extends PanelImage
                              implements CmosTemplateConstants
{
  /* -------------------------------------------------------------------------------------- *
    * PRIVATE INSTANCE FIELDS - these fields cannot be seen outside this object
    * -------------------------------------------------------------------------------------- */


    /** Instance of TaskDataManager - used by images panel. */
    private CmosDataManager cmosDataManager = null;

  // ==================================================================
  // PROTECTED METHODS
  // ==================================================================


     /**
     * Method that is used to create a dialog appropriate for selecting (from a list) or creating (from scratch) images.
     */
            protected void doShowDialogImages() {

	// A dialog is created only when the wizard is off; otherwise the existing dlgImages is reused,
	// and it must already exist.
	if(bUseWizard == false)
        	dlgImages = new CmosDialogImages(containingFrame, true, notebookParent, "Cmos.DialogImagesSelect", "Cmos.DialogImagesCreate");

	// PROTECTED in inherited class, reference UI from there ...
	dlgImages.setVisualParent( this);
	// The dialog is modal, so this call blocks until the user closes it.
	dlgImages.setVisible(true);
    }


    // ==================================================================
    // CONSTRUCTORS BEGIN
    // ==================================================================

    private final void initFields() {
	this.cmosDataManager = null;
    }


      /**
     * Constructor for CmosPanelImage. Does required stuff.
     * @param notebookParent instance of containing noteobook.
     */
    public CmosPanelImage(CmosNotebook notebookParent)
    {
	// The base class is given the template manager; the notebook is stored below, before initPage.
	super( notebookParent.getTaskTemplateManager());

	this.initFields();

	// always set these values and call initPage to actually build UI
	this.notebookParent = notebookParent;
	this.pbHelpReference = notebookParent.getHelpButtonComponent();
	this.sHelpKeyword = "Cmos.PanelImages";
	// The notebook's data manager must already be a CmosDataManager, or this cast throws.
	this.taskDataManager = this.cmosDataManager = (CmosDataManager) notebookParent.getTaskDataManager();
	this.bUseWizard=false;
	// Must run last, after the notebook, help and data manager fields are set.
	initPage();

    }

} // class CMOS PanelImage
