/*
 * Collects files from a selection of workspace or remote resources, lets the user edit each file's
 * content type and line delimiter, and applies only the edited values through a change-properties
 * operation. collectResources runs first in a progress dialog and fills the shared maps. Each file
 * gets a current and a new value, and files are grouped by extension into summary strings.
 * ChangeFilePropertyPage edits the new values and the summaries. UpdatePreferencesPage records
 * which content-type preferences to overwrite when applied types differ from the predicted ones.
 * performFinish saves those preferences if finishing from that page, sends every file whose new
 * value differs from its current one, and routes failures to an error page.
 */
package com.ibm.team.filesystem.ui.changefileproperties.wizards;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IShareableInternal;
import com.ibm.team.filesystem.client.internal.operations.ChangePropertiesOperation;
import com.ibm.team.filesystem.client.operations.ChangePropertiesDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IChangePropertiesOperation;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.rcp.core.internal.resources.ContentPropertiesPreference;
import com.ibm.team.filesystem.rcp.core.internal.resources.ContentPropertiesPreferenceManager;
import com.ibm.team.filesystem.rcp.core.internal.resources.ResourceUtil;
import com.ibm.team.filesystem.rcp.ui.internal.properties.ChangeFilePropertiesUtil;
import com.ibm.team.filesystem.rcp.ui.internal.properties.PropertyNamespaceManager;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnChangeFileProperties;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.adapters.AbstractAdaptableRemoteResource;
import com.ibm.team.internal.filesystem.ui.util.TableOrTreeResizer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.utils.LayoutConstants2;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The wizard is the single owner of the shared maps that the inner pages read and write, so all
 * pages see one consistent state. As a page-changed listener it refreshes the preferences page's
 * table each time that page is entered.
 */
public class ChangeFilePropertiesWizard extends Wizard implements IPageChangedListener {

    /**
     * Stands in for a missing delimiter or content type, so the string maps always hold a non-null
     * value and equals comparisons on them are safe.
     */
    private static final String EMPTY = ""; //$NON-NLS-1$

	/**
	 * Written into an extension's summary map when the files sharing that extension disagree, and
	 * when an extension row is given a null value.
	 */
	private static final String MULTIPLE_ITEMS = ""; //$NON-NLS-1$

	/**
	 * A JDK file-name map. populateContentTypeCombo uses it to guess a MIME type from each file
	 * name.
	 */
	private static final FileNameMap MIME_MAP = URLConnection.getFileNameMap();

	/*
	 * Maps extension -> [shareable]
	 */
	private Map<String, Set<IShareable>> extensionMap = new HashMap<String, Set<IShareable>>();
	
	/*
	 * Set of files with no extension
	 */
	private Set<IShareable> noExtension = new HashSet<IShareable>();
	
	/*
	 * Maps shareable -> new line delimiter for the shareable as specified by the ui
	 */
	private Map<IShareable, FileLineDelimiter> newLineDelimiter = new HashMap<IShareable, FileLineDelimiter>();
	
	/*
	 * Maps shareable -> current line delimiter for a shareable
	 */
	private Map<IShareable, FileLineDelimiter> currentLineDelimiter = new HashMap<IShareable, FileLineDelimiter>();
	
	/*
	 * Maps shareable -> new content type for the shareable as specified by the ui
	 */
	private Map<IShareable, String> newContentType = new HashMap<IShareable, String>();
	
	/*
	 * Maps shareable -> current content type for a shareable
	 */
	private Map<IShareable, String> currentContentType = new HashMap<IShareable, String>();
	
	/*
	 * Maps shareable -> preference content type for a shareable
	 */
	private Map<IShareable, ContentPropertiesPreference> shareableToPreference = new HashMap<IShareable, ContentPropertiesPreference>();
	
	/**
	 * Maps each extension to the preference looked up with no Eclipse content type, filled once
	 * when the extension is first seen. Its MIME type is the guess shown on an extension row.
	 */
	private Map<String, ContentPropertiesPreference> extensionToPreference = new HashMap<String, ContentPropertiesPreference>();
	
	/*
	 * Maps shareable -> content type for a shareable
	 */
	private Map<IShareable, IContentType> shareableToEclipseContentType = new HashMap<IShareable, IContentType>();

	/*
	 * Maps extension -> line delimiter for an extension.
	 */
	private Map<String, String> extensionToLineDelimiter = new HashMap<String, String>();
	/*
	 * Maps extension -> content type for an extension.
	 */
	private Map<String, String> extensionToContentType = new HashMap<String, String>();

	/**
	 * Turns a delimiter into the same display strings the combo uses, so a file's delimiter can be
	 * compared against an extension summary. A null delimiter, left when reading failed, maps to
	 * EMPTY.
	 */
	private static String getLineDelimiter(FileLineDelimiter lineDelimiter) {
		if (lineDelimiter == null)
			return EMPTY;
		return ChangeFilePropertiesUtil.delimiterToString(lineDelimiter);
	}
	
	/**
	 * Normalizes content types so that collected and typed values compare equal, e.g. "
	 * Text/Plain" becomes "text/plain". A null type maps to EMPTY.
	 */
	private static String getContentType(String contentType) {
		if (contentType == null)
			return EMPTY;
		return contentType.trim().toLowerCase();
	}
	
	/**
	 * Caches one image per key, either an extension or a file name. The wizard's dispose releases
	 * every image the cache holds.
	 */
	private ImageRegistry imageRegistry;

	private IWorkbench workbench;
	
	private ChangeFilePropertyPage changeFilePropertyPage;

	private ErrorPage preErrorPage;

	private ErrorPage postErrorPage;

	private UpdatePreferencesPage updatePreferencesPage;

	/**
	 * Shared by both pages. get(contentType, name) looks up the preference for a content type, a
	 * file name or both, and save() ends with flush() to persist every change.
	 */
	ContentPropertiesPreferenceManager manager = new ContentPropertiesPreferenceManager();

	/**
	 * Set only when the selection is exactly one IResource. The property page shows its
	 * property-dialog link only in that case.
	 */
	private IResource seedResource;
    
    /**
     * A progress monitor is needed because performFinish runs the change operation through
     * getContainer().run.
     */
    public ChangeFilePropertiesWizard(IWorkbench workbench) {
        this.workbench = workbench;
        imageRegistry = new ImageRegistry();
        setWindowTitle(Messages.ChangeFilePropertiesWizard_3);
        setDefaultPageImageDescriptor(ImagePool.CHANGE_FILE_PROPERTIES_WIZBAN);
        setNeedsProgressMonitor(true);
    }
    
