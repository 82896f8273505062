/*
 * Queues the SQL that installs template 13's database rows (image type, supported OS table and
 * rows, template and task rows, template and task parameters, STC columns, control attributes and
 * tabs), and runs upgrade steps for existing data. Statements are mostly handed to the RDMwci
 * object through addVectorForBatchInstall rather than executed here, while lookups go through
 * runDbQuery inherited from DbAccessBase. The constructor prepares the SQL punctuation fragments,
 * the resource bundle and the NIC access object before any builder is called. update420Work uses
 * WinUpgrade to move NIC data to NIC one and rewrites each task's answer file. installDataSetDone
 * closes the connection and belongs after the last query.
 */
package com.ibm.rdm.template.wci;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmSystemValues;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbAccessBase;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.template.base.ParamValidator;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TaskUtil;
import com.ibm.rdm.template.base.TemplateInstall;
import com.ibm.rdm.template.datacommon.TaskNicInfo;
import com.ibm.rdm.template.stc.StcConstants;
import com.ibm.rdm.template.wincommon.WinAnswerFileException;
import com.ibm.rdm.template.wincommon.WinUpgrade;
import com.tivoli.twg.log.TWGRas;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * This class is to add, update, or remove dataset for wci template
 */
public class WciInstallDataSet extends DbAccessBase implements WciTemplateConstants, TaskCommonConstants, StcConstants{
	/**
	 * Punctuation fragments glued between values to form SQL VALUES lists; for example 13 + sComma
	 * + "1" + sCommaSQ + "X" + sSQComma gives "13, 1, 'X', ", so each fragment both ends one value
	 * and opens the quoting of the next.
	 */
	String sComma;
	String sCommaSQ;
	String sSQComma;
	String sSQCommaSQ;
	String sEndParen;
	String sBlankField;
	String sSQ;
	String sDQ;
	String sCommaDQ;
	String sDQComma;
	String sSQCommaDQ;
	String sNull;
	/**
	 * Receives every queued install statement, and in update420Work also the structured-parameter
	 * key counter; it is assigned by the constructor after initializeFields.
	 */
	private RDMwci wciInstall;
	/**
	 * Supplies the localized template title and task description used in
	 * createTemplateGeneralDataSet.
	 */
	private RDMResourceBundle nlsBundle;
	/**
	 * Passed to WinUpgrade so the upgrade can read and write NIC data.
	 */
	private WciNicAccess nicAccess;
	/**
	 * SQL IN-list of thirteen parameter ids; setupCommonDataForUpgrade receives it together with
	 * the same thirteen ids as separate arguments, in a different order, so both must be edited
	 * together.
	 */
	private final String NIC_PARAM_IDS = "(1008,1023,1024,1031,1035,1036,1041,1042,1043,1044,1045,1046,1047)";
	
