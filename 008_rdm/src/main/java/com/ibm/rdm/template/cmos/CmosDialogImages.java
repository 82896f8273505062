package com.ibm.rdm.template.cmos;

import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.template.taskcommon.DialogImages;
import com.ibm.rdm.template.taskcommon.TableRowItemInfo;
import com.ibm.rdm.template.taskcommon.TaskNotebookBase;

import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class CmosDialogImages extends DialogImages
                             implements CmosTemplateConstants
{
    /**
     * Test for a checkbox selection. Returning false will stop the
     * event from bubbling further up the chain (up to the table where it
     * might otherwise actate the select).
     *
     * @param int rowclicked
     * @return boolean true to continue execution.
     */
    public boolean doTestOnCheckboxSelection(int rowclicked) {
        // The conflict check applies only to image type 1; all other types are accepted without
        // checking.
        if(this.getCurrentSelectedImageType() != 1)
            return true;

        boolean bResult = true;
        String sConflictName = null;
        ArrayList list = this.getCurrentTableOfImages().getTableRowItemInfoArrayList();
        // rowclicked indexes the table's row list directly, so it must be within that list's size.
        TableRowItemInfo targetRow = (TableRowItemInfo)list.get(rowclicked);

        // If the clicked image is not among the available images this is null, and equals below
        // would then throw.
        String tarBiosProdType = this.getImageBiosProductType(targetRow.getIdentification());
        int tarIdentification = targetRow.getIdentification();
        String tarRowName = targetRow.getName();

        TableRowItemInfo checkedRow;

        // Rejects the click when another checked row, other than the clicked one, has the same
        // BIOS product type, so at most one image per product type can be checked.
        for(int i = 0; i < list.size(); i++) {
            checkedRow = (TableRowItemInfo)list.get(i);
            if(checkedRow.getChecked() == true) {
                if( checkedRow.getIdentification() != tarIdentification) {
                    if(tarBiosProdType.equals(this.getImageBiosProductType(checkedRow.getIdentification())) == true) {
                        bResult = false;
                        sConflictName = checkedRow.getName();
                        break;
                    }
                }
            }
        }

        if(bResult == false) {
            String sError = this.nlsBundle.getMessage("CMOS_JopImage_Conflict_SelectionDenied");
            // %1 is the image already checked and %2 is the one being clicked.
            sError = RdmUtil.sqlSubstituteSubstring(sError, "%1", sConflictName);
            sError = RdmUtil.sqlSubstituteSubstring(sError, "%2", tarRowName);

            String sTitle = this.nlsBundle.getMessage("CMOS_JopImage_Conflict_Title");

            JOptionPane.showMessageDialog(taskTemplateManager, sError, sTitle, JOptionPane.ERROR_MESSAGE);
        }

        return bResult;
    }


    /**
     * Given the image ID as an int, return the Bios product type of
     * that image from the available images.
     *
     * @param int ImageID
     * @return String the Bios product type, or null if the image is not found
     */
    private final String getImageBiosProductType(int ImageId) {
        // Start with no type
        String rc = null;

        // Get the arraylist of available images type CmosImageInfo
        ArrayList list = this.getAvailableImagesArrayList();

        // Itterate...
        CmosImageInfo image;
        // Linear search; the first image with a matching id wins.
        for(int i = 0; i < list.size(); i++) {
            image = (CmosImageInfo)list.get(i);

            // find the image we want
            if(image.getImageId() == ImageId) {
                // and send the type
                rc = image.getBiosProductType();
                break;
            }
        }

        // and send the type
        return rc;
    }


    /** ================================================================================================== *
     * CONSTRUCTOR
     * ================================================================================================== */

    /**
     * Constructor for CmosDialogImages.
     */
    public CmosDialogImages(Frame parent, boolean bModal, TaskNotebookBase notebookParent, String sDialogName, String sDialogNameEmptyList)
    {
        super( parent, bModal, notebookParent, sDialogName, sDialogNameEmptyList );
    }
}
