/*
 * Publishes storyboard resources into the output data-source tree. doContent writes one content
 * element per storyboard with its attributes and one rendering entry per frame.
 * doAggregatedContent reads the frames of the storyboard's embedded document and writes one entry
 * per frame. A frame without its own contents is resolved through its chain of same-document
 * master frames, and each entry holds either a pre-built uisketch copied from the resource or one
 * built from the frame.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.util.Config;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PubStoryboards extends PubResourceBase {

	/**
	 * Declares every prefix that the elements written by doContent and doAggregatedContent use, so
	 * that none of those names is left undeclared in the output.
	 */
	@Override
	public void addMoreNameSpaces(PubElement datasource) {
		datasource.addAttribute("xmlns:ds","http://galbenia.net/xmlns/alm/rm/datasource/v0.1");
		datasource.addAttribute("xmlns:attribute", "http://galbenia.net/xmlns/alm/rm/attribute/v0.1");
		datasource.addAttribute("xmlns:rrm","http://www.ibm.com/xmlns/rrm/1.0/");
		datasource.addAttribute("xmlns:h","http://www.w3.org/1999/xhtml");
		datasource.addAttribute("xmlns:storyboard","http://galbenia.net/xmlns/alm/rm/storyboard/v0.1");
		datasource.addAttribute("xmlns:uisketch","http://galbenia.net/xmlns/alm/rm/uisketch/v0.1");
		datasource.addAttribute("xmlns:widget","http://galbenia.net/xmlns/alm/rm/widget/v0.1");
	}
	/**
	 * The element name is built as outputTag:outputTag, giving storyboard:storyboard, and the
	 * frame renderings are added between the two attribute passes.
	 */
	@Override
	public void doContent(PubElement artifact, PubResourceContext context, int index, Document srcDom, String resourceId) throws Exception {
		PubElement content = artifact.addPubElement("ds:content",null);
		String outputTag = "storyboard";
		PubElement nestedPubElement = content.addPubElement(new StringBuilder().append(outputTag).append(":").append(outputTag).toString(),null);
		super.addAttributes(nestedPubElement, index, srcDom,"/resources/resource");
		addRenderingFrames(nestedPubElement,index,srcDom,"/resources/resource");
		addAttributes(nestedPubElement, index, srcDom, "/resources/resource");
	}
	/**
	 * XPath position() is one-based while index is zero-based, hence index + 1. If no
	 * numberOfFrames value is found, nothing is added.
	 */
	public void addRenderingFrames(PubElement nestedPubElement, int index, Document srcDom, String pathToResourceNodes) {
		NodeList nodeList;
		StringBuffer xPathQueryStringBuffer = new StringBuffer(pathToResourceNodes + "[position()=");

		xPathQueryStringBuffer.append(index + 1);
		xPathQueryStringBuffer.append("]");
		// The query searches only the resource at index, and the first numberOfFrames element
		// found there is used.
		nodeList = PublishServiceUtil.xPathQuery(srcDom, xPathQueryStringBuffer + "//*[local-name()='numberOfFrames']");
		if (nodeList == null || nodeList.getLength() <= 0) {
			return;
		}
		String nodeStr = nodeList.item(0).getTextContent();
		int numberOfFrames = Integer.parseInt(nodeStr);
		Element image;
		image = (Element) PublishServiceUtil.xPathQuery(srcDom, xPathQueryStringBuffer.toString()).item(0);
		String renderingURL = new StringBuilder().append(image.getAttribute("rendering")).append("&storyboardFrameIndex=").toString();
		String indexStr;
		for(int frame =0;frame<numberOfFrames;frame++){
			PubElement frameImage = nestedPubElement.addPubElement("storyboard:rendering",null);
			indexStr = new StringBuilder().append(frame).toString(); 
			// For three frames the URLs end in storyboardFrameIndex=0, 1 and 2, and frameNumber
			// holds the same zero-based number.
			frameImage.addAttribute("renderingFrameUrl", new StringBuilder().append(renderingURL).append(frame).toString());
			frameImage.addAttribute("frameNumber",(indexStr));
		}
	}
	/**
	 * If the frame query returns null, the ds:aggregatedContent element stays empty. A frame whose
	 * master chain resolves to null gets no entry.
	 */
	@Override
	public void doAggregatedContent(PubElement artifact,
			PubResourceContext context, int index, Document srcDom, String resourceId, String projectArea){

		PubElement aggregatedContent = artifact.addPubElement("ds:aggregatedContent",null);
		StringBuilder frameQ = PublishServiceUtil.concatenateStrings("/*[local-name()='Document']/*[local-name()='frame']");
		// Frames are queried in the extracted embedded document, while rendering, revision and
		// uiSketches are read from srcDom itself.
		Document sccDoc = PublishServiceUtil.getContentFromDocSrc(srcDom, "");

		NodeList nl = PublishServiceUtil.xPathQuery(sccDoc, frameQ.toString());

		if(nl != null){
			// The rendering and revision of this resource are the same for every frame.
			String resourceQ = "/*[local-name()='resources']/*[local-name()='resource'][position()=" + (index + 1) + "]";
			String rendering = PublishServiceUtil.getNodeValue(srcDom, resourceQ + "/@*[local-name()='rendering']");
			String revision = PublishServiceUtil.getNodeValue(srcDom, resourceQ + "/@*[local-name()='revision']");
			int max = nl.getLength();
			for(int i=0; i<max; i++){
				Node frame = nl.item(i);
				String title = PublishServiceUtil.getNodeAttributeValue(frame,"base:name");

				Node e = PublishServiceUtil.getChildElementByTagName(frame,"base:description",0);
				String description = null;
				if(e != null){
					Node th = PublishServiceUtil.getChildElementByTagName(e,"h:p",0);
					// A description without an h:p child makes th null, so the text of the whole
					// description is used instead.
					description = (th != null) ? th.getTextContent() : e.getTextContent();
				}
				Node n = PublishServiceUtil.getChildElementByTagName(frame,"PrimaryLayer",0);
				n = PublishServiceUtil.getChildElementByTagName(n,"contents",0);

				// The key is read before frame may be replaced by its master, so the sketch lookup
				// below uses this frame's own key.
				String frameKey = PublishServiceUtil.getNodeAttributeValue(frame,"key");

				// a frame without own contents takes them from its master frame
				if(n == null){
					// A fresh key set per frame limits cycle detection to this frame's own master
					// chain.
					frame = getBaseFrameNode(srcDom,frame,frameQ,new HashSet<String>());
				}

				if(frame != null){
					NamedNodeMap nodeMap =	frame.getAttributes();

					Node masterNode = nodeMap.getNamedItem("master");

					PubElement node = aggregatedContent.addPubElement("ds:aggregatedContentEntry",null);
					// Any '#' fragment is stripped, so "uri#k2" gives "uri" and a same-document
					// "#k2" gives an empty identifier, which leaves about empty.
					String identifier = PublishServiceUtil.getNodeAttributeValue(frame,"master");
					identifier = identifier.replaceFirst("#.*","");

					String about = "";
					if(!identifier.equals("")){
						StringBuilder aboutStr = new StringBuilder(Config.getInstance().getRDMFrontSideURL());
						aboutStr.append("/publish/uiSketches?resourceURI=");
						aboutStr.append(identifier);
						about = aboutStr.toString();
					}
					node.addPubElement("rrm:title",title);
					node.addPubElement("rrm:description",description);
					node.addPubElement("rrm:identifier",identifier);
					node.addPubElement("rrm:about",about);
					node.addPubElement("rrm:format",PubType.UISKETCH.format);

					PubElement contentNode = node.addPubElement("ds:content", null);
					StringBuilder y=null;
					// The @id test is used only when an identifier exists. For identifier X, key 7
					// and index 0, the predicate is [@id='X' and @framekey='7'].
					String masterFilter = new StringBuilder("@id='").append(identifier).append("' and ").toString();
					y = PublishServiceUtil.concatenateStrings("/resources/resource[position()=", Integer.toString(index + 1),"]/*[local-name()='uiSketches']/*[local-name()='sketch']["
							,"".equals(identifier)?identifier:masterFilter,"@framekey='",frameKey,"']/*[local-name()='aggregatedContent']/*[local-name()='uisketch']");
					NodeList sketches = PublishServiceUtil.xPathQuery(srcDom, y.toString());

					// A pre-built uisketch is deep-copied in with importNode; either way it
					// becomes the first child of ds:content. That child then gets rendering with
					// the frame index inserted before &revision, so for frame 2 "...&revision=5"
					// becomes "...&storyboardFrameIndex=2&revision=5".
					if(sketches.getLength()>0){
						contentNode.appendNode(contentNode.getDocument().importNode(sketches.item(0), true));
					} else{
						node = contentNode.addPubElement("uisketch:uisketch",null);
						new PubUiSketches().doAggregatedContentEntry(node, frame);
					}
					((Element)contentNode.getElement().getFirstChild()).setAttribute("rendering", rendering.replaceFirst("&revision", new StringBuilder().append("&storyboardFrameIndex=").append(i).append("&revision").toString()));
					((Element)contentNode.getElement().getFirstChild()).setAttribute("revision", revision);
				}
			}
		}
	}


	// get the base frame node of the given frame node
	private static final Node getBaseFrameNode(Document srcDom, Node dependentNode, StringBuilder frameQ, Set<String> visitedKeys){
		// The dependent frame inherits contents from it master frame
		Node baseFrame = dependentNode;
		// Follows the master chain recursively; a cycle of masters within one document gives
		// null.
		NamedNodeMap nodeMap =	dependentNode.getAttributes();
		// A master value without '#', or with '#' after its first character, keeps dependentNode.
		// A leading '#' names a frame key in the same document.
		Node masterNode = nodeMap.getNamedItem("master");
		if(masterNode != null){
			String value = masterNode.getNodeValue();
			int hash = value.indexOf('#');

			if(hash > -1){
				if(hash ==0){
					// in the same document
					String masterKey = value.substring(1);
					// For frame A whose master is #B and frame B whose master is #A, keys B then A
					// are added, and the second attempt to add B returns null.
					if(!visitedKeys.add(masterKey)){
						return null;
					}
					StringBuilder nodeQuery = PublishServiceUtil.concatenateStrings(frameQ.toString(),"[@key='",masterKey,"']");
					Document sccDoc = PublishServiceUtil.getContentFromDocSrc(srcDom, "");
					NodeList nl = PublishServiceUtil.xPathQuery(sccDoc, nodeQuery.toString());
					// A null query result leaves baseFrame as the dependent frame.
					if(nl != null){
						// An empty result gives a null node here, which is returned so the frame
						// is skipped.
						Node baseNode = nl.item(0);
						baseFrame = (baseNode != null) ? getBaseFrameNode(srcDom,baseNode,frameQ,visitedKeys) : null;
					}
				} else {
					// in a different document: keep the dependent frame
					baseFrame = dependentNode;
				}
			}
		}
		// Recursion stops at the first frame whose master attribute is absent or points outside
		// this document.
		return baseFrame;
	}
}
