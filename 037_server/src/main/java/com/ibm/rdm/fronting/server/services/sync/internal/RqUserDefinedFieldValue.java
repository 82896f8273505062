/*
 * Holds one requirement's value for one user-defined field, as text and as a numeric string,
 * matching the columns named by the REQPRO_ constants. Building the object is enough to attach it
 * to its requirement, because the constructor hands it to requirement.addFieldValue.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

public class RqUserDefinedFieldValue {

    public static final String REQPRO_TABLE = "RQUSERDEFINEDFIELDVALUES";
    public static final String REQPRO_COLUMN_FIELDID = "FIELDGUID";
    public static final String REQPRO_COLUMN_FIELDMAPID = "FIELDMAPID";
    public static final String REQPRO_COLUMN_REQUIREMENTID = "REQUIREMENTGUID";
    public static final String REQPRO_COLUMN_FIELDVALUE = "FIELDVALUE";
    public static final String REQPRO_COLUMN_NUMERICVALUE = "NUMERICVALUE";
	
    private String fieldValue;
	private String numericValue;
	
	private final RqRequirement requirement;
	private final RqUserDefinedField field;
	
	public RqUserDefinedFieldValue(RqRequirement requirement, RqUserDefinedField field) {
		super();
		this.fieldValue = "";
		this.numericValue = "";
		
		this.requirement = requirement;
		this.field = field;
		
		// Runs after both values are set to "", so the requirement receives an object with empty
		// values that later setters fill in place. A null requirement fails here.
		this.requirement.addFieldValue(this);
	}
	
	public void dispose() {
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	public String getNumericValue() {
		return numericValue;
	}

	public void setNumericValue(String numericValue) {
		this.numericValue = numericValue;
	}

	public RqRequirement getRequirement() {
		return requirement;
	}

	public RqUserDefinedField getField() {
		return field;
	}
}
