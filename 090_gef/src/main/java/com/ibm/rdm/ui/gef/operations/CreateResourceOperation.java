/*
 * Creates, fills and saves a new EMF resource as an IRunnableWithProgress. Callers set the URI,
 * name and an optional Helper before calling run. run makes the resource at that URI, lets the
 * subclass populate it, then the helper, and saves it. saveResource records any IOException in a
 * shared field, and run rethrows it wrapped in an InvocationTargetException. The uri field is both
 * the input location and, after a successful run, the result.
 */
package com.ibm.rdm.ui.gef.operations;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.internal.Debug;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.operation.IRunnableWithProgress;

public abstract class CreateResourceOperation implements IRunnableWithProgress
{
  protected String name = null;
  protected IProgressMonitor monitor;
  private final String contentType;
  private Resource newResource;
  private URI uri;
  private Helper helper;
  private IOException saveException;
  
  protected CreateResourceOperation()
  {
    // Passes a null content type, so only the URI is given to the factory lookup.
    this(null);
  }
  
  protected CreateResourceOperation(String contentType)
  {
    this.contentType = contentType;
  }
  
  protected Resource createResource(URI uri)
  {
    // Looks up the resource factory in the global registry by URI and content type.
    return Resource.Factory.Registry.INSTANCE.getFactory(uri, contentType).createResource(uri);
  }
  
  public URI getResult()
  {
    return uri;
  }
  
  public abstract String getTitle();
  
  public boolean isValid()
  {
    return true;
  }
  
  protected abstract void populateResource(Resource resource, String name);
  
  public void run(IProgressMonitor monitor) throws InvocationTargetException,
      InterruptedException
  {
    this.monitor = monitor;
    newResource = createResource(uri);
    populateResource(newResource, name);
    if (helper != null)
    {
      helper.populateResource(newResource);
    }
    // Cleared before each save so that a failure from an earlier run is not reported again.
    saveException = null;
    saveResource(newResource);
    if (saveException != null)
    {
      throw new InvocationTargetException(saveException);
    }
    // Set only when the save succeeds; before that, getResult returns whatever setURI stored.
    uri = newResource.getURI();
  }
  
  protected void saveResource(Resource resource)
  {
    try
    {
      // A failed save is logged and recorded so that run reports it to its caller.
      resource.save(null);
    }
    catch (IOException e)
    {
      RDMPlatform.log(Debug.BASE_PLUGIN_ID, e);
      saveException = e;
    }
  }
  
  public void setHelper(Helper helper)
  {
    this.helper = helper;
  }
  
  public void setURI(URI uri)
  {
    this.uri = uri;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public static abstract class Helper
  {
    public abstract void populateResource(Resource resource);
  }
  
}
