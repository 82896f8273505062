/*
 * Tests the base diagram support: the edit part factory for notes, a connection-view command in a
 * transactional editing domain, the feedback-layer check of connections, the viewer's update
 * switch, and closing the editors on one document. Notes are made through
 * BaseCompositeViewFactory, and edit parts through one BaseEditPartFactory per test instance.
 * Workbench interfaces are replaced by java.lang.reflect.Proxy instances whose handlers answer the
 * methods used and record the close call. The two viewer tests run on a real SWT shell and pump
 * its event queue.
 */
package com.ibm.rdm.ba.ui.diagram;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.ba.infra.ui.figures.PolylineConnectionEx;
import com.ibm.rdm.ba.infra.ui.parts.DiagramGraphicalViewer;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.util.ViewType;
import com.ibm.rdm.ba.infra.ui.view.factories.DiagramViewFactory;
import com.ibm.rdm.ba.ui.diagram.commands.CreateConnectionViewCommand;
import com.ibm.rdm.ba.ui.diagram.edit.parts.BADescriptionCompartmentEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.parts.BANoteAttachmentEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.parts.BANoteEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.parts.BaseEditPartFactory;
import com.ibm.rdm.ba.ui.diagram.util.BaseCompositeViewFactory;
import com.ibm.rdm.ba.ui.diagram.util.NotationDnDCreationFactory;
import com.ibm.rdm.ba.ui.domain.RDMEditingDomainFactory;
import com.ibm.rdm.ba.ui.saveables.SaveablesUtil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.junit.jupiter.api.Test;

class DiagramEditingTest {

	/**
	 * Default preferences hint passed to every view factory call in these tests.
	 */
	private static final PreferencesHint HINT = PreferencesHint.DEFAULT;

	private final BaseEditPartFactory factory = new BaseEditPartFactory();

	/**
	 * Creates a note view with no semantic element on the diagram. The first test shows that the
	 * factory also adds the note's description compartment as its first child.
	 */
	private static View createNote(Diagram diagram) {
		return BaseCompositeViewFactory.INSTANCE.createView(null, diagram, ViewType.NOTE, -1, HINT);
	}

	@Test
	void notesOfADiagramGetNoteEditPartsWithTheirTextCompartment() {
		// A diagram of type "Test" with no model element is enough here, since notes carry no
		// element either.
		Diagram diagram = new DiagramViewFactory().createDiagram(null, "Test", HINT);
		View note = createNote(diagram);

		// The diagram holds exactly the one note, so the compartment sits under the note rather
		// than beside it.
		assertEquals(1, diagram.getChildren().size());
		View description = (View) note.getChildren().get(0);
		assertEquals(ViewType.DESCRIPTION, description.getType());

		EditPart notePart = factory.createEditPart(null, note);
		assertInstanceOf(BANoteEditPart.class, notePart);
		assertInstanceOf(BADescriptionCompartmentEditPart.class, factory.createEditPart(notePart, description));
		// views of the diagram kinds are left to their own factories
		assertNull(factory.createEditPart(null, diagram));
	}

	@Test
	void aNoteAttachmentJoinsTheViewsOfItsEndsAndIsUndone() throws Exception {
		// Commands run through the editing domain, so the diagram is put in a resource of the
		// domain's resource set first. The xmi extension is mapped to the XMI resource factory so
		// the memory: URI can be created.
		TransactionalEditingDomainImpl domain = new RDMEditingDomainFactory().createEditingDomain();
		domain.getResourceSet().getResourceFactoryRegistry().getExtensionToFactoryMap().put("xmi", new XMIResourceFactoryImpl());
		Resource resource = domain.getResourceSet().createResource(URI.createURI("memory:/diagram.xmi"));
		Diagram diagram = new DiagramViewFactory().createDiagram(null, "Test", HINT);
		resource.getContents().add(diagram);
		View first = createNote(diagram);
		View second = createNote(diagram);

		CreateConnectionRequest request = new CreateConnectionRequest();
		// The creation factory is given the note attachment type, and the source and target parts
		// are made directly by the factory, one over each note.
		request.setFactory(new NotationDnDCreationFactory(ViewType.NOTEATTACHMENT));
		request.setSourceEditPart(factory.createEditPart(null, first));
		request.setTargetEditPart(factory.createEditPart(null, second));
		CreateConnectionViewCommand create = new CreateConnectionViewCommand(domain, request, diagram,
				BaseCompositeViewFactory.INSTANCE, ViewType.NOTEATTACHMENT, HINT);
		// Executed with no progress monitor and no info adaptable; the returned status must be OK.
		assertTrue(create.execute(null, null).isOK());

		// The command hands the new edge back through the request's extended data under
		// DATA_NEW_VIEW. Its ends are expected to be the two note views, and it must be among the
		// diagram's edges.
		Edge edge = (Edge) request.getExtendedData().get(CreateConnectionViewCommand.DATA_NEW_VIEW);
		assertSame(first, edge.getSource());
		assertSame(second, edge.getTarget());
		assertTrue(diagram.getEdges().contains(edge));
		assertInstanceOf(BANoteAttachmentEditPart.class, factory.createEditPart(null, edge));

		// Undo takes the edge back out of the diagram's edges.
		create.undo(null, null);
		assertFalse(diagram.getEdges().contains(edge));
	}

