/*
 * Delegate for a single milestone step whose only override is view migration. That override passes
 * straight to the base delegate's view handling, and every other model kind keeps the base
 * behavior.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand;

/**
 * Is the delegate for migrating from RRS M13 to M14.
 * 
 * 
 */
public class RRSM13toRRSM14MigrationDelegate extends BaseMigrationDelegate {

	public RRSM13toRRSM14MigrationDelegate(
			IInternalHttpServiceExecutionContext httpContext,
			String sourceRepositoryBaseUri, String targetRepositoryBaseUri,
			String sourceFrontingBaseUri, String targetFrontingBaseUri) {
		super(httpContext, sourceRepositoryBaseUri, targetRepositoryBaseUri,
				sourceFrontingBaseUri, targetFrontingBaseUri);
	}

	@Override
	public void processViewModel(Model resourceModel, BaseMigrationCommand.MigrationResource migrationResource) {
		// The resource model and migration resource are handed on unchanged, so the base class
		// alone decides what changes or errors are recorded.
		super.processViewModel(resourceModel, migrationResource);
	}
}
