/*
 * Provides the search-results page for change sets: a table with columns for comment, creator,
 * creation date and component, plus drag support for the selected rows. The base search page calls
 * the overridden hooks to get the context-menu ID, the preferences node, the column set and the
 * default action ID. Every column builder gets the viewer's known-elements set, and most also get
 * the site's operation runner, so lookups can work from the rows the viewer already holds. Rows
 * are ChangeSetWrapper objects supplied by the AbstractSearchInput passed to the constructor.
 */
package com.ibm.team.internal.filesystem.ui.views.search.changeset;

import com.ibm.team.filesystem.ui.wrapper.ChangeSetWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.labelproviders.ChangeSetDateFunction;
import com.ibm.team.internal.filesystem.ui.labelproviders.DecoratedChangeSetLabelProvider;
import com.ibm.team.internal.filesystem.ui.views.search.AbstractSearchInput;
import com.ibm.team.internal.filesystem.ui.views.search.AbstractSearchPage;
import com.ibm.team.repository.rcp.ui.internal.RepositoryUiPlugin;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.IConversion;
import com.ibm.team.repository.rcp.ui.internal.viewers.IdentityConversion;
import com.ibm.team.repository.rcp.ui.internal.viewers.LabelColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.parts.IControlSite;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.views.navigator.LocalSelectionTransfer;

public class ChangeSetSearchView extends AbstractSearchPage<ChangeSetWrapper> {

    public ChangeSetSearchView(IControlSite controlSite, AbstractSearchInput<ChangeSetWrapper> searchInput) {
        super(controlSite, searchInput);
    }

    @Override
    protected String getMenuID() {
        return "com.ibm.team.filesystem.views.search.changeset"; //$NON-NLS-1$
    }
    
    @Override
    protected IEclipsePreferences getConfigPrefs() {
        // The node path is the plug-in ID, a slash and the runtime class name, so a subclass of
        // this page gets its own configuration node rather than sharing this one.
        return new ConfigurationScope().getNode(RepositoryUiPlugin.PLUGIN_ID + '/' + getClass().getName());
    }

    @Override
    protected void addColumns(WidgetFactoryContext widgetFactoryContext, SimpleTableViewer<ChangeSetWrapper> viewer) {
        // The same runner is handed to the label provider and to the author and component
        // functions, so their work goes through this site's runner.
        IOperationRunner runner = getControlSite().getOperationRunner();

        LabelColumn labelColumn = new LabelColumn(viewer, Messages.ChangeSetSearchView_commentColumn, 400, new DecoratedChangeSetLabelProvider(
                Messages.DecoratedChangeSetLabelProvider_workItemComment, Messages.DecoratedChangeSetLabelProvider_workItem,
                Messages.DecoratedChangeSetLabelProvider_comment, Messages.DecoratedChangeSetLabelProvider_none, false,
                viewer.getKnownElements(), runner));
        // The raw IConversion cast lets the shared IdentityConversion instance be set as the hover
        // provider for this column.
        labelColumn.setHoverProvider((IConversion) IdentityConversion.getInstance());

        new ConvertColumn(viewer, Messages.ChangeSetSearchView_creatorColumn, 150, new ChangeSetAuthorFunction(viewer.getKnownElements(), runner));

        new ConvertColumn(viewer, Messages.ChangeSetSearchView_dateCreatedColumn, 200, new ChangeSetDateFunction(viewer.getKnownElements(), true),
                true);

        // Display.getCurrent() is taken while the columns are built, so this must run on the UI
        // thread or the function receives null.
        new ConvertColumn(viewer, Messages.ChangeSetSearchView_componentColumn, 150, new ChangeSetComponentFunction(viewer.getKnownElements(), runner, Display.getCurrent(), true));

        // Drags publish the viewer's selection through LocalSelectionTransfer; the adapter fills
        // in the transfer data and clears the selection when the drag ends.
        viewer.addDragSupport(21, new Transfer[] { LocalSelectionTransfer.getInstance() },
                new SimpleLocalSelectionTargetAdapter(viewer));
    }

    @Override
    protected String getDefaultActionId() {
        // Names the action the base page uses by default for a row in these results.
        return "com.ibm.team.filesystem.actions.history.compareHistory"; //$NON-NLS-1$
    }

}
