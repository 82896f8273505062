/*
 * Turns text typed into the attribute groups side bar into undoable GEF commands that set typed
 * attribute values on an element, and keeps the side bar's controls in step with the model.
 * getSetAttributeValueCommand first checks required input. It then converts the text through
 * getValidNewValue into the value for the attribute's type. When a check or the conversion fails
 * it shows a message box and returns no command. AttributeStyleData ties one attribute, its style,
 * its value feature and its control together: it creates the attribute when none exists yet, and
 * as an EMF adapter it pushes each value change back to the control as display text until the
 * widget is disposed.
 */
package com.ibm.rdm.ui.attribute;

import com.ibm.rdm.attribute.Attribute;
import com.ibm.rdm.attribute.AttributeFactory;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.attribute.commands.SetAttributeCommand;
import com.ibm.rdm.ui.forms.CellEditorEntry;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Class for setting the attribute values on an element through the attribute groups side bar
 *
 */
public class AttributeGroupOperation {

	/**
	 * Target element; any attribute that has no container yet is added to this element's
	 * annotations before its value is set.
	 */
	private Element element;
    private CommandStack commandStack;
    /**
     * Parent shell for the error and warning boxes.
     */
    private Shell shell;
	
    public AttributeGroupOperation(Shell shell, Element element, CommandStack commandStack) {
    	this.shell = shell;
    	this.commandStack = commandStack;
    	this.element = element;
    }

	/**
	 * Return a relevant GEF command for setting a value on an attribute of an element
	 * @param styleData
	 * @param value
	 * @return the created command
	 */
	public Command getSetAttributeValueCommand(AttributeStyleData styleData, String value) {
		// Required attributes reject empty text before any conversion: the control is reverted, an
		// error box is shown and null is returned, so callers must handle a null command.
		if (styleData.getStyle().isRequired() & value.equals("")) { //$NON-NLS-1$
			cancelEdit(styleData);
			displayRequiredValueMessage(styleData.getStyle());
			return null;
		}
		String label = MessageFormat.format(
				RDMUIMessages.AttributeGroupsSidebarComposite_set_value,
				AttributeGroupsSidebarComposite.DisplayNameStyleSwitch.INSTANCE.doSwitch(styleData.getStyle()));
		// Attaching a new attribute and setting its value share one compound command and one
		// label, so they undo as a single step.
		CompoundCommand cc = new CompoundCommand(label);
		Attribute attribute = styleData.getAttribute();
		// An attribute with no container was created by AttributeStyleData for a style that had no
		// value yet. It is added to the element's annotations first, so the value set below lands
		// on an attribute the element holds.
		if (attribute.eContainer() == null) {
			SetAttributeCommand command = new SetAttributeCommand(label, element, BasePackage.Literals.ELEMENT__ANNOTATIONS, attribute);
	    	cc.add(command);
		}
		// Conversion signals failure by returning an InvalidValue rather than throwing; a null
		// result is a legitimate value that clears the attribute.
		Object newValue = getValidNewValue(styleData,value);
		if (newValue instanceof InvalidValue) {
			cancelEdit(styleData);
			displayInvalidValueMessage(styleData.getStyle(), (InvalidValue) newValue);
			return null;
		}
		SetAttributeCommand command = new SetAttributeCommand(label, attribute, styleData.getValueFeature(), newValue);
    	cc.add(command);
		return cc;
	}

	/**
	 * Cancels the editing control back to its previous text; only text and combo entries can be
	 * cancelled.
	 */
	private static void cancelEdit(AttributeStyleData styleData) {
		// Controls of any other kind are left as they are.
		if (styleData.control instanceof AttributeTextEntry) {
			((AttributeTextEntry)styleData.control).cancel();
		}
		else if (styleData.control instanceof AttributeComboEntry) {
			((AttributeComboEntry)styleData.control).cancel();
		}
	}

	/**
	 * Error box shown only for empty input on a required attribute.
	 */
	private void displayRequiredValueMessage(AttributeStyle style) {
		MessageBox messageBox = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
		String message = MessageFormat.format(
				RDMUIMessages.AttributeGroupsSidebarComposite_attribute_value,
				style.getDisplayName());
		messageBox.setMessage(message);
		messageBox.setText(RDMUIMessages.AttributeGroupsSidebarComposite_required_input);
		messageBox.open();
	}

