/*
 * A history tree lists workspace operations, their component, baseline and change-set-group rows,
 * and change sets. It feeds the current selection to rich-client hook functions obtained from
 * RichClientUtils.getRichClientSupport(). getMenuItems builds the context menu once; each entry's
 * visible and enabled functions inspect the selection array, and its onClick reads getSelection()
 * again and calls one hook, sending RichClientInvocationException data to
 * RichClientUtils.showError. The resize handler runs when adding a child changes the widget's
 * width, and the update handler runs after a successful replace. The shouldRefresh flag suspends
 * per-item refreshes, which createBranch overrides for a single item so addChild can place the new
 * branch node.
 */
package com.ibm.team.scm.web.ui.internal.widgets;

import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.dom.Element;
import com.ibm.jdojo.dom.HTMLElement;
import com.ibm.jdojo.dom.Node;
import com.ibm.jdojo.dom.events.IEventHandler;
import com.ibm.jdojo.dom.events.MouseEvent;
import com.ibm.jdojo.jazz.ui.MessageBox;
import com.ibm.jdojo.jazz.ui.Tree;
import com.ibm.jdojo.jazz.ui.tree.AbstractItem;
import com.ibm.jdojo.lang.IJSFunction;
import com.ibm.jdojo.lang.annotations.Inline;
import com.ibm.jdojo.repository.web.rest.TeamRepositoryExceptionData;
import com.ibm.jdojo.repository.web.transport.ServiceResponseHandler;
import com.ibm.jdojo.util.JSArray;
import com.ibm.jdojo.util.JSSet;
import com.ibm.team.scm.web.client.internal.nls.Messages;
import com.ibm.team.scm.web.client.util;
import com.ibm.team.scm.web.client.utilNative;
import com.ibm.team.scm.web.dtos.WorkspaceComponentStateDTO;
import com.ibm.team.scm.web.dtos.WorkspaceHistoryEntryDTO;
import com.ibm.team.scm.web.richclienthooks.IRichClientHooks;
import com.ibm.team.scm.web.richclienthooks.IRichClientSupport;
import com.ibm.team.scm.web.richclienthooks.RichClientInvocationException;
import com.ibm.team.scm.web.ui.internal.view.browse.impl.RichClientUtils;

import java.util.ArrayList;
import java.util.List;

public class WorkspaceHistoryTree extends Tree {

	/**
	 * View identifiers passed as the viewID argument of IOpenChanges.openChanges; the Enter
	 * handler and the explorer menu entry use the first, the summary entry the second.
	 */
	private static final String CONSTANT_VIEW_CHANGE_EXPLORER = "changeExplorer";
	private static final String CONSTANT_VIEW_CHANGE_SUMMARY = "changeSummary";
	private static Messages messages = utilNative.messages;
	/**
	 * Built on the first getMenuItems call and reused afterwards, so every later call returns the
	 * same entry objects.
	 */
	private JSArray<HistoryMenuItem<AbstractItem>> menuItems;
	/**
	 * When non-null, rollback and replace send it as the only component filter, read at click
	 * time, and the rollback label switches to the component wording. That label is read only when
	 * getMenuItems first builds the menu.
	 */
	private String componentId;
	private IResizeHandler resizeHandler;
	private IUpdateHandler updateHandler;
	
	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	/**
	 * Makes the node's onselectstart handler return false, which cancels the browser's text
	 * selection inside the tree, for example while shift-clicking rows.
	 */
	@Inline("${element}.onselectstart= function () { return false; }")
	private native void cancelOnSelectStart(Node element);

	/**
	 * Uses JavaScript Array.concat, which returns a new array with the value appended and leaves
	 * the target unchanged, so the caller must keep the result; [5].concat(7) gives [5, 7].
	 */
	@Inline("${target}.concat(${first})")
	private static native long[] concatLongs(long[] target, long first);
	
	/**
	 * Runs after the base widget has built domNode; the selection blocker needs that node to
	 * exist.
	 */
	@Override
	public void postCreate() {
		super.postCreate();
		cancelOnSelectStart(domNode);
	}

	/**
	 * Opens the change explorer on the current selection, exactly as the explorer menu entry's
	 * onClick does.
	 */
	public void onEnter() {
		openView(CONSTANT_VIEW_CHANGE_EXPLORER);
	}

