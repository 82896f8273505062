/*
 * Supplies a receive event's current icon from its trigger definitions. The default icon is used
 * when the view, its element or the trigger list is missing.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.bpmn20.EventDefinition;
import com.ibm.bpmn20.IntermediateReceiveEvent;

import java.net.URL;

import org.eclipse.emf.common.util.EList;
import org.eclipse.gmf.runtime.notation.View;

public class IntermediateReceiveEventEditPart extends IntermediateEventEditPart{

	public IntermediateReceiveEventEditPart(View view) {
		super(view);
	}
	
    protected URL getCurrentEventSVGURL() {
    	
    	if(getNotationView() != null && getNotationView().getElement() != null){	    	
	    	EList<EventDefinition> trigger = ((IntermediateReceiveEvent)getNotationView().getElement()).getTrigger();
	    	
	    	if (trigger != null){
	    		// An empty list also ends up with the default icon inside getEventSVGURL.
	    		return getEventSVGURL(null,trigger);
	    	}
	    	else{
	    		return getDefaultEventSVGURL();
	    	}
    	}
    	else{
    		return getDefaultEventSVGURL();
    	}
    }


}
