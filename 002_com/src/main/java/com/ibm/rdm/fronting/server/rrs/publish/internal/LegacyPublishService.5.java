package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;
import java.net.URI;
import java.util.List;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LegacyPublishService {

/**
 * Builds a publish URL that lists every moduleURI value in order, separated by commas with no
 * trailing comma. For example, ids 1 and 2 give <front>/publish/resources?resourceURI=1,2. The
 * values are appended as they are, without encoding.
 */
public static URLDisector createModuleUrl(PubResourceContext pubResourceContext,URLDisector url) throws Exception{

	StringBuilder sbURI = new StringBuilder(Config.getInstance().getRDMFrontSideURL());
	sbURI.append("/publish/resources");
	sbURI.append("?resourceURI=");
	String[] moduleURIs = url.getValues("moduleURI");
	for (int i = 0; i < moduleURIs.length; i++)
	{
		sbURI.append(moduleURIs[i]);
		if ( i < moduleURIs.length-1)
		{
			sbURI.append(",");
		}
	}
	return new URLDisector(sbURI.toString());
}

public URLDisector createModuleBindingsUrl(PubResourceContext pubResourceContext,URLDisector url) throws Exception{
	return createModuleBindingsUrl(pubResourceContext, url, null);
}

/* 
 * Maps the requested module URIs to view URIs, one per module and view.
 * Without view URIs each module gets a placeholder id of the form module_<module id>.
 */
public URLDisector createModuleBindingsUrl(PubResourceContext pubResourceContext,URLDisector url, String[] viewURIS) throws Exception{
	String[] moduleViewUris = (String[]) null;
	if (viewURIS != null && viewURIS.length > 0) {
		String[] resourceUris = url.getValues("moduleURI");
		// The array size is modules times views, so every slot is filled exactly once by the
		// nested loops below.
		moduleViewUris = new String[resourceUris.length * viewURIS.length];
		int count = 0;
		for (int i = 0; i < resourceUris.length; i++ ) {
			String uri = resourceUris[i];
			String modParm = (String) null;
			// came in w assembly url
			if (uri.startsWith(Config.getInstance().getRDMFrontSideURL())) {
				modParm = "?module="+uri;
			} else {
				modParm = "?module="+Config.getInstance().getRDMFrontSideURL()+"/"+RRCConstants.Service.Resources.getName()+"/"+uri;
			}
			for (int j = 0; j<viewURIS.length; j++) {
				uri = viewURIS[j];
				moduleViewUris[count++] = uri+modParm;

			}
		}
	} else {
		// no view uris
		String[] resourceUris = url.getValues("moduleURI");
		moduleViewUris = new String[resourceUris.length];
		for (int i = 0; i < resourceUris.length; i++ ) {
			String mUri = resourceUris[i];
			moduleViewUris[i] = "module_"+mUri;
		}
	}
	return  getURItoViewResources(pubResourceContext, moduleViewUris,url.getValues("addResourceURI"),  url.getValues("removeResourceURI"));
}

/**
 * Collects the artifact ids of every collectionURI into one comma separated resourceURI list. A
 * collection whose document is missing is skipped.
 */
public static URLDisector createCollectionUrl(
		PubResourceContext pubResourceContext, URLDisector url) throws Exception{
	Document baseCollectionDocument = null;
	StringBuilder sbCollectionResourceURIs = new StringBuilder();
	StringBuilder sbURI = new StringBuilder();
	for (String collectionURI : url.getValues("collectionURI") )
	{
		baseCollectionDocument = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL()+"/resources/"+collectionURI);
		if ( baseCollectionDocument != null )
		{
			NodeList snapshotURIQueryResult = PublishServiceUtil.xPathQuery(baseCollectionDocument, "/*[local-name()='RDF']/*[local-name()='Collection']/*[local-name()='snapshot']/@*[local-name()='resource']");
			// A collection with exactly one non-empty snapshot reference ends the call with a
			// RuntimeException, so only collections without a snapshot produce a URL.
			if (snapshotURIQueryResult.getLength()==1)
			{
				String snapshotURI = snapshotURIQueryResult.item(0).getNodeValue();
				if ( !snapshotURI.equals("") )
				{
					URI snapshotResolved = url.getURL().toURI().resolve(snapshotURI);
					snapshotURI = snapshotResolved.toString();
					throw new RuntimeException("NOT IMPLEMENTED");
				}
			}

			NodeList collectionQueryResult = PublishServiceUtil.xPathQuery(baseCollectionDocument, "/*[local-name()='RDF']/*[local-name()='Collection']/*[local-name()='artifact']/@*[local-name()='resource']");
			// If the Collection element has no artifacts, the Artifact element is tried as a
			// fallback shape of the RDF.
			if(collectionQueryResult.getLength() == 0)
			{
				collectionQueryResult = PublishServiceUtil.xPathQuery(baseCollectionDocument, "/*[local-name()='RDF']/*[local-name()='Artifact']/*[local-name()='artifact']/@*[local-name()='resource']");
			}
			for (int i = 0 ; i < collectionQueryResult.getLength() ; i++)
			{
				String resourceURI = collectionQueryResult.item(i).getNodeValue();
				// Keeps only the last path segment of the artifact URI. For example,
				// .../resources/TX_12 becomes TX_12.
				resourceURI = resourceURI.substring(resourceURI.lastIndexOf('/')+1);
				sbCollectionResourceURIs.append(resourceURI);
				sbCollectionResourceURIs.append(',');
			}
		}
	}
	sbURI.append(Config.getInstance().getRDMFrontSideURL());
	sbURI.append("/publish/resources");
	sbURI.append("?resourceURI=");
	sbURI.append(sbCollectionResourceURIs);
	// Each id is followed by a comma, so the trailing one is removed here. If nothing was
	// collected, the URL ends with resourceURI= and an empty value.
	return new URLDisector(sbURI.toString().replaceFirst(",$", ""));
}

