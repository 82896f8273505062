/*
 * Re-publishes changes seen on adapted objects as changes of one proxy object, to listeners kept
 * in this adapter's own list. notifyChanged asks the handler which proxy feature a notification
 * belongs to. If that feature differs from the notification's, or the notifier is not the proxy,
 * createNotification rebuilds the notification with the proxy as notifier. Otherwise the original
 * is passed on. eNotify then delivers it through the lazily created listener list, gated by the
 * deliver flag.
 */
package com.ibm.rdm.emf.base.proxy;

import java.util.List;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.BasicNotifierImpl;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public class ProxyAdapter extends BasicNotifierImpl implements Adapter {
	
	/**
	 * Notifier of every rebuilt notification, and the object returned by getTarget and getProxy.
	 */
	private InternalEObject proxy;
	private IElementAPIHandler handler;
	
	/**
	 * Stays null until eAdapters() is first called, so eNotify delivers nothing before any
	 * listener list exists.
	 */
	private BasicEList<Adapter> eAdapters;
	/**
	 * Starts true; while false, eNotify drops every notification.
	 */
	private boolean eDeliver = true;
	
	public ProxyAdapter(EObject proxy, IElementAPIHandler handler) {
		// The assert runs only with assertions enabled; otherwise a proxy that is not an
		// InternalEObject fails at the cast below with ClassCastException.
		assert(proxy instanceof InternalEObject && handler != null);
		this.proxy = (InternalEObject) proxy;
		this.handler = handler;
	}

	/**
	 * Compares by identity, so only ElementProxy.class itself matches; subclasses and any other
	 * type give false.
	 */
	public boolean isAdapterForType(Object type) {
		if(type == ElementProxy.class) {
			return true;
		}
		return false;
	}

	public void notifyChanged(Notification notification) {
		EStructuralFeature elementFeature = handler.getElementFeature(proxy, notification);
		// The handler mapped the change to a different proxy feature, so listeners must see it as
		// a change of that feature.
		if(elementFeature != null && elementFeature != notification.getFeature()) {
			eNotify(createNotification(proxy, elementFeature, notification));
			return;
		}
		else if(proxy != notification.getNotifier()) {
			eNotify(createNotification(proxy, (EStructuralFeature)notification.getFeature(), notification));
			return;
		}
		// Reached only when the notification needs no rebuilding, so listeners get the original
		// notification.
		eNotify(notification);		
	}

	public void eNotify(Notification notification) {
		// ignore change recorder's tracking on this stuff.
		boolean skipChangeRecorder = notification.getFeature() instanceof EAttribute
			&& "any".equals(((EAttribute)notification.getFeature()).getName()) //$NON-NLS-1$
			&& ((EAttribute)notification.getFeature()).isMany();
		
		// Read through eBasicAdapters so a subclass can supply the list; this local shadows the
		// field.
		BasicEList<Adapter> eAdapters = eBasicAdapters();
        if (eAdapters != null && eDeliver())
        {
          int size = eAdapters.size();
          if (size > 0)
          {
            // The backing array can be longer than the list, which is why the loop stops at the
            // size read above.
            Adapter [] adapters = (Adapter [])eAdapters.data();
            for (int i = 0; i < size; ++i) {
            	// ChangeRecorders are skipped only for the many-valued "any" attribute; all other
            	// adapters always receive the notification.
            	if(!skipChangeRecorder || !(adapters[i] instanceof ChangeRecorder)) {
            		adapters[i].notifyChanged(notification);
            	}
            }
          }
        }
		
	}
	
	/**
	 * Copies the old value, new value, event type, position and wasSet from the original. A SET on
	 * a single feature that is mapped to a many-valued feature becomes a list event. The list is
	 * read from the proxy through the original feature.
	 */
	private Notification createNotification(InternalEObject notifier, EStructuralFeature feature, Notification data) {
		Object oldValue = data.getOldValue();
		Object newValue = data.getNewValue();
		int eventType = data.getEventType();
		int position = data.getPosition();
		// In any other case, including a SET where both values are non-null, event type and
		// position pass through unchanged.
		if(feature != data.getFeature()	&& feature.isMany() && eventType == Notification.SET) {
			// need to munge the position, old/new value
			// TODO: we're using the target of the notification to determine the position of inserts. should probably just keep up with
			// it on our own.
			@SuppressWarnings("unchecked") List<EObject> current = (List<EObject>) notifier.eGet((EStructuralFeature) data.getFeature());
			if(oldValue == null) {
				if(newValue instanceof List) {
					eventType = Notification.ADD_MANY;
					// With 5 items now present and 2 just added, this gives 5 - 2 = 3.
					position = current.size() - ((List) newValue).size();
				}
				else {
					eventType = Notification.ADD;
					// A single added item is taken to be last: with 4 items now present, the
					// position is 3.
					position = current.size() - 1;
				}
			}
			else if(newValue == null) {
				if(oldValue instanceof List) {
					eventType = Notification.REMOVE_MANY;
					// After removing 2 items from what is now 3, this gives 3.
					position = current.size();
				}
				else {
					eventType = Notification.REMOVE;
					// A single removed item is taken to have been last: with 2 items left, the
					// position is 2.
					position = current.size();
				}
			}
		}
		
		return new ENotificationImpl(notifier, eventType, feature, oldValue, newValue, position, data.wasSet());
	}

	/**
	 * Ignored: the target is fixed to the proxy given at construction.
	 */
	public void setTarget(Notifier newTarget) {
	}

	public Notifier getTarget() {
		return proxy;
	}
	
	public InternalEObject getProxy() {
		return proxy;
	}

	public EList<Adapter> eAdapters()
	  {
	    if (eAdapters == null)
	    {
	      // The list is created with the proxy, not this adapter, as its notifier.
	      eAdapters = (BasicEList<Adapter>)new BasicNotifierImpl.EAdapterList(proxy);
	    }
	    return eAdapters;
	  }

	  protected BasicEList<Adapter> eBasicAdapters()
	  {
	    return eAdapters;
	  }

	  public boolean eDeliver()
	  {
	    return eDeliver;
	  }

	  public void eSetDeliver(boolean deliver)
	  {
	    eDeliver = deliver;
	  }
}
