package com.ibm.team.enterprise.build.common.buildreport;

/**
 * This class models the basic attributes of a bfile (build file) and 
 * keeps those values in local fields, so that any special handling 
 * of those fields occurs in only one place.
 */
public class BuildFileXMLModel {

    private String buildFile;
    private String buildPath;
    private String parserOutputBuildPath;
    private String promotionBuildPath;
    private String type;
    private String componentUUID;
    private String componentName;
    private String fileUUID;
    private String fileStateUUID;
    private String resourceDefinitionUUID;
    private String resourceDefinitionStateUUID;
    private String module;
    private String pathName;
    private String scmLocation;
    private String serviceProgram;
    /**
     * Stays 0 until set; 0 is not told apart from a real timestamp here.
     */
    private long timestamp;
    private String inputType;
    private String outputType;
    /**
     * Defaults to the string "false" rather than null, so an entry never given a sequential value
     * still reports false.
     */
    private String sequential = Boolean.FALSE.toString();
    private String deployType;
    private String consumableAsSource;
    private String reserved;
    // true when file is hfs
    private boolean hfs;

	/**
	 * This empty constructor is used when an object needs to be populated by
	 * setting values. Proper usage will include a call to the 
	 * 
	 * {@link #setHFS(boolean)} method.
	 */
	public  BuildFileXMLModel(){
		
	}

    /**
     * @return buildfile of input
     * 
     */
    
    public String getBuildFile() {
		// A null build file reads back as the empty string only for HFS entries, so setHFS should
		// be called before this value is read; for other entries null is returned as is.
		if(buildFile == null && isHFS()){
			return ""; //$NON-NLS-1$
		}
		else{
			return buildFile;
		}
	}

    /**
     * @param buildFile - buildfile
     */
	public void setBuildFile(String buildFile) {
		this.buildFile = buildFile;
	}

    /**
     * @return buildpath of input
     */
	public String getBuildPath() {
		// Same rule as the build file: null becomes the empty string only when the HFS flag is
		// set, otherwise null is returned.
		if(buildPath == null && isHFS()){
			return ""; //$NON-NLS-1$
		}
		else{
			return buildPath;
		}
	}

    /**
     * @param buildPath - buildpath
     */
	public void setBuildPath(String buildPath) {
		this.buildPath = buildPath;
	}

	/**
	 * @param parserOutputBuildPath
	 */
	public void setParserOutputBuildPath(String parserOutputBuildPath) {
		this.parserOutputBuildPath = parserOutputBuildPath;
	}
	
	/**
	 * @return parser output build path
	 */
	public String getParserOutputBuildPath() {
		return parserOutputBuildPath;
	}
	
	/**
     * @return promotion build path
	 */
	public String getPromotionBuildPath() {
    	return promotionBuildPath;
	}

	/**
	 * @param promotionBuildPath
	 */
	public void setPromotionBuildPath(String promotionBuildPath) {
		this.promotionBuildPath = promotionBuildPath;	
	}
	
    /**
     * @return type of output
     */
	public String getType() {
		return type;
	}

    /**
     * @param type - output type
     */
	public void setType(String type) {
		this.type = type;
	}

    /**
     * @return Component UUID
     */
	public String getComponentUUID() {
		return componentUUID;
	}

    /**
     * @param componentUUID - Component UUID of output.
     */
	public void setComponentUUID(String componentUUID) {
		this.componentUUID = componentUUID;
	}

    /**
     * @return Component name of output.
     */
	public String getComponentName() {
		return componentName;
	}

    /**
     * @param componentName - Component name of output.
     */
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

    /**
     * @return file UUID of output.
     */
	public String getFileUUID() {
		return fileUUID;
	}

    /**
     * @param fileUUID - File UUID of output.
     */
	public void setFileUUID(String fileUUID) {
		this.fileUUID = fileUUID;
	}

    /**
     * @return file state UUID of output.
     */
	public String getFileStateUUID() {
		return fileStateUUID;
	}

