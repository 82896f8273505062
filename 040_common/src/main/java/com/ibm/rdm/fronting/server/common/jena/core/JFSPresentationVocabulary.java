/*
 * Supplies the JfsPresentation vocabulary as static constants and builds models set up for compact
 * renderings. Each call to initialiseCompactRenderingModel returns a new in-memory model, so
 * callers never share prefix state; the constants come from a separate private model used only to
 * mint them.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class JFSPresentationVocabulary {
	// Initialize the model with prefix mappings - is this the best place?
	public static Model initialiseCompactRenderingModel(){
		Model compactRenderModel = ModelFactory.createDefaultModel();
		// The prefix registered under the Dc name is bound to the DcTerms URL, so serialised
		// output writes dcterms terms with that prefix.
		PrefixMapping dcTermsPrefixMapping = compactRenderModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(), XmlNamespaces.DcTerms.getURL());
		PrefixMapping jfsPresentationPrefixMapping = compactRenderModel.setNsPrefix(XmlNamespaces.JfsPresentation.getPrefix(), XmlNamespaces.JfsPresentation.getURL());
		
		compactRenderModel.setNsPrefixes(dcTermsPrefixMapping);
		compactRenderModel.setNsPrefixes(jfsPresentationPrefixMapping);
		
		return compactRenderModel;
	}
	
	private static Model m_model = ModelFactory.createDefaultModel();
		
	public static final String NS = XmlNamespaces.JfsPresentation.getURL();
	public static String getURI() { return NS; }
		
	public static final Resource NAMESPACE = m_model.createResource( NS );
	/**
	 * Plain concatenation gives NS followed by CompactRendering, the same namespace smallPreview
	 * uses.
	 */
	public static final Resource compactRenderingClass = m_model.createResource( getURI() + "CompactRendering" );
	public static final Property smallPreview = m_model.createProperty( getURI(), "smallPreview" );
}
