package com.ibm.rdm.ui.gef.commands;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * GEF command to change the value of a single-valued structural feature (EAttr
 * or EReference) in a model element.
 * <p>
 * This command will attempt to remember the beginning state of the property
 * upon construction and restore the property back to that value on undo.
 */
public class SetStructuralFeatureCommand extends ModifyElementCommand {

    /**
     * Sentinel that tells an unset feature apart from one explicitly set to null, so undo can
     * restore the exact original state.
     */
    private static final Object UNSET = new Object();

    private EStructuralFeature feature;

    private Object after;
    private Object before;

    public SetStructuralFeatureCommand(String label, EObject element,
            EStructuralFeature feature, Object value) {
        super(label, element);
        this.feature = feature;
        this.after = value;
        // The before value is captured at construction, not at execute time. Constructing the
        // command late or reusing it would undo to a stale value.
        this.before = getBeforeValue();
    }

    protected Object getBeforeValue() {
        if (this.element.eIsSet(this.feature)) {
            return this.element.eGet(this.feature);
        }
        else {
            return UNSET;
        }
    }

    public void redo() {
        element.eSet(feature, after);
    }

    public void undo() {
        if (before == UNSET) {
            // the feature was not set before, so restore the unset state
            element.eUnset(feature);
        }
        else {
            element.eSet(feature, before);
        }
    }
}
