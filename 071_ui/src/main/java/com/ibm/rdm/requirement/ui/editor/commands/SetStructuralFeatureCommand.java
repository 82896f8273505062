/*
 * Undoable command that sets one EMF structural feature on an object. The short constructor
 * records the feature's prior value, or the UNSET marker when the feature was not set, so undo can
 * restore either the old value or the unset state. Undo and redo can optionally suspend
 * notification delivery around the change, while execute always delivers notifications.
 */
package com.ibm.rdm.requirement.ui.editor.commands;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.gef.commands.Command;

public class SetStructuralFeatureCommand extends Command {
    /**
     * Marker compared by identity, distinct from every real value including null; it means the
     * feature had no set value.
     */
    private static final Object UNSET = new Object();
    private Object before;
    private Object after; 
    private EStructuralFeature feature;
    private boolean disableEventsOnUndoRedo;
    private EObject element;

    public SetStructuralFeatureCommand(String label, EObject element, EStructuralFeature feature, Object after) {
        // Here notifications are delivered on undo and redo because the flag is passed as false.
        this(label, element, feature, after, element.eIsSet(feature) ? element.eGet(feature) : UNSET, false);
    }

    public SetStructuralFeatureCommand(String label, EObject element, EStructuralFeature feature, Object after, Object before, boolean disableEventsOnUndoRedo) {
        super(label);
        this.element = element;
        this.feature = feature;        
        this.after = after;
        this.before = before;
        this.disableEventsOnUndoRedo = disableEventsOnUndoRedo;
    }
    
    public void redo() {
        if (disableEventsOnUndoRedo) {
            element.eSetDeliver(false);
        }
        try {
            element.eSet(feature, after);
        } finally {
            if (disableEventsOnUndoRedo) {
                element.eSetDeliver(true);
            }
        }
    }
    
    public void execute() {
        element.eSet(feature, after);
    }
    
    public void undo() {
        if (disableEventsOnUndoRedo) {
            element.eSetDeliver(false);
        }
        try {
            if (before == UNSET) {
                element.eUnset(feature);
            } else {
                element.eSet(feature, before);
            }
        } finally {
            if (disableEventsOnUndoRedo) {
                element.eSetDeliver(true);
            }
        }      
    }

}
