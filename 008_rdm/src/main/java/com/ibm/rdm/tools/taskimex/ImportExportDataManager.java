package com.ibm.rdm.tools.taskimex;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.dbaccess.RunDbExclusive;
import com.ibm.rdm.dbaccess.TableXmlDumpInfo;
import com.ibm.rdm.dbaccess.exception.DbAccessException;
import com.ibm.rdm.template.base.CommandListLineReader;
import com.ibm.rdm.template.base.RdmTaskUtil;
import com.ibm.rdm.template.datacommon.RdmImageInfo;
import com.ibm.rdm.template.datacommon.RdmTaskInfo;
import com.ibm.rdm.template.datacommon.SubtaskInfo;
import com.ibm.rdm.template.datacommon.TaskGeneralInfo;

import java.sql.SQLException;
import java.util.ArrayList;

// Task import export data manager.  

public class ImportExportDataManager implements TaskimexConstants
{

	/**
	 * Every query in this class goes through this one instance, except
	 * getSubtaskRdmTaskInfoArrayList, which creates its own.
	 */
	RunDbAction runDbAction= new RunDbAction();

	/**
	 * Only images with ImageId 600000 or above are returned, as Long objects. When nothing
	 * matches, the result is an empty list, never null.
	 */
	public ArrayList getImagesUsedByTask(long taskToid){
		//get he image ids from taskImage table that are not OOBimages. 
		//OOB images have imageId < 600000
		String tmpSql = "SELECT ImageId FROM TaskImage WHERE (Toid = %1 AND ImageId >= 600000)";
		ArrayList imageIdsArray = new ArrayList ();
		String sql = RdmUtil.sqlSubstituteSubstring(tmpSql, "%1", String.valueOf(taskToid));
		ArrayList sqlResultArray = runDbAction.queryDb(sql, "com.ibm.rdm.base.DbColumnReturnSingleLong");
		if(sqlResultArray == null || sqlResultArray.size() == 0){
			RdmDebug.debug("No image used by task " + taskToid + " is found");
			return imageIdsArray;
		}
		
		//collect the image ids returned
		int i;
		for (i=0; i < sqlResultArray.size() ; ++i)
		{
		   DbColumnReturnSingleLong imageInfoObj = (DbColumnReturnSingleLong)sqlResultArray.get(i);
		   imageIdsArray.add(new Long(imageInfoObj.getValue()));		  
		}
		return imageIdsArray;
				
	}
	
	/*
	 * This method will get the image information from rdmImage table according to the image id
	 */
	public ArrayList getImageInfo(ArrayList imageIds){
		// An empty or null id list returns before the IN list is built, because "(" alone would
		// make the SQL invalid.
		ArrayList imageInfoArray = new ArrayList ();
		if (imageIds == null || imageIds.size() == 0)
			return imageInfoArray;		
		
		//create the search condition
		String idString = "(";
		long id=0;
		// Joins the ids into an IN list; ids 600001 and 600002 give "(600001,600002)". The closing
		// parenthesis goes on only after the last id.
		for (int i=0; i < imageIds.size() ; i++){
			 id = ((Long)imageIds.get(i)).longValue();
			 if(i != imageIds.size()-1)
				 idString = idString + String.valueOf(id) + ',';
			 else
				 idString = idString + String.valueOf(id) + ')';
		}
		
		String tmpSql = "SELECT rdmimage.id, rdmimage.externalName, "
			+ "rdmimage.internalName, rdmimage.description, rdmimage.templateId, rdmimage.imageTypeId, " 
			+ " rdmimage.dateCreated, rdmimage.dateLastUse, rdmimage.executableName, rdmimage.executableParms, "
			+ "rdmimage.sizeInMegs FROM RdmImage WHERE id in %1";
			
		String sql = RdmUtil.sqlSubstituteSubstring(tmpSql, "%1", idString);
		String imageInfoClassName = RdmImageInfo.class.getName();
		  
		RdmDebug.debug("sql is " + sql);
		// The result holds RdmImageInfo objects, one per matching row, in the order the database
		// returns them.
		imageInfoArray = runDbAction.queryDb(sql, imageInfoClassName);

		return imageInfoArray;
	}
	
	/*
	 * This method will get the task information from the TaskGeneral table according to the task id
	 */
	
