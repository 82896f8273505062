/*
 * Serves and maintains comments on artifacts. To list a resource's comments it runs two SPARQL
 * queries: one for all comments and one for comments bound to a review. It merges their URIs,
 * fetches every comment in a single batch of GETs, and splices a comment number and Atom-style
 * metadata into each body inside a wrapping comments element. Other methods work out the next
 * comment number from a COUNT query, map comment request URIs to storage locations, decide whether
 * a comment belongs to a review and whether that review still accepts comments, and send email to
 * the users a comment is directed to. Services are looked up per call, and the static block
 * registers one debug handler when the class loads.
 */
package com.ibm.rdm.fronting.server.services.comments;

import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheEntry;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.comment.Comment;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.recentartifact.RecentFeedsUtil;
import com.ibm.rdm.fronting.server.common.reviews.ReviewStatus;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.xml.XMLParser;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.changeevents.comment.CommentResourceEvent;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.internal.IDoNothingInterface;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.BatchRequestCommand;
import com.ibm.rdm.fronting.server.core.internal.request.IBatchableCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.ServiceUnavailableException;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.IDataTransformService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.comments.internal.CommentsURLTransformer;
import com.ibm.rdm.fronting.server.services.debug.DebugService;
import com.ibm.rdm.fronting.server.services.debug.DebugServiceHandler;
import com.ibm.rdm.fronting.server.services.mail.ISendMailService;
import com.ibm.rdm.fronting.server.services.mail.MailServiceUtil;
import com.ibm.rdm.fronting.server.services.process.internal.Member;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.reviews.internal.ReviewServiceInternal;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Has no instance fields. Every method fetches its collaborators from the Activator when called,
 * so one instance can be shared or replaced freely.
 */
public class CommentsHelper implements ICommentsHelper {

    private static final Log logger = LogFactory.getLog(CommentsHelper.class);

    /**
     * Fragments of an RDF/XML comments-feed document for callers to concatenate. RDF_FEED_FOR and
     * COMMENTS_FEED_BEGIN stop inside an open rdf:resource attribute, so the caller appends a URI
     * and then COMMENTS_FEED_END to close the quote and the element.
     */
    public static final String RDF_BEGIN = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:commentsfeed=\"http://com.ibm.rdm/commentsfeed#\">\n";
    public static final String RDF_END = "</rdf:RDF>";
    public static final String RDF_DESC = "<rdf:Description rdf:about=\"";
    public static final String RDF_DESC_END = "</rdf:Description>\n";
    public static final String RDF_FEED_FOR = "<commentsfeed:feedfor rdf:resource=\"";
    public static final String COMMENTS_FEED_BEGIN = "<commentsfeed:commentfor rdf:resource=\"";
    public static final String COMMENTS_FEED_END = "\"/>\n";
    public static final String COMMENTS_NUMBER_BEGIN = "<commentsfeed:commentNumber>";
    public static final String COMMENTS_NUMBER_END = "</commentsfeed:commentNumber>";
    public static final String COMMENTS_COUNTER_BEGIN = "<commentsfeed:commentCounter>";
    public static final String COMMENTS_COUNTER_END = "</commentsfeed:commentCounter>";
    public static final String COMMENTS_COUNT = "<commentsfeed:commentsCount>";
    public static final String COMMENTS_COUNT_END = "</commentsfeed:commentsCount>";
    /**
     * Query parameter that getArtifactRevision reads from the artifact URI a review names, and
     * that sendMailNotification writes into the revision link of the email.
     */
    public static final String RESOURCE_URI_REVISION_PARAM = "revision";

    /**
     * injectCommentNumber matches these as literal text against the fetched comment XML, so only
     * unprefixed commentNumber and comment elements are recognised.
     */
    private static final String COMMENT_NUMBER_END = "</commentNumber>";
    private static final String COMMENT_NUMBER_BEGIN = "<commentNumber>";
    private static final String COMMENT_END = "</comment>";
    /**
     * Local names looked up in the Atom namespace when a comment document is parsed. REVIEW_ID_TAG
     * is also the binding name that the review-comment query selects.
     */
    private static final String RESOURCE_URI_TAG = "resourceUri";
    private static final String REVIEW_ID_TAG = "reviewId";
    /**
     * Same predicate as commenting:reviewId in the SPARQL strings, written out in full because
     * commentIsForReview(Model) builds a Jena Property from it.
     */
    private static final String REVIEW_ID_PREDICATE = "http://com.ibm.rdm.comments#reviewId";

    static {
        // Registers one handler under the name "comments". It answers by forwarding a GET to the
        // comments service with private=true and the handler's mapped resource URL as resourceURI,
        // and returns that service's response as its own.
        DebugService.registerHandler(new DebugServiceHandler[] { new DebugServiceHandler.EnumDebugHandler(
                new String[] { "comments" }) {
            @Override
            protected IServiceResponse internalExecute() throws Exception {
                getResponse();
                IRestClient restClient = Activator.getInstance().getService(IRestClient.class);
                RestParams params = getContext().getRestParams();
                // The resource URL is concatenated into the query string without URL-encoding.
                params.setURI(RRCConstants.Service.Comments.getServiceURI().getRRSFrontingResourceUrl()
                        + "?private=true&resourceURI=" + getUriMapping().getRRSFrontingResourceUrl());
                return restClient.get(params);
            }
        } });
    }

