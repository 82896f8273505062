package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.RMRestClientBridge;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.PubUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LegacyPublishService {

	private static boolean calculateIsFullLoad(String modifiedSince) {
		int yyyy = 1970;
		if (!CharUtil.isNullOrBlank(modifiedSince)) {
			// At least five characters are required before the first four are read as the year.
			if (modifiedSince.length() > 4) {
				String year = modifiedSince.substring(0, 4);
				try {
					yyyy = Integer.parseInt(year);
				} catch (NumberFormatException e) {
					PublishService.logger.warn(e.getMessage());
				}
			}
		}
		// A blank, short or unparsable value keeps 1970, so only a year after 1970, such as
		// "2015-...", makes this an incremental load.
		if (yyyy <= 1970) {
			return true;
		} else {
			return false;
		}
	}

	private static Document getDomResource(PubResourceContext context, String resourceUri) {
		InternalHttpExecutionContext executionContext = context.getExecutionContext();
		StringBuffer location = new StringBuffer(
				String.valueOf(Config.getInstance().getRDMFrontSideURL()));

		location.append("/publish/resources");
		location.append("?resourceURI=").append(
				resourceUri.substring(resourceUri.lastIndexOf("/") + 1));

		// client fetching the resource from the repo
		try {
			final HttpGet get = new HttpGet(location.toString());
			RMRestClientBridge.passThru(get, executionContext.getRequest());
			HttpResponse jfsResponse = RMRestClientBridge.dispatch(get, RMRestClientBridge.createEmptyResponse());
			return PubUtils.getInstance().inputStreamToDom(jfsResponse.getEntity().getContent());
		} catch (Exception e) {
			PublishService.logger.error("getDomResource(" + resourceUri
					+ ") failed");
			PublishService.logger.error(e);
		}

		return null;
	}

	/**
	 * Returns the set of deleted link URIs for the requested page.
	 *
	 * @param context The current context
	 * @param deletedLinkResources The complete set of deleted link resource URIs
	 * @param projectLinksPage The page number being processed
	 * @param hasMorePages Is set to true if there are additional pages
	 * @return The set of URIs for this page. Will be null if a page beyond the last one is requested.
	 */
	private static String[] getDeletedLinkResourceURIs(
			PubResourceContext context, Set<String> deletedLinkResources,
			int projectLinksPage, MutableBoolean hasMorePages) {

		hasMorePages.setValue(false);
		// Pages hold 100 URIs each; with 250 URIs page 2 starts at 200 and is served, while page 3
		// would start at 300 and returns null.
		if (projectLinksPage * 100 >= deletedLinkResources.size()) {
			return null;
		}

		// With 250 URIs, page 1 ends at 200, which is below 250, so more pages remain; page 2 ends
		// at 300, so it is the last.
		if ((projectLinksPage + 1) * 100 < deletedLinkResources.size()) {
			hasMorePages.setValue(true);
		}

		// The set is sorted on every call so each page number yields the same slice across
		// requests, whatever the set's own iteration order.
		String[] resources = deletedLinkResources.toArray(new String[deletedLinkResources.size()]);
		Arrays.sort(resources);
		// The upper bound is capped at the array length, so the last page may hold fewer than 100
		// entries.
		return Arrays.copyOfRange(resources, projectLinksPage * 100, Math.min((projectLinksPage + 1) * 100, resources.length));
	}

	private static Map<String, Document> createFeeds(PubResourceContext context,	HttpRequest request, URLDisector requestUrl, String modifiedSince, boolean pagingEnabled, String[] projectID) throws Exception{
		HashMap<String,IJAFProjectArea> projectIDs = new HashMap<String,IJAFProjectArea>();
		return createFeeds(context, request, requestUrl, modifiedSince, pagingEnabled, projectID, projectIDs);
	}

	private static Map<String, Document> createFeeds(PubResourceContext context,	HttpRequest request, URLDisector requestUrl, String modifiedSince, boolean pagingEnabled, String[] projectID, HashMap<String,IJAFProjectArea> projectIDs) throws Exception {
		String projectUrl;
		List<IJAFProjectArea> projectResources = ((IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class)).getProjectAreas();


		// get the list of JFS project areas and their corresponding deleted artifacts feed

		Map<String,Document> feeds = new HashMap<String,Document>();
		if (pagingEnabled && projectResources.size() > 1) {
			// process one project area at a time
			for (IJAFProjectArea prj : projectResources) {
				projectUrl = prj.getUrl();

				if (!context.shouldReturnDataForProject(projectUrl)){
					continue;
				}

				// Project areas are keyed by the last URL segment, which is the value a follow-up
				// request carries in "delPrjCtxID".
				String lastSegment = projectUrl.substring(projectUrl.lastIndexOf("/") + 1);
				projectIDs.put(lastSegment, prj);
			}

			// sort the ids so that the project areas are visited in a deterministic order
			ArrayList<String> ids = new ArrayList<String>(projectIDs.keySet());
			// Sorted ids give the same visiting order on every request, so paging through project
			// areas stays consistent.
			Collections.sort(ids);

			// have we started processing data here?
			projectID[0] = requestUrl.getFirstValue("delPrjCtxID");
			boolean emptyFeeds = true;

			if (emptyFeeds) {
				if (CharUtil.isNullOrBlank(projectID[0])) {
					// start with the first project area
					projectID[0] = ids.get(0);
				} else {
					// continue with the project area named in the request
					projectUrl = projectIDs.get(projectID[0]).getUrl();

					if (!CharUtil.isNullOrBlank(projectUrl)) {
						try {
							// One-element array used as an out parameter the feed call fills in to
							// tell whether the feed is empty.
							final boolean[] isEmpty = new boolean[1];
							PublishService.logger.debug(String.format("Retrieving deleted artifacts for project %s", projectUrl));
							Document feedSince = PubArtifactsFeed.getInstance().getArtifactsDeletedSince(context.getExecutionContext(), projectUrl, modifiedSince, false, isEmpty);
							emptyFeeds = isEmpty[0];
							// An empty feed is left out of the map, so callers only see project
							// areas with deleted artifacts.
							if (!emptyFeeds) {
								feeds.put(projectUrl, feedSince);
							}
						} catch (Exception e) {
							PublishService.logger.warn(NLS.bind(RRSNLS.getNLS(PublishMessages.class).NoFeedsFoundForProject, projectUrl)); //$NON-NLS-1$
						}
					}
				}
			}
		} else {
			// Without paging, or with at most one project area, every permitted project area is
			// fetched in one go and a failed fetch is only logged.
			for (int i=0; i<projectResources.size(); i++) {
				projectUrl = projectResources.get(i).getUrl();

				if (!context.shouldReturnDataForProject(projectUrl)){
					continue;
				}
				projectID[0] = projectResources.get(i).getId();
				// The id map is filled only when paging is enabled, since only then does the
				// caller read it back.
				if (pagingEnabled) {
					projectIDs.put(projectID[0], projectResources.get(i));
				}

				PublishService.logger.debug(String.format("Retrieving deleted artifacts for %s", projectUrl));
				try {
					Document feedSince = PubArtifactsFeed.getInstance().getArtifactsDeletedSince(context.getExecutionContext(), projectUrl, modifiedSince, false, null);
					feeds.put(projectUrl, feedSince);
				} catch (Exception e) {
					PublishService.logger.warn(NLS.bind(RRSNLS.getNLS(PublishMessages.class).NoFeedsFoundForProject, projectUrl)); //$NON-NLS-1$
				}
			}
		}
		return feeds;
	}

	private static void expandReusedParts(Set<String>alreadyExpandedPartsKeys,PubResourceContext pubResourceContext,Node nodeWithReusedParts) throws Exception {
		String nodeKey = PublishServiceUtil.getNodeAttributeValue(nodeWithReusedParts,"key");

		// The query starts at "//", so it searches the whole owner document for the element with
		// this key, not just this node's subtree.
		NodeList reusedParts = PublishServiceUtil.xPathQuery(nodeWithReusedParts, "//*[@key='" + nodeKey + "']//Reuse");
		boolean reusedPartsFound = false;
		for (int j=0; j<reusedParts.getLength(); j++){
			Node reusedPart = reusedParts.item(j);
			if (reusedPart.getNodeType() == Node.ELEMENT_NODE) {
				NamedNodeMap attributes = reusedPart.getAttributes();
				if (attributes != null) {
					Node ref = attributes.getNamedItem("ref");
					if (ref != null) {
						Node key = attributes.getNamedItem("key");
						// Keys already expanded are skipped, which stops a part that reuses
						// itself, directly or through others, from being expanded forever.
						if (key != null  && !(alreadyExpandedPartsKeys.contains(key.getNodeValue()))) {
								Document doc = buildUIResource(pubResourceContext, ref.getNodeValue());
								if (doc.getDocumentElement() != null) {
									// The key is recorded only once the referenced resource has a
									// root element, so an empty result can be retried on a later
									// pass.
									alreadyExpandedPartsKeys.add(key.getNodeValue());
									reusedPartsFound = true;
									// add the parts contents from the expanded part to the contents of this part
									NodeList expandedPartContents = PublishServiceUtil.xPathQuery(doc, "//Diagram/PrimaryLayer/contents/PartDeclaration/contents");

									// add all the Reuse nodes which didn't come from the PrimaryLayer
									//
									// note that this is not mutually exclusive from adding the contents of the layer.  There are cases
									// where reused parts may be found here and not in the the primary layer
									NodeList reusedPartsInExpandedPartChanges = PublishServiceUtil.xPathQuery(doc, "/Diagram/Changes//Reuse");
									NodeList nodeWithReusedPartsContents = PublishServiceUtil.xPathQuery(nodeWithReusedParts, "//*[@key='" + nodeKey + "']/PrimaryLayer/contents");
									// Reuse entries are only copied when the diagram has exactly
									// one PrimaryLayer contents element to receive them.
									if (nodeWithReusedPartsContents.getLength() == 1) {
										for (int c=0;c<reusedPartsInExpandedPartChanges.getLength();c++) {
											Node reusedPartInChanges = reusedPartsInExpandedPartChanges.item(c);
											String reusedPartKey = PublishServiceUtil.getNodeAttributeValue(reusedPartInChanges,"key");

											// check if this reused part exists within the target diagram layer, if it doesn't then import it from the changes
											NodeList reusedPartsInPrimaryLayer = PublishServiceUtil.xPathQuery(nodeWithReusedParts, "//*[@key='" + nodeKey + "']/PrimaryLayer/contents//part:Reuse[@key='" + reusedPartKey + "']");
											// A Reuse from the changes is imported only if the
											// primary layer does not already hold one with the
											// same key, which avoids duplicates.
											if (reusedPartsInPrimaryLayer.getLength() == 0) {
												nodeWithReusedPartsContents.item(0).appendChild(nodeWithReusedParts.getOwnerDocument().importNode(reusedPartInChanges, true));
												// The node is removed from the fetched document so
												// it is not copied a second time with the other
												// changes below.
												reusedPartInChanges.getParentNode().removeChild(reusedPartInChanges);
											}
										}
									}

									// process the sub changes if found
									NodeList reusedPartChanges = PublishServiceUtil.xPathQuery(doc, "/Diagram/Changes");
									if (reusedPartChanges.getLength() == 1) {
										Node node = reusedPartChanges.item(0);
										NodeList nodeChanges = PublishServiceUtil.xPathQuery(nodeWithReusedParts, "//*[@key='" + nodeKey + "']/Changes");
										if (nodeChanges.getLength() == 1) {
											NodeList children = node.getChildNodes();
											for (int k = 0; k < children.getLength(); k++) {
												if (children.item(k).getNodeType() == Node.ELEMENT_NODE) {
													// Changes of the reused part are appended to this
													// node's Changes so they are applied together with
													// the diagram's own changes.
													nodeChanges.item(0).appendChild(nodeWithReusedParts.getOwnerDocument().importNode(children.item(k), true));
												}
											}
										}
									}

									if (expandedPartContents.getLength() == 1) {
										Node node = expandedPartContents.item(0);
										if (nodeWithReusedPartsContents.getLength() == 1) {
											NodeList children = node.getChildNodes();
											for (int k=0;k<children.getLength();k++) {
												if (children.item(k).getNodeType() == Node.ELEMENT_NODE) {
													nodeWithReusedPartsContents.item(0).appendChild(nodeWithReusedParts.getOwnerDocument().importNode(children.item(k), true));
													// pre-process and process changes in case any children which have changed are added
													final UIResourceSource uiResource = new UIResourceSource();
													final NodeList childNodes = nodeWithReusedParts.getChildNodes();
													for (int m = 0; m < childNodes.getLength(); ++m) {
														final Node item = childNodes.item(m);
														if (item.getNodeType() == Node.ELEMENT_NODE && childNodes.item(m).getNodeName().compareTo("Changes") == 0) {
															uiResource.preProcessChanges(nodeWithReusedParts, childNodes.item(m), true);
															uiResource.processChanges(childNodes.item(m), false);
														}
													}
												}
											}
											// The Reuse placeholder is removed once its contents
											// have been inlined.
											reusedPart.getParentNode().removeChild(reusedPart);
										}
									}
								}
						}
					}
				}
			}
		}
		// if any reused parts were found process again to expand any nested reused parts
		if (reusedPartsFound) {
			// Another pass picks up Reuse nodes brought in by the expansion; it ends once a pass
			// finds no unexpanded key.
			expandReusedParts(alreadyExpandedPartsKeys, pubResourceContext, nodeWithReusedParts);
		}
	}



	// widget processing
	private void updateFrameWithBaseFramePrimary(Node baseFrame,Node targetFrame) {
		// only frames sharing the same owner document are merged
		if (!baseFrame.getOwnerDocument().equals(targetFrame.getOwnerDocument())) {
			return;
		}

		Node _sourcePrimaryLayer = PublishServiceUtil.getChildElementByTagName(baseFrame, "PrimaryLayer", 0);
		Node _sourceContents = PublishServiceUtil.getChildElementByTagName(_sourcePrimaryLayer, "contents", 0);
		if (_sourceContents == null) {
			return;
		}
		Node _targetPrimaryLayer = PublishServiceUtil.getChildElementByTagName(targetFrame, "PrimaryLayer", 0);
		Node _targetContents = PublishServiceUtil.getChildElementByTagName(_targetPrimaryLayer, "contents", 0);
		if (_targetContents == null) {
			return;
		}

		Node _targetChanges = PublishServiceUtil.getChildElementByTagName(targetFrame, "Changes", 0);

		NodeList childNodes = _sourceContents.getChildNodes();
		for (int i=0;i<childNodes.getLength();i++) {
			if (childNodes.item(i).getNodeType()==Node.ELEMENT_NODE) {
				// A deep clone keeps the base frame intact while the copy is adjusted with the
				// target frame's changes.
				Node inherited = childNodes.item(i).cloneNode(true);
				if (_targetChanges != null) {
					String key = PublishServiceUtil.getNodeAttributeValue(inherited, "key");
					if (key != null) {
						NodeList changes = PublishServiceUtil.xPathQuery(_targetChanges, "*[@key='" + key + "']");
						// A change is merged only when exactly one change element carries the same
						// key.
						if (changes.getLength() == 1) {
							Node change = changes.item(0);
							mergeAttributes(change, inherited, widgetAttributesToUpdate);
							updateUIInfo(change, inherited);
						}
					}
				}
				// The inherited element is appended whether or not a matching change was found.
				_targetContents.appendChild(inherited);
			}
		}


	}

	private void updateDocumentWithFramePrimary(Node frameNode,Document targetDocument) {
		Node _primaryLayer = PublishServiceUtil.getChildElementByTagName(frameNode, "PrimaryLayer",0);
		Node _contents = PublishServiceUtil.getChildElementByTagName(_primaryLayer, "contents", 0);
		if (_contents == null) {
			return;
		}

		NodeList widgetsList =  targetDocument.getElementsByTagName("uisketch:widgets");
		if (widgetsList.getLength() == 1) {
			// do not use xpath here use DOM and ensure that this 'widgets' node is contained within a widgets node
			Node wNode =widgetsList.item(0) ;
			// The widgets element is taken as a direct child of its parent, as the note above
			// requires, rather than through a document-wide query.
			Element e = PublishServiceUtil.getChildElementByTagName(wNode.getParentNode(),"uisketch:widgets",0);

			PubElement eWidgets = new PubElement(e,targetDocument);

			// Existing widgets are counted so new widget ids continue after the last one present.
			new PubUiSketches().processWidgets(_contents,eWidgets,getLastWidgetId(targetDocument));
		}
	}

	private int getLastWidgetId(Document document) {
		NodeList widgets = PublishServiceUtil.xPathQuery(document, "//*[local-name()='uisketch']/*[local-name()='widgets']/*[local-name()='widget']");

		// The count of widgets is used as the last id, so ids are assumed to run from one with no
		// gaps.
		return widgets.getLength();
	}

	private final Map<String, Node> widgetsMap = new HashMap<String, Node>();

	/**
	 * Updates existing widgets of the target document with the changes of the frame.
	 */
	private void updateDocumentWithFrameChanges(Node frameNode, Document targetDocument) {
		NodeList changesNodes = PublishServiceUtil.xPathQuery(frameNode, "Changes");
		if (changesNodes.getLength() != 1)
			return;

		Node changesNode = changesNodes.item(0);
		// A Changes element with no children leaves the target document untouched.
		if (changesNode == null || changesNode.hasChildNodes() == false) {
			return;
		}
		NodeList changes = changesNode.getChildNodes();
		NodeList targetNodes = PublishServiceUtil.xPathQuery(targetDocument,
				"/*[local-name()='dataSource']/*[local-name()='artifact']/*[local-name()='aggregatedContent']/*[local-name()='uisketch']/*[local-name()='widgets']/*[local-name()='widget']");

		// build map for easy lookup
		constructWidgetsMap(targetNodes);

		for (int i = 0; i < changes.getLength(); i++) {//for each change, find matching widget and update info accordingly
			Node change = changes.item(i);
			// Whitespace text and other non-element children of Changes are skipped.
			if (change.getNodeType() != Node.ELEMENT_NODE)
				continue;

			String key = PublishServiceUtil.getNodeAttributeValue(change, "key");
			if (key != null && key.trim().length() != 0) {
				//for each change, find matching widget
				do {
					// Each pass drops the leading segment up to and including the first '/', so a
					// key "a/b/c" is tried as "b/c" and then "c"; the first widget found wins, and
					// a key with no '/' is tried once as it stands.
					key = key.substring(key.indexOf('/') + 1);
					Node node = widgetsMap.get(key);
					if (node != null) {
						updateWidgetInfo(change, node);//update info for matching widget
						break;
					}
				} while (key.indexOf('/') > -1);
			}
		}
	}

	private void constructWidgetsMap(NodeList nodesList) {
		// The map is rebuilt for every call, so lookups only ever see widgets of the current
		// target document.
		widgetsMap.clear();
		for (int i = 0; i < nodesList.getLength(); i++) {
			Node node = nodesList.item(i);
			String key = PublishServiceUtil.getNodeAttributeValue(node, "key");
			// Widgets with no key or a blank key cannot be matched and are left out of the map.
			if (key == null || key.trim().length() == 0) {
				continue;
			}
			// Widgets are stored under their key minus the first segment, e.g. "frame/w1" becomes
			// "w1", which matches the first trimmed form tried for a change key.
			key = key.substring(key.indexOf('/') + 1);
			widgetsMap.put(key, node);
		}
	}

	private Set<String> widgetAttributesToUpdate = null;

	private Set<String> getWidgetAttributesToUpdate() {
		// Built once on first use and then reused for later calls.
		if (widgetAttributesToUpdate == null) {
			widgetAttributesToUpdate = new HashSet<String>();
			widgetAttributesToUpdate.add("enabled");
			widgetAttributesToUpdate.add("selected");
			widgetAttributesToUpdate.add("type");
		}
		return widgetAttributesToUpdate;
	}
	public static void mergeAttributes(Node source,Node target,Set<String> nameFilter) {
		  NamedNodeMap sourceAttributes = source.getAttributes();
		  NamedNodeMap targetAttributes =  target.getAttributes();
		  for (int j=0;j<sourceAttributes.getLength();j++) {
			  Node sourceAttribute = sourceAttributes.item(j);
			  // Only attributes whose names are in the filter are copied; a null filter copies
			  // nothing.
			  if (nameFilter != null && nameFilter.contains(sourceAttribute.getNodeName()))
				  targetAttributes.setNamedItem(target.getOwnerDocument().importNode(sourceAttribute, true));
		  }
	}

	private void constructDescription(Node sourceNode, PubElement target) {
		Node _description = PublishServiceUtil.getChildElementByTagName(sourceNode, "base:description", 0);

		if (_description != null) {
			// add a description parent node
			PubElement description = target.addPubElementNS(PublishServiceUtil.PubNS.WIDGET
					.getNamespaceUri(), "widget:description", null);
			description.addAttribute("id", PublishServiceUtil
					.getNodeAttributeValue(_description, "id"));

			// add a description paragraph node
			Node _p = PublishServiceUtil.getChildElementByTagName(_description,
					"h:p", 0);
			PubElement div = description.addPubElementNS(PublishServiceUtil.PubNS.H
					.getNamespaceUri(), "h:div", null);
			Document divOwnerDocument = div.getElement().getOwnerDocument();

			// Without an h:p paragraph every child of the description, including text nodes, is
			// copied; with one, only its text is kept.
			if (_p == null) {
				// no paragraph: copy every child of the description into the div
				NodeList _descriptionChildNodeList = _description.getChildNodes();
				int _descriptionChildNodeListLength = _descriptionChildNodeList
						.getLength();
				// The length is read once, before appending, since the nodes are imported into a
				// different element.
				for (int i = 0; i < _descriptionChildNodeListLength; i++) {
					Node _descriptionChildNode = _descriptionChildNodeList
							.item(i);
					// import it into the div
					div.appendNode(divOwnerDocument.importNode(
							_descriptionChildNode, true));
				}

			} else {
				div.getElement().setTextContent(_p.getTextContent());
			}
		}
	}

	private void updateUIWidgetInfo(Node source, Node target) {
		// update widget's description and text with UI information from linked UI frame
		boolean updateDescription;
		NodeList sourceDescriptions = PublishServiceUtil.xPathQuery(source, "*[local-name()='description']/*[local-name()='p']");
		// The description is updated only when the source has exactly one paragraph.
		updateDescription = sourceDescriptions.getLength() == 1;
		if (updateDescription) {
			Node sourceDescription = sourceDescriptions.item(0);
			NodeList targetDescriptions = PublishServiceUtil.xPathQuery(target, "*[local-name()='description']/*[local-name()='div']");
			// A target with no description div gets a new description built from the source; one
			// with several is left alone.
			if (targetDescriptions.getLength() == 0) {
				// construct description div and text p
				Document targetDoc = target.getOwnerDocument();

				constructDescription(source, new PubElement((Element)target, targetDoc));
			} else {
				updateDescription = targetDescriptions.getLength() == 1;
				if (updateDescription) {
					Node targetDescription = targetDescriptions.item(0);
					targetDescription.setTextContent(sourceDescription.getTextContent());
				}
			}
		}

		boolean updateText;
		NodeList sourceTexts = PublishServiceUtil.xPathQuery(source, "text");
		updateText = sourceTexts.getLength() == 1;
		if (updateText) {
			Node sourceText = sourceTexts.item(0);
			NodeList targetTexts = PublishServiceUtil.xPathQuery(target, "*[local-name()='text']");
			// The text is overwritten only when source and target each hold exactly one text
			// element.
			updateText = targetTexts.getLength() == 1;
			if (updateText) {
				Node targetText = targetTexts.item(0);
				targetText.setTextContent(sourceText.getTextContent());
			}
		}
	}

	private void updateUIInfo(Node source, Node target) {
		// update widget's description and text with UI information from linked UI frame
		boolean updateDescription;
		NodeList sourceDescriptions = PublishServiceUtil.xPathQuery(source, "*[local-name()='description']");
		updateDescription = sourceDescriptions.getLength() == 1;
		if (updateDescription) {
			Node sourceDescription = sourceDescriptions.item(0);
			NodeList targetDescriptions = PublishServiceUtil.xPathQuery(target, "*[local-name()='description']");
			// A missing description is copied whole from the source.
			if (targetDescriptions.getLength() == 0) {
				// copy the description from the source
				target.appendChild(sourceDescription.cloneNode(true));
			} else {
				updateDescription = targetDescriptions.getLength() == 1;
			}
			if (updateDescription) {
				Node targetDescription = targetDescriptions.item(0);
				targetDescription.setTextContent(sourceDescription
						.getTextContent());
			}
		}

		boolean updateText;
		NodeList sourceTexts = PublishServiceUtil.xPathQuery(source, "text");
		updateText = sourceTexts.getLength() == 1;
		if (updateText) {
			Node sourceText = sourceTexts.item(0);
			NodeList targetTexts = PublishServiceUtil.xPathQuery(target, "*[local-name()='text']");
			if (targetTexts.getLength() == 0) {
				// copy the text from the source; the copy already holds its content
				target.appendChild(sourceText.cloneNode(true));
				// The cloned text already matches the source, so no second update is needed.
				updateText = false;
			} else {
				// Several text elements on the target are treated as ambiguous and left unchanged.
				updateText = targetTexts.getLength() == 1;
			}
			if (updateText) {
				Node targetText = targetTexts.item(0);
				targetText.setTextContent(sourceText.getTextContent());
			}
		}
	}


}