	public ArrayList getTaskInfo(ArrayList taskToids){
		
		ArrayList taskInfoArray = new ArrayList ();
		// An empty or null toid list returns before the IN list is built, because "(" alone would
		// make the SQL invalid.
		if (taskToids == null || taskToids.size() == 0)
			return taskInfoArray;		
		
		//create the search condition
		String idString = "(";
		int id=0;
		// Builds the same "(a,b,c)" IN list as getImageInfo. Each toid is read through intValue
		// before it goes into the string.
		for (int i=0; i < taskToids.size() ; i++){
			 id = ((Long)taskToids.get(i)).intValue();
			 if(i != taskToids.size()-1)
				 idString = idString + String.valueOf(id) + ',';
			 else
				 idString = idString + String.valueOf(id) + ')';
		}
		
		String tmpSql = "SELECT * FROM TaskGeneral WHERE toid in %1";
			
		String sql = RdmUtil.sqlSubstituteSubstring(tmpSql, "%1", idString);
		String taskInfoClassName = TaskGeneralInfo.class.getName();
		  
		RdmDebug.debug("sql is " + sql);
		taskInfoArray = runDbAction.queryDb(sql, taskInfoClassName);

		return taskInfoArray;
	}

	//Method to run database batch update
	public boolean updateDatabase(ArrayList sqlArray){
		// Every element of sqlArray must be a String, or toArray throws ArrayStoreException. A
		// null list throws before anything runs.
		String[] sql = new String[sqlArray.size()];
		sqlArray.toArray(sql);
		return runDbAction.runDbBatchUpdate(sql); 
	}
		
	/* 
	 * Create a arrayDataList by running 
	 * a sql to get the user defined parameters from TemplateParameter table
	 * user defined parameters and scan prompts are inside range 1000000 to 2000000 
	 * The generated array
	 * will include all the user defined parameters 
	 */
	
	public ArrayList getExistingUserDefinedParametersAndScanPrompts(){
//		user defined parameters and scan prompts are inside range 1000000 to 
		//2000000. Also the parameters that are assigned to template id 9 in range 1100 to 1000000
		String sql = "SELECT TemplateId, ParmId, ParmName, DataType "
			+ "FROM TemplateParameter WHERE (ParmId >= 1000000"
			+ " AND ParmId < 2000000) OR (ParmId >= "
			+ "1100 AND ParmId < 1000000"
			+ " AND TemplateId = 9"
			+ ")";
			
		// The range rows are mapped into ParamInfo objects.
		String paramInfoClassName = ParamInfo.class.getName();
		//get an array of "ParamInfo" objects returned
		return runDbAction.queryDb(sql, paramInfoClassName);
		
	}

	/**
	 * Structured table parameters are every ParmId of 3000000 or above, with no upper bound.
	 */
	public ArrayList getExistingStructuredTableParameters(){
		//structured table parameters start at 3000000
		String sql = "SELECT TemplateId, ParmId, ParmName, DataType "
			+ "FROM TemplateParameter WHERE (ParmId >= 3000000)";
			
			
		String paramInfoClassName = ParamInfo.class.getName();
		//get an array of "ParamInfo" objects returned
		return runDbAction.queryDb(sql, paramInfoClassName);
		
	}

	
	/*
	 * Create a arrayDataList by running 
	 * a sql to get all the RdmImages from RdmImage table
	 * The generated array
	 * will include all the RdmImages, external names only
	 */
	public ArrayList getExistingImageExternalNames(){
		// Unlike the other lookups here, this one returns null, not an empty list, when no image
		// exists, so callers must check for null.
		ArrayList arrayDataList = null;
		String sql = "SELECT externalName FROM RdmImage ";
		ArrayList sqlResultArray = runDbAction.queryDb(sql, "com.ibm.rdm.base.DbColumnReturnSingleString");
		if(sqlResultArray == null || sqlResultArray.size() == 0){
			RdmDebug.debug("There is no existing image in the database");
			return arrayDataList;
		}
		
		//collect the external names returned
		arrayDataList = new ArrayList();
		for (int i=0; i < sqlResultArray.size() ; ++i)
		{
		   DbColumnReturnSingleString imageInfoObj = (DbColumnReturnSingleString)sqlResultArray.get(i);
		   arrayDataList.add(imageInfoObj.getValue());
		}
		
		return arrayDataList;
	}

