/*
 * Properties entry that shows and edits, as a true/false combo, whether the selected sequence flow
 * is its source gateway's default flow. Display compares the flow with the default of an exclusive
 * or inclusive source gateway. On commit, an edited value becomes a set-as-default command wrapped
 * in a proxy and run on the adapted command stack, then the display is refreshed and the editor
 * closed.
 */
package com.ibm.rdm.ba.process.ui.diagram.properties;

import com.ibm.bpmn20.ExclusiveGateway;
import com.ibm.bpmn20.Gateway;
import com.ibm.bpmn20.InclusiveGateway;
import com.ibm.bpmn20.SequenceFlow;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ui.forms.ComboBoxCellEditorEntry;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.viewers.IStructuredSelection;

public class DefaultValueEntry extends ComboBoxCellEditorEntry {
	
    /**
     * Index 0 means the flow is the default and index 1 that it is not; getSelectedValue returns
     * indices into this array.
     */
    private static final String[] VALUES = new String[]{"true","false"}; //$NON-NLS-1$ //$NON-NLS-2$
	
	String selectedValue;
	
	protected DefaultValueEntry() {
		super("Is Default");
		setTags(new String[] {"default"});
	}
 
	protected void updatePresentation() {
		
		IStructuredSelection selection = getSelection();
		EditPart ep = (EditPart) selection.getFirstElement();
		View view = (View) ep.getModel();
		// The selection is taken to hold an edit part whose view's element is a sequence flow.
		SequenceFlow flow = (SequenceFlow) view.getElement();
		
		// When the source is not a gateway the displayed value is left as it was.
		if (!(flow.getSourceRef() instanceof Gateway))
			return;
		Gateway source = (Gateway) flow.getSourceRef();
		SequenceFlow defaultFlow = null;	
		// Other gateway kinds keep defaultFlow null, so the flow compares unequal and shows false.
		if (source instanceof ExclusiveGateway)
			defaultFlow = ((ExclusiveGateway) source).getDefault();
		if (source instanceof InclusiveGateway)
			defaultFlow = ((InclusiveGateway) source).getDefault();
		getContent()
				.setValue(flow.equals(defaultFlow) ? VALUES[0] : VALUES[1]);
	}


	protected Command createCommand(Integer value) {
		 
		IStructuredSelection selection = getSelection();
		if (!selection.isEmpty()) {
			EditPart ep = (EditPart) selection.getFirstElement();
			View view = (View) ep.getModel();
			SequenceFlow flow = (SequenceFlow) view.getElement();
			if (!(flow.getSourceRef() instanceof Gateway)){
				return null;
			}
			Gateway gateway = (Gateway) flow.getSourceRef();

			if (flow != null && gateway != null) {
				TransactionalEditingDomainImpl ed = TransactionUtil
						.getEditingDomain(flow);
				if (ed != null) {
					// The command is built from the gateway and flow taken from the selection.
					SetAsDefaultCommand command = new SetAsDefaultCommand(ed,
							"Set As Default",gateway, flow);
					return new RDCommandProxy(command);
				}
			}
		}
		return null;
	}
	
	
	protected Integer getSelectedValue() {
		IStructuredSelection selection = getSelection();
		EditPart ep = (EditPart) selection.getFirstElement();
		View view = (View) ep.getModel();
		SequenceFlow flow = (SequenceFlow) view.getElement();
		if (!(flow.getSourceRef() instanceof Gateway))
			return 0;
		Gateway source = (Gateway) flow.getSourceRef();
		SequenceFlow defaultFlow = null;
		
		
		if (source instanceof ExclusiveGateway)
			defaultFlow = ((ExclusiveGateway) source).getDefault();
		if (source instanceof InclusiveGateway)
			defaultFlow = ((InclusiveGateway) source).getDefault();
		
		
		// Example: a flow that is its exclusive gateway's default yields 0 (true); any other flow
		// from that gateway yields 1 (false).
		return flow.equals(defaultFlow) ? 0 : 1;
		
		
	}
	
	
	protected String[] getValidValues() {
		return VALUES;
	}


	protected void handleValueChanged() {
	}


	protected void commit() {
		// Only an edited, non-null value produces a command; the presentation is refreshed either
		// way so the cell shows the model state.
		if(getCellEditor().isDirty()) {
			Integer value = (Integer) getCellEditor().getValue();
			if(value != null) {
				Command command = createCommand(value);
				CommandStack cs = getAdapter(CommandStack.class);
				cs.execute(command);
			}
		}
		updatePresentation();
		bringDown();
	}


	protected void cancel() {
		updatePresentation();
		bringDown();
	}

}