	private void displayInvalidValueMessage(AttributeStyle style,
			InvalidValue value) {
		// The warning names the rejected text and the attribute, then adds the conversion reason
		// on a new line.
		MessageBox messageBox = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
		String message = MessageFormat.format(
				RDMUIMessages.AttributeGroupsSidebarComposite_invalid_value,
				value.getNewValue(),
				style.getDisplayName());
		message = message.concat("\n").concat(value.getMessage()); //$NON-NLS-1$
		messageBox.setMessage(message);
		messageBox.setText(RDMUIMessages.AttributeGroupsSidebarComposite_invalid_input);
		messageBox.open();		
	}	

	/**
	 * Get the new value for the attribute in a form not bound to a control
	 * @param styleData
	 * @param value
	 * @return the value (or message describing why value couldn't be set)
	 */
	protected Object getValidNewValue(AttributeStyleData styleData, Object value) {
		// Each case returns the converted value, null to clear the value, or an InvalidValue; a
		// type with no case throws UnsupportedOperationException.
		switch(styleData.getStyle().getType()) {
		case STRING:
			return value.toString();
		case DATE:
			if (value instanceof Date) {
				return value;
			}
			else if (value instanceof String) {
				String text = (String)value;
				// Empty text clears an optional date; for a required one it still goes to the
				// parser.
				if (text.length()==0 && !styleData.getStyle().isRequired()) {
					return null;
				}
				XMLGregorianCalendar date = AttributeUtil.getInstance().getCalendarDate(text);
				if (date == null) {
					String invalidValueMessage = AttributeUtil.getInstance().invalidValueForTypeMessage(text, AttributeType.DATE.getLiteral());
					return new InvalidValue(text,invalidValueMessage);
				}
				return date;
			}
		case DECIMAL:
			if (value instanceof Float) {
				return value;
			}
			else if (value instanceof Number) {
				// Other numbers are narrowed through float, so a Double 0.1 becomes the exact
				// BigDecimal of the nearest float, 0.100000001490116119384765625, not 0.1.
				return new BigDecimal(((Number)value).floatValue());
			}
			else if (value instanceof String) {
				String text = (String)value;
				// Empty text yields 0 rather than clearing the value, whether or not the attribute
				// is required.
				if (text.length()==0) {
					return new Float(0.0f);
				}
				try {
					// BigDecimal keeps the text's scale, so "2.50" stays 2.50, while "abc" or
					// "1,5" end in the catch below.
					return new BigDecimal(text);
					
				}
				catch (NumberFormatException e) {
					return new InvalidValue(text,RDMUIMessages.AttributeGroupsSidebarComposite_convert_string);
				} 
			}
			// any other value type is checked as an enumeration literal
		case ENUM:
			if(value instanceof EEnumLiteral) {
				return value;
			}
			else if (value instanceof String) {
				// Text is taken as a display name and mapped to its literal id; an unknown name
				// gives a null id, which matches no literal in the lookup that follows.
				String newValue = getEnumerationAttributeValue((String)value,(EnumerationAttributeStyle)styleData.getStyle());		
				EnumerationLiteralStyle literal = AttributeGroupOperation.getEnumerationLiteralStyleByID(newValue,(EnumerationAttributeStyle)styleData.getStyle());
				if (literal == null) {
					// Only empty text on an optional attribute clears the value; unknown names,
					// and empty text on a required attribute, reach the enum-expected warning
					// below.
					if ("".equals(value)) { //$NON-NLS-1$
						// no line selected
						// don't complain if it is not required
						AttributeStyle style = styleData.getStyle();
						if (!style.isRequired()) {
							return null;
						}
					}					
				}
				else {
					return newValue;
				}
				
			}
			String invalidValueMessage = MessageFormat.format(RDMUIMessages.AttributeGroupsSidebarComposite_enum_expected, styleData.getStyle().getDisplayName());
			return new InvalidValue(value.toString(),invalidValueMessage);
		case INTEGER:
			if (value instanceof Integer) {
				return value;
			}
			else if (value instanceof Number) {
				// Other numbers are truncated toward zero, so 3.9 becomes 3.
				return new Integer(((Number)value).intValue());
			}
			else if (value instanceof String) {
				String text = (String)value;
				if (text.length()==0) {
					// Empty text stores 0; "12" parses to 12, while "1.5" or " 7" throw
					// NumberFormatException and become an InvalidValue.
					return new Integer(0);
				}
				try {
					return Integer.valueOf(text);
					
				}
				catch (NumberFormatException e) {
					return new InvalidValue(text,RDMUIMessages.AttributeGroupsSidebarComposite_convert_integer);
				} 
			}
			return new InvalidValue(value.toString(),RDMUIMessages.AttributeGroupsSidebarComposite_integer_expected);
		case BOOLEAN:
			if (value instanceof Boolean) {
				return value;
			}
			else if (value instanceof String) {
				// Boolean.valueOf accepts only "true" in any letter case; any other text, such as
				// "yes", stores false without a warning.
				return Boolean.valueOf((String)value);
			}
			return new InvalidValue(value.toString(),RDMUIMessages.AttributeGroupsSidebarComposite_expect_boolean);
		case URI:
			if (value instanceof URI) {
				return value;
			}
			else if (value instanceof String) {
				try {
					// A parsed URI is stored as its string form, not as the URI object; text that
					// EMF rejects with IllegalArgumentException is reported instead.
					URI uri = URI.createURI((String)value);
					return uri.toString();
				}
				catch (IllegalArgumentException e) {
					return new InvalidValue(value.toString(),RDMUIMessages.AttributeGroupsSidebarComposite_convert_uri);
				}
			}
			// unexpected value type
			return new InvalidValue(value.toString(),RDMUIMessages.AttributeGroupsSidebarComposite_uri_expected);
		default:
			throw new UnsupportedOperationException(MessageFormat.format(
					RDMUIMessages.AttributeGroupsSidebarComposite_unsupported,
					styleData.getStyle().getType().getName()));
		}
	}

