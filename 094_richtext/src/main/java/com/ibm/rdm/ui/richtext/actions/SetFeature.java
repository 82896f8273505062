/*
 * Undoable edit that sets one EMF feature on a flow model object. apply saves the current value
 * before writing the new one, so that rollback can restore it. reapply writes the new value again
 * without saving anything, so apply must run before rollback.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.ui.richtext.commands.MiniEdit;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Sets a feature on a flow type.
 */
public class SetFeature extends MiniEdit {
	
	private EObject obj;
	private EStructuralFeature feature;
	private Object oldVal;
	private Object newVal;
	
	public SetFeature(String label, FlowType type, EStructuralFeature feature, Object value) {
		this.obj = type;
		this.feature = feature;
		this.newVal = value;
	}

	/**
	 * @see com.ibm.rdm.ui.richtext.commands.MiniEdit#apply()
	 */
	public void apply() {
		// The value is saved here, not in the constructor, so rollback restores the value the
		// feature had when the edit was applied.
		oldVal = obj.eGet(feature);
		reapply();
	}
	
	/**
	 * @see com.ibm.rdm.ui.richtext.commands.MiniEdit#canApply()
	 */
	public boolean canApply() {
		return true;
	}
	
	/**
	 * @see com.ibm.rdm.ui.richtext.commands.MiniEdit#reapply()
	 */
	public void reapply() {
		obj.eSet(feature, newVal);
	}
	
	/**
	 * @see com.ibm.rdm.ui.richtext.commands.MiniEdit#rollback()
	 */
	public void rollback() {
		obj.eSet(feature, oldVal);
	}
}
