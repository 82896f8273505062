/*
 * Holds the value one requirement has for one user-defined field, as both a text value and a
 * numeric-value string, plus the column names of the table it maps to. The constructor registers
 * the object with its requirement through addFieldValue, so the requirement must be non-null and
 * is linked at once.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

public class UserDefinedFieldValue
{
    public final static String REQPRO_TABLE = "RQUSERDEFINEDFIELDVALUES";
    public final static String REQPRO_COLUMN_FIELDID = "FIELDGUID";
    public final static String REQPRO_COLUMN_FIELDMAPID = "FIELDMAPID";
    public final static String REQPRO_COLUMN_REQUIREMENTID = "REQUIREMENTGUID";
    public final static String REQPRO_COLUMN_FIELDVALUE = "FIELDVALUE";
    public final static String REQPRO_COLUMN_NUMERICVALUE = "NUMERICVALUE";

    private String fieldValue;
    private String numericValue;
    private final Requirement requirement;
    private final UserDefinedField field;

    public UserDefinedFieldValue(Requirement requirement, UserDefinedField field)
    {
        super();
        fieldValue = "";
        numericValue = "";
        this.requirement = requirement;
        this.field = field;
        // The object reaches the requirement before the constructor returns, while both values are
        // still empty. Values set later are seen through the same object.
        this.requirement.addFieldValue(this);
    }

    public void dispose()
    {

    }

    public String getFieldValue()
    {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue)
    {
        this.fieldValue = fieldValue;
    }

    public String getNumericValue()
    {
        return numericValue;
    }

    public void setNumericValue(String numericValue)
    {
        this.numericValue = numericValue;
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
