/*
 * Turns a finished direct edit of a Text element's description into a SetDescriptionCommand. The
 * superclass shows live feedback on the figure given to the constructor.
 */
package com.ibm.rdm.ui.richtext.ex.editpoliciies;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.richtext.model.ex.Text;
import com.ibm.rdm.ui.gef.editpolicies.LiveFeedbackDirectEditPolicy;
import com.ibm.rdm.ui.gef.figures.TextFigure;
import com.ibm.rdm.ui.richtext.ex.commands.SetDescriptionCommand;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.DirectEditRequest;

/**
 * Direct edit policy for Text#description
 * 
 */
public class RichTextDescriptionDirectEditPolicy extends LiveFeedbackDirectEditPolicy {

    public RichTextDescriptionDirectEditPolicy(TextFigure fig) {
        super(fig);
    }
    
    protected Command getDirectEditCommand(DirectEditRequest request) {
        String newText = (String) request.getCellEditor().getValue();
        Text text = (Text) getHost().getModel(); 
        // A command is returned only for a non-null value that differs from the current
        // description. For example, if the current text is "Draft" and "Draft" is entered again,
        // an unexecutable command is returned.
        if (newText != null && !newText.equals(text.eGet(BasePackage.Literals.ELEMENT__DESCRIPTION))) {
            return new SetDescriptionCommand(text, newText);
        }
        return UnexecutableCommand.INSTANCE;
    }
}
