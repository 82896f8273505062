/*
 * Routes HTTP calls for the templates service. GET either lists templates through a SPARQL query
 * or fetches one template with a synchronous command. POST and PUT pass creation, application and
 * update to asynchronous commands and reply at once with the task URI in Location and an accepted
 * status line. HEAD is refused and DELETE goes to the base class. Listing parses the query string,
 * builds SPARQL with escaped IRIs, runs it through the query service and writes the matching
 * templates as an RDF/XML member list.
 */
package com.ibm.rdm.fronting.server.rrs.templates.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.request.async.internal.IAsyncRRSCommandResult;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.IQueryService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;

public class TemplatesServiceInternal extends InternalDomainServiceBase {

	private static Log logger = LogFactory.getLog(TemplatesServiceInternal.class);
	
	public static final String FRONTING_TEMPLATES_FRAGMENT = "/templates";
	public static final String FRONTING_TEMPLATES_MEMEBERS_QUERY_PARAM = "members";

	/**
	 * These GET parameters narrow the listing: resourceContext matches jfs:resourceContext and
	 * ofType matches rm:ofType. Both are URL-decoded and escaped before they enter the query.
	 */
	public static final String QUERY_TEMPLATE_RESOURCE_CONTEXT = "resourceContext"; 	
	public static final String QUERY_TEMPLATE_RESOURCE_TYPE_OF = "ofType";
	
	/**
	 * These are POST flags. A flag counts as set when it is present with an empty value or with a
	 * value that Boolean.parseBoolean reads as true.
	 */
	public static final String FRONTING_TEMPLATES_IMPORT_QUERY_PARAM = "import";
	public static final String FRONTING_TEMPLATES_APPLY_QUERY_PARAM = "apply";


    public static Log getLogger() {
        return logger;
    }

    /**
     * Every request maps to the Templates service, whatever its URI.
     */
    protected RRCConstants.Service getServiceInfo(String requestURI) {
        return RRCConstants.Service.Templates;
    }

    public boolean requiresLicenseCheck() {
        return true;
    }    
    
    public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
    	
        String requestBaseURIString = RequestUtils.getBaseUri(context,false);                  
        IRRSResourceMapping resourceMapping = RequestUtils.getResourceMapping(context,requestBaseURIString);
        