    /**
     * Must run before addPages, because addPages adds the pre-error page only if this call created
     * it. The work is forked and cancelable. Cancelling stops the walk at the next element and
     * leaves the maps partly filled.
     */
    public void collectResources(final Object[] selection, ProgressMonitorDialog dialog) {
    	
    	// Attempt to grab a single selected resource for the PropertiesDialog to use for seed node 
    	if(selection != null && selection.length == 1 && selection[0] instanceof IResource) {
    		seedResource = (IResource) selection[0];
    	}
    	
    	// Final so the runnable can capture it. The worker thread fills it, and it is read only
    	// after dialog.run returns.
    	final List<TableElement> errors = new ArrayList<TableElement>();
        if (selection == null || selection.length <= 0)
			return; // Vacuously done collecting resources
        
        try {
			dialog.run(true /* fork */, true /* cancelable */, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					collectResources(selection, errors, Messages.ChangeFilePropertiesWizard_4, monitor);
				}
			});
		} catch (InvocationTargetException e) {
			// Both failure kinds show the same dialog. Any errors gathered before the failure
			// still produce a pre-error page below.
			ErrorDialog.openError(dialog.getShell(), Messages.ChangeFilePropertiesWizard_5, Messages.ChangeFilePropertiesWizard_6, FileSystemStatusUtil.getStatusFor(e));
		} catch (InterruptedException e) {
			ErrorDialog.openError(dialog.getShell(), Messages.ChangeFilePropertiesWizard_5, Messages.ChangeFilePropertiesWizard_6, FileSystemStatusUtil.getStatusFor(e));
		}
        
        // A successful run with no errors leaves preErrorPage null, so the wizard opens directly
        // on the property page.
        if (!errors.isEmpty())
        	preErrorPage = new ErrorPage(Messages.ChangeFilePropertiesWizard_9, errors);
    }
    
    /**
     * Walks remote shareables depth-first. A file that is not ignored is recorded through
     * collectResources, together with an Eclipse content type and a preference derived from its
     * file name. Anything else is expanded through its file storage children and recursed. A
     * FileSystemException for one entry adds a category 2 row, and the loop moves on to the next
     * sibling.
     */
    private void collectRemoteShareables(IShareable[] shareables, List<TableElement> errors, SubMonitor subProgress) {
    		if (shareables != null) {
				for (IShareable shareable : shareables) {
					try {
					// The && short-circuits, so shouldBeIgnored is asked only for files.
					if (shareable.getResourceType(subProgress) == ResourceType.FILE
							&& !shareable.shouldBeIgnored(subProgress.newChild(1))) {
						collectResources(shareable, errors, subProgress.newChild(1));
						IContentType eclipseContentType = ResourceUtil.getContentTypeFor(shareable.getLocalPath().getName());
						this.shareableToEclipseContentType.put(shareable, eclipseContentType);
						ContentPropertiesPreference pref = this.manager.get(eclipseContentType, shareable.getLocalPath().getName());
						this.shareableToPreference.put(shareable, pref);
					} else {
						// The cast requires every non-file shareable reaching this point to be an
						// IShareableInternal; otherwise it throws ClassCastException.
						Collection<IFileStorage> fsChildren = ((IShareableInternal)shareable)
								.getFileStorage()
								.getChildren(true, subProgress);
						if (fsChildren != null && !fsChildren.isEmpty()) {
							// The child storages are turned into shareables so the recursion can
							// reuse this same method.
							IShareable[] childShareables = new IShareable[fsChildren.size()];
							int idx = 0; 
							for (IFileStorage fsChild : fsChildren) {
								childShareables[idx++] = fsChild.getShareable();
							}
							collectRemoteShareables(childShareables, errors, subProgress.newChild(1));
						}
					}
					} catch (FileSystemException e) {
						addExceptionMessage(errors, Messages.ChangeFilePropertiesWizard_12, e, 2);
					}
				}
    		}
	}
    
    /**
     * Records one file. Its three reads fail independently: a failed ignore check records an error
     * and the file is still collected, a failed delimiter read leaves it null, and a failed
     * content-type read leaves it EMPTY. Files without an extension go to noExtension, and the
     * rest are grouped in extensionMap, where the first file of an extension seeds that
     * extension's summary strings.
     */
    private void collectResources(IShareable shareable, List<TableElement> errors, SubMonitor subProgress) {
    	
		try {
			if (shareable.shouldBeIgnored(subProgress.newChild(1)))
				return;
		} catch (FileSystemException e) {
			addExceptionMessage(errors, Messages.ChangeFilePropertiesWizard_12, e, 2);
		}
		
		String extension = getFileExtension(shareable);
		FileLineDelimiter delimiter = null;
		try {
			// Each read takes one unit of the caller's sub-monitor; the file branch of the
			// selection walk reserves three units for this.
			delimiter = shareable.getLineDelimiter(subProgress.newChild(1));
		} catch (FileSystemException e) {
			addExceptionMessage(errors, Messages.ChangeFilePropertiesWizard_12, e, 2);
		}
		String contentType = EMPTY;
		try {
			contentType = getContentType(shareable.getContentType(subProgress.newChild(1)));
		} catch (FileSystemException e) {
			addExceptionMessage(errors, Messages.ChangeFilePropertiesWizard_12, e, 2);
		}
		
		// A null extension comes from ResourceUtil.getFileExtension. Those files get no summary
		// and always appear as their own rows.
		if (extension == null) {
			this.noExtension.add(shareable);
		} else {
			String lineDelimiterStr = getLineDelimiter(delimiter);
			Set<IShareable> set = this.extensionMap.get(extension);
			if (set == null) {
				// New extension, we need to add an entry for the table viewer.
				set = new HashSet<IShareable>();
				this.extensionMap.put(extension, set);
				this.extensionToLineDelimiter.put(extension, lineDelimiterStr);
				extensionToContentType.put(extension, contentType);
				
				// The extension-level preference is looked up once, with no content type, only
				// when the extension is first seen.
				ContentPropertiesPreference pref = this.manager.get(null, extension);
				this.extensionToPreference.put(extension, pref);
			}
			set.add(shareable);
			// Example: a.txt is read with LF and seeds the summary with LF's display string. b.txt
			// then reads CRLF, whose string differs, so the extension becomes mixed.
			if (!this.extensionToLineDelimiter.get(extension).equals(lineDelimiterStr)) {
				this.extensionToLineDelimiter.put(extension, MULTIPLE_ITEMS);
			}
			// contentType stays EMPTY when reading failed; equals is called on the stored value,
			// which the first file set.
			if (!this.extensionToContentType.get(extension).equals(contentType)) {
				this.extensionToContentType.put(extension, MULTIPLE_ITEMS);
			}
		}
		// Both maps start with the same value, so performFinish sends only values the user has
		// since changed. A file that comes through more than one path is simply overwritten with
		// the same values.
		newLineDelimiter.put(shareable, delimiter);
		currentLineDelimiter.put(shareable, delimiter);
		newContentType.put(shareable, contentType);
		currentContentType.put(shareable, contentType);
	}

	/**
	 * Walks the selection with one unit of work per element. Projects and folders recurse into
	 * their members, files are adapted to IShareable, and remote resources go to
	 * collectRemoteShareables. Unadaptable files and remote resources that have no shareable or
	 * share become category 0 rows, and objects of any other kind become category 1 rows. Any
	 * other IResource type, such as the workspace root, throws IllegalStateException.
	 */
	private void collectResources(Object[] array, final List<TableElement> errors, String taskName, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, taskName, array.length);
		for (Object obj : array) {
			// Cancellation is checked once per element, at every level of the recursion.
			if (progress.isCanceled())
				return;

			if (obj instanceof IResource) {
				IResource resource = (IResource) obj;
				switch (resource.getType()) {
					case IResource.PROJECT:
					case IResource.FOLDER: {
						IContainer container = (IContainer) resource;
						try {
							Object[] members = container.members();
							// The portable location string serves both as the progress subtask and
							// as the task name of the nested walk.
							String subtaskName = resource.getLocation().toPortableString();
							progress.subTask(subtaskName);
							collectResources(members, errors, subtaskName, progress.newChild(1));
						} catch (CoreException e) {
							addExceptionMessage(errors, Messages.ChangeFilePropertiesWizard_12, e, 2);
						}
						break;
					}
					case IResource.FILE: {
						SubMonitor subProgress = progress.newChild(1);
						// Three units match the three reads made per file in
						// collectResources(IShareable, ...).
						subProgress.setWorkRemaining(3);
						IFile file = (IFile) resource;
						IShareable shareable = (IShareable) file.getAdapter(IShareable.class);
						if (shareable == null) {
							// The row uses the project-relative path, so its first column shows
							// the file name and its detail line shows the OS form of that path.
							errors.add(new TableElement(file.getProjectRelativePath(), Messages.ChangeFilePropertiesWizard_10, Messages.ChangeFilePropertiesWizard_11, 0));
							break;
						}
						
						try {
							// An ignored file is skipped entirely: it gets no map entries and no
							// row.
							if (shareable.shouldBeIgnored(subProgress.newChild(1)))
								break;
						} catch (FileSystemException e) {
							addExceptionMessage(errors, Messages.ChangeFilePropertiesWizard_12, e, 2);
						}

						collectResources(shareable, errors, subProgress);
						
						try {
							// The Eclipse content type comes from the IFile here, and the
							// preference is looked up by that type plus the file name.
							// notAsPredicted*, the preference tree and save all read these two
							// maps.
							IContentType eclipseContentType = ResourceUtil.getContentTypeFor(file);
							this.shareableToEclipseContentType.put(shareable, eclipseContentType);
							ContentPropertiesPreference pref = this.manager.get(eclipseContentType,file.getName());
							this.shareableToPreference.put(shareable, pref);
						} catch (CoreException e) {
							addExceptionMessage(errors, Messages.ChangeFilePropertiesWizard_12, e, 2);
						}
						
						break;
					}
					default:
						throw new IllegalStateException("Unhandled case"); //$NON-NLS-1$
				}
			} else if (obj instanceof AbstractAdaptableRemoteResource) {
				AbstractAdaptableRemoteResource remote = (AbstractAdaptableRemoteResource)obj;
				SubMonitor subProgress = progress.newChild(1);
				subProgress.setWorkRemaining(3);
				IShareable shareable = (IShareable)remote.getAdapter(IShareable.class);
				try {
				// A remote resource is usable only when it adapts to a shareable that also belongs
				// to a share. Otherwise it becomes an error row named after its location.
				if (shareable == null || shareable.getShare(monitor) == null) {
						ILocation remoteLocation = remote.getLocation();
						errors.add(new TableElement(remoteLocation.getName(), remoteLocation.toString(), Messages.ChangeFilePropertiesWizard_10, Messages.ChangeFilePropertiesWizard_11, 0));
				} else {
						collectRemoteShareables(new IShareable[] {shareable}, errors, subProgress);
				}
				} catch (FileSystemException e) {
					addExceptionMessage(errors, Messages.ChangeFilePropertiesWizard_12, e, 2);
				}
			} else {
				// This branch consumes no child monitor, so its unit of work is reported
				// explicitly.
				errors.add(new TableElement(Messages.ChangeFilePropertiesWizard_12, Messages.ChangeFilePropertiesWizard_12, Messages.ChangeFilePropertiesWizard_18, obj.toString(), 1));
				progress.worked(1);
			}
		}
	}
	
	/**
	 * Uses the last segment of the local path, so a file's folder never affects grouping. A null
	 * result means the file has no extension.
	 */
	private static String getFileExtension(IShareable shareable) {
		return ResourceUtil.getFileExtension(shareable.getLocalPath().getName());
	}

	/**
	 * Page order sets navigation: the pre-error page, when present, comes first, followed by the
	 * property page, the preferences page and the post-error page. The post-error page starts with
	 * null errors, and performFinish supplies its input later.
	 */
	@Override
    public void addPages() {
    	if (this.preErrorPage != null)
    		addPage(this.preErrorPage);
    	changeFilePropertyPage = new ChangeFilePropertyPage();
		addPage(changeFilePropertyPage);
		this.updatePreferencesPage = new UpdatePreferencesPage();
		addPage(this.updatePreferencesPage);
    	this.postErrorPage = new ErrorPage(Messages.ChangeFilePropertiesWizard_19, null);
    	addPage(this.postErrorPage);
    }

	/**
	 * Puts the full stack trace into the row's details and the message into its message column. A
	 * null or blank message is replaced by the exception class name, e.g. a message-less
	 * NullPointerException shows as java.lang.NullPointerException. The source text fills both
	 * path columns.
	 */
	private static void addExceptionMessage(List<TableElement> errors, String source, Throwable e, int category) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter, true);
		e.printStackTrace(printWriter);
		printWriter.flush();
		stringWriter.flush();
		errors.add(new TableElement(source, source, e.getMessage() == null || EMPTY.equals(e.getMessage().trim()) ? e.getClass().getName() : e.getMessage(), stringWriter.toString(),
				category));
	}
	
	/**
	 * Blocks Finish while the pre-error page is showing, so the user must move on to the property
	 * page first.
	 */
	@Override
	public boolean canFinish() {
		if (getContainer() != null && getContainer().getCurrentPage() == this.preErrorPage)
			return false;
		return super.canFinish();
	}
	
	/**
	 * Runs in three stages: save the chosen preferences when Finish is pressed on the preferences
	 * page, queue every changed value, then run the operation in a forked, non-cancelable
	 * runnable. Operation failures become rows of category 2 (file system), 3 (repository), 0
	 * (invocation) or 1 (interrupted). With any row, the wizard shows the post-error page and
	 * stays open.
	 */
	@Override
    public boolean performFinish() {
		// Finish on the post-error page only closes the wizard; the changes were already
		// attempted.
		if (getContainer() != null && getContainer().getCurrentPage() == this.postErrorPage)
			return true;
		
		final List<TableElement> errors = new ArrayList<TableElement>();
		// Preferences are saved only when Finish is pressed on that page. Finishing from the
		// property page leaves savePreference unused.
		if (getContainer() != null && getContainer().getCurrentPage() == this.updatePreferencesPage) {
			this.updatePreferencesPage.save(errors);
		}
		
        ChangePropertiesDilemmaHandler dilemmaHandler = new WarnChangeFileProperties(getShell(), Messages.ChangeFilePropertiesWizard_21);
		final IChangePropertiesOperation operation = IOperationFactory.instance.getChangePropertiesOperation(dilemmaHandler);
		// Only changed delimiters are queued. Example: a file read as LF and switched to CRLF is
		// sent, and untouched files are skipped.
		for (Map.Entry<IShareable, FileLineDelimiter> entry : this.newLineDelimiter.entrySet()) {
			IShareable shareable = entry.getKey();
			FileLineDelimiter newValue = entry.getValue();
			FileLineDelimiter currentValue = this.currentLineDelimiter.get(shareable);
			if (!newValue.equals(currentValue)) {
				operation.setLineDelimiter(shareable, newValue);
			}
		}
		// Both values went through the same lower-casing, so a change of letter case alone never
		// counts as a change.
		for (Map.Entry<IShareable, String> entry : this.newContentType.entrySet()) {
			IShareable shareable = entry.getKey();
			String newValue = entry.getValue();
			String currentValue = this.currentContentType.get(shareable);
			if (!newValue.equals(currentValue)) {
				operation.setContentType(entry.getKey(), entry.getValue());
			}
		}
		
        try {
			// The runnable adds to the same errors list from the worker thread, and the list is
			// read only after run returns.
			getContainer().run(true /* fork */, false /* cancelable */, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						operation.run(monitor);
					} catch (FileSystemException e) {
						addExceptionMessage(errors, Messages.ChangeFilePropertiesWizard_12, e, 2);
					} catch (TeamRepositoryException e) {
						addExceptionMessage(errors, Messages.ChangeFilePropertiesWizard_12, e, 3);
					}
				}
			});
		} catch (InvocationTargetException e) {
			addExceptionMessage(errors, Messages.ChangeFilePropertiesWizard_12, e, 0);
		} catch (InterruptedException e) {
			addExceptionMessage(errors, Messages.ChangeFilePropertiesWizard_12, e, 1);
		}
		
		if (errors.isEmpty())
			return true;
		
		// Replacing the viewer input shows this run's errors. A later Finish on that page then
		// returns true and closes the wizard.
		this.postErrorPage.viewer.setInput(errors);
		getContainer().showPage(this.postErrorPage);

		return false;
    }
	
	/**
	 * Releases every image created through getImage before the wizard itself is disposed.
	 */
	@Override
	public void dispose() {
		this.imageRegistry.dispose();
		super.dispose();
	}
    
    /**
     * One error row: shortPath fills column 0, message fills column 1, longPath and details appear
     * when the row is selected, and category orders the rows in the table.
     */
    private static class TableElement {
        public String shortPath;
        public String longPath;
        public String image;
        public String message;
		public String details;
		public int category;
        
        /**
         * Derives both path strings from an IPath, using its last segment and its OS-specific
         * form.
         */
        public TableElement(IPath path, String message, String details, int category) {
        	this.shortPath = path.lastSegment();
        	this.longPath = path.toOSString();
            this.message = message;
            this.details = details;
            this.category = category;
        }

		public TableElement(String path, String longPath, String message, String details, int category) {
			this.shortPath = path;
			this.longPath = longPath;
			this.message = message;
            this.details = details;
            this.category = category;
		}

		public String getShortPathString() {
			return this.shortPath;
		}

		public String getFullPathString() {
			return this.longPath;
		}
		
		public String getImage() {
			return this.image;
		}
    }

    /**
     * Adds one item per map entry in the map's iteration order. An item whose value equals the
     * file's current value gets the _30 prefix, and one that equals the guess gets the _31 prefix
     * in front of that. setData maps each item's shown text back to the entry's key, which is how
     * the selection listeners recover the plain value. The matching entry is selected, but the
     * combo text is set to the bare value.
     */
    private static <K> void populateCombo(CCombo combo, Map<K, String> map, String currentForShareable, String guessedForShareable, String selectedByUi) {
		for (Map.Entry<K, String> entry : map.entrySet()) {
			String string = entry.getValue();
			String text = string;
			if (currentForShareable != null && currentForShareable.equals(string))
				text = Messages.ChangeFilePropertiesWizard_30 + text;
			if (guessedForShareable != null && guessedForShareable.equals(string))
				text = Messages.ChangeFilePropertiesWizard_31 + text;
			combo.add(text);
			// Example: with current and guess both text/plain, the item text is _31 + _30 +
			// "text/plain", and its data is the map key.
			combo.setData(text, entry.getKey());
			if (string.equals(selectedByUi)) {
				combo.select(combo.getItemCount() - 1);
				combo.setText(string);
			}
		}
	}

    /**
     * A String element is an extension and is used directly as the image key. A shareable uses its
     * file name, so two files with the same name share one cached image.
     */
    private Image getColumnImage(Object element) {
		String key;
		if (element instanceof String) {
			key = (String) element;
		} else if (element instanceof IShareable) {
			IShareable shareable = (IShareable) element;
			key = shareable.getLocalPath().getName();
		} else
			return null;
		return getImage(key);
	}

	/**
	 * Looks the key up in the editor registry first and falls back to the plugin's own
	 * descriptors. Returns null when neither has a descriptor, and nothing is cached then.
	 */
	private Image getImage(String key) {
		Image image = this.imageRegistry.get(key);
		if (image == null) {
			ImageDescriptor descriptor = this.workbench.getEditorRegistry().getImageDescriptor(key);
			if (descriptor == null)
				descriptor = UiPlugin.getFileSystemImageDescriptor(key);
			if (descriptor != null) {
				this.imageRegistry.put(key, descriptor);
				image = this.imageRegistry.get(key);
			}
		}
		return image;
	}

	/**
	 * Shows a flat tree with one row per extension that has more than one file, and one row per
	 * single-file extension or extensionless file. Selecting a row moves two combo editors over
	 * its type and delimiter cells. Edits write into newContentType, newLineDelimiter and the
	 * extension summaries, and every edit recomputes page completeness and whether the preferences
	 * page comes next.
	 */
	private class ChangeFilePropertyPage extends WizardPage {
        private TreeViewer viewer;
    	private TreeEditor lineDelimiterEditor;
    	private TreeEditor contentTypeEditor;
		private CLabel fullPath;
		private CCombo contentTypeCombo;
    	private CCombo lineDelimiterCombo;
    	/**
    	 * The row that currently holds the editors. Every listener reads its data to decide
    	 * between an extension row (a String) and a file row (a shareable).
    	 */
    	private TreeItem lastItem;
		/**
		 * Set while the combos are repopulated after a row change. Repopulating sets the combo
		 * text, which would otherwise fire modifyText and write values into the maps.
		 */
		private boolean disableValidation;
		/**
		 * True only when some applied content type differs from its preference's prediction.
		 * getNextPage reads it.
		 */
		private boolean showUpdatePreferencesPage;
    	
        protected ChangeFilePropertyPage() {
            super(Messages.ChangeFilePropertiesWizard_32);
            setTitle(Messages.ChangeFilePropertiesWizard_33);
            setDescription(Messages.ChangeFilePropertiesWizard_34);
    	    showUpdatePreferencesPage = false;
		}

		public void createControl(Composite parent) {
            Composite composite = new Composite(parent, SWT.NONE);
            
            Label help = new Label(composite, SWT.WRAP);
            help.setText(Messages.ChangeFilePropertiesWizard_35);

            Composite treeComposite = new Composite(composite, SWT.NONE);
    		final Tree tree = new Tree(treeComposite, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
            GridLayoutFactory.fillDefaults().generateLayout(treeComposite);
            tree.setHeaderVisible(true);
            
            TreeColumn column1 = new TreeColumn(tree, SWT.LEFT);
            column1.setText(Messages.ChangeFilePropertiesWizard_36);
            column1.setWidth(200);
            
            TreeColumn column2 = new TreeColumn(tree, SWT.LEFT);
            column2.setText(Messages.ChangeFilePropertiesWizard_37);
            column2.setWidth(100);
            column2.setToolTipText(Messages.ChangeFilePropertiesUtil_MimeTooltip);
            
            TreeColumn column3 = new TreeColumn(tree, SWT.LEFT);
            column3.setText(Messages.ChangeFilePropertiesWizard_38);
            column3.setWidth(100);
            column3.setResizable(false);
            column3.setToolTipText(Messages.ChangeFilePropertiesUtil_LineDelimiterTooltip);
            
            TableOrTreeResizer.addResizeListener(tree);
            this.viewer = new TreeViewer(tree);
            // The input is the Tree widget itself, and only that input yields rows. Each time the
            // rows are built, completeness is recomputed as well.
            this.viewer.setContentProvider(new ITreeContentProvider() {
                public Object[] getChildren(Object parentElement) {
                	if (parentElement.equals(tree)) {
                		List<Object> objects = new ArrayList<Object>();
                		for (Map.Entry<String, Set<IShareable>> entry : extensionMap.entrySet()) {
                        	// Example: a.txt and b.txt give a single "txt" row, while c.xml alone
                        	// appears as its own file row.
                        	if (entry.getValue().size() > 1) {
                        		objects.add(entry.getKey());
                        	} else {
								IShareable shareable = entry.getValue().iterator().next();
								objects.add(shareable);
                        	}
                        }
                        objects.addAll(noExtension);
                        calculatePageComplete();
                		return objects.toArray();
					}
                    return new Object[0];
                }
                
                public Object getParent(Object element) {
                    return null;
                }
                
                public boolean hasChildren(Object element) {
                    return false;
                }
                
                public Object[] getElements(Object inputElement) {
                    return getChildren(inputElement);
                }
                
                public void dispose() { /* @empty */
                }
                
                public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { /* @empty */
                }
            });
            // Extension rows show their summary strings. File rows show the edited new values, not
            // the values read from the files.
            this.viewer.setLabelProvider(new ITableLabelProvider() {
                public Image getColumnImage(Object element, int columnIndex) {
                    if (columnIndex != 0)
						return null;
                    return ChangeFilePropertiesWizard.this.getColumnImage(element);
                }

                public String getColumnText(Object element, int columnIndex) {
            		if (element instanceof String) { // Extension node
                		switch (columnIndex) {
                		case 0:
                            return (String) element;
                		case 1:
                			return extensionToContentType.get(element);
                		case 2:
                			return extensionToLineDelimiter.get(element);
                		}
                	} else if (element instanceof IShareable) {
                		IShareable shareable = (IShareable) element;
                		switch (columnIndex) {
                		case 0:
                			return shareable.getLocalPath().getName();
                		case 1:
                			return newContentType.get(shareable);
                		case 2:
                			return ChangeFilePropertiesUtil.delimiterToString(newLineDelimiter.get(shareable));
                		}
                	}
            		return EMPTY;
				}

                public void addListener(ILabelProviderListener listener) { /* @empty */
                }
                
                public void dispose() { /* @empty */
                }

                public boolean isLabelProperty(Object element, String property) {
                    return false;
                }
                
                public void removeListener(ILabelProviderListener listener) { /* @empty */
                }
            });
            
            // Extension rows come before file rows; within each group the default sorter orders
            // rows by label.
            this.viewer.setSorter(new ViewerSorter() {
				@Override
				public int category(Object element) {
					if (element instanceof String) {
						return 0;
					}
					return 1;
				}
            });
            
            // The input is the tree so that the content provider's equals check on it matches.
            this.viewer.setInput(tree);
            
            createContentTypeCombo(tree);
            contentTypeCombo.setToolTipText(column2.getToolTipText());
            
            createLineDelimiterCombo(tree);
            lineDelimiterCombo.setToolTipText(column3.getToolTipText());
            
            tree.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
					// Ignore
				}

				// Reselecting the same row is ignored, so text being typed into the combo is not
				// overwritten by a repopulate.
				public void widgetSelected(SelectionEvent e) {
					if (e.item == lastItem) return;
					
					
					disableValidation = true;
					lastItem = (TreeItem) e.item;
					IShareable shareable = null;
					String extension = null;
					// Any data that is not a shareable is treated as an extension string.
					if (lastItem.getData() instanceof IShareable) {
						shareable = (IShareable)lastItem.getData();
					} else {
						extension = (String)lastItem.getData();
					}
					
					updateChangeFilePropertyPage(shareable, extension);
					
					disableValidation = false;
				}

            });
            // A click inside column 1, the content-type cell, gives focus to the editable combo.
            tree.addMouseListener(new MouseAdapter() {
                
                public void mouseDown(MouseEvent e) {
                	Point p = new Point(e.x, e.y);
                	TreeItem item = tree.getItem(p);
                	if (item == null)
						return;
                	if (item.getBounds(1).contains(p))
                		contentTypeCombo.setFocus();
                }
            });
            
            fullPath = new CLabel(composite, SWT.WRAP);
            
            /*
             * Add link to the properties page of the seed resource
             */
            if(seedResource != null) {
            	// Opens the property dialog for the seed resource with the given page selected and
            	// the client page ids as the pages to show.
            	ChangeFilePropertiesUtil.createLinkToUserPropertiesPage(composite, 
            			seedResource.getFullPath(),
            			new SelectionListener() {
                			public void widgetDefaultSelected(SelectionEvent e) {}
                			public void widgetSelected(SelectionEvent e) {
                				
                                PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(getShell(), seedResource, 
                        				"com.ibm.team.filesystem.ui.versionablePropertiesPropertyPage",  //$NON-NLS-1$
                        				PropertyNamespaceManager.getInstance().getClientPageIds(),
                        				null);
                                dialog.open();
                			}
                		});
            }
            
            
            // The dialog font is applied before the layout is generated, so the layout uses the
            // final font sizes.
            Dialog.applyDialogFont(composite);
            GridLayoutFactory.fillDefaults().extendedMargins(LayoutConstants2.getWizardPageMargins()).generateLayout(composite);
            calculatePageComplete();
            setErrorMessage(null);
        
    		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.ibm.team.filesystem.ide.ui.wizard_changefileproperties"); //$NON-NLS-1$
            
            setControl(composite);
        }

		/**
		 * The combo is read-only, so only delimiters from the populated list can be chosen. Its
		 * listener maps the chosen item back to a FileLineDelimiter.
		 */
		private void createLineDelimiterCombo(Tree tree) {
			this.lineDelimiterEditor = new TreeEditor(tree);
            this.lineDelimiterEditor.horizontalAlignment = SWT.LEFT;
            this.lineDelimiterEditor.grabHorizontal = true;
            this.lineDelimiterEditor.grabVertical = true;
            this.lineDelimiterCombo = new CCombo(tree, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
            this.lineDelimiterCombo.setBackground(tree.getBackground());
			this.lineDelimiterCombo.addSelectionListener(this.lineDelimiterListener );
		}

		/**
		 * This combo is editable. Typed text goes through the modify listener, while picking an
		 * item or pressing Enter goes through contentTypeListener, and losing focus restores the
		 * combo when an error is showing.
		 */
		private void createContentTypeCombo(Tree tree) {
			this.contentTypeEditor = new TreeEditor(tree);
            this.contentTypeEditor.horizontalAlignment = SWT.LEFT;
            this.contentTypeEditor.grabHorizontal = true;
            this.contentTypeEditor.grabVertical = true;
            this.contentTypeCombo = new CCombo(tree, SWT.BORDER | SWT.DROP_DOWN);
            this.contentTypeCombo.setBackground(tree.getBackground());
            contentTypeCombo.addSelectionListener(contentTypeListener);
			contentTypeCombo.addModifyListener(new ModifyListener() {

				public void modifyText(ModifyEvent e) {
					if (disableValidation)
						return;
					String extension = null;
					IShareable shareable = null;
					if (lastItem.getData() instanceof String) {
						extension = (String) lastItem.getData();
					} else 
						shareable = (IShareable)lastItem.getData();
					
					// Normalized the same way as getContentType, so typed values compare equal to
					// collected ones. An invalid MIME type only raises a warning and never blocks
					// the page.
					String text = contentTypeCombo.getText().trim().toLowerCase();
					setMessage(null);
					
					if (!ChangePropertiesOperation.validMimeType(text)) {
						setMessage(NLS.bind(Messages.ChangeFilePropertiesWizard_39, text), WizardPage.WARNING);
					}
					
					// On an extension row, the typed text applies at once to every file with that
					// extension and becomes the summary.
					if (extension != null) { // Extension node
						for (IShareable s : extensionMap.get(extension)) {						
							newContentType.put(s, text);							
						}
						extensionToContentType.put(extension, text);
						viewer.update(extension, null);
					} else {
						newContentType.put(shareable, text);
						viewer.update(shareable, null);
						// On a file row, the extension summary is recomputed and turns mixed if
						// any sibling file now differs.
						updateExtensionNode(newContentType, extensionToContentType, text, text, shareable);
					}
					calculatePageComplete();
				}
			});
			contentTypeCombo.addFocusListener(new FocusListener() {

				public void focusGained(FocusEvent e) {
				}

				// When an error is showing, leaving the combo rebuilds it from the maps,
				// discarding unsaved text, and then revalidates the page.
				public void focusLost(FocusEvent e) {
					if (getErrorMessage() != null) {
						IShareable shareable = null;
						String extension = null;
						if (lastItem.getData() instanceof IShareable) {
							shareable = (IShareable)lastItem.getData();
						} else {
							extension = (String)lastItem.getData();
						}
						populateContentTypeCombo(shareable, extension);
						calculatePageComplete();
					}
				}
			});
		}

		/**
		 * lastItem must already point at the row. Both combos are filled before the editors
		 * attach, and the visible item count equals the item count, so the drop-downs need no
		 * scrolling.
		 */
		private void updateChangeFilePropertyPage(IShareable shareable, String extension) {
			
			populateContentTypeCombo(shareable, extension);
			populateLineDelimiterCombo(shareable, extension);
			
			// Extension rows show the extension itself; file rows show the full local path.
			String fullPathText = extension != null ? extension : shareable.getLocalPath().toString();
			fullPath.setText(fullPathText);
			fullPath.setToolTipText(fullPathText);
			
			contentTypeCombo.setVisibleItemCount(contentTypeCombo.getItemCount());
			contentTypeEditor.setEditor(contentTypeCombo, lastItem, 1);
			contentTypeEditor.layout();
			
			lineDelimiterCombo.setVisibleItemCount(lineDelimiterCombo.getItemCount());
			lineDelimiterEditor.setEditor(lineDelimiterCombo, lastItem, 2);
			lineDelimiterEditor.layout();
		}

		/**
		 * An extension row has no current value to mark and selects its summary. A file row marks
		 * the delimiter read from the file and selects the edited one.
		 */
		private void populateLineDelimiterCombo(IShareable shareable, String extension) {
			lineDelimiterCombo.removeAll();
			
			String lineDelimiterSelectedByUi = null;
			String currentLineDelimiterForShareable = null;
			if (extension != null) {
				lineDelimiterSelectedByUi = extensionToLineDelimiter.get(extension);
			} else {
				currentLineDelimiterForShareable = getLineDelimiter(currentLineDelimiter.get(shareable));
				lineDelimiterSelectedByUi = ChangeFilePropertiesUtil.delimiterToString(newLineDelimiter.get(shareable));
			}
			
			populateCombo(lineDelimiterCombo, ChangeFilePropertiesUtil.DELIMITER_STRINGS, currentLineDelimiterForShareable, null, lineDelimiterSelectedByUi);
		}

		/**
		 * Gathers candidate types in a TreeMap, which sorts them and drops duplicates. A file row
		 * adds its current type and its preference guess. Both kinds of row add, for each file
		 * with the same extension, its current type and its JDK guess, plus every value the user
		 * has applied to that extension; the selected value is added last. Example: a.txt is
		 * text/plain and b.txt was edited to text/x-foo, giving text/plain and text/x-foo.
		 */
		private void populateContentTypeCombo(IShareable shareable, String extension) {
			contentTypeCombo.removeAll();
			
			String contentTypeSelectedByUi = null;
			String currentContentTypeForShareable = null;
			String commonExtension = null;
			String guess = null;
	
			Map<String, String> uniqueContentTypes = new TreeMap<String, String>();
			
			// Fill in all the content types that make sense for this node
			if (extension != null) { // Extension node
				
				/*
				 *  We are handling an extension node, related files should all have the same extension.
				 */
				contentTypeSelectedByUi = extensionToContentType.get(extension);
				// Extension rows always have a preference here, because collectResources stores
				// one whenever it adds an extension.
				guess = extensionToPreference.get(extension).getMimeType();
				commonExtension = extension;
			} else {
				/*
				 * We are handling a shareable node, the related files extension is tagged for this node.
				 */
				currentContentTypeForShareable = currentContentType.get(shareable);
				contentTypeSelectedByUi = newContentType.get(shareable);
				// An extensionless file gets null here, so the sibling loop is skipped and only
				// its own values are offered.
				commonExtension = getFileExtension(shareable);
				if (currentContentTypeForShareable != null)
					uniqueContentTypes.put(currentContentTypeForShareable, currentContentTypeForShareable);
				
				ContentPropertiesPreference pref = shareableToPreference.get(shareable);
				if (pref != null) {
					guess = pref.getMimeType();
					uniqueContentTypes.put(guess, guess);
				}
			}
			
			// Single-file extensions show as file rows, so for them this loop sees only the file
			// itself.
			if (commonExtension != null) {
				// Add the current content type of all files with this extension
				for (IShareable s : extensionMap.get(commonExtension)) {
					String contentType = currentContentType.get(s);
					if (contentType != null)
						uniqueContentTypes.put(contentType, contentType);
				
					// Add the content type guessed from the file name
					contentType = MIME_MAP.getContentTypeFor(s.getLocalPath().getName());
					if (contentType == null)
						contentType = "application/unknown"; //$NON-NLS-1$
					uniqueContentTypes.put(contentType, contentType);
				}
				
				// Add all content types the user has specified to files with this extension
				for (Map.Entry<IShareable, String> entry : newContentType.entrySet()) {
				if(commonExtension.equals(getFileExtension(entry.getKey()))) {
					String contentType = entry.getValue();
					uniqueContentTypes.put(contentType, contentType);
				}
				}
			}
			
			// Add what the user has selected
			uniqueContentTypes.put(contentTypeSelectedByUi, contentTypeSelectedByUi);

			// Remove the empty content type of mixed extension nodes, which may have been added earlier.
			uniqueContentTypes.remove(EMPTY);
			
			populateCombo(contentTypeCombo, uniqueContentTypes, currentContentTypeForShareable, guess, contentTypeSelectedByUi);
			
			// Revalidates whatever text the combo now shows. Blank text leaves the current message
			// as it is.
			String comboText = contentTypeCombo.getText().trim();
			if (comboText.length() != 0) {
				comboText = comboText.toLowerCase();
				setMessage(null);
				
				if (!ChangePropertiesOperation.validMimeType(comboText)) {
					setMessage(NLS.bind(Messages.ChangeFilePropertiesWizard_39, comboText), WizardPage.WARNING);
				}
			}
		}
		
        /**
         * JFace enables Next only when getNextPage is non-null, so the preferences page is
         * reachable only when some type differs from its prediction.
         */
        @Override
		public IWizardPage getNextPage() {
            return showUpdatePreferencesPage  ? updatePreferencesPage : null; 
        }
        
        private SelectionListener lineDelimiterListener = new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				FileLineDelimiter lineDelimiter = (FileLineDelimiter) lineDelimiterCombo.getData(lineDelimiterCombo.getItem(lineDelimiterCombo.getSelectionIndex())); // FIXME assumes no selection event without selection
				// A null display string means the delimiter has no entry in the util's string
				// table, and then nothing is stored.
				String lineDelimiterString = ChangeFilePropertiesUtil.delimiterToString(lineDelimiter);
				if (lineDelimiterString != null) {
					comboSelected(lineDelimiterCombo, newLineDelimiter, extensionToLineDelimiter, lineDelimiter, lineDelimiterString);
				}
			}
        	
        };
        
        private SelectionListener contentTypeListener = new SelectionListener() {

        	// Stores the picked or typed content type after warning when it is not a valid MIME type.
        	private void validateMimeType() {
        		int index = contentTypeCombo.getSelectionIndex();
        		String contentType = getContentType(contentTypeCombo.getText());
        		// When the text equals the selected item's text, which may carry the current or
        		// guessed prefixes, the item's data supplies the plain value. Typed text is used
        		// as normalized.
        		if (index >= 0 && contentTypeCombo.getText().equals(contentTypeCombo.getItem(index)))
        			contentType = (String) contentTypeCombo.getData(contentTypeCombo.getItem(index));
        		if (EMPTY.equals(contentType))
        			return; // a blank combo, e.g. on a mixed extension row, picks nothing
				setMessage(null);
				if (!ChangePropertiesOperation.validMimeType(contentType)) {
					setMessage(NLS.bind(Messages.ChangeFilePropertiesWizard_39, contentType), WizardPage.WARNING);
				}
				if (contentType != null) {
					comboSelected(contentTypeCombo, newContentType, extensionToContentType, contentType, contentType);
				}
        	}
        	
            public void widgetDefaultSelected(SelectionEvent e) { // On enter
            	validateMimeType();
            }
            
			public void widgetSelected(SelectionEvent e) { // On select
				validateMimeType();
			}
        	
        };

		/**
		 * On a file row, stores the value and recomputes the extension summary. On an extension
		 * row, a non-null value is written to every file with that extension and becomes the
		 * summary, while a null value marks the summary mixed and leaves the files unchanged.
		 * Finally the combo text becomes the bare string, fully selected, and completeness is
		 * recomputed.
		 */
		private<T> void comboSelected(CCombo combo, Map<IShareable, T> newT, Map<String, String> extensionToT, T t, String tString) {
				if (lastItem.getData() instanceof IShareable) {
					IShareable shareable = (IShareable) lastItem.getData();
					newT.put(shareable, t);
					viewer.update(shareable, null);
					updateExtensionNode(newT, extensionToT, t, tString, shareable);
				} else {
					String extension = (String) lastItem.getData();
					if (t != null) {
						Set<IShareable> set = extensionMap.get((String)lastItem.getData());
						for (IShareable shareable : set) {
							newT.put(shareable, t);
						}
						extensionToT.put(extension, tString);
						viewer.update(extension, null);
					} else {
						extensionToT.put(extension, MULTIPLE_ITEMS);
						viewer.update(extension, null);
					}
				}

				combo.setText(tString);
				combo.setSelection(new Point(0, tString.length()));
				
				calculatePageComplete();
		}
        
		/**
		 * Sets the summary to the new string, then downgrades it to MULTIPLE_ITEMS at the first
		 * sibling whose new value differs. Example: with a.txt and b.txt both LF, switching a.txt
		 * to CRLF makes txt mixed; switching b.txt to CRLF too makes the summary CRLF again.
		 */
		private<T> void updateExtensionNode(Map<IShareable, T> newT, Map<String, String> extensionToT, T t, String tString, IShareable shareable) {
			String extension = getFileExtension(shareable);
			if (extension != null) {
				Set<IShareable> shareables = extensionMap.get(extension);
				extensionToT.put(extension, tString);
				for (IShareable s : shareables) {
					if (!newT.get(s).equals(t)) {
						extensionToT.put(extension, MULTIPLE_ITEMS);
						break;
					}
				}
				viewer.update(extension, null);
			}
		}

		/**
		 * The only completeness rule is that every file has a new line delimiter. The delimiter is
		 * null only when reading it failed and the user has not picked one.
		 */
		private boolean calculateShareableComplete(IShareable shareable) {
			if (newLineDelimiter.get(shareable) == null) {
				setErrorMessage(NLS.bind(Messages.ChangeFilePropertiesWizard_40, shareable.getLocalPath().toString()));
	            setPageComplete(false);
	            return false;
			}
			return true;
		}

		/**
		 * Gathers the distinct applied types of files whose preference is missing or predicts a
		 * different type. Only files that got a preference entry during collection take part.
		 * Example: a.txt predicted text/plain but applied text/html gives {"text/html"}.
		 */
		private Set<String> notAsPredictedContentTypes() {
			Set<String> contentTypes = new HashSet<String>();
			for (Map.Entry<IShareable, ContentPropertiesPreference> entry : shareableToPreference.entrySet()) {
				String appliedContentType = newContentType.get(entry.getKey());
				ContentPropertiesPreference pref = entry.getValue();
				if (pref == null || !appliedContentType.equals(pref.getMimeType())) {
					contentTypes.add(appliedContentType);
				}
			}
			return contentTypes;
		}

		/**
		 * Uses the same test as notAsPredictedContentTypes but returns the files; the two must
		 * stay in step because the preferences page relies on both.
		 */
		private Set<IShareable> notAsPredictedShareables() {
			Set<IShareable> shareables = new HashSet<IShareable>();
			for (Map.Entry<IShareable, ContentPropertiesPreference> entry : shareableToPreference.entrySet()) {
				String appliedContentType = newContentType.get(entry.getKey());
				ContentPropertiesPreference pref = entry.getValue();
				if (pref == null || !appliedContentType.equals(pref.getMimeType())) {
					shareables.add(entry.getKey());
				}
			}
			return shareables;
		}

		/**
		 * Stops at the first incomplete file and leaves that file's error message in place.
		 * Otherwise it clears the error, decides whether the preferences page follows, and marks
		 * the page complete.
		 */
		private void calculatePageComplete() {
            TreeItem[] items = this.viewer.getTree().getItems();
            if (!calculateItemsCompleteDFS(items)) 
            	return;
            setErrorMessage(null);
            showUpdatePreferencesPage = ! notAsPredictedContentTypes().isEmpty();
            setPageComplete(true);
        }
        
        /**
         * Checks every file behind an extension row, not only the row itself. The recursion into
         * child items finds none, because the content provider reports no children.
         */
        private boolean calculateItemsCompleteDFS(TreeItem[] items) {
        	for (TreeItem item : items) {
        		if (item.getData() instanceof IShareable) {
        			if (!calculateShareableComplete((IShareable) item.getData())) {
        				return false;
        			}
        		} else if (item.getData() instanceof String) {
        			// Check all files with this extension are valid
        			String extension = (String) item.getData();
        			for (IShareable shareable : extensionMap.get(extension)) {
        				if (!calculateShareableComplete(shareable)) {
            				return false;
        				}
					} 
        		}
        		if (!calculateItemsCompleteDFS(item.getItems())) {
        			return false;
        		}
        	}
        	return true;
        }
        
        /**
         * The tree editors are disposed before the page's own controls.
         */
        @Override
        public void dispose() {
        	this.lineDelimiterEditor.dispose();
        	this.contentTypeEditor.dispose();
        	super.dispose();
        }
    }
    
    /**
     * Lists error rows sorted by category; selecting a row shows its full path and details below.
     * The pre-error page gets its rows when constructed, and the post-error page gets them through
     * viewer.setInput in performFinish.
     */
    private class ErrorPage extends WizardPage {
    	private TableViewer viewer;
        private Label fullPath;
		private Text details;
		private List<TableElement> errors;

		public ErrorPage(String description, List<TableElement> errors) {
    		super(Messages.ChangeFilePropertiesWizard_42);
    		setTitle(Messages.ChangeFilePropertiesWizard_43);
    		setDescription(description);
    		this.errors = errors;
    	}

    	public void createControl(Composite parent) {
    		Composite margin = new Composite(parent, SWT.NONE);
    		// The vertical sash lets the user resize the table against the details area.
    		SashForm sashForm = new SashForm(margin, SWT.VERTICAL);
    		GridLayoutFactory.fillDefaults().applyTo(sashForm);
    		Composite tableComposite = new Composite(sashForm, SWT.NONE);
    		GridLayoutFactory.fillDefaults().generateLayout(tableComposite);
			Table table = new Table(tableComposite, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
			GridDataFactory.fillDefaults().grab(true, true).applyTo(table);
			TableColumn column1 = new TableColumn(table, SWT.LEFT);
			table.setHeaderVisible(true);
			column1.setText(Messages.ChangeFilePropertiesWizard_44);
			column1.setWidth(200);
			TableColumn column2 = new TableColumn(table, SWT.LEFT);
			column2.setText(Messages.ChangeFilePropertiesWizard_45);
			column2.setWidth(200);
			TableOrTreeResizer.addResizeListener(table);
			this.viewer = new TableViewer(table);
			this.viewer.setContentProvider(new IStructuredContentProvider() {

				public Object[] getElements(Object inputElement) {
					@SuppressWarnings("unchecked")
					List<TableElement> elements = (List<TableElement>) inputElement;
					return elements.toArray();
				}

				public void dispose() { // @empty
				}

				public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {// @empty
				}
			});
			this.viewer.setLabelProvider(new ITableLabelProvider() {

				public Image getColumnImage(Object element, int columnIndex) {
					if (columnIndex != 0)
						return null;
					TableElement tableElement = (TableElement) element;
					String imagePath = tableElement.getImage(); 
					if (imagePath == null)
						return null;
					return ChangeFilePropertiesWizard.this.getImage(imagePath);
				}

				public String getColumnText(Object element, int columnIndex) {
					TableElement tableElement = (TableElement) element;
					switch (columnIndex) {
					case 0:
						return tableElement.getShortPathString();
					case 1:
					return tableElement.message;
					}
					return null;
				}

				public void addListener(ILabelProviderListener listener) { // @empty
				}

				public void dispose() { // @empty
				}

				public boolean isLabelProperty(Object element, String property) {
					return false;
				}

				public void removeListener(ILabelProviderListener listener) { // @empty
				}
			});
			
			// Rows sort by category number first, e.g. category 0 rows come before category 2
			// rows.
			this.viewer.setSorter(new ViewerSorter() {
				@Override
				public int category(Object element) {
					TableElement tableElement = (TableElement) element;
	 				return tableElement.category;
				}
            });

			this.viewer.setInput(this.errors);
			table.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) { // @empty
				}

				// Reads the row from the item's data, since each table item holds its
				// TableElement.
				public void widgetSelected(SelectionEvent e) {
					TableElement tableElement = (TableElement)e.item.getData();
					ErrorPage.this.fullPath.setText(tableElement.getFullPathString());
					ErrorPage.this.details.setText(tableElement.details);
				}

			});

			Composite composite = new Composite(sashForm, SWT.NONE);
			
            this.fullPath = new Label(composite, SWT.NONE);
       
            Label detailsTitle = new Label(composite, SWT.NONE);
            detailsTitle.setText(Messages.ChangeFilePropertiesWizard_46); 
            this.details = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
            GridDataFactory.fillDefaults().grab(true, true).applyTo(this.details);
            GridLayoutFactory.fillDefaults().generateLayout(composite);
            
            GridDataFactory.fillDefaults().grab(true, true).applyTo(sashForm);
            Dialog.applyDialogFont(margin);
            GridLayoutFactory.fillDefaults().extendedMargins(LayoutConstants2.getWizardPageMargins()).generateLayout(margin);
            
    		PlatformUI.getWorkbench().getHelpSystem().setHelp(margin, "com.ibm.team.filesystem.ide.ui.wizard_changefileproperties_error"); //$NON-NLS-1$
    		
    		setControl(margin);
    	}
    	
        @Override
    	public IWizardPage getPreviousPage() {
    		// No way back from the error page
    		return null;
    	}
    }

    /**
     * The left table lists applied types that differ from their prediction. Choosing one sets the
     * right checkbox tree's input to that type. The tree's roots are the extensions or
     * extensionless files using that type, plus the root Eclipse content types of those files,
     * which expand to subtypes. A checked node records that its preference should become the
     * chosen type, and save() writes those records.
     */
    private class UpdatePreferencesPage extends WizardPage {

		/**
		 * Maps each content type to the direct subtypes reached from the files shown. It is
		 * rebuilt whenever roots are computed.
		 */
		private Map<IContentType, Set<IContentType>> contentTypeTree = new HashMap<IContentType, Set<IContentType>>();
		
		private CheckboxTreeViewer viewer;
    	
    	private Table table;
		private ITableLabelProvider labelProvider;
		
		/**
		 * Keys are IContentType, extension String or IShareable, and values are the MIME types
		 * checked for that key. A set with more than one type is a conflict and blocks the page.
		 */
		private Map<Object, Set<String>> savePreference = new HashMap<Object, Set<String>>();
		/**
		 * Stores each table entry's tree expansion, so reselecting an entry restores it.
		 */
		private Map<String, TreePath[]> expanded = new HashMap<String, TreePath[]>();

		protected UpdatePreferencesPage() {
			super(Messages.ChangeFilePropertiesWizard_47);
			setTitle(Messages.ChangeFilePropertiesWizard_48);
			setDescription(Messages.ChangeFilePropertiesWizard_49);
		}
		
    	/**
    	 * Registers a type and all its ancestors, adding each type to its parent's subtype set.
    	 * The early return means an ancestor shared by several types is linked only once. Example:
    	 * for an XML type whose base is text, the map gets text->{xml} and xml->{}.
    	 */
    	private void buildTree(IContentType contentType) {
    		if (contentTypeTree.containsKey(contentType))
    			return;
    		contentTypeTree.put(contentType, new HashSet<IContentType>());
    		
    		IContentType parent = contentType.getBaseType();
    		if (parent != null) {
	    		buildTree(parent);
	    		Set<IContentType> siblings = contentTypeTree.get(parent);
	    		siblings.add(contentType);
    		}
    	}
        
        public void createControl(Composite parent) {
            Composite composite = new Composite(parent, SWT.NONE);
            
            Label help = new Label(composite, SWT.WRAP);
            help.setText(Messages.ChangeFilePropertiesWizard_50);

            help = new Label(composite, SWT.WRAP);
            help.setText(Messages.ChangeFilePropertiesWizard_51);

            ChangeFilePropertiesUtil.createLinkToFilePropertiesPreferencePage(composite, new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) { /* @empty */ }
				// After the preference dialog closes, all choices are discarded, each file's
				// preference is re-read, and the table is rebuilt, because the user may have
				// changed what is predicted.
				public void widgetSelected(SelectionEvent e) {
					PreferenceDialog prefDialog = PreferencesUtil.createPreferenceDialogOn(getShell(), "com.ibm.team.filesystem.ide.ui.changefileproperties.ChangeFilePropertiesPreferencePage", null, null); //$NON-NLS-1$
					prefDialog.open();
					savePreference.clear();
					expanded.clear();
					// Only existing keys are replaced, so iterating keySet while calling put does
					// not change the map's structure.
					for(IShareable shareable: shareableToPreference.keySet()) {
						IContentType eclipseContentType = shareableToEclipseContentType.get(shareable);
						ContentPropertiesPreference pref = manager.get(eclipseContentType , shareable.getLocalPath().getName());
						shareableToPreference.put(shareable, pref);
					}
					Set<String> contentTypes = changeFilePropertyPage.notAsPredictedContentTypes();
					setInput(contentTypes);
					viewer.refresh();
				}
            });
            
            SashForm sashForm = new SashForm(composite, SWT.HORIZONTAL);
            GridDataFactory.fillDefaults().grab(true, true).hint(150, 150).applyTo(sashForm);
            
            Composite left = new Composite(sashForm, SWT.NONE);
            GridDataFactory.fillDefaults().grab(true, true).applyTo(left);
    		this.table = new Table(left, SWT.BORDER);
            GridLayoutFactory.fillDefaults().generateLayout(left);
            table.setHeaderVisible(true);
            TableColumn tableColumn = new TableColumn(table, SWT.NONE);
            tableColumn.setText(Messages.ChangeFilePropertiesWizard_52);
            tableColumn.setWidth(100);

            Composite right = new Composite(sashForm, SWT.NONE);
            GridDataFactory.fillDefaults().grab(true, true).applyTo(right);
            this.viewer = new CheckboxTreeViewer(right);
    		Tree tree = viewer.getTree();
            GridLayoutFactory.fillDefaults().generateLayout(right);
            tree.setHeaderVisible(true);
            
            TreeColumn treeColumn1 = new TreeColumn(tree, SWT.NONE);
            treeColumn1.setText(Messages.ChangeFilePropertiesWizard_53);
            treeColumn1.setWidth(180);
            
            TreeColumn treeColumn2 = new TreeColumn(tree, SWT.NONE);
            treeColumn2.setText(Messages.ChangeFilePropertiesWizard_54);
            treeColumn2.setWidth(120);
            
            this.table.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) { /* @empty */ }
				// The expansion state is saved under the previous input before switching, then
				// restored for the new one, and the checks are reapplied for the new type.
				public void widgetSelected(SelectionEvent e) {
					Object contentType = e.item.getData();
					String oldInput = (String) viewer.getInput();
					if (oldInput != null)
						expanded.put(oldInput, viewer.getExpandedTreePaths());
					viewer.setInput(contentType);
					TreePath[] expandedPaths = expanded.get(contentType);
					if (expandedPaths != null)
						viewer.setExpandedTreePaths(expandedPaths);
					setCheckedElements(contentType);
				}
            });
            
			this.viewer.addTreeListener(new ITreeViewerListener() {

				public void treeCollapsed(TreeExpansionEvent event) { // @empty
				}

				// Expanding creates new items, so their check state has to be set again.
				public void treeExpanded(TreeExpansionEvent event) {
					setCheckedElements(viewer.getInput());
				}

            });
			this.viewer.setContentProvider(new ITreeContentProvider() {
                public Object[] getChildren(Object parentElement) {
                	if (parentElement instanceof String) {
                		String string = (String) parentElement;
                		// A String not starting with '*' is treated as the chosen content type,
                		// and its roots are computed. Any other String is looked up as a key of
                		// extensionMap.
                		if (string.charAt(0) != '*') {
	                		String contentType = string;
	                		Set<Object> children = new HashSet<Object>();
	                		contentTypeTree.clear();
	                		for (Map.Entry<IShareable, String> entry : newContentType.entrySet()) {
	                			IShareable shareable = entry.getKey();
								String appliedContentType = entry.getValue();
								ContentPropertiesPreference pref = shareableToPreference.get(shareable);
	                			// Uses the same test as notAsPredicted*: the file's applied type
	                			// equals the input, and its preference is missing or predicts
	                			// another type.
	                			if (appliedContentType.equals(contentType) && (pref == null || !appliedContentType.equals(pref.getMimeType()))) {
	                    			String extension = getFileExtension(shareable);
	                    			if (extension == null) {
	                    				children.add(shareable);
	                    			} else {
	                    				children.add(extension);
	                    			}
	                    			IContentType eclipseContentType = shareableToEclipseContentType.get(shareable);
									if (eclipseContentType != null) {
										buildTree(eclipseContentType);
										
		                    			// Climbs to the topmost base type and adds it as a root,
		                    			// so the tree shows each hierarchy from its root down
		                    			// through contentTypeTree.
		                    			for (;;) {
		                    				IContentType parent = eclipseContentType.getBaseType();
		                    				if (parent == null) {
		                    					children.add(eclipseContentType);
		                    					break;
		                    				}
		                    				eclipseContentType = parent;
		                    			}
									}
	                			}
	                		}
	                		return children.toArray();
                		} else {
                			Set<IShareable> children = extensionMap.get(string);
                			String contentType = (String) viewer.getInput();
                			if (children.size() == 1) {
                				IShareable shareable = children.iterator().next();
                    			if (newContentType.get(shareable).equals(contentType) // Extension node has the attribute of the preference page content type
                    					&& !shareableToPreference.get(shareable).equals(contentType )) {
                    				return new Object[] { shareable };
                    			}
                			}
                			return new Object[0];
                		}
	                } else if (parentElement instanceof IContentType) {
	            		// A content type's children are the subtypes registered by buildTree.
	            		Set<IContentType> children = contentTypeTree.get(parentElement);
	            		return children.toArray();
	                }
                    return new Object[0];
                }
                
                public Object getParent(Object element) {
                    return null;
                }
                
                public boolean hasChildren(Object element) {
                    if (getChildren(element).length > 0)
                    	return true;
                    return false;
                }
                
                public Object[] getElements(Object inputElement) {
                    return getChildren(inputElement);
                }
                
                public void dispose() {/* @empty */}
                
                public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {/* @empty */}
            });
			this.labelProvider = new ITableLabelProvider() {

                public Image getColumnImage(Object element, int columnIndex) {
					if (columnIndex != 0)
						return null;
					return ChangeFilePropertiesWizard.this.getColumnImage(element);
                }

            	// Column 1 shows the MIME type the preference currently predicts. Extensions are
            	// looked up alone, content types are looked up alone, and files use their cached
            	// preference. Any other element throws.
            	public String getColumnText(Object element, int columnIndex) {
                	if (element instanceof String) {
                		String extension = (String)element;
                		switch (columnIndex) {
                		case 0:
                			return extension;
                		case 1:
                			return manager.get(null, extension).getMimeType();
                		}
                	} else if (element instanceof IContentType) {
                		IContentType contentType = (IContentType) element;
                		switch (columnIndex) {
                		case 0:
                			return contentType.getName();
                		case 1:
                			// The text root content type's value is shown through the _55 message
                			// template.
                			if (contentType.getId().equals("org.eclipse.core.runtime.text")) //$NON-NLS-1$
                				return NLS.bind(Messages.ChangeFilePropertiesWizard_55, manager.get(contentType, null).getMimeType());
                			return manager.get(contentType, null).getMimeType();
                		}
                	} else if (element instanceof IShareable) {
                		IShareable shareable = (IShareable) element;
                		switch (columnIndex) {
                		case 0:
                			return shareable.getLocalPath().getName();
                		case 1:
                			return shareableToPreference.get(shareable).getMimeType();
                		}
                	}
                	
                	throw new IllegalStateException();
				}
                
                public void addListener(ILabelProviderListener listener) { // @empty
                }
                
                public void dispose() { // @empty
                }
                
                public boolean isLabelProperty(Object element, String property) {
                    return false;
                }
                
                public void removeListener(ILabelProviderListener listener) { // @empty
                }
            };
			this.viewer.setLabelProvider(this.labelProvider);
			// Content types sort first, then extensions, then files.
			this.viewer.setSorter(new ViewerSorter() {
				@Override
				public int category(Object element) {
					if (element instanceof IContentType) {
						return 0;
					} else if (element instanceof String) {
						return 1;
					} else if (element instanceof IShareable) {
						return 2;
					} else {
						return 3;
					}
				}
            });

            this.viewer.addCheckStateListener(new ICheckStateListener() {
				// Checking or unchecking a node adds or removes the selected type in that node's
				// set. Every key is then checked for conflicts, and then every file that is not as
				// predicted must be covered by a choice equal to its applied type.
				public void checkStateChanged(CheckStateChangedEvent event) {
					Object data = event.getElement();
					if (data instanceof IContentType) {
						IContentType contentType = (IContentType) data;
						// Returns before savePreference is touched, so the root never gets an
						// entry.
						if (contentType.getId().equals("org.eclipse.core.runtime.text")) { //$NON-NLS-1$
							viewer.setGrayChecked(data, false); // Not allowed to change the preference for the root content type
							return;
						}
					}
					
					Set<String> set = savePreference.get(data);
					if (set == null) {
						set = new HashSet<String>();
						savePreference.put(data, set);
					}
					
					if (event.getChecked()) {
						set.add((String) viewer.getInput());
					} else {
						set.remove((String) viewer.getInput());
					}
					
					// The changed key is checked first, then every key. The first conflict sets
					// its message and marks the page incomplete.
					boolean ok = calculateSavePreferenceComplete(data, set);
					if (ok) {
						for (Map.Entry<Object, Set<String>> entry : savePreference.entrySet()) {
							if (!calculateSavePreferenceComplete(entry.getKey(), entry.getValue())) {
								ok = false;
								break;
							}
						}
					}
					if (ok) {
						/*
						 * Validate against changeFilePropertiesPage.
						 */
						IShareable stillNotAsPredicted = null;
						String pref = null;
						Object key = null;
						Set<IShareable> shareables = changeFilePropertyPage.notAsPredictedShareables();
						OUTER: for (IShareable shareable : shareables) {
							pref = null;
							key = shareable;
							set = savePreference.get(key);
							if (set == null || set.size() != 1) {
								IContentType contentType = shareableToEclipseContentType.get(shareable);
								key = contentType;
								while(contentType != null) {
									set = savePreference.get(contentType);
									if (set == null || set.size() != 1) {
										contentType = contentType.getBaseType();
										key = contentType;
									} else {
										pref = set.iterator().next();
										if (!pref.equals(newContentType.get(shareable))) {
											stillNotAsPredicted = shareable;
											break OUTER;
										}
										pref = null;
										continue OUTER;
									}									
								}
								key = getFileExtension(shareable);
								if (key != null) {
									set = savePreference.get(key);
									if (set == null || set.size() != 1) {
										stillNotAsPredicted = shareable;
										pref = null;
										continue OUTER;
									} else {
										pref = set.iterator().next();
										if (!pref.equals(newContentType.get(shareable))) {
											stillNotAsPredicted = shareable;
											break OUTER;
										}
										pref = null;
										continue OUTER;
									}	
								} else {
									stillNotAsPredicted = shareable;
									pref = null;
									continue OUTER;
								}
							} else {
								// A preference is chosen for the shareable itself
								continue OUTER;
							}
						}
						// A wrong choice reports the deciding key's label, the chosen type, the
						// file and its applied type. A file with no covering choice gets the
						// shorter _57 message.
						if (stillNotAsPredicted != null) {
							String shareableName = stillNotAsPredicted.getLocalPath().getName();
							if (pref != null) {
								setErrorMessage(NLS.bind(Messages.ChangeFilePropertiesWizard_56, new String[] {labelProvider.getColumnText(key, 0), pref, shareableName, newContentType.get(stillNotAsPredicted)}));
							} else {
								setErrorMessage(NLS.bind(Messages.ChangeFilePropertiesWizard_57, shareableName, newContentType.get(stillNotAsPredicted)));
							}	
						}
					}
					if (ok) {
						setErrorMessage(null);
						setPageComplete(true);
					}
				}

				// Only a key with more than one type is rejected; an empty set, left after
				// unchecking, passes.
				private boolean calculateSavePreferenceComplete(Object data, Set<String> set) {
					if (set.size() > 1) {
						setErrorMessage(makeErrorMessage(data, set));
						setPageComplete(false);
						return false;
					}
					return true;
				}
				
			});
        	
        	sashForm.setWeights(new int[] {1, 3});
        	TableOrTreeResizer.addResizeListener(table);
            TableOrTreeResizer.addResizeListener(tree);
            Dialog.applyDialogFont(composite);
            GridLayoutFactory.fillDefaults().extendedMargins(LayoutConstants2.getWizardPageMargins()).generateLayout(composite);
            PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.ibm.team.filesystem.ide.ui.wizard_changefileproperties_update_preferences"); //$NON-NLS-1$
            setControl(composite);
        }

        /**
         * Writes each key's single chosen type to the preference found by the same lookup used
         * elsewhere: by content type only, by the file's content type and name, or by extension
         * only. Keys with conflicting sets become category 6 rows, and empty sets are skipped. A
         * BackingStoreException from flush becomes a category 9 row.
         */
        public void save(List<TableElement> errors) {
        	for (Map.Entry<Object, Set<String>> entry : updatePreferencesPage.savePreference.entrySet()) {
        		Object key = entry.getKey();
        		ContentPropertiesPreference pref = null;
        		String shortPath = null;
        		String longPath = null;
        		if (key instanceof IContentType) {
        			IContentType contentType = (IContentType) key;
        			pref = manager.get(contentType, null);
        			shortPath = contentType.getName();
        			longPath = shortPath;
        		} else if (key instanceof IShareable) {
        			IShareable shareable = (IShareable) key;
        			shortPath = shareable.getLocalPath().getName();
        			pref = manager.get(shareableToEclipseContentType.get(shareable), shortPath);
        			longPath = shareable.getLocalPath().toString();
        		} else if (key instanceof String) {
        			 shortPath = (String) key;
        			pref = manager.get(null, shortPath);
        			longPath = shortPath;
        		}
        		Set<String> set = entry.getValue();
				if (set.size() > 1) {
        			errors.add(new TableElement(shortPath, longPath, makeErrorMessage(entry.getKey(), set), EMPTY, 6)); 
				} else if (set.size() == 1) {
					pref.setMimeType(set.iterator().next());
				}
			}
        	try {
        		manager.flush();
        	} catch (BackingStoreException e) {
        		addExceptionMessage(errors, Messages.ChangeFilePropertiesWizard_59, e, 9);
        	}
		}

        /**
         * Joins the conflicting types with the _60 separator between items and binds them, with
         * the key's label, into _61. Example: {"a/b","c/d"} gives "a/b" + separator + "c/d" in
         * HashSet order. The set must not be empty, because next() is called before hasNext();
         * both callers pass sets of size greater than one.
         */
        private String makeErrorMessage(Object data, Set<String> set) {
            StringBuilder builder = new StringBuilder();
            Iterator<String> iterator = set.iterator();
            for (;;) {
            	builder.append(iterator.next());
            	if (!iterator.hasNext())
					break;
            	builder.append(Messages.ChangeFilePropertiesWizard_60);
            }
            return NLS.bind(Messages.ChangeFilePropertiesWizard_61, builder.toString(), this.labelProvider.getColumnText(data, 0));
        }

		/**
		 * Checks every key whose set contains the selected type, then grays the text root among
		 * the top-level items only.
		 */
		private void setCheckedElements(Object contentType) {
				Set<Object> checked = new HashSet<Object>();
				OUTER: for (Map.Entry<Object, Set<String>> entry : savePreference.entrySet()) {
					for (String s : entry.getValue()) {
						if (s.equals(contentType)) {
							checked.add(entry.getKey());
							continue OUTER;
						}
					}
				}
				viewer.setCheckedElements(checked.toArray());
				
				for (TreeItem item : viewer.getTree().getItems()) {
					if (item.getData() instanceof IContentType) {
						IContentType type = (IContentType)item.getData();
						if (type.getId().equals("org.eclipse.core.runtime.text")) //$NON-NLS-1$
							item.setGrayed(true);
					}
				}
		}
		
		@Override
		public IWizardPage getNextPage() {
			// The last editing page; the post-error page is reached only through showPage in
			// performFinish.
			return null;
		}

		/**
		 * Rebuilds the table with one row per type, storing the type as the row's data. The tree's
		 * input is left as it was.
		 */
		public void setInput(Set<String> contentTypes) {
			table.removeAll();
	    	for (String contentType : contentTypes) {
	    		TableItem item = new TableItem(table, SWT.NONE);
	    		item.setText(contentType);
	    		item.setData(contentType);
	    	}
		}
    	
    }

	/**
	 * Recomputes the table each time the preferences page is entered, so it reflects edits made on
	 * the property page.
	 */
	public void pageChanged(PageChangedEvent event) {
		if (event.getSelectedPage() == this.updatePreferencesPage) {
			Set<String> contentTypes = changeFilePropertyPage.notAsPredictedContentTypes();
			this.updatePreferencesPage.setInput(contentTypes);
		}
	}
}
