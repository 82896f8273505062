/*
 * Query-editor text widget for duration conditions. Typed text is checked against a regular
 * expression read from the presentation's properties, and an Unassigned check box adds a
 * null-value entry. getValues returns up to two UIItemDTOs, one for the text and one for
 * Unassigned, and returns none when the text fails the pattern. The check box and its label are
 * enabled only for the is and is not operators, and under those operators the text input is
 * disabled while Unassigned is checked.
 */
package com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets;

import com.ibm.jdojo.dom.events.MouseEvent;
import com.ibm.jdojo.lang.reflection.Properties;
import com.ibm.jdojo.util.JSArray;
import com.ibm.jdojo.util.JSRegExp;
import com.ibm.team.workitem.shared.common.Duration;
import com.ibm.team.workitem.web.client.dtos.query.Property;
import com.ibm.team.workitem.web.client.dtos.query.UIItemDTO;
import com.ibm.team.workitem.web.client.internal.query.Operator;

public class DurationWidget extends TextWidget {

   /**
    * Set in postCreate, and _validateInput depends on it, so validation needs postCreate to have
    * run.
    */
   private JSRegExp	fRegEx;

   public DurationWidget(TextWidget.TextWidgetParams params) {
      super(params);
   }
   
   @Override
   public void postCreate()
   {
      updateUnassignedVariableView();
      
      super.postCreate();
      _enableTooltip("Use an abbreviated time unit format such as: '2h' or '1d'");
      _enableFormatAssistance("Enter a duration (e.g. '1w 2d 3h 4m', default is 'h')");
      
      String regEx = null;
      // The first property keyed regularExpression wins; if there is none, regEx stays null when
      // the JSRegExp is built.
      for (Property property : getPresentation().getProperties()) {
         if (property.key.equals("regularExpression")) {
            regEx = property.value;
            break;
         }
      }
      
      fRegEx = new JSRegExp(regEx);
      
      _getTextInput().setAttribute("aria-label","Enter a duration (e.g. '1w 2d 3h 4m', default is 'h')");
      
      //put the widget in an initially correct state based on operator
      _updateWidgetElements(fSection.getOperator(), false);
   }

   @Override
   protected void onCheckBoxChange(MouseEvent event) {
      super.onCheckBoxChange(event);
	// Checking Unassigned empties the typed text and revalidates, so the two entries do not mix.
	if (_getCheckBox().checked){
	  _clearValue();
	  doValidate();
	}
   }

   @Override
   public UIItemDTO[] getValues() { 
      JSArray<UIItemDTO> selection = new JSArray<UIItemDTO>();
      // Failing text yields an empty array even when Unassigned is checked; "2h" with the box
      // checked yields two entries, "2h" and Unassigned.
      if (_validateInput()) {
         
         String value = _getTrimmedValue();	 
         if (value != null && value.length() > 0) {
            UIItemDTO dto = new UIItemDTO();
            dto.id = value;
            dto.label = value;
            selection.push(dto);
         }
         
         if (_getCheckBox().checked)
         {
            UIItemDTO dto = new UIItemDTO();
            dto.id = Duration.UNSPECIFIED.stringValue();
            dto.isNullValue = true;
            dto.label = "Unassigned";
            selection.push(dto);
         }
      }
      
      return (UIItemDTO[])selection.toArray();
   }

   @Override
   protected boolean _validateInput() {
      String value = _getTrimmedValue();   
      // Empty text always passes, so an Unassigned-only or blank condition is valid.
      if (value.length() == 0) {
         return true;
      }

      return fRegEx.test(value);
   }

   @Override
   protected void _setValues(UIItemDTO[] selection) {
      if (selection != null && selection.length > 0) {
         for (UIItemDTO uiItemDTO : selection) {
            // An entry whose id equals the unspecified duration string becomes "", which _setValue
            // turns into a checked Unassigned box rather than text.
            _setValue(((uiItemDTO.id==Duration.UNSPECIFIED.stringValue()) ? "" : selection[0].label));
         }
      }
   }

   @Override
   protected void _setValue(String value) {
      // A non-empty value fills the input; an empty one checks Unassigned and leaves the input
      // untouched.
      if (value.length() > 0) {
         super._setValue(value);
      } else {
         _getCheckBox().checked = true;
      }
   }
   
   private void _enableFormatAssistance(String message) {
      if (_getTextInput() != null) {
         // The placeholder is set only when the input element exposes a placeholder property.
         if(Properties.getProperty(_getTextInput(), "placeholder") != null){
            _getTextInput().setAttribute("placeholder", message);
         }
      }
   }
   
   public void handleOperatorChanged(Operator o) {
       _updateWidgetElements(o, true);
   }
   
   /**
    * postCreate passes false so that a restored checked box survives setup. Switching from is to
    * another operator with the box checked disables the box and label, enables the text and
    * unchecks the box.
    */
   public void _updateWidgetElements(Operator op, boolean uncheckCheckBoxIfNecessary){
	boolean enableCheckbox = isMatchOperator(op);
	  
	enabledElement(_getCheckBox(), enableCheckbox);
	enabledElement(_getCheckBoxLabel(), enableCheckbox);
	//the textbox should only be disabled if IS or IS NOT is selected and unassigned is checked
	enabledElement(_getTextInput(), (!enableCheckbox) || !_getCheckBox().checked);
	    
	if (uncheckCheckBoxIfNecessary && _getCheckBox().checked && !enableCheckbox){
	    _getCheckBox().checked = false;
	}
    }
    
    protected boolean isMatchOperator(Operator op){
	
	return "is not".equals(op.getId()) || "is".equals(op.getId());
	
    }
   
}
