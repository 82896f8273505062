package com.ibm.rdm.fronting.server.merge;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;

import java.util.Collection;
import java.util.List;

/**
 * Only static methods, so the private constructor keeps instances from being created.
 */
public class ArtifactMerger {

	private ArtifactMerger(){
		//utility class
	}

	/**
	 * Compares the specified Artifacts for the values of the dominant attributes, and if
	 * there's a difference, then returns a merged Artifact, keeping the right artifact as
	 * the base, and then copying over those dominant attributes that have values in the
	 * left Artifact.
	 * 
	 * @param left
	 * @param right
	 * @param dominantAttributeDefs
	 * @return the merged Artifact, or absent if no merge was needed
	 */
	public static Optional<Artifact> merge(Artifact left, Artifact right, Collection<String> dominantAttributeDefs) {
		if(dominantAttributeDefs == null || dominantAttributeDefs.size() == 0){
			// Ignore the dominantAttributes setting, don't do any merge
			return Optional.absent();
		}
		// A merge result is produced only when at least one dominant attribute differs; equal
		// artifacts yield absent so callers can skip the update.
		if(compare(left, right, dominantAttributeDefs)){
			return Optional.absent();
		} else {
			Artifact merged = null;
			// The copy type follows the left artifact, but the right one is cast to Module, so a
			// Module on the left with a plain Artifact on the right throws ClassCastException.
			if(left instanceof Module){
				Module moduleMerged = new Module();
				moduleMerged.copyFrom((Module)right, false);
				merged = moduleMerged;
			} else {
				Artifact artMerged = new Artifact();
				artMerged.copyFrom(right);
				merged = artMerged;
			}
				
			for(String attrDef : dominantAttributeDefs){
				List<Attribute> leftVals = null;
				try{
					leftVals = left.getAttributes(attrDef);
				}catch(IllegalArgumentException ex){
					//treated as no values for this attribute
				}
				// Only dominant attributes with at least one value on the left replace the right's
				// values; an empty or unknown attribute on the left keeps the right's values.
				if(leftVals != null && leftVals.size() > 0){
					merged.removeAllAttributes(attrDef);
					for(Attribute val : leftVals){
						// Each value is copied into a new Attribute rather than shared with the
						// left artifact.
						merged.addAttrVal(new Attribute(val));
					}
				}
				
			}
			return Optional.of(merged);
		}
	  
	}
	
	/**
	 * Compares the left and right Artifacts for the values of the specified attributes.
	 * 
	 * @param left
	 * @param right
	 * @param attributes
	 * @return true if all specified attributes match in the left and right supplied
	 *         artifact, false otherwise
	 */
	public static boolean compare(Artifact left, Artifact right, Collection<String> attributes){
		Preconditions.checkNotNull(attributes);
		for (String attrDef : attributes) {
			Attribute leftAttr = left.getAttributeIfExists(attrDef);
			Attribute rightAttr = right.getAttributeIfExists(attrDef);

			if (leftAttr == null && rightAttr != null
					|| leftAttr != null && rightAttr == null) {
				return false;
			} else if (leftAttr != null && rightAttr != null) {
				String leftVal = leftAttr.getAttrValue();
				String rightVal = rightAttr.getAttrValue();

				// A null value on the left counts as matching whatever the right holds, while a
				// non-null left against a null right is a mismatch.
				if (leftVal != null && !leftVal.equals(rightVal)) {
					return false;
				}
			}
		}
		return true;
	}
	
}
