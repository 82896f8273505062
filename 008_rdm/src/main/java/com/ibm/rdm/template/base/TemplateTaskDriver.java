/*
 * Routes task command strings to handlers and gives file, platform and logging helpers to the task
 * code. processCommandLine sends scan-output and user-prompt commands to ScanTaskDriver, handles
 * asset ID updates and cancellation itself, and sends fibre isolation and LUN host-type commands
 * to RsTaskDriver. A command that matches none of these comes back unchanged. readFile uses a
 * local file or downloads a missing one over HTTP from the given address, and removeFile deletes a
 * file or a directory's direct children. handleUpdateAssetID rewrites asset inventory keys and
 * returns the next command to run.
 */
package com.ibm.rdm.template.base;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.DbAccessBase;
import com.ibm.rdm.dserver.exception.DsException;
import com.ibm.rdm.dserver.http.HttpUtils;
import com.ibm.rdm.template.rs.RsTaskDriver;
import com.ibm.rdm.template.scan.ScanTaskDriver;
import com.ibm.rdm.tools.replication.ReplicationManager;
import com.ibm.sysmgt.platform.Platform;
import com.tivoli.twg.engine.TWGManagedObject;
import com.tivoli.twg.engine.TWGObject;
import com.tivoli.twg.engine.TWGTask;
import com.tivoli.twg.engine.TWGTaskActivation;
import com.tivoli.twg.libs.LongValueSet;
import com.tivoli.twg.log.TWGRas;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;

public class TemplateTaskDriver extends DbAccessBase implements RDMConstants, PMOMgrConst
{

