package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.core.util.Pair;
import com.ibm.rdm.richtext.model.ModelLocation;

/**
 * A small undoable edit: apply once, reapply after undo, and rollback to undo.
 */
abstract public class MiniEdit {

    protected ModelLocation resultingLocation;

    public MiniEdit() {
    }

    abstract public void apply();

    /**
     * Used to re-apply this command after an undo. 
     */
    public void reapply() {
        apply();
    }
    
    // The final cursor location after this command is applied
    // null = default behavior for the command (which might not restore the selection)
    protected ModelLocation getResultingLocation() {
        return resultingLocation;
    }
    
    // The final selection after this command is run; by default an empty range
    // at the resulting location.
    public Pair<ModelLocation, ModelLocation> getResultingRange() {
        ModelLocation pos = getResultingLocation();
        return new Pair<ModelLocation, ModelLocation>(pos, pos);
    }

    abstract public boolean canApply();
    
    abstract public void rollback();

    /**
     * Sets the caret location that getResultingLocation returns.
     */
    public void setResultingLocaiton(ModelLocation location) {
        resultingLocation = location;
    }
}
