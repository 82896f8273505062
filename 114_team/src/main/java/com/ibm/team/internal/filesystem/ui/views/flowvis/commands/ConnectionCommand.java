/*
 * Moves one end or both ends of a flow connection. The old ends are captured at construction and
 * the new ones are set before execution; createAndExecute then queues paired values for the
 * connection's ends and for the incoming and outgoing lists of each affected node, and runs them.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.commands;

import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisConnection;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisNode;

import java.util.Collection;

public class ConnectionCommand extends FlowVisCommand {

    private FlowVisNode oldSource;
    private FlowVisNode newSource;
    private FlowVisNode oldTarget;
    private FlowVisNode newTarget;
    private FlowVisConnection connection;
    
 
    public ConnectionCommand(FlowVisConnection connection, String label) {
        this.connection = connection;
        oldSource = connection.getSource();
        oldTarget = connection.getTarget();
        setLabel(label);
    }
    
    /**
     * A null source is always allowed; otherwise a self-loop or a second connection to the same
     * target is refused.
     */
    public static boolean canExecute(FlowVisNode source, FlowVisNode target) {
        if (source != null) {
            if (source.equals(target))
                return false;

            // Prevent multiple connections between same nodes
            for (FlowVisConnection c : source.getOutgoing()) {
                if (c.getTarget().equals(target))
                    return false;
            }
        }

        return true;
    }
    
    public boolean canExecute() {
        // Checks the new source, or the kept old source when only the target moves, against the
        // new target.
        return canExecute(newSource != null ? newSource : oldSource, newTarget);
    }
    
    protected void createAndExecute() {
        add(new UpdateArg(connection, FlowVisConnection.PropertyId.SOURCE, oldSource, newSource));
        add(new UpdateArg(connection, FlowVisConnection.PropertyId.TARGET, oldTarget, newTarget));
        
        // Change descriptions for adding and for removing this one connection, reused by every
        // list update below.
        Collection[] add = addRemove(connection, null);
        Collection[] remove = addRemove(null, connection);
        if (oldTarget != null) {
            // The old target drops the connection, so the incoming list moves from the "added"
            // state to the "removed" state. The new ends do the reverse.
            add(new UpdateArg(oldTarget, FlowVisNode.PropertyId.INCOMING, add, remove));
        }
        
        // The old source only loses the connection when a new source replaces it; with no new
        // source only the target moves.
        if (oldSource != null && newSource != null) {
            add(new UpdateArg(oldSource, FlowVisNode.PropertyId.OUTGOING, add, remove));
        }
        
        if (newSource != null) {
            add(new UpdateArg(newSource, FlowVisNode.PropertyId.OUTGOING, remove, add));
        }
        
        if (newTarget != null) {
            add(new UpdateArg(newTarget, FlowVisNode.PropertyId.INCOMING, remove, add));
        }
        
        execute();
  
    }

     
    /**
     * Must be set before createAndExecute, which reads the new ends when it builds its updates.
     */
    public void setNewSource(FlowVisNode newSource) {
        this.newSource = newSource;
    }

    public void setNewTarget(FlowVisNode newTarget) {
        this.newTarget = newTarget;
    }

    public FlowVisNode getNewSource() {
        return newSource;
    }

    public FlowVisNode getOldSource() {
        return oldSource;
    }

    public FlowVisNode getOldTarget() {
        return oldTarget;
    }

}
