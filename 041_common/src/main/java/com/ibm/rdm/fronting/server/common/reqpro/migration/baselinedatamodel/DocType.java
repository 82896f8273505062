package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

/**
 * Plain holder of document type metadata. Every field is null until set, and nothing is validated.
 */
public class DocType {
	
	/**
	 * The DocType GUID
	 */
	private String sGUID;
	
	/**
	 * The DocType Name
	 */
	private String sName;
	
	/**
	 * The DocType Description
	 */
	private String sDesc;
	
	/**
	 * The DocType File Extension
	 */
	private String sFileExt;
	
	/**
	 * The DocType Default Requirement Type Name
	 */
	private String sDefReqTypeNmae;

	/**
	 * The DocType Template Name
	 */
	private String sTemplateName;
	
	/**
	 * The DocType Template Description
	 */
	private String sTemplateDesc;
	
	/**
	 * The DocType Template File Name
	 */
	private String sTemplateFileName;

	/**
	 * The DocType Template Help File Name
	 */
	private String sTemplateHelpFile;

	/**
	 * The DocType Default Requirement Type GUID
	 */
	private String sDefReqTypeGUID;
	
	/**
	 * This method gets the DocType GUID
	 * 
	 * @return  A String holding the DocType GUID
	 */
	public String getGUID(){
		// Like every getter in this class, this returns null until the matching setter has been
		// called.
		return sGUID;
	}
	
	/**
	 * This method sets the GUID of the DocType
	 * 
	 * @param sRTGuid
	 */
	public void setGUID( String sRTGuid) {
		this.sGUID = sRTGuid;
		return;
	}

	/**
	 * This method gets the DocType Name
	 * 
	 * @return  A String holding the DocType Name
	 */
	public String getName(){
		return sName;
	}
	
	/**
	 * This method sets the Name of the DocType
	 * 
	 * @param sRTName
	 */
	public void setName( String sRTName) {
		this.sName = sRTName;
		return;
	}

	/**
	 * This method gets the DocType Description
	 * 
	 * @return  A String holding the DocType Desc
	 */
	public String getDesc(){
		return sDesc;
	}
	
	/**
	 * This method sets the Desc of the DocType
	 * 
	 * @param sRTDesc
	 */
	public void setDesc( String sRTDesc) {
		this.sDesc = sRTDesc;
		return;
	}	
	/**
	 * This method gets the DocType FileExt
	 * 
	 * @return  A String holding the DocType FileExt
	 */
	public String getFileExt(){
		return sFileExt;
	}
	
	/**
	 * This method sets the FileExt of the DocType
	 * 
	 * @param sDTFileExt
	 */
	public void setFileExt( String sDTFileExt) {
		// The extension is stored exactly as given. Nothing adds or strips a leading dot or
		// changes its case.
		this.sFileExt = sDTFileExt;
		return;
	}
	
	/**
	 * This method gets the DocType DefReqTypeNmae
	 * 
	 * @return  A String holding the DocType DefReqTypeNmae
	 */
	public String getDefReqTypeNmae(){
		// The name keeps its spelling as "Nmae", so callers have to use this exact accessor name.
		return sDefReqTypeNmae;
	}
	
	
	/**
	 * This method sets the DefReqTypeNmae of the DocType
	 * 
	 * @param sDTDefReqTypeNmae
	 */
	public void setDefReqTypeNmae( String sDTDefReqTypeNmae) {
		// The default requirement type is held here as a name and in sDefReqTypeGUID as a GUID.
		// The two are set separately, and nothing checks that they refer to the same type.
		this.sDefReqTypeNmae = sDTDefReqTypeNmae;
		return;
	}
	
	/**
	 * This method gets the DocType TemplateName
	 * 
	 * @return  A String holding the DocType TemplateName
	 */
	public String getTemplateName(){
		return sTemplateName;
	}
	
	
	/**
	 * This method sets the TemplateName of the DocType
	 * 
	 * @param sDTTemplateName
	 */
	public void setTemplateName( String sDTTemplateName) {
		// The template name, description, file name and help file are four separate fields. Any of
		// them can be set while the rest stay null.
		this.sTemplateName = sDTTemplateName;
		return;
	}
	
	/**
	 * This method gets the DocType TemplateDesc
	 * 
	 * @return  A String holding the DocType TemplateDesc
	 */
	public String getTemplateDesc(){
		return sTemplateDesc;
	}
	
	/**
	 * This method sets the TemplateDesc of the DocType
	 * 
	 * @param sDTTemplateDesc
	 */
	public void setTemplateDesc( String sDTTemplateDesc) {
		this.sTemplateDesc = sDTTemplateDesc;
		return;
	}
	
	/**
	 * This method gets the DocType TemplateFileName
	 * 
	 * @return  A String holding the DocType TemplateFileName
	 */
	public String getTemplateFileName(){
		return sTemplateFileName;
	}
	
	/**
	 * This method sets the TemplateFileName of the DocType
	 * 
	 * @param sDTTemplateFileName
	 */
	public void setTemplateFileName( String sDTTemplateFileName) {
		// The file name is kept as plain text and is not checked against any file.
		this.sTemplateFileName = sDTTemplateFileName;
		return;
	}	
	
	/**
	 * This method gets the DocType TemplateHelpFile
	 * 
	 * @return  A String holding the DocType TemplateHelpFile
	 */
	public String getTemplateHelpFile(){
		return sTemplateHelpFile;
	}
	
	
	/**
	 * This method sets the TemplateHelpFile of the DocType
	 * 
	 * @param sDTTemplateHelpFile
	 */
	public void setTemplateHelpFile( String sDTTemplateHelpFile) {
		// Like the template file name, this is stored as given with no check that the file exists.
		this.sTemplateHelpFile = sDTTemplateHelpFile;
		return;
	}
	
	/**
	 * This method gets the DocType DefReqTypeGUID
	 * 
	 * @return  A String holding DocType DefReqTypeGUID
	 */
	public String getDefReqTypeGUID(){
		return sDefReqTypeGUID;
	}
	
	
	/**
	 * This method sets the DefReqTypeGUID of the DocType
	 * 
	 * @param sDTDefReqTypeGUID
	 */
	public void setDefReqTypeGUID( String sDTDefReqTypeGUID) {
		// Setting this does not update the default requirement type name, so the two can disagree.
		this.sDefReqTypeGUID = sDTDefReqTypeGUID;
		return;
	}
	
}
