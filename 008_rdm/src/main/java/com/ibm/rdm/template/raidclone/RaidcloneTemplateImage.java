package com.ibm.rdm.template.raidclone;

import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TemplateDeleteImageBase;
import com.ibm.rdm.tim.RdmReturnOkDeleteImage;

import java.util.ResourceBundle;

/**
* The RaidcloneTemplateImage class extends TemplateDeleteImageBase.
*/
public class RaidcloneTemplateImage extends TemplateDeleteImageBase implements RaidcloneTemplateConstants
{
	/**
	 * This is set in the constructor and is read by doDeleteImageTest for the localized refusal
	 * messages.
	 */
	RDMResourceBundle nlsBundle;

	/**
	* Checks whether the image may be deleted. Deletion is not allowed if the image is
	* being used by a task or by a client.
	*
	* @return A RdmReturnOkDeleteImage - a structure which has a boolean to indicate if it is ok to
	* delete the image and a reason for not allowing it.
	* @param iImageId long
	*/
	public RdmReturnOkDeleteImage doDeleteImageTest(long iImageId)
	{
		RdmReturnOkDeleteImage returnOk = new RdmReturnOkDeleteImage();

		// Make it so we can delete it, then check to see if we can't.
		returnOk.bOkToDelete = true;
		// The deletion starts out allowed, and each check below may only turn it off, so the first
		// failing check decides the reason.
		returnOk.sReasonCantDelete = null;

		// Check to see if the image is used by a task.
		if (isImageUsedByTask(iImageId))
		{
			returnOk.bOkToDelete = false;
			returnOk.sReasonCantDelete = nlsBundle.getMessage(
				"RAIDCLONE_Cant_Delete_Image_Because_Its_Being_Used_By_A_Task");
		}

		// Check to see if the image is used by a client.
		if (returnOk.bOkToDelete)
		{
			// The client check runs only when no task uses the image, which saves a database query
			// and keeps the task reason from being overwritten.
			if (isImageUsedByClient(iImageId))
			{
				returnOk.bOkToDelete = false;
				returnOk.sReasonCantDelete = nlsBundle.getMessage(
					"RAIDCLONE_Cant_Delete_Image_Because_Its_Being_Used_By_A_Client");
			}
		}

		return returnOk;
	}// doDeleteImageTest

	/**
	* The purpose of this method is to check and see if the image is being used by a client.
	* We are using the file name parameter for this check.
	*
	* @param iImageId long
	* @return boolean
	*/
	public boolean isImageUsedByClient(long iImageId)
	{
		DbColumnReturnSingleLong returnRow;

		// The %1 token is replaced with the decimal image ID; the query counts client task rows
		// whose file name parameter (1002) matches the image's internal name.
		String sQuery = RdmUtil.substituteSubstring(QUERY_COUNT_IMAGE_USED_BY_CLIENT_STATEMENT, "%1",
			String.valueOf(iImageId));

		// A COUNT query always returns exactly one row, so element 0 is present even when there
		// are no matches.
		returnRow = (DbColumnReturnSingleLong) runDbQuery(sQuery, "com.ibm.rdm.base.DbColumnReturnSingleLong").get(0);

		// Any nonzero count, for example 3 clients, means the image is in use.
		if (returnRow.getValue() == (long)0)
		{
			return false;
		} // End of if we did not find it been used.
		else
		{
			return true;
		} // End of else the image is being used.
	} // End of isImageUsedByClient

/********************************************************
* Initialize the fields for uniformity sake
********************************************************/
private final void initFields() {
		nlsBundle = null;
}

public RaidcloneTemplateImage(){

    super();
    initFields(); // make sure the fields are initialized

    // The cast requires the NLS bundle class to extend RDMResourceBundle; otherwise construction
    // throws ClassCastException.
    nlsBundle = (RDMResourceBundle)ResourceBundle.getBundle(RaidcloneTemplateConstants.TEMPLATE_BUNDLE);
}


} // End of RaidcloneTemplateImage
