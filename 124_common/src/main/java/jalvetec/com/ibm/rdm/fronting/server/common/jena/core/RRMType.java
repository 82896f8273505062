/*
 * Defines the RDF vocabulary for types, attribute definitions and link types as Jena resources and
 * properties, built in the m_model that this class reaches through RRMModel, plus enums that look
 * those terms up. Most terms are fixed when the class loads. The resources behind
 * WellKnownAttributeType, WellKnownAttributeDefinition and WellKnownLinkType stay null until
 * initialise() assigns them, so it must run before their getResource() or any lookup that reads it
 * is used. RmType joins each meta-type resource with its required properties, always led by
 * CORE_REQUIRED_PROPERTIES, and its optional ones.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.XSD;

import java.util.Arrays;
import java.util.List;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRMType extends RRMModel {

    /**
     * Static fields initialize in textual order, so this is already set when the getURI() calls
     * further down build their terms; every term made from getURI() lies in this namespace.
     */
    public static final String NS = XmlNamespaces.RRS30.getURL();

    /**
     * Prefix for the type resources created in initialise() and for the WellKnownTypes URIs.
     */
    public static final String TypesNS = XmlNamespaces.RRS30Types.getURL();

    public static final Resource NAMESPACE = m_model.createResource(NS);

    /**
     * An XHTML div with no content, created with the well-formed flag so that Jena holds it as an
     * XML literal rather than a plain string.
     */
    public static final Literal EMPTY_RMXHTML_LITERAL = m_model.createLiteral("<div xmlns=\"" + XmlNamespaces.XHTML.getURL() + "\"></div>", true);
    
    /**
     * Filled once in the static block below through Arrays.asList, so it has a fixed size and add
     * or remove calls on it throw UnsupportedOperationException.
     */
    public static final List<String> KNOWN_SYSTEM_PROPERTIES;
    
    static
    {
        // Unlike CORE_REQUIRED_PROPERTIES, this set holds identifier and leaves out title,
        // description and RDF type.
        String[] attributes = new String[]{
                DCTerms.created.getURI(),
                DCTerms.creator.getURI(),
                DCTerms.contributor.getURI(),
                DCTerms.modified.getURI(),
                DCTerms.identifier.getURI(),

        };
        KNOWN_SYSTEM_PROPERTIES = Arrays.asList(attributes);
    }


    /**
     * The RmType constructor copies these seven entries to the front of every constant's required
     * array, so this array must be filled before any RmType constant is built.
     */
    private static final Property[] CORE_REQUIRED_PROPERTIES =
    { RDF.type, title, description, DCTerms.creator, DCTerms.created, DCTerms.contributor, DCTerms.modified};

    /**
     * Assigns the resources of the three well-known enums; until it runs, their getResource()
     * returns null. Attribute types map to XSD datatypes or to TypesNS resources. The title,
     * description, creator, contributor and identifier definitions are built from the DC terms
     * namespace plus the DC element local name, so DC.title yields the DC terms title URI. Calling
     * it again replaces each resource with one of equal URI.
     */
    public static void initialise() {
        WellKnownAttributeType.ArtifactFormats.setResource(m_model.createResource(TypesNS + "ArtifactFormats"));
        WellKnownAttributeType.User.setResource(m_model.createResource(TypesNS + "UserAttributeType"));
        WellKnownAttributeType.Integer.setResource(XSD.xint);
        WellKnownAttributeType.Float.setResource(XSD.xfloat);
        WellKnownAttributeType.String.setResource(XSD.xstring);
        WellKnownAttributeType.Date.setResource(XSD.date);
        WellKnownAttributeType.Time.setResource(XSD.time);
        WellKnownAttributeType.DateTime.setResource(XSD.dateTime);
        WellKnownAttributeType.Boolean.setResource(XSD.xboolean);
        WellKnownAttributeType.Duration.setResource(XSD.duration);

        WellKnownAttributeDefinition.PrimaryText.setResource(m_model.createResource(TypesNS + "PrimaryText"));
        WellKnownAttributeDefinition.ArtifactFormat.setResource(m_model.createResource(TypesNS + "ArtifactFormat"));
        WellKnownAttributeDefinition.Title.setResource(m_model.createResource(DCTerms.getURI() + DC.title.getLocalName()));
        WellKnownAttributeDefinition.Description.setResource(m_model.createResource(DCTerms.getURI() + DC.description.getLocalName()));
        WellKnownAttributeDefinition.Creator.setResource(m_model.createResource(DCTerms.getURI() + DC.creator.getLocalName()));
        WellKnownAttributeDefinition.CreatedOn.setResource(DCTerms.created);
        WellKnownAttributeDefinition.Contributor.setResource(m_model.createResource(DCTerms.getURI() + DC.contributor.getLocalName()));
        WellKnownAttributeDefinition.ModifiedOn.setResource(DCTerms.modified);
        WellKnownAttributeDefinition.Identifier.setResource(m_model.createResource(DCTerms.getURI() + DC.identifier.getLocalName()));

        // The two CALM link types use an absolute namespace outside TypesNS;
        // findWellKnownLinktType recognises them only by their last segments, implementedBy and
        // validatedBy.
        WellKnownLinkType.CALMImplementedBy.setResource(m_model.createResource("http://galbenia.net/xmlns/prod/jazz/calm/1.0/implementedBy"));
        WellKnownLinkType.CALMValidatedBy.setResource(m_model.createResource("http://galbenia.net/xmlns/prod/jazz/calm/1.0/validatedBy"));
        WellKnownLinkType.Decomposition.setResource(m_model.createResource(TypesNS + "Decomposition"));
        WellKnownLinkType.Embedding.setResource(m_model.createResource(TypesNS + "Embedding"));
        WellKnownLinkType.External.setResource(m_model.createResource(TypesNS + "External"));
        WellKnownLinkType.Extraction.setResource(m_model.createResource(TypesNS + "Extraction"));
        WellKnownLinkType.GlossaryContentLink.setResource(m_model.createResource(TypesNS + "GlossaryContent"));
        WellKnownLinkType.GlossaryLink.setResource(m_model.createResource(TypesNS + "GlossaryLink"));
        WellKnownLinkType.Link.setResource(m_model.createResource(TypesNS + "Link"));
    }

    /** <p>The namespace of the vocabulary as a string</p>  */
    public static String getURI() {
        return NS;
    }

    /**
     * From here on, each term is getURI() plus a local name; for example, mandatory is NS followed
     * by "mandatory".
     */
    public static final Resource typeClass = m_model.createResource(getURI() + "Type");
    public static final Property isOfClass = m_model.createProperty(getURI(), "isOfClass");
    public static final Property hasAttribute = m_model.createProperty(getURI(), "hasAttribute");
    public static final Property hasSystemAttribute = m_model.createProperty(getURI(), "hasSystemAttribute");
    public static final Property range = m_model.createProperty(getURI(),"range");
    public static final Property mandatory = m_model.createProperty(getURI(),"mandatory");
    public static final Property multiValued = m_model.createProperty(getURI(),"multiValued");
    public static final Property defaultValue = m_model.createProperty(getURI(),"defaultValue");
    public static final Property valueType = m_model.createProperty(getURI(),"valueType");
    public static final Property enumEntries = m_model.createProperty(getURI(),"enumEntries");
    public static final Property enumEntry = m_model.createProperty(getURI(),"enumEntry");
    public static final Property hasAttrVal = m_model.createProperty(getURI(), "hasAttrVal");
    public static final Property hasAttrDef = m_model.createProperty(getURI(), "hasAttrDef");
    public static final Property ofType = m_model.createProperty(getURI(), "ofType");
    public static final Property composerContent = m_model.createProperty(getURI(), "composerContent");
    public static final Property attributeOrdering = m_model.createProperty(getURI(), "attributeOrdering");
    public static final Property defaultFormat = m_model.createProperty(getURI(), "defaultFormat");

    public static final Property icon = m_model.createProperty(getURI(), "icon");
    public static final Property inCreationMenu = m_model.createProperty(getURI(), "inCreationMenu");

    public static final Property isSystemMaintained = m_model.createProperty(getURI(), "isSystemMaintained");

    /**
     * These five meta-type resources back the RmType constants. Four are private, so outside code
     * reaches them only through RmType.getResource(); AttributeType is also public.
     */
    private static final Resource LinkType = m_model.createResource(getURI() + "LinkType");
    private static final Resource ObjectType = m_model.createResource(getURI() + "ObjectType");
    private static final Resource AttributeDefinition = m_model.createResource(getURI() + "AttributeDefinition");
    public static final Resource AttributeType = m_model.createResource(getURI() + "AttributeType");
    private static final Resource EnumEntryType = m_model.createResource(getURI() + "EnumEntryType");

    public static final Resource Artifact = m_model.createResource(getURI() + "Artifact");
    public static final Resource Requirement = m_model.createResource(getURI() + "Requirement");
    public static final Resource Link = m_model.createResource(getURI() + "Link");
    public static final Resource Actor = m_model.createResource(getURI() + "Actor");
    public static final Resource BPDiagram = m_model.createResource(getURI() + "BPDiagram");
    public static final Resource Glossary = m_model.createResource(getURI() + "Glossary");
    public static final Resource RTDoc = m_model.createResource(getURI() + "RTDoc");
    public static final Resource Screenflow = m_model.createResource(getURI() + "Screenflow");
    public static final Resource Storyboard = m_model.createResource(getURI() + "Storyboard");
    public static final Resource Term = m_model.createResource(getURI() + "Term");
    public static final Resource UIPart = m_model.createResource(getURI() + "UIPart");
    public static final Resource UISketch = m_model.createResource(getURI() + "UISketch");
    public static final Resource UseCase = m_model.createResource(getURI() + "UseCase");
    /**
     * Built from XmlNamespaces.RRS30.getURL() directly, which is the same string as NS. Unlike its
     * neighbours, its local name starts in lower case.
     */
    public static final Resource XhtmlValidationError = m_model.createResource(XmlNamespaces.RRS30.getURL() + "xhtmlValidationError");

    public static final Resource RepositoryVersion = m_model.createResource(getURI() + "RepositoryVersion");

    /**
     * These two pass the full URI to the single-argument createProperty, which gives the same URI
     * as the namespace-plus-name form used above.
     */
    public static final Property createdInRelease = m_model.createProperty(getURI() + "createdInRelease");
    public static final Property updatedInRelease = m_model.createProperty(getURI() + "updatedInRelease");


    /**
     * Pairs each meta-type resource with its required and optional properties. The required array
     * holds the seven core properties followed by the type's own, so ObjectType requires 7 + 4 =
     * 11 properties and EnumEntryType exactly the 7 core ones. The optional array is stored as
     * passed.
     */
    public enum RmType {
        AttributeDefinition(RRMType.AttributeDefinition,
                new Property[]{range, defaultValue, mandatory, multiValued},
                new Property[]{isSystemMaintained, OWL.sameAs}
        ),
        AttributeType(RRMType.AttributeType,
                new Property[]{valueType},
                new Property[]{enumEntries, OWL.sameAs}
        ),
        EnumEntryType(RRMType.EnumEntryType,
                // no attributes required over the core attributes..
                new Property[0],
                new Property[0]
        ),
        LinkType(RRMType.LinkType,
                new Property[]{hasSystemAttribute},
                new Property[]{hasAttribute}
        ),
        ObjectType(RRMType.ObjectType,
                new Property[]{
                hasSystemAttribute,
                attributeOrdering,
                icon,
                defaultFormat},
                new Property[]{hasAttribute, OWL.sameAs}
        );

        public Resource getResource() {
            return resource;
        }

        private final Resource resource;

        /**
         * Returns the enum's own array, so writing into it changes the requirements every later
         * caller sees.
         */
        public Property[] getRequiredAttributes() {
            return requiredAttributes;
        }

        /**
         * Scans the merged array, so core properties count too: RDF.type is required for every
         * constant. A null argument throws NullPointerException from the equals call.
         */
        public boolean isRequiredAttribute(Property attribute) {

            for (Property required : requiredAttributes) {
                if (attribute.equals(required)) {
                    return true;
                }
            }

            return false;
        }
        
        /**
         * Compares the whole URI exactly against each constant's resource and returns null when
         * none matches. RmType resources come from static fields, so this works without
         * initialise().
         */
        public static RmType findByResourceUri(String resourceUri) {
            for (RmType rmType : values()) {
                if (resourceUri.equals(rmType.getResource().getURI())) {
                    return rmType;
                }
            }
            return null;
        }

        private final Property[] requiredAttributes;
        
        private final Property[] optionalAttributes;
        /**
         * Every constant passes a non-null array, so this is empty for EnumEntryType, never null.
         */
        public Property[] getOptionalAttributes() {
            return optionalAttributes;
        }

        /**
         * Copies the core properties first and then the given ones into a new array of their
         * summed length, which fixes the order of getRequiredAttributes() as core then
         * type-specific.
         */
        RmType(Resource resource, Property[] requiredAttributes, Property[] optionalAttributes) {
            this.resource = resource;

            this.requiredAttributes = new Property[RRMType.CORE_REQUIRED_PROPERTIES.length + requiredAttributes.length];
            System.arraycopy(RRMType.CORE_REQUIRED_PROPERTIES, 0, this.requiredAttributes, 0, RRMType.CORE_REQUIRED_PROPERTIES.length);
            System.arraycopy(requiredAttributes, 0, this.requiredAttributes, RRMType.CORE_REQUIRED_PROPERTIES.length, requiredAttributes.length);
            
            this.optionalAttributes = optionalAttributes;
        }
    }    

    /**
     * Resources are assigned only by initialise(); getResource() returns null before that.
     */
    public enum WellKnownAttributeDefinition {
        PrimaryText,
        Title,
        Description,
        Creator,
        CreatedOn,
        Contributor,
        ModifiedOn,
        ArtifactFormat,
        Identifier;

        private void setResource(Resource resource) {
            this.resource = resource;
        }
        
        /**
         * For the seven DC-based definitions, the argument is compared with getDcTermsUrlFor of
         * the stored resource. Those resources already hold DC terms URIs and pass through
         * unchanged, so the DC terms title URI gives Title while the DC elements 1.1 title URI
         * gives null. Matching is exact and case-sensitive, the first match in declaration order
         * wins, and the result is null when nothing matches. It needs initialise() to have run
         * first.
         */
        public static WellKnownAttributeDefinition findWellKnownAttributeDefinition(String attributeDefUrl) {
            for (WellKnownAttributeDefinition wellKnown : values()) {
                if (WellKnownAttributeDefinition.ArtifactFormat != wellKnown 
                        && WellKnownAttributeDefinition.PrimaryText != wellKnown) {
                    // PrimaryText and ArtifactFormat are matched by their own URI, the rest by the DC terms URL.
                    if (attributeDefUrl.equals(getDcTermsUrlFor(wellKnown.getResource()))) {
                        return wellKnown;
                    }
                } else if (attributeDefUrl.equals(wellKnown.getResource().getURI())){
                    return wellKnown;
                }
            }
            return null;
        }
        private Resource resource;

        public Resource getResource() {
            return resource;
        }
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

        private void setResource(Resource resource) {
            this.resource = resource;
        }
        
        /**
         * Takes the text after the last '/', or the whole string when there is none because
         * lastIndexOf gives -1. It compares that text case-sensitively with the constant names,
         * not with the assigned resources. So ".../User" gives User, but ".../UserAttributeType",
         * the URI that initialise() gives User, returns null.
         */
        public static WellKnownAttributeType findWellKnownAttributeType(String attributeDefUrl) {
            attributeDefUrl.startsWith(RRMType.NS);
            
            String lastBit = attributeDefUrl.substring(attributeDefUrl.lastIndexOf('/') +1); 
            for (WellKnownAttributeType wellKnown : values()) {                
                if (lastBit.equals(wellKnown.name())){        
                    return wellKnown;
                }
            }
            return null;
        }
        
        /**
         * Compares by resource equality, so XSD.xint gives Integer once initialise() has run.
         * Before that, every stored resource is null and the result is null. A null argument
         * throws NullPointerException.
         */
        public static WellKnownAttributeType findWellKnownAttributeTypeByResource(Resource resource) {
            for (WellKnownAttributeType wellKnown : values()) {                
                if (resource.equals(wellKnown.getResource())){        
                    return wellKnown;
                }
            }
            return null;
        }
        
        private Resource resource;

        public Resource getResource() {
            return resource;
        }
    }
    
    public enum WellKnownLinkType {        
        CALMImplementedBy,
        CALMValidatedBy,
        Decomposition,
        Embedding,
        External,
        Extraction,
        GlossaryContentLink,
        GlossaryLink,
        Link;

        private void setResource(Resource resource) {
            this.resource = resource;
        }
        
        /**
         * "implementedBy", "validatedBy" and "GlossaryContent" are checked first and case-sensitively,
         * because their segments differ from the constant names. All other names match case-insensitively, so
         * ".../decomposition" gives Decomposition.
         */
        public static WellKnownLinkType findWellKnownLinktType(String linkTypeUrl) {
            linkTypeUrl.startsWith(RRMType.TypesNS);
            
            // The whole URL is used when it has no '/', so a bare "Link" also gives Link.
            String lastBit = linkTypeUrl.substring(linkTypeUrl.lastIndexOf('/') +1);  
            
            if ("implementedBy".equals(lastBit)){
                return WellKnownLinkType.CALMImplementedBy;  
            } else if ("validatedBy".equals(lastBit)){
                return WellKnownLinkType.CALMValidatedBy;  
            } else if ("GlossaryContent".equals(lastBit)){
                return WellKnownLinkType.GlossaryContentLink;
            }
            // only case insensitive checks beyond this point.
            for (WellKnownLinkType wellKnown : values()) {                
                // Names are compared ignoring case, in declaration order. "calmimplementedby"
                // gives CALMImplementedBy, but "glossarycontent" returns null, because only the
                // exact "GlossaryContent" is handled above.
                if (lastBit.equalsIgnoreCase(wellKnown.name())){         
                    return wellKnown;
                }
            }
            return null;
        }
        
        private Resource resource;

        public Resource getResource() {
            return resource;
        }
    }
    
    public enum ArtifactFormats {
        Text("Text"),
        WrapperResource("WrapperResource"),
        Collection("Collection"),
        Glossary("Glossary"),
        Term("Term"),
        Document("Document");

        private String name;
        
        ArtifactFormats(String namespace){
            this.name = namespace;
        }

        public String getName() {
            return name;
        }  
        
        /**
         * Each constant's name string equals its constant name, and the comparison is
         * case-sensitive, so "Text" gives Text, "text" gives null, and a null argument returns
         * null.
         */
        public static ArtifactFormats findArtifactFormat(String stringVal) {
            for (ArtifactFormats artifactFormat : values()) {                
                if (artifactFormat.getName().equals(stringVal)){      
                    return artifactFormat;
                }
            }
            return null;
        }
    }  
    
    /**
     * Holds, as plain strings, the same TypesNS URIs that initialise() assigns to PrimaryText,
     * ArtifactFormat, ArtifactFormats and UserAttributeType, so they can be used before
     * initialise() runs.
     */
    public enum WellKnownTypes {        
        PrimaryText(TypesNS + "PrimaryText"),
        ArtifactFormat(TypesNS + "ArtifactFormat"),
        Format(TypesNS + "ArtifactFormats"),
        User(TypesNS + "UserAttributeType");
                
        private String namespace;
        
        WellKnownTypes(String namespace){
            this.namespace = namespace;
        }
        
        public String getNamespace() {
            return namespace;
        }  
        
    }   
    /**
     * Rewrites only the five Dublin Core 1.1 element properties listed here, by replacing
     * "elements/1.1" in the URI with "terms"; DC.title becomes the DC terms title URI. Any other
     * resource, including one already in DC terms, comes back with its URI unchanged.
     */
    public static String getDcTermsUrlFor(Resource dc) {
        if (DC.identifier.equals(dc) ||
            DC.title.equals(dc) ||
            DC.description.equals(dc) ||
            DC.creator.equals(dc) ||
            DC.contributor.equals(dc)) {
            return dc.getURI().replace("elements/1.1", "terms");
        }
        return dc.getURI();
    }
    
    public static final String Sequence = "seq";
}
