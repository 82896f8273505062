package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.IServerHelper;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.requirements.RequirementService;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementDiffService;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.uid.UIDService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.eclipse.osgi.util.NLS;

/**
 * 
 * Helper class for the requirement request commands.
 *
 */
public class RequirementCommandHelper {
	
	/**
	 * Checks for the service info based on the request and returns the Service for any matching service. 
	 * 
	 * @param requestURI the uri of the request
	 * @return the Service object
	 */
	static RRCConstants.Service getServiceInfo(String requestURI) {
		String serviceName = getServiceName(requestURI);
		// Only the Resources service is recognised; any other first segment returns null, which
		// callers must tolerate.
		if (RRCConstants.Service.Resources.getName().equals(serviceName)) {
			return RRCConstants.Service.Resources;
		}
		//no other services currently defined
		return null;
	}

	/**
	 * Verifies whether the request is for a wrapper artifact and if so, fails with a validation error. 
	 * 
	 * @param context the server execution context
	 * @param model the jena Model for the resource data
	 * @param requestURI the uri of the request
	 * @throws Exception
	 */
	static void handleArtifactFormatValidation(IInternalHttpServiceExecutionContext context, final Model model, final String requestURI) throws Exception {
		// Wrapper artifacts are rejected here with a validation error that names the wrapper
		// format URI.
		if (isWrapperResource(context, model, requestURI)){
			String projectUri = RequirementServiceInternal.getProjectFromContextElseFromTheResource(requestURI, context);
    		Resource wrappperResource = context.getProjectTypeSystem(projectUri).getWellKnownArtifactFormat(RRMType.ArtifactFormats.WrapperResource, context);
			throw DefaultValidatorsService.buildValidationErrorException(new RequirementValidationError(NLS.bind (ServerMessages.RequirementCommandHelper_0, wrappperResource.getURI())));
		}
	}

