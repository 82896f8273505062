package com.ibm.team.workitem.web.mvvm.dialog;

import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.dijit._Widget;
import com.ibm.jdojo.jazz.ui.ListBox;
import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.lang.ScopeVariable;
import com.ibm.jdojo.util.JSArray;
import com.ibm.jdojo.util.JSArrays;
import com.ibm.jdojox.util.IList;
import com.ibm.team.rtc.foundation.api.common.CallBacks;
import com.ibm.team.rtc.foundation.api.common.model.Location;
import com.ibm.team.rtc.foundation.web.api.model.Contributor;
import com.ibm.team.rtc.foundation.web.api.model.Item;
import com.ibm.team.rtc.foundation.web.api.process.model.ProcessArea;
import com.ibm.team.rtc.foundation.web.api.process.model.ProjectArea;
import com.ibm.team.rtc.foundation.web.api.process.model.TeamArea;
import com.ibm.team.rtc.foundation.web.text.XMLString;
import com.ibm.team.workitem.api.common.ILiteral;
import com.ibm.team.workitem.web.cache.internal.WorkItemProxy;
import com.ibm.team.workitem.web.model.WorkItem;
import com.ibm.team.workitem.web.ui.internal.view.common.ButtonDialog;
import com.ibm.team.workitem.web.ui.internal.view.editor.ItemPickerDialog;
import com.ibm.team.workitem.web.ui.internal.view.editor.itempicker.AbstractFilteredListDialog;
import com.ibm.team.workitem.web.ui.internal.view.editor.itempicker.ContributorItemPicker;
import com.ibm.team.workitem.web.ui.internal.view.editor.itempicker.IPickerProvider;
import com.ibm.team.workitem.web.ui.internal.view.editor.itempicker.PickerDelegate;
import com.ibm.team.workitem.web.ui.internal.view.editor.itempicker.ProjectAreaItemPicker;
import com.ibm.team.workitem.web.ui.internal.view.editor.itempicker.WorkItemPicker;
import com.ibm.team.workitem.web.ui.internal.view.editor.parts.MultiInputContent;
import com.ibm.team.workitem.web.ui.internal.view.editor.parts.ValueSetPickerContent;

/**
 * Utility class for opening and creating dialogs - in particular the picker dialogs
 */
public class DialogLauncher extends DojoObject {

	private static final String ITEMTYPE_ITERATION = "com.ibm.team.process.Iteration"; //$NON-NLS-1$
	private static final String ITEMTYPE_CATEGORY = "com.ibm.team.workitem.Category"; //$NON-NLS-1$
	private static final String ITEMTYPE_WORK_ITEM = "com.ibm.team.workitem.WorkItem"; //$NON-NLS-1$
	private static final String ITEMTYPE_TEAM_AREA = "com.ibm.team.process.TeamArea"; //$NON-NLS-1$
	private static final String ITEMTYPE_PROJECT_AREA = "com.ibm.team.process.ProjectArea"; //$NON-NLS-1$
	private static final String ITEMTYPE_PROCESS_AREA = "com.ibm.team.process.ProcessArea"; //$NON-NLS-1$
	private static final String ITEMTYPE_CONTRIBUTOR = "com.ibm.team.repository.Contributor"; //$NON-NLS-1$
	private static final String ITEMTYPE_DELIVERABLE = "com.ibm.team.process.Deliverable"; //$NON-NLS-1$

	/**
	 * The kinds of dialogs the launcher can open
	 */
	public static enum DialogType {
		PICKER_CONTENT,
		PROCESS_AREA_PICKER,
		PROJECT_AREA,
		TEAM_AREA,
		WORKITEM,
		CONTRIBUTOR,
		ITEM
	}

	private WorkItemProxy _workingCopy;

	/**
	 * Creates a DialogLauncher 
	 * @param workingCopy - the working copy wrapper that contains an editor interface
	 */
	public DialogLauncher(WorkItemProxy workingCopy) {
		super();
		_workingCopy = workingCopy;
	}

