package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.rrs.publish.TemplateMessages;
import com.ibm.rdm.fronting.server.util.Config;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.http.HttpException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LegacyPublishService {

	/*
	 * Loads UI resource documents, indexes their nodes by key, and applies
	 * change sets to them.
	 */
	private static class UIResourceSource {

		/**
		 * This maps keys to nodes. A node may be listed under several keys: its own key, the
		 * hierarchical keys from constructKeys, and the full keys of change entries.
		 */
		private Map<String, Node> keyToNodeMap = new HashMap<String, Node>();
		
		private void mapNode(String key, Node node, boolean overwrite) {
			// A key already present with a null value counts as absent here, so it is always
			// replaced.
			if ((overwrite || keyToNodeMap.get(key) == null)) {
				keyToNodeMap.put(key, node);
			}
		}
		
		private Node getNode(String key){
			if (key == null) {
				return null;
			}
			return keyToNodeMap.get(key);
		}
		
		/**
		 * Call this getUIResource from the top level: no hierarchy is necessary.
		 * The other getUIResource is designed for internal use only.
		 */
		public final Node getUIResource(PubResourceContext pubResourceContext, String key, boolean keepInMap)  throws Exception {
			return getUIResource(pubResourceContext, key, new LinkedList<String>(), keepInMap);
		}
		
		/**
		 * Tries to retrieve the UIResource if necessary from the server.
		 * 
		 * When retrieving the UIResource all nodes that have a key attribute are
		 * mapped to the uiResourceSource for future retrieval.
		 */
		public final Node getUIResource(PubResourceContext pubResourceContext, String key, List<String> keyHierarchy, boolean keepInMap)  throws Exception {
			Node node = null;

			// A key of the form "resourceId#nodeKey" names one node inside another resource. Only
			// the part after '#' is used as the map key, and the resource is fetched only when
			// that node is not mapped yet.
			int hashIndex = key.indexOf('#');
			StringBuffer uriStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
			uriStringBuffer.append("/resources/");
			if (hashIndex != -1) {
				String resourceId = key.substring(0, hashIndex);
				key = key.substring(hashIndex + 1);
				
				node = getNode(key);
				
				if (node == null) {
					uriStringBuffer.append(resourceId);
	
					Document dom = pubResourceContext.getResourceDocument(uriStringBuffer.toString());
					dom = PublishServiceUtil.getContentFromDocSrc(dom, "");
	
					if (dom != null) {
						node = dom.getFirstChild();
	
						Node documentNode = dom.getFirstChild();
	
						Node diagramNode = null;
	
						// extract the diagram from a whole sketch or part document
						if ("sketch:Document".compareTo(documentNode.getNodeName()) == 0) {
							diagramNode = PublishServiceUtil.getChildElementByTagName(documentNode, "sketch:Diagram", 0);
						} else if ("part:Document".compareTo(documentNode.getNodeName()) == 0) {
							diagramNode = PublishServiceUtil.getChildElementByTagName(documentNode, "part:Diagram", 0);
						}
						node = diagramNode;
	
						// With overwrite false, the first node mapped under a key wins. A later
						// resource with the same key does not replace it.
						mapNode(key, node, false);
						
					}
					if (keepInMap) {
						putNodesIntoMap(pubResourceContext, node, keyHierarchy, true);
					}
				}
			} else {
				uriStringBuffer.append(key);

				Document dom = pubResourceContext.getResourceDocument(uriStringBuffer.toString());
				dom = PublishServiceUtil.getContentFromDocSrc(dom, "");
				if (dom != null) {
					node = dom.getFirstChild();

					Node documentNode = node;

					Node diagramNode = null;
					// extract the diagram from a whole sketch or part document
					if ("sketch:Document".compareTo(documentNode.getNodeName()) == 0) {
						diagramNode = PublishServiceUtil.getChildElementByTagName(documentNode, "sketch:Diagram", 0);
					} else if ("part:Document".compareTo(documentNode.getNodeName()) == 0) {
						diagramNode = PublishServiceUtil.getChildElementByTagName(documentNode, "part:Diagram", 0);
					}

					// The diagram is detached first, and the document's other element children are
					// then moved into it ahead of PrimaryLayer, so the returned diagram node
					// carries that content with it.
					documentNode.removeChild(diagramNode);
					NodeList childNodeList = documentNode.getChildNodes();
					Node primaryLayerNode = PublishServiceUtil.getChildElementByTagName(diagramNode, "PrimaryLayer", 0);

					if (childNodeList != null) {
						for (int i = 0; i < childNodeList.getLength(); i++) {
							Node childNode = childNodeList.item(i);
							if (childNode.getNodeType() == Node.ELEMENT_NODE) {
								diagramNode.insertBefore(childNode, primaryLayerNode);
								// the moved node left the live list, so the next sibling is now at i
								i--;
							}
						}
					}

					node = diagramNode;
					if (node != null) {
						// map this directly if it has a key
						NamedNodeMap attributes = node.getAttributes();
						if (attributes != null) {
							Node keyNode = attributes.getNamedItem("key");
							if (keyNode != null){
								String keyNodeValue = keyNode.getNodeValue();
								mapNode(keyNodeValue, node, false);
							}
						}
					}

					// The nodes of a top-level resource never overwrite existing mappings. Only
					// the '#' branch, when keepInMap is set, maps with overwrite true.
					putNodesIntoMap(pubResourceContext, node, keyHierarchy, false);
				}
			}
			return node;
		}
		
		private final void putNodesIntoMap(
				PubResourceContext pubResourceContext, Node parentNode, List<String> keyHierarchy, boolean overwrite) throws Exception {
			if (parentNode == null){
				return; // bail
			}
			
			NodeList childNodeList = parentNode.getChildNodes();
			if (childNodeList == null) {
				return;
			}
			NamedNodeMap attributes;
			
			List<Node> reusedPartsToRemove = new LinkedList<Node>();
			
			int childNodeListLength = childNodeList.getLength();
			// The length is cached rather than re-read, so it has to be bumped by hand whenever a
			// node is inserted before the current child; otherwise the last children would be
			// skipped.
			for (int i = 0; i < childNodeListLength; i++) {
				Node childNode = childNodeList.item(i);
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					 if (childNode.getNodeName().compareTo("Changes") == 0){
						// Change entries whose keys are not mapped yet are resolved by XPath
						// before processChanges runs, so that processChanges can find their
						// subjects through getNode.
						preProcessChanges(parentNode, childNode, false);
						processChanges(childNode, false);
					}else{
						attributes = childNode.getAttributes();
	
						if (childNode.getNodeName().compareTo("part:Reuse") == 0) {
							if (attributes != null) {
								Node ref = attributes.getNamedItem("ref");
								Node key = attributes.getNamedItem("key");
								// The reuse key is pushed before recursing so that nodes inside
								// the reused part are also mapped under hierarchical keys such as
								// "outer/inner/key"; it is popped only when the fetched part is
								// not null.
								keyHierarchy.add(key.getNodeValue());
								// A reuse ref containing '#' fetches from the key map first and
								// only goes to the server if that key is not mapped yet.
								Node documentNode = getUIResource(pubResourceContext, ref.getNodeValue(), keyHierarchy, false);
								if (documentNode != null){
									Document ownerDocument = parentNode.getOwnerDocument();
									documentNode = ownerDocument.importNode(documentNode, true);
									
									// The imported copy is indexed before it is inserted, so its
									// nodes are mapped while they still sit under the imported
									// root rather than under the parent.
									putNodesIntoMap(pubResourceContext, documentNode, keyHierarchy, overwrite);
									// add in the node
									 parentNode.insertBefore(documentNode, childNode);

									// increase childNodeListLength and i to account for the inserted node,
									// so that the loop goes on after the reuse node
									childNodeListLength++;
									i++;

									// add the reuse node to the list to come out at the end of the processing
									reusedPartsToRemove.add(childNode);
									
									// remove the key that we added earlier since we are done adding what it specifies
									keyHierarchy.remove(keyHierarchy.size()-1);
								}								
							}
						} else {
	
							if (childNode.hasChildNodes()) {
								putNodesIntoMap(pubResourceContext, childNode, keyHierarchy, overwrite);
							}
	
							if (attributes != null) {
								// map this directly if it has a key
								Node keyNode = attributes.getNamedItem("key");
								if (keyNode != null){
									String keyNodeValue = keyNode.getNodeValue();
									mapNode(keyNodeValue, childNode, overwrite);
									
									if (keyHierarchy.size() > 0){
										String[] keys = constructKeys(keyHierarchy, keyNodeValue);
										for (String key : keys) {
											mapNode(key, childNode, overwrite);
										} 
									}
								}
							}
						}
					}
				}
			}
			
			// for each reused node remove it
			for (int i = 0; i < reusedPartsToRemove.size(); i++) {
				Node toRemove = reusedPartsToRemove.get(i);
				toRemove.getParentNode().removeChild(toRemove);
			}
		}

		private final void preProcessChanges(
				Node parentNode,
				Node changesNode, 
				boolean splitKey) throws IllegalStateException, DOMException, IOException,
				HttpException, URISyntaxException {
			
			String parentKey = null;
			Node pKey = parentNode.getAttributes().getNamedItem("key");
			if (pKey != null){
				parentKey = pKey.getNodeValue();
			}
			
			if (changesNode == null) {
				return;
			}
			NodeList changesChildNodeList = changesNode.getChildNodes();
			if (changesChildNodeList == null) {
				return;
			}
			NamedNodeMap changesChildAttributes;
			int changesChildNodeListLength = changesChildNodeList.getLength();
			for (int i = 0; i < changesChildNodeListLength; i++) {
				Node changesChildNode = changesChildNodeList.item(i);
				if (changesChildNode.getNodeType() == Node.ELEMENT_NODE) {
					changesChildAttributes = changesChildNode.getAttributes();
					Node keyNode = changesChildAttributes.getNamedItem("key");
					
					if (keyNode != null) {
						
						Node subjectNode = getNode(keyNode.getNodeValue());
						
						if (subjectNode == null) {
							String key = keyNode.getNodeValue();
							if (splitKey) {
								key = key.substring(key.lastIndexOf('/')+1);
							} else {
								// Without splitKey, everything up to the first '/' is dropped. For
								// example, "a/b/c" becomes "b/c"; with splitKey, only "c" would
								// remain.
								key = key.substring(key.indexOf('/')+1);
							}
							
							String query = 
								"//*[local-name()='" + PublishServiceUtil.getLocalName(changesChildNode) + "']" 
								+ "[@key='" + key + "']" 
								+ "[not(ancestor::Changes)]";
							
							NodeList nodes = PublishServiceUtil.xPathQuery(parentNode, query);
							
							// When the key is ambiguous, the search is narrowed to descendants of
							// the element carrying the parent's key. A match is mapped only when
							// exactly one node is found.
							if (nodes.getLength() > 1){
								if (parentKey != null){
									query = "//*[@key='"+parentKey+"']" + query; // prepend parent key to query
									nodes = PublishServiceUtil.xPathQuery(parentNode, query);
								}
							}
							
							if (nodes.getLength() == 1){
								Node newNode = nodes.item(0);
								NamedNodeMap attributes = changesChildNode.getAttributes();
								if (attributes != null) {
									// map this directly if it has a key
									Node kNode = attributes.getNamedItem("key");
									if (kNode != null){
										String newNodeValue = kNode.getNodeValue();
										// The mapping goes under the full, unstripped change key,
										// which is the same string processChanges looks up when
										// splitKey is false.
										mapNode(newNodeValue, newNode, false);
									}
								}
							}
						}
					}
				}
			}
		}

		private final void processChanges(
				Node changesNode, 
				boolean splitKey) {
			if (changesNode == null) {
				return;
			}

			NodeList changesChildNodeList = changesNode.getChildNodes();
			if (changesChildNodeList == null) {
				return;
			}
			NamedNodeMap changesChildAttributes;
			NamedNodeMap subjectNodeAttributes;
			int changesChildNodeListLength = changesChildNodeList.getLength();
			for (int i = 0; i < changesChildNodeListLength; i++) {
				Node changesChildNode = changesChildNodeList.item(i);
				if (changesChildNode.getNodeType() == Node.ELEMENT_NODE) {
					changesChildAttributes = changesChildNode.getAttributes();
					Node keyNode = changesChildAttributes.getNamedItem("key");
					
					if (keyNode != null) {
					
						String key = keyNode.getNodeValue();
						if (splitKey) {
							key = key.substring(key.lastIndexOf('/')+1);
						}
						
						Node subjectNode = getNode(key);
						
						if (subjectNode != null) {
							subjectNodeAttributes = subjectNode.getAttributes();
							
							int changesChildAttributesLength = changesChildAttributes.getLength();
							for (int j = 0; j < changesChildAttributesLength; j++) {
								Node changesChildAttribute = changesChildAttributes.item(j);
								// Every attribute of the change entry, including "key", is copied
								// onto the subject and replaces any attribute of the same name.
								subjectNodeAttributes.setNamedItem(subjectNode.getOwnerDocument().importNode(changesChildAttribute, true));
							}
							
							applyChanges(subjectNode, changesChildNode.getChildNodes());
						}
					}
				}
			}
		}
		
		private final void applyChanges(Node subjectNode, NodeList changeTaskNodeList) {
			if (changeTaskNodeList == null) {
				return;
			}
			
			String changeTaskNodeName;
			Node subjectChildNode;
			NamedNodeMap changeTaskAttributes;
			NamedNodeMap subjectChildAttributes;
			
			int changeTaskNodeListLength = changeTaskNodeList.getLength();
			for (int i = 0; i < changeTaskNodeListLength; i++) {
				Node changeTaskNode = changeTaskNodeList.item(i);
				if (changeTaskNode.getNodeType() == Node.ELEMENT_NODE) {
					changeTaskNodeName = changeTaskNode.getNodeName();
					
					// This lookup runs for every task, even for "contents" and "delete", which do
					// not use it.
					subjectChildNode = PublishServiceUtil.getChildElementByTagName(subjectNode, changeTaskNodeName, 0);
					
					if ("contents".compareTo(changeTaskNodeName) == 0){
						// A "contents" task is flattened, so its children are applied to the same
						// subject rather than to a child node.
						applyChanges(subjectNode, changeTaskNode.getChildNodes());
					}else if ("delete".compareTo(changeTaskNodeName) == 0){
						
						changeTaskAttributes = changeTaskNode.getAttributes();
						Node keyNode = changeTaskAttributes.getNamedItem("key");
						
						if (keyNode != null) {						
							Node _subjectNode = getNode(keyNode.getNodeValue());
							if (_subjectNode != null) {
								_subjectNode.getParentNode().removeChild(_subjectNode);
							}
						}
					}else{
						if (subjectChildNode != null){
							changeTaskAttributes = changeTaskNode.getAttributes();
							subjectChildAttributes = subjectChildNode.getAttributes();
								
							int changeTaskAttributesLength = changeTaskAttributes.getLength();
							for (int j = 0; j < changeTaskAttributesLength; j++) {
								Node changesTaskAttribute = changeTaskAttributes.item(j);
								subjectChildAttributes.setNamedItem(subjectChildNode.getOwnerDocument().importNode(changesTaskAttribute, true));
							}
								
							// Replacing the text content also replaces any child elements the
							// matched node had.
							subjectChildNode.setTextContent(changeTaskNode.getTextContent());
						}else{
							Node cloneNode = subjectNode.getOwnerDocument().importNode(changeTaskNode, true);
							
							 // A new base:description is placed first under the subject. Other new
							 // elements go into the subject's contents element if there is one,
							 // and otherwise are appended to the subject.
							 if ("base:description".compareTo(changeTaskNode.getNodeName()) == 0) {
								
								Node firstChildNode = subjectNode.getFirstChild();
								
								if (firstChildNode == null) {	
									subjectNode.appendChild(cloneNode);
								}else{
									subjectNode.insertBefore(cloneNode, firstChildNode);
								}
							} else {
							
								Node contentsNode = PublishServiceUtil.getChildElementByTagName(subjectNode, "contents", 0);
		
								if (contentsNode == null) {	
									subjectNode.appendChild(cloneNode);
								}else{
									contentsNode.appendChild(cloneNode);
								}
						
							}
						}
					}
				}
			}
		}

		/**
		 * This builds one key per suffix of the hierarchy, each ending with the key. For example,
		 * hierarchy [A,B] and key k give ["A/B/k", "B/k"]. An empty or null hierarchy gives an
		 * empty array.
		 */
		private final String[] constructKeys(List<String> keyHierarchy, String key) {
			String[] keys = new String[0];
			
			if (keyHierarchy != null) {
				keys = new String[keyHierarchy.size()];
				
				for (int i = 0; i < keys.length; i++) {
					StringBuffer keyStringBuffer = new StringBuffer();

					int keyHierarchySize = keyHierarchy.size();
					for (int j = i; j < keyHierarchySize; j++) {
						String keyLevel = keyHierarchy.get(j);
						keyStringBuffer.append(keyLevel);
						if (j < keyHierarchySize - 1) {
							keyStringBuffer.append('/');
						}
					}
					// A null key yields only the joined hierarchy, without a trailing '/'.
					if (key != null){
						keyStringBuffer.append('/');
						keyStringBuffer.append(key);
					}
					
					keys[i] = keyStringBuffer.toString();
				}
			}
			return keys;
		}
	}

	/**
	 * If the string matches a template message name, substitute that message.
	 */
	private String substituteTemplateMessage(String label) {
		// Labels such as "%templateMessages_X" are resolved by reflection to the public static
		// field X of TemplateMessages. Any lookup failure leaves the label unchanged.
		if (label != null && label.startsWith("%templateMessages_")) {
			String key = label.substring("%templateMessages_".length());
			try {
				Field field = TemplateMessages.class.getField(key);
				label = (String) field.get(null);
			} catch (Exception e) {
				// not a message to substitute
			}
		}
		return label;
	}

}
