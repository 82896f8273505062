package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.rdm.fronting.server.IServerHelper;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.core.changeapi.ChangeSet;
import com.ibm.rdm.fronting.server.core.changeevents.ChangeEventDispatcher;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.ReqCreated;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSPostRequest;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.rrs.content.ValidationCommandHelper;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.history.ChangeLogGeneratorCommand;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;
import com.ibm.rdm.fronting.server.services.uid.IUIDService;
import com.ibm.rdm.fronting.server.services.uid.UIDService;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.eclipse.osgi.util.NLS;

/**
 * A command to add a new RRM resource 
 */
public class RequirementPostRequest extends RRSPostRequest {
    /** The validated request content as a JENA model */
    private Model validatedModel;
    /** The URI of the resource being posted. */
    private String resourceURI;
    /** The validation status. */
    private int validationStatus = 200;
    /** Whether or not this request is to be validated */
    private boolean shouldValidate = true;
    /** whether or not to validate the artifact format */
    private boolean validateArtifactFormat = true;
    
    /**
     * @param context
     * @param domainService
     * @param shouldValidate
     */
    protected RequirementPostRequest(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, boolean shouldValidate) {
        super(context, domainService);
        this.shouldValidate = shouldValidate;
    }
    
    /**
     * Factory method
     * @param context - IServiceExecutionContext context
     * @param domainService - domain service to which the request content will be forwarded
     * @return new RequirementPostRequest service command
     */
    public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
        return new RequirementPostRequest(context, domainService, true);
    }

    /**
     * Factory method
     * @param context - IInternalHttpServiceExecutionContext context
     * @return new RequirementPostRequest service command with default domain service 
     */
    public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context) {
        return new RequirementPostRequest(context, new RequirementServiceInternal(), true);
    }

    /**
     * Factory method
     * @param context - IInternalHttpServiceExecutionContext context
     * @param shouldValidate - whether or not this post request is to be validated
     * @return new RequirementPostRequest service command with default domain service 
     */
    public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, boolean shouldValidate) {
        return new RequirementPostRequest(context, new RequirementServiceInternal(), shouldValidate);
    }
    
    /**
     * Execute the command
     */
    @Override
    protected void execute() throws Exception {
        
        // Early exit if the request was rejected (ie, 403 forbidden for duplicate)
        if (403==this.validationStatus) return;
        
        // lets get a new Requirement ID.
        // a failure to update the UID is turned into an UnexpectedResponseException
        // carrying the response of the UID service.
        int uniqueRequirementID;
        try {
            // The ID is reserved before the model is rewritten because updateModelWithUUID needs
            // it to build the resource URIs from the base URL with its placeholder.
            uniqueRequirementID = getUniqueRequirementID((IInternalHttpServiceExecutionContext)this.context);
        } catch (UIDService.UIDUpdateException e) {
            // A failed UID update is reported with the UID service's own response, so the caller
            // sees why no ID could be reserved.
            throw new UnexpectedResponseException(null, e.getLocalizedMessage(), e.getUidResponse());
        }
        
        // The model is null when validation was turned off, or when artifact format validation was
        // skipped. initializeModel then reuses a model already in the context or parses the
        // request body.
        if (validatedModel == null) {
            // if the request hasn't been validated (in case that validation is turned off) then we should
            //  initialize our JENA model.
            initializeModel();
        }
        
        String baseUrlWithPlaceHolder = RequestUtils.getBaseUri(httpContext, true);
        // update the resource URIs with a uniqueRequirementID
        IServerHelper server = this.context.getService(IServerHelper.class);
        server.updateModelWithUUID((IInternalHttpServiceExecutionContext)this.context, validatedModel, baseUrlWithPlaceHolder, uniqueRequirementID);
        
        /*
         * Generate the attribute ordinals on the validated model.
         */
        IRRSServiceCommand denormilizerCommand = AttributeDenormilizerCommand.create(this.httpContext, false);
        // This must run after the UID rewrite and before serialization, so that the posted bytes
        // carry the ordinals for the final resource URIs.
        denormilizerCommand.call();
        
        // now serialize the adapted model to the jfs service as HttpEntity
        byte[] adaptedModelBytes =  RDFWriterUtil.serializeModelToUTF8(this.validatedModel.getWriter("RDF/XML-ABBREV"), 
                this.validatedModel, baseUrlWithPlaceHolder);
        // The rewritten model replaces the original request body. super.execute() posts these
        // bytes and not the client's content.
        this.jfsServices.setRequestContentBytes(adaptedModelBytes);
        
        // changeSet is never assigned in this method, so the commit branch below is not taken here
        // and the history result is judged only by the generator command's status code.
        ChangeSet changeSet = null;
        Exception resourceUpdateException = null;
        
        //now call the superclass to post the updated resource.
        // the response is in the frontingServerResponse.
        try {
            //call super.execute() and save any exceptions
            super.execute();
        } catch ( Exception e ) {
            // The exception is kept only so the status check below treats the post as failed.
            // Because it is rethrown, the ID is not returned on this path.
            resourceUpdateException = e;
            // rethrow the exception
            throw e;
        }
        
        /*
         * Help ensure the ChangeEvent happens after the resource update.
         * if the resource created fails, don't call the history record creation.
         */
        if ( (resourceUpdateException != null) || ( 201 != this.frontingServerResponse.getStatusLine().getStatusCode()) ) {
            /*
             * since we are not creating the resource, we must return the uniqueRequirementID.
             */
            returnRequirementUniqueID(uniqueRequirementID, (IInternalHttpServiceExecutionContext)context);
            return;
        }
        /* 
         * Now we should write the history entry.
         */
        try {
            RequirementChangeLogGenerator requirementChangeLogGenerator = new RequirementChangeLogGenerator(
                    (IInternalHttpServiceExecutionContext)context, frontingServerResponse, null,
                    ChangeEntry.ChangeType.ADDED, null, this.validatedModel);
            ChangeLogGeneratorCommand changeLogGeneratorCommand = ChangeLogGeneratorCommand.create(
                    (IInternalHttpServiceExecutionContext)context, domainService, requirementChangeLogGenerator, changeSet);
            changeLogGeneratorCommand.call();
            // commit the change set if there is one
            if (changeSet != null) {
                String changeSetReport = httpContext.getJFSServices(domainService).commitChangeSet(changeSet);
                String changeStatus = httpContext.getJFSServices(domainService).getChangeStatus(changeSetReport);
                if (!ChangeSet.Outcome.COMMITTED.getLiteral().equals(changeStatus)) {
                    throw RRSException.newBadRequestException("Commit of history record failed");
                }
            } else if(changeLogGeneratorCommand.getStatusCode() != HttpStatus.SC_CREATED ) {
                // Location is read only for the error message. If the header is absent, the
                // message names an empty URI.
                Header locationHeader = frontingServerResponse.getFirstHeader("Location");
                String resourceURI = "" ;
                if ( locationHeader != null )
                    resourceURI = locationHeader.getValue();
                throw RRSException.newBadRequestException("Could not create associated history record for resource: "+resourceURI+".  Rolling back; resource not created.");
            }
        } catch (Exception e) {
            //rollback the resource creation
            this.rollbackResourceCreation();
            
            // now rethrow the exception.
            throw e;
        }

        // now generate the event for the new RM Resource creation
        Header locationHeader = frontingServerResponse.getFirstHeader("Location");
        // The owning context URL of the request becomes the event source, and the Location of the
        // new resource becomes its target. The target is empty when no Location header was
        // returned.
        ProjectContext projectContext = new ProjectContext(this.frontingServerRequest);
        String strSource = projectContext.getOwningContextUrl();
        String strTarget = "";
        
        if ( locationHeader != null ){
            strTarget = locationHeader.getValue();
        }
        
        ReqCreated reqCreatedEvent = new ReqCreated( strTarget, strSource,
                isReqProMigrationRequest((IInternalHttpServiceExecutionContext) context), httpContext );
        // The event is dispatched asynchronously and only after the resource and its history were
        // both created.
        ChangeEventDispatcher.processAsyncEvent(reqCreatedEvent);

    }

    /**
     * The resource is rolled back by issuing a delete on the Location returned by the post. It
     * uses a fresh command context that carries the caller's access token and correlation ID.
     * Without a Location header nothing is deleted.
     */
    private void rollbackResourceCreation() throws Exception {
        //rollback the resource creation
        Header locationHeader2 = frontingServerResponse.getFirstHeader("Location");
        if ( locationHeader2 != null ){
           String resourceURI = locationHeader2.getValue();
           if ( resourceURI != null ){
               // we need to submit a delete request.
               //  lets try to get the context for the delete

               IInternalExecutionService internalES = this.context.getService(IInternalExecutionService.class);
               Map<String, String> requestHeaders = new HashMap<>();
               IInternalHttpServiceExecutionContext newContext =             
                   internalES.createCommandContextForDelete(internalES.getAccessTokenFromRequest(
                           ((IInternalHttpServiceExecutionContext)this.context).getRequest()),
                           null, resourceURI, 
                           requestHeaders, internalES.getCorrelationIdFromRequest(((IInternalHttpServiceExecutionContext)this.context).getRequest()) );
               IRRSServiceCommand command = RequirementDeleteRequest.create( newContext, new RequirementServiceInternal() );
               
               ICommandRunnerService commandRunnerService = this.context.getService(ICommandRunnerService.class);               
               // The delete runs through the command runner, not inline, so it passes through the
               // normal command lifecycle.
               commandRunnerService.runCommand(command);
               
           }
        }
    }
    
    public void setValidateArtifactFormat(boolean validateArtifactFormat) {
        this.validateArtifactFormat = validateArtifactFormat;
    }
    
    /**
     * 
     * Validates the request
     */
    @Override
    protected void validate() throws Exception {
        // The request URI and creator header are handled before the shouldValidate check, so they
        // apply even when validation is off.
        super.validate();
        String resourceURI = RequestUtils.getRequestURI(httpContext.getRequest());

        String requestMediaType = null;
        Header contentTypeHeader = httpContext.getRequest().getFirstHeader("Content-Type");
        if (contentTypeHeader != null)
            requestMediaType = contentTypeHeader.getValue();
        
        // Preserve the creator
        Header creatorHeader = httpContext.getRequest().getFirstHeader("X-RM-Creator");
        // The creator is copied only in import mode. Otherwise X-RM-Creator is ignored.
        if (creatorHeader != null && Config.getInstance().isRDMImportMode()) {
            // Copy the creator into the Jazz creator header.
            httpContext.getRequest().addHeader("X-Jazz-Creator", creatorHeader.getValue());
        }

        this.resourceURI = resourceURI;
        // if no validation is required, then just return. We are done.
        if (!shouldValidate) return;
        
        // A startsWith check is used so that parameters such as a charset after the RDF/XML mime
        // type are still accepted. A missing Content-Type is rejected.
        if (requestMediaType==null || !requestMediaType.startsWith(HttpContentTypes.RdfXml.getMimeType())) {
            throw DefaultValidatorsService.buildValidationErrorException(new RequirementValidationError(NLS.bind(ServerMessages.RequirementPostRequest_0, requestMediaType, HttpContentTypes.RdfXml.getMimeType() )));
        }
            
        // we have a rdf/xml request, so run the validation and transformation
        // with the result kept in the internal context.
        this.httpContext.putObject(IInternalServiceExecutionContext.VALIDATION_STYLE.class, 
                IInternalServiceExecutionContext.VALIDATION_STYLE.VALIDATION_AND_TRANSFORMATION);
        // These two context flags tell processXhtmlRequest to both validate and transform, and to
        // leave its result in the internal context instead of writing the response.
        this.httpContext.putObject(IInternalServiceExecutionContext.RETURN_STYLE.class, 
                IInternalServiceExecutionContext.RETURN_STYLE.INTERNAL_CONTEXT);
        
        ValidationCommandHelper.processXhtmlRequest(this.httpContext, this.domainService);
        StatusLine status = this.httpContext.getResponse().getStatusLine();
        // This status drives execute(): a 403 means a duplicate, and execute() returns at once
        // without reserving an ID.
        this.validationStatus = status.getStatusCode();

        //if the status was 403, then it is a duplication validation failure
        if (403!=this.validationStatus) {
            // When artifact format validation is disabled, validatedModel stays null here and
            // execute() falls back to initializeModel.
            if (validateArtifactFormat) {
                // handle the artifact format validation
                this.validatedModel = RequirementCommandHelper.validateRequest((IInternalHttpServiceExecutionContext)this.context, resourceURI);
                RequirementCommandHelper.handleArtifactFormatValidation(this.httpContext, this.validatedModel, resourceURI);
            }
            // otherwise let it pass through
        } else {
            // we need to put a JENA model into the response because we had a error condition.
            Object jenaModelObject = this.httpContext.getObject(IInternalServiceExecutionContext.JENA_MODEL);

            // the interface can return null.
            if ( (jenaModelObject != null) && (jenaModelObject instanceof Model) ){
                // On a duplicate, the validation output model is serialized into the response so
                // the client sees why it was rejected. If no model is present, the response body
                // is cleared.
                Model textValidationOutputModel = (Model)jenaModelObject;
    
                // put a modified JENA model into the response
                String baseRequestURI = RequestUtils.getBaseUri(httpContext,false);
                HttpEntity responseEntity = serializeModel(textValidationOutputModel, baseRequestURI);
                this.httpContext.getResponse().setEntity(responseEntity);
            } else {
                this.httpContext.getResponse().setEntity(null);
            }

            
        }

    }

    private void initializeModel() throws IOException, RRSException {
        String resourceURI = RequestUtils.getRequestURI(((IInternalHttpServiceExecutionContext)this.context).getRequest());
        this.resourceURI = resourceURI;
        // The model from the validation step is reused when present, so the request body is not
        // parsed a second time.
        this.validatedModel = (Model)((IInternalHttpServiceExecutionContext)this.context).getObject(IInternalHttpServiceExecutionContext.JENA_MODEL);
        if (this.validatedModel == null) {
            HttpRequest request = ((IInternalHttpServiceExecutionContext)this.context).getRequest();
            // The request is assumed to carry an entity. The body stream is read once here.
            InputStream content = ((BasicHttpEntityEnclosingRequest)request).getEntity().getContent();
            this.validatedModel = RRMRequirements.initialiseRRMModel();
            try {
                this.validatedModel.read(content, this.resourceURI, null);
                RRMModelUtil.normaliseNamespaces(this.validatedModel);
                // The parsed model is stored back in the context so later commands, such as the
                // attribute denormalizer, work on the same instance.
                this.context.putObject(IInternalHttpServiceExecutionContext.JENA_MODEL, this.validatedModel);
            } catch (Exception e) {
                // Any parse or normalization failure is reported as a validation error with the
                // parser's message, not as a server error.
                throw DefaultValidatorsService.buildValidationErrorException(new RequirementValidationError(NLS.bind(ServerMessages.RequirementCommandHelper_12, e.getMessage())));
            }
        }
    }
    
    static boolean isReqProMigrationRequest(IInternalHttpServiceExecutionContext context) {
        // check to see if this is a reqpro migration request or not  (X-com-ibm-rdm-reqpro-migration-request)
        Header reqproMigrationRequestHeader = context.getRequest().getFirstHeader("X-com-ibm-rdm-reqpro-migration-request");
        if ( reqproMigrationRequestHeader != null ){
            String strValue = reqproMigrationRequestHeader.getValue();
            // Only the value "true", in any case, marks a migration request. Any other value or a
            // missing header gives false.
            if ( strValue.equalsIgnoreCase("true")){
                // this is from reqpro migration
                return true;
            } 
        }
        return false;
    }
    
    /**
     * Get a unique requirement ID.  This is required for construction of the requirement's URL
     */
    static int getUniqueRequirementID(IInternalHttpServiceExecutionContext context) throws UIDService.UIDUpdateException {
        IUIDService uidService = context.getService(IUIDService.class);
        
        // get the next number in the resources namespace
        return uidService.getAndIncrementNextNumber(RRCConstants.Service.Resources.getNamespace(), null, context);
    }
    
    static boolean returnRequirementUniqueID(int uid, IInternalHttpServiceExecutionContext context) {
        boolean returned = false;
        IUIDService uidService = context.getService(IUIDService.class);
        
        // give the number back to the resources namespace
        returned = uidService.returnUID(RRCConstants.Service.Resources.getNamespace(), null, uid, context);
        return returned;
    }
    
    private ByteArrayEntity serializeModel(Model transformedModel, String resourceURI) throws UnsupportedEncodingException  {
        RDFWriter w = transformedModel.getWriter("RDF/XML-ABBREV"); 
        // With same-document relative URIs, references within the response are written relative to
        // the base request URI.
        w.setProperty("relativeURIs","same-document");
        String response = RDFWriterUtil.serializeModelToString(w, transformedModel, resourceURI);
        
        // The string is encoded as UTF-8 so the bytes match the encoding the RDF/XML writer
        // declares.
        ByteArrayEntity httpEntity = new ByteArrayEntity(response.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
        httpEntity.setContentType(HttpContentTypes.RdfXml.getMimeType());
        return httpEntity;
    }
    
}
