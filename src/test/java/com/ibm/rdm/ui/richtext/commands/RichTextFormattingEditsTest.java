package com.ibm.rdm.ui.richtext.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Bold;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.OrderedList;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.richtext.model.UnorderedList;
import com.ibm.rdm.ui.gef.editmodel.EditModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The formatting edits of the rich-text editor that RichTextEditsTest does not run: taking a
 * style off part of a styled run, clearing all formatting, joining two paragraphs, turning a
 * bulleted list into a numbered one; each undone on the editor's command stack.
 */
class RichTextFormattingEditsTest {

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
		stack = new RichTextCommandStack(new EditModel(URI.createURI("memory:/doc")));
	}

	void execute(MiniEdit edit) {
		NonAppendingEditCommand command = new NonAppendingEditCommand("edit");
		command.appendEdit(edit);
		stack.execute(command);
	}

	Bold boldAll() {
		execute(new ApplyStyle(Collections.<FlowLeaf> singletonList(run), RichtextPackage.Literals.BOLD, 0, 11));
		return (Bold) paragraph.getChildren().get(0);
	}

	@Test
	void boldIsTakenOffPartOfABoldRun() {
		Bold bold = boldAll();
		TextRun inner = (TextRun) bold.getChildren().get(0);
		execute(new RemoveStyle(Collections.<FlowLeaf> singletonList(inner), RichtextPackage.Literals.BOLD, 0, 5));
		assertEquals("hello world", RichTextEditsTest.text(paragraph));
		assertEquals(" world", boldText(paragraph));

		stack.undo();
		assertEquals(1, paragraph.getChildren().size());
		assertSame(bold, paragraph.getChildren().get(0));
	}

	@Test
	void clearingFormattingLeavesPlainText() {
		Bold bold = boldAll();
		TextRun inner = (TextRun) bold.getChildren().get(0);
		execute(new ClearFormatting(inner, 0, inner, 11));
		assertEquals("hello world", RichTextEditsTest.text(paragraph));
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

		execute(new MergeBlocks(paragraph, second));
		assertEquals(1, body.getChildren().size());
		assertEquals("hello world again", RichTextEditsTest.text(body.getChildren().get(0)));

		stack.undo();
		assertEquals(2, body.getChildren().size());
		assertEquals("hello world", RichTextEditsTest.text(body.getChildren().get(0)));
		assertEquals(" again", RichTextEditsTest.text(body.getChildren().get(1)));
	}

	@Test
	void bulletedListBecomesNumbered() {
		List<FlowContainer> blocks = new ArrayList<FlowContainer>();
		blocks.add(paragraph);
		execute(new CreateList(blocks, RichtextPackage.Literals.UNORDERED_LIST));
		UnorderedList bullets = (UnorderedList) body.getChildren().get(0);

		execute(new ChangeListType(bullets, RichtextPackage.Literals.ORDERED_LIST));
		assertTrue(body.getChildren().get(0) instanceof OrderedList);
		assertEquals("hello world", RichTextEditsTest.text(body.getChildren().get(0)));

		stack.undo();
		assertSame(bullets, body.getChildren().get(0));
	}

	/** The text of the paragraph's bold parts. */
	static String boldText(FlowContainer paragraph) {
		StringBuilder text = new StringBuilder();
		for (FlowType child : paragraph.getChildren()) {
			if (child instanceof Bold)
				text.append(RichTextEditsTest.text(child));
		}
		return text.toString();
	}
}
