/*
 * Builds a Jena RDF model that describes one stored artifact at its fronting URI. serializeToModel
 * creates the model with a fixed set of namespace prefixes and then fills one resource in four
 * steps. Core properties cover identity, ETag, component, process area, title and parent. System
 * properties carry the given creation and modification values. Format-specific properties cover
 * the format, type, wrapper, collection and module data plus typed attributes. Tag links come from
 * the tag query service. URIs are produced by the injected converter, large text attributes are
 * read through the content converter, and the contributor is used only to query tags.
 */
package com.ibm.rdm.fronting.server.core.artifacts.isrs.storage06;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRMCollection;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMNavigation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMOperation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.artifacts.internal.ArtifactLargeAttributeRetrieve;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.service.artifacts.model.IArtifact;
import com.ibm.rdm.service.artifacts.model.IArtifactHandle;
import com.ibm.rdm.service.artifacts.model.ICollection;
import com.ibm.rdm.service.artifacts.model.IModule;
import com.ibm.rdm.service.artifacts.model.IText;
import com.ibm.rdm.service.artifacts.model.IWrapperResource;
import com.ibm.rdm.service.content.IContentConverter;
import com.ibm.rdm.service.core.query.ITagQueryService;
import com.ibm.rdm.service.folders.model.IFolderHandle;
import com.ibm.rdm.service.query.IModelDataQueryResult;
import com.ibm.rdm.service.types.model.ArtifactFormat;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.io.IOException;

public class ArtifactDescribeConverter {

	private final IModelItemHandleToUriConverter uriConverter;
	private final IContentConverter contentConverter;
	private final IContributorHandle contributor;

	/**
	 * Package-private, so instances are built inside this package, which supplies the converters
	 * and the contributor used for every artifact this instance serializes.
	 */
	ArtifactDescribeConverter(IModelItemHandleToUriConverter uriConverter, IContentConverter contentConverter,
			IContributorHandle contributor) {
		this.uriConverter = uriConverter;
		this.contentConverter = contentConverter;
		this.contributor = contributor;
	}

	/**
	 * The created and modified arguments are written as plain literals, and createdBy and
	 * modifiedBy as resource URIs. The type system is used both for format and attribute lookup
	 * and for the configuration the tags are queried in.
	 */
	public Model serializeToModel(IProjectTypeSystem typeSystem, IArtifact item, Artifact artifact, String created,
			String createdBy, String modified, String modifiedBy) {
	    Preconditions.checkNotNull(item);
	    try {
    		Model m = initModel();
    
    		Resource r = m.createResource(uriConverter.getFrontingUri(item));
    
    		writeCoreProperties(item, r);
    		writeSystemProperties(r, created, createdBy, modified, modifiedBy);
    		writeFormatSpecificProperties(typeSystem, item, artifact, r);
    		writeTags(item, r, typeSystem.getConfiguration());
    		return m;
	    } catch (Exception e) {
	        // Any failure, including IOException from reading large attributes, goes through
	        // RMThrowables.propagate, so the method declares no checked exceptions.
	        throw RMThrowables.propagate(e);
	    }
	}

	/**
	 * The prefixes only set the short names used when the model is written out; they add no
	 * statements.
	 */
	private Model initModel() {
		Model m = ModelFactory.createDefaultModel();
		m.setNsPrefix(XmlNamespaces.RRS30.getPrefix(), XmlNamespaces.RRS30.getURL());
		m.setNsPrefix(XmlNamespaces.RRS30Types.getPrefix(), XmlNamespaces.RRS30Types.getURL());
		m.setNsPrefix(XmlNamespaces.OSLC_Config.getPrefix(), XmlNamespaces.OSLC_Config.getURL());
		m.setNsPrefix(XmlNamespaces.DcTerms.getPrefix(), XmlNamespaces.DcTerms.getURL());
		m.setNsPrefix(XmlNamespaces.XS.getPrefix(), XmlNamespaces.XS.getURL());
		m.setNsPrefix(XmlNamespaces.Jfs.getPrefix(), XmlNamespaces.Jfs.getURL());
		m.setNsPrefix(XmlNamespaces.RMWorkflow.getPrefix(), XmlNamespaces.RMWorkflow.getURL());
		m.setNsPrefix(XmlNamespaces.RRMNavigation.getPrefix(), XmlNamespaces.RRMNavigation.getURL());
		m.setNsPrefix(XmlNamespaces.Html40.getPrefix(), XmlNamespaces.Html40.getURL());
		m.setNsPrefix(XmlNamespaces.RRMCollection.getPrefix(), XmlNamespaces.RRMCollection.getURL());
		return m;
	}

