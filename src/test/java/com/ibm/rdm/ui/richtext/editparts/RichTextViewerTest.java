/*
 * Builds a working editor inside an SWT shell. A GraphicalTextViewer sits in a DefaultEditDomain
 * whose active tool is ExTextTool, whose command stack comes from an in-memory EditModel and whose
 * edit parts come from RichTextEditPartFactory. Each key press is synthesized and handed straight
 * to the domain, and the viewer is flushed afterwards, so edit parts and the caret match the model
 * before the test asserts anything. A ViewerUpdateStrategy listening on the model keeps the viewer
 * in step with every change, including undo.
 */
package com.ibm.rdm.ui.richtext.editparts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.rdm.gef.text.GraphicalTextViewer;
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
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.notification.ViewerUpdateStrategy;
import com.ibm.rdm.ui.richtext.actions.ExTextTool;
import com.ibm.rdm.ui.richtext.commands.RichTextCommandStack;
import com.ibm.rdm.ui.richtext.fonts.FontPreferences;
import com.ibm.rdm.ui.richtext.notification.RichTextUpdateFactory;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The editor as a user drives it: keys go through the text tool to the edit policies and the
 * command stack; needs an X display (xvfb-run).
 */
class RichTextViewerTest {

	/**
	 * The same URI names both the EditModel and the resource that holds the body.
	 */
	static final URI DOC = URI.createURI("memory:/doc");

	Shell shell;
	GraphicalTextViewer viewer;
	DefaultEditDomain domain;
	Body body;
	TextRun run;

	/** A document held in memory, edited on the rich-text command stack. */
	class MemoryEditModel extends EditModel {
		MemoryEditModel() {
			super(DOC);
		}

		/**
		 * The body field is put into a fresh resource, so it must already be set when the resource
		 * set is created.
		 */
		protected ResourceSet createResourceSet() {
			ResourceSet set = new ResourceSetImpl();
			Resource resource = new ResourceImpl(DOC);
			set.getResources().add(resource);
			resource.getContents().add(body);
			return set;
		}

		/**
		 * Edits from the key presses then run on the rich-text stack, which the tests undo through
		 * the domain.
		 */
		public CommandStack createCommandStack() {
			return new RichTextCommandStack(this);
		}
	}

	@BeforeEach
	void editor() {
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		shell = new Shell(Display.getDefault());
		shell.setSize(500, 300);
		// the fonts the preferences would give, put where the editor looks them up first
		for (Class cls : new Class[] { Body.class, Paragraph.class, Heading1.class, Heading2.class, Heading3.class, Heading4.class })
			JFaceResources.getFontRegistry().put(FontPreferences.getFontPrefID(cls), new FontData[] { new FontData("Sans", 10, SWT.NORMAL) });

		// The body is built before the edit model, because createResourceSet reads this field.
		body = RichtextFactory.eINSTANCE.createBody();
		Paragraph paragraph = RichtextFactory.eINSTANCE.createParagraph();
		run = RichtextFactory.eINSTANCE.createTextRun();
		run.setText("hello world");
		paragraph.getChildren().add(run);
		body.getChildren().add(paragraph);
		EditModel model = new MemoryEditModel();
		// The resource is requested here, after body has been assigned and before the viewer is
		// wired to the model.
		model.getResource();

		viewer = new GraphicalTextViewer();
		viewer.createControl(shell);
		viewer.getControl().setSize(480, 280);
		domain = new DefaultEditDomain(null);
		// Sharing the model's stack means that the domain's undo reverts exactly the commands the
		// key presses executed.
		domain.setCommandStack(model.getCommandStack());
		domain.addViewer(viewer);
		domain.setDefaultTool(new ExTextTool());
		// This makes ExTextTool the active tool, which both the key routing and the cast in the
		// bold test rely on.
		domain.loadDefaultTool();
		viewer.setEditPartFactory(new RichTextEditPartFactory());
		ViewerUpdateStrategy updates = new ViewerUpdateStrategy(viewer);
		updates.addFactory(new RichTextUpdateFactory());
		model.addDomainListener(updates);
		viewer.setContents(body);
		// Flushing creates the edit parts now, so the edit part registry can return the run's
		// TextRunPart.
		viewer.flush();
	}

	@AfterEach
	void close() {
		// When the display assumption aborts setup, shell is never assigned, and this teardown
		// still runs.
		if (shell != null)
			shell.dispose();
	}

	void press(int keyCode, char character) {
		press(keyCode, character, 0);
	}

