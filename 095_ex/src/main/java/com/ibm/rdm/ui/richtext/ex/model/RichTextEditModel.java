/*
 * Keeps one rich-text document's EMF resource loaded in a resource set built around a URL
 * redirector, and keeps the other resources in that set current with the repository. The
 * constructor registers a listener with the shared change notifier, and dispose removes it. Each
 * repository change for another URI that is already loaded unloads that resource and later fires a
 * model event on the UI thread. setURLRedirector must be called before createResourceSet runs,
 * because the redirector is read only when the set is built.
 */
package com.ibm.rdm.ui.richtext.ex.model;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.resource.BaseResource;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.EditModelEvent;
import com.ibm.rdm.ui.richtext.commands.RichTextCommandStack;
import com.ibm.rdm.ui.utils.EditorUtil;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.PlatformUI;

/**
 * An RichTextEditModel connects to the data store using a RichTextResourceSetImpl object
 * and manages life cycle concerns for an EObject.
 */
public class RichTextEditModel extends EditModel {

	private boolean accessedModelLists;
	private URLRedirector urlRedirector;

    /**
     * Create an RichTextEditModel for the given uri. Creating this by hand, and not sharing it, is unlikely
     * to result in the correct behavior.
     */
	public RichTextEditModel(URI uri) {
        super(uri);
        
        // The listener field's initializer has already run at this point, because field
        // initializers execute right after super(uri) returns.
        ResourceChangeNotifier.getInstance().addListener(repositoryClientListener);
    }

    protected boolean calculateIsReadOnly(URI uri){
        return EditorUtil.calculateIsReadOnly(uri);
    }
    
    protected boolean calculateIsRevision(URI uri) {
       // A null URI counts as not a revision instead of being passed on.
       if (uri == null) {
            return false;
        }
        return ResourceUtil.isRevision(uri.toString());
    }
    
	public CommandStack createCommandStack() {
		return new RichTextCommandStack(this);
	}

	protected ResourceSet createResourceSet() {
		return new RichTextResourceSetImpl(urlRedirector);
	}

	@Override
	public void dispose() {
        ResourceChangeNotifier.getInstance().removeListener(repositoryClientListener);
		super.dispose();
	}

    @Override
	public Resource getResource() {
		Resource res = super.getResource();
		
		// On the first call only, the root element's annotation and link lists are fetched and
		// their results discarded; the flag is set before the cast, so a throw here is not
		// retried.
		if (!accessedModelLists) {
			accessedModelLists = true;
		
			Element e = ((BaseResource)res).getRootElement();
			
			e.getAnnotations();
			e.getLinks();
		}
		
		return res;
	}
	
    private ResourceChangeListener repositoryClientListener = new ResourceChangeListener.ResourceChangeListenerAdapter() {
        public void repositoryChanged(ResourceEvent event) {
            handleRepositoryChangeEvent(event);
        }
    };
    
    
    protected void handleRepositoryChangeEvent(ResourceEvent event) {
        URI eventURI = URI.createURI(event.url.toString(), true); //true fixes the problem with "#" character being escaped
        if (eventURI.equals(getURI()))
            return;
        // Passing false tells EMF not to load on demand, so only resources already in the set are
        // touched; for example, a change for a URI that was never loaded does nothing.
        Resource resource = getResourceSet().getResource(eventURI, false);
        if (resource != null ) {
            resource.unload();
            getResourceSet().getResources().remove(resource);
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable(){
                public void run() {
                    fireEvent(new EditModelEvent(RichTextEditModel.this, 2));
                }});
        }
  
    }
       	
	public void setURLRedirector(URLRedirector redirector) {
		urlRedirector = redirector;
	}
}
