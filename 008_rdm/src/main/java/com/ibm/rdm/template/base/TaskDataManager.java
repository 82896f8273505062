package com.ibm.rdm.template.base;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.template.datacommon.RdmImageInfo;
import com.ibm.rdm.template.datacommon.TaskDiskPartitionInfo;
import com.ibm.rdm.template.datacommon.TaskGeneralInfo;
import com.ibm.rdm.template.datacommon.TaskImageInfo;
import com.ibm.rdm.template.datacommon.TaskIpcData;
import com.ibm.rdm.template.datacommon.TaskNicInfo;
import com.ibm.rdm.template.datacommon.TaskParamInfo;
import com.ibm.rdm.template.datacommon.TemplateParamInfo;
import com.ibm.rdm.template.datacommon.UserParamAdderInfo;
import com.ibm.rdm.template.stc.ClientMachine;
import com.tivoli.twg.libs.Command;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class TaskDataManager
extends RDMDataManager
implements TaskManagerImplementor
{

    //======= Task data: instance data fields =======
    protected TaskIpcData taskIpcData;
    protected ArrayList arrlNicInfo;
    protected ArrayList arrlDiskInfo;
    protected ArrayList arrlImageTypes;
    protected ArrayList arrlTemplateParamInfo;  // get
    protected ArrayList arrlTaskParamInfo;      // save
    protected ArrayList arrlAvailableImages;
    protected ArrayList arrlSelectedImages;     // save
    protected java.util.Hashtable htParameterHashtable;
    protected java.util.Hashtable htImageHashtable;
    protected TaskTemplateManager templateManager;
    protected long taskTemplateToid;
    protected int taskTemplateId;
    protected long taskCopyFromToid;
    protected int taskAction;
    protected long taskToid;
    protected TaskGeneralInfo taskGeneralInfo;
    protected String sInstanceProperties;
    protected String sInstanceCommandList;
    protected boolean bTaskInstance;
    protected ArrayList arrlBatchStatement;

    //======= UserParam: instance data protected fields =======
    protected ArrayList arrlTemplateUserParamInfo;
    protected java.util.Hashtable htUserParamHashtable;

    //======= NextParmId: instance data protected fields =======
    protected String sUserParamNextParmIdKey;

    //======= STC Only Params: instance data protected fields =======
    protected ArrayList arrlTemplateStcOnlyParamInfo;




    //======= boolean values and flags =======
    private String trueValue;
    private String falseValue;
    private boolean bRefreshedImages;



    //======= common =======
    public Properties propDirectorInventory;

    //======= CLI: resources and status =======
    protected boolean bCliSuccess;
    protected String sCliErrorMsg;
    protected RDMResourceBundle cliRB;
    protected RDMResourceBundle thisRB;

    //======= CLI: nic, disk and image data =======
    protected ArrayList arrlCliTaskNic;
    protected ArrayList arrlCliTaskDisk;
    protected ArrayList arrlCliAvailableImages;

    public boolean prepareTemplateDataInfo() {return true;}  // override


    /**
     * Get Director Inventory List
     * @return arrDirectorInventoryList - Director Inventory List for View
     */
    public String[] getDirectorInventoryList()
    {
        if(arrDirectorInventoryList == null)
        {
            prepareDirectorInventoryList();  // called once and save result to array
        }
        return arrDirectorInventoryList;
    }


    /**
     * Get User Parameter NextParmIdKey
     * @return NextParmId key
     */
    public String getUserParamNextParmIdKey()
    {
        return sUserParamNextParmIdKey;
    }


    /**
     * Is Task Instance?
     *   Indicate this is Task Instance (FALSE is Template itself)
     */
    public boolean isTaskInstance()
    {
        return bTaskInstance;
    }

    /**
     * Get Task Folder Path from DB
     */
    public String getTaskFolderPath()
    {
        return getTaskFolderPathFromDatabase(taskTemplateId, taskToid);
    }


    /**
     * Prepare and Send IPC-Command to Server for Processing for UserParamAdder
     * @param userParamAdderInfo - the UserParamAdderInfo data to TaskDataManager.
     */
    public boolean prepareUserParamAdderForServerProcessing( UserParamAdderInfo userParamAdderInfo)
    {
        RdmDebug.entry("TaskDataManager.prepareUserParamAdderForServerProcessing()");

        //Start to build IPC-Command Data Object
        Command newRDMCommand =  null;
        newRDMCommand = templateManager.prepareSendingUserParamAdderInfoToServer(userParamAdderInfo);

        boolean sendResult = false;
        sendResult = templateManager.sendTaskDataToServer(newRDMCommand);

        if(sendResult)
        {
            RdmDebug.exit("TaskDataManager.prepareUserParamAdderForServerProcessing()");
            return true;
        }
        else
        {
            RdmDebug.exit("TaskDataManager.prepareUserParamAdderForServerProcessing()");
            return false;
        }
    }

    /**
     * Get Refreshed Template UserParam Info ArrayList
     * @return ArrayList of refreshed TemplateParamInfo objects to GUI-View.
     */
    public ArrayList getRefreshedTemplateUserParamInfoArrayList()
    {
        RdmDebug.entry("TaskDataManager.getRefreshedTemplateUserParamInfoArrayList()");

        doRefreshTemplateUserParamInfoArrayList();  // create new ArrayList

        RdmDebug.exit("TaskDataManager.getRefreshedTemplateUserParamInfoArrayList()");
        return getTemplateUserParamInfoArrayList();
    }


    /**
     * Do Refresh Template User Param ArrayList
     */
    public void doRefreshTemplateUserParamInfoArrayList()
    {
        RdmDebug.entry("TaskDataManager.doRefreshTemplateUserParamInfoArrayList()");

        // The old entries are copied out before the refresh because prepareTemplateUserParamData
        // replaces arrlTemplateUserParamInfo with a new list from the database and clears the
        // hashtable.
        TemplateParamInfo tmpParamArray[] = new TemplateParamInfo[arrlTemplateUserParamInfo.size()];
        arrlTemplateUserParamInfo.toArray(tmpParamArray);

        prepareTemplateUserParamData();  // refresh ArrayList -> new one is made

        // The selected flag and task value of each old entry are carried over to the new entry
        // with the same parm ID; new entries with no old match keep what the database gave them,
        // and old entries no longer in the database are dropped.
        for(int i = 0 ; i < arrlTemplateUserParamInfo.size() ; i++)
        {
            TemplateParamInfo newParamInfo = (TemplateParamInfo)arrlTemplateUserParamInfo.get(i);
            for(int j = 0; j < tmpParamArray.length; j++)
            {
                TemplateParamInfo oldParamInfo = tmpParamArray[j];
                if(newParamInfo.getParmId() == oldParamInfo.getParmId())
                {
                    newParamInfo.setParamSelected(oldParamInfo.isParamSelected());
                    newParamInfo.setTaskValue(oldParamInfo.getTaskValue());
                    break;
                }
            }
        }
        tmpParamArray = null;       // all redundant objects are cleared
        RdmDebug.exit("TaskDataManager.doRefreshTemplateUserParamInfoArrayList()");

    }


    /**
     * Get Refreshed Available Images ArrayList
     * @return ArrayList of refreshed Available Images Info objects to GUI-View.
     */
    public ArrayList getRefreshedAvailableImagesArrayList()
    {
        RdmDebug.entry("TaskDataManager.getRefreshedAvailableImagesArrayList()");

        doRefreshAvailableImagesArrayList();  // create new ArrayList

        RdmDebug.exit("TaskDataManager.getRefreshedAvailableImagesArrayList()");
        return getAvailableImagesArrayList();
    }



    /**
     * Do Refresh Available Images ArrayList
     */
    public void doRefreshAvailableImagesArrayList()
    {
        RdmDebug.entry("TaskDataManager.doRefreshAvailableImagesArrayList()");

        // The old images are copied out first because prepareAvailableImagesData replaces
        // arrlAvailableImages and refills htImageHashtable from the database.
        RdmImageInfo tmpImageArray[] = new RdmImageInfo[arrlAvailableImages.size()];
        arrlAvailableImages.toArray(tmpImageArray);

        prepareAvailableImagesData();  // refresh ArrayList -> new one is made

        // Only the selected flag is carried over, matched by image ID; images that are new after
        // the refresh keep the flag the database gave them.
        for(int i = 0 ; i < arrlAvailableImages.size() ; i++)
        {
            RdmImageInfo newParamInfo = (RdmImageInfo)arrlAvailableImages.get(i);
            for(int j = 0; j < tmpImageArray.length; j++)
            {
                RdmImageInfo oldImageInfo = tmpImageArray[j];
                if(newParamInfo.getImageId() == oldImageInfo.getImageId())
                {
                    newParamInfo.setImageSelected(oldImageInfo.isImageSelected());
                    break;
                }
            }
        }
        tmpImageArray = null;       // all redundant objects are cleared

        RdmDebug.exit("TaskDataManager.doRefreshAvailableImagesArrayList()");

    }



    /**
     * Is a task value set for the parameter in the Hashtable?
     * @param keyName - Key Name to find available parameter.
     * @return boolean: true/false
     */
    public boolean isTaskValueExist(String keyName)
    {
        RdmDebug.entry("TaskDataManager.isTaskValueExist(" + keyName + ')');

        // Throws NullPointerException when keyName is not in the table; callers must pass a known
        // parameter name.
        TemplateParamInfo paramInfo = (TemplateParamInfo)htParameterHashtable.get(keyName);
        if (paramInfo.getTaskValue() == null)
        {
            RdmDebug.exit("TaskDataManager.isTaskValueExist(false)");
            return false;
        }
        else
        {
            RdmDebug.exit("TaskDataManager.isTaskValueExist(true)");
            return true;
        }
    }


    /**
     * getPureTaskParameterValue - need ONLY for UserParamAdder usage
     * ONLY from HashTable taskValue for Edit-Panel in GUI-View
     * @param keyName - key name as a key to search Hashtable.
     * @return String - Value.
     */
    public String getPureTaskParameterValue(String keyName)
    {
        RdmDebug.entry("TaskDataManager.getPureTaskParameterValue(" + keyName + ')');
        TemplateParamInfo paramInfo = (TemplateParamInfo)htParameterHashtable.get(keyName);
        RdmDebug.exit("TaskDataManager.getPureTaskParameterValue(" + paramInfo.getTaskValue() + ')');
        return paramInfo.getTaskValue();
    }


    /**
     * Get Parameter value from HashTable taskValue, or defaultValue if no task value is set.
     * @param keyName   - key to search Hashtable.
     * @return String   - Value
     */
    public String getParameterValue(String keyName)
    {
        RdmDebug.entry("TaskDataManager.getParameterValue(" + keyName + ')');
        TemplateParamInfo paramInfo = (TemplateParamInfo)htParameterHashtable.get(keyName);
        // A null task value means no task value is set, so the template default is returned; an
        // empty string counts as set and is returned as is.
        if (paramInfo.getTaskValue() == null)
        {
            RdmDebug.exit("TaskDataManager.getParameterValue()");
            return paramInfo.getDefaultValue();
        }
        else
        {
            RdmDebug.exit("TaskDataManager.getParameterValue(" + paramInfo.getTaskValue() + ')');
            return paramInfo.getTaskValue();

        }
    }



    /**
     * getStringParameterValue - as a wrapper of getParameterValue
     * @param keyName - key name as a key to search Hashtable.
     * @return String - Value.
     */
    public String getStringParameterValue(String keyName)
    {
        return getParameterValue(keyName);
    }

    /**
     * Get Parameter value as Integer from HashTable - task or default data.
     * @param keyName - key name as a key to search Hashtable.
     * @return int - Value.
     */
    public int getIntParameterValue(String keyName)
    {
        String tmpString = getParameterValue(keyName);
        // Throws NumberFormatException when the value is not an integer, and fails when both task
        // and default value are null.
        return Integer.parseInt(tmpString);
    }

    /**
     * getIntegerParameterValue - parses the value of getParameterValue.
     * @param keyName - key name as a key to search Hashtable.
     * @return Integer - Value, or null if the value is not a number.
     */
    public Integer getIntegerParameterValue(String keyName)
    {
        String tmpString = getParameterValue(keyName);
        Integer result;
        try
        {
            // Unlike getIntParameterValue this returns null instead of throwing for a non-numeric
            // value, but a null value still throws from Integer.valueOf.
            result = Integer.valueOf(tmpString);
        }
        catch (NumberFormatException ex)
        {
            result = null;
        }
        return result;
    }

    /**
     * getbooleanParameterValue - Get boolean Parameter value from HashTable - task or default data.
     * @param keyName - key name as a key to search Hashtable.
     * @return Boolean - Value.
     */
    public boolean getbooleanParameterValue(String keyName)
    {
        boolean result = false;
        String tmpString = getParameterValue(keyName);
        // Only the exact string of trueValue counts as true; any other value is false, but a null
        // value throws.
        if (tmpString.compareTo(trueValue)==0) result = true;
        return result;
    }

    /**
     * getBooleanParameterValue - Get Boolean Parameter value from HashTable - task or default data.
     * @param keyName - key name as a key to search Hashtable.
     * @return Boolean - Value
     */
    public Boolean getBooleanParameterValue(String keyName)
    {
        boolean result = false;
        String tmpString = getParameterValue(keyName);
        if (tmpString.compareTo(trueValue)==0) result = true;
        return new Boolean(result);
    }



    /**
     * Set Parameter value as String to HashTable taskValue<-String from view.
     * @param keyName - key name as a key to search Hashtable.
     * @param keyValue - key value as a String to update hashtable.
     */
    public void setParameterValue(String keyName, String keyValue)
    {
        RdmDebug.entry("TaskDataManager.setParameterValue()");
        RdmDebug.debug("keyName=" + keyName + " keyValue=" + keyValue);

        TemplateParamInfo paramInfo = (TemplateParamInfo)htParameterHashtable.get(keyName);
        // Throws NullPointerException for an unknown name; a null keyValue clears the task value
        // so getParameterValue falls back to the default.
        paramInfo.setTaskValue(keyValue);
        RdmDebug.exit("TaskDataManager.setParameterValue()");
    }

    /**
     * Set Parameter value as int to HashTable taskValue<-int from view.
     * @param keyName - key name as a key to search Hashtable.
     * @param keyInt - key value as a int to update hashtable.
     */
    public void setParameterValue(String keyName, int keyInt)
    {
        String keyValue = Integer.toString(keyInt);
        setParameterValue(keyName, keyValue);
    }

    /**
     * Set Parameter value as Integer to HashTable taskValue<-Integer from view.
     * @param keyName - key name as a key to search Hashtable.
     * @param intValue - key value as a Integer to update hashtable.
     */
    public void setParameterValue(String keyName, Integer intValue)
    {
        String keyValue;
        if (intValue == null)
        {
            // A null Integer clears the task value rather than storing a string.
            keyValue = null;
        }
        else
        {
            keyValue = intValue.toString();
        }
        setParameterValue(keyName, keyValue);
    }

    /**
     * Set Parameter value as Boolean to HashTable taskValue<-boolean from view.
     * @param keyName - key name as a key to search Hashtable.
     * @param keyBoolean - key value as a boolean to update hashtable.
     */
    public void setParameterValue(String keyName, boolean keyBoolean)
    {
        String keyValue;
        if (keyBoolean)
        {
            // Booleans are stored as the strings of trueValue and falseValue, so they round-trip
            // through getbooleanParameterValue.
            keyValue = trueValue;
        }
        else
        {
            keyValue = falseValue;
        }
        setParameterValue(keyName, keyValue);
    }
    /**
     * Set Parameter value as Boolean to HashTable taskValue<-Boolean from view.
     * @param keyName - key name as a key to search Hashtable.
     * @param booleanValue - key value as a Boolean to update hashtable.
     */
    public void setParameterValue(String keyName, Boolean booleanValue)
    {
        String keyValue;
        if (booleanValue == null)
        {
            // A null Boolean clears the task value, so the default applies again.
            keyValue = null;
        }
        else if (booleanValue.booleanValue())
        {
            keyValue = trueValue;
        }
        else
        {
            keyValue = falseValue;
        }
        setParameterValue(keyName, keyValue);
    }



    /**
     * @param imageId        - Image ID
     * @return RdmImageInfo   - image hashtable data
     */
    public RdmImageInfo getImageHashtableValue(int imageId)
    {
        RdmDebug.entry("TaskDataManager.getImageHashtableValue()");
        // Returns null when the image ID is unknown.
        RdmImageInfo result = (RdmImageInfo)htImageHashtable.get(new Integer(imageId));
        RdmDebug.exit("TaskDataManager.getImageHashtableValue()");
        return result;
    }


    /**
     * setImageHashtableValue
     * @param imageId - image ID
     * @param imageflag - flag (selected/unselected)
     */
    public void setImageHashtableValue(int imageId, boolean imageflag)
    {
        RdmDebug.entry("TaskDataManager.setImageHashtableValue()");
        // Throws NullPointerException for an unknown image ID, unlike the user parameter setters
        // which skip missing IDs.
        RdmImageInfo paramInfo = (RdmImageInfo)htImageHashtable.get(new Integer(imageId));
        paramInfo.setImageSelected(imageflag);
        RdmDebug.exit("TaskDataManager.setImageHashtableValue()");
    }

    /**
     * @param parmId     parameter ID as a key to search Hashtable.
     * @return TemplateParamInfo   - UserParam Hashtable data
     */
    public TemplateParamInfo getUserParamHashtableValue(int parmId)
    {
        RdmDebug.entry("TaskDataManager.getUserParamHashtableValue()");
        TemplateParamInfo tmpParamInfo = (TemplateParamInfo)htUserParamHashtable.get(new Integer(parmId));
        RdmDebug.exit("TaskDataManager.getUserParamHashtableValue()");
        return tmpParamInfo;
    }

    /**
     * @param parmId     parameter ID as a key to search Hashtable.
     * @return Parameter value from UserParam Hashtable - task or default data.
     */
    public String getUserParamHashtableTaskValue(int parmId)
    {
        RdmDebug.entry("TaskDataManager.getUserParamHashtableTaskValue()");
        TemplateParamInfo tmpParamInfo = (TemplateParamInfo)htUserParamHashtable.get(new Integer(parmId));
        // Throws NullPointerException for an unknown parm ID.
        if (tmpParamInfo.getTaskValue() == null)
        {
            RdmDebug.exit("TaskDataManager.getUserParamHashtableTaskValue()");
            return tmpParamInfo.getDefaultValue();
        }
        else
        {
            RdmDebug.exit("TaskDataManager.getUserParamHashtableTaskValue()");
            return tmpParamInfo.getTaskValue();
        }
    }

    /**
     * Set Parameter value to UserParam HashTable taskValue from view.
     * @param parmId - parameter ID as a key to search Hashtable.
     * @param keyValue - key value as a String to update hashtable.
     */
    public void setUserParamHashtableTaskValue(int parmId, String keyValue)
    {
        RdmDebug.entry("TaskDataManager.setUserParamHashtableTaskValue()");
        TemplateParamInfo tmpParamInfo = (TemplateParamInfo)htUserParamHashtable.get(new Integer(parmId));
        // the parameter may not be in the table
        if (tmpParamInfo != null)
        {
            tmpParamInfo.setTaskValue(keyValue);
        }
        RdmDebug.exit("TaskDataManager.setUserParamHashtableTaskValue()");
    }

    /**
     * Set the selected flag of a parameter in the UserParam HashTable.
     * @param parmId - parameter ID as a key to search Hashtable.
     * @param selected - selected flag to update hashtable.
     */
    public void setUserParamHashtableSelectedValue(int parmId, boolean selected)
    {
        RdmDebug.entry("TaskDataManager.setUserParamHashtableSelectedValue(" + parmId + ')');
        TemplateParamInfo tmpParamInfo = (TemplateParamInfo)htUserParamHashtable.get(new Integer(parmId));
        // Unknown parm IDs are ignored, so CLI input for a missing parameter has no effect.
        if (tmpParamInfo != null)
        {
            tmpParamInfo.setParamSelected(selected);
            RdmDebug.debug("Selected set to " + selected);
        }
        RdmDebug.exit("TaskDataManager.setUserParamHashtableSelectedValue()");
    }


    /**
     * Get TaskGeneralInfo for view
     * @return TaskGeneralInfo
     */
    public TaskGeneralInfo getTaskGeneralInfo() {
        return taskGeneralInfo;
    }


    /**
     * Get Image Types ArrayList for view
     * @return ArrayList of RdmImageTypeInfo objects to GUI-View
     */
    public ArrayList getImageTypesArrayList() {
        return arrlImageTypes;
    }


    /**
     * Get Available Images for view
     * @return ArrayList of AvailableImages to GUI-View
     */
    public ArrayList getAvailableImagesArrayList() {
        return arrlAvailableImages;
    }


    /**
     * Get Selected Images for view
     * @return ArrayList of Selected Images to GUI-View
     */
    public ArrayList getSelectedImagesArrayList() {
        return arrlSelectedImages;
    }


    /**
     * Get TemplateParamInfo for View
     * @return ArrayList of TemplateParamInfo objects to GUI-View.
     */
    public ArrayList getTemplateParamInfoArrayList() {
        return arrlTemplateParamInfo;
    }

    /**
     * Get TemplateParamInfoUser for View
     * @return ArrayList of TemplateParamInfoUser objects to GUI-View.
     */
    public ArrayList getTemplateUserParamInfoArrayList() {
        return arrlTemplateUserParamInfo;
    }


    /**
     * Get TaskParamInfo for View, if modification of DB is needed
     * @return ArrayList of TaskParamInfo objects to GUI-View
     */
    public ArrayList getTaskParamInfoArrayList() {
        return arrlTaskParamInfo;
    }

    /**
     * Get a cloned DiskPartitionInfo list for View
     * @return List of DiskPartitionInfo objects to GUI-View.
     */
    public List getDiskPartitionInfo(){
        RdmDebug.entry("TaskDataManager.getDiskPartitionInfo()");
        // Returns clones, so the view can edit the list and its elements without changing
        // arrlDiskInfo until setDiskPartitionInfo is called.
        List cloned = new ArrayList(arrlDiskInfo.size());
        for (Iterator iter = arrlDiskInfo.iterator(); iter.hasNext();) {
            TaskDiskPartitionInfo element = (TaskDiskPartitionInfo) iter.next();
            cloned.add(element.clone());
        }
        RdmDebug.exit("TaskDataManager.getDiskPartitionInfo()");
        return cloned;
    }

    /**
     * Set DiskPartitionInfo ArrayList.
     * The list of TaskDiskPartitionInfos is cloned into this object not replaced.
     * @param updateList - list of TaskDiskPartitionInfo to be applied.
     */
    public void setDiskPartitionInfo(List updateList){
        RdmDebug.entry("TaskDataManager.setDiskPartitionInfo()");
        // The existing list object is kept and refilled with clones, so later edits to updateList
        // do not reach this object.
        arrlDiskInfo.clear();
        arrlDiskInfo.ensureCapacity(updateList.size());
        for (Iterator iter = updateList.iterator(); iter.hasNext();) {
            final Object object = iter.next();
			// Each element must be a TaskDiskPartitionInfo; any other type fails the assertion.
			Assert.assertTrue("Expects TaskDiskPartitionInfo list objects not " +
					object.getClass().getName() + '.', object instanceof TaskDiskPartitionInfo);
			arrlDiskInfo.add( ((TaskDiskPartitionInfo) object).clone());
        }
        RdmDebug.exit("TaskDataManager.setDiskPartitionInfo()");
    }

    /**
     * Get TaskNicInfo ArrayList for View
     * @return ArrayList of TaskNicInfo objects to GUI-View.
     */
    public List getTaskNicInfo() {
        return arrlNicInfo;
    }

    /**
     * Set TaskNicInfo ArrayList for View
     * @param updateList - list of TaskNicInfo to be applied.
     */
    public void setTaskNicInfo(List updateList) {
        // The list object is kept and refilled with clones of the given elements.
        List source = new ArrayList(updateList);
        arrlNicInfo.clear();
        arrlNicInfo.ensureCapacity(source.size());
        for (Iterator iter = source.iterator(); iter.hasNext();) {
            final Object object = iter.next();
			Assert.assertTrue("Expects TaskNicInfo list objects not " +
					object.getClass().getName() + '.', object instanceof TaskNicInfo);
			arrlNicInfo.add( ((TaskNicInfo) object).clone());
        }
    }

    /**
     * prepare Template Parameter Data from DB to Client-side
     * @return boolean: true/false
     */
    protected boolean prepareTemplateParamData()
    {
        RdmDebug.entry("TaskDataManager.prepareTemplateParamData()");
        arrlTemplateParamInfo = new ArrayList();

        // The new ArrayList above is replaced at once by the database result; an empty result
        // shows an error dialog and returns false before the hashtable is touched.
        arrlTemplateParamInfo = getTemplateParamFromDatabase(taskTemplateId);
        if (arrlTemplateParamInfo.size() <= 0)
        {
            JOptionPane.showMessageDialog(null, "TemplateParameter db query failed", "db query failed", JOptionPane.ERROR_MESSAGE);
            RdmDebug.exit("TaskDataManager.prepareTemplateParamData()");
            return false;
        }


        if (htParameterHashtable != null)
        {
            htParameterHashtable.clear();
        }
        else
        {
            htParameterHashtable = new java.util.Hashtable();
        }
        for (int i = 0 ; i < arrlTemplateParamInfo.size() ; i++)
        {
            TemplateParamInfo paramInfo = (TemplateParamInfo)arrlTemplateParamInfo.get(i);
            // Keys are parameter names, so two parameters with the same name leave only the later
            // one in the hashtable.
            htParameterHashtable.put(paramInfo.getParmName(), paramInfo);
        }

        // User and STC-only parameters are loaded only after the template parameters succeed.
        prepareTemplateUserParamData();
        prepareTemplateStcOnlyParamData();

        RdmDebug.exit("TaskDataManager.prepareTemplateParamData()");
        return true;
    }




    /**
     * Prepare Template User Parameters Data into Array from DB to Client-side
     *     for user parameters
     */
    protected void prepareTemplateUserParamData()
    {

        RdmDebug.entry("TaskDataManager.prepareTemplateUserParamData()");

        if (arrlTemplateUserParamInfo != null)
        {
            arrlTemplateUserParamInfo.clear();
        }
        else
        {
            arrlTemplateUserParamInfo = new ArrayList();
        }
        // The cleared or new list is replaced by the database result here, so callers holding the
        // old list reference keep their old contents only if the database returns a different
        // list.
        arrlTemplateUserParamInfo = getTemplateUserParamFromDatabase(taskTemplateId);

        if (htUserParamHashtable != null)
        {
            htUserParamHashtable.clear();
        }
        else
        {
            htUserParamHashtable = new java.util.Hashtable();
        }
        for (int i = 0 ; i < arrlTemplateUserParamInfo.size() ; i++)
        {
            TemplateParamInfo paramInfo = (TemplateParamInfo)arrlTemplateUserParamInfo.get(i);
            // Keyed by parm ID wrapped as Integer; lookups in this table must use Integer keys
            // too.
            htUserParamHashtable.put(new Integer(paramInfo.getParmId()), paramInfo);
        }

        RdmDebug.exit("TaskDataManager.prepareTemplateUserParamData()");
    }


    /**
     * Prepare Template STC Only Parameters Data into Array from DB to Client-side
     * @return boolean: true/false
     */
    protected boolean prepareTemplateStcOnlyParamData()
    {

        RdmDebug.entry("TaskDataManager.prepareTemplateStcOnlyParamData()");
        arrlTemplateStcOnlyParamInfo = new ArrayList();

        arrlTemplateStcOnlyParamInfo = getTemplateStcOnlyParamFromDatabase(taskTemplateId);

        RdmDebug.exit("TaskDataManager.prepareTemplateStcOnlyParamData()");
        return true;
    }






    /**
     * Prepare Task Parameters Data from DB.  Data will be used for editing ONLY.
     * Task values and column numbers are merged into the template parameter lists.
     * @return boolean: true
     */
    protected boolean prepareTaskParamData()
    {
        RdmDebug.entry("TaskDataManager.prepareTaskParamData()");
        arrlTaskParamInfo = new ArrayList();
        arrlTaskParamInfo = getTaskParamFromDatabase(taskTemplateId, taskToid);

        // Each task parameter is merged into one list, picked by the range its parm ID falls in; a
        // task parameter with no matching template entry is ignored.
        for (int i =0 ; i < arrlTaskParamInfo.size() ; i++)
        {
            TaskParamInfo task2View = (TaskParamInfo)arrlTaskParamInfo.get(i);

            // Parm ID ranges: below 1,000,000 template parameters,
            // 1,000,000-1,999,999 user parameters, 2,000,000-2,999,999 STC-only parameters

            if (task2View.getParmId() >= 3000000)
            {
                // parameters from 3,000,000 up are not merged
            }

            else if (task2View.getParmId() >= 2000000)
            {
                // STC-only parameters: only the column number is taken from the task
                for (int ii=0 ; ii < arrlTemplateStcOnlyParamInfo.size() ; ii++)
                {
                    TemplateParamInfo template2View = (TemplateParamInfo)arrlTemplateStcOnlyParamInfo.get(ii);
                    if (template2View.getParmId() == task2View.getParmId())
                    {
                        template2View.setColumnNumber(task2View.getTaskColumnNumber());  // so the parameters "keep" ColumnNum from db
                        break;  // break only inner loop!
                    }
                }
            }


            else if (task2View.getParmId() >= 1000000)
            {
                // user parameters: value and column number are taken from the task and the parameter is selected
                for (int jj=0 ; jj < arrlTemplateUserParamInfo.size() ; jj++)
                {
                    TemplateParamInfo template2View = (TemplateParamInfo)arrlTemplateUserParamInfo.get(jj);
                    if (template2View.getParmId() == task2View.getParmId())
                    {
                        template2View.setTaskValue(task2View.getTaskValue());
                        template2View.setColumnNumber(task2View.getTaskColumnNumber());  // so the parameters "keep" ColumnNum from db
                        template2View.setParamSelected(true);
                        break;  // break only inner loop!
                    }
                }


            }
            else if (task2View.getParmId() < 1000000)
            {
                // template parameters: task values overwrite the template values
                for (int j=0 ; j < arrlTemplateParamInfo.size() ; j++)
                {
                    TemplateParamInfo template2View = (TemplateParamInfo)arrlTemplateParamInfo.get(j);
                    if (template2View.getParmId() == task2View.getParmId())
                    {
                        template2View.setTaskValue(task2View.getTaskValue());   // rewrite only task Values
                        template2View.setColumnNumber(task2View.getTaskColumnNumber());  // so the parameters "keep" ColumnNum from db

                        break;  // break only inner loop!
                    }
                }
            }



        }

        RdmDebug.exit("TaskDataManager.prepareTaskParamData()");
        return true;
    }


    /**
     * Get ImageTypes for RDM Task Instance from DB
     */
    protected boolean prepareImageTypesData()
    {
        RdmDebug.entry("TaskDataManager.prepareImageTypeData()");
        arrlImageTypes = new ArrayList();
        arrlImageTypes = getRdmImageTypeFromDatabase(taskTemplateId);

        RdmDebug.exit("TaskDataManager.prepareImageTypeData()");
        return true;
    }





    /**
     * Prepare SELECTED Images for RDM task from DB
     */
    protected boolean prepareSelectedImagesData()
    {
        RdmDebug.entry("TaskDataManager.prepareSelectedImagesData()");
        arrlSelectedImages = new ArrayList();
        arrlSelectedImages = getAllTaskImageFromDatabase(taskTemplateId, taskToid);

        RdmDebug.exit("TaskDataManager.prepareSelectedImagesData()");

        return true;
    }

    /**
     * Prepare Available Images for RDM Task Instance from DB
     *    to be used both for TEMPLATE and RDM Task
     */
    protected boolean prepareAvailableImagesData()
    {
        RdmDebug.entry("TaskDataManager.prepareAvailableImagesData()");

        if (arrlAvailableImages != null)
        {
            arrlAvailableImages.clear();
        }
        else
        {
            arrlAvailableImages = new ArrayList();
        }

        // The cleared or new list is replaced by the database result, and the hashtable below is
        // rebuilt from it.
        arrlAvailableImages = getRdmImagesFromDatabase(taskTemplateId);

        if (htImageHashtable != null)
        {
            htImageHashtable.clear();
        }
        else
        {
            htImageHashtable = new java.util.Hashtable();
        }
        for (int i = 0 ; i < arrlAvailableImages.size() ; i++)
        {
            RdmImageInfo imageInfo = (RdmImageInfo)arrlAvailableImages.get(i);
            htImageHashtable.put(new Integer(imageInfo.getImageId()), imageInfo);
        }

        // set the selected flags only the first time
        if (!bRefreshedImages)
        {
            // Needs arrlSelectedImages to be loaded already, so prepareSelectedImagesData must run
            // before the first call of this method.
            setSelectedImageFlag();
            bRefreshedImages = true;
        }

        RdmDebug.exit("TaskDataManager.prepareAvailalbeImagesData()");

        return true;
    }

    /**
     * Get Director Inventory List from server
     */
    protected boolean prepareDirectorInventoryList()
    {
        RdmDebug.entry("TaskDataManager.prepareDirectorInventoryList()");
        boolean getDirectorList = true;
        if (arrDirectorInventoryList == null)
        {
            arrDirectorInventoryList = templateManager.retrieveDirectorInventoryList();
            if (arrDirectorInventoryList == null)
            {
                getDirectorList = false;
            }
        }
        RdmDebug.exit("TaskDataManager.prepareDirectorInventoryList()");
        return getDirectorList;
    }



    /**
     * get commandList from the template manager if not yet set.
     * Use String instead of refering to the actual Command object.
     * @return boolean: true/false
     */
    protected boolean prepareCommandListData()
    {
        RdmDebug.entry("TaskDataManager.prepareCommandListData()");
        if (sInstanceCommandList == null)
        {
            sInstanceCommandList = templateManager.retrieveCommandList();
        }
        RdmDebug.exit("TaskDataManager.prepareCommandListData()");
        return true;
    }

    // Marks the available images that are selected in the task.
    private final void setSelectedImageFlag()
    {
        RdmDebug.entry("TaskDataManager.setSelectedImageFlag()");
        for (int i = 0 ; i < arrlSelectedImages.size() ; i++)
        {
            TaskImageInfo task2View = (TaskImageInfo)arrlSelectedImages.get(i);

            for (int j = 0 ; j < arrlAvailableImages.size() ; j++)
            {
                RdmImageInfo template2View = (RdmImageInfo)arrlAvailableImages.get(j);
                if (template2View.getImageId() == task2View.getSelectedImageId())
                {
                    // found an image!
                    RdmDebug.debug("Set selected image for " + template2View.getImageId());
                    template2View.setImageSelected(true);
                    break;  // break only inner loop!
                }
            }
        }
        RdmDebug.exit("TaskDataManager.setSelectedImageFlag()");
    }

    /**
     * Get Disk Partition data from db and add them to a list.
     * @return boolean: true/false
     */
    protected boolean prepareDiskPartitionData()
    {
        RdmDebug.entry("TaskDataManager.prepareDiskPartitionData()");
        // The list is replaced, not refilled, so references obtained before this call still point
        // at the old list.
        arrlDiskInfo = getDiskPartitionFromDatabase(taskToid);
        RdmDebug.exit("TaskDataManager.prepareDiskPartitionData()");
        return true;
    }

    /**
     * Get Nic card parameters from db and add them to a list.
     * @return boolean: true/false
     */
    protected boolean prepareTaskNicData()
    {
        // The list is replaced, not refilled; getTaskNicInfo returns the live list, not a copy.
        arrlNicInfo = getTaskNicFromDatabase(taskToid);
        return true;
    }

    /**
     * Prepare additional preparations for TaskImageInfo before saving it to DB.
     */
    protected void prepareTaskImageInfoForSaving()
    {
        // Add TaskImageInfo prepare code here for save...
    }

    /**
     * Prepare pure STC-ONLY type data from the template directly.
     *   Write the default values from the template so that
     *   the task and template don't become out-of-synch.
     */

    protected void prepareStcOnlyTaskParamInfoForSaving()
    {

        RdmDebug.entry("TaskDataManager.prepareStcOnlyTaskParamInfoForSaving()");

        // Action 20 stores no STC-only parameters; the same action also skips the Director update
        // in doDirectorUpdateTask.
        if (taskAction == 20)
        {
            RdmDebug.exit("TaskDataManager.prepareStcOnlyTaskParamInfoForSaving()");
            return;  // StcOnly parameters are ignored for this action
        }

        // STC-only parameters always save the template default, never a task value, so each save
        // rewrites them from the template.
        for (int j = 0 ; j < arrlTemplateStcOnlyParamInfo.size() ; j++)
        {
            TemplateParamInfo template2View = (TemplateParamInfo)arrlTemplateStcOnlyParamInfo.get(j);
            RdmDebug.debug("STC_ONLY Param Shipped ParmName is " + template2View.getParmName());
            TaskParamInfo FinalParamInfoForSaving = new TaskParamInfo();
            FinalParamInfoForSaving.setParmName(template2View.getParmName());
            FinalParamInfoForSaving.setParmId(template2View.getParmId());
            FinalParamInfoForSaving.setTaskValue(template2View.getDefaultValue());
            FinalParamInfoForSaving.setTaskColumnNumber(template2View.getColumnNumber());
            FinalParamInfoForSaving.setReadOnly(template2View.getReadOnly());
            FinalParamInfoForSaving.setSendToClient(template2View.getSendToClient());
            FinalParamInfoForSaving.setTaskOnly(template2View.getTaskOnly());

            // Appends to arrlTaskParamInfo without clearing it, so calling this twice adds
            // duplicate entries.
            arrlTaskParamInfo.add(FinalParamInfoForSaving);
            RdmDebug.debug("StcOnly Saving (to TaskUpdate) " + template2View.getParmName());
        }

        RdmDebug.exit("TaskDataManager.prepareStcOnlyTaskParamInfoForSaving()");

    }



    /**
     * Prepare conditionally Task Parameters Data before saving
     */
    protected void prepareTaskParamInfoForSaving()
    {

        RdmDebug.entry("TaskDataManager.prepareTaskParamInfoForSaving()");
        // First, we iterate over every parameter in the template

        RdmDebug.debug("arrlTemplateParamInfo count is " + String.valueOf(arrlTemplateParamInfo.size()));
        // The list is rebuilt from scratch on every save, so anything added to arrlTaskParamInfo
        // before this call is lost; prepareStcOnlyTaskParamInfoForSaving appends afterwards and
        // must run after this method.
        arrlTaskParamInfo.clear();
        for (int i = 0 ; i < arrlTemplateParamInfo.size() ; i++)
        {
            TemplateParamInfo template2View = (TemplateParamInfo)arrlTemplateParamInfo.get(i);
            RdmDebug.debug("TemplateInfo Shipped ParmName is " + template2View.getParmName());

            // parameters without a task value are not saved
            if(template2View.getTaskValue() != null)
            {

                TaskParamInfo FinalParamInfoForSaving = new TaskParamInfo();
                FinalParamInfoForSaving.setParmName(template2View.getParmName());
                FinalParamInfoForSaving.setParmId(template2View.getParmId());
                FinalParamInfoForSaving.setTaskValue(template2View.getTaskValue());
                FinalParamInfoForSaving.setTaskColumnNumber(template2View.getColumnNumber());
                FinalParamInfoForSaving.setReadOnly(template2View.getReadOnly());
                FinalParamInfoForSaving.setSendToClient(template2View.getSendToClient());
                FinalParamInfoForSaving.setTaskOnly(template2View.getTaskOnly());

                arrlTaskParamInfo.add(FinalParamInfoForSaving);
                RdmDebug.debug("TaskParamInfoForSaving (to TaskUpdate) " + template2View.getParmName());

            }

        }

        // Second, we iterate over every user parameter in the template

        for (int j = 0 ; j < arrlTemplateUserParamInfo.size() ; j++)
        {
            TemplateParamInfo template2View = (TemplateParamInfo)arrlTemplateUserParamInfo.get(j);
            RdmDebug.debug("TemplateInfo UserDefined ParmName is " + template2View.getParmName());

            // only selected user parameters are saved
            if(template2View.isParamSelected())
            {

                TaskParamInfo FinalParamInfoForSaving = new TaskParamInfo();
                FinalParamInfoForSaving.setParmName(template2View.getParmName());
                FinalParamInfoForSaving.setParmId(template2View.getParmId());
                FinalParamInfoForSaving.setTaskValue(template2View.getTaskValue());  // get value from Param! not default Param one
                FinalParamInfoForSaving.setTaskColumnNumber(template2View.getColumnNumber());
                FinalParamInfoForSaving.setReadOnly(template2View.getReadOnly());
                FinalParamInfoForSaving.setSendToClient(template2View.getSendToClient());
                FinalParamInfoForSaving.setTaskOnly(template2View.getTaskOnly());

                arrlTaskParamInfo.add(FinalParamInfoForSaving);
                RdmDebug.debug("TaskParamInfoForSaving (to TaskUpdate)" + template2View.getParmName());
            }
        } // for


        RdmDebug.exit("TaskDataManager.prepareTaskParamInfoForSaving()");

    }


    /**
     * Call Director for Task for NEW/EXISTING Task
     */
    public boolean doDirectorUpdateTask()
    {
        RdmDebug.entry("TaskDataManager.doDirectorUpdateTask()");
        String sTaskName = taskGeneralInfo.getTaskName();

        // Action 20 skips the Director update entirely.
        if (taskAction == 20 )
        {
            // Returns without the exit trace used on the other paths.
            return true;  //skip up
        }
        else if (taskAction == 37 ) // rename
        {
            // Renaming is skipped when the name has not changed.
            if (sTaskName.equals(templateManager.getTaskName()))
            {
                return true;  //skip up
            }
            boolean renamedOK = templateManager.changeTaskInstanceName(sTaskName);
            if (renamedOK)
            {
                return true;
            }
            else
            {
                RdmDebug.debug("failed rename taskName " + sTaskName);
                return false;
            }
        }
        else
        {
            // CREATE new instance
            boolean updateOK = templateManager.createTaskInstance(sTaskName, sInstanceProperties);
            if (updateOK)
            {

                // Instance data are updated by call above
                taskToid = templateManager.getTaskToid();
                String sTaskID = templateManager.getTaskID();
                RdmDebug.debug("xxxNotebook new ltaskToid is " + String.valueOf(taskToid));
                RdmDebug.debug("xxxNotebook new sTaskID is " + sTaskID);
            }
            else
            {
                RdmDebug.debug("failed create new task instance " + sTaskName);
                return false;
            }
        }

        RdmDebug.exit("TaskDataManager.doDirectorUpdateTask()");
        return true;
    }

    /**
     * Call RDM Server for Task for NEW/EXISTING Task
     *
     * @return boolean - true if command for updating the task is send without any exception.
     *          Otherwise false
     */
    public boolean doRDMUpdateTask()
    {
        RdmDebug.entry("TaskDataManager.doRDMUpdateTask()");
        RdmDebug.debug("TaskDataManager.doRDMUpdateTask() migration to serverSide");

        // Step 1:
        // Prepare the template data for saving
        if(!prepareTemplateDataForSaving())
        {
            RdmDebug.debug("failed in prepareTemplateDataForSaving()");
            RdmDebug.exit("TaskDataManager.doRDMUpdateTask()");
            return false;
        }

        // Step 2:
        // Prepare Task Data
        taskIpcData = prepareIpcDataObject();

        // Step 3:
        // send Task DATA to RDM Server
        Command newRDMCommand =  null;
        // The base method returns null, so a subclass must override it to send a real command.
        newRDMCommand = prepareSendingTaskDataToServer();

        boolean sendResult = false;
        sendResult = templateManager.sendTaskDataToServer(newRDMCommand);

        if(sendResult)
        {
            RdmDebug.debug("done migration to serverSide");
            RdmDebug.exit("TaskDataManager.doRDMUpdateTask()");
            return true;
        }
        else
        {
            RdmDebug.debug("failed migration to serverSide");
            RdmDebug.exit("TaskDataManager.doRDMUpdateTask()");
            return false;
        }
    }// end of doRDMUpdateTask

    /**
     * prepare IPC Data Object for TaskDataManager
     */
    protected TaskIpcData prepareIpcDataObject()
    {
        // The fields are captured as they are now; later changes to them are not reflected until
        // this is called again.
        taskIpcData = new TaskIpcData(taskToid, taskTemplateId, taskTemplateToid,
                                      taskCopyFromToid, taskAction, sInstanceCommandList, taskGeneralInfo);
        return taskIpcData;
    }


    /**
     * Set the instance command list.
     */
    public void setInstanceCommandList(String sCommands)
    {
        sInstanceCommandList = sCommands;
    }


    /**
     * Get the instance command list; if not set, it is prepared by prepareCommandListData.
     *
     * @return  value on backend side for instance command list
     */
    public String getInstanceCommandList()
    {
        // The list is fetched only once; a null from the template manager leaves it null and it is
        // fetched again on the next call.
        if (sInstanceCommandList == null)
        {
            prepareCommandListData();
        }
        return sInstanceCommandList;
    }



    /**
     * Method inherited from RDMDataManager.
     * Stub method for sub-classes.
     *
     * @return boolean - false if we failed to build the necessary ArrayLists
     * at this point from the Templates DB.
     */

    public boolean prepareTemplateDataForSaving()
    {
        // Base version always succeeds.
        return true;
    }

    /**
     * Method inherited from RDMDataManager.
     * Stub method for sub-classes.
     *
     * @return Command is the RDM Command to be send to RDM Server
     */

    public Command prepareSendingTaskDataToServer()
    {
        Command newRDMCommand =  null;

        // Base version always returns null.
        return newRDMCommand = null;

    }//stub


    /**
     * Replaces the substrings by RdmUtil.substituteSubstring.
     * @param sourceStr - original string
     * @param searchStr - pattern substring to be replaced
     * @param substituteStr - string replacement for searchStr
     * @return the resulting string
     * @see com.ibm.rdm.RdmUtil#substituteSubstring(java.lang.String,java.lang.String,java.lang.String)
     */
    public String sqlStatementSubstitution(String sourceStr, String searchStr, String substituteStr)
    {
        return RdmUtil.substituteSubstring(sourceStr, searchStr, substituteStr);
    }

    /**
     * This is wrapper of the Command.GetObjectFromInputParm(int);
     * thrown exceptions are caught and logged, null is returned in this case.
     * @param cmd - the command which is to ask for the value
     * @param index - the index of desired input parameter
     * @return the stored object or null if failed.
     */
    public Object getCommandInputParameter(Command cmd, int index)
    {
        Object result = null;

        try
        {
            // Returns null when reading the object fails; the exception is only logged.
            result = cmd.GetObjectFromInputParm(index);
        }
        catch (ObjectStreamException ex)
        {
            RdmDebug.error("TaskDataManager ObjectStreamException " + ex.getMessage());
        }
        catch (java.lang.ClassNotFoundException ex)
        {
            RdmDebug.error("TaskDataManager ClassNotFoundException " + ex.getMessage());
        }
        return result;
    }



    public long getTaskToid()
    {
        return taskToid;
    }

    public int getTaskAction()
    {
        return taskAction;
    }

    public boolean isStcColumnExist(int tmpStcNum, int colNum)
    {
        // A column counts as present when getStcColumn returns anything but zero, so a column
        // value of zero reads as absent.
        int tempNum = this.getStcColumn(tmpStcNum, colNum);
        if (tempNum == 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }






    //---------------------------------------------------------------------------
    // CLI sections
    //---------------------------------------------------------------------------


    /**
     * Get CLI error message.
     * @return String of error message.
     */
    public String cliGetErrorMsg()
    {
        return sCliErrorMsg;
    }


    /**
     * cliUpdateTaskData
     * @return TaskIpcData object, or null if the data could not be prepared.
     */
    public TaskIpcData cliUpdateTaskData()
    {
        RdmDebug.entry("TaskDataManager.cliUpdateTaskData()");
        boolean bGotData = true;

        taskIpcData = null;
        // The toid comes from the general info, not from the constructor, so cliSetData or the
        // constructor must have set taskGeneralInfo first.
        taskToid = getTaskGeneralInfo().getToid();
        RdmDebug.debug("toid=" + taskToid);

        // Returns null when the preparation fails, instead of partial IPC data.
        if( !prepareTemplateDataForSaving() )  // OS-dependent preparations in the subclasses
        {
            bGotData = false;
        }

        if( bGotData )
        {
            taskIpcData = prepareIpcDataObject();
        }

        RdmDebug.exit("TaskDataManager.cliUpdateTaskData()");
        return taskIpcData;
    }


    /**
     * Method cliShowMkRdmTaskUsage, not implemented in general.
     * @param toid - the task object identifier.
     */
    public String cliShowMkRdmTaskUsage(long toid)
    {
        sCliErrorMsg = cliRB.getMessage("RDMCLI042E") + "cliShowMkRdmTaskUsage()";
        return null;
    }


    /**
     * Method cliShowChRdmStcUsage, not implemented in general.
     */
    public String cliShowChRdmStcUsage()
    {
        sCliErrorMsg = cliRB.getMessage("RDMCLI042E") + "cliShowChRdmStcUsage()";
        return null;
    }


    /**
     * Validate data for general section of the task wizard.
     * @param key - the key to be processed
     * @param value - the value of the key
     */
    protected void cliValidateGeneral(String key, String value)
    {
        // GENERAL: validate Task Name
        if (key.equalsIgnoreCase("TaskName"))
        {
            // The name must pass the format check first and then be unique; either failure sets
            // bCliSuccess to false and stops further key processing.
            if (ParamValidator.validateTaskName(value))
            {
                if (RdmTaskUtil.checkTaskNameUnique(value))
                {
                    taskGeneralInfo.setTaskName(value);
                    RdmDebug.debug("TaskName validated!");
                }
                else
                {
                    bCliSuccess = false;
                    sCliErrorMsg = cliRB.getMessage("RDMCLI004E");
                    RdmDebug.error("TaskName not unique.");
                }
            }
            else
            {
                bCliSuccess = false;
                sCliErrorMsg = cliRB.getMessage("RDMCLI026E");
                RdmDebug.error("TaskName didn't validate.");
            }
        }
        // GENERAL: validate Task Description
        else if (key.equalsIgnoreCase("TaskDescription"))
        {
            if (ParamValidator.verifyTaskDescription(value))
            {
                taskGeneralInfo.setTaskDescription(value);
                RdmDebug.debug("TaskDescription validated!");
            }
            else
            {
                RdmDebug.error("TaskDescription didn't validate.");
                sCliErrorMsg = cliRB.getMessage("RDMCLI027E");
                bCliSuccess = false;
            }
        }
        // GENERAL: validate Task RunOnConfigured
        else if (key.equalsIgnoreCase("RunOnConfigured"))
        {
            // Only yes, true and 1 in any case mean on; every other value, including typos, turns
            // the option off.
            if (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1"))
            {
                taskGeneralInfo.setRunOnConfiguredSystems(1);
            }
            else
            {
                taskGeneralInfo.setRunOnConfiguredSystems(0);
            }
        }
        // GENERAL: validate Task IgnoreQFails
        else if (key.equalsIgnoreCase("IgnoreQFails"))
        {
            if (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1"))
            {
                taskGeneralInfo.setTaskIgnoreQFailure(1);
            }
            else
            {
                taskGeneralInfo.setTaskIgnoreQFailure(0);
            }
        }
    }




    protected boolean cliIsValidKey(String key)
    {
        boolean ret = false;
        RdmDebug.entry("TaskDataManager.cliIsValidKey(" + key + ')');

        // Known template parameter names come first; the fixed keys below are accepted even when
        // not in the table.
        if (htParameterHashtable.containsKey(key))
        {
            ret = true;
        }
        else if (key.equals("OtherImage") || key.equals("OtherImage_add") || key.equals("OtherImage_remove"))
        {
            ret = true;
        }
        else if (key.equals("PowerRestore"))
        {
            ret = true;
        }
        else if (key.equals("CommandList"))
        {
            ret = true;
        }
        else if (key.indexOf("ConfigureNic_") != -1)
        {
            ret = true;
        }
        else if (key.indexOf("_DiskPartition") != -1)
        {
            ret = true;
        }
        return ret;
    }




    // OS-dependent parameters are prepared in the subclasses
    public boolean cliPrepareOSDependentParam(ArrayList arrlKeys)
    {
        return true;
    }



    /**
     * Validate keys and values for details section of the task wizard.
     * See the actual classes for overriding this method through the validate
     * mechanism.
     * @param arrlKeys  - the Array List of "key=value" strings to be processed.
     *
     * @return true if the validation was successful. Otherwise false.
     */
    public boolean cliValidateKeys(ArrayList arrlKeys)
    {
        RdmDebug.entry("TaskDataManager.cliValidateKeys()");
        bCliSuccess = true;
        final String keyTaskName = "TaskName";
        final String keyRun = "RunOnConfigured";
        final String keyIgnQF = "IgnoreQFails";
        String key = null;
        String value = null;
        boolean taskNameFound = false;


        // validate for each key
        for (int i = 0; i < arrlKeys.size(); i++)
        {
            // Checked before each key, so processing stops at the first key that failed
            // validation.
            if (!bCliSuccess)
            {
                RdmDebug.debug("cliValidateKeys(fail) " + sCliErrorMsg);
                break;
            }

            String keyValueStr = (String)arrlKeys.get(i);
            // Each entry must hold an equals sign; without one indexOf gives -1 and substring
            // throws. Only the first equals sign splits, so the value may contain further ones.
            key = keyValueStr.substring(0, keyValueStr.indexOf("="));
            value = keyValueStr.substring(keyValueStr.indexOf("=") + 1);
            RdmDebug.debug(key + '=' + value);

            if (key.equals(keyTaskName))
            {
                taskNameFound = true;
            }
            // Key matching here is case sensitive, while cliValidateGeneral compares ignoring
            // case.
            if (key.equals(keyTaskName) || key.equals("TaskDescription")
                || key.equals(keyRun) || key.equals(keyIgnQF))
            {
                cliValidateGeneral(key, value);
            }
            else if (key.equals("CommandList"))
            {
                // read the command file
                CommandListController clc = new CommandListController();
                String sCommandList = clc.readCommandFile(value);
                if (sCommandList == null)
                {
                    sCliErrorMsg = cliRB.getMessage("RDMCLI216E") + value + '\n';
                    bCliSuccess = false;
                }
                else
                {
                    setInstanceCommandList(sCommandList);
                }
            }
            else if (cliIsValidKey(key))
            {
                cliValidateTemplateKeyValue(key, value);
            }
            else  // user parameter or unknown key
            {
                int userParmId = 0;
                // User parameter names match ignoring case; a parm ID of 0 means not found.
                if ((userParmId = cliIsUserParam(key)) != 0)
                {
                    cliValidateUserParam(userParmId, key, value);
                }
                else
                {

                    RdmDebug.error("Unknown key:" + key);
                    sCliErrorMsg = cliRB.getMessage("RDMCLI215E") + key + '\n';
                    bCliSuccess = false;
                }
            }
        }// for(;;)

        // A TaskName parameter must be present for these actions
        if ((taskAction == 35 ||
                taskAction == 34) &&
                !taskNameFound)
        {
            sCliErrorMsg = cliRB.getMessage("RDMCLI214E");
            bCliSuccess = false;
        }

        RdmDebug.exit("TaskDataManager.cliValidateKeys()");
        return bCliSuccess;
    }




    /**
     * Validates a template key and its value.
     * See the actual classes for overriding this method through the validate mechanism.
     * <b>Note:</b>
     * <u>This method must be overwritten in the subclasses</u>
     * @param key - the template key
     * @param value - the value of the key
     * @return true if the validation was successful. Otherwise false.
     */
    public boolean cliValidateTemplateKeyValue(String key, String value)
    {
        // Base version always fails, so every template key is rejected unless a subclass overrides
        // it.
        sCliErrorMsg = cliRB.getMessage("RDMCLI042E") + "cliValidateTemplateKeyValue()";
        return false;
    }




    /**
     * This is a stub method that is to be implemented by the specific subclasses
     * of the TaskDataManager to check whether specifc RdmTask can be made from the Template.
     * The method takes no parameters because all the necessary data are stored
     * in the type specific subclass of the TaskDataManager.
     * <b>Note:</b>
     * <u>This method must be overwritten if you need to specidy this check</u>.
     * @return true if the RdmTask can be made for the specific kind of RdmTemplate.
     */
    public boolean cliCanMakeTask()
    {
        sCliErrorMsg = cliRB.getMessage("RDMCLI042E") + "cliCanMakeTask()";
        return false;
    }




    /**
     * This is a stub method that is to be implemented by the specific subclasses
     * of the TaskDataManager to check whether data are prepared for populating the GUI to the user.
     * The method takes no parameters because all the necessary data are stored
     * in the type specific subclass of the TaskDataManager.
     * <br>
     * <u>This method must be overwritten.</u>
     * @return true if data are prepared successfully. Otherwise false.
     */
    public boolean cliPrepareDataInfo()
    {
        sCliErrorMsg = cliRB.getMessage("RDMCLI042E") + "cliPrepareDataInfo()";
        return false;
    }




    public void cliPrepareTaskParamData()
    {
        // Marks images only from arrlSelectedImages, which must be loaded before this call.
        setSelectedImageFlag();
    }



    public Hashtable cliGetParameterHashtable()
    {
        return htParameterHashtable;
    }

    public void cliSetData(TaskGeneralInfo ptaskGenInfo,long  ptaskTempToid,
						   long pCopyFromToid,int pAction,TemplateUtilImplementor impl)
    {
        taskTemplateToid = ptaskTempToid;
        // The template ID is narrowed from the general info to int.
        taskTemplateId = (int)ptaskGenInfo.getTemplateId();
        taskAction = pAction;
        taskToid = ptaskGenInfo.getToid();
        taskCopyFromToid = pCopyFromToid;
        taskGeneralInfo = ptaskGenInfo;
        sInstanceProperties = impl.getPropertiesName();
    }



	public boolean cliApplySTCValue(ClientMachine clientMachine,int stcNumber, String keyName, String keyValue)
	{
		// Base version records an error message but still returns true.
		sCliErrorMsg = cliRB.getMessage("RDMCLI042E") + "cliValidateKeys()";
		return true;
	}

	public boolean cliApplyStructuredSTCValue(ClientMachine clientMachine,int stcNumber, String keyName, String keyValue)
	{
		sCliErrorMsg = cliRB.getMessage("RDMCLI042E") + "cliValidateKeys()";
		return true;
	}


    //========================================
    // Find a given Nic in the list
    // NOT OS-dependent
    //========================================
    protected TaskNicInfo cliFindOneNicInfo( ArrayList arrTF, int nicNum)
    {
        RdmDebug.entry("cliFindOneNicInfo() arrl size: " + String.valueOf(arrTF.size()));

        // An empty list returns null early.
        if (arrTF.size() <= 0)
        {
            return null;
        }

        TaskNicInfo foundNic = null;
        for (int i = 0; i < arrTF.size(); i++)
        {
            foundNic = (TaskNicInfo)arrTF.get(i);
            if (foundNic.getNicNum() == nicNum)
            {
                RdmDebug.debug("nicInfo exists #" + String.valueOf(i));
                break;
            }
            // foundNic is reset after each miss so that a null result means no match.
            foundNic = null;
        }
        RdmDebug.exit("cliFindOneNicInfo()");
        return foundNic;
    }


    //=========================================
    // Find a given Disk in the list
    // NOT OS-dependent
    //=========================================
    protected TaskDiskPartitionInfo cliFindOneDiskInfo(ArrayList arrDiskF, int diskNum, int partNum)
    {
        RdmDebug.entry("cliFindOneDiskInfo() arrl size is " + String.valueOf(arrDiskF.size()));
        TaskDiskPartitionInfo foundDisk = null;

        if (arrDiskF.size() <= 0)
        {
            return null;
        }


        for (int i = 0; i < arrDiskF.size(); i++)
        {
            foundDisk = (TaskDiskPartitionInfo)arrDiskF.get(i);
            if (foundDisk.getDiskNumAsInt() == diskNum)
            {
                if (foundDisk.getPartitionNum() == partNum)
                {
                    RdmDebug.debug("diskInfo exists #" + String.valueOf(i));
                    break;
                }
            }
            // foundDisk is reset after each miss, so only an entry matching both disk and
            // partition number is returned.
            foundDisk = null;
        }

        return foundDisk;
    }

    //=========================================
    // Find a given Disk in the list
    // NOT OS-dependent
    //=========================================
    protected TaskDiskPartitionInfo cliFindOneDiskInfo(ArrayList arrDiskF, String busType, String diskNum, int partNum)
    {
        RdmDebug.entry("cliFindOneDiskInfo() arrl size is " + String.valueOf(arrDiskF.size()));
        TaskDiskPartitionInfo foundDisk = null;

        if (arrDiskF.size() <= 0)
        {
            return null;
        }


        for (int i = 0; i < arrDiskF.size(); i++)
        {
            foundDisk = (TaskDiskPartitionInfo)arrDiskF.get(i);
            // Disk number, partition and bus type must all match; a null disk number or bus type
            // in an entry throws.
            if (foundDisk.getDiskNum().equals(diskNum))
            {
                if (foundDisk.getPartitionNum() == partNum)
                {
                    if (foundDisk.getBusType().equals(busType))
                    {
                        RdmDebug.debug("diskInfo exists #" + String.valueOf(i));
                        break;
                    }
                }
            }
            foundDisk = null;
        }

        return foundDisk;
    }





    /**
     * Apply User Parameters defined by the user; the value "remove" deselects the parameter.
     * @param parmId - User param ID.
     * @param key - user parameter key name
     * @param value - user parameter value.
     */
    public void cliValidateUserParam(int parmId, String key, String value)
    {
        // The value remove, in any case, deselects the parameter and keeps its stored value.
        if (value.equalsIgnoreCase("remove"))
        {
            setUserParamHashtableSelectedValue(parmId, false);
        }
        else // ==> add
        {
            // The value is set before selecting, and both are skipped for an unknown parm ID.
            setUserParamHashtableTaskValue(parmId, value);
            setUserParamHashtableSelectedValue(parmId, true);
        }
    }



    public int cliIsUserParam(String key)  // returns the parm ID of the user parameter, or 0
    {
        int tres = 0;
        // Returns 0 when user parameters are not loaded or empty.
        if ( (arrlTemplateUserParamInfo != null) && !(arrlTemplateUserParamInfo.isEmpty()))
        {
            for (int i = 0; i < arrlTemplateUserParamInfo.size(); i++)
            {
                TemplateParamInfo tmpParamInfo = (TemplateParamInfo)arrlTemplateUserParamInfo.get(i);
                if (tmpParamInfo.getParmName().equalsIgnoreCase(key))
                {
                    tres = tmpParamInfo.getParmId();
                    break;
                }
            }
        }
        return tres;
    }




    /**
     * Is a non-empty task value set for the parameter in the Hashtable?
     * @param keyName - Key Name to find available parameter.
     * @return boolean: true/false
     */
    public boolean cliIsTaskValueExist(String keyName)
    {
        RdmDebug.entry("TaskDataManager.isCliTaskValueExist(" + keyName + ')');

        // Throws NullPointerException for an unknown key.
        TemplateParamInfo paramInfo = (TemplateParamInfo)htParameterHashtable.get(keyName);

        if (paramInfo.getTaskValue() == null)
        {
            RdmDebug.exit("TaskDataManager.isCliTaskValueExist(false)");
            return false;
        }
        else if (paramInfo.getTaskValue().equals(""))
        {
            RdmDebug.exit("TaskDataManager.isCliTaskValueExist(false)");
            return false;
        }
        else
        {
            RdmDebug.exit("TaskDataManager.isCliTaskValueExist(true)");
            return true;
        }
    }



    /**
     * copy from selected template table to selected task table for view.
     * override common method to use on cli
     * @param copytable - type of the source data.
     */
    public void cliCopyFromTemplate(String copytable, boolean bModify)
    {
        RdmDebug.entry("cliCopyFromTemplate => " + copytable);

        if (copytable.equals("Images"))
        {
            List template2View = getAvailableImagesArrayList();
            // The CLI list holds clones, so CLI edits do not change the available images list.
            arrlCliAvailableImages.clear();
            arrlCliAvailableImages.ensureCapacity(template2View.size());
            for (Iterator iter = template2View.iterator(); iter.hasNext();) {
                final Object object = iter.next();
				Assert.assertTrue("Expects xxxImageInfo list objects not " +
						object.getClass().getName() + '.', object instanceof RdmImageInfo);
				arrlCliAvailableImages.add(((RdmImageInfo) object).clone());
            }
            

            // For a new task all flags are cleared so nothing is selected by default; when
            // modifying, the flags copied from the task stay.
            if (!bModify)
            {
            	// clear the selected flag for the task
                RdmDebug.debug("cliCopyFromTemplate(image)-clear selectedflag");
                for (int j = 0; j < arrlCliAvailableImages.size(); j++)
                {
                    RdmImageInfo image2Apply = (RdmImageInfo)arrlCliAvailableImages.get(j);
                    image2Apply.setImageSelected(false); // selected = false;
                }
            }



            RdmDebug.debug("cliCopyFromTemplate(image)" + String.valueOf(arrlCliAvailableImages.size()));
        } // End of Images


        if (copytable.equals("Nic"))
        {
            // nic data are copied only when modifying
            if (bModify)
            {
                // NIC and disk data are copied only when modifying; a new task starts with empty
                // CLI lists.
                List template2View = getTaskNicInfo();
                arrlCliTaskNic.clear();
                arrlCliTaskNic.ensureCapacity(template2View.size());
                for (Iterator iter = template2View.iterator(); iter.hasNext();) {
                    final Object object = iter.next();
					Assert.assertTrue("Expects TaskNicInfo list objects not " +
							object.getClass().getName() + '.', object instanceof TaskNicInfo);
					arrlCliTaskNic.add(((TaskNicInfo) object).clone());
                }
                RdmDebug.debug("cliCopyFromTemplate(nic)" + String.valueOf(arrlCliTaskNic.size()));
            }

        } // End of Nic


        if (copytable.equals("Disks"))
        {
            // disk data are copied only when modifying
            if (bModify)
            {
            	// getDiskPartitionInfo already returns clones, so each element is cloned twice
            	// here.
            	List template2View = getDiskPartitionInfo();
                arrlCliTaskDisk.clear();
                arrlCliTaskDisk.ensureCapacity(template2View.size());
                for (Iterator iter = template2View.iterator(); iter.hasNext();) {
                    final Object object = iter.next();
					Assert.assertTrue("Expects TaskDiskPartitionInfo list objects not " +
							object.getClass().getName() + '.', object instanceof TaskDiskPartitionInfo);
					arrlCliTaskDisk.add(((TaskDiskPartitionInfo) object).clone());
                }
                RdmDebug.debug("cliCopyFromTemplate(disk)" + String.valueOf(arrlCliTaskDisk.size()));
            }

        } // End of Disks




        RdmDebug.exit("cliCopyFromTemplate(OK) => " + copytable);
    }




    /**
     * Image cli special code to handle single select case:
     * deselects all images of the given image type.
     * @param imgTypeId - the image type identifier what to select single image for.
     */
    public void cliImageSingleSelect(int imgTypeId)
    {
        int i;

        i = 0;
        // Only deselects; the caller must select the wanted image afterwards to get a single
        // selection per type.
        while (i < arrlCliAvailableImages.size())
        {
            RdmImageInfo test2ModifyRdmImg = (RdmImageInfo)arrlCliAvailableImages.get(i);
            if (test2ModifyRdmImg.getImageTypeId() == imgTypeId)
            {
                test2ModifyRdmImg.setImageSelected(false);
            }

            i++;
        }  // while
    }






    /**
     * Access to this object's resource bundle from outside of the TaskDataManager.
     * @return - thisRB of type RDMResourceBundle
     */
    public RDMResourceBundle getThisRB()
    {
        return thisRB;
    }


    /**
     * Runs first in both constructors, so the lists are never null when the constructors finish.
     */
    private final void initializeFields()
    {


        taskIpcData = null;
        arrlNicInfo = new ArrayList();
        arrlDiskInfo = new ArrayList();
        arrlTaskParamInfo = new ArrayList();
        arrlSelectedImages = new ArrayList();
        sInstanceCommandList = null;
        // Defaults to a task instance; false means the template itself.
        bTaskInstance = true;  // by default assume this is Task Instance
        sUserParamNextParmIdKey = null;

        // Booleans are kept as the strings 1 and 0 to match how the database stores them.
        trueValue = Integer.toString(1);  // used for booleans to store in db as pure string numbers
        falseValue = Integer.toString(0);

        // additional setter for initial status of the Images
        bRefreshedImages = false;

        //----- CLI -----
        propDirectorInventory = null;
        // The bundle is cast to RDMResourceBundle, so it fails with ClassCastException if
        // getBundle returns another type.
        cliRB = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.cli.nls.CliNLS");
        thisRB = null;
        arrlCliTaskNic = new ArrayList();
        arrlCliTaskDisk = new ArrayList();
        arrlCliAvailableImages = new ArrayList();


    }  // end of initialize fields


    /**
     * constructor to start TDM stand-alone
     */
    public TaskDataManager()
    {
        // initialize all fields
        initializeFields();
        RdmDebug.entryExit("TaskDataManager.TaskDataManager()");
    }


    /**
     * constructor to start TDM from INSIDE the TEMPLATE
     * @param taskMgr
     *          The TaskTemplateManager object giving access to the task data.
     */
    public TaskDataManager(TaskTemplateManager taskMgr)
    {
        super(taskMgr);
        // initialize all fields
        initializeFields();

        RdmDebug.entry("TaskDataManager.TaskDataManager()");

        // templateManager is set only by this constructor; the no-argument constructor leaves it
        // null, so methods that call it fail there.
        templateManager = taskMgr;
        taskTemplateToid = templateManager.getTaskTemplateToid();
        taskTemplateId = templateManager.getTemplateId();
        taskAction = templateManager.getTaskAction();
        taskToid = templateManager.getTaskToid();
        // The copy-from toid starts equal to the task's own toid.
        taskCopyFromToid = taskToid;
        taskGeneralInfo = templateManager.getTaskGeneralInfo();

        // The properties name comes from the manager here, while cliSetData takes it from the
        // given implementor.
        sInstanceProperties = taskMgr.getInstancePropertiesString();
        RdmDebug.exit("TaskDataManager.TaskDataManager()");
    }

} // end of TaskDataManager
