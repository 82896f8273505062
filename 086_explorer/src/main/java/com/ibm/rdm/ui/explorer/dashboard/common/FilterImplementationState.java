/*
 * A dashboard filter section that applies filters on CALM link queries, shown only for query types
 * the project has links for. The user clicks a query link, which raises that query's row of filter
 * links in a stack layout, then picks one filter and applies it. Applied filters go into a list
 * that drives three things: the rows with remove icons in the visible area, the hiding of query
 * links that already have a filter, and the criteria passed to the artifacts page. The same list
 * is saved to and restored from a memento or a SavedFilter.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.integration.calm.CalmLinkUtil.CalmFilter;
import com.ibm.rdm.integration.calm.CalmLinkUtil.CalmQuery;
import com.ibm.rdm.integration.calm.CalmUtil;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.model.DashboardFilter;
import com.ibm.rdm.ui.explorer.model.DashboardFilter.DashboardFilterTypes;
import com.ibm.rdm.ui.explorer.model.SavedFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IMemento;

public class FilterImplementationState extends FilterByAttribute {
	private static final String MEM_FILTER_IMPLEMENTATION_STATE = "filterImplementationState"; //$NON-NLS-1$
	private static final String MEM_FILTER_CHILD = "filterImplementationChild"; //$NON-NLS-1$
	private static final ColorDescriptor LINK_SELECTED_COLOR = ColorDescriptor.createFrom(new RGB(216, 223, 241));
	private static final ColorDescriptor LINE_COLOR = ColorDescriptor.createFrom(new RGB(183, 198, 239));

	private Composite queryComposite;
	private Composite filterComposite;
	private StackLayout filterLayout;
	private Composite appliedComposite;
	/**
	 * Link maps let the two shared mouse listeners turn a clicked widget back into its query or
	 * filter; composites holds one row of filter links per query.
	 */
	private Map<Link, CalmQuery> queries;
	private Map<Link, CalmFilter> filters;
	private Map<CalmQuery, Composite> composites;
	private CalmQuery selectedQuery;
	private CalmFilter selectedFilter;
	/**
	 * May be filled by restoreState before any widget exists, which is why creation and restore
	 * both guard against null instead of overwriting it.
	 */
	private List<CalmFilter> appliedFilters;
	private MouseListener queryListener;
	private MouseListener filterListener;
	
	public FilterImplementationState(CustomSectionContainer csc, Image filterImage, String filterName, AbstractArtifactsPage artifactsContainer) {
		super(csc, filterImage, filterName, artifactsContainer);
	}

	@Override
	protected void setHiddenContent() {
		// Both listeners act on mouse-up and ignore any widget not registered in their map.
		queryListener = new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if( e.widget instanceof Link ) {
					Link link = (Link) e.widget;
					if( queries.containsKey(link) ) {
						setSelectedQuery(queries.get(link));
					}
				}
			}
		};
		
		filterListener = new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if( e.widget instanceof Link ) {
					Link link = (Link) e.widget;
					if( filters.containsKey(link) ) {
						setSelectedFilter(filters.get(link));
					}
				}
			}
		};

		queries = new HashMap<Link, CalmQuery>();
		filters = new HashMap<Link, CalmFilter>();
		composites = new HashMap<CalmQuery, Composite>();
		
		// Keep a list that restoreState may already have filled so restored filters survive the
		// widget build.
		if(appliedFilters == null) {
			appliedFilters = new LinkedList<CalmFilter>();
		}

		queryComposite = new Composite(hiddenContent, SWT.NONE);
		queryComposite.setBackground(hiddenContent.getBackground());
		queryComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);
		queryComposite.setLayout(new GridLayout(1, true));
		queryComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for( CalmQuery query : CalmQuery.values() ) {
			// A query gets a link only when the project has links of its OSLC type; otherwise
			// neither the query nor its filters appear.
			if(CalmUtil.getInstance().hasLinksForType(artifacts.getProject(), query.getOSLCLinkType())) {
				Link link = createLink(queryComposite, query.getName(), queryListener);
				link.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false));
				addQuery(link, query);
				// A query that already has an applied filter is hidden at once, so the user cannot
				// pick a second filter for it.
				for( CalmFilter filter : appliedFilters ) {
					if( filter.getQuery().equals(query) ) {
						setQueryVisibility(query, false);
					}
				}
			}
		}

		// Width is taken from the inherited filter label and remove button, not from the stacked
		// rows, so switching queries does not change the section's width.
		filterComposite = new Composite(queryComposite, SWT.NONE) {
			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				return super.computeSize(filterStringLabel.getSize().x + removeFilter.getSize().x, hHint, changed);
			}
		};
		filterLayout = new StackLayout();
		filterComposite.setLayout(filterLayout);
		for( CalmQuery query : CalmQuery.values() ) {
			if(CalmUtil.getInstance().hasLinksForType(artifacts.getProject(), query.getOSLCLinkType())) {
				for( CalmFilter filter : CalmFilter.getCalmFilters(query) ) {
					addFilter(filter, query);
				}
			}
		}
		// Draws a separator above the filter rows when a query is selected, and another above the
		// applied list when it has entries.
		queryComposite.addPaintListener(new PaintListener() {			
			public void paintControl(PaintEvent e) {
				if( filterLayout.topControl != null ) {
					Point point = filterComposite.getLocation();
					int width = filterComposite.getSize().x;
					e.gc.setForeground(localResourceManager.get(LINE_COLOR));
					e.gc.drawLine(point.x, point.y - 1, width, point.y - 1);
				}
				
				if( appliedComposite.getChildren().length > 0 ) {
					Point point = visibleContent.getLocation();
					int width = filterComposite.getSize().x;
					e.gc.setForeground(localResourceManager.get(LINE_COLOR));
					e.gc.drawLine(point.x + 7, point.y - 16, width, point.y - 16);
				}
			}
		});

		appliedComposite = new Composite(visibleContent, SWT.NONE);
		appliedComposite.setBackground(ColorConstants.white);
		GridLayout layout = new GridLayout(1, true);
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		appliedComposite.setLayout(layout);
		appliedComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		setAppliedFilters();
	}

	/**
	 * Rebuilds the applied-filter rows from scratch: old rows are disposed, the visible area is
	 * excluded from layout when the list is empty, every query link is shown again and then each
	 * applied query is hidden once more.
	 */
	private void setAppliedFilters() {
		for (Control control : appliedComposite.getChildren()) {
			control.dispose();
		}
		
		GridData gd = (GridData)visibleContent.getLayoutData();
		gd.exclude = appliedFilters.isEmpty();
		visibleContent.setVisible(!gd.exclude);
		setQueryVisibility(null, true);
		
		for( final CalmFilter filter : appliedFilters ) {
			final Composite filterComp = new Composite(appliedComposite, SWT.NONE);
			filterComp.setBackground(ColorConstants.white);
			GridLayout layout = new GridLayout(2, false);
			layout.marginHeight = 1;
			layout.verticalSpacing = 0;
			filterComp.setLayout(layout);
			filterComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
			
			Label label = new Label(filterComp, SWT.NONE);
			label.setBackground(ColorConstants.white);
			label.setText(filter.getQuery().getName() + ":" + RDMConstants.SPACE + filter.getName()); //$NON-NLS-1$
			label.setForeground(ColorConstants.lightGray);
			label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
			
			final Label imgLabel = new Label(filterComp, SWT.NONE);
			imgLabel.setBackground(ColorConstants.white);
			imgLabel.setImage(removeFilterImage);
			imgLabel.setCursor(Cursors.HAND);
			imgLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
			imgLabel.addMouseTrackListener(new MouseTrackAdapter() {
				@Override
				public void mouseEnter(MouseEvent e) {
					imgLabel.setImage(removeFilterHoverImage);
				}
				
				@Override
				public void mouseExit(MouseEvent e) {
					imgLabel.setImage(removeFilterImage);
				}
			});
			imgLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					// Removing one filter updates only its own row and its query link rather than
					// rebuilding all rows, then reloads the artifacts so the list no longer uses
					// it.
					appliedFilters.remove(filter);
					filterComp.dispose();
					
					if(appliedFilters.isEmpty()) {
						GridData gd = (GridData)visibleContent.getLayoutData();
						gd.exclude = appliedFilters.isEmpty();
						visibleContent.setVisible(!gd.exclude);
					}	
					setQueryVisibility(filter.getQuery(), true);
					visibleContent.pack(true);
					container.layout();
					artifacts.reloadArtifactsList();
				}
			});
			
			setQueryVisibility(filter.getQuery(), false);
		}
		
		visibleContent.layout();
		visibleContent.pack(true);
		container.layout();
		container.getParent().layout();
	}

	/**
	 * A null query acts on every link; a given query acts on its one link and stops, since each
	 * query gets a single link.
	 */
	private void setQueryVisibility(CalmQuery theQuery, boolean visible) {
		for( Link link : queries.keySet() ) {
			CalmQuery query = queries.get(link);
			if( theQuery == null || theQuery.equals(query) ) {
				GridData qd = (GridData) link.getLayoutData();
				qd.exclude = !visible;
				link.setVisible(visible);
				
				if( theQuery != null ) {
					break;
				}
			}
		}
	}

	private void addQuery(Link link, CalmQuery query) {
		queries.put(link, query);
	}

	/**
	 * The first filter for a query creates its row; each later one is preceded by a ";" label, so
	 * filters A, B and C show as A ; B ; C with two separators.
	 */
	private void addFilter(CalmFilter filter, CalmQuery query) {
		Composite composite = composites.get(query);
		if( composite == null ) {
			composite = new Composite(filterComposite, SWT.NONE);
			RowLayout layout = new RowLayout();
			layout.spacing = 1;
			composite.setLayout(layout);
			composites.put(query, composite);
		} else {
			Label semiColon = new Label(composite, SWT.LEFT);
			semiColon.setText(";"); //$NON-NLS-1$
			semiColon.setForeground(AbstractArtifactsPage.FOLDER_TREE_FOREGROUND);
		}
		
		Link link = createLink(composite, filter.getName(), filterListener);
		filters.put(link, filter);
	}
	
	private Link createLink(Composite composite, String text, MouseListener listener) { 
		Link link = new Link(composite, SWT.NO_FOCUS);
		link.setText(text);
		link.setForeground(AbstractArtifactsPage.FOLDER_TREE_FOREGROUND);
		link.addMouseTrackListener(new ReqComposerLinkHoverListener(link));
		link.addMouseListener(listener);
		return link;
	}

	public CalmQuery getSelectedQuery() {
		return selectedQuery;
	}

	/**
	 * Passing null clears all link highlights and leaves no top control in the stack, so no filter
	 * row is shown and the paint listener skips its first line. Any filter selection is also
	 * cleared, since it belonged to the old query.
	 */
	public void setSelectedQuery(CalmQuery selectedQuery) {
		this.selectedQuery = selectedQuery;
		for( Link link : queries.keySet() ) {
			link.setBackground(queries.get(link).equals(selectedQuery) ? localResourceManager.get(LINK_SELECTED_COLOR) : null);
		}
		filterLayout.topControl = composites.get(selectedQuery);
		setSelectedFilter(null);
		filterComposite.pack(true);
		filterComposite.layout();
		
		layout();
	}

	public CalmFilter getSelectedFilter() {
		return selectedFilter;
	}

	/**
	 * With null, equals never matches, so every filter link loses its highlight.
	 */
	public void setSelectedFilter(CalmFilter selectedFilter) {
		this.selectedFilter = selectedFilter;
		for( Link link : filters.keySet() ) {
			link.setBackground(filters.get(link).equals(selectedFilter) ? localResourceManager.get(LINK_SELECTED_COLOR) : null);
		}
	}

	@Override
	protected void finishFilter(boolean refresh) {
		super.finishFilter(refresh);
		removeFilter.setVisible(false);
	}

	@Override
	protected boolean applyFilter(ArtifactsPageFilterCriteria criteria) {
		boolean retVal = !appliedFilters.isEmpty();
		if(retVal) {
			criteria.calmFilters = new LinkedList<CalmFilter>(appliedFilters);
		}
		return retVal;
	}
	
	@Override
	protected boolean filter() {
		boolean retVal = getSelectedFilter() != null;
		if( retVal ) {
			appliedFilters.add(getSelectedFilter());
			setQueryVisibility(getSelectedQuery(), false);
			setSelectedQuery(null);
			validateLabel.setText(""); //$NON-NLS-1$
			setAppliedFilters();
		} else {
			validateLabel.setText(ExplorerMessages.FilterImplementationState_FilterSelectionRequired);
		}
		
		validateLabel.getParent().layout();
		
		return retVal;		
	}

	@Override
	public List<DashboardFilter> getDashboardFilters(){
		List<DashboardFilter> filters = new ArrayList<DashboardFilter>(1);
		for(CalmFilter filter : appliedFilters){
			DashboardFilterTypes type = null;
			switch(filter.getQuery()){
			case REQUIREMENTS_IMPLEMENTED_BY : {
				type = DashboardFilterTypes.DevelopmentItems;
			} break;
			case REQUIREMENTS_VALIDATED_BY : {
				type = DashboardFilterTypes.TestCases; 
			} break;
			}
			filters.add(new DashboardFilter(type, 
											"", //$NON-NLS-1$
											filter.getName()));
		}
		
		return filters;
	}
	@Override
	public void clearFilter(DashboardFilter filter) {
		if(DashboardFilter.DashboardFilterTypes.DevelopmentItems == filter.getDashboardFilterType()
				|| DashboardFilter.DashboardFilterTypes.TestCases == filter.getDashboardFilterType()){
			OSLCLinkType linkType = null;
			if(DashboardFilter.DashboardFilterTypes.DevelopmentItems == filter.getDashboardFilterType())
				linkType = OSLCLinkType.ImplementedBy;
			else if (DashboardFilter.DashboardFilterTypes.TestCases == filter.getDashboardFilterType())
				linkType = OSLCLinkType.ValidatedBy;
			
			Iterator<CalmFilter> i = appliedFilters.iterator();
			while(i.hasNext()){
				CalmFilter calmFilter = i.next();
				if(calmFilter.getQuery().getOSLCLinkType() == linkType){
					i.remove();
					break;
				}
			}
			setSelectedQuery(null);
			validateLabel.setText(""); //$NON-NLS-1$
			artifacts.reloadArtifactsList();
			setAppliedFilters();
		}
	}

	@Override
	protected void resetFilter() {
		setSelectedQuery(null);
		validateLabel.setText(""); //$NON-NLS-1$
		appliedFilters.clear();
		
		setAppliedFilters();
	}
	
	@Override
	protected void restoreState(IMemento selectionMem) {
		if(appliedFilters == null) {
			appliedFilters = new LinkedList<CalmFilter>();
		}
		
		appliedFilters.clear();
		
		IMemento memento = selectionMem.getChild(MEM_FILTER_IMPLEMENTATION_STATE);
		if( memento != null ) {			
			for( IMemento child : memento.getChildren(MEM_FILTER_CHILD) ) {
				for( CalmFilter filter : CalmFilter.values() ) {
					if( child.getString(filter.getFilterId()) != null ) {
						appliedFilters.add(filter);
						break;
					}
				}
			}
			
			// Widgets are only rebuilt when state was saved and they already exist; with no entry the
			// list stays cleared.
			if( appliedComposite != null ) {
				setAppliedFilters();
			}
		}
	}

	@Override
	public void restoreState(SavedFilter savedQuery) {
		if(appliedFilters == null) {
			appliedFilters = new LinkedList<CalmFilter>();
		}
		
		appliedFilters.clear();
		if(savedQuery.getCalmFilters() != null) {
			for( CalmFilter filter : savedQuery.getCalmFilters() ) {
				appliedFilters.add(filter);
			}
			setAppliedFilters();
		}
	}
	@Override
	protected void saveState(IMemento selectionMem) {
		if( appliedFilters != null && !appliedFilters.isEmpty() ) {
			IMemento memento = selectionMem.createChild(MEM_FILTER_IMPLEMENTATION_STATE);
			for( CalmFilter filter : appliedFilters ) {
				IMemento child = memento.createChild(MEM_FILTER_CHILD);
				child.putString(filter.getFilterId(), ""); //$NON-NLS-1$
			}
		}
	}

	@Override
	protected void saveState(SavedFilter savedQuery) {
		for( CalmFilter filter : appliedFilters ) {
			savedQuery.addCalmFilter(filter);
		}
	}
	
	/**
	 * No control here takes focus when the section is shown.
	 */
	@Override
	protected void setContentFocus() {
	}

}
