/*
 * Adapts the review-management composite for reviews whose artifact list comes from a collection.
 * Adding or removing artifacts, by button or by dropping on the table, is switched off, and a
 * hyperlink that opens the collection is shown above the table. "Get latest version" runs
 * LoadCollectionRevisionsOperation and shows messages worded for collections. Status help and the
 * visibility of the latest-version button are also adjusted.
 */
package com.ibm.rdm.review.ui.editor.collection;

import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.editor.ManageReviewComposite;
import com.ibm.rdm.review.ui.editor.banner.LoadArtifactRevisionsOperation;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.text.DateFormat;
import java.util.List;

import org.eclipse.draw2d.Cursors;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class ManageCollectionReviewComposite extends ManageReviewComposite {

	public ManageCollectionReviewComposite(Composite parent, ClientSideReview review, boolean editable, ResourceManager resourceManager) {
		super(parent, review, editable, resourceManager);			
	}
	
	/**
	 * Left empty so that no add or remove controls are created; the artifact list is changed by
	 * refreshing from the collection.
	 */
	@Override
	protected void createAddRemoveArtifactButtons(Composite parent) {
		//don't allow add/remove buttons
	}
	
	@Override
	protected String getCapturedOnText() {
		// The default text is used until the review has a start timestamp; after that the
		// timestamp is shown in medium date and time format and placed into the captured-on
		// message.
		String capturedOn = Messages.ManageReviewComposite_Captured_When_Started;
		if (getReview().getStartTimestamp() != null)
			capturedOn = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(getReview().getStartTimestamp());
		return NLS.bind(Messages.ManageCollectionReviewComposite_Collection_Captured_On, capturedOn);
	}

	@Override
	protected void hookArtifactDropSupport(TableViewer viewer) {
		//don't allow artifacts dropped on table
	}

	@Override
	protected void createArtifactsAreaAboveTable(Composite parent) {				
		Composite composite = new Composite(parent, SWT.NONE);
		// Two columns with no margins hold the label and the collection link; the composite fills
		// the width of the parent grid and spans two of its columns.
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth=0;
        layout.marginHeight=0;
        layout.horizontalSpacing = 25;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, -1));
                
        Label label = new Label(composite, SWT.NONE);
        label.setText(Messages.ManageCollectionReviewComposite_Artifact_List_Defined_By);
                
        String name = getReview().getReviewInfo().getCollectionName();
        // The link text is the collection name cached in the review info, which
        // LoadCollectionRevisionsOperation updates when the collection is renamed.
        Hyperlink collection = getToolkit().createHyperlink(composite, name, SWT.NONE);
        collection.setCursor(Cursors.HAND);
        collection.addHyperlinkListener(new IHyperlinkListener()
        {
            public void linkActivated(HyperlinkEvent e)
            {
            	navigateCollection();
            }

            public void linkEntered(HyperlinkEvent e)
            {
                // nothing
            }

            public void linkExited(HyperlinkEvent e)
            {
                // nothing
            }
        });
        // The inherited controls are created inside the new composite, after the label and the
        // link.
        super.createArtifactsAreaAboveTable(composite);
	}

	/**
	 * Shows the wait cursor while the collection editor opens, then resets it to the default by
	 * passing null.
	 */
	private void navigateCollection() {
		String collection = getReview().getReviewInfo().getCollection();
		setCursor(Cursors.WAIT);
		EditorInputHelper.openEditor(URI.createURI(collection));
		setCursor(null);
	}
	
	@Override
	protected String getGetLastestVersionText() {
		return Messages.ManageCollectionReviewComposite_Get_Latest_Version_Of_Collection;
	}
	
	@Override
	protected LoadArtifactRevisionsOperation getLoadArtifactVersionOperation() {
		// The two true arguments set loadRevisions and doSave on the operation.
		return new LoadCollectionRevisionsOperation(getEditor(), getReview(), true, true);
	}
	
	@Override
	protected void showGetLatstVersionMessage(List<ArtifactInfo> updatedArtifacts) {
		// Any non-empty list, even one holding only removed artifacts, shows the updated message;
		// an empty list shows the not-updated message.
		if (updatedArtifacts.size() > 0) {
			MessageDialog.openInformation(getShell(), Messages.ManageCollectionReviewComposite_Collection_Info_Updated_Title, Messages.ManageCollectionReviewComposite_Collection_Info_Updated_Message);
		} else {
			MessageDialog.openInformation(getShell(), Messages.ManageReviewComposite_No_Artifact_Versions_Updated_Title, Messages.ManageCollectionReviewComposite_Collection_Info_Not_Updated_Message);
		}
	}
	
	@Override
	protected void refreshAddRemoveArtifactEnablement() {
		//do nothing i.e. we don't want add/remove buttons
	}
	
	@Override
	protected String getStatusText() {
		// Finalized reviews get their own help text, and every other status uses the inherited
		// text.
		ClientSideReviewStatus status = getReview().getStatus();
		if (status == ClientSideReviewStatus.Finalized)
			return Messages.ManageReviewComposite_Finalized_Help;
		return super.getStatusText();		
	}
	
	@Override
	protected void refreshGetLatestVersionButton() {
		//don't show latest version button for informal reviews
		if (getReview().getReviewInfo().isFormal()) {
			// The button is shown only when the composite is editable and the review is Paused,
			// Complete or Draft; for informal reviews this method leaves its visibility unchanged.
			boolean validState = getReview().getStatus() == ClientSideReviewStatus.Paused || getReview().getStatus() == ClientSideReviewStatus.Complete || getReview().getStatus() == ClientSideReviewStatus.Draft;
			getLatestVersion.setVisible(isEditable() && validState);
		}
	}
}
