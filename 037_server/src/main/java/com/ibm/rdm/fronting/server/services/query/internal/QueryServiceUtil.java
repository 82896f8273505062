/*
 * Turns a compact property-based query syntax into SPARQL, sends it to the JFS query, history or
 * search endpoints, and parses the responses. generateQuery parses the input into a QueryHelper
 * Query tree and rewrites its terms. It then lets QueryHelper print SPARQL and applies an ordered
 * chain of text rewrites: case-insensitive starts-with, regex filters, OPTIONAL, link UNIONs,
 * resource UNIONs, nested blocks, GRAPH and DISTINCT. performQuery wraps generation and the HTTP
 * call. The query, querySparql and describe methods parse the replies and can follow next-page
 * links. Per-call maps such as returnedProps and namespaceMapping carry state between these steps.
 */
package com.ibm.rdm.fronting.server.services.query.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeQueryResultsMapParser;
import com.ibm.rdm.fronting.server.common.query.DescribeQueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.QueryService;
import com.ibm.rdm.fronting.server.services.query.internal.TextSearchResultsSaxHandler.SearchResult;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;
import com.ibm.team.jfs.app.query.QueryHelper;
import com.ibm.team.jfs.app.query.ast.Eq;
import com.ibm.team.jfs.app.query.ast.In;
import com.ibm.team.jfs.app.query.ast.Node;
import com.ibm.team.jfs.app.query.ast.Query;
import com.ibm.team.jfs.app.query.ast.Term;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

/**
 * Every member is static except two inner classes; an instance of this class is created only as
 * the enclosing object needed to construct the non-static QueryResponse and ProcessResult.
 */
public class QueryServiceUtil 
{
    private static Log logger = LogFactory.getLog(QueryServiceUtil.class);

    /**
     * A property-list entry starting with this prefix is stripped of it and its triple is later
     * moved into an OPTIONAL block by updateForOptional; the trailing space is part of the match.
     */
    private static final String SPARQL_OPTIONAL_KEYWORD = "OPTIONAL ";

	/**
	 * updateForNestedQueries searches for this prefix inside a quoted literal, unquotes the
	 * literal into a variable and adds that variable to the SELECT list.
	 */
	private static final String NESTED_PROP_VAR = "?rm_nested_prop_";
	
	/**
	 * Page size sent to the backend when auto-paging; performTextSearch also uses it as the size
	 * of the first search page.
	 */
	public static final int MAX_JFS_PAGE_SIZE = 512;
	/**
	 * Equals 1024: the limit a parsed query gets when it has none, and the result count at which
	 * text-search paging stops.
	 */
	public static final int MAX_JFS_QUERY_RESULTS_DEFAULT = MAX_JFS_PAGE_SIZE * 2;
	
	/**
	 * Forms "&<size name>=", used both to test whether a URL already carries a page size and to
	 * append one.
	 */
	private static final String SIZE_PARAM = "&"+QueryServiceInternal.SIZE_PARAM+"=";
	
	/**
	 * In doQuerySparql the presence of this key in the parameter map switches to the history URL;
	 * performQuery appends it with the extracted baseline.
	 */
	public final static String JFS_BASELINE_PARAM = "baseline";

    /**
     * Key under which an extracted baseline URL is stored in returnedProps; terms are also matched
     * by endsWith on it, so a prefixed name such as jazz:inBaseline counts too.
     */
    public final static String IN_BASELINE = "inBaseline";
	public final static String LINK = "link";

    
	/***************************************************************************
	 * The following methods handle manipulating the SPARQL query string directly
	 **************************************************************************/
	
	/**
	 * Construct a SPARQL query with a select, where, and optional conditional predicates
	 * @param prefixNamespace
	 * @param selectVariables
	 * @param predicates
	 * @return
	 */
	public static String constructSparqlString(String[] prefixNamespace, String[] selectVariables, String[] predicates) 
    {
        // Example: prefixes {"jazz: <n>"}, variables {"?r"}, predicates {"?r jazz:etag ?e ."} give
        // "PREFIX jazz: <n>\nSELECT ?r\nWHERE {\n    ?r jazz:etag ?e .\n}"; null or empty
        // predicates are left out, and each array must be non-null for the for-each loops.
        StringBuilder queryBuilder = new StringBuilder();
        
        for (String namespace : prefixNamespace) {
            queryBuilder.append("PREFIX ").append(namespace).append("\n");
        }

        queryBuilder.append("SELECT");
        for (String selectVar : selectVariables) 
        {
            queryBuilder.append(" ").append(selectVar);
        }
        queryBuilder.append("\n");
        
        queryBuilder.append("WHERE {\n");
        
        for (String pred : predicates) 
        {
        	if (pred != null && pred.length() > 0) {
        		queryBuilder.append("    ").append(pred).append("\n");
        	}
        }
        
        queryBuilder.append("}");
        
        return queryBuilder.toString();
    }
    
	/**
	 * Construct a SPARQL query with a select, where, and optional conditional predicates
	 * @param prefixNamespace
	 * @param selectVariables
	 * @param predicates
	 * @return
	 */
	public static String constructDistinctSparqlString(String[] prefixNamespace, String[] selectVariables, String[] predicates) 
    {
		// Same output as the four-argument form with encloseInGraph false, so the predicates sit
		// directly inside WHERE.
		return constructDistinctSparqlString(prefixNamespace, selectVariables, predicates, false);
    }
	
	/**
	 * Construct a SPARQL query with a select, where, and optional conditional predicates
	 * @param prefixNamespace
	 * @param selectVariables
	 * @param predicates
	 * @return
	 */
	public static String constructDistinctSparqlString(String[] prefixNamespace, String[] selectVariables, String[] predicates, boolean encloseInGraph) 
    {
        StringBuilder queryBuilder = new StringBuilder();
        
        for (String namespace : prefixNamespace) {
            queryBuilder.append("PREFIX ").append(namespace).append("\n");
        }

        queryBuilder.append("SELECT DISTINCT");
        for (String selectVar : selectVariables) 
        {
            queryBuilder.append(" ").append(selectVar);
        }
        queryBuilder.append("\n");
        
        queryBuilder.append("WHERE {\n");
        
        // With encloseInGraph the predicates go inside "GRAPH ?g {", and the extra "}" closes that
        // group before the WHERE brace.
        if (encloseInGraph) {
			queryBuilder.append("GRAPH ?g {\n");
		}
        
        for (String pred : predicates) 
        {
        	queryBuilder.append("    ").append(pred).append("\n");
        }
        
        if (encloseInGraph) {
			queryBuilder.append("}");
		}
        queryBuilder.append("}");
        
        return queryBuilder.toString();
    }
	
