package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.TransformerFactoryUtil;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.exception.InternalServerErrorException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.LinkInfo;
import com.ibm.rdm.fronting.server.services.calm.internal.MaterializedViewExecutor;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import com.ibm.rdm.fronting.server.util.Tracer;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LegacyPublishService {

    private static void badRequest(HttpRequest request, HttpResponse response, String reason) {
        respond(request, response, HttpStatus.SC_BAD_REQUEST, reason);
    }
    
    private static void forbidden(HttpRequest request, HttpResponse response, String reason) {
        respond(request, response, HttpStatus.SC_FORBIDDEN, reason);
    }

    private static void OK(HttpRequest request, HttpResponse response, String reason) {
        respond(request, response, HttpStatus.SC_OK, reason);
    }

    /**
     * Column keys used in the materialized-view query and its solutions: "R1" is the row resource
     * and these select its dc identifier and title, e.g. "R1.<" + DCTerms.identifier + ">".
     */
    private static final String MV_IDENTIFIER_FIELD = "R1." + '<' + DCTerms.identifier + '>';

    private static final String MV_TITLE_FIELD = "R1." + '<' + DCTerms.title + '>';

    /**
     * The order here is the select list passed to executeToRetrieveData; the solution lookups
     * below use the same strings, so both must change together.
     */
    private static final List<String> MV_SELECT_FIELDS = Arrays.asList("R1", MV_IDENTIFIER_FIELD, MV_TITLE_FIELD);

    private static void getResourceIncomingBaseLinks(PubResourceContext pubResourceContext, String resourceId) throws Exception {
        DescribeInfo info = pubResourceContext.getDescribeInfo(resourceId, true);
        
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("dc:isPartOf=");
        queryBuilder.append('<');
        queryBuilder.append(Config.getInstance().getRDMFrontSideURL());
        queryBuilder.append("/resources> and ");
        
        // A resource id that already starts with the front-side URL is treated as a view URI and
        // turned into its materialized-view form; any other id is a bare id appended under
        // "/resources/".
        if (resourceId.startsWith(Config.getInstance().getRDMFrontSideURL())) {
            String url = OSLC20ContentHandler.convertViewURIToMaterializedViewURI(resourceId).toString();
            queryBuilder.append("link=");
            queryBuilder.append('<');
            queryBuilder.append(url);
            queryBuilder.append('>');
        } else {
            queryBuilder.append("link=");
            queryBuilder.append('<');
            queryBuilder.append(Config.getInstance().getRDMFrontSideURL());
            queryBuilder.append("/resources/");
            queryBuilder.append(resourceId);
            queryBuilder.append('>');
        }
        
        String properties[] = { "dc:title", "dc:format", "jazz:resourceContext", "etag" };
        String namespaces[] = { "h=http://www.w3.org/TR/REC-html40#" };
        
        QueryParams qParams = pubResourceContext.getRequestScope().getQueryParams();
        RestParams rParams = pubResourceContext.getRequestScope().getRestParams();
        QueryResults queryResults = QueryServiceUtil.query(queryBuilder.toString(), properties, namespaces, rParams, qParams, null, true);
        List<Result> results = queryResults.getResults();
        for (Result r: results) {
            Binding b = r.getBindingByName("resourceContext");
            LinkInfo incomingLink = new LinkInfo();
            b = r.getBindingByName("resource");
            incomingLink.uri = b.getUri();
            b = r.getBindingByName("etag");
            // The etag literal is stored with its double quotes removed; a missing etag leaves the
            // revision null, while missing title or format become "".
            incomingLink.revision = b == null ? null : b.getLiteral().getContent().replaceAll("\"","");
            b = r.getBindingByName("title");
            incomingLink.title = b == null ? "" : b.getLiteral().getContent();
            b = r.getBindingByName("format");
            incomingLink.format = b == null ? "" : b.getLiteral().getContent();
            // The id is everything after the last '/', e.g. ".../resources/ABC" gives "ABC"; a URI
            // with no '/' is used whole.
            String idr = incomingLink.uri.replaceAll(".*/", "");
            incomingLink.info = pubResourceContext.getDescribeInfo(idr, true);
            // Use the id of the describeInfo if it was successful, otherwise use the id of the link
            incomingLink.id = incomingLink.info == null? idr : incomingLink.info.identifier;
            info.incoming.add(incomingLink);
        }
    }

    /**
     * Passed as the project to bulkDescribe so the describe is not bound to a project.
     */
    static final String NULL_PROJECT = null;

    private static void getResourceOutgoingBaseLinks(PubResourceContext pubResourceContext, Document srcDom, DescribeInfo describeInfo) throws Exception {
        // elements of these types are considered links
        NodeList embedLinks = PublishServiceUtil.xPathQuery(srcDom, "//rte:diagram|//rte:story|//rte:richtext|//h:a|//h:img|//base:link|//rrmCollection:artifact|//story:frame|//part:Reuse");
        // collect the unique "link" uris, and the dom elements that reference them
        // (so we can later look up the actual title/rel info from the dom)
        Map<String,Set<Element>> baseLinkUris  = new HashMap<String,Set<Element>>();
        Map<String,Set<Element>> links  = new HashMap<String,Set<Element>>();
        Map<String,Set<Element>> externalLinkUris  = new HashMap<String,Set<Element>>();
        for (int i=0;i<embedLinks.getLength();i++) {
            Element elt = (Element)embedLinks.item(i);
            NamedNodeMap attributes = elt.getAttributes();
            String urlValue = "";
            // Only the first attribute found is used, in the order srcId, href, src, rdf:resource,
            // master, ref; an element with none keeps "" and is dropped below.
            if (attributes.getNamedItem("srcId") != null)
                urlValue = attributes.getNamedItem("srcId").getNodeValue();
            else if (attributes.getNamedItem("href") != null)
                urlValue = attributes.getNamedItem("href").getNodeValue();
            else if (attributes.getNamedItem("src") != null)
                urlValue = attributes.getNamedItem("src").getNodeValue();
            else if (attributes.getNamedItem("rdf:resource") != null) {
                urlValue = attributes.getNamedItem("rdf:resource").getNodeValue();
            } else if (attributes.getNamedItem("master") != null) { // story:frame type
                urlValue = attributes.getNamedItem("master").getNodeValue();
                // A fragment-only value ("#x") points into this document and is skipped; otherwise
                // the fragment is cut so "abc#x" is grouped under "abc".
                int idx = urlValue.indexOf("#");
                if (idx==0) {
                    continue; // link to same document
                } else if (idx>0) {
                    urlValue = urlValue.substring(0, idx);
                }
            } else if (attributes.getNamedItem("ref") != null) { // part:Reuse type
                urlValue = attributes.getNamedItem("ref").getNodeValue();
                int idx = urlValue.indexOf("#");
                if (idx==0) {
                    continue; // link to same document
                } else if (idx>0) {
                    urlValue = urlValue.substring(0, idx);
                }
            }

            boolean linkedArtifactExists = true;

            // if the nodename contains 'rrmCollection:artifact', check the existence of the resource under the URI.
            // if the resource does not exist, the resource is skipped.
            if("rrmCollection:artifact".equals(elt.getNodeName())) {
                linkedArtifactExists = PublishServiceUtil.doesResourceExist(pubResourceContext, urlValue);
            }

            // Values containing ":/" or not starting with "rrc" are treated as external; the rest
            // are split by whether a describe info is already cached, so bulkDescribe only sees
            // ids still unknown.
            if (linkedArtifactExists && urlValue.compareTo("")!=0) {
                if (urlValue.indexOf(":/")>-1 || !urlValue.startsWith("rrc")) {
                    // this is a link to an external resource
                    Set<Element> eltSet = externalLinkUris.get(urlValue);
                    if (eltSet == null)
                        eltSet = new HashSet<Element>();
                    eltSet.add(elt);
                    // Several elements may reference the same URI; each keeps its own element so
                    // every reference becomes its own outgoing link.
                    externalLinkUris.put(urlValue, eltSet);
                    continue;
                }
                // split the list into those already described
                // and those that still need to be described
                if (pubResourceContext.getDescribeInfo(urlValue) != null) {
                    Set<Element> eltSet = links.get(urlValue);
                    if (eltSet == null)
                        eltSet = new HashSet<Element>();
                    eltSet.add(elt);
                    links.put(urlValue, eltSet);
                } else {
                    Set<Element> eltSet = baseLinkUris.get(urlValue);
                    if (eltSet == null)
                        eltSet = new HashSet<Element>();
                    eltSet.add(elt);
                    baseLinkUris.put(urlValue, eltSet);
                }
            }
        }

        // use the describe service to get info about the "baseLinkUris",
        // and move those that could be described over to the links
        Map<String, DescribeInfo> map = pubResourceContext.bulkDescribe(baseLinkUris.keySet(), NULL_PROJECT);

        // Every id returned by bulkDescribe moves from baseLinkUris to links, so whatever remains
        // in baseLinkUris afterwards could not be described.
        for (String id : map.keySet()) {
        	Set<Element> linkElements = baseLinkUris.get(id);
    		links.put(id, linkElements);
    		baseLinkUris.remove(id);
        }

        // now that we have all the description info for the links, process 
        // the lists of links/baseLinks looking for elements in the dom that
        // reference them and use that to collect title and rel info for the
        // links.
        for (Entry<String,Set<Element>> link : links.entrySet()) {
            // A cached id can still lack describe info here; its elements then add no outgoing
            // link.
            DescribeInfo info = pubResourceContext.getDescribeInfo(link.getKey());
            if (info != null) {
                for (Element le : link.getValue()) {
                    LinkInfo outgoingLink = new LinkInfo();
                    outgoingLink.info = info;
                    Node relNode = le.getAttributes().getNamedItem("rel");
                    if (relNode != null)
                        outgoingLink.rel = relNode.getTextContent();

                    // base:link carries its title in the title attribute; other elements use their
                    // text content. An empty title leaves the link title unset so the described
                    // title can apply.
                    String title = le.getNodeName().equals("base:link") ? le.getAttribute("title") : le.getTextContent();

                    // story:frame and part:Reuse contain no title text
                    if (le.getNodeName().equals("story:frame") || le.getNodeName().equals("part:Reuse"))
                        title = "";

                    if (!"".equals(title))
                        outgoingLink.title = title;
                    describeInfo.outgoing.add(outgoingLink);
                }
            }
        }
        for (Entry<String,Set<Element>> entry : baseLinkUris.entrySet()) {
            Set<Element> linkElements = entry.getValue();
            if (linkElements != null) {
                for (Element le : linkElements)
                {
                    LinkInfo outgoingLink = new LinkInfo();
                    Node relNode = le.getAttributes().getNamedItem("rel");
                    if (relNode != null)
                        outgoingLink.rel = relNode.getTextContent();
                    // Undescribed links get a relation built from the front-side URL and the id,
                    // and that relation doubles as the title when the element gives none.
                    outgoingLink.relation = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/resources/").append(entry.getKey()).toString();
                    String title = le.getNodeName().equals("base:link") ? le.getAttribute("title") : le.getTextContent();
                    if (!"".equals(title))
                        outgoingLink.title = title;
                    else
                        outgoingLink.title = outgoingLink.relation;
                    describeInfo.outgoing.add(outgoingLink);
                }
            }
        }
        for (Entry<String,Set<Element>> entry : externalLinkUris.entrySet()) {
            Set<Element> linkElements = entry.getValue();
            if (linkElements != null) {
                for (Element le : linkElements)
                {
                    LinkInfo outgoingLink = new LinkInfo();
                    Node relNode = le.getAttributes().getNamedItem("rel");
                    if (relNode != null)
                        outgoingLink.rel = relNode.getTextContent();

                	String title = le.getNodeName().equals("base:link") ? le.getAttribute("title") : le.getTextContent();
                    if (!"".equals(title))
                	    outgoingLink.title = title;

                    outgoingLink.relation = entry.getKey();
                    // The id after the last '/' of the external URI is tried as a describe key; if
                    // nothing is described the raw segment becomes the link id.
                    String idr = outgoingLink.relation.replaceAll(".*/", "");
                    outgoingLink.info = pubResourceContext.getDescribeInfo(idr, true);
                    // Use the id of the describeInfo if it was successful, otherwise use the id of the link
                    outgoingLink.id = outgoingLink.info == null? idr : outgoingLink.info.identifier;
                    describeInfo.outgoing.add(outgoingLink);
                }
            }
        }
        
        // For a view, the rest params are reset to the request's component, project and URI and
        // marked preauthorized before running the view, so its rows are added as extra outgoing
        // links after the DOM links.
        if (isViewUri(describeInfo.uri)) {
        	// if the URI is a view, also add the resources the view lists as outgoing links
        	RestParams params = pubResourceContext.getRequestScope().getRestParams();
            pubResourceContext.convertToLC(params, describeInfo.uri);
            params.setComponent(pubResourceContext.getRequestScope().getComponentURI());
            params.setProjectContext(pubResourceContext.getRequestScope().getProjectURL());
            params.setPreauthorizedUser();
            params.setURI(describeInfo.uri);                    
            MaterializedViewExecutor exec = new MaterializedViewExecutor(describeInfo.uri, params);
            ViewQueryResults structureResults = exec.executeToRetrieveStructure();
            ViewQueryResults dataResults = exec.executeToRetrieveData(MV_SELECT_FIELDS, structureResults, null);
            Iterator<ViewQuerySolution> it = dataResults.iterator();
            while(it.hasNext()) {
            	LinkInfo outgoingLink = new LinkInfo();
            	ViewQuerySolution result = it.next();
            	// Every row is expected to bind "R1"; identifier and title are optional and stay
            	// unset when absent.
            	String url = ((Binding)result.get("R1")).getUri();
            	outgoingLink.relation = url;
            	Binding identifier = (Binding)result.get(MV_IDENTIFIER_FIELD);
            	if(identifier != null) {
            		outgoingLink.id = identifier.getLiteral().getContent();
            	}
            	Binding title = (Binding)result.get(MV_TITLE_FIELD);
            	if(title != null) {
            		outgoingLink.title = title.getLiteral().getContent();
            	}
            	describeInfo.outgoing.add(outgoingLink);
            }
        }
    }

    /**
     * Builds a new document whose root is named from the pub type's plural, e.g. plural
     * "artifacts" gives "aggregatedArtifactsContent", and appends each child resource found by the
     * XPath query.
     */
    private static Document getAggregatedContent(PubResourceContext pubResourceContext, Document srcDom, PubType pubType, String xPathQuery, boolean prependUnderscore) throws Exception {
        // Aggregate the contents
        Document dom = PublishServiceUtil.loadDOMInputStream(null);
        String elementName = new StringBuilder("aggregated").append(pubType.plural.substring(0,1).toUpperCase()).append(pubType.plural.substring(1)).append("Content").toString();
        Element element = dom.createElement(elementName);
        dom.appendChild(element);
        NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, xPathQuery);
        if (nodeList != null) {
            String[] uriValueList;
            // Harvest the collected items
            uriValueList = new String[nodeList.getLength()];
            int nodeListLength = nodeList.getLength();
            for (int i = 0; i < nodeListLength; i++) {
                Node node = nodeList.item(i);
                // The XPath must select nodes with a node value, such as attributes; each value is
                // cut to its last path segment to get the resource id.
                uriValueList[i] = node.getNodeValue().replaceAll(".*/", "");
            }
            if (uriValueList.length > 0) {
                // All ids are passed to startHarvesting before any child is fetched, so the
                // fetches below run against the full list in one pass.
                pubResourceContext.startHarvesting(uriValueList);
                int childCount = nodeList.getLength();
                for (int i = 0; i < childCount; i++) {
                    Document childResourceDom = null;
                    Node node = nodeList.item(i);
                    String resourceId = node.getNodeValue().replaceAll(".*/", "");
                    // get the xml resource document
                    childResourceDom = getResource(pubResourceContext, resourceId, false, srcDom, prependUnderscore, false, false);
                    PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(dom, elementName), childResourceDom);
                }
                return dom;
            }
        }
        return dom;
    }

    /**
     * Same aggregation as above, but the children come from describe infos, and the order of the
     * collection is the order in the output.
     */
    private static Document getAggregatedContent(PubResourceContext pubResourceContext, Document srcDom, PubType pubType, Collection<DescribeInfo> children, boolean prependUnderscore) throws Exception {
        // Aggregate the contents
        Document dom = PublishServiceUtil.loadDOMInputStream(null);
        String elementName = new StringBuilder("aggregated").append(pubType.plural.substring(0,1).toUpperCase()).append(pubType.plural.substring(1)).append("Content").toString();
        Element element = dom.createElement(elementName);
        dom.appendChild(element);
        // Harvest the collected items
        String[] uriValueList = new String[children.size()];
        int i = 0;
        for (DescribeInfo childInfo : children)
        	uriValueList[i++] = childInfo.id;

        if (uriValueList.length > 0) {
            pubResourceContext.startHarvesting(uriValueList);
            for (DescribeInfo childInfo : children) {
            	// get the xml resource document
            	Document childResourceDom = getResource(pubResourceContext, childInfo.id, false, srcDom, prependUnderscore, false, false);
            	PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(dom, elementName), childResourceDom);
            }
        }
        return dom;
    }

    /**
     * Parses the current response entity and returns the matching nodes serialized back to back
     * without XML declarations; no match gives "".
     */
    private static String getXPathQuery(PubResourceContext pubResourceContext, String xPathQuery) throws Exception {
        String result = "";
        // build the source dom
        Document srcDom = PublishServiceUtil.loadDOMInputStream(pubResourceContext.getExecutionContext().getResponse().getEntity().getContent());
        // serialize the matching nodes
        Transformer transformer = TransformerFactoryUtil.checkoutTransformer();
        try {
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter stringWriter = new StringWriter();
            StreamResult streamResult = new StreamResult(stringWriter);
            NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, xPathQuery);
            for (int i=0;i<nodeList.getLength();i++) {
                DOMSource domSource = new DOMSource(nodeList.item(i));
                transformer.transform(domSource, streamResult);
            }
            result = stringWriter.toString();
        } finally {
            TransformerFactoryUtil.checkinTransformer(transformer);
        }
        return result;
    }

    /**
     * Keeps a second, insertion-ordered map of the sections created through getAttributes, since
     * the base manifest entries map does not keep that order.
     */
    private static class OrderedManifest extends Manifest {
        
        public OrderedManifest(FileInputStream fileInputStream) throws IOException {
            super(fileInputStream);
        }

        private Map<String,Attributes> orderedAttributes;

        public Map<String,Attributes> getOrderedAttributes() {
            if (orderedAttributes == null)
                orderedAttributes = new LinkedHashMap<String,Attributes>();
            return orderedAttributes;
        }

        /**
         * Missing sections are created and recorded in both maps; sections already read from the
         * file are returned as found and are not added to the ordered map.
         */
        public Attributes getAttributes(String name) {
            Attributes attr = (Attributes) getEntries().get(name);
            if (attr == null) {
                attr = new Attributes();
                getEntries().put(name, attr);
                getOrderedAttributes().put(name, attr);
            }
            return attr;
        }
    }

    /**
     * Reads dir + "/META-INF/MANIFEST.MF"; a null dir becomes the text "null", and the stream
     * passed to the manifest is not closed here.
     */
    private static OrderedManifest getManifest(String dir) throws FileNotFoundException, IOException {
        String manifestPath = new StringBuilder(String.valueOf(dir)).append("/META-INF/MANIFEST.MF").toString();
        OrderedManifest manifest = new OrderedManifest(new FileInputStream(manifestPath));
        return manifest;
    }

    /**
     * Collects HTML lines, each followed by <br/>; after closeResponse further messages are
     * ignored.
     */
    public class ResponseBuilder {
        StringBuffer response = new StringBuffer("<html><body>");
        private boolean closed;
    
        public void addToResponse(String message) {
            if (!closed) {
                response.append(message);
                response.append("<br/>");
            }
        }
    
        /**
         * Each call appends another closing tag, so this is meant to be called once.
         */
        public String closeResponse() {
            response.append("</body></html>");
            closed = true;
            return response.toString();
        }
    }

    public void doInitialize( InternalHttpExecutionContext context, Tracer _tracer) throws Exception {
    	final String _source = Tracer.getSource( this, "doInitialize");
    	_tracer.call(_source, new Object[] {context});

    	HttpResponse response = context.getResponse();
        
        ResponseBuilder builder = new ResponseBuilder();
        // Only Jazz admins or Jazz project admins may initialize; the check is given an audit
        // message for report template library generation.
        if (RepositoryRoleCheck.INSTANCE.isJazzAdminOrJazzProjectAdmin("reporting", RRSNLS.getNLS(ServerMessages.class).AuditAdminGenerateReportTemplateLibrary)) {
            try {
                initPublishing(_tracer);
                builder.addToResponse(NLS.bind(RRSNLS.getNLS(PublishMessages.class).InitializationCompletedSuccessfully, ""));
                // Success answers 201 Created; an InternalServerErrorException answers with its
                // own error code and message. The finally block writes the page in both cases,
                // while other exceptions propagate after it is written.
                response.setStatusCode(HttpStatus.SC_CREATED);
            } catch (InternalServerErrorException e) {
                final String message = e.getMessage();
                _tracer.warn(message);
                builder.addToResponse(message);
            	response.setStatusCode( e.getErrorCode() );
            } finally {
                PublishServiceUtil.writeResponse(response, builder.closeResponse());
            }
            _tracer.endCall(_source);
            return;
        }
        
                                // Non-admins get an explanatory page with status 401.
                                _tracer.warn("User is not authorized to initialize the publish services");
                builder.addToResponse(NLS.bind(RRSNLS.getNLS(PublishMessages.class).UserIsNotAdmin, ""));
                PublishServiceUtil.writeResponse(response, builder.closeResponse());
        		response.setStatusCode( HttpStatus.SC_UNAUTHORIZED );
		_tracer.endCall(_source);
    }

    private static String trimIfNotNull(String value) {
        return value != null ? value.trim() : value;
    }

}
