package com.ibm.rdm.fronting.server.rrs.templates.internal;

import com.google.common.base.Strings;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.templates.IArtifactTemplateQuery;
import com.ibm.rdm.fronting.server.services.vvc.OriginalComponentCache;

/**
 * Invokes SPARQL query against RRS to fetch templates.
 * Uses <code>IQueryService</code> to query for the given artifact url's template
 */
public class ArtifactTemplateQuery implements IArtifactTemplateQuery{
	/**
	 * Query for the templates by the <code>artifactUrl</code>.
	 * @param context
	 * @param resourceContext context to retrieve templates
	 * @param artifactUrl artifact url to retrieve templates for.
	 * @return retrieved templates
	 */
	public QueryResults artifactTemplateQuery(InternalHttpExecutionContext context, String resourceContext, String artifactUrl){
		// Passing a null component makes buildQuery skip any component constraint.
		return artifactTemplateQuery(context, resourceContext, artifactUrl, null);
	}

	/**
	 * Query for the templates by the <code>artifactUrl</code>.
	 * @param context
	 * @param resourceContext context to retrieve templates
	 * @param artifactUrl artifact url to retrieve templates for.
	 * @param componentUri component context for which to retrieve templates
	 * @return retrieved templates
	 */
	public QueryResults artifactTemplateQuery(InternalHttpExecutionContext context, String resourceContext, String artifactUrl, String componentUri){
		// A null componentUri or resourceContext drops the matching triple rather than failing.
		String querySPARQL = buildArtifactQuery(resourceContext, artifactUrl, componentUri);

		return runquery(context, querySPARQL);
	}

	/**
	 * Query for the templates by the <code>resourceTypeOf</code>.
	 * @param context
	 * @param resourceContext context to retrieve templates
	 * @param resourceTypeOf resource type to retrieve templates for.
	 * @return retrieved templates
	 */
	public QueryResults ofTypeTemplateQuery(InternalHttpExecutionContext context, String resourceContext, String resourceTypeOf) {
		// Passing a null component makes buildQuery skip any component constraint.
		return ofTypeTemplateQuery(context, resourceContext, resourceTypeOf, null);
	}

	/**
	 * Query for the templates by the <code>resourceTypeOf</code>.
	 * @param context
	 * @param resourceContext context to retrieve templates
	 * @param resourceTypeOf resource type to retrieve templates for.
	 * @param componentUri component context for which to retrieve templates
	 * @return retrieved templates
	 */
	public QueryResults ofTypeTemplateQuery(InternalHttpExecutionContext context, String resourceContext, String resourceTypeOf, String componentUri) {
		// A null resourceTypeOf drops the type filter rather than failing.
		String querySPARQL = buildOfTypeQuery(resourceContext, resourceTypeOf, componentUri);

		return runquery(context, querySPARQL);
	}

	/**
	 * Run the given SPARQL query
	 * @param context
	 * @param querySPARQL SPARQL query
	 * @return templates result
	 */
    private static QueryResults runquery(InternalHttpExecutionContext context, String querySPARQL) {
        IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
        QueryParams queryServiceParameters = context.getQueryParams();
        // size -1 requests all results
        queryServiceParameters.setSize(-1);
        // Set on every template query along with the unlimited size.
        queryServiceParameters.setDontVersion(true);
        IServiceResponse query = queryService.query(queryServiceParameters.setQuery(querySPARQL));

        // The response is adapted to QueryResults, and the result is returned unchecked for null.
        QueryResults queryResults = (QueryResults) query.getAdapter(QueryResults.class);

        return queryResults;
    }

    /**
     * Build SPARQL query to retrieve templates of the given <code>oftype</code>.
     * @param resourceContext context to retrieve templates for
     * @param resourceTypeOf resource type URI
     * @param componentUri component URI
     * @return Generated SPARQL query
     */
    private static String buildOfTypeQuery(String resourceContext, String resourceTypeOf, String componentUri) {
    	String constraint = null;
    	if(resourceTypeOf != null){
        	// A null type leaves the constraint null, and buildQuery then drops the ofType filter.
        	constraint = new StringBuilder("rm:ofType <").append(escapeIri(resourceTypeOf)).append(">").toString();
    	}
    	return buildQuery(resourceContext, componentUri, constraint);
	}

    /**
     * Build SPARQL query to retrieve templates for the given artifact URL.
     * @param resourceContext
     * @param artifactUrl
     * @param componentUri
     * @return Generated SPARQL query
     */
    private static String buildArtifactQuery(String resourceContext, String artifactUrl, String componentUri){
    	// A null artifactUrl escapes to null, and the constraint becomes "dc:source <null>", which
    	// is still non-empty. Unlike the ofType path, no filter is dropped.
    	return buildQuery(resourceContext, componentUri, 		    		
	    		new StringBuilder("dc:source <").append(escapeIri(artifactUrl)).append(">").toString()
	    	);
    }

