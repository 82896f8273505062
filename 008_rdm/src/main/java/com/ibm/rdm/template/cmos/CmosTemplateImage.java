package com.ibm.rdm.template.cmos;

import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TemplateDeleteImageBase;
import com.ibm.rdm.tim.RdmReturnOkDeleteImage;

import java.util.ArrayList;
import java.util.ResourceBundle;

/**
	Define actions that are available when manipulating rdmImages

**/
public class CmosTemplateImage
    extends TemplateDeleteImageBase
    implements CmosTemplateConstants
{

	// reference to a handle of the Nls language-specific text resource file
    RDMResourceBundle nlsBundle;


//-----------------------------------------------------------------
/**
 * Is it alright to delete this image.
 * 
 * @param rdmImageId
 * 
 * @return RdmReturnOkDeleteImage object indicating whether it is OK
 * 		to delete this image as well as the reason, if not, it is not
 * 		OK to delete the image.
 */
public RdmReturnOkDeleteImage doDeleteImageTest(long rdmImageId)
{
	RdmReturnOkDeleteImage retval = new RdmReturnOkDeleteImage();
	// Starts as deletable; each check below can only turn it off, and the first failing check
	// supplies the reason.
	retval.bOkToDelete = true;
	retval.sReasonCantDelete = null;

	// if ok to delete, check to see if image is being used by any tasks
	if (retval.bOkToDelete)
	{
		if (isImageUsedByTask(rdmImageId))
		{
			retval.bOkToDelete = false;
			retval.sReasonCantDelete = nlsBundle.getMessage("CMOS_Cant_Delete_Image_Because_Its_Being_Used_By_A_Task");
		}		
	}

	// if ok to delete, check to see if image is being used by any clients
	if (retval.bOkToDelete)
	{
		// Skipped when the task check already refused, so only one reason is reported.
		if (isImageUsedByClient(rdmImageId))
		{
			retval.bOkToDelete = false;
			retval.sReasonCantDelete = nlsBundle.getMessage("CMOS_Cant_Delete_Image_Because_Its_Being_Used_By_Client");
		}		
	}

	// above processing completed, return retval which will indicate whether the image can be deleted
	return retval;
}


//-----------------------------------------------------------------
/**
 * Perform the work of deleting a CmosImage
 * 
 * @param rdmImageId
 * 
 */
public void doDeleteImageWork(long rdmImageId)
{
	StringBuffer sb = new StringBuffer();	
	// With id 42 this builds "DELETE from cmosImage WHERE rdmImageId = 42".
	sb.append(this.DELETE_IMAGE_BY_RDMIMAGEID_STATEMENT);
	sb.append(String.valueOf(rdmImageId));
	
	String sStatement = sb.toString();
	 
	this.runDbUpdate(sStatement);	
}


//-----------------------------------------------------------------
/**
 * Determine if the image being deleted is being used by a client
 * 
 * @param rdmImageId
 * 
 * @return true if image is in use by a client and then, it can't be deleted 
 */
public boolean isImageUsedByClient(long rdmImageId)
{
	DbColumnReturnSingleLong colRetVal;
	
	String sQuery = CmosTemplateConstants.QUERY_COUNT_IMAGE_USED_BY_CLIENT_STATEMENT;

	// The id replaces %1 inside the subquery that looks up the image's internal name.
	sQuery = RdmUtil.substituteSubstring(sQuery, "%1", String.valueOf(rdmImageId));

	ArrayList arrResult = this.runDbQuery(sQuery, "com.ibm.rdm.base.DbColumnReturnSingleLong");

	// A COUNT query always returns one row, so element 0 holds the count.
	colRetVal = (DbColumnReturnSingleLong) arrResult.get(0);
	if (colRetVal.getValue() == 0)
	{
		return false;
	}

	return true;
}

//-----------------------------------------------------------------------
/*
 * Initialize fields
 */

private final void initFields()
{
	// The constructor sets the bundle right after this, so nlsBundle is null only during
	// construction.
	nlsBundle = null;
}	// end of CmosTemplateImage.initFields()
//-----------------------------------------------------------------------

public CmosTemplateImage()
{
	super();
	initFields();
	
	// Obtain a handle on the NLS language-specific strings from the message file
	nlsBundle = (RDMResourceBundle) (Object) ResourceBundle.getBundle(CmosTemplateConstants.TEMPLATE_BUNDLE);
}

}
