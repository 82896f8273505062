/*
 * Duplicates a system definition under a new name. run() opens a dialog built from the selected
 * node and the part's shell, while the static duplicateSystemDefinition schedules a background job
 * that does the copy. The job fetches the complete definition and edits a working copy: it sets
 * the new name, clears the predecessor link and default patterns, copies or clears the SMP/E
 * packaging item, and gives the item and its contained helpers fresh IDs before saving. The job
 * also listens to its own lifecycle, so on success it refreshes the parent node in the tree on the
 * UI thread.
 */
package com.ibm.team.enterprise.systemdefinition.ui.editors.actions;

import com.ibm.team.enterprise.common.ui.AbstractEnterpriseExtensionsNode;
import com.ibm.team.enterprise.internal.common.ui.EnterpriseExtensionsDomainContentProvider;
import com.ibm.team.enterprise.systemdefinition.client.ClientFactory;
import com.ibm.team.enterprise.systemdefinition.client.ISystemDefinitionModelClient;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingFactory;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IZosLanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.ui.CommonDefUIPlugin;
import com.ibm.team.enterprise.systemdefinition.ui.nls.Messages;
import com.ibm.team.enterprise.systemdefinition.ui.node.AbstractEnterpriseExtensionsSystemDefinitionNode;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.Item;

import java.util.Collection;
import java.util.Iterator;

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
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * The action to "Duplicate System Definition".
 */

public class DuplicateSystemDefinitionAction extends Action {

    /**
     * Only used to supply the shell that parents the dialog.
     */
    private final IWorkbenchPartSite fPartSite;
    /**
     * The tree node whose definition is offered for duplication.
     */
    private final AbstractEnterpriseExtensionsSystemDefinitionNode fSystemDef;

    /**
     * The label comes from Messages; only the site and the node are kept by the action.
     */
    public DuplicateSystemDefinitionAction(IWorkbenchPartSite partSite, IProjectAreaHandle projectHandle, AbstractEnterpriseExtensionsSystemDefinitionNode systemDef) {
        super(Messages.DuplicateSystemDefinitionAction_ACTION_LABEL);
        fPartSite = partSite;
        fSystemDef = systemDef;
    }


    @Override
    public void run() {
        // Opening the dialog is all the action itself does; no copy is made in this method.
        DuplicateSystemDefinitionDialog dialog = new DuplicateSystemDefinitionDialog(fSystemDef, fPartSite.getShell());
        dialog.open();
    }

    /**
     * Returns as soon as the job is scheduled; the copy and the tree refresh happen later and
     * asynchronously.
     */
    public static void duplicateSystemDefinition(AbstractEnterpriseExtensionsSystemDefinitionNode systemDef, String newName) {
        DuplicateSystemDefinitionJob job = new DuplicateSystemDefinitionJob(systemDef, newName);
        job.scheduleAndUpdateUI();
    }

    /**
     * The job registers itself as its own change listener, so done() can read its result and the
     * node that was copied.
     */
    static class DuplicateSystemDefinitionJob extends Job implements IJobChangeListener {
        /**
         * Kept on the job so that both run() and the later done() callback can reach the source
         * node and its parent.
         */
        AbstractEnterpriseExtensionsSystemDefinitionNode systemDef;
        String newName;

        public DuplicateSystemDefinitionJob(AbstractEnterpriseExtensionsSystemDefinitionNode systemDef, String newName) {
            super(Messages.DuplicateSystemDefinitionAction_JOB_LABEL);
            this.systemDef = systemDef;
            this.newName = newName;
            // Marks the job as user-initiated, so the platform shows its progress to the user.
            setUser(true);
        }