	/**
	 * Works in three stages: text pre-processing of queryString and propertyList; walking the
	 * parsed Query to rename terms and collect values for later rewrites; and string rewriting of
	 * the SPARQL QueryHelper prints. replacedProperties receives RRS_weight and returnedProps
	 * receives an inBaseline URL, both for the caller. namespaceMapping, created when null,
	 * gathers the prefixes QueryHelper must declare. Nested calls from generateSubNodeQueries pass
	 * a null context.
	 */
	private static String generateQuery(String queryString, String propertyList, final String namespaceList, 
				final Map<String, String> replacedProperties, HashMap<String,String> returnedProps, 
				Map<String,String> namespaceMapping, boolean setUnboundedLimit, IInternalHttpServiceExecutionContext context) 
				throws IOException, InvalidQuerySyntax
	{
		// Flags set while scanning the property list and the query terms; each one selects a
		// rewrite step run after SPARQL generation.
		boolean resourceQuery = false;
		boolean noQueryOnlyProperties = false;
		boolean linkPropertyRequested = false;
		boolean linkPropertyInQuery = false;
		boolean userLimitSpecified = false;
		boolean encloseInGraph = false;
		boolean addDistinctSelect = false;
		boolean singleResourceOptimize = false;
		
		List<String> linkUrls = new ArrayList<String>();
		if (namespaceMapping == null) {
			namespaceMapping = new HashMap<String,String>();
		}
		List<String> dateValues = new ArrayList<String>(0);
		List<String> optionalProps = new ArrayList<String>(0);
		Map<String,String> regExpProperties = new HashMap<String,String>();
		String contentTypePropertyName = null;
		List<String> resourceUris = null;
		
		int regExpCount = 1;
		
		String encodedQuery = null;

		// Any "/limit" marks the limit as user-given, and "-1" is turned into 0, so
		// limitQueryResults keeps an explicit unbounded limit instead of replacing it with the
		// 1024 default.
		if (queryString != null && queryString.contains("/limit")) {
			userLimitSpecified = true;
			queryString = queryString.replace("/limit=-1", "/limit=0");
		}
		
		// Each outermost bracketed sub-query is swapped for a quoted key, e.g. prop [title = "a"]
		// becomes prop = "RRC_NODE_1", so QueryHelper sees a plain literal; updateForNestedQueries
		// later swaps the literal for the generated sub-query.
		Map<String,String> nestedResourceMap = getNestedNodeQueryMap(queryString);
		for (String nestedKey : nestedResourceMap.keySet()) {
			queryString = queryString.replace(nestedResourceMap.get(nestedKey), "= \"" + nestedKey + "\"");
		}
		
		// QueryHelper.parseInputQuery takes the URL-encoded form. With only a property list, a
		// placeholder etag term gives QueryHelper a query to build on; its triple is deleted again
		// once the SPARQL exists.
		if (queryString != null && queryString.length() > 0) { 
		    encodedQuery = URLEncoder.encode(queryString, "UTF-8");
		} else if (propertyList !=null && propertyList.length() > 0) {
			queryString = "etag = \"RRS_EMPTY_QUERY_WORKAROUND\"";
			
			encodedQuery = URLEncoder.encode(queryString, "UTF-8");
			
			noQueryOnlyProperties = true;
		}
		String encodedProps = null;
		// Entries are split on commas and trimmed. RRS_weight, link, RRS_graph,
		// RRS_single_resource_opt and RRS_DISTINCT only set flags and are not passed on; other
		// entries are rejoined. Example: "OPTIONAL dc:title, RRS_DISTINCT" records dc:title as
		// optional, sets addDistinctSelect and passes "dc:title" on.
		if (propertyList !=null && propertyList.length() > 0) { 
			StringBuffer updatedPropertList = new StringBuffer();
			String[] split = propertyList.split(",");
			for (int i=0; i<split.length; i++) {
				String prop = split[i];
				prop = prop.trim();
				if (prop.startsWith(SPARQL_OPTIONAL_KEYWORD)) {
					prop = prop.substring(SPARQL_OPTIONAL_KEYWORD.length());
					optionalProps.add(prop);
				} else if (prop.equals(LINK)) {
					linkPropertyRequested = true;
					addLinkNamespaces(namespaceMapping);
				}
				// Only the key matters; postProcessResults checks for it to decide whether to
				// inject score bindings into the results.
				if( prop.equals( "RRS_weight" )) {
					replacedProperties.put(prop, null);
				} else if (prop.equals( LINK )) {
					// the link property is expanded later by updateForLink
				} else if (prop.equals("RRS_graph")) {
					encloseInGraph = true;
				} else if (prop.equals("RRS_single_resource_opt")) {
					singleResourceOptimize = true;
				} else if (prop.equals("RRS_DISTINCT")) {
					addDistinctSelect = true;
				} else {
				    if (updatedPropertList.length() > 0) {
				        updatedPropertList.append(",");
		            }
					updatedPropertList.append(prop);
				}
			}
			String updatedPropertiesStr = updatedPropertList.toString();
			// If every entry was a control token, encodedProps stays null and no property list is
			// parsed, unless a resource query later forces etag.
			if( updatedPropertiesStr.length() > 0) {
			    encodedProps = URLEncoder.encode(updatedPropertList.toString(), "UTF-8");
			}
		}

		QueryHelper qh = new QueryHelper();
		
		Query query = null;
		if (encodedQuery != null) {
			query = qh.parseInputQuery(encodedQuery);
			
			// The limit is fixed before the terms are rewritten; see limitQueryResults for the
			// three cases.
			limitQueryResults(query, setUnboundedLimit, userLimitSpecified);
			
			Node linkTerm = null;
			int baseLineIndexToRemove = -1;
			for (int i=0;i<query.size(); i++) {
				Node current = query.get(i);
				if (current instanceof Term) {
					String propertyName = ((Term)current).getPropertyName();
					if (propertyName != null && propertyName.length() > 0) {
						// A resource term becomes jazz:resource. An Eq is first turned into a
						// one-value In, and the In is then replaced by an Eq on the placeholder
						// ?resourceUrisIn while its values are kept in resourceUris. Example:
						// resource = <u> ends as jazz:resource = ?resourceUrisIn with resourceUris
						// [<u>], which updateResourceInQuery expands.
						if ( propertyName.equals("resource")) {
							propertyName =  "jazz:resource";
							((Term)current).setPropertyName(propertyName);
							resourceQuery = true;
							if (current instanceof Eq) {
								In inNode = new In(propertyName);
								inNode.addValue( ((Term) current).getValue());
								query.remove(i);
								query.add(i, inNode);
								current = inNode;
							} 
							
							if (current instanceof In) {
								resourceUris = ((In)current).getValues();
								//add something here to create an eq term, to be replaced later when the query test is done.
								Eq eqNode = new Eq(propertyName, "?resourceUrisIn");
								query.remove(i);
								query.add(i, eqNode);
								current = eqNode;
							} 
						} else if ( propertyName.equals(LINK)) {
							linkPropertyInQuery = true;
							addLinkNamespaces(namespaceMapping);
							if (current instanceof In) {
								List<String> values = ((In)current).getValues();
								if (!values.isEmpty()) {
									for (String url : values) {
										if (url.startsWith("<") && url.endsWith(">")) {
											url = url.substring(1, url.length()-1);
											linkUrls.add(url);
										}
									}
									//add something here to create an eq term, to be replaced later when the query test is done.
									Eq eqNode = new Eq(propertyName, values.get(0));
									query.remove(i);
									query.add(i, eqNode);
									current = eqNode;
									linkTerm = current;
								}
							} else if (current instanceof Eq) {
								String url = ((Term)current).getValue();
								if (url.startsWith("<") && url.endsWith(">")) {
									url = url.substring(1, url.length()-1);
									linkUrls.add(url);
								}
								linkTerm = current;
							}
						} else if (propertyName.equals("lastModified") || propertyName.equals("created") ) {
							String queryVal = ((Term)current).getValue();
								
							if( queryVal != null && queryVal.length() > 0 ) {
								addToNamespace(namespaceMapping, "xsd:");
								dateValues.add(queryVal);
							}
						} else if( propertyName.endsWith(IN_BASELINE) ) {
							
							String baseLine = ((Term)current).getValue();
							int indexOf = baseLine.indexOf("<");
							if( indexOf != -1 ) {
								baseLine = baseLine.substring( indexOf+1 ); 
							}
							
							indexOf = baseLine.indexOf(">");
							if( indexOf != -1 ) {
								baseLine = baseLine.substring( 0, indexOf );
							}
							
							returnedProps.put(IN_BASELINE, baseLine);
							
							baseLineIndexToRemove = i;
						}

						// Every term, including those rewritten above, is mapped through
						// propertyMap to its index property when one exists, and the prefix of the
						// final name is registered.
						QueryServiceInternal.QueryProperty queryProperty = QueryServiceInternal.propertyMap.get(propertyName);
						if (queryProperty != null && queryProperty.indexProperty != null ) {
							((Term)current).setPropertyName(queryProperty.indexProperty);
							addToNamespace(namespaceMapping, queryProperty.indexProperty);
						} else {
							addToNamespace(namespaceMapping, propertyName);
						}
						List<String> values = ((Term)current).getValues();
						for (String value : values) {
							//TODO:Support regular expressions with other brackets instead of forward slashes.
							if( value != null && value.startsWith("\"/") && ( value.endsWith("/\"") || value.endsWith("/i\""))) {
								addToNamespace(namespaceMapping, "fn:");
								regExpProperties.put( ((Term)current).getPropertyName(), value );
								regExpCount++;
							}
						}
						
					}
				}
			}
			if( baseLineIndexToRemove > -1 ) {
				query.remove( baseLineIndexToRemove );
			}
			
			// Heuristics for two-term queries: rdf:type Baseline together with
			// jazz:resourceContext enables the GRAPH enclosure, and an isPartOf pointing at the
			// reviews service with a single resource URI enables the single-resource rewrite. The
			// scan stops at the first Eq whose property is none of these, keeping flags already
			// set.
			if (query.size() == 2) {
				boolean baseLine = false;
				boolean resourceContext = false;
				boolean isPartOfReviews = false;
				for (int i = 0; i < query.size(); i++) {
					Node node = query.get(i);
					if (node instanceof Eq) {
						String propertyName = ((Term) node).getPropertyName();
						if (propertyName.equals("rdf:type")) {
							String value = ((Term) node).getValue();
							if (value != null && value.equals("<" + QueryServiceInternal.namespaceMap.get("jazz") + "Baseline>")) {
								baseLine = true;
							}
						} else if (propertyName.equals("jazz:resourceContext")) {
							resourceContext = true;
						} else if (propertyName.contains("isPartOf")) {
							if (node instanceof Eq) {
								String value = ((Term) node).getValue();
								if (value != null && value.contains(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Reviews.getName())) {
									isPartOfReviews = true;
								}
							}
						} else {
							//not what we are expecting
							break;
						}
					}
				}
				if (baseLine && resourceContext) {
					encloseInGraph = true;
				}
				if (isPartOfReviews && resourceUris != null && resourceUris.size()==1) {
					singleResourceOptimize = true;
				}
			}
			// A query that is only a single resource URI inside a baseline also gets the
			// single-resource rewrite.
			if (query.size() ==1 && resourceUris!=null && resourceUris.size()==1) {
				if (resourceUris.get(0).contains("/baselines/")) {
					singleResourceOptimize = true;
				}
			}
			
			
			// Moving the link term last makes its triple the last one generated, which
			// updateLastInstanceLink locates with lastIndexOf.
			if (linkTerm != null) {
				query.remove(linkTerm);
				query.add(linkTerm);
			}
			
			processQuerySort(namespaceMapping, query);
		}
		List<String> queryProperties = null;
		// A resource query needs an etag property because updateResourceInQuery builds its UNION
		// blocks around the "?resource jazz:etag ?etag ." triple.
		if (resourceQuery && encodedProps == null) {
			encodedProps = URLEncoder.encode("etag", "UTF-8");
		}
		if (encodedProps != null) {
			queryProperties = qh.parsePropertyList(encodedProps);
			// Each property name is replaced in place with its index property, so positions in the
			// list are preserved.
			for (int i=0; i<queryProperties.size(); i++) {
				String prop = queryProperties.get(i);
				if (prop != null && prop.length() > 0) {
					QueryServiceInternal.QueryProperty queryProperty = QueryServiceInternal.propertyMap.get(prop);
					if (queryProperty != null && queryProperty.indexProperty != null ) {
						queryProperties.remove(i);
						queryProperties.add(i, queryProperty.indexProperty);
						addToNamespace(namespaceMapping, queryProperty.indexProperty);
					} else {
						addToNamespace(namespaceMapping, prop);
					}
				} 
			}
		}
		if (queryProperties == null) {
			queryProperties = new ArrayList<String>(0);
		}
		Map<String, String> namespaces;
		// Caller-supplied namespaces are added last, so they override mapped prefixes with the
		// same name.
		if (namespaceList !=null && namespaceList.length() > 0) {
			namespaces = qh.parseNamespaceList(namespaceList);
			namespaceMapping.putAll(namespaces);
		}
		
		// Sub-queries are generated before the main SPARQL is printed because the recursive calls
		// add their prefixes to the shared namespaceMapping, which then appear in the main PREFIX
		// list.
		HashMap<String,String> nestedSparqlMap = generateSubNodeQueries(propertyList, namespaceList, replacedProperties, returnedProps, namespaceMapping, setUnboundedLimit, nestedResourceMap);
		
		String queryStr = null;
		try {
			// Any generation failure becomes InvalidQuerySyntax; the message includes the parsed
			// query when the caller gave query text, otherwise a fixed message is used.
			queryStr = qh.generateSparqlQuery(query, namespaceMapping, queryProperties);
		} catch (Exception e) {
		    String errorMsg = null;
		    if( queryString != null && queryString.length() != 0 )
		        errorMsg = NLS.bind(ServerMessages.QueryServiceUtil_67, query.toString() + ";  " + e.getLocalizedMessage());
		    else 
		        errorMsg = ServerMessages.QueryServiceUtil_66;
			throw new InvalidQuerySyntax(errorMsg);
		}
		// The rewrites below match text exactly as QueryHelper printed it, so their order matters:
		// regex and optional rewrites must see "?resource" before updateResourceInQuery may
		// replace it, and the GRAPH and DISTINCT steps run last on the finished query.
		queryStr = updateStartsWithForCaseInsensitivity(queryStr);
		queryStr = updateRegExp(queryStr, regExpProperties);
		
		if (noQueryOnlyProperties) {
			queryStr = queryStr.replace("?resource jazz:etag \"RRS_EMPTY_QUERY_WORKAROUND\" .", "");
		} 
		
		if (!optionalProps.isEmpty()) {
			queryStr = updateForOptional(optionalProps, queryStr);
		}
		if (linkPropertyInQuery || linkPropertyRequested) {
			
			queryStr = updateForLink(linkPropertyRequested, contentTypePropertyName, queryStr, linkUrls);
			
		}
		
		
		if (!dateValues.isEmpty()) {
			// Skipped when the query already has typed dates; otherwise every occurrence of each
			// stored date literal gets the ^^xsd:dateTime suffix.
			if (queryStr.indexOf("^^xsd:dateTime") == -1) {
				for (String date : dateValues) {
					queryStr = queryStr.replace(date, date+"^^xsd:dateTime");
				}
			}
		}
		if (resourceQuery) {
			queryStr = updateResourceInQuery(queryStr, resourceUris, context, singleResourceOptimize, queryString);
		}
		
		queryStr = updateForNestedQueries(nestedSparqlMap, queryStr);
		
		if (encloseInGraph) {
			queryStr = encloseQueryInGraphClause(queryStr);
		}
		
		if (addDistinctSelect) {
			queryStr = addDistinctToSelect(queryStr);
		}
		
		return queryStr;
	}
	
	/**
	 * Wraps everything between "WHERE {" and the last "}" in a GRAPH group, e.g. "SELECT ?r WHERE
	 * { A }" becomes "SELECT ?r WHERE {\n GRAPH ?g { A  }\n}". It does nothing when a GRAPH ?g is
	 * already present or either marker is missing, so calling it twice is harmless.
	 */
	private static String encloseQueryInGraphClause(String queryStr) {
		if( queryStr.contains("GRAPH ?g")) return queryStr;
		
		int WHEREIndex = queryStr.indexOf("WHERE {");
		int endIndex = queryStr.lastIndexOf("}");
		if( WHEREIndex != -1 && endIndex != -1) {
			queryStr = queryStr.substring(0, WHEREIndex + "WHERE {".length())  
				+ "\n GRAPH ?g {" +  
				queryStr.substring(WHEREIndex + "WHERE {".length(), endIndex)
				+ " }\n" +
				queryStr.substring(endIndex);
		}
		
		return queryStr;
	}

	/**
	 * Only the first "SELECT " is changed, so SELECTs inside nested text are untouched;
	 * already-distinct queries are returned as is.
	 */
	private static String addDistinctToSelect(String queryStr) {
		
		if( queryStr.contains("SELECT DISTINCT")) return queryStr;
		
		queryStr = queryStr.replaceFirst("SELECT ", "SELECT DISTINCT ");
		
		return queryStr;
	}

	private static String updateRegExp(String queryStr, Map<String, String> regExpProperties) {
		if (regExpProperties != null) {
			for (String property : regExpProperties.keySet()) {
				String regExp = regExpProperties.get(property);
				String searchString = "?resource "+property+" "+regExp;
				
				int indexOf = queryStr.indexOf(searchString);
				int endIndex = indexOf + searchString.length();
				if (indexOf != -1) {
					String varName = property.substring(property.indexOf(':')+1);
					String replacement = "?resource "+property+" ?"+varName+" .\n";
					boolean hasFlags = false;
					if (regExp.endsWith("/i\"")) {
						hasFlags = true;
					}
					regExp = trimRegExp(regExp);
					if (hasFlags) {
						replacement += "    FILTER ( fn:matches(?"+ varName + " ," + regExp+ ", \"i\" )  )";
					} else {
						replacement += "    FILTER ( fn:matches(?"+ varName + ", " + regExp+ " )  )";
					}
					queryStr = queryStr.substring(0, indexOf) + replacement + queryStr.substring(endIndex);
				}
			}
			return queryStr;
		}
		return queryStr;
	}

	private static String trimRegExp(String regExp) {
		int index = regExp.indexOf('/');
		if (index != -1) {
			regExp = "\"" + regExp.substring(index+1);
		}
		index = regExp.lastIndexOf('/');
		if (index != -1) {
			regExp = regExp.substring(0, index) +"\"";
		}
		return regExp;
	}

