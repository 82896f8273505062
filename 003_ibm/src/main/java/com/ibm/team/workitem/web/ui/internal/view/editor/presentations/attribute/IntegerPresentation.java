/*
 * Builds the editor widgets for integer attributes. The editable path wires a TextView to an
 * AttributeViewModel through an IntegerToStringBinder. Listeners carry values from the model to
 * the view and typed text back to the model, and on blur the text is reparsed and stored again.
 * The read-only path binds a CLabel to the attribute's value and validation and renders each value
 * through the same kind of binder. In both paths the DO_NOT_FORMAT presentation property decides
 * whether the binder formats view values.
 */
package com.ibm.team.workitem.web.ui.internal.view.editor.presentations.attribute;

import com.ibm.jdojo.dijit._Widget;
import com.ibm.jdojo.dom.HTMLElement;
import com.ibm.jdojo.lang.annotations.Inline;
import com.ibm.jdojo.lang.reflection.Functions;
import com.ibm.team.rtc.foundation.api.common.CallBacks;
import com.ibm.team.rtc.foundation.api.common.IStatus;
import com.ibm.team.rtc.foundation.web.Destroyable;
import com.ibm.team.rtc.foundation.web.model.IBindable;
import com.ibm.team.rtc.foundation.web.model.ILabel;
import com.ibm.team.rtc.foundation.web.model.Label;
import com.ibm.team.rtc.foundation.web.ui.views.AbstractView;
import com.ibm.team.rtc.foundation.web.ui.views.TextView;
import com.ibm.team.rtc.foundation.web.ui.views.controller.CLabel;
import com.ibm.team.rtc.foundation.web.ui.views.controller.IRenderer;
import com.ibm.team.workitem.web.mvvm.model.AttributeModel;
import com.ibm.team.workitem.web.mvvm.model.bindables.AttributeValidation;
import com.ibm.team.workitem.web.mvvm.model.bindables.AttributeValueBindable;
import com.ibm.team.workitem.web.mvvm.viewmodel.AttributeViewModel;
import com.ibm.team.workitem.web.mvvm.viewmodel.IViewModelBinder;
import com.ibm.team.workitem.web.mvvm.viewmodel.binder.IntegerToStringBinder;
import com.ibm.team.workitem.web.ui.internal.view.editor.parts.PresentationProperty;
import com.ibm.team.workitem.web.ui.internal.view.editor.presentations.WorkItemEditorPresentation;

public class IntegerPresentation extends AttributePresentation<Integer> {

	public String getId() {
		return ID;
	}

	@Inline("\"com.ibm.team.workitem.kind.integer\"")
	public static final String ID = "com.ibm.team.workitem.kind.integer";

	@Override
	protected _Widget _createAttributeView(WorkItemEditorPresentation.InstantiateContext context, AttributeViewModel.AttributeViewModelParams<Integer> params, HTMLElement domNode) {
		final TextView view = _createView(context, domNode);

		final AttributeViewModel<Integer> viewModel = new AttributeViewModel<Integer>(params);

		// Formatting is on unless the presentation sets DO_NOT_FORMAT to true.
		boolean shouldFormatViewValue = !context.editorPresentation.getBooleanProperty(PresentationProperty.DO_NOT_FORMAT);
		viewModel.setBinder(_getBinder(params.attributeModel.getAttributeTypeId(), shouldFormatViewValue));

		// The view model's destroy function is registered here, so the view model is torn down
		// together with the view.
		view.onDestroy((CallBacks.INoArgsCallback) Functions.getFunction(viewModel, "destroy"));
		_setDefaultEventListeners(viewModel, view);

		// Value changes on the model side are pushed into the text field.
		viewModel.addValueChangedListener(new CallBacks.ICallback<AttributeViewModel.ViewValueChangedEvent<String>>() {
			public void invokeCallback(AttributeViewModel.ViewValueChangedEvent<String> viewValueChangedEvent) {
				view.setValue(viewValueChangedEvent.newValue);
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

		// Each typed change is sent to the view model as raw text; the blur listener below
		// normalises it afterwards.
		view.onValueChanged(new CallBacks.ICallback<AbstractView.ViewChangedEvent<String>>() {
			public void invokeCallback(AbstractView.ViewChangedEvent<String> viewChangedEvent) {
				viewModel.setValue(viewChangedEvent.value);
			}
		});

		view.addInputUserBlurListener(new CallBacks.ICallback<AbstractView.ViewChangedEvent<String>>() {
			public void invokeCallback(AbstractView.ViewChangedEvent<String> viewChangedEvent) {
				String parsedValue;
				try {
					// Parsing and then calling toString replaces the typed text with the parsed
					// number's string form. Text that makes the parse throw the workitem
					// NumberFormatException is passed on unchanged instead.
					parsedValue = IntegerToStringBinder.FORMAT.parse(viewChangedEvent.value).toString();
				} catch (com.ibm.team.workitem.shared.common.NumberFormatException e) {
					// keep the raw input when it cannot be parsed
					parsedValue = viewChangedEvent.value;
				}
				viewModel.setValue(parsedValue);
			}
		});

		return view;
	}

	@Override
	protected _Widget _createReadOnlyView(WorkItemEditorPresentation.InstantiateContext context, AttributeViewModel.AttributeViewModelParams<?> params, HTMLElement domNode) {
		boolean shouldFormatViewValue = !context.editorPresentation.getBooleanProperty(PresentationProperty.DO_NOT_FORMAT);

		AttributeModel<Integer> attributeModel = params.attributeModel;
		final IViewModelBinder<String, Integer> integerBinder = _getBinder(attributeModel.getAttributeTypeId(), shouldFormatViewValue);

		// Collects the two bindables created below; because the label owns this object, their
		// lifetime is tied to the label's.
		final Destroyable destroyables = new Destroyable();
		final CLabel<Integer> label = CLabel.create(domNode);
		label.validation(destroyables.<IBindable<IStatus>>own(new AttributeValidation(attributeModel)))
			 .renderer(new IRenderer<Integer,ILabel>() {
					// Rendering goes through the binder's asViewValue, so the read-only label
					// shows the number formatted the same way as the editable field.
					public ILabel render(Integer t) {
							return new Label(integerBinder.asViewValue(t));
					}
			 })
		     .value(destroyables.<IBindable<Integer>>own(new AttributeValueBindable(attributeModel)))
		     .bind();
		label.own(destroyables);
		return label.getView();
	}
	
	/**
	 * _initializeParams fills the shared widget parameters from the context before the TextView is
	 * created on domNode.
	 */
	protected TextView _createView(WorkItemEditorPresentation.InstantiateContext context, HTMLElement domNode) {
		TextView.TextViewParams widgetParams = new TextView.TextViewParams();
		_initializeParams(widgetParams, context);
		return new TextView(widgetParams, domNode);
	}

	/**
	 * A new binder is created on every call, and it carries only the formatting flag.
	 */
	private IViewModelBinder<String, Integer> _getBinder(String attributeTypeId, boolean shouldFormatViewValue) {
		IntegerToStringBinder binder = new IntegerToStringBinder();
		binder.setShouldFormatViewValue(shouldFormatViewValue);
		return binder;
	}
}
