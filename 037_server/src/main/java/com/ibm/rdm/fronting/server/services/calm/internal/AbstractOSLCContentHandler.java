/*
 * Serves one requirement as an OSLC resource by translating between the internal requirement
 * representation and a Jena RDF model. A GET reads metadata from a describe query, or from the
 * backing requirement when the describe map has no entry, and builds oslcModel around
 * requirementResource before writer serializes it. A GET with OSLC-Core-Version 2.0 or later and a
 * non-wildcard oslc.properties parameter is answered instead by running the view service
 * internally. A PUT parses the body into oslcModel, merges title and description into the fetched
 * internal model when the permission check passes, and then reconciles links. Instance fields
 * carry state between calls, so initializeData and getInternalRequirement must run before code
 * that reads typeSystem, describeResult or internalRequirementModel.
 */
package com.ibm.rdm.fronting.server.services.calm.internal;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.util.ResourceUtils;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCWriter;
import com.ibm.rdm.fronting.server.common.jena.core.OslcCoreV10;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementCommandHelper;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementDeleteRequest;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementGetRequest;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementPutRequest;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementServiceInternal;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.oslc.query.rql.OslcQueryToRql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.eclipse.osgi.util.NLS;

/**
 * Subclasses supply getResourceType and may override the hook methods (initializeModel,
 * includeRdfTags, configureWriter, addAdditionalProperties, setOSLCHeader, validateContentType) to
 * shape the serialized output.
 */
public abstract class AbstractOSLCContentHandler extends InternalDomainServiceBase
{
    //The rdm resources oslc url, which should be similar to this:  /rm/resources/oslc 
    public static final String RDM_RESOURCES_OSLC = "/" + Config.getInstance().getRDMContextRoot() + "/resources/oslc"; //$NON-NLS-1$ //$NON-NLS-2$

    // Inputs given by http context
    protected String resourceUrl;
    /**
     * Taken from Accept on GET and from Content-Type on PUT, then written back as the response
     * Content-Type. It stays null when the header is absent.
     */
    protected String contentType;

    // DBC Describe
    protected Map<String, DescribeResult> describe;
    /**
     * The describe entry for resourceUrl. When the describe map has no entry for it, an empty
     * DescribeResult is stored so that later getFirstDescribeEntry calls still have an object to
     * run against.
     */
    protected DescribeResult describeResult;

    // OSLC Model being produced
    protected Model oslcModel;
    /**
     * Subject of the OSLC output. doGetInternal creates it and loadModel finds it in the PUT body.
     * addTitle, addDescription and addLinks all write onto it.
     */
    protected Resource requirementResource;

    /**
     * Set by initializeData, from the describe entry's resource context or from the resource
     * context of the artifact's type. Title and description attribute definitions and the project
     * URL are read through it.
     */
    protected IProjectTypeSystem typeSystem;
    protected Resource resourceType = null;
    
    // The following variables initialized in getInternalRequirement()
    protected Model internalRequirementModel;

    /**
     * Created in the constructor around the first oslcModel. buildResponseFromOslcProperties
     * rebinds it with setModel because it replaces oslcModel.
     */
    protected OSLCWriter writer;
    
    // The following variables also initialized in getInternalRequirement()
    protected String internalContentType;
    /**
     * Copied from the owning-context header of the internal GET in getInternalRequirement. It
     * stays null if the header is absent.
     */
    protected String owningContext;
    /**
     * ETag of the internal GET response, when one was sent.
     */
    protected String internalETag;
    
    /**
     * A select list containing this entry makes shouldInvokePropertiesQuery return false, so
     * wildcard requests take the normal GET path.
     */
    private static final String OSLC_WILDCARD = "*"; //$NON-NLS-1$
    
    /**
     * The order matters: the model is built first because the writer wraps oslcModel. Both
     * initializeModel and includeRdfTags are called from this constructor, so overrides run before
     * any subclass constructor body.
     */
    public AbstractOSLCContentHandler()
    {
        initializeModel();
        writer = new OSLCWriter(oslcModel);
        writer.setIncludeRdfTags(includeRdfTags());
    }

    /**
     * Overridable hook. The default builds an RRM-initialised model.
     */
    protected void initializeModel()
    {
        oslcModel = OSLCModel.initialiseRRMModel();
    }

    protected String getOSLCNamespace()
    {
        return XmlNamespaces.OSLC_RM.getURL();
    }

