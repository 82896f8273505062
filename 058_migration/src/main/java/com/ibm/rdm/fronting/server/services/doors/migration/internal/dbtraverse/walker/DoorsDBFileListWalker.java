package com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.walker;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.doors.DoorsServiceConstants;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Collect a list of files from the DOORSDB.
 * 
 * 
 */
public class DoorsDBFileListWalker extends BaseDoorsDatabaseWalker {

	public DoorsDBFileListWalker(IInternalHttpServiceExecutionContext context, 
                               String dbPath, 
                               String dbSubPath,
                               String fileFilter) 
                               throws IOException {
     super(context, dbPath, dbSubPath, fileFilter);
	}
	
	/**
	 * Called on an individual File or Directory
	 * @param f
	 * @param depth
	 * @param results
	 */
	protected void handleFile(File f, int depth, Collection results) 		{
		try {
			// Every entry gets the same placeholder record body; only its name, derived from the
			// path, differs.
			String fileMigrationRecordRdf  = Messages.getString("DoorsDBFileListWalker.NothingUsefulYet"); //$NON-NLS-1$
			String resourceName = fileToResourceName(f);
			
			// Records go to the migration namespace, not the data namespace.
			postResourceStringToNamespace(fileMigrationRecordRdf, 
																		resourceName,
																		DoorsServiceConstants.getDOORSMigrationNamespace(),
																		HttpContentTypes.RdfXml.getMimeType());
			
			// Only counts the entries that were recorded without an exception.
			filesRead++;

		} catch (Exception e) {
			// Record the existence of failures
			results.add(Messages.getString("DoorsDBFileListWalker.FailedToAddFile") + f); //$NON-NLS-1$
		} 
	}	

	
	/**
	 * The base class calls this method if the file is a directory.
	 */

	protected boolean handleDirectory(File f, int depth, Collection results)  {		
		// Directories get a record just as files do, and returning true always descends into them.
		handleFile(f, depth, results);
		return true;
	}
}
