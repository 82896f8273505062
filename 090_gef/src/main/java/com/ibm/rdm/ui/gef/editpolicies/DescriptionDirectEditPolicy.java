/*
 * Turns the cell editor's text into a command that sets the synopsis feature of the host's model
 * element, converting the text with SimpleLiteralUtil. Subclasses supply the undo/redo title, and
 * makeBody separately builds a rich text body holding the given text.
 */
package com.ibm.rdm.ui.gef.editpolicies;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.util.SimpleLiteralUtil;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.ui.gef.commands.SetStructuralFeatureCommand;
import com.ibm.rdm.ui.gef.figures.TextFigure;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.DirectEditRequest;

/**
 * A direct edit policy for the description (synopsis) of a model element (a titled element) 
 *
 */
public abstract class DescriptionDirectEditPolicy extends LiveFeedbackDirectEditPolicy {
    
    public DescriptionDirectEditPolicy(TextFigure fig) {
        super(fig);
    }

    protected Command getDirectEditCommand(DirectEditRequest request) {
        String newText = (String) request.getCellEditor().getValue();
        // The host's model must be an Element, or the cast fails.
        Element el = (Element) getHost().getModel();
        String currentDescription = el.getDescriptionAsText();
        
        // A null or unchanged value gives an unexecutable command, so editing "Foo" to "Foo" adds
        // nothing to the undo stack.
        if (newText != null && !newText.equals(currentDescription)) {
            // The new text is stored as a literal made from the string, not as a rich text body.
            return new SetStructuralFeatureCommand(getCommandTitle(), el, BasePackage.Literals.TITLED_ELEMENT__SYNOPSIS,
                    SimpleLiteralUtil.getLiteralFromString(newText));
        }
        return UnexecutableCommand.INSTANCE;
    }

    /**
     * @return the undo/redo title
     */
    public abstract String getCommandTitle();
    
    /**
     * Create a body containing a paragraph with the given text
     * @param newDescription
     * @return a body with a simple textrun 
     */
    protected Body makeBody(String newDescription) {
        // Builds Body, then Paragraph, then TextRun, one of each, with the text on the run.
        Body result = RichtextFactory.eINSTANCE.createBody();
        Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
        TextRun tr = RichtextFactory.eINSTANCE.createTextRun();
        tr.setText(newDescription);
        para.getChildren().add(tr);
        result.getChildren().add(para);
        return result;
    }

}
