/*
 * Handles an HTTP PUT that replaces a requirement with an RDF/XML body. validate() checks the
 * project context and the Content-Type, then runs text validation; if that yields 403 it writes
 * the validation model as the response body, otherwise it parses and checks the body into
 * validatedModel. execute() reads the state validate() left: after a 403 it does nothing, else it
 * restores wrapper properties from the stored resource, updates UID data, denormalises attributes,
 * rewrites URIs as relative and sends the bytes through the inherited PUT. On a 200 response it
 * writes a change log entry and dispatches an asynchronous update event.
 */
package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.core.changeapi.ChangeSet;
import com.ibm.rdm.fronting.server.core.changeevents.ChangeEventDispatcher;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.ReqUpdated;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSPutRequest;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.rrs.content.ValidationCommandHelper;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.history.ChangeLogGeneratorCommand;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.requirements.RequirementService;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.eclipse.osgi.util.NLS;

public class RequirementPutRequest extends RRSPutRequest {
	/**
	 * Parsed request body shared by both phases; set by validate() when format checking is on,
	 * otherwise built by initializeModel() in execute(), then changed in place before being sent.
	 */
	private Model validatedModel;
	private String resourceURI;
	/**
	 * When false, validate() leaves validatedModel null, so execute() parses the raw body without
	 * the artifact-format checks.
	 */
	private boolean validateArtifactFormat = true;
	/**
	 * The wrapper properties that updateForWrapperResource checks on restore-revision requests and
	 * replaces from the stored resource.
	 */
	public static final List<Property> knownSystemProperties = Arrays.asList(RRMWrapperResource.wrappedResourceURI, RRMWrapperResource.wrappedResourceRevisionURI, RRMWrapperResource.wrappedResourceMimeType );

	/**
	 * 200 = no error
	 * 403 = error
	 */
	private int validationStatus = 200;