	/**
	 * Opens a dialog of the type specified on the workingCopy
	 * @param dialogType - the dialog type to open
	 * @param attributeLabel - the attribute label (if applicable)
	 * @param attributeTypeProperty - the type property of the attribute
	 * @param onCloseCallback - the callback that is run when the dialog closes
	 */
	public void launchDialog(final DialogType dialogType, final String attributeLabel, final String attributeTypeProperty, IPickerProvider.IOnCloseCallback2 onCloseCallback) {
		// if picker, determine correct picker implementation
		// based on attribute type property/property value

		if (dialogType == DialogType.ITEM && attributeTypeProperty != null) {

			// A type property with no matching picker yields null and falls back to the generic
			// item dialog.
			PickerDelegate.PickerId pickerId = determinePickerIdFromItemTypeProperty(attributeTypeProperty);

			if (pickerId == null) {
				// fallback to itempickerdialog if item type does not match
				// anything
				createDialog(dialogType, attributeLabel, onCloseCallback);
			} else {
				// create picker delegate using picker id
				IPickerProvider picker = new PickerDelegate();
				// Picker-based dialogs always allow multiple selections and use the working copy's
				// project area.
				picker.openDialog(new IPickerProvider.PickerContext().id(pickerId).projectAreaId(_workingCopy.getProjectAreaItemId())
						.attributeLabel(attributeLabel).useModel(true).allowMultiples(true), onCloseCallback);

			}
		} else {
			createDialog(dialogType, attributeLabel, onCloseCallback);

		}

	}

	/**
	 * Maps an item type id to a picker; iterations map to TARGET. Unknown or unlisted types return
	 * null.
	 */
	private PickerDelegate.PickerId determinePickerIdFromItemTypeProperty(String attributeTypeProperty) {
		PickerDelegate.PickerId pickerId = null;
		if (ITEMTYPE_CONTRIBUTOR.equals(attributeTypeProperty)) {
			pickerId = PickerDelegate.PickerId.CONTRIBUTOR;
		} else if (ITEMTYPE_PROCESS_AREA.equals(attributeTypeProperty)) {
			pickerId = PickerDelegate.PickerId.PROCESS_AREA;
		} else if (ITEMTYPE_PROJECT_AREA.equals(attributeTypeProperty)) {
			pickerId = PickerDelegate.PickerId.PROJECT_AREA;
		} else if (ITEMTYPE_TEAM_AREA.equals(attributeTypeProperty)) {
			pickerId = PickerDelegate.PickerId.TEAM_AREA;
		} else if (ITEMTYPE_WORK_ITEM.equals(attributeTypeProperty)) {
			pickerId = PickerDelegate.PickerId.WORKITEM;
		} else if (ITEMTYPE_CATEGORY.equals(attributeTypeProperty)) {
			pickerId = PickerDelegate.PickerId.CATEGORY;
		} else if (ITEMTYPE_ITERATION.equals(attributeTypeProperty)) {
			pickerId = PickerDelegate.PickerId.TARGET;
		} else if (ITEMTYPE_DELIVERABLE.equals(attributeTypeProperty)) {
			pickerId = PickerDelegate.PickerId.DELIVERABLE;
		}
		return pickerId;
	}

	/**
	 * PICKER_CONTENT has no branch, so requesting it opens nothing and never calls the callback.
	 */
	private void createDialog(DialogType dialogType, String attributeLabel,
			IPickerProvider.IOnCloseCallback2 onCloseCallback) {

		if (dialogType == DialogType.PROCESS_AREA_PICKER) {
			// PROCESS_AREA_PICKER shows both team and project areas.
			createProcessAreaDialog(true, true, onCloseCallback, true);
		} else if (dialogType == DialogType.PROJECT_AREA) {
			createProcessAreaDialog(false, true, onCloseCallback, true);
		} else if (dialogType == DialogType.TEAM_AREA) {
			createProcessAreaDialog(true, false, onCloseCallback, true);
		} else if (dialogType == DialogType.WORKITEM) {
			createWorkItemPickerDialog(onCloseCallback, true);
		} else if (dialogType == DialogType.CONTRIBUTOR) {
			createContributorDialog(onCloseCallback, true);
		} else if (dialogType == DialogType.ITEM) {
			createItemDialog(attributeLabel, onCloseCallback);
		}
	}

