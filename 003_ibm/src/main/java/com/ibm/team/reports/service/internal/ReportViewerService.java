/*
 * Renders a report for an HTTP GET, either as a redirect to the web report viewer or as a
 * downloadable file. perform_GET checks the display license, keeps only single-valued request
 * parameters, and moves the reserved "__" ones into local settings. It then chooses between an
 * ad-hoc report (engine and path given), a report reached through a stored query descriptor, and a
 * report named by UUID. HTML requests for a known report are redirected to a URL built by
 * getAjaxModuleURL. Every other case streams the engine's output directly, inside a report job
 * and, when configuration management is on, under an active configuration.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.dto.IReportEngineDescriptor;
import com.ibm.team.reports.common.internal.dto.ReportQueryDescriptorDTO;
import com.ibm.team.reports.common.internal.service.IReportRestService;
import com.ibm.team.reports.common.util.Util;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportViewerService extends TeamRawService implements IReportViewerService {

	/*
	 * Parameters that start with a __ are meant to be internal parameters only.
	 */
	private static final String PARAM_PROJECT_AREA_UUID = "__projectAreaUUID";
	private static final String PARAM_QUERY_UUID = "__queryUUID";
	private static final String PARAM_OWNER_UUID = "__ownerUUID";
	private static final String PARAM_FORMAT = "__format";
	private static final String PARAM_SHOW_ARCHIVED = "__showArchived";
	private static final String PARAM_GET_CACHED = "__getCached";
	private static final String PARAM_GLOBAL_CONFIG = "__globalConfiguration";

	private static final long serialVersionUID = 1L;
	
	/**
	 * Order matters: the license check runs before anything is written, and the content type is
	 * set from format before the try block, so it is already in place whether rendering succeeds
	 * or sendError is used.
	 */
	public void perform_GET(String uri, HttpServletRequest req, HttpServletResponse resp) throws IOException {

		try {
			// Without the license the request fails with status 500 and the exception message; the
			// other error path takes its status from the exception instead.
			getLicenseService().assertLicense("com.ibm.team.reports.service.report.display");
		} catch (LicenseNotGrantedException e) {
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		}

		// The writer wraps the response output stream and is closed in the last finally block on
		// every path after this point, which also closes that stream.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(),"UTF-8"));
		// Only single-valued parameters survive, and a name given twice is dropped entirely:
		// ?__format=pdf&__format=xls leaves format at its html default.
		Map<String, String[]> params = new HashMap<String, String[]>(req.getParameterMap());
		Map<String, String> parameters = new HashMap(params.size());

		for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, String[]> entry = (Map.Entry)i.next();
			String key = entry.getKey();
			String[] values = entry.getValue();
			if (values != null && values.length == 1) {
				parameters.put(key, values[0]);
			}
		}
			
		String projectAreaUUID = null;

		if (parameters.containsKey(PARAM_PROJECT_AREA_UUID)) {
			projectAreaUUID = parameters.get(PARAM_PROJECT_AREA_UUID);
			parameters.remove(PARAM_PROJECT_AREA_UUID);
		}
		
		String reportUUID = null;
		
		if (parameters.containsKey("__reportUUID")) {
			reportUUID = parameters.get("__reportUUID");
			parameters.remove("__reportUUID");
		}

		String queryUUID = null;

		if (parameters.containsKey(PARAM_QUERY_UUID)) {
			queryUUID = parameters.get(PARAM_QUERY_UUID);
			parameters.remove(PARAM_QUERY_UUID);			
		}

		// The owner UUID is removed so it reaches neither the renderer nor the redirect URL; its
		// value is not used.
		if (parameters.containsKey(PARAM_OWNER_UUID)) {
			parameters.remove(PARAM_OWNER_UUID);			
		}
		
		String format;
		if (parameters.containsKey(PARAM_FORMAT)) {
			format = parameters.remove(PARAM_FORMAT);
		} else {
			format = "html";
		}

		boolean showArchived;
		// Unlike the image service, these flags are compared case-sensitively: only the exact
		// string "true" sets them.
		if (parameters.containsKey(PARAM_SHOW_ARCHIVED)) {
			showArchived = "true".equals(parameters.get(PARAM_SHOW_ARCHIVED));
			parameters.remove(PARAM_SHOW_ARCHIVED);
		} else {
			showArchived = false;
		}
		
		boolean getCached = false;
		if (parameters.containsKey(PARAM_GET_CACHED)) {
			getCached = "true".equals(parameters.get(PARAM_GET_CACHED));
			parameters.remove(PARAM_GET_CACHED);
		}

		String reportEngine = null;
		if (parameters.containsKey("__reportEngine")) {
			reportEngine = parameters.get("__reportEngine");
			parameters.remove("__reportEngine");
		}
		
		String reportPath = null;
		if (parameters.containsKey("__reportPath")) {
			reportPath = parameters.get("__reportPath");
			parameters.remove("__reportPath");
		}

		String globalConfiguration;
		if (parameters.containsKey(PARAM_GLOBAL_CONFIG)) {
			globalConfiguration = parameters.remove(PARAM_GLOBAL_CONFIG);
		} else {
			globalConfiguration = null;
		}

		resp.setContentType(getContentType(format));

		try {
			IReportDescriptor reportDescriptor;
			// Both __reportEngine and __reportPath must be non-empty for the ad-hoc branch;
			// reportPath only decides the branch, and the engine is later found from the
			// __reportEngine value through getReportEngineFromFileExtension.
			if (reportEngine != null && reportEngine.length() > 0 && reportPath != null && reportPath.length() > 0) {

				// Execute ad-hoc reports

				reportDescriptor = null;
			} else {

				// Execute regular reports

				if (queryUUID != null && queryUUID.length() > 0) {
					
					// Deal with "Report from Query URL"
					
					IReportRestService.ParamsGetQueryDescriptor p = new IReportRestService.ParamsGetQueryDescriptor();
					p.queryUUID = queryUUID;
					// The query descriptor is read first and then deleted if it is in temporary
					// storage, so the code after this relies only on the queryDTO already in
					// memory.
					ReportQueryDescriptorDTO queryDTO = getReportRestService().getQueryDescriptor(p);
					
					IReportRestService.ParamsDeleteQueryDescriptor q = new IReportRestService.ParamsDeleteQueryDescriptor();
					q.queryUUID = queryUUID;
					q.onlyIfInTempStorage = true;
					getReportRestService().postDeleteQueryDescriptor(q);
					
					if (!"html".equals(format)) {
						
						// Get parameters from the query descriptor, if not already
						// part of the URL
						
						for (Iterator<String> i = queryDTO.getParameterNames().iterator(), j = queryDTO.getParameterValues().iterator(); i.hasNext() && j.hasNext();) {
							// Names and values are walked in parallel, and the walk stops at the
							// shorter list; a value already in the URL wins over the stored one.
							// For html nothing is merged, and the redirect passes queryUUID as a
							// path segment instead.
							String parameterName = i.next();
							String parameterValue = j.next();
							if (!parameters.containsKey(parameterName)) {
								parameters.put(parameterName, parameterValue);
							}
						}
					}
					// The report UUID here comes from the query descriptor, not from __reportUUID;
					// reportUUID can still be null when passed to getAjaxModuleURL, which then
					// writes undef for it.
					reportDescriptor = getReportService().fetchReportDescriptor(projectAreaUUID, queryDTO.getReportUUID());
				} else {

					// Deal with "Report URL"

					reportDescriptor = getReportService().fetchReportDescriptor(projectAreaUUID, reportUUID);
				}
			}

			// An ad-hoc request in html format falls through to direct output, because only a
			// descriptor supplies the project area the redirect URL needs.
			if ("html".equals(format) && reportDescriptor != null) {

				// Redirect to the Ajax module for the full HTML support
				
				IProjectArea projectArea = (IProjectArea) getItemService().fetchItem(reportDescriptor.getProjectArea(), IRepositoryItemService.COMPLETE);
				
				String ajaxModuleURL = getAjaxModuleURL(req.getRequestURL().toString(), projectArea, reportUUID, queryUUID, showArchived, getCached, parameters);

				resp.sendRedirect(ajaxModuleURL);
			} else {

				// Direct result output
				
				resp.setHeader("Content-disposition", "attachment; filename=\"Report." + format + "\"");
				resp.setHeader("Pragma", "");
				resp.setHeader("Cache-Control", "");

				if (reportDescriptor == null) {
					getReportService().getReportEngineFromFileExtension(reportEngine).rawRenderReport(null, format, parameters, showArchived, "../", req, resp, null, globalConfiguration);
				} else {
					// The job is started before rendering and finished in finally, so both early
					// returns below still call finishReportJob.
					ReportJob job = getReportService().startReportJob(reportDescriptor, Messages.getString("InternalReportService.7"), getCurrentUserId());
					try {
						IProjectAreaHandle projectArea = reportDescriptor.getProjectArea();
						// With configuration management on: if no configuration is active in the
						// current context, rendering runs under the project area's default
						// configuration through runWithActiveConfiguration and the method returns.
						// If one is active but the engine descriptor says it does not support
						// configurations, the method returns without writing a report body.
						if (projectArea != null && getReportService().isConfigurationManagementEnabled(projectArea)) {
							IConfiguration configuration = TeamServiceContext.getCurrent().getConfiguration();
							if (configuration == null) {
								configuration = getReportService().getDefaultConfiguration(projectArea);
								runWithActiveConfiguration(new Callable<String>() {
									public String call() throws Exception {
										getReportService().getReportEngine(reportDescriptor).rawRenderReport(reportDescriptor, format, parameters, showArchived, "../", req, resp, job, globalConfiguration);
										return null;
									}
								}, configuration);
								return;
							} else {
								IReportEngineDescriptor d = getReportService().getReportEngineDescriptor(reportDescriptor);
								if (d != null && !d.supportsConfigurations()) {
									return; // Skip rendering
								}
							}
						}
						// Reached when there is no project area, configuration management is off,
						// or a configuration is active and the engine descriptor is null or
						// supports configurations.
						getReportService().getReportEngine(reportDescriptor).rawRenderReport(reportDescriptor, format, parameters, showArchived, "../", req, resp, job, globalConfiguration);
					} finally {
						getReportService().finishReportJob(job);
					}
				}
			}
		} catch (Exception e) {
			// Content-disposition is cleared so the error page is not offered as a file download;
			// the status is derived from the exception by ServerHttpUtil.
			int returnCode = ServerHttpUtil.toHttpStatusCode(e);
			/*
			 * Output the error in a text version
			 */
			resp.setHeader("Content-disposition", "");
			resp.sendError(returnCode, e.getMessage());
		} finally {
			writer.close();
		}
	}
	
	/**
	 * Builds
	 * prefix/moduleId/projectAreaUUID/queryUUID-or-undef/reportUUID-or-undef/showArchived/getCached,
	 * followed by the remaining parameters as a query string. Worked example: request URL
	 * <base>/service/com.ibm.team.reports.service.internal.IReportViewerService, project area P,
	 * no query, report R, flags false and true, and parameters {a=1} give
	 * <base>/_ajax-modules/com.ibm.team.reports.web.reportViewer/P/undef/R/false/true?a=1.
	 */
	private String getAjaxModuleURL(String requestURL, IProjectArea projectArea, String reportUUID, String queryUUID, boolean showArchived, boolean getCached, Map<String, String> parameters) throws UnsupportedEncodingException {

		/*
		 * service/com.ibm.team.reports.service.internal.IReportViewerService 
		 * in the request URL is replaced by _ajax-modules/
		 */
		String ajaxModulePrefix = "/jazz/_ajax-modules/";
		// If the service path is not in the request URL, the fixed /jazz/_ajax-modules/ prefix is
		// kept.
		int index = requestURL.indexOf("service/com.ibm.team.reports.service.internal.IReportViewerService");
		if (index != -1) {
			ajaxModulePrefix = requestURL.substring(0, index) + "_ajax-modules/";
		}

		final char pathSeparator = '/';
		final String ajaxModuleID = "com.ibm.team.reports.web.reportViewer";
		final String encoding = "UTF-8";
		final String notSpecified = "undef";

		StringBuffer ajaxModuleURL = new StringBuffer(ajaxModulePrefix);
		ajaxModuleURL.append(ajaxModuleID);
		
		// /jazz/_ajax-modules/com.ibm.team.reports.web.reportViewer
		
		ajaxModuleURL.append(pathSeparator);
		ajaxModuleURL.append(URLEncoder.encode(projectArea.getItemId().getUuidValue(), encoding));
		
		// /jazz/_ajax-modules/com.ibm.team.reports.web.reportViewer/_UUID_

		ajaxModuleURL.append(pathSeparator);
		if (queryUUID != null) {
			ajaxModuleURL.append(URLEncoder.encode(queryUUID, encoding));
		} else {
			ajaxModuleURL.append(notSpecified);
		}

		// /jazz/_ajax-modules/com.ibm.team.reports.web.reportViewer/_UUID_/_QueryUUID_

		ajaxModuleURL.append(pathSeparator);
		if (reportUUID != null) {
			ajaxModuleURL.append(URLEncoder.encode(reportUUID, encoding));
		} else {
			ajaxModuleURL.append(notSpecified);
		}

		// /jazz/_ajax-modules/com.ibm.team.reports.web.reportViewer/_UUID_/_QueryUUID_/_ReportUUID_

		ajaxModuleURL.append(pathSeparator);
		ajaxModuleURL.append(showArchived);
		
		// /jazz/_ajax-modules/com.ibm.team.reports.web.reportViewer/_UUID_/_QueryUUID_/_ReportUUID_/_BooleanInclude Archived_

		ajaxModuleURL.append(pathSeparator);
		ajaxModuleURL.append(getCached);
		
		// /jazz/_ajax-modules/com.ibm.team.reports.web.reportViewer/_UUID_/_QueryUUID_/_ReportUUID_/_BooleanInclude Archived_/_BooleanGet Cached_

		boolean first = true;
		// The first pair gets '?' and later ones '&'; pairs follow HashMap iteration order, so
		// their order in the URL is not fixed. Names and values go through Util.utf8Encode, while
		// the UUID segments use URLEncoder.
		for (Iterator<Map.Entry<String, String>> i = parameters.entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, String> entry = i.next();
			String parameterName = entry.getKey();
			String parameterValue = entry.getValue();
			if (first) {
				first = false;
				ajaxModuleURL.append('?');
			} else {
				ajaxModuleURL.append('&');
			}
			ajaxModuleURL.append(Util.utf8Encode(parameterName));
			ajaxModuleURL.append('=');
			ajaxModuleURL.append(Util.utf8Encode(parameterValue));
		}
		
		return ajaxModuleURL.toString();
	}
	
	/**
	 * Compares format case-sensitively: html, an unknown format, or a differently cased one such
	 * as PDF all fall back to text/html.
	 */
	protected String getContentType(String format) {
		if ("pdf".equals(format)) {
			return "application/pdf";
		}
		if ("xls".equals(format)) {
			return "application/vnd.ms-excel";
		}
		if ("doc".equals(format)) {
			return "application/ms-word";
 		}
		if ("ps".equals(format)) {
			return "application/postscript";
 		}
		if ("ppt".equals(format)) {
			return "application/vnd.ms-powerpoint";
 		}
		if ("xslfo".equals(format)) {
			return "application/xml";
		}
		return "text/html";
	}
	
	private IRepositoryItemService getItemService() {
		return (IRepositoryItemService) this.getService(IRepositoryItemService.class);
	}
	
	/**
	 * As with the item service getter, the service is looked up again on each call.
	 */
	private IInternalReportService getReportService() {
		return (IInternalReportService) this.getService(IInternalReportService.class);
	}

	private IReportRestService getReportRestService() {
		return (IReportRestService) this.getService(IReportRestService.class);
	}

	private ILicenseService getLicenseService() {
		return (ILicenseService)getService(ILicenseService.class);
	}

	/**
	 * Fetches the contributor with only the user ID property, the one field read here; the result
	 * is passed to startReportJob.
	 */
	private String getCurrentUserId() throws TeamRepositoryException {
		IContributorHandle contributorHandle = getAuthenticatedContributor();
		IContributor contributor = (IContributor)getItemService().fetchItem(contributorHandle, new String[] { IContributor.USERID_PROPERTY });
		return contributor.getUserId();
	}
}