	/**
	 * Update the dataset for the 420 upgrade: the NIC data of the template and of every task 
	 * is moved to NIC 1, and the answer files of the tasks are converted accordingly.
	 * @return true if update is successful
	 */
	public boolean update420Work(){
		RdmDebug.entry("WciInstalDataSet.update420Work()");
		
		//get the nic information
		long templateToid = 0;
		// The template id used by every query and by the WinUpgrade helper in this method.
		int tempId = 13;
		WinUpgrade data = new WinUpgrade(tempId);
		data.setupCommonDataForUpgrade(nicAccess, wciInstall, "com/ibm/rdm/template/wci",NIC_PARAM_IDS,
				1031, 1036, 1035, 1008, 1041, 1042, 1023, 1024, 1043, 1044, 1045, 1046, 1047);
		//set nextParamId based on the maximum existing id : it is needed because of the data 
		// inserted for misc table upgrade
		String stat = RdmUtil.substituteSubstring("SELECT MAX (parmId) FROM TemplateParameter WHERE templateId = %1 and parmId >= 3000000",
				"%1", Integer.toString(tempId));
		// Registered before createTemplateParameterForNicOne so that the rows it creates get ids
		// above those already inserted.
		wciInstall.addTableLastKeyUsed("WciStructuredParamNextId",
				3000000, stat);
		data.createTemplateParameterForNicOne();
		//iterate through all toids
		String strType = "com.ibm.rdm.base.DbColumnReturnSingleLong";
		// If the query does not return exactly one row, templateToid stays 0 and the check below
		// then excludes no task with a nonzero toid from answer file conversion.
		ArrayList hits = runDbQuery("SELECT TemplateToid FROM Template WHERE TemplateID =" + tempId, strType);
		if(hits.size()==1)
			templateToid = ((DbColumnReturnSingleLong)hits.get(0)).getValue();
		// Returns every task of template 13, including the template's own task row.
		hits = runDbQuery("SELECT Toid From TaskGeneral  WHERE TemplateID =" + tempId, strType);
		for( int i=0; i < hits.size(); i++){
			DbColumnReturnSingleLong hit = (DbColumnReturnSingleLong)hits.get(i);
			long toid = hit.getValue();
			//load the nic info of the task
			TaskNicInfo info = data.loadingNicInfoFromTaskData(toid);
			data.createTaskNicForNicOne(toid, info);
			data.createPciTaskParamForNicOne(toid,info);
			// The template's own task is skipped for the per-task answer file rewrite; only the
			// other tasks get answer2.txt converted.
			if(toid != templateToid){
				// The first failing task stops the upgrade at once: later tasks and the table-wide
				// conversions below are not run, while rows already created for earlier tasks
				// stay.
				if(!convertAnswerFileToNicOne(toid,info)){
					RdmDebug.exit("WniInstallDataSet.update420Work(fail)");
					return false;
				}
			}	
		}
		// Runs only after the loop, so each task's NIC info is read from the tables before these
		// table-wide conversions and deletions change them.
		data.convertNicDataToNicOne("StcClientTaskData");
		data.convertNicDataToNicOne("TaskParameter");
		data.deleteObsoleteNicInTable("StcColumn");
		data.deleteObsoleteNicInTable("TemplateParameter");
		//done nic upgrade and updating work
		data.copyTemplateAnswerFiles();
		RdmDebug.exit("WciInstallDataSet.update420Work(OK)");
		return true;
	}

	
	/**
	 * Rewrites one task's answer file so its NIC section matches the given NIC one info, keeping
	 * the previous file as a .bak copy; returns false if the file is missing, unreadable or cannot
	 * be written.
	 */
	private final boolean convertAnswerFileToNicOne(long toid, TaskNicInfo info){
		RdmDebug.entry("WciInstallDataSet.convertAnswerFileToNicOne()");
		// Path is <template root>/13/<toid>/answer2.txt; for toid 42 that is
		// <root>/13/42/answer2.txt.
		String afilePath = RdmSystemValues.getTemplateRoot()+File.separator+"13"
		+File.separator+toid+File.separator+"answer2.txt";
		RdmDebug.debug("The answer file is "+afilePath);
		File answerFile = new File(afilePath);
		// A missing file counts as failure, so update420Work stops the whole upgrade for that
		// task.
		if(!answerFile.exists()){
			RdmDebug.debug("Toid answer file not exist");
			return false;
		}
		WciAnswerFileManager manager = new WciAnswerFileManager();
		
		try {
			RdmDebug.debug("Call readInAnswerFile()");
			manager.readInAnswerFile(afilePath);
		} catch (WinAnswerFileException e1) {
			TWGRas.error(4294967296L, "AnswerFileException: " + e1.getMessage());
			return false;
		} catch (IOException e1) {
			TWGRas.error(4294967296L, "IOException: " + e1.getMessage());
			return false;
		}
		
		//reset nic section first
		manager.replaceNicSectionName();
		//copy modified nicone section
		ArrayList<TaskNicInfo> infos = new ArrayList<TaskNicInfo>();
		// A list with exactly this task's info, so manageNicSections writes a single NIC section.
		infos.add(info);
		manager.manageNicSections(infos);
		// Any older backup is deleted before the current file is renamed to the .bak name, leaving
		// only the most recent original.
		File answerBackup = new File(afilePath+".bak");
		if(answerBackup.exists())
			answerBackup.delete();
		answerFile.renameTo(answerBackup);
		try {
			RdmDebug.debug("Call writeOutAnswerFile()");
			// The new content goes to the original path; if this write fails, the prior content
			// survives only in the .bak file.
			manager.writeOutAnswerFile(afilePath);
		} catch (IOException e) {
			TWGRas.error(4294967296L, "IOException: " + e.getMessage());
			return false;
		}
		return true;
	}
	
    /**
     * Queues deletion of the template task's parameter 1009 when its stored value is the empty
     * string; nothing is deleted when no row exists or the value is not empty.
     */
    public void upgrade411Data(){
    	//remove the template task's LocalAccount value (parmid = 1009) if it is empty
    	String stat = "SELECT taskValue FROM TaskParameter "  + " WHERE parmId = 1009 "
		              + "AND toid =  (SELECT TemplateToid FROM Template WHERE TemplateId = 13 )";
    	String STRING_TYPE = "com.ibm.rdm.base.DbColumnReturnSingleString";
    	// Only the first row of the result is examined.
    	ArrayList hits = runDbQuery(stat,STRING_TYPE);
		if ( hits.size() > 0 ){
			DbColumnReturnSingleString hit = (DbColumnReturnSingleString)hits.get(0);
			if(hit.getValue().equals("")){
				stat =  "DELETE from TaskParameter "  + " WHERE parmId = 1009 "
			              + "AND toid =  (SELECT TemplateToid FROM Template WHERE TemplateId = 13 )";
				// The DELETE is queued for the batch, not executed here, so the row still exists
				// until the batch runs.
				wciInstall.addVectorForBatchInstall(stat);	 
				
			}
		}
    }
    /**
     * Closes the connection used by runDbQuery; call it only after every method that queries, such
     * as update420Work and upgrade411Data.
     */
    public void installDataSetDone(){
    	closeConnection();
    }
    
