/*
 * Runs a dashboard migration on the JFS server over HTTP as background tasks submitted to
 * ParallelExcecutionUtil. startDashboardMigration must run first: it creates the shared exception
 * holder and submits a POST that starts the migration. Each pollDashboardMigrationStatus call
 * first rethrows any failure that holder has captured. It then submits a GET task that waits
 * briefly, fetches the status XML, parses it with DashboardStatusParser, and blocks until that
 * result is ready. completeMigration does nothing.
 */
package com.ibm.rdm.fronting.server.core.dashboards;

import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.core.dashboards.DashboardStatusParser.DashboardMigrationStatus;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.ParallelExcecutionUtil;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.xml.parsers.SAXParser;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * @see IDashboardMigrationHelper
 */
public class DashboardMigrationHelper implements IDashboardMigrationHelper {
	/**
	 * Shared by the background tasks and later polls; it is null until startDashboardMigration
	 * runs, so polling before that fails with NullPointerException. A new start replaces it,
	 * dropping any error kept from a previous run.
	 */
	DashboardExceptionStrategy dashboardExceptionStrategy;
	
	public void startDashboardMigration(final IInternalHttpServiceExecutionContext context) throws Exception {
		dashboardExceptionStrategy = new DashboardExceptionStrategy();
		// The returned Future is discarded, so a failed POST is only seen through the strategy, at
		// the start of the next poll.
		ParallelExcecutionUtil.submit(getMigrationCallable(context), dashboardExceptionStrategy);
	}
	
	public DashboardMigrationStatus pollDashboardMigrationStatus(final IInternalHttpServiceExecutionContext context) throws Exception {
		//An exception should be thrown by the poll back if there was an exception on the migration attempt.
		Exception dashboardException = dashboardExceptionStrategy.getException();
		if (dashboardException != null) {
			throw dashboardException;
		}
		// The status task reports to the same strategy, so a failure here can also be rethrown at
		// the start of the following poll.
		Future<DashboardMigrationStatus> statusFuture = ParallelExcecutionUtil.submit(getPollStatusCallable(context), dashboardExceptionStrategy);
		return ParallelExcecutionUtil.getUninterruptibly(statusFuture);
	}
	
	/**
	 * Has no body; calling it has no effect.
	 */
	public void completeMigration() throws Exception {
		
	}
		
	private Callable<Object> getMigrationCallable(final IInternalHttpServiceExecutionContext context) {
		return new Callable<Object>() {

			public Object call() throws Exception {
				IConfig configServices = context.getService(IConfig.class);
				IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
				// String.valueOf turns a null server URL into the text null instead of throwing.
				StringBuilder sb = new StringBuilder(String.valueOf(configServices.getJFSServerURL()));
				sb.append("/service/com.ibm.team.dashboard.common.internal.service.IDashboardRestService/migrateDashboards");
				String dashboardMigrationUrl = sb.toString();
				// Form body with a single applicationUrl field holding the front-side URL.
				sb = new StringBuilder("applicationUrl=");
				sb.append(configServices.getRDMFrontSideURL());
				String postContent = sb.toString();
				HttpResponse jfsResponse = null;
				try {
					jfsResponse = httpClient.postResource(dashboardMigrationUrl, postContent, "application/x-www-form-urlencoded", null, context.getRequest());
					// Any status other than 200 fails the task with UnexpectedResponseException.
					if (jfsResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new UnexpectedResponseException(jfsResponse);
					}
				} finally {
					// Runs whether or not the POST threw, including when jfsResponse is still
					// null, and before any exception leaves the task.
					httpClient.finalizeResponse(jfsResponse);
				}
				return null;
			}
			
		};
	}
	
	private Callable<DashboardMigrationStatus> getPollStatusCallable(final IInternalHttpServiceExecutionContext context) {
		return new Callable<DashboardMigrationStatus>() {

			public DashboardMigrationStatus call() throws Exception {
				IConfig configServices = context.getService(IConfig.class);
				IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
				DashboardMigrationStatus migrationStatus = null;
				StringBuilder sb = new StringBuilder(String.valueOf(configServices.getJFSServerURL()));
				sb.append("/service/com.ibm.team.dashboard.common.internal.service.IDashboardRestService/migrationStatus");
				String dashboardStatusUrl = sb.toString();
				// A 200 ms pause before each status request spaces out back-to-back polls.
				Thread.sleep(200);
				HttpResponse jfsResponse = httpClient.getResource(dashboardStatusUrl, context.getRequest());
				if (jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream inputStream;
					try {
						inputStream = jfsResponse.getEntity().getContent();
					} finally {
						httpClient.finalizeResponse(jfsResponse);
					}
					// A null content stream leaves migrationStatus null, so a 200 reply without a
					// body yields a null status.
					if (inputStream != null) {
						SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
						DashboardStatusParser dashboardStatusParser = new DashboardStatusParser();
						saxParser.parse(inputStream, dashboardStatusParser);
						migrationStatus = dashboardStatusParser.getDashboardMigrationStatus();
					}
					return migrationStatus;
				} else {
					throw new UnexpectedResponseException(jfsResponse);
				}
			}
		};
	}
	
	/**
	 * Keeps only the latest failure, wrapped in a new Exception; it is cleared only by creating a
	 * fresh instance in startDashboardMigration.
	 */
	private static class DashboardExceptionStrategy implements ParallelExcecutionUtil.ExceptionHandlingStrategy {
		private Exception exception = null;

		public void handleException(Callable<?> callable, Throwable t) {
			exception = new Exception(t);
		}
		
		public Exception getException() {
			return exception;
		}
		
	}
}
