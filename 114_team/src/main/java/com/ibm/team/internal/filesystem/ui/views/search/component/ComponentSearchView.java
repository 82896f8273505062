/*
 * Shows component search results in a table with a sortable name column and an owner column. The
 * search criteria given to the constructor act as the page's input, and the base page calls
 * getMenuID and addColumns while it builds the view.
 */
package com.ibm.team.internal.filesystem.ui.views.search.component;

import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.labelproviders.ComponentWrapperLabelProvider;
import com.ibm.team.internal.filesystem.ui.views.search.AbstractSearchPage;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.LabelColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;
import com.ibm.team.repository.rcp.ui.parts.IControlSite;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;

public class ComponentSearchView extends AbstractSearchPage<ComponentWrapper> {

    public ComponentSearchView(IControlSite controlSite, ComponentSearchCriteria searchInput) {
        super(controlSite, searchInput);
    }

    @Override
    protected String getMenuID() {
        return "com.ibm.team.filesystem.views.search.component"; //$NON-NLS-1$
    }

    @Override
    protected void addColumns(WidgetFactoryContext widgetFactoryContext, SimpleTableViewer viewer) {
        // The label provider gets the known elements and the operation runner so it can resolve
        // labels for rows already in the viewer.
        ComponentWrapperLabelProvider lp = new ComponentWrapperLabelProvider(viewer.getKnownElements(), getControlSite().getOperationRunner());
        // The owner hint is turned off in the name column; the owner is shown in its own column,
        // added below.
        lp.setShowOwnerHint(false);
        LabelColumn labelColumn = new LabelColumn(viewer, Messages.ComponentSearchView_nameColumn, 200, lp);
        // Sorting the name column compares component names without regard to case.
        labelColumn.setComparator(new ComponentWrapperComparator());

        new ConvertColumn(viewer, Messages.ComponentSearchView_ownerColumn, 200, new ComponentOwnerFunction(viewer.getKnownElements(), getControlSite().getOperationRunner()));
    }

}
