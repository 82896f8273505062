/*
 * An editable form entry that shows one attribute's value as text, labelled with the style's
 * display name. updatePresentation reads the attribute according to the style's type code and
 * writes the text into the content figure that createPresentation installs. commit turns edited
 * text into a command built by the operation and runs it on the operation's command stack. Both
 * commit and cancel then refresh the text from the model and close the editor. Editing starts only
 * while the entry is enabled.
 */
package com.ibm.rdm.ui.attribute;

import com.ibm.rdm.attribute.Attribute;
import com.ibm.rdm.attribute.AttributePackage;
import com.ibm.rdm.attribute.BooleanAttribute;
import com.ibm.rdm.attribute.DateAttribute;
import com.ibm.rdm.attribute.DecimalAttribute;
import com.ibm.rdm.attribute.IntegerAttribute;
import com.ibm.rdm.attribute.StringAttribute;
import com.ibm.rdm.attribute.URIAttribute;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.ui.forms.TextCellEditorEntry;
import com.ibm.rdm.ui.forms.figures.LeftEntryFigure;
import com.ibm.rdm.ui.forms.figures.TextValue;

import java.math.BigDecimal;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Combo;

/**
 * A text entry for an attribute value
 * 
 */
public class AttributeTextEntry extends TextCellEditorEntry {

	/**
	 * Builds the set-value commands and supplies the command stack they run on.
	 */
	protected AttributeGroupOperation op;
	private Attribute attribute;

	private AttributeStyle attributeStyle;

	/**
	 * Read by startEditing and, in DateAttributeEntry, when the figure is built.
	 */
	protected boolean enabled = true;

	protected ResourceManager resourceManager;

	/**
	 * @param op
	 *            the op
	 * @param attributeStyle
	 *            the attribute style
	 * @param attribute
	 *            the attribute
	 * @param resourceManager
	 *            the resource manager
	 */
	protected AttributeTextEntry(AttributeGroupOperation op,
			AttributeStyle attributeStyle, Attribute attribute,
			ResourceManager resourceManager) {
		// The label is the display name followed by a colon, so a style named Priority shows
		// "Priority:".
		super(attributeStyle.getDisplayName() + ":"); //$NON-NLS-1$
		this.op = op;
		this.attributeStyle = attributeStyle;
		this.attribute = attribute;
		this.resourceManager = resourceManager;
	}

	/**
	 * Sets the attribute.
	 * 
	 * @param attribute
	 *            the new attribute
	 */
	protected void setAttribute(Attribute attribute) {
		// Changing the attribute redraws the text at once, so the entry never shows the old
		// attribute's value.
		this.attribute = attribute;
		updatePresentation();
	}

	/**
	 * Creates a command.
	 * 
	 * @param newValue
	 *            the new value
	 * 
	 * @return the command
	 */
	protected Command createCommand(String newValue) {
		// Overridable hook; commit uses it for editor values, while the combo fallback and the
		// date button call doCreateCommand directly.
		return doCreateCommand(newValue);
	}

	/**
	 * Creates the command that sets the attribute to the given value.
	 * 
	 * @param newValue
	 *            the new value
	 * 
	 * @return the command
	 */
	protected Command doCreateCommand(String newValue) {
		// Bundles the attribute, the string-attribute value feature, the style and this entry,
		// whatever the style's type, and lets the operation build the command from that bundle and
		// the text.
		AttributeGroupOperation.AttributeStyleData styleData = new AttributeGroupOperation.AttributeStyleData(
				attribute, AttributePackage.Literals.STRING_ATTRIBUTE__VALUE,
				attributeStyle, this);
		return op.getSetAttributeValueCommand(styleData, newValue);
	}

	protected void updatePresentation() {
		String value = null;
		// Type codes 1, 2, 3, 4, 5 and 7 are read as string, date, integer, boolean, decimal and
		// URI attributes, matching the casts; any other code leaves value null.
		switch (attributeStyle.getType().getValue()) {
		case 1:
			value = ((StringAttribute) attribute).getValue();
			break;
		case 2:
			value = getCalendarDateString(((DateAttribute) attribute)
					.getValue());
			break;
		case 3:
			value = String.valueOf(((IntegerAttribute) attribute).getValue());
			break;
		case 4:
			// An unset boolean shows as empty text rather than "false".
			if (((BooleanAttribute) attribute).isSetValue()) {
				value = Boolean.toString(((BooleanAttribute) attribute)
						.isValue());
			}
			break;
		case 5:
			// A missing decimal also shows as empty; a set one uses BigDecimal.toString, so 2.50
			// stays "2.50".
			BigDecimal decimalValue = ((DecimalAttribute) attribute).getValue();
			if (decimalValue != null) {
				value = decimalValue.toString();
			}
			break;
		case 7:
			value = ((URIAttribute) attribute).getValue();
			break;
		default:
			break;
		}

		// Null is turned into empty text, so the content figure is never handed null.
		if (value == null) {
			value = ""; //$NON-NLS-1$
		}
		getContent().setValue(value);
	}

	private static String getCalendarDateString(Object value) {
		XMLGregorianCalendar calendar = (XMLGregorianCalendar) value;
		// A null calendar gives empty text; otherwise AttributeUtil formats the date.
		return calendar == null ? "" : AttributeUtil.getCalendarDateString(calendar); //$NON-NLS-1$
	}

	protected void handleValueChanged() {
	}

	protected void cancel() {
		updatePresentation();
		bringDown();
	}

	protected void commit() {
		// A clean editor issues no command; the entry is only refreshed and closed.
		if (getCellEditor().isDirty()) {
			String attributeValue = (String) getCellEditor().getValue();
			Command command = null;
			// A non-null editor value goes through createCommand, so subclass overrides apply.
			if (null != attributeValue) {
				command = createCommand(attributeValue);
				CommandStack cs = op.getCommandStack();
				cs.execute(command);
			} else {
				/*
				 * Without an editor value, the text of the combo control is
				 * used instead.
				 */
				attributeValue = ((Combo) getCellEditor().getControl())
						.getText();
				if (null != attributeValue) {
					command = doCreateCommand(attributeValue);
					CommandStack cs = op.getCommandStack();
					cs.execute(command);
				}
			}
		}
		// Runs on every path, so the text matches the model whether or not a command ran.
		updatePresentation();
		bringDown();
	}

	@Override
	protected IFigure createPresentation() {
		TextValue content = createContent();
		// The content is stored before it is wrapped, so updatePresentation can reach it later.
		// primCreateFigure lets subclasses put it inside a larger figure.
		setContent(content);
		return new LeftEntryFigure(getName(), primCreateFigure(content));
	}

	/**
	 * @param content
	 *            the content
	 * 
	 * @return an additional figure
	 */
	protected IFigure primCreateFigure(TextValue content) {
		return content;
	}

	public void setEnabled(boolean enabled) {
		this.enabled  = enabled;
	}
	
	@Override
	protected void startEditing(){
		// While disabled the request is ignored and no editor opens.
		if(enabled)
			super.startEditing();
	}
	
	
	
}
