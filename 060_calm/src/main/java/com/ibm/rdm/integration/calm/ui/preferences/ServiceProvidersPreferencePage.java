/*
 * Shows a workbench preference page listing OSLC service providers, one row per CALM repository
 * found by scanning the links documents of every project in every known repository, and lets the
 * user connect, disconnect or edit stored credentials for the selected row. createContents builds
 * the table and a status legend, then queues a task on the display thread that tries to connect
 * each row whose credentials are non-empty and not marked disconnected. Connection state lives in
 * the CalmRepository objects from the registry, while credentials and the disconnected flag live
 * in the shared CalmCredentialStorage singleton. OK saves that storage, and Cancel and Defaults
 * reload it, which discards unsaved edits. init must run before editCredentials, because it
 * supplies the workbench whose shell parents the dialog.
 */
package com.ibm.rdm.integration.calm.ui.preferences;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.xml.jfs.LinksDocument;
import com.ibm.rdm.fronting.server.common.xml.jfs.LinksDocument.Link;
import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.integration.calm.CalmRepository;
import com.ibm.rdm.integration.calm.CalmRepositoryRegistry;
import com.ibm.rdm.integration.calm.CalmUtil;
import com.ibm.rdm.integration.calm.ui.Icons;
import com.ibm.rdm.integration.calm.ui.dialogs.UserCredentialsDialog;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A preference page for managing OSLC service providers for CALM links
 * 
 */
