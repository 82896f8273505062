package com.ibm.rdm.template.raidclone;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.datacommon.RdmImageInfo;
import com.ibm.rdm.template.datacommon.TaskImageInfo;
import com.ibm.rdm.template.taskcommon.PanelImage;

import java.util.ArrayList;

/**
 * Title: RaidclonePanelImage
 * 
 * Controls the IMAGES PAGE for raidclone task notebook.
 */

public class RaidclonePanelImage extends PanelImage
        implements RaidcloneTemplateConstants
{
    /*
    * Name : isValidationOK
    * Description:   Determines if the user has selected an image
    *                for a task instance.
    * Parameters :   
    * Returns:  null       Validation Ok
    *           != null    Validation failed
    */
    public Object isValidationOK()
    {
        RdmDebug.entry("RaidclonePanelImage.isValidationOK()");

        // Templates being edited need no image, so validation checks for a selected image only on
        // task instances.
        if (!taskDataManager.isTaskInstance())
        {
            RdmDebug.exit("RaidclonePanelImage.isValidationOK()1");
            return null;
        }

        int n;
        // Check the images table for Raidclone for selected item
        RdmImageInfo imgInfo;
        
        for( n=0; n<arrlAvailableImages.size(); n++)
        {
            imgInfo = (RdmImageInfo)arrlAvailableImages.get(n);
            if ( imgInfo.isImageSelected()) {
                RdmDebug.exit("RaidclonePanelImage.isValidationOK()2");
                return null;
            } 
        }
        
        RdmDebug.exit("RaidclonePanelImage.isValidationOK()3");
        // A non-null result is the message shown when no image is selected.
        return nlsBundle.getMessage("RAIDCLONE_PanelImages_validateError");
    }

    protected void doShowDialogImages()
    {
        RdmDebug.entry("RaidclonePanelImage.doShowDialogImages()");

        super.doShowDialogImages();
        
        ArrayList arrlSelectedImages = super.taskDataManager.getSelectedImagesArrayList();
        if (arrlSelectedImages.size() != 0)
        {
            // show the table of the first selected image's type
            TaskImageInfo tii = (TaskImageInfo)arrlSelectedImages.get(0);
            
            // Image type ids start at 1 and table indexes at 0, so type 2 opens table 1.
            super.dlgImages.setCurrentTable( tii.getSelectedImageTypeId() -1 );
        }
        RdmDebug.exit("RaidclonePanelImage.doShowDialogImages()");
    }    // RaidclonePanelImage.doShowDialogImages()
    
/*
 * RaidclonePanelImage() - Constructor
 */
    public RaidclonePanelImage(RaidcloneNotebook notebook)
    {
        super(notebook,
                "Raid.PanelImages", "Raid.DialogImagesSelect", "Raid.DialogImagesCreate" );
    }       
}   // class RaidclonePanelImage
