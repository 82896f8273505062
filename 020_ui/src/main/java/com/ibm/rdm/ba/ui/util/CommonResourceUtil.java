package com.ibm.rdm.ba.ui.util;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.Messages;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Provides common utilities to work with resources across different editors.
 *
 */
public class CommonResourceUtil {

	/**
	 * Callbacks that fill a freshly created resource. The resource name is set by createResource
	 * before initializeContents is called.
	 */
	protected static abstract class ResourceContentInitializer{
		
		private String resourcename;
		
		
		public void setResourceName(String resourcename){
			this.resourcename = resourcename;
		}
		
		public String getResourceName(){
			return this.resourcename;
		}
		
		/**
		 * Initializes the contents of the resource; Specific resource contents is not known here but known externally
		 * @param resource
		 */
		public abstract void initializeContents(Resource resource);
	}
	
	/**
	 * Creates a resource with a specific factory and initializes it accordingly with the initializer. 
	 */
	protected static Resource createResource(TransactionalEditingDomainImpl editingDomain, URI uri, String name, 
											 Resource.Factory factory, ResourceContentInitializer resourceContentInitializer )
	{
		resourceContentInitializer.setResourceName(name);
		ResourceSet resourceSet = editingDomain.getResourceSet();
		
		Map<String, Object> extensionToFactoryMap = resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap();
		// The wildcard factory is swapped temporarily so createResource uses the given factory for
		// any URI extension.
		Object oldFactory = extensionToFactoryMap.get("*"); //$NON-NLS-1$
		
		extensionToFactoryMap.put("*", factory); //$NON-NLS-1$
		
		Resource resource = editingDomain.getResourceSet().createResource(uri);

		// Initialization runs while the temporary factory is still registered.
		resourceContentInitializer.initializeContents(resource);

		// This restores the previous wildcard factory, which may have been null. It is not in a
		// finally block, so an exception in initializeContents leaves the temporary factory
		// registered.
		extensionToFactoryMap.put("*", oldFactory); //$NON-NLS-1$
		
		return resource;
	}
	
    /**
     * Save resources
     * 
     * @param resources a list of resources to be saved
     * @param options save options
     * @param shell Shell
     * @param progressMonitor ProgressMonitor 
     * @return IStatus status of save operation
     */
    public static IStatus saveResources(final TransactionalEditingDomainImpl editingDomain, final List<Resource> resources, final Map<?, ?> options, Shell shell, IProgressMonitor progressMonitor)
    {
    	// The array lets the catch blocks record the status. It stays null when the save succeeds.
    	final IStatus[] result = new IStatus[1];

		IRunnableWithProgress saveOperation =
			new IRunnableWithProgress() {
				
				public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException
				{
					IProgressMonitor subMonitor = new SubProgressMonitor(monitor, resources.size());
					try {
						for (Resource resource : resources) {
							// Resources that are empty or unmodified are skipped and do not
							// advance the sub-monitor.
							if(!resource.getContents().isEmpty() && resource.isModified()) {
								try {
									resource.save(options);
								} catch (Exception ex) {
									// This keeps the resource marked dirty after a failed save.
									// The first failure stops the whole loop.
									resource.setModified(true);
									throw new InvocationTargetException(ex);
								} // try & catch
								subMonitor.worked(1);
							} // if
						} // for
					} finally {
						subMonitor.done();
					} // try & finally
				} // run
			};
		
		try {
			// This runs synchronously on the calling thread. The save point is recorded only when
			// every save succeeded.
			saveOperation.run(progressMonitor);

			// save is done
			((BasicCommandStack)editingDomain.getCommandStack()).saveIsDone();
		}
		catch (InterruptedException ie) {
			result[0]  = new Status(IStatus.CANCEL, CommonUIPlugin.INSTANCE.getSymbolicName(), 0, ie.getLocalizedMessage(), ie);
		} 
		catch (InvocationTargetException exception) {
			RDMPlatform.log("com.ibm.rdm.ba.ui", Messages.EditModel_Save_Failed, exception.getTargetException(), IStatus.ERROR); //$NON-NLS-1$
			result[0]  = new Status(IStatus.ERROR, CommonUIPlugin.INSTANCE.getSymbolicName(), 0, exception.getTargetException().getLocalizedMessage(), exception.getTargetException());
		} 
				
		return (result[0] == null) ? Status.OK_STATUS : result[0];
    }
	
}