    /**
     * @param fileStateUUID - File state UUID of output.
     */
	public void setFileStateUUID(String fileStateUUID) {
		this.fileStateUUID = fileStateUUID;
	}

	/**
     * @return resourceDefinitionID_ of input
	 */
	public String getResourceDefinitionUUID() {
		return resourceDefinitionUUID;
	}

	/**
	 * @param resourceDefinitionUUID resourceDefinitionID_ of input.
	 */
	public void setResourceDefinitionUUID(String resourceDefinitionUUID) {
		this.resourceDefinitionUUID = resourceDefinitionUUID;
	}

	/**
     * @return resourceDefinitionStateID of input
	 */
	public String getResourceDefinitionStateUUID() {
		return resourceDefinitionStateUUID;
	}

	/**
	 * @param resourceDefinitionStateUUID resourceDefinitionStateID of input.
	 */
	public void setResourceDefinitionStateUUID(String resourceDefinitionStateUUID) {
		this.resourceDefinitionStateUUID = resourceDefinitionStateUUID;
	}

	
    /**
     * @return Module name of input.
     */
	public String getModule() {
		return module;
	}

    /**
     * @param module - Module name of input.
     */
	public void setModule(String module) {
		this.module = module;
	}

    /**
     * @return path name of input.
     */
	public String getPathName() {
		return pathName;
	}

    /**
     * @param pathName - path name of input.
     */
	public void setPathName(String pathName) {
		this.pathName = pathName;
	}

    /**
     * @return SCM location of input.
     */
	public String getScmLocation() {
		return scmLocation;
	}

    /**
     * @param scmLocation - SCM location of input.
     */
	public void setScmLocation(String scmLocation) {
		this.scmLocation = scmLocation;
	}

    /**
     * @return Service program associated with input.
     */
	public String getServiceProgram() {
		return serviceProgram;
	}

    /**
     * @param serviceProgram - service program associated with input.
     */
	public void setServiceProgram(String serviceProgram) {
		this.serviceProgram = serviceProgram;
	}

    /**
     * @return timestamp of file.
     */
	public long getTimestamp() {
		return timestamp;
	}

    /**
     * @param timestamp - timestamp of file.
     */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

    /**
     * @return input type of this entry, either an input or a changed dependency
     */
	public String getInputType() {
		return inputType;
	}

    /**
     * @param inputType
     */
	public void setInputType(String inputType) {
		this.inputType = inputType;
	}

    /**
     * @return an attribute to indicate the type of output
     */
	public String getOutputType() {
		return outputType;
	}

    /**
     * @param outputType
     */
	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	/**
	 * Held as text, not a boolean; the default is "false" and any string passed to the setter is
	 * stored without checking.
	 */
	public String getSequential() {
		return sequential;
	}

	/**
	 * No validation: callers may store values other than "true" or "false".
	 */
	public void setSequential(String sequential) {
		this.sequential = sequential;
	}

	/**
	 * @return the deployType
	 */
	public String getDeployType() {
		return deployType;
	}

	/**
	 * @param deployType the deployType to set
	 */
	public void setDeployType(String deployType) {
		this.deployType = deployType;
	}

	/**
	 * Held as free text with no default, so null until set.
	 */
	public String getConsumableAsSource() {
		return consumableAsSource;
	}

	public void setConsumableAsSource(String consumableAsSource) {
		this.consumableAsSource = consumableAsSource;
	}

	/**
	 * Stored and returned unchanged; nothing in this class reads it.
	 */
	public String getReserved() {
		return reserved;
	}

	public void setReserved(String reserved) {
		this.reserved = reserved;
	}


	/**
	 * @return flag as to whether this is an HFS file
	 */
	public boolean isHFS() {
		return hfs;
	}


	/**
	 * @param hfs - set hfs flag
	 */
	public void setHFS(boolean hfs) {
		this.hfs = hfs;
	}




}
