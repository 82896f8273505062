package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.google.common.base.Strings;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.RMRestClientBridge;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.json.MappedJsonObject;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.IDataTransformService;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DataPager;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.PubUtils;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LegacyPublishService {

    /**
     * Returns true except in incremental ETL mode with the project modifications cache enabled,
     * where the result depends on the page number and the cache check.
     */
    private static boolean shouldIQueryForModifiedData(PubResourceContext pubResourceContext, DataPager pager) {
	boolean queryForData = true;
	if (pubResourceContext.isEtlMode() && !pubResourceContext.isFullLoad()
		&& Activator.getInstance().getService(IConfig.class).useProjectModificationsCache()) {
	    String page = pager.getPageNo();
	    int pageNo = 0;
	    try {
		if (!CharUtil.isNullOrBlank(page)) {
		    pageNo = Integer.parseInt(page);
		}
	    } catch (Exception e) {
		pageNo = 0;
	    }
	    // The first page (page 0, or a missing or unparsable page number) queries only when the
	    // project modifications cache reports new changes. Later pages always query, so a paging
	    // run already under way is not cut short.
	    queryForData = ((pageNo > 0) || pubResourceContext.checkCacheForNewChangesAndSyncUp());
	}
	return queryForData;
    }
    /**
     * Returns false when the file is missing or cannot be read or parsed, and in those cases
     * nothing is written to the response. An invalid path is rejected as a bad request instead.
     */
    private boolean getReportFromFile(InternalHttpExecutionContext context, String reportFilePath, String contentType) {
	boolean successful = false;
	File reportFile = null;
	try {
	    reportFile = SecurityUtil.pathTraversalSafeFile(reportFilePath, null);
	} catch (com.ibm.rdm.fronting.server.common.util.SecurityException ex) {
	    throw RRSException.newBadRequestException(ex.getMessage());
	}
	if (reportFile.exists()) {
	    try {
		FileInputStream fis = new FileInputStream(reportFile);
		byte[] contentBytes = StreamUtil.toBytes(fis);
		// JSON reports are parsed and re-serialized with URI-style references. Any other content
		// type is sent back byte for byte.
		if(Strings.nullToEmpty(contentType).contains(HttpContentTypes.Json.getMimeType())) {
		    // the file stream has already been read, so parse the bytes read from it
		    MappedJsonObject transform = MappedJsonObject.parse(new ByteArrayInputStream(contentBytes));
		    contentBytes = transform.serializeToBytes(IDataTransformService.URIStyle.URI);
		}
		addContentToResponse(context.getResponse(), contentBytes, contentType);
		successful = true;
	    } catch (Exception ex) {
		PublishService.logger.warn(ex.getMessage());
	    }
	} else {
	    PublishService.logger.warn(reportFilePath + " cannot be found");
	}
	return successful;
    }
    /**
     * Builds a ds:dataSource root with a version and totalCount but no artifacts. This is used
     * when the response should carry only the count.
     */
    private static void setEmptyResponse(HttpResponse response, int artifactsCount) {
	Document dataSourceDOM = PublishServiceUtil.loadDOMInputStream(null);
	Element dataSourceElement = dataSourceDOM.createElementNS(
		"http://galbenia.net/xmlns/alm/rm/datasource/v0.1", "dataSource");
	dataSourceElement.setPrefix("ds");
	PublishServiceUtil.decorateVersion(dataSourceElement);
	dataSourceElement.setAttribute("totalCount", artifactsCount + "");
	dataSourceDOM.appendChild(dataSourceElement);
	PublishServiceUtil.setResponse(response, dataSourceDOM);
    }
    /**
     * Each project's feed is added to the same target element in turn. A null feed is only logged,
     * and a failing feed is logged and skipped so the other projects are still published.
     */
    private static PubElement addFeedsItems(PubResourceContext context, Map<String, Document> feeds,
	    PubElement dataSourcePubElement, MutableBoolean hasDeletedLinks) {
	for (String project : feeds.keySet()) {
	    try {
		if (feeds.get(project) == null) {
		    PublishService.logger.debug(String.format("CRRRS04120I The publish elements feed for project %s is empty", project)); //$NON-NLS-1$
		} else {
		    dataSourcePubElement = addFeedItems(context, feeds.get(project), dataSourcePubElement,
			    project, hasDeletedLinks);
		}
	    } catch (Exception e) {
		PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).ErrorConvertingFeedsToArtifacts, project));
	    }
	}
	return dataSourcePubElement;
    }
    private static PubElement addFeedItems(PubResourceContext context, Document feedSince,
	    PubElement dataSourcePubElement, String projectUrl, MutableBoolean hasDeletedLinks)
	    throws ParserConfigurationException, UnsupportedEncodingException {
	NodeList nodeList;
	Node node;
	NodeList artifactNode;
	Document doc = null;
	Set<String> deletedLinkResources = new HashSet<String>();
	Set<String> deletedResources = new HashSet<String>();
	int i;
	PublishService.logger.debug("Parsing the target element");
	// The target element is serialized and re-parsed as UTF-8 so that new artifacts are built in a
	// separate document. That document is also where the XPath lookups below search for artifacts
	// already added.
	String content = PubUtils.getInstance().parseNodeToString(dataSourcePubElement.getDocument());
	PublishService.logger.debug("Generating document based on content");
	doc = PublishServiceUtil.loadDOMInputSource(new InputSource(
		new InputStreamReader(new ByteArrayInputStream(content.getBytes(CharSet.Utf8.getJavaCanonicalForm())),
			CharSet.Utf8.getJavaCanonicalForm())));
	PublishService.logger.debug("Processing feed nodes");
	// Each child of the feed root is one entry. Its first child holds the entry date, and the
	// first child of its last child holds the artifact fields. A missing node at any of these
	// steps throws, and the caller logs that project and skips it.
	nodeList = feedSince.getFirstChild().getChildNodes();
	i = 0;
	while (i < nodeList.getLength()) {
	    List<Node> newNodes = new LinkedList<Node>();
	    String resourceUri = "";
	    String resourceToUri = "";
	    String formatText = "";
	    boolean wasDeleted = false;
	    boolean isLink = false;
	    node = nodeList.item(i);
	    String feedDate = node.getFirstChild().getTextContent();
	    artifactNode = node.getLastChild().getFirstChild().getChildNodes();
	    for (int j = 0; j < artifactNode.getLength(); j++) {
		Node artifactAttrib = artifactNode.item(j);
		String nodeName = artifactAttrib.getNodeName();
		String nodeValue = artifactAttrib.getTextContent();
		if (nodeName.equalsIgnoreCase("resourceURI")) {
		    resourceUri = nodeValue;
		    resourceUri = replaceRelativeUrlReferences(resourceUri);
		} else if (nodeName.equalsIgnoreCase("resourceToUri")) {
		    resourceToUri = nodeValue;
		    isLink = true;
		} else if (nodeName.equalsIgnoreCase("deleted")) {
		    wasDeleted = true;
		} else if (nodeName.equalsIgnoreCase("format")) {
		    formatText = nodeValue;
		}
	    }

	    if (!isLink) {
		Element artifact = doc.createElement("ds:artifact");
		Element title = doc.createElement("rrm:title");
		Element description = doc.createElement("rrm:description");
		Element identifier = doc.createElement("rrm:identifier");
		Element about = doc.createElement("rrm:about");
		about.setTextContent(PublishServiceUtil.removeDefaultPort(resourceUri));
		Element format = doc.createElement("rrm:format");
		format.setTextContent(formatText);
		Element collaboration = doc.createElement("rrm:collaboration");
		Element modified = doc.createElement("rrm:modified");
		modified.setAttribute("datatype", "http://www.w3.org/2001/XMLSchema#dateTime");
		modified.setTextContent(feedDate);
		Element comments = doc.createElement("rrm:comments");
		Element revisions = doc.createElement("rrm:revisions");
		Element location = doc.createElement("ds:location");
		Element project = doc.createElement("ds:project");
		Element projectTitle = doc.createElement("rrm:title");
		Element projectDescription = doc.createElement("rrm:description");
		Element projectAbout = doc.createElement("rrm:about");
		Element projectAlternative = doc.createElement("rrm:alternative");
		String projectUrlDWStyle = PublishServiceUtil.getProjectDWURL(projectUrl);
		projectAbout.setTextContent(PublishServiceUtil.removeDefaultPort(projectUrlDWStyle));
		projectAlternative.setTextContent(PublishServiceUtil.removeDefaultPort(projectUrl));

		// The deleted marker is appended first, so it precedes the title and other fields in the
		// artifact element.
		if (wasDeleted) {
		    Element deleted = doc.createElement("ds:deleted");
		    deleted.setTextContent(Boolean.TRUE.toString());
		    artifact.appendChild(deleted);
		}
		artifact.appendChild(title);
		artifact.appendChild(description);
		artifact.appendChild(identifier);
		artifact.appendChild(about);
		artifact.appendChild(format);
		artifact.appendChild(collaboration);
		collaboration.appendChild(modified);
		collaboration.appendChild(comments);
		collaboration.appendChild(revisions);
		artifact.appendChild(location);
		location.appendChild(project);
		project.appendChild(projectTitle);
		project.appendChild(projectDescription);
		project.appendChild(projectAbout);
		project.appendChild(projectAlternative);
		newNodes.add(artifact);
	    } else if (context.isNonEtlMode()) {
		NodeList entriesFrom = null;
		NodeList entriesTo = null;
		NodeList deletedEntriesFrom = null;
		NodeList deletedEntriesTo = null;
		String resourceUUID = PublishServiceUtil.getSlug(resourceUri);
		String resourceToUUID = PublishServiceUtil.getSlug(resourceToUri);
		String uriFrom = Config.getInstance().getRDMFrontSideURL() + "/resources/" + resourceUUID;
		String uriTo = Config.getInstance().getRDMFrontSideURL() + "/resources/" + resourceToUUID;
		String deletedUriFrom = "/resources/" + resourceUUID;
		String deletedUriTo = "/resources/" + resourceToUUID;
		// The lookups match both the absolute front-side URI and the bare "/resources/<slug>"
		// path. An artifact already present under either form is not fetched again.
		entriesFrom = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + uriFrom + "\")]", doc);
		entriesTo = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + uriTo + "\")]", doc);
		deletedEntriesFrom = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + deletedUriFrom + "\")]", doc);
		deletedEntriesTo = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + deletedUriTo + "\")]", doc);

		// A missing link endpoint is loaded on its own and added. A failed load is only logged, so
		// the link entry is still processed without that endpoint.
		if (entriesFrom.getLength() == 0 && deletedEntriesFrom.getLength() == 0) {
		    try {
			Document linkedArtifact = getDomResource(context, resourceUri);
			// getDomResource returns null on failure. Dereferencing that null throws here and
			// lands in the warning branch below.
			Node tempLinkNode = doc.importNode(linkedArtifact.getFirstChild().getFirstChild(), true);
			newNodes.add((Node) tempLinkNode.cloneNode(true));
		    } catch (Exception e) {
			PublishService.logger.warn("CRRRS04120I Linked resource could not be loaded or it was deleted and it is not in the feed yet");
		    }
		}
		Node tempLinkToNode = null;
		if (entriesTo.getLength() == 0 && deletedEntriesTo.getLength() == 0) {
		    try {
			Document linkedArtifact = getDomResource(context, resourceToUri);
			tempLinkToNode = doc.importNode(linkedArtifact.getFirstChild().getFirstChild(), true);
			newNodes.add((Node) tempLinkToNode.cloneNode(true));
		    } catch (Exception e) {
			PublishService.logger.warn("CRRRS04120I Linked resource could not be loaded or it was deleted and it is not in the feed yet");
		    }
		}
	    }

	    if (isLink) {
		deletedLinkResources.add(resourceUri);
	    } else if (wasDeleted) {
		deletedResources.add(resourceUri);
	    }

	    if (newNodes.size() != 0) {
		for (int newNodeCounter = 0; newNodeCounter < newNodes.size(); newNodeCounter++) {
		    dataSourcePubElement.adoptNode(newNodes.get(newNodeCounter), true);
		}
	    }
	    i++;
	}
	// A link whose source resource is itself in the deleted set is not reported as a deleted link.
	// Only links whose resource still exists raise the flag.
	deletedLinkResources.removeAll(deletedResources);
	if (!deletedLinkResources.isEmpty()) {
	    // The flag is set only when deleted links remain, and it is never reset here. Across
	    // several projects it therefore stays true once any project sets it.
	    hasDeletedLinks.setValue(true);
	}
	return dataSourcePubElement;
    }
    /**
     * Returns null when there is no feed, the feed has no root, no deleted links remain, or the
     * requested page lies past the end. Otherwise it returns one sorted page of resource URIs.
     */
    private static String[] getDeletedLinkFeedItems(PubResourceContext context, Document feedSince, DataPager pager)
	    throws ParserConfigurationException {
	NodeList nodeList;
	Node node;
	NodeList artifactNode;
	
	// A null feed or a feed with no root element yields null rather than an empty array.
	if(feedSince == null) return null;
	
	Set<String> deletedLinkResources = new HashSet<String>();
	Set<String> deletedResources = new HashSet<String>();
	int i;
	
	PublishService.logger.debug("Processing feed nodes");
	Node firstChild = feedSince.getFirstChild();
	if(firstChild == null) return null;
	    
	nodeList = firstChild.getChildNodes();
	i = 0;
	while (i < nodeList.getLength()) {
	    String resourceUri = "";
	    String resourceToUri = "";
	    boolean wasDeleted = false;
	    boolean isLink = false;
	    node = nodeList.item(i);
	    artifactNode = node.getLastChild().getFirstChild().getChildNodes();
	    for (int j = 0; j < artifactNode.getLength(); j++) {
		Node artifactAttrib = artifactNode.item(j);
		String nodeName = artifactAttrib.getNodeName();
		String nodeValue = artifactAttrib.getTextContent();
		if (nodeName.equalsIgnoreCase("resourceURI")) {
		    resourceUri = (String) nodeValue;
		    if(resourceUri != null ) {
		    	resourceUri = replaceRelativeUrlReferences(resourceUri);
			if(OSLC20ContentHandler.isMaterializedViewURI(resourceUri)) {
	    		PublishService.logger.warn("Materialized view identified in the deleted links feed: " + resourceUri);
	    		}
		    }
		    
		    if(LegacyPublishService.isViewUri(resourceUri)) {
	    		PublishService.logger.warn("View identified in the deleted links feed: " + resourceUri);
    		}
		    
		} else if (nodeName.equalsIgnoreCase("resourceToUri")) {
		    isLink = true;
		    resourceToUri = (String) nodeValue;
		    if(resourceToUri != null ) {
			resourceToUri = replaceRelativeUrlReferences(resourceToUri);
		    }
		} else if (nodeName.equalsIgnoreCase("deleted")) {
		    wasDeleted = true;
		}
	    }
	    if (isLink) {
		// The front-side URL prefix picks one endpoint per link. The source URI wins if both
		// qualify, and a link with neither endpoint under that URL is ignored.
		if(resourceUri != null && resourceUri.startsWith(Config.getInstance().getRDMFrontSideURL())) {
		    deletedLinkResources.add(resourceUri);	
		} else if(resourceToUri != null && resourceToUri.startsWith(Config.getInstance().getRDMFrontSideURL())) {
		    deletedLinkResources.add(resourceToUri);
		}
	    } else if (wasDeleted) {
		deletedResources.add(resourceUri);
	    }
	    i++;
	}
	// Link entries whose resource was itself deleted are dropped here, so only links on surviving
	// resources are paged and returned.
	deletedLinkResources.removeAll(deletedResources);
	if (deletedLinkResources.isEmpty()) {
	    return null;
	}
	return getDeletedLinkResourceURIs(context, deletedLinkResources, pager);
    }
    private static String replaceRelativeUrlReferences(String resourceUri) {
	// The "../.." replacement has to run before the ".." one. Otherwise the shorter pattern would
	// match inside "../.." and leave a stray "/.." behind.
	resourceUri = resourceUri.replace("../..", Config.getInstance().getRmURI().toServer());
	resourceUri = resourceUri.replace("..", Config.getInstance().getRDMFrontSideURL());
	return resourceUri;
    }
    /**
     * The resource is fetched through the publish endpoint using only the slug of the URI, with
     * the caller's request passed through. The method returns null on any failure.
     */
    private static Document getDomResource(PubResourceContext context, String resourceUri) {
	InternalHttpExecutionContext executionContext = context.getExecutionContext();
	String location = Config.getInstance().getRDMFrontSideURL() + "/publish/resources?resourceURI="
		+ PublishServiceUtil.getSlug(resourceUri);
	Document dom = null;
	try {
	    HttpGet get = new HttpGet(location);
	    RMRestClientBridge.passThru(get, executionContext.getRequest());
	    HttpResponse jfsResponse = RMRestClientBridge.dispatch(get, RMRestClientBridge.createEmptyResponse());
	    InputStream responseContent = jfsResponse.getEntity().getContent();
	    dom = PubUtils.getInstance().inputStreamToDom(responseContent);
	} catch (Exception e) {
	    PublishService.logger.error("getDomResource(" + resourceUri + ") failed");
	    PublishService.logger.error(e);
	}
	return dom;
    }
    private static String[] getDeletedLinkResourceURIs(PubResourceContext context, Set<String> deletedLinkResources, DataPager pager) {
	// Deleted-link pages hold 100 entries each. If the page starts at or past the end, the method
	// returns null. Example: 250 entries and page 2 gives offset 200, which is below 250, so
	// entries 200..249 are returned. Page 3 gives offset 300 and returns null.
	if(pager.getDeletedLinksPage() * 100 >= deletedLinkResources.size()) return null;
	// The more-pages flag is only ever set to true here, never cleared. With 250 entries, page 1
	// sets it because 200 < 250, and page 2 leaves it unchanged because 300 is not below 250.
	if((pager.getDeletedLinksPage() + 1) * 100 < deletedLinkResources.size()) pager.setHasMoreDeletedLinksPages(true);
	String[] resources = deletedLinkResources.toArray(new String[deletedLinkResources.size()]);
	// Sorting gives the HashSet contents a fixed order, so the same page number returns the same
	// slice across successive requests while the set is unchanged.
	Arrays.sort(resources);
	return Arrays.copyOfRange(resources, pager.getDeletedLinksPage() * 100, 
		Math.min((pager.getDeletedLinksPage() + 1) * 100, resources.length));
    }
    private static Map<String, Document> createFeeds(PubResourceContext context, HttpRequest request, URLDisector requestUrl, DataPager pager)
	    throws Exception {
	List<String> projectIDs = new ArrayList<String>();
	return createFeeds(context, request, requestUrl, pager, projectIDs);
    }
    /**
     * The projectIDs parameter is not read. Only the request scope's project is queried, keyed by
     * its URL. If the query fails, the map comes back empty rather than the method throwing.
     */
    private static Map<String, Document> createFeeds(PubResourceContext context, HttpRequest request, URLDisector requestUrl, DataPager pager,
	    List<String> projectIDs) throws Exception {
	Map<String, Document> feeds = new HashMap<String, Document>();
	Document feedSince = null;
	String projectUrl = context.getRequestScope().getProjectURL();
	try {
	    feedSince = PubArtifactsFeed.getInstance().getArtifactsDeletedSince(context.getExecutionContext(), projectUrl, context.getModifiedSince(), false, null);
	    feeds.put(projectUrl, feedSince);
	} catch (Exception e) {
	    PublishService.logger.warn(NLS.bind(RRSNLS.getNLS(PublishMessages.class).NoFeedsFoundForProject, projectUrl));
	}
	return feeds;
    }

}
