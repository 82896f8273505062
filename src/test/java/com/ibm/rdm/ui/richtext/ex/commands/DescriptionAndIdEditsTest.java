/*
 * Checks two reversible edits on rich-text model objects: a command that replaces a document's
 * description and can be undone and redone, and an id edit that sets a new id on a paragraph and
 * rolls it back to the id it found.
 */
package com.ibm.rdm.ui.richtext.ex.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.rdm.base.impl.TitledElementImpl;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.ex.RichExtensionsFactory;
import com.ibm.rdm.richtext.model.ex.Text;

import org.junit.jupiter.api.Test;

/**
 * Editing a document's description in its header, and the id swaps cut and paste use.
 */
class DescriptionAndIdEditsTest {

	@Test
	void descriptionEditIsUndoneAndRedone() {
		Text doc = RichExtensionsFactory.eINSTANCE.createText();
		doc.setDescription(TitledElementImpl.toBody("Old text"));

		// Undo must bring back "Old text", so the command has to keep the description it replaced;
		// redo then puts the new text back without a second execute.
		SetDescriptionCommand cmd = new SetDescriptionCommand(doc, "About the pump");
		assertEquals("Edit Description", cmd.getLabel());
		cmd.execute();
		assertEquals("About the pump", doc.getDescriptionAsText());
		cmd.undo();
		assertEquals("Old text", doc.getDescriptionAsText());
		cmd.redo();
		assertEquals("About the pump", doc.getDescriptionAsText());
	}

	@Test
	void idEditSwapsAndRollsBack() {
		Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
		para.setId("a");
		ChangeIDEdit edit = new ChangeIDEdit(para, "b");
		edit.apply();
		assertEquals("b", para.getId());
		edit.rollback();
		assertEquals("a", para.getId());
	}
}
