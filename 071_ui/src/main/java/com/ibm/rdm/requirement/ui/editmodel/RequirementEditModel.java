/*
 * Edit model for one requirement resource. It tracks the URIs of embeds reachable from the
 * rich-text body and releases their resources when they go away. Construction registers the model
 * with RequirementUtil, the repository change notifier and its own domain listener; dispose undoes
 * all three and unloads the resource. The embed set is filled on the first getResource call and
 * kept current from add and remove notifications on flow containers. It is checked when repository
 * events or another model's disposal arrive; a match drops the dependant resource and fires an
 * event of type 2 on the UI thread.
 */
package com.ibm.rdm.requirement.ui.editmodel;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.resource.BaseResource;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.requirement.ManagedRequirement;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.ui.Messages;
import com.ibm.rdm.requirement.ui.util.RequirementUtil;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ex.Embed;
import com.ibm.rdm.richtext.model.ex.EmbeddedRichtext;
import com.ibm.rdm.ui.gef.editmodel.DomainListener;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.EditModelEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.gef.commands.CommandStack;

public class RequirementEditModel extends EditModel {

	/**
	 * Change type that editModelDisposed passes so another model's disposal goes through the same
	 * handleURIChange path as repository events.
	 */
	private static final int EDIT_MODEL_DISPOSED = -1;

    /**
     * URIs of embeds found in this body, including those nested inside embedded rich text; dispose
     * sets it to null.
     */
    private Set<URI>       	embedReferenceSet =	new HashSet<URI>();
    
    /**
     * Guard flags, so getResource scans for embeds and touches the annotation and link lists only
     * once.
     */
    private boolean searchedForEmbeds;
	private boolean accessedModelLists;

	private ResourceChangeListener repositoryClientListener = new ResourceChangeListener.ResourceChangeListenerAdapter() {
		public void repositoryChanged(ResourceEvent event) {
			handleRepositoryChangeEvent(event);
		}
	};

	private DomainListener domainListener = new DomainListener() {
		public void beginBatchProcessing() {}

		public void endBatchProcessing() {}

		public void notifyChanged(Notification notification) {
			handleNotifyChanged(notification);
		}		
	};

	private URLRedirector urlRedirector;

	public RequirementEditModel(URI uri) {
		super(uri);
		RequirementUtil.getInstance().addRequirementEditModel(this);
		ResourceChangeNotifier.getInstance().addListener(repositoryClientListener);
        addDomainListener(domainListener);
	}

	protected boolean calculateIsRevision(URI uri) {
		if (uri == null) return false;
		else return ResourceUtil.isRevision(uri.toString());
	}
	
	public CommandStack createCommandStack() {
	    return new RequirementCommandStack(this);
    }
	/**
	 * Without a URL redirector every model shares RequirementUtil's resource set; with one, each
	 * model gets its own set whose URI converter uses it. The redirector only takes effect if set
	 * before this runs.
	 */
	protected ResourceSet createResourceSet() {
	    return urlRedirector == null ? RequirementUtil.getInstance().getResourceSet()
									 : new RequirementResourceSetImpl(urlRedirector);
    }

	@Override
	public void dispose() {
		// Disposal is judged by RequirementUtil's registry, and unregistering happens at the end,
		// so a second dispose call does nothing.
		if (isDisposed())
			return;
		ResourceChangeNotifier.getInstance().removeListener(repositoryClientListener);
        removeDomainListener(domainListener);
        Resource resource = getResource();
        resource.unload();
        RequirementUtil.getInstance().getResourceSet().getResources().remove(resource);
        for (URI embeddedURI:embedReferenceSet) {
            removeDependantResource(embeddedURI);
        }
        embedReferenceSet = null;
		// Unregistering comes last, so isDisposed stays false until the cleanup above has
		// finished.
		RequirementUtil.getInstance().removeRequirementEditModel(this);
        super.dispose();
	}
    
    private void removeDependantResource(URI embeddedURI) {
        // Looks in the same resource set that createResourceSet chose: the shared one without a
        // redirector, otherwise this resource's own set.
        ResourceSet resourceSet = urlRedirector == null ? RequirementUtil.getInstance().getResourceSet()
                                                        : getResource().getResourceSet();
        Resource dependantResource = resourceSet.getResource(embeddedURI, false);
        if (dependantResource != null)
            if (RequirementUtil.getInstance().getRequirementEditModel(dependantResource.getURI()) == null) {
                dependantResource.unload();
                resourceSet.getResources().remove(dependantResource);
            }
    }
    
    private void findEmbeds(FlowType item) {
		if (item instanceof EmbeddedRichtext) {
			EmbeddedRichtext embed = (EmbeddedRichtext)item;
			// A false result from add stops the walk, which skips duplicates and prevents endless
			// recursion when embedded documents refer to each other.
			if (!embedReferenceSet.add(embed.getUri()))
				return;
			
			Body body = null;
			try{
				body = embed.getBody();
			}
			catch(WrappedException exception)
			{
				//any exception involving URI resolving would
				//cause body (embedded document) not available
			}
			// When the body could not be resolved it stays null, which matches neither branch, so
			// the walk ends there.
			findEmbeds(body);
		} else if (item instanceof Body) {
            Body body = (Body)item;
            for (FlowType child:body.getChildren())
                findEmbeds(child);
        }
    }
    
