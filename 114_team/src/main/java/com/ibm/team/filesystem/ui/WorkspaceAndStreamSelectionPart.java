/*
 * Builds an SWT panel where the user types a name pattern and picks matching workspaces or streams
 * from a table, which is driven by a WorkspaceStreamSelector. The constructor stores its options,
 * then createControls builds the filter field, settles on a repository, creates the viewer and
 * optional button rows, and only then is the viewer started. Each keystroke is debounced through
 * one shared timer runnable before it becomes the viewer's search pattern. Every repository
 * switch, whether from the radio buttons, the combo or the picker dialog, goes through
 * changeRepository, which re-points the viewer and reruns the search. Status messages pass through
 * updateStatus, which keeps the last one in fLastStatus so later table selections can report it
 * again. A default selection in the filter field or the table hands the selected wrappers to the
 * IPartResult.
 */
package com.ibm.team.filesystem.ui;

import com.ibm.team.filesystem.ui.changes.actions.DialogUtil;
import com.ibm.team.filesystem.ui.framework.geometry.Units;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.picker.RepositoryCombo;
import com.ibm.team.internal.filesystem.ui.picker.RepositoryPicker;
import com.ibm.team.internal.filesystem.ui.util.RepositoryUtils;
import com.ibm.team.jface.internal.IElementSelectorStatusListener;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowNodeHandle;
import com.ibm.team.scm.common.IFlowTable;

import java.text.MessageFormat;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

public class WorkspaceAndStreamSelectionPart {

    public static final boolean MULTIPLE_SELECTION = true;
    /**
     * An OK status with an empty message. It is reported instead of the shared Status.OK_STATUS
     * instance when fLastStatus still holds that instance.
     */
    private static final IStatus INIT_STATUS = new Status(IStatus.OK, "com.ibm.team.filesystem.ide.ui", IStatus.OK, "", null);  //$NON-NLS-1$//$NON-NLS-2$
    private Text fFilter;
    private WorkspaceStreamSelector fViewer;
    private Label fProgressLabel;
    private ITeamRepository fRepo;
    private final IStatusCollector fStatusCollector;
    private final IPartResult<AbstractPlaceWrapper[]> fPartResult;
    private IStatus fLastStatus = Status.OK_STATUS;
    /**
     * Built lazily once and then reused for every keystroke. Passing the same runnable to
     * timerExec again restarts its delay, so only the last pause in typing triggers a search.
     */
    private Runnable timerRunnable;
    /**
     * The repository settled on during construction. The "same repository" radio button switches
     * back to it.
     */
    private ITeamRepository repoPrimer;
	/**
	 * Only created in createRepoPicker when the distributed UI is active and the repository is not
	 * forced. Elsewhere it stays null.
	 */
	private RepositoryCombo combo;
	/**
	 * Only created when components are set. updateEnablement touches it only under that same
	 * condition.
	 */
	private Button selectDefaultButton;
	private final WorkspaceAndStreamSelectionDialogOptions fOptions;
    
    public WorkspaceAndStreamSelectionPart(Composite parent, ITeamRepository repo, IWorkspaceConnection target, boolean multi, List<IComponentHandle> components,
    		WORKSPACES_OR_STREAMS showWorkspaces, boolean showWorkspacesRadio, String exactOwnerName, IFilter filter,
    		IStatusCollector statusCollector, IPartResult<AbstractPlaceWrapper[]> partResult, boolean forceRepo) {
    	// Packs the loose arguments into an options object and delegates, so both constructors
    	// build the UI the same way.
    	this(parent, repo, new WorkspaceAndStreamSelectionDialogOptions().setTarget(target).setAllowMultiSelect(multi).setComponents(components).setShowWorkspaces(showWorkspaces)
    			.setShowWorkspacesRadio(showWorkspacesRadio).setExactOwnerName(exactOwnerName).setFilter(filter).setForceRepo(forceRepo), statusCollector, partResult);
    }
    
