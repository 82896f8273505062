/*
 * Shows an editor's outgoing requirement links in a sidebar, as link figures stacked inside one
 * vertical draw2d figure on a canvas. When the helper reports a change, the base view population
 * runs. doPopulateOutgoingView keeps only requirement links and batch-fetches the properties they
 * need, and createOutgoingLinks then redraws the figures, grouped and sorted by the radio actions
 * in the sort menu. A filter panel stores a user and a recency choice, which isFilteredIn applies
 * to each link. Highlight entries for the links are sent to the editor. fillToolBar has to build
 * the actions before the tool items, because the tool item listeners open the menus those actions
 * fill.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.core.util.Pair;
import com.ibm.rdm.draw2d.PatchedToolbarLayout;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.actions.AbstractLinksIncomingHelper;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper.CachedLink;
import com.ibm.rdm.linking.actions.CreateArtifactRequirementAction;
import com.ibm.rdm.linking.actions.LinkUtil;
import com.ibm.rdm.linking.actions.LinksChangeListener;
import com.ibm.rdm.linking.actions.LinksChangeListener.LinkChangeEvent;
import com.ibm.rdm.linking.actions.LinksChangeListener.LinkChangeEvent.LinkChangeType;
import com.ibm.rdm.linking.actions.OutgoingLinksGrouperSorter;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.requirements.ui.CreateRequirementDialog;
import com.ibm.rdm.linking.requirements.ui.CreateRequirementDialog.FinalStateInfo;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.linking.requirements.ui.actions.ManageArtifactRequirementsAction;
import com.ibm.rdm.linking.requirements.ui.actions.ManageRequirementsAction;
import com.ibm.rdm.linking.ui.RequirementFilterComposite.FilterHowRecentType;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.editor.IGotoFragment;
import com.ibm.rdm.ui.gef.highlight.Highlight;
import com.ibm.rdm.ui.gef.highlight.HighlightEntry;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public class RequirementsSidebarComposite extends LinksSidebarComposite {
	
	/**
	 * Root figure with a vertical layout that holds every link figure, either directly or inside a
	 * project group figure, and is rebuilt from scratch on each createOutgoingLinks.
	 */
	Figure reqsGroupFigure;
	/**
	 * Found lazily and then cached by getManageRequirementsAction; it stays null until an editor
	 * viewer is available.
	 */
	ManageRequirementsAction manageRequirementsAction;
	
	RequirementFilterComposite requirementFilterComposite;
	/**
	 * Filter choices live here instead of in the filter panel, so a panel created again by
	 * createFilterCriteriaComposite starts from the last choices; the defaults let every link
	 * through.
	 */
	RequirementFilterComposite.FilterHowRecentType filterHowRecent = FilterHowRecentType.ALL;
	String filterByUserId = RequirementFilterComposite.ANY_USER;
	private ManageArtifactRequirementsAction manageArtifactRequirementsAction;
	/**
	 * The two grouping radio actions; getCurrentOutgoingGroupingMethod only checks whether project
	 * grouping is selected.
	 */
	private Action noGroupingAction;
	private Action groupByProjectAction;
	 
	public RequirementsSidebarComposite(Composite parent, AbstractLinksOutgoingHelper outgoingHelper, AbstractLinksIncomingHelper incomingHelper, RequirementsSidebarSection section) {
		super(parent, outgoingHelper, incomingHelper, section);	
	}
	
	/**
	 * Each callback does nothing while the sidebar is hidden, and the event-aware callbacks also
	 * ignore changes whose type is not REQUIREMENT, so changes to other link kinds do not rebuild
	 * this view.
	 */
	protected void addLinksListener() {
		outgoingHelper.addLinksChangeListener(new LinksChangeListener() {
			public void linksChanged() {
				if (section.isSidebarVisible()) {
					populateOutgoingView();
					if (isHighlightAllActive()) {
						highlightAll();	
					}
				}				
			}

			// Lighter path for link sources that changed: the existing figures update in place and
			// the view is not repopulated.
			public void linksSourceModified(List<CachedLink> cachedLinks) {
				if (section.isSidebarVisible()) {
					refreshOutgoingSources(cachedLinks);
				}				
			}
			
			public void linksChanged(LinkChangeEvent event) {
				if (section.isSidebarVisible() && event.getChangeType().equals(LinkChangeType.REQUIREMENT)) {
					populateOutgoingView();
					if (isHighlightAllActive()) {
						highlightAll();	
					}
				}				
			}

			public void linksSourceModified(LinkChangeEvent event, List<CachedLink> cachedLinks) {
				if (section.isSidebarVisible() && event.getChangeType().equals(LinkChangeType.REQUIREMENT)) {
					refreshOutgoingSources(cachedLinks);
				}					
			}
		});		
	}
	
	/**
	 * The editor part found here is kept in the inherited field, which getManageRequirementsAction
	 * and createCreateActions need later, so this has to run before those methods.
	 */
	protected void createContents(Composite contentComposite) {
		part = getSection().findAdapter(IEditorPart.class);
		linkCanvas = new LinksCanvas(contentComposite);
		linkCanvas.setBackground(ColorConstants.white);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		linkCanvas.setLayoutData(gd);			
		reqsGroupFigure = new Figure();
		reqsGroupFigure.setBackgroundColor(ColorConstants.white);
		PatchedToolbarLayout layout = new PatchedToolbarLayout();
		layout.setVertical(true);
		reqsGroupFigure.setLayoutManager(layout);
		linkCanvas.setContents(reqsGroupFigure);
		layout(linkCanvas);		
	}
	
	/**
	 * The whole drop-down item opens the create menu, not only its arrow; updateActions runs after
	 * the menu is built and before it is shown, so the element entry matches the current editor
	 * selection.
	 */
	protected void createCreateToolItem(final ToolBar toolBar) {
		createToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);	
		createToolItem.setImage(createImage(Icons.CREATE_REQ));
		createToolItem.setToolTipText(Messages.RequirementsSidebarComposite_CreateReq);
		createToolItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Rectangle rect = createToolItem.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
			  	pt = toolBar.toDisplay(pt);
			  	Menu menu = createMenuManager.createContextMenu(toolBar.getShell());
			  	updateActions();
			  	menu.setLocation(pt.x, pt.y);
			  	menu.setVisible (true);				
			}
		});
	}	

	/**
	 * Menu order is artifact requirement, element requirement, separator, manage; updateActions
	 * depends on the separator id to put the element entry back in its slot.
	 */
	protected void createCreateActions() {
		createMenuManager = new MenuManager();
		createArtifactLinkAction = new CreateArtifactRequirementAction((IWorkbenchPart) getSection().findAdapter(IEditorPart.class));
		createArtifactLinkAction.setImageDescriptor(Icons.CREATE_ARTIFACT_REQ);
		createArtifactLinkAction.setText(Messages.RequirementsSidebarComposite_CreateNewReq);	
		createMenuManager.add(createArtifactLinkAction);
		
		createElementLinkAction = new Action("", Action.AS_PUSH_BUTTON) {
			public void run() {
				createElementLink();
			}
		};
		createElementLinkAction.setImageDescriptor(Icons.CREATE_ELEMENT_REQ);
		createElementLinkAction.setId(createElementLinkId);
		createMenuManager.add(createElementLinkAction);
		
		createMenuManager.add(new Separator(createSeparatorId));
		
        manageArtifactRequirementsAction = new ManageArtifactRequirementsAction(part);
        manageArtifactRequirementsAction.setText(Messages.RequirementsSidebarComposite_ManageReqs);
        manageArtifactRequirementsAction.setImageDescriptor(Icons.MANAGE_ARTIFACT_REQS);
		createMenuManager.add(manageArtifactRequirementsAction);
	}

	/**
	 * Opens the create dialog for the edit part selected through the manage action, using the
	 * title, description and URI of its requirement source. After OK it builds a rich text link
	 * option map and passes it to that source's links helper. Nothing happens if the source has no
	 * helper, the dialog is cancelled or the dialog returns no final state.
	 */
	protected void createElementLink() {
		ManageRequirementsAction action = getManageRequirementsAction();
		EditPart part = action.getSelectedPart();
		IRequirementSource source = part.getAdapter(IRequirementSource.class);
		AbstractLinksHelper createHelper = source.getAbstractLinksHelper();
		if (createHelper != null) {
			Repository repository = RepositoryList.getInstance().findRepositoryForResource(getResourceURL());
			CreateRequirementDialog dialog = new CreateRequirementDialog(getShell(), source.getDescription(), source.getTitle(), source.getURI(), repository, CreateLinkDialog.LinkCreateType.NEW, null, false, true);
			if (dialog.open() == Window.OK) {
				FinalStateInfo finalStateInfo = dialog.getFinalStateInfo();
				if ( finalStateInfo != null ) {
					URI targetURI = finalStateInfo.requirementURI;
					String linkDescription = null;
					// A description the user typed takes priority; otherwise the dialog supplies a
					// generated one.
					if (dialog.isLinkDescriptionDefined()) {
						linkDescription = dialog.getLinkDescription();
					} else {
						linkDescription = dialog.getGeneratedLinkDescription();
					}
					Map<Object, Object> options = new HashMap<Object, Object>();
					options.put(RichtextPackage.Literals.LINK__HREF, targetURI.toString());
					options.put(RichtextPackage.Literals.LINK__TITLE, linkDescription);
					options.put(RichtextPackage.Literals.LINK__RELATION, "reqArtifact");
					createHelper.createLink(options);
				} 
			}
		}
	}	

	/**
	 * Builds a new filter panel inside a horizontally scrolling composite and seeds it with the
	 * stored user and recency values. Each panel change copies the choices back into the fields,
	 * rebuilds the links, reapplies highlighting and updates the count title.
	 */
	protected Composite createFilterCriteriaComposite(Composite parent) {
		ScrolledComposite sc = new ScrolledComposite(parent, SWT.H_SCROLL);
		sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		requirementFilterComposite = null;
		requirementFilterComposite = new RequirementFilterComposite(sc, getUsers());
		requirementFilterComposite.setFilterByUserId(filterByUserId);
		requirementFilterComposite.setFilterHowRecent(filterHowRecent);	
		requirementFilterComposite.updateCriterion();
		
		requirementFilterComposite.addPanelListener(new PanelChangeListener() {
			public void panelChanged(PanelChangeEvent event) {
				filterByUserId = requirementFilterComposite.getFilterByUserId();
				filterHowRecent = requirementFilterComposite.getFilterHowRecent();
				createLinks();
				if (isHighlightAllActive()) {
					highlightAll();	
				}
				setLinksTitles();
			}
		});
		// The panel gets its preferred size before it becomes the scrolled content; otherwise the
		// scrolled composite would have no extent to scroll.
		requirementFilterComposite.setSize(requirementFilterComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		sc.setContent(requirementFilterComposite);
		sc.setExpandHorizontal(true);
		sc.setAlwaysShowScrollBars(true);
		return sc;		
	}

	protected void createFilterToolItem(final ToolBar toolBar) {
		createFilterToolItem(toolBar, null, Messages.RequirementsSidebarComposite_FilterReqs);
	}		
	
	protected void createLinks() {
		createOutgoingLinks();			
	}	
	
	/**
	 * Skipped once the section control is disposed. The rebuild runs under the inherited lock, so
	 * the figure tree is not rebuilt while another thread works on it. Highlighting is reapplied
	 * after the lock is released, because the old figures were discarded.
	 */
	protected void createOutgoingLinks() {	
		if (section.getControl().isDisposed()) {
			return;
		}
		synchronized (lock) {
			reqsGroupFigure.removeAll();
			List<Pair<String, List<OutgoingLink>>> groups = outgoingGrouperSorter.groupAndSortOutgoingLinks(getCurrentOutgoingGroupingMethod(), getCurrentSortingMethod(), outgoingLinks);
			for (Pair<String, List<OutgoingLink>> group: groups) {				
				IFigure groupHeader;
				// Without grouping, link figures go straight into the root figure. Otherwise each
				// group gets a collapsible header figure, and its links go into that header's
				// description figure.
				if (group.left == "NO GROUPING") { //$NON-NLS-1$
					groupHeader = reqsGroupFigure;
				} else {
					LinksGroupFigure groupSubHeader = new LinksGroupFigure(group.left, getImageManager());
					groupSubHeader.setGroupContentVisibility(true);
					reqsGroupFigure.add(groupSubHeader);
					// Only real project groups get the folder icon; the external links group keeps
					// a plain header.
					if (getCurrentOutgoingGroupingMethod() == Grouping.GROUP_BY_PROJECT && group.left != OutgoingLinksGrouperSorter.EXTERNAL_LINK_GROUP_TITLE) {
						groupSubHeader.setImage(com.ibm.rdm.ui.Icons.PROJECT_FOLDER_ICON);
						groupSubHeader.setImageBorder(new MarginBorder(2, 7, 2, 0));
					}
					groupHeader = groupSubHeader.getDescriptionFigure();
				}
				
				for (OutgoingLink outgoingLink : group.right) {
					OutgoingLinkFigure figure = createOutgoingLinkFigure(outgoingLink);
					// A null figure is skipped, so the number of figures shown can be smaller than
					// outgoingLinks, which getExpandedTitle reports as shown versus total.
					if (figure != null) {
						groupHeader.add(figure);					
					}
				}
			}
			
			setLinksTitles();
		}		
		if (isHighlightAllActive()) {
			highlightAll();
		}
	}	

	/**
	 * Unlike the create item, only a click on the arrow opens the sort menu; a click on the button
	 * body does nothing.
	 */
	protected void createSortToolItem(final ToolBar toolBar) {
		Image toolImage = createImage(Icons.SORT);	
		final ToolItem sortToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		sortToolItem.setImage(toolImage);
		sortToolItem.setToolTipText(Messages.RequirementsSidebarComposite_SortReqs);
		sortToolItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.ARROW) {
					Rectangle rect = sortToolItem.getBounds();
					Point pt = new Point(rect.x, rect.y + rect.height);
				  	pt = toolBar.toDisplay(pt);
				  	Menu menu = sortMenuManager.createContextMenu(toolBar.getShell());
				  	menu.setLocation(pt.x, pt.y);
				  	menu.setVisible (true);
				}
			}
		});		
	}
	
	/**
	 * The separator splits the four radio actions into two independent radio groups, sorting and
	 * grouping. Each run rebuilds only when its action becomes checked, because a radio change
	 * also runs the action that was just unchecked.
	 */
	protected void createToolActions() {		
		sortMenuManager = new MenuManager();
		sortArtifactNameAction = new Action(Messages.LinksSidebarComposite_SortName, IAction.AS_RADIO_BUTTON) {
			public void run() {
				if (isChecked()) {
					createLinks();
				}
			}
		};
		sortArtifactNameAction.setChecked(true);
		sortMenuManager.add(sortArtifactNameAction);		

		sortDLMAction = new Action(Messages.LinksSidebarComposite_SortDLM, IAction.AS_RADIO_BUTTON) {
			public void run() {
				if (isChecked()) {	
					createLinks();
				}
			}
		};
		sortMenuManager.add(sortDLMAction);	
				
		sortMenuManager.add(new Separator("break")); //$NON-NLS-1$

		noGroupingAction = new Action("No grouping", IAction.AS_RADIO_BUTTON) { //$NON-NLS-1$
			public void run() {
				if (isChecked()) {
					createLinks();
				}
			}
		};
		noGroupingAction.setChecked(true);
		sortMenuManager.add(noGroupingAction);		

		groupByProjectAction = new Action("Group by Project", IAction.AS_RADIO_BUTTON) { //$NON-NLS-1$
			public void run() {
				if (isChecked()) {
					createLinks();
				}
			}
		};
		sortMenuManager.add(groupByProjectAction);	
		
	}	
	
	protected Grouping getCurrentOutgoingGroupingMethod() {
		return groupByProjectAction.isChecked() ?
				Grouping.GROUP_BY_PROJECT : 
				Grouping.NO_GROUPING; 
	}
	
	/**
	 * NO_SORTING is returned only when neither sort radio is checked.
	 */
	protected Sorting getCurrentSortingMethod() {
		if ( sortArtifactNameAction.isChecked() ) {
			return Sorting.SORT_BY_ARTIFACT_NAME;
		} else if ( sortDLMAction.isChecked() ) {
			return Sorting.SORT_BY_DATE_LAST_MODIFIED;
		}
		return Sorting.NO_SORTING;
	}
	
	/**
	 * Placeholder links always pass. Otherwise a link has to match the selected user, unless
	 * ANY_USER is set. When a recency other than ALL is set, it must also fall in exactly that
	 * bucket: a link from three days ago matches PAST_WEEK but not PAST_MONTH.
	 */
	protected boolean isFilteredIn(OutgoingLink outLink) {
		if ( LinkUtil.isPlaceholderLink(outLink.target.getLink()) ) {
			return true;
		}
		boolean filteredIn = false;
		if ( filterByUserId.equals(RequirementFilterComposite.ANY_USER) ) {
			filteredIn = true;
		} else {
			filteredIn = outLink.target.getLastModifiedBy().equals(filterByUserId);
		}
		
		if ( filterHowRecent != FilterHowRecentType.ALL ) {
			FilterHowRecentType howRecent = getHowRecent(outLink.target.getLastModified());
			filteredIn = filteredIn && howRecent == filterHowRecent;
		}
		
		return filteredIn;
	}
	
	/**
	 * Both dates are cut back to midnight, using the 12-hour HOUR field together with AM_PM set to
	 * AM, so the result counts whole calendar days. Example: modified 3 days before today gives a
	 * difference of 3 × 86,400,000 ms, so days is 3 and the result is PAST_WEEK. A future date
	 * gives negative days and counts as TODAY.
	 */
	protected FilterHowRecentType getHowRecent(Date forDate) {
		
		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		now.set(Calendar.AM_PM, Calendar.AM);
		Date today = now.getTime();
		
		Calendar compare = Calendar.getInstance();
		compare.setTime(forDate);
		compare.set(Calendar.HOUR, 0);
		compare.set(Calendar.MINUTE, 0);
		compare.set(Calendar.SECOND, 0);
		compare.set(Calendar.MILLISECOND, 0);
		compare.set(Calendar.AM_PM, Calendar.AM);
		Date date = compare.getTime();
		
		long daterange = today.getTime()-date.getTime();
		long time = 1000 * 60 * 60 * 24;
		long days = daterange / time;

		if ( days < 1 ) {
			return FilterHowRecentType.TODAY;
		} else if ( days < 2 ) {
			return FilterHowRecentType.YESTERDAY;
		} else if ( days < 7 ) {
			return FilterHowRecentType.PAST_WEEK;
		} else if ( days < 30 ) {
			return FilterHowRecentType.PAST_MONTH;
		} else {
			return FilterHowRecentType.EARLIER;
		}
	}	
	
	/**
	 * Matches each link figure to the cached links by link element ID and refreshes its source
	 * part in place. Every figure is compared with every cached link, and more than one match
	 * refreshes more than once.
	 */
	protected void refreshOutgoingSources(List<CachedLink> cachedLinks) {
		if (reqsGroupFigure == null) {
			return;
		}
		// link figures sit either directly in the group figure or inside a project group
		List<Object> linkFigures = new ArrayList<Object>();
		// Unwraps the project group headers so grouped and ungrouped layouts are searched the same
		// way.
		for (Object child: reqsGroupFigure.getChildren()) {
			if (child instanceof LinksGroupFigure) {
				linkFigures.addAll(((LinksGroupFigure) child).getDescriptionFigure().getChildren());
			} else {
				linkFigures.add(child);
			}
		}
		for (Object link: linkFigures) {	
			OutgoingLinkFigure figure = (OutgoingLinkFigure) link;
			for (CachedLink cachedLink: cachedLinks) {
				if (cachedLink.linkElementId.equals(figure.getLink().target.getLink().getID())) {
					figure.refreshSource(cachedLink);
				}
			}
		}
	}	
	
	/**
	 * No incoming links are shown in this sidebar, so an empty list is returned and the populate
	 * hook below does nothing.
	 */
	protected List<ILink> retrieveIncomingLinks() {
		return new ArrayList<ILink>(0);
	}
	
	protected void doPopulateIncomingView(List<ILink> inLinks) {
	}
	
	/**
	 * Keeps only requirement links and wraps each in an OutgoingLink. OutgoingTarget reports
	 * through the one-element array whether it still needs repository properties. All those
	 * requests are then sent in one fetch against the repository of the first URL, and each result
	 * is handed back to its callback by URL.
	 */
	protected void doPopulateOutgoingView() {
		outgoingLinks.clear();
		List<ILink> outLinks = outgoingHelper.getOutgoingLinks();
		outgoingLinks = new ArrayList<OutgoingLink>(outLinks.size());
		Iterator<ILink> outIter = outLinks.iterator();
		List<NeedsFetchProperties> fetchPropertiesCallbacks = new ArrayList<NeedsFetchProperties>();
		List<String> fetchPropertiesCallbackURLs = new ArrayList<String>();
		while (outIter.hasNext()) {
			ILink link = outIter.next();
			if (!isRequirementLink(link)) {
				continue;
			}
			// One-element array used as an out parameter; it stays null when the target needs
			// nothing fetched.
			NeedsFetchProperties[] fetchPropertiesCallback = new NeedsFetchProperties[1];
			OutgoingTarget target = new OutgoingTarget(link, fetchPropertiesCallback);
			if (fetchPropertiesCallback[0] != null) {
				fetchPropertiesCallbacks.add(fetchPropertiesCallback[0]);
				fetchPropertiesCallbackURLs.add(fetchPropertiesCallback[0].resourceURL);
			}
			OutgoingSource source = new OutgoingSource(link);
			OutgoingLink outgoingLink = new OutgoingLink(target, source);	
			outgoingLinks.add(outgoingLink);
		}
		if (!fetchPropertiesCallbacks.isEmpty()) {
			String[] fetchPropertiesURLs = fetchPropertiesCallbackURLs.toArray(new String[fetchPropertiesCallbackURLs.size()]);
			if (fetchPropertiesCallbackURLs.size()>0) {
				FetchProperties.FetchPropertiesMap map = fetchPropertiesHelper.fetch(RepositoryList.getInstance().findRepositoryForResource(fetchPropertiesCallbackURLs.get(0)).getJFSRepository(), fetchPropertiesURLs);
				for (NeedsFetchProperties callback: fetchPropertiesCallbacks) {
					callback.acceptEntry(map.get(callback.resourceURL.toString()));
				}
			}
		}
	}
	
	/**
	 * Actions are created before the items that show their menus, because the item listeners use
	 * sortMenuManager and createMenuManager.
	 */
	protected void fillToolBar(ToolBar toolbar) {
		createToolActions();
		createCreateActions();
		createCreateToolItem(toolbar);
		createSortToolItem(toolbar);
		createFilterToolItem(toolbar);
		createHighlightToolItem(toolbar, Icons.HIGHLIGHT_LINKS, Messages.RequirementsSidebarComposite_HighlightReqs);
		createRefreshToolItem(toolbar, null, Messages.RequirementsSidebarComposite_RefreshReqs);
	}
	
	/**
	 * The collapsed title counts every requirement link, even ones hidden by filters.
	 */
	protected String getCollapsedTitle() {
		String message = Messages.RequirementsSidebarComposite_ReqCount;
		return MessageFormat.format(message, new Object[] {outgoingLinks.size()});
	}

	/**
	 * Returns null when the manage action is missing or disabled; updateActions reads null as no
	 * element selected.
	 */
	protected IFragment getSelectedFragment() {
		ManageRequirementsAction action = getManageRequirementsAction();
		if (action != null) {
			if (!action.isEnabled()) {
				return null;
			}
			return action.getSelectedFragment();
		}
		return null;
	}
	
	/**
	 * Looks the action up by the requirement highlight action id. It uses the viewer's UIContext
	 * action service when one exists, and the part's action registry otherwise. The result is
	 * cached only once a lookup has run, and the method returns null while the part has no
	 * graphical viewer.
	 */
	public ManageRequirementsAction getManageRequirementsAction() {
		if (manageRequirementsAction == null) {
			EditPartViewer viewer = (EditPartViewer) part.getAdapter(GraphicalViewer.class);
			if (viewer != null) { 
				UIContext context = (UIContext) GraphicalViewerContext.contextFor(viewer);
				if ( context != null ) {
					ActionService service = (ActionService) context.getService(ActionService.class);
					manageRequirementsAction = (ManageRequirementsAction) service.findAction(Highlight.REQUIREMENT.getActionId());
				} else {
					manageRequirementsAction = (ManageRequirementsAction) part.getAdapter(ActionRegistry.class).getAction(Highlight.REQUIREMENT.getActionId());
				}
			}
		}			
		return manageRequirementsAction;		
	}	
	
	/**
	 * Counts the link figures actually shown, including those inside group headers, against all
	 * loaded links. Example: two project groups holding 3 and 1 figures, with 6 links loaded,
	 * format as 4 and 6.
	 */
	protected String getExpandedTitle() {
		int outShowingSize = 0;
		if ( reqsGroupFigure != null ) {
			for ( Object child : reqsGroupFigure.getChildren() ) {
				if ( child instanceof LinksGroupFigure ) {
					outShowingSize += ((LinksGroupFigure)child).getDescriptionFigure().getChildren().size();
				} else {
					outShowingSize++;
				}
			}
		}
		int totalSize = outgoingLinks.size();
		String message = Messages.RequirementsSidebarComposite_ReqCountNofN;
		return MessageFormat.format(message, new Object[] {outShowingSize, totalSize});
	}
	
	/**
	 * Sends the editor one highlight entry per requirement link that has a highlight id, each with
	 * that id's link count. The same id counts only once when the entries are equal in the set.
	 */
	public void highlightAll() {
		IGotoFragment gotoFragment = outgoingHelper.getPart().getAdapter(IGotoFragment.class);
		if (gotoFragment != null) {
			Set<HighlightEntry> requirementLinkEntries = new HashSet<HighlightEntry>();
			for (OutgoingLink outLink: outgoingLinks) {
				ILink link = outLink.target.getLink();
				String id = outgoingHelper.getHighlightAllId(link);
				if (id != null && HighlightCountProvider.isRequirementLink(link)) {
					int count = getRequirementLinkCount(id);
					requirementLinkEntries.add(new HighlightEntry(id, count));	
				}
			}
			gotoFragment.highlightElements(Highlight.REQUIREMENT, requirementLinkEntries);	
		}
	}	
	
	/**
	 * Sending an empty entry set clears the requirement highlights.
	 */
	public void unhighlightAll() {
		IGotoFragment gotoFragment = outgoingHelper.getPart().getAdapter(IGotoFragment.class);
		if (gotoFragment != null) {
			Set<HighlightEntry> entries = new HashSet<HighlightEntry>();
			gotoFragment.highlightElements(Highlight.REQUIREMENT, entries);
		}
	}

	
	protected void setLoadingMessage() {
		setTitle(Messages.RequirementsSidebarComposite_ReqsLoading);
	}
	
	/**
	 * The user list is cleared first, so the inherited refresh starts without it.
	 */
	protected void refresh() {
		clearUsers();
		super.refresh();	
	}	
	
	/**
	 * Title choice follows the tracked expansion state that visibilityChanged maintains.
	 */
	public void setLinksTitles() {
		if (isSectionExpanded) {
			setTitle(getExpandedTitle());
		} else {
			setTitle(getCollapsedTitle());
		}			
	}	
	
	protected void showFilterComposite() {
		filterCriteriaComposite = createFilterCriteriaComposite(filterComposite);
		filterToolItem.setSelection(true);
		Point size = filterCriteriaComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		((ScrolledComposite) filterCriteriaComposite).setMinSize(size);
		GridData gd = (GridData) filterComposite.getLayoutData();
		gd.heightHint = size.y;
		layout(filterComposite);
		isFilteringActive = true;
	}	
	
	/**
	 * On becoming visible, the expanded title is set only when the section was tracked as
	 * collapsed. On becoming hidden while the section is still expanded, the state stays expanded
	 * and the title is unchanged; otherwise the collapsed count title is shown.
	 */
	public void visibilityChanged(boolean isVisible) {
		if (isVisible) {
			if (!isSectionExpanded) {
				setTitle(getExpandedTitle());
			}
			isSectionExpanded = true;	
		} else {
			boolean expanded = section.isExpanded();
			if (expanded) {
				isSectionExpanded = expanded;
			} else {
				setTitle(getCollapsedTitle());
				isSectionExpanded = expanded;
			}
		}
	}
	
	/**
	 * The element entry is removed on every call and put back before the separator only when a
	 * fragment is selected, so with no selection the menu has no element entry at all. Its label
	 * names the location, cut to 25 characters, with a fallback for an unnamed location. Its
	 * enablement then follows write permission.
	 */
	protected void updateActions() {
		boolean isWriter = isWriteEnabled();	
		createMenuManager.remove(createElementLinkId);
		IFragment fragment = getSelectedFragment();
		if (fragment != null) {
			String locationName = fragment.getLocationDescription();
			createElementLinkAction.setEnabled(true);
			if (locationName == null) {
				locationName = Messages.FilterLinkType_Unknown;
			} 
			locationName = shortened(locationName, 25);
			String message = Messages.RequirementsSidebarComposite_ReqCreateFor;
			createElementLinkAction.setText(MessageFormat.format(message, new Object[]{locationName}));
			createMenuManager.insertBefore(createSeparatorId, createElementLinkAction);
			createElementLinkAction.setEnabled(isWriter);
		}
	}	
}
