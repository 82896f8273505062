/*
 * Lazily builds a catalog of five widget entries, each constructed with the configured URL root,
 * and hands back that same list on every later request. setUrlRoot must run before the first
 * getEntries call, because the entries capture the root only when they are created.
 */
package com.ibm.rdm.widgetcatalog.internal;

import com.ibm.rdm.web.viewlet.internal.MyProjectsEntry;
import com.ibm.rdm.web.viewlet.internal.MyReviewsEntry;
import com.ibm.rdm.web.viewlet.internal.RecentCommentsEntry;
import com.ibm.rdm.web.viewlet.internal.RecentRequirements;
import com.ibm.rdm.web.viewlet.internal.ReqWithImplWorkItemsEntry;

import java.util.ArrayList;
import java.util.Collection;

import net.galbenia.ensemble.catalog.IWidgetCatalog;
import net.galbenia.ensemble.catalog.IWidgetCatalogEntry;

/**
 * RDM widget catalog
 */
public class WidgetCatalog implements IWidgetCatalog {

	private String urlRoot;
	private Collection<IWidgetCatalogEntry> entries;
	
	/**
	 * Synchronized so that concurrent first calls create the list only once.
	 */
	public synchronized  Collection<IWidgetCatalogEntry> getEntries() {
		if (entries == null) {
			entries = new ArrayList<IWidgetCatalogEntry>();
			entries.add(new MyProjectsEntry(urlRoot));
			entries.add(new MyReviewsEntry(urlRoot));
			entries.add(new RecentCommentsEntry(urlRoot));
			entries.add(new RecentRequirements(urlRoot));
			entries.add(new ReqWithImplWorkItemsEntry(urlRoot));
	}
		return entries;
	}

	/**
	 * Has no effect on entries that were already built.
	 */
	public void setUrlRoot(String urlRoot) {
		this.urlRoot = urlRoot;
	}
}
