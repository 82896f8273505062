/*
 * Begins a join chain on a mapped table. It has no previous step, and it reports itself as the
 * root.
 */
package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;

public class RootJoinStep extends AbstractJoinStep {
	public RootJoinStep(IMappingService mappingService, TableMap aMap, String a, String rootClassName) {
		super(mappingService, a, rootClassName);
		this.table(aMap.getTable());
	}

	public IJoinStep previous() {
		return null;
	}
	
	@Override
	public boolean isRoot() {
		return true;
	}
	
	/**
	 * This no-argument overload has an empty body.
	 */
	public void markInclusion() {
		
	}
}
