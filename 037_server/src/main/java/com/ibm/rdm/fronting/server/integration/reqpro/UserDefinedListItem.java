/*
 * Holds one choice of a list-type user-defined field: column-name constants for its table, string
 * attributes that start empty, and links to its project and parent field. The link to the parent
 * is made in setRqGuid, which adds this item to the field's map under the new GUID. An item that
 * never gets a GUID is therefore not listed by its field.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

public class UserDefinedListItem
{
    public final static String REQPRO_TABLE = "RQUSERDEFINEDLISTITEMS";
    public final static String REQPRO_COLUMN_ITEMID = "ITEMID";
    public final static String REQPRO_COLUMN_FIELDID = "FIELDID";
    public final static String REQPRO_COLUMN_FIELDMAPID = "FIELDMAPID";
    public final static String REQPRO_COLUMN_ITEMRANK = "ITEMRANK";
    public final static String REQPRO_COLUMN_ITEMTEXT = "ITEMTEXT";
    public final static String REQPRO_COLUMN_RQGUID = "RQGUID";
    public final static String REQPRO_COLUMN_EXTERNALID = "MAPID";

    private String itemId;
    private String fieldId;
    private String itemRank;
    private String itemText;
    private String rqGuid;
    private String externalId;
    private boolean isDeleted;

    /**
     * Must be non-null before setRqGuid is called, because that setter calls it.
     */
    private UserDefinedField parentField;
    private Project project;

    public UserDefinedListItem(Project project, UserDefinedField field)
    {
        itemId = "";
        fieldId = "";
        itemRank = "";
        itemText = "";
        rqGuid = "";
        externalId = "";
        isDeleted = false;

        this.project = project;
        this.parentField = field;
    }

    public void dispose()
    {

    }

    public String getItemId()
    {
        return itemId;
    }

    public void setItemId(String itemId)
    {
        this.itemId = itemId;
    }

    public String getFieldId()
    {
        return fieldId;
    }

    public void setFieldId(String fieldId)
    {
        this.fieldId = fieldId;
    }

    public String getItemRank()
    {
        return itemRank;
    }

    public void setItemRank(String itemRank)
    {
        this.itemRank = itemRank;
    }

    public String getItemText()
    {
        return itemText;
    }

    public void setItemText(String itemText)
    {
        this.itemText = itemText;
    }

    public String getRqGuid()
    {
        return rqGuid;
    }

    /**
     * The GUID is set first because addUserDefinedListItem reads it as the map key. For example,
     * setting g1 makes the item reachable as getFieldListItems().get("g1") on the parent. Setting
     * a different GUID later keeps the old key as well.
     */
    public void setRqGuid(String rqGuid)
    {
        this.rqGuid = rqGuid;
        this.parentField.addUserDefinedListItem(this);
    }

    public String getExternalId()
    {
        return externalId;
    }

    public void setExternalId(String externalId)
    {
        this.externalId = externalId;
    }

    public UserDefinedField getParentField()
    {
        return parentField;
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
}
