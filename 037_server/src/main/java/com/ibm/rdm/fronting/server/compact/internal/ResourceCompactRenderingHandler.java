/*
 * Answers requests whose path ends in /compact or /compact/html. The first returns a
 * compact-rendering RDF/XML document whose presentation URL points at the second, and the second
 * returns a small HTML summary page. Both branches rewrite the Request-URI header to the
 * underlying resource, fetch that resource's RDF with a DESCRIBE query, and ask
 * CompactResourceInfoProvider for its title, id, icon and description. The HTML branch also runs
 * separate queries for project and folder, tags, comments and incoming links, and counts outgoing
 * links by walking the described graph according to its document format. Every helper is static,
 * and the only shared state is the logger.
 */
package com.ibm.rdm.fronting.server.compact.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.compact.CompactRendering;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.jena.core.RRMBase;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.UnexpectedResourceFormatException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.comments.ICommentsHelper;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.tags.internal.TagServiceUtil;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.ProjectAreaUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;

/**
 * Static entry points that callers try before normal handling; each returns false when the request
 * is not a compact one, so the caller can fall through.
 */
public class ResourceCompactRenderingHandler {

	/**
	 * Suffix that selects the RDF/XML compact rendering; the resource URI itself then comes from
	 * the "resource" query parameter, not from the path.
	 */
	public static final String COMPACT_PATH_SEGMENT = "/compact";
	/**
	 * Suffix that selects the HTML rendering; here the resource URI is the path with this suffix
	 * removed.
	 */
	public static final String COMPACT_HTML_PATH_SEGMENT = "/compact/html";
	
	/**
	 * Name of the binding in each incoming-link query result that holds the URI of the linking
	 * resource.
	 */
	private static final String INCOMING_LINKS_RESULTS_URI_BINDING_KEY = "resource"; // $NON-NLS-1$

	private static Log logger = LogFactory.getLog(ResourceCompactRenderingHandler.class);

	/**
	 * Only the HTML form is handled for HEAD, by delegating to the domain service with a rewritten
	 * Request-URI; a path ending in /compact alone returns false.
	 */
	public static boolean handleCompactRenderingHEADRequest(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) throws Exception {

		boolean isCompactRenderingRequestHandled = false;
		
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		// Anything after the first '?' is dropped, so the suffix test runs on the path alone.
		String[] uriQuerySplit = requestURI.split("\\?");// $NON-NLS-1$
		String resourceUriPath = uriQuerySplit[0];
		
		if (resourceUriPath.endsWith(COMPACT_HTML_PATH_SEGMENT)) {
			
			// handle compact html
			String resourceUri = resourceUriPath.replaceAll(COMPACT_HTML_PATH_SEGMENT, "");
			context.getRequest().removeHeaders("Request-URI"); // $NON-NLS-1$
			context.getRequest().setHeader("Request-URI", resourceUri); // $NON-NLS-1$
			
			domainService.doHeadInternal(context);
			isCompactRenderingRequestHandled = true;
		}
		
		return isCompactRenderingRequestHandled;
	}
	
	@SuppressWarnings("unchecked")
	public static boolean handleCompactRenderingGETRequest(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) throws Exception {

		boolean isCompactRenderingRequestHandled = false;
		
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		String[] uriQuerySplit = requestURI.split("\\?");// $NON-NLS-1$
		String resourceUriPath = uriQuerySplit[0];
		Map<String,String> queryParams = RequestUtils.buildQueryParamsMap(requestURI);

		// "/compact/html" does not end with "/compact", so the two tests never both match and
		// their order does not matter.
		if (resourceUriPath.endsWith(COMPACT_PATH_SEGMENT)) {
			
			// handle compact rdf xml
			context.getRequest().removeHeaders("Request-URI"); // $NON-NLS-1$
			// Conditional headers are stripped because this branch always writes a full body with
			// status 200; the request object is reused afterwards when the resource is queried.
			context.getRequest().removeHeaders("If-Modified-Since"); // $NON-NLS-1$
			context.getRequest().removeHeaders("If-None-Match"); // $NON-NLS-1$
			String resourceParam = queryParams.get("resource"); // $NON-NLS-1$
			resourceParam = getResourceParam(resourceParam);
			// processForCompactRendering reads the request URI back from the request, so the
			// header must be rewritten before that call.
			context.getRequest().setHeader("Request-URI", resourceParam); // $NON-NLS-1$
			processForCompactRendering(context);
			isCompactRenderingRequestHandled = true;
			
		} else if (resourceUriPath.endsWith(COMPACT_HTML_PATH_SEGMENT)) {
			
			// handle compact html
			String resourceUri = resourceUriPath.replaceAll(COMPACT_HTML_PATH_SEGMENT, "");
			context.getRequest().removeHeaders("Request-URI"); // $NON-NLS-1$
			context.getRequest().setHeader("Request-URI", resourceUri); // $NON-NLS-1$
			
			context.getRequest().removeHeaders("If-Modified-Since"); // $NON-NLS-1$
			context.getRequest().removeHeaders("If-None-Match"); // $NON-NLS-1$
			// The "hover" parameter may be absent, in which case null is passed on.
			String hoverSize = queryParams.get("hover"); // $NON-NLS-1$
			processForCompactHtmlRendering(context, hoverSize);
			isCompactRenderingRequestHandled = true;
		}
		
		return isCompactRenderingRequestHandled;
	}
	
