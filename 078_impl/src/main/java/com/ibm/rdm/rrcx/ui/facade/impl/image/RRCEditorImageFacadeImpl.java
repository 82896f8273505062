/*
 * Provides image services for the editor. Child thumbnails come from ImageService, fed with
 * screen-flow resource properties fetched from a page handle adapted from the active workbench
 * shell; listener registration goes straight to ImageService; and a resource can be re-resolved,
 * through its repository's query service, to the URI it wraps.
 */
package com.ibm.rdm.rrcx.ui.facade.impl.image;

import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.rrcx.ui.npapi.JavaWebPageHandle;
import com.ibm.rdm.ui.image.IImageListener;
import com.ibm.rdm.ui.image.facade.ImageFacade;
import com.ibm.rdm.ui.image.internal.ImageService;

import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class RRCEditorImageFacadeImpl extends ImageFacade {

	/**
	 * Guards the one-element array that carries properties from the UI thread back to the calling
	 * thread.
	 */
	final Object lock = new Object();
	/**
	 * The lookup runs on the UI thread through syncExec, which blocks until it finishes; the array
	 * slot carries the runnable's result back, since the anonymous class can only reach final
	 * locals.
	 */
	public ImageDescriptor getChildThumnbnail(final URI targetUri, URI parentUri, final URLRedirector urlRedirector) {		
		final Map[] resourceProperties = new Map[1];
		final Runnable myRunnable = new Runnable(){
			public void run() {
				synchronized(lock){
					Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
					JavaWebPageHandle wph = Platform.getAdapterManager().getAdapter(shell, JavaWebPageHandle.class);
					if (wph != null)
						resourceProperties[0] = wph.getScreenFlowResourceProps(targetUri);
				}				
			}};
			PlatformUI.getWorkbench().getDisplay().syncExec(myRunnable);
		synchronized(lock){
			// Without a page handle for the shell or properties for the target, no thumbnail is
			// produced.
			if (resourceProperties[0] == null) return null;
		
			return ImageService.getService().getChildThumbnail(
				targetUri, parentUri, urlRedirector, resourceProperties[0]);
		}
	}
	
	public void addImageListener(IImageListener listener) {
		ImageService.getService().addImageListener(listener);
	}

	public void removeImageListener(IImageListener listener) {
		ImageService.getService().removeImageListener(listener);
	}

	/**
	 * Finds the repository holding the target and asks its query service to describe the resource;
	 * a non-empty wrappedResourceURI entry replaces the target, otherwise the target comes back
	 * unchanged, as it also does when no repository is found. A null target returns null.
	 */
	public URI reresolveImageResource(URI target) {
		if (target == null) return null;
		
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(
			target.toString());
		
		if (repo != null) {
			RestMethodObject restMethodObject = new RestMethodObject();
			
			DescribeResult describeResource = QueryServiceClient.describeResource(
				target.toString(), repo.getJFSRepository(), restMethodObject);
			
			if (null != describeResource) {
				DescribeEntry wrappedResourceEntry = describeResource.getFirstDescribeEntry("wrappedResourceURI");
				if (null != wrappedResourceEntry) {
					String wrappedResourceURI = wrappedResourceEntry.getValue();
					if ((null != wrappedResourceURI) && (wrappedResourceURI.length() > 0)) {
						target = URI.createURI(wrappedResourceURI);
					}
				}
			}
		}
		
		return target;
	}
}
