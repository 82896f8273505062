/*
 * A form field for picking the template that supplies a new artifact's initial content, which
 * keeps the chosen template's URL. Clicking the button first checks that a repository and a
 * project are known. If the repository is reachable, it opens a selection dialog filtered by the
 * content type and extra conditions. The dialog result sets the field's text and templateURL
 * together. Switching to a different project takes that project's repository, enables the button
 * only when a project is present, and clears any selection. The no-template message serves as the
 * empty marker in the text field.
 */
package com.ibm.rdm.ui.widget;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.template.TemplateEntry;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.dialogs.TemplateSelectionDialog;

import java.net.URL;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class TemplateChooser extends AbstractResourceChooser {

	private Repository repository;
	private Project project;
	
	private String contentType;
	
	/**
	 * URL of the last template confirmed in the dialog; null means none, and the field then shows
	 * the no-template message.
	 */
	private URL templateURL = null;

	private String[] additionalConditions;

	public TemplateChooser(Composite parent, int style, int labelWidth, Project project) {
		// The label given to the superclass is empty and is replaced by the initial-content
		// message just below.
		super(parent, style, labelWidth, ""); //$NON-NLS-1$
		this.setProject(project);
		setLabelValue(RDMUIMessages.TemplateChooser_Initial_Artifact_Content);
		chooserButton.setText(""); //$NON-NLS-1$
		chooserButton.setImage(Icons.TEMPLATE_CHOOSER_BUTTON.createImage());
		Color bg = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
		Color fg = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
		resourceText.setBackground(bg);
		resourceText.setForeground(fg);
		setFieldEnabled(false);
		// The field starts disabled with the no-template message, matching the null templateURL.
		setResourceValue(RDMUIMessages.TemplateChooser_No_Template_Selected);
	}
	
	public void setRepository(Repository repo) {
		if (repo == null) {
			return;
		}
	}

	protected SelectionListener getButtonSelectionListener() {
			SelectionListener selectionListener = new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					super.widgetSelected(e);
					// Checks run in order: repository first, then project, each with its own error
					// and no dialog. If isRepositoryAccessible returns false, nothing further
					// happens.
					if (repository == null) {
						showErrorMessage(RDMUIMessages.TemplateChooser_Add_Repo, RDMUIMessages.TemplateChooser_Add_Repo_Before);
					}
					else if (project == null) {
						showErrorMessage(RDMUIMessages.TemplateChooser_Select_Project, RDMUIMessages.TemplateChooser_Select_Project_Before);
					}
					else if (isRepositoryAccessible(repository.getUrl())) {
						TemplateSelectionDialog d = new TemplateSelectionDialog(getShell(), project, contentType,
								additionalConditions);
						String resourceValue = getResourceValue();
						// The no-template message is not a template name, so it is never passed as
						// the initial selection; any other text preselects that entry.
						if(! RDMUIMessages.TemplateChooser_No_Template_Selected.equals(resourceValue)) {
							d.setInitialSelection(resourceValue);
						}
						d.setBlockOnOpen(true);
						// Cancel leaves both URL and text unchanged; OK with no result, or with a
						// result lacking a URL, clears both.
						if (d.open() == Window.OK) {
							TemplateEntry result = d.getResult();
							if (result != null && result.getUrl() != null) {
								templateURL = result.getUrl();
								setResourceValue(result.getShortName());
							}
							else {
								templateURL = null;
								setResourceValue(RDMUIMessages.TemplateChooser_No_Template_Selected);
							}
						}
					}
				}
			};
			return selectionListener;
	}

	public void setProject(Project project) {
		// Passing the same project reference does nothing and keeps the current template. Any
		// change clears it. When the new project is null, the previous repository stays set but
		// the button is disabled.
		if(this.project != project) {
			this.project = project;
			if(this.project != null) {
				this.repository = this.project.getRepository();
			}
			if(this.project != null) {
				setButtonEnabled(true);
			}else {
				setButtonEnabled(false);
			}
			setResourceValue(RDMUIMessages.TemplateChooser_No_Template_Selected);
			templateURL = null;
		}
	}
	
	public void setContentType(String ct) {
		contentType = ct;
	}

	public URL getTemplateURL() {
		return templateURL;
	}
	
	/**
	 * Clears the URL and the text together so getTemplateURL and the field keep agreeing.
	 */
	public void resetTemplateURL() {
		templateURL = null;
		setResourceValue(RDMUIMessages.TemplateChooser_No_Template_Selected);
	}
	
	public void setAdditionalConditions(String[] additionalConditions) {
		// Read only when the dialog is next opened, as is contentType, so changes apply to later
		// clicks.
		this.additionalConditions = additionalConditions;
	}
}
