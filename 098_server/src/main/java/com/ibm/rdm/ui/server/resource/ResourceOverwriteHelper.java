/*
 * Resolves a concurrent-modification save conflict by overwriting. It takes the server's current
 * token from the exception, or fetches it with a HEAD request, then sets that token on the
 * resource and saves again. Only a CommonResource that failed with
 * ConcurrentResourceModificationException is accepted; any other pair gets an
 * IllegalArgumentException.
 */
package com.ibm.rdm.ui.server.resource;

import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.emf.resource.common.CommonResource;
import com.ibm.rdm.repository.client.ConcurrentResourceModificationException;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.gef.operations.IResourceOverwriteHelper;

import java.net.URL;

import org.eclipse.emf.ecore.resource.Resource;

public class ResourceOverwriteHelper implements IResourceOverwriteHelper {

	public boolean canHandle(Resource resource,  Throwable exception) {
		if((resource instanceof CommonResource) && (exception instanceof ConcurrentResourceModificationException))
			return true;
		return false;
	}

	public void overwriteResource(Resource resource, Throwable exception) throws Exception {
		if(canHandle(resource, exception)) {
			Token lastToken = ((ConcurrentResourceModificationException) exception).getCurrentToken();
			if(lastToken == null) {
				// if we don't have the latest, perform a HEAD request to find it out
				String uri = resource.getURI().toString();
				URL url = new URL(uri);
				Repository repository = RepositoryList.getInstance().findRepositoryForResource(url);
				RestResponse response = CachingRRCRestClient.INSTANCE.performHead(repository.getJFSRepository(), uri);
				// The token is built from the HEAD response together with the resource URL.
				lastToken = Token.createForResponse(response, url);
			}

			((CommonResource) resource).setToken(lastToken);
			// With the server's latest token set, the save is made against the current server
			// version, not the one that caused the conflict.
			resource.save(null);
		}
		else {
			throw new IllegalArgumentException("Can handle CommonResource and ConcurrentResourceModificationException only");
		}
	}

}
