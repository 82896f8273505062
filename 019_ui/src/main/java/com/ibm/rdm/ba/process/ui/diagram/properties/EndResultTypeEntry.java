/*
 * Combo entry that shows and sets whether an end event's result is none or a message. Display
 * reads the first result definition of the selected end event and records the matching index in
 * the inherited currentSelectedValue; a change builds a result command carrying a new message
 * definition or null, wrapped in a proxy.
 */
package com.ibm.rdm.ba.process.ui.diagram.properties;

import com.ibm.bpmn20.Bpmn20Factory;
import com.ibm.bpmn20.EndEvent;
import com.ibm.bpmn20.EventDefinition;
import com.ibm.bpmn20.MessageEventDefinition;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;
import com.ibm.rdm.ba.process.ui.diagram.part.Messages;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Provides the necessary functionality to set the result type
 * of an end event.
 *
 */
public class EndResultTypeEntry extends TriggerTypeEntry {
	
	/**
	 * Labels are indexed by the NONE and MESSAGE constants below, so their order must match.
	 */
	private static final String[] VALUES = new String[] {Messages.EventOutputType_NONE, Messages.EventOutputType_MESSAGE};

	private static final int NONE = 0;
	private static final int MESSAGE = 1;
	
	
	protected EndResultTypeEntry() {
		super(Messages.EventOutputResultType_Label);
	}

	
	protected void updatePresentation() {
		IStructuredSelection selection = getSelection();
		EditPart ep = (EditPart)selection.getFirstElement();
		
		View view = (View) ep.getModel();
		List<EventDefinition> eventDefs = ((EndEvent)view.getElement()).getResult();
		
		if(eventDefs == null || eventDefs.size() == 0) { 
			getContent().setValue(VALUES[NONE]);
			currentSelectedValue = NONE;
		} else {
			// Only the first result definition counts; any other definition type, like an empty or
			// null list, shows NONE.
			EventDefinition def = eventDefs.get(0);
			if(def instanceof MessageEventDefinition) {
				getContent().setValue(VALUES[MESSAGE]);	
				currentSelectedValue = MESSAGE;
			} else {
				getContent().setValue(VALUES[NONE]);
				currentSelectedValue = NONE;
			}
		}
		
		
	}

	
	protected Command createCommand(Integer value) {
		 
		IStructuredSelection selection = getSelection();
		Command command = null;
		if(!selection.isEmpty()) {
			EditPart ep = (EditPart) selection.getFirstElement();
			View view = (View) ep.getModel();
			
			EndEvent event = (EndEvent) view.getElement();
			
			EventDefinition def = null;
			// Any value other than MESSAGE, including NONE, leaves def null for the command.
			if(value.intValue() == MESSAGE)
				def = Bpmn20Factory.eINSTANCE.createMessageEventDefinition();
			
			
			if(event != null) {
				TransactionalEditingDomainImpl ed = TransactionUtil.getEditingDomain(event);
				// Without an editing domain no command is built and null is returned.
				if(ed != null) {
					SetResultCommand resultCommand = new SetResultCommand(ed, Messages.SetEventResultTypeCmd_Label, event, def);
					command = new RDCommandProxy(resultCommand);
				}
			}
		}
		
	   return command;
	}

	
	protected String[] getValidValues() {
		return VALUES;
	}

	
	
}
