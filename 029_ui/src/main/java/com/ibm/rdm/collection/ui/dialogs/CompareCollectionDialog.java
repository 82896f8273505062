/*
 * Shows a dialog where the user picks two versions of a collection resource to compare, and keeps
 * the choice for the caller after the dialog closes. createDialogArea fetches the resource's
 * revisions and their baselines under a progress dialog. From them it builds parallel lists of
 * entries, collections, snapshot names and snapshot URLs, whose index 0 is the current version,
 * and fills both combos from the names in the same order. The combo listeners and okPressed keep
 * the two selections apart, and okPressed stores both indices and names, which index into the
 * lists the getters return. createButtonsForButtonBar runs after createDialogArea and disables OK
 * when only the current version exists.
 */
package com.ibm.rdm.collection.ui.dialogs;

import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.rdf.DocumentRoot;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.util.CollectionResourceSetImpl;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RevisionUtil;
import com.ibm.rdm.ui.search.RDMSearchUIPlugin;

import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CompareCollectionDialog extends Dialog {

	private String firstSnapshotName;
	private String secondSnapshotName;
	private Combo firstSnapshotList;
	private Combo secondSnapshotList;
	/**
	 * Both stay -1 unless OK is accepted; then they hold combo positions that match indexes in
	 * getEntries, getCollections, getSnapshotNames and getSnapshotUrls.
	 */
	private int firstIndex = -1;
	private int secondIndex = -1;

	private URI resourceURI;
	private List<Entry> entries;
	/**
	 * Edited in place while loading: entries without baselines are removed, and an entry is
	 * repeated for each extra baseline, so that it lines up with the three lists below.
	 */
	private List<Entry> revisionEntries = null;
	/**
	 * These three lists grow in step: each added snapshot appends one item to each, and the
	 * current version gets an empty URL.
	 */
	private List<String> snapshotNames = new ArrayList<String>();
	private List<String> snapshotUrls = new ArrayList<String>();
	private List<ArtifactCollection> collections = new ArrayList<ArtifactCollection>();

	/**
	 * Assigned in createButtonsForButtonBar; the combo listeners can use it because they fire only
	 * on user selection, after the button bar exists.
	 */
	private Button okButton = null;
	private Button cancelButton = null;

	public CompareCollectionDialog(Shell parentShell, URI resourceURI) {
		super(parentShell);
		this.resourceURI = resourceURI;
	}

	public int getFirstIndex() {
		return firstIndex;
	}

	public int getSecondIndex() {
		return secondIndex;
	}

	public List<Entry> getEntries() {
		return entries;
	}

	public List<ArtifactCollection> getCollections() {
		return collections;
	}

	public List<String> getSnapshotNames() {
		return snapshotNames;
	}

	public List<String> getSnapshotUrls() {
		return snapshotUrls;
	}

	public String getFirstSnapshotName() {
		return firstSnapshotName;
	}

	public String getSecondSnapshotName() {
		return secondSnapshotName;
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText(CollectionUIMessages.Compare_Collection_Versions);
		super.configureShell(newShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout grid = new GridLayout(1, true);
		GridData gData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gData.widthHint = 350;
		gData.heightHint = 125;
		composite.setLayout(grid);
		composite.setLayoutData(gData);

		// Create the dialog user interface
		Label firstSnapshotLabel = new Label(composite, SWT.NONE);
		firstSnapshotLabel.setText(CollectionUIMessages.Compare_Select_First);
		firstSnapshotList = new Combo(composite, SWT.READ_ONLY);
		firstSnapshotList.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// If the first combo now matches the second, the second moves one step: from 0 to 1,
			// otherwise down by one. OK comes back only if that move changed the second combo's
			// index. With a single item, SWT ignores the out-of-range select(1), so both stay at 0
			// and OK stays disabled. Example: second at 2, user picks 2 in the first, second moves
			// to 1, OK enabled.
			public void widgetSelected(SelectionEvent e) {
				if (((Combo) e.widget).getSelectionIndex() == secondSnapshotList.getSelectionIndex()) {
					// disable ok button and rearrange combo boxes
					okButton.setEnabled(false);
					if (secondSnapshotList.getSelectionIndex() == 0)
						secondSnapshotList.select(secondSnapshotList.getSelectionIndex() + 1);
					else
						secondSnapshotList.select(secondSnapshotList.getSelectionIndex() - 1);

					if (((Combo) e.widget).getSelectionIndex() != secondSnapshotList.getSelectionIndex())
						okButton.setEnabled(true);
				} else
					// both combo boxes have unique selections
					okButton.setEnabled(true);
			}
		});

		Label secondSnapshotLabel = new Label(composite, SWT.NONE);
		secondSnapshotLabel.setText(CollectionUIMessages.Compare_Select_Second);
		secondSnapshotList = new Combo(composite, SWT.READ_ONLY);
		secondSnapshotList.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Same as the first combo's listener, with the roles of the two combos swapped.
			public void widgetSelected(SelectionEvent e) {
				if (((Combo) e.widget).getSelectionIndex() == firstSnapshotList.getSelectionIndex()) {
					// disable ok button and rearrange combo boxes
					okButton.setEnabled(false);
					if (firstSnapshotList.getSelectionIndex() == 0)
						firstSnapshotList.select(firstSnapshotList.getSelectionIndex() + 1);
					else
						firstSnapshotList.select(firstSnapshotList.getSelectionIndex() - 1);

					if (((Combo) e.widget).getSelectionIndex() != firstSnapshotList.getSelectionIndex())
						okButton.setEnabled(true);
				} else
					// both combo boxes have unique selections
					okButton.setEnabled(true);
			}
		});

		gData = new GridData(SWT.FILL, SWT.FILL, true, true);
		firstSnapshotList.setLayoutData(gData);
		
		//Grab the snapshot data from the repository
		try {
			// run(true, true, ...) runs the fetch outside the UI thread with a cancel button and
			// blocks until it ends, so the lists are complete when the code below reads them.
			new ProgressMonitorDialog(RDMSearchUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell()).run(true, true, new IRunnableWithProgress()
			{
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException 
				{
					//Get the revisions of the resource
					revisionEntries = RevisionUtil.getRevisions(resourceURI.toString());
					//Get all of the baselines for the revisions
					Map<String, List<RevisionUtil.Baseline>> snapshots = RevisionUtil.getBaselines(revisionEntries, ProjectUtil.getInstance().getProject(resourceURI.toString()).getJFSProject());
					// Removals shrink size and keep i, insertions grow size, and i advances only
					// past kept entries. Example: r0 (no baselines), r1 (baselines b1, b2), r2
					// (none) give entries [r0, r1, r1] and names [Current, b1, b2]. The inserted
					// r1 copy is then visited: it finds both names present, adds nothing and is
					// kept. r2 is removed.
					for (int i = 0, size = revisionEntries.size(); i < size;)
					{
						List<RevisionUtil.Baseline> revBaselines = snapshots.get(revisionEntries.get(i).getURI());
						//Keep revisions that have baselines; the first entry is always kept as the current one
						if ((revBaselines != null && revBaselines.size() > 0) || i == 0)
						{
							//There may be more than one baseline for each revision
							ArtifactCollection aCollection = CompareCollectionDialog.getCollection(revisionEntries.get(i).getURI());
							String snapshotName = CollectionUIMessages.Compare_Current;
							if (revBaselines != null && revBaselines.size() > 0)
							{
								Entry revEntry = revisionEntries.get(i);
								int added = 0;
								for (int j = 0; j < revBaselines.size(); j++)
								{
									aCollection = CompareCollectionDialog.getCollection(revisionEntries.get(i).getURI());
									// Named baselines show as "name (date time)", unnamed ones as
									// the date and time alone, in the default locale's medium
									// format; this text is also the key for the duplicate check.
									if (!revBaselines.get(j).name.equals("")) //$NON-NLS-1$
										snapshotName = revBaselines.get(j).name + " (" + DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM).format(revBaselines.get(j).created) + ")"; //$NON-NLS-3$  //$NON-NLS-4$  //$NON-NLS-1$  //$NON-NLS-2$
									else
										snapshotName = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM).format(revBaselines.get(j).created);
									
									//Don't add the same baseline twice
									if (!snapshotNames.contains(snapshotName))
									{
										collections.add(aCollection);
										snapshotUrls.add(revBaselines.get(j).url);
										snapshotNames.add(snapshotName);
										// The first baseline reuses the entry already at i; each
										// further added baseline gets a copy inserted after it so
										// revisionEntries stays aligned with the other lists.
										// Index i + added counts only baselines actually added.
										if (added > 0)
										{
											//Repeat the revision entry for each additional baseline
											revisionEntries.add(i + added, revEntry);
											size++;
										}
										added++;
									}
								}
							}
							else
							{
								// Reached only for index 0 without baselines, which stands for the
								// current version and has no snapshot URL.
								collections.add(aCollection);
								snapshotNames.add(snapshotName);
								snapshotUrls.add("");   //$NON-NLS-1$
							}
							i++;
						}
						else
						{
							revisionEntries.remove(i);
							size--;
						}		
					}
				}
			});
		} catch (InvocationTargetException e) {
			// On failure or cancel, the partial lists are discarded below and the combos stay
			// empty.
			e.printStackTrace();
			revisionEntries = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
			revisionEntries = null;
		}
		if (revisionEntries == null) {
			revisionEntries = new ArrayList<Entry>();
			snapshotNames.clear();
			snapshotUrls.clear();
			collections.clear();
			entries = revisionEntries;
			return composite;
		}
		
		firstSnapshotList.add(CollectionUIMessages.Compare_Current);
		secondSnapshotList.add(CollectionUIMessages.Compare_Current);
		//If the 0'th entry is not the current revision
		Entry tempEntry = revisionEntries.remove(0);
		if (!snapshotNames.get(0).equals(CollectionUIMessages.Compare_Current)) {
			revisionEntries.add(0, tempEntry);
			snapshotUrls.add(0, ""); //$NON-NLS-1$
			ArtifactCollection tempCol = collections.get(0);
			collections.add(0, tempCol);
			snapshotNames.add(0, CollectionUIMessages.Compare_Current); 
		}
		// Combo position k then shows snapshotNames[k], with the current marker added above at
		// position 0.
		for (int i = 0; i < revisionEntries.size(); i++) {
			String name = snapshotNames.get(i + 1);
			firstSnapshotList.add(name);
			secondSnapshotList.add(name);
		}
		
		// Restores the set-aside entry at index 0, making entries as long as snapshotNames.
		revisionEntries.add(0, tempEntry);
		// The first combo starts on the first listed snapshot and the second on the current
		// version, so the two differ from the start.
		if(revisionEntries.size() == 1){
			//There is only the current artifact
			firstSnapshotList.select(0);
		}else{
			firstSnapshotList.select(1);
		}
		secondSnapshotList.select(0);
		// Now we have the full list of revisions, lay out the combo boxes
		gData = new GridData(SWT.FILL, SWT.FILL, true, true);
		secondSnapshotList.setLayoutData(gData);

		entries = revisionEntries;

		return composite;
	}

	@Override
	protected void okPressed() {

		// This also covers empty combos, where both report -1, so OK does nothing after a failed
		// load.
		if (firstSnapshotList.getSelectionIndex() == secondSnapshotList.getSelectionIndex())
			return;

		firstSnapshotName = firstSnapshotList.getItem(firstSnapshotList.getSelectionIndex());
		firstIndex = firstSnapshotList.getSelectionIndex();
		secondSnapshotName = secondSnapshotList.getItem(secondSnapshotList.getSelectionIndex());
		secondIndex = secondSnapshotList.getSelectionIndex();

		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
				false);

		// Only the current version exists, so there is nothing to compare. After a failed load the
		// size is 0 and OK stays enabled.
		if (revisionEntries.size() == 1)
			okButton.setEnabled(false);
	}

	/**
	 * Gets an ArtifactCollection for a given resource URI
	 * @param uri the URI of the collection resource
	 * @return the collection contained in the resource
	 */
	public static ArtifactCollection getCollection(String uri)
	{
		// Each call builds its own resource set with no redirector, so every returned collection
		// comes from a separate load.
		ResourceSet set = new CollectionResourceSetImpl(null);
		Resource resource = set.getResource(URI.createURI(uri), true);
		// The first root object must be a DocumentRoot; an empty resource makes get(0) throw.
		DocumentRoot root = (DocumentRoot) resource.getContents().get(0);
		return root.getRDF().getCollection();
	}
}
