package com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.walker;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.io.IOException;

/**
 * Generates a walker
 * 
 * 
 */
public interface DoorsDBWalkerFactory {
	
	/**
	 * Get a database walker.
	 * 
	 * @param dbPath - the Path to DOORSDB
	 * @param dbSubPath - the sub path referring to the particular part of the DOORSDB that this walker will walk
	 * @param fileFilter - a filter for file names. 
	 * @return - a DirectoryWalker
	 * @throws IOException 
	 */
	public BaseDoorsDatabaseWalker getDatabaseWalker(IInternalHttpServiceExecutionContext ctx, 
			                                         String dbPath, 
			                                         String dbSubPath,
                                               String fileFilter) 
                                               throws IOException;
	
}
