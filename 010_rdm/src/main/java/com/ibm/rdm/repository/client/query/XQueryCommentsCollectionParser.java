/*
 * Reads a feed of comment resources into a ResultSet. parseFeed walks the feed's direct children:
 * it creates one entry per entry element, records links, and takes the total size from a
 * collectionSize element. parseEntry then searches each entry's element descendants recursively,
 * mapping RDF description data, Dublin Core terms and resource elements onto the entry's
 * properties. It uses getAttribute and isRdmResourceNamespace inherited from XQueryResultsParser.
 */
package com.ibm.rdm.repository.client.query;

import java.net.URL;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XQueryCommentsCollectionParser extends XQueryResultsParser {

    public static void parseFeed(Node feedNode, ResultSet results) {
        NodeList children = feedNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Entry and link are matched on getNodeName, the qualified name, so only unprefixed
            // elements match. The collectionSize element is matched by namespace and local name
            // instead.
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
     * Walks element children depth first, and each element takes the first branch it matches. Any
     * element that matches no branch is searched in turn, so properties at any depth below the
     * entry are set on that same entry.
     */
    public static void parseEntry(Entry entry, Node entryNode, ResultSet results) {
        NodeList children = entryNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE)
                continue;
            String localName = child.getLocalName();
            String namespace = child.getNamespaceURI();
            // An rdf:Description's rdf:about value becomes the content source, the URL property
            // and the comment term, but only when it is non-empty. The description's own children
            // are then searched as well.
            if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(child.getNamespaceURI()) && "Description".equals(child.getLocalName())) {
                QueryProperty<URL> property = ResourceProperties.URL;
                String textContent = getAttribute(child, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "about");
                if (textContent != null && textContent.length() > 0) {
                    entry.addContentSrc(textContent);
                    entry.setProperty(property, property.parseValue(results, textContent));
                    entry.setProperty(CommentsQuery.TERM, textContent);
                }
                parseEntry(entry, child, results);
            } else if ("title".equals(localName) && child.getParentNode() != null
                    && "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(child.getParentNode().getNamespaceURI())
                    && "Description".equals(child.getParentNode().getLocalName())) {
                // Title, author and creator are taken only from direct children of an
                // rdf:Description. Elements with those names elsewhere fall through to the
                // recursive search.
                QueryProperty<String> property = ResourceProperties.TITLE;
                String textContent = child.getTextContent();
                entry.setProperty(property, textContent);
            } else if ("author".equals(localName) && child.getParentNode() != null
                    && "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(child.getParentNode().getNamespaceURI())
                    && "Description".equals(child.getParentNode().getLocalName())) {
                // Author and creator both fill LAST_MODIFIED_BY from their rdf:resource attribute,
                // not from their text.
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
            } else if ("name".equals(localName) && isRdmResourceNamespace(child.getNamespaceURI())) {
                QueryProperty<String> property = ResourceProperties.NAME;
                String textContent = child.getTextContent();
                entry.setProperty(property, textContent);
            } else if (ResourceProperties.ETAG.getId().equals(localName)) {
                String textContent = child.getTextContent();
                entry.setProperty(ResourceProperties.ETAG, textContent);
            } else if ("owning-team".equals(localName)) {
                // owning-team is matched in any namespace, and its team value comes from the
                // rdf:resource attribute.
                QueryProperty<String> property = ResourceProperties.TEAM;
                String textContent = getAttribute(child, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
                entry.setProperty(property, property.parseValue(results, textContent));
            } else
                parseEntry(entry, child, results);
        }
    }
}