    /**
     * Percent-encodes characters that are not allowed inside a SPARQL IRI reference,
     * so that a value cannot close the <code>&lt;...&gt;</code> and alter the query.
     * @param iri IRI to embed, may be null
     * @return encoded IRI, or null if <code>iri</code> is null
     */
    private static String escapeIri(String iri) {
    	// Returning null keeps the null contract for callers. Appending it to a StringBuilder
    	// writes the text "null".
    	if(iri == null){
    		return null;
    	}
    	StringBuilder escaped = new StringBuilder(iri.length());
    	for(char c : iri.toCharArray()){
    		// Escapes every control character, the space, and the characters that are not allowed
    		// inside a SPARQL IRIREF. For example, "a b>" becomes "a%20b%3E". Any char above 0x20
    		// that is not in this list passes through unchanged, including non-ASCII characters.
    		if(c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0){
    			escaped.append('%').append(String.format("%02X", (int) c));
    		}
    		else {
    			escaped.append(c);
    		}
    	}
    	return escaped.toString();
    }

	/**
	 * Generate the SPARQL query for fetching Templates.
	 * 
	 * @param resourceContext
	 *            context to retrieve templates
	 * @param componentUri
	 *            component URI to retrieve templates for
	 * @param constraint
	 *            SPARQL constraint, currently one of artifact type or URI-based retrieving templates
	 * @return Generated SPARQL template
	 */
    private static String buildQuery(String resourceContext, String componentUri, String constraint){
		String componentSubjNPredicate = "?uri os:component";
		String contextSubjNPredicate = "?uri jfs:resourceContext";
    	
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		queryBuilder.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		queryBuilder.append("PREFIX rmTypes: <http://www.ibm.com/xmlns/rdm/types/>\n");
		queryBuilder.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
        queryBuilder.append("PREFIX os: <http://open-services.net/ns/config#>\n");
        queryBuilder.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n");
        queryBuilder.append("\n");
		queryBuilder.append("SELECT ?uri ?title ?description ?format ?source ?type\n");
		queryBuilder.append("WHERE { \n");
		
		// A null or empty constraint adds no triple, so a null resourceTypeOf lists templates of
		// every type under the templates service.
		if(!Strings.isNullOrEmpty(constraint)){
			queryBuilder.append("\t?uri ").append(constraint).append(".\n");
		}
	   	// Every query is limited to resources under the templates service URL. This value is
	   	// appended without escapeIri.
	   	queryBuilder.append("\t?uri dc:isPartOf <").append(RRCConstants.Service.Templates.getFrontingUrl()).append("> . \n");

	   	// The following code does not handle the case where both URIs are non-null,
	   	// but the <componentUri> is not related to the <resourceContext>.
	   	if(!Strings.isNullOrEmpty(resourceContext) &&
	   		!Strings.isNullOrEmpty(componentUri) &&
	   		componentUri.equals(OriginalComponentCache.getOriginalComponent(resourceContext))) {
        	
	   		// Search is specified with RESOURCE_CONTEXT which belongs to COMPONENT_URI. The 'resourceContext' specified for Template
	   		// must match with <resourceContext>. In addition, the 'component' specified for Template must match with <componentUri>
	   		// or absent (so that the template is accessible from all components sharing the 'resourceContext').
	   		// These two predicates can be expressed as follow.    		
        	String contextTriple = new StringBuilder(contextSubjNPredicate).append(" <").append(escapeIri(resourceContext)).append(">.").toString();
           	// The first branch matches templates pinned to this component within the context. The
           	// second branch matches context-wide templates with no component. UNION returns the
           	// rows of both, so a template is listed once, by whichever branch fits it.
           	queryBuilder.append(new StringBuilder("\t{\t").append(componentSubjNPredicate).append(" <").append(escapeIri(componentUri)).append(">.\n").toString());
           	queryBuilder.append("\t\t").append(contextTriple).append("\n");
           	queryBuilder.append("\t}\n");
           	queryBuilder.append("\tUNION\n");
           	queryBuilder.append("\t{\t").append(contextTriple).append("\n");
           	// An unbound ?componentMiss makes this branch match only templates that have no
           	// os:component at all. Templates bound to a different component are excluded.
           	queryBuilder.append(new StringBuilder("\t\tFILTER NOT EXISTS { ").append(componentSubjNPredicate).append(" ?componentMiss. }\n").toString());
           	queryBuilder.append("\t}\n");
	   	}
	   	else {
           	// Otherwise, add a constraint for each of <resourceContext> and <componentUri> that is non-empty
	   		if(!Strings.isNullOrEmpty(componentUri)){
	   			queryBuilder.append("\t").append(componentSubjNPredicate).append(" <").append(escapeIri(componentUri)).append(">.\n");
	   		}
	   		if(!Strings.isNullOrEmpty(resourceContext)){
	   			queryBuilder.append("\t").append(contextSubjNPredicate).append(" <").append(escapeIri(resourceContext)).append(">.\n");
	   		}
	   	}
	   	
	   	// Now, ready to retrieve the remaining TEMPLATE attributes
	   	queryBuilder.append("\t?uri dc:title ?title . \n");
	   	// These four patterns are mandatory, so a template missing a title, format, source or type
	   	// is left out of the results. Only the description is optional and may come back unbound.
	   	queryBuilder.append("\t?uri rmTypes:ArtifactFormat ?format . \n");
	   	queryBuilder.append("\t?uri dc:source ?source . \n");
	   	queryBuilder.append("\t?uri rm:ofType ?type . \n");
	   	queryBuilder.append("\tOPTIONAL { ?uri dc:description ?description . }\n");
		queryBuilder.append("}\n");
		return queryBuilder.toString();
		
	}

}
