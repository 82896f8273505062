/*
 * Reads filters from a descriptor laid out differently from the one the parent expects. Every
 * naming hook returns null, and getFilters is the only getter replaced; it uses fixed namespaces
 * instead of the hooks. Here filters are calm Filter elements whose usage and filterBase children
 * carry their values in rdf:resource attributes rather than in text.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.xml.oslc;

import java.io.InputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public class ServiceDescriptorDocumentV20 extends ServiceDescriptorDocument {

	public ServiceDescriptorDocumentV20(InputStream xml) {
		super(xml);
	}

	@Override
	protected String getOSLCAttrAttended() {
		return null;
	}

	@Override
	protected String getOSLCAttrDefault() {
		return null;
	}

	@Override
	protected String getOSLCAttrHeightHint() {
		return null;
	}

	@Override
	protected String getOSLCAttrVersion() {
		return null;
	}

	@Override
	protected String getOSLCAttrWidthHint() {
		return null;
	}

	@Override
	protected String getOSLCChangeRequests() {
		return null;
	}

	@Override
	protected String getOSLCCreationDialog() {
		return null;
	}

	@Override
	protected String getOSLCFactory() {
		return null;
	}

	@Override
	protected String getOSLCIcon() {
		return null;
	}

	@Override
	protected String getOSLCNamespaceURI() {
		return null;
	}

	@Override
	protected String getOSLCSelectionDialog() {
		return null;
	}

	@Override
	protected String getOSLCSimpleQuery() {
		return null;
	}

	@Override
	protected String getOSLCUrl() {
		return null;
	}
	
	@Override
	public List<Filter> getFilters()
	{
		List<Filter> filters = new LinkedList<Filter>();
		
		List<Element> elements = getXMLParser().getElementsByName("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "Filter");
		for(Element element : elements)
		{
			// The id comes from the rdf:resource attribute of the core usage child. replace strips
			// every occurrence of the calm namespace URI, so a resource made of that URI followed
			// by "defects" yields "defects", and a value without the URI is kept whole.
			String id = getXMLParser().getAttribute(getXMLParser().getSubElementByName(element, "http://open-services.net/ns/core#", "usage"), "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
			// the usage resource is a CALM URI; keep only the local part as the id
			id = id.replace("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "");
			String title = getDefaultSubElementString(element, "http://purl.org/dc/terms/", "title");
			// Unlike in the parent, the filter URI is an attribute of the filterBase child, not
			// element text; URI.create still rejects an invalid value with
			// IllegalArgumentException.
			String url = getXMLParser().getAttribute(getXMLParser().getSubElementByName(element, "http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "filterBase"), "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
			filters.add(new Filter(id, title, URI.create(url)));
		}
		
		
		return filters;
	}
}