    /**
     * Queues creation of the WciSupportedOS table, which the rows from createWciSupportedOSDbRows
     * are inserted into.
     */
    public void createWciTables(){
    	String sql = null;
 
    	// WciSupportedOS
    	sql = "CREATE TABLE WciSupportedOS ("
			+	" osType integer not null, " 
			+ " osName varchar(64) not null, "
			+ " osNLSKey varchar(64) not null, "
			+ " bServer integer not null,"
			+ " PRIMARY KEY (osType))";
    	wciInstall.addVectorForBatchInstall(sql);
    
    }

    public void createWciImageTypeDbRows(){
    	String sql = null;     
    	int imageTypeId = 13;
    	
    	// With the fragments this yields INSERT INTO RdmImageType VALUES (13, 1, 'CloneWindowsOS',
    	// 'Import/Donor clone windows operating system', 'WCI_NLSKey_ImageType_CloneWindows_OS',
    	// 1, 0).
    	sql = "INSERT INTO RdmImageType VALUES ("
			+ imageTypeId + sComma
			+ "1" + sCommaSQ
			+ "CloneWindowsOS" + sSQCommaSQ
			+ "Import/Donor clone windows operating system" + sSQCommaSQ
			+ "WCI_NLSKey_ImageType_CloneWindows_OS" + sSQComma
			+ "1" + sComma
			+ "0" + sEndParen;    
    	wciInstall.addVectorForBatchInstall(sql);
    }
    
    public void createWciSupportedOSDbRows(){
    	String sql = null;
    	// Each entry pairs a display name with its NLS key; row i here matches row i of osTypes
    	// below.
    	String [][] osNames = {{"Windows 2000 Professional", "WCI_NLSKey_OsName_W2KPROF"},
    						   {"Windows 2000 Server", "WCI_NLSKey_OsName_W2KSRV"},
    						   {"Windows 2000 Advanced Server", "WCI_NLSKey_OsName_W2KADVSRV"},
    						   {"Windows XP Professional", "WCI_NLSKey_OsName_WXP"},
    						   {"Windows Server 2003, Standard Edition", "WCI_NLSKey_OsName_WNET"},
    						   {"Windows Server 2003, Enterprise Edition", "WCI_NLSKey_OsName_WNET_ADVSRV"},
    						   {"Windows Server 2003, Web Edition", "WCI_NLSKey_OsName_WNET_WEBSRV"},
    						   {"Windows Server 2003 Standard x64 Edition", "WCI_NLSKey_OsName_WNET_X64"},
    						   {"Windows Server 2003 Enterprise x64 Edition", "WCI_NLSKey_OsName_WNET_ADVSRV_X64"},
    						   {"Windows XP Professional x64 Edition", "WCI_NLSKey_OsName_WXP_X64"}
    };
    				
    	// os type and server flag of each os name above
    	int [][] osTypes = {{1,0},
							{2,1},
							{3,1},
							{4,0},
							{5,1},
							{6,1},
							{7,1},
							{8,1},
							{9,1},
							{10,0}};
    	
    	// The loop is bounded by osNames, so osTypes needs at least as many rows; the names are
    	// placed between quotes unescaped and must not contain a single quote.
    	for (int i=0;i<osNames.length;i++){
    		
	    	// For i = 1 this builds INSERT INTO WciSupportedOS VALUES (2, 'Windows 2000 Server',
	    	// 'WCI_NLSKey_OsName_W2KSRV', 1).
	    	sql = "INSERT INTO WciSupportedOS VALUES ("
				+ osTypes[i][0] + sCommaSQ
				+ osNames[i][0] + sSQCommaSQ
				+ osNames[i][1] + sSQComma
				+ osTypes[i][1] + sEndParen;	
	    	wciInstall.addVectorForBatchInstall(sql);
	    }
    	
    	
    }
    
   
    public void createWciOSLangDbRows(){
    }
    