	private void writeCoreProperties(IArtifact item, Resource r) throws IOException {
		r.addProperty(RDF.type, r.getModel().createResource(RRMRequirements.artifactType.getURI()));
		// The ETag is the UUID of the item's state, so it differs between saved states of the same
		// artifact.
		r.addProperty(JFSFoundationVocabulary.etag, item.getStateId().getUuidValue());
		r.addProperty(JFSFoundationVocabulary.resourceContextId, item.getContextId().getUuidValue());
		String projectUri = Jaf06Util.getProcessAreaUri(item.getContextId());
		// The component URI is built from the front-side URL and the component UUID, then combined
		// with the project-area URI to give the resource context. The plain component URI is also
		// written separately as the OSLC component.
		String componentUri = ComponentProjectUris.componentResourceUriFromSlug(Config.getInstance().getRDMFrontSideURL(), item.getComponentId().getUuidValue());
		String componentResourceUri = ComponentProjectUris.componentProjectUriFromJtsProjectArea(projectUri, componentUri);
		r.addProperty(JFSFoundationVocabulary.resourceContext, r.getModel().createResource(componentResourceUri));
		r.addProperty(OslcConfig.component, r.getModel().createResource(componentUri));
		r.addProperty(RRMOperation.processArea, r.getModel().createResource(Jaf06Util.getProcessAreaUri(item.getProcessAreaId())));

		ArtifactLargeAttributeRetrieve largeAttributeConverter = new ArtifactLargeAttributeRetrieve(
				Config.getInstance().getRDMFrontSideURL(), contentConverter, item);
		r.addProperty(DCTerms.format, "application/rdf+xml");
		// nullToEmpty makes title and description always present, as empty literals when the
		// stored value is null.
		r.addProperty(DCTerms.title, Strings.nullToEmpty(largeAttributeConverter.getTitle()));
		r.addProperty(DCTerms.description, Strings.nullToEmpty(largeAttributeConverter.getDescription()));
		if (item instanceof IText) {
			r.addProperty(RRMType.WellKnownAttributeDefinition.PrimaryText.asProperty(),
					Strings.nullToEmpty(largeAttributeConverter.getAbsolutePrimaryText()));
		}
		// The numeric id is written in decimal, e.g. an id of 42 gives the literal "42".
		r.addProperty(DCTerms.identifier, Long.toString(item.getId()));
		if (item.getParent() != null) {
			r.addProperty(RRMNavigation.parent,
					r.getModel().createResource(uriConverter.getFrontingUri(item.getParent())));
		}
	}

	private void writeSystemProperties(Resource r, String created, String createdBy, String modified,
			String modifiedBy) {
		r.addProperty(DCTerms.created, created);
		r.addProperty(DCTerms.creator, r.getModel().createResource(createdBy));
		r.addProperty(DCTerms.modified, modified);
		r.addProperty(DCTerms.contributor, r.getModel().createResource(modifiedBy));
	}

