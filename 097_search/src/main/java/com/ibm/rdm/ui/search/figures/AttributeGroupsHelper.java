/*
 * Looks up an attribute group style by token and project. DEFAULT delegates to the shared
 * AttributeGroupStyleQueryManager instance, and code that takes this interface can be given a
 * different lookup instead.
 */
package com.ibm.rdm.ui.search.figures;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.repository.client.Project;

import java.io.IOException;

public interface AttributeGroupsHelper {
	
	/**
	 * Lookup failures surface as IOException.
	 */
	public AttributeGroupStyle getCachedStyle(final String nextToken,final Project project) throws IOException;
	
	public static final AttributeGroupsHelper DEFAULT=new AttributeGroupsHelper() {
		
		public AttributeGroupStyle getCachedStyle(final String nextToken,final Project project) throws IOException {
			return  AttributeGroupStyleQueryManager.getInstance().getCachedStyle(nextToken,project);
		}
	};

}
