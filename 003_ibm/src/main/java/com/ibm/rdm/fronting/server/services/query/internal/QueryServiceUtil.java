/*
 * Turns the fronting service's simple query syntax into SPARQL, then builds, runs and times query
 * and describe requests against the IQueryService. In the main path, createQueryRequest makes a
 * DESCRIBE query from a describe list. Otherwise it may first run a text search, and generateQuery
 * then produces SPARQL from the query string and property list. That SPARQL is reshaped by a fixed
 * chain of string rewrites: etag and format graphs, case-insensitive starts-with, regex filters,
 * OPTIONAL blocks, link unions, resource bindings, nested sub-queries, GRAPH and DISTINCT. The
 * order matters because each rewrite searches for text that earlier steps produce or remove.
 * Property and prefix lookups go through the shared tables in QueryServiceInternal, and the
 * namespace map passed to generateQuery collects prefixes as each step needs them.
 */
package com.ibm.rdm.fronting.server.services.query.internal;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.DescribeResults;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.compact.internal.info.ExternalCompactInfo;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.jpi.internal.JTSQueryService;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.ServiceUnavailableException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.QueryService;
import com.ibm.rdm.fronting.server.services.serverRename.ServerRenameDebugHelper;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpLoggingUtil;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;
import com.ibm.team.jfs.app.query.QueryHelper;
import com.ibm.team.jfs.app.query.ast.Eq;
import com.ibm.team.jfs.app.query.ast.In;
import com.ibm.team.jfs.app.query.ast.Node;
import com.ibm.team.jfs.app.query.ast.Query;
import com.ibm.team.jfs.app.query.ast.Term;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.search.ITextCollector;
import com.ibm.team.jfs.sdk.search.ITextQuery;
import com.ibm.team.jfs.sdk.search.ITextQueryService;
import com.ibm.team.jfs.sdk.search.ITextResult;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.query.ILuceneJPIMappingService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * All members are static except the inner ProcessResult, which is a non-static inner class, so
 * postProcessResults creates a QueryServiceUtil instance only to construct one.
 */
public class QueryServiceUtil {

    private static Log logger = LogFactory.getLog( QueryServiceUtil.class );

    /* Page size used for JFS queries and the default result limit,
     * which is two pages.
     */
    public final static int MAX_JFS_PAGE_SIZE = 512;
    /**
     * Example: 2 * 512 gives 1024, the limit limitQueryResults applies when a parsed query has no
     * limit and unbounded results were not asked for.
     */
    public final static int MAX_JFS_QUERY_RESULTS_DEFAULT = 2 * MAX_JFS_PAGE_SIZE;

    private static final String IN_BASELINE = "inBaseline";

    public static final String LINK = "link";

    //timeout constants
    public static final long UNBOUNDED_QUERY_TIMEOUT = -1;
    public static final String QUERY_TIMEOUT_ENABLED_FALSE = "false";
    public static final String QUERY_TIMEOUT_ENABLED_FORCE = "force";
    public static final String QUERY_TIMEOUT_ENABLED_TRUE = "true";

    //this prefix in a fronting query property name indicates that the returned property is optional
    private static final String SPARQL_OPTIONAL_KEYWORD = "OPTIONAL ";

    /**
     * Prefix of quoted variable names that updateForNestedQueries turns into real SPARQL variables
     * and adds to the SELECT clause.
     */
    private static final String NESTED_PROP_VAR = "?rm_nested_prop_";

    private static final String SIZE_PARAM = "&size=";

    /**
     * Writes one PREFIX line per entry, then SELECT with the variables separated by spaces, then a
     * WHERE block with one predicate per line. Null or empty predicates are skipped. Each prefix
     * entry is appended verbatim, so it must already be in the form "name: <uri>". Example: select
     * variables {"?a", "?b"} produce the line "SELECT ?a ?b".
     */
    public static String constructSparqlString(String[] prefixNamespace, String[] selectVariables, String[] predicates) {
    	StringBuilder queryBuilder = new StringBuilder();
    	for (String namespace : prefixNamespace) {
    		queryBuilder.append("PREFIX ").append(namespace).append("\n");
    	}
    	queryBuilder.append("SELECT");
    	for (String selectVar : selectVariables) {
    		queryBuilder.append(" ").append(selectVar);
    	}
    	queryBuilder.append("\n");
    	queryBuilder.append("WHERE {\n");
    	for (String pred : predicates) {
    		if (pred != null && pred.length() > 0) {
    			queryBuilder.append("    ").append(pred).append("\n");
    		}
    	}
    	queryBuilder.append("}");
    	return queryBuilder.toString();
    }

    /**
     * Same as the four-argument form with the GRAPH wrapper turned off.
     */
    public static String constructDistinctSparqlString(String[] prefixNamespace, String[] selectVariables, String[] predicates) {
        return constructDistinctSparqlString(prefixNamespace, selectVariables, predicates, false);
    }

    /**
     * Works like constructSparqlString but emits SELECT DISTINCT and appends every predicate
     * without the null-or-empty check. When encloseInGraph is set, the predicates sit inside
     * "GRAPH ?g {", and its closing brace is written before the one that closes WHERE.
     */
    public static String constructDistinctSparqlString(String[] prefixNamespace, String[] selectVariables, String[] predicates, boolean encloseInGraph) {
    	StringBuilder queryBuilder = new StringBuilder();
    	for (String namespace : prefixNamespace) {
    		queryBuilder.append("PREFIX ").append(namespace).append("\n");
    	}
    	queryBuilder.append("SELECT DISTINCT");
    	for (String selectVar : selectVariables) {
    		queryBuilder.append(" ").append(selectVar);
    	}
    	queryBuilder.append("\n");
    	queryBuilder.append("WHERE {\n");
        if (encloseInGraph){
        	queryBuilder.append("GRAPH ?g {\n");
        }
    	for (String pred : predicates) {
    		queryBuilder.append("    ").append(pred).append("\n");
    	}
    	if (encloseInGraph){
    	    queryBuilder.append("}");
    	}
    	queryBuilder.append("}");
    	return queryBuilder.toString();
    }

    /**
     * Carries the rewritten result stream and its byte length; the length stays -1 when the stream
     * was passed through unchanged.
     */
    private class ProcessResult {
        public InputStream results;
        public int newContentLength = -1;
    }

