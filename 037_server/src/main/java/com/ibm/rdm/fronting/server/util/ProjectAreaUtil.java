/*
 * Talks to a remote process server over HTTP through the context's IHttpClientWrapperService, with
 * service URLs taken from Config. It creates project areas from an XML body, reads project-area
 * and role lists by SAX-parsing responses, resolves which context owns a resource, and checks
 * operation permissions against a server operation report. Most methods release the response with
 * finalizeResponse in a finally block, and the list readers print and swallow errors and return
 * null, so callers must handle a null result. getCurrentUser feeds both isFunctionalUser, which
 * checkPermissions consults, and getProjectAreasForCurrentUser.
 */
package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.cache.ICacheType;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheEntry;
import com.ibm.rdm.fronting.server.cache.multifetch.MultiFetchCacheService;
import com.ibm.rdm.fronting.server.cache.multifetch.MultiFetchCacheType;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.discovery.JFSRoleResource;
import com.ibm.rdm.fronting.server.common.discovery.SAXJfsProjectAreaResourceHandler;
import com.ibm.rdm.fronting.server.common.discovery.SAXJfsRoleResourceHandler;
import com.ibm.rdm.fronting.server.common.process.SAXJFSOperationReportHandler;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeQueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.multifetch.internal.MultiFetchServiceInternal;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.xml.sax.SAXException;

public class ProjectAreaUtil {

	private static Log logger = LogFactory.getLog(ProjectAreaUtil.class);
	
	/**
	 * Passes null as the custom headers, so no extra headers reach the create post or the
	 * root-folder reconcile.
	 */
	public static JFSProjectAreaResource createAndInitializeProjectArea(String name, String summary,
			String description, IInternalHttpServiceExecutionContext context) throws Exception {
		return createAndInitializeProjectArea(name,summary,description,context, null);
	}
	
	/**
	 * Builds the project-area XML with a fixed template id, locale and visibility, posts it to the
	 * configured project-areas service, then reconciles the root folder of the new area.
	 * createProjectArea returns null unless the post gets 201 and the re-read succeeds, so the
	 * reconcile step relies on creation having succeeded.
	 */
	public static JFSProjectAreaResource createAndInitializeProjectArea(String name, String summary,
			String description, IInternalHttpServiceExecutionContext context,
			Map<String, String> customHeaders) throws Exception {
		String location = Config.getInstance().getJFSServiceFor("jp06:projectAreas");
		StringBuffer content = new StringBuffer(); 
		content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		content.append("<jp:project-area xmlns:jp=\"http://galbenia.net/xmlns/prod/jazz/process/0.6/\" jp:name=\"");
		// Name, summary and description are user text placed in an attribute and in element
		// content, so they are escaped first; a null value comes back as null and StringBuffer
		// appends it as the text "null".
		content.append(escapeXml(name));
		content.append("\" jp:templateId=\"RRSTemplateID\" jp:templateLocale=\"en_US\">\n");
		content.append("<jp:summary>");
		content.append(escapeXml(summary));
		content.append("</jp:summary>\n");
		content.append("<jp:description>");
		content.append(escapeXml(description));
		content.append("</jp:description>\n");
		content.append("<jp:visibility jp:access=\"PROJECT_HIERARCHY\"/>\n");
		content.append("</jp:project-area>");

		JFSProjectAreaResource newProject = createProjectArea(context, location,content.toString(), customHeaders);
		RootFolderUtil.INSTANCE.reconcileRequest(context, newProject.getUrl(),customHeaders);
		return newProject;
	}

