/*
 * Builds a tag-picking panel. The top row holds a viewer showing the chosen tags and a button for
 * creating a tag, and below it a viewer lists the available tags across both grid columns. After
 * construction, initialize must be called: it fills the selection viewer and shows a loading
 * label. It then loads public tags, and private tags for private scope, on a background job before
 * handing them to the list part on the UI thread. Selecting tags in the list feeds the selection
 * viewer through selectionChanged, and tags made with the create button are added to the maps and
 * to the selection.
 */
package com.ibm.rdm.ui.tag.widget;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.ex.ExtendedTag;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.tag.Icons;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.TagUIPlugin;
import com.ibm.rdm.ui.tag.dialogs.NewGeneralTagDialog;
import com.ibm.rdm.ui.tag.dialogs.NewPublicTagDialog;
import com.ibm.rdm.ui.tag.editparts.TagListContainerPart;
import com.ibm.rdm.ui.tag.editparts.TagPart;
import com.ibm.rdm.ui.tag.editparts.TagSelectionPart;
import com.ibm.rdm.ui.tag.editparts.TagSelectionViewer;
import com.ibm.rdm.ui.tag.editparts.TagViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPart;

public class GeneralTagPanel extends Composite implements ISelectionChangedListener {

	
	Button createTagButton;
	Label repositoryName;
	
	Project currentProject;
	Repository currentRepository;
	/**
	 * Holds the tags to preselect until the list loads, and afterwards mirrors the tags currently
	 * selected in the list viewer.
	 */
	ArrayList<Tag> defaultSelectedTags = new ArrayList<Tag>();
	
	TagViewer tagViewer;
	TagSelectionViewer tagSelectionViewer;

	ResourceManager resourceManager;
	private TagSelectionPart tagSelectionPart;	
	/**
	 * Keyed by each tag's URL string; a tag with an existing key replaces the earlier entry.
	 */
	private Map<String, ExtendedTag> publicTagMap = new HashMap<String, ExtendedTag>();
	protected Map<String, Tag> privateTagMap = new HashMap<String, Tag>();
	private TagListContainerPart tagListContainerPart;
    private ActionRegistry actionRegistry;

    /**
     * Defaults to PRIVATE, which loads private tags as well as public ones and opens the general
     * tag dialog; other scopes load only public tags.
     */
    Tag.Scope scope = Tag.Scope.PRIVATE; 
	
	public GeneralTagPanel(Composite parent, Project project, List<Tag> selectedTags, int style) {
		super(parent, style);

		resourceManager = new LocalResourceManager(JFaceResources.getResources());
         
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.heightHint = 400;
		// Requests a 400 by 400 area that still grows with its parent.
		layoutData.widthHint = 400;
		setLayoutData(layoutData);
		setLayout(new GridLayout(2, false));
        
		currentProject = project;
		
		setDefaultSelectedTags(selectedTags);

		createContentArea();
	}

    public GeneralTagPanel(Composite parent, Project project, List<Tag> selectedTags, int style, Tag.Scope scope) {
        super(parent, style);

        // The scope is stored before the content is built; it is read later by initialize and
        // getNewTagDialog.
        this.scope = scope;

        resourceManager = new LocalResourceManager(JFaceResources.getResources());

        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        layoutData.heightHint = 400;
        layoutData.widthHint = 400;
        setLayoutData(layoutData);
        setLayout(new GridLayout(2, false));

        currentProject = project;

        setDefaultSelectedTags(selectedTags);

        createContentArea();
    }

	protected void createContentArea() {

	    // Order matters: the selection viewer and create button fill the first row of the
	    // two-column grid, and the tag viewer then takes the whole second row.
	    createSelectionTextBox();
		createTagViewer();
		createSearchTextBox();
        
	}

