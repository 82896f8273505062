/*
 * Holds a user name and a password, which the constructor wraps in a Password object; both fields
 * are final and the pair is serializable.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

import java.io.Serializable;

/**
 * A pair of user name and password.
 */
public class Credentials implements Cloneable, Serializable {

	private static final long serialVersionUID = 7712452323225681319L;
	private final String userName;
	private final Password password;
	
	public Credentials(String userName, String password) {
		this.userName = userName;
		this.password = new Password(password);
	}
	
	public String getUserName() {
		return userName;
	}
	
	public Password getPassword() {
		return password;
	}
}