	/**
	 * Each placeholder triple object "RRC_NODE_n" is replaced by the variable ?RRC_NODE_n followed
	 * by the sub-query body, which uses the same variable as its subject. The loop then unquotes
	 * any quoted ?rm_nested_prop_ literal and adds it to the SELECT list. It searches again after
	 * each change, and since replace removes every copy of that name, the loop ends.
	 */
	private static String updateForNestedQueries(HashMap<String, String> nestedSparqlMap,
				String queryStr) {
		for (String nestedKey : nestedSparqlMap.keySet()) {
			String nestedQuery = nestedSparqlMap.get(nestedKey);
			queryStr = queryStr.replace("\""+nestedKey+"\" .", "?"+nestedKey+" . \n"+ nestedQuery);
		}
		if (!nestedSparqlMap.keySet().isEmpty()) {
			int indexOf = queryStr.indexOf("\""+NESTED_PROP_VAR);
			while (indexOf != -1) {
				int endIndex = queryStr.indexOf("\"", indexOf+1);
				if (endIndex != -1) {
					String varName = queryStr.substring(indexOf+1, endIndex);
					queryStr = queryStr.replace("\""+varName+"\"", varName);
					
					String SELECT_STR = "SELECT ";
					int selectIndex = queryStr.indexOf(SELECT_STR);
					queryStr = queryStr.substring(0, selectIndex + SELECT_STR.length()) + varName+ " " + queryStr.substring(selectIndex + SELECT_STR.length());
					
					indexOf = queryStr.indexOf("\""+NESTED_PROP_VAR);
				} else {
					indexOf = -1;
				}
			}
			return queryStr;
		}
		return queryStr;
	}

	/**
	 * For each bracketed sub-query the brackets are dropped and the body is generated recursively
	 * without a property list or context. Key "RRC_NODE_1" splits at its last '_' into variable
	 * RRC_NODE and suffix 1, so ?resource becomes ?RRC_NODE. Every variable after whitespace or
	 * '(' is then suffixed, giving ?RRC_NODE_1 and ?title_1, which keeps separate sub-queries from
	 * sharing variables. Only the WHERE body is kept.
	 */
	private static HashMap<String, String> generateSubNodeQueries(String propertyList, final String namespaceList, 
			final Map<String, String> replacedProperties, HashMap<String, String> returnedProps,  
			Map<String, String> namespaceMapping, boolean setUnboundedLimit, Map<String,String> nestedResourceMap) throws IOException 
	{
		HashMap<String, String> nestedSparqlMap = new HashMap<String,String>();
		
		for (String nestedKey : nestedResourceMap.keySet()) {
			String nested = nestedResourceMap.get(nestedKey);
			int index = nestedKey.lastIndexOf('_');
			String uniqueVarSuffix = null;
			String variableName = nestedKey;
			if (index != -1) {
				uniqueVarSuffix = nestedKey.substring(index+1);
				variableName = nestedKey.substring(0,index);
			}
			nested = nested.substring(1, nested.length()-1);
			String subPropertyList = null;
			String nestedQuery = generateQuery(nested, subPropertyList, namespaceList, replacedProperties, 
						returnedProps, namespaceMapping, setUnboundedLimit, null);
			nestedQuery = nestedQuery.replace("?resource", "?"+variableName);
			if (uniqueVarSuffix != null) {
				//match to ?<identifier> and (?<identifier> keeping the preceding whitespace or parenthesis
				Pattern p = Pattern.compile("\\s+\\?\\w+");
				Pattern p2 = Pattern.compile("\\(+\\?\\w+");
				Matcher matcher = p.matcher(nestedQuery);
				nestedQuery = matcher.replaceAll("$0_"+uniqueVarSuffix);
				matcher = p2.matcher(nestedQuery);
				nestedQuery = matcher.replaceAll("$0_"+uniqueVarSuffix);
				
			}
			nestedQuery = getWhereClauseContents(nestedQuery);
			nestedSparqlMap.put(nestedKey, nestedQuery);
		}
		return nestedSparqlMap;
	}

	/**
	 * Scans characters, toggling a quote state on each unescaped double quote. Outside quotes it
	 * counts bracket depth, so only outermost [...] groups are captured, under keys RRC_NODE_1,
	 * RRC_NODE_2 in order of appearance. A '[' whose previous word is "in", as in resource in
	 * [<a>,<b>], opens a value list and is skipped up to its ']'. Example: a = "[x]" and b [c =
	 * "y"] yields only {RRC_NODE_1: [c = "y"]}.
	 */
	private static Map<String,String> getNestedNodeQueryMap(String queryString) {
		Map<String,String> nestedResourceMap = new HashMap<String,String>();
		
		boolean insideQuotes = false;
		int insideNestedCount = 0;
		boolean insideInExpression = false;
		int beginIndex = 0;
		int variableCount = 1;
		if (queryString != null) {
			for (int i=0; i<queryString.length(); i++) {
				//look for [] not in quotes
				if (queryString.charAt(i) == '"') {
					if (i>0) {
						if (queryString.charAt(i-1) != '\\') {
							insideQuotes = !insideQuotes;
						}
					}
				} else if (!insideQuotes) {
					if (queryString.charAt(i) == '[') {
						int j = i;
						if (j>0) {
							j=j-1;
						}
						while (j>0 && Character.isWhitespace(queryString.charAt(j))) {
							j--;
						}
						if (j>1 && Character.isWhitespace(queryString.charAt(j-2)) && queryString.charAt(j-1)=='i' && queryString.charAt(j)=='n') {
							insideInExpression = true;
						}
						if (!insideInExpression) {
							if (insideNestedCount == 0) {
								beginIndex = i;
							}
							insideNestedCount++;
						}
					} else if (insideNestedCount>0 && !insideInExpression){
						if (queryString.charAt(i) == ']') {
							insideNestedCount--;
							if (insideNestedCount == 0) {
								nestedResourceMap.put("RRC_NODE_"+variableCount, queryString.substring(beginIndex, i+1));
								variableCount++;
							}
						}
					} else if (insideInExpression) {
						if (queryString.charAt(i) == ']') {
							insideInExpression = false;
						}
					}
				}
			}
			return nestedResourceMap;
		}
		return nestedResourceMap;
	}
	/**
	 * Returns the text between the first '{' and the last '}', e.g. "SELECT ?x WHERE { A }" gives
	 * " A "; text with no braces comes back unchanged.
	 */
	private static String getWhereClauseContents(String nestedQuery) {
		int WHEREIndex = nestedQuery.indexOf("{");
		if( WHEREIndex != -1) {
			int indexOf = nestedQuery.lastIndexOf("}");
			if (indexOf != -1) {
				nestedQuery = nestedQuery.substring(WHEREIndex+1, indexOf);
			}
		}
		return nestedQuery;
	}

	/**
	 * Makes each starts-with test case-insensitive by lower-casing both sides. Trace:
	 * fn:starts-with( ?t, "AbC" ) first becomes fn:starts-with(fn:lower-case( ?t), "AbC" ), then
	 * the literal up to its closing quote and " )" is lower-cased, giving
	 * fn:starts-with(fn:lower-case( ?t),"abc" ). The next search starts at the old comma position,
	 * which is past the call just rewritten.
	 */
	private static String updateStartsWithForCaseInsensitivity(String queryStr) {
		int index = queryStr.indexOf("fn:starts-with(");
		while (index != -1) {
			int endIndex = queryStr.indexOf(",", index);
			if (endIndex != -1) {
				queryStr = queryStr.substring(0, index + "fn:starts-with(".length()) + "fn:lower-case(" +
						 queryStr.substring(index + "fn:starts-with(".length(), endIndex) +")" +
						 queryStr.substring(endIndex); //the property
				
				int nextIndex = queryStr.indexOf("\" )", endIndex);
				int startIndex = queryStr.indexOf(",", index);
				queryStr = queryStr.substring(0, startIndex+", ".length()-1) +
						 queryStr.substring(startIndex + ", ".length(), nextIndex).toLowerCase() + "\"" +
						 " )" +
						 queryStr.substring(nextIndex+"\" )".length()); //the value
				index = queryStr.indexOf("fn:starts-with(", endIndex);
				
			} else {
				index = -1;
			}
		}
		return queryStr;
	}

	/**
	 * Three cases: an unbounded request, or a user-given limit of 0 (including "-1"), gives 0; a
	 * limit of 0 without a user limit gets 1024; any other user limit such as 50 is kept.
	 */
	private static void limitQueryResults( final Query query, boolean setUnboundedLimit, boolean userLimitSpecified) {
		if( setUnboundedLimit || (userLimitSpecified && query.getLimit() == 0)) {
			query.setLimit(0);
		} else if( query.getLimit() == 0) {
			query.setLimit(MAX_JFS_QUERY_RESULTS_DEFAULT);
		}
	}

	/**
	 * Registers every prefix used in the UNION block of updateForLink. The first seven are
	 * resolved through namespaceMap and added only if known there; the rest are put directly with
	 * fixed values.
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
	 * Expands the ?resourceUrisIn placeholder in one of three ways, chosen by the number of URIs,
	 * whether they are baseline URIs and singleResourceOptimize. A null URI list leaves the query
	 * unchanged.
	 */
	private static String updateResourceInQuery(String queryStr, List<String> resourceUris, IInternalHttpServiceExecutionContext context, boolean singleResourceOptimize, String originalQueryString) {
		
		String replaceString ="";
		
		
		if (resourceUris !=null) {
			// Single-resource rewrite, applied only to the text from the first '{' so the SELECT
			// list still names ?resource. Every "?resource " becomes the URI, and the placeholder
			// triple becomes "<u> jazz:resourceLocation ?resource .", so ?resource is bound to
			// that revision location.
			if (resourceUris.size() == 1 && singleResourceOptimize) {
				int whereIndex = queryStr.indexOf('{');
				String whereClause = queryStr.substring(whereIndex);
				String regex = "\\?resource\\s";
				String resourceUri = resourceUris.get(0) + " ";
				whereClause = whereClause.replaceAll(regex, resourceUri);
				regex = "jazz:resource \\?resourceUrisIn";
				String resource = "jazz:resourceLocation ?resource";
				whereClause = whereClause.replaceAll(regex, resource);
				queryStr = queryStr.substring(0, whereIndex) + whereClause;
			} else if (resourceUris.size() == 1 && resourceUris.get(0).contains("/baselines/") && !singleResourceOptimize
					&& queryStr.contains("resource") && queryStr.contains("title") && queryStr.contains("description")
					&& queryStr.contains("issued") && queryStr.contains("resourceContextId")) {
				// For a baseline URI with a query matching this fixed set of words, the request is
				// logged at error level with its user and headers, and then the same
				// single-resource rewrite is applied. queryStr is assigned only in the last
				// statement, so any failure keeps the query as it was.
				try {
					String user = context.getService(IProjectAreaService.class).getCurrentUser(context);
					logger.error("Slow baseline query executed by user: " + user + "; original query = "
							+ originalQueryString + "; optimizing query.");
					Header[] headers = context.getRequest().getAllHeaders();
					StringBuffer buffer = new StringBuffer();
					for (int i=0; i< headers.length; i++) {
						Header header = headers[i];
						buffer.append(header.getName());
						buffer.append(':');
						// credentials are not written to the log
						if ("Authorization".equalsIgnoreCase(header.getName()) || "Cookie".equalsIgnoreCase(header.getName())) {
							buffer.append("****");
						} else {
							buffer.append(header.getValue());
						}
						buffer.append(".  ");
					}
					logger.error("Request headers: " +buffer.toString());
					int whereIndex = queryStr.indexOf('{');
					String whereClause = queryStr.substring(whereIndex);
					String regex = "\\?resource\\s";
					String resourceUri = resourceUris.get(0) + " ";
					whereClause = whereClause.replaceAll(regex, resourceUri);
					regex = "jazz:resource \\?resourceUrisIn";
					String resource = "jazz:resourceLocation ?resource";
					whereClause = whereClause.replaceAll(regex, resource);
					queryStr = queryStr.substring(0, whereIndex) + whereClause;
				} catch (Throwable t) {
					//any error, we should be able to handle in standard query
				}
			} else {
				// General case: each URI becomes a block binding ?resource to any resource with
				// the same etag, and the blocks are joined with UNION. Example: <a>,<b> gives "{
				// <a> jazz:etag ?etag . ?resource jazz:etag ?etag . } UNION { <b> ... }". The
				// plain etag triple is removed first and the placeholder triple is replaced by the
				// blocks.
				for (int i=0; i<resourceUris.size(); i++) {
					String resourceUri = resourceUris.get(i);
					if (i>0) {
						replaceString += "\n UNION\n";
					}
					replaceString +=
						" {\n"+
						"  "+resourceUri+" jazz:etag  ?etag .\n"+
						"  ?resource jazz:etag ?etag . \n }";
				}
				
				String replaceEtag = "\\?resource jazz:etag \\?etag .";
				queryStr = queryStr.replaceAll(replaceEtag, "");
				String stringToReplace = "\\?resource jazz:resource \\?resourceUrisIn .";
				queryStr = queryStr.replaceAll(stringToReplace, replaceString);
				
				
				
			}
		}
		return queryStr;
	}

