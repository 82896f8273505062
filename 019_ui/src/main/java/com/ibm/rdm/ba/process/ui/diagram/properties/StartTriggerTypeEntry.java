/*
 * Combo box entry that lets the user choose whether a selected start event is triggered by
 * nothing, a message or a timer. updatePresentation reads the event's first trigger definition,
 * shows the matching choice and records its index. createCommand turns a chosen index into a new
 * event definition and wraps a SetTriggerCommand in a command proxy for the command stack. The
 * index constants double as positions in VALUES.
 */
package com.ibm.rdm.ba.process.ui.diagram.properties;

import com.ibm.bpmn20.Bpmn20Factory;
import com.ibm.bpmn20.CatchEvent;
import com.ibm.bpmn20.EventDefinition;
import com.ibm.bpmn20.MessageEventDefinition;
import com.ibm.bpmn20.StartEvent;
import com.ibm.bpmn20.TimerEventDefinition;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;
import com.ibm.rdm.ba.process.ui.diagram.part.Messages;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.viewers.IStructuredSelection;

public class StartTriggerTypeEntry extends TriggerTypeEntry {

	private static final String[] VALUES = { 
		Messages.EventOutputType_NONE, 
		Messages.EventOutputType_MESSAGE,
		Messages.EventOutputType_TIMER
	};

	/**
	 * These are indices into VALUES, so their order must match the array; for example, MESSAGE = 1
	 * selects the second label.
	 */
	private static final int NONE = 0;
	private static final int MESSAGE = 1;
	private static final int TIMER = 2;
	
	protected StartTriggerTypeEntry() {
		super(Messages.EventOutputTriggerType_Label);
	}

	protected void updatePresentation() {
		IStructuredSelection selection = getSelection();
		EditPart ep = (EditPart) selection.getFirstElement();
		View view = (View) ep.getModel();
		List<EventDefinition> eventDefs = ((StartEvent) view.getElement()).getTrigger();
		// Only the first definition is inspected. An empty or null list, or any type other than
		// message or timer, shows NONE.
		if (eventDefs == null || eventDefs.size() == 0) {
		    getContent().setValue(VALUES[NONE]);
		    currentSelectedValue = NONE;
		} else {
	    	EventDefinition def = eventDefs.get(0);
	    	if (def instanceof MessageEventDefinition) {
			    getContent().setValue(VALUES[MESSAGE]);
		    	currentSelectedValue = MESSAGE;
	    	}
	    	else if (def instanceof TimerEventDefinition){
			    getContent().setValue(VALUES[TIMER]);
			    currentSelectedValue = TIMER;
	    	}
	    	else {
			    getContent().setValue(VALUES[NONE]);
			    currentSelectedValue = NONE;
	    	}
		}
	}

	protected Command createCommand(Integer value) {		
		IStructuredSelection selection = getSelection();		
		if (!selection.isEmpty()) {
			EditPart ep = (EditPart) selection.getFirstElement();
			View view = (View) ep.getModel();
			CatchEvent event = (CatchEvent) view.getElement();
			Object o = null;

			// For NONE, o stays null, so the command clears the triggers without adding a new one.
			if (value == MESSAGE) { 
				o = Bpmn20Factory.eINSTANCE.createMessageEventDefinition();
			} else if (value == TIMER) {
				o = Bpmn20Factory.eINSTANCE.createTimerEventDefinition();
			}
			
			if (event != null) {
				TransactionalEditingDomainImpl ed  = TransactionUtil.getEditingDomain(event);
				if (ed != null) {
					SetTriggerCommand command = new SetTriggerCommand(ed, Messages.SetEventTriggerTypeCmd_Label, event,(EventDefinition) o);
					return new RDCommandProxy(command);
				}
			}
		}
		// An empty selection, a null event or a missing editing domain yields no command.
		return null;
	}

	protected String[] getValidValues() {
		return VALUES;
	}
}