	/**
	 * Sorts the selection into workspace states, change sets, dates and a component filter, then
	 * makes one openChanges call. Nothing happens when the rich client offers no open-changes
	 * hook. Operation rows and component rows both add one date each, so dates lines up with the
	 * operations and components picked.
	 */
	private void openView(String viewID) {
		final IRichClientHooks.IOpenChanges func = RichClientUtils.getRichClientSupport().getOpenChangesFunction();
		if (func == null) {
			return;
		}
		final List<String> componentFilter = new ArrayList<String>();
		final List<WorkspaceComponentStateDTO> workspaceComponentStates = new ArrayList<WorkspaceComponentStateDTO>();
		final List<ChangeSetTableItem> changeSets = new ArrayList<ChangeSetTableItem>();
		final AbstractItem[] selection = getSelection();
		long[] dates = new long[0];
		for (AbstractItem abstractItem : selection) {
			if (abstractItem instanceof WorkspaceHistoryTableItem) {
				final WorkspaceHistoryTableItem item = (WorkspaceHistoryTableItem) abstractItem;
				// The first CLOSE_CHANGE_SET row ends the loop. Its change sets are gathered only
				// after runGetOperationDescription finishes, and then the view opens with an empty
				// dates array. Example: for the selection [change set A, close op B, change set
				// C], the callback opens A plus B's child change sets, and C is never read.
				if ("CLOSE_CHANGE_SET".equals(item.historyEntryDTO.operation)) {
					WorkspaceHistoryTableItem.IPostRunCallback closeChangesCallback = new WorkspaceHistoryTableItem.IPostRunCallback() {
						public void run() {
							changeSets.addAll(getChildChangeSets(item));
							openChanges(func, workspaceComponentStates, changeSets, viewID, new long[0], componentFilter);
						}
					};
	
					item.runGetOperationDescription(closeChangesCallback, true);
					return;
				} else {
					// An ordinary operation adds its own state and its timestamp as a date hint.
					workspaceComponentStates.add(item.historyEntryDTO.state);
					dates = concatLongs(dates, item.historyEntryDTO.date);
				}
			} else if (abstractItem instanceof ChangeSetTableItem) {
				changeSets.add(((ChangeSetTableItem) abstractItem));
			} else if (abstractItem instanceof TableItem) {
				final TableItem tableItem = (TableItem) abstractItem;
				// A component row stands for its parent operation. Only the first such state is
				// kept, while each component row adds its parent's date and its own id to the
				// filter. Example: two component rows under one operation give one state, two
				// equal dates and two filter ids.
				if ("component".equals(tableItem.getItemType())) {
					final WorkspaceHistoryTableItem historyItem = (WorkspaceHistoryTableItem) tableItem.getParent();
					if (workspaceComponentStates.isEmpty()) {
						workspaceComponentStates.add(historyItem.historyEntryDTO.state);
					}
					dates = concatLongs(dates, historyItem.historyEntryDTO.date);
					componentFilter.add(tableItem.getItemId());
				} else {
					// Other rows, such as change-set groups and baselines, expand into the change
					// sets beneath them.
					changeSets.addAll(getChildChangeSets((TableItem) abstractItem));
				}
			}
		}
		openChanges(func, workspaceComponentStates, changeSets, viewID, dates, componentFilter);

	}

	/**
	 * Thin wrapper: a failure of the hook is shown to the user through RichClientUtils.showError
	 * instead of propagating out of the click handler.
	 */
	private void openChanges(IRichClientHooks.IOpenChanges func, final List<WorkspaceComponentStateDTO> workspaceComponentStates, final List<ChangeSetTableItem> changeSets, String viewID,
		long[] dates, List<String> componentFilter) {
		try {	
			func.openChanges(workspaceComponentStates,changeSets, viewID, dates, componentFilter);
		} catch (RichClientInvocationException e) {
			RichClientUtils.showError(e.getExceptionData());
		}
	}
	
	/**
	 * Gathers the change sets under a change-set-group, component or baseline row and returns an
	 * empty list for any other row type. It recurses into nested component and baseline rows but
	 * skips nested change-set-group rows. It reads only children already present in the tree, so
	 * rows whose children are loaded later contribute nothing until then.
	 */
	private List<ChangeSetTableItem> getChildChangeSets(TableItem item) {
		final List<ChangeSetTableItem> results = new ArrayList<ChangeSetTableItem>();

		String itemType = item.getItemType();

		if (!("changeSetGroup".equals(itemType) || "component".equals(itemType) || "baseline".equals(itemType))) {
			return results;
		}

		final AbstractItem[] children = item.getChildren();
		if (children.length > 0) {
			for (AbstractItem child : children) {
				if (child instanceof ChangeSetTableItem) {
					results.add((ChangeSetTableItem) child);
				} else if (child instanceof TableItem) {
					itemType = ((TableItem) child).getItemType();
					if ("component".equals(itemType) || "baseline".equals(itemType)) {
						results.addAll(getChildChangeSets((TableItem) child));
					}
				}
			}

			return results;
		}

		return results;
	}	

	/**
	 * Adds the item, forces its DOM branch to exist, and moves that branch to the requested index.
	 * It also re-lays the columns when the widget's client width changed, for example when a
	 * vertical scrollbar appears.
	 */
	@Override
	public void addChild(AbstractItem item, Object index) {
		int beforeClientWidth = this.domNode.clientWidth;
		super.addChild(item, index);
		/*
		 * we need to force creation of branch node.
		 */
		this.createBranch(item);
		// The new branch is created at the end of its parent's child nodes, so it is moved only
		// when an explicit index is not the last slot. Example: with three children present,
		// adding at index 1 gives length 4, 1 is not 3, so the branch is inserted before child
		// node 1.
		if (util.hasValue(index) && (Integer) index != this.getChildren().length - 1) {
			// the branch node will be the last; move it on the screen
			Element branch = this.findBranchNode(item);
			
			Node parent = branch.parentNode;
			Node nextElementSibling = parent.childNodes.item((Integer)index);
			
			if (nextElementSibling != branch)
				parent.insertBefore(branch, nextElementSibling);
		}
		if (beforeClientWidth != this.domNode.clientWidth) {
			resizeColumns(null);
		}
	}

	/**
	 * Walks up from the item's own node to the nearest element carrying the treeBranch class. It
	 * returns null if no ancestor has that class.
	 */
	private Element findBranchNode(AbstractItem item) {
		Element result = item.domNode;
		while (result != null && !dojo.hasClass(result, "treeBranch")) { //$NON-NLS-1$
			result = (Element) result.parentNode;
		}
		return result;
	}

	/**
	 * Calls the tree's _doSelection with a synthetic event that has ctrlKey and metaKey set, so
	 * the item is handled like a ctrl or cmd click and other selected items stay selected.
	 */
	@Inline("#{expression}._doSelection({ctrlKey: true, metaKey: true}, ${item})")
	private native void _selectItem(AbstractItem item);

	/**
	 * Clears the tree's focus only when this very item holds it, leaving focus on any other item
	 * untouched.
	 */
	@Inline("(function() { if (${item}.tree._focus == ${item}) { ${item}.tree._focus = null; } })()")
	private native void _unsetFocus(AbstractItem item);

	@Inline("#{expression}._focus")
	public native AbstractItem getFocusedItem();

	@Inline("#{expression}._setFocus(${item}, true)")
	private native void setFocus(AbstractItem item);
	
