/*
 * Chooses the icon for an end event from its result list of event definitions. A message
 * definition at the head of the list gives the message-trigger SVG, while anything else, an empty
 * list or a missing view or element gives the class default. Only changes to the throw event's
 * result feature ask for the icon to be swapped.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.EndEvent;
import com.ibm.bpmn20.EventDefinition;
import com.ibm.bpmn20.MessageEventDefinition;
import com.ibm.rdm.ba.process.ui.diagram.elementproperties.ProcessPropertiesUtil;

import java.net.URL;

import org.eclipse.emf.common.util.EList;
import org.eclipse.gmf.runtime.notation.View;

public class EndEventEditPart extends EventEditPart {

	public EndEventEditPart(View view) {
		super(view);
	}

	@Override
	protected boolean shouldRepaint(Object feature) {
		// Name and other feature changes return false, so they skip the icon swap and go only to
		// the base handling.
		return feature.equals(Bpmn20Package.eINSTANCE.getThrowEvent_Result());
	}

	@Override
	protected URL getCurrentEventSVGURL() { 
		if(getNotationView() != null && getNotationView().getElement() != null){
			// The element is cast to EndEvent, so this edit part must only sit on views whose
			// element is an end event.
			EList<EventDefinition> trigger = ((EndEvent)getNotationView().getElement()).getResult();
			if(trigger != null){	
				return getEventSVGURL(null, trigger);
			} else {
				return getDefaultEventSVGURL();
			}	
		} else {
			return getDefaultEventSVGURL();
		}			
	}

    @Override
	protected URL getEventSVGURL(Object feature, Object newValue) {    	
		if (newValue == null) {
			return getDefaultEventSVGURL();
		}			
		if (newValue instanceof EList) {
			// Only the first definition counts. For a result list of a message definition followed
			// by another definition, index 0 is the message, so the message icon is chosen; an
			// empty list yields the default.
			if(((EList)newValue).size() > 0){
				newValue = ((EList)newValue).get(0);
			} else {
				return getDefaultEventSVGURL();
			}
		}
		
		if (newValue instanceof MessageEventDefinition) {
			return ProcessPropertiesUtil.getProperties(Bpmn20Package.eINSTANCE.getEndEvent()).getSVGURL("MESSAGE_TRIGGER");
		}

		return getDefaultEventSVGURL();
	}
}
