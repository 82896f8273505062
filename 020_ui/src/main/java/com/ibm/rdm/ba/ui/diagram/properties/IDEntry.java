/*
 * Shows the selected diagram element's ID as a text entry that never produces an edit command.
 * createContent builds the text value from the first selected edit part, and updatePresentation
 * later refreshes it from the current selection.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.forms.TextCellEditorEntry;
import com.ibm.rdm.ui.forms.figures.TextValue;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.viewers.IStructuredSelection;

public class IDEntry extends TextCellEditorEntry {

    /**
     * Holds the figure built by createContent; the same object is passed to setContent.
     */
    TextValue textValue;

    protected IDEntry() {
        super(Messages.IDEntry_0);
        setTags(new String[] { Messages.IDEntry_1 });
    }

    protected TextValue createContent() {
        textValue = new TextValue();
        IStructuredSelection selection = getSelection();
        EditPart ep = (EditPart) selection.getFirstElement();
        if (ep != null) {
            Object model = ep.getModel();
            // Only a notation View carries an element; any other model leaves the value unset.
            if (model != null && model instanceof View) {
                Element element = (Element) ((View) model).getElement();
                if (element != null) {
                    String id = element.getId(); 
                    textValue.setValue(id);
                }
            }
        }
        setContent(textValue);
        return textValue;
    }

    protected void updatePresentation() {

        IStructuredSelection selection = getSelection();
        EditPart ep = (EditPart) selection.getFirstElement();
        if (ep != null) {
            // Unlike createContent, this casts the model to View directly, so it relies on the
            // selection holding a view-backed edit part.
            Element element = (Element) ((View) ep.getModel()).getElement();
            if (element != null) {
                String id = element.getId(); 
                getContent().setValue(id);
            }
        }
    }
    
    // The ID is read-only, so no command is ever produced.
    protected Command createCommand(String value) {
        return null;
    }

}