    /**
     * Rewrites the links in a comment resource to absolute form, relative to the given comment url.
     * 
     * @param content
     * @param commentUrl
     * @return
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
    public static InputStream processCommentResourceForURLRelativisation(InputStream content, String commentUrl)
            throws Exception {
        // Rewrites every link in the comment to absolute form against commentUrl, then returns the
        // result as a new stream.
        CommentsURLTransformer commentsUrlTransform = new CommentsURLTransformer();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The writer encodes as UTF-8, so the buffered bytes returned below are UTF-8. The whole
        // transformed document is held in memory before the stream is built.
        OutputStreamWriter osw = new OutputStreamWriter(bos, CharSet.Utf8.getJavaCanonicalForm());
        commentsUrlTransform
                .transform(content, commentUrl, IDataTransformService.LinkStyle.ABSOLUTE, new StreamResult(osw));
        return StreamUtil.toStream(bos.toByteArray());
    }

    /**
     * Builds one batch containing a GET per comment URI, all under a fake context that carries the
     * project and configuration from params. The batch returns commands rather than URIs, so
     * commentCommandFeedMap is filled as a side effect with each command mapped to the URI it
     * fetches. The configuration argument is not read.
     */
    private BatchRequestCommand buildMultiGetCommand(RestParams params, Set<String> commentUris, String configuration,
            Map<IBatchableCommand, String> commentCommandFeedMap) throws Exception {
        InternalHttpExecutionContext fakeContext = FakeContext.fakeContext(
                new CoreParams().setProjectContext(params.getProjectContext()).setConfigurationUri(
                        params.getConfigurationUri()), "get");
        BatchRequestCommand batchCmd = BatchRequestCommand.create(fakeContext);
        IInternalExecutionService internalExecutionService = (IInternalExecutionService) Activator.getInstance()
                .getService(IInternalExecutionService.class);

        // The conditional headers are copied onto every per-comment GET. When neither is set the
        // map stays empty and the GETs are unconditional.
        HashMap<String, String> additionalHeaders = new HashMap<String, String>();
        if (params.getIfModifiedSince() != null) {
            additionalHeaders.put("If-Modified-Since", params.getIfModifiedSince());
        }
        if (params.getIfDoesNotMatch() != null) {
            additionalHeaders.put("If-None-Match", params.getIfDoesNotMatch());
        }

        // Commands are added in the set's iteration order, and an empty set yields a batch with no
        // commands.
        for (String uri : commentUris) {
            InternalHttpExecutionContext commandContext = internalExecutionService.createCommandContextForGet(
                    RRCConstants.Service.Resources, uri, additionalHeaders, params.getCorrelationId(),
                    params.getConfigurationUri());
            RRSGetRequest getCommentCmd = RRSGetRequest.create(commandContext);
            batchCmd.addCommand(getCommentCmd);
            commentCommandFeedMap.put(getCommentCmd, uri);
        }
        return batchCmd;
    }

