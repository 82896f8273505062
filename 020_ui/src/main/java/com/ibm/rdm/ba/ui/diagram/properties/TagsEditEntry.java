package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.commands.SetTagsCommand;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.forms.TextCellEditorEntry;

import java.util.Iterator;

import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.viewers.IStructuredSelection;

public class TagsEditEntry extends TextCellEditorEntry {

	/**
	 * the value the user is editing
	 */
	String value;
	
	public TagsEditEntry() {
		super(Messages.TagsEditEntry_0);
		//multi-line, wrapping editor style
		getCellEditor().setStyle(66);
	}
	
	@Override
	protected Command createCommand(String value) {
		
		IStructuredSelection selection = this.getSelection();
		if (!selection.isEmpty()) {
			EditPart ep = (EditPart) selection.getFirstElement();
			Element element = (Element) ((View) ep.getModel()).getElement();
			//update the model and notify
			if (element !=null) {
				TransactionalEditingDomainImpl ed = TransactionUtil.getEditingDomain(element);
				if (ed!=null) {
					//generate an "update" command
					SetTagsCommand stc = new SetTagsCommand(
							ed, 
							Messages.TagsEditEntry_1 + element.eClass().getName() + Messages.TagsEditEntry_2,
							element,
							value);
					return new RDCommandProxy(stc);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * convert tags to display string.
	 * tags are separated by a space
	 */
	@Override
	protected void updatePresentation() {
		
		IStructuredSelection selection = this.getSelection();
		// Unused; the tag list below is always empty.
		EditPart firstElement = (EditPart) selection.getFirstElement();
		EList<String> el = ECollections.emptyEList();
		
		Iterator<String> it = el.iterator();
		String tags ="";
	
		// Joins with one space and no trailing space, e.g. "a b".
		while(it.hasNext()) {
			tags = tags + it.next();
			if (it.hasNext())
				tags = tags + " "; //$NON-NLS-1$
		}

		getContent().setValue(tags);
		
	}
	
	@Override
	protected void handleValueChanged() {
	}
	
	/**
	 * on completing the editor just accept the edited tags
	 */
	@Override
	protected void commit() {
		//commit the edit to the model
		if (getCellEditor().isDirty()) {
			String value = (String) getCellEditor().getValue();
			if (value != null) {
				Command command = createCommand(value);
				CommandStack cs = this.getAdapter(CommandStack.class);
				// createCommand may return null when nothing is selected or the element lacks an
				// editing domain.
				cs.execute(command);
			}
		}
		
		//reset the label (in-case the model was changed)
		updatePresentation();
		// Closes the editor after the label is refreshed.
		bringDown();
		
	}
	
	/**
	 * on cancel, restore the displayed tags
	 */
	@Override
	protected void cancel() {
		// Restores the displayed tags before closing, so unsaved text is dropped.
		updatePresentation();
		bringDown();
	}
}
