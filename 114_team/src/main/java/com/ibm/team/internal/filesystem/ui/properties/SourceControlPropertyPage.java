/*
 * Builds an Eclipse property page that shows source-control details for an element that adapts to
 * a shareable. It also lets the user edit a file's executable flag, MIME type and line delimiter,
 * or a symbolic link's directory flag. createContents lays out the provider row at once, then
 * queues a background operation on the page's job runner. That operation queries state, ignore
 * reasons, share, versionable, version id and read access, and passes the results to a
 * display-thread runnable that adds the remaining widgets. The original* fields hold the values
 * read at load and the target* fields track edits. performOk sends only the properties whose
 * target differs from its original, and performDefaults re-reads the target values.
 */
package com.ibm.team.internal.filesystem.ui.properties;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreManager;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreProvider;
import com.ibm.team.filesystem.client.internal.operations.ChangePropertiesOperation;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.client.operations.IChangePropertiesOperation;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.rcp.core.internal.resources.ContentPropertiesPreference;
import com.ibm.team.filesystem.rcp.core.internal.resources.ContentPropertiesPreferenceManager;
import com.ibm.team.filesystem.rcp.core.internal.resources.ResourceUtil;
import com.ibm.team.filesystem.rcp.ui.internal.properties.ChangeFilePropertiesUtil;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnChangeFileProperties;
import com.ibm.team.filesystem.ui.actions.UnShareProjectAction;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.ItemPermissionUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.repository.rcp.ui.operations.Operation;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

public class SourceControlPropertyPage extends PropertyPage {

	/**
	 * Queue for the page's background work: the load in createContents, the reload in
	 * performDefaults and the optional disconnect. It is released in dispose.
	 */
	private JobRunner jobRunner = new JobRunner(false);
	private CCombo lineDelimiterCombo;
	private Button directoryCheckBox;
	/**
	 * Edited values. Each starts equal to its original* counterpart when the load succeeds, and
	 * the widget listeners or performDefaults change it afterwards.
	 */
	private String targetMimeType;
	private FileLineDelimiter targetLineDelimiter;
	/**
	 * Values read from the shareable when the page loads. performOk compares the target* fields
	 * against these and overwrites them after a successful apply, so a second Apply with no new
	 * edits sends nothing.
	 */
	private String originalMimeType;
	private boolean originalExecutable;
	private boolean targetExecutable;
	private FileLineDelimiter originalLineDelimiter;
	private CCombo mimeCombo;
	private Composite composite;
	private CCombo executableCombo;
	/**
	 * Directory-link flags, read only for symbolic links. performOk looks at them only when
	 * directoryCheckBox was created.
	 */
	private boolean originalIsDirectoryLink = false;
	private boolean targetIsDirectoryLink = false;

	@Override
	public void dispose() {
		super.dispose();
		// Releases the job runner the page created in its field initializer, after the inherited
		// disposal.
		jobRunner.dispose();
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		// Attaches the page's context help id to the control the superclass just created.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.ibm.team.filesystem.ide.ui.property_page_source_control"); //$NON-NLS-1$
	}

	@Override
	protected Control createContents(Composite parent) {
		// Kept in a field because the background runnable adds rows to it later, and
		// resetScrollableMinSize and performDefaults use it after createContents returns.
		composite = new Composite(parent, SWT.NONE);

		IShareable target = getTarget();
		// Without a shareable the page shows only an error message. If the element still adapts to
		// a resource, the user is offered a disconnect of its project.
		if (target == null) {
			IResource resource = (IResource)getElement().getAdapter(IResource.class);
			setErrorMessage(Messages.SourceControlPropertyPage_ERROR_GETTING_PROPERTIES);

			if(resource != null) {
				final IProject project = resource.getProject();

				boolean disconnect = MessageDialog.openConfirm(getShell(), Messages.SourceControlPropertyPage_ERROR_GETTING_PROPERTIES, Messages.SourceControlPropertyPage_ERROR_GETTING_PROPERTIES_MESSAGE);
				if(disconnect) {
					final Shell shell = getShell();
					// The shell is read here, so the queued repository operation gets it as a
					// captured value instead of asking the page for it.
					jobRunner.enqueue(Messages.SourceControlPropertyPage_DISCONNECT_PROJECT, new RepositoryOperation() {
						public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
							UnShareProjectAction.unshare(Collections.singletonList(project), monitor, problems, shell);
						}
					});
				}
			}
			return composite;
		}

