/*
 * Serves the global XML service document. HEAD sets only the XML content type and status 200. GET
 * builds, inside a GlobalServiceDocument root, one service entry for each Service enum constant
 * that has a name, one jfs:service entry per configured JFS service, and one property entry per RM
 * web configuration value. It returns the result as UTF-8 XML with status 200, and the
 * concatenation order of the three builders fixes the element order.
 */
package com.ibm.rdm.fronting.server.services.servicedocument.internal;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;

public class ServiceDocumentServiceInternal extends InternalDomainServiceBase {
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.ServiceDocument;
	}
	
	@Override
	public boolean allowsDataRedirect() {
		return false;
	}

	@Override
	public boolean requiresLicenseCheck() {
		return false;
	}
	
	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		HttpResponse response = context.getResponse();
		response.addHeader("Content-Type", HttpContentTypes.ApplicationXml.getMimeType());
	    response.setStatusCode(HttpStatus.SC_OK);
	}
	
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
	
		HttpResponse response = context.getResponse();
		String serviceDocumentXML;
		// The JFS and web-property sections read configuration from the execution context, while
		// the service entries read the Config singleton.
		IConfig configServices = context.getService(IConfig.class);
		
		serviceDocumentXML = "<GlobalServiceDocument  xmlns=\"http://www.ibm.com/xmlns/prod/jazz/requirements/1.0/\"  xmlns:jfs=\"http://galbenia.net/xmlns/prod/jazz/jfs/1.0/\"" +
                             "  majorVersion=\"3\"  version=\"3.0.1.0\">"
			                 + buildServices(context.getRequest())
			                 + buildJFSRootServices(configServices)
			                 + buildWebProperties(configServices)
			                 + "</GlobalServiceDocument>";

		// The body is UTF-8 bytes and the content type is set to XML, matching the HEAD reply.
		InputStream input = new ByteArrayInputStream(serviceDocumentXML.getBytes("UTF-8"));
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(input);
	    response.addHeader("Content-Type", HttpContentTypes.ApplicationXml.getMimeType());
	    response.setStatusCode(HttpStatus.SC_OK);
	}

	/**
	 * Walks every Service constant in declaration order and skips those whose name is null; each
	 * kept constant yields a line with its display name and a URL made of the front-side base, a
	 * slash and its name.
	 */
	private String buildServices(HttpRequest request) throws FileNotFoundException,
	IOException {

		StringBuffer buf = new StringBuffer();
		for (Service service : Service.values()) {
			if (service.getName() != null) {
				buf.append("<service name=\"");
				buf.append(service.getDisplayName());
				buf.append("\" url=\"");
				buf.append(Config.getInstance().getRDMFrontSideURL() + "/" + service.getName());
				buf.append("\"/>");
				buf.append("\n");
			}
		}
		return buf.toString();
	}

	/**
	 * Returns an empty string when no JFS map is configured; otherwise writes one jfs:service
	 * element per entry in map iteration order.
	 */
	private static String buildJFSRootServices(IConfig configServices)
	{
		Map<String,String> jfsServiceMap = configServices.getJFSServices();
		StringBuffer buf = new StringBuffer();
		if(jfsServiceMap != null)
		{
			for(String key : jfsServiceMap.keySet())
			{
				String value = jfsServiceMap.get(key);
				buf.append("<jfs:service name=\"");
				buf.append(key);
				buf.append("\" url=\"");
				buf.append(value);
				buf.append("\"/>");
				buf.append("\n");
			}
		}
		return buf.toString();
	}  
	
	/**
	 * Returns an empty string when no RM web map exists; otherwise emits an XML comment header,
	 * then one property element per entry, where only the value is XML-escaped.
	 */
	private static String buildWebProperties(IConfig configServices)
	{
		StringBuffer xmlContent = new StringBuffer();		
	   
	    Map<String,String> rmWebProperties = configServices.getRmWebConfiguration();
	    if(rmWebProperties != null)
	    {
	           xmlContent.append("\n\t<!-- RMWeb System Properties -->\n");
	           for(String name : rmWebProperties.keySet())
	           {
	                 xmlContent.append("\t<property name=\"");
	                 xmlContent.append(name);
	                 xmlContent.append("\" value=\"");
	                 xmlContent.append(StringEscapeUtils.escapeXml(rmWebProperties.get(name)));
	                 xmlContent.append("\"/>");
	                 xmlContent.append("\n");
	           }
	    }
	    return xmlContent.toString();
	}
}
