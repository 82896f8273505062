/*
 * Shows a set of work items as a checkbox tree for a template wizard, next to name and description
 * text boxes from the HTML template. setInput builds the tree: each work item node gets one group
 * node per tree-type link kind, as filtered by TreeEndPoints. Each group holds the linked work
 * items, and the build recurses through their own links. Items passed to setInput start checked
 * wherever they appear. Selection buttons, key-ups in the name box and space presses in the tree
 * publish the wizard's onChange topic. The selection getters need setInput to have run first.
 */
package com.ibm.team.workitem.web.ui.internal.view.template.editor;

import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.dijit._Templated;
import com.ibm.jdojo.dijit._Widget;
import com.ibm.jdojo.dojox.html.entities;
import com.ibm.jdojo.dom.HTMLButtonElement;
import com.ibm.jdojo.dom.HTMLElement;
import com.ibm.jdojo.dom.HTMLInputElement;
import com.ibm.jdojo.dom.events.IEventHandler;
import com.ibm.jdojo.dom.events.KeyboardEvent;
import com.ibm.jdojo.dom.events.KeyboardEventType;
import com.ibm.jdojo.dom.events.MouseEvent;
import com.ibm.jdojo.dom.events.MouseEventType;
import com.ibm.jdojo.lang.annotations.InitializeInPrototype;
import com.ibm.jdojo.util.JSArrays;
import com.ibm.jdojo.util.JSMap;
import com.ibm.team.workitem.web.client.dtos.ContentDTO;
import com.ibm.team.workitem.web.client.dtos.DTOUtil;
import com.ibm.team.workitem.web.client.dtos.LinkTypeDTO;
import com.ibm.team.workitem.web.client.dtos.WorkItemDTO;
import com.ibm.team.workitem.web.client.dtos.query.UIItemDTO;
import com.ibm.team.workitem.web.ui.internal.view.editor.EditorUtil;
import com.ibm.team.workitem.web.ui.internal.view.queryeditor.Messages;
import com.ibm.team.workitem.web.ui2.internal.presentation.model.LinkDTO;

public class WorkItemTreeView extends _Widget implements _Templated {
	@InitializeInPrototype
	private final String templatePath = dojo.moduleUrl("com.ibm.team.workitem.web", "ui/internal/view/template/editor/templates/WorkItemTreeView.html");

	@InitializeInPrototype
	private final Class<Messages> _messages = Messages.class;

	private HTMLElement /*Template*/ _treeNode;

	private HTMLInputElement /*Template*/ _nameTextbox;

	private HTMLInputElement /*Template*/ _descriptionTextbox;

	private HTMLButtonElement /*Template*/ _selectAllButton;

	private HTMLButtonElement /*Template*/ _deselectAllButton;
	
	private CheckboxTree _tree;
	private String[]     _selectedItems;
	
	/**
	 * Suffix counter for node item ids. It is never reset, so ids stay distinct even when one work
	 * item appears several times, e.g. root A gives "A|0", its children group "children|1" and a
	 * child B "B|2".
	 */
	private int          uniqueId = 0;

	public void postCreate() {
		//connect the title textbox and the tree node to the onkeyup events.
		_connectHandles();
	}

	public void setInput(WorkItemDTO[] input) {
		// Ids of the input items; _createTreeNode checks membership here to decide a node's
		// initial checked state.
		_selectedItems = JSArrays.<String>create();
		_tree          = new CheckboxTree();

		// Filled with every work item reachable from the inputs through tree links, keyed by item
		// id.
		JSMap<WorkItemDTO> allItems = new JSMap<WorkItemDTO>();
		
		for ( WorkItemDTO cur : input ) {
			JSArrays.push(_selectedItems,cur.itemId);
			_collectionLinkedItems(allItems,_getLinkTypes(cur));
		}
		
		for ( WorkItemDTO cur : input ) if ( JSArrays.indexOf(_selectedItems,cur.itemId)!=-1 || !allItems.contains(cur.itemId) ) {
			_createTreeNode(null,cur);
		}
		
		// Bulk selection changes publish the same onChange topic as the key handlers, because they
		// change the selection without any key event.
		connect(_selectAllButton,MouseEventType.CLICK,new IEventHandler<MouseEvent>() {
			public void handle(MouseEvent evt) {
				_tree.selectAll();
				dojo.publish("com/ibm/team/workitems/template/wizard/onChange", null);
			}
		});
		connect(_deselectAllButton,MouseEventType.CLICK,new IEventHandler<MouseEvent>() {
			public void handle(MouseEvent evt) {
				_tree.deselectAll();
				dojo.publish("com/ibm/team/workitems/template/wizard/onChange", null);
			}
		});
		// The tree widget is attached to the template node only after all nodes have been added.
		_treeNode.appendChild(_tree.domNode);
	}
	
	private void _connectHandles(){
		// need to listen for a key up on the title field.
		connect(this._nameTextbox, KeyboardEventType.KEY_UP, new IEventHandler<KeyboardEvent>(){
			public void handle(KeyboardEvent evt) {
				dojo.publish("com/ibm/team/workitems/template/wizard/onChange", null);
				dojo.stopEvent(evt);
			}
		});
		connect(_treeNode, KeyboardEventType.KEY_UP, new IEventHandler<KeyboardEvent>(){
			public void handle(KeyboardEvent evt) {
				// meant for a space press (key code 32) on a checkbox tree node
				if (evt.keyCode == 32){
					dojo.publish("com/ibm/team/workitems/template/wizard/onChange", null);
					dojo.stopEvent(evt);
				}
			}
		});
	}
	
	
	//allow user to select treeview without navigating
	public void getOnClick(MouseEvent evt){
		dojo.stopEvent(evt);
	}
	
