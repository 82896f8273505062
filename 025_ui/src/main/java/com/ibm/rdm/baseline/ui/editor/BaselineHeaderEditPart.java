/*
 * Draws the header of the baseline (project snapshot) editor on top of the shared HeaderEditPart,
 * taking its title, URL, resource entry and project from one BaselineModel. Renaming, direct
 * editing, edit policies, the menu contribution, the summary and refresh figures and icon
 * decoration are turned off or left empty. createFigure adds a band under the title with the
 * snapshot's name, creation date and description. The header's actions offer create and delete of
 * snapshots only with the project permission, plus open-project. The copy-as-link action gets an
 * adaptable selection that resolves URL, entry and project on request.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.baseline.ui.Icons;
import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.baseline.ui.actions.DeleteSnapshotAction;
import com.ibm.rdm.baseline.ui.actions.OpenProjectAction;
import com.ibm.rdm.baseline.ui.editorCustomizations.BaselineHeaderCustomization;
import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.ui.ICopyRPCLinkEnabled;
import com.ibm.rdm.ui.actions.CopyAsLinkAction;
import com.ibm.rdm.ui.header.HeaderEditPart;
import com.ibm.rdm.ui.header.figures.HeaderFigure;
import com.ibm.rdm.ui.header.figures.SummaryLinksFigure;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;

public class BaselineHeaderEditPart<T extends BaselineEntry> extends HeaderEditPart<T> {

	/**
	 * Model passed to the constructor and also set as the edit part's model; title, URL, entry,
	 * project and labels are all read from it.
	 */
	private BaselineModel baseline;
	private BaselineDescriptionEditPart<BaselineModel> descriptionEditPart;
	/**
	 * Created in createSnapshotNameAndDescriptionFigure; updateLabels writes into it, so the
	 * figure must be built before any label update.
	 */
	private Label nameDescriptionLabel;
	private Label desciptionLabel;

	/**
	 * Sets the model right after the superclass constructor and clears showSummaryFigure so that
	 * no summary links are shown.
	 */
	public BaselineHeaderEditPart(BaselineModel review) {
		super(false);
		this.baseline = review;
		setModel(baseline);
		showSummaryFigure = false;
	}

	

	protected boolean canRenameArtifact()
	{
		return false;
	}
	
	@Override
	protected void createMenuContribution() {
		// Do not include the menu contribution
	}
	
	protected BaselineDescriptionEditPart<BaselineModel> createDescriptionEditPart() {
		return new BaselineDescriptionEditPart<BaselineModel>(
				(BaselineModel) getModel());
	}
	
	/**
	 * Returns null, so no description edit part comes through this accessor; the description is
	 * shown as a plain label in the snapshot band instead.
	 */
	@Override
	public AbstractGraphicalEditPart getDescriptionEditPart() {
		return null;
	}

	@Override
	protected ImageDescriptor getHeaderImageDescriptor() {
		return Icons.BASELINE_EDITOR_HEADER;
	}
	
	@Override
	protected String getTitleText()
	{
		// The title is the owning project's name; the snapshot's own name and date appear in the
		// band under it.
		return baseline.getProject().getName();
	}

	@Override
	protected Entry getResource() {
		return baseline.getBaselineEntry();
	}

	/**
	 * Parses the baseline's resource URL string; a malformed value is printed and yields null,
	 * which the copy-as-link adapter passes on for URL requests.
	 */
	@Override
	public URL getURL() {
		try {
			return new URL(baseline.getUrl());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void performDirectEdit(Request request) {
	}

	@Override
	protected void createEditPolicies() {
	}

	
	protected SummaryLinksFigure getSummaryFigure()
	{
		//no summary figure
		return null;
	}

	@Override
	protected IFigure createFigure() {
		// The band reads titleFigure's foreground colour, so it can only be built after
		// super.createFigure has created the title.
		HeaderFigure fig = (HeaderFigure) super.createFigure();

		createSnapshotNameAndDescriptionFigure(fig, titleFigure.getForegroundColor(), getViewer().getResourceManager());
		return fig;
	}

	/**
	 * Builds a horizontal row (a "project snapshot" label plus the name and date label) on an
	 * opaque background, stacks it above the description label in a vertical column indented 20 px
	 * left and 6 px top, and adds that column to the header's top centre.
	 */
	public void createSnapshotNameAndDescriptionFigure(HeaderFigure headerFigure, Color linkColor, ResourceManager resourceManager) {
		IFigure snapshotLinkFigure = new Figure();
		snapshotLinkFigure.add(new Label(Messages.BaselineHeaderCustomization_projectSnapshot));
		
		nameDescriptionLabel = new Label();
		snapshotLinkFigure.add(nameDescriptionLabel);
		// The row font is derived from the dialog font through the viewer's resource manager, so
		// the manager owns the font it creates.
		snapshotLinkFigure.setFont(EditorUtil.createFont(JFaceResources.getDialogFont(), resourceManager, 1, 1));
		
		snapshotLinkFigure.setOpaque(true);
		snapshotLinkFigure.setBackgroundColor(BaselineHeaderCustomization.SNAPSHOT_LINK_BACKGROUND);
		snapshotLinkFigure.setBorder(new MarginBorder(2, 4, 2, 4));
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setSpacing(5);
		snapshotLinkFigure.setLayoutManager(layout);
		IFigure revisionAndSnapshotLinkFigure = new Figure();
		// The default ToolbarLayout stacks vertically; with minor-axis stretching off, the
		// coloured row keeps its preferred width and does not widen to the column.
		ToolbarLayout lm = new ToolbarLayout();
		lm.setSpacing(4);
		lm.setStretchMinorAxis(false);
		revisionAndSnapshotLinkFigure.setLayoutManager(lm);
		revisionAndSnapshotLinkFigure.setForegroundColor(BaselineHeaderCustomization.SNAPSHOT_LINK_FOREGROUND);
		revisionAndSnapshotLinkFigure.setBorder(new MarginBorder(6, 20, 0, 0));
		revisionAndSnapshotLinkFigure.add(snapshotLinkFigure);
		// Starts with the "no description" text; updateLabels replaces it only when the baseline
		// has a description.
		revisionAndSnapshotLinkFigure.add(this.desciptionLabel = new Label(Messages.BaselineHeaderEditPart_noDescription));
		updateLabels();
		headerFigure.addTopCenter(revisionAndSnapshotLinkFigure);
	}
	
	/**
	 * Fills the name label from the baseline entry's name and creation date; a null or empty
	 * description leaves the placeholder in place.
	 */
	private void updateLabels()
	{
		this.nameDescriptionLabel.setText(BaselineUtil.getBaselineNameAndCreationDateString(baseline.getBaselineEntry()));
		String description = baseline.getDescription();
		if (description != null && description.length() != 0)
			this.desciptionLabel.setText(description);
	}
	
	@Override
	protected void refreshVisuals() {
		// The 8 px icon margin is set again on each refresh, after the superclass has updated the
		// figure.
		super.refreshVisuals();
		((HeaderFigure)figure).setIconBorder(new MarginBorder(8));
	}


	@Override
	protected List<IAction> getAdditionalActions() {
		// Extends the inherited action list; the null entry is placed between the inherited
		// actions and the baseline ones.
		List<IAction> additionalActions = super.getAdditionalActions();
		additionalActions.add(null);
		Project project = baseline.getProject();
		// Create and delete are offered only when the project allows creating snapshots;
		// open-project is added in every case.
		if (project.getPermission("com.ibm.rrs.createProjectSnapshot").getIsAllowed()) //$NON-NLS-1$
		{
			additionalActions.add(new Action(Messages.CreateBaselineAction_Create_Baseline) {

				public ImageDescriptor getImageDescriptor() {
					return Icons.BASELINE;
				}
				
				public void run() {
					BaselineUtil.launchCreateBaselineWizard(baseline
							.getProject(), true);
				}
				
			});
			additionalActions.add(new DeleteSnapshotAction(baseline.getBaselineEntry()));		
		}
		additionalActions.add(new OpenProjectAction(
				getEditorPart(), new ISelectionProvider() {
		
					public void addSelectionChangedListener(
							ISelectionChangedListener listener) {
					}
		
					public ISelection getSelection() {
						return new StructuredSelection(baseline
								.getBaselineEntry().getProject().getUrl());
					}
		
					public void removeSelectionChangedListener(
							ISelectionChangedListener listener) {
					}
		
					public void setSelection(ISelection selection) {
					}
		
				}));
		return additionalActions;
	}

	
	

	@Override
	protected Image decorateIcon(Image retImage) {
		return retImage;
	}

	@Override
	protected HeaderFigure newHeaderFigure() {
		return new HeaderFigure(REVISION_HEADER_FIGURE_CUSTOMIZATION);
	}

	@Override
	protected void addRefreshFigure(HeaderFigure revisionHeader) {
		//do nothing
	}

	/**
	 * Maps the API project to the repository-client project by looking up the repository by name
	 * in RepositoryList and then the project by name; it returns null if the baseline has no
	 * project or the repository is not found.
	 */
	private com.ibm.rdm.repository.client.Project getProject()
	{
		Project project = baseline.getProject();
		if (project == null) return null;
		
		Repository repository = RepositoryList.getInstance().getRepository(project.getRepository().getName());
		if (repository == null)
			return null;
		
		return repository.getProject(project.getName());
	}

	@Override
	protected CopyAsLinkAction doCreateCopyAsLinkAction(IEditorPart editorPart) {
		return new CopyAsLinkAction(editorPart,
									new ISelectionProvider() {
			
			public ISelection getSelection()
			{
				// The selection holds one IAdaptable that resolves each value only when the copy
				// action asks for it.
				return new StructuredSelection(new IAdaptable() {
				
					// URL gives getURL; Entry gives, for a revision, a fresh fetch of only the
					// NAME property at the URL without its revision, and otherwise the baseline
					// entry; the repository-client Project gives getProject; ICopyRPCLinkEnabled
					// gives a plain non-null Object as a marker; any other type gives null.
					public Object getAdapter(Class adapter)
					{
						if (adapter == URL.class)
							return getURL();
						else if (adapter == Entry.class)
						{
							if (isRevision()) {
								URL baseUrl = null;
								try {
									baseUrl = new URL(ResourceUtil.getUriWithoutRevision(getURL().toString()));
								} catch (MalformedURLException e) {
									// On a malformed URL the error is logged and baseUrl stays
									// null, and that null is what goes to fetch.
									RDMPlatform.log("com.ibm.rdm.ui.header", e); //$NON-NLS-1$
								}
								return FetchProperties.fetch(baseUrl, null, new QueryProperty[] { ResourceProperties.NAME });
							}
							return getResource();
						}
						else if (adapter == com.ibm.rdm.repository.client.Project.class)
							return getProject();
						else if (adapter == ICopyRPCLinkEnabled.class)
							return new Object();
						
						return null;
					}
					
				});
			}
			
			public void addSelectionChangedListener(ISelectionChangedListener listener)
			{
			}

			public void removeSelectionChangedListener(ISelectionChangedListener listener)
			{
			}

			public void setSelection(ISelection selection)
			{
			}
			
		}, true);
	}



	/**
	 * Looks up the repository by the name of the baseline entry's repository.
	 */
	protected Repository getRepository() {
		return RepositoryList.getInstance().getRepository(baseline.getBaselineEntry().getRepository().getName());
	}
}
