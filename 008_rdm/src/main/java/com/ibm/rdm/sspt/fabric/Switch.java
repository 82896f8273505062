/*
 * Holds a switch's IP address, model, user ID and password as strings that start empty; every
 * setter ignores null, so the getters never return null.
 */
package com.ibm.rdm.sspt.fabric;

/*
 * Switch Object
 */
public class Switch{
	public Switch() {
		
		super();
		
	}
	
	public String getIpAddress() {
		return ipAddress;
	}

	public String getModel() {
		return model;
	}

	public String getPassWord() {
		return passWord;
	}

	public String getUserId() {
		return userId;
	}

	public void setIpAddress(String iaddress){
		// A null argument leaves the previous value, initially the empty string, in place.
		if(iaddress != null)
		ipAddress = iaddress;
	}

	public void setModel(String model) {
		if(model != null)
		this.model = model;
	}

	public void setPassWord(String passWord) {
		if(passWord != null)
		this.passWord = passWord;
	}

	public void setUserId(String userId) {
		if(userId != null)
		this.userId = userId;
	}



private String ipAddress = "";
private String userId = "";
private String passWord = "";
private String model = "";
}
