/*
 * Shows an overview of one repository resource in a sidebar, which fills in after an asynchronous
 * property fetch. The fetched entry first passes through any entry updaters supplied by the
 * editor. Then, on the UI thread, a draw2d figure tree is built inside a FigureCanvas: the name
 * and optional id, property rows, name/value rows from extensions, figures contributed by
 * extensions and attribute groups. The first fetch builds everything and sets initialized, while
 * later fetches only rewrite the name and the modified-on/modified-by rows through the shared
 * resourceHelper. A rename listener keeps the name label current, and dispose releases fonts, the
 * listener and the contributed figures.
 */
package com.ibm.rdm.ui.sidebar;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.client.api.User;
import com.ibm.rdm.emf.reference.ReferenceElement;
import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.listener.RenameEvent;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.DefaultFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.attribute.AttributeGroupsSidebarComposite;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.utils.EditorUtil;
import com.ibm.rdm.ui.utils.IEntryUpdater;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

public class OverviewSection extends SidebarSection {
	
	private Composite comp;

	private Font titleFont;
	
	/**
	 * Each array is a name at index 0 and a value at index 1, shown as property rows starting at
	 * nameValueExtensionPos.
	 */
	private List<String[]> nameValuesFromextensions = Collections.EMPTY_LIST;

	protected Resource resource;

	protected ResourceHelper resourceHelper;
		
	protected ResourceManager localResourceManager;

	private Figure propertiesFigure;

	private Label resourceName;

	/**
	 * Set only at the end of addContent; a finished fetch uses it to choose between building
	 * everything and updating in place.
	 */
	protected boolean initialized;

	/**
	 * Tags the modified-on row so updateResourceProperties can find it among the property figures.
	 */
	private static String MOD_ON_ID = "modOn"; //$NON-NLS-1$

	/**
	 * Tags the modified-by row for the same in-place update.
	 */
	private static String MOD_BY_ID = "modBy"; //$NON-NLS-1$

	/**
	 * Figures returned by overview extensions, kept so dispose can release each one.
	 */
	private List<OverviewExtensionFigure> customizations = new ArrayList();

		
	/**
	 * Field initializers run before this body, so resourceListener is already set when it is
	 * registered here.
	 */
	public OverviewSection() {
		localResourceManager = new LocalResourceManager(JFaceResources
				.getResources());
		ResourceChangeNotifier.getInstance().addListener(resourceListener);
		OverviewSectionActionService actionService = new OverviewSectionActionService();
		installService(ActionService.class, actionService);
	}
		
	private ResourceChangeListener resourceListener = new ResourceChangeListener.ResourceChangeListenerAdapter() {
		@Override
		public void repositoryChanged(ResourceEvent event) {
			doRepositoryChanged(event);
		}		
	};
	
