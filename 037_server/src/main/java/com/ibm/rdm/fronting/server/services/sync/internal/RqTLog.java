package com.ibm.rdm.fronting.server.services.sync.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One entry of the ReqPro transaction log: a change made in ReqPro that is to be applied in the
 * repository.
 * <p>
 * The entry is read from a <code>transaction</code> element. Its attributes name the entry and
 * the change; its child elements are rows of the ReqPro tables the changed object is made of,
 * named after the table and carrying the columns as attributes (the REQPRO_TABLE and
 * REQPRO_COLUMN constants of the element classes):
 * <pre>
 * &lt;transaction KEY=".." TRANSACTIONTYPE="UPDATE" OBJECTTYPE="requirement" MAPID=".." USERID=".."&gt;
 *   &lt;RQPROJECTS NAME=".." RQGUID=".." .../&gt;
 *   &lt;RQREQUIREMENTTYPES RQGUID=".." NAME=".." MAPID=".."&gt;
 *     &lt;RQUSERDEFINEDFIELDS RQGUID=".." LABEL=".." DATATYPE="0" MAPID=".."&gt;
 *       &lt;RQUSERDEFINEDLISTITEMS RQGUID=".." ITEMTEXT=".." MAPID=".."/&gt;
 *     &lt;/RQUSERDEFINEDFIELDS&gt;
 *   &lt;/RQREQUIREMENTTYPES&gt;
 *   &lt;RQPACKAGES NAME=".." MAPID=".."&gt;
 *     &lt;RQPACKAGES .../&gt;
 *     &lt;RQREQUIREMENTS REQUIREMENTID=".." REQUIREMENTTYPEGUID=".." REQUIREMENTNAME=".." EXTERNALID=".."&gt;
 *       &lt;RQUSERDEFINEDFIELDVALUES FIELDGUID=".." FIELDVALUE=".."/&gt;
 *       &lt;RQUSERDEFINEDLISTVALUES FIELDGUID=".." ITEMGUID=".."/&gt;
 *     &lt;/RQREQUIREMENTS&gt;
 *   &lt;/RQPACKAGES&gt;
 * &lt;/transaction&gt;
 * </pre>
 * The first top-level package row describes the project's root package, nested package rows its
 * sub-packages; requirement rows outside any package belong to the root package. Requirements
 * refer to their type, values to their field and list item, by the RQGUID of those rows.
 */
public class RqTLog {

	/**
	 * Table and column names must match the log's element and attribute names exactly, because
	 * both lookups compare case-sensitively.
	 */
	public static final String REQPRO_TABLE = "transaction";
	public static final String REQPRO_COLUMN_KEY = "KEY";
	public static final String REQPRO_COLUMN_TRANSACTIONTYPE = "TRANSACTIONTYPE";
	public static final String REQPRO_COLUMN_OBJECTTYPE = "OBJECTTYPE";
	public static final String REQPRO_COLUMN_EXTERNALID = "MAPID";
	public static final String REQPRO_COLUMN_USERID = "USERID";

	public static final String REQPRO_PROJECT_TABLE = "RQPROJECTS";
	public static final String REQPRO_PROJECT_COLUMN_ID = "ID";
	public static final String REQPRO_PROJECT_COLUMN_NAME = "NAME";
	public static final String REQPRO_PROJECT_COLUMN_PREFIX = "PREFIX";
	public static final String REQPRO_PROJECT_COLUMN_DESCRIPTION = "DESCRIPTION";
	public static final String REQPRO_PROJECT_COLUMN_RQGUID = "RQGUID";

	private final String key;
	private final RqTransactionType transactionType;
	private final RqTransactionObjectType transactionObjectType;
	private final String externalId;
	private final String userId;
	/**
	 * Each entry has one project, and every object read from the entry refers to it. The first
	 * top-level package row fills the project's root package.
	 */
	private final RqProject project = new RqProject();
	private final List<RqTLogMap> tLogMaps = new ArrayList<RqTLogMap>();