	/**
	 * Creates an item Picker dialog that allows you to select any item type in the workingCopy.
	 * 
	 * @param attributeLabel - the label of the attribute that will be shown in the dialog
	 * @param onDialogClose - a callback run when the dialog closes
	 */
	public void createItemDialog(String attributeLabel, IPickerProvider.IOnCloseCallback2 onDialogClose) {
		new ItemPickerDialog(new ItemPickerDialog.ItemPickerDialogParams().attributeLabel(attributeLabel)
				.projectAreaId(_workingCopy.getProjectAreaItemId()).onCloseCallback(onDialogClose).useModel(true));
	}

	/**
	 * Creates a contributor picker dialog
	 * @param onCloseCallback - the callback that is run when the dialog closes
	 * @param allowMultiple - allow multiple selections
	 */
	public void createContributorDialog(final IPickerProvider.IOnCloseCallback2 onCloseCallback,
			final boolean allowMultiple) {
		// close dialog callback
		IPickerProvider.IOnCloseCallback callBack = new IPickerProvider.IOnCloseCallback() {

			public void onClose(JSArray<IPickerProvider.ModifiedItem> values) {
				// Contributors are appended one by one to a growable array; an empty selection
				// still calls onClose with an empty array.
				Contributor[] contributors = new Contributor[0];

				// Unlike createProjectAreaDialog, there is no null check here, so a null values
				// array throws.
				for (final IPickerProvider.ModifiedItem value : (IPickerProvider.ModifiedItem[]) values.toArray()) {
					JSArrays.push(contributors, (Contributor) (Object) new Contributor.ContributorBuilder(value.itemId).label(value.name)
							.build());
				}

				onCloseCallback.onClose((Item[]) (Object) contributors);

			}
		};

		ContributorItemPicker.ContributorItemPickerParam param = new ContributorItemPicker.ContributorItemPickerParam();
		param.allowsMultiple = allowMultiple;
		param.onOkCallback = callBack;
		new ContributorItemPicker(param);

	}

	/**
	 * Creates a process area or team area dialog based on the parameters passed in
	 * @param teamAreas - whether team areas should be shown
	 * @param projectAreas - whether project areas should be shown
	 * @param onCloseCallback - the callback that is run when the dialog closes
	 * @param allowMultiple - allow multiple selections
	 */
	public void createProcessAreaDialog(final boolean teamAreas, final boolean projectAreas,
			final IPickerProvider.IOnCloseCallback2 onCloseCallback, final boolean allowMultiple) {

		CallBacks.ICallback<IPickerProvider.ModifiedItem> callBack = new CallBacks.ICallback<IPickerProvider.ModifiedItem>() {

			@Override
			public void invokeCallback(IPickerProvider.ModifiedItem value) {
				ProcessArea processArea;

				// When both kinds are shown, the selection is built as a generic ProcessArea.
				if (projectAreas && !teamAreas) {
					processArea = (ProcessArea) new ProjectArea.ProjectAreaBuilder(value.itemId).label(value.name).build();
				} else if (teamAreas && !projectAreas) {
					processArea = (ProcessArea) new TeamArea.TeamAreaBuilder(value.itemId).label(value.name).build();
				} else {
					processArea = (ProcessArea) new ProcessArea.ProcessAreaBuilder(value.itemId).label(value.name).build();
				}
				// Exactly one item is passed per invocation regardless of allowMultiple.
				onCloseCallback.onClose(new Item[] { processArea });
			}
		};

		ProcessDialogLauncher.ProcessAreaSelectionParams params = new ProcessDialogLauncher.ProcessAreaSelectionParams();
		params.teams = teamAreas;
		params.projects = projectAreas;
		// The same callback serves close and OK, so the caller cannot tell which button ended the
		// dialog.
		params.onClose = callBack;
		params.onOk = callBack;

		ProcessDialogLauncher.createProcessAreaItemDialog(params);
	}

