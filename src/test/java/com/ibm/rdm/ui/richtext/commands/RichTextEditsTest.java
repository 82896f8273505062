/*
 * Before each test, builds a body holding one paragraph with a run of "hello world". Each test
 * wraps mini-edits in edit commands, executes them on a RichTextCommandStack and checks the model
 * tree after execute and again after undo or redo. NonAppendingEditCommand carries one edit per
 * step. AppendableEditCommand also accepts edits after it has run, and executePending applies them
 * within the same undo step. The static helpers flatten parts of the tree into strings, so
 * assertions compare text however the runs are split.
 */
package com.ibm.rdm.ui.richtext.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Bold;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.OrderedList;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.richtext.model.UnorderedList;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.richtext.editparts.TextRunPart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Rich-text edits run as the editor runs them, on its command stack, and undone.
 */
class RichTextEditsTest {

	/**
	 * These fields are rebuilt before every test, so edits made by one test never reach another.
	 */
	Body body;
	Paragraph paragraph;
	TextRun run;
	RichTextCommandStack stack;

	@BeforeEach
	void document() {
		body = RichtextFactory.eINSTANCE.createBody();
		paragraph = RichtextFactory.eINSTANCE.createParagraph();
		run = RichtextFactory.eINSTANCE.createTextRun();
		run.setText("hello world");
		paragraph.getChildren().add(run);
		body.getChildren().add(paragraph);
		// The stack only gets an EditModel for an in-memory URI; the edits reach the tree through
		// the nodes they are built with.
		stack = new RichTextCommandStack(new EditModel(URI.createURI("memory:/doc")));
	}

	/**
	 * Wraps a single edit so that it executes and undoes as one step on the stack.
	 */
	NonAppendingEditCommand command(MiniEdit edit) {
		NonAppendingEditCommand command = new NonAppendingEditCommand("edit");
		command.appendEdit(edit);
		return command;
	}

	@Test
	void typingRunIsOneUndoStep() {
		AppendableEditCommand typing = new AppendableEditCommand("Typing");
		// The false flag inserts without replacing: X at offset 5 gives "helloX world", and Y at 6
		// then gives "helloXY world".
		typing.appendEdit(new ChangeString(run, "X", 5, false));
		stack.execute(typing);
		typing.appendEdit(new ChangeString(run, "Y", 6, false));
		// This applies the appended Y inside the command that has already run, so the stack still
		// holds exactly one command.
		stack.executePending(typing);
		assertEquals("helloXY world", run.getText());
		assertEquals(1, stack.getCommands().length);

		stack.undo();
		assertEquals("hello world", run.getText());
		stack.redo();
		assertEquals("helloXY world", run.getText());
	}

	@Test
	void appendedEditWaitsUntilExecutedPending() {
		AppendableEditCommand typing = new AppendableEditCommand("Typing");
		typing.appendEdit(new ChangeString(run, "X", 0, false));
		stack.execute(typing);
		// Offset 99 lies past the end of the 12-character "Xhello world", so canExecutePending is
		// false and executePending leaves the text unchanged.
		typing.appendEdit(new ChangeString(run, "Y", 99, false));
		assertFalse(typing.canExecutePending());
		stack.executePending(typing);
		assertEquals("Xhello world", run.getText());
	}

	@Test
	void overwriteAndBackspaceAreUndone() {
		// With the true flag, J overwrites the h at offset 0 instead of being inserted, giving
		// "Jello world".
		stack.execute(command(new ChangeString(run, "J", 0, true)));
		assertEquals("Jello world", run.getText());
		AppendableEditCommand backspace = new AppendableEditCommand("Backspace");
		// This removes the one character between offsets 4 and 5, the o, leaving "Jell world".
		backspace.appendEdit(new RemoveText(run, 4, 5));
		stack.execute(backspace);
		assertEquals("Jell world", run.getText());

		// There is one undo per command, in reverse order: first the backspace, then the
		// overwrite.
		stack.undo();
		stack.undo();
		assertEquals("hello world", run.getText());
	}

	@Test
	void enterSplitsTheParagraph() {
		// Splitting at offset 5 puts "hello" in the first paragraph and " world" in a new second
		// one.
		stack.execute(command(new NewLineMiniEdit(run, 5, body)));
		assertEquals(2, body.getChildren().size());
		assertEquals("hello", text(body.getChildren().get(0)));
		assertEquals(" world", text(body.getChildren().get(1)));

		stack.undo();
		assertEquals(1, body.getChildren().size());
		assertEquals("hello world", text(body.getChildren().get(0)));
	}