	/**
	 * Linear scan by display name that returns the first matching literal's id, or null when none
	 * matches; duplicate display names resolve to the earlier literal.
	 */
	private String getEnumerationAttributeValue(String value,
			EnumerationAttributeStyle enumerationAttributeStyle) {
		for (Iterator iterator = enumerationAttributeStyle.getLiterals().iterator(); iterator
				.hasNext();) {
			EnumerationLiteralStyle literal = (EnumerationLiteralStyle) iterator
					.next();
			if(literal.getDisplayName().equals(value)){
				return literal.getId();
			}
		}
		return null;
	}
	
	/**
	 * Linear scan by id that returns the first matching literal style, or null; a null id matches
	 * nothing because equals(null) is false.
	 */
	public static EnumerationLiteralStyle getEnumerationLiteralStyleByID(
			String enumValueID, EnumerationAttributeStyle enumerationAttributeStyle) {
		for (Iterator iterator = enumerationAttributeStyle.getLiterals().iterator(); iterator
				.hasNext();) {
			EnumerationLiteralStyle literal = (EnumerationLiteralStyle) iterator
					.next();
			if(literal.getId().equals(enumValueID)){
				return literal;
			}
		}
		return null;
	}
	
	/**
	 * Builds an empty attribute of the concrete class for the style's type and copies the style's
	 * key onto it, which is what links the attribute to its style; the attribute is not attached
	 * to any element here.
	 */
	public static Attribute createAttribute(AttributeStyle style) {
		Attribute attribute = null;
		switch(style.getType()) {
		case ENUM:
			attribute = AttributeFactory.eINSTANCE.createEnumerationAttribute();
			break;
		case STRING:
			attribute = AttributeFactory.eINSTANCE.createStringAttribute();
			break;	
		case DATE:
			attribute = AttributeFactory.eINSTANCE.createDateAttribute();
			break;
		case INTEGER:
			attribute = AttributeFactory.eINSTANCE.createIntegerAttribute();
			break;
		case BOOLEAN:
			attribute = (AttributeFactory.eINSTANCE.createBooleanAttribute());
			break;
		case DECIMAL:
			attribute = (AttributeFactory.eINSTANCE.createDecimalAttribute());
			break;	
		case URI:
			attribute = (AttributeFactory.eINSTANCE.createURIAttribute());
			break;
		default:
			// The message names the style by its display name plus namespace#id, so the style with
			// the unsupported type can be located.
			throw new UnsupportedOperationException(RDMUIMessages.AttributeGroupsSidebarComposite_cannot_create+style.getDisplayName()+" ("+style.getGroup().getNamespace()+"#"+style.getId()+")"); //$NON-NLS-1$	 //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		
		attribute.setKey(style.getKey());

		return attribute;
	}	
	
	public CommandStack getCommandStack() {
		return commandStack;
	}
	
	/**
	 * Sentinel result of getValidNewValue, told apart from real values by instanceof; it holds the
	 * rejected text and the reason shown in the warning box.
	 */
	protected class InvalidValue {
		private String message;
		private String newValue;
		public InvalidValue(String newValue, String message) {
			this.newValue = newValue;
			this.message = message;
		}
		public String getNewValue() {
			return newValue;
		}
		public String getMessage() {
			return message;
		}
	}
	
	/**
	 * One instance per edited attribute; it is registered as an adapter on the attribute, so later
	 * model changes refresh the control through setControlValue.
	 */
	public static class AttributeStyleData extends AdapterImpl implements DisposeListener {

		private final Attribute attribute;
		private final AttributeStyle attributeStyle;
		private final EStructuralFeature feature;
		private final CellEditorEntry control;

		protected AttributeStyleData(Attribute attribute,
				EStructuralFeature feature,
				AttributeStyle attributeStyle, CellEditorEntry control) {
			super();
			// A null attribute means the element has no value for this style yet; the attribute
			// made here stays without a container until getSetAttributeValueCommand adds it to the
			// element.
			this.attribute = attribute == null ? createAttribute(attributeStyle) : attribute;
			// When no feature is given, the value feature is looked up on the new or given
			// attribute's class.
			this.feature = feature == null ? getValueFeature(this.attribute) : feature;
			this.attributeStyle = attributeStyle;
			this.control = control;
			// This registration is removed in widgetDisposed; until then the attribute keeps a
			// reference to this object and its control.
			this.attribute.eAdapters().add(this);
		}
		
		public static EStructuralFeature getValueFeature(Attribute attribute) {
			// feature id 1 holds the attribute's value
			return attribute.eClass().getEStructuralFeature(1);
		}
		
		protected Attribute getAttribute() {
			return attribute;
		}
		
		protected AttributeStyle getStyle() {
			return attributeStyle;
		}
		
		protected EStructuralFeature getValueFeature() {
			return feature;
		}
		
		public void notifyChanged(Notification notification) {
			if (notification.isTouch()) { // don't care about this
				return;
			}
			// Changes to any other feature of the attribute leave the control untouched.
			if (notification.getFeature()==feature) {
				// get the value
				Object value = attribute.eGet(feature);
				// A null value is shown as empty text.
				String text = ""; //$NON-NLS-1$
				if (value != null) {
					if (value instanceof XMLGregorianCalendar) {
						// Calendar values are formatted through AttributeUtil rather than their
						// own string form.
						text = AttributeUtil.getCalendarDateString(value);
					}
					else {
						text = value.toString();
						// Enum values are stored as literal ids, so they are turned back into
						// display names for the control; an id with no matching literal is shown
						// as is.
						if (attributeStyle instanceof EnumerationAttributeStyle) {
							// get the displayName - which is what's shown in list
							EnumerationLiteralStyle literalStyle = AttributeGroupOperation.getEnumerationLiteralStyleByID(text,(EnumerationAttributeStyle)attributeStyle);
							if (literalStyle != null) {
								text = literalStyle.getDisplayName();
							}
						}
					}
				}
				setControlValue(text);
			}
		}
		
		/**
		 * Subclasses override this to write the text into their control.
		 */
		protected void setControlValue(String text) {
			// default implementation does nothing
		}
		
		public void widgetDisposed(DisposeEvent e) {
			// remove myself as an adapter on attribute
			attribute.eAdapters().remove(this);
		}
		
	}
}
