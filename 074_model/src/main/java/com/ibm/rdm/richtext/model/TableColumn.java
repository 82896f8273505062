package com.ibm.rdm.richtext.model;

/**
 * A column definition; width is the raw attribute string, either pixels or a percentage.
 */
public interface TableColumn extends FlowType {

	/**
	 * @return the value of the &lt;col width&gt; attribute
	 */
	public abstract String getWidth(); 

	/**
	 * @param value maps to the &lt;col width&gt; attribute
	 */
	public abstract void setWidth(String value);
	
	/**
	 * Whether the width string is a percentage, not a pixel value.
	 */
	public boolean isPercentageBased();
	
	public double getPercentageWidth();

	/**
	 * Zero-based position of this column within its table.
	 */
	public abstract int getColumnIndex(); 

	public abstract Table getTable();
}
