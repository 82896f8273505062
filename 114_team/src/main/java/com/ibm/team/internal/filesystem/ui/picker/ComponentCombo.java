/*
 * Wraps a ComboWithActions that lists the components loaded for one repository, with a menu action
 * that opens a component-picking wizard and an optional special ANY_NODE entry. setRepository
 * swaps the combo's input between an empty set and a LoadedComponentsQuery, and enables the
 * control only when a repository is set. A component picked in the wizard or passed to
 * setSelectedComponent is fetched on the background runner and then selected in the combo on the
 * UI thread.
 */
package com.ibm.team.internal.filesystem.ui.picker;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.ui.queries.LoadedComponentsQuery;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.RepositoryUtils;
import com.ibm.team.internal.filesystem.ui.wizards.component.ComponentSelectionPage;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.menus.IActionExt;
import com.ibm.team.repository.rcp.ui.internal.menus.PushAction;
import com.ibm.team.repository.rcp.ui.internal.menus.SingleEntryMenu;
import com.ibm.team.repository.rcp.ui.internal.viewers.ComboWithActions;
import com.ibm.team.repository.rcp.ui.internal.viewers.EmptySetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.repository.rcp.ui.wizards.IRunnableWithResult;
import com.ibm.team.repository.rcp.ui.wizards.WizardUtil;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.internal.util.ItemId;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * This is not a picker, but it's a utility class used by them.
 * It provides a combo that allows an existing repository component to be selected.
 */
public final class ComponentCombo {
    /**
     * Owns the control; the public getters and selectors delegate to it.
     */
    private ComboWithActions<ComponentWrapper, Object> combo;
    /**
     * Background runner from the widget context, used for the component query, the login and
     * component fetches.
     */
    private IOperationRunner runner;
    private ITeamRepository repo;

    /**
     * Label object for the special entry; selectedTheAnyNode compares against this same instance.
     */
    private static String ANY_NODE = Messages.ComponentCombo_0;

    /**
     * Bit flags for the constructor; only FLAG_INCLUDE_ANY_NODE is tested, with a bitwise and.
     */
    public final static int FLAG_NONE = 0;
    public final static int FLAG_INCLUDE_ANY_NODE = 1;

    public ComponentCombo(Composite parent, WidgetFactoryContext context, int flags) {
        this(parent, context, null, flags);
    }

    public ComponentCombo(Composite parent, WidgetFactoryContext context, ITeamRepository repo, int flags) {
        final IActionExt newRepositoryAction = new PushAction(Messages.ComponentCombo_1, new Runnable() {
            public void run() {
                browseButtonPressed();
            }
        });
        runner = context.getBackgroundOperationRunner();
        combo = new ComboWithActions<ComponentWrapper, Object>(parent);
        combo.setMenu(new SingleEntryMenu(newRepositoryAction));
        if ((flags & FLAG_INCLUDE_ANY_NODE) != 0){
            combo.addSpecialValue(ANY_NODE);
        }
        // Sets the initial input; a null repository leaves the combo disabled and empty.
        setRepository(repo);
    }

    public void setRepository(ITeamRepository repository) {
        combo.getControl().setEnabled(repository != null);
        if (repository == null) {
            combo.setInput((ISetWithListeners) EmptySetWithListeners.createInstance());
        } else {
            combo.setInput(new LoadedComponentsQuery(runner, repository));
        }
        this.repo = repository;
    }

    /**
     * Does nothing without a repository. Otherwise starts a login in the background and opens the
     * selection wizard; its finish callback selects the chosen component and returns true, and a
     * null choice leaves the combo unchanged.
     */
    protected void browseButtonPressed() {
        if(repo == null)
            return;

        RepositoryUtils.asyncLogin(repo, runner);
        final ComponentSelectionPage page = new ComponentSelectionPage(repo);
        page.setDescription(Messages.ComponentCombo_3);
        WizardUtil.open(combo.getControl().getShell(), Messages.ComponentCombo_2, page, new IRunnableWithResult<Boolean>() {
            @Override
            public Boolean run() {
                IComponent component = page.getSelection();
                if (component != null) {
                    setSelectedComponent(repo, new ItemId(component.getItemHandle()));
                }
                return true;
            }
        }, "com.ibm.team.filesystem.ComponentPicker"); //$NON-NLS-1$
    }

    /**
     * Set the selected component and repository in the combo
     */
    public void setSelectedComponent(ITeamRepository repository, ItemId<IComponent> componentId) {
        // The queued operation and the UI callback read the repo field rather than the parameter,
        // so they use whichever repository is set when they run.
        setRepository(repository);
        // Captured here because the operation runs off the UI thread, where Display.getCurrent
        // returns null; this method must be called on the UI thread.
        final Display display = Display.getCurrent();
        runner.enqueue(Messages.ComponentCombo_4, new RepositoryOperation() {
            @Override
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                final IComponent component = (IComponent) RepoFetcher.fetchCurrent(repo, componentId, false, monitor);
                // Widgets may only be touched on the UI thread, so the selection is posted back to
                // the captured display.
                display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        ComponentWrapper componentWrapper = new ComponentWrapper(repo, component);
                        setSelectedElement(componentWrapper);
                    }
                });
            }
        });
    }

    public void setSelectedElement(ComponentWrapper wrapper) {
        combo.setSelectedElement(wrapper);
    }

    public void selectTheAnyNode(){
        combo.selectSpecialValue(ANY_NODE);
    }

    public Control getControl() {
        return combo.getControl();
    }

    public ComponentWrapper getComponent() {
        return combo.getSelectedElement();
    }

    public boolean selectedTheAnyNode() {
        // compares by reference against the ANY_NODE entry added to the combo
        return Object.class.cast(combo.getSelectedSpecialValue()) == (Object)ANY_NODE;
    }

    public ISelectionProvider getSelectionProvider() {
        return combo.getSelectionProvider();
    }
}
