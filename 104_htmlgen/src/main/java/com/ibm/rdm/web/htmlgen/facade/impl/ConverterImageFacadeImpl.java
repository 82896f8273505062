/*
 * Image facade for the converter. It produces no child thumbnails. It maps an image URI to the
 * wrapped resource it stands for by asking the query service of the repository that hosts that
 * URI. reresolveImageResource returns the input URI whenever a lookup step yields nothing.
 */
package com.ibm.rdm.web.htmlgen.facade.impl;

import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.image.facade.ImageFacade;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;

public class ConverterImageFacadeImpl extends ImageFacade {

	/**
	 * Returns null whatever the arguments, so callers in the converter get no child thumbnail.
	 */
	public ImageDescriptor getChildThumnbnail(URI targetUri,
			URI parentRootModelUri, URLRedirector urlRedirector) 
	{
		return null;
	}

	public URI reresolveImageResource( URI target )
	{
		//if the target is null, we cannot refresh the URI
		if ( target == null) {
			return null;
		}
		
		// Looks up the repository by the URI's string form. If no repository is found, target
		// comes back unchanged.
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(target.toString());
		if (repo != null) {
			//get the wrapped resource URI
			RestMethodObject restMethodObject = new RestMethodObject();
			// A new RestMethodObject is made for each call, so no request state is shared between
			// lookups.
			DescribeResult describeResource = QueryServiceClient.describeResource(
							target.toString(), repo.getJFSRepository(), restMethodObject);
			if(describeResource != null) {
				//check for wrappedResourceURI
				DescribeEntry wrappedResourceEntry = describeResource.getFirstDescribeEntry("wrappedResourceURI"); 
				if( null != wrappedResourceEntry) {
					//there should only be the one wrapped resource
					String wrappedResourceURI = wrappedResourceEntry.getValue();				
					// A null or empty wrapped value keeps the original target instead of building
					// an empty URI.
					if(wrappedResourceURI != null && wrappedResourceURI.length() > 0){
						target = URI.createURI(wrappedResourceURI);
					}
				}					
			}
		}
	
		// Either the wrapped-resource URI or, if any step found nothing, the URI that was passed
		// in.
		return target;
	}
}