	/**
	 * For each optional property it finds the line holding "prop ?", cuts its triple (text up to
	 * the first '.' on that line) and deletes the line. It reinserts the triple as "    OPTIONAL {
	 * triple} .\n" before the line of the last FILTER, or before the last '}' when there is none,
	 * so filters stay after the optional patterns. Properties without a surrounding newline on
	 * both sides are left alone.
	 */
	private static String updateForOptional(List<String> optionalProps, String queryStr) {
		for (String optionalProp : optionalProps) {
			int indexOf = queryStr.indexOf(optionalProp+" ?");
			if (indexOf != -1) {
				int begin = queryStr.lastIndexOf('\n', indexOf-1);
				int end = queryStr.indexOf('\n', indexOf);
				if (begin != -1 && end != -1) {
					int dotEnd = queryStr.indexOf('.', indexOf);
					if (dotEnd == -1 || dotEnd >=end) {
						dotEnd = end;
					}
					//add 1 to begin to skip newline character
					String replace = queryStr.substring(begin+1, dotEnd);
					//replace main query to not include optional statement
					queryStr = queryStr.substring(0, begin+1) + queryStr.substring(end+1);
					//add in optional to before filter or end
					int endIndex = queryStr.lastIndexOf("FILTER");
					if (endIndex !=-1) {
						endIndex = queryStr.lastIndexOf('\n', endIndex) +1;
					} else {
						endIndex = queryStr.lastIndexOf("}");
					}
					if (endIndex !=-1) {
						queryStr = queryStr.substring(0, endIndex)+"    OPTIONAL { "+ replace + "} .\n"+
							queryStr.substring(endIndex);
					}
				}
			}
		}
		return queryStr;
	}

	private static String updateAllInstances(String queryStr, String stringToFind, String stringToReplace) {
		int index = queryStr.indexOf(stringToFind);
		while (index != -1) {
			int endLineIndex = queryStr.indexOf( '\n', index);
			index = queryStr.lastIndexOf('\n', index);
			if (index != -1) {
				int endIndex = queryStr.indexOf("UNION", index);
				if (endIndex != -1) {
					//find FILTER before UNION, or before } before union
					int subEndIndex = queryStr.lastIndexOf("FILTER", endIndex);
					if (subEndIndex!= -1 && subEndIndex > index) {
						endIndex = queryStr.lastIndexOf('\n', subEndIndex)+1;
					} else {
						endIndex = queryStr.lastIndexOf("}", endIndex);
					}
				} else {
					endIndex = queryStr.lastIndexOf("FILTER");
					if (endIndex !=-1 && endIndex>index) {
						endIndex = queryStr.lastIndexOf('\n', endIndex)+1;
					} else {
						endIndex = queryStr.lastIndexOf("}");
						//Check for union and add statement inside of
						if (queryStr.contains("UNION") && endIndex != -1 ) {
							int subEndIndex = queryStr.lastIndexOf("}", endIndex-1);
							if (subEndIndex > index) {
								endIndex = subEndIndex;
							}
						}
					}
				}
				if (endIndex != -1) {
					queryStr = queryStr.substring(0, index) + queryStr.substring(endLineIndex, endIndex)+
						stringToReplace + queryStr.substring(endIndex);
				}
			}
			index = queryStr.indexOf(stringToFind);
		}
		return queryStr;
	}
	private static String updateLastInstance(String queryStr, String stringToFind, String stringToReplace) {
		if (queryStr.contains("UNION")) {
			int index = queryStr.lastIndexOf(stringToFind);
			if (index != -1) {
				int endLineIndex = queryStr.indexOf( '\n', index);
				index = queryStr.lastIndexOf('\n', index);
				if (index != -1) {
						int endIndex = queryStr.lastIndexOf("FILTER");
						if (endIndex !=-1 && endIndex>index) {
							endIndex = queryStr.lastIndexOf('\n', endIndex)+1;
						} else {
							endIndex = queryStr.lastIndexOf("}");
							//Check for union and add statement inside of
							if (queryStr.contains("UNION") && endIndex != -1 ) {
								int subEndIndex = queryStr.lastIndexOf("}", endIndex-1);
								if (subEndIndex > index) {
									endIndex = subEndIndex;
								}
							}
						}	
					if (endIndex != -1) {
						queryStr = queryStr.substring(0, index) + queryStr.substring(endLineIndex, endIndex)+
							stringToReplace + queryStr.substring(endIndex);
					}				
				}
				index = queryStr.indexOf(stringToFind);
			}
		}
		return queryStr;
	}
	
	/**
	 * Deletes the last line containing stringToFind: the result joins the text before that line's
	 * preceding newline with the text from its own newline on. When stringToReplace is not empty
	 * it is inserted before the line holding the next '}'; updateForLink passes an empty string.
	 */
	private static String updateLastInstanceLink(String queryStr, String stringToFind, String stringToReplace) {
		int index = queryStr.lastIndexOf(stringToFind);
		if (index != -1) {
			int endLineIndex = queryStr.indexOf( '\n', index);
			index = queryStr.lastIndexOf('\n', index);
			if (index != -1) {
					int endIndex = queryStr.indexOf("}", index);
					if (endIndex !=-1 && endIndex>index) {
						endIndex = queryStr.lastIndexOf('\n', endIndex)+1;
					} else {
						endIndex = queryStr.lastIndexOf("}");
						//Check for union and add statement inside of
						if (queryStr.contains("UNION") && endIndex != -1 ) {
							int subEndIndex = queryStr.lastIndexOf("}", endIndex-1);
							if (subEndIndex > index) {
								endIndex = subEndIndex;
							}
						}
					}	
				if (endIndex != -1) {
					queryStr = queryStr.substring(0, index) + queryStr.substring(endLineIndex, endIndex)+
						stringToReplace + queryStr.substring(endIndex);
				}				
			}
			index = queryStr.indexOf(stringToFind);

		}
		return queryStr;
	}
		
	
	/**
	 * Runs only when the query named at least one link target, and uses the first one. It drops
	 * the "?resource base:link <url> ." triple QueryHelper generated and puts a GRAPH ?g block of
	 * UNION alternatives right after "WHERE {". The alternatives match resources that reference
	 * the target directly through one of the listed properties, through an rrm:hasLink node, or
	 * through a reference starting with "url#".
	 */
	private static String updateForLink(boolean linkPropertyRequested, String contentTypePropertyName, String queryStr, List<String> linkURLs) {
		if (!linkURLs.isEmpty()) {
			String stringToFind = "?resource base:link <"+linkURLs.get(0)+"> .";
			String lastStringToReplace = "\n GRAPH ?g { \n"+
				"    { ?resource base:href <"+linkURLs.get(0)+"> .  \n" +
				"    } UNION { ?resource html:href <"+linkURLs.get(0)+"> .\n" +
				"    } UNION { ?resource bpmn20:location <"+linkURLs.get(0)+"> .\n" +
				"    } UNION { ?resource sketch:master <"+linkURLs.get(0)+"> .\n" +
				"    } UNION { ?resource part:ref <"+linkURLs.get(0)+"> .\n" +
				"    } UNION { ?resource flow:path <"+linkURLs.get(0)+"> .\n" +
				"    } UNION { ?resource story:master <"+linkURLs.get(0)+"> .\n" +
				"    } UNION { ?resource rtxt:src <"+linkURLs.get(0)+"> .\n" +
				"    } UNION { ?resource html:src <"+linkURLs.get(0)+"> .\n" +
				"    } UNION { ?resource ui:src <"+linkURLs.get(0)+"> .\n" +
				"    } UNION { ?resource rrmCollection:artifact <"+linkURLs.get(0)+"> .\n" +
				"    } UNION { ?resource ucd:href <"+linkURLs.get(0)+"> .\n" +
				"    } UNION {  \n" +
				"      ?resource rrm:hasLink ?linkNode . \n" +
				"      ?linkNode rrm:linkTarget <"+linkURLs.get(0)+"> .\n" +
				"    } UNION { \n" +
				"      ?resource part:ref ?link . \n" +
				"      FILTER ( fn:starts-with( xsd:string( ?link ), \""+linkURLs.get(0)+"#\" ) ) \n" +
				"    } UNION { \n" +
				"      ?resource rtxt:src ?link . \n" +
				"      FILTER ( fn:starts-with( xsd:string( ?link ), \""+linkURLs.get(0)+"#\" ) ) \n" +
				"    } UNION { \n" +
				"      ?resource sketch:master ?link . \n" +
				"      FILTER ( fn:starts-with( xsd:string( ?link ), \""+linkURLs.get(0)+"#\" ) ) \n" +
				"    } UNION { \n" +
				"      ?resource story:master ?link . \n" +
				"      FILTER ( fn:starts-with( xsd:string( ?link ), \""+linkURLs.get(0)+"#\" ) ) \n" +
				"  } . \n" +
				" }";
			queryStr = updateLastInstanceLink(queryStr, stringToFind, "");

			int WHEREIndex = queryStr.indexOf("WHERE {");
			if( WHEREIndex != -1) {
				queryStr = queryStr.substring(0, WHEREIndex + "WHERE {".length())  
					+ lastStringToReplace +  
					queryStr.substring(WHEREIndex + "WHERE {".length());
			}
		}
		
		return queryStr;
	}

	/**
	 * Inserts predicateVariable directly after the last occurrence of originalVariable
	 * that precedes the WHERE clause.
	 * @param queryStr
	 * @param originalVariable - Variable name to look for
	 * @param predicateVariable - Predicate Variable to add to the original.
	 */
	private static String addPredicateToVariables(String queryStr, String originalVariable,
			String predicateVariable) {
		String varValue = "?"+originalVariable;
		String predValue = "?"+predicateVariable;
		int WHEREIndex = queryStr.indexOf("WHERE");
		if (WHEREIndex != -1) {
			int indexOf = queryStr.lastIndexOf(varValue, WHEREIndex);
			if (indexOf != -1) {
				queryStr = queryStr.substring(0, indexOf+varValue.length())+" "+ predValue +
					queryStr.substring(indexOf+varValue.length());
			}
		}
		return queryStr;
	}
	
	private static String getStartsWith(String variable, String startsWithValue) {
		return "fn:starts-with( ?"+variable +", "+startsWithValue+" )";
	}
	
	/**
	 * The sort property goes through the same index-property mapping as the query terms, so
	 * sorting uses the same names.
	 */
	private static void processQuerySort(Map<String, String> namespaceMapping, final Query query) {
		String sortProperty = query.getSortProperty();
		if (sortProperty != null && sortProperty.length()>0) {
			QueryServiceInternal.QueryProperty queryProperty = QueryServiceInternal.propertyMap.get(sortProperty);
			if (queryProperty != null && queryProperty.indexProperty != null ) {
				query.setSortProperty(queryProperty.indexProperty);
				addToNamespace(namespaceMapping, queryProperty.indexProperty);
			} else {
				addToNamespace(namespaceMapping, sortProperty);
			}
		}
	}
	
	/**
	 * Reads the whole body into a string so it can be edited, then re-encodes it as UTF-8 and
	 * reports the new byte length, because the edits change the content length. Holding the body
	 * in memory also keeps the returned stream readable after the HTTP response is finalized.
	 */
	private static ProcessResult postProcessResults( final Map<String, String> replacedProperties, 
	        InputStream input, final List<SearchResult> textSearchResults ) throws IOException, UnsupportedEncodingException {
		
		boolean addWeightProperty = false;
		
		// ProcessResult is a non-static inner class, so it needs an enclosing QueryServiceUtil
		// instance.
		ProcessResult pr = (new QueryServiceUtil()).new ProcessResult();
		if (replacedProperties != null && !replacedProperties.isEmpty()) {
			Set<String> replacedKeys = replacedProperties.keySet();
			for (String key : replacedKeys) {
				if (key != null && key.equals("RRS_weight") ) {
					addWeightProperty = true;
				} 
			}
		}
		
		boolean updatePage = true;
		if( updatePage || ( addWeightProperty && textSearchResults!=null && !textSearchResults.isEmpty() ) ) {
		    String convertInputStreamToString = StreamUtil.inputStreamToString(input);
			
			// When RRS_weight was requested, each search hit's resource binding is followed by a
			// RRS_weight literal holding that hit's score.
			if( addWeightProperty && textSearchResults != null ) {
				for (int i = 0; i < textSearchResults.size(); i++) {
					String url = textSearchResults.get(i).url;
					String replace = "<binding name=\"resource\"><uri>"+url+"</uri></binding>";
					String addition = "<binding name=\"RRS_weight\"><literal>"+textSearchResults.get(i).score+"</literal></binding>";
					convertInputStreamToString  = convertInputStreamToString.replaceAll(replace,
							replace+"\n"+addition);
				}
				
			}
			convertInputStreamToString  = updateJFSPageUrlsWithRRS(convertInputStreamToString);
			
			final byte[] bytes = convertInputStreamToString.getBytes("UTF-8");
			input = new ByteArrayInputStream(bytes);
			pr.newContentLength = bytes.length;
	    }
		
		
		pr.results = input;
		
		return pr;
	}
	
