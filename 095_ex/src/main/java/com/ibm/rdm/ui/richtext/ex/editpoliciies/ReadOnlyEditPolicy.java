/*
 * Block edit policy for flow containers that turns every request it would forward to its parent
 * into an unexecutable command.
 */
package com.ibm.rdm.ui.richtext.ex.editpoliciies;

import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.ui.richtext.editpolicies.BlockEditPolicy;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;

public class ReadOnlyEditPolicy extends BlockEditPolicy<FlowContainer> {

    protected Command forwardToParent(Request request) {
        return UnexecutableCommand.INSTANCE;
    }
}
