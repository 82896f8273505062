/*
 * Declares callbacks around storage commits and rollbacks, each given StorageParams and optionally
 * the service response, plus a select test on a service exchange.
 */
package com.ibm.rdm.fronting.server.core.storage;

import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceResponse;

public interface IChangeSetListener {
	
	public void preCommit(StorageParams commitParams);
	public void postCommit(StorageParams commitParams, IServiceResponse commitResponse);
	public void rollback(StorageParams rollbackParams);
	public void rollback(StorageParams rollbackParams, IServiceResponse rollbackResponse);
	public boolean select(IServiceExchange exchange);
}
