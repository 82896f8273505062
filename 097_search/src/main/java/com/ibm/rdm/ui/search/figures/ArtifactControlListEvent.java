/*
 * An event made of a Type and untyped arguments that a list of artifacts raises to request
 * sorting, grouping, display-mode, highlight or table changes. The nested SortBy, GroupBy,
 * DisplayMode and HighlightMode types supply the values those arguments carry. SortBy is an open
 * set of sort keys: seven predefined keys can be looked up by field name, and further keys can be
 * built from table columns. toQueryProperty turns a sort or group key into a repository query
 * property, using static tables for the known keys; for other sort keys it falls back to
 * SortBy.getProperty.
 */
package com.ibm.rdm.ui.search.figures;

import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.repository.client.query.model.QueryNamespace;
import com.ibm.rdm.repository.client.query.model.properties.FullTextSearchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.RequirementProperties;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.ui.search.utils.AttributeProperty;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;

import java.util.HashMap;
import java.util.Map;

public class ArtifactControlListEvent {

	@SuppressWarnings("nls")
	public static class SortBy {
		public final static String REQ_TYPE_COL_ID = "requirementType";
		
		public final static String MGT_REQ_COL_ID = "managedRequirement";
		
		public static String MGT_REQ_COL_NAME = "Managed Requirement";
		

		public final static String FIELD_NAME = "fieldName";
		public final static String FIELD_NAMESPACE = "fieldNamespace";
		public final static String FIELD_TYPE = "fieldType";
		public final static String SORT_ASCENDING = "sortAscending";
		
		/**
		 * Every predefined key has an empty namespace except requirementType, which uses the REQ
		 * namespace URL.
		 */
		public static final SortBy name = new SortBy("name", "", AttributeType.STRING); //$NLS-1$
		public static final SortBy type = new SortBy("type", "", AttributeType.STRING); //$NLS-1$
		public static final SortBy lastModifiedBy = new SortBy("lastModifiedBy", "", AttributeType.STRING); //$NLS-1$
		public static final SortBy lastModified = new SortBy("lastModified", "", AttributeType.DATE); //$NLS-1$
		public static final SortBy relevance = new SortBy("relevance", "", AttributeType.FLOAT); //$NLS-1$
		public static final SortBy requirementType = new SortBy(REQ_TYPE_COL_ID, QueryNamespace.REQ.getNamespaceUrl(), AttributeType.STRING);
		public static final SortBy rrcID = new SortBy("rrcID", "", AttributeType.INTEGER); //$NLS-1$

		/**
		 * Predefined keys by field name, filled once in the static block below and only read
		 * through get.
		 */
		private static Map<String, SortBy> predefined = new HashMap<String, SortBy>();
		static {
			predefined.put(name.getFieldName(), name);
			predefined.put(type.getFieldName(), type);
			predefined.put(lastModifiedBy.getFieldName(), lastModifiedBy);
			predefined.put(lastModified.getFieldName(), lastModified);
			predefined.put(relevance.getFieldName(), relevance);
			predefined.put(requirementType.getFieldName(), requirementType);
			predefined.put(rrcID.getFieldName(), rrcID);
			
		}
		private static int currentOrdinal = 0;

		/**
		 * Returns null for a null name or an unregistered one; keys built later from columns are
		 * never added to this table.
		 */
		public static synchronized SortBy get(String name) {
			if (name == null) {
				return null;
			}
			return predefined.get(name);
		}

		private static synchronized int getOrdinal() {
			return currentOrdinal++;
		}

		private String fieldName;
		private String namespace;
		private AttributeType fieldType;
		private int ordinal;
		private boolean ascending = true;

		public SortBy(String fieldName, String namespace, AttributeType fieldType) {
			this.fieldName = fieldName;
			this.fieldType = fieldType;
			this.namespace = namespace;
			this.ordinal = getOrdinal();
		}
		
		/**
		 * Builds a key from a table column's id, namespace and type.
		 */
		public SortBy(ColumnIdentifier columnIdentifier)
		{
			this(columnIdentifier.getId(), columnIdentifier.getNamespace(),columnIdentifier.getType());
			this.ordinal = getOrdinal();
			
		}

		public String getFieldName() {
			return fieldName;
		}

		public AttributeType getFieldType() {
			return fieldType;
		}
		
		
		/**
		 * The managed-requirement column maps to REQPROTAG_PROPERTY; any other field becomes an
		 * AttributeProperty made from the field name and a QueryNamespace built from an empty
		 * string and this key's namespace.
		 */
		public QueryProperty getProperty()
		{
			if (MGT_REQ_COL_ID.equals(getFieldName()))
				return RequirementProperties.REQPROTAG_PROPERTY;
			
			return new AttributeProperty(getFieldName(), new QueryNamespace("", getNamespace()));
			
		}

		public int ordinal() {
			return ordinal;
		}

		public String getNamespace() {
			return namespace;

		}

