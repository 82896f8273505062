/*
 * Keeps the repository explorer tree in step with repository change notifications. The constructor
 * subscribes an anonymous listener to the global ResourceChangeNotifier, and dispose must be
 * called to unsubscribe it. For each event, the listener works out the project involved. It then
 * handles folder events, project-area events and queued batch events by finding the matching edit
 * part in the viewer's registry and scheduling a tree update. Every update runs later on the
 * display thread through asyncExec and first checks that the part is still active, because the
 * tree may have been rebuilt in the meantime.
 */
package com.ibm.rdm.ui.explorer;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.listener.QueuedBatchResourceEvent;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderEvent;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.explorer.editparts.FolderEditPart;
import com.ibm.rdm.ui.explorer.editparts.ProjectEditPart;
import com.ibm.rdm.ui.explorer.editparts.RepositoryEditPart;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.parts.TreeViewer;
import org.eclipse.swt.widgets.Display;

public class RepoExplorerRefresher {

    TreeViewer viewer;
    
    RepositoryExplorer explorer;

    protected final Map<String, QueryProperty> properties = new HashMap<String, QueryProperty>();

    public RepoExplorerRefresher(TreeViewer viewer, RepositoryExplorer explorer) {
        this.viewer = viewer;
        this.explorer = explorer;
        // register listener
        ResourceChangeNotifier.getInstance().addListener(resourceListener);

    }

    /**
     * The viewer registry maps model objects to their edit parts, so lookup depends on the model's
     * equals and hashCode; it returns null when the model is not currently shown.
     */
    private EditPart findMappedEditPart(Object obj) {
        Map mappedEditParts = viewer.getEditPartRegistry();
        return (EditPart) mappedEditParts.get(obj);
    }

    /**
     * Must be paired with construction; otherwise the notifier keeps calling this listener.
     */
    public void dispose() {
        ResourceChangeNotifier.getInstance().removeListener(resourceListener);
    }
    
    private ResourceChangeListener resourceListener = new ResourceChangeListener.ResourceChangeListenerAdapter() {
        public void repositoryChanged(ResourceEvent event) {
            // Events without a URL are dropped, since the project cannot be resolved without one.
            URL changeUrl = event.url;

            if (changeUrl == null)
                return;
                
            Project project = null;
            // With a project name, a project object is built on the repository that holds the
            // resource; otherwise the project is looked up from the URL.
            if(event.projectName != null){
                // see if we can find the repo by looking for the resource within our list of repos
                Repository repo = RepositoryList.getInstance().findRepositoryForResource(changeUrl);
                // create a new project object.
                project = Factory.createProject(repo, event.projectName);
            } else
                project = ProjectUtil.getInstance().getProject(changeUrl);
            
            if(project == null)
                return;
            Repository repo = project.getRepository();

            // For folder events the target is the parent's edit part, except that a folder whose
            // parent is the project folder hangs directly under the project node.
            if (event instanceof FolderEvent) {
                FolderEvent e = ((FolderEvent) event);
                FolderTag folder = e.getFolder();
                if (folder == null)
                    return;

                EditPart ep;
                FolderTag parent = folder.getParent();

                if (FolderUtil.isProjectFolder(parent))
                    ep = findMappedEditPart(project);
                else
                    ep = findMappedEditPart(parent);
                // 2 = added, 1 = removed, 0 = changed
                if (e.eventType == 2) {
                    if (ep != null){
                        // An added folder refreshes its parent, expands it and selects the new
                        // folder.
                        refreshAndExpandAndSelectModelPart(ep, folder);
                    }
                }
                else if (event.eventType == 1) {
                    if (ep != null){
                        removeChildAndExpand(ep,folder);
                    }
                }
                else if (event.eventType == 0) {
                    // A changed folder must already be shown; its current model is compared with
                    // the event's folder to detect a move.
                    FolderEditPart fep = (FolderEditPart) findMappedEditPart(folder);
                    if (fep == null)
                        return;
                    FolderTag oldFolder = fep.getModel();

                    // Parents are compared by URL string. For example, if the old parent URL ends
                    // in /a and the new one ends in /b, the folder is removed under /a's node and
                    // added under /b's node.
                    if (!oldFolder.getParent().getURL().toString().equals(folder.getParent().getURL().toString())) {
                        EditPart oldParent;
                        if (FolderUtil.isProjectFolder(oldFolder.getParent()))
                            oldParent = findMappedEditPart(project);
                        else
                            oldParent = findMappedEditPart(oldFolder.getParent());
                        
                        if (oldParent != null)
                            removeChildAndExpand(oldParent,oldFolder);
                        if (ep != null)
                            refreshAndExpandAndSelectModelPart(ep, folder);

                    }
                    else {
                        // With the same parent the change is in place, such as a rename, so the
                        // existing part just takes the new model and is refreshed.
                        fep.setModel(folder);
                        refreshAndSelect(fep);
                    }
                }
                else {
                    // Other folder event types only select the folder, or the project node when it
                    // is the project folder.
                    if (FolderUtil.isProjectFolder(folder))
                        ep = findMappedEditPart(project);
                    else
                        ep = findMappedEditPart(folder);
                    
                    select(ep);
                }
            }
            else if (event.url.toString().toLowerCase().startsWith(repo.getJFSRepository().getProjectAreasUrl().toLowerCase())){
                // project change event.  Should only get here if it's a project area...rather than a folder or work item collection (etc)
                // If adding a new project, select it
                if (event.eventType == 2) {
                    // find repository
                    EditPart ep = findMappedEditPart(repo);
                    // A new project is added under its repository node and selected.
                    addChildProjectAndSelect(ep,project);
                } else if (event.eventType == 1) {
                    // find repository
                    EditPart ep = findMappedEditPart(repo);
                    removeChildAndExpand(ep,project);
                }
            }else if ((2 == event.eventType ||
                    7 == event.eventType) &&
                    (event instanceof QueuedBatchResourceEvent)) {
                
                // For a batched event only its root event is examined, and only when it is a
                // folder event.
                ResourceEvent rootEvent = ((QueuedBatchResourceEvent)event).getRootEvent();
                if(rootEvent instanceof FolderEvent){
                    EditPart ep = null;
                    FolderEvent fe = (FolderEvent)rootEvent;
                    FolderTag folder = fe.getFolder();
                    // If the root folder of the batch is the project's root folder, the project
                    // node is refreshed; otherwise the folder's parent node is.
                    if(FolderUtil.getRootProjectFolder(project).getURL().toString().equals(folder.getURL().toString()))
                        ep = findMappedEditPart(project);
                    else if(folder.getParent() != null)
                        ep = findMappedEditPart(folder.getParent());
                    if(ep != null)
                        refreshAndSelect(ep);
                }
            }

        }
    };

