/*
 * Non-streaming REST service for import that gives its base class the import domain service, the
 * provider from Activator and its logger. Unlike ExportService it extends RRSRestServiceBase. It
 * creates its single static domain service in the field initializer, which runs once when the
 * class loads.
 */
package com.ibm.rdm.fronting.server.rrs.importer;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.rrs.importer.internal.ImportServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImportService extends RRSRestServiceBase {
	private static Log logger = LogFactory.getLog(ImportService.class);

	public static final String RESOURCES = "resources";
	public static ImportServiceInternal domainService = new ImportServiceInternal();

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		return domainService;
	}

	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}

	@Override
	protected Log getLogger() {
		return logger;
	}

}
