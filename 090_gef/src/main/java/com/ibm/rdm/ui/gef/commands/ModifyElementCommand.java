package com.ibm.rdm.ui.gef.commands;

import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.commands.Command;

/**
 * GEF command for actions that modify a model element. Extends a basic GEF
 * {@link Command} with support to select the model elements touched by the
 * command.
 * 
 * @see SelectionCommand
 * @see SelectionCommand#getSelection(Set, int)
 * 
 */
public abstract class ModifyElementCommand extends Command implements
        SelectionCommand {

    protected EObject element;

    /**
     * The element is fixed at construction and is the object added to the selection after
     * execution.
     */
    public ModifyElementCommand(String label, EObject element) {
        super(label);
        this.element = element;
    }

    /**
     * Final so that first execution and redo always run the same code. Subclasses put their change
     * in redo().
     */
    public final void execute() {
        redo();
    }

    public void getSelection(Set toSelect, int detail) {
        toSelect.add(element);
    }

    public EObject getElement() {
        return element;
    }
}
