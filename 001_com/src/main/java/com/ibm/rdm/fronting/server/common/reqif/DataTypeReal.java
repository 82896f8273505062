/*
 * Holds the float bounds and accuracy of an imported ReqIF real datatype and converts them to an
 * AttributeType of XSD float. The pair -Float.MAX_VALUE..Float.MAX_VALUE means no bounds. In that
 * case hasMaxMin makes both string accessors return null for the inherited comparison, while
 * toModel still writes both limits.
 */
package com.ibm.rdm.fronting.server.common.reqif;

import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.fronting.server.common.types.AttributeType;

public class DataTypeReal extends DataTypeWithBounds{
	
	float min = -Float.MAX_VALUE;
	float max=Float.MAX_VALUE;
	int accuracy;

	public float getMin() {
		return min;
	}

		public void setMin(float min) {
			this.min = min;
		}

		public float getMax() {
			return max;
		}

		public void setMax(float max) {
			this.max = max;
		}
	
	public int getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	/**
	 * An infinite max of either sign becomes Float.MAX_VALUE. Only a min of negative infinity is
	 * replaced, so a positive-infinite min stays as it is.
	 */
	public void setBounds() {
		// replace infinite bounds with the finite float limits
		if ((max == Float.POSITIVE_INFINITY) || (max == Float.NEGATIVE_INFINITY)) {
			max = Float.MAX_VALUE;
			
		}
		if (min == Float.NEGATIVE_INFINITY) {
			min = -Float.MAX_VALUE;
		}
	}

	@Override
	protected String minValAsString() {
		// Both bounds are reported or neither: a single narrowed bound, e.g. min 0 with the
		// default max, still gives both strings.
		return hasMaxMin() ? Float.toString(min) : null;
	}

	@Override
	protected String maxValAsString() {
		return hasMaxMin() ? Float.toString(max) : null;
	}

	private boolean hasMaxMin() {
		if (min == -Float.MAX_VALUE && max == Float.MAX_VALUE) {
			return false;
		}
		return true;
	}

	

	final static public String valueType = XSD.xfloat.toString().split("#")[1]; //$NON-LS-1$

	public String getValueType() {
		return valueType;
	}
	

	@Override
	public AttributeType toModel(){
		AttributeType model = super.toModel();

		model.setValueType(XSD.xfloat);
		if (hasMaxMin()) {
			// replace infinite bounds with the finite float limits
			if ((max == Float.POSITIVE_INFINITY) || (max == Float.NEGATIVE_INFINITY)) {
				max = Float.MAX_VALUE;
				
			}
			if (min == Float.NEGATIVE_INFINITY) {
				min = -Float.MAX_VALUE;
			}
			
		}
		model.setMaxValue(Float.toString(max));
		model.setMinValue(Float.toString(min));
		return model;
	}
	

}
