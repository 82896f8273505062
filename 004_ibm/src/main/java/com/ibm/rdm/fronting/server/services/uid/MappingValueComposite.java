/*
 * Groups MappingValue entries that belong together and tracks whether any of them was added as
 * PREFERRED. add can set the flag but never clears it. setMappings and setHasPreferred replace
 * state directly, so the flag is not recomputed from a replaced list.
 */
package com.ibm.rdm.fronting.server.services.uid;

import java.util.ArrayList;
import java.util.List;

public class MappingValueComposite {

	private boolean hasPreferred = false;
	private List<MappingValue> mappings = new ArrayList<MappingValue>();
	
	public MappingValueComposite(MappingValue mapVal) {
		
		add(mapVal);
	}
	
	public void add(MappingValue mapVal) {
		

		mappings.add(mapVal);
		if (mapVal.getPreferredInstanceIndicator() == MappingValue.PreferredInstance.PREFERRED) {
			hasPreferred = true;
		}				
	}
	
	public boolean hasPreferred() {
		return hasPreferred;
	}
	
	public void setHasPreferred(boolean hasPreferred) {
		this.hasPreferred = hasPreferred;
	}
	
	public List<MappingValue> getMappings() {
		return mappings;
	}

	public void setMappings(List<MappingValue> mappings) {
		this.mappings = mappings;
	}
}
