/*
 * Declares one factory method that builds a migration command bound to the given HTTP context and
 * domain service.
 */
package com.ibm.rdm.fronting.server.rrs.migration.command;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public interface IMigrationCommandMaker {
	
	public BaseMigrationCommand makeMigrationCommand(IInternalHttpServiceExecutionContext httpContext, IInternalDomainService domainService);
}