	/* 
	 * Create a arrayDataList by running 
	 * a sql to get all the RdmImages from RdmImage table
	 * The generated arrayDataList
	 * will include all the RdmImages
	 */
	public ArrayList getExistingImages(){
		String sql = "SELECT  id, externalName, internalName, description, templateId, imageTypeId, " 
			+ " dateCreated, dateLastUse, executableName, executableParms, sizeInMegs FROM rdmImage ORDER BY rdmImage.externalName";
		
		String paramInfoClassName = RdmImageInfo.class.getName();
		//get an array of "RdmImageInfo" objects returned
		ArrayList arrayDataList = runDbAction.queryDb(sql, paramInfoClassName);
		// When there are no rows, this returns a new empty list, so callers never get null from
		// this method.
		if(arrayDataList == null || arrayDataList.size() == 0){
			RdmDebug.debug("There is no existing image in the database");
			return new ArrayList ();
		}
		return arrayDataList;
	}
	
	/*
	 * This method will return a string which is the xml representation of the data table
	 */
	public String getXMLString(TableXmlDumpInfo[] exportTables) throws DbAccessException,
	SQLException, Exception{
		
		String dataString = "";
		//get database dump in xml format 
		RunDbExclusive rdmDbExclusiveObj = RunDbExclusive.getInstance();
		dataString = rdmDbExclusiveObj.dumpTableToXML(exportTables);
		
		return dataString;
	}


	/*
	 * This method will return the toid of a given rdm template id
	 */

			
	public long getTemplateToid(int templateId){
		String tmpSql = "SELECT TemplateToid FROM Template WHERE TemplateId=%1";
		long toid = 0;
		String sql = RdmUtil.sqlSubstituteSubstring(tmpSql, "%1", String.valueOf(templateId));
		ArrayList sqlResultArray = runDbAction.queryDb(sql, "com.ibm.rdm.base.DbColumnReturnSingleLong");
		
		// 0 means no template matched. Only the first row is used.
		if(sqlResultArray == null || sqlResultArray.size() == 0)
			return toid;

		//take the toid from the first row returned
		DbColumnReturnSingleLong toidInfo = (DbColumnReturnSingleLong)sqlResultArray.get(0);
		toid = toidInfo.getValue();
		return toid;
	}		
	
	public ArrayList getExistingBiosLevels(){
		String tmpSql = " SELECT biosLevel FROM BiosImage";
		ArrayList biosLevels = new ArrayList ();
		ArrayList sqlResultArray = runDbAction.queryDb(tmpSql, "com.ibm.rdm.base.DbColumnReturnSingleString");
		if(sqlResultArray == null || sqlResultArray.size() == 0)
			return biosLevels;
		
		for(int i=0; i < sqlResultArray.size(); i++){
			DbColumnReturnSingleString biosLevelObj = (DbColumnReturnSingleString)sqlResultArray.get(i);
			biosLevels.add(biosLevelObj.getValue());
		}
		
		return biosLevels;
	}	
	
		
	public String getTemplateName(int templateId){
		String sql = "SELECT TemplateName FROM Template" 
					 +" WHERE TemplateId=" + templateId;
		ArrayList sqlResultArray = runDbAction.queryDb(sql, "com.ibm.rdm.base.DbColumnReturnSingleString");
		// When the name cannot be found, the id itself, as text, stands in for the name.
		if(sqlResultArray == null || sqlResultArray.size() == 0){
			RdmDebug.debug("In getTemplateName() method.  Fail to get template name");
			return String.valueOf(templateId);
		}
		
		DbColumnReturnSingleString templateNameObj = (DbColumnReturnSingleString)sqlResultArray.get(0);
		
		return templateNameObj.getValue();
	
		
	}
	
	
	/*
	 * This method will get an arraylist of RdmTaskInfo from the task info table for
	 * a task script
	 */
	public ArrayList getSubtaskRdmTaskInfoArrayList(long scriptToid){
		ArrayList returnInfo = new ArrayList();
		ArrayList subtaskInfoArrayList = RdmTaskUtil.getSubtaskInfoArrayListBySubtaskNames(getSubtasksFromScriptCommandList(scriptToid));
		if (subtaskInfoArrayList == null || subtaskInfoArrayList.size() == 0)
			return returnInfo;
		
		// The comma goes before every toid except the first, so toids 5 and 9 give "(5,9)".
		String toidString = "(";
		SubtaskInfo tmp;
		for(int i=0; i < subtaskInfoArrayList.size(); i++){
			if (i > 0)
				toidString = toidString + ',';
			tmp = (SubtaskInfo)subtaskInfoArrayList.get(i);
			toidString = toidString + String.valueOf(tmp.getSubtaskToid());
		}
		toidString = toidString + ')';
		
		 
		String taskInfoClassName = "com.ibm.rdm.template.datacommon.TaskGeneralInfo";
		String tmpSql = "SELECT toid, templateId, taskDescription, bSkipSTCGrid, taskIgnoreQFailure, bRunOnConfiguredSystems, LastUpdate, ClientFailQDialogSetting, builtIn FROM taskGeneral WHERE toid in ";
		String sql = tmpSql + toidString;
		RunDbAction runDb = new RunDbAction();
		ArrayList taskInfo = runDb.queryDb(sql, taskInfoClassName);
		if (taskInfo == null)
			return returnInfo;
		
		//loop through the subtask and get the toids. 
		
		TaskGeneralInfo tmpToidInfo;
		// Pairs each returned row with the first subtask that has the same toid. The break stops a
		// row from being added twice when two subtasks share a toid. The output follows the row
		// order of the query, not the order of the script.
		for (int i=0; i<taskInfo.size(); i++){
			tmpToidInfo = (TaskGeneralInfo)taskInfo.get(i);
			for(int j=0; j<subtaskInfoArrayList.size(); j++){
				SubtaskInfo tmpSubtaskInfo = (SubtaskInfo)subtaskInfoArrayList.get(j);
				if(tmpSubtaskInfo.getSubtaskToid() == tmpToidInfo.getToid()){
					returnInfo.add(new RdmTaskInfo(tmpToidInfo.getTemplateId(),
							tmpToidInfo.getToid(),
							tmpSubtaskInfo.getSubtaskName(),
							tmpToidInfo.getTaskDescription()));
					break;
				}
			}
		}

		return returnInfo;
		
	}