	/**
	 * Escape XML markup characters so user text can be placed in element content or attribute values.
	 */
	private static String escapeXml(String value) {
		// Null passes through unchanged rather than becoming an empty string.
		if (value == null) {
			return null;
		}
		// Capacity starts at the input length and the builder grows as entities expand the text;
		// for example "x<y" becomes "x&lt;y", six characters longer.
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			// Quotes and apostrophes are escaped too because the name is written inside a
			// double-quoted attribute value; for example a&"b becomes a&amp;&quot;b.
			case '\'':
				escaped.append("&apos;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Posts role-assignment content and returns the same response object only on 201 Created,
	 * after finalizeResponse has already been called on it. A null response or any other status
	 * gives null, and in that case the response is not passed to finalizeResponse.
	 */
	public static HttpResponse createProjectRoleAssignments(
			IInternalHttpServiceExecutionContext context, String location,
			String content, Map<String, String> customHeaders)
			throws Exception {

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.postResource(location, content, null, null, context.getRequest(), customHeaders);

		if (jfsResponse != null && HttpStatus.SC_CREATED == jfsResponse.getStatusLine().getStatusCode()) {
			HttpResponse response = jfsResponse;
			httpClient.finalizeResponse(jfsResponse);
			return response;
		}	
		return null;
	}
	

	/**
	 * Posts the content; on 201 it follows the Location header and re-reads the new area through
	 * getProjectAreas, returning the first parsed entry.
	 */
	public static JFSProjectAreaResource createProjectArea(
			IInternalHttpServiceExecutionContext context, String location,
			String content, Map<String, String> customHeaders)
			throws Exception {

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.postResource(location, content, null, null, context.getRequest(), customHeaders);

		if (jfsResponse != null && HttpStatus.SC_CREATED == jfsResponse.getStatusLine().getStatusCode()) {
			try {
				Header locationHeader = jfsResponse.getFirstHeader("Location");
				// A missing Location header, a null list or an empty list throws here; the catch
				// prints it and the method returns null. The GET inside getProjectAreas releases
				// its own response, while the finally below releases the post response.
				return getProjectAreas(context, locationHeader.getValue()).get(0);
			} catch (Exception e) {
                e.printStackTrace();
            } finally {
            	httpClient.finalizeResponse(jfsResponse);
            }
		}	
		return null;
	}

	
	
	/**
	 * Takes the first parsed entry, so a null or empty list from getProjectAreas makes get(0)
	 * throw instead of returning null.
	 */
	public static JFSProjectAreaResource getProjectArea(
			IInternalHttpServiceExecutionContext context, String location)
			throws Exception {
		return getProjectAreas(context, location).get(0);
	}

	public static List<JFSProjectAreaResource> getProjectAreas(IInternalHttpServiceExecutionContext context) throws Exception {
		String location = Config.getInstance().getJFSServiceFor("jp06:projectAreas");
		return getProjectAreas(context, location);
	}
	
	public static List<JFSProjectAreaResource> getProjectAreasIncludeArchived(IInternalHttpServiceExecutionContext context) throws Exception {
		String location = Config.getInstance().getJFSServiceFor("jp06:projectAreas");
		// Adds includeArchived=true as the only query parameter on the base service URL.
		location += "?includeArchived=true";
		return getProjectAreas(context, location);
	}

    /**
     * Return a list of the project areas the current user is a member of
     */
    public static List<JFSProjectAreaResource> getProjectAreasForCurrentUser(IInternalHttpServiceExecutionContext context) throws Exception {
    	// getCurrentUser returns null for statuses other than 302 and 200, and the text "null" is
    	// then appended as the hasMember value.
    	String userUrl = getCurrentUser(context);
    	
        // The user URL is appended without encoding.
        String projectHasMemberUrl = Config.getInstance().getJFSServiceFor("jp06:projectAreas")+"?hasMember="+userUrl;
        return ProjectAreaUtil.getProjectAreas(context,projectHasMemberUrl);
    }
	
	/**
	 * GETs the location on behalf of the incoming request and parses the body into project areas.
	 * A null response, or any exception during reading or parsing, yields null; the exception is
	 * only printed.
	 */
	public static List<JFSProjectAreaResource> getProjectAreas(
			IInternalHttpServiceExecutionContext context, String location)
			throws Exception {

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.getResource(location, context.getRequest());
		
		if (jfsResponse != null) {
		
			try {
				InputStream inputStream = jfsResponse.getEntity().getContent();
			
				SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
				// A new handler is made per call because it collects the parsed areas as SAX
				// events arrive.
				SAXJfsProjectAreaResourceHandler projectAreasHandler = new SAXJfsProjectAreaResourceHandler();
				saxParser.parse(inputStream, projectAreasHandler);
				
				return projectAreasHandler.getParsedProjectAreas();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.finalizeResponse(jfsResponse);
			}
		}
		return null;
	}
	
	/**
	 * Same parse path as the context-based overload, for callers that hold only a client and the
	 * incoming request; it always reads the configured project-areas collection.
	 */
	public static List<JFSProjectAreaResource> getProjectAreas(IHttpClientWrapperService httpClient,
			HttpRequest incomingRequest) 
			throws Exception {

		String location = Config.getInstance().getJFSServiceFor("jp06:projectAreas");
		HttpResponse jfsResponse = httpClient.getResource(location, incomingRequest);
		
		if (jfsResponse != null) {
		
			try {
				InputStream inputStream = jfsResponse.getEntity().getContent();
			
				SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
				SAXJfsProjectAreaResourceHandler projectAreasHandler = new SAXJfsProjectAreaResourceHandler();
				saxParser.parse(inputStream, projectAreasHandler);
				
				return projectAreasHandler.getParsedProjectAreas();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.finalizeResponse(jfsResponse);
			}
		}
		return null;
	}
	
	/**
	 * Reads the roles URL from the given project and parses the response with the role handler;
	 * failures give null as in getProjectAreas.
	 */
	public static List<JFSRoleResource> getProcessRoles(
			IInternalHttpServiceExecutionContext context,
			JFSProjectAreaResource project) throws Exception {

		String location = project.getRolesUrl();
		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.getResource(location, context.getRequest());
		
		if (jfsResponse != null) {
		
			try {
				InputStream inputStream = jfsResponse.getEntity().getContent();
			
				SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
				SAXJfsRoleResourceHandler rolesHandler = new SAXJfsRoleResourceHandler();
				saxParser.parse(inputStream, rolesHandler);
				
				return rolesHandler.getParsedMembers();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.finalizeResponse(jfsResponse);
			}
		}
		return null;
	}

	/**
	 * Resolves the owning context URL of a resource, trying the multi-fetch cache first and the
	 * query service second. It returns null when neither source gives a resourceContext or when
	 * the context is the public one.
	 */
	public static String getProjectForResource(String resourceURI, IInternalHttpServiceExecutionContext context) throws InvalidQuerySyntax, IOException {
		
		MultiFetchCacheService service = context.getService(MultiFetchCacheService.class);
		ICacheType cacheType = MultiFetchCacheType.INSTANCE; 
		IAggregateCacheEntry cacheEntry = service.getCacheEntry(cacheType, resourceURI, context);

		String contextUrl = null;
		InputStream inputStream = null;

		if (cacheEntry != null) {
			// we found the URI in the MFC Cache, therefore let's build a RDF search
			// result xml which contains the owning-context info. 
			StringBuffer indices = new StringBuffer();
			indices.append(MultiFetchServiceInternal.RDF_XML_Start);
			indices.append(MultiFetchServiceInternal.RDF_DESC_XML_Start_1);
			// The URI is escaped because it lands inside XML markup, while the cached fragment at
			// 277 is inserted as-is since it is already markup.
			indices.append(escapeXml(resourceURI));
			indices.append(MultiFetchServiceInternal.RDF_DESC_XML_End_1);
			indices.append(((Map<String, String>) cacheEntry.getContents()).get(resourceURI));
			indices.append(MultiFetchServiceInternal.RDF_DESC_XML_End_2);
			indices.append(MultiFetchServiceInternal.RDF_XML_End);
			
			// The document is encoded as UTF-8 bytes because the parser reads from a stream.
			inputStream = new ByteArrayInputStream(indices.toString().getBytes(CharSet.Utf8.toString()));
			DescribeQueryResultsParser parser = new DescribeQueryResultsParser(inputStream);
			DescribeResult describeResult = parser.getDescribeResultMap().get(resourceURI);
			if (describeResult != null) {
				DescribeEntry resourceContext = describeResult.getFirstDescribeEntry("resourceContext");
				if (resourceContext != null) {
					contextUrl = resourceContext.getValue();
				}
			}
		}

		// Not found in the cache, ask the query service
		if (contextUrl == null) {
			// Also reached when the cache had an entry that gave no resourceContext; a missing key
			// in the describe map leaves contextUrl null.
			Map<String, String> describe = QueryServiceUtil.describe(resourceURI, context);
			contextUrl = describe.get("resourceContext");
		}

		// The public context is not treated as a project
		if(contextUrl != null && contextUrl.endsWith("/_PUBLIC_CONTEXT")){
			contextUrl = null;
		}
		return contextUrl;
	}
	
	/**
	 * Builds a ProjectContext from the request and returns its owning context URL.
	 */
	public static String getProjectForContext(HttpRequest request) throws IOException{
		ProjectContext context = new ProjectContext(request);
		return context.getOwningContextUrl();
	}

    /**
     * Add the jfs-owning context header to the request if it is not set yet
     * 
     * @param context
     * @param projectContext
     */
	public static void updateRequestWithResourceContext(IInternalHttpServiceExecutionContext context, ProjectContext projectContext) {
		HttpRequest request = context.getRequest();
		// The header counts as missing when absent or when its value is null. An existing value is
		// never overwritten, and addHeader appends instead of replacing.
		if(request.getFirstHeader("net.galbenia.jfs.owning-context") == null || request.getFirstHeader("net.galbenia.jfs.owning-context").getValue() == null){
			Header header = new BasicHeader("net.galbenia.jfs.owning-context", projectContext.getOwningContextUrl());
			request.addHeader(header);
		}
	}

	/**
	 * Runs the full check: with licenseCheckOnly false a granted license alone never lets a
	 * refused operation through.
	 */
	public static void checkPermissions(IInternalHttpServiceExecutionContext context, String operationUrl, ProjectContext projectContext) throws IOException, RRSException, Exception {
		checkPermissions(context,operationUrl,projectContext,false);
	}
	
	public static void checkPermissions(IInternalHttpServiceExecutionContext context, String operationUrl, ProjectContext projectContext,
			boolean licenseCheckOnly) throws IOException, RRSException, Exception {
		
        // The operation id is the last path segment of operationUrl; for example
        // ".../operations/save" gives ".../process-security/operations/save/report". With no
        // slash, lastIndexOf returns -1, so the whole string is used.
        String jfsOperationUrl = Config.getInstance().getJFSServerURL() +
            "/process-security/operations/" + operationUrl.substring(operationUrl.lastIndexOf("/") + 1) + "/report"; 
        // The owning context URL goes in unencoded, and the action is always modify.
        String securityUrl = jfsOperationUrl + "?" + "context=" + projectContext.getOwningContextUrl() + "&action=modify";

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.getResource(securityUrl, context.getRequest());
		try {
			InputStream inputStream = jfsResponse.getEntity().getContent();
			// A null body means there is no report to check, so the operation is allowed.
			if(inputStream == null) {
				// no operation report to check
				return;
			}
			SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
			SAXJFSOperationReportHandler operationReportHandler = new SAXJFSOperationReportHandler();
			saxParser.parse(inputStream, operationReportHandler);
			// If the status is not OK, the functional user passes; otherwise a license-only check
			// with a granted license passes; otherwise the check fails with the report's messages,
			// or the default forbidden message when those are empty.
			if (!"OK".equals(operationReportHandler.getOverallStatus())) {
				// Costs an extra request to the current-user service, made only when the report is
				// not OK.
				if(isFunctionalUser(context)){
					//this is the functional user allow this
				} else { 
					String customMessage = operationReportHandler.getMessagesString();
					if (customMessage == null || customMessage.length() == 0) {
						customMessage = ServerMessages.Process_Operation_Forbidden;
					}
					if(licenseCheckOnly && operationReportHandler.getLicenseGranted()){
						//only the license is checked and it is granted
					} else {
						logger.debug("User doesn't have permissions to the requested operation or action(s): " + operationReportHandler.getActionsNotAllowed().toString());
						throw RRSException.newMethodForbiddenException(customMessage);
					}
				} 
			}
		} catch (SAXException e) {
			logger.debug( "Exception occurred while parsing the operation report", e );
			throw RRSException.newMethodForbiddenException(ServerMessages.Process_Operation_Forbidden);
		} finally {
			httpClient.finalizeResponse(jfsResponse);
		}
	}


	/**
	 * Exact string comparison of the current user URL with the users service URL plus
	 * "/rrs-daemon". A null current user gives false.
	 */
	public static boolean isFunctionalUser(IInternalHttpServiceExecutionContext context) throws Exception{
		
		String currentUserUrl = getCurrentUser(context);
		
		String functionalUserUrl = Config.getInstance().getJFSServiceFor("jfs:users") + "/" + "rrs-daemon";

		return functionalUserUrl.equals(currentUserUrl);
	}
	
	/**
	 * A null response or 401 throws UnexpectedResponseException; 302 takes the Location path from
	 * "/users" on and prefixes the configured server URL; 200 reads the body as the user URL; any
	 * other status returns null. For example, a Location of ".../jts/users/u1" becomes server URL
	 * + "/users/u1".
	 */
	public static String getCurrentUser(IInternalHttpServiceExecutionContext context) throws Exception {
    	IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

    	HttpResponse whoamiResponse = httpClient.getResource(Config.getInstance().getJFSServiceFor("jfs:currentUser"), context.getRequest());
		String userUrl = null;
		try {
			if (whoamiResponse == null || whoamiResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				throw new UnexpectedResponseException(whoamiResponse);
			} else if (whoamiResponse.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
				String relativeUserUri = whoamiResponse.getFirstHeader("Location").getValue();
					relativeUserUri = relativeUserUri.substring(relativeUserUri.indexOf("/users"));
					userUrl = Config.getInstance().getJFSServerURL() + relativeUserUri;

			} else if (whoamiResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				userUrl = StreamUtil.inputStreamToString(whoamiResponse.getEntity().getContent());
			}

		} finally {
			httpClient.finalizeResponse(whoamiResponse);
		}
		
		return userUrl;
	}
}
