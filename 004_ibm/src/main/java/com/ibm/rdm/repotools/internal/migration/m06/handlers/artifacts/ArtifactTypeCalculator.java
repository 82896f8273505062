/*
 * Maps a stored resource's content and concept URI to a JFS resource type, paired with an optional
 * wrapped-resource URI. getResourceType tries its cases in a fixed order. Non-RDF/XML content is
 * typed only when the concept URI's last segment marks a module structure. RDF/XML is parsed into
 * a Jena model and tested, in turn, for a split module system resource, a root binding, and the
 * artifact format that the injected ArtifactFormatFinder reports, which the static table
 * translates. An absent result means no type is recorded, and parse failures other than empty
 * input are thrown.
 */
package com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.ArtifactFormats;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.util.ArtifactRdfXmlRepair;
import com.ibm.rdm.fronting.server.common.util.EmptyRdfInputStream;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.services.requirements.ArtifactFormatFinder;
import com.ibm.rdm.service.migration.IResourceTypeService;
import com.ibm.rdm.service.migration.IResourceTypeService.JfsResourceType;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Calculates the jfs resource type from various contextual information 
 */
public class ArtifactTypeCalculator implements IArtifactTypeCalculator {

	private static final Log log = LogFactory.getLog(ArtifactTypeCalculator.class);

	/**
	 * Translates each artifact format to the JFS type of the same name; the static block below
	 * requires an entry for every enum value.
	 */
	private static final Map<RRMType.ArtifactFormats, IResourceTypeService.JfsResourceType> table = new HashMap<RRMType.ArtifactFormats, IResourceTypeService.JfsResourceType>() {
		{
			put(ArtifactFormats.BusinessProcessDiagram, JfsResourceType.BusinessProcessDiagram);
			put(ArtifactFormats.Collection, JfsResourceType.Collection);
			put(ArtifactFormats.Composite, JfsResourceType.Composite);
			put(ArtifactFormats.Diagram, JfsResourceType.Diagram);
			put(ArtifactFormats.Document, JfsResourceType.Document);
			put(ArtifactFormats.Glossary, JfsResourceType.Glossary);
			put(ArtifactFormats.Module, JfsResourceType.Module);
			put(ArtifactFormats.Part, JfsResourceType.Part);
			put(ArtifactFormats.ScreenFlow, JfsResourceType.ScreenFlow);
			put(ArtifactFormats.SimpleFlowDiagram, JfsResourceType.SimpleFlowDiagram);
			put(ArtifactFormats.Sketch, JfsResourceType.Sketch);
			put(ArtifactFormats.Storyboard, JfsResourceType.Storyboard);
			put(ArtifactFormats.Term, JfsResourceType.Term);
			put(ArtifactFormats.Text, JfsResourceType.Text);
			put(ArtifactFormats.UseCaseDiagram, JfsResourceType.UseCaseDiagram);
			put(ArtifactFormats.WrapperResource, JfsResourceType.WrapperResource);
		}
	};

	static {
		// Runs once at class initialisation: if any ArtifactFormats value lacks a mapping,
		// checkState throws and the class cannot load, so a format added to the enum must also be
		// added to the table.
		for (RRMType.ArtifactFormats af: RRMType.ArtifactFormats.values()) {
			Preconditions.checkState(table.get(af) != null);
		}
	}

	private final ArtifactFormatFinder formatFinder;

	public ArtifactTypeCalculator(ArtifactFormatFinder formatFinder) {
		this.formatFinder = formatFinder;
	}

