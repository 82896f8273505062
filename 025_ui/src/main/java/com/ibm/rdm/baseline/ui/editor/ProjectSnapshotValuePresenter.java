/*
 * Shows one baseline in the sidebar as a link. While the owning ProjectSnapshotsPresenter shows
 * its full list, a "^" link follows the baseline link and collapses that list when clicked. The
 * constructor registers this object as a collapse/expand listener. Expand events then add the "^"
 * link and collapse events remove it, both on the parent figure built by createFigure.
 * createFigure must therefore run before any such event reaches this presenter.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.ui.search.figures.ResourceNameFigure;
import com.ibm.rdm.ui.sidebar.PropertyFigure;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.swt.SWT;

public class ProjectSnapshotValuePresenter implements PropertyFigure.ValuePresenter, ProjectSnapshotsPresenter.CollapseExpandListener {

	private BaselineEntry baseline;
	private Figure parent;
    private ProjectSnapshotsPresenter baselineListPresenter;
	private ResourceNameFigure collapseLink;

	private ResourceNameFigure baselineLink;
	
	public ProjectSnapshotValuePresenter(BaselineEntry baseline, ProjectSnapshotsPresenter baselineListPresenter){
		this.baseline = baseline;
		this.baselineListPresenter = baselineListPresenter;
		baselineListPresenter.addCollapseExpandListener(this);
	}
	
	
	public IFigure createFigure() {
	 	parent = new Figure();
    	// Two columns: the baseline link goes in the first and the optional collapse link in the
    	// second. Zero margin and spacing keep them flush with the sidebar edge.
    	GridLayout manager = new GridLayout(2, false);
    	manager.marginWidth = 0;
    	manager.horizontalSpacing = 0; 
		parent.setLayoutManager(manager);

		baselineLink = BaselineUtil.createBaselineLink(baseline);
		parent.add(baselineLink, new GridData(SWT.BEGINNING, SWT.FILL, false, false));
		// Adds the collapse link only if the list is already expanded when the figure is built.
		// Later changes arrive through listExpanded and listCollapsed.
		if (baselineListPresenter.isShowingAllBaselines()){
			addCollapseLink();
		} 
		
		return parent;
	}


  private void addCollapseLink() {
     collapseLink = new ResourceNameFigure("^", new ResourceNameFigure.ActionHandler(){ //$NON-NLS-1$
        public void handleAction() {
           baselineListPresenter.collapseBaselineList();
        }        
     });
     // END alignment with horizontal grab pushes the "^" to the right edge of the row, and the
     // border adds 4 pixels on its right side.
     parent.add(collapseLink, new GridData(GridData.END, SWT.FILL, true, false));
	  collapseLink.setBorder(new MarginBorder(0, 0, 0, 4)); 
     
  }
    
    private void removeCollapseLink() {
      // Removes the figure stored by the most recent addCollapseLink.
      parent.remove(collapseLink);
   }
	
   public void setValue(Object value) {
	   // Nothing to do
   }

	public void listCollapsed() {
		removeCollapseLink();
	}


	public void listExpanded() {
		addCollapseLink();
	}
	
	
}
