/*
 * Saves a two-screen flow to a temporary file before each test, then checks off-screen rendering
 * two ways. One uses the image provider's full-size image. The other walks the edit-part tree of a
 * viewer opened on the same file. One screen path holds a percent-encoded space, and the viewer is
 * expected to show it decoded. Setup is skipped without an X display, so every test is too.
 */
package com.ibm.sid.ui.screenflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.sid.model.diagram.DiagramFactory;
import com.ibm.sid.model.diagram.DocumentRoot;
import com.ibm.sid.model.diagram.ERectangle;
import com.ibm.sid.model.flow.FlowDiagram;
import com.ibm.sid.model.flow.FlowFactory;
import com.ibm.sid.model.flow.ScreenFlowDocument;
import com.ibm.sid.model.flow.Transition;
import com.ibm.sid.model.flow.UIActivity;
import com.ibm.sid.model.xmi.SharedResource;
import com.ibm.sid.ui.screenflow.editparts.ActivitiesLayerEditPart;
import com.ibm.sid.ui.screenflow.editparts.UIActivityEditPart;

import java.io.File;
import java.nio.file.Path;

import org.eclipse.draw2d.Label;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.ImageData;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Screen flows rendered off screen as the image export and the server's HTML generation render
 * them; needs an X display (xvfb-run).
 */
class ScreenFlowImageProviderTest {

	@TempDir
	Path dir;

	/**
	 * URI of the flow that saveFlow writes afresh before each test.
	 */
	URI flow;

	/**
	 * Unlike the template test's helper, this one does not add the screen to a diagram; the caller
	 * adds it, so the order of children is the order of the add calls.
	 */
	static UIActivity activity(String sketchPath, int x, int y) {
		UIActivity activity = FlowFactory.eINSTANCE.createUIActivity();
		activity.setPath(URI.createURI(sketchPath));
		ERectangle r = DiagramFactory.eINSTANCE.createERectangle();
		r.setX(x);
		r.setY(y);
		r.setWidth(-1);
		r.setHeight(-1);
		activity.setConstraint(r);
		return activity;
	}

	/** Two screens, "Login" and "My%20Home", and a transition from the first to the second. */
	@BeforeEach
	void saveFlow() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		FlowDiagram diagram = FlowFactory.eINSTANCE.createFlowDiagram();
		// Both screens sit on the same row, at x 10 and 300; the image-size check relies on the
		// second screen's x.
		UIActivity login = activity("sketches/Login.sketch", 10, 10);
		UIActivity home = activity("sketches/My%20Home.sketch", 300, 10);
		diagram.getActivities().add(login);
		diagram.getActivities().add(home);
		Transition transition = FlowFactory.eINSTANCE.createTransition();
		transition.setSource(login);
		transition.setTarget(home);
		diagram.getTransitions().add(transition);
		ScreenFlowDocument document = FlowFactory.eINSTANCE.createScreenFlowDocument();
		document.setDiagram(diagram);
		DocumentRoot root = DiagramFactory.eINSTANCE.createDocumentRoot();
		root.setDocument(document);
		File file = dir.resolve("signin.flow").toFile();
		// A file URI built from the temporary path; the same URI is given to both the image
		// provider and the viewer.
		flow = URI.createFileURI(file.getPath());
		SharedResource resource = new SharedResource(flow);
		resource.getContents().add(root);
		resource.save(null);
	}

	@Test
	void rendersAScreenFlowToAnImage() {
		// Rendered straight from the saved file; no viewer is opened by this test.
		ImageData image = new ScreenFlowImageProvider().generateFullsizeImageFor(flow);

		assertNotNull(image);
		// the second screen starts at x 300 inside the layer's 8 pixel margin
		assertTrue(image.width > 308 && image.height > 18, image.width + "x" + image.height);
	}

	@Test
	void showsEachScreenByItsNameAndTheTransitionBetweenThem() {
		ScreenFlowViewerHandle handle = new ScreenFlowViewerHandle();
		handle.init(flow);
		try {
			// The viewer's contents hold the activities layer as their first child, and its
			// children are the screens in the order they were added.
			EditPart layer = (EditPart) handle.getGraphicalViewer().getContents().getChildren().get(0);
			assertTrue(layer instanceof ActivitiesLayerEditPart);
			assertEquals(2, layer.getChildren().size());
			UIActivityEditPart login = (UIActivityEditPart) layer.getChildren().get(0);
			UIActivityEditPart home = (UIActivityEditPart) layer.getChildren().get(1);
			assertEquals("Login", nameOf(login));
			// The test expects the name taken from the sketch path's file name, with %20 shown as
			// a space and the .sketch extension dropped.
			assertEquals("My Home", nameOf(home));
			// The single transition shows up as Login's only source connection, ending at Home;
			// Home has no outgoing connection.
			assertEquals(1, login.getSourceConnections().size());
			assertEquals(home, ((ConnectionEditPart) login.getSourceConnections().get(0)).getTarget());
			assertTrue(home.getSourceConnections().isEmpty());
		} finally {
			handle.dispose();
		}
	}

	/**
	 * Returns the text of the first Label among the figure's direct children, or null when there
	 * is none; nested figures are not searched.
	 */
	private static String nameOf(GraphicalEditPart activity) {
		for (Object child : activity.getFigure().getChildren())
			if (child instanceof Label)
				return ((Label) child).getText();
		return null;
	}
}
