/*
 * Loads, edits and saves the data of a Linux native install task template or task instance, on top
 * of the state it shares with TaskDataManager. prepareLniDataInfo reads parameters, partitions and
 * images from the database, then fills the language and package arrays and a bus/disk/partition
 * tree that the getParameterValue and setParameterValue methods expose. For saving,
 * prepareTemplateDataForSaving rebuilds the selected image list, and
 * prepareSendingTaskDataToServer flattens the tree back into partition rows and packs everything
 * into a TaskIpcData command; doRDMUpdateTask also writes files for task instances. The CLI
 * methods validate key=value pairs into the separate lists arrlCliTaskDisk and
 * arrlCliAvailableImages, check them in cliCanMakeTask, and swap them in through
 * cliUpdateTaskData.
 */
package com.ibm.rdm.template.lni;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.DbColumnReturnThreeStringsTwoLongs;
import com.ibm.rdm.template.base.ParamValidator;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskDataManager;
import com.ibm.rdm.template.datacommon.TaskDiskPartitionInfo;
import com.ibm.rdm.template.datacommon.TaskImageInfo;
import com.ibm.rdm.template.datacommon.TaskIpcData;
import com.ibm.rdm.template.datacommon.TemplateParamInfo;
import com.ibm.rdm.template.lni.resources.LniXWindowValues;
import com.ibm.rdm.template.stc.ClientMachine;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.log.TWGRas;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Extends TaskDataManager, whose fields such as arrlDiskInfo, arrlSelectedImages,
 * arrlAvailableImages, htParameterHashtable, bTaskInstance, bCliSuccess and taskAction are read
 * and replaced throughout this class.
 */
public class LniDataManager extends TaskDataManager implements LniTemplateConstants, LniKickstartFileConstants

{
	/**
	 * Template manager passed to the GUI constructor. Its notebookOrWizard decides which panel set
	 * is consulted. It is null after the CLI constructor, so no code reached from the CLI may
	 * dereference it.
	 */
	private LniTemplateManager tm;

	private Vector selectedLanguages;
	private Vector selectedPackages;
	/**
	 * Tree of LniBusList, then LniDiskList, then LniPartitionData, built from arrlDiskInfo. It
	 * stays null until partition rows exist or a list is set through setParameterValue.
	 */
	private LniPartitionConfigurationList lniPartitionConfigurationList;

	/**
	 * Parallel arrays with one slot per LinuxTaskLanguage row, in query order: name, description,
	 * version string, parameter id and column. They stay null when the table returns no rows. The
	 * getters check for null, but setParameterValue(String, Vector, int) expects them to be
	 * filled.
	 */
	private String linuxTaskLanguageParamName[];
	private String linuxTaskLanguageParamDesc[];
	private String linuxTaskLanguageParamVer[];
	private long linuxTaskLanguageParmID[];
	private long linuxTaskLanguageCol[];
	/**
	 * Package counterparts of the language arrays above, filled from LinuxTaskPackage with the
	 * same slot layout and the same null rule.
	 */
	private String linuxTaskPackageParamName[];
	private String linuxTaskPackageParamDesc[];
	private String linuxTaskPackageParamVer[];
	private long linuxTaskPackageParmID[];
	private long linuxTaskPackageCol[];

	/**
	 * OS type of the single selected OS image, recorded by cliCheckImagesArrayList. clearFields
	 * starts it at 7300, the same version value that the mask switches map to bit 4.
	 */
	private int iOSType;

	/**
	 * Image id taken from the task's parameter 1601 row. It is used to load selectedOSImageInfo.
	 */
	private int osImageId;
	/**
	 * Null until prepareSelectedImagesData finds a 1601 row. The CLI image checks compare against
	 * it and throw NullPointerException when it is still null.
	 */
	private LniImageInfo selectedOSImageInfo;

	
	/**************************************************************************
	 * This method will prepare all the LNI Task Data Information which are
	 * stored in the member global variables... All the existing Task Data Info
	 * which exists in the DB Tables will be associated to the
	 * corresponding member global vars...... This method must be called before
	 * we work-on or update anything in this Data Manager....
	 **************************************************************************/
	public boolean prepareLniDataInfo()
	{
		// The else-if chain runs the steps in a fixed order and stops at the first failure, so
		// later steps never see half-loaded data. prepareDataThatIsNotInTheHashTable runs last and
		// builds the partition tree from arrlDiskInfo as the earlier steps left it.
		if (TWGRas.isTraceRDM) RdmDebug.entry("LniDataManager.prepareLniDataInfo()");
		boolean success = true;
		if (!prepareTemplateParamData())
		{
			success = false;
		} else if (!prepareTaskParamData()) {
			success = false; 
		} else if (!prepareDiskPartitionData()) {
			success = false;
		} else if (!prepareSelectedImagesData()) {
			success = false;
		} else if (!prepareAvailableImagesData()) {
			success = false; 
		} else if (!prepareImageTypesData()) {
			success = false; 
		} else if (!prepareDataThatIsNotInTheHashTable()) {
			success = false; 
		}
		// The command list is loaded only after every other step succeeded, and its outcome does
		// not change the returned flag.
		if (success) {
			prepareCommandListData();
		}
		if (TWGRas.isTraceRDM) RdmDebug.exit("LniDataManager.prepareLniDataInfo(), value returned = '"+success+'\'');
		return success; 
	} // prepareLniDataInfo()

	/***************************************************************************
	 * This method will prepare the data that will not be in the hashtable at
	 * all: the language and package lists and the partition configuration.
	 **************************************************************************/
	private final boolean prepareDataThatIsNotInTheHashTable()
	{
		if (TWGRas.isTraceRDM) RdmDebug.entry("LniDataManager.prepareDataThatIsNotInTheHashTable()");
		// Nothing below sets this to false, so the method always reports success. Empty tables
		// simply leave the arrays as they were.
		boolean success = true;

		// Each row comes back as a DbColumnReturnThreeStringsTwoLongs. Its three strings and two
		// longs are copied in order into the five language arrays. A null or empty result keeps
		// the arrays unchanged, which is null on a fresh manager.
		ArrayList queryresult = queryDb("SELECT * FROM LinuxTaskLanguage", "com.ibm.rdm.base.DbColumnReturnThreeStringsTwoLongs");
		if (queryresult != null && queryresult.size() > 0)
		{
			// All five arrays are sized to the row count, so index i describes the same database
			// row in each of them.
			linuxTaskLanguageParamName = new String[queryresult.size()];
			linuxTaskLanguageParamDesc = new String[queryresult.size()];
			linuxTaskLanguageParamVer = new String[queryresult.size()];
			linuxTaskLanguageParmID = new long[queryresult.size()];
			linuxTaskLanguageCol = new long[queryresult.size()];

			for (int i = 0; i < queryresult.size(); i++) {
				linuxTaskLanguageParamName[i] = ((DbColumnReturnThreeStringsTwoLongs) queryresult.get(i)).getString1();
				linuxTaskLanguageParamDesc[i] = ((DbColumnReturnThreeStringsTwoLongs) queryresult.get(i)).getString2();
				linuxTaskLanguageParamVer[i] = ((DbColumnReturnThreeStringsTwoLongs) queryresult.get(i)).getString3();
				linuxTaskLanguageParmID[i] = ((DbColumnReturnThreeStringsTwoLongs) queryresult.get(i)).getLong1();
				linuxTaskLanguageCol[i] = ((DbColumnReturnThreeStringsTwoLongs) queryresult.get(i)).getLong2();
			}
		}
		// The result variable is reused for the package table, and the package rows are copied
		// with the same layout and the same empty-result rule.
		queryresult = queryDb("SELECT * FROM LinuxTaskPackage", "com.ibm.rdm.base.DbColumnReturnThreeStringsTwoLongs");
		if (queryresult != null && queryresult.size() > 0)
		{
			linuxTaskPackageParamName = new String[queryresult.size()];
			linuxTaskPackageParamDesc = new String[queryresult.size()];
			linuxTaskPackageParamVer = new String[queryresult.size()];
			linuxTaskPackageParmID = new long[queryresult.size()];
			linuxTaskPackageCol = new long[queryresult.size()];

			for (int i = 0; i < queryresult.size(); i++) {
				linuxTaskPackageParamName[i] = ((DbColumnReturnThreeStringsTwoLongs) queryresult.get(i)).getString1();
				linuxTaskPackageParamDesc[i] = ((DbColumnReturnThreeStringsTwoLongs) queryresult.get(i)).getString2();
				linuxTaskPackageParamVer[i] = ((DbColumnReturnThreeStringsTwoLongs) queryresult.get(i)).getString3();
				linuxTaskPackageParmID[i] = ((DbColumnReturnThreeStringsTwoLongs) queryresult.get(i)).getLong1();
				linuxTaskPackageCol[i] = ((DbColumnReturnThreeStringsTwoLongs) queryresult.get(i)).getLong2();
			}
		}
		LniDiskList lniDiskList = null;
		// The tree is created only when partition rows exist. Otherwise
		// lniPartitionConfigurationList keeps its previous value, null on a fresh manager.
		if (arrlDiskInfo.size() > 0)
		{
			lniPartitionConfigurationList = new LniPartitionConfigurationList();
			lniPartitionConfigurationList.list = new Vector();
		}
		// Every row becomes a one-partition disk inside its own one-disk bus. For example, rows
		// (IDE, 0, 1) and (IDE, 0, 2) give the list [IDE{0{1}}, IDE{0{2}}].
		// prepareSendingTaskDataToServer flattens this back into the same two rows.
		for (int i = 0; i < arrlDiskInfo.size(); i++) {
			TaskDiskPartitionInfo prtInfo = (TaskDiskPartitionInfo) arrlDiskInfo.get(i);

			String bustype = prtInfo.getBusType();
			String disk = prtInfo.getDiskNum();

			int partition = prtInfo.getPartitionNum();
			int type = prtInfo.getPartitionFS();
			String mountPoint = prtInfo.getMountPoint();
			int size = prtInfo.getPartitionSize();
			int sizeUnit = prtInfo.getPartitionSizeUnit();

			LniPartitionData lniPartitionData = new LniPartitionData();
			// The partition number is held as a string in the tree and parsed back with
			// Integer.parseInt when saving, so panels must keep it numeric.
			lniPartitionData.partition = Integer.toString(partition);
			lniPartitionData.type = type;
			lniPartitionData.mountPoint = mountPoint;
			lniPartitionData.size = size;
			// size unit 1 is MB, anything else is treated as a percentage
			lniPartitionData.unitMB = (sizeUnit == 1);
			lniDiskList = new LniDiskList();
			lniDiskList.name = disk;
			lniDiskList.vector = new Vector();
			lniDiskList.vector.addElement(lniPartitionData);

			LniBusList lniBusList = new LniBusList();
			lniBusList.name = bustype;
			lniBusList.vector = new Vector();
			lniBusList.vector.addElement(lniDiskList);

			lniPartitionConfigurationList.list.addElement(lniBusList);

		}
		Enumeration e = null;
		if (lniPartitionConfigurationList != null) {
			for (e = lniPartitionConfigurationList.list.elements(); e.hasMoreElements();) {
				LniBusList bus = (LniBusList) e.nextElement();
				for (Enumeration u = bus.vector.elements(); u.hasMoreElements();) {
					LniDiskList disk = (LniDiskList) u.nextElement();
					for (Enumeration d = disk.vector.elements(); d.hasMoreElements();) {
						LniPartitionData part = (LniPartitionData) d.nextElement();
					}
				}
			}
		}

		if (TWGRas.isTraceRDM) RdmDebug.exit("LniDataManager.prepareDataThatIsNotInTheHashTable(), value returned = '"+success+'\'');
		return success;
	} // prepareDataThatIsNotInTheHashTable()