	protected RequirementPutRequest(IInternalHttpServiceExecutionContext context,IInternalDomainService domainService) {
		super(context,domainService);
	}

	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context,IInternalDomainService domainService) {
		return new RequirementPutRequest(context,domainService);
	}

	@Override
	protected void validate() throws Exception {

		//validate Content-Type
		String requestURI = RequestUtils.getRequestURI(httpContext.getRequest());
		Header contentTypeHeader = httpContext.getRequest().getFirstHeader("Content-Type");
		String Content_Type = contentTypeHeader != null ? contentTypeHeader.getValue() : null;
		// The base validation runs before the project-context and content-type checks, so if it
		// throws, those checks never run.
		super.validate();

		ProjectContext projectContext = new ProjectContext(httpContext.getRequest());
		// A request with no owning project context URL is rejected as a bad request before any
		// body is read.
		if (projectContext.getOwningContextUrl() == null) {
			throw RRSException.newBadRequestException(ServerMessages.InternalDomainServiceBase_2);
		}

		// Drops the query string, e.g. ".../abc?x=1" gives ".../abc", which serves as the subject
		// URI for format validation.
		String[] uriQuerySplit = requestURI.split("\\?");
		String resourceUriPath = uriQuerySplit[0];

		// only application/rdf+xml content is accepted
		if (Content_Type == null || !Content_Type.startsWith(HttpContentTypes.RdfXml.getMimeType())){
			throw DefaultValidatorsService.buildValidationErrorException(new RequirementValidationError(NLS.bind(ServerMessages.RequirementPutRequest_0,Content_Type,HttpContentTypes.RdfXml.getMimeType())));
		}else{

			// These two context settings steer how processXhtmlRequest validates and where it
			// leaves its output; the 403 branch below reads that output back from JENA_MODEL.
			httpContext.putObject(IInternalServiceExecutionContext.VALIDATION_STYLE.class, IInternalServiceExecutionContext.VALIDATION_STYLE.VALIDATION_AND_TRANSFORMATION);
			httpContext.putObject(IInternalServiceExecutionContext.RETURN_STYLE.class,IInternalServiceExecutionContext.RETURN_STYLE.INTERNAL_CONTEXT);

			ValidationCommandHelper.processXhtmlRequest(this.httpContext, this.domainService);

			// The status set by text validation is kept so execute() can see a 403 and skip the
			// update.
			this.validationStatus = this.httpContext.getResponse().getStatusLine().getStatusCode();
			if (403 == this.validationStatus){
				Object jObj = this.httpContext.getObject(IInternalServiceExecutionContext.JENA_MODEL);
				// When validation left a model, it is serialised against the request base URI and
				// becomes the response body; otherwise the body is cleared.
				if (jObj != null && jObj instanceof Model){
				Model textValidationOutputModel = (Model)jObj;
				String baseRequestURI = RequestUtils.getBaseUri(httpContext, false);
				HttpEntity responseEntity = serializeModel(textValidationOutputModel, baseRequestURI);
				// return the validation output as the response body
				this.httpContext.getResponse().setEntity(responseEntity);
				}else {
					this.httpContext.getResponse().setEntity(null);
				}
				// Returning here skips format validation, so validatedModel stays null.
				return;
			}
			if (this.validateArtifactFormat) {
				// The model parsed and checked here is reused by execute() instead of reading the
				// body again.
				this.validatedModel = RequirementCommandHelper.validateRequest(httpContext,resourceUriPath);
			}

		}
	}

	/**
	 * Takes effect only if called before validate().
	 */
	public void setValidateArtifactFormat( boolean validateArtifactFormat ) {
		this.validateArtifactFormat = validateArtifactFormat;
	}

	/**
	 * Fallback parser for when validate() built no model; it reads the request entity against
	 * resourceURI as base, so execute() must set resourceURI first. Any parse or namespace error
	 * becomes a validation error carrying the exception message.
	 */
	private void initializeModel() throws IOException, RRSException {

		HttpRequest request = ((IInternalHttpServiceExecutionContext) this.context).getRequest();
		InputStream content = ((BasicHttpEntityEnclosingRequest) request).getEntity().getContent();

		this.validatedModel = RRMRequirements.initialiseRRMModel();
		try {
			this.validatedModel.read( content, this.resourceURI, null );

			RRMModelUtil.normaliseNamespaces(this.validatedModel);

		} catch( Exception e ) {
			throw DefaultValidatorsService.buildValidationErrorException(new RequirementValidationError(NLS.bind(ServerMessages.RequirementCommandHelper_12, e.getMessage()) ));
		}
	}

	@Override
	protected void execute() throws Exception {
		// The validation output is already in the response, so nothing is sent.
		if (403 == this.validationStatus){
    		return;
    	}

		String requestURI = RequestUtils.getRequestURI(((IInternalHttpServiceExecutionContext)this.context).getRequest());
		String[] uriQuerySplit = requestURI.split("\\?");
		String resourceUriPath = uriQuerySplit[0];
		// Set before initializeModel(), which uses it as the base URI.
		this.resourceURI=resourceUriPath;

		if (this.validatedModel == null)
			this.initializeModel();

		//restore revision support
		if (RequirementCommandHelper.isWrapperResource( ( IInternalHttpServiceExecutionContext ) this.context, this.validatedModel, resourceUriPath ))
			this.updateForWrapperResource((IInternalHttpServiceExecutionContext)this.context, resourceUriPath, this.validatedModel );

		// updateModelForUID fills returnMap and returns the prior revision; both feed the change
		// log generator after a successful PUT.
		HashMap<String,String> returnMap=new HashMap<String,String>();
		Model previousRevisionModel = RequirementCommandHelper.updateModelForUID((IInternalHttpServiceExecutionContext)this.context, resourceUriPath, this.validatedModel, returnMap);

		((IInternalHttpServiceExecutionContext)this.context).putObject(IInternalHttpServiceExecutionContext.JENA_MODEL, this.validatedModel);
		// The denormaliser works on the model placed in the context just above, so that put must
		// come first.
		AttributeDenormilizerCommand.create(this.httpContext,true).call();
		IConfig config = context.getService(IConfig.class);
		// Base is front-side URL + "/" + the Resources service name + "/placeholder"; model URIs
		// are made relative to it, and the resulting bytes replace the body super.execute() sends.
		String relativeTo = new StringBuilder(String.valueOf(config.getRDMFrontSideURL())).append("/").append(RRCConstants.Service.Resources.getName()).append("/").append(RequirementServiceInternal.EMPTY_REQUIREMENT_PLACEHOLDER).toString();
		byte[] adaptedModelBytes = RRMModelUtil.convertModelURIsToRelative(requestURI, relativeTo, this.validatedModel);
		this.jfsServices.setRequestContentBytes(adaptedModelBytes);

		ChangeSet changeSet = null;
		Exception resourceUpdateException = null;
		try {
			// Performs the PUT to the backing server and sets frontingServerResponse; any
			// exception is rethrown unchanged.
			super.execute();
		} catch (Exception ex) {
			resourceUpdateException = ex;
			throw ex;
		}
		// A response other than 200 ends the command here, with no change log entry and no event.
		if (resourceUpdateException != null || 200 != this.frontingServerResponse.getStatusLine().getStatusCode()) {
			if (changeSet != null) {
				//JFS Call to RollbackChangesSet API
				String frontgingServerResponseContent = this.httpContext.getJFSServices(domainService).rollbackChangeSet(changeSet);
				String changeSetRollbackOutcome = this.httpContext.getJFSServices(domainService).getChangeStatus(frontgingServerResponseContent);
				if (changeSetRollbackOutcome != null && !ChangeSet.Outcome.ROLLED_BACK.getLiteral().equals(changeSetRollbackOutcome)) {
					throw RRSException.newBadRequestException("Rollback failed");
				}
				// Throw the exception we got with updating the resource, if there is one
				if (resourceUpdateException != null) {
					throw resourceUpdateException;
				}
			}
			return;
		}

			// The log entry is built from the server response, the UID map and the models before
			// and after the change.
			RequirementChangeLogGenerator requirementChangeLogGenerator = new RequirementChangeLogGenerator((IInternalHttpServiceExecutionContext)this.context, this.frontingServerResponse, returnMap, ChangeEntry.ChangeType.MODIFIED,previousRevisionModel,validatedModel);
			ChangeLogGeneratorCommand changeLogGeneratorCommand = ChangeLogGeneratorCommand.create((IInternalHttpServiceExecutionContext) context, domainService, requirementChangeLogGenerator, changeSet);
			changeLogGeneratorCommand.call();
			if (changeSet != null) {
				//JFS Call to CommitChangesSet API
				String frontgingServerResponseContent = this.httpContext.getJFSServices(domainService).commitChangeSet(changeSet);
				String changeSetCommitOutcome = this.httpContext.getJFSServices(domainService).getChangeStatus(frontgingServerResponseContent);
				if (!ChangeSet.Outcome.COMMITTED.getLiteral().equals(changeSetCommitOutcome)) {
					throw RRSException.newBadRequestException("Commit failed");
				}
			}

			// Dispatched only after a successful update; it carries the request URI, whether the
			// migration header was set and the project URL.
			ReqUpdated reqUpdatedEvent = new ReqUpdated(requestURI, isReqProMigrationRequest(((IInternalHttpServiceExecutionContext)this.context)), getProjectUrl(validatedModel), this.httpContext);
			ChangeEventDispatcher.processAsyncEvent(reqUpdatedEvent);
	}

	private String getProjectUrl(Model model){
		// The URL comes from the request's project context, the same source validate() checks for
		// null.
		ProjectContext projectContext = new ProjectContext(((IInternalHttpServiceExecutionContext)this.context).getRequest());
		return projectContext.getOwningContextUrl();
	}

	/**
	 * True only when the header is present with value "true" in any case, e.g. "TRUE"; a missing
	 * header or any other value gives false.
	 */
	static boolean isReqProMigrationRequest(IInternalHttpServiceExecutionContext context) {
		Header reqProMigrationRequest = context.getRequest().getFirstHeader("X-com-ibm-rdm-reqpro-migration-request");
		if (reqProMigrationRequest != null && reqProMigrationRequest.getValue().equalsIgnoreCase("true")) {
			return true;
		}
		return false;
	}

	/**
	 * Maps the request URI to a backing resource, GETs it and accepts only 200 or 304, else throws
	 * UnexpectedResponseException. The body is read into a new model with the request URI as base;
	 * with no entity the model stays empty. The response is finalized in every case, including on
	 * error.
	 */
	protected Model getExistingResourceModelFromJfs( String requestURI) throws Exception, UnexpectedResponseException, IOException {

		IServiceInfoRegistry serviceInfoReg = this.httpContext.getService( IServiceInfoRegistry.class );
		IRRSResourceMapping resourceMapping = serviceInfoReg.getResourceMapping(requestURI);
		HttpResponse jfsGetResponse =null;
		Model originalLinkModel = null;

		try {
			jfsGetResponse = this.jfsServices.getResource( resourceMapping );

			if( (200 != jfsGetResponse.getStatusLine().getStatusCode()) 
					&& ( 304 != jfsGetResponse.getStatusLine().getStatusCode() ) ) {
				throw new UnexpectedResponseException( jfsGetResponse );
			}

			originalLinkModel = RRS30.createModel();
			if( jfsGetResponse.getEntity() != null ) {
				InputStream content = jfsGetResponse.getEntity().getContent();
				originalLinkModel.read( content, requestURI, null );
			}

		} finally {
			if( jfsGetResponse != null ) {
				this.jfsServices.finalizeResponse( jfsGetResponse );
			}
		}

		return originalLinkModel;
	}


	/**
	 * Updates the model with the wrapper resource details (wrappedResourceMimeType, wrappedResourceRevisionURI and wrappedResourceURI)
	 * of the existing wrapper resource. If the request parameter "isRestoreRevision" is present and the model already
	 * carries all of these properties, the model is left unchanged.
	 * @param resourceUriPath The request URI
	 * @param validatedModel Passed in
	 * @throws UnexpectedResponseException
	 * @throws IOException
	 * @throws Exception
	 */
	protected void updateForWrapperResource( IInternalHttpServiceExecutionContext context, String resourceUriPath, Model validatedModel ) throws UnexpectedResponseException, IOException, Exception {
		Resource validatedModelResource = validatedModel.getResource( resourceUriPath );

		// Stays true only if the restore-revision check below finds all three properties.
		Boolean wrapperHasNecessaryProperties = true;

									// Checks to see if the request parameter "isRestoreRevision" is present. If so and the model already
									// has the wrappedResourceMimeType, wrappedResourceRevisionURI and wrappedResourceURI values, they are kept.
		String ignoreSystemHandlingOfWrappedResourceProperties = RequestUtils.getFirstParameterValue(context.getRequest(), "isRestoreRevision");
		// Any value of isRestoreRevision counts; if even one property is missing, the code falls
		// through to full replacement from the stored wrapper.
		if (ignoreSystemHandlingOfWrappedResourceProperties != null) {
			for (Property knownProperty : knownSystemProperties) {
				if (!validatedModelResource.hasProperty(knownProperty)) {
					wrapperHasNecessaryProperties = false;
					break;
				}
			}
			if (wrapperHasNecessaryProperties) {
				return; // we have what we need
			}
		}

		IHttpClientWrapperService httpClient = context.getService( IHttpClientWrapperService.class );
		// A null stream means no stored wrapper, and the model is left unchanged.
		InputStream wrapper = RequirementCommandHelper.getExistingModelContent( httpClient, context, resourceUriPath );

		if( wrapper != null ) {
			// a previous revision was available and we have the wrapper
			Model wrapperResourceModel = RRMModel.initialiseRRMModel();

			// Parsed with the same base so getResource finds the same subject as in the request
			// model.
			wrapperResourceModel.read( wrapper, resourceUriPath, null );
			Resource previousExistingResource = wrapperResourceModel.getResource( resourceUriPath );

			String wrappedResourceURI = null;
			// The URI and revision are read as resources and the mime type as a literal; an absent
			// property leaves its value null.
			Statement existingProperty = previousExistingResource.getProperty( RRMWrapperResource.wrappedResourceURI );
			if( existingProperty != null ) {
				wrappedResourceURI = existingProperty.getResource().getURI();
			}

			String wrappedResourceRevisionURI = null;
			existingProperty = previousExistingResource.getProperty( RRMWrapperResource.wrappedResourceRevisionURI );
			if( existingProperty != null ) {
				wrappedResourceRevisionURI = existingProperty.getResource().getURI();
			}

			String wrappedResourceMimeType = null;
			existingProperty = previousExistingResource.getProperty( RRMWrapperResource.wrappedResourceMimeType );
			if( existingProperty != null ) {
				wrappedResourceMimeType = existingProperty.getLiteral().getString();
			}


			// Client-supplied system properties are logged as errors and removed only when the
			// stored wrapper has a wrappedResourceURI; otherwise they stay beside whatever is
			// added below.
			for (Property knownProperty : knownSystemProperties) {
				if (validatedModelResource.hasProperty(knownProperty)) {
					RequirementService.logger.error(NLS.bind(ServerMessages.RequirementPutRequest_12, resourceUriPath, knownProperty.getURI()));
					if( wrappedResourceURI != null) {
						validatedModel.remove(validatedModelResource.getProperty(knownProperty));
					}
				}
			}

			// Each stored value is added back; a missing one is logged rather than failing the
			// PUT.
			if( wrappedResourceURI != null )
				validatedModelResource.addProperty( RRMWrapperResource.wrappedResourceURI, wrapperResourceModel.createResource( wrappedResourceURI ) );
			else
				RequirementService.logger.error( NLS.bind( ServerMessages.RequirementPutRequest_7, resourceUriPath ) );


			if( wrappedResourceRevisionURI != null )
				validatedModelResource.addProperty( RRMWrapperResource.wrappedResourceRevisionURI, wrapperResourceModel.createResource( wrappedResourceRevisionURI ) );
			else
				RequirementService.logger.error( NLS.bind( ServerMessages.RequirementPutRequest_9, resourceUriPath ) );

			if( wrappedResourceMimeType != null )
				validatedModelResource.addProperty( RRMWrapperResource.wrappedResourceMimeType, wrappedResourceMimeType );
			else
				RequirementService.logger.error( NLS.bind( ServerMessages.RequirementPutRequest_11, resourceUriPath ) );
		}
	
	}

	/**
	 * Writes RDF/XML-ABBREV with relativeURIs set to same-document, so references within
	 * resourceUrl come out relative; the text is encoded as UTF-8 and labelled as RDF/XML.
	 */
	private ByteArrayEntity serializeModel( Model transformedModel, String resourceUrl ) throws UnsupportedEncodingException {

		RDFWriter w = transformedModel.getWriter( "RDF/XML-ABBREV" );
		w.setProperty( "relativeURIs", "same-document" );
		String response = RDFWriterUtil.serializeModelToString(w, transformedModel, resourceUrl);
		// Return the transformed model
		ByteArrayEntity httpEntity = new ByteArrayEntity( response.getBytes( CharSet.Utf8.getJavaCanonicalForm() ) );
		httpEntity.setContentType( HttpContentTypes.RdfXml.getMimeType() );

		return httpEntity;
	}
}
