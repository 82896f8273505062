/*
 * Turns EMF notifications into element refreshes: a change to an element's name, annotations or
 * description, or to feature ID 4 of a Body, queues an ElementUpdate for the notifier in the
 * shared update map. putUpdate first looks for an existing update for the element, so repeated
 * notifications on one element produce one refresh.
 */
package com.ibm.rdm.ui.gef.notification;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.richtext.model.Body;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;

public class ElementUpdateFactory extends
		UpdateFactory {

	@Override
	public void handle(Notification notification, UpdateMap updates) {
		if (notification.getFeature() == BasePackage.Literals.ELEMENT__NAME) {
			putUpdate(updates, (Element) notification.getNotifier());
		}
		if (notification.getFeature() == BasePackage.Literals.ELEMENT__ANNOTATIONS) {
			putUpdate(updates, (Element) notification.getNotifier());
		}
		if (notification.getFeature() == BasePackage.Literals.ELEMENT__DESCRIPTION) {
			putUpdate(updates, (Element) notification.getNotifier());
		}
		
		if (notification.getNotifier() instanceof Body) {
			switch (notification.getFeatureID(Body.class)) {
			case 4:
				putUpdate(updates, (Body)notification.getNotifier());
				break;
			}
		}
	}

	protected void putUpdate(UpdateMap updates, EObject element) {
		ElementUpdate update = updates.getUpdate(ElementUpdate.class, element);
		if (update == null) {
			update = new ElementUpdate(element);
			updates.putUpdate(update, element);
		}
	}
}
