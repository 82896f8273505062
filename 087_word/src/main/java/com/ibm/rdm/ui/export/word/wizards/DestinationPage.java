/*
 * The wizard page where the user picks an output directory and reviews the resources to export; it
 * writes every choice straight into the ExportOptions it is given, which the owning wizard shares.
 * createControl builds a destination group (a combo of remembered directories plus a browse
 * button) and a table of the option entries. For the Word format only, it also adds checkboxes for
 * comments, links, attributes and embedded names. Each combo edit or browse result goes through
 * validatePage, which copies the text into the options and marks the page complete only when the
 * text is non-empty. Remembered directories are read from the plugin's dialog settings when the
 * page is built, and the wizard writes them back through saveDestinations after a finished export.
 */
package com.ibm.rdm.ui.export.word.wizards;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.export.word.Activator;
import com.ibm.rdm.ui.export.word.ExportToWordMessages;
import com.ibm.rdm.ui.export.word.actions.ExportOptions;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

/**
 * The main page of the export wizard. This is where the wizard finds the destination for the export operation
 *
 */
public class DestinationPage extends WizardPage {

	/**
	 * Dialog settings key under which the directory history is stored as a string array;
	 * loadDestinations and saveDestinations both read and write it.
	 */
	public final static String DEST_KEY = "destinations";

	private Combo directoryCombo;
	private Table table;

	/**
	 * The same instance the wizard holds, so changes made here reach the export operation without
	 * any copy step.
	 */
	private ExportOptions options;

	public DestinationPage(String pageName, ExportOptions options) {
		super(pageName);

		// A format other than WORD or CSV leaves the title and description unset.
		if(options.getFormat() == ExportOptions.Format.WORD){
			setTitle(ExportToWordMessages.DestinationPage_Summary);
			setDescription(ExportToWordMessages.DestinationPage_Export_resources_to_Word);
		}
		else if(options.getFormat() == ExportOptions.Format.CSV){
			setTitle("Export resources to a CSV format document");
			setDescription("Export the resources to a CSV format document");
		}

		this.options = options;
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		composite.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd);

		// Destination Dir
		createDestinationGroup(composite);

		// Resources
		createOrderGroup(composite);

		setControl(composite);

		
		//only for word
		if(options.getFormat() == ExportOptions.Format.WORD){

			// Options
			createOptionsGroup(composite);
		
		}
		
		setControl(composite);

