/*
 * A GEF command replacing a collection's description with a rich-text body holding one paragraph
 * with one text run of the given string. execute builds the new body and remembers the old one,
 * then redo and undo swap them.
 */
package com.ibm.rdm.collection.ui.commands;

import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;

import org.eclipse.gef.commands.Command;

public class SetDescriptionCommand extends Command {
	private Body before, after;
	private String text;
	private ArtifactCollection collection;

	public SetDescriptionCommand(ArtifactCollection element, String text) {
		super(CollectionUIMessages.SetDescriptionCommand_EditDescription);
		this.text = text;
		this.collection = element;
	}

	/**
	 * Called only from execute, so the previous description is the one present when the command
	 * first runs.
	 */
	protected void setup() {
		before = collection.getDescription();
		after = RichtextFactory.eINSTANCE.createBody();
		Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
		TextRun tr = RichtextFactory.eINSTANCE.createTextRun();
		tr.setText(text);
		para.getChildren().add(tr);
		after.getChildren().add(para);
	}

	public void execute() {
		setup();
		redo();
	}

	public void redo() {
		collection.setDescription(after);
	}

	public void undo() {
		collection.setDescription(before);
	}

}