    /**
     * Each piece is computed only if still unset: resourceUrl only when null, and describe only
     * when null. A second call on the same instance is therefore cheap.
     */
    protected void initializeData(IInternalHttpServiceExecutionContext context) throws Exception
    {
        if (this.resourceUrl == null) 
            resourceUrl = RequestUtils.getBaseUri(context, false);
        
        if (describe == null) {
            // This checks from DBC
            List<String> resourceURIs = Arrays.asList(new String[]{this.resourceUrl});
            // Describes exactly one URI, so the map is keyed by resourceUrl.
            describe = QueryServiceUtil.describe(resourceURIs, context);
            if (describe != null) {
                describeResult = describe.get(this.resourceUrl);
                
                if (describeResult != null) {
                    // The resource context entry is matched by local name and namespace URI. Its
                    // value is the key passed to getProjectTypeSystem.
                    DescribeEntry resourceContext = describeResult.getFirstDescribeEntryNS(JFSFoundationVocabulary.resourceContext.getLocalName(), JFSFoundationVocabulary.getURI());
                    this.typeSystem = context.getProjectTypeSystem(resourceContext.getValue());
                } else {
                    // If describeResult is null, this checks from FEC
                    Resource requirementResource = getInternalRequirement(context);
                    
                    Statement property = requirementResource.getProperty(RRMRequirements.ofType);
                    // The type is followed only when ofType points to a resource, because
                    // getResource needs a resource object. A literal or missing ofType leaves
                    // typeSystem unset.
                    if (property != null && property.getObject().isResource()) {
                        Resource resource = property.getResource();
                        if (resource != null) {
                            String uri = resource.getURI();
                            DescribeResult typeDescribe = QueryServiceUtil.describe(uri, null, context);
                            if (typeDescribe != null && typeDescribe.getDescribeEntryList() != null) {
                                // The type's resource context is looked up by local name only,
                                // unlike the namespace-qualified lookup on the describe path.
                                DescribeEntry describeEntry = typeDescribe.getFirstDescribeEntry("resourceContext"); //$NON-NLS-1$
                                if (describeEntry != null) {
                                    this.typeSystem = context.getProjectTypeSystem(describeEntry.getValue());
                                }
                            }
                        }
                    }
                    
                    // Stores an empty result so the GET path can still call getFirstDescribeEntry.
                    // All entries such as format, etag or modified then come back empty.
                    describeResult = new DescribeResult();
                }
            }
        }
    }

    /**
     * Fetches the backing requirement once per instance and caches its model. Later calls skip the
     * request and only look up the resource again. The lookup key is the base URI with
     * placeholder, not resourceUrl, so the internal RDF must name the requirement that way.
     */
    protected Resource getInternalRequirement(IInternalHttpServiceExecutionContext context) throws Exception
    {
        String baseUri = RequestUtils.getBaseUriWithPlaceholder(context);
        if (this.internalRequirementModel == null) {
            IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
            IInternalHttpServiceExecutionContext getContext = internalExecutionService.createCommandContextForGet(
                    internalExecutionService.getAccessTokenFromRequest(context.getRequest()),
                    RRCConstants.Service.Resources, resourceUrl, null, internalExecutionService.getCorrelationIdFromRequest(context
                                    .getRequest()));
            IRRSServiceCommand getRequest = RequirementGetRequest.create(getContext, this);
            // Runs the internal GET in-process, using the caller's access token and correlation
            // id.
            getRequest.call();

            HttpResponse response = getContext.getResponse();
            // Any status other than 200 aborts here, before headers or body are read, and the
            // response is passed on inside the exception.
            if (response.getStatusLine().getStatusCode() != 200)
            {
                // Throw exception with the client response put in it's body if there is one
                throw new UnexpectedResponseException(response);
            }

            Header ETagHeader = response.getFirstHeader("ETag"); //$NON-NLS-1$
            if (ETagHeader != null)
            {
                this.internalETag = ETagHeader.getValue();
            }

            Header contentTypeHeader = response.getFirstHeader("Content-Type"); //$NON-NLS-1$
            if (contentTypeHeader != null)
            {
                this.internalContentType = contentTypeHeader.getValue();
            }

            Header owningContextTypeHeader = response.getFirstHeader("net.galbenia.jfs.owning-context"); //$NON-NLS-1$
            if (owningContextTypeHeader != null)
            {
                this.owningContext = owningContextTypeHeader.getValue();
            }

            InputStream content = response.getEntity().getContent();
            
            internalRequirementModel = RRMType.initialiseRRMModel();
            // The body is parsed with an empty base URI, so relative references in it are not
            // resolved against resourceUrl.
            internalRequirementModel.read(content, ""); //$NON-NLS-1$
        }
        return internalRequirementModel.getResource(baseUri);

    }

    /**
     * The returned class becomes the rdf:type of requirementResource on GET. It is also the type
     * used to locate the subject in a PUT body.
     */
    protected abstract Resource getResourceType(IInternalHttpServiceExecutionContext context) throws Exception;
    