	/**
	 * Returns the part before the first '?', or the whole string when there is none.
	 */
	private static String getResourceParam(String resourceParam) {
		String[] resourceParamSplit = resourceParam.split("\\?");// $NON-NLS-1$
		return resourceParamSplit[0];
	}
	
	/**
	 * Builds the RDF/XML compact rendering for the URI now held in the request and writes it, with
	 * the Jazz compact-rendering content type, into the context's response.
	 */
	private static void processForCompactRendering(IInternalHttpServiceExecutionContext context) throws Exception {

		// get fronting server response
		HttpResponse frontingServerResponse = context.getResponse();

		// build up query request
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		Model resourceGraph = describeResource(context, requestURI);
		// The described graph is passed along so that the info provider does not need to fetch the
		// resource again.
		ICompactResourceInfo resourceInfo = CompactResourceInfoProvider.getCompactInfo(context, resourceGraph, requestURI);

		// build compact resource response
		CompactRendering compactRendering = new CompactRendering(true, false);
		compactRendering.setPresentationUrl(requestURI  + COMPACT_HTML_PATH_SEGMENT);
		compactRendering.setAboutUrl(requestURI);
		// The title is HTML-escaped before the id is appended, giving for example "Login &amp;
		// Logout (42)" for the title "Login & Logout" and id 42.
		compactRendering.setDcTitle(StringEscapeUtils.escapeHtml(resourceInfo.getTitle()) + " (" + resourceInfo.getId() + ")"); // $NON-NLS-1$ //$NON-NLS-2$
		// The icon URL joins the images service base and the provider's icon file name.
		compactRendering.setIconUrl(getImagesUrl() + "/" + resourceInfo.getIconName()); // $NON-NLS-1$

		// add formatted content to the servlet response.
		addContentToResponse(frontingServerResponse, compactRendering.getRdfXmlString(), HttpContentTypes.JazzCompactRendering);
	}
	
	/**
	 * Builds the HTML page as: style header, escaped description, a divider, a project/folder/tag
	 * section, another divider, comment and link counts, then the footer. Each data block comes
	 * from its own remote query, so one page costs several round trips.
	 */
	private static void processForCompactHtmlRendering(IInternalHttpServiceExecutionContext context, String hoverSize) throws Exception {

		String imagesUrl = getImagesUrl();
		// A missing hover parameter is given the default "small".
		if (hoverSize == null) {
			hoverSize = "small";
		}
		
		// get fronting server response
		HttpResponse response = context.getResponse();
		
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		
		// build up html
		Model resourceGraph = describeResource(context, requestURI);
		ICompactResourceInfo resourceInfo = CompactResourceInfoProvider.getCompactInfo(context, resourceGraph, requestURI);
		StringBuffer compactHtml = new StringBuffer();
		buildHtmlHeader(compactHtml);
		buildHtmlResourceDescription(compactHtml, resourceInfo.getDescription());

		// add section divider
		compactHtml.append("	<div class=\"groupSectionDivider\"></div>"); // $NON-NLS-1$

		// add section for project/folder/tag
		compactHtml.append("	<div class=\"groupSection\">"); // $NON-NLS-1$

		// Returns an empty folder title and project URL when the query finds no row, so the page
		// still renders, with blank labels.
		String[] folderTitleAndProjectUrl = getFolderTitleAndProjectUrl(context);
		String folderTitle = folderTitleAndProjectUrl[0];
		String projectUrl = folderTitleAndProjectUrl[1];

		String projectName = getProjectName(context, projectUrl);

		buildHtmlProjectAndFolder(compactHtml, projectName, folderTitle, imagesUrl);
		
		String[] tags = getTagList(context);
		buildTags(compactHtml, tags, imagesUrl);
		
		compactHtml.append("	</div>"); // $NON-NLS-1$

		// add section divider
		compactHtml.append("	<div class=\"groupSectionDivider\"></div>"); // $NON-NLS-1$
		int commentCount = getCommentCount(context);
		// Link counting reads dc:format from the graph and throws
		// UnexpectedResourceFormatException when it is absent, which aborts the whole HTML
		// response.
		int linkCount = getLinkCount(context, resourceGraph, requestURI);
		buildHtmlCommentLinkCount(compactHtml, commentCount, linkCount);
		buildHtmlFooter(compactHtml);
		
		// add formatted content to the servlet response.
		addContentToResponse(response, compactHtml.toString(), HttpContentTypes.HTML);
	}
	
	/**
	 * Joins the configured front-side URL and the images service name with a single '/'.
	 */
	private static String getImagesUrl() throws URISyntaxException {
		String imagesUrl = Config.getInstance().getRDMFrontSideURL();
		imagesUrl = imagesUrl + "/" + RRCConstants.Service.Images.getName();
		return imagesUrl;
	}

	/**
	 * Replaces the response entity with the UTF-8 bytes of the content and sets the content type,
	 * length and status 200.
	 */
	private static void addContentToResponse(HttpResponse response, String content, HttpContentTypes contentType)
			throws UnsupportedEncodingException {
		final byte[] contentBytes = content.getBytes(CharSet.Utf8.toString());
		final InputStream contentStream = new ByteArrayInputStream(contentBytes);
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(contentStream);
		response.setHeader("Content-Type", contentType.getMimeType()); // $NON-NLS-1$
		// The length is the byte count, not the character count; for example, "é" is one character
		// but two UTF-8 bytes.
		response.setHeader("Content-Length", String.valueOf(contentBytes.length)); // $NON-NLS-1$
		response.setStatusCode(HttpStatus.SC_OK);
	}
	
