/*
 * Shows a search status message inside a GEF viewer, optionally followed by "show more" and "show
 * all" links for paged results, and sizes itself to fit the wrapped message. The constructor
 * builds the viewer, whose single contents part creates a figure with a wrapping text flow above a
 * horizontal row for the links. The link figures are created once and re-added on each status
 * update. updateSearchStatus sets the text and style and then recomputes the height through
 * updateLayout, which also runs on every resize of the parent. Clicking a link asks the search
 * view for more or all results.
 */
package com.ibm.rdm.ui.search.composites;

import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.figures.ActionFigure;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.views.OperationHistoryCommandStack;
import com.ibm.rdm.ui.search.views.SearchView;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.ui.parts.GraphicalViewerImpl;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class QueryResultsMessageComposite extends Composite implements ControlListener  {
	//Gradient to use when painting the header area	
	protected static RGB HEADER_GRADIENT_BOTTOM = new RGB(0xF6,0xF5,0xED);
	
	//The grey line at the bottom of the header area
	protected static RGB HEADER_BOTTOM_LINE = new RGB(222,222,221);
	
	/**
	 * These are assigned when the contents part builds its figure during
	 * configureQueryResultsMessageViewer; updateSearchStatus and updateLayout dereference them and
	 * rely on that having happened first.
	 */
	private GraphicalViewer queryResultsMessageViewer;
	private SearchView searchBrowserView;
	private TextFlow searchStatusLabel;
	private Figure paginationControls;
	private ActionFigure morePageLabel, allResultsLabel;
			
	/**
	 * Requests the next page from the search view, then clears the link model's mouse-over flag.
	 */
	protected IAction showMoreResultsAction = new Action() {
		
		@Override
		public void run() {
			searchBrowserView.fetchMoreResults();
			morePageLabel.getModel().setMouseOver(false);
		}
	};
	
	/**
	 * Requests all remaining results from the search view, then clears that link's mouse-over
	 * flag.
	 */
	protected IAction showAllResultsAction = new Action() {
		
		@Override
		public void run() {
			searchBrowserView.fetchAllResults();
			allResultsLabel.getModel().setMouseOver(false);
		}
	};
	
	private ResourceManager localResourceManager;

	public QueryResultsMessageComposite(Composite parent, int style, SearchView browserView, ArtifactControlListEvent.SortBy sortBy, ArtifactControlListEvent.GroupBy groupBy, ArtifactControlListEvent.DisplayMode displayMode, ResourceManager rManager) {
		super(parent, style);
		this.localResourceManager = rManager;
		this.searchBrowserView = browserView;
		
		GridLayout layout = new GridLayout(1,false); 
		setLayout(layout);
		// Uses the same background colour as QueryControlsComposite; the contents figure below is
		// painted opaque in that colour too.
		setBackground(QueryControlsComposite.CLR_BG);
		queryResultsMessageViewer = new GraphicalViewerImpl();
		
		GridData artifactListCompositeViewerData = new GridData(SWT.FILL, SWT.FILL, true, true);
		queryResultsMessageViewer.createControl(this).setLayoutData(artifactListCompositeViewerData);

		configureQueryResultsMessageViewer();
		// Gives the canvas an initial size before any height hint has been computed.
		queryResultsMessageViewer.getControl().pack();
		// No message has been set yet, so this collapses the viewer to a height hint of 0 without
		// relaying out the grandparent.
		updateLayout(false);
		// Listens on the parent, so a width change recomputes the wrapped message height.
		parent.addControlListener(this);
	}
		

	private void configureQueryResultsMessageViewer() {	        
        SimpleRootEditPart root = new SimpleRootEditPart();
        queryResultsMessageViewer.setRootEditPart(root);
        root.setViewer(queryResultsMessageViewer);
        queryResultsMessageViewer.setContents(new AbstractGraphicalEditPart() {

			@Override
			protected IFigure createFigure() {
				Figure result = new Figure();
				// A single-column draw2d grid with no margins stacks the text page over the
				// pagination row.
				org.eclipse.draw2d.GridLayout lm = new org.eclipse.draw2d.GridLayout(1, false);
				lm.marginWidth = 0;
				lm.marginHeight = 0;
				result.setLayoutManager(lm);
				result.setBackgroundColor(QueryControlsComposite.CLR_BG);
				result.setOpaque(true);
				  
				// FlowPage wraps the TextFlow to the width it is given, which updateLayout uses to
				// measure the wrapped height.
				FlowPage fPage = new FlowPage();
				
				searchStatusLabel = new TextFlow();
				
				fPage.add(searchStatusLabel);
				result.add(fPage, new org.eclipse.draw2d.GridData(org.eclipse.draw2d.GridData.FILL_BOTH));
				
		        paginationControls = new Figure();
		        ToolbarLayout manager = new ToolbarLayout(true);
		        manager.setSpacing(16);
		        paginationControls.setLayoutManager(manager);
		        result.add(paginationControls);
		        

		        // The link figures are created but not added here; updateSearchStatus adds them
		        // only when results are paged.
		        morePageLabel = new ActionFigure(showMoreResultsAction, "("+RDMUISearchMessages.ShowMoreResults+")");
		        allResultsLabel = new ActionFigure(showAllResultsAction, "("+RDMUISearchMessages.ShowAllResults+")");
		        
		        		
				return result;
			}

			@Override
			protected void createEditPolicies() {
				//Do nothing
			}
        	
        });


		EditDomain domain = new EditDomain();
		domain.setCommandStack(new OperationHistoryCommandStack());
		queryResultsMessageViewer.setEditDomain(domain);
	}

	/**
	 * Last status text; updateLayout reads it to decide whether to collapse the area to zero
	 * height.
	 */
	private String message;
				
	/**
	 * Treats the results as unpaged, so any pagination links are removed.
	 */
	public void updateSearchStatus(String message, boolean searchInProgress) {
		updateSearchStatus(message, false, searchInProgress);
	}
	
	public void updateSearchStatus(String message, boolean resultsArePaged, boolean searchInProgress) {
		this.message = message;
		// Clearing on every call keeps the links from being added twice and drops them when the
		// new status is not paged.
		paginationControls.removeAll();
		searchStatusLabel.setText(message);
		// An in-progress status is drawn in grey italic and a finished one in dark grey bold, both
		// 8-point Verdana obtained from the resource manager.
		if (searchInProgress) {
			searchStatusLabel.setForegroundColor(ColorConstants.gray);
			searchStatusLabel.setFont(localResourceManager.createFont(FontDescriptor.createFrom(new FontData("Verdana", 8, SWT.ITALIC))));
		} else {
			searchStatusLabel.setForegroundColor(ColorConstants.darkGray);
			searchStatusLabel.setFont(localResourceManager.createFont(FontDescriptor.createFrom(new FontData("Verdana", 8, SWT.BOLD))));
		}
		if (resultsArePaged) {
			paginationControls.add(morePageLabel);
			paginationControls.add(allResultsLabel);
			// While a search runs, the links are present in the row but hidden.
			morePageLabel.setVisible(!searchInProgress);
			allResultsLabel.setVisible(!searchInProgress);
		}
		updateLayout(true);
	}
	

	private void updateLayout(boolean redraw) {
		GridData artifactListCompositeViewerData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// leave some room when computing the wrapped height of the message
		int availWidth =  queryResultsMessageViewer.getControl().getBounds().width - 10;
		// A null or empty message collapses the viewer to a height hint of 0.
		if (message == null || message.length() == 0)
			artifactListCompositeViewerData.heightHint = 0;
		else
			artifactListCompositeViewerData.heightHint = searchStatusLabel.getParent().getPreferredSize(availWidth, -1).height +
					paginationControls.getPreferredSize(availWidth, -1).height + 6;
		queryResultsMessageViewer.getControl().setLayoutData(artifactListCompositeViewerData);
		// The control's parent is this composite, so this lays out this composite's parent and
		// applies the new hint.
		queryResultsMessageViewer.getControl().getParent().getParent().layout(true);
		if (redraw) {
			// On a status update this also lays out this composite's grandparent, so the enclosing
			// layout picks up the changed height.
			getParent().getParent().layout(true);
		}
	}
	
	@Override
	public void controlMoved(ControlEvent e) {
	}


	@Override
	public void controlResized(ControlEvent e) {
		// Recomputes the height for the new width without laying out the grandparent.
		updateLayout(false);
	}
	
	
}
