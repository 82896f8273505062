/*
 * Prepares the Windows-specific part of committing a task. prepareTemplateTaskUpdate reads the
 * task's parameters, images and NICs from command input 1, runs the shared table updates, and
 * stops there when taskAction is 20. Otherwise it derives flags and the donor image from those
 * lists, then loads answer2.txt into a WciAnswerFileManager, copying a template file first for new
 * tasks. It then copies winbom.ini for most OS types, writes the answer file back and queues two
 * stcClientTaskData inserts. Fields carry state between steps, so setWciDataFlags must run before
 * any step that reads osImageInfo or iOSType.
 */
package com.ibm.rdm.template.wci;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.RdmReposFileOutputStream;
import com.ibm.rdm.template.base.TaskUpdateManager;
import com.ibm.rdm.template.datacommon.RdmImageInfo;
import com.ibm.rdm.template.datacommon.TaskImageInfo;
import com.ibm.rdm.template.datacommon.TaskIpcData;
import com.ibm.rdm.template.datacommon.TaskParamInfo;
import com.ibm.rdm.template.wincommon.WinAnswerFileException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.log.TWGRas;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Windows template specific work when task is committed for building
 */
public class WciTaskUpdate extends TaskUpdateManager implements WciTemplateConstants
{

	/**
	 * Image id chosen for parameter 1601, the donor image.
	 */
	private int osImageId;
	/**
	 * Donor image row loaded by setWciDataFlags; copyWinbom and prepareTaskEnv dereference it, so
	 * the image list must include a 1601 entry.
	 */
	private WciImageInfo osImageInfo;
	private int bNewTask;
	/**
	 * OS type code of the donor image; it picks the template answer file and decides whether
	 * winbom.ini is copied.
	 */
	private int iOSType;
	private int iOSLang;

	/**
	 * False for OS types 1 and 4, true for every other type; unset until setWciDataFlags sees a
	 * 1601 image.
	 */
	private boolean bInstallServer;
	// flags for selected parameter
	private boolean bDomain;
	private boolean bServicePack;
	private boolean bUseCustom;
	private boolean bUseWallpp;
	private boolean bInstallApp;
	private boolean bInstallSDA;
	private boolean bUseSMA;
	private boolean bUseUserParam;

	// objects used globally
	private WciAnswerFileManager answerFileManager;

	// paths for files
	private String sAnswerFilePath;
	private String sWinbomFilePath;

	private String sTaskname;

	/**
	 * initFlags clears the flags, and nicAccess, an inherited field, is filled from
	 * WciNicAccess.getObject().
	 */
	public WciTaskUpdate()
	{
		initFlags();
		nicAccess = WciNicAccess.getObject();
	}

	public boolean isDomain()
   {
		return bDomain;
	}
	public boolean isInstallServer()
	{
		return bInstallServer;
	}
	public int getOSType()
	{
		return iOSType;
	}

	/**
	 * Flags are only ever set to true here, so initFlags in the constructor is their only reset.
	 */
	private final void setWciDataFlags()
	{

		sTaskname = taskGeneralInfo.getTaskName();

		for (int i = 0; i < arrlTaskParamInfo.size(); i++)
		{
			TaskParamInfo taskParam = (TaskParamInfo) arrlTaskParamInfo.get(i);

			// ids from 1000000 up are user defined parameters
			if (taskParam.getParmId() >= 1000000)
			{
			   bUseUserParam = true;
			}
			else
			{
				// Of the predefined ids, only 1011 is acted on; it marks the task as joining a
				// domain, and all other ids are ignored.
				switch (taskParam.getParmId())
				{
				   case 1011 :
					bDomain = true;
         }
         }
      }
		
		for (int i = 0; i < arrlTaskImageInfo.size(); i++)
		{
			TaskImageInfo taskImage = (TaskImageInfo) arrlTaskImageInfo.get(i);
			RdmDebug.debug("TaskUpdate arrlTaskImageInfo count " + i + taskImage.getParmName());
			
			// Image parameter 1602 only switches on bUseSMA; 1601 supplies the donor image and OS
			// data.
			if (taskImage.getParmId() == 1602)
			{
				bUseSMA = true;
			}
			else if (taskImage.getParmId() == 1601)
			{
				// get the Donor data
				osImageId = taskImage.getSelectedImageId();
				osImageInfo = new WciImageInfo();
				// The query result replaces the object built on the line above; the lookup asserts
				// exactly one matching row.
				osImageInfo = getWciImageInfoFromDatabase(osImageId);
				iOSType = osImageInfo.getOsType();
				iOSLang = osImageInfo.getOsLang();
            // Example: type 4 gives bInstallServer false, type 5 gives true.
            if ((iOSType == 1) || (iOSType == 4))
					bInstallServer = false;
				else
               bInstallServer = true;
			}
		}
	}