    /**
     * Runs on the display thread whatever thread delivered the event; a part that is no longer
     * active is skipped.
     */
    protected void refreshAndExpandAndSelectModelPart(final EditPart part, final Object model) {
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                if(!part.isActive())
                    return; // part not registered with viewer...we switched projects
                // Folder and project parts expand to show the model; any other part gets a plain
                // refresh.
                if(part instanceof FolderEditPart)
                    ((FolderEditPart)part).refreshAndExpand(model,true);
                else if(part instanceof ProjectEditPart)
                    ((ProjectEditPart)part).refreshAndExpand(model);
                else
                    part.refresh();
            }
        });
    }
    /**
     * Removal is routed to the part type that knows how to drop the child, with a plain refresh as
     * the fallback.
     */
    protected void removeChildAndExpand(final EditPart part, final Object model) {
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                if(!part.isActive())
                    return; // part not registered with viewer...we switched projects
                if(part instanceof FolderEditPart)
                    ((FolderEditPart)part).removeChildAndExpand(model);
                else if(part instanceof ProjectEditPart)
                    ((ProjectEditPart)part).removeChildAndExpand(model);
                else if(part instanceof RepositoryEditPart)
                    ((RepositoryEditPart)part).removeChildAndExpand(model);
                else
                    part.refresh();
                
            }
        });
    }
    /**
     * Only a repository part can add and select a project; any other part is just refreshed.
     */
    protected void addChildProjectAndSelect(final EditPart part, final Project model) {
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                if(!part.isActive())
                    return; // part not registered with viewer...we switched projects
                if(part instanceof RepositoryEditPart)
                    ((RepositoryEditPart)part).addProjectAndSelect(model);
                else
                    part.refresh();
            }
        });
    }
    
    /**
     * The refresh comes first so the children are current, then reveal scrolls the part into view
     * before it is selected.
     */
    protected void refreshAndSelect(final EditPart part) {
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                if(!part.isActive())
                    return; // part not registered with viewer...we switched projects
                if(part instanceof FolderEditPart)
                    ((FolderEditPart)part).refresh(true);
                else
                    part.refresh();
                viewer.reveal(part);
                viewer.select(part);
            }
        });
    }
    
    /**
     * Besides refreshing and selecting, passes the entry to the explorer table as a one-element
     * list keyed by the entry's URL.
     */
    protected void selectAndAddResource(final EditPart part, final Entry entry) {
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                if(!part.isActive())
                    return; // part not registered with viewer...we switched projects
                part.refresh();
                List<Entry> entries = new ArrayList<Entry>();
                entries.add(entry);
                explorer.addManualAdditionsToTable(entry.getUrl(), entries);
                viewer.reveal(part);
                viewer.select(part);
            }
        });
    }
    
    /**
     * Unlike the other helpers this accepts a null part, because the folder or project lookup
     * before it may find nothing.
     */
    protected void select(final EditPart part){
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                if(part != null && part.isActive())
                    viewer.select(part);
            }
        });
    }
    
    
}