    /**
     * Registers three key counters, then queues the Template row and the TaskGeneral row;
     * togenToid links the template to its task row and must also be passed to
     * createTemplateTaskParamRows.
     */
    public void createTemplateGeneralDataSet(long togenToid) {
    	String sql = null;
    	
        // Add last key values to the table's last key table
        String stat = null;
        // User parameter ids are counted only within 1000000 up to but excluding 2000000.
        stat = RdmUtil.substituteSubstring("SELECT MAX (parmId) FROM TemplateParameter WHERE templateId = %1 and parmId >= 1000000 and parmId < 2000000",
        		"%1", Integer.toString(13));
        addTableLastKeyUsed("WciUserParamNextId",
        		1000000, stat);
        String tableId = "DonorImage";
        // Substitution gives "SELECT MAX (Id) FROM DonorImage", with the counter starting from 1.
        addTableLastKeyUsed(tableId, 1, RdmUtil.substituteSubstring("SELECT MAX (Id) FROM %1", "%1", tableId));
        
        stat = RdmUtil.substituteSubstring("SELECT MAX (parmId) FROM TemplateParameter WHERE templateId = %1 and parmId >= 3000000",
        		"%1", Integer.toString(13));
        // Same counter and query as in update420Work, so both paths continue structured ids above
        // 3000000.
        addTableLastKeyUsed("WciStructuredParamNextId",
        		3000000, stat);
        
    	sql = TemplateInstall.buildTemplateInstallString(13,
    				nlsBundle.getMessage("TemplateTitle"),
    				1000,
    				"com.ibm.rdm.tim.TemplateImageBase",
    				"com.ibm.rdm.template.wci.InputModuleWCIPanel",
    				"donorImage",
    				"com.ibm.rdm.template.wci.WciTemplateImage",
    				togenToid,
    				"com.ibm.rdm.template.base.TemplateTaskDriver",
    				"com.ibm.rdm.template.wci.WciValidation",
                    "com.ibm.rdm.template.wci.WciQualification",  
                    "", 
    				0,
    				"com.ibm.rdm.template.wci.WciTaskUpdate",
    				"com.ibm.rdm.template.wci.WciStcHelper",
    				"wci");
    	wciInstall.addVectorForBatchInstall(sql);
       	
    	// The task description comes from the bundle, so it is stored in the language active when
    	// the install runs.
    	sql = wciInstall.buildTaskGeneralRow(togenToid, 
    			13, 
 				nlsBundle.getMessage("WCI_TemplateProperty_taTaskDesc"), 
 				0, 
 				0, 
 				0, 
 				0,
 				2, 
 				1);		
    	wciInstall.addVectorForBatchInstall(sql);
    	
    }

    
    public void createTemplateParameterRows() {
    	
    	RdmDebug.entry("createTemplateParameterRows() in RDMwci ");
    	// Post-incremented per visible parameter: CompanyName gets 0, UserName 1, and so on up to
    	// SystemName at 19; the last five rows pass -1 instead and leave the counter unchanged.
    	int dispOrder  = 0;
    	String sql;
    	// Company name
    	sql = TaskUtil.insertToTemplateParam(13, 1001, 
				"CompanyName", "", 
				"Company name", 3, dispOrder++, 
				5, 0, 1, 0);
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	// User name
    	sql = TaskUtil.insertToTemplateParam(13, 1002, 
				"UserName", "", 
				"User name", 3, dispOrder++, 
				5, 0, 1, 0);
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	// cd_key
    	sql = TaskUtil.insertToTemplateParam(13, 1006, 
				"CDKey", "", 
				"OS cd key", 3, dispOrder++, 
				5, 0, 1, 0);
    	wciInstall.addVectorForBatchInstall(sql);
    	
       	// Name of computer
    	sql = TaskUtil.insertToTemplateParam(13, 1007, 
				"ComputerName", "", 
				"Computer name", 3, dispOrder++, 
				1, 0, 1, 0);
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	// Local account
    	sql = TaskUtil.insertToTemplateParam(13, 1009, 
				"LocalAccount", "", 
				"The computer local account", 3, dispOrder++, 
				5, 0, 1, 0);
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	// Domain name
    	sql = TaskUtil.insertToTemplateParam(13, 1011, 
				"DomainName", "", 
				"Domain name", 3, dispOrder++, 
				1, 0, 1, 0);
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	// Name of workgroup
    	sql = TaskUtil.insertToTemplateParam(13, 1012, 
				"WorkgroupName", "", 
				"Workgroup name", 3, dispOrder++,
				1, 0, 1, 0);
    	wciInstall.addVectorForBatchInstall(sql);   
    	
    	// Domain admin user
    	sql = TaskUtil.insertToTemplateParam(13, 1013, 
				"DomainAdminUser", "", 
				"Domain Admin User", 3, dispOrder++, 
				1, 0, 1, 0);
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	//default value is empty in table
    	sql = TaskUtil.insertToTemplateParam(13, 1014, 
				"DomainAdminPassword", 
				"", 
				"Domain Admin User Password", 
				5, dispOrder++,
				1, 
				0, 1, 0);
    	wciInstall.addVectorForBatchInstall(sql);    	
    	
    	// Type of licensing (per seat or per server)
    	sql = TaskUtil.insertToTemplateParam(13, 1021, 
				"LicenseType", "PERSERVER", 
				"Server License Type", 3, dispOrder++, 
				4, 1, 0, 1);
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	// user count value for per server license type
    	sql = TaskUtil.insertToTemplateParam(13, 1022, 
				"LicenseCount", String.valueOf(5), 
				"PerServer License Count", 1, dispOrder++, 
				4, 0, 1, 0);
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	// TCPIP
    	sql = TaskUtil.insertToTemplateParam(13, 1032, 
				"TCPIP", String.valueOf(1), 
				"Enable TCPIP", 2, dispOrder++,
				2, 1, 0, 1);
    	wciInstall.addVectorForBatchInstall(sql);    	
    	// NWIPX (IPX/SPX)
    	sql = TaskUtil.insertToTemplateParam(13, 1033, 
				"NWIPX", String.valueOf(0), 
				"Enable IPX/SPX", 2, dispOrder++, 
				2, 1, 0, 1);
    	wciInstall.addVectorForBatchInstall(sql);    
    	// NETBEUI
    	sql = TaskUtil.insertToTemplateParam(13, 1034, 
				"NETBEUI", String.valueOf(1), 
				"Enable NetBeui", 2, dispOrder++, 
				2, 1, 0, 1);
    	wciInstall.addVectorForBatchInstall(sql);    
    	    	
		//timezone
		sql = TaskUtil.insertToTemplateParam(13, 1003, 
				"Timezone", "004", 
				"OS timezone", 3, dispOrder++,
				3, 0, 1, 0);
		wciInstall.addVectorForBatchInstall(sql);
		
		// Locale Language
		sql = TaskUtil.insertToTemplateParam(13, 1004, 
				"LocaleLanguage", "00000409", 
				"Locale Language Id to use for default setting", 3, dispOrder++, 
				3, 0, 1, 0);
		wciInstall.addVectorForBatchInstall(sql);
		
		// Input language
		sql = TaskUtil.insertToTemplateParam(13, 1005, 
				"LocaleLanguageGroup", "1", 
				"OS Locale Langague Group", 3, dispOrder++, 
				3, 1, 1, 0);
		wciInstall.addVectorForBatchInstall(sql);
		
		// Clone Image ID
		sql = TaskUtil.insertToTemplateParam(13, 1601, 
				"CloneImage", "", 
				"Clone Image Id", 1, dispOrder++, 
				6, 1, 1, 1);
		wciInstall.addVectorForBatchInstall(sql);
		
		// SMA Image ID
		sql = TaskUtil.insertToTemplateParam(13, 1602, 
				"SMAImage", "", 
				"SMA image Id", 1, dispOrder++, 
				6, 0, 1, 0);
		wciInstall.addVectorForBatchInstall(sql);
	  	//
		// Additional parameters added to support STC flows
		//
		
		// Systemname column;
		sql = TaskUtil.insertToTemplateParam(13, 2000001, "SystemName", 
		         "", "The name of the systems used by STC", 
		         1, dispOrder++, 1, 1, 1,0);
		// SystemName takes display order 19, the last value drawn from dispOrder.
		wciInstall.addVectorForBatchInstall(sql);
		
		// Task flow control column (ignoreFailure = 0)
		sql = TaskUtil.insertToTemplateParam(13, 2000003, "IgnoreFailure", 
				 "0", 
		         "System level flag to ignore qualification failure", 1, -1, -1, 0, 1, 0);
		// Unlike the other rows, this one passes -1 for both the display order and the following
		// argument.
		wciInstall.addVectorForBatchInstall(sql);

		// Clone folder path to be selected
		sql = TaskUtil.insertToTemplateParam(13, 91002, 
				"CloneFolder", "", 
				"Selected clone folder for this task", 
				3, -1, -1, 1, 1, 1);
		// This and the following three rows also use display order -1, so reordering them does not
		// shift any other row's order.
		wciInstall.addVectorForBatchInstall(sql);
				 
		// Clone file name to be selected
		sql = TaskUtil.insertToTemplateParam(13, 91003, 
				"CloneFileName", "", 
				"Selected clone file name stored within the clone folder", 
				3, -1, -1, 1, 1, 1);
		wciInstall.addVectorForBatchInstall(sql);
		
		// OS Type for the selected Clone file name to be selected
		sql = TaskUtil.insertToTemplateParam(13, 91001, 
				"OSType", "", 
				"The os type of the selected clone file", 
				1, -1, -1, 1, 1, 1);
		wciInstall.addVectorForBatchInstall(sql);
		
		// Sysprep Type for the selected Clone file name to be selected
		sql = TaskUtil.insertToTemplateParam(13, 91004, 
				"SysprepType", "1", 
				"The sysprep type of the selected clone file", 
				1, -1, -1, 1, 1, 1);
		wciInstall.addVectorForBatchInstall(sql);
		
		RdmDebug.entryExit("createTemplateParameterRows() in RDMwci");
   }

    
    /**
     * Queues the template task's own parameter values for togenToid, the toid whose TaskGeneral
     * row createTemplateGeneralDataSet queued; eleven rows get orders 0 to 10, from CompanyName to
     * the input language.
     */
    public void createTemplateTaskParamRows(long togenToid) {
    	RdmDebug.entryExit("createTemplateTaskParamRows() in RDMwci");
    	String sql = null;
    	// Counts only the rows queued here, independent of the template parameter display order.
    	int order = 0;

    	// CompanyName
    	sql = TaskUtil.insertToTaskParam(togenToid, 1001, 
				"", order++);
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	// UserName
    	sql = TaskUtil.insertToTaskParam(togenToid, 1002, 
				"", order++);
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	// cdkey
    	sql = TaskUtil.insertToTaskParam(togenToid, 1006, 
				"", order++);
    	wciInstall.addVectorForBatchInstall(sql);
    	
       	// Name of computer
    	sql = TaskUtil.insertToTaskParam(togenToid, 1007, 
				"", order++);
    	wciInstall.addVectorForBatchInstall(sql);
    	  	
    	// Name of workgroup
    	sql = TaskUtil.insertToTaskParam(togenToid, 1012, 
				"", order++);
    	wciInstall.addVectorForBatchInstall(sql);

    	// TCPIP
    	sql = TaskUtil.insertToTaskParam(togenToid, 1032, 
				String.valueOf(1), order++);
    	wciInstall.addVectorForBatchInstall(sql); 
    	
    	// NWIPX (IPX/SPX)
    	sql = TaskUtil.insertToTaskParam(togenToid, 1033, 
				String.valueOf(0), order++);    	    	    	
    	wciInstall.addVectorForBatchInstall(sql); 
    	
    	// NETBEUI
    	sql = TaskUtil.insertToTaskParam(togenToid, 1034, 
				String.valueOf(1), order++);
    	wciInstall.addVectorForBatchInstall(sql); 
    	
    	//timezone
    	sql = TaskUtil.insertToTaskParam(togenToid, 1003, 
				"4", order++);
    	wciInstall.addVectorForBatchInstall(sql);
    	// Locale Language
		sql = TaskUtil.insertToTaskParam(togenToid, 1004, 
				"00000409", order++);
		wciInstall.addVectorForBatchInstall(sql);		

	   	// Input language
		sql = TaskUtil.insertToTaskParam(togenToid, 1005, 
				"1", order++);
		wciInstall.addVectorForBatchInstall(sql);
    	RdmDebug.entryExit("createTemplateTaskParamRows() in RDMwci");
    }

