/*
 * Builds and keeps current the manage section's content: a state help line, due date and
 * instructions, a participants table and an artifacts table, each with a column of buttons beside
 * it. Button handlers and drops change the review's participant and artifact lists, directly or
 * through dialogs. The review's change notifications come back through notifyReviewChanged, which
 * refreshes the tables, the help line and the button states. refreshPermissions reads every button
 * field, so it relies on createContentAreas having created them. Getting the latest versions runs
 * an operation under a progress dialog, then refreshes the artifacts table and names the updated
 * artifacts in a message.
 */
package com.ibm.rdm.review.ui.editor;

import com.ibm.icu.text.DateFormat;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.review.ui.actions.SetToDoneAction;
import com.ibm.rdm.review.ui.actions.SetUndoneAction;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ReviewProperties;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;
import com.ibm.rdm.review.ui.dialogs.AddArtifactsDialog;
import com.ibm.rdm.review.ui.dialogs.AddReviewersDialog;
import com.ibm.rdm.review.ui.dialogs.ChangeReviewerTypeDialog;
import com.ibm.rdm.review.ui.editor.banner.LoadArtifactRevisionsOperation;
import com.ibm.rdm.review.ui.util.ReviewRevisionsUtil;
import com.ibm.rdm.review.ui.util.ReviewUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Content of the manage section: the state help, due date and instructions, the participants with
 * their progress, and the artifacts under review with their version and progress. A user who may
 * edit the review adds and removes participants and artifacts here and moves a formal review to
 * the latest versions of its artifacts.
 * 
 * Built from the ReviewComposite constructor, so no field here has an initializer.
 */
public class ManageReviewComposite extends ReviewComposite {

	/**
	 * Shown rather than enabled: refreshGetLatestVersionButton hides it unless the review is
	 * formal and paused or reviewed.
	 */
	protected Button getLatestVersion;
	/**
	 * Its text is replaced by notifyReviewChanged when the status or start timestamp changes.
	 */
	private Label statusText;
	/**
	 * Its input is the review's own participant list, so changing that list and calling refresh is
	 * enough to update the rows.
	 */
	private TableViewer participantsViewer;
	private TableViewer artifactsViewer;
	private Button addParticipants;
	private Button changeParticipants;
	private Button removeParticipants;
	private Button addArtifacts;
	private Button removeArtifacts;

	public ManageReviewComposite(Composite parent, ClientSideReview review, boolean editable, ResourceManager resourceManager) {
		super(parent, review, editable, resourceManager);
	}

	@Override
	protected boolean canSelectDueDate() {
		// The manage section always offers the due date for selection.
		return true;
	}

