/*
 * Base vocabulary holder. A shared static model, built with the RRS30, Jfs, DC terms, DC, XSD and
 * HTML 4.0 prefixes, is where this class and its subclasses create their Jena properties and
 * resources. It also keeps Dublin Core URI strings and a serialisation format name.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.XSD;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRMModel {
	public static final String DC_TERMS_TITLE = "http://purl.org/dc/terms/title";
	public static final String DC_TERMS_DESCRIPTION = "http://purl.org/dc/terms/description";
	public static final String DC_TERMS_IDENTIFIER = "http://purl.org/dc/terms/identifier";

	// shared model with the RRM namespace prefixes, used to create the
	// vocabulary resources and properties
	protected static Model m_model = initialiseRRMModel();

	/**
	 * Builds a new prefixed model on each call. The static m_model is filled from it once at class
	 * load, before title and description below are created.
	 */
	public static Model initialiseRRMModel() {
		
		Model rrmModel;
		rrmModel = ModelFactory.createDefaultModel();
		PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRS30.getPrefix(), XmlNamespaces.RRS30.getURL());
		PrefixMapping JFSPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Jfs.getPrefix(), XmlNamespaces.Jfs.getURL());
		PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.DcTerms.getPrefix(), DCTerms.getURI());
		PrefixMapping DCPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(), DC.getURI());
		PrefixMapping XSPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.XS.getPrefix(), XSD.getURI());
		PrefixMapping HTML4PrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Html40.getPrefix(), XmlNamespaces.Html40.getURL());

		rrmModel.setNsPrefixes(DCPrefixMapping);
		rrmModel.setNsPrefixes(DCTermsPrefixMapping);
		rrmModel.setNsPrefixes(RRMPrefixMapping);
		rrmModel.setNsPrefixes(JFSPrefixMapping);
		rrmModel.setNsPrefixes(XSPrefixMapping);
		rrmModel.setNsPrefixes(HTML4PrefixMapping);

		return rrmModel;

	}

	/**
	 * Gives the same URI as DC_TERMS_TITLE, since the DCTerms namespace is joined with the local
	 * name title.
	 */
	public static final Property title = m_model.createProperty(DCTerms.getURI(), "title");
	public static final Property description = m_model.createProperty(DCTerms.getURI(), "description");

	/**
	 * Jena's writer name for abbreviated RDF/XML, which nests resource descriptions inline where
	 * it can.
	 */
	public static final String RDF_XML_ABBREV = "RDF/XML-ABBREV";

	// placeholder URL used where a resource has no about URL
	public static final String EMPTY_URL_PLACEHOLDER = "http://emptyAboutUrlWorkaround";

}
