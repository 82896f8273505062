/*
 * Fills a lightweight summary of an artifact straight from the RDF resource already held by the
 * info object. When the type title is not yet known, it adds one synthetic of-type attribute for
 * each ofType whose type model carries a title. It then reads the project context from the model,
 * uses that project's type system to find the well-known title, description and identifier
 * definitions, and scans the resource's attribute values to set id, title and description. The
 * factory sends wrapper-resource and term infos to their own subclasses.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.compact.internal.info.ArtifactCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.AttributeDefinitionDetails;
import com.ibm.rdm.fronting.server.compact.internal.info.AttributeValue;
import com.ibm.rdm.fronting.server.compact.internal.info.TermCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.WrapperResourceCompactInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArtifactSummaryDataLoader extends DataLoader<ArtifactCompactInfo> {
	private static Log logger = LogFactory.getLog(ArtifactSummaryDataLoader.class);


	/**
	 * Never returns null: any info other than these two types gets this base loader.
	 */
	public static ArtifactSummaryDataLoader getInstance(
			ArtifactCompactInfo info) {
		if (info instanceof WrapperResourceCompactInfo)
			return new WrapperResourceSummaryDataLoader((WrapperResourceCompactInfo)info);
		if (info instanceof TermCompactInfo)
			return new TermSummaryDataLoader((TermCompactInfo)info);
		return new ArtifactSummaryDataLoader(info);
	}

	protected ArtifactCompactInfo info;

	protected ArtifactSummaryDataLoader(ArtifactCompactInfo info) {
		this.info = info;
	}

	/**
	 * Populates type attributes, project, id, title and description from the resource.
	 */
	@Override
	public ArtifactCompactInfo load(IInternalHttpServiceExecutionContext context) throws Exception {

		Resource resource = info.getResource();
		
		String typeTitle = info.getTypeTitle();
		// The of-type attributes are built only when no type title is set yet, either null or
		// empty.
		if (typeTitle == null || typeTitle.equals("")) { //$NON-NLS-1$
			
			StmtIterator ofTypeStatements = resource.listProperties(RRMType.ofType);
			while (ofTypeStatements.hasNext()) {
				Statement ofTypeStmt = ofTypeStatements.next();
				String ofType = ofTypeStmt.getResource().getURI();
				Model typeModel = loadAttributeType(context, ofType);
				// Types whose model does not load, or that have no title, contribute no attribute.
				if (typeModel != null) {
					Resource type = typeModel.getResource(ofType);
					
					Statement typeTitleStmt = type.getProperty(RRMRequirements.title);
					if (typeTitleStmt != null) {
						AttributeDefinitionDetails ofTypeAd = new AttributeDefinitionDetails();

						// The URI and sameAs are both set to the ofType property, so the entry
						// reads as an of-type attribute. The type's title becomes its value.
						ofTypeAd.setUri(RRMType.ofType.getURI());
						ofTypeAd.setSameAs(RRMType.ofType.getURI());
						ofTypeAd.setTitle(Messages.ArtifactDataLoader_1);
						
						String value = typeTitleStmt.getString();					
						AttributeValue av = new AttributeValue(ofTypeAd, value);
					    info.addAttribute(av);
					}
				}
			}
		}
		
		StmtIterator attributeValueStatements = resource.listProperties(RRMType.hasAttrVal);
		
		// The project URL comes from the resourceContext property in the info's model. It selects
		// the type system that provides the three well-known definitions compared below.
		Statement contextProp = info.getModel().getProperty(resource, JFSFoundationVocabulary.resourceContext);
		String projectContextUrl = contextProp.getResource().getURI();
		info.setProject(projectContextUrl);
    	IProjectTypeSystem typeSystem = context.getProjectTypeSystem(projectContextUrl);
    	Resource titleDefinition      = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title,      context);
    	Resource descDefinition       = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description,context);
    	Resource identifierDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier, context);
		
		while (attributeValueStatements.hasNext()) {
			Statement hasAttrValStmt = attributeValueStatements.next();
			
			RDFNode attrValNode = hasAttrValStmt.getObject();
			// Malformed attribute values, whether they are not a resource node or lack rdf:value
			// or rm:hasAttrDef, are logged and skipped so one bad value does not abort the
			// summary.
			if (!attrValNode.isResource()) {
				logger.warn(String.format("Resource <%s> contained an Attribute Value that was not a Resource Node.", resource.getURI())); //$NON-NLS-1$
				continue;
			}
			
			Resource attrValResource = (Resource)attrValNode;
			Statement rdfValueStmt   = attrValResource.getProperty(RDF.value);
			Statement rmHasAttrDefStmt = attrValResource.getProperty(RRMType.hasAttrDef);
			
			if (rdfValueStmt == null || rmHasAttrDefStmt == null) {
				logger.warn(String.format("Resource <%s> contained an Attribute Value did not specify rdf:value or rm:hasAttrDef.", resource.getURI())); //$NON-NLS-1$
				continue;
			}
			
			// The hasAttrDef object is compared as a string with each well-known definition URI.
			// If several values point at the same definition, the last one read sets the field.
			String attrdef = rmHasAttrDefStmt.getObject().toString();
			
			if (attrdef.equals(identifierDefinition.getURI())) {
				info.setId(rdfValueStmt.getString());
				continue;
			}
			if (attrdef.equals(titleDefinition.getURI())) {
				info.setTitle(rdfValueStmt.getObject().asLiteral().getString());
				continue;
			}
			if (attrdef.equals(descDefinition.getURI())) {
				info.setDescription(rdfValueStmt.getObject().asLiteral().getString());
				continue;
			}
		}

		return info;
	}

}
