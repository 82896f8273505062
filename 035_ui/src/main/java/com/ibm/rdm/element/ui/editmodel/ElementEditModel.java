package com.ibm.rdm.element.ui.editmodel;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.resource.BaseResource;
import com.ibm.rdm.element.ui.util.ElementUtil;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ex.Embed;
import com.ibm.rdm.richtext.model.ex.EmbeddedRichtext;
import com.ibm.rdm.ui.gef.editmodel.DomainListener;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.EditModelEvent;
import com.ibm.rdm.ui.richtext.commands.RichTextCommandStack;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.gef.commands.CommandStack;

/**
 * Edit model for one element resource; it also tracks the URIs of embedded rich text so those
 * resources can be unloaded or refreshed when they change.
 */
public class ElementEditModel extends EditModel {
	
	/**
	 * Pseudo event type used when another edit model is disposed; it is passed to handleURIChange
	 * alongside the repository event types.
	 */
	private static final int EDIT_MODEL_DISPOSED = -1;

	private boolean searchedForEmbeds;
	private boolean accessedModelLists;
	
	/**
	 * URIs of every embed reachable from this element's body, including embeds nested inside other
	 * embeds; set to null on dispose.
	 */
	private Set<URI> embedReferenceSet = new HashSet<URI>();
	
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

	public ElementEditModel(URI uri) {
		super(uri);
		// Registration with ElementUtil is what isDisposed checks, so it must happen before the
		// model is used.
		ElementUtil.getInstance().addElementEditModel(this);
		ResourceChangeNotifier.getInstance().addListener(repositoryClientListener);
		addDomainListener(domainListener);
	}
	
	protected boolean calculateIsRevision(URI uri) {
		if(uri == null) {
			return false;
		}
		return ResourceUtil.isRevision(uri.toString());
	}
	
	public CommandStack createCommandStack() {
		return new RichTextCommandStack(this);
	}
	
	protected ResourceSet createResourceSet() {
		// Without a redirector, all element edit models share ElementUtil's resource set; with
		// one, this model gets its own set.
		return urlRedirector == null ? ElementUtil.getInstance().getResourceSet() : new ElementResourceSetImpl(urlRedirector);
	}
		
	public void dispose() {
		// Silently return if disposed twice
		if(isDisposed()) {
			return;
		}
		
		// Remove the listeners registered by this edit model
		ResourceChangeNotifier.getInstance().removeListener(repositoryClientListener);
		this.removeDomainListener(domainListener);
		
		// Unload the resource used by this editor and remove it from the resource set
		Resource res = getResource();
		res.unload();
		// The resource is always removed from the shared set, even if this model was built on a
		// private redirected set.
		ElementUtil.getInstance().getResourceSet().getResources().remove(res);
		
		// Unload any embeds
		for(URI uri : embedReferenceSet) {
			removeDependantResource(uri);
		}
		
		// Any repository event or notification arriving after this point would hit a null set.
		embedReferenceSet = null;
		
		// Stop tracking this edit model
		ElementUtil.getInstance().removeElementEditModel(this);
		
		super.dispose();
	}
	
	private void removeDependantResource(URI uri) {
		ResourceSet set = getResourceSet();
		Resource res =  set.getResource(uri, false);
		// Only unload if it isn't in use by another editor
		if(res != null && ElementUtil.getInstance().getElementEditModel(res.getURI()) == null) {
			res.unload();
			set.getResources().remove(res);
		}
	}

	private void findEmbeds(FlowType node) {
		if(node instanceof EmbeddedRichtext) {
			EmbeddedRichtext richtext = (EmbeddedRichtext)node;
			embedReferenceSet.add(richtext.getUri());
			// Embedded text walk the children
			Body body = null;
			// An embed whose body cannot be loaded still keeps its URI in the set; the recursion
			// then receives null and does nothing.
			try {
				body = richtext.getBody();
			}
			catch (WrappedException we) {
				// The embedded body could not be loaded; leave it null
			}
			findEmbeds(body);
		}
		else {
			if(node instanceof Body) {
				for(FlowType child : ((Body)node).getChildren()) {
					findEmbeds(child);
				}
			}
		}
	}
	
	public void fireEditModelEvent(int type) {
		fireEvent(new EditModelEvent(this, type));
	}
	
