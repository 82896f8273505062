/*
 * Common base for migration tasks that read from an RRC source: it keeps the given data provider
 * and passes the context and status writer to BaseRRMMigrationTask.
 */
package com.ibm.rdm.fronting.server.rrs.migration.rrc;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.BaseRRMMigrationTask;

import java.io.Writer;

public class BaseRRCMigrationTask extends BaseRRMMigrationTask {
	
	protected final static String ATTRIBUTE_GROUPS_NAMESPACE = "http://com.ibm.rdm.attribute.group.";
	/**
	 * Source of folders, resources and headers for subclasses; final, so it is fixed at
	 * construction.
	 */
	protected final RRCDataProvider rrcDataProvider;
	
	public BaseRRCMigrationTask(IInternalHttpServiceExecutionContext context, Writer statusWriter, RRCDataProvider rrcDataProvider) {
		super(context, statusWriter);
		this.rrcDataProvider = rrcDataProvider;
	}

}
