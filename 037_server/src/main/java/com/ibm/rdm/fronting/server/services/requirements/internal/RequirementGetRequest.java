/*
 * Serves a GET for a requirement by running the inherited GET and then rewriting the returned RDF
 * model before it goes back in the response body. The constructor prepares a describe command for
 * the same request URI and exposes it through getSubCommands; its results later supply creation
 * data, project context and parent folder. execute calls preExecute first, and preExecute takes
 * over the whole request when a "details" query parameter is present. Otherwise the inherited GET
 * runs and postExecute processes the XHTML response. Both paths then strip denormalized triples,
 * add system attribute values and re-serialize the model with a new Content-Length.
 */
package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IBatchableCommand;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandComposite;
import com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.request.bufferedContent.BufferHttpResponseCommand;
import com.ibm.rdm.fronting.server.core.request.xhtml.XhtmlResponseProcessorCommand;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.requirements.IAttributeDenormalizerHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;

public class RequirementGetRequest extends RRSGetRequest implements IBatchableCommand {	
	private static final String URL_PARAM_DETAILS = "details";
	private static final String URL_PARAM_REVISION = "revision";
	/**
	 * Query-string prefixes for the detail stubs built in doGetRequirementDetails; the resource
	 * path is appended to them unencoded, except for LINKS_URL.
	 */
	private static final String COMMENTS_URL = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Comments.getName()+ "?resourceURI=";
	private static final String TAGS_URL = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Tags.getName() + "?" + "taggedResource" + "=";
	private static final String FOLDERS_URL = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Folders.getName() + "?" + "containedResource" + "=";
	private static final String LINKS_URL = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Links.getName() + "?" + "sourceOrTarget" + "=";
	
	/**
	 * Holds the describe command for batching; it holds one entry even when that entry is null.
	 */
	private List<IBatchableCommand> subCommands = new ArrayList<IBatchableCommand>();
	/**
	 * Stays null if creating the describe command threw;
	 * updateRequirementModelWithSystemProperties then skips all describe and fallback lookups, so
	 * the project context stays null.
	 */
	private DescribeRequest describeRequest = null;

	/**
	 * Fixed at construction; the two-argument create passes true.
	 */
	private final boolean shouldRemoveDenormalizedTriples;
	
	private static Log _logger = LogFactory.getLog(RequirementGetRequest.class);