	/**
	 * Adds outgoing links found in the graph to distinct incoming linking resources. Outgoing URIs
	 * are kept in a list, so one target referenced twice counts twice, while incoming resources
	 * are counted once each.
	 */
	private static int getLinkCount(IInternalHttpServiceExecutionContext context,
			Model resourceGraph, String resourceURI) throws Exception {
		// The query part is removed so that the same bare URI is used both for format lookup and
		// for the incoming-link query.
		resourceURI = resourceURI.split("\\?")[0]; // $NON-NLS-1$
		List<String> linkEndUris = collectResourceOutgoingLinks(
				context, resourceGraph, resourceURI);
		
		int outgoingLinkCount = linkEndUris.size();
		
		int incomingLinkCount = getIncomingLinkCount(context, resourceURI);
		
		return outgoingLinkCount + incomingLinkCount;
	}

	/**
	 * Collects link-target URIs from the described graph: first the generic href properties and
	 * nested link resources, then properties specific to the resource's dc:format. Only the list
	 * gathered before the format switch goes through the requirements filter, except for
	 * glossaries, whose term links are filtered again after they are added.
	 */
	private static List<String> collectResourceOutgoingLinks(
			IInternalHttpServiceExecutionContext context, Model resourceGraph,
			String resourceURI) throws IOException,
			UnexpectedResourceFormatException, Exception {
		
		String dcFormat = getDcFormatFromResource(resourceURI, resourceGraph);

		// collect all link end uris in the resource
		List<String> linkEndUris = new ArrayList<String>();
		
		//links in glossary term
		collectOutgoingLinkEndUris(resourceGraph, "http://galbenia.net/xmlns/alm/rm/Base/v0.1#href", linkEndUris); // $NON-NLS-1$
		
		// links in link aggregations
		collectOutgoingLinkEndUris(resourceGraph, "http://www.w3.org/TR/REC-html40#href", linkEndUris); // $NON-NLS-1$
		
		// counting nested links
		ResIterator linkResources = resourceGraph.listResourcesWithProperty(RDF.type, RRMBase.linkClass);
		// Each resource typed as a link contributes the object of its href property.
		while (linkResources.hasNext()) {
			Resource linkResourceNode = linkResources.nextResource();
			if (linkResourceNode.hasProperty(RRMBase.href)) {
				Statement hrefProp = linkResourceNode.getProperty(RRMBase.href);
				// toString on the object gives the URI text when the href is a resource.
				String linkEndUri = hrefProp.getObject().toString();
				linkEndUris.add(linkEndUri);
			}
		}

		// Requirement targets are removed here, before any format-specific links are appended.
		filterRequirementsLinks(context, linkEndUris);
		
		// The format string is compared with the MIME type of each known document kind; an unknown
		// format adds nothing further.
		if (HttpContentTypes.RRCGlossary.getMimeType().equals(dcFormat)) {
			collectGlossaryTermsOutgoingLinkEndUris(context, resourceURI, linkEndUris );
		} else if (HttpContentTypes.RRCScreenFlow.getMimeType().equals(	dcFormat)) {
			collectOutgoingLinkEndUris(resourceGraph, "http://galbenia.net/xmlns/alm/rm/ScreenFlow/v0.1#path", linkEndUris); // $NON-NLS-1$
		} else if (HttpContentTypes.RRCStoryboard.getMimeType().equals(dcFormat)) {
			collectOutgoingLinkEndUris(resourceGraph, "http://galbenia.net/xmlns/alm/rm/Part/v0.1#href", linkEndUris); // $NON-NLS-1$
			collectOutgoingLinkEndUris(resourceGraph, "http://galbenia.net/xmlns/alm/rm/UserInterface/v0.1#src", linkEndUris); // $NON-NLS-1$
			// Storyboards also contribute an entry for each master object that does not start with
			// the resource's own URI.
			collectExternalFrameReferencesInStoryBoard(resourceURI, resourceGraph, linkEndUris);
		} else if (HttpContentTypes.RRCSketch.getMimeType().equals(dcFormat)) {
			collectOutgoingLinkEndUris(resourceGraph, "http://galbenia.net/xmlns/alm/rm/Part/v0.1#ref", linkEndUris); // $NON-NLS-1$
			collectOutgoingLinkEndUris(resourceGraph, "http://galbenia.net/xmlns/alm/rm/UserInterface/v0.1#src", linkEndUris); // $NON-NLS-1$
		} else if (HttpContentTypes.RRCBusinessProcessDiagram.getMimeType().equals(dcFormat)) {
			collectOutgoingLinkEndUris(resourceGraph, "http://www.omg.org/bpmn20#location", linkEndUris); // $NON-NLS-1$
		} else if (HttpContentTypes.RRCPart.getMimeType().equals(dcFormat)) {
			collectOutgoingLinkEndUris(resourceGraph, "http://galbenia.net/xmlns/alm/rm/Part/v0.1#ref", linkEndUris); // $NON-NLS-1$
			collectOutgoingLinkEndUris(resourceGraph, "http://galbenia.net/xmlns/alm/rm/UserInterface/v0.1#src", linkEndUris); // $NON-NLS-1$
		} else if (HttpContentTypes.RRCUseCaseDiagram.getMimeType().equals(dcFormat)) {
			collectOutgoingLinkEndUris(resourceGraph, "http://galbenia.net/xmlns/alm/rm/UseCaseDiagram/v0.1#href", linkEndUris); // $NON-NLS-1$
		}
		return linkEndUris;
	}
	
