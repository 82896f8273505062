/*
 * Handles POST requests that set up a sample project from a JSON body holding a sample id and a
 * context object. On the first call, when the context has no applied flag, it looks up a project
 * template by title and applies it to the target project through a synthetic request run in its
 * own execution context. It then waits for indexing, queries the created artifacts by title and
 * writes their URIs and labels into the context under sample ids. On a later call carrying that
 * flag, it instead creates implementedBy and validatedBy links between artifacts whose URIs are in
 * the context. Both paths echo the JSON as the response, and the other HTTP methods are rejected.
 */
package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplateApplicant;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.internal.request.IPermissions;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configure.internal.ConfigureServiceInternal;
import com.ibm.rdm.fronting.server.services.links.IInternalOslcLinksHelper;
import com.ibm.rdm.fronting.server.services.links.internal.LinkServiceUtil;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class CLMSampleProjectServiceInternal extends InternalDomainServiceBase implements IPermissions {

	/**
	 * Context key whose presence selects the link-creation path; updateJsonWithResourceUrls sets
	 * it to "true" once the template is applied, so a later POST that sends back the returned JSON
	 * goes to createOSLCLinks instead of applying the template again.
	 */
	private final String DOORSRPTEMPLAPPLIEDFLAG = "rdrp.project.template.applied";
	
	private static Log logger = LogFactory.getLog(CLMSampleProjectServiceInternal.class);
	
	/**
	 * Every request URI maps to the project-templates service, whatever its path.
	 */
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.ProjectTemplates;
	}

	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}

	/**
	 * Only POST is supported; delete, get, head and put all throw a method-not-allowed exception.
	 */
	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context)  throws Exception {
		 throw RRSException.newMethodNotAllowException();

	}

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context)  throws Exception {
		 throw RRSException.newMethodNotAllowException();

	}

	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception{
		 throw RRSException.newMethodNotAllowException();

	}

	/**
	 * Expects a body shaped like {"sample":{"id":...,
	 * "context":{"rdrp.project.jkebanking":{"uri":...}, ...}}}, decoded as UTF-8, and picks the
	 * template-apply or link-creation path from the flag in the context.
	 */
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception 
	{
		 String templateLocation = null;
		// Parse the request JSON holding the sample id and its context data
		IJFSServices jfsServices = context.getJFSServices(this);
		byte[] requestContentBytes = jfsServices.getRequestContentBytes();		
		JSONObject jsob = JSONObject.parse(new InputStreamReader(new ByteArrayInputStream(requestContentBytes), CharSet.Utf8.toString()));
		// Only ids starting with the money-matters prefix resolve a template location; for any
		// other id templateLocation stays null.
		String clmTemplateId = (String)((JSONObject)jsob.get("sample")).get("id");
			
		if (clmTemplateId.startsWith("com.ibm.team.sample.money.matters")){
			templateLocation = getTemplateUrl(context, "JKE Banking");
		}    
				
		// The target project URI always comes from the fixed "rdrp.project.jkebanking" context
		// entry, whatever the sample id is.
		JSONObject rdrpProject = (JSONObject)((JSONObject)((JSONObject)jsob.get("sample")).get("context")).get("rdrp.project.jkebanking");
        String projectWithTemplateApplied = (String)rdrpProject.get("uri"); 
    			
        String doorsRpTemplateAppliedFlag = (String)((JSONObject)((JSONObject)jsob.get("sample")).get("context")).get(DOORSRPTEMPLAPPLIEDFLAG);
        
        
        // The flag is read as a string and only checked for null, so any value, not just "true",
        // selects link creation.
        if(doorsRpTemplateAppliedFlag == null)
		{			
			applyClmProjectTemplate(context, templateLocation,jsob,projectWithTemplateApplied,clmTemplateId);
		}
		else
		{
			// Marks the incoming request with the target project as its owning context before
			// links are created through this same context.
			context.getRequest().addHeader(new BasicHeader("net.galbenia.jfs.owning-context", projectWithTemplateApplied));
			
			//The template has already been applied, so only the OSLC links between the sample artifacts are created
			createOSLCLinks(context, jsob, clmTemplateId,projectWithTemplateApplied);									
		}				
	}
	
	/**
	 * Runs four passes, each over a map from source sample id to target sample id: requirement
	 * implementedBy, requirement validatedBy, collection implementedBy and collection validatedBy.
	 * Ids are turned into URLs through the context data, and a pair is skipped silently when
	 * either URL is missing. For example, a map entry "R1"->"W1" with both URLs present yields one
	 * link from R1's URL to W1's URL, titled with W1's label if one exists. Since the maps are
	 * Map<String,String>, each source has at most one target per pass.
	 */
	private void createOSLCLinks(IInternalHttpServiceExecutionContext context, JSONObject jsob, String clmTemplateId,String projectWithTemplateApplied) throws Exception{
		
		// For OSLC Links		
		CLMJsonContextData jsonContextDataHelper = new CLMJsonContextData(jsob,clmTemplateId);
		
		Map<String,String> artifactUrlMapInJSonContext = jsonContextDataHelper.getArtifactUrlMap();	
		Map<String,String> artifactLabelMap = jsonContextDataHelper.getArtifactLabelMap();	
		
		IInternalOslcLinksHelper oslcHelper = context.getService(IInternalOslcLinksHelper.class);
		
		Map<String,String> reqsImplementedByMapForCLMTemplate = CLMSampleDataMapForDoorsRP.buildReqsImplementedByMap(clmTemplateId);
		Map<String,String> reqsValidatedByMapForCLMTemplate = CLMSampleDataMapForDoorsRP.buildReqsValidateByMap(clmTemplateId);
		
		//Getting title attribute definition for this particular project area
		IProjectTypeSystemProvider typeSystemProvider = context.getService(IProjectTypeSystemProvider.class);		
		IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(projectWithTemplateApplied);		
		// The title attribute definition is project-scoped, so it is resolved from the target
		// project's type system and used as the property key for each link's label.
		String projectScopedTitleAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title, context).getURI();
					
		// First pass: implementedBy links between requirements.
		Iterator<String> implByIter = reqsImplementedByMapForCLMTemplate.keySet().iterator();
		while(implByIter.hasNext())
		{
			String sourceId = implByIter.next();
			String targetId = reqsImplementedByMapForCLMTemplate.get(sourceId);
		
			String sourceUrl = artifactUrlMapInJSonContext.get(sourceId);
			String targetURl = artifactUrlMapInJSonContext.get(targetId);
		
			// Pairs whose artifacts were not recorded in the context data are skipped without
			// error.
			if(sourceUrl != null && targetURl != null)
			{
				HashMap<String, String> propertiesForLink = new HashMap<String, String>();
			
				String artifactLabel = artifactLabelMap.get(targetId);
				if(artifactLabel != null)
				{
					propertiesForLink.put(projectScopedTitleAttrDef, artifactLabel);
				}
			
				// The internal link-type URL is resolved again on each iteration from the standard
				// OSLC implementedBy URI.
				String linkTypeUrl = LinkServiceUtil.getLinkTypeInternalURL(context, OSLCModel.implementedBy20.getURI());
				oslcHelper.createLink(context, sourceUrl, targetURl, linkTypeUrl, propertiesForLink);
			}
		}
		
		
		// Second pass: the same steps for validatedBy links between requirements.
		Iterator<String> validatedByIter = reqsValidatedByMapForCLMTemplate.keySet().iterator();
		while(validatedByIter.hasNext())
		{
			String sourceId = validatedByIter.next();
			String targetId = reqsValidatedByMapForCLMTemplate.get(sourceId);
		
			String sourceUrl = artifactUrlMapInJSonContext.get(sourceId);
			String targetURl = artifactUrlMapInJSonContext.get(targetId);
		
			if(sourceUrl != null && targetURl != null)
			{
				HashMap<String, String> propertiesForLink = new HashMap<String, String>();
			
				String artifactLabel = artifactLabelMap.get(targetId);
				if(artifactLabel != null)
				{
					propertiesForLink.put(projectScopedTitleAttrDef, artifactLabel);
				}
			
				String linkTypeUrl = LinkServiceUtil.getLinkTypeInternalURL(context, OSLCModel.validatedBy20.getURI());
				oslcHelper.createLink(context, sourceUrl, targetURl, linkTypeUrl, propertiesForLink);
			}
		}
		
		// Collections use their own id maps but the same two link types.
		Map<String,String> reqsCollImplementedByMapForCLMTemplate = CLMSampleDataMapForDoorsRP.buildReqsCollectionsImplementedByMap(clmTemplateId);
		Map<String,String> reqsCollValidatedByMapForCLMTemplate = CLMSampleDataMapForDoorsRP.buildReqsCollectionsValidatedByMap(clmTemplateId);	
	
		Iterator<String> implByIterForReqCollections = reqsCollImplementedByMapForCLMTemplate.keySet().iterator();
		while(implByIterForReqCollections.hasNext())
		{
			String sourceId = implByIterForReqCollections.next();
			String targetId = reqsCollImplementedByMapForCLMTemplate.get(sourceId);
		
			String sourceUrl = artifactUrlMapInJSonContext.get(sourceId);
			String targetURl = artifactUrlMapInJSonContext.get(targetId);
		
			if(sourceUrl != null && targetURl != null)
			{
			
				HashMap<String, String> propertiesForLink = new HashMap<String, String>();
			
				String artifactLabel = artifactLabelMap.get(targetId);
				if(artifactLabel != null)
				{
					propertiesForLink.put(projectScopedTitleAttrDef, artifactLabel);
				}
			
				String linkTypeUrl = LinkServiceUtil.getLinkTypeInternalURL(context, OSLCModel.implementedBy20.getURI());
				oslcHelper.createLink(context, sourceUrl, targetURl, linkTypeUrl, propertiesForLink);
			}		
		}

		// Fourth pass: validatedBy links for collections.
		Iterator<String> validatedByIterForReqCollections = reqsCollValidatedByMapForCLMTemplate.keySet().iterator();
		while(validatedByIterForReqCollections.hasNext())
		{
			String sourceId = validatedByIterForReqCollections.next();
			String targetId = reqsCollValidatedByMapForCLMTemplate.get(sourceId);
		
			String sourceUrl = artifactUrlMapInJSonContext.get(sourceId);
			String targetURl = artifactUrlMapInJSonContext.get(targetId);		
			if(sourceUrl != null && targetURl != null)
			{
				HashMap<String, String> propertiesForLink = new HashMap<String, String>();
				String artifactLabel = artifactLabelMap.get(targetId);
				if(artifactLabel != null)
				{
					propertiesForLink.put(projectScopedTitleAttrDef, artifactLabel);
				}		
				String linkTypeUrl = LinkServiceUtil.getLinkTypeInternalURL(context, OSLCModel.validatedBy20.getURI());
				oslcHelper.createLink(context, sourceUrl, targetURl, linkTypeUrl, propertiesForLink);
			}
		
		}
		
		//Set the Output
		context.getResponse().setEntity(new StringEntity(jsob.toString(), CharSet.Utf8.toString()));
		
		// Set status to 200
		context.getResponse().setStatusCode(200);
		// The body is the request JSON unchanged, returned with status 200 as JSON.
		context.getResponse().setHeader("Content-Type", "application/json");
	}
	
	
	/**
	 * Applies the project template at the given location to the target project
	 * by running a private template post request in a separate execution context,
	 * then adds the created artifacts to the JSON context data and writes it to the response.
	 * @param context
	 * @param templateLocation
     * @param jsob - JSON context data
     * @param projectWithTemplateApplied - target project
     * @param clmTemplateId
	 * @throws IOException 
	 * @throws UnsupportedEncodingException 
	 * @throws Exception
	 */
	private void applyClmProjectTemplate(IInternalHttpServiceExecutionContext context,
			String templateLocation,JSONObject jsob,
			String projectWithTemplateApplied,
			String clmTemplateId) throws UnsupportedEncodingException, IOException, Exception
	{		
		// The applicant serializes the target project into an XML body, encoded as UTF-8 below.
		ProjectTemplateApplicant reqPost = new ProjectTemplateApplicant(projectWithTemplateApplied);
        byte[] bytes = reqPost.getXmlString().getBytes(CharSet.Utf8.toString());

        IInternalServiceProvider serviceProvider = Activator.getInstance();
        // The caller's OAuth token is forwarded only if the request parameter holds an
        // OAuthAccessToken; otherwise a null token is set on the new request.
        Object object = context.getRequest().getParams().getParameter("accessToken");
        OAuthAccessToken accessToken = null;
        if(object instanceof OAuthAccessToken)
        {
        	accessToken = (OAuthAccessToken)object;
        }
        HttpEntity httpEntity = new InputStreamEntity(new ByteArrayInputStream(bytes), bytes.length);
        // This POST is not sent over a connection here; it is wrapped in a new execution context
        // and run as a ProjectTemplatePostRequest command.
        BasicHttpEntityEnclosingRequest httpRequest = new BasicHttpEntityEnclosingRequest("POST", templateLocation);
        httpRequest.setEntity(httpEntity);
        // The response starts with status 200 and a server message constant as its reason phrase,
        // under protocol "https" 1.1.
        StatusLine basicStatusLine = new BasicStatusLine(new ProtocolVersion("https", 1, 1), 200, ServerMessages.CLMSampleProjectServiceInternal_Unable_To_Retrieve_The_Requirement_XML);
        HttpResponse httpResponse = new BasicHttpResponse(basicStatusLine);
        httpRequest.getParams().setParameter("accessToken", accessToken);
        // Marks the request as private and scopes it to the target project through the
        // owning-context header.
        httpRequest.addHeader(new BasicHeader("DoorsRP-Request-Type", "private"));
        httpRequest.addHeader(new BasicHeader("net.galbenia.jfs.owning-context", projectWithTemplateApplied));
        // tempContext is separate from the caller's context; updateJsonWithResourceUrls runs its
        // queries in tempContext, under the synthetic request scoped to the target project.
        IInternalHttpServiceExecutionContext tempContext = new InternalHttpExecutionContext(serviceProvider, httpRequest, httpResponse);
        ICommandRunnerService commandRunner = tempContext.getService(ICommandRunnerService.class);
        ProjectTemplatePostRequest postRequest = (ProjectTemplatePostRequest)ProjectTemplatePostRequest.create(tempContext, this);
        // preValidate is called before the command runs.
        postRequest.preValidate();
        commandRunner.runCommand(postRequest);        
        // Must follow runCommand, since the query looks for artifacts that the template has just
        // created.
        updateJsonWithResourceUrls(tempContext, jsob,projectWithTemplateApplied,clmTemplateId);
        
        //Set the Output
        context.getResponse().setEntity(new StringEntity(jsob.toString(), CharSet.Utf8.toString()));
		
		// Set status to 200
		context.getResponse().setStatusCode(200);
		// Unlike the link path, the body here is the JSON after the artifact entries and the
		// applied flag have been added.
		context.getResponse().setHeader("Content-Type", "application/json");
	
	}
	

	/**
	 * Builds a where clause such as dc:isPartOf=<front/ProjectTemplates> and rdf:type=<template
	 * type> and dc:title="JKE Banking", selecting only etag. The URI of the first result's
	 * resource binding is returned, so at least one template with that title must exist.
	 */
	private String getTemplateUrl(IInternalHttpServiceExecutionContext context, String title) throws Exception {
		
		// Query for the RRM Project Template given the title
		StringBuilder whereClause = new StringBuilder();
		
		whereClause.append("dc:isPartOf");
		whereClause.append("=<");
		whereClause.append(Config.getInstance().getRDMFrontSideURL());
		whereClause.append("/");
		whereClause.append(RRCConstants.Service.ProjectTemplates.getName());
		whereClause.append("> and ");
		whereClause.append("rdf:type");
		whereClause.append("=<");
		whereClause.append(RRMProjectTemplates.projectTemplateType);
		whereClause.append("> and ");
		whereClause.append("dc:title");	
		whereClause.append("=\"");
		whereClause.append(title);
		whereClause.append("\"");
	
		QueryResults queryResults = QueryServiceUtil.query(whereClause.toString(), new String[] { "etag" }, null, context, true);
		Result result = queryResults.getResults().get(0);
		return result.getBindingByName("resource").getUri();
	}
	
	//This function queries the artifacts created in the project and adds the requirements
	// and collections of the sample to the JsonContext
	private void updateJsonWithResourceUrls(IInternalHttpServiceExecutionContext context, JSONObject jsob, String projectArea,String clmTemplateId) throws Exception {
		String artifactUri;
		String artifactName, format;
		
		
		// waiting for the index to be done so that we can get the list of 
		// artifacts created
		logger.debug("Waiting for indexing so that we can get the artifacts created and return the list to LPA"); //$NON-NLS-1$
		// Artifacts created by the template show up in query results only after indexing, so the
		// query must wait for it.
		ConfigureServiceInternal.waitForIndexing(context);
		logger.debug("Done Waiting for indexing, we should be ready to execute the query now");	//$NON-NLS-1$		
		

		// Both maps are keyed by artifact title and hold the sample id used as the context key.
		Map<String,String> reqsIdMap = CLMSampleDataMapForDoorsRP.buildReqsIdMap(clmTemplateId);
		Map<String,String> collectionsIdMap = CLMSampleDataMapForDoorsRP.buildCollectionssIdMap(clmTemplateId);
		
		//List the artifacts of the project whose titles match the sample's requirements and collections
		StringBuffer queryString = new StringBuffer();
		queryString.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		queryString.append("PREFIX rmTypes: <http://www.ibm.com/xmlns/rdm/types/>\n");
		queryString.append("PREFIX owl: <http://www.w3.org/2002/07/owl#>\n");
		queryString.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n");
		queryString.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		queryString.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		queryString.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		queryString.append("SELECT DISTINCT ?resource ?modified ?identifier ?title ?ArtifactFormat ?resourceContext\n");
		queryString.append("WHERE\n");
		// The project URI is checked by toSparqlIri before it is put into the query text.
		queryString.append("{ ?resource jazz:resourceContext " + toSparqlIri(projectArea) + ";\n");
		queryString.append("rmTypes:ArtifactFormat ?ArtifactFormat ;\n");
		queryString.append("dc:identifier ?identifier ;\n");
		queryString.append("dc:title ?title ;\n");
		queryString.append("dc:modified ?modified ;\n");
		queryString.append("jazz:resourceContext ?resourceContext ;\n");
		queryString.append("rdf:type rm:Artifact .\n");
		// The filter ORs title equalities: each requirement title is followed by " || ", and
		// collection titles are joined without a trailing operator. With requirement {A} and
		// collections {C, D} this gives FILTER (?title = "A" || ?title = "C" || ?title = "D")}.
		queryString.append("FILTER (");
		
		Iterator<String> reqNames = reqsIdMap.keySet().iterator();
		while(reqNames.hasNext())
		{
			String reqName = reqNames.next();
			queryString.append("?title = ");
			queryString.append("\"");
			queryString.append(reqName);
			queryString.append("\"");
			queryString.append(" || ");
		}			
		
		Iterator<String> collNames = collectionsIdMap.keySet().iterator();
		while(collNames.hasNext())
		{
			String collName = collNames.next();
			queryString.append("?title = ");
			queryString.append("\"");
			queryString.append(collName);
			queryString.append("\"");
			if(collNames.hasNext())
			{
				queryString.append(" || ");
			}
		}
		
		queryString.append(")}\n");
		QueryResults queryResults= QueryServiceUtil.querySparql(queryString.toString(), context, true);
		
		//Getting artifactformat attribute type
		
		IProjectTypeSystemProvider typeSystemProvider = context.getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(projectArea);
		
		String artifactFormatAttrType = typeSystem.getWellKnownAttributeType(RRMType.WellKnownAttributeType.ArtifactFormats, context).getURI();
		//Tells the Sample service that the project template has been applied
		JSONObject jsonContext = (JSONObject)((JSONObject)jsob.get("sample")).get("context");
		// The flag is set before the results are read, so it is present even when the query
		// matches nothing.
		jsonContext.put(DOORSRPTEMPLAPPLIEDFLAG, "true");
		
		for (Result result : queryResults.getResults()) {
			 artifactUri = result.getBindingByName("resource").getUri();
			 artifactName = null;
			 format = null;
			 
			 artifactName = result.getBindingByName("title").getLiteral().getContent();
			 format = result.getBindingByName("ArtifactFormat").getUri();		
			 
			 //This would be used to link OSLC artifacts to the created artifacts
			 JSONObject artifact = new JSONObject();
			 artifact.put("label", artifactName);
			 artifact.put("uri", artifactUri);
			 
			 // The format URI is compared with the attribute type URI plus "#Text" or
			 // "#Collection". Text artifacts are looked up in the requirement map and collections
			 // in the collection map, and other formats are ignored. A missing or empty id is
			 // skipped, and if two results share a title, the later one overwrites the earlier
			 // under the same key.
			 if (format.equals(artifactFormatAttrType+"#Text"))
			 {					
				 String reqId = reqsIdMap.get(artifactName);
				 if(reqId !=null && reqId.length() > 0)
				 {
					 jsonContext.put(reqId,artifact);
				 }				 
			 }
			 else if(format.equals(artifactFormatAttrType+"#Collection"))
			 {					
				 String collectionID = collectionsIdMap.get(artifactName);
				 if(collectionID != null && collectionID.length()> 0)
				 {
					 jsonContext.put(collectionID,artifact);
				 }					
			 }				
		}
	}	
	

	private static String toSparqlIri(String uri) {
		if (uri != null) {
			for (int i = 0; i < uri.length(); i++) {
				char c = uri.charAt(i);
				if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
					throw new IllegalArgumentException("Invalid project URI: " + uri);
				}
			}
		}
		return "<" + uri + ">";
	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		 throw RRSException.newMethodNotAllowException();
	}
	
	/**
	 * The base permission check runs first, then the project-template security check for this
	 * context.
	 */
	@Override
	public void checkPermissions(IInternalHttpServiceExecutionContext context, ProjectContext projectContext, byte[] chunk) throws Exception {
		super.checkPermissions(context, projectContext, chunk);
		ProjectTemplateUtil.getInstance().checkSecurity(context);	
	}

}