	/**
	 * Reacts only to rename events of type 0 whose URL string equals this resource's URL;
	 * asyncExec moves the label change onto the UI thread whichever thread sent the event.
	 */
	protected void doRepositoryChanged(ResourceEvent event) {
		if (event.url != null && resource != null
				&& event.eventType == 0
				&& event.url.toString().equals(resource.getURL().toString())
				&& event instanceof RenameEvent) {
			final String newName = ((RenameEvent) event).getName();
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					resourceName.setText(newName);
				}
			});
		}
	}

	/**
	 * Only shows a loading title and starts the fetch; the real content is built when the fetch
	 * completes.
	 */
	protected void createContent(Composite parent) {
		this.comp = parent;
		
		
		setText(SidebarMessages.Overview_Loading_Title);
				
		resource = findAdapter(Resource.class);
		fetchResource();	
	}

	/**
	 * Completion path: the entry is passed through editor customizations, then a UI-thread
	 * runnable inside runWithLayout replaces resourceHelper and builds or updates the figures.
	 */
	protected void fetchResource() {
		Resource.ResourceFetchListener2 listener = new Resource.ResourceFetchListener2() {
			
			public void resourceFetchFinished(Entry result) {
				result = updateEntry(result);				
				refresh(result);
			}
			private void refresh(final Entry result) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {						
						runWithLayout(new Runnable() {
							public void run() {
								// Replaced on every fetch, so addContent and
								// updateResourceProperties always read the newest entry.
								resourceHelper = new DefaultResourceHelper(result, resource);						
								if (!initialized) {
									addContent();
								} else {
									updateResourceProperties();
								}
							}
						});
					}
				});
			}
			// Looks up updaters on the grandparent context and chains them, each receiving the
			// previous one's result; with no grandparent the entry is returned unchanged.
			private Entry updateEntry(Entry result) {
				//if we have any customizations, we run it by them before building the sidebar	
				UIContext<?> parent = getParent();
				if (parent != null) {
					parent = parent.getParent();
					if (parent != null) {
						List<IEntryUpdater> customEntryUpdaters = EditorUtil.getEditorCustomizations(parent, IEntryUpdater.class);
						for (IEntryUpdater helper : customEntryUpdaters) {
							result = helper.updateEntry(result);
						}
						return result;
					}
				}
				return result;
			}		
		};
		// These properties are what the helper's name, dates, creator and id read from.
		resource.scheduleFetch(listener,
				getFetchPropertiesHelper(), new QueryProperty[] {
						ResourceProperties.LAST_MODIFIED,
						ResourceProperties.LAST_MODIFIED_BY,
						ResourceProperties.URL, 						
						ResourceProperties.CONTENT_TYPE,
						ResourceProperties.CREATED,
						ResourceProperties.RESOURCE_CONTEXT_ID,
				ResourceProperties.NAME});
	}

	/**
	 * An IFetchPropertiesHelper customization on the grandparent context wins, otherwise the
	 * shared default is used.
	 */
	private IFetchPropertiesHelper getFetchPropertiesHelper() {
		UIContext<?> parent = getParent();
		if (parent != null) {
			parent = parent.getParent();
			if (parent != null) {
				IFetchPropertiesHelper editorCustomization = EditorUtil
						.getEditorCustomization(parent,
								IFetchPropertiesHelper.class);
				if (editorCustomization != null) {
					return editorCustomization;
				}
			}
		}
		return DefaultFetchPropertiesHelper.INSTANCE;
	}

	/**
	 * The project comes from an adapter if available, otherwise from the resource's project name
	 * (or one derived from its URL) looked up in the resource's repository.
	 */
	protected void addContent() {	
		// add content
		project = findAdapter(Project.class);
		if (project == null) {
			String projectName = "";  //$NON-NLS-1$
			projectName = resource.getProjectName();
			if (projectName == null) {
				projectName = ProjectUtil.getInstance().getProjectName(
						resource.getURL());
			}
			project = getRepository(resource).getProject(projectName);
		}

		Composite parent = comp;
		setText(primGetText());

		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();
		layout.marginWidth = 2;
		layout.marginHeight = 0;
		parent.setLayout(layout);

		// title + content figureCanvas-> the content for this sidebar section
		titleAndContent = new FigureCanvas(comp, SWT.V_SCROLL) {
			// The horizontal bar height is reserved only once content has a height, for example
			// (200, 0) is returned unchanged while (200, 50) becomes 50 plus the bar height.
			public Point computeSize(int wHint, int hHint, boolean changed) {
				Point pt = super.computeSize(wHint, hHint, changed);

				//Only reserve room for the horizontal scroll bar once the content has a height
				if (pt.y > 0) {
					int scrollbarHeight = getHorizontalBar().getSize().y;
					return new Point(pt.x, pt.y + scrollbarHeight);
				}
				return pt;
			}
		};

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		titleAndContent.setLayoutData(gd);

		layout = new GridLayout(1, false);
		layout.marginLeft = 4;
		titleAndContent.setLayout(layout);
		titleAndContent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));

		titleAndContent.setBackground(ColorConstants.white);

		// allow content to track the width of the container
		titleAndContent.getViewport().setContentsTracksHeight(true);
		titleAndContent.getViewport().setContentsTracksWidth(true);
		
		//force the layout of the canvas when the horizontal scrollbar appears
		titleAndContent.getViewport().getHorizontalRangeModel().addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event) {
				// An extent change means the horizontal range changed, so the canvas is laid out
				// again to fit.
				if(event.getPropertyName().equals("extent")) { //$NON-NLS-1$
					titleAndContent.layout();
				}
			}
		});

		RectangleFigure contentFigure = new RectangleFigure();
		contentFigure.setFill(true);
		contentFigure.setOpaque(true);
		contentFigure.setOutline(false);
		contentFigure.setBorder(new MarginBorder(4));
		contentFigure.setBackgroundColor(ColorConstants.white);

		ToolbarLayout contentLayout = new ToolbarLayout();
		contentLayout.setStretchMinorAxis(true);
		contentLayout.setSpacing(5);
		contentFigure.setLayoutManager(contentLayout);

		resourceName = new Label();
		resourceName.setText(resourceHelper.getResourceName());

		resourceName.setForegroundColor(ColorConstants.gray);
		resourceName.setLabelAlignment(PositionConstants.LEFT);
		resourceName.setFont(getTitleFont());

		// With an id, the name and "(id)" sit side by side, bottom-aligned, with the id two points
		// smaller in the same style and colour; without one, only the name is added.
		String resourceId = resourceHelper.getResourceId();
		if (resourceId == null) {
			contentFigure.add(resourceName);
		} else {
			Figure nameAndId = new Figure();
			ToolbarLayout tLayout = new ToolbarLayout(true);
			tLayout.setSpacing(4);
			tLayout.setMinorAlignment(ToolbarLayout.ALIGN_BOTTOMRIGHT);
			nameAndId.setLayoutManager(tLayout);

			nameAndId.add(resourceName);
			Label resourceIdLabel = new Label("(" + resourceId + ')'); //$NON-NLS-1$
			resourceIdLabel.setFont(EditorUtil.createFont(getTitleFont(),
					localResourceManager, -2, getTitleFont().getFontData()[0]
							.getStyle()));
			resourceIdLabel.setForegroundColor(resourceName
					.getForegroundColor());
			nameAndId.add(resourceIdLabel);
			contentFigure.add(nameAndId);
		}

		addPropertiesSection(contentFigure);

		// Hook for subclasses to add figures or controls; it does nothing here.
		primAddAdditionalContent(contentFigure, comp, titleAndContent);

		String contentType = primGetContentType();
		createContentExtensions(titleAndContent, contentFigure, contentType, project);

		titleAndContent.setContents(contentFigure);
		
		// Set last so a fetch arriving during the build still takes the full-build path.
		revalidate(comp);
		initialized = true;
	}
	
	/**
	 * Falls back to a content type derived from the URL when the resource has no MIME type.
	 */
	protected String primGetContentType() {
		String contentType = resource.getMimeType();
		if (contentType == null) {
			contentType = ProjectUtil.getInstance().getContentType(resource.getURL());
		}	
		return contentType;
	}
	
	@SuppressWarnings("unused") protected void primAddAdditionalContent(RectangleFigure contentFigure, Composite parentComp, FigureCanvas titleAndContent) {
	}
	
	protected String primGetText() {
		return SidebarMessages.Overview_Artifact_Title;
	}

	@SuppressWarnings("unused")
	private void addPropertiesSection(Figure figure) {

		propertiesFigure = new Figure();
		propertiesFigure.setBackgroundColor(ColorConstants.listBackground);
		propertiesFigure.setOpaque(true);
		ToolbarLayout layout = new ToolbarLayout();
		layout.setSpacing(5);
		propertiesFigure.setLayoutManager(layout);
		propertiesFigure.setBorder(new MarginBorder(0, 0, 10, 0));
		addProperties(propertiesFigure, new LayoutManagerFactory() {
			public AbstractLayout createLayout() {
				return new EntryLayout();
			}
		}, project);
		figure.add(propertiesFigure);
	}

	/**
	 * Row order is project, created, modified on, modified by, extension rows, then subclass rows.
	 * The primAdd methods add to the propertiesFigure field, which is the same figure passed in
	 * here. The default helper returns "" instead of null, so the created row always appears with
	 * it.
	 */
	protected void addProperties(Figure propertiesFigure,
			LayoutManagerFactory layout, Project project) {
		primAddProjectProperty(layout.createLayout());

		String createdTime = resourceHelper.getCreatedTime();
		if (createdTime != null) {
			propertiesFigure.add(new PropertyFigure(SidebarMessages.Created_On,
					createdTime, layout.createLayout()));
		}

		primAddModifiedOnProperty(layout.createLayout());
		primAddModifiedByProperty(layout.createLayout());

		// Remembers the index of the first extension row so setNameValueExtensions can replace
		// exactly those rows later.
		nameValueExtensionPos = propertiesFigure.getChildren().size();
		for (String[] nameValueExtension : nameValuesFromextensions) {
			propertiesFigure.add(new PropertyFigure(nameValueExtension[0],
					nameValueExtension[1], layout.createLayout()));
		}

		primAddAdditionalProperties(propertiesFigure, layout);
	}

	protected void primAddProjectProperty(AbstractLayout layout) {
		
		propertiesFigure.add(new PropertyFigure(SidebarMessages.Project, resourceHelper.getResourceLocation(), layout));
	}

	protected void primAddModifiedOnProperty(AbstractLayout layout) {
		propertiesFigure.add(new PropertyFigure(
				SidebarMessages.Modified_On, resourceHelper
						.getLastModifiedTime(), layout, MOD_ON_ID));
	}

	protected void primAddModifiedByProperty(AbstractLayout layout) {
		propertiesFigure.add(new PropertyFigure(SidebarMessages.Modified_By,
				resourceHelper.getUserLastModified(), layout, MOD_BY_ID));
	}

	@SuppressWarnings("unused")
	protected void primAddAdditionalProperties(Figure propertiesFigure, LayoutManagerFactory layout) {
	}

	private Repository getRepository(Resource resource) {
		return RepositoryList.getInstance().findRepositoryForResource(resource.getURL());
	}
	
	/**
	 * Built lazily as the shell font one point larger and bold, and owned by localResourceManager
	 * so dispose frees it.
	 */
	private Font getTitleFont(){
		if (titleFont == null) {
			FontData fd = comp.getShell().getFont().getFontData()[0];
			FontData newData = new FontData(fd.getName(), fd.getHeight() + 1, fd.getStyle() | SWT.BOLD);
			titleFont = localResourceManager.createFont(FontDescriptor.createFrom(newData));
		}
		return titleFont;
	}

	
	/**
	 * Lays out a two-column property row in which the first column gets a fixed fraction of the
	 * visible viewport width.
	 */
	static class EntryLayout extends AbstractLayout {
		
		private float percentForFirstColumn;

		public EntryLayout() {
			this(.40f);
		}
	
		public EntryLayout(float percentForFirstColumn) {
			this.percentForFirstColumn = percentForFirstColumn;
		}
		
		/**
		 * Children are unioned, giving the larger width and height rather than a sum, then insets
		 * are added and the border's preferred size is included.
		 */
		@SuppressWarnings("unchecked") 
		protected Dimension calculatePreferredSize(IFigure container, int wHint,
				int hHint) {
			Dimension result = new Dimension();

			List children = container.getChildren();
			for (Iterator iter = children.iterator(); iter.hasNext();) {
				IFigure child = (IFigure) iter.next();
				result.union(child.getPreferredSize());
			}
			result.expand(container.getInsets().getWidth(), container
					.getInsets().getHeight());
			return result.union(getBorderPreferredSize(container));
		}

		@SuppressWarnings("unchecked") 
		public void layout(IFigure container) {
			Rectangle rect = container.getClientArea();
			int visWidth = rect.width;
			IFigure parent = container.getParent();
			while (!(parent instanceof Viewport) && (parent != null))
				parent = parent.getParent();
			
			if (parent != null) {
				visWidth = ((Viewport)parent).getBounds().width;
			}
			
			int count = container.getChildren().size();

			if (count == 1) {
				IFigure child1 = (IFigure) container.getChildren().get(0);
				child1.setBounds(rect);
			} else {				
				int forty = (int) (visWidth * percentForFirstColumn);
				int sixty = rect.width - forty;

				IFigure child1 = (IFigure) container.getChildren().get(0);
				child1.setBounds(rect.getResized(-sixty-5, 0));
				IFigure child2 = (IFigure) container.getChildren().get(1);
				child2.setBounds(rect.getResized(-forty-5, 0).translate(
						forty+5, 0));
			}
		}
	}

	public interface LayoutManagerFactory {
		AbstractLayout createLayout();
	}

	protected interface ResourceHelper {
		String getResourceName();

		String getCreatedTime();

		String getResourceLocation();

		String getLastModifiedTime();

		String getUserLastModified();

		Entry getEntry();

		String getResourceId();
	}

	/**
	 * Every getter returns "" for missing data except getResourceId, which returns null so
	 * addContent shows the name alone.
	 */
	private static class DefaultResourceHelper implements ResourceHelper {
		protected Entry entry;

		protected Project project;

		/**
		 * Builds its own project from the resource's project name and repository, separate from
		 * the section's project field.
		 */
		public DefaultResourceHelper(Entry entry, Resource resource) {
			this.entry = entry;
			String projectName = resource.getProjectName();
			Repository repo = RepositoryList.getInstance().findRepositoryForResource(resource.getURL());
			this.project = Factory.createProject(repo, projectName);
		}

		/**
		 * toLocaleString formats the date in the JVM default locale.
		 */
		public String getLastModifiedTime() {
			return (entry != null && entry.getLastModifiedDate() != null ? entry
					.getLastModifiedDate().toLocaleString()
					: ""); //$NON-NLS-1$
		}

		public String getCreatedTime() {
			return (entry != null && entry.getCreatedDate() != null ? entry
					.getCreatedDate().toLocaleString() : ""); //$NON-NLS-1$
		}

		public String getResourceLocation() {
			return (entry != null && project != null ? project.getName()
					: ""); //$NON-NLS-1$
		}

		public String getResourceName() {
			String name = (entry != null ? entry.getShortName() : ""); //$NON-NLS-1$
			if (name == null) {
				name = ""; //$NON-NLS-1$
			}

			return name;
		}

		public String getResourceId() {
			return (entry == null ? null : entry.getArtifactId());

		}

		/**
		 * Prefers the project member's display name, then the raw user id, else ""; the property
		 * is read only after getLastModifiedBy confirms a modifier exists.
		 */
		public String getUserLastModified() {
			String retVal = ""; //$NON-NLS-1$
			if (entry != null && entry.getLastModifiedBy() != null) {
				User user = entry
						.getProperty(ResourceProperties.LAST_MODIFIED_BY);
				com.ibm.rdm.repository.client.User projectUser = project
						.getUser(user.getUserId());
				if (projectUser != null) {
					retVal = projectUser.getName();
				} else if (user.getUserId() != null) {
					retVal = user.getUserId();
				}
			}
			return retVal;
		}

		public Entry getEntry() {
			return entry;
		}

	}
	
	/**
	 * Releases everything this section created: fonts and images from the local manager, the
	 * notifier registration and each contributed figure.
	 */
	public void dispose() {
		super.dispose();
		localResourceManager.dispose();
		ResourceChangeNotifier.getInstance().removeListener(resourceListener);
		for (OverviewExtensionFigure figure : customizations) {
			figure.dispose();
		}
	}

	private FigureCanvas titleAndContent;
	private Project project;
	private int nameValueExtensionPos;
	
	/**
	 * Disposes every child control of comp, but rebuilds only if content was already built once,
	 * since an earlier build would have no fetched entry.
	 */
	public void refresh() {
		for (Control c : comp.getChildren()) {
			c.dispose();
		}
		revalidate(comp);
		if (initialized) {
			addContent();
		}
		comp.layout(true);
		titleAndContent.getViewport().invalidateTree();
	}
	
	protected void refreshPropertiesVisual() {
		titleAndContent.getViewport().invalidateTree();
	}
	
	/**
	 * Touches only the name and the two tagged rows; the project, created and extension rows keep
	 * their first values.
	 */
	protected void updateResourceProperties() {
		resourceName.setText(resourceHelper.getResourceName());
		for (Object obj : propertiesFigure.getChildren()) {
			if (obj instanceof PropertyFigure) {
				PropertyFigure figure = (PropertyFigure) obj;
				if (MOD_ON_ID.equals(figure.getId())) {
					figure.setValue(resourceHelper.getLastModifiedTime());
				} else if (MOD_BY_ID.equals(figure.getId())) {
					figure.setValue(resourceHelper.getUserLastModified());
				}
			}
		}
	}	
	
	/**
	 * Extensions are offered only when an editor adapter exists, and attribute groups need both an
	 * element and a command stack.
	 */
	protected void createContentExtensions(Composite composite, Figure figure, String contentType, Project project){	
		Element element = findAdapter(Element.class);
		CommandStack commandStack = findAdapter(CommandStack.class);
		
		//Reference elements get the wrapper MIME type unless the content type is the glossary one.
		if( element instanceof ReferenceElement && !MimeTypeRegistry.GLOSSARY.getMimeType().equals( contentType ) ) {
			contentType = MimeTypeRegistry.WRAPPER.getMimeType();
		}
		
		IEditorPart editor = findAdapter(IEditorPart.class);
		if (editor != null) {
			List<OverviewExtension> extensions = CustomizationRegistry
					.getInstance().getOverviewExtensions();				
			Font font = getTitleFont();
	
			for (OverviewExtension extension : extensions) {
				OverviewExtensionFigure customFigure = extension
						.contributeOverviewExtension(contentType, project,
								editor, composite, figure, font);
				if (customFigure != null) {
					customizations.add(customFigure);
				}
			}
		}
		
		if( (element != null) & (commandStack != null))  {
			
			Label attTitle = new Label();
			attTitle.setText(SidebarMessages.OverviewSection_Attribute_Groups); 

			attTitle.setForegroundColor(ColorConstants.gray);
			attTitle.setLabelAlignment(PositionConstants.LEFT);
			attTitle.setFont(getTitleFont());
			figure.add(attTitle);
			
			figure.add(new AttributeGroupsSidebarComposite(composite, SWT.NONE, element, commandStack, contentType, project));
		}
	}

	/**
	 * Each removal at nameValueExtensionPos shifts the next old row into that index. For example,
	 * with position 4 and two old rows, index 4 is removed twice and the new rows are inserted
	 * from 4 onward. Before content exists, or with refreshUI false, only the list is stored for
	 * the next addContent. Relayout runs only when the new list is non-empty.
	 */
	public void setNameValueExtensions(List<String[]> overviewSectionNameValueExtensions, boolean refreshUI) {
		if (refreshUI && propertiesFigure != null) {
			for (int i = 0; i < nameValuesFromextensions.size(); i++) {
				propertiesFigure.remove((IFigure) propertiesFigure.getChildren().get(nameValueExtensionPos));
			}
		}
		this.nameValuesFromextensions = overviewSectionNameValueExtensions;
		if (refreshUI && propertiesFigure != null ) {
			if (overviewSectionNameValueExtensions.size() != 0) {
				int i = nameValueExtensionPos;
				for (String[] nameValueExtension : nameValuesFromextensions) {
					propertiesFigure.add(new PropertyFigure(nameValueExtension[0], nameValueExtension[1], new EntryLayout()), i++);
				}
				comp.layout(true);
				titleAndContent.getViewport().invalidateTree();
			}
		}
	}
}
