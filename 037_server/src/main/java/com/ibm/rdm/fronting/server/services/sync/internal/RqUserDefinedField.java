/*
 * Holds one user-defined field of a requirement type, with the columns of the table named by
 * REQPRO_TABLE, plus the list items that belong to it. Every string starts empty and the data type
 * starts as Text, so an object counts as loaded only once a label is set. Setting the guid
 * registers the field with its requirement type. List items add themselves to the field's map when
 * their own guid is set, so both links form only after guids are assigned.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import java.util.HashMap;
import java.util.Map;

public class RqUserDefinedField {

	private String id;
	private String label;
	private String rank;
	private String autoSuspect;
	private String required;
	/**
	 * Starts as Text in the constructor, so a field whose type column was never read still reports
	 * a type.
	 */
	private ReqProDataType dataType;
	private String defaultValue;
	private String flags;
	private String description;
	private String fieldProperties;
	private String rqGuid;
	
	/**
	 * Kept in the column named by REQPRO_COLUMN_EXTERNALID, "MAPID", not in a column named after
	 * the field.
	 */
	private String externalId;

	/**
	 * Keyed by each item's rqGuid and filled only through addUserDefinedListItem; an item with a
	 * guid already present replaces the earlier one.
	 */
	private Map<String,RqUserDefinedListItem> fieldItemList;

	/**
	 * Both are fixed at construction; reqType must be non-null before setRqGuid is called, because
	 * that setter calls into it.
	 */
	private final RqRequirementType reqType;
	private final RqProject project;

    /**
     * Table and column names for the stored form of this structure.
     */
    public static final String REQPRO_TABLE = "RQUSERDEFINEDFIELDS";
    public static final String REQPRO_COLUMN_ID = "ID";
    public static final String REQPRO_COLUMN_REQUIREMENTGUID = "REQUIREMENTGUID";
    public static final String REQPRO_COLUMN_REQUIREMENTTYPEID = "REQUIREMENTTYPEGUID";
    public static final String REQPRO_COLUMN_REQUIREMENTTYPEMAPID = "REQUIREMENTTYPEMAPID";
    public static final String REQPRO_COLUMN_FIELDGUID = "FIELDGUID";
    public static final String REQPRO_COLUMN_LABEL = "LABEL";
    public static final String REQPRO_COLUMN_RANK = "RANK";
    public static final String REQPRO_COLUMN_AUTOSUSPECT = "AUTOSUSPECT";
    public static final String REQPRO_COLUMN_REQUIRED = "REQUIRED";
    public static final String REQPRO_COLUMN_DATATYPE = "DATATYPE";
    public static final String REQPRO_COLUMN_DEFAULTVALUE = "DEFAULTVALUE";
    public static final String REQPRO_COLUMN_FLAGS = "FLAGS";
    public static final String REQPRO_COLUMN_DESCRIPTION = "DESCRIPTION";
    public static final String REQPRO_COLUMN_FIELDPROPERTIES = "FIELDPROPERTIES";
    public static final String REQPRO_COLUMN_RQGUID = "RQGUID";
    public static final String REQPRO_COLUMN_EXTERNALID = "MAPID";
    
	private boolean isDeleted;

	 /**
     * ReqPro's datatype enum
     */
    public enum ReqProDataType {
        /**
         * Each constant pairs a display name with its numeric type code held as a string; e.g.
         * URLAddress has name "URL Address" and value "9". Declaration order matches the codes, so
         * ordinal() equals the parsed value, from 0 for List to 13 for ClearQuestIntegration.
         */
        List ("List", "0"),
        Text ("Text", "1"),
        Integer ("Integer", "2"),
        Real ("Real", "3"),
        Date ("Date", "4"),
        Time ("Time", "5"),
        Boolean ("Boolean", "6"),
        Currency ("Currency", "7"),
        Percent ("Percent", "8"),
        URLAddress ("URL Address", "9"),
        MultiSelectList ("Multi Select List", "10"),
        File ("File", "11"),
        UserName ("UserName", "12"),
        ClearQuestIntegration ("ClearQuestIntegration", "13");

        private final String name;
        private final String value;

        ReqProDataType(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /**
         * For URLAddress and MultiSelectList this differs from the constant's name(), since the
         * display names contain spaces.
         */
        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

	/**
	 * Every string is set to "" rather than null, so getters never return null unless a setter
	 * passes null in.
	 */
	public RqUserDefinedField(RqProject project, RqRequirementType reqType) {
		super();
		this.id = "";
		this.label = "";
		this.rank = "";
		this.autoSuspect = "";
		this.required = "";
		this.dataType = RqUserDefinedField.ReqProDataType.Text;
		this.defaultValue = "";
		this.flags = "";
		this.description = "";
		this.fieldProperties = "";
		this.rqGuid = "";
		this.externalId = "";
		this.isDeleted = false;
		this.fieldItemList = new HashMap<String,RqUserDefinedListItem>();
		this.project = project;
		this.reqType = reqType;
	}

	public void dispose() {
	}
	
	/**
	 * Package-private; RqUserDefinedListItem.setRqGuid calls it, so items enter the map only once
	 * their guid has been set.
	 */
	void addUserDefinedListItem(RqUserDefinedListItem item) {
		fieldItemList.put(item.getRqGuid(), item);
	}
	
	/**
	 * A label of length zero means a placeholder; any non-empty label, even a single space, counts
	 * as loaded.
	 */
	public boolean isLoaded() {
		//cheap way to say this is a structure that holds real data and not placeholder
		if(label.length() > 0) {
			return true;
		}
		return false;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public String getAutoSuspect() {
		return autoSuspect;
	}

	public void setAutoSuspect(String autoSuspect) {
		this.autoSuspect = autoSuspect;
	}

	public String getRequired() {
		return required;
	}

	public void setRequired(String required) {
		this.required = required;
	}

	public ReqProDataType getDataType() {
		return dataType;
	}

	public void setDataType(ReqProDataType dataType) {
		this.dataType = dataType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getFlags() {
		return flags;
	}

	public void setFlags(String flags) {
		this.flags = flags;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFieldProperties() {
		return fieldProperties;
	}

	public void setFieldProperties(String fieldProperties) {
		this.fieldProperties = fieldProperties;
	}

	public String getRqGuid() {
		return rqGuid;
	}

	/**
	 * The guid is stored before the call, so reqType already sees the new value through getRqGuid.
	 * Each call passes this field to reqType again.
	 */
	public void setRqGuid(String rqGuid) {
		this.rqGuid = rqGuid;
		this.reqType.addUserDefinedField(this);
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public RqRequirementType getReqType() {
		return reqType;
	}

	public RqProject getProject() {
		return project;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	/**
	 * Returns the field's own map, so any change a caller makes to it changes this field's items.
	 */
	public Map<String, RqUserDefinedListItem> getFieldListItems() {
		return fieldItemList;
	}
}