    /**
     * Builds SPARQL in three stages. First it pulls out nested bracket sub-queries and control
     * keywords, then parses the URL-encoded query with QueryHelper. Next it rewrites terms in
     * place: resource, link, dates, inBaseline, index-property renames and regex values. Finally
     * it generates SPARQL and applies the string rewrites in a fixed order. namespaceMapping is
     * filled in and mutated along the way, and a null one is replaced by a new map. It calls
     * itself through generateSubNodeQueries for each nested sub-query, and every generation
     * failure is rethrown as InvalidQuerySyntax.
     */
    public static String generateQuery(
    		String queryString,
    		String propertyList,
    		String namespaceList,
    		Map<String, String> replacedProperties,
    		HashMap<String, String> returnedProps,
    		Map<String, String> namespaceMapping,
    		boolean setUnboundedLimit )
    throws InvalidQuerySyntax {

    	boolean	resourceQuery			= false;
    	boolean noQueryOnlyProperties   = false;
    	boolean linkPropertyRequested   = false;
    	boolean linkPropertyInQuery     = false;
    	boolean userLimitSpecified      = false;
    	boolean encloseInGraph          = false;
    	boolean addDistinctSelect       = false;
    	// These flags record what was seen while scanning the properties and query terms, and each
    	// one switches on a rewrite step after SPARQL generation.
    	boolean singleResourceOptimize = false;

    	List<String> linkUrls = new ArrayList<String>();

    	if ( namespaceMapping == null )
    		namespaceMapping = new HashMap<String,String>();

    	List<String> dateValues = new ArrayList<String>(0);
    	List<String> optionalProps = new ArrayList<String>(0);

    	Map<String,String> regExpProperties = new HashMap<String,String>();

    	String contentTypePropertyName = null;

    	List<String> resourceUris = null;

    	String encodedQuery = null;
        // The replacement marks a user-given limit, so limitQueryResults later treats a parsed
        // limit of 0 as unbounded and does not raise it to the 1024 default.
        if (queryString != null && queryString.contains("/limit")) {
    		// a user supplied /limit=-1 means unbounded, which is expressed as /limit=0
    		userLimitSpecified = true;
    		queryString = queryString.replace("/limit=-1", "/limit=0");
    	}

    	// For a null query string the returned map is empty, so this loop never touches null. Each
    	// nested bracket text is replaced by "=" and its quoted key, so the parser sees a plain
    	// literal in its place.
    	Map<String, String> nestedResourceMap = getNestedNodeQueryMap(queryString);
    	for (String nestedKey: nestedResourceMap.keySet()) {
    	    queryString = queryString.replace(nestedResourceMap.get(nestedKey), "= \"" + nestedKey + "\"");
    	}

    	if (queryString != null && queryString.length() > 0) {

    		// The parser is given URL-encoded text, and the property list below is encoded the
    		// same way before QueryHelper parses it.
    		encodedQuery = QueryServiceUtil.safeUrlEncode(queryString);

    	} else if (propertyList != null && propertyList.length() > 0) {

    		//
    		// Workaround for a query that only requests properties: use a placeholder query.
    		//
    		queryString = "etag = \"" + "RRS_EMPTY_QUERY_WORKAROUND" + "\"";
    		// This placeholder triple is removed from the generated SPARQL by an exact text match
    		// once generation is done, so its text must stay in step with that removal.
    		encodedQuery = QueryServiceUtil.safeUrlEncode(queryString);

    		noQueryOnlyProperties = true;
    	}

    	String encodedProps = null;
    	if ( propertyList != null && propertyList.length() > 0 ) {

    		StringBuffer updatedPropertList = new StringBuffer();

    		// Properties are split on commas and trimmed. A leading "OPTIONAL " is stripped and
    		// the name is remembered for updateForOptional, but the property is still selected.
    		// The control keywords RRS_weight, RRS_graph, RRS_single_resource_opt, RRS_DISTINCT
    		// and link are left out of the list passed to QueryHelper.
    		String[] split = propertyList.split(",");
    		for (int i = 0; i< split.length;i++) {

    			String prop = split[i];
    			prop = prop.trim();



    			if(prop.startsWith(SPARQL_OPTIONAL_KEYWORD)){
    				prop = prop.substring(SPARQL_OPTIONAL_KEYWORD.length());
    				optionalProps.add(prop);
    			}else if (prop.equals(LINK)){

    			    linkPropertyRequested = true;

    			    addLinkNamespaces(namespaceMapping);
    			}


				// Keeping RRS_weight as a key in replacedProperties is what later makes
				// createQueryRequest attach the text search results to the request parameters.
				if (prop.equals("RRS_weight")) {
					replacedProperties.put(prop, null);
				} else if (prop.equals(LINK)){
					// don't process this now.
					// will be dealt with later after the first pass of the query.
				}else if (prop.equals("RRS_graph")){
				    // This flag makes encloseQueryInGraphClause wrap the whole WHERE body as the
				    // next-to-last step.
				    encloseInGraph = true;
				}else if (prop.equals("RRS_single_resource_opt")){
                    // This flag selects the branch of updateResourceInQuery that binds a single
                    // resource URI directly.
                    singleResourceOptimize = true;
                }else if (prop.equals("RRS_DISTINCT")) {
                    // This flag makes addDistinctToSelect run as the very last step.
                    addDistinctSelect = true;
                }else{
					if ( updatedPropertList.length() > 0 ){
						updatedPropertList.append(",");
					}
					updatedPropertList.append(prop);

				}
    		}

    		String updatedPropertiesStr = updatedPropertList.toString();
			// If every entry was a control keyword, encodedProps stays null and no property list
			// is parsed, except that a resource query falls back to etag further down.
			if (updatedPropertiesStr.length() > 0) {
	    		encodedProps   = QueryServiceUtil.safeUrlEncode(updatedPropertList.toString());
			}
    	}

    	QueryHelper qh = new QueryHelper();

    	Query query = null;
    	if ( encodedQuery != null ) {

    		// The limit is settled right after parsing, before any terms are rewritten.
    		query = qh.parseInputQuery(encodedQuery);
    		limitQueryResults( query, setUnboundedLimit, userLimitSpecified );

    		Object linkTerm = null;

    		//Keep the RRC specific baseline handling and remove it.
    		int baseLineIndexToRemove = -1;

    		// replace the resource context term by an EqualsResourceContextTerm
    		Term currentResourceContextTerm = null;
    		EqualsResourceContextTerm term = null;
    		// Only the first term whose property ends with "resourceContext" is replaced. The old
    		// term is removed and the new one is added after the loop, so the query is not changed
    		// while it is being iterated, and the new term ends up last.
    		for (Node node : query){
    			if (node instanceof Term){
			        Term candidate = (Term) node;
    				if (candidate.getPropertyName().endsWith("resourceContext")){
    					currentResourceContextTerm = candidate;
    					// create a new term
    					term = new EqualsResourceContextTerm(candidate.getPropertyName(), candidate.getValue());
    					break;
    				}
    			}
    		}
    		if (currentResourceContextTerm != null && term != null){
    			// remove the original term and add the new one
    			query.remove(currentResourceContextTerm);
    			query.add(term);
    		}

    		// The loop walks by index because resource and link terms are replaced at the same
    		// position, and current is reassigned so the steps below work on the replacement node.
    		for (int i = 0; i < query.size(); i++) {

    			Object current = query.get( i );
    			if (current instanceof Term) {

    				String propertyName = ((Term) current).getPropertyName();

    				if (propertyName != null && propertyName.length() > 0) {

    					// A resource Eq becomes a one-value In, and any In has its values saved in
    					// resourceUris before being replaced by an Eq on the placeholder
    					// ?resourceUrisIn. Example: resource = <a> becomes In [<a>], so
    					// resourceUris is [<a>] and the term reads jazz:resource =
    					// ?resourceUrisIn, which updateResourceInQuery expands later.
    					if (propertyName.equals("resource")) {

    						propertyName = "jazz:resource";
    						((Term) current).setPropertyName(propertyName);
    						resourceQuery = true;
    						if(current instanceof Eq){
    						    In inNode = new In(propertyName);
    						    inNode.addValue(((Term) current).getValue());
    						    query.remove(i);
                                query.add(i, inNode);
                                current = inNode;
    						}
    						if (current instanceof In) {
    						    resourceUris = ((Term) current).getValues();
    						    Eq eqNode = new Eq(propertyName, "?resourceUrisIn");
                                query.remove(i);
                                query.add(i, eqNode);
                                current = eqNode;
							}

    					} else if (propertyName.equals(LINK)) {

    						// Angle-bracketed link values are saved without their brackets for
    						// updateForLink. An In term with values is cut down to an Eq on its
    						// first value, which keeps its brackets, and the term is remembered so
    						// it can be moved to the end of the query.
    						linkPropertyInQuery = true;

    						addLinkNamespaces(namespaceMapping);
    						if ( current instanceof In) {
    							List<String> values = ((In)current).getValues();
    							if (!values.isEmpty()) {
    								
    								for (String url : values) {
    									if (url.startsWith("<") && url.endsWith(">")) {
    										url = url.substring(1, url.length()-1);
    										linkUrls.add(url);
    									}
    								}
    								
	    							Eq eqNode = new Eq(propertyName, values.get(0));
	    							query.remove(i);
	    							query.add(i, eqNode);
	    							current = eqNode;
	    							linkTerm = current;
    							}
    						} else if ( current instanceof Eq) {
    						    String url = ((Term)current).getValue();
    						    if (url.startsWith("<") && url.endsWith(">")) {
    						        url = url.substring(1, url.length() - 1);
    						        linkUrls.add(url);
    						    }

    							linkTerm = current;
    						}

    					} else if (propertyName.equals("lastModified") || propertyName.equals("created")) {
    						// Non-empty date values are remembered so they can be typed as
    						// xsd:dateTime literals after generation, and the xsd prefix is
    						// registered for that.
    						String queryVal = ((Term)current).getValue();
							if (queryVal != null && queryVal.length()>0) {
								addToNamespace(namespaceMapping, "xsd:");

								dateValues.add(queryVal);
							}

    					} else if (propertyName.endsWith(IN_BASELINE)){
    						//Handle inBaseline
    						String baseLine = ((Term)current).getValue();

    						    int indexOf = baseLine.indexOf("<");
							    if (indexOf != -1){
							    	baseLine = baseLine.substring(indexOf+1);
							    }
							    indexOf = baseLine.indexOf(">");
							    if(indexOf != -1 ){
							    	baseLine = baseLine.substring(0, indexOf );
							    }
							    baseLineIndexToRemove = i;
    						}

    					// Fronting property names that have an index property in
    					// QueryServiceInternal.propertyMap are renamed to it, and the prefix of
    					// the final name is registered. The regex check below reads the name after
    					// this renaming.
    					QueryServiceInternal.QueryProperty queryProperty = (QueryServiceInternal.QueryProperty) QueryServiceInternal.propertyMap.get( propertyName );
    					if ( queryProperty != null && queryProperty.indexProperty != null ) {
    						((Term)current).setPropertyName( queryProperty.indexProperty );
    						addToNamespace(namespaceMapping, queryProperty.indexProperty);
    					} else {
    						addToNamespace(namespaceMapping, propertyName);
    					}

    					List<String> values = ((Term)current).getValues();
						for (String value : values) {
							// A value of the form "/.../" or "/.../i", including the quotes,
							// counts as a regular expression. Example: "/abc/i" is stored under
							// the term's property name for updateRegExp, and the fn prefix is
							// registered for the filter.
							if (value != null && value.startsWith("\"/") && (value.endsWith("/\"") || value.endsWith("/i\""))) {
								// this term has a regexp in it.
								addToNamespace(namespaceMapping, "fn:");

								// add this property to list of properties to update later.
								regExpProperties.put(((Term)current).getPropertyName(), value);
							}
						}
						
    				}

    			}
    		}

    		if(baseLineIndexToRemove>-1){
    			query.remove(baseLineIndexToRemove);
    		}

    		// Only a two-term query is checked. The loop stops at the first Eq that is not an
    		// isPartOf term. If an isPartOf value contains the reviews service URL and exactly one
    		// resource URI was given, the single-resource rewrite is switched on.
    		if (query.size() == 2){
    			boolean isPartOfReviews = false;
    			for (int i = 0; i < query.size(); i++) {
    				Node node = (Node) query.get(i);
    				if (node instanceof Eq){
    					String propertyName = ((Term)node).getPropertyName();
    					if (!propertyName.contains("isPartOf")){
    						break;
    					}else{
    						// isPartOf reviews
    						if (node instanceof Eq){
    							String value = ((Term)node).getValue();
    							if (value != null && value.contains(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Reviews.getFrontingName()) ){
    								isPartOfReviews = true;
    							}
    						}
    					}
    				}
    			}
    			 if (isPartOfReviews && resourceUris != null && resourceUris.size() == 1){
                        singleResourceOptimize = true;
                    }
    		}

    		// adding the link query to the end so it will run later that any other queries!
    		if (linkTerm != null) {
    			// Removing the link term and adding it again puts it last, so its triple is
    			// generated after all others. updateLastInstanceLink relies on that position when
    			// it removes the triple.
    			query.remove(linkTerm);
    			query.add(linkTerm);
    		}

    		processQuerySort( namespaceMapping, query );

    	} // where query end

    	List<String> queryProperties = null;

    	// A resource query with no selected properties selects etag, since the etag graph rewrite
    	// and updateResourceInQuery both look for the etag triple.
    	if( resourceQuery &&  encodedProps==null ) {
    	    encodedProps = QueryServiceUtil.safeUrlEncode("etag");
    	}

    	if (encodedProps != null) {

    		// Each parsed property is swapped in place for its index property when one is mapped,
    		// keeping the list order, and its prefix is registered either way.
    		queryProperties = qh.parsePropertyList(encodedProps);

    		for (int i = 0; i < queryProperties.size(); i++) {
    			String prop = queryProperties.get(i);

        		if (prop != null && prop.length() > 0) {

        			QueryServiceInternal.QueryProperty queryProperty = (QueryServiceInternal.QueryProperty) QueryServiceInternal.propertyMap.get(prop);
        			if (queryProperty != null && queryProperty.indexProperty != null) {
        				queryProperties.remove(i);
        				queryProperties.add(i, queryProperty.indexProperty);
        				addToNamespace(namespaceMapping, queryProperty.indexProperty);
        			} else {
        				addToNamespace(namespaceMapping, prop);
        			}
        		}
    		}
    	}
    	if (queryProperties == null)
    		queryProperties = new ArrayList<String>(0);

    	// get the namespaces after we are done populating the namespace...
    	// this should allow the namespaceList to override...
    	if (namespaceList != null && namespaceList.length() > 0) {
    		// The explicit namespace list is applied after all the automatic prefixes, so its
    		// entries win for the same prefix.
    		Map<String,String> namespaces = qh.parseNamespaceList(namespaceList);
    		namespaceMapping.putAll(namespaces);
    	}

    	// Nested queries are generated before the outer one with the same namespaceMapping, so
    	// prefixes they register also appear in the outer query's PREFIX lines. Each nested call
    	// gets a null property list.
    	HashMap<String, String> nestedSparqlMap = generateSubNodeQueries(propertyList, namespaceList,
                replacedProperties, returnedProps, namespaceMapping, setUnboundedLimit, nestedResourceMap);
    	String queryStr = null;
		try {
			// The OSLC component property is always selected and marked optional.
			// updateForOptional later finds its triple by the local name followed by " ?".
			namespaceMapping.put(XmlNamespaces.OSLC_Config.getPrefix(), XmlNamespaces.OSLC_Config.getURL());
			queryProperties.add(String.format("%s:%s", XmlNamespaces.OSLC_Config.getPrefix(), OslcConfig.component.getLocalName()));
			optionalProps.add(OslcConfig.component.getLocalName());
			queryStr = qh.generateSparqlQuery(query, namespaceMapping, queryProperties);
		} catch (Exception e) {			
			String errorMsg = null;

			// An empty query string means the failure came from a property-only request, so a
			// message without query text is used; otherwise the parsed query and the cause are put
			// into the message.
			if (queryString == null || queryString.length() == 0) {
				errorMsg = ((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).QueryServiceUtil_66;

			} else {
				errorMsg = NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).QueryServiceUtil_67,

						query.toString() + ";  " + e.getLocalizedMessage());
			}

			throw new InvalidQuerySyntax(errorMsg);
		}

