/*
 * Publishes a UI sketch resource. It fills an aggregated-content entry with the sketch's
 * properties and rendering capture. It then walks the primary and note layer contents of the
 * sketch diagram and turns each recognised widget element into a widget:widget entry under one
 * uisketch:widgets element. The Widget enum maps a source element's local name to a processor, and
 * DeepWidgetProcessor drives the walk, passing through structural elements and dispatching each
 * child to its processor. A shared IntPointer counter numbers the widgets in visit order. In the
 * aggregated path, link elements found under Changes are then attached as required-artifact blocks
 * to the published widgets whose key matches.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.util.Config;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PubUiSketches extends PubResourceBase {

	/**
	 * The processors hold only their configured tag names, so single static instances serve every
	 * sketch; per-walk state travels in the IntPointer argument.
	 */
	private static final DefaultWidgetProcessor defaultWidgetProcessor = new DefaultWidgetProcessor();
	private static final ShallowContainerWidgetProcessor itemWidgetProcessor = new ShallowContainerWidgetProcessor("ui", "Item");
	private static final ShallowContainerWidgetProcessor toolItemWidgetProcessor = new ShallowContainerWidgetProcessor("ui", "ToolItem");
	/**
	 * Static fields initialise in textual order, so itemWidgetProcessor must stay declared above
	 * this line or the menu bar would be built with a null nested processor.
	 */
	private static final NestedWidgetProcessor menuBarWidgetProcessor = new NestedWidgetProcessor("ui", "Menu", itemWidgetProcessor);
	
	private static final DeepWidgetProcessor deepWidgetProcessor = new DeepWidgetProcessor();
	
	/**
	 * Constant names must equal source element local names exactly, since getWidget looks them up
	 * with valueOf. Item and ToolItem carry no processor, so the deep walk skips them; they are
	 * emitted only by their container's processor.
	 */
	private static enum Widget {
		
		Button(defaultWidgetProcessor),
		Checkbox(defaultWidgetProcessor),
		Combo(itemWidgetProcessor),
		/**
		 * Composite, Group and Shell use the deep processor, so their descendants are published
		 * too, each as a sibling widget under the same target parent rather than nested inside.
		 */
		Composite(deepWidgetProcessor),
		Cursor(defaultWidgetProcessor),
		Group(deepWidgetProcessor),
		Hyperlink(defaultWidgetProcessor),
		Item(null),
		Label(defaultWidgetProcessor),
		Listbox(itemWidgetProcessor),
		Menu(itemWidgetProcessor),
		MenuBar(menuBarWidgetProcessor),
		Note(defaultWidgetProcessor),
		Paragraph(defaultWidgetProcessor),
		Picture(defaultWidgetProcessor),
		PopupMenu(itemWidgetProcessor),
		Radio(defaultWidgetProcessor),
		Shell(deepWidgetProcessor),
		Table(defaultWidgetProcessor),
		TextArea(defaultWidgetProcessor),
		TextField(defaultWidgetProcessor),
		Toolbar(toolItemWidgetProcessor),
		ToolItem(null),
		Tree(defaultWidgetProcessor),
		TreeTable(defaultWidgetProcessor);
		
		private WidgetProcessor widgetProcessor;
		
		Widget(WidgetProcessor widgetProcessor) {
			this.widgetProcessor = widgetProcessor;
		}
		
	};

	/**
	 * Elements with these local names produce no widget of their own, and the deep walk descends
	 * straight through them; matching is case-sensitive, so contents stays lowercase.
	 */
	private static enum PassThrough {
		
        contents,
        Diagram,
        PartDeclaration,
        PrimaryLayer,
	}

	private interface WidgetProcessor {
        public PubElement process(Node sourceNode, PubElement targetParent, IntPointer id, int parentId);
	}
	
	/**
	 * Mutable counter shared by reference through the recursive processors. DefaultWidgetProcessor
	 * pre-increments it, so a counter starting at 0 gives the first widget id 1.
	 */
	private static class IntPointer {
		
		public int value;
		
		public IntPointer(int value) {
			this.value = value;
		}
		
	}

	// Overrides
	
	@Override
	public void addMoreNameSpaces(PubElement datasource) {
		// Add the 'widget' namespace URI.
		StringBuilder widgetUri = new StringBuilder();
		// Both namespace URIs are built from the configured front-side URL; for a URL F the widget
		// namespace becomes F/publish/schema/widget.
		widgetUri.append(Config.getInstance().getRDMFrontSideURL());
		widgetUri.append("/publish/schema/widget");
		datasource.addAttribute("xmlns:widget", widgetUri.toString());
		// Add the 'uisketch' namespace items.
		StringBuilder uiSketchNamespace = new StringBuilder();
		uiSketchNamespace.append(Config.getInstance().getRDMFrontSideURL());
		uiSketchNamespace.append("/publish/schema/uisketch");
		datasource.addAttribute("xmlns:uisketch", uiSketchNamespace.toString());
	}

	@Override
	public void doAggregatedContent(PubElement artifact, PubResourceContext context, int index, Document srcDom, String resourceId, String projectArea) throws Exception {
		//look up the corresponding resource using the index specified...		
		StringBuffer xPathQuery = new StringBuffer("/resources/resource[position()=");
		// XPath positions are 1-based, so index 0 selects /resources/resource[position()=1], and
		// the query yields at most one resource.
		xPathQuery.append(index + 1);
		xPathQuery.append("]");

		NodeList srcNodes = PublishServiceUtil.xPathQuery(srcDom, xPathQuery.toString());
		if (srcNodes != null) {
			int srcNodesLength = srcNodes.getLength();
			for (int i = 0; i < srcNodesLength; i++) {
				
				Node resourceNode = srcNodes.item(i);
				doAggregatedContent(artifact, context, index, resourceNode, resourceId, srcDom);

			}
		}

	}
	
	/**
	 * Builds the ds:aggregatedContent entry for one resource in this order: RRM properties via
	 * _doContent, base attributes, rendering capture, widgets from both layers, then the Changes
	 * links. Widgets must be published before the link loop, because that loop finds them by key
	 * in the output document.
	 */
	private void doAggregatedContent(PubElement artifact, PubResourceContext context, int index, Node resourceNode, String resourceId, Document srcDom) throws Exception {
		
		PubElement aggregatedContent = artifact.addPubElementNS(PublishServiceUtil.PubNS.DS.getNamespaceUri(), "ds:aggregatedContent", null);
		
		//call _doContent() to populate the RRM properties...
		String typeName = PubType.UISKETCH.singular.toLowerCase();
		PubElement uisketch = _doContent(context, aggregatedContent, index, resourceNode.getOwnerDocument(), 
						"sketch", "Diagram", "/resources/resource", typeName, typeName, resourceId);
		super.addAttributes(uisketch, index, srcDom, "/resources/resource");
		
		//look up the rendering capture as an attribute of the uisketch tag...
		StringBuffer xPathQueryStringBuffer = new StringBuffer("/resources/resource[position()=");
		xPathQueryStringBuffer.append(index + 1);
		xPathQueryStringBuffer.append("]");
		
		// Queries the same resource again by position to read the rendering attribute from the
		// element itself.
		Element resource = (Element)PublishServiceUtil.xPathQuery(srcDom, xPathQueryStringBuffer.toString()).item(0);
		
		//set the rendering capture...
		uisketch.addAttribute("rendering", resource.getAttribute("rendering"));
		
		//Adds the uisketch:widgets tag.
		PubElement widgetsElem = uisketch.addPubElementNS(PublishServiceUtil.PubNS.UISKETCH.getNamespaceUri(), "uisketch:widgets", null);

		// Traverse the primary and note layers of the sketch for widgets.
		Node diagramElem = PublishServiceUtil.getChildElementByTagName(resourceNode, "sketch:Diagram", 0);
		// Primary layer widgets are published before note layer widgets, and each processWidgets
		// call starts a fresh counter at 0, so numbering starts again at 1 for the note layer.
		Node primaryLayerElem = PublishServiceUtil.getChildElementByTagName(diagramElem, PubUiSketches.PassThrough.PrimaryLayer.name(), 0);
		Node contentsElem = PublishServiceUtil.getChildElementByTagName(primaryLayerElem, PubUiSketches.PassThrough.contents.name(), 0);
		processWidgets(contentsElem, widgetsElem);
		Node noteLayerElem = PublishServiceUtil.getChildElementByTagName(diagramElem, "NoteLayer", 0);
		contentsElem = PublishServiceUtil.getChildElementByTagName(noteLayerElem, PubUiSketches.PassThrough.contents.name(), 0);
		processWidgets(contentsElem, widgetsElem);

		//Process links.
		NodeList linkNodeList;
		// A path beginning with // searches the whole document that owns diagramElem, so links
		// under any Changes element are found, not only those inside the diagram.
		linkNodeList = PublishServiceUtil.xPathQuery(diagramElem, "//*[local-name()='Changes']//*[local-name()='link']");
		// A parent holding several links appears once per link in the list. The set lets only its
		// first occurrence through, and that pass gathers all of the parent's direct link children
		// at once.
		Set<Node> processedParents = new HashSet<Node>();
		for (int i = 0; i < linkNodeList.getLength(); i++){
			Node parentNode = linkNodeList.item(i).getParentNode();
			if (!processedParents.add(parentNode))
				continue;
			NodeList parentLinkNodeList = PublishServiceUtil.xPathQuery(parentNode, "*[local-name()='link']");
			String key = PublishServiceUtil.getNodeAttributeValue(parentNode, "key");
			
			// Only the text after the last slash is matched: a key such as a/b/w7 becomes w7, and
			// a key without a slash is kept whole because lastIndexOf gives -1.
			key = key.substring(key.lastIndexOf("/")+1);
			
			NodeList linkedElementsNodeList;
			//find the published widgets carrying the same key
			linkedElementsNodeList= PublishServiceUtil.xPathQuery(widgetsElem.getDocument(), 
					"//*[@key='" + key + "']");
			// Every element anywhere in the output document carrying that key gets its own
			// widget:reqArtifacts block built from this parent's links.
			for (int j = 0; j < linkedElementsNodeList.getLength(); j++){
				// Passes only the links belonging to this parent, once per parent.
				DefaultWidgetProcessor.processLinks(parentLinkNodeList, linkedElementsNodeList.item(j));
			}
		}

	}
	
	/**
	 * Publishes only the widgets of an already located sketch:Diagram element into a new
	 * uisketch:widgets child, without the rendering capture or the Changes links handled by the
	 * aggregated path.
	 */
	public void doAggregatedContentEntry(PubElement uisketch, Node diagramElem) {

		//Adds the uisketch:widgets tag.
		PubElement widgetsElem = uisketch.addPubElement("uisketch:widgets", null);

		// Traverse the primary and note layers of the sketch for widgets.
		Node primaryLayerElem = PublishServiceUtil.getChildElementByTagName(diagramElem, PubUiSketches.PassThrough.PrimaryLayer.name(), 0);
		Node contentsElem = PublishServiceUtil.getChildElementByTagName(primaryLayerElem, PubUiSketches.PassThrough.contents.name(), 0);
		processWidgets(contentsElem, widgetsElem);
		Node noteLayerElem = PublishServiceUtil.getChildElementByTagName(diagramElem, "NoteLayer", 0);
		contentsElem = PublishServiceUtil.getChildElementByTagName(noteLayerElem, PubUiSketches.PassThrough.contents.name(), 0);
		processWidgets(contentsElem, widgetsElem);

	}

	/**
	 * Starts each walk with counter 0 and parent id 0; the contents element itself is
	 * pass-through, so it emits no widget.
	 */
	private void processWidgets(Node contentsElem, PubElement widgetsElem) {

		IntPointer id = new IntPointer(0);
		int parentId = 0;
		
		deepWidgetProcessor.process(contentsElem, widgetsElem, id, parentId);

	}
	/**
	 * Lets a caller continue an existing numbering: the first widget published gets id + 1.
	 */
	public void processWidgets(Node contentsElem, PubElement widgetsElem, int id) {
		deepWidgetProcessor.process(contentsElem, widgetsElem, new IntPointer(id), 0);
	}

	/**
	 * Emits one widget:widget element carrying the common attributes, description, label and
	 * directly attached links. Subclasses call it first and add their children to the returned
	 * element.
	 */
	private static class DefaultWidgetProcessor implements WidgetProcessor {

		public PubElement process(Node sourceNode, PubElement targetParent, IntPointer id, int parentId) {

			PubElement uisWidgetElem = targetParent.addPubElementNS(PublishServiceUtil.PubNS.WIDGET.getNamespaceUri(), "widget:widget", null);

			String enabled = PublishServiceUtil.getNodeAttributeValue(sourceNode, "enabled");
			// An enabled attribute that is present but empty is written as true, and an absent one
			// is left out.
			if (enabled != null)
				uisWidgetElem.addAttribute("enabled", enabled.length() == 0 ? Boolean.TRUE.toString() : enabled);

			String selected = PublishServiceUtil.getNodeAttributeValue(sourceNode, "selected");
			if ((selected != null) && (selected.length() > 0))
				uisWidgetElem.addAttribute("selected", selected);

			// Add any key attribute present for traceability.
			String key = PublishServiceUtil.getNodeAttributeValue(sourceNode, "key");
			if ((key != null) && (key.length() > 0))
			uisWidgetElem.addAttribute("key", key);

			uisWidgetElem.addAttribute("type", getWidgetType(sourceNode));
			// Pre-increment, so ids rise by one per widget in visit order.
			uisWidgetElem.addAttribute("id", Integer.toString(++id.value));

			// Add the help of the widget.
			Node helpElem = PublishServiceUtil.getChildElementByTagName(sourceNode, "base:description", 0);
			if (helpElem != null) {
				PubElement helpPubElem = uisWidgetElem.addPubElementNS(PublishServiceUtil.PubNS.WIDGET.getNamespaceUri(), "widget:description", null);
				helpPubElem.addAttribute("id", PublishServiceUtil.getNodeAttributeValue(helpElem, "id"));
				Node paragraphElem = PublishServiceUtil.getChildElementByTagName(helpElem, "h:p", 0);
				PubElement divPubElem = helpPubElem.addPubElementNS(PublishServiceUtil.PubNS.H.getNamespaceUri(), "h:div", null);
				Document divOwnerDocument = divPubElem.getElement().getOwnerDocument();
				// Without an h:p child, the description's nodes are deep-imported into the div
				// unchanged; with one, the div gets only the text of the first paragraph.
				if (paragraphElem == null) {
					// Copy the description content as is.
					NodeList helpChildNodes = helpElem.getChildNodes();
					int helpChildNodesLength = helpChildNodes.getLength();
					for (int i = 0; i < helpChildNodesLength; i++) {
						Node helpChildNode = helpChildNodes.item(i);
						divPubElem.appendNode(divOwnerDocument.importNode(helpChildNode, true));
					}
				} else {
					divPubElem.getElement().setTextContent(paragraphElem.getTextContent());
				}
			}

			// Add the label of the widget.
			Node labelElem = PublishServiceUtil.getChildElementByTagName(sourceNode, "text", 0);
			if (labelElem != null) {
				PubElement labelPubElem = uisWidgetElem.addPubElementNS(PublishServiceUtil.PubNS.WIDGET.getNamespaceUri(), "widget:text", null);
				NodeList labelChildNodes = labelElem.getChildNodes();
				if (labelChildNodes != null) {
					int labelChildNodesLength = labelChildNodes.getLength();
					for (int j = 0; j < labelChildNodesLength; j++) {
						Node labelChildNode = labelChildNodes.item(j);
						// Each node is imported into the output document before appending, because
						// DOM refuses a node owned by another document.
						labelPubElem.appendNode(labelPubElem.getElement().getOwnerDocument().importNode(labelChildNode, true));
					}
				}
			}

			// Rewrite each prefixed step of the path as a local-name() test so the
			// query does not depend on namespace bindings.
			String xPathQuery = PublishServiceUtil.getPathToNode(sourceNode);
			String[] xPathQueryParts = xPathQuery.split(":");
			for (int i = 0; i < xPathQueryParts.length - 1; i++) {
				String namespacePart = xPathQueryParts[i];
				String localNamePart = xPathQueryParts[i + 1];
				int lastIndex = namespacePart.lastIndexOf('/');
				int firstIndex = localNamePart.indexOf('/');
				String localName;
				String localNameRemainder;
				if (firstIndex > -1) {
					localName = localNamePart.substring(0, firstIndex);
					localNameRemainder = localNamePart.substring(firstIndex);
				} else {
					localName = localNamePart;
					localNameRemainder = "";
				}
				xPathQueryParts[i] = PublishServiceUtil.concatenateStrings(namespacePart.substring(0, lastIndex + 1),
						"*[local-name()='" + localName + "']").toString();
				xPathQueryParts[i + 1] = localNameRemainder;
			}
			StringBuilder xPathQueryBuilder = new StringBuilder();
			for (int i = 0; i < xPathQueryParts.length; i++) {
				xPathQueryBuilder.append(xPathQueryParts[i]);
			}
			xPathQuery = xPathQueryBuilder.toString();
			// The key predicate narrows the match to the source widget and the final step selects
			// its link children; the query runs over the whole source document.
			xPathQuery = xPathQuery + "[@key=\"" + PublishServiceUtil.getNodeAttributeValue(sourceNode, "key")
					+ "\"]/*[local-name()=\"link\"]";

			// Retrieve the links of the widget and add them to the widget tag.
			NodeList linksNodeList = PublishServiceUtil.xPathQuery(sourceNode.getOwnerDocument(), xPathQuery);
			processLinks(linksNodeList, uisWidgetElem.getElement());

		return uisWidgetElem;

		}
		
		/**
		 * Adds one widget:reqArtifacts block with a widget:reqArtifact per link. Each call adds a
		 * new block, so a widget reached both from its own links and from a Changes section can
		 * hold more than one.
		 */
		public static void processLinks(NodeList linksNodeList, Node uisWidgetElem){
			
			// Absent or empty link lists add nothing, so no empty reqArtifacts element is written.
			if (linksNodeList == null || linksNodeList.getLength() <= 0)
				return;
			
			PubElement uisWidgetPubElem = new PubElement((Element)uisWidgetElem, uisWidgetElem.getOwnerDocument());
			
			PubElement reqArtifactsPubElem = uisWidgetPubElem.addPubElementNS(PublishServiceUtil.PubNS.WIDGET.getNamespaceUri(), "widget:reqArtifacts", null);
			
			for(int i = 0; i < linksNodeList.getLength(); i++){
				Node currentLink = linksNodeList.item(i);
				PubElement reqArtifactPubElem = reqArtifactsPubElem.addPubElementNS(PublishServiceUtil.PubNS.WIDGET.getNamespaceUri(), "widget:reqArtifact",null);

				reqArtifactPubElem.addPubElementNS(PublishServiceUtil.PubNS.RRM.getNamespaceUri(), "rrm:title", 
						/*title of the link*/PublishServiceUtil.getNodeAttributeValue(currentLink, "title"));
				
				String href = PublishServiceUtil.getNodeAttributeValue(currentLink, "href");
				// For an href h, the relation is the front-side URL plus /resources/h and the
				// alternative is the URL plus /publish/text?resourceURI=h.
				reqArtifactPubElem.addPubElement("rrm:relation", 
						Config.getInstance().getRDMFrontSideURL() + "/resources/" + 
						href);
				reqArtifactPubElem.addPubElement("rrm:alternative",
						Config.getInstance().getRDMFrontSideURL() + "/publish/text?resourceURI=" +
						href);
			}
			
		}

	}

	/**
	 * Publishes a widget with its items listed in a widget:contents child. Each
	 * nestedTagNamespace:nestedTagName element directly under the source's contents becomes a
	 * widget:<name> element holding only its label text, with no id or attributes.
	 */
	private static class ShallowContainerWidgetProcessor extends DefaultWidgetProcessor {

		public String nestedTagName;
		public String nestedTagNamespace;

		public ShallowContainerWidgetProcessor(String nestedTagNamespace, String nestedTagName) {
			this.nestedTagNamespace = nestedTagNamespace;
			this.nestedTagName = nestedTagName;
		}

		@Override
        public PubElement process(Node sourceNode, PubElement targetParent, IntPointer id, int parentId) {

			PubElement pubWidgetElem = super.process(sourceNode, targetParent, id, parentId);

			// Add the immediate children.
			PubElement contentsPubElem = pubWidgetElem.addPubElement("widget:contents", null);
			Node contentsElem = PublishServiceUtil.getChildElementByTagName(sourceNode, PubUiSketches.PassThrough.contents.name(), 0);
			// Builds the tag to match, e.g. ui:Item for Combo or ui:ToolItem for Toolbar.
			StringBuffer nestedNodeTagName = new StringBuffer(nestedTagNamespace);
			nestedNodeTagName.append(":");
			nestedNodeTagName.append(nestedTagName);
			Element[] nestedSourceElems = PublishServiceUtil.getChildElementsByTagName(contentsElem, nestedNodeTagName.toString());
			int numNestedSourceElems = nestedSourceElems.length;
			for (int i = 0; i < numNestedSourceElems; i++) {
				Element nestedSourceElem = nestedSourceElems[i];
				Element labelElem = PublishServiceUtil.getChildElementByTagName(nestedSourceElem, "text", 0);
				PubElement itemPubElem = contentsPubElem.addPubElementNS(PublishServiceUtil.PubNS.WIDGET.getNamespaceUri(), "widget:" + nestedTagName, null);
				if (labelElem != null)
					itemPubElem.setText(labelElem.getTextContent());
			}

			return pubWidgetElem;

		}

	}
	
	/**
	 * Publishes a widget and runs a second processor on each matching element directly under its
	 * contents, appending the results inside this widget's element; MenuBar uses it so that each
	 * ui:Menu is emitted with its own items.
	 */
	private static class NestedWidgetProcessor extends DefaultWidgetProcessor {

		private String nestedTagName;
		private String nestedTagNamespace;
		private WidgetProcessor nestedWidgetProcessor;

		public NestedWidgetProcessor(String nestedTagNamespace, String nestedTagName, WidgetProcessor nestedWidgetProcessor) {
			this.nestedTagNamespace = nestedTagNamespace;
			this.nestedTagName = nestedTagName;
			this.nestedWidgetProcessor = nestedWidgetProcessor;
		}

		@Override
        public PubElement process(Node sourceNode, PubElement targetParent, IntPointer id, int parentId) {

			PubElement pubWidgetElem = super.process(sourceNode, targetParent, id, parentId);
			Node contentsElem = PublishServiceUtil.getChildElementByTagName(sourceNode, PubUiSketches.PassThrough.contents.name(), 0);
			// Add nested children.
			StringBuffer nestedNodeTagName = new StringBuffer(nestedTagNamespace);
			nestedNodeTagName.append(":");
			nestedNodeTagName.append(nestedTagName);
			Element[] nestedSourceElems = PublishServiceUtil.getChildElementsByTagName(contentsElem, nestedNodeTagName.toString());
			// Read after super.process has incremented the counter, so this holds the menu bar's
			// own id and is passed as parent id to each nested menu.
			int parentIdNested = id.value;
			int numNestedSourceElems = nestedSourceElems.length;
			for (int i = 0; i < numNestedSourceElems; i++) {
				Element nestedSourceElem = nestedSourceElems[i];
				nestedWidgetProcessor.process(nestedSourceElem, pubWidgetElem, id, parentIdNested);
			}

			return pubWidgetElem;

		}

	}
	
	/**
	 * Drives the walk by emitting a widget for the node unless it is pass-through, then
	 * dispatching each element child by local name. It always returns null, so callers rely on the
	 * target parent, not the return value.
	 */
	private static class DeepWidgetProcessor implements WidgetProcessor {
		
		public PubElement process(Node sourceNode, PubElement targetParent, IntPointer id, int parentId) {

			if (sourceNode == null)
				return null;
			
			if (!PubUiSketches.isPassThrough(sourceNode))
				PubUiSketches.defaultWidgetProcessor.process(sourceNode, targetParent, id, parentId);

			// Process sub-widgets, if extant.
			NodeList childNodeList = sourceNode.getChildNodes();
			if (childNodeList != null) {
				
				// Captured once before the loop, so every child gets this node's id as parent even
				// though its siblings advance the counter.
				int parentIdChildren = id.value;
				int childNodeListLength = childNodeList.getLength();
				for (int i = 0; i < childNodeListLength; i++) {
					
					Node childNode = childNodeList.item(i);
					// Text, comment and other non-element children are ignored.
					if (childNode.getNodeType() == Node.ELEMENT_NODE) {					
						
						if (PubUiSketches.isPassThrough(childNode)) {
							process(childNode, targetParent, id, parentIdChildren);
						} else {
							PubUiSketches.Widget widget = PubUiSketches.getWidget(childNode);
							// Children whose names are outside the Widget enum are skipped
							// together with their whole subtree, as are Item and ToolItem, which
							// have no processor.
							if (widget != null) {
								if (widget.widgetProcessor != null)
									widget.widgetProcessor.process(childNode, targetParent, id, parentIdChildren);
							}
						}
					}
				}
			}

		return null;

		}

	}
	
	private static final String getWidgetType(Node sourceElem) {

		// A TreeTable takes its widget type from its 'type' attribute.
		String childWidgetType = null;
		String elemName = PublishServiceUtil.getLocalName(sourceElem);
		// TreeTable is the only element whose published type differs from its local name; its type
		// comes from the type attribute instead.
		if ("TreeTable".compareTo(elemName) == 0)
			childWidgetType = PublishServiceUtil.getNodeAttributeValue(sourceElem, "type");
		else
			childWidgetType = elemName;

		return childWidgetType;

	}
	
	private static final Widget getWidget(Node sourceElem) {

		Widget widget = null;
		try {
			String localName = PublishServiceUtil.getLocalName(sourceElem);
	        // valueOf throws IllegalArgumentException for any name that is not exactly a constant,
	        // and the catch turns that into null.
	        widget = Widget.valueOf(localName);
        } catch (IllegalArgumentException e) {
	        // not a known widget
        }
		return widget;

	}

	private static final boolean isPassThrough(Node sourceElem) {

		boolean passThrough = true;
		try {
			// Uses the same lookup as getWidget, but only success or failure matters here.
			PubUiSketches.PassThrough.valueOf(PublishServiceUtil.getLocalName(sourceElem));
        } catch (IllegalArgumentException e) {
	        passThrough = false;
        }
		return passThrough;

	}

}
