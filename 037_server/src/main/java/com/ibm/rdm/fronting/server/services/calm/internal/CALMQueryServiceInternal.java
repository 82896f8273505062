/*
 * Answers requirement link queries: for comma-separated requirement URLs and one query kind
 * (implemented, validated, tracked or affected by), it runs a SPARQL query over stored link
 * resources and writes the links found as RDF/XML. GET takes its parameters from the request's
 * parameter map and POST parses them from the form body; both go through performCALMQuery, which
 * turns a friend's authorization challenge into the client's response. When a filter is named, the
 * project's links document says which friend servers own the link targets, and each friend
 * evaluates the filter on its own targets. The links document and the friends' filter lists are
 * cached across requests in calmFilterMap. A per-friend outcome is added to the response, and the
 * special filters "none", "all" and "rm:allMatch(...)" change how filter results are applied.
 */
package com.ibm.rdm.fronting.server.services.calm.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCLink;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.xml.jfs.LinksDocument.Link;
import com.ibm.rdm.fronting.server.common.xml.jfs.LinksDocument;
import com.ibm.rdm.fronting.server.common.xml.oslc.CMServiceDescriptorDocument;
import com.ibm.rdm.fronting.server.common.xml.oslc.QMServiceDescriptorDocument;
import com.ibm.rdm.fronting.server.common.xml.oslc.ServiceDescriptorDocument;
import com.ibm.rdm.fronting.server.common.xml.oslc.ServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.CALMUnauthorizedException;
import com.ibm.rdm.fronting.server.core.internal.ICALMHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.internal.http.HTTP;
import com.ibm.rdm.fronting.server.services.links.internal.LinkServiceUtil;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.UriUtil;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.HostUtil;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class CALMQueryServiceInternal extends InternalDomainServiceBase {

	/**
	 * Outcome of filtering for one friend server, keyed by that server's base URL; stringValue is
	 * written as the responseCode of a friend status resource in the response model.
	 */
	private enum FriendStatus {
		OK("OK"),
		FILTER_NOT_SUPPORTED_BY_FRIEND("FILTER_NOT_SUPPORTED_BY_FRIEND"),
		AUTH_NOT_SUPPORTED_BY_RRS("AUTH_NOT_SUPPORTED_BY_RRS"),
		FRIEND_UNABLE_TO_FILTER("FRIEND_UNABLE_TO_FILTER");
		
		final String stringValue;
		FriendStatus (String stringValue) {
			this.stringValue = stringValue;
		}
		
	};

    
    
	private static Log logger = LogFactory.getLog(CALMQueryServiceInternal.class);
	
	/**
	 * Request parameter names, read from the JFS parameter map for GET and from the parsed form
	 * body for POST.
	 */
	private static final String PARAM_FILTER = "filter";

	private static final String PARAM_QUERY = "query";

	private static final String PARAM_RESOURCES = "resources";

	/**
	 * Parameter values for the "query" param in POST requests
	 */
	private static final String REQUIREMENTS_VALIDATED_BY = "requirementsValidatedBy";
	/**
	 * doGetInternal accepts only these four values; POST does not check them, and
	 * performCALMQueryInternal treats any value other than the first three below as validated-by.
	 */
	private static final String REQUIREMENTS_IMPLEMENTED_BY = "requirementsImplementedBy";
	private static final String REQUIREMENTS_TRACKED_BY = "requirementsTrackedBy";
	private static final String REQUIREMENTS_AFFECTED_BY = "requirementsAffectedBy";

	/**
	 * Regular expresion patterns that match special filters
	 */
	private static final String PATTERN_RM_ALL_MATCH = "rm:allMatch\\(.*\\)";
	/**
	 * PATTERN_RM_ALL_MATCH must match the whole filter, e.g. "rm:allMatch(open)"; splitting that
	 * on the character class of PATTERN_FILTER_FUNCTION_SPLIT gives ["rm:allMatch", "open"], and
	 * element 1 is the inner filter.
	 */
	private static final String PATTERN_FILTER_FUNCTION_SPLIT = "[\\(|\\)]";
	private static final String PATTERN_RM_NONE = "none";
	private static final String PATTERN_RM_ALL = "all";

	/**
	 * Parameter names for POST requests
	 */
	private static final String LINK_TARGET = "linkTarget";
	/**
	 * Names of the SPARQL result variables selected in constructCALMQuery and read back from each
	 * Result's bindings.
	 */
	private static final String LINK_SOURCE = "linkSource";
	private static final String LINK_TYPE_URL = "linkTypeUrl";

	/**
	 * One container per owning context URL, kept for the life of this service object, so link
	 * lists and friend filter lists are reused across requests. Entries are created and changed
	 * inside the synchronized getFilters.
	 */
	private final Map<String, CalmFilterContainer> calmFilterMap = 
			Collections.synchronizedMap(new HashMap<String, CalmFilterContainer>());

	
	/**
	 * Per-project cache: the links URL is resolved once from the project areas, and the CalmFilter
	 * list is kept in step with the links document on each call.
	 */
	private static class CalmFilterContainer {
		
		String projectUrl;
		String linksUrl;
		List<CalmFilter> calmFilters;
		
		public CalmFilterContainer(String projectUrl) {
			this.projectUrl = projectUrl;
		}
		
		/**
		 * The links URL is looked up by exact string equality of project area URL and projectUrl;
		 * if none matches it stays null, the lookup is repeated on the next call, and this call
		 * returns calmFilters as it was (null before any success). With a known URL the links
		 * document is fetched again on every call.
		 */
		public List<CalmFilter> getCalmFilters(IInternalHttpServiceExecutionContext context) throws Exception {
			
			if (linksUrl == null) {
				IProjectAreaService service = Activator.getInstance().getService(
						IProjectAreaService.class);
				List<JFSProjectAreaResource> projectAreas = service.getProjectAreas(context);
	
				boolean projectFound = false;
				for (int i=0; i < projectAreas.size() && !projectFound; i++) {
					
					JFSProjectAreaResource projectAreaResource = projectAreas.get(i);
					if (projectAreaResource.getUrl().equals(projectUrl)) {

						projectFound = true;
						linksUrl = projectAreaResource.getLinksUrl();
					}
				}
			}
			
			if (linksUrl != null) {

				IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
				// The response is finalized in the finally block even when LinksDocument fails to
				// parse, and a parse failure leaves calmFilters unchanged.
				HttpResponse response = httpClient.getResource(linksUrl, context.getRequest());
				List<Link> links;
				try {
					LinksDocument linkDocument = new LinksDocument(response.getEntity().getContent());
					links = linkDocument.getLinks();
				} finally {
					httpClient.finalizeResponse(response);
				}

				if (calmFilters == null) {
					
					calmFilters = new ArrayList<CalmFilter>();
					for (Link link : links) {
						CalmFilter cf = new CalmFilter(link);
						calmFilters.add(cf);
					}
				} else {
					
					// Merging rather than rebuilding keeps existing CalmFilter objects, and so
					// their fetched friend filter maps, for links that did not change.
					updateIfLinksHaveChanged(links);
				}
			}
			
			return calmFilters;
		}

		/**
		 * Example: cached filters for links A and B, document now lists B (same services URI and
		 * link type) and C; step 1 drops A, keeps B with its cache, step 2 adds C. A link whose
		 * services URI or type changed is dropped in step 1 and re-added fresh in step 2, losing
		 * its stale descriptor cache.
		 */
		private void updateIfLinksHaveChanged(List<Link> links) {
			
			// Step 1: remove any links we no longer have
			
			for (int i=calmFilters.size()-1; i >= 0; i--) {
				CalmFilter cf = calmFilters.get(i);
				
				boolean linkExists = false;
				for (Link link : links) {
			
					// A cached filter whose link has no URL never matches and is removed here, and
					// step 2 re-adds such links on every call.
					if ((cf.link.getUrl() != null) && (cf.link.getUrl().equals(link.getUrl()))) {
						linkExists = true;
						
						// See if the destination has changed
						if (!cf.link.getServiceProvider().getServices().equals(
								link.getServiceProvider().getServices())){
							linkExists = false;
						}
						else if (!cf.link.getLinkType().equals(link.getLinkType())) {
							linkExists = false;
						}
						break;
					}
				}
				
				if (!linkExists) {
					calmFilters.remove(i);
				}
			}
			
			// Step 2: add any links we don't already have
			
			for (Link link : links) {

				CalmFilter cf = new CalmFilter(link);
				boolean filterExists = false;
				for (CalmFilter existingFilter : calmFilters) {

					if ((cf.link.getUrl() != null) && (cf.link.getUrl().equals(existingFilter.link.getUrl()))) {

						filterExists = true;
						break;
					}
				}
				
				if (!filterExists) {
					calmFilters.add(cf);
				}
			}
		}
	}
	
	/**
	 * One link of the links document plus the friend filters read from its service descriptor,
	 * mapped from filter id to filter URI.
	 */
	private static class CalmFilter {
		
		Link link;
		HashMap<String, String> serviceFiltersMap = null;
		
		public CalmFilter(Link link) {
			this.link = link;
		}
		
		public boolean linkMatchesProject(String projectUrl) {
			
			boolean match = false;
			if (link.getServiceProvider() != null && link.getServiceProvider().getServices() != null &&
					link.getServiceProvider().getServices().toString().startsWith(projectUrl)) {
				
				match = true;
			}

			return match;
		}
		
		public HashMap<String, String> getFilters(LinksDocument.LinkType linkType, IInternalHttpServiceExecutionContext context) throws Exception {
			
			// For any other link type than the link's own it returns null. For the link's type it
			// fetches the descriptor only once per link, while the cache is null or empty.
			if (!link.getLinkType().equals(linkType)) {
				return null;
			}
			if (serviceFiltersMap == null || serviceFiltersMap.isEmpty()) {
				InputStream content = null;
	
				ServiceProvider serviceProvider = link.getServiceProvider();
				URI services = serviceProvider.getServices();
				
				try {

					ICALMHttpClientWrapperService calmClient = context.getService(ICALMHttpClientWrapperService.class);
					// The client gets the response too, so a friend that asks for authorization
					// can be answered through it; that surfaces as CALMUnauthorizedException.
					HttpResponse response = calmClient.getResource(services.toString(), context.getRequest(), context.getResponse());
					content = response.getEntity().getContent();
					
					ServiceDescriptorDocument serviceDescriptor = null;
					// The parser is chosen by link type, and a link type with no parser leaves
					// serviceDescriptor null, which makes getFilters throw a NullPointerException.
					if (linkType == LinksDocument.LinkType.IMPLEMENTED_BY) {

						serviceDescriptor = new CMServiceDescriptorDocument(content);
					} else if (linkType == LinksDocument.LinkType.VALIDATED_BY) {
						
						serviceDescriptor = new QMServiceDescriptorDocument(content);
					}
					
					serviceFiltersMap = new HashMap<String, String>();
					List<ServiceDescriptorDocument.Filter> filters = serviceDescriptor.getFilters();
					for (ServiceDescriptorDocument.Filter filter : filters) {

						String title = filter.getId();
						URI uri = filter.getUri();
						// Keyed by filter id, which performCALMQueryInternal looks up with the
						// filter string the client sent.
						serviceFiltersMap.put(title, uri.toString());
					}
				}
				catch (CALMUnauthorizedException challenge) {
				    throw challenge;
				}
				catch (RRSException ue) {
				    throw ue;
				}
				finally {
					closeQuietly(content);
				}
			}
			
			return serviceFiltersMap;
		}
	}

	/**
	 * Builds a SPARQL query selecting each link with its source, target, type and optional title,
	 * where the link has one of the given types, its source is one of resourcesURLs and its source
	 * belongs to an owning context. Example: resources a and b give "FILTER ( ?linkSource = <a>
	 * || ?linkSource = <b>  ) ."; a single context c gives "?linkSource jazz:resourceContext <c>
	 * .". No resources or no contexts leave that clause empty, so it constrains nothing.
	 */
	public String constructCALMQuery(Collection<String> linkTypeUrls,
			String[] resourcesURLs, List<String> owningContextUrls) {
		StringBuffer resourceFilter = new StringBuffer();
		if (resourcesURLs != null && resourcesURLs.length > 0) {
			resourceFilter.append("FILTER ( ");
			
			for (int i = 0; i < resourcesURLs.length; i++) {
				if (i > 0) {
					resourceFilter.append(" || ");
				}
				// Each URL is escaped so it cannot end the <...> IRI reference early.
				resourceFilter.append("?linkSource = <").append(escapeIri(resourcesURLs[i]))
						.append("> ");
			}
			resourceFilter.append(" ) .");
		}
		String contexts = "";

		if(owningContextUrls != null){

			if(owningContextUrls.size() == 1){

				contexts = new StringBuilder("?linkSource jazz:resourceContext <").append(escapeIri(owningContextUrls.get(0))).append("> .").toString();

			}else if(owningContextUrls.size() > 1){

				contexts = "?linkSource jazz:resourceContext ?resourcecontext .\nFILTER( ";
				for (int i = 0; i < owningContextUrls.size(); i++) {
					String projUrl = owningContextUrls.get(i);
					if (i > 0) {
						contexts+=" || ";
					}
					contexts+=" ?resourcecontext = <" + escapeIri(projUrl) + ">";
				}
				contexts+=" ) .";
			}
		}

		String[] prefixes = { "rm: <" + RRMRequirements.getURI() + ">",
				"rdf: <" + RDF.getURI() + ">", 
				"owl: <" + OWL.getURI() + ">",
				"rdfs: <http://www.w3.org/2000/01/rdf-schema#>",
				"dc: <http://purl.org/dc/terms/>",
				"jazz: <http://galbenia.net/xmlns/foundation/1.0/>" };

		String[] headers = { "?link", "?linkSource", "?linkTarget",
				"?linkTypeUrl", "?title" };

		String[] clauses = { 
				// subject
				"?link rdf:subject ?linkSource .",
				resourceFilter.toString(),
				// predicate
				getLinkTypeUrlPredicate(linkTypeUrls),
				// object
				"?link rdf:type rm:Link .",
				"?link rdf:object ?linkTarget .",
				"OPTIONAL { ?link dc:title ?title } .",
				contexts
		};
		return QueryServiceUtil.constructSparqlString(prefixes, headers, clauses);
	}

	/**
	 * With exactly one type T the result is "?link rdf:predicate <T> .?link rdf:predicate
	 * ?linkTypeUrl ."; the second pattern still binds ?linkTypeUrl, which serializeResults reads.
	 * With types T and U it is "?link rdf:predicate ?linkTypeUrl .\nFILTER(  ?linkTypeUrl = <T> ||
	 * ?linkTypeUrl = <U> ) .". Type URLs are inserted unescaped.
	 */
	private String getLinkTypeUrlPredicate(Collection<String> linkTypeUrls) {
		StringBuffer sb = new StringBuffer();
		// A single link type is matched directly as the predicate; several are matched through a FILTER.
		if (1 != linkTypeUrls.size()) {
			sb.append("?link rdf:predicate ?linkTypeUrl .\nFILTER( ");
			boolean first = true;
			for (String linkTypeUrl : linkTypeUrls) {
				if (first)
					first = false;
				else
					sb.append(" || ");

				sb.append(" ?linkTypeUrl = <");
				sb.append(linkTypeUrl);
				sb.append(">");
			}
			sb.append(" ) .");
		} else {
			sb.append("?link rdf:predicate <");
			sb.append(linkTypeUrls.toArray()[0]);
			sb.append("> .");
			sb.append("?link rdf:predicate ?linkTypeUrl .");
		}
		return sb.toString();
	}

	/**
	 * Percent-encodes the characters that may not appear inside a SPARQL IRI reference.
	 */
	private static String escapeIri(String url) {
		// Control characters, space and the listed delimiters become %XX of their char value, e.g.
		// "a b<c" becomes "a%20b%3Cc"; every other character, non-ASCII included, is kept as is.
		// Null passes through as null.
		if (url == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(url.length());
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				escaped.append('%').append(String.format("%02X", (int) c));
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Used in finally blocks so a close failure cannot replace the exception already in flight.
	 */
	private static void closeQuietly(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// nothing more can be done with the stream
			}
		}
	}

	/**
	 * Parameter values in the JFS map are String arrays and getParam takes the first. A missing
	 * resources parameter or an unknown query is only logged, and the method returns with no
	 * entity or status set on the response.
	 */
	public void doGetInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {

		Map<?, ?> paramMap = (Map<?, ?>) context.getRequest().getParams()
				.getParameter("com.ibm.team.jfs.request.parameter.map");

		// Comma-separated requirement URLs whose outgoing links are returned.
		String resourcesURLs = getParam(paramMap, PARAM_RESOURCES);
		if (resourcesURLs == null || resourcesURLs.length() == 0) {
			logger.error(ServerMessages.CALMQueryServiceInternal_21);
			return;
		}

		String queryId = getParam(paramMap, PARAM_QUERY);
		if ((queryId == null) || (queryId.length() == 0) || 
				! (queryId.equals(REQUIREMENTS_IMPLEMENTED_BY) ||
				   queryId.equals(REQUIREMENTS_VALIDATED_BY) ||
				   queryId.equals(REQUIREMENTS_TRACKED_BY) ||
				   queryId.equals(REQUIREMENTS_AFFECTED_BY))) {
			logger.error(ServerMessages.CALMQueryServiceInternal_22);
			return;
		}

		String filter = getParam(paramMap, PARAM_FILTER);
		
		performCALMQuery(context, resourcesURLs, queryId, filter);
	}

	/**
	 * A friend that asks for authorization gets its OAuth challenge passed back to the client.
	 */
	private void performCALMQuery(IInternalHttpServiceExecutionContext context, String resourcesURLs, String queryId, String filter) throws Exception {
		try {
			performCALMQueryInternal(context, resourcesURLs, queryId, filter);
		} catch (CALMUnauthorizedException ue) {
			// The challenge is written onto this request's response instead of failing the
			// request.
			context.getService(ICALMHttpClientWrapperService.class).applyException(ue, context.getRequest(), context.getResponse());
		}
	}

	/**
	 * Strategy used by serializeResults: getRealFilter picks the filter sent to friends,
	 * linkSkipped hears of each link dropped because a friend that filtered successfully did not
	 * match it, and postProcess edits the per-source link map at the end. DEFAULT is one shared,
	 * stateless instance that passes the filter through and keeps every link.
	 */
	private static abstract class SpecialFilterHandler {

		public static final SpecialFilterHandler DEFAULT =
				new SpecialFilterHandler() {

					@Override
					String getRealFilter(String filter) {
						return filter;
					}
				};
				
		abstract String getRealFilter(String filter);

		/**
		 * Called when link is added.
		 * @param source The source URL
		 * @param target The target URL
		 */
		void linkAdded(String source, String target) {
			
		}

		/**
		 * Called when link is skipped.
		 * @param source The source URL
		 * @param target The target URL
		 */
		void linkSkipped(String source, String target) {
			
		}

		/**
		 * Called after all links have been gathered.
		 * @param links The sources and links to be returned
		 * @return The links to be returned
		 */
		HashMap<String, List<ClientLink>> postProcess(HashMap<String, List<ClientLink>> links) {
			return links;
		}
		
	}

	/**
	 * For "none" and "all" the real filter is null, so performCALMQueryInternal takes the
	 * unfiltered branch and returns every stored link.
	 */
	private static class NoneFilterHandler
			extends SpecialFilterHandler {
				
		@Override
		String getRealFilter(String filter) {
			return null;
		}
		
	}
	
	/**
	 * Keeps a source only if every target on a friend with OK status matched the inner filter.
	 * Example: source S links to T1 (matched) and T2 (friend OK, not matched); linkSkipped(S, T2)
	 * marks S and postProcess drops S with T1. A new instance is made per request because it holds
	 * request state.
	 */
	private static class AllMatchFilterHandler
			extends SpecialFilterHandler {

		/**
		 * Set of sources that have non-matching links.
		 */
		private final Set<String> urlsWithNonMatchingItems =
				new HashSet<String>();
		
		private final String baseFilter;
		
		public AllMatchFilterHandler(String baseFilter) {
			this.baseFilter = baseFilter;
		}

		@Override
		String getRealFilter(String filter) {
			return baseFilter;
		}
		
		@Override
		void linkSkipped(String source, String target) {
			urlsWithNonMatchingItems.add(source);
		}
		
		@Override
		HashMap<String, List<ClientLink>> postProcess(HashMap<String, List<ClientLink>> links) {

			Iterator<String> iter = links.keySet().iterator();
			while (iter.hasNext()) {

				if (urlsWithNonMatchingItems.contains(iter.next())) {
					iter.remove();
				}
			}
			
			return links;
		}

	}

	/**
	 * String.matches needs the whole filter to fit the pattern; e.g. "rm:allMatch(open)" yields
	 * AllMatchFilterHandler("open"), "none" or "all" yields NoneFilterHandler, and null or
	 * anything else yields DEFAULT.
	 */
	private SpecialFilterHandler getSpecialFilterHandler(final String filter) {

		if (filter != null) {

			if (filter.matches(PATTERN_RM_ALL_MATCH)) {

				if (logger.isDebugEnabled()) {
					logger.debug("CRRRS4120I SpecialFilterHandler filter=AllMatchFilterHandler");
				}		    
				return new AllMatchFilterHandler(filter.split(PATTERN_FILTER_FUNCTION_SPLIT)[1]);
			}
			else if (filter.equals(PATTERN_RM_NONE) || filter.equals(PATTERN_RM_ALL)) {
				if (logger.isDebugEnabled()) {
					logger.debug("CRRRS4120I SpecialFilterHandler filter=NoneFilterHandler");
				}		    
				return new NoneFilterHandler();
			}

		}

		if (logger.isDebugEnabled()) {
			logger.debug("CRRRS4120I SpecialFilterHandler filter=defaultFilterHandler");
		}		    
		return SpecialFilterHandler.DEFAULT;
	}
	
	/**
	 * Steps: owning contexts from headers, internal link type URLs per context, SPARQL query for
	 * links, then, only when a real filter remains and links were found, asking each friend which
	 * targets pass the filter before serializing.
	 */
	private void performCALMQueryInternal(IInternalHttpServiceExecutionContext context, String resourcesURLs, String queryId, String filter) throws Exception, RRSException, IOException, UnsupportedEncodingException, URISyntaxException, JfsHttpException {

		List<String> owningContextUrls = getOwningContexts(context);
	    // Without an owning-context header the message goes to standard error and no response
	    // entity or status is set.
	    if(owningContextUrls.isEmpty()) {
	        String error = ServerMessages.CALMQueryServiceInternal_23; //$NON-NLS-1$
            System.err.println(error);
	        return;
	    }

		List<String> linkTypes = new LinkedList<String>();
		if (queryId.equals(REQUIREMENTS_IMPLEMENTED_BY)) {
			linkTypes.add(OSLCModel.implementedBy20.getURI());
		}else if(queryId.equals(REQUIREMENTS_TRACKED_BY)){
			linkTypes.add(OSLCModel.trackedBy.getURI());
		}else if(queryId.equals(REQUIREMENTS_AFFECTED_BY)){
			linkTypes.add(OSLCModel.affectedBy.getURI());
		}else{
			linkTypes.add(OSLCModel.validatedBy20.getURI());
		}
		
		// One internal link type URL per owning context and link type; if any is missing the error
		// is logged and the request ends without a response body.
		List<String> linkTypeUrls = new ArrayList<String>(owningContextUrls.size());
		for (String owningContextUrl : owningContextUrls) {
			for (String linkType : linkTypes) {
				
				String linkTypeUrl = LinkServiceUtil.getLinkTypeInternalURL(context, linkType, owningContextUrl);
				if (linkTypeUrl == null || linkTypeUrl.length() == 0) {
					logger.error(NLS.bind(ServerMessages.CALMQueryServiceInternal_24, OSLCLinkType.ImplementedBy.toString()));
					return;
				}
				linkTypeUrls.add(linkTypeUrl);
				
			}
		}
		
		// Special-case handling for "none" or "allMatch"; 
		// If a special filter is found, get the underlying filter it should be applied on and set that on "filter"
		// and determine which special function it is and pass via specialFilterHandler.
		final SpecialFilterHandler specialFilterHandler = getSpecialFilterHandler(filter);
		// From here filter is null for "none" and "all", the inner filter for "rm:allMatch(...)",
		// and unchanged otherwise.
		filter = specialFilterHandler.getRealFilter(filter);

		String[] resourceUrlsArray = null;
		if (resourcesURLs != null) {
			// Split on commas with no trimming, so spaces after commas stay in the URLs.
			resourceUrlsArray = resourcesURLs.split(",");
		} else {
			resourceUrlsArray = new String[0];
		}

		// Links are queried with SPARQL over the stored link resources.
		List<Result> results = queryForLinkTargets(context, linkTypeUrls,resourceUrlsArray, owningContextUrls);


		// No links found, or no filter left, means every link found is written with no friend
		// status.
		if (results == null || results.isEmpty()) {
			
			updateResponseWithResults(context, results, null, specialFilterHandler, Collections.<String, FriendStatus>emptyMap());
		}
		else if (filter == null || filter.length() == 0) {
			
			updateResponseWithResults(context, results, null, specialFilterHandler, Collections.<String, FriendStatus>emptyMap());
		}
		else {
			
			// get the target urls
			List<String> linkTargetUrls = new ArrayList<String>();
			
			// Distinct target URLs in order of first appearance; these are both the set sent to
			// friends and the source of server bases.
			for (Result result : results) {
				
				Binding bindingByName = result.getBindingByName(LINK_TARGET);
				String uri = bindingByName.getUri();
				if ((uri != null) && (! linkTargetUrls.contains(uri))) {
					
					linkTargetUrls.add(uri);
				}
			}

			List<LinksDocument.LinkType> linkDocTypes = new ArrayList<LinksDocument.LinkType>();
			if(queryId.equals(REQUIREMENTS_IMPLEMENTED_BY) || queryId.equals(REQUIREMENTS_TRACKED_BY)
					|| queryId.equals(REQUIREMENTS_AFFECTED_BY)){
				// Tracked-by and affected-by targets live on change-management servers, which the
				// links document knows through its implemented-by links.
				linkDocTypes.add(LinksDocument.LinkType.IMPLEMENTED_BY);
			}else{
				linkDocTypes.add(LinksDocument.LinkType.VALIDATED_BY);
			}
			
			List<String> validServers = getReferencedServerUrls(linkTargetUrls);
			Map<String, FriendStatus> friendStatuses = new HashMap<String, FriendStatus>();

			// go to Links Service to receive the right link; add it to the LinkDocument and get the serviceProvider
			ArrayList<String> filterMatchURIs = new ArrayList<String>();

			// For each owning context, collect the filter lists of the friends that own targets; a
			// null list means the links document could not be read, and the request falls back to
			// every link with no friend status.
			for (String owningContextUrl : owningContextUrls) {
				List<FilterMap> allFilters = new ArrayList<FilterMap>();
				for(LinksDocument.LinkType linkDocType : linkDocTypes){
					List<FilterMap> contextFilters = getFilters(context, owningContextUrl, linkDocType, validServers, friendStatuses);
					if (contextFilters == null) {
						updateResponseWithResults(context, results, null, specialFilterHandler, Collections.<String, FriendStatus>emptyMap());
						return;
					}
					allFilters.addAll(contextFilters);
				}
				if(!allFilters.isEmpty()){
					for(FilterMap filterMap : allFilters){
						if(filterMap!=null){

							// Three cases for a friend: no filter map records its error status if
							// it has one; an empty map records FILTER_NOT_SUPPORTED_BY_FRIEND; a
							// map holding the requested filter sends the targets to it and records
							// OK. A friend whose map lacks the filter gets no status.
							if (filterMap.filters == null) {
								if (filterMap.error != null) {
									friendStatuses.put(filterMap.linkedServerUrl, filterMap.error);
								}
							}else{
								String filterUri = filterMap.filters.get(filter);
								//filter set indicates that there's a filter, but calm service doesn't support it
						        if(filterMap.filters.size() == 0){
						            logger.error(NLS.bind(ServerMessages.CALMQueryServiceInternal_27, filter));
						            friendStatuses.put(filterMap.linkedServerUrl, FriendStatus.FILTER_NOT_SUPPORTED_BY_FRIEND);
						        } else{
						        	//Friend supports filtering
						            if (filterUri != null) {
						                
						                // All target URLs are passed, but
						                // retrieveFriendFilterResults sends only those on the
						                // filter's own host.
						                List<String> filterResults = retrieveFriendFilterResults(context, filterUri, linkTargetUrls);
						                filterMatchURIs.addAll(filterResults);
						                
						                // if none of the links matched, then we still have a response from the friend.
						                friendStatuses.put(filterMap.linkedServerUrl, FriendStatus.OK);
						            }
						        }
							}
						}
					}
				}
			}
			// A non-null match list makes serializeResults keep only targets found in it; targets
			// whose friend gave no matches or was never asked are dropped too.
			updateResponseWithResults(context, results, filterMatchURIs, specialFilterHandler, friendStatuses);
		}
	}

	private void createUriBinding(Result result, String key, String linkTarget) {
		Binding binding = new Binding();
		binding.setName(key);
		binding.setBindingType(Binding.BINDING_TYPE.URI);
		binding.setUri(linkTarget);
		result.getBindingsMap().put(key, binding);
		
	}

	private List<String> getReferencedServerUrls(List<String> linkTargetUrls) throws MalformedURLException {
		List<String> validProjects = new ArrayList<String>();
		for(String targetUrl : linkTargetUrls){
			URL url = new URL(targetUrl);

			int portNo = url.getPort();
			
			String newHost = null;
			if (portNo > 0) {
				
				String port = Integer.toString(portNo);
				int indexOf = targetUrl.indexOf(port);
				newHost = targetUrl.substring(0, indexOf + port.length());
			}
			else {
				
				String host = url.getHost();
				int indexOf = targetUrl.indexOf(host);
				if (indexOf > -1) {
					
					newHost = targetUrl.substring(0, indexOf + host.length());
				}
			}

			if ((newHost != null) && (! validProjects.contains(newHost))) {
				
				validProjects.add(newHost);
			}
		}
		
		return validProjects;
		
	}

	/**
	 * Example: header values "c1,c2" and "c3" give [c1, c2, c3]; values are not trimmed, empty
	 * values are skipped, and no header gives an empty list.
	 */
	public static List<String> getOwningContexts(IInternalHttpServiceExecutionContext context) {
		// collect the owning contexts given in the request headers
		List<String> owningContextUrls = new ArrayList<String>();
		Header[] header = context.getRequest().getHeaders(
				"net.galbenia.jfs.owning-context");
		if (header != null) {
			// every header occurrence may hold several comma separated
			// owning context values
			for (Header hdr : header) {
				String owningContext = hdr.getValue();
				if (owningContext != null && owningContext.length() > 0) {
					String[] split = owningContext.split(",");
					for (String splitContext : split) {
						owningContextUrls.add(splitContext);
					}
				}
			}
			return owningContextUrls;
		} else {
			return owningContextUrls;
		}
	}
	
	/**
	 * Writes the serialized model as UTF-8 RDF/XML with status 200, replacing any entity already
	 * on the response.
	 */
	private void updateResponseWithResults(IInternalHttpServiceExecutionContext context, List<Result> results, List<String> matchingTargetUrls, final SpecialFilterHandler specialFilterHandler, Map<String, FriendStatus> friendStatuses) throws InvalidQuerySyntax, IOException, Exception {

		// serialize the results
		String serializeResults = serializeResults(context, results, matchingTargetUrls, specialFilterHandler, friendStatuses);

		// set the response
		BasicHttpEntity outEntity = new BasicHttpEntity();
		context.getResponse().setEntity(outEntity);
		outEntity.setContent(new ByteArrayInputStream(serializeResults.getBytes("UTF-8"))); //$NON-NLS-1$

		// setContentType
		outEntity.setContentType("application/rdf+xml"); //$NON-NLS-1$

		// set status code
		context.getResponse().setStatusCode(200);
	}
	
	/**
	 * Null or empty URLs never match. URLs that differ only by an explicit default port match.
	 */
	private static boolean urlEquals(String actual, String expected) {
		if (actual == null || expected == null || actual.isEmpty() || expected.isEmpty())
			return false;
		if (actual.equals(expected))
			return true;
		String actualUri = UriUtil.getStandarizedUri(actual);
		return actualUri != null && actualUri.equals(UriUtil.getStandarizedUri(expected));
	}

	/**
	 * The friend whose base URL is the first prefix of targetUri in the map's iteration order
	 * decides; only OK counts as filtering supported, and a target with no matching friend returns
	 * false.
	 */
	private boolean isFilteringSupportedByFriend(String targetUri, Map<String, FriendStatus> friendStatuses) {
		
		if ((targetUri == null) || (friendStatuses == null)) {
			
			return false;
		}
		
		Iterator iterator = friendStatuses.keySet().iterator();
		while (iterator.hasNext()) {
			
			String friendUri = (String) iterator.next();
			if (targetUri.startsWith(friendUri)) {
			
				if (friendStatuses.get(friendUri) == FriendStatus.OK) {
					
					return true;
				}
				
				return false;
			}
		}
		
		return false;
	}

	/**
	 * Groups links by source URL; every query result becomes its own ClientLink, then handler
	 * post-processing, attribute lookup and RDF building follow in that order.
	 */
	private String serializeResults(IInternalHttpServiceExecutionContext context,
			List<Result> results, List<String> matchingTargetURLs, final SpecialFilterHandler specialFilterHandler, final Map<String, FriendStatus> friendStatuses) throws InvalidQuerySyntax, IOException,
			Exception {

		HashMap<String, List<ClientLink>> links = new HashMap<String, List<ClientLink>>();

		if (results != null) {

			for (Result result : results) {
				Binding bindingByName = result.getBindingByName(LINK_SOURCE);
				String sourceUri = bindingByName.getUri();
				
				if (sourceUri != null) {

					Binding targetBinding = result.getBindingByName(LINK_TARGET);
					String targetUri = targetBinding.getUri();
					
					if (targetUri != null) {

						// If we have a list of suitable target URLs, check
						// that we have a match, otherwise just keep the link
						if (matchingTargetURLs != null) {

							boolean matchFound = false;
							for (String matchingTargetURL : matchingTargetURLs) {
							    
							    if (urlEquals(matchingTargetURL, targetUri)) {

							        matchFound = true;
									break;
								}
							}

							if (! matchFound) {
							    
							    if (isFilteringSupportedByFriend(targetUri, friendStatuses)) {
							    
									specialFilterHandler.linkSkipped(sourceUri, targetUri);
							    }
								continue;
							}
						}
						
						List<ClientLink> clientLinks = links.get(sourceUri);
						if (clientLinks == null) {

							clientLinks = new ArrayList<ClientLink>();
							links.put(sourceUri, clientLinks);
						}

						ClientLink clientLink = new ClientLink();
						if(result.getBindingByName("link")!=null)
							clientLink.setAbout(result.getBindingByName("link").getUri());
						if (!clientLink.getSourceURLs().contains(sourceUri)) {

							clientLink.addSourceUrl(sourceUri);
						}
						if (!clientLink.getTargetURLs().contains(targetUri)) {

							clientLink.addTargetUrl(targetUri);
						}
						if(result.getBindingByName("title")!=null)
							clientLink.setLabel(result.getBindingByName("title").getLiteral().getContent());

						clientLink.setLinkTypeUrl(result.getBindingByName("linkTypeUrl").getUri());

						clientLinks.add(clientLink);

						specialFilterHandler.linkAdded(sourceUri, targetUri);
					}
				}
			}
		}

		// Post-processing comes before the describe call, so sources dropped here cost no
		// attribute lookup.
		links = specialFilterHandler.postProcess(links);

		// retrieve the link attributes
		Map<String, ClientLink> linksForDescribe = new HashMap<String, ClientLink>();
		for (List<ClientLink> clientLinks : links.values()) {
			
			for (ClientLink link : clientLinks) {
				
				// Keyed by link URI; if two ClientLinks share a URI, only the last one put here
				// receives attribute values.
				linksForDescribe.put(link.getAbout(), link);
			}	
		}

		//Describe the link URIs
		Map<String, DescribeResult> describe = QueryServiceUtil.describe(new ArrayList<String>(linksForDescribe.keySet()), context);
		// Attribute values sit two levels down: a link's hasAttrVal entries name other described
		// resources whose hasAttrDef and value entries are paired by index; if the two arrays
		// differ in length, that resource adds no attributes.
		for (String describeUrl : describe.keySet()) {
			
			ClientLink matchingLink = linksForDescribe.get(describeUrl);
			if (matchingLink != null) {
			    
			    DescribeResult describeResult = describe.get(describeUrl);
	            DescribeEntry[] hasAttrValEntries = describeResult.getDescribeEntries("hasAttrVal");
	            for (DescribeEntry hasAttrValEntry : hasAttrValEntries){
	                DescribeResult hasAttrValResult = describe.get(hasAttrValEntry.getValue());
	                if (hasAttrValResult != null){
	                    DescribeEntry[] hasAttrDefEntries = hasAttrValResult.getDescribeEntries("hasAttrDef");
	                    if (hasAttrDefEntries != null){
                            DescribeEntry[] valueEntries = hasAttrValResult.getDescribeEntries("value");
                            if ((valueEntries != null) && 
                                (hasAttrDefEntries.length == valueEntries.length)) {
                                for (int i = 0; i < hasAttrDefEntries.length; i++) {
                                    matchingLink.putAttributeValue(hasAttrDefEntries[i].getValue(), valueEntries[i].getValue());
                                }
                            }
                        }
	                }
	            }
			}
        }

		Model rrmModel = OSLCLink.initialiseRRMModel();
		Resource requirementResource = rrmModel.createResource(OSLCLink.linksClass);

		for (String source : links.keySet()) {

			List<ClientLink> clientLinks = links.get(source);

			for (ClientLink clientLink : clientLinks) {
				// Each link becomes an anonymous resource attached through OSLCLink.link to the
				// single links resource created above.
				Resource createResource = rrmModel.createResource();

				for (String target : clientLink.getTargetURLs()) {

					createResource.addProperty(OSLCLink.linkTarget,
							rrmModel.createResource(target));
				}
				createResource.addProperty(OSLCLink.linkSource,
						rrmModel.createResource(source));
				if (clientLink.getLabel() != null) {
					createResource.addProperty(DCTerms.title, clientLink
							.getLabel());
				}
				createResource.addProperty(OSLCLink.hasLinkType, rrmModel
						.createResource(clientLink.getLinkTypeUrl()));
				requirementResource.addProperty(OSLCLink.link, createResource);


				// add the link attributes
				Map<String, String> attributes = clientLink.getAttributeValues();
				if (attributes != null) {
					for (String attrDefUrl : attributes.keySet()) {
						String attrValue = attributes.get(attrDefUrl);
						createResource.addProperty(RRS30.hasAttrVal, rrmModel
								.createResource()
								.addProperty(RDF.value, attrValue)
								.addProperty(RRS30.hasAttrDef, rrmModel.createResource(attrDefUrl)));
					}
				}
			}
		}

		// Add information about friend status as retrieved by filter.
		
		for (String friendUrl : friendStatuses.keySet()) {

			Resource friendStatusResource = rrmModel.createResource(OSLCLink.friendStatusClass);
			friendStatusResource.addProperty(OSLCLink.friend, rrmModel.createResource(friendUrl));
			friendStatusResource.addProperty(OSLCLink.responseCode, friendStatuses.get(friendUrl).stringValue);
		}
		
		return OSLCUtil.serializeModelToString(rrmModel);
	}

	/**
	 * Returns null when the SPARQL query returns no result object, which performCALMQueryInternal
	 * treats like an empty list.
	 */
	private List<Result> queryForLinkTargets(IInternalHttpServiceExecutionContext context,
			Collection<String> linkTypeUrls, String[] resourceUrlsArray, List<String> owningContextUrls)
			throws Exception, RRSException, IOException {

		if (logger.isDebugEnabled()) {

		    logger.debug(new StringBuilder("CRRRS4120I queryForLinkTargets").append(" resource URIs=").append(resourceUrlsArray.toString()).toString()); //$NON-NLS-1$
		}
		String constructCALMQuery = constructCALMQuery(linkTypeUrls,resourceUrlsArray, owningContextUrls);
		QueryResults queryResults = QueryServiceUtil.querySparql(constructCALMQuery, context, null, true, false);
		
		if (queryResults != null) {

			if (logger.isDebugEnabled()) {

				logger.debug(new StringBuilder("CRRRS4120I queryForLinkTargets").append(" result count=").append(queryResults.getResults().size()).append(" URIs=").append(queryResults.getResults().toString()).toString()); //$NON-NLS-1$
			}

			return queryResults.getResults();
		}

		return null;
	}

	/**
	 * Returns the resource URLs the friend's filter accepts, read from the rel="via" links of its
	 * Atom reply; a null or empty filterUri gives an empty list without contacting anyone.
	 */
	private List<String> retrieveFriendFilterResults(IInternalHttpServiceExecutionContext context,
            String filterUri, List<String> resourceURLs) throws Exception {
        
        ArrayList<String> results = new ArrayList<String>();
        if (null != filterUri && filterUri.length() > 0) {
            HttpHost filterUriHost = HostUtil.uriToHost(filterUri);
            String filterUriHostString = filterUriHost.toHostString();

            //Build the form parameters with one item per resource on the filter's host
            StringBuilder params = new StringBuilder("oslc_cm.properties=x");
            // Only resources whose host string equals the filter URI's host are sent, one "item"
            // form field each, URL-encoded as UTF-8; e.g.
            // "oslc_cm.properties=x&item=https%3A%2F%2Fh%2Fwi%2F1".
            for (String resourceURL : resourceURLs) {
                HttpHost resourceHost = HostUtil.uriToHost(resourceURL);

                String resourceHostString = resourceHost.toHostString();
                if (resourceHostString != null && resourceHostString.equals(filterUriHostString)) {
                    params.append("&item=").append(URLEncoder.encode(resourceURL, "UTF-8")); //$NON-NLS-1$
                }
            }

            if (logger.isDebugEnabled()) {

                logger.debug(new StringBuilder("CRRRS4120I retrieveFriendFilterResults").append(" URI=").append(filterUri.toString()).append(" params=")
                        .append(params.toString()).toString()); //$NON-NLS-1$
            }

            try {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put(HTTP.Headers.ACCEPT, HttpContentTypes.AtomXml.getMimeType());
                // The form is POSTed with a method override to GET and an Atom accept header, so
                // the item list can be long without being put in the URL.
                headers.put(HTTP.Headers.X_METHOD_OVERRIDE, "GET");
                ICALMHttpClientWrapperService calmClient = context.getService(ICALMHttpClientWrapperService.class);
                InputStream stream = calmClient.postResource(filterUri.toString(), params.toString(),
                        HttpContentTypes.WWWFormUtf8.getMimeType(), null, context.getRequest(), headers, context.getResponse())
                        .getEntity().getContent();
                
                // parseAtomFeed returns null on a parse error, so a malformed feed is treated as
                // having no matching targets.
                Collection<String> parseAtomFeed = parseAtomFeed(StreamUtil.readStream(stream));
                if (parseAtomFeed == null) {
                    parseAtomFeed = Collections.emptySet();
                }
                for (String uri : parseAtomFeed) {                  
                    results.add(uri);
                }
            } catch (CALMUnauthorizedException ue) {
                throw ue;
            }  

            if (logger.isDebugEnabled()) {

                logger.debug(new StringBuilder("CRRRS4120I retrieveFriendFilterResults").append(" result count=").append(results.size()).append(" URIs=")
                        .append(results.toString()).toString());
            }
        }

        return results;
    }

	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {

		// not supported
		throw RRSException.newMethodNotAllowException();
	}

	/**
	 * Collects the href of every element named link whose rel is "via", at any depth; an IO or
	 * parse error returns null. The parser is handed back in finally whether parsing succeeds or
	 * fails.
	 */
	private Collection<String> parseAtomFeed(String response) {

		SAXParser saxParser = null;
		try {
			final Collection<String> result = new HashSet<String>();
			DefaultHandler handler = new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes) {
					if ("link".equals(localName)) {
						if ("via".equals(attributes.getValue("rel")))
						{
							String value = attributes.getValue("href");
							result.add(value);
						}
					}
				}
			};
			saxParser = SAXParserUtil.getDocumentBuilder();
			saxParser.getXMLReader().setContentHandler(handler);
			saxParser.getXMLReader().setErrorHandler(handler);
			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.parse(new InputSource(new StringReader(response)));
			return result;
		} catch (IOException | SAXException e) {
		    return null;
		} finally {
			SAXParserUtil.returnDocumentBuilder(saxParser);
		}
	}

	/**
	 * The body stream can be read only once, so it is read into a string and a new entity with the
	 * same bytes and content type is put back on the request before parameters are parsed from the
	 * string.
	 */
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {

		HttpRequest request = context.getRequest();
		String input = StreamUtil
				.inputStreamToString(((HttpEntityEnclosingRequest) request)
						.getEntity().getContent());
		Header contentType = ((HttpEntityEnclosingRequest) request).getEntity()
				.getContentType();

		// set the content on the internal request
		BasicHttpEntity outEntity = new BasicHttpEntity();
		((HttpEntityEnclosingRequest) context.getRequest())
				.setEntity(outEntity);
		outEntity.setContent(new ByteArrayInputStream(
				input.getBytes(StandardCharsets.UTF_8)));
		outEntity.setContentType(contentType);

		// Build param map

		Map<String, String> paramMap = getQueryMap(input);

		String queryId = paramMap.get(PARAM_QUERY);
		String filter = paramMap.get(PARAM_FILTER);

		String resourcesURLs = paramMap.get(PARAM_RESOURCES);
		
		// As with GET, a missing query or resources parameter is logged and the request ends
		// without a response body.
		if (resourcesURLs == null || resourcesURLs.length() == 0) {
			logger.error(ServerMessages.CALMQueryServiceInternal_21);
			return;
		}
		if (queryId == null || queryId.length() == 0) {
			logger.error(ServerMessages.CALMQueryServiceInternal_22);
			return;
		}
		performCALMQuery(context, resourcesURLs, queryId, filter);
	}

	/**
	 * Picks the service name from which arguments are non-null, in this priority: d, then q with
	 * s, then q alone, then s alone; an "inBaseline" substring picks the baseline variant.
	 * Example: d null, q "x inBaseline", s set gives "combinedQueryAndTextSearchInBaseline"; all
	 * null sets null.
	 */
	protected void setServiceName(IInternalHttpServiceExecutionContext context,
			String q, 
			String s,
			String d,
			String n,
			String p) {
		
		String serviceName = null;
		if (null != d) {
			if (null != q && q.contains("inBaseline")) {
				serviceName = "describeInBaseline";
			}
			else {
				serviceName = "describe";
			}
		}
		else if (null != q && null != s) {
			if (q.contains("inBaseline")) {
				serviceName = "combinedQueryAndTextSearchInBaseline";
			}
			else {
				serviceName = "combinedQueryAndTextSearch";
			}
		}
		else if (null != q) {
			if (q.contains("inBaseline")) {
				serviceName = "queryInBaseline";
			}
			else {
				serviceName = "query";
			}
		}
		else if (null != s) {
			if (s.contains("inBaseline")) {
				serviceName = "textSearchInBaseline";
			}
			else {
				serviceName = "textSearch";
			}
		}

		context.setServiceName(serviceName);
	}
	
	/**
	 * Splits a form body into name/value pairs on '&' outside double quotes, without URL-decoding.
	 * Example: query=a&filter="x&y"&resources=r gives query→a, filter→"x&y" with its quotes kept,
	 * resources→r. An empty input gives a single entry with a null name and an empty value.
	 */
	private Map<String, String> getQueryMap(String input) {

		boolean parseName = true;
		boolean parseVal = true;
		boolean inQuotes = false;
		String name = null;
		Map<String, String> paramMap = new HashMap<String, String>();

		StringBuffer val = new StringBuffer();
		for (int i = 0; i < input.length(); i++) {

			if (parseName) {

				// The name runs to the next '='; setting i to that index and continuing makes the
				// value start just after it.
				int nextIndex = input.indexOf('=', i);
				String substring = input.substring(i, nextIndex);
				name = substring;
				i = nextIndex;

				parseName = false;
				parseVal = true;

				continue;
			}

			if (parseVal) {

				// A quote preceded by a backslash does not toggle quoting. i-1 is at least the '='
				// index here, so the lookbehind stays in range.
				if (input.charAt(i) == '"' && input.charAt(i - 1) != '\\') {

					inQuotes = !inQuotes;
				}

				if (input.charAt(i) == '&' && inQuotes == false) {

					paramMap.put(name, val.toString());

					parseName = true;
					parseVal = false;
					val = new StringBuffer();

					continue;
				}

				val.append(input.charAt(i));
			}
		}

		// The last pair has no trailing '&', so it is stored after the loop.
		if (parseVal) {
			paramMap.put(name, val.toString());
		}

		return paramMap;
	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	/**
	 * Every request URI of this service is reported as the Query service.
	 */
	protected com.ibm.rdm.fronting.server.services.RRCConstants.Service getServiceInfo(String requestURI) {		
		return RRCConstants.Service.Query;
	}

	/**
	 * Values in the JFS parameter map are String arrays; a missing entry or empty array gives
	 * null.
	 */
	private String getParam(Map paramMap, String paramName){
		String[] param = ((String[]) paramMap.get(paramName));
		String p = null;
		if(param!=null && param.length>0)
			p = param[0];
		return p;
	}

	public boolean requiresLicenseCheck() {
		return false;
	}

	/**
	 * A friend server base URL with its filter map from id to URI, and an error status that is
	 * null in both constructors' usual use here.
	 */
	private static class FilterMap {

		String linkedServerUrl;
		Map<String,String>  filters;
		private final FriendStatus error;
		public FilterMap(String linkedServerUrl, Map<String, String> filters) {
		    this(linkedServerUrl, filters, null);
		}
		public FilterMap(String linkedServerUrl, Map<String, String> filters, FriendStatus error) {

		    this.linkedServerUrl = linkedServerUrl;
		    this.filters = filters;
                    this.error = error;
		}

	}
	/**
	 * Synchronized on the service, so the shared containers and CalmFilter caches change for one
	 * request at a time, network fetches included. For each cached link, the first valid server
	 * base it matches decides whether its filters are read; a friend that fails with RRSException
	 * is marked FRIEND_UNABLE_TO_FILTER and the next base is tried for that link, while an
	 * authorization challenge propagates.
	 */
	private synchronized List<FilterMap> getFilters(IInternalHttpServiceExecutionContext context, String projectContextUrl, LinksDocument.LinkType linkType, List<String> validLinkedServerUrls, Map<String, FriendStatus> friendStatuses) throws IOException, Exception {
		
		List<FilterMap> allFilters = new ArrayList<FilterMap>();

		CalmFilterContainer calmFilterContainer = calmFilterMap.get(projectContextUrl);
		if (calmFilterContainer == null) {
			calmFilterContainer = new CalmFilterContainer(projectContextUrl);
			calmFilterMap.put(projectContextUrl, calmFilterContainer);
		}

		List<CalmFilter> calmFilters = null;
		try {
			// Failure to read the links document is printed and null is returned, so the query
			// returns unfiltered results, with no friend status.
			calmFilters = calmFilterContainer.getCalmFilters(context);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		if (calmFilters != null) {

			for (CalmFilter calmFilter : calmFilters) {
				
				for (String proj : validLinkedServerUrls) {

					if (calmFilter.linkMatchesProject(proj)) {

						Map<String, String> filters = null;
						try{
						    filters = calmFilter.getFilters(linkType, context);
						}catch(CALMUnauthorizedException ue){
	                                            throw ue;
						}catch(RRSException rre){
						    friendStatuses.put(proj, FriendStatus.FRIEND_UNABLE_TO_FILTER);
						    continue;
						}
						// getFilters returns null for a link of another type; such a link adds
						// nothing, and the break still stops checking further server bases for it.
						if (filters != null) {
							
							allFilters.add(new FilterMap(proj, filters)); 
						}
						
						break;
					}
				}
			}
		}

		return allFilters;
	}

}
