/*
 * Publishes a use case resource as a ds:aggregatedContentEntry, filling in its title, description,
 * identifier, about link and format, then its content and collaboration data. doAggregatedContent
 * reads these from the resource's own hasAttrDef elements, matching them by definition URIs that
 * come from the project area's type system. It works on a deep copy of the resource, placed in its
 * own document. For a use case diagram it then calls doChildAggregatedContent. That method runs
 * the processor of the child type over each nested resource, so nested levels go through
 * doAggregatedContent in turn.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.Config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PubUseCasesAggregatedContentProcessor extends PubAggregatedContentProcessor {

	private static final String EMPTY_STR = "";
	

	/**
	 * Publishes one use case resource as an aggregated content entry.
	 * 
	 * @param pubType
	 * @param context
	 * @param self
	 * @param artifact
	 * @param node
	 * @param projectArea
	 * @throws Exception
	 */
	@Override
	public void doAggregatedContent(PubType pubType,
									PubResourceContext context, 
									int self, 
									PubElement artifact,
									Element node,
									String projectArea ) throws Exception {
		PubElement aggregatedContentEntry = artifact.addPubElement("ds:aggregatedContentEntry", null);
		
		String identifier = EMPTY_STR;
		String title = EMPTY_STR;
		String description = EMPTY_STR;
		String format = EMPTY_STR;
		// The type system is looked up per project area, because the title, description and format
		// definition URIs compared below come from it.
		IProjectTypeSystemProvider typeSystemProvider = context.getExecutionContext().getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem typeSystem= typeSystemProvider.getProjectTypesystem(projectArea);
		
		if (node.getAttributeNode("id") != null) {
			identifier = node.getAttributeNode("id").getValue();
		}
		
		if (node.getChildNodes() != null &&  node.getChildNodes().getLength() > 0) {
			
			Resource titleDefinition= typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title, context.getExecutionContext());
			Resource descriptionDefinition= typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description, context.getExecutionContext());
			Resource formatDefinition= typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat, context.getExecutionContext());
			
			// select every element that holds a hasAttrDef child
			StringBuffer xPathQueryStringBuffer = new StringBuffer();
			xPathQueryStringBuffer.append("//resource[@id='");
			xPathQueryStringBuffer.append(identifier);
			xPathQueryStringBuffer.append("']");
			xPathQueryStringBuffer.append("//");
			// The ancestor::resource[1] test keeps only hasAttrDef elements whose nearest
			// enclosing resource is this one, so attributes of nested child resources are not
			// picked up as this entry's title, description or format.
			xPathQueryStringBuffer.append("*[local-name()='hasAttrDef'][ancestor::resource[1][@id='");
			xPathQueryStringBuffer.append(identifier);
			xPathQueryStringBuffer.append("']]");
			xPathQueryStringBuffer.append("/parent::node()");
			
			NodeList aggregatedNodeList = PublishServiceUtil.xPathQuery(node, xPathQueryStringBuffer.toString());
			for (int i = 0 ; i < aggregatedNodeList.getLength(); i++) {
				
				NodeList hasAttrDefChildren = aggregatedNodeList.item(i).getChildNodes();
				String key = "";
				String keyResource = "";
				String value = "";
				
				// key holds the attribute value, value holds the attribute definition URI
				for (int j = 0 ; j < hasAttrDefChildren.getLength() && (key.equals("") || value.equals("")); j++) {
					Node curNode = hasAttrDefChildren.item(j);
					if (curNode.getNodeType() != Node.TEXT_NODE) {
						// A child named "value" supplies both its text (used for title and
						// description) and its rdf:resource attribute (used for format); any other
						// element child supplies the definition URI.
						if (curNode.getLocalName().equals("value")) {
							key = curNode.getTextContent();
							Node resouceNode = curNode.getAttributes().getNamedItem("rdf:resource");
							if (resouceNode != null) {
								keyResource = resouceNode.getTextContent();
							}
						} else {
							value = curNode.getAttributes().getNamedItem("rdf:resource").getTextContent();		
						}
					}
				}
				
				// Each holder is compared against the three definitions in turn; one that matches
				// none is ignored, and if a definition occurs twice, the later holder overwrites
				// the earlier value.
				if (value.equals(titleDefinition.getURI())) {
					title = key;
				} else if (value.equals(descriptionDefinition.getURI())) {
					description = key;
				} else if (value.equals(formatDefinition.getURI())) {
					format = keyResource;
				}
			}
		}
		
		aggregatedContentEntry.addPubElement("rrm:title", title);
		aggregatedContentEntry.addPubElement("rrm:description", description);
		aggregatedContentEntry.addPubElement("rrm:identifier", identifier);
		// The about link is built as "<front side URL>/publish/<TEXT
		// singular>?resourceURI=<identifier>".
		aggregatedContentEntry.addPubElement("rrm:about",
											 Config.getInstance().getRDMFrontSideURL() + "/publish/" + 
											 PubType.TEXT.singular + "?resourceURI=" + identifier);
		
		Document resourceDOM = PublishServiceUtil.loadDOMInputStream(null);
		// The node is deep-copied in as the root of a fresh document, so the absolute "/resource"
		// paths used by createDiv, doContent and doChildAggregatedContent are evaluated against
		// this resource alone.
		resourceDOM.appendChild(resourceDOM.importNode(node, true));
		// Only the text after the last '#' is kept, e.g. "ns#Foo" becomes "Foo"; with no '#',
		// lastIndexOf gives -1, so the whole string is kept, and an empty format stays empty.
		format = format.substring(format.lastIndexOf("#") + 1);
		aggregatedContentEntry.addPubElement("rrm:format", format);
		PubResourceBase.createDiv(resourceDOM, pubType.childPubType, 0, "/resource");
		PubElement content = PubResourceBase.doContent(context, 
									 				   aggregatedContentEntry, 
									 				   0, 
									 				   resourceDOM,
									 				   PubType._USECASE.singular.toLowerCase(),
									 				   PubType._USECASE.singular.toLowerCase(),
													   "/resource",
													   PubType._USECASE.singular.toLowerCase(),
													   PubType._USECASE.singular.toLowerCase(),
													   identifier);
		PubText textContent = new PubText();
		// Collaboration data is attached under the content element that doContent returned, not
		// directly under the entry.
		textContent.doCollaboration(content, context, self, resourceDOM, identifier, projectArea);
		
		// Only a use case diagram descends into its aggregated children, and it hands down its
		// child type. The recursion goes deeper only while the type passed down is USECASEDIAGRAM
		// again.
		if (pubType == PubType.USECASEDIAGRAM) {
			doChildAggregatedContent(aggregatedContentEntry, context, 0, resourceDOM, pubType.childPubType, identifier, projectArea);
		}
	}
	
	/**
	 * Publishes the aggregated child resources of the given resource DOM.
	 * 
	 * @param artifact
	 * @param context
	 * @param self
	 * @param srcDom
	 * @param pubType
	 * @param resourceId
	 * @param projectArea
	 * @return the created ds:aggregatedContent element
	 * @throws Exception
	 */
	protected final static PubElement doChildAggregatedContent(PubElement artifact, 
															   PubResourceContext context, 
															   int self, 
															   Document srcDom, 
															   PubType pubType, 
															   String resourceId, 
															   String projectArea) throws Exception {
		PubElement aggregatedContent = artifact.addPubElement("ds:aggregatedContent", null);
		
		StringBuffer stringBuffer = new StringBuffer();
		
		stringBuffer.append("/resource/aggregated");
		// The child type's plural name is capitalized into the element name; for a plural "items"
		// the query becomes "/resource/aggregatedItems/resource".
		stringBuffer.append(pubType.childPubType.plural.substring(0, 1).toUpperCase());
		stringBuffer.append(pubType.childPubType.plural.substring(1));
		stringBuffer.append("/resource");
		
		NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, stringBuffer.toString());
		if (nodeList != null) {
			int nodeListLength = nodeList.getLength();
			for (int i = 0; i < nodeListLength; i++) {
				Element node = (Element)nodeList.item(i);
				
				// Each matched resource goes to the processor registered on the passed type, with
				// that same type, so every child's entry is added under the single
				// ds:aggregatedContent created above.
				pubType.pubAggregatedContentProcessor.
						doAggregatedContent(pubType, context, self, aggregatedContent, node, projectArea);
			}
		}
		
		return aggregatedContent;
	}
}
