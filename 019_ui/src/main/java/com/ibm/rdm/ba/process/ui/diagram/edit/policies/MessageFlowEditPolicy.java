/*
 * Destroying a message flow also destroys the message it references, by adding that message to the
 * parent class's extra elements.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.Message;
import com.ibm.bpmn20.MessageFlow;
import com.ibm.rdm.ba.infra.ui.requests.DestroyElementRequest;

import java.util.ArrayList;
import java.util.List;

public class MessageFlowEditPolicy extends BPMNElementItemSemanticEditPolicy{
	
	/*
	 * Delete message flow should also delete its referenced message element 
	 */
	protected List<? extends BaseElement> getExtraReferencedElementsToDestroy(DestroyElementRequest req)
	{
		if(req.getElementToDestroy() instanceof MessageFlow)
		{
			MessageFlow flow = (MessageFlow)req.getElementToDestroy();
			Message msg = flow.getMessageRef();
			if(msg != null)
			{
				// The parent's list is copied into a new ArrayList before the message is added,
				// leaving the returned list untouched. A flow without a message, or an element
				// that isn't a flow, gets the parent list as is.
				List<BaseElement> list = new ArrayList<BaseElement>(super.getExtraReferencedElementsToDestroy(req));
				list.add(msg);
				return list;
			}
		}
		return super.getExtraReferencedElementsToDestroy(req);
	}
}
