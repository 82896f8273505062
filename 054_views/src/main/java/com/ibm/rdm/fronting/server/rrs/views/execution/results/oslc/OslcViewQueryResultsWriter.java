package com.ibm.rdm.fronting.server.rrs.views.execution.results.oslc;

import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Literal;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.common.views.ViewState;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResults;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResultsWriterExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQuerySolution;
import com.ibm.rdm.fronting.server.util.UriUtil;
import com.ibm.rdm.oslc.query.rql.OslcToRrsProperties;
import com.ibm.rdm.rql.expr.Params;
import com.ibm.team.jfs.app.xml.util.XmlUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A query results writer for OSLC XML output.
 * 
 */
public class OslcViewQueryResultsWriter extends ViewQueryResultsWriterExecutor.ViewQueryResultsWriter {

	/**
	 * Namespace URI to the prefix used in element names; filled by buildPrefixMap before any row
	 * is rendered, so render can look up every field's prefix.
	 */
	private Map<String, String> nsToPrefix = new HashMap<String, String>();
	/**
	 * Namespaces declared on rdf:RDF; a TreeSet so the xmlns lines come out sorted and each only
	 * once.
	 */
	private Set<String> headerNs = new TreeSet<String>();
	private Set<String> selectedParams;
	private final String requestUri;
	/**
	 * Counter for generated prefixes f1, f2, ...; it only grows, so two namespaces never share a
	 * generated prefix.
	 */
	private int prefixNum = 1;

	private static final String RDF_TYPE_FIELD = "R1.<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>";

	private static final String REQUIREMENT_TYPE = XmlNamespaces.OSLC_RM_20.getURL() + "Requirement";

    private static final String REQUIREMENT_COLLECTION_TYPE = XmlNamespaces.OSLC_RM_20.getURL() + "RequirementCollection";

	/**
	 * Selected params are copied into a set for lookups; "*" selects every field.
	 */
	public OslcViewQueryResultsWriter(List<String> selectedParams, String requestUri) {
		this.selectedParams = new HashSet<String>(selectedParams);
		this.requestUri = requestUri;
	}

	@Override
	public void renderHeader(ViewQueryResults results)
			throws IOException {

		final String title = "Query Results";
		// The title gets ": n" only when the count is known and positive, so a null or zero count
		// gives a bare "Query Results".
		final Long count = getCount();

		final String total;
		if (count != null) {
			if (count > 0) {
				total = ": " + count;
			} else {
				total = "";
			}
		} else {
			total = "";
		}

		write("<rdf:RDF ");

		// All rows are scanned here before the first row is written, because every namespace must
		// be declared on the opening rdf:RDF tag.
		buildPrefixMap(results);
		int i = 0;
		for (String ns : headerNs) {
			if (i++ > 0) {
				write("    ");
			}
			write("xmlns:" + nsToPrefix.get(ns) + "=\"" + ns + "\"\n");
		}

		write(">\n");

        final String about = XmlUtil.xmlSafe(requestUri);
        write("    <oslc:ResponseInfo rdf:about=\"" + about + "\">\n");
        write("        <dcterms:title>" + title + total + "</dcterms:title>\n");
		// If paging enabled, then provide a nextPage link
		if (getPagingEnabled()) {	
			// create a GridViewState from query parameters
			Map<String, String[]> parameterMap = RequestUtils.getQueryParameterMapFromUrl(requestUri);
			Params params = new Params(parameterMap);
			ViewState state = new GridViewState(params);

			// Drops the query string; the next page link rebuilds it from the view state with the
			// page number replaced.
			String baseUri = requestUri.split("\\?")[0]; 
			
			Long lastPage = null;
			// Last page is the ceiling of count over size, e.g. 25 rows at size 10 gives 2
			// remainder 5, so 3 pages. With an unknown count or a size of zero it stays null and a
			// next page link is always written.
			if (getCount() != null && getSize() > 0) {
				lastPage = getCount() / getSize();
				if (getCount() % getSize() != 0) {
					lastPage++;
				}
			}

			Long nextPageNumber = null;
			if (lastPage == null || (getPage() + 1 <= lastPage)) {
				nextPageNumber = getPage() + 1;
			}		
			if (nextPageNumber != null) {
				state.setPage(nextPageNumber);
				String nextPageUri = baseUri + "?" + state.getParams();
			    write("        <oslc:nextPage rdf:resource=\"" + XmlUtil.xmlSafe(nextPageUri) + "\" />\n");
			}
		}

		write("    </oslc:ResponseInfo>\n");

		// Opens the description that holds one rdfs:member per row; renderFooter closes it.
		write("    <rdf:Description rdf:about=\"http://example.com/query\">\n");
	}

