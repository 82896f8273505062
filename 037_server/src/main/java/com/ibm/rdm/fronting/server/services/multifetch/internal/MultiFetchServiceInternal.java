package com.ibm.rdm.fronting.server.services.multifetch.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.cache.ICacheType;
import com.ibm.rdm.fronting.server.cache.aggregate.AggregateCacheEntry;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheEntry;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheEntry.AggregateElement;
import com.ibm.rdm.fronting.server.cache.multifetch.IMultiFetchCacheService;
import com.ibm.rdm.fronting.server.cache.multifetch.MultiFetchBaselineCacheType;
import com.ibm.rdm.fronting.server.cache.multifetch.MultiFetchCacheType;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheEntry;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheService;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheType;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.multifetch.MultiFetchUtil;
import com.ibm.rdm.fronting.server.common.multifetch.MultiFetchUtil.MultiFetchSettings;
import com.ibm.rdm.fronting.server.common.multifetch.MultiFetchUtil.MultiFetchSettings.CONSTRAINT_CONDITIONS;
import com.ibm.rdm.fronting.server.common.multifetch.MultiFetchUtil.MultiFetchSettings.MODE;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry.BINDING_TYPE;
import com.ibm.rdm.fronting.server.common.query.DescribeQueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.services.ServiceBase;
import com.ibm.rdm.fronting.server.services.baselines.internal.BaselineStatusUtil;
import com.ibm.rdm.fronting.server.services.multifetch.MultiFetchService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil.QueryResponse;
import com.ibm.rdm.fronting.server.services.query.internal.TextSearchResultsSaxHandler.SearchResult;
import com.ibm.rdm.fronting.server.services.tags.internal.TagOwnerUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.HTTP;
import org.eclipse.osgi.util.NLS;

/**
 * The MultiFetch domain service implementation.
 *
 */
@SuppressWarnings("nls")
public class MultiFetchServiceInternal extends InternalDomainServiceBase {
	
	/** The logger. */
	private static Log logger = LogFactory.getLog(MultiFetchServiceInternal.class);

	/**
	 * Limit used for GET next-page requests. 0 means no limit in addElementEntry.
	 */
	int defaultLimit = 0;
	private static final String QUERY_INPUT_PARAMETER = "query";
	private static final String SEARCH_INPUT_PARAMETER = "search";
	private static final String NAMESPACES_INPUT_PARAMETER = "namespaces";
	private static final String DESCRIBE_INPUT_PARAMETER = "describe";
	private static final String RESOURCE_INPUT_PARAMETER = "resource";
	private static final String FCONSTRAINT_INPUT_PARAMETER = "fConstraint";
	private static final String SIZE_INPUT_PARAMETER = "size";
	private static final String MODE_INPUT_PARAMETER = "mode";
	private static final String TOKEN_INPUT_PARAMETER = "token";
	private static final String PAGE_INPUT_PARAMETER = "page";
	private static final String BASELINE_INPUT_PARAMETER = "baseline";
	private static final String INBASELINE_INPUT_PARAMETER = "inBaseline";
	private static final String ETAG_SPARQL_VAR = "?etag";
	private static final String QUERY_AMP = "&";
	private static final String GREATER_THAN_SPARQL = ">";
	private static final String LESS_THAN_SPARQL = "<";
	private static final String EQUAL_STRING = "=";
	private static final String QUERY_CHARACTER = "?";
	private static final String ORDER_BY_SPARQL = "ORDER BY";
	public static final String PREFIX_NAV_SPARQL = "PREFIX nav: <http://com.ibm.rdm/navigation#>\n";
	private static final String PREFIX_SPARQL = "PREFIX";
	public static final String PREFIX_JAZZ_SPARQL = "PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n";
	public static final String PREFIX_DC_SPARQL = "PREFIX dc: <http://purl.org/dc/terms/>\n";
	public static final String PREFIX_COMFEED_SPARQL = "PREFIX comfeed: <http://com.ibm.rdm/commentsfeed#>\n";
	private static final String CLOSE_BRACKET_SPARQL = "}";
	private static final String OPEN_BRACKET_SPARQL = "{";
	private static final String WHERE_SPARQL = "WHERE";
	private static final String BOOKMARK_ETAG_PROPERTY = "bookmarkEtag";
	private static final String BOOKMARK_PROPERTY = "bookmark";
	private static final String BOOKMARK_SCOPE_PROPERTY = "bookmarkScope";
	private static final String ETAG_PROPERTY = "etag";
	private static final String RESOURCE_PROPERTY = "resource";
	private static final String COMFEED_ETAG_PROPERTY = "comFeedEtag";
	private static final String COMFEED_PROPERTY = "comFeed";
	private static final String SELECT_SPARQL = "SELECT";
	public static String RDF_XML_Start = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n"; 
	public static String RDF_XML_End = "</rdf:RDF>\n";
	public static String RDF_DESC_XML_Start_1 = "<rdf:Description rdf:about=\""; 
	public static String RDF_DESC_XML_End_1 = "\">\n"; 
	public static String RDF_DESC_XML_End_2 = "</rdf:Description>\n"; 
	public static String RDF_DESC_NODE_XML_Start_1 = "<rdf:Description rdf:nodeID=\"";
	/**
	 * {$PAGE_URL} is replaced with the XML-escaped next-page URL.
	 */
	private static String atomNext = "<link rel=\"next\" href=\"{$PAGE_URL}\" />";
	/**
	 * These are reserved keys in a resource's triples map. NODES holds the comma-separated node
	 * ids, and a node id plus NODE_ATTR_SUFFIX holds the triple that refers to that node.
	 */
	private static String NODES = "NODES";
	private static String NODE_ATTR_SUFFIX = "NODE_ATTR";
	private static String NODES_DELIM = ",";


	@Override
	protected Service getServiceInfo(String requestURI) {
		return null;
	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();
		String input = StreamUtil.inputStreamToString(((BasicHttpEntityEnclosingRequest)request).getEntity().getContent());	
		Map <String, String[]> queryParameterMap = RequestUtils.getParameterMap(request);
		
		//parse POST body parameters (same as in GET request)
		Map<String, String> paramMap = getQueryMap(input);
		String q = paramMap.get(QUERY_INPUT_PARAMETER);
		String s = paramMap.get(SEARCH_INPUT_PARAMETER);
		String n = paramMap.get(NAMESPACES_INPUT_PARAMETER);
		String d = paramMap.get(DESCRIBE_INPUT_PARAMETER);
		// describe takes precedence. resource is used only when describe is absent.
		if (d == null) {
			d = paramMap.get(RESOURCE_INPUT_PARAMETER);
		}
		String fConstraintValue = paramMap.get(FCONSTRAINT_INPUT_PARAMETER);
		MultiFetchUtil.MultiFetchSettings.CONSTRAINT_CONDITIONS fConstaint = MultiFetchUtil.MultiFetchSettings.CONSTRAINT_CONDITIONS.MAY;
		if (fConstraintValue!=null)
		{
			// valueOf requires the exact enum constant name and throws IllegalArgumentException
			// for anything else.
			fConstaint = MultiFetchSettings.CONSTRAINT_CONDITIONS.valueOf(fConstraintValue);
		}
		String modeValue = paramMap.get(MODE_INPUT_PARAMETER);
		MultiFetchSettings.MODE mode = MultiFetchSettings.MODE.BASIC;
		if (modeValue!=null)
		{
			// The same rule as for fConstraint applies: an unknown mode name throws, and an absent
			// mode means BASIC.
			mode = MultiFetchSettings.MODE.valueOf(modeValue);
		}

        //size the max is default size of JFS, 512
		String[] pageSizeValue = queryParameterMap.get(SIZE_INPUT_PARAMETER);
        // Page size comes from the URL query string, not from the POST body. Requested sizes of
        // 512 or more fall back to 512, while smaller values, including zero and negatives, are
        // used as given. A non-numeric value throws NumberFormatException.
        int pageSize = Integer.valueOf("512");
        if (pageSizeValue != null && pageSizeValue.length > 0)
        {
            int defaultPageSize = Integer.valueOf("512");
            int specifiedPageSize = Integer.valueOf(pageSizeValue[0]);
            if (specifiedPageSize < defaultPageSize) {
            	pageSize = specifiedPageSize;
            }
        }
        
        // Single-element array used as an out parameter. It starts null, so the query runs from
        // the first page.
        String [] nextPage = new String[1];
        InputStream responseInput = doPerformMultiFetch(context, q, s, n, d, fConstaint, mode, pageSize, nextPage);          
        
        //set response
        BasicHttpEntity outEntity = new BasicHttpEntity(); 
    	response.setEntity(outEntity);
    	outEntity.setContent(responseInput);
    	outEntity.setContentType("application/rdf+xml");
    	response.setStatusCode(HttpStatus.SC_OK);
    	response.setHeader(HTTP.CONTENT_TYPE,"application/rdf+xml");//$NON-NLS-1$
	}
	
	/**
	 * Returns the contents for the multifetch query as RDF/XML.
	 * 
	 * @param context The current request context
	 * @param q Query value
	 * @param s Search value
	 * @param n Namespace value
	 * @param d Describe value
	 * @param fConstraint Constraint value
	 * @param mode Mode value (BASIC, EXTENDED, EXTENDED_COMMENT)
	 * @param pageSize Number of hits per page
	 * @return InputStream
	 * @throws Exception
	 */
	public InputStream doPerformMultiFetch(IInternalHttpServiceExecutionContext context, String q, String s, String n, String d, 
			CONSTRAINT_CONDITIONS fConstaint, MODE mode, int pageSize, String[] nextPage) throws Exception {

		   QueryResponse queryResponse = (new QueryServiceUtil()).new QueryResponse();
           Map<String, String> replacedProperties = new HashMap<String, String>();
           List <SearchResult> textSearchResults = new ArrayList<SearchResult>();
           HashMap<String, String> returnedProps = new HashMap<String, String>();
           long[] limit = new long[1];
           List<String> describeList = new ArrayList<String>();
           // limit and describeList are filled by calculateSparqlQuery. The other collections are
           // passed through to query generation.
           String sparql = calculateSparqlQuery(q, s, n, d, mode, fConstaint, context, new QueryResponse[] {queryResponse},
    		   replacedProperties, textSearchResults,returnedProps, limit, describeList);
		   try {
               // This only logs. indexOf > 0 does not detect a FILTER at position 0, and the catch
               // keeps a logging failure from stopping the request.
               if (sparql!=null && sparql.indexOf("FILTER")>0) {
                        logger.warn(new StringBuilder("CRRRS4111W  Multifetch request resulted in a query that requires linear search (FILTER):").append(sparql).toString());
                        logger.warn(new StringBuilder("CRRRS4111W  Multifetch parameters are q, s, n, d").append(q).append(",").append(s).append(",").append(n).append(",").append(d).toString());
                        logger.warn(new StringBuilder("CRRRS4111W  MultiFetchSettings.CONSTRAINT_CONDITIONS is").append(fConstaint).toString());
                        logger.warn(new StringBuilder("CRRRS4111W  Multifetch MODE").append(mode).toString());
               }
           }
           catch(Exception e) {}
		   InputStream responseInput = null;
           // There are three outcomes. If a query was built, it is paged through here. If there is
           // no query but there is a resource list, it is answered with DESCRIBE. If neither,
           // whatever results query generation left in queryResponse are returned, possibly null.
           if (sparql!=null) {
        	   responseInput = getMultiFetchResponseInput(context, pageSize, limit[0], nextPage, sparql, textSearchResults, returnedProps.get(INBASELINE_INPUT_PARAMETER));
           }
           else {if (!describeList.isEmpty()) {
        	       //describe was been resolved from query
        	       responseInput = getDescribeResponseInput(context, mode, nextPage, returnedProps, describeList);
        	   }
        	   else {
        		   //query was not ordered, but there was a results page url
        		   responseInput = queryResponse.results;
        	   }               
           }
           return responseInput;
	}
	