	/**
	 * Updates the jena model data passed with the UID of the existing resource, or with a newly generated UID. 
	 * 
	 * @param context the server execution context
	 * @param requestURI the uri of the request
	 * @param model the jena Model for the resource data
	 * @param returnMap the data structure for the return values that need to be modified
	 * @return the model of the existing resource, or null if it could not be read
	 * @throws Exception
	 */
	static Model updateModelForUID(
			IInternalHttpServiceExecutionContext context, String requestURI,
			Model model, HashMap<String, String> returnMap) throws Exception {
		// Retrieve the existing artifact and extract the UID from it
		Integer uuid = null;
		final IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		Model fromModel = null;
		IProjectTypeSystem typeSystem = null;
		final IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		
		IInternalHttpServiceExecutionContext reqGetCmdContext = internalExecutionService.createCommandContextForGet(
				internalExecutionService.getAccessTokenFromRequest(context.getRequest()), RRCConstants.Service.Resources, requestURI,
				null, internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
		IRRSServiceCommand getRequest = RequirementGetRequest.create(reqGetCmdContext, new RequirementServiceInternal());
		getRequest.call();
		HttpResponse jfsResponse = reqGetCmdContext.getResponse() ;
		
		try {
			if (jfsResponse.getStatusLine().getStatusCode() == 200) {
				if (returnMap != null) {
					// Content-Location is passed back through returnMap only on a 200 response and
					// only when the caller supplied a map.
					Header firstHeader = jfsResponse.getFirstHeader("Content-Location");
					if (firstHeader != null) {
						returnMap.put("Content-Location", firstHeader.getValue()) ;
					}
				}

				// found existing resource we need to use it to update from model
				IProjectTypeSystemProvider typeSystemProvider = context.getService(IProjectTypeSystemProvider.class);
				String projectUri = RequirementServiceInternal.getProjectFromContextElseFromTheResource(requestURI, context);
				typeSystem = typeSystemProvider.getProjectTypesystem(projectUri);
				Resource identiferAttributeDefinition = typeSystem.getWellKnownAttributeDefinition(
						RRMType.WellKnownAttributeDefinition.Identifier, context);

				if (identiferAttributeDefinition != null) {
					String identifierUri = identiferAttributeDefinition.getURI();

					// Prefers the model already parsed by the GET command, so the response entity
					// is only read and parsed when no model was stored in the command context.
					if (reqGetCmdContext.getObject(IInternalServiceExecutionContext.JENA_MODEL) != null) {
						fromModel = (Model)reqGetCmdContext.getObject(IInternalServiceExecutionContext.JENA_MODEL);
					} else {
						InputStream input = jfsResponse.getEntity().getContent();

						fromModel = RRMModel.initialiseRRMModel();
						fromModel.read(input, requestURI, null);
					}
					
					Resource resource = fromModel.getResource(requestURI);
					StmtIterator hasAttrValStmts = resource.listProperties(RRMRequirements.hasAttrVal);

					// Stops at the first identifier value found, so if several hasAttrVal entries
					// carry the identifier definition only the first literal is used. A
					// non-numeric literal makes parseInt throw, which the outer catch swallows,
					// and a fresh UID is then generated below.
					while (uuid == null && hasAttrValStmts.hasNext()) {
						Statement nextStatement = hasAttrValStmts.nextStatement();

						Statement property = nextStatement.getProperty(RRMRequirements.hasAttrDef);
						if (property.getObject().toString().equals(identifierUri)) {
							Statement propertyVal = nextStatement.getProperty(RDF.value);
							if (propertyVal.getObject().isLiteral()) {
								uuid = Integer.parseInt(propertyVal.getLiteral().getValue().toString());
							}
						}
					}
				} else {

					// We don't have a well known definition for ID in the type system so just generate a new id
					RequirementService.logger.error(NLS.bind(ServerMessages.RequirementCommandHelper_2, requestURI));
					try {
						uuid = RequirementPostRequest.getUniqueRequirementID(context);
					} catch (UIDService.UIDUpdateException e) {
						RequirementService.logger.error(NLS
								.bind(ServerMessages.RequirementCommandHelper_4, requestURI));
					}
				}
			}
		} catch (Exception e) {
			// don't fail here ...
		} finally {
			if (jfsResponse!=null){
				try {
					// Finalize the response
					httpClient.finalizeResponse(jfsResponse);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}		
		}

		// Reached when the GET did not return 200, when the identifier attribute was missing from
		// the existing resource, or when reading it failed. If the UID service also fails, uuid
		// stays null and the incoming model is left without an identifier.
		if (uuid == null) {
			// we don't have well known definition for ID in the type system or we cannot find one in the request
			// so just generate a new id
			RequirementService.logger.error(NLS.bind(ServerMessages.RequirementCommandHelper_7, requestURI));
			try {
				uuid = RequirementPostRequest.getUniqueRequirementID(context);
			} catch (UIDService.UIDUpdateException e) {
				RequirementService.logger.error(NLS
						.bind(ServerMessages.RequirementCommandHelper_9, requestURI));
			}
		}
		
		if (uuid != null){
			IServerHelper serverHelper = context.getService(IServerHelper.class);
			serverHelper.updateModelWithUUID(context, model, requestURI, uuid) ;
		}

		// Runs only after a successful read of the existing resource, so the returned model has
		// its system attributes stripped and can be used as the base for the update.
		if (typeSystem != null && fromModel != null) {
			removeSystemPropertiesInOrderToUpdate(fromModel, requestURI, typeSystem, context);
		}
		
		return fromModel;
	}
	
	/**
	 * Extracts the service name from the request Uri
	 * 
	 * @param requestURI the uri of the request
	 * @return the service name from the uri
	 */
	private static String getServiceName(String requestURI) {
		// Drops the query string before resolving, so "…/resources/x?y=1" yields the same service
		// segment as "…/resources/x".
		if (requestURI.indexOf("?") > -1){
			requestURI = requestURI.substring(0, requestURI.indexOf("?"));
		}
		
		String frontSideUrl = Config.getInstance().getRDMFrontSideURL();
		
		String relativeUri = RelativeUriUtil.getRelativeUri(requestURI, frontSideUrl);
		
		String[] segments = relativeUri.split("/"); //$NON-NLS-1$
		// The first segment of the path relative to the front side URL is the service name, for
		// example "resources/abc" gives "resources".
		return segments[0];
	}
	
	/**
	 * Validates whether the request is for a wrapper resource
	 * 
	 * @param context the server execution context
	 * @param model the jena Model for the resource data
	 * @param requestURI the uri of the request
	 * @return true when wrapper
	 * @throws Exception
	 */
    static boolean isWrapperResource(final  IInternalHttpServiceExecutionContext context, final Model model, final String requestURI) throws Exception{
    	Resource resource = model.getResource(requestURI);
    	boolean isWrapper = false;
    	StmtIterator hasAttrValStmts = resource.listProperties(RRMRequirements.hasAttrVal);
    	String projectUri = RequirementServiceInternal.getProjectFromContextElseFromTheResource(requestURI, context);
    	
    	// Without a project URI, or without an ArtifactFormat attribute definition in the type
    	// system, the resource is never treated as a wrapper and only a warning is logged.
    	if( projectUri != null ) {
    		Resource artifactFormatResource = context.getProjectTypeSystem(projectUri).getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat, context);
	    	
	    	if (artifactFormatResource != null) {
	    		while (hasAttrValStmts.hasNext()){
	    	    	Statement nextStatement = hasAttrValStmts.nextStatement();
	    	    	Statement property = nextStatement.getProperty(RRMRequirements.hasAttrDef);
	    	    	if (property.getObject().toString().equals(artifactFormatResource.getURI())){
	    	    		Statement propertyVal = nextStatement.getProperty(RDF.value);
	    	    		if (propertyVal.getObject().isURIResource()){
	    	    			String uri = propertyVal.getResource().getURI();
	    	                Resource wrappperResource = context.getProjectTypeSystem(projectUri).getWellKnownArtifactFormat(RRMType.ArtifactFormats.WrapperResource, context);
	    	              	// Compares against the project's well known WrapperResource format;
	    	              	// the loop exits as soon as a matching value is found.
	    	              	if (uri.equals(wrappperResource.getURI())){
	    	              		isWrapper = true;
	    	              		break;
	    	            	}
	    	            }
	    	       	}
	    		 }
	    	} else {
	    	   	RequirementService.logger.warn(NLS.bind(ServerMessages.RequirementCommandHelper_10, projectUri));
	    	}
        } else {
    	   	RequirementService.logger.warn("RequirementDeleteRequest: No project URI was found for: "+ RequestUtils.getBaseUriWithPlaceholder(context));
    	}
    	
    	return isWrapper;
    }
	
	/**
	 * Removes any system properties from the jena model
	 * 
	 * @param model the jena Model for the resource data
	 * @param resourceUri the uri of the resource
	 * @param typeSystem the typesystem for the project, contains the definition for the system attributes and well known attributes	
	 * @param context the server execution context
	 * @return the jena model
	 */

	public static Model removeSystemPropertiesInOrderToUpdate(Model model, String resourceUri, IProjectTypeSystem typeSystem, IInternalHttpServiceExecutionContext context) {
    	Resource reqResource = model.getResource(resourceUri);
    	// Falls back first to the empty-URI resource, as produced when the body was parsed
    	// relative to an empty base, then to the request URI with "/placeholder" appended; if none
    	// of these has hasAttrVal statements nothing is removed.
    	if (!reqResource.hasProperty(RRMRequirements.hasAttrVal)){
    		reqResource = model.getResource(""); //$NON-NLS-1$
    		if (!reqResource.hasProperty(RRMRequirements.hasAttrVal)){
			    String requestUriFromContext = RequestUtils.getRequestURI(context.getRequest());
			    String resourceURI = requestUriFromContext + "/" + "placeholder"; //$NON-NLS-1$ //$NON-NLS-2$
			    reqResource = model.getResource(resourceURI);
    		}
    	} 
	   
    	StmtIterator hasAttrValStmts = reqResource.listProperties(RRMRequirements.hasAttrVal);
		   
	    // Statements are collected first and removed after iteration, because removing from the
	    // model while the StmtIterator is open would disturb the iteration.
	    List<Statement> statementsToRemove = new ArrayList<Statement>() ;
	    while (hasAttrValStmts.hasNext()){
	    	Statement nextStatement = hasAttrValStmts.nextStatement();
	    	Statement property = nextStatement.getProperty(RRMRequirements.hasAttrDef);
	
	    	//if system attribute, remove
	    	String attrDefUrl = property.getObject().toString();
	    	try {
	    			
	    		if (typeSystem.isSystemAttribute(attrDefUrl, context)){
	    			// Removes the hasAttrVal link, its hasAttrDef statement and its value
	    			// together, so no dangling attribute node is left behind for a system
	    			// attribute.
	    			statementsToRemove.add(nextStatement) ;
	    			statementsToRemove.add(property) ;
	    			Statement rdfValue = nextStatement.getProperty(RDF.value);
	    			if (rdfValue!=null){
	    				statementsToRemove.add(rdfValue) ;
	    			}
	    		}
	    	} catch (Exception e) {
    			RequirementService.logger.error(NLS.bind(ServerMessages.RequirementCommandHelper_11,attrDefUrl) ,e);
	    	}
    	}
	    
	    for (Statement stmt : statementsToRemove) {
	    	model.remove(stmt) ;
	    }
	    return model ;
    }
    
    /**
	 * Validates the Jena the data to be posted/updated with the validators, reporting the errors and
	 * returning the model
	 * 
	 * @param context the server execution context
	 * @param requestURI the uri of the request
	 * @return the Model for the request data
	 * @throws Exception
	 */
	static Model validateRequest(
			IInternalHttpServiceExecutionContext context, String requestURI) throws Exception
            {

		try {

			HttpRequest request = context.getRequest();

			Model toModel = (Model) context.getObject(IInternalHttpServiceExecutionContext.JENA_MODEL);

			// The body is parsed only when no model was already stored on the context, and it is
			// buffered into bytes first. A parse failure is reported as a validation error
			// carrying the parser message.
			if (toModel == null) {

				toModel = RRMRequirements.initialiseRRMModel();

				// preload the resource model so that we always have it for further processing ...
				byte[] resourceBytes = StreamUtil.toBytes(((BasicHttpEntityEnclosingRequest) request).getEntity()
						.getContent());
				try {
					toModel.read(new ByteArrayInputStream(resourceBytes), requestURI, null);
				} catch (Exception e) {
					throw DefaultValidatorsService.buildValidationErrorException(new RequirementValidationError(NLS
							.bind(ServerMessages.RequirementCommandHelper_12, e.getMessage())));
				}
			}
		
			// if validation disabled, return
			if (Config.getInstance().getRDMDebugEnabled() && Config.getInstance().getRDMDebugDisableValidation()) {
				return toModel;
			}
			
			// validate the resource
			IResourceDiffService diffService = new RequirementDiffService();
			if (diffService != null) {
				IResourceDiffDescriptor resourceDiffs = null;
				// PUT and POST are both validated as creations; any other method leaves
				// resourceDiffs null, and that null is still passed to the validator lookup.
				if (HttpConstants.HttpMethod.PUT.name().equals(request.getRequestLine().getMethod())) {
					try {
						resourceDiffs = diffService.getCreationDescriptor(toModel); 						
					}catch (IllegalArgumentException e) {
						throw DefaultValidatorsService.buildValidationErrorException(new RequirementValidationError(e.getMessage()));
					}
					
				} else if (HttpConstants.HttpMethod.POST.name().equals(request.getRequestLine().getMethod())) {
					try {
						resourceDiffs = diffService.getCreationDescriptor(toModel); 						
					}catch (IllegalArgumentException e) {
						throw DefaultValidatorsService.buildValidationErrorException(new RequirementValidationError(e.getMessage()));
					}					
				}
				validateResourceDiffs(context, RequestUtils.getRequestURI(request), resourceDiffs);
			}
			return toModel;
		} catch (RuntimeException e) {
			//if its a 401. Throw the UnexpectedResponseException from the cause in order to set unauthorised message
			if(e.getCause() instanceof UnexpectedResponseException && ((UnexpectedResponseException)e.getCause()).getErrorCode() == 401){
				throw (UnexpectedResponseException)e.getCause();
			}
			return null;
		} 
	}

	/**
	 * Validates the changes to the resource
	 *
	 * @param context the server execution context
	 * @param requestURI the uri of the request
	 * @param resourceDiffs the differences from the current resource
	 * @throws Exception, RRSException
	 */
	private static void validateResourceDiffs(IInternalHttpServiceExecutionContext context, String requestURI,
			IResourceDiffDescriptor resourceDiffs) throws Exception, RRSException {
		
		IValidatorsService validatorsService = new DefaultValidatorsService();
		// only inspect if a validator has been supplied
		IResourceChangeValidator validator = validatorsService.getValidatorForResourceChanges(context,
				getServiceInfo(requestURI), resourceDiffs);
		if (validator != null) {
			List<ValidationError> errors = validator.validateChanges(resourceDiffs);
			// All collected validation errors are reported together in a single exception rather
			// than stopping at the first one.
			if (errors.size() > 0) {
				throw DefaultValidatorsService.buildValidationErrorException(errors);
			}
		}
	}
    
	
	/**
	 * Gets the existing model for the resource
	 * 
	 * @param httpClient the http client used to finalize the response
	 * @param context the server execution context
	 * @param location the uri of the resource
	 * @return the InputStream for the jena model
	 * @throws Exception
	 */
	static InputStream getExistingModelContent(IHttpClientWrapperService httpClient, IInternalHttpServiceExecutionContext context, String location) throws UnexpectedResponseException, IOException,
	Exception {
		final IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);

		IInternalHttpServiceExecutionContext reqGetCmdContext = internalExecutionService.createCommandContextForGet(
				internalExecutionService.getAccessTokenFromRequest(context.getRequest()), RRCConstants.Service.Resources, location,
				null, internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
		IRRSServiceCommand getRequest = RequirementGetRequest.create(reqGetCmdContext,
				new RequirementServiceInternal());
		getRequest.call();
		HttpResponse jfsResponse = reqGetCmdContext.getResponse();
		InputStream content = null;
		try {
			// A 304 is treated like a 200 here; any other status throws an
			// UnexpectedResponseException wrapping the response.
			if (200 == jfsResponse.getStatusLine().getStatusCode()
					|| 304 == jfsResponse.getStatusLine().getStatusCode()) {
								
				// found existing resource ...		
				if (jfsResponse.getEntity() != null) {
					content = StreamUtil.copy(jfsResponse.getEntity().getContent());
				}
			} else { 
				//anything else is considered an error
				throw new UnexpectedResponseException(jfsResponse);			
			}
		} finally {
			if (jfsResponse != null){
				httpClient.finalizeResponse(jfsResponse);
			}				
		}
		// The entity content is buffered into memory before the response is finalized in the
		// finally block, so the caller receives a readable stream;
		// on a 200 or 304 without an entity the result is null.
		return content;
	}
    

    
	
}