	public boolean doTemplateCommandWork(Command command)
	{
		return true;
	}

	/**
	 * Example: toid 42 yields the single statement "DELETE from taskNic WHERE taskNic.toid = 42".
	 */
	public String[] doTemplateDeleteTaskInstance(long taskToid)
	{
		// clean tables associated with this task's Toid
		String[] sqlStatements = new String[1];

		
		sqlStatements[0] =
			sqlStatementSubstitution(
				"DELETE from taskNic WHERE taskNic.toid = %1",
				"%1",
				String.valueOf(taskToid));
		return sqlStatements;
	}

	public boolean prepareTemplateTaskUpdate()
	{
		TaskIpcData taskUpdateIpcData =
			(TaskIpcData) getCommandInputParameter(command, 1);

		arrlTaskParamInfo = taskUpdateIpcData.getTaskParamInfo();
		arrlTaskImageInfo = taskUpdateIpcData.getTaskImageInfo();
		arrlNicInfo = taskUpdateIpcData.getNicInfo();

		// set up parameter hash table
		prepareParameterHashtable();

		// do the preparation updates that are common to all update actions
		prepareCommonTaskUpdate();

		prepareTaskParameterUpdate();
		prepareTaskImageUpdate();
		prepareTaskNicTaskUpdate();

		// Action 20 keeps the generic parameter, image and NIC updates but skips flags, answer
		// file, winbom and the stcClientTaskData inserts.
		if (taskAction == 20)
			return true;

		setWciDataFlags();

		// Each of these three steps returns false on failure, which ends the update before later
		// steps run; prepareTaskEnv is reached only when all succeed.
		if (!prepareLoadingAnswerFile())
		{
			 return false;
		}

		if (!copyWinbom())
		{
			 return false;
		}

		if (!prepareWritingAnswerFile())
		{
			 return false;
		}

		prepareTaskEnv();

		return true;
	}

	private final void prepareTaskEnv()
	{
		// Substitution runs innermost first, replacing %1 to %4. Only %4 sits inside quotes, so
		// only that string value goes through escapeSqlLiteral.
		String unattendedFile =
			  sqlStatementSubstitution(
				   sqlStatementSubstitution(
						sqlStatementSubstitution(
							 sqlStatementSubstitution(
								  "INSERT INTO stcClientTaskData VALUES ( %1,  %2,  %3,  '%4' )",
								  "%1",
								  String.valueOf( taskToid ) ),
							 "%2",
							 "0" ),
						"%3",
						String.valueOf( 91002) ),
				   "%4",
					escapeSqlLiteral(osImageInfo.getInternalName()));
						// Statements are queued in vecBatchUpdateStatements rather than run here.
						// Key 91002 stores the image internal name and 91003 its executable
						// parameters.
						vecBatchUpdateStatements.add(unattendedFile);
		String unattendedParms =
			  sqlStatementSubstitution(
				   sqlStatementSubstitution(
						sqlStatementSubstitution(
							 sqlStatementSubstitution(
								  "INSERT INTO stcClientTaskData VALUES ( %1,  %2,  %3,  '%4' )",
								  "%1",
								  String.valueOf( taskToid ) ),
							 "%2",
							 "0" ),
						"%3",
						String.valueOf( 91003) ),
				   "%4",
					escapeSqlLiteral(osImageInfo.getExecutableParms()));
						vecBatchUpdateStatements.add(unattendedParms);
	}