	private InputStream getDescribeResponseInput(IInternalHttpServiceExecutionContext context, MODE mode, String[] nextPage,
			HashMap<String, String> returnedProps, List<String> describeList) throws IOException, Exception {
		Map<String, DescribeResult> describeMap;
		StringBuffer requestURI = new StringBuffer(RequestUtils.getRequestURI(context.getRequest()));
		String baselineUrl = returnedProps.get("inBaseline");
		// A describe size below 1 sends all resources in one call. Otherwise they are split into
		// chunks of that size.
		int CHUNK = Config.getInstance().getRDMMultiFetchDescribeSize();
		if (CHUNK >=1 ) {
			int start = 0;
			describeMap = new HashMap<String, DescribeResult>(describeList.size());
			//ensure to be able to get 'last' chunk, with value of indx incrementing from zero
			for (int i=0; i<describeList.size(); i+=CHUNK) {
				// end is clamped to the list size so the last chunk can be short. With CHUNK 50
				// and 120 resources the chunks are [0,50), [50,100) and [100,120). i and start
				// advance together.
				int end = (start+CHUNK) < describeList.size() ? (start+CHUNK) : describeList.size();
				List<String> tempList = describeList.subList(start, end);
				describeMap.putAll(QueryServiceUtil.describe(tempList, baselineUrl, context));
				start += CHUNK;
			}
		}
		else {
			describeMap = QueryServiceUtil.describe(describeList, baselineUrl, context);
		}
        
        Map<String, StringBuffer> describeContents = new HashMap<String, StringBuffer>();
        boolean returnBookmark = false;
        boolean returnComments = false;
    	if (mode == MODE.EXTENDED) {
    		returnBookmark = true;
    	}
    	else if (mode == MODE.EXTENDED_COMMENT) {
    		returnBookmark = true;
    		returnComments = true;
    	}
    	IProjectAreaService projects = context.getService(IProjectAreaService.class);
        // Output order follows the HashMap, not the order of describeList.
        for (DescribeResult result : describeMap.values()) {
        	StringBuffer sb = new StringBuffer(result.isNode() ? RDF_DESC_NODE_XML_Start_1 : RDF_DESC_XML_Start_1);
        	sb.append(ServiceBase.escapeStringForXML(result.getAboutResourceURL()));
        	sb.append(RDF_DESC_XML_End_1);
        	describeContents.put(result.getAboutResourceURL(), sb);
            for (DescribeEntry entry : result.getDescribeEntryList()) {
                // Navigation entries appear only in EXTENDED and EXTENDED_COMMENT modes, and a tag
                // entry is dropped when the owner filter leaves nothing for the current user.
                // Comment feed entries are kept only in EXTENDED_COMMENT mode.
                if (entry.getNamespace().indexOf("http://com.ibm.rdm/navigation") > -1) {
                	//nav stuff
                		if (returnBookmark) {
							if (entry.getName().equals("tag")) {//$NON-NLS-1$
								String tag = entry.getValue();
								List<String> tags = new ArrayList<String>();
								tags.add(tag);
								String currentUser = projects.getCurrentUser(context);
								// The owner map is looked up for each tag entry, against the same
								// baseline used for the describe.
								Map<String, String> cachedTagOwnerMap = TagOwnerUtil.getOwnerMap(baselineUrl, context);
								Map<String, String> tagOwnerMap = TagOwnerUtil.filterInvalidTagsForCurrentUser(tags, cachedTagOwnerMap, currentUser, baselineUrl, context);
								if (tagOwnerMap.isEmpty()) {
									continue;
								}
							}
                		}
                		else {
                			//filter out navigation resources
                			continue;
                		}
                }
                else if (returnComments==false && entry.getNamespace().indexOf("http://com.ibm.rdm/commentsfeed")>-1) {
            		//comment feed stuff, filter out
            		continue;
                }
            	// Each entry that passes the filters is written with its own namespace
            	// declaration. URI and NODE values become rdf:resource and rdf:nodeID attributes,
            	// and anything else becomes escaped element text.
            	sb.append(new StringBuilder("<ns:").append(entry.getName()).append(" xmlns:ns=\"").append(entry.getNamespace()).append("\"").toString());
            	if (entry.getBindingType() == DescribeEntry.BINDING_TYPE.URI)
    			{
    		    		sb.append(new StringBuilder(" rdf:resource=\"").append(ServiceBase.escapeStringForXML(entry.getValue())).append("\"/>\n").toString());
    			}
    			else if (entry.getBindingType() == DescribeEntry.BINDING_TYPE.NODE)
    			{
    		    		sb.append(new StringBuilder(" rdf:nodeID=\"").append(ServiceBase.escapeStringForXML(entry.getValue())).append("\"/>\n").toString());
    			}
                else {
        		    sb.append(new StringBuilder(">").append(ServiceBase.escapeStringForXML(entry.getValue())).append("</ns:").append(entry.getName()).append(">\n").toString());
                }
            }
            sb.append(RDF_DESC_XML_End_2);                                          
        }
        return generateRDFResponseInput(nextPage, baselineUrl, requestURI, describeContents);
	}
		
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
			
    	//input parameters
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();
    	List <SearchResult> textSearchResults = new ArrayList<SearchResult>();
		Map <String, String[]> queryParameterMap = RequestUtils.getParameterMap(request);
	    //get the page
	    String[] inBaseline = queryParameterMap.get(INBASELINE_INPUT_PARAMETER);
	    String baseline= null;
	    if (inBaseline != null && inBaseline.length > 0)
	    	baseline = inBaseline[0];
		String[] token = queryParameterMap.get(TOKEN_INPUT_PARAMETER);
		String tokenValue = null;
	    if (token != null && token.length > 0)
	    {
	    		tokenValue = token[0];
	    }
		String[] jfsPageSize = queryParameterMap.get(SIZE_INPUT_PARAMETER);
		String jfsPageSizeValue = null;
	    if (jfsPageSize != null && jfsPageSize.length > 0)
	    {
            jfsPageSizeValue = jfsPageSize[0];
	    }
		String[] jfsPage = queryParameterMap.get(PAGE_INPUT_PARAMETER);
		String jfsPageValue = null;
	    if (jfsPage != null && jfsPage.length > 0)
	    {
            jfsPageValue = jfsPage[0];
	    }
	    // A GET only continues a paged result. token, size and page are all required, and the
	    // first value of each is used.
	    if (tokenValue==null || jfsPageSizeValue==null || jfsPageValue==null ) {
			//if reached here, a request url can have used:
			//- required parameters: token size page
			throw RRSException.newBadRequestParametersException();
	    }
	    
        //build the next page url
        String relative = Config.getInstance().getJFSBaseQueryUrl();
        String requestURI = RequestUtils.getRequestURI(context.getRequest());
        // The query string is dropped, so the next-page URL is built from the path alone.
        int indexOfQuery = requestURI.indexOf(QUERY_CHARACTER);
        if (indexOfQuery > -1) {
	       	requestURI = requestURI.substring(0, indexOfQuery);
        }
        StringBuffer nextPageBuffer = new StringBuffer();
        nextPageBuffer = new StringBuffer(RelativeUriUtil.getRelativeUri(relative, requestURI));
        nextPageBuffer.append(QUERY_CHARACTER);
        // Parameters are appended in the order token, page, size, with values copied unencoded
        // from the request.
        nextPageBuffer.append(new StringBuilder(TOKEN_INPUT_PARAMETER).append(EQUAL_STRING).append(tokenValue).append(QUERY_AMP).toString());
        nextPageBuffer.append(new StringBuilder(PAGE_INPUT_PARAMETER).append(EQUAL_STRING).append(jfsPageValue).append(QUERY_AMP).toString());
        nextPageBuffer.append(new StringBuilder(SIZE_INPUT_PARAMETER).append(EQUAL_STRING).append(jfsPageSizeValue).toString());                        
        String relativeNextPage = nextPageBuffer.toString();
    	String[] nextPage = new String[] {relativeNextPage};
              
