/*
 * Supplies the project-specific behaviour of the dashboard's artifacts page: the abstract base
 * page calls the prim* hooks here to build edit parts, filter viewers and caches from one Project,
 * and to run the artifact query against that project's repository. Saved filters make a round trip
 * through the server: updateSavedFilterContents copies the current viewer selections and display
 * settings into a SavedFilter, createJenaSavedFilter turns it into a Jena RDF model, and save
 * updates or creates it remotely. On the way back, loadSavedFilter fetches the model, convertModel
 * rebuilds the SavedFilter and restoreState applies it. savedFilterCache, keyed by filter name, is
 * shared by save, load, delete and rename, and the saved-filter list part is refreshed from it on
 * the display thread. Column layouts are persisted separately through an IMemento.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DC_11;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.icu.text.DateFormat;
import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.SavedFilterServiceClient;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMSavedFilters;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.parameters.StringParameter;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;
import com.ibm.rdm.richtext.model.util.RelativeUriUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.ex.ExtendedTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.dnd.DragAndDropUtility;
import com.ibm.rdm.ui.dnd.ResourceDropTargetListener;
import com.ibm.rdm.ui.dnd.UploadDropTargetListener;
import com.ibm.rdm.ui.explorer.ExplorerContextMenu;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.RDMExplorerActionRegistryUtil;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.dashboard.common.ArtifactsPageFilterCriteria;
import com.ibm.rdm.ui.explorer.dashboard.common.CustomSectionContainer;
import com.ibm.rdm.ui.explorer.dashboard.common.FilterByAttribute;
import com.ibm.rdm.ui.explorer.dashboard.common.FilterByAttributeValue;
import com.ibm.rdm.ui.explorer.dashboard.common.FilterByFolderInput;
import com.ibm.rdm.ui.explorer.dashboard.common.FilterByFolderPart;
import com.ibm.rdm.ui.explorer.dashboard.common.FilterByFolderRootPart;
import com.ibm.rdm.ui.explorer.dashboard.common.FilterByTagPart;
import com.ibm.rdm.ui.explorer.dashboard.common.FilterDate;
import com.ibm.rdm.ui.explorer.dashboard.common.FilterFolderPart;
import com.ibm.rdm.ui.explorer.dashboard.common.FilterTagPart;
import com.ibm.rdm.ui.explorer.editparts.SavedFilterListContainerPart;
import com.ibm.rdm.ui.explorer.editparts.SavedFilterListPart;
import com.ibm.rdm.ui.explorer.editparts.policies.ProjectEditPolicy;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.model.SavedFilter;
import com.ibm.rdm.ui.explorer.projectsection.IProjectSectionChangeListener;
import com.ibm.rdm.ui.explorer.projectsection.MemberChangeListener;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionFailedDialog;
import com.ibm.rdm.ui.search.ResourceArrayDropTargetListener;
import com.ibm.rdm.ui.search.URLDragSourceListener;
import com.ibm.rdm.ui.search.composites.CommentedArtifactsHighlightCondition;
import com.ibm.rdm.ui.search.composites.HighlightEntriesJob;
import com.ibm.rdm.ui.search.composites.ModifiedArtifactsHighlightCondition;
import com.ibm.rdm.ui.search.editparts.ArtifactListControlsPart;
import com.ibm.rdm.ui.search.editparts.ChildProvider;
import com.ibm.rdm.ui.search.editparts.EntryDetailsPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;
import com.ibm.rdm.ui.search.utils.DashboardColumnList;
import com.ibm.rdm.ui.tag.dialogs.NewGeneralTagDialog;
import com.ibm.rdm.ui.utils.IReportingLauncher;
import com.ibm.rdm.ui.utils.ReportingUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.draw2d.Cursors;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.part.EditorPart;

/**
 * Artifacts page of the project dashboard. Combines the folder, tag, saved filter and attribute
 * filters with the list of artifacts of the project.
 */
public class ProjectHomePageArtifactsPage extends AbstractArtifactsPage {
  
  /**
   * Memento key handed to the base page by primGetViewCustomizationsMemento.
   */
  private static final String MEM_VIEW_CUSTOMIZATIONS = "patViewCust";
  
	/**
	 * Filled lazily by getRootFolder on first use and reused after that, so the project root
	 * folder is looked up only once per page.
	 */
	private FolderTag rootFolder;
	
    /**
     * Hosting editor; it serves as the workbench part, the owner of the edit domain, the shell
     * source and the editor given to detail parts. It may be any EditorPart, so code that needs
     * ProjectEditor methods goes through getProjectEditor.
     */
    protected EditorPart projectEditor;
    /**
     * Project whose folders, tags, permissions, saved filters and repository are used by every
     * query and server call on this page.
     */
    protected Project project;
    /**
     * Current recently-modified highlight condition, written and read only through the manager
     * registered in primInitializeHighlightManagers; null until that manager's createCondition
     * runs.
     */
    private HighlightEntriesJob.IHighlightEntryCondition recentlyModifiedCondition;
    /**
     * Current recently-commented highlight condition, managed the same way as
     * recentlyModifiedCondition by its own manager.
     */
    private HighlightEntriesJob.IHighlightEntryCondition recentlyCommentedCondition;
    
    /**
     * Replaced by a new list on every getProjectAttributeColumns call rather than built once.
     */
    private DashboardColumnList projectAttributeColumns;
    
    /**
     * Cached base URI from getRandomResourceURI; folder and tag URLs stored in saved filters are
     * made relative against it.
     */
    private URI rResourceURI;
    
    /**
     * Memento element for the list (table) column layout; saveColumnProperties and
     * restoreColumnProperties must use the same element name for each list.
     */
    private static final String DASHBOARD_LIST_PRJ_COL_ELEM = "dashboardListProjectColumn";
    /**
     * Memento element for the factory-default list columns, saved and restored beside the user's
     * list layout.
     */
    private static final String DASHBOARD_LIST_PRJ_DEFAULT_COL_ELEM = "dashboardListProjectDefaultColumn";
    /**
     * Memento element for the thumbnail column layout.
     */
    private static final String DASHBOARD_THUMBNAILS_PRJ_COL_ELEM = "dashboardThumbnailsProjectColumn";
    
    
	/**
	 * Passes the editor to the base page and keeps its own references; later hooks dereference
	 * both the editor and the project directly, so neither may be null.
	 */
	public ProjectHomePageArtifactsPage(EditorPart projectEditor, Project project) 
	{
		super(projectEditor);
		this.projectEditor = projectEditor;
		this.project = project;		
		
	}
	/**
	 * Returns null when the hosting editor is any EditorPart other than a ProjectEditor.
	 */
	private ProjectEditor getProjectEditor()
    {
      ProjectEditor projectEditor = null;
      if (this.projectEditor instanceof ProjectEditor)
        projectEditor = ((ProjectEditor)this.projectEditor);
      return projectEditor;
    }
     
    /**
     * Images created through the returned manager belong to the ProjectEditor's local resource
     * manager; for any other editor the base page gets null.
     */
    @Override
    protected ResourceManager getResourceManager(EditorPart editorPart) {
      
      ResourceManager resourceManager = null;
      if (editorPart instanceof ProjectEditor)
        resourceManager = ((ProjectEditor)editorPart).getLocalResourceManager();
      return resourceManager;
    }
    
    /**
     * Builds the table view part only for a Project model; any other model yields null. The model
     * is a Project because primInitializeArtifactsViewerContents feeds the project itself to the
     * viewer.
     */
    @Override 
    protected EditPart primCreateTableEditPart(Object model, ArtifactControlListEvent.GroupBy groupBy, String statusMessage)
    {
      EditPart editPart = null;
      if (model instanceof Project)
        editPart = new ProjectArtifactsTablePart((Project)model, groupBy, statusMessage);
      return editPart;
    }
    
    /**
     * Same Project-only rule as the table part; note the thumbnail-list part takes the status
     * message before the group-by.
     */
    @Override
    protected EditPart primCreateThumbnailListEditPart(Object model, ArtifactControlListEvent.GroupBy groupBy, String statusMessage)
    {
      EditPart editPart = null;
      if (model instanceof Project)
        editPart = new ProjectArtifactsThumbnailListPart((Project)model, statusMessage, groupBy);
      return editPart;
    }

