/*
 * Names requirement classes and link properties in both the older OSLC RM and CALM namespaces and
 * the OSLC RM 2.0 namespace, plus the OSLC core terms for describing a resource shape and the Jena
 * writer format names. Four factory methods each return a new empty model with a different set of
 * prefixes bound: the older requirement format, the 2.0 format, resource shapes and single
 * attribute definitions. All terms come from one static model that only mints them, so they can
 * serve as predicates or types in any model.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class OSLCModel 
{
	/**
	 * Declared before every term field; static fields initialise in source order and each term
	 * below calls m_model.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();

	/**
	 * The three namespace getters read XmlNamespaces on each call rather than a field, so the
	 * terms below do not depend on declaration order for their namespace.
	 */
	public static String getURI() {
		return XmlNamespaces.OSLC_RM.getURL();
	}

	public static String getCALMURI()
	{
		return XmlNamespaces.CALM.getURL();
	}
	public static String getOSLC_RM_20_URI()
	{
		return XmlNamespaces.OSLC_RM_20.getURL();
	}

	/**
	 * Each term is the namespace string with the local name appended directly and no separator
	 * added, so each namespace URL must already end in its own separator.
	 */
	public static final Resource requirementClass = m_model
			.createResource(getURI() + "Requirement");
	
	public static final Resource requirementCollectionClass = m_model
			.createResource(getURI() + "RequirementCollection");
	
	/**
	 * The collection properties live in the CALM namespace, while the collection classes use the
	 * OSLC RM namespace.
	 */
	public static final Property implementedByCollection = m_model.createProperty(getCALMURI(),
	"implementedByCollection");
	
	public static final Property validatedByCollection = m_model.createProperty(getCALMURI(),
	"validatedByCollection");
	
	public static final Resource linkCollectionClass = m_model
	.createResource(getURI() + "LinkCollection");
	
	/**
	 * These share local names with implementedBy20 and validatedBy20 but use a different
	 * namespace, so they are distinct properties: a lookup on one version never matches data
	 * written with the other.
	 */
	public static final Property implementedBy = m_model.createProperty(getCALMURI(),
	"implementedBy");
	
	public static final Property validatedBy = m_model.createProperty(getCALMURI(),
	"validatedBy");
	
	/**
	 * The 2.0 class reuses the local name Requirement under the OSLC RM 2.0 namespace, giving a
	 * URI separate from requirementClass.
	 */
	public static final Resource requirementClass20 = m_model
	.createResource(getOSLC_RM_20_URI() + "Requirement");

	public static final Resource requirementCollectionClass20 = m_model
	.createResource(getOSLC_RM_20_URI() + "RequirementCollection");
	
	public static final Property implementedBy20 = m_model.createProperty(getOSLC_RM_20_URI(),
	"implementedBy");
	
	public static final Property validatedBy20 = m_model.createProperty(getOSLC_RM_20_URI(),
	"validatedBy");
	
	public static final Property affectedBy = m_model.createProperty(getOSLC_RM_20_URI(),
	"affectedBy");
	
	public static final Property trackedBy = m_model.createProperty(getOSLC_RM_20_URI(),
	"trackedBy");
	
	public static final Property uses = m_model.createProperty(getOSLC_RM_20_URI(),
	"uses");
		
	public static final Property rdfsLabel = m_model.createProperty(XmlNamespaces.Rdfs.getURL(),
	"label");
	
	public static final Property rdfsComment = m_model.createProperty(XmlNamespaces.Rdfs.getURL(),
	"comment");
	
	/**
	 * The rdf:Property class, the type given to an attribute definition written as a property.
	 */
	public static final Resource propertyRdf = m_model.createResource(XmlNamespaces.Rdf.getURL() + "Property");
	
	/**
	 * Built with getURI(), so this term sits in the older OSLC RM namespace, not the 2.0 one.
	 */
	public static final Property rmLinks = m_model.createProperty(getURI(), "links");
	
	/**
	 * Both sit in the RDF namespace, but their local names differ from li and type, so they are
	 * separate properties from rdf:li and rdf:type and only match these exact URIs.
	 */
	public static final Property rdfLiWORKAROUND = m_model.createProperty(XmlNamespaces.Rdf.getURL(),
	"liWORKAROUND");
	
	public static final Property rdfTypeWORKAROUND = m_model.createProperty(XmlNamespaces.Rdf.getURL(),
	"typeWORKAROUND");
	
	/**
	 * Occurrence values are plain strings holding full URIs, not Resources, and are written out
	 * literally rather than built from XmlNamespaces.OSLC_Core, so a change to that namespace does
	 * not reach them; wrap one with createResource to use it as an RDF object.
	 */
	public static final String OCCURS_EXACTLY_ONE = "http://open-services.net/ns/core#Exactly-one";
	public static final String OCCURS_ZERO_OR_ONE = "http://open-services.net/ns/core#Zero-or-one";
	public static final String OCCURS_ZERO_OR_MANY = "http://open-services.net/ns/core#Zero-or-many";
	public static final String OCCURS_ONE_OR_MANY = "http://open-services.net/ns/core#One-or-many";
	
	public static final String RESOURCE = "http://open-services.net/ns/core#Resource";
	
	// Elements used for returning the resource shape
	public static final Resource resourceShape = m_model
	.createResource(XmlNamespaces.OSLC_Core.getURL() + "ResourceShape");
	
	/**
	 * The Property class in the OSLC core namespace, a different URI from propertyRdf in the RDF
	 * namespace.
	 */
	public static final Resource propertyResource = m_model
	.createResource(XmlNamespaces.OSLC_Core.getURL() + "Property");
	
	public static final Resource resourceValueType = m_model
	.createResource(XmlNamespaces.OSLC_Core.getURL() + "Resource");
	
	public static final Resource resourceAllowedValues = m_model
	.createResource(XmlNamespaces.OSLC_Core.getURL() + "AllowedValues");
	
	//Types of Properties
	public static final Property oslcshape = m_model.createProperty(XmlNamespaces.OSLC_Core.getURL(),
	"shape");
	
	public static final Property instanceShape = m_model.createProperty(XmlNamespaces.OSLC_Core.getURL(),
	"instanceShape");
	
	public static final Property describes = m_model.createProperty(XmlNamespaces.OSLC_Core.getURL(),
	"describes");
	
	public static final Property property = m_model.createProperty(XmlNamespaces.OSLC_Core.getURL(),
	"property");

	public static final Property name = m_model.createProperty(XmlNamespaces.OSLC_Core.getURL(),
	"name");
	
	public static final Property occurs = m_model.createProperty(XmlNamespaces.OSLC_Core.getURL(),
	"occurs");
	
	public static final Property propertyDefinition = m_model.createProperty(XmlNamespaces.OSLC_Core.getURL(),
	"propertyDefinition");
	
	public static final Property valueType = m_model.createProperty(XmlNamespaces.OSLC_Core.getURL(),
	"valueType");
	
	public static final Property defaultValue = m_model.createProperty(XmlNamespaces.OSLC_Core.getURL(),
	"defaultValue");
	
	/**
	 * allowedValue and allowedValues differ by one letter but are separate URIs.
	 */
	public static final Property allowedValue = m_model.createProperty(XmlNamespaces.OSLC_Core.getURL(),
	"allowedValue");
	
	public static final Property allowedValues = m_model.createProperty(XmlNamespaces.OSLC_Core.getURL(),
	"allowedValues");
	
	public static final Property range = m_model.createProperty(XmlNamespaces.OSLC_Core.getURL(),
	"range");
	
	public static final Property readOnly = m_model.createProperty(XmlNamespaces.OSLC_Core.getURL(),
	"readOnly");
	
	public static final Property representation = m_model.createProperty(XmlNamespaces.OSLC_Core.getURL(),
	"representation");
	
	public static final Property valueShape = m_model.createProperty(XmlNamespaces.OSLC_Core.getURL(),
	"valueShape");
	
	/**
	 * Writer language names for Jena's Model.write: RDF/XML gives the flat form, RDF/XML-ABBREV
	 * the nested, abbreviated one.
	 */
	public static final String RDF_XML = "RDF/XML";
	public static final String RDF_XML_ABBREV = "RDF/XML-ABBREV";
	/**
	 * These strings equal the local names of the CALM collection properties above, so renaming
	 * either side breaks any match between them.
	 */
	public static final String VALIDATED_BY_COLLECTION = "validatedByCollection";
	public static final String IMPLEMENTED_BY_COLLECTION = "implementedByCollection";

	/*
	 * This allows for creation of the model used for RRM
	 */
	public static Model initialiseRRMModel()
	{
		// Each call builds a new model, so callers can add statements without affecting one
		// another; only prefix bindings are set and the model starts with no statements.
		Model rrmModel = ModelFactory.createDefaultModel(); 
		PrefixMapping RDFPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Rdf.getPrefix(),XmlNamespaces.Rdf.getURL());
		PrefixMapping RDFSPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Rdfs.getPrefix(),XmlNamespaces.Rdfs.getURL());
		// The prefix name comes from Dc but the bound URL is DcTerms, so DCTerms terms are written
		// under the Dc prefix; the same pairing recurs in the 2.0 and resource-shape models.
		PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(),XmlNamespaces.DcTerms.getURL());
		PrefixMapping CALMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.CALM.getPrefix(),XmlNamespaces.CALM.getURL());
		PrefixMapping RMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.OSLC_RM.getPrefix(),XmlNamespaces.OSLC_RM.getURL());
		rrmModel.setNsPrefixes(RDFPrefixMapping);
		rrmModel.setNsPrefixes(RDFSPrefixMapping);
		rrmModel.setNsPrefixes(DCTermsPrefixMapping);
		rrmModel.setNsPrefixes(CALMPrefixMapping);
		rrmModel.setNsPrefixes(RMPrefixMapping);
		return rrmModel;
	}
	
	public static Model initializeRRMModel20()
	{
			// Binds the 2.0 RM namespace and OSLC core instead of the older RM namespace, adds
			// RRS30, and leaves RDFS unbound, so the writer invents a prefix for any rdfs terms
			// written here.
			Model rrmModel = ModelFactory.createDefaultModel(); 
			PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRS30.getPrefix(),XmlNamespaces.RRS30.getURL());
			PrefixMapping RDFPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Rdf.getPrefix(),XmlNamespaces.Rdf.getURL());
			PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(),XmlNamespaces.DcTerms.getURL());
			PrefixMapping CALMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.CALM.getPrefix(),XmlNamespaces.CALM.getURL());
			PrefixMapping RMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.OSLC_RM_20.getPrefix(),XmlNamespaces.OSLC_RM_20.getURL());
			PrefixMapping OSLCPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.OSLC_Core.getPrefix(), XmlNamespaces.OSLC_Core.getURL());

			rrmModel.setNsPrefixes(RRMPrefixMapping);
			rrmModel.setNsPrefixes(RDFPrefixMapping);
			rrmModel.setNsPrefixes(DCTermsPrefixMapping);
			rrmModel.setNsPrefixes(CALMPrefixMapping);
			rrmModel.setNsPrefixes(RMPrefixMapping);
			rrmModel.setNsPrefixes(OSLCPrefixMapping);

		
		return rrmModel;
	}
	
	/*
	 * Initializes the model to be used when generating the Resource Shape
	 */
	public static Model initializeResourceShapeModel()
	{
			// The same bindings as initializeRRMModel20, except that RRS30 is not bound.
			Model rrmModel = ModelFactory.createDefaultModel(); 
			PrefixMapping RDFPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Rdf.getPrefix(),XmlNamespaces.Rdf.getURL());
			PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(),XmlNamespaces.DcTerms.getURL());
			PrefixMapping CALMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.CALM.getPrefix(),XmlNamespaces.CALM.getURL());
			PrefixMapping RMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.OSLC_RM_20.getPrefix(),XmlNamespaces.OSLC_RM_20.getURL());
			PrefixMapping OSLCPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.OSLC_Core.getPrefix(), XmlNamespaces.OSLC_Core.getURL());

			rrmModel.setNsPrefixes(RDFPrefixMapping);
			rrmModel.setNsPrefixes(DCTermsPrefixMapping);
			rrmModel.setNsPrefixes(CALMPrefixMapping);
			rrmModel.setNsPrefixes(RMPrefixMapping);
			rrmModel.setNsPrefixes(OSLCPrefixMapping);

		
		return rrmModel;
	}

	/**
	 * A fresh model for describing one attribute as an rdf:Property, with only the RDF and RDFS
	 * prefixes bound.
	 */
	public static Model initializeResourceAttributeModel()
	{
			// Binds only these two prefixes; any other namespace used in statements added later,
			// such as OSLC core, is written with a prefix the writer invents.
			Model rrmModel = ModelFactory.createDefaultModel(); 
			PrefixMapping RDFPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Rdf.getPrefix(),XmlNamespaces.Rdf.getURL());
			PrefixMapping RDFSPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Rdfs.getPrefix(),XmlNamespaces.Rdfs.getURL());

			rrmModel.setNsPrefixes(RDFPrefixMapping);
			rrmModel.setNsPrefixes(RDFSPrefixMapping);

		return rrmModel;
	}
}
