/*
 * Publishes screenflow artifacts. doContent writes a screenflow:screenflow element carrying the
 * inherited attributes plus the resource's rendering attribute. doAggregatedContent adds one entry
 * for each UI activity in the screenflow's diagram whose path matches a sketch id under the
 * resource's uiSketches element. Each entry carries descriptive fields and a deep copy of that
 * sketch's uisketch element. Both methods locate the resource as the (resourcePos + 1)-th element
 * under /resources/resource.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import com.ibm.rdm.fronting.server.util.Config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PubScreenflows extends PubResourceBase {

	@Override
	public void addMoreNameSpaces(PubElement datasource) {
		datasource.addAttribute("xmlns:ds",
				"http://galbenia.net/xmlns/alm/rm/datasource/v0.1"); //$NON-NLS-1$ //$NON-NLS-2$
		datasource.addAttribute("xmlns:attribute",
				"http://galbenia.net/xmlns/alm/rm/attribute/v0.1"); //$NON-NLS-1$ //$NON-NLS-2$
		datasource.addAttribute("xmlns:rrm",
				"http://www.ibm.com/xmlns/rrm/1.0/"); //$NON-NLS-1$ //$NON-NLS-2$		
		datasource.addAttribute("xmlns:h",
				"http://www.w3.org/1999/xhtml"); //$NON-NLS-1$ //$NON-NLS-2$
		datasource.addAttribute("xmlns:screenflow",
				"http://galbenia.net/xmlns/alm/rm/screenflow/v0.1"); //$NON-NLS-1$ //$NON-NLS-2$
		datasource.addAttribute("xmlns:uisketch",
				"http://galbenia.net/xmlns/alm/rm/uisketch/v0.1"); //$NON-NLS-1$ //$NON-NLS-2$
		datasource.addAttribute("xmlns:widget",
				"http://galbenia.net/xmlns/alm/rm/widget/v0.1"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void doContent(PubElement artifact, PubResourceContext context, int resourcePos, Document srcDom, String projectId, String projectArea) throws Exception {
		PubElement dseContentElement = artifact.addPubElement("ds:content", null); //$NON-NLS-1$
		
		String rootNodeName = "screenflow";
		// The element name is built as prefix:local with both parts set to "screenflow", matching
		// the namespace declared in addMoreNameSpaces.
		PubElement rootElement = dseContentElement.addPubElement(rootNodeName + ":" + rootNodeName, null); //$NON-NLS-1$ //$NON-NLS-2$

		PubResourceBase.doContentAddAttribute(context, rootElement, projectId, rootNodeName, projectArea);

		String pathToResources = "/resources/resource";

		// Calls the inherited addAttributes explicitly, because the plain call on the next line
		// dispatches to this class's override, which adds only the rendering attribute.
		super.addAttributes(rootElement, resourcePos, srcDom, pathToResources);
		
		addAttributes(rootElement, resourcePos, srcDom, pathToResources);
	}

	@Override
	public void addAttributes(PubElement target, int resourcePos, Document srcDom, String pathToResources) {

		StringBuffer xPathQueryStringBuffer = new StringBuffer(pathToResources + "[position()="); //$NON-NLS-1$
		xPathQueryStringBuffer.append(resourcePos + 1);
		xPathQueryStringBuffer.append(']');

		String xPathQuery = xPathQueryStringBuffer.toString();

		NodeList attributesNodeList = PublishServiceUtil.xPathQuery(srcDom,
				xPathQuery);
		// The first match is the resource element itself; getAttribute returns an empty string
		// when it has no rendering attribute, and that empty value is then written.
		Element attributesElement = (Element) attributesNodeList.item(0);
		
		target.addAttribute("rendering",attributesElement.getAttribute("rendering"));
	}
	
    /**
     * Aggregated sketches of a screenflow are taken from the UI activities of its diagram
     * and the matching entries under uiSketches.
     */
	@Override
	public void doAggregatedContent(PubElement artifact, PubResourceContext context, int resourcePos, Document srcDom, String projectId, String projectArea) {

		PubElement dseContentElement = artifact.addPubElement("ds:aggregatedContent", null);

		String pathToResources = "/resources/resource";

		StringBuffer xPathQueryString = new StringBuffer(pathToResources + "[position()="); //$NON-NLS-1$
		xPathQueryString.append(resourcePos + 1);
			
		xPathQueryString.append("]/*[local-name()='Document']/*[local-name()='Diagram']/*[local-name()='Activities']/*[local-name()='contents']/*[local-name()='UIActivity']");

		// Selects the UIActivity elements of the diagram; each one's path attribute is matched
		// against a sketch id.
		NodeList coreSketchNodeList = PublishServiceUtil.xPathQuery(srcDom, xPathQueryString.toString());

		if (coreSketchNodeList != null) {
			int coreSketchNodeListLength = coreSketchNodeList.getLength();

			// The numeric predicate [n] means the same as [position()=n]. The prefix ends with
			// "[@id='", so each loop pass only appends the path and the closing quote.
			xPathQueryString = new StringBuffer(pathToResources + "["); //$NON-NLS-1$

			xPathQueryString.append(resourcePos + 1);
			xPathQueryString.append("]/*[local-name()='uiSketches']/*[local-name()='sketch'][@id");
			xPathQueryString.append("='");

			NodeList sketchNodeList = null;

			for (int j = 0; j < coreSketchNodeListLength; j++) {

				Node sketchNode = coreSketchNodeList.item(j);
				String resourcePathValue = PublishServiceUtil.getNodeAttributeValue(sketchNode, "path");

				String query2 = (xPathQueryString.toString()) + resourcePathValue + "']/*[local-name()='aggregatedContent']/*[local-name()='uisketch']";
				sketchNodeList = PublishServiceUtil.xPathQuery(srcDom, query2);

				// Activities with no matching uisketch produce no entry, and only the first match
				// is used.
				if (sketchNodeList != null && sketchNodeList.item(0) != null) {

					PubElement aggregatedContentEntry = dseContentElement.addPubElement("ds:aggregatedContentEntry", null);
					String resourceNameValue = PublishServiceUtil.getNodeAttributeValue(sketchNode, "base:name");

					String resourceDescriptionValue = PublishServiceUtil.getNodeValue(srcDom, "/resources/resource[position()=" + (resourcePos + 1)
							+ "]/*[local-name()='uiSketches']/*[local-name()='sketch'][@id='" + resourcePathValue + "']/@description");

					String resourceAboutValue = "";

					// The about link is left empty when the activity has no path.
					if (!resourcePathValue.equals("")) {
						String serverUrl = Config.getInstance().getRDMFrontSideURL();
						resourceAboutValue = serverUrl + "/publish/uiSketches" + "?resourceURI=" + resourcePathValue;
					}

					aggregatedContentEntry.addPubElement("rrm:title", resourceNameValue); //$NON-NLS-1$
					aggregatedContentEntry.addPubElement("rrm:description", resourceDescriptionValue); //$NON-NLS-1$
					aggregatedContentEntry.addPubElement("rrm:identifier", resourcePathValue); //$NON-NLS-1$
					aggregatedContentEntry.addPubElement("rrm:about", resourceAboutValue); //$NON-NLS-1$
					aggregatedContentEntry.addPubElement("rrm:format", PubType.UISKETCH.format); //$NON-NLS-1$

					aggregatedContentEntry.addPubElement("ds:content", null); //$NON-NLS-1$

					// Fetches the ds:content element just added so the sketch can be attached
					// under it.
					Node aggregatedContentNode = PublishServiceUtil.getChildElementByTagName(aggregatedContentEntry.getElement(), "ds:content", 0);
					// The sketch belongs to the source document, so it is deep-copied into the
					// output document first, since DOM refuses to append a node owned by another
					// document.
					Node importedSketchNode = aggregatedContentNode.getOwnerDocument().importNode(sketchNodeList.item(0), true);

					aggregatedContentNode.appendChild(importedSketchNode);
				}
			}
		}
	}
}
