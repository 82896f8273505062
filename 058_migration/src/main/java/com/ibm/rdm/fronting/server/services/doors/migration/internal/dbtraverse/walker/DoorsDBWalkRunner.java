/*
 * Runs one kind of walk over three DOORS database areas in a fixed order: configuration,
 * hierarchy, then V6 data. The walker type comes from the factory, and the filter ".*" matches
 * every file name. The walks run one after another on the calling thread because start() blocks
 * until its walk ends. Afterwards the runner sums the walkers' counters, records the elapsed time,
 * and stores each walker's results under its area constant.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.walker;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.doors.DoorsServiceConstants;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Executes a particular walk on DOORSDB
 * 
 * 
 */
public class DoorsDBWalkRunner {
	
	/**
	 * Decides which walker subclass runs, for example listing, migration or verification.
	 */
	DoorsDBWalkerFactory factory;
	String dbRoot;
	
	/**
	 * Holds zero until runWalk completes; after that it holds the totals of the last run.
	 */
	public long elapsedTime;
	public long bytesRead;
	public long filesRead;
	
	/**
	 * The shown list walker adds failure messages to its results; the migration and verification
	 * walkers leave theirs empty.
	 */
	public Map<String, Collection> resultsCollection = new HashMap<String, Collection>();
	
	public DoorsDBWalkRunner(String dbRoot, DoorsDBWalkerFactory f) {
		factory = f;
		this.dbRoot = dbRoot;
	}
    
	public void runWalk(IInternalHttpServiceExecutionContext context) throws IOException {
			
			// The measured time covers all three walks, including walker construction.
			long startTime = System.currentTimeMillis();
			
			BaseDoorsDatabaseWalker walker1 = factory.getDatabaseWalker(context, 
					                                                        dbRoot,
					                                                        DoorsServiceConstants.CONF_AREA, 
					                                                        ".*"); //$NON-NLS-1$
			
			walker1.start();
			
			BaseDoorsDatabaseWalker walker2 = factory.getDatabaseWalker(context, 
					                                                        dbRoot,
                                                                  DoorsServiceConstants.HIERARCHY_AREA, 
                                                                  ".*"); //$NON-NLS-1$
			walker2.start();
			
			BaseDoorsDatabaseWalker walker3 = factory.getDatabaseWalker(context, 
					                                                        dbRoot,
                                                                  DoorsServiceConstants.V6DATA_AREA, 
                                                                  ".*"); //$NON-NLS-1$
			walker3.start();
			
			long endTime = System.currentTimeMillis();
			
			// For example, areas with 10, 20 and 5 entries give filesRead = 35, with directories
			// included as the walkers count them.
			filesRead = walker1.filesRead + walker2.filesRead + walker3.filesRead;
			bytesRead = walker1.bytesRead +  walker2.bytesRead + walker3.bytesRead ;
			elapsedTime = (endTime - startTime);
			
	    resultsCollection.put(DoorsServiceConstants.CONF_AREA, walker1.results);
	    resultsCollection.put(DoorsServiceConstants.HIERARCHY_AREA, walker2.results);
	    resultsCollection.put(DoorsServiceConstants.V6DATA_AREA, walker3.results);
	}
}