	/**
	 * For the first, next, prev and last links, replaces the href text before its '?' with the
	 * Query service name and keeps the query string. Example: href="X/query?page=2" becomes
	 * href="<service name>?page=2". Only the first link of each rel is changed, and autoPage and
	 * autoPageTextSearch undo this before fetching.
	 */
	private static String updateJFSPageUrlsWithRRS(String convertInputStreamToString) {
		String pageString = "<link rel=\"first\" href=\"";
		int index = convertInputStreamToString.indexOf(pageString);
		if( index != -1) {
			int endIndex = convertInputStreamToString.indexOf("?", index + pageString.length() );
			if( endIndex != -1 ) {
				convertInputStreamToString = convertInputStreamToString.substring(0,index + pageString.length() ) +
					RRCConstants.Service.Query.getName()
					+convertInputStreamToString.substring(endIndex);
			}
		}
		pageString = "<link rel=\"next\" href=\"";
		index = convertInputStreamToString.indexOf(pageString);
		if( index != -1) {
			int endIndex = convertInputStreamToString.indexOf("?", index + pageString.length() );
			if( endIndex != -1 ) {
				convertInputStreamToString = convertInputStreamToString.substring(0,index + pageString.length() ) +
					RRCConstants.Service.Query.getName()
					+convertInputStreamToString.substring(endIndex);
			}
		}
		pageString = "<link rel=\"prev\" href=\"";
		index = convertInputStreamToString.indexOf(pageString);
		if( index != -1) {
			int endIndex = convertInputStreamToString.indexOf("?", index + pageString.length() );
			if( endIndex != -1 ) {
				convertInputStreamToString = convertInputStreamToString.substring(0,index + pageString.length() ) +
					RRCConstants.Service.Query.getName()
					+convertInputStreamToString.substring(endIndex);
			}
		}
		pageString = "<link rel=\"last\" href=\"";
		index = convertInputStreamToString.indexOf(pageString);
		if( index != -1) {
			int endIndex = convertInputStreamToString.indexOf("?", index + pageString.length() );
			if( endIndex != -1 ) {
				convertInputStreamToString = convertInputStreamToString.substring(0,index + pageString.length() ) +
					RRCConstants.Service.Query.getName()
					+convertInputStreamToString.substring(endIndex);
			}
		}
		return convertInputStreamToString;
	}

	/****************************************************************************
	 * These methods handle the request and response with regards to executing the
	 * SPARQL query against the JFS backend.
	 ***************************************************************************/
  	
	public static QueryResults query(String query, String[] properties, String[] namespaceList, 
            IInternalHttpServiceExecutionContext context, boolean autoPage) throws InvalidQuerySyntax, IOException
    {
		// Same as the full form with no extra parameters.
		return QueryServiceUtil.query(query, properties, namespaceList, context, null, autoPage);
	
	}
   	/**
   	 * Properties and namespaces are joined with commas and the query is generated with an
   	 * unbounded limit. With autoPage, size=512 is put into the parameter map, which is the
   	 * caller's map when one is given, and later pages are appended to the first. The result is
   	 * never null: failures give an empty QueryResults.
   	 */
   	public static QueryResults query(String query, String[] properties, String[] namespaceList, 
            IInternalHttpServiceExecutionContext context, Map<String, String[]> paramMap, boolean autoPage) throws InvalidQuerySyntax, IOException
    {
    	QueryResults queryResults = null;
    	String propertiesStr = "";
    	if (properties != null) {
    		for (String prop : properties) {
    			if (propertiesStr.length()>0) {
    				propertiesStr +=",";
    			}
    			propertiesStr += prop;
    		}
    	}
    	String namespaceStr = "";
    	if (namespaceList != null) {
    		for (String namespace : namespaceList) {
    			if (namespaceStr.length()>0) {
    				namespaceStr +=",";
    			}
    			namespaceStr += namespace;
    		}
    	}
    	
        try {
        	if (paramMap == null) {
        		paramMap = new HashMap<String,String[]>();
        	}
        	
        	if (autoPage) {
    			paramMap.put("size",new String[] {String.valueOf(MAX_JFS_PAGE_SIZE)});
    		}
	    	QueryResponse queryResponse = performQuery(query, null, propertiesStr, namespaceStr, null, context, paramMap, true);
		    	
			if (queryResponse.statusCode != HttpStatus.SC_OK && 
						queryResponse.statusCode != HttpStatus.SC_PARTIAL_CONTENT ) 
			{
				// On 401 the WWW-Authenticate challenge is copied into the client response, at
				// most once, so the client can authenticate; the method then ends with an empty
				// result.
				if (queryResponse.statusCode == HttpStatus.SC_UNAUTHORIZED) {
					Header[] responseHeaders = queryResponse.responseHeaders;
					if (responseHeaders != null) {
						for (Header header : responseHeaders) {
							if ("WWW-Authenticate".equals(header.getName())) {
								context.getResponse().setStatusCode(HttpStatus.SC_UNAUTHORIZED);
								if (context.getResponse().getFirstHeader("WWW-Authenticate") == null) {
									context.getResponse().addHeader(header);
								}
								break;
							}
						}
					}
				} else {
					QueryService.logger.error( NLS.bind( ServerMessages.QueryServiceUtil_Null_Query_Results, query ) );
					queryResults = new QueryResults();
					if (queryResponse.response != null) {
						queryResults.setReason(queryResponse.response.getStatusLine().getReasonPhrase());
					}
				}
			} else {
			    // Status 206 marks the result as partial.
			    QueryResultsParser qp = new QueryResultsParser(queryResponse.results);
			    queryResults = qp.getQueryResults();
				if (queryResults != null){
					queryResults.setPartialResult(queryResponse.statusCode == HttpStatus.SC_PARTIAL_CONTENT);
				}
			}
			
			if (autoPage) {
    			autoPage(context, queryResults);
    		}
			
        } catch (InvalidQuerySyntax iqse) {
        	throw iqse;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
        	throw ioe;
        }
                
        if (queryResults == null){
                QueryService.logger.error( NLS.bind( ServerMessages.QueryServiceUtil_Null_Query_Results, query ) );
                queryResults = new QueryResults();
        }
        
        return queryResults;
    }

	//Callback that receives the raw response of a SPARQL query
	public static interface QueryResultsHandler	{
		/**
		 * Called with the raw response before doQuerySparql finalizes it, so the body must be
		 * consumed inside this call.
		 */
		void handleResults( HttpResponse queryResponse ) throws IOException;
		/**
		 * Receives any exception from URL building, execution or handleResults; doQuerySparql does
		 * not rethrow it.
		 */
		void handleException( final Exception e );
	}
	
	/**
	 * Stores the parsed first page, plus later pages when auto-paging, in queryResults, which
	 * querySparql reads after doQuerySparql returns. The field stays null on other statuses or
	 * when an exception occurs.
	 */
	private static final class QueryResponseResultsHandler implements QueryResultsHandler {
		
		private boolean autoPage = false;
		private IInternalHttpServiceExecutionContext context = null;
		
    	public QueryResponseResultsHandler( final IInternalHttpServiceExecutionContext context, final boolean autoPage )
    	{
			this.context = context;
			this.autoPage = autoPage;
		}
    	
    	QueryResults queryResults = null;
    	public void handleResults( final HttpResponse queryResponse ) throws IOException
    	{
    		if(  queryResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ||
					queryResponse.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT)
    		{
				QueryResultsParser qp = new QueryResultsParser(queryResponse.getEntity().getContent());
				queryResults = qp.getQueryResults();
                queryResults.setPartialResult(queryResponse.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT);
                // The X-Last-Modified-XSD header, when present, is kept as the result's last
                // indexed timestamp.
                Header lastModifiedHeader = queryResponse.getFirstHeader("X-Last-Modified-XSD");
                if( lastModifiedHeader != null ) 
                {
                    queryResults.setLastIndexedResourceTimeStamp( lastModifiedHeader.getValue() );
                }
    		}
    		
    		// Paging errors are printed and dropped, so the pages already read are still returned.
    		if (autoPage) {
    			try{
        			QueryServiceUtil.autoPage(context, queryResults);
        		}catch (Exception e){
        			e.printStackTrace();
        		}
    		}
		}
    	
    	/**
    	 * Only logs; the caller then sees the null queryResults and substitutes an empty result.
    	 */
    	public void handleException( final Exception e )
    	{
    		QueryService.logger.error("", e);
    	}
    }
	
	/**
	 * Standard syntax with no extra parameters.
	 */
	public static QueryResults querySparql(String query, IInternalHttpServiceExecutionContext context, boolean autoPage) throws InvalidQuerySyntax, IOException {
		return querySparql(query, context, null, autoPage, false);
	}
	
	/**
	 * Adds "&syntax=ARQ" to the URL so the backend accepts ARQ syntax.
	 */
	public static QueryResults querySparqlWithArq(String query, IInternalHttpServiceExecutionContext context, boolean autoPage) throws InvalidQuerySyntax, IOException {
		return querySparql(query, context, null, autoPage, true);
	}
	
	public static QueryResults querySparql(String query, IInternalHttpServiceExecutionContext context, Map<String, String[]> paramMap, boolean autoPage) throws InvalidQuerySyntax, IOException {
		return querySparql(query, context, paramMap, autoPage, false);
	}
	
	/**
	 * Errors are absorbed by the handler, so callers get an empty QueryResults instead of an
	 * exception for failed requests.
	 */
	public static QueryResults querySparql(String query, IInternalHttpServiceExecutionContext context, Map<String, String[]> paramMap, boolean autoPage, boolean isArq) throws InvalidQuerySyntax, IOException {
		QueryResponseResultsHandler resultsHandler = new QueryResponseResultsHandler( context, autoPage );
		doQuerySparql( query, context, paramMap, autoPage, isArq, resultsHandler );
		if (resultsHandler.queryResults == null){
				QueryService.logger.debug( NLS.bind( ServerMessages.QueryServiceUtil_Null_Query_Results, query ) );
				resultsHandler.queryResults = new QueryResults();
		}
		return resultsHandler.queryResults;
	}	
	
	/**
	 * Starts from the query URL, or the history URL when a baseline parameter is present. Other
	 * parameters are appended as "&key=value" using only their first value, skipping reserved
	 * names. A size is then added if missing: 512 when auto-paging, otherwise the context page
	 * size when positive. Example: {"context":["p"]} with no paging and page size 0 appends only
	 * "&context=p".
	 */
	public static void doQuerySparql(String query, IInternalHttpServiceExecutionContext context, Map<String, String[]> paramMap, boolean autoPage, boolean isArq, QueryResultsHandler resultsHandler) throws InvalidQuerySyntax, IOException {
		IHttpClientWrapperService client = context.getService(IHttpClientWrapperService.class);
        try {
            String queryURL = context.getService(IConfig.class).getJFSQueryUrl();
		    if (paramMap != null && paramMap.get(JFS_BASELINE_PARAM) != null ) {
		    	queryURL = context.getService(IConfig.class).getJFSHistoryUrl();
		    }
		    if (paramMap != null) {
		    	Set<?> keySet = paramMap.keySet();
		    	for (Object object : keySet) {
		  		  String key = (String)object;
		  		  if (   !key.equals("query") &&  !key.equals("search") && !key.equals("properties") &&
		  				 !key.equals("namespaces") &&  !key.equals("describe") &&  !key.equals("resource") &&
		  				 !key.equals("request_token_secret") &&  !key.equals("oauth_token")) {
		  			  
		  			  String[] val = paramMap.get(key);   
		  			  if (val != null && val.length > 0 && val[0].length() > 0) {
		  				  queryURL += "&"+key+"="+val[0];  
		  			  }
		  		  }
		    	}
		    }
		    
		    // The contains test on "&size=" prevents a second size when the parameter map already
		    // supplied one, as query() does when auto-paging.
		    if( autoPage && !queryURL.contains(SIZE_PARAM)) {
		    	queryURL += SIZE_PARAM+MAX_JFS_PAGE_SIZE;
	    	} else if ( !autoPage && !queryURL.contains(SIZE_PARAM) && context.getPageSize() > 0 ) {
	    		queryURL += SIZE_PARAM + context.getPageSize();
	    	} 
		    
		    if (isArq) {
		    	queryURL += "&syntax=ARQ";
		    }
		    
    		try {
    			if (query.indexOf("FILTER") > 0) {
    				logger.warn("CRRRS4111W  Executing the sparql query that has FILTER, which might result in linear search:" + query);
    				logger.warn(" context.getRequest().getRequestLine().getUri() is:" + context
					        .getRequest().getRequestLine().getUri());
    			}
    		} catch(Exception e) {}

		    // Timing covers only the backend call; 10000 ms or more logs the SPARQL and request
		    // URI as a warning.
		    long beginExec = Calendar.getInstance().getTimeInMillis();
	        HttpResponse queryResponse = client.query(queryURL, query, context.getRequest());
	        long endExec = Calendar.getInstance().getTimeInMillis();
        	try {
        		if (endExec - beginExec >= 10000) {
        			logger.warn("CRRRS4111W  Query took more than 10 seconds and the sparql is:" + query);
        			logger.warn(" Request info:" + context
					        .getRequest().getRequestLine().getUri());
        			logger.warn(" In QueryResults querySparql(...) method, could have come from multi-fetch");
        		}
    		} catch(Exception e) {}
	        
	        // The response is finalized in finally whether or not the handler throws.
	        try{
	        	resultsHandler.handleResults( queryResponse );
	        } 
	        finally{
	        	 if( queryResponse != null ) {
	 		        client.finalizeResponse(queryResponse);
	        	 }
	        	 
	        }
	        
        } catch (Exception e) {
        	resultsHandler.handleException( e );
        }
    }
	
