package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

import java.util.regex.Pattern;

/**
 * Views Vocabulary Definitions 
 */
public class RRMViews {

	/**
	 * Constants that can be passed to RRM Grid Config Service as part of
	 * link display config from the web client
	 */
	public static enum ClientConstants {
		/**
		 * Enum names become the suffix alternatives in LINK_URL_CLIENT_PATTERN, so renaming a
		 * constant changes which link URLs match.
		 */
		_SUB, _OBJ, _BI
	}
	
	/**
	 * Builds on the base RRM model and adds the view data, RQL and navigation prefixes, so
	 * serialised view documents can use those short prefixes.
	 */
	public static Model initialiseRRMModel() {
		Model model = RRMModel.initialiseRRMModel();
		// setNsPrefix returns the model's own prefix mapping, so the setNsPrefixes calls below
		// copy the model's prefixes back into itself.
		PrefixMapping rrmViewPrefixMapping = model.setNsPrefix( XmlNamespaces.RRMViewData.getPrefix(), XmlNamespaces.RRMViewData.getURL() );
		PrefixMapping rqlPrefixMapping = model.setNsPrefix( XmlNamespaces.Rql.getPrefix(), XmlNamespaces.Rql.getURL() );
		PrefixMapping rrmNavigationPrefixMapping = model.setNsPrefix( XmlNamespaces.RRMNavigation.getPrefix(), XmlNamespaces.RRMNavigation.getURL() );
		model.setNsPrefixes(rrmViewPrefixMapping);
		model.setNsPrefixes(rqlPrefixMapping);
		model.setNsPrefixes(rrmNavigationPrefixMapping);
		return model;			
	}

	/**
	 * Pattern used to identify if link url as passed to the RRM Grid Config service
	 * is for the subject, object or both, by a trailing _SUB, _OBJ or _BI.
	 */
	public static final Pattern LINK_URL_CLIENT_PATTERN = Pattern.compile(
			"^(.+?)(" + ClientConstants._SUB.name() + 
			"|" + ClientConstants._OBJ.name() + 
			"|" + ClientConstants._BI.name() + ")$");

	/**
	 * Only used as a factory for the vocabulary terms below; it holds no statements that callers
	 * read.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();
	/**
	 * Must stay below m_model, because static fields run in textual order and m_model would still
	 * be null here.
	 */
	private static final Resource VIEW_DATA_NS = m_model.createResource( XmlNamespaces.RRMViewData.getURL() );

	/**
	 * Concatenating the namespace and the local name gives the same URI as the two-argument form
	 * used on the following lines.
	 */
	public static final Property clientData = m_model.createProperty( VIEW_DATA_NS.getURI()+"clientData" );
	public static final Property gridColumn = m_model.createProperty( VIEW_DATA_NS.getURI(), "gridColumn" );
	public static final Property colType = m_model.createProperty( VIEW_DATA_NS.getURI(), "colType" );
	public static final Property colURI = m_model.createProperty( VIEW_DATA_NS.getURI(), "colURI" );
	public static final Property colWidth = m_model.createProperty( VIEW_DATA_NS.getURI(), "colWidth" );
	public static final Property exportOptions = m_model.createProperty( VIEW_DATA_NS.getURI(), "exportOptions" );
	public static final Property artifacts = m_model.createProperty( VIEW_DATA_NS.getURI(), "artifacts" );;
	public static final Property dir = m_model.createProperty( VIEW_DATA_NS.getURI(), "dir" );

	// backwards compatibility..
	public static final Property exportOptions_OLD_SPEC = m_model.createProperty( XmlNamespaces.RRS30.getURL(), "exportOptions" );

}
