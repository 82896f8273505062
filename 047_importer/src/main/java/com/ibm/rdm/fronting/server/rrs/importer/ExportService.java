/*
 * Streaming REST service for export that gives its base class the export domain service, the
 * provider from Activator and its own logger. The domain service is one static instance created
 * when the class loads, so every ExportService object hands out the same one.
 */
package com.ibm.rdm.fronting.server.rrs.importer;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSStreamingRestServiceBase;
import com.ibm.rdm.fronting.server.core.servlet.IStreamingRestService;
import com.ibm.rdm.fronting.server.rrs.importer.internal.ExportServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportService extends RRSStreamingRestServiceBase implements
		IStreamingRestService {

	private static Log logger = LogFactory.getLog(ExportService.class);

	public static final String RESOURCES = "resources";
	/**
	 * Public, static and not final, so a change made through it affects all instances.
	 */
	public static ExportServiceInternal domainService;

	static {
		domainService = new ExportServiceInternal();
	}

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