	/**
	 * Retrieve the Element model object
	 * 
	 * @return The root Element of the resource
	 */
	public Element getElement() {
		return ((BaseResource)getResource()).getRootElement();
	}
	
	public Resource getResource() {
		Resource res =  super.getResource();
		// Force parsing of embedded resources by accessing the model tree
		if(!searchedForEmbeds){
			searchedForEmbeds = true;
			findEmbeds(ElementUtil.getInstance().getRichTextBody(getElement()));
		}
		
		if(!accessedModelLists){
			accessedModelLists = true;
			Element e = getElement();
			// These are called only for their side effect of resolving the element's annotation
			// and link lists; the results are discarded.
			e.getAnnotations();
			e.getLinks();
		}
		
		return res;
	}
	
	protected void handleNotifyChanged(Notification n) {
		// Are we interested in this notification?
		if(n.getNotifier() instanceof FlowContainer) {
			int eventType = n.getEventType();
			
			if(eventType == Notification.REMOVE) {
				if(n.getOldValue() instanceof Embed) {
					Embed embed = (Embed)n.getOldValue();
					// Removal drops the URI even if the same URI is embedded elsewhere in the
					// body.
					embedReferenceSet.remove(embed.getUri());	
					removeDependantResource(embed.getUri());
				}
			}
			else if(eventType == Notification.ADD) {
				// Is the new value an embedded text object?
				if(n.getNewValue() instanceof Embed) {
					Embed embed = (Embed)n.getNewValue();
					embedReferenceSet.add(embed.getUri());
					if(embed instanceof FlowType) {
						findEmbeds((FlowType)embed);
					}
				}
			}
			else if(eventType == Notification.ADD_MANY) {
				// For the *_MANY events, EMF delivers a collection of values rather than a single
				// value.
				for(Object child : (Collection)n.getNewValue()) {
					if(child instanceof Embed) {
						Embed embed = (Embed)child;
						embedReferenceSet.add(embed.getUri());
						if(embed instanceof FlowType) {
							findEmbeds((FlowType)embed);
						}
					}
				}
			}
			else if(eventType == Notification.REMOVE_MANY) {
				for(Object child : (Collection)n.getOldValue()) {
					if(child instanceof Embed) {
						Embed embed = (Embed)child;
						embedReferenceSet.remove(embed.getUri());
						removeDependantResource(embed.getUri());
					}
				}
			}
		}
	}
		
	/**
	 * Repository Change Event Listener Method
	 */
	private void handleRepositoryChangeEvent(ResourceEvent event) {
		handleURIChange(URI.createURI(event.url.toString(), true), event.eventType);
	}
	
	/**
	 * Event types 0, 1 and 3 and the disposal marker are handled; only type 1 also stops tracking
	 * the URI.
	 */
	private void handleURIChange(URI uri, int eventType) {
		// Determine if the change is an interesting one
		if(embedReferenceSet.contains(uri) && (
			eventType == 0 ||
			eventType == 3 ||
			eventType == 1 ||
			eventType == EDIT_MODEL_DISPOSED )) {
			
			if(eventType == 1) {
				embedReferenceSet.remove(uri);
			}
				
			// Unloading forces the embed to be reloaded on its next access.
			removeDependantResource(uri);
			
			// Notify listeners that an embedded fragment changed
			ElementUtil.getInstance().runOnUIThread(new Runnable() {
				public void run() {
					if(!isDisposed()){
						fireEditModelEvent(2);
					}
				}
			});
		}
	}

	/**
	 * Return whether this edit model has been disposed
	 * 
	 * @return true if the edit model is disposed
	 */
	private boolean isDisposed() {
		// A model counts as disposed once ElementUtil no longer maps its URI to a model.
		if (ElementUtil.getInstance().getElementEditModel(getURI()) == null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns whether this EditModel's URI is read only
	 * 
	 * @return boolean true if the uri is read-only
	 */
	protected boolean calculateIsReadOnly(URI uri) {
		return EditorUtil.calculateIsReadOnly(uri);
	}

	/**
	 * Lets another model's disposal release an embed this model still references.
	 */
	public void editModelDisposed(URI uri) {
		// call the method that handles a URI being removed
		handleURIChange(uri, EDIT_MODEL_DISPOSED);
	}
	
	/**
	 * Must be set before the resource set is created to have any effect.
	 */
	public void setURLRedirector(URLRedirector urlRedirector) {
		this.urlRedirector = urlRedirector;
	}
}