private void updateWidgetInfo(Node widgetNode, Node uimkupResult) {
	mergeAttributes(widgetNode, uimkupResult, getWidgetAttributesToUpdate());
	updateUIWidgetInfo(widgetNode, uimkupResult);
}

/**
 * Returns a resource element holding revisions and comments. It returns null when no describe info
 * exists, and only the bare resource element when either the revisions or the comments fetch
 * returns null.
 */
private Document getResourceRevisions(PubResourceContext pubResourceContext, String resourceURI) throws Exception
{
	Document versionHistory = null;
	Document comments = null;
	Document results = null;
	Document document = null;
	PublishService.logger.debug("Retrieve "+resourceURI);
	// don't get revisions of revisions
	int locRevision = resourceURI.indexOf("@");
	// Anything from the @ onward is cut off, so revisions are always listed for the base resource.
	if ( locRevision > -1)
	{
		resourceURI = resourceURI.substring(0,locRevision);
	}
	// resource Uri may be a url or an id
	String resourceId = resourceURI.startsWith((Config.getInstance().getRDMFrontSideURL()) ) ? resourceURI :	(Config.getInstance().getRDMFrontSideURL()+"/resources/"+resourceURI);

	// Describe info is looked up with the trimmed URI or id, while the fetches below use the full
	// URL in resourceId.
	PubResourceContext.DescribeInfo describe = pubResourceContext.getDescribeInfo(resourceURI, true);
	if (describe == null) {
		return (document);
	}
	String resourceFormat = describe.format;
	String resourceTypeShortName = getArtifactType(describe.uri, resourceFormat, describe.objectTypeRoles, pubResourceContext);
	String resourceEtag = describe.eTag;

	document = PublishServiceUtil.loadDOMInputStream(null);
	Element resourceElem = document.createElement("resource"); // NOI18N
	resourceElem.setAttribute("id", resourceURI);
	resourceElem.setAttribute("type", resourceTypeShortName);
	resourceElem.setAttribute("revision", resourceEtag);
	document.appendChild(resourceElem);

	ReportingConfiguration rc = pubResourceContext.getContextConfiguration();

	// A global default configuration is replaced by the project's default configuration when the
	// project can be found.
	if (rc.isGlobalDefault()) {
		String projectURI = pubResourceContext.getResourceProject(resourceId);
		if (projectURI != null) {
			rc = pubResourceContext.getDefaultConfiguration(projectURI);
		}
	}

	results = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() + "/vvcrevisions?url=" + resourceId, rc);
	if (results == null) {
		return document;
	}

	if (pubResourceContext.shouldDisplayVersionLabel()) {
		decorateWithVersionLabel(results);
	}

	versionHistory = PublishServiceUtil.loadDOMInputStream(null);
	Element versionHistoryElem = versionHistory.createElement("revisions"); // NOI18N
	versionHistory.appendChild(versionHistoryElem);
	PublishServiceUtil.appendChildNodes(PublishServiceUtil.getNodeByTagName(versionHistory, "revisions"), PublishServiceUtil.xPathQuery(results, "/*[local-name()='feed']/*"));


	// The configuration is resolved again before the comments fetch, using the same rule as above.
	rc = pubResourceContext.getContextConfiguration();
	if (rc.isGlobalDefault()) {
		String projectURI = pubResourceContext.getResourceProject(resourceId);
		if (projectURI != null) {
			rc = pubResourceContext.getDefaultConfiguration(projectURI);
		}
	}


	// Only this query value is URL encoded, while the vvcrevisions url parameter above is not.
	results = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() + "/comments?resourceURI=" +  UriUtil.encode(resourceId), rc);
	if (results == null) {
		return document;
	}

	comments = PublishServiceUtil.loadDOMInputStream(null);
	Element commentsElem = comments.createElement("comments"); // NOI18N
	comments.appendChild(commentsElem);
	PublishServiceUtil.appendChildNodes(PublishServiceUtil.getNodeByTagName(comments, "comments"), PublishServiceUtil.xPathQuery(results, "/*[local-name()='comments']/*"));

	// append revisions and comments to the resource element
	PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(document, "resource"), versionHistory);
	PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(document, "resource"), comments);

	return document;
}

