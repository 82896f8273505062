/*
 * Provides an operation behavior editor where the user ticks work item types, their states and
 * those states' resolutions in a three-level checkbox tree and sets three option checkboxes, and
 * it stores the result as JSON. postCreate builds the empty tree, the select-all and deselect-all
 * anchors and the checkboxes. initialize keeps the stored JSON and starts an asynchronous fetch of
 * the work item type model. Only when that fetch resolves does _onReceivingSuccess fill the tree
 * and then apply the stored selection. getContent reads the tree and the checkboxes back into the
 * same JSON shape. Every user edit goes through _widgetContentChanged, which sets _changesPending
 * and notifies the host, while _isDestroyed keeps a late fetch away from destroyed widgets.
 */
package com.ibm.team.workitem.web.process.ui.internal.operationbehavior;

import com.ibm.jdojo.Deferred;
import com.ibm.jdojo.base.ConnectHandle;
import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.dijit._Templated;
import com.ibm.jdojo.dom.HTMLAnchorElement;
import com.ibm.jdojo.dom.HTMLElement;
import com.ibm.jdojo.dom.events.IEventHandler;
import com.ibm.jdojo.dom.events.KeyboardEvent;
import com.ibm.jdojo.dom.events.KeyboardEventType;
import com.ibm.jdojo.dom.events.MouseEvent;
import com.ibm.jdojo.dom.events.MouseEventType;
import com.ibm.jdojo.jazz.util.Html;
import com.ibm.jdojo.lang.Console;
import com.ibm.jdojo.lang.JSError;
import com.ibm.jdojo.lang.annotations.InitializeInPrototype;
import com.ibm.jdojo.lang.reflection.Functions;
import com.ibm.jdojo.process.web.ui.operationbehavior.AbstractOperationBehaviorCustomEditor;
import com.ibm.jdojo.process.web.ui.operationbehavior.ProcessInfo;
import com.ibm.jdojo.promise.Promise;
import com.ibm.jdojo.util.JSArrays;
import com.ibm.team.rtc.foundation.web.ui.widgets.AbstractFormWidget;
import com.ibm.team.rtc.foundation.web.ui.widgets.CheckBox;
import com.ibm.team.rtc.foundation.web.ui.widgets.CheckboxTree;
import com.ibm.team.rtc.foundation.web.ui.widgets.CheckboxTreeNode;
import com.ibm.team.workitem.web.process.ui.internal.OperationBehaviorMessages;
import com.ibm.team.workitem.web.process.ui.internal.configdata.model.WorkItemTypesConfiguration;
import com.ibm.team.workitem.web.process.ui.internal.configdata.model.WorkItemTypesModel;
import com.ibm.team.workitem.web.process.ui.internal.configdata.model.WorkItemTypesModelStore;
import com.ibm.team.workitem.web.process.ui.internal.configdata.model.Workflow;

