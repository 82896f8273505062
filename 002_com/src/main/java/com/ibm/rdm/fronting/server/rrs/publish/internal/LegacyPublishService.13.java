package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.util.Config;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import org.apache.http.HttpException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LegacyPublishService {


    private static class OrderedManifest extends Manifest {
        private Map<String, Attributes> orderedAttributes;

        public OrderedManifest(FileInputStream fileInputStream) throws IOException {
            super(fileInputStream);
        }

        public Map<String, Attributes> getOrderedAttributes() {
            if(orderedAttributes == null)
                orderedAttributes = new LinkedHashMap<String, Attributes>();
            return orderedAttributes;
        }

        @Override
        public Attributes getAttributes(final String name) {
            Attributes attr = (Attributes)getEntries().get(name);
            if (attr == null) {
                attr = new Attributes();
                // The Attributes are created and stored in both maps, so getOrderedAttributes
                // keeps the order in which sections were first requested, and later calls return
                // the same Attributes object.
                getEntries().put(name, attr);
                getOrderedAttributes().put(name, attr);
            }
            return attr;
        }
    }

    private static class UIResourceSource {

        private final Map<String, Node> keyToNodeMap = new HashMap<String, Node>();

        private void mapNode(final String key, final Node node, final boolean force) {
            // A key maps to one node only. The first node wins unless forced, so with overwrite
            // false the earlier mapping is kept, and with overwrite true later nodes replace it.
            if(force || this.keyToNodeMap.get(key) == null) // Only one node per key, first wins unless forced
                this.keyToNodeMap.put(key, node);
        }

        private Node getNode(final String key) {
            if(key == null) // Bail early if no key
                return null;
            return this.keyToNodeMap.get(key);
        }

        public final Node getUIResource(final PubResourceContext pubResourceContext,
                                          final String key,
                                          boolean master
                                          ) throws Exception {
            return getUIResource(pubResourceContext,
                                 key,
                                 new LinkedList<String>(),
                                 master
                                 );
        }
        
        public final Node getUIResource(final PubResourceContext pubResourceContext,
                                        String key,
                                        List<String> keyHierarchy,
                                        boolean master
                                        ) throws Exception {
            Node node = null;
            
            // Get the "fragment id" from the key

            int hashIndex = key.indexOf('#');
            StringBuffer uriStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
            uriStringBuffer.append("/resources/");
            // a hash in the key means there is a fragment Id after it
            if (hashIndex != -1) {
                String resourceId = key.substring(0, hashIndex);
                // key is now changed to the relative fragment Id
                key = key.substring(hashIndex+1);

                // look in the map for the key first, if we have it then we do not need to read the whole document in and getChild() etc..
        		node = getNode(key);

        		// On a map hit the resource is not fetched again, and the nodes below it are not
        		// mapped again, even when master is set.
        		if (node == null) {
	                uriStringBuffer.append(resourceId);
	
	                Document dom = pubResourceContext.getResourceDocument(uriStringBuffer.toString());
	                dom = PublishServiceUtil.getContentFromDocSrc(dom,
	                                                              "");
	
	                if(dom != null) {
	                	node = dom.getFirstChild();
	                    
	                    Node documentNode = dom.getFirstChild();
	                    Node diagramNode = null;
	                    if ("sketch:Document".compareTo(documentNode.getNodeName()) == 0)
	                        diagramNode = PublishServiceUtil.getChildElementByTagName(documentNode, "sketch:Diagram", 0);
	                    else if ("part:Document".compareTo(documentNode.getNodeName()) == 0) 
	                        diagramNode = PublishServiceUtil.getChildElementByTagName(documentNode, "part:Diagram", 0);
	
                        // The document element is replaced by the diagram element; this is null
                        // when the root is neither sketch:Document nor part:Document.
                        node = diagramNode;
                        
	                    mapNode(key, node, false);
	                }
	                
	                // This runs even when dom was null, in which case node is null and
	                // putNodesIntoMap does nothing.
	                if(master)
	                    putNodesIntoMap(pubResourceContext, node, keyHierarchy, true);
        		}
            } else {
                uriStringBuffer.append(key);

                Document dom = pubResourceContext.getResourceDocument(uriStringBuffer.toString());
                dom = PublishServiceUtil.getContentFromDocSrc(dom,
                                                              "");
                if(dom != null) {
                	// Detach the diagram element from the document element and move the document's
                	// other element children into it; the diagram node is what gets returned.
                    node = dom.getFirstChild();
                    
                    Node documentNode = node;
                    Node diagramNode = null;
                    if ("sketch:Document".compareTo(documentNode.getNodeName()) == 0)
                        diagramNode = PublishServiceUtil.getChildElementByTagName(documentNode, "sketch:Diagram", 0);
                    else if ("part:Document".compareTo(documentNode.getNodeName()) == 0) 
                        diagramNode = PublishServiceUtil.getChildElementByTagName(documentNode, "part:Diagram", 0);

                    // The diagram element is detached before the document's children are read, so
                    // the loop below sees only the other children and never tries to move the
                    // diagram into itself.
                    documentNode.removeChild(diagramNode);
                    
                    NodeList childNodeList = documentNode.getChildNodes();
                    Node primaryLayerNode = PublishServiceUtil.getChildElementByTagName(diagramNode, "PrimaryLayer", 0);

                    if(childNodeList != null) {
                        // insertBefore moves the child out of documentNode, so the live list
                        // shrinks by one; the index is stepped back so the next sibling, which now
                        // sits at this index, is not skipped.
                        for(int i = 0; i < childNodeList.getLength(); i++) {
                            Node childNode = childNodeList.item(i);

                            if(childNode.getNodeType() == Node.ELEMENT_NODE) {
                            	//  then we need to put these before the PrimaryLayer element
                                diagramNode.insertBefore(childNode, primaryLayerNode);
                                // the live list has lost the moved node, so stay on this index
                                i--;
                            }
                        }
                    }
                    
                    node = diagramNode;
                    if(node != null) {
                        NamedNodeMap attributes = node.getAttributes();
                        if(attributes != null) {
                            Node keyNode = attributes.getNamedItem("key");
                            if(keyNode != null) {
                                String keyNodeValue = keyNode.getNodeValue();
                                mapNode(keyNodeValue, node, false);
                            }
                        }
                    }
                    
                    // map the keyed nodes below the diagram node
                    putNodesIntoMap(pubResourceContext, node, keyHierarchy, false);
                }
            }

            return node;
        }

        private final void putNodesIntoMap(final PubResourceContext pubResourceContext,
                                           final Node parentNode,
                                           final List<String> keyHierarchy,
                                           final boolean overwrite) throws Exception {
            if(parentNode != null) {
                NodeList childNodeList = parentNode.getChildNodes();

                if(childNodeList != null) {
                    List<Node> reusedPartsToRemove = new LinkedList<Node>();
                    
                    // The length is cached, so it must be kept up to date by hand whenever a node
                    // is inserted into this list during the loop.
                    for(int i = 0, childNodeListLength = childNodeList.getLength(); i < childNodeListLength; i++) {
                        Node childNode = childNodeList.item(i);

                        if(childNode.getNodeType() == Node.ELEMENT_NODE) {
                            if(childNode.getNodeName().compareTo("Changes") == 0) {
                                // Change targets are resolved by XPath and mapped first, so
                                // processChanges can find subjects whose keys were not yet in the
                                // map.
                                preProcessChanges(parentNode, childNode, false);
                                processChanges(childNode, false);
                            } else {
                                NamedNodeMap attributes = childNode.getAttributes();
                                boolean doNormalKeyProcessing = true;
                                
                                if (childNode.getNodeName().compareTo("part:Reuse")==0) {
                                    if(attributes != null) {
                                        Node ref = attributes.getNamedItem("ref");
                                        Node key = attributes.getNamedItem("key");
                                        // The Reuse key is pushed before recursing so every keyed
                                        // node inside the reused resource is also mapped under
                                        // hierarchical keys that include it.
                                        keyHierarchy.add(key.getNodeValue());
                                        
                                        Node documentNode = getUIResource(pubResourceContext, 
                                                                          ref.getNodeValue(),
                                                                          keyHierarchy,
                                                                          false
                                                                          );
                                        if (documentNode != null) {
                                            // The node comes from another document, so it must be
                                            // imported into this parent's document before
                                            // insertBefore can accept it.
                                            documentNode = parentNode.getOwnerDocument().importNode(documentNode, true);
                                            // Keys are mapped on the imported copy, so later
                                            // lookups and changes hit the nodes that end up in
                                            // this tree, not the ones in the source document.
                                            putNodesIntoMap(pubResourceContext, documentNode, keyHierarchy, overwrite);
                                            // put the reused content in front of the part:Reuse element
                                            parentNode.insertBefore(documentNode, childNode);
                                            // The reused content was inserted before the current
                                            // child, so the live list grew by one. The length is
                                            // raised and the index advanced to keep pointing at
                                            // the part:Reuse element and not revisit it.
                                            childNodeListLength++;
                                            i++;
                                            
                                            // the part:Reuse element is removed from its parent after the loop
                                            reusedPartsToRemove.add(childNode);
                                            
                                            // The reused key is popped only when content was
                                            // found; when getUIResource returns null the key stays
                                            // on the hierarchy and prefixes every key built
                                            // afterwards.
                                            keyHierarchy.remove(keyHierarchy.size() - 1);
                                        }
                                    }
                                    doNormalKeyProcessing = false;
                                } 
                                
                                if(doNormalKeyProcessing) {
                                    if(childNode.hasChildNodes()) {
                                        putNodesIntoMap(pubResourceContext, childNode, keyHierarchy, overwrite);
                                    }
    
                                    if(attributes != null) {
                                        Node keyNode = attributes.getNamedItem("key");
                                        if(keyNode != null) {
                                            String keyNodeValue = keyNode.getNodeValue();
                                            mapNode(keyNodeValue, childNode, overwrite);
                                            
                                            // The plain key is always mapped; the hierarchical
                                            // forms are added only while inside at least one
                                            // part:Reuse.
                                            if(keyHierarchy.size() > 0) {
                                                String[] keys = constructKeys(keyHierarchy,
                                                                              keyNodeValue
                                                                              );
        
                                                for (String key : keys)
                                                    mapNode(key, childNode, overwrite);
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    } 
                    
                    // removed after the loop so the child indexes above stay valid
                    for (int i = 0; i < reusedPartsToRemove.size(); i++) {
                        Node toRemove = reusedPartsToRemove.get(i);
                        toRemove.getParentNode().removeChild(toRemove);
                    }
                }
            }
        }

        // Quotes a value as an XPath string literal, using concat() when it holds both quote kinds
        private static String toXPathLiteral(final String value) {
            if (value.indexOf('\'') == -1)
                return "'" + value + "'";
            if (value.indexOf('"') == -1)
                return "\"" + value + "\"";
            // Each single quote is split out into its own double-quoted piece. For example, a'b"c
            // becomes concat('a',"'",'b"c').
            return "concat('" + value.replace("'", "',\"'\",'") + "')";
        }

        private final void preProcessChanges(final Node parentNode,
                                             final Node changesNode,
                                             final boolean useLastKeySegment
                                             ) throws IllegalStateException, DOMException, IOException, HttpException, URISyntaxException {

            String parentKey = null;
            
		    // Assumes parentNode is an element; getAttributes() is null for other node types.
		    Node pKey = parentNode.getAttributes().getNamedItem("key");
		    if(pKey != null) {
		    	parentKey = pKey.getNodeValue();
		    }
            
            if(changesNode != null) {
                NodeList changesChildNodeList = changesNode.getChildNodes();

                if(changesChildNodeList != null) {
                    for(int i = 0, changesChildNodeListLength = changesChildNodeList.getLength(); i < changesChildNodeListLength; i++) {
                        Node changesChildNode = changesChildNodeList.item(i);

                        if(changesChildNode.getNodeType() == Node.ELEMENT_NODE) {
                            NamedNodeMap changesChildAttributes = changesChildNode.getAttributes();
                            Node keyNode = changesChildAttributes.getNamedItem("key");

                            if(keyNode != null) {
                                Node subjectNode = getNode(keyNode.getNodeValue());
                                
                                if(subjectNode == null) {
                                	// the key directly in the Changes element is not an absolute key, its relative to the parent key.
                                	
                                    String key = keyNode.getNodeValue();
                                    if(useLastKeySegment)
                                        key = key.substring(key.lastIndexOf('/') + 1);
                                    else
                                        key = key.substring(key.indexOf('/') + 1);
                                    
                                    // The query matches any element with the same local name and
                                    // the stripped key, skipping elements that themselves sit
                                    // inside a Changes block, so that other Changes entries are
                                    // never taken as the target.
                                    String query = new StringBuilder("//*[local-name()='").append(PublishServiceUtil.getLocalName(changesChildNode)).append("']").append("[@key=").append(toXPathLiteral(key)).append("]").append("[not(ancestor::Changes)]").toString();
                                    
                                    
                                    NodeList nodes = PublishServiceUtil.xPathQuery(parentNode, query);
                                    
                                    // if the query above has returned more than one result and we know
                                    // the parent key, then prepend the parent key and re-query
                                    if (nodes.getLength()>1) {
                                    	if (parentKey!=null) {
                                    		query = "//*[@key="+toXPathLiteral(parentKey)+"]"+query;
                                    	    nodes = PublishServiceUtil.xPathQuery(parentNode, query);
                                    	}
                                    } 

                                    if(nodes.getLength() == 1) {
                                        Node newNode = nodes.item(0);
                                        NamedNodeMap attributes = changesChildNode.getAttributes();
    
                                        if(attributes != null) {
                                            Node kNode = attributes.getNamedItem("key");
                                            if(kNode != null) {
                                                String newNodeValue = kNode.getNodeValue();
                                                // The match is mapped under the full key as written
                                                // in the Changes element, which is the key
                                                // processChanges looks up when useLastKeySegment is
                                                // false.
                                                mapNode(newNodeValue, newNode, false);
                                            }
                                        }
                                    } 
                                }
                            }
                        }
                    }
                }
            }
        }

        private final void processChanges(final Node changesNode,
                                          final boolean useLastKeySegment
                                          ) {
            if(changesNode != null) {
                NodeList changesChildNodeList = changesNode.getChildNodes();

                if(changesChildNodeList != null) {
                    for(int i = 0, changesChildNodeListLength = changesChildNodeList.getLength(); i < changesChildNodeListLength; i++) {
                        Node changesChildNode = changesChildNodeList.item(i);

                        if(changesChildNode.getNodeType() == Node.ELEMENT_NODE) {
                            NamedNodeMap changesChildAttributes = changesChildNode.getAttributes();
                            Node keyNode = changesChildAttributes.getNamedItem("key");

                            if(keyNode != null) {
                                String key = keyNode.getNodeValue();
                                if(useLastKeySegment)
                                    key = key.substring(key.lastIndexOf('/') + 1);
                                
                                Node subjectNode = getNode(key);
                                
                                if(subjectNode != null) {
                                    NamedNodeMap subjectNodeAttributes = subjectNode.getAttributes();
                                    for(int j = 0, changesChildAttributesLength = changesChildAttributes.getLength(); j < changesChildAttributesLength; j++) {
                                        Node changesChildAttribute = changesChildAttributes.item(j);
                                        // Every attribute of the change entry, including its key,
                                        // is copied onto the subject and replaces attributes of
                                        // the same name.
                                        subjectNodeAttributes.setNamedItem(subjectNode.getOwnerDocument().importNode(changesChildAttribute,
                                                                                                                     true
                                                                                                                     )
                                                                           );
                                    }

                                    applyChanges(subjectNode,
                                                 changesChildNode.getChildNodes()
                                                 );
                                }
                            }
                        }
                    }
                }
            }
        }

        private final void applyChanges(final Node subjectNode,
                                        final NodeList changeTaskNodeList
                                        ) {
            if(changeTaskNodeList != null) {
                for(int i = 0, changeTaskNodeListLength = changeTaskNodeList.getLength(); i < changeTaskNodeListLength; i++) {
                    Node changeTaskNode = changeTaskNodeList.item(i);

                    if(changeTaskNode.getNodeType() == Node.ELEMENT_NODE) {
                        String changeTaskNodeName = changeTaskNode.getNodeName();
                        // Only the first child with the task's name is updated.
                        Node subjectChildNode = PublishServiceUtil.getChildElementByTagName(subjectNode,
                                                                          changeTaskNodeName,
                                                                          0
                                                                          );
                        // A contents task is not applied to a child of that name; its own children
                        // are applied to the same subject.
                        if("contents".compareTo(changeTaskNodeName) == 0)
                            applyChanges(subjectNode,
                                         changeTaskNode.getChildNodes()
                                         );
                        else if("delete".compareTo(changeTaskNodeName) == 0) {
                            NamedNodeMap changeTaskAttributes = changeTaskNode.getAttributes();
                            Node keyNode = changeTaskAttributes.getNamedItem("key");
                            if(keyNode != null) {
                                // The delete key is looked up as written in the map, with no
                                // segment stripping, and does nothing if the key is unknown.
                                Node _subjectNode = getNode(keyNode.getNodeValue());
                                if(_subjectNode != null)
                                    _subjectNode.getParentNode().removeChild(_subjectNode);
                            }
                        } else {
                            if(subjectChildNode != null) {
                                NamedNodeMap changeTaskAttributes = changeTaskNode.getAttributes();
                                NamedNodeMap subjectChildAttributes = subjectChildNode.getAttributes();

                                for(int j = 0, changeTaskAttributesLength = changeTaskAttributes.getLength(); j < changeTaskAttributesLength; j++) {
                                    Node changesTaskAttribute = changeTaskAttributes.item(j);
                                    subjectChildAttributes.setNamedItem(subjectChildNode.getOwnerDocument().importNode(changesTaskAttribute,
                                                                                                                       true
                                                                                                                       )
                                                                        );
                                }

                                // Setting the text content replaces every child of the matched
                                // element, including child elements, with the task's text.
                                subjectChildNode.setTextContent(changeTaskNode.getTextContent());
                            } else {
                                Node cloneNode = subjectNode.getOwnerDocument().importNode(changeTaskNode,
                                                                                           true
                                                                                           );
                                // A base:description that is missing is added as the subject's
                                // first child, while other missing elements go into contents, or
                                // at the end when there is no contents element.
                                if("base:description".compareTo(changeTaskNode.getNodeName()) == 0) {
                                    Node firstChildNode = subjectNode.getFirstChild();

                                    if(firstChildNode == null)
                                        subjectNode.appendChild(cloneNode);
                                    else
                                        subjectNode.insertBefore(cloneNode,
                                                                 firstChildNode
                                                                 );
                                } else {
                                    Node contentsNode = PublishServiceUtil.getChildElementByTagName(subjectNode,
                                                                                  "contents",
                                                                                  0
                                                                                  );
                                    if(contentsNode == null)
                                        subjectNode.appendChild(cloneNode);
                                    else
                                        contentsNode.appendChild(cloneNode);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Builds one key per suffix of the hierarchy, each ending in the given key. For hierarchy
         * [a, b] and key k the result is ["a/b/k", "b/k"]. An empty hierarchy gives an empty
         * array, as does a null one.
         */
        private final String[] constructKeys(final List<String> keyHierarchy,
                                             final String key
                                             ) {
            String[] keys = new String[0];
            
            if(keyHierarchy != null) {
                keys = new String[keyHierarchy.size()];

                for(int i = 0; i < keys.length; i++) {
                    StringBuffer keyStringBuffer = new StringBuffer();

                    for(int j = i, keyHierarchySize = keyHierarchy.size(); j < keyHierarchySize; j++) {
                        String keyLevel = keyHierarchy.get(j);

                        keyStringBuffer.append(keyLevel);

                        if(j < keyHierarchySize - 1) {
                            keyStringBuffer.append('/');
                        }
                    }
                    
                    if(key != null) {
                        keyStringBuffer.append('/');
                        keyStringBuffer.append(key);
                    }
                    
                    keys[i] = keyStringBuffer.toString();
                }
            }
            
            return keys;
        }
    } 

    enum PaperSize {
    	A3 (0), A4 (1), A5 (2), B4 (3), B5 (4), EXECUTIVE (5), FOLIO (6), 
    	LEDGER (7), LEGAL (8), LETTER (9), ENVELOPE (10), QUARTO (11), 
    	STATEMENT (12), TABLOID (13), PAPER10x14 (14), PAPER11x17 (15);

        private int value;
    	PaperSize(int val) { value = val; }
    	public int getValue() { return value; }
    	/**
    	 * Returns null when no size has the given value.
    	 */
    	static public PaperSize getPaperSize(int val) {
    		for(PaperSize size: values())
    		{
    			if(size.getValue() == val) {
    				return size;
    			}
    		}
    		return null;
    	}
	}	

    public class ResponseBuilder {
        StringBuffer response = new StringBuffer("<html><body>");
        private boolean closed;

        public void addToResponse(String message) {
            // Once closeResponse has been called, further messages are ignored. Calling
            // closeResponse again still appends the closing tags a second time.
            if (closed)
                return;
            response.append(message);
            response.append("<br/>");
        }
        /**
         * @return string representation of the html page with message
         */
        public String closeResponse() {
            response.append("</body></html>");
            closed = true;
            return response.toString();
        }
    }
  
}
