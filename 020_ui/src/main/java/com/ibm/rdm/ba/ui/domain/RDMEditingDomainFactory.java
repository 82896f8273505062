/*
 * Builds transactional editing domains, each with its own resource set, cross-reference adapter,
 * workspace command stack tied to the platform operation history, and an adapter factory composed
 * from the global registry. The resource set and the domain point at each other: the set is
 * created first and passed to the domain's constructor, then given the domain back so
 * IEditingDomainProvider lookups on the set find it. A listener on the set turns on modification
 * tracking for resources added to it, and the domain subclass exempts http URIs from read-only
 * checks. The nested resource set creates its URI converter lazily, using whatever URL redirector
 * was set before first use.
 */
package com.ibm.rdm.ba.ui.domain;

import com.ibm.rdm.ba.infra.ui.resources.CrossReferenceAdapter;
import com.ibm.rdm.ba.infra.ui.transaction.NotificationFilter;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.WorkspaceCommandStackImpl;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.emf.resource.common.CommonURIConverterImpl;
import com.ibm.rdm.repository.client.utils.URLRedirector;

import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;

public class
RDMEditingDomainFactory
{

	public TransactionalEditingDomainImpl 
	createEditingDomain()
	{
		BAWResourceSet rs = new BAWResourceSet();
		rs.eAdapters().add(new CrossReferenceAdapter(false));
		WorkspaceCommandStackImpl commandstack = new WorkspaceCommandStackImpl(OperationHistoryFactory.getOperationHistory());
		final RDMEditingDomain ed = new RDMEditingDomain( new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE),commandstack,rs);
		// The domain needs the set at construction, so the back reference can only be set
		// afterwards; without it getEditingDomain on the set returns null.
		rs.setEditingDomain(ed);
		
		// Matches only single ADD notifications sent by this resource set on its resources list;
		// ADD_MANY notifications from bulk additions do not match.
		final NotificationFilter diagramResourceModifiedFilter = 
		NotificationFilter.createNotifierFilter(rs)
		.and(NotificationFilter.createEventTypeFilter(Notification.ADD))
		.and(NotificationFilter.createFeatureFilter(ResourceSet.class,ResourceSet.RESOURCE_SET__RESOURCES));
					
		/*add listener to listen for resource adds and turn on their modification tracking*/
		rs.eAdapters().add  ( new Adapter()
		{
			// Kept only so getTarget can answer; notifyChanged does not use it.
			private Notifier myTarget;
			
			public Notifier
			getTarget()
			{
				return myTarget;
			}

			public boolean
			isAdapterForType(Object type) 
			{
				// Answering false means adapter lookups by type never return this listener.
				return false;
			}

			public void
			notifyChanged(Notification notification)
			{
				if ( diagramResourceModifiedFilter.matches(notification) )
				{	
					Object value = notification.getNewValue();
					if ( value instanceof Resource )
					{
						Resource r = (Resource)value;
						// From here on the resource's modified flag reflects changes made to its
						// contents.
						r.setTrackingModification(true);
					}
				}
			}

			
			public void 
			setTarget(Notifier newTarget) 
			{
				myTarget  = newTarget;
			}
			
		});
		
		
		return ed;
	}
	
	public static class
	BAWResourceSet extends CommonResourceSetImpl implements IEditingDomainProvider
	{
		private EditingDomain editingDomain;
		private URLRedirector urlRedirector;
		
		public EditingDomain 
		getEditingDomain() 
		{
			return editingDomain;
		}

		public void 
		setEditingDomain(EditingDomain editingDomain)
		{
			this.editingDomain = editingDomain;
		}
		
		public void
		setURLRedirector( URLRedirector urlRedirector )
		{
			this.urlRedirector = urlRedirector;
		}
		
		/**
		 * The converter is built on the first call and then reused, so a redirector set after that
		 * call has no effect on it.
		 */
		public
		URIConverter 
		getURIConverter()
		{
			if ( uriConverter == null ) {
				uriConverter = new CommonURIConverterImpl(this, urlRedirector);
			}
			return uriConverter;
		}
	}
	
	private static class RDMEditingDomain extends TransactionalEditingDomainImpl {
		
		public RDMEditingDomain(AdapterFactory adapterFactory, WorkspaceCommandStackImpl stack, ResourceSet resourceSet) 
		{
			
			super(adapterFactory, stack, resourceSet);
		}

		protected boolean isReadOnlyURI(URI uri) {
			// http URIs are never treated as read-only
			if ("http".equalsIgnoreCase(uri.scheme())) {
				return false;
			} else {
				return super.isReadOnlyURI(uri);
			}
		}
	}
}
