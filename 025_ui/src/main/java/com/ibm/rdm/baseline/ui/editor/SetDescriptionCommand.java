/*
 * Undoable command that writes a new description onto a baseline entry and can put back the old
 * one. execute first records the current description and then applies the new text. undo writes
 * the recorded value back, or clears the property when no description was found.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;

import org.eclipse.gef.commands.Command;

public class SetDescriptionCommand extends Command {

	/**
	 * undo compares against this exact instance by reference, so it marks the case where the entry
	 * had no description at all.
	 */
	private final static String UNSET = "";	//$NON-NLS-1$
	
	private String before;
	private String after;
	private String text;
	private BaselineEntry baseline;
	
	public SetDescriptionCommand(BaselineEntry element, String text) {
		super(Messages.SetDescriptionCommand_Label);
		this.text = text;
		this.baseline = element;
	}
	
	protected String getBeforeValue() {
		String description = baseline.getProperty( ResourceProperties.DESCRIPTION );
		if (description != null)
			return description;
		
		return UNSET;
	}
	
	protected void setup() {
		// undo depends on before, so setup must run before undo; execute does this by calling
		// setup ahead of redo.
		before = getBeforeValue();
		after = text;
	}

	public void execute() {
		setup();
		redo();
	}

	public void redo() {
		Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
		TextRun tr = RichtextFactory.eINSTANCE.createTextRun();
		tr.setText(text);
		para.getChildren().add(tr);
		setDescription(after);
	}

	private void setDescription(String value) {
		baseline.setProperty( ResourceProperties.DESCRIPTION, value, true );
	}

	@Override
	public void undo() {
		// This is a reference check: only the sentinel from getBeforeValue clears the property
		// with null, and any real earlier value is written back as it was.
		if (before == UNSET)
			setDescription(null);
		else
			setDescription(before);
		super.undo();
	}
}
