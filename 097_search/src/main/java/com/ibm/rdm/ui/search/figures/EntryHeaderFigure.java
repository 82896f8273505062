/*
 * Draws the clickable header row of the artifact list: one titled column per standard field,
 * dashboard column and attribute, with a sort-direction arrow and a two-line bottom rule. It
 * reuses EntryFigure's column layout with no entry, so each column-text getter returns a fixed
 * title instead of entry data. When a controls figure is given, a left click finds the column
 * under the pointer by its x position and asks the controls figure to switch sorting to it.
 * Columns are registered in the inherited figures list in left-to-right order, which the click
 * lookup depends on.
 */
package com.ibm.rdm.ui.search.figures;

import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.SortBy;
import com.ibm.rdm.ui.search.icons.Icons;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

public class EntryHeaderFigure extends EntryFigure implements MouseListener {
    private static RGB HEADER_COLOR = new RGB(230, 238, 248);
    private static RGB TEXT_COLOR = new RGB(67, 117, 197);
    
    private static RGB BOTTOM_LINE_1_COLOR = new RGB(219, 230, 247);
    private static RGB BOTTOM_LINE_2_COLOR = new RGB(179, 201, 243);
        
    /**
     * Shared by every instance; created once by the first constructor call through the static
     * manager.
     */
    private static Image downImage;
    private static Image upImage;
    private static ResourceManager localResourceManager;
    
    private ArtifactListControlsFigure controlsFig;
    
    public EntryHeaderFigure(GroupBy groupBy, ArtifactListControlsFigure controlsFig, ResourceManager rManager) {
        this(groupBy, controlsFig, rManager, null);
    }
    
    public EntryHeaderFigure(GroupBy group, ArtifactListControlsFigure controlsFig, ResourceManager rManager, Map<ColumnIdentifier, String> baseColumnMap) {
        // A header has no entry, so null and empty folder and tag maps are passed; the title
        // getters below ignore the entry argument.
        super(null, Collections.EMPTY_MAP, Collections.EMPTY_MAP, group, rManager, null, baseColumnMap);
        
        // Lazy one-time setup: later instances find the manager set and reuse the same two images.
        if (localResourceManager == null) {
            localResourceManager = new LocalResourceManager(JFaceResources.getResources());
            downImage = localResourceManager.createImage(Icons.DOWN);
            upImage = localResourceManager.createImage(Icons.UP);
        }
                
        this.controlsFig = controlsFig;
        setForegroundColor(getColor(TEXT_COLOR));
        setBackgroundColor(getColor(HEADER_COLOR));
        // Without a controls figure the header is display-only: no click handling and no sort
        // arrow.
        if (controlsFig != null) {
            addMouseListener(this);
            
            // Up arrow when sorting ascending, down arrow otherwise.
            Image sortFlag = controlsFig.isSortAscending() ? upImage : downImage;
            setTypeImage(sortFlag);
        }
    }
    public EntryHeaderFigure(ArtifactControlListEvent.GroupBy groupBy, ArtifactListControlsFigure controlsFig, ResourceManager rManager, Map<ColumnIdentifier, String> attributeDescriptors, 
            Map<ColumnIdentifier, DashboardColumn> calmDescriptors, Map<ColumnIdentifier, String> baseColumnMap) {
        this(groupBy, controlsFig, rManager, baseColumnMap);
        generateCalmStubs(calmDescriptors);  // ********** MUST BE CALLED BEFORE GENERATE ATTRIBUTE STUBS
        // Attribute columns whose identifier already has a stub are skipped, so an identifier
        // present in both maps keeps its dashboard title and appears once.
        generateAttributeStubs(attributeDescriptors);
    }    
    
    @Override
    protected int getYForChild(Rectangle clientArea, IFigure figure, int widthHint, boolean centeredTopAlign){
        // Bottom-aligns each column title above the top margin, clamped at 0; e.g. client area
        // y=0, height=30, child height 16 gives 30-16-6=8.
        return Math.max(0, clientArea.y + clientArea.height - figure.getPreferredSize(widthHint, -1).height - doGetTopMargin());
    }   
    
    @Override
    public Dimension getPreferredSize(int wHint, int hHint) {
        Dimension preferred = super.getPreferredSize(wHint, hHint);
        // The extra 2 pixels leave room for the two rule lines drawn at the bottom of the bounds.
        return new Dimension(preferred.width, preferred.height + 2);
    }
    

    @Override
    protected void addModifiedBy(Figure container) {        
        // The header shows only the column title here, not the value figure an entry row would
        // build.
        addModifiedByLabel(container);
    }
    @Override
    protected String getName(Entry entry) {
        return RDMUISearchMessages.Name;
    }
    @Override
    protected String getType(Entry entry) {
        return RDMUISearchMessages.Type;
    }
    @Override
    protected String getModifiedby(Entry entry) {
        return RDMUISearchMessages.LastModifiedBy; 
    }
    @Override
    protected String getModifiedDate(Entry entry) {
        return RDMUISearchMessages.LastModifiedDate;
    }
    @Override
    public void paint(Graphics graphics) {
        super.paint(graphics);       
    } 


