package com.ibm.rdm.ui.gef.commands;

import java.util.Set;

/**
 * A {@link Command} may implement this interface to be able to add selected
 * model elements when the command is being executed as part of an action.
 */
public interface SelectionCommand {

    /**
     * Called to get the elements to select for a selection-aware
     * command.
     * 
     * @param elements
     *            The set of elements to add to the selection.
     * 
     * @param detail
     *            flags describing the type of elements to add.
     */
    public void getSelection(Set elements, int detail);

}