	public ArrayList getSubtasksFromScriptCommandList(long scriptToid)
    {
        RdmDebug.entry("ScriptUtil.getSubtaskFromScriptCommandList(" + scriptToid + ')');
        ArrayList subtaskList = new ArrayList();
        CommandListLineReader commandListLineReader = new CommandListLineReader();
		// If the command list cannot be retrieved, the method returns an empty list.
		boolean retrieveSuccess = commandListLineReader.retrieveCommandList(scriptToid, false);
        if(retrieveSuccess)
        {
            String listLine = null;
            String subtaskName = null;
            boolean keepReading = true;
            // read lines until the END or EOF marker
            for(int lineIndex = 0; keepReading; lineIndex++)
            {
                listLine = commandListLineReader.getListLine(lineIndex);
                // Only lines other than the end markers are parsed. Lines that are not SUBTASK
                // lines give null and are skipped.
                if(!listLine.equals("END") && !listLine.equals("EOF"))
                {
                    subtaskName = extractSubtaskFromCommandLine(listLine);
                    if(subtaskName != null)
                        subtaskList.add(subtaskName);
                } else
                {
                    keepReading = false;
                }
            }
        }

        RdmDebug.exit("ScriptStatic.getSubtaskFromScriptCommandList(" + scriptToid + ')');
        return subtaskList;
    }

    public String extractSubtaskFromCommandLine(String line)
    {
        String trimmed = line.trim();
        String subtaskName = null;
        // The prefix match is case-sensitive and needs the space after SUBTASK. A line such as
        // SUBTASK "Disk Check" /q  yields Disk Check.
        if(trimmed.startsWith("SUBTASK "))
        {
            String rest = trimmed.substring("SUBTASK ".length());
            int i = -1;
            int firstQuotePos = -1;
            int secondQuotePos = -1;
            firstQuotePos = rest.indexOf('"');
            if(firstQuotePos != -1)
                secondQuotePos = rest.indexOf('"', firstQuotePos + 1);
            // When the opening or closing quote is missing, the line yields null, and the caller
            // leaves it out of the list.
            if(firstQuotePos == -1 || secondQuotePos == -1)
                subtaskName = null;
            else
                subtaskName = rest.substring(firstQuotePos + 1, secondQuotePos);
        }
        return subtaskName;
    }

	
	public int getBiosId(int rdmImageId){
		String tmpSql = RdmUtil.sqlSubstituteSubstring("SELECT id FROM BiosImage WHERE RdmImageId = %1", "%1", rdmImageId);
		ArrayList sqlResultArray = runDbAction.queryDb(tmpSql, "com.ibm.rdm.base.DbColumnReturnSingleLong");
		// 0 means no BIOS image refers to this RdmImage. Only the first row is used.
		if(sqlResultArray == null || sqlResultArray.size() == 0){
			return 0;
		}
			
		DbColumnReturnSingleLong imageIdObj = (DbColumnReturnSingleLong)sqlResultArray.get(0);
		// The long id is narrowed to int for the return type.
		return new Long(imageIdObj.getValue()).intValue();
	}
	
