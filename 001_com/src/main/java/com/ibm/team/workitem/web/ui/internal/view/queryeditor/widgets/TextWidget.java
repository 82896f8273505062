package com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets;

import com.ibm.jdojo.base.ConnectHandle;
import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.dijit._Templated;
import com.ibm.jdojo.dijit._Widget;
import com.ibm.jdojo.dom.Element;
import com.ibm.jdojo.dom.HTMLElement;
import com.ibm.jdojo.dom.HTMLInputElement;
import com.ibm.jdojo.dom.HTMLTags;
import com.ibm.jdojo.dom.Node;
import com.ibm.jdojo.dom.events.IEventHandler;
import com.ibm.jdojo.dom.events.MouseEvent;
import com.ibm.jdojo.jazz.ui.HoverPopup;
import com.ibm.jdojo.jazz.ui.toolbar.Button;
import com.ibm.jdojo.lang.IJSFunction;
import com.ibm.jdojo.lang.annotations.InitializeInPrototype;
import com.ibm.jdojo.util.JSArray;
import com.ibm.jdojo.util.JSArrays;
import com.ibm.jdojo.util.JSBoolean;
import com.ibm.jdojo.util.JSNumbers;
import com.ibm.jdojo.util.JSStrings;
import com.ibm.team.rtc.foundation.web.ui.util.Sprites;
import com.ibm.team.rtc.foundation.web.ui.util.sprite.ImageSource;
import com.ibm.team.workitem.web.client.dtos.query.UIItemDTO;
import com.ibm.team.workitem.web.ui.internal.view.editor.itempicker.IPickerProvider;
import com.ibm.team.workitem.web.ui.internal.view.editor.parts.ValueSetPickerContent;
import com.ibm.team.workitem.web.ui.internal.view.query.Attribute;
import com.ibm.team.workitem.web.ui.internal.view.queryeditor.ConditionSection;
import com.ibm.team.workitem.web.ui.internal.view.queryeditor.Presentation;

public class TextWidget extends _Widget implements IQueryEditorWidget, _Templated{

	public static class TextWidgetParams extends _Widget._WidgetParameters {
		public Presentation presentation;
		
		public ConditionSection section;
		
		public boolean hasSelection;
		
		public IPickerProvider.IOnCloseCallback errorCallback;
		
		public UIItemDTO[] selection;
	}

	public TextWidget(TextWidgetParams params) {
		super(params);
		fPresentation = params.presentation;
		fSelection = params.selection;
		fSection = params.section;

		fAttribute = fPresentation.getAttribute();
		String attributeType = fAttribute.getAttributeTypeId();
		if (attributeType.equals("integer")) {
			// The attribute type fixes the converter here. Types other than integer, long and
			// float leave fConverter null, and the text is then used as is.
			fConverter = new IConverter() {
				@Override
				public Object convert(String value) {
					return _convertInt(value);
				}
			};
		} else if (attributeType.equals("long")) {
			fConverter = new IConverter() {
				@Override
				public Object convert(String value) {
					return _convertLong(value);
				}
			};
		} else if (attributeType.equals("float")) {
			fConverter = new IConverter() {
				@Override
				public Object convert(String value) {
					return _convertFloat(value);
				}
			};
		}
		
		// The tooltip starts closed and is created later, in postCreate.
		this.fToolTipOpen = false;
	}

