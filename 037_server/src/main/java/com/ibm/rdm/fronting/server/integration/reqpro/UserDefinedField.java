/*
 * Holds one user-defined field of a requirement type: column-name constants for the table it maps
 * to, its attributes as strings, and the list items that belong to it. Every string attribute
 * starts empty and the data type starts as Text, so a new object reads as not loaded until a label
 * is set. Setting the GUID registers the field with its requirement type through
 * addUserDefinedField. Each UserDefinedListItem adds itself to this field's map, keyed by its own
 * GUID, when that GUID is set. Both links are made by setter calls, not by the constructors.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

import java.util.HashMap;
import java.util.Map;

public class UserDefinedField
{
    public final static String REQPRO_TABLE = "RQUSERDEFINEDFIELDS";
    public final static String REQPRO_COLUMN_ID = "ID";
    public final static String REQPRO_COLUMN_REQUIREMENTTYPEID = "REQUIREMENTTYPEGUID";
    public final static String REQPRO_COLUMN_REQUIREMENTTYPEMAPID = "REQUIREMENTTYPEMAPID";
    public final static String REQPRO_COLUMN_LABEL = "LABEL";
    public final static String REQPRO_COLUMN_RANK = "RANK";
    public final static String REQPRO_COLUMN_AUTOSUSPECT = "AUTOSUSPECT";
    public final static String REQPRO_COLUMN_REQUIRED = "REQUIRED";
    public final static String REQPRO_COLUMN_DATATYPE = "DATATYPE";
    public final static String REQPRO_COLUMN_DEFAULTVALUE = "DEFAULTVALUE";
    public final static String REQPRO_COLUMN_FLAGS = "FLAGS";
    public final static String REQPRO_COLUMN_DESCRIPTION = "DESCRIPTION";
    public final static String REQPRO_COLUMN_FIELDPROPERTIES = "FIELDPROPERTIES";
    public final static String REQPRO_COLUMN_RQGUID = "RQGUID";
    public final static String REQPRO_COLUMN_EXTERNALID = "MAPID";

    /**
     * Data types, each with a display name and a code stored as a string; for example, URLAddress
     * has the name URL Address and the value 9. Codes run from 0 to 13 in declaration order, so
     * ordinal() and Integer.parseInt(getValue()) agree for every constant.
     */
    public static enum ReqProDataType
    {
        List("List", "0"),
        Text("Text", "1"),
        Integer("Integer", "2"),
        Real("Real", "3"),
        Date("Date", "4"),
        Time("Time", "5"),
        Boolean("Boolean", "6"),
        Currency("Currency", "7"),
        Percent("Percent", "8"),
        URLAddress("URL Address", "9"),
        MultiSelectList("Multi Select List", "10"),
        File("File", "11"),
        UserName("UserName", "12"),
        ClearQuestIntegration("ClearQuestIntegration", "13");

        private final String name;
        private final String value;

        ReqProDataType(final String name, final String value)
        {
            this.name = name;
            this.value = value;
        }

        public String getName()
        {
            return this.name;
        }

        public String getValue()
        {
            return this.value;
        }
    }

    /**
     * Attributes kept as the raw column strings. None is null after construction unless a setter
     * is passed null.
     */
    private String id;
    private String label;
    private String rank;
    private String autoSuspect;
    private String required;
    private ReqProDataType dataType;
    private String defaultValue;
    private String flags;
    private String description;
    private String fieldProperties;
    private String rqGuid;
    private String externalId;
    /**
     * Only a flag. Setting it removes the field from neither its requirement type nor any map.
     */
    private boolean isDeleted;

    /**
     * Owning project and requirement type, fixed at construction. reqType must be non-null before
     * setRqGuid is called, because that setter calls it.
     */
    private final RequirementType reqType;
    private final Project project;

    /**
     * List items keyed by their GUID. A second item with the same GUID replaces the first.
     * getFieldListItems returns this map directly, so changes a caller makes to it show here.
     */
    private Map<String, UserDefinedListItem> fieldItemList;

    public UserDefinedField(Project project, RequirementType reqType)
    {
        id = "";
        label = "";
        rank = "";
        autoSuspect = "";
        required = "";
        dataType = ReqProDataType.Text;
        defaultValue = "";
        flags = "";
        description = "";
        fieldProperties = "";
        rqGuid = "";
        externalId = "";
        isDeleted = false;

        fieldItemList = new HashMap<String, UserDefinedListItem>();
        this.project = project;
        this.reqType = reqType;
    }

    public void dispose()
    {

    }

    /**
     * Called by UserDefinedListItem.setRqGuid. The key is read at call time, so the item's GUID
     * must already be set. If an item's GUID changes later, it gains a second entry and the old
     * entry stays.
     */
    void addUserDefinedListItem(UserDefinedListItem listItem)
    {
        fieldItemList.put(listItem.getRqGuid(), listItem);
    }

    /**
     * Counts any non-empty label as loaded. A field whose label is still empty reads as not
     * loaded, even if its other attributes are set.
     */
    public boolean isLoaded()
    {
        if (label.length() > 0)
        {
            return true;
        }

        return false;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getRank()
    {
        return rank;
    }

    public void setRank(String rank)
    {
        this.rank = rank;
    }

    public String getAutoSuspect()
    {
        return autoSuspect;
    }

    public void setAutoSuspect(String autoSuspect)
    {
        this.autoSuspect = autoSuspect;
    }

    public String getRequired()
    {
        return required;
    }

    public void setRequired(String required)
    {
        this.required = required;
    }

    public ReqProDataType getDataType()
    {
        return dataType;
    }

    public void setDataType(ReqProDataType dataType)
    {
        this.dataType = dataType;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public String getFlags()
    {
        return flags;
    }

    public void setFlags(String flags)
    {
        this.flags = flags;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getFieldProperties()
    {
        return fieldProperties;
    }

    public void setFieldProperties(String fieldProperties)
    {
        this.fieldProperties = fieldProperties;
    }

    public String getRqGuid()
    {
        return rqGuid;
    }

    /**
     * The GUID is stored before the requirement type is called, so it is already current when
     * addUserDefinedField receives this object. Each call registers the field again.
     */
    public void setRqGuid(String rqGuid)
    {
        this.rqGuid = rqGuid;
        this.reqType.addUserDefinedField(this);
    }

    public String getExternalId()
    {
        return externalId;
    }

    public void setExternalId(String externalId)
    {
        this.externalId = externalId;
    }

    public RequirementType getReqType()
    {
        return reqType;
    }

    public Project getProject()
    {
        return project;
    }

    public boolean isDeleted()
    {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted)
    {
        this.isDeleted = isDeleted;
    }

    public Map<String, UserDefinedListItem> getFieldListItems() {
        return fieldItemList;
    }
}
