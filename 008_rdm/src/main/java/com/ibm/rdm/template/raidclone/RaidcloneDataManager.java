package com.ibm.rdm.template.raidclone;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.TaskDataManager;
import com.ibm.rdm.template.datacommon.RdmImageInfo;
import com.ibm.rdm.template.datacommon.TaskImageInfo;
import com.ibm.rdm.template.datacommon.TaskParamInfo;
import com.ibm.rdm.template.datacommon.TemplateParamInfo;
import com.tivoli.twg.libs.Command;

/**
 * Implements the data related methods for raidclone
 */
public class RaidcloneDataManager extends TaskDataManager
        implements RaidcloneTemplateConstants
{
    /**
     * Instance of image type
     */
    int imageType;
    
    /**
     * Template manager class instance
     */
    private RaidcloneTemplateManager tm;
    
/* *****************************************************************************
 * Method: prepareRaidcloneDataInfo 
 *    - retrieves the information from the db for a raidclone task
 *    - returns TRUE if success, FALSE if failure
 * ****************************************************************************/
public boolean prepareRaidcloneDataInfo()
{
    RdmDebug.entry("RaidcloneDataManager.prepareRaidcloneDataInfo()");
    
    // Each step runs only if the one before it succeeded, so a failure stops the rest from
    // loading; the numbered exit traces show which step failed.
    if (!prepareTemplateParamData())
    {

        RdmDebug.exit("RaidcloneDataManager.prepareRaidcloneDataInfo()1");
        return false;
    }

    if (!prepareTaskParamData())
    {

        RdmDebug.exit("RaidcloneDataManager.prepareRaidcloneDataInfo()2");
        return false;
    }

    if (!prepareSelectedImagesData())
    {
        RdmDebug.exit("RaidcloneDataManager.prepareRaidcloneDataInfo()3");
        return false;
    }
    
    if (!prepareAvailableImagesData())
    {
        RdmDebug.exit("RaidcloneDataManager.prepareRaidcloneDataInfo()4");
        return false;
    }
    
    if (!prepareImageTypesData()) {
        RdmDebug.exit("RaidcloneDataManager.prepareRaidcloneDataInfo()5");
        return false;        
    }
    
    RdmDebug.exit("RaidcloneDataManager.prepareRaidcloneDataInfo()6");
    return true;
}    // prepareRaidcloneDataInfo()

/* *****************************************************************************
 * Method: prepareTemplateDataForSaving
 *    - prepares the raidclone template data for being save to the db
 * ****************************************************************************/
public boolean prepareTemplateDataForSaving()
{
    RdmDebug.entry("RaidcloneDataManager.prepareTemplateDataForSaving()");

    // Images are rebuilt before the task parameters because prepareTaskParamInfoForSaving only
    // adds the file parameters when arrlSelectedImages is non-empty.
    prepareTaskImageInfoForSaving();
    prepareTaskParamInfoForSaving();
    prepareStcOnlyTaskParamInfoForSaving();

    RdmDebug.exit("RaidcloneDataManager.prepareTemplateDataForSaving()");
    return true;
}    // prepareTemplateDataForSaving()


/* *****************************************************************************
 * Method: prepareTaskImageInfoForSaving
 *    - prepares the task image data for being save to the db
 * ****************************************************************************/
public void prepareTaskImageInfoForSaving()
{
    RdmDebug.entry("RaidcloneDataManager.prepareTaskImageInfoForSaving()");
    int n;
    TaskImageInfo selected;
    RdmImageInfo available;
    // rebuild the selected images from the available images marked as selected
    arrlSelectedImages.clear();
    
    // Every available image marked selected becomes a TaskImageInfo under parameter 1002 in column
    // 3, the same id and column as the file name task parameter.
    for ( n=0; n<arrlAvailableImages.size(); n++)
    {
        available = (RdmImageInfo) arrlAvailableImages.get(n);
        if (available.isImageSelected())
        {
            selected = new TaskImageInfo();
            
            selected.setParmId(1002);
            selected.setParmName(tm.nlsBundle.getMessage("RAIDCLONE_File_Name_Param_Name"));
            selected.setSelectedImageExternalName(available.getExternalName());
            selected.setSelectedImageId(available.getImageId());
            selected.setSelectedImageTypeId(available.getImageTypeId());
            selected.setTaskColumnNumber(3);
            arrlSelectedImages.add(selected);
        }
    }    
    
    RdmDebug.exit("RaidcloneDataManager.prepareTaskImageInfoForSaving()");
}    // prepareTaskImageInfoForSaving()

/* *****************************************************************************
 * Method: prepareTaskParamInfoForSaving
 *    - prepares the task param data for being save to the db
 * ****************************************************************************/
public void prepareTaskParamInfoForSaving()
{
    RdmDebug.entry("RaidcloneDataManager.prepareTaskParamInfoForSaving()");

    int n;
    TemplateParamInfo taskParamInfo;
    
    // The list is cleared first, so repeated saves never append the same parameters twice.
    arrlTaskParamInfo.clear();
    RdmImageInfo selected=null;
    // This check relies on prepareTaskImageInfoForSaving having just filled arrlSelectedImages
    // from the same selection flags, so the loop below always finds a selected image.
    if (arrlSelectedImages.size()!=0) //presence of selected file implies file type
    {
        // The loop stops at the first selected image; when several are selected, only that one's
        // internal name is stored as the file name.
        for(n = 0; n<arrlAvailableImages.size(); n++){
            selected = (RdmImageInfo) arrlAvailableImages.get(n);
            if (selected.isImageSelected()){
              //we only want the first selected
              break;
            }
        }
        TaskParamInfo tpi = new TaskParamInfo();
        tpi.setParmName(tm.nlsBundle.getMessage("RAIDCLONE_File_Type_Param_Name"));
        // Parameter 1001, the file type, is saved with an empty value and column 2.
        tpi.setParmId(1001);
        tpi.setTaskValue("");
        tpi.setTaskColumnNumber(2);
        tpi.setReadOnly(1);
        tpi.setSendToClient(1);
        arrlTaskParamInfo.add(tpi);

        TaskParamInfo tpi1 = new TaskParamInfo();
        tpi1.setParmName(tm.nlsBundle.getMessage("RAIDCLONE_File_Name_Param_Name"));
        tpi1.setParmId(1002);
        // Column 3 holds the internal name here, while the selected image record keeps the
        // external name for display.
        tpi1.setTaskValue(selected.getInternalName());
        tpi1.setTaskColumnNumber(3);
        tpi1.setReadOnly(1);
        tpi1.setSendToClient(1);
        arrlTaskParamInfo.add(tpi1);
    
        TaskParamInfo tpi2 = new TaskParamInfo();
        tpi2.setParmName(tm.nlsBundle.getMessage("RAIDCLONE_Controller_Param_Name"));
        tpi2.setParmId(1003);
        
        tpi2.setTaskValue(tm.nlsBundle.getMessage("RAIDCLONE_Per_Command_File"));
        tpi2.setTaskColumnNumber(4);
        tpi2.setReadOnly(0);
        tpi2.setSendToClient(0);
        arrlTaskParamInfo.add(tpi2);
    
        TaskParamInfo tpi3 = new TaskParamInfo();
        tpi3.setParmName(tm.nlsBundle.getMessage("RAIDCLONE_RelativeController_Param_Name"));
        tpi3.setParmId(1004);
        
        tpi3.setTaskValue(tm.nlsBundle.getMessage("RAIDCLONE_Per_Command_File"));
        // Column -1 keeps this parameter out of the visible columns, yet it is still sent to the
        // client.
        tpi3.setTaskColumnNumber(-1);
        tpi3.setReadOnly(0);
        tpi3.setSendToClient(1);
        arrlTaskParamInfo.add(tpi3);
    }
    // Add the user parameters
    
    for( n=0; n<arrlTemplateUserParamInfo.size(); n++)
    {
        taskParamInfo = (TemplateParamInfo) arrlTemplateUserParamInfo.get(n);
        if (taskParamInfo.isParamSelected())
        {
            TaskParamInfo tpi = new TaskParamInfo();
            tpi.setParmName(taskParamInfo.getParmName());
            tpi.setParmId(taskParamInfo.getParmId());
            tpi.setTaskValue(taskParamInfo.getTaskValue());    
            tpi.setTaskColumnNumber(taskParamInfo.getColumnNumber());
            tpi.setReadOnly(taskParamInfo.getReadOnly());
            tpi.setSendToClient(taskParamInfo.getSendToClient());
            arrlTaskParamInfo.add(tpi);
        }
    }
    RdmDebug.exit("RaidcloneDataManager.prepareTaskParamInfoForSaving()2");
}    // prepareTaskParamInfoForSaving()

/* *****************************************************************************
 * Method: prepareSendingTaskDataToServer
 *   - called after the task data is saved to the db for task instances
 *   
 *   Returns the command to be sent to the server and executed there.
 *   The command contains the information to be passed to the 'doTemplateCommandWork' method
 *   on the server.
 * ****************************************************************************/
public Command prepareSendingTaskDataToServer()
{
    RdmDebug.entry("RaidcloneDataManager.prepareSendingTaskDataToServer()");

    Command raidcloneCommand = tm.prepareSendingTaskDataToServer();

    // Both lists must be filled by prepareTemplateDataForSaving before this is called, or stale or
    // empty data is sent.
    taskIpcData.setTaskParamArrayList(arrlTaskParamInfo);
    taskIpcData.setTaskImageArrayList(arrlSelectedImages);
        
    
    // put data in taskIpcData object ...
    tm.setCommandInputParameter( raidcloneCommand, taskIpcData);
    
    RdmDebug.exit("RaidcloneDataManager.prepareSendingTaskDataToServer()");
    return raidcloneCommand;
}    // prepareSendingTaskDataToServer()

public boolean cliPrepareDataInfo()
{
    RdmDebug.entryExit("RaidcloneDataManager.cliPrepareDataInfo()");

	return prepareRaidcloneDataInfo();
}    // cliPrepareDataInfo()

/**
 * Constructor for template instances
 * 
 * @param tm
 *            template manager instance
 * @param bTaskInstance
 *            is this a task instance or a template being edited?
 */
public RaidcloneDataManager(RaidcloneTemplateManager tm, boolean bTaskInstance)
{
    super(tm);
    RdmDebug.entry("RaidcloneDataManager.Constructor()");

    this.tm = tm;
    this.bTaskInstance = bTaskInstance;
    // This key and the no-argument constructor's key must stay the same so template and command
    // line share one user parameter id sequence.
    sUserParamNextParmIdKey = "RaidCloneUserParamNextId";

    RdmDebug.exit("RaidcloneDataManager.Constructor()");
}

/**
 * Constructor for cli
 */
public RaidcloneDataManager()
{
    // No template manager is set here, so the saving and sending methods, which use tm, fail on an
    // instance built with this constructor.
    RdmDebug.entry("RaidcloneDataManager.RaidcloneDataManager(cli)");

    this.bTaskInstance = false;
    sUserParamNextParmIdKey = "RaidCloneUserParamNextId";
    
    RdmDebug.exit("RaidcloneDataManager.RaidcloneDataManager(cli)");
}

}    // class RaidcloneDataManager
