/*
 * Provides the selection-driven action that exports repository entries to CSV. Enablement asks
 * ExportProviderRegistry for a "csv" provider for each selected entry's MIME type. When run, the
 * action first offers to save open dirty editors for the exportable entries. It then refetches
 * each selected entry and hands the filtered selection to a CSVExportWizard in a WizardDialog. A
 * single run fetches the selection from the repository twice, once in checkDirtyEditor and once
 * for the wizard.
 */
package com.ibm.rdm.ui.export.word.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.export.word.Icons;
import com.ibm.rdm.ui.export.word.provider.ExportProviderRegistry;
import com.ibm.rdm.ui.export.word.wizards.CSVExportWizard;
import com.ibm.rdm.ui.export.word.wizards.ExportWizard;
import com.ibm.rdm.ui.utils.PathEditorInput;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;

public class CSVExportAction extends SelectionAction {

	public static final String ID = "com.ibm.rdm.ui.export.CSVExportAction";

	public CSVExportAction(IWorkbenchPart part, ISelectionProvider provider) {
		super(part);
		setSelectionProvider(provider);
		setId(ID);
		setText("Export to CSV");
		setImageDescriptor(Icons.CSV_ACTION_ENABLED);
		setDisabledImageDescriptor(Icons.CSV_ACTION_DISABLED);
	}

	/**
	 * True only when the registry has a provider for this MIME type under the "csv" key; a null
	 * entry, such as a null fetch result from getValidSelection, gives false.
	 */
	private boolean hasExportProvider(Entry resource) {
		if (resource == null) {
			return false;
		}

		String mimeType = resource.getMimeType();
		if (ExportProviderRegistry.getInstance().getProvider(mimeType, "csv") != null) {

			return true;
		}

		return false;
	}

