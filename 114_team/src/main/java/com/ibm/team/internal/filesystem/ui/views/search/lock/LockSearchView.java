/*
 * Shows lock search results in a table of LockEntry rows with four columns: the locked item, its
 * owner, the workspace and component, and the place. Each column uses a LockEntryTo… function that
 * resolves the row into another object, given the viewer's known elements and the site's operation
 * runner. The item column also uses its own label provider that picks the text and icon by wrapper
 * type.
 */
package com.ibm.team.internal.filesystem.ui.views.search.lock;

import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.wrapper.FileItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.FolderItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.SymbolicLinkItemWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.search.AbstractSearchInput;
import com.ibm.team.internal.filesystem.ui.views.search.AbstractSearchPage;
import com.ibm.team.repository.rcp.ui.internal.utils.BaseLabelProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;
import com.ibm.team.repository.rcp.ui.parts.IControlSite;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IViewerLabelProvider;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.swt.widgets.Display;

public class LockSearchView extends AbstractSearchPage<LockEntry> {
    
    public LockSearchView(IControlSite controlSite, AbstractSearchInput<LockEntry> searchInput) {
        super(controlSite, searchInput);
    }

    @Override
    protected String getMenuID() {
        return "com.ibm.team.filesystem.views.search.lock"; //$NON-NLS-1$
    }

    @Override
    protected void addColumns(WidgetFactoryContext widgetFactoryContext, SimpleTableViewer viewer) {
        // Display.getCurrent() is read while the columns are built, so this method is expected to
        // run on the UI thread.
        LockEntryToVersionableWrapper lockEntryToVersionableWrapper = new LockEntryToVersionableWrapper(viewer.getKnownElements(), getControlSite().getOperationRunner(), Display.getCurrent(), true);

        IViewerLabelProvider labelProvider = new BaseLabelProvider() {
            @Override
            public void updateLabel(ViewerLabel label, Object element) {
                String text = null;
                ImageDescriptor imageDescriptor = null;
                if (element instanceof FileItemWrapper) {
                    FileItemWrapper wrapper = (FileItemWrapper)element;
                    text = wrapper.getFQName(); 
                    // The file icon is chosen from the file's name, while folders pass null to the
                    // same lookup.
                    imageDescriptor = UiPlugin.getFileSystemImageDescriptor(wrapper.getName());
                } else if (element instanceof FolderItemWrapper) {
                    FolderItemWrapper wrapper = (FolderItemWrapper)element;
                    text = wrapper.getFQName();
                    imageDescriptor = UiPlugin.getFileSystemImageDescriptor(null);
                } else if (element instanceof SymbolicLinkItemWrapper) {
                    SymbolicLinkItemWrapper wrapper = (SymbolicLinkItemWrapper)element;
                    text = wrapper.getFQName();
                    imageDescriptor = ImagePool.SYMBOLIC_LINK;
                } else {
                    // unknown
                    text = Messages.LockSearchView_6; 
                }
                
                label.setText(text);
                label.setImage(getImage(imageDescriptor));
            }
        };
        // Unlike the other columns, this one supplies its own label provider and passes null for
        // the second argument and false as the last one.
        new ConvertColumn(viewer, Messages.LockSearchView_3, null, 200, lockEntryToVersionableWrapper, labelProvider, false); 

        // Reuses the owner heading from the component search view.
        new ConvertColumn(viewer, Messages.ComponentSearchView_ownerColumn, 200, new LockEntryToContributorWrapper(viewer.getKnownElements(), getControlSite().getOperationRunner()));

        new ConvertColumn(viewer, Messages.LockSearchView_4, 200, new LockEntryToWorkspaceComponentWrapper(viewer.getKnownElements(), getControlSite().getOperationRunner(), Display.getCurrent(), true)); 

        new ConvertColumn(viewer, Messages.LockSearchView_5, 200, new LockEntryToAbstractPlaceWrapper(viewer.getKnownElements(), getControlSite().getOperationRunner(), Display.getCurrent(), true)); 
    }
}
