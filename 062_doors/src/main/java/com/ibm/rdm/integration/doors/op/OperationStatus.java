package com.ibm.rdm.integration.doors.op;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.doors.DoorsIntegrationPlugin;
import com.ibm.rdm.integration.doors.Messages;

import java.util.HashMap;

import org.eclipse.osgi.util.NLS;

public class OperationStatus{
	
	public static final String COMPOSER_ERROR = "error";
	/**
	 * A null code means success, so setting any code, even "CDI-0", makes isSuccess false.
	 */
	private String doorsErrorCode = null; 							//errorcode returned by doors, null is successful
	private String title = null; 									//title of the error
	private String message = null;									//message that could show up in a dialog explaining the error
	private String defaultMessage = null; 							//message used when no specific message is known for the error code
	private HashMap<String, String> params;							//parameters used to build the error message
	private String doorsURL = null;
	
	public OperationStatus(){
		params = new HashMap<String, String>();
	}
	
	public void addFailure(String doorsErrorCode, String defaultMessage){
		this.doorsErrorCode = doorsErrorCode;
		this.defaultMessage = defaultMessage;
	}

	public void addSuccess(String shortName){
	}
	
	public boolean isSuccess(){
		if(doorsErrorCode == null){
			return true;
		}
		return false;
	}
	
	/**
	 * Looks up the returned doors error code to return a localized 
	 * warning message to be displayed to the user
	 * @return localized warning message of the error that happened in doors.
	 */
	public String getMessage(){
		// The reference comparison recomputes the message while it is still the default one, so a
		// specific message can replace it once parameters are known.
		if((message == null) || (message == defaultMessage)){
			this.message = getDoorsErrorMessage(this.getDoorsErrorCode());
		}
		return message;
	}
	
	public void setDoorsURL(String doorsURL){
		this.doorsURL = doorsURL;
	}
	
	public String getDoorsURL(){
		return doorsURL;
	}
	
	public void addParam(String name, String value){
		params.put(name, value);
	}
	
	public String getParam(String name){
		return params.get(name);
	}
	
	public void setDoorsErrorCode(String doorsErrorCode){
		this.doorsErrorCode = doorsErrorCode;
	}
	
	public String getDoorsErrorCode(){
		return doorsErrorCode;
	}
	
	public void setDefaultMessage(String defaultMessage){
		this.defaultMessage = defaultMessage;
	}
	
	public String getDefaultMessage(){
		return defaultMessage;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public String getTitle(){
		if(title == null){
			// The title is set only as a side effect of building the message, which is why the
			// message is built first.
			getMessage();
		}
		return title;
	}
	
	/**
	 * Localized strings to report warning error codes returned by DOORS
	 */
	public String getDoorsErrorMessage(String errorCode) {

		// Codes with no warning, and unknown codes, leave this empty so the default message is
		// used.
		String retVal = "";
		try {
			
			if(errorCode == null || errorCode.equals(COMPOSER_ERROR) || errorCode.equals( "CDI-0")) {
				//no warning
			}
			else if(errorCode.equals( "CDI-1")) { //document already exists
				String param = getParam("name");
				if(param != null)
				{
					int i = param.lastIndexOf("/");
					// Expects a path with a leading slash; for example "/a/b/doc" gives the folder
					// "a/b" and the name "doc". A name with no slash makes substring throw, which
					// is caught below and gives the default message.
					String folderPath = param.substring(1, i);
					String name = param.substring(i+1);
					retVal = NLS.bind(Messages.SyncToDoorsOperation_DocumentAlreadyExists_Message,name, folderPath);
				}
			}
			else if(errorCode.equals( "CDI-2")) { //document is locked
				title = Messages.SyncToDoorsOperation_Document_Locked_Title;
				String param = getParam("name");
				String lock = getParam("lockId");
				if(param != null){
					retVal = NLS.bind(Messages.SyncToDoorsOperation_Document_Locked_Message,param, lock);
				}				
			}			
			else if(errorCode.equals( "CDI-3") || errorCode.equals(  "CDI-7")) { //access denied
				title = Messages.SyncToDoorsOperation_Access_Denied_Title;
				retVal = Messages.SyncToDoorsOperation_Access_Denied_Message;				
			}
			else if(errorCode.equals(  "CDI-4")) {
				//no warning
			}			
			else if(errorCode.equals(  "CDI-5") || errorCode.equals(  "CDI-9")) { //invalid name
				title = Messages.SyncToDoorsOperation_Invalid_Name_Title;
				String param = getParam("name");
				if(param != null)
				{
					retVal = NLS.bind(Messages.SyncToDoorsOperation_Invalid_Name_Message,param);
				}
				else{
					retVal = NLS.bind(Messages.SyncToDoorsOperation_Invalid_Name_Message,"");
				}
			}
			else if(errorCode.equals(  "CDI-6")) { //document doesn't exist
				title = Messages.SyncToDoorsOperation_DocumentDoesntExist_Title;
				retVal = NLS.bind(Messages.SyncToDoorsOperation_DocumentDoesntExist_Message,"");
			}
			else if(errorCode.equals(  "CDI-8") || errorCode.equals(  "CDI-10") || errorCode.equals(  "CDI-11") ||
					errorCode.equals(  "CDI-12") || errorCode.equals(  "CDI-13")) {
				//no warning
			}
			else if(errorCode.equals(  "CDI-14")) { //module has been deleted
				title = Messages.SyncToDoorsOperation_Module_Deleted_Title;
				retVal = NLS.bind(Messages.SyncToDoorsOperation_Module_Deleted_Message,"");
			}
			else if(errorCode.equals(  "CDI-15") || errorCode.equals(  "CDI-16") || errorCode.equals(  "CDI-17") ) {
				//no warning
			}
			else if(errorCode.equals(  "CDI-18")) { //sync already in progress
				title = Messages.SyncToDoorsOperation_SyncInProgress_Title;
				String param = getParam( "userName");
				// A null userName is still bound into the message, so no fallback applies.
				retVal = NLS.bind(Messages.SyncToDoorsOperation_SyncInProgress_Message,param);
			}			
			
		} catch (Exception ex) {
			RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), ex);
		}
		
		// The default message may itself be null, so this method can return null.
		if ((retVal == null) || (retVal.equals(""))) {
			retVal = getDefaultMessage();
		}
		if((title == null) || (title.equals(""))) {
			// The generic failure title applies to every code that did not set its own title.
			title = Messages.SynchronizeAction_Failed;
		}

		return retVal;
	}
}
