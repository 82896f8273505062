package com.ibm.rdm.template.base;

import com.ibm.rdm.template.datacommon.RdmImageInfo;

import java.util.ArrayList;

/**
 * Contract that each template or dongle combination implements to describe its tables, keys,
 * parameters and images to the shared template code.
 */
public interface TemplateUtilImplementor
{
  /***
   * A method to return the resource bundle associated with this template
   **/
  public RDMResourceBundle getResourceBundle();
  /***
   * Retrieve the code identifier (as an int) for this template.
   *@return the template code for this class
   **/
  public int getTemplateId();
  /***
   * Set the code for this template
   *@param iTemplateId - the template code for this class
   **/
  public void setTemplateId(int iTemplateId);
   /***
   * The names of the tables where the template will look to get a list of the images.
   * 
   * @return the table names
   ***/
  public ArrayList getImageTableNames();

  /***
   * The names of the tables where the template will look to get a list of the supported
   * tasks.
   * 
   * @return the table names
   ***/
  public ArrayList getTaskTableNames();
  
  /***
   * This is the internal image table name for the template.
   *@return the image table name
   ***/
  public String getTemplateImageTableName();
  
  /***
   * This gets the last key that was produced in the RdmImage table
   * that is used to index with the template table
   *@return the last key value generated
   ***/
  public String getRdmImageTableLastKey();
  
  /***
   * This gets the next key for the user parameters of the template
   *@return the next key value
   ***/
  public String getTemplateUserParameterNextKey();
  
  /***
   * This gets the next key for the structured table parameters of the template
   *@return the next key value
   ***/
  public String getTemplateStructuredTableParameterNextKey();

  /***
   * Get the name of the data manager class for this (template/dongle) combination
   * @return class name or null if none required.
   ***/
  public String getDataManagerClassName();
  /***
   * Get the name of the resource name properties file for this (template/dongle) combination
   * @return resource name properties or null if none required.
   ***/
  public String getPropertiesName();
  
  /***
   * <p>Get a List of dependent images</p>
   * <p>Not very complex and really just results in a one to many linkage 
   * between an dongle/template combination and its images where the token used to do the lookup 
   * is thrown into the SQL</p>
   * 
   * <p>For more complex situations (such as when the image lookup can be 
   * different depending on the seleted customer) this function is immplemented
   * and calling methods are aware that it should not be blindly implemented.</p>
   * 
   *
   *@param regGroupID - 
   *
   *@return arraylist (or null)
   ***/
  public ArrayList getDependentImages(long regGroupID);
  
  /***
   * check for dependent images
   *@return true/false
   ***/
  public boolean hasDependentImages();
  
  
  /***
   * This is used to build the array of user define (non-structured table)) parameters
   * do the template will work properly through the run parameters jsp
   *@param taskID - the task id for the template
   *@return an array of Longs with the specific task parameter (or empty)
   ***/
  public ArrayList getUserDefinedParamtersForTask(long taskID);
  /***
   * This is used to build the array of structured table (mulitrow info) parameters
   * do the template will work properly through the run parameters jsp
   *@param taskID - the task id for the template
   *@return an array of Longs with the specific task parameter (or empty)
   ***/
  public ArrayList getStructuredTableParamtersForTask(long taskID);
  /***
   * Get the list of supporting files needed or kept by a template
   *
   *@param pmoID - the identifier to look up the files for
   *
   *@return arraylist of the files
   ***/
  public ArrayList getSupportingFiles(String pmoID);
  
  /*****
   * A method need to get back the parent task id for the dongle. This 
   * can be and most likely is overridden by the base users.
   * 
   * @return - (String)sParentTaskID
   ******/
  public String getParentTaskID();
  
  /*****
   * Whether the template supports multi-volume images.
   * 
   * @param rdmImageInfo - the image to take a look at
   * @return - truth of the statement
   ******/
  public boolean supportMultiVolumeImage(RdmImageInfo rdmImageInfo);

 
}
