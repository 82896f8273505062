/*
 * A read-only combo entry that edits an enumeration attribute through display names. The list of
 * choices is built once, from the style's literals, when the entry is constructed. The combo's
 * selection index maps directly into that array. On commit, the chosen display name is handed to
 * the group operation, which builds a command that runs on the operation's command stack. The
 * shown text always comes from the attribute's stored literal id, looked up through the style.
 */
package com.ibm.rdm.ui.attribute;

import com.ibm.rdm.attribute.AttributePackage;
import com.ibm.rdm.attribute.EnumerationAttribute;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;
import com.ibm.rdm.ui.forms.ComboBoxCellEditorEntry;
import com.ibm.rdm.ui.forms.figures.LeftEntryFigure;

import java.util.ArrayList;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.SWT;

public class AttributeComboEntry extends ComboBoxCellEditorEntry {

	private String[] validValues;

	private AttributeStyle attributeStyle;

	private EnumerationAttribute attribute;

	private AttributeGroupOperation op;

	private boolean enabled = true;

	protected AttributeComboEntry(AttributeGroupOperation op,
			AttributeStyle attributeStyle, EnumerationAttribute attribute) {

		// Label text is the style's display name followed by a colon; for example, "Priority"
		// becomes "Priority:".
		super(new StringBuilder(String.valueOf(attributeStyle.getDisplayName())).append(":").toString()); //$NON-NLS-1$
		getCellEditor().setStyle(SWT.READ_ONLY);
		
		this.op = op;
		this.attribute = attribute;
		this.attributeStyle = attributeStyle;

		// Order matters, because combo indexes point straight into this array. If the attribute is
		// not required, a blank choice comes first. For example, literals High and Low give ["",
		// "High", "Low"], and index 2 then means "Low".
		ArrayList<String> values = new ArrayList<String>();
		// The style must be an EnumerationAttributeStyle, or this cast throws ClassCastException.
		EnumerationAttributeStyle enumerationAttributeStyle = (EnumerationAttributeStyle) attributeStyle;
		if (enumerationAttributeStyle.isRequired() == false) {
			values.add(""); //$NON-NLS-1$
		}

		for (EnumerationLiteralStyle literal : enumerationAttributeStyle
				.getLiterals()) {
			values.add(literal.getDisplayName());
		}

		this.validValues = values.toArray(new String[0]);
	}
	
	protected void setAttribute(EnumerationAttribute attribute) {
		this.attribute = attribute;
		updatePresentation();
	}

	/**
	 * The value is the combo's selection index into validValues.
	 */
	protected Command createCommand(Integer value)
	{
		return doCreateCommand(validValues[value]);
	}
	
	private Command doCreateCommand(String newValue) {
		AttributeGroupOperation.AttributeStyleData styleData = new AttributeGroupOperation.AttributeStyleData(
				attribute,
				AttributePackage.Literals.ENUMERATION_ATTRIBUTE__VALUE,
				attributeStyle, this);
		
		return op.getSetAttributeValueCommand(styleData, newValue);
	}

	protected Integer getSelectedValue()
	{
		return indexOf(validValues, getEnumerationAttributeValue());
	}

	/**
	 * Returns 0 when nothing matches, so an unknown value selects the first entry. That entry is
	 * the blank choice when the attribute is optional.
	 */
	private int indexOf(String[] array, String key)
	{
		for (int i = 0; i < array.length; i++)
		{
			if (array[i].equals((Object)key))
			{
				return i;
			}
		}
		return 0;
	}

	protected String[] getValidValues()
	{
		return validValues;
	}
	
	protected void updatePresentation()
	{
		getContent().setValue(getEnumerationAttributeValue());
	}

	/**
	 * Turns the stored literal id into its display name. A null or unknown id gives "".
	 */
	private String getEnumerationAttributeValue() {

		String enumValueID = attribute.getValue();

		EnumerationAttributeStyle enumerationAttributeStyle = (EnumerationAttributeStyle) attributeStyle;
		for (EnumerationLiteralStyle literal : enumerationAttributeStyle
				.getLiterals()) {

			if (literal.getId().equals(enumValueID)) {
				return literal.getDisplayName();
			}
		}

		return ""; //$NON-NLS-1$
	}
	
	private String getEnumerationLiteral(String name) {

		EnumerationAttributeStyle enumerationAttributeStyle = (EnumerationAttributeStyle) attributeStyle;
		for (EnumerationLiteralStyle literal : enumerationAttributeStyle
				.getLiterals()) {

			if (literal.getDisplayName().equals(name)) {
				return literal.getId();
			}
		}

		return ""; //$NON-NLS-1$
	}

	protected void handleValueChanged() {
	}
	
	/**
	 * Puts back the model's value, dropping the edit, and closes the editor.
	 */
	protected void cancel() {
		updatePresentation();
		bringDown();
	}

	/**
	 * A command runs only when the editor is dirty and has a selection. In every case the shown
	 * value is then refreshed from the model and the editor is closed.
	 */
	protected void commit() {
		
		if (getCellEditor().isDirty()) {
			Integer value = (Integer)getCellEditor().getValue();
			if (value != null) {
				Command command = createCommand(value);
				CommandStack cs = op.getCommandStack();
				cs.execute(command);
			}
		}
		
		updatePresentation();
		bringDown();
	}
	
	protected IFigure createPresentation()
	{
		IFigure figure = createContent();
		
		setContent(figure);
		
		return new LeftEntryFigure(getName(), getContent());
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	/**
	 * When disabled, the editor never opens, but updatePresentation still refreshes the shown
	 * value.
	 */
	@Override
	protected void startEditing() {
		if (enabled == true)
		{
			super.startEditing();
		}
	}
}
