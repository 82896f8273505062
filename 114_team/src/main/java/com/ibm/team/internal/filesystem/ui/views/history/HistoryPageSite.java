package com.ibm.team.internal.filesystem.ui.views.history;

import com.ibm.team.repository.rcp.ui.internal.parts.NullMnemonicGenerator;
import com.ibm.team.repository.rcp.ui.internal.parts.PartSiteJobRunner;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.parts.AbstractControlSite;
import com.ibm.team.repository.rcp.ui.parts.IContextMenuHandler;
import com.ibm.team.repository.rcp.ui.parts.IPartSiteServices;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.utils.MnemonicGenerator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.team.ui.history.IHistoryPageSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Control site that wraps the IHistoryPageSite of the parent history page.
 */
public class HistoryPageSite extends AbstractControlSite implements IContextMenuHandler, IAdaptable {

    /**
     * Empty strings, not null, so getName and getDescription have a value before any setter runs.
     */
    private String name = ""; //$NON-NLS-1$
    private String description = ""; //$NON-NLS-1$
    private int menuCounter;
    private IHistoryPageSite site;
    private HistoryPageHost historyPage;
    private IPartSiteServices partServices;
    private PartSiteJobRunner siteJobRunner;

    /**
     * Create a site on the given parent.
     * 
     * @param control
     * @param site
     * @param history
     */
    public HistoryPageSite(Composite control, IHistoryPageSite site,
            HistoryPageHost history) {
        super(control);
        this.site = site;
        this.historyPage = history;
        final IWorkbenchPart part = site.getPart();
        // Without a workbench part partServices stays null, so getAdapter returns null for
        // IPartSiteServices.
        if (part != null) {
            partServices = new IPartSiteServices() {
                @Override
                public IWorkbenchPage getPage() {
                    return part.getSite().getPage();
                }

                @Override
                public IWorkbenchPart getPart() {
                    return part;
                }

                public IWorkbenchWindow getWorkbenchWindow() {
                    return part.getSite().getWorkbenchWindow();
                }
            };
            IWorkbenchPartReference wpr = part.getSite().getPage()
                    .getReference(part);
            // The name is taken from the part reference only if the page has one; otherwise it
            // stays empty.
            if (wpr != null)
                this.name = wpr.getPartName();
        }
    }

    protected MnemonicGenerator createMnemonicGenerator() {
        return new MnemonicGenerator(new NullMnemonicGenerator());
    }

    /**
     * Return the part services if requested
     * 
     * @see
     * org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
     */
    @Override
    public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
        if (adapter == IPartSiteServices.class)
            return partServices;
        return null;
    }

    /**
     * Nothing to close here
     */
    public void close() {
        // Nothing to close
    }

    /**
     * Return the site job runner by default
     */
    @Override
    protected IOperationRunner getParentOperationRunner() {
        // The job runner is created lazily on first use and reused; with no part the inherited
        // runner is used.
        IWorkbenchPart part = site.getPart();
        if (part != null) {
            if (siteJobRunner == null) {
                siteJobRunner = new PartSiteJobRunner(part.getSite(), false);
            }
            return siteJobRunner;
        }
        return super.getParentOperationRunner();
    }

    /**
     * Set the name of the site and of its site job runner.
     * 
     * @param newName
     *            the name of the site
     */
    @Override
    public void setName(String newName) {
        // Keeps an existing job runner's name in step; a runner created later does not receive
        // this name.
        if (siteJobRunner != null) {
            siteJobRunner.setName(newName);
        }
        this.name = newName;
        super.setName(newName);
    }

    /**
     * Set the content description of the parent history page.
     * 
     * @param contentDescription
     *            the content description
     */
    @Override
    public void setContentDescription(String contentDescription) {
        String oldDescription = this.description;
        this.description = contentDescription;
        super.setContentDescription(contentDescription);
        // Fires under the property key shown, with the old and new description, so the hosting
        // page can refresh its label.
        historyPage.doFirePropertyChange("org.eclipse.team.ui.name", //$NON-NLS-1$
                oldDescription, this.description);
    }

    /**
     * @return Returns the description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Register the context menu for the parent part. The menu id of the context
     * menu is the ID of the parent page plus a numeric tag in order to ensure
     * uniqueness.
     * 
     * @param menuManager
     *            the menu manager for the menu that appears whan the context
     *            menu is invoked
     * @param selectionProvider
     *            the selection provider that queried to determine when the menu
     *            is to be shown
     */
    @Override
    final public void registerContextMenu(MenuManager menuManager,
            ISelectionProvider selectionProvider) {
        IWorkbenchPart part = site.getPart();
        // Without a part nothing is registered and the counter does not advance.
        if (part == null) {
            return;
        }
        // The first menu registers under the part's own id; later ones get the id with the counter
        // appended, e.g. the third registration uses the id followed by 2.
        if (menuCounter == 0) {
            part.getSite().registerContextMenu(menuManager, selectionProvider);
        } else {
            StringBuffer id = new StringBuffer(String.valueOf(part.getSite().getId()));
            id.append(menuCounter);
            part.getSite().registerContextMenu(id.toString(), menuManager,
                    selectionProvider);
        }
        ++menuCounter;
    }

    protected WidgetToolkit createToolkit() {
        return WidgetToolkit.createFormToolkit();
    }

    /**
     * Register a context menu for the parent page. If you use this method to
     * register a context menu, you are responsible for coming up with a unique
     * id.
     * 
     * @param menuId
     *            the unique ID for this context menu
     * @param menuManager
     *            the menu manager for the menu that appears whan the context
     *            menu is invoked
     * @param selectionProvider
     *            the selection provider that queried to determine when the menu
     *            is to be shown
     * 
     */
    @Override
    final public void registerContextMenu(String menuId,
            MenuManager menuManager, ISelectionProvider selectionProvider) {
        IWorkbenchPart part = site.getPart();
        if (part == null) {
            return;
        }
        part.getSite().registerContextMenu(menuId, menuManager,
                selectionProvider);
    }

    @Override
    protected void dispose() {
        // Nulled after disposal so a second dispose does not dispose the runner twice.
        if (siteJobRunner != null) {
            siteJobRunner.dispose();
            siteJobRunner = null;
        }
        super.dispose();
    }
}
