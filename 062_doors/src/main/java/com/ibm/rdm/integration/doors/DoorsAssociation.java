package com.ibm.rdm.integration.doors;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.link.ClientLink;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Links a resource URL to a DOORS document, identified by the URN taken from a redirector URL.
 */
public class DoorsAssociation {
	
	private final static String REST_URL = "/iss/rest/documents/";
	private final static String ATTACHMENT_URL = "/iss/rest/documentMapping/";
	private final static String EXTENSION = ".media";
	
	private String rrcURL;
	private String redirectorURL;
	private String doorsURN;
	private String server;
	private String nameInDoors;
	
	private ClientLink link;
	
	//the connection which will be used to communicate with the DOORS server
	private DoorsConnection con;
	
	public DoorsAssociation(DoorsConnection con, String rrcURL, String doorsRedirectURL) {
		setConnection(con);
		this.rrcURL = rrcURL;
		this.redirectorURL = doorsRedirectURL;
		this.server = con.getServer();
		// A null redirect URL leaves doorsURN null, which makes exists() return false.
		if(doorsRedirectURL != null)
			this.doorsURN = findDoorsURN(doorsRedirectURL);
	}
	
private String findDoorsURN(String s)
{
	// Only text after the last "urn=" is kept, then URL-encoded so it can sit in a REST path. When
	// the marker is missing or at index 0, the input comes back unchanged and unencoded.
	int redirectedURL = s.lastIndexOf("urn=");
	if(redirectedURL > 0) {
		s = s.substring(redirectedURL + 4);
		try {
			s = URLEncoder.encode(s,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 encoding fails, the raw substring is kept rather than dropping the URN.
			RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), e);
		}
	}
	
	return s;
}
	
    public String getRRCURL() {
    	return rrcURL;
    }
    
    public String getDoorsURN() {
    	return doorsURN;
    }
    
    public String getDoorsRestURL() {
    	// Built from the server and the URN without any checks, so a null URN gives a path ending
    	// in "null.media".
    	return server + REST_URL +  doorsURN + EXTENSION;
    }
    
    public void setDoorsClientURL(String doorsRedirectURL) {
    	this.redirectorURL = doorsRedirectURL;
    	if(doorsRedirectURL != null)
    		this.doorsURN = findDoorsURN(doorsRedirectURL);
    }
    
    public String getDoorsClientURL() {
    	return redirectorURL;
    }
    
    public String getDoorsAttachmentURL() {
    	return server + ATTACHMENT_URL +  doorsURN + EXTENSION;
    }
    
    public void setNameInDoors(String nameInDoors) {
    	this.nameInDoors = nameInDoors;
    }
    
    //we check to see if the name in doors was set.
    //if not we assume that the name in DOORS is the same as the label of the link
    public String getNameInDoors() {
    	// The label is copied in only once. A later setLink does not change a name that is already
    	// cached.
    	if(nameInDoors == null && link != null) {
    		nameInDoors = link.getLabel();
    	}
    	
    	return nameInDoors;
    }
    
    public void setLink(ClientLink link) {
    	this.link = link;
    }
    
    public ClientLink getLink() {
    	return this.link;
    }
    
    public boolean exists() {
    	if(doorsURN != null) 
    		return true;
    	
    	return false;
    }
    
    public void setConnection(DoorsConnection con) {
    	this.con = con;
    	this.server = con.getServer();
    }
    
    public DoorsConnection getConnection() {
    	return this.con;
    }
    
    public int hashCode() {
    	int result = (rrcURL == null) ? 0 : rrcURL.hashCode();
    	return 31 * result + ((doorsURN == null) ? 0 : doorsURN.hashCode());
    }
    
    /**
     * Two associations match when their RRC URLs are equal and their URNs are equal or both null.
     * The connection and server are not compared, and hashCode is built from the same two fields.
     */
    public boolean equals(Object o) {
    	if(o == null)
    		return false;
    	if(o instanceof DoorsAssociation) {
    		DoorsAssociation assoc = (DoorsAssociation)o;
    		
    		// This throws if this object's RRC URL is null.
    		if(this.getRRCURL().equals(assoc.getRRCURL())) {
    			if(this.getDoorsURN() != null && this.getDoorsURN().equals(assoc.getDoorsURN())) 
    				return true;
    			if(this.getDoorsURN() == null && assoc.getDoorsURN() == null)
    				return true;
    		} 
    		
    	} 
    	
    	return false;
    }

	
}
