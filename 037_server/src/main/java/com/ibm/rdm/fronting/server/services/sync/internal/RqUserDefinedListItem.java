/*
 * Holds one item of a list-type user-defined field, with the columns named by the REQPRO_
 * constants. All strings start empty and the item is not deleted. The item joins its parent
 * field's item map only when setRqGuid is called, so the parent must be given at construction and
 * the guid set once it is known.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

public class RqUserDefinedListItem {

    public static final String REQPRO_TABLE = "RQUSERDEFINEDLISTITEMS";
    public static final String REQPRO_COLUMN_ITEMID = "ITEMID";
    public static final String REQPRO_COLUMN_FIELDID = "FIELDID";
    public static final String REQPRO_COLUMN_FIELDMAPID = "FIELDMAPID";
    public static final String REQPRO_COLUMN_ITEMRANK = "ITEMRANK";
    public static final String REQPRO_COLUMN_ITEMTEXT = "ITEMTEXT";
    public static final String REQPRO_COLUMN_RQGUID = "RQGUID";
    public static final String REQPRO_COLUMN_EXTERNALID = "MAPID";
    
	private String itemId;
	/**
	 * A plain string kept apart from parentField; nothing here checks that it matches the parent's
	 * id.
	 */
	private String fieldId;
	private String itemRank;
	private String itemText;
	private String rqGuid;
	private String externalId;


	private boolean isDeleted;

	private RqUserDefinedField parentField;
	private RqProject project;

	public RqUserDefinedListItem(RqProject project, RqUserDefinedField field) {
		super();
		this.itemId = "";
		this.fieldId = "";
		this.itemRank = "";
		this.itemText = "";
		this.rqGuid = "";
		this.externalId = "";
		isDeleted = false;
		this.project = project;
		this.parentField = field;
	}

	public void dispose() {
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getItemRank() {
		return itemRank;
	}

	public void setItemRank(String itemRank) {
		this.itemRank = itemRank;
	}

	public String getItemText() {
		return itemText;
	}

	public void setItemText(String itemText) {
		this.itemText = itemText;
	}

	public String getRqGuid() {
		return rqGuid;
	}

	/**
	 * Stores the guid, then puts this item into the parent's map under it. Calling it again with a
	 * different guid adds a second key, and the entry under the earlier guid stays in the map. A
	 * null parentField fails at the second line.
	 */
	public void setRqGuid(String rqGuid) {
		this.rqGuid = rqGuid;
		this.parentField.addUserDefinedListItem(this);
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public RqUserDefinedField getParentField() {
		return parentField;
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
	
	
}
