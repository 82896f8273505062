package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.PublishRPEReportsUtils;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.RecentReportsFeedItem;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.ReportsRecentFeedsWorker;
import com.ibm.rdm.fronting.server.rrs.publish.utils.BadConfigurationException;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DataPager;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ETLTask;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingTracer;
import com.ibm.rdm.fronting.server.rrs.publish.utils.RequestFilters;
import com.ibm.rdm.fronting.server.rrs.publish.utils.RequestScope;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.team.repository.common.transport.BadRequestException;
import java.io.File;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LegacyPublishService {

	private final IInternalDomainService domainService;
	
	public void doGet(InternalHttpExecutionContext context, final ReportingTracer _tracer) throws Exception {
		final String _source = Tracer.getSource(this, "doGet"); //$NON-NLS-1$
		_tracer.call(_source, new Object[] { context });

		final long start = System.currentTimeMillis();
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();

		// Check if the request does not explicitly defined the Accept value
		if (request.getHeaders("Accept") != null //$NON-NLS-1$
				&& request.getHeaders("Accept").length == 0) { //$NON-NLS-1$
			// If so, accept anything
			request.addHeader("Accept", "*"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		//Fetch config property for allowAsyncModeForETL
		boolean isAsyncMode = Config.getInstance().allowAsyncModeForETL();

		PubResourceContext pubResourceContext = null;
		try {
			// Building the context can fail for three known reasons, and each one answers the
			// client and ends the trace before returning. Any other exception propagates, and the
			// finally block below is never reached because the context is still null.
			pubResourceContext = new PubResourceContext(domainService, context, _tracer);
		} catch (NotFoundException notFound) {
			PublishService.logger.error(notFound.getMessage());

			notFound(request, response,
					RRSNLS.getNLS(PublishMessages.class).RRDG_SpecifiedArtifactNotFound);
			_tracer.endCall(_source);
			return;
		} catch (BadConfigurationException badConfig) {
			PublishService.logger.error(badConfig.getMessage());
			notFound(request, response,
					RRSNLS.getNLS(PublishMessages.class).RRDG_Bad_Configuration);
			_tracer.endCall(_source);
			// A configuration problem is reported as not found rather than as a bad request; only
			// a configuration conflict maps to a bad request.
			return;
		} catch (BadRequestException bad) {
			PublishService.logger.error(bad.getMessage());
			badRequest(request, response,
					RRSNLS.getNLS(PublishMessages.class).RRDG_Configuration_Conflict);
			_tracer.endCall(_source);
			return;
		}

		RequestScope requestScope = pubResourceContext.getRequestScope();
		RequestFilters requestFilters = pubResourceContext.getRequestFilters();
		DataPager pager = new DataPager(pubResourceContext);

		try {
			URLDisector requestUrl = new URLDisector(request);

			String requestPath = requestUrl.getPath();
			String requestPathLowerCase = requestPath.toLowerCase();
			String requestQuery = requestUrl.getQuery();
			String requestFields = ""; //$NON-NLS-1$

			boolean linksCacheNeedsInitialization = false;
			// In ETL mode the shared links cache for the default token is purged only for a fresh
			// client request on /publish/resources that wants links. Server-generated follow-up
			// pages and deleted-data requests keep the cache, so paging through one run reuses the
			// links gathered on its first page.
			if(pubResourceContext.isEtlMode()) {
				SelfAwareLinksMap linksMap = ShortLivedAutoScrubber.getMap("http://DEFAULT.GC", SelfAwareLinksMap.class); //$NON-NLS-1$
				if(requestPathLowerCase.contains("/publish/resources") && !pubResourceContext.isNoLinksMode() && !pager.isServerGeneratedRequest() && !pager.requestIsAboutDeletedData()){ //$NON-NLS-1$
					PublishService.logger.info("Purging links cache for token http://DEFAULT.GC"); //$NON-NLS-1$
					linksMap.purge();
					linksCacheNeedsInitialization = true;
				}
			}

			_tracer.debug("Request path: " + requestPath + 
					"\t query: " + requestQuery + //$NON-NLS-1$
					"\t fields: " + requestFields, new Object[0]); //$NON-NLS-1$

			// check context and branch
			if (requestPath.matches(".*/publish")) { //$NON-NLS-1$
				// status page TBD
				response.setStatusCode(200);
			} else if (requestPathLowerCase.matches(".*/publish/version.*")) { //$NON-NLS-1$
				// version information in a "ds:dataSource" root element
				Document dataSourceDOM = PublishServiceUtil.loadDOMInputStream(null);

				Element dataSourceElement = dataSourceDOM.createElementNS("http://galbenia.net/xmlns/alm/rm/datasource/v0.1", "dataSource");//$NON-NLS-1$ //$NON-NLS-2$
				dataSourceElement.setPrefix("ds"); //$NON-NLS-1$
				PublishServiceUtil.decorateVersion(dataSourceElement);
				dataSourceDOM.appendChild(dataSourceElement);

				PublishServiceUtil.setResponse(response, dataSourceDOM);
				_tracer.endCall(_source);
				return;
			} else if (requestPath.matches(".*/publish/initialize$")) { //$NON-NLS-1$
				if (!requestScope.isMetadataRequest()) {
					doInitialize(context, _tracer);
				}
			} else if (requestPath.matches(".*/publish/templateLibrary$")) { //$NON-NLS-1$
				if (!requestScope.isMetadataRequest()) {
					doGetResourceInternal(context, "templateLibrary", _tracer); //$NON-NLS-1$
				}
			} else if (requestPath.matches(".*/publish/templateLibrary/.*")) { //$NON-NLS-1$
				if (!requestScope.isMetadataRequest()) {
					doGetResourceInternal(context, requestPath.replaceAll(".*/", ""), _tracer); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else if (requestPathLowerCase.matches(".*/publish/schema/.*")) {//$NON-NLS-1$
				PubSchemas.getStaticSchema(pubResourceContext, requestPathLowerCase);
			} else if (requestPathLowerCase.matches(".*\\/publish/print/(collection|module|requirement)")) { //$NON-NLS-1$
				doGetPrintReport(pubResourceContext);
			} 
			else if (requestPath.matches(".*/publish/cleanupOldTempReports")) { //$NON-NLS-1$
				PublishService.logger.info("Request to cleanup old reports received"); //$NON-NLS-1$
				if(!RepositoryRoleCheck.INSTANCE.isJazzAdminOrJazzProjectAdmin( 
						"reporting", //$NON-NLS-1$
						RRSNLS.getNLS(ServerMessages.class).AuditAdminCleanupOldReports)){
					_tracer.warn("User has no access to cleanup reports"); //$NON-NLS-1$
					forbidden(request, response, "Must be JazzAdmin to access this context"); //$NON-NLS-1$
					_tracer.endCall(_source);
					return;
				}
				try {
					Task cleanupTask = new ReportsRecentFeedsWorker();
					cleanupTask.schedule(1, TimeUnit.SECONDS);

					OK(request, response, "Old reports cleanup started. Please check the log."); //$NON-NLS-1$
				}
				catch(Exception e) {
					PublishServiceUtil.setResponse(response, "Error: " + e.getMessage(), 500); //$NON-NLS-1$
				}
			}
			else if (requestPath.matches(".*/publish/report")) {
				String reportURL = requestUrl.getFirstValue("reportURL", ""); //$NON-NLS-1$ //$NON-NLS-2$
				if (reportURL.equalsIgnoreCase("")) { //$NON-NLS-1$
					PublishService.logger.error("Missing report URL");//$NON-NLS-1$
					badRequest(request, response, RRSNLS.getNLS(PublishMessages.class).RRDG_MissingReportURL);
					_tracer.endCall(_source);
					return;
				} else {
					request.removeHeaders("Request-URI"); //$NON-NLS-1$
					request.addHeader("Request-URI", reportURL + ".json"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				doGetResourceInternal(context, reportURL.replaceAll(".*/", "") + ".json", _tracer); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				String reportInfo = EntityUtils.toString(response.getEntity());
				PublishServiceUtil.setResponse(response, reportInfo);
			} else if (requestPath.matches(".*/publish/report/reportsFeed$")) { //$NON-NLS-1$
				doGetResourceInternal(context, "reportsFeed", _tracer); //$NON-NLS-1$
			} 
			else if (requestPath.matches(".*/publish/report/.*")) { //$NON-NLS-1$
				// The report name is the last path segment. It is replaced by the feed item's
				// stored name when the item is found and the user may see it.
				String reportName = requestPath.replaceAll(".*/", ""); //$NON-NLS-1$ //$NON-NLS-2$
				RecentReportsFeedItem reportItem = ReportsRecentFeedsWorker.INSTANCE.getReportFeedItemFromURL(requestPath); 
				boolean reportFound = false;
				boolean isUserProjMember = false;

				//Check the user has access to the supplied project URL
				if(reportItem != null) {
					//Don't take any chances if the projectURL wasn't populated in the report feed. Consider
					//validation status true
					if(!CharUtil.isNullOrBlank(reportItem.getProjectURL())) {
						IProjectAreaService projectAreaService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
						// Access is granted only when the report's project URL equals the URL of a
						// project area the current user can access, compared exactly.
						List<IJAFProjectArea> projects = projectAreaService.getAllAccessibleProjectAreasForCurrentUser();
						for(IJAFProjectArea project : projects) {
							if(project.getUrl().equals(reportItem.getProjectURL())) {
								isUserProjMember = true;
								break;
							}
						} 
					} else {
						isUserProjMember = true;
					}
				} else  { //In case the report item value is null
					doGetResourceInternal(context, reportName, _tracer); //forward request
				}

				if(isUserProjMember) {
					if(reportItem != null) {
						reportName = reportItem.getReportName();
						String filePath = reportItem.getReportFilePath();
						reportFound = getReportFromFile(context, filePath, reportItem.getContentType());
					}		

					// The file is deleted only after a successful read and only when the
					// configuration asks for cleanup. A failed delete is logged at trace level and
					// does not affect the response.
					if(reportFound) {
						//Cleanup the file
						if(Config.getInstance().shouldDeleteTempReportsAfterRetrieval()) {
							String filePath = reportItem.getReportFilePath();
							if(!CharUtil.isNullOrBlank(filePath)) {
								try {
									File f = new File(filePath);
									if(f.delete()) PublishService.logger.info(filePath + " retrieved and cleaned up"); //$NON-NLS-1$
								}
								catch(Exception io) {
									_tracer.warn(io.getMessage());
								}
							}
						}
					} else {
						doGetResourceInternal(context, reportName, _tracer); //forward request
					}

					// decode the report name for proper display in case of foreign/special characters
					Header userAgentHeader = context.getRequest().getFirstHeader("User-Agent"); //$NON-NLS-1$
					if (userAgentHeader != null && 
							(userAgentHeader.getValue().contains("Firefox") || userAgentHeader.getValue().contains("Chrome"))){ //$NON-NLS-1$ //$NON-NLS-2$
						context.getResponse().addHeader("Content-Disposition",  "attachment; filename*=UTF-8''" + reportName); //$NON-NLS-1$ //$NON-NLS-2$
					}
					else {
						if (userAgentHeader != null && userAgentHeader.getValue().contains("Safari")){//$NON-NLS-1$
							reportName = PublishRPEReportsUtils.decodeReportName(reportName);
							// Names longer than 255 characters are cut to their first 254. For
							// example, a 300-character name becomes 254 characters.
							if(reportName.length() > 255) {
								reportName = reportName.substring(0, 254);
							}
							byte[] str2 = reportName.getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
							String nEncoded = new String(str2,"ISO-8859-1"); //$NON-NLS-1$

							context.getResponse().addHeader("Content-Disposition",  "attachment; filename=\"" + nEncoded + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
						else {
							reportName = PublishRPEReportsUtils.decodeReportName(reportName);
							if(reportName.length() > 255) {
								reportName = reportName.substring(0, 254);
							}
							try {
								String reportNameEncoded = escapeString(reportName);
								if (userAgentHeader != null && userAgentHeader.getValue().contains("MSIE 8.0")) {//$NON-NLS-1$
									// IE 8: escape ';' in the file name
									reportNameEncoded = reportNameEncoded.replaceAll(";", "%3B");//$NON-NLS-1$//$NON-NLS-2$
								}
								context.getResponse().addHeader(
										"Content-Disposition",  //$NON-NLS-1$
										"attachment; filename=\"" + reportNameEncoded + "\""); //$NON-NLS-1$ //$NON-NLS-2$
							} catch(Exception e) {
								PublishService.logger.warn(e.getMessage(), e);
							}
						}
						_tracer.debug("Report name: " + reportName, new Object[0]); //$NON-NLS-1$
					}
				} else {
					// Denied users get a small HTML body with status 401 instead of the report.
					ResponseBuilder builder = new ResponseBuilder();                
					response.setStatusCode(401);
					builder.addToResponse(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_Unauthorized_Report_Access_Message, ""));//$NON-NLS-1$
					PublishServiceUtil.writeResponse(response, builder.closeResponse());
				}
			} else if (requestPathLowerCase.matches(".*\\/publish/views")) { //$NON-NLS-1$
				if (requestScope.isMetadataRequest()) {
					PubSchemas.getDynamicSchema(pubResourceContext, requestPathLowerCase);
					_tracer.endCall(_source);
					return;
				}

				if (!requestFilters.requestParamsAreValid()) {
					badRequest(request, response,
							RRSNLS.getNLS(PublishMessages.class).RRDG_Request_IncorrectQueryParam);
					_tracer.endCall(_source);
					return;
				}

				PubPrintView view = new PubPrintView(domainService, pubResourceContext);
				view.execute();
			} else if (requestPathLowerCase.matches(".*\\/publish/(resources|comments|reviews|revisions|text|terms|usecasediagrams|uisketches|storyboards|screenflows|processes|collections|modules|linktypes|reqproids|coverpage)\\/\\*") ||
					(requestPathLowerCase.matches(".*/publish/(resources|comments|reviews|revisions|text|terms|usecasediagrams|uisketches|storyboards|screenflows|processes|collections|modules|linktypes|reqproids|coverpage)") && requestUrl.getQuery() != null)) { //$NON-NLS-1$ //$NON-NLS-2$
				if (requestScope.isMetadataRequest()) {
					PubSchemas.getDynamicSchema(pubResourceContext, requestPathLowerCase.replaceFirst("\\/\\*", "")); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					// strip the trailing '/*' from the decoded request URI
					if (requestPathLowerCase.matches(".*\\/publish\\/.*\\/\\*")) { //$NON-NLS-1$
						String uri = URLDecoder.decode(request.getRequestLine().getUri(), CharSet.Utf8.getJavaNioCanonicalForm());
						requestUrl = new URLDisector( 
								uri.replaceFirst("\\/\\*", "")); //$NON-NLS-1$ //$NON-NLS-2$
					}

					if (!requestFilters.requestParamsAreValid()) {
						badRequest(request, response,
								RRSNLS.getNLS(PublishMessages.class).RRDG_Request_IncorrectQueryParam);
						_tracer.endCall(_source);
						return;
					}

					try {
						requestFilters.checkForParamsCompatibility();
					} catch (com.ibm.rdm.fronting.server.exception.BadRequestException e) {
						badRequest(request, response,
								RRSNLS.getNLS(PublishMessages.class).RRDG_IncompatibleRequestParams);
						_tracer.endCall(_source);
						return;
					}

					if (pubResourceContext.isCoverPageMode()) {
						Document coverPageDOM = PublishServiceUtil.getCoverPageInformation(requestScope);
						PublishServiceUtil.setResponse(response, coverPageDOM);
						// Cover page mode returns here without ending the trace. The finally block
						// still disposes the context.
						return;
					}

					String className = requestUrl.getClassName();
					String[] typeURIs = requestFilters.getTypeFilters();
					String[] uriValueList = requestFilters.applyFiltersToGetResourcesFromScope();
					// A filter result of null means no filter was given, while an empty array
					// means the filters matched nothing. The empty case answers at once with an
					// empty response.
					if (uriValueList != null && uriValueList.length == 0) {
						setEmptyResponse(response, 0);
						_tracer.endCall(_source);
						return;
					}

					boolean useGenericApproach = false;
					// Without filters, resources means all resources. Comments, revisions and
					// reviews reject the request because they need a filter. Reqproids and
					// linktypes keep their own builders instead of the generic approach.
					if (uriValueList == null) {
						if (requestPathLowerCase.contains("/publish/resources")) { //$NON-NLS-1$
							pubResourceContext.setAllResources(true);
						} else if (requestPathLowerCase.contains("/publish/comments")) { //$NON-NLS-1$
							throw RRSException.newBadRequestException(
									RRSNLS.getNLS(PublishMessages.class).RRDG_MissingRequiredFilter);
						} else if (requestPathLowerCase.contains("/publish/revisions")) { //$NON-NLS-1$
							throw RRSException.newBadRequestException(
									RRSNLS.getNLS(PublishMessages.class).RRDG_MissingRequiredFilter);
						} else if (requestPathLowerCase.contains("/publish/reviews")) { //$NON-NLS-1$
							throw RRSException.newBadRequestException(
									RRSNLS.getNLS(PublishMessages.class).RRDG_MissingRequiredFilter);
						}

						// use the generic approach for everything except reqproids and linktypes
						if (!(requestPathLowerCase.contains("/publish/reqproids") || //$NON-NLS-1$
								requestPathLowerCase.contains("/publish/linktypes"))) { //$NON-NLS-1$
							useGenericApproach = true;
						}
					}
					if (requestPathLowerCase.contains("/publish/comments")){//$NON-NLS-1$
						// The comments builder ignores paging, so a page size only triggers a
						// warning.
						if(pager.isPagingEnabled()){
							_tracer.warn("Paging not supported for commenting; ignoring page size..."); //$NON-NLS-1$
						}
						Document publishResult = pubResourceContext.buildResourceComments(requestUrl);
						PublishServiceUtil.setResponse(response, publishResult);
					} else if(requestPathLowerCase.contains("/publish/linktypes")){ //$NON-NLS-1$
						logSummaryIfNewETLRequestIdentified(pubResourceContext, pager);

						// Async runs only when the configuration allows it and the query mentions
						// "async". Any other combination falls back to a synchronous build.
						if (isAsyncMode && requestQuery != null && requestQuery.contains("async")) { //$NON-NLS-1$
							buildLinkTypesAsync(context, _tracer, requestUrl, pubResourceContext, pager);
						} else {
							isAsyncMode = false; //reset it if the request is not formatted properly
							Document publishResult = buildLinkTypes(pubResourceContext, pager);
							PublishServiceUtil.setResponse(response, publishResult);
						}
					} else if(requestPathLowerCase.contains("/publish/reqproids")){ //$NON-NLS-1$
						PublishServiceUtil.setResponse(response, new PubReqProMappings(pager, 
								new URLDisector(request)).buildReqProMappings(pubResourceContext));
					} else {
						if (isAsyncMode && requestQuery != null && requestQuery.contains("async")){ //$NON-NLS-1$
							runPublishAsync(context, _tracer, pubResourceContext, requestUrl, requestPathLowerCase, linksCacheNeedsInitialization, className, typeURIs, uriValueList, useGenericApproach);
						}
						else {
							isAsyncMode = false;
							Document publishResult = runPublish(context, _tracer, pubResourceContext, requestUrl, requestPathLowerCase, linksCacheNeedsInitialization, className, typeURIs, uriValueList, useGenericApproach);
							PublishServiceUtil.setResponse(response, publishResult);
						}
					}
				}
			} else{
				badRequest(request, response, requestPath);
			}

			// requestFields is always empty here, so the XPath step never runs from this method.
			if (requestFields.compareTo("") != 0 //$NON-NLS-1$
					&& response.getStatusLine().getStatusCode() == 200) {
				// perform XPATH query for 'field='
				PublishServiceUtil.setResponse(response, getXPathQuery(pubResourceContext, requestFields));
			}
		} finally {
			// The async branches hand the context to a scheduled task that disposes it when it
			// finishes. Disposing it here as well would release resources the task still uses.
			// isAsyncMode is cleared in the synchronous branches, so those requests are disposed
			// here even when async mode is allowed by configuration.
			if(!isAsyncMode) pubResourceContext.disposeAll();
		}

		_tracer.debug("Ouput generated in " + (System.currentTimeMillis() - start) + " ms", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
		_tracer.endCall(_source);
	}

	
	/**
	 * The link types are built on a scheduled task. The caller gets 202 with a Location header
	 * pointing at the task's monitoring URI. The task always disposes the context, whether it
	 * succeeds or fails, and reports failure as a 500 status.
	 */
	private void buildLinkTypesAsync(final InternalHttpExecutionContext context, final Tracer _tracer, final URLDisector requestUrl,
			final PubResourceContext pubResourceContext, final DataPager pager) {
		Task doGetTask = new ETLTask(requestUrl) {
			@Override
			protected RDMStatus execute(IProgressMonitor monitor) throws Exception {
				try {
					Document publishResult = LegacyPublishService.buildLinkTypes(pubResourceContext, pager);
					setDocument(publishResult);
				} catch (Exception ex) {
					_tracer.traceError();
					RDMStatus error = new RDMStatus(500, "Error while building response: " + ex.getMessage(), //$NON-NLS-1$ 
							"Async Publish task"); //$NON-NLS-1$
					return error;
				} finally {
					pubResourceContext.disposeAll();
				}
				RDMStatus status = new RDMStatus(200, "Async publish service complete", "Async Publish task"); //$NON-NLS-1$ //$NON-NLS-2$
				return status;
			}
		};

		doGetTask.schedule();
		HttpResponse response = context.getResponse();
		response.setStatusCode(202);
		response.setHeader("Location", doGetTask.getMonitoringURI().toString()); //$NON-NLS-1$
	}
	
	/**
	 * Collects messages into a minimal HTML page, with each message followed by a line break.
	 * After closeResponse, further messages are ignored. Calling closeResponse again appends
	 * another closing tag pair.
	 */
	public class ResponseBuilder {                
		StringBuffer response = new StringBuffer("<html><body>"); //$NON-NLS-1$
		private boolean closed;                
		public  void addToResponse(String message) {
			if (!closed) {      
				response.append(message);
				response.append("<br/>"); //$NON-NLS-1$

			}
		}                

		public String closeResponse() {
			response.append("</body></html>"); //$NON-NLS-1$
			closed = true;
			return response.toString();
		}		
	}
}
