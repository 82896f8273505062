/*
 * Publishes text resources and expands the artifacts embedded in them. After the shared base path
 * writes the content, each anchor with class "embedded" is replaced, depending on the target's
 * type, by a sorted list of collection members, the recursively built content of a text or term, a
 * rendering image, or a plain link. A per-thread set of ids in progress stops texts that embed
 * each other from recursing forever. doSort reorders the artifacts by their text type.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PubText extends PubResourceBase {

	// ids of text/term artifacts currently being embedded on this thread
	private static final ThreadLocal<Set<String>> EMBEDDING = new ThreadLocal<Set<String>>() {
		@Override
		protected Set<String> initialValue() {
			return new HashSet<String>();
		}
	};

	@Override
	public void addMoreNameSpaces(PubElement datasource) {
		datasource.addAttribute("xmlns:text","http://galbenia.net/xmlns/alm/rm/text/v0.1");	
	}
	
	/**
	 * Embedding runs last because it scans anchors in the document that owns the content just
	 * built.
	 */
	@Override
	public void doContent(PubElement artifact, PubResourceContext context, int index, Document srcDom, String resourceId) throws Exception {
		createDiv(srcDom, PubType.TEXT, index, "/resources/resource");
		PubElement nestedPubElement = PubResourceBase.doContent(context, artifact, index, srcDom, PubType.TEXT.singular.toLowerCase(),
				PubType.TEXT.singular.toLowerCase(),"/resources/resource",PubType.TEXT.singular.toLowerCase(), PubType.TEXT.singular.toLowerCase(), resourceId);
		embeddArtifacts(nestedPubElement,context,srcDom);
	}

	/**
	 * Embedd other artifacts into a Text doc.
	 * Every link with class "embedded" is replaced by a rendering image,
	 * a list of the collection members, the embedded text/term content
	 * or a plain link, depending on the artifact's type.
	 * @param nestedPubElement
	 * @param context 
	 * @param srcDom 
	 */
	public void embeddArtifacts(PubElement nestedPubElement, PubResourceContext context, Document srcDom) {
		// Every anchor in that document is scanned, not only those under nestedPubElement.
		NodeList links = PublishServiceUtil.xPathQuery(nestedPubElement.getDocument(), "//*[local-name()='a']");
		for(int i=0; i<links.getLength(); i++){
			String id = null;
			try{
				Node n = links.item(i);
				String link;
				// embedd only links marked with the "embedded" class
				if(n.getAttributes().getNamedItem("class")!=null && n.getAttributes().getNamedItem("class").getTextContent().equals("embedded")){
					link = n.getAttributes().getNamedItem("href").getTextContent();
					// The id is the text after the last '/'; an href without '/' is taken whole.
					id = link.substring(link.lastIndexOf("/")+1);
				} else {
					continue;
				}
				
	
				// When no describe info is found, nothing is embedded, but the anchor is still
				// removed at the end of the try block.
				PubResourceContext.DescribeInfo info = context.getDescribeInfo(id,true);
				if(info != null){
					PubElement embedded = new PubElement("embeddedContent");
					PubType type = PubType.retrieveType(info.format);
					// An unknown format is logged and mapped to DEFINITIONS, which no case lists,
					// so a plain link is made.
					if(type == null){
						PublishService.logger.error(new StringBuilder().append("Incompatible format found: ").append(info.format).toString());
						type = PubType.DEFINITIONS;
					}
	                	
					// dedicated code per content type
					String srgtype = "";
					switch(type) {
					case COLLECTION:
						// Member URIs come from the resourceURI values of the URL that
						// createCollectionUrl returns; if there are none, nothing is added.
						URLDisector collectionURLDisector = new URLDisector(new StringBuilder().append(Config.getInstance().getRDMFrontSideURL()).append("?collectionURI=").append(id).toString());
						collectionURLDisector=LegacyPublishService.createCollectionUrl(context,collectionURLDisector);
						String[] collURIs = collectionURLDisector.getValues("resourceURI");
						if(collURIs.length>0){
							Element listNode = n.getOwnerDocument().createElement("ul");
							// Members are described in one batch; a member missing from the result
							// is logged and left out.
							Map<String, PubResourceContext.DescribeInfo> map = context.describe(Arrays.asList(collURIs));
							PubResourceContext.DescribeInfo describeInfo;
							List<Node> nodes = new ArrayList<Node>();
							for(int collURICnt = 0; collURICnt < collURIs.length; collURICnt ++){
								describeInfo = map.get(collURIs[collURICnt]);
								if(null == describeInfo){
									PublishService.logger.error(new StringBuilder().append("Unable to embed artifact ").append(collURIs[collURICnt]).append(" from collection ").append(id).append(", no information was found for artifact.").toString());
								}else{
									Element colliNode = n.getOwnerDocument().createElement("a");
									colliNode.setAttribute("href", describeInfo.uri);
									colliNode.setTextContent(new StringBuilder().append(describeInfo.identifier).append(": ").append(describeInfo.title).toString());
									nodes.add(colliNode);
								}
							}
							Node[] nodesArr = new Node[nodes.size()];
							nodesArr = nodes.toArray(nodesArr); 
							// Sorting by the number before ':' places "10: B" after "9: A", where
							// string order would put it first.
							Arrays.sort(nodesArr, new LinkNodesComparator());
							for(Node nod: nodesArr){
								Element colliLiNode = n.getOwnerDocument().createElement("li");
								colliLiNode.appendChild(nod);
								listNode.appendChild(colliLiNode);
							}
							// Replacements are appended at the end of the anchor's parent rather
							// than in the anchor's place.
							n.getParentNode().appendChild(listNode);	
						}
						break;
					case TEXT: case TERM:		
						Set<String> inProgress = EMBEDDING.get();
						// add returns false when this id is already being embedded higher up; if
						// text A embeds B, which embeds A, the inner A becomes a link.
						if(!inProgress.add(id)){
							// already being embedded further up, render a plain link instead
							Element cycleLinkNode = n.getOwnerDocument().createElement("a");
							cycleLinkNode.setAttribute("href", link);
							cycleLinkNode.setTextContent(info.title);
							n.getParentNode().appendChild(cycleLinkNode);
							break;
						}
						try{
							Document embeddedDoc = null;
							embeddedDoc = LegacyPublishService.getResource(context, id,true, srcDom, false, true, false, true);
							// Recursive: the embedded text is built with doContent and its own
							// embedded links are expanded as well; a text already being embedded
							// is shown as a plain link.
							doContent(embedded, context, 0 , embeddedDoc, id);
							// Only the first div is moved, and adoptNode takes it from the
							// embedded document into this one.
							NodeList divs = PublishServiceUtil.xPathQuery(embedded.getDocument(), "//*[local-name()='div']");
							if(divs != null && divs.item(0)!=null){
								Node adopted = n.getOwnerDocument().adoptNode(divs.item(0));
								n.getParentNode().appendChild(adopted);
							}
						}finally{
							inProgress.remove(id);
						}
						break;					
					case STORYBOARD:
						// Storyboard images use frame 0; for the other diagram types the empty
						// suffix leaves the rendering URL unchanged.
						srgtype = "&storyboardFrameIndex=0";
						//no break here. let it process the URL
					case USECASEDIAGRAM: case UISKETCH: case BUSINESSPROCESSDIAGRAM: case SCREENFLOW: case SIMPLEFLOWDIAGRAM: case WIDGET:	case UIPART:							
						String renderURL = new StringBuilder().append(context.generateImageRendering(info)).append(srgtype).toString();
						Element imageNode = n.getOwnerDocument().createElement("img");						
						imageNode.setAttribute("src", renderURL);
						imageNode.setAttribute("alt", new StringBuilder().append(info.title).append(" ").append(info.format).toString());
						n.getParentNode().appendChild(imageNode);
						break;
					default:
						//create the link
						Element linkNode = n.getOwnerDocument().createElement("a");
						linkNode.setAttribute("href", link);
						linkNode.setTextContent(info.title);
						n.getParentNode().appendChild(linkNode);
	                    }
	                }
	                //remove <a> element
	                n.getParentNode().removeChild(n);
	        }catch(Exception e){
	        			// A failure is logged per link and the loop goes on. The id is null if the
	        			// failure came before it was read.
	        			PublishService.logger.error(new StringBuilder("Unable to embed artifact ").append(id).toString(), e);
	        }
		}
	}
	/**
	 * The query is rooted at dataSource, so all matched artifacts share one parent. They are
	 * detached, paired with their text's type, sorted and re-appended in order. A missing type
	 * attribute reads as an empty string.
	 */
	@Override
	protected Document doSort(PubElement resourceContent)
	{
		//sort all text content by its type attribute, untyped ones last
		Document doc = resourceContent.getDocument();
		NodeList textResources = PublishServiceUtil.xPathQuery(doc, "/*[local-name()='dataSource']/*[local-name()='artifact']/*[local-name()='content']/*[local-name()='text']");
		if(textResources != null){
			// artifact/content/text
			Node content = null;
			TypeToNode[] ttn = new TypeToNode[textResources.getLength()];
			for(int i=0; i<textResources.getLength(); i++){
				Node texNode = textResources.item(i);
				//get the parent artifact node
				Node resNode = texNode.getParentNode().getParentNode();
				content = resNode.getParentNode();
				content.removeChild(resNode);
				ttn[i] = new TypeToNode(((Element)texNode).getAttribute("type"), resNode);
			}
			Arrays.sort(ttn);
			for(int i=0; i<textResources.getLength(); i++){
				content.appendChild(ttn[i].node);
			}
		}
		return doc;
	}

	/**
	 * Empty types sort after all others and the rest compare as strings, so "b", "", "a" becomes
	 * "a", "b", "". Arrays.sort on objects is stable, so equal types keep document order.
	 */
	private final static class TypeToNode implements Comparable<TypeToNode>{
		public String type;
		public Node node;
		
		public TypeToNode(String type, Node node){
			this.type = type;
			this.node = node;
		}
		public int compareTo(TypeToNode o) {
			int result;
			if(type.length() == 0 && o.type.length() == 0){
				result = 0;
			}else if(type.length() == 0){
				result = 1;
			}else if (o.type.length() == 0){
				result = -1;
			}else{
				result = type.compareTo(o.type);
			}
			return result;
		}
	}
	
	/**
	 * Compares links by the integer before the first ':' of their text, which embeddArtifacts
	 * writes as "identifier: title"; "12: Spec" yields 12.
	 */
	private class LinkNodesComparator implements Comparator<Node>{
		public int compare(Node o1, Node o2) {
			String o1Title = o1.getFirstChild().getTextContent();
			String o2Title = o2.getFirstChild().getTextContent();
			
			o1Title=o1Title.substring(0,o1Title.indexOf(":"));
			o2Title=o2Title.substring(0,o2Title.indexOf(":"));
			
			int o1Id=Integer.parseInt(o1Title);
			int o2Id=Integer.parseInt(o2Title);
			if(o1Id>o2Id){
				return 1;
			}else if(o1Id<o2Id){
				return -1;
			}
			return 0;
		}
	}
}