	/**
	 * Create new instance of RequirementGetRequest
	 *  
	 * @param context
	 * @param domainService
	 * @param removeDenormalizedTriples
	 */
	protected RequirementGetRequest(IInternalHttpServiceExecutionContext context, 
			IInternalDomainService domainService, boolean removeDenormalizedTriples) {
		super(context, domainService);
		
		this.shouldRemoveDenormalizedTriples = removeDenormalizedTriples;
		
		//TODO: these should be filled with data from this request, or just use this request
		Map<String, String> headers = Collections.emptyMap();
		// Taken from the incoming request and reused as the target of the describe command,
		// together with its access token and correlation id.
		String requestURI = RequestUtils.getRequestURI(context.getRequest());

		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		try {
			IInternalHttpServiceExecutionContext commandContext =
					internalExecutionService.createCommandContextForDescribe(
							internalExecutionService.getAccessTokenFromRequest(context.getRequest()),
							RRCConstants.Service.Resources, requestURI, headers,
							internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));

			// Any failure here, including a failed cast, is only logged, so the object is still
			// built and describeRequest stays null.
			describeRequest = (DescribeRequest) DescribeRequest.create(commandContext, new RequirementServiceInternal());
		} catch (Exception e) {
			
			_logger.error(e);
		}
		// Added whether or not creation succeeded.
		subCommands.add(describeRequest);
	}
	
	@Override
	protected void execute() throws Exception {
		// preExecute returns false when the details path has already run the GET and written the
		// response, so neither super.execute nor postExecute runs again.
		boolean shouldExecute = this.preExecute();
		if (!shouldExecute) {
			return;
		}
		super.execute();
		
		postExecute();
	}
	
	public void postExecute() throws Exception, IOException,
	UnsupportedEncodingException {
		// The full request URI, query string included; it is split below to get the subject
		// resource path.
		String requestURI = RequestUtils.getRequestURI(((IInternalHttpServiceExecutionContext) context).getRequest());
		HttpResponse response = ((IInternalHttpServiceExecutionContext) context).getResponse(); 
		// If a response is bad, can't process its content	
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			// we want a full validation of the incoming xhtml and for the processor
			// to do the abbreviation so we set those parameters
			httpContext.putObject(IInternalServiceExecutionContext.VALIDATION_STYLE.class, IInternalServiceExecutionContext.VALIDATION_STYLE.VALIDATION_AND_TRANSFORMATION);
			// After processing, the parsed model is read from the context under JENA_MODEL; a
			// missing model makes the check below throw.
			context.putObject(IInternalServiceExecutionContext.RETURN_STYLE.class, IInternalServiceExecutionContext.RETURN_STYLE.INTERNAL_CONTEXT);
			processXhtmlResponse((IInternalHttpServiceExecutionContext) context);
			// if it didn't work then throw an error not try and process it
			IInternalHttpServiceExecutionContext hCtx = (IInternalHttpServiceExecutionContext) context;
			// The status is read again because the XHTML processing may have changed the response;
			// only 200 and 201 go on to model processing.
			int code = hCtx.getResponse().getStatusLine().getStatusCode();
			String reason = hCtx.getResponse().getStatusLine().getReasonPhrase();
			if (code != HttpStatus.SC_OK && code != HttpStatus.SC_CREATED) {
				throw new RRSException(String.format("Could not process the Xhtml response. Code: %s Reason: %s", code, reason));
			}
			
			Model requirementModel = (Model) context.getObject(IInternalServiceExecutionContext.JENA_MODEL);
			if (requirementModel == null) {
				throw new RRSException("The resource model is null. Could not process the response.");
			}
			// Splitting on '?' keeps only the path; for example "/resources/abc?revision=3" gives
			// "/resources/abc", the subject URI used for lookups in the model.
			String[] uriQuerySplit = requestURI.split("\\?");
			
			String resourceUriPath = uriQuerySplit[0];
			
			removeDenormalizedTriples(requirementModel, resourceUriPath);
			
			Map<String, String> queryParams = RequestUtils.buildQueryParamsMap(requestURI);
			// The method adds the attribute values to the model it is given and returns that same
			// instance.
			Model updatedModel = updateRequirementModelWithSystemProperties((IInternalHttpServiceExecutionContext) context, resourceUriPath, requirementModel, queryParams.get(URL_PARAM_REVISION));
			if (updatedModel != null) {
				requirementModel = updatedModel;
			}			
			// Replaces the response body with the modified model.
			this.convertModelURIsToAbsolute(requirementModel);
		}
	}

	@Override
	public boolean preExecute() throws Exception, UnsupportedEncodingException {
		// Returns true only when handleRequest did not handle the request itself, that is when no
		// "details" parameter is present.
		String requestURI = RequestUtils.getRequestURI(((IInternalHttpServiceExecutionContext) context).getRequest());
		if (handleRequest((IInternalHttpServiceExecutionContext) context, requestURI)) {
			return false;
		}
		return true;
	}

	/**
	 * Collects four system values and attaches them as attribute values on the requirement. Last
	 * modifier and modified time come from response headers and serve as defaults for creator and
	 * created. Describe entries in the dcterms namespace override those defaults and also give the
	 * project context and parent folder. When there is no describe result, the project context
	 * comes from an owning-context header or from the describe of the requirement's type.
	 */
	private Model updateRequirementModelWithSystemProperties(IInternalHttpServiceExecutionContext context, String baseRequestURI, Model originalModel, String revisionNum) throws Exception {
		Model requirementModel = null;
		String created = null;
		String creator = null;
		String contributor = null;
		String modified = null;

		Header hdr = context.getResponse().getFirstHeader("X-Last-Modified-User");
		if (hdr != null) {
			contributor = hdr.getValue();
		}
		hdr = context.getResponse().getFirstHeader("X-Last-Modified-XSD");
		if (hdr != null) {
			modified = hdr.getValue();
		}
		// Until the describe result supplies them, creator and creation time default to the last
		// modifier and last modified time.
		creator = contributor;
		created = modified;
		String projectContextURL = null;
		String folderURL = null;
		if  (describeRequest != null) {
			// A null status means the describe command has not run yet, so it is run here
			// synchronously; a batch runner may already have run it as a sub-command.
			if (describeRequest.getStatus() == null) {
				describeRequest.call();
			}
			DescribeResult describe = describeRequest.getDescribeResult();
			if (describe != null && describe.getDescribeEntryList() != null) {
				DescribeEntry describeEntry = describe.getFirstDescribeEntryNS("created","http://purl.org/dc/terms/");
				if (describeEntry != null) {
					created = describeEntry.getValue();
				}
				describeEntry = describe.getFirstDescribeEntryNS("creator", "http://purl.org/dc/terms/");
				if (describeEntry != null) {
					creator = describeEntry.getValue();
				}
				describeEntry = describe.getFirstDescribeEntry("resourceContext");
				if (describeEntry != null) {
					projectContextURL = describeEntry.getValue();
				}
				describeEntry = describe.getFirstDescribeEntry("parent");
				if (describeEntry != null) {
					folderURL = describeEntry.getValue();
				}
				
			} else {
				// Reached only when the describe returned no result or no entry list.
				hdr = context.getResponse().getFirstHeader("X-Jazz-Owning-Context");
				if (hdr != null) {
					projectContextURL = hdr.getValue();
					if (projectContextURL != null) {
						IProjectAreaService projectAreaService = context.getService(IProjectAreaService.class);
						// The header value is turned into an absolute project URI by the project
						// area service.
						projectContextURL = projectAreaService.getAbsoluteProject(projectContextURL);
					}
				}
				// Second fallback: the project context of the requirement's type, found by
				// describing the ofType resource when it is a URI resource.
				if (projectContextURL == null) {
					Resource requirementResource = originalModel.getResource(baseRequestURI);
					Statement property = requirementResource.getProperty(RRMRequirements.ofType);
					if (property != null) {
						if (property.getObject().isResource()) {
							Resource resource = property.getResource();
							if (resource != null) {
								String uri = resource.getURI();
								DescribeResult typeDescribe = QueryServiceUtil.describe(uri, null, context);
								if (typeDescribe != null && typeDescribe.getDescribeEntryList() != null) {
									DescribeEntry describeEntry = typeDescribe.getFirstDescribeEntry("resourceContext");
									if (describeEntry != null) {
										projectContextURL = describeEntry.getValue();
									}
								}
							}
						}
					}
				}
			}
		}
		// The owning context on the request context wins; the project context found above is used
		// only when that value is null or empty.
		String owningContext = context.getJfsOwningContext();
		if (owningContext == null || owningContext.length() == 0) {
			owningContext = projectContextURL;
		}
		requirementModel = originalModel; 
		if (owningContext != null) {
			IProjectTypeSystemProvider typeSystemProvider = context.getService(IProjectTypeSystemProvider.class);
			IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(owningContext);
			Resource requirementResource = requirementModel.getResource(baseRequestURI);
			// Each of the four blocks links a new blank node through hasAttrVal before looking up
			// the definition, so the node stays attached without properties when the type system
			// has no such definition.
			Resource hasAttrDefResource = requirementModel.createResource();
			requirementResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
			Resource wellKnownAttributeDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.CreatedOn, context);
			if( wellKnownAttributeDefinition != null) {		
				hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, wellKnownAttributeDefinition);
				// Stored as an xsd:dateTime typed literal, from the X-Last-Modified-XSD header or
				// the dcterms created entry.
				hasAttrDefResource.addProperty(RDF.value, created, XSDDatatype.XSDdateTime);
			}
			
			hasAttrDefResource = requirementModel.createResource();
			requirementResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
			wellKnownAttributeDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Creator, context);
			if( wellKnownAttributeDefinition != null) {	
				hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, wellKnownAttributeDefinition);
				// Creator and contributor are stored as resources named by their URI strings, not
				// as literals.
				hasAttrDefResource.addProperty(RDF.value, requirementModel.createResource(creator));
			}
			
			hasAttrDefResource = requirementModel.createResource();
			requirementResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
			wellKnownAttributeDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ModifiedOn, context);
			if( wellKnownAttributeDefinition != null) {	
				hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, wellKnownAttributeDefinition);
				hasAttrDefResource.addProperty(RDF.value, modified, XSDDatatype.XSDdateTime);
			}
			
			hasAttrDefResource = requirementModel.createResource();
			requirementResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
			wellKnownAttributeDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Contributor, context);
			if( wellKnownAttributeDefinition != null) {	
				hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, wellKnownAttributeDefinition);
				hasAttrDefResource.addProperty(RDF.value, requirementModel.createResource(contributor));
			}
		}
		// These headers are set whenever the values were found, even when no owning context
		// allowed the attribute values to be added.
		if (projectContextURL != null) {
			context.getResponse().setHeader("net.galbenia.jfs.owning-context", projectContextURL);
		}
		if (folderURL != null) {
			context.getResponse().setHeader("Parent-Folder", folderURL);
		}

		return requirementModel;
	}


	/**
	 * Returns an absolute URI under the JFS server when the context path lies under the
	 * project-areas path relative to that server, and null otherwise. The server URL gets a
	 * trailing slash and the context loses a leading one; for example "/process/x" is compared as
	 * "process/x". A null input returns null.
	 */
	private String makeJfsAbsolute(String projectContextURL) {
		if (projectContextURL != null) {
			String jfsServerUrl = Config.getInstance().getJFSServerURL();
			if (!jfsServerUrl.endsWith("/")) {
				jfsServerUrl  += "/";
			}
			if (projectContextURL.startsWith("/")) {
				projectContextURL = projectContextURL.substring(1);
			}
			String jfsProjectAreasUrl = Config.getInstance().getJFSProjectAreasUrl();
			String relativeProjectUri = RelativeUriUtil.getRelativeUri(jfsProjectAreasUrl, jfsServerUrl);
			if (projectContextURL.startsWith(relativeProjectUri)) {
				projectContextURL = RelativeUriUtil.resolveRelativeUri(jfsServerUrl, projectContextURL);
			} else {
				projectContextURL = null;
			}
		}
		return projectContextURL;
	}

	@Override
	protected void validate() throws Exception {
		super.validate();
	}
	
	/**
	 * Default factory; denormalized triples are removed.
	 */
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		return new RequirementGetRequest(context, domainService, true);
	}
	
	/**
	 * Lets a caller keep the denormalized triples by passing false.
	 */
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, boolean removeDenormalizedTriples) {
		return new RequirementGetRequest(context, domainService, removeDenormalizedTriples);
	}
	
	/**
	 * Serializes with an empty base URI and replaces the response entity; Content-Length is set
	 * again because the new body usually differs in size from the original.
	 */
	protected void convertModelURIsToAbsolute(Model updatedModel) throws UnsupportedEncodingException {
		ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
		
		updatedModel.write(newModelContent, "RDF/XML-ABBREV", "");			

		// update the response with the new model content
		// Need to reset content-length due to converting uris and adding data
		byte[] byteArray = newModelContent.toByteArray();
		this.setResponseEntity(httpContext.getResponse(), new ByteArrayInputStream(byteArray));		
		httpContext.getResponse().setHeader("Content-Length", "" + byteArray.length);
	}
	
	/**
	 * @param outgoingFrontServerResponse
	 * @param input
	 * @throws UnsupportedEncodingException
	 */
	protected void setResponseEntity(HttpResponse outgoingFrontServerResponse,
			InputStream input) throws UnsupportedEncodingException {

		// Write the body to a new entity on the response
		BasicHttpEntity outEntity = new BasicHttpEntity();
		// The entity gets a stream but no length; the caller sets the Content-Length header
		// itself.
		outgoingFrontServerResponse.setEntity(outEntity);		
		outEntity.setContent(input);
	}

	/**
	 * Builds a composite that runs the buffering command before the XHTML processor and hands it
	 * to the command runner service; the processed result ends up on the same context.
	 */
	private void processXhtmlResponse(IInternalHttpServiceExecutionContext context) throws Exception {
		List<IRRSServiceCommand> commands = new ArrayList<IRRSServiceCommand>();
		commands.add(BufferHttpResponseCommand.create(context, domainService));
		commands.add(XhtmlResponseProcessorCommand.create(context, domainService));
		RRSCommandComposite processXHtml = new RRSCommandComposite(context, commands);
		ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
		commandRunner.runCommand(processXHtml);
	}

	/**
	 * Only the presence of the "details" key matters; "?details", "?details=" and "?details=false"
	 * all take the details path.
	 */
	private boolean handleRequest(IInternalHttpServiceExecutionContext context, String requestURI) throws Exception, UnsupportedEncodingException {
		boolean handled = false;
		// NOTE: per usual use of =, if a param doesn't have a value, this might give you a null or it might give you an empty string
		Map<String, String> queryParams = RequestUtils.buildQueryParamsMap(requestURI);
		if (queryParams.containsKey(URL_PARAM_DETAILS)) {
			// Always returns true, so a details request is treated as fully handled whatever
			// status the GET returned.
			handled = doGetRequirementDetails(context, requestURI, handled);
		}
		return handled;
	}
	
	@Override
	public IInternalHttpServiceExecutionContext getContext() {
		return (IInternalHttpServiceExecutionContext)context;
	}

	/**
	 * Runs the inherited GET itself and marks the request handled before the status check, so a
	 * non-200 response goes back unchanged and execute returns without postExecute. Unlike
	 * postExecute, the body is parsed straight into an RRM model without the XHTML processing
	 * step.
	 */
	private boolean doGetRequirementDetails(IInternalHttpServiceExecutionContext context, String requestURI, boolean handled)
			throws Exception, IOException,
			UnsupportedEncodingException {
		// TODO: refactor so that we're not executing multiple times (preExecute, execute, postExecute)
		super.execute();
		handled = true;
		if (context.getResponse().getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			String[] uriQuerySplit = requestURI.split("\\?");
			String resourceUriPath = uriQuerySplit[0];
			InputStream input = context.getResponse().getEntity().getContent();
			Model rrmModel = RRMRequirements.initialiseRRMModel();
			// The resource path serves as the base URI, so relative URIs in the body resolve
			// against it and the getResource lookup below finds the subject.
			rrmModel.read(input, resourceUriPath, null);
			
			Resource resource = rrmModel.getResource(resourceUriPath);

			// add the property stubs for details
			resource.addProperty(RRMRequirements.detailsComments,
					rrmModel.createResource(COMMENTS_URL + resourceUriPath));
			resource.addProperty(RRMRequirements.detailsTags,
					rrmModel.createResource(TAGS_URL + resourceUriPath));
			resource.addProperty(RRMRequirements.detailsFolders,
					rrmModel.createResource(FOLDERS_URL + resourceUriPath));
			// Only the links stub is URL-encoded in UTF-8, so "/resources/abc" becomes
			// "%2Fresources%2Fabc".
			resource.addProperty(RRMRequirements.detailsLinks, 
					rrmModel.createResource(LINKS_URL + URLEncoder.encode(resourceUriPath, CharSet.Utf8.toString())));
			
			// Stripping runs after the stubs are added and before system properties are added, the
			// same order as in postExecute.
			removeDenormalizedTriples(rrmModel, resourceUriPath);
			
			Map<String, String> queryParams = RequestUtils.buildQueryParamsMap(requestURI);
			Model updatedModel = updateRequirementModelWithSystemProperties(context, resourceUriPath, rrmModel, queryParams.get(URL_PARAM_REVISION));
			if (updatedModel != null) {
				rrmModel = updatedModel;
			}
			// write out this requirement (and add the details stub)
			this.convertModelURIsToAbsolute(rrmModel);
		}
		return handled;
	}

	@Override
	public void validateBatch() throws Exception {
		// Batch validation applies the same checks as a single request.
		validate();
	}

	@Override
	public List<IBatchableCommand> getSubCommands() {
		// Returns the live list, so callers see and share the same instance.
		return subCommands;
	}

    /**
     * Does nothing when the flag is false or there is no model; otherwise the helper service from
     * the HTTP context removes the triples for the given subject URI.
     */
    protected void removeDenormalizedTriples(Model model, String baseRequestUri) throws Exception {
        if( shouldRemoveDenormalizedTriples && model != null ) {
            IAttributeDenormalizerHelper attributeDenormalizerHelper = httpContext.getService(IAttributeDenormalizerHelper.class);
            attributeDenormalizerHelper.removeDenormalizedTriples(model, baseRequestUri);
        }
    }

}
