package jalvetec.com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

/**
 * Terms are created on the shared m_model inherited from RRMModel.
 */
public class RRMRequirements extends RRMModel{

	/**
	 * Declared before the terms that read it through getURI(); static fields initialise in textual
	 * order, so moving it down gives URIs starting with "null".
	 */
	public static final String NS = XmlNamespaces.RRS30.getURL();

	public static String getURI() {
		return NS;
	}

	public static final Resource NAMESPACE = m_model.createResource(NS);
	
	public static final Resource artifactType = m_model.createResource(getURI() + "Artifact");
	public static final Resource requirementType = m_model.createResource(getURI() + "Requirement");
	public static final Resource collectionType = m_model.createResource(getURI() + "Collection");
	public static final Resource textType = m_model.createResource(getURI() + "Text");
	public static final Resource documentType = m_model.createResource(getURI() + "Document");
	public static final Resource glossaryType = m_model.createResource(getURI() + "Glossary");
	public static final Resource termType = m_model.createResource(getURI() + "Term");

	public static final Property ofType = m_model.createProperty(getURI(), "ofType");
	public static final Property hasAttrDef = m_model.createProperty(getURI(), "hasAttrDef");
	public static final Property hasAttrVal = m_model.createProperty(getURI(), "hasAttrVal");

	/**
	 * The Java names carry a "details" prefix but the URIs do not, e.g. NS + "links".
	 */
	public static final Property detailsLinks = m_model.createProperty(getURI(), "links");
	public static final Property detailsComments = m_model.createProperty(getURI(), "comments");
	public static final Property detailsTags = m_model.createProperty(getURI(), "tags");
	public static final Property detailsFolders = m_model.createProperty(getURI(), "folders");
	
	/**
	 * Same URI as RRMProjectTemplates.type, built from XmlNamespaces.Rdf and "type".
	 */
	public static final Property rdfTypeWORKAROUND = m_model.createProperty(XmlNamespaces.Rdf.getURL(), "type");
	
	public static RDFWriter getWriter(Model model) {
		// provide a Jena writer that ensures correct attribution of ids etc.
		RDFWriter w = model.getWriter("RDF/XML-ABBREV");
		w.setProperty("relativeURIs", "same-document, absolute, relative, parent, grandparent");
		w.setProperty("allowBadURIs", "true");
		return w;
	}

	// serialize a Jena model to a String instead of being output directly (e.g.
	// to an Adapter API response stream)
	public static String serializeModelToString(Model rrmModel) {
		// Writes with default RDF/XML-ABBREV settings; the relativeURIs and allowBadURIs options
		// of getWriter do not apply.
		ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
		rrmModel.write(newModelContent, "RDF/XML-ABBREV");
		byte[] newModelBytes = newModelContent.toByteArray();
		String newModelContentString = null;
		try {
			// Jena writes RDF/XML to a stream as UTF-8, so decoding with UTF-8 keeps characters
			// intact. On the catch path null is returned.
			newModelContentString = new String(newModelBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return newModelContentString;
	}
	
	// plain "RDF/XML" writer: unlike "RDF/XML-ABBREV" it outputs each resource
	// description as a separate node instead of nesting it inline
	public static RDFWriter getTypeWriter(Model model) {
		// provide a Jena writer that ensures correct attribution of ids etc.
		RDFWriter w = model.getWriter("RDF/XML");
		w.setProperty("relativeURIs", "same-document, absolute, relative, parent, grandparent");
		w.setProperty("allowBadURIs", "true");
		return w;
	}
	
	
	public static RDFWriter getUpdateWriter(Model model) {
		// provide a Jena writer that ensures correct attribution of ids etc.
		RDFWriter w = model.getWriter("RDF/XML-ABBREV");
		// Same settings as RRMProjectTemplates.getUpdateWriter: links to the base document stay
		// full URIs.
		w.setProperty("relativeURIs", "relative, parent, grandparent");
		w.setProperty("allowBadURIs", "true");
		return w;
	}
	
}
