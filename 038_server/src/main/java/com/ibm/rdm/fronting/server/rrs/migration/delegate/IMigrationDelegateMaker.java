package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

/**
 * IMigrationDelegateMaker is the base interface implemented by all migration delegate maker classes
 *
 */
public interface IMigrationDelegateMaker {
	
	/**
	 * Builds a delegate bound to one request context and domain service.
	 */
	BaseMigrationDelegate makeMigrationDelegate(IInternalHttpServiceExecutionContext httpMigrationContext, IInternalDomainService domainService);
}
