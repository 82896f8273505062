/*
 * Builds process models with the extended BPMN factory, along with their notation diagrams. It
 * then checks how the process UI turns these into edit parts and layout decisions. The first test
 * goes from a named task to its view and its name child view, then to the edit parts the process
 * edit part factory makes for each, ending at the name shown. The second test puts a lane and two
 * notes into a diagram, shows it in a graphical viewer on a real SWT shell, and asks the diagram's
 * layout policy whether a downward move may resize children. The private node helper adds the
 * positioned views for that second test.
 */
package com.ibm.rdm.ba.process.ui.diagram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.bpmn20.Definitions;
import com.ibm.bpmn20.Task;
import com.ibm.rdm.ba.bpmn.extensions.impl.ExtendedBpmn20FactoryImpl;
import com.ibm.rdm.ba.infra.ui.parts.DiagramGraphicalViewer;
import com.ibm.rdm.ba.infra.ui.util.ViewType;
import com.ibm.rdm.ba.infra.ui.view.factories.DiagramViewFactory;
import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessDiagramEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessEditPartFactory;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TaskEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.PrivateProcessDiagramLayoutEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.view.factories.CompositeViewFactory;
import com.ibm.rdm.ba.resource.Document;
import com.ibm.rdm.ba.ui.diagram.edit.parts.ElementNameEditPart;
import com.ibm.rdm.base.Element;

import java.util.Arrays;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gmf.runtime.notation.Bounds;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class ProcessDiagramTest {

	@Test
	void aProcessDiagramShowsItsTasksWithTheirNames() {
		// the extended factory makes the process elements (as the platform registers it for the model)
		ExtendedBpmn20FactoryImpl bpmn = new ExtendedBpmn20FactoryImpl();
		// Definitions is the model root. The diagram made for it with the "Process" type points
		// back at it, and setNotation stores the diagram on that same object seen as a Document,
		// so the factory's objects must implement that interface for the cast to hold.
		Definitions definitions = bpmn.createDefinitions();
		Diagram diagram = new DiagramViewFactory().createDiagram(definitions, "Process", ProcessUIPlugin.DIAGRAM_PREFERENCES_HINT);
		((Document) definitions).setNotation(diagram);
		assertSame(definitions, diagram.getElement());

		Task task = bpmn.createTask();
		((Element) task).setName("Check order");
		// The composite factory builds the task's node together with its child views. The test
		// expects the first child to be the name label, typed "Name".
		View taskView = CompositeViewFactory.INSTANCE.createView(task, diagram, null, -1, ProcessUIPlugin.DIAGRAM_PREFERENCES_HINT);
		View nameView = (View) taskView.getChildren().get(0);
		assertEquals("Name", nameView.getType());

		ProcessEditPartFactory factory = new ProcessEditPartFactory();
		// The edit part factory gets no parent context here and picks the part type from the view
		// alone: the diagram view yields the diagram part and the task view yields a task part.
		assertInstanceOf(ProcessDiagramEditPart.class, factory.createEditPart(null, diagram));
		EditPart taskPart = factory.createEditPart(null, taskView);
		assertInstanceOf(TaskEditPart.class, taskPart);
		ElementNameEditPart namePart = (ElementNameEditPart) factory.createEditPart(taskPart, nameView);
		assertSame(task, ((View) namePart.getModel()).getElement());
		// The name part's parser reads the label from the task view, so the text it prints is the
		// name set on the task above.
		assertEquals("Check order", namePart.getParser().getPrintString(taskView));
	}

	/**
	 * Appends a node of the given type and element to the diagram, with only the position set on
	 * its bounds. The second test relies on the order of these calls matching the host's children:
	 * lane at 0, left note at 1, right note at 2.
	 */
	private static Node node(Diagram diagram, String type, EObject element, int x, int y) {
		Node node = NotationFactory.eINSTANCE.createNode();
		node.setType(type);
		node.setElement(element);
		Bounds bounds = NotationFactory.eINSTANCE.createBounds();
		bounds.setX(x);
		bounds.setY(y);
		node.setLayoutConstraint(bounds);
		diagram.insertChild(node);
		return node;
	}

	@Test
	void shapesMovedTogetherMayNotLandOnALaneWhicheverOfThemDoes() {
		// Local subclass that only exposes the protected shouldResizeChildren check, so the test
		// can call it with a request built by hand.
		class Policy extends PrivateProcessDiagramLayoutEditPolicy {
			boolean allows(ChangeBoundsRequest request) {
				return shouldResizeChildren(request);
			}
		}
		ExtendedBpmn20FactoryImpl bpmn = new ExtendedBpmn20FactoryImpl();
		Definitions definitions = bpmn.createDefinitions();
		definitions.getReusableElement().add(bpmn.createProcess());
		Diagram diagram = new DiagramViewFactory().createDiagram(definitions, "Process", ProcessUIPlugin.DIAGRAM_PREFERENCES_HINT);
		// a lane stands for no process element; two notes lie side by side above it, the right one near it
		node(diagram, "Lane", null, 0, 2000);
		node(diagram, ViewType.NOTE, null, 600, 0);
		node(diagram, ViewType.NOTE, null, 4000, 1500);
		Shell shell = new Shell(Display.getDefault());
		try {
			DiagramGraphicalViewer viewer = new DiagramGraphicalViewer();
			viewer.createControl(shell);
			viewer.setEditPartFactory(new ProcessEditPartFactory());
			viewer.setContents(diagram);
			// The contents part is the diagram edit part the factory makes for the diagram view,
			// and its children are the parts of the three nodes.
			EditPart host = viewer.getContents();
			// the shapes are laid out, as they are on screen when a move starts
			((GraphicalEditPart) host).getFigure().validate();
			Policy policy = new Policy();
			policy.setHost(host);

			// moved down together, the left note stays clear of the lane and the right one lands on it
			ChangeBoundsRequest move = new ChangeBoundsRequest(RequestConstants.REQ_MOVE_CHILDREN);
			// A delta of 400 takes the left note from y 0 to 400, still well above the lane at
			// 2000. It takes the right note from 1500 to 1900, just short of the lane's top before
			// the note's laid-out height is counted.
			move.setMoveDelta(new Point(0, 400));
			// Only the right note moves first, then both notes. Each request is refused, so the
			// left note clearing the lane does not outweigh the right note landing on it.
			move.setEditParts(Arrays.asList(host.getChildren().get(2)));
			assertFalse(policy.allows(move));
			move.setEditParts(Arrays.asList(host.getChildren().get(1), host.getChildren().get(2)));
			assertFalse(policy.allows(move));
		} finally {
			// Disposing the shell in finally releases the viewer's control even when an assertion
			// fails.
			shell.dispose();
		}
	}
}
