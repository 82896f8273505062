package com.ibm.rdm.template.rs;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TemplateDeleteImageBase;
import com.ibm.rdm.tim.RdmReturnOkDeleteImage;

import java.util.ResourceBundle;

/**
 * Checks whether an image can be deleted.
 *
 */
 public class RsTemplateImage extends TemplateDeleteImageBase implements RsTemplateConstants
{
    RDMResourceBundle nlsBundle;

    /**
     *
     * @param id ID of the image in question
     * @return whether the image may be deleted, and the reason if not
     */
    public RdmReturnOkDeleteImage doDeleteImageTest(long id)
    {
        RdmDebug.entry("RsTemplateImage.doDeleteImageTest()");
        RdmReturnOkDeleteImage rreturn = new RdmReturnOkDeleteImage();
        // The result starts as deletable with no reason, and each check can only turn that off.
        rreturn.bOkToDelete = true;
        rreturn.sReasonCantDelete = null;

        if (isImageUsedByTask(id))
        {
            //can't delete this image because it's being used
            rreturn.bOkToDelete = false;
            rreturn.sReasonCantDelete = nlsBundle.getMessage("RS_Cant_Delete_Image_Because_Its_Being_Used_By_A_Task");
        }

        // The client check runs only when the task check passed, so the reason always names the
        // first conflict found.
        if (rreturn.bOkToDelete && isImageUsedByClient(id))
        {
            //can't delete this image because it's being used
            rreturn.bOkToDelete = false;
            rreturn.sReasonCantDelete = nlsBundle.getMessage("RS_Cant_Delete_Image_Because_Its_Being_Used_By_A_Client");
        }

        RdmDebug.exit("RsTemplateImage.doDeleteImageTest()");
        return rreturn;
    }

    /**
      *
      * @param imageID - ID of the image in question
      * @return true if any client task data uses the image.
      */
    public boolean isImageUsedByClient(long imageID)
    {
        // Counts this template's client task data rows whose image name parameter holds the
        // internal name of image id. %1 is replaced by the id's decimal text, so id 7 gives WHERE
        // id = 7.
        long clientCount = ((DbColumnReturnSingleLong)(runDbQuery(
                            RdmUtil.substituteSubstring(QUERY_COUNT_IMAGE_USED_BY_CLIENT_STATEMENT, "%1",
                                                 String.valueOf(imageID)), "com.ibm.rdm.base.DbColumnReturnSingleLong").get(0))).getValue();


        boolean bTaskFound = false;

        // Any nonzero count, even 1, blocks the delete.
        if (clientCount != 0)
        {
            bTaskFound = true;
        }

        return bTaskFound;
    }


    /**
     * * * * * * *    I n i t i a l i z e   * * * * * * *
     */

    private final void initialize()
    {
        // no bundle yet . . .
        nlsBundle = null;
    }


    /**
     * * * * * * *    C o n s t r u c t o r   * * * * * * *
     */
    public RsTemplateImage()
    {
        super();
        initialize();
        // Loaded after initialize clears the field. doDeleteImageTest calls getMessage on this
        // bundle, so it must be set before either check can fail.
        nlsBundle = (RDMResourceBundle) ResourceBundle.getBundle( TEMPLATE_BUNDLE );
    }
}
