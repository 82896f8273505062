/*
 * Singleton dependency service that turns repository resource change events into dependency
 * notifications. Creating the only instance when the class loads registers a listener with the
 * resource change notifier. Each event's URL is converted to an EMF URI and passed alone, in a
 * one-element array, to every registered dependency listener. Listeners run under SafeRunner, so a
 * failure in one is logged and the rest are still notified.
 */
package com.ibm.rdm.ui.server.dependency.internal;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.dependency.IDependencyListener;
import com.ibm.rdm.core.dependency.impl.AbstractDependencyService;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.emf.common.util.URI;

/**
 * Dependency service that forwards repository resource change notifications
 * to the registered dependency listeners, one URI at a time.
 *
 */
public class RepositoryDependencyService  extends AbstractDependencyService {
	
	private static RepositoryDependencyService INSTANCE = new RepositoryDependencyService();

	/*
	 * Constructor, not to be used by external classes
	 */
	private RepositoryDependencyService() 
	{
		super();
		ResourceChangeNotifier.getInstance().addListener(new ResourceChangeListener.ResourceChangeListenerAdapter()
		{
			public void repositoryChanged(ResourceEvent event)
			{
				fireResourceChanged(URI.createURI(event.url.toString()));
			}
		});
	}
	
	public static RepositoryDependencyService getInstance() 
	{
		return INSTANCE;
	}
	
	@Override
	public void flush() 
	{
		// nothing to flush; changes are reported per URI as they happen
	}

	/**
	 * Not implemented.
	 */
	@Override
	public IPath[] getAllAffected( IPath[] fullPaths) 
	{
		return null;
	}
	
	void fireResourceChanged( URI uri )
	{
	      final Object[] list= listeners.getListeners();
	      // With no listeners registered, the method returns at once.
	      if (list.length == 0)
	         return;

	      for (int i= 0; i < list.length; i++)
	      {
	         final IDependencyListener listener= (IDependencyListener) list[i];
	         SafeRunner.run(new ISafeRunnable()
	         {
	            public void handleException(Throwable exception) 
	            {
	            	// An exception thrown by a listener is logged under this plug-in id and does
	            	// not stop the loop over the remaining listeners.
	            	RDMPlatform.log("com.ibm.rdm.ui.server", exception);
	            }

	            public void run() throws Exception 
	            {  
	                // Each listener gets its own fresh array, so no listener can change the array
	                // that another listener receives.
	                URI[] uris = { uri };
	                listener.notifyAffected(uris);
	            }      
	         });
	      }
	}
}
