package com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.walker.DoorsDBWalkRunner;
import com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.walker.DoorsDBWalkerFactory;
import com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.walker.DoorsDBWalkerFactoryImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/*
 * Main class that runs the Doors DB migration portion of the Doors migration tool set.
 */
public class DoorsDBMigration extends BaseDoorsMigrationClass
{

	private static Log logger = LogFactory.getLog(DoorsDBMigration.class);

	/*
	 * Run the DB traversal
	 */
	public static void runDatabaseMigration(
			IInternalHttpServiceExecutionContext context, String doorsDBRoot)
			throws Exception
	{

		// create the walker factory that generates the correct walker(s) for
		// the traversal job
		DoorsDBWalkerFactory factory = new DoorsDBWalkerFactoryImpl(
				DoorsDBWalkerFactoryImpl.FactoryType.FILE_MIGRATE);
		// pass the walker factory to the runner and kick off the run
		DoorsDBWalkRunner walkRunner = new DoorsDBWalkRunner(doorsDBRoot,
				factory);
		// Unlike file-list generation, the context is passed on without a cast.
		walkRunner.runWalk(context);

		// If we got here, we were successful apparently so wait for the indexer
		// to finish.
		long startTime = System.currentTimeMillis();
		logger.info(Messages.getString("DoorsDBMigration.WaitingForIndexingToFinish")); //$NON-NLS-1$
		// A failing or interrupted wait returns quietly, so the completion messages below are
		// logged either way.
		waitForIndexingCompletion(context, logger);
		long endTime = System.currentTimeMillis();

		// report a success message:
		logger.info(Messages.getString("DoorsDBMigration.FinishedImport")); //$NON-NLS-1$
		logger.info(NLS.bind(Messages.getString("DoorsDBMigration.ProcessedFiles"), walkRunner.filesRead)); //$NON-NLS-1$
		logger.info(NLS.bind(Messages.getString("DoorsDBMigration.ProcessedBytes"), walkRunner.bytesRead)); //$NON-NLS-1$
		// Integer division truncates: an elapsedTime of 2999 is reported as 2.
		logger.info(NLS.bind(Messages.getString("DoorsDBMigration.Runtime"), walkRunner.elapsedTime / 1000)); //$NON-NLS-1$
		// Indexing time is logged as the raw difference of two currentTimeMillis readings, not
		// divided.
		logger.info(NLS.bind(Messages.getString("DoorsDBMigration.IndexingTook"), endTime - startTime)); //$NON-NLS-1$

	}

}
