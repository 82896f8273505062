/*
 * Helpers for taking apart and building the URLs the service works with: finding the context root
 * (the first path segment), stripping it to build absolute URLs, mapping item handles to and from
 * OSLC resource URIs, and parsing query strings into multi-valued parameter maps. The query
 * parsers share one splitter; the URI variant adds percent-decoding and merges names that decode
 * alike. All members are static and hold no state.
 */
package com.ibm.rqm.service.util;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for dealing with URLs
 *
 */
public class URLUtil
{

    public static final String FWD_SLASH = "/";

    public static final String DEFAULT_CTX_ROOT = "/qm";

    /**
     * The service path constants begin with a slash and are appended after the context, which
     * getContext returns without a leading slash.
     */
    public static final String INTEGRATION_SVC_PATH = "/service/com.ibm.rqm.integration.service.IIntegrationService";

    public static final String ATTACHMENT_SVC_PATH = "/service/com.ibm.rqm.planning.service.internal.rest.IAttachmentRestService";

    public static String getContextRoot(final String urlString) {
        if (isValidUrl(urlString)) {
            try {
                final URL url = new URL(urlString);
                String path = url.getPath();
                if (!com.ibm.rqm.string.StringUtils.isSet(path)) {
                    return null;
                }
                path = path.trim();
                if (FWD_SLASH.equals(path)) {
                    return null;
                }
                if (path.startsWith(FWD_SLASH)) {
                    path = path.substring(1);
                }
                if (!path.contains(FWD_SLASH)) {
                    return path;
                }
                return path.substring(0, path.indexOf(FWD_SLASH));
            } catch (final MalformedURLException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * True only for a set string that java.net.URL accepts, which checks for a known protocol, not
     * whether the host exists.
     */
    public static boolean isValidUrl(final String url) {
        boolean isValid = false;

        if(com.ibm.rqm.string.StringUtils.isSet(url)) {
            try {

                new URL(url);
                isValid = true;
            } catch (final MalformedURLException e) {
                isValid = false;
            }
        }

        return isValid;
    }

    public static String getContext(final URL url) {
        return getContext(url.getPath().trim());
    }

    /**
     * Unlike getContextRoot this never returns null: null, empty or "/" give the default "/qm"
     * with its slash, while other inputs give the first segment without one, e.g. "/qm/service/x"
     * gives "qm".
     */
    public static String getContext(String path) {
        if ((path == null) || (path.length() == 0) || "/".equals(path)) {
            return "/qm";
        }
        if (path.startsWith("/")) {
            return path.substring(1).split("/")[0];
        }
        if (path.contains("/")) {
            return path.split("/")[0];
        }
        return path;
    }

    public static String addContext(final URL url, final String suffix) {
        return getContext(url) + suffix;
    }

    public static String stripContext(final String url) {
        final String context = getContext(url);
        // Keeps what follows the first occurrence of the context text, e.g. "/qm/service/x" has
        // context "qm" at index 1 and gives "/service/x".
        return url.substring(url.indexOf(context) + context.length());
    }

    /**
     * Example: a URL whose path is "/qm/web" gives
     * "qm/service/com.ibm.rqm.integration.service.IIntegrationService", with no leading slash.
     */
    public static String getIntegrationServicePath(final URL url) {
        return getContext(url) + INTEGRATION_SVC_PATH;
    }

    /**
     * Return an absolute URL built from the public URL and the given path,
     * with the path's first segment (its context root) removed.
     */
    public static String getAbsoluteURL(final String publicURL, final String path) {
        String baseURL = new String(publicURL);
        if (baseURL.endsWith(URLUtil.FWD_SLASH)) {
            baseURL = baseURL.substring(0, baseURL.length() - 1);
        }
        String relPath = URLUtil.stripContext(path);
        if (!relPath.startsWith(URLUtil.FWD_SLASH)) {
            relPath = URLUtil.FWD_SLASH + relPath;
        }
        // normalize removes "." and ".." segments from the joined URL.
        return URI.create(baseURL + relPath).normalize().toString();
    }

    public static URI toOslcURI(final String publicURL, final IProjectAreaHandle project, final IItemHandle itemHandle) {
        IItemType type = itemHandle.getItemType();
        // publicURL is placed directly before "oslc_qm", so it must end with a slash; the last two
        // segments are the item type's "namespace.name" and the item UUID.
        String oslcURL = MessageFormat.format("{0}oslc_qm/contexts/{1}/resources/{2}.{3}/{4}", 
                publicURL, project.getItemId().getUuidValue(), type.getNamespaceURI(), type.getName(), itemHandle.getItemId().getUuidValue());
        return URI.create(oslcURL);
    }

    public static IItemHandle fromOslcURI(final URI oslcURI) {
        // Reverses toOslcURI by reading only the last two path segments, the type name and the
        // item UUID; the project segment is not used.
        String[] parts = oslcURI.getPath().split("/");
        String fqItemType = parts[parts.length - 2];
        String itemId = parts[parts.length - 1];

        IItemType type = ItemUtil.nameToItemType(fqItemType);
        IItemHandle handle = type.createItemHandle(UUID.valueOf(itemId), null);

        return handle;
    }

    public static Map<String, String[]> resolveParameterMap(final URL url) {
        Map<String, String[]> parameterMap = new HashMap<String, String[]>();

        if (url != null) {
            // URL.getQuery is parsed as is, so names and values stay percent-encoded here, unlike
            // in the URI overload.
            parameterMap.putAll(resolveParameterMap(url.getQuery()));
        }

        return parameterMap;
    }

    public static Map<String, String[]> resolveParameterMap(final URI uri) {
        Map<String, String[]> parameterMap = new HashMap<String, String[]>();

        if (uri != null) {
            // The raw query is split before decoding, so an encoded "&" or "=" inside a value does
            // not break it apart.
            for (Map.Entry<String, String[]> entry : resolveParameterMap(uri.getRawQuery()).entrySet()) {
                String name = decodeQueryPart(entry.getKey());
                String[] values = entry.getValue();
                for (int i = 0; i < values.length; i++) {
                    values[i] = decodeQueryPart(values[i]);
                }
                String[] previous = parameterMap.get(name);
                // Distinct raw names can decode to the same name, so their values are merged, e.g.
                // "a%62=1&ab=2" gives ab mapped to ["1", "2"].
                if (previous != null) {
                    String[] merged = Arrays.copyOf(previous, previous.length + values.length);
                    System.arraycopy(values, 0, merged, previous.length, values.length);
                    values = merged;
                }
                parameterMap.put(name, values);
            }
        }

        return parameterMap;
    }

    private static String decodeQueryPart(final String part) {
        try {
            // "+" is escaped to "%2B" first so URLDecoder keeps it as a literal plus instead of
            // turning it into a space, e.g. "a+b" stays "a+b".
            return URLDecoder.decode(part.replace("+", "%2B"), "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            return part;
        }
    }

    public static Map<String, String[]> resolveParameterMap(final String queryString) {
        Map<String, String[]> parameterMap = new HashMap<String, String[]>();

        // If no query string, we're done
        if (!com.ibm.rqm.string.StringUtils.isSet(queryString)) {
            // An unset query string gives an empty map, never null.
            return parameterMap;
        }

        // Populate the parameter map from the query string
        String[] parameters = queryString.split("&");

        for (String parameter : parameters) {
            // Resolve parameter name and value
            String[] nameValue = parameter.split("=", 2);
            // The limit of 2 splits only on the first "=", so "x=a=b" gives name x and value
            // "a=b"; a parameter with no "=" gets the value "".
            String name = nameValue[0];
            String value = "";

            if (nameValue.length == 2) {
                value = nameValue[1];
            }

            // Add parameter name-value pair to the parameter map, handling
            // parameters with multiple values.
            if (parameterMap.containsKey(name)) {
                // Repeated names append in order, e.g. "a=1&a=2" gives a mapped to ["1", "2"]; an
                // empty segment, as between the two "&" in "a=1&&b=2", adds the name "" with value
                // "".
                String[] valueArray = parameterMap.get(name);
                String[] newValueArray = Arrays.copyOf(valueArray, valueArray.length + 1);
                newValueArray[valueArray.length] = value;
                parameterMap.put(name, newValueArray);
            } else {
                parameterMap.put(name, new String[] {
                        value
                });
            }
        }

        return parameterMap;
    }

    /**
     * Resolve a query's base URL. This is simply the URL portion of the query,
     * not including the query itself
     *
     * @param queryUrl
     * @return the URL without its query part
     */
    public static String resolveQueryBaseUrl(final String queryUrl) {
        // Everything from the first "?" on is dropped; a string without "?", or an unset one, is
        // returned unchanged.
        if (com.ibm.rqm.string.StringUtils.isSet(queryUrl)) {
            int questionMarkIndex = queryUrl.indexOf('?');
            if (questionMarkIndex != -1) {
                return queryUrl.substring(0, questionMarkIndex);
            }
        }
        return queryUrl;
    }

}
