/*
 * Records which list item one requirement has chosen for one user-defined field, with column-name
 * constants for its table. The constructor registers the object with the requirement through
 * addListValue while listItem is still null. The chosen item is known only after setListItem is
 * called.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

public class UserDefinedListValue
{
    public final static String REQPRO_TABLE = "RQUSERDEFINEDLISTVALUES";
    public final static String REQPRO_COLUMN_FIELDID = "FIELDGUID";
    public final static String REQPRO_COLUMN_FIELDMAPID = "FIELDMAPID";
    public final static String REQPRO_COLUMN_LISTITEMID = "LISTITEMGUID";
    public final static String REQPRO_COLUMN_LISTITEMMAPID = "LISTITEMMAPID";

    private UserDefinedListItem listItem;
    private final Requirement requirement;
    private final UserDefinedField field;

    public UserDefinedListValue(Requirement requirement, UserDefinedField field)
    {
        super();
        listItem = null;
        this.requirement = requirement;
        this.field = field;
        this.requirement.addListValue(this);
    }

    public UserDefinedListItem getListItem()
    {
        return listItem;
    }

    /**
     * Accepts null, which puts the value back in its no-choice state. The item is not checked
     * against field.
     */
    public void setListItem(UserDefinedListItem listItem)
    {
        this.listItem = listItem;
    }

    public Requirement getRequirement()
    {
        return requirement;
    }

    public UserDefinedField getField()
    {
        return field;
    }
}