    /**
     * Same Project-only rule; the column header control is passed through so the thumbnails part
     * can work with it.
     */
    @Override
    protected EditPart primCreateThumbnailsEditPart(Object model, ArtifactControlListEvent.GroupBy groupBy, String statusMessage, Control columnHeader)
    {
      EditPart editPart = null;
      if (model instanceof Project)
        editPart = new ProjectArtifactsThumbnailsPart((Project)model, statusMessage, groupBy, columnHeader);
      return editPart;
    }
    
    /**
     * Tag filter viewer bound to this page's project and editor.
     */
    @Override
    protected AbstractArtifactsPage.FilterTagViewer primCreateFilterTagViewer(Composite composite) {
      return new FilterTagViewer(this.project, this.projectEditor, composite);
    }
    
    /**
     * Needs the editor's site to be initialised, since the shell comes from it.
     */
    @Override
    protected Shell primGetShell() {
      return this.projectEditor.getSite().getShell();
    }

    /**
     * The edit domain is owned by the hosting editor.
     */
    @Override
    protected EditDomain primCreateEditDomain() {
      return new DefaultEditDomain(this.projectEditor);
    }

    @Override
    protected IWorkbenchPart primGetWorkbenchPart() {
      return this.projectEditor;
    }
    
    /**
     * Forwards both the count and a singular or plural message to the project editor's artifact
     * count display.
     */
    @Override
    protected void primArtifactCountChanged(int numArtifactsShown) {
      getProjectEditor().updateArtifactCount(getShowingXofYMessage(numArtifactsShown), numArtifactsShown);
    }
      
    /**
     * Chooses the message by count alone: exactly 1 gives ProjectEditor_39, and every other count,
     * including 0 or 5, gives ProjectEditor_16.
     */
    protected String getShowingXofYMessage(int artifactsShown) {
      if (artifactsShown == 1)
        return ExplorerMessages.ProjectEditor_39;
      return ExplorerMessages.ProjectEditor_16;
    }
      
    /**
     * Each details part takes its attribute identifiers and visible attribute order from the
     * thumbnail column list, so the thumbnail column settings decide what the detail rows show.
     */
    @Override
    protected EntryDetailsPart primCreateEntryDetailsPart(Entry model, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache, ArtifactControlListEvent.GroupBy groupBy, Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks) {
      return new EntryDetailsPart(model, folderCache, tagCache, groupBy, this.projectEditor, dashboardThumnailsColumns.getAttributeColumnIdentifiers(true), dashboardThumnailsColumns.getVisibleAttributesInOrder(), filteredLinks);
    }
    
    /**
     * Initialize the region that lists the folder filter
     * @param folderMap a map to which folders should be added
     * @return A map of parent urls to a list of child folders
     */
    @Override
    protected Map<String, List<FolderTag>> primInitializeFolderTreeMap(Map<String, FolderTag> folderMap) {
    	// The caller's map is filled with all project folders first because the parent-to-child
    	// map below is derived from that same map.
    	folderMap.putAll(FolderUtil.getFolders(this.project));
      	return FolderUtil.getParentToChildFolderMap(this.project, folderMap);
    }
    

    @Override
    protected Map<String, ExtendedTag> primInitializePublicTagMap(Map<String, ExtendedTag> newTagMap) {
    	// Merges the project's public tags into the caller's map and returns that same map
    	// instance.
    	newTagMap.putAll(TagUtil.getInstance().getPublicTagsMap(this.project));
    	return newTagMap;
    }
    
    @Override
    protected void primInitializePrivateTagMap(Map<String, Tag> privateTagMap) {
      // Private tags are merged into the caller's map in place; nothing is returned.
      privateTagMap.putAll(TagUtil.getInstance().getPrivateTagsMap(this.project));
    }
    
    /**
     * First call resolves the project's root folder and caches it in rootFolder; later calls
     * return the cached folder.
     */
    protected FolderTag getRootFolder() {
      if (this.rootFolder == null)
      	this.rootFolder = FolderUtil.getRootProjectFolder(this.project);
      	return this.rootFolder;
    }
    
    /**
     * Delegates to the project each time; the page keeps no copy of the users.
     */
    public User[] getUsers() {
      return this.project.getUsers();
    }
    
    /**
     * The listener is registered on the MemberChangeListener instance obtained for this project,
     * not on the page itself.
     */
    public void addProjectSectionChangeListener(IProjectSectionChangeListener listener) {
      MemberChangeListener.getInstance(this.project).addProjectSectionChangeListener(listener);
    }
    
    /**
     * Removal goes through the same per-project lookup used by addProjectSectionChangeListener.
     */
    public void removeProjectSectionChangeListener(IProjectSectionChangeListener listener) {
      MemberChangeListener.getInstance(this.project).removeProjectSectionChangeListener(listener);
    }
    