	/**
	 * These lookups are keyed by RQGUID and filled while reading, so later rows can find the
	 * types, fields and list items they refer to. They live only as long as this entry.
	 */
	private final Map<String, RqRequirementType> requirementTypes = new HashMap<String, RqRequirementType>();
	private final Map<String, RqUserDefinedField> fields = new HashMap<String, RqUserDefinedField>();
	private final Map<String, RqUserDefinedListItem> listItems = new HashMap<String, RqUserDefinedListItem>();

	/**
	 * Reads the entry from its transaction element.
	 */
	public RqTLog(Node transaction) {
		// The node must be an element; any other node type fails here with a ClassCastException.
		Element element = (Element) transaction;
		key = value(element, REQPRO_COLUMN_KEY);
		// An unknown transaction type or object type is kept as null rather than rejected.
		transactionType = toTransactionType(value(element, REQPRO_COLUMN_TRANSACTIONTYPE));
		transactionObjectType = toObjectType(value(element, REQPRO_COLUMN_OBJECTTYPE));
		externalId = value(element, REQPRO_COLUMN_EXTERNALID);
		userId = value(element, REQPRO_COLUMN_USERID);

		// types, fields and list items first, so that requirements and values can refer to them
		for (Element row : children(element, REQPRO_PROJECT_TABLE)) {
			// If there are several project rows, each overwrites the previous one and the last
			// one's values remain.
			readProject(row);
		}
		for (Element row : children(element, RqRequirementType.REQPRO_TABLE)) {
			readRequirementType(row);
		}
		// Only the first top-level package row describes the root package. Every later top-level
		// package row becomes a new package directly under the root.
		boolean rootRead = false;
		for (Element row : children(element, RqPackage.REQPRO_TABLE)) {
			if (!rootRead) {
				readPackage(row, project.getRootPackage());
				rootRead = true;
			} else {
				readPackage(row, new RqPackage(project, project.getRootPackage()));
			}
		}
		for (Element row : children(element, RqRequirement.REQPRO_TABLE)) {
			// A top-level requirement has the root package as both its parent and its container.
			readRequirement(row, project.getRootPackage(), project.getRootPackage());
		}
	}

	private void readProject(Element row) {
		project.setId(value(row, REQPRO_PROJECT_COLUMN_ID));
		project.setName(value(row, REQPRO_PROJECT_COLUMN_NAME));
		project.setPrefix(value(row, REQPRO_PROJECT_COLUMN_PREFIX));
		project.setDescription(value(row, REQPRO_PROJECT_COLUMN_DESCRIPTION));
		project.setRQGUID(value(row, REQPRO_PROJECT_COLUMN_RQGUID));
	}

