/*
 * Builds an SWT panel that collects a download destination directory and options, and counts in
 * the background the resources to be downloaded. The constructor keeps the caller's selection list
 * and builds the groups. A source chooser is added only when that list is null or empty, and each
 * edit in it replaces the selection with one URL and restarts the count. The count runs as a job
 * that builds a manifest off the UI thread, then uses asyncExec to fill the total label, the name
 * list and the progress bar maximum. Most state changes call checkCompletion, which tells
 * listeners whether a destination exists and the total is ready.
 */
package com.ibm.rdm.ui.download;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.widget.AbstractResourceChooser;
import com.ibm.rdm.ui.widget.MultiResourcesChooser;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DownloadPanel extends Composite {

	Object lock = new Object();

	private Shell shell;

	private String destinationPath;

	private MultiResourcesChooser resourceChooser;

	private URL url;

	private AbstractResourceChooser destination;

	private Button shouldArchiveButton;

	private List<PanelChangeListener> listeners = new ArrayList<PanelChangeListener>();

	private Label totalSelected;

	/**
	 * Holds the caller's list itself, since the constructor assigns the reference directly; the
	 * source chooser's modify listener clears and refills this same list.
	 */
	private List selectedObjects;

	/**
	 * Written on the UI thread from the job's asyncExec runnable, and reset to false each time a
	 * new count starts, so isComplete stays false while a count is pending.
	 */
	private boolean isTotalCalculated = false;

	private Text selectedResourcesText;

	private ProgressBar bar;

	private Button preserveComments;

	private Button preserveTags;

	private Button includeTemplates;

	private Button includeAttributeGroups;

	/**
	 * Assigned by the background job; it is null after an IOException while generating the
	 * manifest.
	 */
	protected Manifest downloadManifest;

	public Manifest getDownloadManifest() {
		return downloadManifest;
	}

	private static final int FIRST_COLUMN_WIDTH = 75;

	/**
	 * createControl schedules the count job, but results arrive later through asyncExec, so
	 * listeners added right after construction still receive the completion notice.
	 */
	public DownloadPanel(Composite parent, List selectedObjects) {
		super(parent, SWT.NONE);
		this.selectedObjects = selectedObjects;
		shell = parent.getShell();
		createControl();
	}

	public void addPanelListener(PanelChangeListener listener) {
		listeners.add(listener);
	}

	public void removePanelListener(PanelChangeListener listener) {
		// add allows duplicates, and List.remove drops only the first matching entry.
		if(listeners.contains(listener))
			listeners.remove(listener);
	}

	/**
	 * Creates a get information panel.
	 * 
	 */
	public void createControl() {
		setLayout(new GridLayout());
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		//source group
		if(selectedObjects == null || selectedObjects.isEmpty())
			createSourceGroup(this);

		//destination selection group
		createDestinationGroup(this);

		//info
		createInformationGroup(this);

		// The count starts at once, even when selectedObjects is null or empty.
		updateDownloadInformation();
	}

	private void createDestinationGroup(Composite composite) {
		Group sourceGroup = new Group(composite, SWT.SHADOW_NONE);
		sourceGroup.setText(RDMUIMessages.DownloadPanel_destination);
		sourceGroup.setLayout(new GridLayout(2, false));
		sourceGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		gridData.grabExcessHorizontalSpace=true;

		destination = new AbstractResourceChooser(sourceGroup, 0, FIRST_COLUMN_WIDTH){

			protected SelectionListener getButtonSelectionListener() {
				SelectionListener listener = new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						openDestinationDialog();
					}
				};
				return listener;
			}
		};

		// Typing or browsing keeps destinationPath in step with the field and re-evaluates
		// completion.
		destination.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				destinationPath = destination.getResourceValue();
				checkCompletion();
			}
		});
		destination.setLabelValue(RDMUIMessages.DownloadPanel_location);
		destination.setLayoutData(gridData);
		destination.setFieldEditable(true);
		destination.setFieldEnabled(true);


		// The archive choice does not affect isComplete, but toggling it still notifies listeners
		// so they can re-read the options.
		shouldArchiveButton = new Button(sourceGroup, SWT.CHECK);
		shouldArchiveButton.setText(RDMUIMessages.DownloadPanel_download_archive);
		shouldArchiveButton.setLayoutData(gridData);
		shouldArchiveButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				checkCompletion();
			}
			public void widgetSelected(SelectionEvent e) {
				checkCompletion();
			}
		});
	}

	private void createInformationGroup(Composite composite) {
		Group infoGroup = new Group(composite, SWT.SHADOW_NONE);
		infoGroup.setText(RDMUIMessages.DownloadPanel_Download_Information);
		infoGroup.setLayout(new GridLayout(2, false));
		infoGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Label totalSelectedLabel = new Label(infoGroup, SWT.NONE);
		totalSelectedLabel.setText(RDMUIMessages.DownloadPanel_Total_Selected_Resources);
		GridData gridData = new GridData(GridData.BEGINNING);
		totalSelectedLabel.setLayoutData(gridData);
		totalSelected = new Label(infoGroup, SWT.NONE);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.grabExcessHorizontalSpace=true;
		totalSelected.setLayoutData(gridData);

		Label selectedResourcesLabel = new Label(infoGroup, SWT.NONE);
		selectedResourcesLabel.setText(RDMUIMessages.DownloadPanel_Selected_Resources);
		gridData = new GridData(GridData.BEGINNING);
		gridData.horizontalSpan = 2;
		selectedResourcesLabel.setLayoutData(gridData);
		
		gridData = new GridData(GridData.BEGINNING);
		selectedResourcesText = new Text(infoGroup, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		selectedResourcesText.setEditable(false);

		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 2;
		gridData.grabExcessVerticalSpace = true;
		// Keeps the resource list at least 150 pixels tall even when the group is squeezed.
		gridData.minimumHeight = 150;
		selectedResourcesText.setLayoutData(gridData);
		selectedResourcesText.setBackground(ColorConstants.white);

		preserveComments = new Button(infoGroup, SWT.CHECK);
		preserveComments.setSelection(true);//default value
		preserveComments.setText(RDMUIMessages.DownloadPanel_PreserveCommentsLabel);
		preserveComments.setToolTipText(RDMUIMessages.DownloadPanel_PreserveCommentsTooltip);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		preserveComments.setLayoutData(gridData);

		preserveTags = new Button(infoGroup, SWT.CHECK);
		preserveTags.setSelection(true);//default value
		preserveTags.setText(RDMUIMessages.DownloadPanel_PreserveTagsLabel);
		preserveTags.setToolTipText(RDMUIMessages.DownloadPanel_PreserveTagsTooltip);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		preserveTags.setLayoutData(gridData);
		
		// Hidden here; the job sets its maximum to the resource count, and callers reach it
		// through getBar.
		bar = new ProgressBar(infoGroup, SWT.SMOOTH);
		bar.setSize(200, 32);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.grabExcessHorizontalSpace=true;
		gridData.horizontalSpan = 2;
		bar.setLayoutData(gridData);
		
		bar.setVisible(false);
	}

	protected void updateDestination(String destinationPath) {
		this.destinationPath = destinationPath;
		destination.setResourceValue(destinationPath);
		checkCompletion();
	}

	public void hideProjectButtons(){
		if (includeAttributeGroups != null)
			includeAttributeGroups.setVisible(false);
		if (includeTemplates != null)
			includeTemplates.setVisible(false);
	}

	private void notifyListeners() {
		// Completion is computed once, and the same event goes to every registered listener.
		PanelChangeEvent panelEvent = new PanelChangeEvent(isComplete());
		Iterator<PanelChangeListener> iterator = listeners.iterator();
		while(iterator.hasNext()){
			PanelChangeListener listener = iterator.next();
			listener.panelChanged(panelEvent);
		}
	}

	protected void openDestinationDialog() {
		// Starts at the current path when one is set; open returns null on cancel, which leaves
		// the destination unchanged.
		DirectoryDialog dirDialog = new DirectoryDialog(shell, SWT.OPEN);
		if (destinationPath != null) {
			dirDialog.setFilterPath(destinationPath);
		}
		String destinationPath = dirDialog.open();
		if (destinationPath != null) {
			updateDestination(destinationPath);
		}
	}

	private void updateDownloadInformation() {
		// No listener is notified here, so listeners keep their last completion state until the
		// job finishes and calls checkCompletion.
		totalSelected.setText(RDMUIMessages.DownloadPanel_calculating);
		isTotalCalculated = false;


		Job job = new Job(RDMUIMessages.DownloadPanel_counting) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				//call helper
				DownloadHelper helper = DownloadHelper.getInstance();

				try {
					// Runs on the job's worker thread; on IOException the job returns an ERROR
					// status and skips the UI update, so the label keeps its calculating text and
					// the panel never becomes complete.
					downloadManifest = helper.generateDownloadManifest(selectedObjects);
				}catch (IOException e) {
					e.printStackTrace();
					downloadManifest = null;
					return new Status(IStatus.ERROR, "com.ibm.rdm.ui", IStatus.ERROR, e.toString(), e); //$NON-NLS-1$
				}

				//return the calculation
				Display.getDefault().asyncExec(new Runnable(){
					public void run() {
						// The panel may be disposed before the job ends; only the label is
						// checked, and the other widgets belong to the same panel.
						if(!totalSelected.isDisposed()){
							List<String> resourceList = DownloadHelper.getInstance().getResourceNames(downloadManifest);
							
							totalSelected.setText(String.valueOf(resourceList.size()));
							isTotalCalculated = true;
							// For example, a manifest with 12 resource names gives a total label
							// of "12" and a bar range of 0 to 12.
							bar.setMaximum(resourceList.size());
							// Cleared first so a re-count after a source edit does not append to
							// the previous list.
							selectedResourcesText.setText(""); //$NON-NLS-1$
							for (String name : resourceList) {
								selectedResourcesText.append(NLS.bind(RDMUIMessages.DownloadPanel_New_Line_After, name));
							}
							checkCompletion();	

						}
					}
				});
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	private void checkCompletion() {
		notifyListeners();
	}

	public boolean isComplete(){
		// Both the destination check and a finished count must hold; for example, an existing
		// folder with the count still running yields false.
		if (isDestinationPathValid() && isTotalCalculated()) {
			return true;
		}
		return false;
	}

	public boolean isTotalCalculated(){
		return isTotalCalculated;
	}

	public boolean isDestinationPathValid(){
		// For example, null or "" gives false; "/tmp" gives true if it exists. File.exists is also
		// true for a plain file, so this does not prove the path is a directory.
		boolean pathNotEmpty = destinationPath != null && destinationPath.length() > 0;

		if(pathNotEmpty)
			return new File(destinationPath).exists();
		else
			return false;
	}

	/**
	 * Adds a group where user specifies the url to the source
	 * @param composite
	 */
	private void createSourceGroup(Composite composite) {
		Group sourceGroup = new Group(composite, SWT.SHADOW_NONE);
		sourceGroup.setText(RDMUIMessages.DownloadPanel_Source);
		GridLayout layout =  new GridLayout(2, false);
		sourceGroup.setLayout(layout);
		sourceGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		resourceChooser = new MultiResourcesChooser(sourceGroup, 0, FIRST_COLUMN_WIDTH);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		resourceChooser.setLayoutData(gridData);

		// Each edit of the source field replaces the selection with a single URL and starts a
		// fresh count.
		resourceChooser.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				// The list is created only when the constructor got null; an empty caller list is
				// reused and mutated in place.
				if (selectedObjects == null)
					selectedObjects = new ArrayList();
				selectedObjects.clear();
				// May add null, or the previously parsed URL, when the chooser has no URI or its
				// text is malformed.
				selectedObjects.add(getURL());
				updateDownloadInformation();
			}});



	}

	public String getDestinationPath(){
		return destinationPath;
	}

	public boolean getShouldArchive() {
		return shouldArchiveButton.getSelection();
	}

	public boolean getDownloadComments(){
		return preserveComments.getSelection();
	}

	public boolean getDownloadTags(){
		return preserveTags.getSelection();
	}

	/**
	 * Caches the parsed URL in a field, so a null or malformed URI returns the last successfully
	 * parsed value, or null if none was ever parsed; parse failures are logged rather than thrown.
	 */
	public URL getURL(){
		if(resourceChooser.getURI() != null){
			try {
				url = new URL(resourceChooser.getURI().toString());
			} catch (MalformedURLException e) {
				RDMPlatform.log("com.ibm.rdm.ui", e); //$NON-NLS-1$
			}
		}
		return url;
	}


	/**
	 * A null path becomes the empty string, which isDestinationPathValid treats as invalid.
	 */
	public void setDestinationPath(String path) {
		if(path != null)
			updateDestination(path);
		else
			updateDestination(""); //$NON-NLS-1$
	}

	public void setShouldArchive(boolean archive) {
		shouldArchiveButton.setSelection(archive);
		checkCompletion();
	}

	public void setDownloadComments(boolean download){
		preserveComments.setSelection(download);
		checkCompletion();;
	}

	public void setDownloadTags(boolean download) {
		preserveTags.setSelection(download);
		checkCompletion();;
	}

	/**
	 * The checkbox is updated only if it exists, but listeners are notified either way.
	 */
	public void setDownloadTemplates(boolean download) {
		if (includeTemplates != null)
			includeTemplates.setSelection(download);
		checkCompletion();;
	}

	public void setDownloadAttributeGroups(boolean download) {
		if (includeAttributeGroups != null)
			includeAttributeGroups.setSelection(download);
		checkCompletion();;
	}

	public String getResourcePath() {
		return resourceChooser.getResourceValue();
	}

	/**
	 * A null path is replaced by the empty string.
	 */
	public void setResourcePath(String path) {
		if(path != null)
			resourceChooser.setResourceValue(path);
		else
			resourceChooser.setResourceValue("");
	}

	public ProgressBar getBar() {
		return bar;
	}
}
