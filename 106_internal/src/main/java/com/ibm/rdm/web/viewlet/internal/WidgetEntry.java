/*
 * Base catalog entry that turns the fields set by each subclass constructor into catalog values.
 * Message keys become localized text through Messages, and relative resource paths become URLs by
 * prefixing urlRoot and the bundle path. Subclasses set id, both message keys, iconPath,
 * previewPath and definitionPath; thumbnailPath may stay null.
 */
package com.ibm.rdm.web.viewlet.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import net.galbenia.ensemble.catalog.IWidgetCatalogEntry;
import net.galbenia.ensemble.catalog.Preference;

public abstract class WidgetEntry implements IWidgetCatalogEntry
{
	protected String id;
	protected String descriptionMsgKey;
	protected String titleMsgKey;
	protected String iconPath;
	protected String previewPath;
	protected String thumbnailPath;
	protected String definitionPath;
	protected String urlRoot;

	/**
	 * Service segment used for definitions that ViewletService must localize before they are
	 * served.
	 */
	private static String viewletService = "ViewletService";
	
	public WidgetEntry (String urlRoot)
	{
		this.urlRoot = urlRoot;
	}

	public String getAuthor (Locale locale)
	{
		return null;
	}

	public Collection<String> getCategories (Locale locale)
	{
		return Arrays.asList(new String[] { Messages.getString("category.rm", locale)});
	}

	public String getDescription (Locale locale)
	{
		return Messages.getString(this.descriptionMsgKey, locale);
	}

	public String getIcon (Locale locale)
	{
		// For urlRoot "/rm" this yields "/rm/web/com.ibm.rdm.web.viewlet" followed by the icon
		// path.
		return urlRoot + Constants.BUNDLE_PATH_PREFIX + iconPath;
	}

	public String getId ()
	{
		return this.id;
	}

	public Collection<Preference> getPreferences (Locale locale)
	{
		return Collections.emptyList();
	}

	public String getPreview (Locale locale)
	{
		return urlRoot + Constants.BUNDLE_PATH_PREFIX + previewPath;
	}

	public String getThumbnail (Locale locale)
	{
		if (thumbnailPath != null) {
			return urlRoot + Constants.BUNDLE_PATH_PREFIX + thumbnailPath;
		} else {
			return null;
		}
	}

	public String getTitle (Locale locale)
	{
		return Messages.getString(this.titleMsgKey, locale);
	}

	public String getType ()
	{
		return Constants.TYPE_VIEWLET;
	}

	public String getWidgetUri ()
	{
		try {
			// These three definitions contain placeholders, so they go through ViewletService. For
			// urlRoot "/rm" the result is
			// "/rm/ViewletService/WelcomeDefinition.json?webUIRoot=%2Frm". All other definitions
			// are served straight from the bundle path.
			if (definitionPath.equals("/WelcomeDefinition.json") || 
					definitionPath.equals("/RecentRequirementsDefinition.json") ||
					definitionPath.equals("/ReqWithImplWorkItemsDefinition.json")) {
				return urlRoot + "/" + viewletService + definitionPath + "?webUIRoot=" + URLEncoder.encode(urlRoot, "UTF-8");
 			} else {
				return urlRoot + Constants.BUNDLE_PATH_PREFIX + definitionPath + "?webUIRoot=" + URLEncoder.encode(urlRoot, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, the stack trace is printed and the method falls through to return
			// null.
			e.printStackTrace();
		}
		return null;
	}
}
