package com.ibm.rdm.repository.client.query.model.parameters;

import com.ibm.rdm.repository.client.query.model.QueryNamespace;

/**
 * Conditions on the common resource properties.
 */
public class ResourceParameters {

	private ResourceParameters() {
	}

	/**
	 * The resources with these URLs.
	 */
	public static QueryParameter<String> newResourceUrlParameter(String... urls) {
		return new QueryParameter<String>(null, "resource", true).is(urls); //$NON-NLS-1$
	}

	/**
	 * The resources with one of these content types.
	 */
	public static QueryParameter<String> newFormatParameter(String... contentTypes) {
		return newFormatParameter(false, contentTypes);
	}

	/**
	 * @param exclude true for the resources with none of these content types
	 */
	public static QueryParameter<String> newFormatParameter(boolean exclude, String... contentTypes) {
		QueryParameter<String> parameter = new QueryParameter<String>(QueryNamespace.DC, "format", false); //$NON-NLS-1$
		return exclude ? parameter.isNot(contentTypes) : parameter.is(contentTypes);
	}

	/**
	 * The resources whose name is one of these; a name ending in '*' matches the names that start
	 * with it.
	 */
	public static QueryParameter<String> newResourceNameParameter(String... names) {
		return new QueryParameter<String>(QueryNamespace.DC, "title", false).is(names); //$NON-NLS-1$
	}

	/**
	 * The resources last changed by one of these users.
	 */
	public static QueryParameter<String> newLastModifiedByParameter(String... userIds) {
		return new QueryParameter<String>(QueryNamespace.DC, "contributor", true).is(userIds); //$NON-NLS-1$
	}

	/**
	 * The resources in one of these folders.
	 */
	public static QueryParameter<String> newParentFolderParameter(String... folderUrls) {
		return new QueryParameter<String>(QueryNamespace.NAV, "parent", true).is(folderUrls); //$NON-NLS-1$
	}

	/**
	 * The resources of this collection, e.g. the repository's resources or attribute groups.
	 * 
	 * @param exclude true for the resources not in it
	 */
	public static QueryParameter<String> newPartOfParameter(String collectionUrl, boolean exclude) {
		QueryParameter<String> parameter = new QueryParameter<String>(QueryNamespace.DC, "isPartOf", true); //$NON-NLS-1$
		return exclude ? parameter.isNot(collectionUrl) : parameter.is(collectionUrl);
	}

	/**
	 * The resources as the baseline holds them.
	 */
	public static QueryParameter<String> newInBaselineParameter(String baselineUrl) {
		return new QueryParameter<String>(QueryNamespace.JAZZ, "inBaseline", true).is(baselineUrl); //$NON-NLS-1$
	}

	/**
	 * The resources of the project (its resource context) at this URL.
	 */
	public static UrlParameter newProjectParameter(String projectUrl) {
		UrlParameter parameter = new UrlParameter(QueryNamespace.JAZZ, "resourceContext"); //$NON-NLS-1$
		parameter.is(projectUrl);
		return parameter;
	}

	/**
	 * The resources tagged with one of these tags.
	 */
	public static QueryParameter<String> newTagParameter(String... tagUrls) {
		return new UrlParameter(QueryNamespace.NAV, "tag").is(tagUrls); //$NON-NLS-1$
	}
}