	@Override
	protected void createContentAreas(Composite parent) {
		// The help line spans every column of the parent grid and wraps instead of widening it.
		statusText = getToolkit().createLabel(parent, getStatusText(), SWT.WRAP);
		statusText.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, getNumberColumns(), 1));
		createDueDateArea(parent);
		createInstructionsArea(parent);
		createParticipantsArea(parent);
		createArtifactsArea(parent);
	}

	private void createParticipantsArea(Composite parent) {
		Label label = getToolkit().createLabel(parent, Messages.ReviewDetail_Reviewers, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, getNumberColumns(), 1));
		// The table takes all columns but the last, which holds the button column created below
		// with a span of one.
		participantsViewer = createTable(parent, new String[] { Messages.ReviewDetail_Name, Messages.ReviewDetail_Type, Messages.ReviewDetail_Status }, SWT.MULTI, getNumberColumns() - 1, 100);
		participantsViewer.setLabelProvider(new ReviewersLabelProvider(getReview(), getResourceManager()));
		// The viewer shows the live list, so the removeAll in the remove handler changes exactly
		// what the table displays.
		participantsViewer.setInput(getReview().getReviewInfo().getParticipants());
		hookParticipantMenu(participantsViewer);

		Composite buttons = createNoMarginComposite(parent, 1, 1, SWT.FILL, SWT.BEGINNING, false, false);
		addParticipants = createButton(buttons, Messages.EditReviewComposite_Add_Participants);
		addParticipants.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addParticipants();
			}
		});
		changeParticipants = createButton(buttons, Messages.EditReviewComposite_Change_Participants);
		changeParticipants.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeParticipants();
			}
		});
		removeParticipants = createButton(buttons, Messages.EditReviewComposite_Remove_Participants);
		removeParticipants.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Removes the selected participants from the model list, then notifies
				// PARTIPCANTS, which makes notifyReviewChanged refresh this table.
				getReview().getReviewInfo().getParticipants().removeAll(((IStructuredSelection) participantsViewer.getSelection()).toList());
				getReview().notify(ReviewProperties.PARTIPCANTS);
			}
		});
		// All three buttons fill the column's width, so they line up equally wide.
		for (Button button : new Button[] { addParticipants, changeParticipants, removeParticipants })
			button.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
	}

	private void createArtifactsArea(Composite parent) {
		createArtifactsAreaAboveTable(parent);
		// Same layout as the participants table: all columns but the last, with the buttons in the
		// last.
		artifactsViewer = createTable(parent, new String[] { Messages.ReviewDetail_Artifact, Messages.EditReviewComposite_Version, Messages.ReviewDetail_Status }, SWT.MULTI, getNumberColumns() - 1, 100);
		// The label provider gets the table itself because it places a progress widget in each
		// row's status cell.
		artifactsViewer.setLabelProvider(new ManageReviewArtifactLabelProvider(getReview(), artifactsViewer.getTable(), getResourceManager()));
		artifactsViewer.setInput(getReview().getReviewInfo().getArtifacts());
		hookArtifactDropSupport(artifactsViewer);

		Composite buttons = createNoMarginComposite(parent, 1, 1, SWT.FILL, SWT.BEGINNING, false, false);
		createAddRemoveArtifactButtons(buttons);
		// The text comes from an overridable method so a subclass can reword the button.
		getLatestVersion = createButton(buttons, getGetLastestVersionText());
		getLatestVersion.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		getLatestVersion.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				getLatestVersions();
			}
		});
	}

	/**
	 * The line above the artifacts table telling when the artifact versions were captured.
	 */
	protected void createArtifactsAreaAboveTable(Composite parent) {
		Label label = getToolkit().createLabel(parent, getCapturedOnText(), SWT.NONE);
		// The cast requires the parent to use a GridLayout; the label spans all of its columns.
		label.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, ((GridLayout) parent.getLayout()).numColumns, 1));
	}

	protected String getCapturedOnText() {
		// Before the review has started there is no timestamp, so the message names the start as
		// the capture time.
		String capturedOn = Messages.ManageReviewComposite_Captured_When_Started;
		if (getReview().getStartTimestamp() != null)
			capturedOn = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(getReview().getStartTimestamp());
		return NLS.bind(Messages.ManageReviewComposite_Artifacts_Captured_On, capturedOn);
	}

	protected void createAddRemoveArtifactButtons(Composite parent) {
		addArtifacts = createButton(parent, Messages.EditReviewComposite_Add_Artifacts);
		addArtifacts.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		addArtifacts.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				AddArtifactsDialog dialog = new AddArtifactsDialog(getShell(), getReview());
				// A dialog closed with OK but with no URIs adds nothing.
				if (dialog.open() == Window.OK && dialog.getReviewURIs() != null)
					addArtifacts(dialog.getReviewURIs());
			}
		});
		removeArtifacts = createButton(parent, Messages.EditReviewComposite_Remove_Artifacts);
		removeArtifacts.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		removeArtifacts.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The selection holds elements of this same list, so removeAll drops exactly the
				// selected rows.
				getReview().getReviewInfo().getArtifacts().removeAll(((IStructuredSelection) artifactsViewer.getSelection()).toList());
			}
		});
	}

	/**
	 * Artifacts dragged from the explorer come as their URLs, one a line.
	 */
	protected void hookArtifactDropSupport(TableViewer viewer) {
		// Copies and links are accepted, as URLs or as plain text.
		viewer.addDropSupport(DND.DROP_COPY | DND.DROP_LINK, new Transfer[] { URLTransfer.getInstance(), TextTransfer.getInstance() },
				new DropTargetAdapter() {
					@Override
					public void dragEnter(DropTargetEvent event) {
						// While the add button is disabled the drop is refused; a default or move
						// drop is turned into a copy so the source keeps its items.
						if (!addArtifacts.isEnabled())
							event.detail = DND.DROP_NONE;
						else if (event.detail == DND.DROP_DEFAULT || event.detail == DND.DROP_MOVE)
							event.detail = DND.DROP_COPY;
					}

					@Override
					public void drop(DropTargetEvent event) {
						// Anything other than text is ignored.
						if (!(event.data instanceof String))
							return;
						List<URI> uris = new ArrayList<URI>();
						// Splitting on runs of whitespace can yield an empty first token when the
						// text starts with a line break: "\nuriA\nuriB" gives "", "uriA" and
						// "uriB", and the length check keeps just the two URIs.
						for (String line : ((String) event.data).split("\\s+")) //$NON-NLS-1$
							if (line.length() > 0)
								uris.add(URI.createURI(line));
						// An empty array is harmless: addArtifacts then adds nothing and shows no
						// message.
						addArtifacts(uris.toArray(new URI[uris.size()]));
					}
				});
	}

	/**
	 * Adds the current version of each resource not yet in the review; collections and
	 * resources that can't be read are refused with a message.
	 */
	private void addArtifacts(URI[] uris) {
		List<ArtifactInfo> added = new ArrayList<ArtifactInfo>();
		List<String> refused = new ArrayList<String>();
		boolean collections = false;
		for (URI uri : uris) {
			// A URI already in the review is skipped without any message.
			if (getReview().getReviewInfo().getArtifact(uri.toString()) != null)
				continue;
			// A resource whose current entry can't be read is listed as refused by its URI.
			Entry entry = ReviewRevisionsUtil.getCurrentEntry(uri);
			if (entry == null) {
				refused.add(uri.toString());
				continue;
			}
			String contentType = entry.getMimeType();
			// Collections are skipped; however many there are, one information message is shown at
			// the end.
			if (MimeTypeRegistry.COLLECTION.getMimeType().equals(contentType)) {
				collections = true;
				continue;
			}
			// For a wrapper the real content type is held in the entry's MIME type property.
			if (MimeTypeRegistry.WRAPPER.getMimeType().equals(contentType))
				contentType = entry.getProperty(ResourceProperties.MIME_TYPE);
			// The new artifact takes its name, author, date and content type from the entry read
			// just now.
			ArtifactInfo artifact = new ArtifactInfo(getReview());
			artifact.setURI(uri.toString());
			artifact.setContentType(contentType);
			artifact.setLastModifiedBy(entry.getLastModifiedBy());
			artifact.setLastModifiedDate(entry.getLastModifiedDate());
			artifact.setName(entry.getShortName());
			added.add(artifact);
		}
		// All accepted artifacts go to the model in one call, and only when there is at least one.
		if (!added.isEmpty())
			getReview().getReviewInfo().addArtifacts(added);
		if (collections)
			MessageDialog.openInformation(getShell(), Messages.ManageReviewComposite_Cannot_Add_Collections,
					Messages.ManageReviewComposite_Cannot_Add_Collections_Message);
		// Refused URIs are listed in one error via List.toString, such as "[uriA, uriB]".
		if (!refused.isEmpty())
			MessageDialog.openError(getShell(), Messages.ReviewDetail_Error_Adding_Artifacts,
					NLS.bind(Messages.ManageReviewComposite_Cannot_Add_Artifact, refused.toString()));
	}

	private void addParticipants() {
		AddReviewersDialog dialog = new AddReviewersDialog(getShell(), getReview());
		// Cancel or an empty result from the dialog leaves the participants unchanged.
		if (dialog.open() != Window.OK || dialog.getSelectedUsers() == null)
			return;
		List<ParticipantInfo> participants = new ArrayList<ParticipantInfo>();
		// Every selected user gets the one reviewer type chosen in the dialog.
		for (User user : dialog.getSelectedUsers()) {
			ParticipantInfo participant = new ParticipantInfo(getReview());
			participant.setUserId(user.getUserId());
			participant.setUserName(user.getName());
			participant.setType(dialog.getType());
			participants.add(participant);
		}
		getReview().getReviewInfo().addParticpants(participants);
	}

	private void changeParticipants() {
		// With no selection the dialog isn't opened at all.
		List<?> selected = ((IStructuredSelection) participantsViewer.getSelection()).toList();
		if (selected.isEmpty())
			return;
		ChangeReviewerTypeDialog dialog = new ChangeReviewerTypeDialog(getShell());
		if (dialog.open() != Window.OK)
			return;
		// The selection holds ParticipantInfo objects because the table's input is the participant
		// list; one notification follows all the changes.
		for (Object participant : selected)
			((ParticipantInfo) participant).setType(dialog.getType());
		getReview().notify(ReviewProperties.PARTIPCANTS);
	}

	/**
	 * A manager marks a participant done or not done from the participants table.
	 */
	private void hookParticipantMenu(final TableViewer viewer) {
		MenuManager menuManager = new MenuManager();
		// The menu is emptied and rebuilt each time it opens, so its entries follow the current
		// selection and permission.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
				// With anything but a single selection, or without manage permission, the menu
				// opens empty.
				if (selection.size() != 1 || !ReviewUtil.canCurrentUserManageReview(getReview()))
					return;
				ParticipantInfo participant = (ParticipantInfo) selection.getFirstElement();
				manager.add(new SetToDoneAction(getReview(), participant));
				manager.add(new SetUndoneAction(getReview(), participant));
			}
		});
		viewer.getTable().setMenu(menuManager.createContextMenu(viewer.getTable()));
	}

	protected String getGetLastestVersionText() {
		return Messages.ManageReviewComposite_Get_Latest_Version_Of_Artifacts;
	}

	/**
	 * Overridable so a subclass can supply a differently configured operation.
	 */
	protected LoadArtifactRevisionsOperation getLoadArtifactVersionOperation() {
		return new LoadArtifactRevisionsOperation(getEditor(), getReview(), true, true);
	}

	private void getLatestVersions() {
		LoadArtifactRevisionsOperation operation = getLoadArtifactVersionOperation();
		try {
			// The operation runs on the UI thread and can't be cancelled, so InterruptedException
			// only returns.
			new ProgressMonitorDialog(getShell()).run(false, false, operation);
		} catch (InvocationTargetException e) {
			// On failure the cause is logged and an error shown; the table is not refreshed and no
			// summary follows.
			RDMPlatform.log(ReviewUIPlugin.getPluginId(), Messages.ManageReviewComposite_Unable_To_Get_Revisions_Title, e.getCause(), IStatus.ERROR);
			MessageDialog.openError(getShell(), Messages.ManageReviewComposite_Unable_To_Get_Revisions_Title,
					Messages.ManageReviewComposite_Unable_To_Get_Revisions_Message);
			return;
		} catch (InterruptedException e) {
			return;
		}
		// The table is refreshed before the message so the new versions are visible behind it.
		artifactsViewer.refresh();
		showGetLatstVersionMessage(operation.getUpdatedArtifacts());
	}

	/**
	 * Zero, one and two updates have their own messages; three or more are folded. For A, B, C, D:
	 * first starts as A, the middle pattern joins A with B, then that result with C, and the
	 * three-or-more pattern joins it with D.
	 */
	protected void showGetLatstVersionMessage(List<ArtifactInfo> updatedArtifacts) {
		int count = updatedArtifacts.size();
		if (count == 0) {
			MessageDialog.openInformation(getShell(), Messages.ManageReviewComposite_No_Artifact_Versions_Updated_Title,
					Messages.ManageReviewComposite_No_Artifact_Versions_Updated_Message);
		} else if (count == 1) {
			MessageDialog.openInformation(getShell(), Messages.ManageReviewComposite_Artifact_Version_Updated_Title,
					NLS.bind(Messages.ManageReviewComposite_Artifact_Version_Updated_Message, updatedArtifacts.get(0).getName()));
		} else {
			String names;
			if (count == 2) {
				names = NLS.bind(Messages.ManageReviewComposite_Artifacts_Version_Updated_Two_Artifacts, updatedArtifacts.get(0).getName(),
						updatedArtifacts.get(1).getName());
			} else {
				String first = updatedArtifacts.get(0).getName();
				for (int i = 1; i < count - 1; i++)
					first = NLS.bind(Messages.ManageReviewComposite_Artifacts_Version_Updated_Middle_Of_List, first, updatedArtifacts.get(i).getName());
				names = NLS.bind(Messages.ManageReviewComposite_Artifacts_Versrion_Updated_Three_Or_More, first, updatedArtifacts.get(count - 1).getName());
			}
			MessageDialog.openInformation(getShell(), Messages.ManageReviewComposite_Artifacts_Version_Updated_Title,
					NLS.bind(Messages.ManageReviewComposite_Artifacts_Version_Updated_Message, names));
		}
	}

	/**
	 * The help line for the review's state.
	 */
	protected String getStatusText() {
		// Complete uses the Reviewed help; every other status, Finalized among them, falls to the
		// default.
		switch (getReview().getStatus()) {
		case Draft:
			return Messages.ManageReviewComposite_Draft_Help;
		case Started:
			return Messages.ManageReviewComposite_Started_Help;
		case Paused:
			return Messages.ManageReviewComposite_Paused_Help;
		case Complete:
			return Messages.ManageReviewComposite_Reviewed_Help;
		default:
			return Messages.ManageReviewComposite_Finalized_Add_To_Collection_Help;
		}
	}

	protected ReviewEditor getEditor() {
		// The cast requires the parent to be a ReviewSection.
		return ((ReviewSection) getParent()).getEditor();
	}

	@Override
	protected void refreshPermissions() {
		super.refreshPermissions();
		// Participants can be changed in every state but Finalized, provided the composite is
		// editable.
		boolean canChangeParticipants = isEditable() && getReview().getStatus() != ClientSideReviewStatus.Finalized;
		addParticipants.setEnabled(canChangeParticipants);
		changeParticipants.setEnabled(canChangeParticipants);
		removeParticipants.setEnabled(canChangeParticipants);
		refreshAddRemoveArtifactEnablement();
		refreshGetLatestVersionButton();
	}

	/**
	 * Artifacts are added or removed only while the review is not running.
	 */
	protected void refreshAddRemoveArtifactEnablement() {
		ClientSideReviewStatus status = getReview().getStatus();
		// Artifacts can change only in Draft or Paused, and only when editable.
		boolean enabled = isEditable() && (status == ClientSideReviewStatus.Draft || status == ClientSideReviewStatus.Paused);
		addArtifacts.setEnabled(enabled);
		removeArtifacts.setEnabled(enabled);
	}

	/**
	 * Only a formal review holds captured versions to move on, and only while paused or reviewed.
	 */
	protected void refreshGetLatestVersionButton() {
		ClientSideReviewStatus status = getReview().getStatus();
		getLatestVersion.setVisible(isEditable() && getReview().getReviewInfo().isFormal()
				&& (status == ClientSideReviewStatus.Paused || status == ClientSideReviewStatus.Complete));
	}

	@Override
	public void notifyReviewChanged(Object property) {
		// The superclass handles its part first; a disposed composite then stops here before
		// touching its widgets.
		super.notifyReviewChanged(property);
		if (isDisposed())
			return;
		// Results change the progress shown in both tables, so RESULTS and RESULTS_DONE refresh
		// both.
		if (property == ReviewProperties.PARTIPCANTS || property == ReviewProperties.RESULTS || property == ReviewProperties.RESULTS_DONE)
			participantsViewer.refresh();
		if (property == ReviewProperties.ARTIFACTS || property == ReviewProperties.RESULTS || property == ReviewProperties.RESULTS_DONE)
			artifactsViewer.refresh();
		// A new status changes the help text and which buttons are enabled or visible;
		// layout(true, true) lays out all descendants again, since the wrapped help line and the
		// hidden button can change size.
		if (property == ReviewProperties.STATUS || property == ReviewProperties.START_TIME_TAMP) {
			statusText.setText(getStatusText());
			refreshPermissions();
			layout(true, true);
		}
	}
}
