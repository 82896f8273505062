/*
 * Drives the rich-text editor end to end against a file in a temporary folder. A one-paragraph
 * document is written, loaded into the edit model and shown in a graphical text viewer whose edit
 * domain shares the model's command stack. Key events type a sentence and select its first four
 * characters, and the text tool makes them bold. The model must be dirty after the edit and clean
 * after saving. Reading the file back through a fresh resource set checks that the bold run and
 * the rest of the text were written.
 */
package com.ibm.rdm.ui.richtext.ex.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.rdm.base.resource.BaseResource;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Bold;
import com.ibm.rdm.richtext.model.Heading1;
import com.ibm.rdm.richtext.model.Heading2;
import com.ibm.rdm.richtext.model.Heading3;
import com.ibm.rdm.richtext.model.Heading4;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.richtext.model.ex.DocumentRoot;
import com.ibm.rdm.richtext.model.ex.RichExtensionsFactory;
import com.ibm.rdm.richtext.model.ex.Text;
import com.ibm.rdm.ui.gef.notification.ViewerUpdateStrategy;
import com.ibm.rdm.ui.richtext.actions.ExTextTool;
import com.ibm.rdm.ui.richtext.editparts.TextRunPart;
import com.ibm.rdm.ui.richtext.ex.editparts.RPCRichTextEditPartFactory;
import com.ibm.rdm.ui.richtext.ex.notification.RPCRichTextUpdateFactory;
import com.ibm.rdm.ui.richtext.ex.viewer.RPCGraphicalTextViewer;
import com.ibm.rdm.ui.richtext.fonts.FontPreferences;
import com.ibm.rdm.ui.richtext.notification.RichTextUpdateFactory;

import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rich-text editor's job: a document of the rich-text media type is opened in its edit model,
 * shown in the editor's viewer, a paragraph typed and made bold by keys and the text tool, and
 * saved; read again it holds the paragraph. The window does the editor's host part (the
 * registration of the document factory and the fonts the preferences would give); needs a display.
 */
class RichTextDocumentTest {

	/**
	 * Content type under which the rich-text resource factory is registered, alongside the "rtx"
	 * extension the test file uses.
	 */
	static final String MEDIA_TYPE = "application/x-com.ibm.rdm.richtext+xml";

	@TempDir
	Path dir;

