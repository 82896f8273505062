package com.ibm.rdm.ui.gef.operations;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.resource.Resource;

public interface IResourceOverwriteHelper {
	/**
	 * Looked up once through the adapter manager on an empty Object; the callers here use it
	 * without a null check.
	 */
	public static final IResourceOverwriteHelper INSTANCE = (IResourceOverwriteHelper)Platform.getAdapterManager().loadAdapter(new Object(), IResourceOverwriteHelper.class.getName());
	
	/**
	 * Whether the throwable object can be handled by the plugin
	 */
	public boolean canHandle(Resource resource,Throwable ex);

	/**
	 * overwrite remote resource
	 */
	public void overwriteResource(Resource resource,Throwable ex) throws Exception;


}
