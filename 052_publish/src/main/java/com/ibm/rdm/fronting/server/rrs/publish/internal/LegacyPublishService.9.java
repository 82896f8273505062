package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import org.eclipse.osgi.util.NLS;

/**
 * Builds SPARQL queries and publish URLs for resources, views and cached results,
 * and looks up artifact-format filters for each project.
 */
public class LegacyPublishService {

	private final IInternalDomainService domainService;

	/**
	 * This method is used when the resources request does NOT contain
	 * any "collected" item in the URL i.e. the following.
	 * 
	 * <server>/rrc/publish/resources 
	 * <server>/rrc/publish/resources?resourceURI=id1,id2 
	 * <server>/rrc/publish/resources?resourceURI=id1,,,,,id2,id3
	 * 
	 * It will return the top-level resource items for a URL
	 * in this format:
	 * 
	 * <server>/rrc/publish/resources?resourceURI=A,A,A,B,C,D
	 * 
	 * @param pubResourceContext
	 * @param resourceName
	 * @param modifiedSince
	 * @param projectURI
	 * @param typeURI
	 * @return
	 * @throws Exception
	 */
	
	private URLDisector getURItoAllResources(PubResourceContext pubResourceContext, String resourceName, String modifiedSince,
			String[] projectURI, String[] typeURI)
			throws Exception {
		
		StringBuilder sparql = new StringBuilder();
		sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		sparql.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n");
		sparql.append("SELECT ?resource ?resourceContext ?resourceContextId \n");
		sparql.append("WHERE {\n");
		
		if(!modifiedSince.equals("")){
			sparql.append("    ?resource dc:modified ?modified .\n");
		    if (modifiedSince != null
					&& !"".equals(modifiedSince.trim())) {
				sparql.append("    FILTER ( ?modified >=\"");
				// escape the literal so the value cannot break out of the string
				sparql.append(modifiedSince.trim().replace("\\", "\\\\").replace("\"", "\\\""));
		        sparql.append("\"^^xsd:dateTime ) \n");
			}
		}
		
		if(pubResourceContext.hasSnapshot()){
			sparql.append("    ?resource jazz:inBaseline <"+pubResourceContext.snapshotUrl+"> . \n");
		}
		
		String storageArea;
		if (resourceName.equals("comments")) {
			storageArea = "comments";
		} else {		
		    storageArea = "resources"; // default
		}
		storageArea = Config.getInstance().getRDMFrontSideURL() + "/" + storageArea;
		
        sparql.append("    ?resource dc:isPartOf <" + storageArea + "> . \n");
        sparql.append("    ?resource jazz:resourceContext ?resourceContext . \n");
        sparql.append("    ?resource jazz:resourceContextId ?resourceContextId . \n");
        if(projectURI != null){ 
			StringBuilder filter = new StringBuilder();
			filter.append("    FILTER(");
			
			boolean first = true;
			for (String project : projectURI) {
				if (first){
					first = false;
				} else {
					filter.append(" || ");
			    }
				
				filter.append("?resourceContext = <");
				filter.append(Config.getInstance().getJFSProjectAreasUrl());
				filter.append("/");
				filter.append(encodeIriSegment(project));
				filter.append(">");				
			}			
			filter.append(") .\n");			
			sparql.append(filter);      
		
		}
        
        //Add ?resource rm:ofType <http://localhost:9090/types/TE1> 
        if(typeURI != null){
			StringBuilder filter = new StringBuilder();
			filter.append("    FILTER(");
			
			boolean first = true;
			for (String type : typeURI) {
				if (first){
					first = false;
				} else {
					filter.append(" || ");
			    }
				
				filter.append("?ofType = <");
				filter.append(Config.getInstance().getRDMFrontSideURL());
				filter.append("/types/");
				filter.append(encodeIriSegment(type));
				filter.append(">");	
				
			}			
			filter.append(") .\n");
			sparql.append("    ?resource rm:ofType ?ofType . \n");
			sparql.append(filter);   
		}
        
        //Search for GlossaryTerm based on rm:objectTypeRole
        //definition description resource type.
        if (resourceName.equalsIgnoreCase(PubType.TERM.plural)) {
            List<String> typeUrls = queryForObjectTypesByRole(pubResourceContext.getExecutionContext(), RRMType.TypesNS
                    + "ObjectTypeRoles#GlossaryTerm");
            StringBuilder filter = new StringBuilder();
            filter.append("    FILTER(");
            boolean first = true;
            for (String type : typeUrls) {
                if (first) {
                    first = false;
                } else {
                    filter.append(" || ");
                }
                filter.append("?ofType = <");
                filter.append(type);
                filter.append(">");

            }
            filter.append(") .\n");
            if (!sparql.toString().contains("?resource rm:ofType ?ofType")) {
                sparql.append("    ?resource rm:ofType ?ofType . \n");
            }
            sparql.append(filter);
        }
        
     
		if (!resourceName.equalsIgnoreCase("resources")) { //resourceName === resource type
			String typeFilter = getFilter(pubResourceContext, resourceName, projectURI, storageArea);
			if (typeFilter == null) {
				throw RRSException.newBadRequestException(NLS.bind(
						PublishMessages.InvalidServiceRequest, resourceName));
			}
            sparql.append(typeFilter);
		}	
		sparql.append("}");
		
		// Make Sparql Query and send it to Silk service
		QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), 
				pubResourceContext.getExecutionContext(), true);
        
		List<Result> results = queryResults.getResults();
		
		List<String> toDescribe = new ArrayList<String>();
		StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < results.size(); i++) {
        	Result r = results.get(i);
        	Binding projectIdBinding = r.getBindingByName("resourceContextId");
        	String resourceContextId = projectIdBinding.getLiteral().getContent();
        	Binding projectBinding = r.getBindingByName("resourceContext");
        	String resourceContext = projectBinding.getUri();
			
			if (resourceContext.endsWith("/_PUBLIC_CONTEXT")
					|| pubResourceContext.isArchivedProject(resourceContextId)) {
				continue;
			}
			
        	Binding b = r.getBindingByName("resource");
        	String uri = b.getUri();
        	String id = uri.replaceAll(".*/", "");
        	toDescribe.add(uri); 
        	stringBuilder.append(id).append(",");
        }
        
        if (stringBuilder.toString().endsWith(",")) {
			stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		}
        
        // If resource type is comments, do not need to add additional statements
        if(!"comments".equals(resourceName)) {
        	pubResourceContext.describe(toDescribe);
        }
        
        if (stringBuilder.length() == 0) {
        	stringBuilder.append("/publish/resources");
		} else {
			stringBuilder.insert(0, "/publish/resources?resourceURI=");
		}
        
        stringBuilder.insert(0, Config.getInstance().getRDMFrontSideURL());

		return new URLDisector(stringBuilder.toString());
	}
	
	/**
	 * This method is used when the resources request contains
	 * the view ID in the URL i.e. the following. Notice the parameter "view" prior
	 * to the viewURI. Notice that the extra values "add=" and "delete=" are optional.
	 * But the example below shows how they would be used if needed.
	 * 
	 * <server>/rrc/publish/resources?view=viewId
	 * <server>/rrc/publish/resources?view=viewId&add=id1,id2,id3&delete=id4,id5,id6
	 * 
	 * It will return the top-level resource items for a URL
	 * in this format:
	 * 
	 * <server>/rrc/publish/resources?resourceURI=A,A,A,B,C,D
	 * 
	 * @param context
	 * @param viewIds
	 * @param addResourceIds
	 * @param removeResourceIds
	 * @return
	 * @throws Exception
	 */
	private URLDisector getURItoViewResources(IInternalHttpServiceExecutionContext context, 
			String[] viewIds, String[] addResourceIds, String[] removeResourceIds) throws Exception {
		
		ViewExecutor executor = new ViewExecutor(domainService, context);
		String resourceIds = executor.getResourceIds(viewIds, addResourceIds, removeResourceIds);
		
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(Config.getInstance().getRDMFrontSideURL());
		urlBuilder.append("/publish/resources?resourceURI=");
		urlBuilder.append(resourceIds);
		
		return new URLDisector(urlBuilder.toString());
	}
	
	/**
	 * This method is used when the resources request contains
	 * a cache ID in the URL i.e. the following.
	 * 
	 * <server>/rrc/publish/resources?cache=jzigghl8bkchlzrvchn5kz7rly
	 * 
	 * It will return the top-level resource items for a URL
	 * in this format:
	 * 
	 * <server>/rrc/publish/resources?resourceURI=A,A,A,B,C,D
	 * 
	 * @param resourceCacheId
	 * @return
	 * @throws MalformedURLException
	 */
	private URLDisector getURItoCacheId(String[] resourceCacheId) throws MalformedURLException {
				
		ViewResultsCache viewResultsCache = new ViewResultsCache(Activator.getInstance());
		String resourceIds = viewResultsCache.getFromCache(resourceCacheId[0]);
		
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(Config.getInstance().getRDMFrontSideURL());
		urlBuilder.append("/publish/resources?resourceURI=");
		urlBuilder.append(resourceIds);
		
		return new URLDisector(urlBuilder.toString());
	}
	
	/**
	 * Creates and returns list of resource IDs from paged sparql query
	 * 
	 * @param pubResourceContext
	 * @param modifiedSince
	 * @param pageSize
	 * @param pos
	 * @return
	 * @throws Exception 
	 */
	private static String[] getPagedResources(PubResourceContext pubResourceContext,
			String modifiedSince, int pageSize, int pos) throws Exception {
		String[] uris = null;

		String sparql = getPagedResourcesSparqlQuery(pubResourceContext, modifiedSince, pageSize, pos);

        IInternalHttpServiceExecutionContext exeContext = pubResourceContext.getExecutionContext();
        if(exeContext != null){
            exeContext.setPageSize(pageSize);
        }              
        QueryResults queryResults = QueryServiceUtil.querySparql(sparql, exeContext, null, false, true);
        
		if (queryResults != null) {   
			StringBuilder stringBuilder = new StringBuilder();
			List<Result> results = queryResults.getResults();
			if (results == null) {
				return uris;
			}
			List<String> toDescribe = new ArrayList<String>();
			for (int i = 0; i < results.size(); i++) {
				Result r = results.get(i);
				Binding projectIdBinding = r.getBindingByName("resourceContextId");
				String resourceContextId = projectIdBinding.getLiteral().getContent();
				Binding projectBinding = r.getBindingByName("resourceContext");
				String resourceContext = projectBinding.getUri();
				
				if (resourceContext.endsWith("/_PUBLIC_CONTEXT")
						|| pubResourceContext.isArchivedProject(resourceContextId)) {
					continue;
				}
				Binding b = r.getBindingByName("resource");
				String uri = b.getUri();
				String id = uri.replaceAll(".*/", "");
				toDescribe.add(uri);
				stringBuilder.append(id).append(",");
			}
			
			if (stringBuilder.toString().endsWith(",")) {
				stringBuilder.deleteCharAt(stringBuilder.length() - 1);
			}

			StringTokenizer tokenizer = new StringTokenizer(stringBuilder.toString(),",");
			int size = tokenizer.countTokens();
			if (size > 0) {  // insert each resourceId into the string array 	   		   		
				uris = new String[size];
				int i = 0;
				while (tokenizer.hasMoreTokens()) {
					uris[i++] = tokenizer.nextToken();
				}
				return uris;  
			}		 	
		}	
		return uris;
	}

	private static String getPagedResourcesSparqlQuery(PubResourceContext pubResourceContext, String modifiedSince, int pageSize, int pos) throws Exception{
	   
		// Create the SPARQL query for returning the top-level resources only	
		StringBuilder sparql = new StringBuilder("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
	    sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n");
	    sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n"); 
	    sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n"); //rm instead of jazz-rdm
	    sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"); 
       	int yyyy = 1970;
	    if (modifiedSince != null && !"".equals(modifiedSince.trim()) && modifiedSince.length() > 4) { 
	       	String year = modifiedSince.substring(0,4);
	       	try {
				yyyy = Integer.parseInt(year);
			} catch (NumberFormatException e) {
				PublishService.logger.warn(e.getMessage());
			}	       
	    }
	    
        sparql.append("SELECT ?resource ?resourceContext ?resourceContextId\n");
        sparql.append("WHERE\n");
        sparql.append("{\n");
      
      //newWhere (SubSelect)
        sparql.append("{SELECT ?resource (SAMPLE(?modified) AS ?modified)\n");
        sparql.append("WHERE { \n");

        //Select rrc:resources
        sparql.append("{ GRAPH ?g1 { ?resource dc:isPartOf <" + Config.getInstance().getRDMFrontSideURL() + "/resources>; dc:modified ?modified; jazz:resourceContext ?resourceContext . }\n");
	    //filter (?modified) 
	    if (yyyy > 1970) {	
	    	sparql.append("FILTER ( ?modified >= \"");
	    	// escape the literal so the value cannot break out of the string
	    	sparql.append(modifiedSince.replace("\\", "\\\\").replace("\"", "\\\""));
	    	sparql.append("\"^^xsd:dateTime )\n");
	    }
	    sparql.append("  }\n");
	    
	    //Select rrc:links
	    sparql.append("UNION\n"); 
    	sparql.append("{ GRAPH ?g2 {_:b1 rdf:type rm:Link; dc:modified ?modified; ?pred ?resource\n");
	    if (yyyy > 1970) {	
	    	sparql.append("FILTER ( ?modified >= \"");
	    	sparql.append(modifiedSince.replace("\\", "\\\\").replace("\"", "\\\""));
	    	sparql.append("\"^^xsd:dateTime )\n");
	    }
	    sparql.append("FILTER ( ?pred = <http://www.w3.org/1999/02/22-rdf-syntax-ns#subject> || ?pred = <http://www.w3.org/1999/02/22-rdf-syntax-ns#object> )\n"); 
	    sparql.append("  }\n");		  	   
	    
	    //Select jazz-rdm:resources context
	    sparql.append(" GRAPH ?g3 { ?resource dc:isPartOf <" + Config.getInstance().getRDMFrontSideURL() + "/resources>; jazz:resourceContext ?resourceContext . }\n");
 	   
	    sparql.append("}\n");
	    
	    
	    //Filter on the contexts of the non-archived project areas
	    StringBuilder filter = new StringBuilder();
		filter.append("    FILTER(");
		
		IProjectAreaService projectAreaService = (IProjectAreaService) pubResourceContext.getExecutionContext().getService(
				IProjectAreaService.class);
		List<JFSProjectAreaResource> projectAreasList = projectAreaService.getProjectAreas(pubResourceContext.getExecutionContext());
		
		boolean first = true;
		for (JFSProjectAreaResource projectArea : projectAreasList) {
			if (pubResourceContext.isArchivedProject(projectArea.getId())) {
				continue;
			}
			if (first){
				first = false;
			} else {
				filter.append(" || ");
		    }
			
			filter.append("?resourceContext = <");		
			filter.append(projectArea.getUrl());		
			filter.append(">");			
		}		
		filter.append(") .\n");
		sparql.append(filter);              
	    sparql.append("}\n");//end newWhere
	    
	    // group by (reduced)
        sparql.append("GROUP BY ?resource\n");
        sparql.append("ORDER BY DESC(?modified)\n");
        sparql.append("LIMIT ");
        sparql.append(pageSize);
        sparql.append("\n");
        if(pos > 0){
            sparql.append("OFFSET "); 
            sparql.append(pos);
            sparql.append("\n");
        }
        sparql.append("}\n");
        
        //Rejoin with resourceContext
        sparql.append("  ?resource  jazz:resourceContext ?resourceContext ; jazz:resourceContextId ?resourceContextId .\n");
        sparql.append("}\n");
	    
	    return sparql.toString();
	}
		
	/**
	 * Builds the graph patterns that restrict resources to the artifact format
	 * of the requested resource type, one UNION block per project. Returns null
	 * for the generic resources type.
	 * 
	 * @param pubResourceContext
	 * @param resourceName
	 * @param projectURI
	 * @param storageArea
	 * @return
	 * @throws Exception 
	 */
    private String getFilter(PubResourceContext pubResourceContext, String resourceName, 
    		String[] projectURI, String storageArea) throws Exception {
    	
        IInternalHttpServiceExecutionContext context = pubResourceContext.getExecutionContext();
        IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) context.getService(IProjectTypeSystemProvider.class);
        RRMType.ArtifactFormats artifactFormatToLook = null;
        
        if (resourceName.equalsIgnoreCase(PubType.RESOURCE.plural)) {
            return null;
        
        } else if (resourceName.equalsIgnoreCase(PubType.TEXT.plural) || resourceName.equalsIgnoreCase(PubType.TERM.plural)) {
            artifactFormatToLook = RRMType.ArtifactFormats.Text;
        
        } else if (resourceName.equalsIgnoreCase(PubType.COLLECTION.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.Collection;
        
        } else if (resourceName.equalsIgnoreCase(PubType.USECASEDIAGRAM.plural)) {
            artifactFormatToLook = RRMType.ArtifactFormats.UseCaseDiagram;
       
        } else if (resourceName.equalsIgnoreCase(PubType.UIPART.plural)) {
            artifactFormatToLook = RRMType.ArtifactFormats.Part;

        } else if (resourceName.equalsIgnoreCase(PubType.UISKETCH.plural)) {
            artifactFormatToLook = RRMType.ArtifactFormats.Sketch;

        } else if (resourceName.equalsIgnoreCase(PubType.SCREENFLOW.plural)) {
            artifactFormatToLook = RRMType.ArtifactFormats.ScreenFlow;

        } else if (resourceName.equalsIgnoreCase(PubType.STORYBOARD.plural)) {
            artifactFormatToLook = RRMType.ArtifactFormats.Storyboard;

        } else if (resourceName.equalsIgnoreCase(PubType.DEFINITIONS.plural)) {
            artifactFormatToLook = RRMType.ArtifactFormats.BusinessProcessDiagram;
            
        //Any other type is treated as a wrapper resource
        } else  {
            artifactFormatToLook = RRMType.ArtifactFormats.WrapperResource;
        }
        
        //If no project URI was sent in, then gather all the project URIs 
        List<String> projectList = new ArrayList<String>();
        if (projectURI == null) {
        	
        	// lookup all JFS project areas from the given server
        	IProjectAreaService projectAreaService = (IProjectAreaService) context.getService(IProjectAreaService.class);
        	List<JFSProjectAreaResource> projectAreaResources = projectAreaService.getProjectAreas(pubResourceContext.getExecutionContext());
        	
            // Fill the projectList with JFS Project URIs
            for (JFSProjectAreaResource projectAreaResource : projectAreaResources) {
            	projectList.add(projectAreaResource.getUrl());
            }
            
        } else {            
			for (String uri : projectURI) {
				projectList.add(Config.getInstance().getJFSProjectAreasUrl()
						+ "/" + uri);
			}
        	
        }
                
        //Using the artifactFormatToLook and the projectList, compose one
        //graph pattern block for each project
        Resource artifactFormatDefinition = null;
        Resource artifactFormatsDefinition = null;
        StringBuilder filter = new StringBuilder();
        for (int i=0; i < projectList.size(); i++) {
        	String projectURL = projectList.get(i);
        	
            IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(projectURL);            
        	try {
                artifactFormatDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat, context);
                artifactFormatsDefinition = typeSystem.getWellKnownArtifactFormat(artifactFormatToLook, context);
                
                StringBuilder str = new StringBuilder();
           	    str.append("    { \n");
                str.append("      ?RRC_NODE_" + i + " rdf:value <" + artifactFormatsDefinition + "> . \n");
                str.append("      ?RRC_NODE_" + i + " rm:hasAttrDef <" + artifactFormatDefinition + "> . \n");
                str.append("      ?resource rm:hasAttrVal ?RRC_NODE_" + i + " . \n");                                
                str.append("      ?resource dc:isPartOf <" + storageArea + "> . \n");
                str.append("      ?resource jazz:resourceContext ?resourceContext . \n");
                str.append("      ?resource jazz:resourceContextId ?resourceContextId . \n");
                str.append("    } \n");
                
           	    if (i > 0) {
           	       str.insert(0, "    UNION \n");
           	    }
           	    
           	    filter.append(str);
           	    
        	} catch (Exception e) { // no Artifact Format definition for that type
        		PublishService.logger.debug("No Artifact Format definition found for project " + projectURL);
        	}  	    
        }
        
        return filter.toString();
   }

    /**
     * Percent-encodes the characters that are not allowed inside a SPARQL IRI.
     */
    private static String encodeIriSegment(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
                sb.append('%').append(String.format("%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Query silk for objects of the given role type.
     * 
     * @param context
     * @param role
     * @return
     * @throws Exception
     */
    private List<String> queryForObjectTypesByRole(IInternalHttpServiceExecutionContext context, String role)
            throws Exception {

        String query = "rm:objectTypeRole=<" + role + ">";

        // Silk Service querying
        QueryResults queryResults = QueryServiceUtil.query(query, null, null,
                context, true);
        
        List<String> typeUrls = new ArrayList<String>();
        
        List<Result> results = queryResults.getResults();
        for (Result result : results) {
            Binding uriBinding = result.getBindingByName("resource");
            String uri = null;
            if (uriBinding != null) {
                uri = uriBinding.getUri();
                typeUrls.add(uri);
            }
        }

        return typeUrls;
    }

}
