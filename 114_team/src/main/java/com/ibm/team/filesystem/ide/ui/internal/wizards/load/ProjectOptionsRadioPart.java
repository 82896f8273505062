/*
 * Shows three radio buttons that choose how Eclipse projects are made for loaded content, and
 * keeps the choice in sync with the load input. Each button's selection listener writes its int
 * code (0, 1 or 2) into a shared WritableValue. A value-change listener on that value then selects
 * the matching button and clears the other two. The constructor seeds the value from the input.
 * connectToInput, called after construction, binds the value to the input's property and also
 * writes each change back through setEclipseSpecificOptions.
 */
package com.ibm.team.filesystem.ide.ui.internal.wizards.load;

import com.ibm.team.filesystem.ide.ui.internal.util.JFaceObservables;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ProjectOptionsRadioPart {
	
	/**
	 * Codes shared with the input's eclipse-specific options: 1 makes projects for the selected
	 * folders, 2 finds and loads existing Eclipse projects, and 0 makes none.
	 */
	private static final int CREATE_PROJECTS_FOR_SELECTED_FOLDERS = 1;
    private static final int CREATE_PROJECTS_FOR_ECLIPSE_PROJECTS = 2;
    private static final int DO_NOT_CREATE_ECLIPSE_PROJECTS = 0;

	private Button createProjectsForSelectedFolder;
	private Button createNoProjects;
	private Button createProjectsForEclipseProject;
	
	/**
	 * Holds the selected code as an Integer. It is the only state the three buttons and the data
	 * binding share.
	 */
	private final WritableValue value = new WritableValue();
	private final LoadOperationInput loadWizardInput;

	/**
	 * The isSingleFolder flag picks singular or plural wording for all three labels. The columns
	 * argument sets how many grid columns each button spans, so each button sits on its own row.
	 */
	public ProjectOptionsRadioPart(Composite parent, WidgetFactoryContext context, LoadOperationInput input, int columns, boolean isSingleFolder) {
		this.loadWizardInput = input;

		final WidgetToolkit toolkit = context.getToolkit();
		createProjectsForSelectedFolder = toolkit.createButton(parent, isSingleFolder ? 
				Messages.SelectFoldersToLoadPage_createEclipseProject : Messages.SelectFoldersToLoadPage_createEclipseProjects, SWT.RADIO);
		GridDataFactory.defaultsFor(createProjectsForSelectedFolder).grab(true, false).align(SWT.FILL, SWT.CENTER).span(columns, 1).applyTo(createProjectsForSelectedFolder);
		createProjectsForSelectedFolder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The Integer.valueOf box keeps the stored value an Integer, which the equals
				// checks below and the cast in connectToInput need.
				value.setValue(Integer.valueOf(CREATE_PROJECTS_FOR_SELECTED_FOLDERS));
			}
		});

		createProjectsForEclipseProject = toolkit.createButton(parent, isSingleFolder? 
				Messages.SelectFoldersToLoadPage_FindAndLoadEclipseProject : Messages.SelectFoldersToLoadPage_FindAndLoadEclipseProjects, SWT.RADIO);
		GridDataFactory.defaultsFor(createProjectsForEclipseProject).grab(true, false).align(SWT.FILL, SWT.CENTER).span(columns, 1).applyTo(createProjectsForEclipseProject);
		createProjectsForEclipseProject.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				value.setValue(Integer.valueOf(CREATE_PROJECTS_FOR_ECLIPSE_PROJECTS));
			}
		});		
		
		createNoProjects = toolkit.createButton(parent, isSingleFolder ? 
				Messages.SelectFoldersToLoadPage_doNotCreateEclipseProject : Messages.SelectFoldersToLoadPage_doNotCreateEclipseProjects, SWT.RADIO);
		GridDataFactory.defaultsFor(createNoProjects).grab(true, false).align(SWT.FILL, SWT.CENTER).span(columns, 1).applyTo(createNoProjects);
		createNoProjects.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				value.setValue(Integer.valueOf(DO_NOT_CREATE_ECLIPSE_PROJECTS));
			}
		});
		// Radio buttons are also changed in code here, so a model change, not just a click,
		// updates the checked button. The int constants autobox to Integer for equals. For
		// example, a value of 2 checks only the find-and-load button.
		value.addValueChangeListener(new IValueChangeListener() {
			@Override
			public void handleValueChange(ValueChangeEvent event) {
				createProjectsForSelectedFolder.setSelection(value.getValue().equals(CREATE_PROJECTS_FOR_SELECTED_FOLDERS));
				createProjectsForEclipseProject.setSelection(value.getValue().equals(CREATE_PROJECTS_FOR_ECLIPSE_PROJECTS));
				createNoProjects.setSelection(value.getValue().equals(DO_NOT_CREATE_ECLIPSE_PROJECTS));
			}
			
		});
		// This is set after the listener is added so that the starting option is already shown on
		// the buttons.
		value.setValue(input.getEclipseSpecificOptions());
	}
	
	/**
	 * Call this once, after the constructor has set the initial value. Changes made here are
	 * written to the input given to the constructor, while the binding uses the input passed in.
	 */
	public void connectToInput(DataBindingContext dataBindingContext, LoadOperationInput input) {
		IObservableValue createProjectModelValue = JFaceObservables.observeProperty(input, "eclipseSpecificOptions", "com.ibm.team.filesystem.ide.ui.EclipseSpecificOptionsProperty"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // With null strategies, the binding uses the default update strategies in both directions
        // between the widget value and the input property.
        dataBindingContext.bindValue(value, createProjectModelValue, null, null);
        value.addChangeListener(new IChangeListener() {
			public void handleChange(ChangeEvent event) {
				// The stored value must be an Integer for this cast and unboxing to succeed.
				int type = ((Integer)value.doGetValue()).intValue();
				loadWizardInput.setEclipseSpecificOptions(type);				
			}
		});		
	}
}
