/*
 * Serves a GET on the resource named by the request URI. It fetches the resource from storage and
 * accepts only 200 or 304. If the storage response has the DOORS directory content type, it
 * replaces the body with an XML listing from the directory querier and adds the directory version
 * header. Otherwise it streams the storage body to the front response and copies its headers and
 * status. Before that, validate rejects an Accept header that asks for the duplicate type.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.eclipse.osgi.util.NLS;

public class DoorsServiceGetRequest extends DoorsServiceRetrieveRequest
{

	public static IDoorsServiceRequest create(IDoorsResourceUtil resourceUtil)
	{
		return new DoorsServiceGetRequest(resourceUtil);
	}
	
	private IDirectoryQuerier querier;
	
	protected DoorsServiceGetRequest(IDoorsResourceUtil resourceUtil) 
	{
		super(resourceUtil);
		// DirectoryQuerier is the default and can be replaced through setDirectoryQuerier.
		setDirectoryQuerier(new DirectoryQuerier(resourceUtil));
	}
	
	public void setDirectoryQuerier( IDirectoryQuerier querier)
	{
		this.querier = querier;
	}
	
	protected void validate()
	throws Exception
	{
		validateAcceptHeader();
	}

	protected void execute()
	throws Exception
	{
		String requestURI = RequestUtils.getRequestURI(frontingServerRequest);
		DoorsResourceName resourceName = DoorsResourceName.fromURI(requestURI);
		// just get it and determine whether it was a file or a directory
		IRRSResourceMapping resourceMapping = new DoorsDataRRSResourceMappingAdapter(httpContext, resourceName);
		HttpResponse jfsGetResponse = jfsServices.getResource(resourceMapping);
		try
		{
			// Both 200 and 304 pass this check; any other status throws.
			if (HttpStatus.SC_OK != jfsGetResponse.getStatusLine().getStatusCode() &&
		                              HttpStatus.SC_NOT_MODIFIED != jfsGetResponse.getStatusLine().getStatusCode())
			{
				throw new UnexpectedResponseException(jfsGetResponse);
			}

			// see if it is a regular GET that returned a listing of a directory
			boolean isDirectory = getDoorsResourceUtil().isDirectory(jfsGetResponse);
			if (isDirectory) 
			{
	    	    // The directory branch does not copy the storage response's headers or status
	    	    // line. The response gets only the listing entity, its content type and the
	    	    // version header.
	    	    queryDirectory();
			    setDirectoryVersionHeader(jfsGetResponse, frontingServerResponse);
			}
			else
			{
				// pass the storage content through to the front response as a stream
				if(jfsGetResponse.getEntity() != null)
				{
		            InputStream content = jfsGetResponse.getEntity().getContent();
		            BasicHttpEntity outEntity = new BasicHttpEntity();
		            jfsServices.getContext().getResponse().setEntity(outEntity);
		            outEntity.setContent(content);			
				}

				// Headers are copied with the request URI given as the front-side location.
				HttpClientUtil.setResponseHeaders(jfsServices.getContext().getResponse(), jfsGetResponse, jfsServices.getRequestURI());
				jfsServices.getContext().getResponse().setStatusLine(jfsGetResponse.getStatusLine());
			}
		}
		finally
		{
			jfsServices.finalizeResponse(jfsGetResponse);
		}
	}
	
	private void queryDirectory()
	throws Exception
	{
		// The directory name is parsed again from the request URI, using DirectoryName's own
		// parsing.
		DirectoryName dirName = DirectoryName.fromURI(jfsServices.getRequestURI());
		String xml = querier.getListingAsXml(dirName);
		// The listing is encoded as UTF-8 bytes.
		StringEntity entity = new StringEntity(xml, "UTF-8");
		
		HttpResponse httpResponse = jfsServices.getContext().getResponse();
		httpResponse.setEntity(entity);
		httpResponse.setHeader("Content-Type", 
				               "application/doors+dir");
	}

	/*
	 * throws an RRSException with status 406 if
	 * Accept is set to "application/x-ibm-rdm-resource-duplicate"
	 * 
	 * @throws RRSException
	 */
	private void validateAcceptHeader() throws RRSException 
	{
		Header acceptHeader = jfsServices.getContext().getRequest().getFirstHeader("Accept");
		if(acceptHeader != null)
		{
			// Only an exact match of the whole header value is refused, so a list of media types
			// that includes the duplicate type passes.
			if("application/x-ibm-rdm-resource-duplicate".equals(acceptHeader.getValue()))
			{
				throw new RRSException(NLS.bind(Messages.getString("DoorsServiceGetRequest.MimeTypeIsNotAcceptable"),acceptHeader.getValue()), HttpStatus.SC_NOT_ACCEPTABLE);
			}
		}		
	}
}