        /**
         * The listener is added before schedule(), so done() is in place even if the job finishes
         * at once.
         */
        public void scheduleAndUpdateUI() {
            addJobChangeListener(this);
            schedule();
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // The client comes from the repository the definition was loaded from; the cast
            // requires that origin to be an ITeamRepository.
            ISystemDefinitionModelClient client = ClientFactory.getSystemDefinitionModelClient((ITeamRepository) systemDef.getSystemDefinition().getOrigin());
            // Two units of work, but only the save takes one of them through a SubProgressMonitor;
            // the fetch is given the whole monitor.
            monitor.beginTask(Messages.DuplicateSystemDefinitionAction_JOB_LABEL, 2);
            try {
                // The definition is fetched in full first, so the working copy carries all of its
                // contained parts into the copy.
                ISystemDefinition resolvedSystemDef = client.fetchSystemDefinitionComplete(systemDef.getSystemDefinition(), true, monitor);
                // Only the working copy is changed from here on; the fetched definition stays as
                // it was.
                ISystemDefinition workingCopy = (ISystemDefinition) resolvedSystemDef.getWorkingCopy();
                workingCopy.setName(newName);

                // Clearing the working-copy predecessor removes the copy's link to the item it was
                // taken from.
                if (workingCopy instanceof Auditable) {
                    ((Auditable)workingCopy).setWorkingCopyPredecessor(null);
                }

                // Language definitions lose their default patterns, so the duplicate starts
                // without the source's patterns.
                if (workingCopy instanceof ILanguageDefinition) {
                    ((ILanguageDefinition) workingCopy).getDefaultPatterns().clear();
                }
                
                /*
                 * For SMP/e packaging, must also clone the new definition to
                 * ensure the packaging definition name is unique.
                 */
                
                if ( workingCopy instanceof IZosLanguageDefinition) {
                    // z/OS language definitions need extra handling because the packaging item
                    // carries its own name.
                    IZosLanguageDefinition zosLanguage = (IZosLanguageDefinition) workingCopy;
                    // With an SMP/E item, the old item is copied under newName and the copy is
                    // attached in its place.
                    if ( zosLanguage.hasSmpePackagingItem() ) {
                        IPackagingItemDefinition oldpackagingItem = (IPackagingItemDefinition)zosLanguage.getSmpePackaging();
                        IPackagingItemDefinition newpackagingItem = PackagingFactory.copyLanguagePackagingItemDefinition(oldpackagingItem, newName);
                        zosLanguage.setSmpePackaging(newpackagingItem);
                    } else {
                        // Without an SMP/E item, the packaging reference is set to null
                        // explicitly.
                        zosLanguage.setSmpePackaging(null);
                    }
                }

                // New IDs are assigned before the save, so the saved copy does not reuse the
                // source's item or helper IDs.
                if (workingCopy instanceof Item) {
                    updateUUIDs((Item) workingCopy);
                }
                
                // The save uses the one remaining unit of the two-unit task.
                client.saveSystemDefinition(workingCopy, new SubProgressMonitor(monitor, 1));

                return Status.OK_STATUS;
            } catch (final TeamRepositoryException e) {
                // Only TeamRepositoryException becomes an ERROR status, with an empty message and
                // the exception attached; runtime exceptions leave run() unhandled here.
                return new Status(IStatus.ERROR, CommonDefUIPlugin.getUniqueIdentifier(), "", e); //$NON-NLS-1$
            } finally {
                // The monitor is closed on every path, whether the job succeeded or failed.
                monitor.done();
            }
        }

        // We have to update the uuids of this object and all contained items when we copy
        private void updateUUIDs(Item item) {
            // The top-level item gets a new item ID; contained helpers get new internal IDs in the
            // loop below.
            item.setItemId(UUID.generate());
            if (item instanceof EObject) {
                EObject eobject = (EObject) item;
                EClass eclass = eobject.eClass();

                // The loop walks every containment reference of the class, inherited ones
                // included, but goes only one level deep: a helper held inside another helper
                // keeps its ID.
                for (Object ref : eclass.getEAllContainments()) {
                    EReference reference = (EReference) ref;
                    Object currentItem = eobject.eGet(reference, true);
                    if (currentItem instanceof Helper) {
                        ((Helper) currentItem).setInternalId(UUID.generate());
                    } else if (currentItem instanceof Collection<?>) {
                        // An empty collection has nothing to renumber, so it is skipped; elements
                        // that are not Helper instances are left unchanged.
                        if (!((Collection<?>) currentItem).isEmpty()) {
                            Iterator<?> it = ((Collection<?>) currentItem).iterator();
                            while (it.hasNext()) {
                                Object listItem = it.next();
                                if (listItem instanceof Helper) {
                                    ((Helper) listItem).setInternalId(UUID.generate());
                                }
                            }
                        }
                    }
                }

            }
        }

        /**
         * The job only needs done(), so the other listener callbacks are empty.
         */
        public void aboutToRun(IJobChangeEvent event) {
        }


        public void awake(IJobChangeEvent event) {
        }


        /**
         * The listener fires for every ending of the job, but the tree is refreshed only when the
         * result is OK.
         */
        public void done(IJobChangeEvent event) {
            if (getResult().isOK()) {
                // done() may be called off the UI thread, so the tree update is posted to the
                // display thread.
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        // update the workbench RCP client
                        ((EnterpriseExtensionsDomainContentProvider) systemDef.getDomain().getContentProvider())
                        .updateTreeViewer((AbstractEnterpriseExtensionsNode) systemDef.getParent());
                    }
                });
            }
            // The listener is removed whatever the result, so this job fires it only once.
            removeJobChangeListener(this);
        }


        public void running(IJobChangeEvent event) {
        }


        public void scheduled(IJobChangeEvent event) {
        }


        public void sleeping(IJobChangeEvent event) {
        }


    }

}
