/*
 * Applies tags to several selected repository entries at once. The selection is adapted to
 * entries, and a tag dialog is opened against the project of the first entry. The chosen tags are
 * then applied to the URLs of all the entries through one ApplyTagsCommand. Enablement and run
 * both rebuild the entry list from the current selection, so they filter it the same way.
 */
package com.ibm.rdm.ui.tag.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.commands.ApplyTagsCommand;
import com.ibm.rdm.ui.tag.dialogs.ApplyTagsDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;

public class  ApplyTagsAction extends SelectionAction {
	public static final String ID = "rdm.ui.tag.applyTags"; //$NON-NLS-1$
	/**
	 * Set on each run from the first selected entry, and passed to the dialog.
	 */
	Project project;
	
	/**
	 * Constructor
	 * @param part
	 * @param selectionProvider
	 */
	public ApplyTagsAction(IWorkbenchPart part, ISelectionProvider selectionProvider) {
		super(part);
		setId(ID);
		setSelectionProvider(selectionProvider);
		setText(TagUIMessages.ApplyTagsAction_Name);
		setToolTipText(TagUIMessages.ApplyTagsAction_Name);
	}

	public void run() {
		List<Entry> resources = getResources();
		if(!resources.isEmpty()) {
			Entry entry = resources.get(0);
			// Every entry is tagged in the context of the first entry's project, which is found
			// through that entry's repository and project name.
			project = RepositoryList.getInstance().findRepositoryForResource(entry.getUrl()).getProject(entry.getProjectName());
			ApplyTagsDialog applyTagsDialog = new ApplyTagsDialog(Display.getDefault().getActiveShell(), project, new ArrayList<Tag>());
			if(applyTagsDialog.open() == Dialog.OK) {
				ArrayList<Tag> selectedTags = applyTagsDialog.getSelectedTags();
				List<URL> urls = new ArrayList<URL>();
				for (Entry r: resources) {
				   urls.add(r.getUrl());
				}
				Command command = new ApplyTagsCommand(urls, selectedTags);
				command.execute();
			} 
		}
	}

	@Override
	protected boolean calculateEnabled() {
		List<Entry> resources = getResources();
		// Enabled only when at least two entries are selected; with one entry or none the action
		// stays disabled.
		if(getResources().isEmpty() || resources.size() <= 1) {
			return false;
		} 
		return true;		
	}
	
	/**
	 * Each selected object must be IAdaptable. Objects that do not adapt to Entry are dropped, so
	 * a selection of three items where one is not an entry yields two entries.
	 */
	protected List<Entry> getResources() {
		List selection = getSelectedObjects();
		List<Entry> resources = new ArrayList<Entry>();
		for (int i = 0; i < selection.size(); i++) {
			IAdaptable adaptable = (IAdaptable) selection.get(i);
			Entry resource = adaptable.getAdapter(Entry.class);
			if(resource != null) {
				resources.add(resource);
			}
		}	
		return resources;
	}
}