	/**
	 * The state mask carries modifiers such as SWT.SHIFT, which extends the selection instead of
	 * just moving the caret.
	 */
	void press(int keyCode, char character, int stateMask) {
		Event event = new Event();
		event.stateMask = stateMask;
		event.widget = viewer.getControl();
		event.display = viewer.getControl().getDisplay();
		event.keyCode = keyCode;
		event.character = character;
		// The event goes straight to the domain's keyDown and bypasses the SWT event loop, so no
		// real input is needed.
		domain.keyDown(new KeyEvent(event), viewer);
		viewer.flush();
	}

	TextLocation caret() {
		return viewer.getSelectionRange().getCaretLocation();
	}

	@Test
	void typingMovingAndSplittingAreUndone() {
		// With the caret at offset 5, typing x and y gives "helloxy world" and leaves the caret at
		// 7.
		viewer.setSelectionRange(new SelectionRange(new TextLocation((TextRunPart) viewer.getEditPartRegistry().get(run), 5)));
		press('x', 'x');
		press('y', 'y');
		assertEquals("helloxy world", run.getText());
		assertSame(run, caret().part.getModel());
		assertEquals(7, caret().offset);

		press(SWT.ARROW_RIGHT, '\0');
		assertEquals(8, caret().offset);
		press(SWT.END, '\0');
		// End moves the caret to 13, the length of "helloxy world", and Home moves it back to 0.
		assertEquals(13, caret().offset);
		press(SWT.HOME, '\0');
		assertEquals(0, caret().offset);

		press(SWT.ARROW_RIGHT, '\0');
		// After one step right, Enter splits at offset 1, and the caret lands at offset 0 of a new
		// run in the second paragraph.
		press(SWT.CR, '\r');
		assertEquals(2, body.getChildren().size());
		assertTrue(caret().part.getModel() != run);
		assertEquals(0, caret().offset);
		press(SWT.ARROW_UP, '\0');
		assertSame(run, caret().part.getModel());

		// The first undo removes the split and the second removes both typed characters, which
		// therefore formed one step; the caret returns to 5.
		domain.getCommandStack().undo();
		domain.getCommandStack().undo();
		assertEquals(1, body.getChildren().size());
		assertEquals("hello world", run.getText());
		assertEquals(5, caret().offset);
	}

	@Test
	void selectionIsMadeBoldAndReplacedByTyping() {
		viewer.setSelectionRange(new SelectionRange(new TextLocation((TextRunPart) viewer.getEditPartRegistry().get(run), 0)));
		// Five Shift+Right presses from offset 0 select 0 to 5, which is "hello".
		for (int i = 0; i < 5; i++)
			press(SWT.ARROW_RIGHT, '\0', SWT.SHIFT);
		SelectionRange range = viewer.getSelectionRange();
		assertEquals(0, range.begin.offset);
		assertEquals(5, range.end.offset);

		ExTextTool tool = (ExTextTool) domain.getActiveTool();
		// Setting the style through the tool bolds the selection as one command, which the
		// following undo removes.
		tool.setStyle("ibm.rdm.style.bold", Boolean.TRUE); //$NON-NLS-1$
		Paragraph paragraph = (Paragraph) body.getChildren().get(0);
		assertTrue(paragraph.getChildren().get(0) instanceof Bold);
		assertEquals(Boolean.TRUE, tool.getStyle("ibm.rdm.style.bold").getValue()); //$NON-NLS-1$
		domain.getCommandStack().undo();
		assertSame(run, paragraph.getChildren().get(0));

		// The range 0 to 5 is selected again on the original run, because undo restored that run.
		viewer.setSelectionRange(new SelectionRange(new TextLocation((TextRunPart) viewer.getEditPartRegistry().get(run), 0),
				new TextLocation((TextRunPart) viewer.getEditPartRegistry().get(run), 5)));
		press('j', 'j');
		assertEquals("j world", text(paragraph));
		press(SWT.BS, '\b');
		assertEquals(" world", text(paragraph));
		domain.getCommandStack().undo();
		assertEquals("j world", text(paragraph));
		// removing the selection and typing over it is one step
		domain.getCommandStack().undo();
		assertEquals("hello world", text(paragraph));
	}

	/**
	 * Every child is cast to TextRun, so this only holds while the paragraph has no Bold wrapper,
	 * as after the bold has been undone.
	 */
	static String text(Paragraph paragraph) {
		StringBuilder builder = new StringBuilder();
		for (Object child : paragraph.getChildren())
			builder.append(((TextRun) child).getText());
		return builder.toString();
	}
}
