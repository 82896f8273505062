/*
 * Shows a resource's tags as one line of names next to a button for the tag-selection action. A
 * background job reads the tags bookmarked on the resource and swaps them for the project's
 * matching public or private Tag objects. It sorts them and hands them to the display thread,
 * where updateLabel refreshes the label and the action. While loading, the label shows a loading
 * message and the action is disabled. Choices made through the action come back as a "result"
 * property change and go through the same updateLabel path.
 */
package com.ibm.rdm.ui.tag.figures;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.BookmarkUtil;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.gef.figures.ActionButton;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.actions.SelectTagsAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * The default panel in the editor sidebar
 *
 */
public class CommonHeaderTagsFigure extends Figure {

	protected Resource resource;
	/**
	 * Replaced as a whole, not edited, when the job finishes or the action reports a result; the
	 * action receives this list as its current tags.
	 */
	protected ArrayList<Tag> tags = new ArrayList<Tag>();

	Label tagsLabel;
	IFigure tagIcon;
	SelectTagsAction action;
	protected ResourceManager rsrcMgr;
	/**
	 * Kept so that a later updateTags can cancel the job it scheduled before.
	 */
	protected Job updateGeneralTagsLabelJob;
	protected GraphicalEditPart parent; 

	public CommonHeaderTagsFigure(Resource resource, GraphicalEditPart parentEditPart) {
		this.resource = resource;
		this.parent = parentEditPart;
		rsrcMgr = parentEditPart.getViewer().getResourceManager();
		setForegroundColor(new Color(null, 46, 106, 194));
		setBorder((new MarginBorder(0, 0, 0, 10)));

		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setSpacing(6);
		layout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
		setLayoutManager(layout);

		createSections();
		
		// Start the job to update the general tags
		updateTags();
	}

	public Resource getResource() {
		return resource;
	}
	
	public ArrayList<Tag> getTags() {
		return tags;
	}
	
	/**
	 * Update the general tags for the current resource. Starts a job
	 * to do the actual update.
	 */
	public void updateTags() {
		// Show the 'loading' message while the tags are computed
		updateLabel(true);

		// Cancel any previous job and schedule a new one
		if (updateGeneralTagsLabelJob != null){
			updateGeneralTagsLabelJob.cancel();
		}
		
		// Each job is built from the resource this figure holds, so every call reloads that same
		// resource's tags.
		updateGeneralTagsLabelJob = new UpdateGeneralTagsLabelJob(resource);
		updateGeneralTagsLabelJob.schedule();
	}

	protected void createSections() {
		createTagActionFigure();
		add(tagIcon);

		tagsLabel = new TagsLabel();
		tagsLabel.setTextAlignment(PositionConstants.MIDDLE);
		tagsLabel.setText(TagUIMessages.CommonHeaderTagsFigure_Loading);

		Label tooltip = new Label(TagUIMessages.CommonHeaderTagsFigure_Loading);
		tooltip.setBorder(new MarginBorder(1, 2, 1, 1));
		tagsLabel.setToolTip(tooltip);

		add(tagsLabel);
	}

