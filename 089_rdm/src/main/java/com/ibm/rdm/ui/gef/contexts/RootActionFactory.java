/*
 * Registers the standard undo, redo, select-all, delete, save and print actions, each built for
 * the editor part found through the service's context.
 */
package com.ibm.rdm.ui.gef.contexts;

import org.eclipse.gef.ui.actions.DeleteAction;
import org.eclipse.gef.ui.actions.PrintAction;
import org.eclipse.gef.ui.actions.RedoAction;
import org.eclipse.gef.ui.actions.SaveAction;
import org.eclipse.gef.ui.actions.SelectAllAction;
import org.eclipse.gef.ui.actions.UndoAction;
import org.eclipse.ui.IEditorPart;

/**
 * Creates and registers new standard instances of actions that the
 * {@link RootContext} can host.
 */
public class RootActionFactory {

    /**
     * Each action except SelectAllAction is registered with a second number whose meaning is
     * defined by ActionService.
     */
    public static void contributeActions(ActionService actionService){
        IEditorPart editorPart = actionService.getContext().findAdapter(IEditorPart.class);
        actionService.registerAction(new UndoAction(editorPart), 3);
        actionService.registerAction(new RedoAction(editorPart), 3);
        actionService.registerAction(new SelectAllAction(editorPart));
        actionService.registerAction(new DeleteAction(editorPart), 4);
        actionService.registerAction(new SaveAction(editorPart), 9);
        actionService.registerAction(new PrintAction(editorPart), 5);
    }
}
