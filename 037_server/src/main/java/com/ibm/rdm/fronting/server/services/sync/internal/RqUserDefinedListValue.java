/*
 * Records which list item a requirement has chosen for a list-type field, matching the columns
 * named by the REQPRO_ constants. The constructor attaches the object to the requirement through
 * addListValue, and the chosen item stays null until setListItem is called.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

public class RqUserDefinedListValue {

    public static final String REQPRO_TABLE = "RQUSERDEFINEDLISTVALUES";

    public static final String REQPRO_COLUMN_FIELDID = "FIELDGUID";
    public static final String REQPRO_COLUMN_FIELDMAPID = "FIELDMAPID";
    public static final String REQPRO_COLUMN_LISTITEMID = "ITEMGUID";
    public static final String REQPRO_COLUMN_LISTITEMMAPID = "ITEMMAPID";
    
	/**
	 * Null means no item has been chosen yet; callers must handle that case.
	 */
	private RqUserDefinedListItem listItem = null;
	private final RqRequirement requirement;
	private final RqUserDefinedField field;
	
    public RqUserDefinedListValue(RqRequirement requirement, RqUserDefinedField field) {
        super();
        this.requirement = requirement;
        this.field = field;

        this.requirement.addListValue(this);
    }

	public RqUserDefinedListItem getListItem() {
		return listItem;
	}

	public void setListItem(RqUserDefinedListItem listItem) {
		this.listItem = listItem;
	}

	public RqRequirement getRequirement() {
		return requirement;
	}

	public RqUserDefinedField getField() {
		return field;
	}

}