	protected void createSelectionTextBox() {
	
		tagSelectionViewer = new TagSelectionViewer(this);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.heightHint = 45;		
		tagSelectionViewer.setCanvasLayout(gd);
		tagSelectionViewer.setCanvasBorder(new LineBorder(ColorConstants.gray, 1));
		
		Control viewerControl = tagSelectionViewer.getControl();
		
		viewerControl.setBackground(ColorConstants.white);
		tagSelectionViewer.setProperty(IWorkbenchPart.class.toString(), this);
		tagSelectionViewer.setRootEditPart(new SimpleRootEditPart());			
		
	    createTagButton = new Button(this, SWT.PUSH);
	    createTagButton.setCursor(Cursors.HAND);
        createTagButton.setImage(resourceManager.createImage(Icons.ADD_TAG_ICON));
        createTagButton.setToolTipText(TagUIMessages.TagDialog_New_Shared_Title);
        GridData gridData = new GridData(GridData.FILL, SWT.CENTER, false, false);
	    createTagButton.setLayoutData(gridData);

	    createTagButton.addSelectionListener(new SelectionListener() {
		
		    public void widgetDefaultSelected(SelectionEvent e) {
		    }
	
		    public void widgetSelected(SelectionEvent e) {
			    createTag();
		    }
	    });
	    // This text replaces the tooltip set a few lines above, so the button shows the
	    // general-tag title.
	    createTagButton.setToolTipText(TagUIMessages.TagDialog_New_General_Title);

        // The button is enabled when the project allows either saving resources or saving private
        // tags.
        boolean canCreateTag = currentProject.getPermission("com.ibm.rrs.saveResource").getIsAllowed() ||
                        currentProject.getPermission("com.ibm.rrs.savePrivateTag").getIsAllowed();            
        
        
        createTagButton.setEnabled(canCreateTag);
	}



	 protected void createTagViewer() {
        tagViewer = new TagViewer(this, currentProject, null, getActionRegistry());
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		tagViewer.setCanvasLayout(gd);
		tagViewer.setCanvasBorder(new LineBorder(ColorConstants.gray, 1));
		Control viewerControl = tagViewer.getControl();
		viewerControl.setBackground(ColorConstants.white);
		tagViewer.setProperty(IWorkbenchPart.class.toString(), this);
		tagViewer.addSelectionChangedListener(this);

        // A String model becomes a plain label part that cannot be selected; any other model gets
        // null from this factory.
        tagViewer.setEditPartFactory(new EditPartFactory() {
            public EditPart createEditPart(EditPart context, Object model) {
                // this factory is used for loading indicator part only
                if (model instanceof String) {
                    final String string = (String) model;
                    return new AbstractGraphicalEditPart() {

                        protected IFigure createFigure() {
                            Figure loadingFig = new Figure();
                            loadingFig.setCursor(Cursors.ARROW);
                            ToolbarLayout toolbarLayout = new ToolbarLayout(false);
                            loadingFig.setLayoutManager(toolbarLayout);
                            MarginBorder border = new MarginBorder(0, 2, 0, 2);
                            loadingFig.setBorder(border);

                            org.eclipse.draw2d.Label label = new org.eclipse.draw2d.Label(string);
                            loadingFig.add(label);
                            return loadingFig;
                        }

                        @Override
                        protected void createEditPolicies() {
                        }

                        @Override
                        public boolean isSelectable() {
                            return false;
                        }
                    };
                }

                return null;
            }
        });

	}
	
    public void initialize() {
        
        tagSelectionPart = new TagSelectionPart(new ArrayList<Tag>());
        tagSelectionViewer.setContents(tagSelectionPart);
        
        tagListContainerPart = new TagListContainerPart();
        // Setting a String as contents makes the factory above render it as the loading label
        // until the job replaces it.
        tagViewer.setContents(TagUIMessages.CommonHeaderTagsFigure_Loading); // add loading indicator
        
		Job job = new Job("Get Tags"){ //$NON-NLS-1$
            
            protected IStatus run(IProgressMonitor monitor) {
                // Both maps are cleared and refilled on the job's worker thread; the UI reads them
                // only in the runnable posted below.
                populatePublicTags();
                if (scope == Tag.Scope.PRIVATE) {
                    populatePrivateTags();
                }
                Display.getDefault().asyncExec(new Runnable() {
                                                
                    public void run() {
                        // if canvas is disposed return.
                        if (tagViewer != null && tagViewer.getControl() != null && !tagViewer.getControl().isDisposed()) {
                            tagViewer.setContents(tagListContainerPart); // remove the loading indicator and add tag list part
                            // Preselected tags are set before refresh builds the list from both
                            // maps.
                            tagListContainerPart.setSelectedTags(defaultSelectedTags);
                            tagListContainerPart.refresh(publicTagMap, privateTagMap);
                        }
                    }
                });

                return Status.OK_STATUS;
            }
        };
        
        job.schedule();
    }

    protected ActionRegistry getActionRegistry() {
			// Created lazily on first request and reused afterwards, so the tag viewer and any
			// later caller share one registry.
			if (actionRegistry == null) {
				actionRegistry = new ActionRegistry();
		}
		return actionRegistry;
	}

    protected void populatePublicTags() {
        // Clearing first means the map holds only what this load returned.
        publicTagMap.clear();
        publicTagMap.putAll(TagUtil.getInstance().getPublicTagsMap(currentProject));
	}

