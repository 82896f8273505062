/*
 * Property entry that offers bold, italic and underline as independent toggles for the selected
 * diagram view. Each toggle carries a style ID. updateCommand builds a SetStyleCommand for that
 * ID, wraps it in RDCommandProxy and runs it on the CommandStack adapter, while getSelected reads
 * the current state back through the StyleProvider adapter.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.actions.BAStyleProvider;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.commands.SetStyleCommand;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.forms.MultipleChoiceEntry;
import com.ibm.rdm.ui.forms.figures.Icons;
import com.ibm.rdm.ui.forms.figures.MultipleChoiceValue;
import com.ibm.rdm.ui.gef.actions.StyleProvider;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.viewers.IStructuredSelection;

public class BAFontAttributesEntry extends MultipleChoiceEntry<String> {
    protected BAFontAttributesEntry() {
        super(Messages.BAFontAttributesEntry_0);
        setTags(new String[] { Messages.BAFontAttributesEntry_1, Messages.BAFontAttributesEntry_2,
                Messages.BAFontAttributesEntry_3, Messages.BAFontAttributesEntry_4 });
    }

    /**
     * Each choice's key is the style ID that later reaches createCommand and getSelected, so the
     * same strings are looked up through StyleProvider.getStyle.
     */
    protected MultipleChoiceValue<String> createMultipleChoice() {
        return new MultipleChoiceValue<String>(false, isReadOnly()).addChoice(
                "ibm.rdm.style.bold", getResources()
                        .createImage(Icons.FONT_BOLD), "Bold").addChoice( //$NON-NLS-1$ // Bold
                "ibm.rdm.style.italic", getResources().createImage(Icons.FONT_ITALIC),
				"Italic").addChoice( //$NON-NLS-1$ // Italics
                "ibm.rdm.style.underline", getResources().createImage(Icons.FONT_UNDERLINE),
				"Underline"); //$NON-NLS-1$ // Underline
    }

    /**
     * Returns null when the selection is empty, when the view has no semantic element, or when the
     * element has no transactional editing domain. The command label combines message text with
     * the element's EClass name.
     */
    protected Command createCommand(String styleID, boolean isSelected) {
        IStructuredSelection selection = getSelection();
        if (!selection.isEmpty()) {
            View view = BAStyleProvider.getViewOfSelection(selection);
            Element element = (Element)view.getElement();
            if (element != null) {
                TransactionalEditingDomainImpl ed = TransactionUtil.getEditingDomain(element);
                if (ed != null) {
                    SetStyleCommand ssc = new SetStyleCommand(ed, (Messages.BAFontAttributesEntry_5 +
                            element.eClass().getName() + Messages.BAFontAttributesEntry_6),
                            view, styleID, isSelected);
                    return new RDCommandProxy(ssc);
                }
            }
        }
        return null;
    }

    protected void updateCommand(String choice, boolean value) {
        Command command = createCommand(choice, value);
        CommandStack cs = getAdapter(CommandStack.class);
        cs.execute(command);
    }

    /**
     * The style value is cast to Boolean and unboxed, so the provider must hold a Boolean for each
     * of the three IDs.
     */
    protected boolean getSelected(String choice) {
        Boolean val = (Boolean) getAdapter(StyleProvider.class).getStyle(choice)
                .getValue();
        return val.booleanValue();

    }

}