	/**
	 * Fetches each next page and appends its results to the first page's list, updating the stored
	 * next-page URL. A link already rewritten to the Query service name is mapped back to the JFS
	 * base query URL; otherwise everything before the '?' is replaced with that base. The loop
	 * ends on a non-200/206 status, a page without results, or no next link; the partial flag
	 * follows the last page.
	 */
	private static void autoPage(IInternalHttpServiceExecutionContext context, QueryResults queryResults) throws IOException
	{
		if (queryResults != null){
			String nextPageUrl = queryResults.getNextPageUrl();
			while (nextPageUrl != null) {
			    
			    if( nextPageUrl.startsWith(RRCConstants.Service.Query.getName()) ) {
			        nextPageUrl = nextPageUrl.replace( RRCConstants.Service.Query.getName(), Config.getInstance().getJFSBaseQueryUrl() );
			    } else {
	                int index = nextPageUrl.indexOf("?");
	                if( index != -1 ) {
	                    nextPageUrl = Config.getInstance().getJFSBaseQueryUrl()+nextPageUrl.substring(index);
	                }
			    }
			    
				QueryResponse pageResponse = page( context, nextPageUrl );
				nextPageUrl = null;
				if (pageResponse.statusCode == HttpStatus.SC_OK ||
						pageResponse.statusCode == HttpStatus.SC_PARTIAL_CONTENT ) {
				    
				    queryResults.setPartialResult(pageResponse.statusCode == HttpStatus.SC_PARTIAL_CONTENT);
				    
				    QueryResultsParser qp = new QueryResultsParser(pageResponse.results);
				    QueryResults pageResults = qp.getQueryResults();
				    if (pageResults != null){
				    	List<Result> results = pageResults.getResults();
				    	if (results != null){
				    		queryResults.getResults().addAll(results);
				    		nextPageUrl = pageResults.getNextPageUrl();
				    		queryResults.setNextPageUrl(nextPageUrl);
				    	}
				    }
				} 
			}
		}
	}

	
	/**************************************************************************
	 * This section handles DESCRIBE queries
	 * 
	 *************************************************************************/
	
	/**
	 * Retrieve the describe results for the specified resource.
	 *  
	 * @param resourceURI
	 * @param context
	 * @return
	 * @throws InvalidQuerySyntax
	 * @throws IOException
	 */
	public static Map<String, String> describe(final String resourceURI, final IInternalHttpServiceExecutionContext context) throws InvalidQuerySyntax, IOException
	{
		// Sends a DESCRIBE for one resource and maps the reply with DescribeQueryResultsMapParser.
		// Any status other than 200 is logged and null is returned; an IllegalStateException also
		// yields null.
		Map<String, String> describeResults = null;
		
        try {
        	QueryResponse queryResponse = performQuery( null, null, null, null, resourceURI, context, null, false);
			if (queryResponse.statusCode == HttpStatus.SC_OK) {
			    DescribeQueryResultsMapParser qp = new DescribeQueryResultsMapParser(resourceURI, queryResponse.results);
			    describeResults = qp.getResults();
			} else {
				// TODO Handle other responses
				logger.error("Unexpected response from DESCRIBE", new UnexpectedResponseException(context.getResponse()));
			}
        } catch (InvalidQuerySyntax iqse) {
        	throw iqse;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
        	throw ioe;
        }
        
        return describeResults;
	}
	/**
	 * Retrieve the describe results for the specified resource for corresponding baseline.
	 * 
	 * @param resourceURI
	 *            - resource URI
	 * @param baselineUrl
	 *            - baseline URL
	 * @param context
	 *            - context of service call
	 * 
	 * @return the first {@link DescribeResult}, or null if there is none
	 * 
	 * @throws InvalidQuerySyntax
	 * @throws IOException
	 */
	public static DescribeResult describe(final String resourceURI, final String baselineUrl,
			final IInternalHttpServiceExecutionContext context) throws InvalidQuerySyntax, IOException
	{
		// The baseline is passed as query text "inBaseline=<url>", which getBaselineFromQuery
		// extracts into returnedProps so performQuery targets the history URL. Returns the first
		// parsed result, or null when there is none or the status is not 200.
		DescribeResult describeResult = null;

		try {
			String baseline = null;
			if (baselineUrl != null) {
				baseline = "inBaseline=<" + baselineUrl + ">";
			}
			QueryResponse queryResponse = performQuery(baseline, null, null, null, resourceURI, context, null, false);
			if (queryResponse.statusCode == HttpStatus.SC_OK) {
				DescribeQueryResultsParser qp = new DescribeQueryResultsParser(queryResponse.results);
				List<DescribeResult> describeResults = qp.getDescribeResults();
				if (describeResults != null && !describeResults.isEmpty()) {
					describeResult = describeResults.get(0);
				}
			} else {
				// TODO Handle other responses
				logger.error("Unexpected response from DESCRIBE", new UnexpectedResponseException(context.getResponse()));
			}
		} catch (InvalidQuerySyntax iqse) {
			throw iqse;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException ioe) {
			throw ioe;
		}

		return describeResult;
	}
	
	public static Map<String, DescribeResult> describe(final List<String> resourceURIs, final IInternalHttpServiceExecutionContext context) throws InvalidQuerySyntax, IOException
	{
		// Same as the baseline form with no baseline.
		return describe(resourceURIs, null, context);
	}

	public static Map<String, DescribeResult> describe(final List<String> resourceURIs, final String baselineUrl,
			final IInternalHttpServiceExecutionContext context) throws InvalidQuerySyntax, IOException
	{
		// Passes returnNodes true, so resources reached through nodes are included.
		return describe(resourceURIs, baselineUrl, context, true);
	}

	/**
	 * Follows each RRS30 hasAttrVal entry of describeResult into the map, picks the first value
	 * node whose hasAttrDef equals attributeName and returns its rdf:value. Example: R hasAttrVal
	 * n1, n1 hasAttrDef D; asking for D returns n1's rdf:value. Returns null if no node matches or
	 * the matching node has no rdf:value.
	 */
	public static String getAttributeValueFromDescribe(Map<String, DescribeResult> describe, DescribeResult describeResult, String attributeName) {
		//check every attribute value of the resource
		DescribeEntry[] describeEntriesNS = describeResult.getDescribeEntriesNS(RRMRequirements.hasAttrVal.getLocalName()
				, XmlNamespaces.RRS30.getURL());
		String value = null;
    	for (DescribeEntry reqDescEntry : describeEntriesNS) {
    		//find the attribute value instance whose definition is attributeName
    		String attrValName = reqDescEntry.getValue();
    		DescribeResult describeResultForAttrVal = describe.get(attrValName);
    		if (describeResultForAttrVal != null) {
    			DescribeEntry hasAttrDefVal = describeResultForAttrVal.getFirstDescribeEntryNS(
    					RRMRequirements.hasAttrDef.getLocalName(), XmlNamespaces.RRS30.getURL());
    			if (hasAttrDefVal != null && hasAttrDefVal.getValue().equals(attributeName)) {
    				//use its rdf:value
					DescribeEntry titleEntry = describeResultForAttrVal.getFirstDescribeEntryNS(
							"value", XmlNamespaces.Rdf.getURL());
					if (titleEntry != null) {
	    				value = titleEntry.getValue();
	    				break;
					}
				}
    		}
    	}
		return value;
	}
	
	/**
	 * Same lookup as getAttributeValueFromDescribe, run for every non-node resource in the map;
	 * the first match in the map's iteration order is returned, otherwise null.
	 */
	public static String getAttributeValueFromDescribeList(Map<String, DescribeResult> describeList, String attributeName) {
		//check the attribute values of every non-node resource
		for (String key : describeList.keySet()) {
			DescribeResult describeResult = describeList.get(key);
			if (!describeResult.isNode()) {
				DescribeEntry[] describeEntriesNS = describeResult.getDescribeEntriesNS(RRMRequirements.hasAttrVal.getLocalName()
						, XmlNamespaces.RRS30.getURL());
				String value = null;
		    	for (DescribeEntry reqDescEntry : describeEntriesNS) {
		    		//find the attribute value instance whose definition is attributeName
		    		String attrValName = reqDescEntry.getValue();
		    		DescribeResult describeResultForAttrVal = describeList.get(attrValName);
		    		if (describeResultForAttrVal != null) {
		    			DescribeEntry hasAttrDefVal = describeResultForAttrVal.getFirstDescribeEntryNS(
		    					RRMRequirements.hasAttrDef.getLocalName(), XmlNamespaces.RRS30.getURL());
		    			if (hasAttrDefVal != null && hasAttrDefVal.getValue().equals(attributeName)) {
		    				//use its rdf:value
							DescribeEntry titleEntry = describeResultForAttrVal.getFirstDescribeEntryNS(
									"value", XmlNamespaces.Rdf.getURL());
							if (titleEntry != null) {
			    				value = titleEntry.getValue();
			    				return value;
							}
						}
		    		}
		    	}
			}
		}
		return null;
	}
	
	/**
	 * Sends a multi-resource DESCRIBE, optionally inside a baseline and with the project passed as
	 * the "context" parameter. Only a 200 reply is parsed; any other status returns null without
	 * logging.
	 */
	public static Map<String, DescribeResult> describe(final List<String> resourceURIs, final String baselineUrl,
			final IInternalHttpServiceExecutionContext context, final String projectUrl) throws InvalidQuerySyntax, IOException
	{
		Map<String, DescribeResult> describeResults = null;
		
        try {
        	
	        StringBuffer resourceStr = new StringBuffer();
	        for (int i=0;i<resourceURIs.size();i++) {
	        	if(i>0) {
	        		resourceStr.append(",");
	        	}
	        	resourceStr.append(resourceURIs.get(i));
	        }
	        
	        String baseline = null;
	        if (baselineUrl != null) {
	        	baseline = "inBaseline=<"+baselineUrl+">";
	        }
	        HashMap<String, String[]> paramMap = null;
	        if (projectUrl != null) {
	        	paramMap = new HashMap<String, String[]>();
	        	paramMap.put("context", new String[] {projectUrl});
	        }
			QueryResponse queryResponse = performQuery( baseline, null, null, null, resourceStr.toString(), context, paramMap, false);
			if (queryResponse.statusCode == HttpStatus.SC_OK) {
			    DescribeQueryResultsParser qp = new DescribeQueryResultsParser(queryResponse.results);
			    describeResults = qp.getDescribeResultMap();
			}
			
        } catch (InvalidQuerySyntax iqse) {
        	iqse.printStackTrace();
        	throw iqse;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        	throw ioe;
        }
        
        return describeResults;
	}
	
	
	/**
	 * Retrieve the describe results for the specified resource and optional baseline, if returnNodes is true
	 * then return all of the resources connected through nodes directly or indirectly through specified resource.
	 * @param resourceURIs
	 * @param context

	 * @return
	 * @throws InvalidQuerySyntax
	 * @throws IOException
	 */
	public static Map<String, DescribeResult> describe(final List<String> resourceURIs, final String baselineUrl, final IInternalHttpServiceExecutionContext context, boolean returnNodes) throws InvalidQuerySyntax, IOException
	{
		// URIs are joined with commas as performQuery's describe argument; the parser's
		// returnNodes flag decides whether node resources appear in the map. Non-200 replies are
		// logged and null is returned.
		Map<String, DescribeResult> describeResults = null;
		
        try {
	        StringBuffer resourceStr = new StringBuffer();
	        for (int i=0;i<resourceURIs.size();i++) {
	        	if(i>0) {
	        		resourceStr.append(",");
	        	}
	        	resourceStr.append(resourceURIs.get(i));
	        }
	        
	        String baseline = null;
	        if (baselineUrl != null) {
	        	baseline = "inBaseline=<"+baselineUrl+">";
	        }
			QueryResponse queryResponse = performQuery( baseline, null, null, null, resourceStr.toString(), context, null, false);
			if (queryResponse.statusCode == HttpStatus.SC_OK) {
				DescribeQueryResultsParser qp = new DescribeQueryResultsParser(queryResponse.results, returnNodes);
			    describeResults = qp.getDescribeResultMap();
			} else {
				// TODO  Handle other responses
				logger.error("Unexpected response from DESCRIBE", new UnexpectedResponseException(context.getResponse()));
			}
        } catch (InvalidQuerySyntax iqse) {
        	throw iqse;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
        	throw ioe;
        }
        
        return describeResults;
	}
	
