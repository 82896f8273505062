/*
 * An undoable change to one EMF feature of an element. For a single-valued feature the value is
 * replaced, and undo restores the earlier value or unsets the feature. For a many-valued feature
 * the value is appended, and undo removes it.
 */
package com.ibm.rdm.ui.attribute.commands;

import com.ibm.rdm.ui.gef.commands.ModifyElementCommand;

import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class SetAttributeCommand extends ModifyElementCommand {
	
	/**
	 * Marks a feature that was unset at construction, so undo calls eUnset instead of writing back
	 * a value.
	 */
	private static final Object UNSET = new Object();
	
	private Object before;
	private Object after;
	private EStructuralFeature feature;

	public SetAttributeCommand(String name, EObject element, EStructuralFeature feature, Object value) {
		super(name, element);
		this.feature = feature;
		after = value;
		// The earlier value is captured when the command is built, not when it runs.
		if(!feature.isMany() && element.eIsSet(feature)){
			before = element.eGet(feature);
		} else {
			before = UNSET;
		}
	}
	
	@SuppressWarnings("unchecked")
	public void redo() {
		if (feature.isMany()) {
			((Collection)element.eGet(feature)).add(after);
		} else {
			element.eSet(feature, after);
		}
	}

	@SuppressWarnings("unchecked")
	public void undo() {
		if (feature.isMany()) {
			((Collection)element.eGet(feature)).remove(after);
		} else {
			if(before == UNSET) {
				element.eUnset(feature);
			} else {
				element.eSet(feature, before);
			}
		}
	}

}
