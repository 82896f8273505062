/*
 * Duplicates a system definition as a background Eclipse job. run fetches the full definition
 * behind the node and copies it into a newly created function or version definition under the new
 * name and id. It then gives the working copy fresh item and containment ids and saves it. The job
 * listens to its own completion: done refreshes the node's parent in the tree on the UI thread,
 * but only when run returned OK, and then detaches itself. For that refresh to happen, the job
 * must be started through scheduleAndUpdateUI rather than plain schedule.
 */
package com.ibm.team.enterprise.smpe.ui.elements;

import com.ibm.team.enterprise.common.ui.AbstractEnterpriseExtensionsNode;
import com.ibm.team.enterprise.internal.common.ui.EnterpriseExtensionsDomainContentProvider;
import com.ibm.team.enterprise.smpe.ui.SmpeUIPlugin;
import com.ibm.team.enterprise.smpe.ui.nls.Messages;
import com.ibm.team.enterprise.systemdefinition.client.ClientFactory;
import com.ibm.team.enterprise.systemdefinition.client.ISystemDefinitionModelClient;
import com.ibm.team.enterprise.systemdefinition.common.model.IFmidItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IFmidItemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IVersionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ModelFactory;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionUtil;
import com.ibm.team.enterprise.systemdefinition.ui.node.AbstractEnterpriseExtensionsSystemDefinitionNode;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.Item;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

/**
 * Job for duplicating a system definition.
 */
public class DuplicateSystemDefinitionJob extends Job implements IJobChangeListener {
	private final AbstractEnterpriseExtensionsSystemDefinitionNode node;
	private final IProjectAreaHandle projectAreaHandle;
	private final String name;
	private final String id;

	public DuplicateSystemDefinitionJob(AbstractEnterpriseExtensionsSystemDefinitionNode node,
			IProjectAreaHandle projectAreaHandle, String name, String id) {
		super(Messages.DuplicateSystemDefinitionAction_Dialog_Label_Job);
		this.node = node;
		this.projectAreaHandle = projectAreaHandle;
		this.name = name;
		this.id = id;
		// Marks the job as user-initiated, so Eclipse shows its progress to the user instead of
		// running it silently.
		setUser(true);
	}

	/**
	 * Runs the job in the background and refreshes the tree view afterwards.
	 */
	public void scheduleAndUpdateUI() {
		// The listener must be added before schedule so that done fires for this run; calling
		// schedule alone skips the tree refresh.
		this.addJobChangeListener(this);
		this.schedule();
	}

