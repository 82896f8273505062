/*
 * Stand-in for the dashboard host's widget catalog service (net.galbenia.ensemble.catalog): answers
 * GET with the entries of the catalogs it serves, described in the request's locale, as a JSON
 * array of objects (id, type, title, description, author, categories, icon, preview, thumbnail,
 * widgetUri; members without a value are left out).
 */
package net.galbenia.ensemble.catalog;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WidgetCatalogServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final transient List<IWidgetCatalog> catalogs;

	/**
	 * @param urlRoot the root URL of the application the catalogs belong to
	 */
	public WidgetCatalogServlet(String urlRoot, IWidgetCatalog... catalogs) {
		this.catalogs = Arrays.asList(catalogs);
		for (IWidgetCatalog catalog : catalogs) {
			catalog.setUrlRoot(urlRoot);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Locale locale = request.getLocale();
		JSONArray entries = new JSONArray();
		for (IWidgetCatalog catalog : catalogs) {
			for (IWidgetCatalogEntry entry : catalog.getEntries()) {
				JSONObject json = new JSONObject();
				put(json, "id", entry.getId()); //$NON-NLS-1$
				put(json, "type", entry.getType()); //$NON-NLS-1$
				put(json, "title", entry.getTitle(locale)); //$NON-NLS-1$
				put(json, "description", entry.getDescription(locale)); //$NON-NLS-1$
				put(json, "author", entry.getAuthor(locale)); //$NON-NLS-1$
				if (entry.getCategories(locale) != null) {
					JSONArray categories = new JSONArray();
					categories.addAll(entry.getCategories(locale));
					json.put("categories", categories); //$NON-NLS-1$
				}
				put(json, "icon", entry.getIcon(locale)); //$NON-NLS-1$
				put(json, "preview", entry.getPreview(locale)); //$NON-NLS-1$
				put(json, "thumbnail", entry.getThumbnail(locale)); //$NON-NLS-1$
				put(json, "widgetUri", entry.getWidgetUri()); //$NON-NLS-1$
				entries.add(json);
			}
		}
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("application/json; charset=UTF-8"); //$NON-NLS-1$
		Writer out = response.getWriter();
		entries.serialize(out, true);
		out.flush();
	}

	private static void put(JSONObject json, String name, String value) {
		if (value != null) {
			json.put(name, value);
		}
	}
}
