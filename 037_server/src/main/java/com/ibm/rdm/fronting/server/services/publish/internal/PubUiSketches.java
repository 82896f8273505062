package com.ibm.rdm.fronting.server.services.publish.internal;

import com.ibm.rdm.fronting.server.util.Config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PubUiSketches extends PubResourceBase {
	
	/**
	 * An enumeration which describes the list of search tag names that go through the
	 * recursive procedure.
	 */
	private static enum PassThrough {
		contents,
		Diagram,
		PartDeclaration,
		PrimaryLayer
	}
	
	/**
	 * This interface defines the API that the various widget processor implementations will support.
	 */
	private static interface WidgetProcessor {
		
		/**
		 * Create the code to publish an element of the input parameters.  
		 * 
		 * @param sourceNode -- the source node to create the code for.
		 * @param targetParent -- the parent of the code being created for the corresponding target
		 * 					      node to the <code>sourceNode</code>.
		 * @param id -- the id of the control.
		 */
		public PubElement process(Node sourceNode, PubElement targetParent, IntPointer id, int parentId);
		
	}
	
	/**
	 * An enumeration that specifies what kind of processing the Widget tag names need to go through
	 * to create the publishing duplicate.
	 */
	private static enum Widget {
		Button(defaultWidgetProcessor),
		Checkbox(defaultWidgetProcessor),
		Combo(itemWidgetProcessor),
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
		
		private Widget(WidgetProcessor widgetProcessor) {
			this.widgetProcessor = widgetProcessor;
		}
	}
	
	/**
	 * The default processor for when none of the known processors apply.
	 */
	private static class DefaultWidgetProcessor implements WidgetProcessor {

		/**
		 * Create the code to publish an element of the input parameters.
		 * 
		 * @param sourceNode -- the source node to create the code for.
		 * @param targetParent -- the parent of the code being created for the corresponding target
		 * 					      node to the <code>sourceNode</code>.
		 * @param id -- the id of the control.
		 * 
		 * @see WidgetProcessor
		 */
		public PubElement process(Node sourceNode, PubElement targetParent, IntPointer id, int parentId) {
			// Each processed widget gets its own widget:widget element under the target parent,
			// and every later attribute and child of this call hangs off it.
			PubElement widget = targetParent.addPubElementNS(PublishServiceUtil.PubNS.WIDGET.getNamespaceUri(),"widget:widget",null);
			String enabled = PublishServiceUtil.getNodeAttributeValue(sourceNode, "enabled");
			if(enabled != null){
				// An attribute that is present but empty counts as enabled, so it is written as
				// "true"; a missing attribute writes nothing.
				widget.addAttribute("enabled", enabled.length() == 0 ? Boolean.TRUE.toString() : enabled);
			}
			String selected = PublishServiceUtil.getNodeAttributeValue(sourceNode, "selected");
			if(selected != null && selected.length() > 0){
				widget.addAttribute("selected", selected);
			}
			String key = PublishServiceUtil.getNodeAttributeValue(sourceNode, "key");
			if(key != null && key.length() > 0){
				widget.addAttribute("key", key);
			}
			widget.addAttribute("type",PubUiSketches.getWidgetType(sourceNode));
			// Pre-increment: ids are handed out from one shared counter, so a counter starting at
			// 0 makes the first widget id "1", and each later widget in the same walk gets the
			// next number.
			widget.addAttribute("id", Integer.toString(++id.value));
			
			Node descriptionNode = PublishServiceUtil.getChildElementByTagName(sourceNode, "base:description",0);
			if(descriptionNode != null){
				PubElement description = widget.addPubElementNS(PublishServiceUtil.PubNS.WIDGET.getNamespaceUri(),"widget:description", null);
				description.addAttribute("id", PublishServiceUtil.getNodeAttributeValue(descriptionNode, "id"));
				Node paragraph = PublishServiceUtil.getChildElementByTagName(descriptionNode, "h:p",0);
				PubElement div = description.addPubElementNS(PublishServiceUtil.PubNS.H.getNamespaceUri(),"h:div",null);
				Document divOwnerDocument = div.getElement().getOwnerDocument();
				// With no h:p child, every child of the description, text and elements alike, is
				// deep-copied into the div; otherwise only the text of the first paragraph is
				// kept.
				if(paragraph == null){
					// if description does not contain any <h:p> element
					NodeList descriptionChildNodeList = descriptionNode.getChildNodes();
					int descriptionChildNodeListLength = descriptionChildNodeList.getLength();
					for(int i=0; i < descriptionChildNodeListLength; i++){
						Node descriptionChildNode = descriptionChildNodeList.item(i);
						// importNode is needed because the source node belongs to another
						// document; appending it directly would fail with a wrong-document error.
						div.appendNode(divOwnerDocument.importNode(descriptionChildNode, true));
					}
				}
				else{
					div.getElement().setTextContent(paragraph.getTextContent());
				}
			}
			
			Node textNode = PublishServiceUtil.getChildElementByTagName(sourceNode, "text", 0);
			if(textNode != null){
				PubElement text = widget.addPubElementNS(PublishServiceUtil.PubNS.WIDGET.getNamespaceUri(),"widget:text", null);
				NodeList textChildNodeList = textNode.getChildNodes();
				if(textChildNodeList != null){
					int textChildNodeListLength = textChildNodeList.getLength();
					for(int j=0; j < textChildNodeListLength; j++){
						Node textChildNode = textChildNodeList.item(j);
						text.appendNode(text.getElement().getOwnerDocument().importNode(textChildNode, true));
					}
				}
				
			}
			String xPathQuery = PublishServiceUtil.getPathToNode(sourceNode);
			// The path is split on ':' so each prefixed step can be turned into a local-name()
			// test, which lets the query match no matter what namespace prefixes the source uses.
			String xPathQueryParts[] = xPathQuery.split(":");
			for(int i = 0; i < xPathQueryParts.length - 1; i++){
				String namespacePart = xPathQueryParts[i];
				String localNamePart = xPathQueryParts[i + 1];
				int lastIndex = namespacePart.lastIndexOf('/');
				int firstIndex = localNamePart.indexOf('/');
				String localName, localNameRemainder;
				if(firstIndex > -1){
					localName = localNamePart.substring(0, firstIndex);
					localNameRemainder = localNamePart.substring(firstIndex);
				}
				else{
					localName = localNamePart;
					localNameRemainder = "";
				}
				xPathQueryParts[i] = PublishServiceUtil.concatenateStrings(namespacePart.substring(0,lastIndex + 1), 
						                            new StringBuilder("*[local-name()='").append(localName).append("']").toString()).toString();
				xPathQueryParts[i+1] = localNameRemainder;
			}
			StringBuilder xPathQueryStringBuilder = new StringBuilder();
			for(String xPathQueryPart : xPathQueryParts){
				xPathQueryStringBuilder.append(xPathQueryPart);
			}
			xPathQuery = xPathQueryStringBuilder.toString();
			// Links are looked up by the widget's key, so a widget with no key builds a query
			// holding the text "null" and usually finds no links.
			xPathQuery = new StringBuilder(xPathQuery).append("[@key=\"").append(PublishServiceUtil.getNodeAttributeValue(sourceNode, "key")).append("\"]/*[local-name()=\"link\"]").toString();
			
			NodeList nodeList = PublishServiceUtil.xPathQuery(sourceNode.getOwnerDocument(), xPathQuery);
			
			// widget:reqArtifacts is only added when at least one link matched, so widgets without
			// links carry no empty container.
			if(nodeList != null && nodeList.getLength() > 0){
				PubElement reqArtifacts = widget.addPubElementNS(PublishServiceUtil.PubNS.WIDGET.getNamespaceUri(), "widget:reqArtifacts",null);
				int nodeListLength = nodeList.getLength();
				for(int j=0; j < nodeListLength; j++){
					Node node = nodeList.item(j);
					PubElement reqArtifact = reqArtifacts.addPubElementNS(PublishServiceUtil.PubNS.WIDGET.getNamespaceUri(),"widget:reqArtifact",null);
					reqArtifact.addPubElementNS(PublishServiceUtil.PubNS.RRM.getNamespaceUri(),"rrm:title", PublishServiceUtil.getNodeAttributeValue(node, "title"));
					String href = PublishServiceUtil.getNodeAttributeValue(node, "href");
					// relation and about get the same resource URL; alternative points to the
					// publish view of the same href.
					reqArtifact.addPubElement("rrm:relation",new StringBuilder(Config.getInstance().getRDMFrontSideURL()).append("/resources/").append(href).toString());
					reqArtifact.addPubElement("rrm:alternative",new StringBuilder(Config.getInstance().getRDMFrontSideURL()).append("/publish/requirements?resourceURI=").append(href).toString());
					reqArtifact.addPubElement("rrm:about",new StringBuilder(Config.getInstance().getRDMFrontSideURL()).append("/resources/").append(href).toString());
				}
			}
			return widget;
		}
	}
	
	/**
	 * The singular instances of each type of Widget Processor used by this class.  Note that 
	 * since these instances are referenced by name from within the code that uses that processor,
	 * the instances for a corresponding processor must be defined above the processor that uses 
	 * it.
	 */
	private static final DefaultWidgetProcessor defaultWidgetProcessor = new DefaultWidgetProcessor();
	
	/**
	 * This processor is used on Widget tag names that contain only one level of child elements.
	 * Note that the allowable child element tag names should match the enumerated type values 
	 * of the Widget tag name.
	 */
	private static class ShallowContainerWidgetProcessor extends DefaultWidgetProcessor {
		
		/**
		 * The tag name of the child elements from the current contained element to process.
		 */
		public String nestedTagNamespace, nestedTagName;
		
		/**
		 * The only constructor.
		 * @param nestedTagNamespace -- tag name namespace of the child elements from the 
		 * 								current contained element to process.
		 * @param nestedTagName -- tag name of the child elements from the current contained 
		 * 						   element to process.
		 */
		public ShallowContainerWidgetProcessor(String nestedTagNamespace, String nestedTagName){
			this.nestedTagNamespace = nestedTagNamespace;
			this.nestedTagName = nestedTagName;
		}
		
		/**
		 * Create the code to publish an element of the input parameters.
		 * 
		 * @param sourceNode -- the source node to create the code for.
		 * @param targetParent -- the parent of the code being created for the corresponding target
		 * 					      node to the <code>sourceNode</code>.
		 * @param id -- the id of the control.
		 * 
		 * @see WidgetProcessor
		 */
		public PubElement process(Node sourceNode, PubElement targetParent,IntPointer id, int parentId) {
			// The widget element is built first so the item list can be nested inside it under
			// widget:contents.
			PubElement targetChild = super.process(sourceNode,targetParent,id, parentId);
			PubElement contents = targetChild.addPubElement("widget:contents",null);
			Node contentsNode = PublishServiceUtil.getChildElementByTagName(sourceNode,"contents",0);
			StringBuffer stringBuffer = new StringBuffer(nestedTagNamespace);
			stringBuffer.append(":").append(nestedTagName);
			Element childElements[] = PublishServiceUtil.getChildElementsByTagName(contentsNode, stringBuffer.toString());
			for(Element element : childElements){
				Element textElement = PublishServiceUtil.getChildElementByTagName(element,"text",0);
					// Every matching child yields an entry, even one without text, so the number
					// of entries matches the source.
					PubElement nested = contents.addPubElementNS(PublishServiceUtil.PubNS.WIDGET.getNamespaceUri(),new StringBuilder("widget:").append(nestedTagName).toString(), null);
				if(textElement != null){
					nested.setText(textElement.getTextContent());
				}
			}
			return targetChild;
		}
	}

	/**
	 * The first instance of the Shallow Container Widget Processor.
	 */
	private static final ShallowContainerWidgetProcessor itemWidgetProcessor = new ShallowContainerWidgetProcessor("ui","Item");
	/**
	 * Toolbars list ToolItem children the way lists and menus list Item children.
	 */
	private static final ShallowContainerWidgetProcessor toolItemWidgetProcessor = new ShallowContainerWidgetProcessor("ui","ToolItem");
	
	
	/**
	 * A processor for Widget tag names that have nested child tags that need to be iterated through and processed
	 * individually.
	 */
	private static class NestedWidgetProcessor extends DefaultWidgetProcessor {
		
		/**
		 * The namespace of the nested widget elements to process.
		 */
		private String nestedTagNamespace;
		
		/**
		 * The tag name of the nested widget elements to process.
		 */
		private String nestedTagName;
		
		/**
		 * The processor used for processing each of the nested widget elements.
		 */
		private WidgetProcessor nestedWidgetProcessor;
		
		/**
		 * The only constructor.
		 * @param nestedTagNamespace -- namespace of the nested widget elements to process.
		 * @param nestedTagName -- tag name of the nested widget elements to process.
		 * @param nestedWidgetProcessor -- processor used for processing each of the nested 
		 * 						    	   widget elements.
		 */
		public NestedWidgetProcessor(String nestedTagNamespace, String nestedTagName, WidgetProcessor nestedWidgetProcessor){
			this.nestedTagNamespace = nestedTagNamespace;
			this.nestedTagName = nestedTagName;
			this.nestedWidgetProcessor = nestedWidgetProcessor;
		}
		
		/**
		 * Create the code to publish an element of the input parameters.  This is done by first calling
		 * the <code>process()</code> method of the <code>DefaultWidgetProcessor</code> to create the
		 * target element node corresponding to the source node; before iterating through the nested child
		 * element nodes of the source node and processing them -- via the <code>process()</code> method
		 * of the nested widget processor.
		 * 
		 * @param sourceNode -- the source node to create the code for.
		 * @param targetParent -- the parent of the code being created for the corresponding target
		 * 					      node to the <code>sourceNode</code>.
		 * @param id -- the id of the control.
		 * 
		 * @see WidgetProcessor
		 */
		public PubElement process(Node sourceNode, PubElement targetParent, IntPointer id, int parentId) {
			PubElement targetChild = super.process(sourceNode,targetParent, id, parentId);
			Node contentsNode = PublishServiceUtil.getChildElementByTagName(sourceNode,"contents",0);
			StringBuffer stringBuffer = new StringBuffer(nestedTagNamespace);
			stringBuffer.append(":").append(nestedTagName);
			Element childElements[] = PublishServiceUtil.getChildElementsByTagName(contentsNode, stringBuffer.toString());
			// Nested items take the id just given to this widget as their parent id, so
			// super.process must run before this line.
			parentId = id.value;
			for(Element element : childElements){
				nestedWidgetProcessor.process(element,targetChild,id, parentId);
			}
			return targetChild;
		}
	}
	
	/**
	 * The instance of the Nested Widget Processor for the Menu Bar Widget Tag.
	 */
	private static final NestedWidgetProcessor menuBarWidgetProcessor = new NestedWidgetProcessor("ui","Menu",itemWidgetProcessor);
 
	/**
	 * The processor used for elements whose children need to go through the recursive process in order to 
	 * reach the known Widget tag names.
	 */
	private static class DeepWidgetProcessor implements WidgetProcessor {
		
		/**
		 * Create the code to publish an element of the input parameters.  This is done by iterating 
		 * through all the layers of child tags and processing each one in turn.
		 * 
		 * @param sourceNode -- the source node to create the code for.
		 * @param targetParent -- the parent of the code being created for the corresponding target
		 * 					      node to the <code>sourceNode</code>.
		 * @param id -- the id of the control.
		 * 
		 * @see WidgetProcessor
		 */
		public PubElement process(Node sourceNode, PubElement targetParent, IntPointer id, int parentId){
			// A null source node, such as a missing layer, produces nothing and leaves the id
			// counter unchanged.
			if(sourceNode != null){
				// Pass-through tags such as contents or PrimaryLayer are only wrappers: they get
				// no widget of their own, but their children are still walked.
				if(!isPassThrough(sourceNode)){
					defaultWidgetProcessor.process(sourceNode,targetParent, id, parentId);
				}
				NodeList childNodeList = sourceNode.getChildNodes();
				if(childNodeList != null){
					// Children record the id of the widget emitted last as their parent id; for a
					// pass-through node that is whichever widget was numbered before it.
					parentId = id.value;
					int childNodeListLength = childNodeList.getLength();
					for(int i=0; i < childNodeListLength; i++){
						Node childNode = childNodeList.item(i);
						if(childNode.getNodeType() == Node.ELEMENT_NODE){
							if(isPassThrough(childNode)){
								// Recursion keeps the same target parent, so widgets end up as a
								// flat list under the target whatever their depth in the source.
								process(childNode,targetParent, id, parentId);
							}
							else{
								Widget widget = getWidget(childNode);
								// Unknown tags, and Item and ToolItem, which have no processor,
								// are skipped here; items are only output through their
								// container's processor.
								if(widget != null && widget.widgetProcessor != null){
									widget.widgetProcessor.process(childNode,targetParent, id, parentId);
								}
							}
						}
					}
				}
			}
			// Output goes only into targetParent; callers get nothing back.
			return null;
		}
	}
	
	/**
	 * The singleton instance of the Deep Widget Processor used by multiple widgets.
	 */
	private static final DeepWidgetProcessor deepWidgetProcessor = new DeepWidgetProcessor();
	
	/**
	 * A mutable int box lets one id counter be shared by every recursive and nested processor
	 * call.
	 */
	private static class IntPointer {
		public int value;
		public IntPointer(int value){
			this.value = value;
		}
	}

	/**
	 * Add name space elements to the input parameter.
	 */
	public void addMoreNameSpaces(PubElement datasource) {
		datasource.addAttribute("xmlns:widget", new StringBuilder(Config.getInstance().getRDMFrontSideURL())
						.append("/publish/schema/widget").toString());
		datasource.addAttribute("xmlns:uisketch", new StringBuilder(Config.getInstance().getRDMFrontSideURL())
						.append("/publish/schema/uisketch").toString());
	}
	
	@Override 
	public void doAggregatedContent(PubElement artifact, PubResourceContext context, int index, Document srcDom,String resourceId, String projectArea) throws Exception {
		StringBuffer stringBuffer = new StringBuffer("/resources/resource[position()=");
		// XPath position() counts from 1, so the 0-based index is raised by one.
		stringBuffer.append(index + 1).append("]");
		
		NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, stringBuffer.toString());
		if(nodeList == null){
			return;
		}
		int nodeListLength = nodeList.getLength();
		for(int i=0; i < nodeListLength; i++){
			Node resourceNode = nodeList.item(i);
			doAggregatedContent(artifact,context,index,resourceNode,resourceId,srcDom,projectArea);
		}
	}
	
	/**
	 * Add aggregated content to the element.
	 */
	private void doAggregatedContent(PubElement artifact, PubResourceContext context, int index, Node resourceNode, String resourceId,
			Document srcDom,String projectArea) throws Exception {
		PubElement aggregatedContent = artifact.addPubElementNS(PublishServiceUtil.PubNS.DS.getNamespaceUri(), "ds:aggregatedContent", null);
		String uiSketchString = PubType.UISKETCH.singular.toLowerCase();
		PubElement uisketch = PubResourceBase._doContent(context,aggregatedContent, index, resourceNode.getOwnerDocument(), "sketch", "Diagram",
				"/resources/resource", uiSketchString, uiSketchString, resourceId, projectArea);
		super.addAttributes(uisketch, index, srcDom, "/resources/resource");
		
		StringBuffer xPathQueryStringBuffer = new StringBuffer("/resources/resource[position()=");
		xPathQueryStringBuffer.append(index + 1);
		xPathQueryStringBuffer.append("]");
		
		// This expects the resource at that position to exist; a missing one makes item(0) null
		// and throws here.
		Element element = (Element)PublishServiceUtil.xPathQuery(srcDom, xPathQueryStringBuffer.toString()).item(0);
		uisketch.addAttribute("rendering", element.getAttribute("rendering"));
		
		PubElement widgets = uisketch.addPubElementNS(PublishServiceUtil.PubNS.UISKETCH.getNamespaceUri(), "uisketch:widgets", null);
		Node sketchDiagram = PublishServiceUtil.getChildElementByTagName(resourceNode, "sketch:Diagram", 0);
		Node primaryLayer = PublishServiceUtil.getChildElementByTagName(sketchDiagram,"PrimaryLayer",0);
		Node contentsNode = PublishServiceUtil.getChildElementByTagName(primaryLayer, "contents", 0);
		// Each call to processWidgets starts numbering again at 0, so ids from the primary layer
		// and the note layer can repeat.
		processWidgets(contentsNode,widgets);
		Node noteLayer = PublishServiceUtil.getChildElementByTagName(sketchDiagram, "NoteLayer", 0);
		contentsNode = PublishServiceUtil.getChildElementByTagName(noteLayer, "contents", 0);
		processWidgets(contentsNode,widgets);
		
	}
	
	public void doAggregatedContentEntry(PubElement uisketch, Node sourceParent){
		PubElement widgets = uisketch.addPubElement("uisketch:widgets", null);
		Node primaryLayer = PublishServiceUtil.getChildElementByTagName(sourceParent,"PrimaryLayer",0);
		Node contentsNode = PublishServiceUtil.getChildElementByTagName(primaryLayer, "contents", 0);
		processWidgets(contentsNode, widgets);
		Node noteLayer = PublishServiceUtil.getChildElementByTagName(sourceParent, "NoteLayer", 0);
		contentsNode = PublishServiceUtil.getChildElementByTagName(noteLayer, "contents", 0);
		processWidgets(contentsNode, widgets);
	}
	
	/**
	 * Process the widgets to the node.
	 */
	private void processWidgets(Node contentsNode, PubElement targetParent){
		// Numbering starts from zero here; the public overload lets a caller choose the starting
		// value.
		deepWidgetProcessor.process(contentsNode,targetParent, new IntPointer(0), 0);
	}

	public void processWidgets(Node contentsNode, PubElement targetParent, int startingId){
		deepWidgetProcessor.process(contentsNode, targetParent, new IntPointer(startingId), 0);
	}
	
	
	private static final String getWidgetType(Node node){
		String widgetType = null;
		String nodeName = node.getLocalName();
		// TreeTable takes its reported type from its "type" attribute, so it can be published
		// under another widget type.
		if("TreeTable".compareTo(nodeName) == 0){
			widgetType = PublishServiceUtil.getNodeAttributeValue(node, "type");
		}
		else{
			widgetType = nodeName;
		}
		return widgetType;
	}
	
	private static final Widget getWidget(Node node){
		Widget widget = null;
		try{
			String localName = node.getLocalName();
			// Unknown names end up as null, not an exception, so callers can skip unsupported
			// tags.
			widget = Widget.valueOf(localName == null ? node.getNodeName() : localName);
		}
		catch(IllegalArgumentException iae){
			widget = null;
		}
		return widget;
	}
	
	private static final boolean isPassThrough(Node node){
		boolean passThrough = true;
		try{
			// A name is a pass-through only when it matches an enum constant exactly, including
			// case.
			PassThrough.valueOf(node.getLocalName() == null ? node.getNodeName() : node.getLocalName());
		}
		catch(IllegalArgumentException iae){
			passThrough = false;
		}
		return passThrough;
	}
}
