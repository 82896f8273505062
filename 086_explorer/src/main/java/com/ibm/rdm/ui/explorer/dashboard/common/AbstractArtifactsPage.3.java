package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.integration.calm.CalmUtil;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactListControlsFigure;
import com.ibm.rdm.ui.search.figures.EntryHeaderFigure;
import com.ibm.rdm.ui.search.figures.IArtifactListControlFigureListener;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;
import com.ibm.rdm.ui.search.utils.DashboardColumnList;
import com.ibm.rdm.ui.tag.editparts.TagViewer;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.part.EditorPart;

/**
 * Base class for an explorer page that shows an artifact list with filter sections beside it
 * (tags, saved filters, dashboard filters, attributes). It listens for viewer selection changes,
 * list-control events and disposal, and leaves shell lookup and filter viewer creation to
 * subclasses.
 */
public abstract class AbstractArtifactsPage  implements ISelectionChangedListener, 
														IArtifactListControlFigureListener,
														DisposeListener{


	public static Color CLR_BG = ColorConstants.white;
    protected PaintListener paintGradientListener = new PaintGradientListener();
    
    public static final Color FILTER_BACKGROUND;

	/**
	 * These viewer subclasses add clearSelection and updateSelection. They change the selection
	 * without firing selection events, and they use the page's action registry, so they must be
	 * created as inner instances of a page.
	 */
	protected class FilterDashboardFilterViewer extends DashboardFilterViewer {

		public FilterDashboardFilterViewer(com.ibm.rdm.repository.client.Project project,
				EditorPart editor, Composite composite) {
			super(composite, project, editor, AbstractArtifactsPage.this.getActionRegistry());
		}

		public void clearSelection() {
			
			// disable firing selection changes
			fireSelectionChanged = false;
			// clear selection 
			deselectAll();
			// re-enable firing selection changes
			fireSelectionChanged = true;
		}
		
		@Override
		public void updateSelection(ISelection selection) {
			
			// update selection without firing change
			fireSelectionChanged = false;			
			// The flag stays false only while the selection is applied, so the new selection is
			// shown without notifying listeners; listeners therefore do not reload the artifact
			// list for a selection set by the page itself.
			super.setSelection(selection);
			fireSelectionChanged = true;
		}
		
		@Override
		protected void fireSelectionChanged() {
			// Every selection notification from this viewer passes through this guard. Both
			// clearSelection and updateSelection rely on it, and on the flag being reset to true
			// afterwards.
			if (fireSelectionChanged) {
			    super.fireSelectionChanged();
			}
		}
	}

	protected class FilterSavedFilterViewer extends SavedFilterViewer {

		public FilterSavedFilterViewer(AbstractArtifactsPage hostPage, com.ibm.rdm.repository.client.Project project,
				EditorPart editor, Composite composite) {
			super(hostPage, composite, project, editor, AbstractArtifactsPage.this.getActionRegistry());
		}

		public void clearSelection() {
			
			// disable firing selection changes
			fireSelectionChanged = false;
			// clear selection 
			deselectAll();
			// re-enable firing selection changes
			fireSelectionChanged = true;
		}
		
		@Override
		public void updateSelection(ISelection selection) {
			
			// update selection without firing change
			fireSelectionChanged = false;			
			super.setSelection(selection);
			fireSelectionChanged = true;
		}
		
		@Override
		protected void fireSelectionChanged() {
			if (fireSelectionChanged) {
			    super.fireSelectionChanged();
			}
		}
	}

	protected class FilterTagViewer extends TagViewer {

		public FilterTagViewer(com.ibm.rdm.repository.client.Project project, EditorPart editor, Composite composite) {
			super(composite, project, editor, AbstractArtifactsPage.this.getActionRegistry());
		}

		public void clearSelection() {
			
			// disable firing selection changes
			fireSelectionChanged = false;
			// clear selection 
			deselectAll();
			// re-enable firing selection changes
			fireSelectionChanged = true;
		}
		
		public void updateSelection(ISelection selection) {
			
			// update selection without firing change
			fireSelectionChanged = false;			
			super.setSelection(selection);
			fireSelectionChanged = true;
		}
		
		@Override
		protected void fireSelectionChanged() {
			if (fireSelectionChanged) {
			    super.fireSelectionChanged();
			}
		}
	}

    private DashboardFilterSectionContainer cscDashboardFilter;
    private CustomSectionContainer cscSavedFilter;
    private CustomSectionContainer cscTag;
    private CustomSectionContainer cscAttribute;
	
	
	protected GraphicalViewer createViewer;
	protected FilterTagViewer tagViewer;
	private Label savedFilterStatusLabel;
	private Label dashboardFilterStatusLabel;
	private Label tagsStatusLabel;
	protected GraphicalViewer artifactsHeaderViewer;
	protected GraphicalViewer artifactsViewer;
	protected FolderTreeViewer folderViewer;
	protected FilterSavedFilterViewer savedFilterViewer;
	protected FilterDashboardFilterViewer dashboardFilterViewer;
	protected DashboardColumnList dashboardListColumns = new DashboardColumnList();

	

	protected ScrolledForm form;
    
	protected ArtifactControlListEvent.GroupBy groupBy = ArtifactControlListEvent.GroupBy.noGroup;
	protected List<AttributeGroupStyle> attributeGroups;
	protected List<FilterByAttribute> attributeFilters;
	
	protected Composite artifactsMessageComposite;
	protected Composite artifactsHeaderComposite;
	private Label artifactsMessageIcon;
	private Link artifactsMessageText;
	
	protected int minimumFilterSectionWidth;
	
	protected ResourceManager resourceManager;
	private Link dashboardClearBtn;
	private FilterByAttributeValue attributeValuesFilter;

	protected Composite setCreateContents(Composite parent) {
		createViewer = new ScrollingGraphicalViewer();
		// The composite is transparent and gets the gradient paint listener, so the gradient shows
		// behind the create viewer.
		Composite createButtonComposite = new Canvas(parent, SWT.TRANSPARENT);
		GridLayout gridLayout = new GridLayout(1, true);
		
		// no side margins, so the gradient painted by the paint listener covers the whole area
		gridLayout.marginLeft = 0;
		gridLayout.marginRight = 0;
		createButtonComposite.setLayout(gridLayout);		
		createButtonComposite.addPaintListener(paintGradientListener);		
		Control createCanvas = createViewer.createControl(createButtonComposite);
		// The viewer fills the width but keeps its own height, vertically centered.
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		createCanvas.setLayoutData(gd);
		return createButtonComposite;
	}

	/**
	 * Creates the composite that shows an icon and a message link in the artifacts area.
	 */
	protected Composite createArtifactsMessageComposite(Composite parent, int style) {
	    artifactsMessageComposite = new Composite(parent, style);
	    artifactsMessageComposite.setBackground(CLR_BG);
	    GridLayout layout = new GridLayout();
	    artifactsMessageComposite.setLayout(layout);
	    
	    // create contents with grid layout having the image to the left, 
	    // and text on the right and vertically centered
	    Composite contentsComp = new Composite(artifactsMessageComposite, SWT.BORDER);
	    contentsComp.setBackground(CLR_BG);
	    contentsComp.setLayoutData(new GridData(GridData.FILL_BOTH));
	    // Two columns: the icon on the left and the wrapping link text on the right.
	    layout = new GridLayout(2, false);
	    layout.horizontalSpacing = 10;
	    contentsComp.setLayout(layout);
	    
	    // image on the left of the composite
	    artifactsMessageIcon = new Label(contentsComp, SWT.NONE);
	    artifactsMessageIcon.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true));
	    artifactsMessageIcon.setBackground(CLR_BG);

        // populate links text next to the icon
	    artifactsMessageText = new Link(contentsComp, SWT.WRAP);
	    // The link text takes the extra width so long messages wrap beside the icon.
	    artifactsMessageText.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, true));
        artifactsMessageText.setBackground(CLR_BG);        

        return artifactsMessageComposite;
	    
	}
	
	private void updateHeaderContents() {
		// Skips the rebuild when the header composite is already disposed, because setContents and
		// layout on a disposed control would fail.
		if (!artifactsHeaderComposite.isDisposed()) {
			updateHeaderContents(true);	
		}
	}
	
	protected void updateHeaderContents(boolean layout) {
        // The header figure is recreated on each call, so changes to grouping, columns or widths
        // since the last call appear in it.
        artifactsHeaderViewer.setContents(new AbstractGraphicalEditPart() {

            protected IFigure createFigure() {
    			EntryHeaderFigure entryHeaderFigure = createEntryHeaderFigure(groupBy, getArtifactListControlsFigure(), 
    					                                                      resourceManager, 
    					                                                      dashboardListColumns.getAttributeColumnIdentifiers(true), 
    					                                                      dashboardListColumns.getCalmColumnIdentifiers(true), 
    					                                                      dashboardListColumns.getBaseColumnIdentifiers(true));
                entryHeaderFigure.setFont(getBoldFont());
                
                // Once the list uses a table edit part factory, the header takes its column order
                // and offsets from that factory, so header columns line up with the rows actually
                // drawn.
                if (artifactsViewer != null && artifactsViewer.getEditPartFactory() instanceof ArtifactListTableEditPartFactory) {
                	ArtifactListTableEditPartFactory factory = (ArtifactListTableEditPartFactory) artifactsViewer.getEditPartFactory();
	                entryHeaderFigure.reorderColumns(factory.getColumnsOrder());
	                entryHeaderFigure.setCustomOffsets(factory.getCustomOffsets());
                }
                else {
                	// no table edit part factory yet, so take the column order
                	// and widths from the column model
	                ColumnIdentifier skipColumnIdentifier = getSkipColumnIdentifier(groupBy);
	                entryHeaderFigure.reorderColumns(dashboardListColumns.getColumnsOrder(skipColumnIdentifier, true));
	                entryHeaderFigure.setCustomOffsets(dashboardListColumns.getWidths(skipColumnIdentifier, true, true));
                }
                
                return entryHeaderFigure;
            }

            protected void createEditPolicies() {
                // Nothing to do
            }

        });
        
        // Redraw stays off while the parent is packed and the grandparent is laid out, so the
        // rebuilt header is not painted in between. It must be turned back on afterwards, or the
        // area stops repainting.
        if (layout) {
            artifactsHeaderComposite.getParent().setRedraw(false);        
            artifactsHeaderComposite.getParent().pack(false);                    
            artifactsHeaderComposite.getParent().getParent().layout(true);
            artifactsHeaderComposite.getParent().setRedraw(true);        
        }		
	}

	protected EntryHeaderFigure createEntryHeaderFigure(final ArtifactControlListEvent.GroupBy groupBy,
			final ArtifactListControlsFigure controlsFig, final ResourceManager resourceManager,
			final Map<ColumnIdentifier, String> attributeDescriptors, 
			final Map<ColumnIdentifier, DashboardColumn> calmDescriptors,
			final Map<ColumnIdentifier, String> baseColumnDescriptors) {

		EntryHeaderFigure ehf = new EntryHeaderFigure(groupBy, controlsFig, resourceManager, 
                attributeDescriptors, 
                calmDescriptors,
                baseColumnDescriptors) {
		
		    // Lets the page reduce the header's available width, e.g. by the vertical scroll bar
		    // width of the list.
		    protected int doGetAvailableWidthAdjustment() {
		    	return AbstractArtifactsPage.this.getHeaderAvailableWidthAdjustment();
		    }
        };               

		ehf.setToolTip(new org.eclipse.draw2d.Label(ExplorerMessages.AbstractArtifactsPage_8));
        return ehf;
    }
	
	
	protected int getHeaderAvailableWidthAdjustment() {
    	ScrollBar verticalBar = ((Scrollable)artifactsViewer.getControl()).getVerticalBar();
    	// Returns a negative value equal to the vertical scroll bar width when the bar is visible,
    	// so the header loses the width the bar takes from the rows; e.g. a 17-pixel bar gives
    	// -17. It returns 0 when the bar is hidden. It assumes artifactsViewer and its control
    	// already exist.
    	return verticalBar.isVisible() ? (-1 * verticalBar.getSize().x) : 0;
	}
	
	protected void createFilterByTagArea(Composite parent) {
        
        cscTag = new CustomSectionContainer(parent, 
        							null,
        							null,
        		                    null, 
        		                    ExplorerMessages.ProjectEditor_9, 
        		                    form, true);
        
        // Each section raises minimumFilterSectionWidth to its own minimum, so after all sections
        // are built it holds the widest one.
        minimumFilterSectionWidth = 
        	Math.max(minimumFilterSectionWidth, cscTag.getMinimumWidth(primGetShell()));
        
        primAddFilterByTagButtons(cscTag.buttonComposite);
        
        tagViewer = primCreateFilterTagViewer(cscTag.content);
        GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
        // The viewer spans both columns of the section content.
        gd.horizontalSpan = 2;
        gd.widthHint = 200;
        tagViewer.setCanvasLayout(gd);
        // The filter viewer never shows its own vertical scroll bar. A resize instead triggers
        // refreshFilterSections, so the surrounding sections adjust their size and layout to the
        // viewer.
        tagViewer.getCanvas().setVerticalScrollBarVisibility(FigureCanvas.NEVER);
        tagViewer.getControl().addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                refreshFilterSections();
            }
        });
        
        tagsStatusLabel = new Label(cscTag.footer, SWT.LEFT); 
        gd = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        tagsStatusLabel.setLayoutData(gd);
        tagsStatusLabel.setBackground(ColorConstants.white);
        
        createClearFiltersButton(cscTag, ExplorerMessages.ProjectEditor_10).addMouseListener(
            new MouseAdapter() {
                public void mouseUp(MouseEvent e) {
                    // Tags are cleared without firing events, and saved filters are reset before a
                    // single reload, so the list is not reloaded once per change.
                    tagViewer.clearSelection();
                    resetSavedFiltersSelection();
                    reloadArtifactsList();
                }
			}
        );
	}

	protected void createFilterBySavedFilterArea(Composite parent) {
        cscSavedFilter = new CustomSectionContainer(parent, 
													null,
													null,
		                					        null, 
		                					        ExplorerMessages.AbstractArtifactsPage_1,
		                					        form, true);
        
        minimumFilterSectionWidth = 
        	Math.max(minimumFilterSectionWidth, cscSavedFilter.getMinimumWidth(primGetShell()));
        
        savedFilterViewer = primCreateSavedFilterViewer(cscSavedFilter.content);
        GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
        gd.horizontalSpan = 2;
        gd.widthHint = 200;
        savedFilterViewer.setCanvasLayout(gd);
        savedFilterViewer.getCanvas().setVerticalScrollBarVisibility(FigureCanvas.NEVER);
        savedFilterViewer.getControl().addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                refreshFilterSections();
            }
        });
        
        savedFilterStatusLabel = new Label(cscSavedFilter.footer, SWT.LEFT); 
        gd = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        savedFilterStatusLabel.setLayoutData(gd);
        savedFilterStatusLabel.setBackground(ColorConstants.white);
	}
    
    protected void createFilterByDashboardFilterArea(Composite parent) {
        // Unlike the other sections, this one uses FILTER_BACKGROUND and passes false as the last
        // flag.
        cscDashboardFilter = new DashboardFilterSectionContainer(parent, 
        	null,
        	null,
            FILTER_BACKGROUND, 
            ExplorerMessages.AbstractArtifactsPage_4,
            form, false);
        
        minimumFilterSectionWidth = 
        	Math.max(minimumFilterSectionWidth, cscDashboardFilter.getMinimumWidth(primGetShell()));

        primAddFilterByDashboardFilterButtons(cscDashboardFilter.buttonComposite);
        
        dashboardFilterViewer = primCreateDashboardFilterViewer(cscDashboardFilter.content);
        GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
        gd.horizontalSpan = 2;
        gd.widthHint = 200;
        dashboardFilterViewer.setCanvasLayout(gd);
        dashboardFilterViewer.getControl().addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                refreshFilterSections();
            }
        });
        
        dashboardFilterStatusLabel = new Label(cscDashboardFilter.footer, SWT.LEFT); 
        gd = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        dashboardFilterStatusLabel.setLayoutData(gd);
        // Matches the section background so the label blends in.
        dashboardFilterStatusLabel.setBackground(FILTER_BACKGROUND);
        
        dashboardClearBtn = createClearFiltersButton(cscDashboardFilter, ExplorerMessages.AbstractArtifactsPage_5);
        // Starts disabled until some filter is active.
        dashboardClearBtn.setEnabled(false);
        dashboardClearBtn.setBackground(FILTER_BACKGROUND);
        dashboardClearBtn.addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e) {
            	// The dashboard clear button resets every kind of filter: attribute filters,
            	// folder, tags and saved filters. It then reloads the list once. folderViewer is
            	// optional and may be null.
            	for (FilterByAttribute attributeFilter : attributeFilters) {
					attributeFilter.removeFilter(false);
				}
            	if (folderViewer!=null)
            		folderViewer.clearSelection();
                tagViewer.clearSelection();
                resetSavedFiltersSelection();
                reloadArtifactsList();
                dashboardFilterViewer.canvas.layout(true);
            }
        });
    }
	
	
	/**
	 * Add filter by tag buttons to the composite.  Overridden by subclasses if we desire 
	 * to add more than just the one standard button.
	 * @param buttonComposite
	 */
	protected void primAddFilterByTagButtons(Composite buttonComposite) {
		// do nothing
	}
	
	
	/**
	 * Add filter by dashboard filter buttons to the composite.  Overridden by subclasses if we desire
	 * to add more than just the one standard button.
	 * @param buttonComposite
	 */
	protected void primAddFilterByDashboardFilterButtons(Composite buttonComposite) {
		// do nothing
	}

	protected abstract Shell primGetShell();
	protected abstract FilterTagViewer primCreateFilterTagViewer(Composite parent);
	protected abstract FilterSavedFilterViewer primCreateSavedFilterViewer(Composite parent);
    protected abstract FilterDashboardFilterViewer primCreateDashboardFilterViewer(Composite parent);

	public List<AttributeGroupStyle> getAttributeGroups() {
		return attributeGroups;
	}
	
	/***********************************************************************************************
	*	Construct the filter by attribute section
	***********************************************************************************************/

	protected void createFilterByAttributeArea(Composite parent) {

        // This array and filterAttributeNames are parallel. Index i of each belongs to the same
        // filter, and the constructors below use fixed indexes 0 to 5, so entries must not be
        // reordered or removed.
        Image[] filterAttributeImages = { 
                resourceManager.createImage(Icons.FILTER_STRING),
                resourceManager.createImage(Icons.FILTER_USER),
                resourceManager.createImage(Icons.FILTER_DATE),
                resourceManager.createImage(Icons.FILTER_ARTIFACT_TYPE),
                resourceManager.createImage(Icons.FILTER_IMPLEMENTATION_STATE),
        		resourceManager.createImage(Icons.FILTER_ATTRIBUTE_VALUE)
        };
        
        String[] filterAttributeNames = {
                ExplorerMessages.ProjectEditor_21,
                ExplorerMessages.ProjectEditor_22,
                ExplorerMessages.ProjectEditor_23,
                ExplorerMessages.ProjectEditor_24,
                ExplorerMessages.AbstractArtifactsPage_FilterByImplementationState,
                NLS.bind(ExplorerMessages.ProjectEditor_20, ExplorerMessages.ProjectEditor_31) 
        };
        cscAttribute = new CustomSectionContainer(parent, null, null, null, 
                            ExplorerMessages.ProjectEditor_19,
                            form,
                            true);
        
        minimumFilterSectionWidth = 
        	Math.max(minimumFilterSectionWidth, cscAttribute.getMinimumWidth(primGetShell()));
        
		int arrayLength = filterAttributeNames.length;
		if (!showTypeFilter()) {
			arrayLength--;
		}
		
		// A new list is built on each call. Both clear buttons loop over it, so this method must
		// run before either button can be clicked.
		attributeFilters = new LinkedList<FilterByAttribute>();
		attributeFilters.add(new FilterFilename(cscAttribute, filterAttributeImages[0], filterAttributeNames[0], this));		
		attributeFilters.add(new FilterUser(cscAttribute, filterAttributeImages[1], filterAttributeNames[1], this));		
		attributeFilters.add(new FilterDate(cscAttribute, filterAttributeImages[2], filterAttributeNames[2], this));

		// The artifact type filter (index 3) is added only when showTypeFilter allows it. The
		// later filters still use their own fixed indexes.
		if (showTypeFilter()) {
			attributeFilters.add(new FilterArtifactType(cscAttribute, filterAttributeImages[3], filterAttributeNames[3],this));
		}
		
		// only add the implementation state filter if the project has links of some link type
		boolean shouldAddImplementation = false;
        // Stops at the first link type that has links in the project; one is enough to show the
        // implementation state filter.
        for (OSLCLinkType linkType : OSLCLinkType.values()) {
			if (CalmUtil.getInstance().hasLinksForType(getProject(), linkType))	{
				shouldAddImplementation = true;
				break;
			}
		}
		if (shouldAddImplementation)
			attributeFilters.add(new FilterImplementationState(cscAttribute,filterAttributeImages[4], filterAttributeNames[4], this));

		// add filter for attribute values
		FilterByAttribute filterArea = createFilterByValueArea(cscAttribute, filterAttributeImages[5], filterAttributeNames[5]);
		
		// createFilterByValueArea may return null, and then no value filter is added. The typed
		// reference is kept only when the result is a FilterByAttributeValue.
		if (filterArea != null) {
        	attributeFilters.add(filterArea);
        	if (filterArea instanceof FilterByAttributeValue) {
        		attributeValuesFilter = (FilterByAttributeValue) filterArea;
        	}
		}

        Label attributesStatusLabel = new Label(cscAttribute.footer, SWT.LEFT); 
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        attributesStatusLabel.setLayoutData(gd);
        attributesStatusLabel.setBackground(ColorConstants.white);
        
        
        createClearFiltersButton(cscAttribute, ExplorerMessages.ProjectEditor_10).addMouseListener(
            new MouseAdapter() {
                // Removes every attribute filter, resets the saved filter selection, then reloads
                // the list once.
                public void mouseUp(MouseEvent e) {
                	for (FilterByAttribute attributeFilter: attributeFilters) {
                		attributeFilter.removeFilter();
                	}                	
                    resetSavedFiltersSelection();
                    reloadArtifactsList();
                }
            }
        );
    }

}
