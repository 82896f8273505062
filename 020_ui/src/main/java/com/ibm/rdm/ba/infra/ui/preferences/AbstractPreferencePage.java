package com.ibm.rdm.ba.infra.ui.preferences;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A preference page made of field editors, which subclasses add in {@link #addFields(Composite)}.
 */
public abstract class AbstractPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	protected AbstractPreferencePage() {
		// GRID lays all the field editors out in one grid whose columns fit the widest editor.
		super(GRID);
	}

	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		// Subclasses add their fields to this single parent.
		addFields(getFieldEditorParent());
	}

	/**
	 * Adds the page's fields to the parent.
	 */
	protected abstract void addFields(Composite parent);

	/**
	 * Adds a field editor of the page (made public so helpers can add fields).
	 */
	@Override
	public void addField(FieldEditor editor) {
		// This widens the inherited protected method to public.
		super.addField(editor);
	}

	/**
	 * Associates help with the page; none by default.
	 */
	protected void initHelp() {
	}
}
