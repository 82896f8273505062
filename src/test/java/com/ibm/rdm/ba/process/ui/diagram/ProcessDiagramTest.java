package com.ibm.rdm.ba.process.ui.diagram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.bpmn20.Definitions;
import com.ibm.bpmn20.Task;
import com.ibm.rdm.ba.bpmn.extensions.impl.ExtendedBpmn20FactoryImpl;
import com.ibm.rdm.ba.infra.ui.view.factories.DiagramViewFactory;
import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessDiagramEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessEditPartFactory;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.TaskEditPart;
import com.ibm.rdm.ba.process.ui.diagram.view.factories.CompositeViewFactory;
import com.ibm.rdm.ba.resource.Document;
import com.ibm.rdm.ba.ui.diagram.edit.parts.ElementNameEditPart;
import com.ibm.rdm.base.Element;

import org.eclipse.gef.EditPart;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.View;
import org.junit.jupiter.api.Test;

class ProcessDiagramTest {

	@Test
	void aProcessDiagramShowsItsTasksWithTheirNames() {
		// the extended factory makes the process elements (as the platform registers it for the model)
		ExtendedBpmn20FactoryImpl bpmn = new ExtendedBpmn20FactoryImpl();
		Definitions definitions = bpmn.createDefinitions();
		// The diagram is made with the definitions as its element and has the type "Process".
		Diagram diagram = new DiagramViewFactory().createDiagram(definitions, "Process", ProcessUIPlugin.DIAGRAM_PREFERENCES_HINT);
		((Document) definitions).setNotation(diagram);
		assertSame(definitions, diagram.getElement());

		Task task = bpmn.createTask();
		((Element) task).setName("Check order");
		// An index of -1 puts the task view at the end of the diagram; its view factory adds the
		// "Name" view as its first child.
		View taskView = CompositeViewFactory.INSTANCE.createView(task, diagram, null, -1, ProcessUIPlugin.DIAGRAM_PREFERENCES_HINT);
		View nameView = (View) taskView.getChildren().get(0);
		assertEquals("Name", nameView.getType());

		ProcessEditPartFactory factory = new ProcessEditPartFactory();
		assertInstanceOf(ProcessDiagramEditPart.class, factory.createEditPart(null, diagram));
		EditPart taskPart = factory.createEditPart(null, taskView);
		assertInstanceOf(TaskEditPart.class, taskPart);
		// The name part is made with the task part as its parent, and its parser prints the name
		// of the task view's element.
		ElementNameEditPart namePart = (ElementNameEditPart) factory.createEditPart(taskPart, nameView);
		assertSame(task, ((View) namePart.getModel()).getElement());
		assertEquals("Check order", namePart.getParser().getPrintString(taskView));
	}
}