public class StateBasedModificationEditor extends AbstractOperationBehaviorCustomEditor implements
		_Templated {

	/**
	 * Template location resolved from the module path. The DOM fields _treeNode, _checkBoxItem and
	 * the two anchors are never assigned in this class, yet postCreate reads them, so they must
	 * already be set from this template by then.
	 */
	@InitializeInPrototype
	protected String templatePath = dojo.moduleUrl("com.ibm.team.workitem.web.process", "ui/internal/operationbehavior/templates/StateBasedModificationEditor.html");

	@InitializeInPrototype
	protected final Class<OperationBehaviorMessages> _messages = OperationBehaviorMessages.class;

	private HTMLElement _treeNode;

	private HTMLElement _checkBoxItem;
	private HTMLAnchorElement _selectAllAnchor;
	private HTMLAnchorElement _deselectAllAnchor;
	
	private CheckboxTree _tree;
	private CheckBox _allowActionsOption;
	private CheckBox _doNotAllowParentLink;
	private CheckBox _doNotAllowChildLink;
	
	/**
	 * Raw JSON given to initialize. It is kept because it can only be applied once the tree has
	 * nodes, which happens after the model fetch resolves.
	 */
	private String _content;
	
	/**
	 * Set to true by user edits; initialize and getContent set it back to false, and
	 * changesPending reports it.
	 */
	private boolean _changesPending = false;
	/**
	 * Set by destroy so that _onReceivingSuccess ignores a model that arrives after teardown.
	 */
	private boolean _isDestroyed;

	/**
	 * Collects every dojo.connect handle made in postCreate and in _getTreeNode for each tree
	 * node, so that destroy can disconnect all of them.
	 */
	private ConnectHandle[] _connectionHandlers = JSArrays.create();
	
	/**
	 * Operation Behavior Save File data format.
	 */
	private static class PreventEditingOperationData {
		/**
		 * Encapsulates check which represents type, state and resolution path.
		 */		
		public Checks checks = new Checks();
		/**
		 * Encapsulates various options.
		 */		
		public Options options = new Options();

		public PreventEditingOperationData() {}
	}
	
	/**
	 * Encapsulates check array. 
	 */
	private static class Checks {
		/**
		 * Array of check which represents type, state and resolution path.
		 */	
		public Check check[];
	}
	
	/**
	 * Encapsulates options.
	 */
	private static class Options {
		/**
		 * Indicates whether 'when prevent actions' option is selected or not.
		 */	
		public String allowActions;
		/**
		 * Like allowActions, stored as the string "true" or "false" and not as a boolean.
		 */
		public String doNotAllowParentLink;
		public String doNotAllowChildLink;		
	}
	
	/**
	 * Check object represents type, state, and resolution values.
	 */
	private static class Check {
		/**
		 * Represents selected type's id.
		 */
		public String type;
		
		/**
		 * Represents selected state's id. 
		 */
		public String state;
		
		/**
		 * Represents selected resolution's id. 
		 */
		public String resolution;
	}
	
	/**
	 * Constructor for the OperationBehaviorEditor.
	 * 
	 * @param params
	 */
	public StateBasedModificationEditor(
			AbstractOperationBehaviorCustomEditorParams params) {
		super(params);
	}
	
	/**
	 * Template method called after creation.
	 */
	@Override
	public void postCreate() {
		super.postCreate();
		
		_isDestroyed = false;
		
		// The tree starts empty; nodes are added only when the model fetch started in initialize
		// succeeds.
		_tree = new CheckboxTree();
		
		//Initialising the Tree 	
		dojo.place(_tree.domNode, _treeNode);
		
		// Tab index 0 puts the anchors in the keyboard tab order, so they can receive the key-down
		// events handled below.
		_selectAllAnchor.tabIndex = 0;
		_deselectAllAnchor.tabIndex = 0;
		
		// Space key (32) toggles the selection like a click
		JSArrays.push(_connectionHandlers/*store results*/, dojo.connect(_selectAllAnchor, MouseEventType.CLICK, new IEventHandler<MouseEvent>() {
			public void handle(MouseEvent inEvent) {
				_tree.selectAll();
				_widgetContentChanged(true);
			}
		}), dojo.connect(_selectAllAnchor,
				KeyboardEventType.KEY_DOWN, new IEventHandler<KeyboardEvent>() {
					public void handle(KeyboardEvent inEvent) {
						if (32 == inEvent.keyCode) {
							_tree.selectAll();
							_widgetContentChanged(true);
							// Stopping the event keeps Space from also triggering the browser's
							// default action, such as scrolling the page.
							dojo.stopEvent(inEvent);
						}
					}
				}), dojo.connect(_deselectAllAnchor, MouseEventType.CLICK, new IEventHandler<MouseEvent>() {
					public void handle(MouseEvent inEvent) {
						_tree.deselectAll();
						_widgetContentChanged(true);
					}					
				}), dojo.connect(_deselectAllAnchor,
						KeyboardEventType.KEY_DOWN, new IEventHandler<KeyboardEvent>() {
							public void handle(KeyboardEvent inEvent) {
								if (32 == inEvent.keyCode) {
									_tree.deselectAll();
									_widgetContentChanged(true);
									dojo.stopEvent(inEvent);
								}
							}
						}));
		

		// A click only marks the editor dirty; the checked state itself is read later, in
		// getContent.
		CheckBox.CheckBoxParameters checkBoxParams = new CheckBox.CheckBoxParameters();
		checkBoxParams.label= OperationBehaviorMessages.labelAllowWorkFlowAction;
		checkBoxParams.onClickHandler= new AbstractFormWidget.IClickHandler() {			
			public boolean handleClick(MouseEvent inEvent) {
				_widgetContentChanged(true);
				return false;
			}
		};
		
		// The boxes are appended in the order allow-actions, parent link, child link, which fixes
		// their order under _checkBoxItem.
		_allowActionsOption = new CheckBox(checkBoxParams);
		_checkBoxItem.appendChild(_allowActionsOption.domNode);
		
		CheckBox.CheckBoxParameters doNotAllowParentLinkParam = new CheckBox.CheckBoxParameters();
		doNotAllowParentLinkParam.label= OperationBehaviorMessages.labelDoNotAllowParentLink;
		doNotAllowParentLinkParam.onClickHandler= new AbstractFormWidget.IClickHandler() {			
			public boolean handleClick(MouseEvent inEvent) {
				_widgetContentChanged(true);
				return false;
			}
		};
		
		_doNotAllowParentLink = new CheckBox(doNotAllowParentLinkParam);
		_checkBoxItem.appendChild(_doNotAllowParentLink.domNode);
		
		
		CheckBox.CheckBoxParameters doNotAllowChildLinkParam = new CheckBox.CheckBoxParameters();
		doNotAllowChildLinkParam.label= OperationBehaviorMessages.labelDoNotAllowChildLink;
		doNotAllowChildLinkParam.onClickHandler= new AbstractFormWidget.IClickHandler() {			
			public boolean handleClick(MouseEvent inEvent) {
				_widgetContentChanged(true);
				return false;
			}
		};
		
		_doNotAllowChildLink = new CheckBox(doNotAllowChildLinkParam);
		_checkBoxItem.appendChild(_doNotAllowChildLink.domNode);		
	}
	
	@Override
	public void initialize(String content, String operationBehaviorId) {
		super.initialize(content, operationBehaviorId);
		// Stored before the fetch so that _initializeTreewithOperationData can read it once the
		// model arrives.
		this._content = content;
		//Fetch configuration data
		ProcessInfo procInfo = getProcessInformation();
		// The handlers are looked up by method name as strings, so renaming _onReceivingSuccess or
		// _onReceivingError silently breaks this wiring.
		Promise.IDeferredHandler<WorkItemTypesModel> successHandler = (Promise.IDeferredHandler<WorkItemTypesModel>) Functions.getFunction(this,
			"_onReceivingSuccess");
		Promise.IDeferredHandler<JSError> errorHandler = (Promise.IDeferredHandler<JSError>) Functions.getFunction(this,
			"_onReceivingError");

		Deferred<WorkItemTypesModel> result =WorkItemTypesModelStore.fetchConfigurationData(procInfo); 
		// Returns at once; the tree stays empty until the success handler runs, and an error only
		// gets logged.
		result.then(successHandler, errorHandler);
		// Loading stored content is not a user change, so the dirty flag is cleared.
		_changesPending = false;
	}

	public String getContent() {
		// Only selected nodes are written, and each adds its own Check tag: a type node gives type
		// only, a state node gives type and state, and a resolution node gives all three.
		CheckboxTreeNode[] selectedNodes = _tree.getSelectedElements();
		PreventEditingOperationData saveData = new PreventEditingOperationData();
		saveData.options = new Options();
		saveData.checks = new Checks();
		saveData.checks.check = new Check[selectedNodes.length];
		
        // Each option is written as the string "true" or "false", which is exactly what
        // _initializeTreewithOperationData compares against when restoring.
        if(_allowActionsOption.isChecked())
        	saveData.options.allowActions = "true";
        else
        	saveData.options.allowActions = "false";
        
        if(_doNotAllowParentLink.isChecked())
        	saveData.options.doNotAllowParentLink = "true";
        else
        	saveData.options.doNotAllowParentLink = "false";
        
        if(_doNotAllowChildLink.isChecked())
        	saveData.options.doNotAllowChildLink = "true";
        else
        	saveData.options.doNotAllowChildLink = "false";
        
		
		for(int i = 0; i < selectedNodes.length; i++) {
			CheckboxTreeNode checkBoxNode = selectedNodes[i];
			// The tag object attached in _getTreeNode is stored as it is, so its field names type,
			// state and resolution become the JSON keys.
			saveData.checks.check[i] = (Check) checkBoxNode.getTagObject();
		}
		// Gives an object holding a checks.check array and an options object with three string
		// flags; the false argument asks for compact output with no pretty-printing.
		String returnString = dojo.toJson(saveData, false);
		
		// Reading the content clears the dirty flag, and the host is still notified because
		// _widgetContentChanged always calls notifyContentChanged.
		_widgetContentChanged(false);
		return returnString;
	}
	
	protected boolean changesPending() {
		return this._changesPending;
	}

	public boolean canSave() {
		// Always true; the editor refuses no combination of selections.
		return true;
	}

	public String validate() {
		// Always null; the editor does no validation of its own.
		return null;
	}
	
	@Override
	public void destroy(boolean preserveDom) {
		// The flag is set first, so a fetch that resolves during or after teardown returns early
		// and adds no nodes to the destroyed tree.
		this._isDestroyed = true;
		// Handlers are disconnected before the widgets they listen on are destroyed.
		disconnectHandlers();
		_tree.destroy(preserveDom);
		_allowActionsOption.destroy(preserveDom);
		_doNotAllowParentLink.destroy(preserveDom);
		_doNotAllowChildLink.destroy(preserveDom);
		super.destroy(preserveDom);
	}

	private void disconnectHandlers() {
		// Skips a null or empty handle array; each stored handle goes to the inherited disconnect.
		if (null != _connectionHandlers && _connectionHandlers.length > 0) {
			for (ConnectHandle handle : _connectionHandlers) {
				this.disconnect(handle);
			}
		}
	}
	
	private WorkItemTypesModel _onReceivingSuccess(WorkItemTypesModel model) {
		// The model is returned unchanged on both paths, so the promise chain keeps its value.
		if (this._isDestroyed) {
			return model;
		}

		WorkItemTypesConfiguration.Type[] allTypes = model.getAllTypes();
		int numberOfTypes = 0;
		// Skips any type that is null, has no id, or has no wrapper in the model. numberOfTypes
		// counts only the types actually added, so the child indexes stay contiguous from 0.
		for (WorkItemTypesConfiguration.Type workItemTypeAttribute : allTypes) {
			if(workItemTypeAttribute != null){
				if(workItemTypeAttribute.id != null ) {
					if(model.getWorkItemType(workItemTypeAttribute.id) == null)
						continue;
				}
				else
					continue; // Skip this
			}
			else
				continue;
			WorkItemTypesModel.WorkItemTypeWrapper workItemType = model.getWorkItemType(workItemTypeAttribute.id);
			
			Check tagObject = new Check();
			tagObject.type = workItemTypeAttribute.id;
				
			// With state and resolution unset, a type node's id is just the type id.
			String itemId = _getIdforCheckObject(tagObject);
			CheckboxTreeNode typeEntry = _getTreeNode(itemId, workItemTypeAttribute.name, workItemType.getIconUrl(), tagObject);
			_tree.addChild(typeEntry, numberOfTypes++);

			// A type with no states becomes a leaf; states and resolutions that are null or have a
			// null id are skipped.
			Workflow.State[] states = workItemType.getStatesForType();
			if(states != null && states.length > 0) {
				int stateCount = 0;
				for (Workflow.State state : states) {
					if(state != null && state.id != null) {
						Check treeItemTagObject = new Check();
						treeItemTagObject.type = workItemTypeAttribute.id;
						treeItemTagObject.state = state.id;
						//Avoid duplicate id generation
						itemId = _getIdforCheckObject(treeItemTagObject);
						// Labels come from the model names and are HTML-escaped in _getTreeNode.
						CheckboxTreeNode stateEntry = _getTreeNode(itemId, state.name, workItemType.getIconUrlForState(state.id), treeItemTagObject);
						typeEntry.addChild(stateEntry, stateCount++); // 0 based indexing
						
						Workflow.Resolution[] resolutions = workItemType.getResolutionsForState(state.id);
						if(resolutions != null && resolutions.length > 0) {
							int resolutionCount = 0;
							for (Workflow.Resolution resolution : resolutions) {
								if(resolution != null && resolution.id != null) {
									Check resTagObject = new Check();
									resTagObject.type = workItemTypeAttribute.id;
									resTagObject.state = state.id;
									resTagObject.resolution = resolution.id;
									//Avoid duplicate id generation
									itemId = _getIdforCheckObject(resTagObject);
									CheckboxTreeNode resolutionEntry = _getTreeNode(itemId, resolution.name, workItemType.getIconUrlForResolution(resolution.id), resTagObject);
									stateEntry.addChild(resolutionEntry, resolutionCount++);
								}								
							}
						}
					}
				}				
			}
		}
		// The stored selection is applied only after every node exists, because restoring looks
		// nodes up by item id.
		_initializeTreewithOperationData();
		return model;
	}

	// Initialize Tree nodes based on the stored operation data.
	private void _initializeTreewithOperationData(){
		// With no stored content, all three options start unchecked and no node is selected.
		if(this._content == null) { 
			this._allowActionsOption.setChecked(false);
			this._doNotAllowParentLink.setChecked(false);
			this._doNotAllowChildLink.setChecked(false);
			
		} else {
			// Parses the stored JSON into the same shape that getContent writes.
			PreventEditingOperationData operationData = (PreventEditingOperationData) dojo.fromJson(this._content);
			if(operationData != null && operationData.checks != null && operationData.checks.check != null) {
				for (Check preventEditCheck : operationData.checks.check) {
					String checkObjectId = _getIdforCheckObject(preventEditCheck);
					// Uses the same concatenated id that was built when the node was created. A
					// stored entry for a type, state or resolution that is no longer in the model
					// matches nothing, stays unselected, and is absent from the next getContent.
					CheckboxTreeNode checkBoxItem = (CheckboxTreeNode) this._tree.getItem(checkObjectId);
					if(null != checkBoxItem)
						checkBoxItem.initializeNodeStateInTree(CheckboxTreeNode.CheckBoxTreeNodeState.SELECTED);
				}			
			}
			// Missing options, or any value other than "true", leave the box unchecked; the same
			// rule applies to the two link options below.
			if(operationData!= null && operationData.options != null && operationData.options.allowActions != null)
				this._allowActionsOption.setChecked(operationData.options.allowActions == "true");
			else
				this._allowActionsOption.setChecked(false);
			
			if(operationData!= null && operationData.options != null && operationData.options.doNotAllowParentLink != null)
				this._doNotAllowParentLink.setChecked(operationData.options.doNotAllowParentLink == "true");
			else
				this._doNotAllowParentLink.setChecked(false);
			
			if(operationData!= null && operationData.options != null && operationData.options.doNotAllowChildLink != null)
				this._doNotAllowChildLink.setChecked(operationData.options.doNotAllowChildLink == "true");
			else
				this._doNotAllowChildLink.setChecked(false);		
		}
	}

	private void _widgetContentChanged(boolean isFireContentChanged) {
		// The dirty flag follows the argument, and the host is notified in every case, including
		// when the flag is being cleared.
		this._changesPending = isFireContentChanged;
		notifyContentChanged();
	}

	private CheckboxTreeNode _getTreeNode(String itemId, String label, String iconUrl, Check tagObject) {
		CheckboxTreeNode.CheckboxTreeItemParameters params1 = new CheckboxTreeNode.CheckboxTreeItemParameters();
		params1.itemId = itemId;
		// Names are HTML-escaped before they become node labels.
		params1.label = Html.escape(label);
		params1.iconUrl = iconUrl;
		params1.tag = tagObject;
		// Every node starts unselected; _initializeTreewithOperationData applies the stored
		// selection afterwards.
		params1.itemState = CheckboxTreeNode.CheckBoxTreeNodeState.UNSELECTED;
		
		CheckboxTreeNode checkBoxItem = new CheckboxTreeNode(params1);
		
		// A click on the checkbox and Space on its container both only mark the editor dirty.
		// Unlike the anchors' handlers, the Space handler here does not stop the event.
		JSArrays.push(_connectionHandlers/*store results*/, dojo.connect(checkBoxItem.getCheckBoxNodeElement(), MouseEventType.CLICK, new IEventHandler<MouseEvent>() {
			public void handle(MouseEvent inEvent) {
				_widgetContentChanged(true);
			}
		}), dojo.connect(checkBoxItem.getCheckBoxNodeContainer(),
				KeyboardEventType.KEY_DOWN, new IEventHandler<KeyboardEvent>() {
					public void handle(KeyboardEvent inEvent) {
						if (32 == inEvent.keyCode) {
							_widgetContentChanged(true);
						}
					}
				}));
		return checkBoxItem;
	}

	private String _getIdforCheckObject(Check checkObject) {
		// Joins the ids with no separator: type "t", state "s" and resolution "r" give "tsr",
		// while a type-only check gives "t". Both tree building and restoring use this id, so the
		// two must stay in step.
		String returnString = checkObject.type;
		if(checkObject.state != null)
			returnString += checkObject.state;
		if(checkObject.resolution != null)
			returnString += checkObject.resolution;
		
		return returnString;
	}

	private void _onTreeNodeStateChange() {
		_widgetContentChanged(true);
	}
	
	private JSError _onReceivingError(JSError error) {
		// Errors are only logged; the tree stays empty and the stored content is never applied.
		Console.error(String.valueOf(error));
		return error;
	}
	
}
