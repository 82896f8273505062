/*
 * Supplies the project-specific content of the sidebar overview. fetchResource resolves the
 * project and builds the content once, or only updates the properties on later calls.
 * Extension-contributed properties get their figures added at once, then load their values in a
 * background job and push them to those figures on the UI thread. Project members appear with a
 * default thumbnail first. A background job fetches their photos through the injected
 * UserImageFetcher and swaps them in on the UI thread while the container is still alive. Photo
 * images are tracked in userImages so refresh can destroy them, and repository events are
 * forwarded to the contributed properties.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.client.api.ClientFactory;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.sidebar.OverviewSection;
import com.ibm.rdm.ui.sidebar.SidebarMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class ProjectOverviewSection extends OverviewSection {

	public static interface UserImageFetcher {
		public ImageDescriptor fetchUserImage(String photo, Repository repository, int width, int height);
	}

	/**
	 * Scaled to 40x40, the same size requested from the fetcher, and used for any member whose
	 * getPhoto() is null so that every thumbnail has the same size.
	 */
	private static final ImageDescriptor DEFAULT_USER_PHOTO = ImageDescriptor.createFromImageData(Icons.DEFAULT_USER_IMAGE.getImageData().scaledTo(40, 40));

	/**
	 * May be null; in that case no photo job is scheduled and every member keeps the default
	 * thumbnail.
	 */
	private UserImageFetcher userImageFetcher;
	private Project project;
	/**
	 * The default user icon created through localResourceManager and set as each member's initial
	 * thumbnail before any photo arrives.
	 */
	private Image userImage;
	/**
	 * Descriptors of images created for member photos. Being a set, each descriptor is held once,
	 * and refresh destroys each one through localResourceManager before clearing the set.
	 */
	private Set<ImageDescriptor> userImages = new HashSet<ImageDescriptor>(); 
	/**
	 * Every property created by the contributed providers, kept so that doRepositoryChanged can
	 * forward events to them.
	 */
	private List<IProjectOverviewSectionProperty> contributedProperties = new ArrayList<IProjectOverviewSectionProperty>();
	
	/**
	 * A project has only a name here; every other resource attribute is reported as null, and the
	 * name is read from the project field at call time.
	 */
	private class ProjectResourceHelper implements ResourceHelper {

		public String getResourceId() {
			return null;
		}

		public String getResourceName() {
			return project.getName();
		}

		public String getResourceLocation() {
			return null;
		}

		public String getCreatedTime() {
			return null;
		}

		public String getLastModifiedTime() {
			return null;
		}

		public String getUserLastModified() {
			return null;
		}
		
		public Entry getEntry(){
			return null;
		}

	}
	
	public ProjectOverviewSection(UserImageFetcher userImageFetcher) {
		this.userImageFetcher = userImageFetcher;
	}

	/**
	 * The project is re-resolved from the resource's repository and project name on every call.
	 * The initialized flag decides the path: the first call builds the whole content, and later
	 * calls only update the resource properties.
	 */
	protected void fetchResource() {
		project = ClientFactory.INSTANCE.createProject(resource.getRepository().getJFSRepository(), resource.getProjectName());
		resourceHelper = new ProjectResourceHelper();
		if(!initialized){
			addContent();
		} else {
			this.updateResourceProperties();
		}
	}
	
	/**
	 * Photo images are destroyed before the superclass refresh, so images from the previous member
	 * list are released before anything is rebuilt.
	 */
	public void refresh() {
		for(ImageDescriptor imgDesc : userImages) {
			localResourceManager.destroyImage(imgDesc);
		}
		userImages.clear();
		
		super.refresh();
	}

	protected String primGetContentType() {
		return MimeTypeRegistry.PROJECT.getMimeType();
	}
	
	protected String primGetText() {
		return SidebarMessages.Overview_Project_Title;
	}

	/**
	 * The project overview shows no project, modified-on or modified-by rows, so these three hooks
	 * add nothing.
	 */
	protected void primAddProjectProperty(AbstractLayout layout) {
		// Do nothing
	}
	
	protected void primAddModifiedOnProperty(AbstractLayout layout) {
		// Do nothing
	}
	
	protected void primAddModifiedByProperty(AbstractLayout layout) {
		// Do nothing
	}
	
	/**
	 * Each provider loaded by the plugin creates properties for the project. Every property's
	 * figures are added at once, and its values are filled in later by a job.
	 */
	protected void primAddAdditionalProperties(Figure propertiesFigure, LayoutManagerFactory layout) {
		List<IProjectOverviewSectionPropertyProvider> providers = RDMUIExplorerPlugin.getDefault().loadContributedProjectOverviewSectionPropertyProviders();

		for(IProjectOverviewSectionPropertyProvider provider : providers){
			for(final IProjectOverviewSectionProperty contributedProperty : provider.createProperties(project)){
				contributedProperties.add(contributedProperty);
				final IFigure[] contributedFigures = contributedProperty.createPropertyFigures(layout);
				
				for(IFigure figure : contributedFigures){
					propertiesFigure.add(figure);
				}
				
				// The job is scheduled with a 500 ms delay. loadValues runs off the UI thread,
				// then the figures are updated through asyncExec because draw2d figures must be
				// changed on the display thread.
				new Job("Load properties for " + contributedProperty.getClass().getName()) {
					protected IStatus run(IProgressMonitor monitor) {
						contributedProperty.loadValues();
						
						Display.getDefault().asyncExec(new Runnable(){
							public void run(){
								// The position is the figure's index in the array returned by
								// createPropertyFigures; for three figures, update is called with
								// 0, 1 and 2.
								int position = 0;
								for(IFigure figure : contributedFigures){
									contributedProperty.update(figure, position++);
								}
								refreshPropertiesVisual();
							}
						});
						
						return Status.OK_STATUS;
					}
				}.schedule(500);
			}
		}
	}
	
	protected void primAddAdditionalContent(RectangleFigure contentFigure, final Composite parentComp,FigureCanvas titleAndContent) {
		Label projectMembers = new Label();
		projectMembers.setText(SidebarMessages.Project_Members);
		projectMembers.setForegroundColor(ColorConstants.gray);
		projectMembers.setLabelAlignment(PositionConstants.LEFT);
		contentFigure.add(projectMembers);
		// Members come from the repository-level project looked up by name, a different type from
		// the client API project held in the field.
		contentFigure.add(createProjectMembersSection(resource.getRepository().getProject(project.getName()), parentComp, titleAndContent));
	}

	/**
	 * Creates one ProjectMemberFigure per user, in getUsers order, each showing the default image.
	 * The figures array is indexed like users so the photo job can find each user's figure.
	 */
	private Figure createProjectMembersSection(final com.ibm.rdm.repository.client.Project project, Control parent, final Control container) {
		ProjectMembersFigure projectMembersFigure = new ProjectMembersFigure(parent);
		userImage = localResourceManager.createImage(Icons.DEFAULT_USER_IMAGE);
		
		final User[] users = project.getUsers();
		final ProjectMemberFigure[] figures = new ProjectMemberFigure[users.length];
		int i = 0;
		
		for(final User user : users) {
			final ProjectMemberFigure figure = figures[i++] = new ProjectMemberFigure(user, project.getName(), localResourceManager);
			figure.setThumbnailImage(userImage);
			projectMembersFigure.contents.add(figure);
		}
		
		if(userImageFetcher != null){
			new Job("Load User Images") {
				protected IStatus run(IProgressMonitor monitor) {
					Repository repo = project.getRepository();
					int i = 0;
					for(final User user : users) {
						// Checked before each user, so the job stops with a cancel status as soon
						// as the container is disposed.
						if (container.isDisposed())
							return Status.CANCEL_STATUS;
						final ImageDescriptor imageDesc = user.getPhoto() == null ? DEFAULT_USER_PHOTO
								: userImageFetcher.fetchUserImage(user.getPhoto(), repo, 40, 40);
						// figures are indexed like users, so advance for every user
						final ProjectMemberFigure fig = figures[i++];
						// A null descriptor from the fetcher leaves that member's default
						// thumbnail in place.
						if(imageDesc != null) {
							Display.getDefault().asyncExec(new Runnable(){
								public void run(){
									// Checked again because the runnable runs later, after the
									// container may have been disposed.
									if (container.isDisposed())
										return;
									// The descriptor is recorded before the image is created so
									// that the next refresh destroys it.
									userImages.add(imageDesc);
									Image image = localResourceManager.createImage(imageDesc);
									fig.setThumbnailImage(image);
								}
							});
						}
					}
					return Status.OK_STATUS;
				}
			}.schedule();
		}
		
		return projectMembersFigure;
	}

	/**
	 * The superclass handles the event first, then the event is passed to each contributed
	 * property in creation order.
	 */
	protected void doRepositoryChanged(ResourceEvent event) {
		super.doRepositoryChanged(event);
		
		for(IProjectOverviewSectionProperty contributedProperty : contributedProperties){
			contributedProperty.handleRepositoryChangeEvent(event);
		}
	}
	
}