	/**
	 * Declares the fixed RDF, RDFS, DC terms, OSLC and OSLC RM namespaces, then gives every
	 * namespace found in a selected field a prefix, known or generated.
	 */
	private void buildPrefixMap(ViewQueryResults results) {
		headerNs.add(ViewNs.RDF_NAMESPACE);
		headerNs.add(ViewNs.RDFS_NAMESPACE);
		headerNs.add(ViewNs.DC_TERMS_NAMESPACE);
		headerNs.add(ViewNs.OSLC_NAMESPACE);
        headerNs.add(ViewNs.OSLC_RM_20_NAMESPACE);

		// Add each prefix as a namespace mapping to reduce each field from
		// , a field like "foo:Relationship.<foo://bar.com#Something>_2"
		// to "f4:Something"
		for (String pref : ViewNs.getPrefixes()) {
			nsToPrefix.put(ViewNs.getNamespace(pref), pref);
		}

		// Iterate results and create nsToPrefix map.  We do not write now as we
		// need to write all these values in the header.

		Iterator<ViewQuerySolution> it = results.iterator();
		while (it.hasNext()) {
			ViewQuerySolution solution = it.next();
			Iterator<String> iter = solution.varNames();
			while (iter.hasNext()) {
				String field = iter.next();
				int dotIdx = field.indexOf(".<");
				// Ignore paging vars and other fields without namespaces
				if (dotIdx >= 0) {
					// Strips the leading ".<" and the closing ">" with any column suffix, so both
					// "R1.<ns#x>" and "R1.<ns#x>_2" give "ns#x".
					String fieldUrl = getFieldUrl(field, dotIdx);
					if (!isSelected(fieldUrl)) {
						continue;
					}
					// A chained field such as "R.<a>.<b>" has one part per property, and each
					// property's namespace needs a prefix.
					String[] parts = field.split("\\.<");

					if (parts.length > 1) {
						for (int i = 1; i < parts.length; i++) {
							String part = stripPartEnd(parts[i]);
							String partDirname = UriUtil.dirname(part);
							String partPrefix = nsToPrefix.get(partDirname);
							// If a field is multi-valued, then there might be
							// multiple columns in the bindings response
							// e.g.
							// a1.<overview>_0 and a1.<overview>_1
							headerNs.add(partDirname);
							// A namespace already mapped keeps its prefix, so repeated columns do
							// not use up new numbers.
							if (partPrefix == null) {
								nsToPrefix.put(partDirname, createPrefix());
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void renderPageLink(String kind, String url) throws IOException {
	}
	
	@Override
	public void renderPagingLinks() throws IOException {
	}

	/**
	 * Builds the whole member in a buffer and writes it once, so a row is written completely or
	 * not at all.
	 */
	@Override
	public void render(ViewQuerySolution solution, long row) throws IOException {

		StringBuilder content = new StringBuilder();

		content.append("        <rdfs:member>\n");

		String typeUrl = REQUIREMENT_TYPE;
		// The element type comes from the artifact format; a format ending in "#Collection" gives
		// RequirementCollection, any other or null gives Requirement. The binding must be present
		// or getUri throws.
		Binding artifactFormatBinding = (Binding) solution.get("R1.<http://www.ibm.com/xmlns/rdm/types/ArtifactFormat>");
		String artifactFormat = artifactFormatBinding.getUri();
		typeUrl = mapArtifactFormatToOslcRdfType(artifactFormat);

		// Relies on buildPrefixMap having mapped the OSLC RM namespace, otherwise the element name
		// would begin with "null:".
		String typePrefix = nsToPrefix.get(UriUtil.dirname(typeUrl));
		String typeElement = typePrefix + ":" + UriUtil.basename(typeUrl);
		content.append("            <" + typeElement);

		Binding about = (Binding) solution.get("R1");
		if (about != null) {
			String aboutUrl = about.getUri();
			content.append(" rdf:about=\"" + (aboutUrl != null ? XmlUtil.xmlSafe(aboutUrl) : aboutUrl) + "\"");
		}

		content.append(">\n");

		Iterator<String> iter = solution.varNames();
		while (iter.hasNext()) {
			String field = iter.next();
			if (field.equals(RDF_TYPE_FIELD)) {
				// Rely on the artifact format binding instead
				continue;
			}
			int dotIdx = field.indexOf(".<");
			// Ignore paging vars and other fields without namespaces
			if (dotIdx >= 0) {
				// MED: fieldUrl is like "R.<some-url>_2"  (like "_2" if duplicate fields)
				// SO:  fieldUrl is like "R.<some-url>.<out>_2"  (like "_2" if duplicate fields)
				String fieldUrl = getFieldUrl(field, dotIdx);
				if (!isSelected(fieldUrl)) {
					continue;
				}

				String[] parts = field.split("\\.<");

				StringBuilder indent = new StringBuilder("                ");
				StringBuilder toClose = new StringBuilder();
				// MED: parts[0] is like "R", parts[1] is like  "some-url>_2"
				// SO:  parts[0] is like "R", parts[1] is like  "some-url>.<out>_2"
				//                            parts[2] is like  "out>__2"
				for (int i = 1; i < parts.length; i++) {
					String part = stripPartEnd(parts[i]);
					// Cast intermediate values to appropriate individual OSLC URLs for reading by
					// automation plans without knowledge of especially processed optimized property links.
					part = OslcToRrsProperties.getOslcPropertyUrl(part);
					String partDirname = UriUtil.dirname(part);
					String partBasename = UriUtil.basename(part);
					String fieldPrefix = nsToPrefix.get(partDirname);

					String property = fieldPrefix + ":" + partBasename;

					// Every nested element level reads the same binding, the one for the whole
					// field; only the last part writes it.
					Binding value = (Binding) solution.get(field);
					Binding.BINDING_TYPE type = value.getBindingType();
					boolean isLastPart = (i == parts.length - 1);
					if (!isLastPart) {
						content.append(indent).append("<").append(property).append(" rdf:parseType=\"Resource\">");
						// Close after the last part is closed.
						StringBuilder close = new StringBuilder(indent).append("</").append(property).append(">\n");
						// Closing tags are prepended, so they come out innermost first and match
						// the nesting they close.
						toClose.insert(0, close);
					} else {
						// Leaf node value
						if (type.equals(Binding.BINDING_TYPE.LITERAL)) {
							content.append(indent).append("<").append(property);
							Literal literal = value.getLiteral();
							// Copy datatype if specified (!)
							String datatypeURI = literal.getDatatype();
							// xsd:string is the default for a literal, so it is left out; any
							// other datatype is kept.
							if ((datatypeURI != null) && !datatypeURI.equals(XSD.xstring.getURI())) {
								content.append(" rdf:datatype=\"").append(XmlUtil.xmlSafe(datatypeURI)).append("\"");
							}
							content.append(">");
							content.append( XmlUtil.xmlSafe(literal.getContent()) ); 
							content.append("</").append(property).append(">");
						} else if (type.equals(Binding.BINDING_TYPE.URI)) {
							String uri = value.getUri();
							content.append(indent).append("<").append(property).append(" rdf:resource=\"").append(uri != null ? XmlUtil.xmlSafe(uri) : uri).append("\"/>");
						} else {
							content.append(indent).append("<").append(property);
							String literal = value.toString();
							content.append(">");
							content.append( XmlUtil.xmlSafe(literal) ); 
							content.append("</").append(property).append(">");
						}
					}
					content.append("\n");
					indent.append("    ");
				}
				// close them in the appropriate order
				content.append(toClose);
			}
			// All non XML namespaced fields are ignored like row, paging url and Count.
		}
		content.append("            </" + typeElement + ">\n");
		content.append("        </rdfs:member>\n");
		write(content.toString());
	}

	@Override
	public void renderFooter() throws IOException {
		write("     </rdf:Description>\n");
		write("</rdf:RDF>\n");
	}

	/**
	 * The URL of a field after its ".<" at dotIdx, without the closing ">" and any "_n" column
	 * suffix that follows it.
	 */
	private static String getFieldUrl(String field, int dotIdx) {
		int countIdx = field.lastIndexOf(">_");
		if (countIdx >= 0) {
			return field.substring(dotIdx + 2, countIdx);
		}
		return field.substring(dotIdx + 2, field.length() - 1);
	}

	/**
	 * One part of a field split at ".<", without its closing ">" and any "_n" column suffix.
	 */
	private static String stripPartEnd(String part) {
		int countIndex = part.lastIndexOf(">_");
		if (countIndex >= 0) {
			return part.substring(0, countIndex);
		} else if (part.endsWith(">")) {
			return part.substring(0, part.length() - 1);
		}
		return part;
	}

	/**
	 * Gives the next generated prefix, e.g. f1 and then f2.
	 */
	private String createPrefix() {
		return "f" + prefixNum++;
	}

	/**
	 * Matches "*", the bare URL, or the URL in angle brackets, since a selection may be written
	 * either way.
	 */
	private boolean isSelected(String param) {
		if (!selectedParams.contains("*") 
				&& !selectedParams.contains(param) 
				&& !selectedParams.contains("<" + param + ">")) {
					return false;
				}
		return true;
	}

	private String mapArtifactFormatToOslcRdfType(String artifactFormat) {
		String rdfTypeUrl = REQUIREMENT_TYPE;
		if (artifactFormat != null && artifactFormat.endsWith("#Collection")) 
		{
			rdfTypeUrl = REQUIREMENT_COLLECTION_TYPE;
		}
		return rdfTypeUrl;
		
	}

}