        // A fronting URL that ends with the service name addresses the service root, which lists
        // templates. Any other URL addresses a single template.
        if (resourceMapping.getRRSFrontingResourceUrl().endsWith(RRCConstants.Service.Templates.getName())) {
        	// Retrieve a list of the templates associated with this project area or component.
        	executeTemplateQuery(context,resourceMapping);
        }
        else {
        	// Retrieve a specific template.
        	ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
        	// The fetch runs synchronously through runCommand, unlike the POST and PUT commands,
        	// which are queued with runCommandAsync.
        	IRRSServiceCommand getTemplateFragmentCommand = ArtifactTemplateGetRequest.create(context);
            commandRunner.runCommand(getTemplateFragmentCommand);
        }       
    }

    public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        // HEAD is rejected every time with a method-not-allowed exception.
        throw RRSException.newMethodNotAllowException();
    }
	
    @Override
    public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        String requestUri = RequestUtils.getBaseUri(context,false);           
       
        ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
        // Both flags are read from the full request URI, including its query string.
        Map<String, String> queryParams = RequestUtils.buildQueryParamsMap(RequestUtils.getRequestURI(context.getRequest()));
        boolean isImportRequest = isQueryParamPresentOrTrue(FRONTING_TEMPLATES_IMPORT_QUERY_PARAM,queryParams);
        boolean isApplyRequest = isQueryParamPresentOrTrue(FRONTING_TEMPLATES_APPLY_QUERY_PARAM,queryParams);
        
        // Branch order matters. A POST to the templates root without import creates a template
        // even when apply is also present, so templates?apply goes to creation. Apply is reached
        // only for other URIs or when import is also set.
        if (requestUri.endsWith(FRONTING_TEMPLATES_FRAGMENT) && !isImportRequest) {
        	
            // POST to the Templates service URL  with no "import" query parameter => Create a new Artifact Template resource off the URL in the POST payload.
            IRRSServiceCommand commandToRun = ArtifactTemplateCreationRequest.create(context);
            // runCommandAsync returns a task handle, and its URI is what the client gets back to
            // track progress.
            IAsyncRRSCommandResult status = commandRunner.runCommandAsync(commandToRun);
            // Removing any earlier Location header first leaves exactly one, and it points at the
            // task.
            context.getResponse().removeHeaders("Location");
            context.getResponse().addHeader("Location", status.getTaskUri());
            // The reply only acknowledges acceptance; the outcome of the command is read from the
            // task.
            setAcceptedStatusLineOnResponse(context);
        }
        else if (isApplyRequest) {
        	// POST with the "apply" query parameter => Apply the template indicated by the URL in the payload.
            IRRSServiceCommand commandToRun = ArtifactTemplateApplicationRequest.create(context);
            IAsyncRRSCommandResult status = commandRunner.runCommandAsync(commandToRun);
            context.getResponse().removeHeaders("Location");
            context.getResponse().addHeader("Location", status.getTaskUri());
            setAcceptedStatusLineOnResponse(context);        	
        }
        else if (requestUri.endsWith(FRONTING_TEMPLATES_FRAGMENT) && isImportRequest) {
            // Import on the templates root is left to the base class POST. A POST that matches
            // none of these branches writes nothing to the response here.
            super.doPostInternal(context);
        }
	}

    public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
        // The update command reads and parses the PUT body in its constructor. A body that cannot
        // be read or parsed therefore fails inside create, before any task is queued.
        IRRSServiceCommand commandToRun = ArtifactTemplateUpdateRequest.create(context);
        IAsyncRRSCommandResult status = commandRunner.runCommandAsync(commandToRun);
        context.getResponse().removeHeaders("Location");
        context.getResponse().addHeader("Location", status.getTaskUri());
        setAcceptedStatusLineOnResponse(context);            
    }
	
    @Override
    public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        super.doDeleteInternal(context);
    }    
       
	/**
	 * Splits the URI on '?', then takes the text after the first '?' and splits it on '&' and '='.
	 * A key without '=' maps to an empty string. Example: 'x/templates?ofType=a&import' gives
	 * ofType=a and import=''. Values stay URL-encoded, and a repeated key keeps its last value.
	 */
	private Map<String,String> buildQueryParamsMap(String requestURIString) {
        
        Map<String,String> queryParamsMap = new HashMap<String,String>();
        
        String[] querySplit = requestURIString.split("\\?");        
        if(querySplit.length < 2 ) { 
            // There are no query parameters
            return queryParamsMap;
        }
        
        String queryString = querySplit[1];
        String[] params = queryString.split("&");
        for(String param : params) {
            String[] paramKeyValue = param.split("=");
            queryParamsMap.put(paramKeyValue[0], paramKeyValue.length > 1 ? paramKeyValue[1] : "");
        }
        
        return queryParamsMap;
    }	
	
    /*
     * When a query parameter value is URL encoded, we need to decode it before using it in sparql.
     */
    private String getUrlParameterValue(Map<String,String> queryParams, String param) throws UnsupportedEncodingException {
    	String paramValue = queryParams.get(param);
    	// Decodes as UTF-8, so '%20' and '+' both become a space. An absent parameter stays null,
    	// which lets the caller fall back to a default or drop the filter.
    	if (paramValue != null) paramValue = URLDecoder.decode(paramValue, CharSet.Utf8.toString());
    	return paramValue;
    }    

    /*
     * Percent-encodes the characters that are not allowed inside a SPARQL IRI reference.
     */
    private static String escapeIri(String iri) {
        StringBuilder escaped = new StringBuilder();
        for (char c : iri.toCharArray()) {
            // Control characters, space and the listed IRI-forbidden characters become %XX of
            // their char value, and every other character passes through unchanged. Example: 'a
            // b<c' becomes 'a%20b%3Cc'.
            if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
                escaped.append(String.format("%%%02X", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    private void addResultToHTTPResponse(Model resultModel,
            IInternalHttpServiceExecutionContext context) throws UnsupportedEncodingException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The whole model is serialized into memory first so that Content-Length can be set to the
        // exact byte count.
        resultModel.write(bos, "RDF/XML-ABBREV", "");
        
        byte[] resultBytes = bos.toByteArray();
        
        InputStream contentStream = new ByteArrayInputStream(resultBytes);
        BasicHttpEntity outEntity = new BasicHttpEntity();
        context.getResponse().setEntity(outEntity);
        outEntity.setContent(contentStream);
        
        context.getResponse().setHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());
        // The length is taken from the same bytes the content stream will deliver.
        context.getResponse().setHeader("Content-Length", String.valueOf(resultBytes.length));
        context.getResponse().setStatusCode(HttpStatus.SC_OK);
    }
    
    private void executeTemplateQuery(IInternalHttpServiceExecutionContext context, IRRSResourceMapping resourceMapping) throws Exception {
        
    	// Build a SPARQL query for the templates of this service, filtered by the query parameters.
        String requestFullURIString = RequestUtils.getRequestURI(context.getRequest());
        // The URI is parsed only to test for a query string. Without one, this method returns
        // without setting a response body.
        URI requestURI = new URI(requestFullURIString);
        
        if(requestURI.getQuery() != null) {
            // Retrieve the query parameters.
            Map<String, String>queryParams = buildQueryParamsMap(requestFullURIString);
            
            String resourceContext = getUrlParameterValue(queryParams,QUERY_TEMPLATE_RESOURCE_CONTEXT);
            String resourceTypeOf = getUrlParameterValue(queryParams,QUERY_TEMPLATE_RESOURCE_TYPE_OF);
            // Without a resourceContext parameter the listing is scoped to the owning context. If
            // that is also null, the filter line is left out below.
            if (resourceContext == null) resourceContext = context.getJfsOwningContext();
            
            // Build the SPARQL query
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
            queryBuilder.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
            queryBuilder.append("PREFIX rmTypes: <http://www.ibm.com/xmlns/rdm/types/>\n");
            queryBuilder.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
            queryBuilder.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n");
            queryBuilder.append("\n");
            queryBuilder.append("SELECT ?uri ?title ?description ?format ?source ?type\n");
            queryBuilder.append("WHERE { \n");
            // The service URL and the filter values are escaped, so a character such as '>' inside
            // them cannot end the IRI reference early.
            queryBuilder.append("\t?uri dc:isPartOf <"+escapeIri(resourceMapping.getRRSFrontingResourceUrl())+"> . \n");
            if (resourceContext != null)  {
                queryBuilder.append("\t?uri jfs:resourceContext <"+escapeIri(resourceContext)+"> . \n");
            }
            if (resourceTypeOf != null) {
                queryBuilder.append("\t?uri rm:ofType <"+escapeIri(resourceTypeOf)+"> . \n");
            }
            // Title, format, source and type are required patterns, so a template missing any of
            // them is not listed. Only description is OPTIONAL.
            queryBuilder.append("\t?uri dc:title ?title . \n");
            queryBuilder.append("\t?uri rmTypes:ArtifactFormat ?format . \n");            
            queryBuilder.append("\t?uri dc:source ?source . \n");            
            queryBuilder.append("\t?uri rm:ofType ?type . \n");                        
            queryBuilder.append("\tOPTIONAL { ?uri dc:description ?description . }\n");
            queryBuilder.append("}\n");

            IQueryService queryService = context.getService(IQueryService.class);
            
            QueryResults queryResults = queryService.querySparql(queryBuilder.toString(), context, true);
            
            // A null result leaves the response as the query service left it.
            if (queryResults != null) {
                
                // The status is read back from this context's response after the query. A 401
                // there is raised as an UnexpectedResponseException instead of writing a result.
                if (HttpStatus.SC_UNAUTHORIZED == context.getResponse().getStatusLine().getStatusCode()) {
                    // The query left a 401 on the response; report it as an unexpected response.
                    throw new UnexpectedResponseException(context.getResponse());
                }                
            
                List<Result> results = queryResults.getResults();
                
                // got some results, lets use them to create query results
                Model resultModel = RRS30.createModel();
                PrefixMapping rmTypesPrefixMapping = resultModel.setNsPrefix(XmlNamespaces.RRS30Types.getPrefix(), XmlNamespaces.RRS30Types.getURL());
                resultModel.setNsPrefixes(rmTypesPrefixMapping);
                
                // The container resource is named by the full request URI, query included, and
                // each matching template becomes one of its rdfs:member values.
                Resource resultResource = resultModel.createResource(requestFullURIString);
                
                for(Result result : results)
                {
                    String templateUrl = result.getBindingByName("uri").getUri();
                    Resource partialemplateResource = resultModel.createResource(templateUrl);                    
                    // Each row is rebuilt as a partial template carrying only type, title, format,
                    // source and ofType. None of its own members are included.
                    partialemplateResource.addProperty(RDF.type,RRS30.ArtifactTemplateGraphClass);
                    String title = result.getBindingByName("title").getLiteral().getContent();
                    partialemplateResource.addLiteral(DCTerms.title,title);
                    String format = result.getBindingByName("format").getUri();
                    Resource formatAsResource = resultModel.createResource(format); 
                    Property artifactFormat = RRMType.WellKnownAttributeDefinition.ArtifactFormat.asProperty();
                    partialemplateResource.addProperty(artifactFormat,formatAsResource);
                    String sourceUri = result.getBindingByName("source").getUri();
                    Resource sourceAsResource = resultModel.createResource(sourceUri);
                    partialemplateResource.addProperty(DCTerms.source,sourceAsResource);
                    String artifactTypeUri = result.getBindingByName("type").getUri();
                    Resource artifactTypeAsResource = resultModel.createResource(artifactTypeUri);
                    Property artifactType = RRMRequirements.ofType;
                    partialemplateResource.addProperty(artifactType,artifactTypeAsResource);                    
                    // The null check is needed because OPTIONAL leaves the description binding
                    // unset for templates that have none.
                    if (result.getBindingByName("description") != null) {
                        String desc = result.getBindingByName("description").getLiteral().getContent();
                        partialemplateResource.addLiteral(DCTerms.description,desc);
                    }
                    resultResource.addProperty(RDFS.member,partialemplateResource);
                }                
                
                // The response gets the RDF/XML body, its content type and length, and status 200.
                addResultToHTTPResponse(resultModel,context); // Attach model to the response
            } 
        }
    }    
    
    /**
     * Examples: 'import' or 'import=' gives true, and 'import=TRUE' gives true. 'import=yes',
     * 'import=false' or an absent key gives false.
     */
    private boolean isQueryParamPresentOrTrue(String queryParameter,Map<String,String> queryParams) {
    	boolean booleanParam = false;
        if(queryParams.containsKey(queryParameter)) {
        	String hasRequiredParameter = queryParams.get(queryParameter);
            if(hasRequiredParameter == null || hasRequiredParameter.length() == 0) {
            	booleanParam = true;
            } else {
            	booleanParam = Boolean.parseBoolean(hasRequiredParameter);
            }
        }
        return booleanParam;
    }
}
