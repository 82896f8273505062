/*
 * Answers a GET with the license key jar. It asks the execution context for the IConfig service,
 * resolves the file by name through it, sets Content-Type to the jar MIME type, and passes an open
 * stream on the file to setResponseEntity as the body. The other overrides report the service as
 * LicenseKey and turn off license checking and data redirect.
 */
package com.ibm.rdm.fronting.server.services.licensing.internal;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.internal.http.HTTP.Headers;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 
 * A domain service that serves the license key file.
 * 
 */
public class CALProviderServiceInternal extends InternalDomainServiceBase
{
	private static String LICENSE_KEY_FILE = "RMAPP_Internal.jar";
	
	@Override
	protected RRCConstants.Service getServiceInfo(String serviceName) {
		// The requested name is ignored; every lookup yields LicenseKey.
		return RRCConstants.Service.LicenseKey;
	}

	@Override
	public boolean requiresLicenseCheck() {
		return false;
	}
	
	@Override
	public boolean allowsDataRedirect() {
		return false;
	}
	
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext httpServiceExeContext) throws Exception {
		
		IConfig config= httpServiceExeContext.getService(IConfig.class);
		File file= config.getAppContextConfigFile(LICENSE_KEY_FILE);
		// FileInputStream throws FileNotFoundException if the resolved file is absent or
		// unreadable, and that exception leaves doGetInternal before any header is set.
		InputStream is = new FileInputStream(file);
		
		// write response headers
		httpServiceExeContext.getResponse().setHeader(Headers.CONTENT_TYPE, HttpContentTypes.Jar.getMimeType());
		
		// write response body
		this.setResponseEntity(httpServiceExeContext.getResponse(), is);
	}

}
