/*
 * Declares Jena RDF vocabulary constants for one namespace, a namespace resource and one property,
 * built at class load from the model inherited from RRMType.
 */
package com.ibm.rdm.emf.resource.common.jena;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;

/**
 * JENA property definitions
 */
public class RRCxType extends RRMType
{
	// Namespace Manager
	public static final  String NS = "http://www.ibm.com/xmlns/rdm/rrcx/rdf/";
	/**
	 * Relies on the inherited m_model; Java runs RRMType's static initialization first, so that
	 * model exists before this field is created.
	 */
	public static final Resource NAMESPACE = m_model.createResource(NS);


	// Properties
	public static final Property rrcContent = m_model.createProperty(RRCxType.getURI(), "rrcContent");

	
}
