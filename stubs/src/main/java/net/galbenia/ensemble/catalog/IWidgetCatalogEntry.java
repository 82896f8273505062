/*
 * Stand-in for the dashboard host's widget catalog (net.galbenia.ensemble.catalog): one widget of
 * a catalog, described in the reader's locale.
 */
package net.galbenia.ensemble.catalog;

import java.util.Collection;
import java.util.Locale;

public interface IWidgetCatalogEntry {

	String getId();

	String getType();

	String getTitle(Locale locale);

	String getDescription(Locale locale);

	String getAuthor(Locale locale);

	Collection<String> getCategories(Locale locale);

	String getIcon(Locale locale);

	String getPreview(Locale locale);

	String getThumbnail(Locale locale);

	Collection<Preference> getPreferences(Locale locale);

	/** The URL of the widget's definition. */
	String getWidgetUri();
}
