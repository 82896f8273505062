/*
 * Shows, in a sidebar pane, the outgoing and incoming links of the resource open in the editor,
 * plus sections from contributed providers, with toolbar menus to create, sort, filter, highlight
 * and refresh links. Link data is gathered off the UI thread by two Eclipse Jobs: PopulateLinksJob
 * loads everything and PopulateOutgoingLinksJob loads only outgoing links. Each job builds a fresh
 * OutgoingLink or IncomingLink list and then posts a rebuild of the Draw2d figures to the display
 * thread. The jobs and the figure rebuilds synchronize on the shared lock object, and the link
 * lists are replaced as a whole rather than edited. Loading waits until the editor part has opened
 * and the sidebar is visible; after that, link-change events from the outgoing helper refresh only
 * the outgoing side. Type filtering, grouping by project and the sort radio actions are applied
 * each time the figures are rebuilt from the cached lists.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.util.IMimeTypeProvider;
import com.ibm.rdm.core.util.INameProvider;
import com.ibm.rdm.core.util.Pair;
import com.ibm.rdm.draw2d.PatchedToolbarLayout;
import com.ibm.rdm.linking.AbstractLinkSidebarSectionProvider;
import com.ibm.rdm.linking.ILinkSectionCustomizer;
import com.ibm.rdm.linking.LinkSidebarSectionProviderUtil;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.actions.AbstractLinksIncomingHelper;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.linking.actions.CreateArtifactLinkAction;
import com.ibm.rdm.linking.actions.IncomingLinksGrouperSorter;
import com.ibm.rdm.linking.actions.LinkUtil;
import com.ibm.rdm.linking.actions.LinksChangeListener;
import com.ibm.rdm.linking.actions.LinksIncomingHelper;
import com.ibm.rdm.linking.actions.ManageArtifactLinksAction;
import com.ibm.rdm.linking.actions.ManageLinksAction;
import com.ibm.rdm.linking.actions.OutgoingLinksGrouperSorter;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.impl.ResourceImpl;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.utils.DefaultFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.repository.client.utils.URLRedirectorFactory;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.util.ReviewServerUtil;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.editor.IGotoFragment;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.highlight.Highlight;
import com.ibm.rdm.ui.gef.highlight.HighlightEntry;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.utils.EditorUtil;
import com.ibm.rdm.ui.utils.RPCUtil;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;
import com.ibm.rdm.ui.widget.SidebarContentComposite;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToggleButton;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Composite for the Links tab in the sidebar.
 */
public class LinksSidebarComposite extends SidebarContentComposite {

	/**
	 * The grouping for each list comes only from that list's toggle button. With NO_GROUPING, link
	 * figures go straight into the list figure; with GROUP_BY_PROJECT, each group gets its own
	 * sub-header figure.
	 */
	public static enum Grouping {
		NO_GROUPING, GROUP_BY_PROJECT
	}

	/**
	 * Derived from which sort radio action is checked. NO_SORTING is returned only when none of
	 * the three actions is checked.
	 */
	public static enum Sorting {
		NO_SORTING, SORT_BY_ARTIFACT_NAME, SORT_BY_ARTIFACT_TYPE, SORT_BY_DATE_LAST_MODIFIED
	}

	/**
	 * Set when the workbench reports partOpened for this pane's editor part.
	 * sidebarVisibilityChanged does nothing until this is true.
	 */
	private boolean opened = false;

	/**
	 * Guards the first full populateView so it runs once. Later visibility changes only refresh
	 * the outgoing links.
	 */
	private boolean loaded = false;

	protected MenuManager sortMenuManager;

	protected IAction sortArtifactNameAction;

	private IAction sortArtifactTypeAction;

	protected IAction sortDLMAction;

	/**
	 * The filter link types currently checked. initialize sets it to all types, and the filter
	 * panel replaces it on each change. Both isFilteredIn overloads read it, so it must be set
	 * before any figure is built.
	 */
	private List<FilterLinkType> includedTypes;

	/**
	 * Top-level outgoing group. Its description figure holds either OutgoingLinkFigures directly
	 * or one LinksGroupFigure per group, and refreshOutgoingSources and setLinksTitles handle both
	 * shapes.
	 */
	private LinksGroupFigure outgoingLinksListFigure;

	/**
	 * Stays null when an editor customization hides incoming links.
	 */
	private LinksGroupFigure incomingLinksListFigure;

	/**
	 * Maps each visible contributed provider to its group figure. It is null until createContents
	 * runs, which is why every reader checks for null.
	 */
	private Map<AbstractLinkSidebarSectionProvider, LinksGroupFigure> sectionProviderLinksListFigures;

	private LinkFilterComposite linkFilterComposite;

	/**
	 * doPopulateOutgoingView replaces this field with a new list instead of changing it in place.
	 * Titles, link counts and highlight-all all read whichever list is current.
	 */
	protected List<OutgoingLink> outgoingLinks = Collections.synchronizedList(new ArrayList<OutgoingLink>());

	/**
	 * doPopulateIncomingView replaces this field with a new list, in the same way as the outgoing
	 * side.
	 */
	private List<IncomingLink> incomingLinks = Collections.synchronizedList(new ArrayList<IncomingLink>());

	/**
	 * Drop-down menu of the Create tool item. updateActions removes the element-link entry and may
	 * reinsert it each time the menu is opened.
	 */
	protected MenuManager createMenuManager;

	protected IAction createArtifactLinkAction;

	protected IAction createElementLinkAction;

	private ManageArtifactLinksAction manageArtifactLinksAction;
	
	/**
	 * The id by which updateActions removes the element-link action from the create menu.
	 */
	protected static String createElementLinkId = "create element link"; //$NON-NLS-1$
	
	/**
	 * Looked up lazily by getManageLinksAction and cached once found. While it is null, each call
	 * tries the lookup again.
	 */
	private ManageLinksAction manageLinksAction = null;

	/**
	 * The anchor before which updateActions reinserts the element-link action.
	 */
	protected static String createSeparatorId = "create separator"; //$NON-NLS-1$

	protected ToolItem createToolItem;

	protected FigureCanvas linkCanvas;

	protected LinksSidebarSection section;

	/**
	 * Kept so that a new full load can cancel the previous job and handleDispose can abort it.
	 */
	protected PopulateLinksJob populateLinksJob;

	/**
	 * Same role as populateLinksJob, but for outgoing-only refreshes.
	 */
	protected PopulateOutgoingLinksJob populateOutgoingLinksJob;

	/**
	 * Used without null checks throughout. It supplies the outgoing links, resolved URIs, source
	 * names, prefixes and highlight ids.
	 */
	protected AbstractLinksOutgoingHelper outgoingHelper;

	/**
	 * May be null. In that case no incoming links are fetched or drawn, and setLinksTitles skips
	 * the incoming header.
	 */
	private AbstractLinksIncomingHelper incomingHelper;

	/**
	 * The shared monitor. The jobs hold it while fetching, and createOutgoingLinks and
	 * createIncomingLinks hold it while clearing and refilling figures, so a rebuild and a fetch
	 * never run at the same time.
	 */
	Object lock = new Object();

	/**
	 * Created only when an editor customization supplies a URLRedirectorFactory. When it is null,
	 * both normalize overloads return their argument unchanged.
	 */
	private URLRedirector urlRedirector;

	/**
	 * The first IFetchPropertiesHelper customization, or the default instance.
	 * doPopulateOutgoingView uses it to fetch the properties of all targets in one batch.
	 */
	protected IFetchPropertiesHelper fetchPropertiesHelper;

	protected IncomingLinksGrouperSorter incomingGrouperSorter;
	
	protected OutgoingLinksGrouperSorter outgoingGrouperSorter;

	/**
	 * The selected state of this button is the only input to getCurrentOutgoingGroupingMethod.
	 */
	protected ToggleButton groupOutgoingByProjectButton;

	/**
	 * The selected state of this button is the only input to getCurrentIncomingGroupingMethod.
	 */
	protected ToggleButton groupIncomingByProjectButton;

	/**
	 * Constructor.
	 */
	public LinksSidebarComposite(Composite parent, AbstractLinksOutgoingHelper outgoingHelper,
			AbstractLinksIncomingHelper incomingHelper, LinksSidebarSection section) {
		// The inherited part field is read a few lines below, so it must already be set when the
		// super constructor returns.
		super(parent, section);
		this.section = section;
		this.outgoingHelper = outgoingHelper;
		this.incomingHelper = incomingHelper;
		
		// create the grouper sorter instances
		incomingGrouperSorter = new IncomingLinksGrouperSorter();
		// The outgoing grouper-sorter is given the outgoing helper; the incoming one takes no
		// helper.
		outgoingGrouperSorter = new OutgoingLinksGrouperSorter(outgoingHelper);

		URLRedirectorFactory redirectorFactory = EditorUtil.getEditorCustomization(part
				.getEditorInput(), URLRedirectorFactory.class);
		// Without a factory there is no redirector, and normalize becomes a no-op.
		if (redirectorFactory != null) {
			urlRedirector = redirectorFactory.create(getResourceURL());
		}

		List<IFetchPropertiesHelper> fetchPropertiesHalpers = EditorUtil.getEditorCustomizations(part.getEditorInput(),
				IFetchPropertiesHelper.class);
		// Only the first customization is used; any further ones are ignored.
		fetchPropertiesHelper = fetchPropertiesHalpers.isEmpty() ? DefaultFetchPropertiesHelper.INSTANCE
				: fetchPropertiesHalpers.get(0);
		
		// Runs last because addLinksListener needs outgoingHelper and section, which are assigned
		// above.
		initialize();
	}
	
