/*
 * Combo entry that shows and sets the trigger of an intermediate catch event as none, message,
 * timer or link. Display reads the first trigger of the selected edit part's semantic element,
 * maps its type to an index, shows that label and stores the index in the inherited
 * currentSelectedValue. A chosen index becomes a fresh definition of the matching type, or null
 * for none, inside a trigger command wrapped in a proxy.
 */
package com.ibm.rdm.ba.process.ui.diagram.properties;

import com.ibm.bpmn20.Bpmn20Factory;
import com.ibm.bpmn20.CatchEvent;
import com.ibm.bpmn20.EventDefinition;
import com.ibm.bpmn20.LinkEventDefinition;
import com.ibm.bpmn20.MessageEventDefinition;
import com.ibm.bpmn20.TimerEventDefinition;
import com.ibm.rdm.ba.infra.ui.editparts.GraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;
import com.ibm.rdm.ba.process.ui.diagram.part.Messages;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.viewers.IStructuredSelection;

public class IntermediateReceiveTriggerTypeEntry extends IntermediateTriggerTypeEntry {

	/**
	 * Positions must match the NONE, MESSAGE, TIMER and LINK indices declared below.
	 */
	private static final String[] VALUES = new String[] {Messages.EventOutputType_NONE, Messages.EventOutputType_MESSAGE, Messages.EventOutputType_TIMER, Messages.EventOutputType_LINK
	};

	private static final int NONE = 0;
	private static final int MESSAGE = 1;
	private static final int TIMER = 2;
	private static final int LINK = 3;

	
	protected IntermediateReceiveTriggerTypeEntry() {
		super(Messages.EventOutputType_Label);
	}

	protected void updatePresentation() {

		

		IStructuredSelection selection = getSelection();
		EditPart ep = (EditPart)selection.getFirstElement();
		
		EventDefinition event = null;
		// The model is reached through resolveSemanticElement here, while createCommand goes
		// through the view's element.
		List<EventDefinition> events = ((CatchEvent)((GraphicalEditPart) ep).resolveSemanticElement()).getTrigger();
		if(events != null && events.size() != 0) {
			event = events.get(0);
		}
		// Example: a trigger list whose first entry is a timer definition shows VALUES[2] and sets
		// currentSelectedValue to 2; an unlisted definition type falls to NONE.
		if(event == null) { 
			getContent().setValue(VALUES[NONE]);
			currentSelectedValue = NONE;
		} else if(event instanceof LinkEventDefinition) {
			getContent().setValue(VALUES[LINK]);	
			currentSelectedValue = LINK;
		} else if(event instanceof MessageEventDefinition) {
			getContent().setValue(VALUES[MESSAGE]);	
			currentSelectedValue = MESSAGE;
		} else if(event instanceof TimerEventDefinition) {
			getContent().setValue(VALUES[TIMER]);	
			currentSelectedValue = TIMER;
		} else {
			getContent().setValue(VALUES[NONE]);	
			currentSelectedValue = NONE;
		}
		
	}

	protected Command createCommand(Integer value) {
		 
		IStructuredSelection selection = getSelection();
		if(!selection.isEmpty()) {
			EditPart ep = (EditPart) selection.getFirstElement();
			View view = (View) ep.getModel();
			CatchEvent event = (CatchEvent) view.getElement();
			
			// Held as Object and cast when passed to the command; it stays null when NONE is
			// chosen or the index matches no type.
			Object def = null;
			if (value.intValue() == LINK) {
				def = Bpmn20Factory.eINSTANCE.createLinkEventDefinition();
			} else if (value.intValue() == MESSAGE) {
				def = Bpmn20Factory.eINSTANCE.createMessageEventDefinition();
			} else if (value.intValue() == TIMER) {
				def = Bpmn20Factory.eINSTANCE.createTimerEventDefinition();
			} 
			
			
			if(event != null) {
				TransactionalEditingDomainImpl ed = TransactionUtil.getEditingDomain(event);
				if(ed != null) {
					SetTriggerCommand command = new SetTriggerCommand(ed, Messages.SetEventTriggerTypeCmd_Label, event, (EventDefinition) def);
					return new RDCommandProxy(command);
				}
			}
		}
		
	   return null;
	}
	
	protected String[] getValidValues() {
		return VALUES;
	}

}