  public TemplateTaskDriver()
  {
	super();
	RdmDebug.entryExit("TemplateTaskDriver.TemplateTaskDriver()");
  }
  /**
   * Each recognised command either returns at once or replaces sCmdToProcess with the handler's
   * result. The single exit at the end then returns that result, or the original string when no
   * name matched. Names are compared without regard to case.
   */
  public String processCommandLine( String sCmdToProcess,
									long taskID, 
									long pmoID,  
									String sIpAddy,  
									int iPort, 
									String sMacAddy,  
									TWGTaskActivation myTaskActivation, 
									String sPreviousResults, 
									String sBypassLockCode )
  {
	RdmDebug.entry("TemplateTaskDriver.processCommandLine()");
	// Scan output and user prompt both need a non-null IP and MAC address. Without them the caller
	// gets an error string in place of the handler's result.
	if (sCmdToProcess.equalsIgnoreCase("HandleScanOutput"))
	  {
		ScanTaskDriver myScanTaskDriver = new ScanTaskDriver() ;
		if( (sIpAddy != null) && (sMacAddy != null) )
		  {
	      	RdmDebug.exit("TemplateTaskDriver.processCommandLine()1");
	  	  	return myScanTaskDriver.handleScanOutput(
												  taskID, 
												  pmoID,  
												  sIpAddy,  
												  iPort, 
												  sMacAddy,  
												  myTaskActivation, 
												  sPreviousResults);

		  }	
		RdmDebug.error("Error: either IP or Mac are not valid (null ptr)");
		return "Error:Null pointer in IP or Mac Address";
	  }

	if (sCmdToProcess.equalsIgnoreCase("HandleUserPrompt"))
	  {
		ScanTaskDriver myScanTaskDriver = new ScanTaskDriver() ;
		if( (sIpAddy != null) && (sMacAddy != null) )
		  {
	      	RdmDebug.exit("TemplateTaskDriver.processCommandLine()1.5");
	  	  	return myScanTaskDriver.handleUserPrompt(
													taskID, 
													pmoID,  
													sIpAddy,  
													iPort, 
													sMacAddy,  
													myTaskActivation, 
													sPreviousResults);

		  }	
		RdmDebug.error("Error: either IP or Mac are not valid (null ptr)");
		return "Error:Null pointer in IP or Mac Address";
	  }

	// The handler's value is returned directly, so this command can yield null when no asset write
	// is needed.
	if (sCmdToProcess.equalsIgnoreCase("UpdateAssetID"))
	  {
	      // The first two arguments go into handleUpdateAssetID's pmoID and assetIDTaskID
	      // parameters, in the order pmoID then taskID.
	      return handleUpdateAssetID(pmoID, taskID, myTaskActivation, sPreviousResults);
	  }
	
	if( sCmdToProcess.equalsIgnoreCase("TaskCancelled") )
	  {
		sCmdToProcess = cancelledTaskCleanup(myTaskActivation, sPreviousResults);
	  }
	
	else if ( sCmdToProcess.equalsIgnoreCase("IsolateServerIfFibre") )
	{
		sCmdToProcess = new
		RsTaskDriver().isolateServer(taskID, myTaskActivation, sPreviousResults);
	}
	else if ( sCmdToProcess.equalsIgnoreCase("UnisolateServerIfFibre") )
	{
		sCmdToProcess = new
		RsTaskDriver().unisolateServer(taskID, myTaskActivation, sPreviousResults);
	}
	else if ( sCmdToProcess.regionMatches(true, 0, "SetLunHostTypeIfFibre", 0, 21) )
	{
		sCmdToProcess = new
		RsTaskDriver().setLunHostType(sCmdToProcess, taskID, myTaskActivation, sPreviousResults);
	}
	
	RdmDebug.exit("TemplateTaskDriver.processCommandLine()");
	return sCmdToProcess;
  }
  /**
   * Returns 0 when the file already exists locally or was downloaded. It returns 1 when the server
   * reports the file as not found, and 2 for any other DsException from the download.
   */
  public int readFile ( String sFile, String sIpAddr, int iPort, String sFilePrefix, boolean bFullPath )
  {
	RdmDebug.entry("TemplateTaskDriver.readFile()");
	File fObj = null;
	int iRetVal = 0;
	String sFullPath;
	// A relative name is placed in TempPath with the prefix in front. For example, prefix "scan_"
	// and file "a.txt" give TempPath + separator + "scan_a.txt".
	if( !bFullPath )
	  {
		sFullPath = sFilePrefix + sFile;
		sFullPath = getSystemParm("TempPath") + File.separator + sFullPath;
	  }
	else
	  {
		sFullPath = sFile;
	  }
	fObj = new File (sFullPath);
	// The download happens only when the file is missing, so an existing local copy is never
	// refreshed.
	if (!fObj.exists())
	  {
		try
		{
		  String sTmpFile = sFullPath;
		  sTmpFile = sTmpFile.substring( getSystemParm("BasePath").length() );
		  sTmpFile = sTmpFile.replace('\\','/');
		  String sURL = "http://" + sIpAddr;
		  sURL += ':';
		  sURL += String.valueOf(iPort);
		  sURL += sTmpFile;
		  RdmDebug.debug("getURL = " + sURL );
		  HttpUtils.getURL( sURL, sFullPath );
		}
		catch( DsException e )
		{
		  iRetVal = 2;
		  // Some not-found failures arrive wrapped in a DsException, so the message prefix is
		  // checked to report them as 1 like a direct FileNotFoundException.
		  if( e.getMessage().startsWith("java.io.FileNotFoundException") )
			{
			  iRetVal = 1;
			}
		}
		catch( FileNotFoundException e )
		{
		  iRetVal = 1;
		  RdmDebug.error("FileNotFound=" + e.getMessage());
		}	  
	  }
	  RdmDebug.exit("TemplateTaskDriver.readFile()");
	  return iRetVal;
  }
  public int removeFile(String sFile, String sFilePrefix, int iPort, String curmachIP)
  {
    RdmDebug.entry("TemplateTaskDriver.removeFile()");
    
   
  	// sFile is taken as a full path, and the prefix, port and IP arguments play no part in it.
  	String sFullPath = sFile;
    int iRetVal = 0;
    File delThis = new File(sFullPath);
    
    // When nothing exists locally, only the replicated remote copies are asked to be deleted.
    if(!delThis.exists()){
        ReplicationManager.getObject().deleteRemoteCopies(sFullPath);
    }
    else if(!delThis.isFile()){
        // Only the direct children are deleted here. Any child that cannot be deleted, such as a
        // non-empty subdirectory, is handed to DeleteTempFiles on its own thread, named after the
        // file.
        File [] filesToDelete = delThis.listFiles();
        for(int i=0;i<filesToDelete.length;i++){
              if(!filesToDelete[i].delete()){
                  DeleteTempFiles deleteTempFiles = new DeleteTempFiles(filesToDelete[i]);

                  Thread delThreadCap = new Thread(deleteTempFiles, filesToDelete[i].getName());
                  delThreadCap.start();
              }
              
          }
        // The directory delete is attempted right away and fails while children remain. When it
        // fails, it is retried through DeleteTempFiles on a background thread.
        if(!delThis.delete()){
              DeleteTempFiles deleteTempFiles = new DeleteTempFiles(delThis);

              Thread delThreadCap = new Thread(deleteTempFiles, delThis.getName());
              delThreadCap.start();
          }
     }
    else {
        if(!delThis.delete()){
            DeleteTempFiles deleteTempFiles = new DeleteTempFiles(delThis);

            Thread delThreadCap = new Thread(deleteTempFiles, delThis.getName());
            delThreadCap.start();
        }
    }
    
    RdmDebug.exit("TemplateTaskDriver.removeFile()");
    // iRetVal is never changed, so the result is 0 on every path.
    return iRetVal;
  }
  public Platform getPlatformObj(long pmoID)
  {
	  RdmDebug.entry("TemplateTaskDriver.getPlatformObj()");
	  // Null comes back both when no object has this ID and when the object found is not a
	  // Platform.
	  TWGObject pmo = TWGObject.FindObject( pmoID );
	  Platform platformObj = null;
	  if ( pmo != null )
	  {
		  if ( pmo instanceof com.ibm.sysmgt.platform.Platform )
		  {
			  platformObj = (Platform)pmo;
		  }
	  }else{
		  RdmDebug.debug("No platform object for this PMO");
		  RdmDebug.exit("TemplateTaskDriver.getPlatformObj()");
		  return null;
	  }
	  RdmDebug.exit("TemplateTaskDriver.getPlatformObj()");

	  return platformObj;
  }  

