/*
 * Serves the project-template service by moving template descriptors and archives between
 * front-side URLs and JFS storage, waiting on asynchronous template application, and checking
 * request permissions and content. Front-side URLs are mapped to storage locations by their last
 * path segment. The HTTP client service is fetched from the execution context on each call, and
 * each fetching method releases its response in a finally block.
 * waitUntilProjectTemplateApplicationIsComplete reads the "<templateUrl> <percentage>" status or
 * the failure message that ProjectTemplatesPostRequest publishes. validateRequest builds a diff or
 * creation descriptor and passes it to the validator registered for the project-templates service.
 */
package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplate;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.validation.ProjectTemplateDiffService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.osgi.util.NLS;

public class ProjectTemplateUtil {
	
	private static Log logger = LogFactory.getLog(ProjectTemplateUtil.class);
	/**
	 * Single shared instance; the class keeps no per-call state, so every caller can use it.
	 */
	private static ProjectTemplateUtil INSTANCE = new ProjectTemplateUtil();
	public static ProjectTemplateUtil getInstance(){
		return INSTANCE;
	}
	
	/**
	 * Reason phrase sent with the 202 status in setAcceptedStatusLineOnResponse.
	 */
	private static final String ACCEPTED_TEXT = "Accepted";

	/**
	 * Passes the incoming request to the client for the storage GET and returns the response
	 * unreleased, so the caller must finalize it.
	 */
	public HttpResponse doGetProjectTemplateResponse(String frontSideUrl, IInternalHttpServiceExecutionContext context) throws Exception {
		String storageUrl = getLocation(frontSideUrl);
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		return httpClient.getResource(storageUrl, context.getRequest());
	}
	/**
	 * Any non-200 response is turned into an UnexpectedResponseException carrying the URL, status
	 * code and reason phrase.
	 */
	public ProjectTemplate doGetProjectTemplatePojo(String frontSideUrl, IInternalHttpServiceExecutionContext context) throws Exception {
		
		HttpResponse jfsResponse = doGetProjectTemplateResponse(frontSideUrl, context);
		
		ProjectTemplate projectTemplate = null;
		try {
			if(jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == 200) {
				
				projectTemplate = new ProjectTemplate();
				// The front-side URL, not the storage URL, becomes the POJO's resource URL.
				projectTemplate.setResourceURL(frontSideUrl);
				// The body is fully read here, before the finally block releases the response.
				projectTemplate.deserialize(jfsResponse.getEntity().getContent());
			}
			else {
				throw new UnexpectedResponseException(NLS.bind(ServerMessages.ProjectTemplateUtil_Referenced_archive_could_not_be_ret_, 
						new Object[] {frontSideUrl, jfsResponse.getStatusLine().getStatusCode(), jfsResponse.getStatusLine().getReasonPhrase()}), 
						jfsResponse);
			}
		}
		finally {
			// Runs on success and on the thrown exception, so the storage connection is released
			// either way.
			if (jfsResponse != null) {
				IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
				httpClient.finalizeResponse(jfsResponse);
			}
	
		}
		return projectTemplate;
	}
	
	/**
	 * Makes two round trips: one for the descriptor, which names the archive, and one for the
	 * archive itself.
	 */
	public InputStream getTemplateArchive(String templateUrl, IInternalHttpServiceExecutionContext context) throws Exception {
		ProjectTemplate projectTemplate = doGetProjectTemplatePojo(templateUrl, context);
		return getTemplateArchive(templateUrl, projectTemplate, context);
	}

	public InputStream getTemplateArchive(String templateUrl, ProjectTemplate projectTemplate,  IInternalHttpServiceExecutionContext context) throws Exception {
		
		String archiveRelUri = projectTemplate.getArchive();
		// The archive reference is resolved against the template URL and then mapped to storage by
		// its last segment; for example, template ".../projecttemplates/t1" with archive "a1"
		// becomes storage URL + namespace + "/a1".
		String archiveFrontSideUrl = getLocation(RelativeUriUtil.resolveRelativeUri(templateUrl, archiveRelUri));
		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse httpResponse = httpClient.getResource(archiveFrontSideUrl, context.getRequest());
		InputStream templateStream = null;
		try {
			if(httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
				templateStream = httpResponse.getEntity().getContent();
			}
			else {
				throw new UnexpectedResponseException(httpResponse);
			}
		}
		finally {
			if (httpResponse != null) {
				httpClient.finalizeResponse(httpResponse);
			}
		}		
		// The stream is taken from the entity before the finally block finalizes the response.
		return templateStream;
	}
	
