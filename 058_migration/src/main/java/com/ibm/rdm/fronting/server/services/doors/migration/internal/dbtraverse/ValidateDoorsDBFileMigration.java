package com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.walker.DoorsDBWalkRunner;
import com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.walker.DoorsDBWalkerFactory;
import com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.walker.DoorsDBWalkerFactoryImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/*
 * Main class that runs the DB migration verification process of the Doors migration tool set.
 */
public class ValidateDoorsDBFileMigration
{
	private static Log logger = LogFactory
			.getLog(ValidateDoorsDBFileMigration.class);

	/*
	 * Run the DB traversal
	 */
	public static void runDBValidation(
			IInternalHttpServiceExecutionContext context, String doorsDBRoot)
			throws Exception
	{

		// create the walker factory that generates the correct walker(s) for
		// the traversal job
		DoorsDBWalkerFactory factory = new DoorsDBWalkerFactoryImpl(
				DoorsDBWalkerFactoryImpl.FactoryType.VERIFICATION);
		// pass the walker factory to the runner and kick off the run
		DoorsDBWalkRunner walkRunner = new DoorsDBWalkRunner(doorsDBRoot,
				factory);
		// Unlike import and file-list generation, no indexing wait follows, so only the walk's own
		// counters are reported.
		walkRunner.runWalk(context);

		// report a success message:
		logger.info(Messages.getString("ValidateDoorsDBFileMigration.Finished")); //$NON-NLS-1$
		logger.info(NLS.bind(Messages.getString("ValidateDoorsDBFileMigration.ProcessedFiles"), walkRunner.filesRead)); //$NON-NLS-1$
		logger.info(NLS.bind(Messages.getString("ValidateDoorsDBFileMigration.ProcessedBytes"), walkRunner.bytesRead)); //$NON-NLS-1$
		// Integer division truncates: an elapsedTime of 2999 is reported as 2.
		logger.info(NLS.bind(Messages.getString("ValidateDoorsDBFileMigration.Runtime"), walkRunner.elapsedTime / 1000)); //$NON-NLS-1$

	}

}
