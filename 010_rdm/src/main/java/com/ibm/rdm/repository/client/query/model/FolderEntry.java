/*
 * Entry type for folders: describe requests keep only URL, name, summary, parent folder and
 * content type, and DescribeResults drops other returned properties except attribute group values.
 */
package com.ibm.rdm.repository.client.query.model;

import com.ibm.rdm.repository.client.query.model.properties.FolderProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

public class FolderEntry extends Entry {

	public static QueryProperty[] SUPPORTED_FETCH_PROPERTIES = new QueryProperty[] {
		ResourceProperties.URL,
		FolderProperties.NAME,
		FolderProperties.SUMMARY,
		ResourceProperties.PARENT_FOLDER,
        ResourceProperties.CONTENT_TYPE
	};

	@Override
	public QueryProperty[] getPropertiesForDescribe() {
		return SUPPORTED_FETCH_PROPERTIES;
	}
	
}
