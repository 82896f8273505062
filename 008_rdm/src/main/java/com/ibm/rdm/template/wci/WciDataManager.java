/*
 * Keeps the data behind a task template that deploys one selected clone image: it reads images,
 * timezones and locales from database tables, and it keeps the chosen image's OS type, language
 * and sysprep type in shared fields. The GUI path calls prepareWciDataInfo to load everything,
 * then prepareTemplateDataForSaving and prepareSendingTaskDataToServer to pack the parameter,
 * image and NIC lists into the IPC data of a server command. The command-line path validates
 * key/value pairs with cliValidateTemplateKeyValue, checks the result with cliCanMakeTask, and
 * builds the IPC data in cliUpdateTaskData. Per-machine values go through cliApplySTCValue.
 */
package com.ibm.rdm.template.wci;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.ParamValidator;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.datacommon.OSLocaleInfo;
import com.ibm.rdm.template.datacommon.OSTimezoneInfo;
import com.ibm.rdm.template.datacommon.TaskImageInfo;
import com.ibm.rdm.template.datacommon.TaskIpcData;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ErrorMessage;
import com.ibm.rdm.template.wincommon.WinDataManager;
import com.tivoli.twg.libs.Command;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class WciDataManager extends WinDataManager implements WciTemplateConstants
{
    private int bNewTask;
    /**
     * Id of the image held in the selected-image record with parameter id 1601. It is set by
     * doWhenNewOSImageIsSelected, prepareSelectedImagesData and setWciDataFlags.
     */
    private int osImageId;
    /**
     * Starts at 1 from initFields and is then replaced by the sysprep type of the selected image's
     * donor row.
     */
    private int iSysprepType;
    /**
     * Full database record of the selected image. On the command-line path,
     * cliCheckImagesArrayList assigns the available-image entry directly instead of querying
     * again.
     */
    private WciImageInfo osImageInfo;
    /**
     * Set only by the two-argument constructor, so it stays null when the command-line constructor
     * is used.
     */
    private WciTemplateManager wciTemplate;
    /**
     * Written by setWciDataFlags from the selected image's OS type, and initialised to false by
     * initFields.
     */
    public boolean bInstallServer;

    /**
     * Reloads the OS type, language and sysprep type from the image's joined rdmImage/donorImage
     * row. getWciImageInfoFromDatabase asserts exactly one row, so the id must exist in both
     * tables.
     */
    public void doWhenNewOSImageIsSelected(int imageId)
    {
        osImageId   = imageId;
        osImageInfo = new WciImageInfo();
        osImageInfo = getWciImageInfoFromDatabase(osImageId);
        iOSType     = osImageInfo.getOsType();
        iOSLang     = osImageInfo.getOsLang();
        iSysprepType= osImageInfo.getSysprepType();
    }

    public int getOSType()
    {
        return iOSType;
    }

    public int getSysprepType()
    {
        return iSysprepType;
    }

    public int getOSImageId()
    {
        return osImageId;
    }

    /**
     * Tests only iOSType: types 2, 3, 5, 6 and 7 give true, and every other value gives false,
     * including the value held before any image is loaded. It does not read bInstallServer.
     */
    public boolean isInstallingServer()
    {
        if (( iOSType  == 2) ||
            ( iOSType  == 3) ||
            ( iOSType  == 5) ||
            ( iOSType  == 6) ||
            ( iOSType  == 7))
            return true;
        else
            return false;
    }

    /**
     * Returns the field's current reference; prepareLocaleData assigns a new list object, so a
     * caller still holding an older reference does not see a reload.
     */
    public ArrayList getLocaleArrayList()
    {
        return arrlLocale;
    }

    public ArrayList getTimezoneArrayList()
    {
        return arrlTimezone;
    }

    /**
     * Loads the timezone rows for OS type 1 (the query fixes the language to 1). When nothing
     * comes back it shows a modal error dialog and returns false.
     */
    public boolean prepareTimezoneData()
    {
        RdmDebug.debug("getTimezoneData");
        if (arrlTimezone == null) {
            arrlTimezone = new ArrayList();
        } else {
            arrlTimezone.clear();
        }
        arrlTimezone = getTimezoneByOSTypeFromDatabase(1);
        if (arrlTimezone.size() == 0) {
        JOptionPane.showMessageDialog(null,
                                    "Timezone db query failed",
                                    "db query failed",
                                    JOptionPane.ERROR_MESSAGE );
            return false;
        }
        return true;
    }

    /**
     * Loads every locale row. When nothing comes back it shows a modal error dialog and returns
     * false.
     */
    public boolean prepareLocaleData()
    {
        RdmDebug.debug("getLocaleData");
        if (arrlLocale == null) {
            arrlLocale = new ArrayList();
        }
        arrlLocale = getLocaleFromDatabase();
        if (arrlLocale.size() == 0) {
        JOptionPane.showMessageDialog(null,
                                    "Locale db query failed",
                                    "db query failed",
                                    JOptionPane.ERROR_MESSAGE );
            return false;
        }
        return true;
    }

    /**
     * Runs six loading steps in order and stops at the first one that returns false. The timezone,
     * locale and command-list results are not checked, so the method still returns true when those
     * lists are empty. setWciDataFlags runs last because it reads arrlSelectedImages, which
     * prepareSelectedImagesData fills.
     */
    public boolean prepareWciDataInfo()
    {
        if (prepareTemplateParamData() == false)
            return false;
        if (prepareTaskParamData() == false)
            return false;
        if (prepareTaskNicData() == false)
            return false;
        if (prepareSelectedImagesData() == false)
            return false;
        if (prepareAvailableImagesData() == false)
            return false;
        if (prepareImageTypesData() == false)
            return false;
        prepareTimezoneData();
        prepareLocaleData();
        prepareCommandListData();
        setWciDataFlags();
        return true;
    }

    /**
     * Takes the first selected-image record with parameter id 1601, reloads that image's details,
     * then sets bInstallServer: OS type 1 or 4 gives false, any other type (for example 2) gives
     * true. With no 1601 record, both the OS fields and the flag keep their earlier values.
     */
    private final void setWciDataFlags()
    {
        for (int i=0; i<arrlSelectedImages.size(); i++) {
            TaskImageInfo taskImage = (TaskImageInfo)arrlSelectedImages.get(i);
            if (taskImage.getParmId() == 1601) {
                osImageId = taskImage.getSelectedImageId();
                doWhenNewOSImageIsSelected(osImageId);
                if (( iOSType  == 1) ||
                    ( iOSType  == 4))
                    bInstallServer = false;
                else
                    bInstallServer = true;
                break;
            }
        }
    }

    /**
     * Reloads the stored image records for the current taskTemplateId and taskToid, and copies the
     * OS fields for each record with parameter id 1601. The loop does not stop at a match, so when
     * there are several such records the last one decides. Always returns true.
     */
    public boolean prepareSelectedImagesData()
    {
        arrlSelectedImages = new ArrayList();
        arrlSelectedImages = getAllTaskImageFromDatabase(taskTemplateId, taskToid);
        for (int i=0; i<arrlSelectedImages.size(); i++) {
            TaskImageInfo taskImage = (TaskImageInfo)arrlSelectedImages.get(i);
            if (taskImage.getParmId() == 1601) {
                osImageId = taskImage.getSelectedImageId();
                osImageInfo = new WciImageInfo();
                osImageInfo = getWciImageInfoFromDatabase(osImageId);
                iOSType     = osImageInfo.getOsType();
                iOSLang     = osImageInfo.getOsLang();
                iSysprepType= osImageInfo.getSysprepType();
            }
        }
        return true;
    }

    public void prepareTaskImageInfoForSaving()
    {
        prepareSelectedImagesForSaving();
    }

    /**
     * Rebuilds arrlSelectedImages from the selection flags in arrlAvailableImages, so earlier
     * entries are dropped. Image type 1 becomes parameter 1601 "CloneImage"; any other selected
     * type is still added, with parameter id 9999. For example, selected images of types 1 and 2
     * yield records 1601 and 9999.
     */
    public void prepareSelectedImagesForSaving()
    {
        arrlSelectedImages.clear();
        for (int i=0; i<arrlAvailableImages.size(); i++) {
            WciImageInfo imageInfo = (WciImageInfo)arrlAvailableImages.get(i);
            if (imageInfo.isImageSelected()) {
                int parmId;
                String parmName;
                TaskImageInfo taskImageInfo = new TaskImageInfo();
                switch (imageInfo.getImageTypeId()) {
                case 1:
                    parmId = 1601;
                    parmName = "CloneImage";
                    break;
                default:
                    RdmDebug.debug("unrecognized image type");
                    parmId = 9999;
                    parmName = "Invalid_Image_Param";
                    break;
                }
                taskImageInfo.setParmId(parmId);
                taskImageInfo.setParmName(parmName);
                taskImageInfo.setSelectedImageExternalName(imageInfo.getExternalName());
                taskImageInfo.setSelectedImageId(imageInfo.getImageId());
                taskImageInfo.setSelectedImageTypeId(imageInfo.getImageTypeId());
                arrlSelectedImages.add(taskImageInfo);
                
            } 
        }
    }

    /**
     * Prepares task parameters, then the parameters kept only for per-machine values, then the
     * image records. Always returns true.
     */
    public boolean prepareTemplateDataForSaving()
    {
        prepareTaskParamInfoForSaving();
        prepareStcOnlyTaskParamInfoForSaving();
        prepareTaskImageInfoForSaving();
        return true;
    }

    /**
     * Gets the base command from templateManager, then attaches the current parameter,
     * selected-image and NIC lists to the shared taskIpcData before storing it as the command
     * input. Running prepareTemplateDataForSaving first makes the image list match the current
     * selection.
     */
    public Command prepareSendingTaskDataToServer()
    {
        Command command = templateManager.prepareSendingTaskDataToServer();
        RdmDebug.debug("WciDataManager - arrlTaskParamInfo count is "+String.valueOf(arrlTaskParamInfo.size()));
        RdmDebug.debug("WciDataManager - arrlSelectedImages count is "+String.valueOf(arrlSelectedImages.size()));
        taskIpcData.setTaskParamArrayList(arrlTaskParamInfo);
        taskIpcData.setTaskImageArrayList(arrlSelectedImages);
        RdmDebug.debug("WciDataManager - arrlNicInfo count is "+String.valueOf(arrlNicInfo.size()));
        taskIpcData.setNicInfoArrayList(arrlNicInfo);
        templateManager.setCommandInputParameter(command, taskIpcData);
        return command;
    }

    /**
     * The templateId argument is not used; the query always asks for template 13 with image type
     * 1.
     */
    public ArrayList getRdmImageTypeFromDatabase(int templateId)
    {
        return getWciRdmImageTypeFromDatabase();
    }

    private final ArrayList getWciRdmImageTypeFromDatabase()
    {
        String sql =
            "SELECT rdmImageType.* "+
            "FROM rdmImageType "+
            "WHERE (templateId = 13 and imageTypeId = 1)";
        return queryDb(sql, "com.ibm.rdm.template.datacommon.RdmImageTypeInfo");
    }

    /**
     * The templateId argument is not used; this delegates to the fixed-template query.
     */
    public ArrayList getRdmImagesFromDatabase(int templateId)
    {
        return getRdmImagesFromDatabase();
    }

    /**
     * Joins each image to its donorImage row by id, so every result carries OS type, language,
     * machine type and sysprep type. Images with no donor row are left out. Rows are ordered by
     * external name and built as WciImageInfo objects through queryDb.
     */
    public ArrayList getRdmImagesFromDatabase()
    {
        String sql =
            "SELECT  rdmimage.id, "+
            "rdmimage.externalName, "+
            "rdmimage.internalName, "+
            "rdmimage.description, "+
            "rdmimage.templateId, "+
            "rdmimage.imageTypeId, "+
            " "+
            "rdmimage.dateCreated, "+
            "rdmimage.dateLastUse, "+
            "rdmimage.executableName, "+
            "rdmimage.executableParms, "+
            "rdmimage.sizeInMegs, "+
            " donorImage.osType, "+
            " donorImage.osLang, "+
            " donorImage.machineType, "+
            " donorImage.SysprepType "+
            "FROM rdmImage, donorImage "+
            "WHERE (rdmImage.templateId = 13 and rdmImage.id = donorImage.rdmImageId "+
            " and rdmImage.imageTypeId = 1) "+
            "ORDER BY rdmImage.externalName";
        return queryDb(sql, "com.ibm.rdm.template.wci.WciImageInfo");
    }

    /**
     * Puts the id in place of %1 (for example, 42 gives "rdmImage.id = 42"), queries the joined
     * row, asserts exactly one result and returns the first.
     */
    public WciImageInfo getWciImageInfoFromDatabase(int thisImageId)
    {
        String sql =
            "SELECT  rdmimage.id, "+
            "rdmimage.externalName, "+
            "rdmimage.internalName, "+
            "rdmimage.description, "+
            "rdmimage.templateId, "+
            "rdmimage.imageTypeId, "+
            " "+
            "rdmimage.dateCreated, "+
            "rdmimage.dateLastUse, "+
            "rdmimage.executableName, "+
            "rdmimage.executableParms, "+
            "rdmimage.sizeInMegs, "+
            "donorImage.osType, "+
            "donorImage.osLang, "+
            "donorImage.machineType, "+
            "donorImage.SysprepType "+
            "FROM rdmImage, donorImage "+
            "WHERE (rdmImage.id = %1 and rdmImage.id = donorImage.rdmImageId)";
        sql = sqlStatementSubstitution(sql, "%1", String.valueOf(thisImageId));
        ArrayList tempArrl =  queryDb(sql, "com.ibm.rdm.template.wci.WciImageInfo");
        boolean check = false;
        if (tempArrl.size() == 1)
            check = true;
        Assert.assertTrue("in getWciImageInfoFromDatabase", check);
        return (WciImageInfo)tempArrl.get(0);
    }

    /**
     * Puts osType in place of %1 and a fixed language of 1 in place of %2; for example, osType 1
     * gives "osType = 1 and osLang = 1". Rows come back in displaySequence order, and the
     * assertion expects more than one row.
     */
    public ArrayList getTimezoneByOSTypeFromDatabase(int osType)
    {
        String sql =
            "SELECT  timezoneIndex, "+
            " displayString "+
            "FROM OSTimezone "+
            "WHERE (osType = %1 and osLang = %2) "+
            "ORDER BY displaySequence";
        sql = sqlStatementSubstitution(sql, "%1", String.valueOf(osType));
        sql = sqlStatementSubstitution(sql, "%2", String.valueOf(1));
        ArrayList tempArrl =  queryDb(sql, "com.ibm.rdm.template.datacommon.OSTimezoneInfo");
        boolean check = false;
        if (tempArrl.size() > 1)
            check = true;
        Assert.assertTrue("in getTimezoneByOSTypeFromDatabase", check);
        return tempArrl;
    }

    /**
     * Reads every OSLocale row across all OS types and languages, ordered by displaySequence, and
     * asserts that more than one row came back.
     */
    public ArrayList getLocaleFromDatabase()
    {
        String sql =
            "SELECT  osType, "+
            " osLang, "+
            " displaySequence, "+
            " localeLangId, "+
            " localeLangGroup, "+
            " displayString, "+
            " keyboardCombo "+
            "FROM OSLocale "+
            "ORDER BY displaySequence";
        sql = sqlStatementSubstitution(sql, "%1", String.valueOf(1));
        sql = sqlStatementSubstitution(sql, "%2", String.valueOf(1));
        ArrayList tempArrl =  queryDb(sql, "com.ibm.rdm.template.datacommon.OSLocaleInfo");
        boolean check = false;
        if (tempArrl.size() > 1)
            check = true;
        Assert.assertTrue("in getLocaleFromDatabase", check);
        return tempArrl;
    }
    
    /**
     * Passes true as the copy flag to cliCopyFromTemplate unless taskAction is 35. Image and NIC
     * values are copied only after prepareWciDataInfo succeeds.
     */
    public boolean cliPrepareDataInfo()
    {
        RdmDebug.entryExit("WciDataManager.cliPrepareDataInfo()");
        boolean bCopyFromTemplateParams = false;
        if (taskAction != 35)
            bCopyFromTemplateParams = true;
        if (prepareWciDataInfo()) {
            cliCopyFromTemplate("Images", bCopyFromTemplateParams);
            cliCopyFromTemplate("Nic", bCopyFromTemplateParams);
            RdmDebug.exit("WciDataManager.cliPrepareDataInfo(OK)");
            return true;
        }
        RdmDebug.exit("WciDataManager.cliPrepareDataInfo(Failed)");
        return false;
    }

    // -----------------------------------------------------------------------
    //
    // Method:      cliApplyStructuredSTCValue
    //
    // Inputs:      ClientMachine machine, int parmId, String key, String value
    //
    // Returns:     true; an unknown key is reported through the machine's
    //              error list
    //
    // Description: Store a structured parameter value on the client machine
    //
    // -----------------------------------------------------------------------
    public boolean cliApplyStructuredSTCValue(ClientMachine machine,
                                              int parmId,
                                              String key,
                                              String value) {
        Integer int_key = null;
           
        // Keys are matched by substring, so suffixed keys such as "ComputerIP_Nic1" or
        // "SubnetMask_2" match. Whichever branch is taken, the value is stored unchanged under
        // parmId and the method returns true.
        if ( (key.indexOf("ComputerIP") != -1) ||
             (key.indexOf("DNSPreferredIP") != -1) ||
             (key.indexOf("DNSAlternateIP") != -1) ||
             (key.indexOf("WINSPrimaryIP") != -1) ||
             (key.indexOf("WINSSecondaryIP") != -1) ||
             (key.indexOf("DefaultGateway") != -1) ||
             (key.indexOf("SubnetMask") != -1) ||
             (key.indexOf("DNSDomainName") != -1) )
          {
            if (key.indexOf("SubnetMask") != -1)
            {
                machine.putParameter(parmId, value);
                return true;
            }
            else
            if (key.indexOf("DNSDomainName") != -1)
            {
                machine.putParameter(parmId, value);
                return true;
            }
            else
            {
                machine.putParameter(parmId, value);
                return true;
            }
          } // STC parameter
          else {
              // An unmatched key adds an RDMCLI222E error naming the key, yet the method still
              // returns true.
              machine.addErrorObject(new ErrorMessage("", cliRB.getMessage("RDMCLI222E")+key+'\n'));
              return true;
          }
    } // cliApplyStructuredSTCValue
    
    // -----------------------------------------------------------------------
    //
    // Method:      cliApplySTCValue
    //
    // Description: Validate a per-machine value and store it on the client
    //              machine; ids from 3000000 up are structured values
    //
    // -----------------------------------------------------------------------
    public boolean cliApplySTCValue(ClientMachine machine,
                                     int parmId,
                                     String key,
                                     String value) {
        // Stays false unless a branch with validation accepts the value; it is the return value
        // for those branches.
        boolean bFound = false;
        
        // Ids of 3000000 and above are handled by key name in cliApplyStructuredSTCValue, whatever
        // their exact id.
        if (parmId >= 3000000) {
            return cliApplyStructuredSTCValue(machine, parmId, key, value);
        }
        else  // for unstructured data     
	if (parmId == 1001) {
            // Ids 1001, 1002, 1006, 1007, 1009, 1011 and 1012 are stored exactly as given, with no
            // validation.
            machine.putParameter(1001, value);
            return true;
	}
	else
	if (parmId == 1002) {
            machine.putParameter(1002, value);
            return true;
	}
	else             
	if (parmId == 1006) {
            machine.putParameter(1006, value);
            return true;
	}
	else           
	if (parmId == 1007) {
            machine.putParameter(1007, value);
            return true;
	}
	else           
	if (parmId == 1009) {
            machine.putParameter(1009, value);
            return true;
	}
	else           
	if (parmId == 1011) {
            machine.putParameter(1011, value);
            return true;
	}
	else           
	if (parmId == 1012) {
            machine.putParameter(1012, value);
            return true;
	}
	else           
	if (parmId == 1013) {
	  // The account name must pass ParamValidator. On failure an error is added to the machine and
	  // false is returned without storing anything.
	  if (ParamValidator.verifyMSAccountUserName(value)) {
              machine.putParameter(1013, value);
              bFound = true;
	  }
	  if (!bFound) {
	    machine.addErrorObject(new ErrorMessage("", cliRB.getMessage("RDM_validateError_msAccountName")+'\n'));
	  }
	  return bFound;
	}
	else           
	if (parmId == 1014) {
	  // Same pattern as the account name, using the password check and its own error message.
	  if (ParamValidator.verifyMSAccountPassword(value)) {
              machine.putParameter(1014, value);
              bFound = true;
	  }
	  if (!bFound) {
	    machine.addErrorObject(new ErrorMessage("", cliRB.getMessage("RDM_validateError_msAccountPassword")+'\n'));
	  }
	  return bFound;
	}
	else             
	if (parmId == 1022) {
	  // The license count is checked by ParamValidator; the failure text comes from thisRB, the
	  // template bundle, not cliRB.
	  if (ParamValidator.verifyMsServerLicenseCount(value)) {
              machine.putParameter(1022, value);
              bFound = true;
	  }
	  if (!bFound) {
	    machine.addErrorObject(new ErrorMessage("", thisRB.getMessage("RDM_validateError_serverLicenseCount")+'\n'));
	  }
	  return bFound;
	}
	else             
	if (parmId == 1003) {
          // The value is an index into the timezone list, not a timezone code; for example 0
          // selects the first row in display order, whose timezoneIndex is stored. A non-numeric
          // value is reported as an error.
          int timezone = parseListIndex(value);
	  // Loads the list on first use when prepareWciDataInfo has not run, using OS type 1 as
	  // prepareTimezoneData does.
	  if (arrlTimezone == null) { arrlTimezone = getTimezoneByOSTypeFromDatabase(1); }
          // Only indexes inside the list are accepted; with 40 rows, 0 to 39 pass, and 40 or any
          // negative value falls through to the error.
          if ( (timezone >= 0) && (timezone < arrlTimezone.size()) ) {
            OSTimezoneInfo myTimezone = (OSTimezoneInfo)arrlTimezone.get(timezone);
            machine.putParameter(1003, String.valueOf(myTimezone.getTimezoneIndex()));
            bFound = true;
	  }
	  if (!bFound) {
	    machine.addErrorObject(new ErrorMessage("", thisRB.getMessage("RDM_validateError_timezoneNotFound")+'\n'));
	  }
	  return bFound;
	}
	else             
	if (parmId == 1004) {
          // The value is an index into the locale list; the chosen row supplies both the language
          // id for 1004 and the language group for 1005. A non-numeric value is reported as an
          // error.
          int locale = parseListIndex(value);
	  // Loads the full locale list on first use when prepareLocaleData has not run.
	  if (arrlLocale == null) { arrlLocale = getLocaleFromDatabase(); }
          if ( (locale >= 0) && (locale < arrlLocale.size()) ) {
            OSLocaleInfo myLocale = (OSLocaleInfo)arrlLocale.get(locale);
            // One row supplies two parameters: its language id is stored under 1004 and its
            // language group under 1005.
            machine.putParameter(1004, myLocale.getLocaleLangId());
            machine.putParameter(1005, myLocale.getLocaleLangGroup());
            bFound = true;
	  }
	  if (!bFound) {
	    machine.addErrorObject(new ErrorMessage("", thisRB.getMessage("RDM_validateError_localeNotFound")+'\n'));
	  }
	  return bFound;
	}
	else             
	if ((parmId >= 1000000) && (parmId < 2000000)) { 
            machine.putParameter(parmId, value);
            return true;
	}
	else {
            // An unrecognised id adds an RDMCLI222E error naming the key; bFound is still false,
            // so false is returned.
            machine.addErrorObject(new ErrorMessage("", cliRB.getMessage("RDMCLI222E")+key+'\n'));
	}
        return bFound;
    } // cliApplySTCValue

    /**
     * Swaps in the NIC and available-image lists built from the command line, runs the saving
     * preparation so that selected images are rebuilt from those choices, then attaches the
     * parameter, image and NIC lists to a fresh IPC object. The result stays null only when
     * preparation reports failure.
     */
    public TaskIpcData cliUpdateTaskData()
    {
        RdmDebug.entry("WniDataManager.cliUpdateTaskData()");
        boolean bSuccess = true;
        TaskIpcData myTaskIpcData = null;
        // The task id is refreshed from the general info before saving, so the IPC data refers to
        // the current task.
        taskToid = getTaskGeneralInfo().getToid();
        RdmDebug.debug("toid="+taskToid);
        arrlNicInfo.clear();
        arrlAvailableImages.clear();
        arrlNicInfo = arrlCliTaskNic;
        arrlAvailableImages = arrlCliAvailableImages;
        if (prepareTemplateDataForSaving() == false)
            bSuccess = false;
        if (bSuccess)
            myTaskIpcData = prepareIpcDataObject();
        
        if (bSuccess) {
            myTaskIpcData.setTaskParamArrayList(arrlTaskParamInfo);
            myTaskIpcData.setTaskImageArrayList(arrlSelectedImages);
            RdmDebug.debug("WniDataManager - arrlNicInfo count is "+String.valueOf(arrlNicInfo.size()));
            myTaskIpcData.setNicInfoArrayList(arrlNicInfo);
        }
        RdmDebug.exit("WniDataManager.cliUpdateTaskData()");
        return myTaskIpcData;
    }

    public boolean cliValidateTemplateKeyValue(String key, String value)
    {
        RdmDebug.entry("WciDataManager.cliValidateKeyValue()");
        // Reset for each key; the validation helpers clear it on failure, and the final value is
        // returned.
        bCliSuccess = true;
        RdmDebug.debug("Key and value is :"+key+"="+value);
        // NIC settings are validated against the NIC named after the first underscore
        if ( (key.indexOf("ConfigureNic_") != -1) ||
             (key.indexOf("DHCP") != -1) ||
             (key.indexOf("DNS") != -1) ||
             (key.indexOf("WINS") != -1) ||
             (key.indexOf("SubnetMask") != -1) ||
             (key.indexOf("DefaultGateway") != -1) ||
             (key.indexOf("IpStart") != -1) ||
             (key.indexOf("IpEnd") != -1) ||
             (key.indexOf("DNSPreferredIP") != -1) ||
             (key.indexOf("DNSAlternateIP") != -1) ||
             (key.indexOf("DNSDomainName") != -1) ||
             (key.indexOf("WINSPrimaryIP") != -1) ||
             (key.indexOf("WINSSecondaryIP") != -1) ) {
            // Takes the text after the first underscore as the NIC name; "DNSPreferredIP_Nic2"
            // gives "Nic2". A key with no underscore gives index -1 + 1 = 0, so the whole key is
            // passed as the name.
            String nic = key.substring(key.indexOf("_")+1);
            cliValidateNIC(nic, key, value);
        } else if (key.equals("CDKey")) {
            cliValidatePersonal(key, value);
        } else if (key.equals("UserName")) {
            cliValidatePersonal(key, value);
        } else if (key.equals("CompanyName")) {
            cliValidatePersonal(key, value);
        } else if (key.equals("LocalAccount")) {
            cliValidatePersonal(key, value);
        } else if (key.equals("CloneImage")) {
            cliValidateImages(key, value);
        } else if (key.equals("LicenseType")) {
            cliValidateServer(key, value);
        } else if (key.equals("LicenseCount")) {
            cliValidateServer(key, value);
        } else if (key.equals("WorkgroupName")) {
            cliValidateNetEnvironment(key, value);
        } else if (key.equals("DomainName")) {
            cliValidateNetEnvironment(key, value);
        } else if (key.equals("DomainAdminUser")) {
            cliValidateNetEnvironment(key, value);
        } else if (key.equals("DomainAdminPassword")) {
            cliValidateNetEnvironment(key, value);
        } else if (key.equals("Timezone")) {
            cliValidateRegional(key, value);
        } else if (key.equals("LocaleLanguage")) {
            cliValidateRegional(key, value);
        } else if (key.equals("NWIPX")) {
            // Stores the result of ParamValidator.verifyBoolean, not the raw text.
            setParameterValue(key, ParamValidator.verifyBoolean(value));
        } else if (key.equals("NETBEUI")) {
            // When the OS type is 4, NETBEUI is forced to 1 whatever value was given.
            if (iOSType == 4) {
                setParameterValue("NETBEUI", 1);
            } else {
                setParameterValue(key, ParamValidator.verifyBoolean(value));
            }
        } else {
            // Keys not listed above are stored as given, with no validation.
            setParameterValue(key, value);
        }
        RdmDebug.exit("WniDataManager.cliValidateKeyValue()");
        return bCliSuccess;
    }

    /**
     * Makes two passes over the command-line image list. The first requires at least one selected
     * image of type 1; when there is none and taskAction is 35, the template's images are copied
     * instead, provided arrlSelectedImages is not empty. The second pass rejects a second selected
     * type-1 image with RDMCLI252E, and for the first one records its OS type and language and
     * lines up the license, regional and service-pack settings with it.
     */
    public boolean cliCheckImagesArrayList()
    {
        RdmDebug.entry("cliCheckImagesArrayList()");
        boolean bSuccess = true;
        boolean bImageExist = false;
        boolean bOSAlreadyExist = false;
        WciImageInfo imageInfo;
        for (int i=0; i<arrlCliAvailableImages.size(); i++)
        {
            imageInfo = (WciImageInfo)arrlCliAvailableImages.get(i);
            if ((imageInfo.isImageSelected() == true) &&
                (imageInfo.getImageTypeId() == 1))
            {
                bImageExist = true;
                break;
            }
        }
        // Without a selected OS image, any action other than 35 fails at once with RDMCLI251E.
        if (!bImageExist && (taskAction != 35))
        {
            bSuccess = false;
            sCliErrorMsg = cliRB.getMessage("RDMCLI251E");
            RdmDebug.error("No image to deploy.");
            return bSuccess;
        }
        else if (!bImageExist && (taskAction == 35))
        {
            if (arrlSelectedImages.isEmpty()) {
                bSuccess = false;
                sCliErrorMsg = cliRB.getMessage("RDMCLI251E");
                RdmDebug.error("Need to select OSImage.");
                return bSuccess;
            } else {
                cliCopyFromTemplate("images", true);
            }
        }
        for (int i=0; i<arrlCliAvailableImages.size(); i++)
        {
            imageInfo = (WciImageInfo)arrlCliAvailableImages.get(i);
            if ((imageInfo.isImageSelected() == true) &&
                (imageInfo.getImageTypeId() == 1))
            {
                // A second selected OS image stops the loop; the first image's OS data stays in
                // the fields.
                if (bOSAlreadyExist) {// error
                    bSuccess = false;
                    sCliErrorMsg = cliRB.getMessage("RDMCLI252E");
                    RdmDebug.error("Define OS twice.");
                    break;
                }
                bOSAlreadyExist = true;
                // Only the OS type and language are taken from the image here; osImageId and
                // iSysprepType keep their earlier values.
                osImageInfo = imageInfo;
                iOSType = imageInfo.getOsType();
                iOSLang = imageInfo.getOsLang();
                cliMatchOSandServerLicense(iOSType);
                cliMatchOSandRegional(iOSLang);
                cliMatchOSandSp(iOSType);
            }
        }
        RdmDebug.exit("cliCheckImagesArrayList()");
        return bSuccess;
    }

    /**
     * Finds the first image whose external name matches the value, ignoring case, so "win2k"
     * matches "Win2K". With no match, bCliSuccess is cleared and the RDMCLI250E message is
     * followed by the value.
     */
    private final void cliValidateImages(String key, String value)
    {
        RdmDebug.entry("cliValidateImages()");
        boolean bImageExist = false;
  	WciImageInfo imageInfo = null;
        for (int i=0; i<arrlCliAvailableImages.size(); i++)
        {
            imageInfo = (WciImageInfo)arrlCliAvailableImages.get(i);
            if (imageInfo.getExternalName().equalsIgnoreCase(value))
        	{
        	    bImageExist = true;
        	    RdmDebug.debug("found matching image"+imageInfo.getExternalName());
	    	    break;
        	}
        }	
        if (!bImageExist)
        {
            bCliSuccess = false;
            sCliErrorMsg = cliRB.getMessage("RDMCLI250E") + value;
            RdmDebug.error("No such image exists.");
            RdmDebug.exit("cliValidateImages(no such image)");
            return;
        }

        // For CloneImage, cliImageSingleSelect receives the matched image's type id before that
        // image is flagged as selected; cliCheckImagesArrayList later reads the flags.
        if (key.equals("CloneImage"))
        {
            cliImageSingleSelect(imageInfo.getImageTypeId());
            imageInfo.setImageSelected(true);
        }

        RdmDebug.exit("cliValidateImages(ok)");
    }
    
    /**
     * Action 20 returns true at once, without any checks. Otherwise the NIC, image and task-value
     * checks run in that order. The image check sets iOSLang, and setDefaultLangDisplayString
     * reads it, so the default locale must come after that check. The result also reflects
     * failures recorded by earlier validation through bCliSuccess.
     */
    public boolean cliCanMakeTask()
    {
        RdmDebug.entry("WciDataManager.cliCanMakeTask()");
        if (taskAction == 20)
            return true;        
        if (!cliCheckNicArrayList())
            return false;
        if (!cliCheckImagesArrayList())
            return false;
        if (!cliCheckTaskValueExist())
            return false;
        setDefaultLangDisplayString(iOSLang);
        // The default locale and language group are stored only when the user gave no
        // LocaleLanguage.
        if (!cliIsTaskValueExist("LocaleLanguage"))
        {
            setParameterValue("LocaleLanguage", sDefaultLocale);
            setParameterValue("LocaleLanguageGroup", sDefaultLangGroup);
        }
        RdmDebug.exit("WciDataManager.cliCanMakeTask()");
        return bCliSuccess;
    }

    /** CONSTRUCTORS *********************************************************
     *  Params:     
     *              <WciTemplateManager> templateManager pointer to manager class
     *              <boolean> bTaskInstance flag for GUI based or CLI based use
     *
     ******************************************************************************/
    private final void initFields() {
        // Defaults shared by both constructors: sysprep type 1 and no server install until an
        // image is loaded.
        iSysprepType = 1;
        bInstallServer = false;
    }

    /**
     * GUI constructor: hands the manager to the superclass and keeps a typed reference. It takes
     * bTaskInstance from the caller and sets the user-parameter id key.
     */
    public WciDataManager(WciTemplateManager wciTemplateManager, boolean bTaskInstance)
    {
        super(wciTemplateManager);
        initFields();

        wciTemplate = wciTemplateManager;
        this.bTaskInstance = bTaskInstance;
        sUserParamNextParmIdKey = "WciUserParamNextId";
    }

    /**
     * Command-line constructor: it has no template manager and sets bTaskInstance to false. It
     * loads the template's message bundle, which cliApplySTCValue uses for several validation
     * errors.
     */
    public WciDataManager()
    {
        initFields();
        RdmDebug.entry("WciDataManager.WciDataManager(cli)");
        bTaskInstance = false;
        sUserParamNextParmIdKey = "WciUserParamNextId";
        // Load this template's message bundle.
        thisRB = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.wci.nls.WciNLS");
        RdmDebug.exit("WciDataManager.WciDataManager(cli)");
    }
}