	@Test
	void boldWrapsTheSelectedText() {
		List<FlowLeaf> leaves = Collections.<FlowLeaf> singletonList(run);
		// Offsets 0 to 5 of the single leaf wrap "hello" in a Bold that becomes the paragraph's
		// first child, while " world" stays plain.
		stack.execute(command(new ApplyStyle(leaves, RichtextPackage.Literals.BOLD, 0, 5)));
		assertTrue(paragraph.getChildren().get(0) instanceof Bold);
		assertEquals("hello", text((FlowContainer) paragraph.getChildren().get(0)));
		assertTrue(ApplyStyle.hasStyle(((FlowContainer) paragraph.getChildren().get(0)).getChildren().get(0),
				RichtextPackage.Literals.BOLD));

		stack.undo();
		assertEquals(1, paragraph.getChildren().size());
		// Undo puts back the original run object, not a copy, which is why assertSame is used.
		assertSame(run, paragraph.getChildren().get(0));
		assertEquals("hello world", run.getText());
	}

	@Test
	void paragraphsBecomeABulletedList() {
		List<FlowContainer> blocks = new ArrayList<FlowContainer>();
		blocks.add(paragraph);
		// The paragraph is wrapped in a list item inside an UnorderedList that takes its place in
		// the body.
		stack.execute(command(new CreateList(blocks, RichtextPackage.Literals.UNORDERED_LIST)));
		assertTrue(body.getChildren().get(0) instanceof UnorderedList);
		UnorderedList list = (UnorderedList) body.getChildren().get(0);
		assertTrue(list.getChildren().get(0) instanceof ListItem);
		assertEquals("hello world", text(list));

		stack.undo();
		assertSame(paragraph, body.getChildren().get(0));
	}

	@Test
	void commonAncestorIsTheNearestSharedContainer() {
		Paragraph second = RichtextFactory.eINSTANCE.createParagraph();
		TextRun other = RichtextFactory.eINSTANCE.createTextRun();
		second.getChildren().add(other);
		body.getChildren().add(second);
		// The two runs sit in different paragraphs, so they first meet at body; one run paired
		// with itself yields its parent paragraph, not the run.
		assertSame(body, RemoveRange.findCommonAncestor(run, other));
		assertSame(paragraph, RemoveRange.findCommonAncestor(run, run));
	}

	/**
	 * Offsets 0 to 11 cover all of "hello world", so the whole run ends up under a single Bold as
	 * the paragraph's first child.
	 */
	Bold boldAll() {
		stack.execute(command(new ApplyStyle(Collections.<FlowLeaf> singletonList(run), RichtextPackage.Literals.BOLD, 0, 11)));
		return (Bold) paragraph.getChildren().get(0);
	}

	@Test
	void boldIsTakenOffPartOfABoldRun() {
		Bold bold = boldAll();
		TextRun inner = (TextRun) bold.getChildren().get(0);
		// Taking bold off offsets 0 to 5 of the inner run leaves "hello" plain and keeps " world"
		// bold.
		stack.execute(command(new RemoveStyle(Collections.<FlowLeaf> singletonList(inner), RichtextPackage.Literals.BOLD, 0, 5)));
		assertEquals("hello world", text(paragraph));
		assertEquals(" world", boldText(paragraph));

		stack.undo();
		assertEquals(1, paragraph.getChildren().size());
		assertSame(bold, paragraph.getChildren().get(0));
	}

	@Test
	void clearingFormattingLeavesPlainText() {
		Bold bold = boldAll();
		TextRun inner = (TextRun) bold.getChildren().get(0);
		// Clearing formatting from offset 0 to 11 of the inner run covers the whole text, so every
		// child of the paragraph must then be a plain TextRun.
		stack.execute(command(new ClearFormatting(inner, 0, inner, 11)));
		assertEquals("hello world", text(paragraph));
		for (FlowType child : paragraph.getChildren())
			assertTrue(child instanceof TextRun, child.toString());

		stack.undo();
		assertSame(bold, paragraph.getChildren().get(0));
	}

	@Test
	void twoParagraphsAreJoinedAndSplitAgainOnUndo() {
		Paragraph second = RichtextFactory.eINSTANCE.createParagraph();
		TextRun tail = RichtextFactory.eINSTANCE.createTextRun();
		tail.setText(" again");
		second.getChildren().add(tail);
		body.getChildren().add(second);

		// Merging appends the second block's runs to the first, giving "hello world" plus " again"
		// in one paragraph.
		stack.execute(command(new MergeBlocks(paragraph, second)));
		assertEquals(1, body.getChildren().size());
		assertEquals("hello world again", text(body.getChildren().get(0)));

		stack.undo();
		assertEquals(2, body.getChildren().size());
		assertEquals("hello world", text(body.getChildren().get(0)));
		assertEquals(" again", text(body.getChildren().get(1)));
	}

