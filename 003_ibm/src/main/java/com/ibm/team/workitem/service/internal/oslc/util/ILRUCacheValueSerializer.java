package com.ibm.team.workitem.service.internal.oslc.util;

/**
 * Converts cached values to and from the form held in the shared map. The two methods should undo
 * each other.
 */
public interface ILRUCacheValueSerializer<I,O> {
	
	
	I deserialize(O objectString);

	O serialize(I cachedObject);

}
