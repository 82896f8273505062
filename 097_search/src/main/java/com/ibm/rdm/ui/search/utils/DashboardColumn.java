package com.ibm.rdm.ui.search.utils;

/**
 * Represents a column in the Dashboard Table.
 * 
 */
public class DashboardColumn implements Comparable<DashboardColumn> {
    public static final int DEFAULT_WIDTH = 100;
    
    private ColumnIdentifier identifier;
    private String name;
    private boolean visible;
    private boolean readOnly = false;
    private int width;
    /**
     * -1 means no display order has been set.
     */
    private int orderNo = -1;
    private boolean attribute;
    private String calmType;
    
    /**
     * Create a DashboardColumn object
     * 
     * @param identifier identifier for the column
     * @param name display name
     * @param visible is the column currently visible in the table
     * @param readOnly is the column read only
     * @param width in pixels
     * @param orderNo the order that the column is displayed in the table
     * @param attribute value to identify if the column is an attribute
     * @param calmType the CALMType of the table
     */
    public DashboardColumn(ColumnIdentifier identifier, String name, boolean visible, boolean readOnly, int width, int orderNo, boolean attribute, String calmType) {
    	// The short constructors leave width at 0 and visible false; DEFAULT_WIDTH is not applied
    	// here.
    	this(identifier, name); 
    	
    	this.visible = visible;
		this.readOnly = readOnly;
		this.width = width;
		this.orderNo = orderNo;
		this.attribute = attribute;
		this.calmType = calmType;
    }
    
    /**
     * Create a DashboardColumn object using default properties
     * 
     * @param identifier identifier for the column
     * @param name display name
     */
    public DashboardColumn(ColumnIdentifier identifier, String name) {
        this.identifier = identifier;
        this.name = name;
	}

	/**
     * Create a DashboardColumn object that defaults to not read only
     * 
     * @param identifier identifier for the column
     * @param name display name
     * @param visible is the column currently visible in the table
     */
    public DashboardColumn(ColumnIdentifier identifier, String name, boolean visible) {
    	this(identifier, name); 
    	
    	this.visible = visible;
	}
    
	/**
     * The name of the column for display in the table
     * 
     * @return the display name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the display name of the column
     * 
     * @param name - the display name.  this should already be NLS'd
     */
    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
    
	public int getOrderNo() {
		return orderNo;
	}

	/**
	 * Sets the display order of the columns in the table
	 * 
	 * @param orderNo
	 */
	public void setOrderNo(int orderNo) {
		this.orderNo = orderNo;
	}

	public int getWidth() {
		return width;
	}
	
	public String getWidthString() {
		return Integer.toString(width);
	}
	
	/**
	 * Sets the width for the column
	 * 
	 * @param width width in pixels
	 */
	public void setWidth(int width) {
		// do not allow zero or negative width columns
		if (width > 0)
			this.width = width;
	}
	
	public DashboardColumn getCopy() {
		// The identifier is shared with the copy, not duplicated.
		return new DashboardColumn(identifier, name, visible, readOnly, width, orderNo, attribute, calmType);
	}

	public boolean isAttribute() {
		return attribute;
	}

	public void setAttribute(boolean attribute) {
		this.attribute = attribute;
	}
	
	public String getCalmType() {
		return calmType;
	}
	
	/**
	 * Sets the CALMType for the table that contains this column
	 * 
	 * @param calmType
	 */
	public void setCalmType(String calmType) {
		this.calmType = calmType;
	}
	
	/**
	 * @return the object that uniquely identifies this column
	 */
	public ColumnIdentifier getIdentifier() {
		return identifier;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof DashboardColumn))
			return false;
		
		// Two columns are equal when their identifiers are equal, even if their name, width or
		// order differ.
		return ((DashboardColumn)obj).getIdentifier().equals(getIdentifier());
	}
	
	@Override
	public int hashCode() {
		return getIdentifier().hashCode();
	}

	/**
	 * Sorts by display order, so columns that were never ordered (-1) come first. Columns with the
	 * same order compare as 0 even when equals says they differ.
	 */
	public int compareTo(DashboardColumn o) {
		return new Integer(orderNo).compareTo(o.getOrderNo());
	}
}
