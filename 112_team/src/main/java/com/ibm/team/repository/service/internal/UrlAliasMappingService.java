package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.repository.service.AbstractService;

import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class UrlAliasMappingService extends AbstractService implements IUrlAliasMappingService {

    private Map<String, String> urlAliasMap;
    private static String URL_ALIASES_PROPERTY = "url.aliases"; //$NON-NLS-1$


	@Override
	protected void activate() {
		super.activate();

		urlAliasMap = populateMap();
	}

	@Override
	protected void deactivate() {
		urlAliasMap = null;
		super.deactivate();
	}

	/**
	 * Populate a map with the key as the configured host name (configured in the URL aliases property) and value as the configured
	 * URL alias for that host.
	 * Besides the raw configured host name, its normalized form is also stored as a key, to handle the scenario where
	 * the configured value has only the hostname. The map is ordered by decreasing key length (ties broken
	 * lexicographically), such that the longest matching prefix is found first.
	 * 
	 * @return URL Alias map having key as the configured host name as the key and configured URL alias for that host as value.
	 */
	private Map<String, String> populateMap() {
		
		// sort in decreasing order of string length
		Comparator<String> stringLengthComparator = new Comparator<String>() { 
			public int compare(String s1, String s2) { 
				// Longer keys sort first, so the lookup loop tries the longest prefix first. Keys
				// of equal length are ordered lexicographically, so a key differing only in case
				// is kept as a separate entry.
				return (s1.length() > s2.length()) ? -1 : ((s1.length() < s2.length()) ? 1 : s1.compareTo(s2));
			} 
		}; 

		Map<String, String> hostnameMap = new TreeMap<String, String>(stringLengthComparator);
		String value = getStringConfigProperty(URL_ALIASES_PROPERTY);

		if (value != null) {
			// The format is "host=alias;host=alias". A pair with no "=", with more than one "=",
			// or with a blank side is skipped.
			String[] values = value.split(";"); //$NON-NLS-1$
			for (String keyValuePair : values) {
				String[] keyAndValue = keyValuePair.split("="); //$NON-NLS-1$
	
				if (keyAndValue.length == 2) {
					String hostname = keyAndValue[0];
					String alias = keyAndValue[1];
					
					if (hostname.trim().length() != 0 && alias.trim().length() != 0) {
						hostnameMap.put(hostname, alias);

						try {
							// The normalized form is stored as well, so lookups, which are
							// normalized, also match. If normalizing fails, only the raw key is
							// kept.
							hostname = UriUtil.normalize(hostname, false);
						} catch (URISyntaxException e1) {
							// ignore; only the raw host name is kept
							continue;
						}

						hostnameMap.put(hostname, alias);
					}
				} 
			}
		}

		return hostnameMap;
	}

	/**
	 * Return the mapped URL alias set (configured in URL aliases property) for the given URLToLookup, if one exists.
	 * 
	 * @return Mapped URL alias if the given urlToLookup has one, otherwise same urlToLookup.
	 */
	public String getMappedUrlAlias(String urlToLookup) {
		
		try {
			urlToLookup = UriUtil.normalize(urlToLookup, false);
		} catch (URISyntaxException e) {
			// Ignore; the URL is looked up as given
		}

		// The first match in longest-first order wins. replace() substitutes every occurrence of
		// the key, not only the prefix.
		for (String url : urlAliasMap.keySet()) {
            if (urlToLookup.startsWith(url)) {
            	return urlToLookup.replace(url, urlAliasMap.get(url));
            }
        }
		return urlToLookup;
	}
	
	/**
	 * Determine whether the given url has a configured alias or not.
	 * @return true if the url has a configured alias, false otherwise.
	 */
	public boolean doesUrlHaveAlias(String url)
	{
		// True only when mapping changed the string. A URL that is changed by normalization alone
		// also counts as having an alias.
		return !(getMappedUrlAlias(url).equals(url));
	}

}
