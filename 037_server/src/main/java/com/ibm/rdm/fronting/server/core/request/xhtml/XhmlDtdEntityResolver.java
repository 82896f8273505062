package com.ibm.rdm.fronting.server.core.request.xhtml;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * Maps known system ids to classpath resources named by the constants: the XHTML 1.0 strict DTD,
 * its three entity sets and a rich-text DTD. The caching base class calls load only on a cache
 * miss. The public id is ignored; only the system id selects the resource.
 */
public class XhmlDtdEntityResolver extends CachingEntityResolver {
	
	// Serves the XHTML DTD and entity sets from bundled resources
	
	private static final String XHTML_1_0_STRICT_DTD = "xhtml1-strict.dtd";
	private static final String XHTML_1_0_LATIN_1_ENT = "xhtml-lat1.ent";
	private static final String XHTML_1_0_SYMBOL_ENT = "xhtml-symbol.ent";
	private static final String XHTML_1_0_SPECIAL_ENT = "xhtml-special.ent";
	private static final String RRS_RDF_RICH_TEXT = "rrs-xhtml-30.dtd";
	
	
	public InputStream load(String publicId, String systemId) throws SAXException, IOException {
		InputStream dtd = null;
		// The strict DTD and the rich-text DTD need an exact system id. The entity sets match on
		// suffix alone, so any location ending in the file name, for example a relative
		// "xhtml-lat1.ent", is served.
		if (systemId.equals("http://www.w3.org/TR/xhtml1/DTD/"+XHTML_1_0_STRICT_DTD)) {
			// getResourceAsStream resolves the plain name relative to the package of the runtime
			// class. It returns null when the resource is absent, and the base class then passes
			// that null to the parser.
			dtd = getClass().getResourceAsStream(XHTML_1_0_STRICT_DTD); 
		} else if (systemId.endsWith(XHTML_1_0_LATIN_1_ENT)) {
			dtd = getClass().getResourceAsStream(XHTML_1_0_LATIN_1_ENT); 
		} else if (systemId.endsWith(XHTML_1_0_SYMBOL_ENT)) {
			dtd = getClass().getResourceAsStream(XHTML_1_0_SYMBOL_ENT); 
		} else if (systemId.endsWith(XHTML_1_0_SPECIAL_ENT)) {
			dtd = getClass().getResourceAsStream(XHTML_1_0_SPECIAL_ENT); 
		} else if (systemId.equals("http://ibm/rdf-rich-text")) {
			dtd = getClass().getResourceAsStream(RRS_RDF_RICH_TEXT); 
		} else {
			// A null return leaves the entity to the parser's default resolution; nothing is cached.
			return null;
		}
		return dtd;
	}
}
