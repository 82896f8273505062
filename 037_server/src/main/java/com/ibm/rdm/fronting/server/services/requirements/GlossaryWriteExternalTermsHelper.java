/*
 * Builds a separate RDF model that describes a glossary term taken from an artifact's model, and
 * finds the glossary storage area mapping whose fronting URL becomes the prefix of that term's
 * subject. createTermInfoModel calls getGlossaryStorageAreaMapping first. It then adds to one
 * placeholder resource the artifact's types, its origin link, its trimmed title, its alternate
 * spellings and a marker for primary text. The artifact model is only read.
 */
package com.ibm.rdm.fronting.server.services.requirements;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;

public class GlossaryWriteExternalTermsHelper implements IGlossaryWriteExternalTermsHelper {

	@Override
	public Model createTermInfoModel(IInternalHttpServiceExecutionContext httpContext,
			IProjectTypeSystem projectTypeSystem, String originArtifactUri, Model artifactModel) throws Exception {

		// The result is built in a fresh model, so no statement is ever added to artifactModel.
		Model termsModel = RRS30.createModel();

		IRRSResourceMapping resourceMapping = getGlossaryStorageAreaMapping(httpContext);

		// This is just a place holder and will be transplanted into actual
		// place when we know the resource we're profiling.
		String glossaryTermInfoPlaceHolderUrl = resourceMapping.getRRSFrontingResourceUrl() + TERM_INFO_RESOURCE_URL_PLACEHOLDER;

		// The subject is the mapping's fronting URL with TERM_INFO_RESOURCE_URL_PLACEHOLDER
		// appended; for a base of B it becomes B/GLOSSARY_TERM_RESOURCE_URL_PLACEHOLDER.
		Resource termsResource = termsModel.createResource(glossaryTermInfoPlaceHolderUrl);
		termsResource.addProperty(RDF.type, RRMRequirements.glossaryTermInfoType);
		Resource originArtifactResource = termsModel.createResource(originArtifactUri);
		termsResource.addProperty(RRMRequirements.originArtifact, originArtifactResource);

		// Find the type of the glossary term by copying the type from the old
		// glossary term
		StmtIterator ofTypeStatements = artifactModel.listStatements(null, RRMRequirements.ofType, (Resource) null);
		// Every ofType statement anywhere in the artifact model is copied, whatever its subject,
		// so an artifact with two types gives the term two ofType values.
		while (ofTypeStatements.hasNext()) {
			Statement ofTypeStatement = ofTypeStatements.nextStatement();
			termsResource.addProperty(RRMRequirements.ofType, ofTypeStatement.getObject());
		}

		// Copy the Title value as primaryGlossaryTerm
		String dcTitleValue = null;
		// Attribute definitions are resolved per project, so matching hasAttrDef has to use this
		// project-scoped resource.
		Resource projectScopedDcTitle = projectTypeSystem.getWellKnownAttributeDefinition(
				RRMType.WellKnownAttributeDefinition.Title, httpContext);
		ResIterator resIter = artifactModel.listResourcesWithProperty(RRMType.hasAttrDef, projectScopedDcTitle);
		// Only the first value node with the Title definition is read and any further ones are
		// ignored; with none, no primaryGlossaryTerm is written.
		if (resIter.hasNext()) {
			Resource bNode = resIter.nextResource();
			// getRequiredProperty throws when the node has no rdf:value, so a title node without a
			// value aborts the whole method.
			Statement rdfValueProp = bNode.getRequiredProperty(RDF.value);
			dcTitleValue = rdfValueProp.getString();
			// The title is trimmed, so "  Widget " is stored as "Widget".
			termsResource.addLiteral(RRMRequirements.primaryGlossaryTerm, dcTitleValue.trim());
		}

		// Copy the AlternateSpelling value as alternateGlossaryTerm
		Resource altSpellingAtrDef = projectTypeSystem.getWellKnownAttributeDefinition(
				RRMType.WellKnownAttributeDefinition.AlternateSpelling, httpContext);
		resIter = artifactModel.listResourcesWithProperty(RRMType.hasAttrDef, altSpellingAtrDef);
		if (resIter.hasNext()) {
			Resource bNode = resIter.nextResource();
			Statement rdfValueProp = bNode.getRequiredProperty(RDF.value);
			// asLiteral throws if the value is a resource; the alternate spellings are kept
			// untrimmed as one literal.
			String altSpellings = rdfValueProp.getObject().asLiteral().getString();
			termsResource.addLiteral(RRMRequirements.alternateGlossaryTerm, altSpellings);
		}
		
		// If the Term has PrimaryText, add RRMRequirements.termHasPrimaryText.
		// Set empty value as only the existence of the property termHasPrimaryText is checked
		Resource primaryTextAttrDef = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText,
				httpContext);
		// Only the presence of a primary text value node is tested, not its content.
		resIter = artifactModel.listResourcesWithProperty(RRMType.hasAttrDef, primaryTextAttrDef);
		if (resIter.hasNext()) {
			termsResource.addLiteral(RRMRequirements.termHasPrimaryText, "");		
		}

		return termsModel;
	}

	@Override
	public IRRSResourceMapping getGlossaryStorageAreaMapping(IInternalHttpServiceExecutionContext httpContext)
			throws Exception {

		// The Glossary entry is looked up by the enum constant's string form in the context's
		// service registry.
		IServiceInfoRegistry serviceInfoReg = httpContext.getService(IServiceInfoRegistry.class);
		ServiceInfo glossaryServiceInfo = serviceInfoReg.getServiceInfo(RRCConstants.Service.Glossary.toString());
		// The mapping is built from the registry entry on each call; createTermInfoModel relies on
		// it for its fronting URL.
		return glossaryServiceInfo.buildStorageAreaMapping();
	}

}