	@Override
	public Optional<Pair<JfsResourceType, Optional<String>>> getResourceType(Pair<InputStream, String> content, String conceptUri) {
		String contentType = content.getValue();
		InputStream is = content.getKey();

		// Only RDF/XML content is parsed below; for any other content type the decision rests on
		// the concept URI alone.
		boolean isRdfXml = HttpContentTypes.RdfXml.matches(contentType);
		if (!isRdfXml) {
			if (this.isModuleStructure(conceptUri)) {
				return Optional.of(Pair.of(JfsResourceType.ModuleStructure, Optional.<String>absent()));
			}

			log.warn("No type found for resource " + conceptUri + " whose content type is " + contentType);

			return Optional.absent();
		}

		Model model;
		try {
			// An empty stream is not treated as an error: it gives an absent result with a
			// warning, while any other parse failure aborts with an IllegalStateException carrying
			// the concept URI.
			model = ArtifactRdfXmlRepair.deserializeModel(is, conceptUri).getModel();
		} catch (EmptyRdfInputStream stream) {
			log.warn("No RDF content - type information will not be recorded for '"+conceptUri+"'");
			return Optional.absent();

		} catch (Exception e) {
			throw new IllegalStateException("Failed to deserialize model from input stream for concept: " + conceptUri, e);
		}

		// Checked before the concept resource is examined, because a split module system resource
		// is recognised by any statement in the model, whatever its subject.
		if (this.isModuleSystemResource(model)) {
			return Optional.of(Pair.of(JfsResourceType.ModuleSystemResource, Optional.<String>absent()));
		}

		Resource resource = model.createResource(conceptUri);
		if (this.isRootBinding(resource)) {
			return Optional.of(Pair.of(JfsResourceType.RootBinding, Optional.<String>absent()));
		}

		Pair<Boolean, ArtifactFormats> artifactFormatInfo = this.formatFinder.getArtifactFormatFromModel(resource);
		// The finder's sentinel results are compared by identity, so only those exact instances
		// select the unknown and binding cases.
		if (artifactFormatInfo == ArtifactFormatFinder.FORMAT_INFO_UNKNOWN) {
			log.error("No artifact format found for resource " + conceptUri);
			return Optional.absent();

		} else if (artifactFormatInfo == ArtifactFormatFinder.FORMAT_INFO_BINDING) {
			return Optional.of(Pair.of(JfsResourceType.Binding, Optional.<String>absent()));
		}

		ArtifactFormats artifactFormat = artifactFormatInfo.getRight();
		JfsResourceType extended = table.get(artifactFormat);
		// Because the static check maps every format value, a null here means the finder gave no
		// format; the result is absent either way, and only the log level differs for concepts
		// whose URI contains /MSR_.
		if (extended == null) {
			if (conceptUri.contains("/MSR_")) {
				// module structure concepts may come through this way; they are ignored here
				log.info("Ignoring resource with concept /MSR_ ... assuming it is a module structure " + conceptUri);

			} else {
				log.error("Unknown resource type for: " + conceptUri);
			}

			return Optional.absent();
		}

		if (extended.equals(JfsResourceType.WrapperResource)) {
			// The wrapped URI is absent when the property is missing or its value is a blank node,
			// whose getURI is null.
			Resource wrappedResource = resource.getPropertyResourceValue(RRMWrapperResource.wrappedResourceURI);
			Optional<String> wrappedResourceUri;
			if (wrappedResource != null) {
				wrappedResourceUri = Optional.fromNullable(wrappedResource.getURI());

			} else {
				wrappedResourceUri = Optional.<String>absent();
			}

			return Optional.of(Pair.of(extended, wrappedResourceUri));
		}

		return Optional.of(Pair.of(extended, Optional.<String>absent()));
	}

	private boolean isModuleStructure(String concept) {
		// Takes the text after the last slash, and with no slash lastIndexOf gives -1 so the whole
		// string is used; for example .../S_abc gives S_abc, which starts with S_ and counts as a
		// module structure.
		String uuid = concept.substring(concept.lastIndexOf("/")+1);
		if ((uuid != null) && uuid.startsWith("S_")) {
			return true;
		}

		return false;
	}
	
	/**
	 * Whether the model holds a module system resource in split format.
	 */
	private boolean isModuleSystemResource(Model model) {
		return model.listStatements(null, RRMModules.isSplitModuleSystemResource, (RDFNode)null).hasNext();
	}

	private boolean isRootBinding(Resource resource) {
		// A root binding is recognised by its rdf:type equalling the composite artifact type URI;
		// calling equals on the constant also copes with a null type.
		String rdfType = RDFUtil.getType(resource);
		return RRMModules.compositeArtifactType.getURI().equals(rdfType);
	}
}