	/**************************************************************************
	 * This will read the selected images of the task from the database and
	 * remember the column numbers of the OS and SP images as well as the
	 * information about the selected OS image.
	 **************************************************************************/
	public boolean prepareSelectedImagesData()
	{
		if (TWGRas.isTraceRDM) RdmDebug.entry("LniDataManager.prepareSelectedImagesData()");
		
		arrlSelectedImages = new ArrayList();
		
		// Loads every image row stored for this template id and task toid. The loop below only
		// reads the 1601 and 1602 rows.
		arrlSelectedImages = getAllTaskImageFromDatabase(taskTemplateId, taskToid);

		for (int i = 0; i < arrlSelectedImages.size(); i++){
			TaskImageInfo taskImageInfo = (TaskImageInfo)arrlSelectedImages.get(i);
			// The stored column numbers of the 1601 and 1602 rows are copied into the OSImage and
			// SPImage parameter entries. This lets prepareTaskImageInfoForSaving put the same
			// columns back when saving. htParameterHashtable must already hold both entries, or
			// setColumnNumber throws NullPointerException.
			if (taskImageInfo.getParmId() == 1601){
				// this is the OS image
				TemplateParamInfo paramInfo = (TemplateParamInfo)htParameterHashtable.get("OSImage");
				paramInfo.setColumnNumber(taskImageInfo.getTaskColumnNumber());
				// If several 1601 rows exist, the last one wins for both the column number and
				// selectedOSImageInfo.
				osImageId = taskImageInfo.getSelectedImageId();
				//get imageInfo
				selectedOSImageInfo = new LniImageInfo();
				// getLniImageInfoFromDatabase asserts that exactly one matching image exists, so a
				// deleted OS image is caught here.
				selectedOSImageInfo = getLniImageInfoFromDatabase(osImageId);
			}
			else if (taskImageInfo.getParmId() == 1602){
				// this is the sp image
				TemplateParamInfo paramInfo = (TemplateParamInfo)htParameterHashtable.get("SPImage");
				paramInfo.setColumnNumber(taskImageInfo.getTaskColumnNumber());
			}			
		}

		if (TWGRas.isTraceRDM) RdmDebug.exit("LniDataManager.prepareSelectedImagesData(), value returned = 'true'");
		// Always returns true. When no 1601 row is found, selectedOSImageInfo is left null rather
		// than failing.
		return true;
	} // prepareSelectedImagesData()



	/**
	 * Produces the image rows to save: the selection is rebuilt from arrlAvailableImages, then the
	 * 1601 and 1602 rows receive the column numbers held in the OSImage and SPImage parameter
	 * entries.
	 */
	public void prepareTaskImageInfoForSaving()
	{
		if (TWGRas.isTraceRDM) RdmDebug.entry("LniDataManager.prepareTaskImageInfoForSaving()");
		// Must run first. It clears and refills arrlSelectedImages, and the loop below then
		// patches the column numbers of the new entries.
		prepareSelectedImagesForSaving();
	
		// Both parameter entries must exist in htParameterHashtable, or getColumnNumber throws
		// NullPointerException.
		TemplateParamInfo osImageTemplateParamInfo = (TemplateParamInfo)htParameterHashtable.get("OSImage");
		int osColToSave = osImageTemplateParamInfo.getColumnNumber();
		TemplateParamInfo spImageTemplateParamInfo = (TemplateParamInfo)htParameterHashtable.get("SPImage");
		int spColToSave = spImageTemplateParamInfo.getColumnNumber();
		
		// Only the 1601 and 1602 entries get a column here. Other image entries keep whatever
		// column a new TaskImageInfo starts with.
		for (int i=0; i< arrlSelectedImages.size(); i++){
			TaskImageInfo taskImageInfo = (TaskImageInfo)arrlSelectedImages.get(i);
			if (taskImageInfo.getParmId() == 1601){
				taskImageInfo.setTaskColumnNumber(osColToSave);
			}
			else if (taskImageInfo.getParmId() == 1602){
				taskImageInfo.setTaskColumnNumber(spColToSave);
			}
		}
		
		if (TWGRas.isTraceRDM) RdmDebug.exit("LniDataManager.prepareTaskImageInfoForSaving()");
		
	}
	

	/**
	 * Clears arrlSelectedImages and adds one TaskImageInfo for each selected image in
	 * arrlAvailableImages, keeping their order. The image type id picks the parameter id and name:
	 * 1 gives 1601 OSImage, 2 gives 1604 ApplicationImage, 3 gives 1603 DirAgentImage, and
	 * anything else gives 9999 with a debug message. Column numbers are not set here.
	 */
	public void prepareSelectedImagesForSaving()
	{
		if (TWGRas.isTraceRDM) RdmDebug.entry("LniDataManager.prepareSelectedImagesForSaving()");
		// This discards the column numbers loaded from the database. prepareTaskImageInfoForSaving
		// restores them from the parameter entries afterwards.
		arrlSelectedImages.clear();
	
		TaskImageInfo taskImageInfo = null;
		
		// Every branch of the switch reassigns parmId and name, so no value carries over from the
		// previous image.
		int parmId = 0;
		String name = null;
		for (int i=0; i< arrlAvailableImages.size(); i++){
			
			
			LniImageInfo lniImageInfo = (LniImageInfo)arrlAvailableImages.get(i);
			if (lniImageInfo.isImageSelected()){
				taskImageInfo = new TaskImageInfo();
				switch(lniImageInfo.getImageTypeId()){
					case 1:
						parmId = 1601;
						name = "OSImage";
						break;
					case 2:
						parmId = 1604;
						name = "ApplicationImage";
						break;	
					case 3:
						parmId = 1603;
						name = "DirAgentImage";
						break;
					default:
						RdmDebug.debug("In LniDataManager.prepareSelectedImagesForSaving(), unrecognized image type");
						parmId = 9999;
						name = "Invalid_Image_Param";
						break;
				}
				taskImageInfo.setParmId(parmId);
				taskImageInfo.setParmName(name);
				taskImageInfo.setSelectedImageExternalName(lniImageInfo.getExternalName());
				// Carries the image id, external name and type id, so the server can tell which
				// image was chosen.
				taskImageInfo.setSelectedImageId(lniImageInfo.getImageId());
				taskImageInfo.setSelectedImageTypeId(lniImageInfo.getImageTypeId());
				
				arrlSelectedImages.add(taskImageInfo);
			}
		}
		
		if (TWGRas.isTraceRDM) RdmDebug.exit("LniDataManager.prepareSelectedImagesForSaving()");
	} // prepareSelectedImagesForSaving()


	/***************************************************************************
	 * Returns the list of selected languages or the list of selected packages,
	 * depending on the keyName, for the OS version passed in as rhVersion.
	 **************************************************************************/
	Vector getVectorOfStringsParameterValue(String keyName, int rhVersion) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("LniDataManager.getVectorOfStringsParameterValue(String, int), keyName = '"+keyName+"', rhVersion = '"+rhVersion+'\'');
		Vector v = null;
		// The OS version is mapped to one bit: 2100 gives 2, 7300 gives 4, 8000 gives 8. Any other
		// version gives 0, which makes every masked test false and selects nothing.
		int versionMask = 0;
		
		switch ( rhVersion ){
			case 2100:
				versionMask = 2;
				break;
			case 7300:
				versionMask = 4;
				break;
			case 8000:
				versionMask = 8;
				break;
			default:
				versionMask = 0;
				break;
		}
		