    /**
     * Adds the add-tag button to the tag filter header and widens the filter section to fit it.
     */
    @Override
    protected void primAddFilterByTagButtons(Composite buttonComposite) {
      Image addTag = this.resourceManager.createImage(Icons.FILTER_ADD_TAG);
      // The minimum width grows by the icon width, for example a minimum of 200 with a
      // 16-pixel-wide icon becomes 216.
      this.minimumFilterSectionWidth = Math.max(this.minimumFilterSectionWidth, this.minimumFilterSectionWidth + addTag.getImageData().width);
      // create the add tag button
      Label addTagLabel = new Label(buttonComposite, SWT.RIGHT);
      addTagLabel.setBackground(CustomSectionContainer.DEFAULT_IMAGE_BKGD);
      addTagLabel.setImage(addTag);
      addTagLabel.setCursor(Cursors.HAND);
      addTagLabel.setToolTipText(ExplorerMessages.ProjectEditor_36);
      // On mouse release the new-tag dialog opens on the active shell; pressing OK creates a tag
      // in this project from the dialog's name, description and scope.
      addTagLabel.addMouseListener(new MouseAdapter() {
          public void mouseUp(MouseEvent e) {
              NewGeneralTagDialog dialog = new NewGeneralTagDialog(PlatformUI
                      .getWorkbench().getDisplay().getActiveShell(), ProjectHomePageArtifactsPage.this.project);
              int result = dialog.open();
              if (result == Dialog.OK) {
                  Tag tag;
                  try {
                      // create the tag using the Tag Util
                      tag = new Tag(null, Tag.Term.TAG, project.getName(), dialog.getTagName(), dialog.getTagDescription(), dialog.getTagScope(), null);
                      tag = TagUtil.getInstance().createTag(project, tag);
                  } catch (Exception exception) {
                      // Any exception while building or creating the tag is only logged; the
                      // dialog has already closed and nothing is shown to the user.
                      RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), exception);
                  }
              }

          }
      });
      // Either permission is enough to show the button; the label is created in every case and
      // only hidden when the project grants neither.
      boolean canCreateTag = project.getPermission("com.ibm.rrs.saveResource").getIsAllowed() || project.getPermission("com.ibm.rrs.savePrivateTag").getIsAllowed();
      addTagLabel.setVisible(canCreateTag);
      
    }
    
    
    /**
     * Adds the save-filter button to the saved filter header, widening the minimum filter section
     * width by the icon width exactly as the add-tag button does.
     */
    @Override
    protected void primAddFilterByDashboardFilterButtons(Composite buttonComposite) {
      Image saveSavedFilter = this.resourceManager.createImage(Icons.FILTER_SAVE_FILTER);
      this.minimumFilterSectionWidth = Math.max(this.minimumFilterSectionWidth, this.minimumFilterSectionWidth + saveSavedFilter.getImageData().width);
      // create the save filter button
      Label savedFilterLabel = new Label(buttonComposite, SWT.RIGHT);
      savedFilterLabel.setBackground(AbstractArtifactsPage.FILTER_BACKGROUND);
      savedFilterLabel.setImage(saveSavedFilter);
      savedFilterLabel.setCursor(Cursors.HAND);
      savedFilterLabel.setToolTipText(ExplorerMessages.ProjectHomePageArtifactsPage_0);
      // Clicking hands off to the base page's uiSaveSavedFilter, which drives saveSavedFilter.
      savedFilterLabel.addMouseListener(new MouseAdapter() {
          public void mouseUp(MouseEvent e) {
            uiSaveSavedFilter();
          }
      });
    }
    
    /**
     * Passes the project and two true flags to ArtifactListControlsPart; what the flags switch on
     * is defined there.
     */
    @Override
    protected EditPart createArtifactListControlsPart(SimpleRootEditPart root, AbstractArtifactsPage artifactsPage, ArtifactControlListEvent.SortBy sortBy, ArtifactControlListEvent.GroupBy groupBy, ArtifactControlListEvent.DisplayMode currentDisplayMode, ResourceManager localResourceManager) {
      return new ArtifactListControlsPart(this.project, root, artifactsPage, sortBy, groupBy, currentDisplayMode, localResourceManager, true, true);
    }
    
    /**
     * The whole project becomes the viewer's model, which is why the table and thumbnail factories
     * accept only a Project.
     */
    @Override
    protected void primInitializeArtifactsViewerContents() {
      updateArtifactsViewerContents(this.project);
    }
    
    /**
     * Creation controls are built for this project.
     */
    @Override
    protected EditPart createCreatePart(SimpleRootEditPart root, ResourceManager localResourceManager, FormColors formColors) {
      return new CreateArtifactPart(this.project, root, localResourceManager, formColors);
    }

    /**
     * Registers the shared folder actions for the folder tree, then drops the open and refresh
     * actions from this set, so the folder context menu offers neither.
     */
    protected void primInitializeFolderViewer() {

      RDMExplorerActionRegistryUtil.registerFolderActions(folderActions, primGetWorkbenchPart(), folderViewer);
      folderActions.removeAction(folderActions.getAction("rdm.ui.search.open")); //$NON-NLS-1$
      folderActions.removeAction(folderActions.getAction(ActionFactory.REFRESH.getId()));
      // Passed to ExplorerContextMenu as its enabling flag; true only when the project grants the
      // saveResource permission.
      boolean newEnabled = project.getPermission("com.ibm.rrs.saveResource").getIsAllowed();
      folderViewer.setContextMenu(new ExplorerContextMenu(folderViewer, folderActions, newEnabled));
      // Action enablement is recomputed on every selection change in the folder tree.
      folderViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      
          public void selectionChanged(SelectionChangedEvent event) {
              updateActions(folderActions);
          }
      });
      // Folders can be dragged out as URLs and accept four kinds of drop, each through its own
      // listener: file uploads, URLs, single resources and resource arrays.
      folderViewer.addDragSourceListener(new URLDragSourceListener(folderViewer));
      folderViewer.addDropTargetListener(new UploadDropTargetListener.FileUploadDropTargetListener(folderViewer, true));
      folderViewer.addDropTargetListener(new UploadDropTargetListener.URLDropTargetListener(folderViewer));
      folderViewer.addDropTargetListener(new ResourceDropTargetListener(folderViewer));
      folderViewer.addDropTargetListener(new ResourceArrayDropTargetListener(folderViewer));
  }
    
  /**
   * The folder filter's input adapts to three keys: the project, the project's URL and the root
   * FolderTag; any other key yields null.
   */
  @Override
  protected FilterByFolderPart primCreateFilterByFolderPart() { 
    return new FilterByFolderPart(new FilterByFolderInput() {
      public Object getAdapter(Class key) {
        if (Project.class == key) {
          return project;
        } else if (URL.class == key) {
          // A project URL that cannot be parsed yields null for the URL key instead of an
          // exception.
          try {
            return new URL(project.getJFSProject().getUrl());
          } catch (MalformedURLException e) {
            return null;
          }
        } else if (FolderTag.class == key) {
          return getRootFolder();
        } else {
          return null;
        }
      }
      // The root node is labelled with the project name.
      public String getRootText() {
        return project.getName();
      }
      // Forces the root folder lookup if it has not happened yet.
      public String getURL() {
        return getRootFolder().getURL().toString();
      }
      public ImageDescriptor getImage() {
        return com.ibm.rdm.ui.Icons.PROJECT_FOLDER_ICON;
      }
    }) {
      // Every child part gets a ProjectEditPolicy for this project under the "ContainerEditPolicy"
      // role, replacing whatever the superclass installed under that role.
      protected EditPart createChild(Object model) {
          EditPart result = super.createChild(model);
          result.installEditPolicy("ContainerEditPolicy", new ProjectEditPolicy(project));
          return result;
      }
    };
  
  }

  /**
   * Registers one manager per highlight mode; each createCondition builds a new condition, stores
   * it in the matching field and returns it, so getCondition gives the latest one created, or null
   * before the first.
   */
  protected void primInitializeHighlightManagers(Map<ArtifactControlListEvent.HighlightMode, AbstractArtifactsPage.IHighlightEntryConditionManager> highlightManagers) {
    // Listeners for Recently Modified/Commented Artifacts row highlighting
    highlightManagers.put(ArtifactControlListEvent.HighlightMode.recentArtifacts, new AbstractArtifactsPage.IHighlightEntryConditionManager() {
      public HighlightEntriesJob.IHighlightEntryCondition createCondition() {
        // The value 2 is passed to the condition unchanged; its meaning is defined by
        // ModifiedArtifactsHighlightCondition.
        setCondition(new ModifiedArtifactsHighlightCondition(2));
        return getCondition();
      }
      public HighlightEntriesJob.IHighlightEntryCondition getCondition() {
        return recentlyModifiedCondition;
      }
      public void setCondition(HighlightEntriesJob.IHighlightEntryCondition condition) {
        recentlyModifiedCondition = condition;
      }
    });
    highlightManagers.put(ArtifactControlListEvent.HighlightMode.recentComments, new AbstractArtifactsPage.IHighlightEntryConditionManager() {
      public HighlightEntriesJob.IHighlightEntryCondition createCondition() {
        // The comment condition also needs the project, besides the same value 2.
        setCondition(new CommentedArtifactsHighlightCondition(project, 2));
        return getCondition();
      }
      public HighlightEntriesJob.IHighlightEntryCondition getCondition() {
        return recentlyCommentedCondition;
      }
      public void setCondition(HighlightEntriesJob.IHighlightEntryCondition condition) {
        recentlyCommentedCondition = condition;
      }
    });
    
  }
  
  /**
   * Runs the query inside RepositoryConnectionFailedDialog.safeRun; the one-element array lets the
   * anonymous Runnable hand its result back out, because a captured local cannot be reassigned.
   */
  protected Results primCalculateResults(ArtifactsPageFilterCriteria criteria) {
    final Results[] results = new Results[1];
    RepositoryConnectionFailedDialog.safeRun(project.getRepository(), new RepositoryConnectionFailedDialog.Runnable() {
      public void run() throws IOException {
        // The criteria are converted to resource query criteria and run against the repository of
        // the project's JFS project, with false and a new single-slot Query array as the remaining
        // arguments.
        results[0] = ResourceQueryUtil.getInstance().getResources(project.getJFSProject().getRepository(), criteria.toResourceQueryCriteria(), false, new Query[1]);
          // status code 4 is an error status
          if (4 == results[0].getQueryStatus().getCode() && results[0].getQueryStatus().getException() instanceof IOException) {
              // Rethrowing turns a failed query status that carries an IOException back into an
              // IOException inside safeRun's runnable.
              throw (IOException)results[0].getQueryStatus().getException();
          }
      }
    });
    // Returns whatever run stored: null if getResources itself threw, or the failed Results if the
    // status check rethrew.
    return results[0];
  }
  
  /**
   * After the base processing, loads the project's users once if roles are not loaded yet, then
   * primes the drag-and-drop caches with the result entries.
   */
  protected void primProcessResults(Results results) {
    super.primProcessResults(results);
    // in the Project Home Page case we prime the users & roles cache
    if (!project.areRolesLoaded()) {
        // The returned array is discarded; the call is made only for its side effect of loading
        // users.
        project.getUsers();
    }
    
    // Only the entries of this result set are primed, not every project resource.
    List<Entry> entries = results.getEntries();
    DragAndDropUtility.getInstance().primeCaches(entries);
  }

  /**
   * Called when the project root node is selected: appends the root folder URL to folderUrls,
   * creating the list if null, and adds the project to criteria.projects unless already present.
   * Example: folderUrls null and projects empty give folderUrls [rootUrl] and projects [project].
   * It always returns true.
   */
  protected boolean primHandleRootProjectIsSelected(ArtifactsPageFilterCriteria criteria) {
    // return true, indicating that the folder at project root level was selected
    List<String> folders = criteria.folderUrls;
    if (folders == null) {
        folders = new ArrayList<String>();
        criteria.folderUrls = folders;
    }
    folders.add(getRootFolder().getURL().toString());

    if (criteria.projects == null) {
        criteria.projects = new ArrayList<Project>();
    }
    if (! criteria.projects.contains(this.project)) {
        criteria.projects.add(this.project);
    }
    
    return true;
  }

  /**
   * With nothing selected, the query covers the whole project; Arrays.asList makes a fixed-size
   * list, so later code cannot add to criteria.projects.
   */
  protected void primHandleNoSelectedFoldersOrTags(ArtifactsPageFilterCriteria criteria) {
    criteria.projects = Arrays.asList(new Project[] {project});
  }
  
  /**
   * Same status message in every case.
   */
  protected String getStatusMessage() {
    return ExplorerMessages.ProjectEditor_14;
  }
  
  /**
   * Always true for this page.
   */
  protected boolean filterRequired() {
    return true;
  }

  /**
   * A restored folder is rebuilt from its URL with the project name; a malformed URL propagates as
   * MalformedURLException.
   */
  protected FolderTag primCreateFolderForRestore(String url) throws MalformedURLException {
      return new FolderTag(new URL(url), project.getName(), null);
  }
  
  /**
   * Built once from the repository's resources URL and cached in rResourceURI, so every folder and
   * tag URL saved from this page is made relative against the same base.
   */
  protected org.eclipse.emf.common.util.URI getRandomResourceURI() {
      if (this.rResourceURI == null) {
          this.rResourceURI = org.eclipse.emf.common.util.URI.createURI(project.getRepository().getResourcesUrl().toString());
          this.rResourceURI.appendFragment(UUID.randomUUID().toString());
      }
      return this.rResourceURI;
  }
  
  /**
   * Order matters: the filter is first filled from the current UI state, then converted to a Jena
   * model, then written to the server.
   */
  @Override
  public void saveSavedFilter(SavedFilter savedFilter, boolean replace) throws Exception {
    updateSavedFilterContents(savedFilter);
    Model jenaModel = createJenaSavedFilter(savedFilter);
    save(savedFilter, jenaModel, replace);
  }

  /**
   * Default path records the full state, not only the column information.
   */
  protected void updateSavedFilterContents(SavedFilter savedFilter) {
      updateSavedFilterContents(savedFilter, false);
  }
  
  /**
   * Copies the page state into the filter; when column-only saving is requested for a
   * CollectionProperties filter, the folder, tag and attribute state are skipped and only sort,
   * group, display mode and columns are copied.
   */
  protected void updateSavedFilterContents(SavedFilter savedFilter, boolean saveCollectionColumnInformationOnly) {
      StructuredSelection selection = null;
      boolean projectRootSelection = false;
      
      // base URI against which the selected folder and tag URLs are made relative
      org.eclipse.emf.common.util.URI dummyResourceURI = getRandomResourceURI();
      
      // A lone selected root part records a null folder URL, which createJenaSavedFilter later
      // writes as ROOT_FOLDER_URI; otherwise each selected folder is stored relative to the base
      // URI, and a root part within a multiple selection records ROOT_FOLDER_URI directly.
      if (!shouldSaveOnlyColumnInformation(savedFilter, saveCollectionColumnInformationOnly) && this.folderViewer != null) {
          selection = (StructuredSelection)this.folderViewer.getSelection(); 
          projectRootSelection = selection.size() == 1 && selection.getFirstElement() instanceof FilterByFolderRootPart;
          if (!projectRootSelection){
              Iterator iter = selection.iterator();
              while (iter.hasNext()) {
                  Object next = iter.next();
                  if (next instanceof FilterFolderPart) {
                      FilterFolderPart part = (FilterFolderPart)next;
                      URL url = part.getModel().getURL();
                      org.eclipse.emf.common.util.URI folderURI = org.eclipse.emf.common.util.URI.createURI(url.toString());
                      // Stored relative to the base URI from getRandomResourceURI, not as an
                      // absolute URL.
                      savedFilter.addFilterFolderUrl(RelativeUriUtil.deresolve(folderURI, dummyResourceURI).toString());
                  } else if (next instanceof FilterByFolderRootPart) {
                      savedFilter.addFilterFolderUrl(SavedFilter.ROOT_FOLDER_URI);
                  }
              }
          } else {
              savedFilter.addFilterFolderUrl(null);
          }
      }
      
      // A lone selected FilterByTagPart adds no tag URL; otherwise each selected FilterTagPart's
      // URL is made relative and any other selected element is skipped.
      if (!shouldSaveOnlyColumnInformation(savedFilter, saveCollectionColumnInformationOnly) && this.tagViewer != null) {
          selection = (StructuredSelection)this.tagViewer.getSelection();
          projectRootSelection = selection.size() == 1 && selection.getFirstElement() instanceof FilterByTagPart;
          
          if (!projectRootSelection){
              Iterator iter = selection.iterator();
              while (iter.hasNext()) {
                  Object next = iter.next();
                  if (next instanceof FilterTagPart) {
                      FilterTagPart part = (FilterTagPart)next;
                      URL url = part.getModel().getURL();
                      org.eclipse.emf.common.util.URI tagURI = org.eclipse.emf.common.util.URI.createURI(url.toString());
                      // Tags use EMF's URI.deresolve directly with preserveRootParents, anyRelPath
                      // and shorterRelPath all true, while folders go through RelativeUriUtil.
                      savedFilter.addFilterTagUrl(tagURI.deresolve(dummyResourceURI, true, true, true).toString());
                  }
              }
          }
      }
      
      if (!shouldSaveOnlyColumnInformation(savedFilter, saveCollectionColumnInformationOnly))
        saveAttributesState(savedFilter);      
      
      // Sort, group-by and display mode are copied in every case, including column-only saves.
      savedFilter.setSortBy(this.sortBy);
      savedFilter.setGroupBy(this.groupBy);
      savedFilter.setDisplayMode(this.currentDisplayMode);
      
      // Columns come from the list that belongs to the current display mode: table uses the list
      // columns and any other mode uses the thumbnail columns.
      if (this.currentDisplayMode == ArtifactControlListEvent.DisplayMode.table) {
        savedFilter.setDashboardColumns(this.dashboardListColumns);
      } else {
        savedFilter.setDashboardColumns(this.dashboardThumnailsColumns);
      }
  }
  
  /**
   * True only when column-only saving was asked for and the filter is a CollectionProperties
   * filter; for example, the flag set on a Generic filter gives false, so the full state is saved.
   */
  private boolean shouldSaveOnlyColumnInformation(SavedFilter filter, boolean saveColumnInfoOnly) {
      if (saveColumnInfoOnly) {
          if (filter.getType() == SavedFilter.SavedFilterType.CollectionProperties) {
              return true;
          }
          return false;
      } 
      
      return false;
  }
  
  /**
   * Builds one saved-filter resource holding the scalar settings, plus one typed child resource
   * for each user, MIME type, CALM filter, folder, tag, column and attribute filter. convertModel
   * later finds these children by rdf:type anywhere in the model. The method is static and only
   * reads the SavedFilter.
   */
  static protected Model createJenaSavedFilter(SavedFilter savedFilter) throws ParseException {

      // Starts from the model prepared by SavedFilterServiceClient.initialiseRRMModel.
      Model jenaModel = SavedFilterServiceClient.initialiseRRMModel();

      // A filter that already has a URL gets an empty relative resource URI; a new one gets a
      // fixed placeholder absolute URI instead.
      Resource jenaSavedFilter = jenaModel.createResource((savedFilter.getUrl() != null ? "" : "http://emptyAboutUrlWorkaround"), RRMSavedFilters.savedFilterClass); //$NON-NLS-1$ //$NON-NLS-2$

      jenaSavedFilter.addProperty(DC_11.title, savedFilter.getName());
      // The type is stored by enum name so convertModel can restore it with valueOf.
      jenaSavedFilter.addProperty(RRMSavedFilters.savedFilterType, savedFilter.getType().name());
      if (savedFilter.getType() == SavedFilter.SavedFilterType.CollectionProperties) {
          // Written only for CollectionProperties filters, and convertModel reads it only for that
          // type.
          jenaSavedFilter.addProperty(RRMSavedFilters.savedFilterAssociatedCollection, savedFilter.getAssociatedCollectionURI());
      }
      
      // The placeholder strings mark a date that was not set (or left open in a one-sided range)
      // and are never written to the model.
      if (FilterDate.isChosenDate(savedFilter.getFilterDateFrom())) {

          // Formatted with the MEDIUM date style; convertModel parses it with the same format, and
          // a string it cannot parse is logged and leaves the date null.
          String dateFrom = DateFormat.getDateInstance(DateFormat.MEDIUM).format(savedFilter.getFilterDateFrom(null));
          jenaSavedFilter.addProperty(RRMSavedFilters.savedFilterDateFrom, dateFrom);
      }

      if (FilterDate.isChosenDate(savedFilter.getFilterDateTo())) {
          String dateTo = DateFormat.getDateInstance(DateFormat.MEDIUM).format(savedFilter.getFilterDateTo(null));
          jenaSavedFilter.addProperty(RRMSavedFilters.savedFilterDateTo, dateTo);
      }
      
      // Sort is stored as four separate strings: field name, namespace, field type name, and
      // ascending as "true" or "false".
      if (savedFilter.getSortBy() != null) {
          jenaSavedFilter.addProperty(RRMSavedFilters.sortByName, savedFilter.getSortBy().getFieldName());
          jenaSavedFilter.addProperty(RRMSavedFilters.sortByNamespace, savedFilter.getSortBy().getNamespace());
          jenaSavedFilter.addProperty(RRMSavedFilters.sortByType, savedFilter.getSortBy().getFieldType().name());
          jenaSavedFilter.addProperty(RRMSavedFilters.sortByAscending, new Boolean(savedFilter.getSortBy().isAscending()).toString());
      }
      
      // Read back with GroupBy.valueOf, which expects the constant's name.
      if (savedFilter.getGroupBy() != null) {
          jenaSavedFilter.addProperty(RRMSavedFilters.groupBy, savedFilter.getGroupBy().toString());
      }
      
      // Read back with DisplayMode.valueOf in the same way.
      if (savedFilter.getDisplayMode() != null) {
          jenaSavedFilter.addProperty(RRMSavedFilters.displayMode, savedFilter.getDisplayMode().toString());
      }
      
      if (savedFilter.getFilterFilename() != null) {
          jenaSavedFilter.addProperty(RRMSavedFilters.savedFilterFilename, savedFilter.getFilterFilename());
      }
      
      // Each username becomes a userClass resource linked through selectedUsers; a null list
      // writes nothing.
      List<String> users = savedFilter.getFilterUsernames();
      
      if (users != null) {
          for (String user : users) {
              Resource filterUser = jenaModel.createResource(RRMSavedFilters.userClass);
              filterUser.addProperty(RRMSavedFilters.savedFilterUsername, user);
              jenaSavedFilter.addProperty(RRMSavedFilters.selectedUsers, filterUser);
          }
      }

      // Each MIME type keeps its display name, extension and MIME type string, all three of which
      // convertModel reads back.
      List<MimeType> mimeTypes = savedFilter.getFilterMimeTypes();

      if (mimeTypes != null) {
          for (MimeType type : mimeTypes) {
              Resource mimeType = jenaModel.createResource(RRMSavedFilters.mimetypeClass);
              mimeType.addProperty(RRMSavedFilters.displayName, type.getDisplayName());
              mimeType.addProperty(RRMSavedFilters.extension, type.getExtension());
              mimeType.addProperty(RRMSavedFilters.mimetype, type.getMimeType());
              jenaSavedFilter.addProperty(RRMSavedFilters.selectedMimeTypes, mimeType);
          }
      }
      
      // Each CALM filter is stored by its string form and restored with valueOf.
      List<CalmLinkUtil.CalmFilter> calmFilters = savedFilter.getCalmFilters();
      
      if (calmFilters != null) {
          for (CalmLinkUtil.CalmFilter filter : calmFilters) {
              Resource calmType = jenaModel.createResource(RRMSavedFilters.calmFilterClass);
              calmType.addProperty(RRMSavedFilters.filterId, filter.toString());
              jenaSavedFilter.addProperty(RRMSavedFilters.selectedCalmFilters, calmType);
          }
      }
      
      // Iterated without a null check, so the filter must supply a list, possibly empty; null
      // entries from a lone root selection are written as ROOT_FOLDER_URI.
      List<String> selectedFolders = savedFilter.getFilterFoldersUrls();
      for (String folderUrl : selectedFolders) {
          Resource folder = jenaModel.createResource(RRMSavedFilters.folderClass);
          folder.addProperty(RRMSavedFilters.folderUrl, (folderUrl == null ? SavedFilter.ROOT_FOLDER_URI : folderUrl));
          jenaSavedFilter.addProperty(RRMSavedFilters.selectedFolders, folder);
      }
      
      // Tag URLs are written as they were stored, already relative; the list must be non-null.
      List<String> selectedTags = savedFilter.getFilterTagsUrls();
      for (String tagUrl : selectedTags) {
          Resource tag = jenaModel.createResource(RRMSavedFilters.tagClass);
          tag.addProperty(RRMSavedFilters.tagUrl, tagUrl);
          jenaSavedFilter.addProperty(RRMSavedFilters.selectedTags, tag);
      }

      // dashboard columns
      DashboardColumnList columns = savedFilter.getDashboardColumns();
      // Every column field is stored as a string; the CALM type is written only when set, and
      // convertModel reads the flags back with getBoolean and the width and order with getInt.
      for (DashboardColumn column : columns.getColumns()) {
          Resource dashboardColumn = jenaModel.createResource(RRMSavedFilters.dashboardColumnClass);
          dashboardColumn.addProperty(RRMSavedFilters.columnNamespace, column.getIdentifier().getNamespace());
          dashboardColumn.addProperty(RRMSavedFilters.columnId, column.getIdentifier().getId());
          dashboardColumn.addProperty(RRMSavedFilters.columnName, column.getName());
          dashboardColumn.addProperty(RRMSavedFilters.columnVisible, new Boolean(column.isVisible()).toString());
          dashboardColumn.addProperty(RRMSavedFilters.columnAttribute, new Boolean(column.isAttribute()).toString());
          if (column.getCalmType() != null)
            dashboardColumn.addProperty(RRMSavedFilters.columnCalm, column.getCalmType());
          dashboardColumn.addProperty(RRMSavedFilters.columnReadOnly, new Boolean(column.isReadOnly()).toString());
          dashboardColumn.addProperty(RRMSavedFilters.columnWidth, new Integer(column.getWidth()).toString());
          dashboardColumn.addProperty(RRMSavedFilters.columnOrderNo, new Integer(column.getOrderNo()).toString());
          jenaSavedFilter.addProperty(RRMSavedFilters.dashboardColumns, dashboardColumn);
      }

      // Each attribute group filter is stored as an attributeGroupFilterClass resource holding
      // only its key.
      List<FilterByAttributeValue.AttributeGroupFilter> attrGroupFilters = savedFilter.getAttributeGroupFilters();
      if (attrGroupFilters != null) {
          for (FilterByAttributeValue.AttributeGroupFilter filter : attrGroupFilters) {
              Resource attributeGroupFilter = jenaModel.createResource(RRMSavedFilters.attributeGroupFilterClass);
              attributeGroupFilter.addProperty(RRMSavedFilters.attributeGroupStyleKey, filter.getKey());
          }
      }

      // Each attribute filter keeps its style key and both values, which convertModel requires
      // when restoring.
      List<FilterByAttributeValue.AttributeFilter> attrFilters = savedFilter.getAttributeFilters();
      if (attrFilters != null) {
          for (FilterByAttributeValue.AttributeFilter filter : attrFilters) {
              Resource attributeFilter = jenaModel.createResource(RRMSavedFilters.attributeFilterClass);
              attributeFilter.addProperty(RRMSavedFilters.attributeStyleKey, filter.getStyle().getKey());
              attributeFilter.addProperty(RRMSavedFilters.value1, filter.getValue1());
              attributeFilter.addProperty(RRMSavedFilters.value2, filter.getValue2());
              jenaSavedFilter.addProperty(RRMSavedFilters.selectedAttributeFilters, attributeFilter);
          }
      }
      
      return jenaModel;
  }
  
  /**
   * Updates the existing filter when replacing and its URL is known; a 200 or 201 response ends
   * there. Otherwise it creates a new filter, takes its URL from the response, updates the cache
   * and list, deletes the old filter when replacing, and checks the create response last. Example:
   * replace with a URL set and an update answering 500 throws, gets logged, a new filter is
   * created and the old URL is deleted.
   */
  private void save(SavedFilter savedFilter, Model jenaModel, boolean replaceExisting) throws Exception {

      Repository repo = project.getRepository().getJFSRepository();

      RestMethodObject rmo = new RestMethodObject();

      // The project URL is the resource context for both the update and the create request.
      rmo.setResourceContext(project.getURL().toString());

      try {
          if (replaceExisting && savedFilter.getUrl() != null) {
              BaseJenaServiceClient.updateModel(repo, rmo, savedFilter.getUrl(),
                      HttpContentTypes.RRCSavedFilter.getMimeType(), jenaModel);

              if (rmo.getResponseCode() != 201 && rmo.getResponseCode() != 200) {
                  throw new Exception(ExplorerMessages.ProjectHomePageArtifactsPage_1);
              }

              return;
          }
      } catch (Exception ex) {
          // the update failed, so fall back to creating a new saved filter
          RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), ex);
      }

      // Captured before setUrl overwrites it, so the old filter can still be deleted afterwards.
      String oldUrl = savedFilter.getUrl();

      // Appends "resources" straight onto the repository URL string, so that URL must end with a
      // separator to form a path segment.
      String resourcesURL = repo.getUrl().toString() + "resources"; //$NON-NLS-1$

      BaseJenaServiceClient.createModel(repo, rmo, resourcesURL, jenaModel,
              HttpContentTypes.RRCSavedFilter.getMimeType());

      // The new filter's URL is taken from the Location response header.
      String uri = rmo.getResponseHeaderAttributes().get("Location"); //$NON-NLS-1$

      savedFilter.setUrl(uri.toString());

      // Null when no saved filter viewer exists; the UI steps below are then skipped.
      SavedFilterListContainerPart filterSavedFilterPart =
          (savedFilterViewer == null ? null : (SavedFilterListContainerPart)savedFilterViewer.getContents());

      // Keyed by name, so saving under an existing name replaces that cache entry.
      savedFilterCache.put(savedFilter.getName(), savedFilter);

      if (filterSavedFilterPart != null) {
          List<SavedFilter> newFilters = new ArrayList<SavedFilter>();
          newFilters.add(savedFilter);

          // The new filter becomes the selected one at once.
          filterSavedFilterPart.setSelectedSavedFilters(newFilters);
      }

      // The list refresh is deferred with asyncExec and runs later on the display thread; it does
      // nothing without a list part.
      Display.getDefault().asyncExec(new Runnable() {
          public void run() {
              if (filterSavedFilterPart != null) {
                  filterSavedFilterPart.refreshSelectedSavedFilters(savedFilterCache);
                  filterSavedFilterPart.refreshSelection();
                  
                  setSavedFilterStatus("");
                  
                  filterSavedFilterPart.refresh(savedFilterCache);
                  refreshFilterSections();
              }
          }
      });
      
      // the old saved filter is deleted only after the new one has been created
      if (replaceExisting && oldUrl != null) {
          // Only a replacing save deletes the previous filter, and only after the new one exists.
          SavedFilterServiceClient.deleteSavedFilter(project.getJFSProject(), oldUrl);
      }
      
      // The create response is checked only after the cache, selection and deletion steps above
      // have run.
      if (rmo.getResponseCode() != 201 && rmo.getResponseCode() != 200) {
          throw new Exception(ExplorerMessages.ProjectHomePageArtifactsPage_1);
      }
  }
  
  /**
   * Does nothing when the name is not cached or the server returns no model; otherwise
   * convertModel fills the cached SavedFilter in place and restoreState applies it. IOExceptions
   * are logged only.
   */
  @Override
  public void loadSavedFilter(String name) {
      try {
          SavedFilter savedFilterPojo = savedFilterCache.get(name);

          if (savedFilterPojo == null)
              return;

          Model savedFilter = SavedFilterServiceClient.getSavedFilter(project.getJFSProject(), savedFilterPojo.getUrl());

          if (savedFilter == null)
              return;
          
          // The model is converted into the cached object itself, so the cache holds the loaded
          // settings afterwards.
          convertModel(savedFilter, savedFilterPojo);
          restoreState(savedFilterPojo);
      } catch (IOException e) {
          RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
      }
  }

  /**
   * Deletes on the server first; on an IOException it logs and returns, leaving the cache and list
   * untouched. The name must be in savedFilterCache.
   */
  @Override
  public void deleteSavedFilter(String name) {

      try {
          SavedFilterServiceClient.deleteSavedFilter(project.getJFSProject(), savedFilterCache.get(name).getUrl());
      } catch (IOException e) {
          RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
          return;
      }

      // The list part is found as the parent of the viewer's focus part; cache and list are
      // updated only when that parent is a SavedFilterListPart.
      EditPart ePart = savedFilterViewer.getFocusEditPart().getParent();

      if (ePart instanceof SavedFilterListPart) {
          Map<String, SavedFilter> map = ((SavedFilterListPart)ePart).getSavedFilterMap();

          map.remove(name);

          savedFilterCache.remove(name);

          ((SavedFilterListPart)ePart).refresh(map);
      }
  }

  /**
   * Renames on the server, then on the cached object, re-keys the cache under the new name and
   * schedules a list refresh; the old name must be cached. An IOException is logged and leaves the
   * cache unchanged.
   */
  @Override
  public void renameSavedFilter(String name, String newName) {
    
      try {
          SavedFilter savedFilterPojo = savedFilterCache.get(name);

          SavedFilterServiceClient.renameSavedFilter(project.getJFSProject(), savedFilterPojo.getUrl(), newName);

          savedFilterPojo.rename(newName);
          
          // Removing before putting means the old name no longer resolves to the filter.
          savedFilterCache.remove(name);
          savedFilterCache.put(newName, savedFilterPojo);
          
          SavedFilterListContainerPart filterSavedFilterPart = (savedFilterViewer == null ? null : (SavedFilterListContainerPart)savedFilterViewer.getContents());
          // The list refresh runs later on the display thread, as in save.
          Display.getDefault().asyncExec(new Runnable() {
              public void run() {
                  if (filterSavedFilterPart != null) {
                      filterSavedFilterPart.refreshSelectedSavedFilters(savedFilterCache);
                      filterSavedFilterPart.refreshSelection();

                      setSavedFilterStatus("");

                      filterSavedFilterPart.refresh(savedFilterCache);
                      refreshFilterSections();
                  }
              }
          });
          
      } catch (IOException e) {
          RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
      }
  }
  
  /**
   * Reads the first resource typed savedFilterClass; if there is none, the filter is left
   * unchanged. Child data are then collected by type across the whole model.
   */
  protected void convertModel(Model savedFilter, SavedFilter savedFilterPojo) {
      
      ResIterator iter = savedFilter.listSubjectsWithProperty(RDF.type, RRMSavedFilters.savedFilterClass);

      if (iter.hasNext()) {

          Resource jenaSavedFilter = iter.nextResource();

          Statement s = jenaSavedFilter.getProperty(RRMSavedFilters.savedFilterType);
          // A missing type property falls back to Generic.
          savedFilterPojo.setType(SavedFilter.SavedFilterType.valueOf(s == null ? SavedFilter.SavedFilterType.Generic.name() : s.getString()));

          if (savedFilterPojo.getType() == SavedFilter.SavedFilterType.CollectionProperties) {
              s = jenaSavedFilter.getProperty(RRMSavedFilters.savedFilterAssociatedCollection);
              savedFilterPojo.setAssociatedCollectionURI(s.getString());
          }
          
          // A single sortBy property recognised by SortBy.get wins; without that property, the
          // separate name, namespace, type and ascending properties that createJenaSavedFilter
          // writes are read instead.
          s = jenaSavedFilter.getProperty(RRMSavedFilters.sortBy);
          if (s != null) {
            ArtifactControlListEvent.SortBy sorting = ArtifactControlListEvent.SortBy.get(s.getString());
            if (sorting != null) {
              savedFilterPojo.setSortBy(sorting);
            }
          } else { 
          
            // Sort By processing assuming older saved filter property format
            boolean ascending = true;
            s = jenaSavedFilter.getProperty(RRMSavedFilters.sortByAscending);
            if (s != null) {
              ascending = Boolean.TRUE.toString().equals(s.getString());
            }
            s = jenaSavedFilter.getProperty(RRMSavedFilters.sortByName);
            if (s != null) {
              String name = s.getString();
              String namespace = ""; //$NON-NLS-1$
              s = jenaSavedFilter.getProperty(RRMSavedFilters.sortByNamespace);
              if (s != null) {
                namespace = s.getString();
              }
              s = jenaSavedFilter.getProperty(RRMSavedFilters.sortByType);
              if (s != null) {
                String fType = s.getString();
                try {
                  // An unknown type name makes valueOf throw, so sorting falls back to SortBy.name
                  // and the error is logged. Example: ascending "false" with a bad type gives
                  // SortBy.name with ascending set to false.
                  AttributeType type = AttributeType.valueOf(fType);
                  savedFilterPojo.setSortBy(new ArtifactControlListEvent.SortBy(name, namespace, type));
                } catch (Exception e) {
                  savedFilterPojo.setSortBy(ArtifactControlListEvent.SortBy.name);
                  RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
                }
              } else {
                // A name without a type also falls back to sorting by name.
                savedFilterPojo.setSortBy(ArtifactControlListEvent.SortBy.name);
              }
            }
            else {
              savedFilterPojo.setSortBy(ArtifactControlListEvent.SortBy.name);
            }
            // Applied to whichever SortBy was chosen above.
            savedFilterPojo.getSortBy().setAscending(ascending);
          }
          
          // Group-by and display mode have no fallback; both properties are expected to be
          // present, as createJenaSavedFilter writes them whenever set.
          s = jenaSavedFilter.getProperty(RRMSavedFilters.groupBy);
          savedFilterPojo.setGroupBy(ArtifactControlListEvent.GroupBy.valueOf(s.getString()));

          s = jenaSavedFilter.getProperty(RRMSavedFilters.displayMode);
          savedFilterPojo.setDisplayMode(ArtifactControlListEvent.DisplayMode.valueOf(s.getString()));

          s = jenaSavedFilter.getProperty(RRMSavedFilters.savedFilterFilename);
          
          if (s != null) {
              savedFilterPojo.setFilterFilename(s.getString());
          }

          // An unparseable date is logged and stored as null.
          s = jenaSavedFilter.getProperty(RRMSavedFilters.savedFilterDateFrom);
          
          if (s != null) {
              String dateFrom = s.getString();
              Date from = null;
              
              try {
                  from = DateFormat.getDateInstance(DateFormat.MEDIUM).parse(dateFrom);
              } catch (ParseException e) {
                  RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
              }
              
              savedFilterPojo.setFilterDateFrom(from);
          }

          s = jenaSavedFilter.getProperty(RRMSavedFilters.savedFilterDateTo);
          
          if (s != null) {
              String dateTo = s.getString();
              Date to = null;
              
              try {
                  to = DateFormat.getDateInstance(DateFormat.MEDIUM).parse(dateTo);
              } catch (ParseException e) {
                  RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
              }
              
              savedFilterPojo.setFilterDateTo(to);
          }

          // Users are found by type anywhere in the model, not through the saved filter's links.
          ResIterator usersIt =  savedFilter.listSubjectsWithProperty(RDF.type, RRMSavedFilters.userClass);
          while (usersIt.hasNext()) {
              Resource user = usersIt.nextResource();
              s = user.getProperty(RRMSavedFilters.savedFilterUsername);
              savedFilterPojo.addFilterUsername(s.getString());
          }

          // Each MIME type resource must carry all three properties.
          ResIterator typesIt =  savedFilter.listSubjectsWithProperty(RDF.type, RRMSavedFilters.mimetypeClass);
          while (typesIt.hasNext()) {
              Resource type = typesIt.nextResource();
              s = type.getProperty(RRMSavedFilters.mimetype);
              String mimetype = s.getString();
              s = type.getProperty(RRMSavedFilters.extension);
              String extension = s.getString();
              s = type.getProperty(RRMSavedFilters.displayName);
              String displayName = s.getString();
              savedFilterPojo.addFilterMimeType(new MimeType(displayName, extension, mimetype));
          }
          
          // Rebuilt from the stored name with valueOf.
          ResIterator calmIt =  savedFilter.listSubjectsWithProperty(RDF.type, RRMSavedFilters.calmFilterClass);
          while (calmIt.hasNext()) {
              Resource type = calmIt.nextResource();
              s = type.getProperty(RRMSavedFilters.filterId);
              String filterId = s.getString();
              CalmLinkUtil.CalmFilter filter = CalmLinkUtil.CalmFilter.valueOf(filterId);
              if (filter != null)
                  savedFilterPojo.addCalmFilter(filter);
          }
          
          // Restored only when attribute groups are available; a stored key adds a filter for each
          // loaded group whose namespace equals it.
          ResIterator attributeGroupFiltersIt =  savedFilter.listSubjectsWithProperty(RDF.type, RRMSavedFilters.attributeGroupFilterClass);
          while (getAttributeGroups() != null && attributeGroupFiltersIt.hasNext()) {
              Resource attributeFilter = attributeGroupFiltersIt.nextResource();
              s = attributeFilter.getProperty(RRMSavedFilters.attributeGroupStyleKey);
              String key = s.getString();
              for (AttributeGroupStyle group: getAttributeGroups()) {
                  if (group.getNamespace().equals(key)) {
                      savedFilterPojo.addAttributeGroupFilter(new FilterByAttributeValue.AttributeGroupFilter(group));
                  }
              }
          }
          
          // The stored key is matched against every style in every group; break leaves only the
          // inner loop, so if groups A and C both hold the key, C's style is used. An unmatched
          // key is dropped.
          ResIterator attributeFiltersIt =  savedFilter.listSubjectsWithProperty(RDF.type, RRMSavedFilters.attributeFilterClass);
          while (getAttributeGroups() != null && attributeFiltersIt.hasNext()) {
              Resource attributeFilter = attributeFiltersIt.nextResource();
              s = attributeFilter.getProperty(RRMSavedFilters.attributeStyleKey);
              String key = s.getString();
              AttributeStyle style = null;
              for (AttributeGroupStyle group: getAttributeGroups()) {
                  for (AttributeStyle attributeStyle: group.getAttributeStyles()) {
                      if (attributeStyle.getKey().equals(key)) {
                          style = attributeStyle;
                          break;
                      }
                  }
              }
              if (style != null) {
                  s = attributeFilter.getProperty(RRMSavedFilters.value1);
                  String value1 = s.getString();
                  s = attributeFilter.getProperty(RRMSavedFilters.value2);
                  String value2 = s.getString();
                  savedFilterPojo.addAttributeFilter(new FilterByAttributeValue.AttributeFilter(style, value1, value2));
              }
          }
          
          // Folder values come back exactly as stored, relative or ROOT_FOLDER_URI.
          ResIterator foldersIt =  savedFilter.listSubjectsWithProperty(RDF.type, RRMSavedFilters.folderClass);
          while (foldersIt.hasNext()) {
              Resource folder = foldersIt.nextResource();
              s = folder.getProperty(RRMSavedFilters.folderUrl);
              savedFilterPojo.addFilterFolderUrl(s.getString());
          }

          // Tag URLs come back in their stored relative form.
          ResIterator tagsIt =  savedFilter.listSubjectsWithProperty(RDF.type, RRMSavedFilters.tagClass);
          while (tagsIt.hasNext()) {
              Resource tag = tagsIt.nextResource();
              s = tag.getProperty(RRMSavedFilters.tagUrl);
              savedFilterPojo.addFilterTagUrl(s.getString());
          }
          
          // Column type defaults to STRING when no columnType is present; the CALM type is
          // optional and every other column property is required.
          ResIterator columnsIt =  savedFilter.listSubjectsWithProperty(RDF.type, RRMSavedFilters.dashboardColumnClass);
          DashboardColumnList columns = new DashboardColumnList();
          while (columnsIt.hasNext()) {
              Resource modelColumn = columnsIt.nextResource();
              
              s = modelColumn.getProperty(RRMSavedFilters.columnNamespace);
              String namespace = s.getString();
              s = modelColumn.getProperty(RRMSavedFilters.columnName);
              String name = s.getString();
              s = modelColumn.getProperty(RRMSavedFilters.columnType);
              AttributeType type = AttributeType.STRING;
              if (s != null) {
                  type = AttributeType.valueOf(s.getString());
              }
              s = modelColumn.getProperty(RRMSavedFilters.columnId);
              String id = s.getString();
              s = modelColumn.getProperty(RRMSavedFilters.columnVisible);
              boolean visible = s.getBoolean();
              s = modelColumn.getProperty(RRMSavedFilters.columnReadOnly);
              boolean readOnly = s.getBoolean();
              s = modelColumn.getProperty(RRMSavedFilters.columnWidth);
              int width = s.getInt();
              s = modelColumn.getProperty(RRMSavedFilters.columnOrderNo);
              int orderNo = s.getInt();
              s = modelColumn.getProperty(RRMSavedFilters.columnAttribute);
              boolean attribute = s.getBoolean();
              s = modelColumn.getProperty(RRMSavedFilters.columnCalm);
              String calm = (s == null) ? null : s.getString();
              
              // Correct for old saved filter attribute column ids
              id = DashboardColumnList.correctColumnId(id, name);

              DashboardColumn column = new DashboardColumn(new ColumnIdentifier(namespace, id, type), name, visible, readOnly, width, orderNo, attribute, calm);
              columns.addColumn(column, true);
          }
          
          // The collected columns are sorted before being stored on the filter.
          savedFilterPojo.setDashboardColumns(columns.sort());
      }
  }
  
  @Override
  public void restoreState(SavedFilter savedFilter) {
      // The filter sections are refreshed after the base restore so they show the restored
      // selections.
      super.restoreState(savedFilter);  
      refreshFilterSections();
  }
  
  
  /**
   * Sends the children of the viewer's current model to the reporting launcher; a model that is
   * not a ChildProvider gives an empty selection, and no launcher means nothing runs.
   */
  protected void runReporting() {

    List children = Collections.EMPTY_LIST;
    Object model = getArtifactsViewer().getContents().getModel();
    
    if (model instanceof ChildProvider) {
      children = ((ChildProvider) model).getChildren();
    }
    
    IReportingLauncher launcher = ReportingUtil.getReportingLauncher();
    
    if (launcher != null) {
      
      // The workbench comes from the editor's workbench window and the project is passed with the
      // selection.
      launcher.run(primGetWorkbenchPart().getSite().getWorkbenchWindow().getWorkbench(), primGetShell(), this.project, new StructuredSelection(children)); 
    }
  }
  
  /**
   * Saved filter viewer for this page, with null as its second argument.
   */
  protected AbstractArtifactsPage.FilterSavedFilterViewer primCreateSavedFilterViewer(Composite composite) {
    return new FilterSavedFilterViewer(this,  null, this.projectEditor, composite);
  }
  
  /**
   * Fetches a name-to-URL map of saved filters of this page's type and wraps each as a
   * SavedFilter; an IOException is logged and leaves the map as it was.
   */
  protected void primInitializeSavedFilterMap(Map<String, SavedFilter> savedFilterMap) {
      try {
          //get saved filters from server here
          Map<String, String> savedFilters = SavedFilterServiceClient.getSavedFilters(project.getJFSProject(), getSavedFiltersType().name());
          for (String name : savedFilters.keySet()) {
              SavedFilter sq = new SavedFilter(name, savedFilters.get(name), getSavedFiltersType());
              savedFilterMap.put(name, sq);
          }
      } catch (IOException e) {
          RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
      }
  }
  
  /**
   * Attaches this page's context help id to the control.
   */
  protected void addContextSensitiveHelp(Control control) {
      PlatformUI.getWorkbench().getHelpSystem().setHelp(control, RDMUIExplorerPlugin.PROJECT_DASHBOARD_ARTIFACTS_CSH);
  }
  
  /**
   * The filter name is escaped for SPARQL by StringParameter before the server lookup.
   */
  protected String getSavedFilterURL(String filterName, String filterType) throws IOException {
      return SavedFilterServiceClient.getSavedFilterURL(project.getJFSProject(), StringParameter.getValueForSparql(filterName), filterType);
  }
  
  /**
   * Dashboard filter viewer, with null as its first argument.
   */
  protected AbstractArtifactsPage.FilterDashboardFilterViewer primCreateDashboardFilterViewer(Composite composite) {
    return new FilterDashboardFilterViewer(null, this.projectEditor, composite);
  }
  
  /**
   * Overriding this changes which filters primInitializeSavedFilterMap loads.
   */
  public SavedFilter.SavedFilterType getSavedFiltersType() {
      return SavedFilter.SavedFilterType.Generic;
  }
  
  /**
   * Only the list columns depend on shouldPersistColumnProperties; the thumbnail and
   * factory-default layouts are always saved.
   */
  @Override
  public void saveColumnProperties(IMemento memento) {
      if (this.shouldPersistColumnProperties())
        dashboardListColumns.saveState(memento, DASHBOARD_LIST_PRJ_COL_ELEM);
      dashboardThumnailsColumns.saveState(memento, DASHBOARD_THUMBNAILS_PRJ_COL_ELEM);
      factoryDefaultDashboardListColumns.saveState(memento, DASHBOARD_LIST_PRJ_DEFAULT_COL_ELEM);
  }
  
  @Override
  public void restoreColumnProperties(IMemento memento) {
    // Defaults are restored first, then list and thumbnails; the ID column is added before the
    // list is applied, so it shows in the dashboard list.
    factoryDefaultDashboardListColumns.restoreState(memento, DASHBOARD_LIST_PRJ_DEFAULT_COL_ELEM);
    dashboardListColumns.restoreState(memento, DASHBOARD_LIST_PRJ_COL_ELEM);
    dashboardThumnailsColumns.restoreState(memento, DASHBOARD_THUMBNAILS_PRJ_COL_ELEM);
    add2002ColumnsToList();
    this.applyColumnPropertiesChangesToDashboardList(dashboardListColumns);
  }

  /**
   * Add "ID" to the list of columns if and only if
   * we have at least one column and ID is not already in the list.
   */
  protected void add2002ColumnsToList() {
    // An empty list is left empty.
    if (dashboardListColumns.size() > 0) {
      
      ColumnIdentifier columnId = new ColumnIdentifier(ArtifactControlListEvent.SortBy.rrcID.getFieldName(), ArtifactControlListEvent.SortBy.rrcID.getFieldType());
      DashboardColumn id = dashboardListColumns.getColumn(columnId);
      if (id == null) {
        // The added ID column is visible and 100 wide.
        id = new DashboardColumn(columnId, CommonMessages.Review_Property_Artifact_Id, true);
        id.setWidth(100);
        dashboardListColumns.addColumn(id, false);
        
      }
    }
  }

  /**
   * Builds one hidden attribute column per attribute style of every group, each 100 wide and named
   * "group:attribute", for example group "Risk" with attribute "Level" gives "Risk:Level".
   * attributeGroups must already be loaded.
   */
  @Override
  @SuppressWarnings("unchecked")
  protected DashboardColumnList getProjectAttributeColumns() {
      projectAttributeColumns = new DashboardColumnList();
      for (AttributeGroupStyle groupStyle : this.attributeGroups) {

          for (AttributeStyle attributeStyle : groupStyle.getAttributeStyles()) {
              String name = groupStyle.getDisplayName().concat(":").concat(attributeStyle.getDisplayName()); //$NON-NLS-1$
              DashboardColumn attributeColumn = new DashboardColumn(new ColumnIdentifier(groupStyle.getNamespace(), attributeStyle.getId(), attributeStyle.getType()), name, false);
              attributeColumn.setAttribute(true);
              attributeColumn.setWidth(100);
              projectAttributeColumns.addColumn(attributeColumn, false);
          }
      }
      return projectAttributeColumns;
  }
  
  /**
   * Display names in group order; attributeGroups must already be loaded.
   */
  @Override
  public String[] getProjectAttributeGroupNames() {
      
      List<String> groupNames = new ArrayList<String>(this.attributeGroups.size());
      
      for (AttributeGroupStyle groupStyle : this.attributeGroups) {
          groupNames.add(groupStyle.getDisplayName());
      }
      
      return groupNames.toArray(new String[0]);
  }

  /**
   * Returns the JFS project behind this page's Project, not the Project itself.
   */
  public com.ibm.rdm.client.api.Project getProject() {
      return project.getJFSProject();
  }

  /**
   * Loads the attribute groups on first use, then builds the filter from getAttributeGroups.
   */
  protected FilterByAttribute createFilterByValueArea(CustomSectionContainer container, Image image, String name) {
    if (this.attributeGroups == null) {
      this.attributeGroups = primGetAttributeGroups();
    }
    return new FilterByAttributeValue(container, image, name, this, getAttributeGroups());
  }
  
  /**
   * Key under which the base page stores this page's view customizations.
   */
  protected String primGetViewCustomizationsMemento() {
      return MEM_VIEW_CUSTOMIZATIONS;
  }
  
  
}