    /**
     * Queues STC column definitions, control attributes and tab rows for template 13; because
     * everything is only queued, this always returns true.
     */
    public boolean createStcDbRows() {
    	String sql = null;
    	// Define columns in StcColumn table
    	
    	// SystemName
    	sql = "INSERT INTO StcColumn VALUES ("
    		  + 13 + sComma
    		  + 2000001 + sComma
    		  + 1 + sComma
    		  + 1 + sComma
    		  + sNull + sComma
    		  + sNull + sEndParen;
    	// Builds INSERT INTO StcColumn VALUES (13, 2000001, 1, 1, NULL, NULL); every StcColumn row
    	// here has the same shape with the parameter id and one number varying.
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	// CompanyName
    	sql = "INSERT INTO StcColumn VALUES ("
    		  + 13 + sComma
    		  + 1001 + sComma
    		  + 1 + sComma
    		  + 1 + sComma
    		  + sNull + sComma
    		  + sNull + sEndParen;
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	// UserName
    	sql = "INSERT INTO StcColumn VALUES ("
  		  + 13 + sComma
  		  + 1002 + sComma
  		  + 1 + sComma
  		  + 1 + sComma
  		  + sNull + sComma
  		  + sNull + sEndParen;
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	// TimeZone
    	sql = "INSERT INTO StcColumn VALUES ("
  		  + 13 + sComma
  		  + 1003 + sComma
  		  + 2 + sComma
  		  + 1 + sComma
  		  + sNull + sComma
  		  + sNull + sEndParen;
    	wciInstall.addVectorForBatchInstall(sql);
		
    	// LocaleLanguage
    	sql = "INSERT INTO StcColumn VALUES ("
  		  + 13 + sComma
  		  + 1004 + sComma
  		  + 2 + sComma
  		  + 1 + sComma
  		  + sNull + sComma
  		  + sNull + sEndParen;
    	wciInstall.addVectorForBatchInstall(sql);
		
		// CDKey
    	sql = "INSERT INTO StcColumn VALUES ("
    		  + 13 + sComma
    		  + 1006 + sComma
    		  + 1 + sComma
    		  + 1 + sComma
    		  + sNull + sComma
    		  + sNull + sEndParen;
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	//Computer name
    	sql = "INSERT INTO StcColumn VALUES ("
    		  + 13 + sComma
    		  + 1007 + sComma
    		  + 4 + sComma
    		  + 1 + sComma
    		  + sNull + sComma
    		  + sNull + sEndParen;    		
    	wciInstall.addVectorForBatchInstall(sql); 	
    	// Attribute rows take the form (13, parmId, 'name', 'value'); this gives (13, 1007,
    	// 'MaxLength', '15').
    	sql = "INSERT INTO StcControlAttributeByParm VALUES ("
  		  + 13 + sComma
  		  + 1007 + sCommaSQ
  		  + "MaxLength" + sSQCommaSQ
  		  + "15" + sSQ + sEndParen;
    	wciInstall.addVectorForBatchInstall(sql);    	  

    	// The validator constant is placed between quotes as is; the computer name row uses the
    	// _FOR_SQL variant of the invalid character set.
    	sql = "INSERT INTO StcControlAttributeByParm VALUES ("
    		  + 13 + sComma
    		  + 1007 + sCommaSQ
    		  + "Invalid" + sSQCommaSQ
    		  + ParamValidator.INVALID_CHARS_MS_COMPUTERNAME_FOR_SQL + sSQ + sEndParen;
    	wciInstall.addVectorForBatchInstall(sql);
        	
    	//Local account
    	sql = "INSERT INTO StcColumn VALUES ("
    		  + 13 + sComma
    		  + 1009 + sComma
    		  + 4 + sComma
    		  + 1 + sComma
    		  + sNull + sComma
    		  + sNull + sEndParen;    		
    	wciInstall.addVectorForBatchInstall(sql); 	
    	sql = "INSERT INTO StcControlAttributeByParm VALUES ("
  		  + 13 + sComma
  		  + 1009 + sCommaSQ
  		  + "MaxLength" + sSQCommaSQ
  		  + "63" + sSQ + sEndParen;
    	wciInstall.addVectorForBatchInstall(sql);
       	    	
    	//SMA image
    	sql = "INSERT INTO StcColumn VALUES ("
    		  + 13 + sComma
    		  + 1602 + sComma
    		  + 2 + sComma
    		  + 1 + sComma
    		  + sNull + sComma
    		  + sNull + sEndParen;    		
    	wciInstall.addVectorForBatchInstall(sql);
    	
		//PerServer license user count
		sql = "INSERT INTO StcColumn VALUES ("
		      + 13 + sComma
		      + 1022 + sComma
		      + 4 + sComma
		      + 1 + sComma
		      + sNull + sComma
     		  + sNull + sEndParen;    		
		wciInstall.addVectorForBatchInstall(sql);
		// Limits the license count to four characters, and the next row allows only the digits 0
		// to 9.
		sql = "INSERT INTO StcControlAttributeByParm VALUES ("
	      + 13 + sComma
	      + 1022 + sCommaSQ
		  + "MaxLength" + sSQCommaSQ
	      + "4" + sSQ + sEndParen;
	    wciInstall.addVectorForBatchInstall(sql);
		sql = "INSERT INTO StcControlAttributeByParm VALUES ("
		      + 13 + sComma
		      + 1022 + sCommaSQ
		      + "Valid" + sSQCommaSQ
		      + "0123456789" + sSQ + sEndParen;
		wciInstall.addVectorForBatchInstall(sql);
    	
		//Domain
		sql = "INSERT INTO StcColumn VALUES ("
			  + 13 + sComma
			  + 1011 + sComma
			  + 4 + sComma
			  + 1 + sComma
			  + sNull + sComma
			  + sNull + sEndParen;    		
		wciInstall.addVectorForBatchInstall(sql);
		sql = "INSERT INTO StcControlAttributeByParm VALUES ("
			  + 13 + sComma
			  + 1011 + sCommaSQ
			  + "MaxLength" + sSQCommaSQ
			  + "15" + sSQ + sEndParen;
		wciInstall.addVectorForBatchInstall(sql);
		sql = "INSERT INTO StcControlAttributeByParm VALUES ("
			  + 13 + sComma
			  + 1011 + sCommaSQ
			  + "Invalid" + sSQCommaSQ
			  + ParamValidator.INVALID_CHARS_MS_DOMAINNAME + sSQ + sEndParen;
		wciInstall.addVectorForBatchInstall(sql);
    	
    	// Workgroup
    	sql = "INSERT INTO StcColumn VALUES ("
    		  + 13 + sComma
    		  + 1012 + sComma
    		  + 4 + sComma
    		  + 1 + sComma
    		  + sNull + sComma
    		  + sNull + sEndParen;    		
    	wciInstall.addVectorForBatchInstall(sql);
    	sql = "INSERT INTO StcControlAttributeByParm VALUES ("
    	  + 13 + sComma
    	  + 1012 + sCommaSQ
    	  + "MaxLength" + sSQCommaSQ
    	  + "15" + sSQ + sEndParen;
    	wciInstall.addVectorForBatchInstall(sql);
    	sql = "INSERT INTO StcControlAttributeByParm VALUES ("
  		  + 13 + sComma
  		  + 1012 + sCommaSQ
  		  + "Invalid" + sSQCommaSQ
  		  + ParamValidator.INVALID_CHARS_MS_WORKGROUPNAME + sSQ + sEndParen;
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	//Domain admin user
    	sql = "INSERT INTO StcColumn VALUES ("
    		  + 13 + sComma
    		  + 1013 + sComma
    		  + 4 + sComma
    		  + 1 + sComma
    		  + sNull + sComma
    		  + sNull + sEndParen;    		
    	wciInstall.addVectorForBatchInstall(sql);
    	sql = "INSERT INTO StcControlAttributeByParm VALUES ("
    	  + 13 + sComma
    	  + 1013 + sCommaSQ
    	  + "MaxLength" + sSQCommaSQ
    	  + "20" + sSQ + sEndParen;
    	wciInstall.addVectorForBatchInstall(sql);
    	sql = "INSERT INTO StcControlAttributeByParm VALUES ("
  		  + 13 + sComma
  		  + 1013 + sCommaSQ
  		  + "Invalid" + sSQCommaSQ
  		  + ParamValidator.INVALID_CHARS_MS_ACCOUNTUSERNAME + sSQ + sEndParen;
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	// Domain admin user password
    	sql = "INSERT INTO StcColumn VALUES ("
    		  + 13 + sComma
    		  + 1014 + sComma
    		  + 5 + sComma
    		  + 1 + sComma
    		  + sNull + sComma
    		  + sNull + sEndParen;    		
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	// We need to update StcTabByTemplate to describe each tab id that will be used for the templates.  
    	// Tab Display Order: 1,2,3,4,5,99,6
    	// GENERAL 
    	sql = "INSERT INTO StcTabByTemplate VALUES ("
    		  + 13 + sComma
    		  + 1 + sCommaSQ
    		  + "GENERAL" + sSQComma
    		  + 1 + sEndParen;    		
    	// Tab rows are (13, tabId, 'NAME', order), with order equal to the id in every row here;
    	// for example (13, 99, 'USER_PARAMETERS', 99).
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	// TCPIP/IPX/NETBEUI
    	sql = "INSERT INTO StcTabByTemplate VALUES ("
    		  + 13 + sComma
    		  + 2 + sCommaSQ
    		  + "TCPIP_CONFIGURATION" + sSQComma
    		  + 2 + sEndParen;    		
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	// REGIONAL_SETTINGS
    	sql = "INSERT INTO StcTabByTemplate VALUES ("
    		  + 13 + sComma
    		  + 3 + sCommaSQ
    		  + "REGIONAL_SETTINGS" + sSQComma
    		  + 3 + sEndParen;    		
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	// SERVER_CONFIGURATION
    	sql = "INSERT INTO StcTabByTemplate VALUES ("
    		  + 13 + sComma
    		  + 4 + sCommaSQ
    		  + "SERVER_CONFIGURATION" + sSQComma
    		  + 4 + sEndParen;    		
    	wciInstall.addVectorForBatchInstall(sql);
    	
    	// MISCELLANEOUS 
    	sql = "INSERT INTO StcTabByTemplate VALUES ("
    		  + 13 + sComma
    		  + 5 + sCommaSQ
    		  + "MISCELLANEOUS" + sSQComma
    		  + 5 + sEndParen;    		
    	wciInstall.addVectorForBatchInstall(sql);
        
    	// USER_PARAMETERS
    	sql = "INSERT INTO StcTabByTemplate VALUES ("
    		  + 13 + sComma
    		  + 99 + sCommaSQ
    		  + "USER_PARAMETERS" + sSQComma
    		  + 99 + sEndParen;
    	wciInstall.addVectorForBatchInstall(sql);

		// Images (6)
    	sql = "INSERT INTO StcTabByTemplate VALUES ("
  		  + 13 + sComma
  		  + 6 + sCommaSQ
  		  + "IMAGES" + sSQComma
  		  + 6 + sEndParen;    		
    	wciInstall.addVectorForBatchInstall(sql);
        
        return true;
    }

