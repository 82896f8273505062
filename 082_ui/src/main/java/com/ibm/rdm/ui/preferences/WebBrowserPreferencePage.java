/*
 * Preference page with a single checkbox for using the internal web browser, backed by one boolean
 * key in the plug-in's preference store. The checkbox is loaded from the store when the controls
 * are built, reset to the store's default by performDefaults, and written back to the store by
 * performOk.
 */
package com.ibm.rdm.ui.preferences;

import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class WebBrowserPreferencePage extends PreferencePage implements
IWorkbenchPreferencePage {

	protected Button internalButton;
	protected boolean initialInternal;
	
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, true);
		composite.setLayout(layout);			
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(layoutData);
		
		createInternalExternalArea(composite);
		
		parent.pack();
		parent.layout(true);
		return composite;
	}
	
	protected void createInternalExternalArea(Composite parent) {
		Label useInternalBrowserTitle = new Label(parent, SWT.NONE);
		useInternalBrowserTitle.setText(RDMUIMessages.WebBrowserPreferencePage_internal_text);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		useInternalBrowserTitle.setLayoutData(layoutData);
		
		// An empty label serves as a spacer row between the title and the checkbox.
		Label space = new Label(parent, SWT.NONE);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		space.setLayoutData(layoutData);		
		
		internalButton = new Button(parent, SWT.CHECK);
		internalButton.setText(RDMUIMessages.WebBrowserPreferencePage_internal_label);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		internalButton.setLayoutData(layoutData);		

		IPreferenceStore store = RDMUIPlugin.getDefault().getPreferenceStore();
		initialInternal = store.getBoolean("com.ibm.rdm.ui.webbrowser.useinternal");
		internalButton.setSelection(initialInternal);
		
		// The help context is attached to the whole area, not just the checkbox.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
				RDMUIPlugin.PREFERENCES_CSH);
	}
	
	protected void performDefaults() {
		IPreferenceStore store = RDMUIPlugin.getDefault().getPreferenceStore();
		
		// Only the checkbox shows the default; the stored value stays unchanged until performOk
		// writes it.
		internalButton.setSelection(store.getDefaultBoolean("com.ibm.rdm.ui.webbrowser.useinternal"));

		super.performDefaults();
	}
	
	public boolean performOk() {
		IPreferenceStore store = RDMUIPlugin.getDefault().getPreferenceStore();

		store.setValue("com.ibm.rdm.ui.webbrowser.useinternal",
				internalButton.getSelection());
				
		return super.performOk();
	}
	
	/**
	 * Nothing to initialize; each method fetches the preference store itself.
	 */
	public void init(IWorkbench workbench) {
	}
}