/**
 * Adds a versionLabel child to each feed entry. The label comes from the self link href or from
 * the title, reduced to the revision parameter value when one is present. For example,
 * ...?revision=7&x=1 gives 7. The document is changed in place and also returned.
 */
private static Document decorateWithVersionLabel(Document revisions) {
	NodeList entries = PublishServiceUtil.xPathQuery(revisions, "/*[local-name()='feed']/*[local-name()='entry']");
	if (entries == null || entries.getLength() == 0) {
		return (revisions);
	}
	for (int i = 0; i < entries.getLength(); i++) {
		Node entry = entries.item(i);
		NodeList entryChildren = entry.getChildNodes();
		if (entryChildren.getLength() == 0) {
			continue;
		}
		boolean foundRevisionLink = false;
		String revisionLink = null;
		Node entryChild = null;
		//walk down the entry/child list looking for either:
		// link[@rel="self"]
		// or title
		for (int n = 0; n < entryChildren.getLength(); n++) {
			entryChild = entryChildren.item(n);
			if ("link".equals(entryChild.getLocalName())) { //$NON-NLS-1$
				Node relAttribute = entryChild.getAttributes().getNamedItem("rel"); //$NON-NLS-1$
				if (relAttribute != null) {
					if ("self".equals(relAttribute.getTextContent())) { //$NON-NLS-1$
						Node hrefAttribute = entryChild.getAttributes().getNamedItem("href"); //$NON-NLS-1$
						if (hrefAttribute != null) {
							foundRevisionLink = true;
							revisionLink = hrefAttribute.getTextContent();
							break;
						}
					}
				}
			} else if ("title".equals(entryChild.getLocalName())) { //$NON-NLS-1$
				foundRevisionLink = true;
				revisionLink = entryChild.getTextContent();
			}
		}
		if (foundRevisionLink) {
			// When there is no revision= parameter, the whole link or title text is used as the
			// label.
			if (revisionLink.contains("revision=")) { //$NON-NLS-1$
				int locRevision = revisionLink.indexOf("revision=") + "revision=".length();// NOI18N
				int locParams = revisionLink.indexOf('&', locRevision);// NOI18N
				if (-1 < locParams) {
					revisionLink = revisionLink.substring(locRevision, locParams);
				} else {
					revisionLink = revisionLink.substring(locRevision);
				}
			}
			Element versionLableElement = revisions.createElement("versionLabel"); //$NON-NLS-1$
			versionLableElement.setTextContent(revisionLink);

			entry.appendChild(versionLableElement);
		}
	}
	return (revisions);
}

/**
 * Sets the status and reason phrase, then writes the body as HTML only when the request has an
 * Accept header that allows HTML, and as plain response content otherwise.
 */
