/*
 * Shows a "Sequence Flow" section, tagged "default" and holding a DefaultValueEntry, only when the
 * selection is a single sequence flow that leaves an exclusive or inclusive gateway and is not yet
 * that gateway's default.
 */
package com.ibm.rdm.ba.process.ui.diagram.properties;

import com.ibm.bpmn20.ExclusiveGateway;
import com.ibm.bpmn20.FlowElement;
import com.ibm.bpmn20.InclusiveGateway;
import com.ibm.bpmn20.SequenceFlow;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.SequenceFlowEditPart;
import com.ibm.rdm.ba.ui.diagram.decoration.Icons;
import com.ibm.rdm.ui.forms.Section;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.IStructuredSelection;

public class SequenceFlowSection extends Section {

	private static final String SECTION_ID = "com.ibm.rdm.ba.process.ui.diagram.properties.SequenceFlowSection"; //$NON-NLS-1$
	
	protected SequenceFlowSection() {
		super("Sequence Flow", Icons.SEQUENCE, SECTION_ID); //$NON-NLS-1$
		
		setTags(new String[] {"default"}); //$NON-NLS-1$
		
		add(new DefaultValueEntry());
	}
	
	protected boolean calculateVisibility() {
		// Both the selection test and the inherited visibility rules must pass, and the selection
		// test runs first.
		if (calculateEnabled(getSelection()) && super.calculateVisibility()) {
             return true;
		}
		return false;
	}
	
	private boolean calculateEnabled(IStructuredSelection selection) {
		
		// An empty selection, a selection of several elements, or any other edit part type
		// disables the section.
		if (selection.size() == 1 && selection.getFirstElement() instanceof SequenceFlowEditPart) {
			EObject eObj = ((SequenceFlowEditPart)selection.getFirstElement()).resolveSemanticElement();
			if (eObj instanceof SequenceFlow) {
				SequenceFlow flow = (SequenceFlow)eObj; 
				FlowElement source = flow.getSourceRef();
				if (source instanceof ExclusiveGateway) {
				    // Returns false when this flow already is the gateway's default, so the
				    // section is offered only for flows that could become the default. Flows whose
				    // source is any other element type fall through to false.
				    return !flow.equals(((ExclusiveGateway) source).getDefault());
				}else if (source instanceof InclusiveGateway){
					return !flow.equals(((InclusiveGateway) source).getDefault());
				}
			} 
		}
		return false;
	}
}
