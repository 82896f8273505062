/*
 * Serves one image from a rendered report over HTTP GET. The request names a project area, a
 * report and an image bookmark, plus optional archive and cache flags and the report's own
 * parameters. parseParameters separates the reserved "__" parameters from the report parameters.
 * perform_GET fetches the descriptor and renders the report to HTML: directly, or, when the report
 * has a process area, after the server process has advised on a ReportDisplayOperation. It then
 * finds the element whose id equals the bookmark, trims the src of the nearest preceding img tag
 * to its contents/ path, and streams that content back with its own content type.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.common.service.IReportImageService;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.reports.service.internal.operations.ReportDisplayOperation;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ReportImageService extends TeamRawService implements IReportImageService {

	/**
	 * Request parameter names starting with "__" are reserved for this service; parseParameters
	 * keeps them out of the map handed to the report renderer.
	 */
	private static final String PARAM_PROJECT_AREA_UUID = "__projectAreaUUID";
	private static final String PARAM_REPORT_UUID = "__reportUUID";
	private static final String PARAM_IMAGE_BOOKMARK = "__imageBookmark";
	private static final String PARAM_SHOW_ARCHIVED = "__showArchived";
	private static final String PARAM_GET_CACHED = "__getCached";
	
	/**
	 * Holds the parsed request: the three identifiers stay null and both flags stay false when the
	 * matching parameter is absent or given more than once, and parameters holds only the
	 * non-reserved ones.
	 */
	private class ParametersWrapper {
		
		public String projectAreaUUID;
		public String reportUUID;
		public String imageBookmark;
		public Map<String, String> parameters;
		public boolean showArchived;
		public boolean getCached;
	};

	/**
	 * Parameters are parsed before the try block, so a failure while reading them is not turned
	 * into an HTTP error by the catch below.
	 */
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		ParametersWrapper p = parseParameters(request.getParameterMap());

		try {
			IReportDescriptor descriptor = getReportService().fetchReportDescriptor(p.projectAreaUUID, p.reportUUID);
	
			IProcessArea processArea;
			// A descriptor without a process area skips the item fetch and leaves processArea
			// null, which selects the direct rendering branch.
			if (descriptor.getProcessArea() != null) {
				IRepositoryItemService itemService = getItemService();
				processArea = (IProcessArea) itemService.fetchItem(descriptor.getProcessArea(), IRepositoryItemService.COMPLETE);
			} else {
				processArea = null;
			}

			String report = null;
			if (processArea == null) {
				
				// Reports without a process area are rendered directly
				
				report = getReportService().getRenderedReport(descriptor, p.parameters, p.showArchived, p.getCached, false, "../", "", null, null);
			} else {
				
				// Reports in a process area are rendered through a process operation, so the process can advise first

				IServerProcess serverProcess = getProcessService().getServerProcess(processArea);
				
				// The anonymous operation captures descriptor and p and stores the rendered HTML
				// in result, so getResult returns null until run has been called.
				ReportDisplayOperation op = new ReportDisplayOperation(processArea) {
					
					private String result = null;

					public String getResult() {
						return result;
					}
					
					public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {

						result = getReportService().getRenderedReport(descriptor, p.parameters, p.showArchived, p.getCached, false, "../", "", null, null);
						return null;
					}
				};

				// The advice outcome only decides whether to render: if it is an error carrying at
				// least one non-empty summary, those summaries joined by newlines become report
				// and the op.run call below is skipped.
				IOperationReport advise = serverProcess.advise(op);
				// Severity 4 is an error
				if (advise != null && (advise.getSeverity() == 4)) {
					IReportInfo[] infos = advise.getInfos();
					StringBuffer error = new StringBuffer();
					if (infos != null) {
						for (IReportInfo info : infos) {
							if (info != null) {
								String summary = info.getSummary();
								if ((summary != null) && (summary.length() > 0)) {
									error.append(summary).append('\n');
								}
							}
						}
					}
					if (error.length() > 0) {
						report = error.toString();
					}
				}
				
				// Reached when there is no advice, the advice is not an error, or it had only
				// empty summaries; run is then called directly with a null configuration and a
				// no-op monitor. When error text was collected instead, the bookmark search below
				// runs over that text, and if the id is absent the catch returns without an error.
				if (report == null) {
					op.run(null, new NullProgressMonitor());
					report = op.getResult();
				}
			}
			
			// Worked example: for bookmark img1 and HTML containing <img src="../contents/x1"
			// id="img1">, idIndex points at id="img1", imgIndex at the last "<img" before it, and
			// src becomes ../contents/x1 and then contents/x1.
			int idIndex = report.indexOf("id=\"" + p.imageBookmark + "\"");
			if (idIndex == -1) {
				// The message must start with the bookmark, because the catch block uses that
				// prefix to tell a missing image apart from other failures.
				throw new IllegalArgumentException(p.imageBookmark + ' ' + Messages.getString("ReportImageService.10") + ' ' + p.reportUUID);
			}
			
			int imgIndex = report.substring(0, idIndex).lastIndexOf("<img");
			if (imgIndex == -1) {
				throw new IllegalArgumentException(p.imageBookmark + ' ' + Messages.getString("ReportImageService.10") + ' ' + p.reportUUID);
			}
			
			// Adding 5 skips the characters of src=" so that srcBegin lands on the first character
			// of the URL.
			int srcBegin = report.indexOf("src=\"", imgIndex) + 5;
			int srcEnd = report.indexOf("\"", srcBegin + 1);
			
			String src = report.substring(srcBegin, srcEnd);
			// Only the part from contents/ onward is kept, as the key passed to the reports
			// content service; if the src lacks contents/, substring throws and the catch sends an
			// error.
			src = src.substring(src.indexOf("contents/"));
			
			IReportsContentService contentService = getReportsContentService();
			TeamContent content = contentService.get(src);
			
			response.setContentType(content.getContentType());
			OutputStream out = response.getOutputStream();
			InputStream in = content.getInputStream();
			try {
				// Copies the content in 8 KB chunks until read returns -1; only the content stream
				// is closed here, in finally, so it is released even if a write fails.
				byte[] buffer = new byte[8192];
				int bytesRead = in.read(buffer);
				while (bytesRead != -1) {
					out.write(buffer, 0, bytesRead);
					bytesRead = in.read(buffer);
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			/*
			 * If the image bookmark couldn't be found, return without sending an error
			 */
			if (e instanceof IllegalArgumentException) {
				// A missing bookmark or img tag ends the request without sendError. Any other
				// exception, including an IllegalArgumentException whose message does not start
				// with the bookmark, is mapped to an HTTP status by ServerHttpUtil.
				String msg = e.getMessage();
				if (msg != null && p.imageBookmark != null && msg.startsWith(p.imageBookmark)) {
					return;
				}
			}
			int returnCode = ServerHttpUtil.toHttpStatusCode(e);
			response.sendError(returnCode, e.getMessage());
		}
	}
	
	/**
	 * Reserved values are taken only when the parameter has exactly one value, and each flag is
	 * true only for a case-insensitive "true". Example:
	 * ?__reportUUID=R1&__showArchived=TRUE&week=3 gives reportUUID R1, showArchived true and
	 * parameters {week=3}.
	 */
	private ParametersWrapper parseParameters(Map paramMap) {
		
		ParametersWrapper wrapper = new ParametersWrapper();
		
		String[] projectAreaUUIDParams = (String[]) paramMap.get(PARAM_PROJECT_AREA_UUID);
		if (projectAreaUUIDParams != null && projectAreaUUIDParams.length == 1) {
			wrapper.projectAreaUUID = projectAreaUUIDParams[0];
		}

		String[] reportUUIDParams = (String[]) paramMap.get(PARAM_REPORT_UUID);
		if (reportUUIDParams != null && reportUUIDParams.length == 1) {
			wrapper.reportUUID = reportUUIDParams[0];
		}

		String[] imageBookmarkParams = (String[]) paramMap.get(PARAM_IMAGE_BOOKMARK);
		if (imageBookmarkParams != null && imageBookmarkParams.length == 1) {
			wrapper.imageBookmark = imageBookmarkParams[0];
		}

		String[] showArchivedParams = (String[]) paramMap.get(PARAM_SHOW_ARCHIVED);
		if (showArchivedParams != null && showArchivedParams.length == 1) {
			wrapper.showArchived = showArchivedParams[0].equalsIgnoreCase("true");
		}

		String[] getCachedParams = (String[]) paramMap.get(PARAM_GET_CACHED);
		if (getCachedParams != null && getCachedParams.length == 1) {
			wrapper.getCached = getCachedParams[0].equalsIgnoreCase("true");
		}

		wrapper.parameters = new HashMap<String, String>();
		for (Iterator it = paramMap.keySet().iterator(); it.hasNext();) {
			try {
				String key = (String)it.next();
				// Only the first value of each non-reserved parameter is kept, decoded once more
				// as UTF-8, so a '+' in it becomes a space.
				String value = URLDecoder.decode(((String[])paramMap.get(key))[0], "UTF-8");
				if (key.startsWith("__")) {
					continue;
				}
				wrapper.parameters.put(key, value);
			} catch(UnsupportedEncodingException e) {
		    }
		}
		return wrapper;

	}

	/**
	 * Each of these getters looks the service up through getService on every call; nothing is held
	 * in fields.
	 */
	private IRepositoryItemService getItemService() {
		return (IRepositoryItemService) this.getService(IRepositoryItemService.class);
	}
	
	private IInternalReportService getReportService() {
		return (IInternalReportService) this.getService(IInternalReportService.class);
	}

	private IProcessServerService getProcessService() {
		return (IProcessServerService)getService(IProcessServerService.class);
	}

	private IReportsContentService getReportsContentService() {
		return (IReportsContentService)getService(IReportsContentService.class);
	}

}