	/***************************************************************************
	 * This section handles API calls
	 **************************************************************************/
	public static QueryResponse performQuery(final String query, final String search,
            final String properties, final String namespaces, final String describe, 
            final IInternalHttpServiceExecutionContext context, final Map<?, ?> paramMap, final boolean setUnboundedLimit) throws InvalidQuerySyntax, IOException {
        
		// Generates the SPARQL with fresh per-call maps, runs it and fills a QueryResponse. A null
		// SPARQL means generateSparqlQuery already filled the response (an empty text search) and
		// nothing is sent. Any failure during the call is rethrown as an IOException with the
		// original cause.
		final QueryResponse queryResponse = (new QueryServiceUtil()).new QueryResponse();

		String sparql = null;
		final Map<String,String> replacedProperties = new HashMap<String,String>();
		final List<SearchResult> textSearchResults = new ArrayList<SearchResult>();
		HashMap<String,String> returnedProps = new HashMap<String,String>(); //A map of properties that will be returned from query
		
		try {
			sparql = generateSparqlQuery(query, search, properties, namespaces, describe,
					context, paramMap, new QueryResponse[] {queryResponse},
					replacedProperties, textSearchResults, returnedProps, setUnboundedLimit);
		} catch (final InvalidQuerySyntax e) {
			throw e;
		} catch (final IOException e) {
			throw e;
		}
		
		if( sparql != null ) {
			final IHttpClientWrapperService client = context.getService(IHttpClientWrapperService.class);
	        HttpResponse jfsResponse = null;
	        try {
	            String queryURL = Config.getInstance().getJFSQueryUrl();
	            // A baseline found in the query switches to the history URL with "&baseline=" and
	            // the extracted URL.
	            if( returnedProps.containsKey(IN_BASELINE)) {
	            	queryURL = Config.getInstance().getJFSHistoryUrl()+"&"+JFS_BASELINE_PARAM+"="+
	            		returnedProps.get( IN_BASELINE );
	            }
			    if (paramMap != null) {
			    	Set<?> keySet = paramMap.keySet();
			    	for (Object object : keySet) {
			  		  final String key = (String)object;
			  		  if (   !key.equals("query") &&  !key.equals("search") && !key.equals("properties") &&
			  				 !key.equals("namespaces") &&  !key.equals("describe") &&  !key.equals("resource") &&
			  				 !key.equals("request_token_secret") &&  !key.equals("oauth_token")) {
			  			  
			  			  final String[] val = (String[])paramMap.get(key);   
			  			  if (val != null && val.length > 0 && val[0].length() > 0) {
			  				  queryURL += "&"+key+"="+val[0];  
			  			  }
			  		  }
			    	}
			    }
			    
	    		try {
	    			if (sparql.indexOf("FILTER") > 0) {
	    				logger.warn("Executing the sparql query that has FILTER, which might result in linear search:" + sparql);
	    				logger.warn(" query, search, properties, describe are:" + query + "," + search + "," + properties + "," + describe);
	    			}
	    		} catch(Exception e) {}

                long beginExec = Calendar.getInstance().getTimeInMillis();
			    jfsResponse = client.query(queryURL, sparql, context.getRequest());
			    long endExec = Calendar.getInstance().getTimeInMillis();
            	try {
            		if (endExec - beginExec >= 10000) {
            			logger.warn("CRRRS4111W  Query took more than 10 seconds and the sparql is:" + sparql);
            			logger.warn(" Request info:" + context
        				        .getRequest().getRequestLine().getUri());
            			logger.warn(" In QueryResults querySparql(...) method, could have come from multi-fetch");
            		}
        		} catch(Exception e) {}
                
			    queryResponse.responseHeaders = jfsResponse.getAllHeaders();
                queryResponse.statusCode = jfsResponse.getStatusLine().getStatusCode(); 
                final InputStream input = jfsResponse.getEntity().getContent();

                // Only non-DESCRIBE replies go through postProcessResults, which rewrites page
                // links and may add search scores.
                if( sparql != null && ! sparql.startsWith("DESCRIBE") ) {
	                ProcessResult pr = postProcessResults(replacedProperties, input, textSearchResults);
	                queryResponse.results = pr.results;
	                queryResponse.contentLength = pr.newContentLength;
                } else {
                	queryResponse.results = input;
                }
	                
		    }  catch (final Exception e) {
		    	final IOException io = new IOException(e.getLocalizedMessage());
		    	io.initCause(e);
		    	throw io;
	        } finally{
	        	if( jfsResponse != null) {
	        		try{
		        		client.finalizeResponse(jfsResponse);
	        		}catch (Exception e){
	        			e.printStackTrace();
	        		}
	        	}
	        }
		}

		return queryResponse;
	}
	
