package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.explorer.TreeItemAutoexposeHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.gef.AutoexposeHelper;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.gef.tools.DragTreeItemsTracker;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A tree item of the repository explorer whose children are folders (a project's top folders or
 * a folder's subfolders). The folders are read in the background, sorted by name; a loading item
 * is shown until they are there.
 */
abstract class FolderChildrenTreeEditPart extends AbstractTreeEditPart {

	private static final Comparator<FolderTag> FOLDER_NAME_COMPARATOR = new Comparator<FolderTag>() {
		public int compare(FolderTag f1, FolderTag f2) {
			// Names are compared with the collator of the default locale, not by char codes.
			return Collator.getInstance().compare(f1.getName(), f2.getName());
		}
	};

	/**
	 * The child folders read last; null while they are being read.
	 */
	private List<FolderTag> folders;
	private Job readJob;
	private Object selectModelAfterExpand;
	private boolean expandAfterRefresh;

	/**
	 * The project the folders are in.
	 */
	protected abstract Project getProject();

	/**
	 * The folder whose children are shown; null for the project's top folders.
	 */
	protected abstract FolderTag getParentFolder();

	/**
	 * Reads the child folders, sorted by name.
	 */
	protected List<FolderTag> readChildFolders() {
		Project project = getProject();
		if (project == null) {
			return Collections.emptyList();
		}
		FolderTag parent = getParentFolder();
		List<FolderTag> children = parent == null ? FolderUtil.getChildFolderTags(project)
				: FolderUtil.getChildFolderTags(project, parent);
		// Sorting a copy leaves the list FolderUtil returned unchanged.
		List<FolderTag> sorted = new ArrayList<FolderTag>(children);
		Collections.sort(sorted, FOLDER_NAME_COMPARATOR);
		return sorted;
	}

	@Override
	protected List getModelChildren() {
		if (folders == null) {
			// The loading marker is the only child, so exactly one loading item shows.
			List<Object> loading = new ArrayList<Object>();
			loading.add(ProjectEditPart.LOADING);
			return loading;
		}
		return folders;
	}

	@Override
	protected EditPart createChild(Object model) {
		if (model instanceof FolderTag) {
			return new FolderEditPart((FolderTag) model);
		}
		// Any model that is not a folder is the loading marker.
		return new ProjectEditPart.LoadingProjectEditPart();
	}

	/**
	 * Starts reading the child folders; until they are read, the loading item is the only child.
	 */
	@Override
	protected void refreshChildren() {
		// Cancelling does not stop a run already underway. Its result is dropped by the readJob ==
		// job check.
		if (readJob != null) {
			readJob.cancel();
		}
		// Cleared first, so the super.refreshChildren below shows the loading item.
		folders = null;
		readJob = new Job("Read folders") { //$NON-NLS-1$
			protected IStatus run(IProgressMonitor monitor) {
				final List<FolderTag> read = readChildFolders();
				final Job job = this;
				// The result is applied on the UI thread, where the widgets and these fields are
				// used.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						// Drops the result when this part has been removed, or when a newer read
						// has replaced this one.
						if (isActive() && readJob == job) {
							folders = read;
							superRefreshChildren();
						}
					}
				});
				return Status.OK_STATUS;
			}
		};
		// A system job is not shown in the progress views.
		readJob.setSystem(true);
		readJob.schedule();
		// Shows the loading item at once, while the job reads.
		super.refreshChildren();
	}

	/**
	 * Puts the read folders into the tree, keeps this item expanded or expands it when asked, and
	 * selects the model asked for.
	 */
	protected void superRefreshChildren() {
		// The expanded state is read before the children are replaced and restored afterwards, so
		// an open item stays open.
		boolean expand = expandAfterRefresh || getWidget() instanceof TreeItem && !getWidget().isDisposed()
				&& ((TreeItem) getWidget()).getExpanded();
		// The flag applies to one refresh only.
		expandAfterRefresh = false;
		super.refreshChildren();
		if (expand && getWidget() instanceof TreeItem && !getWidget().isDisposed()) {
			((TreeItem) getWidget()).setExpanded(true);
		}
		// Selection needs the child parts, so it runs after they are made. A model with no part is
		// not selected, and the request is dropped.
		if (selectModelAfterExpand != null) {
			EditPart childPart = (EditPart) getViewer().getEditPartRegistry().get(selectModelAfterExpand);
			if (childPart != null) {
				getViewer().select(childPart);
			}
			selectModelAfterExpand = null;
		}
	}

	/**
	 * Reads the child folders again; with reload, the project's folder structure is read anew
	 * from the repository instead of from the cache.
	 */
	public void refresh(boolean reload) {
		if (reload && getProject() != null) {
			// The caches are cleared for the whole repository, so readChildFolders reads from the
			// repository.
			FolderUtil.clearCachesFor(getProject().getRepository());
		}
		refresh();
	}

	/**
	 * Reads the child folders again and selects the given one when they are there.
	 */
	protected void refreshAndExpand(Object selectedChild, boolean reload) {
		// Set before the refresh, because superRefreshChildren uses these fields only once the
		// read is done.
		selectModelAfterExpand = selectedChild;
		expandAfterRefresh = true;
		refresh(reload);
	}

	/**
	 * Takes the child away without reading the folders again.
	 */
	public void removeChildAndExpand(Object child) {
		// Cancels a selection still pending from refreshAndExpand.
		selectModelAfterExpand = null;
		if (folders != null) {
			// While a read is running, folders is null and the loading item stays.
			folders.remove(child);
		}
		super.refreshChildren();
		if (getWidget() instanceof TreeItem && !getWidget().isDisposed()) {
			((TreeItem) getWidget()).setExpanded(true);
		}
	}

	@Override
	public Object getAdapter(Class key) {
		if (key == AutoexposeHelper.class) {
			// A new helper is made for each request.
			return new TreeItemAutoexposeHelper(this);
		}
		return super.getAdapter(key);
	}

	@Override
	public DragTracker getDragTracker(Request req) {
		return new DragTreeItemsTracker(this);
	}
}
