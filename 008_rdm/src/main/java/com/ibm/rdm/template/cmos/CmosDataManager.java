package com.ibm.rdm.template.cmos;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.TaskDataManager;
import com.ibm.rdm.template.datacommon.TaskImageInfo;
import com.ibm.rdm.template.datacommon.TemplateParamInfo;
import com.tivoli.twg.libs.Command;

import java.util.ArrayList;

/**
 * CmosDataManager class - gets the data for the pages on the CMOS task
*/
public class CmosDataManager extends TaskDataManager implements CmosTemplateConstants {

  /** CmosTemplateManager - reference to template manager for this template */
  private CmosTemplateManager cmosTemplate = null;

  // ==================================================================
  // PUBLIC METHODS - called from other objects
  // ==================================================================

  /**
   * Method that tells CmosDataManager to prepare data to show on the pages.
   * @return true for success.
   */
  public boolean prepareCmosDataInfo()
  {
   // get TemplateParamInfo instances for template default values from SrvDefaultParmInfo table
   // plus the last instance values from the TaskParmInfo table
   if (!prepareTemplateParamData())
   {
        // Each prepare step depends on the ones before it, so the first failure stops the chain
        // and later collections are left as they were.
        return false;
   }
   // get TaskParmInfo instances
   if (!prepareTaskParamData())
   {
        return false;
   }
   // get selected images - TaskImageInfo instances
   if (!prepareSelectedImagesData())
   {
       return false;
   }
   // get available images - CmosImageInfo instances
   if (!prepareAvailableImagesData())
   {
        // Available images must be loaded before the image types, which are built from both the
        // selected and available lists.
        return false;
   }
   // from the above, prepare the image types
   if (!prepareImageTypesData())
   {
       return false;
   }

   return true;
  } // method prepareCmosDataInfo()

  /**
   * Method that is used to get a CmosImageInfo instance from the available images hashtable
   * using the id key.
   *
   * @param imageId - key to use for lookup
   * @return CmosImageInfo if found in collection, else null.
   */
  public CmosImageInfo getCmosImageHashtableValue(int imageId)
  {
    // Returns null when the id is not in the hashtable; the key is boxed as an Integer, so the
    // lookup matches only Integer keys.
    return ((CmosImageInfo)this.htImageHashtable.get(new Integer(imageId)));
  }

  /**
   * Method that is used to set the selected value of a CmosImageInfo instance in the available images hashtable.
   *
   * @param imageId - id of the instance to modify
   * @param isSelected - true if selected, else false
   */
  public void setCmosImageHashtableValue(int imageId, boolean isSelected)
  {
        ((CmosImageInfo)this.htImageHashtable.get(new Integer(imageId))).setImageSelected(isSelected);
  }

  /**
   * Method that tells CmosDataManager to prepare TaskImageInfo instances from TaskImageInfo
   * table for data on the selected image.
   * @return true for success.
   */
  public boolean prepareSelectedImagesData()
  {
    RdmDebug.debug("prepareSelectedImagesData()");
    TaskImageInfo theTaskImage;

    // start with a new array list
    this.arrlSelectedImages = new ArrayList();
    // The new list made just above is replaced at once by the database result, so only that result
    // is kept.
    this.arrlSelectedImages = this.getAllTaskImageFromDatabase(this.taskTemplateId, this.taskToid);

    // each task image belongs to a parameter. Must know which parameter
    // (through its ID) to assign the column number from the task image
    for (int ix = 0; ix < this.arrlSelectedImages.size(); ix++)
    {
        // Parameter id 1001 is the CmosImage parameter; its column number is copied onto the
        // "CmosImage" entry, and if several rows match, the last one wins.
        theTaskImage = (TaskImageInfo) this.arrlSelectedImages.get(ix);
        // if it is for the CmosImage parameter, remember that column number
        if (theTaskImage.getParmId() == 1001)
        {
            ((TemplateParamInfo)this.htParameterHashtable.get("CmosImage")).setColumnNumber(theTaskImage.getTaskColumnNumber());
        }
    }

    // Always reports success, so prepareCmosDataInfo never stops at this step.
    return true;
  } // method prepareSelectedImagesData()

