/*
 * Image descriptor that loads image data from a URL. If the URL belongs to a known repository, it
 * first asks that repository's query service for the resource's "format". It fetches content
 * through the authenticated REST client only when that format starts with "image". Otherwise it
 * opens the URL directly. Equality compares URL strings.
 */
package com.ibm.rdm.ui.server;

import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.ImageData;

public class URLImageDescriptor extends ImageDescriptor 
{
	
	private URL url;

	URLImageDescriptor(URL url)
	{
		this.url = url;
	}
	
	
	public boolean equals(Object o)
	{
		if( ! (o instanceof URLImageDescriptor) )
			return false;
		
		return ((URLImageDescriptor) o).url.toString().equals(url.toString());
	}
	
	public ImageData getImageData() 
	{
        ImageData result = null;
        
		try 
		{
			Repository rdmRepository = RepositoryList.getInstance().findRepositoryForResource(url);
			InputStream in = null;
			if (rdmRepository == null) {
				// we are not inside one of our known repositories, so just go ahead with the unauthenticated request
				in = url.openStream();
			} else {
		        com.ibm.rdm.client.api.Repository repo = rdmRepository.getJFSRepository();
		        DescribeResult describeResource = QueryServiceClient.describeResource(url.toString(), repo, new RestMethodObject());
		        String contentType = null;
		        if (describeResource != null) {
					DescribeEntry firstDescribeEntry = describeResource.getFirstDescribeEntry("format");
					if (firstDescribeEntry != null)
						contentType = firstDescribeEntry.getValue();
				}
        		// A missing describe result, a missing format entry or a non-image format such as
        		// "text/html" returns null before any content is requested.
        		if(contentType == null || (! contentType.startsWith("image")))
        			return null;
				RRCRestClient client = new RRCRestClient();
				RestResponse response = client.performGet(repo, url.toString(), null);
				// Any status other than 200 returns null without reading the body.
				if(200 != response.getResponseCode()) 
					return null;
				in = response.getStream();
			}
			// The stream is decoded fully before it is closed, so a failure to close is only
			// logged and the decoded result is still returned.
			result = new ImageData(in);
			try {
			    in.close();
			} catch (IOException ioe) {
			    RDMPlatform.log("com.ibm.rdm.ui.server", ioe);
			}
		} catch (SWTException e) {
			// Invalid or unsupported image data leaves the result null, while any other SWT error
			// is rethrown to the caller.
			if (e.code != SWT.ERROR_INVALID_IMAGE && e.code != SWT.ERROR_UNSUPPORTED_FORMAT) // unsupported format, just ignore
				throw e;
		} catch (IOException e) {
			// Failures opening or reading the stream are logged and null is returned.
			RDMPlatform.log("com.ibm.rdm.ui.server", e);
		}
    	return result;
	}

	
	
	public int hashCode()
	{
		return url.hashCode();
	}
	

}