	/*
	 * double single quotes so the value stays inside a quoted SQL string literal
	 */
	private static String escapeSqlLiteral(String value)
	{
		// A null value stays null; otherwise, for example, O'Neil becomes O''Neil.
		if (value == null)
			return null;
		StringBuffer sb = new StringBuffer(value.length() + 8);
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\'')
				sb.append('\'');
			sb.append(c);
		}
		return sb.toString();
	}
	
	private final void prepareTaskEnvFile()
	{		
      // Path is <taskTemplatePath>\<task toid>\taskenv.bat; only the batch header lines with the
      // task name and ECHO are written.
      String taskTemplate = getTaskTemplatePath() + "\\" +  String.valueOf(getTaskToid())+ "\\taskenv.bat"; 
      RdmReposFileOutputStream fos = null;
      try
       {
		fos = new RdmReposFileOutputStream(taskTemplate);
		}
		catch (FileNotFoundException e)
		{
			RdmDebug.error("create taskenv.bat exception " + e.getMessage());
		}

		PrintStream printStream = new PrintStream(fos);
		RdmUtil.printBatchHeaderLines(printStream, sTaskname, "ECHO");
		printStream.close();
	}
	
	private final void prepareStartupBatchFile()
	{		
	}

	private final boolean prepareWritingAnswerFile()
	{
		// Current task parameter values are merged into the loaded answer file before it is
		// written back over answer2.txt.
		answerFileManager.loadFromTaskParamTable();

		String sPath = taskTemplatePath + "\\" + taskToid + "\\" + "answer2.txt";

		try
		{
			answerFileManager.writeOutAnswerFile(sPath);
		}
		catch (IOException e)
		{
			// The write failure is logged and false returned, so prepareTaskEnv's inserts are not
			// queued.
			TWGRas.error(
				4294967296L,
   			"IOException: " + e.getMessage());
		return false;
		}
		return true;
	}

	private final boolean prepareLoadingAnswerFile()
	{
		// read in answer file before we change it
		answerFileManager = new WciAnswerFileManager(this);

		// Actions 37 and 34 reuse answer2.txt already in the task directory; every other action
		// starts from a fresh template copy.
		if (taskAction != 37 &&
		    taskAction != 34 )
		{ // copy the template answer file into the task directory

			sAnswerFilePath = copyNewTaskAnswerFile();
			if (sAnswerFilePath == null)
			{
				return false;
			}
		}
		else
		{	 // use the answer file already in the task directory
			sAnswerFilePath = taskTemplatePath + "\\" + taskToid + "\\" + "answer2.txt";

	   }

		try
		{
			// Both parse and I/O errors are logged through TWGRas and end the update with false.
			answerFileManager.readInAnswerFile(sAnswerFilePath);
	   }
		catch (WinAnswerFileException e)
		{
			TWGRas.error(
				4294967296L,
   			"WinAnswerFileException: " + e.getMessage());
			return false;
		}
		catch (IOException e)
		{
			TWGRas.error(
				4294967296L,
				"IOException: " + e.getMessage());
			return false;
		}
		return true;
	}

	/*
	 * copy new task template answer files based on OS type
	 */
	private final String copyNewTaskAnswerFile()
	{
		BufferedInputStream ins = null;
		FileInputStream fins;
		FileOutputStream fos;
		String sAnswerFilePathDest;
		int iSize;
		String ansFileName = "";

		sAnswerFilePathDest =  taskTemplatePath + "\\" + taskToid + "\\" + "answer2.txt";
	
			// Types 1–3 use w2kAnswerFile, 4 uses wxpAnswerFile, 5–7 use wnetAnswerFile, and
			// unknown types fall back to w2kAnswerFile.
			switch( iOSType)
			{
			case 1:
			case 2:
			case 3:
				ansFileName = "w2kAnswerFile" ;
				break;
											
			case 4 :					
				ansFileName = "wxpAnswerFile" ;	
				break;
				
			case 5:
			case 6:
			case 7:
				ansFileName = "wnetAnswerFile" ;	
				break;
			
			default:
				ansFileName = "w2kAnswerFile";
				break;
			}

       // The template's own folder, named by taskTemplateToid, is tried first; the field is
       // overwritten here but prepareLoadingAnswerFile replaces it with the returned destination.
       sAnswerFilePath = taskTemplatePath + "\\" + taskTemplateToid + "\\" + ansFileName;
		
		try
		{  
			 // check if answer file exists in inventory directory
			 File ansFile = new File(sAnswerFilePath);
			 if (ansFile.exists()) {
			 	 fins = new FileInputStream(ansFile);
             RdmDebug.debug("get templateToid AnswerFile. Path = " + sAnswerFilePath);
           }
			 else { // get the shipped file
		   	// Fallback is a relative path, resolved against the process's working directory.
		   	sAnswerFilePath = "com/ibm/rdm/template/wci" + "\\" + ansFileName;
			 	 fins = new FileInputStream(sAnswerFilePath);
             RdmDebug.debug("get shipped AnswerFile. Path = " + sAnswerFilePath);
           }
			 
       	if ( fins != null ) 
		 	{  
			  	ins = new BufferedInputStream(fins);

		   	// The whole file is read in one call sized by available(); an empty source writes no
		   	// destination file, yet the destination path is still returned.
		   	iSize = ins.available();
		   	if(iSize > 0) {
           byte[] setdata = new byte[iSize];    
			  ins.read(setdata);       			
           fos = new FileOutputStream(sAnswerFilePathDest); 	//copy to task directory
           fos.write(setdata);
           fos.close();
         }
          		
          ins.close();
		  	}
		  	else {
		 		RdmDebug.debug("no AnswerFile file to copy from ???");
		 	}	   	
		}
		catch (IOException e) {
			// A missing shipped file arrives here as FileNotFoundException; null makes
			// prepareLoadingAnswerFile fail.
			RdmDebug.error("copy AnswerFile exception " + e.getMessage());
			return null;
		}	

		RdmDebug.debug("AnswerFIle dest is " + sAnswerFilePathDest);			
	  	return sAnswerFilePathDest;
		
	} // copyNewTaskAnswerFile

	/*
	 * copy new task winbom reference file based on OS type
	 */
	private final boolean copyWinbom()
	{
		BufferedInputStream ins = null;
		FileInputStream fins;
		RdmReposFileOutputStream fos;
		String sAnswerFilePathDest;
		
		// Source is winbomAnswerFile in the WCI default template folder found by
		// getTemplateDefaultFolder.
		String winbomFileSource = taskTemplatePath + "\\" + getTemplateDefaultFolder() + "\\" + "winbomAnswerFile";
		sAnswerFilePathDest = taskTemplatePath + "\\" + taskToid + "\\" + "winbom.ini";
		
		// Windows 2000 types need no winbom file
		boolean exists = false;

		// Types 1–3 skip the copy and succeed; every other type, including unknown ones, copies
		// winbom.ini.
		iOSType = osImageInfo.getOsType();
		switch( iOSType)
		{
			case 1:	
			case 2:	
			case 3:	
			 				break;
					
			default:
				exists = true;
				break;
		}
		if ( exists) {
			try
			{  
				 // only copy if the task has no winbom file yet
				 File ansFile = new File(sAnswerFilePathDest);
				 // A task that already has winbom.ini keeps it, so repeated commits do not
				 // overwrite it.
				 if (!ansFile.exists()) {
			 	 fins = new FileInputStream(winbomFileSource);
             RdmDebug.debug("get templateToid Winbom.ini. Path = " + sWinbomFilePath);
				 
				  	ins = new BufferedInputStream(fins);
				  	int iSize = ins.available();
				  	if(iSize > 0) {
	           byte[] setdata = new byte[iSize];    
				  	ins.read(setdata);       			
	            fos = new RdmReposFileOutputStream(sAnswerFilePathDest); 	//copy to task directory
	           fos.write(setdata);
	           fos.close();
	         }
          		
	          ins.close();
			  }
			  else {
			 		RdmDebug.debug("WciTaskUpdate - no winbom.ini file to copy from ???");
		 		}	   	
			}
			catch (IOException e) {
				// Returning false stops prepareTemplateTaskUpdate before the answer file is
				// written.
				RdmDebug.error("WciTaskUpdate - Error copying winbom.ini" );	
				return false;
			}
		}
	  	return true;
	}
	
	/*
	 * getTemplateDefaultFolder
	 * get the inventory folder set for WCI in TaskGeneral table
	 */
	private final String getTemplateDefaultFolder()
	{
	  String sqlStatement; 
	  DbColumnReturnSingleString derivedString;
		
	  // Uses the Toid of the first TaskGeneral row with TemplateID 13; an empty result makes
	  // get(0) throw IndexOutOfBoundsException.
	  sqlStatement = "SELECT Toid FROM TaskGeneral WHERE TemplateID =13";
	  
	  ArrayList resultSet = runDbQuery(sqlStatement, DbColumnReturnSingleString.class.getName());
	  derivedString = (DbColumnReturnSingleString) resultSet.get(0);
				
	  return derivedString.getValue();
	}
	
	private final WciImageInfo getWciImageInfoFromDatabase(int imageId)
	{
		// The join keeps only images that also have a donorImage row, which supplies osType and
		// osLang.
		String sqlStatement =
			sqlStatementSubstitution(
				"SELECT  rdmimage.id, rdmimage.externalName, rdmimage.internalName, rdmimage.description, rdmimage.templateId, rdmimage.imageTypeId,  rdmimage.dateCreated, rdmimage.dateLastUse, rdmimage.executableName, rdmimage.executableParms, rdmimage.sizeInMegs, donorImage.osType, donorImage.osLang, donorImage.machineType, donorImage.SysprepType FROM rdmImage, donorImage WHERE (rdmImage.id = %1 and rdmImage.id = donorImage.rdmImageId)",
				"%1",
				String.valueOf(imageId));

		ArrayList resultSet =
			runDbQuery(sqlStatement, "com.ibm.rdm.template.wci.WciImageInfo");

		// assert only one matching imageinfo entry was found
		boolean assertCondition = true;
		// The assertion receives false whenever the row count is not exactly one; the first row is
		// returned afterwards.
		if (resultSet.size() != 1)
		assertCondition = false;
		Assert.assertTrue("in getWciImageInfoFromDatabase", assertCondition);
			
		return ((WciImageInfo) resultSet.get(0));
	}

	private final RdmImageInfo getRdmImageInfoFromDatabase(int imageId)
	{
		// Same lookup without the donorImage join, so images lacking donor data still match.
		String sqlStatement =
			sqlStatementSubstitution(
				"SELECT  id, externalName, internalName, description, templateId, imageTypeId,  dateCreated, dateLastUse, executableName, executableParms, sizeInMegs FROM rdmImage WHERE (id = %1) ORDER BY rdmImage.imageTypeId, rdmImage.externalName",
				"%1",
				String.valueOf(imageId));

		ArrayList resultSet =
			runDbQuery(sqlStatement, "com.ibm.rdm.template.datacommon.RdmImageInfo");

		// assert only one matching imageinfo entry was found
		boolean assertCondition = true;
		if (resultSet.size() != 1)
			assertCondition = false;
		Assert.assertTrue("in getRdmImageInfoFromDatabase", assertCondition);
		
		return ((RdmImageInfo) resultSet.get(0));		
	}

	/*
	 * initFlags
	 * initialize all global use flags to false
	 */
	private final void initFlags()
	{
		// bInstallServer is not reset here and stays at its default false until setWciDataFlags
		// runs.
		bDomain = false;
		bServicePack = false;
		bUseCustom = false;
		bUseWallpp = false;
		bInstallApp = false;
		bInstallSDA = false;
		bUseSMA = false;
		bUseUserParam = false;

        // Filled from taskGeneralInfo in setWciDataFlags.
        sTaskname = null;
	}
}