  /**
   * Prepare the selected TaskImageInfo instances for saving to the TaskImageInfo table.
   */
  public void prepareTaskImageInfoForSaving() {
    // set all the values for the TaskImageInfo instances to be saved
    this.prepareSelectedImagesForSaving();

    // The selected list has just been rebuilt from the available images, so this count reflects
    // the current checkbox state.
    RdmDebug.debug( "arrlSelectedImages count is " + String.valueOf(this.arrlSelectedImages.size()) );
    // Set the column number of the task image records for the CmosImage parameter.
    // For the CMOS task, the column number is taken from the number stored on the parameter.
    int iCilmasColumnNumberOfParameter = ((TemplateParamInfo) this.htParameterHashtable.get("CmosImage")).getColumnNumber();
    // Every rebuilt record gets the single column number stored on the CmosImage parameter, so all
    // CMOS image rows share one column.
    for (int ix = 0; ix < this.arrlSelectedImages.size(); ix++)
    {
        // get selected TaskImageInfo instance
        TaskImageInfo taskImageInfo = (TaskImageInfo) this.arrlSelectedImages.get(ix);
        if (taskImageInfo.getParmId() == 1001)
        {
            taskImageInfo.setTaskColumnNumber(iCilmasColumnNumberOfParameter);
        }
    }
  } // prepareTaskImageInfoForSaving

  /**
   * Method that is used to prepare TaskImageInfo instances for saving to the TaskImageInfo table.
   * Some of the properties of these task image instances will be exactly the same as instances from
   * the collection of available images. Basically this method just clears some of the fields and
   * reconstitutes them with the new values for the next save operation.
   */
  public void prepareSelectedImagesForSaving() {
    // clear the list to remove the old selections
    this.arrlSelectedImages.clear();

    // loop through for all available images, looking for the ones that are selected
    for (int ix = 0; ix < this.arrlAvailableImages.size(); ix++)
    {
        // get available CmosImageInfo instance
        CmosImageInfo cmosImageInfo = (CmosImageInfo) this.arrlAvailableImages.get(ix);

        // if the available image is selected, create a task image instance
        if (cmosImageInfo.isImageSelected())
        {
            // move important data from cmosImageInfo instance to taskImageInfo
            TaskImageInfo taskImageInfo = new TaskImageInfo();
            // Both branches set the same parameter id and name, so every selected image is saved
            // under the CmosImage parameter whatever its type id.
            if (cmosImageInfo.getImageTypeId() == 1)
            {
                taskImageInfo.setParmId(1001);
                taskImageInfo.setParmName("CmosImage");
            }
            else
            {
                taskImageInfo.setParmId(1001);
                taskImageInfo.setParmName("CmosImage");
            }
            // Only name, id and type are copied; the column number is filled in afterwards by
            // prepareTaskImageInfoForSaving.
            taskImageInfo.setSelectedImageExternalName(cmosImageInfo.getExternalName());
            taskImageInfo.setSelectedImageId(cmosImageInfo.getImageId());
            taskImageInfo.setSelectedImageTypeId(cmosImageInfo.getImageTypeId());
            // add the new selected TaskImageInfo instance to the old arraylist
            this.arrlSelectedImages.add(taskImageInfo);
        }
    }
  } // prepareSelectedImagesForSaving()

  /**
   * Tells CmosDataManager to prepare template data for saving.
   * @return true for success.
   */
  public boolean prepareTemplateDataForSaving()
  {
      // The steps below return nothing, so this method always ends up returning true.
      boolean bResult = false;

      // prepare TaskParmInfo instances created from user input
      this.prepareTaskParamInfoForSaving();

      // prepare TaskImageInfo instances created from user selection of images
      this.prepareTaskImageInfoForSaving();

        // prepare wizard only values
        this.prepareStcOnlyTaskParamInfoForSaving();

      // if you made it this far, success!
      bResult = true;

      return bResult;
  } // prepareTemplateDataForSaving

