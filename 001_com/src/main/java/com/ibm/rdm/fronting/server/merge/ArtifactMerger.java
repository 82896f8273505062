package com.ibm.rdm.fronting.server.merge;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;

import java.util.Collection;
import java.util.List;

public class ArtifactMerger {


	private ArtifactMerger(){
	}

	

	/**
	 * Returns absent when there are no dominant attributes or when they already match; otherwise a
	 * copy of right with left's dominant values laid over it.
	 */
	public static Optional<Artifact> merge(Artifact left, Artifact right,Collection<String> dominantAttributeDefs) {
		
		// if there's nothing to merge, or if the dominant attributes already match then return with nothing
		
		if(dominantAttributeDefs==null || dominantAttributeDefs.size()==0  || compare(left, right, dominantAttributeDefs))
			return Optional.<Artifact>absent();
		Artifact artifact;
		// clone what we are starting off with based on what type
		if (left instanceof Module) {
			artifact = new Module();
			((Module)artifact).copyFrom((Module)right, false);
		} else {
			artifact = new Artifact();
			artifact.copyFrom(right);
		}
		// step thru the dominant attributes and merge in all value from left
		for (String attrDef : dominantAttributeDefs) {
			List<Attribute> leftVals = null;
			try {
				// getAttributes throws IllegalArgumentException for an attribute not defined on
				// the artifact; that attribute is then skipped.
				leftVals = left.getAttributes(attrDef);
			} catch (IllegalArgumentException e) {
				// it's possible that the attribute isn't defined on the artifact
			}
			// An empty or missing left value keeps right's values instead of clearing them.
			if (leftVals!=null && leftVals.size() > 0) {
				// Remove all the attr vals from the clone
				artifact.removeAllAttributes(attrDef); 
				// Clone the left hand vals
				for(Attribute val : leftVals){
					artifact.addAttrVal(new Attribute(val)); 
				}
			}
		}
		return Optional.of(artifact);
	}

	/**
	 * True only if every listed attribute is absent on both sides or present on both with equal
	 * values.
	 */
	public static boolean compare(Artifact left, Artifact right,Collection<String> attributes) {
		Preconditions.checkNotNull(attributes);
		// step thru the attributes and compare the left and right values
		for (String attrDef : attributes) {
			Attribute leftAttr = left.getAttributeIfExists(attrDef); 
			Attribute rightAttr = right.getAttributeIfExists(attrDef);
			if((leftAttr==null && rightAttr!=null)||(leftAttr!=null && rightAttr==null)) return false;
			if(leftAttr==null && rightAttr==null) continue;
			String leftVal = leftAttr.getAttrValue();
			String rightVal = rightAttr.getAttrValue();
			// A null left value counts as a match whatever the right value is.
			if(leftVal!=null && !leftVal.equals(rightVal)) return false;
		}
		return true;
	}

}
