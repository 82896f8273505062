/*
 * Shows a tag panel seeded with the tags already assigned, plus a button that clears the panel's
 * selection, and hands the panel's selection back through getSelectedTags. Scope defaults to
 * private; the five-argument constructor replaces it, and it decides which panel constructor is
 * used. Building the area creates the panel first, then gives it the project and its repository
 * before the panel initializes itself.
 */
package com.ibm.rdm.ui.tag.dialogs;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.Tag.Scope;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.TagUIPlugin;
import com.ibm.rdm.ui.tag.widget.GeneralTagPanel;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * A dialog to apply tag to selected artifacts
 */
public class TagSelectionDialog extends StatusDialog
{

	protected Project project;

	protected List<Tag> tags;

	protected GeneralTagPanel panel;

	protected Scope scope;
	
	/**
	 * The tags added
	 */
	public List<Tag> addedTags;
	
	/**
	 * The tags removed
	 */
	public List<Tag> removedTags;

	/**
	 * @param parentShell
	 */
	public TagSelectionDialog(Shell parentShell, Project project, List<Tag> assignedTags, String title) 
	{
		super(parentShell);
		this.project = project;
        this.tags = assignedTags;
        scope = Scope.PRIVATE;
		setTitle(title);
	}

	
	public TagSelectionDialog(Shell parentShell, Project project, List<Tag> assignedTags, String title, Scope scope) 
	{
		this(parentShell, project, assignedTags, title);	
		this.scope = scope;
	}
	
	/**
	 * Create the dialog content.
	 */
	protected Control createDialogArea(Composite parent)
	{
		// One column stacks the tag panel above the clear button.
		parent.setLayout(new GridLayout(1, false));		
		// create the tag panel
		createWorkArea(parent);
		initialize();
		PlatformUI.getWorkbench().getHelpSystem().setHelp(panel, TagUIPlugin.SELECT_SHARED_TAG_CSH);
		// The panel itself, not a wrapper composite, is returned as the dialog area.
		return panel;
	}
	
	protected void updateButtonsEnableState(IStatus status) {
		super.updateButtonsEnableState(status);
		// Button id 0 is the JFace OK button; its state is set from permissions after the
		// superclass update, so the status severity no longer decides it, and either permission is
		// enough.
		boolean canCreateTag = 
			(project != null && project.getPermission("com.ibm.rrs.saveResource").getIsAllowed()) //$NON-NLS-1$
        	|| project.getPermission("com.ibm.rrs.savePrivateTag").getIsAllowed(); //$NON-NLS-1$
		getButton(0).setEnabled(canCreateTag);
	}


	protected void initialize() {
		panel.setRepository(project.getRepository());
		panel.setProject(project);
		panel.initialize();
	}

	protected void createWorkArea(Composite parent) 
	{
		// Private scope uses the panel constructor without a scope argument; any other scope is
		// passed through.
		if (scope == Scope.PRIVATE)
			panel = new GeneralTagPanel(parent, project, tags, SWT.NONE );
		else
			panel = new GeneralTagPanel(parent, project, tags, SWT.NONE, scope );
		
		Button clearSelectionButton = new Button(parent, SWT.PUSH);
		clearSelectionButton.setText(TagUIMessages.TagSelectionDialog_Clear_Selection);
		
		clearSelectionButton.addSelectionListener(new SelectionListener() 
		{
			public void widgetDefaultSelected(SelectionEvent e) 
			{
			}

			public void widgetSelected(SelectionEvent e) 
			{
				panel.clearSelection();
			}
		});
	}
	
	/**
	 * Reads from the panel, so it must be called after the dialog area has been built.
	 */
	public List<Tag> getSelectedTags()
	{
		return this.panel.getSelectedTags();
	}
	
	public String getSelectedTagsResourceName()
	{
		return this.panel.getSelectedTagsResourceName();
	}

	
	
}
