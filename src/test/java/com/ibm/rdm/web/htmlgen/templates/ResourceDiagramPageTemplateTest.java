/*
 * Builds a two-screen flow in memory, saves it to a temporary file and checks two ways its HTML
 * page is produced. The first runs the page template directly over a viewer opened on the flow.
 * The second runs the domain HTML generator, which writes the page and the image to disk. activity
 * and saveFlow build the model, and openFlow returns a viewer handle that the caller must dispose.
 * Both tests are skipped without an X display.
 */
package com.ibm.rdm.web.htmlgen.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.web.htmlgen.Activator;
import com.ibm.rdm.web.htmlgen.SketchDomainHtmlGenerator;
import com.ibm.sid.model.diagram.DiagramFactory;
import com.ibm.sid.model.diagram.DocumentRoot;
import com.ibm.sid.model.diagram.ERectangle;
import com.ibm.sid.model.flow.FlowDiagram;
import com.ibm.sid.model.flow.FlowFactory;
import com.ibm.sid.model.flow.ScreenFlowDocument;
import com.ibm.sid.model.flow.Transition;
import com.ibm.sid.model.flow.UIActivity;
import com.ibm.sid.model.xmi.SharedResource;
import com.ibm.sid.ui.screenflow.ScreenFlowViewerHandle;
import com.ibm.rdm.test.DefaultExtensionRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTML page the server lays over a diagram's image: one positioned div per element of the diagram,
 * connections first; needs an X display (xvfb-run).
 */
class ResourceDiagramPageTemplateTest {

	/**
	 * A fresh folder for each test; the flow file, image, page and properties file are all written
	 * here.
	 */
	@TempDir
	Path dir;

	/**
	 * Creates a screen pointing to sketchPath at (x, 10) and adds it to the diagram's activities,
	 * in call order. It returns the screen so a transition can join it.
	 */
	static UIActivity activity(FlowDiagram diagram, String sketchPath, int x) {
		UIActivity activity = FlowFactory.eINSTANCE.createUIActivity();
		activity.setPath(URI.createURI(sketchPath));
		ERectangle r = DiagramFactory.eINSTANCE.createERectangle();
		r.setX(x);
		r.setY(10);
		r.setWidth(-1);
		r.setHeight(-1);
		activity.setConstraint(r);
		diagram.getActivities().add(activity);
		return activity;
	}

	/** A screen flow from "Login" to "Home", saved in signin.flow; its URI. */
	URI saveFlow() throws Exception {
		FlowDiagram diagram = FlowFactory.eINSTANCE.createFlowDiagram();
		Transition transition = FlowFactory.eINSTANCE.createTransition();
		transition.setSource(activity(diagram, "sketches/Login.sketch", 10)); //$NON-NLS-1$
		transition.setTarget(activity(diagram, "sketches/Home.sketch", 300)); //$NON-NLS-1$
		diagram.getTransitions().add(transition);
		ScreenFlowDocument document = FlowFactory.eINSTANCE.createScreenFlowDocument();
		document.setDiagram(diagram);
		DocumentRoot root = DiagramFactory.eINSTANCE.createDocumentRoot();
		root.setDocument(document);
		// The model nests as root, then document, then diagram. It is saved with null options to
		// signin.flow in the test folder, and the file URI is returned for the viewer or generator
		// to load.
		URI uri = URI.createFileURI(dir.resolve("signin.flow").toString()); //$NON-NLS-1$
		SharedResource resource = new SharedResource(uri);
		resource.getContents().add(root);
		resource.save(null);
		return uri;
	}

	/** The saved screen flow, opened in a viewer. */
	ScreenFlowViewerHandle openFlow() throws Exception {
		// init loads the saved flow into the viewer; the caller owns the handle and must dispose
		// it.
		ScreenFlowViewerHandle handle = new ScreenFlowViewerHandle();
		handle.init(saveFlow());
		return handle;
	}

	/**
	 * Runs once before all tests, so the template and generator see this freshly created registry
	 * instead of a platform one.
	 */
	@BeforeAll
	static void extensionRegistry() throws Exception {
		// the links of each element are found through the linking plug-in's adapter factories:
		// none contributed here
		DefaultExtensionRegistry.use(RegistryFactory.createRegistry(new RegistryStrategy(null, null), new Object(), null));
	}

