package com.ibm.rdm.ba.process.ui.linking;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ResourceUtil;

public class ProcessEntry extends Entry {
	
	/**
	 * Sized one larger than the shared fetch properties so that the process type fits in the last
	 * slot.
	 */
	private static QueryProperty[] PROCESS_FETCH_PROPERTIES =
	     new QueryProperty[ResourceUtil.SUPPORTED_RESOURCE_FETCH_PROPERTIES.length + 1];
	
	static {
		int i=0;
		for (i=0; i<ResourceUtil.SUPPORTED_RESOURCE_FETCH_PROPERTIES.length; i++) {
			PROCESS_FETCH_PROPERTIES[i] = ResourceUtil.SUPPORTED_RESOURCE_FETCH_PROPERTIES[i];
		}
		// After the loop i equals the shared length, which is the last index of this array.
		PROCESS_FETCH_PROPERTIES[i] = ResourceProperties.BPMN_PROCESS_TYPE;
	}

    /**
     * Returns array of the fetch properties to be included in the describe
     * query for this entry.
     * <p>
     * Override parent behavior to add BPMN_PROCESS_TYPE.
     * @return QueryProperty[]
     */
    public QueryProperty[] getPropertiesForDescribe() {
    	return PROCESS_FETCH_PROPERTIES;
    }

	
}
