/*
 * Wizard page that lists attribute groups in a left tree and ReqPro requirement types in a right
 * tree, pairs matching entries, and lets the user queue groups for export or types for import.
 * Showing the page calls populateResults, which fetches both collections on a background thread.
 * It then fills the trees on the UI thread, resets both queues and links pairs through checkTrees.
 * Tree items carry their model object, description and partner item under the three data keys, and
 * selecting an item selects its partner in the other tree. The export and import buttons append to
 * exportList and importList, which the wizard reads through getExports and getImports.
 */
package com.ibm.rdm.integration.ui.wizards;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.ReqProIntegrationHandler;
import com.ibm.rdm.integration.common.ReqProConnection;
import com.ibm.rdm.integration.common.structure.DocTypeMapping.AttributeGroup;
import com.ibm.rdm.integration.common.structure.DocTypeMapping.ReqType;
import com.ibm.rdm.integration.ui.Activator;
import com.ibm.rdm.integration.ui.Messages;
import com.ibm.rdm.integration.ui.widget.StatusLine;
import com.ibm.rdm.ui.RDMUIPlugin;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class AttributeGroupsPage extends WizardPage {
	public static final String PAGE_NAME = "AttributeGroups"; //$NON-NLS-1$
	/**
	 * Item data key holding the paired TreeItem from the other tree, set by checkTrees.
	 */
	public static final String SYNC_KEY = "SYNCITEM"; //$NON-NLS-1$
	/**
	 * Item data key for the AttributeGroup or ReqType behind an item.
	 */
	public static final String TYPE_KEY = "TYPE"; //$NON-NLS-1$
	/**
	 * Item data key for the description string shown in textDescription.
	 */
	public static final String DESCRIPTION_KEY = "DESCRIPTION"; //$NON-NLS-1$

	private ReqProIntegrationHandler integration;
	private Button importButton;
	private Button exportButton;
	private Tree treeComposer;
	private Tree treeReqPro;
	private Text textDescription;
	private StatusLine statusLine;
	/**
	 * Both queues are created afresh on every population, so entries from an earlier visit to the
	 * page are dropped.
	 */
	private ArrayList<AttributeGroup> exportList;
	private ArrayList<ReqType> importList;
	/**
	 * Set while updateTreeSelection selects the partner item, so selection listeners that run
	 * during that call do not mirror the selection back.
	 */
	private boolean isOtherTree;

	public AttributeGroupsPage(ReqProIntegrationHandler integration) {
		super(PAGE_NAME, Messages.SyncPage_title, null);
		this.integration = integration;
		setDescription(Messages.SyncPage_description);
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		createPanel(composite);
		setControl(composite);
		// Finish stays unavailable until an export or import has been queued.
		setPageComplete(false);
	}

	private void createPanel(Composite composite) {
		// Three columns hold the left tree, the button column and the right tree; the info area
		// below spans all three.
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		// left hand side
		Composite treeGroupComposer = new Composite(composite, SWT.NONE);
		treeGroupComposer.setLayout(new GridLayout());
		GridData treeData = new GridData(GridData.FILL, GridData.FILL, true, true);
		treeData.heightHint = 200;
		treeData.widthHint = 220;
		treeGroupComposer.setLayoutData(treeData);
		new Label(treeGroupComposer, SWT.NONE).setText(Messages.SyncPage_composer_attribute_groups);
		treeComposer = new Tree(treeGroupComposer, SWT.BORDER | SWT.V_SCROLL);
		treeComposer.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		// middle
		Composite buttonGroup = new Composite(composite, SWT.NONE);
		buttonGroup.setLayout(new GridLayout());
		buttonGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		// spacer label forces spacer like a spring
		new Label(buttonGroup, SWT.NONE);
		exportButton = new Button(buttonGroup, SWT.PUSH);
		exportButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		exportButton.setText(Messages.SyncPage_export_button);
		exportButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				exportAttributeGroups();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		importButton = new Button(buttonGroup, SWT.PUSH);
		importButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		importButton.setText(Messages.SyncPage_import_button);
		importButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				importReqTypes();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		// right hand side
		Composite treeGroupReqPro = new Composite(composite, SWT.NONE);
		treeGroupReqPro.setLayout(new GridLayout());
		// Reuses the left group's GridData, giving both trees the same 220 by 200 size hints.
		treeGroupReqPro.setLayoutData(treeData);

		new Label(treeGroupReqPro, SWT.NONE).setText(Messages.SyncPage_reqpro_requirement_types);
		treeReqPro = new Tree(treeGroupReqPro, SWT.BORDER | SWT.V_SCROLL);
		treeReqPro.setLayoutData(new GridData(GridData.FILL_BOTH));

		// add listeners
		addTreeListeners();

		// bottom
		Composite info = new Composite(composite, SWT.NONE);

		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		gridData.horizontalSpan = 3;
		info.setLayoutData(gridData);
		info.setLayout(new GridLayout());

		textDescription = new Text(info, SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		gridData.heightHint = 40;
		textDescription.setLayoutData(gridData);
		textDescription.setEditable(false);

		statusLine = new StatusLine(info);
		statusLine.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
	}

	private void addTreeListeners() {
		treeComposer.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				if (!isOtherTree)
					updateTreeSelection(treeComposer, treeReqPro);
			}
		});

		treeComposer.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event e) {
				if (!isOtherTree)
					updateTreeSelection(treeComposer, treeReqPro);
			}
		});

		treeReqPro.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				if (!isOtherTree)
					updateTreeSelection(treeReqPro, treeComposer);
			}
		});

		treeReqPro.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event e) {
				if (!isOtherTree)
					updateTreeSelection(treeReqPro, treeComposer);
			}
		});

	}

	/**
	 * Both trees are created without SWT.MULTI, so the selection holds at most one item. If
	 * checkTrees found a partner for it, the partner is selected in the other tree, and the item's
	 * description is shown. Either way, the button for the clicked tree's direction is considered
	 * for enabling.
	 */
	private void updateTreeSelection(Tree tree, Tree otherTree) {
		TreeItem[] selection = tree.getSelection();
		otherTree.deselectAll();
		for (TreeItem item : selection) {
			TreeItem syncItem = (TreeItem) item.getData(SYNC_KEY);
			if (syncItem != null) {
				isOtherTree = true;
				otherTree.select(syncItem);
				isOtherTree = false;
				enableButton(tree, true);
			} else
				enableButton(tree, true);
			textDescription.setText((String) item.getData(DESCRIPTION_KEY));
		}
	}

	/**
	 * Clicking the left tree enables export and disables import, but only while no imports are
	 * queued. Clicking the right tree does the reverse, but only while no exports are queued. Once
	 * one queue has entries, clicks in the opposite tree leave both buttons unchanged, which keeps
	 * the other direction's button disabled.
	 */
	private void enableButton(Tree tree, boolean enabled) {
		if (enabled) {
			if (treeComposer.equals(tree)) {
				if (importList.size() == 0) {
					exportButton.setEnabled(true);
					importButton.setEnabled(false);
				}
			} else {
				if (exportList.size() == 0) {
					exportButton.setEnabled(false);
					importButton.setEnabled(true);
				}
			}
		} else {
			exportButton.setEnabled(false);
			importButton.setEnabled(false);
		}
	}

	/**
	 * Runs populateResults each time the page becomes visible, so returning to the page fetches
	 * both lists again and clears the queues.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);

		if (visible)
			populateResults();
	}

	private void populateResults() {
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				// Three units of work: connection setup, requirement types and attribute groups.
				monitor.beginTask(Messages.SyncPage_title, 3);
				ReqProConnection connection = ((RequirementsWizard) getWizard()).getConnection();
				// An empty server on the handler's connection is taken as not yet set, so server
				// and project are copied from the wizard's connection.
				if (integration.getConnection().getReqProServer().length() == 0) {
					integration.getConnection().setReqProServer(connection.getReqProServer());
					integration.getConnection().setReqProProject(connection.getReqProProject());
				}

				monitor.worked(1);
				final ReqType[] reqTypes;
				final AttributeGroup[] attributeGroups;
				try {
					reqTypes = integration.getReqProRequirementTypes();
					Arrays.sort(reqTypes);

					monitor.worked(1);
					attributeGroups = integration.getAttributeGroups();
					Arrays.sort(attributeGroups);

					monitor.worked(1);
				} catch (final Exception e) {
					// The runnable runs off the UI thread because run is called with fork true, so
					// page and widget updates are posted with asyncExec. On failure the trees keep
					// their previous contents.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							setErrorMessage(e.getMessage());
						}
					});
					return;
				} finally {
					monitor.done();
				}

				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						statusLine.setStatus(null);
						treeComposer.removeAll();
						treeReqPro.removeAll();

						for (AttributeGroup attributeGroup : attributeGroups) {
							TreeItem agItem = new TreeItem(treeComposer, SWT.NONE);
							// Labels read id: name for groups and prefix: name for types, e.g.
							// FEAT: Feature.
							agItem.setText(attributeGroup.getId() + ": " + attributeGroup.getName());
							agItem.setData(TYPE_KEY, attributeGroup);
							agItem.setData(DESCRIPTION_KEY, attributeGroup.getDescription());
						}

						for (ReqType reqType : reqTypes) {
							TreeItem rpItem = new TreeItem(treeReqPro, SWT.NONE);
							rpItem.setText(reqType.getPrefix() + ": " + reqType.getName());
							rpItem.setData(TYPE_KEY, reqType);
							rpItem.setData(DESCRIPTION_KEY, reqType.getDescription());
						}

						// Queues start empty and both buttons stay disabled until the user selects
						// an item.
						exportList = new ArrayList<AttributeGroup>();
						importList = new ArrayList<ReqType>();
						importButton.setEnabled(false);
						exportButton.setEnabled(false);
						checkTrees();
					}
				});
			}
		};

		try {
			// Cancelling ends in the InterruptedException branch and is ignored. An
			// InvocationTargetException has its cause logged and shown in an error dialog.
			getContainer().run(true, true, op);
		} catch (InterruptedException e) {
			// cancel it
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
			RDMPlatform.log(Activator.getPluginId(), realException);
			MessageDialog.openError(getShell(), Messages.Error, realException.getMessage());
		}
	}

	/**
	 * For each group, the first type whose external id equals the group's resource id, ignoring
	 * case, is paired; failing that, the first type whose prefix equals the group id. Pairing
	 * links both items under SYNC_KEY and copies the type's prefix into the group. For example,
	 * group id FEAT with no external-id match pairs with a type of prefix feat. A later group
	 * matching the same type replaces that type's link back.
	 */
	private void checkTrees() {
		for (TreeItem agItem : treeComposer.getItems()) {
			AttributeGroup ag = (AttributeGroup) agItem.getData(TYPE_KEY);
			Boolean found = false;

			for (TreeItem rpItem : treeReqPro.getItems()) {
				ReqType reqType = (ReqType) rpItem.getData(TYPE_KEY);
				if (reqType.getExternalId().equalsIgnoreCase(ag.getResourceId())) {
					rpItem.setData(SYNC_KEY, agItem);
					agItem.setData(SYNC_KEY, rpItem);
					ag.setReqProPrefix(reqType.getPrefix());
					found = true;
					break;
				}
			}

			// if not found locate one whose prefix matches the group id as a convenience
			if (!found) {
				for (TreeItem rpItem : treeReqPro.getItems()) {
					ReqType reqType = (ReqType) rpItem.getData(TYPE_KEY);
					if (reqType.getPrefix().equalsIgnoreCase(ag.getId())) {
						rpItem.setData(SYNC_KEY, agItem);
						agItem.setData(SYNC_KEY, rpItem);
						ag.setReqProPrefix(reqType.getPrefix());
						break;
					}
				}
			}
		}
	}

	private void exportAttributeGroups() {
		TreeItem[] selection = treeComposer.getSelection();

		for (TreeItem item : selection) {
			AttributeGroup attributeGroup = (AttributeGroup) item.getData(TYPE_KEY);
			try {
				integration.validateAttrGroupExport(attributeGroup);
			} catch (Exception e) {
				// The exception message is read as slash-separated fields with a code first.
				// DuplicateReqTypeName/name shows the quoted name. For
				// InvalidCharListItem/x/attr/item, field 2 is the attribute and field 3 is the
				// list item. Any other code shows no dialog, and in every case the group is
				// skipped.
				String outMsg = "";
				String eMsg = e.getMessage();
				String[] eArgs = eMsg.split("/");
				if (eArgs[0].equals("DuplicateReqTypeName")) {
					outMsg = MessageFormat.format(Messages.SyncPage_reqpro_duplicate_name,
							new StringBuilder("'")
							.append(eArgs[1].toString())
							.append("'")
							.toString());
					MessageDialog.openError(getShell(), Messages.Error, outMsg);
				} else if (eArgs[0].equals("InvalidCharListItem")) {
					outMsg = new StringBuilder("The list item '")
					.append(eArgs[3])
					.append("' for attribute '")
					.append(eArgs[2])
					.append("' contains invalid character(s).")
					.toString();
					MessageDialog.openError(null, Messages.SyncPage_title, outMsg);
				}
				continue;
			}
			// A group already queued is not added twice.
			if (!exportList.contains(attributeGroup))
				exportList.add(attributeGroup);
		}

		// The status lists every queued group id, not only this click's, e.g. A, B. The singular
		// or plural pattern is chosen by the queue size.
		StringBuffer buf = new StringBuffer();
		for (AttributeGroup attributeGroup : exportList) {
			if (buf.length() != 0)
				buf.append(", "); //$NON-NLS-1$
			buf.append(attributeGroup.getId());
		}

		// Nothing changes when every selected group failed validation and nothing was queued
		// before.
		if (exportList.size() != 0) {
			String pattern;
			if (exportList.size() == 1)
				pattern = Messages.CreateSelectionPage_type_created;
			else
				pattern = Messages.CreateSelectionPage_types_created;
			String message = MessageFormat.format(pattern, buf);
			Status status = new Status(IStatus.INFO, RDMUIPlugin.getPluginId(), message);
			statusLine.setStatus(status);
			setPageComplete(true);
		}
	}

	private void importReqTypes() {
		TreeItem[] selection = treeReqPro.getSelection();

		// Types are queued without validation, skipping any already queued.
		for (TreeItem item : selection) {
			ReqType reqType = (ReqType) item.getData(TYPE_KEY);
			if (!importList.contains(reqType))
				importList.add(reqType);
		}

		StringBuffer buf = new StringBuffer();
		for (ReqType reqType : importList) {
			if (buf.length() != 0)
				buf.append(", "); //$NON-NLS-1$
			buf.append(reqType.getPrefix());
		}
		// Unlike export, the status and page completion are set even when the queue is empty,
		// using the plural pattern for zero.
		String pattern;
		if (importList.size() == 1)
			pattern = Messages.SelectionPage_type_created;
		else
			pattern = Messages.SelectionPage_types_created;

		String message = MessageFormat.format(pattern, buf);
		Status status = new Status(IStatus.INFO, RDMUIPlugin.getPluginId(), message);
		statusLine.setStatus(status);
		setPageComplete(true);
	}

	/**
	 * Copies the queue as it stands, which holds only entries added since the page was last
	 * populated.
	 */
	public AttributeGroup[] getExports() {
		return exportList.toArray(new AttributeGroup[0]);
	}

	public ReqType[] getImports() {
		return importList.toArray(new ReqType[0]);
	}
}
