/*
 * Combo entry that shows and sets the result of an intermediate throw event as none, message or
 * link. Display takes the first result definition of the selected edit part's semantic element,
 * shows the matching label and records its index in the inherited currentSelectedValue. A chosen
 * index creates a new definition of that type, or null for none, and passes it to a result command
 * wrapped in a proxy.
 */
package com.ibm.rdm.ba.process.ui.diagram.properties;

import com.ibm.bpmn20.Bpmn20Factory;
import com.ibm.bpmn20.EventDefinition;
import com.ibm.bpmn20.LinkEventDefinition;
import com.ibm.bpmn20.MessageEventDefinition;
import com.ibm.bpmn20.ThrowEvent;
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

public class IntermediateSendResultTypeEntry extends IntermediateTriggerTypeEntry

{ 
	/**
	 * Here LINK is index 2, unlike the receive entry where 2 is the timer, so these indices apply
	 * only to this array.
	 */
	private static final String[] VALUES = new String[] {Messages.EventOutputType_NONE, Messages.EventOutputType_MESSAGE, Messages.EventOutputType_LINK
		};

		private static final int NONE = 0;
		private static final int MESSAGE = 1;
		private static final int LINK = 2;

		
	
	protected IntermediateSendResultTypeEntry() {
		super(Messages.EventOutputType_Label);
	}
	
	protected void updatePresentation() {

		

		IStructuredSelection selection = getSelection();
		EditPart ep = (EditPart)selection.getFirstElement();
		
		EventDefinition event = null;
		List<EventDefinition> events = ((ThrowEvent)((GraphicalEditPart) ep).resolveSemanticElement()).getResult();
		if(events != null && events.size() != 0) {
			event = events.get(0);
		}
		// A timer or any other definition type shows NONE, since only link and message are
		// offered.
		if(event == null) { 
			getContent().setValue(VALUES[NONE]);
			currentSelectedValue = NONE;
		} else if(event instanceof LinkEventDefinition) {
			getContent().setValue(VALUES[LINK]);	
			currentSelectedValue = LINK;
		} else if(event instanceof MessageEventDefinition) {
			getContent().setValue(VALUES[MESSAGE]);	
			currentSelectedValue = MESSAGE;
		} 
		else {
			getContent().setValue(VALUES[NONE]);	
			currentSelectedValue = NONE;
		}
		
	}

	protected Command createCommand(Integer value) {
		 
		IStructuredSelection selection = getSelection();
		if(!selection.isEmpty()) {
			EditPart ep = (EditPart) selection.getFirstElement();
			View view = (View) ep.getModel();
			ThrowEvent event = (ThrowEvent) view.getElement();
			
			// Example: value 2 creates a link definition, value 1 a message definition, and value
			// 0 leaves def null.
			Object def = null;
			if (value.intValue() == LINK) {
				def = Bpmn20Factory.eINSTANCE.createLinkEventDefinition();
			} else if (value.intValue() == MESSAGE) {
				def = Bpmn20Factory.eINSTANCE.createMessageEventDefinition();
			} 
			
			
			if(event != null) {
				TransactionalEditingDomainImpl ed = TransactionUtil.getEditingDomain(event);
				// A missing editing domain leaves the method to return null.
				if(ed != null) {
					SetResultCommand command = new SetResultCommand(ed, Messages.SetEventResultTypeCmd_Label, event, (EventDefinition) def);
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