  /***
   * This method is just a place holder. There are no
   * extra steps that need to be taken when a task is cancelled other
   * than to clear the task ID in the client. This method just sets
   * up the command to do so.
   *
   *@param myTaskActivation - the current task activation object
   *@param sPreviousResults - the previous result
   ****/
  public String cancelledTaskCleanup(TWGTaskActivation myTaskActivation,
									 String sPreviousResults)
  {
	if (TWGRas.isTraceRDM)
		RdmDebug.entry("TemplateTaskDriver.cancelledTaskCleanup()");
	    
	if (TWGRas.isTraceRDM)
		RdmDebug.exit("TemplateTaskDriver.cancelledTaskCleanup()");
	
	// This literal becomes processCommandLine's result for a cancelled task.
	return "TaskCancelled";
  }  
  
  /****
   * Writes back the asset ID inventory when the asset profile matches
   * the task title and the asset time is still 1999-12-31.
   *
   *@param pmoID - the PMO
   *@param assetIDTaskID - the task ID
   *@param myTaskActivation - the current task activation object
   *@param sPreviousResults - the previous result
   *@return the AIAWRITE command to run next, or null
   ******/
   public String handleUpdateAssetID( long pmoID,
									  long assetIDTaskID, 
									  TWGTaskActivation myTaskActivation, 
									  String sPreviousResults )
   {
	
      // deleteServiceNode is called on this PMOMgr before each of the two returns.
      PMOMgr pmoMgr = new PMOMgr();
	  String [] assetInvNames = new String[1];
	  assetInvNames[0] = "AssetID";
	 
	  LongValueSet pmo = new LongValueSet();
	  pmo.InsertValue(pmoID);
	  // get the inventory table entries
	  ArrayList tmpInvEntries = pmoMgr.getInvTableEntries(pmo,
						  assetInvNames );
      
	  // if we have inventory entries
	  if ( tmpInvEntries != null )
	  {
		   // The asset update runs only if the stored profile name equals the task's title in the
		   // default locale.
		   String    taskProfileNmCompare  = TWGTask.getTask(assetIDTaskID).getTitle(Locale.getDefault());
		  
		   // Only the first inventory entry is used, so the list is expected to hold at least one
		   // element.
		   Properties assetPropertyMap = (Properties)tmpInvEntries.get(0);
	  
		   String taskProfileNm = (String)assetPropertyMap.get("AssetProf.0");
		   if((taskProfileNm != null) && (taskProfileNm.equals(taskProfileNmCompare)) )
		   {
			   String updateRsetStatus = (String)assetPropertyMap.get("AssetTime.0");
	    
			   // The update happens only while the stored asset time still starts with the fixed
			   // value checked here.
			   if((updateRsetStatus != null) && (updateRsetStatus.startsWith("1999-12-31")))
			   {
			      Calendar fc_now = Calendar.getInstance();
		   		
				  int  fc_year               = fc_now.get(Calendar.YEAR)    ;
				  
				    String fc_year_str         = Integer.toString(fc_year);
				    if (fc_year < 10) 
				    {
				      fc_year_str = new StringBuffer().append("0").append(fc_year_str).toString();
				    }

					int  fc_month             = (fc_now.get(Calendar.MONTH))+1; // Java dates measure months from zero.
				    String fc_month_str        = Integer.toString(fc_month) ;
				    if (fc_month < 10) 
				    {
				      fc_month_str = new StringBuffer().append("0").append(fc_month_str).toString();
				    }
					int  fc_day                = fc_now.get(Calendar.DAY_OF_MONTH)    ;
				    String fc_day_str          = Integer.toString(fc_day) ;
				    if (fc_day < 10) 
				    {
				      fc_day_str = new StringBuffer().append("0").append(fc_day_str).toString();
				    }
				    int  fc_hour               = fc_now.get(Calendar.HOUR_OF_DAY)    ;
				    
					int  fc_min                = fc_now.get(Calendar.MINUTE)    ;
					int  fc_sec                = fc_now.get(Calendar.SECOND)    ;
					// Builds "year-MM-dd HH:mm:ss", with month, day, hour, minute and second
					// padded to two digits. For example, month 3 gives "03", and 9 hours 5 minutes
					// gives "09:05".
					String imgAcquiredStr = new StringBuffer(fc_year_str)
					  .append('-')
					  .append(fc_month_str)
					  .append('-')
					  .append(fc_day_str).toString();
					
					if(fc_hour < 10)
					{
					  imgAcquiredStr = new StringBuffer(imgAcquiredStr)
						.append(' ')
						.append("0")
						.append(Integer.toString(fc_hour)).toString();
					}else{
					  imgAcquiredStr = new StringBuffer(imgAcquiredStr)
						.append(' ')
						.append(Integer.toString(fc_hour)).toString();
					}
				    if(fc_min < 10)
				    {
				      imgAcquiredStr = new StringBuffer(imgAcquiredStr)
						.append(':')
						.append("0")
						.append(Integer.toString(fc_min)).toString();
				    }else{
				      imgAcquiredStr = new StringBuffer(imgAcquiredStr)
						.append(':')
						.append(Integer.toString(fc_min)).toString();
				    }
				    if(fc_sec < 10)
				    {
				      imgAcquiredStr = new StringBuffer(imgAcquiredStr)
						.append(':')
						.append("0")
						.append(Integer.toString(fc_sec))
						.toString();
				    }else{
				      imgAcquiredStr = new StringBuffer(imgAcquiredStr)
						.append(':')
						.append(Integer.toString(fc_sec))
						.toString();
				    }
				    
				    
					assetPropertyMap.setProperty("UMS_ASSETID.LCCMUpdateTime.0",imgAcquiredStr);
					
					// move LCCMProfile and Name over and remove unneeded
					
					String  assetName     = (String)assetPropertyMap.get("AssetName.0");
					String  ccmProfile     = (String)assetPropertyMap.get("AssetProf.0");
					assetPropertyMap.setProperty("UMS_ASSETID.Name.0",assetName);
					assetPropertyMap.setProperty("UMS_ASSETID.LCCMProfile.0",ccmProfile);
					
					assetPropertyMap.remove("AssetName.0");
					assetPropertyMap.remove("AssetProf.0");
					pmoMgr.writePMOInv("",
										 pmoID,
										 assetPropertyMap);

					pmoMgr.deleteServiceNode() ;
									
				    // The date here has no separators. For example, month 3 day 2 end the value as
				    // "0302". The Java literal's doubled backslash is a single backslash in the
				    // command.
				    return new StringBuffer("!AIA\\AIAWRITE PRELOADPROFILE IMAGEDATE=") 
					  .append(fc_year_str)
					  .append(fc_month_str)
					  .append(fc_day_str).toString();
			   }
		   }
	  }
	  pmoMgr.deleteServiceNode() ;
	  
	  return null;
   }  

  
   public void sendLogging(String sMessage, int iStatus, TWGTaskActivation myTaskActivation, long sendToID, String taskID)
   {    
       
       // The cast keeps only the low 32 bits of sendToID.
       TWGManagedObject myTWGManObj = TWGManagedObject.getManagedObjectByID((int)sendToID);
       // The activation log needs both an activation and a managed object. The event is sent
       // whenever the managed object is found, even when the activation is null.
       if( (myTaskActivation != null ) && (myTWGManObj != null) )
       {
           myTaskActivation.logMessage(
                                          sMessage,
                                          iStatus,
                                          myTWGManObj);
       }              
       if(myTWGManObj != null)
       {            
           RDMServer.sendEvent( sMessage,
               sendToID,  
               (short) 5, 
               null,
               taskID,
               myTWGManObj ); 
       }                 
   }
}
