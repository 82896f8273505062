/*
 * Copies a DOORS database subtree into the DOORS data namespace of Jazz storage. A non-empty file
 * is streamed with postStreamResourceToNamespace. An empty file is stored as the string
 * "DirectoryMarker", and each directory below the root as "DOORS Directory". Files and directories
 * add to filesRead, and file sizes add to bytesRead. Each failure is logged and the walk
 * continues.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.walker;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.doors.DoorsServiceConstants;
import com.ibm.rdm.fronting.server.services.doors.utils.ResourceNameUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Walks the DOORS Database and copies files to Jazz Storage.
 * 
 * 
 */
public class DoorsDBMigrationWalker extends BaseDoorsDatabaseWalker {

	private static Log logger = LogFactory.getLog(DoorsDBMigrationWalker.class);	
	
	public DoorsDBMigrationWalker(IInternalHttpServiceExecutionContext context, 
                         String dbPath, 
                         String dbSubPath,
                         String fileFilter) 
                         throws IOException {
     super(context, dbPath, dbSubPath, fileFilter);
	}

	
	/**
	 * A failed upload is logged in the catch and not rethrown; only a failure to close the file
	 * stream reaches handleFile.
	 */
	private void processSingleFile(File f) throws Exception {
		FileInputStream fileInputStream = null;

		try {
			fileInputStream = new FileInputStream(f);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		try {
				String resourceName = fileToResourceName(f);
				
				// The number of bytes available in the file
				long availableBytes = fileInputStream.available();
				
				// Added before the upload, so bytes are counted even when posting fails. For
				// example, a 1024-byte file adds 1024.
				bytesRead += availableBytes;
				
				logger.debug("- " + availableBytes + " " + f.getCanonicalPath()); //$NON-NLS-1$ //$NON-NLS-2$
				logger.debug(Messages.getString("DoorsDBMigrationWalker.MappedResource")+resourceName); //$NON-NLS-1$
				
			  if (availableBytes>0) {
				  postStreamResourceToNamespace(fileInputStream, availableBytes, resourceName);
			  }  else {
					// Zero length - post a directory marker
				  postResourceStringToNamespace("DirectoryMarker", //$NON-NLS-1$
							  												resourceName,
							  												DoorsServiceConstants.getDOORSDataNamespace(),
												  				    "application/octet-stream"); //$NON-NLS-1$
			  }
		} catch (Exception e) {
				logger.error(Messages.getString("DoorsDBMigrationWalker.BadThingHappened")+e); //$NON-NLS-1$
		} finally {
			try {		
				fileInputStream.close();
			} catch (Exception e2) {
				e2.printStackTrace();
				throw e2;
			}
		}
	}
	
	/**
	 * Called on an individual File or Directory
	 * @param f
	 * @param depth
	 * @param results
	 */
	protected void handleFile(File f, int depth, Collection results) 		{
		try {
			// Incremented before processing, so failed files are still counted.
			filesRead++;
			
			processSingleFile(f);

		} catch (Exception e) {
			// Record the existence of failures
			logger.error(Messages.getString("DoorsDBMigrationWalker.BadThingHappened")+e); //$NON-NLS-1$
		} 
	}	

	/**
	 * The base class calls this method if the file is a directory.
	 */

	protected boolean handleDirectory(File d, int depth, Collection results)  {		
		try {
				// Directories are counted in filesRead too, before any upload is tried.
				filesRead++;
				String filename = d.getCanonicalPath();
				// Only paths longer than the root get a marker, so the root itself is skipped. For
				// example, root "/db" with "/db/conf" gives "conf".
				if (filename.length()>doorsDBRootCanonicalName.length()) {
					String shortName = filename.substring(doorsDBRootCanonicalName.length() + 1);
					String resourceName = ResourceNameUtils.doorsHttpToJazz(shortName);				
					postResourceStringToNamespace("DOORS Directory",  //$NON-NLS-1$
												                resourceName,
																				DoorsServiceConstants.getDOORSDataNamespace(),
																				"application/octet-stream"); //$NON-NLS-1$
					
					   logger.debug(Messages.getString("DoorsDBMigrationWalker.D0")+shortName); //$NON-NLS-1$
					   logger.debug(Messages.getString("DoorsDBMigrationWalker.MappedResource")+resourceName); //$NON-NLS-1$
				}
				
		} catch (Exception e) {
				logger.error(Messages.getString("DoorsDBMigrationWalker.BadThingHappened")+e); //$NON-NLS-1$
		}
		
		// Always true, so every directory is descended into even if its marker could not be
		// posted.
		return true;					
	}
}
