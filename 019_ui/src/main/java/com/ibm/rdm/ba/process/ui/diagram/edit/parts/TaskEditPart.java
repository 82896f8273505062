package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.rdm.ba.infra.ui.figures.DefaultSizeNodeFigure;
import com.ibm.rdm.ba.infra.ui.figures.NodeFigure;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.BPMNElementItemSemanticEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.ConnectingObjectCreationGraphicalNodeEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.elementproperties.ProcessPropertiesUtil;
import com.ibm.rdm.ba.process.ui.diagram.figures.TaskFigure;
import com.ibm.rdm.ui.gef.editpolicies.DecorationEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.FragmentHoverEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.SelectionNotifierEditPolicy;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Task node: a rounded rectangle (TaskFigure) holding the task's name, resizable down to the
 * task's minimum size, that flows connect to.
 */
public class TaskEditPart extends ProcessComponentEditPart {

	public TaskEditPart(View view) {
		super(view);
	}

	protected NodeFigure createNodePlate() {
		// The minimum size follows getPropertiesKey, so a subclass that changes the key changes
		// the size too.
		return new DefaultSizeNodeFigure(ProcessPropertiesUtil.getMinimumSize(getPropertiesKey()));
	}

	/**
	 * The key of the element properties giving the minimum size.
	 */
	protected Object getPropertiesKey() {
		return Bpmn20Package.Literals.TASK;
	}

	protected IFigure createNodeShape() {
		// The figure is kept as primaryShape for later use by the edit part.
		primaryShape = createTaskFigure();
		return primaryShape;
	}

	/**
	 * The figure of the node.
	 */
	protected TaskFigure createTaskFigure() {
		return new TaskFigure();
	}

	@Override
	protected void createDefaultEditPolicies() {
		// The parent's policies go in first, so a role installed here replaces the parent's policy
		// with the same key.
		super.createDefaultEditPolicies();
		installEditPolicy("SemanticPolicy", new BPMNElementItemSemanticEditPolicy()); //$NON-NLS-1$
		installEditPolicy("HandleDecoration", new DecorationEditPolicy()); //$NON-NLS-1$
		installEditPolicy("GraphicalNodeEditPolicy", new ConnectingObjectCreationGraphicalNodeEditPolicy()); //$NON-NLS-1$
		installEditPolicy("FragmentHover", new FragmentHoverEditPolicy()); //$NON-NLS-1$
		installEditPolicy("SelectionNotifier", new SelectionNotifierEditPolicy()); //$NON-NLS-1$
	}
}