	@Test
	void laysADivOverEachScreenAndTransitionOfAScreenFlow() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no X display"); //$NON-NLS-1$
		ScreenFlowViewerHandle handle = openFlow();
		try {
			// The template uses a newline as its line separator. The comparison at the end relies
			// on this when it cuts each page at the first newline after the first div.
			ResourceDiagramPageTemplate template = ResourceDiagramPageTemplate.create("\n"); //$NON-NLS-1$
			template.setImageFilename("signin.png"); //$NON-NLS-1$
			template.setImageDimensions(500, 200);
			String page = template.generate(handle);

			// The image name and width set above reappear in the page's background style.
			assertTrue(page.contains("background-image:url(signin.png)"), page); //$NON-NLS-1$
			assertTrue(page.contains("width:500px"), page); //$NON-NLS-1$
			// Order check: the transition's div, marked by connectionPoints, must come before both
			// screens' divs, and Login before Home, the order in which the activities were added.
			int transition = page.indexOf("connectionPoints="); //$NON-NLS-1$
			int login = page.indexOf("controlLabel=\"Login\""); //$NON-NLS-1$
			int home = page.indexOf("controlLabel=\"Home\""); //$NON-NLS-1$
			assertTrue(transition > 0 && login > transition && home > login, page);

			// With comment-div creation suppressed, no controlLabel appears. The text up to the
			// end of the first div's line must still match the full page, so only the element divs
			// differ.
			template.setSuppressCommeningDivCreation(true);
			String bare = template.generate(handle);
			assertFalse(bare.contains("controlLabel"), bare); //$NON-NLS-1$
			assertEquals(page.substring(0, page.indexOf("\n", page.indexOf("<div"))), bare.substring(0, bare.indexOf("\n", bare.indexOf("<div")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} finally {
			// Disposed in finally so a failing assertion still releases the viewer.
			handle.dispose();
		}
	}

	@Test
	void theConverterWritesThePageAsMarkup() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no X display"); //$NON-NLS-1$
		URI flow = saveFlow();
		// The shared converter properties are cloned and then changed for this test only. They are
		// restored in finally so later tests see the original settings.
		Properties saved = (Properties) Activator.ComposerWebProperties.clone();
		// the cache directory is named relative to the working directory
		Activator.ComposerWebProperties.setProperty("com.ibm.rdm.web.converter.enablecache", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		// The temp folder is relativized against user.dir. Both are resolved to real paths first,
		// so a symbolic link in either path does not break relativize.
		Activator.ComposerWebProperties.setProperty("com.ibm.rdm.web.converter.cachedir", //$NON-NLS-1$
				Paths.get(System.getProperty("user.dir")).toRealPath().relativize(dir.toRealPath()).toString()); //$NON-NLS-1$
		try {
			// The generator gets the flow URI, revision "1" and the flow mime type, with the other
			// arguments null. generateFiles writes the page, the image and the properties file to
			// the paths given.
			new SketchDomainHtmlGenerator(flow, "1", MimeTypeRegistry.FLOW.getMimeType(), null, null, null, null) //$NON-NLS-1$
					.generateFiles(null, dir.resolve("signin.html").toString(), dir.resolve("signin.png").toString(), //$NON-NLS-1$ //$NON-NLS-2$
							dir.resolve("signin.properties").toString(), null, false); //$NON-NLS-1$
		} finally {
			// clear followed by putAll restores exactly the saved entries, dropping the two set
			// above.
			Activator.ComposerWebProperties.clear();
			Activator.ComposerWebProperties.putAll(saved);
		}

		// The written page is full markup: it starts with <html>, refers to the image by a
		// relative ./ path and holds the screen divs. The image file must exist beside it.
		String page = Files.readString(dir.resolve("signin.html")); //$NON-NLS-1$
		assertTrue(page.startsWith("<html>"), page); //$NON-NLS-1$
		assertTrue(page.contains("background-image:url(./signin.png)"), page); //$NON-NLS-1$
		assertTrue(page.contains("controlLabel=\"Login\""), page); //$NON-NLS-1$
		assertTrue(Files.exists(dir.resolve("signin.png"))); //$NON-NLS-1$
	}
}
