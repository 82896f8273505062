/*
 * A GEF command that replaces an element's description with one paragraph holding one text run of
 * the given text. execute runs setup and then redo; setup must run first because it captures the
 * prior state. Undo either unsets the feature or restores the earlier body with its old children.
 */
package com.ibm.rdm.ui.richtext.ex.commands;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.ui.richtext.ex.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;

public class SetDescriptionCommand extends Command {

    /**
     * A shared sentinel, compared by identity, that marks a feature that was not set.
     */
    private static final Body UNSET = RichtextFactory.eINSTANCE.createBody();

    private Body before;
    
    /**
     * A snapshot of the old body's children taken at setup, so undo can rebuild that list.
     */
    private List<FlowType> prevChildren;
    
    private Body after;

    private String text;
    
    private Element element;
    
    public SetDescriptionCommand(Element element, String text) {
    	super(Messages.SetDescriptionCommand_Edit_Description);
        this.element = element;
        this.text = text;
    }
    
    protected Body getBeforeValue()
    {
        if (element.eIsSet(BasePackage.Literals.TITLED_ELEMENT__SYNOPSIS))
        	return element.getDescription();
        else
        	return UNSET;
    }
    
    protected void setup() {
        before = getBeforeValue();
        // In both branches a fresh body is created; only an existing description needs its
        // children saved.
        if (before == UNSET)
        {
        	after = RichtextFactory.eINSTANCE.createBody();
        } else {
            after = RichtextFactory.eINSTANCE.createBody();
            
            prevChildren = new java.util.ArrayList<FlowType>();
            prevChildren.addAll(before.getChildren());
        }
    }
    
    public void execute() {
        setup();
        redo();
    }

    public void redo() {
        // Clearing first means a repeated redo leaves exactly one paragraph.
        after.getChildren().clear();
		Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
		TextRun tr = RichtextFactory.eINSTANCE.createTextRun();
		tr.setText(text);
		para.getChildren().add(tr);
		after.getChildren().add(para);
        element.setDescription(after);
    }

    public void undo() {
        if (before == UNSET)
        {
        	element.eUnset(BasePackage.Literals.TITLED_ELEMENT__SYNOPSIS);
        }
        else
        {
            // Puts back the children captured at setup before reattaching the old body.
            before.getChildren().clear();
            before.getChildren().addAll(prevChildren);
            element.setDescription(before);
        }
    }
}