	/**
	 * Get selected work item id.
	 */
	public String[] getSelectedWorkItems(){

		// Each selected node is mapped through getItemIdWithoutSuffix, because node item ids carry
		// the "|" counter suffix added when the nodes are created.
		return dojo.map(_tree.getSelectedElements(),
				new dojo.Mapper<CheckboxTreeNode,String>() {
					public String map(CheckboxTreeNode element, int index,
							CheckboxTreeNode[] array) {
						return element.getItemIdWithoutSuffix();
					}
				});
	}
	
	/**
	 * Get selected work item names.
	 */
	public String[] getSelectedWorkItemsNames(){

		return dojo.map(_tree.getSelectedElements(),
				new dojo.Mapper<CheckboxTreeNode,String>() {
					public String map(CheckboxTreeNode element, int index,
							CheckboxTreeNode[] array) {
						return element.getSummary();
					}
				});
	}
	
	public String getName(){
		return this._nameTextbox.value;
	}
	
	public String getDescription(){
		return this._descriptionTextbox.value;
	}
	
	public void focus() {
		_nameTextbox.focus();
	}
	
	private CheckboxTreeNode _createTreeNode(CheckboxTreeNode parent, WorkItemDTO dto ) {
        CheckboxTreeNode.CheckboxTreeItemParameters parms = new CheckboxTreeNode.CheckboxTreeItemParameters();
		
		JSMap<Object> attr = DTOUtil.getAttributeMap(dto);
		
		// Requires the attribute map to hold "id", "summary" and "workItemType" entries. The
		// displayed id comes from "id", while the node's item id uses dto.itemId plus the counter.
		String id = ((UIItemDTO) attr.get("id")).id;
		parms.workitemId  = id;
		parms.itemId      = dto.itemId + "|" + (uniqueId++);
		parms.summary     = EditorUtil.restoreTags(((ContentDTO)attr.get("summary")).content);
		parms.iconUrl     = ((UIItemDTO) attr.get("workItemType")).iconUrl;
		// The summary is HTML-entity encoded for the label, while the summary field keeps the
		// unencoded text.
		parms.label       = id + ": " + entities.encode(parms.summary);
		parms.isSelected  = JSArrays.indexOf(_selectedItems,dto.itemId)!=-1;
		parms.tree        = _tree;
		
		CheckboxTreeNode result = new CheckboxTreeNode(parms);
		_tree.addNode(parent,result);
		// Recursion continues here: _createChildNodes adds the link groups and calls back into
		// this method for each link target.
		_createChildNodes(result,_getLinkTypes(dto));
		
		return result;
	}
	
	private LinkTypeDTO[] _getLinkTypes(WorkItemDTO dto) {
		// A work item without link types yields an empty array, so callers can iterate without a
		// null check.
		if ( dto.linkTypes==null ) {
			return JSArrays.<LinkTypeDTO>create();
		}

		dojo.Selector<LinkTypeDTO> callback = new dojo.Selector<LinkTypeDTO>() {
			public boolean select(LinkTypeDTO element, int index,
					LinkTypeDTO[] array) {
				return TreeEndPoints.isTreeEndpointId(element.endpointId);
			}
		};
		return dojo.filter(dto.linkTypes,callback);
	}
	
	/**
	 * Walks link targets depth first, recursing through each target's tree-type links; a target
	 * reached twice just overwrites its map entry.
	 */
	protected void _collectionLinkedItems(JSMap<WorkItemDTO> allItems, LinkTypeDTO[] linkTypes) {
		if ( linkTypes==null )
			return;
		
		for ( LinkTypeDTO linkType : linkTypes ) {
			if ( linkType.linkDTOs==null )
				return;
			
			for ( LinkDTO link : linkType.linkDTOs ) {
				WorkItemDTO cur = link.target;
				allItems.put(cur.itemId,cur);
				_collectionLinkedItems(allItems,_getLinkTypes(cur));
			}
		}
	}

	
	protected void _createChildNodes(CheckboxTreeNode parent, LinkTypeDTO[] linkTypes) {
		for ( LinkTypeDTO linkType : linkTypes ) {
			// One group node per link type, never preselected and labelled with the link type's
			// display name. Its workitemId joins parent.id and the endpoint id with "-", e.g. "N"
			// and "children" give "N-children".
			CheckboxTreeNode.CheckboxTreeItemParameters parms = new CheckboxTreeNode.CheckboxTreeItemParameters();
			parms.workitemId  = parent.id + "-" + linkType.endpointId;
			parms.itemId      = linkType.endpointId + "|" + (uniqueId++);
			parms.summary     = linkType.displayName;
			parms.iconUrl     = linkType.iconUrl;
			parms.label       = linkType.displayName;
			parms.isSelected  = false;
			parms.tree        = _tree;
			
			CheckboxTreeNode source = new CheckboxTreeNode(parms);
			_tree.addNode(parent,source);
			// A link type without links still gets its group node, just with no children.
			if ( linkType.linkDTOs!=null ) {
				for ( LinkDTO link : linkType.linkDTOs ) {
					_createTreeNode(source,link.target);
				}
			}
		}
	}
}