	@Test
	void aConnectionTellsWhetherItIsDrawnInTheFeedbackLayer() {
		// Local subclass exposing the protected isFeedbackLayer so the test can ask it directly.
		class Line extends PolylineConnectionEx {
			boolean inFeedback() {
				return isFeedbackLayer();
			}
		}
		// Two layers in one pane, keyed by the primary and feedback layer constants.
		LayeredPane pane = new LayeredPane();
		Layer primary = new Layer();
		Layer feedback = new Layer();
		pane.add(primary, LayerConstants.PRIMARY_LAYER);
		pane.add(feedback, LayerConstants.FEEDBACK_LAYER);
		Line line = new Line();
		primary.add(line);
		assertFalse(line.inFeedback());
		// Adding the line to the feedback layer moves it out of the primary layer, since a draw2d
		// figure has only one parent.
		feedback.add(line);
		assertTrue(line.inFeedback());
	}

	@Test
	void aDiagramIsUpdatedAgainWhenItsUpdatesResume() {
		Shell shell = new Shell(Display.getDefault());
		try {
			DiagramGraphicalViewer viewer = new DiagramGraphicalViewer();
			viewer.createControl(shell);
			// One-element array so the anonymous figure can set a flag that the test reads back.
			final boolean[] validated = { false };
			Figure figure = new Figure() {
				@Override
				public void validate() {
					validated[0] = true;
					super.validate();
				}
			};
			((LayerManager) viewer.getRootEditPart()).getLayer(LayerConstants.PRIMARY_LAYER).add(figure);
			// Dispatches all pending events so the first layout runs before the flag is cleared.
			// Without this, that first validation could be taken for the one under test.
			while (shell.getDisplay().readAndDispatch()) {
			}
			validated[0] = false;
			// The revalidation happens while updates are off. Turning them back on must make the
			// viewer validate the figure on the next pass of the event loop.
			viewer.enableUpdates(false);
			figure.revalidate();
			viewer.enableUpdates(true);
			while (shell.getDisplay().readAndDispatch()) {
			}
			assertTrue(validated[0]);
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Stands in for an editor reference that has only its input: getEditorInput returns a
	 * URIEditorInput on the URI, and every other method returns null.
	 */
	private static IEditorReference unrestoredEditor(URI uri) {
		URIEditorInput input = new URIEditorInput(uri);
		return (IEditorReference) Proxy.newProxyInstance(IEditorReference.class.getClassLoader(),
				new Class<?>[] { IEditorReference.class },
				(proxy, method, args) -> "getEditorInput".equals(method.getName()) ? input : null);
	}

	@Test
	void theEditorsOnADocumentAreClosedOnceTogether() {
		URI uri = URI.createURI("memory:/diagram.xmi");
		IEditorReference first = unrestoredEditor(uri);
		IEditorReference other = unrestoredEditor(URI.createURI("memory:/other.xmi"));
		// Two references on the same URI with a different one between them, so the grouping must
		// pick both matches out of the page's order.
		IEditorReference second = unrestoredEditor(uri);
		List<IEditorReference[]> closed = new ArrayList<IEditorReference[]>();
		// The page proxy answers getEditorReferences with the three references. It treats any
		// other call as a close, recording its first argument as the array of references and
		// returning true.
		IWorkbenchPage page = (IWorkbenchPage) Proxy.newProxyInstance(IWorkbenchPage.class.getClassLoader(),
				new Class<?>[] { IWorkbenchPage.class }, (proxy, method, args) -> {
					if ("getEditorReferences".equals(method.getName())) {
						return new IEditorReference[] { first, other, second };
					}
					closed.add((IEditorReference[]) args[0]);
					return true;
				});

		SaveablesUtil.closePrimaryEditors(uri, page);
		// Expects one call holding both references on the document, in page order, with the other
		// document's editor left out.
		assertEquals(1, closed.size());
		assertArrayEquals(new IEditorReference[] { first, second }, closed.get(0));
	}
}