	@Test
	void typedParagraphIsFormattedAndSaved() throws Exception {
		// Skips the test instead of failing it when no X display is available, since the shell and
		// viewer need one.
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		// Both the content-type map and the extension map get the factory, so the edit model and
		// the later resource set can resolve "spec.rtx". These EMF registries are global to the
		// JVM, so the entries stay for later tests.
		Resource.Factory.Registry.INSTANCE.getContentTypeToFactoryMap().put(MEDIA_TYPE, RichTextResourceFactory.INSTANCE);
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("rtx", RichTextResourceFactory.INSTANCE);
		URI uri = URI.createFileURI(dir.resolve("spec.rtx").toString());
		// The file has to exist before the edit model is built, because the test reads the root
		// element from the model's resource straight after.
		newDocument(uri);

		RichTextEditModel model = new RichTextEditModel(uri);
		Shell shell = new Shell(Display.getDefault());
		try {
			// Puts a font into the JFace registry for each of the six flow container kinds, under
			// the preference id the editor's font lookup uses, so the figures can be laid out.
			for (Class<? extends com.ibm.rdm.richtext.model.FlowContainer> cls : java.util.List.of(Body.class, Paragraph.class, Heading1.class, Heading2.class, Heading3.class, Heading4.class))
				JFaceResources.getFontRegistry().put(FontPreferences.getFontPrefID(cls), new FontData[] { new FontData("Sans", 11, SWT.NORMAL) });
			shell.setText("Rich text");
			shell.setSize(520, 240);
			RPCGraphicalTextViewer viewer = new RPCGraphicalTextViewer();
			viewer.createControl(shell);
			viewer.getControl().setSize(500, 200);
			// The domain takes the model's command stack, so the commands the text tool issues go
			// to the model; this is what makes isDirty true and lets the save clear it.
			DefaultEditDomain domain = new DefaultEditDomain(null);
			domain.setCommandStack(model.getCommandStack());
			domain.addViewer(viewer);
			domain.setDefaultTool(new ExTextTool());
			domain.loadDefaultTool();
			viewer.setEditPartFactory(new RPCRichTextEditPartFactory());
			// Added to the model as a domain listener, this strategy turns model changes into
			// viewer updates through both update factories.
			ViewerUpdateStrategy updates = new ViewerUpdateStrategy(viewer);
			updates.addFactory(new RichTextUpdateFactory());
			updates.addFactory(new RPCRichTextUpdateFactory());
			model.addDomainListener(updates);
			Body body = ((Text) ((BaseResource) model.getResource()).getRootElement()).getBody();
			viewer.setContents(body);
			shell.open();
			// Flushing creates the edit parts now; the edit part registry lookup that places the
			// caret depends on them.
			viewer.flush();

			Paragraph paragraph = (Paragraph) body.getChildren().get(0);
			TextRun run = (TextRun) paragraph.getChildren().get(0);
			// Puts the caret at offset 0 of the empty run, through the run's edit part found in
			// the viewer's registry.
			viewer.setSelectionRange(new SelectionRange(new TextLocation((TextRunPart) viewer.getEditPartRegistry().get(run), 0)));
			for (char c : "Pump shall start".toCharArray())
				press(domain, viewer, c, c, 0);
			// HOME and then four shift-right presses select "Pump", the first four characters of
			// the typed sentence.
			press(domain, viewer, SWT.HOME, '\0', 0);
			for (int i = 0; i < 4; i++)
				press(domain, viewer, SWT.ARROW_RIGHT, '\0', SWT.SHIFT);
			((ExTextTool) domain.getActiveTool()).setStyle("ibm.rdm.style.bold", Boolean.TRUE); //$NON-NLS-1$
			viewer.flush();
			assertTrue(model.isDirty());
			assertTrue(paragraph.getChildren().get(0) instanceof Bold);

			model.doSave(null, null);
			assertFalse(model.isDirty());
		} finally {
			// Disposing in finally releases the shell and the model even when an assertion fails.
			shell.dispose();
			model.dispose();
		}

		// A new resource set reads the file from disk, so the checks see what was saved and not
		// the objects the edit model held.
		Resource saved = new RichTextResourceSetImpl(null).getResource(uri, true);
		Paragraph paragraph = (Paragraph) ((Text) ((BaseResource) saved).getRootElement()).getBody().getChildren().get(0);
		Bold bold = (Bold) paragraph.getChildren().get(0);
		// Bold "Pump" followed by plain " shall start" shows the text was split at offset 4.
		assertEquals("Pump", ((TextRun) bold.getChildren().get(0)).getText());
		assertEquals(" shall start", ((TextRun) paragraph.getChildren().get(1)).getText());
	}

	/** A new document as the create operation makes it (one paragraph), with an empty run to type in. */
	static void newDocument(URI uri) throws Exception {
		// Builds the smallest tree the editor needs: a document root holding a Text named "Spec",
		// whose body has one paragraph containing one empty text run. It then saves that tree.
		Resource resource = RichTextResourceFactory.INSTANCE.createResource(uri);
		DocumentRoot root = RichExtensionsFactory.eINSTANCE.createDocumentRoot();
		Text text = RichExtensionsFactory.eINSTANCE.createText();
		text.setName("Spec");
		root.setText(text);
		Body body = RichtextFactory.eINSTANCE.createBody();
		Paragraph paragraph = RichtextFactory.eINSTANCE.createParagraph();
		// The empty run gives the caret a text location to start typing at.
		paragraph.getChildren().add(RichtextFactory.eINSTANCE.createTextRun());
		body.getChildren().add(paragraph);
		text.setBody(body);
		resource.getContents().add(root);
		resource.save(null);
	}

	static void press(DefaultEditDomain domain, RPCGraphicalTextViewer viewer, int keyCode, char character, int stateMask) {
		// Builds a raw SWT event and hands it to the edit domain as a key down, so the active tool
		// handles it as a typed key. Navigation keys pass '\0' as their character.
		Event event = new Event();
		event.stateMask = stateMask;
		event.widget = viewer.getControl();
		event.display = viewer.getControl().getDisplay();
		event.keyCode = keyCode;
		event.character = character;
		domain.keyDown(new KeyEvent(event), viewer);
		// Flushing after every key keeps the viewer's parts in step with the model before the next
		// key arrives.
		viewer.flush();
	}
}
