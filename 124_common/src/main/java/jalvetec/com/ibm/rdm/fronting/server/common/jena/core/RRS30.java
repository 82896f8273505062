/*
 * Creates Jena models carrying RRS30 and DC terms namespace prefixes and serializes models as
 * abbreviated RDF/XML, alongside a set of link-related vocabulary terms. The terms live in a
 * private model of their own, separate from the one RRMType uses. Even so, hasAttrVal and
 * hasAttrDef get the same URIs as RRMType's, since both are built from the RRS30 URL and the same
 * local names.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import jalvetec.com.ibm.rdm.fronting.server.common.CharSet;
import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRS30 {
	
    public static final String RDF_XML_ABBREV = "RDF/XML-ABBREV";
    public static final String EMPTY_BASE_URL = "";
    
    /**
     * Each call returns a new default model. The Dc prefix is bound to the DcTerms URL, so DC
     * terms properties serialize under that prefix.
     */
    public static Model createModel(){
        Model rrmModel = ModelFactory.createDefaultModel();
        
        PrefixMapping rrs30PrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRS30.getPrefix(), XmlNamespaces.RRS30.getURL());
        PrefixMapping dcTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(), XmlNamespaces.DcTerms.getURL());      
        
        rrmModel.setNsPrefixes(rrs30PrefixMapping);
        rrmModel.setNsPrefixes(dcTermsPrefixMapping);
        
        return rrmModel;
    }
    
    /**
     * Unlike getAbbreviatedXml, this returns the writer itself and leaves the output target and
     * base URI to the caller.
     */
    public static RDFWriter getWriter(Model model){
        return model.getWriter(RRS30.RDF_XML_ABBREV);
    }

    /**
     * Writes into an in-memory buffer, with baseUrl as the base against which URIs are made
     * relative. It then decodes the bytes with the charset named by CharSet.Utf8; the declared
     * exception arises only if that name is not a supported encoding.
     */
    public static String getAbbreviatedXml(Model model, String baseUrl) throws UnsupportedEncodingException{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, RRS30.RDF_XML_ABBREV, baseUrl);
        return new String(out.toByteArray(), CharSet.Utf8.toString());
    }    
    
	/** <p>The RDF model that holds the vocabulary terms</p> */
    private static Model model = ModelFactory.createDefaultModel();

	/** <p>The namespace of the vocabulary as a string</p> */
	public static final String NS = XmlNamespaces.RRS30.getURL();

	/** <p>The namespace of the vocabulary as a string</p>  */
	public static String getURI() {
		return NS;
	}

	/** <p>The namespace of the vocabulary as a resource</p>  */
	public static final Resource NAMESPACE = model.createResource(NS);

	// Vocabulary properties

	
	public static final Resource linkClass = model.createResource(getURI() + "Link");
	public static final Resource linkEndConstraintClass = model.createResource(getURI() + "LinkEndConstraint");
	public static final Property hasAttrVal = model.createProperty(getURI(), "hasAttrVal");
	public static final Property hasAttrDef = model.createProperty(getURI(), "hasAttrDef");

	public static final Property allowedSubjectFormat = model.createProperty(getURI(), "allowedSubjectFormat");
	public static final Property allowedObjectFormat= model.createProperty(getURI(), "allowedObjectFormat");
	
	public static final Property typeConstraint= model.createProperty(getURI(), "typeConstraint");
	public static final Property linkEnd= model.createProperty(getURI(), "linkEnd");
	public static final Property linkEndAttrDef = model.createProperty(getURI(), "linkEndAttrDef");
	public static final Property linkEndAttrVal = model.createProperty(getURI(), "linkEndAttrVal");
	
	public static final Property subjectToObjectLabel= model.createProperty(getURI(), "subjectToObjectLabel");
	public static final Property objectToSubjectLabel= model.createProperty(getURI(), "objectToSubjectLabel");
}
