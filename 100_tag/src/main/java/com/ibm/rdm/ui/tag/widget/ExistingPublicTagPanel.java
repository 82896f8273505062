/*
 * A two-column composite for picking tags: the first row holds a viewer of the current selection
 * and a button that creates a tag, and below it a tag list viewer spans both columns. Construction
 * builds the widgets only. initialize must be called afterwards to load the project's public tags,
 * let subclasses add private ones, and give both viewers their contents, since the selection and
 * list parts are null until then. Selecting in the list copies the chosen tags into the selection
 * viewer, and getSelectedTags reads them back from there.
 */
package com.ibm.rdm.ui.tag.widget;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.ex.ExtendedFolderTag;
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

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The tags panel used to choose tags
 * 
 */
public class ExistingPublicTagPanel extends Composite implements ISelectionChangedListener {

	/**
	 * Holds the caller's initial tags until initialize, and is afterwards reused as the current
	 * list selection, rebuilt on each selection change.
	 */
	ArrayList<Tag> defaultSelectedTags = new ArrayList<Tag>();

	Button createTagButton;
	Label repositoryName;
	TagViewer tagViewer;

	TagSelectionViewer tagSelectionViewer;

	Project currentProject;
	Repository currentRepository;
	ResourceManager resourceManager;
	private TagSelectionPart tagSelectionPart;
	/**
	 * Keyed by tag URL string, like privateTagMap; both maps are passed together to the list part
	 * on every refresh.
	 */
	private Map<String, ExtendedTag> publicTagMap = new HashMap<String, ExtendedTag>();
	protected HashMap<String, Tag> privateTagMap = new HashMap<String, Tag>();
	private TagListContainerPart tagListContainerPart;
	private ActionRegistry actionRegistry;

	/**
	 * Construct the tag chooser panel.
	 */
	public ExistingPublicTagPanel(Composite parent, Project project, ArrayList<Tag> defaultSelectedTags, int style) {
		super(parent, style);
	
		resourceManager = new LocalResourceManager(JFaceResources.getResources());

		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.heightHint = 400;
		layoutData.widthHint = 400;
		setLayoutData(layoutData);
		// Two columns: the selection viewer and the create button share the first row, and the tag
		// list takes a full row below.
		setLayout(new GridLayout(2, false));

		this.currentProject = project;
		
		setDefaultSelectedTags(defaultSelectedTags);

		createContentArea();
	}

	protected void createContentArea() {
		createSelectionTextBox();
		createTagViewer();
		createSearchTextBox();
	}

	protected void createSelectionTextBox() {

		tagSelectionViewer = new TagSelectionViewer(this);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		tagSelectionViewer.setCanvasLayout(gd);
		tagSelectionViewer.setCanvasBorder(new LineBorder(ColorConstants.gray, 1));
		tagSelectionViewer.getControl().setBackground(ColorConstants.white);
		// put a reference to the WIDGET in use
		tagSelectionViewer.setProperty(IWorkbenchPart.class.toString(), this);
		tagSelectionViewer.setRootEditPart(new SimpleRootEditPart());

		createTagButton = new Button(this, SWT.PUSH);

		createTagButton.setImage(resourceManager.createImage(Icons.ADD_TAG_ICON));
		// Shared-tag tooltip by default; the private subclass replaces it after this method has
		// run.
		createTagButton.setToolTipText(TagUIMessages.TagDialog_New_Shared_Title);

		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);

		createTagButton.setLayoutData(gridData);

		createTagButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent event) {
			}

			public void widgetSelected(SelectionEvent event) {
				createTag();
			}
		});
	}

	protected void createTagViewer() {

		this.tagViewer = new TagViewer(this, this.currentProject, null, getActionRegistry());
		
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;

		this.tagViewer.setCanvasLayout(gd);
		this.tagViewer.setCanvasBorder(new LineBorder(ColorConstants.gray, 1));
		this.tagViewer.getControl().setBackground(ColorConstants.white);
		// put a reference to the WIDGET in use
		this.tagViewer.setProperty(IWorkbenchPart.class.toString(), this);

		this.tagViewer.addSelectionChangedListener(this);
	}

	/**
	 * Must follow construction and come before any selection change, createTag or getSelectedTags,
	 * all of which use the parts created here. The default tags are set on the list part before
	 * refresh so they are marked when the list is first built.
	 */
	public void initialize(){
		tagSelectionPart = new TagSelectionPart(new ArrayList<Tag>());
		tagSelectionViewer.setContents(tagSelectionPart);
		
		Map<String, ExtendedFolderTag> folderMap = new HashMap<String, ExtendedFolderTag>();
		publicTagMap = new HashMap<String, ExtendedTag>();
		TagUtil.getInstance().populateTagsAndReturnFolderStructure(currentProject, folderMap, publicTagMap);

		// Subclasses fill privateTagMap here; the base panel leaves it empty.
		populatePrivateTag();

		tagListContainerPart = new TagListContainerPart();
		this.tagViewer.setContents(tagListContainerPart);
		
		//set default selected tags and then refresh the list
		tagListContainerPart.setSelectedTags(defaultSelectedTags);
		tagListContainerPart.refresh(publicTagMap, privateTagMap);
	}
	
	protected ActionRegistry getActionRegistry() {
		// Created on first use, so every call returns the same registry.
		if (actionRegistry == null) {
			actionRegistry = new ActionRegistry();
		}
		return actionRegistry;
	}

	protected void populatePrivateTag() {
	}

	protected void createSearchTextBox() {

	}

	protected boolean isPrivate() {
		return false;
	}

	protected Tag.Scope getScope() {
		// Follows isPrivate, which is false here and true in the private subclass.
		return isPrivate() ? Tag.Scope.PRIVATE : Tag.Scope.PUBLIC;
	}

	public void setDefaultSelectedTags(ArrayList<Tag> tags) {
		// Copies the given tags rather than keeping the caller's list. The repository comes from
		// the first tag; an empty list, or a null first entry, leaves the repository as it was.
		this.defaultSelectedTags.clear();
		this.defaultSelectedTags.addAll(tags);
		if (!tags.isEmpty() && (tags.get(0) != null)) {
			Repository repository = tags.get(0).getRepository();
			setRepository(repository);
		}
	}
	public void setRepository(Repository repository) {
		this.currentRepository = repository;
	}
	public void setProject(Project project) {
		this.currentProject = project;
	}

	/**
	 * The tag is built with a null URL and passed to TagUtil.createTag. A non-null result is filed
	 * under its URL string, by scope, in the public map as an ExtendedTag or in the private map.
	 * It is then added to the current selection before the list is refreshed. Any exception is
	 * logged rather than thrown.
	 */
	protected void createTag() {
		NewPublicTagDialog dialog = getNewTagDialog();

		int result = dialog.open();
		if (result == Dialog.OK) {

			try {
				Tag tag = new Tag(null, Tag.Term.TAG, currentProject.getName(),
						dialog.getTagName(), dialog.getTagDescription(),
						dialog.getTagScope(), null);
				tag = TagUtil.getInstance().createTag(currentProject, tag);
				if (tag != null) {
					if (tag.getScope() == Tag.Scope.PUBLIC) {
						ExtendedTag extTag = new ExtendedTag(tag.getURL(),
								Tag.Term.TAG, tag.getProjectName(),
								tag.getName(), tag.getDescription(),
								tag.getScope(), "0", tag.getRelativeUri(), null); //$NON-NLS-1$
						publicTagMap.put(tag.getURL().toString(), extTag);
					} else {
						privateTagMap.put(tag.getURL().toString(), tag);
					}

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
		// Private panels get the general-tag dialog; others get a shared-tag dialog fixed to
		// PUBLIC scope.
		return (isPrivate() ? new NewGeneralTagDialog(
				getShell(), currentProject) : new NewPublicTagDialog(
				getShell(), currentProject, Tag.Scope.PUBLIC));
	}


	public void selectionChanged(SelectionChangedEvent event) {
		updateTagSelection();
	}
	
	private void updateTagSelection(){
		List<EditPart> selectedTagList = tagViewer.getSelectedEditParts();
		defaultSelectedTags.clear();
		for(EditPart editPart : selectedTagList ){
			// Only TagPart edit parts count, so any other selected parts add nothing to the
			// selection.
			if(editPart instanceof TagPart){
				defaultSelectedTags.add((Tag)editPart.getModel());
			}
		}
		tagSelectionPart.refresh(defaultSelectedTags);
	}

	
	public List<Tag> getSelectedTags() {	
		// Reads from the selection part, which updateTagSelection refreshes on each list selection
		// change.
		return tagSelectionPart.getSelectedTags();
	}
	
	/**
	 * Gives the names joined by "; ", such as "alpha; beta", or the no-tags message when nothing
	 * is selected.
	 */
	public String getSelectedTagsResourceName() {
		StringBuffer text = new StringBuffer();
		if (!getSelectedTags().isEmpty()) {
			for (Tag tag : getSelectedTags()) {
				if (text.toString().length() > 0) {
					text.append("; "); //$NON-NLS-1$
				}
				text.append(tag.getName());
			}
		} else {
			text.append(TagUIMessages.TagChooser_no_tags_selected_label);
		}

		return text.toString();
	}
	
	public void clearSelection(){
		tagViewer.setSelection(new StructuredSelection());
	}	

}
