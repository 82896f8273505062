/*
 * Builds the metadata block that is written after the exported rows. toString starts with a blank
 * line, then writes a METADATA marker row and one "key=value" row each for the exported IDs,
 * project area, configuration and locale. A module row is added only for module-scoped exports.
 * Each row passes through newRow, appendProperty and escape, which CSV-escapes it with the
 * export's own delimiters. The ExportContext is read again on every toString call.
 */
package com.ibm.rdm.fronting.server.rrs.importer.format;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.rrs.importer.ExportContext;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser;
import com.ibm.rdm.rql.expr.WhereExpr;
import com.ibm.rdm.rql.expr.op.Op;
import com.ibm.rdm.rql.expr.value.FieldValue;

import java.util.Iterator;
import java.util.List;

public class MetadataFooter {
	

	/**
	 * METADATA is written without a value, so its row holds only the key and no "=".
	 */
	public static final String METADATA = "METADATA";
	public static final String EXPORTED_ARTIFACT_IDS="Exported Artifact IDs";
	public static final String EXPORT_PROJECT_AREA="Export Project Area";
	public static final String EXPORT_CONFIGURATION="Export Configuration";
	public static final String EXPORT_MODULE="Export Module";
	public static final String EXPORT_LOCALE="Export Locale";
	/**
	 * DELIMITER joins the artifact IDs inside a single cell. For example, IDs 12, 34 and 56 become
	 * "12|34|56".
	 */
	public static final char DELIMITER = '|';
	public static final String TRUNCATED_DATA = "..."; 
	
	private ExportContext exportContext;
	private List<String> exportedIds;

	public MetadataFooter(ExportContext exportContext, List<String> exportedIds){
		this.exportContext=exportContext;
		this.exportedIds=exportedIds;

	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		// empty line separation
		builder.append("\r\n");
		
		builder.append(newRow(METADATA));
		
		builder.append(newRow(EXPORTED_ARTIFACT_IDS, delimit(exportedIds)));
		
		String projectArea=exportContext.getHttpContext().getProjectContext();
		// Turns the project area into a component project URI, using the component from the REST
		// parameters.
		projectArea=ComponentProjectUris.componentProjectUriFromJtsProjectArea(projectArea, exportContext.getHttpContext().getRestParams().getComponent());
		builder.append(newRow(EXPORT_PROJECT_AREA,projectArea));
		
		String configuration=exportContext.getHttpContext().getConfiguration();
		
		// A global configuration replaces the local one unless it is null or equals the default GC
		// URI.
		if(exportContext.getHttpContext().getGlobalConfiguration()!=null && !"http://DEFAULT.GC".equals(exportContext.getHttpContext().getGlobalConfiguration())){
			configuration = exportContext.getHttpContext().getGlobalConfiguration();
		}
		builder.append(newRow(EXPORT_CONFIGURATION,configuration));
		
		builder.append(newRow(EXPORT_LOCALE,exportContext.getLocale().toString()));
		
		if (exportContext.isModuleScope()) {			
			// The module row is skipped when the view's query has no module condition.
			String module = getModuleFilter(exportContext.getViewDefinitionModel());		
			if (module != null) {
				builder.append(newRow(EXPORT_MODULE,module));
			}
		}
		return builder.toString();

	}

	private String delimit(List<String> ids) {
		StringBuilder sb = new StringBuilder();
		// An empty list gives an empty string, so the row reads "Exported Artifact IDs=".
		Iterator<String> iter = exportedIds.iterator();
		while (iter.hasNext()){
			String id = iter.next();
			sb.append(id);
			if (iter.hasNext()){
				sb.append(DELIMITER);
			}
		}
		return sb.toString();
	}
	
	private String newRow(String key) {
		return newRow(key, null);
	}
	
	/**
	 * With a null value the row is just the key followed by CRLF.
	 */
	private String newRow(String key, String value) {
		StringBuilder sb = new StringBuilder();
		sb.append(appendProperty(key, value));
		// end of line
		sb.append("\r\n");
		return sb.toString();
	}
	
	private String appendProperty(String key, String value)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(key);
		if (value != null){
			sb.append("=");
			sb.append(value);
		}
		
		return escape(sb.toString());
	}

	/**
	 * The whole "key=value" text is escaped as one field, using the export's field delimiter and
	 * text delimiter.
	 */
	private String escape(String value) {
		char delimiter = exportContext.getDelimiter();
		char textDelimiter = exportContext.getTextDelimiter();
		
		CsvStreamParser.Field field = new CsvStreamParser.Field(null,true,-1,textDelimiter);
		String ret=field.escape(value,delimiter);
		return ret;
	}	
	
	/**
	 * Returns the right-hand value of the first where-clause operation whose field is the module
	 * attribute, with any surrounding angle brackets removed. For example, "<m1>" becomes "m1".
	 * Returns null when no operation matches.
	 */
	private String getModuleFilter(Model viewDefinitionModel) { 
		GridView gridView = (GridView)View.create(exportContext.getViewDefinitionModel());
		
		WhereExpr where = gridView.getRowQuery().getWhere();
		List<Op> ops = where.getOps();
		
		for(Op op : ops) {	
			FieldValue field = op.getE1AsField();
			if(RRMModules.module.getURI().equals(field.getAttributeName())){	
				String value = op.getE2AsString();
				if (value.startsWith("<")) {
					value = value.substring(1);
				}
				if (value.endsWith(">")) {
					value = value.substring(0, value.length() - 1);
				}
				return value;			
			}
		}
		
		return null;
	}

}
