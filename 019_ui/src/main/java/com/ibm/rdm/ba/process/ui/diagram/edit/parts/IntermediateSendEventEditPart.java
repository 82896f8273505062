/*
 * Supplies a send event's current icon from its result definitions. The default icon is used when
 * the view, its element or the result list is missing.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.bpmn20.EventDefinition;
import com.ibm.bpmn20.IntermediateSendEvent;

import java.net.URL;

import org.eclipse.emf.common.util.EList;
import org.eclipse.gmf.runtime.notation.View;

public class IntermediateSendEventEditPart extends IntermediateEventEditPart{

	public IntermediateSendEventEditPart(View view) {
		super(view);
	}

    protected URL getCurrentEventSVGURL() {
    	
    	if(getNotationView() != null && getNotationView().getElement() != null){	    	
	    	EList<EventDefinition> trigger = ((IntermediateSendEvent)getNotationView().getElement()).getResult();
	    	
	    	if (trigger != null){
	    		// An empty result list also ends up with the default icon inside getEventSVGURL.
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