	/**
	 * Identity is by getId(), not object reference, so two item objects with the same id count as
	 * the same item.
	 */
	@Inline("${item1}.getId() == ${item2}.getId()")
	private native boolean _sameItem(AbstractItem item1, AbstractItem item2);
	
	@Inline("${item}.getId()")
	private native String getId(AbstractItem item);
	
	/**
	 * Returns the item's position among its parent's children, or -1 when the item has no _parent.
	 */
	@Inline("(${item}._parent ? ${item}._parent.getIndex(${item}) : -1)")
	private native int getIndex(AbstractItem item);
		
	/**
	 * If an item with the same id is selected, a second ctrl-style click on it removes it from the
	 * selection and drops its focus, and the method returns true. Otherwise the selection is left
	 * as is and it returns false.
	 */
	public boolean deselectItem(AbstractItem item) {
		for (AbstractItem selectedItem : getSelection()) {
			if (_sameItem(selectedItem, item)) {
				_selectItem(item);
				_unsetFocus(item);
				return true;
			}
		}
		return false;
	}

	/**
	 * Selection uses the ctrl-click path, so earlier selections are kept; focus moves to the item
	 * only when asked.
	 */
	public void selectItem(AbstractItem item, boolean setFocus) {
		_selectItem(item);
		if (setFocus)
			setFocus(item);
	}

	/**
	 * Sets an IResizeHandler object for resizing the columns after scrollbar is displayed.
	 */
	public void setResizeHandler(IResizeHandler onResizeHandler) {
		this.resizeHandler = onResizeHandler;
	}

	/**
	 * Sets an IUpdateHandler object that is called after a task is performed.
	 */
	public void setUpdateHandler(IUpdateHandler updateHandler) {
		this.updateHandler = updateHandler;
	}

	/**
	 * Called after a successful replace or rollback; does nothing when no update handler is set.
	 */
	private void updateView() {
		if (this.updateHandler != null)
			this.updateHandler.updateView();
	}
	
	/**
	 * Forwards the node to the resize handler; addChild and setRefresh pass null. Does nothing
	 * when no handler is set.
	 */
	public void resizeColumns(HTMLElement node) {
		if (this.resizeHandler != null)
			this.resizeHandler.resize(node);
	}

	/**
	 * Menu order is: change explorer, change summary, create workspace, rollback, replace, a
	 * separator, compare with another workspace, compare with each other. The two compare entries
	 * are built before the separator because the separator's visibility closure asks them.
	 */
	public JSArray<HistoryMenuItem<AbstractItem>> getMenuItems() {
		if (this.menuItems == null) {
			this.menuItems = new JSArray<HistoryMenuItem<AbstractItem>>();
			
			this.menuItems.push(getOpenChangeExplorerMenuItem());
			this.menuItems.push(getOpenChangeSummaryMenuItem());
			this.menuItems.push(getCreateWorkspaceMenuItem());
			this.menuItems.push(getRollbackMenuItem());
			this.menuItems.push(getReplaceInWorkspaceMenuItem());
			
			final HistoryMenuItem<AbstractItem> compareWithWorkspaceMenuItem = getCompareWithWorkspaceMenuItem();
			final HistoryMenuItem<AbstractItem> compareWithEachOtherMenuItem = getCompareWithEachOtherMenuItem();
			
			final HistoryMenuItem<AbstractItem> separator = new HistoryMenuItem<AbstractItem>();
			separator.label = "MENU_SEPARATOR";
			separator.visibleFunction = new HistoryMenuItem.IsVisibleFunction<AbstractItem>() {
				public boolean isVisible(AbstractItem[] selection) {
					// The separator shows only when at least one of the compare entries below it
					// is visible.
					if (!compareWithEachOtherMenuItem.visibleFunction.isVisible(selection) &&
						!compareWithWorkspaceMenuItem.visibleFunction.isVisible(selection)) {
						return false;
					}
					return true;
				}
			};
			
			this.menuItems.push(separator);
			this.menuItems.push(compareWithWorkspaceMenuItem);
			this.menuItems.push(compareWithEachOtherMenuItem);
		}
		return this.menuItems;
	}

