package com.ibm.sid.ui.storyboard;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.sid.model.diagram.DiagramFactory;
import com.ibm.sid.model.diagram.DocumentRoot;
import com.ibm.sid.model.diagram.ERectangle;
import com.ibm.sid.model.storyboard.Frame;
import com.ibm.sid.model.storyboard.Storyboard;
import com.ibm.sid.model.storyboard.StoryboardFactory;
import com.ibm.sid.model.widgets.Shell;
import com.ibm.sid.model.xmi.SharedResource;
import com.ibm.sid.model.widgets.WidgetsFactory;

import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.graphics.ImageData;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Storyboards rendered off screen, one frame at a time; needs an X display (xvfb-run).
 */
class StoryboardImageProviderTest {

	@TempDir
	Path dir;

	URI story;

	Storyboard storyboard;

	/** Two frames, each a window of its own size: 200 x 100 at 10,10, then 400 x 300 at 10,10. */
	@BeforeEach
	void saveStoryboard() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		storyboard = StoryboardFactory.eINSTANCE.createStoryboard();
		for (int size : new int[] { 100, 300 }) {
			Frame frame = StoryboardFactory.eINSTANCE.createFrame();
			frame.setId("f" + size);
			Shell shell = WidgetsFactory.eINSTANCE.createShell();
			shell.setText("Wizard");
			ERectangle r = DiagramFactory.eINSTANCE.createERectangle();
			r.setX(10);
			r.setY(10);
			r.setWidth(size + 100);
			r.setHeight(size);
			shell.setConstraint(r);
			frame.getChildren().add(shell);
			storyboard.getFrames().add(frame);
		}
		DocumentRoot root = DiagramFactory.eINSTANCE.createDocumentRoot();
		root.setDocument(storyboard);
		story = URI.createFileURI(dir.resolve("wizard.story").toString());
		SharedResource resource = new SharedResource(story);
		resource.getContents().add(root);
		resource.save(null);
	}

	@Test
	void rendersTheFirstFrameOfAStoryboard() {
		StoryboardViewerHandle handle = new StoryboardViewerHandle();
		handle.init(story);
		try {
			assertSame(handle.getStoryboard().getFrames().get(0), handle.getCurrentFrame());
			assertSame(handle.getCurrentFrame(), handle.getGraphicalViewer().getContents().getModel());
		} finally {
			handle.dispose();
		}

		ImageData image = new StoryboardImageProvider().generateFullsizeImageFor(story);
		assertNotNull(image);
		// the first frame's window (200 x 100), not the larger second one
		assertTrue(image.width >= 210 && image.width < 400 && image.height >= 110 && image.height < 300,
				image.width + "x" + image.height);
	}
}
