package com.ibm.rdm.tools.taskimex;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmSystemValues;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.RdmUtilForLinux;
import com.ibm.rdm.base.CopyObserver;
import com.ibm.rdm.base.RdmReposFileOutputStream;
import com.ibm.rdm.template.base.RDMConstants;
import com.ibm.rdm.template.base.RdmTaskUtil;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.base.TemplateUtilImplementor;
import com.ibm.rdm.template.datacommon.RdmTaskInfo;
import com.ibm.rdm.tim.timinput.IMFileSystem;
import com.ibm.rdm.tools.taskimex.nls.TaskimexNLS;
import com.tivoli.twg.engine.TWGConObject;
import com.tivoli.twg.engine.TWGConTask;
import com.tivoli.twg.engine.UserNotAuthorizedException;
import com.tivoli.twg.filetransfer.FSConsole;
import com.tivoli.twg.filetransfer.FSServer;
import com.tivoli.twg.filetransfer.FTException;
import com.tivoli.twg.filetransfer.FileSource;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.FileSysFuncs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class 
ImportExportUtil 
		implements
				RDMConstants,
				TaskimexConstants
    {
	public final static char DIRECTOR_SEPARATOR = '|';

    
    // Local data members
    private static ImportExportDataManager dataManager = null ;
    
    private static ImportExportValidator validator = new ImportExportValidator();
    
    // NLS bundle
    private static TaskimexNLS nlsBundle = 
    	(TaskimexNLS)
    	ResourceBundle.getBundle(
    		"com.ibm.rdm.tools.taskimex.nls.TaskimexNLS") ;			// $NON-NLS-1$
    
    public final static char separator = '|';
    
    public final static String prefix = "ibm|rdm|";					// $NON-NLS-1$
    
    /**
     * Adds an object to a list if the object does not alreay exist in the list
     * @param alObjectList the object list to check
     * @param oObject the object to add
     * @return none
     */
	public static void addToListIfDoesNotExist(ArrayList alObjectList, Object oObject) 
	{
	    
		if (alObjectList.size() == 0)		// if the list is empty, add object and return
		{
			alObjectList.add(oObject);
			return;
		}

	    boolean bFound = false ;
	   
	    // loop through list and see if we find object (compare with equals)
	    for (int i = 0 ; i < alObjectList.size() ; i++){
	        if (alObjectList.get(i).equals(oObject)){
	            bFound = true ;
	            break;
	        }
	    }
	    
	    // if not found, add object to list
	    if (!bFound) 
	    {
	        alObjectList.add(oObject) ;
	    }
	}
	
	/**
     * Replaces each "&gt;" followed by a new line character with a plain "&gt;" in the given XML string.
     * @param XMLString a string representing the input
     * @return the new input string without those new line characters in it
     */
	public static String removeNewLineCharsFromXmlString(String XMLString)
	{
		
		if (null == XMLString || XMLString.length() == 0) {		// if input is null or an empty string, then just return input
			return XMLString;
		}

		String oldString = new String(">\n");					// String to replace
		String newString = new String(">");						// New string to put in place
		int index = -1;
		
		// Loops until no ">\n" remains, in case one substitution pass leaves occurrences behind;
		// index is used only as the loop test.
		while ((index = XMLString.indexOf(oldString)) != -1) {	// start loop with first string to replace
			XMLString = RdmUtil.sqlSubstituteSubstring(XMLString, oldString, newString);
		}

		return XMLString;
		
	}
    
    
    /**
     * Loop through each task and ensure that the task name references the correct task
     * @param arlPartialTasksAndTemplates the list of tasks or templates to import or export
     * @param bIsExportProcess whether this is the export process
     * @return the same arraylist with the corrected task names
     */
    public ArrayList 
    setNamesOfTasksOrTemplates(
    	ArrayList arlPartialTasksAndTemplates,
        boolean bIsExportProcess) 
    	{
        
    	Hashtable htTasksAndTemplates = new Hashtable();	//hashtable containing tasks & templates
        int i = 0;
        String stTempID = null;
        RdmTaskInfo tempTaskInfo = null;
        long lTaskToid = 0;
        int indexOf = -1;
        TWGConTask twgconTask = null;
    
        if (arlPartialTasksAndTemplates != null && arlPartialTasksAndTemplates.size() > 0){
            Iterator iterator = arlPartialTasksAndTemplates.iterator();
            
            while (iterator.hasNext()){
                tempTaskInfo = (RdmTaskInfo)iterator.next();
                
                // look up the tasks to get the latest info.
                twgconTask = (TWGConTask)TWGConObject.FindObject(tempTaskInfo.getToid());
                if (twgconTask != null){
                	stTempID = twgconTask.getID();
                	indexOf = stTempID.indexOf("ibm|rdm|");
                	// Objects that cannot be found, or whose ID lacks the prefix, are left
                	// unchanged in the returned list.
                	if (indexOf == -1)
                		continue;
                	stTempID = stTempID.substring(indexOf + "ibm|rdm|".length());
                }
                else {
                	continue;
                }
                    
                //tasks have IDs with names in them, templates don't
                if(stTempID.indexOf(DIRECTOR_SEPARATOR) == -1){
                    //template
                    stTempID = new String(stTempID);
                    tempTaskInfo.setTemplate(true);
                    if (bIsExportProcess)
                    	tempTaskInfo.setTemplateName(new String (twgconTask.getName()));
                    continue;
                }
                else if(bIsExportProcess && (!bIsExportProcess || tempTaskInfo.isTemplate())){
                	continue;
                }
                		
            	tempTaskInfo.setTaskName(twgconTask.getName());                  
            	tempTaskInfo.setTemplate(false);        
            }
        }
        
        return arlPartialTasksAndTemplates;        
    }
    
    /**
     * Remove all the files or tasks that were created during a failed import process.
     * @return none
     */
    private static final void 
    cleanupImportedFiles(ImportExportDataHolder dataHolder)
    	{
    	Hashtable hashtableTaskIds = null ;
    	
    	/* Delete any tasks that were imported. 
         * Get task id's from the hashtable and call delete task for each one.
         */
    	
    	hashtableTaskIds = dataHolder.getHashtableTaskIds();
    	
    	Hashtable hashtableTaskToTemplate = dataHolder.getHashtableTaskToTemplate();
    	
    	String sTemplatePath = 
    		RdmUtilForLinux.correctFileSeparatorFromPath(RdmSystemValues.getTemplateRoot());

    	RdmDebug.debug("sTemplatePath after correct is " + sTemplatePath);

    	if (hashtableTaskIds != null && hashtableTaskIds.size() != 0){
    	    //Create an enumeration of all the keys in the hashtable;
    	    Enumeration enumKeys = hashtableTaskIds.keys();

    	    // Loop through all the tasks in the hashtable and delete them
    	    while(enumKeys.hasMoreElements())
    	    {
    	        Long oldTaskId=(Long)enumKeys.nextElement();
    	        Long newTaskId=(Long)hashtableTaskIds.get(oldTaskId);
    	        RdmTaskUtil.deleteRdmTask(newTaskId);
    	    
    	        // The images need to be removed from the file system. 
    	        Integer lTemplateId = (Integer)hashtableTaskToTemplate.get(oldTaskId);
    	        
    	        String sTaskFolder = 
	        		sTemplatePath + File.separator + lTemplateId.toString() + File.separator + 
	        		newTaskId.toString(); 
    	        
    	        sTaskFolder = RdmUtilForLinux.correctFileSeparatorFromPath(sTaskFolder);
    	        
    	        RdmDebug.debug("sTaskFolderToDelete is " + sTaskFolder);
     	        
    	        RdmUtil.deleteTree(sTaskFolder);
    	    }
    	    
    	}
    	
    	//Delete all the files from the file system
    	ArrayList listOfFilesToProcess = dataHolder.getListOfFilesToProcess(); 
    	ArrayList arlIMImages = dataHolder.getRemovedImageNames();
    	// Starts at index 1 and steps by 2, so only destination paths (odd indices of the
    	// source/destination pairs) are considered for deletion; sources are never touched.
    	for (int i = 1; i < listOfFilesToProcess.size(); i+=2){
    		String sFileToDelete = (String)listOfFilesToProcess.get(i);
    		sFileToDelete = RdmUtilForLinux.correctFileSeparatorFromPath(sFileToDelete);
    		
    		// if sFileToDelete is in array list arlIMImages, continue with loop
    		boolean bFound = false;
    		if (arlIMImages != null && arlIMImages.size() != 0){
    			for (int j = 0; j < arlIMImages.size(); j++){
    				// Substring match: any destination path containing a removed image name is
    				// skipped, and so is any path that merely contains it as part of a longer
    				// name.
    				if (sFileToDelete.indexOf((String)arlIMImages.get(j)) != -1){
    					bFound = true;
    					break;
    				}
    			}
    		} 
    		if (bFound)
    			continue;

    		RdmDebug.debug("sFileToDelete: " + sFileToDelete);
    		
    		// only delete files that don't start with templates (templates have been dealt with already)
    		if (sFileToDelete.indexOf(sTemplatePath) == -1){
    			RdmDebug.debug("deleting files");
    			File fileToDelete = new File(sFileToDelete);
    			if (!fileToDelete.delete()){
    				RdmDebug.debug("Failed to delete file " + sFileToDelete);
    				continue;
    			}
    		}
    	}
    }
    
    /**
     * Either call clean up method locally or send the method to the local system engine.
     * @param dataHolder dao containing filenames to be copied
     * @param bAIX true to run the clean up locally
     * @param mgr template manager connection
     * @return none
     */
    public static void
    cleanupImportedFiles(ImportExportDataHolder dataHolder, boolean bAIX, TemplateManager mgr)
    {
    	if (bAIX){
    		cleanupImportedFiles(dataHolder);											// if local, do local method call
    	} else {																		// else send command to system engine
    		Command oCommand = null;
    		// Asks the system engine to run the local cleanup with this data holder; 16752L below
    		// is the free-space request.
    		oCommand = new Command(16753L);
    		oCommand.SetDestinationAddress("RDMSystemEngine");						// $NON-NLS-1$
    		oCommand.setCommandCompleteListener(mgr);

    		// send the object if it's not null
    		try {	
    			if (dataHolder != null) {
    				oCommand.AddObjectAsInputParm(dataHolder);
    			}
    		}
    		catch (NotSerializableException e){
    			RdmDebug.error("-- NotSerializableException: " + e.getMessage());	// $NON-NLS-1$	
    		}
    		
    		// syncSend is called even if attaching the holder failed, so the engine may receive a
    		// command with no input.
    		mgr.syncSend(oCommand);
    	}
    }

    /**
     * Write the String arraylist to a file
     * @param arlSQL an array containing SQL Strings
     * @return none
     */
    public static void 
    writeToFile(ArrayList arlSQL) 
    	{
    	    String strTempDirPath = "";
    	    
    	    String sSQLLine = "";
    	    String sql = "";
    	    
    	    for(int i=0; i<arlSQL.size(); i++){
    	        sSQLLine = (String)arlSQL.get(i);
    	        // The lines are joined with '\n'; println then adds one more newline at the end.
    	        sql += sSQLLine;
    	        sql += '\n';  
    	        
    	        RdmDebug.debug("sql = " + sSQLLine);			// $NON-NLS-1$
    	    }
    	    
    	    RdmReposFileOutputStream streamFile = null;
			try {
				strTempDirPath = RdmSystemValues.getTemp();
				streamFile = new RdmReposFileOutputStream(
					strTempDirPath + File.separator + "sql.txt");		// $NON-NLS-1$
			} catch (Exception e) {
				RdmDebug.error(e.getMessage());
			}
    	    
    	    
    	    // If the stream could not be opened, streamFile stays null and the PrintStream
    	    // constructor throws NullPointerException.
    	    PrintStream psPS = new PrintStream(streamFile);
    	    psPS.println(sql);
    	    psPS.close();
    	}
    
    /**
     * Return the task details associated with a given toid from the dataHolder arraylist
	 * 
     * @param listOfTaskObjects an array of tasks
     * @param lTOID the task to id to search for
     * @return returns the task information
     */
    public static RdmTaskInfo 
    getTaskInfo(ArrayList listOfTaskObjects, long lTOID) 
    	{
    
    	RdmTaskInfo tempTask = null;
    	    
    	// When no toid matches, the last element is returned, not null. An empty list returns
    	// null.
    	for(int i=0; i<listOfTaskObjects.size(); i++){ 
    	    tempTask = (RdmTaskInfo)listOfTaskObjects.get(i);
    	        
    	    if(tempTask.getToid() == lTOID){
    	    	break;
    	    }
    	}
    	
    	return tempTask;
    	}
    
    /**
     * Loop through list of implementors and return implementor for a given template id
	 * 
     * @param alImplementors all the implementors
     * @param lTemplateId the template id
     * @return returns the last TemplateUtilImplementor with a matching template id, or null
     */
	public static TemplateUtilImplementor 
	getTemplateUtilImplementor(ArrayList alImplementors, int lTemplateId) 
		{
		TemplateUtilImplementor templateUtilImplementor = null ;
		
		for (Iterator iter = alImplementors.iterator(); iter.hasNext();)
		{
		    TemplateUtilImplementor currentImplementor = (TemplateUtilImplementor) iter.next();
		    
		    // Keeps scanning after a match, so the last matching implementor wins.
		    if (currentImplementor.getTemplateId() == lTemplateId)
		    {
		        templateUtilImplementor = currentImplementor;
		    }
		}
		
		return templateUtilImplementor;
		}
    
    /**
     * Search through arraylist of TemplateUtilImplementors
	 * 
     * @param alImplementors All the implementors
     * @param sTableName The table name to compare
     * @return Returns the last TemplateUtilImplementor with matching table name, or null
     */
	public static TemplateUtilImplementor 
	getTemplateUtilImplementorFromImageTableName(ArrayList alImplementors, 
	    String sTableName) 
		{
		TemplateUtilImplementor templateUtilImplementor = null ;
		
		for (Iterator iter = alImplementors.iterator(); iter.hasNext();)
		{
		    TemplateUtilImplementor currentImplementor = (TemplateUtilImplementor) iter.next();
		    
		    // Throws NullPointerException if any implementor has a null image table name.
		    if (currentImplementor.getTemplateImageTableName().
		            compareToIgnoreCase(sTableName) == 0)
		    {
		        templateUtilImplementor = currentImplementor;
		    }
		}
		
		return templateUtilImplementor;
		}
	
	/**
	 * Converts an input string (for example, SQL or xml) into an XML file at the current 
	 * location (example: C:/test/tasks/example.xml)
	 * @param inputString The SQL or xml to convert into XML
	 * @param sPathToDestination the desitation path on the server (current location)
	 * @param sXMLFileName The XML filename
	 * @param observer an instance of CopyObserver (monitor progress and stop)
	 * @return an "" (empty String if the method succeeds) otherwise returns an error message.
	 */
	public static String
	writeXMLFile(
		String inputString, 
		String sPathToDestination, 
		String sXMLFileName, 
		CopyObserver observer) 
		{

		String sMsg = "";			// message to be returned (empty string if all goes well)

		String sPathToDest; 								// a variable for the destination path
		boolean bFailure = false; 							// a boolean used to exit out of the loop
		boolean bObserverIsNull = false; 					// a boolean signifying an observer does not exist

		sPathToDest = RdmUtilForLinux.correctFileSeparatorFromPath(sPathToDestination); 	// replace bad slashes if applicable

		if (observer == null) {		// determine whether or not there is an observer
			bObserverIsNull = true; 								// mark observer as null (nonexistent)
		}

		// write the file once, unless the observer has been stopped
		while ((bFailure == false) && ((bObserverIsNull == true) ||
				((bObserverIsNull == false) && (observer.isStop() == false)))) {

			inputString = removeNewLineCharsFromXmlString(inputString);	//first strip the input of all the new line characters we may have inserted.
																		//it's easier to do this multiple times so that we don't have to cull them at each insertion point

			FileOutputStream out = null;														// associate an file output stream with an output file
			try{
				out = new FileOutputStream(sPathToDest + File.separator + sXMLFileName + ".xml");		// $NON-NLS-1$
			}
			catch(Exception e){
				// sub in %1 with the exception message
				sMsg = RdmUtil.sqlSubstituteSubstring(nlsBundle.getMessage("RDMIE007E"), "%1", e.getMessage());		// $NON-NLS-1$ $NON-NLS-2$
				RdmDebug.error("ERROR: " + sMsg);
				return sMsg;
			}
			PrintStream psPS = new PrintStream(out);											// associate a print stream with the file output stream
			
			psPS.println(inputString);															// write the xml file
			psPS.close();																		// close the print stream

			bFailure = true;					// mark bFailure as true so we exit out of the loop
		}

		// A stop that arrives after the write still returns the stop message, even though the file
		// was written.
		if (observer != null && observer.isStop() == true) {				// if we have an observer and we've stopped
			sMsg= nlsBundle.getMessage("RDMIE026E");				// then add the stopped message to the return message
			RdmDebug.error(sMsg);
		}

		return sMsg;
	}

	/**
     * Main method which calls necessary methods for the export process
     * 
     * PostCond: When an observer is given, it is told about the failure,
     * otherwise the message is printed to standard output
     * @param nCurrentObjTypes what type of object to export (1 for images, 2 for tasks)
     * @param dataHolder dataholder which houses all the data required for export
     * @param observer the MonitorCopy instance
     * @param mgr template manager connection
     * @return none
     */
    public static void doExport(
    		int nCurrentObjTypes,
    		ImportExportDataHolder dataHolder,
    		CopyObserver observer, 
    		TemplateManager mgr)
    	{
        
    	String XMLString = "";						// XML String to write to file
        String sResultMsgString="";					// message to send back
        String sFileName = "";						// file name to use
        
        // start by copying the files
        sResultMsgString = copyFiles(dataHolder, observer, true, mgr) ;
        
        // Any copy failure deletes the whole export destination directory before reporting.
        if (!sResultMsgString.equals("")){		// if result message is not empty, communicate that to user
        	RdmDebug.debug("DataHolder.getDestinationDirFromServer() is " 
        			+ RdmUtilForLinux.correctFileSeparatorFromPath(
    					dataHolder.getDestinationDirFromServer()));

        	RdmUtil.deleteTree(RdmUtilForLinux.correctFileSeparatorFromPath(
        								dataHolder.getDestinationDirFromServer()));
        	
			if (observer != null) {
				observer.copyFailed(sResultMsgString);
			} else {
				System.out.println(sResultMsgString);
			}
			return;
		}
        
        // get XML string from data holder if applicable
        XMLString = dataHolder.getXMLString();
        // An empty XML string counts as a failure, and the copied files are removed.
        if (XMLString.equals("")){			// error, why isn't there a XML string?!
        	sResultMsgString = nlsBundle.getMessage("RDMIE018E");
        	RdmUtil.deleteTree(dataHolder.getDestinationDirFromServer());		// delete dir since no xml file required
	        if (observer != null) {
				observer.copyFailed(sResultMsgString);
			} else {
				System.out.println(sResultMsgString) ;
			}
			return;
        }
       
        // based on the current object type, contruct the XML string based on the XML string generated from the 
        // database
        switch (nCurrentObjTypes) {
        
        case 1:																	// export image
				XMLString = "<IMAGE_EXPORT>" +
							dataHolder.getRDMExportVersion() +
							XMLString +
							"</IMAGE_EXPORT>";
				break;
        case 2:																	// export task
        		XMLString = "<TASK_EXPORT>" +
        					dataHolder.getRDMExportVersion() +
        					XMLString +
        					"</TASK_EXPORT>";
        		break;
        // Unknown object types return without notifying the observer and leave the copied files in
        // place.
        default:
        		return;
        }
        
        sResultMsgString = writeXMLFile(XMLString, dataHolder.getDestinationDirFromServer(),
									    dataHolder.getXMLFileName(), observer);
        if (!sResultMsgString.equals("")) {
			RdmUtil.deleteTree(dataHolder.getDestinationDirFromServer());
			if (observer != null) {
				observer.copyFailed(sResultMsgString);
			} else {
				System.out.println(sResultMsgString);
			}
			return;
		}
        
        if (observer != null) {
        	observer.copySucceeded();
        }
        
    }
    
    /**
     * This method copies over the files listed in the data holder (source and destination pairs)
     * @param dataHolder dao containing filenames to be copied
     * @param observer a reference to the MonitorCopy instance
     * @param bAIX true for the export process
     * @param mgr template manager connection
     * @return an empty String if the copy succeeds, otherwise an error message
     */
    public static String 
    copyFiles(ImportExportDataHolder dataHolder,
        CopyObserver observer, 
        boolean bAIX, 
        TemplateManager mgr) 
        {
        
        RdmDebug.debug("In copyFiles() method");
        
    	String sResultMessage = "";									// message to send back upon failure
        long lTotalBytesCopied = 0;									// total number of bytes copied
        byte[] buffer = new byte[65536];							// buffer for reading/writing from the file system

        OutputStream out = null;									// OutputStream instance object
        InputStream in = null;										// InputStream instance object

        FSServer fsServers = null;									// FileSource instance object for server
        FSConsole fsConsole = null ;								// FileSource instance object for console

        boolean bObserverExist = false;    							// boolean telling us whether observer exists
        boolean bClientIsConsole = true ;							// boolean to tell us whether or not the client is the console
        
        // instantiate fsServers and fsConsole if required
        try {
        	bObserverExist = (observer != null) ;					// determine if observer exists	
        	// Equivalent to (observer == null || !observer.isConsole()): with no observer the copy
        	// uses the local file system. Only a console observer routes the copy through
        	// FSServer/FSConsole.
        	bClientIsConsole = (!bObserverExist || (bObserverExist && 
	            !observer.isConsole())) ;							// check if client is console
        	if (!bClientIsConsole) {								// if client is not console...	
        		fsServers = new FSServer();
                fsConsole = new FSConsole();
        	}
        }
        catch(FTException ftException){
            sResultMessage = nlsBundle.getMessage("RDMIE033E") ;	// set message to user accordingly
            ftException.printStackTrace();							// print stack trace
            return sResultMessage;
        }
        catch (UserNotAuthorizedException e)
        {
        	sResultMessage = nlsBundle.getMessage("RDMIE030E") ;	// set message to user accordingly
        	return sResultMessage;
        }
        
        // determine how much space is required for this copy
        long lDiskSpaceRequired = 0;									// space required for copying files
        String sDestDir;												// destination directory

        lDiskSpaceRequired = dataHolder.getTotalFileSize();

        // if we really do not require any space at all, then return
        if (lDiskSpaceRequired == 0)
        {
        	// if export, return message telling user that there are no files for the export
        	if (bAIX) {
        		sResultMessage = nlsBundle.getMessage("RDMIE025E");
        		return sResultMessage ;									// return error message
        	}
        	// else return empty String for import
        	return "";													// return an empty string
        }
        
        // get the file list
        ArrayList listOfFilesToProcess = dataHolder.getListOfFilesToProcess();
        ArrayList arlRemovedImages = dataHolder.getRemovedImageNames();
        
        if (listOfFilesToProcess == null || listOfFilesToProcess.size() == 0){
        	sResultMessage = nlsBundle.getMessage("RDMIE032E");
        	return sResultMessage;
        }
        
        // loop through and copy over files
        int nReadCounter = 0;											// reads since the last disk space check
        sDestDir = dataHolder.getDestinationDir();  					// the location to copy to
        sDestDir = RdmUtilForLinux.correctFileSeparatorFromPath(sDestDir);		// checks for good slashes
	    // Queried once before copying and then refreshed periodically inside the read loop.
	    long lSpaceAvail = getDiskSpaceAvailable(sDestDir, bClientIsConsole, mgr, bAIX);	// returns space available in bytes
	    int nCheckSpaceAvailableFrequency = getCheckFrequency(lSpaceAvail);				// returns how often to check available space
        for (int i=0; i<listOfFilesToProcess.size(); i++) {
        	String sFileName1 = (String)listOfFilesToProcess.get(i);	// file name of the source file
        	// Entries come in source/destination pairs: the even index is the source, and this
        	// pre-increment consumes the odd index so the loop's own i++ lands on the next pair.
        	// An odd-length list makes this get throw IndexOutOfBoundsException.
        	String sFileName2 = (String)listOfFilesToProcess.get(++i);	// file name of the destination file
        	
        	sFileName1 = RdmUtilForLinux.correctFileSeparatorFromPath(sFileName1);		// checks for good slashes
        	sFileName2 = RdmUtilForLinux.correctFileSeparatorFromPath(sFileName2);		// checks for good slashes
        	
        	// if sFileName1 is in arlRemovedImages, continue with loop
    		boolean bFound = false;
    		if (arlRemovedImages != null && arlRemovedImages.size() != 0){
    			for (int j = 0; j < arlRemovedImages.size(); j++){
    				if (sFileName1.indexOf((String)arlRemovedImages.get(j)) != -1){
    					bFound = true;
    					break;
    				}
    			}
    		} 
    		if (bFound)
    			continue;
        	
			try {
				// begin setup for copying
				if (bClientIsConsole) {			// copy with the local file system
					String parentDir = 
						new File(sFileName2).getParent();	// get parent directory
					// check to see if parent directory exists, otherwise create it
					File parentDirectory = new File(parentDir);	// create a File out of path of parent directory
					if (!parentDirectory.exists())				// if the parent directory does not exist
						if (!parentDirectory.mkdirs())			// try to create directories based on path
						{
							String sError = 
								RdmUtil.sqlSubstituteSubstring(
									nlsBundle.getMessage("RDMIE004E"), "%1", parentDir);
							RdmDebug.error(sError);
							return sError;
						}
					in = new FileInputStream(sFileName1);	// open the file to copy
					out = new FileOutputStream(sFileName2);	// open copy location for writing to
				} else {                      // copy through the file sources
					// bAIX selects the direction: on export the source is read from the server and
					// written to the console, on import the reverse, and the destination
					// directories are created on whichever side is written.
					if(bAIX)								// export: server to console
					{
						sResultMessage = 
								fileSourceMkDirs(fsConsole,sFileName2);	// create the destination dir structure
						if (!sResultMessage.equals("")) {		// return error message
							return sResultMessage;
						}
						
						in = fsServers.getInputStream(sFileName1) ;
						out = fsConsole.getOutputStream(sFileName2);
					} else								// import: console to server
					{
						sResultMessage = 
								fileSourceMkDirs(fsServers, sFileName2);	// create the destination dir structure
						if (!sResultMessage.equals("")) {		// return error message
							return sResultMessage;
						}
						
						in = fsConsole.getInputStream(sFileName1);
						out = fsServers.getOutputStream(sFileName2);
					}
				}
				
				// copy the file buffer by buffer
				int c = 0;
				// The stop flag is tested after the read, so a buffer that has already been read
				// is dropped when a stop arrives. The partial file is then closed and the caller
				// reports the stop after the outer loop.
				while ((c = in.read(buffer)) != -1 && (!bObserverExist || 
						(bObserverExist == true)&&(!observer.isStop()))) {
					
					out.write(buffer, 0, c);
					lTotalBytesCopied += c;
					
					if (observer != null) {
						observer.observeByteProgress(lDiskSpaceRequired,
								lTotalBytesCopied);
					}
					
					// Rechecks free space only every nCheckSpaceAvailableFrequency buffer reads,
					// because each check may be a round trip to the system engine. The frequency
					// is recomputed from the new reading, so checks get denser as the disk fills.
					if (++nReadCounter >= nCheckSpaceAvailableFrequency){		// if counter is >= frequency
						lSpaceAvail =									// update lSpaceAvail with space actually available
							getDiskSpaceAvailable(sDestDir, bClientIsConsole, mgr, bAIX);					
						nCheckSpaceAvailableFrequency = getCheckFrequency(lSpaceAvail);	// update frequency based on space avail
						nReadCounter = 0;								// reset counter
								
						// determine if there is still enough space for the remaining bytes
						if (!isEnoughDiskSpace(lSpaceAvail, 
								(lDiskSpaceRequired-lTotalBytesCopied)))	// if there is not enough disk space
						{
							// Closes the current file's streams and ends the whole copy with
							// the shortage message.
							in.close();									//close input stream
							out.close();                         		//close output stream
							sResultMessage = nlsBundle.getMessage("RDMIE037E") ;
							RdmDebug.error(sResultMessage);
							return sResultMessage ;
						}
					}
				}


				// After every file report the file progress
				if (observer != null ) {
					// Reports pairs completed: i is the odd index of the current pair, so the
					// first file reports 1 of size/2.
					observer.observeFileProgress(listOfFilesToProcess.size()/2,
						i);
				}
				 
			    // close the streams
				in.close();									//close input stream
				out.close();                         		//close output stream
				
			}
			catch(IOException e){
			    String sBaseError = nlsBundle.getMessage("RDMIE027E");	// add baseline error message to user
			    sResultMessage = sBaseError + e.getMessage();	// add initial exception error message
			    RdmDebug.error(sResultMessage);
			    return sResultMessage ;
			}
        }
        
        // close the streams
        if(observer != null && observer.isStop()) {			
        	try {
        		in.close();									//close input stream
        		out.close();                         		//close output stream
			}
			catch (IOException e) {
				sResultMessage = nlsBundle.getMessage("RDMIE003E"); 
				RdmDebug.error(sResultMessage);
				return sResultMessage;
			}
			sResultMessage=nlsBundle.getMessage("RDMIE026E");
        	RdmDebug.error(sResultMessage);
        	return sResultMessage;				
        }
        
        // check to see if there is still enough space at the end of the copy
        if (!isEnoughDiskSpace(lSpaceAvail, (lDiskSpaceRequired-lTotalBytesCopied))){	// if not enough disk space
        	// close the streams
        	try {
        		in.close();									//close input stream
        		out.close();                         		//close output stream
			}
			catch (IOException e) {
				sResultMessage = nlsBundle.getMessage("RDMIE003E"); 
				RdmDebug.error(sResultMessage);
				return sResultMessage;
			}
        	sResultMessage = nlsBundle.getMessage("RDMIE037E") ;				
        	RdmDebug.error(sResultMessage);
        	
        	return sResultMessage ;							//return the message
			
        }
                
        return sResultMessage ;
    }
   
    /**
     * Get the combined total for the sizes of all the files to be copied
     * @param arlPaths paths (source and dest) of files to copy
     * @param arlIMImages array of images to exclude from copy process
     * @return Returns total file size of all the files to be copied
     */
    public static long 
    getTotalFilesSize(
        ArrayList arlPaths,
        ArrayList arlIMImages) 
        {
        
    	long lTotalSize = 0;    
        
        // Steps by 2 over source/destination pairs and sizes only the source (even index), so a
        // list of N pairs sums N files.
        for(int i=0; i<arlPaths.size(); i+=2){
            
            String sFullPathName = (String)arlPaths.get(i);
            
            // if the path matches an excluded image, continue with next paths
            boolean bFound = false;
            if (arlIMImages !=null && arlIMImages.size() != 0){
            	for (int j = 0; j < arlIMImages.size(); j++){
            		if (sFullPathName.indexOf((String)arlIMImages.get(j)) != -1){
            			bFound = true;
            			break;
            		}
            	}
            } 
            if (bFound)
            	continue;                
            
            File file = new File(sFullPathName);        
            
            // add length of the file in bytes
            lTotalSize += file.length();            
        }
        
        return lTotalSize;    
        }
    
    /**
     * Get the image files to copy when exporting all images
     * @param dataHolder dao containing filenames to be copied
     * @return returns an arraylist with the source and destination paths of all the images to copy over
     * on the export process
     */
    private static final ArrayList 
    getImageFilesToCopy(ImportExportDataHolder dataHolder)
    	{
        
    	ArrayList alImagesToCopy = new ArrayList();
        
    	String sUserID = RdmUtilForLinux.correctFileSeparatorFromPath(dataHolder.getSourceDir());
        
        if (!new File(sUserID).exists()) {		// if user directory does not exist, return the empty list
        	return alImagesToCopy;
        }
        
        // image folder: <UserID>\repository\image
        String sSourceDestination = null;
        String sDestination = null;
        // Destinations are formed by replacing the source root prefix in each path with the
        // destination root, so the relative layout is kept.
        String sLocationToCopyAllImagesFrom = sUserID + (char) java.io.File.separatorChar
									        	  + "repository"
									        	  + (char) java.io.File.separatorChar + "image";
        
        String sLocationCopyAll = dataHolder.getDestinationDir();
        sLocationCopyAll += (char) java.io.File.separatorChar + "image";
      
        
        //get a list of all the files in the image folder
        ArrayList alListAllFiles = IMFileSystem.listAllFilesRecursive(sLocationToCopyAllImagesFrom, true);
        if (alListAllFiles == null || alListAllFiles.size() == 0){
        	return alImagesToCopy;
        }
        for (int i = 0; i < alListAllFiles.size(); i++){
        	sSourceDestination = (String)alListAllFiles.get(i);
        	if (new File(sSourceDestination).isDirectory())
        		continue;
        	alImagesToCopy.add(sSourceDestination);
        	sDestination = RdmUtil.sqlSubstituteSubstring(sSourceDestination, 
        			sLocationToCopyAllImagesFrom, sLocationCopyAll);
        	alImagesToCopy.add(sDestination);
        }
        // wnihives folder: <UserID>\repository\wnihives
        String sSourceDestinationWNI = null;
        String sDestinationWNI = null;
        String sLocationToCopyAllWNIHivesFrom = sUserID + (char) java.io.File.separatorChar
									        	  + "repository"
									        	  + (char) java.io.File.separatorChar + "wnihives";
        
        String sLocationCopyWNI = dataHolder.getDestinationDir();
        sLocationCopyWNI += (char) java.io.File.separatorChar + "wnihives";
        
        // A missing wnihives folder is not an error; only the image pairs are returned.
        if (!new File(sLocationToCopyAllWNIHivesFrom).exists()
        		|| !new File(sLocationToCopyAllWNIHivesFrom).isDirectory()){
        	return alImagesToCopy;
        }
        
        //get a list of all the files in the wnihives folder
        ArrayList alListAllWNIFiles = IMFileSystem.listDirFile(sLocationToCopyAllWNIHivesFrom);
        if (alListAllWNIFiles != null && alListAllWNIFiles.size() != 0){
        	for (int i = 0; i < alListAllWNIFiles.size(); i++){
        		sSourceDestinationWNI = (String)alListAllWNIFiles.get(i);
        		sDestinationWNI = RdmUtil.sqlSubstituteSubstring(sSourceDestinationWNI, 
        				sLocationToCopyAllWNIHivesFrom, sLocationCopyWNI);
        		alImagesToCopy.add(sSourceDestinationWNI);
        		alImagesToCopy.add(sDestinationWNI);
        	}
        }        
                
        return alImagesToCopy;        
    }
    
    /**
     * Get all the files of the tasks from the template files
     * @param dataHolder data holder
     * @return Returns an arraylist containing the paths of all the files for a given task
     */
    public static ArrayList 
    getTaskFilesToCopy(ImportExportDataHolder dataHolder) 
        {
        
    	String sUserID = RdmUtilForLinux.correctFileSeparatorFromPath(dataHolder.getSourceDir());
    	Hashtable htTasks = dataHolder.getHashtableTaskIds();
        ArrayList arlTaskInfo = dataHolder.getTaskInfos();
        ArrayList alPathNamesToReturn = new ArrayList();

        File fileCheckExists = new File(sUserID 
            + (char) java.io.File.separatorChar + "repository"
            + (char) java.io.File.separatorChar + "image");		// create a file to check for existence of image directory
        
        if ((fileCheckExists.exists()) && fileCheckExists.isDirectory()){
        	alPathNamesToReturn.addAll(getImageFilesToCopy(dataHolder));
        }
        
        // Checked after the image files have already been added, so those are kept even when the
        // user directory is missing.
        if (!new File(sUserID).exists()){				// if user directory does not exist, return the list
            return alPathNamesToReturn;
        }
        
        for (int i=0; i<arlTaskInfo.size(); i++){
            
            RdmTaskInfo currentTaskInfo = (RdmTaskInfo)arlTaskInfo.get(i);
            
            // directory to look for files in: <UserID>\repository\template\<templateid>\<taskid>
            String sLocationToLookforFilesToDelete = sUserID + (char) java.io.File.separatorChar
            									   + "repository"
            									   + (char) java.io.File.separatorChar + "template"
            									   + (char) java.io.File.separatorChar
            									   + new Integer(currentTaskInfo.getTemplateId()).
            									   	toString() 
            									    + (char) java.io.File.separatorChar
            									    + new Long(currentTaskInfo.getToid()).toString();
            
            String sLocationCopyAll = dataHolder.getDestinationDir();
            sLocationCopyAll += (char) java.io.File.separatorChar + "template"
					+ (char) java.io.File.separatorChar
					+ new Integer(currentTaskInfo.getTemplateId()).toString()
					+ (char) java.io.File.separatorChar
					+ ((Long) htTasks.get(new Long(currentTaskInfo.getToid())))
							.toString();
            String sCopiedDestination = null;

            //get a list of all the files in the directory to copy
            ArrayList alListAllFiles = IMFileSystem.listAllFilesRecursive(sLocationToLookforFilesToDelete, true);
            if (alListAllFiles == null || alListAllFiles.size() == 0){
            	continue;
            }
            for (int j = 0; j < alListAllFiles.size(); j++){
            	String sFullPath = (String)alListAllFiles.get(j);
            	
            	if (new File(sFullPath).isDirectory())
            		continue;
            	alPathNamesToReturn.add(sFullPath);
            	sCopiedDestination = RdmUtil.sqlSubstituteSubstring(sFullPath, 
        				sLocationToLookforFilesToDelete, sLocationCopyAll);
            	alPathNamesToReturn.add(sCopiedDestination);
            }
        }
        
        return alPathNamesToReturn;        
    }
    
    /**
     * This method is used to create the parent directories of the given path through the
     * supplied file source.
     * @param fs1 file source
     * @param sDirPath dir path
     * @return an empty String on success, otherwise an error message
     */
    private static final String 
    fileSourceMkDirs(FileSource fs1,String sDirPath)
    {
    	String sError = "";
    	String sDelimiter = fs1.getPathDelimiter();
        int nTokenCounter=0;
        String sTempFileName="";
        StringTokenizer strTokenizer=null;
        if(sDelimiter.equals("\\")){//is this path in windowslike format
        	strTokenizer=new StringTokenizer(sDirPath,sDelimiter);
        }else{
            // For non-backslash delimiters the leading delimiter is dropped before splitting, and
            // it is then re-added in front of each token, so "/a/b/f.txt" builds "/a" and then
            // "/a/b".
            strTokenizer=
                new StringTokenizer(sDirPath.substring(1),sDelimiter);
        }
        int nTokenCount=strTokenizer.countTokens();//how many tokens to look at
        while(strTokenizer.hasMoreElements()){
            String sDirTemp=strTokenizer.nextToken();
            nTokenCounter++;//increment the counter
            // The last token is the file name itself, so only the tokens before it are created as
            // directories.
            if(nTokenCounter<nTokenCount){//are we not at the end of the token list?
            	if(sDelimiter.equals("\\")){
            		// With a backslash delimiter the prefix grows as "C:\" and then "C:\dir\",
            		// each with a trailing delimiter.
            		sTempFileName+=sDirTemp+sDelimiter;
            	}else{
            		sTempFileName+=sDelimiter+sDirTemp;//get the filname back
            	}
                try{
                    if(!fs1.isDirectory(sTempFileName)){
                        if(!fs1.mkdir(sTempFileName)){//make a directory if we didn't find one.
                            sError=RdmUtil.sqlSubstituteSubstring(
                                nlsBundle.getMessage("RDMIE004E"),
                                "%1",//$NON-NLS-1$
                                sDirPath);
                            RdmDebug.error(sError);
                            return sError;//couldn't make a directory
                        }
                    }
                }//try to make a directory, if we have one.
                catch(FTException ftEx){
                    sError=RdmUtil.sqlSubstituteSubstring(
                            nlsBundle.getMessage("RDMIE004E"),
                            "%1",//$NON-NLS-1$
                            sDirPath);
                    RdmDebug.error(sError);
                    return sError;//couldn't make a directory
                }
            }
        }
        return sError;
    }
    
    /**
     * Get disk space available in bytes of the given drive letter
     * @param sLocationToCheck - path of the drive letter to check
     * @return the disk space in bytes available, or -1 if it could not be determined
     */
    public static long 
    getDiskSpaceAvailable(String sLocationToCheck)
    	{
        long lSpaceAvail = 0;
        String sDriveChar = "";
        
        sLocationToCheck = RdmUtilForLinux.correctFileSeparatorFromPath(sLocationToCheck);

        if (!RdmUtilForLinux.isLinuxPath(sLocationToCheck))	// if the location to check does not look like a linux location to check
        {
        	// Takes the first three characters as a drive root such as "C:\"; a path shorter than
        	// three characters throws StringIndexOutOfBoundsException.
        	sDriveChar = sLocationToCheck.substring(0,3);
        	lSpaceAvail = (FileSysFuncs.GetVolumeFreeSpace(sDriveChar));
        }
        else							// if the location to check looks like a linux location to check
        {
        	try{
        		// getFreeSpace is scaled by 1024 here, so its result is taken to be in KiB.
        		lSpaceAvail = (1024L * RdmUtilForLinux.getFreeSpace(sLocationToCheck));
			}
			catch(IOException ioException){
				RdmDebug.debug("Error: could not get space available. " + ioException.getMessage());
				return -1; 
			}
        }
		return lSpaceAvail;
	}
    
    /**
     * Get disk spaced avaialable
     * @param sDriveChar - path of the drive letter to check
     * @param bClientIsConsole boolean regarding if we have a console reference
     * @param mgr the template manager which has the system engine connection
     * @param bAIX true for the export process
     * @return the disk space in bytes available
     */
    public static long 
    getDiskSpaceAvailable(String sDriveChar, 
        boolean bClientIsConsole, TemplateManager mgr, boolean bAIX)
    	{
        long lSpaceAvail = 0;
        
        // Equivalent to (bClientIsConsole || bAIX): local free space is measured for a console
        // client or for export, and only a non-console import asks the system engine.
        if((bClientIsConsole && !bAIX) || bAIX){		// if we are in console or export was chosen, ...
            lSpaceAvail = (ImportExportUtil.getDiskSpaceAvailable(sDriveChar));
        }
        else 
	        {
	        // otherwise ask the system engine for the free space
	            Command oCommand = null;
	            
	            oCommand = new Command(16752L);
	            oCommand.SetDestinationAddress("RDMSystemEngine");				// $NON-NLS-1$
	            oCommand.setCommandCompleteListener(mgr);
	
	            // send the object if it's not null
	            try {	
	                if (sDriveChar != null) {
	                    oCommand.AddObjectAsInputParm(sDriveChar);
	                }
	            }
	            catch (NotSerializableException e){
	                RdmDebug.error("-- NotSerializableException: " + e.getMessage());	// $NON-NLS-1$	
	            }
	            
	            try {
	                    // gets the object back from system engine
	                    mgr.syncSend(oCommand); 
	                    Object object = oCommand.GetObjectFromOutputParm(0);
	                    // If the send or the unpacking fails, the earlier value 0 is kept, and
	                    // isEnoughDiskSpace then reports too little space. A null result would
	                    // throw NullPointerException here.
	                    lSpaceAvail = ((Long)object).longValue();                    
	                }
	                catch (ObjectStreamException e){
	                    RdmDebug.error(
	                        "InputModuleBiosPanel.getLinuxFloppyDriveLetterCommand - GetObjectFromOutputParm "
	                        + "ObjectStreamException "+e.toString());
	                }
	                catch (ClassNotFoundException cnfExc)
	                { 
	                    RdmDebug.error(
	                        "InputModuleBiosPanel.getLinuxFloppyDriveLetterCommand - GetObjectFromOutputParm "+ 
	                        " ClassNotFoundException"+cnfExc.toString());
	                }
	        }
        
        RdmDebug.debug("lSpaceAvail is " + lSpaceAvail);
        
        return lSpaceAvail;
    }

    /**
     * Determine if there is enough disk space.
     * @param lSpaceAvail the amount of disk space available
     * @param lDiskSpaceRequired the amount of disk space required for files to copy
     * @return TRUE if space avail is greater than disk space required plus some constant
     */
    public static boolean 
    isEnoughDiskSpace(long lSpaceAvail, long lDiskSpaceRequired) 
        {
        RdmDebug.debug("lSpaceAvail is " + lSpaceAvail);
        RdmDebug.debug("lDiskSpaceRequired is " + lDiskSpaceRequired);            
        // Keeps a fixed margin of 3072312 bytes: with 10,000,000 available and 6,000,000 still
        // required the difference is 4,000,000, which passes; with 8,000,000 required the
        // difference is 2,000,000, which fails. A -1 from a failed lookup always fails.
        if ((lSpaceAvail - lDiskSpaceRequired) <= 3072312L){
            return false;            
        }
        
        return true;    
    }
    
    /**
     * Get how often to check to see if disk space is available (ie, every 6 reads or every 80)
     * @param lSpaceAvail the amount of space available
     * @return counter to check for disk space availability
     */
    public static int 
    getCheckFrequency(long lSpaceAvail) 
		{
	
		// Larger free space means fewer checks: above 1 GiB the space is rechecked every 500
		// reads, above 100 MiB every 80, above 10 MiB every 6, otherwise after every read. With
		// the 64 KiB buffer, 500 reads is about 32 MiB between checks.
		if (lSpaceAvail > 1073741824L){
			return 500;
		} else if (lSpaceAvail > (100*1024 * 1024)){
			return 80;
		} else if (lSpaceAvail > (10*1024 * 1024)){
			return 6;
		}

		return 1;
    }
    
    /**
     * Get the images from the CommandList file
     * @param lToid    the unique id to identify the task
     * @param lTemplateId    the template id that this task belongs to
     * @return an array list of all the images in a task
     */
    public static ArrayList getImagesFromCommandList(long lToid,
        int lTemplateId){

        String sUserDir = RdmSystemValues.getTemplateRoot();
        
        String commandFilePath = sUserDir + java.io.File.separator + 
            String.valueOf(lTemplateId) + java.io.File.separator + String.valueOf(lToid) + 
            java.io.File.separator + "CommandList";
        
        commandFilePath = RdmUtilForLinux.correctFileSeparatorFromPath(commandFilePath);
        
        // Matches only backslash-form paths, such as "image\name.img"; the name runs up to the
        // next space or the end of the line.
        String sImageTag = "image" + "\\";
        
        // Open the file and read it
        try{
            File file = new File(commandFilePath);

            if (!file.exists()){
			    RdmDebug.debug("Failed to open CommandList.  Path is " + commandFilePath);
			    return new ArrayList();
			}
            
            BufferedReader commandFileReader = new BufferedReader(new FileReader(file));
            String sCurrentLine = null;
            
            ArrayList arlImageNames = new ArrayList();
            
            
            // Read through file line-by-line and collect the image names.
            while((sCurrentLine = commandFileReader.readLine()) != null){
                
                int nImageTagLocation = -1;
                int nNextSpace = -1;
                
                nImageTagLocation = sCurrentLine.indexOf(sImageTag);
                if (nImageTagLocation != -1){
                	nNextSpace = sCurrentLine.indexOf(" ", nImageTagLocation);
                	if (nNextSpace == -1){		// image name runs to the end of the line
                		nNextSpace = sCurrentLine.length();
                	}
                    Object sImageName = 
                    	((sCurrentLine.substring(nImageTagLocation + sImageTag.length(),
                		nNextSpace)));		//ignore the image\ part of the value (at beginning)
                    
                    // Duplicate image names across lines are stored once.
                    ImportExportUtil.addToListIfDoesNotExist(arlImageNames,sImageName);                    
                }
                
            }
            
            commandFileReader.close();
        	
            return arlImageNames;
        }
        catch (IOException ioException){
            // Read errors give an empty list, the same as a missing file.
            return new ArrayList();
        }
    }

    public ImportExportUtil() {
        // Each construction replaces the static dataManager, which is shared by all instances.
        dataManager = new ImportExportDataManager();
    }

}// ImportExportUtil..end