	/**
	 * Enabled as soon as any one selected object adapts to an Entry with a csv provider;
	 * non-adaptable objects and those with no Entry are skipped. For example, a plain string, an
	 * adaptable with no Entry and one exportable entry give true. This check uses the adapted
	 * Entry's MIME type as it is, without a repository fetch.
	 */
	protected boolean calculateEnabled() {
		List objects = getSelectedObjects();

		boolean result = false;
		for (int i = 0; i < objects.size(); i++) {

			if (objects.get(i) instanceof IAdaptable) {

				IAdaptable sel = (IAdaptable) objects.get(i);
				Entry resource = sel.getAdapter(Entry.class);
				if (resource != null && hasExportProvider(resource)) {

					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * For each adaptable that maps to an Entry, fetches a fresh Entry from its URL with the listed
	 * properties and keeps it only if the fetched MIME type has a csv provider. The result can
	 * therefore be empty even when the action was enabled.
	 */
	private StructuredSelection getValidSelection() {
		List selection = getSelectedObjects();
		List<Entry> hasprov = new ArrayList<Entry>();
		for (int i = 0; i < selection.size(); i++) {

			if (selection.get(i) instanceof IAdaptable) {
				IAdaptable sel = (IAdaptable) selection.get(i);
				Entry r = sel.getAdapter(Entry.class);
				if (r == null) {
					continue;
				}
				QueryProperty[] props = new QueryProperty[] {
						ResourceProperties.CONTENT_TYPE,
						ResourceProperties.URL, ResourceProperties.CREATED,
						ResourceProperties.LAST_MODIFIED,
						ResourceProperties.LAST_MODIFIED_BY,
						ResourceProperties.NAME, ResourceProperties.CREATED_BY,
						ResourceProperties.PARENT_FOLDER };
				Entry resource = FetchProperties.fetch(r.getUrl(),
						new NullProgressMonitor(), props);
				if (hasExportProvider(resource)) {
					hasprov.add(resource);
				}
			}
		}
		return new StructuredSelection(hasprov);
	}

	public void run() {

		// False means the user chose Cancel in the save prompt, so no wizard opens.
		if (checkDirtyEditor()) {
			IWorkbenchPartSite site = getWorkbenchPart().getSite();
			IWorkbench workbench = site.getWorkbenchWindow().getWorkbench();
			openExportWizard(workbench, site.getShell(), getValidSelection());
		}
	}

	/**
	 * Static so that other code can open the CSV wizard for any selection; init must run before
	 * the wizard is placed in the dialog.
	 */
	public static void openExportWizard(IWorkbench workbench, Shell shell,
			IStructuredSelection selection) {

		ExportWizard wiz = new CSVExportWizard();
		wiz.init(workbench, selection);
		WizardDialog wizdlg = new WizardDialog(shell, wiz);

		wizdlg.open();
	}

	/**
	 * Returns whether the export should go on. It looks up the open editor for each exportable
	 * entry by its URL and collects the dirty ones. One dirty editor gets a plain message naming
	 * it; several get SaveDirtyEditorsDialog listing their titles. Return code 0 saves all of them
	 * and 2 cancels; any other code, such as Continue's 1, proceeds without saving.
	 */
	public boolean checkDirtyEditor() {
		ExportOptions options = new ExportOptions();
		options.setEntries(getValidSelection().toList());
		List<IEditorPart> dirtyEditors = new ArrayList<IEditorPart>();
		for (Entry entry : options.getEntries()) {
			IWorkbenchPage page = getWorkbenchPart().getSite().getPage();
			PathEditorInput in = new PathEditorInput(URI
					.createURI(entry.getUrl().toString()));
			IEditorPart editor = page.findEditor(in);
			if (editor != null && editor.isDirty()) {
				dirtyEditors.add(editor);
			}
		}
		if (dirtyEditors.size() == 0)
			return true;
		int returnCode = 0;
		MessageDialog md;
		if (dirtyEditors.size() != 1) {
			md = new SaveDirtyEditorsDialog(getWorkbenchPart().getSite()
					.getShell(), RDMUIMessages.Export_SaveChanges_Title, null,
					RDMUIMessages.Export_SaveChanges_Multi,
					MessageDialog.NONE, new String[] {
							RDMUIMessages.Export_SaveChanges_SaveAll,
							RDMUIMessages.Export_SaveChanges_Continue,
							RDMUIMessages.Export_SaveChanges_Cancel }, 0);
			for (IEditorPart editor : dirtyEditors)
				((SaveDirtyEditorsDialog) md).addEditor(editor.getTitle());
		} else {
			md = new MessageDialog(getWorkbenchPart().getSite().getShell(),
					RDMUIMessages.Export_SaveChanges_Title, null, NLS.bind(
							RDMUIMessages.Export_SaveChanges_Single, dirtyEditors.get(0).getTitle()),
					MessageDialog.NONE, new String[] {
							RDMUIMessages.Export_SaveChanges_Save,
							RDMUIMessages.Export_SaveChanges_Continue,
							RDMUIMessages.Export_SaveChanges_Cancel }, 0);
		}

		md.open();
		returnCode = md.getReturnCode();
		if (returnCode == 0) {
			for (IEditorPart editor : dirtyEditors) {
				// A failed save is logged and the loop moves on to the next editor, and the export
				// still proceeds.
				try {
					com.ibm.rdm.ui.dialogs.SaveDirtyEditorsDialog.save(editor,
							null);
				} catch (CoreException e) {
					RDMPlatform.log("com.ibm.rdm.ui.export.word", e);
				}
			}
		}
		if (returnCode == 2) {
			return false;
		}
		return true;
	}

	/**
	 * Message dialog with a bordered, scrollable list of editor titles under the message; titles
	 * must be added with addEditor before open, because the list is filled when the custom area is
	 * created.
	 */
	class SaveDirtyEditorsDialog extends MessageDialog {

		private List<String> editorList = new ArrayList<String>();

		public SaveDirtyEditorsDialog(Shell parentShell, String dialogTitle,
				Image dialogTitleImage, String dialogMessage,
				int dialogImageType, String[] dialogButtonLabels,
				int defaultIndex) {
			super(parentShell, dialogTitle, dialogTitleImage, dialogMessage,
					dialogImageType, dialogButtonLabels, defaultIndex);
		}

		protected Control createCustomArea(Composite parent) {
			org.eclipse.swt.widgets.List editors = new org.eclipse.swt.widgets.List(parent, SWT.BORDER
					| SWT.V_SCROLL);
			for (String editorName : editorList)
				editors.add(editorName);
			// Takes the free space but keeps at least 100 pixels of height, so several titles stay
			// visible.
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
			gridData.minimumHeight = 100;
			gridData.heightHint = 100;
			editors.setLayoutData(gridData);

			return editors;
		}

		public void addEditor(String editorName) {
			editorList.add(editorName);
		}

	}
}
