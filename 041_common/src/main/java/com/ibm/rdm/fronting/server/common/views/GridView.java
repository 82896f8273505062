package com.ibm.rdm.fronting.server.common.views;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMViews;
import com.ibm.rdm.fronting.server.common.util.RdfXmlConv;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.obj.ValidationContext;

public class GridView extends View{

	public static final String ROW_QUERY_P = XmlNamespaces.RRS30.getURL() + "rowquery";
	public static final String LINK_QUERY_P = XmlNamespaces.RRS30.getURL() + "linkquery";
	/**
	 * The link-from and link-to queries of views stored before the single link query; read and
	 * cleared when such views are migrated.
	 */
	public static final String LINK_FROM_QUERY_P = XmlNamespaces.RRS30.getURL() + "linkfromquery";
	public static final String LINK_TO_QUERY_P = XmlNamespaces.RRS30.getURL() + "linktoquery";
	public static final String EXPORT_OPTIONS_P = XmlNamespaces.RRS30.getURL() + "exportOptions";
	public static final String RRM_CLIENT_DATA = RRMViews.clientData.getURI();
	public static final String RRM_EXPORT_DATA = RRMViews.exportOptions.getURI();

	public GridView(){
		super();
	}

	public GridView(Model model){
		super(model);
	}

	public GridView(Model model, Resource subject){
		super(model, subject);
	}

	public void validate(String path, ValidationContext context) {
		super.validate(path, context);
		RqlQuery rq = getRowQuery();		
		// Without a row query, validation stops here, so the link query is not checked.
		if (rq == null) {
			context.error("rowQuery", Messages.GridView_5);
			return;
		}
		rq.validate("rowQuery", context);
		RqlQuery lq = getLinkQuery();
		if (lq != null)
			lq.validate("linkQuery", "select R1 ", context);
	}

	/**
	 * Set export options using a given array of attributeDefinition URIs.  Artifact uris are not required for this type of call, but may be passed for clients who will use it.
	 * @param columns
	 */
	public void setExportOptions(String[] columns) {
		// An empty artifact array leaves out the artifacts element completely.
		setExportOptions(columns, new String[0]);
	}
	
	/*
	<options>
		<columns>
			<column attributeDefinitionUrl="att url 1"/>
			<column attributeDefinitionUrl="att url 2"/>
			<column attributeDefinitionUrl="jazz:compact"/>
		</columns> 
		<artifacts> [only when needed]
			<artifact artifactUrl="12341"/>
			<artifact artifactUrl="12342"/>
			<artifact artifactUrl="12343"/>
		</artifacts>
	</options>
	 */ 
	public void setExportOptions(String[] columns, String[] artifactUrls) {
		StringBuffer exportOptionsBuffer = new StringBuffer();
		exportOptionsBuffer.append("<options>"+'\n');
		exportOptionsBuffer.append("<columns>"+'\n');
		for (String column : columns) {
			// Column and artifact URLs are XML-escaped, as they go into attribute values.
			exportOptionsBuffer.append("<column attributeDefinitionUrl=\"");
			exportOptionsBuffer.append(XMLUtil.escapeStringForXML(column));
			exportOptionsBuffer.append("\"/>"+'\n');
		}
		exportOptionsBuffer.append("</columns>"+'\n');

		if(artifactUrls.length > 0) {
			exportOptionsBuffer.append("<artifacts>"+'\n');
			for (String artifactUrl : artifactUrls) {
				exportOptionsBuffer.append("<artifact artifactUrl=\"");
				exportOptionsBuffer.append(XMLUtil.escapeStringForXML(artifactUrl));
				exportOptionsBuffer.append("\"/>"+'\n');
			}
			exportOptionsBuffer.append("</artifacts>"+'\n');
		}
		exportOptionsBuffer.append("</options>"+'\n');

		// The second argument marks the literal as well-formed XML.
		Literal exportOptionsResource = model.createLiteral(exportOptionsBuffer.toString(), true);
		setProperty(EXPORT_OPTIONS_P, exportOptionsResource);
	}

