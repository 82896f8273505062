package com.ibm.rdm.repository.client.query.model.parameters;

import com.ibm.rdm.repository.client.query.model.QueryNamespace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Conditions on the common resource properties.
 */
public class ResourceParameters {

	/**
	 * The query namespace of each attribute group, by the group's namespace; one per group, so a
	 * query declares each group once.
	 */
	private static final Map<String, QueryNamespace> ATTRIBUTE_GROUP_NAMESPACES = new ConcurrentHashMap<String, QueryNamespace>();

	private ResourceParameters() {
	}

	/**
	 * The resources with these URLs.
	 */
	public static QueryParameter<String> newResourceUrlParameter(String... urls) {
		// There is no namespace, so the name is the bare word resource.
		return new QueryParameter<String>(null, "resource", true).is(urls); //$NON-NLS-1$
	}

	/**
	 * The resources with these URLs, compared with "=" whatever the number of URLs.
	 */
	public static QueryParameter<String> newResourceUrlParameterAlwaysEquals(String... urls) {
		// With several URLs this still writes resource=[<u1>,<u2>] rather than using "in".
		QueryParameter<String> parameter = new QueryParameter<String>(null, "resource", true) { //$NON-NLS-1$
			public String getSparqlOperator() {
				return exclude ? "!=" : "="; //$NON-NLS-1$ //$NON-NLS-2$
			}
		};
		return parameter.is(urls);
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
		// With several content types and exclude set, this writes " not in ".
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
		// Users are given as URIs, so they are written in angle brackets.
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

	/**
	 * The resources whose attribute of the attribute group has this value.
	 * 
	 * @param quoted true for a literal in quotes, false for a number or boolean written as it is
	 */
	public static QueryParameter<String> newAttributeParameter(String groupNamespace, String attributeId, String value, boolean quoted) {
		return newAttributeParameter(groupNamespace, attributeId, QueryParameter.Operator.EQ, value, quoted);
	}

	/**
	 * The resources whose attribute of the attribute group compares so with the value, e.g. a date
	 * attribute GE "2024-03-05".
	 * 
	 * @param quoted true for a literal in quotes, false for a number or boolean written as it is
	 */
	public static QueryParameter<String> newAttributeParameter(String groupNamespace, String attributeId,
			final QueryParameter.Operator operator, String value, final boolean quoted) {
		// The operator is fixed whatever the number of values. An unquoted value is written raw,
		// such as 5 or true, with no escaping.
		QueryParameter<String> parameter = new QueryParameter<String>(getAttributeGroupNamespace(groupNamespace), attributeId, false) {
			public String getSparqlOperator() {
				return operator.getSparqlOperator();
			}

			protected String toSparqlValue(String value) {
				return quoted ? super.toSparqlValue(value) : value;
			}
		};
		// A null value gives no values, which is written as the quoted empty literal "" even when
		// quoted is false.
		return value == null ? parameter.is() : parameter.is(value);
	}

	/**
	 * The resources whose URI-valued attribute of the attribute group is this URI.
	 */
	public static QueryParameter<String> newURIAttributeParameter(String groupNamespace, String attributeId, String uri) {
		UrlParameter parameter = new UrlParameter(getAttributeGroupNamespace(groupNamespace), attributeId);
		// A null URI gives no values, which is written as "" rather than in angle brackets.
		return uri == null ? parameter.is() : parameter.is(uri);
	}

	/**
	 * The namespace the attributes of the group are predicates in: the group's namespace followed
	 * by '#'.
	 */
	private static QueryNamespace getAttributeGroupNamespace(String groupNamespace) {
		// "ns" and "ns#" map to the same namespace, because '#' is added only when it is missing.
		String url = groupNamespace.endsWith("#") ? groupNamespace : groupNamespace + '#'; //$NON-NLS-1$
		QueryNamespace namespace = ATTRIBUTE_GROUP_NAMESPACES.get(url);
		if (namespace == null) {
			// The second lookup is done under the lock, so two threads cannot make two prefixes
			// for one group. Prefixes come out as ag0, ag1 and so on, in the order of first use.
			synchronized (ATTRIBUTE_GROUP_NAMESPACES) {
				namespace = ATTRIBUTE_GROUP_NAMESPACES.get(url);
				if (namespace == null) {
					namespace = new QueryNamespace("ag" + ATTRIBUTE_GROUP_NAMESPACES.size(), url); //$NON-NLS-1$
					ATTRIBUTE_GROUP_NAMESPACES.put(url, namespace);
				}
			}
		}
		return namespace;
	}
}
