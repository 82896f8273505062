/*
 * A view kept in a Jena model that holds a required row query and optional link-from and link-to
 * queries, each a resource linked by an RRS30 property, plus export options stored as an XML
 * literal. Getters wrap the linked resource in a new RqlQuery on every call, and setters replace
 * the property. validate checks the row query first and stops if it is missing, then checks each
 * link query that is present. setParams builds a GridViewState over the same model, and toString
 * serialises the whole model to RDF/XML.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.views;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;
import jalvetec.com.ibm.rdm.fronting.server.common.util.RdfXmlConv;
import jalvetec.com.ibm.rdm.fronting.server.common.util.XMLUtil;
import jalvetec.com.ibm.rdm.rql.expr.Params;
import jalvetec.com.ibm.rdm.rql.expr.RqlQuery;
import jalvetec.com.ibm.rdm.rql.obj.ValidationContext;

public class GridView extends View {

	/**
	 * Property under which setExportOptions stores the export options XML literal.
	 */
	public static final String EXPORT_OPTIONS_P = XmlNamespaces.RRS30.getURL() + "exportOptions";

	private static final String ROW_QUERY_P = XmlNamespaces.RRS30.getURL() + "rowquery";
	private static final String LINK_FROM_QUERY_P = XmlNamespaces.RRS30.getURL() + "linkfromquery";
	private static final String LINK_TO_QUERY_P = XmlNamespaces.RRS30.getURL() + "linktoquery";

	public GridView() {
	}

	public GridView(Model model){
		super(model);
	}

	@Override
	public void validate(String name, ValidationContext c) {
		super.validate(name, c);

		RqlQuery rowQuery = getRowQuery();
		// A missing row query ends validation early, so the link queries are not checked at all in
		// that case.
		if(rowQuery == null){
			c.error("rowQuery", Messages.GridView_5); //$NON-NLS-1$
			return;
		}else{
			rowQuery.validate("rowQuery", c); //$NON-NLS-1$
		}

		RqlQuery linkFromQuery = getLinkFromQuery();
		if(linkFromQuery != null){
			// The two link queries are validated with different second arguments: R1 for link-from
			// and R2 for link-to.
			linkFromQuery.validate("linkFromQuery", "select R1 ", c); //$NON-NLS-1$ //$NON-NLS-2$
		}
		RqlQuery linkToQuery = getLinkToQuery();
		if(linkToQuery != null){
			linkToQuery.validate("linkToQuery", "select R2 ", c); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public void setParams(Params p) {
		super.setParams(p);
		// super.setParams runs first, then any earlier view state is replaced by one built over
		// this view's model and the new params.
		viewState = new GridViewState(model, p);
	}

	public void setExportOptions(String[] columns){
		// The empty artifact array means the artifacts element is left out of the output.
		setExportOptions(columns, new String[]{});
	}

	public void setExportOptions(String[] columns, String[] artifactUrls){
		// Example: columns {a&b} and no artifacts give the lines <options>, <columns>, <column
		// attributeDefinitionUrl="a&amp;b"/>, </columns>, </options>.
		StringBuffer exportOptionsBuffer = new StringBuffer();
		exportOptionsBuffer.append("<options>\n");  //$NON-NLS-1$
		exportOptionsBuffer.append("<columns>\n");  //$NON-NLS-1$
		// Column and artifact URLs are written into the attribute values with XML
		// escaping.
		for(String column : columns){
			exportOptionsBuffer.append("<column attributeDefinitionUrl=\"");  //$NON-NLS-1$
			exportOptionsBuffer.append(XMLUtil.escapeStringForXML(column));
			exportOptionsBuffer.append("\"/>\n");  //$NON-NLS-1$
		}
		exportOptionsBuffer.append("</columns>\n");  //$NON-NLS-1$
		// The artifacts element is written only when at least one URL is given, whereas an empty
		// columns array still yields an empty columns element.
		if(artifactUrls.length > 0){
			exportOptionsBuffer.append("<artifacts>\n");  //$NON-NLS-1$
			for(String artifactUrl : artifactUrls){
				exportOptionsBuffer.append("<artifact artifactUrl=\"");  //$NON-NLS-1$
				exportOptionsBuffer.append(XMLUtil.escapeStringForXML(artifactUrl));
				exportOptionsBuffer.append("\"/>\n");  //$NON-NLS-1$
			}
			exportOptionsBuffer.append("</artifacts>\n");  //$NON-NLS-1$			
		}
		exportOptionsBuffer.append("</options>\n");  //$NON-NLS-1$
		// The true argument marks the literal as well-formed XML.
		Literal exportOptionsResource = model.createLiteral(exportOptionsBuffer.toString(), true);
		setProperty(EXPORT_OPTIONS_P, exportOptionsResource);
	}

	public RqlQuery getRowQuery() {
		// The cast requires the property value to be a resource; an absent row query gives null.
		Resource rowQuery = (Resource) getProperty(ROW_QUERY_P);
		return rowQuery == null ? null : new RqlQuery(model, rowQuery);
	}

	public void setRowQuery(RqlQuery rql) {
		// Unlike the link setters, rql must not be null here because it is dereferenced.
		setProperty(ROW_QUERY_P, rql.getResource());
	}

	public RqlQuery getLinkFromQuery() {
		Resource q = (Resource) getProperty(LINK_FROM_QUERY_P);
		return q == null ? null : new RqlQuery(model, q);
	}

	public void setLinkFromQuery(RqlQuery rql) {
		// A null query passes null to setProperty instead of dereferencing it.
		setProperty(LINK_FROM_QUERY_P, rql == null ? null : rql.getResource());
	}

	public RqlQuery getLinkToQuery() {
		Resource q = (Resource) getProperty(LINK_TO_QUERY_P);
		return q == null ? null : new RqlQuery(model, q);
	}

	public void setLinkToQuery(RqlQuery rql) {
		setProperty(LINK_TO_QUERY_P, rql == null ? null : rql.getResource());
	}

	@Override
	public String toString() {
		return RdfXmlConv.getInstance().fromModel(model);
	}

}
