package com.ibm.rdm.ba.ui.diagram.commands;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.emf.ecore.EObject;

/**
 * An undoable operation that has a result element.
 */
public interface RDCommand extends IUndoableOperation {

    /**
     * Returns the result element of the command, if any.
     * 
     * @return the result element or null
     */
    public EObject getResult();
}
