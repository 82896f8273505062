package com.ibm.team.repository.service.mapping.internal.util;

import com.ibm.team.jfs.app.util.renameurlprovider.URLInfo;
import com.ibm.team.links.internal.links.LinksPackage;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.emf.ecore.EReference;

/**
 * Collects the URLs a server rename may have to map: the values (in URL form) of the URL attribute
 * columns of the item tables and the source and target URIs of the auditable links (textual
 * reference links left out). Only http, https, ftp and ftps URLs count, and none under one of the
 * prefixes to ignore. URLs are grouped by their scheme, authority and first path segment
 * (<code>http://host/a/b</code> counts for <code>http://host/a</code>), with the number of values
 * in each group.
 */
public class PotentialMappingURLCollector extends AbstractQueryableJPIMappingHelper {

	/** links of this type hold text, not URLs to map */
	private static final String TEXTUAL_REFERENCE_LINK_TYPE = "com.ibm.team.workitem.linktype.textualReference"; //$NON-NLS-1$

	private static final List<String> SCHEMES = Arrays.asList("http", "https", "ftp", "ftps"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private final MediatorDependencies mediatorDependencies;
	private final Collection<String> ignorePrefixes;
	private final String urlDescription;
	/**
	 * Sorted, so getCollectedUrls lists the groups in URL order.
	 */
	private final Map<String, Integer> counts = new TreeMap<String, Integer>();

	public PotentialMappingURLCollector(MediatorDependencies mediatorDependencies, Collection<String> ignorePrefixes, String urlDescription) {
		this.mediatorDependencies = mediatorDependencies;
		// A null collection of prefixes ignores nothing.
		this.ignorePrefixes = ignorePrefixes == null ? Collections.<String>emptyList() : ignorePrefixes;
		this.urlDescription = urlDescription;
	}

	@Override
	public void execute(Connection connection, MediatorDependencies dependencies, String tableName, String columnName)
			throws TeamRepositoryException {
		// Table and column names go into the SQL as given; only values can be bound. The
		// dependencies parameter is not used: the JPI service comes from the constructor's
		// dependencies.
		collect(connection, "SELECT " + columnName + " FROM " + tableName + " WHERE " + columnName + " IS NOT NULL"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Adds the source and target URIs of the auditable links.
	 */
	public void executeForAuditableLinks(Connection connection, MediatorDependencies dependencies) throws TeamRepositoryException {
		// Without the links component or its table, no link URIs are added.
		IComponentMetadataProvider provider = dependencies.getComponentMetadataProviderManagerService().getProviderForPackage(LinksPackage.eNS_URI);
		if (provider == null) {
			return;
		}
		ItemTableMap linkTable = provider.getSchemaMap().getTableMap(LinksPackage.eINSTANCE.getAuditableLink());
		if (linkTable == null) {
			return;
		}
		String nameColumn = linkTable.getFeatureMap(LinksPackage.eINSTANCE.getAuditableLink_Name()).getFirstAttributeColumn().getDbName();
		for (EReference end : Arrays.asList(LinksPackage.eINSTANCE.getAuditableLink_SourceRef(), LinksPackage.eINSTANCE.getAuditableLink_TargetRef())) {
			FeatureMap endMap = linkTable.getFeatureMap(end);
			FeatureMap uriMap = endMap == null ? null : endMap.getFeatureMap(LinksPackage.eINSTANCE.getReference_Uri());
			if (uriMap == null) {
				continue;
			}
			String uriColumn = uriMap.getFirstAttributeColumn().getDbName();
			// Link rows with a NULL name need the explicit IS NULL test, because "<>" is not true
			// against NULL in SQL.
			collect(connection, "SELECT " + uriColumn + " FROM " + linkTable.getQualifiedName() + " WHERE " + uriColumn //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ " IS NOT NULL AND (" + nameColumn + " IS NULL OR " + nameColumn + " <> ?)", TEXTUAL_REFERENCE_LINK_TYPE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * @return the collected URL groups, in order of their URLs
	 */
	public List<URLInfo> getCollectedUrls() {
		List<URLInfo> urls = new ArrayList<URLInfo>(counts.size());
		for (String url : counts.keySet()) {
			urls.add(new URLInfo(url, urlDescription));
		}
		return urls;
	}

	/**
	 * @return the number of values collected in the group of the URL (the group's URL)
	 */
	public int getCount(String groupUrl) {
		Integer count = counts.get(groupUrl);
		return count == null ? 0 : count.intValue();
	}

	private void collect(Connection connection, String sql, String... parameters) throws TeamRepositoryException {
		IJPIMappingService jpiMappingService = mediatorDependencies.getJPIMappingService();
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			try {
				for (int i = 0; i < parameters.length; i++) {
					ps.setString(i + 1, parameters[i]);
				}
				ResultSet rs = ps.executeQuery();
				try {
					while (rs.next()) {
						String value = rs.getString(1);
						// Stored values may be in JPI form, so they are turned into current URLs
						// before grouping. Without a JPI service, the value is taken as is.
						add(jpiMappingService == null ? value : jpiMappingService.jpiToUrl(value));
					}
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
	}

	private void add(String url) {
		String group = group(url);
		// The group comes from the URL, but the ignore check uses the whole URL.
		if (group == null || isIgnored(url)) {
			return;
		}
		Integer count = counts.get(group);
		// Counts values, not distinct URLs: the same URL stored twice counts 2.
		counts.put(group, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
	}

	private boolean isIgnored(String url) {
		for (String prefix : ignorePrefixes) {
			if (url.startsWith(prefix) && (url.length() == prefix.length() || prefix.endsWith("/") || "/?#".indexOf(url.charAt(prefix.length())) >= 0)) { //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}
		}
		return false;
	}

	/**
	 * @return scheme://authority/first-segment of the URL, or null when it is no URL to map
	 */
	static String group(String url) {
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			return null;
		}
		if (uri.getScheme() == null || uri.getRawAuthority() == null || !SCHEMES.contains(uri.getScheme().toLowerCase())) {
			return null;
		}
		String path = uri.getRawPath() == null ? "" : uri.getRawPath(); //$NON-NLS-1$
		// The search starts at index 1 to skip the leading slash. "/ccm/resource/x" gives "/ccm",
		// "/a" stays "/a", "/" stays "/", and an empty path gives "". The query and fragment are
		// always dropped.
		int end = path.indexOf('/', 1);
		String first = end < 0 ? path : path.substring(0, end);
		return uri.getScheme() + "://" + uri.getRawAuthority() + first; //$NON-NLS-1$
	}
}