		// The page starts incomplete, then validatePage re-evaluates it, so a preselected
		// remembered directory makes the page complete at once.
		setPageComplete(false);
		validatePage();

		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.ibm.rdm.ui.export.word.wordex0100");
	}

	protected void createDestinationGroup(Composite parent) {
		Composite group = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		group.setLayout(layout);
		group.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_FILL));

		Label l = new Label(group, SWT.NONE);
		l.setText(ExportToWordMessages.DestinationPage_To_Dir);

		directoryCombo = new Combo(group, SWT.DROP_DOWN | SWT.BORDER);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
		data.widthHint = 250;
		directoryCombo.setLayoutData(data);
		// Items come most recent first, so selecting index 0 preselects the last used directory.
		directoryCombo.setItems(loadDestinations());
		if (directoryCombo.getItemCount() > 0) {
			directoryCombo.select(0);
		}
		// The destination is copied into the options before any edit; with no history this is the
		// empty string.
		options.setDestination(directoryCombo.getText());
		// Every keystroke revalidates, which keeps the options destination and the Finish state in
		// step with the combo text.
		directoryCombo.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});

		// Browse Button
		Button button = new Button(group, SWT.PUSH);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openBrowseDialog();
				// This also runs when the dialog was cancelled, and then it simply re-checks the
				// unchanged text.
				validatePage();
			}
		});
		button.setText(ExportToWordMessages.DestinationPage_Browse);
		setButtonLayoutData(button);
	}

	protected void createOrderGroup(Composite parent) {
		Composite group = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		group.setLayout(layout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label label = new Label(group, SWT.NONE);
		if(options.getFormat() == ExportOptions.Format.WORD){
			label.setText(ExportToWordMessages.DestinationPage_Selection_Title);
		}
		else if(options.getFormat() == ExportOptions.Format.CSV){
			label.setText("The following resources will be exported to CSV format");
		}

		label.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));

		// The table is display-only; nothing reads its selection.
		table = new Table(group, SWT.SINGLE | SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint= 85;
		table.setLayoutData(gd);
		List<Entry> entries = options.getEntries();
		// Rows are created in list order, so row i shows entry i; updateTableItem depends on that.
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = entries.get(i);
			TableItem ti = new TableItem(table, SWT.NONE);
			updateTableItem(ti, entry);
		}
		
	}

	private void createOptionsGroup(Composite parent) {
		Composite group = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		group.setLayout(layout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label label = new Label(group, SWT.NONE);
		label.setText(ExportToWordMessages.DestinationPage_Selection_Description);

		// The boxes start checked, but their listeners only write to the options when toggled, so
		// the options keep their own initial values until then.
		Button commentsCheckbox = new Button(group,SWT.CHECK);
		Button linksCheckbox = new Button(group,SWT.CHECK);
		Button attributesCheckbox = new Button(group,SWT.CHECK);
		Button embedNamesCheckBox = new Button(group,SWT.CHECK);
		commentsCheckbox.setText(ExportToWordMessages.DestinationPage_Comments);
		commentsCheckbox.setSelection(true);
		linksCheckbox.setText(ExportToWordMessages.DestinationPage_Links);
		linksCheckbox.setSelection(true);
		attributesCheckbox.setText(ExportToWordMessages.DestinationPage_Attributes);
		attributesCheckbox.setSelection(true);
		embedNamesCheckBox
				.setText("Exclude Embedded Artifact Names"); //$NON-NLS-1$
		embedNamesCheckBox.setSelection(true);

		commentsCheckbox.addListener (SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Button chk = (Button)event.widget;
				options.setExportComments(chk.getSelection());
			}
		});

		linksCheckbox.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Button chk = (Button)event.widget;
				options.setExportLinks(chk.getSelection());
			}
		});

		attributesCheckbox.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Button chk = (Button)event.widget;
				options.setExportAttributes(chk.getSelection());
			}
		});
		
		embedNamesCheckBox.addListener (SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Button chk = (Button)event.widget;
				// The value is inverted: a checked "Exclude" box stores false for embedded names.
				options.setEmbedNames(!chk.getSelection());
			}
		});

	}

	/**
	 * Updates the table item's name and icon.
	 * 
	 * @param ti
	 * @param entry
	 */
	protected void updateTableItem(TableItem ti, Entry entry) {
		ti.setText(entry.getShortName());

		// The icon is chosen by the entry's mime type and short name, and the image is created
		// through the shared JFace resource manager.
		ImageDescriptor desc = DocumentUtil.lookupImageDescriptor(entry.getMimeType(),
				entry.getShortName());
		ti.setImage(JFaceResources.getResources().createImage(desc));

		// The entry is attached to the row so the row can be mapped back to its model object.
		ti.setData(entry);

		// Keep the exported entry list in the same order as the table.
		int index = table.indexOf(ti);
		// Because rows are added in the same order as the list, index equals the entry's list
		// position, so this writes that element back in place.
		options.getEntries().set(index, entry);

	}

	protected void openBrowseDialog() {
		// The filter path starts at the typed text, so the dialog opens at the current directory.
		DirectoryDialog dialog = new DirectoryDialog(getContainer().getShell(), SWT.SAVE);
		dialog.setFilterPath(directoryCombo.getText());
		if(options.getFormat() == ExportOptions.Format.WORD){
			dialog.setText(ExportToWordMessages.DestinationPage_Title);
			dialog.setMessage(ExportToWordMessages.DestinationPage_Directory_Title);
		}
		else if(options.getFormat() == ExportOptions.Format.CSV){
			dialog.setText("Export to CSV");
			dialog.setMessage("Select a directory to export to CSV");
		}
		
		String fileName = dialog.open();
		// A null result means the user cancelled; the combo is then left as it was.
		if (fileName != null) {
			setErrorMessage(null);
			// Setting the text also fires the combo's modify listener, which validates as well.
			directoryCombo.setText(fileName);
			validatePage();
		}
	}

	protected void validatePage() {

		// The Word info message is set first, so an empty directory's prompt below replaces it.
		if(options.getFormat() == ExportOptions.Format.WORD){
			setMessage(
					ExportToWordMessages.DestinationPage_Supported_Word_Version_Info_Message, INFORMATION);
		}
	
		String name = directoryCombo.getText();
		boolean valid = true;
		if (name.length() == 0) {
			valid = false;
			setMessage(ExportToWordMessages.DestinationPage_Enter_Dir);
		}
		// The destination is stored even when empty; the page is then incomplete, and canFinish
		// keeps Finish disabled.
		options.setDestination(name);
		setPageComplete(valid);
	}

	/**
	 * Loads the previous destinations from the dialog settings
	 * 
	 * @return an array of strings containing the previous destinations, most
	 *         recent first
	 */
	protected String[] loadDestinations() {
		IDialogSettings settings = Activator.getDefault().getDialogSettings();
		String[] destinations = new String[0];
		String[] result = settings.getArray(DEST_KEY);

		if (result != null) {
			// The history is capped at 10 entries; for example, 14 stored values yield the first
			// 10, most recent first.
			int size = (result.length < 10) ? result.length : 10;
			destinations = new String[size];
			for (int k = 0; k < destinations.length; k++) {
				destinations[k] = result[k];
			}

			return destinations;
		} else {
			// Storing an empty array on first use means saveDestinations later finds an array
			// under the key and can read its length.
			settings.put(DEST_KEY, destinations);
		}

		return destinations;
	}

	/**
	 * Saves the current destination dir combo items and most recent.
	 */
	protected void saveDestinations() {
		IDialogSettings settings = Activator.getDefault().getDialogSettings();
		String curDestination = directoryCombo.getText();

		String[] previousDestinations = settings.getArray(DEST_KEY);
		// If the current directory is already the most recent one, the order is kept and only the
		// items are rewritten.
		if (previousDestinations.length == 0
				|| !previousDestinations[0].equals(curDestination)) {
			// The index is taken from the combo items, since the combo may hold fewer
			// destinations than are stored.
			int indexDest = indexOf(directoryCombo.getItems(), curDestination);
			if (indexDest != -1) {
				directoryCombo.remove(indexDest);
			}

			directoryCombo.add(curDestination, 0);
		}

		// All combo items are saved, which can be 11; the next load trims the list to 10.
		settings.put(DEST_KEY, directoryCombo.getItems());
	}

	/**
	 * Linear exact-match search that returns the first matching index, or -1 when the text is
	 * absent.
	 */
	public int indexOf(String[] array, String text) {
		for (int k = 0; k < array.length; k++) {
			if (array[k].equals(text)) {
				return k;
			}
		}
		return -1;
	}
}