	private void writeFormatSpecificProperties(IProjectTypeSystem typeSystem, IArtifact item, Artifact artifact, Resource r) {

		RRMType.ArtifactFormats format;
		if (ArtifactFormat.WrapperResource == item.getFormat()) {
			format = RRMType.ArtifactFormats.WrapperResource;
		} else {
			// Wrapper resources are matched explicitly; every other format is mapped by
			// ArtifactFormats.valueOf before the type system turns it into a format URI.
			format = RRMType.ArtifactFormats.valueOf(item.getFormat());
		}

		String artifactFormat = typeSystem.getWellKnownArtifactFormat(format);
		r.addProperty(RRMType.WellKnownAttributeDefinition.ArtifactFormat.asProperty(),
						r.getModel().createResource(artifactFormat));

		r.addProperty(RRMRequirements.ofType, r.getModel().createResource(uriConverter.getFrontingUri(item.getType())));

		r.addProperty(RRMRequirements.hasServerGeneratedTitle, Boolean.toString(item.isHasServerGeneratedTitle()));

		if (item instanceof IWrapperResource) {
			IWrapperResource wrapperResource = (IWrapperResource) item;
			String wrappedResourceUri = uriConverter.getFrontingUriOfWrappedResource(wrapperResource, null);
			r.addProperty(RRMWrapperResource.wrappedResourceURI, r.getModel().createResource(wrappedResourceUri));
			r.addProperty(RRMWrapperResource.wrappedResourceMimeType, wrapperResource.getWrappedResourceMimeType());

			String wrappedResourceRevisionURI;
			// With a state ID the revision URI names that state. Otherwise it equals the
			// wrapped-resource URI, so both properties point to the same resource.
			if (item.getStateId() != null) {
				// versioned case
				wrappedResourceRevisionURI = uriConverter.getFrontingUriOfWrappedResource(wrapperResource,
						wrapperResource.getStateId());
			} else {
				wrappedResourceRevisionURI = wrappedResourceUri;
			}
			r.addProperty(RRMWrapperResource.wrappedResourceRevisionURI,
					r.getModel().createResource(wrappedResourceRevisionURI));
		}
		if (item instanceof ICollection) {
			ICollection collection = (ICollection) item;

			for (IArtifactHandle artifactHandle : collection.getArtifacts()) {
				// One artifact statement is added per collection member. The RDF model holds a set
				// of statements, so a member listed twice appears once.
				r.addProperty(RRMCollection.artifact, r.getModel().getResource(uriConverter.getFrontingUri(artifactHandle)));
			}
		}
		if (item instanceof IModule) {
			IModule module = (IModule) item;

			IFolderHandle assetFolder = module.getAssetFolder();
			// The asset folder is optional, but a structure link to the module's root binding is
			// always written.
			if (assetFolder != null) {
				r.addProperty(RRMModules.assetFolder, r.getModel().createResource(uriConverter.getFrontingUri(assetFolder)));
			}
			r.addProperty(RRMModules.structure, r.getModel().createResource(uriConverter.getFrontingUri(module.getRootBinding())));
		}

		writeExtensions(typeSystem, item, artifact, r);
	}

	private void writeTags(IArtifact item, Resource r, String configuration) {
		// Add a property/value for each tag associated with the item.
		ITagQueryService tagQueryService = (ITagQueryService) Activator.getInstance().getService(ITagQueryService.class);
		// Try-with-resources closes the query result even when resolving a tag URI throws.
		try (IModelDataQueryResult<ITagQueryService.TagData> queryResult =
				tagQueryService.getTagsForResource(item.getItemId(), contributor,
						(IConfiguration) Jaf06Util.getConfigurationByUri(configuration).get());) {
			while (queryResult.hasNext()) {
				ITagQueryService.TagData queryData = queryResult.next();
				r.addProperty(RRMNavigation.tag, r.getModel().createResource(uriConverter.getFrontingUri(queryData.itemHandle)));
			}
		}
	}

    private static void writeExtensions(IProjectTypeSystem typeSystem, IArtifact item, Artifact artifact, Resource r) {
        // for every attribute for the artifact, if it is known (has a definition)
        // and the attribute definition is not a SAME-AS attribute (unless it is a
        // workflow attribute), it is written out
        for (Attribute attr : artifact.getAttrValList()) {
            AttributeDefinition attrDef = typeSystem.getAttributeDefinition(attr.getAttrDef());
            if (attrDef != null && (attrDef.getSameAs() == null || attrDef.isWorkflow())) {
                // The property is the last segment of the attribute-definition URI placed in the
                // RMAttrUris namespace, e.g. a definition ending in "/priority" becomes RMAttrUris
                // URL + "priority". Two definitions with the same last segment therefore write to
                // the same property.
                Property attrProperty = r.getModel().createProperty(XmlNamespaces.RMAttrUris.getURL(),
                        Jaf06Util.uriToLastSegment(attr.getAttrDef()));
                // Only RESOURCE-typed values become links; the value string is then used as the
                // target URI.
                if (Attribute.Type.RESOURCE.equals(attr.getType())) {
                    r.addProperty(attrProperty, r.getModel().createResource(attr.getAttrValue()));
                } else {
                    // other values are written as plain string literals
                    r.addProperty(attrProperty, attr.getAttrValue());
                }
            }
        }
    }
}