	/**
	 * Removes from the list those targets that a describe call reports as requirements. Only URIs
	 * under the configured front-side URL and without a '#' fragment are described; all others
	 * stay in the list untouched.
	 */
	private static void filterRequirementsLinks(IInternalHttpServiceExecutionContext context, List<String> linkEndUris)
			throws IOException {
		List<String> rrsartifactUrisToBeDescribed = new ArrayList<String>();
		List<String> requirementLinkUrls = new ArrayList<String>();

		// check for links of jazz.net requirements type
		for (String linkEndUri : linkEndUris) {

			// filter links not specific to the inluded resource
			if (!linkEndUri.startsWith(Config.getInstance()
					.getRDMFrontSideURL())) {
				continue;
			}

			String[] uriFragmentSplit = linkEndUri.split("#");// $NON-NLS-1$

			if (uriFragmentSplit.length > 1) {
				continue;
			}

			linkEndUri = uriFragmentSplit[0];
			rrsartifactUrisToBeDescribed.add(linkEndUri);

		}
		// All candidates go in one describe call, which returns one result per described resource.
		Map<String, DescribeResult> rrsArtifactlinkEndDescribes = QueryServiceUtil
				.describe(rrsartifactUrisToBeDescribed, context);
		for (DescribeResult result : rrsArtifactlinkEndDescribes.values()) {
			DescribeEntry formatEntry = result
					.getFirstDescribeEntry(DC.format.getLocalName());
			// The first dc:format entry of each result decides whether its about-URL is a
			// requirement.
			if (HttpContentTypes.RRCRequirement.getMimeType().equals(
					formatEntry.getValue())) {
				requirementLinkUrls.add(result.getAboutResourceURL());
			}
		}

		// remove the links
		for (String reqUrl : requirementLinkUrls) {
			// List.remove(Object) removes only the first equal entry, so each URL collected here
			// removes one occurrence.
			linkEndUris.remove(reqUrl);
		}

	}
	
	/**
	 * Queries the terms that link into the glossary, adds the href targets found in those terms to
	 * the list, and runs the requirements filter again over the whole list. A non-200 reply adds
	 * nothing and is only logged.
	 */
	private static void collectGlossaryTermsOutgoingLinkEndUris(IInternalHttpServiceExecutionContext context, String resourceURI, List<String> linkEndUris)
			throws Exception, IOException {
		final String queryString = getDescribeTermsForGlossaryQuery(resourceURI);

		final IHttpClientWrapperService httpClient = context
				.getService(IHttpClientWrapperService.class);
		// The incoming request is passed to the query call along with the query string.
		final HttpResponse jfsQueryResponse = httpClient.query(Config
				.getInstance().getJFSQueryUrl(), queryString, context
				.getRequest());
		try {
			int responseStatusCode = jfsQueryResponse.getStatusLine()
					.getStatusCode();
			if (HttpStatus.SC_OK == responseStatusCode) {
				InputStream contentStream = jfsQueryResponse.getEntity()
						.getContent();
				Model rrmModel = ModelFactory.createDefaultModel();
				// With null base and language, Jena reads the body as RDF/XML.
				rrmModel.read(contentStream, null, null);
				// collect links in the terms
				collectOutgoingLinkEndUris(rrmModel, "http://galbenia.net/xmlns/alm/rm/Base/v0.1#href", linkEndUris); // $NON-NLS-1$
				collectOutgoingLinkEndUris(rrmModel, "http://www.w3.org/TR/REC-html40#href", linkEndUris); // $NON-NLS-1$
				
				filterRequirementsLinks(context, linkEndUris);
			} else {
				logQueryFailure(queryString, jfsQueryResponse);
			}
		} finally {
			// The response is always finalized, on success, failure status or exception.
			httpClient.finalizeResponse(jfsQueryResponse);
		}
	}
	
	/**
	 * Builds a SPARQL DESCRIBE of every term resource that is the source of a link whose target is
	 * the given glossary. The URI is percent-encoded before being placed in angle brackets.
	 */
	public static String getDescribeTermsForGlossaryQuery(String glossaryURI) {
		StringBuilder queryBuilder = new StringBuilder();

		queryBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n") // $NON-NLS-1$
				.append("PREFIX rrm: <http://www.ibm.com/xmlns/rrm/1.0/>\n") // $NON-NLS-1$
				.append("PREFIX gloss: <http://galbenia.net/xmlns/alm/rm/Glossary/v0.1#>\n") // $NON-NLS-1$
				.append("PREFIX term: <http://galbenia.net/xmlns/alm/rm/Term/v0.1#>\n") // $NON-NLS-1$
				.append("\n") // $NON-NLS-1$
				.append("DESCRIBE ?termUri\n"); // $NON-NLS-1$
		queryBuilder
				.append("WHERE { \n") // $NON-NLS-1$
				.append("?termUri rdf:type term:term . \n") // $NON-NLS-1$
				.append("?linkUri rrm:linkTarget <" + encodeIriRef(glossaryURI) + ">; \n") // $NON-NLS-1$ //$NON-NLS-2$
				.append("	rrm:linkSource ?termUri . }\n"); // $NON-NLS-1$

		return queryBuilder.toString();
	}

