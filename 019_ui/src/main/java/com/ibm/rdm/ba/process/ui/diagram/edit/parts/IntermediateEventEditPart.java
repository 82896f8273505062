/*
 * Shared base for intermediate events that chooses the event's SVG icon from its event
 * definitions. A repaint is wanted only when the catch trigger or the throw result changes. An
 * icon key for message, timer or link definitions is looked up in the properties of the semantic
 * element's EClass, with the default icon used otherwise.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.LinkEventDefinition;
import com.ibm.bpmn20.MessageEventDefinition;
import com.ibm.bpmn20.TimerEventDefinition;
import com.ibm.rdm.ba.process.ui.diagram.elementproperties.ProcessPropertiesUtil;

import java.net.URL;

import org.eclipse.emf.common.util.EList;
import org.eclipse.gmf.runtime.notation.View;

public abstract class IntermediateEventEditPart extends EventEditPart {


    public IntermediateEventEditPart(View view) {
     super(view);
  
	}
	
	protected boolean shouldRepaint(Object modifiedFeature) {
		// modifiedFeature must be non-null, since equals is called on it.
		return modifiedFeature.equals(Bpmn20Package.eINSTANCE.getCatchEvent_Trigger()) || modifiedFeature.equals(Bpmn20Package.eINSTANCE.getThrowEvent_Result());
	}
	
	protected URL getEventSVGURL(Object modifiedFeature, Object newValue) {
		
		if (newValue == null) {
			return getDefaultEventSVGURL();
		}
		
		// Only the first definition of a list counts. Example: [timer, message] gives the timer
		// icon, and an empty list gives the default icon.
		if (newValue instanceof EList) {
			if (((EList) newValue).size() > 0) {
				newValue = ((EList) newValue).get(0);
			} else {
				return getDefaultEventSVGURL();
			}
		}


		if (newValue instanceof MessageEventDefinition) {
			return getMsgSVG();
		} else if (newValue instanceof TimerEventDefinition) {
			return getTimerSVG();
		} else if (newValue instanceof LinkEventDefinition) {
			return getLinkSVG();
		}

		return getDefaultEventSVGURL();

	}
	
	/**
	 * Get trigger image
	 */
	protected URL getMsgSVG(){
		return ProcessPropertiesUtil.getProperties(resolveSemanticElement().eClass()).getSVGURL("MESSAGE_TRIGGER");
	}
	
	protected URL getTimerSVG(){
		return ProcessPropertiesUtil.getProperties(resolveSemanticElement().eClass()).getSVGURL("TIMER_TRIGGER");
	}
	protected URL getLinkSVG(){
		return ProcessPropertiesUtil.getProperties(resolveSemanticElement().eClass()).getSVGURL("LINK_TRIGGER");
	}
	
}
