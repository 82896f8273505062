/*
 * Holds the integer bounds of an imported ReqIF datatype and converts them to an AttributeType of
 * XSD int. Both limits default to the full int range, which the string accessors report as null.
 * toModel therefore writes only narrowed bounds, and the inherited comparison treats the extremes
 * as undefined. sanityCheckMaxMins is meant to run once the bounds are set.
 */
package com.ibm.rdm.fronting.server.common.reqif;

import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.fronting.server.common.types.AttributeType;

public class DataTypeInt extends DataTypeWithBounds{

	int min = Integer.MIN_VALUE;
	int max = Integer.MAX_VALUE;
	

	
	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	@Override
	protected String minValAsString() {
		// Integer.MIN_VALUE acts as the unbounded marker, so a real bound of exactly that value
		// also yields null.
		return (min == Integer.MIN_VALUE) ? null : Integer.toString(min);
	}

	@Override
	protected String maxValAsString() {
		return (max == Integer.MAX_VALUE) ? null : Integer.toString(max);
	}

	
	final static public String valueType = XSD.xint.toString().split("#")[1]; //$NON-LS-1$

	public String getValueType() {
		return valueType;
	}
	

	@Override
	public AttributeType toModel(){
		AttributeType model = super.toModel();
		model.setValueType(XSD.xint);

		String str;
		if((str = maxValAsString())!=null)
			model.setMaxValue(str);
		if((str=minValAsString())!=null)
			model.setMinValue(str);
		return model;
	}


	public void sanityCheckMaxMins() {
		// A min and max that are both zero are treated as a bad import and reset to the full
		// range, as is min above max (e.g. min 5, max 3). A single zero bound only logs a warning.
		if ((getMax() == 0) && (getMin() == 0)) {
			logger.error("ReqIF import detected an Integer data type with a MAX AND MIN value of 0. Resetting to DNG integer limits");
			setMax(Integer.MAX_VALUE);
			setMin(Integer.MIN_VALUE);
		} else if (getMin() > getMax()) {
			logger.error("ReqIF import detected an Integer data type with a MIN value that exceeds MAX. Resetting to DNG integer limits");
			setMax(Integer.MAX_VALUE);
			setMin(Integer.MIN_VALUE);
		} else {
			if ((getMax() == 0)) {
				logger.warn("ReqIF import detected an Integer data type with a MAX value of 0. This could indicate an out-of-bounds value in the ReqIF package.");
			}
			if ((getMin() == 0)) {
				logger.warn("ReqIF import detected an Integer data type with a MIN value of 0. This could indicate an out-of-bounds value in the ReqIF package.");
			}
		}
	}

}