	public void setArtifactsToExportOptions(String[] artifactUrls) {
		Resource exportOptions = model.createResource();
		Resource artifacts = model.createResource();
		int count = 1;
		for (String artifactUrl : artifactUrls) {
			// The URLs go into RDF container members numbered from 1 in the order given.
			model.add(artifacts,RDF.li(count),model.createResource(artifactUrl));
			count++;
		}
		exportOptions.addProperty(RRMViews.artifacts, artifacts);
		setProperty(RRM_EXPORT_DATA,exportOptions);
	}
	
	public void setClientData(String[] columnsUris, String[] columnsTypes, String[] columnsWidths) {
		Resource clientData = model.createResource();
		int count = 1;
		// All three arrays are indexed together; the type and width arrays must be at least as
		// long as the URI array, and each width must parse as an integer or NumberFormatException
		// is thrown.
		for(int i=0; i<columnsUris.length; i++){
			Resource gridColumns = model.createResource();
			gridColumns.addProperty(RRMViews.gridColumn,
					model.createResource()
					.addProperty(RRMViews.colType,model.createTypedLiteral(columnsTypes[i]))
					.addProperty(RRMViews.colURI,model.createResource(columnsUris[i]))
					.addProperty(RRMViews.colWidth, model.createTypedLiteral(Integer.parseInt(columnsWidths[i]))) );
			model.add(clientData,  RDF.li(count), gridColumns);
			count++;
		}
		setClientData(clientData);
	}
	
	/**
	 * Set clientData for a grid view to restore its view state.
	 * @param clientData
	 */
	public void setClientData(Resource clientData) {
		setProperty(RRM_CLIENT_DATA, clientData);
	}
	
	/**
	 * Set clientData for a grid view to restore its view state.
	 * @param clientData
	 */
	public void setClientData(String clientData) {
		Literal clientDataResource = model.createLiteral(clientData, true);
		setProperty(RRM_CLIENT_DATA, clientDataResource);
	}
	
	/** 
	 * @return rowQuery
	 */
	public RqlQuery getRowQuery() {
		// The cast assumes the row query was stored as a resource; a literal value here throws
		// ClassCastException.
		Resource rq = (Resource) getProperty(ROW_QUERY_P);
		return rq == null ? null : new RqlQuery(model, rq);
	}

	/** 
	 * Set rowQuery
	 */		
	public void setRowQuery(RqlQuery rql) {
		// A null rql throws here, while setLinkQuery accepts null.
		setProperty(ROW_QUERY_P, rql.getResource());     		
	}

	/** 
	 * @return linkQuery
	 */
	public RqlQuery getLinkQuery() {
	    Resource lq = (Resource) getProperty(LINK_QUERY_P);
	    return lq == null ? null : new RqlQuery(model, lq);     		
	}

	/** 
	 * Set linkQuery
	 */		
	public void setLinkQuery(RqlQuery rql) {
		setProperty(LINK_QUERY_P, rql == null ? null : rql.getResource());     		
	}

	public RqlQuery getLinkFromQuery() {
		Resource q = (Resource) getProperty(LINK_FROM_QUERY_P);
		return q == null ? null : new RqlQuery(model, q);
	}

	public void setLinkFromQuery(RqlQuery rql) {
		// Passing null clears the link-from query.
		setProperty(LINK_FROM_QUERY_P, rql == null ? null : rql.getResource());
	}

	public RqlQuery getLinkToQuery() {
		Resource q = (Resource) getProperty(LINK_TO_QUERY_P);
		return q == null ? null : new RqlQuery(model, q);
	}

	public void setLinkToQuery(RqlQuery rql) {
		setProperty(LINK_TO_QUERY_P, rql == null ? null : rql.getResource());
	}

	public String toString() {
		return RdfXmlConv.getInstance().fromModel(model);
	}

	public ViewState createViewState(Model model) {
		return new GridViewState(model);
	}

	public ViewState createViewState(Model model, Resource resource) {
		return new GridViewState(model, resource);
	}
	
}