		// Returns null when keyName matches neither list or the matching array was never loaded.
		// Returns an empty Vector when nothing is selected.
		if (keyName.compareTo("LanguagesSelected") == 0) {

			if (linuxTaskLanguageParamName != null) {

				v = new Vector();
				for (int i = 0; i < linuxTaskLanguageParamName.length; i++) {
					// Each language is stored as an int parameter named after it. For templates
					// this int is a bit set with one bit per version.
					int parameterValue = getIntParameterValue(linuxTaskLanguageParamName[i]);

					int selected = 0;
					// A task instance in the notebook counts any nonzero value as selected. The
					// wizard and templates test only this version's bit. Example: a value of 6
					// with rhVersion 7300 (mask 4) is selected, but with 8000 (mask 8) it is not,
					// because 6 & 8 is 0.
					if (bTaskInstance)
					{
						if (tm.notebookOrWizard instanceof LniWizard)
						{
							selected = (parameterValue & versionMask) != 0?1:0;
						}
						else
						{
							selected = parameterValue!=0?1:0;
						}
					}
					else
					{
						selected = (parameterValue & versionMask) != 0?1:0;
					}    
					if (selected != 0)
					{
						v.add(linuxTaskLanguageParamName[i]);
					}
				}
			}
		} else if (keyName.compareTo("GroupPackagesSelected") == 0) {
			// Same selection rules as for languages, applied to the package arrays.
			if (linuxTaskPackageParamName != null) {
				v = new Vector();
				for (int i = 0; i < linuxTaskPackageParamName.length; i++) {
					int parameterValue = getIntParameterValue(linuxTaskPackageParamName[i]);
					int selected = 0;
					if (bTaskInstance)
					{
						if (tm.notebookOrWizard instanceof LniWizard)
						{
							selected = (parameterValue & versionMask) != 0?1:0;
						}
						else
						{
							selected = parameterValue!=0?1:0;
						}
					}
					else
					{
						selected = (parameterValue & versionMask) != 0?1:0;
					}    
					
					if (selected != 0) {
						v.add(linuxTaskPackageParamName[i]);
					}
				}
			}
		}
		if (TWGRas.isTraceRDM) RdmDebug.exit("LniDataManager.getVectorOfStringsParameterValue(String, int), value returned = '"+v+'\'');
		return v;
	} // getVectorOfStringsParameterValue()

	/***************************************************************************
	 * Get the partition configuration values if the keyname matches.
	 **************************************************************************/
	LniPartitionConfigurationList getPartitionConfigurationParameterValue(String keyName) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("LniDataManager.getPartitionConfigurationParameterValue(String), keyName = '"+keyName+'\'');
		// Returns the live tree, not a copy, so callers editing it change what later saves write.
		LniPartitionConfigurationList v = null;
		if (keyName.compareTo("PartitionConfiguration") == 0) {
			v = lniPartitionConfigurationList;
		}
		if (TWGRas.isTraceRDM) RdmDebug.exit("LniDataManager.getPartitionConfigurationParameterValue(String), value returned = '"+v+'\'');
		return v;
	}

	/***************************************************************************
	 * Set the languages or packages named by keyName from the vector passed in.
	 * 
	 * For a task instance, every entry not valid for the current OS type is
	 * set to null, the others to false, and then the entries in the vector
	 * are set to true. For a template, the version specific bit is cleared
	 * for every entry and then set for the entries in the vector.
	 **************************************************************************/
	void setParameterValue(String keyName, Vector v, int rhVersion) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("LniDataManager.setParameterValue(String, Vector, int), keyName = '"+keyName+"', v = '"+v+"', rhVersion = '"+rhVersion+'\'');
		// This mapping must match the one in getVectorOfStringsParameterValue, or bits written
		// here will not be read back for the same version.
		int versionMask = 0;
		switch ( rhVersion ){
			case 2100:
				versionMask = 2;
				break;
			case 7300:
				versionMask = 4;
				break;
			case 8000:
				versionMask = 8;
				break;
			default:
				versionMask = 0;
				break;
		}		
		
		if (keyName.compareTo("LanguagesSelected") == 0) {
			// The OS type comes from the image panel of whichever wizard or notebook tm holds.
			// lniPanelImage stays null when it is neither, and tm is null for the CLI-built
			// manager, so these keys need the GUI path.
			LniPanelImage lniPanelImage = null;

			if (tm.notebookOrWizard instanceof LniWizard)
			 lniPanelImage = ((LniWizard) tm.notebookOrWizard).lniPanelImage; 
			else if (tm.notebookOrWizard instanceof LniNotebook) 
			lniPanelImage = ((LniNotebook) tm.notebookOrWizard).lniPanelImage; 

			// An entry applies when its version string contains the OS type wrapped in dashes,
			// such as "-7300-". The dashes stop "-730-" from matching inside "-7300-".
			String strOsType = "-" + String.valueOf(lniPanelImage.getOSType()) + "-";

			// For a task instance, entries for other OS types are set to a null Boolean and the
			// rest to false, then the names in v are set to true. This clears dropped selections.
			// Names in v are set to true without a version check.
			if (bTaskInstance)
			{
				for (int i = 0; i < linuxTaskLanguageParamName.length; i++)
				{
					if (linuxTaskLanguageParamVer[i].indexOf(strOsType) == -1)
					{
						setParameterValue(linuxTaskLanguageParamName[i], (Boolean)null);
					} else {
						setParameterValue(linuxTaskLanguageParamName[i], false);
					}
				}
				for (Enumeration e = v.elements(); e.hasMoreElements();) {
					String name = (String) e.nextElement();
					setParameterValue(name, true);
				}
			} else {
				// For a template only this version's bit changes: it is cleared on all entries,
				// then set on those in v, so other versions' choices survive. Example with mask 4:
				// stored 6 and not chosen gives 6 & ~4 = 2; chosen gives 2 | 4 = 6.
				for (int i = 0; i < linuxTaskLanguageParamName.length; i++) {
					setParameterValue(linuxTaskLanguageParamName[i], getIntParameterValue(linuxTaskLanguageParamName[i]) & ~versionMask);
				}
				for (Enumeration e = v.elements(); e.hasMoreElements();) {
					String name = (String) e.nextElement();
					setParameterValue(name, getIntParameterValue(name) | versionMask);
				}
			}
		} else if (keyName.compareTo("GroupPackagesSelected") == 0) {
			LniPanelImage lniPanelImage = null;
			if (tm.notebookOrWizard instanceof LniWizard)
			 lniPanelImage = ((LniWizard) tm.notebookOrWizard).lniPanelImage; 
			else if (tm.notebookOrWizard instanceof LniNotebook)
			lniPanelImage = ((LniNotebook) tm.notebookOrWizard).lniPanelImage;
			// The package branch mirrors the language branch above, using the package name and
			// version arrays.
			String strOsType = "-" + String.valueOf(lniPanelImage.getOSType()) + "-";
			if (bTaskInstance) {
				for (int i = 0; i < linuxTaskPackageParamName.length; i++)
				{
					if (linuxTaskPackageParamVer[i].indexOf(strOsType) == -1)
					{
							setParameterValue(linuxTaskPackageParamName[i], (Boolean)null);
					} else {
						setParameterValue(linuxTaskPackageParamName[i], false);
					}
				}
				for (Enumeration e = v.elements(); e.hasMoreElements();) {
					String name = (String) e.nextElement();
					setParameterValue(name, true);
				}
			} else {
				for (int i = 0; i < linuxTaskPackageParamName.length; i++) {
					setParameterValue(linuxTaskPackageParamName[i], getIntParameterValue(linuxTaskPackageParamName[i]) & ~versionMask);
				}
				for (Enumeration e = v.elements(); e.hasMoreElements();) {
					String name = (String) e.nextElement();
					setParameterValue(name, getIntParameterValue(name) | versionMask);
				}

			}
		}
		if (TWGRas.isTraceRDM) RdmDebug.exit("LniDataManager.setParameterValue(String, Vector, int)");
	}

	/***************************************************************************
	 * Set the partition configuration value if the keyname passed matches.
	 **************************************************************************/
	void setParameterValue(String keyName, LniPartitionConfigurationList v) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("LniDataManager.setParameterValue(String, LniPartitionConfigurationList), keyName = '"+keyName+"', v = '"+v+'\'');
		// Keeps the caller's tree by reference, so later edits to it show in the next save. Any
		// other keyName is ignored.
		if (keyName.compareTo("PartitionConfiguration") == 0) {
			lniPartitionConfigurationList = v;
		}
		if (TWGRas.isTraceRDM) RdmDebug.exit("LniDataManager.setParameterValue(String, LniPartitionConfigurationList)");
	}


	/***************************************************************************
	 * This builds a vector of all the possible packages
	 **************************************************************************/
	Vector getVectorOfAllPossiblePackages()
	{
		if (TWGRas.isTraceRDM) RdmDebug.entry("LniDataManager.getVectorOfAllPossiblePackages()");
		// Returns an empty Vector, never null, when no package rows were loaded. Names keep their
		// query order.
		Vector v = new Vector();
		if (linuxTaskPackageParamName != null) {
			for (int i = 0; i < linuxTaskPackageParamName.length; i++) {
				v.add(linuxTaskPackageParamName[i]);
			}
		}
		if (TWGRas.isTraceRDM) RdmDebug.exit("LniDataManager.getVectorOfAllPossiblePackages(), value returned = '"+v+'\'');
		return v;
	}

	public boolean prepareTemplateDataForSaving()
	{
		if (TWGRas.isTraceRDM) RdmDebug.entry("LniDataManager.prepareTemplateDataForSaving()");
		// The shared parameter preparation runs before the STC-only parameters, and the image
		// rebuild comes last. The method always returns true, so callers' failure branches are
		// never taken because of it.
		prepareTaskParamInfoForSaving();
		prepareStcOnlyTaskParamInfoForSaving();
		prepareTaskImageInfoForSaving(); // so both images are stored
		if (TWGRas.isTraceRDM) RdmDebug.exit("LniDataManager.prepareTemplateDataForSaving(), value returned = 'true'");
		return true;
	} // prepareTemplateDataForSaving()

	/***************************************************************************
	 * This will return the Command that carries all the information that
	 * will be needed for the Server to do its creation of the Task.
	 **************************************************************************/

	public Command prepareSendingTaskDataToServer() {
		// Gets the command from the template manager and fills taskIpcData with the parameter
		// rows, the selected images and the partition rows flattened from the tree, then attaches
		// that data to the command. arrlSelectedImages is sent as it stands, so
		// prepareTemplateDataForSaving should have rebuilt it first.
		if (TWGRas.isTraceRDM) RdmDebug.entry("LniDataManager.prepareSendingTaskDataToServer(TaskIpcData), taskIpcData = '"+taskIpcData+'\'');
		Command taskIpcCmd = templateManager.prepareSendingTaskDataToServer();
		taskIpcData.setTaskParamArrayList(arrlTaskParamInfo);
		taskIpcData.setTaskImageArrayList(arrlSelectedImages);
		// arrlDiskInfo is rebuilt from the tree, so edits made through the tree replace the loaded
		// rows. With a null tree, the task is sent with no partitions.
		arrlDiskInfo.clear(); 
		LniPartitionData lniPartitionData = null;
		if (lniPartitionConfigurationList != null) {
			for (Enumeration e = lniPartitionConfigurationList.list.elements(); e.hasMoreElements();) {
				LniBusList busList = (LniBusList) e.nextElement();
				for (Enumeration busVector = busList.vector.elements(); busVector.hasMoreElements();) {
					LniDiskList diskList = (LniDiskList) busVector.nextElement();
					for (Enumeration diskVector = diskList.vector.elements(); diskVector.hasMoreElements();) {
						// One row per partition leaf, carrying the names of its enclosing bus and
						// disk.
						TaskDiskPartitionInfo columnInfo = new TaskDiskPartitionInfo();
						columnInfo.setBusType(busList.name); 
						columnInfo.setDiskNum(diskList.name);
						lniPartitionData = (LniPartitionData) diskVector.nextElement();

						// Integer.parseInt throws NumberFormatException if the tree holds a
						// partition string that is not numeric.
						columnInfo.setPartitionNum(Integer.parseInt(lniPartitionData.partition));
						columnInfo.setPartitionFS(lniPartitionData.type);
						columnInfo.setMountPoint(lniPartitionData.mountPoint);
						columnInfo.setPartitionSize(lniPartitionData.size);
						// unitMB true maps back to unit 1 and false always to 3. A loaded unit
						// other than 1 or 3 therefore becomes 3 after a load and save.
						if (lniPartitionData.unitMB)
						{
							columnInfo.setPartitionSizeUnit(1); // MB
						}
						else
						{
							columnInfo.setPartitionSizeUnit(3); // percent
						}
						
						arrlDiskInfo.add(columnInfo);
					}
				}
			}
		}
		taskIpcData.setDiskInfoArrayList(arrlDiskInfo); 
		templateManager.setCommandInputParameter(taskIpcCmd, taskIpcData);
		if (TWGRas.isTraceRDM) RdmDebug.exit("LniDataManager.prepareSendingTaskDataToServer(TaskIpcData), value returned = '"+taskIpcCmd+'\'');
		return taskIpcCmd;
	} // prepareSendingTaskDataToServer()


	/**************************************************************************
	 * Updates the task and, for a task instance, writes out the kickstart
	 * file, the partition file, the install files mount point candidates and
	 * the client application scripts.
	 **************************************************************************/
	public boolean doRDMUpdateTask() {
		if (TWGRas.isTraceRDM) RdmDebug.entry("LniDataManager.doRDMUpdateTask()");
		boolean bSuccess = true;

		// The shared update runs for both templates and instances, and for a template its result
		// alone is returned.
		bSuccess = super.doRDMUpdateTask();
		
		// For a task instance, each file step runs only if every earlier step succeeded. The first
		// failure skips the rest and is returned as false. The order is: kickstart file, partition
		// file, mount point candidates, client application scripts.
		if (isTaskInstance()) {
			bSuccess = bSuccess ? new LniKickstartFileManager(this,tm).writeOutKickstartFile() : false ;
			bSuccess = bSuccess ? new LniPartitionFileManager(this,tm).writeOutPartitionFile() : false ;
			if (bSuccess) {
				LniPartitionConfigurationPanel lniPartitionConfigurationPanel = null;
				// The partition panel is taken from the wizard or the notebook. Any other holder
				// fails the update and logs an error.
				if (tm.notebookOrWizard instanceof LniWizard)
					lniPartitionConfigurationPanel = ((LniWizard) tm.notebookOrWizard).lniPartitionConfigurationPanel;
				else if (tm.notebookOrWizard instanceof LniNotebook)
					lniPartitionConfigurationPanel = ((LniNotebook) tm.notebookOrWizard).lniPartitionConfigurationPanel;
				else {
					// We don't know what this instance is.. should never have hit this
					bSuccess = false;
					RdmDebug.error("In LniDataManager.doRDMUpdateTask() - tm.notebookOrWizard wasn't a LniNotebook or LniWizard!");
				}

				if ( bSuccess ){
					// the minimum partition size goes on the first line of the
					// InstallFilesMountPointCandidates file, followed by the mount points
					Vector minInfo = new Vector();
					// The vector holds the minimum size as a string followed by every element of
					// the mount point collection, in that collection's order.
					minInfo.add(String.valueOf(lniPartitionConfigurationPanel.getLniPartitionConfigurationPanelGUI().getMinimumPartitionSize()));
					minInfo.addAll(lniPartitionConfigurationPanel.getLniPartitionConfigurationPanelGUI().getMountPointsToTryForInstallFiles());
					// The file is placed under TemplatePath in a templateId/taskToid subfolder, so
					// each task instance gets its own copy. Its result becomes the success flag.
					bSuccess = tm.createFileOnServer("TemplatePath", getTaskTemplateId() + File.separator + getTaskToid() + File.separator + "InstallFilesMountPointCandidates", minInfo, false ); 
				}
			}
			// This sits outside the mount point block but still runs only when every earlier step
			// succeeded.
			bSuccess = bSuccess ? new LniClientApplicationsScriptsFileManager(this,tm).writeOutScripts() : false ;

		}

		if (TWGRas.isTraceRDM) RdmDebug.exit("LniDataManager.doRDMUpdateTask(), value returned = '"+bSuccess+'\'');
		return bSuccess;
		
	} // doRDMUpdateTask()
	

	/**
	 * Template id, used as the first folder level of the mount point candidates file.
	 */
	public int getTaskTemplateId()	{
		return taskTemplateId;
	}
	
	public long getTaskTemplateToid(){
		return taskTemplateToid;
	}
	
	/**
	 * Task toid, used as the second folder level of that file and in the image lookup.
	 */
	public long getTaskToid(){
		return taskToid;
	}
	
	/**
	 * The templateId argument is not passed on. The query filters on the fixed template id it
	 * contains.
	 */
	public ArrayList getRdmImagesFromDatabase(int templateId) {
		return getRdmImagesFromDatabase();
	}

	public ArrayList getRdmImagesFromDatabase() {
		if (TWGRas.isTraceRDM) RdmDebug.entry("LniDataManager.getRdmImagesFromDatabase()");
		ArrayList vTemp;
		// The left outer join keeps images that have no lniImage row. Rows are ordered by external
		// name.
		StringBuffer localStringBuffer = new StringBuffer("SELECT  rdmimage.id, rdmimage.externalName, rdmimage.internalName, rdmimage.description, ");
		localStringBuffer.append("rdmimage.templateId, rdmimage.imageTypeId,  rdmimage.dateCreated, rdmimage.dateLastUse, ");
		localStringBuffer.append("rdmimage.executableName, rdmimage.executableParms, rdmimage.sizeInMegs, lniImage.osType  ");
		localStringBuffer.append("FROM (rdmImage LEFT OUTER JOIN lniImage ON        rdmImage.id = lniImage.rdmImageId) ");
		localStringBuffer.append("WHERE (rdmImage.templateId = 5) ORDER BY rdmImage.externalName");
		vTemp = queryDb(localStringBuffer.toString(), "com.ibm.rdm.template.lni.LniImageInfo");
		if (TWGRas.isTraceRDM) RdmDebug.exit("LniDataManager.getRdmImagesFromDatabase(), value returned = '"+vTemp+'\'');
		return vTemp;
	}
	
	/**
	 * Get the LniImageInfo for a particular image Id.
	 * 
	 * @param iImageId int - the desired image id.
	 * @return LniImageInfo - an LniImageInfo object with the information about the
	 *         requested image.
	 */
	LniImageInfo getLniImageInfoFromDatabase(int iImageId) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("LniDataManager.getLniImageInfoFromDatabase(int), imageId = '"+iImageId+'\'');
		ArrayList vTemp = null;
		StringBuffer localStringBuffer = new StringBuffer("SELECT  rdmimage.id, rdmimage.externalName, rdmimage.internalName, rdmimage.description, ");
		localStringBuffer.append("rdmimage.templateId, rdmimage.imageTypeId,  rdmimage.dateCreated, rdmimage.dateLastUse, ");
		localStringBuffer.append("rdmimage.executableName, rdmimage.executableParms, rdmimage.sizeInMegs, lniImage.osType  ");
		localStringBuffer.append("FROM (rdmImage LEFT OUTER JOIN lniImage ON        rdmImage.id = lniImage.rdmImageId) ");
		localStringBuffer.append("WHERE (rdmImage.templateId = 5 and rdmImage.id = %1) ");		
		// %1 is replaced by the decimal image id through sqlStatementSubstitution; for example, id
		// 42 gives rdmImage.id = 42.
		vTemp = queryDb(sqlStatementSubstitution(localStringBuffer.toString(), "%1", String.valueOf(iImageId)), "com.ibm.rdm.template.lni.LniImageInfo");
		boolean isSingularImage = false;
		// Exactly one row is expected. With zero rows the assertion fails, and if Assert does not
		// throw, vTemp.get(0) throws IndexOutOfBoundsException. With several rows the first is
		// returned.
		if (vTemp.size() == 1) {
			isSingularImage = true;
		}
		Assert.assertTrue("in getLniImageInfoFromDatabase", isSingularImage);
		LniImageInfo lniImageInfo = (LniImageInfo) vTemp.get(0);
		if (TWGRas.isTraceRDM) RdmDebug.exit("LniDataManager.getLniImageInfoFromDatabase(int), value returned = '"+lniImageInfo+'\'');
		return lniImageInfo;
	}


	/**************************************************************************************
	 * This will return the LniImageInfo for the selected OS image.
	 * Careful when using this one! It is only set in prepareSelectedImagesData
	 * 
	 * @return LniImageInfo - an LniImageInfo object with the information about the
	 *         requested image.
	 **************************************************************************************/
	public LniImageInfo getSelectedOSImageInfo() {
		return selectedOSImageInfo;
	}

	

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	//                                       CLI METHODS                         ////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////  


	/**************************************************************************************
	 * This function will prepare all the data information used by the CLI
	 * and copy the images and disks from the template.
	 **************************************************************************************/

	public boolean cliPrepareDataInfo() {
		RdmDebug.entry("LniDataManager.cliPrepareDataInfo()");
		boolean bAction = false;
		// bAction is false only for task action 35, and the same flag is passed to both copy
		// calls.
		if (taskAction != 35) {
			bAction = true;
		}

		// Template data must load before images and disks can be copied from it. On failure
		// nothing is copied and false is returned.
		if (prepareLniDataInfo())
		{
			cliCopyFromTemplate("Images", bAction);
			cliCopyFromTemplate("Disks", bAction);

			RdmDebug.exit("LniDataManager.cliPrepareDataInfo(OK)");
			return true;
		} else {

			RdmDebug.exit("LniDataManager.cliPrepareDataInfo(Failed)");
			return false;
		}
	}

	/**************************************************************************
	 * Returns true unless the OSImage entry in the list names an image whose
	 * id and OS type both differ from the selected OS image.
	 **************************************************************************/
	public boolean cliPrepareOSDependentParam(ArrayList paramList) {
		RdmDebug.entry("LniDataManager.cliPrepareOSDependentParam()");
		boolean bSameOS = true;
		// Each entry must be a key=value string. An entry without '=' makes indexOf return -1, and
		// substring(0, -1) throws StringIndexOutOfBoundsException.
		for (int i = 0; i < paramList.size(); i++) {
			String param = (String) paramList.get(i);
			String key = param.substring(0, param.indexOf("="));
			String value = param.substring(param.indexOf("=") + 1);
			RdmDebug.debug(key + '=' + value);
			if (key.equals("OSImage")) {
				for (int j = 0; j < arrlAvailableImages.size(); j++) {
					LniImageInfo lniImageInfo = (LniImageInfo) arrlAvailableImages.get(j);
					if (lniImageInfo.getExternalName().equalsIgnoreCase(value)) {
						RdmDebug.debug("found matching image" + lniImageInfo.getExternalName());
						// A different OS is reported only when both the id and the OS type differ
						// from the selected OS image. A different image of the same OS type keeps
						// true. Only the first OSImage entry and the first name match are
						// examined, and selectedOSImageInfo must be set.
						if (lniImageInfo.getImageId() != selectedOSImageInfo.getImageId()
								&& lniImageInfo.getOsType() != selectedOSImageInfo.getOsType()) {
							bSameOS = false;
						}
						break;
					}
				}
				break;
			}
		}
		RdmDebug.exit("LniDataManager.cliPrepareOSDependentParam()");
		return bSameOS;
	}


	/*************************************************************************
	 * Function name: cliShowMkRdmTaskUsage Description: Prepare the Usage
	 * Statement to be used for this template. This will include the general
	 * Parameters as well as Task-specific Parameters.
	 *************************************************************************/

	public String cliShowMkRdmTaskUsage(long wTocidTypeImp) {
		String taskUsage = null;
		// Builds the usage text by concatenating messages in a fixed order, taken from this
		// template's bundle and from the shared CLI bundle for the general and user parameter
		// parts.
		taskUsage = thisRB.getMessage("MKRDMTASK_LNI_USAGE1") + thisRB.getMessage("MKRDMTASK_LNI_USAGE1B");
		taskUsage = taskUsage + cliRB.getMessage("MKRDMTASK_GENERAL_USAGE");
		taskUsage = taskUsage + thisRB.getMessage("MKRDMTASK_LNI_IMAGE_USAGE");
		taskUsage = taskUsage + thisRB.getMessage("MKRDMTASK_LNI_DISK_USAGE");
		taskUsage = taskUsage + thisRB.getMessage("MKRDMTASK_LNI_BOOTLOADER_USAGE");
		taskUsage = taskUsage + thisRB.getMessage("MKRDMTASK_LNI_REGIONAL_TIMEZONE_USAGE");
		taskUsage = taskUsage + thisRB.getMessage("MKRDMTASK_LNI_REGIONAL_KEYBOARD_USAGE");
		taskUsage = taskUsage + thisRB.getMessage("MKRDMTASK_LNI_REGIONAL_MOUSE_USAGE");
		taskUsage = taskUsage + thisRB.getMessage("MKRDMTASK_LNI_REGIONAL_LANGUAGE_USAGE");
		taskUsage = taskUsage + thisRB.getMessage("MKRDMTASK_LNI_NIC_USAGE");
		taskUsage = taskUsage + thisRB.getMessage("MKRDMTASK_LNI_PASSWORD_AUTHENTICATION_USAGE");
		taskUsage = taskUsage + thisRB.getMessage("MKRDMTASK_LNI_GROUPPACKAGES_USAGE");
		taskUsage = taskUsage + thisRB.getMessage("MKRDMTASK_LNI_FIREWALL_USAGE");
		taskUsage = taskUsage + thisRB.getMessage("MKRDMTASK_LNI_XWINDOWS_USAGE");
		
		// add in the additional resolution values
		taskUsage = taskUsage + thisRB.getMessage("MKRDMTASK_LNI_XWINDOWS_RESOLUTIONCHOICE_USAGE");
		// Each resolution value and each colour depth goes on its own tab-indented line after its
		// heading message.
		for (int i=0; i < LniXWindowValues.resolutionList.length; i++){
			String monitorValue = LniXWindowValues.resolutionList[i];
			taskUsage = taskUsage + "\n\t" + monitorValue;
		}
		taskUsage = taskUsage + thisRB.getMessage("MKRDMTASK_LNI_XWINDOWS_COLORCHOICE_USAGE");
		for (int i=0; i < LniXWindowValues.colorDepthList.length; i++){
			String monitorValue = LniXWindowValues.colorDepthList[i];
			taskUsage = taskUsage + "\n\t" + monitorValue;
		}
		taskUsage = taskUsage + thisRB.getMessage("MKRDMTASK_LNI_XWINDOWS_MONITORCHOICE_USAGE");
		
		// add in the additional monitor choices
		for (int i=0; i < 10; i++){
			String monitorValue = LniXWindowValues.monitorList[i];
			taskUsage = taskUsage + "\n\t" + monitorValue;
		}
		taskUsage = taskUsage + cliRB.getMessage("MKRDMTASK_USERPARM_USAGE");

		
		return taskUsage;
	} // cliShowMkRdmTaskUsage(long)

	
	private final boolean cliCheckBootLoader(){
		
		// Each panel check resets the shared bCliSuccess to true and builds its panel against this
		// manager. A non-null result of isCliValidationOK is the error, and its toString becomes
		// sCliErrorMsg.
		bCliSuccess = true;
		LniBootLoaderConfigurationPanel lniBootLoaderConfigurationPanel = new LniBootLoaderConfigurationPanel(this);
		Object error = lniBootLoaderConfigurationPanel.isCliValidationOK();
		if (error != null){
			bCliSuccess = false;
			sCliErrorMsg = error.toString();
		}

		return bCliSuccess;
	}
	
	private final boolean cliCheckRegional(){
	
		// Returns the flag as it stands, without resetting or checking it, so the value left by
		// the boot loader check passes through.
		return bCliSuccess;
	}
	
	private final boolean cliCheckNic()
	{

		// Same validation pattern as the boot loader check, using the TCP/IP setup panel GUI.
		bCliSuccess = true;
		LniTCPIPSetupPanelGUI lniTCPIPPanelGUI = new LniTCPIPSetupPanelGUI(this);
		Object error = lniTCPIPPanelGUI.isCliValidationOK();
		if (error != null){
			bCliSuccess = false;
			sCliErrorMsg = error.toString();
		}
		return bCliSuccess;
	}	 	
	
	
	private final boolean cliCheckPasswordAuthentication()
	{
		// Same validation pattern, using the password authentication panel.
		bCliSuccess = true;
        LniPasswordAuthenticationPanel lniPasswordAuthenticationPanel = new LniPasswordAuthenticationPanel(this);
		Object error = lniPasswordAuthenticationPanel.isCliValidationOK();
        if (error != null){
        	bCliSuccess = false;
        	sCliErrorMsg = error.toString();
        }
        return bCliSuccess;
	}
	
	private final boolean cliCheckPackages(){
		// Always succeeds and resets the shared flag to true.
		bCliSuccess = true;
		return bCliSuccess;
	}
	
	private final boolean cliCheckFirewall()
	{
		// Same validation pattern, using the firewall configuration panel.
		bCliSuccess = true;
        LniFirewallConfigurationPanel lniFirewallConfigurationPanel = new LniFirewallConfigurationPanel(this);
		Object error = lniFirewallConfigurationPanel.isCliValidationOK();
        if (error != null){
        	bCliSuccess = false;
        	sCliErrorMsg = error.toString();
        } 
        return bCliSuccess;
	}
	
	private final boolean cliCheckXWindowsSetting()
	{
		// Same validation pattern, using the X Window setup panel.
		bCliSuccess = true;
		LniXWindowSetupPanel lniXWindowPanel = new LniXWindowSetupPanel(this);
		Object error = lniXWindowPanel.isCliValidationOK();
		if (error != null){
			bCliSuccess = false;
			sCliErrorMsg = error.toString();
		}
	    return bCliSuccess; 
	}
	
	/**
	 * Can make a LinuxTask...
	 * @return boolean - true if this can actually be created, false if it cannot.
	 */
	public boolean cliCanMakeTask(){
		RdmDebug.entry("LniDataManager.cliCanMakeTask()");
		// Task action 20 skips every check and succeeds at once.
		if (taskAction == 20) {
			return true;
		};
		
		// Checks run in order and stop at the first failure, leaving that check's sCliErrorMsg.
		// For task action 35, the disk and image checks can also copy template data before the
		// panel checks run.
		if (!cliCheckDiskArrayList()) {
			return false;
		};		
		if (!cliCheckImagesArrayList()) {
			return false;
		};
		if (!cliCheckBootLoader()) {
			return false;
		};			
		if (!cliCheckRegional()) {
			return false;
		};
		if (!cliCheckNic()) {
			return false;
		};		
		if (!cliCheckPasswordAuthentication()) {
			return false;
		};		
		if (!cliCheckPackages()) {
			return false;
		};		
		if (!cliCheckFirewall()) {
			return false;
		};				
		if (!cliCheckXWindowsSetting()) {
			return false;
		};		
		RdmDebug.exit("LniDataManager.cliCanMakeTask()");
		// Reached only when every check passed, so this returns the flag left true by the last
		// check.
		return bCliSuccess;
	}
	
	/**
	 * Parse through the disk partitions and fix them up if necessary.
	 * For task action 35 an empty partition list is filled from the template
	 * or with a default partition.
	 * @return boolean - true if it succeeds, false if it fails
	 */
	public boolean cliCheckDiskArrayList(){
		// With no CLI partitions, action 35 copies the template's partitions, or adds one default
		// TaskDiskPartitionInfo(1, 1) when the template has none. Any other action fails with
		// RDMCLI260E.
		if ((arrlCliTaskDisk.isEmpty()) && taskAction != 35) {
			bCliSuccess = false;
			sCliErrorMsg = cliRB.getMessage("RDMCLI260E");
			RdmDebug.error("No Disk Partition configuration.");
			return false;
		}
		else if((arrlCliTaskDisk.isEmpty()) && taskAction == 35) {
			// we need to do the copy action 
			if(!arrlDiskInfo.isEmpty())
				cliCopyFromTemplate("disk", true);
			else {
				TaskDiskPartitionInfo defaultPartitionInfo = new TaskDiskPartitionInfo(1,1);
				arrlCliTaskDisk.add(defaultPartitionInfo);
			}
		}
		// create a LniPartitionConfigurationPanelData object and do the 
		// tests contained within the partition configuration panel
		LniPartitionConfigurationPanelData partitionConfigurationPanelData = new LniPartitionConfigurationPanelData();
		// get the partition data
		partitionConfigurationPanelData.list = cliGetPartitionConfigurationData("PartitionConfiguration");	
		// The template's resource bundle supplies the messages the panel validation reports.
		partitionConfigurationPanelData.nlsBundle = thisRB;
		LniPartitionConfigurationPanelGUI lniPartitionConfigurationPanelGUI = new LniPartitionConfigurationPanelGUI(true, partitionConfigurationPanelData);
		String error = null;
		// A non-null string is the validation message, and it becomes sCliErrorMsg.
		error = lniPartitionConfigurationPanelGUI.cliIsValidationOK();
		if (error!=null){
			sCliErrorMsg = error;
			RdmDebug.error("Validation failed in Disk Partition configuration.");
			bCliSuccess = false;
		}	
		// On success the flag is returned as earlier steps left it, because nothing here sets it
		// to true.
		return bCliSuccess;
	 
	}
	
	/**
	 * Puts the value into the STC machine for the given key.
	 * 
	 * @param stcMachine
	 * @param Key
	 * @param valueName
	 * @param value
	 * @return boolean - true if the value was applied
	 */
	
	public boolean cliApplySTCValue(ClientMachine stcMachine, int Key, String valueName, String value)
	{
		// Keys from 3000000 upward go through cliApplyStructuredSTCValue. Every other key, inside
		// or outside the 1000000 to 1999999 range, is put directly. All paths end in putParameter
		// and report true.
		if (Key >= 3000000) {
			return cliApplyStructuredSTCValue(stcMachine, Key, valueName, value);
		} else if (Key >= 1000000 && Key < 2000000) {
			stcMachine.putParameter(Key, value);
		} else {
			stcMachine.putParameter(Key, value);
		}
		
		return true;
	}

	/**
	 * Puts the value of a structured key into the STC machine.
	 * 
	 * @param stcMachine
	 * @param Key
	 * @param valueName
	 * @param value
	 * @return boolean - true if the value was applied
	 */
	public boolean cliApplyStructuredSTCValue(ClientMachine stcMachine, int Key, String valueName, String value)
	{		
		// Stores the string under the int key as given and always reports success.
		stcMachine.putParameter(Key, value);

		return true;
	}


	/*********************************************************************************
	 * Builds the TaskIpcData for the CLI from the disk and image lists
	 * gathered by the CLI.
	 * @return TaskIpcData - the data to send, or null if preparing it failed
	 ********************************************************************************/
	public TaskIpcData cliUpdateTaskData() {
		RdmDebug.entry("WniDataManager.cliUpdateTaskData()");	
		TaskIpcData taskIpcData = null;

		// The toid comes from the general task info, so the saved rows belong to the task being
		// made.
		taskToid = getTaskGeneralInfo().getToid();
		RdmDebug.debug("toid=" + taskToid);

		// replace the disk partition info and the available image list
		// with the ones gathered by the CLI
		arrlDiskInfo.clear();
		arrlAvailableImages.clear();
		
		// After this assignment the manager's lists are the CLI lists themselves, so later changes
		// through either name affect both.
		arrlDiskInfo = arrlCliTaskDisk;
		arrlAvailableImages = arrlCliAvailableImages;
		
		// Rebuilds arrlSelectedImages from the CLI image selections. This call always returns
		// true.
		boolean bSuccess = prepareTemplateDataForSaving();
		
		if (bSuccess) {
			// prepareIpcDataObject creates the data object, and the three lists are then set on
			// it.
			taskIpcData = prepareIpcDataObject();
			taskIpcData.setTaskParamArrayList(arrlTaskParamInfo);
			taskIpcData.setTaskImageArrayList(arrlSelectedImages);
			RdmDebug.debug("LniDataManager - arrlDiskInfo count is " + String.valueOf(arrlDiskInfo.size()));
			taskIpcData.setDiskInfoArrayList(arrlDiskInfo);
		}
		
		RdmDebug.exit("LniDataManager.cliUpdateTaskData()");
		return taskIpcData;
	} // cliUpdateTaskData


	/*************************************************************************
	 * Function name: cliValidateDiskPartition Description: do the partition
	 * modifications to arrlCliTaskDisk for CLI; if the info doesn't already
	 * exist then add it otherwise go ahead and modify it
	 *************************************************************************/
	private final void cliValidateDiskPartition( String aBusType, String aDiskNum, String aPartitionNum, String key, String value) {
		
		RdmDebug.entry("cliValidateDiskPartition()");								
		RdmDebug.debug("BusType:" + aBusType + "DiskNum: " + aDiskNum + " PartNum: " + aPartitionNum + " Key: " + key + " Value: " + value);
		
		// The bus type must be SCSI or IDE in any case, the disk number must pass
		// ParamValidator.isLniDiskNum, and the partition number must pass isDigit. Any failure
		// sets bCliSuccess to false with the message plus the key, and returns without changing
		// the list.
		if(!aBusType.equalsIgnoreCase("SCSI") && !aBusType.equalsIgnoreCase("IDE")) {
			bCliSuccess = false;
			sCliErrorMsg = cliRB.getMessage("RDMCLI209E") + key;
			return;
		}
		
		if(!ParamValidator.isLniDiskNum(aDiskNum)) {
			bCliSuccess = false;
			sCliErrorMsg = cliRB.getMessage("RDMCLI209E") + key;
			return;
		}
		
		if(!ParamValidator.isDigit(aPartitionNum)) {
			bCliSuccess = false;
			sCliErrorMsg = cliRB.getMessage("RDMCLI210E") + key;			
			return;
		}
		// If isDigit accepts strings beyond the int range, parseInt throws NumberFormatException
		// for them.
		int partitionNum = Integer.parseInt(aPartitionNum);
		
		//check the values - the keynames are BusType_DiskNum_PartNum_DiskPartition, MountPoint,
		//PartitionFS, PartitionSize and PartitionSizeUnit
		if(key.indexOf("_DiskPartition") != -1) {
			// remove deletes the first row matching disk, number and bus, compared
			// case-sensitively. It is ignored for task action 35, and a missing row is not an
			// error.
			if(taskAction != 35 && value.equalsIgnoreCase("remove")) {
				for (int i = 0; i < arrlCliTaskDisk.size(); i++) {
					TaskDiskPartitionInfo existingPartition = (TaskDiskPartitionInfo) arrlCliTaskDisk.get(i);
					if (existingPartition.getDiskNum().equals(aDiskNum) && existingPartition.getPartitionNum() == partitionNum
							&& existingPartition.getBusType().equals(aBusType)) {
						arrlCliTaskDisk.remove(i);
						break;
					}
				}
			} else if(value.equalsIgnoreCase("add")) {
				// add creates a bare row only if none matches, so repeating it leaves one row.
				if (cliFindOneDiskInfo( arrlCliTaskDisk, aBusType, aDiskNum, partitionNum ) == null) {
					TaskDiskPartitionInfo newPartition = new TaskDiskPartitionInfo(aBusType, aDiskNum, partitionNum);
					arrlCliTaskDisk.add(newPartition);
				}
			} else if(value.equalsIgnoreCase("templateDefault")) {
				// templateDefault adds the matching template row from arrlDiskInfo as the same
				// object, not a copy, or a bare row when the template has none. It does not look
				// for an existing CLI row first.
				TaskDiskPartitionInfo templatePartition = cliFindOneDiskInfo( arrlDiskInfo, aBusType, aDiskNum, partitionNum );
				if (templatePartition != null) {
					arrlCliTaskDisk.add(templatePartition);
				} else {
					TaskDiskPartitionInfo newPartition = new TaskDiskPartitionInfo(aBusType, aDiskNum, partitionNum);
					arrlCliTaskDisk.add(newPartition);
				}
			}
			// Any other value for a DiskPartition key changes nothing and returns.
			RdmDebug.exit("cliValidateDiskPartition(add|remove|templateDefault)");
			return;
		} else {
			
			// Attribute keys create the row on first use, so mount, file system and size keys can
			// arrive in any order.
			TaskDiskPartitionInfo selectedTaskDiskPartition = cliFindOneDiskInfo( arrlCliTaskDisk, aBusType, aDiskNum, partitionNum );
			if (selectedTaskDiskPartition == null){
				selectedTaskDiskPartition = new TaskDiskPartitionInfo(aBusType, aDiskNum, partitionNum);
				arrlCliTaskDisk.add(selectedTaskDiskPartition);			
			} 
			// File system names map to stored codes: ext2 to 17, ext3 to 19, swap to 7719,
			// extended to 7739, ignoring case. Anything else fails with RDMCLI211E.
			if (key.indexOf("PartitionFS") != -1){ 
				if(value.equalsIgnoreCase("ext2"))
					selectedTaskDiskPartition.setPartitionFS(17);
				else if(value.equalsIgnoreCase("ext3"))
					selectedTaskDiskPartition.setPartitionFS(19);
				else if(value.equalsIgnoreCase("swap"))
					selectedTaskDiskPartition.setPartitionFS(7719);
				else if(value.equalsIgnoreCase("extended"))
					selectedTaskDiskPartition.setPartitionFS(7739);
				else {
					bCliSuccess = false;
					sCliErrorMsg = cliRB.getMessage("RDMCLI211E") + key + '=' + value;
					RdmDebug.error("Invalid Disk Partition Information: " + key + '=' + value); 
				}
				RdmDebug.exit("cliValidateDiskPartition(FS)");
				return;
		    }
			else if (key.indexOf("PartitionSizeUnit") != -1){ 
				// Accepts the two words or the digits 1 and 3, ignoring case, and stores unit 1 or
				// 3.
				if(value.equalsIgnoreCase("Fix") || value.equalsIgnoreCase(String.valueOf(1)))
					selectedTaskDiskPartition.setPartitionSizeUnit(1);
				else if(value.equalsIgnoreCase("Pct") || value.equalsIgnoreCase(String.valueOf(3)))
					selectedTaskDiskPartition.setPartitionSizeUnit(3);
				else {
					bCliSuccess = false;
					sCliErrorMsg = cliRB.getMessage("RDMCLI211E") + key + '=' + value;
					RdmDebug.error("Invalid Disk Partition Information: " + key + '=' + value); 
				}
				RdmDebug.exit("cliValidateDiskPartition(UNIT)");
				return;
		    }
			else if (key.indexOf("PartitionSize") != -1)
			{ 
				// The size must pass isDigit. A failure keeps the old size and sets RDMCLI211E.
				if(ParamValidator.isDigit(value))
					selectedTaskDiskPartition.setPartitionSize(Integer.parseInt(value));
				else {
					bCliSuccess = false;
					sCliErrorMsg = cliRB.getMessage("RDMCLI211E") + key + '=' + value;
					RdmDebug.error("Invalid Disk Partition Information: " + key + '=' + value); 
				}
				RdmDebug.exit("cliValidateDiskPartition(SIZE)");
				return;
			}
			else if (key.indexOf("Mount") != -1)
			{
				// A key containing Mount that matched none of the names above stores the raw value
				// as the mount point, with no check.
				selectedTaskDiskPartition.setMountPoint(value);
				RdmDebug.exit("cliValidateDiskPartition(MOUNT)");
				return;
			}
		}  
	}
	

	
	/**
	 * Validate a passed in key/value pair and how it's used. 
	 * @param key
	 * @param value
	 * @return boolean - the CLI success flag
	 */
	public boolean cliValidateTemplateKeyValue(String key, String value)
	{
		
		RdmDebug.entry("LniDataManager.cliValidateTemplateKeyValue()");
		int tempIndex = -1;
		RdmDebug.debug("Key and value is :" + key + '=' + value);
		
		// tempIndex keeps the position of the first listed name that matches, because the || chain
		// stops there. Example: for IDE_0_1_MountPoint, Mount is found at 8, and the prefix before
		// the underscore at 7 is IDE_0_1.
		if (  (tempIndex = key.indexOf("_DiskPartition")) != -1
			|| (tempIndex = key.indexOf("Mount")) != -1
			|| (tempIndex = key.indexOf("PartitionFS")) != -1
			|| (tempIndex = key.indexOf("PartitionSize")) != -1
			|| (tempIndex = key.indexOf("PartitionSizeUnit")) != -1)
		{ // Does it refer to a task disk partition
			String params = "";
			// split the prefix into the busType, diskNum and partNum
			if(key.indexOf("_DiskPartition") == -1)
				params = key.substring(0,tempIndex-1);
			else
				params = key.substring(0,tempIndex);			
			String busType = params.substring(0,params.indexOf("_"));
			// The disk number is everything between the first and last underscores. A prefix with
			// fewer than two underscores makes substring throw StringIndexOutOfBoundsException.
			String diskNum = params.substring(busType.length()+1,params.lastIndexOf("_"));
			String partitionNum = params.substring(params.lastIndexOf("_")+1);
			cliValidateDiskPartition(busType, diskNum, partitionNum, key, value);
		} else if ( key.equalsIgnoreCase( "OtherImage_add" )
				|| key.equalsIgnoreCase( "OtherImage_remove" )
				|| key.equalsIgnoreCase( "OtherImage" )
				|| key.equalsIgnoreCase("OSImage")
				) {
			// The four image keys go to cliValidateImages. Everything else is stored as an
			// ordinary parameter through the two-string setParameterValue.
			cliValidateImages( key, value );
		} else {
			setParameterValue( key, value );
		}
		RdmDebug.exit("LniDataManager.cliValidateTemplateKeyValue()");
		// Returns the shared flag, which neither this method nor the disk and image helpers reset.
		// One earlier failure therefore keeps later results false.
		return bCliSuccess;
	}
	
	
	/**
	 * Check that exactly one OS image is selected in our ArrayList of Image
	 * Info bean objects.
	 * 
	 * @return boolean - true if OK, false if not OK
	 */
	public boolean cliCheckImagesArrayList(){
		RdmDebug.entry("cliCheckImagesArrayList()");
		boolean osIsSelected = false;
		boolean osIsIdentical = true;
		// The first pass only asks whether any selected image has type id 1.
		for (int i=0; i<arrlCliAvailableImages.size(); i++){
			LniImageInfo osImageTask = (LniImageInfo)arrlCliAvailableImages.get(i);
			if (osImageTask.isImageSelected() && osImageTask.getImageTypeId() == 1){
				osIsSelected = true;
				break;
			}			
		}
		// Without one, action 35 copies the template's images if the template has selected images.
		// Otherwise RDMCLI251E is returned as false, and bCliSuccess is left untouched.
		if (!osIsSelected && taskAction != 35 ) {
				sCliErrorMsg = cliRB.getMessage("RDMCLI251E");
				RdmDebug.error("No image to deploy.");
				return false;	
		}
		else if (!osIsSelected && taskAction == 35){
			
			if(arrlSelectedImages.isEmpty()) {
				sCliErrorMsg = cliRB.getMessage("RDMCLI251E");
				RdmDebug.error("Need to select OSImage.");
				return false;	
			} else
				cliCopyFromTemplate("images", true);
		}
		
		boolean osTypeFound = false;  

		// The second pass, run after any copy, rejects a second selected type-1 image with
		// RDMCLI252E and records the first one's OS type in iOSType.
		for (int i=0; i<arrlCliAvailableImages.size(); i++){
			LniImageInfo osImageTask = (LniImageInfo)arrlCliAvailableImages.get(i);
			if (osImageTask.isImageSelected() && osImageTask.getImageTypeId() == 1){			
				if(osTypeFound) {
					osIsIdentical = false;
					sCliErrorMsg = cliRB.getMessage("RDMCLI252E");
					RdmDebug.error("Define OS twice.");
					break;
				}
				else {
					osTypeFound = true;
					iOSType = osImageTask.getOsType(); 				 				
				}
			}			
		}
		RdmDebug.exit("cliCheckImagesArrayList()");
		return osIsIdentical;
	}
	
	private final void cliValidateImages( String keyName, String image ) {
		RdmDebug.entry("cliValidateImages()");
		boolean found = false;
		LniImageInfo lniImageInfo = null;
		
		// for OtherImage=templateDefault, select the non-OS images that the
		// template has selected
		if ( keyName.equalsIgnoreCase("OtherImage")
				&& image.equalsIgnoreCase("templateDefault")  
				) {
			// Runs only for action 35. Index j is used on both lists, so arrlAvailableImages and
			// arrlCliAvailableImages must hold the same images in the same order.
			if(taskAction == 35) {
				for(int j = 0; j < arrlAvailableImages.size(); j++) {
					LniImageInfo valueStorageObj = (LniImageInfo)arrlAvailableImages.get(j);
					if ( valueStorageObj.getImageTypeId() != 1 && valueStorageObj.isImageSelected() ) {
						LniImageInfo storedObj = (LniImageInfo)arrlCliAvailableImages.get(j); 
						storedObj.setImageSelected(true);
					}													
				}
			}
			RdmDebug.exit("cliValidateImages(templateDefault)");
			return;
		};

		// Otherwise the value must name an image in arrlCliAvailableImages, compared ignoring
		// case, and the first match is used. An unknown name fails with RDMCLI250E plus the name.
		for (int indy = 0; indy < arrlCliAvailableImages.size(); indy++) {
			lniImageInfo = (LniImageInfo)arrlCliAvailableImages.get(indy);
			if(lniImageInfo.getExternalName().equalsIgnoreCase(image)) {
				found = true;
				RdmDebug.debug("found matching image" + lniImageInfo.getExternalName());
				break;
			}		 
		}
		if(!found) {
			bCliSuccess = false;
			sCliErrorMsg = cliRB.getMessage("RDMCLI250E") + image;
			
			RdmDebug.error("No such image exists.");
			RdmDebug.exit("cliValidateImages(no such image)");
			return;
		}

		// add and remove only toggle the selection of the matched image and leave other images
		// alone.
		if (keyName.equalsIgnoreCase("OtherImage_add")) {
			lniImageInfo.setImageSelected(true);
		} else if (keyName.equalsIgnoreCase("OtherImage_remove")) {
			lniImageInfo.setImageSelected(false);
		}
		// the OS image must have the same OS type as the selected OS image
		if( keyName.equals( "OSImage" ) ) {

			// Needs selectedOSImageInfo, which only prepareSelectedImagesData sets. An image with
			// another OS type fails with LNICLI250E and stays unselected.
			if( lniImageInfo.getOsType() != getSelectedOSImageInfo().getOsType() ) {
				bCliSuccess = false;
				sCliErrorMsg = thisRB.getMessage( "LNICLI250E" );
				RdmDebug.error("The OS type is not the same as the copyFrom task.");
				RdmDebug.exit("cliValidateImages(different OSTYPE from the copyFrom task)");
				return;
			}
			// make sure only a single image of this type is selected
			cliImageSingleSelect( lniImageInfo.getImageTypeId() );
			// Selected after cliImageSingleSelect runs, so that call cannot clear this image's
			// flag afterwards.
			lniImageInfo.setImageSelected( true );
		}
		RdmDebug.exit("cliValidateImages(ok)");
	}


	/* (non-Javadoc)
	 * @see com.ibm.rdm.template.base.TaskDataManager#cliIsValidKey(java.lang.String)
	 * 
	 * Make sure that the passed in parameter name is valid for this Task.
	 * Only the OSImage key is accepted.
	 * 
	 * @param key - the key name for the param looked for.
	 * @return boolean - successful or not successful.
	 */
	protected boolean cliIsValidKey(String key) {
		
		// The superclass check runs first, and its answer is kept only for OSImage. Every other
		// key fails with LNICLI251E and sets the shared flag to false.
		boolean isValidKey = super.cliIsValidKey(key);

		if(!key.equals("OSImage")) {
			bCliSuccess = false;
			sCliErrorMsg = thisRB.getMessage("LNICLI251E");
			RdmDebug.error("The only supported LNI parameter keys are OSImage and TaskName.");
			return false;
		}
		
		if (!isValidKey){
			if ( key.indexOf("Mount") != -1
					|| key.indexOf("BusType") != -1
					|| key.indexOf("PartitionFS") != -1
					|| key.indexOf("PartitionSize") != -1
					|| key.indexOf("PartitionSizeUnit") != -1
			){ // Does key refer to a task disk partition
				isValidKey = true;
			}
		}
		return isValidKey;
	}

	
	/**
	 * Builds the partition configuration list from the disk partition info
	 * and returns it if the keyName matches.
	 * 
	 * @param keyName
	 * @return LniPartitionConfigurationList - the partition configuration, or null
	 */

	public LniPartitionConfigurationList cliGetPartitionConfigurationData( String keyName ) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("LniDataManager.cliGetPartitionConfigurationData(String), keyName = '"+keyName+'\'');
		LniDiskList lniDiskList = null;
		// Rebuilds lniPartitionConfigurationList from arrlDiskInfo the same way
		// prepareDataThatIsNotInTheHashTable does, with one bus and one disk per row. This happens
		// even when keyName does not match. With no rows, the old tree is kept and returned.
		if (arrlDiskInfo.size() > 0)
		{
			lniPartitionConfigurationList = new LniPartitionConfigurationList();
			lniPartitionConfigurationList.list = new Vector();
		}
		for (int i = 0; i < arrlDiskInfo.size(); i++) {
			TaskDiskPartitionInfo prtInfo = (TaskDiskPartitionInfo) arrlDiskInfo.get(i);

			String bustype = prtInfo.getBusType();
			String disk = prtInfo.getDiskNum();

			int partition = prtInfo.getPartitionNum();
			int type = prtInfo.getPartitionFS();
			String mountPoint = prtInfo.getMountPoint();
			int size = prtInfo.getPartitionSize();
			int sizeUnit = prtInfo.getPartitionSizeUnit();

			LniPartitionData lniPartitionData = new LniPartitionData();
			lniPartitionData.partition = Integer.toString(partition);
			lniPartitionData.type = type;
			lniPartitionData.mountPoint = mountPoint;
			lniPartitionData.size = size;
			// size unit 1 is MB, anything else is treated as a percentage
			lniPartitionData.unitMB = (sizeUnit == 1);
			lniDiskList = new LniDiskList();
			lniDiskList.name = disk;
			lniDiskList.vector = new Vector();
			lniDiskList.vector.addElement(lniPartitionData);

			LniBusList lniBusList = new LniBusList();
			lniBusList.name = bustype;
			lniBusList.vector = new Vector();
			lniBusList.vector.addElement(lniDiskList);

			lniPartitionConfigurationList.list.addElement(lniBusList);

		}
		Enumeration e = null;
		if (lniPartitionConfigurationList != null) {
			for (e = lniPartitionConfigurationList.list.elements(); e.hasMoreElements();) {
				LniBusList bus = (LniBusList) e.nextElement();
				for (Enumeration u = bus.vector.elements(); u.hasMoreElements();) {
					LniDiskList disk = (LniDiskList) u.nextElement();
					for (Enumeration d = disk.vector.elements(); d.hasMoreElements();) {
						LniPartitionData part = (LniPartitionData) d.nextElement();
					}
				}
			}
		}
		LniPartitionConfigurationList v = null;
		// Returns null for any keyName other than PartitionConfiguration.
		if (keyName.compareTo("PartitionConfiguration") == 0) {
			v = lniPartitionConfigurationList;
		}
		if (TWGRas.isTraceRDM) RdmDebug.exit("LniDataManager.cliGetPartitionConfigurationData(String), value returned = '"+v+'\'');
		return v;
	}


	/**************************************************************************************
	 * Method names: clearFields
	 * Description: This method will clear all the fields
	 **************************************************************************************/
	private final void clearFields() {
		// Resets every field declared in this class, so both constructors start from the same
		// state, with iOSType at 7300 and osImageId at 0.
		tm = null;
		selectedLanguages = null;
		selectedPackages = null;
		lniPartitionConfigurationList = null;
		linuxTaskLanguageParamName = null;
		linuxTaskLanguageParamDesc = null;
		linuxTaskLanguageParamVer = null;
		linuxTaskLanguageParmID = null;
		linuxTaskLanguageCol = null;
		linuxTaskPackageParamName = null;
		linuxTaskPackageParamDesc = null;
		linuxTaskPackageParamVer = null;
		linuxTaskPackageParmID = null;
		linuxTaskPackageCol = null;
		iOSType = 7300;
		osImageId = 0;
		selectedOSImageInfo = null;
	}


	/**************************************************************************************
	 * Description: This constructor is created to be called by Wizard/Notebook
	 **************************************************************************************/
	public LniDataManager(LniTemplateManager template_, boolean bFlagIn)
	{
		super(template_);
		// clearFields runs before tm and the instance flag are set, so it cannot wipe the values
		// this constructor assigns.
		clearFields();
		if (TWGRas.isTraceRDM) RdmDebug.entry("LniDataManager.LniDataManager(LniTemplateManager, boolean), tm_ = '"+template_+"', bFlagIn = '"+bFlagIn+'\'');
		tm = template_;
		this.bTaskInstance = bFlagIn;
		// Key under which the next user parameter id is kept. Both constructors set the same
		// value.
		sUserParamNextParmIdKey = "LniUserParamNextId";
		if (TWGRas.isTraceRDM) RdmDebug.exit("LniDataManager.LniDataManager(LniTemplateManager, boolean)");
	} // LniDataManager(LniTemplateManager, boolean)

	/**************************************************************************************
	 * This constructor is used by the CLI
	 **************************************************************************************/
	public LniDataManager() {
		// The CLI manager is always template-style, with bTaskInstance false and tm left null, and
		// it loads its NLS bundle here.
		clearFields();
		if (TWGRas.isTraceRDM) RdmDebug.entry("LniDataManager.LniDataManager(cli)");
		bTaskInstance = false;
		sUserParamNextParmIdKey = "LniUserParamNextId";
		// getBundle throws MissingResourceException when the bundle is absent, and the cast
		// requires the bundle to be an RDMResourceBundle.
		thisRB = (RDMResourceBundle) ResourceBundle.getBundle("com.ibm.rdm.template.lni.nls.LniNLS");
		if (TWGRas.isTraceRDM) RdmDebug.exit("LniDataManager.LniDataManager(cli)");
	} // LniDataManager()



} // class LniDataManager
