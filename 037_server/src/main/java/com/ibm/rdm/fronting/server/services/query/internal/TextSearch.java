/*
 * Runs a free-text query through QueryServiceUtil and returns it in a result type R chosen by each
 * subclass, which implements search and can use textSearch as the shared helper. textSearch builds
 * a parameter map (owning context, an isPartOf namespace URL and an optional baseline), runs the
 * query with maxResults as the limit, and trims the returned list to that limit. Trimming sets
 * partialResults, so setMaxResults must be called before textSearch to have any effect, and
 * isPartialResults is meaningful only after it.
 */
package com.ibm.rdm.fronting.server.services.query.internal;

import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class TextSearch<R> {
    private static Log logger = LogFactory.getLog(TextSearch.class);
    protected static final String RESOURCE_CONTEXT = "http://galbenia.net/xmlns/foundation/1.0/resourceContext";
    protected static final String IS_PART_OF = "http://purl.org/dc/terms/isPartOf";
    private static final String DEFAULT_PART = RRCConstants.Service.Resources.getName();

    /**
     * Passed to the query as its limit and also used afterwards to cut the returned list.
     */
    protected int maxResults = 1024;
    /**
     * Set to true only when textSearch trims results and never set back to false, so it stays true
     * for later searches on the same instance.
     */
    protected boolean partialResults;
    protected IInternalHttpServiceExecutionContext context;
    protected ICommandRunnerService commandRunner;
    protected static int searchNumber = 0;

    public TextSearch(IInternalHttpServiceExecutionContext context) {
        this.context = context;
        this.commandRunner = context.getService(ICommandRunnerService.class);
    }

    public abstract R search(String searchTerms);
    
    /**
     * Get the namespace that should be searched against. By default this is the resources part.
     */
    protected String getNamespaceToSearch() {
        // The returned name is appended after "/" to the configured front-side URL to form the
        // isPartOf value; subclasses override it to search another part.
        return DEFAULT_PART;
    }

    /**
     * Perform a text search
     */
    protected List<TextSearchResultsSaxHandler.SearchResult> textSearch(String searchTerms) {
        return textSearch(searchTerms, null);
    }

    /**
     * Perform a text search, optionally restricted to a baseline
     */
    @SuppressWarnings("unchecked")
    protected List<TextSearchResultsSaxHandler.SearchResult> textSearch(String searchTerms, String baseline) {
        Map<String,String[]> paramMap = new HashMap<String, String[]>();
        String resourceContext = context.getJfsOwningContext();
        // A null or empty owning context adds no resource-context parameter, so the search is not
        // restricted by context.
        if (resourceContext != null && !resourceContext.equals("")) {
            paramMap.put(RESOURCE_CONTEXT, new String[] { resourceContext });
        }
        // add namespace to restrict search to
        String isPartOf = Config.getInstance().getRDMFrontSideURL()+"/"+getNamespaceToSearch();
        paramMap.put(IS_PART_OF, new String[] { isPartOf }); 
        if (baseline != null) {
            paramMap.put(JFSFoundationVocabulary.inBaseline.getURI(), new String[] { baseline }); // support for baselines in RDM
        }
        HashMap<String,String> returnedProps = new HashMap<String,String>();
        // QueryResponse is an inner class, so it needs an enclosing QueryServiceUtil instance.
        QueryServiceUtil.QueryResponse queryResponse = new QueryServiceUtil().new QueryResponse();
        List<TextSearchResultsSaxHandler.SearchResult> results = null;
        try {
            long t1 = System.currentTimeMillis();
            try {
                results = QueryServiceUtil.performTextSearch(searchTerms, // searchTerm
                        null, // resourceType
                        null, // xml
                        null, // redirectrdf
                        null, // properties
                        context, 
                        queryResponse, 
                        returnedProps, 
                        paramMap,
                        maxResults);
            } finally {
                // Logging sits in finally so the duration is reported even when the search throws;
                // results can still be null at that point, hence the null check.
                if (logger.isDebugEnabled()) 
                    logger.debug("Free text search took: " + (System.currentTimeMillis() - t1) + "ms and returned " + (results == null ? 0 : results.size()) + " results");
            } 
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so callers need not declare exceptions.
            throw new RuntimeException("Error during text search: " + e, e);
        }
        // For example, with maxResults 1024 and 1030 results returned, the first 1024 are kept as
        // a subList view and partialResults becomes true.
        if (results.size() > maxResults) {
            this.partialResults = true;
            results = results.subList(0, maxResults);
        }
        return results;
    }
    
    /**
     * Hook for subclasses to release resources after a search; it does nothing here.
     */
    public void cleanup() {
        // nothing by default
    }
    
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }
    
    public boolean isPartialResults() {
        return partialResults;
    }
}
