package com.ibm.rdm.ui.dnd;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;

/**
 * Delegates uploads of external resources to the registered {@link ResourceUploader} adapter
 */
public class ResourceImporter implements IAdaptable {

	/**
	 * Lazily created with no synchronization, so concurrent first calls may build more than one
	 * instance.
	 */
	private static ResourceImporter instance = null;

	private ResourceImporter(){}

	public static ResourceImporter getInstance(){
		if (instance == null)
			instance = new ResourceImporter();
		return instance;
	}
	
		
  public IStatus syncUpload(List<URI> external, List<String> types, URI base, URI relativeURI, IProgressMonitor monitor, List<URI> createdResources){
    // The upload handler is found through the platform adapter manager. When no adapter is
    // registered, nothing is uploaded.
    ResourceUploader handler = (ResourceUploader) Platform.getAdapterManager().loadAdapter(getInstance(), ResourceUploader.class.getName());
	if(handler != null){
	  return handler.syncUpload(external, types, base, relativeURI, monitor, createdResources);
	} else {
	  // Cancel status signals that no uploader was available.
	  return Status.CANCEL_STATUS;
	}	  
  }
	
  /**
   * Upload the external resources found within the URIs into the base location, with the relative URI base name as a prefix
   * @param external the list of URIs for external resources
   * @param types the list of mime types corresponding to the URIs
   * @param base the base location to persist resources into
   * @param relativeURI the base name to prefix to the relativeURI
   */
  public void asyncUpload(List<URI> external, List<String> types, URI base, URI relativeURI) {
	ResourceUploader handler = (ResourceUploader) Platform.getAdapterManager().loadAdapter(getInstance(), ResourceUploader.class.getName());
	
	if(handler != null){
	  // Fire and forget; with no handler the call silently does nothing.
	  handler.asyncUPload(external, types, base, relativeURI);
	}	  
  }

public Object getAdapter(Class adapter) {
	// Always null, which leaves adapter lookup to the platform's registered factories.
	return null;
}

}