		IResource resource = (IResource)target.getAdapter(IResource.class);

		String providerID;
		// A resource takes its provider id from its project's RepositoryProvider, and a project
		// with no provider shows a placeholder text. Elements without a resource get a fixed
		// provider id.
		if (resource != null) {
			IProject project = resource.getProject();
			RepositoryProvider provider = RepositoryProvider.getProvider(project);
			providerID = provider == null ? null : provider.getID();
		} else {
			providerID = "com.ibm.team.filesystem.rcp.core.provider"; //$NON-NLS-1$
		}

		createLabel(composite, Messages.SourceControlPropertyPage_2);
		// Kept final because the unshared branch of the background operation later replaces this
		// text with the placeholder.
		final Text providerText = createReadOnlyText(composite, providerID == null ? Messages.SourceControlPropertyPage_1 : providerID);

		final Display display = parent.getDisplay();
		// Background load. Its 105 progress units pay for the per-file queries, and the rest is
		// rescaled later. Example for a file that is not ignored: 15 state + 5 ignore check + 1
		// type + 15 storage flag + 10 content type + 15 executable + 10 delimiter = 71 units.
		jobRunner.enqueue(Messages.SourceControlPropertyPage_28, new Operation() {
			public void run(IProgressMonitor monitor, IStatusCollector problems) throws OperationFailedException {
				SubMonitor progress = SubMonitor.convert(monitor, 105);

				// Stays 0 if getState fails, so the element then takes the unshared branch and the
				// provider text becomes the placeholder.
				int state = 0;
				try {
					state = target.getState(progress.newChild(15));
				} catch (FileSystemException e) {
					problems.reportProblem(StatusUtil.newStatus(this, e));
				}

				// lowest state bit marks a shared resource
				if ((state & 1) != 0 && (resource == null || !isUnderSymbolicLink(resource.getParent()))) {
					// Each query below catches and reports its own FileSystemException. One
					// failure leaves that value at its default, and the remaining queries still
					// run.
					boolean shouldBeIgnored = false;
					try {
						shouldBeIgnored = target.shouldBeIgnored(progress.newChild(5));
					} catch (FileSystemException e) {
						problems.reportProblem(StatusUtil.newStatus(this, e));
					}
					String ignoreReasons = null;
					if(shouldBeIgnored) {
						try {
							ignoreReasons = describeIgnoreReasons(target, progress.newChild(15));
						} catch (FileSystemException e) {
							problems.reportProblem(StatusUtil.newStatus(this, e));
							// If the reasons can't be read, a fixed message is shown in their
							// place after the problem is reported.
							ignoreReasons = Messages.SourceControlPropertyPage_22;
						}
					}

					boolean isExecutable = false;
					ResourceType type = null;
					boolean isDirectoryLink = false;
					try {
						type = target.getResourceType(progress.newChild(1));
					} catch (FileSystemException e) {
						problems.reportProblem(StatusUtil.newStatus(this, e));
					}
					// Final copy so the display-thread runnable can branch on the type.
					final ResourceType resourceType = type;

					if (resourceType == ResourceType.FILE) {
						try {
							// This flag from the file storage only sets the combo's initial
							// choice. performOk compares the combo's value against
							// originalExecutable, which is read below from the shareable.
							isExecutable = ((Shareable) target).getFileStorage().isExecutable(progress.newChild(15));
						} catch (FileSystemException e) {
							problems.reportProblem(StatusUtil.newStatus(this, e));
						}
						try {
							// The chained assignment sets original and target together, so an
							// untouched page finds no difference in performOk.
							originalMimeType = targetMimeType = target.getContentType(progress.newChild(10));
						} catch (FileSystemException e) {
							problems.reportProblem(StatusUtil.newStatus(this, e));
						}
						try {
							originalExecutable = targetExecutable = target.isExecutable(progress.newChild(15));
						} catch (FileSystemException e) {
							problems.reportProblem(StatusUtil.newStatus(this, e));
						}
						try {
							originalLineDelimiter = targetLineDelimiter = target.getLineDelimiter(progress.newChild(10));
						} catch (FileSystemException e) {
							problems.reportProblem(StatusUtil.newStatus(this, e));
						}
					} else if (resourceType == ResourceType.SYMBOLIC_LINK) {
						try {
							// Reads whether the link points at a directory. The same value seeds
							// both flags and the checkbox.
							originalIsDirectoryLink = targetIsDirectoryLink = isDirectoryLink = ((Shareable)target).getFileItemInfo(progress.newChild(1)).isDirectoryLink();
						} catch (FileSystemException e) {
							problems.reportProblem(StatusUtil.newStatus(this, e));
						}
					}

					// Rescales whatever is left of the 105 units to 100 for the four repository
					// steps: 45 share, 45 versionable, 5 identifiers and 5 permission. For
					// example, a folder that is not ignored used 21 units, and its remaining 84
					// become 100.
					progress.setWorkRemaining(100);

					IShare share = null;
					IComponentHandle componentHandle = null;
					try {
						share = target.getShare(progress.newChild(45));
					} catch (FileSystemException e) {
						problems.reportProblem(StatusUtil.newStatus(this, e));
					}

					IVersionableHandle vh = null;
					try {
						vh = target.getVersionable(progress.newChild(45));
					} catch (FileSystemException e) {
						problems.reportProblem(StatusUtil.newStatus(this, e));
					}

					// Stays the unknown placeholder unless a repository with the descriptor's id
					// is found and the versionable has a state id. A null identifier from the
					// server shows as an empty string.
					String versionId = Messages.SourceControlPropertyPage_UNKNOWN_VERSION_ID;
					IAuditable accessContext = null;
					boolean hasContext = false;
					if(vh != null && share != null) {
						ISharingDescriptor sharingDescriptor = share.getSharingDescriptor();
						componentHandle = sharingDescriptor.getComponent();
						ITeamRepository repo = RepositoryUtils.getTeamRepositoryById(sharingDescriptor.getRepositoryId());
						try {
							if (repo != null && vh.hasStateId()) {
								IVersionableIdentifier getVersionableIdsIds[] = SCMPlatform.getWorkspaceManager(repo)
										.getVersionableIdentifiers(new IVersionableHandle[] { vh },
												progress.newChild(5));
								if(getVersionableIdsIds[0] == null) {
									versionId = ""; //$NON-NLS-1$
								} else {
									versionId = getVersionableIdsIds[0].getLongVersionId();
								}
							}
						} catch (TeamRepositoryException ex) {
							problems.reportProblem(StatusUtil.newStatus(this, ex));
						}

						try {
							// A failed permission lookup is not reported. It only leaves
							// hasContext false, so the read-access row shows the unknown
							// placeholder.
							if(componentHandle != null && repo != null) {
								accessContext = ItemPermissionUtil.fetchPermissionContext(vh, componentHandle, repo, progress.newChild(5));
								hasContext = true;
							}
						} catch (TeamRepositoryException e) {
							hasContext = false;
						}
					}
					// The permission name is resolved here in the background, so the runnable only
					// has to display the string.
					final String permissionContext = hasContext ? ItemPermissionUtil.getPermissionContextName(accessContext) : Messages.SourceControlPropertyPage_UNKNOWN_READ_ACCESS;

					// Final copies of the loop-local results, which the anonymous runnable needs
					// in order to read them.
					final boolean shouldBeIgnoredF = shouldBeIgnored;
					final String ignoreReasonsF = ignoreReasons;
					final boolean isExecutableF = isExecutable;
					final IShare shareF = share;
					final IComponentHandle componentHandleF = componentHandle;
					final IVersionableHandle versionable = vh;
					final boolean isDirectoryLinkF = isDirectoryLink;
					final String versionIdF = versionId;
					// Widget creation is handed to the display thread, because SWT widgets may
					// only be created and changed there.
					SWTUtil.greedyExec(display, composite, new Runnable() {
						@Override
						public void run() {
							if(resource != null) {
								createLabel(composite, Messages.SourceControlPropertyPage_3);
								URI uri = resource.getLocationURI();
								createReadOnlyText(composite, uri != null ? uri.toString() : Messages.SourceControlPropertyPage_4);
							}
							// Built for its side effect of adding its own rows to composite. The
							// override lets the pane resize the enclosing scrolled area when its
							// contents change.
							new SharingDescriptorPane(composite, target, jobRunner) {
								@Override
								protected void resetScrollableMinSize() {
									SourceControlPropertyPage.this.resetScrollableMinSize();
								}
							};

							if(shouldBeIgnoredF) {
								createLabel(composite, Messages.SourceControlPropertyPage_20);
								createReadOnlyText(composite, ignoreReasonsF);
							}

							createLabel(composite, Messages.SourceControlPropertyPage_READ_ACCESS_PERMISSION);
							createReadOnlyText(composite, permissionContext);

							createLabel(composite, Messages.SourceControlPropertyPage_VERSION_ID);
							createReadOnlyText(composite, versionIdF);

							// Only files get the editable property group. Symbolic links get the
							// checkbox group, and every other type loses the Default and Apply
							// buttons.
							if (resourceType == ResourceType.FILE) {
								Group fileProperties = new Group(composite, SWT.NONE);
								GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(fileProperties);
								fileProperties.setText(Messages.SourceControlPropertyPage_23);

								Link link = ChangeFilePropertiesUtil.createLinkToFilePropertiesPreferencePage(fileProperties, getShell());
								GridDataFactory.fillDefaults().span(2, 1).hint(400, SWT.DEFAULT).align(SWT.FILL, SWT.TOP).applyTo(link);

								createLabel(fileProperties, Messages.SourceControlPropertyPage_63);
								executableCombo = new CCombo(fileProperties, SWT.READ_ONLY | SWT.BORDER | SWT.DROP_DOWN);
								GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(executableCombo);
								executableCombo.setToolTipText(Messages.ChangeFilePropertiesUtil_Executabletip);
								executableCombo.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
								executableCombo.setItems(new String[] { Messages.SourceControlPropertyPage_64, Messages.SourceControlPropertyPage_65 });
								// Item 0 means executable and item 1 means not executable. The
								// listeners below rely on this order and set targetExecutable true
								// exactly when the text equals item 0.
								int index = 0;
								if(!isExecutableF) index = 1;
								executableCombo.setText(executableCombo.getItem(index));
								executableCombo.select(index);
								executableCombo.addSelectionListener(new SelectionListener() {
									@Override
									public void widgetSelected(SelectionEvent e) {
										targetExecutable = ((CCombo)e.widget).getText().equals(executableCombo.getItem(0));
									}

									@Override
									public void widgetDefaultSelected(SelectionEvent e) {
										targetExecutable =  ((CCombo)e.widget).getText().equals(executableCombo.getItem(0));
									}
								});

								Label mimeLabel = new Label(fileProperties, SWT.NONE);
								mimeLabel.setText(Messages.SourceControlPropertyPage_24);
								GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(mimeLabel);
								// Unlike the other combos this one is not read-only, so the user
								// can type any MIME type.
								mimeCombo = new CCombo(fileProperties, SWT.BORDER | SWT.DROP_DOWN);
								GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(mimeCombo);
								mimeCombo.setToolTipText(Messages.ChangeFilePropertiesUtil_MimeTooltip);

								// The TreeSet removes duplicates and sorts the suggestions. They
								// come from the current type, the JDK file-name map for the local
								// file name, and the content-properties preference for that name.
								Set<String> uniqueMimeTypes = new TreeSet<String>();
								if(targetMimeType != null) {
									uniqueMimeTypes.add(targetMimeType);
								}

								String name = target.getLocalPath().getName();
								String fileMapMimeType = URLConnection.getFileNameMap().getContentTypeFor(name);
								if(fileMapMimeType != null) {
									uniqueMimeTypes.add(fileMapMimeType);
								}

								ContentPropertiesPreferenceManager manager = new ContentPropertiesPreferenceManager();
								ContentPropertiesPreference pref = manager.get(ResourceUtil.getContentTypeFor(name), name);
								uniqueMimeTypes.add(pref.getMimeType());

								// The current type is taken out of the set and added first, so it
								// sits at index 0 and is selected. Example: current text/plain,
								// file map text/plain, preference application/xml gives the items
								// text/plain, application/xml.
								if (targetMimeType != null) {
									uniqueMimeTypes.remove(targetMimeType);
									mimeCombo.add(targetMimeType);
									mimeCombo.select(0);
									setMessage(null);
									if(!ChangePropertiesOperation.validMimeType(targetMimeType)) {
										setMessage(NLS.bind(Messages.SourceControlPropertyPage_INVALID_MIME, targetMimeType), IMessageProvider.WARNING);
									}
								}

								for (String mimeType : uniqueMimeTypes) {
									mimeCombo.add(mimeType);
								}

								// With no known type the combo shows placeholder text that is not
								// one of its items.
								if (targetMimeType == null) {
									mimeCombo.setText(Messages.SourceControlPropertyPage_0);
								}
								mimeCombo.addModifyListener(new ModifyListener() {
									@Override
									public void modifyText(ModifyEvent e) {
										// Input is trimmed and lower-cased before validation. An
										// invalid type only raises a warning message, and the
										// value is still stored in targetMimeType.
										String mimeType = mimeCombo.getText().trim().toLowerCase();
										setMessage(null);
										if(!ChangePropertiesOperation.validMimeType(mimeType)) {
											setMessage(NLS.bind(Messages.SourceControlPropertyPage_INVALID_MIME, mimeType), IMessageProvider.WARNING);
										}
										targetMimeType = mimeType;
									}
								});

								Label lineDelimiterLabel = new Label(fileProperties, SWT.NONE);
								lineDelimiterLabel.setText(Messages.SourceControlPropertyPage_25);
								GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(lineDelimiterLabel);
								lineDelimiterCombo = new CCombo(fileProperties, SWT.READ_ONLY | SWT.BORDER | SWT.DROP_DOWN);
								GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(lineDelimiterCombo);
								lineDelimiterCombo.setToolTipText(Messages.ChangeFilePropertiesUtil_LineDelimiterTooltip);
								lineDelimiterCombo.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
								// Each delimiter's display string is both the item and the data
								// key. This lets the selection listener map the chosen text back
								// to the enum value.
								for (FileLineDelimiter lineDelimiter : FileLineDelimiter.values()) {
									String content = ChangeFilePropertiesUtil.delimiterToString(lineDelimiter);
									lineDelimiterCombo.add(content);
									lineDelimiterCombo.setData(content, lineDelimiter);
									if (lineDelimiter.equals(targetLineDelimiter)) {
										lineDelimiterCombo.select(lineDelimiterCombo.getItemCount()-1);
									}
								}
								// A null delimiter shows placeholder text, and no item is
								// selected.
								if (targetLineDelimiter == null) {
									lineDelimiterCombo.setText(Messages.SourceControlPropertyPage_0);
								}
								lineDelimiterCombo.addSelectionListener(new SelectionListener() {

									@Override
									public void widgetDefaultSelected(SelectionEvent e) {
									}
									@Override
									public void widgetSelected(SelectionEvent e) {
										targetLineDelimiter = (FileLineDelimiter) lineDelimiterCombo.getData(lineDelimiterCombo.getText());
									}
								});

								GridLayoutFactory.fillDefaults().numColumns(2).margins(LayoutConstants.getMargins()).generateLayout(fileProperties);
							} else if(resourceType == ResourceType.SYMBOLIC_LINK) {
								Group linkProperties = new Group(composite, SWT.NONE);
								GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(linkProperties);
								linkProperties.setText(Messages.SourceControlPropertyPage_29);

								directoryCheckBox = createCheckBox(linkProperties, isDirectoryLinkF, Messages.SourceControlPropertyPage_30);
								directoryCheckBox.addSelectionListener(new SelectionListener() {

									@Override
									public void widgetDefaultSelected(SelectionEvent e) {
									}
									@Override
									public void widgetSelected(SelectionEvent e) {
										targetIsDirectoryLink = directoryCheckBox.getSelection();
									}
								});
								GridLayoutFactory.fillDefaults().numColumns(2).margins(LayoutConstants.getMargins()).generateLayout(linkProperties);
							} else {
								// Folders and unknown types have nothing editable here.
								noDefaultAndApplyButton();
							}
							// Collapsible section for the raw ids. Expanding it relays out
							// composite and enlarges the scrolled area's minimum size to match.
							ExpandableComposite showUUIDs = new ExpandableComposite(composite, ExpandableComposite.TWISTIE|ExpandableComposite.CLIENT_INDENT);
							showUUIDs.setText(Messages.SourceControlPropertyPage_27);

							Composite uuidComposite = new Composite(showUUIDs, SWT.NONE);
							showUUIDs.setClient(uuidComposite);
							showUUIDs.addExpansionListener(new ExpansionAdapter() {
								@Override
								public void expansionStateChanged(ExpansionEvent e) {
									composite.layout();
									resetScrollableMinSize();
								}
							});


							if(shareF != null) {
								createLabel(uuidComposite, Messages.SourceControlPropertyPage_12);
								createReadOnlyText(uuidComposite, shareF.getSharingDescriptor().getRepositoryId().toString());
							}
							if(componentHandleF != null) {
								createLabel(uuidComposite, Messages.SourceControlPropertyPage_COMPONENT_ID);
								createReadOnlyText(uuidComposite, componentHandleF.getItemId().toString());
							}

							if (versionable != null) {
								createLabel(uuidComposite, Messages.SourceControlPropertyPage_17);
								createReadOnlyText(uuidComposite, versionable.getItemId().toString());
								createLabel(uuidComposite, Messages.SourceControlPropertyPage_18);
								// Versionables without a state id show a placeholder instead of a
								// state id.
								createReadOnlyText(uuidComposite, versionable.hasStateId() ? versionable.getStateId()
										.toString() : Messages.SourceControlPropertyPage_19);
							}

							Dialog.applyDialogFont(showUUIDs);
							GridDataFactory.fillDefaults().grab(true, false).span(2,1).applyTo(showUUIDs);
							GridLayoutFactory.fillDefaults().numColumns(2).generateLayout(uuidComposite);

							// check if the dialogFont is set
							Dialog.applyDialogFont(parent);
							// The layout is regenerated because these rows were added after
							// createContents built the first layout.
							GridLayoutFactory.fillDefaults().numColumns(2).generateLayout(composite);
							composite.layout();
						}
					});
				} else {
					SWTUtil.greedyExec(display, composite, new Runnable() {
						@Override
						public void run() {
							providerText.setText(Messages.SourceControlPropertyPage_1);
						}
					});
				}
			}

			// Walks up the parent chain until it reaches null and returns true if any ancestor's
			// attributes mark a symbolic link. The caller passes the parent, so the resource
			// itself is not checked.
			private boolean isUnderSymbolicLink(IResource resource2) {
				if (resource2 == null) return false;
				ResourceAttributes attributes = resource2.getResourceAttributes();
				if (attributes != null && attributes.isSymbolicLink()) return true;
				return isUnderSymbolicLink(resource2.getParent());
			}
		});