	/**
	 * Creates a project area picker dialog
	 * @param attributeLabel - the label of the attribute that will be shown in the dialog
	 * @param onDialogClose - the callback that is run when the dialog closes
	 */
	public void createProjectAreaDialog(String attributeLabel, final IPickerProvider.IOnCloseCallback2 onDialogClose) {
		IPickerProvider.IOnCloseCallback callBack = new IPickerProvider.IOnCloseCallback() {

			public void onClose(JSArray<IPickerProvider.ModifiedItem> value) {

				ProjectArea[] projectArea = new ProjectArea[0];
				if (value != null) {

					for (final IPickerProvider.ModifiedItem item : (IPickerProvider.ModifiedItem[]) value.toArray()) {
						JSArrays.push(projectArea, (ProjectArea) (Object) new ProjectArea.ProjectAreaBuilder(item.itemId).label(item.name)
								.build());

					}
				}
				onDialogClose.onClose((Item[]) (Object) projectArea);

			}

		};

		ProjectAreaItemPicker.ProjectAreaParam params = new ProjectAreaItemPicker.ProjectAreaParam();
		params.hideArchivedProjects = true;
		params.onlyArchivedProjects = false;
		// This picker always allows a single project area; archived projects are hidden.
		params.allowMultipleSelections = false;
		params.projectAreaItemId = this._workingCopy.getProjectAreaItemId();
		params.attributeLabel = attributeLabel;
		params.onCloseCallback = callBack;
		new ProjectAreaItemPicker(params);
	}

	/**
	 * This method creates a WorkItemPicker that displays lists of Work Items
	 * 
	 * @param closeCallBack
	 *            callback for when the selection is made
	 * @param allowMultiple
	 *            allow multiple selections
	 */
	public void createWorkItemPickerDialog(final IPickerProvider.IOnCloseCallback2 closeCallBack,
			final boolean allowMultiple) {
		IPickerProvider.IOnCloseCallback callBack = new IPickerProvider.IOnCloseCallback() {

			public void onClose(JSArray<IPickerProvider.ModifiedItem> values) {
				WorkItem[] workItems = new WorkItem[0];
				for (final IPickerProvider.ModifiedItem value : (IPickerProvider.ModifiedItem[]) values.toArray()) {
					// The picker items are treated as ModifiedWorkItem to read the numeric id and
					// url, which a plain ModifiedItem does not declare.
					WorkItem workItem = (WorkItem) (Object) new WorkItem.WorkItemBuilder(value.itemId)
							.id(((WorkItemPicker.ModifiedWorkItem) ((Object) value)).id)
							.summary(XMLString.createFromXMLText(value.name))
							.location(new Location(null, ((WorkItemPicker.ModifiedWorkItem) ((Object) value)).url)).build();
					JSArrays.push(workItems, workItem);
				}
				closeCallBack.onClose((Item[]) (Object) workItems);

			}

		};

		WorkItemPicker.WorkItemPickerParam param = new WorkItemPicker.WorkItemPickerParam();
		param.allowsMultiple = allowMultiple;
		param.onCloseCallback = callBack;
		// The holder lets the closed callback reach the picker instance, which is assigned only
		// after construction.
		final ScopeVariable<_Widget> picker = new ScopeVariable<_Widget>(null);

		param.onPickerClosedCallback = new IPickerProvider.IOnPickerClosedCallback() {

			public void onPickerClosed() {
				// Destroying once and clearing the reference keeps a repeated close from
				// destroying the widget twice.
				if (picker.value != null) {
					((_Widget) picker.value).destroy(false);
				}
				picker.value = null;
			}
		};

		picker.value = new WorkItemPicker(param);

	}

	public void createPickerDialog(String attributeId,
			final AbstractFilteredListDialog.AbstractFilteredListDialogParams listDialogParams) {

		ValueSetPickerContent.ValueSetParam pickerParameters = new ValueSetPickerContent.ValueSetParam();
		// The caller's list parameters are mixed in first so that working copy and attribute id
		// set afterwards override them.
		dojo.mixin(pickerParameters, listDialogParams);
		pickerParameters.workingCopy = this._workingCopy;
		pickerParameters.attributeId = attributeId;
		new ValueSetPickerContent(pickerParameters);
	}