	private void readRequirementType(Element row) {
		RqRequirementType type = new RqRequirementType(project);
		type.setId(value(row, RqRequirementType.REQPRO_COLUMN_ID));
		type.setName(value(row, RqRequirementType.REQPRO_COLUMN_NAME));
		type.setDescription(value(row, RqRequirementType.REQPRO_COLUMN_DESCRIPTION));
		type.setReqPrefix(value(row, RqRequirementType.REQPRO_COLUMN_REQUIREMENTPREFIX));
		type.setReqStyle(value(row, RqRequirementType.REQPRO_COLUMN_REQUIREMENTSTYLE));
		type.setReqColor(value(row, RqRequirementType.REQPRO_COLUMN_REQUIREMENTCOLOR));
		type.setReqMustContain(value(row, RqRequirementType.REQPRO_COLUMN_REQUIREMENTMUSTCONTAIN));
		type.setInitialReqNumber(value(row, RqRequirementType.REQPRO_COLUMN_INITIALREQNUMBER));
		type.setLastReqNumber(value(row, RqRequirementType.REQPRO_COLUMN_LASTREQNUMBER));
		type.setAllowExternalRef(value(row, RqRequirementType.REQPRO_COLUMN_ALLOWEXTERNALREF));
		type.setRQGUID(value(row, RqRequirementType.REQPRO_COLUMN_RQGUID));
		type.setExternalId(value(row, RqRequirementType.REQPRO_COLUMN_EXTERNALID));
		// A later type row with the same RQGUID replaces this one in the lookup.
		requirementTypes.put(type.getRQGUID(), type);

		for (Element fieldRow : children(row, RqUserDefinedField.REQPRO_TABLE)) {
			RqUserDefinedField field = new RqUserDefinedField(project, type);
			field.setId(value(fieldRow, RqUserDefinedField.REQPRO_COLUMN_ID));
			field.setLabel(value(fieldRow, RqUserDefinedField.REQPRO_COLUMN_LABEL));
			field.setRank(value(fieldRow, RqUserDefinedField.REQPRO_COLUMN_RANK));
			field.setAutoSuspect(value(fieldRow, RqUserDefinedField.REQPRO_COLUMN_AUTOSUSPECT));
			field.setRequired(value(fieldRow, RqUserDefinedField.REQPRO_COLUMN_REQUIRED));
			field.setDataType(toDataType(value(fieldRow, RqUserDefinedField.REQPRO_COLUMN_DATATYPE)));
			field.setDefaultValue(value(fieldRow, RqUserDefinedField.REQPRO_COLUMN_DEFAULTVALUE));
			field.setFlags(value(fieldRow, RqUserDefinedField.REQPRO_COLUMN_FLAGS));
			field.setDescription(value(fieldRow, RqUserDefinedField.REQPRO_COLUMN_DESCRIPTION));
			field.setFieldProperties(value(fieldRow, RqUserDefinedField.REQPRO_COLUMN_FIELDPROPERTIES));
			field.setRqGuid(value(fieldRow, RqUserDefinedField.REQPRO_COLUMN_RQGUID));
			field.setExternalId(value(fieldRow, RqUserDefinedField.REQPRO_COLUMN_EXTERNALID));
			// The field is registered both on its type and in the lookup, so values of any
			// requirement can find it by GUID.
			type.addUserDefinedField(field);
			fields.put(field.getRqGuid(), field);

			for (Element itemRow : children(fieldRow, RqUserDefinedListItem.REQPRO_TABLE)) {
				RqUserDefinedListItem item = new RqUserDefinedListItem(project, field);
				item.setItemId(value(itemRow, RqUserDefinedListItem.REQPRO_COLUMN_ITEMID));
				item.setFieldId(value(itemRow, RqUserDefinedListItem.REQPRO_COLUMN_FIELDID));
				item.setItemRank(value(itemRow, RqUserDefinedListItem.REQPRO_COLUMN_ITEMRANK));
				item.setItemText(value(itemRow, RqUserDefinedListItem.REQPRO_COLUMN_ITEMTEXT));
				item.setRqGuid(value(itemRow, RqUserDefinedListItem.REQPRO_COLUMN_RQGUID));
				item.setExternalId(value(itemRow, RqUserDefinedListItem.REQPRO_COLUMN_EXTERNALID));
				field.addUserDefinedListItem(item);
				listItems.put(item.getRqGuid(), item);
			}
		}
	}

	private void readPackage(Element row, RqPackage rqPackage) {
		rqPackage.setId(value(row, RqPackage.REQPRO_COLUMN_ID));
		rqPackage.setProjectId(value(row, RqPackage.REQPRO_COLUMN_PROJECTID));
		rqPackage.setParentId(value(row, RqPackage.REQPRO_COLUMN_PARENTID));
		rqPackage.setName(value(row, RqPackage.REQPRO_COLUMN_NAME));
		rqPackage.setDescription(value(row, RqPackage.REQPRO_COLUMN_DESCRIPTION));
		rqPackage.setRQGUID(value(row, RqPackage.REQPRO_COLUMN_RQGUID));
		rqPackage.setExternalId(value(row, RqPackage.REQPRO_COLUMN_EXTERNALID));

		// Nested package rows become sub-packages of this package, to any depth.
		for (Element packageRow : children(row, RqPackage.REQPRO_TABLE)) {
			readPackage(packageRow, new RqPackage(project, rqPackage));
		}
		for (Element requirementRow : children(row, RqRequirement.REQPRO_TABLE)) {
			// A requirement placed directly in a package has that package as both its parent and
			// its container.
			readRequirement(requirementRow, rqPackage, rqPackage);
		}
	}

