/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): collects the URLs an application
 * reports for a server rename, by category, and writes them as an RDF/XML document:
 * a jfs:RenameURLs resource (about the application's public URL) with jfs:affectedURL,
 * jfs:additionalURL and jfs:potentialURL entries, each a jfs:URLInfo with jfs:url and
 * dcterms:description (jfs = http://galbenia.net/xmlns/prod/jazz/jfs/1.0/). A URL is listed once
 * per category.
 */
package com.ibm.team.jfs.app.util.renameurlprovider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;

public class URLPrefixProviderUtil {

	public static final String JFS_NS = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$
	private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$
	private static final String DCTERMS_NS = "http://purl.org/dc/terms/"; //$NON-NLS-1$

	private final String publicUrl;
	private final Map<URLCategory, Map<String, URLInfo>> urls = new EnumMap<URLCategory, Map<String, URLInfo>>(URLCategory.class);

	public URLPrefixProviderUtil(String publicUrl) {
		this.publicUrl = publicUrl;
		for (URLCategory category : URLCategory.values()) {
			urls.put(category, new LinkedHashMap<String, URLInfo>());
		}
	}

	public void addUrls(URLCategory category, List<URLInfo> infos) {
		if (infos == null) {
			return;
		}
		Map<String, URLInfo> known = urls.get(category);
		for (URLInfo info : infos) {
			if (info != null && info.getUrl() != null && !known.containsKey(info.getUrl())) {
				known.put(info.getUrl(), info);
			}
		}
	}

	/**
	 * The root services URLs of the friends.
	 * @param excludeThisServer whether friends whose root services lie under this application's
	 *        public URL are left out
	 * @throws NullPointerException when there is no friends configuration
	 */
	public List<String> getFriendsRootservicesUrl(FriendsConfig friendsConfig, boolean excludeThisServer) {
		List<String> result = new ArrayList<String>();
		String own = publicUrl == null ? null : (publicUrl.endsWith("/") ? publicUrl : publicUrl + '/'); //$NON-NLS-1$
		for (IFriend friend : friendsConfig.getFriends()) {
			URI rootServices = friend.getRootServicesLocation();
			if (rootServices == null) {
				continue;
			}
			String url = rootServices.toString();
			if (excludeThisServer && own != null && url.startsWith(own)) {
				continue;
			}
			if (!result.contains(url)) {
				result.add(url);
			}
		}
		return result;
	}

	/**
	 * The same URL with the other form of its scheme's default port: "https://host:443/x" gives
	 * "https://host/x" and the reverse; other URLs come back unchanged.
	 */
	public static String generateAlternatePortURL(String url) {
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			if (scheme == null || uri.getHost() == null) {
				return url;
			}
			int defaultPort = "https".equalsIgnoreCase(scheme) ? 443 : ("http".equalsIgnoreCase(scheme) ? 80 : -1); //$NON-NLS-1$ //$NON-NLS-2$
			if (defaultPort < 0) {
				return url;
			}
			int port;
			if (uri.getPort() == -1) {
				port = defaultPort;
			} else if (uri.getPort() == defaultPort) {
				port = -1;
			} else {
				return url;
			}
			return new URI(scheme, uri.getRawUserInfo(), uri.getHost(), port, uri.getRawPath(), uri.getRawQuery(),
					uri.getRawFragment()).toString();
		} catch (URISyntaxException e) {
			return url;
		}
	}

	public String toXmlString() {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
		xml.append("<rdf:RDF xmlns:rdf=\"").append(RDF_NS).append("\" xmlns:dcterms=\"").append(DCTERMS_NS) //$NON-NLS-1$ //$NON-NLS-2$
				.append("\" xmlns:jfs=\"").append(JFS_NS).append("\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		xml.append("  <jfs:RenameURLs"); //$NON-NLS-1$
		if (publicUrl != null) {
			xml.append(" rdf:about=\"").append(escape(publicUrl)).append('"'); //$NON-NLS-1$
		}
		xml.append(">\n"); //$NON-NLS-1$
		for (URLCategory category : URLCategory.values()) {
			for (URLInfo info : urls.get(category).values()) {
				xml.append("    <jfs:").append(category.getPropertyName()).append(" rdf:parseType=\"Resource\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
				xml.append("      <jfs:url>").append(escape(info.getUrl())).append("</jfs:url>\n"); //$NON-NLS-1$ //$NON-NLS-2$
				if (info.getDescription() != null) {
					xml.append("      <dcterms:description>").append(escape(info.getDescription())) //$NON-NLS-1$
							.append("</dcterms:description>\n"); //$NON-NLS-1$
				}
				xml.append("    </jfs:").append(category.getPropertyName()).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		xml.append("  </jfs:RenameURLs>\n</rdf:RDF>\n"); //$NON-NLS-1$
		return xml.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}
}
