/*
 * Exposes a workbench part's EMF resources as a workbench Saveable. Dirtiness comes from the
 * resources' modified flags, and saving goes through CommonResourceUtil with the active window's
 * shell. The name, tooltip and image are taken from the part. Merge notifications and
 * save-location marking are forwarded to the part's EditModel adapter when the part supplies one,
 * and are skipped otherwise. Other code reaches the resources and the editing domain through
 * getAdapter.
 */
package com.ibm.rdm.ba.ui.saveables;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.ui.util.CommonResourceUtil;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.operations.DefaultResourceSaveHandler;
import com.ibm.rdm.ui.gef.operations.IResourceSaveHandler;
import com.ibm.rdm.ui.gef.operations.IResourceSaveable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPart2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.Saveable;

public class ResourcesSaveable extends Saveable implements IResourceSaveable{

	private IWorkbenchPart part;
	private List<Resource> resources;
	private TransactionalEditingDomainImpl editingDomain;
	private boolean isPrimary;
	/**
	 * Handler for failed saves; when null, doSave falls back to the shared default handler.
	 */
	protected IResourceSaveHandler saveHandler;

	/**
	 * Looked up once from the part in the constructor and may be null, in which case the merge
	 * methods do nothing and getMergeState reports 0.
	 */
	private EditModel editModel;
	
	private static IResourceSaveHandler defaultSaveHandeler = new DefaultResourceSaveHandler();
	
	public ResourcesSaveable(IWorkbenchPart part,
			TransactionalEditingDomainImpl editingDomain, Resource resource, boolean isPrimary, IResourceSaveHandler saveHandler) {
		super();
		this.editingDomain = editingDomain;
		// The list always holds exactly this one resource, even if it is null, since nothing here
		// changes it later; getResource and the List adapter rely on that.
		List<Resource> lst = new ArrayList<Resource>(1);
		lst.add(resource);
		this.resources = lst;
		this.isPrimary = isPrimary;
		this.part = part;
		this.saveHandler = saveHandler;
		editModel = part.getAdapter(EditModel.class);
	}

	public void doSave(IProgressMonitor monitor) throws CoreException {
		IWorkbench workbench = PlatformUI.getWorkbench();
		Shell shell = workbench.getActiveWorkbenchWindow().getShell();
		IStatus status = CommonResourceUtil.saveResources(editingDomain, resources, null, shell, monitor);
		// A non-OK status is not thrown; it is passed, with its exception, to the configured
		// handler or to the shared default one.
		if (!status.isOK()) {
			IResourceSaveHandler handler = saveHandler;
			if (handler == null) {
				handler = defaultSaveHandeler;
			}
			handler.handleSave(this, monitor, null, status.getException());			
		}
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ResourcesSaveable))
			return false;
		ResourcesSaveable other = (ResourcesSaveable) obj;

		// Equal only when the resource sets overlap and nothing is left over: {A} vs {A} gives
		// same {A}, different {} and true, while {A} vs {A,B} leaves different {B} and false.
		// Saveables with no resource in common are never equal.
		Set<Resource> same = new HashSet<Resource>(resources);
		same.retainAll(other.resources);
		if (same.isEmpty()) {
			return false;
		}
		Set<Resource> different = new HashSet<Resource>(resources);
		different.addAll(other.resources);
		different.removeAll(same);
		return different.isEmpty();
	}

	@SuppressWarnings("unchecked")
	public Object getAdapter(Class adapter) {
		if (adapter == Resource.class) {
			return resources.isEmpty() ? null : resources.get(0);
		} else if (adapter == TransactionalEditingDomainImpl.class) {
			return editingDomain;
		} else if (adapter == List.class) {
			// A fresh copy, so callers such as SaveablesUtil iterate without touching this
			// saveable's own list.
			return new ArrayList(resources);
		}
		return super.getAdapter(adapter);
	}

	public ImageDescriptor getImageDescriptor() {
		Image image = part.getTitleImage();
		if (image == null)
			return null;

		return ImageDescriptor.createFromImage(image);
	}

	public String getName() {
		if (part instanceof IWorkbenchPart2) {
			return ((IWorkbenchPart2) part).getPartName();
		}
		return part.getTitle();
	}

	public String getToolTipText() {
		return part.getTitleToolTip();
	}

	/**
	 * Constant for all instances, which stays consistent with equals because equal saveables
	 * always share this value; hashed collections then rely on equals alone.
	 */
	public int hashCode() {
		return ResourcesSaveable.class.hashCode();
	}

	public boolean isDirty() {
		// Dirty as soon as any non-null resource reports modifications.
		for (Resource r : resources) {
			if (r != null && r.isModified()) {
				return true;
			}
		}
		return false;
	}

	public boolean isPrimary() {
		return isPrimary;
	}

	public int getMergeState() {
		if (editModel != null) {
			return editModel.getMergeState();
		}
		return 0;
	}

	public Resource getResource() {
		return resources.get(0);
	}

	public void notifyMergeBegin() {
		if (editModel != null) {
			editModel.notifyMergeBegin();
		}
	}

	public void notifyMergeEnd() {
		if (editModel != null) {
			editModel.notifyMergeEnd();
		}
	}

	public void markSaveLocation() {
		if (editModel != null) {
			editModel.markSaveLocation();
		}
	}
}