	/**
	 * This method creates a ValueSetPickerContent dialog 
	 * @param attributeId - the id of the attribute that is currently being picked on
	 * @param attributeLabel - the label of the attribute that will be shown in the dialog
	 * @param closeCallBack - the callback that is run when the dialog closes
	 */
	public void createValueSetPickerDialog(final String attributeId, final String attributeLabel,
			final IPickerProvider.IOnCloseCallback closeCallBack) {

		ValueSetPickerContent.ValueSetParam pickerParameters = new ValueSetPickerContent.ValueSetParam();
		pickerParameters.workingCopy = this._workingCopy;
		pickerParameters.attributeId = attributeId;
		pickerParameters.attributeLabel = attributeLabel;

		pickerParameters.allowMultipleSelections = true;
		pickerParameters.sortOrder = ListBox.SortOrder.NONE;
		pickerParameters.onCloseCallback = closeCallBack;
		new ValueSetPickerContent(pickerParameters);
	}

	public void createEnumerationListPicker(final String attributeId, final IList<ILiteral> currentValues,
			final CallBacks.ICallback<ILiteral[]> onOkCallback) {

		// The holder is filled only at the end; input-change handlers must not fire before the
		// ButtonDialog is built.
		final ScopeVariable<ButtonDialog> buttonDialog = new ScopeVariable<ButtonDialog>(null);

		final MultiInputContent.ILabelProvider<ILiteral> labelProvider = new MultiInputContent.ILabelProvider<ILiteral>() {

			public String getLabel(ILiteral o) {
				return o.getLabel();
			}
		};

		final MultiInputContent.IFilter<ILiteral> filter = new MultiInputContent.IFilter<ILiteral>() {

			public boolean filter(ILiteral item) {
				// The filter marks literals already among the current values.
				return currentValues.contains(item);
			}
		};
		final MultiInputContent.IInputChangeHandler onInputChange = new MultiInputContent.IInputChangeHandler() {

			public void handle() {
				((ButtonDialog) buttonDialog.value).validate();

			}
		};
		final MultiInputContent.MultiInputContentParameters<ILiteral> params = new MultiInputContent.MultiInputContentParameters<ILiteral>();
		params.labelProvider = labelProvider;
		params.filter = filter;
		params.onInputChanged = onInputChange;
		IList<ILiteral> valueSet = _workingCopy.getWorkingCopy().getAttributeModel(attributeId).getAttributeValueSet();
		// A missing value set gives an empty choice list rather than a null.
		params.valueSet = valueSet != null ? (ILiteral[]) valueSet.toArray() : new ILiteral[0];

		final MultiInputContent<ILiteral> _content = new MultiInputContent<ILiteral>(params);

		final ButtonDialog.ButtonDialogParameters dialogParams = ButtonDialog.createParameters();

		dialogParams.primaryTitle = "Choose Enumeration Literals";
		dialogParams.dialogContent = _content;

		// Callback for when the "OK" button is clicked
		dialogParams.onOk = new ButtonDialog.IButtonClickedHandler() {

			public void handle() {

				// Null entries from the content input are dropped before the literals reach the OK
				// callback.
				ILiteral[] inputs = (ILiteral[]) dojo.filter((ILiteral[]) _content.getInput(), new dojo.Selector<ILiteral>() {

					public boolean select(ILiteral element, int index, ILiteral[] array) {
						if (element != null) {
							return true;
						}
						return false;
					}
					
				});
				onOkCallback.invokeCallback(inputs);
			}
		};

		// Callback to validate user input, controls the "OK" button
		// enabled/disabled state
		ButtonDialog.IValidationCallback validationCB = new ButtonDialog.IValidationCallback() {

			public boolean isValid() {

				ILiteral[] input = (ILiteral[]) _content.getInput();

				// OK stays disabled until at least one input exists; null counts as empty.
				if (input != null && input.length > 0) {
					return true;
				} else
					return false;
			}
		};
		dialogParams.validator = validationCB;

		buttonDialog.value = new ButtonDialog(dialogParams);

	}
}
