/*
 * Serves the HTTP endpoints of a project migration service that imports an uploaded baseline
 * archive into a target project. GET requests return the status resources, the guids map or the
 * list of migrated projects, and any other path is copied through from storage. POST needs the
 * repository administrator role and is refused while any status resource reports a migration in
 * progress. A "baselinearchive" POST extracts the uploaded zip into a temp folder and returns a
 * JSON summary wrapped in textarea markup. The folder path it returns as baselineLoc must come
 * back in a later JSON POST, which runs checks, writes mappings and a status resource, starts an
 * asynchronous command and answers 202 with that status resource as Location.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.discovery.SAXJfsProjectAreaResourceHandler;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.process.Operation;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatahandlers.ReqProBaselineDataProvider;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.Project;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjectStructure;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjectStructureInfo;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.TransformerFactoryUtil;
import com.ibm.rdm.fronting.server.common.util.XMLDocumentBuilderUtil;
import com.ibm.rdm.fronting.server.core.changeevents.ChangeEventsUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.IMemberService;
import com.ibm.rdm.fronting.server.services.process.internal.Member;
import com.ibm.rdm.fronting.server.services.process.internal.OperationRules;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.reqpro.migration.internal.MigrationIsInProgressException;
import com.ibm.rdm.fronting.server.services.reqpro.migration.internal.ReqProArchiveUploadHandler;
import com.ibm.rdm.fronting.server.services.reqpro.migration.internal.ReqProMigrationBaselineOptions;
import com.ibm.rdm.fronting.server.services.reqpro.migration.internal.ZipArchiveProcessor;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import com.ibm.rdm.fronting.server.util.ServiceDocumentUtil;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds no instance fields, so each request works only through its execution context, the static
 * constants and the configuration singleton.
 */
public class ReqProMigrationServiceInternal extends InternalDomainServiceBase {

	

	private static Log logger = LogFactory.getLog(ReqProMigrationServiceInternal.class);
	
	/**
	 * Reason phrase paired with status 202 in setAcceptedStatusLineOnResponse.
	 */
	private static final String ACCEPTED_TEXT = "Accepted";
	
	/**
	 * SPARQL that selects every migration status resource whose owning project carries a
	 * reqProProjGuid, with its project names, migrating user, status, status message and error
	 * log. All triple patterns must match, so a status resource missing any one of these
	 * properties is left out of the results. getAllStatusResources sends this text through the
	 * HTTP client, and isMigrationInProgress runs it through QueryServiceUtil.
	 */
	private static final String queryString = "PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n" +
			"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
			"PREFIX " + XmlNamespaces.Jfs.getPrefix() + ": <" + XmlNamespaces.Jfs.getURL() + ">\n" + 
			"SELECT ?resource ?projName ?reqProProjName ?migratedBy ?currentStatus ?currentStatusMsg ?migrationErrorLog\n" +
			"WHERE {\n" +
			"?rrcProject rm:" + "reqProProjGuid" +" ?reqproGuid." +
			"?resource rdf:type rm:ReqproMigrationStatus.\n" + 
			"?resource jfs:resourceContext ?rrcProject .\n" +
			"?resource rm:projName ?projName;\n" +
			"rm:reqProProjName ?reqProProjName;\n" +
			"rm:migratedBy  ?migratedBy;\n" +
			"rm:currentStatus  ?currentStatus;\n" +
			"rm:currentStatusMsg  ?currentStatusMsg;\n" + 
			"rm:migrationErrorLog  ?migrationErrorLog\n" + 
			"}";
	
	/**
	 * Must equal the ?currentStatus variable in queryString; if the two differ, getBindingByName
	 * finds nothing for that name.
	 */
	private static final String statusBindingName = "currentStatus";
	
	/**
	 * Must equal the ?reqProProjName variable in queryString, which isMigrationInProgress reads to
	 * name the busy project.
	 */
	private static final String reqProProjName = "reqProProjName";

	/**
	 * Returns the same service for every request URI; the argument is not read.
	 */
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {	
		return RRCConstants.Service.ReqProMigration;
	}

	/**
	 * Skips the license check the base class would run; the operation permission is checked later
	 * in checkUserCanPeformReqProMigration during POST.
	 */
	@Override
	public boolean requiresLicenseCheck() {
		return false;
	}
	
	
	/**
	 * Picks a handler from the last path segment of the request URI. "status" (any letter case)
	 * returns all status resources, "guidsmap" and "migratedprojects" (exact case) go to their own
	 * handlers, and any other segment is fetched from storage and copied to the response as XML.
	 */
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		
		// getGuidsMap is chosen by index 0 and getAllMigratedProjects by index 1, so the order of
		// these entries matters.
		final String[] specialCaseURI = {"guidsmap", "migratedprojects"};
		
		
		
		HttpRequest incomingFrontServerRequest = context.getRequest();
		HttpResponse outgoingFrontServerResponse = context.getResponse();
		
		// getLastPathSegment drops any query string first, so ".../status?size=20" yields
		// "status".
		String actionId = getLastPathSegment(incomingFrontServerRequest.getRequestLine().getUri());
		
		// statusUrl and requestURI share the same prefix, so the comparison below is true exactly
		// when actionId equals "status" ignoring case, for example "Status" or "STATUS".
		String statusUrl= Config.getInstance().getRDMFrontSideURL()
					+ "/"
					+ RRCConstants.Service.ReqProMigration.getName()
					+ "/"
					+ "status";
		 String requestURI = Config.getInstance().getRDMFrontSideURL()
			+ "/"
			+ RRCConstants.Service.ReqProMigration.getName()
			+ "/"
			+ actionId;

		
				
