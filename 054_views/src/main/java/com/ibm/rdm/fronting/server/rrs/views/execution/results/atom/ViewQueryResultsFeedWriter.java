/*
 * Renders query results as an Atom feed. Each solution becomes one entry whose content is a SPARQL
 * results XML fragment listing its bindings. The header title shows the count when it is positive.
 * The paging links self, first, previous, next and last are built by re-parsing the request URI
 * and replacing only its page parameter. The page, size, count and output stream come from the
 * executor before any render call.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results.atom;

import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Literal;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.ViewState;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResults;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResultsWriterExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQuerySolution;
import com.ibm.rdm.fronting.server.util.Formatter;
import com.ibm.rdm.rql.expr.Params;
import com.ibm.team.jfs.app.xml.util.XmlUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class ViewQueryResultsFeedWriter extends ViewQueryResultsWriterExecutor.ViewQueryResultsWriter {
	private final String requestUri;

	public ViewQueryResultsFeedWriter(String requestUri) {
		this.requestUri = requestUri;
	}
	
	@Override
	public void renderHeader(ViewQueryResults results) throws IOException {
		// For example, a count of 42 gives "Query Results: 42"; a null or zero count keeps the
		// plain title.
		String title = "Query Results"; //$NON-NLS-1$
		Long count = getCount();
		if (null != count && count > 0) {

			title = title + ": " + count; //$NON-NLS-1$
		}
		Atom.buildFeedHeader(getOutputStream(), title, Formatter.toXsdString(new Date(System.currentTimeMillis())), XmlUtil.xmlSafe(requestUri));
	}

	@Override
	public void renderPageLink(String kind, String url) throws IOException {
		Atom.buildLink(getOutputStream(), kind, url, "application/atom+xml"); //$NON-NLS-1$
	}

	@Override
	public void renderPagingLinks() throws IOException {
		// The query parameters are re-read from the request URI, so each generated link keeps the
		// other parameters and changes only the page.
		Map <String, String[]> paramsMap = RequestUtils.getQueryParameterMapFromUrl(requestUri);
		Params params = new Params(paramsMap);
		ViewState state = new GridViewState(params);	
		// The part before the first '?', or the whole URI when there is none.
		String baseUri = requestUri.split("\\?")[0]; //$NON-NLS-1$

		renderPageLink("self", requestUri); //$NON-NLS-1$

		state.setPage(1L);
		String firstPageUrl = baseUri + "?" + state.getParams();
		renderPageLink("first", firstPageUrl); //$NON-NLS-1$
		
		// A previous link is written only after page 1.
		if (getPage() > 1) {
			state.setPage(getPage()-1);
			String prevPageUrl = baseUri + "?" + state.getParams();
			renderPageLink("previous", prevPageUrl); //$NON-NLS-1$
		}
		
		// The last page is count divided by size, rounded up: a count of 45 with size 20 gives 2
		// with remainder 5, so 3; a count of 40 gives 2. It stays unknown without a count or with
		// size 0.
		Long lastPage = null; 
		if(getCount() != null && getSize() > 0 ){
			lastPage = getCount()/getSize();
			if((getCount()%getSize()) != 0){
				lastPage ++;
			}
		}
		Long nextPage = null; 
		// With an unknown last page, next is always written. Page 3 of 3 gets no next link. A
		// count of 0 gives lastPage 0, which suppresses next but still writes a last link to page
		// 0.
		if (lastPage == null || getPage() + 1 <= lastPage) {
			nextPage = getPage() + 1;
		}		
	
		if (nextPage != null) {
			state.setPage(nextPage);
			String nextPageUrl = baseUri + "?" + state.getParams();
			renderPageLink("next", nextPageUrl); //$NON-NLS-1$
		}
		
		if(lastPage != null){
			state.setPage(lastPage);
			String lastPageUrl = baseUri + "?" + state.getParams();
			renderPageLink("last", lastPageUrl); //$NON-NLS-1$			
		}
	}
	
	

	/**
	 * Every value must be a Binding, or the cast throws ClassCastException. Literals get a
	 * datatype attribute only when their datatype is set and is not xsd:string. Other binding
	 * types fall back to the binding's string form. The entry title is one-based, so row 40 gives
	 * "Result 41". The id is empty and the updated time is the moment of rendering.
	 */
	public void render(ViewQuerySolution solution, long row) throws IOException {
		StringBuilder content = new StringBuilder(50);
		content.append("      <result xmlns=\"http://www.w3.org/2005/sparql-results#\">\n"); //$NON-NLS-1$
		Iterator <String> iter = solution.varNames();
		while (iter.hasNext()) {
			String varName = iter.next();
			content.append("        <binding name=\"").append(XmlUtil.xmlSafe(varName)).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Binding value = (Binding)solution.get(varName);
			Binding.BINDING_TYPE type = value.getBindingType();
			if(type.equals(Binding.BINDING_TYPE.LITERAL)){
				Literal literal = value.getLiteral();
				String datatypeURI = literal.getDatatype();
				if(datatypeURI != null && !datatypeURI.equals(XSD.xstring.getURI())){
					content.append("<literal datatype=\"").append(XmlUtil.xmlSafe(datatypeURI)).append("\">").append(XmlUtil.xmlSafe(literal.getContent())).append("</literal>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$		
				}else{
					content.append("<literal>").append(XmlUtil.xmlSafe(literal.getContent())).append("</literal>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}				
			}else if(type.equals(Binding.BINDING_TYPE.URI)){
				String uri = value.getUri();
				content.append("<uri>").append(XmlUtil.xmlSafe(uri)).append("</uri>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$		
			}else{
				content.append("<literal>").append(XmlUtil.xmlSafe(value.toString())).append("</literal>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}		
			content.append("       </binding>\n"); //$NON-NLS-1$
		}
		content.append("      </result>\n"); //$NON-NLS-1$
		Atom.buildSimpleContentEntry(getOutputStream(), "Result " + (row + 1), "",
				new Date(), content.toString(), "application/sparql-results+xml"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void renderFooter() throws IOException {
		Atom.buildFeedFooter(getOutputStream());
	}
}
