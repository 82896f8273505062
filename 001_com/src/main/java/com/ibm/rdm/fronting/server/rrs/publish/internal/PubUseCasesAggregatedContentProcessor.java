/*
 * Builds one "ds:aggregatedContentEntry" for an aggregated use-case resource element. It reads the
 * element's id, picks its title, description and format values by matching attribute-definition
 * URLs from the project type system, and writes them with an about link into the entry. It then
 * copies the element into its own DOM, passes that DOM through PubResourceBase.createDiv and
 * doContent, and runs PubText collaboration on the resulting content. For use-case diagrams it
 * continues through doChildAggregatedContent, which sends each nested aggregated resource back
 * through the child type's processor.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.Config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PubUseCasesAggregatedContentProcessor extends PubAggregatedContentProcessor {
	
	private static final String UNUSED = "unused";

	private static final String EMPTY_STR = "";

	@Override
	public void doAggregatedContent (PubType pubType, PubResourceContext context, int index, PubElement aggregatedContent, Element resourceElement, String projectArea)
			throws Exception {
		// Delegates with an empty diagram role, so entries reached without a diagram carry no
		// role.
		doAggregatedContent(pubType, context, index, aggregatedContent, resourceElement, projectArea, EMPTY_STR);
	}
	
	@Override
	public void doAggregatedContent (PubType pubType, PubResourceContext context, int index, PubElement aggregatedContent, Element resourceElement, String projectArea, String artifactRoleInDiagram)
			throws Exception {
		// The entry is added before any lookup, so it is written with empty-string fields even
		// when no id or attributes are found.
		PubElement aggregatedContentEntry = aggregatedContent.addPubElement("ds:aggregatedContentEntry", null);
		
		String identifier = EMPTY_STR;
		String title = EMPTY_STR;
		String description = EMPTY_STR;
		String format = EMPTY_STR;
		
		context.getExecutionContext();

		IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		ReportingConfiguration configuration = context.getConfiguration(projectArea);
		// Only one of the local and global URIs is non-null, depending on whether the
		// configuration is local or global.
		IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystemGlobal(projectArea, configuration.getLocalUri(),configuration.getGlobalUri());

		if(resourceElement.getAttributeNode("id") != null)
			identifier = resourceElement.getAttributeNode("id").getValue();
		
		if( (resourceElement.getChildNodes()!= null) && (resourceElement.getChildNodes().getLength() >0)){
			/*here is the agg content part under AggregatedUseCases,AggregatedUseCasesDiagram*/
			String titleDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();
			String descriptionDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description).getUrl();
			String formatDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat).getUrl();

			StringBuffer xPathQueryStringBuffer = new StringBuffer("//resource[@id='");
			xPathQueryStringBuffer.append(identifier).append("']//*[local-name()='hasAttrDef']/parent::node()");
			NodeList nodeList = PublishServiceUtil.xPathQuery(resourceElement, xPathQueryStringBuffer.toString());

			for(int i=0; i < nodeList.getLength(); i++){
				NodeList childNodes = nodeList.item(i).getChildNodes();
				String value = EMPTY_STR;
				String valueResource = EMPTY_STR;
				String resource = EMPTY_STR;
				// Scanning stops once both the value and the definition reference are found, so
				// later children of the same node are ignored.
				for(int j=0; j<childNodes.getLength() && (value.equals(EMPTY_STR) || resource.equals(EMPTY_STR)); j++){
					Node childNode = childNodes.item(j);
					// Text nodes such as indentation whitespace have no local name and are
					// skipped.
					if(childNode.getNodeType() != Node.TEXT_NODE){
						if(childNode.getLocalName().equals("value")){
							value = childNode.getTextContent();
							Node resouceNode = childNode.getAttributes().getNamedItem("rdf:resource");
							if( resouceNode != null){
								valueResource = resouceNode.getTextContent();
							}
						}else{
							// Any non-value element child is taken as the definition reference
							// through its rdf:resource attribute.
							resource = childNode.getAttributes().getNamedItem("rdf:resource").getTextContent(); //$NON-NLS-1$
						}
					}
				}
				
				// When several nodes match the same definition, the last one processed wins.
				if(resource.equals(titleDefinition)){
					title = value;
				}else if(resource.equals(descriptionDefinition)){
					description = value;
				}else if(resource.equals(formatDefinition)){
					// Format keeps the value's rdf:resource URI rather than its text, and the
					// suffix is cut out further down.
					format = valueResource;
				}
			}
		}
		
		aggregatedContentEntry.addPubElement("rrm:title", title);
		aggregatedContentEntry.addPubElement("rrm:description", description);
		aggregatedContentEntry.addPubElement("rrm:identifier", identifier);
		// The about link targets the publish endpoint for the text type, with the identifier as
		// resourceURI.
		aggregatedContentEntry.addPubElement("rrm:about", PublishServiceUtil.removeDefaultPort(Config.getInstance().getRDMFrontSideURL())+
				"/publish/"+ PubType.TEXT.singular+"?resourceURI="+identifier);
		
		Document resourceDOM = PublishServiceUtil.loadDOMInputStream(null);
		// importNode makes a deep copy, because a node from another document cannot be appended
		// here directly.
		Node resourceNode = resourceDOM.importNode(resourceElement, true);
		resourceDOM.appendChild(resourceNode);
		format = format.substring(format.lastIndexOf("#")+1);
		aggregatedContentEntry.addPubElement("rrm:format", format);
				
		PubResourceBase.createDiv(resourceDOM, pubType.childPubType, 0, "/resource");
		
		PubElement content = PubResourceBase.doContent(context, aggregatedContentEntry, 0, resourceDOM, PubType._USECASE.singular.toLowerCase(),
				PubType._USECASE.singular.toLowerCase(),"/resource", PubType._USECASE.singular.toLowerCase(), PubType._USECASE.singular.toLowerCase(), identifier, artifactRoleInDiagram);
		
		PubText textContent = new PubText();
		textContent.doCollaboration(content, context, index, resourceDOM, identifier, projectArea, null);

		
	    // Only diagrams descend into nested aggregated use cases, and they reuse the new entry and
	    // its copied DOM.
	    if( pubType == PubType.USECASEDIAGRAM){
	    		/*here is the aggregatedUseCase part for diagram*/
	    		doChildAggregatedContent(aggregatedContentEntry, context, 0,resourceDOM, pubType.childPubType, identifier, projectArea);
	    }			
	}
	
	protected static final PubElement doChildAggregatedContent (PubElement artifact, PubResourceContext context, int index, Document srcDom, PubType pubType, String resourceId, String projectArea) throws Exception {

		PubElement aggregatedContent = artifact.addPubElement("ds:aggregatedContent", null); //$NON-NLS-1$
		
		StringBuffer stringBuffer = new StringBuffer("/resource/aggregated");
		// For a plural of "useCases" the query becomes /resource/aggregatedUseCases/resource.
		stringBuffer.append(pubType.childPubType.plural.substring(0,1).toUpperCase())
				.append(pubType.childPubType.plural.substring(1));
		stringBuffer.append("/resource");

		NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, stringBuffer.toString());
		// A null result still returns the empty "ds:aggregatedContent" element, so callers always
		// get a container.
		if( nodeList == null)
			return aggregatedContent;
		
		int nodeListLength = nodeList.getLength();
		
		for (int i = 0; i < nodeListLength; i++) {
			
			Element resourceElement = (Element) nodeList.item(i);

			// This calls the overload without a role, so nested entries get an empty diagram role.
			pubType.pubAggregatedContentProcessor.doAggregatedContent(pubType, context, index, aggregatedContent, resourceElement, projectArea);
		}

		return aggregatedContent;
	}	
}
