package com.ibm.rdm.ui.gef.operations;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.internal.Debug;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Creates a new EMF resource at a URI, fills it, and saves it; afterwards getResult gives the
 * saved resource's URI.
 */
public abstract class CreateResourceOperation implements IRunnableWithProgress {

	private URI uri;

	private final String contentType;

	// Created resource.
	private Resource newResource;

	protected String name = null;

	protected IProgressMonitor monitor;

	private Helper helper;

	private IOException saveException;

	protected CreateResourceOperation() {
		// With a null content type, factory lookup depends on the URI alone.
		this(null);
	}

	protected CreateResourceOperation(String contentType) {
		this.contentType = contentType;
	}

	protected Resource createResource(URI uri) {
		// Throws NullPointerException if no factory is registered for the URI and content type.
		final Resource.Factory factory = Resource.Factory.Registry.INSTANCE.getFactory(uri, contentType);
		return factory.createResource(uri);
	}

	/**
	 * Before run this returns the URI given to setURI; after run it returns the URI of the created
	 * resource.
	 */
	public URI getResult() {
		return uri;
	}

	public abstract String getTitle();

	public boolean isValid() {
		// Simple default implementation.
		return true;
	}

	/**
	 * @param resource The empty model resource to populate.
	 * @param name The resource name.
	 */
	protected abstract void populateResource(Resource resource, String name);

	/**
	 * Creates, populates and saves a new resource.
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		this.monitor = monitor;

		// Create empty model resource.
		newResource = createResource(uri);

		// Populate it.
		populateResource(newResource, name);

		// The optional helper runs after the subclass has filled the resource, so it can add to or
		// change that content.
		if (helper != null) {
			helper.populateResource(newResource);
		}

		// Save model resource.
		saveException = null;
		saveResource(newResource);
		if (saveException != null) {
			throw new InvocationTargetException(saveException);
		}

		uri = newResource.getURI();
	}

	protected void saveResource(Resource resource) {
		try {
			resource.save(null);
		} catch (IOException e) {
			// A failed save is logged and recorded so that run reports it to its caller.
			RDMPlatform.log(Debug.PLUGIN_ID, e);
			saveException = e;
		}
	}

	public void setHelper(Helper helper) {
		this.helper = helper;
	}

	public void setURI(URI uri) {
		this.uri = uri;
	}

	public void setName(String name) {
		this.name = name;
	}

	public static abstract class Helper {

		public abstract void populateResource(Resource resource);

	}
}
