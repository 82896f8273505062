/*
 * Declares what a search view offers: searching a repository for terms, and opening an advanced
 * search with a resource as context.
 */
package com.ibm.rdm.ui;

import com.ibm.rdm.repository.client.Repository;

public interface SearchView {

	final String ID = "com.ibm.rdm.ui.search.views.SearchBrowserView"; //$NON-NLS-1$
	
	public void performSearch(final Repository repository, final String searchTerms);
	
	public void  performSetContextAndOpenAdvanced(final Repository repository, final String resourceURL);
	
	public void openText();
}