	@Override
	public void postCreate() {
		// Enable the tool tip if we know how to convert the input
		if (fConverter != null) {
			// Only numeric attributes get a converter, so only they show the number hint.
			_enableTooltip("Please enter a number. <br />Multiple numbers can be separated by comma.");
		}

		// Only set the values after we know if we need to convert the strings to numbers.
		if (fSelection != null) {
			_setValues(fSelection);
		}
		
		if (this.fAttribute.hasValueSet()) {
			Button.ButtonParameters buttonParams = new Button.ButtonParameters();
			buttonParams.title = "Select More Items";
			buttonParams.imgClass = Sprites.cssClassName(ImageSource.fromBundleImage("com.ibm.team.workitem.web", "ui/internal/view/common/images/edit_category.gif") );
			this.fAddButton = new Button(buttonParams);
			this.fBtnHandler = this.connect(this.fAddButton, "onClick", new IEventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					_openDialog();
				}
			});
			// The button goes into the template's _button attach point and exists only for
			// attributes with a value set.
			dojo.place(this.fAddButton.domNode, this._button);
		}
	}

	@Override
	public void destroy(boolean preserveDom) {
		// The click handler is disconnected before the button it listens to is destroyed.
		if (this.fBtnHandler != null) {
			this.disconnect(this.fBtnHandler);
		}
		if (this.fAddButton != null) {
			this.fAddButton.destroy(preserveDom);
			// Fields are nulled so a repeated destroy call skips objects already destroyed.
			this.fAddButton = null;
		}
		if (this.fTooltip != null) {
			this.fTooltip.destroy(preserveDom);
			this.fTooltip = null;
		}
		super.destroy(preserveDom);
	}
	

	@Override
	public UIItemDTO[] getValues() {
		UIItemDTO[] selection = JSArrays.create();
		// An empty text box yields an empty array rather than one blank item.
		if (this._textInput.value.length() > 0) {
			String[] values = getRawValues();
			for (String v : values) {
				final Object n = _convert(v);
				// With a converter, entries that parse to NaN are dropped silently rather than
				// failing the whole call, so "1,x,3" yields two items.
				if (n != null && (this.fConverter == null || !JSNumbers.isNaN( n ))) {
					// If someone didn't have a converter, n is just string, so this won't be NaN
					// otherwise it's not a number so skip it.
					UIItemDTO dto = new UIItemDTO();
					dto.id = (String) n;
					dto.label = (String) n;
					JSArrays.push(selection, dto);
				}
			}
		}
		return selection;
	}

	private String[] getRawValues() {
		// Splits on commas only. Surrounding whitespace is removed per entry below.
		String[] raw = JSStrings.split(this._textInput.value, VALUE_SEPERATOR);
		for (int i = 0; i < raw.length; ++i) {
			// Trim the raw values
			raw[i] = dojo.trim(raw[i]);
		}
		return raw;
	}

	// Begin IQueryEditorWidget implementation.
	@Override
	public void doValidate() {
		// Enable or disable the tool tip.
		if(this._validateInput()){
			dojo.removeClass(this._textInput, STYLE_INVALID);
			dojo.addClass(this._textInput, STYLE_VALID);
			this.hideTooltip();
		} else {
			dojo.removeClass(this._textInput, STYLE_VALID);
			dojo.addClass(this._textInput, STYLE_INVALID);
			this.showTooltip();
		}
		// Listeners are notified after every validation, whether or not the input is valid.
		this._publishChangeEvent();
	}

	@Override
	public void hideTooltip(){
		if (this.fTooltip != null){
			this.fTooltip.close();	
		}
	}

	@Override
	public void showTooltip() {
		// fToolTipOpen stops open() from being called again while the popup is showing. The
		// popup's onClose callback resets it.
		if (this.fTooltip != null && !this.fToolTipOpen){
			this.fToolTipOpen = true;
			this.fTooltip.open(null);	
		}
	}

	private static final String STYLE_VALID = "validation-ok";
	private static final String STYLE_INVALID = "validation-failed";
	
	protected static final String VALUE_SEPERATOR = ",";
	
	// Convert the string value to the typed object.
	private interface IConverter extends IJSFunction {
		Object convert(String textInputValue);
	}
	
	/**
	 * Resolved once, when the prototype is built, so every instance shares the same template path.
	 */
	@InitializeInPrototype private final String templatePath = dojo.moduleUrl("com.ibm.team.workitem.web", "ui/internal/view/queryeditor/widgets/templates/TextWidget.html");
	
	protected HTMLElement _text_container;

	private HTMLInputElement _textInput;
	
	private HTMLElement _button;
	
	/*Begin the Unassigned part added for attributes support the unassigned operator.*/
	private HTMLInputElement _checkBox;
	
	private HTMLElement _checkBoxLabel;
	
	private static final String VARIABLE_CONTAINER = "variableContainer";
	
	private static final String CHECKBOX_LABEL = "checkboxLabel";
	
	private static final String TRUE = "true";
	
	private static final String DISABLED = "disabled";
	
	private static final String DISABLED_CLASS = "disabled";
	/*End the Unassigned part.*/
	
	protected Presentation getPresentation() {
		return this.fPresentation;
	}

	// Display the values from the selection
	protected void _setValues(UIItemDTO[] selection) {
		com.ibm.team.workitem.web.ui.internal.StringBuilder builder = new com.ibm.team.workitem.web.ui.internal.StringBuilder(0);
		if (selection != null && selection.length > 0) {
			for (UIItemDTO uiItemDTO : selection) {
				if (builder.length() > 0) {
					// The separator is written before every item except the first, so there is no
					// trailing comma.
					builder.appendString(VALUE_SEPERATOR + " ");
				}
				
				// Use the label as label is likely user-friendly.
				builder.appendString(JSBoolean.toBoolean(uiItemDTO.label) ? uiItemDTO.label : uiItemDTO.id);
			}
		}
		this._setValue(builder.toString());
	}
	
	// Handle the more button.
	private void _openDialog() {
		final ValueSetPickerContent.ValueSetParam pickerParameters =
				new ValueSetPickerContent.ValueSetParam();
		pickerParameters.workingCopy = null;
		pickerParameters.attributeId = this.fAttribute.getId();
		pickerParameters.attributeLabel = this.fAttribute.getLabel();
		// The current text is captured before the dialog opens, so cancelling can restore it.
		pickerParameters.currentValue = this._textInput.value;
		pickerParameters.onCloseCallback = new IPickerProvider.IOnCloseCallback() {
			@Override
			public void onClose(JSArray<IPickerProvider.ModifiedItem> value) {
				// Only the first picked item's id is shown. Closing with no selection restores the
				// text that was present when the dialog opened.
				_setValue(value != null && value.length > 0 ? value.get(0).itemId : pickerParameters.currentValue);
			}
		};		
		new ValueSetPickerContent(pickerParameters);
	}
	
	public Object getValue() {
		return this._getTextInput().value;
	}
	
	/**
	 * Trim the value returned by {@link #getValue()}
	 * @return the trimmed value.
	 */
	protected String _getTrimmedValue() {
		return dojo.trim((String) getValue());
	}
	
	// Set the value on this widget
	protected void _setValue(String value) {
		this._textInput.value = value;
	}

	// Convert the given value to the target type, or return it unchanged if there is no converter.
	private Object _convert(String value) {
		if (this.fConverter != null) {
			return this.fConverter.convert(value);
		}
		return value;
	}
	
	// Create tooltip with the given message
	protected void _enableTooltip(String message) {
		HoverPopup.HoverPopupConstructorParameters hoverParams = new HoverPopup.HoverPopupConstructorParameters();
		hoverParams.around = new Node[]{this._textInput};
		hoverParams.html = message;
		// Programmatic, so the popup opens and closes only through showTooltip and hideTooltip,
		// not on hover.
		hoverParams.programmatic = true;
		hoverParams.onClose = new HoverPopup.ICloseCallback() {
			@Override
			public void invoke(HoverPopup hoverPopup) {
				// Runs however the popup closes, so the next showTooltip can reopen it.
				fToolTipOpen = false;
			}
		};
		this.fTooltip = new HoverPopup(hoverParams);
	}
	
	/**
	 * Using dojo and my local converter do a dumb simple validate
	 */
	protected boolean _validateInput(){
		// Without a converter any text is accepted, because plain string attributes need no
		// parsing.
		if (this.fConverter != null) {
			// Entire string must be numerical, not just the start of the string.
			String[] values = getRawValues();
			// Values are already trimmed by getRawValues, so "1, 2" passes while "1,,2" yields an
			// empty entry that parses to NaN.
			for (String value : values) {
				Object converted = this.fConverter.convert(value);
				// Round-trip check, so the whole entry must be numeric and not just its start. For
				// example, "12abc" parses to 12, but "12" does not equal "12abc", so the input is
				// rejected.
				if (JSNumbers.isNaN( converted ) || !value.equals(String.valueOf(converted))) {
					return false;
				}
			}
		}

		return true;
	}
	
	// Used to react on edit part or page.
	protected void _publishChangeEvent() {
		// Hit the change listeners.
		if (this.fSection.isEditorPart()) {
			dojo.publish("query/editorChanged", new Object[0]);
		} else {
			dojo.publish("query/conditionSectionChanged", new Object[0]);
		}
	}
	
	/**
	 * Add the "Unassigned" checkbox in front of the text input.
	 */
	protected void updateUnassignedVariableView() {
		// Create a container holding the checkbox and its label
		final HTMLElement variableContainer = (HTMLElement) dojo.create(HTMLTags.DIV);
		this._checkBox = (HTMLInputElement) dojo.create(HTMLTags.INPUT);
		this._checkBox.setAttribute("type", "checkbox");
		this._checkBoxLabel = (HTMLElement) dojo.create(HTMLTags.LABEL);
		this._checkBoxLabel.textContent = "Unassigned";
		
		dojo.addClass(this._checkBoxLabel, TextWidget.CHECKBOX_LABEL);
		dojo.addClass(variableContainer, TextWidget.VARIABLE_CONTAINER);
		
		variableContainer.appendChild(this._checkBox);
		variableContainer.appendChild(this._checkBoxLabel);
		// Placed as the first child, so the checkbox sits in front of the text input.
		dojo.place(variableContainer, this._text_container, dojo.Position.first);
		
		// Connected through the widget, so the handler is released with the widget.
		this.connect(this._getCheckBox(), "onchange", new IEventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				onCheckBoxChange(event);
			}
		});
	}
	
	protected void onCheckBoxChange(MouseEvent event) {
		// Enable or disable the value box if the variable box is checked or not.
		this.enabledElement(this._getTextInput(), !this._getCheckBox().checked);
	}
	
	
	/**
	 * Enable or disable the provided element.
	 * @param element The element.
	 * @param enabled <code>true</code> when the element needs to be enabled; otherwise, <code>false</code>.
	 */
	protected void enabledElement(Element element, boolean enabled) {
		// Both the attribute and the CSS class are toggled, so behaviour and styling stay in step.
		if (enabled) {
			element.removeAttribute(TextWidget.DISABLED);
			dojo.removeClass(element, TextWidget.DISABLED_CLASS);
		} else {
			element.setAttribute(TextWidget.DISABLED, TextWidget.TRUE);
			dojo.addClass(element, TextWidget.DISABLED_CLASS);
		}
	}

	// Return the underlying textInput (for subclass usage).
	protected HTMLInputElement _getTextInput() {
		return this._textInput;
	}
	
	/**
	 * Return the underlying checkbox (for subclass usage).
	 * @return the checkbox.
	 */
	protected HTMLInputElement _getCheckBox(){
		return this._checkBox;
	}
	
	/**
	 * Return the underlying checkbox label (for subclass usage).
	 * @return the check box label.
	 */
	protected HTMLElement _getCheckBoxLabel(){
		return this._checkBoxLabel;
	}
	
	private Object _convertInt(String value) {
		final int n = JSNumbers.parseInt(value);
		// A parsed value outside the int range is replaced by a Double 0 instead of being clamped.
		return n <= Integer.MAX_VALUE && n >= Integer.MIN_VALUE ? Integer.valueOf(n) : Double.valueOf(0d);
	}

	private Object _convertLong(String value) {
		final long n = JSNumbers.parseInt(value);
		// The lower bound is one above Long.MIN_VALUE, so only -9223372036854775807 and above
		// count as in range.
		return n <= Long.MAX_VALUE && n >= -9223372036854775807L ? Long.valueOf(n) : Double.valueOf(0d);
	}
	
	private Object _convertFloat(String value) {
		return Double.valueOf(JSNumbers.parseFloat(value));
	}
	
	private Attribute fAttribute;
	
	private Presentation fPresentation;
	
	private UIItemDTO[] fSelection;
	
	protected ConditionSection fSection;
	
	private IConverter fConverter;
	
	private HoverPopup fTooltip;
	
	private ConnectHandle fBtnHandler;

	private boolean fToolTipOpen;

	private Button fAddButton;
}
