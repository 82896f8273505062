/*
 * makeModel takes the attribute definition's model and looks up IMatchingPropertyAppenderHelper
 * through the stored execution context. It then passes the model to the helper along with a new
 * internal context rooted at Activator.getInstance(). The same model object is returned after the
 * helper has worked on it, so no separate model is built here.
 */
package com.ibm.rdm.fronting.server.rrs.migration.command;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.SoftMigrationException;
import com.ibm.rdm.fronting.server.services.types.IMatchingPropertyAppenderHelper;

/**
 * A model maker for attribute definitions that appends the matching property to the definition's model.
 */
final class RRC20toRRS30MigrationCommand$17 implements IDeltaOperationExecutor.IModelMaker {
	private final AttributeDefinition attDef;
	private final IInternalHttpServiceExecutionContext args;
	RRC20toRRS30MigrationCommand$17(AttributeDefinition attributeDefinition,	IInternalHttpServiceExecutionContext makeInternalDataCommonContext) {
		attDef=attributeDefinition;
		args=makeInternalDataCommonContext;
	}
	@Override
	public Model makeModel() {
		Model m=attDef.getModel();
		IMatchingPropertyAppenderHelper structPropertyAppender=args.getService(IMatchingPropertyAppenderHelper.class);
		try {
			// The appender needs an internal service context
			IInternalServiceExecutionContext iExecContext = new RRC20toRRS30MigrationCommand$17$1(this, Activator.getInstance());
			structPropertyAppender.appendMatchingProperty(iExecContext, m);
		} catch (Exception e) {
			// This override of makeModel declares no checked exceptions, so any failure from the
			// appender is wrapped in a SoftMigrationException with the Unknown category.
			throw new SoftMigrationException(e,SoftMigrationException.ErrorCategory.Unknown);
		}
		return m;
	}
}