	/**
	 * Field setup runs first, so the RDMwci passed in is assigned after initializeFields has reset
	 * wciInstall to null; swapping these steps would leave wciInstall null and every queuing call
	 * would fail.
	 */
	public WciInstallDataSet(RDMwci wciInstall) {
        super();
        initializeFields();
        this.wciInstall = wciInstall;
    }
    
   /**
	 * Initialize the private fields of this object
	 */
	private final void initializeFields() { 
    	// These fragments must be set before any builder method runs, since an unset one would put
    	// "null" into the SQL text.
    	sComma       = ", ";
    	sCommaSQ     = ", '";
    	sSQComma     = "', ";
    	sSQCommaSQ   = "', '";
    	sEndParen    = ")";
    	sBlankField  = "' '";
    	sSQ          = "'";
    	sDQ          = "\"";
    	sCommaDQ     = ", \"";
    	sDQComma     = "\", ";
    	sSQCommaDQ   = "', \"";
    	sNull        = "NULL";
    	
    	wciInstall   = null;
    	
    	// The bundle must be an RDMResourceBundle, otherwise the cast throws ClassCastException
    	// during construction; a missing bundle throws MissingResourceException.
    	nlsBundle   = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.wci.nls.WciNLS");
    	// Obtained once here and handed to WinUpgrade in update420Work.
    	nicAccess = WciNicAccess.getObject();
    }
}
