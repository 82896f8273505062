package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LegacyPublishService {

	private final Map<String,Node> widgetsMap = new HashMap<String,Node>();
	private Set<String> widgetAttributesToUpdate = null;
	/**
	 * Expands the direct or indirect reused parts contained in node, provided they have not been already expanded.
	 * When a reused part is expanded, the contents and Changes blocks of the referenced diagram will be moved
	 * into the corresponding blocks in node.
	 */
	private static void expandReusedParts(Set<String> alreadyExpandedPartsKeys, PubResourceContext pubResourceContext, Node nodeWithReusedParts) throws Exception {
		String nodeKey = PublishServiceUtil.getNodeAttributeValue(nodeWithReusedParts,"key"); //$NON-NLS-1$

		// Reused parts may be nested, so search recursively for them, starting from nodeWithReusedParts
		NodeList reusedParts = PublishServiceUtil.xPathQuery(nodeWithReusedParts,"//*[@key='"+nodeKey+"']//Reuse"); //$NON-NLS-1$ //$NON-NLS-2$
		boolean reusedPartsFound = false;
		for (int j = 0; j < reusedParts.getLength(); j++){
			Node reusedPart = reusedParts.item(j);
			if (reusedPart.getNodeType() == Node.ELEMENT_NODE){
				NamedNodeMap attributes = reusedPart.getAttributes();
				if (attributes!=null){
					Node ref = attributes.getNamedItem("ref"); //$NON-NLS-1$
					if (ref!=null){
						Node key = attributes.getNamedItem("key"); //$NON-NLS-1$
						if (key!=null && !alreadyExpandedPartsKeys.contains(key.getNodeValue())){
							// This part hasn't been expanded already while processing nodeWithReusedPart
							//Not expanded, do expansion
							Document doc = buildUIResource(pubResourceContext, ref.getNodeValue());
							if (doc.getDocumentElement()!=null){
								// The key is recorded before any content is imported, so a part
								// that reuses itself, directly or through a cycle, is not expanded
								// again on a later pass.
								alreadyExpandedPartsKeys.add(key.getNodeValue());
								reusedPartsFound = true;
								NodeList expandedPartContents = PublishServiceUtil.xPathQuery(doc,"//Diagram/PrimaryLayer/contents/PartDeclaration/contents"); //$NON-NLS-1$
								NodeList reusedPartsInExpandedPartChanges	 = PublishServiceUtil.xPathQuery(doc,"/Diagram/Changes//Reuse"); //$NON-NLS-1$
								NodeList nodeWithReusedPartsContents = PublishServiceUtil.xPathQuery(nodeWithReusedParts,"//*[@key='" + nodeKey + "']/PrimaryLayer/contents"); //$NON-NLS-1$ //$NON-NLS-2$
								if (nodeWithReusedPartsContents.getLength()==1){
									// Let's start with changes, no contents objects are there yet
									for (int c = 0; c < reusedPartsInExpandedPartChanges.getLength(); c++){
										Node reusedPartInChanges = reusedPartsInExpandedPartChanges.item(c);
										String reusedPartKey = PublishServiceUtil.getNodeAttributeValue(reusedPartInChanges,"key"); //$NON-NLS-1$
										NodeList reusedPartsInPrimaryLayer	 = PublishServiceUtil.xPathQuery(nodeWithReusedParts,"//*[@key='" + nodeKey + "']/PrimaryLayer/contents//part:Reuse[@key='" + reusedPartKey + "']"); //$NON-NLS-1$ //$NON-NLS-2$
										
										// Only Reuse entries from the referenced diagram's Changes
										// that do not yet appear in this node's PrimaryLayer
										// contents are moved, which keeps a part from being added
										// twice.
										if (reusedPartsInPrimaryLayer.getLength() == 0){
											// The reused part being processed hasn't yet appeared in the PrimaryLayer contents section of the referencing node
											// We must extend nodeWithReusedPartsContents with this part
											
											// Since the node to be imported may be in a different document, must use importNode rather than just appendChild to move it
											nodeWithReusedPartsContents.item(0).appendChild(nodeWithReusedParts.getOwnerDocument()
													.importNode(reusedPartInChanges, true));
											// Removing the original from the referenced document
											// keeps the Changes copy below from importing this
											// Reuse entry a second time.
											reusedPartInChanges.getParentNode().removeChild(reusedPartInChanges);
										}
									}
								}
								// This runs after the loop above, so the Reuse entries already
								// moved into contents are no longer among the Changes children
								// copied here.
								NodeList reusedPartChanges	 = PublishServiceUtil.xPathQuery(doc,"/Diagram/Changes"); //$NON-NLS-1$
								if (reusedPartChanges.getLength()==1){
									Node node = reusedPartChanges.item(0);
									NodeList nodeChanges	 = PublishServiceUtil.xPathQuery(nodeWithReusedParts,"//*[@key='" + nodeKey + "']/Changes"); //$NON-NLS-1$ //$NON-NLS-2$
									if (nodeChanges.getLength()==1){
										NodeList children = node.getChildNodes();
										for (int k = 0; k < children.getLength(); k++){
											if (children.item(k).getNodeType()==Node.ELEMENT_NODE){
												nodeChanges.item(0).appendChild(nodeWithReusedParts.getOwnerDocument().importNode(children.item(k), true));
											}
										}
									}
								}
								if (expandedPartContents.getLength()==1){
									Node node = expandedPartContents.item(0);
									if (nodeWithReusedPartsContents.getLength()==1){
										NodeList children = node.getChildNodes();
										for (int k = 0; k < children.getLength(); k++){
											if (children.item(k).getNodeType()==Node.ELEMENT_NODE){
												nodeWithReusedPartsContents.item(0).appendChild(nodeWithReusedParts.getOwnerDocument().importNode(children.item(k), true));
												// Replays every Changes block of the node after each
												// imported contents element, so the changes also
												// apply to the elements that were just added.
												UIResourceSource uiResource = new UIResourceSource();
												NodeList childNodes  = nodeWithReusedParts.getChildNodes();
												for (int m=0; m<childNodes.getLength(); m++){
													if (childNodes.item(m).getNodeType()==Node.ELEMENT_NODE){
														// Process each UI changeset being found for the reused part
														if (childNodes.item(m).getNodeName().compareTo("Changes")==0){ //$NON-NLS-1$
															uiResource.preProcessChanges(nodeWithReusedParts, childNodes.item(m), true);
															uiResource.processChanges(childNodes.item(m), false);
														}
													}
												}
											}
										}
										// The Reuse placeholder is removed only when both contents
										// blocks were found exactly once; otherwise it stays even
										// though its key is already marked as expanded.
										reusedPart.getParentNode().removeChild(reusedPart);
									}
								}
							}
						}
					}
				}
			}
		}

		// Expansion imports new Reuse elements into nodeWithReusedParts, so the method runs again
		// to expand those nested levels. Recursion stops once a pass expands nothing new, because
		// every expanded key is added to alreadyExpandedPartsKeys.
		if (reusedPartsFound){
			// The reused parts found in this invocation may contain reused parts itself
			// Must process it to be sure that all possible levels of reused parts are processed
			expandReusedParts(alreadyExpandedPartsKeys, pubResourceContext, nodeWithReusedParts);
		}
	}

	
	private void updateFrameWithBaseFramePrimary(Node baseFrame, Node targetFrame) {
		// Only frames from the same document are merged
		if(!baseFrame.getOwnerDocument().equals(targetFrame.getOwnerDocument()))
			return;

		Node _sourcePrimaryLayer = PublishServiceUtil.getChildElementByTagName(baseFrame, "PrimaryLayer", 0); //$NON-NLS-1$
		Node _sourceContents = PublishServiceUtil.getChildElementByTagName(_sourcePrimaryLayer, "contents", 0); //$NON-NLS-1$
		if(_sourceContents == null)
			return;

		Node _targetPrimaryLayer = PublishServiceUtil.getChildElementByTagName(targetFrame, "PrimaryLayer", 0); //$NON-NLS-1$
		Node _targetContents = PublishServiceUtil.getChildElementByTagName(_targetPrimaryLayer, "contents", 0); //$NON-NLS-1$
		if(_targetContents == null)
			return;

		Node _targetChanges = PublishServiceUtil.getChildElementByTagName(targetFrame, "Changes", 0); //$NON-NLS-1$

		NodeList childNodes = _sourceContents.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				// The base frame's children are cloned and not moved, so the base frame stays
				// unchanged for any other frames that inherit from it.
				Node inherited = childNodes.item(i).cloneNode(true);
				if(_targetChanges != null) {
					String key = PublishServiceUtil.getNodeAttributeValue(inherited, "key"); //$NON-NLS-1$
					if (key != null) {
						// A change applies only when exactly one child of the target's Changes
						// carries the same key; no match or several matches leave the inherited
						// node as cloned.
						NodeList changes = PublishServiceUtil.xPathQuery(_targetChanges, "*[@key='" + key + "']"); //$NON-NLS-1$ //$NON-NLS-2$
						if(changes.getLength() == 1) {
							Node change = changes.item(0);
							
							// source and change nodes reference the same resource, apply change
							mergeAttributes(change, inherited, widgetAttributesToUpdate);
							updateUIInfo(change, inherited);
						}
					}
				}
				
				_targetContents.appendChild(inherited);
			}

		}
	}

	/**
	 * Does nothing unless the target document has exactly one uisketch:widgets element and the
	 * frame has PrimaryLayer/contents.
	 */
	private static void updateDocumentWithFramePrimary(Node frameNode, Document targetDocument) {
		Node _primaryLayer = PublishServiceUtil.getChildElementByTagName(frameNode, "PrimaryLayer", 0); //$NON-NLS-1$
		Node _contents = PublishServiceUtil.getChildElementByTagName(_primaryLayer, "contents", 0); //$NON-NLS-1$
		if(_contents == null)
			return;

		NodeList widgetsList = targetDocument.getElementsByTagName("uisketch:widgets"); //$NON-NLS-1$
		if(widgetsList.getLength() == 1) {
			Node wNode = widgetsList.item(0);
			
			Element e = PublishServiceUtil.getChildElementByTagName(wNode.getParentNode(), "uisketch:widgets", 0); //$NON-NLS-1$
			PubElement eWidgets = new PubElement(e, targetDocument);
			
			new PubUiSketches().processWidgets(_contents, eWidgets, getLastWidgetId(targetDocument));
		}
	}
	/**
	 * Counts the widget elements already under uisketch/widgets, ignoring namespaces;
	 * processWidgets receives this count as the last widget id, so new widgets are numbered after
	 * the existing ones.
	 */
	private static int getLastWidgetId(Document document) {
		NodeList widgets = PublishServiceUtil.xPathQuery(document, "//*[local-name()='uisketch']"+ //$NON-NLS-1$
				"/*[local-name()='widgets']/*[local-name()='widget']");	 //$NON-NLS-1$
		return widgets.getLength();
	}
	
	private void updateDocumentWithFrameChanges(Node frameNode, Document targetDocument) {
		// Only a single direct Changes child is processed; zero or several Changes elements leave
		// the document unchanged.
		NodeList changesNodes = PublishServiceUtil.xPathQuery(frameNode, "Changes"); //$NON-NLS-1$
		if (changesNodes.getLength()==1){
			Node changesNode = changesNodes.item(0);
			if (changesNode != null && changesNode.hasChildNodes()) {
				NodeList changes = changesNode.getChildNodes();

				// Optimization to compute the widgets map once.
				NodeList targetNodes = PublishServiceUtil.xPathQuery(targetDocument, "/*[local-name()='dataSource']" +  //$NON-NLS-1$
					"/*[local-name()='artifact']/*[local-name()='aggregatedContent']"+ //$NON-NLS-1$
					"/*[local-name()='uisketch']/*[local-name()='widgets']" + //$NON-NLS-1$ 
					"/*[local-name()='widget']"); //$NON-NLS-1$
				constructWidgetsMap(targetNodes);
				
				for (int i = 0; i < changes.getLength(); i++){
					Node change = changes.item(i);
					if (change.getNodeType() == Node.ELEMENT_NODE) {
						String key = PublishServiceUtil.getNodeAttributeValue(change, "key"); //$NON-NLS-1$
						if(null == key || key.trim().length() == 0)
							continue;
						// Tries the key with one leading segment stripped at a time, so "a/b/c" is
						// looked up as "b/c" and then "c". The first match wins and ends the loop,
						// and a key with no '/' is looked up once as it stands.
						do {
							key = key.substring(key.indexOf('/') + 1); // Strip prefix
							Node node = widgetsMap.get(key);
							if(null != node) {
								updateWidgetInfo(change, node);
								break;
							}
							
							// Not found, try with a shorter path
						}while(key.indexOf('/') > -1);
					}
				}
			}
		}
	}

	private void constructWidgetsMap(NodeList nodesList) {
		// Clears first because the map is an instance field reused across calls; entries left from
		// another target document would otherwise match its changes.
		widgetsMap.clear();
		for (int i = 0; i < nodesList.getLength(); i++) {
			Node node = nodesList.item(i);
			String key = PublishServiceUtil.getNodeAttributeValue(node, "key"); //$NON-NLS-1$

			if (null != key && key.trim().length() > 0) {				
				// Map keys drop everything up to and including the first '/', the same way the
				// lookup in updateDocumentWithFrameChanges strips its first segment. With
				// duplicate stripped keys, the last widget in document order replaces the earlier
				// ones.
				key = key.substring(key.indexOf('/') + 1); // Strip prefix 
				widgetsMap.put(key, node);
			}
		}
	}

	/**
	 * Created lazily on the first call. Only these three attribute names are copied from a change
	 * onto a widget.
	 */
	private Set<String> getWidgetAttributesToUpdate() {
		if(widgetAttributesToUpdate == null) {
			widgetAttributesToUpdate = new HashSet<String>();
			widgetAttributesToUpdate.add("enabled"); //$NON-NLS-1$
			widgetAttributesToUpdate.add("selected"); //$NON-NLS-1$
			widgetAttributesToUpdate.add("type"); //$NON-NLS-1$
		}
		return widgetAttributesToUpdate;
	}
	
	/**
	 * Copies only the source attributes whose names are in nameFilter, replacing same-named
	 * attributes on the target. A null filter copies nothing. The attribute is imported into the
	 * target's document first, so the source can come from a different document.
	 */
	public static void mergeAttributes(Node source, Node target, Set<String> nameFilter) {
		NamedNodeMap sourceAttributes = source.getAttributes();
		NamedNodeMap targetAttributes = target.getAttributes();
		for (int j = 0; j < sourceAttributes.getLength(); j++) {
			Node sourceAttribute = sourceAttributes.item(j);
			if(nameFilter != null && nameFilter.contains(sourceAttribute.getNodeName())) {
				targetAttributes.setNamedItem(target.getOwnerDocument().importNode(sourceAttribute, true));
			}
		}
	}

	private static void constructDescription(Node sourceNode, PubElement target) {
		Node _description = PublishServiceUtil.getChildElementByTagName(sourceNode, "base:description", 0); //$NON-NLS-1$
		if (_description != null) {
			PubElement description = target.addPubElementNS(
					(PublishServiceUtil.PubNS.WIDGET).getNamespaceUri(),
					"widget:description", null); //$NON-NLS-1$
			description.addAttribute(
					"id", //$NON-NLS-1$
					PublishServiceUtil.getNodeAttributeValue(
							_description, "id")); //$NON-NLS-1$
			Node _p = PublishServiceUtil.getChildElementByTagName(_description, "h:p", 0); //$NON-NLS-1$
			PubElement div = description.addPubElementNS(
					(PublishServiceUtil.PubNS.H).getNamespaceUri(),
					"h:div", null); //$NON-NLS-1$
			Document divOwnerDocument = div.getElement().getOwnerDocument();
			
			// Without an h:p child, every child of the description is copied into the div. With
			// one, only the text of the first h:p is kept and all markup is dropped.
			if (_p == null) {
				NodeList _descriptionChildNodeList = _description
						.getChildNodes();
				int _descriptionChildNodeListLength = _descriptionChildNodeList
						.getLength();
				for (int i = 0; i < _descriptionChildNodeListLength; i++) {
					Node _descriptionChildNode = _descriptionChildNodeList
							.item(i);
					div.appendNode(divOwnerDocument.importNode(_descriptionChildNode, true));
				}
			} else {
				div.getElement().setTextContent(_p.getTextContent());
			}
		}
	}
	
	private static void updateUIWidgetInfo(Node source, Node target) {
		NodeList sourceDescriptions = PublishServiceUtil.xPathQuery(source, "*[local-name()='description']/*[local-name()='p']"); //$NON-NLS-1$
		boolean updateDescription = sourceDescriptions.getLength() == 1;

		if (updateDescription) {
			
			Node sourceDescription = sourceDescriptions.item(0);
			NodeList targetDescriptions = PublishServiceUtil.xPathQuery(target, "*[local-name()='description']/*[local-name()='div']"); //$NON-NLS-1$
			// A missing description is built from the source; a single existing div gets its text
			// replaced; two or more divs are left alone.
			if(targetDescriptions.getLength() == 0) {
				// create the widget description element if not there already
				Document targetDoc = target.getOwnerDocument();
				constructDescription(source, new PubElement((Element)target, targetDoc));
			} else {
				updateDescription = targetDescriptions.getLength() == 1;
				
				if(updateDescription) {
					Node targetDescription = targetDescriptions.item(0);	
					targetDescription.setTextContent(sourceDescription.getTextContent());
				}
			}
		}
		
		// The source text element is matched by its plain name but the target text element by
		// local name, so a prefixed text element in the source is not found.
		NodeList sourceTexts = PublishServiceUtil.xPathQuery(source, "text"); //$NON-NLS-1$
		boolean updateText = sourceTexts.getLength() == 1;

		if (updateText) {
			
			Node sourceText = sourceTexts.item(0);
			NodeList targetTexts = PublishServiceUtil.xPathQuery(target, "*[local-name()='text']"); //$NON-NLS-1$
			updateText = targetTexts.getLength() == 1;
				
			if(updateText) {
				Node targetText = targetTexts.item(0);	
				targetText.setTextContent(sourceText.getTextContent());
			} 
		}
	}

	private static void updateUIInfo(Node source, Node target) {
		NodeList sourceDescriptions = PublishServiceUtil.xPathQuery(source, "*[local-name()='description']"); //$NON-NLS-1$
		boolean updateDescription = sourceDescriptions.getLength() == 1;

		if (updateDescription) {
			Node sourceDescription = sourceDescriptions.item(0);
			
			NodeList targetDescriptions = PublishServiceUtil.xPathQuery(target, "*[local-name()='description']"); //$NON-NLS-1$
			// A missing description is cloned in, and then its text is set again from the same
			// source. When there are several existing descriptions, none is updated.
			if(targetDescriptions.getLength() == 0) {
				// create the widget description element if not there already
				target.appendChild(sourceDescription.cloneNode(true));
			} else {
				updateDescription = targetDescriptions.getLength() == 1;
			}
			
			if(updateDescription) {
				Node targetDescription = targetDescriptions.item(0);	
				targetDescription.setTextContent(sourceDescription.getTextContent());
			}
		}

		NodeList sourceTexts = PublishServiceUtil.xPathQuery(source, "text"); //$NON-NLS-1$
		boolean updateText = sourceTexts.getLength() == 1;
		
		if (updateText) {
			Node sourceText = sourceTexts.item(0);
			NodeList targetTexts = PublishServiceUtil.xPathQuery(target, "*[local-name()='text']"); //$NON-NLS-1$
			// Same rule as for descriptions: clone when missing, overwrite when there is exactly
			// one, skip when there are several.
			if(targetTexts.getLength() == 0) {
				// create the widget text element if not there already
				target.appendChild(sourceText.cloneNode(true));
			} else {
				updateText = targetTexts.getLength() == 1;
			}
			
			if(updateText) {
				Node targetText = targetTexts.item(0);	
				targetText.setTextContent(sourceText.getTextContent());
			} 
		}
	}
	
	private void updateWidgetInfo(Node source, Node target) {
		mergeAttributes(source, target, getWidgetAttributesToUpdate());
		updateUIWidgetInfo(source, target);
	}

	private static Document getResourceRevisions(PubResourceContext pubResourceContext, String resourceId) throws Exception {
		Document revisionsDOM = null;
		Document commentsDOM = null;
		Document resultsDOM = null;
		Document resourceDOM = null;
		
		PublishService.logger.debug("Retrieve " + resourceId); //$NON-NLS-1$
		
		// Anything from '@' onward is dropped, so "abc@3" is looked up as "abc".
		int posRevision = resourceId.indexOf("@"); //$NON-NLS-1$
		if (posRevision>-1){
			resourceId = resourceId.substring(0,posRevision);
		}

		// Plain ids are expanded to "<front side URL>/resources/<id>", while ids that already
		// start with the front side URL are used as they are.
		String resourceUrl = (resourceId.startsWith(Config.getInstance().getRDMFrontSideURL()))
		? resourceId : Config.getInstance().getRDMFrontSideURL() + "/resources/" +  //$NON-NLS-1$
				resourceId;

		DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);
		// Returns null when there is no describe info. When a later fetch returns null, the
		// resource element is returned without revisions or comments.
		if (describeInfo == null)
			return resourceDOM;
		
		String rdfFormat = describeInfo.format;
		String artifactType = getArtifactType(describeInfo.uri, rdfFormat, describeInfo.objectTypeRoles, pubResourceContext);
		String artifactRevision = describeInfo.eTag;

		resourceDOM = PublishServiceUtil.loadDOMInputStream(null);
		Element resourceElement = resourceDOM.createElement("resource"); //$NON-NLS-1$
		resourceElement.setAttribute("id", resourceId); //$NON-NLS-1$
		resourceElement.setAttribute("type", artifactType); //$NON-NLS-1$
		resourceElement.setAttribute("revision", artifactRevision); //$NON-NLS-1$
		resourceDOM.appendChild(resourceElement);
		
		ReportingConfiguration configuration = pubResourceContext.getConfiguration();
		// The global default configuration is replaced by the project's default whenever the
		// resource's project can be resolved.
		if(configuration.isGlobalDefault()) {
			String projectUri = pubResourceContext.getResourceProject(resourceUrl);
			if(projectUri != null)
				configuration = pubResourceContext.getDefaultConfiguration(projectUri);
		}
		
		// Get the revisions
		resultsDOM = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() + "/vvcrevisions?url=" +  //$NON-NLS-1$
				resourceUrl, configuration);
		if (resultsDOM == null)
			return resourceDOM;
		
		if(pubResourceContext.shouldDisplayVersionLabel()) {
			decorateWithVersionLabel(resultsDOM);
		}

		revisionsDOM = PublishServiceUtil.loadDOMInputStream(null);
		Element element = revisionsDOM.createElement("revisions"); //$NON-NLS-1$
		revisionsDOM.appendChild(element);
		PublishServiceUtil
		.appendChildNodes(
				PublishServiceUtil.getNodeByTagName(revisionsDOM,
						"revisions"), //$NON-NLS-1$
						PublishServiceUtil.xPathQuery(resultsDOM,
						"/*[local-name()='feed']/*")); //$NON-NLS-1$

		// Get the comments
		resultsDOM = pubResourceContext
				.getResourceDocument(Config.getInstance().getRDMFrontSideURL()
						+ "/comments?resourceURI=" //$NON-NLS-1$
						+ UriUtil.encode(resourceUrl), configuration);
		// Revisions are appended to the resource only after the comments fetch succeeds, so a
		// failed comments fetch also drops the revisions.
		if (resultsDOM == null) {
			return resourceDOM;
		}

		commentsDOM = PublishServiceUtil.loadDOMInputStream(null);
		element = commentsDOM.createElement("comments"); //$NON-NLS-1$
		commentsDOM.appendChild(element);
		PublishServiceUtil.appendChildNodes(PublishServiceUtil
				.getNodeByTagName(commentsDOM, "comments"), //$NON-NLS-1$
				PublishServiceUtil.xPathQuery(resultsDOM,
						"/*[local-name()='comments']/*")); //$NON-NLS-1$

		PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(
				resourceDOM, "resource"), revisionsDOM); //$NON-NLS-1$
		PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(
				resourceDOM, "resource"), commentsDOM); //$NON-NLS-1$

		return resourceDOM;
	}

	/**
	 * Adds a version label for each entry in a DOM document representing the results of a vvcrevisions query.
	 * This label is either derived from the title of the entry or from the self link, depending
	 * on which information is available.
	 * 
	 * @param resultsDOM A document representing a ATOM feed with entries for each version of an artifact.
	 * @return The modified document containing the new version labels
	 */
	private static Document decorateWithVersionLabel(Document resultsDOM) {
		String revisionLink;
		Element label;
		Node entry;
		Node entryChild;
		Node href;
		Node rel;
		NodeList entryChildren;
		NodeList entries = PublishServiceUtil.xPathQuery(resultsDOM, "/*[local-name()='feed']/*[local-name()='entry']"); //$NON-NLS-1$
		if(entries != null && entries.getLength() != 0) {
			final String revisionSegment = "revision="; //$NON-NLS-1$
			boolean foundRevisionLink;
			for(int i = 0; i < entries.getLength(); i++) {
				entry = entries.item(i);
				entryChildren = entry.getChildNodes();
				if(entryChildren.getLength() != 0) {
					foundRevisionLink = false;
					revisionLink = null;
					entryChild = null;
					// Find the self link within the entry
					for(int n = 0; n < entryChildren.getLength(); n++) {
						entryChild = entryChildren.item(n);
						if("link".equals(entryChild.getLocalName())) { //$NON-NLS-1$
							rel = entryChild.getAttributes().getNamedItem("rel"); //$NON-NLS-1$
							if(rel != null && "self".equals(rel.getTextContent())) { //$NON-NLS-1$
								href = entryChild.getAttributes().getNamedItem("href"); //$NON-NLS-1$
								if(href != null) {
									foundRevisionLink = true;
									revisionLink = href.getTextContent();
									break;
								}
							}
						}
						// Use the artifact title as a fallback in case we don't find a self link
						else if("title".equals(entryChild.getLocalName())) { //$NON-NLS-1$
							foundRevisionLink = true;
							revisionLink = entryChild.getTextContent();
						}
					}
					// Found the info to extract the version label. Create a child that represents it.
					if(foundRevisionLink) {
						// Example: a self link "...?revision=_x12&foo=1" gives the label "_x12". A
						// link or title without "revision=" is used whole as the label.
						if(revisionLink.contains(revisionSegment)) {
							int revisionIdStart = revisionLink.indexOf(revisionSegment) + revisionSegment.length(); 
							int nextParamStart = revisionLink.indexOf('&', revisionIdStart);
							if(-1 < nextParamStart) {
								revisionLink = revisionLink.substring(revisionIdStart, nextParamStart);
							} else {
								revisionLink = revisionLink.substring(revisionIdStart);
							}
						}
						label = resultsDOM.createElement("versionLabel"); //$NON-NLS-1$
						label.setTextContent(revisionLink);
						entry.appendChild(label);
					}
				}
			}
		}
		
		return resultsDOM;
	}

	private static void respond(HttpRequest request, HttpResponse response, int code, String reason) {
		response.setStatusCode(code);
		response.setReasonPhrase(reason);
		// An HTML body is sent only when the request has an Accept header that allows HTML; any
		// other request gets the plain response.
		if (request.containsHeader("Accept") && HttpParseUtil.isMimeTypeAcceptable(request, HttpContentTypes.HTML.getMimeType(), null))
			PublishServiceUtil.setHtmlResponse(response, reason, code);
		else
			PublishServiceUtil.setResponse(response, reason, code);
	}

	private static void notFound(HttpRequest request, HttpResponse response, String reason){
		respond(request, response, 404, reason);
	}
}