    @Override
    protected void paintFigure(Graphics graphics) {
        super.paintFigure(graphics);
        
        Rectangle r = getBounds();

        graphics.setForegroundColor(getColor(BOTTOM_LINE_1_COLOR));
        // Lighter line one pixel above the darker last line, both spanning the full width.
        graphics.drawLine(r.x, r.y + r.height - 2, r.x + r.width, r.y + r.height - 2);
        graphics.setForegroundColor(getColor(BOTTOM_LINE_2_COLOR));
        graphics.drawLine(r.x, r.y + r.height - 1, r.x + r.width, r.y + r.height - 1);            
    }

    public void mouseDoubleClicked(MouseEvent me) {}

    public void mousePressed(MouseEvent me) {        
    	// Only button 1 sorts; the event is consumed so it is not handled further.
    	if (1 == me.button) { 
            me.consume();
                        
            // Pick the last column whose left edge lies at or before the click.
            EntryFigure.FigurendSortBy matchingLabelAndSortBy = null;
            Iterator<EntryFigure.FigurendSortBy> iter = figures.iterator();    
            
            while (iter.hasNext()) {           
                EntryFigure.FigurendSortBy next = iter.next();               
                // The loop stops at the first column starting right of the click, which relies on
                // figures being ordered by x; e.g. columns at x=0, 120, 300 and a click at x=150
                // select the second.
                if (next.figure.getBounds().x > me.x) { break; }
                matchingLabelAndSortBy = next;               
            }                            
            // A click left of every column, or on a column with no sort key, does nothing.
            if (matchingLabelAndSortBy != null && matchingLabelAndSortBy.sortBy != null) {
                controlsFig.switchSortBy(matchingLabelAndSortBy.sortBy);
            }    
        } 
    }

    public void mouseReleased(MouseEvent me) {}

    @Override
    protected Color doGetTextColor() {
        return getColor(TEXT_COLOR);
    }
    
    @Override
    protected int doGetFirstColumnOffset() {
        return 14;
    }
    @Override
    protected int getNameOffset() {
        return 6;
    }
    
    @Override
    protected int doGetTopMargin() {
        return 6;
    } 
    @Override
    protected int doGetBottomMargin() {
        return 4;
    }
    
    private void generateCalmStubs(Map<ColumnIdentifier, DashboardColumn> calmDescriptors) {
        // A null map adds no columns; otherwise one stub per entry in the map's iteration order,
        // each sorting by its own identifier.
        if (calmDescriptors != null) {
            for(ColumnIdentifier identifier : calmDescriptors.keySet()){
                DashboardColumn column = calmDescriptors.get(identifier);
                IFigure stub = createFlowPage(column.getName());
                figures.add(new EntryFigure.FigurendSortBy(stub, new SortBy(identifier), identifier));
                add(stub);
            }   
        }
    }  
    
    private void generateAttributeStubs(Map<ColumnIdentifier, String> attributeDescriptors) {
        // The map must not be null. A null identifier is never treated as a duplicate, and each
        // check scans all existing stubs.
        for(ColumnIdentifier identifier : attributeDescriptors.keySet()) {
            boolean skip = false;
            for(EntryFigure.FigurendSortBy fig : figures) {  
                if(identifier != null && identifier.equals(fig.identifier )) {
                    skip = true;                    
                    break;
                }
            }
            if(!skip) {                 
                IFigure stub = createFlowPage(attributeDescriptors.get(identifier));
                figures.add(new EntryFigure.FigurendSortBy(stub, new SortBy(identifier), identifier));
                add(stub);            
            }
        }
    }
    
    public EntryFigure.FigurendSortBy getSortableFigure(int index) {
      // Index into the same column list used for hit testing; an out-of-range index throws from
      // the list.
      return figures.get(index);
    } 
    
    @Override
    protected boolean hasImage(ColumnIdentifier columnId) {
        // True only for the column the controls figure currently sorts by, so just that column
        // shows the arrow.
        return controlsFig.getSortColumn().equals(columnId);
    }
    @Override
    protected Map<String, IFigure> getCustomColumns() {
        // Insertion order is kept so custom columns appear in the order they are added.
        Map<String, IFigure> customFigs = new LinkedHashMap<String, IFigure>();
        
        // The artifact ID column is titled only when showColumn accepts its identifier, and is
        // keyed by its field name.
        boolean showId = showColumn(new ColumnIdentifier(SortBy.rrcID.getFieldName(), SortBy.rrcID.getFieldType()));
        if (showId) {
            customFigs.put(SortBy.rrcID.getFieldName(), createFlowPage(CommonMessages.Review_Property_Artifact_Id));
        }
        
        return customFigs;
    }
    @Override
    protected AttributeType getTypeForCustomColumn(String key) {
        // Matches the key used in getCustomColumns so that column reports the ID field's type.
        if (SortBy.rrcID.getFieldName().equals(key)) {
            return SortBy.rrcID.getFieldType();
        }
        
        return super.getTypeForCustomColumn(key);
    }
}
