/*
 * Describes each document format the publishing code can produce: its name, the file extension it
 * writes, the extension of the uploaded result, an optional template extension and a MIME type.
 * Callers look formats up by name or file extension, then use the instance to build file names and
 * decide whether the result is a zip archive. The Word template location is the only state that
 * can change after creation. Each constant is a single shared instance, so a location set on it is
 * seen by every caller that uses that constant.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal.rpe;

import java.io.File;

/**
 * The first constructor argument is stored as the display name and the second as the RPE format
 * name, so DOC reports "Word" from getRPEFormatName and "doc" from getDisplayName.
 */
public enum  OutputFormat { 
	DOC("doc", "Word", ".doc", ".doc", ".dot","application/msword"),
	PDF("pdf", "PDF", ".pdf", ".pdf",null, "application/pdf"),
	HTML("html", "Html", ".html", ".zip", null,"application/zip"),
	XSLFO("fo", "XslFo", ".fo", ".zip",null, "application/zip"),
	NEW_PDF("pdf", "New PDF", ".pdf", ".pdf", null, "application/pdf");
	
    private String displayName;
    private String rpeFormatName;
    private String fileExtension;
    private String outputExtension;
    private String stylesheetExtension;
	private String mimeType;
	/**
	 * Not set by the constructor, so it stays null until setWordTemplateLocation is called;
	 * setOutput only applies Word template settings while it is non-null.
	 */
	private String wordTemplateLocation;
	
	OutputFormat(String displayName, String rpeFormatName, String fileExtension, String outputExtension, String templateExtension, String mimeType) {
		this.displayName = displayName;
		this.rpeFormatName = rpeFormatName;
		this.fileExtension = fileExtension;
		this.outputExtension = outputExtension;
		this.stylesheetExtension = templateExtension;
		this.mimeType = mimeType;
	}
	
	public String getWordTemplateLocation() {
		return wordTemplateLocation;
	}

	public void setWordTemplateLocation(String wordTemplateLocation) {
		this.wordTemplateLocation = wordTemplateLocation;
	}

	public  String getDisplayName() {
		return displayName;
	}
	
	public  String getRPEFormatName() {
		return rpeFormatName;
	}
	
	public String getFileExtension(){
		return fileExtension;
	}
	
	/**
	 * HTML and XSLFO results are zip archives, so the name becomes a subfolder path: "Report"
	 * gives "Report html" + separator + "Report"; other formats only gain the output extension
	 * when it is missing, so "Report" gives "Report.doc" and "Report.doc" stays as it is.
	 */
	public String getUploadFilename(String namePrefix){
		if (this  == HTML || this == XSLFO) {
			return namePrefix + " " + getDisplayName() + File.separator + namePrefix;
		}
		else if (outputExtension != null && namePrefix != null && !namePrefix.endsWith(outputExtension)) {
			return namePrefix + outputExtension;
		}
		return namePrefix;
	}

		
	public String getOutputExtension(){
		return outputExtension;
	}
	
	/**
	 * Only HTML and XSLFO use the zip MIME type, so only they return true.
	 */
	public boolean uploadsAsArchive() {
		return "application/zip".equals(mimeType);
	}
	public String getTemplateExtension(){
		return stylesheetExtension;
	}
	
	public String getMimeType(){
		return mimeType;
	}

	
	public String getFilename(String inputFileName){
		if (fileExtension != null && inputFileName != null && !inputFileName.endsWith(fileExtension)) {
			return inputFileName + fileExtension;	
		}
		return inputFileName;
	}
	
	public String getStylesheetName(String inputFileName){
		if (stylesheetExtension != null && inputFileName != null && !inputFileName.endsWith(stylesheetExtension)) {
			return inputFileName + stylesheetExtension;			
		}
		return inputFileName;
	}
	
	public boolean hasStylesheet(){
		if (stylesheetExtension != null)
			return true;
		return false;
	}
		
	/**
	 * Matches the RPE format name, ignoring case and surrounding spaces; "pdf" returns PDF because
	 * PDF comes before NEW_PDF in values(), and NEW_PDF is matched only by "New PDF".
	 */
	public static OutputFormat getOutputFormat(String output){
		if (output == null || output.length() == 0) 
			return null;
		for (OutputFormat format : OutputFormat.values()){
			if (format.getRPEFormatName().equalsIgnoreCase(output.trim())){
				return format;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first format whose extension ends the name in declaration order, so any ".pdf"
	 * name gives PDF and never NEW_PDF.
	 */
	public static OutputFormat getOutputFormatFromExtension(String fileName){
        for (OutputFormat format : OutputFormat.values()){
            if (fileName.endsWith(format.getFileExtension())) {
                return format;
            }
        }
        return null;
	}
	
	/**
	 * Accepts any of the four names of any format, ignoring case, so "Word", "doc", ".doc" and
	 * ".zip" all return true.
	 */
	public static boolean isAnOutputFormat(String output){
		for (OutputFormat format : OutputFormat.values()){
			if (format.getDisplayName().equalsIgnoreCase(output)){
				return true;
			}
			if (format.getRPEFormatName().equalsIgnoreCase(output)){
				return true;
			}
			if (format.getFileExtension().equalsIgnoreCase(output)){
				return true;
			}
			if (format.getOutputExtension().equalsIgnoreCase(output)){
				return true;
			}
		}
		return false;
	}
}
