/*
 * Holds the settings and selections for one export run: artifact URLs, plain, link and OSLC link
 * columns, CSV delimiters, the header record, a view definition model, locale, time zone, request
 * parameters and a tag flag. Callers add or set values first and read them back through the
 * getters; EXECUTION_CONTEXT_KEY gives a constant name for the object. The collections are hash
 * sets, so adding a value twice keeps one copy and the getters return arrays in no fixed order.
 */
package com.ibm.rdm.fronting.server.rrs.importer;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CSVStreamParser;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ExportContext {

	public static final String EXECUTION_CONTEXT_KEY = "ExportContext";
	private final Set<String> artifactUrls = new HashSet<String>();
	private final Set<String> columns = new HashSet<String>();
	/**
	 * Not final, unlike the other sets, because setLinkColumns swaps in a new set instead of
	 * adding to this one.
	 */
	private Set<String> linkColumns = new HashSet<String>();
	private final Set<OSLCLinkType> oslcLinkColumns = new HashSet<OSLCLinkType>();
	/**
	 * Comma and double quote apply until the setters are called.
	 */
	private char delimiter = ',';
	private char textDelimiter = '"';
	private CSVStreamParser.Record headerRecord;
	private Model viewDefinitionModel;
	private Locale locale;
	private Map<String, String> params;
	private TimeZone timezone;
	private boolean exportTags;

	public void addArtifactUrl(String artifactUrl) {
		artifactUrls.add(artifactUrl);
	}

	public String[] getArtifactUrls() {
		// Builds a new array on each call, so changing the array does not change the stored set.
		return artifactUrls.toArray(new String[0]);
	}

	public void addColumn(String column) {
		columns.add(column);
	}

	public String[] getColumns() {
		return columns.toArray(new String[0]);
	}

	public void addLinkColumn(String linkColumn) {
		linkColumns.add(linkColumn);
	}

	public String[] getLinkColumns() {
		return linkColumns.toArray(new String[0]);
	}

	/**
	 * Replaces every earlier link column; duplicates in the array collapse to one, and a null
	 * array throws from Arrays.asList.
	 */
	public void setLinkColumns(String[] columns) {
		linkColumns = new HashSet<String>((Collection<String>) Arrays.asList(columns));
	}

	public void addOslcLinkColumn(OSLCLinkType linkType) {
		oslcLinkColumns.add(linkType);
	}

	public String makeOslcLinkColumnQueryString(OSLCLinkType linkType) {
		return null;
	}

	public OSLCLinkType[] getOslcLinkColumns() {
		return oslcLinkColumns.toArray(new OSLCLinkType[0]);
	}

	public void setDelimiter(char delimiter) {
		this.delimiter = delimiter;
	}

	public char getDelimiter() {
		return delimiter;
	}

	public void setTextDelimiter(char textDelimiter) {
		this.textDelimiter = textDelimiter;
	}

	public char getTextDelimiter() {
		return textDelimiter;
	}

	public void setHeaderRecord(CSVStreamParser.Record headerRecord) {
		this.headerRecord = headerRecord;
	}

	public CSVStreamParser.Record getHeaderRecord() {
		return headerRecord;
	}

	public void setViewDefinitionModel(Model viewDefinitionModel) {
		this.viewDefinitionModel = viewDefinitionModel;
	}

	public Model getViewDefinitionModel() {
		return viewDefinitionModel;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		// Falls back to English when no locale was set or null was passed.
		return locale == null ? Locale.ENGLISH : locale;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setTimezone(TimeZone timezone) {
		this.timezone = timezone;
	}

	public TimeZone getTimezone() {
		return timezone;
	}

	public boolean isExportTags() {
		return exportTags;
	}

	public void setExportTags(boolean exportTags) {
		this.exportTags = exportTags;
	}
}
