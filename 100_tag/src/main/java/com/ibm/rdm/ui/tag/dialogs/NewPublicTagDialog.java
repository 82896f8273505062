/*
 * Collects a tag name and description in a status dialog and checks the name when OK is pressed.
 * Building the area first calls initializeValues, then creates the name row, the
 * createOptionalControls hook and the description area, so subclasses can preload values and add
 * rows. Edits clear any shown error, and okPressed closes the dialog only when validate leaves an
 * OK status.
 */
package com.ibm.rdm.ui.tag.dialogs;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.tag.Tag.Scope;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.tag.TagUIMessages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The dialog for user to create a new tag.
 * 
 */
public class NewPublicTagDialog extends StatusDialog
{	
	/**
	 * Starts empty so the text fields get a non-null value; initializeValues can replace both
	 * before the controls are created, which is how a subclass preloads an existing tag.
	 */
	protected String tagName = new String();
	protected String tagDescription = new String();
	protected Project project;

	protected Scope scope;

	private Label nameLabel;
	private Text nameText;
	private Label descLabel;
	private Text descriptionText;

	public NewPublicTagDialog(Shell shell, Project project, Scope scope)
	{
		super(shell);
		this.scope = scope;
		setShellStyle(getShellStyle() |SWT.RESIZE);
		setStatusLineAboveButtons(true);
		this.project = project;
		setTitle(TagUIMessages.NewPublicTagDialog_title);
	}

	/**
	 * Create the dialog content.
	 */
	protected Control createDialogArea(Composite parent)
	{
		Composite composite = (Composite) super.createDialogArea(parent);

		// Three columns: a label in the first and an input spanning the other two.
		GridLayout layout = new GridLayout(3, false);
		composite.setLayout(layout);
		GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, true);
		composite.setLayoutData(layoutData);

		// Must run before the controls are built, because the name and description controls copy
		// tagName and tagDescription into their text fields.
		initializeValues();

		createNameControl(composite);
		
		createOptionalControls(composite);

		createDescriptionControl(composite);

		return composite;
	}
	
	protected void createOptionalControls(Composite parent)
	{
		
	}

	protected void initializeValues()
	{

	}

	protected void createDescriptionControl(Composite composite)
	{
		descLabel = new Label(composite, SWT.NONE);
		descLabel.setText(TagUIMessages.NewPublicTagDialog_description_text);

		descriptionText = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.BORDER);
		descriptionText.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				tagDescription = ((Text) e.widget).getText();
				// After an error or warning, any edit resets the status to OK so the message
				// clears and OK is enabled again; the name is checked again only on OK.
				if (!(NewPublicTagDialog.this.getStatus().isOK()))
				{
					IStatus status = new Status(Status.OK, "com.ibm.rdm.ui.tag", ""); //$NON-NLS-1$ //$NON-NLS-2$
					updateButtonsEnableState(status);
					updateStatus(status);
				}
			}
		});
		GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, true);
		// Spans three rows; the two blank labels below fill column one of the two rows under the
		// description label, keeping the grid aligned.
		layoutData.verticalSpan = 3;
		layoutData.horizontalSpan = 2;
		layoutData.heightHint = 145;
		descriptionText.setText(tagDescription);
		descriptionText.setLayoutData(layoutData);

		Label label = new Label(composite, SWT.NONE);
		label.setText(""); //$NON-NLS-1$
		label = new Label(composite, SWT.NONE);
		label.setText(""); //$NON-NLS-1$

	}

	protected void createNameControl(Composite composite)
	{

		nameLabel = new Label(composite, SWT.NONE);
		nameLabel.setText(TagUIMessages.NewPublicTagDialog_name_label);

		nameText = new Text(composite, SWT.BORDER);
		nameText.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				tagName = ((Text) e.widget).getText();
				if (!(NewPublicTagDialog.this.getStatus().isOK()))
				{
					IStatus status = new Status(Status.OK, "com.ibm.rdm.ui.tag", ""); //$NON-NLS-1$ //$NON-NLS-2$
					updateButtonsEnableState(status);
					updateStatus(status);
				}
			}
		});
		GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, false);
		layoutData.horizontalSpan = 2;
		layoutData.widthHint = 220;
		nameText.setLayoutData(layoutData);
		// Setting the text fires the modify listener above, which writes the same value back into
		// tagName.
		nameText.setText(tagName);
		nameText.setFocus();
	}

	/**
	 * Usable only after createDialogArea, since nameLabel is null before.
	 */
	public void setNameLabel(String name)
	{
		nameLabel.setText(name);
	}

	public void setDescriptionLabel(String description)
	{
		descLabel.setText(description);
	}

	public String getTagName()
	{
		return tagName;
	}

	public String getTagDescription()
	{
		return tagDescription;
	}
	
	protected void validate()
	{
		IStatus status = new Status(Status.OK, "com.ibm.rdm.ui.tag", "");
		// The trimmed name is stored back, so getTagName returns it without surrounding spaces;
		// for example "  urgent " becomes "urgent" and passes the empty check.
		tagName = tagName.trim();
		if (tagName.length() == 0)
			status = new Status(IStatus.ERROR, "com.ibm.rdm.ui.tag", TagUIMessages.NewPublicTagDialog_Enter_Tag_Name);
		else if (!validateTagName(tagName))
			status = new Status(IStatus.ERROR, "com.ibm.rdm.ui.tag", TagUIMessages.NewPublicTagDialog_invalid_name);
		else if (tagNameExists(tagName))
		{
			// For an existing name the user is asked whether to go on; answering yes keeps the OK
			// status set at the top, answering no sets a warning, which is not OK and keeps the
			// dialog open.
			if (!MessageDialog.openQuestion(
					this.getShell(), 
					TagUIMessages.Warning,
					TagUIMessages.NewPublicTagDialog_tag_exists))
				status = new Status(IStatus.WARNING, "com.ibm.rdm.ui.tag", "");
		} 
		else
			status = new Status(IStatus.OK, "com.ibm.rdm.ui.tag", "");
		updateButtonsEnableState(status);
		updateStatus(status);
	}

	/**
	 * Return true if the tag name matches an existing tag. 
	 */
	protected boolean tagNameExists(String tagName)
	{
		return ! TagUtil.getInstance().isTagNameUnique(project, tagName);
	}
	
	protected boolean validateTagName(String tagName)
	{
	    return TagUtil.getInstance().isTagNameValid(tagName);
	}
	
	protected void okPressed()
	{
		// Closes only when validate leaves an OK status; errors and warnings keep the dialog open
		// with the message shown.
		validate();
		if (getStatus().isOK())
			super.okPressed();
	}
	
	/**
	 * Public here whatever scope was passed to the constructor; NewGeneralTagDialog overrides
	 * this.
	 */
	public Scope getTagScope()
	{
		return Scope.PUBLIC;
	}
}
