package com.ibm.rdm.template.base;

import com.ibm.rdm.AccessingRdmSystemValuesException;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmSystemValues;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.FileUpdateReferences;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.datacommon.RdmImageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * Default template utility implementation. Subclasses set nlsBundle, iTemplateId and the protected
 * fields to describe their own template.
 */
public class TemplateUtilBase implements TemplateUtilImplementor,
										 RDMConstants 
{
  /***
   * The default constructor  
   ***/
  public TemplateUtilBase()
  {
    // The fields are initialised before the bundle name and ID are set, so lists and keys start
    // empty rather than null. The data manager and properties names stay null.
    initFields();
    nlsBundle = "com.ibm.rdm.template.base.nls.BaseNLS";
    iTemplateId = 0;
  }
  
  protected String nlsBundle;
  protected int iTemplateId;
  
  private RDMResourceBundle rdmResourceBundle;
  
  /***
   * A method to return the resource bundle associated with this template
   **/
  public RDMResourceBundle getResourceBundle()
  {   
	  // The bundle is looked up again on every call and cast to RDMResourceBundle. A bundle of any
	  // other class makes the cast throw.
	  rdmResourceBundle = (RDMResourceBundle)ResourceBundle.getBundle(nlsBundle);

	  return rdmResourceBundle;
  }
  
  /***
   * Retrieve the code for this template
   *@return the template code for this class
   **/
  public int getTemplateId()
  {
	return iTemplateId;
  }
  /***
   * Set the code for this template
   *@param iTemplateId - the template code for this class
   **/
  public void setTemplateId(int iTemplateId)
  {
	this.iTemplateId = iTemplateId;
  }
  
  protected ArrayList arrlTaskTableNames;
  /***
   * The names of the tables that hold the list of images.
   * The default is an empty list.
   ***/   
  public ArrayList getImageTableNames()
  {
    return arrlImageTableNames;
  }
  
  protected ArrayList arrlImageTableNames;
  /***
   * This method is used to return the names of the tables in which
   * there may be task ids for the templates. The default is an empty list.
   * 
   * @return the table names
   ***/
  public ArrayList getTaskTableNames()
  {
     return arrlTaskTableNames;
  }

  /***
   * This is the internal image table name for the template.
   * The default return is an empty string.
   *@return the image table name
   ***/
  public String getTemplateImageTableName()
  {
     return sTemplateImageTableName;
  }  
  protected String sTemplateImageTableName;
  
  /***
   * This gets the last key that was produced in the RdmImage table
   * that is used to index with the template table
   *@return the last key value generated
   ***/
  public String  getRdmImageTableLastKey()
  {
	
	return sRdmImageTableLastKey;  
  }
  protected String sRdmImageTableLastKey;
  
  /***
   * This gets the next key for the structured table parameters
   * of the template
   *@return the next key value
   ***/
  public String getTemplateStructuredTableParameterNextKey()
  {
	return sTemplateStructuredTableParameterNextKey;
  }
  protected String sTemplateStructuredTableParameterNextKey;
  
  /***
   * This gets the next key for the user parameters
   * of the template
   *@return the next key value
   ***/
  public String getTemplateUserParameterNextKey()
  {
    return sTemplateUserParameterNextKey;
  }
  protected String sTemplateUserParameterNextKey;


  /***
   * This is used to get naming fields for a data manager required information. 
   * This is presumed to need to always be overridden. 
   * The default return is null.
   * 
   * @return the names of the data manager class for this template
   ***/
  public String getDataManagerClassName()
  {
	  return sDataManagerClassName;
	  
	  
  }
  protected String sDataManagerClassName ;

  /***
   * This is used to get naming fields for a data manager required information. 
   * This is presumed to need to always be overridden. 
   * The default return is null.
   * 
   * @return the names of the resource name properties file for this template
   ***/
  public String getPropertiesName()
  {
	  return sPropertiesName;	
	  
	  
  }
  protected String sPropertiesName ;
  
  /***
   * <p>Get a List of dependent images</p>
   * <p>Not very complex and really just results in a one to many linkage 
   * between an RdmServer and its images where the token used to do the lookup 
   * is thrown into the SQL</p>
   * 
   * <p>For more complex situations (such as when the image lookup can be 
   * different depending on the seleted customer) this function is immplemented
   * and calling methods are aware that it should not be blindly implemented.</p>
   *
   *@param iRdmServerID - 
   *
   *@return null by default
   ***/
  public ArrayList getDependentImages( long iRdmServerID )
  {
	  // Most of the time there will not be dependent images
	  return null;
  }
  
  protected boolean bHasDependentImages;
  /***
   * check for dependent images
   *@return true/false
   ***/
  public boolean hasDependentImages()
  {
	  return bHasDependentImages;
  }
  
  /***
   * This is used to build the array of user define (non-structured table) parameters
   * do the template will work properly through the run parameters jsp
   *@param taskID - the task id for the template
   *@return an array of Longs with the specific task parameter
   ***/
  public ArrayList getUserDefinedParamtersForTask(long taskID)
  {
	  ArrayList runDbActionResults;
	  ArrayList finalizedResults;
	  RunDbAction getSpecificTaskParmListRunDbAction = new RunDbAction();
	  // User-defined parameter IDs lie in the range from 1000000 up to but not including 2000000.
	  String sSqlToRun =  RdmUtil.sqlSubstituteSubstring("SELECT ParmId FROM TaskParameter WHERE (toid = %1 AND ParmId >= 1000000 AND ParmId < 2000000)",
                                                         "%1",
                                                         String.valueOf(taskID));

	  finalizedResults = new ArrayList();
	  runDbActionResults = getSpecificTaskParmListRunDbAction.queryDb(sSqlToRun, 
				   														  "com.ibm.rdm.base.DbColumnReturnSingleLong");
	  // The connection is closed right after the query, on every path, before the results are
	  // read.
	  getSpecificTaskParmListRunDbAction.closeConnection();
	  if(runDbActionResults != null && runDbActionResults.size() != 0)
	    {
		  DbColumnReturnSingleLong dbColumnReturnSingleLong ;
		  long specificParm;
		  for (int i=0;  i < runDbActionResults.size(); i++)
			 {
				dbColumnReturnSingleLong = (DbColumnReturnSingleLong)runDbActionResults.get(i);
				specificParm = dbColumnReturnSingleLong.getValue();
				  
				finalizedResults.add(new Long(specificParm));
			 }
	    }
	  
	  // Never returns null. No rows gives an empty list.
	  return finalizedResults;
  }
  /***
   * This is used to build the array of structured table parameters
   * do the template will work properly through the run parameters jsp
   *@param taskID - the task id for the template
   *@return an array of Longs with the specific task parameter
   ***/
  public ArrayList getStructuredTableParamtersForTask(long taskID)
  {
	  ArrayList runDbActionResults;
	  ArrayList finalizedResults;
	  RunDbAction getSpecificTaskParmListRunDbAction = new RunDbAction();
	  // Structured table parameters are any IDs of 3000000 or more. Note the gap from 2000000 to
	  // 2999999, which neither method returns.
	  String sSqlToRun =  RdmUtil.sqlSubstituteSubstring("SELECT ParmId FROM TaskParameter WHERE (toid = %1 AND ParmId >= 3000000)",
                                                         "%1",
                                                         String.valueOf(taskID));

	  finalizedResults = new ArrayList();
	  runDbActionResults = getSpecificTaskParmListRunDbAction.queryDb(sSqlToRun, 
				   														  "com.ibm.rdm.base.DbColumnReturnSingleLong");
	  getSpecificTaskParmListRunDbAction.closeConnection();
	  if(runDbActionResults != null && runDbActionResults.size() != 0)
	    {
		  DbColumnReturnSingleLong dbColumnReturnSingleLong ;
		  long specificParm;
		  for (int i=0;  i < runDbActionResults.size(); i++)
			 {
				dbColumnReturnSingleLong = (DbColumnReturnSingleLong)runDbActionResults.get(i);
				specificParm = dbColumnReturnSingleLong.getValue();
				  
				finalizedResults.add(new Long(specificParm));
			 }
	    }
	  
	  return finalizedResults;
  }

  /*
   * updateImageReferencesInFiles
   *	populate an in-memory list of Internal names. open TemplateRoot recursively descending and find all files of extensions
   *		RDM_STR_ARR_FILE_EXTENSIONS_WITH_POSSIBLE_IMAGE_REFERENCES or file names RDM_STR_ARR_FILE_NAMES_WITH_POSSIBLE_IMAGE_REFERENCES
   *		for each, look for InternalNames and add '.zip' to them.
   */
  public void updateImageReferencesInFiles(long templateid,String subDir)
  {
	  RunDbAction actionObj = new RunDbAction();

	  /*alter the db */
	  actionObj.updateDb("Update RdmImage set InternalName =  InternalName + '.zip' where " +
				         "templateId = " + Long.toString(templateid) + " and imageSource = " + 
				         1);
	  
	  /* 1. populate an in-memory list of Internal names */
	  ArrayList resultList = actionObj.queryDb("select internalName from RdmImage where " +
		                         "templateId = " + Long.toString(templateid) + " and imageSource = " +
		                         1, 
		                     	 "com.ibm.rdm.base.DbColumnReturnSingleString");
    
	  // 16385 is the only return code treated as success for this query. Any other code only logs
	  // an error.
	  if (actionObj.getReturnCode() != 16385)
      {
		  RdmDebug.error("Error getting list of images to add .zip extension to", new Exception());
      }
      
      else if (resultList != null)
      {
		String templateRoot = RdmSystemValues.getTemplateRoot();
		// A subDir is appended to the template root before the null check below, so a null root
		// turns into the string "null" followed by the separator and subDir.
		if(subDir != null){
			templateRoot = templateRoot + File.separatorChar + subDir;
		}
		if( templateRoot == null )
	    {
	      RdmDebug.error("Failed to get TemplateRoot dir", new AccessingRdmSystemValuesException());
	    }
		
		String extensions[] = RDM_STR_ARR_FILE_EXTENSIONS_WITH_POSSIBLE_IMAGE_REFERENCES;
		String fileNames[] = RDM_STR_ARR_FILE_NAMES_WITH_POSSIBLE_IMAGE_REFERENCES;
                
		// Entries whose value is null are left as null in the search list rather than removed.
		String searchList[] = new String[resultList.size()];
		
		for (int i=0; i < searchList.length; i++)
		{
			String value = ((DbColumnReturnSingleString)resultList.get(i)).getValue();
	
       		if(value != null)
       		{
       			searchList[i] = value;
       		}   
		}
		
		FileUpdateReferences fileUpdate = new FileUpdateReferences();
		fileUpdate.setExtensionsOfInterest(extensions);
		fileUpdate.setFileNamesOfInterest(fileNames);
		fileUpdate.setSearchList(searchList);
	
		fileUpdate.traverseTree(new File(templateRoot));
      }
	  actionObj.closeConnection();
	  
  }

  /***
   * Get the list of supporting files needed or kept by a template
   *
   *@param sTaskName - the task name
   *
   *@return arraylist of the files (empty by default)
   ***/
  public ArrayList getSupportingFiles(String sTaskName)
  {
	  return new ArrayList();

  }
  /*****
   * A method need to get back the parent task id for the dongle. This 
   * can be and most likely is overridden by the base users.
   * 
   * @return - (String)sParentTaskID
   ******/
  public String getParentTaskID()
  {
    return sParentTaskID;
  }
  protected String sParentTaskID ;
  
  /*****
   * Whether the template supports multi-volume images. This 
   * can be overridden by the base users.
   * 
   * @param rdmImageInfo - the image to take a look at
   * @return - false by default
   ******/
  public boolean supportMultiVolumeImage(RdmImageInfo rdmImageInfo)
  {
    return false;
  }

  /**
   * Declared final so the constructor's initialisation cannot be replaced by a subclass.
   */
  private final void initFields()
  {
	// Creates the objects to hold the last key information
    arrlTaskTableNames = new ArrayList();
    arrlImageTableNames = new ArrayList();
    
    bHasDependentImages = false;
    sRdmImageTableLastKey = "";
    sTemplateImageTableName = "";
    sTemplateStructuredTableParameterNextKey = "";
    sTemplateUserParameterNextKey = "";
    
    sParentTaskID = "";
  }
  
}
