/*
 * Lists the report formats and, for each, the names and extensions used to build local, upload and
 * stylesheet file names, plus the upload MIME type. HTML and XSL-FO upload as zip archives, while
 * DOC and PDF upload under their own extensions.
 */
package com.ibm.rdm.ui.reporting.utils;

public enum OutputFormat{
    DOC("doc", "word", ".doc", ".doc", ".dot", "application/msword"),
    PDF("pdf", "pdf", ".pdf", ".pdf", null,"application/pdf"),
    HTML("html", "html", ".html", ".zip", null, "application/zip"),
    XSLFO("fo", "xslfo", ".fo", ".zip", null,"application/zip");
	
    private String displayName;
    private String rpeFormatName;
    private String fileExtension;
    private String outputExtension;
    private String stylesheetExtension;
    private String mimeType;
    
    /**
     * Argument order: display name, RPE format name, local file extension, upload extension,
     * stylesheet extension or null, MIME type.
     */
    OutputFormat(String displayName, String rpeFormatName, String fileExtension, String outputExtension, String stylesheetExtension, String mimeType){
    	this.displayName = displayName;
    	this.rpeFormatName = rpeFormatName;
    	this.fileExtension = fileExtension;
    	this.outputExtension = outputExtension;
    	this.stylesheetExtension = stylesheetExtension;
    	this.mimeType = mimeType;
    }
    
    public String getDisplayName() {
		return displayName;
	}
    public String getRPEFormatName(){
    	return rpeFormatName;
    }
    public String getFileExtension(){
    	return fileExtension;
    }
    
    /**
     * Appends the upload extension unless it is already there, e.g. HTML turns "report" into
     * "report.zip" and leaves "report.zip" as is; a null prefix comes back unchanged.
     */
    public String getUploadFilename(String namePrefix){
    	if (outputExtension != null && namePrefix != null)
    		if (!namePrefix.endsWith(outputExtension))
       			return (namePrefix + outputExtension);
    	return namePrefix;
    }
    
    public String getOutputExtension(){
    	return outputExtension;
    }
    public boolean uploadsAsArchive(){
    	return "application/zip".equals(mimeType);
    }
    
    public String getTemplateExtension(){
    	return stylesheetExtension;
    }
    public String getMimeType(){
    	return mimeType;
    }
    
    /**
     * Same rule with the local extension: HTML turns "report" into "report.html".
     */
    public String getFilename(String inputFileName){
    	if (fileExtension != null && inputFileName != null)
    		if (!inputFileName.endsWith(fileExtension))
    			return (inputFileName + fileExtension);
    	return inputFileName;
    }
    public String getStylesheetName(String inputFileName){
    	if (stylesheetExtension != null && inputFileName != null)
    		if (!inputFileName.endsWith(stylesheetExtension))
    			return (inputFileName + stylesheetExtension);
    	return inputFileName;
    }
    
    /**
     * Only DOC has a stylesheet extension (".dot"), so only DOC returns true.
     */
    public boolean hasStylesheet(){
    	if (stylesheetExtension != null)
    		return true;
    	return false;
    }
}
