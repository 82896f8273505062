/*
 * Shows snapshot search results in a table with a creation-date column and a name column. Rows can
 * be dragged through a local selection transfer. The date column is set as the sort column, and
 * the view registers its own context-menu ID.
 */
package com.ibm.team.internal.filesystem.ui.views.search.snapshot;

import com.ibm.team.filesystem.ui.wrapper.SnapshotWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.labelproviders.SnapshotLabelProvider;
import com.ibm.team.internal.filesystem.ui.views.search.AbstractSearchInput;
import com.ibm.team.internal.filesystem.ui.views.search.AbstractSearchPage;
import com.ibm.team.internal.filesystem.ui.views.search.changeset.SimpleLocalSelectionTargetAdapter;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.IConversion;
import com.ibm.team.repository.rcp.ui.internal.viewers.LabelColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;
import com.ibm.team.repository.rcp.ui.parts.IControlSite;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;

import java.util.Comparator;
import java.util.Date;

import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.views.navigator.LocalSelectionTransfer;

public class SnapshotSearchView extends AbstractSearchPage<SnapshotWrapper> {

	public SnapshotSearchView(IControlSite site, AbstractSearchInput<SnapshotWrapper> input) {
        super(site, input);
	}

	@Override
    protected void addColumns(WidgetFactoryContext context, final SimpleTableViewer<SnapshotWrapper> viewer) {
		// The conversion turns each row into its snapshot's creation Date. The cell comparator
		// therefore receives Date objects, not wrappers.
		ConvertColumn conDate = new ConvertColumn(viewer, Messages.SnapshotSearchView_creationDateColumn, 150,
			new IConversion() {
				public Object createAdapter(Object source) {
					SnapshotWrapper wrapper = (SnapshotWrapper) source;
					return wrapper.getSnapshot().getCreationDate();
				}
			});

		conDate.setCellComparator(new Comparator() {
			public int compare(Object obj1, Object obj2) {
				Date date1 = (Date) obj1;
				Date date2 = (Date) obj2;
				return date1.compareTo(date2);
			} // compare
		} );

		LabelColumn snapshotNameCol = 
			new LabelColumn(viewer, Messages.SnapshotSearchView_snapshotNameColumn, 350, new SnapshotLabelProvider());
		// Names are compared case-insensitively, so "alpha" sorts before "Beta" even though
		// uppercase letters come first in plain string order.
		snapshotNameCol.setComparator(new Comparator() {
			public int compare(Object o1, Object o2) {
    			SnapshotWrapper cw1 = (SnapshotWrapper) o1;
    			SnapshotWrapper cw2 = (SnapshotWrapper) o2;
    			return cw1.getSnapshot().getName().compareToIgnoreCase(cw2.getSnapshot().getName() ); 
    		} // compare
		} );	
		
		// register the drag support
		viewer.addDragSupport(21, new Transfer[] { LocalSelectionTransfer
				.getInstance() }, new SimpleLocalSelectionTargetAdapter(viewer));

		// The table opens sorted on creation date rather than on name.
		viewer.setSortColumn(conDate, false);
	}

	@Override
	protected String getMenuID() {
		// The ID under which context-menu contributions for this view are looked up.
		return "com.ibm.team.filesystem.views.search.snapshot"; //$NON-NLS-1$
	}
	

}
