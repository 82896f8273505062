package com.ibm.rdm.app.config.ui.jrs.util;

import com.ibm.rdm.app.config.ui.util.Messages;
import com.ibm.rdm.app.config.ui.util.RRCLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * Rewrites properties files through a temporary file and renames; the failure reason is static and
 * shared like JRSFileEditor's.
 */
public class JRSPropsEditor {
	private static String failureReason = null;

	public static String getFailureReason() {
		return failureReason;
	}
	
	/**
	 * Despite the name, listed keys are removed rather than commented out, and stopAfterFirst has
	 * no effect. A backup is always kept, so there is no backup flag. Null or empty properties
	 * returns false.
	 */
	public static boolean commentProperties(File propsFile, Set<String> properties, boolean stopAfterFirst){
		InputStream reader = null;
		OutputStream writer = null;
		
		try {
			if(properties != null && !properties.isEmpty()){
				if(propsFile.isDirectory()){
					failureReason = Messages.RRCCannotCommentDirectory_Error;
					return false;
				} else if(!propsFile.exists()){
					failureReason = Messages.RRCCommentNonExistentFile_Error;
					return false;
				}

            File newFile = new File(propsFile.getParent() + File.separator + UUID.randomUUID().toString());
				if(!newFile.createNewFile()){
					failureReason = Messages.RRCCommentCannotModifyFile_Error;
					return false;
				}

				reader = new BufferedInputStream(new FileInputStream(propsFile));
				Properties existingProperties = new Properties();
				// Loading and storing through Properties drops all existing comments and blank
				// lines, and may reorder entries and re-escape values.
				existingProperties.load(reader);
				writer = new BufferedOutputStream(new FileOutputStream(newFile));
            
            // The given keys are dropped from the file rather than commented out
            for (String key : properties) {
                existingProperties.remove(key);
            }
				 
				// A null comment still makes store write a date comment line at the top.
				existingProperties.store(writer, null);
				reader.close();
				writer.flush();
				writer.close();

         SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddkkmmssSSS");
         File oldVersion = new File(propsFile.getAbsoluteFile() + "." + dateFormat.format(new Date(System.currentTimeMillis())));
				// Unlike updateProperties, the original is always renamed to the timestamped
				// backup before the new file takes its name.
				if(oldVersion.exists() && !oldVersion.delete()){
					failureReason = Messages.RRCCannotDeleteOldB4Comment_Error;
					return false;
				} else if(!propsFile.renameTo(oldVersion)){
					failureReason = Messages.RRCCannotSaveB4Comment_Error;
					return false;
				}
				
            // If this rename fails the original has already moved to the backup name, leaving no
            // file at propsFile.
            if(!newFile.renameTo(propsFile)){
				failureReason = Messages.RRCCannotRenameCommented_Error;
				return false;
            }
			} else {
				failureReason = Messages.RRCNoPropsToComment_Error;
				return false;
			}
		} catch (Exception e) {
			failureReason = e.getMessage();
			return false;
		} finally {
			try {
				if(reader != null)
					reader.close();
				if(writer != null){
					writer.flush();
					writer.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * This method is meant for updating properties files.  If a given property currently
	 * exists in the properties file, its value will be overwritten with the corresponding value in 
	 * properties.  If it exists in properties, but it does not exist in the properties file,
	 * the property and value will be added to the properties file.  If the properties file
	 * does not exist, it is created with the given properties.
	 * 
	 *   
	 * @param propsFile - the properties file to be updated
	 * @param properties - a map properties and values
	 * @param backup - if true, the original files will be saved after first being appended with a timestamp
	 * @return true if all updates go successfully false if any case fails.
	 */
	public static boolean updateProperties(File propsFile, Map<String, String> properties, boolean backup){
		InputStream reader = null;
		OutputStream writer = null;
		
		try {
			// An empty map is treated as failure, not a no-op.
			if(properties == null || properties.isEmpty()){
				failureReason = Messages.RRCNoPropsToUpdate_Error;
				return false;
			} else if(propsFile.isDirectory()){
				failureReason = Messages.RRCCannotUpdateDirectory_Error;
				return false;
			} else if(!propsFile.exists()){
				// A missing file is created straight from the map, without a temporary file or
				// backup.
				Properties propertiesToUpdate = new Properties();
				// putAll with a null key or value in the map throws, and the catch block reports
				// it as failure.
				propertiesToUpdate.putAll(properties);
				writer = new BufferedOutputStream(new FileOutputStream(propsFile));
				propertiesToUpdate.store(writer, null);
				writer.flush();
				writer.close();
				return true;
			} 

         File newFile = new File(propsFile.getParent() + File.separator + UUID.randomUUID().toString());
			if(!newFile.createNewFile()){
				failureReason = Messages.RRCUpdateCannotModifyFile_Error;
				return false;
			}

			reader = new BufferedInputStream(new FileInputStream(propsFile));
			Properties existingProperties = new Properties();
			existingProperties.load(reader);
			writer = new BufferedOutputStream(new FileOutputStream(newFile));
			// Map entries overwrite existing keys; keys absent from the map are kept.
			existingProperties.putAll(properties);
			existingProperties.store(writer, null);
			reader.close();
			writer.flush();
			writer.close();

         SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddkkmmssSSS");
         File oldVersion = new File(propsFile.getAbsoluteFile() + "." + dateFormat.format(new Date(System.currentTimeMillis())));
			// Deletion of an old backup with the same name happens even when backup is false.
			if(oldVersion.exists() && !oldVersion.delete()){
				failureReason = Messages.RRCCannotDeleteOldB4Update_Error;
				return false;
			} 

			if(backup){
				if(!propsFile.renameTo(oldVersion)){
					failureReason = Messages.RRCCannotSaveB4Update_Error;
					return false;
				}
			} else {
				// Without a backup the original is deleted first, so a failed rename below leaves
				// only the temporary file.
				if(!propsFile.delete()){
					failureReason = Messages.RRCCannotDeleteB4Update_Error;
					return false;
				}
			}

			if(!newFile.renameTo(propsFile)){
				failureReason = Messages.RRCCannotRenameUpdated_Error;
				return false;
			}
		} catch (Exception e) {
			failureReason = e.getMessage();
			RRCLogger.error(failureReason, e);
			return false;
		} finally {
			try {
				if(reader != null)
					reader.close();
				if(writer != null){
					writer.flush();
					writer.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}
}
