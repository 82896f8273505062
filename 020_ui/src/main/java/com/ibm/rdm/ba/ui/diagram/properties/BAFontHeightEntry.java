/*
 * Text-cell property entry that edits the font height of the selected diagram view.
 * updatePresentation shows the height taken from the view's FontStyle. Edits are not applied while
 * typing but on commit, which parses the text, runs a SetFontHeightCommand wrapped in
 * RDCommandProxy, then redisplays the stored value and closes the editor.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.actions.BAStyleProvider;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.commands.SetFontHeightCommand;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.forms.TextCellEditorEntry;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gmf.runtime.notation.FontStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.viewers.IStructuredSelection;

public class BAFontHeightEntry extends TextCellEditorEntry {
    protected BAFontHeightEntry() {
        super(Messages.BAFontHeightEntry_0);
        setTags(new String[] { Messages.BAFontHeightEntry_1 });
    }

    /**
     * The text must parse as a whole Integer: "12" gives height 12, while "12.5" or an empty
     * string gives null and no command is built. Null is also returned for an empty selection, a
     * view without an element, or a missing editing domain.
     */
    protected Command createCommand(String value) {
        IStructuredSelection selection = getSelection();
        if (!selection.isEmpty()) {
            View view = BAStyleProvider.getViewOfSelection(selection);
            Element element = (Element) view.getElement();
            if (element != null) {
                TransactionalEditingDomainImpl ed = TransactionUtil.getEditingDomain(element);
                if (ed != null) {
                    Integer height;
                    try {
                        height = Integer.valueOf(value);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                    SetFontHeightCommand sfh = new SetFontHeightCommand(ed, Messages.bind(
                            Messages.BAFontHeightEntry_2, element.eClass().getName(),
                            getName()), view, height);
                    return new RDCommandProxy(sfh);
                }
            }
        }
        return null;
    }

    protected void updatePresentation() {
        IStructuredSelection selection = getSelection();
        View view = BAStyleProvider.getViewOfSelection(selection);
        // Assumes the view carries a FontStyle, and shows its int height as text.
        String fontHeightValue = String.valueOf(((FontStyle) view.getStyle(NotationPackage.Literals.FONT_STYLE))
                .getFontHeight());
        getContent().setValue(fontHeightValue);
    }

    protected void handleValueChanged() {
        // Don't compute anything as the commands are deferred until focus lost/enter
    }

    protected void commit() {
        // Only a dirty editor produces a command, so committing an unchanged value leaves the
        // model alone.
        if (getCellEditor().isDirty()) {
            String value = (String) getCellEditor().getValue();
            if (value != null) {
                Command command = createCommand(value);
                CommandStack cs = getAdapter(CommandStack.class);
                cs.execute(command);
            }
        }

        // reset the value that is displayed back to the original
        // value if we are changing it
        // it should be updated via EMF notifications if the value
        // is actually changed

        updatePresentation();
        bringDown();
    }

    /**
     * Cancelling discards the typed text by redisplaying the model value before the editor closes.
     */
    protected void cancel() {
        updatePresentation();
        bringDown();
    }

}