	@Test
	void bulletedListBecomesNumbered() {
		List<FlowContainer> blocks = new ArrayList<FlowContainer>();
		blocks.add(paragraph);
		stack.execute(command(new CreateList(blocks, RichtextPackage.Literals.UNORDERED_LIST)));
		UnorderedList bullets = (UnorderedList) body.getChildren().get(0);

		// The bulleted list is replaced by an OrderedList with the same content, and undo restores
		// the very same list object.
		stack.execute(command(new ChangeListType(bullets, RichtextPackage.Literals.ORDERED_LIST)));
		assertTrue(body.getChildren().get(0) instanceof OrderedList);
		assertEquals("hello world", text(body.getChildren().get(0)));

		stack.undo();
		assertSame(bullets, body.getChildren().get(0));
	}

	/** A bulleted list of one item holding a paragraph with the text. */
	static UnorderedList bullets(String text) {
		// Builds the nesting UnorderedList, ListItem, Paragraph, TextRun, which is the shape the
		// backspace tests merge into.
		TextRun item = RichtextFactory.eINSTANCE.createTextRun();
		item.setText(text);
		Paragraph itemParagraph = RichtextFactory.eINSTANCE.createParagraph();
		itemParagraph.getChildren().add(item);
		ListItem listItem = RichtextFactory.eINSTANCE.createListItem();
		listItem.getChildren().add(itemParagraph);
		UnorderedList list = RichtextFactory.eINSTANCE.createUnorderedList();
		list.getChildren().add(listItem);
		return list;
	}

	@Test
	void backspaceBetweenTwoListsIsUndone() {
		// Together with the next line, this makes the body hold a "one" list, the paragraph, and a
		// "two" list, in that order.
		UnorderedList before = bullets("one");
		body.getChildren().add(0, before);
		body.getChildren().add(bullets("two"));
		Paragraph itemParagraph = (Paragraph) ((ListItem) before.getChildren().get(0)).getChildren().get(0);

		// The caret at offset 0 of the paragraph's run, with a part made without any viewer, joins
		// the paragraph to the list item paragraph before it, giving "onehello world".
		stack.execute(command(new BackspaceMergeEdit(itemParagraph, paragraph, new TextLocation(new TextRunPart(run), 0))));
		assertEquals("onehello world", text(itemParagraph));

		stack.undo();
		// Undo restores all three body children and puts the original run back in the paragraph.
		assertEquals(3, body.getChildren().size());
		assertEquals("one", text(itemParagraph));
		assertEquals("hello world", text(paragraph));
		assertSame(run, paragraph.getChildren().get(0));
	}

	@Test
	void backspaceInAnEmptyLastParagraphAfterAListJoinsIt() {
		UnorderedList before = bullets("one");
		body.getChildren().add(0, before);
		// With the paragraph emptied, the merge adds no text, and the body is left holding only
		// the list.
		run.setText(""); //$NON-NLS-1$
		Paragraph itemParagraph = (Paragraph) ((ListItem) before.getChildren().get(0)).getChildren().get(0);

		stack.execute(command(new BackspaceMergeEdit(itemParagraph, paragraph, new TextLocation(new TextRunPart(run), 0))));
		assertEquals(1, body.getChildren().size());
		assertEquals("one", text(body));
	}

	/** The text of the paragraph's bold parts. */
	static String boldText(FlowContainer paragraph) {
		// Only Bold nodes that are direct children of the container count; bold nested deeper in
		// other containers is not collected.
		StringBuilder text = new StringBuilder();
		for (FlowType child : paragraph.getChildren()) {
			if (child instanceof Bold)
				text.append(text(child));
		}
		return text.toString();
	}

	/** The text of the runs under the node. */
	static String text(com.ibm.rdm.richtext.model.FlowType node) {
		// A TextRun gives its own text and a container joins its children's text depth first; any
		// other node contributes an empty string.
		if (node instanceof TextRun)
			return ((TextRun) node).getText();
		StringBuilder builder = new StringBuilder();
		if (node instanceof FlowContainer) {
			for (com.ibm.rdm.richtext.model.FlowType child : ((FlowContainer) node).getChildren())
				builder.append(text(child));
		}
		return builder.toString();
	}
}