	/**
	 * A describe argument wins and gives "DESCRIBE <u1> <u2>..." from its comma-separated URIs.
	 * Otherwise a search string first runs a text search and prefixes the query with the hit list.
	 * With no hits it writes a 200 empty Atom feed into the caller's QueryResponse and returns
	 * null. Query text already starting with DESCRIBE is passed through unchanged.
	 */
	public static String generateSparqlQuery(String query, final String search,
            final String properties, final String namespaces, final String describe, 
            final IInternalHttpServiceExecutionContext context, final Map<?, ?> paramMap, final QueryResponse[] queryResponseInput,
            final Map<String,String> replacedProperties, final List<SearchResult> textSearchResults, final HashMap<String,String> returnedProps, boolean setUnboundedLimit) throws InvalidQuerySyntax, IOException {

		// The array lets this method fill the caller's QueryResponse; only element 0 is used.
		QueryResponse queryResponse = queryResponseInput[0];
		String sparql = null;
				 
		
		if( describe != null) {
	        String[] describeURIs = describe.split(",");
	        if (describeURIs.length > 0) {
	        	sparql = constructDescribeQueryUrl(describeURIs, query, context, returnedProps);
	        } 
		} else {
			if (search != null) {
				//loop through all of the search results until we get to some size...
				List<SearchResult> localResults = performTextSearch( search, null, null, null, query, context, queryResponse, returnedProps, paramMap, MAX_JFS_PAGE_SIZE);
				textSearchResults.addAll( localResults );
				
				if( textSearchResults == null || textSearchResults.isEmpty() ) {
				    ProtocolVersion pv = new ProtocolVersion("HTTP", 1, 1);
				    BasicStatusLine bsl = new BasicStatusLine( pv, HttpStatus.SC_OK, "OK");
				    BasicHttpResponse resp = new BasicHttpResponse( bsl );
					String noResults = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
						"<feed xmlns=\"http://www.w3.org/2005/Atom\">\n" +
						"<title>Query Results</title>\n" +
						"<generator>Jazz Resource Services</generator>\n" +
						"</feed>";
					queryResponse.statusCode = HttpStatus.SC_OK;
					queryResponse.responseHeaders = resp.getAllHeaders();
					queryResponse.results = new ByteArrayInputStream(noResults.getBytes("UTF-8"));
					return sparql;
				}
				query = updateQueryWithTextSearchResults(query, textSearchResults);
			}
			
			if (query!=null && query.startsWith("DESCRIBE")) {
				sparql = query;
			} else {
				sparql = generateQuery(query, properties, namespaces, replacedProperties, returnedProps, null, setUnboundedLimit, context);
			}
		}
		
		return sparql;
	}
	
	
	public static QueryResponse page( final IInternalHttpServiceExecutionContext context, final String pageUrl ) throws InvalidQuerySyntax, IOException {
		// Same as the full form without keeping the raw HttpResponse.
		return page( context, pageUrl, false );
	}
	/**
	 * GETs an already built page URL. For 200 or 206 the body goes through postProcessResults with
	 * no weights, which also rewrites its page links; other statuses leave results null with only
	 * headers and status set. returnFullResponse keeps the HttpResponse, which is finalized before
	 * this method returns.
	 */
	public static QueryResponse page( final IInternalHttpServiceExecutionContext context, final String pageUrl, boolean returnFullResponse ) throws InvalidQuerySyntax, IOException {
		final QueryResponse queryResponse = (new QueryServiceUtil()).new QueryResponse();
			
		final IHttpClientWrapperService client = context.getService(IHttpClientWrapperService.class);
        HttpResponse jfsResponse = null;
        
        try {        	
            jfsResponse = client.getResource( pageUrl, context.getRequest() );
            if (returnFullResponse) {
            	queryResponse.response = jfsResponse;
            }
		    queryResponse.responseHeaders = jfsResponse.getAllHeaders();
            queryResponse.statusCode = jfsResponse.getStatusLine().getStatusCode(); 
		    if (queryResponse.statusCode == HttpStatus.SC_OK || 
		    		queryResponse.statusCode == HttpStatus.SC_PARTIAL_CONTENT ) {
		    	
		    	final InputStream input = jfsResponse.getEntity().getContent();
		    	
		    	final Map<String,String> replacedProperties = new HashMap<String,String>();
		    	final ProcessResult pr = postProcessResults(replacedProperties, input, null);
		    	queryResponse.results = pr.results;
		    	queryResponse.contentLength = pr.newContentLength;
		    } 
		} catch( final Exception e ) {
			final IOException io = new IOException(e.getLocalizedMessage());
			io.initCause(e);
			throw io;
		} finally {
        	if ( jfsResponse != null) {
        		try {
	        		client.finalizeResponse(jfsResponse);
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        }
		
		return queryResponse;
	}
	
	/***************************************************************************
	 * Private methods for various pieces of query string execution
	 **************************************************************************/
	
	public class QueryResponse {
        public Header[] responseHeaders;
	    public InputStream results;
	    /**
	     * -1 until a backend reply has been received.
	     */
	    public int statusCode = -1;
	    public HttpResponse response;
	    /**
	     * -1 unless the body was post-processed, in which case it is the byte length of the
	     * rewritten body.
	     */
	    public int contentLength = -1;
	}
	
	private class ProcessResult {
	    public InputStream results;
	    public int newContentLength = -1;
	}
	
	
	/**
	 * Prefixes the query with "resource in [ <a>,<b>]". A query containing " union " gets the
	 * prefix on each branch, e.g. x = "1" union y = "2" becomes [hits] and x = "1" union [hits]
	 * and y = "2". A query that is null or empty becomes the hit list alone.
	 */
	private static String updateQueryWithTextSearchResults(String query, List<SearchResult> textSearchResults) {
		StringBuffer searchQuery = new StringBuffer();
		if (!textSearchResults.isEmpty()) {
			searchQuery.append( "resource in [ ");
			for (int i = 0; i < textSearchResults.size(); i++) {
				searchQuery.append("<"+textSearchResults.get(i).url+">");
				if (i<textSearchResults.size()-1) {
					searchQuery.append(",");
				}
			}
			searchQuery.append("]");
		}
		
		String searchQueryStr = searchQuery.toString();
		if (searchQueryStr.length()>0) {
			if (query == null || query.length() == 0) {
				query =searchQueryStr;
			} else {
				String[] split = query.split(" union ");
				if (split.length > 1) {
					query = "";
					for (int i=0; i<split.length; i++) {
						String subquery=searchQueryStr + " and " + split[i];
						if (i+1<split.length) {
							subquery += " union ";
						}
						query += subquery;
					}
				} else {
					query =searchQueryStr + " and " + query;
				}
			}
		} else {
			if (query == null || query.length()==0) {
				query = "name = \"RRC_EMPTY_TEXT_SEARCH_WORKAROUND\"";
			}
		}
		return query;
	}

	/**
	 * The prefix before the first ':' is looked up in namespaceMap, e.g. "dc:title" adds entry
	 * "dc". Names without a colon and unknown prefixes add nothing.
	 */
	private static void addToNamespace(final Map<String, String> namespaceMapping, final String property) {
		if (property != null) {
			final int index = property.indexOf(':');
			if (index != -1) {
				final String prefix = property.substring(0, index);
				String value = QueryServiceInternal.namespaceMap.get(prefix);
				if (value != null){
					namespaceMapping.put(prefix, value);
				}
			}
		}
	}
	
	/**
	 * Returns DESCRIBE query text rather than a URL, e.g. {a, b} gives "DESCRIBE <a> <b>". As a
	 * side effect any inBaseline term in queryString is copied into returnedProps.
	 */
	private static String constructDescribeQueryUrl( final String[] urls, final String queryString, 
				final IInternalHttpServiceExecutionContext context, 
				final Map<String,String> returnedProps) throws MalformedURLException 
	{
        getBaselineFromQuery(queryString, returnedProps);
        
        final StringBuffer describe = new StringBuffer("DESCRIBE");
		for (String url : urls) {
			describe.append(" <"+url+">");
		}
	
		return describe.toString();
	}

	/**
	 * Repeats generateQuery's limit and nested-bracket pre-processing so QueryHelper can parse the
	 * text, then reads the value of any term whose name ends with inBaseline. Example:
	 * inBaseline=<B> stores and returns "B"; with several such terms the last one wins. Null or
	 * empty input returns null.
	 */
	private static String getBaselineFromQuery(String queryString, Map<String,String> returnedProps) {
		String baseline = null;
		
		//Encode queryString
	    if (queryString != null && queryString.length() > 0) 
		{
	    	String encodedQuery = null;
	    	try {
				if (queryString != null && queryString.contains("/limit")) {
					queryString = queryString.replace("/limit=-1", "/limit=0");
				}

	    		Map<String,String> nestedResourceMap = getNestedNodeQueryMap(queryString);
				for (String nestedKey : nestedResourceMap.keySet()) {
					queryString = queryString.replace(nestedResourceMap.get(nestedKey), "= \"" + nestedKey + "\"");
				}

				encodedQuery = URLEncoder.encode(queryString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Query query = null;
			if (encodedQuery != null) {
				QueryHelper qh = new QueryHelper();
				query = qh.parseInputQuery(encodedQuery);
				for (int i=0;i<query.size(); i++) {
					Node node = query.get(i);
					if (node instanceof Term) {
						String propertyName = ((Term)node).getPropertyName();
						if (propertyName != null && propertyName.length() > 0) {
							if( propertyName.endsWith(IN_BASELINE) ) {
								baseline = ((Term)node).getValue();
								int indexOf = baseline.indexOf("<");
								if( indexOf != -1 ) {
									baseline = baseline.substring(indexOf+1); 
								}
								indexOf = baseline.indexOf(">");
								if( indexOf != -1 ) {
									baseline = baseline.substring(0,indexOf);
								}

								returnedProps.put(IN_BASELINE, baseline);
							}	
						}
					}
				}
			}
		}
	    return baseline;
	}
	
	/**
	 * Describes the resource inside the baseline and returns its resourceLocation value, or null
	 * when there is no result or no such entry.
	 */
	public static String getResourceRevisionForBaseLine(String resourceUrl, String baselineUrl,
			IInternalHttpServiceExecutionContext context) throws InvalidQuerySyntax, IOException {
	
		String revision = null;
		
		
		DescribeResult describeResult = describe(resourceUrl, baselineUrl, context);
		
		if (describeResult != null) {
			DescribeEntry entry = describeResult.getFirstDescribeEntry("resourceLocation");
			if (entry != null) {
				revision = entry.getValue();
			}
			
		}
		return revision;
	}
	
	/**
	 * Batch form: resources missing from the describe reply or lacking resourceLocation are left
	 * out of the map.
	 */
	public static Map<String, String> getResourceRevisionForBaseLine(List<String> resourceUrls, String baselineUrl,
			IInternalHttpServiceExecutionContext context) throws InvalidQuerySyntax, IOException {
		Map<String, String> urlMap = new HashMap<String, String>();
		String revision = null;
		
		
		Map<String, DescribeResult> describeResults = describe(resourceUrls, baselineUrl, context);
		
		for (String resource : resourceUrls) {
			DescribeResult describeResult = describeResults.get(resource);
			if (describeResult != null) {
				DescribeEntry entry = describeResult.getFirstDescribeEntry("resourceLocation");
				if (entry != null) {
					revision = entry.getValue();
					urlMap.put(resource, revision);
				}
				
			}
		}
		return urlMap;
	}
	
	/**
	 * Builds a search URL: the history search URL with the baseline when one is found in the query
	 * or parameters, otherwise the plain search URL. Size, extra parameters, properties, content
	 * types and isPartOf filters are appended. A 400 reply becomes InvalidQuerySyntax carrying the
	 * response body, and any other non-200 reply becomes an IOException. The hits are parsed with
	 * a SAX handler and further pages are read until 1024 hits are reached.
	 */
	public static List<SearchResult> performTextSearch( String searchString, 
			String[] properties, String[] contentTypes, String namespace, String queryString, 
			IInternalHttpServiceExecutionContext context, QueryResponse queryResponse, HashMap<String, String> returnedProps, final Map<?, ?> paramMap, int size) throws UnsupportedEncodingException, IOException {
		
		//Retrieve the baseline from search query and extract it.
		String baseline = getBaselineUrl(queryString, returnedProps, paramMap);
		
		String queryStr = URLEncoder.encode(searchString, "UTF-8");
		String queryUrl = null;
		if( baseline != null ) {
			queryUrl = Config.getInstance().getJFSSearchHistoryUrl()+queryStr+"&http://galbenia.net/xmlns/foundation/1.0/inBaseline="+ baseline;
		} else {
			queryUrl = Config.getInstance().getJFSSearchUrl()+queryStr;
		}
		queryUrl += SIZE_PARAM+size;

		if (paramMap != null) {
	    	Set<?> keySet = paramMap.keySet();
	    	for (Object object : keySet) {
	  		  String key = (String)object;
	  		  if (   !key.equals("query") &&  !key.equals("search") && !key.equals("properties") &&
	  				 !key.equals("namespaces") &&  !key.equals("describe") &&  !key.equals("resource") &&
	  				 !key.equals("request_token_secret") &&  !key.equals("oauth_token")) {
	  			  
	  			  String[] val = (String[])paramMap.get(key);   
	  			  if (val != null && val.length > 0 && val[0].length() > 0) {
	  				  // The context parameter is renamed to the resourceContext property URI the
	  				  // search endpoint expects as a filter.
	  				  if (key.equals("context")) {
	  					  key = "http://galbenia.net/xmlns/foundation/1.0/resourceContext";
	  				  }
	  				  queryUrl += "&"+key+"="+val[0];  
	  			  }
	  		  }
	    	}
	    }

		if (properties != null) {
			StringBuffer propertyListStr = new StringBuffer();
			for (int i=0; i<properties.length; i++) {
				if (i>0) {
					propertyListStr.append(",");
				}
				propertyListStr.append(properties[i]);
			}
			queryUrl += "&properties="+ URLEncoder.encode(propertyListStr.toString(), "UTF-8");
		}
		
		if (contentTypes != null) {
			StringBuffer contentTypesStr = new StringBuffer();
			for (int i = 0; i < contentTypes.length; i++) {
				if (i > 0) {
					contentTypesStr.append(",");
				}
				contentTypesStr.append(contentTypes[i]);
			}
			queryUrl += "&http://purl.org/dc/terms/format="+URLEncoder.encode(contentTypesStr.toString(), "UTF-8");
		}
		
		if (namespace != null) {
			queryUrl += "&http://purl.org/dc/terms/isPartOf="+ URLEncoder.encode(namespace, "UTF-8");
		}
		
		final IHttpClientWrapperService client = context.getService(IHttpClientWrapperService.class);
        HttpResponse jfsResponse = null;
		List<SearchResult> searchResults = null;
		try {
            jfsResponse = client.getResource( queryUrl, context.getRequest());
            if (jfsResponse != null) {
            	
            	
            	if (jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
            		InputStream input = jfsResponse.getEntity().getContent();
            		String inputStreamToString = StreamUtil.inputStreamToString(input);
            		throw new InvalidQuerySyntax(inputStreamToString);
            	} else if (HttpStatus.SC_OK != jfsResponse.getStatusLine().getStatusCode()) {
            		throw new UnexpectedResponseException(jfsResponse);
            	}
            	queryResponse.statusCode = jfsResponse.getStatusLine().getStatusCode();
    		    queryResponse.responseHeaders = jfsResponse.getAllHeaders();
				InputStream input = jfsResponse.getEntity().getContent();
				
				SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
				try {
					final TextSearchResultsSaxHandler textSearchHandler = new TextSearchResultsSaxHandler();
					saxParser.parse(input, textSearchHandler);	
					searchResults=textSearchHandler.getSearchResults();
					
					autoPageTextSearch(context, searchResults, saxParser, textSearchHandler, MAX_JFS_QUERY_RESULTS_DEFAULT);
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}	finally{
					// The SAX parser is returned to SAXParserUtil even when parsing fails.
					SAXParserUtil.returnDocumentBuilder(saxParser);
				}
            }

		} catch (InvalidQuerySyntax e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getLocalizedMessage());
		} finally{
        	if ( jfsResponse != null) {
        		try {
	        		client.finalizeResponse(jfsResponse);
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        }
		
		
		return searchResults;
	}
	
	/**
	 * A baseline in the query text wins; otherwise the first inBaseline parameter value is used
	 * and the parameter is removed, so performTextSearch does not append it a second time as an
	 * ordinary parameter.
	 */
	private static String getBaselineUrl( String queryString, HashMap<String, String> returnedProps, final Map<?, ?> paramMap) {
        String baseline = getBaselineFromQuery(queryString, returnedProps);
		
		if (baseline == null && paramMap != null && 
				paramMap.containsKey(JFSFoundationVocabulary.inBaseline.getURI()) &&
				paramMap.containsKey(JFSFoundationVocabulary.inBaseline.getURI())) {
			final String[] baselines = (String[])paramMap.get(JFSFoundationVocabulary.inBaseline.getURI());
			if( baselines.length > 0 ) {
				baseline = baselines[0]; 
			}
			paramMap.remove( JFSFoundationVocabulary.inBaseline.getURI() );
		}
		return baseline;
	}

	/**
	 * Follows next-page links while fewer than maxResults hits are held, so the total can exceed
	 * the cap by up to one page: with 512 per page, the second page brings it to 1024 and paging
	 * stops. page() has already rewritten links to the Query service name, so that name is mapped
	 * back to the base search URL. Each page gets a fresh handler on the same parser.
	 */
	private static void autoPageTextSearch(IInternalHttpServiceExecutionContext context,
				List<SearchResult> searchResults, SAXParser saxParser, TextSearchResultsSaxHandler textSearchHandler, int maxResults) throws IOException, SAXException {
		String nextPageUrl = textSearchHandler.getNextPageUrl();
		while (nextPageUrl != null  && searchResults.size() < maxResults) {
        	if( nextPageUrl.startsWith(RRCConstants.Service.Query.getName()) ) {
		        nextPageUrl = nextPageUrl.replace( RRCConstants.Service.Query.getName(), Config.getInstance().getJFSBaseSearchUrl() );
		    } else {
		    	int index = nextPageUrl.indexOf("?");
		    	if( index != -1 ) {
		    	    nextPageUrl = Config.getInstance().getJFSBaseSearchUrl()+nextPageUrl.substring(index);
		    	}
		    }
	    	
	    	QueryResponse pageResponse = page( context, nextPageUrl );
	    	nextPageUrl = null;
	    	if (pageResponse.statusCode == HttpStatus.SC_OK) {
	    		textSearchHandler =  new TextSearchResultsSaxHandler();
				saxParser.parse(pageResponse.results, textSearchHandler);	
				searchResults.addAll(textSearchHandler.getSearchResults());
				nextPageUrl = textSearchHandler.getNextPageUrl();
	    	}
		}
	}
	
	/**
	 * Runs the same multi-resource DESCRIBE as the describe methods but reads the raw reply into a
	 * Jena model with an empty base URI. A non-200 status is logged and the empty model is
	 * returned.
	 */
	public static Model describeAndReturnModel(final List<String> resourceURIs, final String baselineUrl,
			final IInternalHttpServiceExecutionContext context) throws InvalidQuerySyntax, IOException
	{
		Model multiDescribeModel = RRS30.createModel();
		
        try {
	        StringBuffer resourceStr = new StringBuffer();
	        for (int i=0;i<resourceURIs.size();i++) {
	        	if(i>0) {
	        		resourceStr.append(",");
	        	}
	        	resourceStr.append(resourceURIs.get(i));
	        }
	        
	        String baseline = null;
	        if (baselineUrl != null) {
	        	baseline = "inBaseline=<"+baselineUrl+">";
	        }
			QueryResponse queryResponse = performQuery( baseline, null, null, null, resourceStr.toString(), context, null, false);
			if (queryResponse.statusCode == HttpStatus.SC_OK) {
				multiDescribeModel.read(queryResponse.results, "");
			} else {
				// TODO  Handle other responses
				logger.error("Unexpected response from DESCRIBE", new UnexpectedResponseException(context.getResponse()));
			}
        } catch (InvalidQuerySyntax iqse) {
        	throw iqse;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
        	throw ioe;
        }
        
        return multiDescribeModel;
	}
}
