/*
 * Query-editor text widget for string conditions that can match an empty string. Under the matches
 * and does not match operators, an Unassigned check box stands for the empty value. While that box
 * is checked under those operators, isEmpty holds, and getValue, getValues and _getTrimmedValue
 * report "" instead of the typed text. _setValues joins incoming items into one comma-separated
 * string, and _setValue decides from its first part whether the box is checked.
 * handleOperatorChanged keeps the check box, label and text input enabled in line with the
 * operator.
 */
package com.ibm.team.workitem.web.ui.internal.view.queryeditor.widgets;

import com.ibm.jdojo.dom.events.MouseEvent;
import com.ibm.jdojo.util.JSArrays;
import com.ibm.jdojo.util.JSBoolean;
import com.ibm.jdojo.util.JSStrings;
import com.ibm.team.workitem.web.client.dtos.query.UIItemDTO;
import com.ibm.team.workitem.web.client.internal.query.Operator;

public class QueryableEmptyStringWidget extends TextWidget {

   private static final String EMPTY_STRING = "";
   private static final String MATCHES_OPERATOR = "matches";
   private static final String DOES_NOT_MATCH_OPERATOR = "does not match";
   
   public QueryableEmptyStringWidget(TextWidget.TextWidgetParams params) {
      super(params);
   }
   
   @Override
   public void postCreate()
   {
      updateUnassignedVariableView();
      
      super.postCreate();
      
      //put the widget in an initially correct state based on operator
      handleOperatorChanged(fSection.getOperator());
   }

   @Override
   protected void onCheckBoxChange(MouseEvent event) {
	super.onCheckBoxChange(event);
		
	// Revalidation is needed because checking the box switches the reported value between the
	// typed text and "".
	doValidate();
   }
   
   @Override
   public Object getValue() {
      if (isEmpty()) {
         return EMPTY_STRING;
      }
      
      return super.getValue();
   }
   
   @Override
   public UIItemDTO[] getValues() {
      UIItemDTO[] selection = (UIItemDTO[]) JSArrays.create();
      
      // A single DTO with empty id and label is how the empty-string match is sent.
      if (isEmpty()) {
         UIItemDTO dto = new UIItemDTO();
         dto.id = EMPTY_STRING;
         dto.label = EMPTY_STRING;
         
         JSArrays.push(selection, dto);
         return selection;
      }
      
      return super.getValues();
   }

   @Override
   protected String _getTrimmedValue() {
      if (isEmpty()) {
         return EMPTY_STRING;
      }
      
      return super._getTrimmedValue();
   }

   @Override
   protected void _setValue(String value) {
      
      boolean isUnassigned = false;
      
      // if no string passed in or first part of string is empty (i.e. ", fdsa")
      // then consider this case as an unassigned
      if (value.length() == 0 || 
            (value.length() > 0 && (JSStrings.split(value, ",")[0].length() == 0))) {
         isUnassigned = true;
      }
      
      handleOperatorChanged(fSection.getOperator());
      _getCheckBox().checked = isUnassigned;
      
      // if the variable is unassigned and there are multiple values, 
      // just take the last value in the variable string
      if (isUnassigned && value.length() > 0) {
         // The text after the first ", " is kept, so ", abc" puts "abc" in the input. An empty
         // value fits neither branch and leaves the input as it was.
         super._setValue(value.substring(value.indexOf(", ") + 2));
      } else if (value.length() > 0) {
         super._setValue(value);
      }
   }

   @Override
   protected void _setValues(UIItemDTO[] selection) {
      com.ibm.team.workitem.web.ui.internal.StringBuilder builder = new com.ibm.team.workitem.web.ui.internal.StringBuilder(0);
      if (selection != null && selection.length > 0) {
         for (UIItemDTO uiItemDTO : selection) {
            // Once the builder is exactly ", " after a leading empty item, no second separator is
            // added. Items "" and "abc" give ", abc", and items "x" and "y" give "x, y".
            if (builder.length() > 0 && !builder.toString().equals(", ")) {
               builder.appendString(", ");
            }
            
            // The label is used when it is truthy; otherwise the id is used.
            String str = JSBoolean.toBoolean(uiItemDTO.label) ? uiItemDTO.label : uiItemDTO.id;
            builder.appendString(str);
            
            // empty strings don't get appended correctly
            // account for this case explicitly
            if (str.length() == 0) {
               builder.appendString(", ");
            }
         }
         
         _setValue(builder.toString());
      } else {
         // A null or empty selection clears the widget.
         _clearValue();
      }
   }
   
   public void handleOperatorChanged(Operator o) {
      boolean enableUnassigned = isMatchOperator(o);
      enabledElement(_getCheckBox(), enableUnassigned);
      enabledElement(_getCheckBoxLabel(), enableUnassigned);
      // The text input is disabled only under a match operator with the box checked.
      enabledElement(_getTextInput(), !enableUnassigned || !isEmpty());
   }
   
   /**
    * The box alone is not enough: under any other operator a checked box is ignored.
    */
   private boolean isEmpty() {
      if (isMatchOperator(fSection.getOperator()) && _getCheckBox().checked) {
         return true;
      }
      
      return false;
   }
   
   private boolean isMatchOperator(Operator op){
      
      return DOES_NOT_MATCH_OPERATOR.equals(op.getId()) || MATCHES_OPERATOR.equals(op.getId());
   }
}
