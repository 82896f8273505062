package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.counter.CounterService;
import com.ibm.rdm.fronting.server.counter.ICounter;
import com.ibm.rdm.fronting.server.counter.TimeCounter;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LegacyPublishService  {

    public static Document getResource(PubResourceContext pubResourceContext, String resourceId, boolean generateContent,
                                       Document srcDom, boolean prependUnderscore, boolean primaryArtifact, boolean forceLoad) throws Exception {
        Document artifactDOM = null;
        Document resourceDOM = null;
        Document allLinkTypesDOM = null;

        String artifactRevision = "";
        PubResourceContext.DescribeInfo describeInfo;
        String rdfFormat;
        String uri;
        String artifactType;

        PublishService.logger.debug("Retrieve " + resourceId);
        describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);
        // An unknown resource yields null rather than an empty resource element, so callers must
        // handle a null result.
        if (describeInfo == null) {
            return resourceDOM;
        }
        rdfFormat = describeInfo.format;
        uri = describeInfo.uri;
        artifactType = getArtifactType(uri, rdfFormat, describeInfo.objectTypeRoles, pubResourceContext);

        // do not retrieve an invalid subtype
        PublishService.logger.debug("Primary artifact : " + (primaryArtifact ? "yes" : "no"));
        // When forceLoad is set, the type check is skipped. Otherwise only the primary artifact is
        // checked, so nested resources of any type are still loaded.
        if (!forceLoad && (primaryArtifact && !isArtifactTypeValid(pubResourceContext, artifactType))) {
            return resourceDOM;
        }

        // The type name is built so it can be looked up as a PubType constant. For example, with
        // prependUnderscore and type "uisketch" the name is "_UISKETCH". "_TEXT" has no constant
        // of its own and maps to _USECASE.
        String pubTypeName = (prependUnderscore ? "_" : "") + artifactType.toUpperCase();
        PubType pubType = null;
        // An unknown name makes valueOf throw IllegalArgumentException. The exception is swallowed
        // so pubType stays null. A null pubType skips the rendering and the child aggregation
        // below.
        try {
            if (pubTypeName.equals("_TEXT")) {
                pubType = PubType._USECASE;
            }
            else {
                pubType = PubType.valueOf(pubTypeName);
            }
        }
        catch (IllegalArgumentException e) {
            // failure will be handled with null as the pubType below
        }


        /**
         * Retrieve resource metadata
         *
         */

        artifactDOM = pubResourceContext.load(resourceId);
        if (artifactDOM != null) {

            // The revision is filled only when the artifact loaded. Otherwise the "revision"
            // attribute stays an empty string.
            artifactRevision = describeInfo.eTag;

            /**
             * retrieve and incorporate process base links for Process documents
             */
            if (artifactType.equals("definitions")) {
                addProcessLinks(artifactDOM);
            }

            /**
             * adds outgoing links to the document unless links are turned off.
             */
            if (pubResourceContext.isETLLinkOnlyMode() || !pubResourceContext.isNoLinksMode()) {
                TimeCounter timer =
                        (TimeCounter) CounterService.getInstance().createCounter("ReportingServices", TimeCounter.class, "Get resource", "Outgoing Links", ICounter.Unit.Time);
                TimeCounter.Run getOutLinks = timer.start();
                // A failure while collecting outgoing links is logged and ignored, so the resource
                // is still published without them. The timer is stopped either way.
                try {
                    getResourceOutgoingBaseLinks(pubResourceContext, artifactDOM, describeInfo);
                }
                catch (Exception e) {
                    PublishService.logger.warn(e);
                }
                finally {
                    getOutLinks.stop();
                }
            }

            /**
             *  For nested wrapper rich texts and diagrams
             */
            if (pubResourceContext.isNonEtlMode()) {
                enrichArtifact(pubResourceContext, artifactDOM);
            }
            /**
             * add uisketch contents
             */
            if (generateContent && artifactType.equals("uisketch"))
                artifactDOM = buildUIResource(pubResourceContext, resourceId);
        }


        /**
         * add incoming links for the primary artifact unless links are turned off
         */
        if (primaryArtifact && (pubResourceContext.isETLLinkOnlyMode() || !pubResourceContext.isNoLinksMode())) {
            TimeCounter timer =
                    (TimeCounter) CounterService.getInstance().createCounter("ReportingServices", TimeCounter.class, "Get resource", "Incoming Links", ICounter.Unit.Time);
            TimeCounter.Run getInLinks = timer.start();
            try {
                /**
                 * include nested base links in etl mode when pwned links are not considered.
                 */
                if (pubResourceContext.isEtlMode() && !pubResourceContext.shouldConsiderPwnedLinks()) {
                    getResourceIncomingBaseLinks(pubResourceContext, resourceId);
                }
            }
            finally {
                getInLinks.stop();
            }

            timer =
                    (TimeCounter) CounterService.getInstance().createCounter("ReportingServices", TimeCounter.class, "Get resource", "Service Links", ICounter.Unit.Time);
            TimeCounter.Run getServiceLinks = timer.start();
            try {
                /**
                 * get links from the link service
                 */
                getLinkServiceLinks(pubResourceContext, resourceId);
            }
            finally {
                getServiceLinks.stop();
            }
        }

        resourceDOM = PublishServiceUtil.loadDOMInputStream(null);


        Element resourceElement = resourceDOM.createElement("resource");
        resourceElement.setAttribute("id", resourceId);
        resourceElement.setAttribute("type", artifactType);
        resourceElement.setAttribute("revision", artifactRevision);

        if (pubResourceContext.isNonEtlMode() && (pubType == PubType.USECASECONTEXT || pubType == PubType.SCREENFLOW || pubType == PubType.UISKETCH || pubType == PubType.STORYBOARD || pubType == PubType.DEFINITIONS)) {

            String renderImg = pubResourceContext.generateImageRendering(describeInfo);
            resourceElement.setAttribute("rendering", renderImg);
        }

        resourceDOM.appendChild(resourceElement);
        // artifactDOM may still be null here when loading failed. The resource element then
        // carries only id, type and revision.
        PublishServiceUtil.appendNode(resourceElement, artifactDOM);


        /**
         * childPubType null if it is the end level.
         */
        if (pubResourceContext.isNonEtlMode() && ((generateContent && pubType != null) || pubType == PubType._USECASE )&& pubType.childPubType != null) {
            // A use case aggregates only its outgoing links whose format is the actor format and
            // whose target has describe info. It returns early, so the _USECASE and use case
            // diagram branches never run for it.
            if (pubType == PubType.USECASE) {
                List<PubResourceContext.DescribeInfo> actorInfos = new ArrayList<PubResourceContext.DescribeInfo>();
                for (PubResourceContext.LinkInfo linkInfo : describeInfo.outgoing) {
                    if (PubType.ACTOR.format.equals(linkInfo.getFormat()) && linkInfo.info != null) {
                        actorInfos.add(linkInfo.info);
                    }
                }

                if (!actorInfos.isEmpty()) {
                    PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"),
                            getAggregatedContent(pubResourceContext, allLinkTypesDOM, pubType.childPubType, actorInfos, false));
                }
                return resourceDOM;
            }

            if (pubType == PubType._USECASE) {
                PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"),
                        getAggregatedContent(pubResourceContext, srcDom, pubType.childPubType, "//usecaseLinks[@href='" + resourceId + "']" + "/actorLink/@href", false));
            } else if (pubType ==  PubType.USECASECONTEXT) {
                /**
                 * For use case diagrams: collect the use case links and their actors
                 */
                Document useCaseContentDocument = PublishServiceUtil.getContentFromDocSrc(artifactDOM, "");
                NodeList useCaseNodeList = PublishServiceUtil.xPathQuery(useCaseContentDocument, "*//usecaseref");
                int useCaseNodeListLength = useCaseNodeList.getLength();
                for (int i = 0; i < useCaseNodeListLength; i++) {
                    Node useCase = useCaseNodeList.item(i);
                    if (useCase.getNodeType() != Node.TEXT_NODE) {
                        NodeList useCaseNodeLinksList = PublishServiceUtil.xPathQuery(useCase, "link");
                        Element usecaseLinksElement = null;
                        Element usecaseAssociatedActor = null;

                        // A use case with links gets one "usecaseLinks" element per link, appended
                        // under the artifact root. Actors found later go only into the last of
                        // these elements. A use case without links gets a detached
                        // "associatedActors" element that is never attached to the document.
                        if (useCaseNodeLinksList.getLength() > 0) {
                            for (int links = 0; links < useCaseNodeLinksList.getLength(); links++) {
                                String useCaseHREF = "";
                                if (useCaseNodeLinksList.item(links).getAttributes().getNamedItem("href") != null)
                                    useCaseHREF = useCaseNodeLinksList.item(links).getAttributes().getNamedItem("href").getNodeValue();

                                usecaseLinksElement = artifactDOM.createElement("usecaseLinks");
                                usecaseLinksElement.setAttribute("href", PublishServiceUtil.removeDefaultPort(useCaseHREF));
                                artifactDOM.getFirstChild().appendChild(usecaseLinksElement);
                            }
                        }
                        else {
                            usecaseAssociatedActor = artifactDOM.createElement("associatedActors");

                        }


                        // This reads the "base:id" attribute directly. A usecaseref without it
                        // fails with a NullPointerException.
                        String useCaseRef = useCase.getAttributes().getNamedItem("base:id").getNodeValue();
                        NodeList ends = PublishServiceUtil.xPathQuery(useCaseContentDocument, "*//association[end='" + useCaseRef + "']/child::node()");
                        Node actorEnd = null;

                        if (ends != null && ends.getLength() > 0) {
                            int endsLength = ends.getLength();
                            for (int j = 0; j < endsLength; j++) {
                                Node currentEnd = ends.item(j);

                                // An association has two ends. The end whose text differs from
                                // this use case's id is taken as the actor end.
                                if (currentEnd.getNodeType() != Node.TEXT_NODE && currentEnd.getTextContent().compareTo(useCaseRef) != 0) {
                                    actorEnd = currentEnd;

                                    NodeList actorHrefList = PublishServiceUtil.xPathQuery(useCaseContentDocument, "*//actorref[@id='" + actorEnd.getTextContent() + "']");
                                    Node actorHref = actorHrefList.item(0);
                                    Node actorName = actorHref != null ? actorHref.getAttributes().getNamedItem("base:name") : null;
                                    String actorNameValue = "";

                                    if (actorName != null) {
                                        actorNameValue = actorName.getTextContent();
                                    }

                                    if (actorHref != null) {
                                        Element actorLinkElement = artifactDOM.createElement("actorLink");
                                        actorLinkElement.setAttribute("title", actorNameValue);
                                        // The href is taken from the actorref element's node
                                        // value, which is null for an element in DOM.
                                        actorLinkElement.setAttribute("href", PublishServiceUtil.removeDefaultPort(actorHref.getNodeValue()));

                                        if (usecaseLinksElement != null)
                                            usecaseLinksElement.appendChild(actorLinkElement);

                                        if (usecaseAssociatedActor != null)
                                            usecaseAssociatedActor.appendChild(actorLinkElement);
                                    }
                                }
                            }
                        }
                    }
                }

                // Two levels are aggregated from the use case diagram content: first the child
                // type (use cases), then the child's child type. Both are matched by element local
                // name, so namespace prefixes do not matter.
                PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"),
                        getAggregatedContent(pubResourceContext, useCaseContentDocument, pubType.childPubType, "/*[local-name()='usecasecontext']//*[local-name()='" + pubType.childPubType.singular.toLowerCase() + "']" + "/@href", true));
                PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"),
                        getAggregatedContent(pubResourceContext, useCaseContentDocument, pubType.childPubType.childPubType, "/*[local-name()='usecasecontext']//*[local-name()='" + pubType.childPubType.childPubType.singular.toLowerCase() + "']" + "/@href", true));

                return resourceDOM;
            }
        }


        return resourceDOM;
    }

    /**
     * Loop through all the possible valid rich text areas, and if found enrich them.
     */
    private static void enrichArtifact(PubResourceContext pubResourceContext, Document srcDom) throws Exception {

        NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, "//*[namespace-uri()='http://galbenia.net/xmlns/alm/rm/RichText/v0.1']"); //$NON-NLS-1$
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);

            // Diagrams and stories get a rendering. Rich text is inlined. Other nodes in the
            // RichText namespace are left as they are.
            if (node.getNodeName().equals("rte:diagram") || node.getNodeName().equals("rte:story")) { //$NON-NLS-1$ //$NON-NLS-2$
                enrichArtifactDiagram(pubResourceContext, node);
            }
            else if (node.getNodeName().equals("rte:richtext")) { //$NON-NLS-1$
                enrichArtifactRichText(pubResourceContext, node);
            }
        }
    }

    /**
     * Inserts the following attributes into the "diagram" element:<br/>
     * 	title
     * 	src
     *  rendering
     */
    public static void enrichArtifactDiagram(PubResourceContext context, Node node) throws Exception {
        Element element = (Element) node;
        String id = PublishServiceUtil.getNodeAttributeValue(node, "src"); //$NON-NLS-1$
        String resourceUri = Config.getInstance().getRDMFrontSideURL() + "/resources/" + id; //$NON-NLS-1$

        PubResourceContext.DescribeInfo info = context.getDescribeInfo(id, true);
        // A known resource gets a rendering, and its src and title are kept as they are. An
        // unknown resource gets the absolute front-side URL as both src and title instead.
        if (info != null) {
            // only add the rendering if the resource is known
            String renderImg = context.generateImageRendering(info);
            ((Element) node).setAttribute("rendering", renderImg); //$NON-NLS-1$
        }
        else {
            element.setAttribute("src", resourceUri); //$NON-NLS-1$
            element.setAttribute("title", resourceUri); //$NON-NLS-1$
        }

    }

    /**
     *
     * Inserts the following attributes into the "richtext" element:<br/>
     * 	src
     *  title
     */
    private static void enrichArtifactRichText(PubResourceContext pubResourceContext, Node destNode) throws Exception {
        Document document = null;
        NodeList srcNodeList;

        Element element = (Element) destNode;
        String resourceId = element.getAttribute("src");//$NON-NLS-1$
        String resourceUri = Config.getInstance().getRDMFrontSideURL() + "/resources/" + resourceId; //$NON-NLS-1$

        PublishService.logger.debug("Enrich artifact " + resourceId);

        PubResourceContext.DescribeInfo info = pubResourceContext.getDescribeInfo(resourceId, true);
        // The src is rewritten to the absolute URL, and the original id is kept in "srcId" so the
        // reference is still available.
        element.setAttribute("src", resourceUri); //$NON-NLS-1$
        element.setAttribute("srcId", resourceId); //$NON-NLS-1$

        if (info != null) {
            document = pubResourceContext.getResourceDocument(resourceUri);
            element.setAttribute("title", info.title); //$NON-NLS-1$
            if (document != null && document.getFirstChild() != null) {
                // The nested document is enriched before its body is copied, so rich text nested
                // inside rich text is expanded recursively. A cycle of references would recurse
                // without end.
                enrichArtifact(pubResourceContext, document);
                // Children of the details, richTextBody or body element of the nested document are
                // appended under the richtext node.
                srcNodeList = PublishServiceUtil.xPathQuery(document, "(/*/*[local-name()='details']/*) | /*/*[local-name()='richTextBody']/* | /*/*[local-name()='body']/*"); //$NON-NLS-1$
                for (int i = 0; i < srcNodeList.getLength(); i++) {
                    Node srcNode = srcNodeList.item(i);
                    PublishServiceUtil.appendNode(destNode, srcNode);
                }
            }
        }
        else {
            element.setAttribute("title", resourceUri); //$NON-NLS-1$
        }
    }

    /**
     * Maps a describe format to an artifact type name. Any unmatched format falls back to "text",
     * so the result is never empty. The format must not be null.
     */
    private static final String getArtifactType(String uri, String format, List<String> objectTypeRoles, PubResourceContext pubResourceContext) {
        String artifactType = "";
        if (format.equals("UseCaseDiagram")) {
            artifactType = "usecasecontext";
        }
        else if (format.equalsIgnoreCase(PubType.UIPART.format)) {
            artifactType = "uipart";
        }
        else if (format.equalsIgnoreCase(PubType.UISKETCH.format)) {
            artifactType = "uisketch";
        }
        else if (format.equalsIgnoreCase(PubType.SCREENFLOW.format)) {
            artifactType = "screenflow";
        }
        else if (format.equalsIgnoreCase(PubType.STORYBOARD.format)) {
            artifactType = "storyboard";
        }

        else if (format.equalsIgnoreCase(PubType.TEXT.format)) {
            // A glossary term counts as "term" only when the request's service name matches the
            // TERM plural, compared in upper case. Otherwise it stays "text".
            if (objectTypeRoles.contains(RRMType.TypesNS + "ObjectTypeRoles#GlossaryTerm")) {
                String serviceName = getRequestServiceName(pubResourceContext.getExecutionContext().getRequest()).toUpperCase();
                if (PubType.TERM.plural.toUpperCase().equals(serviceName)) {
                    artifactType = "term";
                }
                else {
                    artifactType = "text"; //$NON-NLS-1$
                }
            }
            else {
                artifactType = "text"; //$NON-NLS-1$
            }
        }
        else if (format.equalsIgnoreCase(PubType.SIMPLEFLOWDIAGRAM.format) || format.equalsIgnoreCase(PubType.BUSINESSPROCESSDIAGRAM.format)) {
            artifactType = "definitions"; //$NON-NLS-1$
        }
        else if (format.equalsIgnoreCase(PubType.COLLECTION.format) || isViewUri(uri)) {
            artifactType = "collection"; //$NON-NLS-1$
        }
        else if (format.equalsIgnoreCase(PubType.MODULE.format)) {
            artifactType = PubType.MODULE.singular;
        }
        else if (format.equalsIgnoreCase(PubType.WRAPPER.format)) {
            artifactType = "wrapper";
        }
        else {
            artifactType = "text"; //$NON-NLS-1$
        }
        PublishService.logger.debug("Artifact format : " + format); //$NON-NLS-1$
        PublishService.logger.debug("         type   : " + artifactType); //$NON-NLS-1$

        return artifactType;
    }

    public static boolean isViewUri(String uri) {
        if (uri == null)
            return false;
        // A URI is a view when it starts with the front-side URL followed by "/" and the Views
        // service name.
        String viewServiceUri = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Views.getName();
        return uri.startsWith(viewServiceUri);
    }

    /**
     * Builds the link-types data source document from the JFS project area list. Without paging,
     * every project is listed. With paging, one project is listed per page, and a next-page link
     * points to the following project.
     */
    private final Document buildLinkTypes(PubResourceContext pubResourceContext, String projectURI, boolean pagingEnabled) throws Exception {

        Document dom = PublishServiceUtil.loadDOMInputStream(null);
        Element dataSourceElement = dom.createElement("ds:dataSource");
        decorateVersion(dataSourceElement);

        dataSourceElement.setAttribute("xmlns:ds", "http://galbenia.net/xmlns/alm/rm/datasource/v0.1");
        dataSourceElement.setAttribute("xmlns:rrm", XmlNamespaces.RRMBase.getURL());
        dataSourceElement.setAttribute("xmlns:rm", "http://www.ibm.com/xmlns/rdm/rdf/");

        dom.appendChild(dataSourceElement);

        //Load the project area list from the JFS
        String projectsUrl = Config.getInstance().getJFSProjectAreasUrl();
        InternalHttpExecutionContext context = pubResourceContext.getExecutionContext();
        // The REST parameters are copied so that setting the project areas URI does not change the
        // context's own parameters.
        IServiceRequest request = IRestClient.GET.create(((RestParams) context.getRestParams(true).copy(new RestParams())).setURI(projectsUrl));
        IServiceResponse response = request.execute();
        InputStream stream = (InputStream) response.getAdapter(InputStream.class);
        Document projectAreasDOM = PublishServiceUtil.loadDOMInputStream(stream);

        // An unreadable project list is fatal. An empty list instead returns a data source with no
        // projects.
        if (projectAreasDOM == null) {
            String message = "Could not access projects info from " + Config.getInstance().getJFSProjectAreasUrl();
            PublishService.logger.error(message);
            throw new RRSException(message);
        }

        NodeList entryNodeList = PublishServiceUtil.xPathQuery(projectAreasDOM, "/*[local-name()='project-areas']/*[local-name()='project-area']/*[local-name()='url']");

        if (entryNodeList == null || entryNodeList.getLength() == 0)
            return dom;

        // Map each project area id (last url segment) to its url
        HashMap<String, String> projectIDs = new HashMap<String, String>();
        for (int i = 0; i < entryNodeList.getLength(); i++) {
            Element entryElement = (Element) entryNodeList.item(i);
            String url = entryElement.getTextContent().trim();
            // The project id is the last URL segment. For example, ".../project-areas/_abc" gives
            // "_abc". Two URLs ending in the same segment keep only the later one.
            String lastSegment = url.substring(url.lastIndexOf("/") + 1);
            projectIDs.put(lastSegment, url);

            // with paging, only the requested project is added below
            if (pagingEnabled) {

                continue;
            }
            
            // Create project elements for every project when paging isn't enabled
            if(ProjectAreaService.isCMEnabled(url))
            {
            	// The comment node is created but never appended, so it does not appear in the
            	// output.
            	dom.createComment("Excluded the CM enabled project identified by "+url);
            	continue;
            }
            
            Element prj = dom.createElement("ds:project");
            Element prjUrl = dom.createElement("rrm:about");

            String projectUrlDWStyle = Config.getInstance().getJFSServerURL() + "/resource/itemOid/com.ibm.team.process.ProjectArea/" + lastSegment;
            prjUrl.setTextContent(PublishServiceUtil.removeDefaultPort(projectUrlDWStyle));
            prj.appendChild(prjUrl);
            this.addLinkTypesToPrjElement(pubResourceContext, dom, prj, url);
            dataSourceElement.appendChild(prj);

        }

        if (!pagingEnabled)
            return dom;

        //Get next project
        //======================================================================
        ArrayList<String> ids = new ArrayList<String>(projectIDs.keySet());
        // Ids are sorted so that paging walks projects in a stable order. The next page is the id
        // that follows the requested one.
        Collections.sort(ids);
        String nextProject = null;
        if (!CharUtil.isNullOrBlank(projectURI)) {
            for (int idIndex = 0; idIndex < ids.size(); idIndex++) {
                // An unknown projectURI, or the last one, leaves nextProject null, so no next link
                // is written.
                if (projectURI.equals(ids.get(idIndex)) && idIndex < ids.size() - 1) {
                    nextProject = ids.get(idIndex + 1);
                    break;
                }
            }
        }
        else {
            //first page
            PublishFilter.logger.info("[I] First link types page requested");
            // A blank projectURI means the first page, which is the smallest id.
            projectURI = ids.get(0);
            if (ids.size() > 1)
                nextProject = ids.get(1);
        }

        //Make link to next page
        if (!CharUtil.isNullOrBlank(nextProject)) {

            String nextPageUrl = PublishServiceUtil.getNextPageUrlByID(pubResourceContext.getExecutionContext().getRequest(),
                    "projectURI", nextProject);
            dataSourceElement.setAttribute("href", nextPageUrl);
            dataSourceElement.setAttribute("rel", "next");
        }

        //======================================================================
        // Create project element
        //======================================================================
        String projectUrlRRCStyle = projectIDs.get(projectURI);

    	// In paging mode, a CM-enabled project ends the page with no project element. The next
    	// link set above is kept.
    	if(ProjectAreaService.isCMEnabled(projectUrlRRCStyle))
    	{
    		dom.createComment("Excluded the CM enabled project identified by "+projectUrlRRCStyle);
    		return dom;
    	}

        Element prj = dom.createElement("ds:project");
        Element prjUrl = dom.createElement("rrm:about");
        // The lookup is null for an unknown projectURI, and then no project element is added.
        if (projectUrlRRCStyle != null) {
			String projectUrlDWStyle = Config.getInstance().getJFSServerURL() +
                                       "/resource/itemOid/com.ibm.team.process.ProjectArea/" +
                                       projectUrlRRCStyle.substring(projectUrlRRCStyle.lastIndexOf("/") + 1);
            prjUrl.setTextContent(PublishServiceUtil.removeDefaultPort(projectUrlDWStyle));
            prj.appendChild(prjUrl);
            this.addLinkTypesToPrjElement(pubResourceContext, dom, prj, projectUrlRRCStyle);
            dataSourceElement.appendChild(prj);
        }

        return dom;
    }
}