		// We handle the etag and format specially here because we need to reorganize the etag and format query
		// to restrict the etags to resource specific etags.
		queryStr = queryStr.replace("?resource jazz:etag ?etag", "GRAPH ?etagG { ?resource <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?rtype . ?version <" + JFSFoundationVocabulary.getURI() + "resourceLocation> ?etagG . "
        	+ "?version jazz:etag ?etag }");
		// Together with the etag rewrite just above, this replaces the plain etag and format
		// triples with GRAPH patterns, so these values are read from the graph of a version whose
		// resourceLocation is that graph.
		queryStr = queryStr.replace("?resource dc:format ?format", "GRAPH ?formatG { ?resource <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?rtype . ?version <" + JFSFoundationVocabulary.getURI() + "resourceLocation> ?formatG . "
             + "?version dc:format ?format }");

		// This must run before regex and optional handling, which rely on the exact text of the
		// generated triples and filters.
		queryStr = updateStartsWithForCaseInsensitivity( queryStr );
		queryStr = updateRegExp( queryStr, regExpProperties );

    	if (noQueryOnlyProperties) {
    		// Removes the placeholder triple added for property-only requests, leaving only the
    		// property patterns.
    		queryStr = queryStr.replace("?resource jazz:etag \"RRS_EMPTY_QUERY_WORKAROUND\" .", "");// not ideal!
    	}

    	if (!optionalProps.isEmpty()) {

    		queryStr = updateForOptional(optionalProps, queryStr);

    	}
    	if ( linkPropertyInQuery || linkPropertyRequested ) {
    		// The content type name is always null here.
    		queryStr = updateForLink(linkPropertyRequested, contentTypePropertyName, queryStr, linkUrls );

    	}

    	// Each remembered value is replaced as plain text everywhere it occurs, so "X" becomes
    	// "X"^^xsd:dateTime. The whole step is skipped if any dateTime type is already present.
    	if (!dateValues.isEmpty() && (queryStr.indexOf("^^xsd:dateTime") == -1)) {

    		for (String date : dateValues) {
    			queryStr = queryStr.replace(date, date + "^^xsd:dateTime");
    		}
    	}
    	//Only remove the etag and avoid to alter the content if resource is used.
    	if(resourceQuery ){
    		// Runs only for queries with a resource term, whose placeholder triple this step
    		// expands.
    		queryStr = updateResourceInQuery( queryStr, resourceUris, singleResourceOptimize, queryString );
    	}

    	// Substitutes the nested sub-query bodies for their placeholder literals after all
    	// rewrites on the outer query are done.
    	queryStr = updateForNestedQueries( nestedSparqlMap, queryStr );

    	if (encloseInGraph){
    	    queryStr = encloseQueryInGraphClause(queryStr);
    	}
    	
    	if (addDistinctSelect){
    	    queryStr = addDistinctToSelect(queryStr);
    	}

