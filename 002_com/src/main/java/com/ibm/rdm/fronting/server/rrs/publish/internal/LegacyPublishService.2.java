package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.counter.CounterService;
import com.ibm.rdm.fronting.server.counter.ICounter;
import com.ibm.rdm.fronting.server.counter.TimeCounter;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.PublishRPEReportsUtils;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.RecentReportsFeedItem;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.ReportsRecentFeedsWorker;
import com.ibm.rdm.fronting.server.rrs.publish.utils.BadConfigurationException;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.services.links.ILinkQueryUtil;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.PubUtils;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import com.ibm.team.repository.common.transport.BadRequestException;
import java.io.File;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LegacyPublishService {

    private final IInternalDomainService domainService;

	public void doGet(InternalHttpExecutionContext context) throws Exception{
		long start = System.currentTimeMillis();

		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();

		String requestURI = URLDecoder.decode(request.getRequestLine().getUri(), "UTF-8"); //$NON-NLS-1$
		PublishService.logger.info("GET: " + requestURI); //$NON-NLS-1$
		PublishService.logger.debug(" -> Decoded: " + requestURI); //$NON-NLS-1$

		boolean primaryArtifact=true;
		
		// A request that carries no Accept header gets a wildcard one added, so content lookups
		// further on still find an Accept value.
		if ((request.getHeaders("Accept")!=null)&&(request.getHeaders("Accept").length==0))
			request.addHeader("Accept", "*");

	
		PubResourceContext pubResourceContext = null;
		try {
			pubResourceContext = new PubResourceContext(context);
		} catch (BadConfigurationException badConfig) {
			PublishService.logger.error(badConfig.getMessage());
			badRequest(request, response, RRSNLS.getNLS(PublishMessages.class).RRDG_Bad_Configuration);
			return;
		}catch (BadRequestException bad) {
			PublishService.logger.error(bad.getMessage());
			badRequest(request, response, RRSNLS.getNLS(PublishMessages.class).RRDG_Configuration_Conflict);
			return;
		}
		try {
			URLDisector requestUrl = new URLDisector(request);
			String requestPath = requestUrl.getPath();
			String requestPathLowerCase = requestPath.toLowerCase();
			String requestQuery = requestUrl.getQuery();
			// METADATA PARAM
			boolean metadataSchema = requestUrl.getFirstValue("metadata") != null;
	
			// ETL MODE
			// If we have the modifiedSince filter the publish action to only return a subset, otherwise publish everything
			String modifiedSince = PubUtils.getInstance().convertDateToUTC(requestUrl.getFirstValue("modifiedSince", ""));
	
			// The full-load flag comes from modifiedSince: an empty value means everything is
			// published, not a delta.
			boolean isFullLoad = calculateIsFullLoad(modifiedSince);
			
			pubResourceContext.setFullLoad(isFullLoad);
					
			// LINKSONLY MODE
			String linksOnly = requestUrl.getFirstValue("linksonly");
	
			// NOLINKS MODE
			String noLinks = requestUrl.getFirstValue("nolinks");
	
			// Publish text, not xml
			String ptext = requestUrl.getFirstValue("ptext");
	
			// Sets ETL mode, linksonly mode, nolinks mode; ptext for pub resources context
			pubResourceContext.setEtlMode(!CharUtil.isNullOrBlank(modifiedSince));
			pubResourceContext.setLinksOnlyMode(!CharUtil.isNullOrBlank(linksOnly));
			pubResourceContext.setNoLinksMode(!CharUtil.isNullOrBlank(noLinks));
			pubResourceContext.setPtext(!CharUtil.isNullOrBlank(ptext));
			pubResourceContext.setAttributes(requestUrl.getValues("attributeURI"));
			pubResourceContext.setEmbedTitles(Boolean.valueOf(requestUrl.getFirstValue("showEmbedTitles", "false")));
			pubResourceContext.setEmbedMaximized(Boolean.valueOf(requestUrl.getFirstValue("maximiseEmbeds", "false")));
	
			// Audit history filter
			boolean auditHistory = requestUrl.getFirstValue("history") != null;
			String endDate = PubUtils.getInstance().convertDateToUTC(requestUrl.getFirstValue("endDate", ""));
			String startDate = PubUtils.getInstance().convertDateToUTC(requestUrl.getFirstValue("startDate", ""));
			String[] contributorURI = requestUrl.getValues("contributor");
	
			if (auditHistory) {
				pubResourceContext.setHistoryInfo(new PubResourceContext.HistoryInfo(startDate, endDate, contributorURI));
			}
			PublishService.logger.debug("Serving " + request.getRequestLine().getUri());
	
			String pagingSize = requestUrl.getFirstValue("size");
			// pageSize stays -1 only if parsing succeeds on "-1"; a missing or non-numeric size
			// parses with a NumberFormatException and falls back to 100, so paging is on by
			// default.
			int pageSize = -1;
			try {
					pageSize = Integer.parseInt(pagingSize);
					// Cap the page size
					if(pageSize > 1000) {
						pageSize = 1000;
					}
				} catch (NumberFormatException e) {
					pageSize = 100;
				}
			int pagePos = 0;
			// The position is read only when pageSize is not negative. A missing or non-numeric
			// pos counts as 0.
			if (pageSize > -1) {
				String pagingPosition = requestUrl.getFirstValue("pos");
				try {
					pagePos = Integer.parseInt(pagingPosition);
				} catch (NumberFormatException e) {
					pagePos = 0;
				}
			}
			String projectURI = requestUrl.getFirstValue("projectURI");
			String projectFilterInRequest = projectURI;
			String scopedRequest = requestUrl.getFirstValue("scoped");
			boolean scopeDeterminedByInitialRequest = false;
			// An explicit scoped parameter wins. Without it, the request counts as scoped only
			// when it names a projectURI. Scoped requests never move on to the next project.
			if(!CharUtil.isNullOrBlank(scopedRequest)) {
				scopeDeterminedByInitialRequest = Boolean.parseBoolean(scopedRequest);
			} else {
				scopeDeterminedByInitialRequest = !CharUtil.isNullOrBlank(projectFilterInRequest);
			}
			// Paging counts as enabled only for a positive page size, so size=0 or a negative size
			// turns it off even though pos was read.
			boolean pagingEnabled = pageSize > 0;
			String pageNo = requestUrl.getFirstValue("page");
			String token = requestUrl.getFirstValue("token");
			String mapToken = requestUrl.getFirstValue("maptoken");
			String deletedProjectID = requestUrl.getFirstValue("delPrjCtxID");
			String deletedProjectLinksPageID = requestUrl.getFirstValue("delPrjLinkPage");
	
			// A maptoken reuses an earlier links map. The shared default map is purged only on a
			// fresh ETL request with no project, token or deleted-project page, which is the first
			// call of a new ETL run.
			if(!CharUtil.isNullOrBlank(mapToken)) {
				pubResourceContext.setToken(mapToken);
			} else {
				if(pubResourceContext.isEtlMode() &&
					CharUtil.isNullOrBlank(projectURI) &&
					CharUtil.isNullOrBlank(token) && CharUtil.isNullOrBlank(deletedProjectID) && CharUtil.isNullOrBlank(deletedProjectLinksPageID))
				{
						SelfAwareLinksMap linksMap = ShortLivedAutoScrubber.getMap("http://DEFAULT.GC", SelfAwareLinksMap.class);
						linksMap.purge();
				}
			}
	
			boolean nextPageUrlWasSet = false;
	
			
			
			String ownLinks = requestUrl.getFirstValue("ownLinks");
			if(Boolean.TRUE.toString().equalsIgnoreCase(ownLinks)) {
				pubResourceContext.setConsiderPwnedLinks(true);
			}
			int artifactsCount = 0;
			boolean errorsPresent = false;
			String requestFields = "";
			
			PublishService.logger.debug("Request path: " + requestPath + "\t query: " + requestQuery + "\t fields: " + requestFields );
	
			if (requestPath.matches(".*/publish")) {
				response.setStatusCode(200);
			} else if(requestPathLowerCase.matches(".*/publish/version.*")){
				Document dataSourceDOM = PublishServiceUtil.loadDOMInputStream(null);
				Element dataSourceElement = dataSourceDOM.createElementNS("http://galbenia.net/xmlns/alm/rm/datasource/v0.1", "dataSource");
				dataSourceElement.setPrefix("ds");
				decorateVersion(dataSourceElement);
				dataSourceDOM.appendChild(dataSourceElement);
				PublishServiceUtil.setResponse(response, dataSourceDOM);
				
				return;
			
			}else if (requestPath.matches(".*/publish/initialize$")) {
				if (!metadataSchema) {
					doInitialize(context);
				}
			} else if (requestPath.matches(".*/publish/templateLibrary$")) {
				if (!metadataSchema) {
					doGetResourceInternal(context, "templateLibrary");
				}
			} else if (requestPath.matches(".*/publish/templateLibrary/.*")) {
				if (!metadataSchema) {
					doGetResourceInternal(context, requestPath.replaceAll(".*/", ""));
				}
			} else if (requestPathLowerCase.matches(".*/publish/schema/.*")) {
				
				PubSchemas.getStaticSchema(pubResourceContext,requestPathLowerCase);
			} else if (requestPathLowerCase.matches(".*\\/publish/print/(collection|module|requirement)")) {
				doGetPrintReport(pubResourceContext);
			} else if (requestPath.matches(".*/publish/cleanupOldTempReports")) {
				PublishService.logger.info("Request to cleanup old reports received");
				// Only a Jazz admin or a holder of the JazzProjectAdmins role may start the
				// cleanup. The worker is scheduled one second out and the response comes back
				// right away, before any cleanup has run.
				if (RepositoryRoleCheck.INSTANCE.isJazzAdmin() ||RepositoryRoleCheck.INSTANCE.hasRole("JazzProjectAdmins")) {
					try {
						 Task cleanupTask = new ReportsRecentFeedsWorker();
						 cleanupTask.schedule(1L, TimeUnit.SECONDS);
						OK(request, response, "Old reports cleanup started. Please check the log.");
					} catch(Exception e) {
						PublishServiceUtil.setResponse(response, "Error: " + e.getMessage(), 500);
					}
				} else {
					forbidden(request, response, "Must be JazzAdmin to access this context");
					return;
				}
			} else if (requestPath.matches(".*/publish/report")) {
				String reportURL = requestUrl.getFirstValue("reportURL", "");
				if (reportURL.equalsIgnoreCase("")) {
					PublishService.logger.error("Missing report URL");
					badRequest(request, response, RRSNLS.getNLS(PublishMessages.class).RRDG_MissingReportURL);
					return;
				}
				
				// Request-URI is swapped for the report's JSON location before the internal GET,
				// so the resource handler serves the report metadata instead of the publish path.
				request.removeHeaders("Request-URI");
				request.addHeader("Request-URI", reportURL+".json");
				doGetResourceInternal(context, reportURL.replaceAll(".*/", "") + ".json");
				// The body written by the internal GET is read back as text and written again as
				// the response entity.
				String reportInfo = EntityUtils.toString(response.getEntity());
				PublishServiceUtil.setResponse(response, reportInfo);
			} else if (requestPath.matches(".*/publish/report/reportsFeed$")) {
				doGetResourceInternal(context, "reportsFeed");
			} else if (requestPath.matches(".*/publish/report/.*")) {
				String reportName = requestPath.replaceAll(".*/", "");
				// A report saved in the recent-reports feed is streamed from its temp file.
				// Otherwise the last path segment is used as a stored resource name.
				RecentReportsFeedItem reportItem = ReportsRecentFeedsWorker.INSTANCE.getReportFeedItemFromURL(requestPath);
				boolean reportFound = false;
				if(reportItem != null) {
					reportName = reportItem.getReportName();
					String filePath = reportItem.getReportFilePath();
				
					reportFound = getReportFromFile(context, filePath, reportItem.getContentType());
				}
				if(reportFound) {
					// The temp file is deleted only when the configuration asks for it and the
					// file was actually served. A failed delete is logged and does not fail the
					// request.
					if (Config.getInstance().shouldDeleteTempReportsAfterRetrieval()) {
						String filePath = reportItem.getReportFilePath();
						if (!CharUtil.isNullOrBlank(filePath)) {
				        	try {
								if (new File(filePath).delete()) {
									PublishService.logger.info(filePath + " retrieved and cleaned up");
								}
							} catch (Exception io) {
								PublishService.logger.warn(io.getMessage());
							}
						}
					}					
				} else {
					doGetResourceInternal(context, reportName);
				}
				Header userAgentHeader = context.getRequest().getFirstHeader("User-Agent");
				// Firefox and Chrome take the name as RFC 5987 "filename*=UTF-8''". Other browsers
				// get a decoded name, cut to 254 characters when it is longer than 255, inside a
				// quoted filename.
				if (userAgentHeader != null && (userAgentHeader.getValue().contains("Firefox") || userAgentHeader.getValue().contains("Chrome"))) {
					context.getResponse().addHeader("Content-Disposition", "attachment; filename*=UTF-8''"+reportName);
				} else {
					if (userAgentHeader != null && userAgentHeader.getValue().contains("Safari")) {
						reportName = PublishRPEReportsUtils.decodeReportName(reportName);
						if (reportName.length() > 255) {
							reportName = reportName.substring(0, 254);
						}
						// For Safari the UTF-8 bytes are re-read as ISO-8859-1, so each byte
						// passes through one-for-one in the header value.
						byte[] name_bytes = reportName.getBytes("UTF_8");
						String nEncoded = new String(name_bytes, "ISO-8859-1");

						context.getResponse().addHeader("Content-Disposition", "attachment; filename=\"" + nEncoded + "\"");
					}
					else{
						reportName = PublishRPEReportsUtils.decodeReportName(reportName);
						if(reportName.length()>255)
							reportName = reportName.substring(0, 254);

						try{
							String reportNameEncoded = escapeString(reportName);
							// If the User-Agent header is absent, getValue throws here. The catch
							// logs it, and the response then goes out without Content-Disposition.
							if (userAgentHeader.getValue().contains("MSIE 8.0"))
								reportNameEncoded = reportNameEncoded.replaceAll(";", "%3B");
							context.getResponse().addHeader("Content-Disposition", "attachment; filename=\"" + reportNameEncoded + "\"");
						}catch (Exception e) {
							PublishService.logger.warn(e.getMessage(),e);
						}
					} 
					PublishService.logger.debug("Report name: " + reportName);
				}
					
			} else if (requestPathLowerCase.matches(".*\\/publish/views")) {
				if (metadataSchema) {
					PubSchemas.getDynamicSchema(pubResourceContext, requestPathLowerCase);
					return;
				}
				PubPrintView view = new PubPrintView(domainService, pubResourceContext);
				view.execute();
				
				
			} else if (!(requestPathLowerCase.matches(".*\\/publish/(resources|comments|reviews|revisions|text|terms|usecasediagrams|uisketches|storyboards|screenflows|processes|collections|modules|linktypes|reqproids)\\/\\*") ||
						((requestPathLowerCase.matches(".*/publish/(resources|comments|reviews|revisions|text|terms|usecasediagrams|uisketches|storyboards|screenflows|processes|collections|modules|linktypes|reqproids)") && (requestUrl.getQuery() != null))))){
				badRequest(request, response, requestPath);
			} else if (metadataSchema) {
				PubSchemas.getDynamicSchema(pubResourceContext, requestPathLowerCase);
			} else {
				if (requestPathLowerCase.matches(".*\\/publish\\/.*\\/\\*")) {
					requestUrl = new URLDisector(URLDecoder.decode(request.getRequestLine().getUri(), "UTF-8").replaceFirst("\\/\\*", ""));
				}
				
				if(requestUrl.getValues("resourceURI")!=null){
					scopeDeterminedByInitialRequest = true;
				}
					
				String className = requestUrl.getClassName();
				String[] uriValueList= requestUrl.getValues("collectionURI");
				if(uriValueList != null){
					requestUrl = createCollectionUrl(pubResourceContext, requestUrl);
					scopeDeterminedByInitialRequest = true;
				}
				uriValueList = requestUrl.getValues("moduleURI");
	
				// Module URIs: the modules themselves for /modules, otherwise their bindings
				if (uriValueList != null && requestPathLowerCase.contains("/modules")) {
					requestUrl = createModuleUrl(pubResourceContext, requestUrl);
					scopeDeterminedByInitialRequest = true;
				} else if (uriValueList != null) {
					String [] viewURI= requestUrl.getValues("viewURI");
					String [] viewName= requestUrl.getValues("viewName");
					if(viewURI==null && viewName!=null){
						if (projectURI == null) {
							badRequest(request, response, RRSNLS.getNLS(PublishMessages.class).RRDG_MissingProjectFilter);
							return;
						}
						viewURI=getViewURIFromNames(context, projectURI, viewName, Scope.MODULES_PUBLIC.value());
					}
					if (viewURI != null) {
						requestUrl = createModuleBindingsUrl(pubResourceContext, requestUrl, viewURI);
						scopeDeterminedByInitialRequest = true;
					} else {
						requestUrl = createModuleBindingsUrl(pubResourceContext, requestUrl);
						scopeDeterminedByInitialRequest = true;
					}
					// When the binding lookup produces a single empty resourceURI, the module has
					// nothing to publish, and an empty response is sent.
					if (requestUrl.getValues("resourceURI").length == 1 && requestUrl.getValues("resourceURI")[0]=="") {
						setEmptyResponse(response, artifactsCount);
						return;
					}
				}
				
				String projectName = requestUrl.getFirstValue("projectName");
				if (projectURI == null && projectName != null) {
					projectURI=getProjectURIsFromNames(context, projectName);
				}
				
				String[] resourceCacheId= requestUrl.getValues("resourceCacheId");
				if(resourceCacheId!=null){
					requestUrl = getURItoCacheId(resourceCacheId);
					scopeDeterminedByInitialRequest = true;
				}
	
				String [] viewURI= requestUrl.getValues("viewURI");
				String [] viewName= requestUrl.getValues("viewName");
				// Views named rather than given by URI need a project to resolve them. Without
				// one, the request is rejected.
				if(viewURI==null && viewName!=null){
					if (projectURI == null) {
						badRequest(request, response, RRSNLS.getNLS(PublishMessages.class).RRDG_MissingProjectFilter);
						return;
					}
					viewURI=getViewURIFromNames(context, projectURI, viewName, Scope.PUBLIC.value());
				}
				
	
				if (viewURI != null) {
					requestUrl=getURItoViewResources(pubResourceContext, viewURI, requestUrl.getValues("addResourceURI"), requestUrl.getValues("removeResourceURI"));
					scopeDeterminedByInitialRequest = true;
				}
					String [] typeURI= requestUrl.getValues("typeURI");
					String [] typeName= requestUrl.getValues("typeName");	
					if(typeURI==null && typeName!=null){
						if (projectURI == null) {
							badRequest(request, response, RRSNLS.getNLS(PublishMessages.class).RRDG_MissingProjectFilter);
							return;
						}
						typeURI=getTypeURIFromNames(pubResourceContext, projectURI, typeName);
					}
					
					
	
				uriValueList= requestUrl.getValues("resourceURI");
	
				// A single empty resourceURI means an explicitly empty selection, which gets an
				// empty response instead of a publish of everything.
				if (uriValueList != null && uriValueList.length == 1 && uriValueList[0].length() == 0) {
					setEmptyResponse(response);
					return;
				}
	
				boolean useGenericApproach = false;
				// If there were no resource URIs supplied then they must want everything except linktypes and reqproids:
			  
				if (uriValueList == null){
					if (requestPathLowerCase.contains("/publish/resources")) {
						pubResourceContext.setAllResources(true);
					}
					// They did not include a list of resource URIs to be harvested,
					// which comments, revisions and reviews require:
					else if (requestPathLowerCase.contains("/publish/comments")) 
					{
						throw RRSException.newBadRequestException(RRSNLS.getNLS(PublishMessages.class).RRDG_MissingRequiredFilter);
					}
					else if (requestPathLowerCase.contains("/publish/revisions")) 
					{
						throw RRSException.newBadRequestException(RRSNLS.getNLS(PublishMessages.class).RRDG_MissingRequiredFilter);
					}
					else if (requestPathLowerCase.contains("/publish/reviews")) 
					{
						throw RRSException.newBadRequestException(RRSNLS.getNLS(PublishMessages.class).RRDG_MissingRequiredFilter);
					}
				
					if (!requestPathLowerCase.contains("/publish/reqproids") && !requestPathLowerCase.contains("/publish/linktypes")) {
						useGenericApproach = true;
					}
				}
				if (requestPathLowerCase.contains("/publish/comments")) {
					if (pagingEnabled)
						PublishService.logger.warn("Paging not supported for commenting; ignoring page size...");
					PublishServiceUtil.setResponse(response, buildResourceComments(pubResourceContext,requestUrl));
				} else if (requestPathLowerCase.contains("/publish/linktypes")) {
					TimeCounter timer =  (TimeCounter) CounterService.getInstance()
		            		.createCounter("ReportingServices", TimeCounter.class, "Get link types", "Link Types", ICounter.Unit.Time);
		            TimeCounter.Run getLinkTypes = timer.start();
		            try{
		            	PublishServiceUtil.setResponse(response, buildLinkTypes(pubResourceContext,projectURI,pagingEnabled));
		            }finally{
		            	getLinkTypes.stop();
		            }
						
				} else if (requestPathLowerCase.contains("/publish/reqproids")) {
					PublishServiceUtil.setResponse(response, new PubReqProMappings(pageSize, pagePos, new URLDisector(request)).buildReqProMappings(pubResourceContext));
				} else {
					Document dataSourceDOM = PublishServiceUtil.loadDOMInputStream(null);
					Element dataSourceElement = dataSourceDOM.createElementNS("http://galbenia.net/xmlns/alm/rm/datasource/v0.1", "dataSource");
					dataSourceElement.setPrefix("ds");
					decorateVersion(dataSourceElement);
	
					boolean moreProjects = false;
	
					List<IJAFProjectArea> projectResources=pubResourceContext.getNonArchivedProjects();
					 List<String> ids = getSortedProjectAreaIds( pubResourceContext,  projectResources);
					 
					 ReportingConfiguration contextConfiguration = pubResourceContext.getContextConfiguration();
					 // With a local configuration, the project is fixed by that configuration. A
					 // projectURI in the request that names a different project is rejected, and
					 // iteration over projects is switched off.
					 if(contextConfiguration.isLocal()){
						 IConfigurationCacheService configCache = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
						 String projectUrl = configCache.findProjectForConfiguration(contextConfiguration.getLocalUri());
						 IProjectAreaService projectService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
						 String lcProjectId = projectService.getProjectArea(projectUrl).getId();
						 if(CharUtil.isNullOrBlank(projectURI)){
							 projectURI = lcProjectId;
						 }else if(!projectURI.equals(lcProjectId)){
							 badRequest(request, response, "The local configuration does not match the request project parameter");
							 return;
						 }
						 moreProjects = false;
					 }else{
						 
						 if(CharUtil.isNullOrBlank(projectURI)) {
							 projectURI = pubResourceContext.getContextProjectUrl();
							 if(!CharUtil.isNullOrBlank(projectURI)){
								 scopeDeterminedByInitialRequest = true;
							 }
						 }
						 
						 // Under the global default configuration with no project given,
						 // publishing starts from the first of the sorted project IDs. Later pages
						 // follow ids in that order.
						 if(CharUtil.isNullOrBlank(projectURI) && contextConfiguration.isGlobalDefault() && !ids.isEmpty() ){
							 projectURI = ids.get(0);
							 
							 pubResourceContext.setContextProjectUrlIfNull(Config.getInstance().getJFSProjectAreasUrl() + "/" +	projectURI);						 
						 }
						 
					
					 
						
						
						if (!CharUtil.isNullOrBlank(projectURI) && projectResources != null) {
							for(IJAFProjectArea project : projectResources) {
								// In ETL mode, the requested project's default configuration
								// becomes the context configuration before any queries run.
								if(!project.isArchived() && pubResourceContext.isEtlMode() && projectURI.equals(project.getId())) {
									pubResourceContext.setProjectDefaultConfigurationAsContextConfiguration(project.getUrl());
									break;
								}
							}
							// More projects remain when the current project is not the last in
							// ids. A projectURI that is not in ids gives indexOf -1, which also
							// counts as more projects.
							moreProjects = ids.indexOf(projectURI) < ids.size() - 1;
						}
					}
					 
					 	
	
					
	
					// A request that was scoped from the start publishes only its own project and
					// never chains to the next one.
					if(scopeDeterminedByInitialRequest) {
						moreProjects = false;
					}
	
					
					boolean addDeletesToResponse = pubResourceContext.isEtlMode();
					boolean hasNextPage = false;
					boolean deletedLinksPageResourcesLoaded = false;
					// Passed as a one-element array so getPagedResources can replace it with the
					// query for the following page.
					String[] nextQueryPage = { token == null ? null : "token=" + token + "&page=" + pageNo };
					if (pagingEnabled) {
						PublishService.logger.debug("Paging enabled. Generating next page url");
						if (uriValueList != null) {
							// Slicing only happens when the list is longer than one page; a list
							// that fits in one page is served whole and never gets a next-page
							// link.
							if (uriValueList.length > pageSize) {
								// A position past the end of the list clears uriValueList, so no
								// resources are described or transformed for this page.
								if (uriValueList.length >= pagePos) {
									hasNextPage = true;
									int subSetSize = pageSize;
									// When fewer than pageSize URIs remain after pagePos, the
									// slice shrinks to the remainder, so subList never runs past
									// the end of the list.
									if (uriValueList.length - pagePos < pageSize) {
										if (uriValueList.length - pagePos < 0) {
											subSetSize = uriValueList.length;
										} else {
											subSetSize = uriValueList.length - pagePos;
										}
										
									}
									// Slices the resource URI list down to one page: from pagePos,
									// at most pageSize entries. For 250 URIs, size 100, pos 200,
									// subSetSize becomes 250-200=50, so entries 200..249 are
									// served.
									List<String> uriSubList = Arrays.asList(uriValueList).subList(pagePos, pagePos + subSetSize);
									String[] tempUriList = new String[subSetSize];
									for (int i = 0; i < uriSubList.size(); i++) {
										tempUriList[i] = uriSubList.get(i);
									}
									uriValueList = tempUriList;
								} else {
									uriValueList = null;
								}
							}
							if (hasNextPage) {
								String nextPageUrl = PublishServiceUtil.getNextPageUrl(request, pageSize, pagePos + pageSize, projectURI, pubResourceContext.getToken(), nextQueryPage[0], null, scopeDeterminedByInitialRequest);
								PublishService.logger.debug("Next page at: " + nextPageUrl);
								dataSourceElement.setAttribute("href", nextPageUrl);
								dataSourceElement.setAttribute("rel", "next");
								addDeletesToResponse = false;
								nextPageUrlWasSet = true;
							} else {
								if(pubResourceContext.isEtlMode()) {
									if(pubResourceContext.isFullLoad()){
										addDeletesToResponse = false;
									}else{
											addDeletesToResponse = deletedProjectID != null || deletedProjectLinksPageID != null;
									}
								}
							}
						} else {
							// Without explicit URIs, a page of resources comes from a SPARQL
							// query, unless the request asks for a deleted-project page.
							// hasNextPage starts true, and the query decides its final value.
							hasNextPage = true;
							String deletesProject = requestUrl.getFirstValue("delPrjCtxID");
							String deletedProjectLinksPage = requestUrl.getFirstValue("delPrjLinkPage");
							if (CharUtil.isNullOrBlank(deletesProject)) {
								MutableBoolean queryHasNextPage = new MutableBoolean(hasNextPage);
								TimeCounter timer = (TimeCounter) CounterService
										.getInstance().createCounter(
												"ReportingServices",
												TimeCounter.class,
												"Paging Resources", "Get page",
												ICounter.Unit.Time);
								TimeCounter.Run getSparql = timer
										.start();
								try {
									if (!CharUtil.isNullOrBlank(projectURI)) {
										if (pubResourceContext.shouldReturnDataForProject((projectURI))) {
											String sparql = null;
											if (pubResourceContext.isEtlMode()) {
												sparql = getPagedETLResourcesSparqlQuery(
														pubResourceContext, modifiedSince,
														projectURI);
											} else if (useGenericApproach) {
												sparql = getURItoAllResources(
														pubResourceContext,
														requestUrl.getResourceName().toLowerCase(),
														modifiedSince, projectURI, typeURI);
											} else {
												sparql = getPagedResourcesSparqlQuery(
														pubResourceContext, modifiedSince,
														-1, -1, projectURI);
											}
											
											uriValueList = getPagedResources(sparql,
												pubResourceContext, modifiedSince,
												pageSize, pagePos, pageNo, projectURI,
												nextQueryPage, queryHasNextPage);
										} else {
											uriValueList = null;
										}
									} else {
										queryHasNextPage.setValue(false);
									}
								} finally {
									getSparql.stop();
									// The query result for hasNextPage is copied back in finally,
									// so it takes effect even if building or running the query
									// throws.
									hasNextPage = queryHasNextPage.booleanValue();
								}
							} else if (deletedProjectLinksPage != null
									&& deletedProjectLinksPage.length() > 0) {
								// deletedPageNumber stays -1 when the page number is not numeric,
								// so no deleted links are loaded. Only pagePos is touched on that
								// path.
								int deletedPageNumber = -1;
								try {
									deletedPageNumber = Integer
											.parseInt(deletedProjectLinksPage);
								} catch (NumberFormatException e) {
									pagePos = -1;
								}
								if (deletedPageNumber > -1) {
									String[] nextPageUrl = new String[1];
									String[] projectID = new String[1];
									Map<String, Document> feeds = null;
									HashMap<String, IJAFProjectArea> projectIDs = new HashMap<String, IJAFProjectArea>();
									feeds = createFeeds(pubResourceContext,
												request, requestUrl, modifiedSince, pagingEnabled,
												projectID, projectIDs);
									// Deleted links are served only when the requested deleted
									// project is known and has a feed. Any other case publishes
									// nothing for this page.
									if (projectIDs.containsKey(deletedProjectID)
												&& projectIDs
														.get(deletedProjectID) != null
												&& feeds.containsKey(projectIDs.get(deletedProjectID).getUrl())) {
										Document feedSince = feeds.get(projectIDs
														.get(deletedProjectID).getUrl());
										MutableBoolean hasMoreLinkPages = new MutableBoolean(
													false);
										uriValueList = getDeletedLinkFeedItems(pubResourceContext,
															feedSince, deletedPageNumber,
															hasMoreLinkPages);
										if (uriValueList != null) {
											hasNextPage = false;
											// Another deleted-links page follows the same project,
											// with the page number one higher.
											if (hasMoreLinkPages.booleanValue()) {
												nextPageUrl[0] = PublishServiceUtil
														.getNextPageUrlByIDAndLinkPage(
																request, "delPrjCtxID",
																projectID[0],
																false,
																"delPrjLinkPage",
																Integer.toString(deletedPageNumber + 1));
												
											}
											deletedLinksPageResourcesLoaded = true;
											if (nextPageUrl[0] != null) {
												dataSourceElement.setAttribute(
														"href", nextPageUrl[0]);
												dataSourceElement.setAttribute(
														"rel", "next");
												nextPageUrlWasSet = true;
											}
										} else {
											uriValueList = null;
										}
									} else {
										uriValueList = null;
									}
								} else {
									uriValueList = null;
								}
							} else {
								uriValueList = null;
								hasNextPage = false;
							}
							// A next-page link is added only when this project's data should be
							// returned. Once there is a next page, the deletes are held back until
							// the last page.
							if (hasNextPage) {
								if(pubResourceContext.shouldReturnDataForProject(projectURI)){
									String nextPageUrl = PublishServiceUtil.getNextPageUrl(request, pageSize, pagePos + pageSize, projectURI, pubResourceContext.getToken(), nextQueryPage[0], null, scopeDeterminedByInitialRequest);
									PublishService.logger.debug("Next page at: " + nextPageUrl);
									dataSourceElement.setAttribute("href", nextPageUrl);
									dataSourceElement.setAttribute("rel", "next");
									addDeletesToResponse = false;
									nextPageUrlWasSet = true;
								} else {
									addDeletesToResponse = false;
									nextPageUrlWasSet = false;
								}
							} else {
								// In ETL delta mode, deletes go into the response only on the
								// deleted-project pages. Full loads never report deletes.
								if(deletedLinksPageResourcesLoaded) {
									addDeletesToResponse = false;
								} else if(pubResourceContext.isEtlMode()) {
									if(pubResourceContext.isFullLoad()){
										addDeletesToResponse = false;
									}else{
											addDeletesToResponse = deletedProjectID != null || deletedProjectLinksPageID != null;
									}
								}
								
							}
						}
					}
					dataSourceDOM.appendChild(dataSourceElement);
					PubElement dataSourcePubElement = new PubElement(dataSourceElement, dataSourceDOM);
					PubResources pubResources = new PubResources();
					Object transformer = null;
					if (uriValueList != null) {
						
						pubResourceContext.startHarvesting(uriValueList);
						
						PublishService.logger.debug("Describing resources...");
						
						
						TimeCounter timer =  (TimeCounter) CounterService.getInstance()
			            		.createCounter("ReportingServices", TimeCounter.class, "Multi describes", "Describe", ICounter.Unit.Time);
			            TimeCounter.Run getMultiDescribes = timer.start();
						
						try{
						
							pubResourceContext.describe(Arrays.asList(uriValueList));
						
						}finally{
						
							getMultiDescribes.stop();
						
						}
						  
						  // Derived links are gathered for the whole page in one call. A link is
						  // filed under each target inside this server's /resources/ space, keyed
						  // by the last path segment of that target.
						  if(pubResourceContext.isNonEtlMode() && !pubResourceContext.isNoLinksMode()) {
	                      		// Collect derived links for the resources on this page
	                      		StringBuilder resourceUris = new StringBuilder();
	                      		for(int i =0; i < uriValueList.length; i++){
	                      			if(i!=0){
	                      				resourceUris.append(",");
	                      			}
	                      			// A bound artifact is mapped to its underlying artifact ID so
	                      			// harvesting can relate the two. This happens only when more
	                      			// than one describe entry is present.
	                      			if(pubResourceContext.getdescribeInfoMap().size() > 1 && uriValueList[i] != null && !uriValueList[i].contentEquals("")) {
	                      				NodeList nodeList = PublishServiceUtil.xPathQuery(pubResourceContext.load(uriValueList[i]), "/rdf:RDF/rm:Artifact/rm:boundArtifact");
	                      				if(nodeList != null && nodeList.getLength() > 0) {
	                      					String uri = nodeList.item(0).getAttributes().item(0).getNodeValue();
	                      					uri = uri.substring(uri.lastIndexOf("/")+1);
	                      					
	                      					pubResourceContext.coreHarvesting(uri,uriValueList[i]);
	                      				}
	                      			}
	                      			String resourceUri = Config.getInstance().getRDMFrontSideURL() + "/resources/" + uriValueList[i];
	                      			resourceUris.append(resourceUri);
	                      		}
	                      		try {
		              				List<String> allLinkTypes = OSLCLinkType.getAllOSLCLinkTypesValues();
		              				// A failure to fetch derived links is only logged. The page is
		              				// still published without them.
		              				List<ClientLink> derivedLinks = 	((ILinkQueryUtil)ServiceManager.getService(this, ILinkQueryUtil.class)).getDerivedLinks(resourceUris.toString(), context.getRestParams(), true, allLinkTypes);
		              				if(derivedLinks != null) {
		              					for(ClientLink clientLink : derivedLinks) {
		              						List<String> targetURLs = clientLink.getTargetURLs();
		              						for(String targetUrl :targetURLs) {
		              							if(targetUrl.startsWith(Config.getInstance().getRDMFrontSideURL() + "/resources/")){
		              								String resourceId = targetUrl.substring(targetUrl.lastIndexOf('/') +1);
		                      						List<ClientLink> storedClientLinks = pubResourceContext.getDerivedLinksMap().get(resourceId);
		                      						if(storedClientLinks == null) {
		                      							LinkedList<ClientLink> clientLinksToAdd = new LinkedList<ClientLink>();
		                      							clientLinksToAdd.add(clientLink);
		                      							pubResourceContext.getDerivedLinksMap().put(resourceId, clientLinksToAdd);
		                      						} else {
		                      							storedClientLinks.add(clientLink);
		                      						}
		              							}
		              						}
		              						
		              					}
		              				}
		              			} catch (Exception e) {
		              				PublishService.logger.warn(e.getMessage(), e);
		              			}
	                      }
						// Each resource is transformed on its own. A failure marks errorsPresent
						// and skips that artifact without stopping the page.
						for (String resourceId : uriValueList) {
							try {
								Document document = PublishServiceUtil.loadDOMInputStream(null);
								Element resourcesElement = document.createElement("resources");
								document.appendChild(resourcesElement);
								
								if (requestPathLowerCase.contains("/publish/reviews")) {
									Document resultDocument = getReview(pubResourceContext, resourceId);
									if (resultDocument != null) {
										PublishServiceUtil.appendNode(resourcesElement, resultDocument);
									}
								} else if (requestPathLowerCase.contains("/publish/revisions")) {
									Document resultDocument = getResourceRevisions(pubResourceContext, resourceId);
									if (resultDocument != null) {
										PublishServiceUtil.appendNode(resourcesElement, resultDocument);
									}
								}
	
								else {
									PublishService.logger.trace(String.format("Getting resource %s", resourceId));
									Document resultDocument = null;
									timer =  (TimeCounter) CounterService.getInstance()
						            		.createCounter("ReportingServices", TimeCounter.class, "Get resource", "TOTAL", ICounter.Unit.Time);
						            TimeCounter.Run getResource = timer.start();
						            try{
	
										resultDocument = getResource(pubResourceContext,
												resourceId,  !requestPathLowerCase.contains("/publish/resources") && !requestPathLowerCase.contains("/publish/collections"), null,
												false, primaryArtifact);
						            }catch(Exception ex){
						            	PubResourceContext.DescribeInfo dinfo = pubResourceContext.getDescribeInfo(resourceId);
						            	PublishFilter.logFilteredResource(dinfo,ex);
						            }finally{
						            	getResource.stop();
						            }
									if (resultDocument == null) {
										continue;
									} else {
										PublishService.logger.trace(String.format("Resource %s not null", resourceId));
									}
									if (requestPathLowerCase.contains("/publish/screenflows")) {
										PubElement uiSketches = new PubElement("uiSketches");
										Document diagramContent = PublishServiceUtil.getContentFromDocSrc(resultDocument, "");
										NodeList nodeList = PublishServiceUtil.xPathQuery(diagramContent,
												"/*[local-name()='Document']/*[local-name()='Diagram']/*[local-name()='Activities']/*[local-name()='contents']/*[local-name()='UIActivity']");
										ReportingConfiguration configuration = pubResourceContext.getContextConfiguration();
										for(int i=0; i<nodeList.getLength(); i++) {
										
											Document uiSketchDocument = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() +
													"/publish/uiSketches?resourceURI=" +PublishServiceUtil.getNodeAttributeValue(nodeList.item(i), "path"), configuration);
											if (uiSketchDocument != null) {
												PubElement uiSketch = uiSketches.addPubElement("sketch", null);
												uiSketch.addAttribute("id", PublishServiceUtil.getNodeAttributeValue(nodeList.item(i), "path"));
												uiSketch.addAttribute("description", PublishServiceUtil.getNodeValue(uiSketchDocument, 
														"/*[local-name()='dataSource']/*[local-name()='artifact']/*[local-name()='description']/text()"));
												NodeList nodeList2 = PublishServiceUtil.xPathQuery(uiSketchDocument, "//ds:aggregatedContent");
												for(int j=0; j<nodeList2.getLength(); j++) {
													PublishServiceUtil.appendNode(uiSketch.getElement(), nodeList2.item(j));
												}
											}
										}
										PublishServiceUtil.appendNode(resultDocument.getFirstChild(), uiSketches.getDocument());
									} else if (requestPathLowerCase.contains("/publish/storyboards")) {
										PubElement uiSketches = new PubElement("uiSketches");
										Document storyContentDocument = PublishServiceUtil.getContentFromDocSrc(resultDocument, "");
										NodeList nodeList = PublishServiceUtil.xPathQuery(storyContentDocument, "/*[local-name()='Document']/*[local-name()='frame']");
										if (nodeList != null) {
											int frames = nodeList.getLength();
											PubElement storyFrames = new PubElement("numberOfFrames");
											storyFrames.setText(frames + "");
											for(int i=0; i<nodeList.getLength(); i++) {
												Node frameNode = nodeList.item(i);
												String masterAttribute = PublishServiceUtil.getNodeAttributeValue(frameNode, "master");
												if (!"".equals(masterAttribute)) {
														// A master reference with no document ID before '#'
														// points to another frame in the same storyboard.
														// The chain of masters is followed until it reaches
														// a frame with a sketch ID or a standalone base
														// frame.
														String id = masterAttribute.replaceFirst("#.*", "");
														List<Node> baseFrames = new LinkedList<Node>();
														boolean isBaseStandalone = false;
														// If no frame matches masterFrameKey and id stays
														// empty, nothing breaks out of this loop.
														while ("".equals(id)) {
															String masterFrameKey = masterAttribute.substring(masterAttribute.indexOf('#') +1);
															for (int j=0;j<nodeList.getLength();j++) {
																Node n = nodeList.item(j);
																String k = PublishServiceUtil.getNodeAttributeValue(n, "key");
																if (masterFrameKey.equals(k)) {
																	baseFrames.add(n);
																	String m = PublishServiceUtil.getNodeAttributeValue(n, "master");
																	if ("".equals(m)) {
																		isBaseStandalone = true;
																	} else {
																		id = m.replaceFirst("#.*", "");
																		if("".equals(id)) {
																			masterAttribute = m;
																		}
																	}
																	break;
																}
															}
															if(isBaseStandalone) {
																break;
															}
														}
														if (!id.equals("")) {
															ReportingConfiguration configuration = pubResourceContext.getContextConfiguration();
															Document uiSketchDocument = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() +
																	"/publish/uiSketches?resourceURI=" + id, configuration);
															if (uiSketchDocument != null) {
																PubElement uiSketch = uiSketches.addPubElement("sketch", null);
																uiSketch.addAttribute("id", id);
																uiSketch.addAttribute("framekey", PublishServiceUtil.getNodeAttributeValue(frameNode, "key"));
																updateDocumentWithFramePrimary(frameNode, uiSketchDocument);
																// The frame's own primary content goes in first.
																// Then each base frame in the chain adds its primary
																// content and changes. The frame's own changes are
																// applied last, so they override the bases.
																for (Node baseFrame  : baseFrames) {
																	updateDocumentWithFramePrimary(baseFrame, uiSketchDocument);																
																	updateDocumentWithFrameChanges(baseFrame, uiSketchDocument);
																}
																updateDocumentWithFrameChanges(frameNode, uiSketchDocument);
																NodeList nodeList2 = PublishServiceUtil.xPathQuery(uiSketchDocument, "//ds:aggregatedContent");
																for(int j=0; j<nodeList2.getLength(); j++) {
																	PublishServiceUtil.appendNode(uiSketch.getElement(), nodeList2.item(j));
																}
															}
														} else if(isBaseStandalone){
															for (Node baseFrame  : baseFrames) {
																updateFrameWithBaseFramePrimary(baseFrame, frameNode);
															}
														}
													} else {
														expandReusedParts(new HashSet<Node>(), pubResourceContext, frameNode);
													}
	
											}
											PublishServiceUtil.appendNode(resultDocument.getFirstChild(), uiSketches.getDocument());
											PublishServiceUtil.appendNode(resultDocument.getFirstChild(), storyFrames.getDocument());
										}
									}
									
									PublishServiceUtil.appendNode(resourcesElement, resultDocument);
								}
	
								// Do the transformation
								boolean resource = true;
								
								timer =  (TimeCounter) CounterService.getInstance()
					            		.createCounter("ReportingServices", TimeCounter.class, "Transformation", "TOTAL", ICounter.Unit.Time);
					            TimeCounter.Run getTransformation = timer.start();
					            try{
	
								if (requestPathLowerCase.matches(".*/publish/resources")) {
									transformer = pubResources;
								} else {
									try {
										// Apart from /resources, the transformer class is found by
										// name from the type's plural, with the first letter
										// upper-cased, as Pub<Plural>. An unknown type answers
										// 400, but the loop goes on.
										PubType pubType = PubType.retrieveType(className);
										String transformerClass = "com.ibm.rdm.fronting.server.rrs.publish.internal.Pub" + pubType.plural.substring(0, 1).toUpperCase() + pubType.plural.substring(1);
										transformer = PubTransformerClassLoader.getTransformer(transformerClass);
										resource = false;
									} catch (IllegalArgumentException iae) {
										PublishService.logger.error(iae.getMessage(), iae);
										badRequest(request, response, iae.getMessage());
									}
								}
	
								((PubResourceBase) transformer).transform(document, pubResourceContext, dataSourcePubElement, resource);
	
								artifactsCount++;
								
					            }finally{
					            	getTransformation.stop();
					            }
							} catch (Exception e) {
								PublishService.logger.error(String.format("Artifact %s failed to load", resourceId));
								PublishService.logger.error(ExceptionUtils.getStackTrace(e));
								errorsPresent = true;
							}
						}
						PublishService.logger.debug("Sorting loaded resources");
	
						// Sorting uses the transformer from the last resource that was processed.
						// Nothing is sorted when no resource reached that step.
						if (transformer != null) {
							((PubResourceBase) transformer).doSort(dataSourcePubElement);
						}
					}
	
					dataSourceElement.setAttributeNS("http://www.ibm.com/xmlns/rrm/1.0/","rrm:totalCount", artifactsCount + "");
					// Add version
					decorateVersion(dataSourceElement);
	
					PublishService.logger.debug("Should add deletes? " + addDeletesToResponse);
					// Delete feeds are added only on the last page of an ETL delta run. When there
					// are deleted links, the next link goes to deleted-links page 0 of this
					// project. Otherwise it moves on to the next project.
					if (pubResourceContext.isEtlMode() && addDeletesToResponse && !pubResourceContext.isFullLoad()) {
	
						TimeCounter timer =  (TimeCounter) CounterService.getInstance()
			            		.createCounter("ReportingServices", TimeCounter.class, "Get deleted resources", "Deleted", ICounter.Unit.Time);
			            TimeCounter.Run getDeleted = timer.start();
			            try{
			            	
			            	// With no resources on the page, the namespaces the delete entries use
			            	// have to be declared on the root element here.
			            	if(uriValueList == null) {
			            		dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.RRM.getTagName(), PubResourceBase.PubResourceXmlNs.RRM.getNamespaceUri());
			            		dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.ATTRIBUTE.getTagName(), PubResourceBase.PubResourceXmlNs.ATTRIBUTE.getNamespaceUri());
			            		dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.History.getTagName(), PubResourceBase.PubResourceXmlNs.History.getNamespaceUri());
			            		dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.RDF.getTagName(), PubResourceBase.PubResourceXmlNs.RDF.getNamespaceUri());
			            		dataSourcePubElement.addAttributeNS(PubResourceBase.PubResourceXmlNs.H.getTagName(), PubResourceBase.PubResourceXmlNs.H.getNamespaceUri());
			            	}
			            	
			    			String[] nextPageUrl = new String[1];
							String[] projectID = new String[1];
							Map<String, Document> feeds = null;
				
							feeds = createFeeds(pubResourceContext, request, requestUrl, modifiedSince, pagingEnabled, projectID);
				
							PublishService.logger.debug("Processing deleted feeds");
							MutableBoolean hasDeletedLinks = new MutableBoolean(false);
							dataSourceDOM = addFeedsItems(pubResourceContext, feeds, dataSourcePubElement, hasDeletedLinks).getDocument();
							String deletedProjectLinksPage = requestUrl.getFirstValue("delPrjLinkPage");
							if (hasDeletedLinks.booleanValue() && (deletedProjectID == null || !deletedProjectID.equals(projectID[0]) || deletedProjectLinksPage == null)) {
								nextPageUrl[0] = PublishServiceUtil.getNextPageUrlByIDAndLinkPage(request, "delPrjCtxID", projectID[0], false, "delPrjLinkPage", Integer.toString(0));
							} else if (nextPageUrl[0] == null && moreProjects) {
								String[] remove = {"delPrjCtxID","delPrjLinkPage"};
								nextPageUrl[0] = PublishServiceUtil.getNextPageUrl(request, pageSize, 0, getNextProjectId(ids, projectURI), null, null, remove, scopeDeterminedByInitialRequest);
								PublishService.logger.debug("Next page at: " + nextPageUrl);
							}
							if (nextPageUrl[0] != null) {
								dataSourceElement.setAttribute("href", nextPageUrl[0]);
								dataSourceElement.setAttribute("rel", "next");
								nextPageUrlWasSet=true;
							}
			            }finally{
			            	getDeleted.stop();
			            }
					}else if(!nextPageUrlWasSet && !hasNextPage && !pubResourceContext.isFullLoad() && !addDeletesToResponse && !deletedLinksPageResourcesLoaded && !CharUtil.isNullOrBlank(projectURI)){
						if(pubResourceContext.shouldReturnDataForProject(projectURI)){
							String deletesPage = PublishServiceUtil.getNextPageUrlByIDAndLinkPage(request, "delPrjCtxID", projectURI, false, null, null);
							dataSourceElement.setAttribute("href", deletesPage);
							dataSourceElement.setAttribute("rel", "next");
							nextPageUrlWasSet=true;	
						} else {
							nextPageUrlWasSet = false;
						}
	
					}else if(!nextPageUrlWasSet && moreProjects){
						
						String nextProjectId = getNextProjectId(ids, projectURI);
						if(!CharUtil.isNullOrBlank(nextProjectId)) {
							String[] remove = {"delPrjCtxID","delPrjLinkPage"};
							String nextPageUrl = PublishServiceUtil.getNextPageUrl(request, pageSize, 0, nextProjectId, null, null, remove, scopeDeterminedByInitialRequest);
							PublishService.logger.debug("Next page at: " + nextPageUrl);
							dataSourceElement.setAttribute("href", nextPageUrl);
							dataSourceElement.setAttribute("rel", "next");
							nextPageUrlWasSet=true;	
						}
						
						
					}
	
					// The request fails only when every artifact failed. Partial failures still
					// return the ones that loaded.
					if(errorsPresent && artifactsCount == 0) {
						throw new RRSException(RRSNLS.getNLS(PublishMessages.class).NoArtifactsReturnedBecauseOfErrors);
					}
					
					PublishServiceUtil.setResponse(response, dataSourceDOM);
				}
			}
	
			if (requestFields.compareTo("") != 0) {
				if (response.getStatusLine().getStatusCode() == 200) {
					PublishServiceUtil.setResponse(response, getXPathQuery(pubResourceContext, requestFields));
				}
			}
	
		}finally{
			// Runs on every exit path, including the early returns and exceptions above.
			PublishService.shouldUseMultiRequests();
			
		}

		
		
		
		PublishService.logger.debug("Ouput generated in " + (System.currentTimeMillis() - start) + " ms");
	}

	
	

}