        // sparql is null here, but nextPage[0] is always set, so executeQueryForRelevantHits
        // fetches that page instead of running a query. defaultLimit 0 means no limit. A
        // non-numeric size throws NumberFormatException.
        InputStream responseInput = getMultiFetchResponseInput(context, Integer.valueOf(jfsPageSizeValue), defaultLimit, nextPage, null, textSearchResults, baseline);
        //set response
        BasicHttpEntity outEntity = new BasicHttpEntity(); 
    	response.setEntity(outEntity);
    	outEntity.setContent(responseInput);
    	outEntity.setContentType("application/rdf+xml");
    	response.setStatusCode(HttpStatus.SC_OK);
    	response.setHeader(HTTP.CONTENT_TYPE,"application/rdf+xml");//$NON-NLS-1$
		
	}
	
	/**
	 * Returns the contents for the multifetch query as RDF/XML.
	 * 
	 * @param context The current request context
	 * @param pageSize Number of hits per page
	 * @param limit Number of result triples from the query
	 * @param nextPage Next pageUrl
	 * @param sparql Query that would be issued
	 * @return InputStream
	 * @throws Exception Exception
	 */
	public InputStream getMultiFetchResponseInput(IInternalHttpServiceExecutionContext context, int pageSize, long limit, String [] nextPage, String sparql, List <SearchResult> textSearchResults, String inBaseline) throws Exception
	{
        //maps used during peeking ahead and filtering initial elements list
        Map<String, String> bookmarkMap = new HashMap<String, String>();
        Map<String, String> privateBookmarkMap = new HashMap<String, String>();
        Map<String, String> commentsFeedMap = new HashMap<String, String>();
        Map<String, String> describeUrls = new HashMap<String, String>();
        StringBuffer requestURI = new StringBuffer(RequestUtils.getRequestURI(context.getRequest()));       
       
        // Order matters. The query fills initialElements and the bookmark and comment maps. The
        // cache lookup then splits resources into cached ones and ones to describe. The describe
        // adds its results to finalElements, and only then is the RDF rendered.
        Map<String, AggregateCacheEntry> initialElements = executeQueryForRelevantHits(sparql, bookmarkMap, privateBookmarkMap, commentsFeedMap, pageSize, limit, nextPage, inBaseline, context);
        
        // Get the describe entries from the query service
        Map<String, AggregateCacheEntry> finalElements = getCachedElementsAndUpdateDescribeUrls(describeUrls, initialElements, bookmarkMap,  privateBookmarkMap, commentsFeedMap, inBaseline, context);
        executeDescribeQuery(describeUrls, initialElements, finalElements, bookmarkMap, privateBookmarkMap, commentsFeedMap, inBaseline, context);
                                               
        Map<String, StringBuffer> describeContents = generateResourceDescribeRDF(finalElements, bookmarkMap, privateBookmarkMap, commentsFeedMap, textSearchResults);
        return generateRDFResponseInput(nextPage, inBaseline, requestURI, describeContents);
	}

	private InputStream generateRDFResponseInput(String[] nextPage, String inBaseline, StringBuffer requestURI,
			Map<String, StringBuffer> describeContents) throws Exception {
		
		StringBuffer rdfContents = new StringBuffer(RDF_XML_Start);            
        // A next link is written only when a next page remains.
        if (nextPage!=null && nextPage.length > 0 && nextPage[0] != null) {
		    //add next link
			if (requestURI.indexOf(QUERY_CHARACTER) > -1) {
				//already added some query parameter stuff
				//want to append onto that
				requestURI = new StringBuffer(requestURI.toString().substring(0, requestURI.indexOf(QUERY_CHARACTER)));
			}
        	// Any existing query string of the request was dropped first. Then inBaseline, token,
        	// size and page are appended in that order, each followed by '&'. For a nextPage of
        	// ?token=t&page=2&size=50 without a baseline, the result ends in
        	// ?token=t&size=50&page=2.
        	requestURI.append(QUERY_CHARACTER);
			if (inBaseline != null) {
				requestURI.append(new StringBuilder(INBASELINE_INPUT_PARAMETER).append(EQUAL_STRING).append(inBaseline).append(QUERY_AMP).toString());
			}
      		Map <String, String[]> jfsNextPageParams = RequestUtils.getQueryParameterMapFromUrl(nextPage[0]);
            String[] token = jfsNextPageParams.get(TOKEN_INPUT_PARAMETER);
                
            if (token != null && token.length > 0)
            {
                 String tokenValue = token[0];
                 requestURI.append(new StringBuilder(TOKEN_INPUT_PARAMETER).append(EQUAL_STRING).append(tokenValue).append(QUERY_AMP).toString());
            }
            String[] jfsPageSize = jfsNextPageParams.get(SIZE_INPUT_PARAMETER);
            if (jfsPageSize != null && jfsPageSize.length > 0)
            {
                 String jfsPageSizeValue = jfsPageSize[0];
			     requestURI.append(new StringBuilder(SIZE_INPUT_PARAMETER).append(EQUAL_STRING).append(jfsPageSizeValue).append(QUERY_AMP).toString());
            }
            String[] jfsPage = jfsNextPageParams.get(PAGE_INPUT_PARAMETER);
            if (jfsPage != null && jfsPage.length > 0)
            {
                 String jfsPageValue = jfsPage[0];
			     requestURI.append(new StringBuilder(PAGE_INPUT_PARAMETER).append(EQUAL_STRING).append(jfsPageValue).append(QUERY_AMP).toString());
            }
            // Removes the trailing '&'. If the next page carried none of the three parameters and
            // there is no baseline, the URI ends in a bare '?'.
            if (requestURI.toString().endsWith(QUERY_AMP) ) {
		        requestURI.delete(requestURI.toString().length()-1, requestURI.toString().length());
			}
                
           // The link is made relative to the front-side multifetch service URL, the same base
           // used when a next page is resolved again.
           String nextPageUrl = RelativeUriUtil.getRelativeUri(requestURI.toString(), new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(RRCConstants.Service.MultiFetch.getName()).toString()); //$NON-NLS-1$
           rdfContents.append(atomNext.replace("{$PAGE_URL}", ServiceBase.escapeStringForXML(nextPageUrl)));	                               	                                 
        }
        for (StringBuffer st : describeContents.values()) {
        	rdfContents.append(st.toString());
        }
        rdfContents.append(RDF_XML_End);
        // Encoded as UTF-8 to match the encoding declared in RDF_XML_Start.
        return new ByteArrayInputStream(rdfContents.toString().getBytes(CharSet.Utf8.toString()));
	}

	private Map<String, StringBuffer> generateResourceDescribeRDF(Map<String, AggregateCacheEntry> finalElements,
			Map<String, String> bookmarkMap, Map<String, String> privateBookmarkMap, Map<String, String> commentsFeedMap, List<SearchResult> textSearchResults) {
		Map<String, StringBuffer> describeContents = new HashMap<String, StringBuffer>();             
        long nodeCount = 0;
        for (String resourceUrl : finalElements.keySet()) {
        	AggregateCacheEntry aggregateCacheEntry = finalElements.get(resourceUrl);
        	Map<String, String> map = (Map<String, String>)aggregateCacheEntry.getContents();
        	// URLs that are some resource's bookmark are not written as resources of their own.
        	// Their triples are appended to the owning resource below.
        	if (bookmarkMap.values().contains(resourceUrl) || privateBookmarkMap.values().contains(resourceUrl)) {
        		continue;
        	}
        	StringBuffer stringBuffer = describeContents.get(resourceUrl);
        	if (stringBuffer==null) {
        		stringBuffer = new StringBuffer(RDF_DESC_XML_Start_1);
        		stringBuffer.append(ServiceBase.escapeStringForXML(resourceUrl));
        		stringBuffer.append(RDF_DESC_XML_End_1);
        		describeContents.put(resourceUrl, stringBuffer);
        	}
        	//first add resource
        	stringBuffer.append(map.get(resourceUrl));

        	//add scores
			for (int i=0; i<textSearchResults.size(); i++) {
				SearchResult searchResult = textSearchResults.get(i);
				String url = searchResult.url;
				if (resourceUrl.equals(url)) {
					stringBuffer.append(new StringBuilder("<ns:").append("RRS_weight").append(" xmlns:ns=\"").append("http://www.ibm.com/xmlns/rrm/1.0/").append("\"").toString());
            	    stringBuffer.append(new StringBuilder(">").append(searchResult.score).append("</ns:").append("RRS_weight").append(">").toString());
                    break;
                }
			}
        	
        	String publicBookmark = bookmarkMap.get(resourceUrl);
        	if (publicBookmark!=null) {
        		//bookmark exists
        	    String publicBookmarkTriples = map.get(publicBookmark);
        	    if (publicBookmarkTriples!=null) {
        		    stringBuffer.append(publicBookmarkTriples);
        	    }
        	}
        	String privateBookmark = privateBookmarkMap.get(resourceUrl);
        	if (privateBookmark!=null) {
        		//bookmark exists
        	    String privateBookmarkTriples = map.get(privateBookmark);
        	    if (privateBookmarkTriples!=null) {
        		    stringBuffer.append(privateBookmarkTriples);
        	    }
        	}
        	String commentsFeed = commentsFeedMap.get(resourceUrl);
        	if (commentsFeed!=null) {
        		//comments feed exists
        		String commentsTriples = map.get(commentsFeed);
        		if (commentsTriples != null) {
        			stringBuffer.append(commentsTriples);
        		}
        	}
        	//mapping of nodes names from back-end to front-end.
        	//mapping matters when there can be more than one describe of a resource.
        	//ie. blank node Bar belonging to resource Foo in one describe and also Bar belonging to resource Foo in another describe
        	String nodes = map.get(NODES);
        	Map<String, String> nodeMapping = new HashMap<String, String>();
        	if (nodes!=null) {
        	    StringTokenizer st = new StringTokenizer(nodes, NODES_DELIM);
        	    while (st.hasMoreTokens()) {
        		    String node = st.nextToken();
        		    // nodeCount runs over the whole response, so every renamed node is unique.
        		    // Node n1 of the first resource becomes n1B0, and the same n1 of the next
        		    // resource becomes n1B1.
        		    String nodeReplace = new StringBuilder(node).append("B").append(nodeCount++).toString();
        		    nodeMapping.put(node, nodeReplace);
        		    String nodeAttribute = map.get(new StringBuilder(node).append(NODE_ATTR_SUFFIX).toString());
        		    if (nodeAttribute!=null) {
        			    // The attribute triple refers to the node by its quoted id. It is
        			    // rewritten to the new id so that it matches the node description written
        			    // below.
        			    String replacedAttribute = nodeAttribute.replace(
        					new StringBuilder("\"").append(node).append("\"").toString(), 
        					new StringBuilder("\"").append(nodeReplace).append("\"").toString());
        			    stringBuffer.append(replacedAttribute);
        		    }
        	    }
        	}
        	// Node descriptions follow the closed resource description as separate rdf:Description
        	// elements keyed by rdf:nodeID.
        	stringBuffer.append(RDF_DESC_XML_End_2);
        	for (String node : nodeMapping.keySet()) {
        		//add nodes
        		String nodeTriples = map.get(node);
        		if (nodeTriples!=null) {
        			stringBuffer.append(RDF_DESC_NODE_XML_Start_1);
                    stringBuffer.append(ServiceBase.escapeStringForXML(nodeMapping.get(node)));
                    stringBuffer.append(RDF_DESC_XML_End_1);
        			stringBuffer.append(nodeTriples);
        			stringBuffer.append(RDF_DESC_XML_End_2);
        		}
        	}
        }
		return describeContents;
	}

	/**
	 * If possible, creates and issues a DESCRIBE query to JFS.
	 * The describeUrls that the describe query should contain are the resourceUrls in 
	 * initial elements list that have no cache entry.
	 * Updates the cache with the describe results.
	 * The finalElements have either a) cache entry value (meaning no describe query needed)
	 * OR b) a new describeed resource. 
	 * If there is a bookmark/comment feed associated to the resource, this will also be described.
	 * 
	 * @param describeUrls
	 * @param initialElements
	 * @param finalElements 
	 * @param bookmarkMap
	 * @param privateBookmarkMap 
	 * @param commentsFeedMap 
	 * @param inBaseline 
	 * @param context
	 * @throws Exception 
	 */
	private void executeDescribeQuery(Map<String, String> describeUrls, Map<String, AggregateCacheEntry> initialElements, Map<String, AggregateCacheEntry> finalElements, Map<String, String> bookmarkMap, Map<String, String> privateBookmarkMap, Map<String, String> commentsFeedMap, String inBaseline, IInternalHttpServiceExecutionContext context) throws Exception { 
		IMultiFetchCacheService service = context.getService(IMultiFetchCacheService.class);
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		
		HttpRequest request = context.getRequest();
		// Baseline requests use a separate cache type. While the baseline is still in progress,
		// results are not cached at all.
		ICacheType cacheType = (inBaseline==null?MultiFetchCacheType.INSTANCE:MultiFetchBaselineCacheType.INSTANCE );
		boolean baselineInProgress = (inBaseline==null ? false : BaselineStatusUtil.getInstance().isBaselineInProgress(
				context, inBaseline));
		
		if (describeUrls.size() > 0) {                              	
        	String queryUrl = null;
        	if (inBaseline == null) {
	        	queryUrl = Config.getInstance().getJFSQueryUrl(); //query
        	}
        	else {
        		// Baseline describes go to the history URL with the baseline id appended as a
        		// parameter after '&'. The history URL is expected to carry a query string
        		// already.
        		queryUrl = new StringBuilder(String.valueOf(Config.getInstance().getJFSHistoryUrl())).append(QUERY_AMP).append(BASELINE_INPUT_PARAMETER).append(EQUAL_STRING).append(inBaseline).toString();
        	}
        	
        	List<String> describeList = new ArrayList<String>(describeUrls.size());
        	for (String url : describeUrls.keySet()) {
        		describeList.add(url);
        	}
        	
        	List <DescribeResult> allDescribeResults;
        	int CHUNK = Config.getInstance().getRDMMultiFetchDescribeSize();
        	if (CHUNK >= 1) {
        		int start = 0;
        		allDescribeResults = new ArrayList<DescribeResult>(describeUrls.size());
        		//ensure to be able to get 'last' chunk, with value of indx incrementing from zero
                for (int i=0; i<describeUrls.size(); i+=CHUNK) {
                	// The same chunking as in getDescribeResponseInput: end is clamped to the list
                	// size, so the last chunk may be short.
                	int end = ((start+CHUNK) < describeUrls.size()) ? (start+CHUNK) : describeUrls.size();
                	List<String> tempList = describeList.subList(start, end);
        			//build describe query
                	String describeQuery = buildDescribeQuery(tempList);
                	List <DescribeResult> describeResults = getDescribeResults(httpClient, queryUrl, describeQuery, request);
                	//no response from query service?
                	if (describeResults == null) {
            			MultiFetchService.getMultiFetchServiceLogger().debug("The DESCRIBE Query return no results\n");//$NON-NLS-1$
            			// A null result from any chunk abandons the whole describe. Nothing is
            			// cached, and finalElements keeps only the entries found in the cache.
            			return;
            		}
                	allDescribeResults.addAll(describeResults);
				    start += CHUNK;
                }
        	}
        	else {
        		//build describe query
        		String describeQuery = buildDescribeQuery(describeList);
        		allDescribeResults = getDescribeResults(httpClient, queryUrl, describeQuery, request);
        		//no response from query service?
            	if (allDescribeResults == null) {
        			MultiFetchService.getMultiFetchServiceLogger().debug("The DESCRIBE Query return no results\n");//$NON-NLS-1$
        			return;
        		}
        	}
        	String currentUser = context.getService(IProjectAreaService.class).getCurrentUser(context);
        	Map<String, String> cachedTagOwnerMap = new HashMap<String, String>(); // tag -> owner
        	if (!allDescribeResults.isEmpty()) { //avoid getowner map query
        		cachedTagOwnerMap = TagOwnerUtil.getOwnerMap(inBaseline, context);
        	}
        	// nodeMap maps a blank node id to the URL of the resource that refers to it.
        	// orphanedNodes holds node triples whose parent has not been seen yet.
        	Map<String, String> nodeMap = new HashMap<String, String>();
        	Map<String, String> orphanedNodes = new HashMap<String, String>();
        	
        	// for comments we create an RDF entry for each description
        	for (DescribeResult result : allDescribeResults) {
        		StringBuffer resourceTriples = new StringBuffer();
        		StringBuffer bookmarkTriples = new StringBuffer();
        		StringBuffer privateBookmarkTriples = new StringBuffer();
        		StringBuffer commentFeedTriples = new StringBuffer();
        		Map<String, String> tagTriples = new HashMap<String, String>(); // tag -> triples
        		Map<String, String> nodeAttrs = new HashMap<String, String>(); // nodeId -> triples
        		        		
        		String about = result.getAboutResourceURL(); // the subject
        		String bookmarkAbout = null;
        		String privateBookmarkAbout = null;
        		String commentFeedAbout = null;
        		String nodeID = null;
        		
        		// For a node result, about becomes its parent's URL, or null if the parent has not
        		// been described yet.
        		if (result.isNode()){
        			// if we previously found the parent this node belongs to set the about
        			// otherwise store this node as an orphan until we find its parent
        			nodeID = result.getAboutResourceURL();
        			about = nodeMap.get(nodeID);
        		}
        		
        		result.getDescribeEntries("key");
            	for (DescribeEntry entry : result.getDescribeEntryList()) {
            		StringBuffer sb = null;
            		String tag = null;
                    // In a baseline only node bindings are separated. Navigation and comment feed
                    // entries are kept as resource triples.
                    if (inBaseline != null) {
                    	if (entry.getBindingType() == BINDING_TYPE.NODE) {
                    		if (!result.isNode()){
                    			nodeMap.put(entry.getValue(), about);
                    			// A node reference is recorded against the parent and written into
                    			// a throwaway buffer. Its text is kept only through nodeAttrs
                    			// below.
                    			sb = new StringBuffer();
                    		}
                    		else{
                    			sb = resourceTriples;
                    		}
                    	}
            			else {
            				sb = resourceTriples;
            			}
                    }
                    else {
                        if (entry.getNamespace().indexOf("http://com.ibm.rdm/navigation") > -1) {
                        	if(entry.getName().equals("tag")) {
                        		// Tag triples go to a throwaway buffer and are held in tagTriples
                        		// until the owner filter decides between public and private
                        		// bookmark triples.
                        		sb = new StringBuffer();
                        		tag = entry.getValue();
                        	}
                        	else {
	                        	sb = bookmarkTriples;
                        	}
                        	// The bookmark URLs are taken at the first navigation entry. They are
                        	// set only when about is a key of bookmarkMap or privateBookmarkMap.
                        	if (bookmarkAbout == null)
                        	{
                    			bookmarkAbout = bookmarkMap.get(about);
                        	}
                        	if (privateBookmarkAbout == null) {
                        		privateBookmarkAbout = privateBookmarkMap.get(about);
                        	}
                        }
                        else if (entry.getBindingType() == DescribeEntry.BINDING_TYPE.NODE) {
                        		nodeMap.put(entry.getValue(), about);
                            	sb = new StringBuffer();
                        }
                        else {
                        	// Comment feed entries are separated only when the query found a feed
                        	// for this resource. Otherwise they stay with the resource triples.
                        	if (commentsFeedMap.get(about)!=null) {
                        		if (entry.getNamespace().indexOf("http://com.ibm.rdm/commentsfeed") > -1) {
                            		sb = commentFeedTriples;
                            		
                            		if (commentFeedAbout == null)
                                	{
                                		commentFeedAbout = commentsFeedMap.get(about);
                                	}
                            	}
                        		else {
                        		        sb = resourceTriples;
                        		}
                        	}
                        	else {
                        		sb = resourceTriples;
                        	}
                        }
                    }
                	sb.append(new StringBuilder("<ns:").append(entry.getName()).append(" xmlns:ns=\"").append(entry.getNamespace()).append("\"").toString());
                	if (entry.getBindingType() == BINDING_TYPE.URI) {
                		sb.append(new StringBuilder(" rdf:resource=\"").append(ServiceBase.escapeStringForXML(entry.getValue())).append("\"/>\n").toString());
                	} else if (entry.getBindingType() == BINDING_TYPE.NODE) {
                		sb.append(new StringBuilder(" rdf:nodeID=\"").append(ServiceBase.escapeStringForXML(entry.getValue())).append("\"/>\n").toString());
                		// nodeAttrs keeps the full reference triple per node id. It is later
                		// stored under the node id plus NODE_ATTR_SUFFIX.
                		nodeAttrs.put(entry.getValue(), sb.toString());
                	} else {
                		sb.append(new StringBuilder(">").append(ServiceBase.escapeStringForXML(entry.getValue())).append("</ns:").append(entry.getName()).append(">\n").toString());
                	}   
                	if (tag != null) {
                		tagTriples.put(tag, sb.toString());
                	}
            	}

        		Map<String, String> tagOwnerMap = TagOwnerUtil.filterInvalidTagsForCurrentUser(new ArrayList<String>(tagTriples.keySet()), cachedTagOwnerMap, currentUser, inBaseline, context);
        		for (String tag : tagOwnerMap.keySet()) {
        			String owner = tagOwnerMap.get(tag);
        			String tagTriple = tagTriples.get(tag);
        			// A null owner marks a shared tag, which goes with the public bookmark. An
        			// owned tag goes with the private bookmark.
        			if (owner == null) {
        				bookmarkTriples.append(tagTriple); // no owner == shared tag
        			} else {
        				privateBookmarkTriples.append(tagTriple);
        			}
        		}
        		// save the describe result into the cache
        		Map<String, String> triplesMap;
    			// A node result whose parent was not found has a null about, so get returns null
    			// and the node becomes an orphan.
    			AggregateCacheEntry aggregateCacheEntry = initialElements.get(about);
    			if (aggregateCacheEntry != null) { // might be null if the nav aggregate is the first entry for this resource
    				triplesMap = (Map<String, String>)aggregateCacheEntry.getContents();
    	        	if (triplesMap == null)
    	        		triplesMap = new HashMap<String, String>();
    	        	if (result.isNode()) { // result is for a node belonging to a resource in the current set
    	        		triplesMap.put(nodeID, resourceTriples.toString());
    	        		// continue skips setContents, the cache update and finalElements. The node
    	        		// triples reach the entry only through the contents map it already holds.
    	        		continue;
    	        	} else {
    				    // save the resource itself
						triplesMap.put(about, resourceTriples.toString());
    					
    					// there is some chance that an node result could have been returned before the resource
    					// it belongs to, so check for and add any orphans now
    					List<String> adoptedOrphans = new ArrayList<String>();
    					// Node results may arrive before their parent, so orphans whose recorded
    					// parent is this resource are moved into its map now. Orphans never
    					// claimed are dropped when the method returns.
    					for (String orphan : orphanedNodes.keySet()) {
    						String orphanParent = nodeMap.get(orphan);
    						if (orphanParent != null && orphanParent.equals(about)) {
    							triplesMap.put(orphan, orphanedNodes.get(orphan));
    							adoptedOrphans.add(orphan);
    						}
    					}
    					
    					// delete any adopted orphans from the list
    	            	for (String adoptedOrphan : adoptedOrphans) {
    	        			orphanedNodes.remove(adoptedOrphan);
    	        		}
    	            	
    	            	if (!result.isNode() && !(nodeAttrs.keySet().isEmpty())) { // only for parent resources
    	            		// save a list of the nodes for this resource
    	            		StringBuffer nodeListString = new StringBuffer();
    	            		for (String node : nodeAttrs.keySet()) {
    	            			// The list is stored under NODES, comma-separated.
    	            			// generateResourceDescribeRDF splits it on NODES_DELIM to rename
    	            			// and emit each node.
    	            			nodeListString.append(node + NODES_DELIM);
    	            			triplesMap.put(node + NODE_ATTR_SUFFIX, nodeAttrs.get(node));
    	            		}
    	            			
    	            		// remove trailing comma
    	            		if (nodeListString.length() > 0)
    	            			nodeListString.deleteCharAt(nodeListString.length() - 1);
    	            		triplesMap.put(NODES, nodeListString.toString());
    	            	}
    	            	
    	                if (bookmarkAbout != null) {
    	                    triplesMap.put(bookmarkAbout, bookmarkTriples.toString());          
    	                }
        	            if (privateBookmarkAbout != null) {
        	            	triplesMap.put(privateBookmarkAbout, privateBookmarkTriples.toString());
            	        }
        		        if (commentFeedAbout != null) {
        			        triplesMap.put(commentFeedAbout, commentFeedTriples.toString());
        		        }
    	        	}
        			// The entry goes to finalElements even when caching is skipped for an
        			// in-progress baseline.
        			aggregateCacheEntry.setContents(triplesMap);        		            	
	            	if (!baselineInProgress) {
	        	        //cache
	        	        service.updateResourceContent(cacheType, aggregateCacheEntry);
	            	}
        			finalElements.put(about, aggregateCacheEntry);
    			} else { // putting node into orphans for later processing
    				if (nodeID != null) {
    					orphanedNodes.put(nodeID, resourceTriples.toString());
    				}
    			}
        	}
        }
	}

	/**
	 * Constructs a DESCRIBE query given the list of describeList.
	 * 
	 * @param describeList
	 * @return DESCRIBE query SPARQL string
	 */
	private String buildDescribeQuery(List<String> describeList) {
		StringBuffer describeQuery = new StringBuffer("DESCRIBE ");
    	//describe urls without resoluton
    	//compose as describe <resource1> <resource2>
    	for (String url : describeList) {
    		describeQuery.append(new StringBuilder("<").append(url).append("> ").toString());
    	}
    	return describeQuery.toString();
	}

	/**
	 * Performs a DESCRIBE query to the query service for describeUrls and
	 * interprets results from service.
	 * 
	 * @param httpClient
	 * @param queryUrl
	 * @param describeQuery
	 * @param request
	 * @return describe results
	 * @throws Exception
	 */
	private List<DescribeResult> getDescribeResults(IHttpClientWrapperService httpClient, String queryUrl, String describeQuery, HttpRequest request) throws Exception {
		HttpResponse jfsResponse = httpClient.query(queryUrl, describeQuery, request);
		try	{
			// A 401 is thrown as an error. Other statuses are handed to the parser as they are.
			if (jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)//401
				throw new UnexpectedResponseException(jfsResponse);
				                	
			// After the query and getting the result, parse the result
			DescribeQueryResultsParser dp = new DescribeQueryResultsParser(jfsResponse.getEntity().getContent(), true);
			// A null return tells the caller to stop describing.
			if (dp == null || dp.getDescribeResults() == null) {
				return null;
			}
			return dp.getDescribeResults();
		} 
		finally {
			// The response is always released, whether parsing succeeded or threw.
			if (jfsResponse != null) {
				httpClient.finalizeResponse(jfsResponse);
		    }
		 }
	}

	/**
	 * For each resource found in initial elements,
	 * checks cache if there is a cached value corresponding to the resourceUrl and timestamp/bsid in initialElements.
	 * Those present are added to the finalElements.
	 * Those values not present in the cache, need to be issued in the subsequent describe query.
	 * For these, resourceUrl is added to the describeUrls and, if an older cache entry exists for that key,
	 * it is merged with the current aggregate elements and put back into initialElements
	 * as a preliminary cache entry.
	 * 
	 * @param describeUrls
	 * @param initialElements
	 * @param bookmarkMap
	 * @param context
	 * @param inBaseline 
	 * @return Map
	 */
	private Map<String, AggregateCacheEntry> getCachedElementsAndUpdateDescribeUrls(Map<String, String> describeUrls, Map<String, AggregateCacheEntry> initialElements, Map<String, String> bookmarkMap,  Map<String, String> privateBookmarkMap, Map<String, String> commentsFeedMap, String inBaseline, IInternalHttpServiceExecutionContext context) {
		Map<String, AggregateCacheEntry> finalElements = new HashMap<String, AggregateCacheEntry>();
		IMultiFetchCacheService service = context.getService(IMultiFetchCacheService.class);
		ICacheType cacheType = (inBaseline==null?MultiFetchCacheType.INSTANCE:MultiFetchBaselineCacheType.INSTANCE );
		//want to update initialElement map with these fresh elements
		Map<String, AggregateCacheEntry> possiblyFreshElements = new HashMap<String, AggregateCacheEntry>(); 
        for (String key : initialElements.keySet()) {
        	//any entry in this list is a bookmark/comment feed or has a bookmark/comment feed associated with it
        	//need to query for both bookmark and normal values
        	IAggregateCacheEntry entry = initialElements.get(key);
        	//first check for a cache entry that corresponds to resource and timestamp and has not expired
        	AggregateCacheEntry cacheEntry = (AggregateCacheEntry) service.getCacheEntry(cacheType, entry, context);
        	if (cacheEntry!= null) {
        		//the cache entry exists
        		finalElements.put(entry.getUrl(), cacheEntry);
        	} 
        	else {
        		//the cache entry either does not exist or has expired, need to issue describe
        			
        		//check for item with nav/commfeed
        	    cacheEntry = (AggregateCacheEntry) service.getCacheEntry(cacheType, key, context);
        	    if (cacheEntry!=null) {
        		        //the cache entry is just missing the changed elements
        		        AggregateCacheEntry clone = MultiFetchCacheType.cloneAndMergeEntry(cacheEntry, entry.getAggregateElements());
        		        possiblyFreshElements.put(key, clone);
        	    }
                // Both missing and outdated entries are described.
                describeUrls.put(entry.getUrl(), entry.getUrl());
        	}
        }
        // Merged entries replace the originals after the loop, so the loop reads the entries as
        // the query produced them.
        initialElements.putAll(possiblyFreshElements);
		return finalElements;
	}

	/**
	 * Performs the query to the query service and interprets query service results.
	 * Returned resources, bookmarks, comment feeds are added to the initialElements.
	 * A bookmark corresponding to a resourceUrl is added to the bookmarkMap, with resourceUrl mapping to bookmarkUrl
	 * A comment feed corresponding to resourceUrl has an entry in commentsFeedMap with resourceUrl mapping to feedUrl
	 * This method also does some peeking ahead in the results.  The reason for this is because
	 * the query page only tells if there are more results to browse.  Does not tell if 
	 * the returned results had successive double bookmark hits.  Since the max value should return
	 * in a page, the peek ahead is started when the currentNumberOfResults is within the max number expected.
	 * -If the peek ahead finds both resource/bookmark, add entry bookmark map and add to initialElement list.
	 * -If the peek ahead finds both resource/feed, add to initialElement list and in commentsFeedMap with resourceUrl mapping to feedUrl
	 * -If the peek ahead find just a feed for that resource, the the comment feed is returned, and the comment feed for the resource are provided.
	 * The id property of the resource and bookmark url has to match.
	 * Only keeps a result if the limit of the query has not been reached.
	 * And if peek ahead succeeds, then the next page of contents is loaded.
	 *
	 * 
	 * @param sparql
	 * @param bookmarkMap
	 * @param privateBookmarkMap 
	 * @param commentsFeedMap 
	 * @param pageSize
	 * @param limit
	 * @param nextPage
	 * @param inBaseline 
	 * @param context
	 * @return the found elements, keyed by resource url
	 * @throws Exception
	 */
	private Map<String, AggregateCacheEntry> executeQueryForRelevantHits(String sparql, Map<String, String> bookmarkMap,  Map<String, String> privateBookmarkMap, Map<String, String> commentsFeedMap, int pageSize, long limit, String [] nextPage, String inBaseline, IInternalHttpServiceExecutionContext context) throws Exception {
		HttpRequest request = context.getRequest();
		//next request's query params should look exactly same (except for next page number) unless pageSize is specified
		Map <String, String[]> parameterMap = new HashMap<String, String[]>(); 
		// A new map is built, so the size, baseline and context overrides do not touch the
		// request's own parameters.
		parameterMap.putAll(RequestUtils.getParameterMap(request));
		if (pageSize > 0)
			parameterMap.put("size", new String[]{String.valueOf(pageSize)});
		if (inBaseline != null) {
			parameterMap.put("baseline", new String[] {inBaseline});
		}
		// The owning-context header supplies context only when the request did not give it as a
		// parameter.
		Header resourceContextHeader = request.getFirstHeader("net.galbenia.jfs.owning-context");
		if (resourceContextHeader != null && !parameterMap.keySet().contains("context")) {
			parameterMap.put("context", new String[] {resourceContextHeader.getValue()});
		}
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		Map<String, AggregateCacheEntry> elements = new HashMap<String, AggregateCacheEntry>();//key = href, value = IAggregateCacheEntry 
		List<String> excludedElements = new ArrayList<String>(); //in a next page already, but might appear as a result on this page
        HttpResponse jfsResponse = null; 
        String nextQueryResultsPage = nextPage[0];
        long curResultCount = 0;
        try	{
		    // Pages are read until pageSize distinct resources are counted or no next page
		    // remains. A pageSize of 0 or less reads nothing, returns no elements and leaves
		    // nextPage as given.
		    while(curResultCount < pageSize) {             		
			    QueryResults queryResults = null;
			    // Only the first iteration can run the SPARQL query, and only when no next page
			    // was passed in.
			    if (nextQueryResultsPage == null) {
				    //query with given arguments
			        queryResults = QueryServiceUtil.querySparql(sparql.toString(), context, parameterMap, false);
			    }
			    else {
			 	    //get the given 'next' page contents.
	                String frontSideURL = Config.getInstance().getRDMFrontSideURL();
	                //relativize
       	            String nextPageUrl = RelativeUriUtil.resolveRelativeUri(new StringBuilder(String.valueOf(frontSideURL)).append("/").append(RRCConstants.Service.MultiFetch.getName()).toString(), nextQueryResultsPage); //$NON-NLS-1$    	    	                                	    	                                
       	            //resolve
       	            nextPageUrl = RelativeUriUtil.resolveRelativeUri(Config.getInstance().getJFSBaseQueryUrl(), nextPageUrl);
       	            // The previous page's response is released before the next fetch. The last one
       	            // is released in finally.
       	            if (jfsResponse != null) {
       	                httpClient.finalizeResponse(jfsResponse);
       	                jfsResponse = null;
       	            }
       	            jfsResponse = httpClient.getResource(nextPageUrl, request);
		             	       	                
                    // Any non-200 next page is an error here, while the describe and peek-ahead
                    // fetches reject only 401.
                    if (jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)//200
			       	    throw new UnexpectedResponseException(jfsResponse);

   			       	//get content minus exclusion list: exclusion list is the set of resources associated to this current page's contents 
   			       	SimpleCacheService simpleCacheService = context.getService(SimpleCacheService.class);
   			       	@SuppressWarnings("unchecked")
					List<String> exclusions = (List<String>)simpleCacheService.getResourceContent(SimpleCacheType.INSTANCE, nextPageUrl, context);
   			       	if (exclusions!=null) {			                             
   			       	    excludedElements.addAll(exclusions);
   			       	}
              	    InputStream inputStream = jfsResponse.getEntity().getContent();
              	    QueryResultsParser qp = new QueryResultsParser(inputStream);				    	    				       	    	
              	    queryResults = qp.getQueryResults();	  
                    // A page that cannot be parsed is logged and treated as empty, so paging can
                    // continue.
                    if (queryResults == null) {
                    	logger.error(NLS.bind(ServerMessages.QueryServiceUtil_Null_Query_Results, sparql));
                    	logger.error(NLS.bind(ServerMessages.Multi_Fetch_Results_Next_Page, nextPageUrl));
	                    queryResults = new QueryResults();
                    }
			    }
			    //process the query results page
			    curResultCount = processQueryResults(bookmarkMap, privateBookmarkMap, commentsFeedMap, elements, curResultCount, limit, inBaseline, queryResults);     
			   
			    //remove excluded elements
                for (String excluded : excludedElements) {
               	    // Exclusions accumulate across pages and are applied after each page.
               	    if (elements.keySet().contains(excluded)) {
                        elements.remove(excluded);
                    }
                }
                //get result's timestamp
                if (queryResults.getLastIndexedResourceTimeStamp()!=null) {
                	//declare the timestamp
                	context.getResponse().addHeader("X-Last-Modified-XSD", queryResults.getLastIndexedResourceTimeStamp());
                }

                if (queryResults.getNextPageUrl() == null) {
                    //there are no more pages
         		    nextQueryResultsPage = null;
                    break;
                }
                else {
                    nextQueryResultsPage = queryResults.getNextPageUrl();	                    
                    // The next URL is resolved against the JFS base query URL and then against the
                    // front-side multifetch URL, the reverse of the steps taken before fetching a
                    // next page.
                    nextQueryResultsPage = RelativeUriUtil.resolveRelativeUri(Config.getInstance().getJFSBaseQueryUrl(), nextQueryResultsPage);
                    nextQueryResultsPage = RelativeUriUtil.resolveRelativeUri(new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(RRCConstants.Service.MultiFetch.getName()).toString(), nextQueryResultsPage); //$NON-NLS-1$    	    	                                	    	                                
                }
		    }
		    // nextPage[0] is the first page not yet read, or null when all pages were read.
		    nextPage[0] = nextQueryResultsPage;  
		    if (nextPage[0] != null) {
                List<String> newExcludedElements = new ArrayList<String>();
                // Peeking may move nextPage past pages that add no new resources, or set it to
                // null.
                peekAhead(elements, bookmarkMap, privateBookmarkMap, commentsFeedMap, limit, nextPage, newExcludedElements, inBaseline, context);
                //if the nextPage was changed b/c the peek ahead worked, then remove that page's content and update the simple cache
                if (nextPage[0] !=  null && newExcludedElements.isEmpty() == false) {
            		//an exclusion list for next page exists, update the simplecache
         		    String frontSideURL = Config.getInstance().getRDMFrontSideURL();
            		    //need to make relative to front side first, then
         		        //resolve with jfs
            		String nextPageUrl = RelativeUriUtil.resolveRelativeUri(new StringBuilder(String.valueOf(frontSideURL)).append("/").append(RRCConstants.Service.MultiFetch.getName()).toString(), nextPage[0]); //$NON-NLS-1$    	    	                                	    	                                
       		        nextPageUrl = RelativeUriUtil.resolveRelativeUri(Config.getInstance().getJFSBaseQueryUrl(), nextPageUrl);
                    SimpleCacheService simpleCacheService = context.getService(SimpleCacheService.class);
                    // Stored under the absolute JFS URL of the next page, the same key that is
                    // read when that page is fetched. This way the next request drops the
                    // resources already returned here.
                    simpleCacheService.updateResourceContent(SimpleCacheType.INSTANCE, new SimpleCacheEntry(nextPageUrl, newExcludedElements));
            	 }
            }
        	
		    return elements;
        } 
        finally {
        	if (jfsResponse != null) {
				httpClient.finalizeResponse(jfsResponse);
		    }
		 }
	}
		
	/**
	 * Proccesses the query results.
	 * For each result, if href type uri, add value to elements list.
	 * If bookmark, add value to elements list and add resourceUri/bookmarkUri to bookmarkMap
	 * If commentsfeed, add value to elements list and add resourceUri/commentsFeedUri to commentsFeedMap
	 * 
	 * @param bookmarkMap
	 * @param privateBookmarkMap 
	 * @param commentsFeedMap 
	 * @param elements
	 * @param curResultCount
	 * @param limit
	 * @param inBaseline 
	 * @param queryResults
	 * @return modified results count
	 */
	private long processQueryResults(Map<String, String> bookmarkMap,  Map<String, String> privateBookmarkMap, Map<String, String> commentsFeedMap, Map<String, AggregateCacheEntry> elements, long curResultCount, long limit, String inBaseline, QueryResults queryResults) {
		if (queryResults != null) {
		    for (Result result : queryResults.getResults()) {
			    String resourceUri = null; 
                if (result.getBindingByName(RESOURCE_PROPERTY) != null) {
			        resourceUri = result.getBindingByName(RESOURCE_PROPERTY).getUri();
                }
                // A row adds the resource only when both resource and etag are bound.
                if (resourceUri != null && result.getBindingByName(ETAG_PROPERTY) != null) {
			        String etagUri = result.getBindingByName(ETAG_PROPERTY).getLiteral().getContent();
			    	   				    	
				    //build aggregate cache entities
				    curResultCount = addElementEntry(elements, resourceUri, resourceUri, etagUri, curResultCount, limit);				    	
			    }
                // In a baseline, the baseline id is added as a second key, so entries for the same
                // resource are told apart per baseline.
                if (resourceUri!=null && inBaseline!=null) {
                	//baseline add in baselineid part of resourceuri to aggregate
                	curResultCount = addElementEntry(elements, resourceUri, resourceUri, inBaseline, curResultCount, limit);	
                }
			    if (result.getBindingByName(BOOKMARK_PROPERTY) != null && result.getBindingByName(BOOKMARK_ETAG_PROPERTY) != null) {
				    String graphUri = result.getBindingByName(BOOKMARK_PROPERTY).getUri();
				    String graphEtag = result.getBindingByName(BOOKMARK_ETAG_PROPERTY).getLiteral().getContent();
					// bookmarkScope is read without a null check, so it must be bound whenever
					// bookmark and bookmarkEtag are.
					String graphScope = result.getBindingByName(BOOKMARK_SCOPE_PROPERTY).getLiteral().getContent();
					
					Scope scope = Scope.fromValue(graphScope);
					
					// Any scope other than PUBLIC is treated as private.
					if (scope == Scope.PUBLIC)
						bookmarkMap.put(resourceUri, graphUri);
					else
						privateBookmarkMap.put(resourceUri, graphUri);
							
				    //build aggregate cache entities
					curResultCount = addElementEntry(elements, resourceUri, graphUri, graphEtag, curResultCount, limit);				    	
                }
                if (result.getBindingByName(COMFEED_PROPERTY) != null && result.getBindingByName(COMFEED_ETAG_PROPERTY) != null) {
				    String graphUri = result.getBindingByName(COMFEED_PROPERTY).getUri();
				    String graphEtag = result.getBindingByName(COMFEED_ETAG_PROPERTY).getLiteral().getContent();
			        commentsFeedMap.put(resourceUri, graphUri);
				    //build aggregate cache entities
				    curResultCount = addElementEntry(elements, resourceUri, graphUri, graphEtag, curResultCount, limit);				    	
			    }
			    // addElementEntry lets the count reach limit + 1 on the first resource past the
			    // limit, without storing that resource. Stepping back keeps the returned count at
			    // limit. With limit 10, the eleventh new resource makes the count 11, is not
			    // stored, and 10 is returned.
			    if (limit > 0 && curResultCount > limit) {
				    //the upper bound limit for distinct resources to find has been reached
				    //end loop
			        curResultCount-=1;
				    break;
				 }
           }
		}
        return curResultCount;
	}

	/**
	 * For a given resourceUri/resourceTimestamp, create and add a href / timestamp pair
	 * to the aggregate cache list.
	 * If this pair does not already exist.  Is a new pair.
	 * If limit has not been reached, increments currentResultsCount by one.
	 * 
	 * @param elements
	 * @param resourceUri
	 * @param aggregateResource
	 * @param aggregateKey
	 * @param curResultCount
	 * @param limit
	 * @return modified current results count 
	 */
	private long addElementEntry(Map<String, AggregateCacheEntry> elements, String resourceUri, String aggregateResource, String aggregateKey, long curResultCount, long limit) {
		IAggregateCacheEntry aggregateElementEntry = elements.get(resourceUri);
		AggregateElement aggregateElement = new AggregateElement(aggregateResource, aggregateKey);
		// Only the first element of a resource counts toward the limit, and a limit of 0 or less
		// means no limit. Further elements for the same resource, such as its bookmark or comment
		// feed, are added without counting. An element equal to one already present is not added
		// twice.
		if(aggregateElementEntry == null) { 
		    //not more than the limit was issued from the query service
    		if ((limit > 0 && curResultCount < limit) || //under the limit and above cannot be zero
    			!(limit > 0)) { //limit is less than 1, zero is not a valid value in this process
               	//this is first entry for a key, add to entity
		    	List<AggregateElement> aggregateElements = new ArrayList<AggregateElement>();
				aggregateElements.add(aggregateElement);
		        elements.put(resourceUri, new AggregateCacheEntry(resourceUri, aggregateElements, null));
    		}
			//always increase so you know if the upper bound + 1 is reached
    		curResultCount+=1;               				    		
		}
		else if(!aggregateElementEntry.getAggregateElements().contains(aggregateElement)) { 
			//not the limit,
			//this is a second result for a given key, so do not increase the count, multiple entries for the same remote resource (bm or comfeed)
		    //add to existing elements list
			aggregateElementEntry.getAggregateElements().add(aggregateElement);
		}
		return curResultCount;
	}

	/**
	 * Once a maximum numbers of hits is reached, or a
	 * canned page amount has been reach, then the query
	 * is repeated for this 'next' page 
	 * and more hits are desired.  Look ahead in results to assess any
	 * double resource/bookmark or resource/commentfeed hits
	 * and filter them out while keeping the next page of results intact.
	 * The algorithm: A call is made to the query for the next page's contents,
	 * just the result is not used in the returned pageUrl.  
	 * Be aware that each successive call will increase the number of results by
	 * at most one hit.  This makes sense as comments/bookmarks of resources
	 * are on other page replays should pick up the few entries above was set max.
	 * As soon as results of 'next' page > results of this page, the next page is updated.
	 * There is also a guard, whereby if the request for a page fails with an internal server error, the next page is set to null.
	 * The resources of this page that also appear on the 'next' page are added to excludedElements.
	 *  
	 * @param elements 
	 * @param bookmarkMap
	 * @param commentsFeedMap 
	 * @param limit
	 * @param nextQueryResultsPage
	 * @param excludedElements 
	 * @param inBaseline 
	 * @param context Current service execution context
	 * @throws Exception
	 */
	private void peekAhead(Map<String, AggregateCacheEntry> elements, Map<String, String> bookmarkMap, Map<String, String> privateBookmarkMap, Map<String, String> commentsFeedMap, long limit, String[] nextQueryResultsPage, List<String> excludedElements, String inBaseline, IInternalHttpServiceExecutionContext context) throws Exception {
		long curResultCount = 0;
		HttpRequest request = context.getRequest();
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		// Reads following pages until one adds at least one resource not already in elements,
		// after double hits have been taken out.
		while(curResultCount < 1 && nextQueryResultsPage[0] != null) {
			Map<String, AggregateCacheEntry> localElements = new HashMap<String, AggregateCacheEntry>();
			// The copy keeps elements untouched while the next page is tried. Only entries matched
			// to a bookmark are copied back.
			localElements.putAll(elements);
			Map<String, String> localBookmarkMap = new HashMap<String, String>();
			Map<String, String> localPrivateBookMarkMap = new HashMap<String, String>();
			Map<String, String> localCommentsFeedMap = new HashMap<String, String>();
         	String nextPageUrl = RelativeUriUtil.resolveRelativeUri(new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(RRCConstants.Service.MultiFetch.getName()).toString(), nextQueryResultsPage[0]); //$NON-NLS-1$    	    	                                	    	                                
       	    nextPageUrl = RelativeUriUtil.resolveRelativeUri(Config.getInstance().getJFSBaseQueryUrl(), nextPageUrl);       
         	
			HttpResponse jfsResponse = null;
			try	{
				jfsResponse = httpClient.getResource(nextPageUrl, request);
                
				// Only a 401 is rejected here. Other statuses are handed to the parser as they
				// are.
				if (jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)//401
				    throw new UnexpectedResponseException(jfsResponse);
              	
	       	    InputStream inputStream = jfsResponse.getEntity().getContent();
	       	    QueryResultsParser qp = new QueryResultsParser(inputStream);				    	    				       	    	
				QueryResults queryResults = qp.getQueryResults();	      	
				
				//compare the page with the elements returned in the next queryResults
                processQueryResults(localBookmarkMap, localPrivateBookMarkMap, localCommentsFeedMap, localElements, curResultCount, limit, inBaseline, queryResults);
				
                //calculate difference in elements list
				//new results count is existing count from existing elements +1.  
                //Since only the last element in the returned list is a potential double hit
                curResultCount = localElements.size() - elements.size();//points to the next page's first element
                   
			    // Only bookmarks are merged back here. Comment feeds found on the next page for
			    // existing resources are not.
			    if (curResultCount > 0) {//are there are increases in the results?
			    	//which resources, were listed both as a resource and bookmark
			    	for (String resourceUri : localBookmarkMap.keySet()) {
			    		if (elements.get(resourceUri) != null) {
			    			//resource was listed both as element and has a bookmark, add the bookmark to the primary bookmark map
			    			String bookmarkUri = localBookmarkMap.get(resourceUri);
			    			bookmarkMap.put(resourceUri, bookmarkUri);
			    			//the resourcebookmark entry was added later to the localElement map, so add this one as well to the elements map, overriding previous version
			    			AggregateCacheEntry aggregateCacheEntry = localElements.get(resourceUri);			    		
			    			//be sure to reset the overall elements list to the new list, as the older resource-only entry needs to be replaced. 
			    			elements.put(resourceUri, aggregateCacheEntry);
			    			// Each resource is excluded and subtracted once, even if it has both a
			    			// public and a private bookmark.
			    			if (excludedElements.contains(resourceUri)==false) {
			    				excludedElements.add(resourceUri);
								curResultCount-=1;	    				
			    			}			    	   			
			    		}
			    	}
			    	for (String resourceUri : localPrivateBookMarkMap.keySet()) {
			    		if (elements.get(resourceUri) != null) {
			    			//resource was listed both as element and has a bookmark, add the bookmark to the primary bookmark map
			    			String bookmarkUri = localPrivateBookMarkMap.get(resourceUri);
			    			privateBookmarkMap.put(resourceUri, bookmarkUri);
			    			//the resourcebookmark entry was added later to the localElement map, so add this one as well to the elements map, overriding previous version
			    			AggregateCacheEntry aggregateCacheEntry = localElements.get(resourceUri);			    		
			    			//be sure to reset the overall elements list to the new list, as the older resource-only entry needs to be replaced. 
			    			elements.put(resourceUri, aggregateCacheEntry);
			    			if (excludedElements.contains(resourceUri)==false) {
			    				excludedElements.add(resourceUri);
								curResultCount-=1;	    				
			    			}			    	   			
			    		}
			    	}
			    }	
			    if (curResultCount >= 1) {
			    	//there is an increase in results, so end loop
			    	//and break
			    	break;
			    }
			    //else there is no increase in results
		        //keep looping
		        String nextPageValue = queryResults.getNextPageUrl();
				// A page that adds nothing is skipped: the next link moves past it to the page
				// after it.
				if (nextPageValue!=null) {
                    nextPageValue = RelativeUriUtil.resolveRelativeUri(Config.getInstance().getJFSBaseQueryUrl(), nextPageValue);
                    //relativize and resolve again to make sure contents are same. 
					nextPageValue = RelativeUriUtil.resolveRelativeUri(new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(RRCConstants.Service.MultiFetch.getName()).toString(), nextPageValue); //$NON-NLS-1$    	    	                                	    	                                
				}
                nextQueryResultsPage[0] = nextPageValue;
			} 
            catch (RRSException rrsException) {
            	//if k+1 page had total request failure, stop looking.
            	//This returns valid results before hitting canned page limits and 
            	//also if upper boundary worked just fine, no attempt to peek ahead.
            	if (rrsException.getErrorCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
        			nextQueryResultsPage[0] = null;  
            		return;
            	}
            	throw rrsException;
            }
			finally {
				if (jfsResponse != null) {
					httpClient.finalizeResponse(jfsResponse);
				}
			 }
		}
	}

	/**
	 * Relativize and process the query
	 * 
	 *
	 * @param q query
	 * @param s searchtext
	 * @param n namespace
	 * @param d describe
	 * @param mode mode
	 * @param fConstraint
	 * @param context Current service execution context
	 * @param queryResponse
	 * @param replacedProperties
	 * @param textSearchResults
	 * @param limit 
	 * @param describeList 
     * @return String the generated sparqlQuery for the multiFetch
	 * @throws Exception 
	 */
	private String calculateSparqlQuery(String q, String s, String n, String d, MODE mode, CONSTRAINT_CONDITIONS fConstraint, IInternalHttpServiceExecutionContext context, QueryResponse[] queryResponse, Map<String, String> replacedProperties, List <SearchResult> textSearchResults, HashMap<String, String> returnParams, long [] limit, List<String> describeList) throws Exception {
		//convert query parameter + searchtext on back-end
        String generatedSparqlQuery = QueryServiceUtil.generateSparqlQuery(q, s, null, n, d, context, null, queryResponse, replacedProperties, textSearchResults, returnParams, false);
        String inBaseline = returnParams.get(INBASELINE_INPUT_PARAMETER);
        if (generatedSparqlQuery == null) {
        	return null;
        }
        //saving the value as programattic control of the triples to return.
        //Also check if this is multiple of the provided limit
        String check = "LIMIT ";
        // The LIMIT value runs from after "LIMIT " to the next newline. A LIMIT without a
        // following newline makes substring throw. An unparseable value leaves the default.
        int limitIndex = generatedSparqlQuery.indexOf(check);
        limit[0] = QueryServiceUtil.MAX_JFS_QUERY_RESULTS_DEFAULT; //default limit
        if (limitIndex > -1) {
        	//get limit value
        	String limitValue = generatedSparqlQuery.substring(limitIndex + check.length(), generatedSparqlQuery.indexOf("\n", limitIndex));
        	try {
        	    limit[0] = Long.valueOf(limitValue);
        	}
        	catch(Exception e) {
        	
        	}
        }

        /*DESCRIBE path will opt for <resource> or resource in [<res1>, <res2>].
        All others go to query service.
        */
        
        //see if multifetch.q parameter is resource= <...> with limit
        //if is, set multifetch.describelist accordingly and return original sparql query
		if (s==null && q!=null && inBaseline==null) {
    		// Matches q of the form resource=<url> or resource in [<a>, <b>], each optionally
    		// followed by /limit=n.
    		final String resourceEquals = "resource\\s*=\\s*\\<[^\\<]*\\>\\s*(/limit=-?\\d+)?";
    		final String resourceIn = "resource\\sin\\s\\[[^\\[]*\\]\\s*(/limit=-?\\d+)?";
    		boolean matches = Pattern.matches(resourceEquals, q) 
    			           	|| Pattern.matches(resourceIn, q);
    		if (matches) {
    			//find the brackets contents
	            int resourceStart = q.indexOf(LESS_THAN_SPARQL);
                // Every <...> in q is taken as a resource URL, up to limit[0] entries. For
                // resource in [<a>, <b>] the list is a, b.
                while (resourceStart > -1 && describeList.size() < limit[0]) {
		            int resourceEnd = q.indexOf(GREATER_THAN_SPARQL, resourceStart);
		            if (resourceEnd > -1) {
		                describeList.add(q.substring(resourceStart + 1, resourceEnd));
		                resourceStart = q.indexOf(LESS_THAN_SPARQL, resourceEnd);
		            }
		            else {
		            	break;
		            }
	            }
    		}
		}
		// A null return with a non-empty describeList selects the DESCRIBE path in
		// doPerformMultiFetch.
		if (!describeList.isEmpty()) {
			//expect to DESCRIBE
			return null;
		}
		
		StringBuffer sparql = new StringBuffer(generatedSparqlQuery);	
		// In a baseline the generated query is used unchanged: no etag bindings, no LIMIT scaling
		// and no ORDER BY.
		if (inBaseline==null) {
			//add the etag (and bookmark / comment feed) bindings to the query
			if (mode == MultiFetchSettings.MODE.BASIC) {                    	
				if (sparql.indexOf(PREFIX_JAZZ_SPARQL) < 0) {
					// Inserted before the last PREFIX line so that it stays in the prologue. The
					// generated query must already contain a PREFIX, since lastIndexOf returning
					// -1 would make insert throw.
					sparql.insert(sparql.lastIndexOf(PREFIX_SPARQL), PREFIX_JAZZ_SPARQL);
				}
				if (sparql.indexOf("DISTINCT") == -1) {
					// DISTINCT goes after "SELECT ", assuming a single character between SELECT
					// and its first variable.
					sparql.insert(sparql.indexOf(SELECT_SPARQL) + SELECT_SPARQL.length() + 1,
						"DISTINCT ");
				}  
            	// indexOf(WHERE) - 1 places the variable before the character preceding WHERE,
            	// which is assumed to be a space.
            	sparql.insert(sparql.indexOf(WHERE_SPARQL)-1, ETAG_SPARQL_VAR + " ");		        		
				
				//add etags to result set, @startingPosition before last }
		        sparql.insert(sparql.lastIndexOf(CLOSE_BRACKET_SPARQL), 
    		                "    " + //tab 
    		                "?resource " + 
    		                "jazz:etag ?etag . \n");

              }
		      else {//EXTENDED or EXTENDED_COMMENT: bookmarks are included in the results
                	String currentUser = context.getService(IProjectAreaService.class).getCurrentUser(context);
                	if (sparql.indexOf(PREFIX_JAZZ_SPARQL) < 0) {
			        	sparql.insert(sparql.lastIndexOf(PREFIX_SPARQL), PREFIX_JAZZ_SPARQL);
			        }
			        if (sparql.indexOf(PREFIX_NAV_SPARQL) < 0) {
				        sparql.insert(sparql.lastIndexOf(PREFIX_SPARQL), PREFIX_NAV_SPARQL);
                    }
			        if (sparql.indexOf(PREFIX_DC_SPARQL) < 0) {
					    sparql.insert(sparql.lastIndexOf(PREFIX_SPARQL), PREFIX_DC_SPARQL);
                    }
			        if (mode == MultiFetchSettings.MODE.EXTENDED_COMMENT) {
				        if (sparql.indexOf(PREFIX_COMFEED_SPARQL) < 0) {
				        	sparql.insert(sparql.lastIndexOf(PREFIX_SPARQL), PREFIX_COMFEED_SPARQL);
                        }
                    }
			        // When ?etag already occurs in the query it is not selected a second time.
			        if (sparql.indexOf(ETAG_SPARQL_VAR)>-1) {
					    //etags exist in original query as condition, do not repeat them.
					    if (sparql.indexOf("DISTINCT") == -1) {
						    sparql.insert(sparql.indexOf(SELECT_SPARQL) + SELECT_SPARQL.length() + 1,
							    "DISTINCT ");
					    }  
                    	sparql.insert(sparql.indexOf(WHERE_SPARQL)-1, 
				    		"?bookmark ?bookmarkEtag ?bookmarkScope ");
                    }
			        else {
		                if (sparql.indexOf("DISTINCT") == -1) {
			                sparql.insert(sparql.indexOf(SELECT_SPARQL) + SELECT_SPARQL.length() + 1,
				                "DISTINCT ");
		                }  
                    	sparql.insert(sparql.indexOf(WHERE_SPARQL)-1, 
				    		"?etag ?bookmark ?bookmarkEtag ?bookmarkScope ");            				        				           
			        }
			        if (mode == MultiFetchSettings.MODE.EXTENDED_COMMENT) { //comment feed included if requested
		                sparql.insert(sparql.indexOf(WHERE_SPARQL)-1,
				    		"?comFeed ?comFeedEtag ");
			        }

	                // Together with the UNIONs below, this builds {etag} UNION {public bookmark}
	                // UNION {private bookmark of the current user}, plus UNION {comment feed} when
	                // comments are requested, inside the WHERE block. Each insert lands before the
	                // last '}', which stays the WHERE block's closing brace, so the branches come
	                // out in this order after the original patterns.
	                sparql.insert(sparql.lastIndexOf(CLOSE_BRACKET_SPARQL), 
				        "    " + //tab
	                    OPEN_BRACKET_SPARQL + "\n" + 
						"     " + //space
						"?resource jazz:etag ?etag . \n" + 
                        "    " + //tab
                        CLOSE_BRACKET_SPARQL);
				    sparql.insert(sparql.lastIndexOf(CLOSE_BRACKET_SPARQL), 
						    " " + //space
						    "UNION " + 
						    OPEN_BRACKET_SPARQL + "\n" + 
						    "     " + //space
						    "?bookmark nav:about ?resource .\n" + 
						    "     " + //space
						    "?bookmark nav:scope \"public\" .\n" + 
						    "     " + //space
						    "?bookmark nav:scope ?bookmarkScope .\n" + 
						    "     " + //space
						    "?bookmark jazz:etag ?bookmarkEtag .\n" +  
                            "    " + //tab
    	                    CLOSE_BRACKET_SPARQL);    				
    				// Private bookmarks are limited to those whose dc:creator is the current user.
    				sparql.insert(sparql.lastIndexOf(CLOSE_BRACKET_SPARQL), 
                        " " + //space
						"UNION " + 
						OPEN_BRACKET_SPARQL + "\n" + 
						"     " + //space
						"?bookmark nav:about ?resource .\n" + 
						"     " + //space
						"?bookmark nav:scope \"private\" .\n" + 
						"     " + //space
						"?bookmark dc:creator <" + currentUser + "> .\n" + 
						"     " + //space
						"?bookmark nav:scope ?bookmarkScope .\n" + 
						"     " + //space
						"?bookmark jazz:etag ?bookmarkEtag .\n" +  
						"    " + //tab
						CLOSE_BRACKET_SPARQL);
				if (mode == MultiFetchSettings.MODE.EXTENDED_COMMENT) { //include comment feed, if required
	                sparql.insert(sparql.lastIndexOf(CLOSE_BRACKET_SPARQL),
    		                " " + //space
					        "UNION " + 
					        OPEN_BRACKET_SPARQL + "\n" + 
					        "     " + //space
					        "?comFeed comfeed:feedfor ?resource .\n" + 
					        "     " + //space
					        "?comFeed jazz:etag ?comFeedEtag . \n" +  
                            "    " + //tab
            	            CLOSE_BRACKET_SPARQL);
	            }			        
		      }
		      
		      //after additional triples added
    		  //if limit exists but order by does not, then add order by resource
    		        limitIndex = sparql.indexOf(check);
    		        // The LIMIT counts rows, while limit[0] counts distinct resources. One
    		        // resource can yield a row for itself plus one per bookmark scope and comment
    		        // feed, so the row limit is scaled. With LIMIT 100 in EXTENDED mode the query
    		        // asks for 300 rows, and processQueryResults still stops at 100 resources.
    		        if (limitIndex > -1) {
			    		//the LIMIT exists, need to replace the original value with a new value.
                        int multiplier = 1;
                        if (mode == MultiFetchSettings.MODE.BASIC) {
                        	multiplier = 1;
                        }
                        else if (mode == MultiFetchSettings.MODE.EXTENDED) {
                    	    multiplier = 3; //three types of triples returned min
                        }
                        else if (mode == MultiFetchSettings.MODE.EXTENDED_COMMENT) {
                    	    multiplier = 4; //four types of triples returned min
                        }
                        long value = limit[0];
                        value = value * multiplier;
    			        // Only the digits after "LIMIT " change, so limitIndex stays valid for the
    			        // ORDER BY insert below.
    			        sparql.replace(limitIndex + check.length(), sparql.indexOf("\n", limitIndex), String.valueOf(value));
                    }                    	 
        		    // Rows are ordered by ?resource so that all rows of one resource are adjacent.
        		    // An existing ORDER BY gets ?resource as its first key. A new ORDER BY goes
        		    // before LIMIT, or at the end when there is no LIMIT.
        		    int orderBy = sparql.indexOf(ORDER_BY_SPARQL);
        		    if (orderBy > -1) {
        		        if (sparql.indexOf("?resource", orderBy) < 0) {
        			//previously was not ordered but now needs to be ordered
        			sparql.insert(orderBy + ORDER_BY_SPARQL.length() + 1, "?resource ");
        		        }
                    }
                    else if (limitIndex > -1) {	    
        			//previous query was not ORDER BY but had a LIMIT, a new ORDER by is needed in case each resource has multiple URLs
        			sparql.insert(limitIndex, ORDER_BY_SPARQL + " ?resource\n");
                    }
                    else {
    			    //a new ORDER BY needs to be added
		            sparql.append(ORDER_BY_SPARQL + " ?resource\n");    			
                    }    			    
        }
        return sparql.toString();
    }
	
	/**
	 * Converts the input string query paramters into a Map
	 * of name/value paired properties.
	 * 
	 * @param input
	 * @return Map
	 */
	private Map<String, String> getQueryMap(String input) {
		boolean parseName = true;
		boolean parseVal = true;
		boolean inQuotes = false;
		String name = null;
		Map<String, String> paramMap = new HashMap<String, String>();
		StringBuffer val = new StringBuffer();
	    final int length = input.length();
		// Splits the POST body into parameters. An '&' ends a value only when it is outside double
		// quotes and the text after it starts with one of the listed parameter names; any other
		// '&' stays in the value. For example, query=a&b&mode=BASIC gives query "a&b" and mode
		// "BASIC".
		for (int i=0; i<length; ) {
			if (parseName) {
				// Each name must be followed by '='. If none remains, indexOf returns -1 and
				// substring throws.
				int nextIndex = input.indexOf('=', i);
		        name = input.substring(i, nextIndex);
				// i now points at the '='. The i++ at the end of the loop skips it, so the value
				// starts after it.
				i = nextIndex;
				parseName = false;
				parseVal = true;
			}
			else if (parseVal) {
				// A backslash before a quote keeps it from toggling quote state, so an escaped
				// quote does not end a quoted section.
				if (input.charAt(i) == '"' && input.charAt (i - 1) != '\\') {
					inQuotes = !inQuotes;
				}
				if (input.charAt(i) == '&' && !inQuotes) {
	                if (i + 1 < length) {
		                String upcomingString = input.substring(i + 1);
			            if (upcomingString.startsWith(MultiFetchServiceInternal.QUERY_INPUT_PARAMETER) ||
			            	upcomingString.startsWith(MultiFetchServiceInternal.SEARCH_INPUT_PARAMETER) ||
			            	upcomingString.startsWith("properties") ||
			            	upcomingString.startsWith(MultiFetchServiceInternal.NAMESPACES_INPUT_PARAMETER) ||
			            	upcomingString.startsWith(MultiFetchServiceInternal.DESCRIBE_INPUT_PARAMETER) ||
			            	upcomingString.startsWith(MultiFetchServiceInternal.MODE_INPUT_PARAMETER) ||
			            	upcomingString.startsWith(MultiFetchServiceInternal.FCONSTRAINT_INPUT_PARAMETER) ||
        	            	upcomingString.startsWith("wConstraint")) {
				            //leaving parse value mode
				            parseName = true;
				            parseVal = false;
				            paramMap.put(name, val.toString());
				            val = new StringBuffer();
                        }
                        else {
        		            //valid character
	    			        val.append(input.charAt(i));			
                        }
	                }
	                else {
    		            //valid character
	    		        val.append(input.charAt(i));			
	                }
				}
				else { 
    		        //valid character
		            val.append(input.charAt(i));
				}
			}
            i++;
		}
		// The last value has no terminating '&', so it is stored here. Empty input never enters
		// the loop and stores an empty value under a null key.
		if (parseVal) {
	        paramMap.put(name, val.toString());
		}
		return paramMap;
	}

	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}
}
