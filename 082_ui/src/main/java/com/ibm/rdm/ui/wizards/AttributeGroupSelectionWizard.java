/*
 * Puts a single attribute-group selection page in a wizard and applies the checked style entries
 * to one element as a command. The constructor builds the page from the element, content type and
 * project. addPages registers the page and then initializes it. performFinish reads the page's
 * selected entries and executes a SetAttributeGroupsCommand on the supplied command stack.
 */
package com.ibm.rdm.ui.wizards;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.StyleEntry;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.attribute.commands.SetAttributeGroupsCommand;

import java.util.Collection;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

public class AttributeGroupSelectionWizard extends Wizard{

	private Element element;
	private CommandStack commandStack;
	private AttributeGroupStyleSelectionPage attributeGroupStyleSelectionPage = null;
	private Project project;
	
	public AttributeGroupSelectionWizard(Element element, CommandStack commandStack, String contentType, Project project) {
		super();
		this.element = element;
		this.commandStack = commandStack;
		this.project = project;
		attributeGroupStyleSelectionPage =
			new AttributeGroupStyleSelectionPage(element, contentType, project);
		setWindowTitle(RDMUIMessages.AttributeGroupSelectionWizard_selection);
	}

	public Element getElement() {
		return element;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	public Project getProject() {
		return project;
	}
	
	public void addPages() {
		attributeGroupStyleSelectionPage.setTitle(
				RDMUIMessages.AttributeGroupSelectionWizard_modify);
		attributeGroupStyleSelectionPage.setDescription(
				RDMUIMessages.AttributeGroupSelectionWizard_specify);
		addPage(attributeGroupStyleSelectionPage);
		// init runs after addPage on purpose: with a null content type, init reads the content
		// type from the wizard's first page, so the page must already belong to this wizard.
		attributeGroupStyleSelectionPage.init();
	}

	protected void updateAllAttributeGroups() {
		Collection<StyleEntry> styleEntries = attributeGroupStyleSelectionPage
				.getSelectedStyleEntries();
		// Going through the command stack instead of editing the element directly puts the change
		// on that stack's history.
		commandStack.execute(new SetAttributeGroupsCommand(element, styleEntries));
	}

	protected AttributeGroupStyleSelectionPage getAttributeGroupStyleSelectionPage()
	{
		// Returns null when no page is registered under that name or the page has another type.
		IWizardPage page = this.getPage(AttributeGroupStyleSelectionPage.NAME);
		if ( page instanceof AttributeGroupStyleSelectionPage )
			return (AttributeGroupStyleSelectionPage)page;
		return null;
	}


	public boolean performFinish() {
		updateAllAttributeGroups();
		// Always reports success, so the wizard closes once the command has run.
		return true;
	}

}
