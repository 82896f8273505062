package com.ibm.rdm.app.config.ui.jrs.util;

import com.ibm.rdm.app.config.ui.util.Messages;
import com.ibm.rdm.app.config.ui.util.RRCLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Failure reason is held in a static field shared by all callers, so it is only meaningful right
 * after a false return from the same thread.
 */
public class JRSFileEditor {
	private static String failureReason = null;

	public static String getFailureReason() {
		return failureReason;
	}

	/**
	 * This method is meant to be used for replacing lines in a text file.  A complete line must
	 * be given in newLine.  
	 * 
	 * @param textFile - the file in which one wishes to replace a line of text
	 * @param originalLineStart - a matching pattern for lines to be removed.  Note that this method
	 * 							  will remove all lines that match this pattern 
	 * @param newLine - the new line which will be printed to the text file for each replaced line
	 * @param backup - if true, the original files will be saved after first being appended with a timestamp
	 * @return true if replacement and backup? operations succeed
	 */
	public static boolean replaceLine(File textFile, String originalLineStart, String newLine, boolean backup) {
		BufferedReader reader = null;
		PrintWriter writer = null;

		try {
			if(textFile.isDirectory()){
				failureReason = Messages.RRCCannotUpdateFileIsDirectory_Error;
				return false;
			} else if(!textFile.exists()){
				failureReason = Messages.RRCFileDoesNotExist_Error;
				return false;
			}
			// The temporary file sits in the same directory as the target so the final rename
			// stays on one file system.
			File newFile = new File(textFile.getParent() + File.separator + UUID.randomUUID().toString());
			if(!newFile.createNewFile()){
				failureReason = Messages.RRCCannotCreateTemporaryFile_Error;
				return false;
			}

			writer = new PrintWriter(newFile);
			reader = new BufferedReader(new FileReader(textFile));
			String line;
			while((line = reader.readLine()) != null){
				// Prefix match: every line starting with originalLineStart is replaced, and an
				// empty prefix replaces every line.
				if(line.startsWith(originalLineStart)){
					writer.println(newLine);		
				} else {
					writer.println(line);
				}
			}

			// Both streams must be closed before the renames below, or the files may still be
			// locked on some platforms.
			reader.close();
			writer.close();

			// kk is the 1-24 hour field, so a backup taken at midnight reads hour 24, e.g.
			// file.props.20240101243015123.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddkkmmssSSS");
			File oldVersion = new File(textFile.getAbsoluteFile() + "." + dateFormat.format(new Date(System.currentTimeMillis())));
			// A backup with the same millisecond name is removed first so renameTo does not fail
			// on an existing target.
			if(oldVersion.exists() && !oldVersion.delete()){
				failureReason = Messages.RRCCannotDeleteOldFileB4Update_Error;
				return false;
			} else 	if(backup){	
				if(!textFile.renameTo(oldVersion)){
					failureReason = Messages.RRCCannotSaveFileB4Update_Error;
					return false;
				}
			} else { 
				if(!textFile.delete()){
					failureReason = Messages.RRCCannotDeleteOldFileB4Update_Error;
					return false;
				}
			} 

			if(!newFile.renameTo(textFile)){
				failureReason = Messages.RRCCannotRenameUpdatedFile_Error;
				return false;
			}
		} catch (Exception e){
			// May be null for exceptions without a message, so callers cannot rely on a non-null
			// reason.
			failureReason = e.getMessage();
			return false;
		} finally {
			try {
				if(reader != null)
					reader.close();				
				if(writer != null)
					writer.close();
			} catch (Exception e){
				RRCLogger.error(e.getMessage(), e);
			}
		}
		return true;
	}
}
