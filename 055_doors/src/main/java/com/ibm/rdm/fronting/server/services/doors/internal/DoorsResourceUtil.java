/*
 * Adapts the inherited JFS storage services to DOORS resource names. Create, update, delete, get
 * and head each turn a DoorsResourceName into a storage resource mapping and call the matching
 * superclass operation. Create and update then rewrite the storage Location or Content-Location
 * header into a front-side URL on the current response. Content-type tests sort requests and
 * storage responses into DOORS file, directory or duplicate-request kinds. The constructor sets
 * the static rdmContextRoot, which the URI parsing here and in DoorsResourceName reads.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.JFSServices;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.doors.DoorsServiceConstants;
import com.ibm.rdm.fronting.server.services.doors.utils.ResourceNameUtils;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class DoorsResourceUtil extends JFSServices implements IDoorsResourceUtil
{
	
	public static final RRCConstants.Service service = DoorsServiceInternal.service;
	public static final String doorsDataServiceName = "DOORS";
	/**
	 * Static and mutable: each construction overwrites it for every instance and for
	 * DoorsResourceName.
	 */
	public static String rdmContextRoot;
	
	public DoorsResourceUtil(IInternalDomainService domainService, IInternalHttpServiceExecutionContext context)
	{
		super(domainService, context);
		rdmContextRoot = context.getService(IConfig.class).getRDMContextRoot();
	}
	
	public static DoorsResourceName getResourceName(String url)
	throws UnsupportedEncodingException
	{
		// Parsing matches DoorsResourceName.fromURI. A URI without the "/root/service/" prefix is
		// treated as already stripped, and its segments are still URL-decoded.
		int serviceNameIdx = url.indexOf("/"+rdmContextRoot+"/"+service.getName()+"/");
		String resourceName;
		if(serviceNameIdx < 0)
		{
			//  No service prefix exists, so we have already stripped it off the URI.
			resourceName = url;
		}
		else
		{
			resourceName = url.substring(serviceNameIdx+ service.getName().length()+rdmContextRoot.length()+3);
		}
		
		resourceName = ResourceNameUtils.urlDecodeSegments(resourceName);
		return new DoorsResourceName(resourceName);
	}

	public void createResource(DoorsResourceName resourceName, String contentType, byte[] contentBytes)
	throws Exception
	{
		// The front URL for the new resource is built on this base, which ends in a slash.
		String requestURI = getRequestURIBase();
		HttpResponse jfsStorageResponse = null;
		String jfsResourceName = resourceName.getJFSResourceName();
		    final IServiceInfoRegistry serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);
		    // Creation is addressed through the registry mapping for the "DOORS" data service,
		    // with the JFS-form name passed separately. The other operations instead wrap the name
		    // in DoorsDataRRSResourceMappingAdapter.
		    final IRRSResourceMapping resMapping = serviceInfoRegistry.getServiceMapping(doorsDataServiceName);
		try
		{
			jfsStorageResponse = super.createResource(resMapping, jfsResourceName, contentType, contentBytes);
	
			//	Create local header from the location header, which is a storage local header.
			Header h = jfsStorageResponse.getFirstHeader("Location");
			// Without a Location header, the front response's headers and status line are left
			// unchanged.
			if(h != null)
			{
				// only the last segment of the storage location is kept and re-based on the front-side URI
				String newName = h.getValue().substring(h.getValue().lastIndexOf("/")+1);
				// The storage segment is converted from Jazz to DOORS form, then URL-encoded, then
				// appended to the base. For example, Location ".../abc" with base "/rdm/doors/"
				// gives "/rdm/doors/" plus the converted and encoded "abc".
				newName = ResourceNameUtils.jazzToDoorsHttp(newName);
				newName = ResourceNameUtils.urlEncodeSegments(newName);
				String frontURL = requestURI+newName;
				
				HttpClientUtil.setResponseHeaders(context.getResponse(), jfsStorageResponse,frontURL);
				context.getResponse().setStatusLine(jfsStorageResponse.getStatusLine());
			}
		}
		finally
		{
			// The null check covers the case where super.createResource threw before any response
			// was obtained.
			if(jfsStorageResponse != null)
			{
				finalizeResponse(jfsStorageResponse);
			}
		}
	}

	public void updateResource(DoorsResourceName resourceName, String eTag,
			                   String contentType, byte[] contentBytes)
	throws Exception
	{
		IRRSResourceMapping resourceMapping = new DoorsDataRRSResourceMappingAdapter(context, resourceName);
		// This call sits outside the try, so if it throws there is no response to finalize. Once
		// it returns, the response is finalized unconditionally.
		HttpResponse jfsStorageResponse = super.updateResource(resourceMapping, eTag, contentType, contentBytes);

		// create local header from the content-location header, which is a storage local header
		try
		{
			Header h = jfsStorageResponse.getFirstHeader("Content-Location");
			if(h != null)
			{
				String newName = h.getValue();
				newName = newName.substring(newName.lastIndexOf("/")+1);
				
				// cut off any query string
				int queryPos = newName.indexOf('?');
				// Only a '?' after the first character is cut. For example, "r1?rev=2" becomes
				// "r1".
				if(queryPos >0) newName = newName.substring(0,queryPos);
				
				newName = ResourceNameUtils.jazzToDoorsHttp(newName);
				newName = ResourceNameUtils.urlEncodeSegments(newName);
				
				IConfig config = context.getService(IConfig.class);
				// Unlike create, the front URL here comes from the configured front-side URL and
				// the DOORS data name, not from the request URI.
				String frontURL = config.getRDMFrontSideURL() + "/" + DoorsServiceConstants.getDOORSDataName() +
				                  "/" + newName;

				HttpClientUtil.setResponseHeaders(context.getResponse(), jfsStorageResponse, frontURL);
				context.getResponse().setStatusLine(jfsStorageResponse.getStatusLine());			
			}
		}
		finally
		{
			finalizeResponse(jfsStorageResponse);
		}
	}

	public void deleteResource(DoorsResourceName resourceName, boolean failIfDoesNotExist)
	throws Exception
	{
		IRRSResourceMapping resourceMapping = new DoorsDataRRSResourceMappingAdapter(context, resourceName);
		HttpResponse response=null;
		try
		{
			response = super.deleteResource(resourceMapping, failIfDoesNotExist);
		}
		finally
		{
			if(response != null)
			{
				finalizeResponse(response);
			}
		}
	}

	public HttpResponse getResource(DoorsResourceName resourceName)
	throws Exception
	{
		IRRSResourceMapping resourceMapping = new DoorsDataRRSResourceMappingAdapter(context, resourceName);
		// The returned response is not finalized here, so the caller must finalize it.
		return getResource(resourceMapping);
	}

	public HttpResponse headResource(DoorsResourceName resourceName) 
	throws Exception
	{
		IRRSResourceMapping resourceMapping = new DoorsDataRRSResourceMappingAdapter(context, resourceName);
		return headResource(resourceMapping);
	}

	public boolean resourceExists(DoorsResourceName resourceName)
	throws Exception
	{
		HttpResponse jfsStorageResponse = null;
		try
		{
			// The HEAD response is finalized in the finally block, even when resourceExists throws
			// on an unexpected status.
			jfsStorageResponse = headResource(resourceName);
			return resourceExists(jfsStorageResponse);
		}
		finally
		{
			if(jfsStorageResponse != null)
			{
				finalizeResponse(jfsStorageResponse);
			}
		}
	}

	public boolean resourceExists(HttpResponse headResponse)
	throws Exception
	{
		// 200 means true and 404 or 410 means false. Any other code, for example 500, throws
		// UnexpectedResponseException.
		int code = headResponse.getStatusLine().getStatusCode();
		boolean found = (code == HttpStatus.SC_OK);
		boolean notFound = (code == HttpStatus.SC_NOT_FOUND);
		boolean gone = (code == HttpStatus.SC_GONE);
		if(!found && !notFound && !gone)
		{
			throw new UnexpectedResponseException(headResponse);
		}
		return found;
	}

	public boolean isCopyRequest()
	{
		String contentType = getRequestContentType();
		return isResourceDuplicateContentType(contentType);
	}

	public boolean isDirectoryRequest()
	{
		String contentType = getRequestContentType();
		return isDirectoryContentType(contentType);
	}

	public boolean isFileRequest()
	{
		String contentType = getRequestContentType();
		return isFileContentType(contentType);
		
	}

	public boolean isFile(HttpResponse response)
	{
		return isFileContentType(getContentType(response));
	}

	public boolean isDirectory(HttpResponse response)
	{
		return isDirectoryContentType(getContentType(response));
	}

	private static boolean isFileContentType(String contentType)
	{
		return "application/doors+file".equals(contentType);
	}

	private static boolean isDirectoryContentType(String contentType)
	{
		return "application/doors+dir".equals(contentType);
	}
	
	public static boolean isResourceDuplicateContentType(String contentType)
	{
		return "application/x-ibm-rdm-resource-duplicate".equals(contentType);
	}
	
	public String getRequestURIBase()
	{
		String requestURI = getRequestURI();
		String doorsServiceName = DoorsServiceInternal.service.getName();
		int serviceNameIdx = requestURI.indexOf(
				                 "/"+rdmContextRoot+"/"+doorsServiceName);
		// The cut keeps everything up to the end of "/root/service". For example, "/rdm/doors/a/b"
		// gives index 0, and substring(0, 0+5+3+2) is "/rdm/doors", which becomes "/rdm/doors/".
		requestURI = requestURI.substring(0,serviceNameIdx+
		                                    doorsServiceName.length()+
		                                    rdmContextRoot.length()+
		                                    2);
		
		requestURI = requestURI + "/";
		return requestURI;
	}
}
