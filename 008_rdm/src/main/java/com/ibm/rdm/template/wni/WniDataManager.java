package com.ibm.rdm.template.wni;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.template.base.ParamValidator;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.datacommon.OSLocaleInfo;
import com.ibm.rdm.template.datacommon.OSTimezoneInfo;
import com.ibm.rdm.template.datacommon.RdmImageInfo;
import com.ibm.rdm.template.datacommon.RdmImageTypeInfo;
import com.ibm.rdm.template.datacommon.TaskDiskPartitionInfo;
import com.ibm.rdm.template.datacommon.TaskImageInfo;
import com.ibm.rdm.template.datacommon.TaskIpcData;
import com.ibm.rdm.template.datacommon.TemplateParamInfo;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ErrorMessage;
import com.ibm.rdm.template.wincommon.WinDataManager;
import com.tivoli.twg.libs.Command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * There are two construction modes. The GUI constructor ties the manager to its WniTemplateManager
 * and takes the task-instance flag from the caller. The no-argument CLI constructor forces
 * bTaskInstance to false and loads its own message bundle. Both set sUserParamNextParmIdKey to the
 * same value.
 */
public class WniDataManager extends WinDataManager implements
		WniTemplateConstants {

	/**
	 * Set only by the GUI constructor; it stays null for an instance built by the CLI constructor.
	 */
	private WniTemplateManager wniTemplate; // parent class

	// service pack type matching the selected OS type
	private int iSPType = -1;

	/**
	 * Created only in prepareIpcDataObject. prepareSendingTaskDataToServer writes into it, so that
	 * method must have run first on the same instance.
	 */
	private WniIpcData taskIpcData; // sent to server as task data object

	/**
	 * Set to true by setWniDataFlags when a loaded selected image carries parm id 1602, the id
	 * prepareSelectedImagesForSaving gives SP images. It is sent with the task data and is never
	 * cleared in this class.
	 */
	public boolean bHasSpBefore;

	// flags for validation
	public boolean bPowerRestore; //power quest partition on disk-1
	public boolean bWINS; //if wins is selected - need for validation
	public boolean bDNS; // if dns is selected - need for validation
	/**
	 * Derived in setWniDataFlags from the OS type of the loaded OS image: false for OS types 1 and
	 * 4, true for every other type.
	 */
	public boolean bInstallServer; //if install other image server
	/**
	 * Cleared whenever a different OS image replaces the saved one, because the locale parameters
	 * are reset to their defaults at that point.
	 */
	public boolean bRegionalLocaleSelectionValid; //regional locale info saved in data manager valid.

	/**
	 * Id of the current OS image. It is set when selected images are loaded, when an OS image is
	 * chosen, and in setWniDataFlags.
	 */
	private int osImageId;
	/**
	 * Database details of the current OS image. cliCheckImagesArrayList replaces it with the
	 * selected OS entry of the CLI image list.
	 */
	private WniImageInfo osImageInfo;

	/**
	 * GUI constructor. The caller decides whether this manager edits a task instance, and
	 * prepareTemplateDataForSaving checks that flag before saving.
	 */
	public WniDataManager(WniTemplateManager wniTemplate, boolean bTaskInstance) {
		super(wniTemplate);
		RdmDebug.entry("WniDataManager.WniDataManager(gui)");
		this.wniTemplate = wniTemplate;
		this.bTaskInstance = bTaskInstance;
		sUserParamNextParmIdKey = "WniUserParamNextId";
		RdmDebug.exit("WniDataManager.WniDataManager(gui)");
	}

	/**
	 * CLI constructor. WinDataManager's no-argument constructor runs implicitly, so no template
	 * manager is attached and the message bundle is loaded by name here instead.
	 */
	public WniDataManager() {
		RdmDebug.entry("WniDataManager.WniDataManager(cli)");
		bTaskInstance = false;

		sUserParamNextParmIdKey = "WniUserParamNextId";

		thisRB = (RDMResourceBundle) (Object) ResourceBundle
				.getBundle("com.ibm.rdm.template.wni.nls.WniNLS");

		RdmDebug.exit("WniDataManager.WniDataManager(cli)");
	}

	// //////////////////////////////////
	// Utility
	// //////////////////////////////////

	// Routine to get general info for the OS Image selected
	// and other info that is OS Image dependent
	// also determine OS Type, OS Lang, SP Type
	public void doWhenNewOSImageIsSelected(int imageId) {

		// Reads the image row, which getWniImageInfoFromDatabase asserts exists exactly once,
		// takes the OS type and language from it, then looks up the matching SP type. Until this
		// runs, iSPType keeps its initial -1.
		RdmDebug.entry("WniDataManager.doWhenNewOSImageIsSelected()");
		// Get Image General Info from the database.
		osImageId = imageId;
		osImageInfo = new WniImageInfo();
		osImageInfo = getWniImageInfoFromDatabase(osImageId);
		iOSType = osImageInfo.getOsType();
		iOSLang = osImageInfo.getOsLang();

		// Set iSPType - Service Pack Image Type
		iSPType = getSpTypeByOsTypeFromDatabase(iOSType);
		// Must follow the image lookup because it uses the OS language just read. When reached
		// through setWniDataFlags, it replaces the language 1 default that prepareLocaleData set
		// earlier.
		setDefaultLangDisplayString(iOSLang);

		// If new OS Image is selected set back all OS dependent parameter value
		// to default value.
		if (savedOSImageId != osImageId) {
			// The comparison is against savedOSImageId, not the previous osImageId.
			// setWniDataFlags assigns both the same id before calling here, so loading a saved
			// task keeps its locale choices. Any other image resets the four locale parameters to
			// the defaults held in the inherited fields.
			this.setParameterValue("LocaleLanguage", sDefaultLocale);
			this.setParameterValue("UserLocale", sUserLocale);
			this.setParameterValue("SystemLocale", sSystemLocale);
			this.setParameterValue("KeyboardLocale", sInputLocale);
			bRegionalLocaleSelectionValid = false;
		}
		RdmDebug.exit("WniDataManager.doWhenNewOSImageIsSelected()");
		return;
	}

	
	// ////////////////////////////////
	// Access methods
	// ////////////////////////////////

	public int getOSType() {
		return iOSType;
	}

	public int getOSImageId() {
		return osImageId;
	}

	/**
	 * savedOSImageId is the value doWhenNewOSImageIsSelected compares against to decide whether
	 * the OS-dependent locale parameters are reset.
	 */
	public int getSavedOSImageId() {
		return savedOSImageId;
	}

	public void setSavedOSImageId(int osImageId) {
		savedOSImageId = osImageId;
	}

	public String getDefaultLocale() {
		return sDefaultLocale;
	}

	public String getSystemLocale() {
		return sSystemLocale;
	}

	public String getUserLocale() {
		return sUserLocale;
	}

	public String getInputLocale() {
		return sInputLocale;
	}

	public ArrayList getLocaleArrayList() {
		return arrlLocale;
	}

	public ArrayList getTimezoneArrayList() {
		return arrlTimezone;
	}

	// ///////////////////////////////
	// The Important methods
	// ///////////////////////////////
	public boolean prepareTimezoneData() {
		// Loads timezones for OS type 1 into arrlTimezone; the query itself fixes the language to
		// 1. An empty result shows a modal error dialog with no parent window and returns false,
		// but prepareWniDataInfo does not check this result.
		RdmDebug.entry("WniDataManager.prepareTimezoneData()");

		RdmDebug.debug("getTimezoneData");
		if (arrlTimezone == null)
			arrlTimezone = new ArrayList();
		else
			arrlTimezone.clear();

		arrlTimezone = getTimezoneByOSTypeFromDatabase(1);
		if (arrlTimezone.size() == 0) {

			JOptionPane.showMessageDialog(null, "Timezone db query failed",
					"db query failed", JOptionPane.ERROR_MESSAGE);

			RdmDebug.exit("WniDataManager.prepareTimezoneData()");
			return false;
		}

		RdmDebug.exit("WniDataManager.prepareTimezoneData()");
		return true;
	}

	/**
	 * Replaces arrlLocale with every OSLocale row. On success it sets the default language display
	 * for language 1; an empty result shows an error dialog and returns false.
	 */
	public boolean prepareLocaleData() {
		RdmDebug.entry("WniDataManager.prepareLocaleData()");

		RdmDebug.debug("getLocaleData");
		if (arrlLocale == null)
			arrlLocale = new ArrayList();

		arrlLocale = getLocaleFromDatabase();
		if (arrlLocale.size() == 0) {
			JOptionPane.showMessageDialog(null, "Locale db query failed",
					"db query failed", JOptionPane.ERROR_MESSAGE);
			
			RdmDebug.exit("WniDataManager.prepareLocaleData()");
			return false;
		}
		// Language 1 is only a starting value. doWhenNewOSImageIsSelected later sets the display
		// from the selected OS image's language.
		setDefaultLangDisplayString(1);

		RdmDebug.exit("WniDataManager.prepareLocaleData()");
		return true;
	}

	/**
	 * Stops at the first failing step and returns false, leaving later lists as they were. The
	 * first six steps must succeed. The timezone, locale and command steps run only for their side
	 * effects, and their results are not checked.
	 */
	public boolean prepareWniDataInfo() {
		// LOAD DATA FROM DATABASE into arraylist

		RdmDebug.entry("WniDataManager.prepareWniDataInfo()");
		if (prepareTemplateParamData() == false) {

			RdmDebug.exit("WniDataManager.prepareWniDataInfo(false)");
			return false;
		}

		if (prepareTaskParamData() == false) {
			
			RdmDebug.exit("WniDataManager.prepareWniDataInfo(false)");
			return false;
		}

		// Get Disk partition data from database.
		if (prepareDiskPartitionData() == false) {
			
			RdmDebug.exit("WniDataManager.prepareWniDataInfo(false)");
			return false;
		}

		if (prepareTaskNicData() == false) {
			return false;
		}

		// Selected images are loaded before the flag step at the end, which scans this list for
		// the OS and SP entries and also reads the disk list loaded above.
		if (prepareSelectedImagesData() == false) {
			
			RdmDebug.exit("WniDataManager.prepareWniDataInfo(false)");
			return false;
		}

		if (prepareAvailableImagesData() == false) {
			
			RdmDebug.exit("WniDataManager.prepareWniDataInfo(false)");
			return false;
		}

		// This method should be called after preparing data in
		// prepareAvailableImageData()
		if (prepareImageTypesData() == false) {
			
			RdmDebug.exit("WniDataManager.prepareWniDataInfo(false)");
			return false;
		}

		// prepare Timezone, Language and Input Locale Data
		prepareTimezoneData();
		// The locale data is prepared before setWniDataFlags, so the OS image language later
		// applied through doWhenNewOSImageIsSelected overrides the language 1 default set here.
		prepareLocaleData();

		// Get Command info from database
		prepareCommandListData();

		// Set Flag based on data read.
		setWniDataFlags();
		
		RdmDebug.exit("WniDataManager.prepareWniDataInfo(true)");
		return true;
	}

	/**
	 * Derives bPowerRestore, the saved OS image, bInstallServer and bHasSpBefore from the lists
	 * just loaded. bPowerRestore and bHasSpBefore are only ever set to true here; a second call
	 * never clears them.
	 */
	private final void setWniDataFlags() {
		
		RdmDebug.entry("WniDataManager.setWniDataFlags()");

		// check whether disk 1 partition 0 (power restore partition) is in
		// the list of partitions to be created
		int nNumDiskPart = arrlDiskInfo.size();
		TaskDiskPartitionInfo dpi;

		for (int nDp = 0; nDp < nNumDiskPart; nDp++) {
			dpi = (TaskDiskPartitionInfo) arrlDiskInfo.get(nDp);
			// Here the disk number is compared as the string "1". The first disk 1, partition 0
			// entry ends the scan.
			if (dpi.getDiskNum().equals("1") && dpi.getPartitionNum() == 0) {
				bPowerRestore = true;
				break;
			}
		}

		// determine if an os image is present
		// and if so, initialize the savedOSImageId field
		int nArr = arrlSelectedImages.size();

		for (int nIm = 0; nIm < nArr; nIm++) {
			TaskImageInfo tii = (TaskImageInfo) arrlSelectedImages.get(nIm);

			// Parm id 1601 is the id prepareSelectedImagesForSaving gives OS images (type 1).
			// Assigning savedOSImageId first makes doWhenNewOSImageIsSelected see no change. It
			// then refreshes the OS type, language and SP type without resetting the locale
			// parameters.
			if (tii.getParmId() == 1601) {
				savedOSImageId = this.osImageId = tii.getSelectedImageId();
				doWhenNewOSImageIsSelected(this.osImageId);
				if (iOSType == 1
						|| iOSType == 4)
					bInstallServer = false;
				else
					bInstallServer = true;
			} else if (tii.getParmId() == 1602) {
				bHasSpBefore = true;
			}
		}

		RdmDebug.exit("WniDataManager.setWniDataFlags()");

		return;
	}

	/**
	 * get the selected image name
	 */
	public boolean prepareSelectedImagesData() {

		// Replaces arrlSelectedImages with the task's image rows for taskTemplateId and taskToid,
		// adjusts two entries below, and always returns true.
		RdmDebug.entry("WniDataManager.prepareSelectedImagesData()");

		arrlSelectedImages = new ArrayList();

		// perform query
		arrlSelectedImages = getAllTaskImageFromDatabase(taskTemplateId,
				this.taskToid);

		int nArr = arrlSelectedImages.size();

		for (int nIm = 0; nIm < nArr; nIm++) {
			TaskImageInfo image = (TaskImageInfo) arrlSelectedImages.get(nIm);

			// Parm id 1605 is the wallpaper image, matching the mapping in
			// prepareSelectedImagesForSaving. Its task column number is copied onto the
			// WallppImage template parameter, which must already be present in
			// htParameterHashtable.
			if (image.getParmId() == 1605) {
				// WallNetPP Image Param can have only one value which is image name.
				TemplateParamInfo parm = ((TemplateParamInfo) htParameterHashtable
						.get("WallppImage"));
				parm.setColumnNumber(image.getTaskColumnNumber());
			} else if (image.getParmId() == 1601) {
				// For the OS image only osImageId, osImageInfo, iOSType and iOSLang are refreshed
				// here. The SP type, saved id and locale handling follow later in setWniDataFlags.
				osImageId = image.getSelectedImageId();
				osImageInfo = new WniImageInfo();
				osImageInfo = getWniImageInfoFromDatabase(osImageId);
				iOSType = osImageInfo.getOsType();
				iOSLang = osImageInfo.getOsLang();
			}
		}

		RdmDebug.exit("WniDataManager.prepareSelectedImagesData()");
		return true;
	}

	/**
	 * Thin wrapper that rebuilds the selected-image list and logs the resulting size.
	 */
	public void prepareTaskImageInfoForSaving() {
		RdmDebug.entry("WniDataManager.prepareTaskImageInfoForSaving()");

		prepareSelectedImagesForSaving();
		RdmDebug.debug("arrlSelectedImages count is "
				+ String.valueOf(arrlSelectedImages.size()));

		RdmDebug.exit("WniDataManager.prepareTaskImageInfoForSaving()");
		return;
	}

	public void prepareSelectedImagesForSaving() {
		
		// Discards the current arrlSelectedImages and rebuilds it from each available image whose
		// selection flag is set. Images that were loaded earlier but are now deselected are
		// dropped, and the column numbers set by prepareSelectedImagesData are not carried over.
		RdmDebug.entry("WniDataManager.prepareSelectedImagesForSaving()");

		arrlSelectedImages.clear();		
		int iCount = 0;
		for (iCount = 0; iCount < arrlAvailableImages.size(); iCount++) {			
			WniImageInfo tmp = (WniImageInfo) arrlAvailableImages.get(iCount);
			if (tmp.isImageSelected()) {
				//
				// Select image that has isImageSelected flag set to true.
				//				
				TaskImageInfo ti = new TaskImageInfo();				
				int parmId = 0;
				String parmName = "";
				// Maps the image type to a parameter. For example, a selected image of type 2
				// becomes parm id 1602 named SPImage. Type 3 and any unlisted type fall to the
				// default: they are still saved, with parm id 9999 and the name
				// Invalid_Image_Param.
				switch (tmp.getImageTypeId()) {
				case 1:
					parmId = 1601;
					parmName = "OSImage";
					break;
				case 2:
					parmId = 1602;
					parmName = "SPImage";
					break;
				case 4:
					parmId = 1605;
					parmName = "WallppImage";
					break;
				case 5:
					parmId = 1606;
					parmName = "SDAImage";
					break;
				case 6:
					parmId = 1700;
					parmName = "AppImage";
					break;
				case 7:
					parmId = 1607;
					parmName = "SMAImage";
					break;
				default:
					RdmDebug.debug("unrecognized image type");
					parmId = 9999;
					parmName = "Invalid_Image_Param";
				}
				//
				// Set ParmId of selected image.
				ti.setParmId(parmId);
				ti.setParmName(parmName);
				ti
						.setSelectedImageExternalName(tmp
								.getExternalName());
				//
				// Set selected image id & image type id
				ti.setSelectedImageId(tmp.getImageId());
				ti.setSelectedImageTypeId(tmp.getImageTypeId());

				arrlSelectedImages.add(ti);
			}
		}
		
		RdmDebug.exit("WniDataManager.prepareSelectedImagesForSaving()");
	}

	//
	//	Data preparation for saving & getting data ready to be sent to server.
	//
	public boolean prepareTemplateDataForSaving() {
		
		// Runs in a fixed order: the cleanup for task instances, then task parameters, then
		// STC-only parameters, and images last. It always returns true.
		RdmDebug.entry("WniDataManager.prepareTemplateDataForSaving()");

		if (bTaskInstance == true)
			cleanupTaskParamBeforeSaving();
		// Set parmId, Name & value for existing array data.
		// Set column number, value & type Id for new data.
		prepareTaskParamInfoForSaving();
		// Set parmId, Name & value for existing STC param array data.
		// Set column number, value & type Id for new data.
		prepareStcOnlyTaskParamInfoForSaving();

		// Set parmId, Name, value(arrlSelectedImages) & type Id for new data.
		// Based from existing arrlAvailableImages data.
		prepareTaskImageInfoForSaving();

		RdmDebug.exit("WniDataManager.prepareTemplateDataForSaving()");
		return true;
	}

	/**
	 * Only logs its entry and exit; prepareTemplateDataForSaving calls it just for task instances.
	 */
	private final void cleanupTaskParamBeforeSaving() {
		
		RdmDebug.entryExit("WniDataManager.cleanupTaskParamBeforeSaving()");
	}

	//
	//	Command to be send to server
	//
	public Command prepareSendingTaskDataToServer() {

		// Gets the command from the template manager. It then fills taskIpcData with the current
		// parameter, image, disk and NIC lists plus bHasSpBefore, and attaches that object as the
		// command's input. Save preparation should run first so the image list reflects the
		// current selection.
		RdmDebug.entry("WniDataManager.prepareSendingTaskDataToServer()");

		Command command = templateManager.prepareSendingTaskDataToServer();

		taskIpcData.setTaskParamArrayList(arrlTaskParamInfo);
		taskIpcData.setTaskImageArrayList(arrlSelectedImages);

		RdmDebug.debug("WniDataManager - arrlDiskInfo count is " + String.valueOf(arrlDiskInfo.size()));
		taskIpcData.setDiskInfoArrayList(arrlDiskInfo);

		RdmDebug.debug("WniDataManager - arrlNicInfo count is " + String.valueOf(arrlNicInfo.size()));
		taskIpcData.setNicInfoArrayList(arrlNicInfo);
		taskIpcData.setHasSpBefore(this.bHasSpBefore);
		RdmDebug.debug("WniDataManager - bHasSpBefore = " + String.valueOf(bHasSpBefore));

		templateManager.setCommandInputParameter(command, taskIpcData);

		RdmDebug.exit("WniDataManager.prepareSendingTaskDataToServer()");
		return command;
	}

	/**
	 * Builds the IPC object from the inherited task identity fields and keeps it in taskIpcData
	 * for prepareSendingTaskDataToServer.
	 */
	protected TaskIpcData prepareIpcDataObject() {
		taskIpcData = new WniIpcData(taskToid, taskTemplateId,
				taskTemplateToid, taskCopyFromToid, taskAction,
				sInstanceCommandList, taskGeneralInfo);
		return taskIpcData;
	}

	/**
	 * Set Image Available For Use flag based on OS Type, SP Type and Hosted
	 * Image Type.
	 * 
	 * @param nSetImageTypeId
	 *            1- only OS images, 2- SP images matching the SP type and all
	 *            other non-OS images, 3- all non-OS/SP images plus OS and SP
	 *            images matching the current OS and SP type.
	 */
	public void setImageAvailableForUseFlag(int nSetImageTypeId) {
		
		// Mode 3 first marks every image that is neither OS nor SP as available. It then
		// re-enables OS images whose osType equals iOSType and SP images whose osType equals
		// iSPType. Example: with iOSType 5 and iSPType 8, an OS image of type 5 and an SP image
		// with osType 8 become available, while other OS and SP images stay unavailable. Any mode
		// other than 1, 2 or 3 leaves every flag untouched.
		RdmDebug.entry("WniDataManager.setImageAvailableForUseFlag(" + nSetImageTypeId + ')');
		int nImArrLength = arrlAvailableImages.size();
		for (int nIm = 0; nIm < nImArrLength; nIm++) {
			WniImageInfo thisImage = (WniImageInfo) arrlAvailableImages.get(nIm);			
			if (nSetImageTypeId == 1) {								
				if (thisImage.getImageTypeId() == 1) {
					thisImage.setImageAvailableForUse(true);					
				}
				else {					
					thisImage.setImageAvailableForUse(false);					
				}				
			} 
			else if (nSetImageTypeId == 3) {
				if (thisImage.getImageTypeId() != 1 && thisImage.getImageTypeId() != 2) {
					thisImage.setImageAvailableForUse(true);
				}
				else {
					thisImage.setImageAvailableForUse(false);
				}
				//				
				if (thisImage.getImageTypeId() == 1) {
					if (thisImage.getOsType() == iOSType) {						
						thisImage.setImageAvailableForUse(true);						
					}
				}
				else if(thisImage.getImageTypeId() == 2) {
					if (thisImage.getOsType() == iSPType) {
						thisImage.setImageAvailableForUse(true);
					}				
				} 

			} else if(nSetImageTypeId == 2) {
				
				if (thisImage.getImageTypeId() == 2) {					
					if (thisImage.getOsType() == iSPType) {
						thisImage.setImageAvailableForUse(true);
					}
					else
						thisImage.setImageAvailableForUse(false);
				}				
				else if(thisImage.getImageTypeId() == 1) 
					thisImage.setImageAvailableForUse(false);
				else
					thisImage.setImageAvailableForUse(true);				
			}
		}

		RdmDebug.exit("WniDataManager.setImageAvailableForUseFlag()");
		return;
	}

	/**
	 * setImageTypeAvailableForUseFlag this routine is used to determine which
	 * image types are made available for use
	 * 
	 * @param nSetImageTypeId
	 *            1: only the OS image type, 2: all types except the OS image
	 *            type, 3: all types
	 * 
	 */
	public void setImageTypeAvailableForUseFlag(int nSetImageTypeId) {
		
		// Works on arrlImageTypes, so prepareWniDataInfo must have filled it first. A mode other
		// than 1, 2 or 3 leaves the flags as they are.
		RdmDebug.entry("WniDataManager.setImageTypeAvailableForUseFlag(" + nSetImageTypeId  +')');
		int nImArrLength = arrlImageTypes.size();
		for (int nIm = 0; nIm < nImArrLength; nIm++) {
			RdmImageTypeInfo thisImage = (RdmImageTypeInfo) arrlImageTypes.get(nIm);
			
			if (nSetImageTypeId == 1) {
				if (thisImage.getImageTypeId() == 1) 
					thisImage.setImageTypeAvailableForUse(true);
				else
					thisImage.setImageTypeAvailableForUse(false);
			} else if (nSetImageTypeId == 2) {
				if (thisImage.getImageTypeId() == 1)	
					thisImage.setImageTypeAvailableForUse(false);
				else
					thisImage.setImageTypeAvailableForUse(true);
			} else if (nSetImageTypeId == 3) {
				thisImage.setImageTypeAvailableForUse(true);
			}
		}

		RdmDebug.exit("WniDataManager.setImageTypeAvailableForUseFlag()");
		return;
	}

	/**
	 * Get All Wni images from database based on specified image type.
	 * 
	 * @param imageType
	 * @return
	 */
	public ArrayList getWniImagesByTypeFromDatabase(int imageType) {

		// Substitutes the image type for %1 in a query limited to template id 14. The left outer
		// join keeps images that have no wniImage row, and results are ordered by external name. A
		// null result from queryDb is returned as is.
		RdmDebug.entry("WniDataManager.getWniImagesByTypeFromDatabase()");
		RdmDebug.debug("Tessaro: getWniImagesFromDatabase(imageType)");
			
		ArrayList arr = queryDb(
			sqlStatementSubstitution(
				"SELECT  rdmimage.id, " + "rdmimage.externalName, "
						+ "rdmimage.internalName, "
						+ "rdmimage.description, "
						+ "rdmimage.templateId, "
						+ "rdmimage.imageTypeId, "
						+ " rdmimage.dateCreated, "
						+ "rdmimage.dateLastUse, "
						+ "rdmimage.executableName, "
						+ "rdmimage.executableParms, "
						+ "rdmimage.sizeInMegs, "
						+ "wniImage.osType, "
						+ "wniImage.osLang, "
						+ "wniImage.spVersion "
						+ "FROM (rdmImage LEFT OUTER JOIN wniImage"
						+ " ON "
						+ " \trdmImage.id = wniImage.rdmImageId) "
						+ "WHERE (rdmImage.templateId = 14"
						+ " and rdmImage.imageTypeId = %1) "
						+ "ORDER BY rdmImage.externalName",
				"%1",
				String.valueOf(imageType)),
			"com.ibm.rdm.template.wni.WniImageInfo");
		if (arr != null) {
			RdmDebug.debug("arrlWniImage Count is "	+ String.valueOf(arr.size()));
		}

		RdmDebug.exit("WniDataManager.getWniImagesByTypeFromDatabase()");
		return arr;
	}

	public ArrayList getRdmImagesFromDatabase(int imageType) {
		// The imageType argument is not used; the call returns every template 14 image, the same
		// as the no-argument overload.
		RdmDebug.entryExit("WniDataManager.getRdmImagesFromDatabase(int)");
		return getRdmImagesFromDatabase();
	}

	/**
	 * Get All Wni images from database.
	 * 
	 * @return
	 */
	public ArrayList getRdmImagesFromDatabase() {

		// Uses the same columns and join as getWniImagesByTypeFromDatabase, without the image type
		// filter.
		RdmDebug.entry("WniDataManager.getRdmImagesFromDatabase()");

		ArrayList arr = queryDb(
				"SELECT  rdmimage.id, "
						+ "rdmimage.externalName, "
						+ "rdmimage.internalName, "
						+ "rdmimage.description, "
						+ "rdmimage.templateId, "
						+ "rdmimage.imageTypeId, "
						+ " rdmimage.dateCreated, "
						+ "rdmimage.dateLastUse, "
						+ "rdmimage.executableName, "
						+ "rdmimage.executableParms, "
						+ "rdmimage.sizeInMegs, "
						+ "wniImage.osType, "
						+ "wniImage.osLang, "
						+ "wniImage.spVersion "
						+ "FROM (rdmImage LEFT OUTER JOIN wniImage"
						+ " ON " 
						+ " \trdmImage.id = wniImage.rdmImageId) "
						+ "WHERE (rdmImage.templateId = 14) "
						+ "ORDER BY rdmImage.externalName",
				"com.ibm.rdm.template.wni.WniImageInfo");

		if (arr != null) {
			RdmDebug.debug("arrlWniImage Count is "
					+ String.valueOf(arr.size()));
		}

		RdmDebug.exit("WniDataManager.getRdmImagesFromDatabase()");
		return arr;
	}

	public WniImageInfo getWniImageInfoFromDatabase(int imageId) {

		RdmDebug.entry("WniDataManager.getWniImageInfoFromDatabase()");

		ArrayList arr = queryDb(
			sqlStatementSubstitution(
				"SELECT  rdmimage.id, "
						+ "rdmimage.externalName, "
						+ "rdmimage.internalName, "
						+ "rdmimage.description, "
						+ "rdmimage.templateId, "
						+ "rdmimage.imageTypeId, "
						+ " rdmimage.dateCreated, "
						+ "rdmimage.dateLastUse, "
						+ "rdmimage.executableName, "
						+ "rdmimage.executableParms, "
						+ "rdmimage.sizeInMegs, "
						+ "wniImage.osType, "
						+ "wniImage.osLang, "
						+ "wniImage.spVersion "
						+ "FROM (rdmImage LEFT OUTER JOIN wniImage"
						+ " ON " 
						+ " \trdmImage.id = wniImage.rdmImageId) "
						+ "WHERE (rdmImage.templateId = 14"
						+ " and rdmImage.id = %1) ",
				"%1", String.valueOf(imageId)),
			"com.ibm.rdm.template.wni.WniImageInfo");
		// This routine must have only one returned wniImageInfo object
		
		boolean bOK = false;
		// Exactly one row is expected because the query filters on a single image id. The element
		// at index 0 is returned after the assertion.
		if (arr.size() == 1)
			bOK = true;

		Assert.assertTrue("in getWniImageInfoFromDatabase", bOK);
		
		WniImageInfo obj = null;		
		obj = (WniImageInfo) arr.get(0);		

		RdmDebug.exit("WniDataManager.getWniImageInfoFromDatabase()");
		return obj;
	}
	

	/**
	 * Get the Service Pack type by supplying Operating System Type
	 * 
	 * @param iOsType
	 * @return int
	 */
	public int getSpTypeByOsTypeFromDatabase(int iOsType) {
		
		RdmDebug.entry("WniDataManager.getSpTypeByOsTypeFromDatabase()");
		// Looks up wniSupportedOS for the OS type. Exactly one row is asserted, and its long value
		// is narrowed to int.
		ArrayList arr = queryDb(sqlStatementSubstitution(
						"SELECT spType " + "FROM wniSupportedOS "
								+ "WHERE (osType = %1)", "%1", String
						.valueOf(iOsType)),
						"com.ibm.rdm.base.DbColumnReturnSingleLong");

		boolean bOK = (arr.size() == 1);
		Assert.assertTrue(bOK);

		DbColumnReturnSingleLong l = (DbColumnReturnSingleLong) arr
				.get(0);

		RdmDebug.exit("WniDataManager.getSpTypeByOsTypeFromDatabase()");
		return (int) l.getValue();
	}

	/**
	 * Get Timezone array list by supplying Operating System Type
	 * 
	 * @param iOsType
	 * @return ArrayList
	 */
	public ArrayList getTimezoneByOSTypeFromDatabase(int iOsType) {
		
		RdmDebug.entry("WniDataManager.getTimezoneByOSTypeFromDatabase()");
		
		// The inner substitution fills %1 with the OS type and the outer one fills %2 with
		// language 1, so only language 1 timezones come back, ordered by displaySequence. That
		// order defines the list positions that cliApplySTCValue uses for parm 1081.
		ArrayList arr = queryDb(
			sqlStatementSubstitution(
				sqlStatementSubstitution(
					"SELECT  timezoneIndex, "
							+ " displayString "
							+ "FROM OSTimezone "
							+ "WHERE (osType = %1 and osLang = %2) "
							+ "ORDER BY displaySequence",
					"%1",
					String.valueOf(iOsType)),
				"%2",
				String.valueOf(1)),
			"com.ibm.rdm.template.datacommon.OSTimezoneInfo");

		// More than one row is asserted, so a result with exactly one timezone also fails this
		// check.
		boolean bOK = false;
		if (arr.size() > 1)
			bOK = true;
		Assert.assertTrue("in getTimezoneByOSTypeFromDatabase", bOK);
		
		RdmDebug.exit("WniDataManager.getTimezoneByOSTypeFromDatabase()");
		return arr;
	}

	/**
	 * Get Locale array list
	 * 
	 * @return ArrayList
	 */
	public ArrayList getLocaleFromDatabase() {
		
		RdmDebug.entry("WniDataManager.getLocaleFromDatabase()");
		// Reads every OSLocale row for all OS types and languages, ordered by displaySequence. The
		// positions in this order are what parms 1082 to 1085 select in cliApplySTCValue.
		ArrayList arr = queryDb(
				"SELECT  osType, " 
						+ " osLang, "
						+ " displaySequence, "
						+ " localeLangId, "
						+ " localeLangGroup, "
						+ " displayString, "
						+ " keyboardCombo "
						+ "FROM OSLocale " 
						+ "ORDER BY displaySequence",
				"com.ibm.rdm.template.datacommon.OSLocaleInfo");

		boolean bOK = false;
		if (arr.size() > 1)
			bOK = true;
		Assert.assertTrue("in getLocaleFromDatabase", bOK);

		RdmDebug.exit("WniDataManager.getLocaleFromDatabase()");
		return arr;
	}
	
	// //////////////////////////////////
	// CLI Data
	// //////////////////////////////////	

	public TaskIpcData cliUpdateTaskData()
	{		
		// Swaps the CLI disk, NIC and image lists into the working lists and runs the normal save
		// preparation. It then builds a fresh WniIpcData from the results. Null is returned only
		// when prepareTemplateDataForSaving reports failure.
		RdmDebug.entry("WniDataManager.cliUpdateTaskData()");

		WniIpcData taskData = null;

		taskToid = getTaskGeneralInfo().getToid();
		RdmDebug.debug("toid=" + taskToid);

		// The old working lists are emptied before the fields are pointed at the CLI lists. After
		// this step, the working and CLI fields refer to the same list objects.
		arrlNicInfo.clear();
		arrlDiskInfo.clear();
		arrlAvailableImages.clear();

		// place the CLI disks, NICs and images into the working arrays
		arrlNicInfo = arrlCliTaskNic;
		arrlDiskInfo = arrlCliTaskDisk;
		arrlAvailableImages = arrlCliAvailableImages;

		if (prepareTemplateDataForSaving() == true) {

			// Unlike the GUI path, a new WniIpcData is built here instead of filling taskIpcData,
			// so prepareIpcDataObject does not have to run first.
			taskData = new WniIpcData(taskToid, taskTemplateId, taskTemplateToid,
									taskCopyFromToid, taskAction,
									sInstanceCommandList, taskGeneralInfo);
			taskData.setTaskParamArrayList(arrlTaskParamInfo);
			taskData.setTaskImageArrayList(arrlSelectedImages);

			RdmDebug.debug(	"WniDataManager - arrlDiskInfo count is " + String.valueOf(arrlDiskInfo.size()));
			taskData.setDiskInfoArrayList(arrlDiskInfo);

			RdmDebug.debug(	"WniDataManager - arrlNicInfo count is " + String.valueOf(arrlNicInfo.size()));
			taskData.setNicInfoArrayList(arrlNicInfo);
			taskData.setHasSpBefore(this.bHasSpBefore);
			RdmDebug.debug(	"WniDataManager - bHasSpBefore = " + String.valueOf(bHasSpBefore));
		}
		
		RdmDebug.exit("WniDataManager.cliUpdateTaskData()");
		return taskData;
	}

	/**
	 * Method for verifying all partition size.
	 * 
	 */
	private final Object verifyAllPartitionSizes() {

		// Returns the message key of the first failing partition, or null when all pass. Only
		// partitions with size unit 1 are checked, and disk 1 partition 1 uses
		// verifyDisk1Partition1Size instead of the general limit.
		for (int nDp = 0; nDp < arrlDiskInfo.size(); nDp++) {
			TaskDiskPartitionInfo dpi = (TaskDiskPartitionInfo) arrlDiskInfo
					.get(nDp);
			if (dpi.getPartitionSizeUnit() == 1) {
				if (dpi.getDiskNumAsInt() == 1
						&& dpi.getPartitionNum() == 1) {
					// DO validation differently for partition size disk 1
					if (!ParamValidator.verifyDisk1Partition1Size(dpi
							.getPartitionSize())) {
						return "RDM_validateError_PrimaryPartitionSize";
					}
				} else {
					if (!ParamValidator.verifyPartitionSize(dpi
							.getPartitionSize())) {
						return "RDM_validateError_PartitionSize";
					}
				}
			}
		}
		return null;
	}

	/**
	 * checking if power quest partition is exist in the disk partition array
	 * list
	 * 
	 * @return
	 */
	private final boolean powerQuestPartionExists() {
		// Scans the whole list without stopping early and reports whether any entry is disk 1,
		// partition 0.
		boolean bPowerQuestPartition = false;
		for (int nDp = 0; nDp < arrlDiskInfo.size(); nDp++) {
			TaskDiskPartitionInfo dpi = (TaskDiskPartitionInfo) arrlDiskInfo
					.get(nDp);
			// Check disk-1 partition-0 in disk partition list.
			if (1 == dpi.getDiskNumAsInt()
					&& dpi.getPartitionNum() == 0) {
				bPowerQuestPartition = true;
			}
		}
		return bPowerQuestPartition;
	}

	private final void cliValidateDiskPartition(String strDiskNum,
			String strPartNum, String strKey, String strValue) {
		
		// Applies one disk key to arrlCliTaskDisk. Errors are reported through bCliSuccess and
		// sCliErrorMsg, not through a return value. Both number strings must pass isDigit before
		// they are parsed.
		RdmDebug.entry("cliValidateDiskPartition()");

		RdmDebug.debug("DiskNum: " + strDiskNum + " PartNum: " + strPartNum + " Key: " + strKey + " Value: " + strValue);

		// Integer parse disknum and partitionnum
		if (ParamValidator.isDigit(strDiskNum) == false) {
			
			bCliSuccess = false;
			sCliErrorMsg = cliRB.getMessage("RDMCLI209E" + strKey);
			return;
		}

		if (ParamValidator.isDigit(strPartNum) == false) {
			
			bCliSuccess = false;
			sCliErrorMsg = cliRB.getMessage("RDMCLI210E");
			return;
		}

		int nDiskNum = Integer.parseInt(strDiskNum);
		int nPartNum = Integer.parseInt(strPartNum);

		// For a key containing _DiskPartition, remove deletes the matching entry but is ignored
		// for task action 35, where no branch matches. add appends a new entry unless one already
		// exists. templateDefault replaces the CLI entry with the template's entry from
		// arrlDiskInfo, or with a fresh one. Other values change nothing.
		if (strKey.indexOf("_DiskPartition") != -1) {
			if (taskAction != 35
					&& strValue.equalsIgnoreCase("remove")) {
				// Disk partition info must be already in arrlCliTaskDisk
				for (int nExDisk = 0; nExDisk < arrlCliTaskDisk.size(); nExDisk++) {
					TaskDiskPartitionInfo dpi1 = (TaskDiskPartitionInfo) arrlCliTaskDisk
							.get(nExDisk);
					if (dpi1.getDiskNumAsInt() == nDiskNum
							&& dpi1.getPartitionNum() == nPartNum) {
						arrlCliTaskDisk.remove(nExDisk);
						break;
					}
				}
			} else if (strValue.equalsIgnoreCase("add")) {
				if (cliFindOneDiskInfo(arrlCliTaskDisk, nDiskNum, nPartNum) == null) {
					TaskDiskPartitionInfo dpi = new TaskDiskPartitionInfo(nDiskNum,
							nPartNum);
					arrlCliTaskDisk.add(dpi);
				}
			} else if (strValue.equalsIgnoreCase("templateDefault")) {
				TaskDiskPartitionInfo dpi;
				if ((dpi = cliFindOneDiskInfo(arrlCliTaskDisk, nDiskNum, nPartNum)) != null)
					arrlCliTaskDisk.remove(dpi);
				if ((dpi = cliFindOneDiskInfo(arrlDiskInfo, nDiskNum,
						nPartNum)) != null) {
					// The template's own object is added, so later attribute keys for this disk
					// and partition also change the entry held in arrlDiskInfo.
					arrlCliTaskDisk.add(dpi);
				} else {
					dpi = new TaskDiskPartitionInfo(nDiskNum, nPartNum);
					arrlCliTaskDisk.add(dpi);
				}
			}
			RdmDebug.exit("cliValidateDiskPartition(add|remove|templateDefault)");
			return;
		}

		// Attribute keys create the entry on first use, so keys for the same disk and partition
		// can arrive in any order.
		TaskDiskPartitionInfo dpi = cliFindOneDiskInfo(arrlCliTaskDisk, nDiskNum, nPartNum);
		// if cannot find dp with the same disk num & partition num, create new
		// one.
		if (dpi == null) {
			dpi = new TaskDiskPartitionInfo(nDiskNum, nPartNum);
			arrlCliTaskDisk.add(dpi);
		}
		// Keys are tested in the order FS, Unit, Size, PowerRestore, so a key containing more than
		// one of these words is handled by the first match.
		if (strKey.indexOf("FS") != -1) {
			// Accepts either the name or its numeric code: Fat32 or 2 sets file system 2, and NTFS
			// or 3 sets 3. Anything else records RDMCLI211E followed by the key and value.
			if (strValue.equalsIgnoreCase("Fat32")
					|| strValue.equalsIgnoreCase(String.valueOf(2))) {
				dpi.setPartitionFS(2);
			} else if (strValue.equalsIgnoreCase("NTFS")
					|| strValue.equalsIgnoreCase(String.valueOf(3))) {						
				dpi.setPartitionFS(3);
			} else {						
				bCliSuccess = false;
				sCliErrorMsg = cliRB.getMessage("RDMCLI211E") + strKey
						+ '=' + strValue;
				RdmDebug.error("Invalid Disk Partition Information: " + strKey + '=' + strValue);
			}
			RdmDebug.exit("cliValidateDiskPartition(FS)");
			return;
		} 
		else if (strKey.indexOf("Unit") != -1) {
			// Fix or 1 sets unit 1, which makes verifyAllPartitionSizes check the size. All or 2
			// sets unit 2, which cliCheckDiskArrayList allows only once per disk.
			if (strValue.equalsIgnoreCase("Fix")
					|| strValue.equalsIgnoreCase(String.valueOf(1))) {
				dpi.setPartitionSizeUnit(1);
			}
			else if (strValue.equalsIgnoreCase("All")
					|| strValue.equalsIgnoreCase(String.valueOf(2))) {
				//set available size
				dpi.setPartitionSizeUnit(2);			
			} 
			else {
				bCliSuccess = false;
				sCliErrorMsg = cliRB.getMessage("RDMCLI211E") + strKey
						+ '=' + strValue;
				RdmDebug.error("Invalid Disk Partition Information: " + strKey + '=' + strValue);
			}
			RdmDebug.exit("cliValidateDiskPartition(UNIT)");
			return;
		} 
		else if (strKey.indexOf("Size") != -1) {
			// A size of All leaves the stored size unchanged; otherwise only a digit string is
			// parsed and stored.
			if (strValue.equalsIgnoreCase("All")) {
				RdmDebug.exit("cliValidateDiskPartition(SIZE)");
				return;
			}
			if (ParamValidator.isDigit(strValue)) {
				dpi.setPartitionSize(Integer.parseInt(strValue));
			}
			else {
				bCliSuccess = false;
				sCliErrorMsg = cliRB.getMessage("RDMCLI211E") + strKey
						+ '=' + strValue;
				RdmDebug.error("Invalid Disk Partition Information: " + strKey + '=' + strValue);
			}
			RdmDebug.exit("cliValidateDiskPartition(SIZE)");
			return;
		} 
		else if (strKey.indexOf("PowerRestore") != -1) {
			// search for disk 1 partition 0
			TaskDiskPartitionInfo dpiorImplicitDp = cliFindOneDiskInfo(arrlCliTaskDisk, 1, 0);
			// The lookup above has already created disk 1, partition 0 if it was missing. A
			// verifyBoolean result of 1 keeps that entry, and any other result removes the entry
			// matching the passed numbers, which cliValidateTemplateKeyValue always supplies as 1
			// and 0.
			if (ParamValidator.verifyBoolean(strValue) == 1) {
				if (dpiorImplicitDp == null) {
					dpiorImplicitDp = new TaskDiskPartitionInfo(1, 0);
					arrlCliTaskDisk.add(dpiorImplicitDp);
				}
			}
			else {
				if (dpiorImplicitDp != null) {
					for (int nExDisk = 0; nExDisk < arrlCliTaskDisk.size(); nExDisk++) {
						TaskDiskPartitionInfo dpi1 = (TaskDiskPartitionInfo) arrlCliTaskDisk.get(nExDisk);
						if (dpi1.getDiskNumAsInt() == nDiskNum
								&& dpi1.getPartitionNum() == nPartNum) {
							arrlCliTaskDisk.remove(nExDisk);
							break;
						}
					}
				}
			}
			RdmDebug.exit("cliValidateDiskPartition(PQ)");
			return;
		}
	}

	/**
	 * Validate command for windows.
	 * The key can be a NIC key, a disk partition key, or a template
	 * parameter key; each is dispatched to its own validation.
	 */

	public boolean cliValidateTemplateKeyValue(String key, String value) {
		
		// Resets bCliSuccess to true, so the return value reflects only this key. Each handler
		// sets it to false and fills sCliErrorMsg on error. Unrecognised keys are stored as plain
		// parameter values.
		RdmDebug.entry("WniDataManager.cliValidateKeyValue()");

		bCliSuccess = true;
		int iStartPostRef = 0;

		// Check if key is a Nic key or disk partition key. or regional key or CDkey.
		//
		if ((iStartPostRef = key.indexOf("ConfigureNic_")) != -1 ||
				(iStartPostRef = key.indexOf("DHCP")) != -1
				|| (iStartPostRef = key.indexOf("DNS")) != -1
				|| (iStartPostRef =key.indexOf("WINS")) != -1
				|| (iStartPostRef =key.indexOf("SubnetMask")) != -1
				|| (iStartPostRef =key.indexOf("DefaultGateway")) != -1
				|| (iStartPostRef =key.indexOf("IpStart")) != -1
				|| (iStartPostRef =key.indexOf("IpEnd")) != -1
				|| (iStartPostRef =key.indexOf("DNSPreferredIP")) != -1
				|| (iStartPostRef =key.indexOf("DNSAlternateIP")) != -1
				|| (iStartPostRef =key.indexOf("DNSDomainName")) != -1
				|| (iStartPostRef =key.indexOf("WINSPrimaryIP")) != -1
				|| (iStartPostRef =key.indexOf("WINSSecondaryIP")) != -1) { 
			// Everything after the first underscore goes to cliValidateNIC; for a key such as
			// ConfigureNic_2 that is "2". A key without an underscore is passed whole, because
			// indexOf returns -1. NIC words are tested first, so any key containing DNS or WINS is
			// handled here.
			iStartPostRef = key.indexOf("_");
			cliValidateNIC(key.substring(iStartPostRef + 1), key, value);
		} else if ((iStartPostRef = key.indexOf("_DiskPartition")) != -1
				|| (iStartPostRef = key.indexOf("FS")) != -1
				|| (iStartPostRef = key.indexOf("Size")) != -1
				|| (iStartPostRef = key.indexOf("Unit")) != -1) {
			// The disk and partition numbers are cut from the text before the matched word. For
			// D2P1FS the prefix is D2P1; the disk is the text between D and P ("2") and the
			// partition is the text after P ("1").
			String sTemp = key.substring(0, iStartPostRef);
			cliValidateDiskPartition(sTemp.substring(sTemp.indexOf("D") + 1,
					sTemp.indexOf("P")), sTemp.substring(sTemp
					.indexOf("P") + 1), key, value);

		} else if (key.equalsIgnoreCase("PowerRestore")) {
			// PowerRestore always targets disk 1, partition 0.
			cliValidateDiskPartition("1", "0", key, value);
		} else if (key.equals("CDKey") || key.equals("UserName")
				|| key.equals("CompanyName") || key.equals("LocalAccount")) {
			cliValidatePersonal(key, value);			
		} else if (key.equals("KeepInstallDir")) {
			// Stores the verifyBoolean result, not the original text.
			setParameterValue(key, ParamValidator.verifyBoolean(value));
		} else if (key.equalsIgnoreCase("OtherImage_add")
				|| key.equalsIgnoreCase("OtherImage_remove")
				|| key.equalsIgnoreCase("OtherImage")
				|| key.equals("OSImage")) {
			cliValidateImages(key, value);
		} else if (key.equals("LicenseType") || key.equals("LicenseCount")) {			
			cliValidateServer(key, value);
		} else if (key.equals("WorkgroupName") || key.equals("DomainName")
				|| key.equals("DomainAdminUser")
				|| key.equals("DomainAdminPassword")) {
			cliValidateNetEnvironment(key, value);
		} else if (key.equals("Timezone") || key.equals("SystemLocale")
				|| key.equals("UserLocale") || key.equals("KeyboardLocale")
				|| key.equals("LocaleLanguage")) {
			cliValidateRegional(key, value);
		} else if (key.equals("NWIPX")) {
			setParameterValue(key, ParamValidator.verifyBoolean(value));			
		} else if (key.equals("NETBEUI")) {						
			// For OS type 4, NETBEUI is set to 1 whatever the value. iOSType comes from the OS
			// image chosen earlier, for example through cliPrepareOSDependentParam.
			if (iOSType == 4)
				setParameterValue("NETBEUI", 1);
			else
				setParameterValue(key, ParamValidator.verifyBoolean(value));
		} else {
			setParameterValue(key, value);
		} 
		RdmDebug.exit("WniDataManager.cliValidateKeyValue()");

		return bCliSuccess;
	}

	/**
	 * method for setting os image selection
	 * 
	 */
	private final void cliValidateImages(String sKey, String sValue) {
		
		// Resolves image keys against arrlCliAvailableImages and changes only the images'
		// selection flags.
		RdmDebug.entry("cliValidateImages()");
		
		WniImageInfo imageInfo = null;
		String sErrMsg = null;
		boolean bFoundImage = false;

		// check for record within arrlAvailableImages
		if (sKey.equalsIgnoreCase("OtherImage") && sValue.equalsIgnoreCase("templateDefault")) {

			// templateDefault restores the template's non-OS selection. CLI entries are cleared,
			// then re-selected where the server entry at the same index is selected. Both lists
			// are read by the same index, so they must hold the same images in the same order. OS
			// images keep their CLI state.
			for (int nCount = 0; nCount < this.arrlAvailableImages.size(); nCount++) {
				WniImageInfo wi_server = (WniImageInfo) arrlAvailableImages.get(nCount);
				WniImageInfo wi_cli = (WniImageInfo) arrlCliAvailableImages.get(nCount);
				if (wi_cli.getImageTypeId() != 1)
					wi_cli.setImageSelected(false);
				if (wi_server.getImageTypeId() != 1
						&& wi_server.isImageSelected() == true)
					wi_cli.setImageSelected(true);
			}
			RdmDebug.exit("cliValidateImages(templateDefault)");
			return;
		} else {
			// Matching is by case-insensitive external name, and the first match wins. An unknown
			// name sets RDMCLI250E and returns before any flag changes.
			for (int nCount = 0; nCount < this.arrlCliAvailableImages.size(); nCount++) {
				imageInfo = (WniImageInfo) arrlCliAvailableImages.get(nCount);				
				// Image name must be same with the one displayed in the available Images List.
				if (imageInfo.getExternalName().equalsIgnoreCase(sValue)) {					
					bFoundImage = true;
					RdmDebug.debug("found matching image"+imageInfo.getExternalName());
					break;
				}
			}

			if (bFoundImage == false) {
				// There is no image with this external name within the
				// available Image list.
				bCliSuccess = false;
				sErrMsg = cliRB.getMessage("RDMCLI250E" + sValue);
				sCliErrorMsg = sErrMsg;
				RdmDebug.error("No such image exists.");
				RdmDebug.exit("cliValidateImages(no such image)");
				return;
			}				
		}

		// found the image - act based on what the user has asked for
		if (sKey.equalsIgnoreCase("OtherImage_add")) {			
			if (imageInfo.getImageTypeId() != 6) {
				//
				// Only if the added image is not app image,
				// deselect all images that have the same image type,
				// as only one image of this type can be selected.
				//
				cliImageSingleSelect(imageInfo.getImageTypeId());
			}
			imageInfo.setImageSelected(true);
		}
		else if (sKey.equalsIgnoreCase("OtherImage_remove"))
			imageInfo.setImageSelected(false);		
		else if (sKey.equals("OSImage")) {
			// As with add, images of the same type are deselected before this one is selected,
			// leaving one OS image selected through this path.
			cliImageSingleSelect(imageInfo.getImageTypeId());
			imageInfo.setImageSelected(true);
		}

		RdmDebug.exit("cliValidateImages(ok)");
		return;
	}

	// CLI utility routine - sort the disk partitions and check their order
	public boolean cliCheckDiskArrayList() {		
		// An empty CLI disk list is an error except for task action 35. In that case the
		// template's disks are copied, or a single disk 1, partition 1 entry is added when the
		// template has none.
		if (this.arrlCliTaskDisk.isEmpty() && taskAction != 35) {
			bCliSuccess = false;
			sCliErrorMsg = cliRB.getMessage("RDMCLI260E");
			RdmDebug.error("No Disk Partition configuration.");
			return false;
		}
		// modify&deploy without disk actions - take the template setup
		if (this.arrlCliTaskDisk.isEmpty() && taskAction == 35) {
			if (!arrlDiskInfo.isEmpty()) {
				cliCopyFromTemplate("Disks", true);
			} 
			else {
				TaskDiskPartitionInfo dpi = new TaskDiskPartitionInfo(1, 1);
				this.arrlCliTaskDisk.add(dpi);
			}
		}

		// sort the disk info
		TaskDiskPartitionInfo dpis[] = new TaskDiskPartitionInfo[this.arrlCliTaskDisk.size()];
		arrlCliTaskDisk.toArray(dpis);
		
		// The sorted array is written back, so arrlCliTaskDisk itself ends up in comparator order
		// for saving.
		Arrays.sort(dpis, 0, dpis.length, new DiskPartitionComparator());
		arrlCliTaskDisk.clear();
		
		for (int nIndex = 0; nIndex < dpis.length; nIndex++) {
			arrlCliTaskDisk.add(dpis[nIndex]);
		}

		// The walk tracks the current disk, the last accepted partition number and whether a unit
		// 2 partition was seen on that disk. Example: disk 1 partitions 0, 1, 2 followed by disk 2
		// partitions 1, 2 pass. Disk 2 starting at partition 0 or 2, or disk 1 listing partition 1
		// twice, fails with RDMCLI264E, because each disk must continue at the next partition
		// number.
		int iDiskNumber = 0, iPartitionNum = -1, iDiskFreeSpace = 0; 
		for (int nDp = 0 ; nDp < arrlCliTaskDisk.size(); nDp++) {						
			TaskDiskPartitionInfo dpi=(TaskDiskPartitionInfo) arrlCliTaskDisk.get(nDp);						
			if (dpi.getDiskNumAsInt()<1	|| dpi.getPartitionNum() < 0) {
				bCliSuccess = false;
				sCliErrorMsg = cliRB.getMessage("RDMCLI261E");
				RdmDebug.error("Invalid Disk Partition configuration.");
				break;
			}
			// power quest partition on disk 1
			if (dpi.getDiskNumAsInt() == 1
					&& dpi.getPartitionNum() == 0) {								
				iDiskNumber = 1;
				// The partition 0 entry on disk 1 gets unit 0, so verifyAllPartitionSizes and the
				// unit 2 check below skip it.
				dpi.setPartitionSizeUnit(0);			
			}
			// additional special case: with partition 1 on disk num 1
			if (dpi.getDiskNumAsInt() == 1
					&& dpi.getPartitionNum() == 1 && iDiskNumber != 1) {
				// Partition 1 on disk 1 sets the expected previous number to 0, so a missing
				// partition 0 is accepted. This applies only when disk 1 has not been seen yet,
				// so a repeated partition 1 is still rejected below.
				iDiskNumber = 1;
				iPartitionNum = 0;
			}
			if (dpi.getDiskNumAsInt() < iDiskNumber) {
				bCliSuccess = false;
				sCliErrorMsg = cliRB.getMessage("RDMCLI262E");
				RdmDebug.error("Bad order of Disk Partition configuration.");
				break;
			} 
			
			if (dpi.getDiskNumAsInt() == iDiskNumber
					&& dpi.getPartitionNum() < iPartitionNum) {
				bCliSuccess = false;
				sCliErrorMsg = cliRB.getMessage("RDMCLI262E");
				RdmDebug.error("Bad order of Disk Partition configuration.");
				break;
			} 
			
			if (dpi.getDiskNumAsInt() != iDiskNumber) {
				iDiskNumber = dpi.getDiskNumAsInt();
				iDiskFreeSpace = 0;
				iPartitionNum = 0;
			}
			
			if (dpi.getPartitionNum() == iPartitionNum
					|| dpi.getPartitionNum() > iPartitionNum + 1) {
				bCliSuccess = false;
				sCliErrorMsg = cliRB.getMessage("RDMCLI264E");
				RdmDebug.error("More than one Partition num defined for same disk or"
							+ "partition num is skipped for the disk");
				break;
			}
			
			// Only one unit 2 partition is allowed per disk; iDiskFreeSpace is reset whenever the
			// disk changes.
			if (dpi.getPartitionSizeUnit() == 2) {
				if (dpi.getDiskNumAsInt() == iDiskNumber
						&& iDiskFreeSpace != 0) {
					bCliSuccess = false;
					sCliErrorMsg = cliRB.getMessage("RDMCLI263E");
					RdmDebug.error("More than once availSize defined for same disk.");
					break;
				}
				iDiskFreeSpace = 1;
			}
			iPartitionNum++;
		}
		// An error breaks out of the loop with bCliSuccess false. Without an error, the method
		// returns whatever value bCliSuccess had when it was called.
		return bCliSuccess;
	}

	// CLI utility routine - check only one os type & sp type selected
	public boolean cliCheckImagesArrayList() {
		
		// Requires one selected OS image; for task action 35 the template selection can supply it.
		// It also allows at most one OS and one SP image, requires the SP to match the OS, and
		// allows at most one wallpaper (type 4), SMA (type 7) and SDA (type 5) image each. On a
		// problem it sets sCliErrorMsg and returns false.
		RdmDebug.entry("cliCheckImagesArrayList()");
		
		boolean bValidate = true;
		WniImageInfo imageInfo = null;
		int nCount = 0;

		boolean bFoundOSImage = false;
		boolean bFoundSPImage = false;

		for (nCount = 0; nCount < this.arrlCliAvailableImages.size(); nCount++) {

			imageInfo = (WniImageInfo) arrlCliAvailableImages.get(nCount);
			if (imageInfo.isImageSelected() == true
					&& imageInfo.getImageTypeId() == 1) {
				bFoundOSImage = true;
				break;
			}
		}

		if (bFoundOSImage == false && 35 != taskAction) {
			sCliErrorMsg = cliRB.getMessage("RDMCLI251E");
			RdmDebug.error("No image to deploy.");
			return false;
		}
		else if (bFoundOSImage == false && 35 == taskAction) {
			// With task action 35 and no OS image given on the command line, the images come from
			// the template. If the template has no selected images at all, the check fails.
			if (this.arrlSelectedImages.isEmpty()) {
				// the user has to select an OS image
				sCliErrorMsg = cliRB.getMessage("RDMCLI251E");
				RdmDebug.error("Need to select OSImage.");
				return false;
			}
			cliCopyFromTemplate("images", true);
		}

		bFoundOSImage = false;
		for (nCount = 0; nCount < this.arrlCliAvailableImages.size(); nCount++) {
			imageInfo = (WniImageInfo) arrlCliAvailableImages.get(nCount);
			if (imageInfo.isImageSelected() == true
					&& imageInfo.getImageTypeId() == 1) {
				if (bFoundOSImage == true) {
					// Cannot have two OS Image selected.
					bValidate = false;
					sCliErrorMsg = cliRB.getMessage("RDMCLI252E");
					RdmDebug.error("Define OS twice.");
					break;
				}
				// The chosen image's OS type and language replace the current ones. They are then
				// used to adjust the server license and regional settings, and below to test the
				// SP image.
				bFoundOSImage = true;
				osImageInfo = imageInfo;
				iOSType = imageInfo.getOsType();
				iOSLang = imageInfo.getOsLang();
				cliMatchOSandServerLicense(iOSType);
				cliMatchOSandRegional(iOSLang);
			}
		}

		// Now check for SP Image
		bFoundSPImage = false;
		for (nCount = 0; nCount < this.arrlCliAvailableImages.size(); nCount++) {
			imageInfo = (WniImageInfo) arrlCliAvailableImages.get(nCount);
			if (imageInfo.isImageSelected() == true
					&& imageInfo.getImageTypeId() == 2) {
				// Found the SP Image.
				if (bFoundSPImage == true) {
					// cannot have two SP image selected.
					bValidate = false;
					sCliErrorMsg = cliRB.getMessage("RDMCLI254E");
					RdmDebug.error("Define SP twice.");
					break;
				}

				bFoundSPImage = true;
				// The SP image is compared against the iOSType set by the OS loop above. If that
				// loop stopped on a duplicate, the SP loop still runs, but the method will return
				// false anyway.
				if (isServicePackMatchingOS(imageInfo.getOsType(), iOSType) == false) {
					// the SP is not compatible with the OS.
					bValidate = false;
					sCliErrorMsg = cliRB.getMessage("RDMCLI253E");
					RdmDebug.error("SP not compatible for the os.");
					break;
				}
			}
		}

		// make sure each of WallPP, SMA & SDA image types is selected at
		// most once.
		boolean boolFoundWallPP = false;
		boolean boolFoundSMAImage = false;
		boolean boolFoundSDAImage = false;
		imageInfo = null;

		for (nCount = 0; nCount < this.arrlCliAvailableImages.size(); nCount++) {

			imageInfo = (WniImageInfo) arrlCliAvailableImages.get(nCount);
			if (imageInfo.isImageSelected() == true) {

				if (imageInfo.getImageTypeId() == 4) {
					if (boolFoundWallPP == true) {
						// WallPP has been selected twice.
						bValidate = false;
						sCliErrorMsg = cliRB.getMessage("RDMCLI255E");
						RdmDebug.error("Define wallpp twice.");
						break;
					}
					boolFoundWallPP = true;
				} else if (imageInfo.getImageTypeId() == 7) {
					if (boolFoundSMAImage == true) {
						// SMA has been selected twice.
						bValidate = false;
						sCliErrorMsg = cliRB.getMessage("RDMCLI256E");
						RdmDebug.error("Define sma twice.");
						break;
					}
					boolFoundSMAImage = true;
				} else if (imageInfo.getImageTypeId() == 5) {
					if (boolFoundSDAImage == true) {
						// SDA has been selected twice.
						bValidate = false;
						sCliErrorMsg = cliRB.getMessage("RDMCLI257E");
						RdmDebug.error("Define sda twice.");
						break;
					}
					boolFoundSDAImage = true;
				} else if (imageInfo.getImageTypeId() == 6) {
					// app images may be selected more than once
				}
			}
		}
		RdmDebug.exit("cliCheckImagesArrayList()");
		return bValidate;
	}

	//
	// Method used to get all data for cli.
	//
	public boolean cliPrepareDataInfo() {
		
		// Loads all data the way the GUI path does, then calls cliCopyFromTemplate for images,
		// disks and NICs. The flag passed is true for every task action except 35.
		RdmDebug.entry("WniDataManager.cliPrepareDataInfo()");

		boolean bCopySetupFromTemplate = false;
		if (taskAction != 35)
			// always copy for these actions
			bCopySetupFromTemplate = true;

		if (prepareWniDataInfo()) {
			cliCopyFromTemplate("Images", bCopySetupFromTemplate);
			cliCopyFromTemplate("Disks", bCopySetupFromTemplate);
			cliCopyFromTemplate("Nic", bCopySetupFromTemplate);

			RdmDebug.exit("WniDataManager.cliPrepareDataInfo(OK)");
			return true;
		} 
		else {
			RdmDebug.exit("WniDataManager.cliPrepareDataInfo(Failed)");
			return false;
		}		
	}

	//
	// Method for preparing OS dependent parameter for cli.
	//
	
	public boolean cliPrepareOSDependentParam(ArrayList arrlParam) {
		// Entries are key=value strings split at the first '=', so each entry must contain one.
		// The OSImage entry's value is looked up by external name among the available images. If
		// that image differs from savedOSImageId, doWhenNewOSImageIsSelected resets the
		// OS-dependent locale parameters. The method always returns true, even when no image
		// matches.
		RdmDebug.entry("WniDataManager.cliPrepareOSDependentParam()");
		WniImageInfo obj = null;
		for (int nCount = 0; nCount < arrlParam.size(); nCount++) {
			String sParam = (String) arrlParam.get(nCount);
			String sKey = sParam.substring(0, sParam.indexOf("="));
			String sValue = sParam.substring(sParam.indexOf("=") + 1);
			RdmDebug.debug(sKey + '=' + sValue);
			if (sKey.equals("OSImage")) {
				for (int nImg = 0; nImg < arrlAvailableImages.size(); nImg++) {
					obj = (WniImageInfo) arrlAvailableImages.get(nImg);
					if (obj.getExternalName().equalsIgnoreCase(sValue)) {
						RdmDebug.debug("found matching image"+obj.getExternalName());
						if (obj.getImageId() != this.savedOSImageId)
							this.doWhenNewOSImageIsSelected(obj.getImageId());
						break;
					}
				}
				// Leaves the outer loop after the first OSImage entry, whether or not a matching
				// image was found.
				break;
			}
		}
		RdmDebug.exit("WniDataManager.cliPrepareOSDependentParam()");
		return true;
	}

	/**
	 * Apply Structured STC Value from STC to Data Manager.
	 * 
	 * @param stcObj
	 * @param stcParm
	 * @param sParamKey
	 * @param sParamValue
	 * @return
	 */
	public boolean cliApplyStructuredSTCValue(ClientMachine stcObj, int stcParm,
			String sParamKey, String sParamValue) {

		// Handles parm ids from 3000000 up. Size values must be digits, and the key characters are
		// read by position: for D1P1Size, chars[1] is the disk ('1'), chars[2] must be 'P', and
		// chars[3] is the partition. Disk 1 partition 1 uses verifyDisk1Partition1Size, and other
		// partitions use verifyPartitionSize.
		boolean boolValid = false;
		ErrorMessage em = null;
		
		if (sParamKey.indexOf("Size") != -1) {
			if (!ParamValidator.isDigit(sParamValue)) {
				em = new ErrorMessage("",
					cliRB.getMessage("RDMCLI211E") + sParamKey + ' '
							+ sParamValue + '\n');
				stcObj.addErrorObject(em);
				return boolValid;
			}
			char[] chars = sParamKey.toCharArray();
			// When the third character is not 'P', the value is rejected without adding an error
			// message.
			if (chars[2] == 'P') {
				int nSize = Integer.parseInt(sParamValue);
				if (chars[1] == '1' && chars[3] == '1') {
					// DO validation differently for partition size disk 1
					if (ParamValidator.verifyDisk1Partition1Size(nSize) == true) {
						stcObj.putParameter(stcParm, sParamValue);
						boolValid = true;
					}
					else {
						em = new ErrorMessage("", thisRB.getMessage("RDMWNI101E"));
						stcObj.addErrorObject(em);
					}
				} else {
					if (ParamValidator.verifyPartitionSize(nSize) == true) {
						stcObj.putParameter(stcParm, sParamValue);
						boolValid = true;
					}
					else {
						em = new ErrorMessage("",
								thisRB.getMessage("RDM_validateError_PartitionSize"));
						stcObj.addErrorObject(em);
					}
				}
			}
			return boolValid;
		} else if (sParamKey.indexOf("ComputerIP") != -1
				|| sParamKey.indexOf("DNSPreferredIP") != -1
				|| sParamKey.indexOf("DNSAlternateIP") != -1
				|| sParamKey.indexOf("WINSPrimaryIP") != -1
				|| sParamKey.indexOf("WINSSecondaryIP") != -1
				|| sParamKey.indexOf("DefaultGateway") != -1) {
			// IP, DNS, WINS, gateway, subnet mask and domain keys are stored without validation.
			stcObj.putParameter(stcParm, sParamValue);
			return true;
		} else if (sParamKey.indexOf("SubnetMask") != -1) {
			stcObj.putParameter(stcParm, sParamValue);
			return true;
		} else if (sParamKey.indexOf("DNSDomainName") != -1) {
			stcObj.putParameter(stcParm, sParamValue);
			return true;
		}
		// Any other key is reported as RDMCLI222E with the key name.
		em = new ErrorMessage("", cliRB.getMessage("RDMCLI222E")+ sParamKey+'\n');
		stcObj.addErrorObject(em);
		return boolValid;
	}

	/**
	 * Apply STC value from STC to Data Manager.
	 * 
	 * 
	 */
	public boolean cliApplySTCValue(ClientMachine client, int stcParm, String sParamKey,
			String sParamValue) {

		boolean boolValid = false;
		
		ErrorMessage em = null;

		// Ids from 3000000 up go to cliApplyStructuredSTCValue. The ids 1001, 1002, 1006, 1007,
		// 1009, 1011 and 1012 are stored as given. 1013, 1014 and 1022 are validated first, while
		// 1607 and 1081 to 1085 are translated. Any other id from 1000000 to 1999999 is stored as
		// given, and every remaining id is rejected with RDMCLI222E.
		if (stcParm >= 3000000)
			return cliApplyStructuredSTCValue(client, stcParm, sParamKey, sParamValue);

		if (stcParm == 1001) {
			client.putParameter(1001, sParamValue);
			return true;
		}
		else if (stcParm == 1002) {
			client.putParameter(1002, sParamValue);
			return true;
		}
		else if (stcParm == 1006) {
			client.putParameter(1006, sParamValue);
			return true;
		}
		else if (stcParm == 1007) {
			client.putParameter(1007, sParamValue);
			return true;
		}
		else if (stcParm == 1009) {
			client.putParameter(1009, sParamValue);
			return true;
		}
		else if (stcParm == 1011) {
			client.putParameter(1011, sParamValue);
			return true;
		}
		else if (stcParm == 1012) {
			client.putParameter(1012, sParamValue);
			return true;
		}
		else if (stcParm == 1013) {
			if (ParamValidator.verifyMSAccountUserName(sParamValue) == true) {
				client.putParameter(1013, sParamValue);
				boolValid = true;
			}
			if (boolValid == false)
				client.addErrorObject(new ErrorMessage("", cliRB
						.getMessage("RDM_validateError_msAccountName")+'\n'));
			return boolValid;
		}
		else if (stcParm == 1014) {
			if (ParamValidator.verifyMSAccountPassword(sParamValue) == true) {
				client.putParameter(1014, sParamValue);
				boolValid = true;
			}
			if (boolValid == false) {
				client.addErrorObject(new ErrorMessage("", 
						cliRB.getMessage("RDM_validateError_msAccountPassword") + '\n'));
			}			
			return boolValid;
		}
		else if (stcParm == 1022) {
			if (ParamValidator.verifyMsServerLicenseCount(sParamValue) == true) {
				client.putParameter(1022, sParamValue);
				boolValid = true;
			}
			if (boolValid == false) {
				client.addErrorObject(new ErrorMessage("", 
						thisRB.getMessage("RDM_validateError_serverLicenseCount")+'\n'));
			}			
			return boolValid;
		}
		else if (stcParm == 1607) {
			// The value is an SMA image external name. Exactly one image of type 7 for the task
			// template must match, and its internal name is stored under 1607 instead of the
			// external name.
			int nId = 0;
			// look up the SMA image by its external name
			ArrayList arrlImage;
			arrlImage = getRdmImageByNameFromDatabase(taskTemplateId, 7, sParamValue);
			if (arrlImage.size() == 1) {
				nId = 1607;
				RdmImageInfo ri = (RdmImageInfo) arrlImage.get(0);
				sParamValue = ri.getInternalName();
				boolValid = true;
			}

			if (boolValid == true)
				client.putParameter(nId, sParamValue);
			else {
				client.addErrorObject(new ErrorMessage("", 
						thisRB.getMessage("RDM_validateError_smaNotFound")+'\n'));				
			}
			return boolValid;
		}
		else if (stcParm == 1081) {
			// The value is a position in the timezone list ordered by display sequence, not a
			// timezone id. A non-numeric value produces an error message.
			int nIndex = parseListIndex(sParamValue);
			// The timezone list is loaded on demand because it is still null when
			// prepareTimezoneData has not run. Example: value 0 picks the first timezone by
			// displaySequence and stores that row's timezoneIndex under 1081.
			if (this.arrlTimezone == null)
				arrlTimezone = getTimezoneByOSTypeFromDatabase(1);
			if (nIndex >= 0 && nIndex < arrlTimezone.size()) {
				boolValid = true;
				OSTimezoneInfo tzobj = (OSTimezoneInfo) arrlTimezone.get(nIndex);
				client.putParameter(1081, String.valueOf(tzobj.getTimezoneIndex()));
			}			
			if (boolValid == false)
				client.addErrorObject(new ErrorMessage("", 
						thisRB.getMessage("RDM_validateError_timezoneNotFound")+'\n'));
			return boolValid;
		}
		else if (stcParm == 1082) {
			// The value is a position in the locale list ordered by displaySequence. The chosen
			// row's language id goes to 1082, and its language group goes to 1086.
			int nIndex = parseListIndex(sParamValue);
			if (this.arrlLocale == null) {				
					arrlLocale = getLocaleFromDatabase();
			} 			
			if (nIndex >= 0 && nIndex < arrlLocale.size()) {
				boolValid = true;
				OSLocaleInfo localeObj = (OSLocaleInfo) arrlLocale.get(nIndex);
				client.putParameter(1082, localeObj.getLocaleLangId());
				client.putParameter(1086, localeObj.getLocaleLangGroup());
			}
			if (boolValid == false)
				client.addErrorObject(new ErrorMessage("", 
						thisRB.getMessage("RDM_validateError_localeNotFound")+'\n'));
			return boolValid;
		}
		else if (stcParm == 1083) {			
			int nIndex = parseListIndex(sParamValue);
			if (this.arrlLocale == null)				
				arrlLocale = getLocaleFromDatabase();				
			if (nIndex >= 0 && nIndex < arrlLocale.size()) {
				boolValid = true;
				OSLocaleInfo localeObj = (OSLocaleInfo) arrlLocale.get(nIndex);
				client.putParameter(1083, localeObj.getLocaleLangId());
				// reset 1082 and set the language group in 1086
				client.putParameter(1082, null);
				client.putParameter(1086, localeObj.getLocaleLangGroup());

			}
			if (boolValid == false)
				client.addErrorObject(new ErrorMessage("", 
						thisRB.getMessage("RDM_validateError_localeNotFound")+'\n'));
			return boolValid;
		}
		else if (stcParm == 1084) {	
			int nIndex = parseListIndex(sParamValue);
			if (this.arrlLocale == null)				
				arrlLocale = getLocaleFromDatabase();
			if (nIndex >= 0 && nIndex < arrlLocale.size()) {
				boolValid = true;
				OSLocaleInfo localeObj = (OSLocaleInfo) arrlLocale.get(nIndex);
				client.putParameter(1084, localeObj.getLocaleLangId());
				
				// reset 1082 and set the language group in 1086
				client.putParameter(1082, null);
				client.putParameter(1086, localeObj.getLocaleLangGroup());
			}
			if (boolValid == false)
				client.addErrorObject(new ErrorMessage("", 
						thisRB.getMessage("RDM_validateError_localeNotFound")+'\n'));
			return boolValid;
		}
		else if (stcParm == 1085) {				
			int nIndex = parseListIndex(sParamValue);
			if (this.arrlLocale == null)				
				arrlLocale = getLocaleFromDatabase();				
			if (nIndex >= 0 && nIndex < arrlLocale.size()) {
				boolValid = true;
				OSLocaleInfo localeObj = (OSLocaleInfo) arrlLocale.get(nIndex);
				client.putParameter(1085, localeObj.getLocaleLangId());
				
				// reset 1082 and set the language group in 1086
				client.putParameter(1082, null);
				client.putParameter(1086, localeObj.getLocaleLangGroup());
			}
			if (boolValid == false)
				client.addErrorObject(new ErrorMessage("", 
						thisRB.getMessage("RDM_validateError_localeNotFound")+'\n'));
			return boolValid;
		}
		else if (stcParm >= 1000000 && stcParm < 2000000) {			
			client.putParameter(stcParm, sParamValue);
			return true;
		}
		em = new ErrorMessage("", cliRB.getMessage("RDMCLI222E")+ sParamKey+'\n');
		client.addErrorObject(em);
		return boolValid;	

	}
}
