package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.TemplateMessages;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import org.w3c.dom.Element;

public class LegacyPublishService {
    
	private static String[] getUrisFromResults(PubResourceContext pubResourceContext, QueryResults queryResults, String[] nextQueryPageUrl) throws Exception {
	        String[] uris = (String[]) null;
	        if(queryResults != null){
	        StringBuilder stringBuilder = new StringBuilder() ;
	        List<Result> results = queryResults.getResults() ;
	        if(results == null )
	        	return uris ;
			List<String> toDescribe = new ArrayList<String>();
			String resourcesPrefix = Config.getInstance().getRDMFrontSideURL() + "/resources/";
			for (int i = 0; i < results.size(); i++) {
					Result r = results.get(i);
					// Assumes every row binds resourceContext; a row without it fails here rather
					// than being skipped.
					Binding projectBinding = r.getBindingByName("resourceContext") ;
					String resourceContext = projectBinding.getUri();
					//Ignore artifacts in the _PUBLIC_CONTEXT and in any archived project because they are part of
					//the other components
					if (!resourceContext.endsWith("/_PUBLIC_CONTEXT") && !pubResourceContext.isArchivedProject(resourceContext)){
						Binding b = r.getBindingByName("resource");
						String uri = b.getUri();
						if (uri.startsWith(resourcesPrefix)) {
							// Resources under the local resources path are reduced to the text
							// after the last slash, e.g. ".../resources/TX_12" becomes "TX_12";
							// other URIs are kept whole.
							String id = uri.replaceAll(".*/", "");
							toDescribe.add(uri);
							stringBuilder.append(id);
						} else {
							toDescribe.add(uri);
							stringBuilder.append(uri);
						}
						stringBuilder.append(",");
					}
			}
			// The caller reads the next-page link through this one-element array; it is written
			// once the scan finishes, even when every row was skipped.
			nextQueryPageUrl[0] = getFormattedNextPageUrl(queryResults, null);
	        // Drops the single trailing separator so the tokenizer below sees only real entries;
	        // on an empty builder nothing is removed.
	        if (stringBuilder.toString().endsWith(",")) {
	            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
	        }
	        // StringTokenizer skips empty tokens, so a match list that yields nothing leaves uris
	        // null rather than a zero-length array; callers must handle null as "no resources".
	        StringTokenizer tokenizer = new StringTokenizer(stringBuilder.toString(), ",");
	        int size = tokenizer.countTokens();
	        if (size > 0) {
	            uris = new String[size];
	            int i = 0;
	            while (tokenizer.hasMoreTokens()) {
	                uris[i++] = tokenizer.nextToken();
	            }
	        }
	        }
	        return uris;        
	    }
	
