package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.View;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.BaseTransformationTask;

import java.io.Writer;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Migrates one ReqPro view; for now it only logs, and call() returns true unless logging throws.
 */
public class ReqProViewMigrationTask extends BaseTransformationTask implements
		Callable<Boolean> {

	/**
	 * The request context originating from the user to migrate to Rational
	 * Requirements Composer
	 */
	protected final IInternalHttpServiceExecutionContext context;
	
	protected final View view;

	protected final ReqProProjectMigrationResults migratedData;
	
	/**
	 * Logs under the ReqProMigrationServiceInternal category, not this class.
	 */
	private static Log logger = LogFactory
			.getLog(ReqProMigrationServiceInternal.class);

	/**
	 * Creates an ReqPro view to Rational Requirements Composer migration task
	 * 
	 * @param context
	 *            the request context
	 * @param statusWriter
	 *            a status writer
	 * @param view
	 *            the ReqPro view to migrate
	 * @param migratedData
	 *            the migration result entries
	 */
	public ReqProViewMigrationTask(
			IInternalHttpServiceExecutionContext context, Writer statusWriter,
			View view,
			ReqProProjectMigrationResults migratedData) {
		super(statusWriter);
		this.context = context;
		this.migratedData = migratedData;
		this.view = view;
	}

	@Override
	public Boolean call() {
		try {

			tranformView();
		} catch (Exception e) {
			logger.debug("Exception occurred while transforming the View", e); //$NON-NLS-1$
			addException(e);
			return false;
		}
		return true;
	}

	private void tranformView() throws Exception {
		logger.debug(new StringBuilder(
				"Attempting to transform the view:").append(view.getViewName()).toString());

		// The result is unused; views are not migrated yet.
		migratedData.getProjUrl();

		// nothing to do at this point
		// just leaving this here as a place-holder and to
		// log that there's nothing to migrate for views yet..		
		
		logger.debug(new StringBuilder(
				"Done migrating the view: ").append(view.getViewName()).toString());
	}

}