	protected void populatePrivateTags() {
        
        privateTagMap.clear();
        privateTagMap.putAll(TagUtil.getInstance().getPrivateTagsMap(currentProject));
	}

    protected void createSearchTextBox() {

    }

	public void setDefaultSelectedTags(List<Tag>selectedTags) {
		defaultSelectedTags.clear();
		defaultSelectedTags.addAll(selectedTags);
		// The repository comes from the first tag, and only when it is non-null; an empty list
		// leaves the current repository unchanged. The argument itself must not be null, since
		// addAll is called on it.
		if(!selectedTags.isEmpty() && selectedTags.get(0)!=null)
			setRepository(selectedTags.get(0).getRepository());
	}

	public void setRepository(Repository repository) {
		this.currentRepository=repository;
	}

	public void setProject(Project project) {
		this.currentProject = project;				
	}

	protected void createTag() {

        NewPublicTagDialog dialog = getNewTagDialog();
        
        int result = dialog.open();
        if(result == Window.OK){
            try {
                // A tag for this project is built with no URL yet and sent to TagUtil; the dialog
                // supplies the name, description and scope.
                Tag tag = new Tag(null, Tag.Term.TAG, currentProject.getName(), dialog.getTagName(), dialog.getTagDescription(), dialog.getTagScope(), null);
                tag = com.ibm.rdm.tag.util.TagUtil.getInstance().createTag(currentProject, tag);
                
                // A null result means nothing was created and the panel is left as it was; any
                // exception is logged rather than shown.
                if(tag != null){
                    if(tag.getScope() == Tag.Scope.PUBLIC){                        
                        // A new public tag is wrapped as an ExtendedTag with the string "0" before
                        // being stored, while a private tag is stored as returned.
                        ExtendedTag extendedTag = new ExtendedTag(tag.getURL(), Tag.Term.TAG, tag.getProjectName(), tag.getName(), tag.getDescription(), tag.getScope(), "0", tag.getRelativeUri(), null); //$NON-NLS-1$
                        publicTagMap.put(tag.getURL().toString(), extendedTag);
                    }else{
                        privateTagMap.put(tag.getURL().toString(), tag);
                    }
                    // The new tag is appended to the tags already shown as selected, so creating a
                    // tag also selects it. This needs initialize to have run, since both parts are
                    // made there.
                    ArrayList<Tag> newSelectedTags = new ArrayList<Tag>();
                    newSelectedTags.addAll(tagSelectionPart.getSelectedTags());
                    newSelectedTags.add(tag);                                     
                    tagListContainerPart.setSelectedTags(newSelectedTags);
                    tagListContainerPart.refresh(publicTagMap, privateTagMap);
                }
            } catch (Exception e) {
                RDMPlatform.log(TagUIPlugin.getPluginId(), e);
            }
        }
		
	}

    protected NewPublicTagDialog getNewTagDialog() {

        // PRIVATE scope opens the general dialog, a subclass of the public one; any other scope
        // opens the public dialog with that scope.
        if (scope == Tag.Scope.PRIVATE) {
            return new NewGeneralTagDialog(getShell(), currentProject);
        }
        return new NewPublicTagDialog(getShell(), currentProject, scope);
    }
	
	public void selectionChanged(SelectionChangedEvent event) {
		updateTagSelection();
	}

	private void updateTagSelection() {
		// The selection list is rebuilt from scratch. Only TagPart entries count and other parts
		// are skipped, and the selection viewer is then refreshed to match.
		List<EditPart> selectedEditParts = tagViewer.getSelectedEditParts();
		defaultSelectedTags.clear();
		for (EditPart part : selectedEditParts) {
			if (part instanceof TagPart) {
				defaultSelectedTags.add((Tag)part.getModel());
			}
		}
		tagSelectionPart.refresh(defaultSelectedTags);
    }

    public List<Tag> getSelectedTags() {
        // Reads from the selection part, which exists only after initialize.
        return tagSelectionPart.getSelectedTags();
	}
    
    public String getSelectedTagsResourceName() {
        StringBuffer text = new StringBuffer();
        
        // Names are joined with "; ": tags named a and b give "a; b", and no selection gives the
        // localized no-tags label.
        if (!getSelectedTags().isEmpty()) {
            for (Tag tag : getSelectedTags()) {
                if (text.toString().length() > 0) {
                    text.append("; ");//$NON-NLS-1$
                }
        
                text.append(tag.getName());
            }
        } else {
            text.append(TagUIMessages.TagChooser_no_tags_selected_label);
        }
        
        return text.toString();
    }

    public void clearSelection() {
        // An empty StructuredSelection deselects every part in the list viewer.
        tagViewer.setSelection(new StructuredSelection());
    }
}