	public byte[] getTemplateArchiveAsBytes(String templateUrl, ProjectTemplate projectTemplate,  IInternalHttpServiceExecutionContext context) throws Exception {
		
		String archiveRelUri = projectTemplate.getArchive();
		String archiveFrontSideUrl = getLocation(RelativeUriUtil.resolveRelativeUri(templateUrl, archiveRelUri));
		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse httpResponse = httpClient.getResource(archiveFrontSideUrl, context.getRequest());
		byte[] templateBytes = null;
		try {
			if(httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream stream = httpResponse.getEntity().getContent();
				// Copies the whole body into memory while the response is still open, so the bytes
				// stay usable after finalizeResponse.
				templateBytes = StreamUtil.toBytes(stream);
			}
			else {
				throw new UnexpectedResponseException(httpResponse);
			}
		}
		finally {
			if (httpResponse != null) {
				httpClient.finalizeResponse(httpResponse);
			}
		}		
		return templateBytes;
	}
	
	/*package*/ String getFrontSideUrl(String requestURI) {
		
		// Uses the service name, while getLocation uses the namespace; a URI ".../x/t1" gives
		// front-side URL + "/" + name + "/t1".
		String name = getLastSegment(requestURI);
		String namespace = RRCConstants.Service.ProjectTemplates.getName();
				return Config.getInstance().getRDMFrontSideURL() + "/" + namespace + "/" + name;
	}

	/*package*/ String getLocation(String requestURI) {

		String name = getLastSegment(requestURI);
		String namespace = RRCConstants.Service.ProjectTemplates.getNamespace();
		// No "/" is added between the storage URL and the namespace, so the storage URL or
		// namespace must supply it.
		return Config.getInstance().getJFSStorageUrl() + namespace + "/" + name;
	}
	
	private String getLastSegment(String requestURI) {

		// A URI with no "/" gives lastIndexOf -1, so the whole string is returned.
		return requestURI.substring(requestURI.lastIndexOf("/") + 1);
	}
	

	public static String queryForProjectTemplate(String title, IInternalHttpServiceExecutionContext context) throws Exception { 
		
	    // The template service URI is built the same way as in getFrontSideUrl, so dc:isPartOf
	    // matches the stored templates.
	    String projectTemplatesServiceURI = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.ProjectTemplates.getName();
	    String query = "rdf:type=<" + RRMProjectTemplates.projectTemplateType + "> and dc:isPartOf=<" + projectTemplatesServiceURI + "> and dc:title=\"" +
	    		title + "\"";
	    QueryResults queryResults = QueryServiceUtil.query(query, null, null, context, false);
	    Iterator iterator = queryResults.getResults().iterator();
	    // Only the first match is used; with no match the result is null.
	    if (iterator.hasNext()) {
	    	Result result = (Result) iterator.next();
	    	return result.getBindingByName("resource").getUri();
	    }
	    return null;
	}
	
	/**
	 * Polls the status URL every 5 seconds until the task reports a percentage of at least 100,
	 * which returns the template URL, or reports the failure message, which returns null.
	 */
	public static String waitUntilProjectTemplateApplicationIsComplete(String statusUrl, IInternalHttpServiceExecutionContext context) throws Exception {
		
		String templateUrl = null;
		while(templateUrl == null) {
			
			HttpResponse jfsResponse = null;
			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
			try {
				jfsResponse = httpClient.getResource(statusUrl, context.getRequest());
				if(jfsResponse.getStatusLine().getStatusCode() == 200) {
					Model model = RRMModel.initialiseRRMModel();
					// The same placeholder URI serves as the base for reading and as the lookup
					// key, so a status subject with an empty about attribute can be found.
					BaseJenaServiceClient.readStreamIntoModel("http://emptyAboutUrlWorkaround", model, jfsResponse.getEntity().getContent());
					Resource resource = model.getResource("http://emptyAboutUrlWorkaround");
					Property property = model.createProperty(RRS30.getURI(), "taskProgress");
					Statement statement = resource.getProperty(property);
					
					// If the taskProgress property is absent this throws; the catch below then
					// sleeps and polls again.
					String status = statement.getLiteral().getString();
					if (logger.isInfoEnabled()){
						logger.info("CRRRS4100I  " + statusUrl + " - status: " + status);
					}
					// status is either "<templateUrl> <percentage>" or a failure message
					StringTokenizer st = new StringTokenizer(status, " ");
					if(st.countTokens() > 1) {
						String result = st.nextToken();
						String percentage = st.nextToken();
						
						// A non-numeric percentage throws NumberFormatException, which is handled
						// like any other error by sleeping and retrying.
						int value = Integer.valueOf(percentage).intValue();
						if(value >= 100) {
							templateUrl = result;
							break;
						}
					}
					else if (status.indexOf(ServerMessages.ProjectTemplatePostRequest_10) > -1){
						// Matches the message ProjectTemplatesPostRequest publishes when execution
						// fails; the loop stops and null is returned.
						break;
					}
				}
				// Reached after a non-200 response or an unfinished status, so the next poll waits
				// 5 seconds.
				Thread.sleep(5000);
			}
			catch(Exception e) {
				// keep polling
				e.printStackTrace();
				// Errors are logged and polling continues, so this method returns only on
				// completion or the failure message.
				Thread.sleep(5000);
			}
			finally {
				try {
	                // Guarded with its own catch so that a failure to release one response does
	                // not end the loop.
	                httpClient.finalizeResponse(jfsResponse);
                } catch (Exception e) {
	                e.printStackTrace();
                }
            }
		}
		
		return templateUrl;
	}
	
