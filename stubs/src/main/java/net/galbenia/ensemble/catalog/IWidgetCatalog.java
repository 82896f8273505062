/*
 * Stand-in for the dashboard host's widget catalog (net.galbenia.ensemble.catalog): an
 * application's catalog of the widgets it offers to dashboards.
 */
package net.galbenia.ensemble.catalog;

import java.util.Collection;

public interface IWidgetCatalog {

	Collection<IWidgetCatalogEntry> getEntries();

	/**
	 * The root URL of the application, which the entries' URLs are built on; set by the host
	 * before it reads the entries.
	 */
	void setUrlRoot(String urlRoot);
}
