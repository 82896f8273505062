package com.ibm.rdm.fronting.server.common.reqif;

import com.ibm.rdm.fronting.server.common.types.AttributeType;

public abstract class DataTypeWithBounds extends DataType{
	
	protected abstract String minValAsString();
	protected abstract String maxValAsString();


	/**
	 * Base differences take precedence; bounds are checked only when the base comparison reports
	 * Unchanged, min before max.
	 */
	@Override
	public Difference compare(AttributeType existingProjectAttr){
		try{
    		Difference newChange = super.compare(existingProjectAttr);
    		if(newChange != Difference.Unchanged) {
    			return newChange;
    		}
    		
    		String typeMinVal =  removeDataType(existingProjectAttr.getMinValue());
    		String incomingTypeMinVal = minValAsString();
    		if(valuesDiffer(typeMinVal, incomingTypeMinVal)) {
    			return Difference.Bounds;
    		}
    		String typeMaxVal =  removeDataType(existingProjectAttr.getMaxValue());
    		String incomingTypeMaxVal = maxValAsString();
    		if(valuesDiffer(typeMaxVal, incomingTypeMaxVal)) {
    			return Difference.Bounds;
    		}
    		return Difference.Unchanged;
    	}catch(Exception e){
    		logger.error("DataTypeWithBounds.compare Error ", e);
    		return Difference.Error;
    	}
	}

/* 
 * There are cases where we want to migrate the requirement limits to an existing requirement project whose attribute limits are different yet should just be migrated and treated as equivalents.
 *  
 * */
	public boolean migrationBoundsCompare(AttributeType existingProjectType)
	{
		String typeMaxVal =  existingProjectType.getMaxValue();
		String typeMinVal =  existingProjectType.getMinValue();
		
			
		if(!migrationMaxMinCompare(typeMaxVal, this.maxValAsString(), true)) return false;
		if(!migrationMaxMinCompare(typeMinVal, this.minValAsString(), false)) return false;
		return true;
	}
	
	//project can have systematic match of extreme inifinite values or any value if the other can be anything but not exact match for exactness
	private boolean migrationMaxMinCompare(String existingValue, String incomingValue, boolean checkingMax){
		String infinityString = "Infinity";
		String maxFloatString = Float.toString(Float.MAX_VALUE);
		
		if(!checkingMax){
			infinityString = "-"+infinityString;
			maxFloatString = "-"+maxFloatString;
		}
		
		if(existingValue!=null){
			if(this instanceof DataTypeReal){
				// A stored float limit matches an incoming null, an infinity string or the same
				// limit.
				if(existingValue.equals(maxFloatString)){
					if(incomingValue==null)
						return true;
					else 
						if(incomingValue.equals(infinityString)) //compatible with current
							return true;
						else
							if(incomingValue.equals(maxFloatString)) //compatible with new
								return true;
							else
								return false;
				}
			   		
				// A finite stored limit does not match an undefined incoming value, and equals treats
				// NaN as equal to NaN.
				if(incomingValue==null)
					return false;
				Float typeFloat = Float.parseFloat(existingValue);
				Float incomingfloat = Float.parseFloat(incomingValue);
				return (typeFloat.equals(incomingfloat) ? true : false);
			}
			return (existingValue.equals(incomingValue));				
		}
		// With no stored value, a real matches only an incoming infinity; an int with a defined
		// incoming bound never matches.
		if(incomingValue!=null){			
			//All real max/min is infinite
			if(this instanceof DataTypeReal)
				return (incomingValue.equals(infinityString) ? true : false);
			//integer never infinite and won't validate null vs defined, not possible
			else 
				return false;
		}
		return true;
	}

}