	protected IStatus run(IProgressMonitor monitor) {
		ISystemDefinitionModelClient systemDefClient = ClientFactory
				.getSystemDefinitionModelClient((ITeamRepository) projectAreaHandle.getOrigin());

		// Two units of work are declared; the save consumes one of them through a
		// SubProgressMonitor.
		monitor.beginTask(Messages.DuplicateSystemDefinitionAction_Dialog_Label_Job, 2);

		try {
			ISystemDefinition origSysDef = node.getSystemDefinition();
			// The copy is built from this fetched definition, not from the node's object; a
			// TeamRepositoryException here or in the save ends in the Failed status.
			ISystemDefinition systemDef = systemDefClient.fetchSystemDefinitionComplete(origSysDef, true, monitor);
			Object newSysDef = null;
			// Only function and version definitions are duplicated; any other item type falls
			// through to the Invalid error status below.
			if (SystemDefinitionUtil.isTypeOf(systemDef.getItemType(), IFunctionDefinition.ITEM_TYPE) ||
				SystemDefinitionUtil.isTypeOf(systemDef.getItemType(), IVersionDefinition.ITEM_TYPE)) {
				if (systemDef instanceof IFunctionDefinition) {
					newSysDef = ModelFactory.eINSTANCE.createFunctionDefinition();
					if (newSysDef == null)
						return new Status(IStatus.ERROR, SmpeUIPlugin.getUniqueIdentifier(),
								Messages.DuplicateSystemDefinitionAction_Dialog_Error_Failed);
	
					IFunctionDefinition srcDef = (IFunctionDefinition) systemDef;
					IFunctionDefinition targetDef = (IFunctionDefinition) newSysDef;
					targetDef.copy(srcDef);
					targetDef.setName(this.name);
					targetDef.setId(this.id);
				}
	
				if (systemDef instanceof IVersionDefinition) {
					newSysDef = ModelFactory.eINSTANCE.createVersionDefinition();
					if (newSysDef == null)
						return new Status(IStatus.ERROR, SmpeUIPlugin.getUniqueIdentifier(),
								Messages.DuplicateSystemDefinitionAction_Dialog_Error_Failed);
	
					IVersionDefinition srcDef = (IVersionDefinition) systemDef;
					IVersionDefinition targetDef = (IVersionDefinition) newSysDef;
					targetDef.copy(srcDef);
					targetDef.setName(this.name);
					targetDef.setId(this.id);
	
					/* Prefix the names of the copied FMID items */
					for (IFmidItemDefinitionHandle fmidDefHandle : targetDef.getFmidItemDefinitions()) {
						if (fmidDefHandle.hasFullState()) {
							IFmidItemDefinition fmidDef = (IFmidItemDefinition) fmidDefHandle;
							fmidDef.setName(NLS.bind(Messages.DuplicateSystemDefinitionDialog_Dialog_Prefix,
									fmidDef.getName()));
						}
					}
				}
	
				// The save runs on a working copy of the new definition, so the ids are reset on
				// that copy.
				ISystemDefinition workingCopy = (ISystemDefinition) ((ISystemDefinition) newSysDef).getWorkingCopy();
				// Fresh ids give the duplicate its own item id and helper internal ids, instead of
				// any that copy carried over from the source.
				if (workingCopy instanceof Item) {
					this.updateUUIDs((Item) workingCopy);
				}
	
				systemDefClient.saveSystemDefinition(workingCopy, new SubProgressMonitor(monitor, 1));
				return Status.OK_STATUS;
			}
			
			return new Status(IStatus.ERROR, SmpeUIPlugin.getUniqueIdentifier(),
					Messages.DuplicateSystemDefinitionAction_Dialog_Error_Invalid,
					new TeamRepositoryException(Messages.DuplicateSystemDefinitionAction_Dialog_Error_Invalid));
		} catch (TeamRepositoryException e) {
			return new Status(IStatus.ERROR, SmpeUIPlugin.getUniqueIdentifier(),
					Messages.DuplicateSystemDefinitionAction_Dialog_Error_Failed, e);
		} finally {
			monitor.done();
		}
	}

	/**
	 * Sets a new item id, then walks the containment references of the item's EClass one level
	 * deep, not recursively. Each Helper value, whether single or inside a collection, gets a new
	 * internal id; other contained values are left unchanged.
	 */
	private void updateUUIDs(Item item) {
		item.setItemId(UUID.generate());

		if (item instanceof EObject) {
			EObject eObject = (EObject) item;
			EClass eClass = eObject.eClass();
			List<EReference> list = eClass.getEAllContainments();

			for (EReference reference : list) {
				// Passing true resolves any proxy before the value's type is tested.
				Object currentItem = eObject.eGet(reference, true);

				if (currentItem instanceof Helper) {
					((Helper) currentItem).setInternalId(UUID.generate());
				} else if (currentItem instanceof Collection<?>) {
					if (!((Collection<?>) currentItem).isEmpty()) {
						for (Object obj : (Collection<?>) currentItem) {
							if (obj instanceof Helper) {
								((Helper) obj).setInternalId(UUID.generate());
							}
						}
					}
				}
			}
		}
	}

	public void done(IJobChangeEvent event) {
		// getResult is the status that run returned; any error status skips the refresh.
		if (this.getResult().isOK()) {
			// done may be called off the UI thread, and SWT widgets may only be touched on the
			// display thread, so the refresh is posted with asyncExec.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					((EnterpriseExtensionsDomainContentProvider) node.getDomain().getContentProvider())
							.updateTreeViewer((AbstractEnterpriseExtensionsNode) node.getParent());
				}
			});
		}

		// The listener is removed after every run, so a later schedule without scheduleAndUpdateUI
		// will not refresh the tree.
		this.removeJobChangeListener(this);
	}

	/**
	 * This callback and the ones below are required by IJobChangeListener and are left empty,
	 * because only completion matters here.
	 */
	public void aboutToRun(IJobChangeEvent event) {
	}

	public void awake(IJobChangeEvent event) {
	}

	public void running(IJobChangeEvent event) {
	}

	public void scheduled(IJobChangeEvent event) {
	}

	public void sleeping(IJobChangeEvent event) {
	}
}
