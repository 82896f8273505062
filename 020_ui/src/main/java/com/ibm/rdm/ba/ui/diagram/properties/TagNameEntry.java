/*
 * A text-cell entry that shows and edits one tag name. On an edit, createCommand finds the
 * selected edit part's semantic element and its editing domain, updates the shown name at once,
 * and returns a SetTagsCommand wrapped in an RDCommandProxy. RemovableTagNode later reads that
 * command back so it can undo it. The displayed text is taken from the name field by setName,
 * updatePresentation and createCommand.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.commands.SetTagsCommand;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.forms.TextCellEditorEntry;
import com.ibm.rdm.ui.forms.figures.EntryFigure;
import com.ibm.rdm.ui.forms.figures.TextValue;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.viewers.IStructuredSelection;

public class TagNameEntry extends TextCellEditorEntry {

	String name;
	
	protected TagNameEntry(String name) {
		super(Messages.TagNameEntry_0);
		this.setTags(new String[]{Messages.TagNameEntry_1, Messages.TagNameEntry_2});
		this.name = name;
	}

	@Override
	protected Command createCommand(String value) {
		
		IStructuredSelection selection = this.getSelection();
		// An empty selection, a view with no element or an element with no editing domain each
		// return null, and the name and label stay unchanged.
		if (!selection.isEmpty()) {
			EditPart ep = (EditPart) selection.getFirstElement();
			Element element = (Element) ((View) ep.getModel()).getElement();
			//update the model and notify
			if (element !=null) {
				TransactionalEditingDomainImpl ed = TransactionUtil.getEditingDomain(element);
				if (ed!=null) {
					//update the label
					this.name = value;
					// The label changes when the command is created, so it shows the new value
					// even if that command is never executed.
					getContent().setValue(name);
					//generate an update command
					SetTagsCommand stc = new SetTagsCommand(
							ed, 
							Messages.TagNameEntry_3 + element.eClass().getName() + Messages.TagNameEntry_4 , // get label from resources
							element,
							value);
					return new RDCommandProxy(stc);
				}
			}
		}
		
		return null;
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
		getContent().setValue(name);
		
	}
	
	@Override
	protected IFigure createPresentation() {
		// Content must exist before the figure wraps it; updatePresentation sets its value.
		setContent(createContent());
		// This figure shows only the content, with no separate name label.
		return new EntryFigure(getContent());
	}

	@Override
	protected void updatePresentation() {
		getContent().setValue(name);
	}

	@Override
	protected boolean isSelectable() {
		return false;
	}
	
}