public class ServiceProvidersPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	private TableViewer providerTable;

	private IWorkbench workbench;

	private Button connectButton;

	private Button disconnectButton;

	private Button editButton;

	private ResourceManager resourceManager;

	@Override
	protected Control createContents(Composite parent) {
		// Owns every image made through createImage here, so they are all freed together in
		// dispose; it must exist before the groups are built because the legend and label provider
		// use it.
		resourceManager = new LocalResourceManager(JFaceResources.getResources());
		createServiceProvidersGroup(parent);
		createLegendGroup(parent);

		// Deferred until the display thread drains its queue, so the page is built and shown
		// first; the connection attempts still run on the display thread.
		Display.getDefault().asyncExec(new ServerConnectionRunner());
		return parent;
	}

	private void createLegendGroup(Composite composite) {
		Group legendGroup = createGroup(composite, CalmMessages.ServiceProvidersPreferencePage_ConnectionLegend);
		legendGroup.setLayoutData(new GridData(SWT.FILL, -1, true, false));
		// Three equal columns, one per status icon that getColumnImage can choose for column 0.
		legendGroup.setLayout(new GridLayout(3, true));
		CLabel label = new CLabel(legendGroup, SWT.LEFT);
		label.setText(CalmMessages.ServiceProvidersPreferencePage_Connected);
		label.setImage(resourceManager.createImage(Icons.STATUS_CONNECTED));
		label.setLayoutData(new GridData(SWT.CENTER, -1, true, false));
		label = new CLabel(legendGroup, SWT.LEFT);
		label.setText(CalmMessages.ServiceProvidersPreferencePage_Disconnected);
		label.setImage(resourceManager.createImage(Icons.STATUS_DISCONNECTED));
		label.setLayoutData(new GridData(SWT.CENTER, -1, true, false));
		label = new CLabel(legendGroup, SWT.LEFT);
		label.setText(CalmMessages.ServiceProvidersPreferencePage_ConnectionError);
		label.setImage(resourceManager.createImage(Icons.STATUS_BROKEN_CONNECTION));
		label.setLayoutData(new GridData(SWT.CENTER, -1, true, false));

	}

	private void createServiceProvidersGroup(Composite composite) {
		Group providerGroup = createGroup(composite, CalmMessages.ServiceProvidersPreferencePage_ServiceProviders);
		// Two columns: the table fills the left cell and the button stack sits in the right.
		providerGroup.setLayout(new GridLayout(2, false));

		providerTable = new TableViewer(providerGroup, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		Table table = providerTable.getTable();

		// Unlabeled narrow column that holds only the status icon; getColumnText returns an empty
		// string for index 0.
		TableColumn column = new TableColumn(table, SWT.CENTER, 0);
		column.setWidth(25);
		column = new TableColumn(table, SWT.LEFT, 1);
		column.setText(CalmMessages.ServiceProvidersPreferencePage_URL);
		column.setWidth(180);
		column = new TableColumn(table, SWT.LEFT, 2);
		column.setText(CalmMessages.ServiceProvidersPreferencePage_LinkType);
		column.setWidth(100);
		column = new TableColumn(table, SWT.LEFT, 3);
		column.setText(CalmMessages.ServiceProvidersPreferencePage_UserID);
		column.setWidth(150);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		providerTable.setContentProvider(new ServiceProviderContentProvider());
		providerTable.setLabelProvider(new ServiceProviderLabelProvider());
		providerTable.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		providerTable.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				boolean selected = (event.getSelection() != null);

				editButton.setEnabled(selected);
				if (selected) {
					// When the selection is emptied, getFirstElement returns null and the else
					// branch disables all three buttons.
					Link link = (Link) ((IStructuredSelection) event.getSelection()).getFirstElement();
					if (link != null) {
						CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(link.getServiceProvider().getServices(), link.getLinkType().getOSLCLinkType());

						// Connect is enabled only for a known repository that is not connected and
						// Disconnect only for a connected one; both stay off when the registry has
						// no repository for the link.
						connectButton.setEnabled(repo != null && !(repo.isConnected()));
						disconnectButton.setEnabled(repo != null && repo.isConnected());
					} else {
						connectButton.setEnabled(false);
						disconnectButton.setEnabled(false);
						editButton.setEnabled(false);
					}
				}
			}
		});

		Composite buttonComposite = new Composite(providerGroup, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		FillLayout layout = new FillLayout(SWT.VERTICAL);
		layout.spacing = 5;
		buttonComposite.setLayout(layout);

		connectButton = new Button(buttonComposite, SWT.PUSH);
		connectButton.setText(CalmMessages.ServiceProvidersPreferencePage_Connect);
		connectButton.setEnabled(false);
		connectButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				connectToProvider();
			};
		});

		disconnectButton = new Button(buttonComposite, SWT.PUSH);
		disconnectButton.setText(CalmMessages.ServiceProvidersPreferencePage_Disconnect);
		disconnectButton.setEnabled(false);
		disconnectButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				disconnectFromProvider();
			};
		});

		editButton = new Button(buttonComposite, SWT.PUSH);
		editButton.setText(CalmMessages.ServiceProvidersPreferencePage_Edit);
		editButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				editCredentials();
			}
		});
		editButton.setEnabled(false);

		// The input is only a marker; the content provider ignores it and rebuilds the rows from
		// RepositoryList on every refresh.
		providerTable.setInput(Boolean.TRUE);
	}

	/**
	 * Drops any current connection, clears the disconnected flag in storage, then sends a GET to
	 * the services URI; success is read from repo.isConnected() afterwards, not from the request,
	 * and I/O errors are only logged. Returns false when the registry has no repository for the
	 * link.
	 */
	private boolean attemptConnectionToProvider(Link link) {
		URI remoteUri = link.getServiceProvider().getServices();
		OSLCLinkType linkType = link.getLinkType().getOSLCLinkType();
		boolean retVal = false;

		CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(remoteUri, linkType);
		if (repo != null) {
			repo.disconnect();
			CalmCredentials cred = CalmCredentialStorage.getInstance().getCalmCredentials(remoteUri, linkType);
			// Clearing the flag in memory lets the label provider show the broken-connection icon,
			// rather than the disconnected one, if this attempt fails.
			cred.setDisconnected(false);
			try {
				repo.doGet(remoteUri, "Accept", "text/xml"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (IOException e) {
				RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
			}
			retVal = repo.isConnected();
		}

		return retVal;
	}

	private boolean connectToProvider() {
		boolean retVal = false;
		// The boolean result is ignored by the Connect button but kept for callers; the table is
		// refreshed even with no selection so icons always reflect current state.
		IStructuredSelection selection = (IStructuredSelection) providerTable.getSelection();
		if (selection != null && selection.getFirstElement() != null) {
			Link link = (Link) selection.getFirstElement();

			retVal = attemptConnectionToProvider(link);
		}
		providerTable.refresh();

		return retVal;
	}

	private void disconnectFromProvider() {
		IStructuredSelection selection = (IStructuredSelection) providerTable.getSelection();
		if (selection != null && selection.getFirstElement() != null) {
			Link link = (Link) selection.getFirstElement();

			CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(link.getServiceProvider().getServices(), link.getLinkType().getOSLCLinkType());
			if (repo != null) {
				repo.disconnect();
				CalmCredentials cred = CalmCredentialStorage.getInstance().getCalmCredentials(link.getServiceProvider().getServices(), link.getLinkType().getOSLCLinkType());
				// Marking the credentials disconnected makes the startup runner skip this provider
				// and the table show the disconnected icon; the flag persists only if OK later
				// saves the storage.
				cred.setDisconnected(true);
			}
		}
		providerTable.refresh();
	}

	private void editCredentials() {
		// Relies on a selected row, which holds because the Edit button is enabled only while the
		// selection has a first element.
		IStructuredSelection selection = (IStructuredSelection) providerTable.getSelection();
		Link link = (Link) selection.getFirstElement();

		URI uri = link.getServiceProvider().getServices();
		CalmCredentials cred = CalmCredentialStorage.getInstance().getCalmCredentials(uri, link.getLinkType().getOSLCLinkType());

		CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(uri, link.getLinkType().getOSLCLinkType());

		UserCredentialsDialog dialog = new UserCredentialsDialog(workbench.getActiveWorkbenchWindow().getShell(), repo, cred.getUsername(), cred.getPassword());

		if (dialog.open() == Dialog.OK) {
			// The new entry keeps the old connection choice, so editing a name or password does
			// not by itself undo a manual disconnect.
			CalmCredentials newCreds = new CalmCredentials(dialog.getUsername(), dialog.getPassword(), link.getLinkType().getOSLCLinkType());
			newCreds.setDisconnected(cred.isDisconnected());
			// Unchanged credentials are neither stored nor followed by the reconnect question.
			if (!newCreds.equals(cred)) {
				CalmCredentialStorage.getInstance().putCalmCredentials(link.getServiceProvider().getServices(), newCreds);

				// On yes, the credentials are saved at once, so a later Cancel reloads the new
				// values rather than the old ones; connectToProvider then acts on the current
				// selection, which is still the edited row.
				if (MessageDialog.openQuestion(getShell(), CalmMessages.ServiceProvidersPreferencePage_Reconnect, CalmMessages.ServiceProvidersPreferencePage_ReconnectMessage)) {
					if (newCreds.isDisconnected()) {
						newCreds.setDisconnected(false);
					}
					try {
						CalmCredentialStorage.getInstance().saveCredentials();
					} catch (IOException e) {
						RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
					}
					connectToProvider();
				}
				// Refreshes so the user ID column shows the new name even when the user declines
				// to reconnect.
				providerTable.refresh();
			}
		}
	}

	private Group createGroup(Composite composite, String title) {
		Group group = new Group(composite, SWT.SHADOW_ETCHED_IN);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		group.setText(title);
		return group;
	}

	public void init(IWorkbench workbench) {
		this.workbench = workbench;
	}

	/**
	 * Calls getElements again, rebuilding the same row list the table shows, and tries to connect
	 * each row whose repository has non-empty credentials not marked disconnected, refreshing
	 * after each attempt so icons update one row at a time.
	 */
	private class ServerConnectionRunner implements Runnable {

		public void run() {
			Object[] serverLinks = ((IStructuredContentProvider) providerTable.getContentProvider()).getElements(Boolean.TRUE);

			for (Object serverLink : serverLinks) {
				Link link = (Link) serverLink;
				CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(link.getServiceProvider().getServices(), link.getLinkType().getOSLCLinkType());

				// Checks the repository's own credentials, not the storage entry used by the
				// buttons and labels.
				if (repo != null && !CalmCredentials.EMPTY_CREDENTIALS.equals(repo.getCredentials())) {
					if (!repo.getCredentials().isDisconnected()) {
						attemptConnectionToProvider(link);
						providerTable.refresh();
					}
				}
			}
		}
	}

	private class ServiceProviderContentProvider implements IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			// Deduplicates by repository identity: each candidate is looked up in the registry and
			// compared with == against the lookup for every kept link, so the first link for a
			// repository wins. Example: links A, B, C where A and C resolve to one repository
			// yield rows A and B; links with a null OSLC link type are never shown.
			List<Link> actualLinks = new LinkedList<Link>(); // We only want unique repositories
			for (Repository repository : RepositoryList.getInstance().getRepositories()) {
				if (repository != null) {
					for (Project project : repository.getJFSRepository().getProjects()) {
						LinksDocument linksDoc = CalmUtil.getInstance().getLinksDocument(project);
						if (linksDoc != null) {
							List<Link> links = linksDoc.getLinks();
							for (Link link : links) {
								if (link.getLinkType().getOSLCLinkType() != null) {
									boolean shouldAdd = true;
									CalmRepository currentRepo = CalmRepositoryRegistry.findRepositoryFor(link.getServiceProvider().getServices(), link.getLinkType().getOSLCLinkType());
									for (Link l : actualLinks) {
										if (currentRepo == CalmRepositoryRegistry.findRepositoryFor(l.getServiceProvider().getServices(), l.getLinkType().getOSLCLinkType())) {
											shouldAdd = false;
											break;
										}
									}
									if (shouldAdd) {
										actualLinks.add(link);
									}
								}
							}
						}
					}
				}
			}
			return actualLinks.toArray();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	private class ServiceProviderLabelProvider implements ITableLabelProvider {

		/**
		 * Image only for column 0. Connected icon when the repository is connected; otherwise the
		 * disconnected icon if the user disconnected, the registry has no repository, or no
		 * connection exception is recorded; the broken icon only when a repository exists, is not
		 * marked disconnected and holds an exception.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			Image retImage = null;

			if (columnIndex == 0 && element instanceof Link) {
				Link link = (Link) element;

				CalmRepository repo = CalmRepositoryRegistry.findRepositoryFor(link.getServiceProvider().getServices(), link.getLinkType().getOSLCLinkType());

				if (repo != null && repo.isConnected()) {
					retImage = resourceManager.createImage(Icons.STATUS_CONNECTED);
				} else {
					CalmCredentials creds = CalmCredentialStorage.getInstance().getCalmCredentials(link.getServiceProvider().getServices(), link.getLinkType().getOSLCLinkType());
					retImage = (creds.isDisconnected() || repo == null || repo.getConnectionException() == null) ? resourceManager.createImage(Icons.STATUS_DISCONNECTED) : resourceManager.createImage(Icons.STATUS_BROKEN_CONNECTION);
				}
			}
			return retImage;
		}

		/**
		 * Column 1 shows the authority (host and port) of the provider's details URI, column 2
		 * names the link type, column 3 the stored user name; every other case leaves the empty
		 * string.
		 */
		public String getColumnText(Object element, int columnIndex) {
			String columnText = ""; //$NON-NLS-1$
			if (element instanceof Link) {
				Link link = (Link) element;

				switch (columnIndex) {
				case 1:
					columnText = link.getServiceProvider().getDetails().getAuthority();
					break;
				case 2:
					// The content provider passes only links with a non-null OSLC type; types
					// other than these two leave the column empty.
					switch (link.getLinkType().getOSLCLinkType()) {
					case ImplementedBy:
						columnText = CalmMessages.Implemented_By;
						break;
					case ValidatedBy:
						columnText = CalmMessages.Validated_By;
						break;
					default:
					}
					break;
				case 3:
					CalmCredentials creds = CalmCredentialStorage.getInstance().getCalmCredentials(link.getServiceProvider().getServices(), link.getLinkType().getOSLCLinkType());
					// A null user name leaves the cell empty instead of passing null to the table.
					if (creds.getUsername() != null) {
						columnText = creds.getUsername();
					}
					break;
				default:
				}
			}
			return columnText;
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		/**
		 * Returning false means a property change never updates labels by itself; callers refresh
		 * the table explicitly.
		 */
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

	}


	@Override
	protected void performDefaults() {
		// Reloading the stored credentials discards unsaved in-memory edits and disconnect flags,
		// then the refresh redraws user IDs and icons; live repository connections are not
		// reverted.
		CalmCredentialStorage.getInstance().loadCredentials();
		providerTable.refresh();
		super.performDefaults();
	}

	@Override
	public boolean performCancel() {
		// Discards unsaved credential changes so the next opening of the page starts from the
		// stored state.
		CalmCredentialStorage.getInstance().loadCredentials();
		return super.performCancel();
	}

	@Override
	public boolean performOk() {
		try {
			// On a failed save the error is logged and shown on the page, but the result still
			// comes from super.performOk rather than from the save.
			CalmCredentialStorage.getInstance().saveCredentials();
		} catch (IOException e) {
			RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
			this.setErrorMessage(CalmMessages.ServiceProvidersPreferencePage_ErrorSavingCredentials);
		}
		return super.performOk();
	}

	@Override
	public void dispose() {
		super.dispose();

		// Frees every image created through the resource manager, including those used by the
		// legend and the table rows.
		resourceManager.dispose();
	}
}