  /**
   * Tells task data manager to prepare a Command object with enough data to send to
   * target system to process the task that the user just defined.
   * @return Command object holding the task data.
   */
  public Command prepareSendingTaskDataToServer()
  {
      // get a command object on which to set input parameters
      // call routine from template manager
        Command cmd = cmosTemplate.prepareSendingTaskDataToServer();

      // set the task data inputs
      // prepare task data to send to target syetem
      this.taskIpcData.setTaskParamArrayList(this.arrlTaskParamInfo);
      // The list passed here is the one rebuilt by prepareTemplateDataForSaving, so that method
      // must run first for current selections to be sent.
      this.taskIpcData.setTaskImageArrayList(this.arrlSelectedImages);

      // use template manager to set the input parameter values into the command object
      cmosTemplate.setCommandInputParameter(cmd, taskIpcData);

      return cmd;
  } // method prepareSendingTaskDataToServer

  /**
   * Method that is used to get all available RDM images from the database.
   *
   * @param imageTypeId the type of image; not used, all CMOS images are returned.
   * @return ArrayList of RdmImageInfo instances.
   */
  public ArrayList getRdmImagesFromDatabase(int imageTypeId)
  {
    // return all images of the appropriate derrived type
    return getRdmImagesFromDatabase();
  }

  /**
   * Method that is used to get all available RDM images from the database.
   *
   * @return ArrayList of CmosImageInfo instances.
   */
  public ArrayList getRdmImagesFromDatabase()
  {
    // Columns are listed in the order the CmosImageInfo ResultSet constructor reads them: base
    // rdmImage fields first, then the four cmosImage fields. Reordering them breaks that mapping.
    String sQuery = "SELECT  rdmimage.id, rdmimage.externalName, rdmimage.internalName, rdmimage.description, rdmimage.templateId, rdmimage.imageTypeId, "
		    + " rdmimage.dateCreated, rdmimage.dateLastUse, rdmimage.executableName, rdmimage.executableParms, rdmimage.sizeInMegs, "
		    + "cmosImage.biosProductType, cmosImage.biosLevel, cmosImage.bIgnoreBiosLevel, cmosImage.dependingBiosImageId "
		    + "FROM rdmImage, cmosImage "
		    + "WHERE (rdmImage.templateId = 2 and rdmImage.id = cmosImage.rdmImageId)"; // 2 = database rdm template id

    // run query and return results as object list
    return queryDb(sQuery,"com.ibm.rdm.template.cmos.CmosImageInfo");
  }

  /**
   * Method that prepares the data available for the task when doing command line processing.
   *
   * @return true for success, else false for failure.
   */
  public boolean cliPrepareDataInfo()
  {
      RdmDebug.entryExit("CmosDataManager.cliPrepareDataInfo()");

      // Command line processing loads exactly the same data as the notebook does.
      return prepareCmosDataInfo();
  }


  // ==================================================================
  // CONSTRUCTORS
  // ==================================================================

  /**
   * Default constructor for CmosDataManager, used for command line processing.
   */
  public CmosDataManager()
  {
    super();

    RdmDebug.entry("CmosDataManager.CmosDataManager(cli)");
	
    // The command line constructor always works on a template, never a task instance.
    this.bTaskInstance = false;

    // name of parm id key that contains the next id to use when creating user parms
    this.sUserParamNextParmIdKey = "CmosUserParamNextId";

    RdmDebug.exit("CmosDataManager.CmosDataManager(cli)");
  }

  /**
   * Constructor for CmosDataManager.
   * @param cmosTemplate Instance of CmosTemplateManager that sees this CmosDataManager.
   * @param bTaskInstance true if this is a task, false if it is a template.
   */
  public CmosDataManager(CmosTemplateManager cmosTemplate, boolean bTaskInstance)
  {
    // always store the template and call base class constructor
    super(cmosTemplate);
    // Kept as the CMOS subtype so CMOS-specific template manager calls can be made without
    // casting.
    this.cmosTemplate = cmosTemplate;

    // remember if this is a template or a task
    this.bTaskInstance = bTaskInstance;

    // name of parm id key that contains the next id to use when creating user parms
    this.sUserParamNextParmIdKey = "CmosUserParamNextId";
  }
} // class CmosDataManager