    /**
     * The fields must be assigned before createControls, because it reads fOptions and fRepo.
     * startup must run after it, because fViewer only exists once the controls are built. A null
     * repo is allowed and is resolved inside createControls.
     */
    public WorkspaceAndStreamSelectionPart(Composite parent, ITeamRepository repo,
    			WorkspaceAndStreamSelectionDialogOptions options,
			    IStatusCollector statusCollector, IPartResult<AbstractPlaceWrapper[]> partResult) {
        fRepo= repo;
        fOptions = options;
        fStatusCollector = statusCollector;
        fPartResult = partResult;
        createControls(parent);
        fViewer.startup();
    }

    public ISelectionProvider getSelectionProvider() {
        return fViewer.getSelectionProvider();
    }

    protected IEclipsePreferences getConfigPrefs() {
		// Each concrete class gets its own configuration-scope node, keyed by its full class name.
		// RepositoryCombo uses this node for its preferences.
		return new ConfigurationScope().getNode("com.ibm.team.filesystem.ide.ui/"+getClass().getName());//$NON-NLS-1$
	}
    
    private Control createInputControl(final Composite parent) {

        Label label = new Label(parent, SWT.NONE);
        // The specific label is used only when the kind radio row is hidden. With the radio shown,
        // the combined stream-or-workspace label is used whatever the initial setting is.
        if (!fOptions.isShowWorkspacesRadio() && fOptions.getShowWorkspaces() == WORKSPACES_OR_STREAMS.STREAMS) {
        	label.setText(Messages.WorkspaceAndStreamSelectionPart_EnterStreamNameLabel); 
        } else if (!fOptions.isShowWorkspacesRadio() && fOptions.getShowWorkspaces() == WORKSPACES_OR_STREAMS.WORKSPACES) {
        	label.setText(Messages.WorkspaceAndStreamSelectionPart_EnterWorkspaceNameLabel); 
        } else {
        	label.setText(Messages.WorkspaceAndStreamSelectionPart_EnterStreamOrWorkspaceNameLabel); 
        }
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        
        // Left empty here. The viewer writes into it after setProgressLabel in createControls.
        fProgressLabel = new Label(parent, SWT.RIGHT);
        fProgressLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        fFilter = new Text(parent, SWT.BORDER);
        // Spans both grid columns, so it sits on its own row below the label and the progress
        // label.
        fFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        fFilter.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Does not search directly. patternChanged delays the search until typing pauses.
                patternChanged((Text)e.widget);
            }
        });
        fFilter.addKeyListener(new KeyListener() {
            public void keyReleased(KeyEvent e) {
                // do nothing
            }
			public void keyPressed(KeyEvent e) {
				// Down arrow moves keyboard focus from the filter into the result list.
				if (e.keyCode == SWT.ARROW_DOWN) {
				    fViewer.setFocus();
				}
			}
        });
        fFilter.addSelectionListener(new SelectionAdapter() {
        	// Enter in the filter field triggers the default selection, which applies whatever is
        	// currently selected in the table.
        	public void widgetDefaultSelected(SelectionEvent e) {
        	    // set result (hit the default)
        		WorkspaceAndStreamSelectionPart.this.apply();
        	}
        });
        DialogUtil.setFocusControl(label, fFilter);
        fFilter.setFocus();
        return fFilter;
    }

	private void createRepoPicker(final Composite parent) {
		// The repository choice appears only in the distributed UI and only when the options do
		// not force the repository. Otherwise fRepo stays as createControls left it.
		if (!fOptions.isForceRepo() && UiPlugin.isDistributedUI()) {
	
			Label repoLabel = new Label(parent, SWT.NONE);
			repoLabel.setText(Messages.WorkspaceAndStreamSelectionPart_1); 
			repoLabel.setLayoutData(new GridData(SWT.FILL,
					SWT.CENTER, true, false, 2, 1));
	
			Button useSameRepo = new Button(parent, SWT.RADIO);
			Button useDistributed = new Button(parent, SWT.RADIO);
			combo = new RepositoryCombo(parent, getConfigPrefs(), WidgetFactoryContext.forDialogBox());
			combo.getSelectionProvider().addSelectionChangedListener(
					new ISelectionChangedListener() {
						public void selectionChanged(SelectionChangedEvent event) {
							// Switching through the combo changes the viewer's repository. The OK
							// status with an empty message then replaces any message shown for the
							// previous repository.
							changeRepository(combo.getRepository());
	                		fStatusCollector.reportProblem(new Status(IStatus.OK, "com.ibm.team.filesystem.ide.ui", 1, "", null)); //$NON-NLS-1$ //$NON-NLS-2$
						}
					});
	
			// Falls back to a message string as the user part when not logged in. The button text
			// is the user id, then "@", then the repository label.
			String userId = repoPrimer.loggedIn() ? repoPrimer.loggedInContributor().getUserId() : Messages.WorkspaceAndStreamSelectionPart_6;
			useSameRepo.setText(NLS.bind(Messages.WorkspaceAndStreamSelectionPart_2, new StringBuilder(String.valueOf(userId)).append("@").append(RepositoryUtils.getLabel(repoPrimer)).toString()));  //$NON-NLS-1$ 
			useSameRepo.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					// Going back to the initial repository disables the combo, so only one source
					// is active at a time.
					combo.setEnabled(false);
					changeRepository(repoPrimer);
	        		fStatusCollector.reportProblem(new Status(IStatus.OK, "com.ibm.team.filesystem.ide.ui", 1, "", null)); //$NON-NLS-1$ //$NON-NLS-2$
				}
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
	
			useSameRepo.setSelection(true);
			useSameRepo.setLayoutData(new GridData(SWT.FILL,
					SWT.CENTER, true, false, 2, 1));
	
			useDistributed.setText(Messages.WorkspaceAndStreamSelectionPart_3); 
			useDistributed.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					combo.setEnabled(true);
					// Unlike the other two handlers, this one reports no status after switching.
					changeRepository(combo.getRepository());
				}
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
	
			useDistributed.setLayoutData(new GridData(SWT.FILL,
					SWT.CENTER, true, false, 2, 1));
	
			combo.getControl().setLayoutData(
					new GridData(SWT.FILL,
							SWT.CENTER, true, false, 2, 1));
			// The combo starts on the initial repository, disabled, with the "same repository"
			// radio selected. Setting fRepo here keeps it equal to the repository the viewer was
			// built with.
			combo.setSelectedElement(repoPrimer);
	
			combo.setEnabled(false);
			fRepo = repoPrimer;
		}
	}
    
    /**
     * Order matters: the filter row comes first, then the repository is settled, then the viewer,
     * listeners, table, optional button rows and, last of all, the repository picker.
     */
    private void createControls(final Composite result) {

        createInputControl(result);

        // This list serves as the last-resort repository source and also decides whether the
        // change-repository button is offered.
        ITeamRepository[] repos = TeamPlatform.getTeamRepositoryService().getTeamRepositories();
        
        repoPrimer = fRepo;
        if ( fRepo == null ) {
	        // Index 1 of getSelectDefault is the repository of the default flow target. It is null
	        // when no target or no components are set, or when no default flow was found.
	        repoPrimer = (ITeamRepository)getSelectDefault()[1];   // try the repository of the default flow target first
	        if ( repoPrimer == null ) {                            // no joy - pick the first repo
		        if ( repos.length == 0 ) {
		        	// With no caller repository, no default flow repository and no known
		        	// repositories, construction fails here before the viewer exists.
		        	throw new IllegalArgumentException(Messages.WorkspaceAndStreamSelectionPart_0);
		        }
	            // When neither a caller repository nor a default flow repository is available, the
	            // first known repository is used.
	            repoPrimer = repos[0];
	        }
	        fRepo = repoPrimer;
        }
        String message = Messages.WorkspaceAndStreamSelectionPart_12;
        message= MessageFormat.format(message, RepositoryUtils.getLabel(repoPrimer));
        // Shows which repository will be searched before the first search starts.
        updateStatus(new Status(IStatus.OK, "com.ibm.team.filesystem.ide.ui", IStatus.OK, message, null)); //$NON-NLS-1$

        Label label = new Label(result, SWT.NONE);
        label.setText(Messages.WorkspaceAndStreamSelectionPart_MatchingItemsLabel);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).applyTo(label);

        int flags= SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER;
        Composite viewerComposite = result;
        int tableSpan = 2; 
	    String historySeparatorMessage = Messages.WorkspaceAndStreamSelectionPart_SUGGESTED_MATCHES;
        // In components mode the table shares a nested two-column composite with a button column,
        // so it spans one column there instead of two.
        if (fOptions.getComponents() != null) {
        	//We are assuming that certain customizations happen 
        	//so we are creating a composite which will hold the ElementSelector and a few other controls
        	viewerComposite = new Composite(result, SWT.NONE);
        	tableSpan = 1;
    	    historySeparatorMessage = Messages.WorkspaceAndStreamSelectionPart_WORKSPACE_FLOW_TARGET_MATCHES;
        }
        // SWT.MULTI is added only when the options allow multiple selection.
        fViewer = new WorkspaceStreamSelector(repoPrimer, fOptions.getTarget(), viewerComposite, (fOptions.isAllowMultiSelect())? flags | SWT.MULTI : flags, "",fOptions.getExactOwnerName(),historySeparatorMessage ); //$NON-NLS-1$

        fViewer.setShowWorkspaces(fOptions.getShowWorkspaces());
        fViewer.setOwner(fOptions.getOwnerHandle());
        fViewer.setProgressLabel(fProgressLabel);
        fViewer.addStatusListener(new IElementSelectorStatusListener() {
            // Set by error() and cleared by started(). This stops stopped() from overwriting an
            // error status with a count message.
            private boolean fIsError;
            public void reset() {
	            String message = Messages.WorkspaceAndStreamSelectionPart_12;
	            message= MessageFormat.format(message, RepositoryUtils.getLabel(fRepo));
                started(message);
            }
            public void started(String message) {
                fIsError= false;
                updateStatus(new Status(IStatus.OK, "com.ibm.team.filesystem.ide.ui", IStatus.OK, message, null)); //$NON-NLS-1$
            }
            public void progress(String message, double actualWork, int amountOfWork) {
            	// do nothing
            }
            // Items that are also history entries are counted separately. For example, 7 items
            // with 2 in history give itemCount 5 and historyCount 2, and the history message is
            // placed before the found message in one INFO status.
            public void stopped() {
                if (!fIsError) {
                    int itemCount = fViewer.getItemCount();
                	
                	int historyCount = 0;
                	AbstractPlaceWrapper[] results = fViewer.getItems();
                	Set<AbstractPlaceWrapper> historyElements = fViewer.getHistoryWrappers();
                	for (AbstractPlaceWrapper result : results) {
                		if (historyElements.contains(result)) {
                			itemCount--;
                			historyCount++;
                		}
                	}
                    // The singular form is used only for exactly one item, so zero items use the
                    // plural message.
                    String messageFormat = itemCount == 1 ? 
                    				Messages.WorkspaceAndStreamSelectionPart_ItemFoundMessage : Messages.WorkspaceAndStreamSelectionPart_ItemsFoundMessage;                            
                    String infoMessage = MessageFormat.format(messageFormat,
                            new Object[] { new Integer(itemCount), RepositoryUtils.getLabel(fRepo)});

                    String historyMessage = historyCount == 1 ? 
                    		Messages.WorkspaceAndStreamSelectionPart_ItemInRecentlyAccessed : Messages.WorkspaceAndStreamSelectionPart_ItemsInRecentlyAccessed;
                    // In components mode the history entries are described with the flow-table
                    // wording instead of the recently-accessed wording.
                    if (fOptions.getComponents() != null) {
                    	historyMessage = historyCount == 1 ? Messages.WorkspaceAndStreamSelectionPart_ItemInFlowTable : Messages.WorkspaceAndStreamSelectionPart_ItemsInFlowTable;
                    }
                    historyMessage = MessageFormat.format(historyMessage, new Object[] {new Integer(historyCount)});
                    
                    updateStatus(new Status(IStatus.INFO, "com.ibm.team.filesystem.ide.ui", IStatus.INFO, historyMessage + infoMessage, null)); //$NON-NLS-1$
                }
            }
            public void error(CoreException exception) {
                updateStatus(StatusUtil.newStatus(this, exception));
                fIsError= true;
            }
        });
        if (fOptions.getFilter() != null) {
            fViewer.addFilter(fOptions.getFilter());
        }
        Table table = fViewer.getTable();

        // The preferred size is 250 by 120 dialog units, converted to pixels so it scales with the
        // dialog font.
        GridDataFactory.fillDefaults().grab(true, true).span(tableSpan, 1).hint(
	        Units.getDLUToPixels().multiply(new Point(250, 120)))
	        .applyTo(table);

        table.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Selection reports the last status again and re-checks whether the select-default
                // button applies.
                updateStatus(fLastStatus);
                updateEnablement();
            }
            // A double click, or Enter in the table, applies the selection the same way Enter does
            // in the filter field.
            public void widgetDefaultSelected(SelectionEvent e) {
                WorkspaceAndStreamSelectionPart.this.apply();
            }
        });

        if (fOptions.getComponents() != null) {
	        Composite buttonComposite = new Composite(viewerComposite, SWT.NONE);
	        
	        // Callback for the repository picker dialog. It switches the repository and then
	        // reports the searching status for the now current fRepo.
	        final IPartResult<ITeamRepository> repoResult = new IPartResult<ITeamRepository>() {
				public void setResult(ITeamRepository repo) {
					changeRepository(repo);

					String infoMessage = Messages.WorkspaceAndStreamSelectionPart_12;
					String message = MessageFormat.format(infoMessage, 
							new Object[] {RepositoryUtils.getLabel(fRepo)});
					updateStatus( new Status(IStatus.OK, "com.ibm.team.filesystem.ide.ui", 1, message, null)); //$NON-NLS-1$
				}
	        };
	        
	        // A single known repository leaves nothing to switch to, so the button is omitted.
	        if (repos.length > 1) {
	        	//Only present option to switch repositories if more than one repository is known
	        	Button changeRepositoryButton = new Button(buttonComposite, SWT.PUSH);
	        	changeRepositoryButton.setText(Messages.WorkspaceAndStreamSelectionPart_4); 
	        	changeRepositoryButton.addSelectionListener(new SelectionListener() {
	        		public void widgetSelected(SelectionEvent e) {
	        			Shell shell = e.display.getActiveShell();
	        			RepositoryPicker.pickRepository(shell, Messages.WorkspaceAndStreamSelectionPart_5, repoResult);
	        		}
					public void widgetDefaultSelected(SelectionEvent e) {
	        		}
	        	});
	        } 
	        selectDefaultButton = new Button(buttonComposite, SWT.PUSH);
	        selectDefaultButton.setText(Messages.WorkspaceAndStreamSelectionPart_SelectDefaultButton);
	        // Without a target the button is created but gets no listener, and updateEnablement
	        // keeps it disabled.
	        if (fOptions.getTarget() != null) {
	        	selectDefaultButton.addSelectionListener(new SelectionListener() {
	        		public void widgetSelected(SelectionEvent e) {
	        			if (fOptions.getTarget() != null) {
		        			// Selects the default flow node (index 0 of getSelectDefault) in the
		        			// viewer.
		        			fViewer.setSelection((com.ibm.team.repository.common.IItemHandle)getSelectDefault()[0]);
		        			// If nothing but the initial OK status has been reported, the
		        			// empty-message INIT_STATUS is reported. Otherwise the last status is
		        			// reported again.
		        			updateStatus(fLastStatus == Status.OK_STATUS ? INIT_STATUS : fLastStatus);
	        			}
	        		}
					public void widgetDefaultSelected(SelectionEvent e) {
	        		}
	        	});
	        }
	        Dialog.applyDialogFont(buttonComposite);
	        GridLayoutFactory.fillDefaults().generateLayout(buttonComposite);
            Dialog.applyDialogFont(viewerComposite);
            // Two columns put the table next to its button column inside the nested composite.
            GridLayoutFactory.fillDefaults().numColumns(2).generateLayout(viewerComposite);
            GridDataFactory.fillDefaults().span(2, 1).grab(true, true).applyTo(viewerComposite);
        }
        if (fOptions.isShowWorkspacesRadio()) {
            Composite buttonComposite = new Composite(result, SWT.NONE);
            GridDataFactory.fillDefaults().span(2,1).applyTo(buttonComposite);
            Dialog.applyDialogFont(buttonComposite);
            // Four columns hold the label and the three radio buttons on one row.
            GridLayoutFactory.fillDefaults().numColumns(4).applyTo(buttonComposite);
            Label buttonsLabel = new Label(buttonComposite, SWT.NULL);
            buttonsLabel.setText(Messages.WorkspaceAndStreamSelectionPart_ShowButton); 
            
            createRadioButton(buttonComposite, Messages.WorkspaceAndStreamSelectionPart_StreamsRadioButton, WORKSPACES_OR_STREAMS.STREAMS, Messages.WorkspaceAndStreamSelectionPart_ShowButton); 
            createRadioButton(buttonComposite, Messages.WorkspaceAndStreamSelectionPart_WorkspacesRadioButton, WORKSPACES_OR_STREAMS.WORKSPACES, Messages.WorkspaceAndStreamSelectionPart_ShowButton); 
            createRadioButton(buttonComposite, Messages.WorkspaceAndStreamSelectionPart_BothRadioButton, WORKSPACES_OR_STREAMS.BOTH, Messages.WorkspaceAndStreamSelectionPart_ShowButton); 
        }
        // Built last so the repository choice sits below the viewer. It can reset fRepo to
        // repoPrimer.
        createRepoPicker(result); 
    }
    
    /**
     * Only acts in components mode. The button is enabled only when a target is set and its
     * default flow node appears among the viewer's items, compared by item id. For example, if the
     * default stream is not among the current matches, the button is disabled.
     */
    private void updateEnablement() {
    	if (fOptions.getComponents() != null) {
    		boolean enabled = false;
	    	if (fOptions.getTarget() != null) {
				com.ibm.team.repository.common.IItemHandle selectDefault = (com.ibm.team.repository.common.IItemHandle)getSelectDefault()[0];
				if ( selectDefault != null ) {
					AbstractPlaceWrapper[] items = fViewer.getItems();
					for (AbstractPlaceWrapper item : items) {
						if (selectDefault.sameItemId(item.getItem())) {
							enabled = true;
							break;
						}
					}
    			}
    		}
	    	// Reports the last status again, replacing the shared initial OK instance with
	    	// INIT_STATUS.
	    	updateStatus(fLastStatus == Status.OK_STATUS ? INIT_STATUS : fLastStatus);
    		selectDefaultButton.setEnabled(enabled);
    	}
    }

    private Button createRadioButton(Composite parent, final String text, final WORKSPACES_OR_STREAMS value, final String groupLabel) {
        final Button button = new Button(parent, SWT.RADIO);
        button.setText(text);
        // Starts checked only for the mode the viewer currently shows.
        button.setSelection(value == fViewer.getShowWorkspaces());
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // SWT also sends widgetSelected to the radio button being deselected, so only the
                // newly checked button acts.
                if (button.getSelection()) {
                    fViewer.setShowWorkspaces(value);
                    String searchPattern= fViewer.getSearchPattern();
                    // Setting the same pattern again makes the viewer rerun the search under the
                    // new workspace/stream mode.
                    fViewer.setSearchPattern(searchPattern);
                }
            }
        });
        button.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            public void getName(AccessibleEvent e) {
                // The screen-reader name is the group label, a space and the button text, so each
                // radio button is read with its row label.
                e.result = new StringBuilder(String.valueOf(groupLabel)).append(" ").append(text).toString(); //$NON-NLS-1$
            }
        });
        return button;
    }
    
    private void apply() {
        // Nothing is reported when there is no result receiver or when the table selection is
        // empty.
        if (fPartResult != null) {
            AbstractPlaceWrapper[] items= this.getItems();
            if (items.length > 0) {
                fPartResult.setResult(items);
            }
        }
    }
    
    private void updateStatus(IStatus status) {
        // Recorded even when no collector is set, so later identity checks and re-reports still
        // see it.
        fLastStatus = status;
        if (fStatusCollector != null) {
            fStatusCollector.reportProblem(status);
        }
    }

    /**
     * The runnable reads the text when it fires, not when it is scheduled, so the search uses the
     * latest input.
     */
    private void patternChanged(final Text text) {
        if (timerRunnable == null) {
            timerRunnable = new Runnable() {
                public void run() {
                    // The timer can fire after the dialog closes, so a disposed field is skipped.
                    if (!text.isDisposed()) {
                        fViewer.setSearchPattern(text.getText());
                    }
                }
            };
        }
        // The 500 ms delay means a burst of keystrokes causes a single search, once typing pauses.
        text.getDisplay().timerExec(500, timerRunnable);
    }

    public AbstractPlaceWrapper[] getItems() {
        // Returns the viewer's current selection as wrappers. apply relies on this to hand back
        // the chosen items.
        return fViewer.getWrapperSelection();
    }
    
    /**
     * Returns a two-element array: the default flow node handle and its repository. Both are null
     * unless a target and components are set. Every component must have a default accept flow and
     * all of them must point to the same node, for example A and B both flowing to stream S.
     * Otherwise, and also when the component list is empty, the flow table's overall default
     * accept flow is used instead.
     */
    private Object[] getSelectDefault() {
    	if (fOptions.getTarget() != null && fOptions.getComponents() != null) {
    		ITeamRepository repo = null;
	    	IFlowTable flowTable = fOptions.getTarget().getFlowTable();
	    	IItemHandle selectDefault = null;
	    	for (IComponentHandle component : fOptions.getComponents()) {
	    		IFlowEntry defaultAcceptFlow = flowTable.getDefaultAcceptFlow(component);
	    		if (defaultAcceptFlow == null) {
	    			// One component without a default flow cancels the per-component choice
	    			// entirely.
	    			selectDefault = null;
	    			break;
	    		}
		    	IFlowNodeHandle flowNode = defaultAcceptFlow.getFlowNode();
		    	if (selectDefault == null) {
		    		selectDefault = flowNode;
		    		// The repository is resolved only from the first component's entry. Later
		    		// components only need to agree on the node's item id.
		    		repo = com.ibm.team.filesystem.client.internal.utils.RepositoryUtils.getTeamRepository(defaultAcceptFlow.getRemoteRepositoryURI(), defaultAcceptFlow.getRemoteRepositoryIdentifier());
		    	}
		    	else {
		    		// all components must flow to the same default target
		    		if (!selectDefault.sameItemId(flowNode)) {
		    			selectDefault = null;
		    			break;
		    		}
		    	}
	    	}
	    	if (selectDefault == null) {
		    	IFlowEntry defaultAcceptFlow = flowTable.getDefaultAcceptFlow();
		    	if (defaultAcceptFlow != null) {
			    	selectDefault = defaultAcceptFlow.getFlowNode();
		    		// A flow entry without a remote repository URI is taken to be in the target
		    		// workspace's own repository.
		    		if (defaultAcceptFlow.getRemoteRepositoryURI() == null) {
		    			repo = fOptions.getTarget().teamRepository();
		    		} else {
		    			repo = com.ibm.team.filesystem.client.internal.utils.RepositoryUtils.getTeamRepository(defaultAcceptFlow.getRemoteRepositoryURI(), defaultAcceptFlow.getRemoteRepositoryIdentifier());
		    		}
		    	}
	    	}
	    	return new Object[]{selectDefault, repo};
    	}
    	// Both slots are null, so callers' casts yield null. createControls then falls back to
    	// repos[0], and updateEnablement keeps the button disabled.
    	return new Object[2];
    }
    
    public void changeRepository(ITeamRepository repo) {
    	// A null repository, or one equal to the current repository, is ignored. This avoids
    	// resetting the viewer and rerunning the search for no change.
    	if (repo == null || repo.equals(fRepo)) return;
    	this.fRepo = repo;
    	fViewer.setRepository(fRepo);
		// Reruns the current filter text through the same debounce against the new repository.
		patternChanged(fFilter);
    }
}
