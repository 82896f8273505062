/*
 * Plain GEF command that sets one feature of an EMF object, with execute and redo doing the same
 * eSet, and restores the earlier state on undo.
 */
package com.ibm.rdm.ba.ui.diagram.commands;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.gef.commands.Command;

/**
 * Convenience GEF command for simple EAttribute/EReference set.
 *  
 *
 */
public class SetStructuralFeatureCommand extends Command {

	/**
	 * Sentinel meaning the feature was unset beforehand, so undo calls eUnset instead of writing
	 * back a value; it is compared by identity.
	 */
	private static final Object UNSET = new Object();
	
	private Object before;
	private Object after;
	private EStructuralFeature feature;
	private EObject element;
	
	public SetStructuralFeatureCommand(String label, EObject element, EStructuralFeature feature, Object after) {
		// The earlier value is captured here at construction rather than at execute, so changes
		// made between creating and running the command are lost on undo.
		this(label, element, feature, after, element.eIsSet(feature) ? element.eGet(feature) : UNSET);
	}
	
	public SetStructuralFeatureCommand(String label, EObject element, EStructuralFeature feature, Object after, Object before) {
		super(label);
		this.element = element;
		this.feature = feature;
		this.after = after;
		this.before = before;
	}
	
	public void redo() {
		element.eSet(feature, after);
	}

	public void execute() {
		element.eSet(feature, after);
	}

	public void undo() {
		if(before == UNSET) {
			element.eUnset(feature);
		} else {
			element.eSet(feature, before);
		}
	}

	
	
}