		// check if the dialogFont is set
		Dialog.applyDialogFont(parent);
		// Lays out the initial rows. Rows added later by the background runnable get their own
		// layout pass.
		GridLayoutFactory.fillDefaults().numColumns(2).generateLayout(composite);
		return composite;
	}


	@Override
	protected void performDefaults() {
		final IShareable target = getTarget();
		// mimeCombo exists only when a file was loaded, so for any other type the defaults action
		// does nothing here.
		if (target == null || mimeCombo == null) return;

		final Display display = composite.getDisplay();
		// Re-reads the three file properties in the background, with 150 units split 50 each. Only
		// the target fields change, so performOk later sends whatever now differs from the
		// originals.
		jobRunner.enqueue(Messages.SourceControlPropertyPage_28, new Operation() {
			public void run(IProgressMonitor monitor, IStatusCollector problems) throws OperationFailedException {
				SubMonitor progress = SubMonitor.convert(monitor, 150);
				try {
					targetMimeType = target.getContentType(progress.newChild(50));
				} catch (FileSystemException e) {
					problems.reportProblem(StatusUtil.newStatus(this, e));
				}
				try {
					targetLineDelimiter = target.getLineDelimiter(progress.newChild(50));
				} catch (FileSystemException e) {
					problems.reportProblem(StatusUtil.newStatus(this, e));
				}
				try {
					targetExecutable = target.isExecutable(progress.newChild(50));
				} catch (FileSystemException e) {
					problems.reportProblem(StatusUtil.newStatus(this, e));
				}
				SWTUtil.greedyExec(display, mimeCombo, new Runnable() {
					@Override
					public void run() {
						// Index 0 is the executable item, matching the order set in
						// createContents.
						executableCombo.select(targetExecutable ? 0 : 1);
						mimeCombo.setText(targetMimeType == null ? Messages.SourceControlPropertyPage_0 : targetMimeType);
						if (targetLineDelimiter != null) {
							// The index counts through FileLineDelimiter.values() in the same
							// order used to fill the combo, so position i is that delimiter's
							// item.
							int i = 0;
							for (FileLineDelimiter lineDelimiter : FileLineDelimiter.values()) {
								if (lineDelimiter.equals(targetLineDelimiter)) {
									lineDelimiterCombo.select(i);
									break;
								}
								i++;
							}
						} else {
							lineDelimiterCombo.setText(Messages.SourceControlPropertyPage_0);
						}
						superPerformDefaults();
					}
				});
			}
		});
	}

	/**
	 * Gives the runnable in performDefaults a route to the inherited performDefaults, which it
	 * calls after the widgets are reset.
	 */
	protected void superPerformDefaults() {
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		// The operation collects property changes for the target, and the WarnChangeFileProperties
		// instance gets the page's shell and a message.
		final IChangePropertiesOperation operation = IOperationFactory.instance.getChangePropertiesOperation(new WarnChangeFileProperties(getShell(),Messages.SourceControlPropertyPage_26));
		final IShareable target = getTarget();
		if (target == null) return true;
		boolean doOp = false;
		// Each changed property is added to the one operation, and doOp records whether any was
		// added. A null target delimiter or MIME type is never sent.
		if (targetLineDelimiter != null && !targetLineDelimiter.equals(originalLineDelimiter)) {
			operation.setLineDelimiter(target, targetLineDelimiter);
			doOp = true;
		}
		if (directoryCheckBox != null
				&& targetIsDirectoryLink != originalIsDirectoryLink) {
			operation.setIsDirectoryLink(target, targetIsDirectoryLink);
			doOp = true;
		}
		if (targetMimeType != null && !targetMimeType.equals(originalMimeType)) {
			operation.setContentType(target, targetMimeType);
			doOp = true;
		}
		if(targetExecutable != originalExecutable) {
			operation.setExecutable(target, targetExecutable);
			doOp = true;
		}

		if (doOp) {
			final Shell shell = getShell();
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());
			try {
				// Runs forked and cancelable under a progress dialog. Checked failures are wrapped
				// in InvocationTargetException, and the originals are updated only when
				// operation.run returns normally.
				dialog.run(true, true, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						try {
							operation.run(monitor);
							// The applied values are recorded as the new originals, so a later
							// Apply compares against what was last sent.
							originalLineDelimiter = targetLineDelimiter;
							originalMimeType = targetMimeType;
							originalExecutable = targetExecutable;
							originalIsDirectoryLink = targetIsDirectoryLink;
						} catch (FileSystemException e) {
							throw new InvocationTargetException(e);
						} catch (TeamRepositoryException e) {
							throw new InvocationTargetException(e);
						}
					}
				});
			} catch (InvocationTargetException e) {
				// The error dialog shows the status built from the wrapped cause, and the page
				// then still completes through super.performOk.
				ErrorDialog.openError(shell, Messages.SourceControlPropertyPage_31,
						Messages.SourceControlPropertyPage_32, FileSystemStatusUtil.getStatusFor(e.getCause()));
			} catch (InterruptedException e) {
				// must have been canceled
				return performCancel();
			}
		}

		return super.performOk();
	}

	/**
	 * Grows the page to its preferred size while keeping any larger current width or height. It
	 * then sets the minimum size of the nearest ScrolledComposite. Example: preferred 300x500 and
	 * current 420x400 give 420x500, and a 17-wide vertical bar makes the minimum 403x500.
	 */
	private void resetScrollableMinSize() {
		Point size = getControl().computeSize(-1, -1);

		// if the current size is larger use that instead, because if you resize the window, computeSize() starts to return a smaller value
		Point oldSize = getControl().getSize();
		if(oldSize.x > size.x) size.x = oldSize.x;
		if(oldSize.y > size.y) size.y = oldSize.y;
		setSize(size);

		// our minimum size has changed so set the scrollable min size
		Composite ancestor = composite;
		// Checks composite and at most three of its ancestors. If no ScrolledComposite is among
		// them, only setSize takes effect.
		for(int i=0;i<4 && ancestor != null;i++) {
			if(!(ancestor instanceof ScrolledComposite)) {
				ancestor = ancestor.getParent();
				continue;
			}
			ScrolledComposite scrolled = (ScrolledComposite)ancestor;
			ScrollBar vBar = scrolled.getVerticalBar();
			int x = size.x;
			if (vBar != null)
				x -= vBar.getSize().x;
			scrolled.setMinSize(x, size.y);
			break;
		}
	}

	/**
	 * Joins the short descriptions of the rules that ignore the target with a separator message. A
	 * null reason gives a fixed message. When the reason is inherited, a new indented line names
	 * the path it comes from, using the plural message for more than one rule.
	 */
	private String describeIgnoreReasons(IShareable target, IProgressMonitor monitor) throws FileSystemException {
		IIgnoreManager manager = SharingManager.getInstance().getIgnoreManager();
		IIgnoreManager.IIgnoreReason reason = manager.findIgnoreReasons(target, monitor);
		if(reason == null) return Messages.SourceControlPropertyPage_39;

		StringBuffer buf = new StringBuffer();
		for(IIgnoreProvider.IIgnoreRule rule : reason.getRules()) {
			if(buf.length() > 0) {
				buf.append(Messages.SourceControlPropertyPage_54);
			}
			buf.append(rule.getShortDescription());
		}
		if(reason.inherited()) {
			buf.append("\n  "); //$NON-NLS-1$
			if(reason.getRules().size() > 1) {
				buf.append(NLS.bind(Messages.SourceControlPropertyPage_57, reason.inheritsFrom().getLocalPath()));
			} else {
				buf.append(NLS.bind(Messages.SourceControlPropertyPage_58, reason.inheritsFrom().getLocalPath()));
			}
		}
		return buf.toString();
	}

	private IShareable getTarget() {
		// Returns null when the page element does not adapt to a shareable, which createContents,
		// performDefaults and performOk all check.
		return (IShareable)getElement().getAdapter(IShareable.class);
	}

	/**
	 * Left-hand label cell of a two-column row. It fills horizontally and aligns to the top of its
	 * cell.
	 */
	public static Label createLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		GridDataFactory.defaultsFor(label).align(SWT.FILL, SWT.BEGINNING).applyTo(label);
		return label;
	}

	public static Text createReadOnlyText(Composite parent, String text) {
		// A wrapping read-only text with the widget background looks like a label, but its value
		// can still be selected and copied.
		Text textWidget = new Text(parent, SWT.READ_ONLY | SWT.WRAP | SWT.NO_BACKGROUND);
		textWidget.setText(text);
		GridDataFactory.defaultsFor(textWidget).align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(textWidget);
		textWidget.setBackground(textWidget.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		return textWidget;
	}

	public static Button createCheckBox(Composite parent, boolean checked,
			String label) {
		// Check box created with the given state and left-top alignment, which the symbolic-link
		// group uses for the directory flag.
		Button button = new Button(parent, SWT.CHECK);
		button.setSelection(checked);
		button.setText(label);
		GridDataFactory.defaultsFor(button).align(SWT.LEFT, SWT.BEGINNING).applyTo(button);
		return button;
	}
}
