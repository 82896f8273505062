/*
 * Builds the editor view for a string attribute whose value is picked from a value set. A
 * StringPickerView is wired to an AttributeViewModel that uses a string-to-string binder. Picking
 * opens a filtered list dialog through the dialog launcher, and the chosen item's id resolves a
 * promise; clearing resolves with an empty string. Changes made in the view flow into the view
 * model through setValue. The view model pushes value, sync and validity changes back to the view
 * through its listeners, so the two stay in step in both directions.
 */
package com.ibm.team.workitem.web.ui.internal.view.editor.presentations.attribute;

import com.ibm.jdojo.Deferred;
import com.ibm.jdojo.dijit._Widget;
import com.ibm.jdojo.dom.HTMLElement;
import com.ibm.jdojo.jazz.ui.ListBox;
import com.ibm.jdojo.lang.annotations.Inline;
import com.ibm.jdojo.lang.reflection.Functions;
import com.ibm.jdojo.promise.Promise;
import com.ibm.jdojo.util.JSArray;
import com.ibm.team.rtc.foundation.api.common.CallBacks;
import com.ibm.team.rtc.foundation.api.common.IStatus;
import com.ibm.team.rtc.foundation.web.ui.views.StringPickerView;
import com.ibm.team.rtc.foundation.web.ui.views.model.IValueCommand;
import com.ibm.team.workitem.web.mvvm.viewmodel.AttributeViewModel;
import com.ibm.team.workitem.web.mvvm.viewmodel.IViewModelBinder;
import com.ibm.team.workitem.web.mvvm.viewmodel.binder.StringToStringBinder;
import com.ibm.team.workitem.web.ui.internal.view.editor.itempicker.AbstractFilteredListDialog;
import com.ibm.team.workitem.web.ui.internal.view.editor.itempicker.IPickerProvider;
import com.ibm.team.workitem.web.ui.internal.view.editor.presentations.WorkItemEditorPresentation;

public class ValueSetPickerPresentation extends AttributePresentation<String> {

    /**
     * The annotation and the field carry the same literal, and getId returns it, so change both
     * strings together.
     */
    @Inline("\"com.ibm.team.workitem.kind.internal.valuesetpicker\"")
    public static final String ID = "com.ibm.team.workitem.kind.internal.valuesetpicker";

    @Override
    protected _Widget doCreateView(WorkItemEditorPresentation.InstantiateContext context, final AttributeViewModel.AttributeViewModelParams<String> params, HTMLElement domNode) {
	final AttributeViewModel<String> viewModel = new AttributeViewModel<String>(params);
	viewModel.setBinder(_getBinder(params.attributeModel.getAttributeTypeId()));
	final StringPickerView view = _createView(context, domNode);
	// Destroying the widget also destroys the view model, which ties the view model's lifetime to
	// the view.
	view.onDestroy((CallBacks.INoArgsCallback) Functions.getFunction(viewModel, "destroy"));
	view.onClear(new IValueCommand<String>() {
	    public Promise<String> execute() {
		// A fresh deferred is resolved at once with "", so clearing reaches the view through the
		// same promise path as picking.
		final Deferred<String> deferred = new Deferred<String>();
		return deferred.resolve("");
	    }
	});
	view.onPick(new IValueCommand<String>() {
	    public Promise<String> execute() {
		final Deferred<String> deferred = new Deferred<String>();
		AbstractFilteredListDialog.AbstractFilteredListDialogParams listDialogParams = new AbstractFilteredListDialog.AbstractFilteredListDialogParams();
		listDialogParams.attributeLabel = viewModel.getAttributeModel().getAttributeLabel();
		// The promise is resolved only when the first entry of the closing value is non-null; any
		// later entries are ignored, so only one id is ever taken.
		listDialogParams.onCloseCallback = new IPickerProvider.IOnCloseCallback() {
		    public void onClose(JSArray<IPickerProvider.ModifiedItem> value) {
			// If user clicks cancel button, then value will be null. Otherwise, it will have the selected value(s).

			String idValue = null;
			if (value != null && value.get(0) != null) {
			    idValue = value.get(0).itemId;
			    viewModel.getAttributeModel().resetValueSet();
			    deferred.resolve(idValue);
			}
		    }
		};
		// The attribute's current value is handed to the dialog as a string.
		listDialogParams.currentValue = String.valueOf((Object) viewModel.getAttributeModel().getValue());
		listDialogParams.sortOrder = ListBox.SortOrder.NONE;
		params.dialogLauncher.createPickerDialog(viewModel.getAttributeModel().getAttributeId(), listDialogParams);
		// This deferred stays pending until the dialog's close callback resolves it with the
		// picked id.
		return deferred;
	    }
	});
	// The shared default listeners are attached before the picker-specific ones below.
	_setDefaultEventListeners(viewModel, view);
	view.onValueChanged(new CallBacks.ICallback<String>() {
	    public void invokeCallback(String viewValue) {
		viewModel.setValue(viewValue);
	    }
	});
	viewModel.addValueChangedListener(new CallBacks.ICallback<AttributeViewModel.ViewValueChangedEvent<String>>() {
	    public void invokeCallback(AttributeViewModel.ViewValueChangedEvent<String> viewValueChangedEvent) {
		view.setValue(viewValueChangedEvent.newValue);
		// The clear button is disabled whenever the new value is flagged as the null value.
		view.enableClearButton(!viewValueChangedEvent.isNullValue);
	    }
	});
	viewModel.addSyncModelListener(new CallBacks.ICallback<String>() {
	    public void invokeCallback(String viewValue) {
		view.syncView(viewValue);
	    }
	});
	viewModel.addValidityChangedListener(new CallBacks.ICallback<IStatus>() {
	    public void invokeCallback(IStatus validity) {
		view.setStatus(validity);
	    }
	});
	return view;
    }

    /**
     * The raw cast lets a StringToStringBinder be returned as the generic binder type.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private IViewModelBinder<String, String> _getBinder(String attributeTypeId) {
	return (IViewModelBinder) new StringToStringBinder();
    }

    /**
     * The shared widget parameters are filled first, and allowAnyValue then comes from the editor
     * presentation.
     */
    private StringPickerView _createView(WorkItemEditorPresentation.InstantiateContext context, HTMLElement domNode) {
	StringPickerView.StringPickerViewParams widgetParams = new StringPickerView.StringPickerViewParams();
	_initializeParams(widgetParams, context);
	widgetParams.allowAnyValue = context.editorPresentation.allowAnyValue();
	return new StringPickerView(widgetParams, domNode);
    }

    @Override
    public String getId() {
	return ID;
    }

}
