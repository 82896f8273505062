/*
 * Turns EMF change notifications from rich-text flow elements into visual-property updates for the
 * viewer. handle filters by notifier type and feature, and putUpdate merges all properties for one
 * element into a single VisualPropertyUpdate in the shared map.
 */
package com.ibm.rdm.ui.richtext.ex.notification;

import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ex.EmbeddedStory;
import com.ibm.rdm.ui.gef.editparts.VisualProperty;
import com.ibm.rdm.ui.gef.notification.UpdateFactory;
import com.ibm.rdm.ui.gef.notification.UpdateMap;
import com.ibm.rdm.ui.gef.notification.VisualPropertyUpdate;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;

public class RPCRichTextUpdateFactory extends UpdateFactory {

	
	
	public void handle(Notification notification, UpdateMap updates) {
		//will handle updates for attributes I care about
		if(!(notification.getNotifier() instanceof FlowType))
			return;
		FlowType element = (FlowType)notification.getNotifier();
		if(element instanceof EmbeddedStory){
			switch(notification.getFeatureID(EmbeddedStory.class)){
			// feature 7 of an embedded story affects its appearance
			case 7:
				putUpdate(updates,element,VisualProperty.APPEARANCE);
				break;
			}
		}
	}
	
	
	protected void putUpdate(UpdateMap updates,EObject element, VisualProperty property){
		// The first property for an element creates and registers its update; later properties for
		// the same element are added to that same object instead of creating another.
		VisualPropertyUpdate update = updates.getUpdate(VisualPropertyUpdate.class, element);
		
		if(update == null){
			update = new VisualPropertyUpdate(element);
			updates.putUpdate(update, element);
		} 
		
		update.addProperty(property);
			
	}
}