    	return queryStr;

    }

    /**
     * Wraps everything between the first "WHERE {" and the last "}" in "GRAPH ?g { ... }". Nothing
     * changes when "GRAPH ?g" already appears, for example from the resource UNION blocks, or when
     * either marker is missing.
     */
    private static String encloseQueryInGraphClause( String queryStr ){
        
        if (!queryStr.contains("GRAPH ?g")){
            
            int WHEREIndex = queryStr.indexOf("WHERE {");
            int endIndex = queryStr.lastIndexOf("}");
            
            if (WHEREIndex != -1 && endIndex != -1){
                
                queryStr = queryStr.substring(0, WHEREIndex + "WHERE {".length()) + "\n GRAPH ?g {" + queryStr.substring(WHEREIndex + "WHERE {".length(), endIndex) + " }\n" +
                                            queryStr.substring(endIndex);
            }
            
        }
        
        return queryStr;
    }

    /**
     * Only the first "SELECT " is changed, so any later SELECT text is left alone. A query that
     * already has SELECT DISTINCT is returned as is.
     */
    private static String addDistinctToSelect( String queryStr ){

        if (!queryStr.contains("SELECT DISTINCT")){

            queryStr = queryStr.replaceFirst("SELECT ", "SELECT DISTINCT ");

        }

        return queryStr;

    }

    
    /**
     * For each regex property, the first generated triple "?resource prop "/re/"" is replaced by a
     * triple binding a variable plus a fn:matches FILTER; any text after the matched literal, such
     * as " .", is kept. Example: dc:title with "/abc/i" gives "?resource dc:title ?title ."
     * followed by FILTER ( fn:matches(?title ,"abc", "i" ) ).
     */
    private static String updateRegExp( String queryStr, Map<String, String> regExpProperties ){

    	if (regExpProperties != null) {

    			for (String property : regExpProperties.keySet()) {
    				String regExp = regExpProperties.get(property);



    				String searchString = "?resource " + property + " " + regExp;
    				int indexOf = queryStr.indexOf(searchString);
    				int endIndex = indexOf +searchString.length();
    				if (indexOf != -1) {

    					// The variable is the local part after the first colon. With no colon,
    					// indexOf gives -1, so the whole property name is used.
    					String varName = property.substring(property.indexOf(':') + 1);

    					String replacement = "?resource " + property + " ?" + varName + " .\n";


    					boolean hasFlags = false;

    					if (regExp.endsWith("/i\"")) {
    						hasFlags = true;

    					}

    					regExp = trimRegExp(regExp);

    					if (hasFlags) {
	    				    replacement += "    FILTER ( fn:matches(?" + varName + " ," + regExp + ", \"i\" )  )";

    					} else {
    						replacement += "    FILTER ( fn:matches(?" + varName + ", " + regExp + " )  )";
    					}

    					queryStr = queryStr.substring(0, indexOf) + replacement + queryStr.substring(endIndex);
    				}
    			}

    	}

    	return queryStr;
    }

    /**
     * Drops everything up to the first slash and from the last slash on, then restores the quotes.
     * Example: "/abc/i" (quoted) first becomes "abc/i" (quoted) and then "abc" (quoted).
     */
    private static String trimRegExp( String regExp ){

    	int index = regExp.indexOf('/');
    	if ( index != -1) {
    		regExp = "\""+regExp.substring(index+1);
    	}
    	index = regExp.lastIndexOf('/');
    	if ( index != -1) {
    		regExp = regExp.substring(0,index)+"\"";
    	}

    	return regExp;
    }

    /**
     * Each placeholder "KEY" . becomes the variable ?KEY, followed by that sub-query's WHERE body.
     * Any quoted name starting with NESTED_PROP_VAR is then unquoted everywhere and added right
     * after the first "SELECT ", and the scan restarts from the beginning after each replacement.
     */
    private static String updateForNestedQueries( HashMap<String, String> nestedSparqlMap, String queryStr ){

        for (String key: nestedSparqlMap.keySet()) {
            String nestedQuery = nestedSparqlMap.get(key);

            queryStr = queryStr.replace( "\""+key+"\" .", "?"+key +" . \n"+ nestedQuery );
        }


        if ( !nestedSparqlMap.keySet().isEmpty()){

            int indexOf = queryStr.indexOf("\""+NESTED_PROP_VAR);

            while (indexOf!=-1) {
                // With no closing quote the loop stops, which also guarantees it ends.
                int endIndex = queryStr.indexOf("\"", indexOf+1);
                if (endIndex != -1) {
                    String varName = queryStr.substring(indexOf+1, endIndex);
                    queryStr = queryStr.replace("\""+varName+"\"", varName );
                    String SELECT_STR = "SELECT ";
                    int selectIndex = queryStr.indexOf(SELECT_STR);
                    queryStr = queryStr.substring( 0, selectIndex+SELECT_STR.length() ) + varName + " " + queryStr.substring( selectIndex+SELECT_STR.length() );
                    indexOf = queryStr.indexOf("\""+NESTED_PROP_VAR);

                }else{
                    indexOf=-1;
                }
            }


        }
        return queryStr;
    }

    /**
     * Each nested text has its brackets stripped and is generated as its own query with the same
     * maps. Its ?resource is renamed, and every variable gets the key's numeric suffix. Example:
     * key RRC_NODE_1 gives variable RRC_NODE and suffix 1, so ?resource becomes ?RRC_NODE_1, which
     * matches the outer placeholder variable. Only the WHERE body is kept.
     */
    private static HashMap<String, String> generateSubNodeQueries( String propertyList, String namespaceList, Map<String, String> replacedProperties, HashMap<String, String> returnedProps, Map<String, String> namespaceMapping, boolean setUnboundedLimit, Map<String, String> nestedResourceMap ){

        HashMap<String, String> nestedSparqlMap = new HashMap<String,String>();
        for (String key: nestedResourceMap.keySet()){

            String nested = nestedResourceMap.get(key);

            int index = key.lastIndexOf('_');

            String uniqueVarSuffix = null;

            String variableName = key;

            if (index != -1){
                uniqueVarSuffix = key.substring( index+1 );
                variableName = key.substring(0, index);
            }

            nested = nested.substring(1, nested.length()-1);

            String subPropertyList = null;

            String nestedQuery = generateQuery( nested, subPropertyList, namespaceList, replacedProperties, returnedProps, namespaceMapping, setUnboundedLimit );

            nestedQuery = nestedQuery.replace("?resource", "?" + variableName );

             if (uniqueVarSuffix != null){
                    // A variable counts only when it follows whitespace or an opening parenthesis.
                    // The replacement "$0_" plus the suffix keeps the matched text and appends to
                    // it, so " ?title" becomes " ?title_1".
                    Pattern whitespaceVarPattern = Pattern.compile("\\s+\\?\\w+");
                    Pattern parenVarPattern = Pattern.compile("\\(+\\?\\w+");
                    Matcher matcher = whitespaceVarPattern.matcher(nestedQuery);
                    nestedQuery = matcher.replaceAll("$0_" + uniqueVarSuffix);
                    matcher = parenVarPattern.matcher(nestedQuery);
                    nestedQuery = matcher.replaceAll("$0_" + uniqueVarSuffix);
             }

             nestedQuery = getWhereClauseContents( nestedQuery );

            nestedSparqlMap.put( key, nestedQuery );

        }

        return nestedSparqlMap;
    }

    /**
     * Scans the query for outermost bracket groups outside double quotes, ignoring brackets that
     * follow the word "in", which mark value lists. It numbers the groups RRC_NODE_1, RRC_NODE_2
     * and so on in order of appearance. Depth counting makes inner brackets part of their outer
     * group. A quote right after a backslash, or at position 0, does not toggle quote state.
     */
    private static Map<String, String> getNestedNodeQueryMap( String queryString ){

        Map<String, String> nestedResourceMap = new HashMap<String, String>();
        boolean insideQuotes = false;
        int insideNestedCount = 0;
        boolean insideInExpression = false;
        int beginIndex = 0;
        int variableCount = 1;
        if ( queryString != null ) {

            for ( int i = 0; i < queryString.length(); i++ ) {

                if ( queryString.charAt( i ) == '\"' ) {

                    if ( i > 0 && queryString.charAt( i-1 ) != '\\' ){
                        insideQuotes = !insideQuotes;
                    }

               } else if ( !insideQuotes ) {

                   if ( queryString.charAt( i ) == '[' ) {
                       int j = i;

                       if ( j > 0 ) {
                           j--;
                       }
                       while ( j > 0 && Character.isWhitespace(queryString.charAt( j )) ) {
                           j--;
                       }

                       // Looks back past whitespace from the bracket for a standalone "in".
                       // Example: "x in [" sets insideInExpression, so the bracket and its
                       // matching "]" are not treated as a nested query.
                       if (j > 1 && Character.isWhitespace(queryString.charAt( j - 2 )) && queryString.charAt( j - 1 ) == 'i' && queryString.charAt( j ) == 'n') {
                           insideInExpression = true;
                       }

                       if ( !insideInExpression ) {
                           if (insideNestedCount == 0)
                               beginIndex = i;

                           insideNestedCount++;
                       }
                   } else if ( insideNestedCount > 0 && !insideInExpression && queryString.charAt( i ) == ']' ) {

                       if (--insideNestedCount == 0) {

                           nestedResourceMap.put( "RRC_NODE_" + variableCount, queryString.substring(beginIndex, i+1) );
                           variableCount++;
                       }
                   } else if ( insideInExpression && queryString.charAt( i ) == ']' ) {

                       insideInExpression = false;

                    }
                }
            }


        }

        return nestedResourceMap;
    }

    //cut out the where clause as well.
    private static String getWhereClauseContents( String nestedQuery ){

        // Keeps the text between the first "{" and the last "}", dropping the PREFIX and SELECT
        // lines along with the outer WHERE braces.
        int WHEREIndex = nestedQuery.indexOf("{");
        if (WHEREIndex != -1) {
            int indexOf = nestedQuery.lastIndexOf("}");
            if (indexOf != -1) {
                nestedQuery = nestedQuery.substring( WHEREIndex+1, indexOf );
            }
        }

        return nestedQuery;
    }

    /**
     * Wraps the first argument of each fn:starts-with in fn:lower-case and lower-cases the second
     * argument using the root locale. Example: fn:starts-with(?t, "AbC" ) becomes
     * fn:starts-with(fn:lower-case(?t),"abc" ), losing the space after the comma. The literal must
     * be followed by a quote, a space and ")".
     */
    private static String updateStartsWithForCaseInsensitivity( String queryStr ){

    	int index = queryStr.indexOf("fn:starts-with(");
    	while ( index != -1) {

    		int endIndex = queryStr.indexOf(",", index);
    		if (endIndex != -1) {
    			queryStr = queryStr.substring( 0, index+"fn:starts-with(".length() ) + "fn:lower-case(" +queryStr.substring( index+"fn:starts-with(".length(), endIndex) + ")" +queryStr.substring(endIndex);


    			int nextIndex = queryStr.indexOf("\" )", endIndex);
    			int startIndex = queryStr.indexOf(",", index);
    			queryStr = queryStr.substring( 0, startIndex+ ",".length() ) + queryStr.substring( startIndex+ ", ".length(), nextIndex ).toLowerCase(Locale.ROOT) + "\"" + " )" + queryStr.substring( nextIndex + "\" )".length() );
    			index = queryStr.indexOf("fn:starts-with(", endIndex);

    		} else {
    			index = -1;
    		}
    	}

    	return queryStr;
    }

	/**
	 * A forced unbounded request, or a user limit that parsed as 0, sets the limit to 0, meaning
	 * no limit. A parsed 0 with no user limit gets the 1024 default. Any other positive limit is
	 * kept.
	 */
	private static void limitQueryResults( Query query,
			boolean setUnboundedLimit,
			boolean userLimitSpecified) {

		if ( setUnboundedLimit || (userLimitSpecified && query.getLimit() == 0)) {
			query.setLimit( 0 );
		} else if ( query.getLimit() == 0 ) {
			query.setLimit( MAX_JFS_QUERY_RESULTS_DEFAULT );
		}

	}

    /**
     * Registers the prefixes that the UNION block from updateForLink uses. The first seven are
     * looked up in QueryServiceInternal.namespaceMap and added only if found; the rest are put in
     * directly.
     */
    private static void addLinkNamespaces(Map<String, String> namespaceMapping) {
		addToNamespace(namespaceMapping, "base:");
		addToNamespace(namespaceMapping, "html:");
		addToNamespace(namespaceMapping, "bpmn20:");
		addToNamespace(namespaceMapping, "ucd:");
		addToNamespace(namespaceMapping, "rrm:");
		addToNamespace(namespaceMapping, "fn:");
		addToNamespace(namespaceMapping, "xsd:");
		namespaceMapping.put("sketch", "http://galbenia.net/xmlns/alm/rm/Sketch/v0.1#");
		namespaceMapping.put("part", "http://galbenia.net/xmlns/alm/rm/Part/v0.1#");
		namespaceMapping.put("flow", "http://galbenia.net/xmlns/alm/rm/ScreenFlow/v0.1#");
		namespaceMapping.put("story", "http://galbenia.net/xmlns/alm/rm/Storyboard/v0.1#");
    	namespaceMapping.put("rtxt", "http://galbenia.net/xmlns/alm/rm/RichText/v0.1#");
    	namespaceMapping.put("ui", "http://galbenia.net/xmlns/alm/rm/UserInterface/v0.1#");
    	namespaceMapping.put("rrmCollection", "http://galbenia.net/xmlns/alm/rm/Collection/v1.0/");

	}

    /**
     * Replaces the resource term of the generated query with patterns that bind the given resource uris.
     *
     * @param resourceUris list of resource uris (not required to be unique)
     */
    private static String updateResourceInQuery( String queryStr, List<String> resourceUris, boolean singleResourceOptimize, String originalQueryString ) {


        // Collects one UNION branch per distinct resource URI in the general case below.
        String replaceString = "";

        if (resourceUris != null) {

            // Every "?resource " in the WHERE part becomes the URI, then the placeholder triple is
            // reversed. Example: resourceUris [<a>] turns "?resource dc:title ?title" into "<a>
            // dc:title ?title", and "?resource jazz:resource ?resourceUrisIn" becomes "<a>
            // jazz:resourceLocation ?resource".
            if (singleResourceOptimize && resourceUris.size() == 1){

               int whereIndex = queryStr.indexOf('{');
               String whereClause = queryStr.substring(whereIndex);
               String pattern = "\\?resource\\s";
               String resourceUri = resourceUris.get(0) + " ";
               whereClause = whereClause.replaceAll(pattern, resourceUri);
               pattern = "jazz:resource \\?resourceUrisIn";
               String replacement = "jazz:resourceLocation ?resource";
               whereClause = whereClause.replaceAll(pattern, replacement);
               queryStr = queryStr.substring(0, whereIndex) + whereClause;

            }else if(!singleResourceOptimize && (resourceUris.size() == 1) && resourceUris.get(0).contains("/baselines/")
                  &&  (queryStr.contains("resource")) && (queryStr.contains("title")) && (queryStr.contains("description")) && queryStr.contains("issued") && (queryStr.contains("resourceContextId"))) {

                // A single baseline resource query with this property list is rewritten
                // to bind the resource directly.
                //
                logger.error("Slow baseline query executed; original query = " + originalQueryString + "; optimizing query.");

                // This applies the same single-URI rewrite as above. Any failure leaves queryStr
                // as it was, since it is only reassigned on the last line of the block.
                try {

                    int whereIndex = queryStr.indexOf('{');
                    String whereClause = queryStr.substring(whereIndex);
                    String pattern = "\\?resource\\s";
                    String resourceUri = resourceUris.get(0) + " ";
                    whereClause = whereClause.replaceAll(pattern, resourceUri);
                    pattern = "jazz:resource \\?resourceUrisIn";
                    String replacement = "jazz:resourceLocation ?resource";
                    whereClause = whereClause.replaceAll(pattern, replacement);
                    queryStr = queryStr.substring(0, whereIndex) + whereClause;

                } catch (Throwable t) {}

            }else{
                // Duplicate URIs produce a single block; the HashSet's add result tells whether a
                // URI is new. Example: [<a>, <b>, <a>] gives two GRAPH blocks joined by one UNION,
                // each binding ?resource to resources of the same rdf:type in a graph whose
                // version etag is read.
                HashSet<String> uniqueResourceUris = new HashSet<String>(resourceUris.size());
                int uniquesFound = 0;
                for (int i = 0; i < resourceUris.size(); i++) {

                    String resourceUri = resourceUris.get(i);

                    boolean uniqueResourceUri = uniqueResourceUris.add(resourceUri);

                    if (uniqueResourceUri) {

                        if (++uniquesFound > 1){
                            replaceString += "\n UNION\n";
                        }

                        replaceString += "{\n" +
                                "  GRAPH ?g {\n" +
                                "    "+resourceUri + " <"+RDF.type + "> ?type .\n" +
                                "    ?resource <"+RDF.type+"> ?type . \n" +
                                "    ?version jazz:resourceLocation ?g .\n" +
                                "    ?version jazz:etag ?etag .\n" +
                                "  }\n" +
                                "}\n";
                    }

                }

                // The etag triple is removed before the placeholder triple is replaced by the
                // UNION blocks, since those blocks already bind ?etag.
                String replaceEtag = "\\?resource jazz:etag \\?etag .";
                queryStr = queryStr.replaceAll(replaceEtag, "");

                String stringToReplace = "\\?resource jazz:resource \\?resourceUrisIn .";
                queryStr = queryStr.replaceAll(stringToReplace, replaceString);

                queryStr = queryStr.replaceAll(replaceEtag, "GRAPH ?g { "
                        + "\\?resource <"+RDF.type.getURI()+"> ?type . "
                        + "?version jazz:resourceLocation ?g . "
                        + "?version jazz:etag ?etag }");

            }
        }

        return queryStr;
    }

	/**
	 * For each optional property, the line holding its first "prop ?" triple is cut out. The text
	 * from the start of that line up to its first "." is re-inserted as "OPTIONAL { ... } .". It
	 * goes before the line with the last FILTER, or else before the last "}", so optional patterns
	 * follow the required ones. A match not surrounded by newlines is left in place.
	 */
	private static String updateForOptional( List<String> optionalProps, String queryStr ){

		for (String optionalProp : optionalProps) {

    		int indexOf = queryStr.indexOf(optionalProp + " ?");

    		if ( indexOf != -1 ) {
    			int begin = queryStr.lastIndexOf('\n', indexOf-1);

    			int end   = queryStr.indexOf('\n', indexOf);
    			if (begin != -1 && end != -1) {
    				int	dotEnd = queryStr.indexOf('.', indexOf);

    				if (dotEnd == -1 || dotEnd >= end)
    					dotEnd = end;

        			// Optional statement
        			String replace = queryStr.substring(begin+1, dotEnd);
        			queryStr = queryStr.substring( 0, begin+1 ) + queryStr.substring(end+1);

        			int endIndex = queryStr.lastIndexOf("FILTER");
        			if (endIndex != -1) {
        				endIndex = queryStr.lastIndexOf('\n', endIndex) +1;
        			} else {
        				endIndex = queryStr.lastIndexOf("}");
        			}
        			if (endIndex != -1) {
	        			queryStr = queryStr.substring(0, endIndex)
	        			                  +"    OPTIONAL { "+replace+"} .\n"
	        			                  +queryStr.substring(endIndex);
        			}
    			}
        	}
		}

		return queryStr;
	}

	/**
	 * Deletes the line holding the last occurrence of stringToFind and inserts stringToReplace. It
	 * goes before the line of the next "}" after the match, or, when there is none, at the last
	 * "}" (or the one before it when UNION is present and that brace lies after the match). Called
	 * with an empty replacement, this only removes the link triple.
	 */
	private static String updateLastInstanceLink( String queryStr, String stringToFind, String stringToReplace ){

		int index = queryStr.lastIndexOf(stringToFind);

		if ( index != -1 ) {

			int endLineIndex = queryStr.indexOf('\n', index);
			index = queryStr.lastIndexOf('\n', index);
			if ( index != -1 ) {
				int endIndex = queryStr.indexOf("}", index);
				if (endIndex != -1 && endIndex>index)  {
					endIndex = queryStr.lastIndexOf('\n', endIndex) + 1;
				} else {
					endIndex   = queryStr.lastIndexOf("}");
					if (queryStr.contains("UNION") && endIndex != -1) {
						int prevIndex = queryStr.lastIndexOf("}", endIndex-1);// don't find the same }!
						if (prevIndex > index)
							endIndex = prevIndex;
					}
				}
				if (endIndex != -1) {// we can do this only when there are desired blocks!

					queryStr = queryStr.substring(0, index) + queryStr.substring(endLineIndex, endIndex) + stringToReplace+ queryStr.substring(endIndex);

				}
			}

			index = queryStr.indexOf(stringToFind);

		}
		return queryStr;
	}

	/**
	 * Only the first link URL is used. It is also converted to a JPI through the mapping service,
	 * and a TeamRepositoryException is rethrown unchecked. The link triple is removed, and a UNION
	 * block is inserted straight after "WHERE {". It matches resources that point at the URL
	 * through any of several link properties, or whose link value starts with the JPI followed by
	 * "#".
	 */
	private static String updateForLink( boolean linkPropertyRequested, String contentTypePropertyName, String queryStr, List<String> linkURLs ) {

		if ( !linkURLs.isEmpty() ) {

			// only the first link url is used
			String stringToFind = "?resource base:link <"+linkURLs.get(0)+"> .";
			String linkJPI = null;
			try {
				linkJPI = Config.getInstance().getJPIMappingService().urlToJpi(linkURLs.get(0));
			} catch (TeamRepositoryException e) {
				Throwables.propagate(e);
			}
			String lastStringToReplace =
					  	  "\n GRAPH ?g { \n"
					+ "    { ?resource base:href <"+linkURLs.get(0)+"> .  \n"
					+ "    } UNION { ?resource html:href <"+linkURLs.get(0)+"> .\n"
					+ "    } UNION { ?resource bpmn20:location <"+linkURLs.get(0)+"> .\n"
					+ "    } UNION { ?resource sketch:master <"+linkURLs.get(0)+"> .\n"
    				+ "    } UNION { ?resource part:ref <"+linkURLs.get(0)+"> .\n"
    				+ "    } UNION { ?resource flow:path <"+linkURLs.get(0)+"> .\n"
					+ "    } UNION { ?resource story:master <"+linkURLs.get(0)+"> .\n"
    				+ "    } UNION { ?resource rtxt:src <"+linkURLs.get(0)+"> .\n"
			        + "    } UNION { ?resource html:src <"+linkURLs.get(0)+"> .\n"

					+ "    } UNION { ?resource ui:src <"+linkURLs.get(0)+"> .\n"
    				+ "    } UNION { ?resource rrmCollection:artifact <"+linkURLs.get(0)+"> .\n"

					+ "    } UNION { ?resource ucd:href <"+linkURLs.get(0)+"> .\n"
					+ "    } UNION {  \n"
					+ "      ?resource rrm:hasLink ?linkNode . \n"
					+ "      ?linkNode rrm:linkTarget <"+linkURLs.get(0)+"> .\n"
					+ "    } UNION { \n"
					+ "      ?resource part:ref ?link . \n"
					+ "      FILTER ( fn:starts-with( xsd:string( ?link ), \"" + linkJPI + "#\" ) ) \n"
					+ "    } UNION { \n"
					+ "      ?resource rtxt:src ?link . \n"
					+ "      FILTER ( fn:starts-with( xsd:string( ?link ), \"" + linkJPI + "#\" ) ) \n"
					+ "    } UNION { \n"
					+ "      ?resource sketch:master ?link . \n"
					+ "      FILTER ( fn:starts-with( xsd:string( ?link ), \"" + linkJPI + "#\" ) ) \n"

					+ "    } UNION { \n"
					+ "      ?resource story:master ?link . \n"
					+ "      FILTER ( fn:starts-with( xsd:string( ?link ), \"" + linkJPI + "#\" ) ) \n"
					+ "  } . \n"
					+ " }";

			queryStr  = updateLastInstanceLink(queryStr,  stringToFind, "");

			int WHEREIndex = queryStr.indexOf("WHERE {");
			if (WHEREIndex != -1) {

				queryStr = queryStr.substring( 0, WHEREIndex+"WHERE {".length() ) + lastStringToReplace + queryStr.substring( WHEREIndex+"WHERE {".length() );
			}
		}

		return queryStr;
	}

	/**
	 * The sort property gets the same index-property renaming and prefix registration as query
	 * terms and selected properties.
	 */
	private static void processQuerySort( Map<String, String> namespaceMapping, Query query  ){
		// Process the query sort
		String sortProperty = query.getSortProperty();
		if ( sortProperty != null && sortProperty.length() > 0 ) {

			QueryServiceInternal.QueryProperty queryProperty = (QueryServiceInternal.QueryProperty) QueryServiceInternal.propertyMap.get( sortProperty );
			if (queryProperty != null && queryProperty.indexProperty != null) {
				query.setSortProperty( queryProperty.indexProperty );
				addToNamespace(namespaceMapping, queryProperty.indexProperty);
			} else {
				addToNamespace(namespaceMapping, sortProperty);
			}
		}
	}

	/**
	 * Parses the XML results and, when RRS_weight was requested and text hits exist, adds an
	 * RRS_weight binding with the score next to each binding whose uri equals a hit URL. Every
	 * link href is rewritten to the query service name plus the original query string; for
	 * example, "x?page=2" keeps "page=2". The document is then serialized as UTF-8 and its byte
	 * count recorded.
	 */
	private static ProcessResult postProcessResults( Map<String, String> replacedProperties, InputStream input, List<SearchResult> textSearchResults ) throws IOException, UnsupportedEncodingException{

		boolean addWeightProperty = false;

		ProcessResult pr = (new QueryServiceUtil()).new ProcessResult();
		if ((replacedProperties != null) && (!replacedProperties.isEmpty())) {

			Set<String> replacedKeys = replacedProperties.keySet();
			for (String key : replacedKeys) {
				if ((key != null) && (key.equals("RRS_weight"))){
					addWeightProperty = true;
				}
			}
		}

		boolean updatePage = true;
		// updatePage is always true, so the document is always parsed and re-serialized, and
		// newContentLength is always set.
		if (updatePage  || ( ( addWeightProperty) &&(textSearchResults != null) && (!textSearchResults.isEmpty()) )) {

			Document doc = XMLUtil.parse( input, false );
			// Modify query results
			if (( addWeightProperty) &&(textSearchResults != null)){

				for (int i = 0; i<textSearchResults.size();i++) {
					String url = textSearchResults.get(i).url;
					List<Element> findNodes = XPathParser.findNodesAsList("/feed/entry/content/result/binding/uri[text()='" + url + "']", doc);
					for ( Element element : findNodes ) {
						Element binding = (Element)element.getParentNode();
						Element newBinding = (Element)binding.getOwnerDocument().createElement("binding");
						newBinding.setAttribute( "name", "RRS_weight");
						Element literal = (Element)binding.getOwnerDocument().createElement("literal");

						literal.setTextContent(textSearchResults.get(i).score);

						newBinding.appendChild( literal );
						binding.getParentNode().appendChild(newBinding);
					}
				}

			}

		    List<Attr> findNodes = XPathParser.findNodesAsList("//link/@href", doc);

		    for (Attr attr : findNodes) {
		    	URIUtil.ParsedURI uri = URIUtil.parse( attr.getNodeValue() );
		    	String query = uri.query;

		    	attr.setValue( RRCConstants.Service.Query.getName() + "?" +query);
		    }

		    // serialize the stream again
			String docString = XMLUtil.serializeXHTML( doc );
			byte[] bytes = docString.getBytes("UTF-8") ;
			input = new ByteArrayInputStream( bytes );// update the input stream

			pr.newContentLength = bytes.length;

		}

		pr.results = input;

		return pr;
	}

	//get the results
	private static QueryResults query(IServiceRequest queryRequest, String query) {
		IServiceResponse queryResponse;
		QueryResults queryResults = null;
		try {
			queryResponse = queryRequest.execute();
			queryResults = (QueryResults) queryResponse.getAdapter(QueryResults.class);
		} catch (ServiceUnavailableException e) {
			queryResults = new QueryResults();
			queryResults.setResults(new ArrayList<>());
			queryResults.setTimeoutReached(true);
		}

		if (queryResults == null) {
			QueryService.logger.error(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).QueryServiceUtil_Null_Query_Results, query));

			queryResults = new QueryResults();
		}
		return queryResults;
	}

	//query methods for server-generated queries
	@Deprecated
	public static QueryResults query(String query,
			String[] properties,
			String[] namespaces,
			InternalHttpExecutionContext context,
			Map<String, String[]> paramMap,
			boolean autoPage) {

		// Builds the request with the unbounded limit set and runs it through the private
		// executor, which absorbs unavailable-service errors.
		return query(queryRequest(query, properties, namespaces, context, paramMap, autoPage), query);
	}

	public static QueryResults query(String query,
			String[] properties,
			String[] namespaces,
			RestParams p,
			QueryParams qp,
			Map<String, String[]> paramMap,
			boolean autoPage) {

		// Same as the deprecated form, but takes the correlation ID and text search context from
		// RestParams.
		return query(queryRequest(query, properties, namespaces, p, qp, paramMap, autoPage), query);

	}

	// Joins property names or namespaces into a comma separated string.
	private static String arrayToCSV(String[] args) {

		// Null or empty input gives an empty string, which generateQuery treats the same as no
		// list. Example: {"dc:title", "jazz:etag"} gives "dc:title,jazz:etag".
		if ((args == null) || (args.length == 0)) return "";

		StringBuilder sb = new StringBuilder();
		for (String arg : args) {
			if (sb.length() != 0) {
				sb.append(',');
			}
			sb.append(arg);
		}
		return sb.toString();
	}

	/**
	 * A non-null map is changed in place. With autoPage, any caller-supplied size is overwritten
	 * with 512.
	 */
	private static Map<String, String[]> makeAutoPageParamMap(Map<String, String[]> paramMap, boolean autoPage) {
		if (paramMap == null) {
			paramMap = new HashMap<String, String[]>();
		}
		// if doing auto paging, set the query size to the max JFS page size
		if (autoPage) {
			paramMap.put("size", new String[] {String.valueOf(MAX_JFS_PAGE_SIZE)});
		}
		return paramMap;
	}

	@Deprecated
	public static IServiceRequest queryRequest(String query,
			String[] properties,
			String[] namespaces,
			InternalHttpExecutionContext context,
			Map<String, String[]> paramMap,
			boolean autoPage)
	throws InvalidQuerySyntax
	{
		// The context's configuration is passed on, but the deprecated createQueryRequest forwards
		// it only for describe requests; results are unbounded.
		return createQueryRequest(query,
				null, // search
				arrayToCSV(properties),
				arrayToCSV(namespaces),
				null, // describe
				context.getQueryParams(),
				context.getConfiguration(),
				makeAutoPageParamMap(paramMap, autoPage),
				true, // setUnboundedLimit
				autoPage
		);
	}

	public static IServiceRequest queryRequest(String query,
			String[] properties,
			String[] namespaces,
			RestParams p,
			QueryParams qp,
			Map<String, String[]> paramMap,
			boolean	autoPage)
	throws InvalidQuerySyntax
	{
		// The correlation ID from RestParams ends up as a comment line in the SPARQL, and p is
		// passed through for text search scoping.
		return createQueryRequest(query,
				null, // search
				arrayToCSV(properties),
				arrayToCSV(namespaces),
				null, // describe
				p.getCorrelationId(),
				null,// vvcConfigForDescribe
				p,// used for text search.
				qp,
				makeAutoPageParamMap(paramMap, autoPage),
				true, // setUnboundedLimit
				autoPage
		);
	}

	//query methods for client-generated queries. (passing through)
	@Deprecated
	public static QueryResults querySparql( final String sparqlQuery, final InternalHttpExecutionContext context, Map<String, String[]> paramMap, boolean autoPage, boolean isArq) {

		// Unlike query(...), this returns whatever the adapter gives, which may be null, and does
		// not catch ServiceUnavailableException.
		IServiceResponse response = doQuerySparql(sparqlQuery, context, paramMap, autoPage, isArq);
		return (QueryResults) response.getAdapter(QueryResults.class);
	}

	public static QueryResults querySparql(
			final String sparqlQuery,
			final RestParams p,
			QueryParams qp,
			final Map<String, String[]> paramMap,
			boolean autoPage,
			boolean isArq) {

		// This is the same pass-through as above, but the parameters come from RestParams and
		// QueryParams rather than a context.
		IServiceResponse response = doQuerySparql(sparqlQuery, p, qp, paramMap, autoPage, isArq);
		return (QueryResults) response.getAdapter(QueryResults.class);
	}

	public static QueryResults debugJtsSparqlResponse(final String sparqlQuery, final InternalHttpExecutionContext context, Map<String, String[]> paramMap, boolean autoPage, boolean isArq, boolean skipTransform) {
		// The cast needs doQuerySparql to return a ServiceResponse. The two properties are set
		// before getAdapter is called, so they are in place when the response is adapted.
		ServiceResponse response = (ServiceResponse)doQuerySparql(sparqlQuery, context, paramMap, autoPage, isArq);
		if(skipTransform){
			response.setProperty("internalSkipTransform", "true");
			response.setProperty("postProcessResults", Boolean.valueOf(false));
		}
		return (QueryResults) response.getAdapter(QueryResults.class);
	}

	@Deprecated
	public static IServiceRequest doQuerySparqlRequest( final String sparqlQuery, final InternalHttpExecutionContext context, Map<String, String[]> paramMap, boolean autoPage, boolean isArq ) {
		// The context's page size and the request's correlation ID are used.
		return createSparqlRequest(
				sparqlQuery,
				context.getQueryParams(),
				context.getPageSize(),
				HttpLoggingUtil.getRequestCorrelationId(context.getRequest()),
				paramMap,
				autoPage,
				isArq
		);
	}

	public static IServiceRequest doQuerySparqlRequest( final String sparqlQuery, final RestParams rp, final QueryParams qp, Map<String, String[]> paramMap, boolean autoPage, boolean isArq ) {
		// A page size of -1 means the size comes only from the existing parameters, autoPage or a
		// "size" entry in paramMap.
		return createSparqlRequest(
				sparqlQuery,
				qp,
				-1,
				rp.getCorrelationId(),
				paramMap,
				autoPage,
				isArq
		);
	}

	/**
	 * Copies qp, then applies timeout and configuration overrides from paramMap; an unparsable
	 * timeout throws NumberFormatException. Size precedence: a size already set, then 512 for
	 * autoPage, then pageSize above 0, then the "size" entry. "page" is read only without
	 * autoPage. Bad numbers in size or page are ignored. Comment entries are appended as SPARQL
	 * comment lines, for example ["a", "b"] gives "\n#a\n#b", and removed from paramMap after
	 * addQueryParameters has already read it.
	 */
	private static IServiceRequest createSparqlRequest( String sparqlQuery, QueryParams qp, int pageSize, String correlationId, Map<String, String[]> paramMap, boolean autoPage, boolean isArq) {

		QueryParams params = new QueryParams(qp);
		if (paramMap != null) {

			String[] val;
			if ((val = paramMap.get("X-RM-Query-Timeout-Enable")) != null) {
				params.setEnableQueryTimeout(val[0]);
			}
			if ((val = paramMap.get("X-Jazz-Query-Timeout")) != null) {
				params.setQueryTimeout(Long.parseLong(val[0]));
			}

			if ((val = paramMap.get("vvc.configuration")) != null) {
				params.setConfigurationUri(val[0]);
			}
		}
		params.addQueryParameters(paramMap);
		params.setAutoPage(autoPage);
		params.setContentType(HttpContentTypes.SparqlUtf8.getMimeType());
		if (params.getSize()==-1) {
			if (autoPage) {
				params.setSize(MAX_JFS_PAGE_SIZE);
			} else if (pageSize > 0) {
				params.setSize(pageSize);
			} else if (paramMap != null) {
				String[] size = paramMap.get("size");
				if ((size != null) && (size.length > 0)) {
					try {
						params.setSize(Integer.parseInt(size[0]));
					}catch (NumberFormatException e) {
						// ignore
					}
				}
			}
		}
		if (params.getPage()==-1 && !autoPage && paramMap!=null) {
			String[] page = paramMap.get("page");
			if (page != null && page.length>0) {
				try {
					params.setPage(Integer.parseInt(page[0]));
				}catch (NumberFormatException e) {
					// ignore
				}
			}
		}
		if (isArq) {
			params.setSyntax("ARQ");
		}

		try {
			if (sparqlQuery.indexOf("FILTER") > 0) {
				logger.warn("CRRRS4111W  Executing the sparql query that has FILTER, which might result in linear search:" + sparqlQuery);
			}
		} catch (Exception e) {
			// protect against any nPointer, only used in debugging.
		}

		if (paramMap != null) {
			String[] comments = paramMap.get("comment");
			if (comments != null) {
				sparqlQuery += "\n#" + Joiner.on("\n#").join(comments);
				paramMap.remove("comment");
			}
		}

		if (correlationId != null) {
			// The correlation ID travels inside the query text as a final comment line, so it does
			// not change the query's meaning.
			sparqlQuery = sparqlQuery + "\n#" + "X-com-ibm-rdm-request-correlation-id" + ":" + correlationId;
		}

		return IQueryService.QUERY.create(params.setQuery(sparqlQuery));
	}

	/**
	 * The elapsed-time warning is in finally, so a query over 10 seconds is logged even when
	 * execute throws.
	 */
	private static IServiceResponse doQuerySparql(String sparqlQuery, IServiceRequest query) {
		long beginExec = System.currentTimeMillis();
		try {
			return query.execute();
		} finally {
			long endExec = System.currentTimeMillis();
			if ( (endExec - beginExec) >= 10000){
				logger.warn("CRRRS4111W  Query took more than 10 seconds and the sparql is:" + sparqlQuery);
				logger.warn(" In QueryResults querySparql(...) method, could have come from multi-fetch");

			}

		}
	}

	@Deprecated
	public static IServiceResponse doQuerySparql( String sparqlQuery, final InternalHttpExecutionContext context, Map<String, String[]> paramMap, boolean autoPage, boolean isArq) {
		// Builds the request from the context and runs it with timing.
		return QueryServiceUtil.doQuerySparql(sparqlQuery, QueryServiceUtil.doQuerySparqlRequest(sparqlQuery, context, paramMap, autoPage, isArq));
	}

	public static IServiceResponse doQuerySparql( String sparqlQuery, final RestParams p, final QueryParams qp, Map<String, String[]> paramMap, boolean autoPage, boolean isArq) {
		// Builds the request from RestParams and QueryParams and runs it with timing.
		return QueryServiceUtil.doQuerySparql(sparqlQuery, QueryServiceUtil.doQuerySparqlRequest(sparqlQuery, p, qp, paramMap, autoPage, isArq));
	}

	@Deprecated
	public static DescribeResults describe( String resourceURI, InternalHttpExecutionContext context) {

	    // Uses the context's query parameters for the single-URI describe.
	    return describe(resourceURI, context.getQueryParams());
	}

	public static DescribeResults describe( String resourceURI, RestParams params) {

	    // A fresh QueryParams is filled by params.init, and the cast relies on init returning that
	    // same type.
	    return describe(resourceURI, (QueryParams) params.init(new QueryParams()));
	}

    /**
     * A null URI is logged and answered with empty results, without calling the service. Otherwise
     * the given parameters have their URIs replaced by this one URI.
     */
    public static DescribeResults describe( String resourceURI, QueryParams describeServiceParameters) {
        if (resourceURI == null) {
            logger.warn("skipped describe on null uri");
            return new DescribeResults();
        }
        IQueryService queryService = (IQueryService)Activator.getInstance().getService(IQueryService.class);
        IServiceResponse response = queryService.describe(describeServiceParameters.setURIs(new String[]{resourceURI}));
        return (DescribeResults)response.getAdapter(DescribeResults.class);
    }


	public static DescribeResults describe( Collection<String> resourceURIs, InternalHttpExecutionContext context ) {

		// Delegates with node results turned off; an empty collection returns empty results
		// without a service call.
		return QueryServiceUtil._describe( resourceURIs, context.getQueryParams(), false );
	}

	public static DescribeResults describe( Collection<String> resourceURIs, QueryParams queryParams ) {

	    return QueryServiceUtil._describe(resourceURIs, queryParams, false);
	}

	@Deprecated
	public static DescribeResults describeWithNodes( Collection<String> resourceURIs, InternalHttpExecutionContext context) throws InvalidQuerySyntax, IOException {

	    // Runs two describes with one parameter object. External URIs and URIs of the reviews
	    // service are described without versioning; all others are described with their version
	    // graph. The two results are then joined.
	    IQueryService queryService = (IQueryService)Activator.getInstance().getService(IQueryService.class);

	    QueryParams describeServiceParameters;
	    if (context == null) {
	        describeServiceParameters = new QueryParams();
	    } else {
	        describeServiceParameters = context.getQueryParams();
	    }
	    describeServiceParameters.setShouldReturnNodes(true);

        List<String> versionedResourceURIs = new ArrayList<String>();
        List<String> nonVersionedResourceURIs = new ArrayList<String>();
        IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry)Activator.getInstance().getService(IServiceInfoRegistry.class);
        for (String resourceURI : resourceURIs) {
            if(ExternalCompactInfo.isExternalURI(resourceURI)){
                nonVersionedResourceURIs.add(resourceURI);
                continue;
            }
            IRRSResourceMapping resourceMapping = null;
            try {
                // If any URI is rejected by the registry, the whole call returns empty results,
                // even for URIs that were already sorted.
                resourceMapping = serviceInfoRegistry.getResourceMapping(resourceURI);
            } catch (IllegalArgumentException e) {
                return new DescribeResults();
            }

            RRCConstants.Service serviceInfo = resourceMapping.getAssociatedServiceInfo();

            if (RRCConstants.Service.Reviews == serviceInfo) {
                nonVersionedResourceURIs.add(resourceURI);
            } else {
                versionedResourceURIs.add(resourceURI);
            }
        }

        IServiceResponse versionedResponse = queryService.describe(describeServiceParameters.setURIs(versionedResourceURIs.toArray(new String[versionedResourceURIs.size()])).setIncludeVersionGraph(true));

        // Set after the versioned describe has been issued, so it affects only the non-versioned
        // request.
        describeServiceParameters.setDontVersion( true );
        IServiceResponse nonVersionedResponse = queryService.describe(describeServiceParameters.setURIs(nonVersionedResourceURIs.toArray(new String[nonVersionedResourceURIs.size()])).setIncludeVersionGraph(false));

        DescribeResults versionedResults = (DescribeResults)versionedResponse.getAdapter(DescribeResults.class);
        DescribeResults nonVersionedResults = (DescribeResults)nonVersionedResponse.getAdapter(DescribeResults.class);
        return versionedResults.join(nonVersionedResults);

	}

	public static DescribeResults describeWithNodes( Collection<String> resourceURIs, QueryParams describeQueryParams) {

	    return QueryServiceUtil._describe( resourceURIs, describeQueryParams, true);
	}

	/**
	 * Guards against an empty collection, returning empty results before the service is looked up.
	 */
	private static DescribeResults _describe(Collection<String> resourceURIs, QueryParams queryParams, boolean shouldReturnNodes){
	    if (resourceURIs.isEmpty()) {
            logger.warn("Skipped describe on empty uri collection");
            return new DescribeResults();
        }

	    return QueryServiceUtil._describe( resourceURIs, queryParams, shouldReturnNodes, DescribeResults.class );
	}

    /**
     * There is no empty check here, so an empty collection is still sent to the service after the
     * warning below.
     */
    public static Model describeAndReturnModel(Collection<String> resourceURIs, QueryParams queryParams) {
        return _describe(resourceURIs, queryParams, false, Model.class);
    }

    /**
     * Mutates queryParams by setting the URIs and, when asked, the node flag, then returns the
     * response adapted to the requested type.
     */
    private static <T> T _describe(Collection<String> resourceURIs, QueryParams queryParams, boolean shouldReturnNodes, Class<T> clazz) {

        if (resourceURIs.isEmpty()) {
            logger.warn("describe query being posted with an empty list of uris");
        }

        IQueryService queryService = (IQueryService)Activator.getInstance().getService(IQueryService.class);

        if (shouldReturnNodes)
            queryParams.setShouldReturnNodes(true);

        IServiceResponse response = queryService.describe(queryParams.setURIs(resourceURIs.toArray(new String[resourceURIs.size()])));
        return (T)response.getAdapter(clazz);

    }

    /**
     * Follows each hasAttrVal entry of describeResult to its own result in the map. It returns the
     * rdf:value of the first one whose hasAttrDef equals attributeName and that has a value. It
     * returns null when no entry matches, or when an entry's target is not in the map.
     */
    public static String getAttributeValueFromDescribe( Map<String, DescribeResult> describe, DescribeResult describeResult, String attributeName){

        // get all hasAttrVal
        DescribeEntry[] describeEntriesNS = describeResult.getDescribeEntriesNS( RRMRequirements.hasAttrVal.getLocalName(), XmlNamespaces.RRS30.getURL());
        String value = null;
        for (DescribeEntry reqDescEntry : describeEntriesNS) {
            String attrValName = reqDescEntry.getValue();
            DescribeResult describeResultForAttrVal = describe.get(attrValName);
            if (describeResultForAttrVal != null){
                DescribeEntry hasAttrDefVal = describeResultForAttrVal.getFirstDescribeEntryNS( RRMRequirements.hasAttrDef.getLocalName(), XmlNamespaces.RRS30.getURL() );
                if (hasAttrDefVal != null){
                    // check if it is the requested attribute
                    String attrDefVal = hasAttrDefVal.getValue();
                    if (attrDefVal.equals(attributeName)){
                        DescribeEntry titleEntry = describeResultForAttrVal.getFirstDescribeEntryNS( "value", XmlNamespaces.Rdf.getURL() );
                        if (titleEntry != null){
                            value = titleEntry.getValue();
                            break;
                        }
                    }
                }
            }
        }

        return value;
    }


    /**
     * Searches every non-node result in the map the same way and returns the first match found.
     * Which match wins when several exist depends on the map's iteration order. It returns null
     * when nothing matches.
     */
    public static String getAttributeValueFromDescribeList(Map<String, DescribeResult> describeList, String attributeName) {

        String value = null;

        for (String key : describeList.keySet()){
            DescribeResult describeResult = describeList.get(key);

            // Node results have no attribute values to look at.
            if (describeResult.isNode()){
                continue;
            }

            // get all hasAttrVal
            DescribeEntry[] describeEntriesNS = describeResult.getDescribeEntriesNS( RRMRequirements.hasAttrVal.getLocalName(), XmlNamespaces.RRS30.getURL() );

            for (DescribeEntry reqDescEntry : describeEntriesNS) {
                String attrValName = reqDescEntry.getValue();
                DescribeResult describeResultForAttrVal = describeList.get(attrValName);
                if (describeResultForAttrVal != null){

                    DescribeEntry hasAttrDefVal = describeResultForAttrVal.getFirstDescribeEntryNS( RRMRequirements.hasAttrDef.getLocalName(), XmlNamespaces.RRS30.getURL() );

                    if (hasAttrDefVal != null){

                        // check if it is the requested attribute
                        String attrDefVal = hasAttrDefVal.getValue();
                        if (attrDefVal.equals(attributeName)){
                            DescribeEntry titleEntry = describeResultForAttrVal.getFirstDescribeEntryNS( "value", XmlNamespaces.Rdf.getURL() );

                            if (titleEntry != null){
                                value = titleEntry.getValue();

                                return value;
                            }
                        }
                    }
                }
            }
        }

        return value;
    }


	@Deprecated
    public static IServiceResponse performQuery( String query, String search, String properties, String namespaces, String describe, QueryParams qp, Map<String, String[]> paramMap, boolean setUnboundedLimit, String configuration ) throws InvalidQuerySyntax, IOException {
        long beginExec = Calendar.getInstance().getTimeInMillis();
        IServiceRequest request = createQueryRequest(query, search, properties, namespaces, describe, qp, configuration, paramMap, setUnboundedLimit, false);
        IServiceResponse response = request.execute();
        long endExec = Calendar.getInstance().getTimeInMillis();
        try {
            if ( (endExec - beginExec) >= 10000){
                logger.warn("CRRRS4111W  Query took more than 10 seconds and the sparql is:" + ((QueryParams)request.getParameters()).getQuery());
                logger.warn(" In QueryResults querySparql(...) method, could have come from multi-fetch");

            }
        }catch (Exception e) {
            // logging must not cause the query to fail
        }
        return response;
    }

    /**
     * A non-null describe list wins and becomes a DESCRIBE query. Otherwise a search string
     * triggers a text search whose hits are merged into the query, and a query already starting
     * with DESCRIBE is passed through unchanged. Anything else goes through generateQuery.
     * Comments and the correlation ID are appended as SPARQL comment lines. A DESCRIBE request
     * gets the split URIs and the describe configuration; any other request becomes a plain QUERY
     * request.
     */
    private static IServiceRequest createQueryRequest(String query, String search, String properties, String namespaces, String describe, String correlationId, String vvcConfigForDescribe, RestParams rp, QueryParams qp, Map<String, String[]> paramMap, boolean setUnboundedLimit, boolean autoPage) throws InvalidQuerySyntax
    {

        Map<String,String> replacedProperties = new HashMap<String,String>();
    	HashMap<String, String> returnedProps = new HashMap<String, String>();

    	List<SearchResult> localResults =null;

    	QueryParams queryServiceParameters = new QueryParams(qp);

    	String sparql = null;
    	sparql = constructDescribeQueryUrl(describe, query, returnedProps);

    	if (sparql == null){
        	if (search != null){
        		//perform text search
        		localResults = performTextSearch(search,query, rp, returnedProps, paramMap, MAX_JFS_PAGE_SIZE);

        		// The text search hit list becomes part of the query before generation, and
        		// localResults is kept for RRS_weight scoring.
        		query = JTSQueryService.updateQueryWithTextSearchResults(query, localResults);
        	}

        	if((query != null) && query.startsWith("DESCRIBE")){
        		sparql = query;
        	}else{
        		sparql = QueryServiceUtil.generateQuery(query, properties, namespaces, replacedProperties, returnedProps, null, setUnboundedLimit);
        	}

    	}

    	try {
			if (sparql.indexOf("FILTER") > 0) {
				logger.warn("Executing the sparql query that has FILTER, which might result in linear search:" + sparql);
				logger.warn(" query, search, properties, describe are:" + query + "," + search + "," + properties + "," + describe);
			}
		} catch (Exception e) {
			// protect against any nPointer, only used in debugging.
		}
    	queryServiceParameters.addQueryParameters(paramMap);
        queryServiceParameters.setAutoPage(autoPage);

    	// Only a property list containing RRS_weight makes the text search scores travel with the
    	// request.
    	if (replacedProperties.containsKey("RRS_weight")) {
    		queryServiceParameters.setTextQueryResults(localResults);
    	}

    	if (paramMap != null) {
    		String[] comments = paramMap.get("comment");
    		if (comments != null) {
    			sparql  += "\n#" + Joiner.on("\n#").join(comments);
    		}
    	}

    	if (correlationId != null) {
        	sparql  = sparql + "\n#" + "X-com-ibm-rdm-request-correlation-id" + ":" + correlationId;
    	}

    	queryServiceParameters.setUserData("describe", describe);

    	IServiceRequest request;
    	if (describe != null){

    		String[] urls = describe.split(",");

    		queryServiceParameters.setURIs( urls );
    		queryServiceParameters.setConfigurationUri(vvcConfigForDescribe);

    		request = IQueryService.DESCRIBE.create(queryServiceParameters.setQuery(sparql));
    	}else {
    		request = IQueryService.QUERY.create(queryServiceParameters.setQuery(sparql));
    	}

    	return request;
    }

	@Deprecated
    private static IServiceRequest createQueryRequest(String query, String search, String properties, String namespaces, String describe, QueryParams params, String configuration, Map<String, String[]> paramMap, boolean setUnboundedLimit, boolean autoPage) throws InvalidQuerySyntax
    {
    	// Passes an empty correlation ID, so an empty correlation comment line is still appended.
    	// The configuration is forwarded only for describe requests, and no RestParams are given
    	// to text search.
    	return createQueryRequest(query, search, properties, namespaces, describe, "", describe==null?null:configuration, null, params, paramMap, setUnboundedLimit, autoPage);
    }

    /**
     * Takes the text before the first colon as the prefix and registers it only if
     * QueryServiceInternal.namespaceMap knows it. Names without a colon, or with an unknown
     * prefix, are ignored. Example: "dc:title" looks up "dc".
     */
    private static void addToNamespace( Map<String, String> namespaceMapping, String property ) {

		if (property != null) {
			int index = property.indexOf(':');
			if (index != -1) {
				String prefix = property.substring(0,index);
				String value = (String) QueryServiceInternal.namespaceMap.get(prefix);
				if (value != null)
					namespaceMapping.put(prefix, value);
			}
		}
	}

    /**
     * Builds "DESCRIBE <u1> <u2> ..." from the comma-separated list. Entries are not trimmed, so a
     * space next to a comma is percent-encoded into the IRI. A null describe gives null, which
     * tells createQueryRequest to build a normal query.
     */
    public static String constructDescribeQueryUrl(String describe, String queryString, Map<String, String> returnedProps) {

        if (describe != null){

            String[] urls = describe.split(",");

            if (urls.length > 0){
                StringBuffer sparql = new StringBuffer("DESCRIBE");

                for (String url : urls){

                    sparql.append(" <"+encodeIriRef(url)+">");

                }
                return sparql.toString();
            }
        }
        return null;

    }

    // Percent-encodes the characters that may not appear inside a SPARQL IRIREF.
    private static String encodeIriRef(String url) {
        StringBuilder sb = new StringBuilder(url.length());
        for (char c : url.toCharArray()) {
            // Control characters, space and the characters listed become "%" plus two uppercase
            // hex digits; for example, a space becomes %20 and "<" becomes %3C. Other characters,
            // including non-ASCII ones, are copied as they are.
            if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) != -1) {
                sb.append(String.format("%%%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Uses form encoding, so a space becomes "+". UTF-8 is always supported, so the catch only
     * satisfies the checked exception.
     */
    public static String safeUrlEncode(String s) {

        try {
            return URLEncoder.encode(s, "UTF-8");

        } catch (UnsupportedEncodingException ignore) {
        	throw Throwables.propagate(ignore);
        }
    }

    @Deprecated
    public static List<SearchResult> performTextSearch(String searchString, String queryString, InternalHttpExecutionContext context, HashMap<String, String> returnedProps, Map<?, ?> paramMap, int size) {
        return performTextSearch(searchString, queryString, context.getRestParams(), returnedProps, paramMap, size);
    }

    /**
     * The search string is converted by the Lucene JPI mapping service, then run as a text query.
     * The query is limited by the "context" or resourceContext parameter and by isPartOf storage
     * areas, and, when a configuration is set and versioning is on, by that configuration's query
     * scopes. Each hit's JPI is mapped back to a URL and its score kept as text. Syntax errors
     * become InvalidQuerySyntax, and a JfsException returns null, so callers must handle null.
     */
    public static List<SearchResult> performTextSearch(String searchString, String queryString, RestParams p, HashMap<String, String> returnedProps, Map<?, ?> paramMap, int size) {

		ILuceneJPIMappingService textMappingService = (ILuceneJPIMappingService) Activator.getInstance().getService( ILuceneJPIMappingService.class );
		// First fetch the ids using the text service.

		try {
			searchString = textMappingService.convertTextQuery( searchString );
		} catch (Exception e) {
			Throwables.propagate(e);
		}

		ServerRenameDebugHelper.checkStringForURI(searchString);
		ITextQueryService textQueryService = (ITextQueryService) Activator.getInstance().getService(ITextQueryService.class);
		IJPIMappingService jpiMap = ((IConfig)Activator.getInstance().getService(IConfig.class)).getJPIMappingService();
		ITextQuery query = textQueryService.newQuery( searchString );

		List<String> owningContexts	= null;
		if (paramMap != null) {

			for (Object oKey: paramMap.keySet()) {

				String key = (String)oKey;
				String [] vals = (String[])paramMap.get(key);
				if (vals != null && vals.length>0 && vals[0].length()>0) {
					// Only the first value of each parameter is used, split on commas. A value
					// that fills no restriction is only logged.
					if (key.equals("context") || key.equals("http://galbenia.net/xmlns/foundation/1.0/resourceContext") ) {


						owningContexts = Arrays.asList(vals[0].split(","));
						query.setOwningContexts( owningContexts );

					} else if (key.equals("http://purl.org/dc/terms/isPartOf")) {

						List<String> namespaces = new ArrayList <String> ();
						IServiceInfoRegistry registry = (IServiceInfoRegistry)Activator.getInstance().getService(IServiceInfoRegistry.class);
						for (String val : vals[0].split(",")) {

							// Each isPartOf URL is mapped to its service's JFS namespace, and URLs
							// whose service has no namespace are skipped.
							String namespace = registry.getResourceMapping(val).getJFSNamespace();
							if (namespace != null) {
								namespaces.add( namespace );
							}
						}

						if (namespaces.size() > 0) {
							query.setStorageAreaRestrictions( namespaces );
						}
					} else {
						logger.warn("Unused text search parameter: "+key+paramMap.get(key));
					}
				}
			}
		}

        // Scopes come from the configuration cache when there is a project context and a local
        // configuration. Otherwise they come from JTSQueryService, and names ending in "_locks"
        // are dropped.
        if((p != null) &&  (p.getGlobalConfigurationUri() != null || p.getConfigurationUri() != null) && !p.getDontVersion()) {

        	String queryScopeNames[] = null;

        	if (p.getProjectContext() != null) {
        		if (p.getConfigurationUri() != null) {
        			IConfigurationCacheService cacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
        			queryScopeNames = cacheService.getQueryScopesForConfiguration( p.getConfigurationUri() );
        		} else {

        			queryScopeNames = JTSQueryService.getQueryScopesForConfiguration( p );
        		}

        	} else {

        		queryScopeNames = JTSQueryService.getQueryScopesForConfiguration( p );
        	}

        	ArrayList <String> queryScopeList = new ArrayList <String> ();
        	if (queryScopeNames != null) {
        		for (String name : queryScopeNames) {
        			if (!name.endsWith("_locks")) {
        				queryScopeList.add (name);
        			}
        		}
        	}

        	if (!queryScopeList.isEmpty()) {
        		query.setVVCConfigurations( queryScopeList );
        	}
        }

		// Accepts every result, so the search collects all of them without stopping early.
		class Collector implements ITextCollector {

			List<ITextResult> results = new ArrayList<ITextResult>();

			public boolean acceptResult(ITextResult result) {

				results.add(result);
				return true;
			}

			public List<ITextResult> getResults(){
				return results;
			}

		};

		Collector collector = new Collector();

		try {

			textQueryService.execute( query, collector );

		} catch(IllegalArgumentException e) {

            throw new InvalidQuerySyntax(e.getLocalizedMessage());
		} catch (JfsException e) {
			logger.error("Error executing plaing text query", e);
			return null;
		}
		List<ITextResult> results = collector.getResults();
		List<SearchResult> searchResults = new ArrayList<SearchResult>();

		for (ITextResult result: results) {

			try {

				SearchResult searchResult = new SearchResult();
				// A hit whose JPI cannot be mapped back to a URL is dropped without failing the
				// search.
				searchResult.url	= jpiMap.jpiToUrl(result.getSubjectUri());
				searchResult.score	= Float.toString(result.getScore());
				searchResults.add ( searchResult );

			} catch (Exception e) {
				// do not use the result
				continue;
			}
		}

		return searchResults;
	}

    /**
     * Reads page, size and token from the URL's query string. Page and size are set only when they
     * parse to 0 or more, but the iterator ID is always set, to null when no token is present.
     * Example: "?page=2&size=50" sets page 2 and size 50.
     */
    public static void addQueryParamsFromUrl(String url, QueryParams params) {
        Map<String, String[]> requestMap = RequestUtils.getQueryParameterMapFromUrl(url);
        int page = getIntParam(requestMap, "page");
        if (page >= 0) {
            params.setPage(page);
        }
        int size = getIntParam(requestMap, "size");
        if (size >= 0) {
            params.setSize(size);
        }
        String token = getStringParam(requestMap, "token");
        params.setIteratorId(token);
    }

    /**
     * Returns the first value of the parameter, or null when it is missing or has no values.
     */
    private static String getParam(Map<?, ?> paramMap, String paramName) {
        String[] param = (String[])paramMap.get(paramName);
        String p = null;
        if ((param != null) && (param.length > 0)) {
            p = param[0];
        }
        return p;
    }

    /**
     * Returns -1 for a missing or non-numeric value, which callers treat as unset.
     */
    private static int getIntParam(Map<?, ?> paramMap, String paramName) {
        String s = getParam(paramMap, paramName);
        if (s != null) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                // fall through
            }
        }
        return -1;
    }

    private static String getStringParam(Map<?, ?> paramMap, String paramName) {
        return getParam(paramMap, paramName);
    }

    /**
     * Produces one PREFIX line for the Dublin Core terms namespace, in the form "PREFIX name:
     * <url>" followed by a newline.
     */
    public static String getDcTermsNamespace() {
        StringBuffer buf = new StringBuffer();
        buf.append("PREFIX ");
        buf.append(XmlNamespaces.DcTerms.getPrefix());
        buf.append(": <");
        buf.append(XmlNamespaces.DcTerms.getURL());
        buf.append(">\n");
        return buf.toString();
    }

}
