/*
 * Collects a new tag's name and description like its parent dialog, and adds a row where the user
 * picks shared or personal scope. Which choices are enabled depends on two project permissions
 * checked when the controls are built. The picked value is kept in this class's own scope field,
 * which getTagScope returns in place of the parent's fixed public scope.
 */
package com.ibm.rdm.ui.tag.dialogs;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.tag.Tag.Scope;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.tag.TagUIMessages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * This class is for creating general tags, either shared or personal,
 * depending on the user's permissions in the project.
 */
public class NewGeneralTagDialog extends NewPublicTagDialog 
{	
	Button sharedRadio;
	/**
	 * Hides the parent's scope field and stays null until createOptionalControls runs, so
	 * getTagScope gives null before the dialog area exists.
	 */
	Scope scope;
	/**
	 * @param parentShell
	 */
	public NewGeneralTagDialog(Shell parentShell, Project project) 
	{
		super(parentShell, project, Scope.PRIVATE);
		setTitle(TagUIMessages.TagDialog_New_General_Title);
	}
	 
	@Override
	protected void createOptionalControls(Composite parent)
	{
		// The label and the two radios take the three grid columns of the parent layout, forming
		// one row.
		Label type = new Label(parent, SWT.NONE);
		type.setText(TagUIMessages.TagSelectionDialog_Tag_Scope_Label);
		GridData gridData = new GridData(GridData.BEGINNING, GridData.CENTER,
				false, false);
		type.setLayoutData(gridData);

		gridData = new GridData(GridData.BEGINNING, GridData.CENTER, true, false);
		
		sharedRadio = new Button(parent, SWT.RADIO);
		sharedRadio.setText(TagUIMessages.TagSelectionDialog_Shared_Radio);
		gridData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
		sharedRadio.setLayoutData(gridData);
		// Permission to save resources decides whether shared tags are offered at all.
		boolean	writer = project.getPermission("com.ibm.rrs.saveResource").getIsAllowed(); //$NON-NLS-1$
		
		Button personalRadio = new Button(parent, SWT.RADIO);
		personalRadio.setText(TagUIMessages.TagSelectionDialog_Personal_Radio);		
		gridData = new GridData(GridData.BEGINNING, GridData.CENTER, true, false);
		personalRadio.setLayoutData(gridData);
		boolean canCreatePrivateTag = project.getPermission("com.ibm.rrs.savePrivateTag").getIsAllowed(); //$NON-NLS-1$

		if (writer)
		{			
			sharedRadio.setSelection(true);
			scope = Scope.PUBLIC;
			// SWT also sends a selection event to a radio when it is deselected, so this one
			// listener covers both buttons: picking personal fires it on the shared button with
			// getSelection false, giving PRIVATE.
			sharedRadio.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
				}
	
				public void widgetSelected(SelectionEvent e) {
					scope = ((Button) e.widget).getSelection() ? Scope.PUBLIC
							: Scope.PRIVATE;
				}
			});
			if (!canCreatePrivateTag)
				personalRadio.setEnabled(false);
		} 
		else
		{
			// Without write permission only personal tags can be made, so shared is disabled and
			// personal is preselected, with scope set to match.
			sharedRadio.setEnabled(false);
			personalRadio.setSelection(true);
			scope = Scope.PRIVATE;
		}
	}
	
	protected boolean tagNameExists(String tagName)
	{		
		return ! TagUtil.getInstance().isTagNameUnique(project, tagName);
	}
	
	public Scope getTagScope()
	{
		return scope;
	}
}
