/*
 * Implements every change-set callback as a no-op and returns false from select, so an instance
 * changes nothing around commit or rollback.
 */
package com.ibm.rdm.fronting.server.core.storage;

import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceResponse;

public class DefaultChangeSetListener implements IChangeSetListener {

	public void postCommit(StorageParams commitParams,
			IServiceResponse commitResponse) {
		//no-op
	}

	public void preCommit(StorageParams commitParams) {
		//no-op
	}

	public void rollback(StorageParams rollbackParams, IServiceResponse rollbackResponse) {
		//no-op
	}

	public void rollback(StorageParams rollbackParams) {
		//no-op
	}

	public boolean select(IServiceExchange exchange) {
		return false;
	}

}