	protected void createTagActionFigure() {
		action = new SelectTagsAction(resource, tags);
		
		action.addPropertyChangeListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				// A new value of Boolean.FALSE puts the figure back in the loading state with the
				// action disabled; any other value shows the action's tags, sorted the same way as
				// the job's result.
				if ("result".equals(event.getProperty())) {
					tags = action.getCurrentTags();
					Collections.sort(tags, TagUtil.tagScopeCountNameComparator);
					updateLabel(Boolean.FALSE.equals(event.getNewValue()));
				}
			}
		});

		tagIcon = new ActionButton(action, rsrcMgr);
	}
	
	protected void updateLabel(final boolean isLoading) {
		
		// Widget changes are posted to the display thread because this is reached from the
		// constructor, the job's callback and the action listener alike.
		Display.getDefault().asyncExec(new Runnable() {
			
			public void run() {
				if (isLoading) {
					
					if (action != null) {
						action.setEnabled(false);
					}
					
					tagsLabel.setText(TagUIMessages.CommonHeaderTagsFigure_Loading);
					updateToolTip(TagUIMessages.CommonHeaderTagsFigure_Loading);
				} else {
					
					tagsLabel.setText(getTagsLabel());
					updateToolTip(getTagsLabel());
					
					if (action != null) {

						Collections.sort(tags, TagUtil.tagScopeCountNameComparator);

						action.setCurrentTags(tags);
						action.setEnabled(true);
					}
				}
			}
		});
	}
	
	/**
	 * Relies on createSections having installed a Label as the tooltip; any other tooltip figure
	 * would fail this cast.
	 */
	protected void updateToolTip(String text){
		((Label) tagsLabel.getToolTip()).setText(text);
	}

	/**
	 * Joins the names with "; ", so tags named "alpha" and "beta" give "alpha; beta"; an empty
	 * list gives an empty label.
	 */
	protected String getTagsLabel() {
		StringBuffer tagsLabel = new StringBuffer();

		for (Tag tag : tags) {
			if (tagsLabel.length() > 0) {
				tagsLabel.append("; "); //$NON-NLS-1$
			}
			tagsLabel.append(tag.getName());
		}

		return tagsLabel.toString();
	}

	class UpdateGeneralTagsLabelJob extends Job {

		protected Resource resource;
		protected Project project;

		public UpdateGeneralTagsLabelJob(Resource resource) {
			super(TagUIMessages.CommonHeaderTagsFigure_Update_Tags_Label);
			this.resource = resource;
			this.project = Factory.createProject(resource.getRepository(), resource.getProjectName());
		}

		protected IStatus run(IProgressMonitor monitor) {
			// get the tags bookmarked on the resource
			
			List<Tag> bookmarkedTags = BookmarkUtil.getInstance().getBookmarkedTags(project, resource.getURL());

			// get the repository logical structure
			Map<String, FolderTag> folders = new HashMap<String, FolderTag>();
			Map<String, Tag> publicTags = new HashMap<String, Tag>();
			TagUtil.getInstance().populateTagsAndReturnFolderStructure(project, folders, publicTags, false);
			// Private tags go into the same map, so a private tag whose URL string equals a public
			// one replaces it in the lookup.
			publicTags.putAll(TagUtil.getInstance().getPrivateTagMap(project));

			// replace the bookmarked Tag objects with the
			// real Tag objects from the repository

			final ArrayList<Tag> realTags = new ArrayList<Tag>();
			// Bookmarked tags that are null, have a null URL, or whose URL string matches no entry
			// in the merged map are dropped from the result.
			for (Tag tag : bookmarkedTags) {
				if (tag != null && tag.getURL() != null) {
					Tag realTag = publicTags.get(tag.getURL().toString());
					if (realTag != null) {
						realTags.add(realTag);
					}
				}
			}
			Collections.sort(realTags, TagUtil.tagScopeCountNameComparator);
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					// The field is assigned on the display thread, the same thread whose runnable
					// in updateLabel reads it.
					tags = realTags;
					updateLabel(false);
				}
			});
			
			return Status.OK_STATUS;
		}
	}

	@Override
	public void removeNotify() {
		// Subclasses release their own resources through destroyResources before the figure is
		// detached.
		destroyResources();
		super.removeNotify();
	}

	protected void destroyResources() {
	}
	
	class TagsLabel extends Label {
		/**
		 * Draw2d appends this string to text cut short for lack of room. When the text holds a ";"
		 * after its first character, it reports the count of ";"-separated names: "a; b; c" gives
		 * "... (3)". Otherwise there is no suffix.
		 */
		protected String getTruncationString() {
			String currentText = getText();

			String tagSeparator = ";";

			if (currentText != null && currentText.indexOf(tagSeparator) > 0)
			{
				StringTokenizer st = new StringTokenizer(currentText, tagSeparator);
				return "... (" + String.valueOf(st.countTokens()) + ")";
			}
			return "";
		}
	}
}
