/*
 * Shows a wrapping row of an icon, a text label and a link describing the project snapshot
 * (baseline) tied to a collection, and keeps the row current as the editor's edit model changes.
 * The constructor builds the widgets, fills them once through setCollectionSnapshotLabel and then
 * registers with the editor's EditModel. documentChanged looks up the baseline entry again when
 * the collection's snapshot changes, and dispose unregisters. setCollectionSnapshotLabel picks one
 * of three states and sets the refresh flag, which tells the link's click handler whether to
 * reload the page or open the baseline.
 */
package com.ibm.rdm.collection.ui.editor;

import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.CollectionMessages;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.Icons;
import com.ibm.rdm.collection.ui.util.CollectionSnapshotUtil;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.EditModelEvent;
import com.ibm.rdm.ui.gef.editmodel.EditModelListener;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IEditorPart;

public class CollectionSnapshotComposite extends Composite implements EditModelListener {

	private Label snapshotImage;
	
	private Label snapshotLabel;

	private Link snapshotLink;

	private ArtifactCollection collection;

	private IEditorPart editorPart;

	// whether to refresh the page if the link is clicked or not
	// true if the version was not created successfully, false otherwise
	private boolean refresh;

	private ResourceManager resourceManager;

	/**
	 * Baseline currently shown; null means no snapshot is associated, and documentChanged replaces
	 * it when the collection points at a different snapshot URI.
	 */
	private BaselineEntry baselineEntry;

	public CollectionSnapshotComposite(Composite parent, Color textBg, final CollectionRootContext rootContext, ResourceManager resourceManager, BaselineEntry baselineEntry) {
		super(parent, SWT.NONE);
		
		setBackground(parent.getBackground());
		
		this.collection =  rootContext.getCollection();
		this.editorPart = rootContext.getEditor();
		this.resourceManager = resourceManager;
		this.baselineEntry = baselineEntry;

		RowLayout rowlayout = new RowLayout();
		rowlayout.wrap = true;
		rowlayout.marginTop = 5;
		rowlayout.spacing = 5;
		this.setLayout(rowlayout);

		snapshotImage = new Label(this, SWT.NONE);
		snapshotImage.setBackground(this.getBackground());

		snapshotLabel = new Label(this, SWT.NONE);
		snapshotLabel.setBackground(this.getBackground());
		snapshotLabel.setForeground(textBg);
		// Placeholder shown until the update queued by setCollectionSnapshotLabel runs on the UI
		// thread.
		snapshotLabel.setText(RDMUIMessages.Loading);
		
		snapshotLink = new Link(this, SWT.NONE);
		snapshotLink.setBackground(this.getBackground());
		snapshotLink.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				// While a baseline is still being created, a click reloads the page and recomputes
				// the label so the warning can give way; otherwise it opens the collection's
				// current snapshot, doing nothing when none is set.
				if(refresh) {
					rootContext.refreshPage();
					setCollectionSnapshotLabel();
				}else {
					Artifact snapshot = collection.getProjectSnapshot();
					if(snapshot != null) {
						BaselineUtil.openBaseline(snapshot.getUri().toString());
					}
				}
			}
		});
		
		setCollectionSnapshotLabel();

		// add the baseline property listener
		EditModel model = editorPart.getAdapter(EditModel.class);
		// Registered after the first label update; dispose removes this same listener from the
		// same model.
		model.addPropertyListener(this);
	}

	public void setCollectionSnapshotLabel() {
		ImageDescriptor imageDescriptor;
		String labelText;
		String linkText;

		// if the version has never been created
		if(baselineEntry == null) {

			// No baseline: live-version icon, header plus message, and an empty link text that is
			// still wrapped in an anchor below.
			imageDescriptor = Icons.LIVE_VERSION;
			labelText = CollectionMessages.AssociateProjectSnapshotAction_Header + RDMConstants.SPACE + CollectionUIMessages.CollectionMessage_9;
			linkText = "";
			refresh = false;

		}else {

			BaselineUtil.Status baselineStatus = BaselineUtil.getBaselineStatusFromEntry(baselineEntry);

			// if the version is not created yet
			if(baselineStatus != null && baselineStatus.equals(BaselineUtil.Status.CREATING)) {

				// CREATING is the only status that sets refresh to true; a null status falls
				// through to the created-baseline branch.
				imageDescriptor = Icons.WARNING;
				labelText = CollectionUIMessages.SnapshotBar_SnapshotIncomplete;
				linkText = CollectionUIMessages.SnapshotBar_SnapshotIncomplete_Refresh;
				refresh = true;
				// otherwise the version is created
			}else {

				String name = BaselineUtil.getBaselineNameAndCreationDateString(baselineEntry);
				imageDescriptor = com.ibm.rdm.baseline.ui.Icons.BASELINE;
				labelText = CollectionMessages.AssociateProjectSnapshotAction_Header;
				linkText = name;
				refresh = false;
			}
		}

		// The three values are chosen now but applied later on the default display's UI thread,
		// while the refresh flag changes immediately.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				snapshotImage.setImage(resourceManager.createImage(imageDescriptor));
				snapshotLabel.setText(labelText);
				// the linkText needs to be within an anchor
				snapshotLink.setText(new StringBuffer("<a>").append(linkText).append("</a>").toString());  //$NON-NLS-1$  //$NON-NLS-2$
			}
		});
	}

	public void documentChanged(EditModelEvent event) {
		// Ignores events from any document other than this editor's EditModel.
		if(event.document.equals(editorPart.getAdapter(EditModel.class))) {
			Artifact snapshot = collection.getProjectSnapshot();

			// if no snapshot has been selected
			if(snapshot == null || snapshot.getUri() == null) {
				baselineEntry = null;
				setCollectionSnapshotLabel();
			}else {
				// if the baseline is not set or the selected snapshot is different
				if(baselineEntry == null || !snapshot.getUri().toString().equals(baselineEntry.getUrl().toString())) {
					// Looked up only when no entry is held or the snapshot URI differs from the
					// entry's URL, so further edits under the same snapshot cause no lookup or
					// relabel.
					baselineEntry = CollectionSnapshotUtil.getBaselineEntry(collection);
					setCollectionSnapshotLabel();
				}
			}
		}
	}

	@Override
	public void dispose() {
		EditModel model = editorPart.getAdapter(EditModel.class);
		model.removePropertyListener(this);
		super.dispose();
	}
}
