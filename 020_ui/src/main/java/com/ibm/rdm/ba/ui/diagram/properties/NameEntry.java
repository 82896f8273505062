/*
 * Edits the name of the selected diagram element through the editor's command stack. On commit, a
 * changed cell editor value becomes a ConfigureElementCommand that sets the element's name feature
 * inside the element's transactional editing domain, wrapped in an RDCommandProxy for the GEF
 * stack. Commit and cancel both then reload the name from the model and close the editor.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.commands.ConfigureElementCommand;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.forms.TextCellEditorEntry;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.viewers.IStructuredSelection;

public class NameEntry extends TextCellEditorEntry {

    protected NameEntry() {
        super(Messages.NameEntry_0);
        setTags(new String[] { Messages.NameEntry_1 });
    }

    /**
     * Returns null when the selection is empty, the view has no element, or the element has no
     * editing domain. The label joins the element's class name and the entry name, e.g. a class
     * named Actor gives "Set Actor " followed by getName().
     */
    protected Command createCommand(String value) {
        IStructuredSelection selection = getSelection();
        if (!selection.isEmpty()) {
            EditPart ep = (EditPart) selection.getFirstElement();
            Element element = (Element) ((View) ep.getModel()).getElement();
            if (element != null) {
                TransactionalEditingDomainImpl ed = TransactionUtil
                        .getEditingDomain(element);
                if (ed != null) {
                    Map map = new HashMap();
                    // The map keys a structural feature to its new value, so only the name feature
                    // is configured.
                    map.put(BasePackage.eINSTANCE.getElement_Name(), value);
                    ConfigureElementCommand cec = new ConfigureElementCommand(
                            ed, "Set " + element.eClass().getName() + " "
                                    + getName(), element, null, null, map);
                    return new RDCommandProxy(cec);
                }
            }
        }
        return null;
    }

    protected void updatePresentation() {
        IStructuredSelection selection = getSelection();
        EditPart ep = (EditPart) selection.getFirstElement();
        String name = ((Element) ((View) (ep.getModel())).getElement())
                .getName();
        getContent().setValue(name);
    }
    
    protected void handleValueChanged() {
        // Do nothing, we don't care about modification events, we call createCommand(...) later
    }

    protected void commit() {
        // An unchanged editor produces no command, so nothing is added to the undo history.
        if(getCellEditor().isDirty()) {
            String value = (String) getCellEditor().getValue();
            if (value != null) {
                Command command = createCommand(value);
                CommandStack cs = getAdapter(CommandStack.class);
                cs.execute(command);
            }
        }
        // Refreshing after execution shows the value the model now holds rather than the raw typed
        // text.
        updatePresentation();
        bringDown();
    }

    protected void cancel() {
        // Reloading the model value discards whatever was typed.
        updatePresentation();
        bringDown();
    }

}