	private void readRequirement(Element row, IRqElement parent, RqPackage containerPackage) {
		RqRequirementType type = requirementTypes.get(value(row, RqRequirement.REQPRO_COLUMN_REQUIREMENTTYPEID));
		if (type == null) {
			// a requirement whose type row is not in the entry still gets a type to refer to
			type = new RqRequirementType(project);
			type.setRQGUID(value(row, RqRequirement.REQPRO_COLUMN_REQUIREMENTTYPEID));
			type.setExternalId(value(row, RqRequirement.REQPRO_COLUMN_REQUIREMENTTYPEMAPID));
			// The type made here is registered so that later requirements of the same type share
			// it instead of each getting their own.
			requirementTypes.put(type.getRQGUID(), type);
		}
		RqRequirement requirement = new RqRequirement(project, parent, containerPackage, type);
		requirement.setId(value(row, RqRequirement.REQPRO_COLUMN_ID));
		requirement.setReqtypeId(value(row, RqRequirement.REQPRO_COLUMN_REQUIREMENTTYPEID));
		requirement.setTag(value(row, RqRequirement.REQPRO_COLUMN_TAG));
		requirement.setLastChildTag(value(row, RqRequirement.REQPRO_COLUMN_LASTCHILDTAG));
		requirement.setBookmarkName(value(row, RqRequirement.REQPRO_COLUMN_BOOKMARKNAME));
		requirement.setBookmarkDocId(value(row, RqRequirement.REQPRO_COLUMN_BOOKMARKDOCUMENTID));
		requirement.setDocPosition(value(row, RqRequirement.REQPRO_COLUMN_DOCUMENTPOSITION));
		requirement.setLongTagNumber(value(row, RqRequirement.REQPRO_COLUMN_LONGTAGNUMBER));
		requirement.setReqPrefix(value(row, RqRequirement.REQPRO_COLUMN_REQUIREMENTPREFIX));
		requirement.setReqText(value(row, RqRequirement.REQPRO_COLUMN_REQUIREMENTTEXT));
		requirement.setDeleted(value(row, RqRequirement.REQPRO_COLUMN_DELETED));
		requirement.setVerNumber(value(row, RqRequirement.REQPRO_COLUMN_VERSIONNUMBER));
		requirement.setVerLabel(value(row, RqRequirement.REQPRO_COLUMN_VERSIONLABEL));
		requirement.setVerUserId(value(row, RqRequirement.REQPRO_COLUMN_VERSIONUSERID));
		requirement.setVerDateTime(value(row, RqRequirement.REQPRO_COLUMN_VERSIONDATETIME));
		requirement.setVerReason(value(row, RqRequirement.REQPRO_COLUMN_VERSIONREASON));
		requirement.setRQGUID(value(row, RqRequirement.REQPRO_COLUMN_RQGUID));
		requirement.setFlags(value(row, RqRequirement.REQPRO_COLUMN_FLAGS));
		requirement.setLastDocText(value(row, RqRequirement.REQPRO_COLUMN_LASTDOCTEXT));
		requirement.setReqName(value(row, RqRequirement.REQPRO_COLUMN_REQUIREMENTNAME));
		requirement.setSuspectDateTime(value(row, RqRequirement.REQPRO_COLUMN_SUSPECTDATETIME));
		requirement.setExternalId(value(row, RqRequirement.REQPRO_COLUMN_EXTERNALID));

		for (Element valueRow : children(row, RqUserDefinedFieldValue.REQPRO_TABLE)) {
			RqUserDefinedFieldValue fieldValue = new RqUserDefinedFieldValue(requirement,
					getField(type, value(valueRow, RqUserDefinedFieldValue.REQPRO_COLUMN_FIELDID),
							value(valueRow, RqUserDefinedFieldValue.REQPRO_COLUMN_FIELDMAPID)));
			fieldValue.setFieldValue(value(valueRow, RqUserDefinedFieldValue.REQPRO_COLUMN_FIELDVALUE));
			fieldValue.setNumericValue(value(valueRow, RqUserDefinedFieldValue.REQPRO_COLUMN_NUMERICVALUE));
		}
		for (Element valueRow : children(row, RqUserDefinedListValue.REQPRO_TABLE)) {
			RqUserDefinedField field = getField(type, value(valueRow, RqUserDefinedListValue.REQPRO_COLUMN_FIELDID),
					value(valueRow, RqUserDefinedListValue.REQPRO_COLUMN_FIELDMAPID));
			RqUserDefinedListValue listValue = new RqUserDefinedListValue(requirement, field);
			String itemGuid = value(valueRow, RqUserDefinedListValue.REQPRO_COLUMN_LISTITEMID);
			// List values name their item by RQGUID. When the item's row is missing, an item is
			// made from that GUID and the value's map id, attached to the field, and registered
			// for later values.
			RqUserDefinedListItem item = listItems.get(itemGuid);
			if (item == null) {
				item = new RqUserDefinedListItem(project, field);
				item.setRqGuid(itemGuid);
				item.setExternalId(value(valueRow, RqUserDefinedListValue.REQPRO_COLUMN_LISTITEMMAPID));
				field.addUserDefinedListItem(item);
				listItems.put(itemGuid, item);
			}
			listValue.setListItem(item);
		}
		// Child requirements take this requirement as parent but keep the enclosing package as
		// container, however deeply they nest.
		for (Element childRow : children(row, RqRequirement.REQPRO_TABLE)) {
			readRequirement(childRow, requirement, containerPackage);
		}
	}