	/**
	 *get the image id by the image name
	 * 
	 * @param name
	 * @return image id, or 0 if none is found
	 */
	public long getImageIdFromInternalName(String name) {
		// %1 sits inside single quotes, so the name must be escaped before it is put there.
		String tmpSql = "SELECT id FROM RdmImage WHERE internalName = '%1'";
		String sql = RdmUtil.sqlSubstituteSubstring(tmpSql, "%1", escapeSqlLiteral(name));

		String imageInfoClassName = RdmImageInfo.class.getName();
		
		ArrayList sqlResultArray = runDbAction.queryDb(sql, "com.ibm.rdm.base.DbColumnReturnSingleLong");
		
		// 0 is returned when no image has this internal name. Only the first match is used.
		if(sqlResultArray == null || sqlResultArray.size() == 0){
			RdmDebug.debug("could not found image " + name);
			return 0;
		}
		
		DbColumnReturnSingleLong imageIdObj = (DbColumnReturnSingleLong)sqlResultArray.get(0);
		return imageIdObj.getValue();

	}
	
	/**
	 * Get the image with the external name
	 * @param extName
	 * @return the first matching image info, or null if none is found
	 */
	public RdmImageInfo getImageInfoByExternalName(String extName){
		String tmpSql = "SELECT rdmimage.id, rdmimage.externalName, rdmimage.internalName, rdmimage.description, "
			+ "rdmimage.templateId, rdmimage.imageTypeId,  rdmimage.dateCreated, rdmimage.dateLastUse, "
			+ "rdmimage.executableName, rdmimage.executableParms, rdmimage.sizeInMegs FROM RdmImage WHERE externalName = '%1'";
		// The external name is escaped because it sits inside a quoted literal.
		String sql = RdmUtil.sqlSubstituteSubstring(tmpSql, "%1", escapeSqlLiteral(extName));
		//Get the classname of the returned object
		String imageInfoClassName = RdmImageInfo.class.getName();
		
		ArrayList imageInfoArray = runDbAction.queryDb(sql, imageInfoClassName);
		// Returns null when there is no match. When several images share the name, only the first
		// row is returned.
		if(imageInfoArray == null || imageInfoArray.size() == 0){
			return null;
		}

		return (RdmImageInfo)imageInfoArray.get(0);
	}
	
	/*
	 * This method will return the template id of a given task toid
	 */
			
	public int getTaskTemplateByToid(long toid)
	{
		String tmpSql = "SELECT templateId FROM taskGeneral WHERE toid=" + toid;
		
		String sql = tmpSql;
		ArrayList sqlResultArray = runDbAction.queryDb(sql, "com.ibm.rdm.base.DbColumnReturnSingleLong");
		
		// 0 means no task has this toid.
		if(sqlResultArray == null || sqlResultArray.size() == 0)
			return 0;

		//take the template id from the first row returned
		DbColumnReturnSingleLong toidInfo = (DbColumnReturnSingleLong)sqlResultArray.get(0);
		// The long value from the column is narrowed to int.
		return new Long(toidInfo.getValue()).intValue();		
	}

	/*
	 * Doubles single quotes so the value can be placed inside a quoted SQL string literal
	 */
	private static String escapeSqlLiteral(String value)
	{
		// A null value passes through unchanged.
		if (value == null)
			return null;
		StringBuffer buf = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Each single quote is doubled, so it's becomes it''s inside the literal.
			if (c == '\'')
				buf.append('\'');
			buf.append(c);
		}
		return buf.toString();
	}

}
