/*
 * Specializes the links management control for glossary terms: its add action lets the user pick
 * terms in a search dialog and creates one link per pick through the edit part, and its edit
 * action renames the selected link in place in the viewer. Both actions first check the editable
 * flag given at construction and show the edit-not-allowed notice when it is false. Labels come
 * from a fixed term-specific map unless the base class already holds its own. The context menu is
 * rebuilt from the open, edit and delete actions each time it opens.
 */
package com.ibm.rdm.ba.glossary.ui.linking.ui;

import com.ibm.rdm.ba.glossary.client.api.TermEntry;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.ga.dialog.SearchTermsDialog;
import com.ibm.rdm.linking.ui.ManageLinksControl;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.SelectionProviderAction;

public class ManageTermLinksControl extends ManageLinksControl {

	/**
	 * Both actions are built on first request and then cached.
	 */
	protected IAction addTermAction;
	protected IAction renameTermAction;

	/**
	 * Keys are the label names the actions look up; values come from the localized messages.
	 */
	public static final Map<String, String> DEFAULT_TERM_ACTION_LABELS = new HashMap<String, String>();
	static {
		DEFAULT_TERM_ACTION_LABELS.put("Create Link Action Name", Messages.ManageTermLinksControl_0);
		DEFAULT_TERM_ACTION_LABELS.put("Create Link Action Tooltip", Messages.ManageTermLinksControl_1);
		DEFAULT_TERM_ACTION_LABELS.put("Edit Link Action Name", Messages.ManageTermLinksControl_2);
		DEFAULT_TERM_ACTION_LABELS.put("Edit Link Action Tooltip", Messages.ManageTermLinksControl_3);
		DEFAULT_TERM_ACTION_LABELS.put("Delete Link Action Name", Messages.ManageTermLinksControl_4);
		DEFAULT_TERM_ACTION_LABELS.put("Delete Link Action Tooltip", Messages.ManageTermLinksControl_5);
		DEFAULT_TERM_ACTION_LABELS.put("Open Link Action Name", Messages.ManageTermLinksControl_6);
		DEFAULT_TERM_ACTION_LABELS.put("Open Link Action Tooltip", Messages.ManageTermLinksControl_7);
	};
	/**
	 * Gates the add and edit actions, independently of isWriteEnabled, which returns true.
	 */
	private boolean isEditable;

	/**
	 * Opens in normal rather than add mode and read-only, so add and edit only show the
	 * edit-not-allowed notice.
	 */
	public ManageTermLinksControl(Shell parent) {
		this(parent, false, false);
	}

	public ManageTermLinksControl(Shell parent, boolean openInAddMode, boolean isEditable) {
		super(parent, openInAddMode);
		this.isEditable = isEditable;
	}

	protected Map<String, String> getActionLabels() {
		// Labels already set are kept; the term map fills in only when none exist.
		if (actionLabels == null)
			actionLabels = DEFAULT_TERM_ACTION_LABELS;
		return actionLabels;
	}

	@Override
	protected IAction getActionNew() {
		if (addTermAction == null) {
			// Reads the actionLabels field directly, so the label map must already be set, e.g. by
			// getActionLabels, when this action is first built.
			addTermAction = new Action(actionLabels.get("Create Link Action Name")) {

				@Override
				public void run() {
					if (!isEditable) {
						EditorUtil.notifyEditNotAllowed();
						return;
					}

					// The dialog gets no preselection and the current source URL, which may be
					// null.
					SearchTermsDialog dialog = new SearchTermsDialog(getShell(), null, getResourceURL());
					dialog.setModal(true);

					if (dialog.open() == Dialog.OK) {
						List<TermEntry> entries = dialog.getSelectedEntries();
						if (!entries.isEmpty()) {

							// One link per selected term, with the entry's resource URI as a
							// string for the href and the term name as the title, so picking three
							// terms issues three create calls.
							for (TermEntry entry : entries) {
								URI uri = URI.createURI(entry.getResourceURI());
								Map<Object, Object> options = new HashMap<Object, Object>();
								options.put(RichtextPackage.Literals.LINK__HREF, uri.toString());
								options.put(RichtextPackage.Literals.LINK__TITLE, entry.getTermName());
								getEditPart().createLink(options);
							}
							// Cached link items are dropped before the refresh so the viewer
							// reloads them; then the last item in the list is selected and
							// revealed and the table gets focus.
							clearLinkItems();
							if (getViewer() != null) {
								getViewer().refresh(true, true);

								List linkItems = getLinkItems();
								if (linkItems.size() != 0)
									getViewer().setSelection(new StructuredSelection(linkItems.get(linkItems.size() - 1)), true);
								getViewer().getTable().setFocus();
							}
						}
					}
				}
			};
		}
		// Set all labels explicitly.
		addTermAction.setToolTipText(actionLabels.get("Create Link Action Tooltip"));
		return addTermAction;
	}

	private String getResourceURL() {
		// Returns null when the edit part has no source URL.
		URL url = getEditPart().getSourceURL();
		return (url == null) ? null : url.toString();
	}

	@Override
	protected IAction getActionEdit() {
		if (renameTermAction == null) {
			final StructuredViewer viewer = getViewer();
			// The action follows the viewer's selection and stays enabled only while exactly one
			// item is selected.
			renameTermAction = new SelectionProviderAction(getViewer(), actionLabels.get("Edit Link Action Name")) {
				@Override
				public void selectionChanged(IStructuredSelection selection) {
					setEnabled(selection.size() == 1);
				}

				@Override
				public void run() {
					if (!isEditable) {
						EditorUtil.notifyEditNotAllowed();
						return;
					}

					// Starts in-place editing of the first column for the selected link item.
					LinkItem linkItem = (LinkItem) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
					getViewer().editElement(linkItem, 0);
				};
			};

			// selectionChanged only runs on later selection changes, so the initial enabled state
			// is taken from the current selection here.
			IStructuredSelection selection = (IStructuredSelection) getViewer().getSelection();

			// Disable the rename action if there are multiple items
			// selected
			renameTermAction.setEnabled(selection.size() == 1);

			// Set all labels explicitly
			renameTermAction.setToolTipText(actionLabels.get("Edit Link Action Name"));
		}

		return renameTermAction;
	}

	@Override
	protected void initContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// Menu items are removed before each showing and re-added by the listener; the action
		// getters return their cached instances, so enabled states carry over.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {

			public void menuAboutToShow(IMenuManager manager) {
				manager.add(getActionOpen());
				manager.add(new Separator("EditDeleteCmds")); // $NON-NLS-1$
				manager.add(getActionEdit());
				manager.add(getActionDelete());
			}
		});
		// The menu is attached to the viewer's control, so the viewer must exist before this runs.
		Menu menu = menuMgr.createContextMenu(getViewer().getControl());
		getViewer().getControl().setMenu(menu);
	}

	@Override
	protected boolean isWriteEnabled() {
		// Reports write access as enabled; add and edit check isEditable themselves when run.
		return true;
	}

}
