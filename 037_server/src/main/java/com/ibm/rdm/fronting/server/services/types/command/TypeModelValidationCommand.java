package com.ibm.rdm.fronting.server.services.types.command;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.requirements.internal.RRMModelUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.types.internal.ProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.internal.validation.TypeDiffService;
import com.ibm.rdm.fronting.server.services.types.internal.validation.TypeValidationError;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.eclipse.osgi.util.NLS;

/**
 * Validates type model PUT and POST requests by computing the type diff descriptor and
 * running the matching change validator on it before the request is passed on.
 * 
 */
public class TypeModelValidationCommand extends RRSHttpCommandBase {

	/**
	 * Stays false unless validate() runs first and sees a method other than PUT or POST; execute()
	 * relies on validate() having been called on the same instance.
	 */
	private boolean skipExecution = false;  // set when the request method needs no model validation

	public TypeModelValidationCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(context, domainService);
	}	
	
	@Override
	/**
	 * Will be executed only if validation before yielded no skip
	 * 
	 */
	protected void execute() throws Exception {
		
		// DELETE and any other non-PUT/POST method reach here with nothing to validate, so no
		// model is parsed and no VALIDATED_MODEL is stored.
		if ( skipExecution ) {
			return;
		}
		
		validateTypeModel();		
	}

	@Override
	/**
	 * Does a pre-check on the request: forbids DELETE and PUT on the artifact format type,
	 * skips the model validation for methods other than PUT and POST and requires
	 * an RDF/XML content type for the rest.
	 * 
	 */
	protected void validate() throws Exception {
		HttpRequest request = httpContext.getRequest();
		String resourceURI = getRequestUriResourceMapping().getRRSFrontingResourceUrl();			
		
		// check whether a type is in fact allowed to be deleted (i.e. artifact format)
		if ( HttpConstants.HttpMethod.DELETE.name().equals(request.getRequestLine().getMethod()) ) {

			// Only DELETE resolves the type system through the project context; PUT below uses the
			// type system already held by httpContext.
			ProjectContext projectContext = getProjectContext();			

			IProjectTypeSystemProvider typeSystemProvider = context.getService(IProjectTypeSystemProvider.class);
			IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(projectContext.getOwningContextUrl());
			Resource artifactsFormatResource = typeSystem.getWellKnownAttributeDefinition(
					RRMType.WellKnownAttributeDefinition.ArtifactFormat, httpContext);
			
			// The check compares full fronting URLs, so a request URL that differs in form from
			// the definition URI is not caught here.
			if ( resourceURI.equals(artifactsFormatResource.getURI()) ) {
				String msg = NLS.bind(ServerMessages.Types_ArtifactFormats_DELETE_Forbidden, (Object[])null);
				throw DefaultValidatorsService.buildValidationErrorException(new TypeValidationError(msg));
				
			} 
		}

		
		// filter anything but put and post requests
		if ( ! ( HttpConstants.HttpMethod.PUT.name().equals(request.getRequestLine().getMethod()) ||
				 HttpConstants.HttpMethod.POST.name().equals(request.getRequestLine().getMethod())   ) ) {
			
			// everything else is bypassed
			skipExecution = true;
			// Returning here skips the content type check, so only PUT and POST must carry
			// RDF/XML.
			return;
		}
		
		// PUT on the artifact format definition is refused, while POST to the feed is allowed
		// because it never targets that URI.
		if ( HttpConstants.HttpMethod.PUT.name().equals(request.getRequestLine().getMethod()) ) {
			
			Resource artifactsFormatResource = httpContext.getProjectTypeSystem().getWellKnownAttributeDefinition(
					RRMType.WellKnownAttributeDefinition.ArtifactFormat, httpContext);

			if ( resourceURI.equals(artifactsFormatResource.getURI()) ) {
				String msg = NLS.bind(ServerMessages.Types_ArtifactFormats_PUT_Forbidden, (Object[])null);
				throw DefaultValidatorsService.buildValidationErrorException(new TypeValidationError(msg));
				
			} 
		}
				
		// deny requests that do not have accurate content type parameter (because we need to know how to interpret the content)
		Header contentTypeHeader = request.getFirstHeader("Content-Type");
		String contentType = contentTypeHeader != null ? contentTypeHeader.getValue() : null;		
		// A prefix match lets parameters such as a charset follow the RDF/XML mime type; a missing
		// header falls through to the error with a null value in the message.
		if ( contentType != null && contentType.startsWith(HttpContentTypes.RdfXml.getMimeType()) ) {
			return;
		}
		
		String msg = NLS.bind(ServerMessages.Types_Invalid_Header_Content_Type, 
				new String[] { contentType, HttpContentTypes.RdfXml.getMimeType() });
				// Reached for PUT or POST without an RDF/XML content type, so the body is never
				// parsed in that case.
				throw DefaultValidatorsService.buildValidationErrorException(new TypeValidationError(msg));				
	}
	
	/**
	 * Parses the request body into a normalized model, validates its changes against the
	 * current state and stores the model in the context.
	 */
	private void validateTypeModel() throws Exception {

		HttpRequest request = httpContext.getRequest();

		// if we have a post to the feed, we need to create a resource uri for the new item
		String resourceURI = getRequestUriResourceMapping().getRRSFrontingResourceUrl() + 
				(HttpConstants.HttpMethod.POST.name().equals(request.getRequestLine().getMethod()) ? 
						 "/EMPTY_TYPE_PLACEHOLDER" :
						 ""); // just use it as it is !			
		
		// Stored before parsing so later steps see the same URI the model was normalized against,
		// placeholder included.
		httpContext.putObject("RESOURCE_URI", resourceURI);		

		// The cast holds only for requests that carry an entity, which validate() guarantees by
		// admitting only PUT and POST here.
		byte[] resourceBytes = StreamUtil.toBytes(( (BasicHttpEntityEnclosingRequest) request ).getEntity().getContent());
		
        // parse the request body into a model normalized against the resource URI
		Model toModel = RRMModelUtil.makeNormalizedModel(new ByteArrayInputStream(resourceBytes), resourceURI);

		IResourceDiffService diffService = new TypeDiffService();
		if (diffService != null) {

			IResourceDiffDescriptor resourceDiffs = null;

			if ( HttpConstants.HttpMethod.PUT.name().equals(request.getRequestLine().getMethod()) ) {
				
				// For PUT the current stored entry is the baseline; its Content-Location header is
				// copied to the response.
				ProjectTypeSystem.TypeAccessor typeAccessor = getCurrentTypeAccessor(httpContext, resourceURI);				
				Resource currentResource = typeAccessor.getResource();
				
				Header[] headers = typeAccessor.getHeaders();
				for ( Header header : headers ) {
					if ( header.getName().equals("Content-Location") ) {
				        httpContext.getResponse().setHeader(header.getName(), header.getValue());
			        }
				}				

				//persisted existing value
				Model fromModel = currentResource.getModel();

				// calculate the diffs
				try {
					resourceDiffs = diffService.getDiffDescriptor(fromModel, toModel);
				} catch (IllegalArgumentException e) {
					// Diff failures reported as IllegalArgumentException surface as a
					// method-forbidden error rather than a server error.
					throw RRSException.newMethodForbiddenException(e.getMessage());
				}
				
			} else if (HttpConstants.HttpMethod.POST.name().equals(request.getRequestLine().getMethod())) {
								
				try {
					resourceDiffs = diffService.getCreationDescriptor(toModel);
				} catch (IllegalArgumentException e) {
					throw RRSException.newMethodForbiddenException(e.getMessage());
				}
				
			} 
				
			// For a method other than PUT or POST resourceDiffs would stay null, but validate()
			// keeps such requests from reaching this point.
			validateResourceDiffs(httpContext, RequestUtils.getRequestURI(request), resourceDiffs);
		}

		// passing the model forward for it being attached to jfs
		httpContext.putObject("VALIDATED_MODEL", toModel);
		
	}

	@SuppressWarnings("unused")
	private Resource getCurrentResource(IInternalHttpServiceExecutionContext context, String resourceURI) throws Exception {
		
		ProjectTypeSystem.TypeAccessor typeAccessor = getCurrentTypeAccessor(context, resourceURI);
		
		return typeAccessor.getResource();
	}

	private ProjectTypeSystem.TypeAccessor getCurrentTypeAccessor(IInternalHttpServiceExecutionContext context, String resourceURI) throws Exception {
		// retrieve existing state
		ProjectContext projectContext = new ProjectContext(httpContext.getRequest());
		IProjectTypeSystemProvider typeSystemProvider = context.getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(projectContext.getOwningContextUrl());

		// The cast requires the provider to return a ProjectTypeSystem; any other implementation
		// throws ClassCastException.
		return ((ProjectTypeSystem)typeSystem).getCurrentEntryAccessor(resourceURI, httpContext);
	}	
	
	private void validateResourceDiffs(IInternalHttpServiceExecutionContext context, String requestURI, IResourceDiffDescriptor resourceDiffs)
			throws Exception, RRSException {
		
		IValidatorsService validatorsService = new DefaultValidatorsService();
		IResourceChangeValidator validator = validatorsService.getValidatorForResourceChanges(context, RRCConstants.Service.Types, resourceDiffs);

		if (validator != null) {
			List<ValidationError> errors = validator.validateChanges(resourceDiffs);
			// Any single error rejects the whole request; a null validator means the change passes
			// unchecked.
			if (errors.size() > 0) {
				throw DefaultValidatorsService.buildValidationErrorException(errors);
			}
		}
	}

}
