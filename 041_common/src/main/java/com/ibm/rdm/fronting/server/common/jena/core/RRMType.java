/*
 * Defines the RDF vocabulary used to describe types, attribute definitions, attribute types and
 * link types, with every resource and property created in the m_model inherited from RRMModel,
 * mostly under the RRS30 namespaces. RmType ties each kind of type resource to the properties it
 * must and may carry, and always puts the core RDF and Dublin Core properties first. The
 * well-known enums start with no resource: initialise is the only place their resources and value
 * kinds are assigned, so it must run before getResource, asProperty or their finders are relied
 * on. Lookup helpers map URI strings back to enum constants by last path segment, by full URI or
 * by name.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

import java.util.Arrays;
import java.util.List;

public class RRMType extends RRMModel {

	/**
	 * NS is the base for the class and property URIs built below through getURI, while TypesNS is
	 * the base for the well-known attribute type, attribute definition and link type resources.
	 */
	public static final String NS = XmlNamespaces.RRS30.getURL();
	public static final String TypesNS = XmlNamespaces.RRS30Types.getURL();
	public static final Resource NAMESPACE = m_model.createResource(NS);

	/**
	 * An empty div in the XHTML namespace, created with Jena's well-formed flag set, so it is an
	 * XML literal rather than a plain string.
	 */
	public static final Literal EMPTY_RMXHTML_LITERAL = m_model.createLiteral("<div xmlns=\"" + XmlNamespaces.XHTML.getURL() + "\"></div>", true);

	public static final String EMPTY_TYPE_PLACEHOLDER = "EMPTY_TYPE_PLACEHOLDER";
	
	/**
	 * Full URI strings of system-set DCTerms properties, for comparing against URIs held as text.
	 * Identifier is in this list but not in CORE_REQUIRED_PROPERTIES, and the list from
	 * Arrays.asList has a fixed size.
	 */
	public static final List<String> KNOWN_SYSTEM_PROPERTIES = Arrays.asList(new String[] {
		"http://purl.org/dc/terms/created",
		"http://purl.org/dc/terms/creator",
		"http://purl.org/dc/terms/contributor",
		"http://purl.org/dc/terms/modified",
		"http://purl.org/dc/terms/identifier"
	});

	/**
	 * Prefix of every RmType's required list: the RmType constructor copies these seven ahead of
	 * the type-specific ones, so a change here changes what every type requires.
	 */
	private static final Property[] CORE_REQUIRED_PROPERTIES = new Property[] {
		RDF.type, 
		title, 
		description,
		DCTerms.creator,
		DCTerms.created,
		DCTerms.contributor,
		DCTerms.modified
	};	
	
	/**
	 * Binds each well-known enum constant to its resource. Until this runs, getResource on them
	 * returns null, isResource returns false, and findWellKnownAttributeDefinition throws a
	 * NullPointerException when it dereferences the first resource.
	 */
	static public void initialise() {
		
		WellKnownAttributeType.ArtifactFormats.setResource(ValueType.Resource, m_model.createResource(TypesNS + "ArtifactFormats"));
		WellKnownAttributeType.User.setResource(ValueType.Resource, m_model.createResource(TypesNS + "UserAttributeType"));

		// Literal-valued types map straight to XSD datatype resources, while ArtifactFormats and
		// User above are Resource-valued, which is what isResource later reports.
		WellKnownAttributeType.Integer.setResource(ValueType.Literal, XSD.xint);
		WellKnownAttributeType.Float.setResource(ValueType.Literal, XSD.xfloat);
		WellKnownAttributeType.String.setResource(ValueType.Literal, XSD.xstring);
		WellKnownAttributeType.Date.setResource(ValueType.Literal, XSD.date);
		WellKnownAttributeType.Time.setResource(ValueType.Literal, XSD.time);
		WellKnownAttributeType.DateTime.setResource(ValueType.Literal, XSD.dateTime);
		WellKnownAttributeType.Boolean.setResource(ValueType.Literal, XSD.xboolean);
		WellKnownAttributeType.Duration.setResource(ValueType.Literal, XSD.duration);

		WellKnownAttributeDefinition.PrimaryText.setResource(m_model.createResource(TypesNS + "PrimaryText"));
		WellKnownAttributeDefinition.ArtifactFormat.setResource(m_model.createResource(TypesNS + "ArtifactFormat"));
		WellKnownAttributeDefinition.AlternateSpelling.setResource(m_model.createResource(TypesNS + "AlternateSpelling"));
		// Title, Description, Creator, Contributor and Identifier put the DC element's local name
		// under the DCTerms namespace, so each gets the DCTerms URI rather than the DC elements
		// one. CreatedOn and ModifiedOn use the DCTerms constants directly.
		WellKnownAttributeDefinition.Title.setResource(m_model.createResource(DCTerms.getURI() + DC.title.getLocalName()));
		WellKnownAttributeDefinition.Description.setResource(m_model.createResource(DCTerms.getURI() + DC.description.getLocalName()));
		WellKnownAttributeDefinition.Creator.setResource(m_model.createResource(DCTerms.getURI() + DC.creator.getLocalName()));
		WellKnownAttributeDefinition.CreatedOn.setResource(DCTerms.created);
		WellKnownAttributeDefinition.Contributor.setResource(m_model.createResource(DCTerms.getURI() + DC.contributor.getLocalName()));
		WellKnownAttributeDefinition.ModifiedOn.setResource(DCTerms.modified);
		WellKnownAttributeDefinition.Identifier.setResource(m_model.createResource(DCTerms.getURI() + DC.identifier.getLocalName()));

		WellKnownLinkType.Decomposition.setResource(m_model.createResource(TypesNS + "Decomposition"));
		WellKnownLinkType.Embedding.setResource(m_model.createResource(TypesNS + "Embedding"));
		WellKnownLinkType.External.setResource(m_model.createResource(TypesNS + "External"));
		WellKnownLinkType.Extraction.setResource(m_model.createResource(TypesNS + "Extraction"));
		WellKnownLinkType.ArtifactTermReferenceLink.setResource(m_model.createResource(TypesNS + "ArtifactTermReferenceLink"));
		WellKnownLinkType.SynonymLink.setResource(m_model.createResource(TypesNS + "SynonymLink"));
		WellKnownLinkType.Link.setResource(m_model.createResource(TypesNS + "Link"));
	}
	
	public static String getURI() {
	    return NS;
	}

	/**
	 * Class resource for types. The properties that follow are RRS30 predicates used in type
	 * descriptions and in RmType's required and optional lists.
	 */
	public static final Resource typeClass = m_model.createResource(getURI()+"Type");
	public static final Property isOfClass = m_model.createProperty(getURI(), "isOfClass");
	public static final Property hasAttribute = m_model.createProperty(getURI(), "hasAttribute");
	public static final Property hasSystemAttribute = m_model.createProperty(getURI(), "hasSystemAttribute");
	/**
	 * Groups the two predicates that link a type to its attributes, user-defined and system.
	 */
	public static final Property[] HAS_ATTRIBUTE_PROPERTIES = new Property[] {
		RRMType.hasAttribute, 
		RRMType.hasSystemAttribute
	};
	public static final Property range = m_model.createProperty(getURI(), "range");
	public static final Property mandatory = m_model.createProperty(getURI(), "mandatory");
	public static final Property multiValued = m_model.createProperty(getURI(), "multiValued");
	public static final Property matchingProperty = m_model.createProperty(getURI(), "matchingProperty");
	public static final Property defaultValue = m_model.createProperty(getURI(), "defaultValue");
	public static final Property valueType = m_model.createProperty(getURI(), "valueType");
	public static final Property minValue = m_model.createProperty(getURI(), "minValue");
	public static final Property maxValue = m_model.createProperty(getURI(), "maxValue");
	public static final Property enumEntries = m_model.createProperty(getURI(), "enumEntries");
	public static final Property enumEntry = m_model.createProperty(getURI(), "enumEntry");
	public static final Property hasAttrVal = m_model.createProperty(getURI(), "hasAttrVal");
	public static final Property hasAttrDef = m_model.createProperty(getURI(), "hasAttrDef");
	public static final Property ofType = m_model.createProperty(getURI(), "ofType");
	public static final Property composerContent = m_model.createProperty(getURI(), "composerContent");
	public static final Property attributeOrdering = m_model.createProperty(getURI(), "attributeOrdering");
	public static final Property defaultFormat = m_model.createProperty(getURI(), "defaultFormat");
	public static final Property icon = m_model.createProperty(getURI(), "icon");
	public static final Property inCreationMenu = m_model.createProperty(getURI(), "inCreationMenu");
	public static final Property isSystemMaintained = m_model.createProperty(getURI(), "isSystemMaintained");
	public static final Property taskProgress = m_model.createProperty(getURI(), "taskProgress");
	public static final Property taskResult = m_model.createProperty(getURI(), "taskResult");
	
	/**
	 * Each constant pairs a type class resource with its required properties (the core seven plus
	 * its own) and its optional ones. For example, ObjectType ends up with 7 + 4 = 11 required and
	 * three optional, and EnumEntryType has only the core seven.
	 */
	public enum RmType {
		
		AttributeDefinition(
			RRMType.AttributeDefinition, 
			new Property[] {
				RRMType.range,
				RRMType.defaultValue,
				RRMType.mandatory,
				RRMType.multiValued
			},
			new Property[] {
				RRMType.isSystemMaintained,
				OWL.sameAs
			}),
		AttributeType(
			RRMType.AttributeType, 
			new Property[] {
				RRMType.valueType
			},
			new Property[] {
				RRMType.enumEntries,
				OWL.sameAs
			}),
		EnumEntryType(
			RRMType.EnumEntryType,
			new Property[] {

			},
			new Property[] {

			}),
		LinkType(
			RRMType.LinkType, 
			new Property[] {
				RRMType.hasSystemAttribute
			},
			new Property[] {
				RRMType.hasAttribute
			}),
		ObjectType(
			RRMType.ObjectType, 
			new Property[] {
				RRMType.hasSystemAttribute,
				RRMType.attributeOrdering,
				RRMType.icon,
				RRMType.defaultFormat
			},
			new Property[] {
				RRMType.hasAttribute,
				OWL.sameAs,
				RRMType.objectTypeRole
			});

		private final Resource resource;
		private final Property[] requiredAttributes;
		private final Property[] optionalAttributes;
		
		/**
		 * Builds the required array by copying CORE_REQUIRED_PROPERTIES first and the given
		 * properties after them, so the core ones keep the same positions in every constant. The
		 * optional array is kept as passed.
		 */
		RmType(Resource resource, Property[] requiredAttributes, Property[] optionalAttributes) {
		    this.resource = resource;
		    this.requiredAttributes = new Property[RRMType.CORE_REQUIRED_PROPERTIES.length + requiredAttributes.length];
			System.arraycopy(RRMType.CORE_REQUIRED_PROPERTIES, 0, this.requiredAttributes, 0, RRMType.CORE_REQUIRED_PROPERTIES.length);
			System.arraycopy(requiredAttributes, 0, this.requiredAttributes, RRMType.CORE_REQUIRED_PROPERTIES.length, requiredAttributes.length);
		    this.optionalAttributes = optionalAttributes;
		}

		public Resource getResource() {
			return resource;
		}
		
		/**
		 * Returns the array held by the constant itself, so writes into it change what
		 * isRequiredAttribute reports for every later caller.
		 */
		public Property[] getRequiredAttributes()
		{
			return requiredAttributes;
		}
		
		/**
		 * Linear scan with equals over the combined required list. That list always has at least
		 * seven entries, so a null attribute throws a NullPointerException on the first
		 * comparison.
		 */
		public boolean isRequiredAttribute(Property attribute)
		{
			for (Property required : requiredAttributes)
			{
				if (attribute.equals(required))
				{
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * Compares the exact URI of each constant's resource and returns null when none matches. A
		 * null argument throws on the equals call.
		 */
		public static RmType findByResourceUri(final String resourceUri) {

			for (RmType rmType : RmType.values()) {
				
				if (resourceUri.equals(rmType.getResource().getURI())) {
					
					return rmType;
				}
			}
			
			return null;
        }

		public Property[] getOptionalAttributes() {
	        return optionalAttributes;
        }
	}
	
	/**
	 * Records whether a WellKnownAttributeType takes resource or literal values. Within this class
	 * it is assigned only through initialise.
	 */
	private enum ValueType
	{
		Resource,
		Literal
	}
	
	public enum WellKnownAttributeType {
		
		ArtifactFormats,
		Integer,
		Float,
		String,
		Date,
		Time,
		DateTime,
		Boolean,
		Duration,
		User;

		private Resource resource;
		private ValueType valueType;
		
		private void setResource(ValueType valueType, Resource resource) {
			this.valueType = valueType;
			this.resource = resource;
		}
		
		/**
		 * True only for constants that initialise binds with ValueType.Resource, namely
		 * ArtifactFormats and User. Before initialise, valueType is null and the result is false.
		 */
		public boolean isResource() {
			
			if (valueType == ValueType.Resource) {
				
				return true;
			}
			
			return false;
		}

		/**
		 * Takes the text after the last slash (the whole string when there is none) and compares
		 * it case-sensitively with constant names, so a URL ending in /Integer gives Integer. The
		 * match is on the constant name, not on the resource URI bound in initialise, so a URL
		 * ending in UserAttributeType gives null.
		 */
		public static WellKnownAttributeType findWellKnownAttributeType(final String attributeDefUrl) {
			

			if (attributeDefUrl.startsWith(NS)) {
				
			}
			
			String lastBit = attributeDefUrl.substring(attributeDefUrl.lastIndexOf('/') + 1);
			
			for (WellKnownAttributeType wellKnown : values()) {
				
				if (lastBit.equals(wellKnown.name())) {
					
					return wellKnown;
				}
			}
			
			return null;
        }

		
		/**
		 * Compares the given resource by equality against each bound resource, so it can only find
		 * a constant after initialise. It returns null when nothing matches.
		 */
		public static WellKnownAttributeType findWellKnownAttributeTypeByResource(final Resource resource) {
			
			for (WellKnownAttributeType wellKnown : values()) {
				
				if (resource.equals(wellKnown.getResource())) {
					
					return wellKnown;
				}
			}
			
			return null;
        }

		public Resource getResource() {
			return resource;
		}
	};
	
	public enum WellKnownLinkType
	{
	    Decomposition,
		Embedding,
		External,
		Extraction,
	    ArtifactTermReferenceLink,
		GlossaryLink,
		Link,
		SynonymLink;
	    
	    private Resource resource;
	    
		private void setResource(Resource resource) {
			this.resource = resource;
		}

		/**
		 * Reduces the URL to its last path segment, then to the part after the first '#', and
		 * compares case-insensitively. For example, a URL ending in types#decomposition gives
		 * Decomposition. Unlike the other finders, it never returns null: anything unrecognised
		 * falls back to Link.
		 */
		public static WellKnownLinkType findWellKnownLinktType(final String linkTypeUrl) {
			
			if (linkTypeUrl.startsWith(TypesNS)) {
				
			}

			String lastBit = linkTypeUrl.substring(linkTypeUrl.lastIndexOf('/') + 1);

			if (lastBit.contains("#")) {
				
				lastBit = lastBit.substring(lastBit.indexOf("#") + 1);
			}
			
			for (WellKnownLinkType wellKnown : values()) {
				
				if (lastBit.equalsIgnoreCase(wellKnown.name())) {
					
					return wellKnown;
				}
			}

			return Link; 
        }
		
		public Resource getResource() {
		    return resource;
		}
		
	};
	
	public enum WellKnownAttributeDefinition
	{
		PrimaryText,
		Title,
		Description,
        Creator,
        CreatedOn,
        Contributor,
        ModifiedOn,
        ArtifactFormat,
        Identifier,
        AlternateSpelling;
		
		private Resource resource;
		
		private void setResource(Resource resource) {
			this.resource = resource;
		}
		
		/**
		 * Looks up a definition by full URI. The three TypesNS-based definitions compare against
		 * their resource URI directly. The rest go through getDcTermsUrlFor, which leaves their
		 * already-DCTerms URIs unchanged, so the DCTerms namespace plus title matches Title.
		 * Returns null when nothing matches.
		 */
		public static WellKnownAttributeDefinition findWellKnownAttributeDefinition(final String attributeDefUrl) {
			
			for (WellKnownAttributeDefinition wellKnown : values()) {
				
				if (ArtifactFormat == wellKnown || PrimaryText == wellKnown || AlternateSpelling == wellKnown) {

					if (attributeDefUrl.equals(wellKnown.getResource().getURI())) {
						
						return wellKnown;
					}

				} else {

					if (attributeDefUrl.equals(getDcTermsUrlFor(wellKnown.getResource()))) {
						
						return wellKnown;						
					}
				}
			}
			
			return null;
        }
		
		public Resource getResource() {
		    return resource;
		}
		
		/**
		 * Creates a Property with the same URI in the model that owns the bound resource. It
		 * throws a NullPointerException if initialise has not bound one.
		 */
		public Property asProperty() {
			return resource.getModel().createProperty(resource.getURI());
		}
	};
	
	/**
	 * For the five DC element resources listed, replaces the elements/1.1 part of the URI with
	 * terms, turning a DC element URI into its DCTerms counterpart. Any other resource's URI is
	 * returned unchanged.
	 */
	public static String getDcTermsUrlFor(Resource dc) {
		
		if (DC.identifier.equals(dc) || DC.title.equals(dc) || DC.description.equals(dc) || 
			DC.creator.equals(dc) || DC.contributor.equals(dc) ) {
			
			return dc.getURI().replace("elements/1.1", "terms");
		}

		return dc.getURI();
	}

	/**
	 * Role resource formed as a '#' fragment under the ObjectTypeRoles name in TypesNS. The
	 * objectTypeRole predicate below appears in ObjectType's optional list.
	 */
	public static final Resource objectTypeRolesGlossaryTerm = m_model.createResource(TypesNS + "ObjectTypeRoles#GlossaryTerm");
	
	// Some types that are used by the rest of the code.
	public enum WellKnownTypes {
	    
		/**
		 * Plain URI strings, usable without initialise. Each equals a URI that initialise binds:
		 * Format matches the ArtifactFormats attribute type and User matches UserAttributeType.
		 */
		PrimaryText(TypesNS + "PrimaryText"),
		ArtifactFormat(TypesNS + "ArtifactFormat"),
		Format(TypesNS + "ArtifactFormats"),
		User(TypesNS + "UserAttributeType");
		
		private String namespace;
		private WellKnownTypes(String namespace) {
			this.namespace = namespace;
		}
		public String getNamespace() {
			return namespace;
		}
	}
	
	/**
	 * Type class resources passed into the RmType constants. EnumEntryType is private, so code
	 * outside this class reaches it only through RmType.EnumEntryType.getResource().
	 */
	public static final Resource LinkType = m_model.createResource(getURI() + "LinkType");
	public static final Resource ObjectType = m_model.createResource(getURI() + "ObjectType");
	public static final Resource AttributeDefinition = m_model.createResource(getURI() + "AttributeDefinition");
	public static final Resource AttributeType = m_model.createResource(getURI() + "AttributeType");
	private static final Resource EnumEntryType = m_model.createResource(getURI() + "EnumEntryType");
	
	public static final Resource Artifact = m_model.createResource(getURI() + "Artifact");
	public static final Resource Requirement= m_model.createResource(getURI() + "Requirement");
	public static final Resource Link = m_model.createResource(getURI() + "Link");
	public static final Resource Actor = m_model.createResource(getURI() + "Actor");

	public static final Resource BPDiagram = m_model.createResource(getURI() + "BPDiagram");
	public static final Resource SFDiagram = m_model.createResource(getURI() + "SFDiagram");
	public static final Resource Glossary = m_model.createResource(getURI() + "Glossary");
	public static final Resource RTDoc = m_model.createResource(getURI() + "RTDoc");
	public static final Resource Screenflow = m_model.createResource(getURI() + "Screenflow");
	public static final Resource Storyboard = m_model.createResource(getURI() + "Storyboard");
	public static final Resource Term = m_model.createResource(getURI() + "Term");
	public static final Resource UIPart = m_model.createResource(getURI() + "UIPart");
	public static final Resource UISketch = m_model.createResource(getURI() + "UISketch");
	public static final Resource UseCase = m_model.createResource(getURI() + "UseCase");
	
	/** xhtmlValidationError - validation error */
	public static final Resource XhtmlValidationError = m_model.createResource(XmlNamespaces.RRS30.getURL() + "xhtmlValidationError");
	public static final Resource error = m_model.createResource(XmlNamespaces.RRS30.getURL() + "error");
	public static final Resource report = m_model.createResource(XmlNamespaces.RRS30.getURL() + "report");
	
	public static final Resource RepositoryVersion = m_model.createResource(getURI() + "RepositoryVersion");
	public static final Property createdInRelease = m_model.createProperty(getURI() + "createdInRelease");
	public static final Property updatedInRelease = m_model.createProperty(getURI() + "updatedInRelease");
	
	public static final Property sourceRepositoryBaseUri = m_model.createProperty(getURI() + "sourceRepositoryBaseUri");
	public static final Property objectTypeRole = m_model.createProperty(getURI() + "objectTypeRole");

	/**
	 * Each constant carries a name string identical to its constant name, and findArtifactFormat
	 * matches on that string.
	 */
	public static enum ArtifactFormats {
		Text("Text"),
		WrapperResource("WrapperResource"),
		Collection("Collection"),		
		Glossary("Glossary"),		
		Term("Term"),		
		Document("Document"),		
		Part("Part"),
		Sketch("Sketch"),
		ScreenFlow("ScreenFlow"),
		Storyboard("Storyboard"),
		BusinessProcessDiagram("BusinessProcessDiagram"),
		SimpleFlowDiagram("SimpleFlowDiagram"),
		UseCaseDiagram("UseCaseDiagram"),
		Module("Module");

		private String name;

		ArtifactFormats(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
		
		/**
		 * Exact, case-sensitive match on the name string. It returns null when nothing matches,
		 * including for null input, since equals(null) is false.
		 */
		public static ArtifactFormats findArtifactFormat(final String stringVal) {
			
			for (ArtifactFormats artifactFormat : ArtifactFormats.values()) {
				
				if (artifactFormat.getName().equals(stringVal)) {
					
					return artifactFormat;
				}
			}
			
			return null;
		}
	}

	/**
	 * Plain string constant, not a Resource or Property created in m_model.
	 */
	public static final String Sequence = "seq";
}
