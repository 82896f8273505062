/*
 * Carries per-import state: the export format name, its format context, the location of the
 * imported data, the current user and a timestamp string. asXml combines the format, the location
 * and the format context's own XML into one importedDataSet element.
 */
package com.ibm.rdm.fronting.server.rrs.importer;

public class ImportContext {

	public static final String EXECUTION_CONTEXT_KEY = "ImportContext";
	public static final String EXPORT_FORMAT = "exportFormat";
	public static final String FORMAT_CONTEXT = "formatContext";
	private IFormatContext formatContext;
	private String exportFormat;
	private String currentXsdDateTime;
	private String currentUser;
	private String importedDataSetLocation;

	public void setCurrentXsdDateTime(String xsdDateTime) {
		this.currentXsdDateTime = xsdDateTime;
	}

	public String getCurrentXsdDateTime() {
		return currentXsdDateTime;
	}

	/**
	 * formatContext must be set before this call because its asXml is always invoked. Values are
	 * appended without XML escaping, and a null format or location appears as the text null. For
	 * format csv and location /data/x the result starts
	 * <importedDataSet><exportFormat>csv</exportFormat><dataLocation>/data/x</dataLocation>.
	 */
	public String asXml() {
		StringBuffer info = new StringBuffer();
		info.append("<importedDataSet>");
		info.append("<exportFormat>").append(exportFormat).append(
				"</exportFormat>");
		info.append("<dataLocation>").append(importedDataSetLocation).append(
				"</dataLocation>");
		info.append("<formatContext>").append(formatContext.asXml()).append(
				"</formatContext>");
		info.append("</importedDataSet>");
		return info.toString();
	}

	public void setCurrentUser(String user) {
		this.currentUser = user;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public void setFormatContext(IFormatContext formatContext) {
		this.formatContext = formatContext;
	}

	public IFormatContext getFormatContext() {
		return formatContext;
	}

	public void setExportFormat(String exportFormat) {
		this.exportFormat = exportFormat;
	}

	public String getExportFormat() {
		return exportFormat;
	}

	public void setImportedDataSetLocation(String dataSetLocation) {
		this.importedDataSetLocation = dataSetLocation;
	}

	public String getImportedDataSetLocation() {
		return importedDataSetLocation;
	}
}
