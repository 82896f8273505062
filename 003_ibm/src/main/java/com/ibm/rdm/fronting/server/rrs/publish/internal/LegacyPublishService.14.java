package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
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

	
	private static boolean isInternalUserAgent(RestParams context) {
		
		// A request with no User-Agent counts as internal; otherwise only a User-Agent containing
		// "JazzHttpClient" does.
		boolean result = true;
		String ua = context.getUserAgent();
		if(ua != null) {
			if(ua.indexOf("JazzHttpClient") >= 0) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	private static class OrderedManifest extends Manifest{

		private Map<String, Attributes> orderedAttributes;
		
		public OrderedManifest(FileInputStream fileInputStream)
				throws IOException {
			super(fileInputStream);
		}
		
		public Map<String, Attributes> getOrderedAttributes(){
			if(orderedAttributes == null){
				orderedAttributes = new LinkedHashMap<String,Attributes>();
			}
			return orderedAttributes;
		}

		@Override
		public Attributes getAttributes(String name) {
			// Unknown section names get a new empty entry recorded in both maps, so
			// getOrderedAttributes keeps first-request order.
			Attributes attr = getEntries().get(name);
			if(attr == null) {
			    attr = new Attributes();
			    getEntries().put(name, attr);
				getOrderedAttributes().put(name, attr);
			}
			return attr;
		}
	}

	enum PaperSize {
		A3(0), A4(1), A5(2), B4(3), B5(4), EXECUTIVE(5), FOLIO(6), LEDGER(7), LEGAL(8), LETTER(9), ENVELOPE(10), QUARTO(
				11), STATEMENT(12), TABLOID(13), PAPER10x14(14), PAPER11x17(15);

		private int value;

		PaperSize(int val) {
			value = val;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Returns null when no constant has the given value, e.g. any value outside 0 to 15.
		 */
		public static PaperSize getPaperSize(int val) {
			for (PaperSize ps : PaperSize.values()) {
				if (ps.getValue() == val)
					return ps;
			}
			return null;
		}
	}

	public class ResponseBuilder {
		StringBuffer response = new StringBuffer("<html><body>");

		private boolean closed;

		public void addToResponse(String message) {
			// After closeResponse, further messages are dropped, but calling closeResponse again
			// appends a second closing tag.
			if (!closed) {
				response.append(message);
				response.append("<br/>");
			}
		}

		public String closeResponse() {
			response.append("</body></html>");
			closed = true;
			return response.toString();
		}
	}

	/**
	 * The Class UIResourceSource, which extracts and stores an xml
	 * composite from a model directly that contains modified UI resources
	 * (UIResources) that are different from the UIResource nodes that exist
	 * within the model element. The Class will resolve the diffs and provide
	 * the resolved UIResources if modifications were made.
	 */
	private static class UIResourceSource {

		/**
		 * The Class NodeValueMap maps from a string to a an xml element with an
		 * optional resource id.
		 */
		private class NodeValueMap {

			/** The node. */
			private Node node;

			/** The resource id. */
			private String resourceId;

			/**
			 * Instantiates a new node value map.
			 * 
			 * @param node
			 *            the xml element
			 * @param resourceId
			 *            the resource id
			 */
			public NodeValueMap(Node node, String resourceId) {
				this.node = node;
				this.resourceId = resourceId;
			}

			/**
			 * Gets the node.
			 * 
			 * @return the xml element
			 */
			public Node getNode() {
				return node;
			}

			/**
			 * Sets the node.
			 * 
			 * @param node
			 *            the new xml element
			 */
			public void setNode(Node node) {
				this.node = node;
			}

			/**
			 * Gets the resource id.
			 * 
			 * @return the resource id
			 */
			public String getResourceId() {
				return resourceId;
			}

			/**
			 * Sets the resource id.
			 * 
			 * @param resourceId
			 *            the new resource id
			 */
			public void setResourceId(String resourceId) {
				this.resourceId = resourceId;
			}

		}

		/** The key to node map. */
		private final Map<String, NodeValueMap> keyToNodeMap = new HashMap<String, NodeValueMap>();

		/**
		 * Map node to a given key.
		 * 
		 * @param key
		 *            the key used to access values in the map
		 * @param node
		 *            the xml element
		 * @param force
		 *            force the mapping
		 */
		private void mapNode(String key, Node node, boolean force) {
			mapNode(key, node, null, force);
		}

		/**
		 * Map node to a key.
		 * 
		 * @param key
		 *            the key
		 * @param node
		 *            the xml element
		 * @param resourceId
		 *            the resource id
		 * @param force
		 *            the force, if true will force the mapping of the key to
		 *            node
		 */
		private void mapNode(String key, Node node, String resourceId,
				boolean force) {
			// Without force the first mapping for a key is kept and later ones are ignored.
			if (force || keyToNodeMap.get(key) == null) {
				NodeValueMap valueMap = new NodeValueMap(node, resourceId);
				keyToNodeMap.put(key, valueMap);
			}
		}

		/**
		 * Gets the resource id.
		 * 
		 * @param key
		 *            the key associated with the resource id
		 * @return the resource id
		 */
		private String getResourceId(String key) {
			if (key == null)
				return null;
			NodeValueMap nodeValueMap = keyToNodeMap.get(key);
			if (nodeValueMap != null)
				return nodeValueMap.getResourceId();
			return null;
		}

		/**
		 * Gets the node.
		 * 
		 * @param key
		 *            the key
		 * @return the UIResource represented as an xml element
		 */
		private Node getNode(String key) {
			if (key == null)
				return null;
			NodeValueMap nodeValueMap = keyToNodeMap.get(key);
			if (nodeValueMap != null)
				return nodeValueMap.getNode();
			return null;
		}

		/**
		 * Gets the UI resource.
		 * 
		 * @param pubResourceContext
		 *            the pub resource context contains the resource
		 * @param key
		 *            the key
		 * @param master
		 *            the master, if false, will not drill into the UIResource,
		 *            just return the value it was invoked with
		 * @return the ui resource
		 * @throws Exception
		 *             the exception
		 */
		public final Node getUIResource(PubResourceContext pubResourceContext,
				String key, boolean master) throws Exception {
			return getUIResource(pubResourceContext, key, new LinkedList(),
					master);
		}

		/**
		 * Gets the UI resource.
		 * 
		 * @param pubResourceContext
		 *            the pub resource context contains the resource
		 * @param key
		 *            the key
		 * @param keyHierarchy
		 *            the key hierarchy
		 * @param master
		 *            the master, if false, will not drill into the UIResource,
		 *            just return the value it was invoked with
		 * @return the UI resource
		 * @throws Exception
		 *             the exception
		 */
		public final Node getUIResource(PubResourceContext pubResourceContext,
				String key, List<String> keyHierarchy, boolean master)
				throws Exception {
			Node node = null;
			// A key of the form "resourceId#key" names an element inside another resource; a key
			// without '#' names a whole resource by id or full URL.
			int hashIndex = key.indexOf('#');
			StringBuffer uriStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
			uriStringBuffer.append("/resources/");
			if (hashIndex != -1) {
				String resourceId = key.substring(0, hashIndex);
				key = key.substring(hashIndex + 1);
				node = getNode(key);
				if (node != null) {
					// A cached node mapped from a different resource does not count as a hit, so
					// the same element key in two resources is fetched again.
					if (getResourceId(key) != null
							&& !getResourceId(key).equals(resourceId)) {
						node = null;
					}
				}
				if (node == null) {
					uriStringBuffer.append(resourceId);
					Document dom = pubResourceContext.getResourceDocument(uriStringBuffer.toString());
					dom = PublishServiceUtil.getContentFromDocSrc(dom,"");
					if (dom != null) {
						node = dom.getFirstChild();
						Node documentNode = dom.getFirstChild();
						Node diagramNode = null;
						if ("sketch:Document".compareTo(documentNode
								.getNodeName()) == 0) {
							diagramNode = PublishServiceUtil.getChildElementByTagName(
									documentNode, "sketch:Diagram", 0);
						} else if ("part:Document".compareTo(documentNode
								.getNodeName()) == 0) {
							diagramNode = PublishServiceUtil.getChildElementByTagName(
									documentNode, "part:Diagram", 0);
						}
						node = diagramNode;
						// Not forced, so an earlier mapping of this key wins over the fetched
						// diagram.
						mapNode(key, node, resourceId, false);
					}
					// Only the master call walks the fetched diagram, with overwrite set so its
					// nodes replace earlier mappings for the same keys.
					if(master) {
						putNodesIntoMap(pubResourceContext,node,keyHierarchy, true);
					}
				}
			} else {
				// A full resource URL under this server's /resources/ path is reduced to its last
				// segment so the URL is not built twice.
				if(key.startsWith(uriStringBuffer.toString())) {
					key = URIUtil.parse(key).toLastSegment();
				}
				uriStringBuffer.append(key);
				Document dom = pubResourceContext.getResourceDocument(uriStringBuffer.toString());
				dom = PublishServiceUtil.getContentFromDocSrc(dom,"");
				if (dom != null) {
					node = dom.getFirstChild();
					Node documentNode = node;
					Node diagramNode = null;
					if ("sketch:Document".compareTo(documentNode.getNodeName()) == 0) {
						diagramNode = PublishServiceUtil.getChildElementByTagName(
								documentNode, "sketch:Diagram", 0);
					} else if ("part:Document".compareTo(documentNode
							.getNodeName()) == 0) {
						diagramNode = PublishServiceUtil.getChildElementByTagName(
								documentNode, "part:Diagram", 0);
					}
					// The diagram is detached and the other element children of the document are
					// moved into it ahead of PrimaryLayer, so the returned diagram carries them.
					// This assumes the document is sketch:Document or part:Document; otherwise
					// diagramNode stays null.
					documentNode.removeChild(diagramNode);
					NodeList childNodeList = documentNode.getChildNodes();
					Node primaryLayerNode = PublishServiceUtil.getChildElementByTagName(diagramNode,"PrimaryLayer", 0);
					if (childNodeList != null) {
						// insertBefore moves each child out of documentNode, which shrinks this
						// live list; an element that slides into the current index is then skipped
						// by i++.
						for (int i = 0; i < childNodeList.getLength(); i++) {
							Node childNode = childNodeList.item(i);
							if (childNode.getNodeType() == Node.ELEMENT_NODE) {
								diagramNode.insertBefore(childNode,primaryLayerNode);
							}
						}
					}
					node = diagramNode;
					if (node != null) {
						NamedNodeMap attributes = node.getAttributes();
						if (attributes != null) {
							Node keyNode = attributes.getNamedItem("key");
							if (keyNode != null) {
								String keyNodeValue = keyNode.getNodeValue();
								mapNode(keyNodeValue, node, key, false);
							}
						}
					}
					// Not forced, so mappings made by earlier passes are kept for reused content.
					putNodesIntoMap(pubResourceContext,node,keyHierarchy, false);
				}
			}
			return node;
		}

		/**
		 * Put nodes into a map.
		 * 
		 * @param pubResourceContext
		 *            the pub resource context
		 * @param parentNode
		 *            the parent node
		 * @param keyHierarchy
		 *            the key hierarchy allows hierarchy based keys into the map
		 * @param overwrite
		 *            replace existing mappings for the same key
		 * @throws Exception
		 *             the exception
		 */
		private final void putNodesIntoMap(PubResourceContext pubResourceContext, Node parentNode, List<String> keyHierarchy, boolean overwrite) throws Exception {
			if (parentNode != null) {
				NodeList childNodeList = parentNode.getChildNodes();
				if (childNodeList != null) {
					// reused parts are collected here and removed after the
					// loop, so the live child list is not shifted while
					// iterating over it.
					List<Node> reusedPartsToRemove = new LinkedList<Node>();
					int childNodeListLength = childNodeList.getLength();
					// The length is captured once and bumped by hand: inserting an imported reuse
					// before childNode shifts the live list by one, so both the bound and i move
					// forward to skip the inserted node and land back on the next original
					// sibling.
					for (int i = 0; i < childNodeListLength; i++) {
						Node childNode = childNodeList.item(i);
						if (childNode.getNodeType() == Node.ELEMENT_NODE) {
							if (childNode.getNodeName()
									.compareTo("Changes") == 0) {
								// The subject lookup in preProcessChanges must run first so
								// processChanges can find nodes whose change key is not mapped
								// yet.
								preProcessChanges(parentNode, childNode, false);
								processChanges(childNode, false);
							} else { 
								NamedNodeMap attributes = childNode
										.getAttributes();
								if (childNode.getNodeName().compareTo(
										"part:Reuse") == 0) {
									if (attributes != null) {
										Node ref = attributes
												.getNamedItem("ref");
										Node key = attributes
												.getNamedItem("key");
										// The reuse key is pushed before descending so nested keys
										// are mapped under it; it is popped only when the reused
										// document resolves, so a null result leaves the key on
										// the list for later siblings.
										keyHierarchy.add(key.getNodeValue());
										
										Node documentNode = getUIResource(
												pubResourceContext,
												ref.getNodeValue(),
												keyHierarchy, false);
										if (documentNode != null) {
											// The fetched diagram belongs to another Document and
											// must be imported before it can be inserted here;
											// deep import copies the whole subtree.
											documentNode = parentNode
													.getOwnerDocument().importNode(
															documentNode, true);
					
											// The imported copy is mapped before insertion, so
											// keys inside it resolve to the nodes that end up in
											// this tree.
											putNodesIntoMap(pubResourceContext,
													documentNode, keyHierarchy, overwrite);
											parentNode.insertBefore(documentNode,
													childNode);
											// Keeps the loop bound in step with the one node just
											// inserted into the live child list; without it the
											// last original child would never be visited.
											childNodeListLength++;
											// Steps past the inserted reuse content, which
											// putNodesIntoMap already walked above, so it is not
											// mapped a second time.
											i++;
											// The part:Reuse element is only removed after the
											// loop, since removing it now would shift the live
											// list under the index.
											reusedPartsToRemove.add(childNode);
											keyHierarchy.remove(keyHierarchy
													.size() - 1);
										}
									}
								} else {
									if (childNode.hasChildNodes()) {
										putNodesIntoMap(pubResourceContext,
												childNode, keyHierarchy, overwrite);
									}
									if (attributes != null) {
										Node keyNode = attributes
												.getNamedItem("key");
										if (keyNode != null) {
											String keyNodeValue = keyNode
													.getNodeValue();
											mapNode(keyNodeValue, childNode, overwrite);
											// Besides the plain key, the node is mapped under
											// every suffix of the reuse path. For hierarchy [a, b]
											// and key k this adds "a/b/k" and "b/k".
											if (keyHierarchy.size() > 0) {
												String[] keys = constructKeys(
														keyHierarchy,
														keyNodeValue);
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
					// Each removal goes through the node's current parent, so it works wherever
					// the reuse element sits.
					for(int i=0;i<reusedPartsToRemove.size();i++){
						Node toRemove = reusedPartsToRemove.get(i);
						toRemove.getParentNode().removeChild(toRemove);
					}
					
				}
			}

		}

		/**
		 * Pre process changes to attempt to find the subject of a Changes
		 * reference. This is a pre-processing step.
		 * 
		 * @param parentNode
		 *            the parent node of the Changes node.
		 * @param changesNode
		 *            the Changes node
		 * @param useLastKeySegment
		 *            use only the last segment of the key given in the
		 *            Changes reference
		 * @throws IllegalStateException
		 *             the illegal state exception
		 * @throws DOMException
		 *             the DOM exception
		 * @throws IOException
		 *             Signals that an I/O exception has occurred.
		 * @throws HttpException
		 *             the http exception
		 * @throws URISyntaxException
		 *             the URI syntax exception
		 */
		private final void preProcessChanges(Node parentNode, Node changesNode,
				boolean useLastKeySegment) throws IllegalStateException,
				DOMException, IOException, HttpException, URISyntaxException {
			String parentKey = null;
			Node parentKeyNode = parentNode.getAttributes().getNamedItem("key");
			if (parentKeyNode != null) {
				parentKey = parentKeyNode.getNodeValue();
			}
			if (changesNode != null) {
				NodeList changesChildNodeList = changesNode.getChildNodes();
				if (changesChildNodeList != null) {
					int changesChildNodeListLength = changesChildNodeList
							.getLength();
					for (int i = 0; i < changesChildNodeListLength; i++) {
						Node changesChildNode = changesChildNodeList.item(i);
						if (changesChildNode.getNodeType() == Node.ELEMENT_NODE) {
							NamedNodeMap changesChildAttributes = changesChildNode
									.getAttributes();
							Node keyNode = changesChildAttributes
									.getNamedItem("key");
							if (keyNode != null) {
								Node subjectNode = getNode(keyNode
										.getNodeValue());
								// subject node not found, try to find within
								// parent
								if (subjectNode == null) {
									String key = keyNode.getNodeValue();
									if (useLastKeySegment) {
										key = PublishServiceUtil.getSlug(key);
									} else {
										// strip off the first key segment
										key = key.substring(key.indexOf('/') + 1);
									}
									// find the subject node using the parent
									// node and an xpath string based on the key
									String query = new StringBuilder(
											"//*[local-name()='").append(
											PublishServiceUtil.getLocalName(changesChildNode))
											.append("']").append("[@key='")
											.append(key).append("'][not(ancestor::Changes)]")
											.toString();
									NodeList nodes = PublishServiceUtil.xPathQuery(
											parentNode, query);
									// having more than one result , try to use
									// parent key to filter result
									if (nodes.getLength() > 1 && parentKey != null) {
										query = new StringBuilder("//*[@key='")
												.append(parentKey).append("']")
												.append(query).toString();
										nodes = PublishServiceUtil.xPathQuery(parentNode,
												query);
									}
									// a single match: map the change key to
									// the found node
									if (nodes.getLength() == 1) {
										Node newNode = nodes.item(0);
										NamedNodeMap attributes = changesChildNode
												.getAttributes();
										if (attributes != null) {
											Node kNode = attributes
													.getNamedItem("key");
											if (kNode != null) {
												String newNodeValue = kNode
														.getNodeValue();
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

		/**
		 * Process changes. This method takes each child of a Changes node,
		 * looks up the mapped node with the same key, copies the child's
		 * attributes onto it and applies the child's change tasks to it.
		 * 
		 * @param changesNode
		 *            the changes node
		 * @param useLastKeySegment
		 *            the use last key segment
		 */
		private final void processChanges(Node changesNode,
				boolean useLastKeySegment) {
			if (changesNode != null) {
				NodeList changesChildNodeList = changesNode.getChildNodes();
				if (changesChildNodeList != null) {
					int changesChildNodeListLength = changesChildNodeList
							.getLength();
					for (int i = 0; i < changesChildNodeListLength; i++) {
						Node changesChildNode = changesChildNodeList.item(i);
						if (changesChildNode.getNodeType() == Node.ELEMENT_NODE) {
							NamedNodeMap changesChildAttributes = changesChildNode
									.getAttributes();
							Node keyNode = changesChildAttributes
									.getNamedItem("key");
							if (keyNode != null) {
								String key = keyNode.getNodeValue();
								if (useLastKeySegment) {
									key = PublishServiceUtil.getSlug(key);
								}
								Node subjectNode = getNode(key);
								if (subjectNode != null) {
									NamedNodeMap subjectNodeAttributes = subjectNode
											.getAttributes();
									int changesChildAttributesLength = changesChildAttributes
											.getLength();
									// Every attribute of the change entry, including its key, is
									// copied onto the subject, replacing attributes of the same
									// name.
									for (int j = 0; j < changesChildAttributesLength; j++) {
										Node changesChildAttribute = changesChildAttributes
												.item(j);
										subjectNodeAttributes
												.setNamedItem(subjectNode
														.getOwnerDocument()
														.importNode(
																changesChildAttribute,
																true));
									}
									applyChanges(subjectNode, changesChildNode
											.getChildNodes());
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Apply changes to a subject node. The method modifies attributes and
		 * adds/removes and modifies textContent and element parts of a
		 * UIResource element. This method is generally called during
		 * processChanges.
		 * 
		 * @param subjectNode
		 *            the subject node
		 * @param changeTaskNodeList
		 *            the change task node list
		 */
		private final void applyChanges(Node subjectNode,
				NodeList changeTaskNodeList) {
			if (changeTaskNodeList != null) {
				int changeTaskNodeListLength = changeTaskNodeList.getLength();
				for (int i = 0; i < changeTaskNodeListLength; i++) {
					Node changeTaskNode = changeTaskNodeList.item(i);
					if (changeTaskNode.getNodeType() == Node.ELEMENT_NODE) {
						String changeTaskNodeName = changeTaskNode
								.getNodeName();
						// Looked up before branching but used only by the last branch, for tasks
						// that change an existing child of the same tag name.
						Node subjectChildNode = PublishServiceUtil.getChildElementByTagName(
								subjectNode, changeTaskNodeName, 0);
						if ("contents".compareTo(changeTaskNodeName) == 0) {
							// A contents task is applied to the subject itself, not to its
							// contents child, so tasks inside it address the subject's direct
							// children.
							applyChanges(subjectNode, changeTaskNode
									.getChildNodes());
						} else if ("delete".compareTo(changeTaskNodeName) == 0) {
							NamedNodeMap changeTaskAttributes = changeTaskNode
									.getAttributes();
							Node keyNode = changeTaskAttributes
									.getNamedItem("key");
							if (keyNode != null) {
								Node targetNode = getNode(keyNode
										.getNodeValue());
								if (targetNode != null) {
									// The target is found by key across the whole map, so it may
									// sit anywhere in the tree, not only under the subject.
									targetNode.getParentNode().removeChild(
											targetNode);
								}
							}
						} else {
							if (subjectChildNode != null) {
								NamedNodeMap changeTaskAttributes = changeTaskNode
										.getAttributes();
								NamedNodeMap subjectChildAttributes = subjectChildNode
										.getAttributes();
								int changeTaskAttributesLength = changeTaskAttributes
										.getLength();
								for (int j = 0; j < changeTaskAttributesLength; j++) {
									Node changesTaskAttribute = changeTaskAttributes
											.item(j);
									subjectChildAttributes
											.setNamedItem(subjectChildNode
													.getOwnerDocument()
													.importNode(
															changesTaskAttribute,
															true));
								}
								// Replacing the text content also removes any child elements the
								// subject child had.
								subjectChildNode
										.setTextContent(changeTaskNode
												.getTextContent());
							} else {
								Node cloneNode = subjectNode
										.getOwnerDocument().importNode(
												changeTaskNode, true);
								// A new description goes first among the subject's children; any
								// other new task element goes into contents when that exists, else
								// at the end of the subject.
								if ("base:description".compareTo(changeTaskNode
										.getNodeName()) == 0) {
									Node firstChildNode = subjectNode.getFirstChild();
									if (firstChildNode == null) {
										subjectNode
												.appendChild(cloneNode);
									} else {
										subjectNode.insertBefore(cloneNode, firstChildNode);
									}
								} else {
									Node contentsNode = PublishServiceUtil
											.getChildElementByTagName(subjectNode,
													"contents", 0);
									if (contentsNode == null) {
										subjectNode.appendChild(cloneNode);
									} else {
										contentsNode.appendChild(cloneNode);
									}
								}

							}
						}
					}
				}
			}
		}

		/**
		 * Construct keys that can be used to access the map.
		 * 
		 * @param keyHierarchy
		 *            the key hierarchy
		 * @param key
		 *            the key specified in the node
		 * @return the string[] containing slash delimited keys
		 */
		private static final String[] constructKeys(List<String> keyHierarchy,
				String key) {
			String[] keys = new String[0];
			if (keyHierarchy != null) {
				// One key per suffix of the hierarchy, longest first: for [a, b, c] and key k the
				// result is "a/b/c/k", "b/c/k", "c/k". An empty hierarchy gives an empty array.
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
					if (key != null) {
						keyStringBuffer.append('/');
						keyStringBuffer.append(key);
					}
					keys[i] = keyStringBuffer.toString();
				}
				return keys;
			}
			return keys;
		}
	}
}
