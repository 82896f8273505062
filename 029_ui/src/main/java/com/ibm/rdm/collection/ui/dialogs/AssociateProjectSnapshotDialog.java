/*
 * Dialog listing snapshots a collection can be tied to: custom entries added beforehand, a
 * live-artifacts entry, then the project's baselines ordered by creation date. Each visible name
 * maps to a snapshot URI in snapshotMap, with live artifacts mapped to null; on OK the chosen name
 * is saved and getSnapshot looks its URI up. A button, enabled only when creation is allowed,
 * launches the create-baseline wizard with this dialog as listener, and each new baseline is
 * appended and selected.
 */
package com.ibm.rdm.collection.ui.dialogs;

import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.wizards.NewCollectionWizardPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class AssociateProjectSnapshotDialog extends Dialog implements BaselineUtil.BaselineCreatedListener {
	
	/**
	 * This is not a legitimate URI so can only be used as a sentinel value.
	 */
	public static final URI FROM_REVIEW = URI.createURI("From_Review"); //$NON-NLS-1$
	private Map<String, URI> snapshotMap;
	private String snapshotName;
	private String selection;
	private List snapshotList;
	private Project project;
	private boolean allowCreation;
	/**
	 * Lets the anonymous button listener pass this dialog as the baseline listener.
	 */
	private AssociateProjectSnapshotDialog self = this;
	/**
	 * Titles from addBaseline, shown ahead of the other entries; addBaseline must be called before
	 * the dialog area is created for them to appear.
	 */
	private java.util.List<String> customList;

	public AssociateProjectSnapshotDialog(Shell parentShell, Project project, String selection, boolean allowCreation) {
		super(parentShell);
		this.project = project;
		this.selection = selection;
		this.allowCreation = allowCreation;
		snapshotMap = new HashMap<String, URI>();
		customList = new ArrayList<String>();
	}
	
	/**
	 * Returns null both for the live-artifacts entry and when nothing was selected, since neither
	 * has a non-null URI in the map.
	 */
	public URI getSnapshot(){
		return snapshotMap.get(snapshotName);
	}
	
	public String getSnapshotName(){
		return snapshotName;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText(CollectionUIMessages.CollectionMessage_5);
		super.configureShell(newShell);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		
		GridLayout grid = new GridLayout(1, true);
		GridData gData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gData.widthHint = 400;
		gData.heightHint = 350;
		composite.setLayout(grid);
		composite.setLayoutData(gData);
		
		Label snapshotLabel = new Label(composite, SWT.WRAP);
		gData = new GridData(SWT.FILL, SWT.TOP, true, false);
		snapshotLabel.setLayoutData(gData);
		snapshotLabel.setText(CollectionUIMessages.CollectionMessage_15);
		
		snapshotList = new List(composite, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		gData = new GridData(SWT.FILL, SWT.FILL, true, true);
		snapshotList.setLayoutData(gData);
		
		if(!customList.isEmpty()){
			for(String entry : customList){
				snapshotList.add(entry);
			}
		}
		
		snapshotMap.put(NewCollectionWizardPage.LIVE_ARTIFACTS, null);
		snapshotList.add(NewCollectionWizardPage.LIVE_ARTIFACTS);
		
		java.util.List<BaselineEntry> baselines = BaselineUtil.loadBaselines(project, BaselineUtil.CreationDateComparator.INSTANCE);
		for(BaselineEntry baseline : baselines){
			String name = BaselineUtil.getBaselineNameAndCreationDateString(baseline);
			snapshotMap.put(name, URI.createURI(baseline.getURI()));
			snapshotList.add(name);
		}
		
		// If selection is not among the names, indexOf gives -1, which setSelection ignores,
		// leaving nothing selected.
		snapshotList.setSelection(snapshotList.indexOf(selection));
		
		// Empty composite puts a gap between the list and the note.
		Composite emptyComposite = new Composite(composite, SWT.NONE);
		emptyComposite.setLayout(new GridLayout());
		gData = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		emptyComposite.setLayoutData(gData);
		
		Label snapshotNote = new Label(composite, SWT.WRAP);
		gData = new GridData(SWT.FILL, SWT.TOP, true, false);
		snapshotNote.setLayoutData(gData);
		snapshotNote.setText(CollectionUIMessages.AssociateProjectSnapshotAction_SnapshotDialog);
		
		Button createNewSnapshot = new Button(composite, SWT.NONE);
		createNewSnapshot.setText(CollectionUIMessages.AssociateProjectSnapshotAction_CreateNewSnapshot);
		createNewSnapshot.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				BaselineUtil.launchCreateBaselineWizard(project, self, false);
			}
		});
		
		// The button is always shown but is only enabled when allowCreation is true.
		createNewSnapshot.setEnabled(allowCreation);
		
		return composite;
	}
	
	@Override
	protected void okPressed() {
		// With no item selected, the name stays null.
		String[] selected = snapshotList.getSelection();
		snapshotName = selected.length > 0 ? selected[0] : null;
		super.okPressed();
	}

	public void baselineCreated(BaselineEntry newBaseline) {
		String name = BaselineUtil.getBaselineNameAndCreationDateString(newBaseline);
		snapshotMap.put(name, URI.createURI(newBaseline.getURI()));
		snapshotList.add(name);
		// Selects by the map's size minus one, which is the new item's index when the map and the
		// list hold the same names.
		snapshotList.setSelection(snapshotMap.size()-1);
	}
	
	/**
	 * Add an entry with a specific URI to the list of available snapshots.
	 */
	public void addBaseline(String title, URI snapshotUri) {
		// Entries added here appear before the live-artifacts entry; a title already in the map
		// has its URI replaced.
		snapshotMap.put(title, snapshotUri);
		customList.add(title);
	}

}
