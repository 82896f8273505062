/*
 * Builds an SWT control group for picking repository components: a filter text box drives a
 * ComponentSelector table, and a Filter button opens a search-criteria dialog. Typing restarts a
 * 500 ms display timer that passes the text to the selector as its search pattern. A criteria
 * result from the dialog switches the repository, owner filter and description label, then forces
 * a new search. The label text is computed through the operation runner and applied back on the
 * display thread. Selector errors go to the shared status collector. The constructor stores repo,
 * runner and statusCollector before building widgets, because createControls already queues the
 * first label update.
 */
package com.ibm.team.internal.filesystem.ui.wizards.component;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.ide.ui.internal.actions.search.AbstractSearchAction;
import com.ibm.team.filesystem.ide.ui.internal.actions.search.SearchForComponentsAction;
import com.ibm.team.filesystem.ui.ComponentSelector;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.DialogUtil;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.search.component.ComponentSearchCriteria;
import com.ibm.team.internal.filesystem.ui.views.search.component.ComponentSearchCriteriaPart;
import com.ibm.team.jface.internal.IElementSelectorStatusListener;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ComponentSelectionPart {
    private ITeamRepository repo;
    /**
     * Fixed at construction; it picks SWT.MULTI or SWT.SINGLE for the selector table, and nothing
     * changes it later.
     */
    private final boolean fMultipleSelection;

    private ComponentSelector viewer;
    private Text filter;
    private Label filterLabel;
    /**
     * Created on the first keystroke and reused. Passing the same Runnable to timerExec
     * reschedules the pending run instead of queueing a second one.
     */
    private Runnable timerRunnable;
    /**
     * Replaced by each result from the Filter dialog. It is also read by updateFilterLabel's
     * repository operation to compute the description.
     */
    private ComponentSearchCriteria searchCriteria;
    private IOperationRunner runner;
    private Composite filterComposite;
    private IStatusCollector statusCollector;

    /**
     * All widgets exist once this returns; multi chooses whether the table allows several selected
     * rows.
     */
    protected ComponentSelectionPart(ITeamRepository repo, Composite parent, boolean multi, IOperationRunner runner,
            IStatusCollector statusCollector) {
        this.repo = repo;
        this.fMultipleSelection = multi;
        this.runner = runner;
        this.statusCollector = statusCollector;
        createControls(parent);
    }

    private void createControls(Composite parent) {
        filterComposite = new Composite(parent, SWT.NONE);
        Label label = new Label(filterComposite, SWT.NONE);
        label.setText(Messages.ComponentSelectionPart_0);
        filter = new Text(filterComposite, SWT.BORDER);
        filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        filter.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                patternChanged((Text) e.widget);
            }
        });

        filter.addKeyListener(new KeyListener() {
            public void keyReleased(KeyEvent e) {
            }

            public void keyPressed(KeyEvent e) {
                // The down arrow moves focus from the filter text into the table, so a keyboard
                // user can go straight from typing to picking a row.
                if (e.keyCode == SWT.ARROW_DOWN) {
                    viewer.setFocus();
                }
            }
        });

        DialogUtil.setFocusControl(label, filter);

        // Starts empty until updateFilterLabel fills it, and its text also serves as the table's
        // accessible name.
        filterLabel = new Label(filterComposite, SWT.NONE);

        Composite viewerComposite = new Composite(parent, SWT.NONE);

        int flags = SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER;
        flags |= (fMultipleSelection ? SWT.MULTI : SWT.SINGLE);
        viewer = new ComponentSelector(repo, viewerComposite, flags, ""); //$NON-NLS-1$

        viewer.addStatusListener(new IElementSelectorStatusListener() {
            public void stopped() {
            }

            public void started(String message) {
            }

            // updateStatus drops OK statuses, so reset and row selection report nothing; only
            // error passes a status on to the collector.
            public void reset() {
                updateStatus(Status.OK_STATUS);
            }

            public void progress(String message, double actualWork, int totalWork) {
            }

            public void error(CoreException e) {
                updateStatus(e.getStatus());
            }
        });
        viewer.getTable().addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                updateStatus(Status.OK_STATUS);
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        // Screen readers announce the current filter description as the table's name, because
        // there is no visible column header.
        viewer.getTable().getAccessible().addAccessibleListener(new AccessibleAdapter() {
            public void getName(AccessibleEvent e) {
                e.result = filterLabel.getText();
            }
        });

        Composite buttonComposite = new Composite(viewerComposite, SWT.NONE);

        Button filterButton = new Button(buttonComposite, SWT.PUSH);
        filterButton.setText(Messages.ComponentSelectionPart_Filter);

        searchCriteria = new ComponentSearchCriteria(repo);
        filterButton.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                // The repository choice is locked in the dialog unless the UI runs in distributed
                // mode.
                boolean lockRepository = !UiPlugin.isDistributedUI();
                // The dialog opens with the current repository and owner, and null goes in the
                // slot where SelectComponentPage passes getStartsWith().
                ComponentSearchCriteriaPart.Input componentSearchCriteriaPartInput = new ComponentSearchCriteriaPart.Input(
                        searchCriteria.getRepository(), lockRepository, null, searchCriteria.getOwnedBy());
                AbstractSearchAction.promptAndSearch(filterComposite.getShell(), SearchForComponentsAction.ARGS,
                        componentSearchCriteriaPartInput, new IPartResult<ComponentSearchCriteria>() {
                            public void setResult(ComponentSearchCriteria result) {
                                searchCriteria = result;
                                // changeRepository returns early for the same repository, so only
                                // a real switch reapplies the typed pattern.
                                changeRepository(searchCriteria.getRepository());
                                // A result with no owner passes null, which clears the owner
                                // filter.
                                filterOwner(searchCriteria.getOwnedBy() == null ? null
                                        : (IAuditableHandle) searchCriteria.getOwnedBy().toHandle());
                                // The new criteria's description is fetched again before the
                                // search runs.
                                updateFilterLabel();
                                // Runs after the repository and owner are both applied, so a
                                // single search reflects the whole new criteria.
                                viewer.forceSearch();
                            }
                        });
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        GridLayoutFactory.fillDefaults().numColumns(1).generateLayout(filterComposite);
        GridLayoutFactory.fillDefaults().numColumns(2).generateLayout(viewerComposite);
        GridLayoutFactory.fillDefaults().generateLayout(buttonComposite);
        // Both composites span two columns, and only the viewer area grabs vertical space, so a
        // taller parent enlarges the table rather than the filter row.
        GridDataFactory.fillDefaults().span(2, 1).grab(true, true).applyTo(viewerComposite);
        GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(filterComposite);

        // Fills the label once for the initial default criteria.
        updateFilterLabel();
    }

    /**
     * Must run on the UI thread, because Display.getCurrent() is captured here and is null on
     * other threads. getSearchName takes a progress monitor, so it runs in a repository operation.
     * Its result is posted back with asyncExec.
     */
    private void updateFilterLabel() {
        final Display display = Display.getCurrent();
        runner.enqueue(Messages.BaselineSelectionPart_computingFilterProgress, new RepositoryOperation() {
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
                    throws TeamRepositoryException, FileSystemException, OperationFailedException {
                final String filterName = searchCriteria.getSearchName(monitor);
                display.asyncExec(new Runnable() {
                    public void run() {
                        // The part may be disposed before the name arrives; the late result is
                        // then dropped.
                        if (filterLabel.isDisposed())
                            return;
                        filterLabel.setText(filterName);
                    }
                });
            }
        });
    }

    public ComponentSelector.Entry[] getItems() {
        return viewer.getWrapperSelection();
    }

    /**
     * Debounces typing. For example, if "a" and then "ab" are typed within 500 ms, the second call
     * reschedules the same runnable, so only setSearchPattern("ab") runs, 500 ms after the last
     * key.
     */
    private void patternChanged(final Text text) {
        if (timerRunnable == null) {
            timerRunnable = new Runnable() {
                public void run() {
                    // The dialog may close before the timer fires, so the runnable checks for
                    // disposal first.
                    if (!text.isDisposed())
                        viewer.setSearchPattern(text.getText());
                }
            };
        }
        // An emptied box clears the selection at once, while the empty pattern itself still waits
        // for the timer.
        if (text.getText().length() == 0) {
            // if the string is zero, remove the selection immediately
            viewer.setSelection(null);
        }
        text.getDisplay().timerExec(500, timerRunnable);
    }

    /**
     * Only non-OK statuses reach the collector; OK is used by callers to mean that there is
     * nothing to report.
     */
    private void updateStatus(IStatus status) {
        if (status.isOK())
            return;

        statusCollector.reportProblem(status);
    }

    public ISelectionProvider getSelectionProvider() {
        return viewer.getSelectionProvider();
    }

    public void changeRepository(ITeamRepository repo) {
        // this.repo must be non-null here, since equals is called on it.
        if (this.repo.equals(repo))
            return;

        this.repo = repo;
        viewer.setRepository(repo);
        // Reschedules the current filter text so the pattern is applied again against the new
        // repository.
        patternChanged(filter);
    }

    public ITeamRepository getRepository() {
        return repo;
    }

    public void filterOwner(IAuditableHandle owner) {
        // Only contributor or process-area handles, or null to clear, are allowed; any other type
        // throws IllegalArgumentException before the viewer is touched.
        if (!(owner instanceof IContributorHandle) && !(owner instanceof IProcessAreaHandle) && owner != null)
            throw new IllegalArgumentException(Messages.ComponentSelectionPart_filterOwnerIllegalArg);
        viewer.filterOwner(owner);
    }

    /**
     * Add the MouseListener to the table
     * 
     * @param mouseListener
     */
    public void addMouseSelectionListener(MouseListener mouseListener) {
        viewer.getTable().addMouseListener(mouseListener);
    }

    public void grabFocus() {
        // Puts the caret in the filter box, so the user can start typing a pattern right away.
        filter.setFocus();
    }

    /**
     * Stop all allowed running jobs
     */
    public void stopAllJobs() {
        if (viewer != null) {
            viewer.stop(true);
        }
    }
}
