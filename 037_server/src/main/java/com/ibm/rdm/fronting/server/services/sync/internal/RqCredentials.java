/*
 * Holds a sync worker's user name and password, with the password wrapped in an RqPassword by the
 * constructor; both fields are final and have no setters.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import java.io.Serializable;

/**
 * Sync Worker Credentials
 *
 */
public class RqCredentials implements Cloneable,  Serializable {
   
    private static final long serialVersionUID = 7712452323225681319L;

    private final String userName;
    private final RqPassword password;
    
	public RqCredentials(String userName, String password) {
	    this.userName = userName;
	    this.password = new RqPassword(password);
	}

	public String getUserName() {
		return userName;
	}

	public RqPassword getPassword() {
		return password;
	}
}
