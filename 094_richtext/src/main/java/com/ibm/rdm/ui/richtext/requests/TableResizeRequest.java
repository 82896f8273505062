package com.ibm.rdm.ui.richtext.requests;

import org.eclipse.gef.Request;

/**
 * Resizes a whole table by factors: every column width is multiplied by the width factor and every
 * row height by the height factor.
 */
public class TableResizeRequest extends Request 
{
	/**
	 * This is a factor despite its name. For example, 1.5 turns a 100-pixel column into a
	 * 150-pixel one.
	 */
	private double widthPercentage;
	/**
	 * The height factor works the same way; 1.0 leaves the row heights as they are.
	 */
	private double heightPercentage;
	
	public TableResizeRequest(Object requestType, double widthPercentage, double heightPercentage)
	{
		setType(requestType);
		this.widthPercentage = widthPercentage;
		this.heightPercentage = heightPercentage;
	}
	
	public double getWidthPercentage()
	{
		return widthPercentage;
	}
	
	public double getHeightPercentage()
	{
		return heightPercentage;
	}
}
