/*
 * Reads a feed of comments into a ResultSet in two steps. parseFeed creates entries, records links
 * and sets the result size. parseEntry then recursively maps each entry's descendant elements to
 * properties. Beyond the common resource fields, it copies comment fields from any namespace
 * starting with the commenting prefix as raw text, and takes the URL from an rdf:Description
 * inside a content element or from a self link.
 */
package com.ibm.rdm.repository.client.query;

import java.net.URL;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XQueryCommentsParser extends XQueryResultsParser {

    public static void parseFeed(Node feedNode, ResultSet results) {
        NodeList children = feedNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Entry and link are matched on the qualified node name, so only unprefixed elements
            // match. The collectionSize element is matched by namespace and local name.
            if ("entry".equals(child.getNodeName())) {
                Entry entry = results.newEntry();
                parseEntry(entry, child, results);
            } else if ("link".equals(child.getNodeName())) {
                results.addLink(getAttribute(child, null, "rel"), getAttribute(child, null, "href"));
            } else if ("http://galbenia.net/xmlns/v0.6".equals(child.getNamespaceURI()) && "collectionSize".equals(child.getLocalName()))
                results.setResultSize(Integer.parseInt(child.getTextContent()));
        }
    }

    /**
     * Prefix test, so any namespace that begins with the commenting URI matches; null gives false.
     */
    static boolean isCommentingNamespace(String nodeNamespace) {
        if (nodeNamespace != null && nodeNamespace.startsWith("http://com.ibm.rdm/commenting"))
            return true;
        return false;
    }

    /**
     * Same prefix test for the Atom namespace; null gives false.
     */
    static boolean isAtomNamespace(String nodeNamespace) {
        if (nodeNamespace != null && nodeNamespace.startsWith("http://www.w3.org/2005/Atom"))
            return true;
        return false;
    }

    /**
     * Walks element children depth first, and each element takes the first branch it matches.
     * Elements that match no branch are searched recursively, so comment fields nested at any
     * depth still land on this entry.
     */
    public static void parseEntry(Entry entry, Node entryNode, ResultSet results) {
        NodeList children = entryNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE)
                continue;

            String localName = child.getLocalName();
            String namespace = child.getNamespaceURI();
            // Only an rdf:Description whose parent element is named content supplies the content
            // source, URL and comment term from its rdf:about. Its children are then searched too.
            if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace) && "Description".equals(localName) && "content".equals(child.getParentNode().getLocalName())) {
                QueryProperty<URL> property = ResourceProperties.URL;
                String textContent = getAttribute(child, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "about");
                entry.addContentSrc(textContent);
                entry.setProperty(property, property.parseValue(results, textContent));
                entry.setProperty(CommentsQuery.TERM, textContent);
                parseEntry(entry, child, results);
            } else if ("title".equals(localName) && child.getParentNode() != null
                    && "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(child.getParentNode().getNamespaceURI())
                    && "Description".equals(child.getParentNode().getLocalName())) {
                // Title, author and creator count only as direct children of an rdf:Description.
                QueryProperty<String> property = ResourceProperties.TITLE;
                String textContent = child.getTextContent();
                entry.setProperty(property, textContent);
            } else if ("author".equals(localName) && child.getParentNode() != null
                    && "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(child.getParentNode().getNamespaceURI())
                    && "Description".equals(child.getParentNode().getLocalName())) {
                // Author and creator both fill LAST_MODIFIED_BY from the rdf:resource attribute.
                QueryProperty<String> property = ResourceProperties.LAST_MODIFIED_BY;
                String textContent = getAttribute(child, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
                entry.setProperty(property, property.parseValue(results, textContent));
            } else if ("http://purl.org/dc/terms/".equals(namespace) && "creator".equals(localName) && child.getParentNode() != null
                    && "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(child.getParentNode().getNamespaceURI())
                    && "Description".equals(child.getParentNode().getLocalName())) {
                QueryProperty<String> property = ResourceProperties.LAST_MODIFIED_BY;
                String textContent = getAttribute(child, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
                entry.setProperty(property, property.parseValue(results, textContent));
            } else if ("http://purl.org/dc/terms/".equals(namespace) && "format".equals(localName)) {
                // The format text is parsed into both the MIME type and the content type.
                QueryProperty<String> property = ResourceProperties.MIME_TYPE;
                String textContent = child.getTextContent();
                entry.setProperty(property, property.parseValue(results, textContent));

                property = ResourceProperties.CONTENT_TYPE;
                entry.setProperty(property, property.parseValue(results, textContent));
            } else if ("http://purl.org/dc/terms/".equals(namespace) && "modified".equals(localName)) {
                QueryProperty<Date> property = ResourceProperties.LAST_MODIFIED;
                String textContent = child.getTextContent();
                entry.setProperty(property, property.parseValue(results, textContent));
            } else if ("http://purl.org/dc/terms/".equals(namespace) && "created".equals(localName)) {
                QueryProperty<Date> property = ResourceProperties.CREATED;
                String textContent = child.getTextContent();
                entry.setProperty(property, property.parseValue(results, textContent));
            } else if ("etag".equals(child.getNodeName())) {
                // This branch matches etag by qualified node name, so a prefixed etag element is
                // not taken here and is searched for children instead.
                QueryProperty<String> property = ResourceProperties.ETAG;
                entry.setProperty(property, child.getTextContent());
            } else if ("name".equals(localName) && isRdmResourceNamespace(child.getNamespaceURI())) {
                QueryProperty<String> property = ResourceProperties.NAME;
                String textContent = child.getTextContent();
                entry.setProperty(property, textContent);
            } else if ("owning-team".equals(localName)) {
                QueryProperty<String> property = ResourceProperties.TEAM;
                String textContent = getAttribute(child, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
                entry.setProperty(property, property.parseValue(results, textContent));
            } else if ("locationId".equals(localName) && isCommentingNamespace(child.getNamespaceURI())) {
                // Comment fields are stored as the element's raw text with no parsing, so values
                // such as isResolved and priority stay strings.
                entry.setProperty(CommentsQuery.LOCATION_ID, child.getTextContent());
            } else if ("text".equals(localName) && isCommentingNamespace(child.getNamespaceURI())) {
                entry.setProperty(CommentsQuery.TEXT, child.getTextContent());
            } else if ("priority".equals(localName) && isCommentingNamespace(child.getNamespaceURI())) {
                entry.setProperty(CommentsQuery.PRIORITY, child.getTextContent());
            } else if ("directedTo".equals(localName) && isCommentingNamespace(child.getNamespaceURI())) {
                entry.setProperty(CommentsQuery.DIRECTED_TO, child.getTextContent());
            } else if ("parentComment".equals(localName) && isCommentingNamespace(child.getNamespaceURI())) {
                entry.setProperty(CommentsQuery.PARENT, child.getTextContent());
            } else if ("rootComment".equals(localName) && isCommentingNamespace(child.getNamespaceURI())) {
                entry.setProperty(CommentsQuery.ROOT, child.getTextContent());
            } else if ("isResolved".equals(localName) && isCommentingNamespace(child.getNamespaceURI())) {
                entry.setProperty(CommentsQuery.IS_RESOLVED, child.getTextContent());
            } else if ("resourceUri".equals(localName) && isCommentingNamespace(child.getNamespaceURI())) {
                entry.setProperty(CommentsQuery.RESOURCE_URI, child.getTextContent());
            } else if ("reviewId".equals(localName) && isCommentingNamespace(child.getNamespaceURI())) {
                entry.setProperty(CommentsQuery.REVIEW_ID, child.getTextContent());
            } else if ("link".equals(child.getNodeName()) && "self".equals(getAttribute(child, null, "rel"))) {
                // A self link's href sets the URL only when it is non-empty. Links with any other
                // rel fall to the recursive search below.
                QueryProperty<URL> property = ResourceProperties.URL;
                String textContent = getAttribute(child, null, "href");
                if (textContent != null && textContent.length() > 0)
                    entry.setProperty(property, property.parseValue(results, textContent));
            } else
                parseEntry(entry, child, results);
        }
    }
}