	/**
	 * Reports a preferred height that also leaves room for the horizontal scrollbar, so the
	 * scrollbar does not cover the last row. For example, content 200 pixels high with a 17-pixel
	 * bar asks for 217. A zero height is returned unchanged, so an empty canvas stays collapsed.
	 */
	protected class LinksCanvas extends FigureCanvas {
		protected LinksCanvas(Composite parent) {
			super(parent);
		}
		
		public Point computeSize(int wHint, int hHint, boolean changed) {
			Point pt = super.computeSize(wHint, hHint, changed);
			
			// add space for horizontal scrollbar
			if (pt.y > 0) {
				int scrollbarHeight = getHorizontalBar().getSize().y;
				return new Point(pt.x, pt.y + scrollbarHeight);
			}
			return pt;
		}
	}

	/**
	 * Checks in a fixed order: placeholder, then external, then unknown mime type, then a
	 * mime-type match. For example, a target whose mime type has no checked filter type falls
	 * through the loop and returns false, so createOutgoingLinkFigure builds no figure for it.
	 */
	protected boolean isFilteredIn(OutgoingLink outLink) {
		if (LinkUtil.isPlaceholderLink(outLink.target.getLink())) {
			// Placeholder targets are filtered based on
			// whether they have a specific filter type
			FilterLinkCategory category = FilterLinkCategory.getFilterCategory(FilterLinkCategory.CategoryType.PLACEHOLDER);
			// The first type of the category stands for the whole category, so the category must
			// have at least one type.
			FilterLinkType type = category.getFilterLinkTypes().get(0);
			return includedTypes.contains(type);
		}

		// The URI as resolved by the helper, not the raw link, decides whether the link counts as
		// external.
		URI uri = outgoingHelper.getResolvedURI(outLink.target.getLink());
		if (DocumentUtil.isExternalURI(uri)) {
			// External links are filtered based on
			// whether they have a specific filter type
			FilterLinkCategory category = FilterLinkCategory.getFilterCategory(FilterLinkCategory.CategoryType.EXTERNAL);
			FilterLinkType type = category.getFilterLinkTypes().get(0);
			return includedTypes.contains(type);
		}

		MimeType mimeType = outLink.target.getMimeType();

		if (mimeType == null) {
			// Never filter out links of unknown mime type
			return true;
		}

		// Included filter types with a null mime type belong to the placeholder and external
		// categories handled above, so they are skipped here.
		for (Iterator<FilterLinkType> iter = includedTypes.iterator(); iter.hasNext();) {
			FilterLinkType type = iter.next();
			MimeType filterType = type.getMimeType();
			if (filterType == null)
				continue;
			if (filterType.equals(mimeType)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Incoming links have no placeholder or external special case. Here a null mime type
	 * matches no filter type, and filter types with a null mime type are skipped just as they
	 * are for outgoing links.
	 */
	protected boolean isFilteredIn(IncomingLink inLink) {

		// No placeholder or external category is checked on this side, so such links are shown
		// only if their mime type matches a checked type.
		MimeType mimeType = inLink.getMimeType();
		for (Iterator<FilterLinkType> iter = includedTypes.iterator(); iter.hasNext();) {
			FilterLinkType type = iter.next();
			MimeType filterType = type.getMimeType();
			if (filterType == null)
				continue;
			if (filterType.equals(mimeType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The active workbench window must exist here. The page can be null, and each caller checks
	 * for that.
	 */
	private IWorkbenchPage getWorkbenchPage() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return window.getActivePage();
	}

	/**
	 * Updates the sources of existing figures in place without rebuilding them. Each top-level
	 * child is either a group, whose children are searched, or a single figure, which is wrapped
	 * in a one-element list. The two shapes are handled by the same inner loop.
	 */
	protected void refreshOutgoingSources(List<AbstractLinksOutgoingHelper.CachedLink> cachedLinks) {
		if (outgoingLinksListFigure == null)
			return;

		for (Object child : outgoingLinksListFigure.getDescriptionFigure().getChildren()) {
			List<?> links = child instanceof LinksGroupFigure ? ((LinksGroupFigure) child).getDescriptionFigure()
					.getChildren() : Collections.singletonList(child);
			for (Object link : links) {
				// The cast requires every non-group child to be an OutgoingLinkFigure, which
				// createOutgoingLinks guarantees.
				OutgoingLinkFigure figure = (OutgoingLinkFigure) link;
				for (AbstractLinksOutgoingHelper.CachedLink cachedLink : cachedLinks) {
					// equals is called on the cached id, so a figure whose element id is null
					// matches nothing. A figure that matches several cached links is refreshed
					// once for each.
					String linkId = outgoingHelper.getElementId(figure.getLink().target.link);
					if (cachedLink.linkElementId.equals(linkId)) {
						figure.refreshSource(cachedLink);
					}
				}
			}
		}
	}

	/**
	 * Events that arrive while the sidebar is hidden are dropped. The next
	 * sidebarVisibilityChanged(true) repopulates the outgoing side instead. The event-based
	 * callbacks react only to LINK change events, and only the event-based linksChanged reapplies
	 * highlight-all.
	 */
	protected void addLinksListener() {
		outgoingHelper.addLinksChangeListener(new LinksChangeListener() {
			public void linksChanged() {
				if (section.isSidebarVisible()) {
					populateOutgoingView();
				}
			}

			public void linksSourceModified(List<AbstractLinksOutgoingHelper.CachedLink> cachedLinks) {
				if (section.isSidebarVisible()) {
					refreshOutgoingSources(cachedLinks);
				}
			}

			public void linksChanged(LinkChangeEvent event) {
				if (section.isSidebarVisible()
						&& event.getChangeType().equals(LinkChangeEvent.LinkChangeType.LINK)) {
					populateOutgoingView();
					if(isHighlightAllActive()) {
						highlightAll();
					}
				}
			}

			public void linksSourceModified(LinkChangeEvent event, List<AbstractLinksOutgoingHelper.CachedLink> cachedLinks) {
				if (section.isSidebarVisible()
						&& event.getChangeType().equals(LinkChangeEvent.LinkChangeType.LINK)) {
					refreshOutgoingSources(cachedLinks);
				}
			}
		});
	}

	/**
	 * Registers the listeners and the initial filter state of the Links pane.
	 */
	protected void initialize() {
		addLinksListener();

		// Every filter type starts out checked, so all links are shown until the user filters.
		includedTypes = FilterLinkCategory.getAllFilterLinkTypes();

		Color bg = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
		setBackground(bg);

		// The part listener needs a page. If no page is active yet, a page listener waits for the
		// first page to open and registers the part listener then.
		IWorkbenchPage workbenchPage = getWorkbenchPage();
		if (workbenchPage != null) {
			addPartListener(workbenchPage);
		} else {
			final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IPageListener pageListener = new IPageListener() {
				public void pageActivated(IWorkbenchPage workbenchPage) {
				}

				public void pageClosed(IWorkbenchPage workbenchPage) {
				}

				public void pageOpened(IWorkbenchPage workbenchPage) {
					addPartListener(workbenchPage);
					// Removing itself inside the callback makes the page listener fire once.
					window.removePageListener(this);
				}
			};
			window.addPageListener(pageListener);
		}
	}

	protected void fillToolBar(ToolBar toolBar) {
		// The sort actions must exist before any rebuild calls getCurrentSortingMethod, and
		// createCreateActions must build createMenuManager before the create tool item's listener
		// can show it.
		createToolActions();
		createCreateActions();
		createCreateToolItem(toolBar);
		createSortToolItem(toolBar);
		createFilterToolItem(toolBar);
		createHighlightToolItem(toolBar, Icons.HIGHLIGHT_LINKS, Messages.LinksSidebarComposite_HighlightAll);
		createRefreshToolItem(toolBar, null, Messages.LinksSidebarComposite_Refresh);
	}

	/**
	 * Creates the controls that make up the Links pane.
	 */
	protected void createContents(Composite contentComposite) {

		// Toggling either button rebuilds only its own list from the cached links, without
		// fetching again.
		groupOutgoingByProjectButton = createGroupByProjectButton();
		groupOutgoingByProjectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				createOutgoingLinks();
			}
		});
		Label groupOutgoingTip = new Label("Group outgoing links by target artifact project");
		groupOutgoingTip.setBorder(new MarginBorder(1,2,1,2));
		groupOutgoingByProjectButton.setToolTip(groupOutgoingTip);
		
		groupIncomingByProjectButton = createGroupByProjectButton();
		groupIncomingByProjectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				createIncomingLinks();
			}
		});
		Label groupIncomingTip = new Label("Group incoming links by source artifact project");
		groupIncomingTip.setBorder(new MarginBorder(1,2,1,2));
		groupIncomingByProjectButton.setToolTip(groupIncomingTip);
		
		// Replaces the inherited part with the editor part found through the section.
		// getManageLinksAction later uses this value.
		part = getSection().findAdapter(IEditorPart.class);

		linkCanvas = new LinksCanvas(contentComposite);
		linkCanvas.setBackground(ColorConstants.white);
		
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		linkCanvas.setLayoutData(gd); // so it will expand horizontally and
										// vertically
		
		Figure linksGroupsFigure = new Figure();
		linksGroupsFigure.setBackgroundColor(ColorConstants.white);
		
		// The vertical layout stacks the outgoing group, the incoming group and the provider
		// sections, in that order.
		PatchedToolbarLayout layout = new PatchedToolbarLayout();
		layout.setVertical(true);
		linksGroupsFigure.setLayoutManager(layout);
		
		// outgoing links
		outgoingLinksListFigure = new LinksGroupFigure(Messages.LinksSidebarComposite_OutgoingLinks, getImageManager());
		// All top-level groups, including provider sections, use a 25-pixel header.
		outgoingLinksListFigure.setHeaderHeight(25); 
		outgoingLinksListFigure.addFigureRight(groupOutgoingByProjectButton);
		linksGroupsFigure.add(outgoingLinksListFigure);
		outgoingLinksListFigure.setGroupContentVisibility(true);
		
		// incoming links
		ILinkSectionCustomizer sectionCustomizer = EditorUtil.getEditorCustomization(part
				.getEditorInput(), ILinkSectionCustomizer.class);
		// When this test fails, incomingLinksListFigure stays null. createIncomingLinks and
		// setLinksTitles use that figure whenever incomingHelper is set, so the two must agree.
		if (sectionCustomizer==null || sectionCustomizer.displayIncomingLinks()) {
			incomingLinksListFigure = new LinksGroupFigure(Messages.LinksSidebarComposite_IncomingLinks, getImageManager());
			incomingLinksListFigure.setHeaderHeight(25); 
			incomingLinksListFigure.addFigureRight(groupIncomingByProjectButton);
			linksGroupsFigure.add(incomingLinksListFigure);
			incomingLinksListFigure.setGroupContentVisibility(true);
		}

		// contributed link sections
		sectionProviderLinksListFigures = new HashMap<AbstractLinkSidebarSectionProvider, LinksGroupFigure>();
		// Providers that are not visible get no figure, so they are not counted in titles or
		// refreshed by PopulateLinksJob.
		for (AbstractLinkSidebarSectionProvider provider : LinkSidebarSectionProviderUtil.getProviders(this,
				getResourceURL(), getResource().getMimeType(), getImageManager())) {
			if (!provider.isVisible()) {
				continue;
			}
			LinksGroupFigure figure = new LinksGroupFigure(provider.getSectionName(), getImageManager());
			figure.setHeaderHeight(25);

			linksGroupsFigure.add(figure);
			sectionProviderLinksListFigures.put(provider, figure);
		}
		
		// set the group of links figures as the content of the link canvas
		linkCanvas.setContents(linksGroupsFigure);
		layout(linkCanvas);
		
		// Fires when the horizontal extent of the viewport changes, for example when the sidebar
		// is resized. Provider section figures are not invalidated here.
		linkCanvas.getViewport().getHorizontalRangeModel().addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if(event.getPropertyName().equals("extent")) { //$NON-NLS-1$	
					//the extent changed, so invalidate all the children figures, then validate
					//invalidation only cascades down, so inform the 2 group figures
					outgoingLinksListFigure.invalidateTree();
					outgoingLinksListFigure.validate();
					
					if(incomingLinksListFigure!=null) {
						incomingLinksListFigure.invalidateTree();
						incomingLinksListFigure.validate();
					}
				}
			}
		});
	}

	/**
	 * Builds a text-less toggle with the project folder icon. The existing border is wrapped with
	 * an extra 2-pixel right margin.
	 */
	protected ToggleButton createGroupByProjectButton() {
		ToggleButton b = new ToggleButton("", createImage(com.ibm.rdm.ui.Icons.PROJECT_FOLDER_ICON)); //$NON-NLS-1$
		b.setBorder(new CompoundBorder(new MarginBorder(0,0,0,2), b.getBorder()));
		return b;
	}

	/**
	 * The three radio actions share one menu, and the name sort is checked at start. Each run
	 * rebuilds only when its action has become checked, because JFace also runs the radio action
	 * that is being unchecked.
	 */
	protected void createToolActions() {
		sortMenuManager = new MenuManager();

		sortArtifactNameAction = new Action(Messages.LinksSidebarComposite_SortName, IAction.AS_RADIO_BUTTON) {
			public void run() {
				if (isChecked())
					createLinks();
			}
		};
		sortArtifactNameAction.setChecked(true); // by default
		sortMenuManager.add(sortArtifactNameAction);

		sortArtifactTypeAction = new Action(Messages.LinksSidebarComposite_SortType, IAction.AS_RADIO_BUTTON) {
			public void run() {
				if (isChecked())
					createLinks();
			}
		};
		sortMenuManager.add(sortArtifactTypeAction);

		sortDLMAction = new Action(Messages.LinksSidebarComposite_SortDLM, IAction.AS_RADIO_BUTTON) {
			public void run() {
				if (isChecked())
					createLinks();
			}
		};
		sortMenuManager.add(sortDLMAction);
	}

	protected void createFilterToolItem(ToolBar toolBar) {
		createFilterToolItem(toolBar, null, Messages.LinksSidebarComposite_Filter);
	}

	/**
	 * Any selection of this drop-down item, whether on the button or the arrow, opens the create
	 * menu just below the item.
	 */
	protected void createCreateToolItem(final ToolBar toolBar) {
		createToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		createToolItem.setImage(createImage(Icons.CREATE_LINK));
		createToolItem.setToolTipText(Messages.LinksSidebarComposite_Create);

		createToolItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Rectangle rect = createToolItem.getBounds();
				// The bottom-left corner of the tool item, converted to display coordinates so the
				// menu opens under it.
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = toolBar.toDisplay(pt);
				Menu menu = createMenuManager.createContextMenu(toolBar.getShell());

				// Rebuilds the element-link entry for the editor's current selection before the
				// menu becomes visible.
				updateActions();

				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
			}
		});
	}

	/**
	 * The menu order is: new artifact link, element link, provider-contributed actions, separator,
	 * manage links. updateActions later moves the element-link entry to just before the separator.
	 */
	protected void createCreateActions() {
		createMenuManager = new MenuManager();

		// This local variable shadows the part field and is used only for the manage action.
		IEditorPart part = getSection().findAdapter(IEditorPart.class);

		createArtifactLinkAction = new CreateArtifactLinkAction((IWorkbenchPart) getSection().findAdapter(
				IEditorPart.class));
		createArtifactLinkAction.setImageDescriptor(Icons.CREATE_ARTIFACT_LINK);
		createArtifactLinkAction.setText(Messages.LinksSidebarComposite_CreateNew);
		createMenuManager.add(createArtifactLinkAction);

		createElementLinkAction = new Action("", Action.AS_PUSH_BUTTON) { //$NON-NLS-1$
			public void run() {
				createElementLink();
			}
		};
		createElementLinkAction.setImageDescriptor(Icons.CREATE_ELEMENT_LINK);
		createElementLinkAction.setId(createElementLinkId);
		createMenuManager.add(createElementLinkAction);
		
		// The same provider query as in createContents. Actions are added only for visible
		// providers.
		for (AbstractLinkSidebarSectionProvider provider : LinkSidebarSectionProviderUtil.getProviders(this,
				getResourceURL(), getResource().getMimeType(), getImageManager())) {
			if (!provider.isVisible()) 
				continue;
			for (IAction action : provider.getContributedActions()) {
				createMenuManager.add(action);
			}
		}
		
		createMenuManager.add(new Separator(createSeparatorId));

		manageArtifactLinksAction = new ManageArtifactLinksAction(part);
		manageArtifactLinksAction.setText(Messages.LinksSidebarComposite_ManageLinks);
		manageArtifactLinksAction.setImageDescriptor(Icons.MANAGE_ARTIFACT_LINKS);
		createMenuManager.add(manageArtifactLinksAction);
	}

	/**
	 * Only the arrow opens the sort menu; clicking the button part of the item does nothing.
	 */
	protected void createSortToolItem(final ToolBar toolBar) {
		final Image toolImage = createImage(Icons.SORT);
		final ToolItem sortToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		sortToolItem.setImage(toolImage);
		sortToolItem.setToolTipText(Messages.LinksSidebarComposite_Sort);

		sortToolItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.ARROW) {

					Rectangle rect = sortToolItem.getBounds();
					Point pt = new Point(rect.x, rect.y + rect.height);
					pt = toolBar.toDisplay(pt);
					Menu menu = sortMenuManager.createContextMenu(toolBar.getShell());
					menu.setLocation(pt.x, pt.y);
					menu.setVisible(true);
				}
			}
		});
	}

	/**
	 * Counts all cached links, whether filtered in or not, plus each provider's count. For
	 * example, 3 outgoing, 2 incoming and one provider with 4 links give 9.
	 */
	protected String getExpandedTitle() {
		int count = outgoingLinks.size() + incomingLinks.size();
		if (sectionProviderLinksListFigures != null) {
			for (AbstractLinkSidebarSectionProvider provider : sectionProviderLinksListFigures.keySet()) {
				count += provider.getLinkCount();
			}
		}
		return MessageFormat.format(Messages.LinksSidebarComposite_LinksCounts, count);
	}


	/**
	 * The fetch callback written into the one-slot array is dropped. A target built here therefore
	 * only ever gets the fields that queryData sets right away.
	 */
	public OutgoingLink createOutgoingLink(ILink sourceLink, ILink targetLink) {
		return new OutgoingLink(new OutgoingTarget(targetLink, new NeedsFetchProperties[1]),
				new OutgoingSource(sourceLink));
	}

	/**
	 * The number shown is taken from the figures, not from the lists. Filtered-out links have no
	 * figure, so 10 outgoing links with 3 filtered out show 7 of 10 with the two-number message.
	 * When every link is shown, the single-number message is used instead.
	 */
	public void setLinksTitles() {
		setTitle(getExpandedTitle());
		
		int outShowingSize = 0;
		for (Object child : outgoingLinksListFigure.getDescriptionFigure().getChildren()) {
			if (child instanceof LinksGroupFigure) {
				outShowingSize += ((LinksGroupFigure)child).getDescriptionFigure().getChildren().size();
			}
			else {
				outShowingSize += 1;
			}
		}
		if (outShowingSize != outgoingLinks.size()) {
			outgoingLinksListFigure.setHeaderText(MessageFormat.format(Messages.LinksSidebarComposite_Outgoing, outShowingSize,
					outgoingLinks.size()));
		} else {
			outgoingLinksListFigure.setHeaderText(MessageFormat.format(Messages.LinksSidebarComposite_OutgoingNoFilter, outgoingLinks.size()));
		}

		// The incoming header is updated only when an incoming helper exists, which in turn
		// requires the incoming figure to exist.
		if (incomingHelper != null) {
			int inShowingSize = 0;
			for (Object child : incomingLinksListFigure.getDescriptionFigure().getChildren()) {
				if (child instanceof LinksGroupFigure) {
					inShowingSize += ((LinksGroupFigure)child).getDescriptionFigure().getChildren().size();
				}
				else {
					inShowingSize += 1;
				}
			}
			if (inShowingSize != incomingLinks.size()) {
				incomingLinksListFigure.setHeaderText(MessageFormat.format(Messages.LinksSidebarComposite_Incoming, inShowingSize,
						incomingLinks.size()));
			} else {
				incomingLinksListFigure.setHeaderText(MessageFormat.format(Messages.LinksSidebarComposite_IncomingNoFilter, incomingLinks.size()));
			}
		}

		if (sectionProviderLinksListFigures != null) {
			for (AbstractLinkSidebarSectionProvider provider : sectionProviderLinksListFigures.keySet()) {
				sectionProviderLinksListFigures.get(provider).setHeaderText(provider.getSectionName());
			}
		}
	}

	/**
	 * The panel starts with the current includedTypes checked. Each change replaces includedTypes
	 * and rebuilds both lists from the cached data, without fetching again.
	 */
	protected Composite createFilterCriteriaComposite(Composite parent) {
		linkFilterComposite = null;

		ScrolledComposite sc = new ScrolledComposite(parent, SWT.H_SCROLL);
		sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		linkFilterComposite = new LinkFilterComposite(sc, false);
		linkFilterComposite.setCheckedFilterLinkTypes(includedTypes);

		linkFilterComposite.addPanelListener(new PanelChangeListener() {
			public void panelChanged(PanelChangeEvent event) {
				includedTypes = linkFilterComposite.getCheckedFilterLinkTypes();
				createLinks();
			}
		});

		// The content size is set up front so the ScrolledComposite knows how large its content
		// is.
		linkFilterComposite.setSize(linkFilterComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		sc.setContent(linkFilterComposite);
		sc.setExpandHorizontal(true);
		sc.setAlwaysShowScrollBars(true);

		return sc;
	}

	protected String getCollapsedTitle() {
		return getExpandedTitle();
	}

	/**
	 * Needs the manage-links action and its selected edit part. A link is created only when that
	 * part adapts to AbstractLinksHelper and the dialog returns OK.
	 */
	protected void createElementLink() {
		// Get the selected part from the editor
		ManageLinksAction action = getManageLinksAction();
		EditPart part = action.getSelectedPart();
		AbstractLinksHelper createHelper = part.getAdapter(AbstractLinksHelper.class);
		if(createHelper != null)
		{
			//need to prompt for the URI and title of the link
			CreateLinkDialog dialog = createLinkDialog();
			if(dialog.open() == Dialog.OK) {

				URI targetURI = dialog.getLinkTargetURI();
				String linkDescription = null;

				// A description typed by the user wins; otherwise the dialog's generated
				// description becomes the link title.
				if(dialog.isLinkDescriptionDefined()) {
					linkDescription = dialog.getLinkDescription();
				}
				else {
					linkDescription = dialog.getGeneratedLinkDescription();
				}
				
				Map<Object,Object> options = new HashMap<Object,Object>();
				options.put(RichtextPackage.Literals.LINK__HREF, targetURI.toString());
				options.put(RichtextPackage.Literals.LINK__TITLE, linkDescription);
				createHelper.createLink(options);
			}
		}
	}

	/**
	 * The defaults are the default repository and no folder. If the helper's source URI parses as
	 * a URL, the dialog uses that resource's repository and its parent folder instead.
	 */
	protected CreateLinkDialog createLinkDialog() {
		CreateLinkDialog dialog = new CreateLinkDialog(getShell());
		FolderTag folder = null;

		Repository defaultRepo = RepositoryList.getInstance().getDefaultRepository();
		try {
			// The source URI is requested with a null link. A malformed URI leaves the defaults
			// set above in place.
			URI sourceURI = outgoingHelper.getSourceURI(null);
			if (sourceURI != null) {
				URL docURL = new URL(sourceURI.toString());
				defaultRepo = RepositoryList.getInstance().findRepositoryForResource(docURL);
				String projectName = ProjectUtil.getInstance().getProjectName(docURL);
				folder = FolderUtil.getParentFolder(Factory.createProject(defaultRepo, projectName), docURL);
			}
		}
		catch (MalformedURLException e) {
			// don't worry about this one for now.
		}
		
		dialog.setDefaultFolder(folder);
		dialog.setDefaultRepository(defaultRepo);
		dialog.setDefaultCreateType(CreateLinkDialog.LinkCreateType.EXISTING);
		return dialog;
	}

	/**
	 * Redraws both lists from the cached data only; nothing is fetched again.
	 */
	protected void createLinks() {
		createOutgoingLinks();
		createIncomingLinks();
	}

	/**
	 * Replaces each provider's section content with that provider's current figure. setLinksTitles
	 * is called last so that provider headers are also reset.
	 */
	protected void createProviderLinks() {
		if (sectionProviderLinksListFigures != null) {
			for (AbstractLinkSidebarSectionProvider provider : sectionProviderLinksListFigures.keySet()) {
				sectionProviderLinksListFigures.get(provider).setDescriptionFigure(provider.getContents());
				sectionProviderLinksListFigures.get(provider).setHeaderText(provider.getSectionName());
			}
		}
		setLinksTitles();
	}
	
	/**
	 * A target with a null URI, such as a placeholder, lets a writer define its target. If one is
	 * defined, the outgoing list is emptied and fetched again. Otherwise the editor is opened on
	 * the normalized URI, unless the target counts as deleted.
	 */
	public ActionListener getOutgoingTargetListener() {
		ActionListener targetListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				OutgoingLinkFigure.LinkTargetFigure figure = (OutgoingLinkFigure.LinkTargetFigure) event.getSource();
				OutgoingTarget target = figure.getDataModel();
				URI uri = target.getURI();
				if (uri == null) { // invalid link, so prompt for location
					if (!isWriteEnabled()) {
						return;
					}
					ILink targetLink = target.getLink();
					targetLink = outgoingHelper.defineLinkTarget(targetLink);
					if (targetLink != null) {
						// The cached list is emptied before a fresh outgoing fetch is scheduled.
						outgoingLinks.clear();
						populateOutgoingView();
					}
				} else if (!target.isDeleted()) {
					EditorInputHelper.openEditor(normalize(uri), target);
				}
			}
		};
		return targetListener;
	}
	
	/**
	 * If the redirector rejects the URI as a malformed URL, the error is logged and the original
	 * URI is returned.
	 */
	public URI normalize(URI uri) {
		if (urlRedirector != null) {
			try {
				uri = URI.createURI(urlRedirector.normalizeURL(new URL(uri.toString())).toString());
			} catch (MalformedURLException e) {
				RDMPlatform.log(RDMLinkingPlugin.getPluginId(), e);
			}
		}
		return uri;
	}

	/**
	 * A click on a source figure asks the helper to highlight that link's element in the editor.
	 */
	public ActionListener getOutgoingSourceListener() {
		ActionListener sourceListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				OutgoingLinkFigure.LinkSourceFigure figure = (OutgoingLinkFigure.LinkSourceFigure) event.getSource();
				OutgoingSource source = figure.getDataModel();
				outgoingHelper.highlightLinkElement(source.getLink());
			}
		};
		return sourceListener;
	}

	/**
	 * Rebuilds the outgoing link figures, grouped and sorted by the current settings.
	 */
	protected void createOutgoingLinks() {
		// Returns early because a rebuild may be posted asynchronously after the sidebar has been
		// disposed.
		if (section.getControl().isDisposed())
			return;

		synchronized (lock) {
			((Figure)outgoingLinksListFigure.getDescriptionFigure()).removeAll();

			PatchedToolbarLayout layout = new PatchedToolbarLayout();
			layout.setVertical(true);
			outgoingLinksListFigure.setLayoutManager(layout);

			// Each pair holds a group title and its sorted links. A pair titled with the "NO
			// GROUPING" literal puts its links directly into the top figure; any other title gets
			// its own sub-header.
			List<Pair<String, List<OutgoingLink>>> groups = outgoingGrouperSorter.groupAndSortOutgoingLinks(this.getCurrentOutgoingGroupingMethod(), getCurrentSortingMethod(), outgoingLinks);
			
			// show groups and links
			for (Pair<String, List<OutgoingLink>> group : groups) {
				LinksGroupFigure groupHeader;
				
				// create new group header if groups should be created
				if (group.left=="NO GROUPING") { //$NON-NLS-1$
					groupHeader = outgoingLinksListFigure;
				}
				else {
					groupHeader = new LinksGroupFigure(group.left, getImageManager());
					groupHeader.setGroupContentVisibility(true);
					groupHeader.setHeaderBGColor(new RGB(249,249,249));
					groupHeader.setArrowVisible(false);
					((Figure)outgoingLinksListFigure.getDescriptionFigure()).add(groupHeader);

					if (getCurrentOutgoingGroupingMethod()==Grouping.GROUP_BY_PROJECT) {
						// The icon is chosen by title: the sorter's external group gets an
						// html-file icon, "Unknown" gets the unknown-object icon, and every other
						// title gets the project folder icon.
						if (group.left==OutgoingLinksGrouperSorter.EXTERNAL_LINK_GROUP_TITLE) {
							// set icon for all external links
							groupHeader.setImage(createImage(DocumentUtil.lookupImageDescriptor(null, "*.html"))); //$NON-NLS-1$
						} else if (group.left =="Unknown") { //$NON-NLS-1$
							groupHeader.setImage(com.ibm.rdm.ui.Icons.UNKOWN_OBJECT);
						} else {
							groupHeader.setImage(com.ibm.rdm.ui.Icons.PROJECT_FOLDER_ICON);
						}
					}
					groupHeader.setImageBorder(new MarginBorder(2,2,2,0));
				}
				
				// Filtered-out links produce no figure, so a group whose links are all filtered
				// out still shows an empty header.
				for(OutgoingLink outgoingLink : group.right) {
					OutgoingLinkFigure figure = createOutgoingLinkFigure(outgoingLink);
					if (figure!=null) {
						groupHeader.getDescriptionFigure().add(figure);
					}
				}
			}
			// Titles are updated after all figures are added, because the shown counts are taken
			// from the figure children.
			setLinksTitles();
		}
	}
	
	/**
	 * Returns null for links that are filtered out. Otherwise it builds a figure with the helper's
	 * prefix, when there is one, and wires the click listeners. A source listener is added only
	 * when the figure has a source part. Grouped links get a 20-pixel left indent.
	 */
	protected OutgoingLinkFigure createOutgoingLinkFigure(OutgoingLink outgoingLink) {
		OutgoingLinkFigure linkFigure = null;
		if (isFilteredIn(outgoingLink)) {
			String prefix = null;
			if (outgoingHelper.hasPrefix(outgoingLink.target.link))
				prefix = outgoingHelper.getPrefix(outgoingLink.target.link);

			linkFigure = new OutgoingLinkFigure(outgoingLink,this,prefix);
			linkFigure.getTargetFigure().addActionListener(
					getOutgoingTargetListener());
			if (linkFigure.getSourceFigure() != null)
				linkFigure.getSourceFigure().addActionListener(
						getOutgoingSourceListener());
			if (getCurrentOutgoingGroupingMethod() != Grouping.NO_GROUPING) {
				// links are grouped, so indent them a bit
				linkFigure.setBorder(new MarginBorder(2,20,2,2));
			}
		}
		return linkFigure;
	}

	/**
	 * Mirrors createOutgoingLinks, but filtering happens inline and one listener is shared by
	 * every incoming figure. A click highlights the link's element in the editor.
	 */
	protected void createIncomingLinks() {
		if (incomingHelper == null || section.getControl().isDisposed())
			return;

		synchronized (lock) {
			((Figure)incomingLinksListFigure.getDescriptionFigure()).removeAll();
			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					IncomingLinkFigure figure = (IncomingLinkFigure) event
							.getSource();
					incomingHelper.highlightLinkElement(figure.getDataModel().getLink());
				}
			};
			
			PatchedToolbarLayout layout = new PatchedToolbarLayout();
			layout.setVertical(true);
			incomingLinksListFigure.setLayoutManager(layout);

			List<Pair<String, List<IncomingLink>>> groups = incomingGrouperSorter.groupAndSortIncomingLinks(getCurrentIncomingGroupingMethod(), getCurrentSortingMethod(), incomingLinks);

			// show groups and links
			for (Pair<String, List<IncomingLink>> group : groups) {
				LinksGroupFigure groupHeader;
				
				// create new group header if groups should be created
				if (group.left=="NO GROUPING") { //$NON-NLS-1$
					groupHeader = incomingLinksListFigure;
				}
				else {
					groupHeader = new LinksGroupFigure(group.left, getImageManager());
					groupHeader.setGroupContentVisibility(true);
					groupHeader.setHeaderBGColor(new RGB(249,249,249));
					groupHeader.setArrowVisible(false);
					((Figure)incomingLinksListFigure.getDescriptionFigure()).add(groupHeader);
					
					if (getCurrentIncomingGroupingMethod()==Grouping.GROUP_BY_PROJECT) {
						if (group.left =="Unknown") { //$NON-NLS-1$
							groupHeader.setImage(com.ibm.rdm.ui.Icons.UNKOWN_OBJECT);
						} else {
							groupHeader.setImage(com.ibm.rdm.ui.Icons.PROJECT_FOLDER_ICON);
						}
					}
					groupHeader.setImageBorder(new MarginBorder(2,2,2,0));
				}
				
				for(IncomingLink incomingLink : group.right) {
					if (isFilteredIn(incomingLink)) {
						IncomingLinkFigure linkFigure = new IncomingLinkFigure(
								incomingLink, this);
						if (getCurrentIncomingGroupingMethod() !=Grouping.NO_GROUPING) {
							// links are grouped, so indent them a bit
							linkFigure.setBorder(new MarginBorder(2,20,2,2));
						}
						groupHeader.getDescriptionFigure().add(linkFigure);
						linkFigure.addActionListener(listener);
					}
				}
			}
			setLinksTitles();
		}
	}
	
	/**
	 * A deferred fill-in for an outgoing target. doPopulateOutgoingView collects these, fetches
	 * all of their resourceURLs in one batch, and passes each one the entry stored under its own
	 * URL, or null when there is none.
	 */
	public abstract static class NeedsFetchProperties {
		String resourceURL;

		NeedsFetchProperties(String resourceURL) {
			this.resourceURL = resourceURL;
		}

		abstract void acceptEntry(Entry entry);
	}

	/**
	 * Pairs a target with a source. The source is null when the outgoing helper does not show
	 * sources.
	 */
	public class OutgoingLink {
		public OutgoingTarget target;

		public OutgoingSource source;
		
		public OutgoingLink(OutgoingTarget target, OutgoingSource source) {
			this.target = target;
			this.source = source;
		}
		
		/**
		 * Builds the sort key for sorting by type. A placeholder gives "ZZZ", an external link
		 * gives "ZZZWEB/" followed by its type name, and every other link gives its mime type
		 * display name alone.
		 */
		public String getTargetMimeCompareValue() {
			String value = ""; //$NON-NLS-1$
			
			if (LinkUtil.isPlaceholderLink(this.target.link)) {
				// ZZZ will make this link appear at the end of the list
				return "ZZZ"; //$NON-NLS-1$
			}
			
			// prefix external links with "ZZZ" so they appear at the end of the list
			if (DocumentUtil.isExternalURI(outgoingHelper.getResolvedURI(target.link))) {
				value = "ZZZWEB/"; //$NON-NLS-1$
			}
			
			value += target.getMimeTypeName();
			return value;
		}
	}

	/**
	 * Filled in two steps. The constructor's queryData call either sets the fields at once, for
	 * placeholder, external and unresolvable links, or hands back a callback. Mime type, name,
	 * modification data, project and repository stay unset until that callback's acceptEntry runs.
	 */
	public class OutgoingTarget implements IAdaptable , INameProvider{

		private ImageDescriptor imageDescriptor;

		private String name;

		private MimeType mimeType;

		private String lastModifiedBy;
		
		private String lastModifiedByName;
		
		private Date lastModified;

		private ILink link;

		/**
		 * Computed only in the rich-text sidebar and only for non-placeholder links. When set,
		 * getName shows the raw href.
		 */
		private boolean isExternalRTELink = false;

		private boolean isReqProLink = false;
		
		private String projectName;
		
		private Repository repository;

		/**
		 * Set only for internal links whose URI converts to an HTTP URL. getLastModifiedByName
		 * needs it before attempting a lookup.
		 */
		private String resourceURL; // target url of link

		public OutgoingTarget(ILink link, NeedsFetchProperties[] needsFetchProperties) {
			this.link = link;
			if (isRichTextSidebar() && !LinkUtil.isPlaceholderLink(link)) {
				URI uri = outgoingHelper.getResolvedURI(link);
				isExternalRTELink = DocumentUtil.isExternalURI(uri);
			}
			isReqProLink = LinkUtil.isReqProLink(link);
			// The caller's one-slot array serves as an out parameter for the fetch callback, which
			// is null when nothing has to be fetched.
			needsFetchProperties[0] = queryData();
		}
		
		public Image getImage() {
			if (imageDescriptor == null)
				return null;
			return createImage(imageDescriptor);
		}
		
		public String getTooltipName() {
			if (this.name == null)
				return ""; //$NON-NLS-1$
			return name;
		}
		
		/**
		 * An external rich-text link for which isReqProLink is false shows its href. Every other
		 * link shows its fetched or alternative name, or an empty string.
		 */
		public String getName() {
			if (isExternalRTELink && !isReqProLink) {
				return link.getHref().toString();
			}
			if (this.name == null)
				return ""; //$NON-NLS-1$
			return name;
		}

		public String getLastModifiedBy() {
			return lastModifiedBy;
		}
		
		/**
		 * Resolves the user's display name lazily, going from repository to project to user. At
		 * each missing step it returns the raw lastModifiedBy id. The name is cached only when
		 * found, so failed lookups are retried on every call.
		 */
		public String getLastModifiedByName() {
			if(lastModifiedByName == null && resourceURL != null) {
				
				if (projectName == null)
					return lastModifiedBy;
				
				if(repository == null)
					return lastModifiedBy;
				
				Project project = repository.getProject(projectName);
				if(project == null)
					return lastModifiedBy;
				
				User user = project.getUser(lastModifiedBy);
				if (user == null)
					return lastModifiedBy;
				
				lastModifiedByName = user.getName();
			}
			
			return lastModifiedByName;
		}

		/**
		 * True for a non-external link with neither a mime type nor a project. This also holds
		 * before acceptEntry has run and after a fetch that returned no entry.
		 */
		public boolean isDeleted() {
			if (!DocumentUtil.isExternalURI(link.getHref()) && mimeType == null && projectName == null)
				return true;
			return false;
		}

		public Date getLastModified() {
			return lastModified;
		}

		public ILink getLink() {
			return link;
		}

		/**
		 * Placeholder and external targets are reported as not modifiable; every other target is.
		 */
		public boolean isModifiable() {
			if (LinkUtil.isPlaceholderLink(link)) {
				return false;
			}
			URI uri = outgoingHelper.getResolvedURI(link);
			if (DocumentUtil.isExternalURI(uri)) {
				return false;
			}
			return true;
		}

		/**
		 * A placeholder gives null. External or deleted targets give the decoded URI text. Every
		 * other target gives its folder path joined with "/". Any failure while converting or
		 * resolving gives null.
		 */
		public String getLocation() {
			if (LinkUtil.isPlaceholderLink(link)) {
				return null;
			}
			URI uri = outgoingHelper.getResolvedURI(link);
			if (DocumentUtil.isExternalURI(uri) || isDeleted()) {
				return URI.decode(uri.toString());
			}

			URL url = null;
			try {
				url = RPCUtil.getRPCToHttp(uri.toString());
			} catch (MalformedURLException e) {
				return null;
			} catch (IOException e) {
				return null;
			}

			try {
				String pathToResource = FolderUtil.getResourcePath(ProjectUtil.getInstance().getProject(
						url), url, "/"); //$NON-NLS-1$
				return pathToResource;
			} catch (Exception e) {
				return null;
			}
		}

		public URI getURI() {
			if (LinkUtil.isPlaceholderLink(link)) {
				return null;
			}
			return outgoingHelper.getResolvedURI(link);
		}

		public MimeType getMimeType() {
			return this.mimeType;
		}

		/**
		 * Returns a fallback label when no mime type is known: placeholder, a fixed string for
		 * isReqProLink external links, external URL, or unknown, in that order.
		 */
		public String getMimeTypeName() {
			if (mimeType == null) {
				if (LinkUtil.isPlaceholderLink(link)) {
					return Messages.LinksSidebarComposite_Placeholder;
				}
				URI uri = outgoingHelper.getResolvedURI(link);
				if (DocumentUtil.isExternalURI(uri)) {
					if (LinkUtil.isReqProLink(link)) {
						return "RequisitePro"; //$NON-NLS-1$
					}
			
					return Messages.LinksSidebarComposite_ExternalURL;
				}
				return Messages.FilterLinkType_Unknown;
			}
			return mimeType.getDisplayName();
		}

		/**
		 * Three cases finish at once and return null: placeholder, external, and a URI that cannot
		 * be converted to HTTP, which is shown like a placeholder. Any other case returns a
		 * callback that fills the fields from the fetched entry.
		 */
		public NeedsFetchProperties queryData() {
			if (LinkUtil.isPlaceholderLink(link)) {
				imageDescriptor = LinkUtil.getPlaceholderImageDescriptor();
				name = link.getAlternative();
				mimeType = null;
				return null;
			}

			final URI uri = outgoingHelper.getResolvedURI(link);
			if (DocumentUtil.isExternalURI(uri)) {
				this.name = this.link.getAlternative();
				this.imageDescriptor = LinkUtil.getImageDescriptor(uri);
				this.mimeType = null;
				return null;
			}
			
			// Cleared first, so a failed conversion leaves no URL from an earlier call.
			resourceURL = null;
			try {
				resourceURL = RPCUtil.getRPCToHttp(uri.toString()).toString();
			} catch (Exception e) {
				imageDescriptor = LinkUtil.getPlaceholderImageDescriptor();
				name = link.getAlternative();
				mimeType = null;
				return null;
			}

			return new NeedsFetchProperties(resourceURL) {
				void acceptEntry(Entry entry) {
					// A null entry means the batch fetch returned nothing for this URL, and the
					// target is shown as a placeholder with its alternative text.
					if (entry == null) {
						imageDescriptor = LinkUtil.getPlaceholderImageDescriptor();
						name = link.getAlternative();
						mimeType = null;
					} else {
						// Two registry lookups map the entry's mime string to a registered name
						// and then to the MimeType object.
						String mimeTypeName = MimeTypeRegistry.findNameForMimeType(entry.getMimeType());
						mimeType = MimeTypeRegistry.findMimeTypeForName(mimeTypeName);
						imageDescriptor = LinkUtil.getImageDescriptor(uri, mimeType);
						name = entry.getShortName();
						// When the server returns this error text as the name, the last path
						// segment of the URL is used instead. For example, a URL ending in
						// "/Spec1" gives "Spec1".
						if ("internal server error: no url returned".equals(name) //$NON-NLS-1$
								&& resourceURL != null ) {
							// backup plan is to make use of the file name
							String urlString = resourceURL.toString();
							name = urlString.substring(urlString.lastIndexOf("/") + 1); //$NON-NLS-1$
						}
						lastModifiedBy = entry.getLastModifiedBy();
						lastModified = entry.getLastModifiedDate();
						projectName = entry.getProjectName();
						// Kept for getLastModifiedByName, which looks up the project and user in
						// this repository.
						repository = RepositoryList.getInstance().findRepositoryForResource(entry.getUrl());
						
						// reviews are shown with the review name
						if(MimeTypeRegistry.REVIEW.getMimeType().equals(entry.getMimeType())){
							Project project = ProjectUtil.getInstance().getProject(entry);
							ClientSideReview review = ReviewServerUtil.getReview(project.getJFSProject(), entry.getUrl().toString());
							if (review != null){
								name = review.getReviewInfo().getName();
							}
						}
						
					}
				}
			};
		}

		/**
		 * Returns itself for INameProvider. For IMimeTypeProvider it returns a wrapper that reads
		 * the mime type when it is asked, not when it is created.
		 */
		public Object getAdapter(Class adapter) {

			if (INameProvider.class == adapter)
				return this;

			if (IMimeTypeProvider.class == adapter) {
				return new IMimeTypeProvider() {
					public String getMimeType() {
						return OutgoingTarget.this.getMimeType().getMimeType();
					}

				};
			}

			return null;
		}
	}

	/**
	 * The source name and image are taken from the outgoing helper once, at construction.
	 */
	public class OutgoingSource {

		private ImageDescriptor imageDescriptor;

		private String name;

		private ILink link;

		public OutgoingSource(ILink link) {
			this.name = outgoingHelper.getSourceName(link);
			this.imageDescriptor = outgoingHelper.getSourceImageDescriptor(link);
			this.link = link;
		}

		public Image getImage() {
			if (imageDescriptor == null)
				return null;
			return createImage(imageDescriptor);
		}

		public String getName() {
			return name;
		}

		public ILink getLink() {
			return link;
		}
	}

	/**
	 * Every value is captured from the incoming helper at construction. The cast below requires
	 * incomingHelper to be a LinksIncomingHelper.
	 */
	public class IncomingLink {

		private ImageDescriptor imageDescriptor;

		private String name;
		
		private ImageDescriptor elementImageDescriptor;
		
		private String elementName;

		private MimeType mimeType;

		private URI uri;

		private Date lastModified;

		private String lastModifiedBy;
		
		private String lastModifiedByName;

		private ILink link;

		protected IncomingLink(ILink link) {
			this.link = link;
			
			this.elementName = incomingHelper.getSourceName(link);
			this.elementImageDescriptor = incomingHelper.getSourceImageDescriptor(link);
			this.uri = incomingHelper.getSourceURI(link);
			LinksIncomingHelper helper = (LinksIncomingHelper) incomingHelper;
			this.name = helper.getArtifactName(link);
			this.mimeType = helper.getSourceMimeType(link);
			this.imageDescriptor = helper.getArtifactImageDescriptor(link);
			this.lastModifiedBy = helper.getLastModifiedBy(link);
			this.lastModified = helper.getLastModifiedDate(link);
		}

		protected Image getArtifactImage() {
			if (imageDescriptor == null)
				return null;
			return createImage(imageDescriptor);
		}

		protected Image getElementImage() {
			if (elementImageDescriptor == null)
				return null;
			return createImage(elementImageDescriptor);
		}

		public String getArtifactName() {
			if (this.name == null)
				return ""; //$NON-NLS-1$
			return name;
		}

		protected URI getURI() {
			return uri;
		}

		protected String getElementName() {
			return elementName;
		}

		protected ILink getLink() {
			return link;
		}

		/**
		 * Converts the source URI to HTTP and returns its folder path joined with "/". Conversion
		 * failures give null.
		 */
		public String getLocation() {
			URL url = null;
			try {
				url = RPCUtil.getRPCToHttp(uri.toString());
			} catch (MalformedURLException e) {
				return null;
			} catch (IOException e) {
				return null;
			}

			String pathToResource = FolderUtil.getResourcePath(ProjectUtil.getInstance().getProject(
					url), url, "/"); //$NON-NLS-1$
			return pathToResource;
		}

		protected MimeType getMimeType() {
			return mimeType;
		}

		public Date getLastModified() {
			return lastModified;
		}

		protected String getLastModifiedBy() {
			return lastModifiedBy;
		}
		
		/**
		 * Fetches the source resource's properties over the network to learn its project and
		 * repository, then looks up the user. Missing steps and I/O errors fall back to the raw
		 * id, and the name is cached only on success.
		 */
		protected String getLastModifiedByName() {
			if (lastModifiedByName == null && uri != null) {
				URL resourceURL;
				try {
					resourceURL = RPCUtil.getRPCToHttp(uri.toString());

					ResourceImpl resource = new ResourceImpl(resourceURL);
					resource.fetchProperties2(null, new QueryProperty[0]);

					String projectName = resource.getProjectName();

					if (projectName == null)
						return lastModifiedBy;

					com.ibm.rdm.repository.client.Repository repo = resource.getRepository();
					if (repo == null)
						return lastModifiedBy;
					Project project = repo.getProject(projectName);

					if (project == null)
						return lastModifiedBy;
					User user = project.getUser(lastModifiedBy);

					if (user == null)
						return lastModifiedBy;
					lastModifiedByName = user.getName();
					
				} catch (MalformedURLException e) {
					return lastModifiedBy;
				} catch (IOException e) {
					return lastModifiedBy;
				}
			}
			return lastModifiedByName;
		}


		/**
		 * Unlike the outgoing version there is no fallback label, so mimeType must be non-null
		 * here.
		 */
		public String getMimeTypeName() {
			return mimeType.getDisplayName();
		}
	}

	protected Grouping getCurrentOutgoingGroupingMethod() {
		return groupOutgoingByProjectButton.isSelected() ? Grouping.GROUP_BY_PROJECT : Grouping.NO_GROUPING;
	}
	
	protected Grouping getCurrentIncomingGroupingMethod() {
		return groupIncomingByProjectButton.isSelected() ? Grouping.GROUP_BY_PROJECT : Grouping.NO_GROUPING;
	}

	/**
	 * The actions are checked in the order name, type, date last modified, and the first checked
	 * one wins.
	 */
	protected Sorting getCurrentSortingMethod() {
		if (sortArtifactNameAction.isChecked()) {
			return Sorting.SORT_BY_ARTIFACT_NAME;
		}
		if (sortArtifactTypeAction.isChecked()) {
			return Sorting.SORT_BY_ARTIFACT_TYPE;
		}
		if (sortDLMAction.isChecked()) {
			return Sorting.SORT_BY_DATE_LAST_MODIFIED;
		}
		return Sorting.NO_SORTING;
	}

	protected void setLoadingMessage() {
		setTitle(Messages.LinksSidebarComposite_Loading);
	}

	/**
	 * Cancels any earlier outgoing job before scheduling a new one. The cancel flag makes that job
	 * return early if it has not yet started its work under the lock.
	 */
	protected void populateOutgoingView() {

		if (populateOutgoingLinksJob != null) {
			populateOutgoingLinksJob.doCancel();
		}
		populateOutgoingLinksJob = new PopulateOutgoingLinksJob();
		setLoadingMessage();
		populateOutgoingLinksJob.schedule();
	}
	
	/**
	 * Same pattern as populateOutgoingView, for the full load.
	 */
	protected void populateView() {

		if (populateLinksJob != null) {
			populateLinksJob.doCancel();
		}
		populateLinksJob = new PopulateLinksJob();
		setLoadingMessage();
		populateLinksJob.schedule();
	}

	/**
	 * Refreshes only the outgoing side. Cancellation is checked once, before the fetch. Abortion,
	 * which handleDispose uses, is checked again after the fetch, so a disposed pane gets no UI
	 * update.
	 */
	class PopulateOutgoingLinksJob extends Job {

		boolean cancelled = false;

		boolean aborted = false;

		public PopulateOutgoingLinksJob() {
			super("Populate Outgoing Links"); //$NON-NLS-1$
		}

		/**
		 * Sets the flag once and also asks Eclipse to cancel the job if it has not yet started.
		 */
		void doCancel() {
			if (cancelled)
				return;
			cancel();
			cancelled = true;
		}

		void doAbort() {
			if (aborted)
				return;
			aborted = true;
			cancel();
		}

		protected IStatus run(IProgressMonitor monitor) {
			synchronized (lock) {
				if (cancelled || aborted)
					return new Status(Status.OK, RDMUIPlugin.getPluginId(), Status.CANCEL,
							"", null); //$NON-NLS-1$
				doPopulateOutgoingView();
				if (aborted)
					return new Status(Status.OK, RDMUIPlugin.getPluginId(), Status.CANCEL,
							"", null); //$NON-NLS-1$
				// The UI rebuild is posted asynchronously. It runs after the lock has been
				// released, and createOutgoingLinks takes the lock again.
				if (!section.getControl().isDisposed()) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							createOutgoingLinks();
							// Checked again between steps because the runnable runs later and the
							// earlier steps run listener code.
							if (section.getControl().isDisposed())
								return;
							getSection().notifySidebarContentCompositeListeners(null);
							if (section.getControl().isDisposed())
								return;
							layout(linkCanvas);
							// Highlight-all is reapplied because the rebuilt list may carry
							// different ids and counts.
							if(isHighlightAllActive()) {
								highlightAll();
							}
						}
					});
				}
			}
			return new Status(Status.OK, RDMUIPlugin.getPluginId(), Status.OK, "", null); //$NON-NLS-1$
		}

	}

	/**
	 * Loads incoming links, then outgoing links, then refreshes providers, and finally posts one
	 * UI rebuild of all lists and sections. Cancellation is checked before and after the incoming
	 * fetch; abortion is also checked after each later phase.
	 */
	class PopulateLinksJob extends Job {

		boolean cancelled = false;

		boolean aborted = false;
		

		public PopulateLinksJob() {
			super("Populate Links"); //$NON-NLS-1$
		}

		void doAbort() {
			if (aborted)
				return;
			aborted = true;
			cancel();
		}

		void doCancel() {
			if (cancelled)
				return;
			cancel();
			cancelled = true;
		}

		protected IStatus run(IProgressMonitor monitor) {
			synchronized (lock) {
				if (cancelled || aborted)
					return new Status(Status.OK, RDMUIPlugin.getPluginId(), Status.CANCEL,
							"", null); //$NON-NLS-1$
				
				// Without an incoming helper the incoming list keeps its current value.
				if (incomingHelper != null) {
					final List<ILink> inLinks = retrieveIncomingLinks();
					if (cancelled || aborted)
						return new Status(Status.OK, RDMUIPlugin.getPluginId(), Status.CANCEL,
								"", null); //$NON-NLS-1$
					doPopulateIncomingView(inLinks);
				}
				
				if (aborted)
					return new Status(Status.OK, RDMUIPlugin.getPluginId(),
							Status.CANCEL, "", null); //$NON-NLS-1$
				
				// get outgoing links
				doPopulateOutgoingView();
				
				// setup link section providers
				if (sectionProviderLinksListFigures != null) {
					for (AbstractLinkSidebarSectionProvider provider : sectionProviderLinksListFigures.keySet()) {
						provider.refresh();
					}
				}
				
				if (aborted)
					return new Status(Status.OK, RDMUIPlugin.getPluginId(),
							Status.CANCEL, "", null); //$NON-NLS-1$

				if (!section.getControl().isDisposed()) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							// createProviderLinks runs after createLinks and ends with
							// setLinksTitles, so the final titles include the provider sections.
							createLinks();
							createProviderLinks();
							if (section.getControl().isDisposed())
								return;
							getSection().notifySidebarContentCompositeListeners(null);
							if (section.getControl().isDisposed())
								return;
							layout(linkCanvas);
						}
					});
				}
			}
			return new Status(Status.OK, RDMUIPlugin.getPluginId(), Status.OK, "", null); //$NON-NLS-1$
		}
	}

	/**
	 * Returns null when there is no incoming helper. PopulateLinksJob never passes that null on,
	 * because it checks the helper first.
	 */
	protected List<ILink> retrieveIncomingLinks() {
		return incomingHelper == null ? null : incomingHelper.getIncomingLinks();
	}

	protected void doPopulateIncomingView(List<ILink> inLinks) {
		// As on the outgoing side, the new list is filled apart from the field and published at
		// the end. inLinks must not be null here, even though retrieveIncomingLinks returns null
		// when there is no incoming helper. The caller only gets here when incomingHelper is set.
		List<IncomingLink> populatedLinks = new ArrayList<IncomingLink>(0);
		for (Iterator<ILink> inIter = inLinks.iterator(); inIter.hasNext();) {
			ILink link = inIter.next();
			IncomingLink incomingLink = new IncomingLink(link);
			populatedLinks.add(incomingLink);
		}
		incomingLinks = populatedLinks;
	}
	
	/**
	 * Builds a new target and source for each link, collects the fetch callbacks, fetches all of
	 * their URLs in one request, and then lets each callback fill its own target. The finished
	 * list replaces outgoingLinks only after every callback has run.
	 */
	protected void doPopulateOutgoingView() {
						
		List<ILink> outLinks = outgoingHelper.getOutgoingLinks();
		// The new list is filled apart from the field and only published to it at the end, so
		// readers on the UI thread never see a list that is being changed.
		List<OutgoingLink> populatedLinks = new ArrayList<OutgoingLink>(outLinks.size());
		
		Iterator<ILink> outIter = outLinks.iterator();
		
		List<NeedsFetchProperties> fetchPropertiesCallbacks = new ArrayList<NeedsFetchProperties>();
		List<String> fetchPropertiesCallbackURLs = new ArrayList<String>();
		
		while (outIter.hasNext()) {
			ILink link = outIter.next();
			// Links with the "reqArtifact" relation are left out of the list entirely, and
			// therefore out of the figures and counts.
			if(isRequirementLink(link)) {
				continue;
			}
			NeedsFetchProperties[] fetchPropertiesCallback = new NeedsFetchProperties[1];
			OutgoingTarget target = new OutgoingTarget(link, fetchPropertiesCallback);
		
			if (fetchPropertiesCallback[0] != null) {
				fetchPropertiesCallbacks.add(fetchPropertiesCallback[0]);
				fetchPropertiesCallbackURLs.add(fetchPropertiesCallback[0].resourceURL);
			}
			
			OutgoingSource source = null;
			
			// The source is built only when the helper says sources are visible; otherwise the
			// link has a null source.
			if(outgoingHelper.isSourceVisible()) {
				source = new OutgoingSource(link);
			}
			
			OutgoingLink outgoingLink= new OutgoingLink(target,source);
			populatedLinks.add(outgoingLink);
		}
		if(!fetchPropertiesCallbacks.isEmpty()) {
			String[] fetchPropertiesURLs = fetchPropertiesCallbackURLs.toArray(new String[fetchPropertiesCallbackURLs.size()]);
			if(fetchPropertiesCallbackURLs.size()>0)
			{
				// The repository is chosen from the first URL, and every URL is fetched against
				// it. For example, three internal targets give one request carrying three URLs.
				FetchProperties.FetchPropertiesMap fetchedProperties = fetchPropertiesHelper.fetch(RepositoryList.getInstance().findRepositoryForResource(fetchPropertiesCallbackURLs.get(0)).getJFSRepository(), fetchPropertiesURLs);
				for (NeedsFetchProperties callback : fetchPropertiesCallbacks) {
					// Each callback looks up its own URL; a URL missing from the result map gives
					// null, which acceptEntry treats as a placeholder.
					callback.acceptEntry(fetchedProperties.get(callback.resourceURL.toString()));
				}
			}
		}
		outgoingLinks = populatedLinks;
	}
	
	/**
	 * Changes the link's href in place and returns the same link object. If the redirector rejects
	 * the href as a malformed URL, the error is logged and the href is left as it was.
	 */
	public ILink normalize(ILink link) {
		if (urlRedirector != null) {
			try {				
				link.setHref(URI.createURI(urlRedirector.normalizeURL(new URL(link.getHref().toString())).toString()));
			} catch (MalformedURLException e) {
				RDMPlatform.log(RDMLinkingPlugin.getPluginId(), e);
			}
		}
		return link;
	}
	
	public static boolean isRequirementLink(ILink link) {
		return "reqArtifact".equals(link.getRelation()); //$NON-NLS-1$
	}

	/**
	 * Counts the filtered-in links that are not requirement links and share the given highlight
	 * id. For example, three links with the same id, one of them filtered out, give 2.
	 */
	protected int getLinkCount(String id) {
		int count = 0;
		for (OutgoingLink outLink : this.outgoingLinks) {
			if (isFilteredIn(outLink)) {
				ILink link = outLink.target.getLink();
				String highlightId = outgoingHelper.getHighlightAllId(link);
				if ((highlightId != null && highlightId.equals(id))
						&& !HighlightCountProvider.isRequirementLink(link)) {
					count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * Returns the number of filtered-in requirement links with the given highlight id.
	 */
	protected int getRequirementLinkCount(String id) {
		int count = 0;
		for (OutgoingLink outLink : this.outgoingLinks) {
			if (isFilteredIn(outLink)) {
				ILink link = outLink.target.getLink();
				String highlightId = outgoingHelper.getHighlightAllId(link);
				// Uses HighlightCountProvider's requirement test rather than this class's
				// isRequirementLink, matching getLinkCount.
				if ((highlightId != null && highlightId.equals(id))
						&& HighlightCountProvider.isRequirementLink(link)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Collects highlight ids from all cached outgoing links, filtered or not, but counts only the
	 * filtered-in ones. An id whose links are all filtered out still gets an entry, with a count
	 * of 0. Does nothing when the part has no IGotoFragment adapter.
	 */
	public void highlightAll() {
		IGotoFragment gotoFragment = outgoingHelper.getPart().getAdapter(IGotoFragment.class);
		if (gotoFragment != null) {
			Set<HighlightEntry> linkEntries = new HashSet<HighlightEntry>();

			for (OutgoingLink outLink : this.outgoingLinks) {
				ILink link = outLink.target.getLink();
				String id = outgoingHelper.getHighlightAllId(link);
				if (id != null && !HighlightCountProvider.isRequirementLink(link)) {
					int count = getLinkCount(id);
					linkEntries.add(new HighlightEntry(id, count));
				}
			}
			gotoFragment.highlightElements(Highlight.LINK, linkEntries);
		}
	}
	
	/**
	 * Passing an empty entry set for LINK removes the link highlights.
	 */
	public void unhighlightAll() {
		IGotoFragment gotoFragment = outgoingHelper.getPart().getAdapter(IGotoFragment.class);
		if (gotoFragment != null) {
			Set<HighlightEntry> entries = new HashSet<HighlightEntry>();
			gotoFragment.highlightElements(Highlight.LINK, entries);
		}
	}

	/**
	 * Looks for the action in the viewer's action service first. When the viewer has no context,
	 * it falls back to the part's ActionRegistry. Without a graphical viewer nothing is found, and
	 * the lookup is retried on the next call.
	 */
	public ManageLinksAction getManageLinksAction() {
		if (manageLinksAction == null) {
			EditPartViewer viewer = (EditPartViewer) part.getAdapter(GraphicalViewer.class);
			if (viewer != null) {
				UIContext context = (UIContext) GraphicalViewerContext.contextFor(viewer);
				if (context != null) {
					ActionService service = (ActionService) context.getService(ActionService.class);
					if (service != null) {
						manageLinksAction = (ManageLinksAction) service.findAction(Highlight.LINK.getActionId());
					}
				} else {
					ActionRegistry adapter = part.getAdapter(ActionRegistry.class);
					if (adapter != null) {
						manageLinksAction = (ManageLinksAction) adapter.getAction(Highlight.LINK.getActionId());
					}
				}
			}
		}
		return manageLinksAction;
	}
	
	/**
	 * Returns null when there is no manage-links action or it is disabled, so no element-link
	 * entry is offered.
	 */
	protected IFragment getSelectedFragment() {
		ManageLinksAction action = getManageLinksAction();
		if (action != null) {
			if (!action.isEnabled())
				return null;
			return action.getSelectedFragment();
		}
		return null;
	}

	protected String getArtifactId() {
		return SidebarContentComposite.getArtifactLocationId();
	}

	/**
	 * Always removes the element-link entry, and puts it back before the separator only when a
	 * fragment is selected. Its label uses the fragment's location, shortened with a limit of 25
	 * and replaced by the unknown label when null. Its final enabled state follows write
	 * permission.
	 */
	protected void updateActions() {
		boolean isWriter = isWriteEnabled();
		
		createMenuManager.remove(createElementLinkId);
		
		IFragment fragment = getSelectedFragment();
		if (fragment != null) {
			String locationName = fragment.getLocationDescription();
			createElementLinkAction.setEnabled(true);
			if(locationName == null) {
				locationName = Messages.FilterLinkType_Unknown;
			}
			locationName = shortened(locationName, 25);
			String message = Messages.LinksSidebarComposite_CreateLink;
			
			createElementLinkAction.setText(MessageFormat.format(message, locationName)); 
			createMenuManager.insertBefore(createSeparatorId, createElementLinkAction);
			createElementLinkAction.setEnabled(isWriter);
		}
	}

	public void visibilityChanged(boolean isVisible) {
	}

	/**
	 * Builds a new filter panel each time it is shown, fixes the panel's height to its preferred
	 * height, and marks filtering as active.
	 */
	protected void showFilterComposite() {
		filterCriteriaComposite = createFilterCriteriaComposite(filterComposite);
		filterToolItem.setSelection(true);
		Point size = filterCriteriaComposite.computeSize(-1, -1);
		((ScrolledComposite) filterCriteriaComposite).setMinSize(size);
		GridData gd = ((GridData) filterComposite.getLayoutData());
		gd.heightHint = size.y;
		layout(filterComposite);
		isFilteringActive = true;
	}
	
	/**
	 * Nothing happens before the editor part has opened. The first visible call after that runs
	 * the full load; later visible calls refresh only the outgoing links.
	 */
	public void sidebarVisibilityChanged(boolean isVisible) {
		if (opened && isVisible) {
			if (!loaded) {
				loaded = true;
				populateView();
			} else {
				populateOutgoingView();
			}
		}
	}

	/**
	 * partOpened marks the part as opened and loads if the sidebar is visible. partBroughtToTop
	 * loads only while opened is still false, which covers a part that opened before this listener
	 * was registered.
	 */
	private IPartListener partListener = new IPartListener() {

		public void partActivated(IWorkbenchPart wbPart) {

		}

		public void partBroughtToTop(IWorkbenchPart wbPart) {
			if (part.equals(wbPart) && !opened && !loaded && section.isSidebarVisible()) {
				loaded = true;
				populateView();
			}
		}

		public void partClosed(IWorkbenchPart wbPart) {

		}

		public void partDeactivated(IWorkbenchPart wbPart) {

		}

		public void partOpened(IWorkbenchPart wbPart) {

			if (part.equals(wbPart)) {
				opened = true;
				if (!loaded && section.isSidebarVisible()) {
					loaded = true;
					populateView();
				}
			}

		}
	};

	private void addPartListener(IWorkbenchPage workbenchPage) {
		workbenchPage.addPartListener(partListener);
	}

	private void removePartListener(IWorkbenchPage workbenchPage) {
		workbenchPage.removePartListener(partListener);
	}

	/**
	 * Removes the part listener from the current active page, then aborts both jobs so that
	 * neither posts a UI update after disposal. The superclass cleanup runs last.
	 */
	protected void handleDispose() {
		IWorkbenchPage workbenchPage = getWorkbenchPage();
		if (workbenchPage != null) {
			removePartListener(workbenchPage);
		}

		if (populateLinksJob != null) {
			populateLinksJob.doAbort();
		}

		if (populateOutgoingLinksJob != null) {
			populateOutgoingLinksJob.doAbort();
		}
		super.handleDispose();
	}
}