	/**
	 * The field with the given RQGUID; a field whose row is not in the entry is made from the
	 * GUID and map id the value carries.
	 */
	private RqUserDefinedField getField(RqRequirementType type, String fieldGuid, String fieldMapId) {
		// A field made here is attached to the type of the first requirement that refers to it.
		// Later requirements of other types get that same field.
		RqUserDefinedField field = fields.get(fieldGuid);
		if (field == null) {
			field = new RqUserDefinedField(project, type);
			field.setRqGuid(fieldGuid);
			field.setExternalId(fieldMapId);
			type.addUserDefinedField(field);
			fields.put(fieldGuid, field);
		}
		return field;
	}

	/** The column's value in the row, "" when the row has no such column. */
	private static String value(Element row, String column) {
		// Under DOM getAttribute, an absent attribute reads as "", so this method never returns
		// null and callers need no null checks.
		if (column == null || column.length() == 0) {
			return "";
		}
		return row.getAttribute(column);
	}

	/** The child elements of the given table, in document order. */
	private static List<Element> children(Element parent, String table) {
		List<Element> rows = new ArrayList<Element>();
		// Only direct children are taken; deeper rows are reached through the readers' own
		// recursion.
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Node names are compared as written, so a prefixed element name does not match.
			if (node.getNodeType() == Node.ELEMENT_NODE && table.equals(node.getNodeName())) {
				rows.add((Element) node);
			}
		}
		return rows;
	}

	private static RqTransactionType toTransactionType(String value) {
		for (RqTransactionType type : RqTransactionType.values()) {
			// Constant names are matched ignoring case. If nothing matches, an empty value
			// included, the result is null.
			if (type.name().equalsIgnoreCase(value)) {
				return type;
			}
		}
		return null;
	}

	private static RqTransactionObjectType toObjectType(String value) {
		for (RqTransactionObjectType type : RqTransactionObjectType.values()) {
			// The value may match either the type's own name or the constant name, ignoring case.
			if (type.getName().equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
				return type;
			}
		}
		return null;
	}

	private static RqUserDefinedField.ReqProDataType toDataType(String value) {
		for (RqUserDefinedField.ReqProDataType type : RqUserDefinedField.ReqProDataType.values()) {
			// The value is compared exactly with each type's value. An unknown or empty value
			// falls back to Text.
			if (type.getValue().equals(value)) {
				return type;
			}
		}
		return RqUserDefinedField.ReqProDataType.Text;
	}

	public String getKey() {
		return key;
	}

	public RqTransactionType getTransactionType() {
		return transactionType;
	}

	public RqTransactionObjectType getTransactionObjectType() {
		return transactionObjectType;
	}

	/** The repository id of the changed object, as ReqPro's map table holds it. */
	public String getExternalId() {
		return externalId;
	}

	/** The ReqPro user who made the change. */
	public String getUserId() {
		return userId;
	}

	public RqProject getProject() {
		return project;
	}

	/**
	 * Records the repository id an object of this entry got, so that it can be written to
	 * ReqPro's map table.
	 */
	public void addTLogMap(RqTLogMap tLogMap) {
		// Maps are kept in the order they are added, and duplicates are kept.
		tLogMaps.add(tLogMap);
	}
}