    private static String getFormattedNextPageUrl(QueryResults queryResults, String pageNo) {
        if (queryResults == null)
            return null;
        // The queryResults null test is always true here because of the early return above.
        if (queryResults != null && queryResults.getNextPageUrl() != null) {
            String nextPageUrl = queryResults.getNextPageUrl();
            // Links that begin with the query service name lose that prefix and its "?", while any
            // other link keeps everything from its first "?", including the "?".
            if (nextPageUrl.startsWith(RRCConstants.Service.Query.getName())) {
                nextPageUrl = nextPageUrl.replace(RRCConstants.Service.Query.getName() + '?', "");
            } else {
                int index = nextPageUrl.indexOf("?");
                if (index != -1)
                    nextPageUrl = nextPageUrl.substring(index);
            }
            // Strips a size parameter that sits between other parameters, e.g.
            // "?a=1&size=50&page=2" becomes "?a=1&page=2", so the caller's own page size applies.
            nextPageUrl = nextPageUrl.replaceFirst("((&size=)[^\\s]+(&))", "&"); //$NON-NLS-1$ //$NON-NLS-2$
            // Handles the case where size is the last parameter, e.g. "?page=2&size=50" becomes
            // "?page=2". A size parameter at the very start after "?" is matched by neither
            // pattern.
            nextPageUrl = nextPageUrl.replaceFirst("((&size=)[^\\s]+$)", ""); //$NON-NLS-1$ //$NON-NLS-2$
            if (!CharUtil.isNullOrBlank(pageNo)){
                // Only the first "page=<digits>" is rewritten; a link without a page parameter is
                // returned unchanged.
                nextPageUrl = nextPageUrl.replaceFirst("((page=)[0-9]{1,})", "page=" + pageNo); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return nextPageUrl;
        }
        return null;
    }
    
	private static String getPagedETLResourcesSparqlQuery(PubResourceContext context, String modifiedSince, String projectURI)
			throws Exception {
		if (CharUtil.isNullOrBlank(projectURI)) {
			// Rejects a missing project up front, before any query text is built, since the graph
			// patterns below need a concrete resource context URI.
			throw new NullPointerException("ETL queries cannot run without a project context");
		}
		StringBuilder sparql = new StringBuilder();
		sparql.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n");
		sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		sparql.append("PREFIX rrmNav: <http://com.ibm.rdm/navigation#>\n");
		sparql.append("SELECT DISTINCT  ?resource ?resourceContext\n");
		sparql.append("\t\tWHERE\n");
		sparql.append("\t\t{\n");
		boolean allArtifacts = context.isFullLoad();
		List<IJAFProjectArea> projectAreasList = context.getNonArchivedProjects();
		String resourceContext = null;
		// If several non-archived areas share the identifier, the last match wins; archived areas
		// are never matched, so asking for one ends in the exception below.
		for (IJAFProjectArea jfsProjectArea : projectAreasList) {
			if (projectURI.equals(jfsProjectArea.getId())) {
				resourceContext = jfsProjectArea.getUrl();
			}
		}
		if (resourceContext == null) {
			throw new Exception("Project area not found for project identifier " + projectURI);
		}
		sparql.append("\t{ GRAPH ?g1 {\n");
		sparql.append("\t\t\t\t?version jazz:resourceContext <");
		sparql.append(resourceContext);
		sparql.append("> .\n");
		sparql.append("\t\t\t\t?resource rdf:type rm:Artifact .\n");
		sparql.append("\t\t\t\t?version jazz:resourceContext ?resourceContext .\n");
		sparql.append("\t\t\t\t?version jazz:resourceLocation ?g1 .\n");
		sparql.append("\t\t\t\t?version dc:modified ?modified .\n");
		// On a full load no date filter is added and modifiedSince is never read, so it may be
		// null in that case.
		if (!allArtifacts) {
			sparql.append("\t\t    FILTER ( ?modified >= \"");
			// modifiedSince is pasted into the query as an xsd:dateTime literal without escaping,
			// so it must already be a valid timestamp string.
			sparql.append(modifiedSince);
			sparql.append("\"^^xsd:dateTime )\n");
		}
		sparql.append("\t\t    }\n");
		sparql.append("\t}\n");
		sparql.append("\tUNION\n");
		sparql.append("\t{ GRAPH ?g3 {\n");
		sparql.append("\t\t\t\t?resource rdf:type rm:View .\n");
		sparql.append("\t\t\t\t?version jazz:resourceContext <");
		sparql.append(resourceContext);
		sparql.append("> .\n");
		sparql.append("\t\t\t\t?version jazz:resourceLocation ?g3 .\n");
		sparql.append("\t\t\t\t?version dc:modified ?modified .\n");

		if (!allArtifacts) {
			sparql.append("\t\t\t\tFILTER ( ?modified >= \"");
			sparql.append(modifiedSince);
			sparql.append("\"^^xsd:dateTime )\n");
		}

		// The OPTIONAL and FILTER together keep only views that belong to exactly one module: a
		// second, different module binding removes the row.
		sparql.append("\t\t\t\t?resource rrmNav:scope \"modulePublic\" .\n");
		sparql.append("\t\t\t\t?resource rm:module ?module1 .\n");
		sparql.append("\t\t\t\tOPTIONAL {\n");
		sparql.append("\t\t\t\t\t?resource rm:module ?module2 .\n");
		sparql.append("\t\t\t\t\tFILTER (?module1 != ?module2)\n");
		sparql.append("\t\t\t\t         }\n");
		sparql.append("\t\t\t\tFILTER (BOUND(?module1) && !BOUND(?module2))\n");
		sparql.append("\t\t    }\n");
		sparql.append("\t}\n");

		// Link changes only matter for delta loads; a full load already returns every artifact
		// from the first branch.
		if (!allArtifacts) {
			sparql.append("\tUNION\n");
			sparql.append("\t{ GRAPH ?g2 {\n");
			sparql.append("\t\t\t?L1 rdf:type rm:Link .\n");
			sparql.append("\t\t\t?version jazz:resourceContext <");
			sparql.append(resourceContext);
			sparql.append("> .\n");
			sparql.append("\t\t\t?version jazz:resourceLocation ?g2 .\n");
			sparql.append("\t\t\t{ ?L1 rdf:subject ?resource }\n");
			sparql.append("\t\t\t UNION\n");
			sparql.append("\t\t\t{ ?L1 rdf:object ?resource }\n");
			sparql.append("\t\t\t{\n");
			sparql.append("\t\t\t\t  ?version dc:modified ?modified .\n");
			sparql.append("\t\t\t\t  FILTER ( ?modified >= \"");
			sparql.append(modifiedSince);
			sparql.append("\"^^xsd:dateTime )\n");
			sparql.append("\t\t\t}\n");
			sparql.append("\t\t}\n");
			sparql.append("\t}\n");
		}

		sparql.append("\t?resource jazz:resourceContext ?resourceContext .\n");
		sparql.append("}\n");
		// Newest first, so paging through the results sees recent changes before older ones.
		sparql.append("ORDER BY DESC(?modified)\n");
		return sparql.toString();
	}
	
    private static String getPagedResourcesSparqlQuery(PubResourceContext pubResourceContext, String modifiedSince, int pageSize, int pos, String projectURI) throws Exception{
        boolean hasProjects = !CharUtil.isNullOrBlank(projectURI);
        StringBuilder sparql = new StringBuilder();
        sparql.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
        sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n");
        sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
        sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
        sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
        sparql.append("PREFIX rrmNav: <http://com.ibm.rdm/navigation#>\n");
        boolean allArtifacts = pubResourceContext.isFullLoad();
        sparql.append("SELECT ?resource ?resourceContext\n");
        sparql.append("WHERE\n");
        sparql.append("{\n");
        // The inner query collapses a resource matched by several graphs or links into one row,
        // and SAMPLE takes an arbitrary modified value for the sort order below.
        sparql.append("{SELECT ?resource (SAMPLE(?modified) AS ?mod)\n");
        sparql.append("WHERE { \n");
        sparql.append("{ GRAPH ?g1 { \n");
        // Without a project the inner pattern does not require a context, so artifacts from every
        // project are returned.
        if(hasProjects){
            sparql.append("?resource jazz:resourceContext ?resourceContext .\n");
        }
        sparql.append("?resource rdf:type rm:Artifact .\n");
        sparql.append("?resource dc:modified ?modified. \n");
        sparql.append("}\n");
        if(!allArtifacts){
        sparql.append("FILTER ( ?modified >= \"");
        sparql.append(modifiedSince);
        sparql.append("\"^^xsd:dateTime )\n");
        }
        sparql.append("  }\n");
        if(!allArtifacts){
            sparql.append("UNION\n");
            sparql.append("{ GRAPH ?g2 { \n");
            if(hasProjects){
                sparql.append("?resource jazz:resourceContext ?resourceContext .\n");
            }
            sparql.append("?L1 rdf:type rm:Link .\n");
            sparql.append("{\n");
            sparql.append("  ?L1 dc:modified ?modified . \n");
            sparql.append("  FILTER ( ?modified >= \"");
            sparql.append(modifiedSince);
            sparql.append("\"^^xsd:dateTime )\n");
            sparql.append(" } \n");
            sparql.append("{ ?L1 rdf:subject ?resource }\n");
            sparql.append(" UNION\n");
            sparql.append("{ ?L1 rdf:object ?resource }\n");
            sparql.append("} }\n");
        }
        sparql.append("}\n");
        sparql.append("GROUP BY ?resource\n");
        sparql.append("ORDER BY DESC(?mod)\n");
        sparql.append("}\n");
        sparql.append("  ?resource jazz:resourceContext ?resourceContext .\n");
        sparql.append("  ?resource rdf:type ?type .\n");
        // An OR filter over the allowed context URIs; if no area survives the checks below, the
        // filter is left out entirely instead of emitting an empty "FILTER()".
        if(hasProjects){
            StringBuilder filter = new StringBuilder();
            filter.append("    FILTER(");
            List<IJAFProjectArea> projectAreasList = pubResourceContext.getNonArchivedProjects();
            boolean first = true;
            boolean someProjectsFound = false;
            // Here projectURI is known to be non-blank, so the set always holds exactly that one
            // identifier.
            Set<String> selectedProjectAreas = (projectURI != null) ? new HashSet<String>(Arrays.asList(new String[] { projectURI })) : null;
            for(IJAFProjectArea projectArea : projectAreasList){
                // Ignore project areas not explicitly included
                if(selectedProjectAreas != null && !selectedProjectAreas.contains(projectArea.getId())){
                    continue;
                }
                // Ignore archived project areas
                if (pubResourceContext.isArchivedProject(projectArea.getUrl())){
                    continue;
                }
                if(first){
                    first = false;
                }else{
                    filter.append(" || ");
                }
                filter.append("?resourceContext = <");
                filter.append(projectArea.getUrl());
                filter.append(">");
                someProjectsFound= true;
            }
            filter.append(") .\n");
            if(someProjectsFound){
                sparql.append(filter);
            }
        }
        sparql.append("FILTER(?type = <http://www.ibm.com/xmlns/rdm/rdf/Artifact>) .\n");
        sparql.append("}\n");
        return sparql.toString();
    }

    private String getFilter(PubResourceContext pubResourceContext, String resourceName, String projectURI, String storageArea) throws Exception{
        IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
        RRMType.ArtifactFormats artifactFormatToLook = null;
        // The generic resources collection has no format restriction, so null means "no filter";
        // any name that is not recognized falls back to wrapper resources.
        if(resourceName.equalsIgnoreCase(PubType.RESOURCE.plural)){
            return null;
        }else if(resourceName.equalsIgnoreCase(PubType.TEXT.plural) || resourceName.equalsIgnoreCase(PubType.TERM.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.Text;
        }else if(resourceName.equalsIgnoreCase(PubType.COLLECTION.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.Collection;
        }else if(resourceName.equalsIgnoreCase(PubType.MODULE.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.Module;
        }else if(resourceName.equalsIgnoreCase(PubType.USECASEDIAGRAM.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.UseCaseDiagram;
        }else if(resourceName.equalsIgnoreCase(PubType.UIPART.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.Part;
        }else if(resourceName.equalsIgnoreCase(PubType.UISKETCH.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.Sketch;
        }else if(resourceName.equalsIgnoreCase(PubType.SCREENFLOW.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.ScreenFlow;
        }else if(resourceName.equalsIgnoreCase(PubType.STORYBOARD.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.Storyboard;
        }else if(resourceName.equalsIgnoreCase(PubType.DEFINITIONS.plural)){
            artifactFormatToLook = RRMType.ArtifactFormats.BusinessProcessDiagram;
        } else {
            artifactFormatToLook = RRMType.ArtifactFormats.WrapperResource;
        }
        
        List<String> projectList = new ArrayList<String>();
        // With no project, one UNION branch is built for every non-archived project area;
        // otherwise the project URL is built from the configured project areas base.
        if (CharUtil.isNullOrBlank(projectURI)){
            List<IJAFProjectArea> projectAreaResources = pubResourceContext.getNonArchivedProjects();
            for (IJAFProjectArea projectAreaResource : projectAreaResources){
                projectList.add(projectAreaResource.getUrl());
            }
        }
        else{
            projectList.add(Config.getInstance().getJFSProjectAreasUrl() + "/" + projectURI);
        }
        
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i < projectList.size(); i++){
            String projectURL = projectList.get(i);
            
            PublishServiceUtil.checkForNullOrEmpty(projectURL, true);
            ReportingConfiguration configuration = pubResourceContext.getContextConfiguration();
            // The type system is looked up per project and configuration, because format resource
            // URIs differ between projects.
            IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(projectURL, configuration.getLocalUri(), configuration.getGlobalUri());
            Resource artifactFormatsDefinition = null;
            try{
            artifactFormatsDefinition = typeSystem.getWellKnownArtifactFormat(artifactFormatToLook);
            StringBuilder str = new StringBuilder();
            str.append("    { \n");
            str.append("      ?resource rmTypes:ArtifactFormat <" + artifactFormatsDefinition + "> . \n");
            str.append("      ?resource dc:isPartOf <" + storageArea + "> . \n"); 
            str.append("      ?resource jazz:resourceContext ?resourceContext . \n"); 
            str.append("      ?resource jazz:resourceContextId ?resourceContextId . \n");
            str.append("    } \n");
            // UNION goes before every branch except the first, so the branches stay a valid group
            // pattern.
            if(i > 0){
                str.insert(0, "    UNION \n");
            }
            filter.append(str);
            
            // Definitions also cover simple flow diagrams, so a second branch for that format is
            // added after the process diagram branch.
            if(resourceName.equalsIgnoreCase(PubType.DEFINITIONS.plural) 
            		&& artifactFormatToLook.equals(RRMType.ArtifactFormats.BusinessProcessDiagram)){
            	artifactFormatsDefinition = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.SimpleFlowDiagram);
            	StringBuilder str1 = new StringBuilder();
            	if(i == 0){
            		str1.append("    UNION \n");
            	}
            	str1.append("    { \n");
            	str1.append("      ?resource rmTypes:ArtifactFormat <" + artifactFormatsDefinition + "> . \n");
            	str1.append("      ?resource dc:isPartOf <" + storageArea + "> . \n"); 
            	str1.append("      ?resource jazz:resourceContext ?resourceContext . \n");
            	str1.append("      ?resource jazz:resourceContextId ?resourceContextId . \n");
            		str1.append("    } \n");
       	            if(i > 0){
       	                str1.insert(0, "    UNION \n");
       	            }
       	          filter.append(str1);
            }
            }catch (Exception e) {
                PublishService.logger.error("No Artifact Format definition found for project " + projectURL);
            }
        }
        return filter.toString();
    }
    
    private List<String> queryForObjectTypesByRole(InternalHttpExecutionContext context, String role) throws Exception {
        String query = new StringBuilder().append("rm:objectTypeRole=<").append(role).append(">").toString();
        // Only rows with a resource binding add a URL; rows without one are skipped silently.
        QueryResults queryResults = QueryServiceUtil.query(query, null, null, context, null, true);
        List<String> typeUrls = new ArrayList<String>();
        for (Result result : queryResults.getResults()) {
            Binding uriBinding = result.getBindingByName("resource");
            String uri = null;
            if (uriBinding != null) {
                uri = uriBinding.getUri();
                typeUrls.add(uri);
            }
        }
        return typeUrls;
    }
    
	private static String substituteTemplateMessage(String label) {
		// Labels of the form "%templateMessages_<key>" are resolved through a public field named
		// <key> on the localized TemplateMessages bundle, using reflection.
		if (label != null && label.startsWith("%" + "templateMessages_")) {
			String key = label.substring("%templateMessages_".length());
			try {
				TemplateMessages clazz = (TemplateMessages) RRSNLS.getNLS(TemplateMessages.class);
				Field field = clazz.getClass().getField(key);
				label = (String) field.get(clazz);
			} catch (Exception ex) {
				// unknown key: keep the label unchanged
			}
		}
		return label;
	}
	
	/**
	 * Stamps fixed application and version attributes on the data source element; any earlier
	 * values of these attributes are overwritten.
	 */
	private static void decorateVersion(Element dataSourceElement) {
		dataSourceElement.setAttribute("appId", "RRC");
		dataSourceElement.setAttribute("vMajor", "60");
		dataSourceElement.setAttribute("vMinor", "00");
	}
    
}
