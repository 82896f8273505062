package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.util.Config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * processes xml output for screenflow resource publish type.
 */
public class PubScreenflows extends PubResourceBase {

	/**
	 * adds necessary namespaces to the datasource element
	 */
	@Override
	public void addMoreNameSpaces(PubElement datasource) {

		datasource.addAttribute("xmlns:ds",
		"http://galbenia.net/xmlns/alm/rm/datasource/v0.1");
		datasource.addAttribute("xmlns:attribute",
		"http://galbenia.net/xmlns/alm/rm/attribute/v0.1");
		datasource.addAttribute("xmlns:rrm", "http://www.ibm.com/xmlns/rrm/1.0/");
		datasource.addAttribute("xmlns:h", "http://www.w3.org/1999/xhtml");
		// screenflow namespaces
		datasource.addAttribute("xmlns:screenflow",
		"http://galbenia.net/xmlns/alm/rm/screenflow/v0.1");
		datasource.addAttribute("xmlns:uisketch",
		"http://galbenia.net/xmlns/alm/rm/uisketch/v0.1");
		datasource.addAttribute("xmlns:widget",
		"http://galbenia.net/xmlns/alm/rm/widget/v0.1");

	}

	/**
	 * overrides doContent to add any specific content that is needed for
	 * screenflow datasource
	 * 
	 * @param artifact
	 * @throws Exception 
	 */
	@Override
	public void doContent(PubElement artifact, PubResourceContext context, int i, final Document srcDom,
			String resourceLocalName) throws Exception {

		//<ds:content>
		//<screenflow:screenflow render="common">
		//</screenflow:screenflow>
		//</ds:content>
		PubElement pubContent = artifact.addPubElement("ds:content", null);

		String pubResourceLocalName = "screenflow";
		
		PubElement pubResource = null;
		pubResource = pubContent.addPubElement(pubResourceLocalName + ":" + pubResourceLocalName, null);

		super.addAttributes(pubResource, i, srcDom, "/resources/resource");

		// get the render type and add an attribute with this value on the
		// resources element
		addAttributes(pubResource, i, srcDom, "/resources/resource");

	}

	/**
	 * Add screenflow specific attributes to the resource element.
	 * 
	 * @param pubResource
	 */
	@Override
	public void addAttributes(PubElement pubResource, int i,
			final Document srcDom, String resourceURI) {

		// query for the type of screenflow, render area
		StringBuffer sb = new StringBuffer(resourceURI + "[position()=");
		sb.append(i+1);
		sb.append("]");

		Element element = (Element) PublishServiceUtil.xPathQuery(srcDom,
				sb.toString()).item(0);

		pubResource.addAttribute("rendering", element.getAttribute("rendering"));
	}

