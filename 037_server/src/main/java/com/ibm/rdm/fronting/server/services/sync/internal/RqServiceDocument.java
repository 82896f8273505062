package com.ibm.rdm.fronting.server.services.sync.internal;

/**
 * This class represents the Java equivalent of the Composer service document.
 */
public class RqServiceDocument implements Comparable<RqServiceDocument> {
	
	private final String composerProjectName;
	private final String reqProProjectName;
	private final String composerAddress;
	private final String reqProPassword;
	private final Boolean reqProPull;
	private final Boolean reqProPush;
	private final String reqProAddress;
	private final Boolean reqProShadowing;
	private final String reqProUsername;
	private final String lastReqProSync;
	private final String composerProjectId;
	private final String reqProProjectId;
	
	/**
	 * Constructor, constructs a service document object from the XML passed via the xmlReq parameter.
	 * 
	 * @param xmlReq
	 *            XML of the service document
	 * @throws RqException
	 * @throws RqServiceDocumentUnavailableException 
	 */
	RqServiceDocument(String xmlReq) throws RqException, RqServiceDocumentUnavailableException {
		// Each field takes the attribute from the first Project element where it is non-empty,
		// which lets several Project elements together make up one document.
		RqXMLUtil xmlUtil = new RqXMLUtil(xmlReq);
		composerProjectName =
			xmlUtil.getNodeString("//Project[@Name!='']/@Name"); //$NON-NLS-1$
		reqProProjectName =
			xmlUtil.getNodeString("//Project[@ReqProName!='']/@ReqProName"); //$NON-NLS-1$
		composerAddress =
			xmlUtil.getNodeString("//Project[@RepositoryAddress!='']/@RepositoryAddress"); //$NON-NLS-1$
		reqProPassword =
			xmlUtil.getNodeString("//Project[@ReqProPassword!='']/@ReqProPassword"); //$NON-NLS-1$

		String xPullExpression = "//Project[@ReqProPull!='']/@ReqProPull"; //$NON-NLS-1$
		String pull = xmlUtil.getNodeString(xPullExpression);
		// Any value other than "true" or "false", ignoring case, becomes false, so a malformed
		// flag turns the option off rather than failing.
		reqProPull = isBoolean(pull);
		
		String xPushExpression = "//Project[@ReqProPush!='']/@ReqProPush"; //$NON-NLS-1$
		String push = xmlUtil.getNodeString(xPushExpression);
		reqProPush = isBoolean(push);
			
		reqProAddress =
		xmlUtil.getNodeString("//Project[@ReqProServer!='']/@ReqProServer"); //$NON-NLS-1$

		String xShadowingExpression = "//Project[@ReqProShadowing!='']/@ReqProShadowing"; //$NON-NLS-1$
		String shadowing = xmlUtil.getNodeString(xShadowingExpression);
		reqProShadowing = isBoolean(shadowing);
		
		reqProUsername =
		xmlUtil.getNodeString("//Project[@ReqProUsername!='']/@ReqProUsername"); //$NON-NLS-1$

		lastReqProSync =
			xmlUtil.getNodeString("//Project[@LastReqProSync!='']/@LastReqProSync"); //$NON-NLS-1$

		composerProjectId =
			xmlUtil.getNodeString("//Project[@ProjectId!='']/@ProjectId"); //$NON-NLS-1$
		reqProProjectId =
			xmlUtil.getNodeString("//Project[@ReqProProjectId!='']/@ReqProProjectId"); //$NON-NLS-1$

	}

	/**
	 * Get the Composer project name from the service document.
	 * 
	 * @return the Composer project name.
	 */
	public String getComposerProjectName() {
		return composerProjectName;
	}

	/**
	 * Get the ReqPro project from the service document.
	 * 
	 * @return the ReqPro project.
	 */
	public String getReqProProjectName() {
		return reqProProjectName;
	}

	/**
	 * Get the Composer address from the service document.
	 * 
	 * @return the Composer address.
	 */
	public String getComposerAddress() {
		return composerAddress;
	}

	/**
	 * Get the ReqPro password from the service document.
	 * 
	 * @return the ReqPro password.
	 */
	public String getReqProPassword() {
		return reqProPassword;
	}

	/**
	 * Get the flag to pull from ReqPro as part of the service document.
	 * 
	 * @return the flag to pull from ReqPro as part of the service document.
	 */
	public Boolean getReqProPull() {
		return reqProPull;
	}

	/**
	 * Get the flag to push to ReqPro as part of the service document.
	 * 
	 * @return the flag to push to ReqPro as part of the service document.
	 */
	public Boolean getReqProPush() {
		return reqProPush;
	}
	
	/**
	 * Get the ReqPro address from the service document.
	 * 
	 * @return the ReqPro address.
	 */
	public String getReqProAddress() {
		return reqProAddress;
	}

	/**
	 * Get shadowing from the service document.
	 * 
	 * @return whether shadowing is enabled.
	 */
	public Boolean getReqProShadowing() {
		return reqProShadowing;
	}
	
	/**
	 * Get the ReqPro username from the service document.
	 * 
	 * @return the ReqPro username.
	 */
	public String getReqProUsername() {
		return reqProUsername;
	}

	/**
	 * Get the date of the last recorded ReqPro synchronization as part of the service document.
	 * 
	 * @return the date of the last recorded ReqPro synchronization as part of the service document.
	 */
	public String getLastReqProSync() {
		return lastReqProSync;
	}

	/**
	 * Get the unique Composer project identifer.
	 * 
	 * @return the unique Composer project identifier.
	 */
	public String getComposerProjectId() {
		return composerProjectId;
	}

	/**
	 * Get the unique ReqPro project identifier.
	 * 
	 * @return the unique ReqPro project identifier
	 */
	public String getReqProProjectId() {
		return reqProProjectId;
	}

	/**
	 * Accepts only "true" or "false", ignoring case, and returns false for anything else; text
	 * must not be null, or compareToIgnoreCase throws.
	 */
	private Boolean isBoolean(String text){
		Boolean bool = false;
		if(text.compareToIgnoreCase(new Boolean(true).toString()) == 0 ||
				text.compareToIgnoreCase(new Boolean(false).toString()) == 0){
			bool = Boolean.valueOf(text);
		} 
		return bool;
	}
	
	/**
	 * Orders documents by Composer project name only, so two documents for the same project
	 * compare as equal.
	 */
	public int compareTo(RqServiceDocument o) {
		return (this.getComposerProjectName().compareTo(o.getComposerProjectName()));
	}
	
}