private void respond(HttpRequest req,HttpResponse res, int scode, String msg){

	res.setStatusCode(scode);
	res.setReasonPhrase(msg);
	if (req.containsHeader("Accept") && HttpParseUtil.isMimeTypeAcceptable(req,HttpContentTypes.HTML.getMimeType(), null)) {
		PublishServiceUtil.setHtmlResponse(res, msg, scode);
	} else {
		PublishServiceUtil.setResponse(res, msg, scode);
	}
}

private void badRequest(HttpRequest req,HttpResponse res,String msg) {
	// 400
	respond(req, res, 400, msg);
}

private void OK(HttpRequest req,HttpResponse res, String msg){
	// 200
	respond(req, res, 200, msg);
}

private void forbidden(HttpRequest req,HttpResponse res,String msg) {
	// 403
	respond(req, res, 403, msg);
}


/**
 * Queries the resources that link to uri and adds them to the incoming list of uri's describe
 * info. The describe lookup must not return null here, or adding to its list fails.
 */
private static void getResourceIncomingBaseLinks(PubResourceContext pubResourceContext, String uri) throws Exception {
	PubResourceContext.DescribeInfo describe = pubResourceContext.getDescribeInfo(uri, true);
	StringBuilder query = new StringBuilder();
	query.append("dc:isPartOf=<");				// NOI18N
	query.append(Config.getInstance().getRDMFrontSideURL());
	query.append("/resources> and ");	// NOI18N
	// A URI under the front side URL is matched through its materialized view URI, while a bare id
	// is expanded to a resources URL.
	if (uri.startsWith(Config.getInstance().getRDMFrontSideURL())) {
		// a view uri is converted to its materialized view uri
		String relUri = OSLC20ContentHandler.convertViewURIToMaterializedViewURI(uri).toString();
		query.append("link=<"); // NOI18N
		query.append(relUri);
		query.append(">");
	} else {
		query.append("link=<"); // NOI18N
		query.append(Config.getInstance().getRDMFrontSideURL());
		query.append("/resources/");
		query.append(uri);
		query.append(">");
	}
	String[] properties = {"dc:title", "dc:format", "jazz:resourceContext", "etag"};	// NOI18N
	String[] i_prefixes = new String[] {"h=http://www.w3.org/TR/REC-html40#"};		// NOI18N
	// The query and rest parameters are copies, so the configuration and project set here stay out
	// of the shared execution context.
	QueryParams q_in = (QueryParams) pubResourceContext.getExecutionContext().getQueryParams().copy(new QueryParams());
	ReportingConfiguration rc = pubResourceContext.getContextConfiguration();
	if (rc.isGlobal()) {
		q_in.setGlobalConfigurationUri(rc.getUri());
	} else {
		q_in.setConfigurationUri(rc.getUri());
	}
	q_in.setProjectContext(pubResourceContext.getContextProjectUrl());
	RestParams r_in = (RestParams) pubResourceContext.getExecutionContext().getRestParams().copy(new RestParams());

	QueryResults qrs = QueryServiceUtil.query(query.toString(), properties, i_prefixes, r_in, q_in, null, true);
	List<Result> results = qrs.getResults();
	for (Result r : results) {
		Binding b;
		b = r.getBindingByName("resourceContext");		// NOI18N
		PubResourceContext.LinkInfo incomingLinks = new PubResourceContext.LinkInfo();

		b = r.getBindingByName("resource");			// NOI18N
		incomingLinks.uri = b.getUri();

		b = r.getBindingByName("etag");				// NOI18N
		// The quotes around the etag are removed. For example, "abc" becomes abc.
		incomingLinks.revision = (b == null) ? null : b.getLiteral().getContent().replaceAll("\"", ""); // NOI18N

		b = r.getBindingByName("title");			// NOI18N
		incomingLinks.title = (b == null) ? "" : b.getLiteral().getContent(); // NOI18N

		b = r.getBindingByName("format");			// NOI18N
		incomingLinks.format = (b == null) ? "" : b.getLiteral().getContent(); // NOI18N

		// Keeps only the text after the last slash to get the id used for the describe lookup. The
		// identifier from that lookup is used when it exists, and the raw id otherwise.
		String idr = incomingLinks.uri.replaceAll(".*/", "");	// NOI18N
		incomingLinks.info = pubResourceContext.getDescribeInfo(idr, true);
		incomingLinks.id = (incomingLinks.info == null) ? idr : incomingLinks.info.identifier;

		describe.incoming.add(incomingLinks);
	}
}
}
