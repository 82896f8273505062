/*
 * Wizard page for choosing a single component. A wrapping label describes the current search
 * criteria, Clear and Filter buttons reset or edit those criteria, and a paged table lists the
 * matching components. Each criteria change goes through updateInput, which builds the query, sets
 * it as the table's input and enables Clear only for narrowed criteria. It also fetches the label
 * text through the runner. The page is complete whenever the table has a selection, and a
 * double-click advances the wizard. After that, callers read the first selected component's id and
 * repository.
 */
package com.ibm.team.internal.filesystem.ui.wizards.component;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.ide.ui.internal.actions.search.AbstractSearchAction;
import com.ibm.team.filesystem.ide.ui.internal.actions.search.SearchForComponentsAction;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.search.component.ComponentSearchCriteria;
import com.ibm.team.internal.filesystem.ui.views.search.component.ComponentSearchCriteriaPart;
import com.ibm.team.internal.filesystem.ui.views.search.component.ComponentWrapperComparator;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.query.PagedTable;
import com.ibm.team.repository.rcp.ui.internal.utils.IRunnableWithSelection;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.LabelColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.repository.rcp.ui.utils.MnemonicGenerator;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.repository.rcp.ui.wizards.BaseWizardPage;
import com.ibm.team.repository.rcp.ui.wizards.WizardUtil;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.internal.util.ItemId;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.internal.layout.LayoutUtil;

public class SelectComponentPage extends BaseWizardPage {

    private IOperationRunner runner;
    private Label filterLabel;
    private Button clearFilterButton;
    private PagedTable<ComponentWrapper> pt;
    /**
     * Replaced as a whole by Filter and Clear and never changed in place.
     */
    private ComponentSearchCriteria searchCriteria;

    public SelectComponentPage(ITeamRepository repository) {
        super(SelectComponentPage.class.getName(), Messages.SelectComponentPage_pageTitle, null);
        // Starts from the default criteria for the repository, which is the same state that Clear
        // restores.
        searchCriteria = new ComponentSearchCriteria(repository);
    }

    protected void createBody(Composite parent) {
        WidgetFactoryContext context = WidgetFactoryContext.forWizardPage(this);
        WidgetToolkit toolkit = context.getToolkit();
        MnemonicGenerator generator = context.getMnemonics();
        Composite mainControl = parent;

        // updateInput uses this runner for both the query and the label, so it is assigned before
        // the first updateInput call.
        runner = context.getBackgroundOperationRunner();

        filterLabel = toolkit.createLabel(mainControl, "", SWT.WRAP);
        // A width hint of 100 on a wrapping label makes long descriptions wrap instead of widening
        // the page.
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).hint(100, SWT.DEFAULT).grab(true, false).applyTo(filterLabel);
        
        clearFilterButton = toolkit.createButton(mainControl, generator.generate(Messages.BaselineSelectionPart_clearFilterButton), SWT.PUSH);
        clearFilterButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                clearFilter();
                super.widgetSelected(e);
            }
        });

        Button filterButton = toolkit.createButton(mainControl, generator.generate(Messages.BaselineSelectionPart_filterButton), SWT.PUSH);
        filterButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                changeFilter();
                super.widgetSelected(e);
            }
        });

        pt = new PagedTable<ComponentWrapper>(mainControl, context, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER, null, null);
        SimpleTableViewer<ComponentWrapper> viewer = pt.getViewer();
        Table table = viewer.getTable();
        // A single unlabeled column with no header, sorted by ComponentWrapperComparator.
        table.setHeaderVisible(false);
        table.setFont(parent.getFont());
        LabelColumn column = new LabelColumn(viewer, "", -1); //$NON-NLS-1$
        column.setComparator(new ComponentWrapperComparator());
        pt.getViewer().getSelectionProvider().addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // Completeness follows the selection, so Next and Finish turn on only after a row
                // is picked.
                updateFinished();
            }
        });
        pt.getViewer().setDoubleClickHandler(new IRunnableWithSelection() {
            public void run(Object selectedObject, Shell targetShell) {
                // A double-click acts like Next, moving past this page with the clicked selection.
                WizardUtil.advance(getWizard());
            }
        });
        // Spans all three columns, so the table sits below the label and buttons row; 300x300 is
        // the preferred initial size.
        GridDataFactory.fillDefaults().hint(300, 300).grab(true, true).span(3, 1).applyTo(pt.getControl());
        
        GridLayoutFactory.fillDefaults().numColumns(3).generateLayout(mainControl);
        // Loads the table and label for the initial criteria.
        updateInput();
    }

    protected void updateFinished() {
        setPageComplete(!pt.getViewer().getSelection().isEmpty());
    }

    private void updateInput() {
        ISetWithListeners query = searchCriteria.getQuery(runner, false);
        // Clear is enabled only while the criteria narrow the list.
        clearFilterButton.setEnabled(!searchCriteria.isAllComponents());
        // The background operation reads this final snapshot, so a later Filter or Clear that
        // replaces searchCriteria does not change whose name is computed.
        final ComponentSearchCriteria criteria = searchCriteria;
        // Captured on the UI thread so the result can be posted back to it.
        final Display display = Display.getCurrent();
        runner.enqueue(Messages.BaselineSelectionPart_computingFilterProgress, new RepositoryOperation() {
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
                    throws TeamRepositoryException, FileSystemException, OperationFailedException {
                final String filterName = criteria.getSearchName(monitor);
                display.asyncExec(new Runnable() {
                    public void run() {
                        if (filterLabel.isDisposed())
                            return;
                        filterLabel.setText(filterName);
                        // The new text can change how many lines the wrapping label needs, so the
                        // layout is resized after the text is set.
                        LayoutUtil.resize(filterLabel);
                    }
                });
            }
        });
        LayoutUtil.resize(filterLabel);
        pt.setInput(query);
        // The new input can drop the old selection, so page completeness is recomputed right away.
        updateFinished();
    }

    protected void changeFilter() {
        boolean lockRepository = !UiPlugin.isDistributedUI();
        // The dialog opens with the current repository, name prefix and owner, so editing starts
        // from what is shown.
        ComponentSearchCriteriaPart.Input componentSearchCriteriaPartInput = new ComponentSearchCriteriaPart.Input(searchCriteria.getRepository(), lockRepository, searchCriteria.getStartsWith(), searchCriteria.getOwnedBy());
        AbstractSearchAction.promptAndSearch(getShell(), SearchForComponentsAction.ARGS, componentSearchCriteriaPartInput, new IPartResult<ComponentSearchCriteria>(){
            public void setResult(ComponentSearchCriteria result) {
                searchCriteria = result;
                updateInput();
            }
        });
    }

    protected void clearFilter() {
        // Keeps only the repository and drops every other criterion.
        searchCriteria = new ComponentSearchCriteria(searchCriteria.getRepository());
        updateInput();
    }

    /**
     * Uses the first selected element only; an empty selection yields the null item of the
     * component type rather than null.
     */
    public ItemId<IComponent> getSelection() {
        IStructuredSelection ss = pt.getViewer().getSelection();
        if (ss.isEmpty())
            return ItemId.getNullItem(IComponent.ITEM_TYPE);
        return ItemId.forItem(((ComponentWrapper) ss.getFirstElement()).getComponent());
    }
    
    public ITeamRepository getSelectionRepo() {
        IStructuredSelection ss = pt.getViewer().getSelection();
        // With nothing selected, falls back to the repository of the current criteria.
        if (ss.isEmpty())
            return searchCriteria.getRepository();
        return ((ComponentWrapper) ss.getFirstElement()).getRepository();
    }
    
}