	/**
	 * Percent-encodes the characters that may not appear inside an IRI reference enclosed in angle brackets.
	 */
	private static String encodeIriRef(String uri) {
		StringBuilder sb = new StringBuilder(uri.length());
		for (char c : uri.toCharArray()) {
			// Control characters, space and the listed delimiters become %XX in uppercase hex; for
			// example, "a b<c" becomes "a%20b%3Cc". All other characters, including non-ASCII
			// ones, pass through unchanged.
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) { //$NON-NLS-1$
				sb.append('%').append(String.format("%02X", (int) c)); //$NON-NLS-1$
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The number of incoming links counted as the number of incoming resources, filtering the number of resources having and incoming link by their id
	 * @param context
	 * @param resourceURI
	 * @return
	 * @throws IOException
	 */
	private static int getIncomingLinkCount(IInternalHttpServiceExecutionContext context, String resourceURI) throws IOException {
        // The query text has the form link=<uri>, with the URI encoded the same way as in the
        // SPARQL queries.
        QueryResults results = QueryServiceUtil.query("link=<" + encodeIriRef(resourceURI) + ">", null, null, context, true); //$NON-NLS-1$ //$NON-NLS-2$

        int linkCount = 0;
        if (results != null) {
            ArrayList<String> linkedResourceUris = new ArrayList<String>();
            // Deduplication uses List.contains, so results naming A, B and then A again give a
            // count of 2.
            for (Result res : results.getResults()) {
                Binding binding = res.getBindingByName(INCOMING_LINKS_RESULTS_URI_BINDING_KEY);
                String linkedResourceUri = binding.getUri();
                if (!linkedResourceUris.contains(linkedResourceUri)) {
                    linkedResourceUris.add(linkedResourceUri);
                }
            }

            linkCount = linkedResourceUris.size();
        } else {
            // A null result set counts as zero incoming links and is logged instead of thrown.
            logger.warn(MessageFormat.format("getLinkCount: Null QueryResults from query [link=<{0}]>", resourceURI)); //$NON-NLS-1$
        }
		return linkCount;
	}

	/*
	 * To check for external references in storyboards.
	 */
	@SuppressWarnings("unused")
	private static void collectExternalFrameReferencesInStoryBoard(
			String resourceURI, Model resourceGraph, List<String> linkEndUris) {
		// http://galbenia.net/xmlns/alm/rm/Storyboard/v0.1#master

		// check for referenced resources in other files
			Property property = resourceGraph .getProperty("http://galbenia.net/xmlns/alm/rm/Storyboard/v0.1#master"); // $NON-NLS-1$
	        // Objects of the storyboard master property are read from anywhere in the graph;
	        // literals are skipped.
	        NodeIterator listObjectsOProperty = resourceGraph.listObjectsOfProperty(property);
	        
	        if (listObjectsOProperty != null) {
	            while (listObjectsOProperty.hasNext()) {
	                RDFNode node = listObjectsOProperty.next();
	                if (!node.isResource()) {
						continue;
					}

	                String masterLink = ((Resource) node).getURI();
	                // Each master URI that does not start with the storyboard's own URI adds one
	                // entry, which raises the outgoing count by one.
	                if (!masterLink.startsWith(resourceURI)) {
	                	linkEndUris.add(resourceURI);
					}
	             
	            }
	        }
		
	}

	private static void collectOutgoingLinkEndUris(Model resourceGraph,
			String propertyToCount, List<String> linkEndUris) {
		// getProperty returns a Property for the URI even when the graph never uses it, in which
		// case the iteration below is empty.
		Property property = resourceGraph .getProperty(propertyToCount);
        NodeIterator listObjectsOProperty = resourceGraph.listObjectsOfProperty(property);
        
        if (listObjectsOProperty != null) {
            while (listObjectsOProperty.hasNext()) {
                RDFNode node = listObjectsOProperty.next();
                if (node.isResource()) {
                	Resource linkEndResourceUrl = (Resource) node;
                	linkEndUris.add(linkEndResourceUrl.getURI());
                }
            }
        }
	}
	
	/**
	 * Returns the lexical form of the first dcterms:format object in the graph. Throws when there
	 * is no such object or when the first one is not a literal; any further format values are
	 * ignored.
	 */
	private static String getDcFormatFromResource(String resourceURI, Model resourceGraph) throws UnexpectedResourceFormatException {
		//property that gives format of the resource
        Property dcFormatProperty = resourceGraph.getProperty(XmlNamespaces.DcTerms.getURL() + "format"); //$NON-NLS-1$
        NodeIterator listObjectsOfFormatProperty = resourceGraph.listObjectsOfProperty(dcFormatProperty);
        
        //Throw an exception if no format is given
		if (!listObjectsOfFormatProperty.hasNext()) {
			String err = "Index properties for " + resourceURI +  //$NON-NLS-1$
					" did not specify " + dcFormatProperty + "."; //$NON-NLS-1$ //$NON-NLS-2$
			throw new UnexpectedResourceFormatException(err);
		}
		RDFNode dcFormatNode = listObjectsOfFormatProperty.next();
		if (!dcFormatNode.isLiteral()) {
			String err = "A literal value was expected for property" + dcFormatProperty.toString(); //$NON-NLS-1$
			throw new UnexpectedResourceFormatException(err);
		}
		Literal formatElement = (Literal) dcFormatNode;
		// getString returns the literal's lexical form only, without language or datatype.
		return formatElement.getString();
	}

	@SuppressWarnings("deprecation")
	private static int getCommentCount(IInternalHttpServiceExecutionContext context) throws Exception  {
		// The bare resource URI, without its query part, is used to fetch the comments document.
		String resourceURI = RequestUtils.getRequestURI(context
				.getRequest()).split("\\?")[0];
		
		// compute the comments count by
		// getting the comments XML for the given resource
		final IHttpClientWrapperService httpClient = context
				.getService(IHttpClientWrapperService.class);
		String comments = context.getService(ICommentsHelper.class)
				.getCommentsForResource(resourceURI, httpClient, context);

		// The naive approach to computing this would be to compute how many
		// xmlns declarations exist
		// However, this is the cleanest way to do it
		final String[] roughCommentSplit = comments
				.split("<comment xmlns=\"http://com.ibm.rdm.comments\">");
		return roughCommentSplit.length - 1;
	}

	/**
	 * Fetches the tag document for the bare resource URI, parses it as RDF/XML, and returns the
	 * text of every dcterms:title object, in the model's iteration order.
	 */
	private static String[] getTagList(IInternalHttpServiceExecutionContext context) throws Exception, IOException, URISyntaxException {
		// Calculate the tag list using the computed resourceUrl from earlier

		// Get the tag service resource
		// Get the tag titles from tag service resource
		String resourceURI = RequestUtils.getRequestURI(context
				.getRequest()).split("\\?")[0];
		String tagString = TagServiceUtil.doGetTagsForResource(resourceURI, context);
		Model rrmModel = ModelFactory.createDefaultModel();
		// The tag text is encoded to UTF-8 bytes so that Jena can read it as a stream.
		rrmModel.read(new ByteArrayInputStream(tagString.getBytes("UTF-8")), null, null);

		String titleElement = XmlNamespaces.DcTerms.getURL()
				+ "title";
		Property property = rrmModel.getProperty(titleElement);
        NodeIterator listObjectsOfProperty = rrmModel.listObjectsOfProperty(property);
		
	    List<String> tagList = new ArrayList<String>();
        if (listObjectsOfProperty != null) {
            while (listObjectsOfProperty.hasNext()) {
                RDFNode nextNode = listObjectsOfProperty.next();
                // toString on a literal node also carries any language tag or datatype along with
                // the text.
                tagList.add(nextNode.toString());
            }
        }
        return tagList.toArray(new String[tagList.size()]);
	}
	
	/**
	 * Scans all project areas visible to the request for one whose URL equals the given one. When
	 * several match, the last one wins; when none match, including when the URL is empty, the
	 * result is an empty string.
	 */
	private static String getProjectName(IInternalHttpServiceExecutionContext context, String projectUrl) throws Exception  {
		String projectName = "";
		List<JFSProjectAreaResource> projects = ProjectAreaUtil.getProjectAreas(context);
		for (JFSProjectAreaResource projectAreaResource : projects) {
			if (projectAreaResource.getUrl().equals(projectUrl)) {
				projectName = projectAreaResource.getName();
			}
		}
		return projectName;
	}

	/**
	 * Runs a SPARQL SELECT for the resource's project context and for the title of its parent
	 * folder, and returns them as a two-element array of folder title and project URI. Only the
	 * first result row is read; a resource with no project, no parent or an untitled parent yields
	 * no row, and both values stay empty.
	 */
	private static String[] getFolderTitleAndProjectUrl(IInternalHttpServiceExecutionContext context) throws IOException  {
		String resourceURI = RequestUtils.getRequestURI(context
				.getRequest()).split("\\?")[0];

		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("PREFIX rdf: <"
				+ XmlNamespaces.Rdf.getURL() + ">\n");
		queryBuilder.append("PREFIX jfs: <"
				+ XmlNamespaces.Jfs.getURL() + ">\n");
		queryBuilder.append("PREFIX dcTerms: <"
				+ XmlNamespaces.DcTerms.getURL() + ">\n");
		queryBuilder.append("PREFIX rrmNav: <"
				+ XmlNamespaces.RRMNavigation.getURL() + ">\n");
		queryBuilder.append("SELECT ?folderTitle " + "?projectUri"
				+ " WHERE {\n");
		// The resource URI is percent-encoded in both triple patterns, matching the encoding used
		// by the other queries.
		queryBuilder.append("	" + "<" + encodeIriRef(resourceURI) + ">"
				+ " jfs:resourceContext ?projectUri .\n");
		queryBuilder.append("	" + "<" + encodeIriRef(resourceURI) + ">"
				+ " rrmNav:parent ?folderUri .\n");
		queryBuilder.append("	?folderUri dcTerms:title ?folderTitle .\n");
		queryBuilder.append("}");

		// This query goes through an OAuth-signed client built from the request's bookmark
		// credentials, not through the shared client wrapper service.
		HttpClientUtil httpClientUtil = getHttpClientWithOAuth(context);

		String queryString = queryBuilder.toString();
		HttpResponse queryResponse = httpClientUtil
				.query(Config.getInstance().getJFSQueryUrl(),
						queryString);
		String parentFolder = "";
		String projectUri = "";
		
		try {
			final InputStream contentStream = queryResponse.getEntity()
					.getContent();
			final QueryResultsParser qp = new QueryResultsParser(
					contentStream);
			QueryResults queryResults = qp.getQueryResults();
			if (queryResults.getResults().size() > 0) {

				Binding folderTitleBinding = queryResults.getResults()
						.get(0).getBindingByName("folderTitle");
				parentFolder = folderTitleBinding.getLiteral()
						.getContent();
					
				Binding projectUrlBinding = queryResults.getResults()
						.get(0).getBindingByName("projectUri");
				projectUri = projectUrlBinding.getUri();
				
			}
		} finally {
			// The response is released even when parsing fails.
			httpClientUtil.finalizeResponse(queryResponse);
		}

		return new String[] { parentFolder, projectUri };
	}


	/*
	 * html building methods, styles
	 */
	/**
	 * HTML document header
	 * 
	 * @param buffer
	 */
	private static void buildHtmlHeader(StringBuffer buffer) {
		// The style block defines every CSS class used by the later builders, so any class name
		// changed here must also change where it is emitted.
		buffer.append("<html>\n").append( //$NON-NLS-1$
				"	<head>").append("	<style type=\"text/css\">\n") //$NON-NLS-1$ //$NON-NLS-2$
				.append("	body {\n").append("		margin: 5px;\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append("		background: #FBFBEC;\n") //$NON-NLS-1$
				.append("		color: #444444;\n") //$NON-NLS-1$
				.append("		font-family: Arial,sans-serif;\n") //$NON-NLS-1$
				.append("		font-size: 75%;\n").append("	}\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append("	span.description {\n").append("	}\n") //$NON-NLS-1$ //$NON-NLS-2$
				.append("	div.groupSection {\n") //$NON-NLS-1$
				.append("		margin: 5px;\n").append("	}\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append("	div.groupSectionDivider {\n") //$NON-NLS-1$
				.append("		padding-top: 2px;\n") //$NON-NLS-1$
				.append("		border-bottom: 1px solid #EEEEEE;\n") //$NON-NLS-1$
				.append("	}\n") //$NON-NLS-1$
				.append("	div.labeledValueSectionDivider {\n") //$NON-NLS-1$
				.append("		padding: 2px 0px 2px 0px;\n").append("	}\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append("	img.firstLabelIcon {\n") //$NON-NLS-1$
				.append("		vertical-align: middle;\n") //$NON-NLS-1$
				.append("	}\n") //$NON-NLS-1$
				.append("	img.subsequentLabelIcon {\n") //$NON-NLS-1$
				.append("		padding-left: 10px;\n") //$NON-NLS-1$
				.append("		vertical-align: middle;\n") //$NON-NLS-1$
				.append("	}\n") //$NON-NLS-1$
				.append("	span.labelValue {\n") //$NON-NLS-1$
				.append("		vertical-align: middle;\n") //$NON-NLS-1$
				.append("		padding-left: 3px;\n") //$NON-NLS-1$
				.append("	}\n") //$NON-NLS-1$
				.append("	span.firstTagValue {\n") //$NON-NLS-1$
				.append("	}\n") //$NON-NLS-1$
				.append("	span.subsequentTagValue {\n") //$NON-NLS-1$
				.append("		padding-left: 3px;\n") //$NON-NLS-1$
				.append("	}\n") //$NON-NLS-1$
				.append("	span.summaryLink {\n").append("		color: #999999;\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append("	}\n") //$NON-NLS-1$
				.append("	</style>\n").append("	</head>") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append("\t<body>\n"); //$NON-NLS-1$
	}

	/**
	 * Description field for the header
	 * 
	 * @param buffer
	 * @param description
	 */
	private static void buildHtmlResourceDescription(StringBuffer buffer, String description) {
		// A null description produces no description section at all, and no empty block is left
		// behind.
		if (description == null) {
			return; 
		}
		buffer.append("		<div class=\"groupSection\">\n") //$NON-NLS-1$ 
				.append("			<span class=\"description\">\n") //$NON-NLS-1$
				.append(StringEscapeUtils.escapeHtml(description)).append(
						"			</span>\n") //$NON-NLS-1$
				.append("		</div>\n"); //$NON-NLS-1$
	}
	
	/**
	 * Project and Folder for compact rendering
	 * 
	 * @param buffer
	 * @param project
	 * @param folder
	 * @param imagesUrl
	 */
	private static void buildHtmlProjectAndFolder(StringBuffer buffer, String project, String folder, String imagesUrl) {
		// Project and folder names are HTML-escaped; empty names still produce their icons with
		// blank labels.
		buffer.append("		<div class=\"groupSection\">\n") //$NON-NLS-1$
		.append("			<div>\n").append( //$NON-NLS-1$
				"				<img class=\"firstLabelIcon\" src=\"") //$NON-NLS-1$
				.append(imagesUrl)
				.append("/project-folder.gif\"></img>\n") //$NON-NLS-1$
				.append(
						"				<span class=\"labelValue\">") //$NON-NLS-1$
				.append(StringEscapeUtils.escapeHtml(project)).append("</span>\n") //$NON-NLS-1$
				.append("				<img class=\"subsequentLabelIcon\" src=\"") //$NON-NLS-1$
				.append(imagesUrl)
				.append("/folder_o.gif\"></img>\n") //$NON-NLS-1$
				.append("				<span class=\"labelValue\">") //$NON-NLS-1$
				.append(StringEscapeUtils.escapeHtml(folder)).append("</span>\n") //$NON-NLS-1$
				.append("			</div>\n").append("		</div>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	/**
	 * Tags list to be shown under the summary  
	 * 
	 * @param buffer
	 * @param tags
	 * @param imagesUrl
	 */
	private static void buildTags(StringBuffer buffer, String[] tags, String imagesUrl) {
		// don't show it if there are 0 tags
		if (tags.length == 0) {
			return;
		}
		// The first tag gets the firstTagValue class and each later one gets subsequentTagValue,
		// whose left padding spaces the tags apart.
		buffer.append("		<div class=\"labeledValueSectionDivider\"></div>\n");
		buffer.append("		<img class=\"firstLabelIcon\" src=\"") //$NON-NLS-1$
		.append(imagesUrl)
		.append("/tag.gif\"></img>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
		buffer.append("		<span class=\"labelValue\">\n"); //$NON-NLS-1$ 
		buffer.append("			<span class=\"firstTagValue\">") //$NON-NLS-1$
				.append(StringEscapeUtils.escapeHtml(tags[0])).append("</span>\n"); //$NON-NLS-1$ 

		// TODO: if the length utilises the entire width of the page, wrap the Content
		
		for (int i = 1; i < tags.length ; i++) {
			buffer.append("			<span class=\"subsequentTagValue\">") //$NON-NLS-1$
					.append(StringEscapeUtils.escapeHtml(tags[i])).append("</span>\n"); //$NON-NLS-1$		
		}
		buffer.append("		</span>\n"); //$NON-NLS-1$ 
	}
	
	/**
	 * @param buffer
	 * @param commentCount
	 * @param linkCount
	 */
	private static void buildHtmlCommentLinkCount(StringBuffer buffer,
			int commentCount, int linkCount) {
		// The labels come from localized server messages, each followed by its count in
		// parentheses.
		buffer.append("		<div class=\"groupSection\">\n") //$NON-NLS-1$ 
				.append("			<span class=\"summaryLink\">") //$NON-NLS-1$
				.append(ServerMessages.Compact_Rendering_Html_Comments)
				.append(" (").append(commentCount).append(")</span>\n") //$NON-NLS-1$ //$NON-NLS-2$
				.append(
						"			<span class=\"summaryLink\">") //$NON-NLS-1$
				.append(ServerMessages.Compact_Rendering_Html_Links).append(
						" (").append(linkCount).append(")</span>\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append("		</div>\n"); //$NON-NLS-1$
	}

	/**
	 * Ending HTML document
	 * 
	 * @param buffer
	 */
	private static void buildHtmlFooter(StringBuffer buffer) {
		// Closes the body and html elements opened by buildHtmlHeader.
		buffer.append("</body>\n").append("	</html>\n"); //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Sends "DESCRIBE <uri>" to the configured query endpoint through an OAuth client and parses
	 * the reply into a new Jena model, read as RDF/XML. The status code is not checked, so the
	 * body is parsed whatever it contains.
	 */
	protected static Model describeResource(IInternalHttpServiceExecutionContext context, String requestURI) throws IOException {
		
		Model rrmModel = null;
		String describeQueryString = "DESCRIBE <" //$NON-NLS-1$
				+ encodeIriRef(requestURI) + ">"; //$NON-NLS-1$
		
		HttpClientUtil httpClientUtil = getHttpClientWithOAuth(context);
		HttpResponse queryResponse = null;
		
		try {
			queryResponse = httpClientUtil.query(
					Config.getInstance().getJFSQueryUrl(),
					describeQueryString);
			rrmModel = ModelFactory.createDefaultModel();
			rrmModel.read(queryResponse.getEntity().getContent(), null, null);
		} finally {
			// Finalizing in finally releases the connection even when reading or parsing the body
			// throws.
			httpClientUtil.finalizeResponse(queryResponse);
		}
		
		return rrmModel;
	}
	
	/**
	 * BookmarkUtil fills the one-element arrays as out parameters, and their first slots are then
	 * handed to the client.
	 */
	private static HttpClientUtil getHttpClientWithOAuth(IInternalHttpServiceExecutionContext context) throws IOException {
		OAuthConsumerProperties[] consumer = new OAuthConsumerProperties[1];
		OAuthAccessToken[] token = new OAuthAccessToken[1];
		BookmarkUtil.getConsumerAndToken(context, token, consumer);
		return new HttpClientUtil(consumer[0], token[0]);
	}
	
	/**
	 * Logs the response from TPS, if a query has failed
	 * 
	 * @param extenalLinksQuery
	 *            the query passed to TPS
	 * @param jfsQueryResponse
	 *            the response from TPS
	 * @throws IOException
	 */
	private static void logQueryFailure(String extenalLinksQuery,
			HttpResponse jfsQueryResponse) throws IOException {
		// Reading the body here consumes the entity stream, so this must run before the response
		// is finalized by the caller.
		if (logger.isWarnEnabled()) {
			int statusCode = jfsQueryResponse.getStatusLine().getStatusCode();
			StringBuilder warningBuilder = new StringBuilder();
			warningBuilder.append("Query Request to JFS failed" //$NON-NLS-1$
					+ " - Status Code: " + statusCode + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			// Include the response if possible
			if (jfsQueryResponse.getEntity() != null) {
				InputStream contentStream = jfsQueryResponse.getEntity()
						.getContent();
				// The response body is appended directly after the status line, followed by the
				// query text.
				String message = StreamUtil
						.inputStreamToString(contentStream);
				warningBuilder.append(message);
			}
			// Include the query string at the end.
			warningBuilder.append("Query:\n" + extenalLinksQuery); //$NON-NLS-1$

			logger.warn(warningBuilder.toString());
		}
	}

}