	/**
	 * The entry is visible whenever the open-changes hook exists, whatever is selected. Enabling
	 * depends on the mix of selected rows.
	 */
	private HistoryMenuItem<AbstractItem> getOpenChangeExplorerMenuItem() {
		HistoryMenuItem<AbstractItem> openChangeExplorer = new HistoryMenuItem<AbstractItem>();
		openChangeExplorer.iconClass = "stream-history-menu-compare"; //$NON-NLS-1$
		openChangeExplorer.label = messages.WorkspaceHistory_OpenChangeExplorer;
		openChangeExplorer.visibleFunction = new HistoryMenuItem.IsVisibleFunction<AbstractItem>() {
			public boolean isVisible(AbstractItem[] selection) {
				if (RichClientUtils.getRichClientSupport().getOpenChangesFunction() != null) {
					return true;
				}
				return false;
			}
		};
		openChangeExplorer.enabledFunction = new HistoryMenuItem.IsEnabledFunction<AbstractItem>() {
			public boolean isEnabled(AbstractItem selection[]) {
				// COMMIT, COMMIT_SUBCOMPONENT_DATA, RELOCATE_CHANGES and COMPLETE_PORT operations,
				// baseline rows and unknown rows disable the entry at once. Change sets and
				// change-set groups count as change sets.
				if (selection != null && selection.length != 0) {
					int operationCount = 0;
					int changeSetCount = 0;
					WorkspaceComponentStateDTO componentParentOp = null; 
					for (AbstractItem item : selection) {
						if (item instanceof WorkspaceHistoryTableItem) {
							WorkspaceHistoryEntryDTO historyEntryDTO = ((WorkspaceHistoryTableItem) item).historyEntryDTO;
							if ("COMMIT".equals(historyEntryDTO.operation) || 
								"COMMIT_SUBCOMPONENT_DATA".equals(historyEntryDTO.operation) 
								|| "RELOCATE_CHANGES".equals(historyEntryDTO.operation) 
								|| "COMPLETE_PORT".equals(historyEntryDTO.operation)) {
								return false;
							}
							operationCount++;
						} else if (item instanceof ChangeSetTableItem) {
							changeSetCount++;
						} else if (item instanceof TableItem) {
							TableItem tableItem = (TableItem) item;
							if ("changeSetGroup".equals(tableItem.getItemType())) {
								changeSetCount++;
							} else if ("component".equals(tableItem.getItemType())) {
								// All selected component rows together count as one operation, but
								// they must share the same parent state. Component rows from two
								// different operations disable the entry.
								if (componentParentOp == null) {
									operationCount++;
									componentParentOp = ((WorkspaceHistoryTableItem)tableItem.getParent()).historyEntryDTO.state;
								} else {
									WorkspaceHistoryTableItem parent = (WorkspaceHistoryTableItem)tableItem.getParent();
									if (componentParentOp.equals(parent.historyEntryDTO.state) == false) {
										return false;
									}
								}
								
							} else {
								return false;
							}
						} else {
							return false;
						}
					}
					// Enabled for change sets alone, or for exactly one operation with no change
					// sets. Examples: [op] gives counts 1/0 and is enabled; [op, change set] gives
					// 1/1 and is disabled; [two groups] gives 0/2 and is enabled; [op, component
					// row] gives 2/0 and is disabled.
					if (operationCount == 0 || (operationCount == 1 && changeSetCount == 0)) {
			    		return true;
			    	} 
					return false;
				} else { 
					return false;
				}
			}
		};
		openChangeExplorer.onClick = new IEventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				openView(CONSTANT_VIEW_CHANGE_EXPLORER);
			}
		};
		return openChangeExplorer;
	}
	
	/**
	 * Rollback replaces the entry's own workspace with the state recorded in the selected history
	 * entry. It needs the replace hook and is enabled only for a single operation row.
	 */
	private HistoryMenuItem<AbstractItem> getRollbackMenuItem() {
		HistoryMenuItem<AbstractItem> rollbackMenu = new HistoryMenuItem<AbstractItem>();
		rollbackMenu.iconClass = "stream-history-menu-rollback"; //$NON-NLS-1$
		rollbackMenu.label = (componentId==null? messages.WorkspaceHistory_Rollback : messages.WorkspaceHistory_Rollback_Component);
		rollbackMenu.visibleFunction = new HistoryMenuItem.IsVisibleFunction<AbstractItem>() {
			public boolean isVisible(AbstractItem[] selection) {
				if (RichClientUtils.getRichClientSupport().getReplaceInWorkspaceFunction() == null) {
			    	return false;
			    } 
				// Visible only if at least one operation row is selected; an empty selection hides
				// it.
				for (AbstractItem item : selection) {
					if (item instanceof WorkspaceHistoryTableItem)
						return true;
				}
		        return false;
		    }
		};
		
		rollbackMenu.enabledFunction = new HistoryMenuItem.IsEnabledFunction<AbstractItem>() {
			public boolean isEnabled(AbstractItem selection[]) {
				if (selection.length == 1 && selection[0] instanceof WorkspaceHistoryTableItem) {
		    		return true;
		    	} else { 
		    		return false;
		    	}
		    }
		};
		
		rollbackMenu.onClick = new IEventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
		    	final AbstractItem[] selected = getSelection();
		    	
		    	final IRichClientHooks.IReplaceInWorkspace func = RichClientUtils.getRichClientSupport().getReplaceInWorkspaceFunction();
		    	if (func == null) {
					return;
				}
				
				// The hook and the selection are checked again at click time because they may have
				// changed since the menu was drawn. An empty filter is sent when no component id
				// is set.
				if (selected.length == 1 && selected[0] instanceof WorkspaceHistoryTableItem) {
					WorkspaceHistoryTableItem item = (WorkspaceHistoryTableItem) selected[0];
					WorkspaceHistoryEntryDTO historyEntryDTO = item.historyEntryDTO;
					
					try {
						final List<String> componentFilter = new ArrayList<String>();
							
						if (componentId != null){
							componentFilter.add(componentId);
						}
						
						// The target workspace is the entry's own workspaceId. updateView runs
						// only when the hook returns without throwing.
						func.replaceInWorkspace(historyEntryDTO.state.workspaceId, historyEntryDTO.state, componentFilter);
						updateView();
					} catch (RichClientInvocationException e) {
						RichClientUtils.showError(e.getExceptionData());
					}
					
					return;
					
				} else {
					return;
				}
			}
		};
		
		return rollbackMenu;
	}
	
	/**
	 * Replace copies the selected state into another stream or workspace chosen by the user. It
	 * needs both the replace hook and the add-streams picker.
	 */
	private HistoryMenuItem<AbstractItem> getReplaceInWorkspaceMenuItem() {
		HistoryMenuItem<AbstractItem> replaceInWorkspace = new HistoryMenuItem<AbstractItem>();
		replaceInWorkspace.iconClass = "stream-history-menu-replace"; //$NON-NLS-1$
		replaceInWorkspace.label = messages.WorkspaceHistory_Replace_In_Workspace;
		replaceInWorkspace.visibleFunction = new HistoryMenuItem.IsVisibleFunction<AbstractItem>() {
			public boolean isVisible(AbstractItem[] selection) {
				if (RichClientUtils.getRichClientSupport().getReplaceInWorkspaceFunction() == null || 
					RichClientUtils.getRichClientSupport().getAddStreamsFunction() == null) {
				    return false;
				}
				for (AbstractItem item : selection) {
					if (item instanceof WorkspaceHistoryTableItem)
						return true;
				}
				return false;
			}
		};
		
		replaceInWorkspace.enabledFunction = new HistoryMenuItem.IsEnabledFunction<AbstractItem>() {
			public boolean isEnabled(AbstractItem selection[]) {
				if (selection.length == 1) {
					// getWorkspaceComponentState is non-null only for an operation row carrying a
					// history entry, so this enables a single operation row.
					if (getWorkspaceComponentState(selection[0]) != null) {
						return true;
					} else { 
						return false;
					}
		    	} else { 
		    		return false;
		    	}
			}
		};
		
		replaceInWorkspace.onClick = new IEventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
		    	final AbstractItem[] selected = getSelection();
		    	final IRichClientHooks.IReplaceInWorkspace replaceFunc = RichClientUtils.getRichClientSupport().getReplaceInWorkspaceFunction();
		    	final IRichClientSupport.IAddStreamsAsync addStreamsFunction = RichClientUtils.getRichClientSupport().getAddStreamsFunction();
				if (addStreamsFunction == null || replaceFunc == null) {
					return;
				}
				
				if (selected.length == 1) {
					final WorkspaceComponentStateDTO state = getWorkspaceComponentState(selected[0]);
					// The source workspace is excluded from the picker, so a workspace cannot be
					// chosen as its own replace target.
					JSSet exclude = new JSSet();
					exclude.add(state.workspaceId);
			    	ServiceResponseHandler<IRichClientHooks.AddStreamsReturnValue> responseHandler = new ServiceResponseHandler<IRichClientHooks.AddStreamsReturnValue>(	    			
							new ServiceResponseHandler.IServiceResponseCallback<IRichClientHooks.AddStreamsReturnValue>() {
								public void invoke(IRichClientHooks.AddStreamsReturnValue response) {
									String[] streamUUIDs = response.streamUUIDs;
									// validate the data
									if (streamUUIDs != null && streamUUIDs.length == 1) {
										try {
											final List<String> componentFilter = new ArrayList<String>();
									
											if (componentId != null){
												componentFilter.add(componentId);
											}
											replaceFunc.replaceInWorkspace(streamUUIDs[0], state, componentFilter);
											updateView();
										} catch (RichClientInvocationException e) {
											RichClientUtils.showError(e.getExceptionData());
										} 	
									} 
								}
							}, new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() {
								public void invoke(TeamRepositoryExceptionData error) {
									RichClientUtils.showError(error);
								}
					});
			    	// The picker is asynchronous; the replace happens later in the response
			    	// callback, and picker failures go to the error callback.
			    	addStreamsFunction.addStreams(responseHandler, exclude);
					
					return;						
				} else {
					return;
				}
			}
		};
		
		return replaceInWorkspace;
	}
	
	/**
	 * The summary entry is visible whenever the open-changes hook exists. Enabling mirrors the
	 * explorer rules but allows change sets together with operations.
	 */
	private HistoryMenuItem<AbstractItem> getOpenChangeSummaryMenuItem() {
		HistoryMenuItem<AbstractItem> openChangeSummary = new HistoryMenuItem<AbstractItem>();
		openChangeSummary.iconClass = "stream-history-menu-change-summary"; //$NON-NLS-1$
		openChangeSummary.label = messages.WorkspaceHistory_OpenChangeSummary;
		openChangeSummary.visibleFunction = new HistoryMenuItem.IsVisibleFunction<AbstractItem>() {
			public boolean isVisible(AbstractItem[] selection) {
				if (RichClientUtils.getRichClientSupport().getOpenChangesFunction() != null) {
					return true;
				}
				return false;
			}
		};
		openChangeSummary.enabledFunction = new HistoryMenuItem.IsEnabledFunction<AbstractItem>() {
			public boolean isEnabled(AbstractItem[] selection) {
				if (selection != null && selection.length != 0) {
					int operationCount = 0;
					int componentCount = 0;
					boolean hasCloseChangeSet = false;
					WorkspaceComponentStateDTO componentParentOp = null; 
					for (AbstractItem item : selection) {
						if (item instanceof WorkspaceHistoryTableItem) {
							// Each operation row, and the parent of each component row, must be an
							// operation that canOpenSummaryOnOperation accepts; a single rejected
							// one disables the entry.
							if (canOpenSummaryOnOperation((WorkspaceHistoryTableItem) item) == false) {
								return false;
							}
							
							if ("CLOSE_CHANGE_SET".equals(((WorkspaceHistoryTableItem) item).historyEntryDTO.operation)) {
								hasCloseChangeSet = true;
							}
							operationCount++;
						} else if (item instanceof ChangeSetTableItem) {
							// change sets are always allowed
						} else if (item instanceof TableItem) {
							TableItem tableItem = (TableItem) item;
							if ("component".equals(tableItem.getItemType())) {
								if (canOpenSummaryOnOperation((WorkspaceHistoryTableItem)tableItem.getParent()) == false) {
									return false;
								} else {
									componentCount++;
									if (componentParentOp == null) {
										componentParentOp = ((WorkspaceHistoryTableItem)tableItem.getParent()).historyEntryDTO.state;
									} else {
										WorkspaceHistoryTableItem parent = (WorkspaceHistoryTableItem)tableItem.getParent();
										if (componentParentOp.equals(parent.historyEntryDTO.state) == false) {
											return false;
										}
									}
								}
							} else if (!"changeSetGroup".equals(tableItem.getItemType())) {
								return false;
							}
						} else {
							return false;
						}
					}
					
					// A CLOSE_CHANGE_SET operation is allowed only when it is the whole selection,
					// because openView expands just that one operation.
					if (selection.length > 1 && hasCloseChangeSet) {
						return false;
					}
					
					// Disabled only when operation rows and component rows are mixed. Examples:
					// [DELIVER op, change set] gives 1/0 and is enabled; [DELIVER op, its
					// component row] gives 1/1 and is disabled.
					if (operationCount == 0 || componentCount == 0) {
			    		return true;
			    	} 
					return false;
				} else { 
					return false;
				}
			}
		};
		openChangeSummary.onClick = new IEventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				openView(CONSTANT_VIEW_CHANGE_SUMMARY);
			}
		};
		return openChangeSummary;
	}
	
	/**
	 * Accepts only the accept, deliver, their combined forms, and close-change-set operations.
	 */
	private boolean canOpenSummaryOnOperation(WorkspaceHistoryTableItem item) {
		WorkspaceHistoryEntryDTO historyEntryDTO = item.historyEntryDTO;
		if ("ACCEPT".equals(historyEntryDTO.operation) || 
				"ACCEPT_COMBINED".equals(historyEntryDTO.operation) 
				|| "DELIVER".equals(historyEntryDTO.operation) ||
				"DELIVER_COMBINED".equals(historyEntryDTO.operation) ||
				"CLOSE_CHANGE_SET".equals(historyEntryDTO.operation)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Creates a repository workspace from the state and date of a single selected operation row,
	 * and needs the create-workspace hook.
	 */
	private HistoryMenuItem<AbstractItem> getCreateWorkspaceMenuItem() {
		HistoryMenuItem<AbstractItem> createWorkspace = new HistoryMenuItem<AbstractItem>();
		createWorkspace.iconClass = "stream-history-menu-create-workspace"; //$NON-NLS-1$
		createWorkspace.label = messages.WorkspaceHistory_CreateRepositoryWorkspace;
		createWorkspace.visibleFunction = new HistoryMenuItem.IsVisibleFunction<AbstractItem>() {
			public boolean isVisible(AbstractItem[] selection) {
				if (RichClientUtils.getRichClientSupport().getCreateWorkspaceFunction() == null) {
			    	return false;
			    } 
				for (AbstractItem item : selection) {
					if (item instanceof WorkspaceHistoryTableItem)
						return true;
				}
		        return false;
		    }
		};
		
		createWorkspace.enabledFunction = new HistoryMenuItem.IsEnabledFunction<AbstractItem>() {
			public boolean isEnabled(AbstractItem selection[]) {
				if (selection.length == 1 && selection[0] instanceof WorkspaceHistoryTableItem) {
		    		return true;
		    	} else { 
		    		return false;
		    	}
		    }
		};
		
		createWorkspace.onClick = new IEventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
		    	final AbstractItem[] selected = getSelection();
				
		    	final IRichClientHooks.ICreateWorkspace func = RichClientUtils.getRichClientSupport().getCreateWorkspaceFunction();
		    	if (func == null) {
					return;
				}
				
				if (selected.length == 1 && selected[0] instanceof WorkspaceHistoryTableItem) {
					final WorkspaceHistoryTableItem item = (WorkspaceHistoryTableItem) selected[0];
					final WorkspaceHistoryEntryDTO historyEntryDTO = item.historyEntryDTO;
					// A RELOCATE_CHANGES entry first loads its description and child rows. It
					// creates the workspace only if the first child is then a change set;
					// otherwise it shows an error message.
					if (historyEntryDTO.operation.equals("RELOCATE_CHANGES")) { //$NON-NLS-1$
						WorkspaceHistoryTableItem.IPostRunCallback createWorkspaceCallback = new WorkspaceHistoryTableItem.IPostRunCallback() {
							public void run() {
								AbstractItem[] children = item.getChildren();
								if (children.length > 0 && children[0] instanceof ChangeSetTableItem) {
									try {
										func.createWorkspace(historyEntryDTO.state, historyEntryDTO.date);
									} catch (RichClientInvocationException e) {
										RichClientUtils.showError(e.getExceptionData());
									}
								} else {
									MessageBox.ShowMessageParams params = new MessageBox.ShowMessageParams();
									params.type = MessageBox.Type.Error;
									params.summary = messages.WorkspaceHistory_UnableToCreateWorkspace;
									params.details = new MessageBox.Detail[]{new MessageBox.Detail(messages.WorkspaceHistory_UnableToCreateWorkspaceDetail)};
									params.closable = true;
									MessageBox messageBox = new MessageBox();
									// The message box is attached beside the item's own node, so
									// it appears inside the tree next to the row.
									item.domNode.parentNode.appendChild(messageBox.domNode);

									messageBox.showMessage(params);
								}
							}
						};

						item.runGetOperationDescription(createWorkspaceCallback, true);
						return;
					}
					
					try {
						func.createWorkspace(historyEntryDTO.state, historyEntryDTO.date);
					} catch (RichClientInvocationException e) {
						RichClientUtils.showError(e.getExceptionData());
					}
					
					return;
					
				} else {
					return;
				}
			}
		};
		
		return createWorkspace;
	}
	
	/**
	 * Compares the states of exactly two selected rows. Both must be operation rows with history
	 * entries, because only they yield a state.
	 */
	private HistoryMenuItem<AbstractItem> getCompareWithEachOtherMenuItem() {
		HistoryMenuItem<AbstractItem> compareEachOther = new HistoryMenuItem<AbstractItem>();
		compareEachOther.iconClass = "stream-history-menu-compare"; //$NON-NLS-1$
		compareEachOther.label = messages.WorkspaceHistory_EachOther;
		compareEachOther.visibleFunction = new HistoryMenuItem.IsVisibleFunction<AbstractItem>() {
			public boolean isVisible(AbstractItem[] selection) {
				if (RichClientUtils.getRichClientSupport().getCompareHistoriesFunction() != null) {
					return true;
				}
				return false;
			}
		};
		
		compareEachOther.enabledFunction = new HistoryMenuItem.IsEnabledFunction<AbstractItem>() {
			public boolean isEnabled(AbstractItem selection[]) {
				if (selection.length == 2) {
					if (getWorkspaceComponentState(selection[0]) != null && getWorkspaceComponentState(selection[1]) != null) {
						return true;
					} else { 
						return false;
					}
		    	} else { 
		    		return false;
				}
			}
		};
		
		compareEachOther.onClick = new IEventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
		    	final AbstractItem[] selected = getSelection();
		    	final IRichClientHooks.ICompareHistories func = RichClientUtils.getRichClientSupport().getCompareHistoriesFunction(); 
				if (func == null) {
					return;
				}
					
				if (selected.length == 2) {
					WorkspaceComponentStateDTO state1 = getWorkspaceComponentState(selected[0]);
					WorkspaceComponentStateDTO state2 = getWorkspaceComponentState(selected[1]);
					
					// Date hints follow the selection order and are -1 for rows without a history
					// entry.
					long[] dates = new long[]{getDateHint(selected[0]), getDateHint(selected[1])};
					
					try {
						func.compare(state1, state2, dates);
					} catch (RichClientInvocationException e) {
						RichClientUtils.showError(e.getExceptionData());
					}
					
					return;
						
				} else {
					return;
				}
			}
		};
		
		return compareEachOther;
	}
	
	/**
	 * Compares the single selected operation's state against one stream or workspace the user
	 * picks. It needs both the compare hook and the add-streams picker.
	 */
	private HistoryMenuItem<AbstractItem> getCompareWithWorkspaceMenuItem() {
		HistoryMenuItem<AbstractItem> compareWithWorkspace = new HistoryMenuItem<AbstractItem>();
		compareWithWorkspace.iconClass = "stream-history-menu-compare"; //$NON-NLS-1$
		compareWithWorkspace.label = messages.WorkspaceHistory_AnotherWorkspace;
		compareWithWorkspace.visibleFunction = new HistoryMenuItem.IsVisibleFunction<AbstractItem>() {
			public boolean isVisible(AbstractItem[] selection) {
				if (RichClientUtils.getRichClientSupport().getCompareHistoriesFunction() != null &&
					RichClientUtils.getRichClientSupport().getAddStreamsFunction() != null) {
			    	return true;
			    } 
			    return false;
		    }
		};
		compareWithWorkspace.enabledFunction = new HistoryMenuItem.IsEnabledFunction<AbstractItem>() {
			public boolean isEnabled(AbstractItem selection[]) {
				if (selection.length == 1) {
					if (getWorkspaceComponentState(selection[0]) != null) {
						return true;
					} else { 
						return false;
					}
		    	} else { 
		    		return false;
				}
			}
		};
		
		compareWithWorkspace.onClick = new IEventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
		    	final AbstractItem[] selected = getSelection();
		    	final IRichClientHooks.ICompareHistories compareFunc = RichClientUtils.getRichClientSupport().getCompareHistoriesFunction();
		    	final IRichClientSupport.IAddStreamsAsync addStreamsFunction = RichClientUtils.getRichClientSupport().getAddStreamsFunction();			
		    	if (addStreamsFunction == null || compareFunc == null) {
					return;
				}
		    	
				if (selected.length == 1) {
					final WorkspaceComponentStateDTO state = getWorkspaceComponentState(selected[0]);
					final long date = getDateHint(selected[0]);
					// The exclusion set is empty, so the entry's own workspace may be picked as
					// the comparison target.
					JSSet exclude = new JSSet();
			    	ServiceResponseHandler<IRichClientHooks.AddStreamsReturnValue> responseHandler = new ServiceResponseHandler<IRichClientHooks.AddStreamsReturnValue>(	    			
							new ServiceResponseHandler.IServiceResponseCallback<IRichClientHooks.AddStreamsReturnValue>() {
								public void invoke(IRichClientHooks.AddStreamsReturnValue response) {
									String[] streamUUIDs = response.streamUUIDs;
			
									// validate the data
									if (streamUUIDs != null && streamUUIDs.length == 1) {
										try {
											// The picked side gets -1 as its date hint, the same
											// value getDateHint returns when no date is known.
											compareFunc.compare(state, streamUUIDs[0], new long[]{date, -1});
										} catch (RichClientInvocationException e) {
											RichClientUtils.showError(e.getExceptionData());
										} 
									} 
								}
							}, new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() {
								public void invoke(TeamRepositoryExceptionData error) {
									RichClientUtils.showError(error);
								}
					});
					addStreamsFunction.addStreams(responseHandler, exclude);
					
					return;					
				} else {
					return;
				}
			}
		};
		
		return compareWithWorkspace;
	} 


	/**
	 * Returns null for change sets, component rows and other non-operation rows, and for operation
	 * rows without a history entry. Enabled checks rely on that null to disable entries.
	 */
	private WorkspaceComponentStateDTO getWorkspaceComponentState(AbstractItem item) {
		if (item instanceof WorkspaceHistoryTableItem) {
			WorkspaceHistoryEntryDTO entryDTO = ((WorkspaceHistoryTableItem) item).historyEntryDTO;
			if (entryDTO != null) {
				return entryDTO.state;
			}
		}
		return null;
	}

	/**
	 * Returns -1 when the item has no history entry, the same "no date" value used for the picked
	 * side of a compare.
	 */
	private long getDateHint(AbstractItem item) {
		if (item instanceof WorkspaceHistoryTableItem) {
			WorkspaceHistoryEntryDTO entryDTO = ((WorkspaceHistoryTableItem) item).historyEntryDTO;
			if (entryDTO != null) {
				return entryDTO.date;
			}
		}
		return -1;
	}

	/**
	 * _selectItem's inline script reaches this method with a synthetic event object carrying only
	 * ctrlKey and metaKey.
	 */
	@Override
	public void _doSelection(MouseEvent e, AbstractItem item, boolean suppressBrowserFocus) {
		super._doSelection(e, item, suppressBrowserFocus);
	}
	
	/**
	 * Builds a set of the ids of the selected items, so two selected objects with the same id give
	 * one entry.
	 */
	private JSSet getSelectedItems() {
		JSSet selected = new JSSet();
		for (AbstractItem selectedItem : getSelection()) {
			final String itemId = getId(selectedItem);
			selected.add(itemId);
		}
		return selected;
	}	
	
	/**
	 * Given the specified item, find the next visible item in the tree, regardless of nesting level.  If going down through the
	 * hierarchy, must stop at children and not look at siblings further downstream.
	 * @param item  selected item inside the tree
	 * @param descending  direction of the search
	 * @return next visible item in the tree so that the item appears right below or above the selected one
	 */
	private AbstractItem nextVisibleItem(AbstractItem item, boolean descending) {
		// The first child's visibility is taken as the sign that the whole child list is expanded.
		// Example: for an expanded operation the result is its first component row; for a
		// collapsed one it is the next row at the same or a higher level.
		if (descending) {
			final AbstractItem[] children = item.getChildren();
			if (children.length > 0 && children[0].isVisible())
				return children[0];
			else 
				return nextSibling(item);
		} else {
			AbstractItem previousSibling = item.getPreviousSibling();
			// Going up, the target is the deepest last visible descendant of the previous sibling,
			// the row drawn directly above; with no previous sibling it is the parent.
			if (previousSibling != null)
				return lastVisibleChild(previousSibling);
			else
				return item.getParent();
		}
	}
	
	/**
	 * Finds next immediate sibling.
	 * @param item  item whose sibling is needed
	 * @return next sibling element; will go up the tree if needed and may end up at the root level; null if no more siblings are available
	 */
	private AbstractItem nextSibling(AbstractItem item) {
		// Climbs parents until some ancestor has a next sibling. At the last row of the tree it
		// returns null.
		AbstractItem sibling = item.getNextSibling();
		if (sibling != null)
			return sibling;
		else {
			AbstractItem parent = item.getParent();
			if (parent != null)
				return nextSibling(parent);
			else
				return null;
		}
	}

	/**
	 * Finds last visible element starting from the specified starting point.
	 * @param item starting point
	 * @return first found element with no children or whose children are all hidden
	 */
	private AbstractItem lastVisibleChild(AbstractItem item) {
		// Follows the last child downward while the first child of each level is visible, stopping
		// at a leaf or at a collapsed item.
		AbstractItem[] children = item.getChildren();
		if (children.length > 0 && children[0].isVisible())
			return lastVisibleChild(children[children.length-1]);
		else
			return item;
	}
	
 	/**
 	 * Compares visual position in the tree of the two elements.
 	 * @param item1	first Tree item to compare
 	 * @param item2 second Tree item
 	 * @return True if item1 appears before item2 in the tree or they are the same element.
 	 */
	private boolean isDescending(AbstractItem item1, AbstractItem item2) {
		// Climbs both items toward a shared parent and then compares positions within it. In each
		// round the deeper item climbs first, and the other climbs if it is now at least as deep.
		// If one item reaches the other, the ancestor counts as the earlier row. The result is
		// false if the loop ends because an item became null.
		AbstractItem parent1 = null;
		AbstractItem parent2 = null;
		while (item1 != null && item2 != null) {
			parent1 = item1.getParent();
			parent2 = item2.getParent();
			// Two items without parents also match here, because sameItem treats two nulls as
			// equal. Equal indexes mean the same item, which gives true.
			if (sameItem(parent1, parent2)) {
				if (getIndex(item1) <= getIndex(item2))
					return true;
				else
					return false;
			}
			if (parent1 != null) {
				// Example: item1 at depth 1 is the parent of item2 at depth 2. item1 stays put
				// because 1 < 2, then item2 climbs to its parent and equals item1, so the result
				// is true.
				item1 = item1.getDepth() >= item2.getDepth() ? parent1 : item1;
				if (sameItem(item1, item2))
					return false;
			}
			if (parent2 != null) {
				item2 = item1.getDepth() <= item2.getDepth() ? parent2 : item2;
				if (sameItem(item1, item2))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Compares two TreeItems.
	 * @param item1 first item
	 * @param item2 second item
	 * @return true if both are null or they are the same elements. 
	 */
	private boolean sameItem(AbstractItem item1, AbstractItem item2) {
		
		if (item1 == null && item2 == null)
			return true;
		
		if (item1 == null || item2 == null)
			return false;
		
		return _sameItem(item1, item2);
	}
	
	/**
	 * When false, _refreshItem skips redrawing, so a batch of changes can be made with
	 * setRefresh(false) and shown with a single setRefresh(true).
	 */
	private boolean shouldRefresh = true;
	
	/**
	 * Turning refresh back on first asks the resize handler to re-lay the columns, then refreshes
	 * the whole tree once.
	 */
	public void setRefresh(boolean refresh) {
		this.shouldRefresh = refresh;
		if (shouldRefresh) {
			if (this.resizeHandler != null) {
				this.resizeHandler.resize(null);
			}
			super.refresh();
		}
	}

	@Override
	protected void _refreshItem(AbstractItem item) {
		if (shouldRefresh) {
			super._refreshItem(item);
		}
	}
	
	/**
	 * Forces one refresh of the item even while refreshing is suspended, so its branch node exists
	 * for addChild to move. The previous flag value is restored in finally even if the refresh
	 * throws.
	 */
	private void createBranch(AbstractItem item) {
		boolean refresh = shouldRefresh;
		shouldRefresh = true;
		try {
			this._refreshItem(item);
		} finally {
			shouldRefresh = refresh;
		}
	}
	
	/**
	 * Receives the node to re-lay, or null when the whole tree should be re-laid.
	 */
	public static interface IResizeHandler extends IJSFunction {
		public void resize(HTMLElement element);
	}

	/**
	 * Called without arguments after a replace or rollback succeeds, so the surrounding view can
	 * reload.
	 */
	public static interface IUpdateHandler extends IJSFunction {
		public void updateView();
	}
}