	/**
	 * Parses the submitted RDF, builds a diff against the stored template for PUT or a creation
	 * descriptor for POST, and runs the change validator; the bytes are returned unchanged.
	 */
	public byte[] validateRequest(final IInternalHttpServiceExecutionContext context, byte[] resourceBytes, String resourceURI) throws Exception {
		final HttpRequest request = context.getRequest();

		Model toModel = RRMModel.initialiseRRMModel();
		// The target URI is the parse base, so relative subjects in the body resolve to it.
		toModel.read(new ByteArrayInputStream(resourceBytes), resourceURI, null);

		IResourceDiffService diffService = new ProjectTemplateDiffService();

		if (diffService != null) {
			IResourceDiffDescriptor diffDescriptor = null;
			if (HttpConstants.HttpMethod.PUT.name().equals(request.getRequestLine().getMethod())) {
				StringWriter bookmarkStringWriter = new StringWriter();
				// The current template is fetched from storage and serialized so it can be
				// reparsed with the same base as the new content.
				doGetProjectTemplatePojo(resourceURI, context).getResourceModel().write(bookmarkStringWriter, "RDF/XML-ABBREV");
				String resourceString = bookmarkStringWriter.toString();
				// Strips the absolute URI from attribute values, so rdf:about="X" becomes
				// rdf:about=""; reparsing with base X then gives both models the same subject URIs
				// to compare.
				resourceString = resourceString.replace(resourceURI + "\"", "\"");
				byte[] currentResourceBytes = resourceString.getBytes(com.ibm.rdm.fronting.server.common.CharSet.Utf8.toString());
				Model fromModel = RRMModel.initialiseRRMModel();
				fromModel.read(new ByteArrayInputStream(currentResourceBytes), resourceURI, null);
				try {
					diffDescriptor = diffService.getDiffDescriptor(fromModel, toModel);
				} catch (IllegalArgumentException e) {
					// Diff failures reported as IllegalArgumentException are turned into a
					// method-forbidden error.
					throw RRSException.newMethodForbiddenException(e.getMessage());
				}
			} else if (HttpConstants.HttpMethod.POST.name().equals(request.getRequestLine().getMethod())) {
				try {
					diffDescriptor = diffService.getCreationDescriptor(toModel);
				} catch (IllegalArgumentException e) {
					throw RRSException.newMethodForbiddenException(e.getMessage());
				}
			}

			// For methods other than PUT and POST the descriptor is still null when it reaches the
			// validator lookup.
			validateResourceDiffs(context, RequestUtils.getRequestURI(request), diffDescriptor);
		}
		return resourceBytes;
	}

	/**
	 * Throws one validation exception that holds all errors; when no validator is returned for the
	 * descriptor, the changes pass.
	 */
	private void validateResourceDiffs(IInternalHttpServiceExecutionContext context, String requestURI, IResourceDiffDescriptor diffDescriptor) throws Exception, RRSException {
		IValidatorsService validatorsService = new DefaultValidatorsService();
		IResourceChangeValidator changeValidator = validatorsService.getValidatorForResourceChanges(context, RRCConstants.Service.ProjectTemplates, diffDescriptor);
		if(changeValidator != null) {
			List<ValidationError> errors = changeValidator.validateChanges(diffDescriptor);
			if(errors.size() > 0){
				throw DefaultValidatorsService.buildValidationErrorException(errors);
			}
		}
	}

	public String buildStatusUrlForProjectUrl(String projectUrl){
		
		// The project URL is appended as given, as the resourceContext query parameter of the
		// status resource.
		return Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.ProjectTemplates
				.getName() + "/" + "status"
				+ "?"+"resourceContext"+"=" +projectUrl;
	}

	/**
	 * Either the Jazz admin role or the Jazz project admin role is enough; without both, a
	 * method-forbidden error is thrown.
	 */
	public void checkSecurity(IInternalHttpServiceExecutionContext context) throws RRSException {
		if(!RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzAdmins) && 
				!RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzProjectAdmins)) {
			
			throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
		}
	}

	public void setAcceptedStatusLineOnResponse(IInternalHttpServiceExecutionContext context) {
		// Uses the request's protocol version so the 202 Accepted answer matches the client's HTTP
		// version.
		BasicStatusLine statusLine = new BasicStatusLine(context.getRequest().getProtocolVersion(), 202, ACCEPTED_TEXT);

		context.getResponse().setStatusLine(statusLine);
	}
	
}
