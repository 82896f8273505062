/*
 * Text cell editor entry for an annotation value, tagged with two message strings and wrapped in
 * an EntryFigure. createCommand returns null, so edits yield no command. The shown text is a
 * message prefix plus index, an int field this class never assigns. The entry is not selectable.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ui.forms.TextCellEditorEntry;
import com.ibm.rdm.ui.forms.figures.EntryFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.commands.Command;

public class AnnotationValueEntry extends TextCellEditorEntry {


	int index;
	
	protected AnnotationValueEntry() {
		super(Messages.AnnotationValueEntry_0);
		setTags(new String[] {Messages.AnnotationValueEntry_1,Messages.AnnotationValueEntry_2});
	}

	@Override
	protected Command createCommand(String value) {
		
		return null;
	}

	@Override
	protected IFigure createPresentation() {
		setContent(createContent());
		return new EntryFigure(getContent());
	}

	@Override
	protected void updatePresentation() {
		getContent().setValue(Messages.AnnotationValueEntry_3+index);
	}	
	
	protected boolean isSelectable() {
		return false;
	}

}