    /**
     * Returns XML text, not an exception, in both outcomes. On success it is a comments element
     * holding each fetched comment body with a number and metadata injected. If anything fails
     * after the queries, it is a localized error message and the partial XML is discarded, so
     * callers must tell the two apart by content.
     */
    public String getCommentsForResource(String resourceUrl, RestParams params) throws Exception {
        // 1. Do a Query for all comments for a given resource.
        // 2. Do a multi-get on all comments from the query and inject each comment into the output
        StringBuffer commentsXML = new StringBuffer();
        // Either query returns null when the query service is unavailable. The checks below treat
        // null the same as zero results.
        QueryResults queryResults = queryCommentsForResource(resourceUrl, params);
        QueryResults reviewQueryResults = queryReviewCommentsForResource(resourceUrl, params);

        List<IAggregateCacheEntry.AggregateElement> elements = new ArrayList<IAggregateCacheEntry.AggregateElement>();

        commentsXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> <comments>");

        // Keyed by comment URI, so a comment returned by both queries is fetched only once. A
        // later put replaces the number from an earlier one: a comment first seen with number 2
        // and then with 5 ends up with 5.
        Map<String, String> commentUris = Maps.newHashMap();
        if (queryResults != null && queryResults.getTotalResults() > 0) {
            List<Result> results = queryResults.getResults();
            for (Result result : results) {
                String uri = result.getBindingByName("comment").getUri();
                Binding commentNumberBinding = result.getBindingByName("commentNumber");
                // A comment with no commentNumber triple leaves the OPTIONAL binding unbound, and
                // it is numbered "1".
                String commentNumber = commentNumberBinding != null ? commentNumberBinding.getLiteral().getContent()
                        : "1";
                commentUris.put(uri, commentNumber);
            }
        }

        String associatedServiceName;
        // A value with no slash is treated as a bare name and assigned the Resources service. Any
        // other value goes to the service registry, whose mapping gives the fronting name of the
        // owning service.
        if (resourceUrl.contains("/")) {
            IRRSResourceMapping mapping = Activator.getInstance().getService(IServiceInfoRegistry.class)
                    .getResourceMapping(resourceUrl);
            associatedServiceName = mapping.getAssociatedServiceInfo().getFrontingName();
        } else {
            associatedServiceName = RRCConstants.Service.Resources.getName();
        }
        if (reviewQueryResults != null && reviewQueryResults.getTotalResults() > 0) {

            List<Result> results = reviewQueryResults.getResults();
            for (Result result : results) {
                String uri = result.getBindingByName("comment").getUri();
                Binding commentNumberBinding = result.getBindingByName("commentNumber");
                String commentNumber = commentNumberBinding != null ? commentNumberBinding.getLiteral().getContent()
                        : "1";
                String reviewIdUri = result.getBindingByName(REVIEW_ID_TAG).getUri();

                // Skips a review comment whose reviewId lies under the comments service path,
                // unless the commented resource itself belongs to the Reviews service. This only
                // skips the put: the first query does not require a reviewId, so the same URI may
                // already be in the map from there and stays with that number.
                if (reviewIdUri.contains("/" + RRCConstants.Service.Comments.getName() + "/")
                        && !associatedServiceName.equals(RRCConstants.Service.Reviews.getName())) {
                    continue;
                }
                commentUris.put(uri, commentNumber);
            }
        }

        try {
            Map<IBatchableCommand, String> commentCommandFeedMap = new HashMap<IBatchableCommand, String>();
            // Passes null for the configuration argument, which buildMultiGetCommand ignores.
            // Configuration still reaches each GET through params.
            BatchRequestCommand batchCmd = buildMultiGetCommand(params, commentUris.keySet(), null, commentCommandFeedMap);
            ICommandRunnerService commandRunner = (ICommandRunnerService) Activator.getInstance().getService(
                    ICommandRunnerService.class);
            commandRunner.runCommand(batchCmd);

            // Each command's response is read from its own context after the batch has run, and
            // the map built above translates the command back to its comment URI.
            List<IBatchableCommand> executedCommands = batchCmd.getCommands();
            for (IBatchableCommand getResourceCmd : executedCommands) {
                HttpResponse jfsResponse = getResourceCmd.getContext().getResponse();

                int rc = jfsResponse.getStatusLine().getStatusCode();
                // Gone and Not Found comments are left out silently. Any other status, including
                // other errors, still has its body appended.
                if (rc == HttpStatus.SC_GONE || rc == HttpStatus.SC_NOT_FOUND) {
                    continue; // don't include this
                }

                String absoluteCommentUrl = commentCommandFeedMap.get(getResourceCmd);

                InputStream input = jfsResponse.getEntity().getContent();
                // Removes the exact XML declaration text so each comment can nest inside the
                // single comments element. A declaration written any other way, for example with
                // single quotes, is left in place.
                String commentContent = StreamUtil.inputStreamToString(input).replace(
                        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
                commentContent = injectCommentNumber(commentUris.get(absoluteCommentUrl), commentContent);
                commentsXML.append(commentContent);

                // loop through headers and find last modified string
                String lastModifiedDate = "";
                String author = null;
                String lastModUser = "";
                String eTag = null;
                // If a header appears more than once, its last value wins. Each ETag header also
                // records the URI and tag as an aggregate cache element.
                for (Header header : jfsResponse.getAllHeaders()) {
                    if (header.getName().equals("Last-Modified")) {
                        lastModifiedDate = header.getValue();
                    }
                    if (header.getName().equals("X-Last-Modified-User")) {
                        lastModUser = header.getValue();
                    }
                    if (header.getName().equals("X-Jazz-Creator")) {
                        author = header.getValue();
                    }
                    if (header.getName().equals(HttpHeaders.ETAG)) {
                        eTag = header.getValue();
                        elements.add(new IAggregateCacheEntry.AggregateElement(absoluteCommentUrl, eTag));
                    }
                }

                // Falls back to the last-modified user, which is the empty string when that header
                // is also missing.
                if (author == null) {
                    logger.warn("comment author was null, something is wrong with the comment" + absoluteCommentUrl);
                    author = lastModUser;
                }

                // inject missing tags, and close out the comment in <entries> that we put together
                String commentMetaData = "<updated>" + XMLUtil.escapeStringForXML(lastModifiedDate) + "</updated>\r\n";
                commentMetaData += "<id>" + XMLUtil.escapeStringForXML(eTag) + "</id>\r\n";
                commentMetaData += "<author>\r\n" + "<name>"
                        + XMLUtil.escapeStringForXML(author != null ? author : "") + "</name>\r\n" + "</author>";
                commentMetaData += "<link href=\"" + XMLUtil.escapeStringForXML(absoluteCommentUrl) + "\""
                        + " rel=\"self\" type=\"application/atom+xml;type=entry\"/>";
                // throw the updated stuff in above the closing entry node for each comment!
                int lastIndexOfCommentEntry = commentsXML.lastIndexOf("</entry>");
                commentsXML.insert(lastIndexOfCommentEntry, commentMetaData);
            }

        } catch (Exception ex) {
            // Logged at debug level only. The caller receives the message text in place of the
            // XML.
            logger.debug("Exception occurred while getting comments for the resource", ex);
            String message = NLS.bind(RRSNLS.getNLS(ServerMessages.class).CommentsService_IntErr, new String[] { ex
                    .getLocalizedMessage() });
            return message;
        }
        commentsXML.append("</comments>");
        return commentsXML.toString();
    }

    @SuppressWarnings("unused")
    protected Map<String, String[]> getQueryParamMap(InternalHttpExecutionContext context) {
        // Adds a single "context" parameter holding the project URL. A null or empty project URL
        // gives an empty map.
        Map<String, String[]> queryParamMap = new HashMap<String, String[]>();
        String projectUrl = context.getProjectContext();
        if (projectUrl != null && projectUrl.length() > 0) {
            queryParamMap.put("context", new String[] { projectUrl });
        }
        return queryParamMap;
    }

    /**
     * Unlike getCommentsForResource, this runs only the all-comments query, fetches nothing and
     * does not deduplicate. It returns an empty list when the query fails or finds nothing, and
     * otherwise lists URIs in result order.
     */
    public List<String> getCommentUrlsForResource(String resourceUrl, InternalHttpExecutionContext context)
            throws Exception {
        List<String> commentUrls = new ArrayList<String>();
        QueryResults queryResults = queryCommentsForResource(resourceUrl, context.getRestParams());
        if (queryResults != null && queryResults.getTotalResults() > 0) {
            List<Result> results = queryResults.getResults();
            for (Result result : results) {
                String uri = result.getBindingByName("comment").getUri();
                commentUrls.add(uri);
            }
        } else {
            return commentUrls;
        }

        return commentUrls;
    }

    /**
     * Storage location for a comment request. The request URI, query included, is resolved against
     * the comments service URL and looked up in the registry. If that mapping cannot give a
     * storage URL, the location is built from the last path segment of the URI without its query.
     * A null mapping also lands in the fallback, because the NullPointerException is caught there.
     */
    public String getLocationOfRequestedCommentUri(String requestURI, RestParams params) {
        // computes an absolute url to jfs to serve up the comment request.
        // Commencts now have their own storage area and so we just need to return a proper url

        String requestURIWithoutQuery = requestURI;
        // The query is stripped only for the fallback path, and fullUri keeps it. For
        // "comments/c42?x=1" the fallback uses segment "c42".
        if (requestURIWithoutQuery.indexOf("?") > -1)
            requestURIWithoutQuery = requestURIWithoutQuery.substring(0, requestURIWithoutQuery.indexOf("?"));
        // 1. Resolve a fully qualified uri (with absolute commentsURLPrefix)
        String commentsURLPrefix = RelativeUriHelper.getCommentUrl();
        String fullUri = RelativeUriUtil.resolveRelativeUri(commentsURLPrefix, requestURI);

        // 2. Ask the mapping helper for what the jfs storage area path for this is. Typically its a relative comment?resourceURI
        // url to the jfs store area. That part is way beyond us here
        // 3. we don't need to worry about any query params that apply to the comment start with, thereby preventing us from the
        // necessity to compute them here.
        IRRSResourceMapping mapping = Activator.getInstance().getService(IServiceInfoRegistry.class)
                .getResourceMapping(fullUri, false);
        String location;
        try {
            location = mapping.getJFSStorageAreaResourceUrl();
        } catch (Exception e) {
            location = getLocation(requestURIWithoutQuery);
        }
        return location;

    }

    private String getLocation(String requestURI) {
        // Takes everything after the last slash, or the whole string if it has no slash. The
        // result is the storage URL, then the comments namespace, then "/" and that name. No
        // separator is added between the storage URL and the namespace.
        String name = requestURI.substring(requestURI.lastIndexOf("/") + 1);
        String namespace = RRCConstants.Service.Comments.getNamespace();
        return Config.getInstance().getJFSStorageUrl() + namespace + "/" + name;
    }

    /**
     * Counts the comments whose resourceUri is exactly this IRI and returns one more, so three
     * existing comments give 4. It matches exactly, unlike the suffix match that getSparql applies
     * to URIs outside the front-side URL. A null response or missing count gives 1, and an
     * unavailable query service becomes a RuntimeException.
     */
    public int getNextCommentNumber(String resourceURI, RestParams restParams) {
        int nextCommentNumber = 0;

        IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
        QueryParams params = (QueryParams) restParams.init(new QueryParams());
        params.setDontVersion(true);

        // perform the query
        String queryString = "PREFIX commenting: <http://com.ibm.rdm.comments#> " +
                				"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
                				"SELECT DISTINCT (COUNT(?comment) as ?count)\n" +
                				"WHERE {\n" +
                				"?comment commenting:resourceUri <" + toIriRef(resourceURI) + ">.\n" +
                 		 "}";

        IServiceResponse response;
        try {
            response = queryService.query(params.setQuery(queryString));
        } catch (ServiceUnavailableException e) {
            logger.error(e);
            throw new RuntimeException(e);
        }
        if (response != null) {
            QueryResults queryResults = (QueryResults) response.getAdapter(QueryResults.class);
            // An aggregate COUNT always yields one row, so only the first row is read.
            Binding binding = queryResults.getResults().get(0).getBindingByName("count");
            if (binding != null) {
                nextCommentNumber = Integer.parseInt(binding.getLiteral().getContent());
            }
        }

        return ++nextCommentNumber;
    }

    /**
     * Runs the all-comments query with auto paging enabled. Both an unavailable service and a null
     * response return null, which callers treat as no comments.
     */
    private QueryResults queryCommentsForResource(String resourceURI, RestParams restParams) {
        IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
        QueryParams params = (QueryParams) restParams.init(new QueryParams());
        params.setAutoPage(true);
        
        // perform the query
        String queryString = getSparql(resourceURI);

        IServiceResponse response;
        try {
            response = queryService.query(params.setQuery(queryString));
        } catch (ServiceUnavailableException e) {
            return null; // no comments for the given resource
        }
        if (response != null) {
            return (QueryResults) response.getAdapter(QueryResults.class);
        }

        return null;
    }
    
    /**
     * Returns null for a null or blank URI. Otherwise it selects each comment and its optional
     * number in one of two ways. A URI under the front-side URL must match resourceUri exactly.
     * Any other value, such as a relative path, is matched as a suffix: "resources/a1" matches
     * every stored resourceUri that ends in "resources/a1".
     */
    private String getSparql(String resourceURI) {
        
        if(CharUtil.isNullOrBlank(resourceURI)) {
            return null;
        }
        
        StringBuilder sparql = new StringBuilder();
        sparql.append("PREFIX commenting: <http://com.ibm.rdm.comments#>\n");
        sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
        sparql.append("SELECT ?comment ?commentNumber\n");
        sparql.append("WHERE {\n");
    
        if(resourceURI.startsWith(Config.getInstance().getRDMFrontSideURL())) {
            sparql.append("?comment commenting:resourceUri <");
            sparql.append(toIriRef(resourceURI));
            sparql.append(">.\n");
        } else {
            sparql.append("?comment commenting:resourceUri ?uri .\n");
            sparql.append("FILTER regex(STR(?uri), \"");
            sparql.append(toRegexLiteralContent(resourceURI));
            // The trailing $ anchors the escaped value to the end of the stored URI string, which
            // makes this a suffix match.
            sparql.append("$\") .\n");
        }
        
        // OPTIONAL keeps comments that have no number. Their commentNumber binding is absent, and
        // callers substitute "1".
        sparql.append("OPTIONAL { ?comment commenting:commentNumber ?commentNumber }\n");
        sparql.append("}");
        return sparql.toString();
         
    }

    /**
     * Percent-encodes control characters, space and the characters not allowed between angle
     * brackets, so the URI cannot end the IRI early or break the query. For example, a space
     * becomes %20 and ">" becomes %3E. Every other character, including non-ASCII, is copied
     * unchanged.
     */
    private static String toIriRef(String uri) {
        StringBuilder sb = new StringBuilder(uri.length());
        for (char c : uri.toCharArray()) {
            if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
                sb.append('%').append(String.format("%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes at two levels for a regex inside a SPARQL string literal. Regex metacharacters get a
     * backslash that is itself doubled for the literal, so "a.b" is written as a\\.b, read by the
     * parser as a\.b, and matches a literal dot. Quote, newline, carriage return and tab are
     * escaped for the string literal only.
     */
    private static String toRegexLiteralContent(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
                sb.append("\\\\").append(c);
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Same resource match as getSparql, but the reviewId pattern is required rather than optional,
     * so only comments bound to a review are returned, together with that reviewId. It sets
     * dontVersion instead of auto paging, and returns null when the service is unavailable or
     * gives no response.
     */
    private QueryResults queryReviewCommentsForResource(String resourceURI, RestParams restParams) {
        IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
        QueryParams params = (QueryParams) restParams.init(new QueryParams());
        params.setDontVersion(true);

        // perform the query
        StringBuilder sparql = new StringBuilder();
        sparql.append("PREFIX commenting: <http://com.ibm.rdm.comments#>\n");
        sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
        sparql.append("SELECT ?comment ?commentNumber ?reviewId\n");
        sparql.append("WHERE {\n");
        if(resourceURI.startsWith(Config.getInstance().getRDMFrontSideURL())) {
            sparql.append("?comment commenting:resourceUri <");
            sparql.append(toIriRef(resourceURI));
            sparql.append(">.\n");
        } else {
            sparql.append("?comment commenting:resourceUri ?uri .\n");
            sparql.append("FILTER regex(STR(?uri), \"");
            sparql.append(toRegexLiteralContent(resourceURI));
            sparql.append("$\") .\n");
        }
        sparql.append("?comment commenting:reviewId ?reviewId.\n");
        sparql.append("OPTIONAL { ?comment commenting:commentNumber ?commentNumber }\n");
        sparql.append("}");
        String queryString = sparql.toString();

        IServiceResponse response;
        try {
            response = queryService.query(params.setQuery(queryString));
        } catch (ServiceUnavailableException e) {
            return null; // no comments for the given resource
        }
        if (response != null) {
            return (QueryResults) response.getAdapter(QueryResults.class);
        }

        return null;
    }

    /**
     * Emails the users a comment is directed to. It returns quietly when notifications are off,
     * the payload holds no entries, the first entry's comment is resolved, or no recipient
     * resolves to an address containing "@". Only the first deserialized entry is used. Failures
     * to resolve a member, find the author, compute a review revision or send the mail propagate
     * as exceptions, while a failure to describe the resource is only logged.
     */
    public void sendMailNotification(CommentResourceEvent commentEvent, byte[] bytes, boolean isNew) throws Exception {

        // Create an IExecutionContext based on the information in commentEvent,
        InternalHttpExecutionContext context = FakeContext.fakeFunctionalUserContext(commentEvent.getProjectURL(),
                commentEvent.getConfiguration());

        RestParams params = context.getRestParams();

        if (!isNotificationEnabled(params)) {
            return;
        }

        // Get the comment from the event and de-serialize it
        InputStream inputStream = new ByteArrayInputStream(bytes);
        List<CommentEntry> commentEntries = com.ibm.rdm.fronting.server.common.recentartifact.RecentFeedsUtil
                .deserializeCommentEntries(inputStream);
        if (commentEntries == null || commentEntries.isEmpty())
            return;

        CommentEntry commentEntry = commentEntries.get(0);
        Comment comment = commentEntry.getContent().getComment();

        // Don't send notifications if the topic is resolved.
        if ("true".equals(comment.getIsResolved()))
            return;

        List<String> directedTo = comment.getDirectedTo();
        List<String> directedToEmailAddresses = new ArrayList<String>();

        String commentURL = commentEvent.getCurrentURL();
        // The query string is dropped, so this URL serves both as the base for resolving relative
        // URIs and as the commentURI in links.
        if (commentURL != null) {
            int index = commentURL.lastIndexOf("?");
            if (index != -1) {
                commentURL = commentURL.substring(0, index);
            }
        }

        // For each user, find the email address
        if (directedTo != null) {
            for (String thisUser : directedTo) {
                // With no comment URL, every recipient is skipped, so no mail is sent at all.
                if (commentURL == null || commentURL.length() == 0)
                    continue;

                Member directedToMember = null;
                try {
                    if (thisUser != null) {
                        // A user reference takes one of three forms: an absolute URL under the
                        // users service, a bare user id with no slash, or a relative path resolved
                        // against the comments service URL. A null entry leaves the member null,
                        // so it is warned about and skipped.
                        if (thisUser.startsWith(Config.getInstance().getJFSUsersUrl())) {
                            directedToMember = Member.createMember(thisUser);
                        } else if (!thisUser.contains("/")) {
                            directedToMember = Member.createMemberFromUserId(thisUser);
                        } else {
                            String absoluteUserUrl = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper
                                    .getCommentUrl(), thisUser);
                            directedToMember = Member.createMember(absoluteUserUrl);
                        }
                    }
                } catch (Exception e1) {
                    logger.error(e1);
                    throw new RuntimeException(e1);
                }

                if (directedToMember == null) {
                    logger.warn("Could not find user with userId " + thisUser);
                    continue;
                }

                // Decode the email address
                String emailAddress = null;
                if (directedToMember.getEmailAddress() != null) {
                    emailAddress = URLDecoder.decode(directedToMember.getEmailAddress(), CharSet.Utf8.toString());
                }

                if (emailAddress != null && emailAddress.contains("@")) {
                    directedToEmailAddresses.add(emailAddress);
                }
            }
        }

        if (!directedToEmailAddresses.isEmpty()) {

            Member author = null;
            try {
                author = Member.currentMember();
            } catch (Exception e1) {
                logger.error(e1);
                throw new RuntimeException(e1);
            }

            String bodyTxt = null;
            if (comment.getText() != null && comment.getText().length() > 0) {
                bodyTxt = comment.getText();
            }
            // Empty or missing text becomes "", so the quoted block still shows the entry title.
            if (bodyTxt == null) {
                bodyTxt = "";
            }

            // Remove extra spaces
            bodyTxt = bodyTxt.trim();

            String commentBlockQuote = "<blockquote style=\"margin: 0.5em 1em; padding: 0.5em 1em; background-color: rgb(238, 238, 238);\">\n";
            commentBlockQuote += "<p style=\"color: rgb(49, 106, 197); font-weight: bold;\">\n";
            // The entry title is escaped because it sits inside HTML markup.
            commentBlockQuote += XMLUtil.escapeStringForXML(commentEntry.getTitle()) + "</p>\n";

            bodyTxt = commentBlockQuote + bodyTxt + "</blockquote>\n";

            String resourceUri = null;
            List<String> resourceUriList = comment.getResourceUri();
            // Only the first resource URI of the comment is used. It is resolved against the
            // comment URL when one is known.
            if (!resourceUriList.isEmpty()) {
                resourceUri = resourceUriList.get(0);
                if (commentURL != null)
                    resourceUri = RelativeUriUtil.resolveRelativeUri(commentURL, resourceUri);
            }

            String bodyMessage = null;

            String resourceName = null;
            String resourceId = null;

            String objectTypeTitle = null;

            boolean isReview = false;

            if (resourceUri != null) {
                // Describe the resource (or the artifact it is bound to) to get its type title, title and
                // identifier for the email, and to find out whether it is a review.
                Map<String, DescribeResult> describe = QueryServiceUtil.describeWithNodes(
                        Arrays.asList(new String[] { resourceUri }), null, context).getDescribeResultMap();
                DescribeResult describeResult = describe.get(resourceUri);

                if (describeResult != null) {

                    // Check whether resource is a comment
                    // and try to create link to the actual resource
                    DescribeEntry boundArtifactEntry = describeResult.getFirstDescribeEntry("boundArtifact"); // $NON-NLS-1$

                    // When the described resource points to a bound artifact, that artifact's
                    // description replaces it. If the second describe returns nothing,
                    // describeResult becomes null, the try below fails and is logged, and no name,
                    // id or type is set.
                    if (boundArtifactEntry != null) {
                        // Get the bound artifact
                        String boundArtifactUri = boundArtifactEntry.getValue();
                        describe = QueryServiceUtil.describeWithNodes(Arrays.asList(new String[] { boundArtifactUri }),
                                null, context).getDescribeResultMap();
                        describeResult = describe.get(boundArtifactUri);
                    }
                    try {

                        // Any exception in this block, such as a missing resourceContext entry,
                        // skips every remaining lookup. Title, identifier and review flag then
                        // stay unset, and the email uses the body without a resource link.
                        DescribeEntry firstDescribeEntry = describeResult.getFirstDescribeEntry("resourceContext");
                        String projectUrl = firstDescribeEntry.getValue();
                        IProjectTypeSystem typeSystem = Activator.getInstance().getProjectTypeSystem(projectUrl,
                                context.getConfiguration());
                        // The resource type is looked up from the ofType entry in the project type system
                        DescribeEntry ofTypeEntry = describeResult.getFirstDescribeEntryNS("ofType",
                                XmlNamespaces.RRS30.getURL());
                        if (ofTypeEntry != null) {

                            String ofType = ofTypeEntry.getValue();
                            if ((ofType != null) && (ofType.length() > 0)) {
                                Resource typeResource = typeSystem.getTypeResource(ofType);
                                // The tool can get the dc:title from the type resource
                                if (typeResource.hasProperty(DCTerms.title)) {
                                    objectTypeTitle = typeResource.getProperty(DCTerms.title).getString();
                                }
                            }
                        }
                        // The resources describeResult.getFirstDescribeEntry("title") can be used to get the resource
                        // title
                        DescribeEntry nameEntry = describeResult.getFirstDescribeEntry("title");

                        // rr:identifier is used to get the resource ID.
                        // We append rr:identifier to the resource title.
                        DescribeEntry idEntry = describeResult.getFirstDescribeEntry("identifier");

                        if (nameEntry != null) {
                            resourceName = nameEntry.getValue();
                        }
                        if (idEntry != null)
                            resourceId = idEntry.getValue(); // $NON-NLS-1$

                        // The email should reflect if the comment is on a resource or on a review
                        DescribeEntry rdfTypeEntry = (DescribeEntry) describeResult.getFirstDescribeEntry("type"); //$NON-NLS-1$
                        // A resource whose rdf type contains the review class URI is treated as a
                        // review. Its identifier is cleared, and the subject below becomes just
                        // its name.
                        if ((rdfTypeEntry != null 
                                && rdfTypeEntry.getValue().contains(RRMReviews.reviewClass.getURI())) ){
                            
                            resourceId = "";
                            isReview = true;
                           
                        }
                    } catch (Exception e) {
                        logger.error(e);
                    }

                }

            }

            String artifactHTML = null;

            StringBuilder webCommentUrlBuilder = new StringBuilder();
            if (resourceUri != null) {

                String reviewIdParam = comment.getReviewId();
                String webCommentUrl = null;
                // A comment with a review id links to the artifact in review context, using the
                // last path segment of the review id and, when available, the revision the review
                // names. Any other comment links to the artifact page with the current
                // configuration.
                if (reviewIdParam != null && reviewIdParam.length() > 0) {
                    reviewIdParam = reviewIdParam.substring(reviewIdParam.lastIndexOf('/') + 1);
                    String revision = getArtifactRevision(context, commentEvent, comment, commentURL, resourceUri);
                    webCommentUrlBuilder.append(Config.getInstance().getRDMFrontSideURL()).append(
                            "/web#action=com.ibm.rdm.web.pages.showArtifactInReviewContext&artifactURI=").append(
                            URLEncoder.encode(resourceUri, CharSet.Utf8.toString()));
                    if (revision != null) {
                        // The revision parameter carries the full artifact URI with its revision
                        // query, encoded as one value. For revision 3 it is resourceUri followed
                        // by "?revision=3".
                        webCommentUrlBuilder.append("&revision=").append(
                                URLEncoder.encode(resourceUri + "?" + RESOURCE_URI_REVISION_PARAM + "=" + revision,
                                        CharSet.Utf8.toString()));
                    }
                    webCommentUrlBuilder.append("&reviewId=").append(reviewIdParam).append(
                            "&commentURI=").append(URLEncoder.encode(commentURL, CharSet.Utf8.toString()));
                } else {
                    // NO_REVIEW
                    webCommentUrlBuilder.append(Config.getInstance().getRDMFrontSideURL()).append(
                            "/web#action=com.ibm.rdm.web.pages.showArtifact&artifactURI=").append(
                            URLEncoder.encode(resourceUri, CharSet.Utf8.toString())).append("&commentURI=").append(
                            URLEncoder.encode(commentURL, CharSet.Utf8.toString())).append("&vvc.configuration=")
                            .append(URLEncoder.encode(context.getConfiguration(), CharSet.Utf8.toString()));

                }

                // The link text is the resource name when there is one. A non-empty identifier is
                // appended in parentheses after the link.
                artifactHTML = "<a href=\"" + webCommentUrlBuilder.toString() + "\">";
                
                
                if (resourceName != null) {
                    artifactHTML += resourceName;
                } else {
                    artifactHTML += webCommentUrl;
                }
                artifactHTML += "</a>";
                if (resourceId != null && resourceId != null && resourceId.length() > 0) {
                    artifactHTML += " (" + resourceId + ")";
                }
            }
            // Shows the author as display name followed by user id in parentheses.
            String authorString = author.getUserName() + " (" + author.getUserId() + ")";
            // Picks one of four localized bodies: new or updated, each with or without a resource
            // name. The artifact link appears only in the variants that have a name.
            if (isNew) {
                if (resourceName != null) {
                    bodyMessage = NLS.bind(RRSNLS.getNLS(ServerMessages.class).CommentsService_EmailNotifResourceBody,
                            new String[] { authorString, artifactHTML });
                } else {
                    bodyMessage = NLS.bind(RRSNLS.getNLS(ServerMessages.class).CommentsService_EmailNotifBody,
                            new String[] { authorString });
                }
            } else { // comment updating ...
                if (resourceName != null) {
                    bodyMessage = NLS.bind(RRSNLS.getNLS(ServerMessages.class).CommentsService_EmailUpdateResourceBody,
                            new String[] { authorString, artifactHTML });
                } else {
                    bodyMessage = NLS.bind(RRSNLS.getNLS(ServerMessages.class).CommentsService_EmailUpdateBody,
                            new String[] { authorString });
                }
            }
            if(resourceId == null)
                resourceId = "";
            if(resourceName == null)
                resourceName = "";
            if(objectTypeTitle == null)
                objectTypeTitle = "";
            // With type title T, id 12 and name N the subject reads "[T 12] N". Any missing part
            // becomes empty, so the brackets can hold only a space. For a review the subject is
            // just the name.
            String subject = "[" + objectTypeTitle + " " + resourceId + "] " + resourceName;
            if(isReview)
                subject = resourceName;
            String body = bodyMessage + "\n" + bodyTxt;

            // The whole SMTP message text is built here, with an empty member as the sender and
            // the decoded addresses as recipients.
            String message = MailServiceUtil.getSMTPContents(Member.getEmptyMember(), directedToEmailAddresses, null,
                    subject, body);

            // Send the email using core server

            ISendMailService sendMailService = (ISendMailService) Activator.getInstance().getService(
                    ISendMailService.class);
            try {
                // The mail parameters inherit the context's request settings and carry the message
                // as a UTF-8 text/plain stream. A send failure is logged and rethrown as a
                // RuntimeException.
                RestParams mailParams = (RestParams) context.getRestParams().init(new RestParams());

                mailParams.setContentType(HttpContentTypes.TextPlain.getMimeType()).setStream(
                        StreamUtil.stringToUTFByteStream(message));

                sendMailService.sendMail(mailParams, false);
            } catch (Exception e) {
                logger.error(e);
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Reads the review and finds the revision of the commented artifact.
     * @param context
     * @param commentEvent
     * @param comment
     * @param commentURL
     * @param resourceUri
     * @return revision of the artifact or null if not found
     * @throws Exception
     */
    private String getArtifactRevision(IDoNothingInterface context, CommentResourceEvent commentEvent, Comment comment, String commentURL, String resourceUri) throws Exception {
        // Resolves the review against the comment URL and fetches it in-process, since the review
        // handler writes its response into ctx. It parses the response into a Jena model and scans
        // the review's artifact statements. Each artifact URI that starts with resourceUri
        // replaces it, so the last match wins: ".../a1?revision=5" replaces ".../a1", and the
        // result is "5". With no match, or no revision parameter, the result is null.
        String reviewUrl = RelativeUriUtil.resolveRelativeUri(commentURL, comment.getReviewId());

        IInternalExecutionService internalExecutionService =
            (IInternalExecutionService)Activator.getInstance().getService(IInternalExecutionService.class);
        InternalHttpExecutionContext ctx = internalExecutionService.createCommandContextForGet(RRCConstants.Service.Reviews, reviewUrl, new HashMap<String,String>(), 
                commentEvent.getCorrelationId(), commentEvent.getConfiguration());
        new ReviewServiceInternal().doGetInternal(ctx);
        InputStream is = ctx.getResponse().getEntity().getContent();

        Model reviewModel = RRMReviews.initialiseRRMModel().read(is, reviewUrl);
        StmtIterator artifactProperties = reviewModel.listStatements(null, RRMReviews.artifact, (RDFNode) null);

        while (artifactProperties.hasNext()) {
            Statement artifactStmt = artifactProperties.nextStatement();

            // If the review names the artifact with a revision, take the artifact URI from the review
            if (artifactStmt.getObject().isURIResource()) {
                String artifactUri = artifactStmt.getResource().getURI();
                if (artifactUri.startsWith(resourceUri)) {
                    resourceUri = artifactUri;
                }
            }
        }

        String revision = null;
        // get the revision param from artifactURI, if exists
        Map<String, String> resourceUriParams = RequestUtils.buildQueryParamsMap(resourceUri);
        if (resourceUriParams.containsKey(RESOURCE_URI_REVISION_PARAM)) {
            revision = resourceUriParams.get(RESOURCE_URI_REVISION_PARAM);
        }

        return revision;
    }

    boolean isNotificationEnabled(RestParams params) {
        IConfig configuration = (IConfig) Activator.getInstance().getService(IConfig.class);
        String notificationsEnabled = configuration.getRDMNotificationsComments();
        // Both switches must be on: the configuration flag must read "true", case ignored, and
        // mail must be enabled for these parameters. A null flag gives false without asking the
        // mail service.
        if (notificationsEnabled != null && notificationsEnabled.equalsIgnoreCase("true")) {
            ISendMailService sendMailService = (ISendMailService) Activator.getInstance().getService(
                    ISendMailService.class);
            return sendMailService.isJfsMailEnabled(params);
        }
        return false;
    }

    /**
     * Adds a number only when none is present, placing it just before the last closing comment
     * tag. For example, "<comment>x</comment>" with "3" becomes
     * "<comment>x<commentNumber>3</commentNumber></comment>". An existing number is left as it is,
     * even if it differs. Content with no closing comment tag makes substring throw.
     */
    public static String injectCommentNumber(String commentNumber, String commentContent) {
        if (!commentContent.contains(COMMENT_NUMBER_BEGIN)) {
            String contentBeforeCloseCommentTag = commentContent.substring(0, commentContent
                    .lastIndexOf(COMMENT_END));
            String contentFromCloseCommentTag = commentContent.substring(commentContent.lastIndexOf(COMMENT_END));
            StringBuilder finalContent = new StringBuilder();
            finalContent.append(contentBeforeCloseCommentTag);
            finalContent.append(COMMENT_NUMBER_BEGIN);
            finalContent.append(commentNumber);
            finalContent.append(COMMENT_NUMBER_END);
            finalContent.append(contentFromCloseCommentTag);
            return finalContent.toString();
        }
        return commentContent;
    }

    /**
     * True as soon as the model holds any reviewId object whose string form is not null, and false
     * when there is none.
     */
    public static boolean commentIsForReview(Model commentModel) {
        Property reviewIdProp = commentModel.createProperty(REVIEW_ID_PREDICATE);
        NodeIterator nodeIterator = commentModel.listObjectsOfProperty(reviewIdProp);
        // if there are any nodes (in practice there should only be one)
        // assume the comment is on a review
        while (nodeIterator.hasNext()) {
            RDFNode node = nodeIterator.next();
            if (node.toString() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the resourceUri and reviewId elements from the comment's Atom XML. It resolves the
     * resource against the comments service URL and applies the same rule as the two-argument
     * overload.
     */
    public static boolean commentIsForReview(String commentXML) throws Exception {
        XMLParser parser = new XMLParser(commentXML);
        String relativeResourceUri = parser.getElementCharacterData(parser.getElementByName(XmlNamespaces.Atom
                .getURL(), RESOURCE_URI_TAG));
        URIUtil.ParsedURI commentServiceUrl = URIUtil.parse(RelativeUriHelper.getCommentUrl());
        String resourceUri = commentServiceUrl.resolve(URIUtil.parse(relativeResourceUri)).toString();
        String reviewId = parser.getElementCharacterData(parser.getElementByName(XmlNamespaces.Atom.getURL(),
                REVIEW_ID_TAG));
        return commentIsForReview(resourceUri, reviewId);
    }

    /**
     * Throw a precondition failed exception if a review resource is paused or finalized
     * @param commentXML
     * @throws Exception
     */
    public static void commentOnReviewAllowed(String commentXML, RestParams params) throws Exception {
        // Checking is split into two guarded phases. In the first, a parse error, a missing
        // resourceUri or a missing reviewId returns quietly and allows the comment. In the second,
        // a review that cannot be retrieved is logged and also allowed. Only a review whose status
        // is Paused or Finalized leads to the precondition failure thrown at the end.
        boolean allowed;
        String reviewUrl = null;
        try {
            XMLParser parser = new XMLParser(commentXML);
            
            String relativeResourceUri = parser.getElementCharacterData(parser.getElementByName(XmlNamespaces.Atom
                    .getURL(), RESOURCE_URI_TAG));
            
            if ((relativeResourceUri == null) || relativeResourceUri.equals("")) return;
            
            URIUtil.ParsedURI commentServiceUrl = URIUtil.parse(RelativeUriHelper.getCommentUrl());
            String resourceUri = commentServiceUrl.resolve(URIUtil.parse(relativeResourceUri)).toString();
            
            String reviewId = parser.getElementCharacterData(parser.getElementByName(XmlNamespaces.Atom.getURL(),
                    REVIEW_ID_TAG));
            
            if ((reviewId == null) || reviewId.equals("")) return;
            
            // The review id is resolved against the commented resource's URI here, whereas
            // getArtifactRevision resolves it against the comment URL.
            reviewUrl = RelativeUriUtil.resolveRelativeUri(resourceUri, reviewId);
            allowed = true;
            
        } catch (Throwable ignored) {
            logger.warn("The comment referenced a review that cannot be retrieved - ignoring it", ignored);
            return;
        }
        try {
            StorageParams storageParams = (StorageParams) params.init(new StorageParams());
            storageParams.setURI(reviewUrl);
            IServiceResponse response = IStorageService.RETRIEVE.create(storageParams).execute();
            Model reviewModel = (Model) response.getAdapter(Model.class);
            Resource reviewResource = reviewModel.getResource(reviewUrl);
            Statement statusStatement = reviewResource.getProperty(RRMReviews.reviewStatus);
            // A review with no status property is treated as accepting comments.
            if (statusStatement != null) {
                ReviewStatus status = ReviewStatus.parseString(statusStatement.getLiteral().getString());
                if ((status == ReviewStatus.Paused) || (status == ReviewStatus.Finalized)) {
                    allowed = false;
                }
            }
        } catch (Exception ignored) {
            logger.warn("The comment referenced a review that cannot be retrieved - ignoring it", ignored);
            return;
        }

        // Redo the test without the try/catch so the RRS exception is properly presented to the caller
        if(!allowed) {
            logger.debug("Cannot create or modify a comment on a paused or finalized review");
            String message = RRSNLS.getNLS(ServerMessages.class).CommentsService_CommentModifyWrongReviewState;
            throw RRSException.newPreconditionFailedException(message);
        }
    }

    /**
     * True when the resource belongs to the Reviews service. For any other resource it is true
     * only when reviewId is non-empty and does not contain the comments service name between
     * slashes, so a reviewId under "/comments/" counts as not a review comment. This is the same
     * test getCommentsForResource applies when filtering.
     */
    public static boolean commentIsForReview(String resourceURI, String reviewId) throws Exception {
        IRRSResourceMapping mapping = Activator.getInstance().getService(IServiceInfoRegistry.class)
                .getResourceMapping(resourceURI);
        String associatedServiceName = mapping.getAssociatedServiceInfo().getFrontingName();
        if (!associatedServiceName.equals(RRCConstants.Service.Reviews.getName())) {
            if (reviewId == null || "".equals(reviewId)
                    || reviewId.contains("/" + RRCConstants.Service.Comments.getName() + "/")) {
                return false;
            }
        }
        return true;
    }
}