    public void fireEditModelEvent(int type) {
    	fireEvent(new EditModelEvent(this, type));
    }

    public Requirement getRequirement() {
		// Goes through the overridden getResource, so the first call also triggers the embed scan.
		return (Requirement)((BaseResource)getResource()).getRootElement();
	}
    
    @Override
    public Resource getResource() {
    	Resource res = super.getResource();
		if (!searchedForEmbeds) {
			// Set before scanning because getRequirement calls back into getResource; setting it
			// afterward would recurse without end.
			searchedForEmbeds = true;
			findEmbeds(getRequirement().getRichTextBody());
		}
		if (!accessedModelLists) {
			accessedModelLists = true;
			Element e = getRequirement();
			// The returned lists are discarded; only the access matters here.
			e.getAnnotations();
			e.getLinks();
		}
		return res;
	}
    
	protected void handleNotifyChanged(Notification notification) {
		if (notification.getNotifier() instanceof FlowContainer) {
			// Only flow-container notifications are handled; every case returns, and other event
			// types are ignored.
			switch (notification.getEventType()) {
			case Notification.REMOVE:
			    if (notification.getOldValue() instanceof Embed) {
			        Embed embed = (Embed)notification.getOldValue();
			        embedReferenceSet.remove(embed.getUri());
			        removeDependantResource(embed.getUri());
			    }
				return;
			case Notification.ADD:
				if (notification.getNewValue() instanceof Embed) {
				    Embed embed = (Embed)notification.getNewValue();
                    // Embedded rich text is walked, so its nested embeds are recorded too; any
                    // other embed adds just its own URI.
                    if (embed instanceof EmbeddedRichtext)
                        findEmbeds((EmbeddedRichtext)embed);
                    else
                        embedReferenceSet.add(embed.getUri());
				}
                return;
            case Notification.ADD_MANY:
                for (Object o:(Collection)notification.getNewValue())
                    if (o instanceof Embed) {
                        Embed embed = (Embed)o;
                        if (embed instanceof EmbeddedRichtext)
                            findEmbeds((EmbeddedRichtext)embed);
                        else
                            embedReferenceSet.add(embed.getUri());
                    }
				return;
			case Notification.REMOVE_MANY:
                for (Object o:(Collection)notification.getOldValue())
                    if (o instanceof Embed) {
                        Embed embed = (Embed)o;
                        embedReferenceSet.remove(embed.getUri());
                        removeDependantResource(embed.getUri());
                    }
				return;
			}
		} 
	}

	private void handleRepositoryChangeEvent(ResourceEvent event) {
    	URI uri = URI.createURI(event.url.toString(), true);
		handleURIChange(uri, event.eventType);
    }

	private void handleURIChange(URI uri, int changeType) {
		// Only URLs equal to a recorded embed URI have any effect.
		if(embedReferenceSet.contains(uri)){
			// Acts for change types 0, 3, 1 and EDIT_MODEL_DISPOSED. Only type 1 also removes the
			// URI from the set; for the others the URI stays tracked after its resource is
			// dropped.
			if (changeType == 0 || 
				changeType == 3 ||
				changeType == 1 ||
				changeType == (EDIT_MODEL_DISPOSED) ) {
				if (changeType == 1) {
					embedReferenceSet.remove(uri);
				}
				removeDependantResource(uri);
				// The event is fired on the UI thread and is skipped if this model was disposed
				// before the runnable ran.
				RequirementUtil.getInstance().runOnUIThread(new Runnable() {
					public void run() {
						if(!RequirementEditModel.this.isDisposed()){
							fireEditModelEvent(2);
						}	
						
					}
				});
			}
		}
	}		 
	
	private boolean isDisposed(){
		// A model counts as disposed as soon as RequirementUtil no longer maps its URI, whatever
		// else has run.
		if(RequirementUtil.getInstance().getRequirementEditModel(getURI()) == null){
			return true;
		}
		return false;
	}

	public void editModelDisposed(URI uri) {
		handleURIChange(uri, EDIT_MODEL_DISPOSED);
	}

	public void setURLRedirector(URLRedirector redirector) {
	    this.urlRedirector = redirector;
	}

	public boolean isDocBased() {
		// Read from the requirement on every call, which goes through getResource. Returns true
		// only when a managed requirement exists and reports itself doc-based.
		ManagedRequirement mr = getRequirement().getManagedRequirement();
		if(mr != null && mr.isDocBased()){
			return true;
		} 
		return false;
	}

	@Override
	protected String getEditNotAllowedReason() {
		// Doc-based requirements get their own read-only message in place of the inherited reason.
		if(isDocBased()){
			return Messages.RequirementEditModel_Doc_Based_Read_Only_Message; 
		}
		return super.getEditNotAllowedReason();
	}
}
