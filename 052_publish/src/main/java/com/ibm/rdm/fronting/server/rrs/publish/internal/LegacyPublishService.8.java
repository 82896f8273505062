package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.PubUtils;
import com.ibm.team.jfs.app.http.util.UriUtil;
import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.apache.http.HttpException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LegacyPublishService {

    private Node cloneNode(Document dom, Node srcNode, boolean adaptToDS) {
        if (!adaptToDS) {
            // return the cloned node
            return dom.importNode(srcNode.cloneNode(true), true);
        }

        // creates
        // <rm:LinkType rm:about="..."> ...
        // <rm:...>...</rm:...> -> copied as is
        // <dcterms:title>...</dcterms:title> -> <rrm:title>...</rrm:title>
        // <owl:sameAs rdf:resource="..." /> -> <rm:sameAs rm:resource="..."></rm:sameAs>
        // </rm:LinkType>
        Element linkType = dom.createElementNS(XmlNamespaces.RRS30.getURL(), "rm:LinkType");
        // The source must have an rdf:about attribute. It becomes rm:about on the new LinkType.
        Node srcAbout = srcNode.getAttributes().getNamedItemNS(XmlNamespaces.Rdf.getURL(), "about");
        linkType.setAttribute("rm:about", srcAbout.getNodeValue());

        NodeList srcChildren = srcNode.getChildNodes();
        int srcLen = srcChildren.getLength();

        for (int i = 0; i < srcLen; i++) {
            Node srcChild = srcChildren.item(i);

            // Children in the RRS30 namespace are rebuilt with only their text content, so any
            // attributes and nested markup are lost.
            if (XmlNamespaces.RRS30.getURL().equals(srcChild.getNamespaceURI())) {
                Node linkChild = dom.createElementNS(XmlNamespaces.RRS30.getURL(), srcChild.getNodeName());
                linkChild.setTextContent(srcChild.getTextContent());
                linkType.appendChild(linkChild);
            } else if (XmlNamespaces.DcTerms.getURL().equals(srcChild.getNamespaceURI())) {
                // dcterms children are renamed into the rrm prefix and keep their local name.
                Node linkChild = dom.createElementNS(XmlNamespaces.RRMBase.getURL(), "rrm:" + srcChild.getLocalName());
                linkChild.setTextContent(srcChild.getTextContent());
                linkType.appendChild(linkChild);
            } else if (XmlNamespaces.OWL.getURL().equals(srcChild.getNamespaceURI()) && "sameAs".equals(srcChild.getLocalName())) {
                Element linkChild = dom.createElementNS(XmlNamespaces.RRS30.getURL(), "rm:" + srcChild.getLocalName());
                linkChild.setTextContent(srcChild.getTextContent());
                Node sameResource = srcChild.getAttributes().getNamedItemNS(XmlNamespaces.Rdf.getURL(), "resource");
                // The sameAs target moves from rdf:resource to rm:resource. The text content is
                // copied as well.
                linkChild.setAttributeNS(XmlNamespaces.RRS30.getURL(), "rm:resource", sameResource.getNodeValue());
                linkType.appendChild(linkChild);

            }
        }

        return linkType;
    }

    private final Document buildResourceComments(PubResourceContext pubResourceContext, URLDisector requestUrl) throws Exception {
        Document dom = PublishServiceUtil.loadDOMInputStream(null);

        Element dataSourceElement = dom.createElement("ds:dataSource");
        dataSourceElement.setAttribute("xmlns:ds", "http://galbenia.net/xmlns/alm/rm/datasource/v0.1");
        dataSourceElement.setAttribute("xmlns:rrm", "http://www.ibm.com/xmlns/rrm/1.0/");
        dataSourceElement.setAttribute("xmlns:comments", "http://galbenia.net/xmlns/alm/rm/comments/v0.1");
        dataSourceElement.setAttribute("xmlns:h", "http://www.w3.org/1999/xhtml");

        dom.appendChild(dataSourceElement);

        // A request with no query parameters at all is rejected. A request that has parameters but
        // no resourceURI yields a dataSource element with no artifacts.
        if (requestUrl.getKeys().isEmpty()) throw RRSException.newBadRequestParametersException();

        for (String resourceId : requestUrl.getValues("resourceURI")) {
            String frontSideURL = Config.getInstance().getRDMFrontSideURL();

            // The comments URL is built from the front-side URL twice: once as the service base,
            // and once inside the resourceURI value, followed by "/resources/" and the id.
            StringBuffer stringBuffer = new StringBuffer(frontSideURL);
            stringBuffer.append("/comments?resourceURI=");
            stringBuffer.append(frontSideURL);
            stringBuffer.append("/resources/");
            stringBuffer.append(resourceId);

            Document resourceCommentsDOM = pubResourceContext.getResourceDocument(stringBuffer.toString());
            // A null document or no entry nodes means this resource is skipped. It is not treated
            // as an error.
            if (resourceCommentsDOM == null) // If the requested resource has no comments
                continue;

            NodeList _entryNodeList = PublishServiceUtil.xPathQuery(resourceCommentsDOM, "/*[local-name()='comments']/*[local-name()='entry']");
            if (_entryNodeList == null)
                continue;
            int _entryNodeListLength = _entryNodeList.getLength();

            for (int i = 0; i < _entryNodeListLength; i++) {
                // ---------------------------------------------
                // For example how comments come from the service
                // ---------------------------------------------
                // <content type="application/xml">
                // <comment xmlns="http://galbenia.net/xmlns/alm/rm/comments/v0.1">
                // <resourceUri>https://galbenia.net/sandbox01-rm/resources/60</resourceUri>
                // <commentNumber>1</commentNumber>
                // <title xmlns="http://purl.org/dc/terms/">1: www</title>
                // <text> <h:body xmlns:h="http://www.w3.org/1999/xhtml" xmlns:rdm="http://galbenia.net/xmlns/alm/rm/comments/v0.1">www</h:body> </text>
                // <priority />
                // <directedTo />
                // <isResolved>false</isResolved>
                // <reviewId />
                // </comment>
                // </content>
                // </entry>
                // </feed>

                Element _entryElement = (Element) _entryNodeList.item(i);

                Element _contentElement = PublishServiceUtil.getChildElementByTagName(_entryElement, "content", 0);
                Element _commentElement = PublishServiceUtil.getChildElementByTagName(_contentElement, "comment", 0);

                Element _resourceUriElement = PublishServiceUtil.getChildElementByTagName(_commentElement, "resourceUri", 0);
                Element _commentNumberElement = PublishServiceUtil.getChildElementByTagName(_commentElement, "commentNumber", 0);

                Element artifactElement = PublishServiceUtil.createElement(dom, dataSourceElement, null, "ds:artifact");

                addAndPopulateElement(_entryElement, "title", dom, artifactElement, "rrm:title", true);
                PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:description");

                // Set rrm:identifier as <resource-id>#<commentnumber>
                Element identifierElement = PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:identifier");
                String resourceUriText = _resourceUriElement.getTextContent();
                // The identifier is the last path segment of resourceUri, then '#', then the
                // comment number. For example, ".../resources/60" with comment 1 gives "60#1".
                identifierElement.setTextContent(new StringBuilder(resourceUriText.substring(resourceUriText.lastIndexOf('/') + 1)).append('#').append(
                        _commentNumberElement.getTextContent()).toString());

                // Create empty <rrm:about /> and <rrm:format /> elements
                PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:about");
                PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:format");

                // Create an empty <ds:location /> element
                PublishServiceUtil.createElement(dom, artifactElement, null, "ds:location");

                // <ds:content>
                Element contentElement = PublishServiceUtil.createElement(dom, artifactElement, null, "ds:content");

                // The lang attribute is copied from the source content element to
                // comments:comments.
                Element commentElement = PublishServiceUtil.createElement(dom, contentElement, null, "comments:comments", "lang", _contentElement
                        .getAttribute("lang"));

                // <comments:text>
                Element _textElement = PublishServiceUtil.getChildElementByTagName(_commentElement, "text", 0);
                Element textElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:text");
                Element divElement;

                // Append the element - formatted rich text
                divElement = PublishServiceUtil.createElement(dom, textElement, null, "h:div");
                String text = _textElement.getTextContent();
                text = PublishServiceUtil.plainTextToRichText(text);
                // An empty or null rich-text result leaves h:div empty and writes no
                // comments:plaintext element.
                if (text != null && text.length() > 0) {
                    Document tmpDOM = PublishServiceUtil.loadDOMInputSource(new InputSource(new StringReader(text)));
                    // The parsed rich text is expected to have its h:body inside the document's
                    // first child. The body's children are deep-copied into h:div.
                    Element _rteTextElement = (Element) tmpDOM.getFirstChild();
                    Element _bodyElement = PublishServiceUtil.getChildElementByTagName(_rteTextElement, "h:body", 0);
                    NodeList textChildNodeList = _bodyElement.getChildNodes();
                    int textChildNodeListLength = textChildNodeList.getLength();
                    for (int j = 0; j < textChildNodeListLength; j++) {
                        Node textChildNode = textChildNodeList.item(j);
                        // Nodes from tmpDOM belong to another document, so they are imported
                        // before being appended.
                        divElement.appendChild(dom.importNode(textChildNode.cloneNode(true), true));
                    }

                    // Append plaintext
                    Element plainTextElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:plaintext");
                    PublishServiceUtil.richTextToPlainText(tmpDOM.getFirstChild(), plainTextElement);

                    // Remove empty text elements at the beginning and the end
                    NodeList childNodeList = plainTextElement.getChildNodes();
                    // Strip leading whitespace-only text nodes. The NodeList is live, so removing
                    // item j moves the next node into slot j, and j is stepped back to look at it
                    // again. Tabs become spaces before the blank test, and the first element or
                    // non-blank text ends the loop.
                    for (int j = 0; j < childNodeList.getLength(); j++) {
                        Node childNode = childNodeList.item(j);
                        childNode.setTextContent(childNode.getTextContent().replaceAll("\t", " "));
                        if (childNode.getNodeType() != Node.TEXT_NODE || childNode.getTextContent().trim().length() != 0)
                            break;
                        childNode.getParentNode().removeChild(childNode);
                        j--;
                    }
                    // Walking backwards from the last child, strip trailing whitespace-only text
                    // nodes. Stop at the first element or the first text with content, so inner
                    // text is never touched.
                    for (int j = childNodeList.getLength() - 1; j > -1; j--) {
                        Node childNode = childNodeList.item(j);
                        if (childNode.getNodeType() != Node.TEXT_NODE || childNode.getTextContent().trim().length() != 0)
                            break;
                        childNode.getParentNode().removeChild(childNode);
                    }
                }
                // <comments:priority/>
                addAndPopulateElement(_commentElement, "priority", dom, commentElement, "comments:priority", true);
                addAndPopulateElement(_commentElement, "directedTo", dom, commentElement, "comments:directedTo", true);
                addAndPopulateElement(_commentElement, "isResolved", dom, commentElement, "comments:isResolved", true);
                addAndPopulateElement(_commentElement, "reviewId", dom, commentElement, "comments:reviewId", true);

                // <comments:author>
                Element _authorElement = PublishServiceUtil.getChildElementByTagName(_entryElement, "author", 0);
                addAndPopulateElement(_authorElement, "name", dom, commentElement, "comments:author", true);

                // <comments:updated>
                Element _updatedElement = PublishServiceUtil.getChildElementByTagName(_entryElement, "updated", 0);
                String updated = _updatedElement.getTextContent();

                // Convert the date using the 'EEE, dd MMM yyyy HH:mm:ss Z' format
                try {
                    // The date is converted to a timestamp. If parsing fails, the original string
                    // is kept and only a warning is logged.
                    updated = PubUtils.getInstance().convertDateToTimestamp(updated, "EEE, dd MMM yyyy HH:mm:ss Z");
                } catch (ParseException pe) {
                    // Keep the date as received
                    PublishService.logger.warn("Unable to parse comment date", pe);
                }

                Element _commentUpdatedElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:updated");
                _commentUpdatedElement.setTextContent(updated);

                // Create an empty <ds:aggregatedContent /> element
                PublishServiceUtil.createElement(dom, artifactElement, null, "ds:aggregatedContent");
            }
        }

        return dom;
    }

    // Returns a reference to the newly created element - if any, null otherwise
    private static final Element addAndPopulateElement(Element sourceParentElement, String sourceNodeTagName, Document targetDOM, Node targetParentNode,
            String targetNodeTagName, boolean suppressEmptyElement) {
        Element childElement = null;

        NodeList nodeList = sourceParentElement.getElementsByTagName(sourceNodeTagName);

        // An element is created when the source tag exists, or when empty elements are not
        // suppressed. Only the first match's text is copied. getElementsByTagName searches all
        // descendants, not just direct children.
        if ((nodeList != null && nodeList.getLength() > 0) || !suppressEmptyElement) {
            childElement = PublishServiceUtil.createElement(targetDOM, targetParentNode, null, targetNodeTagName);

            if (nodeList != null && nodeList.getLength() > 0) {
                Element sourceElement = (Element) sourceParentElement.getElementsByTagName(sourceNodeTagName).item(0);
                childElement.setTextContent(sourceElement.getTextContent());
            }
        }

        return childElement;
    }

    private final static Document buildUIResource(PubResourceContext pubResourceContext, String resourceId) throws Exception {
        UIResourceSource uiResourceSource = new UIResourceSource();

        Document artifactDOM = PublishServiceUtil.loadDOMInputStream(null);
        buildUIResource(pubResourceContext, resourceId, uiResourceSource, artifactDOM);
        return artifactDOM;
    }
    /**
     * This gets a diagram or shape/connection definition and attempts to expand any "master" into the primary layer. All "reuse" attributes are kept intact.
     * @param pubResourceContext
     * @param resourceId
     * @param uiResourceSource
     * @param artifactDOM - the document the resource is imported into
     * @return artifactDOM
     * @throws Exception
     */
    private final static Document buildUIResource(PubResourceContext pubResourceContext, String resourceId, UIResourceSource uiResourceSource, Document artifactDOM)
            throws Exception {

        Node node = uiResourceSource.getUIResource(pubResourceContext, resourceId, false);
        if (node != null) {
            node = artifactDOM.importNode(node, true);
            artifactDOM.appendChild(node);
            if (node.getNodeName().compareTo("sketch:Diagram") == 0) {
                NamedNodeMap attributes = node.getAttributes();
                if (attributes != null) {
                    Node master = attributes.getNamedItem("master");
                    if (master != null) {
                        Node masterNode = expandMasterNode(pubResourceContext, uiResourceSource, master.getNodeValue());
                        // The master's changes are processed before the diagram's own changes, so
                        // the diagram's changes come last and can override what it inherits.
                        uiResourceSource.processChanges(PublishServiceUtil.getChildElementByTagName(masterNode, "Changes", 0), false);
                        uiResourceSource.processChanges(PublishServiceUtil.getChildElementByTagName(node, "Changes", 0), false);

                        // The master comes from a different document, so it must be imported
                        // before it can be placed under this diagram's contents.
                        masterNode = artifactDOM.importNode(masterNode, true);
                        Node primaryLayerNode = PublishServiceUtil.getChildElementByTagName(node, "PrimaryLayer", 0);
                        Node contentsNode = PublishServiceUtil.getChildElementByTagName(primaryLayerNode, "contents", 0);
                        if (contentsNode == null)
                            contentsNode = PublishServiceUtil.createElement(artifactDOM, primaryLayerNode, null, "contents");
                        // The expanded master goes in as the first child of contents, ahead of the
                        // diagram's own widgets. If contents is empty it is simply appended.
                        Node firstChildNode = contentsNode.getFirstChild();
                        if (firstChildNode == null)
                            contentsNode.appendChild(masterNode);
                        else
                            contentsNode.insertBefore(masterNode, firstChildNode);
                    }
                }
                // This set is shared across the whole reuse expansion of one diagram, so each
                // reused part is expanded only once.
                HashSet<String> alreadyExpandedPartsKeys = new HashSet<String>();
                expandReusedParts(alreadyExpandedPartsKeys, pubResourceContext, node);
            }
        }

        return artifactDOM;
    }
    /**
     * Apply the inheritance changes on the diagram to the inherited master via a recursive tree walk. Then returns the inherited master with all changes applied.
     * @param pubResourceContext
     * @param uiResourceSource
     * @param key - the key of the master to get and fully expand
     * @return the expanded master
     * @throws Exception
     */
    private static Node expandMasterNode(PubResourceContext pubResourceContext, UIResourceSource uiResourceSource, String key) throws Exception {
        Node masterNode = uiResourceSource.getUIResource(pubResourceContext, key, true);
        if (masterNode.getNodeName().compareTo("sketch:Diagram") == 0) {
            NamedNodeMap attributes = masterNode.getAttributes();
            if (attributes != null) {
                Node master = attributes.getNamedItem("master");
                // Recursion stops when a master names itself. A longer cycle, such as A to B to A,
                // is not caught here.
                if (master != null && master.getNodeValue().compareTo(key) != 0) {
                    Node subMaster = expandMasterNode(pubResourceContext, uiResourceSource, master.getNodeValue());
                    insertMissingPrimaryWidgets(uiResourceSource, masterNode, subMaster);
                    appendChanges(uiResourceSource, masterNode, subMaster);
                    // Once the sub-master has taken this master's missing widgets and changes, the
                    // sub-master becomes the result. So the root of the chain, carrying every
                    // layer's changes, is what the caller gets back.
                    masterNode = subMaster;
                }
            }
        }

        return masterNode;
    }

    /**
     * Copies the widgets of the source primary layer contents whose key is not yet present in the target primary layer contents
     * @param uiResourceSource
     * @param source
     * @param target
     */
    private static void insertMissingPrimaryWidgets(UIResourceSource uiResourceSource, Node source, Node target) {
        Node _sourcePrimaryLayer = PublishServiceUtil.getChildElementByTagName(source, "PrimaryLayer", 0);
        Node _sourceContents = PublishServiceUtil.getChildElementByTagName(_sourcePrimaryLayer, "contents", 0);
        if (_sourceContents == null)
            return;

        Node _targetPrimaryLayer = PublishServiceUtil.getChildElementByTagName(target, "PrimaryLayer", 0);
        Node _targetContents = PublishServiceUtil.getChildElementByTagName(_targetPrimaryLayer, "contents", 0);
        if (_targetContents == null)
            return;

        NodeList childNodes = _sourceContents.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Node child = childNodes.item(i);
                String key = PublishServiceUtil.getNodeAttributeValue(child, "key");
                if (key != null) {
                    // The key is put straight into a single-quoted XPath literal. A key containing
                    // an apostrophe would break the query.
                    NodeList existing = PublishServiceUtil.xPathQuery(_targetContents, new StringBuilder("*[@key='").append(key).append("']").toString());
                    // Only widgets whose key is absent from the target are copied, so a widget
                    // already in the target is never duplicated or replaced.
                    if (existing.getLength() == 0) {
                        // The widget is imported into the target's own document before it is
                        // appended, and then mapped under its key.
                        child = _targetContents.getOwnerDocument().importNode(child, true);
                        _targetContents.appendChild(child);
                        uiResourceSource.mapNode(key, child, true);
                    }
                }
            }
        }
    }

    /**
     * Appends the changes from source into target's changes element
     * @param uiResourceSource
     * @param source
     * @param target
     * @throws IllegalStateException
     * @throws HttpException
     * @throws IOException
     * @throws DOMException
     */
    private static void appendChanges(UIResourceSource uiResourceSource, Node source, Node target) throws IllegalStateException, DOMException, IOException,
            HttpException, URISyntaxException {
        Element sourceChanges = PublishServiceUtil.getChildElementByTagName(source, "Changes", 0);
        if (sourceChanges != null) {
            Element targetChanges = PublishServiceUtil.getChildElementByTagName(target, "Changes", 0);
            // A Changes element is created only when the source has children. If the target has no
            // Changes and the source's Changes is empty, the loop below finds no child nodes and
            // never touches targetChanges.
            if (targetChanges == null && sourceChanges.hasChildNodes()) {
                targetChanges = target.getOwnerDocument().createElement("Changes");
                target.appendChild(targetChanges);
            }
            NodeList changesToAppend = sourceChanges.getChildNodes();
            for (int i = 0; i < changesToAppend.getLength(); i++) {
                Node changeToImport = changesToAppend.item(i);
                if (changeToImport.getNodeType() == Node.ELEMENT_NODE) {
                    Node importedChange = targetChanges.getOwnerDocument().importNode(changeToImport, true);
                    targetChanges.appendChild(importedChange);
                    // this potentially patches up label changes
                    String key = PublishServiceUtil.getNodeAttributeValue(importedChange, "key");
                    if (key != null) {
                        // The XPath leaves out any matches inside Changes elements, so only the
                        // live widget with this element name and key is found.
                        String query = new StringBuilder("//").append(importedChange.getNodeName()).append("[@key='").append(key).append(
                                "'][not(ancestor::Changes)]").toString();
                        NodeList nodes = PublishServiceUtil.xPathQuery(target, query);
                        // A key matched outside Changes is remapped only when exactly one element
                        // matches. With zero or several matches the mapping is left as it is.
                        if (nodes.getLength() == 1) //if more than one, we can't tell which one is likely
                            uiResourceSource.mapNode(key, nodes.item(0), true);
                    }
                }
            }
        }
    }

    private static void getLinkServiceLinks(PubResourceContext pubResourceContext, String resourceId) throws Exception {
        PubResourceContext.LinkInfo info;
        PubResourceContext.LinkTypeInfo linkTypeInfo;
        String label;

        PubResourceContext.DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);

        List<Result> results = pubResourceContext.getLinkResults(describeInfo.uri);
        for (Result result : results) {
            label = null;
            String hasLinkType = result.getBindingByName("predicate").getUri();

            linkTypeInfo = pubResourceContext.getLinkTypeInfo(hasLinkType, true);
            String linkSource = result.getBindingByName("subject").getUri();

            String linkTarget = result.getBindingByName("object").getUri();
            if (linkTypeInfo != null) {
                // The subject-to-object label is used when the link subject's URI ends with this
                // resource id. Otherwise the reverse label is used.
                if (linkSource != null && linkSource.endsWith(resourceId))
                    label = linkTypeInfo.subjectToObjectLabel;
                else
                    label = linkTypeInfo.objectToSubjectLabel;
            }
            // The link counts as outgoing only when the subject equals this resource's full URI.
            // That is a stricter test than the endsWith check used to pick the label.
            boolean outgoing = describeInfo.uri.equals(linkSource);
            info = new PubResourceContext.LinkInfo();
            info.linktype = hasLinkType;
            // linkTypeInfo is dereferenced here even though the label step above allows for it to
            // be null.
            info.type = linkTypeInfo.sameAs;
            info.title = label;
            if (label == null || "".equals(label)) {
                if (outgoing)
                    info.title = "Linked to";
                else
                    info.title = "Linked from";
            }
            String relation = linkSource;
            if (outgoing)
                relation = linkTarget;
            PubResourceContext.DescribeInfo otherInfo = null;
            // idr is the text after the last '/' in the related URI.
            String idr = relation.replaceAll(".*/", "");
            // For targets under this server's resources path, the describe info is reused as the
            // link's info. A known target with no link-type label gets a null title instead of
            // "Linked to" or "Linked from".
            if (relation.startsWith(Config.getInstance().getRDMFrontSideURL() + "/resources/")) {
                otherInfo = pubResourceContext.getDescribeInfo(idr, true);
                info.info = otherInfo;
                if (otherInfo != null && (label == null || "".equals(label)))
                    info.title = null;
            } else {
                // For external targets, the title comes from a describe query on the "resource"
                // binding. OSLC link types keep idr and put the title in label. Other types
                // replace idr with the title when one exists.
                info.relation = UriUtil.decode(relation);
                String uri = result.getBindingByName("resource").getUri();

                Map<String, DescribeResult> describeResultsMap = QueryServiceUtil.describe(Arrays.asList(uri), null, pubResourceContext.getExecutionContext(),
                        true);
                DescribeEntry linkDescribe = describeResultsMap.get(uri).getFirstDescribeEntry("title");
                String linkLabel = "";
                if (linkDescribe != null)
                    linkLabel = linkDescribe.getValue();
                if (OSLCLinkType.isOSLCLinkType(info.type))
                    info.label = linkLabel;
                else
                    idr = linkDescribe != null ? linkLabel : idr;
            }
            // The id is the local target's identifier when describe info was found. Otherwise it
            // is the computed idr.
            info.id = otherInfo == null ? idr : otherInfo.identifier;

            if (outgoing)
                describeInfo.outgoing.add(info);
            else
                describeInfo.incoming.add(info);
        }
    }

}
