package com.ibm.rdm.fronting.server.rrs.publish.internal;

import java.net.HttpURLConnection;

import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DataPager;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ETLTask;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingTracer;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.util.Config;
import org.apache.http.HttpResponse;
import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;

public class LegacyPublishService {

	private void logSummaryIfNewETLRequestIdentified(PubResourceContext pubResourceContext, DataPager pager) {
		// Only requests that are neither server generated nor user scoped count as a new ETL run,
		// so follow-up paging calls do not repeat the summary.
		if(!pager.isServerGeneratedRequest() && !pager.isScopeDeterminedByUser()){
			PublishService.logger.info("NEW ETL request detected");
			PublishService.logger.info("\tFiltering failed describes: " + Config.getInstance().filterOutArtifactsWithDescribeFailure());
			PublishService.logger.info("\tFiltering bindings from bad modules: " + Config.getInstance().filterOutBindingsWithInvalidModule());
			
			boolean shouldBuildLinksCache = pubResourceContext.shouldBuildLinksCache();
			PublishService.logger.info("\tUsing links cache: " + shouldBuildLinksCache);
			// The builder choice only matters when a links cache is built, so it is logged only
			// then.
			if(shouldBuildLinksCache) {
				PublishService.logger.info("\tUsing new builder: " + Config.getInstance().useNewLinksCacheBuilder());
			}
		}
	}

	/**
	 * Runs the publish as a background task and answers 202 with the task's monitoring URI
	 * in the Location header.
	 * @param context
	 * @param _tracer
	 * @param pubResourceContext
	 * @param requestUrl
	 * @param requestPathLowerCase
	 * @param linksCacheNeedsInitialization
	 * @param className 
	 * @param typeURIs 
	 * @param uriValueList 
	 * @param useGenericApproach 
	 */
	private Document runPublishAsync(final InternalHttpExecutionContext context, final ReportingTracer _tracer,
			final PubResourceContext pubResourceContext, final URLDisector requestUrl, final String requestPathLowerCase, final boolean linksCacheNeedsInitialization,
			final String className, final String[] typeURIs, final String[] uriValueList, final boolean useGenericApproach) {
		final Task doGetTask = new ETLTask(requestUrl) {
			
			@Override
			protected RDMStatus execute(IProgressMonitor monitor) throws Exception {
				// Runs on the task's thread after this request has returned, so any failure must
				// be reported through the returned status rather than thrown to the caller.
				try {
					setDocument(LegacyPublishService.this.runPublish(context, _tracer, pubResourceContext, requestUrl, requestPathLowerCase, linksCacheNeedsInitialization, className, typeURIs, uriValueList, useGenericApproach ));
				} catch (Exception ex) {
					_tracer.traceError();
					return new RDMStatus(500, "Error while building response: "+ex.getMessage(), "Async Publish task");
				} finally {
					// release resources held by the publish context
					pubResourceContext.disposeAll();
				}
				// Reached only when runPublish returned normally; the catch branch returns 500
				// first.
				return new RDMStatus(200, "Async publish service complete", "Async Publish task"); //$NON-NLS-1$
			}
		};
		// Scheduling happens before the 202 is written, so the monitoring URI already names a task
		// the server knows about when the client reads Location.
		doGetTask.schedule();
		HttpResponse response = context.getResponse();
		response.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
		response.setHeader("Location", doGetTask.getMonitoringURI().toString()); //$NON-NLS-1$
		// The caller gets no document here; the result is kept on the task via setDocument and is
		// fetched through the monitoring URI.
		return null;
	}

}
