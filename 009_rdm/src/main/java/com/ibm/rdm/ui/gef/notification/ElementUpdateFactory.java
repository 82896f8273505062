/*
 * Turns EMF notifications into ElementUpdate entries in an UpdateMap so the matching edit parts
 * refresh later. A change to an Element's name, title, annotations, description or synopsis queues
 * an update for the notifier. For a Body, only the feature with ID 2 queues one.
 */
package com.ibm.rdm.ui.gef.notification;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.richtext.model.Body;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;

public class ElementUpdateFactory extends UpdateFactory {
	public void handle( Notification notification, UpdateMap updates ) {
		if( notification.getFeature() == BasePackage.Literals.ELEMENT__NAME  || 
			notification.getFeature() == BasePackage.Literals.TITLED_ELEMENT__TITLE ) {
			putUpdate(updates, (Element)notification.getNotifier());
		}
		if( notification.getFeature() == BasePackage.Literals.ELEMENT__ANNOTATIONS){
			putUpdate(updates, (Element)notification.getNotifier());
		}
		if( notification.getFeature() == BasePackage.Literals.ELEMENT__DESCRIPTION  || 
			notification.getFeature() == BasePackage.Literals.TITLED_ELEMENT__SYNOPSIS ) {
			putUpdate(updates, (Element)notification.getNotifier());
		}
		if( notification.getNotifier() instanceof Body  ) {
			// The feature ID is resolved relative to Body.class, so it names a Body feature
			// whatever the notifier's concrete subclass.
			switch (notification.getFeatureID(Body.class)){
				case 2:
				putUpdate(updates, (Body)notification.getNotifier());
				break;
			}
		}
				
	}
	
	/**
	 * Keeps at most one update per object: a name change followed by a title change on the same
	 * element queues a single refresh.
	 */
	protected void putUpdate( UpdateMap updates, EObject element ) {
		ElementUpdate update = updates.getUpdate(ElementUpdate.class, element);
		if( update == null ) {
			update = new ElementUpdate(element);
			updates.putUpdate(update, element);
		}
	}

	
}
