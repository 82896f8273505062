package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.google.common.collect.Sets;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DataPager;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.LinkInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.http.HttpException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the link lists, the artifact SPARQL query and the paged resource ids for publishing, and
 * merges UI widgets and change records between DOM trees.
 */
public class LegacyPublishService {
	/**
	 * Fills describeInfo.outgoing and describeInfo.incoming with one LinkInfo per link result. No
	 * link results (null) leaves both lists untouched.
	 */
	private static void getLinkServiceLinks(PubResourceContext pubResourceContext, String resourceId) throws Exception {
		DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);
		List<Result> results = pubResourceContext.getLinkResults(describeInfo.uri);
		
		if(results == null) {
			return;
		}
		
		for (Result result : results) {
			String hasLinkType = result.getBindingByName("predicate").getUri();
			String linkContext = result.getBindingByName("resourceContext").getUri();
			boolean differentProject = !describeInfo.projectArea.equals(linkContext);
			boolean useContextConfiguration = true;
			
			if (differentProject) //for cross-context links, use the configuration setting of the other context
				useContextConfiguration = ProjectAreaService.isCMEnabled(linkContext);
			
			PubResourceContext.LinkTypeInfo linkTypeInfo = pubResourceContext.getLinkTypeInfo(hasLinkType, linkContext, true, useContextConfiguration);
						
			String source = result.getBindingByName("subject").getUri();
			String dest = result.getBindingByName("object").getUri();

			String label = null;
			if(linkTypeInfo != null) {
				// A subject ending in this resource's slug reads with the forward label, any other
				// subject with the reverse label.
				String resourceIdPart = PublishServiceUtil.getSlug(resourceId);
				if(source != null && source.endsWith(resourceIdPart)) {
					label = linkTypeInfo.subjectToObjectLabel;
				}
				else {
					label = linkTypeInfo.objectToSubjectLabel;
				}
			} 
			
			// The link is outgoing when its subject is this resource
			boolean outgoing = source != null && PublishServiceUtil.getSlug(describeInfo.uri).equals(PublishServiceUtil.getSlug(source));
				
			LinkInfo info = new LinkInfo();
			info.linktype = hasLinkType;
			
			if (linkTypeInfo != null) {
				info.type = linkTypeInfo.sameAs;
			}
			
			info.title = label;
			if(label == null || "".equals(label)) {
				if(outgoing) {
					info.title = "Linked to";
				}
				else {
					info.title = "Linked from";
				}
			}
			
			// The related resource is the far end of the link: the object for an outgoing link,
			// the subject otherwise.
			String relation = source;

			if(outgoing) {
				relation = dest;
			}
			
			info.relation = relation;

			DescribeInfo otherInfo = null;

			// Keeps only the text after the last slash, so ".../resources/ABC" gives "ABC".
			String idr = relation.replaceAll(".*/", "");
			if(relation.startsWith(Config.getInstance().getRDMFrontSideURL() + "/resources/")) {
				otherInfo = pubResourceContext.getDescribeInfo(idr, true);
				info.info = otherInfo;

				// With no label from the link type, a resolved local artifact gets a null title,
				// which replaces the "Linked to"/"Linked from" default.
				if(otherInfo != null && (label == null || "".equals(label))) {
					info.title = null;
				}
			}
			else {
				// Links outside the local resources space are described through the query service
				// by the "resource" binding so that a title can serve as their label.
				info.relation = UriUtil.decode(relation);
				String uri = result.getBindingByName("resource").getUri();
				
				java.util.Map<String, DescribeResult> describeResultsMap = QueryServiceUtil.describeWithNodes(Arrays.asList(uri),
						pubResourceContext.getDescribeParams4Resource(uri)).getDescribeResultMap();
				DescribeResult describeLinkResult = describeResultsMap.get(uri);
				DescribeEntry linkDescribe = null;
				if (describeLinkResult != null) {
					linkDescribe = describeLinkResult.getFirstDescribeEntry("title");
				}
				String linkLabel = "";
				if (linkDescribe != null) {
					linkLabel = linkDescribe.getValue();
				}
				
				if (OSLCLinkType.isOSLCLinkType(info.type)) {
					info.label = linkLabel;
				} else {
					// A non-OSLC link with no title falls back to the trailing id as its label.
					// idr is then cleared, so info.id stays null for it.
					info.label = linkDescribe != null ? linkLabel : idr;
					idr = null;
				}
			}

			info.id = otherInfo == null ? idr : otherInfo.identifier;

			if(outgoing) {
				describeInfo.outgoing.add(info);
			}
			else {
				describeInfo.incoming.add(info);
			}
		}
	}

	/**
	 * Copies into target's PrimaryLayer/contents every keyed element of source's
	 * PrimaryLayer/contents whose key is not already present there, and registers each copy by
	 * key. If either contents element is missing, nothing changes. Elements without a key are
	 * skipped.
	 */
	private static void insertMissingPrimaryWidgets(UIResourceSource uiResourceSource, Node source, Node target) {
		Node sourcePrimaryLayer = PublishServiceUtil.getChildElementByTagName(source, "PrimaryLayer", 0);
		Node sourceContents = PublishServiceUtil.getChildElementByTagName(sourcePrimaryLayer, "contents", 0);
		if(sourceContents == null) {
			return;
		}

		
		Node targetPrimaryLayer = PublishServiceUtil.getChildElementByTagName(target, "PrimaryLayer", 0);
		Node targetContents = PublishServiceUtil.getChildElementByTagName(targetPrimaryLayer, "contents", 0);
		if(targetContents == null) {
			return;
		}

		
		NodeList childNodes = sourceContents.getChildNodes();
		for(int i = 0; i < childNodes.getLength(); ++i) {
			if(childNodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			
			Node child = childNodes.item(i);
			String key = PublishServiceUtil.getNodeAttributeValue(child, "key");
			if(key == null) {
				continue;
			}
			
			// The key goes into the XPath unescaped, so a key that contains a single quote would
			// break this expression.
			NodeList existing = PublishServiceUtil.xPathQuery(targetContents, "*[@key='" + key + "']");
			if(existing.getLength() == 0) {
				// need to insert
				child = targetContents.getOwnerDocument().importNode(child, true);
				
				targetContents.appendChild(child);
				uiResourceSource.mapNode(key, child, true);
			}
		}
	}

	/**
	 * Appends copies of all element children of source's Changes to target's Changes. When a copy
	 * has a key that matches exactly one node outside any Changes element, that node is mapped
	 * under the key.
	 */
	private static void appendChanges(UIResourceSource uiResourceSource, Node source, Node target) throws
			IllegalStateException, DOMException, IOException, HttpException, URISyntaxException
	{

		Element sourceChanges = PublishServiceUtil.getChildElementByTagName(source, "Changes", 0);
		if(sourceChanges == null) {
			return;
		}
		
		Element targetChanges = PublishServiceUtil.getChildElementByTagName(target, "Changes", 0);
		// The Changes element is created only when the source has children. If the source Changes
		// is empty and the target has none, targetChanges stays null, but the loop then has
		// nothing to process.
		if(targetChanges == null && sourceChanges.hasChildNodes()) {
			targetChanges = target.getOwnerDocument().createElement("Changes");
			target.appendChild(targetChanges);
		}
		
		NodeList changesToAppend = sourceChanges.getChildNodes();
		for(int i = 0; i < changesToAppend.getLength(); ++i) {
			Node changeToImport = changesToAppend.item(i);
			if(changeToImport.getNodeType() != Node.ELEMENT_NODE) {
				continue; 
			}
			
			Node importedChange = targetChanges.getOwnerDocument().importNode(changeToImport, true);
			targetChanges.appendChild(importedChange);
			
			String key = PublishServiceUtil.getNodeAttributeValue(importedChange, "key");
			if(key == null) {
				continue;
			}
			
			// Without the ancestor filter, the copy just appended would match its own query, and
			// the count would never be 1.
			String query = "//" + importedChange.getNodeName() + "[@key='" + key + "'][not(ancestor::Changes)]";
			NodeList nodes = PublishServiceUtil.xPathQuery(target, query);
			// Zero or several matches are ambiguous and are left unmapped.
			if(nodes.getLength() == 1) {
				uiResourceSource.mapNode(key, nodes.item(0), true);
			}
		}
	}

	/**
	 * Builds a SPARQL query for artifacts in the request's project, or in every context when the
	 * project is unknown. In that case ?resourceContext is also selected so callers can filter by
	 * it. typeURI narrows the results to those type ids, and a "terms" request narrows them to
	 * glossary-term object types.
	 */
	private static String getURItoAllResources(PubResourceContext context, String resourceName, String[] typeURI) throws Exception{
		StringBuilder sparql = new StringBuilder();
		sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		sparql.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		sparql.append("PREFIX rmTypes: <http://www.ibm.com/xmlns/rdm/types/>\n");
		sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n");

		if(context.getRequestScope().isProjectKnown()) {
			sparql.append("SELECT ?resource \n");
		}
		else {
			sparql.append("SELECT ?resource ?resourceContext \n");
		}

		sparql.append("WHERE {\n");

		if(!context.getRequestScope().isProjectKnown()) {
			sparql.append("    ?resource jazz:resourceContext ?resourceContext . \n");
		}
		else {
			sparql.append("    ?resource jazz:resourceContext <");
			sparql.append(context.getRequestScope().getProjectURL());
			sparql.append("> . \n");
		}

		sparql.append("    ?resource rdf:type <" + XmlNamespaces.RRS30.getURL() + "Artifact" + "> . \n");

		// Each type id becomes an IRI "<front>/types/<id>", joined with ||. For example {"a","b"}
		// gives FILTER(?ofType = <.../types/a> || ?ofType = <.../types/b>).
		if(typeURI != null && typeURI.length > 0) {
			StringBuilder filter = new StringBuilder();
			filter.append("    FILTER(");
			boolean first = true;
			for(String type : typeURI) {
				if(first) {
					first = false;
				}
				else {
					filter.append(" || ");
				}
				filter.append("?ofType = <");
				filter.append(Config.getInstance().getRDMFrontSideURL());
				filter.append("/types/");
				filter.append(encodeIriPart(type));
				filter.append(">");
			}
			filter.append(") .\n");
			
			sparql.append("    ?resource rm:ofType ?ofType . \n");
			sparql.append(filter);
		}

		if(resourceName.equalsIgnoreCase(PubType.TERM.plural)) {
			List<String> typeUrls = queryForObjectTypesByRole(context.getExecutionContext(), RRMType.TypesNS + "ObjectTypeRoles#GlossaryTerm");
			StringBuilder filter = new StringBuilder();
			filter.append("    FILTER(");
			boolean first = true;
			for(String type : typeUrls) {
				if(first) {
					first = false;
				}
				else {
					filter.append(" || ");
				}
				filter.append("?ofType = <");
				filter.append(type);
				filter.append(">");
			}
			filter.append(") .\n");

			// Adds the rm:ofType triple only when the typeURI branch has not already added it, so
			// the pattern is never written twice.
			if(!sparql.toString().contains("?resource rm:ofType ?ofType")) {//check if trying to add the same string "?resource rm:ofType ?ofType", if so, do not add again.
				sparql.append("    ?resource rm:ofType ?ofType . \n");
			}
			// An empty FILTER() would be invalid SPARQL, so the filter is added only when some
			// type URLs were found.
			if(typeUrls.size() > 0) {
				sparql.append(filter);
			}
		}

		sparql.append("}");

		return sparql.toString();
	}

	/**
	 * Percent-encodes the characters that cannot stand inside a SPARQL IRI: control characters,
	 * space and <>"{}|^`\. For example, a space becomes %20 and "<" becomes %3C.
	 */
	private static String encodeIriPart(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for(char c : value.toCharArray()) {
			if(c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				sb.append('%').append(String.format("%02X", (int) c));
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Collects resource ids page by page until at least half a page (minimum 1) has been gathered
	 * or no next page remains. Pages that are mostly filtered out are skipped this way instead of
	 * coming back nearly empty. Returns null when every project is archived or a page has no
	 * result list.
	 */
	private static String[] getPagedResources(final String sparql, PubResourceContext pubResourceContext, DataPager pager, String projectUuid)
			throws Exception {

		if(pubResourceContext.getNonArchivedProjects().size() == 0) {
			return null;
		}

		Set<String> uris = Sets.newLinkedHashSet();
		// With a page size of 25 this gives 12. With a page size of 0 or 1 it gives 1.
		int maxPerEmptyPage = Math.max(1, pager.getPageSize() / 2);
		
		while(uris.size() < maxPerEmptyPage) {
			// If no cached next-page fragment exists, this is the first request, or the earlier
			// query ended, so the query is run fresh.
			if(pager.getFragmentForCachedSparqlQueryResultsNextPage() == null) {
				QueryResults queryResults = runFreshQuery(sparql, pubResourceContext, pager.getPageSize(), projectUuid);
				uris.addAll(getUrisFromResults(pubResourceContext, queryResults, pager));
				if(pager.getFragmentForCachedSparqlQueryResultsNextPage() == null){
					break;
				}
			}
			else {
				String nextPageUrl = Config.getInstance().getJFSBaseQueryUrl() + '?' + pager.getFragmentForCachedSparqlQueryResultsNextPage();
				IQueryService queryService = (IQueryService)Activator.getInstance().getService(IQueryService.class);

				QueryParams params = new QueryParams();
				params.internalSetParameter("useJAF", false);
				QueryServiceUtil.addQueryParamsFromUrl(nextPageUrl, params);
				QueryResults queryResults = null;
				try {
					IServiceResponse response = queryService.page(params.setSize(pager.getPageSize()).setURIs(new String[] {nextPageUrl}));
					queryResults = (QueryResults)response.getAdapter(QueryResults.class);
				}
				catch(NotFoundException e) {
					PublishService.logger.warn("Query not found at " + nextPageUrl + ". Running a fresh query...");
					queryResults = runFreshQuery(sparql, pubResourceContext, pager.getPageSize(), projectUuid);
					nextPageUrl = Config.getInstance().getJFSBaseQueryUrl() + '?' + getFormattedNextPageUrl(queryResults, pager.getPageNo());
					
					params = (QueryParams) pubResourceContext.getExecutionContext().getQueryParams().copy(new QueryParams());
					params.setSize(pager.getPageSize());
					params.internalSetParameter("useJAF", false);
					QueryServiceUtil.addQueryParamsFromUrl(nextPageUrl, params);
					IServiceResponse response = queryService.page(params.setURIs(new String[] {nextPageUrl}));
					queryResults = (QueryResults)response.getAdapter(QueryResults.class);
				}

				if(queryResults != null) {
					Set<String> uuids = Sets.newLinkedHashSet();
					List<Result> results = queryResults.getResults();
					if(results == null) {
						return null;
					}
					List<String> concepts = new ArrayList<String>();
					String resourcesPrefix = Config.getInstance().getRDMFrontSideURL() + "/resources/";
					for(int i = 0; i < results.size(); i++) {
						Result r = results.get(i);
						Binding projectBinding = r.getBindingByName("resourceContext");
						String resourceContext = null;
						if(projectBinding != null) {
							resourceContext = projectBinding.getUri();
						}
						// Skip results from the public context and from archived projects
						if(resourceContext == null 
								|| !(resourceContext.endsWith("/_PUBLIC_CONTEXT")
								|| pubResourceContext.isArchivedProject(resourceContext))) {
							addResultConcepts(r, concepts, resourcesPrefix);
						}
					}

					// The version lookup keeps only concepts that resolve to a version, so ids
					// without one are dropped.
					if(!results.isEmpty()) {
						Map<String, IVersionInfo> mapVersionsForConcepts = pubResourceContext.getVersionsForConcepts(concepts);
						for(String concept : concepts) {
							if(mapVersionsForConcepts.get(concept) != null) {
								processResult(concept, uuids, resourcesPrefix);
							}
						}
					}

					// update the pager's copy of the next page url
					if(queryResults.getNextPageUrl() != null) {
						nextPageUrl = queryResults.getNextPageUrl();
						if(nextPageUrl.startsWith(RRCConstants.Service.Query.getFrontingName())) {
							nextPageUrl = nextPageUrl.replace(RRCConstants.Service.Query.getFrontingName() + '?', "");
						}
						else {
							int index = nextPageUrl.indexOf("?");
							if(index != -1) {
								nextPageUrl = nextPageUrl.substring(index);
							}
						}
						
						// Strips the size parameter from the fragment so the caller's page size is
						// applied on the next request. The first pattern handles size in the
						// middle of the string, the second handles size at the end.
						nextPageUrl = nextPageUrl.replaceFirst("((&size=)[^\\s]+(&))", "&");
						nextPageUrl = nextPageUrl.replaceFirst("((&size=)[^\\s]+$)", "");
						pager.setQueryResultsNextPage(nextPageUrl);
					}
					else {
						pager.setQueryResultsNextPage(null);
					}
					uris.addAll(uuids);
				}
				if(pager.getFragmentForCachedSparqlQueryResultsNextPage() == null) {
					break;
				}
			}
		}

		return uris.toArray(new String[0]);
	}

	/**
	 * Adds the resource URI and, if present and not blank, the "binding" URI as well.
	 * resourcesPrefix is unused here.
	 */
	private static void addResultConcepts(Result r, List<String> concepts, String resourcesPrefix) {
		Binding b = r.getBindingByName("resource");
		String uri = b.getUri();
		concepts.add(uri);
		b = r.getBindingByName("binding");
		if(b == null) {
			return;
		}
		uri = b.getUri();
		if(CharUtil.isNullOrBlank(uri)) {
			return;
		}
		concepts.add(uri);
	}

	/**
	 * A resource URI such as ".../resources/ABC" is stored as "ABC"; any other URI is stored
	 * whole.
	 */
	private static void processResult(String uri, Set<String> uuids, String resourcesPrefix) {
		// resource URIs are reduced to their id, other URIs are kept whole
		if(uri.startsWith(resourcesPrefix)) {
			String id = uri.replaceAll(".*/", "");
			uuids.add(id);
		}
		else {
			uuids.add(uri);
		}
	}

	/**
	 * Runs the query for a single page with ARQ syntax, the reporting configuration, no
	 * auto-paging and no timeout. The configuration URI is always cleared, and the global
	 * configuration URI is cleared unless the configuration is global.
	 */
	private static QueryResults runFreshQuery(final String sparql, PubResourceContext pubResourceContext, int pageSize, String projectUuid)
			throws Exception {

		final InternalHttpExecutionContext exeContext = pubResourceContext.getExecutionContext();
		IQueryService queryService = (IQueryService)Activator.getInstance().getService(IQueryService.class);
		QueryParams params = (QueryParams) exeContext.getQueryParams().copy(new QueryParams());

		params.setSyntax("ARQ");
		ReportingConfiguration configuration = pubResourceContext.getConfiguration();
		configuration.apply(params);
		if(!configuration.isGlobal()) {
			params.setGlobalConfigurationUri(null);
		}
		params.setConfigurationUri(null);
		long timeout = -1;
		try {
			timeout = -1;
		}catch(java.lang.NumberFormatException e){
			timeout = -1; //default the query time out to -1 in case of invalid long value
		}
		params.internalSetParameter("useJAF", false);
		params.setSize(pageSize);
		params.setAutoPage(false);
		params.setQueryTimeout(timeout);
		params.setEnableQueryTimeout("false");
		PublishService.logger.debug(sparql);
		IServiceResponse queryResponse = queryService.query(params.setQuery(sparql));
		QueryResults queryResults = (QueryResults)queryResponse.getAdapter(QueryResults.class);
		return queryResults;
	}

	/**
	 * Records the next-page fragment in the pager, then returns the ids of versioned results from
	 * non-public, non-archived contexts. A null result list returns null; an empty list returns an
	 * empty set.
	 */
	private static Set<String> getUrisFromResults(PubResourceContext pubResourceContext, QueryResults queryResults, DataPager pager)
			throws Exception {
		Set<String> uuids = Sets.newLinkedHashSet();
		if(queryResults != null) {
			List<Result> results = queryResults.getResults();
			if(results == null) {
				return null;
			}

			pager.setQueryResultsNextPage(getFormattedNextPageUrl(queryResults, pager.getPageNo()));

			if(results.isEmpty()) {
				return uuids; // empty page
			}

			List<String> concepts = new ArrayList<String>();
			String resourcesPrefix = Config.getInstance().getRDMFrontSideURL() + "/resources/";
			for(int i = 0; i < results.size(); i++) {
				Result r = results.get(i);
				Binding projectBinding = r.getBindingByName("resourceContext");
				String resourceContext = null;
				if(projectBinding != null) {
					resourceContext = projectBinding.getUri();
				}
				// Skip results from the public context and from archived projects
				if(resourceContext == null 
						|| !(resourceContext.endsWith("/_PUBLIC_CONTEXT") 
						|| pubResourceContext.isArchivedProject(resourceContext))) {
					addResultConcepts(r, concepts, resourcesPrefix);
				}
			}

			Map<String, IVersionInfo> mapVersionsForConcepts = pubResourceContext.getVersionsForConcepts(concepts);
			for(String concept : concepts) {
				if(mapVersionsForConcepts.get(concept) != null) {
					processResult(concept, uuids, resourcesPrefix);
				}
			}
			return uuids;
		}
		return uuids;
	}

	/**
	 * Reduces a next-page URL to its query string with size removed. When pageNo is given, it
	 * replaces the first page=N with that number. Returns null when there is no next page.
	 */
	private static String getFormattedNextPageUrl(QueryResults queryResults, final String pageNo) {
		if(queryResults != null && queryResults.getNextPageUrl() != null) {
			String nextPageUrl = queryResults.getNextPageUrl();
			if(nextPageUrl.startsWith(RRCConstants.Service.Query.getFrontingName())) {
				nextPageUrl = nextPageUrl.replace(RRCConstants.Service.Query.getFrontingName() + '?', "");
			}
			else {
				int index = nextPageUrl.indexOf("?");
				if(index != -1) {
					nextPageUrl = nextPageUrl.substring(index);
				}
			}
			
			nextPageUrl = nextPageUrl.replaceFirst("((&size=)[^\\s]+(&))", "&");
			nextPageUrl = nextPageUrl.replaceFirst("((&size=)[^\\s]+$)", "");
			
			if(!CharUtil.isNullOrBlank(pageNo)) {
				nextPageUrl = nextPageUrl.replaceFirst("((page=)[0-9]{1,})", "page=" + pageNo);
			}
			return nextPageUrl;
		}
		return null;
	}
}
