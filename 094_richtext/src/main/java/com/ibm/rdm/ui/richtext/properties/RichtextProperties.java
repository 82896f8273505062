/*
 * Properties sheet for rich-text selections, holding one general page with a TableSection built
 * from the same context. The sheet is visible only when the first selected element is a
 * SelectionRange whose begin and end lie in cells of one common table, and editable unless the
 * editor's EditModel reports otherwise. Its compound command is a PropertiesCompoundTextCommand,
 * so edits made through the sheet carry a text selection range for undo and redo.
 */
package com.ibm.rdm.ui.richtext.properties;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.ui.forms.Page;
import com.ibm.rdm.ui.forms.PropertiesCompoundCommand;
import com.ibm.rdm.ui.forms.PropertiesSheet;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.util.TableUtil;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;

/**
 * PropertiesSheet tabbed dialog to provide attributes and attribute editing
 * support for rich text constructs.
 * 
 *  
 */
public class RichtextProperties extends PropertiesSheet {

	public RichtextProperties(IAdaptable context) {
		super(context);
		Page generalPage = new Page(Messages.RichtextProperties_PropertySheet); 
		add(generalPage);
		generalPage.add(new TableSection( context));
	}

	/**
	 * @see com.ibm.rdm.ui.forms.Node#calculateEditable()
	 */
	protected boolean calculateEditable() {
		IEditorPart editor = getAdapter(IEditorPart.class);
		EditModel model = editor.getAdapter(EditModel.class);
		// With no EditModel adapter the sheet stays editable.
		return model == null ? true : model.isEditable();
	}

	/**
	 * @see com.ibm.rdm.ui.forms.Node#calculateVisibility()
	 */
	protected boolean calculateVisibility() {
		IStructuredSelection selection = getSelection();
		Object selectedElement = selection.getFirstElement();
		if (selectedElement instanceof SelectionRange) {
			SelectionRange selectionRange = (SelectionRange) selectedElement;
			if (TableUtil.findCommonTable(
					TableUtil.getTableDataPart(selectionRange.begin.part),
					TableUtil.getTableDataPart(selectionRange.end.part)) != null) 
				return true;
		}
		return false;
	}
	

	public String getHelpContextId() {
		return "com.ibm.rdm.ui.richtext.ex.richtxt0100"; 
	}

	protected PropertiesCompoundCommand createCompoundCommand(boolean isEditable) {
		return new PropertiesCompoundTextCommand(isEditable);
	}

	
}
