package com.ibm.rdm.fronting.server.common.reqif;

import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.fronting.server.common.types.AttributeType;

/**
 * Integer bounds where Integer.MIN_VALUE and Integer.MAX_VALUE stand for "no bound".
 */
public class DataTypeInt extends DataTypeWithBounds
{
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
    protected String minValAsString()
    {
	// The sentinel maps to null so toModel omits the bound instead of writing the extreme value.
	return this.min == Integer.MIN_VALUE ? null : Integer.toString(this.min);
    }
    protected String maxValAsString()
    {
	return this.max == Integer.MAX_VALUE ? null : Integer.toString(this.max);
    }
    /**
     * Local name of the XSD int URI, the part after '#'.
     */
    static final public String valueType = XSD.xint.toString().split("#")[1]; 
    public String getValueType() {
        return valueType;
    }
    
    
    @Override
    public AttributeType toModel() {
    	AttributeType model = super.toModel();
        // Bounds are written only when they differ from the sentinels, so an unbounded side
        // produces no property.
        model.setValueType(XSD.xint); 
        String bound;            
        // Check for unbounded min/max
        if ((bound = maxValAsString()) != null)
            model.setMaxValue(bound);
        if ((bound = minValAsString()) != null)
            model.setMinValue(bound);
        return model;
    }	
    
    /** Performs a sanity check on the MAX and MIN values
     *  for an Integer in a ReqIF package. If both are 0,
     *  or MIN exceeds MAX, an error is logged and the
     *  integer limits of Integer.MAX_VALUE and
     *  Integer.MIN_VALUE will be used.
     *  If only one of them is 0, a warning is logged.
     */
    public void sanityCheckMaxMins (){
    	// Both zero is treated as an unset range and reset; this must be checked before the min >
    	// max test, which would not catch it.
    	if (this.getMax() == 0 && this.getMin() == 0 ){
    		logger.error("ReqIF import detected an Integer data type with a MAX AND MIN value of 0. Resetting to DNG integer limits");
    		this.setMax(Integer.MAX_VALUE);
    		this.setMin(Integer.MIN_VALUE);
    	} else if (this.getMin() > this.getMax()) {
    		logger.error("ReqIF import detected an Integer data type with a MIN value that exceeds MAX. Resetting to DNG integer limits");
    		this.setMax(Integer.MAX_VALUE);
    		this.setMin(Integer.MIN_VALUE);
    	} else {
    		// Here a single zero is kept as a valid bound and only warned about.
    		if (this.getMax() == 0){
        		logger.warn("ReqIF import detected an Integer data type with a MAX value of 0. This could indicate an out-of-bounds value in the ReqIF package.");
    		}
    		if (this.getMin() == 0){
        		logger.warn("ReqIF import detected an Integer data type with a MIN value of 0. This could indicate an out-of-bounds value in the ReqIF package.");
    		}
    	}
    }

}
