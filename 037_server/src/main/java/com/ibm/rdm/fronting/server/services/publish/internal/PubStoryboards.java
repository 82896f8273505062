/*
 * Builds the published XML for one storyboard resource, the i-th entry under /resources/resource
 * of the source DOM, where i is zero-based and becomes the one-based XPath position().
 * addMoreNameSpaces puts the namespace prefixes on the datasource element. doContent writes a
 * storyboard:storyboard element carrying the resource's attributes. doAggregatedContent writes one
 * ds:aggregatedContentEntry per frame. For each frame it finds the frame that holds the contents
 * by following "#key" masters through getBaseFrameNode, takes the UI sketch IRI from that frame's
 * master, and either copies the matching sketch from the source or builds one with PubUiSketches.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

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
     * Declares the prefixes used in the element names that doContent and doAggregatedContent
     * write, such as ds:, storyboard:, rrm: and uisketch:.
     */
    @Override
    public void addMoreNameSpaces(PubElement datasource) {

		datasource.addAttribute("xmlns:ds", "http://galbenia.net/xmlns/alm/rm/datasource/v0.1"); 
		datasource.addAttribute("xmlns:attribute", "http://galbenia.net/xmlns/alm/rm/attribute/v0.1"); 
		datasource.addAttribute("xmlns:rrm", "http://www.ibm.com/xmlns/rrm/1.0/"); 
		datasource.addAttribute("xmlns:h", "http://www.w3.org/1999/xhtml");	
		datasource.addAttribute("xmlns:storyboard", "http://galbenia.net/xmlns/alm/rm/storyboard/v0.1");
		 datasource.addAttribute("xmlns:uisketch", "http://galbenia.net/xmlns/alm/rm/uisketch/v0.1");
		 datasource.addAttribute("xmlns:widget", "http://galbenia.net/xmlns/alm/rm/widget/v0.1");
	 
    }

    @Override
	public void doContent(PubElement artifact,
			PubResourceContext publishResourceContext, int i, 
			Document srcDom, String xsdDirectory, String projectAreaId) throws Exception {
		PubElement content = artifact.addPubElement("ds:content", null);
		
		String nodeTxt = "storyboard";

		// nodeTxt is both prefix and local name, so the element is named "storyboard:storyboard".
		PubElement nodeDatasource = content.addPubElement(nodeTxt + ":" + nodeTxt, null);
		doContentAddAttribute(publishResourceContext, nodeDatasource, xsdDirectory, nodeTxt, projectAreaId);
		// The base class's addAttributes runs first, then the call that dispatches to whatever
		// override the runtime class has, both on the same element.
		super.addAttributes(nodeDatasource, i, srcDom, "/resources/resource");
        addAttributes(nodeDatasource, i, srcDom, "/resources/resource");

	}
    
    
	@Override
	public void doAggregatedContent(PubElement datasource, PubResourceContext publishResourceContext, int i, Document srcDoc, String xsdDirectory, String projectAreaId) {
		
		// The container is added even when no frames are found, so a resource without frames still
		// gets an empty ds:aggregatedContent.
		PubElement storyboardAggregatedContent =datasource.addPubElement("ds:aggregatedContent",null);

		StringBuilder sb = PublishServiceUtil.concatenateStrings("/resources/resource[position()=",
							Integer.toString(i+1), "]/*[local-name()='Document']/*[local-name()='frame']");
		NodeList nl = PublishServiceUtil.xPathQuery(srcDoc, sb.toString());
		if (nl != null) {
		int nlLen = nl.getLength();
		for (int j = 0; j < nlLen; j++) {
			Node frame = nl.item(j);
							
			String title = PublishServiceUtil.getNodeAttributeValue(frame, "base:name");
			Node descriptionNode = PublishServiceUtil.getChildElementByTagName(frame, "base:description", 0);
			String description;
			// description stays null when the frame has no base:description child.
			if (null!=descriptionNode) {
				Node pNode = PublishServiceUtil.getChildElementByTagName(descriptionNode, "h:p", 0);
				// A description element with no h:p child makes pNode null, so the text of the
				// whole description is used instead.
				description=(pNode!=null) ? pNode.getTextContent() : descriptionNode.getTextContent();
			}
			else description=null;

			Node primaryContentNode=PublishServiceUtil.getChildElementByTagName(frame, "PrimaryLayer", 0);
			Node contentsNode= PublishServiceUtil.getChildElementByTagName(primaryContentNode, "contents", 0);
			// The key is read from the frame being listed, before frame may be replaced by its
			// base frame. The sketch lookup below therefore matches this frame's key, while the
			// master and the fallback sketch come from the base frame.
			String key = PublishServiceUtil.getNodeAttributeValue(frame, "key");
			// a frame without its own contents takes them from its base frame
			if (null==contentsNode) {
				// Each frame gets a fresh visited set, so loop detection covers only the chain of
				// that one frame.
				frame=getBaseFrameNode(srcDoc,frame,sb,new HashSet<String>());
			}
			// frame is null when the master chain loops or names a key no frame has, and then no
			// entry is written for this frame.
			if (frame!=null) {
			NamedNodeMap attributesMap=frame.getAttributes();
			attributesMap.getNamedItem("master");
    
			PubElement storyboardAggregatedContentEntry =  storyboardAggregatedContent.addPubElement("ds:aggregatedContentEntry", null);
			String uiSketchIRI=PublishServiceUtil.getNodeAttributeValue(frame, "master");
			// Drops everything from the first '#' onward. "sketchIRI#part" becomes "sketchIRI",
			// and a master that is still of the form "#key" becomes "".
			uiSketchIRI = uiSketchIRI.replaceFirst("#.*","");              
			    String about = "";
			            
				// With an empty IRI, about stays "" and no link is built.
				if( !uiSketchIRI.equals("") ){
					StringBuilder tempStringBuilder = new StringBuilder(Config.getInstance().getRDMFrontSideURL());
					tempStringBuilder.append("/publish/uiSketches?resourceURI=");
					tempStringBuilder.append(uiSketchIRI);
					about = tempStringBuilder.toString();
				}
						
			storyboardAggregatedContentEntry.addPubElement("rrm:title", title);
			storyboardAggregatedContentEntry.addPubElement("rrm:description", description);
			storyboardAggregatedContentEntry.addPubElement("rrm:identifier",  uiSketchIRI);
			storyboardAggregatedContentEntry.addPubElement("rrm:about", about);
			storyboardAggregatedContentEntry.addPubElement("rrm:format", PubType.UISKETCH.format);		
		
            //add ds:content
            PubElement uiSketchPubElement = storyboardAggregatedContentEntry.addPubElement("ds:content",  null);
			
			// Used only when the IRI is non-empty. The predicate is then [@id='IRI' and
			// @framekey='key']; with an empty IRI it is just [@framekey='key'].
			String searchStringId = "@id='" + uiSketchIRI + "' and ";
            
            StringBuilder uiSketchXPath = PublishServiceUtil.concatenateStrings("/resources/resource[position()=", Integer.toString(i+1),"]/*[local-name()='uiSketches']/*[local-name()='sketch'][",((("").equals(uiSketchIRI)) ? uiSketchIRI : (searchStringId)),"@framekey='",key,"']/*[local-name()='aggregatedContent']/*[local-name()='uisketch']");
            
            NodeList uiSketchNodeList = PublishServiceUtil.xPathQuery(srcDoc, uiSketchXPath.toString());

            // importNode copies the first matching sketch deeply into the output document, since a
            // node owned by the source document cannot be appended there directly. Either branch
            // makes the sketch the first child of ds:content, which the rendering and revision
            // attributes set below depend on. The rendering value gets "&storyboardFrameIndex=j"
            // inserted before its first "&revision", so for j=2 "...&revision=5" becomes
            // "...&storyboardFrameIndex=2&revision=5".
            if(uiSketchNodeList.getLength() > 0){
            	uiSketchPubElement.appendNode(uiSketchPubElement.getDocument().importNode(uiSketchNodeList.item(0), true));
            } else {
            	 // No sketch with that id and frame key exists in the source, so the sketch is
            	 // built from the frame node itself.
            	 PubElement uisketch = uiSketchPubElement.addPubElement("uisketch:uisketch", null);
                 PubUiSketches uiSketchObj = new PubUiSketches();
                 uiSketchObj.doAggregatedContentEntry(uisketch, frame);
            }
			
			((Element) uiSketchPubElement.getElement().getFirstChild()).setAttribute("rendering", PublishServiceUtil.getNodeValue(srcDoc, "/*[local-name()='resources']/*[local-name()='resource'][position()=" + (i+1) + "]/@*[local-name()='rendering']").replaceFirst("&revision", "&storyboardFrameIndex=" + j + "&revision"));
			((Element) uiSketchPubElement.getElement().getFirstChild()).setAttribute("revision", PublishServiceUtil.getNodeValue(srcDoc, "/*[local-name()='resources']/*[local-name()='resource'][position()=" + (i+1) + "]/@*[local-name()='revision']"));
			}
		}
		}
	}
	
	/**
	 * Follows "#key" masters from frame to frame until it reaches one whose master is absent, has
	 * no '#', or does not start with '#'. A cycle of masters gives null.
	 */
	private static final Node getBaseFrameNode(Document srcDom, Node frame,
			StringBuilder sb, Set<String> visitedKeys) {
		NamedNodeMap attributesMap=frame.getAttributes();
		Node masterNode=attributesMap.getNamedItem("master");
		if (masterNode!=null) {
			String master=masterNode.getNodeValue();
			int index=master.indexOf('#');
			if (index>-1) {
				// a master of the form "#key" refers to another frame in the same storyboard
				if (index==0) {
					String baseKey=master.substring(1);
					// add returns false for a key already followed. If frame A has master "#B" and
					// B has master "#A", then B and then A are added, B is met again, and null is
					// returned.
					if (!visitedKeys.add(baseKey)) {
						return null;
					}
					// Narrows the frame-list path to the sibling frame whose key attribute equals
					// baseKey.
					StringBuilder localSB= PublishServiceUtil.concatenateStrings(sb.toString(), "[@key='", baseKey, "']");
					NodeList nl = PublishServiceUtil.xPathQuery(srcDom, localSB.toString() );
					if (nl != null) {
						// A key that no frame has gives an empty list, item(0) is null and null is
						// returned. A null query result leaves the current frame as the result.
						frame = nl.item(0);
						if (frame != null) {
							frame = getBaseFrameNode(srcDom, frame, sb, visitedKeys);
						}
					}
				}
			}
		}
		return frame;
	}

}
