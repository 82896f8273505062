package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.util.Config;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LegacyPublishService {

	private static void expandReusedParts(Set<String> alreadyExpandedPartsKeys, PubResourceContext pubResourceContext, Node nodeWithReusedParts) throws Exception {

		// Obtain the list of "Reuse" elements of the specified node.
		String nodeKey = PublishServiceUtil.getNodeAttributeValue(nodeWithReusedParts, "key");
		// The query is rooted at the whole document ("//"), so it selects every element carrying
		// this key, not only this node; keys are expected to be unique.
		NodeList reusedParts = PublishServiceUtil.xPathQuery(nodeWithReusedParts, "//*[@key='" + nodeKey + "']//Reuse");

		// Substitute each of the "Reuse" elements with the corresponding reuse
		// part
		boolean reusedPartsFound = false;
		for (int iReusedPart = 0; iReusedPart < reusedParts.getLength(); ++iReusedPart) {
			Node reusedPart = reusedParts.item(iReusedPart);
			if (reusedPart.getNodeType() == Node.ELEMENT_NODE) {
				NamedNodeMap attributes = reusedPart.getAttributes();
				if (attributes != null) {
					
					// get the ref
					Node ref = attributes.getNamedItem("ref");
					if (ref == null) {
						continue;
					}					
					
					// get the key (that is, the alias on the reused part)
					// don't expand the reused part if it's already been expanded
					Node key = attributes.getNamedItem("key");
					// A Reuse with no key is skipped, and each key is expanded at most once across
					// all recursive passes, including passes reached through nested reuse.
					if (key == null || alreadyExpandedPartsKeys.contains(key.getNodeValue())) {
						continue;
					}
					
					// get the DOM for the reused part, and continue only if the DOM has a document element
					Document doc = buildUIResource(pubResourceContext, ref.getNodeValue());
					// An empty resource is skipped before its key is recorded, so the same key can
					// be tried again on a later pass.
					if (doc.getDocumentElement() == null) {
						continue;
					}
					
					// add the key to the list of already expanded part keys
					alreadyExpandedPartsKeys.add(key.getNodeValue());
				
					// set flag that reuse part(s) was found in the document
					reusedPartsFound = true;
					
					// get elements from the expanded DOM and from this document
					NodeList expandedPartContents = PublishServiceUtil.xPathQuery(doc, "//Diagram/PrimaryLayer/contents/PartDeclaration/contents");
					NodeList reusedPartsInExpandedPartChanges = PublishServiceUtil.xPathQuery(doc, "/Diagram/Changes//Reuse");
					NodeList nodeWithReusedPartsContents = PublishServiceUtil.xPathQuery(nodeWithReusedParts, "//*[@key='" + nodeKey + "']/PrimaryLayer/contents");
					
					// add reused parts from expanded part to this document
					if (nodeWithReusedPartsContents.getLength() == 1) {
						// Nested Reuse elements from the expanded part's Changes are moved into
						// this node's contents, so the next recursive pass can expand them in
						// turn.
						for (int iReusedPartInChanges = 0; iReusedPartInChanges < reusedPartsInExpandedPartChanges.getLength(); ++iReusedPartInChanges) {
							
							// get the reused part key in the expanded part
							Node reusedPartInChanges = reusedPartsInExpandedPartChanges.item(iReusedPartInChanges);
							String reusedPartKey = PublishServiceUtil.getNodeAttributeValue(reusedPartInChanges, "key");
							
							// add the reused part only if it isn't a child of this node
							NodeList reusedPartsInPrimaryLayer = PublishServiceUtil.xPathQuery(nodeWithReusedParts, "//*[@key='" + nodeKey + "']/PrimaryLayer/contents//part:Reuse[@key='" + reusedPartKey + "']");
							// A Reuse already present under this node's contents is not added
							// twice; it also stays in the expanded part's Changes and is copied
							// below with the other changes.
							if (reusedPartsInPrimaryLayer.getLength() == 0) {
								Node importedReusedPartInChanges = nodeWithReusedParts.getOwnerDocument().importNode(reusedPartInChanges, true);
								nodeWithReusedPartsContents.item(0).appendChild(importedReusedPartInChanges);
								
								// the reuse element is removed from the changes of the expanded part
								reusedPartInChanges.getParentNode().removeChild(reusedPartInChanges);
							}
						}
					}
					
					// Copy the changes of the reused part into the changes of this node
					NodeList reusedPartChanges = PublishServiceUtil.xPathQuery(doc, "/Diagram/Changes");
					if (reusedPartChanges.getLength() == 1) {
						Node node = reusedPartChanges.item(0);
						// Changes are merged only when both sides have exactly one Changes
						// element; otherwise the reused part's changes are dropped silently.
						NodeList nodeChanges = PublishServiceUtil.xPathQuery(nodeWithReusedParts, "//*[@key='" + nodeKey + "']/Changes");
						if (nodeChanges.getLength() == 1) {
							// add each of the children of the "Changes" element (except
							// text)
							NodeList children = node.getChildNodes();
							for (int child = 0; child < children.getLength(); ++child) {
								if (children.item(child).getNodeType() == Node.ELEMENT_NODE) {
									nodeChanges.item(0).appendChild(nodeWithReusedParts.getOwnerDocument().importNode(children.item(child), true));
								}
							}
						}
					}

					// Copy the contents of the reused part into this node
					if (expandedPartContents.getLength() == 1) {

						// get the "contents" element of the expanded part
						Node node = expandedPartContents.item(0);

						
						if (nodeWithReusedPartsContents.getLength() == 1) {
							// add each of the children of the "contents" element (except
							// text)
							NodeList children = node.getChildNodes();
							for (int child = 0; child < children.getLength(); ++child) {
								if (children.item(child).getNodeType() == Node.ELEMENT_NODE) {
									// Each imported child is followed by a full re-run of this
									// node's Changes processing, so a part with N element children
									// triggers N passes over the same Changes.
									nodeWithReusedPartsContents.item(0).appendChild(nodeWithReusedParts.getOwnerDocument().importNode(children.item(child), true));
									
									// Process the "Changes" elements of this node
									NodeList uiResourceChildNodes = nodeWithReusedParts.getChildNodes();
									UIResourceSource uiResource = new UIResourceSource();
									for(int cnt=0; cnt<uiResourceChildNodes.getLength(); cnt++){
										if (uiResourceChildNodes.item(cnt).getNodeType() == Node.ELEMENT_NODE){
											if(uiResourceChildNodes.item(cnt).getNodeName().compareTo("Changes")== 0){
												uiResource.preProcessChanges(nodeWithReusedParts, uiResourceChildNodes.item(cnt), true);
												uiResource.processChanges(uiResourceChildNodes.item(cnt),
														false);
											}
										}
									}
									
								}
							}
								
							// remove the "Reuse" element from the document
							Node ownerParentReusedPart = reusedPart.getParentNode();
							// The Reuse element is removed only once its contents are copied; when
							// either contents lookup is not exactly one match it stays in place,
							// though its key is already marked as expanded.
							ownerParentReusedPart.removeChild(reusedPart);
						}						
					}
				}
			}
		}

		// Cycle again through all the reused parts. This is necessary because
		// when the reused parts were expanded, new reused parts may have been
		// copied. If reused parts was found, the entire procedure must be run
		// again.
		if (reusedPartsFound) {
			// Recursion ends once a pass expands nothing new; alreadyExpandedPartsKeys grows on
			// every expanding pass and blocks re-expanding a key, so cyclic reuse cannot recurse
			// forever.
			expandReusedParts(alreadyExpandedPartsKeys, pubResourceContext, nodeWithReusedParts);
		}
	}

	private void updateFrameWithBaseFramePrimary(Node baseFrame, Node targetFrame){
		
		// Frames from different documents are ignored, so cloned nodes can be appended without
		// importNode.
		if(!baseFrame.getOwnerDocument().equals(targetFrame.getOwnerDocument())) return;
		
		Node _sourcePrimaryLayer = PublishServiceUtil.getChildElementByTagName(baseFrame, "PrimaryLayer", 0);
		Node _sourceContents = PublishServiceUtil.getChildElementByTagName(_sourcePrimaryLayer, "contents", 0);
		if(_sourceContents == null)return;
		
		Node _targetPrimaryLayer = PublishServiceUtil.getChildElementByTagName(targetFrame, "PrimaryLayer", 0);
		Node _targetContents = PublishServiceUtil.getChildElementByTagName(_targetPrimaryLayer, "contents", 0);
		if(_targetContents == null)return;

		Node _targetChanges = PublishServiceUtil.getChildElementByTagName(targetFrame, "Changes", 0);
		
		NodeList childNodes = _sourceContents.getChildNodes();
		for(int i=0; i<childNodes.getLength(); i++){
			if(childNodes.item(i).getNodeType() == Node.ELEMENT_NODE){
				Node inherited = childNodes.item(i).cloneNode(true);

				//Update the base node
				if(_targetChanges != null){
					String key = PublishServiceUtil.getNodeAttributeValue(inherited, "key");
					if(key != null){
						// A change is applied only when exactly one child of Changes has the
						// inherited element's key; none or several leaves the clone as inherited.
						NodeList changes = PublishServiceUtil.xPathQuery(_targetChanges, "*[@key='" + key + "']");
						
						if(changes.getLength() == 1){
							Node change = changes.item(0);
							
							// This passes the field as is, which may still be null before
							// getWidgetAttributesToUpdate() first runs; mergeAttributes then
							// copies nothing.
							mergeAttributes(change, inherited, widgetAttributesToUpdate);
							updateUIInfo(change, inherited);
							
						}
					}
				}				
				
				_targetContents.appendChild(inherited);
			}
		}
	}
	
	private void updateDocumentWithFramePrimary(Node frameNode, Document targetDocument){
		
		Node _primaryLayer = PublishServiceUtil.getChildElementByTagName(frameNode, "PrimaryLayer", 0);
		Node _contents = PublishServiceUtil.getChildElementByTagName(_primaryLayer, "contents", 0);
		
		if(_contents == null) return;
		
		//Getting the widget
		NodeList widgetsList = targetDocument.getElementsByTagName("uisketch:widgets");
		if(widgetsList.getLength() == 1){
			Node wNode = widgetsList.item(0);
			// Looks the widgets element up again as a child of its parent, so the element handed
			// to PubElement is the first such sibling.
			Element e = PublishServiceUtil.getChildElementByTagName(wNode.getParentNode(), "uisketch:widgets", 0);
			PubElement eWidgets = new PubElement(e,targetDocument);
			(new PubUiSketches()).processWidgets(_contents, eWidgets, this.getLastWidgetId(targetDocument));
			
		}
		
	}
	
	private int getLastWidgetId(Document document){
		NodeList widgets = PublishServiceUtil.xPathQuery(document, "//*[local-name()='uisketch']/*[local-name()='widgets']/*[local-name()='widget']");
		
		// This is a count, not the largest id; it equals the last id only if ids are dense and
		// start from one.
		return widgets.getLength();
	}	
	
	private void updateDocumentWithFrameChanges(Node frameNode, Document targetDocument){
		
		NodeList changesNodes = PublishServiceUtil.xPathQuery(frameNode, "Changes");
		if(changesNodes.getLength()!= 1)return;
		
		Node changesNode = changesNodes.item(0);
		if(changesNode == null || !changesNode.hasChildNodes()) return;
		
		NodeList changes = changesNode.getChildNodes();
		
		NodeList targetNodes = PublishServiceUtil.xPathQuery(targetDocument, "/*[local-name()='dataSource']/*[local-name()='artifact']/*[local-name()='aggregatedContent']/*[local-name()='uisketch']/*[local-name()='widgets']/*[local-name()='widget']");
		
		//Put the ui:widget to map
		constructWidgetsMap(targetNodes);
			
		//Loop on the change of the frame to update the widget
		for(int i=0; i<changes.getLength(); i++){
			
			Node change = changes.item(i);
			
			if(change.getNodeType() == Node.ELEMENT_NODE){
				//Get the key from the change
				String key = PublishServiceUtil.getNodeAttributeValue(change, "key");
				
				if(key != null && key.trim().length() != 0){
					boolean found = false;
					do{
						// Each pass drops one leading '/' segment until a widget matches or no '/'
						// is left; e.g. "a/b/c" tries "b/c", then "c". The first pass always drops
						// the first segment, matching the map keys built in constructWidgetsMap.
						key = key.substring(key.indexOf('/')+1);
						Node node = widgetsMap.get(key);
						if(node != null){
							//update the widget with the change
							updateWidgetInfo(change, node);
							found = true;
						}
												
					}while(!found && key.indexOf('/')>-1);
				}
			}
		}
		
	}

	private Map<String, Node> widgetsMap = new HashMap<String, Node>();
	private void constructWidgetsMap(NodeList nodesList){
		// The map is instance state rebuilt per call, so concurrent calls on one instance would
		// interfere.
		widgetsMap.clear();
		for(int i=0; i<nodesList.getLength(); i++){
			Node node = nodesList.item(i);
			String key = PublishServiceUtil.getNodeAttributeValue(node, "key");
			if(key != null && key.trim().length() != 0){
				// Keys are stored without their first segment; a key with no '/' is stored whole.
				// Duplicate stripped keys keep the last widget.
				key = key.substring(key.indexOf('/')+1);
				widgetsMap.put(key, node);
			}
		}
	}
	
	private Set<String> widgetAttributesToUpdate = null;
	private Set<String> getWidgetAttributesToUpdate(){
		// Lazily built once per instance; only enabled, selected and type are copied from a change
		// to a widget.
		if(widgetAttributesToUpdate == null){
			widgetAttributesToUpdate = new HashSet<String>();
			widgetAttributesToUpdate.add("enabled");
			widgetAttributesToUpdate.add("selected");
			widgetAttributesToUpdate.add("type");
		}
		
		return widgetAttributesToUpdate;
	}
	

	/**
	 * Copies only source attributes named in nameFilter onto target, replacing same-named ones; a
	 * null filter copies nothing.
	 */
	public static void mergeAttributes(Node source, Node target, Set<String> nameFilter){
		NamedNodeMap sourceAttributes = source.getAttributes();
		NamedNodeMap targetAttributes = target.getAttributes();
		
		//Looping thru the source attributes
		for(int j=0; j< sourceAttributes.getLength(); j++){
			Node sourceAttribute = sourceAttributes.item(j);
			
			if(nameFilter!= null && nameFilter.contains(sourceAttribute.getNodeName())){
				targetAttributes.setNamedItem(target.getOwnerDocument().importNode(sourceAttribute, true));
			}
		}
		
	}

	private void constructDescription(Node sourceNode, PubElement target){
		Node _description = PublishServiceUtil.getChildElementByTagName(sourceNode, "base:description", 0);
		if(_description != null){
			PubElement description = target.addPubElementNS(PublishServiceUtil.PubNS.WIDGET.getNamespaceUri(), "widget:description", null);
			description.addAttribute("id",
					PublishServiceUtil.getNodeAttributeValue(_description, "id"));
			
			Node _p = PublishServiceUtil.getChildElementByTagName(_description, "h:p", 0);
			PubElement div = description.addPubElementNS(PublishServiceUtil.PubNS.H.getNamespaceUri(), "h:div", null);
			Document divOwnerDocument = div.getElement().getOwnerDocument();
			// Without an h:p, every child of the description is copied as is; with one, only the
			// text of the first h:p is kept, dropping markup and further paragraphs.
			if(_p == null){
				NodeList _descriptionChildNodeList = _description.getChildNodes();
				int _descriptionChildNodeListLength = _descriptionChildNodeList.getLength();
				for(int i=0; i<_descriptionChildNodeListLength; i++){
					Node _descriptionChildNode = _descriptionChildNodeList.item(i);
					div.appendNode(divOwnerDocument.importNode(_descriptionChildNode, true));
				}
			}
			else{
				div.getElement().setTextContent(_p.getTextContent());
			}
		}
	}
	
	private void updateUIWidgetInfo(Node source, Node target){
		//Updating the description
		NodeList sourceDescriptions = PublishServiceUtil.xPathQuery(source, "*[local-name()='description']/*[local-name()='p']");
		boolean updateDescription = sourceDescriptions.getLength()==1;
		if(updateDescription){
			Node sourceDescription = sourceDescriptions.item(0);
			NodeList targetDescriptions = PublishServiceUtil.xPathQuery(target, "*[local-name()='description']/*[local-name()='div']");
			if(targetDescriptions.getLength() == 0){
				// no description on the target yet: build it from the source
				Document targetDoc = target.getOwnerDocument();
				constructDescription(source, new PubElement((Element)target, targetDoc));
				
			}
			else{
				// With several target description divs nothing is changed.
				updateDescription = targetDescriptions.getLength() == 1;
				if(updateDescription){
					Node targetDescription = targetDescriptions.item(0);
					targetDescription.setTextContent(sourceDescription.getTextContent());
				}
			}
		}
		
		//Updating the texts
		NodeList sourceTexts = PublishServiceUtil.xPathQuery(source, "text");
		boolean updateText = sourceTexts.getLength() == 1;
		if(updateText){
			Node sourceText = sourceTexts.item(0);
			NodeList targetTexts = PublishServiceUtil.xPathQuery(target, "*[local-name()='text']");
			updateText = targetTexts.getLength() == 1;
			if(updateText){
				Node targetText = targetTexts.item(0);
				targetText.setTextContent(sourceText.getTextContent());
			}
		}
	}
	
	private void updateUIInfo(Node source, Node target){
		//Updating the description
		NodeList sourceDescriptions = PublishServiceUtil.xPathQuery(source, "*[local-name()='description']");
		boolean updateDescription = sourceDescriptions.getLength()==1;
		if(updateDescription){
			Node sourceDescription = sourceDescriptions.item(0);
			NodeList targetDescriptions = PublishServiceUtil.xPathQuery(target, "*[local-name()='description']");
			if(targetDescriptions.getLength() == 0){
				// The cloned description is appended; targetDescriptions is still empty, so the
				// update below must not run on this path.
				target.appendChild(sourceDescription.cloneNode(true));
			}
			else{
				// updateDescription stays true after the append, so the update below reads item(0)
				// of an empty list, which yields null.
				updateDescription = targetDescriptions.getLength() == 1;
			}	
			if(updateDescription){
				Node targetDescription = targetDescriptions.item(0);
				targetDescription.setTextContent(sourceDescription.getTextContent());
			}
		}
		
		//Updating the texts
		NodeList sourceTexts = PublishServiceUtil.xPathQuery(source, "text");
		boolean updateText = sourceTexts.getLength() == 1;
		if(updateText){
			Node sourceText = sourceTexts.item(0);
			NodeList targetTexts = PublishServiceUtil.xPathQuery(target, "*[local-name()='text']");
			if(targetTexts.getLength() == 0){
				// As with the description, after appending a clone the update below reads item(0)
				// of an empty list.
				target.appendChild(sourceText.cloneNode(true));
			}
			else{
				updateText = targetTexts.getLength() == 1;
			}
			if(updateText){
				Node targetText = targetTexts.item(0);
				targetText.setTextContent(sourceText.getTextContent());
			}
		}
	}
	
	private void updateWidgetInfo(Node source, Node target){
		mergeAttributes(source, target, getWidgetAttributesToUpdate());
		updateUIWidgetInfo(source, target);
	}

	public static URLDisector createCollectionUrl(PubResourceContext pubResourceContext, URLDisector requestUrl) throws Exception {
		Document resourceDocument = null;
		StringBuilder resourceIdBuilder = new StringBuilder();
		StringBuilder urlBuilder = new StringBuilder();
		for (String resourceId : requestUrl.getValues("collectionURI")) {
			// Each collectionURI value is loaded on its own; ids from all collections are joined
			// into one resourceURI list.
			resourceDocument = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() + "/resources/" + resourceId);
			if (resourceDocument != null) {
				// resolve the snapshot of the collection, if any
				NodeList snapShotNodeList = PublishServiceUtil.xPathQuery(resourceDocument, "/*[local-name()='RDF']/*[local-name()='Collection']/*[local-name()='snapshot']/@*[local-name()='resource']");
				if (snapShotNodeList.getLength() == 1) {
					String snapShotString = snapShotNodeList.item(0).getNodeValue();
					if (!snapShotString.equals("")) {
						// A relative snapshot reference is resolved against the request URL before
						// use; an empty one is skipped.
						URI snapShotURI = requestUrl.getURL().toURI().resolve(snapShotString);
						snapShotString = snapShotURI.toString();
						pubResourceContext.initializeSnapshotInfo(snapShotString);
					}
				}
				
				// collect the ids of the artifacts of the collection
				NodeList resourceList = PublishServiceUtil.xPathQuery(resourceDocument, "/*[local-name()='RDF']/*[local-name()='Collection']/*[local-name()='artifact']/@*[local-name()='resource']");
				if (resourceList.getLength() == 0) {
					// When the document lists no Collection artifacts, Artifact members are tried
					// instead.
					resourceList = PublishServiceUtil.xPathQuery(resourceDocument, "/*[local-name()='RDF']/*[local-name()='Artifact']/*[local-name()='artifact']/@*[local-name()='resource']");
				}
				for (int i = 0; i < resourceList.getLength(); i++) {
					String resourceUri = resourceList.item(i).getNodeValue();
					// Only the last path segment is kept; e.g. ".../resources/abc" gives "abc".
					resourceUri = resourceUri.substring(resourceUri.lastIndexOf('/') + 1);
					resourceIdBuilder.append(resourceUri);
					resourceIdBuilder.append(',');
				}
			}
		}
		urlBuilder.append(Config.getInstance().getRDMFrontSideURL());
		urlBuilder.append("/publish/resources?resourceURI=");
		urlBuilder.append(resourceIdBuilder);
		// Drops the trailing comma left by the loop; with no ids the URL ends in "resourceURI=".
		return new URLDisector(urlBuilder.toString().replaceFirst(",$", ""));
	}

	private Document getResourceRevisions(PubResourceContext pubResourceContext, String resourceId) throws Exception {
		Document revisionsDOM = null;
		Document commentsDOM = null;
		Document resultsDOM = null;
		Document resourceDOM = null;
		PublishService.logger.debug("Retrieve " + resourceId);
		
		// strip the revision from the resource id
		int posRevision = resourceId.indexOf("@");
		if (posRevision > -1) {
			resourceId = resourceId.substring(0, posRevision);
		}
		String resourceUrl = Config.getInstance().getRDMFrontSideURL() + "/resources/" + resourceId;
		PubResourceContext.DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);
		if (describeInfo == null) {
			return resourceDOM;
		}
		String rdfFormat = describeInfo.format;
		String artifactType = getArtifactType(rdfFormat, describeInfo.objectTypeRole, pubResourceContext);
		String artifactRevision = describeInfo.eTag;
		
		// root "resource" element
		resourceDOM = PublishServiceUtil.loadDOMInputStream(null);
		Element resourceElement = resourceDOM.createElement("resource");
		resourceElement.setAttribute("id", resourceId);
		resourceElement.setAttribute("type", artifactType);
		resourceElement.setAttribute("revision", artifactRevision);
		resourceDOM.appendChild(resourceElement);
		
		// revisions of the resource
		resultsDOM = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() + "/revisions?url=" + resourceUrl);
		// Missing revisions or comments leave the bare resource element; revisions are attached
		// only if comments also load.
		if (resultsDOM == null) {
			return resourceDOM;
		}
		revisionsDOM = PublishServiceUtil.loadDOMInputStream(null);
		Element element = revisionsDOM.createElement("revisions");
		revisionsDOM.appendChild(element);
		PublishServiceUtil.appendChildNodes(PublishServiceUtil.getNodeByTagName(revisionsDOM, "revisions"), PublishServiceUtil.xPathQuery(resultsDOM, "/*[local-name()='feed']/*"));
		
		// comments of the resource
		resultsDOM = pubResourceContext.getResourceDocument(Config.getInstance().getRDMFrontSideURL() + "/comments?resourceURI=" + resourceId);
		if (resultsDOM == null) {
			return resourceDOM;
		}
		commentsDOM = PublishServiceUtil.loadDOMInputStream(null);
		element = commentsDOM.createElement("comments");
		commentsDOM.appendChild(element);
		PublishServiceUtil.appendChildNodes(PublishServiceUtil.getNodeByTagName(commentsDOM, "comments"), PublishServiceUtil.xPathQuery(resultsDOM, "/*[local-name()='comments']/*"));
		
		PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), revisionsDOM);
		PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), commentsDOM);
		return resourceDOM;
	}

}
