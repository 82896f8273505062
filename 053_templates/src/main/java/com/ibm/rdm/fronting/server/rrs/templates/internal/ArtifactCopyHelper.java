/*
 * Copies one source artifact into a caller's template model.
 * retrieveSourceArtifactAndAddToTemplate fetches the artifact's RDF through a requirement GET
 * command when no model is given. It then renames and retypes the artifact node, strips the listed
 * well-known attributes, copies the format value onto the template, and merges all triples into
 * the template's model. Next it runs a SPARQL query for links whose subject or object is the
 * source URL, fetches them with one batched GET, and rewires and retypes each one as an out-link
 * template. Both fields are set once in the constructor and used by every step.
 */
package com.ibm.rdm.fronting.server.rrs.templates.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.util.ResourceUtils;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.BatchRequestCommand;
import com.ibm.rdm.fronting.server.core.internal.request.IBatchableCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.multiRequest.MultiRequestInfo;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementGetRequest;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementServiceInternal;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class ArtifactCopyHelper 
{
    /**
     * Used for service lookup, for the caller's access token and correlation id on sub-requests,
     * and for the owning context URL in the link query.
     */
    IInternalHttpServiceExecutionContext httpContext;
    IProjectTypeSystem projectTypeSystem;
    public ArtifactCopyHelper(IInternalHttpServiceExecutionContext httpContext, IProjectTypeSystem projectTypeSystem)
    {
        this.httpContext = httpContext;
        this.projectTypeSystem = projectTypeSystem;
    }
    
    /**
     * resourceUrl must name a subject in the artifact model, because the rename, the attribute
     * lookups and the link rewiring all key on it; an empty URL skips the link copy. A supplied
     * artifactTemplateModel is changed in place (renamed, attributes removed) before its triples
     * are added to the template resource's model.
     */
    public void retrieveSourceArtifactAndAddToTemplate(Resource templateResource, String resourceUrl, Model artifactTemplateModel)
            throws Exception {
        // If the source *model* hasn't been provided we need to go out and get it and read it
        // into a jena model.
        if( artifactTemplateModel == null )
        {
        
          IInternalExecutionService internalExecutionService = httpContext.getService(IInternalExecutionService.class);
          ICommandRunnerService commandRunner = httpContext.getService(ICommandRunnerService.class);
          
          // Create context to get the requirement...
          HashMap<String,String> additionalHeaders = new HashMap<String, String>();
          // The sub-context carries the incoming request's access token and correlation id, so the
          // nested GET runs as the same caller; the extra headers map stays empty.
          IInternalHttpServiceExecutionContext commandContext = internalExecutionService.createCommandContextForGet(
              internalExecutionService.getAccessTokenFromRequest(httpContext.getRequest()), 
              RRCConstants.Service.Resources, resourceUrl, additionalHeaders, internalExecutionService.getCorrelationIdFromRequest(httpContext.getRequest()) );
      
          // Run command to pull requirement from RRS
          RequirementGetRequest getRequirementCmd = (RequirementGetRequest)RequirementGetRequest.create(commandContext,new RequirementServiceInternal());
          // runCommand leaves its result in commandContext's response, which is read on the next
          // line.
          commandRunner.runCommand(getRequirementCmd);
          HttpResponse commandResponse = commandContext.getResponse();
          InputStream contentStream = commandResponse.getEntity().getContent();
          artifactTemplateModel = RRS30.createModel();
          // Using resourceUrl as the base URI makes relative references in the body resolve
          // against the artifact URL, so getResource(resourceUrl) below finds the artifact node.
          artifactTemplateModel.read(contentStream, resourceUrl);
        }
        
        // Rename the main artifact model resource to have a generated URI.
        Resource artifactResource = ResourceUtils.renameResource(artifactTemplateModel.getResource(resourceUrl), null);
        
        // Change the artifacts type to web-artifact-template.
        artifactResource.getRequiredProperty(RDF.type).changeObject(RRS30.ArtifactTemplateClass);
        
          // remove all attributes that are provided by RRS for certain well-known attributes...
          removeWellKnownAttribute(artifactTemplateModel, artifactResource, RRMType.WellKnownAttributeDefinition.Identifier);
          // Each call is a no-op when the model holds no value for that attribute, so the order of
          // these removals does not matter.
          removeWellKnownAttribute(artifactTemplateModel, artifactResource, RRMType.WellKnownAttributeDefinition.CreatedOn);
          removeWellKnownAttribute(artifactTemplateModel, artifactResource, RRMType.WellKnownAttributeDefinition.Creator);
          removeWellKnownAttribute(artifactTemplateModel, artifactResource, RRMType.WellKnownAttributeDefinition.ModifiedOn);
          removeWellKnownAttribute(artifactTemplateModel, artifactResource, RRMType.WellKnownAttributeDefinition.Contributor);
        
        // set the value of the format attribute into the web artifact template resource...
        Resource formatAttrDef = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat, httpContext);    
        // Matches value nodes by attribute definition anywhere in the model, not only those
        // hanging off the artifact node.
        ResIterator formatAttrValNodes = artifactTemplateModel.listResourcesWithProperty(RRMRequirements.hasAttrDef,formatAttrDef); 
        // Requires at least one format value node, because nextResource throws
        // NoSuchElementException on an empty iterator; when there are several, the first one
        // returned is used.
        Resource hasAttrValNode = formatAttrValNodes.nextResource();
        Resource formatValue = hasAttrValNode.getPropertyResourceValue(RDF.value);
        // The format is set on the template resource itself, in addition to staying on the
        // artifact's own value node.
        templateResource.addProperty(RRMType.WellKnownAttributeDefinition.ArtifactFormat.asProperty(), formatValue);
        
        // Add all of the triples from the artifact representation into the template representation.
        templateResource.getModel().add(artifactTemplateModel);
        
        // Add the web artifact template as an rdfs:member of the created template model.
        templateResource.addProperty(RDFS.member, artifactResource);
        
        // Add the rrm:ofType of the source artifact template to the template to be created.
        Statement artifactOfType = artifactResource.getRequiredProperty(RRMRequirements.ofType);
        // getRequiredProperty throws if the artifact has no rrm:ofType; by that point the artifact
        // triples are already in the template model.
        templateResource.addProperty(RRMRequirements.ofType, artifactOfType.getResource());
        
        // Now find all the other artifacts that have links with this one and copy those links into
        // the model and format them as web-out-link-templates...
        if( !"".equals(resourceUrl) )
        {
            // Matches both incoming and outgoing links, because the source may be either
            // rdf:subject or rdf:object, limited to the current owning context.
            String outLinksQuery = buildLinksSparqlQuery( resourceUrl );
            QueryResults queryResults = executeSparql( outLinksQuery );
            BatchRequestCommand batchCmd = buildMultiGetCommandForAssociatedLinks(queryResults );
            // When no links match, the batch is empty and nothing more is fetched or merged.
            if( batchCmd.getCommands().size() > 0 )
            {
                Model batchedLinkGetModel = executeOutLinksBatchGet(batchCmd);
                // templateResource.getModel() already holds the artifact triples, so the links
                // join the same graph that the renamed artifact node lives in.
                mergeLinkModelIntoTemplateModel(templateResource.getModel(), templateResource, batchedLinkGetModel, artifactResource, resourceUrl );        
            }
        }
    }

	/**
	 * Resolves the attribute definition through the project type system and removes only the first
	 * value node bound to it: first every statement reachable from that node, then the artifact's
	 * hasAttrVal edge to it. Any further value nodes for the same definition are left in place.
	 */
	private void removeWellKnownAttribute(
            Model artifactTemplateModel,
            Resource artifactResource,
            com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition wellKnownAttrDef
            ) throws Exception {
        Resource identifierAttrDef = projectTypeSystem.getWellKnownAttributeDefinition(wellKnownAttrDef, httpContext);
        ResIterator identifierAttrValNodes = artifactTemplateModel.listResourcesWithProperty(RRMRequirements.hasAttrDef,identifierAttrDef);
        if( identifierAttrValNodes.hasNext() )
        {
          // remove the attribute value node and everything reachable from it...
          Resource hasAttrValNode = identifierAttrValNodes.nextResource();
          artifactTemplateModel.remove(ResourceUtils.reachableClosure(hasAttrValNode));
          // remove the hasAttrVal        
          artifactTemplateModel.remove(artifactResource,RRMRequirements.hasAttrVal,hasAttrValNode);
        }
    }

	/**
	 * Adds the fetched link graph, then visits every resource typed as a link in the whole
	 * template model, not just the newly added ones. For each link, whichever end equals the
	 * source URL is pointed at the renamed artifact node, with the subject checked first. The link
	 * is then renamed, retyped as an out-link template and added as an rdfs:member of the
	 * template.
	 */
	private void mergeLinkModelIntoTemplateModel(
			Model templateModel,
			Resource templateResource,
			Model batchedLinkGetModel,
			Resource linkedArtifact,
			String sourceArtifactUrl) {
		templateModel.add(batchedLinkGetModel);
		// Retrieve all of the links from the model.
		List<Resource> linkList = templateModel.listResourcesWithProperty(RDF.type, RRS30.linkClass).toList();
		for(Resource linkResource : linkList)
		{
			Statement subject = linkResource.getRequiredProperty(RDF.subject);
			Statement object = linkResource.getRequiredProperty(RDF.object);
			// Example: a link whose subject is the source URL and whose object is another artifact
			// has only its subject changed; a link with the source URL at both ends also has only
			// its subject rewritten.
			if( sourceArtifactUrl.equals(subject.getResource().getURI()) )
			{
				subject.changeObject(linkedArtifact);
			}
			else if( sourceArtifactUrl.equals(object.getResource().getURI()) )
			{
				object.changeObject(linkedArtifact);
			}
			else
			{
				String msg = String.format("Expected links for Artifact <%s> to define the Artifact URL as subject or object.", sourceArtifactUrl);
				// Any link-typed resource in the template model whose two ends both differ from
				// the source URL aborts the merge, including links that were in the template model
				// before this call.
				throw new RuntimeException(msg);
			}
			
			// Finally rename each of the out-links and retype those as out-link-templates...
			linkResource = ResourceUtils.renameResource(linkResource, null);
			linkResource.getRequiredProperty(RDF.type).changeObject(RRS30.OutLinkTemplateClass);
            templateResource.addProperty(RDFS.member, linkResource);
		}
	}

	/**
	 * Runs every queued GET in one batch, then reads each 200 response into a single fresh model,
	 * using that command's base URI to resolve relative references. Responses with any other
	 * status are skipped without error, so the model may hold fewer links than the query found.
	 */
	private Model executeOutLinksBatchGet(BatchRequestCommand batchCmd) throws Exception, IOException {
		// execute the command
		  ICommandRunnerService commandRunner = httpContext.getService(ICommandRunnerService.class);
		  commandRunner.runCommand(batchCmd);

		  List<IBatchableCommand> executedCommands = batchCmd.getCommands();
		  Model batchedLinkGetModel = RRMRequirements.initialiseRRMModel();
		  for( int i = 0; i < executedCommands.size(); i ++)
		  {
		    IBatchableCommand getLinkCmd = executedCommands.get(i);
		    HttpResponse batchedLinkGETResponse = getLinkCmd.getContext().getResponse();
		    int batchedArtifactGETStatus = batchedLinkGETResponse.getStatusLine().getStatusCode();
		    if( HttpStatus.SC_OK == batchedArtifactGETStatus )
		    {
		      // Read link model from Batched GET...
		      String linkUri = RequestUtils.getBaseUri(getLinkCmd.getContext(), false);
		      batchedLinkGetModel.read(batchedLinkGETResponse.getEntity().getContent(),linkUri);
		    }
		  }
		return batchedLinkGetModel;
	}
	
	/**
	 * Builds a SELECT of link resources where the escaped source IRI is rdf:subject or rdf:object,
	 * with jfs:resourceContext equal to the context's owning context URL. Example: for source <a>,
	 * a link with rdf:object <a> in that context is returned as ?uri.
	 */
	private String buildLinksSparqlQuery( String sourceUrl )
	{
	    String resourceCtxUrl = httpContext.getJfsOwningContext();
	    String sourceIri = escapeIri(sourceUrl);
	    StringBuilder queryBuilder = new StringBuilder();

	    queryBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n")
	            .append("PREFIX jfs:<http://galbenia.net/xmlns/foundation/1.0/>\n")
	            .append("PREFIX rm:<http://www.ibm.com/xmlns/rdm/rdf/>\n").append("\n")
	            .append("SELECT ?uri\n").append("WHERE {\n")
	            .append("\t{ ?uri rdf:subject <" + sourceIri + "> . }\n").append("\tUNION\n")
	            .append("\t{ ?uri rdf:object <" + sourceIri + "> . }\n")
	            .append("\t?uri rdf:type <" + RRS30.linkClass.getURI() + "> .\n")
	            .append("\t?uri jfs:resourceContext <" + resourceCtxUrl + "> .\n").append("}");

	    return queryBuilder.toString();
	}

	// Percent-encode characters that may not appear inside a SPARQL IRI reference.
	private static String escapeIri( String iri )
	{
	    // A null URL passes through as null.
	    if (iri == null)
	        return null;
	    StringBuilder escaped = new StringBuilder();
	    for (char c : iri.toCharArray())
	    {
	        // Control characters, space and each of the listed delimiter characters become a
	        // percent sign followed by two uppercase hex digits of the char code; for example, a
	        // space becomes %20 and '<' becomes %3C.
	        if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0)
	            escaped.append(String.format("%%%02X", (int) c));
	        else
	            escaped.append(c);
	    }
	    return escaped.toString();
	}
	
	
	/**
	 * Sends the query to the configured JFS query URL on behalf of the incoming request and parses
	 * the result set. A non-200 status throws with the response body as its message, and every
	 * failure reaches the caller wrapped in a RuntimeException. The finally block hands the
	 * response back to the client wrapper whenever one was received; an error there is only
	 * printed, so it does not replace the method's result or its exception.
	 */
	private QueryResults executeSparql(String queryString )
	{
	    IHttpClientWrapperService httpClient = null;
	    HttpResponse jfsResponse = null;
	    QueryResults queryResults = null;
	    try
	    {
	        httpClient = httpContext.getService(IHttpClientWrapperService.class);
	        String queryURL = httpContext.getService(IConfig.class).getJFSQueryUrl();
	        jfsResponse = httpClient.query(queryURL, queryString, httpContext.getRequest());
	        StatusLine statusLine = jfsResponse.getStatusLine();
	        if (statusLine.getStatusCode() != HttpStatus.SC_OK)
	        {
	            InputStream input = jfsResponse.getEntity().getContent();
	            // use the response body as the error message
	            String body = new String(StreamUtil.toBytes(input));
	            String msg = body;
	            throw new RuntimeException(msg);
	        }
	        InputStream input = jfsResponse.getEntity().getContent();
            QueryResultsParser qrp = new QueryResultsParser(input);
            queryResults = qrp.getQueryResults();
	    }
	    catch( Exception e )
	    {
	        throw new RuntimeException(e);
	    }
	    finally
	    {
	        try
	        {
	            if (jfsResponse != null)
	            {
	                if( httpClient != null )
	                    httpClient.finalizeResponse(jfsResponse);
	            }
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	    }
	    return queryResults;
	}
	
	/**
	 * Turns each ?uri binding into a GET MultiRequestInfo, then builds one GET sub-command per
	 * link against the Links service. Each sub-command gets its own context carrying the caller's
	 * access token and correlation id, and all of them are queued on a single batch. An empty
	 * result list yields a batch with no commands.
	 */
	private BatchRequestCommand buildMultiGetCommandForAssociatedLinks( QueryResults queryResults ) throws Exception
	{
	    List<Result> resultList = queryResults.getResults();

	    BatchRequestCommand  batchCmd = BatchRequestCommand.create(httpContext, null);
	    IInternalExecutionService internalExecutionService = httpContext.getService(IInternalExecutionService.class);
	    
	    List<MultiRequestInfo> multiRequests = new ArrayList<MultiRequestInfo>();
	    for( int i = 0; i < resultList.size(); i ++)
	    {
	        Result qResult = resultList.get(i);
	        // Every query pattern binds ?uri, so each result row carries this binding.
	        String linkUrl = qResult.getBindingByName("uri").getUri();        
	            MultiRequestInfo multiRequest = new MultiRequestInfo(linkUrl, HttpConstants.HttpMethod.GET.name());
	            multiRequests.add(multiRequest);
	    }
	    
	    // Prepare GET commands for all of the link URLs found by the query.
    
	    for( MultiRequestInfo requestInfo : multiRequests )
	    {
	      HashMap<String,String> additionalHeaders = new HashMap<String, String>();
	      
	      // Get URI and query parms from the multi request info...
	      String resourceUrl = requestInfo.getLocation();
	      
	      // Now create a sub-command context to run the command with...
          IInternalHttpServiceExecutionContext commandContext = internalExecutionService.createCommandContextForGet(
                  internalExecutionService.getAccessTokenFromRequest(httpContext.getRequest()), 
                  RRCConstants.Service.Links, resourceUrl, additionalHeaders, internalExecutionService.getCorrelationIdFromRequest(httpContext.getRequest()) );

	      // Create command to pull the link from JFS
	      IBatchableCommand getRequestCmd = (IBatchableCommand)RRSGetRequest.create(commandContext,null);
	      // Add command to the batchCmd
	      batchCmd.addCommand(getRequestCmd);      
	    }
	    
	    return batchCmd;
	}
	
}
