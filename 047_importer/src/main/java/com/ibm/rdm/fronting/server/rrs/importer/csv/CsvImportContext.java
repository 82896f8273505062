/*
 * Holds the settings for one CSV import and renders them as XML elements through asXml. The
 * settings are the parser, the delimiter and text delimiter as strings, the target folder URL, the
 * header record, the locale and the charset name.
 */
package com.ibm.rdm.fronting.server.rrs.importer.csv;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.rrs.importer.IFormatContext;

import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;

public class CsvImportContext implements IFormatContext {
    public static final String FOLDER_LOCATION_URL = "folderLocationUrl"; //$NON-NLS-1$
    public static final String DELIMITER = "delimiter"; //$NON-NLS-1$
    public static final String TEXT_DELIMITER = "textDelimiter"; //$NON-NLS-1$
    public static final String DATA_STREAM = "dataStream"; //$NON-NLS-1$
    public static final String EXPORT_FORMAT = "exportFormat"; //$NON-NLS-1$
    public static final String DATA_LOCATION = "dataLocation"; //$NON-NLS-1$
    public static final String LOCALE = "locale"; //$NON-NLS-1$
    
    public static final String TIMEZONE = "timezone"; //$NON-NLS-1$
    public static final String COLUMNS = "columns"; //$NON-NLS-1$
    public static final String CHARSET = "charset"; //$NON-NLS-1$
    
    private CSVStreamParser csvStreamParser;
    private String delimiterStr;
    /**
     * Defaults to a double quote, and the charset defaults to the Java name of UTF-8.
     */
    private String textDelimiterStr = "\""; //$NON-NLS-1$
    private String folderLocationUrl;
    private CSVStreamParser.Record headerRecord;
    private Locale locale;
    private String charset = CharSet.Utf8.getJavaCanonicalForm();

    public void setCsvStreamParser(CSVStreamParser csvStreamParser) {
		this.csvStreamParser = csvStreamParser;
	}

	public CSVStreamParser getCsvStreamParser() {
		return csvStreamParser;
	}

	public void setDelimiterStr(String delimiterStr) {
		this.delimiterStr = delimiterStr;
	}

	public String getDelimiterStr() {
		return delimiterStr;
	}

	public void setTextDelimiterStr(String textDelimiterStr) {
		this.textDelimiterStr = textDelimiterStr;
	}

	public String getTextDelimiterStr() {
		return textDelimiterStr;
	}

	public void setFolderLocationUrl(String folderLocationUrl) {
		this.folderLocationUrl = folderLocationUrl;
	}

	public String getFolderLocationUrl() {
		return folderLocationUrl;
	}

	public void setHeaderRecord(CSVStreamParser.Record headerRecord) {
		this.headerRecord = headerRecord;
	}

	public CSVStreamParser.Record getHeaderRecord() {
		return headerRecord;
	}

	/**
	 * Emits charset, textDelimiter, delimiter, folderLocationUrl, locale and columns elements in
	 * that order, with no root element. String values are XML-escaped; commons-lang returns null
	 * for a null input, and StringBuffer then appends the text null. The locale is written
	 * unescaped and must be set first, because a null locale throws.
	 */
	@Override
	public StringBuffer asXml() {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("<charset>"); //$NON-NLS-1$
		stringBuffer.append(StringEscapeUtils.escapeXml(this.charset));
		stringBuffer.append("</charset>"); //$NON-NLS-1$
		
		stringBuffer.append("<textDelimiter>"); //$NON-NLS-1$
		stringBuffer.append(StringEscapeUtils.escapeXml(this.textDelimiterStr));
		stringBuffer.append("</textDelimiter>"); //$NON-NLS-1$
		
		stringBuffer.append("<delimiter>"); //$NON-NLS-1$
		stringBuffer.append(StringEscapeUtils.escapeXml(this.delimiterStr));
		stringBuffer.append("</delimiter>"); //$NON-NLS-1$
		
		stringBuffer.append("<folderLocationUrl>"); //$NON-NLS-1$
		stringBuffer.append(StringEscapeUtils.escapeXml(this.folderLocationUrl));
		stringBuffer.append("</folderLocationUrl>"); //$NON-NLS-1$
		
		stringBuffer.append("<locale>"); //$NON-NLS-1$
		stringBuffer.append(this.locale.toString());
		stringBuffer.append("</locale>"); //$NON-NLS-1$
		
		stringBuffer.append("<columns>"); //$NON-NLS-1$
		
		if (this.headerRecord != null) {
			// Each header field is read through getValue(CharSet.Utf8), which strips the quotes
			// from complete quoted header fields in the record itself.
			for (CSVStreamParser.Field field : this.headerRecord) {
				stringBuffer.append("<column>"); //$NON-NLS-1$
				stringBuffer.append(StringEscapeUtils.escapeXml(field.getValue(CharSet.Utf8)));
				stringBuffer.append("</column>"); //$NON-NLS-1$
			}
		}
		
		stringBuffer.append("</columns>"); //$NON-NLS-1$
		return stringBuffer;
	}
	
	public void setLocale(Locale forceLocale) {
		this.locale = forceLocale;
	}	
	public Locale getLocale() {
		return this.locale;
	}

    public void setCharset(String charset) {
        this.charset = charset;
    }
    
    public String getCharset() {
        return charset;
    }	
}