		/**
		 * Only field name and field type are compared, with null matching null. Example: a column
		 * key ("lastModified", some namespace, DATE) equals SortBy.lastModified even though the
		 * namespaces differ.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof SortBy)) {
				return false;
			}

			SortBy other = (SortBy) o;
			boolean equal = true;
			if (getFieldName() == null) {
				equal = equal && (other.getFieldName() == null);
			} else {
				equal = equal && getFieldName().equals(other.getFieldName());
			}
			if (getFieldType() == null) {
				equal = equal && (other.getFieldType() == null);
			} else {
				equal = equal && getFieldType().equals(other.getFieldType());
			}
			return equal;
		}

		/**
		 * Hashes the same two fields that equals compares, as fieldName hash * 31 + fieldType
		 * hash, and 0 when both are null.
		 */
		public int hashCode() {
			if (getFieldName() == null && getFieldType() == null) {
				return 0;
			}

			if (getFieldName() == null) {
				return getFieldType().hashCode() * 31;
			}

			if (getFieldType() == null) {
				return getFieldName().hashCode() * 31;
			}

			return getFieldName().hashCode() * 31 + getFieldType().hashCode();
		}

		public boolean isAscending() {
			return ascending;
		}

		public void setAscending(boolean ascending) {
			this.ascending = ascending;
		}

	}

	@SuppressWarnings("nls")
	public enum GroupBy {
		type,
		lastModifiedBy,
		noGroup,
		lastModified;
	}

	@SuppressWarnings("nls")
	public enum Type {
		/**
		 * Indicate to sort list elements
		 * 
		 * args[0] SortBy what to sort by
		 * args[1] Boolean is sort descending flag
		 */
		sort,

		/**
		 * Indicate to group list elements.
		 * 
		 * args[0] GroupBy what to group by
		 */
		group,
		

		/**
		 * Indicate to sort and group list elements.
		 * 
		 * args[0] GroupBy what to group by args[1] SortBy what to sort by
		 */
		groupAndSort,

		/**
		 * args[0] DisplayMode
		 */
		displayMode,

		/**
		 * args[0] HighlightMode
		 */
		highlight,

		/**
		 * Table related events
		 */
		customize,

		/**
		 * pass the reporting event down
		 */
		reporting;
	}

	@SuppressWarnings("nls")
	public enum DisplayMode {
		table, thumbnailList, thumnails;
	}

	@SuppressWarnings("nls")
	public enum HighlightMode {
		recentArtifacts, recentComments;
	}

	/**
	 * Keyed through SortBy.equals, so any key with the same field name and type as a predefined
	 * one gets that key's property.
	 */
	private static Map<SortBy, QueryProperty> sortByEnumToQueryProperty = new HashMap<SortBy, QueryProperty>();

	private static Map<GroupBy, QueryProperty> groupByEnumToQueryProperty = new HashMap<GroupBy, QueryProperty>();

	public Type type;

	/**
	 * What each slot holds depends on type, as described on each Type constant.
	 */
	public Object[] args;

	static {
		sortByEnumToQueryProperty.put(SortBy.name, ResourceProperties.NAME);
		sortByEnumToQueryProperty.put(SortBy.type, ResourceProperties.MIME_TYPE_SORT_BY_DISPLAY_NAME);
		sortByEnumToQueryProperty.put(SortBy.lastModified, ResourceProperties.LAST_MODIFIED);
		sortByEnumToQueryProperty.put(SortBy.lastModifiedBy, ResourceProperties.LAST_MODIFIED_BY);
		sortByEnumToQueryProperty.put(SortBy.relevance, FullTextSearchProperties.SCORE);
		sortByEnumToQueryProperty.put(SortBy.requirementType, RequirementProperties.REQTYPE_PROPERTY);
		sortByEnumToQueryProperty.put(SortBy.rrcID, ResourceProperties.RRCID);

		groupByEnumToQueryProperty.put(GroupBy.type, ResourceProperties.MIME_TYPE_SORT_BY_DISPLAY_NAME);
		groupByEnumToQueryProperty.put(GroupBy.lastModifiedBy, ResourceProperties.LAST_MODIFIED_BY);
		groupByEnumToQueryProperty.put(GroupBy.lastModified, ResourceProperties.LAST_MODIFIED);

	}

	/**
	 * Example: a key equal to SortBy.relevance yields FullTextSearchProperties.SCORE; a custom
	 * column key with no table entry falls through to its own getProperty.
	 */
	public static QueryProperty toQueryProperty(SortBy sortBy) {
		
		QueryProperty p=sortByEnumToQueryProperty.get(sortBy);
		 
		if (p==null){
			return sortBy.getProperty();
		}
		else{
			return p;
		}
	}

	/**
	 * Returns null for noGroup and for any value without a table entry.
	 */
	public static QueryProperty toQueryProperty(GroupBy groupBy) {
		return groupByEnumToQueryProperty.get(groupBy);

	}

	public ArtifactControlListEvent(Type type, Object... args) {
		this.type = type;
		this.args = args;
	}
}