		if (statusUrl.equalsIgnoreCase(requestURI)) {
			logger.debug("Request is to get all the status resources of ReqPro migration");
			
			getAllStatusResources(context);
			
			logger.debug("Done getting the status resources");
			
		} else if (actionId.equals(specialCaseURI[0])) {
			
			logger.debug("Request is to get the reqpro guids map");
			
			getGuidsMap(context);
			
			return;
			
		} else if (actionId.equals(specialCaseURI[1])) {
			
			logger.debug("Request is to get the list of migrated projects");
			
			getAllMigratedProjects(context);
			
			return;
			
		} else {
		
		// getStorageLocation, from the base class, turns the rebuilt front-side URI into the
		// storage address fetched next.
		String location = getStorageLocation(context, requestURI);
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.getResource(location, incomingFrontServerRequest);
		
		try {
		// Only 200 and 304 are accepted; any other code throws UnexpectedResponseException, and
		// the finally block below still releases the storage reply.
		if (200 != jfsResponse.getStatusLine().getStatusCode() &&
				304 != jfsResponse.getStatusLine().getStatusCode()) {
			throw new UnexpectedResponseException(jfsResponse);
		}
		// A reply with no entity, which a 304 may be, leaves the outgoing entity unset.
		if(jfsResponse.getEntity() != null){
			InputStream content = jfsResponse.getEntity().getContent();
			setResponseEntity(outgoingFrontServerResponse, content);
		}
		
		// Headers are copied first so that the forced XML Content-Type replaces whatever type the
		// storage reply carried; the status line is copied last.
		HttpClientUtil.setResponseHeaders(outgoingFrontServerResponse, jfsResponse, requestURI);
		
		outgoingFrontServerResponse.setHeader("Content-Type", HttpContentTypes.ApplicationXml.getMimeType());
		
		outgoingFrontServerResponse.setStatusLine(jfsResponse.getStatusLine());
		} finally {
			// Consuming the entity frees the underlying connection; any exception here, including
			// one from a reply with no entity, is only logged as a warning.
			if( jfsResponse != null){
				try {
					jfsResponse.getEntity().consumeContent();
				} catch (Exception e) {
					logger.warn("Exception occurred while finalizing response", e);
				}
			}
		}
		
		}
		
	}
	

	/**
	 * Enabled when the Config flag is set; otherwise a fronting property decides, compared after
	 * trim and ignoring case. For example " TRUE " enables it, while "yes", an absent property or
	 * absent fronting properties leave it disabled. isValidIntegratedRRCProject reads this to
	 * decide whether a source project that already has a sync connection may be migrated.
	 */
	private boolean isMigratingIntoExistingProjectEnabled() {
		boolean isMigratingIntoExistingProjEnabled = false;
		
		
		if (Config.getInstance().getRDMReqProMigrationIntoExistingProjEnabled() ) {
			
			isMigratingIntoExistingProjEnabled = true;
			
		} else {
		
			Properties frontingProperties = Config.getInstance().getFrontingProperties();
			
			if (frontingProperties!=null) {
				
				String migratingIntoExistingProjEnabled = frontingProperties.getProperty("com.ibm.rdm.fronting.server.reqpromigration.into.integratedrrcproj.enabled");
				
				if (migratingIntoExistingProjEnabled!=null && migratingIntoExistingProjEnabled.trim().equalsIgnoreCase("true")) {
					isMigratingIntoExistingProjEnabled = true;
				}
				
			} 
			
		}
		
		return isMigratingIntoExistingProjEnabled;
		
	}
	
	/**
	 * Same two-step lookup as isMigratingIntoExistingProjectEnabled but for the ignore-doc-types
	 * switch: the Config flag wins, otherwise its own fronting property must read "true" after
	 * trim, ignoring case.
	 */
	public static boolean isIgnoreDocTypesEnabled() {
		boolean isIgnoreDocTypesEnabled = false;
		
		
		if (Config.getInstance().getRDMReqProMigrationIgnoreDocTypesEnabled() ) {
			
			isIgnoreDocTypesEnabled = true;
			
		} else {
		
			Properties frontingProperties = Config.getInstance().getFrontingProperties();
			
			if (frontingProperties!=null) {
				
				String ignoreDocTypesEnabled = frontingProperties.getProperty("com.ibm.rdm.fronting.server.reqpromigration.ignoredoctypes.enabled");
				
				if (ignoreDocTypesEnabled!=null && ignoreDocTypesEnabled.trim().equalsIgnoreCase("true")) {
					isIgnoreDocTypesEnabled = true;
				}
				
			} 
			
		}
		
		return isIgnoreDocTypesEnabled;
		
	}

	
	/**
	 * Runs queryString with a pre-authorized POST context and throws
	 * MigrationIsInProgressException, naming the source project, for the first result whose status
	 * is InProgress. Query syntax and IO errors are only logged, so in those cases no exception is
	 * thrown and doPostInternal goes on with the request.
	 */
	private void isMigrationInProgress() throws MigrationIsInProgressException {
		
		IInternalHttpServiceExecutionContext preAuthContext = MigrationTasksUtil.getPreAuthContext(HttpConstants.HttpMethod.POST, Config.getInstance().getJFSQueryUrl(), null);
		
		try {
			
			QueryResults allStatusResources  = QueryServiceUtil.querySparql(queryString, preAuthContext, true);
			
			List<Result> results = allStatusResources.getResults();
			
			for (Iterator iterator = results.iterator(); iterator.hasNext();) {
				Result result = (Result) iterator.next();
				Binding bindingByName = result.getBindingByName(statusBindingName);
				Binding bindingByName1 = result.getBindingByName(statusBindingName);
				// The status literal must match MigrationStatus.InProgress.getName() exactly, case
				// included.
				if (bindingByName != null & bindingByName.getLiteral().getContent().equals(MigrationTasksUtil.MigrationStatus.InProgress.getName())) {
					Binding bindingByName2 = result.getBindingByName(reqProProjName);
					String reqproProjectName = bindingByName2.getLiteral().getContent();
					throw new MigrationIsInProgressException(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_33,reqproProjectName));
				}
			}
			
		} catch (InvalidQuerySyntax e) {
			
			logger.error("Exception while checking migration progress", e);
			
		} catch (IOException e1) {
			
			logger.error("Exception while checking migration progress", e1);
			
		}
		
	}


	/**
	 * First removes archived projects from the migrated-projects list and waits for the index to
	 * settle, so the query sees the current state; failures in that step are logged and do not
	 * stop the query. Then runs queryString against the query URL, follows every next-page link
	 * and writes the combined XML to the response.
	 */
	private void getAllStatusResources(IInternalHttpServiceExecutionContext context) throws IOException {
		
		try {
			
			//remove all the archived projects from migrated projects list
			removeArchivedProjectsFromMigratedprojects();
			
			waitForIndexing(context);
			
		} catch (Exception e1) {
			logger.error("Exception while getting status resources",e1);
		}
		
		// A positive size is appended as given, zero or negative becomes 512, and an absent or
		// empty value leaves the URL unchanged. For example size=25 adds "&size=25" and size=-3
		// adds "&size=512". A non-numeric value throws NumberFormatException out of this method,
		// because the parse sits outside the try block.
		String size = RequestUtils.getFirstParameterValue(context.getRequest(), "size");
		
		String jfsQueryUrl = Config.getInstance().getJFSQueryUrl();
		
		if(size != null && size.length() > 0) {
			int parseInt = Integer.parseInt(size);
			if(parseInt > 0) {
				jfsQueryUrl += SIZE_PARAM + size;
			}else {
				jfsQueryUrl += SIZE_PARAM + 512;
			}
		}
			
		HttpResponse queryResponse = null;
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse response = context.getResponse();
		// Collects the first page; autoPage then splices later pages into it. contentType stays
		// "xml" when the query reply has no Content-Type header.
		StringBuffer queryResults = new StringBuffer();
		String contentType = "xml";
		try {
			queryResponse = httpClient.query(jfsQueryUrl, queryString, context.getRequest());
			// No reply at all is answered with status 500 and a message built from the same text
			// as the exception case below, with an empty argument.
			if (queryResponse == null) {
				response.setStatusCode(500);
				String message = NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_2, "");
				BasicHttpEntity outEntity = new BasicHttpEntity();
				response.setEntity(outEntity);
				outEntity.setContent(new ByteArrayInputStream(message.getBytes("UTF-8")));
			} else {
				response.setStatusCode(queryResponse.getStatusLine().getStatusCode());
				InputStream input = queryResponse.getEntity().getContent();
				String inputStreamToString = StreamUtil.inputStreamToString(input);
				queryResults.append(inputStreamToString);
				Header firstHeader = queryResponse.getFirstHeader("Content-Type");
				if (firstHeader != null) {
					contentType = firstHeader.getValue();
				}
				// Passes both the buffer and the first page text, since autoPage reads the
				// next-page link from the page text and splices into the buffer.
				autoPage(context, queryResults, inputStreamToString);
			}
		} catch (Exception e) {
			response.setStatusCode(500);
			String message =  NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_2, e.getLocalizedMessage());
			logger.error(message, e);
			BasicHttpEntity outEntity = new BasicHttpEntity();
			response.setEntity(outEntity);
			outEntity.setContent(new ByteArrayInputStream(message.getBytes("UTF-8")));
		} finally {
			if (queryResponse != null)
				try {
					// Releases the query reply whether or not paging succeeded.
					queryResponse.getEntity().consumeContent(); 
				} catch (Exception e) {
					logger.warn("Exception occurred while finalizing response", e);
				}
		}
		// Runs after every branch above and sets the response entity to the collected text with
		// the type captured from the query reply.
		StringEntity outEntity = new StringEntity(queryResults.toString());
		outEntity.setContentType(contentType);
		response.setEntity(outEntity);	
			
	}
	
	/**
	 * Same flow as getAllStatusResources, but with its own query listing each project that carries
	 * a reqProProjGuid together with that guid and the source project name. It neither prunes
	 * archived projects nor waits for indexing.
	 */
	private void getAllMigratedProjects(IInternalHttpServiceExecutionContext context) throws IOException {
		
		String size = RequestUtils.getFirstParameterValue(context.getRequest(), "size");
		
		// This local query replaces the static queryString inside this method only.
		String queryString = "PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n" + 
				"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" + 
				"SELECT ?rrcProject ?reqproGuid ?reqproProjName\n" + 
				"WHERE {\n" + 
				"?rrcProject rm:reqProProjGuid ?reqproGuid.\n" +
				"?rrcProject rm:reqProProjName ?reqproProjName\n" +
				"}";
	
					
		HttpResponse queryResponse = null;
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse response = context.getResponse();
		StringBuffer queryResults = new StringBuffer();
		String contentType = "xml";
		try {
			
			String jfsQueryUrl = Config.getInstance().getJFSQueryUrl();
			
			// Same size rule as getAllStatusResources, but here the parse is inside the try block,
			// so a non-numeric size ends in status 500 with the exception message.
			if(size != null && size.length() > 0) {
				int parseInt = Integer.parseInt(size);
				if(parseInt > 0) {
					jfsQueryUrl += SIZE_PARAM + size;
				}else {
					jfsQueryUrl += SIZE_PARAM + 512;
				}
			}
			
			queryResponse = httpClient.query(jfsQueryUrl, queryString, context.getRequest());
			
			
			if (queryResponse == null) {
				response.setStatusCode(500);
				String message = NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_2, "");
				BasicHttpEntity outEntity = new BasicHttpEntity();
				response.setEntity(outEntity);
				outEntity.setContent(new ByteArrayInputStream(message.getBytes("UTF-8")));
			} else {
				
				response.setStatusCode(queryResponse.getStatusLine().getStatusCode());
				InputStream input = queryResponse.getEntity().getContent();
				String inputStreamToString = StreamUtil.inputStreamToString(input);
				queryResults.append(inputStreamToString);
				Header firstHeader = queryResponse.getFirstHeader("Content-Type");
				if (firstHeader != null) {
					contentType = firstHeader.getValue();
				}
				autoPage(context, queryResults, inputStreamToString);
			}
			
		} catch (Exception e) {
			response.setStatusCode(500);
			String message =  NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_2, e.getLocalizedMessage());
			logger.error(message, e);
			BasicHttpEntity outEntity = new BasicHttpEntity();
			response.setEntity(outEntity);
			outEntity.setContent(new ByteArrayInputStream(message.getBytes("UTF-8")));
		} finally {
			if (queryResponse != null)
				try {
					queryResponse.getEntity().consumeContent(); 
				} catch (Exception e) {
					logger.warn("Exception occurred while finalizing response", e);
				}
		}
		StringEntity outEntity = new StringEntity(queryResults.toString());
		outEntity.setContentType(contentType);
		response.setEntity(outEntity);	
			
	}

	/**
	 * Starts with "&", so the query URL it is appended to is taken to carry a query string
	 * already.
	 */
	private static final String SIZE_PARAM = "&size=";
	/**
	 * Closing tag of one feed entry; autoPage uses it to find where one page's entries end and
	 * where to insert the next page's entries.
	 */
	private static final String ENTRYEND = "</entry>";
	
	/**
	 * Recursive paging over query results. It reads the next-page link from the latest page and
	 * fetches it, then copies everything from that page's first "<entry>" to the end of its last
	 * "</entry>". That block is inserted right after the last "</entry>" already in the buffer,
	 * and the method recurses on the new page. Example: buffer "<feed><entry>A</entry></feed>"
	 * plus a page "<feed><entry>B</entry></feed>" gives
	 * "<feed><entry>A</entry><entry>B</entry></feed>". It stops when a page has no next link or
	 * the client returns no reply, and uses one stack frame per page.
	 */
	private static void autoPage(IInternalHttpServiceExecutionContext context, StringBuffer queryResults, String queryResp) throws Exception {
		if (queryResults == null) {
			return;
		}
		QueryResultsParser qp = new QueryResultsParser(new ByteArrayInputStream(queryResp.getBytes("UTF-8")));
		String nextPageUrl = qp.getQueryResults().getNextPageUrl();
		if (nextPageUrl == null) {
			return;
		}
		// Only the query part of the next link is kept and appended to the configured base query
		// URL. For example a link ending in "?page=2" becomes that base URL followed by "?page=2".
		// A link without "?" is used as it is.
		int index = nextPageUrl.indexOf("?");
		if(index != -1) {
			nextPageUrl = Config.getInstance().getJFSBaseQueryUrl() + nextPageUrl.substring(index);
		}
		HttpResponse queryResponse = null;
		try {
			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
			queryResponse = httpClient.getResource(nextPageUrl, context.getRequest());
			if (queryResponse != null) {
				InputStream input = queryResponse.getEntity().getContent();
				String inputStreamToString = StreamUtil.inputStreamToString(input);
				int beginEntry = inputStreamToString.indexOf("<entry>");
				int endEntry = inputStreamToString.lastIndexOf(ENTRYEND);
				int indexToInsert = queryResults.lastIndexOf(ENTRYEND);
				indexToInsert += ENTRYEND.length();
				queryResults.insert(indexToInsert, inputStreamToString.substring(beginEntry, endEntry + ENTRYEND.length()));
				autoPage(context, queryResults, inputStreamToString);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Each page reply is released after its recursive call returns, so the replies of
			// deeper pages are released first.
			if (queryResponse != null) try {queryResponse.getEntity().consumeContent(); } catch (Exception e) {logger.warn("Exception occurred while finalizing response", e); }
		}
	}
	
	/**
	 * Reads the project URL from the request's resource context and fetches it; a non-200 reply
	 * copies its status and body into the response. Then, with a reqproGuid parameter, answers
	 * only that guid's entry; without one, streams the whole guids-map document from storage.
	 */
	private void getGuidsMap(IInternalHttpServiceExecutionContext context) throws Exception{
		String projUrl = RequestUtils.getResourceContext(context.getRequest());
		String reqproGuidParam = RequestUtils.getFirstParameterValue(context.getRequest(), "reqproGuid");
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse internalResponse = httpClient.getResource(projUrl, context.getRequest());
		
		try {
			if (internalResponse.getStatusLine().getStatusCode() != 200) {
				logger.error("Couldn't do the GET on project resource and returned the code: " + internalResponse.getStatusLine().getStatusCode());
				context.getResponse().setStatusCode(internalResponse.getStatusLine().getStatusCode());
				BasicHttpEntity outEntity = new BasicHttpEntity();
				context.getResponse().setEntity(outEntity);
				outEntity.setContent(internalResponse.getEntity().getContent());
			}
		} finally {
		try {
			internalResponse.getEntity().consumeContent();
		} catch (Exception e) {
			logger.warn("Exception occurred while finalizing response", e);
		}
		}

		try {
			// An empty reqproGuid parameter counts as absent, so the whole map is returned.
			if (reqproGuidParam!=null && reqproGuidParam.length()>0) {
				logger.debug("User requested the guid map for a specific reqpro guid");
				
				doGetRRCUrlForReqproGuid(context, reqproGuidParam);
				
				return;
			}

			
			// The storage address is derived from the project URL by getGuidsMapStorage, so it
			// works only for projects whose map was stored under that name.
			internalResponse = httpClient.getResource(getGuidsMapStorage(context, projUrl), context.getRequest());

			if (internalResponse.getStatusLine().getStatusCode() != 200) {
				logger.error("Couldn't do the GET on project resource and returned the code: " + internalResponse.getStatusLine().getStatusCode());
				context.getResponse().setStatusCode(internalResponse.getStatusLine().getStatusCode());
			} else {
				// Both branches copy the storage status; the non-200 branch also logs it.
				context.getResponse().setStatusCode(internalResponse.getStatusLine().getStatusCode());
			}
			
			BasicHttpEntity outEntity = new BasicHttpEntity();
			context.getResponse().setEntity(outEntity);

			outEntity.setContent(internalResponse.getEntity().getContent());
		} finally {
			try {
				internalResponse.getEntity().consumeContent();
			} catch (Exception e) {
				logger.warn("Exception occurred while finalizing response", e);
			}
		}
		
	}
	
	
	/**
	 * Writes the matching entry as guids-map XML built by MigrationTasksUtil. A null list, when
	 * the map fetch failed, and an empty list, when the guid is not in the map, both set status
	 * 404.
	 */
	private void doGetRRCUrlForReqproGuid(IInternalHttpServiceExecutionContext context,
			String reqproGuid) throws Exception {
		
		List<Map<String, String>> rrcUrlForReqproGuid = getRRCUrlForReqproGuid(context, reqproGuid);

		if(rrcUrlForReqproGuid != null && !rrcUrlForReqproGuid.isEmpty())
		{
			byte[] guidsMapXMLBytes = MigrationTasksUtil.getGuidsMapXMLBytes(rrcUrlForReqproGuid);
			BasicHttpEntity outEntity = new BasicHttpEntity();
			context.getResponse().setEntity(outEntity);
			outEntity.setContent(new ByteArrayInputStream(guidsMapXMLBytes));
		} else {
			context.getResponse().setStatusCode(404);
		}

	}
	
	/**
	 * Fetches the stored guids-map document for the request's project and parses it with
	 * ReqProMigrationGuidsMapSAXHandler into a map keyed by source guid. Returns a list that holds
	 * at most one single-entry map. Example: map {g1→A, g2→B} with reqproGuid g2 gives [{g2→B}],
	 * and g3 gives []. A non-200 fetch copies the storage status and body into the context's
	 * response and returns null. On success the response status is also set to the storage status,
	 * as a side effect callers inherit.
	 */
	public static List<Map<String, String>> getRRCUrlForReqproGuid(IInternalHttpServiceExecutionContext context,
			String reqproGuid) throws Exception {
		String projUrl = RequestUtils.getResourceContext(context.getRequest());
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse internalResponse = httpClient.getResource(projUrl, context.getRequest());
		InputStream guidsMapStream = null;
		
		try {
			
			internalResponse = httpClient.getResource(getGuidsMapStorage(context, projUrl), context.getRequest());
			
			if (internalResponse.getStatusLine().getStatusCode() != 200) {
				logger.error("Couldn't do the GET on project resource and returned the code: " + internalResponse.getStatusLine().getStatusCode());
				context.getResponse().setStatusCode(internalResponse.getStatusLine().getStatusCode());
				BasicHttpEntity outEntity = new BasicHttpEntity();
				context.getResponse().setEntity(outEntity);
				outEntity.setContent(internalResponse.getEntity().getContent());
				return null;
			}
			
			context.getResponse().setStatusCode(internalResponse.getStatusLine().getStatusCode());
			guidsMapStream = internalResponse.getEntity().getContent();
			
		} finally {
			try {
				internalResponse.getEntity().consumeContent();
			} catch (Exception e) {
				logger.warn("Exception occurred while finalizing response", e);
			}
		}
		
		
		try {
			
			SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
			
			ReqProMigrationGuidsMapSAXHandler guidsMapSaxHandler = new ReqProMigrationGuidsMapSAXHandler(); 
			
			saxParser.parse(guidsMapStream, guidsMapSaxHandler);
			
			List<Map<String, String>> guidsMaps = new ArrayList<Map<String, String>>();
			
			if (guidsMapSaxHandler.getGuidsMap().containsKey(reqproGuid)) {
				Map<String, String> guidMap = new HashMap<String, String>();
				guidMap.put(reqproGuid, guidsMapSaxHandler.getGuidsMap().get(reqproGuid));
				guidsMaps.add(guidMap);
			} 
			
			return guidsMaps;
			
		} catch (Exception e) {
			
			throw e;
			
		}
		
		
	}
	
	
	
	/**
	 * Builds the storage address of a project's guids map from the last path segment of its URL.
	 * Example: a project URL ending in "/_p1" gives the storage URL, the migration namespace, "/"
	 * and "_p1_GuidsMap". A URL with no "/" uses the whole string as the segment.
	 */
	public static String getGuidsMapStorage(IInternalHttpServiceExecutionContext context, String rrcProjUrl){
		String storageNameSpace = RRCConstants.Service.ReqProMigration.getNamespace();
		
		String name = rrcProjUrl;
		name = name.substring(name.lastIndexOf("/")+1);
		name = name + "_" + "GuidsMap";
		String[] nameFragmentSplit = name.split("#");
		name = nameFragmentSplit[0];
		return Config.getInstance().getJFSStorageUrl() + storageNameSpace + "/" + name;
	}	
	
	/**
	 * Drops the query string, splits on "/" and returns the last piece. String.split drops
	 * trailing empty strings, so "/a/b/" yields "b", just as "/a/b?x=1" does.
	 */
	private static String getLastPathSegment(String requestURI) {
		if (requestURI.indexOf("?") > -1) {
			requestURI = requestURI.substring(0, requestURI.indexOf("?"));
		}

		String[] segments = requestURI.split("/");		
		return segments[segments.length-1];
	}

	/**
	 * Only users with the repository administrator role may post; others get a forbidden
	 * RRSException. While any migration is in progress the request ends with 403 and the exception
	 * message as reason phrase. A last path segment of "baselinearchive", in any case, takes the
	 * upload path. Any other segment is read as a JSON migration request and passed to
	 * performMigration.
	 */
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		if (!RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzAdmins)) {
			throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
		}
		
		HttpRequest incomingFrontServerRequest = context.getRequest();
		String action = getLastPathSegment(incomingFrontServerRequest.getRequestLine().getUri());
		
		try {
			isMigrationInProgress();
		} catch (MigrationIsInProgressException e) {
			context.getResponse().setReasonPhrase(e.getMessage());
			context.getResponse().setStatusCode(403);
			return;
		}

		try {
			ReqProMigrationRequestData validatedRequestData = null;
			if(!action.equalsIgnoreCase("baselinearchive")) {
				
				// validateRequest throws on bad input, and the outer catch turns that into a 400
				// with the message as plain text.
				validatedRequestData = validateRequest(context , RequestUtils.getRequestURI(context.getRequest()));
			
				logger.debug("Parsed the model and trying to perform the migration");

				performMigration(context, validatedRequestData, false);
				
				return;
	
			} else {
				
				// A request with no Content-Type header fails on this line and ends in the outer
				// catch with status 400; a header that does not start with the multipart form type
				// gets 403.
				String contentType = context.getRequest().getFirstHeader("Content-Type").getValue();
				if (contentType == null || !contentType.startsWith(HttpContentTypes.WWWMultipartForm.getMimeType())) {
					context.getResponse().setReasonPhrase(ReqproMigrationMessages.ReqProMigrationServiceInternal_4);
					context.getResponse().setStatusCode(403);
					return;
				} else {
				
					// now we are expecting a multi multipart form content 
					try {
						
						String locationToExtractedBaselinArchive = extractBaselineArchive(context);
						
						logger.debug("Parsed the model and trying to perform the migration");
						
						// The upload path gets a copied context, so the summary lookups inside
						// getJSONResponseData do not share request or response objects with the
						// caller.
						String projStructure = getJSONResponseData(locationToExtractedBaselinArchive, ChangeEventsUtil.copyContext( context ));
						
						// The client receives the JSON summary inside textarea markup with no
						// status set here. Errors in the catch below use the same wrapping, so a
						// client must unwrap both.
						projStructure = "<html><textarea>" + projStructure + "</textarea></html>";
						
						outputResponse(context, projStructure.getBytes("UTF-8"));
						
						return;

					} catch (Exception e) {
						// Errors from extraction or the summary get status 400 and a JSON body
						// whose only key is errorMessage, in the same wrapping; they do not reach
						// the outer catch.
						context.getResponse().setStatusCode(400);
						
						ByteArrayOutputStream outPut = new ByteArrayOutputStream();
						
						outPut.write("<html><textarea>".getBytes());
						
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("errorMessage", e.getMessage());
						
						outPut.write(jsonObj.toString().getBytes("UTF-8"));
						outPut.write("</textarea></html>".getBytes());
						
						outPut.flush();
						
						outputResponse(context, outPut);
						
						logger.error("Request data is not valid", e);
					
					}
					return;
				}
			}
		} catch (Exception e) {
			// Failures on the JSON path, and on the upload path before its inner try, are answered
			// with 400 and the exception message as plain text, or a default text when the message
			// is null.
			logger.error("Request data is not valid", e);
			context.getResponse().setStatusCode(400);
			String message = e.getMessage() != null ? e.getMessage() : "Request data is not valid";
			ByteArrayOutputStream outPut = new ByteArrayOutputStream();
			outPut.write(message.getBytes("UTF-8"));
			outPut.flush();
			outputResponse(context, outPut);
			return;
		}
	}
	
	
	
	/**
	 * Builds the upload summary. It rejects baselines that are not of type Project, requires
	 * Project.XML and ProjectStructure.XML in the extracted folder and reads the source project's
	 * name and ID. It refuses a project already migrated to a live target and adds the integrated
	 * target project when one has a sync connection for this guid. It then lists every requirement
	 * type with name, id and prefix. The JSON keys are spelled exactly as written here, and any
	 * reader of the summary must use the same spelling.
	 */
	private String getJSONResponseData(String baselineLocation, IInternalHttpServiceExecutionContext context) throws ParserConfigurationException, SAXException, IOException, Exception {
		ReqProMigrationBaselineOptions baselineOptions = checkIfProjectBaseline(baselineLocation);
		
		String projStructXMLFileLocation = baselineLocation;
		
		// Adds a trailing separator only when missing, so both "dir" and "dir/" give
		// "dir/Project.XML".
		projStructXMLFileLocation = projStructXMLFileLocation.endsWith(File.separator)?projStructXMLFileLocation:projStructXMLFileLocation+File.separator;
		
		
		String projXMLFileLocation = projStructXMLFileLocation  + "Project.XML";
		projStructXMLFileLocation = projStructXMLFileLocation  + "ProjectStructure.XML";
		
		File projXMLFile = new File(projXMLFileLocation);
		File projStructXMLFile = new File(projStructXMLFileLocation);
		
		if(projXMLFile.exists() && projStructXMLFile.exists()) {
			
			//parse the uploaded Project.XML and ProjectStructure.XML files
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// uploaded files must not pull in external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
			
			Document docProjStructure = docBuilder.parse(projStructXMLFile);
			Document docProj = docBuilder.parse(projXMLFile);
			
			// Attributes are read from the document's first child, so Project.XML must start with
			// the project element; a missing Name or ID attribute makes getNamedItem return null
			// and this line throw.
			String projName = docProj.getFirstChild().getAttributes().getNamedItem("Name").getNodeValue();
			String guid = docProj.getFirstChild().getAttributes().getNamedItem("ID").getNodeValue();
			
			//check whether the ReqPro project with specified guid is already migrated
			try {
				// Throws when a non-archived target project is already mapped to this guid, which
				// makes the upload fail with that message.
				checkTheProjIsNotMigrated(guid, projName);
			} catch (Exception e) {
				throw e;
			} 
			
			NodeList reqTypes = docProjStructure.getElementsByTagName("RequirementType");
			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("projName", projName);
			jsonObj.put("projGuid", guid);
			jsonObj.put("baselineLoc", baselineLocation);
			
			// Scans every project service document; an exception from a matching connection, when
			// migrating into an existing project is disabled, propagates and fails the upload.
			String integratedRRCProject = getIntegratedRRCProject(guid, projName, context);
			
			if (integratedRRCProject!=null) {
				jsonObj.put("integratedRRCProject", integratedRRCProject);
			}
			
			JSONObject baselineOptionsJSO = new JSONObject();
			// Each option is stored as the string "true" or "false", not as a JSON boolean.
			baselineOptionsJSO.put("includesDiscussions", Boolean.toString(baselineOptions.getIncludeDiscs()));
			baselineOptionsJSO.put("inlcudesCPT", Boolean.toString(baselineOptions.getIncludeExtTraces()));
			baselineOptionsJSO.put("includesHistory", Boolean.toString(baselineOptions.getIncludeHistory()));

			jsonObj.put("baslineIineOptions", baselineOptionsJSO);
			
			int numOfNodes = reqTypes.getLength();
			
			JSONArray jsonResults = new JSONArray();
			
			// getElementsByTagName searches the whole tree in document order. Every
			// RequirementType element must carry Name, ID and RequirementPrefix, or the attribute
			// read throws.
			for (int i=0; i< numOfNodes; i++) {

				Node item = reqTypes.item(i);
				
				String reqTypeName = item.getAttributes().getNamedItem("Name").getNodeValue();
				String reqTypeID = item.getAttributes().getNamedItem("ID").getNodeValue();
				String reqTypePrefix = item.getAttributes().getNamedItem("RequirementPrefix").getNodeValue();
				
				JSONObject jsonReqType = new JSONObject();
				
				jsonReqType.put("name", reqTypeName);
				jsonReqType.put("id", reqTypeID);
				jsonReqType.put("prefix", reqTypePrefix);
				
				jsonResults.add(jsonReqType);
				
			}
			
			jsonObj.put("reqTypes", jsonResults);
			
			return jsonObj.toString();
			
		} else {
			// Raised when either of the two XML files is missing from the extracted folder.
			throw new InvalidReqProBaselineArchive(ReqproMigrationMessages.ReqProMigrationServiceInternal_23);
		}
	
	}
	
	
	/**
	 * Resolves the given project URL against the types URL. If the result is under the configured
	 * project-areas URL, the input is returned unchanged. Otherwise the URL is rebuilt from its
	 * last path segment under the project-areas URL and made relative to the types URL again.
	 * Example: an input whose last segment is "_p1" but resolves elsewhere becomes the
	 * project-areas URL plus "/_p1", expressed relative to the types URL.
	 */
	private String fixUpIntegratedRRCProjUrl(String rrcProjUrlNeedsTobeFixed) {
		
		String rebuiltRRCProjUrl = rrcProjUrlNeedsTobeFixed;
		
		String resolveRelativeUri = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getTypesUrl(), rrcProjUrlNeedsTobeFixed);
		
		if (!resolveRelativeUri.startsWith(Config.getInstance().getJFSProjectAreasUrl())) {
			
			logger.error("Resolved project url doesn't start with the JFS projects areas url, we need to fix it up" + rrcProjUrlNeedsTobeFixed );
			
			String projUUid = getLastPathSegment(rrcProjUrlNeedsTobeFixed);
			
			rebuiltRRCProjUrl = RelativeUriUtil.getRelativeUri(Config.getInstance().getJFSProjectAreasUrl() + "/" + projUUid, RelativeUriHelper.getTypesUrl());
			
			logger.error("Rebuilt project url is" + rebuiltRRCProjUrl);
		} 
		
		return rebuiltRRCProjUrl;
				
	}


	/**
	 * Reads the baseline's package list. A baseline type other than "Project", compared ignoring
	 * case, throws with a localized message. Read errors are logged and rethrown. A null package
	 * list returns null. Otherwise the baseline type and the discussions, traces and history flags
	 * are copied into the options.
	 */
	private ReqProMigrationBaselineOptions checkIfProjectBaseline(String baselineLocation) throws Exception {

		Project readPackageList = null;
		
		try {

			ReqProBaselineDataProvider reqproBaselineDataProvider = new ReqProBaselineDataProvider();
		
			readPackageList = reqproBaselineDataProvider. readPackageList(baselineLocation);
			
		} catch (Exception e1) {
			logger.error("Exception occurred while reading the packages list from baseline", e1);
			throw e1;
		}
		
		if(readPackageList!=null) {
			
			if (!readPackageList.getBaselineType().equalsIgnoreCase("Project")) {
				throw new Exception(ReqproMigrationMessages.ReqProMigrationServiceInternal_36);
			}
			
			return new ReqProMigrationBaselineOptions(readPackageList.getBaselineType(), readPackageList.isDiscsIncluded(), readPackageList.isTracesIncluded(), readPackageList.isHistoryIncluded()); 
			
		}
	
		return null;
	}
	

	/**
	 * Parses the JSON body of a migration request. baselineLoc must lie inside the migration temp
	 * folder, and an integrated target project, when given, must have a matching sync connection.
	 * That URL is fixed up and passes a license-only permission check. glossaryReqTypes ids are
	 * gathered and the current user is read. The body is read as UTF-8 from the request entity, so
	 * the request must be an entity-enclosing one.
	 */
	private ReqProMigrationRequestData validateRequest(IInternalHttpServiceExecutionContext context, String resourceURI) throws Exception {
		
		HttpRequest request = context.getRequest();
		
		Reader reader = new InputStreamReader(((BasicHttpEntityEnclosingRequest) request).getEntity()
				.getContent(), "UTF-8");

		JSONObject jsob = JSONObject.parse(reader);
		
		String baselineLoc = (String) jsob.get("baselineLoc");
		
		// A request without baselineLoc skips this check; with one, a path outside the temp
		// folder, even through "..", is rejected as an invalid archive.
		if (baselineLoc != null && !isInsideFolder(getReqProMigrationTempDir(context), new File(baselineLoc))) {
			throw new InvalidReqProBaselineArchive(ReqproMigrationMessages.ReqProMigrationServiceInternal_23);
		}
		
		String projName = (String) jsob.get("rrmProjName");
		String reqProProjName = (String) jsob.get("reqProProjName");
		String projGuid = (String) jsob.get("projGuid");
		
		String userMapping = (String) jsob.get("userMapping");
		String integratedRRCProject = (String) jsob.get("integratedRRCProject");
				
		List<String> glossaryReqTypesArray = new ArrayList<String>();
		
		String fixedupIntegratedRRCProj = null;
		
		ReqProSyncConnection reqProSyncConnection = null;
		
		// An empty integratedRRCProject string counts as absent, which makes the request a
		// migration into a new project.
		if (integratedRRCProject!=null && integratedRRCProject.length()>0) {
			
			reqProSyncConnection = isValidIntegratedRRCProject(integratedRRCProject, projGuid, reqProProjName, ChangeEventsUtil.copyContext(context));
			
			if (reqProSyncConnection==null) {
				throw new Exception(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_24, integratedRRCProject));
			}
			
			fixedupIntegratedRRCProj = fixUpIntegratedRRCProjUrl(integratedRRCProject);
			
			// Passing true limits this check to the license, while performMigration repeats the
			// check on the resolved project URL.
			checkUserCanPeformReqProMigration(context, fixedupIntegratedRRCProj, true);
		}
				
		// glossaryReqTypes must be a JSON array of objects, and each object's id is read; without
		// the array this line throws, which doPostInternal answers with 400.
		ListIterator glossaryReqTypes = ((JSONArray) jsob.get("glossaryReqTypes")).listIterator();
		
		while(glossaryReqTypes.hasNext()) {
			
			JSONObject next = (JSONObject)glossaryReqTypes.next();
			
			glossaryReqTypesArray.add((String) next.get("id"));
			
		}		
		
		String userUrl = context.getService(IProjectAreaService.class).getCurrentUser(context);
		
		// The last argument marks a migration into an existing project, true exactly when a sync
		// connection was found above.
		return new ReqProMigrationRequestData(baselineLoc, projGuid, projName, reqProProjName, userMapping, userUrl, fixedupIntegratedRRCProj, reqProSyncConnection, reqProSyncConnection !=null);
		
	}
	
	
	
	/**
	 * Finds the target project's "requisitepro" service entry and fetches its connection document
	 * through the pre-authorized client. It returns null when the entry is missing, there is no
	 * reply, or the reply is 404 or 410; other codes go on to parse the body. Each Project
	 * attribute comes from getNodeStringFromDoc, so an absent attribute becomes "". The three
	 * flags are true only when the attribute reads "true", ignoring case.
	 */
	private ReqProSyncConnection isValidIntegratedRRCProject(String integRRCProj, String projGuid, String reqproProjName, IInternalHttpServiceExecutionContext context) throws Exception{
		
		if (integRRCProj == null) {
			return null;
		}
		
		String projectServiceUrl = ServiceDocumentUtil.getProjectServiceDocument(integRRCProj, context);
		
		Map<String, String> projectServiceMap = ServiceDocumentUtil.getProjectServiceMap(projectServiceUrl, context);

		String reqproIntConnectionDocument = projectServiceMap.get("requisitepro");
		
		if (reqproIntConnectionDocument==null) {
			logger.debug("Couldn't not find the reqpro connection document for the specified RRC project");
			return null;
		}
		
		String location = ServiceDocumentUtil.getProjectResourcesLocation(reqproIntConnectionDocument);
		
		HttpResponse jfsResponse = context.getService(IPreAuthorizedHttpClientWrapperService.class).
				getResource(location, context.getRequest());
		
		XPathFactory factory = XPathFactory.newInstance();
	    XPath newXPath = factory.newXPath();
	    
	    ReqProSyncConnection reqProSyncConnection = null;
	    
	    	if (jfsResponse == null|| jfsResponse.getStatusLine().getStatusCode() == 404 || jfsResponse.getStatusLine().getStatusCode() == 410) {
	    		return null;
	    	} else {
	    		InputStream inputStream = jfsResponse.getEntity().getContent();
	    		Document reqproIntConnDoc = XMLDocumentBuilderUtil.parse(inputStream, false);
	    		
	    		String reqProProjectName = getNodeStringFromDoc(reqproIntConnDoc, newXPath, "//Project[@ReqProName!='']/@ReqProName");
	    		String composerRepositoryAddress = getNodeStringFromDoc(reqproIntConnDoc, newXPath, "//Project[@RepositoryAddress!='']/@RepositoryAddress");
	    		String reqProPull = getNodeStringFromDoc(reqproIntConnDoc, newXPath, "//Project[@ReqProPull!='']/@ReqProPull");
	    		String reqProPush = getNodeStringFromDoc(reqproIntConnDoc, newXPath, "//Project[@ReqProPush!='']/@ReqProPush");
	    		String reqProServer = getNodeStringFromDoc(reqproIntConnDoc, newXPath, "//Project[@ReqProServer!='']/@ReqProServer");
	    		String reqProShadowing = getNodeStringFromDoc(reqproIntConnDoc, newXPath, "//Project[@ReqProShadowing!='']/@ReqProShadowing");
	    		String reqProProjGuid = getNodeStringFromDoc(reqproIntConnDoc, newXPath, "//Project[@ReqProProjectId!='']/@ReqProProjectId");
	    		
	    		reqProSyncConnection = new ReqProSyncConnection(reqProProjectName, composerRepositoryAddress, Boolean.TRUE.toString().equalsIgnoreCase(reqProPull), Boolean.TRUE.toString().equalsIgnoreCase(reqProPush), reqProServer, Boolean.TRUE.toString().equalsIgnoreCase(reqProShadowing), integRRCProj, reqProProjGuid);
	    		
	    		// A connection for this very source guid is allowed only when migrating into an
	    		// existing project is enabled; otherwise the exception names both the source
	    		// project and the target URL.
	    		if (reqProSyncConnection!=null && reqProSyncConnection.getReqproProjGuid().equals(projGuid) && !isMigratingIntoExistingProjectEnabled()) {
	    			logger.error("Reqpro project name is integrated but the migration of it is not enabled");
	    			throw new Exception(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_71, reqproProjName, integRRCProj));
	    		}
	    		
	    		return reqProSyncConnection;
	    	}
	
	}
	
	
	/**
	 * Tries every project URL in the service map and returns the first one whose sync connection
	 * carries the given source guid. Returns null when there is no service map or no match. The
	 * guid is also passed on as the one to compare against, so isValidIntegratedRRCProject throws
	 * for a match when migrating into an existing project is disabled.
	 */
	private String getIntegratedRRCProject(String reqproProjGuid, String projName, IInternalHttpServiceExecutionContext context) throws Exception {
		
		Map<String, String> serviceMap = ServiceDocumentUtil.getServiceMap(context);
		
		if(serviceMap == null) {
			logger.debug("There were no project service documents exist in the repository, so the prject is not integrated");
			return null;
		}
		
		ReqProSyncConnection reqproSyncConn = null; 
		
		Set<String> projUrls = serviceMap.keySet();
		
		for (Iterator iterator = projUrls.iterator(); iterator.hasNext();) {
			String projUrl = (String) iterator.next();
			
			reqproSyncConn = isValidIntegratedRRCProject(projUrl, reqproProjGuid, projName, context);
			
			if (reqproSyncConn!=null && reqproSyncConn.getReqproProjGuid().equals(reqproProjGuid) ) {
				return reqproSyncConn.getRrcProjUrl();
			}

		}
		
		return null;
		
	}
	
	/**
	 * Evaluates the XPath against the connection document and returns the first matching node's
	 * value, trimmed, or "" when nothing matches. The callers' expressions select the attribute
	 * from the first Project element where that attribute is non-empty.
	 */
	private String getNodeStringFromDoc(Document reqproIntConnDoc, XPath xPath, String xPathQuery) throws Exception {
		
		XPathExpression expr;
		
		Object result;
		
		expr = xPath.compile(xPathQuery);
		
		result = expr.evaluate(reqproIntConnDoc, XPathConstants.NODE);
		
		Node node = (Node) result;
		
		if(node!=null) {
			return node.getNodeValue().trim();
		}
		
		return "";
	}
	
	
	/**
	 * The temp folder sits next to the "setup" app-context configuration file: if that file is in
	 * folder F, the result is F/reqProMigration. validateRequest and extractBaselineArchive must
	 * agree on this folder for the containment check to pass.
	 */
	private File getReqProMigrationTempDir(IInternalHttpServiceExecutionContext context) {
		IConfig config = context.getService(IConfig.class);
		File appContextConfigFile = config.getAppContextConfigFile("setup"); //$NON-NLS-1$
		return new File(appContextConfigFile.getParent(), "reqProMigration");
	}
	
	/**
	 * Canonical paths resolve "." and ".." and symbolic links before comparing. Example with base
	 * /data/reqProMigration: /data/reqProMigration/a is inside, /data/reqProMigration/../other
	 * becomes /data/other and is outside, and /data/reqProMigrationX is outside because the prefix
	 * ends with a separator. The base itself counts as inside.
	 */
	private static boolean isInsideFolder(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath)) {
			return true;
		}
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}
	
	/**
	 * Parses the multipart request into the temp folder, creating it first if needed. Only the
	 * first uploaded item is used. It is unpacked by ZipArchiveProcessor into its own subfolder,
	 * and the returned path becomes baselineLoc in the summary. Parse errors are wrapped with one
	 * message, InvalidReqProBaselineArchive passes through unchanged, and other errors are wrapped
	 * with another. No items gives null.
	 */
	protected String extractBaselineArchive(IInternalHttpServiceExecutionContext context)  throws FileUploadException, Exception {
		
		File reqProMigTempDir = getReqProMigrationTempDir(context);
	
		if(!reqProMigTempDir.exists()) {
			reqProMigTempDir.mkdirs();
		}
			
		List<FileItem> items = null;
		
		try {
			items = new ReqProArchiveUploadHandler(reqProMigTempDir.getAbsolutePath()).parseRequest(context.getRequest());
		} catch (Exception e1) {
			throw new Exception(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_3, e1.getLocalizedMessage()));
		}
			
		if(items != null && !items.isEmpty()) {
			
			FileItem fileItem = items.get(0);
			ZipArchiveProcessor zipArchiveProcessor = new ZipArchiveProcessor();
	
			try {
				
				// getName keeps only the last path element of the submitted file name, so
				// "dir/b.zip" becomes "b.zip" and the subfolder stays directly under the temp
				// folder.
				String zipFileName = new File(fileItem.getName()).getName();
				
				// Appending the current millisecond time, as in "b.zip_" plus the millis, keeps
				// repeated uploads of the same file name in separate folders.
				File reqProBaselineMigTempDir = new File(reqProMigTempDir, zipFileName + "_" + System.currentTimeMillis());
				
				if(!reqProBaselineMigTempDir.exists()) {
					reqProBaselineMigTempDir.mkdirs();
				}
				
				return zipArchiveProcessor.process(fileItem.getName(), reqProBaselineMigTempDir, fileItem.getInputStream());
			
			} catch (InvalidReqProBaselineArchive invEx) {
				throw invEx;
			} catch (IOException e) {
				throw new Exception(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_5, e.getLocalizedMessage()));
			} catch (Exception e) {
				throw new Exception(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_5, e.getLocalizedMessage()));
			}
		
		}
		
		return null;
		
	}
	
	/**
	 * Loads the migrated-projects RDF document from storage with a pre-authorized GET and does
	 * nothing unless that returns 200. Each subject URI in the model is treated as a target
	 * project URL, and its project area is fetched. If the first parsed project area is archived,
	 * its mapping is removed through MigrationTasksUtil. An error for one subject is logged and
	 * the loop moves on to the next.
	 */
	private void removeArchivedProjectsFromMigratedprojects() throws Exception {
		
		String storageUrl = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.ReqProMigration.getNamespace();
		String mapResUrl = Config.getInstance().getRDMFrontSideURL() + RRCConstants.Service.ReqProMigration.getName() + "/" + "ReqProMigratedProjects";
		HttpResponse projMappingResourceResp = null;
		try {
			projMappingResourceResp = MigrationTasksUtil.doGetWithPreAuth(storageUrl + "/" + "ReqProMigratedProjects", new HashMap<String, String>());
			
			if (projMappingResourceResp.getStatusLine().getStatusCode() == 200) {
					
				Model reqproMigrationRequestModel = RRMType.initialiseRRMModel();
				
				// The model is parsed with the front-side resource URL as base, so relative URIs
				// in the stored document resolve against it.
				reqproMigrationRequestModel.read(projMappingResourceResp.getEntity().getContent(), mapResUrl, null);
		
				ResIterator listSubjects = reqproMigrationRequestModel.listSubjects();
				
				while (listSubjects.hasNext()) {
					
					try {
						Resource next = listSubjects.next();
						String projUrl = next.getURI();
						
						IInternalHttpServiceExecutionContext preAuthContext = MigrationTasksUtil.getPreAuthContext(HttpConstants.HttpMethod.GET, projUrl, null);
						
						List<JFSProjectAreaResource> projResources = getProjResource(preAuthContext, projUrl);
						
						if(projResources.size() > 0 && projResources.get(0).isArchived()) {
							logger.debug("Found an archived project in the migrated projects list, we should remove it from mappings");
							MigrationTasksUtil.removeProjectMapping(projUrl);
						}
						
					} catch (Exception e) {  
						
						logger.error("Exception occurred while checking the project is archived", e);
						
					}
					
				}
				
			}	
		} finally {
			try {
				if (projMappingResourceResp != null) {
					HttpResponseUtil.finalize(projMappingResourceResp);
				}
			} catch (Exception e) {
				logger.warn("Exception occurred while finalizing response", e);
			}
		}
		
	}
	
	/**
	 * Loads the migrated-projects document and looks for target projects mapped to the given
	 * source guid. Archived matches have their mapping removed, and any non-archived match raises
	 * an exception naming the guid and project name. A non-200 fetch returns quietly, treating the
	 * project as not migrated.
	 */
	private void checkTheProjIsNotMigrated(String reqproProjGuid, String name) throws Exception {
		
		String storageUrl = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.ReqProMigration.getNamespace();
		String mapResUrl = Config.getInstance().getRDMFrontSideURL() + RRCConstants.Service.ReqProMigration.getName() + "/" + "ReqProMigratedProjects";
		HttpResponse projMappingResourceResp = null;
		try {
			projMappingResourceResp = MigrationTasksUtil.doGetWithPreAuth(storageUrl + "/" + "ReqProMigratedProjects", new HashMap<String, String>());
			
			if (projMappingResourceResp.getStatusLine().getStatusCode() != 200) {
				return;
			}
			
			Model reqproMigrationRequestModel = RRMType.initialiseRRMModel();
			
			reqproMigrationRequestModel.read(projMappingResourceResp.getEntity().getContent(), mapResUrl, null);

	        String reqProProhGuidProp = RRS30.NS + "reqProProjGuid";
			Property baselinLocProp = reqproMigrationRequestModel.getProperty(reqProProhGuidProp);
			
			// With Jena, the String form of listSubjectsWithProperty matches subjects whose
			// reqProProjGuid object is that plain literal.
			ResIterator listObjectsOfFormatProperty = reqproMigrationRequestModel.listSubjectsWithProperty(baselinLocProp, reqproProjGuid);
			
			if (listObjectsOfFormatProperty.hasNext()) {
				// A standalone request, response and context, with the internal flag set to true,
				// are built for the project lookups so they do not touch the caller's response.
				HttpResponse response = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("https",1,1), 200, "OK"));
				
				HttpRequest request = new BasicHttpRequest(HttpConstants.HttpMethod.POST.toString(), Config.getInstance().getJFSServerURL());
				
				IInternalHttpServiceExecutionContext context = new InternalHttpExecutionContext(Activator.getInstance(), request, response, true);
				
				JFSProjectAreaResource projResMatch = null;
				
				while(listObjectsOfFormatProperty.hasNext()) {
					
					Resource baselineLocNode = listObjectsOfFormatProperty.next();

					String projUrl = baselineLocNode.getURI();
					
					List<JFSProjectAreaResource> projResources = getProjResource(context, projUrl);
					
					if (!projResources.get(0).isArchived()) {
						projResMatch = projResources.get(0);
					} else {	
						logger.debug("Found an archived project in the migrated projects list, we should remove it from mappings");
						MigrationTasksUtil.removeProjectMapping(projUrl);
					}
					
				}
				
				if (projResMatch!=null) {
					String message = NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_11, reqproProjGuid, name);
					throw new Exception(message);	
				}
			}
			
		} finally {
			try {
				if (projMappingResourceResp != null) {
					HttpResponseUtil.finalize(projMappingResourceResp);
				}
			} catch (Exception e) {
				logger.warn("Exception occurred while finalizing response", e);
			}
		}
		
	}

	
	
	/**
	 * GETs the project URL with the context's client and SAX-parses the reply into project-area
	 * entries. Parse errors are logged and give null, and no reply also gives null. The reply
	 * entity is consumed in every case where there was a reply.
	 */
	private List<JFSProjectAreaResource> getProjResource (IInternalHttpServiceExecutionContext context, String projUrl) throws Exception {
		
		IHttpClientWrapperService httpClient =context.getService(IHttpClientWrapperService.class);
		
		HttpResponse jfsResponse = httpClient.getResource(projUrl, context.getRequest());
			
		if (jfsResponse != null) {
			try {
				InputStream inputStream = jfsResponse.getEntity().getContent();
				SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
				SAXJfsProjectAreaResourceHandler projectAreasHandler = new SAXJfsProjectAreaResourceHandler();
				saxParser.parse(inputStream, projectAreasHandler);
				return projectAreasHandler.getParsedProjectAreas();
			} catch (Exception e) {
				logger.error("Exception occurred while getting the jfs project resource", e);
			} finally {
				try {
					jfsResponse.getEntity().consumeContent();
				} catch (Exception e) {
					logger.warn("Exception occurred while finalizing response", e);
				}
			} 
		}		
		
		return null;
		
	}
	
	
	/**
	 * Runs the migration set-up in a fixed order. It creates a new target project or resolves the
	 * existing one, checks permission, adds the user to an existing project and writes the
	 * source-to-target mapping. It then collects already migrated external projects, loads
	 * predefined type URLs and integrated types, creates the status resource and starts
	 * ReqProPerformMigrationCommand asynchronously. The response is 202 with the status resource
	 * as Location, so the client polls it while the command runs.
	 */
	private void performMigration(IInternalHttpServiceExecutionContext context, ReqProMigrationRequestData requestData, boolean resume) throws Exception {
		
		ReqProBaselineDataProvider reqproBaselineDataProvider = new ReqProBaselineDataProvider();
		
		ProjectStructure projStructure = reqproBaselineDataProvider.loadProjectStructure(requestData.getBaselineLocation());
		
		ReqProProjectMigrationResults migratedData = new ReqProProjectMigrationResults();
		
		migratedData.setRequestData(requestData); 
		
		if (!requestData.isMigrateIntoExistingProject()) {
			ReqProProjectMigrationTask projMigrationTask = ReqProProjectMigrationTask.create(context, this, migratedData.getRequestData().getName(), projStructure.getDesc());
			
			projMigrationTask.call();
			
			// The new project's URL is the first URL the creation task reports.
			migratedData.setProjUrl(projMigrationTask.getCreateResourceUrls().iterator().next());
			
		} else {
			
			migratedData.setProjUrl(RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getTypesUrl(), requestData.getIntegratedRRCProject()));
			
			logger.debug("Migrating into an existing project: " + migratedData.getProjUrl());
			
		}
		
		
		// For a new project the full permission check runs against the project just created, and a
		// denial throws after its creation; for an existing project only the license is checked.
		checkUserCanPeformReqProMigration(context, migratedData.getProjUrl(), requestData.isMigrateIntoExistingProject());
		
		if(requestData.isMigrateIntoExistingProject()) {
			addMemberToProject(migratedData.getProjUrl(), migratedData.getRequestData().getMigrationUser());
		}
		
		
		logger.debug("Trying to update the project mappings");
		// From here on checkTheProjIsNotMigrated treats this source guid as migrated to the target
		// project.
		MigrationTasksUtil.updateProjectMappings(projStructure.getGUID(), migratedData.getProjUrl(), migratedData.getRequestData().getReqProProjName());
		
		getMigratedExternalProjects(migratedData);
		
		// Must run before setRRCIntegratedTypes, which builds its queries from the external link
		// type URL set here.
		loadPredefinedTypesUrls(context, migratedData);
		
		setRRCIntegratedTypes(context, migratedData);
		
		String statusMsg = ReqproMigrationMessages.ReqProMigrationServiceInternal_6;
		
		// "-1" is passed as the remaining-packages value of the new status resource.
		String statusResourceUrl = createStausResource(context, migratedData, statusMsg, "-1");
		
		migratedData.setStatusUrl(statusResourceUrl);

		ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
		
		ReqProPerformMigrationCommand performMigrationCommand = ReqProPerformMigrationCommand.create(context, this, migratedData, projStructure);

		commandRunner.runCommandAsync(performMigrationCommand);
		
		logger.debug("Log resource url is" + statusResourceUrl);
		
		// Removing first leaves exactly one Location header, pointing at the status resource.
		context.getResponse().removeHeaders("Location");
		
		context.getResponse().addHeader("Location", statusResourceUrl);
		
		setAcceptedStatusLineOnResponse(context);
	
	}
	
	
	/**
	 * Posts a membership that gives the user the Administrator role in the project, using a
	 * pre-authorized context and the user id from IMemberService. Any failure, such as the user
	 * already being a member, is only logged, so migration continues.
	 */
	private void addMemberToProject(String projUrl, String userUrl) {
		
		try {
			IInternalHttpServiceExecutionContext preAuthContext = MigrationTasksUtil.getPreAuthContext(
					HttpConstants.HttpMethod.POST, projUrl + "/members", new HashMap<String, String>());
			IHttpClientWrapperService httpClient = preAuthContext.getService(IHttpClientWrapperService.class);

			IMemberService memberService = preAuthContext.getService(IMemberService.class);
			Member member = memberService.getMember(userUrl, preAuthContext);
			
			String createMemberContent = createMemberContent(userUrl, projUrl, member.getUserId());
			httpClient.postResource(projUrl + "/members", createMemberContent, null, null, preAuthContext.getRequest());
		
		} catch (Exception e) {
			logger.error("Exception occurred while adding the user to the project, could be that the user already exists in project", e);
		}		
		
	}
	
	/**
	 * Builds the members document in the process namespace with one member holding a url,
	 * user-url, role-assignments-url and one Administrator role assignment. Example: project P and
	 * user id u1 give url "P/members/u1", role assignment url
	 * "P/members/u1/role-assignments/Administrator" and role-url "P/roles/Administrator".
	 * Transformer errors are logged and whatever was written so far is returned.
	 */
	private  String createMemberContent(String currentUserUrl, String projUrl, String userName) throws SAXException, IOException {
		logger.debug("Attempting to create member content for:" + userName);
		DocumentBuilder db = XMLDocumentBuilderUtil.getDocumentBuilder();
		StringWriter writer = new StringWriter();
		javax.xml.transform.Result result = new StreamResult(writer);
		Transformer xformer = null;
		try {
			Document document = db.newDocument();
			String memberNamespace = XmlNamespaces.JfsProcess.getURL();
			Element membersElement = document.createElementNS(memberNamespace, "members");
			Element memberElement = document.createElementNS(memberNamespace, "member");
			Element urlElement = document.createElementNS(memberNamespace, "url");
			urlElement.setTextContent(projUrl + "/members/" + userName);
			Element userUrlElement = document.createElementNS(memberNamespace, "user-url");
			userUrlElement.setTextContent(currentUserUrl);
			Element roleAssignmentsUrl = document.createElementNS(memberNamespace, "role-assignments-url");
			roleAssignmentsUrl.setTextContent(projUrl + "/members/" + userName + "/role-assignments");
			Element roleAssignments = document.createElementNS(memberNamespace, "role-assignments");
			Element roleAssignment = document.createElementNS(memberNamespace, "role-assignment");
			Element assignmentUrl = document.createElementNS(memberNamespace, "url");
			assignmentUrl.setTextContent(projUrl + "/members/" + userName + "/role-assignments/Administrator");
			Element assignmentRoleUrl = document.createElementNS(memberNamespace, "role-url");
			assignmentRoleUrl.setTextContent(projUrl + "/roles/Administrator");
			memberElement.appendChild(urlElement);
			memberElement.appendChild(userUrlElement);
			memberElement.appendChild(roleAssignmentsUrl);
			roleAssignment.appendChild(assignmentUrl);
			roleAssignment.appendChild(assignmentRoleUrl);
			roleAssignments.appendChild(roleAssignment);
			memberElement.appendChild(roleAssignments);
			membersElement.appendChild(memberElement);
			Source source = new DOMSource(membersElement);
			xformer = TransformerFactoryUtil.getInstance().checkoutTransformer();
            xformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
			logger.error("Exception occurred while creating user ," + userName + ", content." , e);
		} catch (TransformerException e) {
			logger.error("Exception occurred while creating user ," + userName + ", content." , e);
		} 
		finally{
			// Both the document builder and the transformer are returned to their pools in every
			// case.
			XMLDocumentBuilderUtil.returnDocumentBuilder( db );
			TransformerFactoryUtil.getInstance().checkinTransformer( xformer );
		}
		logger.debug("Done creating member content for:" + userName);
		return writer.toString();
	}
	
	
	/**
	 * Checks the MigrateReqProData operation permission in the given project's context; with
	 * licenseCheckOnly true only the license part is checked. An RRSException is rethrown with the
	 * migration message and the original as cause, while other exceptions propagate unchanged.
	 */
	private void checkUserCanPeformReqProMigration(IInternalHttpServiceExecutionContext context, String projectUrl, boolean licenseCheckOnly) throws Exception{
		IProjectAreaService projectAreaSrervice = context.getService(IProjectAreaService.class);
		ProjectContext projectContext = new ProjectContext(projectUrl);
		String operationUrl = OperationRules.getOperationUrl(context, Operation.OperationInfo.MigrateReqProData);
		try {
			projectAreaSrervice.checkPermissions(context, operationUrl, projectContext, licenseCheckOnly);
		} catch (RRSException e) {
			throw new RRSException(ReqproMigrationMessages.ReqProPerformMigrationCommand_20, e);
		}
	}
	
	
	/**
	 * Reads ExternalProjects.XML from the baseline for the external project guids. It then queries
	 * every project that carries a reqProProjGuid and records guid→target URL in extProjList for
	 * each external guid already migrated. Query errors are logged. The loops compare every
	 * external guid with every result, so cost grows with both counts.
	 */
	private void getMigratedExternalProjects(ReqProProjectMigrationResults migratedData) throws Exception {
		
		ProjectStructureInfo projStructInfo = new ProjectStructureInfo();
		 
		ReqProMigrationRequestData requestData = migratedData.getRequestData();
		
		Map<String, String> extProjPrefixInfo = projStructInfo.getExtProjPrefixInfo((requestData.getBaselineLocation().endsWith(File.separator)?requestData.getBaselineLocation():requestData.getBaselineLocation()+File.separator)+"ExternalProjects.XML");
		

		Set<String> keySet = extProjPrefixInfo.keySet();
		
		HttpResponse jfsResponse = null;
		
		IInternalHttpServiceExecutionContext context = null;
		
		QueryResults migratedProjects = null;
		
		try {
			HttpResponse response = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("https",1,1),200, "OK" ));
			HttpRequest request = new BasicHttpRequest(HttpConstants.HttpMethod.POST.toString(), Config.getInstance().getJFSServerURL());

			context = new InternalHttpExecutionContext(Activator.getInstance(), request, response, true);
			
			logger.debug("trying to GET the list of migrated reqpro projects so that we can find the external project");
			
			String queryString = "PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n" + 
										"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
										"SELECT ?rrcProject ?reqproGuid\n" +
										"WHERE {\n" + 
										"?rrcProject rm:" + "reqProProjGuid" +" ?reqproGuid\n" +
										"}";
			
			migratedProjects = QueryServiceUtil.querySparql(queryString, context, true);
			
		} catch (Exception ex) {
			logger.error("Exception while executing query", ex);
		} finally {
			if(jfsResponse != null) HttpResponseUtil.finalize(jfsResponse);
		}
		
		for (String extProjGuid : keySet) {
			
			List<Result> results = migratedProjects.getResults();
			
			for (Result result : results) {
				
				Binding bindingByName = result.getBindingByName("reqproGuid");
				
				if(extProjGuid.equals(bindingByName.getLiteral().getContent())) {
					
					Binding bindingByName2 = result.getBindingByName("rrcProject");
					migratedData.getExtProjList().put(extProjGuid, bindingByName2.getUri());
					
				}
				
			} 
			
		} 
	
	}

	
	/**
	 * Uses the request's protocol version so the status line matches the incoming request.
	 */
	public void setAcceptedStatusLineOnResponse(IInternalHttpServiceExecutionContext context) {
		BasicStatusLine statusLine = new BasicStatusLine(context.getRequest().getProtocolVersion(), 202, ACCEPTED_TEXT);
		context.getResponse().setStatusLine(statusLine);
	}
	
	
	/**
	 * Waits for indexing, then looks up the project's type system and stores the URIs of the
	 * well-known attribute definitions, attribute types and link types in migratedData. Any
	 * failure is logged at debug level, and the lookups after the failing one are skipped, leaving
	 * their fields unset.
	 */
	private void loadPredefinedTypesUrls(IInternalHttpServiceExecutionContext context, ReqProProjectMigrationResults migratedData) {
		
		//once the project is created, wait for the indexing on the newly created project
		waitForIndexing(context);
		
		//load the predefined types	
		try {
			IProjectTypeSystemProvider typeSystemProvider = context
					.getService(IProjectTypeSystemProvider.class);

			IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(migratedData.getProjUrl());
			
			String preDefPrimaryTextURL = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText, context).getURI();
			migratedData.setUrlForPrimaryText(preDefPrimaryTextURL);
			
			String projectScopedTitleAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title, context).getURI();
			migratedData.setPredefTypeUrlForTitle(projectScopedTitleAttrDef);

			String projectScopedDescriptionAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description, context).getURI();
			migratedData.setPredefTypeUrlForDescription(projectScopedDescriptionAttrDef);
			
			String predefTypeUrlForString = typeSystem.getWellKnownAttributeType(RRMType.WellKnownAttributeType.String, context).getURI();
			migratedData.setPredefTypeUrlForString(predefTypeUrlForString);
			
			String predefTypeUrlForInteger = typeSystem.getWellKnownAttributeType(RRMType.WellKnownAttributeType.Integer, context).getURI();
			migratedData.setPredefTypeUrlForInteger(predefTypeUrlForInteger);
			
			String predefTypeUrlForFloat = typeSystem.getWellKnownAttributeType(RRMType.WellKnownAttributeType.Float, context).getURI();
			migratedData.setPredefTypeUrlForFloat(predefTypeUrlForFloat);
			
			String predefTypeUrlForDate = typeSystem.getWellKnownAttributeType(RRMType.WellKnownAttributeType.Date, context).getURI();
			migratedData.setPredefTypeUrlForDate(predefTypeUrlForDate);
			
			String predefTypeUrlForTime = typeSystem.getWellKnownAttributeType(RRMType.WellKnownAttributeType.Time, context).getURI();
			migratedData.setPredefTypeUrlForTime(predefTypeUrlForTime);
			

			String predefTypeUrlForUser = typeSystem.getWellKnownAttributeType(RRMType.WellKnownAttributeType.User, context).getURI();
			migratedData.setPredefTypeUrlForUser(predefTypeUrlForUser);
			
			
			
			String predefTypeUrlForTraceLinkType = typeSystem.getTypeSystemResourceByWellKnownUri(RRMType.WellKnownLinkType.Link.getResource().getURI(), context).getURI();
			migratedData.setUrlForTraceLinkType(predefTypeUrlForTraceLinkType);
			
			
			String predefTypeUrlForDecompositionLinkType = typeSystem.getTypeSystemResourceByWellKnownUri(RRMType.WellKnownLinkType.Decomposition.getResource().getURI(), context).getURI();
			migratedData.setUrlForDecompositionLinkType(predefTypeUrlForDecompositionLinkType);
			
			String predefTypeUrlForExternalLinkType = typeSystem.getTypeSystemResourceByWellKnownUri(RRMType.WellKnownLinkType.External.getResource().getURI(), context).getURI();
			migratedData.setUrlForExternalLinkType(predefTypeUrlForExternalLinkType);
		
			String predefTypeUrlForArtifactFormatAttrType = typeSystem.getWellKnownAttributeType(RRMType.WellKnownAttributeType.ArtifactFormats, context).getURI();
			migratedData.setUrlForArtifactFormatAttrType(predefTypeUrlForArtifactFormatAttrType);
			
			String predefTypeUrlForArtifactFormatAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat, context).getURI();
			migratedData.setUrlForArtifactFormatAttrDef(predefTypeUrlForArtifactFormatAttrDef);
			
			String creator = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Creator, context).getURI();
			migratedData.setUrlForCreator(creator);
			
			String contributor = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Contributor, context).getURI();
			migratedData.setUrlForContributor(contributor);
			
			String createdOn = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.CreatedOn, context).getURI();
			migratedData.setUrlForCreatedOn(createdOn);
			
			String modifiedOn = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ModifiedOn, context).getURI();
			migratedData.setUrlForModifiedOn(modifiedOn);
			
			String identifier = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier, context).getURI();
			migratedData.setUrlForIdentifier(identifier);
			
			migratedData.setTypeSystem(typeSystem);
				
			
		} catch (Exception e) {
			logger.debug("Exception occurred while getting the predefined types:", e);
		}
	}

	/**
	 * Polls the indexing resource up to 10 times, sleeping 200 ms before each request, and stops
	 * as soon as the reported backlog is 0. The backlog is the text between the backlog start tag
	 * and its end tag. For example "…>3</jazz:backlog>" gives 3 and polling continues, so the
	 * worst case is 10 requests and 2000 ms of sleep. Every exception, interruption included, is
	 * logged and the method returns normally.
	 */
	public static void waitForIndexing(IInternalHttpServiceExecutionContext context) {
		try {
			int count = 0;
			String startBacklog = "<jazz:backlog rdf:datatype=\"http://www.w3.org/2001/XMLSchema#int\">";
			String endBacklog = "</jazz:backlog>";
			
			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
			
			int counter = 0;
			do {
				
				counter ++;
				
				Thread.sleep(200);
				HttpResponse jfsResponse = httpClient.getResource(Config.getInstance().getJFSServerURL() + "/indexing", context.getRequest());
				String indexContext;
				try {
					indexContext = StreamUtil.readStream(jfsResponse.getEntity().getContent());
				} finally {
					try {
						jfsResponse.getEntity().consumeContent();
					} catch (Exception e) {
						logger.warn("Exception occurred while finalizing response", e);
					}
				}
	
				int startIndex = indexContext.indexOf(startBacklog) + startBacklog.length();
				int endIndex = indexContext.indexOf(endBacklog);
				// Equal indexes mean an empty value, which keeps the previous count; count starts
				// at 0, so an empty first reading ends the loop after one poll.
				if (startIndex != endIndex) {
					count = Integer.valueOf(indexContext.substring(startIndex, endIndex));
				}
	
			} while (count > 0 &&  counter < 10);
		} catch (Exception e) {
			logger.error("Exception occurred while waiting for indexing", e);
		}
	}
	
	private void outputResponse(IInternalHttpServiceExecutionContext context, ByteArrayOutputStream outputStream) {
		outputResponse(context, outputStream.toByteArray());
	}

	/**
	 * Sets only the entity from the given bytes; status and Content-Type are left as they were.
	 */
	private void outputResponse(IInternalHttpServiceExecutionContext context, byte[] bytes) {
		BasicHttpEntity basicHttpEntity = new BasicHttpEntity();
		basicHttpEntity.setContent(new ByteArrayInputStream(bytes));
		
		context.getResponse().setEntity(basicHttpEntity);
	}
	
	/**
	 * Returns the URL of the status resource created by MigrationTasksUtil.createStatusResource
	 * from the message, remaining-packages value and migration data, or null after logging when
	 * that call throws.
	 */
	private String createStausResource(IInternalHttpServiceExecutionContext context, ReqProProjectMigrationResults migrationData, String statusMessage, String remainingPackages) throws Exception {
		
		logger.debug("Created the guid mappings document:");
		
		HashMap<String, String> hashMap = new HashMap<String, String>();
		
		hashMap.put("net.galbenia.jfs.owning-context", migrationData.getProjUrl());
		
		
		
		try {
			
			logger.debug("Trying to update the project mappings");
			
			return MigrationTasksUtil.createStatusResource(statusMessage, remainingPackages, migrationData);
			
		} catch (Exception e) {
			logger.error("Exception occurred while saving the project migration status:", e);
			return null;
		}
		
	}
	
	

	@Override
	public boolean allowsDataRedirect() {
		return false;
	}
	
	/**
	 * Runs only for a migration into an existing project, with three queries scoped to that
	 * project. The first maps the title of each type whose resources are subjects of external
	 * links to that type's URI. The second maps each externally linked resource to one link. The
	 * third groups the remaining ObjectType resources by title into lists so that duplicate titles
	 * are kept. Example: "Feature" linked and two "Risk" types unlinked give integrated
	 * {"Feature"→T1} and not-linked {"Risk"→[T2, T3]}.
	 */
	private void setRRCIntegratedTypes(IInternalHttpServiceExecutionContext context, ReqProProjectMigrationResults migratedData) throws Exception {
		
		if (!migratedData.getRequestData().isMigrateIntoExistingProject()) {
			return;
		}
		
		String projUrl = migratedData.getProjUrl();
		String query = buildIntegratedTypesQuery(migratedData.getUrlForExternalLinkType(), projUrl);
		QueryResults queryResults = QueryServiceUtil.querySparql(query, context, true);
		Map<String, String> objectTypesMap = new HashMap<String, String>();
		if(queryResults != null && queryResults.getResults() != null)
		{
			for (Result result:queryResults.getResults()) {
				String objTypeUri =  result.getBindingByName("typeIntegratedWithReqpro").getUri();			
				String typeName= result.getBindingByName("typeName").getLiteral().getContent();
				// For a repeated title the later result replaces the earlier one, so each title
				// keeps one type URI.
				objectTypesMap.put(typeName, objTypeUri);
			}
			migratedData.setIntegratedObjectTypesMap(objectTypesMap);
		}

		query = buildLinksQuery(migratedData.getUrlForExternalLinkType(), projUrl);
		queryResults = QueryServiceUtil.querySparql(query, context, true);
		Map<String, String> resourceExternalLinkMap = new HashMap<String, String>();
		if(queryResults != null && queryResults.getResults() != null)
		{
			for (Result result:queryResults.getResults()) {
				String rrcResourceUri =  result.getBindingByName("s").getUri();			
				String link=result.getBindingByName("Link").getUri();
				// A resource with several external links keeps only the last link returned.
				resourceExternalLinkMap.put(rrcResourceUri, link);
			}
			migratedData.setResourceExternalLinkMap(resourceExternalLinkMap);
		}
		query = buildObjectQuery("rm:ObjectType", projUrl);
		queryResults = QueryServiceUtil.querySparql(query, context, true);
		Map<String, List<String>> notLinkedObjectTypesMap = new HashMap<String, List<String>>();
		if(queryResults != null && queryResults.getResults() != null)
		{
			for (Result result:queryResults.getResults()) {
				String objTypeUri =  result.getBindingByName("Resource").getUri();			
				String typeName= result.getBindingByName("title").getLiteral().getContent();
				// Titles already matched to an integrated type are left out, so the two maps never
				// share a title.
				if (objectTypesMap.containsKey(typeName)) {
					continue;
				}
				if (notLinkedObjectTypesMap.containsKey(typeName)) {
					List<String> dups = notLinkedObjectTypesMap.get(typeName);
					dups.add(objTypeUri);
					notLinkedObjectTypesMap.put(typeName, dups);
				} else {
					List<String> typeList = new ArrayList<String>(1);
					typeList.add(objTypeUri);
					notLinkedObjectTypesMap.put(typeName, typeList);
				}
			}
			migratedData.setNotLinkedObjectTypesMap(notLinkedObjectTypesMap);
		}
	}
	

	/**
	 * Links are matched as reified statements, through rdf:predicate and rdf:subject. The query
	 * returns the type and title of each subject of a link whose predicate is typeURI, limited to
	 * types in the given project. Both URIs are inserted between angle brackets as given.
	 */
	private String buildIntegratedTypesQuery(String typeURI, String projUrl) {
		StringBuilder sb = new StringBuilder();
		sb.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		sb.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		sb.append("PREFIX " + XmlNamespaces.Jfs.getPrefix() + ": <" + XmlNamespaces.Jfs.getURL() + ">\n");
		sb.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		
		sb.append("SELECT ?typeIntegratedWithReqpro ?typeName\n");
		sb.append("WHERE { \n");
		sb.append("?Link rdf:predicate <").append(typeURI).append("> . \n");
		sb.append("?Link rdf:subject ?s . \n");
		sb.append("?s rm:ofType ?typeIntegratedWithReqpro . \n");
		sb.append("?typeIntegratedWithReqpro jfs:resourceContext <").append(projUrl).append("> .\n");
		sb.append("?typeIntegratedWithReqpro dc:title ?typeName \n");
		sb.append("} \n");

		return sb.toString();
	}

	/**
	 * Returns each distinct pair of project resource and link node for links whose predicate is
	 * typeURI.
	 */
	private String buildLinksQuery(String typeURI, String projUrl) {
		StringBuilder sb = new StringBuilder();
		sb.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		sb.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		sb.append("PREFIX " + XmlNamespaces.Jfs.getPrefix() + ": <" + XmlNamespaces.Jfs.getURL() + ">\n");
		sb.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");

		sb.append("SELECT DISTINCT ?s ?Link\n");
		sb.append("WHERE { \n");
		sb.append("?Link rdf:predicate <").append(typeURI).append("> . \n");
		sb.append("?Link rdf:subject ?s . \n");
		sb.append("?s jfs:resourceContext <").append(projUrl).append("> .\n");
		sb.append("} \n");

		return sb.toString();
	}
	
	/**
	 * rdftype is inserted as written, so it must already be a valid SPARQL term such as the
	 * prefixed "rm:ObjectType"; the missing line breaks after "." do not matter because SPARQL
	 * ignores whitespace.
	 */
	private String buildObjectQuery(String rdftype, String projUrl) {
		StringBuilder sb = new StringBuilder();
		sb.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		sb.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		sb.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		sb.append("PREFIX " + XmlNamespaces.Jfs.getPrefix() + ": <" + XmlNamespaces.Jfs.getURL() + ">\n");

		sb.append("SELECT ?title ?Resource\n");
		sb.append("WHERE { \n");
		sb.append("?Resource rdf:type ").append(rdftype).append(".");
		sb.append("?Resource jfs:resourceContext <").append(projUrl).append("> .\n");
		sb.append("?Resource dc:title ?title .");
		sb.append("} \n");

		return sb.toString();
	}
	
}
