/*
 * A load-wizard page for choosing folders. It turns on the advanced twistie and, below the
 * copy-file-area combo, adds radio options for making Eclipse projects.
 */
package com.ibm.team.filesystem.ide.ui.internal.wizards.load;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;

import org.eclipse.swt.widgets.Composite;

/**
 * A page to select content to load.
 *
 */
class SelectFoldersToLoadPage extends SelectItemsToLoadPage
{
    public SelectFoldersToLoadPage(LoadWizardInput input)
    {
        super(SelectFoldersToLoadPage.class.getName(), Messages.SelectFoldersToLoadPage_pageTitle, null, input, true);
        setDescription(Messages.SelectFoldersToLoadPage_pageDescription);
    }

    @Override
    protected void createCopyFileAreaPart(Composite parent, WidgetFactoryContext context) {
    	super.createCopyFileAreaPart(parent, context);
		// The false argument selects the plural labels, and the 3 matches the three-column grid
		// that the base page applies to this composite.
		final ProjectOptionsRadioPart projectOptionsRadioPart = new ProjectOptionsRadioPart(parent, context, getInput(), 3, false);
		// The binding context already exists here, because createBody creates it before it builds
		// the copy-file area.
		projectOptionsRadioPart.connectToInput(getDataBindingContext(), getInput());
    }
    
	@Override
	protected String getCopyFileAreaComboDescription() {
        return Messages.SelectFoldersToLoadPage_CopyFileAreaPickerDescription;
    }

	@Override
	protected SelectItemsToLoadPart createItemSelectionPart(Composite composite) {
		return new SelectFoldersToLoadPart(composite, getInput(), getContainer());
	}
}
