package com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.walker.DoorsDBWalkRunner;
import com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.walker.DoorsDBWalkerFactory;
import com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.walker.DoorsDBWalkerFactoryImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/*
 * Main class that runs the migration candidate file list generation of the Doors migration tool set.
 */
public class DoorsDBFileListGeneration extends BaseDoorsMigrationClass
{

	private static Log logger = LogFactory
			.getLog(DoorsDBFileListGeneration.class);

	/*
	 * Run the DB traversal
	 */
	public static void runDBFileListGeneration(
			IInternalHttpServiceExecutionContext context, String doorsDBRoot)
			throws Exception
	{

		// create the walker factory that generates the correct walker(s) for
		// the traversal job
		DoorsDBWalkerFactory factory = new DoorsDBWalkerFactoryImpl(
				DoorsDBWalkerFactoryImpl.FactoryType.LIST_CREATE);
		// pass the walker factory to the runner and kick off the run
		DoorsDBWalkRunner walkRunner = new DoorsDBWalkRunner(doorsDBRoot,
				factory);
		// The cast requires the concrete InternalHttpExecutionContext. Any other implementation
		// fails here with a ClassCastException.
		walkRunner.runWalk((InternalHttpExecutionContext) context);

		// If we got here, we were successful apparently so wait for the indexer
		// to finish.
		long startTime = System.currentTimeMillis();
		logger.info(Messages.getString("DoorsDBFileListGeneration.WaitingForIndexingToFinish")); //$NON-NLS-1$
		// A failing or interrupted wait returns quietly, so the completion messages below are
		// logged either way.
		waitForIndexingCompletion(context, logger);
		long endTime = System.currentTimeMillis();

		// report a success message:
		logger.info(Messages.getString("DoorsDBFileListGeneration.FinishedImport")); //$NON-NLS-1$
		logger.info(NLS.bind(Messages.getString("DoorsDBFileListGeneration.ProcessedFiles"), walkRunner.filesRead)); //$NON-NLS-1$
		logger.info(NLS.bind(Messages.getString("DoorsDBFileListGeneration.ProcessedBytes"), walkRunner.bytesRead)); //$NON-NLS-1$
		// Integer division truncates: an elapsedTime of 2999 is reported as 2.
		logger.info(NLS.bind(Messages.getString("DoorsDBFileListGeneration.Runtime"), walkRunner.elapsedTime / 1000)); //$NON-NLS-1$
		// Indexing time is logged as the raw difference of two currentTimeMillis readings, not
		// divided.
		logger.info(NLS.bind(Messages.getString("DoorsDBFileListGeneration.IndexingTook"), endTime - startTime)); //$NON-NLS-1$

	}

}