    /**
     * Resolves the ArtifactFormat attribute definition through typeSystem and reads its value from
     * the describe data. initializeData must have set typeSystem first.
     */
    protected String getInternalArtifactType(IInternalHttpServiceExecutionContext context) throws Exception{
        Resource artifactFormatDefinition = this.typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat, context);
        return QueryServiceUtil.getAttributeValueFromDescribe(describe, describeResult, artifactFormatDefinition.getURI());
    }

    /**
     * A properties query short-circuits everything else. Otherwise the steps run in order:
     * initialize the data, choose the content type, reject non-RDF formats, build the resource,
     * write the body, and copy the ETag.
     */
    @Override
    public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception
    {
        //check to see if we have query properties, then build the response from properties query
        if(shouldInvokePropertiesQuery(context))
        {
            buildResponseFromOslcProperties(context);
            return;
        }
        
        initializeData(context);
        Header accept = context.getRequest().getFirstHeader("Accept"); //$NON-NLS-1$
        if (accept != null)
            this.contentType = accept.getValue();

        // The default implementation does nothing. Subclasses may throw here to refuse the
        // requested type, and it may receive null.
        validateContentType(contentType);
        
        String internalContentType = null;
        // The format describe entry holds the backing resource's MIME type. It is absent when
        // describeResult is the empty placeholder.
        DescribeEntry temp = describeResult.getFirstDescribeEntry("format");  //$NON-NLS-1$
        if (temp != null)
            internalContentType = temp.getValue();
        
        HttpResponse frontingServerResponse = context.getResponse(); 
        
        //if the internal content type is defined, ensure it's of type RDF
        if (internalContentType != null && !internalContentType.startsWith(HttpContentTypes.RdfXml.getMimeType())) {
            // Reached only when a format is known and does not start with the RDF/XML MIME type.
            // Because startsWith is used, a value with a parameter appended after the RDF/XML type
            // still passes.
            throw RRSException.newNotAcceptableException(NLS.bind(ServerMessages.AbstractOSLCContentHandler_Content_Type_Must_Be, HttpContentTypes.RdfXml.getMimeType()));
        } 
                
        // Creates the subject under resourceUrl with the subclass type, before getRequirementModel
        // adds properties to it.
        requirementResource = oslcModel.createResource(resourceUrl, getResourceType(context));
        
        String modelContents = this.getRequirementModel(resourceUrl, context, typeSystem);
        addContentToResponse(frontingServerResponse, modelContents, contentType, 200);

        // The ETag comes from the describe data. On the fallback path the placeholder has no
        // entries, so no ETag is set.
        DescribeEntry etag = describeResult.getFirstDescribeEntry("etag"); //$NON-NLS-1$
        if (etag != null)
            frontingServerResponse.setHeader("ETag", etag.getValue()); //$NON-NLS-1$
    }

    /*
     * We're not creating artifacts through the OSLC REST API
     */
    @Override
    public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception
    {
    	// Every POST is refused with method-forbidden, before any request data is read.
    	throw RRSException.newMethodForbiddenException(ServerMessages.AbstractOSLCContentHandler_Cannot_Post_To_An_OSLC_Service);
    }
    
    /**
     * Read in the Requirement in RRM/OSLC - throws if unsuccessful
     */
    protected void loadModel(IInternalHttpServiceExecutionContext context) throws Exception
    {
        // Every failure inside this block becomes the same forbidden response. That covers a
        // request without an entity, unparsable RDF, and a body with no resource of the subclass
        // type, where nextResource throws.
        try
        {
            InputStream input = ((BasicHttpEntityEnclosingRequest)context.getRequest()).getEntity().getContent();
            // A null language makes Jena read RDF/XML. Relative URIs in the body resolve against
            // resourceUrl.
            oslcModel.read(input, resourceUrl, null);
            Resource type = getResourceType(context);
            ResIterator listResourcesWithProperty = oslcModel.listResourcesWithProperty(RDF.type, type);
            // Only the first resource of the type is used. Any other resources of that type in the
            // body are ignored.
            requirementResource = listResourcesWithProperty.nextResource();
        }
        catch (Exception e)
        {
            throw RRSException.newMethodForbiddenException(ServerMessages.AbstractOSLCContentHandler_Requirement_Content_Is_Not_Valid);
        }
        
        if (requirementResource == null)
        {
            throw RRSException.newMethodForbiddenException(ServerMessages.AbstractOSLCContentHandler_Requirement_Content_Is_Not_Valid);
        }
    }

    @Override
    public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception
    {
        // initializeData runs first because the permission check needs typeSystem's project URL.
        initializeData(context);
        Header ct = context.getRequest().getFirstHeader("Content-Type"); //$NON-NLS-1$
        if (ct != null)
            this.contentType = ct.getValue();
       
        validateContentType(contentType);
        // The body is parsed before the permission check, so a malformed body is rejected even for
        // callers who could only update links.
        loadModel(context);
        
        boolean canUpdateResource = true;
        try {
            ProjectContext projectContext = new ProjectContext(typeSystem.getProjectUrl());
            // An exception from checkPermissions means no permission to update the resource. The
            // PUT then continues with the link update alone.
            checkPermissions(context, projectContext, null);
        }
        catch(Exception e) {
            // No permission to update the resource itself; only the links are updated
            canUpdateResource = false;
        }
        
        //perform a limited PUT on the resources
        if(canUpdateResource)
        {
            performLimitedPut(context);
        }
        
        // Links are reconciled whether or not the resource update ran.
        handleOSLCLinkUpdate(context);
        // Replaces any body and status from the internal PUT with an empty 200 response.
        addContentToResponse(context.getResponse(), null, contentType, 200);
    }

    /**
     * Only dcterms:title and dcterms:description are taken from the body. They are written into
     * the matching attribute values of the backing model, which is then PUT back as a whole.
     */
    protected void performLimitedPut(IInternalHttpServiceExecutionContext context) throws Exception
    {
        Statement title = requirementResource.getProperty(DCTerms.title);
        // A body without a title is refused before any internal request is made. Description is
        // optional.
        if (title == null) {
            throw RRSException.newMethodForbiddenException(NLS.bind(ServerMessages.AbstractOSLCContentHandler_Artifact_Property_Missing, DCTerms.title.getLocalName()));
        }
        Statement description = requirementResource.getProperty(DCTerms.description);
        
        Resource retrievedResource = getInternalRequirement(context);
        
        // Merge the new title
        String dcTitleAttrDef = this.typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title, context).getURI();
        String dcDescAttrDef = this.typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description, context).getURI();

        // Each hasAttrVal node links one attribute definition (hasAttrDef) to its value
        // (RDF.value).
        StmtIterator hasAttrValStmts = retrievedResource.listProperties(RRMRequirements.hasAttrVal);
        while(hasAttrValStmts.hasNext()) {
            Statement nextStatement = hasAttrValStmts.nextStatement();
            Statement property = nextStatement.getProperty(RRMRequirements.hasAttrDef);
            // The definition object is compared through toString, which gives the URI of a URI
            // resource, against the well-known Title definition URI.
            if(property.getObject().toString().equals(dcTitleAttrDef)) {
                Statement propertyVal = nextStatement.getProperty(RDF.value);
                Literal literal = title.getLiteral();
                String string = literal.getString();
                // A literal with no lexical string keeps the original node. Otherwise the value
                // becomes a plain string, so any datatype or language tag from the body is
                // dropped.
                if (string == null) {
                    propertyVal.changeObject(title.getObject());
                }
                else {
                    propertyVal.changeObject(string);
                }
            }
            else if (description != null){
                // Checked only when the node was not the title and the body had a description. A
                // missing description leaves the stored value as it is.
                if(property.getObject().toString().equals(dcDescAttrDef)) {
                    Statement propertyVal = nextStatement.getProperty(RDF.value);
                    Literal literal = description.getLiteral();
                    String string = literal.getString();
                    if (string == null) {
                        propertyVal.changeObject(description.getObject());
                    }
                    else {
                        propertyVal.changeObject(string); 
                    }
                }
            }
        }

        // Remove system properties not supported by PUT
        RequirementCommandHelper.removeSystemPropertiesInOrderToUpdate(internalRequirementModel, resourceUrl, typeSystem, context);

        // Build new payload for the PUT
        String content = RRMRequirements.serializeModelToString(this.internalRequirementModel);
        // The serialized model is encoded with the UTF-8 charset form, matching the RDF/XML type
        // declared on the internal PUT.
        byte [] byteArray = content.getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
        
        // Execute the PUT as an internal command
        IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
        
        Map<String, String> headers = new HashMap<String, String>();
        // The owning-context header is set to the project URL from typeSystem.
        headers.put("net.galbenia.jfs.owning-context", typeSystem.getProjectUrl()); //$NON-NLS-1$
        IInternalHttpServiceExecutionContext commandContext = internalExecutionService.createCommandContextForPut(
                internalExecutionService.getAccessTokenFromRequest(context.getRequest()),
                resourceUrl, byteArray, HttpContentTypes.RdfXml.getMimeType(), headers, internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
        IRRSServiceCommand putRequest = RequirementPutRequest.create(commandContext, new RequirementServiceInternal());
        putRequest.call();

        HttpResponse response = commandContext.getResponse();
        // A non-200 result aborts before any headers are copied to the caller's response.
        if (response.getStatusLine().getStatusCode() != 200)
        {
            // Throw exception with the client response put in it's body if there is one
            throw new UnexpectedResponseException(response);
        }
        
        // Copies headers and the status line from the internal PUT to the outer response.
        // doPutInternal later overwrites the status with 200.
        HttpClientUtil.setResponseHeaders(context.getResponse(), commandContext.getResponse(), resourceUrl);
        context.getResponse().setStatusLine(commandContext.getResponse().getStatusLine());
    }

    @Override
    public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception
    {
        // Delegates the whole delete to the requirement delete command, using the same context and
        // this handler.
        IRRSServiceCommand deleteRequest = RequirementDeleteRequest.create(context, this);
        deleteRequest.call();
    }

    @Override
    public boolean requiresLicenseCheck()
    {
        // This handler always skips the license check.
        return false;
    }
    
    /*
     * Override this method to control whether the rdf tags are included in your OSLC serializations
     */
    protected boolean includeRdfTags(){
        return true;
    }
    
    /**
     * Returns true only when four things hold: OSLC-Core-Version is present, it parses to at least
     * 2.0, oslc.properties is present, and the parsed select list has no wildcard.
     */
    protected boolean shouldInvokePropertiesQuery(IInternalHttpServiceExecutionContext context) throws Exception{
        Header oslcVersion = context.getRequest().getFirstHeader("OSLC-Core-Version"); //$NON-NLS-1$
        if(oslcVersion == null){
            return false;
        }
        
        // For example "2.0" parses to 2.0 and passes, while "1.0" returns false. A non-numeric
        // value throws NumberFormatException from Float.parseFloat.
        float version = Float.parseFloat(oslcVersion.getValue());
        if(version < 2.0f){
            return false;
        }
        
        String oslcProps = RequestUtils.getFirstParameterValue(context.getRequest(), "oslc.properties"); //$NON-NLS-1$
        if(oslcProps == null){
            return false;
        }
        
        //parse the oslc.properties param string; a wildcard selection is not handled as a properties query
        String baseUrl = RequestUtils.getBaseUriWithPlaceholder(context);
        Map<String, String[]> params = RequestUtils.getParameterMap(context.getRequest());
        OslcQueryToRql oslcQuery = new OslcQueryToRql(params, baseUrl, false);
        if(oslcQuery.getSelectParams().contains(OSLC_WILDCARD))
            return false;
        
        return true;
    }
    
    @Override
    protected RRCConstants.Service getServiceInfo(String requestURI)
    {
        // Every request URI maps to the Resources service.
        return RRCConstants.Service.Resources;
    }
    
    /**
     * Answers a selective-properties GET through the view service rather than the describe data. A
     * HEAD supplies the owning context and ETag, and an executed view POST returns RDF. The
     * reachable closure of the artifact is then copied into a fresh OSLC 2.0 model and written.
     */
    protected void buildResponseFromOslcProperties(IInternalHttpServiceExecutionContext context) throws Exception
    {
        String baseUrl = RequestUtils.getBaseUriWithPlaceholder(context);
        Map<String, String[]> params = RequestUtils.getParameterMap(context.getRequest());
        OslcQueryToRql oslcQuery = new OslcQueryToRql(params, baseUrl, false);
        
        //create a HEAD request to get the resource context
        IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
        IInternalHttpServiceExecutionContext headArtifactContext = internalExecutionService.createCommandContextForGet(
                internalExecutionService.getAccessTokenFromRequest(context.getRequest()),
                RRCConstants.Service.Resources, baseUrl, null, internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
        
        RequirementServiceInternal requirementServiceInternal = new RequirementServiceInternal();
        // Runs the HEAD directly on a new RequirementServiceInternal, not through a command
        // object.
        requirementServiceInternal.doHeadInternal(headArtifactContext);
        
        HttpResponse response = headArtifactContext.getResponse();
        if (response.getStatusLine().getStatusCode() != 200)
        {
            // Throw exception with the client response put in it's body if there is one
            throw new UnexpectedResponseException(response);
        }
        
        String jazzOwningContext = response.getFirstHeader("X-Jazz-Owning-Context").getValue();
        String etag = response.getFirstHeader("ETag").getValue();
        
        //build the resource context
        IConfig config = context.getService(IConfig.class);
        // The resource context is made by plain concatenation of the JFS server URL and the
        // owning-context header value.
        String resContext = config.getJFSServerURL() + jazzOwningContext;
        
        // Preparing View Service to execute
        IInternalExecutionService internalExecution = context.getService(IInternalExecutionService.class);
        IServiceInfoRegistry serviceInfoReg = context.getService(IServiceInfoRegistry.class);
        IRRSResourceMapping viewServiceMapping = serviceInfoReg.getServiceMapping(RRCConstants.Service.Views.toString());
        
        Map<String, String> postViewHeaders = new HashMap<String, String>();
        postViewHeaders.put("net.galbenia.jfs.owning-context", resContext); //$NON-NLS-1$
        setOSLCHeader(postViewHeaders);
        
        // The view is executed through the execute=true query parameter, with an empty text/plain
        // body and the resource context as the owning-context header.
        IInternalHttpServiceExecutionContext commandContext = internalExecution.createCommandContextForPost(internalExecution.getAccessTokenFromRequest(context.getRequest()),
                                                                                                            RRCConstants.Service.Views,
                                                                                                            viewServiceMapping.getRRSFrontingResourceUrl() + "?execute=true", //$NON-NLS-1$
                                                                                                            new ByteArrayInputStream(new byte[0]),
                                                                                                            HttpContentTypes.TextPlain.getMimeType(),
                                                                                                            postViewHeaders,
                                                                                                            internalExecution.getCorrelationIdFromRequest(context.getRequest()));
        
        // Get parameters from the request and overlay the parameters needed for internal view service execution
        Map<String, String[]> incomingRequestParams = RequestUtils.getParameterMap(context.getRequest());
        Map<String, String[]> commandRequestParams = RequestUtils.getParameterMap(commandContext.getRequest());
        
        String[] oslcPropertiesValues = incomingRequestParams.get("oslc.properties");
        String[] oslcPrefixValues = incomingRequestParams.get("oslc.prefix");
        
        //add the baseUri, oslc.properties and oslc.prefix to the params
        commandRequestParams.put("baseUri", new String[]{baseUrl});
        commandRequestParams.put("oslc.properties", oslcPropertiesValues);
        commandRequestParams.put("oslc.prefix", oslcPrefixValues);
        
        // Invoke internally
        IInternalDomainService viewService = serviceInfoReg.getServiceInfo(RRCConstants.Service.Views.toString()).getInternalDomainService();
        viewService.doPostInternal(commandContext);
        
        Model viewResultModel = RRMRequirements.initialiseRRMModel();
        viewResultModel.read(commandContext.getResponse().getEntity().getContent(), baseUrl);
        
        // The artifact is looked up by baseUrl, the same URI passed as baseUri to the view.
        Resource oslcArtifactResource = viewResultModel.getResource(baseUrl);
        
        //if we have a serviceProvider property, add the link
        if(oslcQuery.getSelectParams().contains("<" + OslcCoreV10.serviceProvider + ">")){ //$NON-NLS-1$ //$NON-NLS-2$
            String serviceProviderUrl = OSLCUtil.getProjectServiceDescriptorUrl(resContext);
            if(serviceProviderUrl != null)
                oslcArtifactResource.addProperty(OslcCoreV10.serviceProvider, oslcArtifactResource.getModel().createResource(serviceProviderUrl));
        }
        
        //create a new OSLC model and add all the properties from the resource
        oslcModel = OSLCModel.initializeRRMModel20();
        // reachableClosure copies the artifact's statements and everything reachable from them.
        // Resources the view returned that are not reachable from the artifact are left out.
        oslcModel.add(ResourceUtils.reachableClosure(oslcArtifactResource));
        
        // The writer still points at the old model, so it must be rebound before writing.
        writer.setModel(oslcModel);
        configureWriter();
        String oslcResourceString = writer.writeModel();
        
        // this.contentType is not set on this path, because doGetInternal returns before reading
        // Accept. The header set here is replaced a few lines later.
        addContentToResponse(context.getResponse(), oslcResourceString, this.contentType, 200);
        context.getResponse().setHeader("ETag", etag);
        
        Header acceptHeader = context.getRequest().getFirstHeader("Accept");
        String contentType = acceptHeader.getValue();
        validateContentType(contentType);
        // The Accept value is validated after the body is built and becomes the final
        // Content-Type.
        context.getResponse().setHeader("Content-Type", contentType);
    }
    
    /**
     * Fills requirementResource from the describe data: title and description through their
     * attribute definitions, modified and created as xsd:dateTime, and creator and contributor as
     * resources. It falls back to the backing model for a missing title, adds the subclass extras
     * and links, then serializes with writer.
     */
    protected String getRequirementModel(String requirementUrl, 
                                         IInternalHttpServiceExecutionContext context,
                                         IProjectTypeSystem typeSystem)                                         
        throws Exception
    {
        String name = null;
        String description = null;
        String modified = null;
        String creator = null;
        String created = null;
        String contributor = null;

        Resource titleDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title, context);
        Resource descDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description, context);
        name = QueryServiceUtil.getAttributeValueFromDescribe(describe, describeResult, titleDefinition.getURI());
        description = QueryServiceUtil.getAttributeValueFromDescribe(describe, describeResult, descDefinition.getURI());
        DescribeEntry firstDescribeEntry = describeResult.getFirstDescribeEntry("modified"); //$NON-NLS-1$
        if (firstDescribeEntry != null) {
            modified = firstDescribeEntry.getValue();
        }
        firstDescribeEntry = describeResult.getFirstDescribeEntry("created"); //$NON-NLS-1$
        if (firstDescribeEntry != null) {
            created = firstDescribeEntry.getValue();
        }
        firstDescribeEntry = describeResult.getFirstDescribeEntry("creator"); //$NON-NLS-1$
        if (firstDescribeEntry != null) {
            creator = firstDescribeEntry.getValue();
        }
        firstDescribeEntry = describeResult.getFirstDescribeEntry("contributor"); //$NON-NLS-1$
        if (firstDescribeEntry != null) {
            contributor = firstDescribeEntry.getValue();
        }
        
        // Each property is added only when its describe entry exists. With the empty placeholder
        // result none of these four are added.
        if (modified != null)
            requirementResource.addProperty(DCTerms.modified, modified, XSDDatatype.XSDdateTime);
        
        if (created != null) 
            requirementResource.addProperty(DCTerms.created, created, XSDDatatype.XSDdateTime);
        
        if (contributor != null)
            requirementResource.addProperty(DCTerms.contributor, oslcModel.createResource(contributor));
        
        if (creator != null)
            requirementResource.addProperty(DCTerms.creator, oslcModel.createResource(creator));

        addDescription(description);
        
        // Use the backing resource to get the title
        if (name == null) {
            Resource res = getInternalRequirement(context);
            // The search covers the whole backing model for nodes whose hasAttrDef is the title
            // definition. If several match, the loop keeps the last value.
            ResIterator listResourcesWithProperty = res.getModel().listResourcesWithProperty(RRMRequirements.hasAttrDef, titleDefinition);
            
            while (listResourcesWithProperty.hasNext()) {
                Resource next = listResourcesWithProperty.next();
                Literal string = next.getProperty(RDF.value).getLiteral();
                name = string.getString();
            }
        }
        addTitle(name);
        // Hooks run after title and description and before links, and configureWriter runs just
        // before serialization.
        addAdditionalProperties(context);
        addLinks(context);
        configureWriter();
        return writer.writeModel();
    }

    /**
     * Optional hook that adds properties to requirementResource. The default adds nothing.
     */
    protected void addAdditionalProperties(IInternalHttpServiceExecutionContext context) throws Exception
    {
        // Optionally overridden
    }
    
    /**
     * Optional hook called immediately before writeModel on both GET paths. The default changes
     * nothing.
     */
    protected void configureWriter() throws Exception
    {
        // Optionally overridden
    }
    
    /*
     * For retrieving project artifacts as an oslc view, there may be additional data needed 
     * in the post content.  For this reason the same header for Resource, View and Collection
     * is created and then the subclass can override this as necessary to add additional info
     * to the header map.
     */
    protected void setOSLCHeader(Map<String, String> postViewHeaders)
    {
        
    }
    
    /**
     * A null title adds nothing, so the output then has no dcterms:title.
     */
    protected void addTitle(String title) {
        if (title != null) {
            requirementResource.addProperty(DCTerms.title, title);
        }
    }
    
    /**
     * A null description adds nothing.
     */
    protected void addDescription(String description) {
        if (description != null) {
            requirementResource.addProperty(DCTerms.description, description);
        }
    }
    
    protected void validateContentType(String contentType) throws Exception
    {
        // Optionally overridden
    }   
    
    /**
     * Collections are currently rendered exactly like a single requirement.
     */
    protected String getRequirementCollectionModel(String requirementUrl, IInternalHttpServiceExecutionContext context, IProjectTypeSystem typeSystem) throws Exception
    {
        return getRequirementModel(requirementUrl, context, typeSystem);
    }
    
    /**
     * Adds one property per existing link, whose predicate is the well-known link type URI and
     * whose object is the link target. Results missing either binding value are skipped.
     */
    protected void addLinks(IInternalHttpServiceExecutionContext context) throws Exception {
        QueryResults test = OSLCUtil.queryForAllCALMLinks(resourceUrl, context);
        List<Result> results = test.getResults();
        for(Result result : results){
            Binding bindingByName = result.getBindingByName("linkTarget"); //$NON-NLS-1$
            Binding wellKnownUri = result.getBindingByName("wellKnownLinkTypeUri"); //$NON-NLS-1$
            //add the link to the specified type
            String uri = bindingByName.getUri();
            String wellKnown = wellKnownUri.getUri();
            if(uri != null && wellKnown != null){
                requirementResource.addProperty(oslcModel.createProperty(wellKnown), oslcModel.createResource(uri));
            }
        }
    }

    /**
     * A null content becomes an empty body. Content-Length counts UTF-8 bytes, not characters, so
     * "é" gives a length of 2.
     */
    protected void addContentToResponse(HttpResponse response, String content, String contentType, int statusCode) throws UnsupportedEncodingException
    {
        if (content == null) {
            content = ""; //$NON-NLS-1$
        }
        byte[] contentBytes = content.getBytes("UTF-8");  //$NON-NLS-1$

        InputStream contentStream = new ByteArrayInputStream(contentBytes);
        BasicHttpEntity outEntity = new BasicHttpEntity();
        response.setEntity(outEntity);
        outEntity.setContent(contentStream);
        response.setHeader("Content-Length", String.valueOf(contentBytes.length)); //$NON-NLS-1$
        response.setHeader("Content-Type", contentType); //$NON-NLS-1$
        response.setStatusCode(statusCode);

        // For any status other than 200 the body text is also used as the reason phrase.
        if (statusCode != 200)
        {
            response.setReasonPhrase(content);
        }
    }
    
    /**
     * Creates first, then deletes, both against the same snapshot of existing links taken before
     * any change. When the query returns null, no links are created or deleted.
     */
    public void handleOSLCLinkUpdate(IInternalHttpServiceExecutionContext context) throws IOException, Exception
    {
        // Before we query for links, we need to first ensure the project context header is set
        OSLCUtil.ensureRequirementProjectContextIsPresentInRequestHeaders(resourceUrl, context);
        
        // Compare the existing links with the links in the OSLC model, create any missing links and delete the ones no longer present
        QueryResults queryResults = OSLCUtil.queryForAllCALMLinks(resourceUrl, context);
        if (queryResults != null)
        {
            List<Result> results = queryResults.getResults();
            
            createOrUpdateLinksIfNeeded(context, results);
            deleteLinksIfNeeded(context, oslcModel, results);
        }
    }
    
    /**
     * Only properties whose URI is a known link type are treated as links. For each one, every
     * object in oslcModel that is a URI resource is passed on. Literals and blank nodes are
     * skipped.
     */
    protected void createOrUpdateLinksIfNeeded(IInternalHttpServiceExecutionContext context,
                                                               List<Result> results) throws Exception
    {
        QueryResults linkTypes = OSLCUtil.queryLinkTypes(context);
        List<Result> linksTypesResults = linkTypes.getResults();
        
        for(Result types : linksTypesResults){
            //obtain all the internal DBC id's for the link types (such as RDM.implements DBC id, etc...)
            Binding bind = types.getBindingByName("wellKnownLinkTypeUri"); //$NON-NLS-1$
            String linkTypeUrl = bind.getUri();
            
            //check to see if we have nodes for the type we're looking up
            if(linkTypeUrl != null){
                // getProperty with the type URI names the predicate, and listObjectsOfProperty
                // then yields every object of it in the whole model.
                NodeIterator linkNodes = oslcModel.listObjectsOfProperty(oslcModel.getProperty(linkTypeUrl));
                while(linkNodes.hasNext())
                {
                    RDFNode linkNode = linkNodes.nextNode();
                    if(linkNode.isResource())
                    {
                        Resource linkResource = (Resource) linkNode;
                        String label = OSLCUtil.getLinkLabel(oslcModel, linkResource);
                        //note, we're not validating the property values inside of the resource, we're just making sure that the resource exists
                        String uri = linkResource.getURI();
                        if(uri != null)
                        {
                            createOrUpdateLinkIfNecessary(resourceUrl, uri, label, linkTypeUrl, results, context);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Scans the existing links for one with the same target and type. For example, target T with
     * type A counts as missing when only T with type B exists, and is created.
     */
    protected void createOrUpdateLinkIfNecessary(String sourceUri, String targetUri, String label, String linkTypeUrl, List<Result> results, IInternalHttpServiceExecutionContext context) throws Exception
    {
        boolean found = false;
        for (Result result : results)
        {
            Binding bindingByName = result.getBindingByName("linkTarget"); //$NON-NLS-1$
            String uri = bindingByName.getUri();
            Binding typeBinding = result.getBindingByName("wellKnownLinkTypeUri"); //$NON-NLS-1$
            String type = typeBinding.getUri();
            if (uri != null)
            {
                // A result with a null target never matches, so it cannot stop a creation.
                if (targetUri.equals(uri) && linkTypeUrl.equals(type)) 
                {
                    found = true;
                    break;
                }
            }
        }
        if (!found)
        {
            OSLCUtil.createLink(sourceUri, targetUri, label, linkTypeUrl, context);
        }
    }
    
    /**
     * For each existing link with a target and a type, the link is kept only if rrmModel has a
     * statement of that type pointing at the same URI. Otherwise it is deleted through its "link"
     * binding. Unlike creation, this also covers types outside the link-type query.
     */
    protected static void deleteLinksIfNeeded(IInternalHttpServiceExecutionContext context, Model rrmModel, List<Result> results) throws Exception, UnexpectedResponseException
    {
        for (Result result : results)
        {
            Binding bindingByName = result.getBindingByName("linkTarget"); //$NON-NLS-1$
            Binding propBinding = result.getBindingByName("wellKnownLinkTypeUri"); //$NON-NLS-1$
            String prop = propBinding.getUri();
            
            String uri = bindingByName.getUri();
            if (uri != null && prop != null)
            {
                // Get all the objects from the model that relate to the property/relationship of the given nodes
                boolean found = false;
                NodeIterator linkNodes1 = rrmModel.listObjectsOfProperty(rrmModel.getProperty(prop));
                Resource hasParticipantBNodeResource;
                while(linkNodes1.hasNext()){
                    RDFNode linkNode = linkNodes1.nextNode();
                    if(linkNode.isResource())
                    {
                        hasParticipantBNodeResource = (Resource) linkNode;     
                        String newUri = hasParticipantBNodeResource.getURI();
                        // Only URI resources can match. A blank node or a literal object with the
                        // same value does not keep the link.
                        if (newUri != null && newUri.equals(uri))
                        {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) 
                {
                    Binding linkBinding = result.getBindingByName("link"); //$NON-NLS-1$
                    String linkUri = linkBinding.getUri();
                    OSLCUtil.deleteLink(context, linkUri);
                }
            }
        }
    }
}
