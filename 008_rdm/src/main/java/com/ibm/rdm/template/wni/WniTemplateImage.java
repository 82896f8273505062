package com.ibm.rdm.template.wni;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmSystemValues;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskUtil;
import com.ibm.rdm.template.base.TemplateDeleteImageBase;
import com.ibm.rdm.template.datacommon.RdmImageInfo;
import com.ibm.rdm.tim.RdmReturnOkDeleteImage;
import com.ibm.rdm.tim.timinput.IMFileSystem;
import com.ibm.rdm.tim.timinput.InputModConstants;
import com.ibm.rdm.tools.replication.ReplicationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * Image management for the Windows NT Intel template: supplies the files
 * to download for an image and removes the template's image rows and
 * files when an image is deleted.
 */

public class WniTemplateImage extends TemplateDeleteImageBase
    implements WniTemplateConstants
{      
	RDMResourceBundle nlsBundle;
	/** Stuff we need only once **/
	String sRepositoryPath;
	String sImageInternalName;

/**
 * ...Add any support files necessary for the image to be deployed to the 
 * target client.
 */
public ArrayList additionalFilesToDownload(long rdmImageId)
{
	// Quick validation
	String sQuery=RdmUtil.substituteSubstring(
								"SELECT  id, externalName, internalName, description, templateId, imageTypeId,  dateCreated, dateLastUse, executableName, executableParms, sizeInMegs FROM rdmImage WHERE (id = %1) ORDER BY rdmImage.imageTypeId, rdmImage.externalName",
								"%1",
								String.valueOf(rdmImageId));
	// The query filters on the primary key, so at most one row is expected; an empty list means
	// the image id is unknown.
	ArrayList alReturn=runDbQuery(sQuery,
							      "com.ibm.rdm.template.datacommon.RdmImageInfo");
	// An unknown image yields null rather than an empty list, so callers must handle null.
	if (alReturn.size()<=0)
	{  
		RdmDebug.error("Cannot find imageId in RdmImage "+String.valueOf(rdmImageId));
		return(null);
	}
	RdmImageInfo rdmImageInfo=(RdmImageInfo)alReturn.get(0);
	
	/******+++******
	 *
	 * ADD FILES HERE THAT ARE NECESSARY TO INJECT INTO EVERY OS
	 * IMAGE DURING CREATION
	 *
	 ******+++******/
	if ((rdmImageInfo.getImageTypeId() == 6) ||
	    (rdmImageInfo.getImageTypeId() == 2))
	{
		// Launcher
		String sFileName=TaskUtil.getImageLauncherFileName(rdmImageInfo.getInternalName());
		// The path must match the one built in deleteImageLauncher, or a deleted image would leave
		// its launcher behind.
		sFileName=RdmSystemValues.getRepository() + File.separator + "image" + File.separator + sFileName;
		ArrayList alReturnData=new ArrayList();
		alReturnData.add(sFileName);
		return(alReturnData);
	}
	return(null);
}      

/**
 * ...Please place code in here that "tests" to see if it is okay to delete
 * this image.
 */
public RdmReturnOkDeleteImage doDeleteImageTest(long rdmImageId)
{
	RdmReturnOkDeleteImage rdmReturnOkDeleteImage=new RdmReturnOkDeleteImage();
	rdmReturnOkDeleteImage.bOkToDelete = true;
	rdmReturnOkDeleteImage.sReasonCantDelete = null;
		
	// The task check runs first, so when both checks would fail the task-usage message is the one
	// reported.
	if (isImageUsedByTask(rdmImageId))
	{
		rdmReturnOkDeleteImage.bOkToDelete = false;
		rdmReturnOkDeleteImage.sReasonCantDelete = this.nlsBundle.getMessage("WNI_Cant_Delete_Image_Because_Its_Being_Used_By_A_Task");
	}
	
	// Skipped once the task check has already refused, keeping the first reason instead of
	// overwriting it.
	if ((rdmReturnOkDeleteImage.bOkToDelete) && (isImageUsedByClient(rdmImageId)))
	{
		rdmReturnOkDeleteImage.bOkToDelete = false;
		rdmReturnOkDeleteImage.sReasonCantDelete = this.nlsBundle.getMessage("WNI_Cant_Delete_Image_Because_Its_Being_Used_By_Client");
	}
	
	return(rdmReturnOkDeleteImage);
}

/**
 * ...Place code in here to delete this template's image rows and any files
 * that may have been created for this imageId
 */
public void doDeleteImageWork(long rdmImageId)
{
    // Delete the image row from wniImage
    String sSqlUpdate = null;
    // The template's own wniImage row is removed before the rdmImage lookup, so it goes even when
    // the rdmImage row is missing and the method returns early.
    sSqlUpdate = "DELETE from wniImage WHERE rdmImageId = " + String.valueOf(rdmImageId);
    runDbUpdate(sSqlUpdate);

    String sQuery=RdmUtil.substituteSubstring(
							"SELECT  id, externalName, internalName, description, templateId, imageTypeId,  dateCreated, dateLastUse, executableName, executableParms, sizeInMegs FROM rdmImage WHERE (id = %1) ORDER BY rdmImage.imageTypeId, rdmImage.externalName",
							"%1",
							String.valueOf(rdmImageId));
	ArrayList alReturn=runDbQuery(sQuery,
								  "com.ibm.rdm.template.datacommon.RdmImageInfo");
	if (alReturn.size()<=0)
	{  
		RdmDebug.error("Cannot find imageId in RdmImage "+String.valueOf(rdmImageId));
		return;
	}
	RdmImageInfo rdmImageInfo=(RdmImageInfo)alReturn.get(0);

	// These fields feed deleteHiveFile and deleteImageLauncher, so they must be set before either
	// is called.
	sImageInternalName = rdmImageInfo.getInternalName();
	sRepositoryPath = RdmSystemValues.getRepository();

    /******+++******
     *
     * DO ANY CLEANUP AS NECESSARY TO REMOVE ANY NON DB IMAGING SYPPORT MODULES PREVIOUSLY USED
     *
     ******+++******/
    // HIVE
    if (rdmImageInfo.getImageTypeId() == 1)
    {
        // Type 1 images keep a hive file; types 6 and 2 keep a launcher; other types leave no
        // files to clean up.
        deleteHiveFile();
    }
    // IMAGE LAUNCHERS
    if ((rdmImageInfo.getImageTypeId() == 6) ||
        (rdmImageInfo.getImageTypeId() == 2))
    {
        deleteImageLauncher();
    }
}

/**
 * ...Search for imageId usage on the client by the client rows.  Return
 * true if the imageId is used, and return false if imageId is not used.
 */
public boolean isImageUsedByClient(long rdmImageId)
{
	// Check to see if this image is being assigned to this client.
	String sQuery=RdmUtil.substituteSubstring(
							"SELECT COUNT(parmValue) FROM StcClientTaskData WHERE toid in (SELECT toid FROM taskGeneral WHERE templateId = 14) AND parmId in (1607) AND parmValue in (Select internalName from RdmImage WHERE id = %1)",
							"%1",
							String.valueOf(rdmImageId));
	DbColumnReturnSingleLong dbColumnReturnSingleLong=null;
	ArrayList alRow=runDbQuery(sQuery,
							   "com.ibm.rdm.base.DbColumnReturnSingleLong");
	// A COUNT query always returns one row, so index 0 is read without a size check.
	dbColumnReturnSingleLong=(DbColumnReturnSingleLong)alRow.get(0);
	if (dbColumnReturnSingleLong.getValue()==0)
		return(false);
	else
		return(true);
}

/**
 * Remove the image launcher file.
 */
final private void deleteImageLauncher()
{
    // Construct the name of the image launcher using the routine which
    // creates the file.
    String sFileName = TaskUtil.getImageLauncherFileName(sImageInternalName);

	// sLauncher is the full path of the "launcher" file in the repository
	// image folder.
    String sLauncher = sRepositoryPath + File.separator + "image" + File.separator + sFileName;

    File fLauncher = new File (sLauncher);
   
    // Remove the image launcher file locally and its remote copies through
    // the replication manager.
    fLauncher.delete();
   	// The local delete result is ignored; remote copies are removed whether or not a local file
   	// existed.
   	ReplicationManager.getObject().deleteRemoteCopies(sLauncher);
}

/**
 * Remove a hive file from the repository local hives directory.
 */
final private void deleteHiveFile()
{
	// Construct the full path for the hive file.
	StringBuffer sbFileName = new StringBuffer(sRepositoryPath);
	// No separator is added between the repository path and DRVR_LOCAL_HIVES, so that constant
	// must supply its own leading separator.
	sbFileName.append(InputModConstants.DRVR_LOCAL_HIVES).append(File.separator);
	sbFileName.append(sImageInternalName);
	
	// Ask the file system routines to remove the file from the repository
	IMFileSystem.deleteFile (sbFileName.toString());
}

/**
 * ...Initialize any fields that are only set one time.
 */
private final void initializeFields()
{
	nlsBundle=null;
	/** Stuff we need only once **/
	sRepositoryPath=null;
	sImageInternalName=null;
}

/**
 * WniTemplateImage default constructor.
 */
public WniTemplateImage()
{
	super();
	// Fields are reset before the bundle is loaded, so nlsBundle ends up non-null after
	// construction.
	initializeFields();
	nlsBundle = (RDMResourceBundle) ResourceBundle.getBundle("com.ibm.rdm.template.wni.nls.WniNLS");
}
}
