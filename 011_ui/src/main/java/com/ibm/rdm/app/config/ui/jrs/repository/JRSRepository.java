/*
 * Supplies a repository's address, as text and as a URL, with its credentials.
 */
package com.ibm.rdm.app.config.ui.jrs.repository;

import java.net.URL;

public interface JRSRepository{
	
	public String getURL();
	
	public URL getRealURL();
	
	public String getUserId();
	
	public String getPassword();
}
