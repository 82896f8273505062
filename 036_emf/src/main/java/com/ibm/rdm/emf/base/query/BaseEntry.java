/*
 * Reads a query result entry's name, id, href and link as strings through the Base property keys
 * that BaseQueryManager declares.
 */
package com.ibm.rdm.emf.base.query;

import com.ibm.rdm.repository.client.query.Entry;

public class BaseEntry extends Entry {

	public String getName() {
		return getProperty(BaseQueryManager.NAME_PROPERTY);
	}
	
	public String getID() {
		return getProperty(BaseQueryManager.ID_PROPERTY);
	}
	
	public String getHref() {
		return getProperty(BaseQueryManager.HREF_PROPERTY);
	}
	
	public String getLink() {
		return getProperty(BaseQueryManager.LINK_PROPERTY);
	}
	
	
}