	/**
	 * Create the aggregated content section.
	 * 
	 * @param artifact
	 * @param context
	 */
	@Override
	public void doAggregatedContent(PubElement artifact, PubResourceContext context, int i, 
			final Document srcDom, String resourceURI, String prjAreaURL) {

		//<ds:aggregatedContent>
		//	<ds:aggregatedContentEntry>
		//		<rrm:title>the title</rrm:title>
		//		<rrm:description>the description</rrm:description>
		//		<rrm:about>http://.../publish/uisketches?resourceURI=abc</rrm:about>
		//		<rrm:format>uisketch</rrm:format>	
		//		<rrm:identifier>see {CRRRM8103I} for identifier something.</rrm:identifier>
		//		<ds:content>
		// 			<uisketch:uisketch>
		//				<h:binding>
		//					<h:property></h:property>
		//					<h:range></h:range>
		//				</h:binding>
		//			</uisketch:uisketch>
		//	 	</ds:content>
		//	  </ds:aggregatedContentEntry>
		//</ds:aggregatedContent>

		PubElement pubWidgets = artifact.addPubElement(
				"ds:aggregatedContent", null);

		//Look up the screenflow resource
		Document sfDoc = PublishServiceUtil.getContentFromDocSrc(srcDom, "/resources/resource[position()=" + (i + 1) + "]");

		/*From the ScreenFlow model "/galbenia.net/xmlns/alm/rm/"...
		 <document xsi:type="screenflow:Document">
		   <ScreenFlow xsi:type="screenflow:ScreenFlow" identifier="addargumentscreenflow">
		      <Diagram xsi:type="screenflow:Diagram">
		         <statechart>
		            <sourceConnections base:name="">
		               <target targetID="setarguments" uri="setarguments.88f"/>
		            </sourceConnections>
		         </statechart>
		         <Activities xsi:type="screenflow:Activities">
		            <contents name="" xsi:type="screenflow:UIActivity" path="editargument.editargument_main_diagram_view.ca0">
		               			<~blah blah ~>
		            </contents>
		           		<~blah blah ~>
		         </Activities>
		      </Diagram>
		   </ScreenFlow>
		 </document>
		 */
		NodeList nodeList = PublishServiceUtil.xPathQuery(sfDoc,
		"/*[local-name()='Document']/*[local-name()='Diagram']/*[local-name()='Activities']/*[local-name()='contents']/*[local-name()='UIActivity']");
		
		//Enumerate the widgets in the screenflow
		if(nodeList != null){
			int nLength = nodeList.getLength();
			for(int j=0; j<nLength; j++){
				Node activityNode = nodeList.item(j);
				NodeList widgetNodeList = null;

				//Get the path value.. something like ... editargument.editargument_main_diagram_view.ca0
				String idValue = PublishServiceUtil.getNodeAttributeValue(activityNode, "path");
				/**
				 * //IQM dae model has uiSketches/sketch[@id='...']/
				 * //aggregatedContent/uisketch/uisketch/...
				 * //ProForma dae model has
				 * uiSketches/sketch[@id='.']/uisketch/...
				 */
				widgetNodeList = PublishServiceUtil
					.xPathQuery(
						srcDom,
						"/resources/resource[position()="
						+ (i + 1)
						+ "]"
						+ "/*[local-name()='uiSketches']"
						+ "/*[local-name()='sketch'][@id='"
						+ idValue
						+ "']"
						+ "/*[local-name()='aggregatedContent']"
						+ "/*[local-name()='uisketch']");
				if (widgetNodeList == null || widgetNodeList.item(0) == null) {
					// No uisketch wiring for this activity - continue to
					// next
					continue;
				}
				PubElement uiSketch = pubWidgets.addPubElement(
					"ds:aggregatedContentEntry", null);

				//name =   basename attribute on the ".../xmlns/alm/rm/screenflow/v0.1":UIActivity
				String nameValue = PublishServiceUtil.getNodeAttributeValue(activityNode, "base:name");

				// description = the 'description' attribute of
				// screenflow.xml:uiSketches' UISketches element in
				// the datasource with id=''
				// but call getNodeValue to avoid problems with
				// children elements e.g. "attribute"
				String descValue = PublishServiceUtil
				.getNodeValue(srcDom,
						"/resources/resource[position()="
						+ (i + 1)
						+ "]"
						+ "/*[local-name()='uiSketches']"
						+ "/*[local-name()='sketch'][@id='"
						+ idValue
						+ "']"
						+ "/@description");

				String aboutValue = "";
				if ((!idValue.equals(""))) {
					aboutValue = Config.getInstance().getRDMFrontSideURL() +
					"/publish/uiSketches?resourceURI=" + idValue;
				}
				uiSketch.addPubElement("rrm:title", nameValue);
				uiSketch.addPubElement("rrm:description", descValue);
				uiSketch.addPubElement("rrm:identifier", idValue);				
				uiSketch.addPubElement("rrm:about", aboutValue);
				uiSketch.addPubElement("rrm:format", PubType.UISKETCH.format);
				uiSketch.addPubElement("ds:content", null);

				Node contentElement = PublishServiceUtil
				.getChildElementByTagName(uiSketch.getElement(), "ds:content",
				0);
				contentElement.appendChild(contentElement.getOwnerDocument()
				.importNode(widgetNodeList.item(0), true));
			}
		}
	}
}
