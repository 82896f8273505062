/*
 * Reports which of a given set of resource URLs changed since a supplied date-time. A SPARQL query
 * limited to one resource context marks as Updated those whose modified date is at or after the
 * "after" argument. Each URL the query did not return then gets an HTTP HEAD using the request's
 * OAuth token, and is marked Deleted if the server answers 410 Gone. A URL matching neither case
 * is left out of the returned map.
 */
package com.ibm.rdm.fronting.server.services.calm.internal.filter;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.ServiceBase;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class RequirementsChangedSinceFilter extends Filter.Stub {

    private static final String PARAM_AFTER = "after"; //$NON-NLS-1$

    /**
     * Shared by every instance and returned as is by getParameters; it declares the single "after"
     * argument that filter reads.
     */
    static Map<String,Parameter> parameters = new HashMap<String,Parameter>();
    static {
        parameters.put(PARAM_AFTER, new Parameter(PARAM_AFTER, true));
    }

    /**
     * Both fields are fixed at construction: the context supplies the request used for the query
     * and for the OAuth token, and resourceContextUrl limits the query to one resource context.
     */
    private IInternalHttpServiceExecutionContext context;
    private String resourceContextUrl;

    public RequirementsChangedSinceFilter(IInternalHttpServiceExecutionContext context, String resourceContextUrl) {
        this.context = context;
        this.resourceContextUrl = resourceContextUrl;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.rdm.fronting.server.services.calm.internal.filter.Filter#getParameters()
     */
    @Override
    public Map<String, Parameter> getParameters() {
        return parameters;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.rdm.fronting.server.services.calm.internal.filter.Filter#filter(java.util.Collection, java.util.Map)
     */
    @Override
    public Map<String,ChangeStatus> filter(Collection<String> resourceUrls, Map<String,Object> arguments) throws Exception {
        // Returns a new empty map without running the query or any HTTP call.
        if (resourceUrls.isEmpty()) {
            return new HashMap<String, ChangeStatus>();
        }
        StringBuffer querySb = new StringBuffer();
        querySb.append("PREFIX dc: <" + XmlNamespaces.DcTerms.getURL() + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
        querySb.append("PREFIX jfs: <" + XmlNamespaces.Jfs.getURL() + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
        querySb.append("PREFIX xsd: <" + XmlNamespaces.Xsd.getURL() + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
        querySb.append("SELECT ?resource \n"); //$NON-NLS-1$
        querySb.append("WHERE {\n"); //$NON-NLS-1$
        // The context URL goes through encodeIri so none of its characters can close the <...>
        // brackets of the query.
        querySb.append("    ?resource jfs:resourceContext <" + encodeIri(resourceContextUrl) + "> .\n"); //$NON-NLS-1$ //$NON-NLS-2$
        querySb.append("    ?resource dc:modified ?modified .\n"); //$NON-NLS-1$
        // The resource URLs are OR'ed inside the first parentheses. An empty collection has
        // already returned an empty map above, so the parentheses are never empty.
        querySb.append("    FILTER((");
        // Joins the URLs with ||, so for A and B the clause reads FILTER((?resource = <A> ||
        // ?resource = <B>) && ...).
        boolean first = true;
        for (String resourceUrl : resourceUrls) {
            if (first) {
                first = false;
            } else {
                querySb.append(" || ");
            }
            querySb.append("?resource = <");
            querySb.append(encodeIri(resourceUrl));
            querySb.append(">");
        }
        // escape the literal so the argument cannot break out of the quoted date value
        String after = String.valueOf(arguments.get(PARAM_AFTER)).replace("\\", "\\\\").replace("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        querySb.append(") && (?modified >= \"" + after + "\"^^xsd:dateTime)) .\n"); //$NON-NLS-1$
        querySb.append("}\n"); //$NON-NLS-1$

        QueryResults queryResults = QueryServiceUtil.querySparql(querySb.toString(), context, true);
        Map<String,ChangeStatus> resourceUris = new HashMap<String, ChangeStatus>();
        // Every binding in every result row is taken as a changed resource URI; the query selects
        // only ?resource.
        for (Result queryResult : queryResults.getResults()) {
            for (Binding binding : queryResult.getBindings()) {
                resourceUris.put(binding.getUri(), ChangeStatus.Updated);
            }
        }
        OAuthAccessToken accessToken = ServiceBase.getAccessToken(context.getRequest());
        OAuthConsumerProperties consumer = ServiceBase.getConsumer();
        HttpClientUtil httpClientUtil = new HttpClientUtil(consumer, accessToken);
        // Only URLs absent from the map, by exact string match with the bound URIs, get a HEAD
        // request. Example: for A, B and C where the query returns A, B answers 410 and C answers
        // 200, the result is {A=Updated, B=Deleted}.
        for (String resourceUrl : resourceUrls) {
            if (!resourceUris.containsKey(resourceUrl)) {
                HttpResponse jfsResp = httpClientUtil.headResource(resourceUrl);
                // A null response, or any status other than 410, adds nothing to the map.
                if (jfsResp != null) {
                    if (jfsResp.getStatusLine().getStatusCode() == HttpStatus.SC_GONE) {
                        resourceUris.put(resourceUrl,ChangeStatus.Deleted);
                    }
                }

            }
        }
        return resourceUris;
    }

    /**
     * Percent-encodes control characters, space and the characters <>"{}|^`\ as two uppercase hex
     * digits, so a space becomes %20 and > becomes %3E; every other character, including non-ASCII
     * ones, passes through unchanged, and a null input becomes the text "null".
     */
    private static String encodeIri(String iri) {
        String value = String.valueOf(iri);
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) { //$NON-NLS-1$
                sb.append('%').append(String.format("%02X", (int) c)); //$NON-NLS-1$
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
