/*
 * Writes view query results as OSLC RDF/XML through the inherited write method. renderHeader
 * declares namespaces, writes a ResponseInfo block with an optional oslc:nextPage link, and opens
 * an rdf:Description. render then adds one rdfs:member per solution row, and renderFooter closes
 * the Description and the rdf:RDF root. renderHeader must run first, because buildPrefixMap fills
 * nsToPrefix and headerNs, and render looks up its element prefixes there. Field names such as
 * "R1.<a>.<b>_2" are split at ".<" into a property path. Only fields matched by the selected
 * properties are written, and a project type system, when a context is given, swaps attributes and
 * enum values for their sameAs URIs.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results.oslc;

import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Literal;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResultsWriterExecutor;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLCUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.UriUtil;
import com.ibm.rdm.oslc.query.rql.OslcToRrsProperties;
import com.ibm.rdm.rql.expr.Params;
import com.ibm.rdm.rql.expr.value.Param;
import com.ibm.team.jfs.app.xml.util.XmlUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class OslcViewQueryResultsWriter extends ViewQueryResultsWriterExecutor.ViewQueryResultsWriter
{
	/**
	 * Name of the rdf:type variable, which render skips because the member element's type comes
	 * from ArtifactFormat instead.
	 */
	private static final String RDF_TYPE_FIELD = "R1.<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>";
	private static final String REQUIREMENT_TYPE = XmlNamespaces.OSLC_RM_20.getURL() + "Requirement";
	private static final String REQUIREMENT_COLLECTION_TYPE = XmlNamespaces.OSLC_RM_20.getURL() + "RequirementCollection";
	/**
	 * Namespace URI to prefix, seeded from ViewNs and extended with generated "fN" prefixes in
	 * buildPrefixMap; render expects every namespace it emits to be registered here during
	 * renderHeader.
	 */
	private Map<String, String> nsToPrefix = new HashMap<String, String>();
	/**
	 * Requested property names; isSelected matches a name bare or wrapped in angle brackets, and
	 * "*" selects everything.
	 */
	private Set<String> selectedParams;
	/**
	 * Sorted set, so each namespace is declared once and in a stable order in the rdf:RDF start
	 * tag.
	 */
	private Set<String> headerNs = new TreeSet<String>();

	/**
	 * Counter behind createPrefix, giving f1, f2, and so on.
	 */
	private int prefixNum = 1;
	private final String requestUri;
	private InternalHttpExecutionContext context = null;
	
	public OslcViewQueryResultsWriter(List<String> selectedParams, String requestUri, InternalHttpExecutionContext context)
	{		
		this.selectedParams = new HashSet<String>(selectedParams);
		this.requestUri = requestUri;
		this.context = context;
	}
	
	@Override
	public void renderHeader(ViewQueryResults results) throws IOException
	{
		String title = "Query Results";
		// The title gains ": n" only for a known positive count, e.g. "Query Results: 25".
		Long count = getCount();
		if(count != null && count > 0)
		  title += ": " + count;
		write("<rdf:RDF ");
		// Must run before the loop below, since it fills headerNs and nsToPrefix with the
		// namespaces rows will use.
		buildPrefixMap(results);
		int i = 0;
		for (String ns : headerNs) {
			// The first declaration follows "<rdf:RDF " on the same line; later ones are indented
			// on their own lines.
			if (i++ > 0) {
				write("    ");
			}
			write("xmlns:" + nsToPrefix.get(ns) + "=\"" + ns + "\"\n");
		}
		write(">\n");

		String about = XmlUtil.xmlSafe(requestUri);

		write("    <oslc:ResponseInfo rdf:about=\"" + about + "\">\n");
		write("        <dcterms:title>" + title + "</dcterms:title>\n");

		Map<String,String[]> paramsMap = RequestUtils.getQueryParameterMapFromUrl(requestUri);
		Params params = new Params(paramsMap);
		if (getPagingEnabled()) {

			GridViewState state = new GridViewState(params);
			String baseUri = requestUri.split("\\?")[0];

			// determine the next page number (null if we are on the last page)
			Long lastPage = null;
			// Ceiling division: count 25 and size 10 give 2, and the remainder 5 raises lastPage
			// to 3. With no count or a size of 0, lastPage stays null.
			if (getCount() != null && getSize() > 0) {
				lastPage =  getCount() / getSize(); 
				if (getCount() % getSize() != 0)
					lastPage++;
			}

			Long nextPage = null;
			// With lastPage null a next page is always offered; with page 3 and lastPage 3, 4
			// exceeds 3 and no link is written.
			if(lastPage == null || getPage() + 1 <= lastPage)
				nextPage = getPage() + 1;

			if (nextPage != null) {
				// The state is built from the request's own parameters, so the next-page URL keeps
				// them and changes only the page.
				state.setPage(nextPage);
				String nextPageUrl =  baseUri + "?" + state.getParams();
				write("        <oslc:nextPage rdf:resource=\"" + XmlUtil.xmlSafe(nextPageUrl) + "\" />\n");
			}

		}
		write("    </oslc:ResponseInfo>\n");
		int index = 0;
		// about is the escaped request URI; index is positive only when it carries a query string.
		if (about != null) {
		index = about.indexOf("?");
		}
		if (index > 0) {
			// The Description subject keeps the base URI and rebuilds the query from just
			// oslc.query and projectURL, both encoded; other request parameters are dropped.
			about = about.substring(0, index);
			String projectValue = null;
		    String queryValue = null;
		    
		    Param paramQuery = params.get("oslc.query");
		    if(paramQuery != null)
		      queryValue = Param.safeEncode(paramQuery.getValueAsString());
			paramQuery = params.get("projectURL");
			if(paramQuery != null)
			  projectValue =Param.safeEncode(paramQuery.getValueAsString());
			about = about + (OSLCUtil.getOSLCQueryBaseParams(queryValue, projectValue));
		}
		// This Description stays open across all rows until renderFooter closes it.
		write("    <rdf:Description rdf:about=\"" + XmlUtil.xmlSafe(about) + "\">\n");
	}

	private void buildPrefixMap(ViewQueryResults results) {
		// These namespaces are declared on every response, whatever the rows contain.
		headerNs.add(ViewNs.RDF_NAMESPACE);
		headerNs.add(ViewNs.RDFS_NAMESPACE);
		headerNs.add(ViewNs.DC_TERMS_NAMESPACE);
		headerNs.add(ViewNs.OSLC_NAMESPACE);
		headerNs.add(ViewNs.OSLC_RM_20_NAMESPACE);
		headerNs.add(ViewNs.JAZZ_RM_NAMESPACE);
		headerNs.add(ViewNs.JAZZ_NAV_NAMESPACE);
		// Inverts ViewNs's prefix table so known namespaces keep their usual prefixes.
		for (String pref : ViewNs.getPrefixes()) {
			nsToPrefix.put(ViewNs.getNamespace(pref), pref);
		}
		IProjectTypeSystem typeSystem = null;
		if (context != null) {
			// The type system is looked up only when a context was given; without it no sameAs
			// mapping happens.
			IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
			typeSystem = typeSystemProvider.getProjectTypesystemGlobal(context.getProjectContext(), context.getConfiguration(), context.getGlobalConfiguration());
		}

		// Scans every row before any is rendered, using the same selection test as render, so each
		// namespace a written property needs is declared in the header.
		Iterator<ViewQuerySolution> it = results.iterator();
		while (it.hasNext()) {
			ViewQuerySolution solution = it.next();
			Iterator<String> iter = solution.varNames();
			while (iter.hasNext()) {
				String field = iter.next();
				int dotIdx = field.indexOf(".<");
				if (dotIdx >= 0) {
					// For "R1.<a>.<b>" or "R1.<a>.<b>_2" this yields "a>.<b", as in render().
					String fieldUrl = getFieldUrl(field, dotIdx);
					String[] parts = field.split("\\.<");
					if (isSelected(fieldUrl) || isSelectedNestedBoundArtifactParam(parts)) {
						if (parts.length > 1) {
							for (int i = 1; i < parts.length; i++) {
								String part = stripPartEnd(parts[i]);

								// we might need to mmap OOTB fields to RRS shapes namespaces
								if (typeSystem != null && !typeSystem.isSystemAttribute(part)) {
									AttributeDefinition attrDef = typeSystem.getAttributeDefinition(part);
									if (attrDef != null && attrDef.getSameAs() != null) {
										part = attrDef.getSameAs();
									}
								}	
								String partDirname = UriUtil.dirname(part);
								String partPrefix = nsToPrefix.get(partDirname);
								// Added even when a prefix already exists; the set ignores
								// repeats.
								headerNs.add(partDirname);
								// Only unknown namespaces get a generated prefix, so the first one
								// seen becomes f1.
								if (partPrefix == null) {
									nsToPrefix.put(partDirname, createPrefix());
								}
							}
						}
					}

				}
			}
		}
	}

	
	/**
	 * Left empty: paging is expressed only by oslc:nextPage in the header.
	 */
	@Override
	public void renderPageLink(String kind, String url, boolean lastLink)
			throws IOException
	{
		// we don't render links as metadata
	}

	@Override
	public void renderPagingLinks() throws IOException
	{
		// we don't render links as metadata
	}

	@Override
	public void render(long idx, ViewQuerySolution solution, long row, boolean lastRow) throws IOException
	{
		StringBuilder content = new StringBuilder();
		content.append("        <rdfs:member>\n");
		
		String typeUrl = REQUIREMENT_TYPE;
		// The artifact format decides whether the member element is a Requirement or a
		// RequirementCollection.
		Binding artifactFormatBinding =(Binding)solution.get("R1.<http://www.ibm.com/xmlns/rdm/types/ArtifactFormat>");
		// 'ArtifactFormat' may be missing; default it to RequirementCollection
		if(artifactFormatBinding == null) {
			// A missing format gets a RequirementCollection URI binding, which is stored back into
			// the solution under the same name.
			artifactFormatBinding = new Binding();
			artifactFormatBinding.setBindingType(Binding.BINDING_TYPE.URI);
			artifactFormatBinding.setName("R1.<http://www.ibm.com/xmlns/rdm/types/ArtifactFormat>");
			artifactFormatBinding.setUri("http://open-services.net/ns/rm#RequirementCollection");
			solution.setValue(artifactFormatBinding.getName(),artifactFormatBinding);						
		}
		String artifactFormat = artifactFormatBinding.getUri();
		typeUrl = mapArtifactFormatToOslcRdfType(artifactFormat);
		
		String typePrefix = nsToPrefix.get(UriUtil.dirname(typeUrl));
		String typeElement = typePrefix + ":" + UriUtil.basename(typeUrl);
		content.append("            <" + typeElement);
		
		Binding about = (Binding)solution.get("R1");
		if (about != null) {
			String aboutUrl = about.getUri();
			// the about link points to the materialized view
			aboutUrl  = OSLC20ContentHandler.convertViewURIToMaterializedViewURI(aboutUrl).toString();
			content.append(" rdf:about=\"" + aboutUrl + "\"");
		}
		
		content.append(">\n");

		// used to mmap OOTB enum values to RRS shapes enums
		IProjectTypeSystem typeSystem = null;
		if (context != null) {
			IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
			typeSystem = typeSystemProvider.getProjectTypesystemGlobal(context.getProjectContext(), context.getConfiguration(), context.getGlobalConfiguration());
		}

		// Each variable of the row is checked in turn; only fields containing ".<" can become
		// properties.
		Iterator<String> iter = solution.varNames();
		while (iter.hasNext()) {
			String field = iter.next();
			if (field.equals(RDF_TYPE_FIELD)) {
				// already rendered above
				continue;
			}
			int dotIdx = field.indexOf(".<");
			if (dotIdx >= 0) {
				String fieldUrl = getFieldUrl(field, dotIdx);

				String[] parts = field.split("\\.<");
				// Same test as in buildPrefixMap, so every prefix looked up below was registered
				// in the header.
				if (isSelected(fieldUrl) || isSelectedNestedBoundArtifactParam(parts)) {

					// Grows by four spaces per written segment, so nested elements indent one
					// level deeper.
					StringBuilder indent = new StringBuilder();
					indent.append("                ");
					// Closing tags of intermediate segments, each inserted at the front so the
					// innermost element closes first.
					StringBuilder toClose = new StringBuilder();
					for (int i = 1; i < parts.length; i++) {
						String part = stripPartEnd(parts[i]);
						AttributeDefinition attrDef = null;

						// The test uses the whole fieldUrl, so it gives the same answer for every
						// segment: a system attribute whose sameAs is dcterms created, creator,
						// modified or contributor writes nothing.
						if (typeSystem !=null && typeSystem.isSystemAttribute(fieldUrl)) {
							AttributeDefinition systemAttrDef = typeSystem.getAttributeDefinition(fieldUrl);
							if(systemAttrDef != null	&& systemAttrDef.getSameAs() != null && (systemAttrDef.getSameAs().equals(DCTerms.created.toString())
								||		
								systemAttrDef.getSameAs().equals(DCTerms.creator.toString())
								||			
								systemAttrDef.getSameAs().equals(DCTerms.modified.toString())
								||			
								systemAttrDef.getSameAs().equals(DCTerms.contributor.toString())))
						
							 continue;
							
						}
			
						// we might need to mmap OOTB fields to RRS shapes namespaces
						if (typeSystem != null && !typeSystem.isSystemAttribute(fieldUrl)) {
							// attrDef is kept for the enum mapping in the URI branch below.
							attrDef = typeSystem.getAttributeDefinition(fieldUrl);
							if (attrDef != null && attrDef.getSameAs() != null) {
								part = attrDef.getSameAs();
							}
						}
						// map to the OSLC property URL
						part = OslcToRrsProperties.getOslcPropertyUrl(part);
						// A boundArtifact segment is skipped without growing the indent, so for
						// "R1.<boundArtifact>.<RUMET>" only the RUMET property is written.
						if (parts.length > 1) { //avoid nested bound artifact$, which should be marked multi-value
							if (part.equals(RRMModules.boundArtifact.getURI())) {
								continue;
							}
						}
						
						String partDirname = UriUtil.dirname(part);
						String partBasename = UriUtil.basename(part);
						String fieldPrefix = nsToPrefix.get(partDirname);
						String property = fieldPrefix + ":" + partBasename;
						// The binding belongs to the whole field, so it is the same for every
						// segment and is written only at the last one.
						Binding value = (Binding)solution.get(field);
						Binding.BINDING_TYPE type = value.getBindingType();
						boolean isLastPart = i == parts.length-1;
						// Intermediate segments open a blank-node element with parseType Resource;
						// its closing tag waits in toClose.
						if (!isLastPart) {
							content.append(indent + "<" + property + " rdf:parseType=\"Resource\">");
							StringBuilder close = new StringBuilder();
							close.append(indent);
							close.append("</" + property + ">\n");
							toClose.insert(0, close);
						} else if (type.equals(Binding.BINDING_TYPE.LITERAL)) {
							content.append(indent + "<" + property);
							Literal literal = value.getLiteral();

							// only add the datatype attribute if the datatype isn't xstring
							String datatypeURI = literal.getDatatype();
							// Plain xsd:string literals carry no datatype attribute; other
							// datatypes are written escaped.
							if (datatypeURI != null && !datatypeURI.equals(XSD.xstring.getURI()))
								content.append(" rdf:datatype=\"" + XmlUtil.xmlSafe(datatypeURI) + "\"");

							content.append(">");
							content.append(XmlUtil.xmlSafe(literal.getContent()));
							content.append("</" + property + ">");
						} else if (type.equals(Binding.BINDING_TYPE.URI)) {
							
							String uri = value.getUri();
							// we might need to mmap OOTB fields to RRS shapes namespaces
							if (typeSystem != null && attrDef !=null && attrDef.getRange() != null) {
								AttributeType attrType = typeSystem.getAttributeType(attrDef.getRange());
								if (attrType != null && attrType.isEnumeration() && attrType.getListItems() != null) {
									for (ListItem li : attrType.getListItems()){
										if (li.getSameAs() != null && li.getUrl() != null &&li.getUrl().equals(uri))
											uri = li.getSameAs();									
									}
								}
							}
							
							content.append(indent + "<" + property + " rdf:resource=\"" + uri + "\"" + "/>");
						} else {
							// Bindings that are neither literal nor URI are written as their
							// escaped toString text.
							content.append(indent + "<" + property);
							String literal = value.toString();
							content.append(">");
							content.append(XmlUtil.xmlSafe(literal));
							content.append("</" + property + ">");
						}
						content.append("\n");
						indent.append("    ");
					}
					// Closes the intermediate elements after the leaf property, innermost first.
					content.append(toClose);
	
				}
			}
		}

		content.append("            </" + typeElement + ">\n");
		content.append("        </rdfs:member>\n");
		
		write(content.toString());
	}

	@Override
	public void renderFooter() throws IOException
	{
		// Closes the Description opened at the end of renderHeader, then the rdf:RDF root.
		write("     </rdf:Description>\n");
		write("</rdf:RDF>\n");
		
	}

	/**
	 * The text of a field after its first ".<" (at dotIdx), without the count suffix ">_n" if
	 * there is one, else without the final '>'. For "R1.<a>.<b>_2" this is "a>.<b".
	 */
	private static String getFieldUrl(String field, int dotIdx) {
		// lastIndexOf finds the final count suffix; "R1.<a>" has none, so with dotIdx 2 the result
		// is substring(4, length-1), which is "a".
		int countIdx = field.lastIndexOf(">_");
		return field.substring(dotIdx + 2, countIdx >= 0 ? countIdx : field.length()-1);
	}

	/**
	 * One segment of a field split at ".<", without its count suffix ">_n" if there is one, else
	 * without a final '>'. For "b>_2" this is "b".
	 */
	private static String stripPartEnd(String part) {
		int countIndex = part.lastIndexOf(">_");
		if (countIndex >= 0) {
			return part.substring(0, countIndex);
		} else if (part.endsWith(">")) {
			return part.substring(0, part.length()-1);
		}
		return part;
	}

	private String createPrefix()
	{
		// Post-increment: the first call returns "f1" and leaves prefixNum at 2.
		return "f" + prefixNum++;
	}
	
	private boolean isSelected(String param) {
			
		// Returns false only when "*" is absent and neither the bare name nor "<name>" was
		// requested.
		if(!selectedParams.contains("*")) {			
			if(!selectedParams.contains(param)) {
				if(!selectedParams.contains("<" + param + ">"))
					return false;
			}
		}
		
		
		return true;
	}

 // We need to map oslc.properties=rrm:boundArtifact' into a select of rrm:boundArtifact$RUMET; this field will
  // be translated into a nested result;
	private boolean isSelectedNestedBoundArtifactParam(String[] parts) {
		// Only three-segment fields qualify. parts[2] keeps its trailing ">", so "<" + parts[2]
		// matches a bracketed entry such as "<…/RUMET>"; a segment ending in a count suffix like
		// ">_2" does not match.
		if (parts.length == 3) {
           if (parts[1].contains(RRMModules.boundArtifact.getURI())){ 
        	         // select = <http://www.ibm.com/xmlns/rrm/1.0/boundArtifact>
				     //<http://www.ibm.com/xmlns/rdm/types/RUMET>
				if (selectedParams.contains("<" + parts[2])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * if artifact format is collection return canonical type for 'RequirementCollection'
	 * otherwise return canonical type for 'Requirement'
	 */
	private String mapArtifactFormatToOslcRdfType(String artifactFormat) {
				
		String rdfTypeUrl = REQUIREMENT_TYPE;
		if(artifactFormat != null) {
			// Matches by suffix, so any namespace ending in "#Collection", "#Module" or
			// "#RequirementCollection" yields the collection type.
			if(artifactFormat.endsWith("#Collection") || artifactFormat.endsWith("#Module") || artifactFormat.endsWith("#RequirementCollection"))
				rdfTypeUrl = REQUIREMENT_COLLECTION_TYPE;			
		}
		return rdfTypeUrl;
	}
}
