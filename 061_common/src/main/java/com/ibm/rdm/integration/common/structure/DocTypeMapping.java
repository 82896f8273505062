package com.ibm.rdm.integration.common.structure;

import java.util.ArrayList;
import java.util.List;

/**
 * The mapping between the attribute groups of a project and the requirement types of its ReqPro
 * project. A requirement type and an attribute group belong together when the type's external id
 * is the group's resource id (the type was made from the group, or the group from the type), or
 * else when the type's prefix is the group's id.
 */
public class DocTypeMapping {

	/**
	 * An attribute group of the project.
	 */
	public static class AttributeGroup implements Comparable<AttributeGroup> {

		private String id;
		private String name;
		private String description;
		private String namespace;
		private String url;
		private String reqProPrefix;

		public AttributeGroup(String id, String name, String description, String namespace, String url) {
			this.id = id;
			this.name = name;
			this.description = description;
			this.namespace = namespace;
			this.url = url;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description != null ? description : ""; //$NON-NLS-1$
		}

		public String getNamespace() {
			return namespace;
		}

		public String getUrl() {
			return url;
		}

		/**
		 * The last segment of the group's URL.
		 */
		public String getResourceId() {
			return url.substring(url.lastIndexOf('/') + 1);
		}

		/**
		 * The prefix of the requirement type the group is exported to; the group's id until a type
		 * is matched to it.
		 */
		public String getReqProPrefix() {
			// The constructor of DocTypeMapping sets this only for groups whose requirement type
			// it finds; other groups keep their id.
			return reqProPrefix != null ? reqProPrefix : id;
		}

		public void setReqProPrefix(String reqProPrefix) {
			this.reqProPrefix = reqProPrefix;
		}

		/**
		 * Ordering ignores case, so "abc" and "ABC" compare equal although they are distinct ids.
		 */
		public int compareTo(AttributeGroup other) {
			return getId().compareToIgnoreCase(other.getId());
		}
	}

	/**
	 * A requirement type of the ReqPro project.
	 */
	public static class ReqType implements Comparable<ReqType> {

		private String key;
		private String prefix;
		private String name;
		private String description;
		private String externalId;

		public ReqType(String key, String prefix, String name, String description, String externalId) {
			this.key = key;
			this.prefix = prefix;
			this.name = name;
			this.description = description;
			this.externalId = externalId;
		}

		public String getKey() {
			return key;
		}

		public String getPrefix() {
			return prefix;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description != null ? description : ""; //$NON-NLS-1$
		}

		public String getExternalId() {
			return externalId != null ? externalId : ""; //$NON-NLS-1$
		}

		/**
		 * Ordering ignores case, like the prefix lookup in getReqType(String).
		 */
		public int compareTo(ReqType other) {
			return getPrefix().compareToIgnoreCase(other.getPrefix());
		}
	}

	private List<ReqType> reqTypes = new ArrayList<ReqType>();
	private List<AttributeGroup> attributeGroups = new ArrayList<AttributeGroup>();

	public DocTypeMapping(List<ReqType> reqTypes, List<AttributeGroup> attributeGroups) {
		// The lists are copied, but the groups are shared, so setReqProPrefix below changes the
		// caller's objects.
		this.reqTypes.addAll(reqTypes);
		this.attributeGroups.addAll(attributeGroups);
		for (AttributeGroup group : attributeGroups) {
			// The match runs before the prefix is set, so the prefix fallback compares against the
			// group's id.
			ReqType reqType = getReqType(group);
			if (reqType != null) {
				group.setReqProPrefix(reqType.getPrefix());
			}
		}
	}

	public ReqType[] getReqTypes() {
		return reqTypes.toArray(new ReqType[0]);
	}

	public AttributeGroup[] getAttributeGroups() {
		return attributeGroups.toArray(new AttributeGroup[0]);
	}

	/**
	 * The attribute group of the given id, or null.
	 */
	public AttributeGroup getAttributeGroup(String id) {
		for (AttributeGroup group : attributeGroups) {
			// Case-sensitive, unlike the prefix lookups; a null id matches nothing.
			if (group.getId().equals(id)) {
				return group;
			}
		}
		return null;
	}

	/**
	 * The requirement type of the given prefix, or null.
	 */
	public ReqType getReqType(String prefix) {
		for (ReqType reqType : reqTypes) {
			// The first type in list order wins; a null prefix matches nothing.
			if (reqType.getPrefix().equalsIgnoreCase(prefix)) {
				return reqType;
			}
		}
		return null;
	}

	/**
	 * The requirement type the attribute group maps to, or null.
	 */
	public ReqType getReqType(AttributeGroup group) {
		for (ReqType reqType : reqTypes) {
			// An external id match anywhere in the list wins over any prefix match.
			if (reqType.getExternalId().equalsIgnoreCase(group.getResourceId())) {
				return reqType;
			}
		}
		return getReqType(group.getId());
	}

	/**
	 * The attribute group the requirement type maps to, or null.
	 */
	public AttributeGroup getAttributeGroup(ReqType reqType) {
		for (AttributeGroup group : attributeGroups) {
			if (reqType.getExternalId().equalsIgnoreCase(group.getResourceId())) {
				return group;
			}
		}
		// Reached only when no group's resource id matches the type's external id.
		for (AttributeGroup group : attributeGroups) {
			if (reqType.getPrefix().equalsIgnoreCase(group.getId())) {
				return group;
			}
		}
		return null;
	}
}
