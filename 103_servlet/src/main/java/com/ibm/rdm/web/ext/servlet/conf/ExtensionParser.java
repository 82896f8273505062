package com.ibm.rdm.web.ext.servlet.conf;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Reads the contributions of extension points declared by "com.ibm.rdm.web.ext.servlet" and caches
 * them by point name.
 */
public final class ExtensionParser
{
    private ExtensionParser() {}

    /**
     * We'll maintain an in-memory cache of JSONArrays of extension bundles.
     */
    static Map<String, JSONArray> extensionCache = new ConcurrentHashMap<String, JSONArray>();

    /**
     * This is a no-cache method of parsing configured extensions.
     * 
     * @param query the extension point name
     * @return the attributes of each contributed element as JSON objects
     */
    protected static JSONArray parseExtensions(String query)
    {
        JSONArray extensions = new JSONArray();

        IConfigurationElement[] contributionConfigs = Platform.getExtensionRegistry().getConfigurationElementsFor("com.ibm.rdm.web.ext.servlet", query); //$NON-NLS-1$
        // Elements with no attributes are skipped, and attributes whose value is null are left out
        // of the object.
        for (IConfigurationElement element : contributionConfigs) {
            String[] attributes = element.getAttributeNames();
            if (attributes != null && attributes.length > 0) {
                JSONObject jsonObject = new JSONObject();
                for (String attribute : attributes) {
                    String value = element.getAttribute(attribute);
                    if (value != null) {
                        jsonObject.put(attribute, value);
                    }
                }
                extensions.add(jsonObject);
            }
        }

        return extensions;
    }

    /**
     * Get the extensions list. This method caches results for faster access.
     * 
     * @param query the extension point name
     * @return the cached or freshly parsed extensions
     */
    public static JSONArray getExtensions(String query)
    {
        JSONArray extensions = extensionCache.get(query);
        if (extensions == null) {
            extensions = ExtensionParser.parseExtensions(query);
            // Only existing extension points are cached, so arbitrary queries cannot grow the
            // cache; unknown names are reparsed on every call. Cached arrays are never refreshed
            // and are shared by all callers.
            if (Platform.getExtensionRegistry().getExtensionPoint("com.ibm.rdm.web.ext.servlet", query) != null) { //$NON-NLS-1$
                extensionCache.put(query, extensions);
            }
        }
        return extensions;
    }

}
