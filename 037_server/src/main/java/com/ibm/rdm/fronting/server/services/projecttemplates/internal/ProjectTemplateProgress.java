package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;

/**
 * Declares the RDF vocabulary terms used to report project template task progress. They are
 * created in the shared model inherited from RRMModel, under the RRS30 namespace.
 */
public class ProjectTemplateProgress extends RRMModel{


	public static final String PREFIX =  "rmProjectTemplates" ;   //$NON-NLS-1$	

	public static final String NS = XmlNamespaces.RRS30.getURL();
	
	/**
	 * A resource standing for the namespace itself.
	 */
	public static final Resource NAMESPACE = m_model.createResource( NS );

	/**
	 * @return Returns the namespace URI.
	 */
	public static String getURI() {
		return NS;
	}
	
	//Properties
	public static final Property taskPhase = m_model.createProperty( NS, "taskPhase");
	/**
	 * The Java names do not match the local names: error maps to "taskError" and warning maps to
	 * "taskWarning".
	 */
	public static final Property error = m_model.createProperty( NS, "taskError");
	public static final Property warning = m_model.createProperty( NS, "taskWarning");
	public static final Property taskCompletionStatus = m_model.createProperty( NS, "taskCompletionStatus");
}
